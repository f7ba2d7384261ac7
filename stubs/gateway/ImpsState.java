// Stand-in for the operator's IMPS gateway, for local runs and tests: the server state behind every
// binding (compact text, XML and WBXML all call the same methods). It holds accounts,
// sessions, contact lists with nicknames, presence, subscriptions, block lists, presence
// authorisations and the queues of server-initiated transactions that a Polling request fetches.
// The Yahoo REST stand-in (YahooRest) signs its users in here too, so every network shares one state.
package gateway;

import java.security.SecureRandom;
import java.util.*;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

final class ImpsState {

    /** A failed request: an IMPS status code and its description. */
    static final class ImpsException extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;
        ImpsException(int code, String description) { super(description); this.code = code; }
    }

    /** A user's presence as a watcher may see it: online flag and the published attributes. */
    record Presence(String user, boolean online, Map<String, Object> attrs) {}

    /** A server-initiated transaction (NewMessage, PresenceNotification, PresenceAuth-Request, Disconnect). */
    static final class Notice {
        enum Kind { NEW_MESSAGE, PRESENCE, AUTH_REQUEST, DISCONNECT, DELIVERY_REPORT }
        final Kind kind;
        final String txid;
        String sender, text, messageId;   // NEW_MESSAGE; DELIVERY_REPORT: sender = the recipient who got it
        String contentType = "text/plain", encoding = "None";
        boolean report;                   // NEW_MESSAGE: the sender asked for a DeliveryReport
        List<Presence> presence;          // PRESENCE
        Set<String> attrs;                // PRESENCE: the subscribed attribute names
        String watcher;                   // AUTH_REQUEST: who asks to see the recipient's presence
        int code; String description;     // DISCONNECT
        Notice(Kind kind, String txid) { this.kind = kind; this.txid = txid; }
    }

    static final class Session {
        final String id;
        final User user;
        int keepAlive;
        long lastSeen = System.currentTimeMillis();
        boolean closed;                                    // ended by the server; only its Disconnect is left to poll
        boolean notify;                                    // deliver messages as MessageNotification (GetMessage fetches them)
        String client;                                     // the Messenger's ClientID: its TCP CIR names the network so
        final Deque<Notice> queue = new ArrayDeque<>();    // PresenceNotification and Disconnect for this session
        Session(String id, User user, int keepAlive) { this.id = id; this.user = user; this.keepAlive = keepAlive; }
    }

    static final class User {
        final String id, password;
        final Map<String, Map<String, String>> lists = new LinkedHashMap<>(); // list id -> (contact -> nickname)
        final Map<String, Set<String>> subscriptions = new LinkedHashMap<>(); // watched user -> attribute names
        final Map<String, Object> presence = new LinkedHashMap<>();           // published attributes (not OS)
        final Set<String> blocked = new LinkedHashSet<>(), granted = new HashSet<>(), denied = new HashSet<>(),
                asked = new HashSet<>();                                        // watchers with an open auth request
        boolean blockListInUse = true, invisible;                              // invisible: signed in, seen offline
        final Map<String, String> listNames = new HashMap<>();                 // list id -> its DisplayName property
        final Deque<Notice> inbox = new ArrayDeque<>();                         // NewMessage, PresenceAuth-Request
        final Map<String, Notice> unacked = new LinkedHashMap<>();              // fetched messages awaiting MessageDelivered
        Session session;
        String nonce;                                                           // open challenge of a digest login
        User(String id, String password) { this.id = id; this.password = password; }
        String defaultList() { return local(id) + "/contacts"; }
        boolean lists(String other) { return lists.values().stream().anyMatch(l -> l.containsKey(other)); }
    }

    static final Set<String> DEFAULT_ATTRS = Set.of("OS", "UA");
    static final int POLL_BATCH = 10;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextTxid = 10000, nextMessageId = 1;   // server transaction ids stay clear of the client's 1..999
    private Consumer<Session> onQueued = s -> { };
    String invisibleLogin;   // set under the state's lock by a binding whose next login of this user is an invisible one

    ImpsState(Map<String, String> accounts) {
        accounts.forEach((name, password) -> {
            User u = new User(norm(name), password);
            u.lists.put(u.defaultList(), new LinkedHashMap<>());
            users.put(u.id, u);
        });
    }

    /** Called (under the state's lock) whenever something is queued for a live session, e.g. to send a CIR. */
    synchronized void onQueued(Consumer<Session> listener) { onQueued = listener; }

    /** "wv:Alice" -> "alice": ids are compared without the scheme and case-insensitively. */
    static String norm(String id) {
        String s = id == null ? "" : id.trim();
        if (s.regionMatches(true, 0, "wv:", 0, 3)) s = s.substring(3);
        return s.toLowerCase(Locale.ROOT);
    }

    static String local(String id) { int at = id.indexOf('@'); return at < 0 ? id : id.substring(0, at); }

    /** The account for an id, also found by the part before '@' (as the client's sameContact may compare). */
    User user(String id) throws ImpsException {
        String n = norm(id);
        User u = users.get(n);
        if (u == null) u = users.get(local(n));
        if (u == null) throw new ImpsException(531, "Unknown user");
        return u;
    }

    // ---- sessions ----

    synchronized Session login(String id, String password, String timeToLive) throws ImpsException {
        User u = user(id);
        if (!u.password.equals(password)) throw new ImpsException(409, "Invalid password");
        return open(u, timeToLive);
    }

    /** Login of a user whose credentials a binding has already checked (a login token, a Yahoo cookie). */
    synchronized Session login(String id, String timeToLive) throws ImpsException { return open(user(id), timeToLive); }

    synchronized boolean checkPassword(String id, String password) {
        try { return user(id).password.equals(password); } catch (ImpsException e) { return false; }
    }

    /** Digest login, step 1: a fresh nonce for the user, kept until a digest answers it. */
    synchronized String challenge(String id) throws ImpsException {
        User u = user(id);
        return u.nonce = hex(8);
    }

    /** A fresh random token of this many bytes, in hex. */
    synchronized String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** Digest login, step 2: fits(password, nonce) tells whether the client's digest answers the challenge. */
    synchronized Session login(String id, BiPredicate<String, String> fits, String timeToLive) throws ImpsException {
        User u = user(id);
        String nonce = u.nonce;
        u.nonce = null;
        if (nonce == null || !fits.test(u.password, nonce)) throw new ImpsException(409, "Invalid password");
        return open(u, timeToLive);
    }

    private Session open(User u, String timeToLive) {
        sweep();
        if (u.session != null) end(u.session, 601, "Forced logout: signed in again elsewhere");
        Session s = new Session(hex(8), u, keepAlive(timeToLive));
        sessions.put(s.id, s);
        u.session = s;
        u.invisible = u.id.equals(invisibleLogin);
        presenceChanged(u, null);
        return s;
    }

    private static int keepAlive(String timeToLive) {
        try { return Math.max(301, Math.min(86400, Integer.parseInt(timeToLive.trim()))); }
        catch (RuntimeException e) { return 1800; }
    }

    /** The live session with this id; any request keeps it alive. */
    synchronized Session session(String id) throws ImpsException {
        sweep();
        Session s = id == null ? null : sessions.get(id);
        if (s == null || s.closed) throw new ImpsException(604, "Invalid session");
        s.lastSeen = System.currentTimeMillis();
        return s;
    }

    synchronized int keepAlive(Session s, String timeToLive) {
        if (timeToLive != null && !timeToLive.isEmpty()) s.keepAlive = keepAlive(timeToLive);
        return s.keepAlive;
    }

    synchronized void logout(Session s) { end(s, 0, null); }

    /** Ends a session; a code other than 0 leaves a Disconnect with that status for its next poll. */
    private void end(Session s, int code, String description) {
        User u = s.user;
        if (code == 0) sessions.remove(s.id);
        else {
            s.closed = true;
            s.lastSeen = System.currentTimeMillis();
            s.queue.clear();
            Notice n = notice(Notice.Kind.DISCONNECT);
            n.code = code;
            n.description = description;
            s.queue.add(n);
            onQueued.accept(s);
        }
        if (u.session == s) {
            u.session = null;
            List<Notice> back = new ArrayList<>(u.unacked.values());   // undelivered messages go back in order
            Collections.reverse(back);
            back.forEach(u.inbox::addFirst);
            u.unacked.clear();
            u.presence.clear();
            u.invisible = false;
            presenceChanged(u, null);
        }
    }

    /** Expires sessions idle past their keep-alive time (plus a minute) and forgets closed ones after ten minutes. */
    private void sweep() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<>(sessions.values())) {
            if (!s.closed && now - s.lastSeen > s.keepAlive * 1000L + 60000) end(s, 600, "Session expired");
            else if (s.closed && now - s.lastSeen > 600000) sessions.remove(s.id);
        }
    }

    /** Polling: the session's own notices, then its user's queued messages and auth requests. */
    synchronized List<Notice> poll(String sessionId) throws ImpsException {
        Session s = sessionId == null ? null : sessions.get(sessionId);
        if (s != null && s.closed) {
            sessions.remove(s.id);
            return new ArrayList<>(s.queue);
        }
        s = session(sessionId);
        List<Notice> out = new ArrayList<>();
        while (out.size() < POLL_BATCH && !s.queue.isEmpty()) out.add(s.queue.poll());
        while (out.size() < POLL_BATCH && !s.user.inbox.isEmpty()) {
            Notice n = s.user.inbox.poll();
            if (n.kind == Notice.Kind.NEW_MESSAGE) s.user.unacked.put(n.messageId, n);
            out.add(n);
        }
        return out;
    }

    /** Whether a poll of this session would fetch something. */
    synchronized boolean pending(Session s) { return !s.queue.isEmpty() || !s.user.inbox.isEmpty(); }

    private Notice notice(Notice.Kind kind) { return new Notice(kind, String.valueOf(nextTxid++)); }

    private void queue(User to, Notice n) {
        if (n.kind == Notice.Kind.PRESENCE || n.kind == Notice.Kind.DELIVERY_REPORT) {
            if (to.session == null) return;      // presence and delivery reports are only pushed to a live session
            to.session.queue.add(n);
        } else to.inbox.add(n);
        if (to.session != null) onQueued.accept(to.session);
    }

    // ---- contact lists ----

    synchronized List<String> listIds(Session s) { return new ArrayList<>(s.user.lists.keySet()); }

    synchronized String listName(Session s, String listId) { return s.user.listNames.get(norm(listId)); }

    /** The DisplayName property of a list (CreateList / ListManage ContactListProperties). */
    synchronized void nameList(Session s, String listId, String name) throws ImpsException {
        list(s.user, listId, false);
        s.user.listNames.put(norm(listId), name);
    }

    /** A list of the user's; a missing list named "<user>/..." is created on first use. */
    private Map<String, String> list(User u, String listId, boolean create) throws ImpsException {
        String id = norm(listId);
        Map<String, String> l = u.lists.get(id);
        if (l == null && create && id.startsWith(local(u.id) + "/")) u.lists.put(id, l = new LinkedHashMap<>());
        if (l == null) throw new ImpsException(700, "Contact list does not exist");
        return l;
    }

    /** CreateList: a new empty list, named "<user>/<name>". */
    synchronized void createList(Session s, String listId) throws ImpsException {
        String id = norm(listId);
        if (!id.startsWith(local(s.user.id) + "/") || id.endsWith("/"))
            throw new ImpsException(402, "Bad parameter: a list id is <user>/<name>");
        if (s.user.lists.putIfAbsent(id, new LinkedHashMap<>()) != null) throw new ImpsException(701, "Contact list already exists");
    }

    /** DeleteList: drops a list (not the default one) and the subscriptions only it held. */
    synchronized void deleteList(Session s, String listId) throws ImpsException {
        User u = s.user;
        Map<String, String> l = list(u, listId, false);
        if (norm(listId).equals(u.defaultList())) throw new ImpsException(402, "Bad parameter: the default list stays");
        u.lists.remove(norm(listId));
        u.listNames.remove(norm(listId));
        for (String c : l.keySet()) if (!u.lists(c)) u.subscriptions.remove(c);
    }

    /** ListManage: adds (contact -> nickname) and removes contacts; returns the list's nicknames. */
    synchronized Map<String, String> manageList(Session s, String listId, Map<String, String> add, List<String> remove)
            throws ImpsException {
        User u = s.user;
        Map<String, String> l = list(u, listId, true);
        Map<String, User> added = new LinkedHashMap<>();
        for (String id : add.keySet()) added.put(id, user(id));
        for (String id : remove) if (!l.containsKey(user(id).id)) throw new ImpsException(531, "Unknown user");
        for (String id : remove) {
            String c = user(id).id;
            l.remove(c);
            if (!u.lists(c)) u.subscriptions.remove(c);
        }
        for (Map.Entry<String, User> e : added.entrySet()) {
            User c = e.getValue();
            String nick = add.get(e.getKey());
            boolean saw = visible(c, u);
            l.put(c.id, nick == null || nick.isEmpty() ? local(c.id) : nick);
            u.denied.remove(c.id);                            // listing someone authorises them,
            if (u.asked.remove(c.id))                         // so their open auth request is moot
                u.inbox.removeIf(n -> n.kind == Notice.Kind.AUTH_REQUEST && n.watcher.equals(c.id));
            if (!saw) push(c, u);
            subscribe(s, List.of(c.id), DEFAULT_ATTRS);       // and watches their presence
        }
        return new LinkedHashMap<>(l);
    }

    /** The users named by a UserID or, without one, the members of a contact list. */
    synchronized List<String> targets(Session s, String userId, String listId) throws ImpsException {
        if (userId != null && !userId.isEmpty()) return List.of(user(userId).id);
        if (listId == null || listId.isEmpty()) throw new ImpsException(402, "Bad parameter: UserID or ContactList needed");
        return new ArrayList<>(list(s.user, listId, false).keySet());
    }

    // ---- presence ----

    /** Watcher w may see x: not blocked or denied by x, and authorised by x or listed by x. */
    private static boolean visible(User w, User x) {
        if (w == x) return true;
        if (x.blockListInUse && x.blocked.contains(w.id) || x.denied.contains(w.id)) return false;
        return x.granted.contains(w.id) || x.lists(w.id);
    }

    /** Sends x a PresenceAuth-Request for w unless x has already decided or been asked. */
    private void askAuthorisation(User w, User x) {
        if (w == x || visible(w, x) || x.denied.contains(w.id) || x.blocked.contains(w.id) || !x.asked.add(w.id)) return;
        Notice n = notice(Notice.Kind.AUTH_REQUEST);
        n.watcher = w.id;
        queue(x, n);
    }

    private static Presence snapshot(User x) {
        return new Presence(x.id, x.session != null && !x.invisible, new LinkedHashMap<>(x.presence));
    }

    /** Pushes x's presence to every watcher that subscribed to it and may see it. */
    private void presenceChanged(User x, Set<String> changed) {
        for (User w : users.values()) {
            Set<String> attrs = w.subscriptions.get(x.id);
            if (changed == null || attrs != null && changed.stream().anyMatch(a -> wanted(attrs, a))) push(w, x);
        }
    }

    /** Attribute names are the compact codes; the status text CT goes along with availability UA. */
    static boolean wanted(Set<String> attrs, String name) {
        return attrs.contains(name) || name.equals("CT") && attrs.contains("UA");
    }

    private void push(User w, User x) {
        Set<String> attrs = w.subscriptions.get(x.id);
        if (attrs != null && w.session != null && visible(w, x)) {
            Notice n = notice(Notice.Kind.PRESENCE);
            n.presence = List.of(snapshot(x));
            n.attrs = attrs;
            queue(w, n);
        }
    }

    synchronized void updatePresence(Session s, Map<String, Object> attrs) {
        Set<String> changed = new HashSet<>();
        attrs.forEach((k, v) -> { if (!k.equals("OS") && !v.equals(s.user.presence.put(k, v))) changed.add(k); });
        presenceChanged(s.user, changed);
    }

    /** Signing in or going invisible: watchers then see the user offline (OnlineStatus F). */
    synchronized void setInvisible(Session s, boolean on) {
        if (s.user.invisible == on) return;
        s.user.invisible = on;
        presenceChanged(s.user, null);
    }

    synchronized boolean invisible(Session s) { return s.user.invisible; }

    /** GetPresence: the visible users' presence; the others are asked for authorisation. */
    synchronized List<Presence> getPresence(Session s, List<String> ids) throws ImpsException {
        List<Presence> out = new ArrayList<>();
        for (String id : ids) {
            User x = user(id);
            if (visible(s.user, x)) out.add(snapshot(x));
            else askAuthorisation(s.user, x);
        }
        return out;
    }

    /** SubscribePresence: records the subscription and notifies the current presence of the visible ones. */
    synchronized void subscribe(Session s, List<String> ids, Set<String> attrs) throws ImpsException {
        List<Presence> now = new ArrayList<>();
        for (String id : ids) {
            User x = user(id);
            s.user.subscriptions.put(x.id, attrs);
            if (visible(s.user, x)) now.add(snapshot(x));
            else askAuthorisation(s.user, x);
        }
        if (!now.isEmpty()) {
            Notice n = notice(Notice.Kind.PRESENCE);
            n.presence = now;
            n.attrs = attrs;
            queue(s.user, n);
        }
    }

    synchronized void unsubscribe(Session s, List<String> ids) throws ImpsException {
        for (String id : ids) s.user.subscriptions.remove(user(id).id);
    }

    /** PresenceAuth-User: the answer to a PresenceAuth-Request about watcher w. */
    synchronized void authorise(Session s, String watcher, boolean accept) throws ImpsException {
        User x = s.user, w = user(watcher);
        x.asked.remove(w.id);
        boolean saw = visible(w, x);
        if (accept) { x.granted.add(w.id); x.denied.remove(w.id); }
        else { x.denied.add(w.id); x.granted.remove(w.id); }
        if (accept && !saw) push(w, x);
    }

    // ---- messages ----

    /** SendMessage to a user; queued for the recipient until polled. Returns the message id. */
    synchronized String sendMessage(Session s, String to, String text) throws ImpsException {
        return sendMessage(s, to, text, "text/plain", "None", false);
    }

    /** SendMessage with the content's type and encoding (BASE64 for binary content), and whether the sender
     *  wants a DeliveryReport-Request once the recipient's client confirms it with MessageDelivered. */
    synchronized String sendMessage(Session s, String to, String text, String contentType, String encoding, boolean report)
            throws ImpsException {
        User r = user(to);
        if (r.blockListInUse && r.blocked.contains(s.user.id)) throw new ImpsException(532, "Recipient blocked the sender");
        Notice n = notice(Notice.Kind.NEW_MESSAGE);
        n.sender = s.user.id;
        n.text = text;
        n.contentType = contentType;
        n.encoding = encoding;
        n.report = report;
        n.messageId = String.valueOf(nextMessageId++);
        queue(r, n);
        return n.messageId;
    }

    synchronized void delivered(Session s, String messageId) throws ImpsException {
        Notice n = s.user.unacked.remove(messageId);
        if (n == null) throw new ImpsException(426, "Invalid message ID");
        User sender = users.get(n.sender);
        if (n.report && sender != null && sender.session != null) {
            Notice d = notice(Notice.Kind.DELIVERY_REPORT);
            d.messageId = n.messageId;
            d.sender = s.user.id;
            queue(sender, d);
        }
    }

    /** GetMessage: a message of the user's (notified or fetched before) by its id; it then awaits MessageDelivered. */
    synchronized Notice message(Session s, String messageId) throws ImpsException {
        Notice n = s.user.unacked.get(messageId);
        for (Iterator<Notice> i = s.user.inbox.iterator(); n == null && i.hasNext(); ) {
            Notice m = i.next();
            if (m.kind == Notice.Kind.NEW_MESSAGE && m.messageId.equals(messageId)) { i.remove(); n = m; }
        }
        if (n == null) throw new ImpsException(426, "Invalid message ID");
        s.user.unacked.put(messageId, n);
        return n;
    }

    // ---- block list ----

    synchronized List<String> blocked(Session s) { return new ArrayList<>(s.user.blocked); }

    synchronized boolean blockListInUse(Session s) { return s.user.blockListInUse; }

    synchronized void block(Session s, List<String> add, List<String> remove, Boolean inUse) throws ImpsException {
        User u = s.user;
        List<User> unblocked = new ArrayList<>();
        for (String id : add) user(id);
        for (String id : add) u.blocked.add(user(id).id);
        for (String id : remove) if (u.blocked.remove(user(id).id)) unblocked.add(user(id));
        if (inUse != null) u.blockListInUse = inUse;
        for (User w : unblocked) push(w, u);
    }
}
