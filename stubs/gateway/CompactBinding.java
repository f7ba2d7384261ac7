// Stand-in for the operator's IMPS gateway, for local runs and tests: the compact text binding
// (content type application/vnd.wv.csp.sms). One transaction per request, "WV11<code><txid> SI=<session>
// KEY=val ..."; values with a space or one of ,()=&" are quoted with doubled quotes, lists are "(a,b)".
// A reply holds one transaction, or for Polling the queued server transactions joined by '&'.
package gateway;

import gateway.ImpsState.ImpsException;
import gateway.ImpsState.Notice;
import gateway.ImpsState.Presence;
import gateway.ImpsState.Session;
import java.nio.charset.StandardCharsets;
import java.util.*;

final class CompactBinding implements Gateway.Binding {

    private final ImpsState state;
    private final String cirHost;
    private final int cirPort;

    CompactBinding(ImpsState state, String cirHost, int cirPort) {
        this.state = state;
        this.cirHost = cirHost;
        this.cirPort = cirPort;
    }

    public String contentType() { return "application/vnd.wv.csp.sms"; }

    public boolean accepts(String contentType, byte[] body) {
        String t = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        return t.contains("vnd.wv.csp.sms") || !t.contains("xml") && body.length > 2 && body[0] == 'W' && body[1] == 'V';
    }

    // ---- text form ----

    /** A parsed request: code, transaction id and fields (String or List values). */
    record Txn(String code, String txid, Map<String, Object> fields) {
        String str(String key) { Object v = fields.get(key); return v instanceof String s ? s : null; }
        List<String> strs(String key) {   // a single value or a flat list
            Object v = fields.get(key);
            List<String> out = new ArrayList<>();
            if (v instanceof String s && !s.isEmpty()) out.add(s);
            if (v instanceof List<?> l) for (Object o : l) if (o instanceof String s && !s.isEmpty()) out.add(s);
            return out;
        }
    }

