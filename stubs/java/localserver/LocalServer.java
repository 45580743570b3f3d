/*
 * STAND-IN: local replacement for the publisher's servers (not the real service). A small HTTP
 * server on loopback (JDK com.sun.net.httpserver) that answers the app's own requests in the
 * formats its parsers read: company/app config, catalog zip, issue/page/preview zips, covers and
 * thumbnails, app ids, payments, coupons and device codes, push registration and channels, in-app
 * messages, bookmarks, articles, topic folders and the archive search. Everything is computed from
 * its small data set in stubs/data (company.json, library.json); it sends nothing anywhere.
 *
 * Purchase checks stay in force: it grants only what an app id bought through paymentsBuyV2 (the
 * app's own purchase path, with a store receipt); every coupon and device code is refused; the
 * external print-subscription login and the SSO refuse unless a test calls setLoginAccepted(true)
 * / setSsoAccepted(true). Previews (and the first page part) are served to everyone.
 *
 * Settings (system properties): localserver.host (default 127.0.0.1, loopback only),
 * localserver.port (else pnp.server.port, default 8088), localserver.baseUrl (else pnp.server.url,
 * default http://host:port), localserver.data (else the stubs/data folder found from the working
 * directory), localserver.log=true prints each request.
 * Alone: java -cp <classes>:pdfbox.jar:fontbox.jar:commons-logging.jar localserver.LocalServer [port] [dataDir]
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalServer {

    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8088;

    private static LocalServer running;
    private static volatile boolean loginAccepted;
    private static volatile boolean ssoAccepted;

    /** A test's own switch: the external print-subscription login accepts (true) or refuses. */
    public static void setLoginAccepted(boolean accept) {
        loginAccepted = accept;
    }

    /** A test's own switch: the SSO sign-in accepts (true) or refuses. */
    public static void setSsoAccepted(boolean accept) {
        ssoAccepted = accept;
    }

    public static synchronized String start() {
        return start(Integer.getInteger("localserver.port", Integer.getInteger("pnp.server.port", DEFAULT_PORT)));
    }

    /** Starts the server on loopback (port 0 = any free port) and returns its base URL. */
    public static synchronized String start(int port) {
        if (running != null) return running.base;
        try {
            running = new LocalServer(port, System.getProperty("localserver.data"));
            return running.base;
        } catch (IOException e) {
            throw new IllegalStateException("local server: " + e, e);
        }
    }

    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    public static synchronized String baseUrl() {
        return running == null ? null : running.base;
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 1) System.setProperty("localserver.data", args[1]);
        if (System.getProperty("localserver.log") == null) System.setProperty("localserver.log", "true");
        String base = args.length > 0 ? start(Integer.parseInt(args[0])) : start();
        System.out.println("local server at " + base + "/  (config: " + base + "/pdf/companies_v2.json)");
        Thread.currentThread().join();
    }

    /* ------------------------------ instance ------------------------------ */

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter GS_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'hh:mm:ss'Z'");
    private static final Pattern FILES = Pattern.compile("/pdf/published/company/\\d+/pdfplace/\\d+/files/(\\d+)/(.+)");
    private static final Pattern COVER = Pattern.compile("/pdf/published/company/\\d+/pdfplace/\\d+/pages/(\\d+)/pdf-\\d+-page-0-cover(-big)?\\.jpg");
    private static final Pattern THUMB = Pattern.compile("/pdf/company/\\d+/pdfplace/\\d+/pages/(\\d+)/pdf-\\d+-page-(\\d+)-thumb(-gs)?\\.jpg");
    private static final Pattern PAGE_PART = Pattern.compile("(\\d+)\\.(\\d+)\\.zip");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final HttpServer server;
    private final String base;
    private final Map<String, Object> company;
    private final int companyId;
    private final Library lib;
    private final Packages pkg;
    private final boolean log = Boolean.getBoolean("localserver.log");
    private final SecureRandom random = new SecureRandom();

    /** A purchase recorded through paymentsBuyV2. */
    private static final class Purchase {
        String productId, date, transactionId, gpToken, original;
        int groupId, issueId = -1, period, days;
    }

    // state, guarded by "this"; keys are app ids or device ids (udid)
    private final Map<String, String> appIdByUdid = new HashMap<>(), ssoAppIds = new HashMap<>();
    private final Map<String, List<Purchase>> purchases = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> bookmarks = new HashMap<>(), folders = new HashMap<>();
    private final Map<String, Set<String>> channelsByUdid = new HashMap<>();
    private final Map<String, Object> pushState = new HashMap<>(); // "<udid>/push|token|inapp"
    private final Set<String> appIds = new HashSet<>(), probesUsed = new HashSet<>(), confirmedMessages = new HashSet<>(),
            extAboDevices = new HashSet<>();
    private int nextId = 1;

    private LocalServer(int port, String dataDir) throws IOException {
        String host = System.getProperty("localserver.host", DEFAULT_HOST);
        InetAddress addr = InetAddress.getByName(host);
        if (!addr.isLoopbackAddress()) throw new IOException("only loopback is allowed, not " + host);
        File data = dataDir != null ? new File(dataDir) : findData();
        lib = new Library(read(new File(data, "library.json")));
        pkg = new Packages();
        server = HttpServer.create(new InetSocketAddress(addr, port), 0);
        String url = System.getProperty("localserver.baseUrl", System.getProperty("pnp.server.url"));
        base = url != null && port != 0 ? url.replaceAll("/+$", "") : "http://" + host + ":" + server.getAddress().getPort();
        company = Json.obj(Json.parse(read(new File(data, "company.json")).replace("${BASE}", base)));
        companyId = Library.num(company.get("companyId"));
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(6, r -> daemon(r, "localserver")));
        server.start();
        daemon(this::catalog, "localserver-warm").start(); // builds the packages ahead of the first catalog request
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static File findData() throws IOException {
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile())
            if (new File(d, "stubs/data/library.json").isFile()) return new File(d, "stubs/data");
        throw new IOException("stubs/data not found; set -Dlocalserver.data=DIR");
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /* ------------------------------ HTTP plumbing ------------------------------ */

    /** A request: parameters from the query, a form body, else a header of that name. */
    private static final class Req {
        String method, path;
        final Map<String, String> params = new LinkedHashMap<>();
        HttpExchange ex;

        String p(String... names) {
            for (String n : names) {
                String v = params.getOrDefault(n, ex.getRequestHeaders().getFirst(n));
                if (v != null && !v.isEmpty()) return v;
            }
            return null;
        }

        int i(String name, int def) {
            String v = p(name);
            return v != null && v.trim().matches("-?\\d+") ? Integer.parseInt(v.trim()) : def;
        }

        /** The device: udid parameter, or the end of the download User-Agent ("... - <udid>"). */
        String udid() {
            String u = p("udid", "UDID", "device"), ua = ex.getRequestHeaders().getFirst("User-Agent");
            int at = ua == null ? -1 : ua.lastIndexOf(" - ");
            return u != null ? u : at < 0 ? null : ua.substring(at + 3).trim();
        }
    }

    private static final class Res {
        int status = 200;
        String type, location;
        byte[] body;
        String contentRange;

        static Res json(Object o) {
            return bytes("application/json; charset=utf-8", Packages.utf8(Json.write(o)));
        }

        static Res bytes(String type, byte[] b) {
            Res r = new Res();
            r.type = type;
            r.body = b;
            return r;
        }

        static Res status(int code, String text) {
            Res r = bytes(code == 200 ? "text/html; charset=utf-8" : "text/plain; charset=utf-8", Packages.utf8(text));
            r.status = code;
            return r;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.getRequestMethod();
        r.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        parseForm(r.params, ex.getRequestURI().getRawQuery());
        byte[] in = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        if (in.length > 0 && (ct == null || ct.contains("x-www-form-urlencoded")))
            parseForm(r.params, new String(in, StandardCharsets.UTF_8));
        Res res;
        try {
            res = route(r);
            if (res == null) res = Res.status(404, "not found: " + r.path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.status(500, "error: " + e);
        }
        if (log) System.out.println("localserver " + r.method + " " + r.path + " " + r.params.keySet() + " -> " + res.status);
        ex.getResponseHeaders().set("Content-Type", res.type);
        if (res.location != null) ex.getResponseHeaders().set("Location", res.location);
        if (res.contentRange != null) ex.getResponseHeaders().set("Content-Range", res.contentRange);
        boolean empty = r.method.equals("HEAD") || res.body.length == 0;
        ex.sendResponseHeaders(res.status, empty ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!empty) os.write(res.body);
        }
    }

    private static void parseForm(Map<String, String> into, String s) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            String k = eq < 0 ? kv : kv.substring(0, eq), v = eq < 0 ? "" : kv.substring(eq + 1);
            try {
                into.putIfAbsent(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                into.putIfAbsent(k, v);
            }
        }
    }

    private Res route(Req r) {
        String p = r.path;
        switch (p) {
            case "/pdf/companies_v2.json": {
                Map<String, Object> c = new LinkedHashMap<>(company); // answers with the asking app's id
                if (r.p("application_id", "applicationId") != null) c.put("appId", r.p("application_id", "applicationId"));
                return Res.json(List.of(c));
            }
            case "/pdf/pubPdfPlaces.zip":
                return Res.bytes("application/zip", Packages.zip(Map.of("pubPdfPlaces.json", Packages.utf8(Json.write(catalog())))));
            case "/pdf/pubPdfPlaces.json": return Res.json(catalog());
            case "/pdf/advertisements.json":
            case "/pdf/categories.json":
            case "/pdf/bundles.json": return Res.json(List.of());
            case "/pdf/avTemplate.zip": // the article view's template: the article content's title and body
                return Res.bytes("application/zip", Packages.zip(Map.of("index.html", Packages.utf8(
                        "<html><head><meta charset=\"utf-8\"></head><body><h1>{{title}}</h1><p>{{body}}</p></body></html>"))));
            case "/p4p/appid": return appId(r);
            case "/p4p/resetflag":
            case "/p4p/report":
            case "/p4p/abostatus": return status("ok", null);
            case "/p4p/unregisterdevice": return unregister(r, false);
            case "/p4p/resetappid": return unregister(r, true);
            case "/p4p/registerdevice": return status("error", "Der Gerätecode ist ungültig.");
            case "/p4p/coupon": return status("error", "Der Gutscheincode ist ungültig.");
            case "/p4p/payments/list": return payments(r);
            case "/p4p/payments/buy": return buy(r);
            case "/p4p/payments/probeabo": return Res.json(List.of(Json.map("status", "ok", "currentDate", now())));
            case "/push/mobile": return push(r);
            case "/push/directpush/puchannel": return pushChannels(r);
            case "/life/msg/inappmsg/get": return inappGet(r);
            case "/life/msg/inappmsg/confirm": return inappConfirm(r);
            case "/life/msg/pushmsg/confirm": return status("OK", null);
            case "/life/channels": return lifeChannels(r);
            case "/xml/bookmarks": return merkzettel(r);
            case "/xml/articles": return articles(r);
            case "/xml/topics": return topics(r);
            case "/externalabo/login": return externalAbo(r);
            case "/sso/login": return ssoLogin(r);
            case "/sso/status": return ssoStatus(r);
            default: break;
        }
        if (p.startsWith("/gs/")) return search(r, p.substring(3));
        if (p.startsWith("/pages/") || p.startsWith("/sso/"))
            return Res.status(200, "<html><body><h1>" + company.get("companyName") + "</h1><p>"
                    + p.substring(p.lastIndexOf('/') + 1) + " (lokaler Testserver)</p></body></html>");
        Matcher m = FILES.matcher(p);
        if (m.matches()) return ranged(r, file(r, Integer.parseInt(m.group(1)), m.group(2)));
        m = COVER.matcher(p);
        Library.Issue is = m.matches() ? lib.issuesById.get(Integer.parseInt(m.group(1))) : null;
        if (is != null) return Res.bytes("image/jpeg", pkg.image(is, 1, m.group(2) != null ? 72 : 36, false, "jpg"));
        m = THUMB.matcher(p);
        is = m.matches() ? lib.issuesById.get(Integer.parseInt(m.group(1))) : null;
        return is == null ? null : Res.bytes("image/jpeg", pkg.image(is, Integer.parseInt(m.group(2)), 18, true, "jpg"));
    }

    /** The usual answer: a one-element array with "status" (and "error"). */
    private static Res status(String status, String error) {
        Map<String, Object> o = Json.map("status", status);
        if (error != null) o.put("error", error);
        return Res.json(List.of(o));
    }

    private static String now() {
        return LocalDateTime.now(ZoneOffset.UTC).format(DATE_TIME);
    }

    private List<Object> catalog() {
        synchronized (pkg) { // one build at a time (the first one renders every page)
            return lib.catalog(base, companyId, is -> pkg.issueZip(is).length);
        }
    }

    /* ------------------------------ files and access ------------------------------ */

    private Res file(Req r, int docId, String name) {
        Library.Issue is = lib.issuesById.get(docId);
        Matcher part = PAGE_PART.matcher(name);
        if (is == null) return null;
        if (name.endsWith(".preview.zip")) return Res.bytes("application/zip", pkg.previewZip(is));
        if (part.matches()) {
            int n = Integer.parseInt(part.group(2));
            if (n < 1 || n > is.pages.size()) return null;
            return n > 1 && !entitled(r, is) ? Res.status(403, "not bought") : Res.bytes("application/zip", pkg.pageZip(is, n));
        }
        if (!name.equals(is.id + ".zip") && !name.equals(is.id + ".pdf")) return null;
        if (!entitled(r, is)) return Res.status(403, "not bought");
        return name.endsWith(".zip") ? Res.bytes("application/zip", pkg.issueZip(is))
                : Res.bytes("application/pdf", pkg.pdf(is, 1, is.pages.size()));
    }

    /** A resumed download (Range: bytes=N-) gets the rest of the file from byte N: 206 with its Content-Range. */
    private static Res ranged(Req r, Res res) {
        String range = r.ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null || res == null || res.status != 200 ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || Long.parseLong(m.group(1)) >= res.body.length) return res;
        int from = Integer.parseInt(m.group(1));
        res.contentRange = "bytes " + from + "-" + (res.body.length - 1) + "/" + res.body.length;
        res.body = java.util.Arrays.copyOfRange(res.body, from, res.body.length);
        res.status = 206;
        return res;
    }

    /** Bought by the requesting app id (or its device), or a print subscriber accepted by the test. */
    private synchronized boolean entitled(Req r, Library.Issue is) {
        Library.Issue main = lib.mainIssue(is); // a supplement goes with the main edition of its day
        String udid = r.udid(), app = r.p("APPID", "appid", "appId");
        if (app == null && udid != null) app = appIdByUdid.get(udid);
        if (main != null && app != null) for (Purchase p : purchases.getOrDefault(app, List.of())) {
            LocalDate from = LocalDate.parse(p.date);
            if (p.issueId > 0 ? p.issueId == main.id : p.groupId == main.group.id && !main.date.isBefore(from)
                    && main.date.isBefore(from.plusDays(p.days))) return true;
        }
        return main != null && loginAccepted && udid != null && extAboDevices.contains(udid);
    }

    /* ------------------------------ app ids and payments ------------------------------ */

    /** getAppIdUrl: one app id per device, kept; an accepted SSO account brings its own. */
    private synchronized Res appId(Req r) {
        String udid = r.udid(), asked = r.p("appid", "appId"), sso = r.p("p4pssoId", "ssoId");
        if (udid == null) return status("error", "udid fehlt");
        if (sso == null || !ssoAccepted || !ssoAppIds.containsKey(sso)) sso = null;
        String app = sso != null ? ssoAppIds.get(sso) : appIdByUdid.containsKey(udid) ? appIdByUdid.get(udid) : newAppId();
        appIdByUdid.put(udid, app);
        Map<String, Object> o = Json.map("appId", app, "new", app.equals(asked) ? 0 : 1, "reset", 0, "status", "ok",
                "currentDate", now());
        if (sso != null) o.put("p4pssoId", sso);
        return Res.json(List.of(o));
    }

    private String newAppId() {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", id = "";
        while (id.isEmpty() || !appIds.add(id)) {
            StringBuilder b = new StringBuilder();
            for (int k = 0; k < 10; k++) b.append(abc.charAt(random.nextInt(abc.length())));
            id = b.toString();
        }
        return id;
    }

    private synchronized Res unregister(Req r, boolean allDevices) {
        String app = r.p("appid", "appId"), udid = r.udid();
        appIdByUdid.entrySet().removeIf(e -> allDevices ? e.getValue().equals(app)
                : e.getKey().equals(udid) && (app == null || e.getValue().equals(app)));
        return status("ok", null);
    }

    private synchronized Res payments(Req r) {
        String app = r.p("appid", "appId");
        if (app == null || !appIds.contains(app)) return status("error", "unbekannte App-Id");
        return Res.json(List.of(Json.map("status", "ok", "payments", paymentsJson(app))));
    }

    private List<Object> paymentsJson(String app) {
        Map<String, Map<String, Object>> byProduct = new LinkedHashMap<>();
        for (Purchase p : purchases.getOrDefault(app, List.of())) {
            Map<String, Object> e = byProduct.computeIfAbsent(p.productId + "/" + p.groupId + "/" + p.issueId, k -> Json.map(
                    "groupID", p.groupId, "product", Json.map("productId", p.productId, "subscriptionPeriod", p.period),
                    "purchases", new ArrayList<>()));
            if (p.issueId > 0) e.put("issueID", p.issueId);
            Map<String, Object> pj = Json.map("date", p.date, "days", p.days);
            if (p.transactionId != null) pj.put("transactionId", p.transactionId);
            if (p.gpToken != null) pj.put("gpToken", p.gpToken);
            if (p.original != null) pj.put("originalStoreProductId", p.original);
            Json.arr(e.get("purchases")).add(pj);
        }
        return new ArrayList<>(byProduct.values());
    }

    /** paymentsBuyV2: records what the app's own purchase path reports; grants nothing else. */
    private synchronized Res buy(Req r) {
        String app = r.p("appid", "appId"), pid = r.p("product_id"), tx = r.p("transactionId"), token = r.p("gpToken");
        if (app == null || !appIds.contains(app)) return refused("unbekannte App-Id");
        if (pid == null) return refused("kein Produkt");
        LocalDate date = r.p("date") != null && r.p("date").matches("\\d{4}-\\d\\d-\\d\\d") ? LocalDate.parse(r.p("date")) : LocalDate.now();
        Purchase p = new Purchase();
        p.productId = pid;
        p.transactionId = tx;
        p.gpToken = token;
        p.original = r.p("originalStoreProduct");
        if (pid.toLowerCase().startsWith("coupon-")) return refused("Gutscheine werden nicht angenommen");
        if (pid.startsWith("PrintAbo.")) // registers a print subscriber's access: only after an accepted login
            return loginAccepted && extAboDevices.contains(r.udid()) ? order(app, date, 0) : refused("kein Print-Abo angemeldet");
        if (pid.toLowerCase().contains("probeabo.")) {
            Library.Group g = lib.groupsById.get(r.i("pdf_place_id", -1));
            if (g == null || g.property("probeaboDays", 0) <= 0 || !probesUsed.add(app + "/" + g.root().id))
                return refused("kein Probeabo möglich");
            p.groupId = g.root().id;
            p.period = p.days = g.property("probeaboDays", 0);
        } else {
            Map<String, Object> product = lib.product(pid);
            if (product == null) return refused("unbekanntes Produkt");
            if (tx == null && token == null) return refused("kein Kaufbeleg des Stores");
            for (Purchase old : purchases.getOrDefault(app, List.of()))
                if (tx != null && tx.equals(old.transactionId) || token != null && token.equals(old.gpToken))
                    return order(app, LocalDate.parse(old.date), old.days);
            p.productId = (String) product.get("productId");
            p.groupId = Library.num(product.get("groupId"));
            p.period = Library.num(product.get("subscriptionPeriod"));
            p.issueId = product.containsKey("issueId") ? Library.num(product.get("issueId")) : -1;
            if (product.containsKey("kind")) { // a single copy of the group buys the issue the payment names
                Library.Issue named = lib.issuesById.get(r.i("pdf_document_id", -1));
                Library.Issue main = named == null ? null : lib.mainIssue(named);
                if (main == null || main.group.id != p.groupId || !Library.fits((String) product.get("kind"), main.date))
                    return refused("Ausgabe passt nicht zum Produkt");
                p.issueId = main.id;
            }
            if (p.issueId > 0) date = lib.issuesById.get(p.issueId).date;
            p.days = p.issueId > 0 ? 1 : p.period * Math.max(1, r.i("days", 1));
        }
        p.date = date.toString();
        purchases.computeIfAbsent(app, k -> new ArrayList<>()).add(p);
        return order(app, date, p.days);
    }

    private Res order(String app, LocalDate start, int days) {
        return Res.json(List.of(Json.map("status", "ok", "orderStatus", "ACTIVE", "currentDate", now(),
                "startDate", start.toString(), "days", days, "orderId", "LS-" + (nextId++), "payments", paymentsJson(app))));
    }

    private static Res refused(String msg) {
        return Res.json(List.of(Json.map("status", "error", "error", msg, "orderStatus", "DENIED", "tryAgain", "0")));
    }

    /* ------------------------------ push, channels, in-app messages ------------------------------ */

    private synchronized Res push(Req r) {
        String udid = r.udid(), op = String.valueOf(r.p("opcode"));
        if (op.equals("getpushstate"))
            return Res.json(Json.map("errorCode", "OK", "state", String.valueOf(pushState.getOrDefault(udid + "/push", true))));
        if (op.startsWith("setpushstateo")) pushState.put(udid + "/push", op.endsWith("on"));
        else if (op.equals("register") && r.p("token") != null) pushState.put(udid + "/token", r.p("token"));
        else return Res.json(Json.map("errorCode", "ERROR"));
        return Res.json(Json.map("errorCode", "OK"));
    }

    private synchronized Res pushChannels(Req r) {
        Set<String> known = new LinkedHashSet<>(), subs = channelsByUdid.computeIfAbsent(r.udid(), k -> new LinkedHashSet<>(
                lib.channels.stream().filter(c -> Boolean.TRUE.equals(Json.obj(c).get("subscribed")))
                        .map(c -> (String) Json.obj(c).get("id")).toList()));
        for (Object c : lib.channels) known.add((String) Json.obj(c).get("id"));
        String op = r.p("opcode");
        if (op != null) {
            if (op.equals("bulksubscribe")) subs.clear(); // the list sent is the whole subscription
            for (String id : r.params.getOrDefault("channel", "").split(","))
                if (known.contains(id) && op.equals("unsubscribe")) subs.remove(id);
                else if (known.contains(id)) subs.add(id);
            return Res.json(Json.map("errorCode", "OK"));
        }
        List<Object> out = new ArrayList<>();
        for (Object c : lib.channels)
            out.add(Json.map("id", Json.obj(c).get("id"), "name", Json.obj(c).get("name"),
                    "subscribed", subs.contains(Json.obj(c).get("id"))));
        return Res.json(out);
    }

    private synchronized Res inappGet(Req r) {
        List<Object> out = new ArrayList<>();
        for (Object m : lib.inappMessages)
            if (!confirmedMessages.contains(r.udid() + "/" + Json.obj(m).get("id"))) out.add(m);
        return Res.json(List.of(Json.map("status", "ok", "messages", out)));
    }

    private synchronized Res inappConfirm(Req r) {
        if (r.p("msgId") == null) return status("error", "msgId fehlt");
        confirmedMessages.add(r.udid() + "/" + r.p("msgId"));
        return status("ok", null);
    }

    private synchronized Res lifeChannels(Req r) {
        String key = r.udid() + "/inapp", changes = r.p("channels");
        Object v = changes == null ? null : Json.obj(Json.parse(changes)).get("inapp");
        if (v != null) pushState.put(key, Library.num(v));
        return Res.json(Json.map("status", "OK", "application_id", r.p("application_id", "applicationId"),
                "currentDate", LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
                "inapp", pushState.getOrDefault(key, 1)));
    }

    /* ------------------------------ bookmarks, articles, topics ------------------------------ */

    /** The bookmark list ("Merkzettel"): action=list|add|del per app id. */
    private synchronized Res merkzettel(Req r) {
        String app = r.p("appid", "appId"), action = String.valueOf(r.p("action"));
        if (app == null) return Res.json(Json.map("status", "error"));
        List<Map<String, Object>> list = bookmarks.computeIfAbsent(app, k -> new ArrayList<>());
        if (action.equals("add")) {
            for (Object o : Json.arr(Json.obj(Json.parse(r.p("bookmarks"))).get("bookmarks"))) {
                Map<String, Object> b = o == null ? Map.of() : Json.obj(o);
                if (!lib.issuesById.containsKey(Library.num(b.getOrDefault("document", -1)))) continue;
                Map<String, Object> e = Json.map("document", Library.num(b.get("document")),
                        "page", Library.num(b.getOrDefault("page", 0)), "article", Library.num(b.getOrDefault("article", 0)));
                if (list.stream().noneMatch(x -> x.get("document").equals(e.get("document")) && x.get("page").equals(e.get("page"))
                        && x.get("article").equals(e.get("article")))) {
                    e.put("id", nextId++);
                    list.add(e);
                }
            }
        } else if (action.equals("del")) {
            Set<String> ids = Set.of(String.valueOf(r.p("ids")).split(","));
            list.removeIf(e -> ids.contains(String.valueOf(e.get("id"))));
        } else {
            Map<Integer, Map<String, Object>> byDoc = new LinkedHashMap<>();
            for (Map<String, Object> e : list) {
                Library.Issue is = lib.issuesById.get((Integer) e.get("document"));
                Map<String, Object> d = byDoc.computeIfAbsent(is.id, k -> {
                    Map<String, Object> dj = lib.documentJson(is, base, companyId, x -> pkg.issueZip(x).length);
                    dj.put("release_date_full_ts", is.date.atStartOfDay().toEpochSecond(ZoneOffset.UTC));
                    dj.put("mz", new ArrayList<>());
                    return dj;
                });
                Json.arr(d.get("mz")).add(Json.map("id", e.get("id"), "page", e.get("page"), "article", e.get("article"),
                        "thumb", base + "/pdf/company/" + companyId + "/pdfplace/" + is.group.id + "/pages/" + is.id
                                + "/pdf-" + is.id + "-page-" + Math.max(1, (Integer) e.get("page")) + "-thumb-gs.jpg"));
            }
            return Res.json(new ArrayList<>(byDoc.values()));
        }
        return Res.json(Json.map("status", "ok"));
    }

    private static Map<String, Object> articleJson(Library.Article a, boolean idAsString) {
        return Json.map("articleId", idAsString ? String.valueOf(a.id) : a.id, "issueId", a.issue.id, "page", a.page,
                "category", a.rubric, "content", Json.map("title", a.title, "body", a.body, "pdfGroupName", a.issue.group.name));
    }

    private Res articles(Req r) {
        List<Object> out = new ArrayList<>();
        String in = r.p("articles");
        if (in != null) for (Object o : Json.arr(Json.obj(Json.parse(in)).get("articles"))) {
            Library.Article a = lib.articlesById.get(Library.num(Json.obj(o).get("article")));
            if (a != null) out.add(articleJson(a, false));
        }
        return Res.json(out);
    }

    /** The topic monitor: the same folders as the archive search's topic folders. */
    private synchronized Res topics(Req r) {
        String action = String.valueOf(r.p("action"));
        List<Object> out = new ArrayList<>();
        if (action.equals("activate") || action.equals("deactivate")) return Res.json(Json.map("status", "OK"));
        for (List<Map<String, Object>> fs : folders.values())
            for (Map<String, Object> f : fs) {
                if (action.equals("get") && f.get("id").equals(r.p("folderId")))
                    for (Library.Article a : lib.search((String) f.get("phrase")))
                        out.add("true".equals(r.p("onlyid")) ? (Object) a.id : articleJson(a, true));
                else if (action.equals("list") && f.get("appId").equals(r.p("appid", "appId")))
                    out.add(Json.map("id", Integer.parseInt((String) f.get("id")), "name", f.get("cleanPhrase"),
                            "keywords", f.get("phrase"), "last_modified",
                            LocalDateTime.ofEpochSecond((Long) f.get("created") / 1000, 0, ZoneOffset.UTC).format(DATE_TIME)));
            }
        return Res.json(out);
    }

    /* ------------------------------ archive search ------------------------------ */

    private synchronized Res search(Req r, String what) {
        String app = r.p("appId", "appid"), phrase = r.p("phrase");
        List<Map<String, Object>> fs = folders.computeIfAbsent(String.valueOf(app), k -> new ArrayList<>());
        Map<Integer, String> bmIds = new HashMap<>();
        List<Library.Article> hits = new ArrayList<>();
        switch (what) {
            case "/tm/add":
                String clean = phrase == null ? "" : phrase.replace("\"", "").trim();
                if (app != null && !clean.isEmpty() && fs.stream().noneMatch(f -> clean.equalsIgnoreCase((String) f.get("cleanPhrase"))))
                    fs.add(Json.map("id", String.valueOf(nextId++), "appId", app, "ssoId", r.p("ssoId"), "phrase", phrase,
                            "cleanPhrase", clean, "active", true, "created", System.currentTimeMillis()));
                return Res.json(fs);
            case "/tm/delete":
                fs.removeIf(f -> f.get("id").equals(r.p("folderId")));
                return Res.json(fs);
            case "/tm/list": return Res.json(fs);
            case "/tm/get":
            case "/tm/newarticlesnum":
                Set<String> off = Set.of(String.valueOf(r.p("deactivateFolders")).split(","));
                Set<Library.Article> found = new LinkedHashSet<>();
                for (Map<String, Object> f : fs) if (!off.contains(f.get("id"))) found.addAll(lib.search((String) f.get("phrase")));
                if (what.equals("/tm/newarticlesnum")) return Res.json(Json.map("numFound", found.size()));
                hits.addAll(found);
                break;
            case "/tm/merge": break;
            case "/search":
                hits = lib.search(phrase);
                break;
            case "/bookmarks":
                if (r.p("bookmarks") != null) for (Object o : Json.arr(Json.parse(r.p("bookmarks")))) {
                    String aid = String.valueOf(Json.obj(o).get("articleId"));
                    Library.Article a = aid.matches("\\d+") ? lib.articlesById.get(Integer.parseInt(aid)) : null;
                    Library.Issue is = aid.isEmpty() ? lib.issuesById.get(Library.num(Json.obj(o).get("documentId"))) : null;
                    if (is != null) { // a page or cut-out bookmark: listed back as its issue (the app adds the page)
                        a = new Library.Article();
                        a.id = -Library.num(Json.obj(o).get("id"));
                        a.issue = is;
                        a.title = is.name;
                        a.body = a.rubric = "";
                    }
                    if (a != null && bmIds.putIfAbsent(a.id, String.valueOf(Json.obj(o).get("id"))) == null) hits.add(a);
                }
                break;
            default: return null;
        }
        return Res.json(searchResponse(r, hits, what.equals("/search") ? phrase : "", fs, bmIds));
    }

    /** The Solr-like answer TMGSQuery parses, after the request's filters and paging. */
    private Map<String, Object> searchResponse(Req r, List<Library.Article> all, String phrase,
                                               List<Map<String, Object>> fs, Map<Integer, String> bmIds) {
        Set<String> bought = idSet(r.p("boughtDocumentsIds")), downloaded = idSet(r.p("downloadedDocumentsIds")),
                places = idSet(r.p("pdfPlacesIds"));
        String start = r.p("dateStart"), end = r.p("dateEnd");
        List<Library.Article> hits = new ArrayList<>();
        for (Library.Article a : all) {
            String doc = String.valueOf(a.issue.id), date = a.issue.date.toString();
            if ("true".equals(r.p("onlyBought")) && !bought.contains(doc) || "html".equals(r.p("docType"))
                    || "true".equals(r.p("onlyDownloaded")) && !downloaded.contains(doc)
                    || !places.isEmpty() && !places.contains(String.valueOf(a.issue.group.id))
                    && !places.contains(String.valueOf(a.issue.group.root().id))
                    || start != null && date.compareTo(start) < 0 || end != null && date.compareTo(end) > 0) continue;
            hits.add(a);
        }
        int per = Math.max(1, r.i("numItemsPerPage", 20)), page = Math.max(1, r.i("pageNum", 1));
        List<Object> docs = new ArrayList<>();
        Map<String, Object> hl = new LinkedHashMap<>();
        for (Library.Article a : hits.subList(Math.min(hits.size(), (page - 1) * per), Math.min(hits.size(), page * per))) {
            String id = a.issue.id + "-" + a.id;
            Map<String, Object> d = Json.map("id", id, "document_id", a.issue.id, "pdf_place_id", a.issue.group.id,
                    "release_date", a.issue.date.atTime(6, 0).format(GS_DATE), "article_id", String.valueOf(a.id));
            if (bmIds.containsKey(a.id)) d.put("bookmarkId", bmIds.get(a.id));
            docs.add(d);
            hl.put(id, Json.map("title_highlight", List.of(Library.highlight(a.title, phrase)),
                    "subtitle_highlight", List.of(a.issue.group.name + " - " + a.rubric + " - Seite " + a.page),
                    "body_highlight", List.of(Library.highlight(a.body, phrase))));
        }
        Map<String, Object> out = Json.map("responseHeader", Json.map("status", 0),
                "response", Json.map("numFound", hits.size(), "start", (page - 1) * per, "docs", docs),
                "highlighting", hl, "folders", fs, "secondSearch", false), filters = new LinkedHashMap<>();
        for (String k : new String[] {"onlyBought", "onlyDownloaded", "docType", "dateStart", "dateEnd", "pdfPlacesIds"})
            if (r.params.containsKey(k)) filters.put(k, k.startsWith("only") ? (Object) "true".equals(r.params.get(k)) : r.params.get(k));
        if (!filters.isEmpty()) out.put("filters", filters); // echoes the filter sent
        return out;
    }

    private static Set<String> idSet(String csv) {
        Set<String> s = new HashSet<>();
        if (csv != null) for (String x : csv.split(",")) if (!x.trim().isEmpty()) s.add(x.trim());
        return s;
    }

    /* ------------------------------ sign-in stand-ins ------------------------------ */

    /** External print-subscription login: refuses unless setLoginAccepted(true). */
    private synchronized Res externalAbo(Req r) {
        if (!loginAccepted || r.p("username") == null || r.p("password") == null)
            return Res.json(Json.map("login", false, "editions", List.of(), "message", "Die Anmeldung ist nicht möglich."));
        extAboDevices.add(r.udid());
        return Res.json(Json.map("login", true, "message", "Anmeldung erfolgreich.", "editions",
                lib.groups.stream().map(g -> Library.num(g.properties.getOrDefault("id", g.id))).toList()));
    }

    /** SSO login page; a POST signs in only when setSsoAccepted(true), by going to .../webview/<appId>/<ssoId>. */
    private synchronized Res ssoLogin(Req r) {
        String user = r.p("username");
        if (!r.method.equals("POST"))
            return Res.status(200, "<html><head><script>function setParams(uid){document.getElementById('uid').value="
                    + "decodeURIComponent(uid);}</script></head><body><form method=\"post\" action=\"" + base + "/sso/login\">"
                    + "<input type=\"hidden\" id=\"uid\" name=\"uid\"/><input name=\"username\"/>"
                    + "<input name=\"password\" type=\"password\"/><button type=\"submit\">Anmelden</button></form></body></html>");
        if (!ssoAccepted || user == null || r.p("password") == null)
            return Res.status(200, "<html><body><p id=\"error\">Anmeldung abgelehnt.</p></body></html>");
        String sso = "SSO" + Integer.toHexString(user.toLowerCase().hashCode()), uid = r.p("uid");
        ssoAppIds.computeIfAbsent(sso, k -> uid != null && appIds.contains(uid) ? uid : newAppId());
        Res res = Res.status(302, "");
        res.location = base + "/sso/webview/" + ssoAppIds.get(sso) + "/" + sso;
        return res;
    }

    private synchronized Res ssoStatus(Req r) {
        String sso = r.p("p4pssoId"), app = ssoAccepted && sso != null ? ssoAppIds.get(sso) : null;
        return Res.json(app == null ? Json.map("appId", null, "p4pssoId", null) : Json.map("appId", app, "p4pssoId", sso));
    }
}
