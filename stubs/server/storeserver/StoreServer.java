// StoreServer: a stand-in for the game store's HTTP server, for local runs and tests.
// It serves the store API the app calls (JSON lists, details, search, update info), generated
// PNG images and real downloadable files (APKs built with aapt, .opk data packages, cfg XML),
// all computed from a plain catalogue file (see catalogue.txt beside this folder).
// Run from the project root:  java stubs/server/storeserver/StoreServer.java [port] [catalogue]
// JDK only (com.sun.net.httpserver, javax.imageio); needs Debian's aapt for the APKs.
package storeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StoreServer {
    static { System.setProperty("java.awt.headless", "true"); }

    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    static final String APP_PACKAGE = "com.xu.xutvgame";
    static final Path CACHE = Path.of(System.getProperty("java.io.tmpdir"), "storeserver-cache-" + System.getProperty("user.name"));
    static final Pattern IMG = Pattern.compile("/img/(icon|wicon|vicon|sc|coll|bg|cat|sicon|user)/([A-Za-z0-9_.-]+)\\.png");
    static final Pattern GUIDE = Pattern.compile("/guide/(\\d+)/(\\d+)\\.html");
    static final Pattern APP_APK = Pattern.compile("/files/xutvgame_(\\d+)\\.apk");
    static final Pattern GAME_FILE = Pattern.compile("/files/game_(\\d+)\\.(apk|opk)");
    static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    record Game(int id, String name, String pkg, String version, int versionCode, String type, String cat,
                Set<String> tags, int downloads, int score, int size, String lang, int joystick, int wheel,
                String date, int shots, String resPath, String shortInfo, String info) {
        boolean opk() { return type.equals("opk"); }
    }
    record Coll(int id, String name, String desc, List<Integer> games) {}
    record Guide(int gameId, String type, String title, String text) {}
    record Catalogue(String appName, int appVersion, String keyVersion, String appInfo, Map<String, String> cats,
                     Map<Integer, Game> games, Map<Integer, Coll> colls, List<Guide> guides) {}

    private final int port;
    private HttpServer server;
    private ExecutorService pool;
    private boolean started, stopped;
    private volatile Catalogue catalogue;
    private final AtomicInteger registrations = new AtomicInteger();
    private final Map<Long, String> users = new ConcurrentHashMap<>();       // user_id -> device_id
    private final Map<String, Integer> starts = new ConcurrentHashMap<>();   // "dev:<id>", "game:<id>", "user:<id>"
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();     // built files and PNGs
    /** Request paths answered with a server error (ret 1, error_code 1) instead, for tests. */
    public final Set<String> failing = ConcurrentHashMap.newKeySet();

    public StoreServer(int port, File catalogue) throws IOException {
        load(catalogue);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.port = server.getAddress().getPort();
    }

    public synchronized void start() {
        if (started) return;
        if (stopped) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new IllegalStateException("cannot re-bind port " + port, e);
            }
            stopped = false;
        }
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "storeserver"); t.setDaemon(true); return t; });
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
        started = true;
    }

    public synchronized void stop() {
        if (stopped) return;
        server.stop(0);
        started = false;
        if (pool != null) pool.shutdownNow();
        stopped = true;
    }

    public int getPort() { return port; }

    public String getBaseUrl() { return "http://127.0.0.1:" + port; }

    public void load(File file) throws IOException {
        String appName = "xygame_tv", keyVersion = "0", appInfo = "";
        int appVersion = 1;
        Map<String, String> cats = new LinkedHashMap<>();
        Map<Integer, Game> games = new LinkedHashMap<>();
        Map<Integer, Coll> colls = new LinkedHashMap<>();
        List<Guide> guides = new ArrayList<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim().equals("-") ? "" : f[i].trim();
            try {
                switch (f[0]) {
                    case "app" -> { need(f, 5); appName = f[1]; appVersion = Integer.parseInt(f[2]); keyVersion = f[3]; appInfo = f[4]; }
                    case "cat" -> { need(f, 3); cats.put(f[1], f[2]); }
                    case "game" -> {
                        need(f, 20);
                        Game g = new Game(Integer.parseInt(f[1]), f[2], f[3], f[4], Integer.parseInt(f[5]), f[6], f[7],
                                Set.copyOf(Arrays.asList(f[8].isEmpty() ? new String[0] : f[8].split(","))), Integer.parseInt(f[9]),
                                Integer.parseInt(f[10]), Integer.parseInt(f[11]), f[12], Integer.parseInt(f[13]),
                                Integer.parseInt(f[14]), f[15], Math.min(6, Integer.parseInt(f[16])), f[17], f[18], f[19]);
                        if (!g.type.equals("apk") && !g.type.equals("opk")) throw new IOException("type must be apk or opk");
                        if (g.pkg.contains("-") || g.pkg.isEmpty()) throw new IOException("bad package name");
                        games.put(g.id, g);
                    }
                    case "coll" -> {
                        need(f, 5);
                        List<Integer> ids = new ArrayList<>();
                        for (String s : f[4].split(",")) if (!s.isBlank()) ids.add(Integer.parseInt(s.trim()));
                        colls.put(Integer.parseInt(f[1]), new Coll(Integer.parseInt(f[1]), f[2], f[3], ids));
                    }
                    case "guide" -> { need(f, 5); guides.add(new Guide(Integer.parseInt(f[1]), f[2], f[3], f[4])); }
                    default -> throw new IOException("unknown record kind '" + f[0] + "'");
                }
            } catch (RuntimeException | IOException e) {
                throw new IOException(file + ":" + (n + 1) + ": " + e.getMessage(), e);
            }
        }
        catalogue = new Catalogue(appName, appVersion, keyVersion, appInfo, cats, games, colls, guides);
    }

    private static void need(String[] f, int n) throws IOException {
        if (f.length < n) throw new IOException("expected " + n + " tab-separated fields, found " + f.length);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File cat = args.length > 1 ? new File(args[1]) : null;
        for (String c : new String[] {"stubs/server/catalogue.txt", "catalogue.txt", "../catalogue.txt"})
            if (cat == null && new File(c).isFile()) cat = new File(c);
        if (cat == null) throw new IOException("catalogue.txt not found; pass it as the second argument");
        StoreServer s = new StoreServer(port, cat);
        s.start();
        System.out.println("Store stand-in serving " + s.getBaseUrl() + "  (catalogue " + cat.getPath() + ")");
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = params(ex);
            String path = ex.getRequestURI().getPath(), base = base(ex);
            Catalogue c = catalogue;
            Object answer = failing.contains(path) ? fail(1, "failing on request") : switch (path) {
                case "/api/client/register_device.php" -> register();
                case "/api/games/gamelist_tv.php" -> gameList(c, q, base);
                case "/api/xiaou/collection.php" -> collections(c, q, base);
                case "/api/xiaou/coll_gamelist.php" -> collGames(c, q, base);
                case "/api/games/gamedetail.php" -> detail(c, q, base);
                case "/api/client/search_tv.php" -> search(c, q, base);
                case "/api/games/package_info_tv.php" -> packages(c, q, base);
                case "/api/xiaou/version_info.php" -> version(c, q, base);
                case "/api/xiaou/category.php" -> categories(c, q, base);
                case "/api/games/gameguide.php" -> guides(c, q, base);
                case "/api/client/startup.php" -> startup(q);
                case "/api/games/game_startup.php" -> gameStartup(c, q);
                case "/api/app/user_info_simple.php" -> userInfo(q, base);
                default -> null;
            };
            if (answer != null) {
                send(ex, 200, "application/json; charset=UTF-8", json(answer).getBytes(StandardCharsets.UTF_8), "no-cache");
            } else {
                files(ex, c, path, q);
            }
        } catch (Exception e) {
            byte[] msg = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
            try { send(ex, 500, "text/plain; charset=UTF-8", msg, "no-cache"); } catch (IOException ignored) { /* already sent */ }
        } finally {
            ex.close();
        }
    }

    private void files(HttpExchange ex, Catalogue c, String path, Map<String, String> q) throws IOException, InterruptedException {
        Matcher m;
        if ((m = IMG.matcher(path)).matches()) {
            send(ex, 200, "image/png", png(m.group(1), m.group(2)), "max-age=600");
        } else if (path.equals("/api/store/download_game.php") && game(c, q.get("gameid")) != null) {
            // Redirected to the game's file, whose name tells its type (the app names a download
            // that has no file type after the last part of the final URL).
            Game g = game(c, q.get("gameid"));
            ex.getResponseHeaders().set("Location", base(ex) + "/files/game_" + g.id + "." + g.type);
            send(ex, 302, "text/plain; charset=UTF-8", new byte[0], "no-cache");
        } else if ((m = GAME_FILE.matcher(path)).matches() && game(c, m.group(1)) != null && game(c, m.group(1)).type.equals(m.group(2))) {
            Game g = game(c, m.group(1));
            byte[] apk = apk(g.pkg, g.versionCode, g.version, g.name);
            sendRange(ex, g.opk() ? opk(g, apk) : apk, g.opk() ? "application/octet-stream" : "application/vnd.android.package-archive");
        } else if (path.equals("/api/store/cfg.php") && game(c, q.get("gameid")) != null && game(c, q.get("gameid")).opk()) {
            sendRange(ex, cfg(game(c, q.get("gameid"))).getBytes(StandardCharsets.UTF_8), "text/xml; charset=UTF-8");
        } else if ((m = APP_APK.matcher(path)).matches() && Integer.parseInt(m.group(1)) == c.appVersion) {
            sendRange(ex, appApk(c), "application/vnd.android.package-archive");
        } else if ((m = GUIDE.matcher(path)).matches() && guidesOf(c, Integer.parseInt(m.group(1))).size() > Integer.parseInt(m.group(2)) - 1
                && Integer.parseInt(m.group(2)) > 0) {
            Guide gd = guidesOf(c, Integer.parseInt(m.group(1))).get(Integer.parseInt(m.group(2)) - 1);
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + html(gd.title) + "</title></head><body><h1>"
                    + html(gd.title) + "</h1><p>" + html(gd.text) + "</p></body></html>";
            send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), "no-cache");
        } else {
            send(ex, 404, "text/plain; charset=UTF-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8), "no-cache");
        }
    }

    // ---------------------------------------------------------------- JSON endpoints

    private Map<String, Object> register() {
        int n = registrations.incrementAndGet();
        long user = 100000L + n;
        String device = String.format("dev%06d", n);
        users.put(user, device);
        return ok("device_id", device, "user_id", user, "level", 1 + n % 3);
    }

    private Map<String, Object> gameList(Catalogue c, Map<String, String> q, String base) {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        String arg = q.getOrDefault("arg", "");
        List<Game> list = new ArrayList<>();
        for (Game g : c.games.values())
            if ((arg.equals("hot") || arg.equals("recent")) ? g.tags.contains(arg) : g.cat.equals(arg) && c.cats.containsKey(arg)) list.add(g);
        list.sort("date".equals(q.get("sort"))
                ? Comparator.comparing(Game::date).reversed().thenComparing(Game::id)
                : Comparator.comparingInt(Game::downloads).reversed().thenComparing(Game::id));
        int start = Math.max(0, num(q.get("start"), 0)), count = Math.max(0, num(q.get("num"), 20));
        List<Object> items = new ArrayList<>();
        for (int i = start; i < list.size() && i < start + count; i++) items.add(item(list.get(i), base));
        return ok("game_num", list.size(), "game_array", items);
    }

    private Map<String, Object> collections(Catalogue c, Map<String, String> q, String base) {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        List<Coll> all = new ArrayList<>(c.colls.values());
        int start = Math.max(0, num(q.get("start"), 0)), count = Math.max(0, num(q.get("num"), 20));
        List<Object> items = new ArrayList<>();
        for (int i = start; i < all.size() && i < start + count; i++) {
            Coll k = all.get(i);
            items.add(obj("coll_id", k.id, "coll_name", k.name, "coll_desc", k.desc, "coll_img_url", img(base, "coll", k.id)));
        }
        return ok("coll_num", all.size(), "coll_array", items);
    }

    private Map<String, Object> collGames(Catalogue c, Map<String, String> q, String base) {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        Coll k = c.colls.get(num(q.get("coll_id"), Integer.MIN_VALUE));
        if (k == null) return fail(1, "unknown coll_id");
        List<Object> items = new ArrayList<>();
        for (int id : k.games) if (c.games.containsKey(id)) items.add(item(c.games.get(id), base));
        return ok("coll_id", k.id, "coll_name", k.name, "game_num", items.size(), "bg_url", img(base, "bg", k.id), "game_array", items);
    }

    private Map<String, Object> detail(Catalogue c, Map<String, String> q, String base) {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        Game g = game(c, q.get("gameid"));
        if (g == null) return fail(1, "unknown gameid");
        Map<String, Object> d = obj("id", g.id, "name", g.name, "lang", g.lang, "size", g.size, "game_info", g.info,
                "game_info_short", g.shortInfo, "icon_url", img(base, "icon", g.id),
                "game_url", base + "/api/store/download_game.php?gameid=" + g.id, "download_cnt", g.downloads, "score", g.score,
                "cat", g.cat, "price", 0, "version", g.version, "source", "store", "file_type", g.type);
        for (int i = 1; i <= 6; i++) d.put("sc" + i + "_url", i <= g.shots ? img(base, "sc", g.id + "_" + i) : "");
        d.put("package_name", g.pkg);
        d.put("version_code", g.versionCode);
        d.put("cfg_file_url", g.opk() ? base + "/api/store/cfg.php?gameid=" + g.id : null);
        d.put("support_joystick", g.joystick);
        d.put("support_wheel", g.wheel);
        // related games: same category first, then the most downloaded others
        List<Game> rel = new ArrayList<>(c.games.values());
        rel.remove(g);
        rel.sort(Comparator.comparing((Game o) -> !o.cat.equals(g.cat)).thenComparing(Comparator.comparingInt(Game::downloads).reversed()));
        for (int i = 1; i <= 6; i++) d.put("rel_game_id" + i, i <= rel.size() ? rel.get(i - 1).id : null);
        return ok("game", d);
    }

    private Map<String, Object> search(Catalogue c, Map<String, String> q, String base) {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        String text = decode(q.getOrDefault("str", "")).trim().toLowerCase(Locale.ROOT);  // 2nd decoding: URLEncoder's layer
        List<Object> items = new ArrayList<>();
        if (!text.isEmpty())
            for (Game g : c.games.values()) if (g.name.toLowerCase(Locale.ROOT).contains(text)) items.add(item(g, base));
        return ok("game_num", items.size(), "game_array", items);
    }

    private Map<String, Object> packages(Catalogue c, Map<String, String> q, String base) {
        Set<String> wanted = Set.copyOf(Arrays.asList(q.getOrDefault("package_name_list", "").trim().split("\\s*-\\s*")));
        List<Object> items = new ArrayList<>();
        for (Game g : c.games.values())
            if (wanted.contains(g.pkg))
                items.add(obj("id", g.id, "package_name", g.pkg, "game_lang", g.lang, "name", g.name,
                        "icon_url", img(base, "icon", g.id), "version", g.version, "version_code", g.versionCode));
        return ok("game_list", items);
    }

    private Map<String, Object> version(Catalogue c, Map<String, String> q, String base) throws IOException, InterruptedException {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        if (!blank(q.get("name")) && !q.get("name").equals(c.appName)) return fail(1, "unknown app name");
        return ok("app_url", base + "/files/xutvgame_" + c.appVersion + ".apk", "size", appApk(c).length, "info", c.appInfo,
                "app_version", c.appVersion, "key_version", c.keyVersion);
    }

    private Map<String, Object> categories(Catalogue c, Map<String, String> q, String base) {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        List<Object> items = new ArrayList<>();
        for (Map.Entry<String, String> e : c.cats.entrySet()) {
            long n = c.games.values().stream().filter(g -> g.cat.equals(e.getKey())).count();
            items.add(obj("cat_name", e.getValue(), "sicon_url", img(base, "sicon", e.getKey()), "icon_url", img(base, "cat", e.getKey()),
                    "arg", e.getKey(), "game_num", n));
        }
        return ok("category_array", items);
    }

    private Map<String, Object> guides(Catalogue c, Map<String, String> q, String base) {
        Game g = game(c, q.get("game_id"));
        if (g == null) return fail(1, "unknown game_id");
        List<Object> items = new ArrayList<>();
        List<Guide> list = guidesOf(c, g.id);
        for (int i = 0; i < list.size(); i++)
            items.add(obj("game_guide_title", list.get(i).title, "game_guide_type", list.get(i).type,
                    "game_guide_url", base + "/guide/" + g.id + "/" + (i + 1) + ".html"));
        return ok("game_id", g.id, "game_guide_array", items);
    }

    private Map<String, Object> startup(Map<String, String> q) {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        if (!blank(q.get("user_id"))) starts.merge("user:" + q.get("user_id").trim(), 1, Integer::sum);
        return ok("device_id", q.get("device_id"), "device_type", q.getOrDefault("device_type", ""),
                "start_cnt", starts.merge("dev:" + q.get("device_id"), 1, Integer::sum));
    }

    private Map<String, Object> gameStartup(Catalogue c, Map<String, String> q) {
        if (blank(q.get("device_id"))) return fail(1, "device_id missing");
        Game g = game(c, q.get("game_id"));
        if (g == null) return fail(1, "unknown game_id");
        if (!blank(q.get("user_id"))) starts.merge("user:" + q.get("user_id").trim(), 1, Integer::sum);
        return ok("game_id", g.id, "device_id", q.get("device_id"), "start_cnt", starts.merge("game:" + g.id, 1, Integer::sum));
    }

    private Map<String, Object> userInfo(Map<String, String> q, String base) {
        long id;
        try { id = Long.parseLong(q.getOrDefault("userid", "").trim()); } catch (NumberFormatException e) { return fail(1, "bad userid"); }
        String device = users.get(id);
        return ok("userid", id, "name", device != null ? "Player " + device : "Player " + id, "icon_url", img(base, "user", id),
                "sex", (int) (id % 2), "points", 100 + 10 * starts.getOrDefault("user:" + id, 0));
    }

    private static Map<String, Object> item(Game g, String base) {
        return obj("id", g.id, "name", g.name, "icon_url", img(base, "icon", g.id), "wicon_url", img(base, "wicon", g.id),
                "vicon_url", img(base, "vicon", g.id), "download_cnt", g.downloads, "score", g.score, "size", g.size,
                "game_lang", g.lang, "cat", g.cat, "support_joystick", g.joystick, "support_wheel", g.wheel);
    }

    private static List<Guide> guidesOf(Catalogue c, int gameId) {
        return c.guides.stream().filter(x -> x.gameId == gameId).toList();
    }

    private static Game game(Catalogue c, String id) { return c.games.get(num(id, Integer.MIN_VALUE)); }

    private static String img(String base, String kind, Object id) { return base + "/img/" + kind + "/" + id + ".png"; }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("msg", "ok", "ret", 0, "error_code", 0);
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> fail(int code, String reason) {
        return obj("msg", "fail", "ret", 1, "error_code", code, "reason", reason);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    // ---------------------------------------------------------------- files

    private byte[] png(String kind, String id) throws IOException {
        String key = "png:" + kind + "/" + id;
        byte[] cached = files.get(key);
        if (cached != null) return cached;
        int w = switch (kind) { case "wicon", "coll" -> 128; case "sc" -> 128; case "bg" -> 160; case "sicon" -> 32; default -> 64; };
        int h = switch (kind) { case "vicon" -> 128; case "sc" -> 72; case "bg" -> 90; case "sicon" -> 32; default -> 64; };
        int hash = (kind + "/" + id).hashCode() * 0x9E3779B9;   // spread neighbouring ids over the colour wheel
        hash ^= hash >>> 15;
        hash *= 0x85EBCA6B;
        hash ^= hash >>> 13;
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D gr = im.createGraphics();
        gr.setColor(Color.getHSBColor((hash & 0xffff) / 65536f, 0.55f + ((hash >>> 16) & 0xff) / 1024f, 0.85f));
        gr.fillRect(0, 0, w, h);
        gr.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        files.put(key, out.toByteArray());
        return out.toByteArray();
    }

    private static String cfg(Game g) {
        String res = g.resPath.isEmpty() ? "Android/obb/" + g.pkg : g.resPath;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><cfg><res_path>" + html(res) + "</res_path></cfg>";
    }

    private byte[] appApk(Catalogue c) throws IOException, InterruptedException {
        String v = String.valueOf(c.appVersion);
        return apk(APP_PACKAGE, c.appVersion, String.join(".", v.split("")), "Game Store");
    }

    /** A minimal real APK (binary manifest only), built with aapt and cached on disk per package/version/label. */
    private byte[] apk(String pkg, int versionCode, String versionName, String label) throws IOException, InterruptedException {
        String key = pkg + "-" + versionCode + "-" + Integer.toHexString((versionName + "|" + label).hashCode());
        byte[] cached = files.get("apk:" + key);
        if (cached != null) return cached;
        Path out = CACHE.resolve(key + ".apk");
        if (!Files.isRegularFile(out)) {
            Files.createDirectories(CACHE);
            Path dir = Files.createTempDirectory(CACHE, "build");
            Path manifest = dir.resolve("AndroidManifest.xml"), tmp = dir.resolve("out.apk");
            Files.writeString(manifest, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + html(pkg)
                    + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + aaptText(versionName) + "\">\n"
                    + "  <uses-sdk android:minSdkVersion=\"9\" android:targetSdkVersion=\"19\"/>\n"
                    + "  <application android:label=\"" + aaptText(label) + "\"/>\n</manifest>\n", StandardCharsets.UTF_8);
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I", FRAMEWORK, "-F", tmp.toString())
                    .redirectErrorStream(true).start();
            String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0 || !Files.isRegularFile(tmp)) throw new IOException("aapt failed for " + pkg + ": " + log);
            Files.move(tmp, out, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            Files.delete(manifest);
            Files.delete(dir);
        }
        byte[] data = Files.readAllBytes(out);
        files.put("apk:" + key, data);
        return data;
    }

    /** Data package: a zip with the game's APK plus a data folder of small files (fixed entry times, so the bytes never change). */
    private byte[] opk(Game g, byte[] apk) throws IOException {
        String key = "opk:" + g.id + ":" + g.pkg + ":" + g.versionCode + ":" + Arrays.hashCode(apk);
        byte[] cached = files.get(key);
        if (cached != null) return cached;
        byte[] level = new byte[4096];
        for (int i = 0; i < level.length; i++) level[i] = (byte) (i * 31 + g.id * 7);
        byte[] readme = (g.name + " " + g.version + " data (" + g.pkg + ")\n").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
            zipEntry(zip, g.pkg + ".apk", apk, true);
            zipEntry(zip, "data/", new byte[0], true);   // the folder's own entry, as zip tools write it
            zipEntry(zip, "data/level1.dat", level, false);
            zipEntry(zip, "data/readme.txt", readme, false);
        }
        files.put(key, bytes.toByteArray());
        return bytes.toByteArray();
    }

    private static void zipEntry(ZipOutputStream zip, String name, byte[] data, boolean stored) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(1420070400000L);
        if (stored) {   // STORED: sizes known up front, so the app's ZipFile sees the apk size
            CRC32 crc = new CRC32();
            crc.update(data);
            e.setMethod(ZipEntry.STORED);
            e.setSize(data.length);
            e.setCompressedSize(data.length);
            e.setCrc(crc.getValue());
        }
        zip.putNextEntry(e);
        zip.write(data);
        zip.closeEntry();
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Whole file (200) or, for "Range: bytes=N-[M]" with N inside the file, 206 with the remaining bytes. */
    private static void sendRange(HttpExchange ex, byte[] data, String type) throws IOException {
        Matcher m = RANGE.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")).trim());
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (m.matches() && m.group(1).length() < 10 && Long.parseLong(m.group(1)) < data.length) {
            int from = Integer.parseInt(m.group(1));
            int to = m.group(2).isEmpty() || m.group(2).length() >= 10 ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
            if (from <= to) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
                send(ex, 206, type, Arrays.copyOfRange(data, from, to + 1), "no-cache");
                return;
            }
        }
        send(ex, 200, type, data, "no-cache");   // also when the client already holds the whole file
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, String cache) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", cache);
        boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    /** Query parameters plus, for POST, the form body; each value URL-decoded once. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), q);
        if (ex.getRequestMethod().equalsIgnoreCase("POST"))
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), q);
        return q;
    }

    private static void parseForm(String s, Map<String, String> q) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
        }
    }

    private static String decode(String s) {
        try { return URLDecoder.decode(s, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null && host.matches("[A-Za-z0-9.\\[\\]:-]+") ? host : "127.0.0.1:" + port);
    }

    private static boolean blank(String s) { return s == null || s.isBlank(); }

    private static int num(String s, int dflt) {
        try { return s == null ? dflt : Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return dflt; }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Attribute text for aapt: XML-escaped, aapt's own escapes for quotes and a leading @ or ?. */
    private static String aaptText(String s) {
        String t = html(s.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\""));
        return t.startsWith("@") || t.startsWith("?") ? "\\" + t : t;
    }

    // ---------------------------------------------------------------- JSON writer

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map<?, ?> m) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List<?> l) {
            sb.append('[');
            for (int i = 0; i < l.size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, l.get(i));
            }
            sb.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> sb.append(ch < 0x20 || ch == 0x2028 || ch == 0x2029 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
            }
        }
        sb.append('"');
    }
}
