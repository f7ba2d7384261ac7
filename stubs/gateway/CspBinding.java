// Stand-in for the operator's IMPS gateway, for local runs and tests: the CSP 1.1 bindings WBXML
// (application/vnd.wv.csp.wbxml) and XML (application/vnd.wv.csp.xml), one instance each, over the same
// ImpsState as the compact binding. A request is a WV-CSP-Message whose Session holds the transactions; the
// reply holds their answers (TransactionMode Response, same TransactionID), or for Polling the queued server
// transactions (TransactionMode Request, their own ids). Replies name the session in SessionDescriptor
// (Inband + SessionID); a Login-Response goes Outband and carries the SessionID itself.
// Presence attributes are kept under the compact codes: OnlineStatus OS, UserAvailability UA (AV, DI, NA),
// StatusText CT, Alias AI, ClientInfo CF ((CT, MP|CO|PD|CL)).
package gateway;

import gateway.CspCodec.Node;
import gateway.ImpsState.ImpsException;
import gateway.ImpsState.Notice;
import gateway.ImpsState.Presence;
import gateway.ImpsState.Session;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;

final class CspBinding implements Gateway.Binding {

    /** The client's MD5 challenge login (its setting 142 = 1) answers a Nonce with 96 hex digits of DigestBytes:
     *  md5(nonce+password+SUFFIX), md5(nonce+password's letters and digits in lower case+SUFFIX), md5(nonce+client id+SALT). */
    static final String DIGEST_SUFFIX = "AOL Instant Messenger (SM)", CLIENT_SALT = "CLIENT_SALT_PLACEHOLDER";

    private static final Map<String, String> ATTRS = Map.of("OnlineStatus", "OS", "UserAvailability", "UA",
            "StatusText", "CT", "Alias", "AI", "ClientInfo", "CF");
    private static final Map<String, String> AVAILABILITY = Map.of("AVAILABLE", "AV", "DISCREET", "DI", "NOT_AVAILABLE", "NA");
    private static final Map<String, String> CLIENT_TYPES = Map.of("MOBILE_PHONE", "MP", "COMPUTER", "CO", "PDA", "PD", "CLI", "CL");

    private final ImpsState state;
    private final String cirHost;
    private final int cirPort;
    private final boolean wbxml;

    CspBinding(ImpsState state, String cirHost, int cirPort, boolean wbxml) {
        this.state = state;
        this.cirHost = cirHost;
        this.cirPort = cirPort;
        this.wbxml = wbxml;
    }

    public String contentType() { return wbxml ? "application/vnd.wv.csp.wbxml" : "application/vnd.wv.csp.xml"; }

    public boolean accepts(String contentType, byte[] body) {
        String t = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        if (wbxml) return t.contains("wbxml") || !t.contains("sms") && body.length > 0 && body[0] == 3;
        return t.contains("csp.xml") || !t.contains("sms") && !t.contains("wbxml") && new String(body, StandardCharsets.UTF_8).trim().startsWith("<");
    }

    public String show(byte[] body) {
        if (!wbxml) return new String(body, StandardCharsets.UTF_8).trim();
        try { return body.length == 0 ? "" : "[WBXML] " + CspCodec.toXml(CspCodec.decode(body)); }
        catch (RuntimeException e) { return "[WBXML, " + body.length + " bytes: " + e.getMessage() + "]"; }
    }

    // ---- message envelope ----

    static Node result(int code, String description) {
        return new Node("Result").add("Code", String.valueOf(code)).add("Description", description);
    }

    static Node status(int code, String description) { return new Node("Status").add(result(code, description)); }

    static Node ok(String primitive) { return new Node(primitive).add(result(200, "OK")); }

    static Node transaction(String mode, String txid, Node primitive) {
        return new Node("Transaction")
                .add(new Node("TransactionDescriptor").add("TransactionMode", mode).add("TransactionID", txid))
                .add(new Node("TransactionContent").ns(CspCodec.TRC).add(primitive));
    }

