// Stand-in for the operator's IMPS gateway, for local runs and tests: the CSP 1.1 bindings WBXML
// (application/vnd.wv.csp.wbxml) and XML (application/vnd.wv.csp.xml), one instance each, over the same
// ImpsState as the compact binding. A request is a WV-CSP-Message whose Session holds the transactions; the
// reply holds their answers (TransactionMode Response, same TransactionID), or for Polling the queued server
// transactions (TransactionMode Request, their own ids). Replies name the session in SessionDescriptor
// (Inband + SessionID); a Login-Response goes Outband and carries the SessionID itself. A request whose
// transactions need no answer (Status, and the Messenger's Polling-Request with nothing queued) gets an empty reply.
// Presence attributes are kept under the compact codes: OnlineStatus OS, UserAvailability UA (AV, DI, NA),
// StatusText CT, Alias AI, ClientInfo CF ((CT, MP|CO|PD|CL)), StatusContent SC ((content type, direct content)).
// The Messenger MIDlet's WBXML (public id 0x11, a string table) is answered in the CSP version it names
// (1.1, 1.2 or 1.3), read the way its reader reads replies: presence attributes in a fixed order with the
// PAExt1.0 StatusContentReferred after them, the MessageID inside MessageInfo, the Login-Token and the
// invisible login of the ExtBlock next to the TransactionContent, a cookie naming the session, Poll T when
// more waits, MessageNotification/GetMessage when it asks for notify delivery, DeliveryReport-Request when
// a message of a sender who asked for one is delivered. Its CSP 1.3 wrappers have no name in the 1.1
// tables: p9t63 (around a UserID), p11t7 (around ContactLists).
package gateway;

