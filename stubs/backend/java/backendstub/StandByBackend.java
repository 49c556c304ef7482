/*
 * Stand-in for the StandBy REST backend, which can't be had here. A small working server on the
 * JDK's HttpServer that serves every path of rest.StandByRestService, the backend servers list
 * (GET /servers) and the profile photos. It keeps its state in memory, seeded from a JSON data
 * file (stubs/backend/data.json), and computes each answer from that state.
 * Tests start it in their own process (start/url/stop); from a shell: StandByBackend [port] [data file].
 */
package backendstub;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandByBackend {

    /** Every route served: verb and path, {id} standing for a path parameter. */
    private static final List<String> ROUTES = Arrays.asList(
            "POST /login", "GET /servers", "PUT /login/location", "POST /logout",
            "GET /settings", "GET /version", "GET /user", "GET /users", "GET /users/{id}",
            "GET /user/channels", "PUT /user/resources", "POST /user/avatar/{id}/photo",
            "GET /user/avatar/{id}/photo", "GET /groups", "GET /location/groups",
            "GET /location/identifiers", "GET /location/geofences", "GET /presence/mode",
            "GET /presence/privacy", "PUT /presence/ssid", "PUT /presence/location",
            "PUT /presence/manual", "PUT /presence/minor", "GET /presence/members",
            "GET /presence/members/own-location", "POST /alarms", "POST /alarms/preset",
            "GET /alarms/template", "GET /alerts", "PUT /alerts/{id}", "PUT /incidents/{id}/status",
            "GET /messages", "PUT /messages/{id}", "GET /voip/token", "PUT /agenda/slot", "POST /call");

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Object> data;
    private final Map<String, String> sessions = new HashMap<>();                    // token -> user uuid
    private final Map<String, Map<String, Object>> presence = new HashMap<>();       // uuid -> presence
    private final List<Map<String, Object>> incidents = new ArrayList<>();
    private final Map<String, List<Map<String, Object>>> alerts = new HashMap<>();   // uuid -> questions
    private final Map<String, Map<String, Object>> resources = new HashMap<>();      // uuid -> resources
    private final Map<String, Raw> photos = new HashMap<>();                         // uuid -> photo
    private final List<Map<String, Object>> slots = new ArrayList<>();
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private boolean verbose;

    /** An answer that is not JSON (the profile photo). */
    private static final class Raw {
        final String id = UUID.randomUUID().toString();
        final String type;
        final byte[] bytes;
        Raw(String type, byte[] bytes) { this.type = type; this.bytes = bytes; }
    }

    private static final class HttpError extends RuntimeException {
        final int code;
        HttpError(int code, String message) { super(message); this.code = code; }
    }

    private StandByBackend(int port, Path dataFile) throws IOException {
        data = cast(JSON.readValue(dataFile.toFile(), Map.class));
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standby-backend");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1 at the port (0 = a free one), seeded from the data file. */
    public static StandByBackend start(int port, Path dataFile) throws IOException {
        return new StandByBackend(port, dataFile);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path file = Paths.get(args.length > 1 ? args[1] : "stubs/backend/data.json");
        StandByBackend backend = start(port, file);
        backend.verbose = true;
        System.out.println("StandBy backend stand-in listening on " + backend.url());
        new CountDownLatch(1).await();
    }

    // ---- recorded state, for tests ----

    /** The user's stored presence: present, location, locationId, mode, action, minor. */
    public synchronized Map<String, Object> presence(String uuid) { return copy(presenceOf(uuid)); }

    /** Incidents made by alarms, each with its receivers and the statuses they sent (uuid -> status). */
    public synchronized List<Map<String, Object>> incidents() { return copy(incidents); }

    public synchronized Map<String, Object> resources(String uuid) { return copy(resources.get(uuid)); }

    public synchronized List<Map<String, Object>> calls() { return copy(calls); }

    public synchronized List<Map<String, Object>> slots() { return copy(slots); }

    public synchronized boolean hasSession(String uuid) { return sessions.containsValue(uuid); }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object answer;
        try {
            byte[] in = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            type = type == null ? "" : type;
            Map<String, String> params = form(ex.getRequestURI().getRawQuery());
            Object json = null;
            if (type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(form(new String(in, StandardCharsets.UTF_8)));
            } else if (type.startsWith("application/json") && in.length > 0) {
                json = JSON.readValue(in, Object.class);
            }
            synchronized (this) {
                answer = route(ex, params, json, in, type);
            }
        } catch (HttpError e) {
            code = e.code;
            answer = obj("error", e.getMessage());
        } catch (JsonProcessingException e) {
            code = 400;
            answer = obj("error", "bad JSON: " + e.getOriginalMessage());
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            answer = obj("error", String.valueOf(e));
        }
        if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        Raw raw = answer instanceof Raw ? (Raw) answer : new Raw("application/json; charset=UTF-8", JSON.writeValueAsBytes(answer));
        ex.getResponseHeaders().set("Content-Type", raw.type);
        ex.sendResponseHeaders(code, raw.bytes.length == 0 ? -1 : raw.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(raw.bytes);
        }
    }

    private Object route(HttpExchange ex, Map<String, String> p, Object json, byte[] in, String type) throws IOException {
        String path = ex.getRequestURI().getPath();
        String[] s = path.substring(1).split("/");
        String id = null;
        if (s.length >= 2 && Arrays.asList("users", "incidents", "alerts", "messages").contains(s[0])) {
            id = s[1];
            s[1] = "{id}";
            path = "/" + String.join("/", s);
        } else if (s.length == 4 && s[0].equals("user") && s[1].equals("avatar") && s[3].equals("photo")) {
            id = s[2];
            path = "/user/avatar/{id}/photo";
        }
        String key = ex.getRequestMethod() + " " + path;
        if (!ROUTES.contains(key)) throw new HttpError(404, "no such path: " + key);
        if (key.equals("POST /login")) return login(cast(json));
        if (key.equals("GET /servers")) return servers(p.get("tag"));

        String token = p.containsKey("sid") ? p.get("sid") : ex.getRequestHeaders().getFirst("X-SESSION_ID");
        String me = token == null ? null : sessions.get(token);
        if (me == null) throw new HttpError(403, "no valid session");
        Map<String, Object> user = user(me);

        switch (key) {
            case "PUT /login/location":
                presenceOf(me).put("loginLocation", p.get("location"));
                return arr(true);
            case "POST /logout":
                sessions.remove(token);
                return arr(true);
            case "GET /settings":
                return map("settings");
            case "GET /version":
                return compareVersions(p.get("local"), str(data.get("latestVersion"))) >= 0;
            case "GET /user":
                return userView(user);
            case "GET /users": {
                Map<String, Object> all = new LinkedHashMap<>();
                for (String u : domainUsers(user, null)) all.put(u, userView(user(u)));
                return all;
            }
            case "GET /users/{id}":
                return userView(existing(user(id), "user " + id));
            case "GET /user/channels":
                return map("channels");
            case "PUT /user/resources":
                resources.computeIfAbsent(me, k -> new LinkedHashMap<>()).putAll(cast(json));
                return arr(true);
            case "POST /user/avatar/{id}/photo": {
                existing(user(id), "user " + id);
                Raw photo = existing(part(in, type, "photo"), "photo part");
                photos.put(id, photo);
                return obj("photoId", photo.id, "square", Boolean.parseBoolean(p.get("square")));
            }
            case "GET /user/avatar/{id}/photo":
                return existing(photos.get(id), "photo of " + id);
            case "GET /groups":
                return groups(me);
            case "GET /location/groups":
                return list("locationGroups");
            case "GET /location/identifiers":
                return list("locationIdentifiers");
            case "GET /location/geofences": {
                List<Map<String, Object>> own = new ArrayList<>();
                for (Map<String, Object> g : list("geofences")) {
                    if (Objects.equals(g.get("locationId"), user.get("location"))) own.add(g);
                }
                return own;
            }
            case "GET /presence/mode":
                return map("presenceMode");
            case "GET /presence/privacy":
                return map("privacy");
            case "PUT /presence/ssid":
                return arr(presenceBySsid(me, p));
            case "PUT /presence/location": {
                String name = p.get("location");
                String locationId = emptyToNull(p.get("locationId"));
                // An empty location name switches the user to manual mode; no name keeps AUTO.
                String mode = "".equals(name) ? "MANUAL" : "AUTO";
                if ((name == null || name.isEmpty()) && locationId != null) name = locationName(locationId);
                setPresence(me, bool(p.get("present")), emptyToNull(name), locationId, mode, p.get("action"));
                return arr(true);
            }
            case "PUT /presence/manual":
                setPresence(me, bool(p.get("present")), emptyToNull(p.get("location")), null, "MANUAL", null);
                return arr(true);
            case "PUT /presence/minor": {
                Map<String, Object> minor = new LinkedHashMap<>();
                for (String k : Arrays.asList("location", "bssid", "mac", "uuid", "major", "minor")) {
                    if (p.containsKey(k)) minor.put(k, p.get(k));
                }
                presenceOf(me).put("minor", minor);
                return arr(true);
            }
            case "GET /presence/members":
                return members(user, false);
            case "GET /presence/members/own-location":
                return members(user, true);
            case "POST /alarms":
                return arr(createIncident(user, cast(json), null));
            case "POST /alarms/preset":
                return arr(createIncident(user, preset(p.get("presetId")), p.get("presetId")));
            case "GET /alarms/template":
                return map("alarmTemplate");
            case "GET /alerts":
                return alerts(me, p.get("since"));
            case "PUT /alerts/{id}": {
                Map<String, Object> q = existing(find(alertsOf(me), "questionID", id), "alert " + id);
                Map<String, Object> update = cast(json);
                if (update != null && update.get("state") != null) q.put("state", update.get("state"));
                return arr(true);
            }
            case "PUT /incidents/{id}/status":
                setStatus(me, existing(find(incidents, "id", id), "incident " + id), p.get("status"));
                return arr(true);
            case "GET /messages":
                return messages(me, p.get("since"), p.get("box"), p.get("limit"));
            case "PUT /messages/{id}": {
                Map<String, Object> m = find(list("messages"), "id", id);
                if (m == null || !(me.equals(m.get("receiver")) || me.equals(m.get("sender")))) {
                    throw new HttpError(404, "no message " + id);
                }
                if (me.equals(m.get("receiver"))) m.put("state", p.get("state"));   // the outbox copy stays READ
                return arr(true);
            }
            case "GET /voip/token":
                return arr("voip-" + me + "-" + UUID.randomUUID());
            case "PUT /agenda/slot": {
                Map<String, Object> slot = obj("user", me);
                slot.putAll(cast(json));
                slots.add(slot);
                return arr(true);
            }
            case "POST /call": {
                String callee = p.get("uuid");
                calls.add(obj("from", me, "to", callee, "time", System.currentTimeMillis()));
                return arr(callee != null && user(callee) != null);
            }
            default:
                throw new HttpError(404, "no such path: " + key);
        }
    }

    // ---- login and users ----

    private Map<String, Object> login(Map<String, Object> body) {
        Map<String, Object> u = body == null ? null : user(str(body.get("user")));
        if (u == null || !Objects.equals(u.get("password"), body.get("password"))) {
            throw new HttpError(401, "wrong user name or password");
        }
        String token = UUID.randomUUID().toString();
        String uuid = str(u.get("uuid"));
        sessions.put(token, uuid);
        if (body.get("location") != null) presenceOf(uuid).put("loginLocation", body.get("location"));
        return obj("X-SESSION_ID", token, "userId", uuid, "domainId", str(u.get("domain")));
    }

    private List<Map<String, Object>> servers(String tag) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> s : list("servers")) {
            if (tag != null && !tag.equals(s.get("tag"))) continue;
            Map<String, Object> server = new LinkedHashMap<>(s);
            server.putIfAbsent("url", url());
            out.add(server);
        }
        return out;
    }

    /** A user by uuid or by user name (the app logs in again with the uuid it got), or null. */
    private Map<String, Object> user(String uuidOrName) {
        for (Map<String, Object> u : list("users")) {
            if (Objects.equals(u.get("uuid"), uuidOrName) || Objects.equals(u.get("username"), uuidOrName)) return u;
        }
        return null;
    }

    private Map<String, Object> userView(Map<String, Object> u) {
        Map<String, Object> view = new LinkedHashMap<>(u);
        view.remove("password");
        view.put("id", u.get("uuid"));
        view.put("fullname", fullName(u));
        return view;
    }

    private static String fullName(Map<String, Object> u) {
        return u.get("firstName") + " " + u.get("lastName");
    }

    /** The uuids of the users in the domain of {@code u}, leaving out {@code except}. */
    private List<String> domainUsers(Map<String, Object> u, String except) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> other : list("users")) {
            String uuid = str(other.get("uuid"));
            if (Objects.equals(other.get("domain"), u.get("domain")) && !uuid.equals(except)) out.add(uuid);
        }
        return out;
    }

    private List<Map<String, Object>> groups(String me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> g : list("groups")) {
            List<String> members = cast(g.get("members"));
            if (!members.contains(me)) continue;
            List<Map<String, Object>> details = new ArrayList<>();
            for (String m : members) details.add(obj("uuid", m, "name", fullName(user(m))));
            out.add(obj("id", g.get("id"), "name", g.get("name"), "members", details));
        }
        return out;
    }

    // ---- presence ----

    private Map<String, Object> presenceOf(String uuid) {
        return presence.computeIfAbsent(uuid, k -> obj("present", false, "location", null, "locationId", null, "mode", "AUTO"));
    }

    private void setPresence(String me, boolean present, String name, String locationId, String mode, String action) {
        Map<String, Object> pr = presenceOf(me);
        pr.put("present", present);
        if (name != null) {
            pr.put("location", name);
            pr.put("locationId", locationId != null ? locationId : locationId(name));
        }
        pr.put("mode", mode);
        pr.put("action", action);
        pr.put("updated", System.currentTimeMillis());
    }

    /** The location whose identifiers list the SSID; present at an unknown SSID fails. */
    private boolean presenceBySsid(String me, Map<String, String> p) {
        String ssid = cleanSsid(p.get("ssid"));
        String name = null;
        for (Map<String, Object> identifier : list("locationIdentifiers")) {
            List<String> ssids = cast(identifier.get("ssids"));
            for (String known : ssids) {
                if (cleanSsid(known).equals(ssid)) name = str(identifier.get("locationName"));
            }
        }
        boolean present = bool(p.get("present"));
        if (present && name == null) return false;
        setPresence(me, present, name, null, "AUTO", p.get("action"));
        return true;
    }

    private List<Map<String, Object>> members(Map<String, Object> user, boolean ownLocationOnly) {
        String me = str(user.get("uuid"));
        Object ownLocation = presenceOf(me).get("location");
        List<Map<String, Object>> out = new ArrayList<>();
        for (String uuid : domainUsers(user, null)) {
            Map<String, Object> pr = presenceOf(uuid);
            if (ownLocationOnly && !uuid.equals(me) && (ownLocation == null || !ownLocation.equals(pr.get("location")))) continue;
            out.add(obj("uuid", uuid, "name", fullName(user(uuid)), "presence", new LinkedHashMap<>(pr)));
        }
        return out;
    }

    private String locationName(String locationId) {
        Map<String, Object> g = find(list("locationGroups"), "id", locationId);
        return g == null ? null : str(g.get("name"));
    }

    private String locationId(String name) {
        Map<String, Object> g = find(list("locationGroups"), "name", name);
        return g == null ? null : str(g.get("id"));
    }

    // ---- alarms, incidents and alerts ----

    private Map<String, Object> preset(String presetId) {
        Map<String, Object> template = map("alarmTemplate");
        String wanted = presetId != null ? presetId : str(template.get("defaultPreset"));
        return existing(find(cast(template.get("presets")), "id", wanted), "preset " + wanted);
    }

    /** Makes an incident and a NEW alert (Question) for each receiver; answers the incident id. */
    private String createIncident(Map<String, Object> sender, Map<String, Object> req, String presetId) {
        String id = UUID.randomUUID().toString();
        String from = str(sender.get("uuid"));
        Set<String> receivers = receivers(sender, req);
        boolean groupCall = Boolean.TRUE.equals(req.get("groupCall"));
        Object location = req.get("location") != null ? req.get("location") : presenceOf(from).get("location");
        int priority = req.get("priority") instanceof Number ? ((Number) req.get("priority")).intValue() : 1;
        long now = System.currentTimeMillis();
        incidents.add(obj("id", id, "sender", from, "text", req.get("text"), "priority", priority,
                "location", location, "groupCall", groupCall, "presetId", presetId,
                "receivers", new ArrayList<>(receivers), "created", now, "statuses", new LinkedHashMap<>()));
        for (String r : receivers) {
            List<Object> feed = new ArrayList<>();
            Map<String, Object> meta = obj("incidentId", id, "priority", priority, "source", fullName(sender),
                    "location", location, "feed", feed);
            if (groupCall) {
                meta.put("phonenumber", map("channels").get("conference"));
                feed.add(obj("type", "metadata", "value", "conference_call_voip: " + id));
            }
            alertsOf(r).add(obj("questionID", UUID.randomUUID().toString(), "questionText", req.get("text"),
                    "creationTime", now, "state", "NEW", "metadata", meta));
        }
        return id;
    }

    /**
     * Receivers may be user uuids or names, group ids (their members) or "all" (the domain).
     * The location filters keep those present at, or from, the location; with no receivers
     * at all the alarm goes to the whole domain. Expansions leave the sender out.
     */
    private Set<String> receivers(Map<String, Object> sender, Map<String, Object> req) {
        String from = str(sender.get("uuid"));
        List<Object> asked = req.get("receivers") instanceof List ? cast(req.get("receivers")) : new ArrayList<>();
        Set<String> out = new LinkedHashSet<>();
        for (Object o : asked) {
            String r = String.valueOf(o);
            Map<String, Object> u = user(r);
            Map<String, Object> g = find(list("groups"), "id", r);
            if (u != null) {
                out.add(str(u.get("uuid")));
            } else if (g != null) {
                for (String m : StandByBackend.<List<String>>cast(g.get("members"))) if (!m.equals(from)) out.add(m);
            } else if (r.equals("all")) {
                out.addAll(domainUsers(sender, from));
            }
        }
        String presentAt = str(req.get("onlyPresentAtLocationId"));
        String homeAt = str(req.get("onlyUsersFromLocationId"));
        if (presentAt == null && homeAt == null) {
            if (asked.isEmpty()) out.addAll(domainUsers(sender, from));
            return out;
        }
        Collection<String> pool = asked.isEmpty() ? domainUsers(sender, from) : new ArrayList<>(out);
        out.clear();
        for (String r : pool) {
            Map<String, Object> pr = presenceOf(r);
            boolean isPresent = presentAt != null && Boolean.TRUE.equals(pr.get("present"))
                    && (presentAt.equals(pr.get("locationId")) || Objects.equals(locationName(presentAt), pr.get("location")));
            if (isPresent || (homeAt != null && homeAt.equals(user(r).get("location")))) out.add(r);
        }
        return out;
    }

    private List<Map<String, Object>> alertsOf(String uuid) {
        return alerts.computeIfAbsent(uuid, k -> new ArrayList<>());
    }

    private List<Map<String, Object>> alerts(String me, String since) {
        long from = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> q : alertsOf(me)) {
            if (((Number) q.get("creationTime")).longValue() >= from) out.add(q);
        }
        out.sort((a, b) -> Long.compare(((Number) b.get("creationTime")).longValue(), ((Number) a.get("creationTime")).longValue()));
        return out;
    }

    /** Records the user's status for the incident and shows it in the user's alert. */
    private void setStatus(String me, Map<String, Object> incident, String status) {
        StandByBackend.<Map<String, Object>>cast(incident.get("statuses")).put(me, status);
        for (Map<String, Object> q : alertsOf(me)) {
            Map<String, Object> meta = cast(q.get("metadata"));
            if (!incident.get("id").equals(meta.get("incidentId"))) continue;
            meta.put("status", status);
            if ("accepted".equals(status) || "rejected".equals(status)) {
                meta.put("responded", true);
                meta.put("response", status);
            }
        }
    }

    // ---- messages ----

    private List<Map<String, Object>> messages(String me, String since, String box, String limit) {
        long from = since == null || since.isEmpty() ? 0 : Long.parseLong(since);
        int max = limit == null || limit.isEmpty() ? 0 : Integer.parseInt(limit);
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> m : list("messages")) {
            String mBox = me.equals(m.get("receiver")) ? "inbox" : me.equals(m.get("sender")) ? "outbox" : null;
            if (mBox == null || ((Number) m.get("creationTime")).longValue() < from) continue;
            if (box != null && !box.isEmpty() && !box.equalsIgnoreCase(mBox)) continue;
            Map<String, Object> view = new LinkedHashMap<>(m);
            view.put("box", mBox);
            if (mBox.equals("outbox")) view.put("state", "READ");
            out.add(view);
        }
        out.sort((a, b) -> Long.compare(((Number) b.get("creationTime")).longValue(), ((Number) a.get("creationTime")).longValue()));
        return max > 0 && out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    // ---- small helpers ----

    private List<Map<String, Object>> list(String key) {
        return data.containsKey(key) ? cast(data.get(key)) : new ArrayList<>();
    }

    private Map<String, Object> map(String key) {
        return data.containsKey(key) ? cast(data.get(key)) : new LinkedHashMap<>();
    }

    private static Map<String, Object> find(List<Map<String, Object>> items, String field, Object value) {
        for (Map<String, Object> item : items) {
            if (value != null && value.equals(item.get(field))) return item;
        }
        return null;
    }

    private static <T> T existing(T value, String what) {
        if (value == null) throw new HttpError(404, "no " + what);
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static List<Object> arr(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static boolean bool(String s) {
        return Boolean.parseBoolean(s);
    }

    private static String cleanSsid(String ssid) {
        return ssid == null ? "" : ssid.replace("\"", "").trim().toLowerCase();
    }

    /** Compares dotted versions number by number ("2.10" > "2.9"); a missing version is the oldest. */
    private static int compareVersions(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        String[] x = a.split("\\D+"), y = b.split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long vx = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long vy = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (vx != vy) return Long.compare(vx, vy);
        }
        return 0;
    }

    private static <T> T copy(T value) {
        try {
            return value == null ? null : cast(JSON.readValue(JSON.writeValueAsBytes(value), Object.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return m;
        for (String pair : encoded.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            m.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    /** The named part of a multipart/form-data body, or null. */
    private static Raw part(byte[] body, String contentType, String name) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) return null;
        String boundary = "--" + contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end < 0 || !part.substring(0, end).contains("name=\"" + name + "\"")) continue;
            String type = "application/octet-stream";
            for (String line : part.substring(0, end).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
            }
            String content = part.substring(end + 4, Math.max(end + 4, part.length() - 2));
            return new Raw(type, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return null;
    }
}
