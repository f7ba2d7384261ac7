// Stand-in for the Yahoo JSON REST hosts (mobile login, REST core, display images), for local runs
// and tests: the same Gateway port answers them under /yahoo (or without it), over the gateway's ImpsState,
// so a Yahoo-account user chats with users of the IMPS bindings. The paths and fields are the ones the
// Messenger MIDlet's Yahoo handlers send and read:
//   GET  /config/pwtoken_get?login=&passwd=      -> "0\r\nmblclt016=<token>" (a wrong password: "100")
//   GET  /config/pwtoken_login?token=             -> "0\r\nY=<y>\r\nT=<t>" (the cookie the rest send back)
//   GET  /v1/session (Cookie)                     -> {sessionId, crumb, primaryLoginId, server}; _method=delete ends it
//   every /v1 call but the session and images carries c=<crumb>&sid=<sessionId> and the cookie;
//   GET  /v1/groups, GET /v1/presence, PUT /v1/presence {presenceState, presenceMessage},
//   GET  /v1/notifications?seq=&count=           -> {responses: [message|buddyStatus|logOff|buddyAuthorize ...]}
//   POST /v1/message/yahoo/<id> {message}, GET|POST|DELETE /v1/ignorelist, PUT|DELETE /v1/group/<g>/contact/yahoo/<id>,
//   POST|DELETE /v1/buddyrequest/yahoo/<id>, HEAD|GET|POST /v1/displayImage/<kind>/yahoo/<id>.
// A POST's _method parameter names PUT or DELETE. Errors are {error: {code, detail, description}} (code as text)
// or {errCode, errDetail}. Presence states: 0 available, 2 busy, 999 away, -1 offline or invisible.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import gateway.ImpsState.ImpsException;
import gateway.ImpsState.Notice;
import gateway.ImpsState.Presence;
import gateway.ImpsState.Session;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

final class YahooRest {

    static final String PREFIX = "/yahoo";

    /** A failed call: its JSON error reply. */
    private static final class Failure extends Exception {
        private static final long serialVersionUID = 1L;
        final Object json;
        Failure(Object json) { super(String.valueOf(json)); this.json = json; }
    }

    private static final class YSession {
        final Session session;
        final String crumb;
        int seq;
        YSession(Session session, String crumb) { this.session = session; this.crumb = crumb; }
    }

    private record Image(byte[] data, String type, String checksum) {}

    private final ImpsState state;
    private final Map<String, String> pwTokens = new HashMap<>(), cookies = new HashMap<>();   // token / Y cookie -> user
    private final Map<String, YSession> sessions = new HashMap<>();
    private final Map<String, Image> images = new HashMap<>();

    YahooRest(ImpsState state) { this.state = state; }

    static boolean accepts(String rawPath) {
        String p = strip(rawPath);
        return p.startsWith("/v1/") || p.startsWith("/config/");
    }

    private static String strip(String path) {
        return path != null && path.startsWith(PREFIX + "/") ? path.substring(PREFIX.length()) : path == null ? "" : path;
    }

    // ---- HTTP ----

