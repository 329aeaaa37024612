/*
 * Stand-in for the app's own server and for the two fixed third-party http hosts the app calls.
 *
 * The app's hosts (AppState.serverHost, apiHost, passHost, messagingHost, newsHost, configHost,
 * imageHostFor(..) and searchUrl) all point here, by the system property "talmelia.server"
 * (host:port). This program answers them over HTTPS with its own self-signed certificate
 * (target/server.p12, made by keytool at build time), by path, in the formats the main screen
 * parses. A second, plain HTTP port is the JVM's http proxy (http.proxyHost/http.proxyPort): it
 * takes the absolute-URI requests for the geocoding XML (maps.googleapis.com), the IP location CSV
 * (pro.ip-api.com) and the story thumbnails (STORY_HOST) and routes them by host and path.
 *
 * Every reply is computed from the data files (system property "talmelia.server.data", default
 * stubs/server/data) and the state kept here: favourites, unread conversations, last-checked
 * times, coin balances and passes. Coins come only from grantCoins(..).
 *
 * Ports: https = the port of "talmelia.server" (default 18443); http = "http.proxyPort"
 * (default 18080). Keystore: "talmelia.server.keystore", else "javax.net.ssl.trustStore", else
 * target/server.p12; its password: "talmelia.server.storepass", else
 * "javax.net.ssl.trustStorePassword", else "changeit".
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer {

    /** Path of the listing search: AppState.searchUrl = "https://" + talmelia.server + SEARCH_PATH. */
    public static final String SEARCH_PATH = "/sr/search.x";
    /** Host of the story thumbnails (CommunityItem.hostInfo "1:" + STORY_HOST); reached through the proxy. */
    public static final String STORY_HOST = "stories.invalid";
    static final String GEOCODE_HOST = "maps.googleapis.com";
    static final String IP_HOST = "pro.ip-api.com";

    /** Separator of the search reply's records. */
    static final String RECORD_SEP = "#^$=-_";
    /** One-day pass: price in coins and length in seconds. */
    static final int PASS_PRICE = 100;
    static final int PASS_SECONDS = 86400;
    /** Key and IV of the app's AES requests (/a/up_da.x, /c/onedaypass.php), as the app's
     *  AppState.decodeString hands them back (unchanged): the key is the first 16 characters;
     *  AES takes a 16-byte IV, so the first 16 bytes of the IV text are used. */
    static final String KEY_TEXT = "ck56KzJpNDc7UTkyNztRNztiVDg5UTJOX3BROTsyNTc=";
    static final String IV_TEXT = "c31kdCIpIygpIH5jcH92dA==";

    private static HttpsServer httpsServer;
    private static HttpServer httpServer;
    private static ExecutorService pool;
    private static Path dataDir;
    private static long startTime;

    private static final Object LOCK = new Object();
    private static final Map<String, String[]> categories = new LinkedHashMap<>();   // code -> {main, name}
    private static final Map<String, City> cities = new LinkedHashMap<>();
    private static final Map<String, String> ipCities = new HashMap<>();             // client address -> city id
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final List<Listing> listings = new ArrayList<>();
    private static final List<Story> stories = new ArrayList<>();
    private static final List<Map<String, String>> news = new ArrayList<>();
    private static String config = "";
    private static final Map<String, String> configValues = new HashMap<>();
    private static final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    private ReplacementServer() {
    }

    static final class City {
        String id, name, regionCode, regionName, country, countryCode, zip, timeZone;
        double latitude, longitude;

        String label() {
            return name + ", " + ("US".equals(countryCode) ? regionCode : country);
        }
    }

    static final class User {
        String id, name, sessionKey, authKey, level, picture;
        boolean pcFlag;
        int stars, rank, coins;
        long passUntil;
        String deviceToken = "", devicePackage = "";
        final Map<String, String> favorites = new LinkedHashMap<>();
        final Map<String, Integer> unread = new LinkedHashMap<>();
        final Map<String, Long> lastChecked = new LinkedHashMap<>();
    }

    static final class Listing {
        String id, subcategory, category, price, image, area, title, body, address;
        City city;
        long updated;
        double latitude, longitude;
        boolean hasCoordinates;
    }

    static final class Story {
        String id, userId, image, title;
        boolean dating;
        long time;
    }

    // ---------------------------------------------------------------- start, stop, test hooks

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("replacement server: https://localhost:" + httpsServer.getAddress().getPort()
                + " (search " + SEARCH_PATH + "), http proxy port " + httpServer.getAddress().getPort()
                + ", data " + dataDir.toAbsolutePath());
        Thread.currentThread().join();
    }

    /** Loads the data files and opens both ports; does nothing if already running. */
    public static synchronized void start() throws Exception {
        if (httpsServer != null) return;
        load();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "replacement-server");
            t.setDaemon(true);
            return t;
        });
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort()), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", ReplacementServer::handleApp);
        https.setExecutor(pool);
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort()), 0);
        http.createContext("/", ReplacementServer::handleProxied);
        http.setExecutor(pool);
        https.start();
        http.start();
        httpsServer = https;
        httpServer = http;
    }

    /** Closes both ports and drops the state. */
    public static synchronized void stop() {
        if (httpsServer == null) return;
        httpsServer.stop(0);
        httpServer.stop(0);
        pool.shutdownNow();
        httpsServer = null;
        httpServer = null;
        pool = null;
    }

    /** Gives an account n more coins (the only source of coins). */
    public static void grantCoins(String userId, int n) {
        synchronized (LOCK) {
            User user = users.get(userId);
            if (user != null) user.coins += n;
        }
    }

    /** Gives an account this many seconds of one-day pass left (besides coins, the only source of a pass). */
    public static void grantPass(String userId, long seconds) {
        synchronized (LOCK) {
            User user = users.get(userId);
            if (user != null) user.passUntil = now() + seconds;
        }
    }

    /** The favourites the server holds for an account (posting id -> entry). */
    public static Map<String, String> favoritesOf(String userId) {
        synchronized (LOCK) {
            User user = users.get(userId);
            return user == null ? new LinkedHashMap<>() : new LinkedHashMap<>(user.favorites);
        }
    }

    /** Sets (or adds) a "key:***:value" line of the remote config /dx/Z.txt serves, e.g. latest_version. */
    public static void setConfigValue(String key, String value) {
        synchronized (LOCK) {
            List<String> lines = new ArrayList<>(Arrays.asList(config.split("\n")));
            String line = key + ":***:" + value;
            boolean replaced = false;
            for (int i = 1; i < lines.size(); i++) {
                if (lines.get(i).startsWith(key + ":***:")) {
                    lines.set(i, line);
                    replaced = true;
                }
            }
            if (!replaced) lines.add(line);
            config = String.join("\n", lines) + "\n";
            configValues.put(key, value);
        }
    }

    /** Runs while holding the server's state lock: a request that reaches the server meanwhile waits for its answer. */
    public static void whileRequestsWait(Runnable during) {
        synchronized (LOCK) {
            during.run();
        }
    }

    /** How many requests reached a path since start. */
    public static int requestCount(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    static int httpsPort() {
        String server = System.getProperty("talmelia.server", "localhost:18443");
        return Integer.parseInt(server.substring(server.lastIndexOf(':') + 1));
    }

    static int httpPort() {
        return Integer.parseInt(System.getProperty("http.proxyPort", "18080"));
    }

    static SSLContext sslContext() throws Exception {
        String file = System.getProperty("talmelia.server.keystore",
                System.getProperty("javax.net.ssl.trustStore", "target/server.p12"));
        char[] password = System.getProperty("talmelia.server.storepass",
                System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // The first provider's TLS: under Robolectric that is Conscrypt, as for the app's client side
        // (the JDK's own TLS engine cannot start there once Conscrypt leads the provider list).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- data files

    static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            rows.add(line.split("\t", -1));
        }
        return rows;
    }

    static void load() throws IOException {
        dataDir = Paths.get(System.getProperty("talmelia.server.data", "stubs/server/data"));
        startTime = System.currentTimeMillis() / 1000;
        synchronized (LOCK) {
            categories.clear();
            cities.clear();
            ipCities.clear();
            users.clear();
            listings.clear();
            stories.clear();
            news.clear();
            configValues.clear();
            hits.clear();
            for (String[] r : rows("categories.tsv")) categories.put(r[0], new String[]{r[1], r[2]});
            for (String[] r : rows("cities.tsv")) {
                City c = new City();
                c.id = r[0]; c.name = r[1]; c.regionCode = r[2]; c.regionName = r[3]; c.country = r[4];
                c.countryCode = r[5]; c.zip = r[6]; c.latitude = Double.parseDouble(r[7]);
                c.longitude = Double.parseDouble(r[8]); c.timeZone = r[9];
                cities.put(c.id, c);
            }
            for (String[] r : rows("ip.tsv")) ipCities.put(r[0], r[1]);
            for (String[] r : rows("users.tsv")) {
                User u = new User();
                u.id = r[0]; u.name = r[1]; u.sessionKey = r[2]; u.authKey = r[3]; u.pcFlag = "1".equals(r[4]);
                u.stars = Integer.parseInt(r[5]); u.rank = Integer.parseInt(r[6]); u.level = r[7];
                u.picture = r[8];
                users.put(u.id, u);
            }
            for (String[] r : rows("conversations.tsv")) users.get(r[0]).unread.put(r[1], Integer.parseInt(r[2]));
            for (String[] r : rows("lastchecked.tsv")) {
                users.get(r[0]).lastChecked.put(r[1], startTime - 60L * Long.parseLong(r[2]));
            }
            for (String[] r : rows("listings.tsv")) {
                Listing l = new Listing();
                l.id = r[0]; l.subcategory = r[1]; l.category = categories.get(r[1])[0];
                l.city = cities.get(r[2]); l.updated = startTime - 60L * Long.parseLong(r[3]); l.price = r[4];
                l.hasCoordinates = !r[5].isEmpty();
                if (l.hasCoordinates) {
                    l.latitude = Double.parseDouble(r[5]);
                    l.longitude = Double.parseDouble(r[6]);
                }
                l.image = r[7]; l.area = r[8]; l.title = r[9]; l.body = r[10]; l.address = r[11];
                listings.add(l);
            }
            listings.sort(Comparator.comparingLong((Listing l) -> -l.updated));
            for (String[] r : rows("stories.tsv")) {
                Story s = new Story();
                s.id = r[0]; s.userId = r[1]; s.dating = "1".equals(r[2]);
                s.time = startTime - 60L * Long.parseLong(r[3]); s.image = r[4]; s.title = r[5];
                stories.add(s);
            }
            stories.sort(Comparator.comparingLong((Story s) -> -s.time));
            String newsText = new String(Files.readAllBytes(dataDir.resolve("news.txt")), StandardCharsets.UTF_8);
            for (String block : newsText.split("\n==\n")) {
                Map<String, String> item = new LinkedHashMap<>();
                for (String line : block.split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) item.put(line.substring(0, colon), line.substring(colon + 1));
                }
                news.add(item);
            }
            config = new String(Files.readAllBytes(dataDir.resolve("config.txt")), StandardCharsets.UTF_8);
            for (String line : config.split("\n")) {
                String[] kv = line.split(":\\*\\*\\*:");
                if (kv.length == 2) configValues.put(kv[0], kv[1]);
            }
        }
    }

    // ---------------------------------------------------------------- plumbing

    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        addForm(params, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0) addForm(params, new String(body, StandardCharsets.UTF_8));
        return params;
    }

    static void addForm(Map<String, String> params, String form) {
        if (form == null) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void text(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static void image(HttpExchange ex, String file) throws IOException {
        Path path = dataDir.resolve("img").resolve(file);
        if (file.isEmpty() || !file.matches("[A-Za-z0-9._-]+") || !Files.isRegularFile(path)) {
            notFound(ex);
        } else {
            send(ex, 200, "image/png", Files.readAllBytes(path));
        }
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String markup(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String jsonString(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static User signedIn(Map<String, String> p) {
        User user = users.get(p.getOrDefault("u", ""));
        return user != null && user.authKey.equals(p.get("k")) ? user : null;
    }

    static Cipher cipher(int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = KEY_TEXT.substring(0, 16).getBytes(StandardCharsets.UTF_8);
        byte[] iv = Arrays.copyOf(IV_TEXT.getBytes(StandardCharsets.UTF_8), 16);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    /** The form value "e" arrives URL-escaped Base64 (the app escapes it before the form encoding). */
    static String decrypt(String e) {
        try {
            byte[] sealed = Base64.getMimeDecoder().decode(URLDecoder.decode(e, StandardCharsets.UTF_8));
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(sealed), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return null;
        }
    }

    // ---------------------------------------------------------------- the app's own hosts (https)

    static void handleApp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            Map<String, String> p = params(ex);
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "https://" + (host != null ? host : "localhost:" + httpsPort());
            String reply;
            synchronized (LOCK) {
                reply = appReply(path, p, base);
            }
            if (reply != null) {
                text(ex, reply);
            } else if (path.startsWith("/img/")) {
                image(ex, path.substring(5));
            } else if (path.startsWith("/ff/")) {
                String[] parts = path.split("/");
                User user;
                synchronized (LOCK) {
                    user = parts.length == 4 ? users.get(parts[2]) : null;
                }
                image(ex, user == null ? "" : user.picture);
            } else if (path.startsWith("/p/") || path.startsWith("/nw/a/")) {
                String page;
                synchronized (LOCK) {
                    page = page(path);
                }
                if (page == null) notFound(ex);
                else send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", ("error:" + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The text reply for a path, or null when the path is not a text endpoint. */
    static String appReply(String path, Map<String, String> p, String base) {
        switch (path) {
            case "/dt/cd.x": {
                for (User user : users.values()) {
                    if (user.sessionKey.equals(p.get("s"))) return user.pcFlag ? "pc:1" : "pc:0";
                }
                return "";
            }
            case "/a/up_da.x": {
                String plain = decrypt(p.getOrDefault("e", ""));
                if (plain == null) return "error";
                Map<String, String> fields = new HashMap<>();
                for (String field : plain.split(Pattern.quote("~=#:~"))) {
                    int eq = field.indexOf('=');
                    if (eq > 0) fields.put(field.substring(0, eq), field.substring(eq + 1));
                }
                User user = users.get(fields.getOrDefault("u", ""));
                if (user == null) return "error";
                user.deviceToken = fields.getOrDefault("d", "");
                user.devicePackage = fields.getOrDefault("a", "");
                return "ok";
            }
            case "/msg/mark_read.x": {
                User user = users.get(p.getOrDefault("u", ""));
                if (user == null) return "error";
                user.unread.remove(p.getOrDefault("c", ""));
                return "ok";
            }
            case "/msg/get_unread.x": {
                User user = users.get(p.getOrDefault("u", ""));
                if (user == null) return "";
                List<String> entries = new ArrayList<>();
                for (Map.Entry<String, Integer> e : user.unread.entrySet()) entries.add(e.getKey() + ":" + e.getValue());
                return String.join("::", entries);
            }
            case "/st/rlc.x": {
                User user = users.get(p.getOrDefault("u", ""));
                if (user == null) return "";
                List<String> entries = new ArrayList<>();
                for (Map.Entry<String, Long> e : user.lastChecked.entrySet()) entries.add(e.getKey() + "=" + e.getValue());
                return "last_checked:" + String.join("::", entries);
            }
            case "/nw/news.x": {
                List<String> blocks = new ArrayList<>();
                for (Map<String, String> item : news) {
                    String image = item.getOrDefault("image", "");
                    blocks.add("title:" + item.getOrDefault("title", "")
                            + "\nsource:" + item.getOrDefault("source", "")
                            + "\nimage:" + (image.isEmpty() ? "" : base + "/img/" + image)
                            + "\nurl:" + base + item.getOrDefault("url", ""));
                }
                return String.join("\n==\n", blocks);
            }
            case "/st/ls.x":
                return communityList(p);
            case "/dt/r1d.x": {
                User user = signedIn(p);
                if (user == null) return "error:auth";
                return "t:" + Math.max(0, user.passUntil - now());
            }
            case "/c/onedaypass.php": {
                String plain = decrypt(p.getOrDefault("e", ""));
                if (plain == null) return "error";
                String[] parts = plain.split("~");
                User user = parts.length == 3 ? users.get(parts[0]) : null;
                if (user == null || !user.authKey.equals(parts[1])) return "error:auth";
                if (user.coins < PASS_PRICE) return "delta_b:" + (PASS_PRICE - user.coins);
                user.coins -= PASS_PRICE;
                user.passUntil = Math.max(now(), user.passUntil) + PASS_SECONDS;
                return "b:" + user.coins + " delta_t:" + (user.passUntil - now());
            }
            case "/s/xr.x": {
                User user = users.get(p.getOrDefault("u", ""));
                if (user == null) return "";
                return "s:" + user.stars + "\nr:" + user.rank + "\nl:" + user.level;
            }
            case "/a/f.x": {
                User user = signedIn(p);
                if (user == null) return "error:auth";
                for (String change : p.getOrDefault("a", "").split(Pattern.quote("_:#_"))) {
                    if (change.startsWith("x:")) {
                        String entry = change.substring(2);
                        Matcher m = Pattern.compile("posting_id\":\"([^\"]+?)\"").matcher(entry);
                        user.favorites.put(m.find() ? m.group(1) : entry, entry);
                    } else if (change.startsWith("d:")) {
                        user.favorites.remove(change.substring(2));
                    }
                }
                return "ok";
            }
            case "/dx/Z.txt":
                return config;
            case SEARCH_PATH:
                return search(p, base);
            default:
                return null;
        }
    }

    /** /st/ls.x: "stories:<id>|<userId>|<name>|<time>|<hostInfo>|<title>;…" and, when signed in,
     *  "unchecked_users:<uid>:<name>,…" (users whose stories are newer than the viewer last checked). */
    static String communityList(Map<String, String> p) {
        boolean dating = "1".equals(p.get("in_dating"));
        int max = parseInt(p.getOrDefault("n", "25"), 25);
        User viewer = users.get(p.getOrDefault("u", ""));
        List<String> entries = new ArrayList<>();
        Map<String, String> unchecked = new LinkedHashMap<>();
        for (Story s : stories) {
            if (s.dating != dating || entries.size() >= max) continue;
            User author = users.get(s.userId);
            entries.add(s.id + "|" + s.userId + "|" + enc(author.name) + "|" + s.time + "|1:" + STORY_HOST
                    + "|" + enc(s.title));
            if (viewer != null && !viewer.id.equals(s.userId)
                    && s.time > viewer.lastChecked.getOrDefault(s.userId, 0L)) {
                unchecked.put(s.userId, s.userId + ":" + enc(author.name));
            }
        }
        String reply = "stories:" + String.join(";", entries);
        if (viewer != null) reply += "\nunchecked_users:" + String.join(",", unchecked.values());
        return reply;
    }

    /** The listing search: c = category or sub-category code, q = words (all must match; any with
     *  los=1), s = offset; the filters panel's min_price, max_price, has_pic=1, title_only=1.
     *  "_m:<next offset>" (0 at the end), then one record per posting, newest first. */
    static String search(Map<String, String> p, String base) {
        String code = p.getOrDefault("c", "").trim();
        String query = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        String[] words = query.isEmpty() ? new String[0] : query.split("\\s+");
        boolean anyWord = "1".equals(p.get("los"));
        int offset = Math.max(0, parseInt(p.getOrDefault("s", "0"), 0));
        int minPrice = parseInt(p.getOrDefault("min_price", "0"), 0);
        int maxPrice = parseInt(p.getOrDefault("max_price", "0"), 0);
        boolean withPicture = "1".equals(p.get("has_pic"));
        boolean titleOnly = "1".equals(p.get("title_only"));
        int pageSize = parseInt(configValues.getOrDefault("searchPageSize", "10"), 10);
        List<Listing> found = new ArrayList<>();
        for (Listing l : listings) {
            if (!code.isEmpty() && !code.equals(l.category) && !code.equals(l.subcategory)) continue;
            int price = parseInt(l.price, 0);
            if ((minPrice > 0 && price < minPrice) || (maxPrice > 0 && price > maxPrice)) continue;
            if (withPicture && l.image.isEmpty()) continue;
            String text = (titleOnly ? l.title : l.title + " " + l.body + " " + l.area + " " + l.city.name)
                    .toLowerCase(Locale.ROOT);
            int matched = 0;
            for (String w : words) if (text.contains(w)) matched++;
            if (words.length > 0 && (anyWord ? matched == 0 : matched < words.length)) continue;
            found.add(l);
        }
        int end = Math.min(found.size(), offset + pageSize);
        StringBuilder sb = new StringBuilder("_m:").append(end < found.size() ? end : 0);
        for (int i = offset; i < end; i++) {
            Listing l = found.get(i);
            sb.append(RECORD_SEP).append('{')
                    .append("\"posting_id\":").append(jsonString(l.id))
                    .append(",\"center_id\":").append(jsonString(l.city.id))
                    .append(",\"category\":").append(jsonString(l.category))
                    .append(",\"subcategory\":").append(jsonString(l.subcategory))
                    .append(",\"title\":").append(jsonString(l.title))
                    .append(",\"body\":").append(jsonString(l.body))
                    .append(",\"price\":").append(jsonString(l.price))
                    .append(",\"updated\":").append(jsonString("" + l.updated))
                    .append(",\"location\":").append(jsonString(l.city.label()))
                    .append(",\"address\":").append(jsonString(l.address))
                    .append(",\"area\":").append(jsonString(l.area))
                    .append(",\"latitude\":").append(jsonString(l.hasCoordinates ? "" + l.latitude : "0"))
                    .append(",\"longitude\":").append(jsonString(l.hasCoordinates ? "" + l.longitude : "0"))
                    .append(",\"image\":").append(jsonString(l.image.isEmpty() ? "" : base + "/img/" + l.image))
                    .append(",\"url\":").append(jsonString(base + "/p/" + l.id))
                    .append('}');
        }
        return sb.toString();
    }

    /** /p/<posting id> and /nw/a/<news number>: the pages the postings' and news items' url fields name. */
    static String page(String path) {
        String title = null, text = "";
        if (path.startsWith("/p/")) {
            for (Listing l : listings) {
                if (l.id.equals(path.substring(3))) {
                    title = l.title;
                    text = "$" + l.price + " - " + l.city.label() + "<br>" + markup(l.body);
                }
            }
        } else {
            int n = parseInt(path.substring(6), 0);
            if (n >= 1 && n <= news.size()) {
                title = news.get(n - 1).getOrDefault("title", "");
                text = markup(news.get(n - 1).getOrDefault("source", ""));
            }
        }
        if (title == null) return null;
        return "<html><head><title>" + markup(title) + "</title></head><body><h1>" + markup(title)
                + "</h1><p>" + text + "</p></body></html>";
    }

    // ---------------------------------------------------------------- third-party hosts (http proxy port)

    static void handleProxied(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestURI().getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
                if (host == null) host = "";
                if (host.contains(":")) host = host.substring(0, host.indexOf(':'));
            }
            hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            Map<String, String> p = params(ex);
            // Only the XML geocoding path of this host is answered; its JSON form and the other
            // Maps web services get 404 here, and any parameter but address, such as key, is
            // ignored.
            if (GEOCODE_HOST.equals(host) && "/maps/api/geocode/xml".equals(path)) {
                String xml;
                synchronized (LOCK) {
                    xml = geocode(p.getOrDefault("address", ""));
                }
                send(ex, 200, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if (IP_HOST.equals(host) && "/csv".equals(path)) {
                // As with ip-api's /csv without a query, the caller's own address is located, but
                // only by lookup in ip.tsv: every address not listed there fails with "reserved
                // range", where the real service locates any public address, and the key that
                // pro.ip-api.com needs is not checked.
                String address = ex.getRemoteAddress().getAddress().getHostAddress();
                String csv;
                synchronized (LOCK) {
                    City c = cities.get(ipCities.getOrDefault(address, ""));
                    // A success line here has 11 fields: it lacks the isp, org and as fields that
                    // ip-api puts before the queried address by default, so the address is field
                    // 11 here instead of 14.
                    csv = c == null ? "fail,reserved range," + address
                            : String.join(",", "success", c.country, c.countryCode, c.regionCode, c.regionName,
                            c.name, c.zip, "" + c.latitude, "" + c.longitude, c.timeZone, address);
                }
                text(ex, csv);
            } else if (STORY_HOST.equals(host) && path.startsWith("/si/")) {
                String[] parts = path.split("/");
                String file = "";
                synchronized (LOCK) {
                    for (Story s : stories) if (parts.length == 5 && s.id.equals(parts[2])) file = s.image;
                }
                image(ex, file);
            } else {
                notFound(ex);
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain; charset=utf-8", ("error:" + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** One-line geocoding XML: the city the address names (the longest city name found in it). */
    static String geocode(String address) {
        // Unlike the Geocoding API, which resolves any address, only known city names are searched
        // for in the text. For "5 Main St, New York" with cities "York" and "New York" both found,
        // the longer "New York" wins; of equal-length names, the first in cities.tsv order stays.
        // A text naming no known city gives ZERO_RESULTS.
        City best = null;
        String lower = address.toLowerCase(Locale.ROOT);
        for (City c : cities.values()) {
            if (lower.contains(c.name.toLowerCase(Locale.ROOT)) && (best == null || c.name.length() > best.name.length())) {
                best = c;
            }
        }
        if (best == null) return "<GeocodeResponse><status>ZERO_RESULTS</status></GeocodeResponse>";
        // One result with only formatted_address and location is sent; the real XML also carries
        // type, address_component, location_type, viewport and place_id elements.
        return "<GeocodeResponse><status>OK</status><result><formatted_address>" + markup(best.label() + ", " + best.country)
                + "</formatted_address><geometry><location><lat>" + best.latitude + "</lat><lng>" + best.longitude
                + "</lng></location></geometry></result></GeocodeResponse>";
    }
}
