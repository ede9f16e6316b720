/*
 * Stand-in for PAYCO's sign-in servers (the ID server id.pridalio.example and the API gateway
 * apis.pridalio.example, and their alpha-id./alpha-apis. twins), which the PAYCO login SDK of the
 * app talks to. A plain working replacement for the tests and the start command: it checks members
 * and clients of its data file (-Dstub.data: payco-members.json) and answers from the codes and
 * tokens it issued. One HTTPS server on the address of id.pridalio.example:443 (the hosts file gives
 * every PAYCO name that address), key store -Dstub.keystore; requests are told apart by path.
 *
 * ID server pages and OAuth:
 *   GET  /oauth2.0/authorize   client_id, redirect_uri, state (response_type=code): login page, a form
 *                              posting to /oauth2.0/login
 *   POST /oauth2.0/login       form id, password, client_id, redirect_uri, state: 302 to
 *                              redirect_uri?code=..&state=..&extraInfo={"idNo":..}; a wrong password
 *                              shows the page again
 *   GET  /oauth2.0/token       grant_type=authorization_code, client_id, client_secret, code, state:
 *                              {access_token, refresh_token, token_type, expires_in, display_id, state};
 *                              HTTP 400 {error} for a bad client or code (codes are single-use)
 *   POST /oauth2.0/logout      client_id, access_token: the token (and its refresh token) ends;
 *                              {returnCode "0" | "401", message}
 *   GET  /viewServiceOffer.nhn (3rd party) and /viewServiceProvision.nhn (1st party)  token: terms
 *                              page, a form posting to /agreement/agree
 *   POST /agreement/agree      form token, agree=Y: the member has agreed to the client; 302 to the
 *                              nextUrl given with the token, plus ?extraInfo={"idNo":..}
 * API gateway (JSON, HTTP 200; returnCode "0" is success):
 *   GET  /payco/member/thirdPartyYn        serviceProviderCode, clientId: {thirdPartyYn "Y"|"N"}
 *   POST /payco/member/tokenByOnetimeCode  query serviceProviderCode, clientId, clientSecret,
 *                              onetimeCode, is3rdParty (Y|N); JSON body {serviceProviderCode, nextUrl}:
 *                              {returnCode "0", token {accessToken, refreshToken, expiresIn, displayId}};
 *                              until the member has agreed to the client {returnCode "430", token
 *                              {provisionToken (is3rdParty=Y) | termsToken}} and the code stays usable
 *   GET or POST /payco/member/profile      access_token and client_id (client_id optional), as
 *                              query parameters or request headers: {returnCode "0", message,
 *                              data {member {idNo, email, maskedEmail, mobile, maskedMobile, name,
 *                              genderCode, birthdayMMdd, ageGroup, agreedFields [..]}}}, the fields
 *                              being those the client asks for (idNo always); {returnCode "401",
 *                              message} for an unknown or expired token
 * Helper for tests and the harness: issueOnetimeCode(memberId, clientId), the code the PAYCO app
 * would hand back after its user signed in there.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class PaycoServer {
    static final String HOST = "id.pridalio.example";
    private static final long CODE_MILLIS = 5 * 60 * 1000L;
    private static final long TOKEN_SECONDS = 3600;
    private static final String[] PROFILE_FIELDS = {"idNo", "email", "maskedEmail", "mobile",
            "maskedMobile", "name", "genderCode", "birthdayMMdd", "ageGroup"};

    private static final Map<String, String> FIELD_LABELS = Map.of("idNo", "회원 번호",
            "email", "이메일", "mobile", "휴대폰 번호", "name", "이름", "genderCode", "성별",
            "birthdayMMdd", "생일", "ageGroup", "연령대");

    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;
    private static final Map<String, JsonObject> CLIENTS = new LinkedHashMap<>();
    private static final Map<String, JsonObject> MEMBERS = new LinkedHashMap<>();
    /** "memberId clientId" of each agreement. */
    private static final Set<String> AGREEMENTS = new HashSet<>();
    private static final Map<String, Grant> AUTH_CODES = new LinkedHashMap<>();
    private static final Map<String, Grant> ONETIME_CODES = new LinkedHashMap<>();
    private static final Map<String, Grant> ACCESS_TOKENS = new LinkedHashMap<>();
    private static final Map<String, Provision> PROVISIONS = new LinkedHashMap<>();

    private PaycoServer() {
    }

    /** What a code or token was issued for: a member, a client, until when. */
    private static final class Grant {
        final String memberId;
        final String clientId;
        final long expiresAt;
        String accessToken;
        String refreshToken;

        Grant(String memberId, String clientId, long expiresAt) {
            this.memberId = memberId;
            this.clientId = clientId;
            this.expiresAt = expiresAt;
        }

        boolean valid() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    /** A pending terms agreement: the one-time code it holds and where to go once agreed. */
    private static final class Provision {
        final Grant grant;
        final String nextUrl;
        final boolean thirdParty;

        Provision(Grant grant, String nextUrl, boolean thirdParty) {
            this.grant = grant;
            this.nextUrl = nextUrl;
            this.thirdParty = thirdParty;
        }
    }

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            JsonObject data = StubHttps.readJsonFile("payco-members.json").getAsJsonObject();
            for (JsonElement client : data.getAsJsonArray("clients")) {
                CLIENTS.put(string(client.getAsJsonObject(), "clientId"), client.getAsJsonObject());
            }
            for (JsonElement element : data.getAsJsonArray("members")) {
                JsonObject member = element.getAsJsonObject();
                MEMBERS.put(string(member, "id"), member);
                for (JsonElement clientId : member.getAsJsonArray("agreedClients")) {
                    AGREEMENTS.add(string(member, "id") + " " + clientId.getAsString());
                }
            }
            HttpsServer created = StubHttps.create(HOST);
            created.createContext("/", PaycoServer::handle);
            created.start();
            server = created;
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    /** A one-time code for a member signed in to the PAYCO app, as the app gets one for a client. */
    public static synchronized String issueOnetimeCode(String memberId, String clientId) {
        if (!MEMBERS.containsKey(memberId) || !CLIENTS.containsKey(clientId)) {
            throw new IllegalArgumentException("no such member or client: " + memberId + ", " + clientId);
        }
        String code = newSecret();
        ONETIME_CODES.put(code, new Grant(memberId, clientId, System.currentTimeMillis() + CODE_MILLIS));
        return code;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (PaycoServer.class) {
                route(exchange, exchange.getRequestURI().getPath());
            }
        } catch (RuntimeException error) {
            JsonObject answer = new JsonObject();
            answer.addProperty("returnCode", "500");
            answer.addProperty("message", "서버 오류가 발생했습니다.");
            StubHttps.json(exchange, 500, answer);
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = StubHttps.query(exchange);
        switch (path) {
            case "/oauth2.0/authorize":
                authorize(exchange, query);
                return;
            case "/oauth2.0/login":
                login(exchange, StubHttps.form(StubHttps.body(exchange)));
                return;
            case "/oauth2.0/token":
                token(exchange, query);
                return;
            case "/oauth2.0/logout":
                logout(exchange, query);
                return;
            case "/viewServiceOffer.nhn":
            case "/viewServiceProvision.nhn":
                termsPage(exchange, query.get("token"), null);
                return;
            case "/agreement/agree":
                agree(exchange, StubHttps.form(StubHttps.body(exchange)));
                return;
            case "/payco/member/thirdPartyYn":
                thirdPartyYn(exchange, query);
                return;
            case "/payco/member/tokenByOnetimeCode":
                tokenByOnetimeCode(exchange, query);
                return;
            case "/payco/member/profile":
                profile(exchange, query);
                return;
            default:
                page(exchange, 404, "페이지 없음", "<p>요청한 페이지를 찾을 수 없습니다.</p>");
        }
    }

    // ---- web login ----

    private static void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject client = CLIENTS.get(query.get("client_id"));
        if (client == null || !"code".equals(query.get("response_type"))
                || blank(query.get("redirect_uri")) || blank(query.get("state"))) {
            page(exchange, 400, "잘못된 요청", "<p>로그인 요청 정보가 올바르지 않습니다.</p>");
            return;
        }
        loginPage(exchange, client, query.get("redirect_uri"), query.get("state"), null);
    }

    private static void loginPage(HttpExchange exchange, JsonObject client, String redirectUri,
            String state, String error) throws IOException {
        page(exchange, 200, "PAYCO 로그인",
                "<p>" + esc(string(client, "name")) + " 서비스에 PAYCO 아이디로 로그인합니다.</p>"
                + (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"/oauth2.0/login\">"
                + hidden("client_id", string(client, "clientId"))
                + hidden("redirect_uri", redirectUri)
                + hidden("state", state)
                + "<input name=\"id\" placeholder=\"아이디(이메일)\">"
                + "<input name=\"password\" type=\"password\" placeholder=\"비밀번호\">"
                + "<button type=\"submit\">로그인</button></form>");
    }

    private static void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        JsonObject client = CLIENTS.get(form.get("client_id"));
        String redirectUri = form.get("redirect_uri");
        String state = form.get("state");
        if (!"POST".equals(exchange.getRequestMethod()) || client == null || blank(redirectUri)
                || blank(state)) {
            page(exchange, 400, "잘못된 요청", "<p>로그인 요청 정보가 올바르지 않습니다.</p>");
            return;
        }
        JsonObject member = MEMBERS.get(form.get("id"));
        if (member == null || !string(member, "password").equals(form.get("password"))) {
            loginPage(exchange, client, redirectUri, state, "아이디 또는 비밀번호를 확인해 주세요.");
            return;
        }
        String code = newSecret();
        AUTH_CODES.put(code, new Grant(string(member, "id"), string(client, "clientId"),
                System.currentTimeMillis() + CODE_MILLIS));
        StubHttps.redirect(exchange, withQuery(redirectUri, "code=" + enc(code)
                + "&state=" + enc(state) + "&extraInfo=" + enc(extraInfo(member))));
    }

    private static void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject client = CLIENTS.get(query.get("client_id"));
        // Only the authorization_code grant is answered here, so a refresh token issued with an
        // access token can never be redeemed, whereas an OAuth 2.0 server that issues refresh
        // tokens accepts them with grant_type=refresh_token.
        if (!"authorization_code".equals(query.get("grant_type"))) {
            oauthError(exchange, "unsupported_grant_type");
            return;
        }
        if (client == null || !string(client, "clientSecret").equals(query.get("client_secret"))) {
            oauthError(exchange, "invalid_client");
            return;
        }
        Grant code = AUTH_CODES.remove(query.get("code"));
        if (code == null || !code.valid() || !code.clientId.equals(query.get("client_id"))) {
            oauthError(exchange, "invalid_grant");
            return;
        }
        Grant access = issueTokens(code.memberId, code.clientId);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", access.accessToken);
        answer.addProperty("refresh_token", access.refreshToken);
        answer.addProperty("token_type", "bearer");
        answer.addProperty("expires_in", TOKEN_SECONDS);
        answer.addProperty("display_id", string(MEMBERS.get(code.memberId), "displayId"));
        answer.addProperty("state", query.get("state"));
        StubHttps.json(exchange, 200, answer);
    }

    private static void logout(HttpExchange exchange, Map<String, String> query) throws IOException {
        String accessToken = query.get("access_token");
        Grant access = accessToken == null ? null : ACCESS_TOKENS.get(accessToken);
        if (access == null || !access.clientId.equals(query.get("client_id"))) {
            result(exchange, "401", "유효하지 않은 access token입니다.");
            return;
        }
        ACCESS_TOKENS.remove(accessToken);
        result(exchange, "0", "로그아웃되었습니다.");
    }

    // ---- PAYCO app login: one-time code and terms ----

    private static void thirdPartyYn(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject client = CLIENTS.get(query.get("clientId"));
        if (client == null || !string(client, "serviceProviderCode").equals(query.get("serviceProviderCode"))) {
            result(exchange, "404", "등록되지 않은 서비스입니다.");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", "0");
        answer.addProperty("thirdPartyYn", string(client, "thirdPartyYn"));
        StubHttps.json(exchange, 200, answer);
    }

    private static void tokenByOnetimeCode(HttpExchange exchange, Map<String, String> query)
            throws IOException {
        JsonObject body = JsonParser.parseString(orEmptyObject(StubHttps.body(exchange))).getAsJsonObject();
        JsonObject client = CLIENTS.get(query.get("clientId"));
        if (!"POST".equals(exchange.getRequestMethod()) || client == null
                || !string(client, "clientSecret").equals(query.get("clientSecret"))
                || !string(client, "serviceProviderCode").equals(query.get("serviceProviderCode"))) {
            result(exchange, "401", "클라이언트 인증에 실패했습니다.");
            return;
        }
        Grant code = ONETIME_CODES.get(query.get("onetimeCode"));
        if (code == null || !code.valid() || !code.clientId.equals(query.get("clientId"))) {
            result(exchange, "404", "유효하지 않은 1회성 코드입니다.");
            return;
        }
        JsonObject token = new JsonObject();
        JsonObject answer = new JsonObject();
        if (!AGREEMENTS.contains(code.memberId + " " + code.clientId)) {
            // The code stays usable: the app asks again with it once the member has agreed.
            boolean thirdParty = "Y".equals(query.get("is3rdParty"));
            String provisionToken = newSecret();
            PROVISIONS.put(provisionToken, new Provision(code, string(body, "nextUrl"), thirdParty));
            token.addProperty(thirdParty ? "provisionToken" : "termsToken", provisionToken);
            answer.addProperty("returnCode", "430");
            answer.addProperty("message", "서비스 이용 동의가 필요합니다.");
            answer.add("token", token);
            StubHttps.json(exchange, 200, answer);
            return;
        }
        ONETIME_CODES.remove(query.get("onetimeCode"));
        Grant access = issueTokens(code.memberId, code.clientId);
        token.addProperty("accessToken", access.accessToken);
        token.addProperty("refreshToken", access.refreshToken);
        token.addProperty("expiresIn", TOKEN_SECONDS);
        token.addProperty("displayId", string(MEMBERS.get(code.memberId), "displayId"));
        answer.addProperty("returnCode", "0");
        answer.add("token", token);
        StubHttps.json(exchange, 200, answer);
    }

    private static void termsPage(HttpExchange exchange, String provisionToken, String error)
            throws IOException {
        Provision provision = provisionToken == null ? null : PROVISIONS.get(provisionToken);
        if (provision == null || !provision.grant.valid()) {
            page(exchange, 400, "잘못된 요청", "<p>약관 동의 정보가 없거나 만료되었습니다.</p>");
            return;
        }
        JsonObject client = CLIENTS.get(provision.grant.clientId);
        JsonObject member = MEMBERS.get(provision.grant.memberId);
        StringBuilder fields = new StringBuilder();
        for (JsonElement field : client.getAsJsonArray("fields")) {
            fields.append("<li>").append(esc(FIELD_LABELS.getOrDefault(field.getAsString(),
                    field.getAsString()))).append("</li>");
        }
        page(exchange, 200, "서비스 이용 동의",
                "<p>" + esc(string(member, "displayId")) + " 님, " + esc(string(client, "name"))
                + (provision.thirdParty ? " 서비스에 아래 회원 정보를 제공하는 데 동의해 주세요.</p><ul>"
                        + fields + "</ul>" : " 서비스 이용약관에 동의해 주세요.</p>")
                + (error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>")
                + "<form method=\"post\" action=\"/agreement/agree\">" + hidden("token", provisionToken)
                + "<label><input type=\"checkbox\" name=\"agree\" value=\"Y\"> 동의합니다</label>"
                + "<button type=\"submit\">동의하고 계속하기</button></form>");
    }

    private static void agree(HttpExchange exchange, Map<String, String> form) throws IOException {
        String provisionToken = form.get("token");
        Provision provision = provisionToken == null ? null : PROVISIONS.get(provisionToken);
        if (!"POST".equals(exchange.getRequestMethod()) || provision == null || !provision.grant.valid()
                || blank(provision.nextUrl)) {
            page(exchange, 400, "잘못된 요청", "<p>약관 동의 정보가 없거나 만료되었습니다.</p>");
            return;
        }
        if (!"Y".equals(form.get("agree"))) {
            termsPage(exchange, provisionToken, "동의 항목을 선택해 주세요.");
            return;
        }
        PROVISIONS.remove(provisionToken);
        AGREEMENTS.add(provision.grant.memberId + " " + provision.grant.clientId);
        StubHttps.redirect(exchange, withQuery(provision.nextUrl,
                "extraInfo=" + enc(extraInfo(MEMBERS.get(provision.grant.memberId)))));
    }

    // ---- member profile ----

    private static void profile(HttpExchange exchange, Map<String, String> query) throws IOException {
        String accessToken = param(exchange, query, "access_token");
        String clientId = param(exchange, query, "client_id");
        Grant access = accessToken == null ? null : ACCESS_TOKENS.get(accessToken);
        if (access == null || !access.valid() || (clientId != null && !clientId.equals(access.clientId))) {
            result(exchange, "401", "유효하지 않은 access token입니다.");
            return;
        }
        JsonObject source = MEMBERS.get(access.memberId);
        JsonArray asked = CLIENTS.get(access.clientId).getAsJsonArray("fields");
        JsonObject member = new JsonObject();
        member.addProperty("idNo", string(source, "idNo"));
        JsonArray agreed = new JsonArray();
        for (String field : PROFILE_FIELDS) {
            if (!asked.contains(new JsonPrimitive(field))) {
                continue;
            }
            agreed.add(field);
            if ("email".equals(field)) {
                member.addProperty("maskedEmail", string(source, "displayId"));
            } else if ("mobile".equals(field)) {
                String mobile = string(source, "mobile");
                member.addProperty("maskedMobile", mobile.substring(0, 3) + "****"
                        + mobile.substring(mobile.length() - 4));
            }
            member.addProperty(field, string(source, field));
        }
        member.add("agreedFields", agreed);
        JsonObject data = new JsonObject();
        data.add("member", member);
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", "0");
        answer.addProperty("message", "success");
        answer.add("data", data);
        StubHttps.json(exchange, 200, answer);
    }

    // ---- helpers ----

    private static Grant issueTokens(String memberId, String clientId) {
        long expiresAt = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        Grant access = new Grant(memberId, clientId, expiresAt);
        access.accessToken = newSecret();
        access.refreshToken = newSecret();
        ACCESS_TOKENS.put(access.accessToken, access);
        return access;
    }

    private static String extraInfo(JsonObject member) {
        JsonObject extra = new JsonObject();
        extra.addProperty("idNo", string(member, "idNo"));
        return extra.toString();
    }

    /** A parameter of the query, else of the request headers. */
    private static String param(HttpExchange exchange, Map<String, String> query, String name) {
        String value = query.get(name);
        return value != null ? value : exchange.getRequestHeaders().getFirst(name);
    }

    /** Adds a query to a URL, before the fragment of an intent: URI. */
    private static String withQuery(String url, String query) {
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        return base + (base.contains("?") ? "&" : "?") + query + fragment;
    }

    private static void result(HttpExchange exchange, String returnCode, String message) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("returnCode", returnCode);
        answer.addProperty("message", message);
        StubHttps.json(exchange, 200, answer);
    }

    private static void oauthError(HttpExchange exchange, String error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        StubHttps.json(exchange, 400, answer);
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws IOException {
        StubHttps.html(exchange, status, "<!DOCTYPE html><html lang=\"ko\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>");
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value) + "\">";
    }

    private static String newSecret() {
        byte[] bytes = new byte[20];
        RANDOM.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            text.append(String.format("%02x", value));
        }
        return text.toString();
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static String orEmptyObject(String text) {
        return blank(text) ? "{}" : text;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