import com.sun.net.httpserver.Headers;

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

    /** PAExt1.0: the namespace of the extension attributes, and the ExtBlock of a login. */
    static final String PAEXT = "http://www.vendor.example/PAExt1.0", YAHOO_EXT = "yahoo/V1.0";

    private final ImpsState state;
    private final String cirHost;
    private final int cirPort;
    private final boolean wbxml;
    private final Map<String, String> loginTokens = new HashMap<>();   // Login-Token -> user

    /** One request: the Messenger flavour and its CSP version (11, 12, 13), and the session it names or opens. */
    private static final class Ctx {
        final boolean messenger;
        final int version;
        Session session;
        Ctx(boolean messenger, int version) { this.messenger = messenger; this.version = version; }
    }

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

    public byte[] handle(byte[] body) { return handle(body, null, null); }

    /** The Messenger flavour also reads the session from its cookie (WV=<session>) and gets Set-Cookie back. */
    public byte[] handle(byte[] body, Headers request, Headers response) {
        Node msg;
        try {
            msg = wbxml ? CspCodec.decode(body) : CspCodec.parseXml(body);
        } catch (IOException | RuntimeException e) {
            return out(message(null, one("0", status(400, "Bad request: " + e.getMessage()))));
        }
        String ns = msg.xmlns == null ? "" : msg.xmlns;
        Ctx c = new Ctx(wbxml && body.length > 1 && body[1] == 0x11, ns.endsWith("1.3") ? 13 : ns.endsWith("1.2") ? 12 : 11);
        Node session = msg.child("Session"), descriptor = session == null ? null : session.child("SessionDescriptor");
        String sid = descriptor == null ? null : descriptor.text("SessionID"), replySid = sid;
        if (sid == null && c.messenger && descriptor != null && "Inband".equals(descriptor.text("SessionType")))
            sid = replySid = cookie(request);
        List<Node> replies = new ArrayList<>();
        if (session != null) for (Node t : session.kids) {
            if (!t.name.equals("Transaction")) continue;
            Node descr = t.child("TransactionDescriptor"), content = t.child("TransactionContent");
            String tx = descr == null || descr.text("TransactionID") == null ? c.messenger ? "" : "0" : descr.text("TransactionID");
            Node p = content == null || content.kids.isEmpty() ? null : content.kids.get(0);
            if (p == null) { replies.addAll(one(tx, status(400, "Bad request: no primitive"))); continue; }
            if (p.name.equals("Login-Request")) replySid = null;
            try {
                replies.addAll(answer(p, tx, sid, c, t));
            } catch (ImpsException e) {
                if (p.name.equals("Status")) continue;
                replies.addAll(one(tx, p.name.equals("Login-Request")
                        ? new Node("Login-Response").add(result(e.code, e.getMessage())) : status(e.code, e.getMessage())));
            }
        }
        if (session == null) replies.addAll(one("0", status(400, "Bad request: no Session")));
        if (c.messenger) {
            if (c.session == null && sid != null) try { c.session = state.session(sid); } catch (ImpsException e) { /* none */ }
            if (c.session != null && response != null) response.set("Set-Cookie", "WV=" + c.session.id + "; Path=/");
        }
        if (replies.isEmpty()) return new byte[0];
        if (c.messenger) {
            Node last = replies.get(replies.size() - 1).child("TransactionDescriptor");
            if (c.session != null && !c.session.closed && state.pending(c.session)) last.add("Poll", "T");
            Node m = message(replySid, replies);
            version(m, c.version);
            return out(m);
        }
        return out(message(replySid, replies));
    }

    /** The session named by a Cookie header "WV=<session>" (the client echoes the Set-Cookie value whole). */
    private static String cookie(Headers request) {
        List<String> sessions = Gateway.cookies(request, "WV");
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    /** Turns the CSP 1.1 namespaces of a reply into those of the request's version. */
    private static void version(Node n, int version) {
        if (n.xmlns != null && version != 11 && n.xmlns.endsWith("1.1")) {
            String kind = n.xmlns.substring(n.xmlns.lastIndexOf('/') + 1, n.xmlns.length() - 3);   // CSP, TRC, PA
            n.xmlns = (version == 12 ? "http://www.openmobilealliance.org/DTD/WV-" : "http://www.openmobilealliance.org/DTD/IMPS-")
                    + kind + (version == 12 ? "1.2" : "1.3");
        }
        for (Node k : n.kids) version(k, version);
    }

    private List<Node> answer(Node p, String tx, String sid, Ctx c, Node t) throws ImpsException {
        switch (p.name) {
            case "Login-Request":
                return login(p, tx, c, t.child("ExtBlock"));
            case "Polling-Request": {   // the queued server transactions, or a Status (the Messenger: an empty reply)
                try { c.session = state.session(sid); } catch (ImpsException e) { /* a closed one still gets its Disconnect */ }
                List<Notice> queued = state.poll(sid);
                if (queued.isEmpty()) return c.messenger ? List.of() : one(tx, status(200, "OK"));
                List<Node> out = new ArrayList<>();
                for (Notice n : queued) out.add(transaction("Request", n.txid, render(n, c)));
                return out;
            }
            case "Status":              // the client's answer to a server transaction: nothing to reply
                state.session(sid);
                return List.of();
        }
        Session s = c.session = state.session(sid);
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
            case "ClientCapability-Request":
                return one(tx, ok("ClientCapability-Response").add(p.find("ClientID")).add(capabilities(p, s, c)));
            case "GetList-Request": {   // CSP 1.3 wraps the lists
                Node r = ok("GetList-Response"), lists = c.messenger && c.version == 13 ? new Node("p11t7") : r;
                for (String id : state.listIds(s)) lists.add("ContactList", wv(id));
                if (lists != r && !lists.kids.isEmpty()) r.add(lists);
                return one(tx, r.add("DefaultContactList", wv(s.user.defaultList())));
            }
            case "CreateList-Request": {
                String list = need(p, "ContactList");
                state.createList(s, list);
                Node nicks = p.child("NickList");
                if (nicks != null) state.manageList(s, list, nicks(nicks), List.of());
                String name = displayName(p);
                if (name != null) state.nameList(s, list, name);
                return one(tx, status(200, "OK"));
            }
            case "DeleteList-Request":
                state.deleteList(s, need(p, "ContactList"));
                return one(tx, status(200, "OK"));
            case "ListManage-Request": {   // AddNickList / RemoveNickList; the reply lists the whole list
                Node add = p.child("AddNickList"), remove = p.child("RemoveNickList");
                List<String> gone = new ArrayList<>();
                if (remove != null) for (Node u : remove.all("UserID")) gone.add(u.text);
                String listId = need(p, "ContactList");
                Map<String, String> list = state.manageList(s, listId, add == null ? Map.of() : nicks(add), gone);
                String name = c.messenger ? displayName(p) : null;
                if (name != null) state.nameList(s, listId, name);
                Node r = ok("ListManage-Response");   // the members (the Messenger's only where asked: ReceiveList), then its list's name
                if (!c.messenger || !"F".equals(p.text("ReceiveList"))) {
                    Node nl = new Node("NickList");
                    list.forEach((id, nick) -> nl.add(new Node("NickName").add("Name", nick).add("UserID", wv(id))));
                    r.add(nl);
                }
                if (!c.messenger) return one(tx, r);
                name = state.listName(s, listId);
                if (name != null) r.add(new Node("ContactListProperties").add(new Node("Property")
                        .add(new Node("Name", "DisplayName").tok()).add(new Node("Value", name).str())));
                return one(tx, r);
            }
            case "UpdatePresence-Request": {   // the Messenger's OnlineStatus F is its invisible status
                state.updatePresence(s, published(p));
                Node os = p.find("OnlineStatus");
                if (c.messenger && os != null && os.text("PresenceValue") != null) state.setInvisible(s, !"T".equals(os.text("PresenceValue")));
                return one(tx, status(200, "OK"));
            }
            case "CreateAttributeList-Request": {   // a user's attribute list: some attributes authorise them, none denies
                Node sub = p.child("PresenceSubList");
                for (String user : targets(s, p)) state.authorise(s, user, sub != null && !sub.kids.isEmpty());
                return one(tx, status(200, "OK"));
            }
            case "SubscribePresence-Request":
                state.subscribe(s, targets(s, p), wanted(p));
                return one(tx, status(200, "OK"));
            case "UnsubscribePresence-Request":
                state.unsubscribe(s, targets(s, p));
                return one(tx, status(200, "OK"));
            case "GetPresence-Request": {
                Set<String> want = wanted(p);
                if (c.messenger && p.all("StatusContentReferred").size() > 0) want.add("SCR");
                Node r = ok("GetPresence-Response");
                for (Presence x : state.getPresence(s, targets(s, p))) r.add(presence(x, want, c));
                return one(tx, r);
            }
            case "PresenceAuth-User":
                state.authorise(s, need(p, "UserID"), "T".equals(p.text("Acceptance")));
                return one(tx, status(200, "OK"));
            case "SendMessage-Request": {
                Node to = p.find("Recipient");
                if (to != null && to.find("GroupID") != null) throw new ImpsException(800, "Group does not exist");
                if (to == null || to.text("UserID") == null) throw new ImpsException(402, "Bad parameter: no recipient");
                String text = p.text("ContentData"), type = p.text("ContentType"), encoding = p.text("ContentEncoding");
                String id = !c.messenger ? state.sendMessage(s, to.text("UserID"), text == null ? "" : text)
                        : state.sendMessage(s, to.text("UserID"), text == null ? "" : text,
                                type == null ? "text/plain" : type.replaceAll(";.*", "").trim(),
                                encoding == null ? "None" : encoding, "T".equals(p.text("DeliveryReport")));
                return one(tx, ok("SendMessage-Response").add("MessageID", id));
            }
            case "MessageDelivered":   // sent with the NewMessage's transaction id
                state.delivered(s, need(p, "MessageID"));
                return one(tx, status(200, "OK"));
            case "GetMessage-Request": {   // a notified (or unconfirmed) message's content
                Notice n = state.message(s, need(p, "MessageID"));
                return one(tx, ok("GetMessage-Response").add(messageInfo(n, c)).add(new Node("ContentData", n.text).str()));
            }
            case "DeliveryReport-Request":   // the gateway sends these; one from a client is only acknowledged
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

    /** Login with Password, with DigestBytes answering a Nonce, or (DigestSchema, no password) asking for a Nonce.
     *  The Messenger may instead send a Login-Token in the ExtBlock beside the TransactionContent, ask for one
     *  with Auto-Login T, and sign in invisible (Invisible-Login, Invisible T, or Login-Presence Offline). */
    private List<Node> login(Node p, String tx, Ctx c, Node ext) throws ImpsException {
        String user = need(p, "UserID"), ttl = p.text("TimeToLive"), password = p.text("Password"), digest = p.text("DigestBytes");
        String token = ext == null ? null : ext.text("Login-Token");
        Node client = p.child("ClientID");
        String clientUrl = client == null ? null : client.text("URL") != null ? client.text("URL") : client.text;
        boolean hidden = c.messenger && ext != null && ("T".equals(ext.text("Invisible-Login")) || "T".equals(ext.text("Invisible"))
                || "Offline".equalsIgnoreCase(ext.text("Login-Presence")));
        Session s;
        synchronized (state) {   // an invisible login is never seen online, not even for a moment
            state.invisibleLogin = hidden ? state.user(user).id : null;
            try {
                if (password != null && !password.isEmpty()) s = state.login(user, password, ttl);
                else if (c.messenger && token != null) {
                    String owner;
                    synchronized (loginTokens) { owner = loginTokens.get(token); }
                    if (owner == null || !owner.equals(state.user(user).id)) throw new ImpsException(409, "Invalid login token");
                    s = state.login(user, ttl);
                } else if (digest != null && !digest.isEmpty()) {
                    String clientId = clientUrl == null ? "" : clientUrl;
                    s = state.login(user, (pw, nonce) -> digestFits(digest, pw, nonce, clientId) || c.messenger && messengerDigest(digest, pw, nonce), ttl);
                } else if (p.child("DigestSchema") != null)
                    return one(tx, new Node("Login-Response").add(result(401, "Unauthorized: answer the challenge"))
                            .add("Nonce", state.challenge(user)).add("DigestSchema", "MD5"));
                else s = state.login(user, "", ttl);
            } finally {
                state.invisibleLogin = null;
            }
        }
        Node r = ok("Login-Response").add("SessionID", s.id).add("KeepAliveTime", String.valueOf(s.keepAlive));
        if (!c.messenger) return one(tx, r);
        c.session = s;
        s.client = clientUrl;
        if (p.find("CapabilityList") != null) r.add(capabilities(p, s, c));   // CSP 1.3 negotiates in the login
        else r.add("CapabilityRequest", "T");
        Node t = transaction("Response", tx, r);
        if (ext != null && "T".equals(ext.text("Auto-Login"))) {
            String issued = state.hex(12);
            synchronized (loginTokens) { loginTokens.put(issued, s.user.id); }
            t.add(new Node("ExtBlock").ns(YAHOO_EXT).add(new Node("Login-Token", issued).str()));
        } else if (token != null) t.add(new Node("ExtBlock").ns(YAHOO_EXT).add(new Node("Login-Token", token).str()));
        return List.of(t);
    }

    /** The agreed capabilities: the offered ones, of the CIR methods only standalone TCP (with its address), the
     *  poll interval for the Messenger, which also chooses push (P) or notify (N) delivery here. */
    private Node capabilities(Node p, Session s, Ctx c) {
        Node agreed = new Node(c.messenger && c.version > 11 ? "AgreedCapabilityList" : "CapabilityList"), asked = p.find("CapabilityList");
        boolean tcp = false;
        if (asked != null) for (Node k : asked.kids) {
            if (k.name.equals("SupportedCIRMethod") && !"STCP".equals(k.text)) continue;
            tcp |= k.name.equals("SupportedCIRMethod");
            agreed.add(k);
        }
        if (tcp) agreed.add("TCPAddress", cirHost).add("TCPPort", String.valueOf(cirPort));
        if (c.messenger) {
            agreed.add("ServerPollMin", "30");
            s.notify = "N".equals(p.text("InitialDeliveryMethod"));
        }
        return agreed;
    }

    /** The Messenger's digest of a Nonce: hex MD5(nonce + password), or hex MD5(nonce + hex MD5(password)). */
    static boolean messengerDigest(String digest, String password, String nonce) {
        String d = digest.trim().toLowerCase(Locale.ROOT);
        return d.equals(md5(nonce + password)) || d.equals(md5(nonce + md5(password)));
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

    /** The users named by UserID elements and by ContactList elements, which the client also fills with user ids
     *  (the Messenger's CSP 1.3 subscribe names a user in a p9t58 of page 9). */
    private List<String> targets(Session s, Node p) throws ImpsException {
        Set<String> out = new LinkedHashSet<>();
        List<Node> users = p.all("UserID"), lists = p.all("ContactList");
        users.addAll(p.all("p9t58"));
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

    /** The DisplayName Property of a ContactListProperties. */
    private static String displayName(Node p) {
        for (Node prop : p.all("Property")) if ("DisplayName".equals(prop.text("Name"))) return prop.text("Value");
        return null;
    }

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
            if (a.name.equals("StatusContent")) {   // an avatar: Qualifier T with ContentType and DirectContent
                if ("T".equals(a.text("Qualifier")) && a.text("DirectContent") != null)
                    attrs.put("SC", List.of(a.text("ContentType") == null ? "" : a.text("ContentType"), a.text("DirectContent")));
                else attrs.put("SC", List.of());
                continue;
            }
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

    /** A presence value written as an inline string. */
    private static Node text(String name, String v) { return new Node(name).add("Qualifier", "T").add(new Node("PresenceValue", v).str()); }

    private static Node presence(Presence p, Set<String> want, Ctx c) {
        Node sub = new Node("PresenceSubList").ns(CspCodec.PA);
        if (want.contains("OS")) sub.add(value("OnlineStatus", p.online() ? "T" : "F"));
        if (want.contains("UA") && !p.online()) sub.add(value("UserAvailability", "NOT_AVAILABLE"));
        if (!c.messenger) {
            if (p.online()) p.attrs().forEach((code, v) -> { if (ImpsState.wanted(want, code)) sub.add(attribute(code, v)); });
            return new Node("Presence").add("UserID", wv(p.user())).add(sub);
        }
        // the Messenger reads them in this order, each one once; the status text as an inline string
        Object sc = p.attrs().get("SC");
        if (p.online()) for (String code : List.of("UA", "CF", "CT", "AI", "SC"))
            if (p.attrs().containsKey(code) && (ImpsState.wanted(want, code) || code.equals("SC"))) sub.add(attribute(code, p.attrs().get(code)));
        Node r = new Node("Presence").add("UserID", wv(p.user())).add(sub);
        if (want.contains("SCR") && p.online() && sc instanceof List<?> l && l.size() == 2)   // PAExt1.0: the avatar's reference
            r.add(new Node("PresenceSubList").ns(PAEXT).add(text("StatusContentReferred", md5(String.valueOf(l.get(1))))));
        return r;
    }

    private static Node attribute(String code, Object v) {
        switch (code) {
            case "UA": return value("UserAvailability", key(AVAILABILITY, String.valueOf(v)));
            case "CT": return text("StatusText", String.valueOf(v));
            case "AI": return text("Alias", String.valueOf(v));
            case "SC": {   // (content type, direct content); an empty one says the user has no avatar
                List<?> l = v instanceof List<?> x ? x : List.of();
                return l.size() < 2 ? new Node("StatusContent").add("Qualifier", "F")
                        : new Node("StatusContent").add("Qualifier", "T").add("ContentType", String.valueOf(l.get(0)))
                                .add(new Node("DirectContent", String.valueOf(l.get(1))).str());
            }
            case "CF":   // ((CT,MP),(DM,...),...) -> ClientInfo/ClientType
                if (v instanceof List<?> l) for (Object o : l)
                    if (o instanceof List<?> kv && kv.size() == 2 && "CT".equals(kv.get(0)))
                        return new Node("ClientInfo").add("Qualifier", "T").add("ClientType", key(CLIENT_TYPES, String.valueOf(kv.get(1))));
                return null;
            default: return null;   // no CSP 1.1 element for it here
        }
    }

    /** MessageInfo as the Messenger reads it: MessageID inside, the content's type and size, both users. */
    private static Node messageInfo(Notice n, Ctx c) {
        boolean text = n.contentType.startsWith("text/");
        return new Node("MessageInfo").add("MessageID", n.messageId)
                .add(new Node("ContentType", text ? n.contentType + "; charset=utf-8" : n.contentType).str())
                .add("None".equals(n.encoding) ? null : new Node("ContentEncoding", n.encoding))
                .add("ContentSize", String.valueOf(n.text.getBytes(StandardCharsets.UTF_8).length))
                .add(new Node("Sender").add(new Node("User").add("UserID", wv(n.sender))));
    }

    private static Node render(Notice n, Ctx c) {
        switch (n.kind) {
            case NEW_MESSAGE:
                if (c.messenger && c.session != null && c.session.notify) return new Node("MessageNotification").add(messageInfo(n, c));
                if (c.messenger) return new Node("NewMessage").add(messageInfo(n, c)).add(new Node("ContentData", n.text).str());
                return new Node("NewMessage").add("MessageID", n.messageId)
                        .add(new Node("MessageInfo").add("ContentType", "text/plain")
                                .add("ContentSize", String.valueOf(n.text.getBytes(StandardCharsets.UTF_8).length))
                                .add(new Node("Sender").add(new Node("User").add("UserID", wv(n.sender)))))
                        .add("ContentData", n.text);
            case PRESENCE: {
                Node r = new Node("PresenceNotification-Request");
                for (Presence p : n.presence) r.add(presence(p, n.attrs, c));
                return r;
            }
            case AUTH_REQUEST: {   // CSP 1.3 wraps the UserID
                Node id = new Node("UserID", wv(n.watcher));
                return new Node("PresenceAuth-Request").add(c.messenger && c.version == 13 ? new Node("p9t63").add(id) : id);
            }
            case DELIVERY_REPORT:   // n.sender got message n.messageId
                return new Node("DeliveryReport-Request").add(result(200, "OK")).add(new Node("MessageInfo").add("MessageID", n.messageId)
                        .add(new Node("Recipient").add(new Node("User").add("UserID", wv(n.sender)))));
            default:
                return new Node("Disconnect").add(result(n.code, n.description));
        }
    }
}
