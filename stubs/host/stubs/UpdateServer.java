// Stand-in for the app's update server: a small HTTPS server on localhost that speaks the app's own
// protocol (RSA-encrypted requests and answers, see RestProcessor and SonimKeyGenerator) and answers
// from a catalog folder: catalog.json plus the APK files it names.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int PLAIN_CHUNK = 245;
    private static final int CIPHER_BLOCK = 256;
    // The key the app signs its token request with (RestProcessor.generateToken).
    private static final String HMAC_KEY = "YOUR_HMAC_KEY";
    private static final String TLS_PASSWORD = "changeit";

    private final File catalogDir;
    private final int requestedPort;
    private final Map<String, PublicKey> deviceKeys = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<JsonObject> acks = new CopyOnWriteArrayList<>();
    private volatile String tokenTimestamp;
    private PrivateKey serverKey;
    private HttpsServer server;
    private ExecutorService executor;

    public UpdateServer(File catalogDir, int port) {
        this.catalogDir = catalogDir;
        this.requestedPort = port;
    }

    public static void main(String[] args) throws Exception {
        File catalog = new File(args.length > 0 ? args[0] : "stubs/catalog");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        UpdateServer server = new UpdateServer(catalog, port);
        server.start();
        System.out.println("UpdateServer listening on " + server.getBaseUrl() + " with catalog " + catalog);
    }

    public synchronized void start() throws IOException {
        try {
            serverKey = readPrivateKey(System.getProperty("updateserver.key", "stubs/server/server_private_key.pem"));
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tlsContext(
                    System.getProperty("updateserver.tls", "stubs/server/server.p12"))));
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot set up the server's keys", e);
        }
        route("/updater/publickey", this::publicKey);
        route("/updater/token", this::token);
        route("/updater/cic", this::checkIn);
        route("/updater/appdata", this::appData);
        route("/updater/ack", this::ack);
        server.createContext("/apk/", this::apk);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "https://localhost:" + getPort();
    }

    /** The decrypted acknowledgements received so far, oldest first. */
    public List<JsonObject> getAcks() {
        return Collections.unmodifiableList(acks);
    }

    /** The time stamp of the last token request, as the app wrote it. */
    public String getTokenTimestamp() {
        return tokenTimestamp;
    }

    // ---- endpoints; each returns the JSON body of a 200 answer ----

    private String publicKey(HttpExchange exchange) throws Exception {
        JsonObject body = JsonParser.parseString(readBody(exchange)).getAsJsonObject();
        JsonObject request = decryptRequest(text(body, "data"));
        String imei = text(request, "IMEI");
        String pem = text(request, "public_key")
                .replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        deviceKeys.put(imei, key);
        log("PUBLICKEY " + imei);
        return wrapped(200, encryptFor(imei, "Public key received"));
    }

    private String token(HttpExchange exchange) throws Exception {
        JsonObject request = decryptRequest(queryValue(exchange, "data"));
        String imei = text(request, "IMEI");
        tokenTimestamp = text(request, "timestamp");
        JsonObject answer = new JsonObject();
        if (imei.length() >= 6 && hmac(imei.substring(0, 6) + text(request, "PhoneModel")).equals(text(request, "hmac"))) {
            String token = UUID.randomUUID().toString();
            tokens.put(imei, token);
            answer.addProperty("status", 200);
            answer.addProperty("token", token);
        } else {
            answer.addProperty("status", 401);
            answer.addProperty("message", "Device authentication failed");
        }
        log("TOKEN " + imei + " " + answer.get("status"));
        JsonObject root = new JsonObject();
        root.addProperty("data", encryptFor(imei, answer.toString()));
        return root.toString();
    }

    private String checkIn(HttpExchange exchange) throws Exception {
        JsonObject request = decryptRequest(queryValue(exchange, "data"));
        String imei = text(request, "IMEI");
        String token = tokens.get(imei);
        if (token == null || !token.equals(text(request, "Token"))) {
            log("CIC " + imei + " invalid token");
            JsonObject inner = new JsonObject();
            inner.addProperty("code", 401);
            inner.addProperty("message", "Invalid token");
            JsonObject root = new JsonObject();
            root.addProperty("data", inner.toString());
            return root.toString();
        }
        Map<String, Long> installed = new HashMap<>();
        if (request.has("AppList") && request.get("AppList").isJsonArray()) {
            for (JsonElement e : request.getAsJsonArray("AppList")) {
                JsonObject app = e.getAsJsonObject();
                installed.put(text(app, "PackageName"), versionCode(text(app, "Version")));
            }
        }
        JsonObject catalog = readCatalog();
        JsonArray offered = new JsonArray();
        for (JsonObject app : catalogApps(catalog)) {
            Long have = installed.get(text(app, "PackageName"));
            if (have == null || versionCode(text(app, "Version")) > have) {
                JsonObject entry = new JsonObject();
                entry.addProperty("DisplayName", text(app, "DisplayName"));
                entry.addProperty("PackageName", text(app, "PackageName"));
                entry.addProperty("Version", text(app, "Version"));
                offered.add(entry);
            }
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ProtocolId", text(request, "ProtocolId"));
        answer.addProperty("Token", token);
        answer.addProperty("NextCIC", catalog.has("NextCIC") ? text(catalog, "NextCIC") : "24");
        answer.add("AppList", offered);
        log("CIC " + imei + " offers " + offered.size() + " of " + catalogApps(catalog).size());
        return wrapped(200, encryptFor(imei, answer.toString()));
    }

    private String appData(HttpExchange exchange) throws Exception {
        JsonObject request = decryptRequest(queryValue(exchange, "data"));
        String imei = text(request, "IMEI");
        String packageName = text(request, "PackageName");
        JsonObject answer = null;
        for (JsonObject app : catalogApps(readCatalog())) {
            if (packageName.equals(text(app, "PackageName"))) {
                answer = app.deepCopy();
                answer.remove("File");
                answer.addProperty("URL", getBaseUrl() + "/apk/"
                        + URLEncoder.encode(text(app, "File"), "UTF-8").replace("+", "%20"));
            }
        }
        if (answer == null) {
            answer = new JsonObject();
            answer.addProperty("Error", "No update for package " + packageName);
        }
        log("APPDATA " + imei + " " + packageName + (answer.has("Error") ? " unknown" : ""));
        return wrapped(200, encryptFor(imei, answer.toString()));
    }

    private String ack(HttpExchange exchange) throws Exception {
        JsonObject ack = decryptRequest(queryValue(exchange, "data"));
        acks.add(ack);
        log("ACK " + text(ack, "PkgName") + " " + text(ack, "Status") + " IMEI=" + text(ack, "IMEI")
                + " NewVersionCode=" + text(ack, "NewVersionCode") + " OldVersionCode=" + text(ack, "OldVersionCode")
                + " NewVersion=" + text(ack, "NewVersion"));
        synchronized (this) {
            Files.write(Paths.get(System.getProperty("updateserver.acks", "acks.log")),
                    (ack.toString() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        return answer.toString();
    }

    private void apk(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/apk/".length());
        File file = new File(catalogDir, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            send(exchange, 404, "text/plain", ("No such file: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        log("APK " + name);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(200, file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.transferTo(out);
        }
    }

    // ---- plumbing ----

    private interface Endpoint {
        String answer(HttpExchange exchange) throws Exception;
    }

    /** A failure that answers with its own HTTP status. */
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void route(String path, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            int status = 200;
            String body;
            try {
                body = endpoint.answer(exchange);
            } catch (Exception e) {
                status = e instanceof HttpError ? ((HttpError) e).status : 400;
                log("ERROR " + path + " " + status + " " + e);
                JsonObject error = new JsonObject();
                error.addProperty("code", status);
                error.addProperty("message", String.valueOf(e.getMessage()));
                body = error.toString();
            }
            send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
        });
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {"data": "{\"code\":<code>,\"data\":<cipher>}"}: the outer data is a string holding JSON. */
    private static String wrapped(int code, String cipher) {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("data", cipher);
        JsonObject root = new JsonObject();
        root.addProperty("data", inner.toString());
        return root.toString();
    }

    /** URL-decodes as often as the app encoded, then decrypts the 256-byte RSA blocks. */
    private JsonObject decryptRequest(String value) throws Exception {
        if (value.isEmpty()) {
            throw new HttpError(400, "Missing data");
        }
        String base64 = value;
        while (base64.contains("%")) {
            base64 = URLDecoder.decode(base64, "UTF-8");
        }
        byte[] cipherText = Base64.getMimeDecoder().decode(base64);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, serverKey);
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = 0; i < cipherText.length; i += CIPHER_BLOCK) {
            plain.write(cipher.doFinal(cipherText, i, Math.min(CIPHER_BLOCK, cipherText.length - i)));
        }
        return JsonParser.parseString(plain.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Encrypts 245-byte chunks under the device's key, Base64 with line breaks, URL-encoded once. */
    private String encryptFor(String imei, String text) throws Exception {
        PublicKey key = deviceKeys.get(imei);
        if (key == null) {
            throw new HttpError(401, "Unknown device " + imei + ": no public key received");
        }
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += PLAIN_CHUNK) {
            out.write(cipher.doFinal(plain, i, Math.min(PLAIN_CHUNK, plain.length - i)));
        }
        String base64 = Base64.getMimeEncoder(76, new byte[] {'\n'}).encodeToString(out.toByteArray());
        return URLEncoder.encode(base64, "UTF-8");
    }

    private static String hmac(String message) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static String queryValue(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private JsonObject readCatalog() throws IOException {
        try (Reader reader = Files.newBufferedReader(new File(catalogDir, "catalog.json").toPath())) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private static List<JsonObject> catalogApps(JsonObject catalog) {
        List<JsonObject> apps = new ArrayList<>();
        if (catalog.has("Apps")) {
            for (JsonElement e : catalog.getAsJsonArray("Apps")) {
                apps.add(e.getAsJsonObject());
            }
        }
        return apps;
    }

    /** A member as text; "" when absent or null. */
    private static String text(JsonObject object, String name) {
        JsonElement e = object.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A version code; -1 for one that is not a number, so any catalog version is newer. */
    private static long versionCode(String version) {
        try {
            return Long.parseLong(version.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static PrivateKey readPrivateKey(String path) throws IOException, GeneralSecurityException {
        String pem = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.US_ASCII)
                .replace("-----BEGIN PRIVATE KEY-----", "").replace("-----END PRIVATE KEY-----", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
    }

    /** The TLS context of the server's certificate (also for test servers that stand in its place). */
    public static SSLContext tlsContext(String keyStorePath) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, TLS_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, TLS_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One line per request, starting with what it was: PUBLICKEY, TOKEN, CIC, APPDATA, APK, ACK, ERROR. */
    private static void log(String line) {
        System.out.println(line);
    }
}