    /** The reply message: Inband with the session id, or Outband without one. */
    static Node message(String sid, List<Node> transactions) {
        Node session = new Node("Session").add(new Node("SessionDescriptor")
                .add("SessionType", sid == null ? "Outband" : "Inband").add("SessionID", sid));
        transactions.forEach(session::add);
        return new Node("WV-CSP-Message").ns(CspCodec.CSP).add(session);
    }

    private byte[] out(Node message) {
        return wbxml ? CspCodec.encode(message) : CspCodec.toXml(message).getBytes(StandardCharsets.UTF_8);
    }

    static String wv(String id) { return "wv:" + id; }

    private static List<Node> one(String txid, Node primitive) { return List.of(transaction("Response", txid, primitive)); }

    private static String need(Node p, String name) throws ImpsException {
        String v = p.text(name);
        if (v == null || v.isEmpty()) throw new ImpsException(402, "Bad parameter: no " + name);
        return v;
    }

    // ---- transactions ----

    public byte[] handle(byte[] body) {
        Node msg;
        try {
            msg = wbxml ? CspCodec.decode(body) : CspCodec.parseXml(body);
        } catch (IOException | RuntimeException e) {
            return out(message(null, one("0", status(400, "Bad request: " + e.getMessage()))));
        }
        Node session = msg.child("Session"), descriptor = session == null ? null : session.child("SessionDescriptor");
        String sid = descriptor == null ? null : descriptor.text("SessionID"), replySid = sid;
        List<Node> replies = new ArrayList<>();
        if (session != null) for (Node t : session.kids) {
            if (!t.name.equals("Transaction")) continue;
            Node descr = t.child("TransactionDescriptor"), content = t.child("TransactionContent");
            String tx = descr == null || descr.text("TransactionID") == null ? "0" : descr.text("TransactionID");
            Node p = content == null || content.kids.isEmpty() ? null : content.kids.get(0);
            if (p == null) { replies.addAll(one(tx, status(400, "Bad request: no primitive"))); continue; }
            if (p.name.equals("Login-Request")) replySid = null;
            try {
                replies.addAll(answer(p, tx, sid));
            } catch (ImpsException e) {
                if (p.name.equals("Status")) continue;
                replies.addAll(one(tx, p.name.equals("Login-Request")
                        ? new Node("Login-Response").add(result(e.code, e.getMessage())) : status(e.code, e.getMessage())));
            }
        }
        if (session == null) replies.addAll(one("0", status(400, "Bad request: no Session")));
        return replies.isEmpty() ? new byte[0] : out(message(replySid, replies));
    }

