/*
 * Stand-in server for what the app talks to and can't reach from here: the game/framework server
 * (login host, config JSON, pages, framework API at <base>/?f=class_module) and the parts of
 * Twitter's API that twitter4j calls (OAuth 1.0a tokens, status update with and without media).
 * JDK only; listens on localhost. Run: java stubs/server/standin/StandInServer.java [port] [accessKey]
 * [storeKey] (port 18080 by default, as the app's KemokareConstData names; data files in stubs/server;
 * storeKey is the store's RSA public key, base64 X.509, that purchases are verified with: without it,
 * every purchase is refused).
 * Every answer is computed from the request; it keeps its state (purchases, keywords, tokens) in
 * memory only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves HTTP on the loopback address from in-memory maps: handle merges the query, url-encoded
 * and multipart fields into one map, then routes by the f field to api, by path to pages and files
 * read from dataDir, or to twitter for /oauth/ and /1.1/ paths. api answers in the ok/error JSON
 * envelope: it lists items cut out of items.json, checks Google purchases against the store key
 * and records each purchase token once, and registers and looks up keywords from AES-decrypted
 * payloads. twitter needs its OAuth steps in order: request token, authorize (which sets the
 * verifier), access token, then status updates, which only issued access tokens may post. The
 * shared ids counter numbers tokens, verifiers and status ids.
 */
public class StandInServer {
    public static final int DEFAULT_PORT = 18080;
    /** The app whose purchases this server records. */
    private static final String APP_PACKAGE = "jp.co.evrevan.kemokare";

