// Stand-in for the SDK vendor's servers, which can't be had here; answers the SDK's requests from
// the brand data in stubs/brands.json and from what earlier requests left, and keeps it all for
// tests to look at. Reached through stubs.https.Handler (-Djava.protocol.handler.pkgs=stubs).
// State lives in plain JDK collections under System property key "stubs.state", so every copy of
// this class (one per Robolectric sandbox class loader) sees the one running server.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class VendorServer {
    public static final String AUTH_FAIL = "Invalid BrandID or Encryption Key";
    /** Objects read as Maps, arrays as Lists, numbers as Long or Double. */
    public static final Gson JSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .serializeNulls().disableHtmlEscaping().create();
    private final Map<String, Object> st;

    private VendorServer(Map<String, Object> st) {
        this.st = st;
    }

    /**
     * Starts the server once per JVM on 127.0.0.1:stubs.port, or on a free port when that is unset
     * (several JVMs may run tests at once), and sets stubs.port to it for stubs.https.Handler;
     * later calls return the running one.
     */
    @SuppressWarnings("unchecked")
    public static VendorServer start() {
        synchronized (System.getProperties()) {
            Map<String, Object> st = (Map<String, Object>) System.getProperties().get("stubs.state");
            if (st != null) return new VendorServer(st);
            st = new ConcurrentHashMap<>();
            VendorServer vs = new VendorServer(st);
            vs.reset();
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
                server.createContext("/", vs::handle);
                server.start();
                st.put("server", server);
                System.setProperty("stubs.port", String.valueOf(server.getAddress().getPort()));
            } catch (IOException e) {
                throw new IllegalStateException("stubs: cannot bind 127.0.0.1:" + port(), e);
            }
            System.getProperties().put("stubs.state", st);
            return vs;
        }
    }

    public static int port() {
        return Integer.getInteger("stubs.port", 0);
    }

    /** Forgets everything kept and reloads the brand data (stubs.brands, default stubs/brands.json). */
    @SuppressWarnings("unchecked")
    public void reset() {
        try {
            String text = Files.readString(Paths.get(System.getProperty("stubs.brands", "stubs/brands.json")));
            Map<String, Object> brands = new ConcurrentHashMap<>((Map<String, Object>) JSON.fromJson(text, Object.class));
            brands.keySet().removeIf(k -> k.startsWith("_"));
            st.put("brands", brands);
        } catch (IOException e) {
            throw new IllegalStateException("stubs: brand data not readable", e);
        }
        for (String k : new String[] {"devices", "users", "clicks", "tokens", "stopped", "pushes", "files"}) {
            st.put(k, new ConcurrentHashMap<>());
        }
        for (String k : new String[] {"events", "scheduled", "logs", "stats", "requests"}) {
            st.put(k, Collections.synchronizedList(new ArrayList<>()));
        }
    }

    // ---- what tests look at (live collections) ----
    @SuppressWarnings("unchecked")
    private <T> T get(String k) {
        return (T) st.get(k);
    }

    /** The brand's data (mutable: a test may change "push", "events", "banners", ...). */
    public Map<String, Object> brand(String bid) { return this.<Map<String, Map<String, Object>>>get("brands").get(bid); }
    /** deviceID -> last settings/user data seen for it (deviceID, ga_id, userID, clickID, utm_params, lat, long, _nv_pu_clid, uid, uuid, ...). */
    public Map<String, Map<String, String>> devices() { return get("devices"); }
    /** bid -> userID (else the e-mail address or mobile number sent) -> {userID, uuid, userParams, deviceID, ...}. */
    public Map<String, Map<String, Map<String, String>>> users() { return get("users"); }
    /** bid + ":" + ga_id -> click id handed out by fetch_click. */
    public Map<String, String> clicks() { return get("clicks"); }
    /** device_id -> subscriptionId (push token) from android_subscribe. */
    public Map<String, String> tokens() { return get("tokens"); }
    /** device_id -> {unsubscribe, category} from the last android_subscribe that carried unsubscribe. */
    public Map<String, Map<String, String>> stopped() { return get("stopped"); }
    /** Accepted events: the request's parameters plus "received". */
    public List<Map<String, String>> events() { return get("events"); }
    /** Scheduled pushes: notificationID, tag, time, title, message, url, icon, subscriptionID, bid, dueAt (ms). */
    public List<Map<String, String>> scheduled() { return get("scheduled"); }
    /** The "error" JSON texts sent to show_log. */
    public List<String> logs() { return get("logs"); }
    /** Stats GETs (any path containing "stats"): parameters plus "host" and "path". */
    public List<Map<String, String>> stats() { return get("stats"); }
    /** Every request: parameters plus "host" and "path". */
    public List<Map<String, String>> requests() { return get("requests"); }

    /** Holds a push for the center of this subscriptionId (keys as NotificationListParser reads; send_time stamped if absent). */
    public void addPush(String subscriptionId, Map<String, ?> item) {
        this.<Map<String, List<Object>>>get("pushes")
                .computeIfAbsent(subscriptionId, k -> Collections.synchronizedList(new ArrayList<>()))
                .add(withSendTime(new LinkedHashMap<String, Object>(item), System.currentTimeMillis()));
    }

    /** Serves bytes under /img/name; returns an https URL for it on a vendor host. */
    public String serveFile(String name, byte[] bytes) {
        this.<Map<String, byte[]>>get("files").put(name, bytes);
        return "https://mobile.sdkvendor.example/img/" + name;
    }

    // ---- request handling ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String host = ex.getRequestHeaders().getFirst("X-Stubs-Host");
        Map<String, String> seen = new LinkedHashMap<>(q);
        seen.put("host", host == null ? "127.0.0.1" : host);
        seen.put("path", path);
        requests().add(seen);
        try {
            if (path.startsWith("/img/")) {
                byte[] b = this.<Map<String, byte[]>>get("files").get(path.substring(5));
                reply(ex, b == null ? 404 : 200, "image/" + path.substring(path.lastIndexOf('.') + 1), b == null ? new byte[0] : b);
            } else if (path.contains("stats")) {
                stats().add(seen);
                json(ex, 200, obj("status", "success"));
            } else if (path.equals("/mobile/api_v2/settings")) {
                json(ex, 200, settings(q));
            } else if (path.equals("/mobile/api/fetch_click")) {
                json(ex, 200, fetchClick(q));
            } else if (path.equals("/mobile/api/user")) {
                json(ex, 200, user(q));
            } else if (path.equals("/mobile/api/event")) {
                json(ex, 200, event(q));
            } else if (path.equals("/mobile/api/android_subscribe")) {
                json(ex, 200, subscribe(q));
            } else if (path.equals("/mobile/api/schedule") || path.equals("/mobile/api/demoAppPush")) {
                json(ex, 200, schedule(q));
            } else if (path.equals("/brand/device_logs/show_log")) {
                json(ex, 200, showLog(q));
            } else if (path.equals("/mobile/api/notifications")) {
                json(ex, 200, notifications(q));
            } else if (path.equals("/user/survey/modal")) {
                survey(ex, q);
            } else {
                json(ex, 404, obj("error", "no such path " + path));
            }
        } catch (RuntimeException e) {
            json(ex, 500, obj("error", String.valueOf(e)));
        }
    }

    /** The brand named by bid when bid_e is its key, else null. */
    private Map<String, Object> brandFor(Map<String, String> q) {
        Map<String, Object> b = brand(q.getOrDefault("bid", ""));
        return b != null && String.valueOf(b.get("key")).equals(q.get("bid_e")) ? b : null;
    }

    private Map<String, String> device(Map<String, String> q, String idKey) {
        return devices().computeIfAbsent(q.getOrDefault(idKey, ""), k -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> settings(Map<String, String> q) {
        Map<String, Object> b = brandFor(q);
        Map<String, Object> out = new LinkedHashMap<>();
        if (b == null) {
            for (String s : new String[] {"banner", "push", "bot", "events"}) out.put(s, obj("data", obj("Authentication", AUTH_FAIL)));
            return out;
        }
        Map<String, String> dev = device(q, "deviceID");
        dev.put("bid", q.get("bid"));
        for (String k : new String[] {"deviceID", "ga_id", "userID", "clickID", "utm_params", "lat", "long", "_nv_pu_clid", "mode", "gmOffset", "mobile_app_id"}) {
            if (q.containsKey(k)) dev.put(k, q.get(k));
        }
        out.put("campaignCookie", JSON.toJson(cookies(b, q, dev, null)));
        out.put("banner", obj("data", obj("Authentication", "success", "notifications", b.getOrDefault("banners", List.of()))));
        Map<String, Object> pd = obj("android_gcm_id", b.get("senderId"), "android", b.get("push"), "geofence", b.getOrDefault("geofences", List.of()));
        out.put("push", obj("data", obj("Authentication", "success", "push_details", pd, "Account", "success")));
        Map<String, Object> bot = obj("Authentication", b.get("bot") == null ? "Chat bot is not active for this brand" : "success");
        if (b.get("bot") instanceof Map) bot.putAll((Map<String, Object>) b.get("bot"));
        out.put("bot", obj("data", bot));
        out.put("logs", b.getOrDefault("logs", obj("status", 0, "device_id", List.of())));
        out.put("events", obj("data", obj("Authentication", "success", "status", b.get("events"))));
        return out;
    }

    /**
     * campaignCookie as VisitorCookieStore.saveResponse reads it. The session goes on while the
     * device sends its _nv_sess back; hit cookies are "<id>.<base64 of uevent=["<event>"]>", the
     * form Base64Codec.decodeFirstValue/decodeJsonArray read.
     */
    private Map<String, Object> cookies(Map<String, Object> b, Map<String, String> q, Map<String, String> dev, String hit) {
        Map<String, String> have = new LinkedHashMap<>();
        for (String part : q.getOrDefault("cookieData", "").split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0) have.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
        }
        Map<String, Object> cookies = new LinkedHashMap<>(), expires = new LinkedHashMap<>();
        boolean newSess = !have.containsKey("_nv_sess");
        String sess = newSess ? "s" + id() : have.get("_nv_sess");
        String uid = have.containsKey("_nv_uid") ? have.get("_nv_uid") : dev.computeIfAbsent("uid", k -> "v" + id());
        cookies.put("_nv_sess", sess);
        expires.put("_nv_sess", b.getOrDefault("sessionMinutes", 20));
        cookies.put("_nv_uid", uid);
        expires.put("_nv_uid", 1051200);
        if (q.containsKey("utm_params")) {
            cookies.put("_nv_utm", b64(q.get("utm_params")));
            expires.put("_nv_utm", 262800);
        }
        if (q.containsKey("_nv_pu_clid")) {
            cookies.put("_nv_pu_clid", q.get("_nv_pu_clid"));
            expires.put("_nv_pu_clid", 44640);
        }
        if (hit != null) {
            String ids = b64("uevent=" + JSON.toJson(List.of(hit)));
            cookies.put("_nv_hit", sess + "." + ids);
            expires.put("_nv_hit", 262800);
            cookies.put("_nv_hit_uid", uid + "." + ids);
            expires.put("_nv_hit_uid", 1051200);
        }
        String user = userKey(q);
        String uuid = user.isEmpty() ? dev.computeIfAbsent("uuid", k -> id())
                : userRecord(q.get("bid"), user).get("uuid");
        return obj("cookies", cookies, "expires", expires, "uuid", uuid, "newSess", newSess);
    }

    /**
     * Who a request names: its userID, else the e-mail address or mobile number in its userParams
     * (setUserId sends a user with either and no id).
     */
    @SuppressWarnings("unchecked")
    private static String userKey(Map<String, String> q) {
        Object params = JSON.fromJson(q.getOrDefault("userParams", "null"), Object.class);
        Map<String, Object> p = params instanceof Map ? (Map<String, Object>) params : Map.of();
        for (Object id : new Object[] {q.get("userID"), p.get("email"), p.get("mobile")}) {
            if (id != null && !id.toString().isEmpty()) return id.toString();
        }
        return "";
    }

    private Map<String, String> userRecord(String bid, String userId) {
        return users().computeIfAbsent(bid, k -> new ConcurrentHashMap<>()).computeIfAbsent(userId,
                k -> new ConcurrentHashMap<>(Map.of("userID", userId, "uuid", id())));
    }

    private Map<String, Object> fetchClick(Map<String, String> q) {
        if (brandFor(q) == null) return obj("Authentication", AUTH_FAIL);
        String gaId = q.getOrDefault("ga_id", "");
        if (gaId.isEmpty()) return obj("Authentication", "success", "Message", "No ga_id to match a click with.");
        return obj("Authentication", "success", "nv_anal_id", clicks().computeIfAbsent(q.get("bid") + ":" + gaId, k -> "c" + id()));
    }

    private Map<String, Object> user(Map<String, String> q) {
        Map<String, Object> b = brandFor(q);
        if (b == null) return obj("Authentication", AUTH_FAIL, "Account", AUTH_FAIL);
        String userId = userKey(q);
        if (userId.isEmpty()) return obj("Authentication", "success", "Account", "No userID, email or mobile given.");
        Map<String, String> u = userRecord(q.get("bid"), userId);
        for (String k : new String[] {"deviceID", "userParams", "language", "clickID", "app_version", "prev_user_id"}) {
            if (q.containsKey(k)) u.put(k, q.get(k));
        }
        Map<String, String> dev = device(q, "deviceID");
        String before = dev.getOrDefault("userID", q.getOrDefault("prev_user_id", ""));
        dev.put("userID", userId);
        Map<String, Object> out = obj("Authentication", "success", "Account", "success", "uuid", u.get("uuid"),
                "campaignCookie", JSON.toJson(cookies(b, q, dev, null)));
        // The user id is handed back only when one was sent; UserDataSync keeps its stored one otherwise.
        if (!q.getOrDefault("userID", "").isEmpty()) out.put("userID", userId);
        // Only a user new to this device is a new hit: "1" for its first user, "2" when it replaces another.
        if (!before.equals(userId)) out.put("new_user_hit", before.isEmpty() ? "1" : "2");
        return out;
    }

    private Map<String, Object> event(Map<String, String> q) {
        Map<String, Object> b = brandFor(q);
        if (b == null) return obj("Authentication", AUTH_FAIL);
        if ("0".equals(b.get("attribution"))) return obj("Authentication", "Attribution tracking is disabled");
        String name = q.getOrDefault("event_name", "");
        if ("0".equals(b.get("lifecycle")) && (name.equals("install") || name.equals("update"))) {
            return obj("Authentication", "success", "Account", "Life cycle events inactive. Upgrade now.");
        }
        Map<String, String> e = new LinkedHashMap<>(q);
        e.put("received", String.valueOf(System.currentTimeMillis()));
        events().add(e);
        return obj("Authentication", "success", "Account", "success", "Message", "tracked successfully",
                "campaignCookie", JSON.toJson(cookies(b, q, device(q, "deviceID"), name)));
    }

    private Map<String, Object> subscribe(Map<String, String> q) {
        if (brandFor(q) == null) return obj("Authentication", AUTH_FAIL);
        String dev = q.getOrDefault("device_id", "");
        tokens().put(dev, q.getOrDefault("subscriptionId", ""));
        if (q.containsKey("unsubscribe")) {
            stopped().put(dev, new ConcurrentHashMap<>(Map.of("unsubscribe", q.get("unsubscribe"), "category", q.getOrDefault("category", ""))));
        }
        return obj("Authentication", "success");
    }

    private Map<String, Object> schedule(Map<String, String> q) {
        if (brandFor(q) == null) return obj("Authentication", AUTH_FAIL);
        Long due = dueTime(q.getOrDefault("time", ""));
        if (due == null) {
            return obj("Authentication", "success", "message", "time not understood: " + q.get("time"), "responseType", "error", "status_code", "400");
        }
        Map<String, String> s = new LinkedHashMap<>();
        for (String k : new String[] {"bid", "subscriptionID", "notificationID", "tag", "time", "title", "message", "url", "icon"}) {
            if (q.containsKey(k)) s.put(k, q.get(k));
        }
        s.put("dueAt", String.valueOf(due));
        synchronized (scheduled()) {
            scheduled().removeIf(o -> Objects.equals(o.get("notificationID"), s.get("notificationID"))
                    && Objects.equals(o.get("subscriptionID"), s.get("subscriptionID")));
            scheduled().add(s);
        }
        return obj("Authentication", "success", "message", "Notification scheduled.", "responseType", "success", "status_code", "200");
    }

    /** Epoch seconds or milliseconds, or "yyyy-MM-dd HH:mm[:ss]" in this JVM's time zone. */
    private static Long dueTime(String t) {
        if (t.matches("\\d+")) return t.length() <= 11 ? Long.parseLong(t) * 1000 : Long.parseLong(t);
        for (String f : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat(f);
                fmt.setLenient(false);
                return fmt.parse(t).getTime();
            } catch (ParseException e) {
                // next form
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> showLog(Map<String, String> q) {
        String text = q.getOrDefault("error", "");
        logs().add(text);
        try {
            Object brandId = ((Map<String, Object>) JSON.fromJson(text, Object.class)).get("BrandID");
            return obj("response", brandId != null && brand(String.valueOf(brandId)) != null ? "success" : "fail");
        } catch (RuntimeException e) {
            return obj("response", "fail");
        }
    }

    /** Stamps send_time (and the shown time) as "yyyy-MM-dd HH:mm:ss" unless the item has them. */
    private static Map<String, Object> withSendTime(Map<String, Object> item, long at) {
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(at);
        item.putIfAbsent("send_time", when);
        item.putIfAbsent("time", when);
        return item;
    }

    /**
     * Pushes a test added for the subscription, then its scheduled pushes whose time has come.
     * Items carry the push payload's keys, as app/notifications/NotificationListParser reads them
     * (nid, tag, title, message, url, icon, type, time = shown time, send_time).
     */
    private Map<String, Object> notifications(Map<String, String> q) {
        if (brandFor(q) == null) return obj("Authentication", AUTH_FAIL);
        String sid = q.getOrDefault("subscriptionId", "");
        List<Object> data = new ArrayList<>(this.<Map<String, List<Object>>>get("pushes").getOrDefault(sid, List.of()));
        long now = System.currentTimeMillis();
        synchronized (scheduled()) {
            for (Map<String, String> s : scheduled()) {
                if (sid.equals(s.get("subscriptionID")) && q.get("bid").equals(s.get("bid")) && Long.parseLong(s.get("dueAt")) <= now) {
                    data.add(withSendTime(obj("nid", s.get("notificationID"), "tag", s.get("tag"), "title", s.getOrDefault("title", ""),
                            "message", s.getOrDefault("message", ""), "url", s.getOrDefault("url", ""), "icon", s.getOrDefault("icon", ""),
                            "type", "1"), Long.parseLong(s.get("dueAt"))));
                }
            }
        }
        return obj("Authentication", "success", "data", data);
    }

    /** The survey page for the brand's banner with that notificationid (no bid_e is sent here). */
    @SuppressWarnings("unchecked")
    private void survey(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Object> b = brand(q.getOrDefault("brandid", ""));
        Map<String, Object> banner = null;
        for (Object o : b == null ? List.of() : (List<Object>) b.getOrDefault("banners", List.of())) {
            if (String.valueOf(((Map<String, Object>) o).get("notificationID")).equals(q.get("notificationid"))) banner = (Map<String, Object>) o;
        }
        if (banner == null) {
            reply(ex, 404, "text/html; charset=utf-8", "<html><body><p>Survey not found.</p></body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder h = new StringBuilder("<html><head><meta name=\"viewport\" content=\"width=device-width\"></head>");
        h.append("<body style=\"background:").append(esc(banner.get("bgColor"))).append(";color:").append(esc(banner.get("fontColor"))).append("\">");
        h.append("<h3>").append(esc(banner.get("description"))).append("</h3><form method=\"get\" action=\"/user/survey/modal\">");
        h.append("<input type=\"hidden\" name=\"brandid\" value=\"").append(esc(q.get("brandid"))).append("\">");
        h.append("<input type=\"hidden\" name=\"notificationid\" value=\"").append(esc(q.get("notificationid"))).append("\">");
        for (Object option : (List<Object>) banner.getOrDefault("survey", List.of())) {
            h.append("<label><input type=\"radio\" name=\"answer\" value=\"").append(esc(option)).append("\">").append(esc(option)).append("</label><br>");
        }
        h.append("<button style=\"background:").append(esc(banner.get("ctaBgColor"))).append(";color:").append(esc(banner.get("ctaColor"))).append("\">")
                .append(esc(banner.get("actionText"))).append("</button></form></body></html>");
        reply(ex, 200, "text/html; charset=utf-8", h.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- small helpers ----
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String id() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", JSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