    private List<Node> answer(Node p, String tx, String sid) throws ImpsException {
        switch (p.name) {
            case "Login-Request":
                return one(tx, login(p));
            case "Polling-Request": {   // the queued server transactions, or a Status
                List<Notice> queued = state.poll(sid);
                if (queued.isEmpty()) return one(tx, status(200, "OK"));
                List<Node> out = new ArrayList<>();
                for (Notice n : queued) out.add(transaction("Request", n.txid, render(n)));
                return out;
            }
            case "Status":              // the client's answer to a server transaction: nothing to reply
                state.session(sid);
                return List.of();
        }
        Session s = state.session(sid);
        switch (p.name) {
            case "Logout-Request":
                state.logout(s);
                return one(tx, new Node("Disconnect").add(result(200, "OK")));
            case "KeepAlive-Request":
                return one(tx, ok("KeepAlive-Response")
                        .add("KeepAliveTime", String.valueOf(state.keepAlive(s, p.text("TimeToLive")))));
            case "Service-Request": {   // the asked features this gateway has (no groups)
                Node asked = p.find("WVCSPFeat"), ours = new Node("WVCSPFeat"), agreed = new Node("WVCSPFeat");
                for (String f : List.of("FundamentalFeat", "PresenceFeat", "IMFeat")) {
                    ours.add(new Node(f));
                    if (asked == null || asked.child(f) != null) agreed.add(new Node(f));
                }
                return one(tx, ok("Service-Response").add(p.find("ClientID")).add(new Node("Functions").add(agreed))
                        .add("T".equals(p.text("AllFunctionsRequest")) ? new Node("AllFunctions").add(ours) : null));
            }
            case "ClientCapability-Request": {   // the offered capabilities; of the CIR methods only standalone TCP
                Node agreed = new Node("CapabilityList"), asked = p.find("CapabilityList");
                boolean tcp = false;
                if (asked != null) for (Node c : asked.kids) {
                    if (c.name.equals("SupportedCIRMethod") && !"STCP".equals(c.text)) continue;
                    tcp |= c.name.equals("SupportedCIRMethod");
                    agreed.add(c);
                }
                if (tcp) agreed.add("TCPAddress", cirHost).add("TCPPort", String.valueOf(cirPort));
                return one(tx, ok("ClientCapability-Response").add(p.find("ClientID")).add(agreed));
            }
            case "GetList-Request": {
                Node r = ok("GetList-Response");
                for (String id : state.listIds(s)) r.add("ContactList", wv(id));
                return one(tx, r.add("DefaultContactList", wv(s.user.defaultList())));
            }
            case "CreateList-Request": {
                String list = need(p, "ContactList");
                state.createList(s, list);
                Node nicks = p.child("NickList");
                if (nicks != null) state.manageList(s, list, nicks(nicks), List.of());
                return one(tx, status(200, "OK"));
            }
            case "DeleteList-Request":
                state.deleteList(s, need(p, "ContactList"));
                return one(tx, status(200, "OK"));
            case "ListManage-Request": {   // AddNickList / RemoveNickList; the reply lists the whole list
                Node add = p.child("AddNickList"), remove = p.child("RemoveNickList");
                List<String> gone = new ArrayList<>();
                if (remove != null) for (Node u : remove.all("UserID")) gone.add(u.text);
                Map<String, String> list = state.manageList(s, need(p, "ContactList"),
                        add == null ? Map.of() : nicks(add), gone);
                Node r = new Node("NickList");
                list.forEach((id, nick) -> r.add(new Node("NickName").add("Name", nick).add("UserID", wv(id))));
                return one(tx, ok("ListManage-Response").add(r));
            }
            case "UpdatePresence-Request":
                state.updatePresence(s, published(p));
                return one(tx, status(200, "OK"));
            case "SubscribePresence-Request":
                state.subscribe(s, targets(s, p), wanted(p));
                return one(tx, status(200, "OK"));
            case "UnsubscribePresence-Request":
                state.unsubscribe(s, targets(s, p));
                return one(tx, status(200, "OK"));
            case "GetPresence-Request": {
                Set<String> want = wanted(p);
                Node r = ok("GetPresence-Response");
                for (Presence x : state.getPresence(s, targets(s, p))) r.add(presence(x, want));
                return one(tx, r);
            }
            case "PresenceAuth-User":
                state.authorise(s, need(p, "UserID"), "T".equals(p.text("Acceptance")));
                return one(tx, status(200, "OK"));
            case "SendMessage-Request": {
                Node to = p.find("Recipient");
                if (to != null && to.find("GroupID") != null) throw new ImpsException(800, "Group does not exist");
                if (to == null || to.text("UserID") == null) throw new ImpsException(402, "Bad parameter: no recipient");
                String text = p.text("ContentData");
                String id = state.sendMessage(s, to.text("UserID"), text == null ? "" : text);
                return one(tx, ok("SendMessage-Response").add("MessageID", id));
            }
            case "MessageDelivered":   // sent with the NewMessage's transaction id
                state.delivered(s, need(p, "MessageID"));
                return one(tx, status(200, "OK"));
            case "GetBlockedList-Request": {
                Node users = new Node("EntityList");
                for (String id : state.blocked(s)) users.add("UserID", wv(id));
                return one(tx, ok("GetBlockedList-Response").add(new Node("BlockList")
                        .add("InUse", state.blockListInUse(s) ? "T" : "F").add(users.kids.isEmpty() ? null : users)));
            }
            case "BlockEntity-Request": {   // BlockList: InUse, AddList and RemoveList of UserIDs
                Node list = p.child("BlockList");
                if (list == null) throw new ImpsException(402, "Bad parameter: no BlockList");
                String inUse = list.text("InUse");
                state.block(s, ids(list.child("AddList")), ids(list.child("RemoveList")), inUse == null ? null : "T".equals(inUse));
                return one(tx, status(200, "OK"));
            }
            default:
                throw new ImpsException(501, "Not implemented: " + p.name);
        }
    }