    private final HttpServer server;
    private final Path dataDir;
    private final String accessKey;
    /** The store's public key; null refuses every purchase. */
    private final PublicKey storeKey;
    /** purchase token -> the answer it was recorded with */
    private final Map<String, String> paidTokens = new ConcurrentHashMap<>();
    /** access tokens this server issued */
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    /** keyword -> {password, uuid} */
    private final Map<String, String[]> keywords = new ConcurrentHashMap<>();
    /** OAuth token -> {secret, callback, verifier} */
    private final Map<String, String[]> oauthTokens = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String key = args.length > 1 ? args[1] : System.getProperty("standin.accessKey", "");
        String storeKey = args.length > 2 ? args[2] : System.getProperty("standin.storeKey");
        start(port, Paths.get(System.getProperty("standin.data", "stubs/server")), key, storeKey);
        System.out.println("stand-in server on http://localhost:" + port);
    }

    /** @param storeKey the store's public key, base64 X.509; null or empty refuses every purchase */
    public static StandInServer start(int port, Path dataDir, String accessKey, String storeKey) throws IOException {
        return new StandInServer(port, dataDir, accessKey, storeKey);
    }

    private StandInServer(int port, Path dataDir, String accessKey, String storeKey) throws IOException {
        this.dataDir = dataDir;
        this.accessKey = accessKey;
        try {
            this.storeKey = storeKey == null || storeKey.isEmpty() ? null
                    : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(storeKey)));
        } catch (Exception e) {
            throw new IllegalArgumentException("store key is no base64 X.509 RSA public key", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            } else if (type != null && type.startsWith("multipart/form-data")) {
                q.putAll(parseMultipart(body, type.substring(type.indexOf("boundary=") + 9)));
            }
            String server = "http://" + ex.getRequestHeaders().getFirst("Host");
            System.out.println("[stand-in] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            if (q.containsKey("f")) {
                send(ex, 200, "application/json", api(q.get("f"), q, ex));
            } else if (path.equals("/login")) {
                send(ex, 200, "application/json", q.containsKey("version")
                        ? "{\"url\":\"" + server + "\"}"
                        : "{\"url\":\"\",\"errorcode\":10,\"errormessage\":\"version missing\"}");
            } else if (path.equals("/config.json")) {
                send(ex, 200, "application/json", file("config.json").replace("${server}", server));
            } else if (path.equals("/page/start")) {
                send(ex, 200, "text/html; charset=utf-8", file("start.html").replace("${server}", server));
            } else if (path.startsWith("/page/")) {
                send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>" + html(path.substring(6)) + "</h1><p>"
                        + html(q.toString()) + "</p><a href=\"" + server + "/page/start\">start</a></body></html>");
            } else if (path.equals("/image.png")) {
                ex.getResponseHeaders().set("Content-Type", "image/png");
                byte[] png = Files.readAllBytes(dataDir.resolve("image.png"));
                ex.sendResponseHeaders(200, png.length);
                ex.getResponseBody().write(png);
                ex.close();
            } else if (path.startsWith("/oauth/") || path.startsWith("/1.1/")) {
                twitter(ex, path, q, server);
            } else {
                send(ex, 404, "text/plain", "not found: " + path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---- framework API: {"result":"1","data":{...},"sys":{...}} / {"result":"0","errorcode":N,...}

    private String api(String f, Map<String, String> q, HttpExchange ex) throws Exception {
        switch (f) {
            case "payment_itemlist": {
                Matcher m = Pattern.compile("\"" + Pattern.quote(q.getOrDefault("type", "")) + "\"\\s*:\\s*(\\{[^{}]*(\\{[^{}]*\\}[^{}]*)*\\})")
                        .matcher(file("items.json"));
                return m.find() ? ok("{\"list\":" + m.group(1) + "}", "{}") : error(20, "unknown item type");
            }
            case "payment_paymentgoogle": {
                String data = q.get("signatedData");
                String token = field(data, "purchaseToken");
                String product = String.valueOf(field(data, "productId"));
                if (token == null || q.getOrDefault("signature", "").isEmpty()) {
                    return error(30, "signatedData and signature are required");
                }
                if (!signedByStore(data, q.get("signature"))) {
                    return error(32, "signature does not verify");
                }
                if (!APP_PACKAGE.equals(field(data, "packageName"))) {
                    return error(33, "purchase of another app");
                }
                if (!Pattern.compile("\"product_id\":\\s*\"" + Pattern.quote(product) + "\"").matcher(file("items.json")).find()) {
                    return error(34, "unknown product");
                }
                // an item that items.json marks "nonconsumable": "1" stays owned in the store
                boolean keep = Pattern.compile("\"product_id\":\\s*\"" + Pattern.quote(product)
                        + "\"[^}]*\"nonconsumable\":\\s*\"1\"").matcher(file("items.json")).find();
                String answer = ok("{\"orderId\":\"" + field(data, "orderId") + "\",\"productId\":\"" + product + "\"}",
                        "{\"nonconsumable\":\"" + (keep ? "1" : "0") + "\"}");
                // a token recorded before is answered as done again (not recorded twice), so it can be consumed
                String recorded = paidTokens.putIfAbsent(token, answer);
                return recorded != null ? recorded : answer;
            }
            case "auth_registkey": {
                String keyJson = decrypt(q.get("key"), q.get("iv"));
                String uuid = headerUuid(ex.getRequestHeaders().getFirst("X-Evrevan-header"));
                if (keyJson == null || uuid == null) {
                    return error(40, "key or uuid could not be read");
                }
                String keyword = field(keyJson, "key");
                String[] taken = keywords.get(keyword);
                if (taken != null && !taken[1].equals(uuid) && !"1".equals(field(keyJson, "force"))) {
                    return error(41, "keyword already taken");
                }
                keywords.put(keyword, new String[]{field(keyJson, "pass"), uuid});
                return ok("{\"keyword\":\"" + keyword + "\"}", "{}");
            }
            case "auth_registuuid": {
                String keyJson = decrypt(q.get("key"), q.get("iv"));
                String[] entry = keyJson == null ? null : keywords.get(field(keyJson, "key"));
                if (entry == null || !entry[0].equals(field(keyJson, "pass"))) {
                    return error(42, "keyword or password wrong");
                }
                return ok("{\"uuid\":\"" + entry[1] + "\"}", "{}");
            }
            default:
                return error(1, "unknown function: " + f);
        }
    }

    /** base64 SHA1withRSA over signatedData, as the store signs it, checked with the store's key. */
    private boolean signedByStore(String data, String signature) {
        if (storeKey == null) return false;
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(storeKey);
            check.update(data.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            System.out.println("[stand-in] signature check failed: " + e);
            return false;
        }
    }

    private static String ok(String data, String sys) {
        return "{\"result\":\"1\",\"data\":" + data + ",\"sys\":" + sys + "}";
    }

    private static String error(int code, String message) {
        return "{\"result\":\"0\",\"errorcode\":" + code + ",\"errormessage\":\"" + message + "\"}";
    }

    /** The framework sends AES/CBC data base64url-encoded, keyed with the access key. */
    private String decrypt(String data, String iv) {
        if (data == null || iv == null) return null;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Base64.getUrlDecoder().decode(iv)));
            return new String(c.doFinal(Base64.getUrlDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("[stand-in] decrypt failed: " + e);
            return null;
        }
    }

    /** X-Evrevan-header: base64url of {"iv":..,"uuid":..,"shared_uuid":..}. */
    private String headerUuid(String header) {
        if (header == null || header.isEmpty()) return null;
        String json = new String(Base64.getUrlDecoder().decode(header), StandardCharsets.UTF_8);
        return decrypt(field(json, "uuid"), field(json, "iv"));
    }

    // ---- Twitter (OAuth 1.0a and statuses)

    private void twitter(HttpExchange ex, String path, Map<String, String> q, String server) throws IOException {
        Map<String, String> oauth = parseOAuth(ex.getRequestHeaders().getFirst("Authorization"));
        oauth.putAll(q);
        switch (path) {
            // Any request gets a fresh token; neither consumer key nor signature is checked, where
            // Twitter refuses an unknown consumer key.
            case "/oauth/request_token": {
                String token = "rt" + ids.incrementAndGet();
                oauthTokens.put(token, new String[]{"rs" + UUID.randomUUID(), oauth.getOrDefault("oauth_callback", "oob"), null});
                send(ex, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=" + oauthTokens.get(token)[0]
                        + "&oauth_callback_confirmed=true");
                return;
            }
            // The verifier is issued and the redirect sent at once, with no login or consent page
            // as on Twitter; a callback of oob still redirects, to oob?..., where Twitter would
            // show a PIN instead.
            case "/oauth/authorize":
            case "/oauth/authenticate": {
                String[] t = oauthTokens.get(q.getOrDefault("oauth_token", ""));
                if (t == null) {
                    send(ex, 401, "text/plain", "unknown request token");
                    return;
                }
                t[2] = "v" + ids.incrementAndGet();
                ex.getResponseHeaders().set("Location", t[1] + (t[1].contains("?") ? "&" : "?") + "oauth_token="
                        + q.get("oauth_token") + "&oauth_verifier=" + t[2]);
                send(ex, 302, "text/plain", "");
                return;
            }
            case "/oauth/access_token": {
                String[] t = oauthTokens.remove(oauth.getOrDefault("oauth_token", ""));
                if (t == null || t[2] == null || !t[2].equals(oauth.get("oauth_verifier"))) {
                    send(ex, 401, "text/plain", "verifier does not match");
                    return;
                }
                String access = "at" + ids.incrementAndGet();
                accessTokens.add(access);
                // The secret is never stored, and user_id and screen_name are fixed, while Twitter
                // answers with the account that signed in.
                send(ex, 200, "text/plain", "oauth_token=" + access + "&oauth_token_secret=as" + UUID.randomUUID()
                        + "&user_id=1&screen_name=standin");
                return;
            }
            case "/1.1/statuses/update.json":
            // update_with_media is answered as update: parseMultipart skips parts that carry a
            // filename, so the media is dropped and no media entity appears in the reply, unlike
            // Twitter, which attaches it.
            case "/1.1/statuses/update_with_media.json": {
                String text = q.getOrDefault("status", "");
                // Only that the token was issued here is checked; oauth_signature, nonce and
                // timestamp go unverified, unlike Twitter, which refuses a request whose signature
                // does not match.
                if (!accessTokens.contains(oauth.getOrDefault("oauth_token", ""))) {
                    send(ex, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
                    return;
                }
                if (text.isEmpty()) {
                    send(ex, 403, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
                    return;
                }
                // created_at is fixed, and the text gets no length or duplicate check, where
                // Twitter refuses a status that is too long or repeats the previous one.
                send(ex, 200, "application/json", "{\"id\":" + ids.incrementAndGet() + ",\"text\":\"" + json(text)
                        + "\",\"created_at\":\"Thu Dec 17 00:00:00 +0000 2026\",\"user\":{\"id\":1,\"screen_name\":\"standin\"}}");
                return;
            }
            default:
                send(ex, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"not found\"}]}");
        }
    }

    // ---- helpers

    private String file(String name) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(name)), StandardCharsets.UTF_8);
    }

    /** A string field of flat JSON, enough for the purchase and key JSON the app sends. */
    private static String field(String json, String name) {
        if (json == null) return null;
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : null;
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return map;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            map.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
        return map;
    }

    private static Map<String, String> parseOAuth(String header) {
        Map<String, String> map = new HashMap<>();
        if (header == null || !header.startsWith("OAuth ")) return map;
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
        while (m.find()) map.put(m.group(1), decode(m.group(2)));
        return map;
    }

    private static Map<String, String> parseMultipart(byte[] body, String boundary) {
        Map<String, String> map = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
            if (head < 0 || !m.find() || part.substring(0, head).contains("filename=")) continue;
            String value = part.substring(head + 4).replaceAll("\r\n$", "");
            map.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;");
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        if (b.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(b);
        }
        ex.close();
    }
}