    static Txn parse(String text) throws ImpsException {
        String s = text.trim();
        int sp = s.indexOf(' ');
        String head = sp < 0 ? s : s.substring(0, sp);
        if (head.length() < 6 || !head.regionMatches(true, 0, "WV1", 0, 3)) throw new ImpsException(400, "Bad request");
        Reader r = new Reader(sp < 0 ? "" : s.substring(sp + 1));
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String key; (key = r.key()) != null; ) fields.putIfAbsent(key, r.value());
        return new Txn(head.substring(4, 6).toUpperCase(Locale.ROOT), head.substring(6), fields);
    }

    private static final class Reader {
        final String s;
        int pos;
        Reader(String s) { this.s = s; }
        boolean more() { return pos < s.length(); }
        char peek() { return s.charAt(pos); }

        /** The next key, or null at the end or at a '&' (a further transaction is ignored). */
        String key() {
            while (more() && (peek() == ' ' || peek() == ',' || peek() == '\r' || peek() == '\n')) pos++;
            int start = pos;
            while (more() && peek() != '=' && peek() != '&') pos++;
            if (!more() || peek() == '&') return null;
            return s.substring(start, pos++).trim();
        }

        Object value() {
            if (!more()) return "";
            if (peek() == '(') {
                pos++;
                List<Object> list = new ArrayList<>();
                if (more() && peek() == ')') { pos++; return list; }
                while (true) {
                    list.add(value());
                    if (!more()) return list;           // unclosed list: keep what was read
                    char c = s.charAt(pos++);
                    if (c == ')') return list;
                }
            }
            StringBuilder b = new StringBuilder();
            if (peek() == '"') {
                pos++;
                while (more()) {
                    char c = s.charAt(pos++);
                    if (c == '"' && (!more() || peek() != '"')) return b.toString();
                    if (c == '"') pos++;
                    b.append(c);
                }
                return b.toString();
            }
            while (more() && ",) &".indexOf(peek()) < 0) b.append(s.charAt(pos++));
            return b.toString();
        }
    }

    static String encode(Object v) {
        if (v instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "(", ")");
            for (Object o : l) j.add(encode(o));
            return j.toString();
        }
        String s = String.valueOf(v);
        boolean quote = s.isEmpty();
        for (char c : s.toCharArray()) quote |= c <= ' ' || "\",()=&".indexOf(c) >= 0;
        return quote ? '"' + s.replace("\"", "\"\"") + '"' : s;
    }

    /** One reply transaction: header, SI when known, then key/value pairs (null values left out). */
    static String reply(String code, String txid, String session, Object... keyValues) {
        StringBuilder b = new StringBuilder("WV11").append(code).append(txid);
        if (session != null) b.append(" SI=").append(session);
        for (int i = 0; i < keyValues.length; i += 2)
            if (keyValues[i + 1] != null) b.append(' ').append(keyValues[i]).append('=').append(encode(keyValues[i + 1]));
        return b.toString();
    }

    static Object status(int code, String description) {
        return code == 200 ? "200" : List.of(String.valueOf(code), description);
    }

    static final Object OK = status(200, "OK");

    static String wv(String id) { return "wv:" + id; }

    // ---- transactions ----

    public byte[] handle(byte[] body) {
        return handle(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
    }

    String handle(String body) {
        Txn t;
        try {
            t = parse(body);
        } catch (ImpsException e) {
            return reply("ST", "0", null, "ST", status(e.code, e.getMessage()));
        }
        String sid = t.str("SI");
        try {
            return answer(t, sid);
        } catch (ImpsException e) {
            if (t.code.equals("ST")) return "";
            return reply(t.code.equals("LR") ? "RL" : "ST", t.txid, t.code.equals("LR") ? null : sid,
                    "ST", status(e.code, e.getMessage()));
        }
    }

    private String answer(Txn t, String sid) throws ImpsException {
        String tx = t.txid;
        switch (t.code) {
            case "LR": {   // Login -> RL
                Session s = state.login(t.str("UI"), t.str("PW") == null ? "" : t.str("PW"), t.str("TL"));
                return reply("RL", tx, s.id, "ST", OK, "KA", String.valueOf(s.keepAlive));
            }
            case "PO": {   // Polling -> the queued server transactions, or a Status
                List<Notice> queued = state.poll(sid);
                if (queued.isEmpty()) return reply("ST", tx, sid, "ST", OK);
                StringJoiner j = new StringJoiner("&");
                for (Notice n : queued) j.add(render(n, sid));
                return j.toString();
            }
            case "ST":     // the client's Status answering a PN or PR: nothing to reply
                state.session(sid);
                return "";
        }
        Session s = state.session(sid);
        switch (t.code) {
            case "OR":     // Logout -> Disconnect
                state.logout(s);
                return reply("DI", tx, sid, "ST", OK);
            case "KA":     // KeepAlive -> AK
                return reply("AK", tx, sid, "ST", OK, "KA", String.valueOf(state.keepAlive(s, t.str("TL"))));
            case "SQ": {   // Service -> QS: the requested functions this gateway has (no groups)
                Object rf = t.fields.get("RF");
                return reply("QS", tx, sid, "ST", OK, "RF", rf == null ? null : agreed(rf));
            }
            case "CP": {   // ClientCapability -> PC: agreed capabilities; TCP CIR address when asked for
                List<Object> agreed = new ArrayList<>();
                boolean tcp = false;
                if (t.fields.get("CA") instanceof List<?> l) for (Object o : l) {
                    if (!(o instanceof List<?> p) || p.size() != 2) continue;
                    if ("SC".equals(p.get(0)) && !"ST".equals(p.get(1))) continue;   // only standalone TCP CIR
                    tcp |= "SC".equals(p.get(0));
                    agreed.add(p);
                }
                if (tcp) { agreed.add(List.of("TA", cirHost)); agreed.add(List.of("TP", String.valueOf(cirPort))); }
                return reply("PC", tx, sid, "ST", OK, "CA", agreed);
            }
            case "GL": {   // GetList -> LG
                List<Object> ids = new ArrayList<>();
                for (String id : state.listIds(s)) ids.add(wv(id));
                return reply("LG", tx, sid, "ST", OK, "CL", ids, "DC", wv(s.user.defaultList()));
            }
            case "LM": {   // ListManage -> ML with the list's nicknames
                Map<String, String> add = new LinkedHashMap<>();
                if (t.fields.get("AN") instanceof List<?> l) for (Object o : l) {
                    if (o instanceof List<?> p && p.size() == 2) add.put(String.valueOf(p.get(1)), String.valueOf(p.get(0)));
                    else if (o instanceof String id && !id.isEmpty()) add.put(id, "");
                }
                Map<String, String> list = state.manageList(s, t.str("CL"), add, t.strs("RN"));
                List<Object> nicks = new ArrayList<>();
                list.forEach((id, nick) -> nicks.add(List.of(nick, wv(id))));
                return reply("ML", tx, sid, "ST", OK, "UN", nicks.isEmpty() ? null : nicks);
            }
            case "UP": {   // UpdatePresence: UV=((name,value),...)
                Map<String, Object> attrs = new LinkedHashMap<>();
                if (t.fields.get("UV") instanceof List<?> l) for (Object o : l)
                    if (o instanceof List<?> p && p.size() == 2 && p.get(0) instanceof String name) attrs.put(name, p.get(1));
                state.updatePresence(s, attrs);
                return reply("ST", tx, sid, "ST", OK);
            }
            case "SB":     // SubscribePresence
                state.subscribe(s, state.targets(s, t.str("UI"), t.str("CL")), attrs(t));
                return reply("ST", tx, sid, "ST", OK);
            case "PS":     // UnsubscribePresence
                state.unsubscribe(s, state.targets(s, t.str("UI"), t.str("CL")));
                return reply("ST", tx, sid, "ST", OK);
            case "GP": {   // GetPresence -> PG
                List<Presence> found = state.getPresence(s, state.targets(s, t.str("UI"), t.str("CL")));
                return reply("PG", tx, sid, "ST", OK, "PR", found.isEmpty() ? null : presence(found, attrs(t)));
            }
            case "SM": {   // SendMessage -> MS with the message id
                if (t.str("GI") != null) throw new ImpsException(800, "Group does not exist");
                if (t.str("UI") == null) throw new ImpsException(402, "Bad parameter: no recipient");
                String id = state.sendMessage(s, t.str("UI"), t.str("MC") == null ? "" : t.str("MC"));
                return reply("MS", tx, sid, "ST", OK, "MI", id);
            }
            case "MD":     // MessageDelivered (txid is the NewMessage's)
                state.delivered(s, t.str("MI"));
                return reply("ST", tx, sid, "ST", OK);
            case "GB": {   // GetBlockedList -> BG
                List<Object> ids = new ArrayList<>();
                for (String id : state.blocked(s)) ids.add(wv(id));
                return reply("BG", tx, sid, "ST", OK, "BU", state.blockListInUse(s) ? "T" : "F",
                        "BL", ids.isEmpty() ? null : ids);
            }
            case "BE": {   // BlockEntity: BL adds, UU removes, BU switches the block list on/off
                String inUse = t.str("BU");
                state.block(s, t.strs("BL"), t.strs("UU"), inUse == null ? null : "T".equals(inUse));
                return reply("ST", tx, sid, "ST", OK);
            }
            case "RP":     // PresenceAuth-User: UI, AC=T|F
                if (t.str("UI") == null) throw new ImpsException(402, "Bad parameter: no UserID");
                state.authorise(s, t.str("UI"), "T".equals(t.str("AC")));
                return reply("ST", tx, sid, "ST", OK);
            default:
                throw new ImpsException(501, "Not implemented: " + t.code);
        }
    }

    /** RF=(WV,(FF,IF,PF,GE)) -> the same tree without the functions this gateway lacks (groups). */
    private static Object agreed(Object rf) {
        if (!(rf instanceof List<?> l)) return Set.of("WV", "FF", "IF", "PF").contains(rf) ? rf : null;
        List<Object> out = new ArrayList<>();
        for (Object o : l) { Object a = agreed(o); if (a != null) out.add(a); }
        return out;
    }

    private static Set<String> attrs(Txn t) {
        List<String> ps = t.strs("PS");
        return ps.isEmpty() ? ImpsState.DEFAULT_ATTRS : new LinkedHashSet<>(ps);
    }

    /** PR=((wv:user,((OS,T),(UA,AV),(CT,text))),...): the wanted attributes; the status text CT goes with UA. */
    private static List<Object> presence(List<Presence> list, Set<String> want) {
        List<Object> out = new ArrayList<>();
        for (Presence p : list) {
            List<Object> attrs = new ArrayList<>();
            if (want.contains("OS")) attrs.add(List.of("OS", p.online() ? "T" : "F"));
            if (want.contains("UA") && !p.online()) attrs.add(List.of("UA", "NA"));
            if (p.online()) p.attrs().forEach((name, value) -> {
                if (ImpsState.wanted(want, name)) attrs.add(List.of(name, value));
            });
            out.add(List.of(wv(p.user()), attrs));
        }
        return out;
    }

    private static String render(Notice n, String sid) {
        switch (n.kind) {
            case NEW_MESSAGE:  return reply("NM", n.txid, sid, "MI", n.messageId, "SE", wv(n.sender), "MC", n.text);
            case PRESENCE:     return reply("PN", n.txid, sid, "PR", presence(n.presence, n.attrs));
            case AUTH_REQUEST: return reply("PR", n.txid, sid, "UI", wv(n.watcher));
            default:           return reply("DI", n.txid, sid, "ST", status(n.code, n.description));
        }
    }
}
