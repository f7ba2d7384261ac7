package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

public final class ImSession implements ActionListener {
    // Connection state: 0, 10, 20, 30, 40 or 50
    private int state;
    /**
     * Maps a request id from sendAliasRequest to the second argument it was sent with, so
     * handleError can name that target when the request fails; written and read with the session
     * record.
     */
    private Hashtable pendingErrors;
    /**
     * The scheduler taken from the TaskRunner: every Response is enqueued on it, and its replies
     * come back through dispatchEvent once setListener(this) has been called, which login, connect
     * paths, removeUsers and resumeSession each do before sending.
     */
    private ResponseListener dispatcher;
    private ImMidlet midlet;
    public final ConnectionHandler connection;
    private Hashtable pendingQueues;
    private String groupName;
    public ContactList2 buddyStore;
    /**
     * Pending reply handlers in two key forms. sendNickListRequest, sendFetchRequest,
     * sendDeleteRequest and sendSubscription store an ActionListener under the request id string,
     * which processEvent removes for codes 0 and 666. sendGroupAdds stores the group name under
     * the Integer hash of the request id, which the ML branch of handleStatusChange removes. The
     * LG branch replaces the whole table with a fresh one.
     */
    private Hashtable callbacks = new Hashtable();
    /**
     * Id of the last login request; sendLoginRequest also copies it to the setting read with key
     * 165, which handleStatusChange compares with a failed reply's transaction id to decide
     * whether the failure ends the login.
     */
    private String loginRequestId;
    private String clientId;
    private String sessionKey;
    /**
     * Id handed to each queue thread; the thread's run method drains only when its id equals this
     * value, and the shown code sets it to 1 once and never changes it.
     */
    private static int queueId;
    private SessionQueueTask queueTask;
    /**
     * Time of the last status poll from checkPoll; it starts at 0, so the first poll check after
     * start always finds the interval passed.
     */
    private static long lastPollTime;
    /**
     * Time of the last request sent; checkIdleExpired sends a keep-alive once 90 percent of the
     * keep-alive timeout has passed since it, and a value of 0 disables that check.
     */
    private static long lastQueryTime;
    /**
     * Time of the last buddy refresh: 0 disables checkRefresh, and -1 makes checkTimers take the
     * refresh branch even when polling is off.
     */
    private static long lastRefreshTime;
    private boolean firstLogin;
    /**
     * Plain password kept from login until the LG reply clears it, because answering the digest
     * challenge in handleStatusChange needs it after the first reply.
     */
    private String pendingPassword;
    /**
     * While set, requestBuddyInfo works outside state 30, and a 673 reply either reports sync
     * progress or, on failure, logs out and clears this flag.
     */
    public boolean syncPending;
    /**
     * Makes the 100 percent progress step in the ML branch fire once; it is cleared by each LG
     * reply and by any ML reply that still leaves more than two groups.
     */
    private boolean progressComplete;
    private TaskRunner taskRunner;
    /**
     * Set by cancelLogin; a login success that arrives afterwards is turned into a disconnect
     * event instead of continuing, and the flag is then cleared.
     */
    private boolean loginCancelled;
    /**
     * These four vectors hold extra name/value pairs built by prepareParams and ride on different
     * requests: contact pairs on the login request, group pairs on logout, bulk pairs on group
     * queries, rename pairs on nick-list requests.
     */
    private Vector contactParams;
    private Vector groupParams;
    private Vector bulkParams;
    private Vector renameParams;
    // Events waiting per session id; element 0 of each vector is a Boolean flag
    private static Hashtable sessions;
    /**
     * Guards the sessions table: dispatchEvent adds events and runQueue removes and processes them
     * while holding it.
     */
    private static final Object eventLock;
    /**
     * Record store shared by all instances: one six-field record per account written by
     * saveSessionStore, and the record named QUEUES written by saveQueues.
     */
    private static RecordStoreCache sessionStore;
    /**
     * Event posted by processEvent when a resume started by resumeSession ends in a transport
     * failure, a DI or an ST reply.
     */
    private Object[] lastEventArgs;

    /**
     * Sets defaults, then restores: the persisted session record only when a session name is
     * stored, then the queued events with any failure ignored, and finally starts the queue
     * thread. The static table and store are created by the first instance and reused by later
     * ones.
     */
    public ImSession(final ImMidlet midlet, final TaskRunner taskRunner) {
        this.state = 0;
        this.pendingErrors = new Hashtable();
        this.taskRunner = null;
        this.loginCancelled = false;
        this.contactParams = null;
        this.groupParams = null;
        this.bulkParams = null;
        this.renameParams = null;
        this.loginRequestId = "";
        this.clientId = "12345";
        this.firstLogin = true;
        this.pendingPassword = null;
        this.midlet = midlet;
        this.dispatcher = taskRunner.scheduler;
        this.pendingQueues = new Hashtable(5);
        this.connection = new ConnectionHandler(this, this.midlet);
        this.taskRunner = taskRunner;
        if (ImSession.sessions == null) {
            ImSession.sessions = new Hashtable();
        }
        if (ImSession.sessionStore == null) {
            ImSession.sessionStore = new RecordStoreCache("SESSIONS", 100000, 100000, false);
        }
        if (!Misc.isEmpty(Settings.getString((short)151))) {
            Settings.getString((short)151);
            this.loadSessionStore();
        }
        try {
            loadQueues();
        }
        catch (Exception ex) {}
        this.ensureQueue();
    }

    public static String getSessionName() {
        return Settings.getString((short)151);
    }

    private boolean isLoginPending() {
        return this.state == 10;
    }

    public final boolean isOnline() {
        return this.state == 20 || this.state == 30;
    }

    /**
     * For another account, online means that account has a stored session value; for null or the
     * current account it is decided by state, which here also counts 10, a login still waiting for
     * its reply.
     */
    public final boolean isUserOnline(final String s) {
        if (s != null && !s.equals(Settings.getString((short)0))) {
            return !Misc.isEmpty(Settings.getAccountString((short)151, s));
        }
        return this.state == 30 || this.state == 10 || this.state == 20;
    }

    public final boolean active() {
        return this.state == 30;
    }

    private boolean isState(final int n) {
        return n == this.state;
    }

    /**
     * Maps a session name to its account. It returns null only when that account is the current
     * one and state is none of 10, 20 or 30, so dispatchEvent drops events for a current account
     * that is not connected.
     */
    private String normalizeName(final String s) {
        final String e = Settings.accountForSession(s);
        if (Settings.getString((short)0).equals(e) && !this.isUserOnline(e)) {
            return null;
        }
        return e;
    }

    /**
     * Flushes the connection, then writes settings, the contact list, the session record and the
     * queues in that order. One catch of Throwable covers every step, so a failure silently skips
     * all steps after it.
     */
    public final synchronized void releaseResources() {
        try {
            System.gc();
            this.connection.flush();
            Settings.commit();
            if (this.buddyStore != null) {
                this.buddyStore.persist();
            }
            this.saveSessionStore();
            saveQueues();
        }
        catch (Throwable t) {}
    }

    /**
     * Starts a login: resets session data, takes over dispatcher callbacks, sets state 10 and
     * sends a type-1 request tagged 667, so every reply goes through handleStatusChange.
     * Exceptions during the reset are ignored and the request is still sent.
     */
    public final void login(final String pendingPassword) {
        try {
            // A full reset, which also clears the bookmark list and the connection, happens unless
            // one provider check holds and the setting read with key 171 is nonzero; then
            // shouldResetFor decides from the account of the previous login kept under key 168.
            boolean reset = true;
            if (Settings.isAol() && Settings.getInt((short)171) != 0) {
                reset = Settings.shouldResetFor(Settings.getString((short)168));
            }
            this.initSession(reset);
            this.dispatcher.setListener(this);
            this.dispatcher.resume();
        }
        catch (Exception ex) {}
        this.state = 10;
        // Kept because the digest challenge answered in handleStatusChange needs the plain
        // password after the first reply.
        this.pendingPassword = pendingPassword;
        if (Settings.isYahoo() && Misc.isEmpty(Settings.getString((short)143))) {
            Misc.isEmpty(Settings.getString((short)147));
        }
        this.loginCancelled = false;
        this.firstLogin = true;
        Settings.prepareLogin();
        Settings.setBoolean((short)155, false);
        this.clientId = Settings.getString((short)100);
        this.prepareParams((short)1);
        final boolean pMode = Settings.getBoolean((short)124);
        // With the setting read with key 142 equal to 1, no password is sent: the request only
        // offers MD5 as digest method and waits for a challenge. Any other value sends the
        // password in the request itself.
        if (Settings.getInt((short)142) == 1) {
            this.sendLoginRequest(Settings.getString((short)101), "", this.clientId, new String[] { "MD5" }, "", Settings.getString((short)14), 667, pMode);
        }
        else {
            this.sendLoginRequest(Settings.getString((short)101), this.pendingPassword, this.clientId, new String[0], "", Settings.getString((short)14), 667, pMode);
        }
        // Remembered so the next login can pass it to shouldResetFor.
        Settings.setString((short)168, Settings.getString((short)101));
        this.midlet.setProgress(10, Texts.getFormattedString(1029, new String[] { Settings.getString((short)101) }));
    }

    /**
     * The flag also catches a success reply that arrives after the disconnect event was posted:
     * handleStatusChange then posts another disconnect instead of going on with setup.
     */
    public final void cancelLogin() {
        this.loginCancelled = true;
        if (this.isLoginPending() || this.isOnline()) {
            AppController.instance.post(AppController.instance.disconnectEvent(false, "", "", null));
        }
    }

    /**
     * Logs out every stored account through removeUsers and returns whether any of them was found.
     */
    public final boolean isSelfOnline() {
        return this.removeUsers(Settings.accounts());
    }

    /**
     * State 50 during the loop lets the type-2 requests of removeUser pass sendRequestsWithType.
     * If the current account was among those removed, state ends at 0; otherwise the previous
     * state is restored. Example: stored accounts A (current) and B both get a request, state
     * becomes 0 and true is returned.
     */
    public final boolean removeUsers(final String[] array) {
        boolean b = false;
        final int previousState = this.state;
        boolean b2 = true;
        final String c = Settings.getString((short)0);
        this.state = 50;
        this.dispatcher.setListener(this);
        for (int i = 0; i < array.length; ++i) {
            final String s;
            if (Settings.hasAccount(s = array[i])) {
                this.removeUser(s);
                b = true;
                if (s.equals(c)) {
                    b2 = false;
                }
            }
        }
        BookmarkList.setOpen(false);
        if (b2) {
            this.state = previousState;
        }
        else {
            this.state = 0;
        }
        Settings.refresh();
        Settings.getInt((short)106);
        Settings.refresh();
        Settings.getInt((short)106);
        return b;
    }

    /**
     * The request is built before the account's session value is cleared, so it still carries the
     * old session. Its purpose code 684 makes dispatchEvent ignore any reply. The flag it carries
     * is true only when both account settings checked hold.
     */
    private void removeUser(final String s) {
        Settings.setAccountBoolean((short)155, true, s);
        final boolean a = Settings.getAccountBoolean((short)111, s);
        final boolean n = Settings.logoutFlagFor(s);
        final String c = Settings.getAccountString((short)151, s);
        final Serializer serializer = new Serializer((short)2, null, null, new boolean[] { a && n }, null, c, s);
        Settings.setAccountString((short)169, "", s);
        Settings.setAccountString((short)151, null, s);
        Settings.setAccountActive(s, false);
        Settings.commit();
        this.sendRequest(serializer, 684);
        ImMidlet.removeAccount(s);
    }

    /**
     * When connected or logging in, sends one type-2 request for the current session and returns
     * false; the reply is tagged 669 when b is set and 668 otherwise, and processEvent may then
     * post lastEventArgs. Otherwise it logs out fully and returns true, so the caller knows
     * nothing is pending. b also suppresses the progress screen.
     */
    public final boolean resumeSession(final boolean b, final Object[] lastEventArgs) {
        this.lastEventArgs = lastEventArgs;
        this.dispatcher.setListener(this);
        if (this.isOnline() || this.isLoginPending()) {
            if (!b) {
                this.midlet.showStep(4);
                this.midlet.setProgress(5, Texts.getString(1063));
            }
            // While this setting is set, processEvent turns every later reply except 669 into 668,
            // and sendRequestsWithType lets type-2 requests through.
            Settings.setBoolean((short)155, true);
            Settings.commit();
            final boolean a = Settings.getBoolean((short)111);
            final boolean z = Settings.logoutFlag();
            final Serializer serializer = new Serializer((short)2, null, null, new boolean[] { a && z }, null, getSessionName(), Settings.getString((short)0));
            Settings.getInt((short)119);
            // State 50 lets the type-2 request through sendRequestsWithType even if the account no
            // longer counts as online.
            this.state = 50;
            Settings.refresh();
            Settings.getInt((short)106);
            Settings.refresh();
            Settings.getInt((short)106);
            if (!b) {
                this.midlet.setProgress(15, Texts.getString(1030));
            }
            this.sendRequest(serializer, b ? 669 : 668);
            return false;
        }
        this.logout(true);
        return true;
    }

    /**
     * b true is a full logout to state 0 that drops the stored session name and its queue; b false
     * moves to state 40 and keeps them. Both close relays, cancel dispatcher work and clear
     * pending request queues. In state 0 or 40 the call returns at once, so repeated calls do
     * nothing.
     */
    public final void logout(final boolean b) {
        if (this.state == 0 || this.state == 40) {
            return;
        }
        this.state = (b ? 0 : 40);
        BookmarkList.setOpen(false);
        Settings.getInt((short)156);
        this.updateRelays(false);
        this.dispatcher.cancelAll();
        this.pendingQueues.clear();
        if (this.buddyStore != null) {
            this.buddyStore.requestQueue.clear();
        }
        if (b) {
            if (!Misc.isEmpty(Settings.getString((short)151))) {
                ImSession.sessions.remove(Settings.getString((short)151));
                Settings.setString((short)151, null);
                Settings.commit();
            }
            // The reset depth follows the setting read with key 171: a nonzero value keeps the
            // bookmark list and the connection.
            if (Settings.getInt((short)171) != 0) {
                this.initSession(false);
            }
            else {
                this.initSession(true);
            }
        }
    }

    /**
     * Resets and removes the contact list instance of the current login name, and
     * resetSessionFields then nulls buddyStore. With b it also clears the bookmark list and resets
     * the connection.
     */
    private void initSession(final boolean b) {
        this.buddyStore = ContactList2.getInstance(Settings.getString((short)101));
        if (this.buddyStore != null) {
            this.buddyStore.reset();
        }
        ContactList2.removeInstance(Settings.getString((short)101));
        this.resetSessionFields();
        if (b) {
            BookmarkList.clear();
            this.connection.reset();
        }
    }

    private void resetSessionFields() {
        Settings.setString((short)157, "");
        Settings.setString((short)158, "");
        this.groupName = null;
        this.buddyStore = null;
    }

