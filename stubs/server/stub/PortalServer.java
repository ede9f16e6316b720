/*
 * Stand-in for the portal server at https://portal.example/ (its portal-push/app/*.php endpoints,
 * board pages and splash banner images). A small working replacement for the tests and the start
 * command: it answers from the files of the data folder (-Dstub.data: portal-config.json,
 * portal-members.json, portal-site.json, banner/*.png) and from the sessions it opened, over HTTPS
 * on the address the hosts file gives portal.example. Social sign-in tokens come from the stand-in
 * sign-in SDKs; PAYCO access tokens are checked with the stand-in PAYCO server (PaycoServer).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public final class PortalServer {
    static final String HOST = "portal.example";
    static final String ROOT = "https://" + HOST + "/";
    static final String SESSION_COOKIE = "PHPSESSID";
    private static final long KEEP_SIGNED_IN_MILLIS = 30L * 24 * 60 * 60 * 1000;
    private static final String PAYCO_PROFILE_URL =
            "https://apis.pridalio.example/payco/member/profile";

    private static final Map<String, Session> SESSIONS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;

    private PortalServer() {
    }

    /** A visitor's session: a signed-in member, or a social sign-in waiting for registration. */
    private static final class Session {
        final String memberId;
        final String pendingProvider;

        Session(String memberId, String pendingProvider) {
            this.memberId = memberId;
            this.pendingProvider = pendingProvider;
        }
    }

    /** Starts the server once; later calls find it running. */
    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            HttpsServer created = StubHttps.create(HOST);
            created.createContext("/", PortalServer::handle);
            created.start();
            server = created;
        } catch (IOException error) {
            throw new UncheckedIOException("portal stand-in not started", error);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange, exchange.getRequestURI().getPath());
        } catch (IOException | RuntimeException error) {
            if (exchange.getResponseCode() < 0) {
                StubHttps.json(exchange, 500, failure("서버 오류가 발생했습니다."));
            }
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange, String path) throws IOException {
        switch (path) {
            case "/portal-push/app/native-config.php":
                nativeConfig(exchange);
                return;
            case "/portal-push/app/native-login.php":
                nativeLogin(exchange);
                return;
            case "/portal-push/app/native-social-login.php":
                nativeSocialLogin(exchange);
                return;
            case "/portal-push/app/native-logout.php":
                nativeLogout(exchange);
                return;
            case "/portal-push/app/notification-count.php":
                notificationCount(exchange);
                return;
            case "/portal-push/app/notifications.php":
                notificationsPage(exchange);
                return;
            case "/":
            case "/index.php":
            case "/portal-push/app":
            case "/portal-push/app/":
            case "/portal-push/app/index.php":
                homePage(exchange);
                return;
            case "/bbs/login.php":
                loginPage(exchange);
                return;
            case "/bbs/login_check.php":
                loginCheck(exchange);
                return;
            case "/bbs/register.php":
                registerPage(exchange);
                return;
            case "/bbs/board.php":
                boardPage(exchange);
                return;
            case "/bbs/member_confirm.php":
                memberPage(exchange);
                return;
            default:
                break;
        }
        if (path.startsWith("/data/banner/")) {
            bannerImage(exchange, path.substring("/data/banner/".length()));
            return;
        }
        page(exchange, 404, "페이지 없음", "<p>요청한 페이지를 찾을 수 없습니다.</p>");
    }

    // ---- app endpoints ----

    /**
     * The app's native requests carry the app headers; the POST ones also name the request. The
     * platform of the query must be the header's, and the app id and master key the registered
     * ones (portal-site.json).
     */
    private static boolean checkApp(HttpExchange exchange, String method, String request)
            throws IOException {
        if (!method.equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Allow", method);
            StubHttps.json(exchange, 405, failure("허용되지 않는 요청 방식입니다."));
            return false;
        }
        JsonObject app = site().getAsJsonObject("app");
        String platform = header(exchange, "X-Portal-Push-Platform");
        String queryPlatform = StubHttps.query(exchange).get("platform");
        boolean valid = "1".equals(header(exchange, "X-Portal-Push-App"))
                && contains(app.getAsJsonArray("platforms"), platform)
                && (queryPlatform == null || queryPlatform.equals(platform))
                && app.get("appId").getAsString().equals(header(exchange, "X-Portal-Push-App-Id"))
                && app.get("masterKey").getAsString()
                        .equals(header(exchange, "X-Portal-Push-Master-Key"))
                && (request == null || request.equals(header(exchange, "X-Portal-Push-Request")));
        if (!valid) {
            StubHttps.json(exchange, 403, failure("앱 인증 정보가 올바르지 않습니다."));
        }
        return valid;
    }

    private static void nativeConfig(HttpExchange exchange) throws IOException {
        if (!checkApp(exchange, "GET", null)) {
            return;
        }
        Session session = session(exchange);
        boolean authenticated = session != null && session.memberId != null;
        JsonObject configuration = StubHttps.readJsonFile("portal-config.json").getAsJsonObject();
        // Auth items name what a tap does for this visitor: log in, or log out when signed in.
        for (String key : new String[]{"bottomNavigation", "quickMenu"}) {
            if (configuration.get(key) instanceof JsonArray) {
                for (JsonElement item : configuration.getAsJsonArray(key)) {
                    if (item instanceof JsonObject) {
                        JsonObject object = (JsonObject) item;
                        JsonElement signedIn = object.remove("authenticatedLabel");
                        if (authenticated && signedIn != null) {
                            object.add("label", signedIn);
                        }
                    }
                }
            }
        }
        configuration.addProperty("success", true);
        configuration.addProperty("authenticated", authenticated);
        StubHttps.json(exchange, 200, configuration);
    }

    private static void nativeLogin(HttpExchange exchange) throws IOException {
        if (!checkApp(exchange, "POST", "native-login")) {
            return;
        }
        JsonObject body = jsonBody(exchange);
        if (body == null) {
            return;
        }
        String memberId = string(body, "memberId").trim();
        String password = string(body, "password");
        if (memberId.isEmpty() || password.isEmpty()) {
            StubHttps.json(exchange, 400, failure("아이디와 비밀번호를 입력해 주세요."));
            return;
        }
        JsonObject member = member(memberId);
        if (member == null || !password.equals(string(member, "password"))) {
            // 403, not 401: a 401 names an HTTP authentication scheme (WWW-Authenticate) that
            // this form login has not, and HTTP clients in streaming mode drop a 401's body.
            StubHttps.json(exchange, 403, failure("아이디 또는 비밀번호가 올바르지 않습니다."));
            return;
        }
        signIn(exchange, memberId, bool(body, "autoLogin"));
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("message", string(member, "name") + "님, 로그인되었습니다.");
        result.addProperty("authenticated", true);
        StubHttps.json(exchange, 200, result);
    }

    private static void nativeSocialLogin(HttpExchange exchange) throws IOException {
        if (!checkApp(exchange, "POST", "native-social-login")) {
            return;
        }
        JsonObject body = jsonBody(exchange);
        if (body == null) {
            return;
        }
        String provider = string(body, "provider");
        JsonObject providerConfig = socialProvider(provider);
        if (providerConfig == null) {
            StubHttps.json(exchange, 400, failure("사용할 수 없는 SNS 로그인입니다."));
            return;
        }
        String accountId = "payco".equals(provider)
                ? paycoAccountId(string(body, "token"), string(providerConfig, "clientId"))
                : tokenAccountId(provider, string(body, "token"), string(body, "nonce"));
        if (accountId == null) {
            StubHttps.json(exchange, 403, failure("SNS 인증 정보를 확인하지 못했습니다."));
            return;
        }
        String memberId = null;
        for (JsonElement link : members().getAsJsonArray("socialAccounts")) {
            JsonObject object = link.getAsJsonObject();
            if (provider.equals(string(object, "provider"))
                    && accountId.equals(string(object, "accountId"))) {
                memberId = string(object, "memberId");
            }
        }
        JsonObject result = new JsonObject();
        if (memberId != null && member(memberId) != null) {
            signIn(exchange, memberId, bool(body, "autoLogin"));
            result.addProperty("success", true);
            result.addProperty("requiresRegistration", false);
            result.addProperty("authenticated", true);
            result.addProperty("message", string(member(memberId), "name") + "님, 로그인되었습니다.");
            StubHttps.json(exchange, 200, result);
            return;
        }
        // An account that no member has linked yet: the session remembers the provider for the
        // registration page.
        JsonObject registration = config().getAsJsonObject("registration");
        String registrationUrl = registration == null ? "" : string(registration, "url");
        boolean registrationOpen = registration != null
                && !(registration.has("enabled") && !bool(registration, "enabled"));
        if (!registrationOpen || registrationUrl.isEmpty()) {
            StubHttps.json(exchange, 403, failure("연결된 회원 계정이 없습니다."));
            return;
        }
        openSession(exchange, new Session(null, provider), false);
        result.addProperty("success", true);
        result.addProperty("requiresRegistration", true);
        result.addProperty("authenticated", false);
        result.addProperty("registrationUrl", registrationUrl
                + (registrationUrl.contains("?") ? "&" : "?") + "provider=" + encode(provider));
        result.addProperty("message", "연결된 회원이 없어 회원가입이 필요합니다.");
        StubHttps.json(exchange, 200, result);
    }

    private static void nativeLogout(HttpExchange exchange) throws IOException {
        if (!checkApp(exchange, "POST", "native-logout")) {
            return;
        }
        String id = StubHttps.cookies(exchange).get(SESSION_COOKIE);
        Session session = id == null ? null : SESSIONS.remove(id);
        if (session == null || session.memberId == null) {
            StubHttps.json(exchange, 403, failure("로그인 상태가 아닙니다."));
            return;
        }
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE
                + "=deleted; Expires=" + httpDate(0) + "; Path=/; Secure; HttpOnly");
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("authenticated", false);
        result.addProperty("message", "로그아웃되었습니다.");
        StubHttps.json(exchange, 200, result);
    }

    /** Fetched by the page (same origin, the WebView's cookies): the member's unread count. */
    private static void notificationCount(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        String memberId = session == null ? null : session.memberId;
        JsonObject result = new JsonObject();
        result.addProperty("success", true);
        result.addProperty("authenticated", memberId != null);
        result.addProperty("count", memberId == null ? 0 : notifications(memberId, true).size());
        StubHttps.json(exchange, 200, result);
    }

    private static void bannerImage(HttpExchange exchange, String name) throws IOException {
        Path file = StubHttps.dataFile("banner").resolve(name).normalize();
        if (!name.matches("[A-Za-z0-9_-]+\\.png") || !Files.isRegularFile(file)) {
            StubHttps.send(exchange, 404, "text/plain; charset=UTF-8",
                    "이미지가 없습니다.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubHttps.send(exchange, 200, "image/png", Files.readAllBytes(file));
    }

    // ---- pages the WebView loads ----

    private static void homePage(HttpExchange exchange) throws IOException {
        JsonObject member = signedInMember(exchange);
        StringBuilder html = new StringBuilder();
        html.append("<p>").append(member == null ? "로그인해 주세요."
                : escape(string(member, "name")) + "님, 환영합니다.").append("</p><ul>");
        for (Map.Entry<String, JsonElement> board : site().getAsJsonObject("boards").entrySet()) {
            html.append("<li><a href=\"/bbs/board.php?bo_table=").append(encode(board.getKey()))
                    .append("\">").append(escape(string(board.getValue().getAsJsonObject(), "title")))
                    .append("</a></li>");
        }
        html.append("</ul>");
        page(exchange, 200, null, html.toString());
    }

    private static void loginPage(HttpExchange exchange) throws IOException {
        Map<String, String> query = StubHttps.query(exchange);
        String returnUrl = query.getOrDefault("url", ROOT);
        JsonObject provider = socialProvider(query.getOrDefault("provider", ""));
        if (provider != null) {
            // The web sign-in of a provider: its outside service cannot be reached from here.
            page(exchange, 200, string(provider, "label") + " 로그인",
                    "<p>" + escape(string(provider, "label")) + " 계정으로 로그인합니다.</p>"
                            + "<p><a href=\"" + escape(returnUrl) + "\">돌아가기</a></p>");
            return;
        }
        page(exchange, 200, "로그인",
                "<form method=\"post\" action=\"/bbs/login_check.php\">"
                        + "<input type=\"hidden\" name=\"url\" value=\"" + escape(returnUrl) + "\">"
                        + "<input name=\"mb_id\"><input type=\"password\" name=\"mb_password\">"
                        + "<button>로그인</button></form>");
    }

    /** The web form of login.php: a session, then back to the return URL on the portal. */
    private static void loginCheck(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StubHttps.redirect(exchange, ROOT + "bbs/login.php");
            return;
        }
        Map<String, String> form = StubHttps.form(StubHttps.body(exchange));
        JsonObject member = member(form.getOrDefault("mb_id", "").trim());
        if (member == null || !string(member, "password").equals(form.get("mb_password"))) {
            page(exchange, 401, "로그인", "<p>아이디 또는 비밀번호가 올바르지 않습니다.</p>");
            return;
        }
        signIn(exchange, string(member, "memberId"), false);
        String returnUrl = form.getOrDefault("url", "");
        StubHttps.redirect(exchange, returnUrl.startsWith(ROOT) ? returnUrl : ROOT);
    }

    private static void registerPage(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        String note = session != null && session.pendingProvider != null
                ? "<p>" + escape(providerLabel(session.pendingProvider))
                        + " 계정을 새 회원 계정에 연결합니다.</p>"
                : "";
        page(exchange, 200, "회원가입", note
                + "<form method=\"post\"><input name=\"mb_id\"><input name=\"mb_name\">"
                + "<button>회원가입</button></form>");
    }

    private static void boardPage(HttpExchange exchange) throws IOException {
        String table = StubHttps.query(exchange).getOrDefault("bo_table", "");
        JsonElement board = site().getAsJsonObject("boards").get(table);
        if (!(board instanceof JsonObject)) {
            page(exchange, 404, "게시판 없음", "<p>존재하지 않는 게시판입니다.</p>");
            return;
        }
        String title = string(board.getAsJsonObject(), "title");
        StringBuilder html = new StringBuilder("<h2 id=\"container_title\">")
                .append(escape(title)).append("</h2><ul>");
        for (JsonElement post : board.getAsJsonObject().getAsJsonArray("posts")) {
            JsonObject object = post.getAsJsonObject();
            html.append("<li>").append(escape(string(object, "subject"))).append(" - ")
                    .append(escape(string(object, "writer"))).append("</li>");
        }
        html.append("</ul>");
        // Board pages title themselves 'site > board'.
        page(exchange, 200, siteTitle() + " > " + title, null, html.toString());
    }

    private static void memberPage(HttpExchange exchange) throws IOException {
        JsonObject member = signedInMember(exchange);
        if (member == null) {
            StubHttps.redirect(exchange, ROOT + "bbs/login.php?url="
                    + encode(ROOT + "bbs/member_confirm.php"));
            return;
        }
        page(exchange, 200, "회원정보", "<p>" + escape(string(member, "name")) + " ("
                + escape(string(member, "memberId")) + ")</p>");
    }

    private static void notificationsPage(HttpExchange exchange) throws IOException {
        JsonObject member = signedInMember(exchange);
        if (member == null) {
            StubHttps.redirect(exchange, ROOT + "bbs/login.php?url="
                    + encode(ROOT + "portal-push/app/notifications.php"));
            return;
        }
        StringBuilder html = new StringBuilder("<ul>");
        for (JsonElement item : notifications(string(member, "memberId"), false)) {
            JsonObject object = item.getAsJsonObject();
            html.append("<li>").append(bool(object, "read") ? "" : "<b>새 알림</b> ")
                    .append(escape(string(object, "title"))).append("</li>");
        }
        page(exchange, 200, "알림센터", html.append("</ul>").toString());
    }

    private static void page(HttpExchange exchange, int status, String title, String body)
            throws IOException {
        page(exchange, status, title == null ? siteTitle() : title + " | " + siteTitle(),
                title == null ? siteTitle() : title, body);
    }

    private static void page(HttpExchange exchange, int status, String documentTitle,
            String heading, String body) throws IOException {
        StubHttps.html(exchange, status, "<!doctype html><html lang=\"ko\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<meta property=\"og:site_name\" content=\"" + escape(siteTitle()) + "\">"
                + "<title>" + escape(documentTitle) + "</title></head><body>"
                + (heading == null ? "" : "<h1>" + escape(heading) + "</h1>")
                + body + "</body></html>");
    }

    // ---- sign-in ----

    /**
     * The stand-in sign-in SDKs hand out '<provider>.<base64url JSON>.<hex>' with {"sub": account}
     * and, for google, the nonce the app asked for, which must be the one the app posts.
     */
    private static String tokenAccountId(String provider, String token, String nonce) {
        String[] parts = token.split("\\.");
        if (parts.length != 3 || !provider.equals(parts[0]) || !parts[2].matches("[0-9a-f]+")) {
            return null;
        }
        JsonObject claims;
        try {
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException error) {
            return null;
        }
        if ("google".equals(provider)
                && (nonce.isEmpty() || !nonce.equals(string(claims, "nonce")))) {
            return null;
        }
        String subject = string(claims, "sub");
        return subject.isEmpty() ? null : subject;
    }

    /**
     * A PAYCO access token is good when the PAYCO server's API gateway answers its member profile
     * for the client of the configuration: the account is the member's idNo.
     */
    private static String paycoAccountId(String accessToken, String clientId) {
        if (accessToken.isEmpty()) {
            return null;
        }
        try {
            HttpsURLConnection connection =
                    (HttpsURLConnection) new URL(PAYCO_PROFILE_URL).openConnection();
            connection.setSSLSocketFactory(StubHttps.sslContext().getSocketFactory());
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("client_id", clientId);
            connection.setRequestProperty("access_token", accessToken);
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream input = connection.getInputStream()) {
                JsonObject answer = JsonParser.parseString(
                        new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                if (!"0".equals(string(answer, "returnCode"))) {
                    return null;
                }
                JsonObject member = answer.getAsJsonObject("data").getAsJsonObject("member");
                String idNo = member == null ? "" : string(member, "idNo");
                return idNo.isEmpty() ? null : idNo;
            }
        } catch (IOException | RuntimeException error) {
            return null;
        }
    }

    private static void signIn(HttpExchange exchange, String memberId, boolean keepSignedIn) {
        openSession(exchange, new Session(memberId, null), keepSignedIn);
    }

    private static void openSession(HttpExchange exchange, Session session, boolean persistent) {
        // A new session id each time; the visitor's earlier session ends.
        String previous = StubHttps.cookies(exchange).get(SESSION_COOKIE);
        if (previous != null) {
            SESSIONS.remove(previous);
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte value : bytes) {
            id.append(String.format("%02x", value));
        }
        SESSIONS.put(id.toString(), session);
        // Keep-signed-in makes the cookie outlive the app; otherwise it is a session cookie.
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id
                + (persistent ? "; Expires=" + httpDate(System.currentTimeMillis()
                        + KEEP_SIGNED_IN_MILLIS) : "")
                + "; Path=/; Secure; HttpOnly");
    }

    private static Session session(HttpExchange exchange) {
        String id = StubHttps.cookies(exchange).get(SESSION_COOKIE);
        return id == null ? null : SESSIONS.get(id);
    }

    private static JsonObject signedInMember(HttpExchange exchange) throws IOException {
        Session session = session(exchange);
        return session == null || session.memberId == null ? null : member(session.memberId);
    }

    // ---- data ----

    private static JsonObject config() throws IOException {
        return StubHttps.readJsonFile("portal-config.json").getAsJsonObject();
    }

    private static JsonObject members() throws IOException {
        return StubHttps.readJsonFile("portal-members.json").getAsJsonObject();
    }

    private static JsonObject site() throws IOException {
        return StubHttps.readJsonFile("portal-site.json").getAsJsonObject();
    }

    private static JsonObject member(String memberId) throws IOException {
        for (JsonElement member : members().getAsJsonArray("members")) {
            if (memberId.equals(string(member.getAsJsonObject(), "memberId"))) {
                return member.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray notifications(String memberId, boolean unreadOnly) throws IOException {
        JsonArray result = new JsonArray();
        for (JsonElement item : members().getAsJsonArray("notifications")) {
            JsonObject object = item.getAsJsonObject();
            if (memberId.equals(string(object, "memberId")) && !(unreadOnly && bool(object, "read"))) {
                result.add(object);
            }
        }
        return result;
    }

    /** A provider the configuration offers while social login is enabled. */
    private static JsonObject socialProvider(String id) throws IOException {
        JsonObject socialLogin = config().getAsJsonObject("socialLogin");
        if (socialLogin == null || !bool(socialLogin, "enabled")) {
            return null;
        }
        for (JsonElement provider : socialLogin.getAsJsonArray("providers")) {
            if (provider instanceof JsonObject && id.equals(string((JsonObject) provider, "id"))) {
                return (JsonObject) provider;
            }
        }
        return null;
    }

    private static String providerLabel(String id) throws IOException {
        JsonObject provider = socialProvider(id);
        return provider == null ? id : string(provider, "label");
    }

    private static String siteTitle() throws IOException {
        return string(config(), "siteTitle");
    }

    // ---- small helpers ----

    private static JsonObject jsonBody(HttpExchange exchange) throws IOException {
        try {
            JsonElement body = JsonParser.parseString(StubHttps.body(exchange));
            if (body instanceof JsonObject) {
                return (JsonObject) body;
            }
        } catch (RuntimeException ignored) {
        }
        StubHttps.json(exchange, 400, failure("요청 형식이 올바르지 않습니다."));
        return null;
    }

    private static JsonObject failure(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("success", false);
        result.addProperty("message", message);
        return result;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }

    private static boolean contains(JsonArray values, String value) {
        for (JsonElement element : values) {
            if (element.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static boolean bool(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }
}
