// STAND-IN, not production code: a stand-in for the app's backend and VPN servers, used by tests
// and the start host. A small in-process HTTPS server (JDK HttpsServer, 127.0.0.1 only) with real
// in-memory state loaded from stubs/backend/data/*.json; tests drive it through the static
// controls below and read what it received. Settings come from the loude.* system properties.
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class BackendStub {
    /** One received request. route: "fronted", "direct", "emergency" or "rejected" (wrong Host, 421). */
    public record Req(String method, String path, String route, Map<String, String> headers) {}
    /** Attestation headers seen on provisioning / key activation / store activation. */
    public record Attest(String path, String nonce, String token, boolean nonceIssued) {}
    public record PushToken(String token, String deviceId) {}
    public record User(String id, String deviceId, boolean premium, String expires) {}

    public static final class Device {
        public final String id, code;
        public int referralCount, bonusMb;
        Device(String id, String code) { this.id = id; this.code = code; }
    }

    public static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final String[] HEADERS = {"Host", "User-Agent", "X-Platform", "X-App-Version", "X-HWID", "X-Attest-Nonce", "X-Attest-Token"};
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final SecureRandom RND = new SecureRandom();
    private static final Object LOCK = new Object();
    private static BackendStub instance;

    // ---- settings (read by start()) ----
    private static int port;
    private static String base, frontingHost, dataDir, endpointConfigPath, freeProvisionPath, activationPath, referralPath, storePath;

    // ---- test controls ----
    /** Every request answers 503 (dead backend). */
    public static volatile boolean failAll;
    /** Requests arriving fronted (Host = loude.frontingHost) answer 503. */
    public static volatile boolean failFronted;
    /** The "config" object served by the endpoint-config path; replace or edit it freely. */
    public static volatile JsonObject config;
    /** The app-update reply; replace or edit it freely. */
    public static volatile JsonObject update;
    /** The limits reply part (free_daily_limit_mb, referral_bonus_mb, referral_max_bonus_mb, limit_warning_mb). */
    public static volatile JsonObject limits;

    // ---- state ----
    private static final List<Req> requests = Collections.synchronizedList(new ArrayList<>());
    private static final List<Attest> attestations = Collections.synchronizedList(new ArrayList<>());
    private static final List<PushToken> pushTokens = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger configFetches = new AtomicInteger();
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Device> devices = new LinkedHashMap<>();
    private static final Set<String> referred = new LinkedHashSet<>(), nonces = new LinkedHashSet<>();
    private static final Map<String, JsonObject> keys = new LinkedHashMap<>();
    private static JsonObject productMonths; // product id -> months of premium it buys
    private static final Map<String, String[]> transactions = new HashMap<>(); // tx -> {productId, userId}
    private static List<VpnServers.Server> servers = List.of();

    private final HttpsServer server;

    private BackendStub(HttpsServer server) { this.server = server; }

    /** Starts the stand-in once per class loader; later calls return the running instance. */
    public static synchronized BackendStub start() throws IOException {
        if (instance != null) return instance;
        port = Integer.parseInt(prop("loude.stub.port", "18443"));
        base = prop("loude.backendBaseURL", "https://127.0.0.1:" + port).replaceAll("/+$", "");
        frontingHost = prop("loude.frontingHost", "backend.fronted.test");
        dataDir = prop("loude.stub.data", "stubs/backend/data");
        endpointConfigPath = prop("loude.endpointConfigPath", "/api/v1/endpoints");
        freeProvisionPath = prop("loude.freeProvisionPath", "/api/v1/provision/free");
        activationPath = prop("loude.activationPath", "/api/v1/keys/activate");
        referralPath = prop("loude.referralPath", "/api/v1/referral");
        storePath = prop("loude.storePurchaseActivationPath", "/api/v1/store/activate");
        SSLContext ctx = sslContext(prop("loude.stub.keystore", null), prop("loude.stub.keystorePassword", "changeit"));
        reset();
        servers = List.copyOf(VpnServers.open(load("servers.json").getAsJsonArray(), ctx));
        HttpsServer s;
        try {
            s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (java.net.BindException e) {
            throw new IllegalStateException("port " + port + " already bound (another class loader or process runs the stand-in?)", e);
        }
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        s.setExecutor(Executors.newFixedThreadPool(6, r -> { Thread t = new Thread(r, "standin-backend"); t.setDaemon(true); return t; }));
        s.createContext("/", BackendStub::handle);
        s.start();
        return instance = new BackendStub(s);
    }

    /** Restores the initial state from the data files (listeners and VPN server ports stay). Clears logs and fail flags. */
    public static void reset() throws IOException {
        synchronized (LOCK) {
            failAll = failFronted = false;
            config = load("endpoint-config.json").getAsJsonObject();
            update = load("update.json").getAsJsonObject();
            limits = load("limits.json").getAsJsonObject();
            productMonths = load("products.json").getAsJsonObject();
            keys.clear();
            for (JsonElement e : load("keys.json").getAsJsonArray()) {
                JsonObject k = e.getAsJsonObject();
                keys.put(k.get("key").getAsString().toUpperCase(), k);
            }
            requests.clear(); attestations.clear(); pushTokens.clear(); configFetches.set(0);
            users.clear(); devices.clear(); referred.clear(); nonces.clear(); transactions.clear();
            // Other users' devices, whose referral codes a link can carry.
            for (JsonElement e : load("devices.json").getAsJsonArray()) {
                JsonObject d = e.getAsJsonObject();
                addDevice(d.get("device_id").getAsString(), str(d, "referral_code"));
            }
        }
    }

    public String baseUrl() { return base; }

    // ---- test controls (methods) ----
    public static void forgetAllUsers() { synchronized (LOCK) { users.clear(); } }
    public static void registerPaidTransaction(String transactionId, String productId) {
        synchronized (LOCK) { transactions.put(transactionId, new String[]{productId, null}); }
    }
    /** Pre-creates a device with a referral code (null code = derived from the id). */
    public static Device addDevice(String deviceId, String code) {
        synchronized (LOCK) {
            Device d = new Device(deviceId, code != null ? code : codeFor(deviceId));
            devices.put(deviceId, d);
            return d;
        }
    }

    // ---- observations ----
    public static List<Req> requests() { synchronized (requests) { return List.copyOf(requests); } }
    /** "route path" strings, e.g. "fronted /api/v1/endpoints". */
    public static List<String> routeLog() { return requests().stream().map(r -> r.route() + " " + r.path()).toList(); }
    public static int configFetches() { return configFetches.get(); }
    public static List<Attest> attestations() { synchronized (attestations) { return List.copyOf(attestations); } }
    public static List<PushToken> pushTokens() { synchronized (pushTokens) { return List.copyOf(pushTokens); } }
    public static Set<String> nonces() { synchronized (LOCK) { return Set.copyOf(nonces); } }
    public static List<User> users() { synchronized (LOCK) { return List.copyOf(users.values()); } }
    public static Device device(String deviceId) { synchronized (LOCK) { return devices.get(deviceId); } }
    public static String keyUsedBy(String key) { synchronized (LOCK) { JsonObject k = keys.get(key.toUpperCase()); return k == null ? null : str(k, "used_by"); } }
    public static List<VpnServers.Server> servers() { return servers; }
    public static String subUrl(String userId) { return base + "/sub/" + userId; }

    // ---- HTTP ----
    private record Reply(int status, String type, byte[] body) {}

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath(), query = ex.getRequestURI().getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> hs = new LinkedHashMap<>();
            for (String h : HEADERS) if (ex.getRequestHeaders().getFirst(h) != null) hs.put(h, ex.getRequestHeaders().getFirst(h));
            String host = hs.getOrDefault("Host", "");
            boolean fronted = host.replaceFirst(":\\d+$", "").equalsIgnoreCase(frontingHost);
            boolean direct = host.startsWith("127.0.0.1");
            boolean emergency = path.equals("/emergency") || path.startsWith("/emergency/");
            if (emergency) path = path.length() == 10 ? "/" : path.substring(10);
            String route = !(fronted || direct) ? "rejected" : emergency ? "emergency" : fronted ? "fronted" : "direct";
            requests.add(new Req(ex.getRequestMethod(), path, route, hs));
            Reply r;
            if (failAll || failFronted && route.equals("fronted")) {
                r = json(503, fail("success", "service unavailable"));
            } else if (route.equals("rejected")) {
                r = json(421, fail("success", "misdirected request: unknown host " + host));
            } else {
                synchronized (LOCK) { r = dispatch(ex.getRequestMethod(), path, query, body, hs); }
            }
            ex.getResponseHeaders().set("Content-Type", r.type());
            ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
            if (r.body().length > 0) ex.getResponseBody().write(r.body());
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static Reply dispatch(String method, String path, String query, String body, Map<String, String> hs) {
        boolean get = method.equals("GET"), post = method.equals("POST");
        JsonObject in;
        try {
            JsonElement e = body.isBlank() ? null : JsonParser.parseString(body);
            in = e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return json(400, fail("success", "malformed JSON"));
        }
        if (get && path.equals(endpointConfigPath)) {
            configFetches.incrementAndGet();
            JsonObject o = ok();
            o.add("config", config.deepCopy());
            return json(200, o);
        }
        if (post && path.equals(freeProvisionPath)) return provision(path, in, hs);
        if (post && path.equals(activationPath)) return activate(path, in, hs);
        if (post && path.equals(storePath)) return storeActivate(path, in, hs);
        if (get && path.equals(referralPath)) {
            String dev = query(query).get("device_id");
            if (dev == null || dev.isBlank()) return json(400, fail("success", "device_id is required"));
            Device d = deviceOf(dev);
            JsonObject o = new JsonObject();
            o.addProperty("referral_code", d.code);
            o.addProperty("referral_count", d.referralCount);
            o.addProperty("bonus_mb", d.bonusMb);
            return json(200, o);
        }
        if (post && path.equals(referralPath)) {
            String code = str(in, "referral_code"), dev = str(in, "device_id");
            if (code == null || dev == null) return json(400, fail("success", "referral_code and device_id are required"));
            int st = redeem(code, dev);
            return st == 200 ? json(200, ok()) : json(st, fail("success", st == 404 ? "Код не найден" : "Код нельзя использовать"));
        }
        if (post && path.equals("/api/v1/attest/nonce")) {
            byte[] b = new byte[24];
            RND.nextBytes(b);
            String n = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
            nonces.add(n);
            JsonObject o = new JsonObject();
            o.addProperty("nonce", n);
            return json(200, o);
        }
        if (post && path.equals("/api/v1/push/token")) {
            String token = str(in, "token");
            if (token == null) return json(400, fail("success", "token is required"));
            pushTokens.add(new PushToken(token, str(in, "device_id")));
            return json(200, ok());
        }
        if (get && path.equals("/api/v1/app/update")) return json(200, update.deepCopy());
        if (get && path.equals("/terms")) return html("Условия использования", "Сервис предоставляется «как есть». Тестовая страница.");
        if (get && path.equals("/privacy")) return html("Политика конфиденциальности", "Мы не храним журналы подключений. Тестовая страница.");
        if (get && path.startsWith("/sub/")) {
            if (!users.containsKey(path.substring(5))) return new Reply(404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            String links = String.join("\n", servers.stream().map(s -> s.link).toList());
            return new Reply(200, "text/plain; charset=utf-8",
                    Base64.getEncoder().encodeToString(links.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.US_ASCII));
        }
        return json(404, fail("success", "not found"));
    }

    private static Reply provision(String path, JsonObject in, Map<String, String> hs) {
        attest(path, hs);
        String dev = str(in, "device_id");
        if (dev == null) return json(400, fail("success", "device_id is required"));
        Device d = deviceOf(dev);
        User u = users.values().stream().filter(x -> !x.premium() && x.deviceId().equals(dev)).findFirst().orElse(null);
        boolean isNew = u == null;
        if (isNew) {
            u = newUser(dev, false, null);
            String code = str(in, "referral_code");
            if (code != null) redeem(code, dev);
        }
        JsonObject o = ok();
        o.addProperty("sub_url", subUrl(u.id()));
        o.addProperty("is_new", isNew);
        o.addProperty("bonus_mb", d.bonusMb);
        o.add("limits", limits.deepCopy());
        return json(200, o);
    }

    private static Reply activate(String path, JsonObject in, Map<String, String> hs) {
        attest(path, hs);
        String key = str(in, "key"), dev = str(in, "device_id");
        if (key == null) return json(400, fail("valid", "Введите ключ"));
        if (dev == null) dev = "";
        JsonObject k = keys.get(key.trim().toUpperCase());
        if (k == null) return json(200, fail("valid", "Ключ не найден"));
        String expires = k.get("expires").getAsString();
        if (LocalDateTime.parse(expires, TS).isBefore(LocalDateTime.now(ZoneOffset.UTC))) return json(200, fail("valid", "Срок действия ключа истёк"));
        String usedBy = str(k, "used_by");
        if (usedBy != null && !usedBy.equals(dev)) return json(200, fail("valid", "Ключ уже использован"));
        User u = str(k, "user_id") == null ? null : users.get(str(k, "user_id"));
        if (u == null) {
            u = newUser(dev, true, expires);
            k.addProperty("used_by", dev);
            k.addProperty("user_id", u.id());
        }
        JsonObject o = new JsonObject();
        o.addProperty("valid", true);
        o.addProperty("sub_url", subUrl(u.id()));
        o.addProperty("expires", expires);
        o.add("error", JsonNull.INSTANCE);
        return json(200, o);
    }

    private static Reply storeActivate(String path, JsonObject in, Map<String, String> hs) {
        attest(path, hs);
        String tx = str(in, "transaction_id"), product = str(in, "product_id"), dev = str(in, "device_id");
        String[] t = tx == null ? null : transactions.get(tx);
        if (t == null || product != null && !product.equals(t[0]) || !productMonths.has(t[0])) return json(402, fail("success", "Покупка не подтверждена"));
        User u = t[1] == null ? null : users.get(t[1]);
        if (u == null) {
            long months = productMonths.get(t[0]).getAsLong();
            u = newUser(dev == null ? "" : dev, true, LocalDateTime.now(ZoneOffset.UTC).plusMonths(months).format(TS));
            t[1] = u.id();
        }
        JsonObject o = ok();
        o.addProperty("sub_url", subUrl(u.id()));
        o.addProperty("expires", u.expires());
        return json(200, o);
    }

    /** Referral redemption: 200 done, 404 unknown code, 409 own code or device already referred. */
    private static int redeem(String code, String dev) {
        Device owner = devices.values().stream().filter(d -> d.code.equalsIgnoreCase(code.trim())).findFirst().orElse(null);
        if (owner == null) return 404;
        if (owner.id.equals(dev) || !referred.add(dev)) return 409;
        owner.referralCount++;
        owner.bonusMb = Math.min(limits.get("referral_max_bonus_mb").getAsInt(), owner.bonusMb + limits.get("referral_bonus_mb").getAsInt());
        return 200;
    }

    private static void attest(String path, Map<String, String> hs) {
        String n = hs.get("X-Attest-Nonce"), t = hs.get("X-Attest-Token");
        if (n != null || t != null) attestations.add(new Attest(path, n, t, n != null && nonces.contains(n)));
    }

    private static Device deviceOf(String id) { return devices.computeIfAbsent(id, i -> new Device(i, codeFor(i))); }

    private static String codeFor(String deviceId) {
        String s = deviceId.replace("-", "").toUpperCase();
        return s.substring(0, Math.min(8, s.length()));
    }

    private static User newUser(String dev, boolean premium, String expires) {
        User u = new User(UUID.randomUUID().toString(), dev, premium, expires);
        users.put(u.id(), u);
        return u;
    }

    // ---- helpers ----
    private static JsonObject ok() { JsonObject o = new JsonObject(); o.addProperty("success", true); return o; }

    private static JsonObject fail(String flag, String error) {
        JsonObject o = new JsonObject();
        o.addProperty(flag, false);
        o.addProperty("error", error);
        return o;
    }

    private static Reply json(int status, JsonObject o) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply html(String title, String text) {
        String page = "<!DOCTYPE html><html lang=\"ru\"><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() || e.getAsString().isBlank() ? null : e.getAsString();
    }

    private static Map<String, String> query(String q) {
        Map<String, String> m = new HashMap<>();
        if (q != null) for (String p : q.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(p.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static String prop(String name, String def) {
        String v = System.getProperty(name);
        return v == null || v.isBlank() ? def : v.trim();
    }

    /** Reads a data file, substituting ${base} with the backend base URL. */
    private static JsonElement load(String name) throws IOException {
        String text = Files.readString(Path.of(dataDir, name), StandardCharsets.UTF_8);
        return JsonParser.parseString(text.replace("${base}", base));
    }

    private static SSLContext sslContext(String keystore, String password) throws IOException {
        if (keystore == null) throw new IllegalStateException("system property loude.stub.keystore (PKCS12, alias backend) is not set");
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("cannot load keystore " + keystore, e);
        }
    }
}