    /** Login with Password, with DigestBytes answering a Nonce, or (DigestSchema, no password) asking for a Nonce. */
    private Node login(Node p) throws ImpsException {
        String user = need(p, "UserID"), ttl = p.text("TimeToLive"), password = p.text("Password"), digest = p.text("DigestBytes");
        Session s;
        if (password != null && !password.isEmpty()) s = state.login(user, password, ttl);
        else if (digest != null && !digest.isEmpty()) {
            Node client = p.child("ClientID");
            String clientId = client == null || client.text("URL") == null ? "" : client.text("URL");
            s = state.login(user, (pw, nonce) -> digestFits(digest, pw, nonce, clientId), ttl);
        } else if (p.child("DigestSchema") != null)
            return new Node("Login-Response").add(result(401, "Unauthorized: answer the challenge"))
                    .add("Nonce", state.challenge(user)).add("DigestSchema", "MD5");
        else s = state.login(user, "", ttl);
        return ok("Login-Response").add("SessionID", s.id).add("KeepAliveTime", String.valueOf(s.keepAlive));
    }

    static boolean digestFits(String digest, String password, String nonce, String clientId) {
        String d = digest.trim().toLowerCase(Locale.ROOT);
        if (d.length() != 96) return false;
        StringBuilder simple = new StringBuilder();
        for (char c : password.toCharArray()) if (c < 128 && Character.isLetterOrDigit(c)) simple.append(Character.toLowerCase(c));
        return (d.startsWith(md5(nonce + password + DIGEST_SUFFIX)) || d.substring(32, 64).equals(md5(nonce + simple + DIGEST_SUFFIX)))
                && d.substring(64).equals(md5(nonce + clientId + CLIENT_SALT));
    }

