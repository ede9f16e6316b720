/*
 * Stand-in helper for the HTTPS servers that the app and the PAYCO login SDK talk to (the portal
 * server and PAYCO's sign-in servers). It is not part of either product: it only binds a stand-in
 * server to a host name of the hosts file (-Djdk.net.hosts.file) on port 443, with the build's
 * self-signed key store (-Dstub.keystore, JKS, password "changeit"), and reads and writes requests.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubHttps {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static SSLContext context;

    private StubHttps() {
    }

    /** An HTTPS server on hostName:443, the address taken from the hosts file; not started yet. */
    public static HttpsServer create(String hostName) throws IOException {
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getByName(hostName), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-" + hostName);
            thread.setDaemon(true);
            return thread;
        }));
        return server;
    }

    /**
     * The key store's certificate serves every stand-in host name; the same store is trusted, so a
     * stand-in server can call another one. SunJSSE is asked for by name so that a provider the
     * test host installs first (Conscrypt) does not take over the server side.
     */
    public static synchronized SSLContext sslContext() throws IOException {
        if (context != null) {
            return context;
        }
        String path = System.getProperty("stub.keystore");
        if (path == null || path.isEmpty()) {
            throw new IOException("stub.keystore is not set");
        }
        try (InputStream input = new FileInputStream(path)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(input, PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keys.init(keyStore, PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
            trust.init(keyStore);
            SSLContext created = SSLContext.getInstance("TLS", "SunJSSE");
            created.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            context = created;
            return context;
        } catch (IOException error) {
            throw error;
        } catch (Exception error) {
            throw new IOException("stand-in key store unusable: " + path, error);
        }
    }

    /** A file of the stand-in data folder (-Dstub.data). */
    public static Path dataFile(String name) {
        String folder = System.getProperty("stub.data", "stubs/server/data");
        return Paths.get(folder, name);
    }

    public static JsonElement readJsonFile(String name) throws IOException {
        return JsonParser.parseString(Files.readString(dataFile(name), StandardCharsets.UTF_8));
    }

    public static String body(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Name/value pairs of a query string or a form body (application/x-www-form-urlencoded). */
    public static Map<String, String> form(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return values;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.putIfAbsent(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    public static Map<String, String> query(HttpExchange exchange) {
        return form(exchange.getRequestURI().getRawQuery());
    }

    /** The cookies of every Cookie header of the request. */
    public static Map<String, String> cookies(HttpExchange exchange) {
        Map<String, String> cookies = new LinkedHashMap<>();
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String part : header.split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0) {
                    cookies.put(part.substring(0, equals).trim(), part.substring(equals + 1).trim());
                }
            }
        }
        return cookies;
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void json(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8",
                GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    public static void html(HttpExchange exchange, int status, String html) throws IOException {
        send(exchange, status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "text/plain; charset=UTF-8", new byte[0]);
    }
}