    /**
     * Resumes a stored session without a new login. It needs a stored session name and a contact
     * list that loads or already has groups, else returns false, showing the login screen in the
     * second case. On success it sets state 30, seeds the timers, sends a status query and a buddy
     * refresh and returns true; any exception returns false.
     */
    public final boolean connect() {
        String s;
        if (Misc.isEmpty(s = Settings.getString((short)151))) {
            return false;
        }
        try {
            this.buddyStore = ContactList2.getInstance(Settings.getString((short)101));
            if (!this.buddyStore.load() && this.buddyStore.groupCount == 0) {
                this.midlet.showLogin(null, false, true, null, null, null);
                return false;
            }
            this.buddyStore.markAllSeen();
            final String c;
            if (Misc.isEmpty(c = Settings.getString((short)108))) {
                this.groupName = "";
            }
            else {
                // The stored default group is kept only if the loaded list still has it; otherwise
                // the empty name stands for no default group.
                this.groupName = Settings.decodeId(c);
                if (!this.buddyStore.hasGroup(this.groupName)) {
                    this.groupName = "";
                }
            }
            this.state = 30;
            if (isPollingEnabled()) {
                this.taskRunner.startWorker(Settings.getInt((short)12));
            }
            final int b;
            // A nonzero value here also sets key 16, which makes idleIntervalFor use 60 s instead
            // of 90 s for recent activity.
            if ((b = Settings.getInt((short)105)) != 0) {
                Settings.setInt((short)16, 1);
            }
            // Seeds the refresh timer. With key 105 zero it sits 89990 ms back, so with recent
            // activity and a 90000 ms interval the first refresh is due about 10 ms later. With
            // the setting read with key 133 it is -1, routing checkTimers to checkRefresh;
            // otherwise it sits 60000 ms back.
            if (b == 0) {
                ImSession.lastRefreshTime = System.currentTimeMillis() - 89990L;
            }
            else if (Settings.getBoolean((short)133)) {
                ImSession.lastRefreshTime = -1L;
            }
            else {
                ImSession.lastRefreshTime = System.currentTimeMillis() - 60000L;
            }
            AppController.markActivity();
            // Makes the first keep-alive come early: with a 600 s timeout this sits 480000 ms
            // back, and checkIdleExpired fires after 540000 ms, about 60 s later.
            ImSession.lastQueryTime = System.currentTimeMillis() - Settings.getInt((short)14) * 1000L * 8 / 10;
            this.dispatcher.resume();
            this.sendStatusQuery(s, 666);
            this.requestRefresh();
            return true;
        }
        catch (RuntimeException ex2) {
            return false;
        }
        catch (Exception ex) {
            return false;
        }
    }

    private int sendRequest(final Serializer w, final int n) {
        return this.sendRequests(new Serializer[] { w }, n, false);
    }

    private int sendRequests(final Serializer[] array, final int n, final boolean b) {
        return this.sendRequestsWithType(array, n, b, (short)(-1));
    }