    synchronized void exchange(HttpExchange ex, boolean log) throws IOException {
        String raw = ex.getRequestURI().getRawPath(), path = strip(raw);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String method = q.containsKey("_method") ? q.get("_method").toUpperCase(Locale.ROOT) : ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = (host == null ? "127.0.0.1" : host) + (raw.startsWith(PREFIX + "/") ? PREFIX : "");
        Object reply;
        int code = 200;
        try {
            reply = route(ex, method, path, q, body, base);
        } catch (Failure f) {
            reply = f.json;
        } catch (ImpsException e) {
            reply = e.code == 604 || e.code == 600 ? error(28, e.getMessage()) : e.code == 531 ? error(3, e.getMessage())
                    : e.code == 532 ? error(2, e.getMessage()) : e.code == 402 ? errCode(1002, e.getMessage()) : error(4, e.getMessage());
        }
        if (reply instanceof Integer status) { code = status; reply = new byte[0]; }   // a bare status (HEAD, image not found)
        byte[] out = reply instanceof byte[] b ? b : reply instanceof String s ? s.getBytes(StandardCharsets.UTF_8)
                : Json.write(reply).getBytes(StandardCharsets.UTF_8);
        if (!(reply instanceof byte[]) && !ex.getResponseHeaders().containsKey("Content-Type"))
            ex.getResponseHeaders().set("Content-Type", reply instanceof String ? "text/plain;charset=utf-8" : "application/json;charset=utf-8");
        if (log) System.err.println("Y> " + method + " " + path + " " + q + (body.length > 0 && body.length < 2000
                ? " " + new String(body, StandardCharsets.UTF_8) : "") + "\nY< " + code + " " + (reply instanceof byte[] ? out.length + " bytes"
                : new String(out, StandardCharsets.UTF_8).trim()));
        boolean none = out.length == 0 || method.equals("HEAD");
        ex.sendResponseHeaders(code, none ? -1 : out.length);
        if (!none) try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    /** Query parameters, %XX-decoded as UTF-8 ('+' stays a plus: the client escapes it as %2B). */
    static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) out.putIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return out;
    }

    static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && HexFormat.isHexDigit(s.charAt(i + 1)) && HexFormat.isHexDigit(s.charAt(i + 2))) {
                b.write(HexFormat.fromHexDigits(s, i + 1, i + 3));
                i += 2;
            } else b.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    static Map<String, Object> error(int code, String description) {
        return Map.of("error", Json.obj("code", String.valueOf(code), "detail", description, "description", description));
    }

    static Map<String, Object> errCode(int code, String detail) { return Json.obj("errCode", code, "errDetail", detail); }

    /** The user of the request's Y cookie (the cookie login's "Y=... T=..."). */
    private String cookieUser(HttpExchange ex) throws Failure {
        for (String y : Gateway.cookies(ex.getRequestHeaders(), "Y")) if (cookies.containsKey(y)) return cookies.get(y);
        throw new Failure(error(4, "Invalid cookie"));
    }

    /** The session of sid, checked against the crumb and the cookie; the call keeps it alive. */
    private YSession session(HttpExchange ex, Map<String, String> q) throws Failure, ImpsException {
        YSession ys = sessions.get(q.get("sid"));
        if (ys == null || !ys.crumb.equals(q.get("c"))) throw new Failure(error(28, "Invalid session or crumb"));
        if (!cookieUser(ex).equals(ys.session.user.id)) throw new Failure(errCode(1003, "Cookie of another user"));
        try {
            state.session(ys.session.id);
        } catch (ImpsException e) {
            sessions.remove(q.get("sid"));
            throw new Failure(error(28, "Session expired"));
        }
        return ys;
    }

    private static Map<String, Object> body(byte[] body) throws Failure {
        try {
            Object o = Json.parse(new String(body, StandardCharsets.UTF_8));
            if (o instanceof Map<?, ?> m) {
                @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) m;
                return map;
            }
        } catch (RuntimeException e) { /* below */ }
        throw new Failure(errCode(1002, "A JSON object was expected"));
    }

    // ---- calls ----

    private Object route(HttpExchange ex, String method, String path, Map<String, String> q, byte[] body, String base)
            throws Failure, ImpsException {
        String[] seg = path.substring(1).split("/");
        switch (path) {
            case "/config/pwtoken_get": {   // password -> token
                String login = q.getOrDefault("login", "");
                if (!state.checkPassword(login, q.getOrDefault("passwd", ""))) return "100\r\n";
                String token = state.hex(16);
                pwTokens.put(token, state.user(login).id);
                return "0\r\nmblclt016=" + token + "\r\n";
            }
            case "/config/pwtoken_login": {   // token -> the Y and T cookies
                String user = pwTokens.get(q.getOrDefault("token", ""));
                if (user == null) return "100\r\n";
                String y = state.hex(12);
                cookies.put(y, user);
                return "0\r\nY=" + y + "\r\nT=" + state.hex(12) + "\r\n";
            }
            case "/v1/session": {
                if (method.equals("DELETE")) {   // sign out
                    YSession ys = session(ex, q);
                    sessions.remove(q.get("sid"));
                    state.logout(ys.session);
                    return Json.obj();
                }
                Session s = state.login(cookieUser(ex), null);
                YSession ys = new YSession(s, state.hex(8));
                sessions.put(s.id, ys);
                List<String> all = new ArrayList<>();   // watch every listed contact: changes come as notifications
                for (String list : state.listIds(s)) all.addAll(state.targets(s, null, list));
                state.subscribe(s, all, ImpsState.DEFAULT_ATTRS);
                return Json.obj("sessionId", s.id, "crumb", ys.crumb, "primaryLoginId", s.user.id, "server", base);
            }
            case "/v1/groups":
                return groups(session(ex, q));
            case "/v1/presence": {
                YSession ys = session(ex, q);
                if (method.equals("PUT") || method.equals("POST")) {   // own status and status text
                    Map<String, Object> b = body(body);
                    int ps = b.get("presenceState") instanceof Number n ? n.intValue() : 0;
                    Map<String, Object> attrs = new LinkedHashMap<>();
                    if (ps != -1) attrs.put("UA", ps == 0 ? "AV" : ps == 2 ? "DI" : ps == 99 && b.get("customDNDStatus") instanceof Number d
                            ? (d.intValue() == 1 ? "DI" : "AV") : "NA");
                    if (b.get("presenceMessage") != null) attrs.put("CT", String.valueOf(b.get("presenceMessage")));
                    state.updatePresence(ys.session, attrs);
                    state.setInvisible(ys.session, ps == -1);
                    return Json.obj();
                }
                Map<String, Object> own = Json.obj("presenceState", state.invisible(ys.session) ? -1
                        : presenceState(new Presence(ys.session.user.id, true, ys.session.user.presence)));
                if (ys.session.user.presence.get("CT") != null) own.put("presenceMessage", String.valueOf(ys.session.user.presence.get("CT")));
                return own;
            }
            case "/v1/notifications":
                return notifications(session(ex, q), q);
            case "/v1/ignorelist": {
                YSession ys = session(ex, q);
                if (method.equals("GET")) {
                    List<String> ids = state.blocked(ys.session);
                    Map<String, Object> user = Json.obj();   // the reader takes every value of one "ignoredUser" object
                    for (int i = 0; i < ids.size(); i++) user.put(i == 0 ? "id" : "id" + i, ids.get(i));
                    return Json.obj("ignoredUsers", ids.isEmpty() ? Json.obj() : Json.obj("ignoredUser", user),
                            "start", "0", "count", String.valueOf(ids.size()), "total", String.valueOf(ids.size()));
                }
                List<String> ids = new ArrayList<>();   // {"ignoredUsers":[{"ignoredUser":{"id":...}}, ...]}
                if (body(body).get("ignoredUsers") instanceof List<?> l) for (Object o : l)
                    if (o instanceof Map<?, ?> m && m.get("ignoredUser") instanceof Map<?, ?> u && u.get("id") != null) ids.add(String.valueOf(u.get("id")));
                if (ids.isEmpty()) throw new Failure(errCode(1002, "No ignoredUser id"));
                boolean remove = method.equals("DELETE");
                state.block(ys.session, remove ? List.of() : ids, remove ? ids : List.of(), null);
                return Json.obj();
            }
        }
        if (seg.length == 4 && seg[1].equals("message") && seg[2].equals("yahoo")) {   // send a message
            YSession ys = session(ex, q);
            Object text = body(body).get("message");
            state.sendMessage(ys.session, decode(seg[3]), text == null ? "" : String.valueOf(text));
            return Json.obj();
        }
        if (seg.length == 6 && seg[1].equals("group") && seg[3].equals("contact") && seg[4].equals("yahoo")) {   // add / remove
            YSession ys = session(ex, q);
            String list = ys.session.user.id + "/" + decode(seg[2]), id = decode(seg[5]);
            boolean remove = method.equals("DELETE");
            state.manageList(ys.session, list, remove ? Map.of() : Map.of(id, ""), remove ? List.of(id) : List.of());
            return Json.obj();
        }
        if (seg.length == 4 && seg[1].equals("buddyrequest") && seg[2].equals("yahoo")) {   // answer an authorisation request
            state.authorise(session(ex, q).session, decode(seg[3]), !method.equals("DELETE"));
            return Json.obj();
        }
        if (seg.length == 5 && seg[1].equals("displayImage") && seg[3].equals("yahoo"))
            return displayImage(ex, method, decode(seg[4]), body, base);
        throw new Failure(errCode(1001, "No such resource: " + path));
    }

    /** The user's lists as groups, each contact with its nickname and, where the user may see it, presence. */
    private Object groups(YSession ys) throws ImpsException {
        Session s = ys.session;
        List<Object> groups = new ArrayList<>();
        for (String list : state.listIds(s)) {
            Map<String, String> members = state.manageList(s, list, Map.of(), List.of());
            Map<String, Presence> seen = new HashMap<>();
            for (Presence p : state.getPresence(s, new ArrayList<>(members.keySet()))) seen.put(p.user(), p);
            List<Object> contacts = new ArrayList<>();
            members.forEach((id, nick) -> {
                Map<String, Object> c = Json.obj("id", id, "addressbook", Json.obj("nickname", nick));
                if (seen.containsKey(id)) c.put("presence", presence(seen.get(id)));
                contacts.add(Json.obj("contact", c));
            });
            groups.add(Json.obj("group", Json.obj("name", list.substring(list.indexOf('/') + 1), "contacts", contacts)));
        }
        return Json.obj("groups", groups);
    }

    static int presenceState(Presence p) {
        if (!p.online()) return -1;
        Object ua = p.attrs().get("UA");
        return "DI".equals(ua) ? 2 : "NA".equals(ua) ? 999 : 0;
    }

    private static Map<String, Object> presence(Presence p) {
        Map<String, Object> out = Json.obj("presenceState", presenceState(p));
        if (p.online() && p.attrs().get("CT") != null) out.put("presenceMessage", String.valueOf(p.attrs().get("CT")));
        if (p.online() && p.attrs().get("CF") instanceof List<?> cf)   // ((CT, MP)) is a phone
            out.put("clientType", cf.contains(List.of("CT", "MP")) ? "mobile" : "desktop");
        return out;
    }

    /** What waits for the session, each response with the next sequence number; messages count as delivered. */
    private Object notifications(YSession ys, Map<String, String> q) throws Failure, ImpsException {
        Session s = ys.session;
        try { ys.seq = Math.max(ys.seq, Integer.parseInt(q.getOrDefault("seq", "0"))); } catch (NumberFormatException e) { /* keep */ }
        List<Object> responses = new ArrayList<>();
        for (Notice n : state.poll(s.id)) {
            switch (n.kind) {
                case NEW_MESSAGE -> {
                    responses.add(Json.obj("message", Json.obj("sequence", ys.seq++, "sender", n.sender, "receiver", s.user.id,
                            "msg", n.text, "timeStamp", System.currentTimeMillis() / 1000)));
                    state.delivered(s, n.messageId);
                }
                case PRESENCE -> {
                    for (Presence p : n.presence) responses.add(p.online()
                            ? Json.obj("buddyStatus", Json.obj("sequence", ys.seq++, "sender", p.user(), "presenceState", presenceState(p),
                                    "presenceMessage", p.attrs().get("CT") == null ? "" : String.valueOf(p.attrs().get("CT"))))
                            : Json.obj("logOff", Json.obj("sequence", ys.seq++, "buddy", p.user())));
                }
                case AUTH_REQUEST -> responses.add(Json.obj("buddyAuthorize", Json.obj("sequence", ys.seq++, "sender", n.watcher,
                        "receiver", s.user.id)));
                case DISCONNECT -> {
                    sessions.remove(s.id);
                    throw new Failure(error(28, n.description));
                }
                default -> { /* no Yahoo form */ }
            }
        }
        return Json.obj("responses", responses);
    }

    /** HEAD names the image's URL (X-Yahoo-Msgr-ImageUrl), GET fetches it, POST (setImage) stores the signed-in user's. */
    private Object displayImage(HttpExchange ex, String method, String id, byte[] body, String base) throws Failure, ImpsException {
        String user = state.user(id).id;
        String url = "http://" + base + "/v1/displayImage/custom/yahoo/" + user;
        if (method.equals("POST")) {
            if (!cookieUser(ex).equals(user)) throw new Failure(errCode(1003, "Not your image"));
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Image img;
            try {
                img = new Image(body, type == null ? "image/png" : type, HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(body)));
            } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
            images.put(user, img);
            ex.getResponseHeaders().set("x-yahoo-msgr-imageurl", url);
            ex.getResponseHeaders().set("x-yahoo-msgr-ichecksum", img.checksum());
            return new byte[0];
        }
        Image img = images.get(user);
        if (img == null) return 404;
        ex.getResponseHeaders().set("X-Yahoo-Msgr-ImageUrl", url);
        ex.getResponseHeaders().set("x-yahoo-msgr-ichecksum", img.checksum());
        ex.getResponseHeaders().set("Content-Type", img.type());
        return method.equals("HEAD") ? 200 : img.data();
    }

    // ---- JSON ----

    /** Just enough JSON: objects as LinkedHashMap, arrays as List, numbers as Long or Double. */
    static final class Json {
        static Map<String, Object> obj(Object... kv) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
            return m;
        }

        static String write(Object o) {
            if (o == null) return "null";
            if (o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            if (o instanceof Map<?, ?> m) {
                StringJoiner j = new StringJoiner(",", "{", "}");
                m.forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
                return j.toString();
            }
            if (o instanceof Collection<?> c) {
                StringJoiner j = new StringJoiner(",", "[", "]");
                for (Object v : c) j.add(write(v));
                return j.toString();
            }
            StringBuilder b = new StringBuilder("\"");
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return b.append('"').toString();
        }

        static Object parse(String s) {
            int[] pos = {0};
            Object v = value(s, pos);
            if (skip(s, pos) < s.length()) throw new IllegalArgumentException("trailing text");
            return v;
        }

        private static int skip(String s, int[] pos) {
            while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
            return pos[0];
        }

        private static Object value(String s, int[] pos) {
            char c = s.charAt(skip(s, pos));
            if (c == '{' || c == '[') {
                boolean map = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                pos[0]++;
                if (s.charAt(skip(s, pos)) == (map ? '}' : ']')) { pos[0]++; return map ? m : l; }
                while (true) {
                    if (map) {
                        String k = (String) value(s, pos);
                        if (s.charAt(skip(s, pos)) != ':') throw new IllegalArgumentException("':' expected");
                        pos[0]++;
                        m.put(k, value(s, pos));
                    } else l.add(value(s, pos));
                    char e = s.charAt(skip(s, pos));
                    pos[0]++;
                    if (e == (map ? '}' : ']')) return map ? m : l;
                    if (e != ',') throw new IllegalArgumentException("',' expected");
                }
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                for (pos[0]++; s.charAt(pos[0]) != '"'; pos[0]++) {
                    char d = s.charAt(pos[0]);
                    if (d != '\\') { b.append(d); continue; }
                    d = s.charAt(++pos[0]);
                    switch (d) {
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u' -> { b.append((char) Integer.parseInt(s.substring(pos[0] + 1, pos[0] + 5), 16)); pos[0] += 4; }
                        default -> b.append(d);
                    }
                }
                pos[0]++;
                return b.toString();
            }
            int start = pos[0];
            while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
            String word = s.substring(start, pos[0]);
            switch (word) {
                case "null": return null;
                case "true": return true;
                case "false": return false;
            }
            return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
        }
    }
}