    /** MD5 in lower-case hex of the low byte of each char, as the client hashes. */
    static String md5(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) b[i] = (byte) s.charAt(i);
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b)); }
        catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /** NickName(Name, UserID) and bare UserID entries -> (contact -> nickname). */
    private static Map<String, String> nicks(Node list) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Node k : list.kids) {
            if (k.name.equals("NickName") && k.text("UserID") != null) out.put(k.text("UserID"), k.text("Name") == null ? "" : k.text("Name"));
            else if (k.name.equals("UserID") && k.text != null) out.put(k.text, "");
        }
        return out;
    }

    private static List<String> ids(Node list) {
        List<String> out = new ArrayList<>();
        if (list != null) for (Node u : list.all("UserID")) if (u.text != null && !u.text.isEmpty()) out.add(u.text);
        return out;
    }

    /** The users named by UserID elements and by ContactList elements, which the client also fills with user ids. */
    private List<String> targets(Session s, Node p) throws ImpsException {
        Set<String> out = new LinkedHashSet<>();
        List<Node> users = p.all("UserID"), lists = p.all("ContactList");
        if (users.isEmpty() && lists.isEmpty()) throw new ImpsException(402, "Bad parameter: UserID or ContactList needed");
        for (Node u : users) out.addAll(state.targets(s, u.text, null));
        for (Node c : lists) {
            try {
                out.addAll(state.targets(s, null, c.text));
            } catch (ImpsException e) {
                if (e.code != 700) throw e;
                out.addAll(state.targets(s, c.text, null));
            }
        }
        return new ArrayList<>(out);
    }

    // ---- presence ----

    /** The attribute codes a PresenceSubList names; an empty or missing one means all of them. */
    private static Set<String> wanted(Node p) {
        Set<String> out = new LinkedHashSet<>();
        Node list = p.find("PresenceSubList");
        if (list != null) for (Node a : list.kids) if (ATTRS.containsKey(a.name)) out.add(ATTRS.get(a.name));
        return out.isEmpty() ? new LinkedHashSet<>(ATTRS.values()) : out;
    }

    /** UpdatePresence's PresenceSubList -> compact attributes (OnlineStatus is the session's own). */
    private static Map<String, Object> published(Node p) {
        Map<String, Object> attrs = new LinkedHashMap<>();
        Node list = p.find("PresenceSubList");
        if (list != null) for (Node a : list.kids) {
            String code = ATTRS.get(a.name);
            if (code == null || code.equals("OS") || "F".equals(a.text("Qualifier"))) continue;
            String v = code.equals("CF") ? a.text("ClientType") : a.text("PresenceValue");
            if (v == null) continue;
            if (code.equals("CF")) attrs.put(code, List.of(List.of("CT", CLIENT_TYPES.getOrDefault(v, v))));
            else attrs.put(code, code.equals("UA") ? AVAILABILITY.getOrDefault(v, v) : v);
        }
        return attrs;
    }

    private static String key(Map<String, String> map, String value) {
        for (Map.Entry<String, String> e : map.entrySet()) if (e.getValue().equals(value)) return e.getKey();
        return value;
    }

    private static Node value(String name, String v) { return new Node(name).add("Qualifier", "T").add("PresenceValue", v); }

    private static Node presence(Presence p, Set<String> want) {
        Node sub = new Node("PresenceSubList").ns(CspCodec.PA);
        if (want.contains("OS")) sub.add(value("OnlineStatus", p.online() ? "T" : "F"));
        if (want.contains("UA") && !p.online()) sub.add(value("UserAvailability", "NOT_AVAILABLE"));
        if (p.online()) p.attrs().forEach((code, v) -> { if (ImpsState.wanted(want, code)) sub.add(attribute(code, v)); });
        return new Node("Presence").add("UserID", wv(p.user())).add(sub);
    }

    private static Node attribute(String code, Object v) {
        switch (code) {
            case "UA": return value("UserAvailability", key(AVAILABILITY, String.valueOf(v)));
            case "CT": return value("StatusText", String.valueOf(v));
            case "AI": return value("Alias", String.valueOf(v));
            case "CF":   // ((CT,MP),(DM,...),...) -> ClientInfo/ClientType
                if (v instanceof List<?> l) for (Object o : l)
                    if (o instanceof List<?> kv && kv.size() == 2 && "CT".equals(kv.get(0)))
                        return new Node("ClientInfo").add("Qualifier", "T").add("ClientType", key(CLIENT_TYPES, String.valueOf(kv.get(1))));
                return null;
            default: return null;   // no CSP 1.1 element for it here
        }
    }

    private static Node render(Notice n) {
        switch (n.kind) {
            case NEW_MESSAGE:
                return new Node("NewMessage").add("MessageID", n.messageId)
                        .add(new Node("MessageInfo").add("ContentType", "text/plain")
                                .add("ContentSize", String.valueOf(n.text.getBytes(StandardCharsets.UTF_8).length))
                                .add(new Node("Sender").add(new Node("User").add("UserID", wv(n.sender)))))
                        .add("ContentData", n.text);
            case PRESENCE: {
                Node r = new Node("PresenceNotification-Request");
                for (Presence p : n.presence) r.add(presence(p, n.attrs));
                return r;
            }
            case AUTH_REQUEST:
                return new Node("PresenceAuth-Request").add("UserID", wv(n.watcher));
            default:
                return new Node("Disconnect").add(result(n.code, n.description));
        }
    }
}