    /**
     * Sends the requests as one Response tagged with purpose n, or skips them; the account comes
     * from the first request's session id. It returns the hash of the first request id, even when
     * a duplicate was skipped, or -1 when the account is offline and the request is not an allowed
     * type-2 one. b sets mode 4 on a built target and lets the value under key 138 replace it.
     */
    private int sendRequestsWithType(final Serializer[] array, final int n, final boolean b, final short n2) {
        // Type-2 requests also pass while state is 50 or the setting read with key 155 is set,
        // even when isUserOnline fails.
        final int n3 = (!this.isState(50) && !Settings.getBoolean((short)155)) ? 0 : 1;
        final String c = array[0].sessionId;
        if ((n3 != 0 && array[0].type == 2) || this.isUserOnline(c)) {
            if (array != null && array.length != 0) {
                final short a = array[0].type;
                boolean send = true;
                int n4 = 0;
                // Types 22 and 0 get flag 1 in setTarget; all others 0.
                if (a == 22 || a == 0) {
                    n4 = 1;
                }
                // Skip the request when an equal one is still waiting in the dispatcher
                if ((a == 18 && n == 671) || a == 6 || a == 5) {
                    // Only pending entries of types 18, 6 and 5 are compared. Same type and same
                    // session skips the new request, and a new type 6 also yields to a pending
                    // type 18 of the same session, but not the other way round. Type 18 is checked
                    // only under purpose 671, and a cast failure ends the scan.
                    final Vector vector = new Vector();
                    if (this.dispatcher.collectPending(this, vector) > 0) {
                        for (int i = 0; i < vector.size(); ++i) {
                            Response response;
                            try {
                                response = (Response)vector.elementAt(i);
                            }
                            catch (Exception ex) {
                                break;
                            }
                            final Serializer serializer;
                            if ((serializer = (Serializer)response.requests[0]).type == 18 || serializer.type == 6 || serializer.type == 5) {
                                if (serializer.type == array[0].type) {
                                    if (serializer.sessionId.equals(array[0].sessionId)) {
                                        send = false;
                                        break;
                                    }
                                }
                                else if (array[0].type == 6 && serializer.type == 18 && serializer.sessionId.equals(array[0].sessionId)) {
                                    send = false;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Type 32 never goes out on the normal path; it gets its own Response below.
                if (a == 32) {
                    send = false;
                }
                // Argument used to build the target: args[1] for types 6 and 0 with at least two
                // args, args[2] for type 22 with at least three, null otherwise.
                String s = null;
                if ((a != 6 && a != 0) || array[0].args.length < 2) {
                    if (a == 22 && array[0].args.length >= 3) {
                        s = array[0].args[2];
                    }
                }
                else {
                    s = array[0].args[1];
                }
                if (send) {
                    final Response response = new Response(array, this, new Integer(n), array[0].id);
                    // A target is built only when this account value is 1 or has bit 2 set: 1, 2,
                    // 3 and 6 build one, while 0, 4 and 5 keep the empty target.
                    final int b2 = Settings.getAccountInt((short)105, c);
                    String c2 = "";
                    int n8 = 0;
                    final short n6;
                    // An explicit type wins; otherwise the account setting under key 119 is used.
                    // It also picks the content type below: 1 gives the XML form, 2 the binary
                    // form, anything else none.
                    if (n2 != -1) {
                        n6 = n2;
                    }
                    else {
                        n6 = (short)Settings.getAccountInt((short)119, c);
                    }
                    final short n7 = (short)Settings.getAccountInt((short)106, c);
                    if (b2 == 1 || (b2 & 0x2) != 0x0) {
                        c2 = Settings.buildUrl(s);
                        n8 = (b ? 4 : 0);
                    }
                    // Device and network headers are added only for values that are known.
                    if (!Misc.isEmpty(Settings.imsi)) {
                        response.setHeader("x-Oz-imsi", Settings.imsi);
                    }
                    if (!Misc.isEmpty(Settings.homeNetworkId)) {
                        response.setHeader("x-Oz-HomeNetworkId", Settings.homeNetworkId);
                    }
                    if (!Misc.isEmpty(Settings.currentNetworkId)) {
                        response.setHeader("x-Oz-CurrentNetworkId", Settings.currentNetworkId);
                    }
                    if (!Misc.isEmpty(Settings.imei)) {
                        response.setHeader("x-Oz-imei", Settings.imei);
                    }
                    response.setHeader("x-Oz-ClientId", Settings.getAccountString((short)132, c));
                    response.setHeader("Accept-Language", Texts.getLocale());
                    String s2 = "";
                    switch (n6) {
                        case 1: {
                            s2 = "application/vnd.wv.csp.xml";
                            break;
                        }
                        case 2: {
                            s2 = "application/vnd.wv.csp.wbxml";
                            break;
                        }
                    }
                    String roles;
                    if (b && !Misc.isEmpty(roles = Settings.getAccountString((short)138, c))) {
                        c2 = roles;
                    }
                    response.setTarget(c2, n6, (short)n8, (short)n4, n7, s2);
                    this.dispatcher.enqueue(response, true);
                    // Each sent request counts as activity for the keep-alive timer.
                    markQueryTime();
                }
                // Type 32 goes to a fixed query address with args[1] and CR LF appended, sent with
                // mode 6 and no content type.
                if (a == 32) {
                    final Response response2 = new Response(array, this, new Integer(n), array[0].id);
                    final StringBuffer sb = new StringBuffer("http://big.oscar.aol.com/BartIDQuery?id=");
                    final short n10 = (short)Settings.getAccountInt((short)106, c);
                    final String s3 = "";
                    sb.append(array[0].args[1]).append('\r').append('\n');
                    response2.setTarget(sb.toString(), (short)6, (short)0, (short)n4, n10, s3);
                    this.dispatcher.enqueue(response2, true);
                    markQueryTime();
                }
                return array[0].id.hashCode();
            }
            return -1;
        }
        return -1;
    }

    /**
     * Called periodically; does nothing unless online with idle handling enabled. With polling off
     * and no -1 marker only the keep-alive check runs, otherwise the refresh check. The status
     * poll runs only when neither fired, so one call sends at most a keep-alive or a refresh, or
     * else a poll.
     */
    public final void checkTimers() {
        if (!this.isOnline() || !AppController.instance.isIdleEnabled()) {
            return;
        }
        boolean checkIdleExpired = false;
        if (!isPollingEnabled() && ImSession.lastRefreshTime != -1L) {
            checkIdleExpired = this.checkIdleExpired();
        }
        else if (AppController.instance.isIdleEnabled()) {
            checkIdleExpired = this.checkRefresh();
        }
        if (!checkIdleExpired) {
            this.checkPoll();
        }
    }

    /**
     * Needs state 30 and the setting read with key 135. When the time since the last poll exceeds
     * pollIntervalFor, the poll time is marked and, if a session name exists, a status query
     * tagged 666 is sent.
     */
    private void checkPoll() {
        if (this.state != 30 || !Settings.getBoolean((short)135)) {
            return;
        }
        boolean b = false;
        if (isPollingEnabled() && System.currentTimeMillis() - ImSession.lastPollTime > pollIntervalFor()) {
            b = true;
            ImSession.lastPollTime = System.currentTimeMillis();
        }
        if (b && !Misc.isEmpty(getSessionName())) {
            this.sendStatusQuery(getSessionName(), 666);
        }
    }

    /**
     * Sends a keep-alive carrying the timeout in seconds once 90 percent of it has passed: with
     * 600 s, after 540000 ms. The time is marked before sending, and true tells checkTimers to
     * skip the poll.
     */
    private boolean checkIdleExpired() {
        if (this.state != 30 || ImSession.lastQueryTime == 0L) {
            return false;
        }
        final long n = System.currentTimeMillis() - ImSession.lastQueryTime;
        final int b = Settings.getInt((short)14);
        if (n > b * 1000L * 9 / 10) {
            markQueryTime();
            this.sendKeepAlive(String.valueOf(b), 0);
            return true;
        }
        return false;
    }

    private static void markQueryTime() {
        ImSession.lastQueryTime = System.currentTimeMillis();
    }

    /**
     * Takes a keep-alive timeout in seconds from a reply and stores it only when strictly between
     * 300 and 604800: "900" is stored, "300" and "60" are not. Text that does not parse falls back
     * to the current value, and non-string values are ignored.
     */
    private static void updateTimeout(final Object o) {
        if (o != null && o instanceof String) {
            final int c;
            if ((c = Misc.parseIntOr((String)o, Settings.getInt((short)14))) > 300 && c < 604800) {
                Settings.setInt((short)14, c);
            }
        }
    }

    /**
     * Needs state 30, the setting read with key 134 and a seeded timer. It refreshes when the time
     * since the last refresh exceeds idleIntervalFor; requestRefresh marks the new time itself.
     */
    private boolean checkRefresh() {
        if (this.state != 30 || !Settings.getBoolean((short)134) || ImSession.lastRefreshTime == 0L) {
            return false;
        }
        boolean b = false;
        final long n = System.currentTimeMillis() - ImSession.lastRefreshTime;
        idleIntervalFor();
        if (n > idleIntervalFor()) {
            this.requestRefresh();
            b = true;
        }
        return b;
    }

    private static void markRefreshTime() {
        ImSession.lastRefreshTime = System.currentTimeMillis();
    }

    /**
     * Polls every 20 s while the user acted within the last 10 minutes, and every 10 minutes after
     * that.
     */
    private static int pollIntervalFor() {
        if (System.currentTimeMillis() - AppController.lastActivity() < 600000L) {
            return 20000;
        }
        return 600000;
    }

    /**
     * Refresh interval by idle time: under 3 minutes it is 90 s, or 60 s when the setting read
     * with key 16 is nonzero; under 10 minutes it is 180 s; after that Integer.MAX_VALUE
     * milliseconds, about 24.8 days.
     */
    private static int idleIntervalFor() {
        final long n = System.currentTimeMillis() - AppController.lastActivity();
        if (Settings.getInt((short)16) == 0) {
            if (n < 180000L) {
                return 90000;
            }
            if (n < 600000L) {
                return 180000;
            }
            return Integer.MAX_VALUE;
        }
        else {
            if (n < 180000L) {
                return 60000;
            }
            if (n < 600000L) {
                return 180000;
            }
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Ignores replies lacking a transaction id, session id or type, or belonging to another
     * session. A status code starting with 6 ends the session through a disconnect event; all
     * others go to dispatchResponse. Exceptions are swallowed.
     */
    private void handleResponse(final MarkupDocument markupDocument, final boolean b) {
        try {
            if (markupDocument == null) {
                return;
            }
            final String d = markupDocument.getTransactionId();
            final String e = markupDocument.getSessionId();
            final String b2 = markupDocument.getType();
            if (d == null || e == null || b2 == null || !e.equals(getSessionName())) {
                return;
            }
            String g;
            if ((g = markupDocument.getStatusCode()) == null) {
                g = "";
            }
            if (g.startsWith("6")) {
                AppController.instance.post(AppController.instance.disconnectEvent(true, g, markupDocument.getStatusText(), markupDocument.getAccount()));
                return;
            }
            this.dispatchResponse(markupDocument, b);
        }
        catch (Exception ex) {}
    }

    /**
     * Routes a server-pushed reply by its type and returns whether something visible changed. PN
     * is acknowledged here, and most handlers send their own acknowledgement. CU returns true when
     * the connection has no error text for its II value; unknown types return false.
     */
    private boolean dispatchResponse(final MarkupDocument markupDocument, final boolean b) {
        final String b2;
        // BG is read under the list key BL, since handleGroupIds maps every key but GroupID to BL.
        if ((b2 = markupDocument.getType()).equals("BG")) {
            return this.handleGroupIds(markupDocument, "UserID");
        }
        if (b2.equals("PN")) {
            final boolean handled = this.handleBatch(markupDocument);
            // PN batches are acknowledged with an info request after their presence is applied.
            this.sendInfoRequest(markupDocument.getTransactionId(), 0);
            return handled;
        }
        if (b2.equals("NM")) {
            return this.handleMessage(markupDocument, b);
        }
        if (b2.equals("DI")) {
            AppController.instance.post(AppController.instance.disconnectEvent(true, markupDocument.getStatusCode(), markupDocument.getStatusText(), markupDocument.getAccount()));
        }
        else {
            if (b2.equals("IU")) {
                return this.handleInvite(markupDocument);
            }
            if (b2.equals("RI")) {
                return this.handleChatResponse(markupDocument);
            }
            if (b2.equals("CU")) {
                String s;
                if (!Misc.isEmpty(s = (String)markupDocument.get("II"))) {
                    return Misc.isEmpty(this.getErrorText(s, (short)11));
                }
            }
            else {
                if (b2.equals("PR")) {
                    return this.handleAuthReply(markupDocument, b);
                }
                if (b2.equals("PG")) {
                    markRefreshTime();
                    System.gc();
                    return this.handleBatch(markupDocument);
                }
                if (b2.equals("DR")) {
                    this.handleFailure(markupDocument);
                }
            }
        }
        return false;
    }

    /**
     * Drives login and setup through the chain of replies tagged 667, with s as the reply type. ST
     * and RL carry the login answer, QS logs out for a restart, PC and LG finish setup and request
     * every group, ML fills one group and DI shows an error. Only the current account's replies
     * count; a nonzero n or missing document logs out with an error.
     */
    private void handleStatusChange(String s, final String s2, final int n, final String obj, final MarkupDocument markupDocument) {
        if (Settings.getString((short)0).compareTo(markupDocument.getAccount()) != 0) {
            return;
        }
        if (n == 0 && markupDocument != null) {
            // A failed ST is retried with a new status query while the document says it changed;
            // otherwise it is treated as a failed login reply and the stored session name is
            // cleared.
            if (s.equals("ST") && !Settings.isSuccessCode(markupDocument.getStatusCode())) {
                if (markupDocument.modified) {
                    this.sendStatusQuery(Settings.getString((short)151), 667);
                    return;
                }
                s = "RL";
                Settings.setString((short)151, "");
            }
            if (s.equals("RL")) {
                final String s4;
                // A code that does not parse counts as 500, so it falls in the logout range below.
                final boolean q = Settings.isSuccessCode(s4 = markupDocument.getStatusCode());
                final int parseIntOr = Misc.parseIntOr(s4, 500);
                final String s5 = (String)markupDocument.get("NO");
                boolean failed;
                // In digest mode, on the two provider checks a success that still carries the
                // nonce NO counts as failed, which leads to the challenge branch; other providers
                // accept any success.
                if (Settings.getInt((short)142) == 1) {
                    failed = !(q && ((!Settings.isAol() && !Settings.isAltService()) || Misc.isEmpty(s5)));
                }
                else {
                    failed = !q;
                }
                if (failed) {
                    // Codes 500 to 699 and 432 log out and show the message, if the table has one
                    // for login replies.
                    if ((parseIntOr >= 500 && parseIntOr < 700) || parseIntOr == 432) {
                        this.logout(true);
                        final String s6;
                        if ((s6 = this.getStatusError(s4, (short)1)) != null) {
                            this.midlet.showError(s6, (String)null);
                        }
                    }
                    // For codes other than 401 and 200 the failure ends the login only when no
                    // session exists and the reply answers the last login request, whose id is
                    // kept under key 165. Retrying is offered unless the code is 490.
                    if (parseIntOr != 401 && parseIntOr != 200) {
                        final String s6;
                        if (Misc.isEmpty(getSessionName()) && (s6 = Settings.getString((short)165)) != null && s6.equals(markupDocument.getTransactionId())) {
                            this.logout(true);
                            if (Settings.getBoolean((short)122)) {
                                Settings.setBoolean((short)122, false);
                            }
                            final String s7 = this.getStatusError(s4, (short)1);
                            final boolean retry = parseIntOr != 490;
                            if (s7 != null) {
                                this.midlet.showLoginError(s7, null, retry);
                            }
                            else {
                                this.midlet.showError(Texts.getString(16), (String)null);
                                if (Settings.getBoolean((short)122)) {
                                    Settings.setBoolean((short)122, false);
                                }
                            }
                        }
                    }
                    else {
                        // Codes 401 and 200 are a challenge; it is answered only when DI names
                        // MD5, ignoring case.
                        final String s6;
                        if ((s6 = (String)markupDocument.get("DI")) != null && "MD5".equals(s6.toUpperCase())) {
                            // Answer the MD5 login challenge
                            final String s7;
                            final String s8;
                            // The client name and key depend on whether the value under key 132
                            // ends with a fixed suffix.
                            if (Settings.getString((short)132).endsWith("3208C")) {
                                s7 = "AOL Instant Messenger (SM)";
                                s8 = "YOUR_CLIENT_KEY_1";
                            }
                            else {
                                s7 = "AOL Instant Messenger (SM)";
                                s8 = "YOUR_CLIENT_KEY_2";
                            }
                            // Three digests over the nonce: with the plain password, with the
                            // password's digest, and with the value under key 132 plus the key.
                            // Their concatenation is sent as the response in a new login request
                            // with an empty password and purpose 667, so the reply comes back
                            // here.
                            final String b2 = HashUtil.digestPassword(this.pendingPassword);
                            final String a = HashUtil.digest(s5 + this.pendingPassword + s7);
                            final String a2 = HashUtil.digest(s5 + b2 + s7);
                            final String a3 = HashUtil.digest(s5 + Settings.getString((short)132) + s8);
                            final StringBuffer sb = new StringBuffer();
                            sb.append(a);
                            sb.append(a2);
                            sb.append(a3);
                            this.midlet.setProgress(30, Texts.getFormattedString(1029, new String[] { Settings.getString((short)101) }));
                            this.prepareParams((short)1);
                            this.state = 10;
                            this.sendLoginRequest(Settings.getString((short)101), "", this.clientId, new String[0], sb.toString(), Settings.getString((short)14), 667, false);
                        }
                        else {
                            this.midlet.showError("Unrecognized digestMethod in login challenge.", (String)null);
                        }
                    }
                }
                else {
                    final String e2 = markupDocument.getSessionId();
                    String e;
                    // A login token in LT is stored only when none is stored yet, and the cached
                    // and stored passwords are then cleared.
                    if (Misc.isEmpty(Settings.getString((short)143)) && (e = (String)markupDocument.get("LT")) != null) {
                        LoginScreen.cachedPassword = "";
                        Settings.setString((short)143, e);
                        Settings.setString((short)102, "");
                    }
                    if (Settings.isAlternateMode() && Settings.getBoolean((short)162)) {
                        Settings.setInt((short)154, 2);
                    }
                    // A session id means the login worked: it becomes the session name, state goes
                    // to 20 and the session gets an empty event queue whose element 0 is the false
                    // flag, saved at once.
                    if (e2 != null) {
                        Settings.setString((short)151, e2);
                        this.state = 20;
                        // A cancel during login turns this success into a disconnect event.
                        if (this.loginCancelled) {
                            this.loginCancelled = false;
                            AppController.instance.post(AppController.instance.disconnectEvent(false, "", "", markupDocument.getAccount()));
                            return;
                        }
                        final Vector vector;
                        (vector = new Vector(2)).addElement(new Boolean(false));
                        ImSession.sessions.put(e2, vector);
                        saveQueues();
                        final int b3;
                        // Values 1 and 2 of the setting read with key 105 select the 60 s first
                        // refresh step.
                        if ((b3 = Settings.getInt((short)105)) == 1 || b3 == 2) {
                            Settings.setInt((short)16, 1);
                        }
                        updateTimeout(markupDocument.get("KA"));
                        markQueryTime();
                        // With this setting the chain goes straight to QS, a logout for restart;
                        // otherwise presence flags are sent and their reply continues the chain.
                        if (Settings.getBoolean((short)109)) {
                            s = "QS";
                            this.midlet.setProgress(30, Texts.getString(1060));
                        }
                        else {
                            this.midlet.setProgress(30, Texts.getFormattedString(1029, new String[] { Settings.getString((short)101) }));
                            final boolean a4 = Settings.getBoolean((short)172);
                            // The second flag is set only when neither presence login nor either
                            // of the two provider checks applies.
                            boolean b4 = !Settings.usesPresenceLogin();
                            if (b4) {
                                b4 = !Settings.isAol() && !Settings.isAltService();
                            }
                            final boolean a5 = Settings.getBoolean((short)173);
                            final boolean a6 = Settings.getBoolean((short)174);
                            this.sendPresenceFlags(a4, b4, a5, a6, false, 667);
                        }
                    }
                    else {
                        this.state = 0;
                    }
                }
                // Presence-login setups also query their own presence with purpose 674, whose
                // reply processEvent uses to store the own avatar id and status.
                if (Settings.usesPresenceLogin()) {
                    this.sendGroupQuery(Settings.getString((short)101), null, 674);
                }
            }
            final int b7 = Settings.getInt((short)105);
            // QS clears group data and sends logout followed by type 4 in one Response, still
            // tagged 667.
            if (s.equals("QS")) {
                this.resetSessionFields();
                this.prepareParams((short)8);
                this.sendLogout(667);
                this.midlet.setProgress(50, Texts.getString(1061));
            }
            // PC applies the login parameters in AP and shows the buddy list when idle handling is
            // enabled.
            if (s.equals("PC")) {
                if (b7 == 1 && Settings.getInt((short)121) != 0) {
                    Object a10;
                    if ((a10 = markupDocument.get("AP")) != null) {
                        this.applyLoginParams(a10);
                    }
                    markupDocument.get("MP");
                }
                this.midlet.setProgress(80, Texts.getString(1061));
                if (AppController.instance.isIdleEnabled()) {
                    if (this.midlet.buddyList == null) {
                        try {
                            if (Settings.isYahoo()) {
                                Settings.setString((short)128, null);
                            }
                            this.midlet.buddyList = new BuddyListScreen(this.midlet, this.midlet);
                        }
                        catch (Exception ex3) {}
                        this.midlet.conversations.buddyList = this.midlet.buddyList;
                    }
                    this.midlet.showBuddyList();
                }
            }
            // LG builds the group list with the default group DC first, then each CL group except
            // the default; with none, a default group is made from vip and fetched. Example: DC g1
            // and CL [g2, g1] give [g1, g2]. Each group is registered, one type-13 request per
            // non-default group goes out tagged 667, and the ML replies fill the groups.
            if (s.equals("LG")) {
                if (!Settings.getBoolean((short)155)) {
                    this.midlet.setProgress(80, Texts.getString(1061));
                }
                this.progressComplete = false;
                final Vector vector2 = new Vector();
                this.groupName = null;
                final String s9;
                if ((s9 = (String)markupDocument.get("DC")) != null) {
                    Settings.setDefaultGroup(s9);
                    this.groupName = Settings.groupFromId(s9);
                    vector2.addElement(this.groupName);
                    Settings.setString((short)108, this.groupName);
                }
                final Object a11;
                if ((a11 = markupDocument.get("CL")) != null) {
                    String first = null;
                    if (a11 instanceof String) {
                        first = (String)a11;
                        if (this.groupName == null || !Settings.groupFromId(first).equals(this.groupName)) {
                            vector2.addElement(Settings.groupFromId(first));
                        }
                    }
                    else if (a11 instanceof Vector) {
                        final int size = ((Vector)a11).size();
                        for (int i = 0; i < size; ++i) {
                            final String elementAt = (String)((Vector)a11).elementAt(i);
                            if (i == 0) {
                                first = elementAt;
                            }
                            final String y2 = Settings.groupFromId(elementAt);
                            if (this.groupName == null || !y2.equals(this.groupName)) {
                                vector2.addElement(y2);
                            }
                        }
                    }
                    // Without DC the first CL group becomes the default group setting, while
                    // groupName stays empty.
                    if (this.groupName == null && first != null) {
                        Settings.setDefaultGroup(first);
                    }
                }
                if (vector2.isEmpty()) {
                    final String d2;
                    Settings.setDefaultGroup(d2 = Settings.groupNameFor("vip", true));
                    this.sendFetchRequest(d2, 667, null);
                    vector2.addElement(Settings.groupFromId(d2));
                }
                if (this.groupName == null) {
                    this.groupName = "";
                }
                int indexOf;
                // For one provider a fixed group name is moved to the front of the list.
                if (Settings.isYahoo() && (indexOf = vector2.indexOf("Y! Mobile Messenger")) != -1) {
                    vector2.removeElementAt(indexOf);
                    vector2.insertElementAt("Y! Mobile Messenger", 0);
                }
                final StringBuffer sb2 = new StringBuffer();
                final Enumeration elements = vector2.elements();
                while (elements.hasMoreElements()) {
                    Misc.appendField(sb2, (String)elements.nextElement(), false);
                }
                this.buddyStore = ContactList2.getInstance(Settings.getString((short)101));
                // A fresh table drops older callbacks; sendGroupAdds below fills it again for the
                // ML replies.
                this.callbacks = new Hashtable();
                for (int j = 0; j < vector2.size(); ++j) {
                    final String s10 = (String)vector2.elementAt(j);
                    this.buddyStore.register(s10);
                }
                if (AppController.instance.isIdleEnabled()) {
                    if (this.midlet.buddyList == null) {
                        try {
                            if (Settings.isYahoo()) {
                                Settings.setString((short)128, null);
                            }
                            this.midlet.buddyList = new BuddyListScreen(this.midlet, this.midlet);
                        }
                        catch (Exception ex4) {}
                        this.midlet.conversations.buddyList = this.midlet.buddyList;
                        this.midlet.showBuddyList();
                        if (this.midlet.buddyList != null) {
                            this.midlet.buddyList.rebuild();
                        }
                    }
                    else if (this.midlet.buddyList != null) {
                        this.midlet.buddyList.rebuild();
                    }
                }
                if (this.buddyStore != null) {
                    this.sendGroupAdds(Misc.without(this.buddyStore.groupNames(), this.groupName), "", "", 667);
                }
                // Setup is done: state 30, and presence is announced unless the setting read with
                // key 110 is set.
                this.state = 30;
                if (!Settings.getBoolean((short)110)) {
                    this.sendPresenceAnnouncement();
                }
                Settings.setString((short)128, null);
                this.pendingPassword = null;
                // With the setting read with key 133, presence is fetched in one bulk request;
                // otherwise the groups are queried with purpose 683, which processEvent handles in
                // its refresh branch.
                if (Settings.getBoolean((short)133)) {
                    if (!Settings.isYahoo() && Settings.getBoolean((short)174)) {
                        this.sendPing(0);
                    }
                    this.sendBulkUpdate(null, this.buddyStore.groupNames(), 0);
                }
                else {
                    this.prepareParams((short)18);
                    this.sendBuddyList(this.buddyStore.groupNames(), 683);
                }
                if (Settings.usesOnlineLogin()) {
                    this.sendVisibilityRequest(Settings.getString((short)101), null, 0, true);
                }
                if (isPollingEnabled()) {
                    this.taskRunner.startWorker(Settings.getInt((short)12));
                }
            }
            s.equals("ST");
            // ML carries one group's members. Progress moves from 70 towards 100 as groups arrive:
            // with 10 groups and 4 remaining it is 70 + 6 * 30 / 10 = 88; with 2 or fewer
            // remaining it shows 100 once.
            if (s.equals("ML")) {
                if (this.buddyStore == null) {
                    this.buddyStore = ContactList2.getInstance(Settings.getString((short)101));
                }
                if (this.buddyStore.remaining() <= 2) {
                    if (!this.progressComplete) {
                        this.midlet.setProgress(100, Texts.getString(1062));
                        this.progressComplete = true;
                    }
                }
                else {
                    final int n6 = (this.buddyStore.groupCount - this.buddyStore.remaining()) * 30 / this.buddyStore.groupCount;
                    this.midlet.setProgress(70 + n6, Texts.getString(1061));
                    this.progressComplete = false;
                }
                // The group name comes from callbacks under the Integer hash of the transaction
                // id, as stored by sendGroupAdds; without an entry the reply counts as failed.
                boolean q2 = Settings.isSuccessCode(markupDocument.getStatusCode());
                String s12 = "";
                final int hashCode = markupDocument.getTransactionId().hashCode();
                if (this.callbacks.containsKey(new Integer(hashCode))) {
                    s12 = (String)this.callbacks.remove(new Integer(hashCode));
                }
                else {
                    q2 = false;
                }
                if (q2) {
                    try {
                        final Vector vector3;
                        // UN lists members from last to first, each an id or a pair of alias and
                        // id. Aliases starting with wv: become decoded display names, and ids in
                        // the two providers' own domains lose the domain. New members are added
                        // with their alias; an empty name or one already in the group raises an
                        // alert.
                        for (int k = (vector3 = (Vector)markupDocument.get("UN")).size(); k != 0; --k) {
                            final Object elementAt2;
                            String s13;
                            final String s14;
                            if ((elementAt2 = vector3.elementAt(k - 1)) instanceof String) {
                                s13 = (String)elementAt2;
                                s14 = s13;
                            }
                            else {
                                s13 = (String)((Vector)elementAt2).elementAt(0);
                                s14 = (String)((Vector)elementAt2).elementAt(1);
                            }
                            String s15 = Settings.userFromId(s14);
                            if (s13 != null && s13.startsWith("wv:")) {
                                s13 = Settings.displayName(Settings.decodeId(s13));
                            }
                            String s16;
                            if (Settings.isYahoo()) {
                                if ((s16 = Settings.domainOf(s15)).startsWith("yahoo.")) {
                                    s15 = Settings.stripDomain(s15);
                                }
                            }
                            else if (Settings.isAol() && ((s16 = Settings.domainOf(s15)).startsWith("aol.com") || s16.startsWith("aim.com"))) {
                                s15 = Settings.stripDomain(s15);
                            }
                            if (s15.length() != 0 && !this.buddyStore.containsMember(s15, s12)) {
                                this.buddyStore.addMember(s15, s12);
                                this.buddyStore.setAlias(s15, s13);
                            }
                            else if (s15.length() == 0) {
                                ImMidlet.alert(Texts.getString(1012), AlertType.ERROR);
                            }
                            else {
                                ImMidlet.alert(Texts.getString(1014), AlertType.ERROR);
                            }
                        }
                    }
                    catch (Exception ex5) {
                        // A single member arrives as a plain string, which fails the Vector cast
                        // above; this path adds it with its own name as alias.
                        final Object o;
                        if ((o = markupDocument.get("UN")) != null && o instanceof String) {
                            String r2 = Settings.userFromId((String)o);
                            String r;
                            if (Settings.isYahoo()) {
                                if ((r = Settings.domainOf(r2)).startsWith("yahoo.")) {
                                    r2 = Settings.stripDomain(r2);
                                }
                            }
                            else if (Settings.isAol() && ((r = Settings.domainOf(r2)).startsWith("aol.com") || r.startsWith("aim.com"))) {
                                r2 = Settings.stripDomain(r2);
                            }
                            if (r2.length() != 0 && !this.buddyStore.containsMember(r2, s12)) {
                                this.buddyStore.addMember(r2, s12);
                                this.buddyStore.setAlias(r2, r2);
                            }
                            else if (r2.length() == 0) {
                                ImMidlet.alert(Texts.getString(1012), AlertType.ERROR);
                            }
                            else {
                                ImMidlet.alert(Texts.getString(1014), AlertType.ERROR);
                            }
                        }
                    }
                    this.buddyStore.rebuildIndex();
                    if (AppController.instance.isIdleEnabled()) {
                        if (this.midlet.buddyList == null) {
                            try {
                                if (Settings.isYahoo()) {
                                    Settings.setString((short)128, null);
                                }
                                this.midlet.buddyList = new BuddyListScreen(this.midlet, this.midlet);
                            }
                            catch (Exception ex6) {}
                            if (this.midlet.buddyList != null) {
                                this.midlet.conversations.buddyList = this.midlet.buddyList;
                                this.midlet.showBuddyList();
                                this.midlet.buddyList.rebuild();
                            }
                        }
                        else {
                            this.midlet.buddyList.refreshGroup(s12);
                        }
                    }
                    // When every group has arrived, the list is committed and everything is saved.
                    if (this.buddyStore.isComplete()) {
                        this.buddyStore.commit();
                        this.releaseResources();
                    }
                    if (Settings.isAlternateMode() && Settings.getBoolean((short)162)) {
                        Settings.refresh();
                        Settings.getInt((short)106);
                    }
                    else {
                        Settings.refresh();
                        Settings.getInt((short)106);
                    }
                    // Final step, only in the foreground with the setting read with key 155 clear:
                    // refresh presence, show the list, mark the refresh timer -1, start the relay
                    // in the stored mode and apply branding.
                    if (this.buddyStore.isComplete() && !Settings.getBoolean((short)155) && this.midlet.isForeground()) {
                        this.requestRefresh();
                        if (AppController.instance.isIdleEnabled()) {
                            if (this.midlet.buddyList == null) {
                                try {
                                    if (Settings.isYahoo()) {
                                        Settings.setString((short)128, null);
                                    }
                                    this.midlet.buddyList = new BuddyListScreen(this.midlet, this.midlet);
                                }
                                catch (Exception ex7) {}
                                this.midlet.conversations.buddyList = this.midlet.buddyList;
                                this.midlet.showBuddyList();
                            }
                            else {
                                this.midlet.buddyList.refreshAll();
                            }
                        }
                        this.midlet.onContactsLoaded();
                        ImSession.lastRefreshTime = -1L;
                        this.configureRelay(Settings.getInt((short)156), true);
                        final EventBridge bridge = AppController.instance.bridge;
                        final String[] tags = Settings.loginTags;
                        Texts.getString(194);
                        bridge.applyBranding((byte)2, (byte)1, tags, null);
                    }
                }
            }
            if (s.equals("DI")) {
                this.midlet.showError(Texts.getString(1066), "");
            }
            return;
        }
        // Reached when n is nonzero or there is no document: the login fails with a generic
        // message.
        this.logout(true);
        this.midlet.showError(Texts.getString(16), (String)null);
        if (Settings.getBoolean((short)122)) {
            Settings.setBoolean((short)122, false);
        }
    }

    /**
     * Finds the request id: from the document, else encoded in n above 200202 (n 200250 gives id
     * 48 and n 200202), else from the Response. A target stored by sendAliasRequest under that id
     * is taken out. Codes 200202 and 2008 always add a generic failure entry; others add one only
     * for a known target with a failing status that has a context-3 message.
     */
    private void handleError(int n, final String s, final MarkupDocument markupDocument, final Response response) {
        String s2 = null;
        String f;
        if (markupDocument != null) {
            f = markupDocument.getTransactionId();
        }
        else if (n > 200202) {
            f = Integer.toString(n - 200202);
            n = 200202;
        }
        else {
            f = response.transactionId;
        }
        if (f != null && this.pendingErrors.containsKey(f)) {
            s2 = (String)this.pendingErrors.remove(f);
        }
        if (n != 200202 && n != 2008) {
            String errorMessageFor;
            if (s2 != null && (s == null || !Settings.isSuccessCode(s)) && (errorMessageFor = this.getStatusError(s, (short)3)) != null && errorMessageFor.length() != 0) {
                BookmarkList.addEntryTyped(s2, errorMessageFor, "", (short)3);
            }
            return;
        }
        BookmarkList.addEntryTyped(s2, Texts.getString(17), "", (short)3);
    }

    /**
     * Handles an NM or PR event for another account as dispatchEvent queues it. The sender comes
     * from SE for NM or UI otherwise, else from SN[1]. For NM it records the sender and sends a
     * type-22 acknowledgement in that session for its account. When idle handling is off it sets
     * the notify target, posts an auth event for PR, and selects that account.
     */
    private void handleUserInfo(final MarkupDocument markupDocument, final String s, final String s2) {
        String s3;
        if ("NM".equals(s)) {
            s3 = (String)markupDocument.get("SE");
        }
        else {
            s3 = (String)markupDocument.get("UI");
        }
        if (s3 == null) {
            try {
                final Vector vector;
                if ((vector = (Vector)markupDocument.get("SN")) != null) {
                    vector.elementAt(0);
                    if ((s3 = (String)vector.elementAt(1)) == null) {
                        return;
                    }
                }
            }
            catch (Exception ex) {}
        }
        final String r = Settings.userFromId(s3);
        if ("NM".equals(s)) {
            Settings.setLastSender(markupDocument.getSessionId(), r);
            final String s4 = (String)markupDocument.get("MI");
            final String e = markupDocument.getSessionId();
            final String normalizeName = this.normalizeName(e);
            this.sendRecordUpdate(markupDocument.getTransactionId(), s4, e, normalizeName, 0);
        }
        if (!AppController.instance.isIdleEnabled()) {
            if ("NM".equals(s)) {
                ImMidlet.notifyTarget = r;
                Texts.getFormattedString(1094, new String[] { r });
            }
            else {
                AppController.instance.post(AppController.authEvent());
                ImMidlet.notifyTarget = "PresenceAuth";
                Texts.getFormattedString(1095, new String[] { r });
            }
            Settings.refresh();
            Settings.selectAccount(s2);
            Settings.refresh();
            Settings.selectAccount(s2);
        }
    }

    private static void ackMessage(final MarkupDocument markupDocument) {
        markupDocument.getAccount();
    }

    /**
     * Sends RemoveNickList for each member of group s2, with s and s2 as the other two arguments,
     * and returns the member count.
     */
    public final int sendToBuddies(final String s, final String s2, final int n, final ActionListener actionListener) {
        final String[] h = this.buddyStore.membersOf(s2);
        for (int i = 0; i < h.length; ++i) {
            this.removeFromNickList(h[i], s, s2, n, actionListener);
        }
        return h.length;
    }

    /**
     * Removes group s from each member and then the group itself, committing and persisting;
     * returns the members left in no group. Example: a group with a, only there, and b, also
     * elsewhere, returns [a].
     */
    public final Vector removeGroupMembers(final String s) {
        final Vector vector = new Vector();
        final ContactList2 buddyStore = this.buddyStore;
        final String[] members = buddyStore.membersOf(s);
        for (int i = 0; i < members.length; ++i) {
            buddyStore.removeMember(s, members[i]);
            if (buddyStore.groupCountOf(members[i]) == 0) {
                vector.addElement(members[i]);
            }
        }
        buddyStore.removeGroup(s);
        buddyStore.commit();
        buddyStore.persist();
        return vector;
    }

    public final void requestRefresh() {
        this.requestBuddyInfo(null, 671);
    }

    /**
     * Runs only in state 30 or during sync, marking the refresh time first. With a message view
     * open it asks only for the current chat partner, always with purpose 671; otherwise it
     * queries one buddy, or every group with fresh bulk parameters under purpose n.
     */
    public final void requestBuddyInfo(final String s, final int n) {
        if (this.state != 30 && !this.syncPending) {
            return;
        }
        markRefreshTime();
        if (MessageView.activeScreen != null) {
            if (MessageView.current != null) {
                this.sendInfoRequest(MessageView.current.chatTarget, 671);
            }
        }
        else {
            if (s != null) {
                this.sendGroupQuery(null, new String[] { s }, 671);
                return;
            }
            if (this.buddyStore != null) {
                this.prepareParams((short)18);
                this.sendGroupQuery(null, this.buddyStore.groupNames(), n);
            }
        }
    }

    /**
     * Acknowledges a presence authorization request and answers it per the setting read with key
     * 2: 0 accepts only listed, unblocked users, 1 accepts everyone, 2 leaves it to the user
     * through a bookmark entry and returns true. Other values only acknowledge.
     */
    private boolean handleAuthReply(final MarkupDocument markupDocument, final boolean b) {
        boolean b2 = false;
        this.sendInfoRequest(markupDocument.getTransactionId(), 0);
        final String r = Settings.userFromId((String)markupDocument.get("UI"));
        final int mode;
        if ((mode = Settings.getInt((short)2)) == 0) {
            boolean b3 = false;
            if (-1 != this.buddyStore.indexOf(r) && !this.buddyStore.isBlocked(r)) {
                b3 = true;
            }
            this.sendPresenceRequest(r, b3, 0);
            return false;
        }
        if (mode == 1) {
            this.sendPresenceRequest(r, true, 0);
            return false;
        }
        if (mode == 2) {
            BookmarkList.selectEntry(r, b);
            ConversationList.updateIndicator();
            this.midlet.conversations.update();
            b2 = true;
        }
        return b2;
    }

    /**
     * The sender comes from SN[0] or SE, the other party from SN[1] or GI, both without domain. If
     * the connection handles the invite it is acknowledged and false returned; otherwise AC equal
     * to F adds a formatted entry naming the sender, and the reply is acknowledged.
     */
    private boolean handleChatResponse(final MarkupDocument markupDocument) {
        boolean b = false;
        String s = null;
        String r = null;
        final String s2 = (String)markupDocument.get("II");
        if (Misc.isEmpty((String)null)) {
            try {
                final Vector vector;
                if ((vector = (Vector)markupDocument.get("SN")) != null) {
                    r = Settings.userFromId((String)vector.elementAt(0));
                }
                if (Misc.isEmpty((String)null) && vector.size() > 1) {
                    s = Settings.userFromId((String)vector.elementAt(1));
                }
            }
            catch (Exception ex) {}
        }
        if (Misc.isEmpty(r)) {
            r = Settings.userFromId((String)markupDocument.get("SE"));
        }
        if (Misc.isEmpty(s)) {
            s = Settings.userFromId((String)markupDocument.get("GI"));
        }
        final String user = Settings.stripDomain(r);
        final String c = Settings.stripDomain(s);
        if (this.connection.handleInvite(markupDocument, s2)) {
            this.sendInfoRequest(markupDocument.getTransactionId(), 0);
            return false;
        }
        if (((String)markupDocument.get("AC")).equals("F")) {
            BookmarkList.addEntry(c, Texts.getFormattedString(27, new String[] { this.buddyStore.displayNameOf(user) }), "");
            b = true;
        }
        this.sendInfoRequest(markupDocument.getTransactionId(), 0);
        return b;
    }

    private String getErrorText(final String s, final short n) {
        return this.connection.errorText(s, n);
    }

    /**
     * The sender comes from SN[0], else SE, else a fixed placeholder. Type GR is acknowledged and
     * returns true; IM opens the invite through the connection and is acknowledged; other types
     * are neither handled nor acknowledged.
     */
    private boolean handleInvite(final MarkupDocument markupDocument) {
        String s = "unknown sender";
        final Object o;
        if ((o = markupDocument.get("SN")) != null && o instanceof Vector && ((Vector)o).size() > 0) {
            s = Settings.stripDomain(Settings.userFromId((String)((Vector)o).elementAt(0)));
        }
        else {
            final Object o1;
            if ((o1 = markupDocument.get("SE")) != null) {
                s = Settings.userFromId((String)o1);
            }
        }
        Settings.stripDomain(Settings.userFromId((String)markupDocument.get("GI")));
        markupDocument.get("IR");
        final String c3 = Settings.stripDomain((String)markupDocument.get("II"));
        final String s4 = (String)markupDocument.get("IT");
        if (!"GR".equals(s4)) {
            if ("IM".equals(s4)) {
                this.connection.openInvite(s, c3);
                this.sendInfoRequest(markupDocument.getTransactionId(), 0);
            }
            return false;
        }
        this.sendInfoRequest(markupDocument.getTransactionId(), 0);
        return true;
    }

    /**
     * Applies presence and saves the contact list unless the app is shutting down; returns whether
     * any buddy changed.
     */
    public final boolean handleBatch(final MarkupDocument markupDocument) {
        final boolean processPresence = this.processPresence(markupDocument);
        if (!this.midlet.shuttingDown) {
            this.buddyStore.persist();
        }
        return processPresence;
    }

    /**
     * PR holds entries of [id, attributes], each attribute a vector with its key first and value
     * last; both levels are walked from the end. The own id uses the buddy list's avatar cache,
     * others the stored or a new BuddyInfo. Known keys fill status, client type, images and
     * profile; CC and unknown keys are skipped. Any exception stops the batch, and changes are
     * committed once.
     */
    private boolean processPresence(final MarkupDocument markupDocument) {
        boolean b = false;
        boolean b2 = false;
        final String f = markupDocument.getAccount();
        try {
            final Vector vector;
            if ((vector = (Vector)markupDocument.get("PR")) != null && markupDocument != null) {
                for (int j = vector.size() - 1; j >= 0; --j) {
                    if (this.midlet.shuttingDown) {
                        return false;
                    }
                    final Vector vector2 = (Vector)vector.elementAt(j);
                    final String r = Settings.userFromId((String)vector2.elementAt(0));
                    final Vector vector3 = (Vector)vector2.elementAt(1);
                    int n = vector3.size() - 1;
                    BuddyInfo buddyInfo;
                    if (r.equals(Settings.getAccountString((short)101, f)) && this.midlet.buddyList != null) {
                        if (this.midlet.buddyList.avatarCache == null) {
                            this.midlet.buddyList.avatarCache = new BuddyInfo(r);
                        }
                        buddyInfo = this.midlet.buddyList.avatarCache;
                    }
                    else if ((buddyInfo = this.buddyStore.infoFor(r)) == null) {
                        buddyInfo = new BuddyInfo(r);
                    }
                    String s = null;
                    String s2 = null;
                    String s3 = null;
                    String s4 = null;
                    String s5 = null;
                    String contentReferred = null;
                    boolean b3 = false;
                    while (n >= 0) {
                        final Vector vector4;
                        final String key;
                        if ((key = (String)(vector4 = (Vector)vector3.elementAt(n)).elementAt(0)) != null) {
                            final Object lastElement = vector4.lastElement();
                            // OS is passed to updateBuddy as the online status, UA as the status,
                            // CT as client type, AI as the status content reference and
                            // StatusContentReferred as the alias.
                            if (key.equals("OS")) {
                                s = (String)lastElement;
                            }
                            else if (key.equals("UA")) {
                                s2 = (String)lastElement;
                            }
                            else if (!key.equals("CC")) {
                                if (key.equals("CT")) {
                                    s3 = (String)lastElement;
                                }
                                else if (key.equals("AI")) {
                                    s4 = (String)lastElement;
                                }
                                else if (key.equals("ST")) {
                                    if (!Settings.ignoresStatusText(f)) {
                                        s5 = (String)lastElement;
                                    }
                                }
                                else if (key.equals("CF")) {
                                    // CF holds the client type either as a flat key/value list or
                                    // as pairs; a malformed list sets the client type to the text
                                    // error.
                                    try {
                                        if (lastElement instanceof Vector) {
                                            final Vector vector5 = (Vector)lastElement;
                                            for (int k = 0; k < vector5.size(); ++k) {
                                                final Object elementAt;
                                                if ((elementAt = vector5.elementAt(k)) instanceof String) {
                                                    if (((String)elementAt).equals("CT")) {
                                                        s3 = (String)vector5.elementAt(k + 1);
                                                        break;
                                                    }
                                                }
                                                else if (elementAt instanceof Vector && ((String)((Vector)elementAt).elementAt(0)).equals("CT")) {
                                                    s3 = (String)((Vector)elementAt).elementAt(1);
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception ex) {
                                        s3 = "error";
                                    }
                                }
                                else if (key.equals("vCard")) {
                                    // vCard data marks the info as changed, so updateBuddy stores
                                    // the BuddyInfo.
                                    final String vCard = (String)lastElement;
                                    if (buddyInfo != null) {
                                        buddyInfo.setVCard(vCard);
                                        b3 = true;
                                    }
                                }
                                else if (key.equals("StatusContent")) {
                                    // The image data arrives in Base64; decoding and refreshing it
                                    // marks the batch as carrying new content.
                                    final byte[] a = Base64.decode((String)lastElement);
                                    if (buddyInfo != null) {
                                        buddyInfo.setStatusContent(a);
                                        buddyInfo.owner = r;
                                        buddyInfo.refreshImage();
                                        b2 = true;
                                    }
                                }
                                else if (key.equals("StatusContentReferred")) {
                                    contentReferred = (String)lastElement;
                                }
                                else if (key.equals("PersonalStatus")) {
                                    s5 = (String)lastElement;
                                    buddyInfo.setField(265, s5);
                                }
                            }
                        }
                        --n;
                    }
                    // For the own id, on accounts that store their profile or ignore pushed status
                    // text, vCard fields and the personal status are copied into account settings.
                    if ((Settings.storesOwnProfile(f) || Settings.ignoresStatusText(f)) && r.equals(Settings.getAccountString((short)101, f))) {
                        if (b3) {
                            Settings.setAccountString((short)178, (String)buddyInfo.getField(258), f);
                            Settings.setAccountString((short)179, (String)buddyInfo.getField(259), f);
                            Settings.setAccountString((short)180, buddyInfo.summary(), f);
                            Settings.setAccountString((short)181, buddyInfo.details(), f);
                            Settings.setAccountString((short)182, (String)buddyInfo.getField(1394), f);
                            Settings.setAccountString((short)183, (String)buddyInfo.getField(1397), f);
                        }
                        if (s5 != null) {
                            Settings.setAccountString((short)128, s5, f);
                        }
                    }
                    if (this.updateBuddy(f, r, s, s2, s3, s5, s4, contentReferred, b2, buddyInfo, b3)) {
                        b = true;
                        if (MessageView.current != null && r.equals(MessageView.current.buddyId)) {
                            MessageView.current.refresh();
                        }
                    }
                }
            }
        }
        catch (Exception ex) {}
        System.gc();
        if (b) {
            this.buddyStore.commit();
        }
        return b;
    }

    /**
     * Applies one buddy's presence and returns whether anything changed; it is ignored for another
     * account or a buddy not in the list. Rich availability states replace the basic online flag;
     * basic ones compare online and status separately, filling a missing status with AVAILABLE or
     * NOT_AVAILABLE. Client type, alias, personal status and status content reference are each
     * replaced when different, and the last two cleared when the new value is empty.
     */
    private boolean updateBuddy(final String str, final String s, final String s2, String p, final String s3, final String s4, final String p2, final String p3, final boolean b, final BuddyInfo buddyInfo, final boolean b2) {
        boolean b3 = false;
        String s5 = "";
        if (str != null && !Settings.getString((short)0).equals(str)) {
            return false;
        }
        final int n2;
        if ((n2 = this.buddyStore.indexOf(s)) == -1) {
            return false;
        }
        final int b4;
        final AvailabilityState fromFlags = AvailabilityState.fromFlags(b4 = Settings.getInt((short)115), p, s2);
        boolean online = Settings.isOnlineStatus(s2);
        if (!fromFlags.isBasic()) {
            online = fromFlags.isOnline();
        }
        if (!fromFlags.isBasic()) {
            if (!this.buddyStore.availabilityAt(n2).equals(fromFlags)) {
                b3 = true;
                this.buddyStore.setAvailability(s, fromFlags);
                // Coming online with the setting read with key 133 also sends a type-16 request
                // for that buddy.
                if (Settings.getBoolean((short)133) && fromFlags.isOnline()) {
                    this.sendBulkUpdate(s, (String[])null, 0);
                }
                s5 = Settings.statusKey(p);
            }
        }
        else {
            if (s2 != null && s2.length() != 0 && online != this.buddyStore.isOnlineAt(n2)) {
                b3 = true;
                this.buddyStore.setOnline(s, online);
                if (Settings.getBoolean((short)133) && online) {
                    this.sendBulkUpdate(s, (String[])null, 0);
                }
                if (Misc.isEmpty(p)) {
                    p = online ? "AVAILABLE" : "NOT_AVAILABLE";
                }
            }
            s5 = Settings.statusKey(p);
            if (p != null && p.length() != 0 && !s5.equals(this.buddyStore.statusAt(n2))) {
                this.buddyStore.setStatus(s, s5);
                b3 = true;
            }
        }
        final String f = this.buddyStore.clientTypeAt(n2);
        if (!Misc.isEmpty(s3) && !f.equals(s3)) {
            this.buddyStore.setClientType(s, s3);
            b3 = true;
        }
        final String e = this.buddyStore.aliasAt(n2);
        if (!Misc.isEmpty(p3) && !e.equals(p3)) {
            this.buddyStore.setAlias(s, p3);
            b3 = true;
        }
        final String u = this.buddyStore.personalStatusOf(s);
        if (!Misc.isEmpty(s4) && !u.equals(s4)) {
            this.buddyStore.setPersonalStatus(s, s4);
            b3 = true;
        }
        else if (Misc.isEmpty(s4) && !Misc.isEmpty(u)) {
            this.buddyStore.setPersonalStatus(s, "");
            b3 = true;
        }
        final String p4;
        if (!Misc.isEmpty(p4 = this.buddyStore.statusContentRefOf(s)) && !p4.equals(p2)) {
            this.buddyStore.setStatusContentRef(s, p2);
            if (b) {
                this.buddyStore.loadStatusContent(s, p2);
            }
            b3 = true;
        }
        else if (Misc.isEmpty(p4) && !Misc.isEmpty(p2)) {
            this.buddyStore.setStatusContentRef(s, p2);
            b3 = true;
        }
        else if (!Misc.isEmpty(p4) && Misc.isEmpty(p2)) {
            this.buddyStore.setStatusContentRef(s, "");
            b3 = true;
        }
        if (b2) {
            b3 = true;
            this.buddyStore.updateInfo(buddyInfo);
        }
        // A buddy with notify set raises one bookmark entry on its next change, after which the
        // flag is cleared; without the setting read with key 133 a type-17 request for it is also
        // sent.
        final boolean t = this.buddyStore.isNotifyEnabled(s);
        if (b3 && t) {
            final String a = this.buddyStore.presenceText(s, online, s5);
            this.buddyStore.setNotify(s, false);
            BookmarkList.addEntryTyped(s, a, s, (short)0);
            this.midlet.buddyList.repaintList();
            if (!Settings.getBoolean((short)133)) {
                this.sendBulkRemove(s, (String[])null, 0);
            }
        }
        if (b3 || b) {
            this.buddyStore.commit();
            ContactList2.notifyChanged(s);
        }
        return b3;
    }

    /**
     * Converts names to user ids one by one; null stays null.
     */
    private static String[] encodeNames(final String[] array) {
        if (array == null) {
            return null;
        }
        final String[] array2 = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = Settings.toUserId(array[i]);
        }
        return array2;
    }

    public final void renameBuddy(final String s, final String s2) {
        if (s.equals(s2)) {
            return;
        }
        this.buddyStore.rename(s, s2);
        this.midlet.conversations.renameEntry(s, s2);
    }

    /**
     * Chats tied to the buddy are looked up before removal so their conversation entries can be
     * removed too.
     */
    public final void removeBuddy(final String s) {
        final Vector vector = this.buddyStore.chatsFor(s);
        this.buddyStore.remove(s);
        if (vector != null) {
            this.midlet.conversations.removeEntries(vector);
        }
        this.midlet.conversations.removeEntry(s);
    }

    /**
     * Registers s in the contact store, commits, adds and shows its conversation entry, then saves
     * everything.
     */
    public final void deleteBuddy(final String s) {
        this.buddyStore.register(s);
        this.buddyStore.commit();
        this.midlet.conversations.addEntry(s);
        this.midlet.conversations.showEntry(s);
        this.releaseResources();
    }

    /**
     * Taken lazily from the setting read with key 108, empty when unset; the stored form is
     * decoded on every call.
     */
    public final String getGroupName() {
        if (this.groupName == null) {
            this.groupName = Settings.getString((short)108);
            if (this.groupName == null) {
                this.groupName = "";
            }
        }
        return Settings.decodeId(this.groupName);
    }

    /**
     * The sender comes from SE, else from SN, whose first element is kept as the entry's extra
     * value. Non-text content is decoded by the connection: null fails, and an empty result counts
     * as handled without an entry. Text becomes type 2 and decoded content type 6, both capped at
     * 810 characters. Only an added entry notifies conversations and sends a type-22
     * acknowledgement with the MI value.
     */
    private boolean handleMessage(final MarkupDocument markupDocument, final boolean b) {
        String s = null;
        String s2;
        if ((s2 = (String)markupDocument.get("SE")) == null) {
            try {
                final Vector vector;
                if ((vector = (Vector)markupDocument.get("SN")) != null) {
                    s = (String)vector.elementAt(0);
                    s2 = (String)vector.elementAt(1);
                }
            }
            catch (Exception ex) {}
        }
        final String r = Settings.userFromId(s2);
        String s5 = (String)markupDocument.get("MC");
        final String s4 = (String)markupDocument.get("ContentType");
        int n;
        if (!markupDocument.isText() && !"text/plain".equals(s4)) {
            if ((s5 = this.connection.decodeContent(markupDocument, r)) == null) {
                return false;
            }
            if (s5.length() == 0) {
                return true;
            }
            n = 6;
        }
        else {
            n = 2;
        }
        if (!BookmarkList.addEntryFull(r, Misc.truncate(s5, 810), s, (short)n, b)) {
            return false;
        }
        final String r2 = this.buddyStore.displayNameOf(r);
        this.midlet.conversations.onMessage(r, r2);
        final String s6 = (String)markupDocument.get("MI");
        this.sendProfileUpdate(markupDocument.getTransactionId(), s6, 0);
        return true;
    }

    /**
     * A failing status, one not starting with 2, for a known recipient RE adds a failure entry;
     * the reply is always acknowledged.
     */
    private void handleFailure(final MarkupDocument markupDocument) {
        final String g = markupDocument.getStatusCode();
        final String s2;
        if (!Misc.isEmpty(s2 = Settings.userFromId((String)markupDocument.get("RE"))) && !Misc.isEmpty(g) && !g.startsWith("2")) {
            BookmarkList.addEntryTyped(s2, Texts.getString(17), "", (short)3);
        }
        this.sendInfoRequest(markupDocument.getTransactionId(), 0);
    }

    /**
     * Marks each id under BG (for GroupID) or BL (anything else) as blocked, accepting one string
     * or a vector, and returns whether any was marked; an exception ends the loop silently.
     */
    private boolean handleGroupIds(final MarkupDocument markupDocument, final String s) {
        boolean b = false;
        final String s2;
        if (s.equals("GroupID")) {
            s2 = "BG";
        }
        else {
            s2 = "BL";
        }
        try {
            final Object a;
            if ((a = markupDocument.get(s2)) instanceof Vector) {
                final Vector vector;
                if ((vector = (Vector)a) != null) {
                    for (int i = 0; i < vector.size(); ++i) {
                        final String user = Settings.userFromId((String)vector.elementAt(i));
                        this.buddyStore.setBlocked(user, true);
                        this.midlet.conversations.markBlocked(user);
                        b = true;
                    }
                }
            }
            else if (a instanceof String) {
                final String user = Settings.userFromId((String)a);
                this.buddyStore.setBlocked(user, true);
                this.midlet.conversations.markBlocked(user);
                b = true;
            }
        }
        catch (Exception ex) {}
        return b;
    }

    /**
     * Dispatcher callback for every reply. Under eventLock: a document tagged 684 is dropped;
     * before a session name exists, transport failures and RL or ST replies are processed at once;
     * other failures join the current session's queue; a DI for the current session is processed
     * at once. Replies for other sessions update that account in the background; the rest join
     * their session's queue if one exists. The queue thread is then woken.
     */
    public final void dispatchEvent(final int i, final String s, final MessageSource messageSource, final Object o, final Response response) {
        final MarkupDocument markupDocument = (MarkupDocument)messageSource;
        synchronized (ImSession.eventLock) {
            final String b = markupDocument == null ? null : markupDocument.getType();
            final String e = markupDocument == null ? null : markupDocument.getSessionId();
            if (markupDocument != null && ((Integer)o).intValue() == 684) {
                return;
            }
            // Before login finishes there is no session queue, so login answers must be processed
            // directly.
            if (Misc.isEmpty(getSessionName()) && (markupDocument == null || (markupDocument != null && ("RL".equals(b) || "ST".equals(b))))) {
                this.processEvent(i, s, messageSource, o, response, false);
            }
            else if (markupDocument == null && ImSession.sessions.containsKey(getSessionName())) {
                ((Vector)ImSession.sessions.get(getSessionName())).addElement(new QueuedEvent(i, messageSource, o, response, false));
            }
            else if (markupDocument != null && e != null) {
                if (e.equals(getSessionName()) && b.equals("DI")) {
                    this.processEvent(i, s, messageSource, o, response, false);
                    return;
                }
                else if (!e.equals(getSessionName())) {
                    // normalizeName returns null for the current account when it is not connected,
                    // which drops the event here.
                    final String account;
                    if (Misc.isEmpty(account = this.normalizeName(e))) {
                        return;
                    }
                    if ("NM".equals(b) || "DI".equals(b) || "PR".equals(b) || "IU".equals(b)) {
                        final String s2 = (String)markupDocument.get("ContentType");
                        // Rich content is flagged for the account and dropped when that account
                        // both disables and filters it.
                        if (!markupDocument.isText() && !"text/plain".equals(s2)) {
                            Settings.setPendingContent(account, true);
                            if (Settings.isRichContentDisabled(account) && Settings.isRichContentFiltered(account)) {
                                return;
                            }
                        }
                        // Queued with the background flag, which processEvent later passes on to
                        // the handlers.
                        if (ImSession.sessions.containsKey(e)) {
                            ((Vector)ImSession.sessions.get(e)).addElement(new QueuedEvent(i, messageSource, o, response, true));
                        }
                        Settings.setAccountActive(account, true);
                        Settings.refresh();
                        Settings.selectAccount(account);
                        this.midlet.setAccountNotified(account, true);
                        if (!"NM".equals(b) && !"PR".equals(b)) {
                            if ("DI".equals(b)) {
                                ackMessage(markupDocument);
                            }
                        }
                        else {
                            this.handleUserInfo(markupDocument, b, account);
                        }
                        if (this.midlet.buddyList != null) {
                            this.midlet.buddyList.setSelectionMode(true);
                            if (ImMidlet.screenMode == 3 && MessageView.activeScreen == null) {
                                this.midlet.buddyList.show();
                            }
                        }
                        return;
                    }
                    // PN for another session is only acknowledged, with a type-0 request sent in
                    // that session for its account.
                    if ("PN".equals(b)) {
                        this.sendStatusUpdate(markupDocument.getTransactionId(), e, account, 0);
                        return;
                    }
                }
                if (ImSession.sessions.containsKey(e)) {
                    ((Vector)ImSession.sessions.get(e)).addElement(new QueuedEvent(i, messageSource, o, response, false));
                }
            }
        }
        // Locking this instance keeps releaseQueue from clearing queueTask between the check and
        // the wake call.
        synchronized (this) {
            if (this.queueTask != null) {
                this.queueTask.wake();
            }
        }
    }

    /**
     * Body of the queue thread: every 500 ms, or when woken, it processes the current session's
     * events oldest first, starting at index 1 because index 0 is the flag. Processing runs under
     * eventLock, so dispatchEvent waits meanwhile. Queues of other sessions stay untouched until
     * their session name becomes current.
     */
    public final void runQueue(final SessionQueueTask sessionQueueTask) {
        while (!sessionQueueTask.stopped) {
            synchronized (ImSession.eventLock) {
                final Vector vector = (Vector)ImSession.sessions.get(getSessionName());
                while (vector != null && vector.size() > 1) {
                    final QueuedEvent queuedEvent = (QueuedEvent)vector.elementAt(1);
                    vector.removeElementAt(1);
                    this.processEvent(queuedEvent.code, null, queuedEvent.message, queuedEvent.data, queuedEvent.response, queuedEvent.background);
                }
            }
            sessionQueueTask.waitFor(500);
        }
    }

    /**
     * Stops the worker and the queue thread and drops the contact list; restart reloads the
     * session record and starts both again.
     */
    public final synchronized void shutdown() {
        this.taskRunner.stopWorker();
        this.releaseQueue();
        this.buddyStore = null;
    }

    public final synchronized void restart() {
        getSessionName();
        this.loadSessionStore();
        this.ensureQueue();
        this.taskRunner.startWorker(Settings.getInt((short)12));
    }

    /**
     * Stops the thread and waits for it to end before forgetting it, so ensureQueue can later
     * start a new one.
     */
    private synchronized void releaseQueue() {
        if (this.queueTask != null) {
            this.queueTask.stop();
            this.queueTask.joinThread();
            this.queueTask = null;
        }
    }

    private synchronized void ensureQueue() {
        if (this.queueTask == null) {
            this.queueTask = this.startQueueTask(ImSession.queueId);
        }
    }

    /**
     * Handles one reply, or a chain of documents linked by next(), by purpose code o, with n as
     * the result code; only n equal to 0 lets documents be acted on as successes. While the
     * setting read with key 155 is set, every code but 669 becomes 668. Any exception ends
     * handling, and for 667 also logs out with a failure message.
     */
    private void processEvent(final int n, final String s, final MessageSource messageSource, final Object o, final Response response, final boolean b) {
        int intValue = (Integer)o;
        if (Settings.getBoolean((short)155) && intValue != 669) {
            intValue = 668;
        }
        String text = "";
        try {
            MarkupDocument markupDocument = (MarkupDocument)messageSource;
            // Result 2010 only refreshes the conversation list.
            if (n == 2010) {
                final ConversationList conversations = ImMidlet.instance.conversations;
                Texts.getString(145);
                conversations.refresh();
                return;
            }
            String g = null;
            if (n == 0 && markupDocument != null) {
                text = markupDocument.getType();
                g = markupDocument.getStatusCode();
                // A 6xx status ends the session, except on the login chain, where
                // handleStatusChange handles it.
                if (intValue != 667 && !Misc.isEmpty(g) && g.startsWith("6")) {
                    AppController.instance.post(AppController.instance.disconnectEvent(true, g, markupDocument.getStatusText(), markupDocument.getAccount()));
                    return;
                }
            }
            if (markupDocument != null) {
                final String b2 = markupDocument.getHeader("x-oznokia-auth-text");
                String b3 = markupDocument.getHeader("x-oznokia-auth-url");
                // An authentication text header with one of these codes opens the auth page
                // instead; with no session yet the login is abandoned first.
                if (!Misc.isEmpty(b2) && ("503".equals(g) || "504".equals(g) || "903".equals(g) || "920".equals(g) || "921".equals(g) || "974".equals(g))) {
                    if (Misc.isEmpty(getSessionName())) {
                        this.logout(true);
                    }
                    if (b3 == null) {
                        b3 = "";
                    }
                    this.midlet.showAuthPage(Misc.unescape(b2), Misc.unescape(b3));
                    return;
                }
            }
            // Result 2012 returns to the login screen with an error notice.
            if (n == 2012) {
                this.midlet.showLogin(null, false, true, null, null, null);
                TextScreen.show(null, Texts.getString(280), AlertType.ERROR, -2, null, AppController.mainScreen(true));
                return;
            }
            do {
                if (intValue == 667) {
                    this.handleStatusChange(text, s, n, g, markupDocument);
                }
                else if (intValue == 674) {
                    // 674 answers the own presence query: AI stores the avatar id and refreshes
                    // the avatar, and PersonalStatus is stored when the setting read with key 188
                    // is set.
                    Vector vector;
                    if (markupDocument != null && (vector = (Vector)markupDocument.get("PR")) != null) {
                        final Vector vector2 = (Vector)((Vector)vector.elementAt(0)).elementAt(1);
                        final int size = vector2.size();
                        for (int i = 0; i < size; ++i) {
                            final Vector vector3 = (Vector)vector2.elementAt(i);
                            if ("AI".equals(vector3.elementAt(0))) {
                                String s2;
                                if (!Misc.isEmpty(s2 = (String)((Vector)vector2.elementAt(i)).elementAt(1))) {
                                    Settings.setString((short)136, s2);
                                    if (this.midlet.buddyList != null) {
                                        this.midlet.buddyList.updateAvatar();
                                    }
                                }
                            }
                            else if (Settings.getBoolean((short)188) && "PersonalStatus".equals(vector3.elementAt(0))) {
                                String s2;
                                if ((s2 = (String)vector3.elementAt(1)) == null) {
                                    s2 = "";
                                }
                                Settings.setString((short)185, s2);
                            }
                        }
                    }
                }
                else if (intValue != 670 && intValue != 671 && intValue != 683) {
                    // 673 is a sync request: a PG reply is applied and a success completes the
                    // refresh; anything else during sync logs out with an error.
                    if (intValue == 673) {
                        if (markupDocument != null && markupDocument.getType().equals("PG")) {
                            this.handleBatch(markupDocument);
                            if (this.syncPending) {
                                this.midlet.setProgress(100, Texts.getString(1100));
                            }
                            if (n == 0 && Settings.isSuccessCode(markupDocument.getStatusCode())) {
                                this.midlet.onRefreshComplete();
                                return;
                            }
                        }
                        if (this.syncPending) {
                            this.logout(true);
                            this.syncPending = false;
                            this.midlet.showFailure(Texts.getString(16), -1);
                            if (Settings.getBoolean((short)122)) {
                                Settings.setBoolean((short)122, false);
                                return;
                            }
                        }
                        return;
                    }
                    // 672 follows a status publish: on failure the stored status is published
                    // again.
                    if (intValue == 672) {
                        if (n == 0) {
                            if (markupDocument != null) {
                                g = markupDocument.getStatusCode();
                            }
                            if (!Settings.isSuccessCode(g) && markupDocument != null) {
                                if (this.firstLogin) {
                                    this.firstLogin = false;
                                }
                                this.publishStatus(Settings.getInt((short)154), (String)null, (String)null, (String)null);
                            }
                        }
                    }
                    else if (intValue != 668 && intValue != 669) {
                        // Code 3 reports request errors, handed to handleError with the status
                        // code.
                        if (intValue == 3) {
                            this.handleError(n, g, markupDocument, response);
                        }
                        else if (intValue != 0 && intValue != 666) {
                            if ((intValue == 675 || intValue == 676) && this.midlet.buddyList != null) {
                                this.midlet.buddyList.onTaskResult(n, messageSource, o);
                            }
                        }
                        else if (markupDocument != null) {
                            // Codes 0 and 666: a listener registered under the transaction id
                            // takes the reply; without an entry it goes to handleResponse.
                            final String d = markupDocument.getTransactionId();
                            final Object o2;
                            if ((o2 = this.callbacks.remove(d)) == null) {
                                this.handleResponse(markupDocument, b);
                            }
                            else if (o2 instanceof ActionListener) {
                                ((ActionListener)o2).dispatchEvent(n, s, markupDocument, o, response);
                            }
                        }
                    }
                    else {
                        // Resume reply: progress completes unless this is the silent form 669, and
                        // lastEventArgs is posted on a transport failure or a DI or ST reply.
                        if (intValue != 669) {
                            this.midlet.setProgress(100, Texts.getString(1064));
                        }
                        if ((markupDocument == null && n != 0) || (markupDocument != null && (markupDocument.getType().compareTo("DI") == 0 || markupDocument.getType().equals("ST")))) {
                            AppController.instance.post(this.lastEventArgs);
                        }
                    }
                }
                else if (n == 0) {
                    // 670, 671 and 683 are refresh replies: successful PG batches update presence
                    // and other types go through dispatchResponse; a failed 670 shows an alert.
                    if (markupDocument != null) {
                        g = markupDocument.getStatusCode();
                    }
                    if (Settings.isSuccessCode(g) && markupDocument != null) {
                        if (markupDocument.getType().equals("PG")) {
                            this.handleBatch(markupDocument);
                        }
                        else {
                            this.dispatchResponse(markupDocument, b);
                        }
                    }
                    else if (this.firstLogin) {
                        this.firstLogin = false;
                    }
                    if (intValue == 670 && this.midlet.buddyList != null) {
                        this.midlet.buddyList.onTaskResult(n, messageSource, o);
                    }
                }
                else if (intValue == 670) {
                    ImMidlet.alert(Texts.getString(18), AlertType.ERROR);
                }
                // After the main branch some codes are routed further: 16384, 16386 and 16388 to
                // the connection, 679 to 681 to the buddy list's listener, 682 to handleResponse
                // on success; any other successful AK updates the keep-alive timeout.
                if (intValue != 16384 && intValue != 16386 && intValue != 16388) {
                    if (intValue != 679 && intValue != 680 && intValue != 681) {
                        if (intValue == 682) {
                            final boolean q = Settings.isSuccessCode(g);
                            if (n == 0 && q) {
                                this.handleResponse(markupDocument, false);
                            }
                            if (this.midlet.buddyList != null) {
                                this.midlet.buddyList.onTaskResult(n, markupDocument, o);
                            }
                        }
                        else if (n == 0 && messageSource != null && markupDocument != null && markupDocument.getType().equals("AK")) {
                            updateTimeout(markupDocument.get("KA"));
                        }
                    }
                    else if (this.midlet.buddyList != null && this.midlet.buddyList.requestListener != null) {
                        this.midlet.buddyList.requestListener.dispatchEvent(n, s, messageSource, o, response);
                    }
                }
                else {
                    this.connection.onResult(n, messageSource, o);
                }
                // A document that says its data changed triggers a fresh status query.
                if (markupDocument != null && markupDocument.modified) {
                    this.sendStatusQuery(getSessionName(), 666);
                }
                // Moves to the next chained document; when it has pending data and the setting
                // read with key 155 is clear, the rest are handled as plain code 0.
                if (markupDocument != null) {
                    if ((markupDocument = markupDocument.next()) != null) {
                        text = markupDocument.getType();
                        g = markupDocument.getStatusCode();
                    }
                    if (markupDocument != null && markupDocument.hasPending(false) && !Settings.getBoolean((short)155)) {
                        intValue = 0;
                    }
                }
            } while (markupDocument != null);
            return;
        }
        catch (Exception ex) {
            if (intValue == 667) {
                this.logout(true);
                this.midlet.showFailure(Texts.getString(16), -1);
                if (Settings.getBoolean((short)122)) {
                    Settings.setBoolean((short)122, false);
                }
            }
            return;
        }
    }

    /**
     * Reads AP pairs [key, value]: TA and TP values are stored under keys 152 and 153, which
     * configureAccountRelay reads as a string and an integer; SC lists features. ST sets bit 1 and
     * SS bit 2 when supported: SC [ST, SS] with both supported gives 3, which starts the relay in
     * mode 3 and is stored under key 156.
     */
    private void applyLoginParams(final Object o) {
        int a = 0;
        if (o instanceof Vector) {
            final Vector vector = (Vector)o;
            for (int i = 0; i < vector.size(); ++i) {
                Object obj;
                Vector vector2;
                if ((obj = vector.elementAt(i)) instanceof Vector && (vector2 = (Vector)obj).size() == 2 && vector2.elementAt(0) instanceof String) {
                    String str;
                    if ((str = (String)vector2.elementAt(0)).equals("TA")) {
                        if (vector2.elementAt(1) instanceof String && ((String)vector2.elementAt(1)).length() > 0) {
                            Settings.setString((short)152, (String)vector2.elementAt(1));
                        }
                    }
                    else if (str.equals("TP")) {
                        if (vector2.elementAt(1) instanceof String && ((String)vector2.elementAt(1)).length() > 0) {
                            Settings.setString((short)153, (String)vector2.elementAt(1));
                        }
                    }
                    else if (str.equals("SC")) {
                        Vector vector3 = null;
                        if (vector2.elementAt(1) instanceof String && ((String)vector2.elementAt(1)).length() > 0) {
                            (vector3 = new Vector()).addElement(vector2.elementAt(1));
                        }
                        else if (vector2.elementAt(1) instanceof Vector) {
                            vector3 = (Vector)vector2.elementAt(1);
                        }
                        if (vector3 != null) {
                            final int size = vector3.size();
                            for (int j = 0; j < size; ++j) {
                                if (vector3.elementAt(j) instanceof String) {
                                    final String s = (String)vector3.elementAt(j);
                                    if ("ST".equals(s) && Settings.supportsSt()) {
                                        a |= 0x1;
                                    }
                                    if ("SS".equals(s) && Settings.supportsSs()) {
                                        a |= 0x2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (a != 0) {
            this.configureRelay(a, true);
            Settings.setInt((short)156, a);
        }
    }

    /**
     * For each stored account with a nonzero relay mode, starts (b) or closes its relay; mode 3
     * acts as 1 in the foreground and 2 in the background.
     */
    public final void updateRelays(final boolean b) {
        final String[] array = Settings.accounts();
        for (int i = 0; i < array.length; ++i) {
            int n;
            if (Settings.hasAccount(array[i]) && (n = Settings.getAccountInt((short)121, array[i])) != 0) {
                if (n == 3) {
                    if (this.midlet.isForeground()) {
                        n = 1;
                    }
                    else {
                        n = 2;
                    }
                }
                this.configureAccountRelay(n, b, array[i], Settings.getAccountString((short)151, array[i]));
            }
        }
    }

    private void configureRelay(final int n, final boolean b) {
        final String accountName = Settings.getString((short)0);
        this.configureAccountRelay(n, b, accountName, Settings.getAccountString((short)151, accountName));
    }

    /**
     * Modes 1 and 3 take the string and number stored under keys 152 and 153, mode 2 a fixed
     * number, others none. The relay is created on first use and then asked to submit or to close
     * matching entries. A stored number that does not parse makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void configureAccountRelay(final int n, final boolean b, final String s, final String s2) {
        String c = "";
        int int1 = 0;
        if (n == 1 || n == 3) {
            c = Settings.getAccountString((short)152, s);
            final String port;
            if (!Misc.isEmpty(port = Settings.getAccountString((short)153, s))) {
                int1 = Integer.parseInt(port);
            }
        }
        if (n == 2) {
            int1 = 3716;
        }
        if (this.midlet.relay == null) {
            this.midlet.relay = new SmsSocketRelay(this.midlet, this);
        }
        if (b) {
            this.midlet.relay.submit(n, s2, s, c, int1);
            return;
        }
        this.midlet.relay.closeMatching(n, s2, int1);
    }

    private String getStatusError(final String s, final short n) {
        return getErrorMessage(Misc.parseIntOr(s, -1), null, n);
    }

    public final String getErrorMessageFor(final String s, final String s2, final short n) {
        if (Misc.isEmpty(s)) {
            return null;
        }
        return getErrorMessage(Misc.parseIntOr(s, -1), s2, n);
    }

    public final String getErrorForCode(final int n, final short n2) {
        return getErrorMessage(n, null, n2);
    }

    /**
     * Maps a status code to user text: context n2 is tried first (1 for login replies in this
     * class, 3 from handleError), then a shared table; negative and unlisted codes give null.
     * Example: 531 gives text 1013 for context 1, 1012 for 2, 1092 for 3, and a formatted 1012
     * with the code and s for any other context.
     */
    public static String getErrorMessage(final int n, final String s, final short n2) {
        if (n < 0) {
            return null;
        }
        String s2 = null;
        switch (n2) {
            case 1: {
                switch (n) {
                    case 402:
                    case 409:
                    case 531: {
                        s2 = Texts.getString(1013);
                        break;
                    }
                    case 490: {
                        s2 = Texts.getString(197);
                        break;
                    }
                    case 907: {
                        final String string = Texts.getString(1098);
                        s2 = Texts.getFormattedString(196, new String[] { string });
                        break;
                    }
                }
                break;
            }
            case 2: {
                if (n == 403) {
                    s2 = Texts.getString(1011);
                    break;
                }
                if (n == 531) {
                    s2 = Texts.getString(1012);
                }
                break;
            }
            case 3: {
                if (n == 531) {
                    s2 = Texts.getString(1092);
                    break;
                }
                if (n == 533) {
                    s2 = Texts.getString(64);
                    break;
                }
                break;
            }
        }
        if (s2 == null) {
            switch (n) {
                case 400:
                case 402:
                case 404:
                case 408:
                case 410:
                case 420:
                case 422: {
                    s2 = Texts.getString(95);
                    break;
                }
                case 501:
                case 503:
                case 401:
                case 403:
                case 405:
                case 415: {
                    s2 = Texts.getString(97);
                    break;
                }
                case 426:
                case 432:
                case 500:
                case 423:
                case 424:
                case 425: {
                    s2 = Texts.getString(96);
                    break;
                }
                case 504: {
                    s2 = Texts.getString(98);
                    break;
                }
                case 505:
                case 516:
                case 531: {
                    s2 = Texts.getFormattedString(1012, new String[] { String.valueOf(n), s });
                    break;
                }
                case 506:
                case 507:
                case 521:
                case 522:
                case 902:
                case 903: {
                    s2 = Texts.getFormattedString(1065, new String[] { String.valueOf(n) });
                    break;
                }
                case 601: {
                    s2 = Texts.getFormattedString(1066, new String[] { String.valueOf(n), s });
                    break;
                }
                case 600:
                case 604: {
                    s2 = Texts.getFormattedString(73, new String[] { String.valueOf(n), s });
                    break;
                }
                case 754: {
                    s2 = Texts.getString(99);
                    break;
                }
                case 753: {
                    s2 = Texts.getString(1109);
                    break;
                }
                case 540: {
                    s2 = Texts.getFormattedString(18, new String[] { String.valueOf(n), s });
                    break;
                }
                case 701: {
                    s2 = Texts.getFormattedString(1110, new String[] { s });
                    break;
                }
                case 802:
                case 803:
                case 804:
                case 805:
                case 816: {
                    s2 = Texts.getFormattedString(1065, new String[] { String.valueOf(n) });
                    break;
                }
                case 533: {
                    s2 = Texts.getFormattedString(1068, new String[] { String.valueOf(n), s });
                    break;
                }
                case 811: {
                    s2 = Texts.getFormattedString(1067, new String[] { String.valueOf(n), s });
                    break;
                }
                case 817:
                case 823: {
                    s2 = Texts.getFormattedString(74, new String[] { String.valueOf(n), s });
                    break;
                }
            }
        }
        return s2;
    }

    public final synchronized boolean isReady() {
        return this.syncPending;
    }

    /**
     * Rebuilds the extra-parameter vector for request type n; which types get one depends on the
     * provider. Case 1 feeds the login request, 8 logout, 13 nick-list requests and 18 group
     * queries. A vector stays set until the next call for the same type, so later requests keep
     * reusing it.
     */
    private void prepareParams(final short n) {
        this.prepareParamsWith(n, null);
    }

    private void prepareParamsWith(final short n, final String[] array) {
        if (Settings.isAol()) {
            switch (n) {
                case 1: {
                    this.contactParams = new Vector();
                    final int maxSize = Settings.getInt((short)131);
                    this.contactParams.addElement(new String[] { "ContactListMaxSize", Integer.toString(maxSize) });
                    this.contactParams.addElement(new String[] { "Invisible", Settings.getBoolean((short)162) ? "T" : "F" });
                    return;
                }
                case 8: {
                    this.groupParams = new Vector();
                    return;
                }
                case 13: {
                    this.renameParams = new Vector();
                    // Rename pairs are added only for two non-empty names; account user1 renaming
                    // g1 to g2 gives OldName wv:user1/g1 and NewName wv:user1/g2.
                    if (array != null && array.length == 2 && !Misc.isEmpty(array[0]) && !Misc.isEmpty(array[1])) {
                        final String c = Settings.getString((short)101);
                        this.renameParams.addElement(new String[] { "OldName", "wv:" + c + "/" + array[0] });
                        this.renameParams.addElement(new String[] { "NewName", "wv:" + c + "/" + array[1] });
                    }
                    break;
                }
                case 18: {
                    this.bulkParams = new Vector();
                    return;
                }
            }
            return;
        }
        if (Settings.isYahoo()) {
            switch (n) {
                case 1: {
                    this.contactParams = new Vector();
                    // When both settings allow it, a stored token is sent; without one, automatic
                    // login is requested instead.
                    if (Settings.getBoolean((short)144) && Settings.getBoolean((short)145)) {
                        final String token;
                        if (!Misc.isEmpty(token = Settings.getString((short)143))) {
                            this.contactParams.addElement(new String[] { "Login-Token", token });
                        }
                        else {
                            this.contactParams.addElement(new String[] { "Auto-Login", "T" });
                        }
                    }
                    this.contactParams.addElement(new String[] { "Invisible-Login", Settings.getBoolean((short)162) ? "T" : "F" });
                    break;
                }
            }
            return;
        }
        // The last two provider paths only add the presence to log in with: the stored mode's
        // name, or Offline and Online by the invisible setting.
        if (Settings.usesPresenceLogin()) {
            switch (n) {
                case 1: {
                    (this.contactParams = new Vector()).addElement(new String[] { "Login-Presence", Settings.presenceName(Settings.getInt((short)154)) });
                    break;
                }
            }
            return;
        }
        if (Settings.usesOnlineLogin()) {
            switch (n) {
                case 1: {
                    (this.contactParams = new Vector()).addElement(new String[] { "Login-Presence", Settings.getBoolean((short)162) ? "Offline" : "Online" });
                    break;
                }
            }
        }
    }

    /**
     * Type-0 acknowledgement of a transaction in the current session.
     */
    private int sendInfoRequest(final String s, final int n) {
        return this.sendRequest(new Serializer((short)0, new String[] { s }, null, null, null, getSessionName(), Settings.getString((short)0)), n);
    }

    /**
     * Same acknowledgement, but sent in session s2 for account s3.
     */
    private int sendStatusUpdate(final String s, final String s2, final String s3, final int n) {
        return this.sendRequest(new Serializer((short)0, new String[] { s, s3 }, null, null, null, s2, s3), n);
    }

    /**
     * Remembers the request id in the field and under key 165, so a failed reply can be matched to
     * this login.
     */
    private int sendLoginRequest(final String s, final String s2, final String s3, final String[] array, final String s4, final String s5, final int n, final boolean b) {
        final Serializer w = new Serializer((short)1, new String[] { s, s2, s3, s4, s5, null, null }, null, null, new Object[] { array }, getSessionName(), Settings.getString((short)0), this.contactParams);
        this.loginRequestId = w.id;
        Settings.setString((short)165, w.id);
        return this.sendRequests(new Serializer[] { w }, n, b);
    }

    public final int sendPresenceRequest(final String s, final boolean b, final int n) {
        return this.sendRequest(new Serializer((short)3, new String[] { s }, null, new boolean[] { b }, null, getSessionName(), Settings.getString((short)0)), n);
    }

    private int sendKeepAlive(final String s, final int n) {
        return this.sendRequest(new Serializer((short)5, new String[] { s }, null, null, null, getSessionName(), Settings.getString((short)0)), n);
    }

    /**
     * When s2 differs from the value under key 100, queries session s for account s2; otherwise
     * queries the current session.
     */
    public final synchronized void updateStatusMessage(final String s, final String s2) {
        if (s2 != null && !Settings.getString((short)100).equals(s2)) {
            this.sendSessionQuery(s, s2, 666);
            return;
        }
        this.sendStatusQuery(getSessionName(), 666);
    }

    private int sendStatusQuery(final String s, final int n) {
        return this.sendRequest(new Serializer((short)6, new String[] { s }, null, null, null, getSessionName(), Settings.getString((short)0)), n);
    }

    private int sendSessionQuery(final String s, final String s2, final int n) {
        return this.sendRequest(new Serializer((short)6, new String[] { s, s2 }, null, null, null, s, s2), n);
    }

    private int sendPresenceFlags(final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5, final int n) {
        return this.sendRequest(new Serializer((short)7, null, null, new boolean[] { b, b2, b3, b4, b5 }, null, getSessionName(), Settings.getString((short)0)), n);
    }

    /**
     * Logout sends two requests in one Response: type 8 with the group parameters, then type 4.
     */
    private int sendLogout(final int n) {
        return this.sendRequests(new Serializer[] { new Serializer((short)8, null, null, null, null, getSessionName(), Settings.getString((short)0), this.groupParams), new Serializer((short)4, null, null, null, null, getSessionName(), Settings.getString((short)0)) }, n, false);
    }

    /**
     * Sends one type-13 request per name in batches of 5, or all at once when 6 or fewer remain:
     * 13 names go as 5, 5 and 3, and 11 as 5 and 6. Each request's id hash maps to its name in
     * callbacks for the ML reply. Returns the last batch's result, or 0 for no names.
     */
    private int sendGroupAdds(final String[] array, final String s, final String s2, final int n) {
        int n2 = 0;
        int n3;
        for (int i = 0; i < array.length; i += n3) {
            if ((n3 = array.length - i) > 6) {
                n3 = 5;
            }
            final Serializer[] array2 = new Serializer[n3];
            for (int j = 0; j < n3; ++j) {
                array2[j] = new Serializer((short)13, new String[] { null, Settings.toUserId(array[i + j]), s, s2 }, null, null, null, getSessionName(), Settings.getString((short)0));
                this.callbacks.put(new Integer(array2[j].id.hashCode()), array[i + j]);
            }
            n2 = this.sendRequests(array2, n, false);
        }
        return n2;
    }

    /**
     * A type-18 query for the groups, plus a type-20 request when not on one provider and the
     * setting read with key 174 is set, in one Response.
     */
    private int sendBuddyList(final String[] array, final int n) {
        final Vector vector = new Vector();
        vector.addElement(new Serializer((short)18, new String[] { null }, null, null, new Object[] { encodeNames(array) }, getSessionName(), Settings.getString((short)0)));
        if (!Settings.isYahoo() && Settings.getBoolean((short)174)) {
            vector.addElement(new Serializer((short)20, null, null, null, null, getSessionName(), Settings.getString((short)0)));
        }
        final Serializer[] array2 = new Serializer[vector.size()];
        vector.copyInto(array2);
        return this.sendRequests(array2, n, false);
    }

    public final int sendVisibilityRequest(final String s, final String s2, final int n, final boolean b) {
        final Vector vector = new Vector();
        vector.addElement(new Serializer((short)33, new String[] { s, s2 }, null, new boolean[] { b }, new Object[] { null }, getSessionName(), Settings.getString((short)0)));
        final Serializer[] array = new Serializer[vector.size()];
        vector.copyInto(array);
        return this.sendRequests(array, n, false);
    }

    public final int sendAvatarRequest(final String s, final String s2, final int n, final BuddyInfo buddyInfo) {
        final Vector vector = new Vector();
        vector.addElement(new Serializer((short)34, new String[] { s, s2 }, null, null, new Object[] { buddyInfo }, getSessionName(), Settings.getString((short)0)));
        final Serializer[] array = new Serializer[vector.size()];
        vector.copyInto(array);
        return this.sendRequests(array, n, false);
    }

    public final int sendChatRequest(final String s, final String s2, final String s3, final String[] array, final String s4, final int n) {
        return this.sendRequest(new Serializer((short)11, new String[] { s, s2, s3, s4 }, null, null, new Object[] { array }, getSessionName(), Settings.getString((short)0)), n);
    }

    public final int sendGroupRequest(final String s, final String s2, final String[] array, final int n) {
        return this.sendRequest(new Serializer((short)29, new String[] { s, s2 }, null, null, new Object[] { array }, getSessionName(), Settings.getString((short)0)), n);
    }

    public final int sendNameChange(final String s, final String s2, final String s3, final String s4, final boolean b, final int n) {
        return this.sendRequest(new Serializer((short)12, new String[] { s, s2, s3, s4 }, null, new boolean[] { b }, null, getSessionName(), Settings.getString((short)0)), n);
    }

    public final int addToNickList(final String s, final String s2, final String s3, final int n, final ActionListener actionListener) {
        return this.sendNickListRequest("AddNickList", s, s2, s3, n, actionListener);
    }

    public final int removeFromNickList(final String s, final String s2, final String s3, final int n, final ActionListener actionListener) {
        return this.sendNickListRequest("RemoveNickList", s, s2, s3, n, actionListener);
    }

    /**
     * The listener is kept under the request id only when an action name is given, so
     * sendGroupAddRequest, which passes an empty one, gets no callback.
     */
    private final int sendNickListRequest(final String s, final String s2, final String s3, final String s4, final int n, final ActionListener actionListener) {
        final Serializer serializer = new Serializer((short)13, new String[] { s, Settings.toUserId(s2), s3, s4 }, null, null, null, getSessionName(), Settings.getString((short)0), this.renameParams);
        if (!Misc.isEmpty(s)) {
            this.callbacks.put(serializer.id, actionListener);
        }
        return this.sendRequest(serializer, n);
    }

    public final int sendFetchRequest(final String s, final int n, final ActionListener actionListener) {
        final Serializer serializer = new Serializer((short)14, new String[] { Settings.toUserId(s) }, null, null, null, getSessionName(), Settings.getString((short)0));
        if (actionListener != null) {
            this.callbacks.put(serializer.id, actionListener);
        }
        return this.sendRequest(serializer, n);
    }

    public final int sendDeleteRequest(final String s, final int n, final ActionListener actionListener) {
        final Serializer serializer = new Serializer((short)28, new String[] { Settings.toUserId(s) }, null, null, null, getSessionName(), Settings.getString((short)0));
        this.callbacks.put(serializer.id, actionListener);
        return this.sendRequest(serializer, n);
    }

    /**
     * Builds rename parameters from s and s2 before sending; they stay attached to later nick-list
     * requests until rebuilt.
     */
    public final int sendGroupAddRequest(final String s, final String s2, final int n, final ActionListener actionListener) {
        this.prepareParamsWith((short)13, new String[] { s, s2 });
        return this.sendNickListRequest("", s2, "", "", n, actionListener);
    }

    private void sendPresenceAnnouncement() {
        this.publishStatus(Settings.getInt((short)154), (String)null, Settings.getString((short)128), Settings.getString((short)185));
    }

    /**
     * Basic states: mode 10 sends the status text for n; otherwise n 0 to 3 maps to AVAILABLE,
     * DISCREET, NOT_AVAILABLE, NOT_AVAILABLE with the stored message, and one provider adds
     * availability F for n 2 and T otherwise. Rich states take their name and availability from
     * the state itself.
     */
    public final void publishStatus(final int n, final String s, final String s2, final String s3) {
        String s5 = null;
        String s4 = s2;
        final String[] array = { "AVAILABLE", "DISCREET", "NOT_AVAILABLE", "NOT_AVAILABLE" };
        final int b;
        final AvailabilityState fromIndex;
        String s6;
        if ((fromIndex = AvailabilityState.fromIndex(b = Settings.getInt((short)115), n)).isBasic()) {
            if (b == 10) {
                s4 = Settings.statusText(n);
                s6 = "";
            }
            else {
                s5 = array[n];
                s4 = Settings.getString((short)128);
                if (Settings.isYahoo()) {
                    if (n == 2) {
                        s6 = "F";
                    }
                    else {
                        s6 = "T";
                    }
                }
                else {
                    s6 = "";
                }
            }
        }
        else {
            s5 = fromIndex.statusName(b);
            s6 = fromIndex.availability(b);
        }
        this.sendStatusUpdateFull(s6, s5, s, s4, null, false, s3, false, false, false, 0);
    }

    public final int sendStatusUpdateFull(final String s, final String s2, final String s3, final String s4, final String s5, final boolean b, final String s6, final boolean b2, final boolean b3, final boolean b4, final int n) {
        return this.sendRequest(new Serializer((short)15, new String[] { s, s2, s3, s4, s5, s6 }, null, new boolean[] { b, b2, b3, b4 }, null, getSessionName(), Settings.getString((short)0)), n);
    }

    public final int sendBulkUpdate(final String s, final String[] array, final int n) {
        return this.sendRequest(new Serializer((short)16, new String[] { s }, null, null, new Object[] { encodeNames(array) }, getSessionName(), Settings.getString((short)0)), n);
    }

    private int sendBulkRemove(final String s, final String[] array, final int n) {
        return this.sendRequest(new Serializer((short)17, new String[] { s }, null, null, new Object[] { encodeNames(array) }, getSessionName(), Settings.getString((short)0)), n);
    }

    private final int sendGroupQuery(final String s, final String[] array, final int n) {
        return this.sendRequest(new Serializer((short)18, new String[] { s }, null, null, new Object[] { encodeNames(array) }, getSessionName(), Settings.getString((short)0), this.bulkParams), n);
    }

    private final int sendBulkList(final String[] array, final int n) {
        return this.sendRequest(new Serializer((short)18, array, null, null, null, getSessionName(), Settings.getString((short)0), this.bulkParams), n);
    }

    /**
     * The target s2 is stored under the request id so handleError can name it if the request
     * fails.
     */
    public final int sendAliasRequest(final String s, final String s2, final String s3, final String s4, final String s5, final boolean b, final int n) {
        final Serializer serializer = new Serializer((short)19, new String[] { s, s2, s3, s4, s5 }, null, new boolean[] { b }, null, getSessionName(), Settings.getString((short)0));
        final int request = this.sendRequest(serializer, n);
        this.pendingErrors.put(serializer.id, s2);
        return request;
    }

    private int sendPing(final int n) {
        return this.sendRequest(new Serializer((short)20, null, null, null, null, getSessionName(), Settings.getString((short)0)), n);
    }

    public final int addSubscription(final String s, final int n, final ActionListener actionListener) {
        return this.sendSubscription(true, true, s, n, actionListener);
    }

    public final int removeSubscription(final String s, final int n, final ActionListener actionListener) {
        return this.sendSubscription(true, false, s, n, actionListener);
    }

    /**
     * Both public wrappers pass true as the first flag; the second chooses adding or removing.
     */
    private final int sendSubscription(final boolean b, final boolean b2, final String s, final int n, final ActionListener actionListener) {
        final Serializer serializer = new Serializer((short)21, new String[] { s }, null, new boolean[] { b, b2 }, null, getSessionName(), Settings.getString((short)0));
        this.callbacks.put(serializer.id, actionListener);
        return this.sendRequest(serializer, n);
    }

    private int sendProfileUpdate(final String s, final String s2, final int n) {
        return this.sendRequest(new Serializer((short)22, new String[] { s, s2 }, null, null, null, getSessionName(), Settings.getString((short)0)), n);
    }

    /**
     * Type-22 acknowledgement sent in another session s3 for account s4.
     */
    private int sendRecordUpdate(final String s, final String s2, final String s3, final String s4, final int n) {
        return this.sendRequest(new Serializer((short)22, new String[] { s, s2, s4 }, null, null, null, s3, s4), n);
    }

    /**
     * Polling counts as enabled when either of the two settings is set.
     */
    private static boolean isPollingEnabled() {
        return Settings.getBoolean((short)134) || Settings.getBoolean((short)135);
    }

    /**
     * Starts a minimum-priority thread that drains this session's queues, then pauses 100 ms
     * before returning.
     */
    private SessionQueueTask startQueueTask(final int n) {
        final SessionQueueTask nextInstance = new SessionQueueTask(n) {
            private final ImSession owner;

            {
                this.owner = ImSession.this;
            }

            @Override
            public final void run() {
                try {
                    if (this.taskId == ImSession.getQueueId()) {
                        this.owner.runQueue(this);
                    }
                }
                catch (Exception ex) {}
            }
        };
        final Thread thread = new Thread(nextInstance);
        nextInstance.thread = thread;
        thread.setPriority(1);
        thread.start();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}
        return nextInstance;
    }

    /**
     * Stores state, the three maps, the login request id and the client id under the current
     * account; loadSessionStore reads the same six positions.
     */
    private void saveSessionStore() {
        final String[] array = new String[6];
        array[0] = String.valueOf(this.state);
        array[1] = Misc.serializeMap(this.pendingErrors);
        array[2] = Misc.serializeMap(this.pendingQueues);
        array[3] = Misc.serializeMap(this.callbacks);
        array[4] = this.loginRequestId;
        array[5] = this.clientId;
        this.sessionKey = Settings.getString((short)0);
        ImSession.sessionStore.replaceValues(this.sessionKey, array);
    }

    /**
     * Replaces the maps with fresh ones first, so a missing record leaves them empty and state 0.
     * Returns whether a record was found.
     */
    private boolean loadSessionStore() {
        this.pendingErrors = new Hashtable();
        this.pendingQueues = new Hashtable();
        this.callbacks = new Hashtable();
        this.sessionKey = Settings.getString((short)0);
        final String[] value;
        if ((value = ImSession.sessionStore.get(Settings.getString((short)0))) != null && value.length != 0) {
            this.state = Integer.parseInt(value[0]);
            Misc.parseMap(value[1], this.pendingErrors);
            Misc.parseMap(value[2], this.pendingQueues);
            Misc.parseMap(value[3], this.callbacks);
            this.loginRequestId = value[4];
            this.clientId = value[5];
            return true;
        }
        this.state = 0;
        return false;
    }

    // Each entry: name length;name;T|F;event offsets separated by commas;events each followed by ';'
    private static void saveQueues() {
        // Example: session ab with flag false and events serialized as E1 and E22 gives
        // 2;ab;F;0,3;E1;E22; since each offset is the length of the events written before it.
        final StringBuffer sb = new StringBuffer();
        final Enumeration keys = ImSession.sessions.keys();
        final Enumeration elements = ImSession.sessions.elements();
        final String[] array = new String[ImSession.sessions.size()];
        int nextIndex = 0;
        while (keys.hasMoreElements()) {
            final String obj = (String)keys.nextElement();
            final Vector vector = (Vector)elements.nextElement();
            sb.append(obj.length());
            sb.append(';');
            sb.append(obj);
            sb.append(';');
            if (((Boolean)vector.firstElement()).booleanValue()) {
                sb.append("T");
            }
            else {
                sb.append("F");
            }
            sb.append(';');
            final int size = vector.size();
            final StringBuffer sb2 = new StringBuffer();
            for (int i = 1; i < size; ++i) {
                sb.append(sb2.length());
                if (i != size - 1) {
                    sb.append(',');
                }
                sb2.append(serializeEvent((QueuedEvent)vector.elementAt(i)));
                sb2.append(';');
            }
            sb.append(';');
            sb.append(sb2.toString());
            array[nextIndex++] = sb.toString();
            sb.setLength(0);
        }
        ImSession.sessionStore.replaceValues("QUEUES", array);
    }

    /**
     * Reverses saveQueues; the stored name length lets names contain ';'. With several offsets
     * each event is cut between consecutive offsets and the last runs to the end; one event, with
     * no comma, is the whole rest; an empty offset field means no events. Commas inside event data
     * lie past the offset field, which ends the loop.
     */
    private static void loadQueues() {
        final String[] value = ImSession.sessionStore.get("QUEUES");
        for (int i = 0; i < value.length; ++i) {
            final String s = value[i];
            final int indexOf = s.indexOf(59);
            final int nameLength = Integer.parseInt(s.substring(0, indexOf));
            final int nameStart = indexOf + 1;
            final int nameEnd = nameStart + nameLength;
            final String substring = s.substring(nameStart, nameEnd);
            final int flagStart = nameEnd + 1;
            final int flagEnd = s.indexOf(59, flagStart);
            final boolean b = "T".equals(s.substring(flagStart, flagEnd));
            final Vector value2 = new Vector();
            value2.addElement(new Boolean(b));
            ImSession.sessions.put(substring, value2);
            final int offsetsStart = flagEnd + 1;
            final int offsetsEnd = s.indexOf(59, offsetsStart);
            if (offsetsStart != offsetsEnd) {
                int comma;
                if ((comma = s.indexOf(44, offsetsStart)) != -1 && comma <= offsetsEnd) {
                    final int dataStart = offsetsEnd + 1;
                    int start = Integer.parseInt(s.substring(offsetsStart, comma));
                    while (comma != -1 && comma < offsetsEnd) {
                        final int next = comma + 1;
                        int end;
                        if ((comma = s.indexOf(44, next)) < offsetsEnd && comma != -1) {
                            end = Integer.parseInt(s.substring(next, comma));
                        }
                        else {
                            end = Integer.parseInt(s.substring(next, offsetsEnd));
                        }
                        value2.addElement(deserializeEvent(s.substring(dataStart + start, dataStart + end)));
                        start = end;
                    }
                    value2.addElement(deserializeEvent(s.substring(dataStart + start)));
                }
                else {
                    value2.addElement(deserializeEvent(s.substring(offsetsEnd + 1)));
                }
            }
        }
    }

    /**
     * Format code;length;text;data, or code;0;;data without a document; saveQueues adds the final
     * ';'.
     */
    private static String serializeEvent(final QueuedEvent queuedEvent) {
        final StringBuffer sb = new StringBuffer();
        sb.append(queuedEvent.code);
        sb.append(';');
        if (queuedEvent.message != null) {
            final String c = ((MarkupDocument)queuedEvent.message).toText();
            sb.append(c.length());
            sb.append(';');
            sb.append(c);
            sb.append(';');
        }
        else {
            sb.append('0');
            sb.append(';');
            sb.append(';');
        }
        if (queuedEvent.data != null) {
            sb.append(queuedEvent.data.toString());
        }
        return sb.toString();
    }

    /**
     * Inverse of serializeEvent that also drops the trailing ';': "0;0;;667;" gives code 0, no
     * document and data 667. Data that is not an integer becomes 0, the Response is not restored
     * and the event is not background.
     */
    private static QueuedEvent deserializeEvent(final String s) {
        final int index = s.indexOf(59);
        final int int1 = Integer.parseInt(s.substring(0, index));
        final int lengthStart = index + 1;
        int n2 = s.indexOf(59, lengthStart);
        final int int2 = Integer.parseInt(s.substring(lengthStart, n2));
        MarkupDocument parse = null;
        if (int2 != 0) {
            final int textStart = n2 + 1;
            n2 = textStart + int2;
            parse = MarkupDocument.parse(s.substring(textStart, n2).getBytes());
        }
        else {
            ++n2;
        }
        final String substring = s.substring(n2 + 1, s.length() - 1);
        Integer value;
        try {
            value = Integer.valueOf(substring);
        }
        catch (NumberFormatException ex) {
            value = new Integer(0);
        }
        return new QueuedEvent(int1, parse, value, null, false);
    }

    public static int getQueueId() {
        return ImSession.queueId;
    }

    // Event kept back until the queue of its session is processed
    private static final class QueuedEvent {
        public int code;
        public MessageSource message;
        public Object data;
        public Response response;
        /**
         * Set only for events that arrived for another session; processEvent passes it on to the
         * message and response handlers.
         */
        public boolean background;

        QueuedEvent(final int code, final MessageSource message, final Object data, final Response response, final boolean background) {
            this.code = code;
            this.message = message;
            this.data = data;
            this.response = response;
            this.background = background;
        }
    }

    static {
        // queueId never changes after this, so each queue thread started here passes its id check.
        ImSession.queueId = 1;
        ImSession.lastPollTime = 0L;
        ImSession.lastRefreshTime = 0L;
        ImSession.sessions = null;
        eventLock = new Object();
        ImSession.sessionStore = null;
    }
}
