/*
 * Runs one messaging session over a shared NetworkQueue. connect and startLogin queue Operation
 * batches, and the replies to requests that name this object as listener come back through
 * onMessage. onMessage routes each reply on the integer tag sent with the request and on the reply
 * Record's code. The login chain moves state from 10 to 20 to 30 as the RL, QS, PC, LG and ML
 * replies arrive, filling the RecordCache buddy list and several Config keys along the way. Once
 * state is 30, checkTimers uses static timestamps to choose between idle polls, activity searches
 * and keep-alives. startSession tears the session down and starts a worker thread that resets the
 * queue.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Implements MessageListener so it can be the observer of its own queued requests, and Runnable so
 * startSession can run the queue reset on a separate thread.
 */
public final class MessengerSession implements MessageListener, Listener, Runnable {
    /**
     * Session state code. It is 0 or 40 after teardown, 10 while connect is waiting for the login
     * reply, 20 after a successful RL reply, 30 once the buddy list is loaded, and 50 after
     * startLogin. The is* helpers test subsets of these values.
     */
    private int state;
    /**
     * Shared with the TaskRunner passed to the constructor; every send in this class goes through
     * enqueue on this queue.
     */
    private NetworkQueue requestQueue;
    private MainController ui;
    /**
     * Maps an opcode-19 Operation's text to the name given to sendBuddyUpdate, filled only when
     * the tag is 3. onMessage and reportError remove entries as replies or errors come in.
     */
    private Hashtable pendingNames;
    /**
     * Cleared by startSession; nothing else in this class reads it.
     */
    private Hashtable responseCache;
    /**
     * Cached screen name. An empty string means "none"; null makes getDisplayName reload it from
     * config key 109.
     */
    private String screenName;
    /**
     * Null until LG processing or loadSession opens it; clearCredentials sets it back to null, so
     * public callers must not assume it exists.
     */
    public RecordCache buddyList;
    /**
     * Maps the hash of each opcode-13 Operation's text to the slot name it was sent for, so ML
     * replies can be matched to a slot by the hash of the reply code. It is recreated on every LG
     * reply.
     */
    private Hashtable pendingIds;
    /**
     * Text of the last login Operation. An RL failure whose code equals it, while no user name is
     * stored, resets the session.
     */
    private String lastRequestId;
    public Thread worker;
    /**
     * The three timestamps are static, so they are shared by all instances. 0 means "never set";
     * lastIdleTime also uses -1 to force the next idle check to fire.
     */
    private static long lastKeepAliveTime;
    private static long lastActivityTime;
    private static long lastIdleTime;
    /**
     * Set true by connect; cleared by the first failed presence or custom-status reply.
     */
    private boolean initialSync;
    /**
     * Held only from connect until the LG reply nulls it; the MD5 challenge path needs it in
     * between.
     */
    private String password;
    public boolean connected;
    /**
     * Makes the ML progress step to 100% report only once until a non-final ML reply or an LG
     * reply resets it.
     */
    private boolean lowConnectionWarned;
    private TaskRunner config;
    /**
     * Set by cancelLogin. A successful RL reply checks it, clears it and dispatches the logout
     * request instead of continuing the login.
     */
    private boolean loginRequested;
    /**
     * Static text of the last opcode-19 Operation; the tag-3 error path uses it as a pendingNames
     * key when no record came back.
     */
    private static String lastRequestName;
    /**
     * Argument array that startLogin stores and the 668/669 reply branch re-dispatches after 500
     * ms.
     */
    private Object[] retryArgs;
    
    /**
     * Takes the queue from config.scheduler, so config must be non-null. config is assigned last,
     * after the other fields get their defaults.
     */
    public MessengerSession(MainController mainController, TaskRunner config) {
        this.state = 0;
        this.pendingNames = new Hashtable();
        this.worker = null;
        this.initialSync = true;
        this.password = null;
        this.config = null;
        this.loginRequested = false;
        this.ui = mainController;
        this.requestQueue = config.scheduler;
        this.responseCache = new Hashtable(5);
        this.config = config;
    }
    
    /**
     * Reads config key 3, which the RL success path fills with the reply label and
     * startSession(true) clears.
     */
    public final String getUserName() {
        return Config.getString((short)3);
    }
    
    /**
     * True only while connect's login request is outstanding (state 10).
     */
    private boolean isConnecting() {
        if (this.state == 10) {
            return true;
        }
        return false;
    }
    
    /**
     * True for state 20, after the RL reply, or state 30, after the LG reply or loadSession.
     */
    public final boolean isLoggedIn() {
        if (this.state != 20 && this.state != 30) {
            return false;
        }
        return true;
    }
    
    /**
     * sendBatch refuses most operations unless this holds (state 10, 20 or 30), so sends made
     * after teardown or during startLogin return -1.
     */
    public final boolean isActive() {
        if (this.state != 30 && this.state != 10 && this.state != 20) {
            return false;
        }
        return true;
    }
    
    public final boolean isState(final int n) {
        if (n == this.state) {
            return true;
        }
        return false;
    }
    
    /**
     * Synchronized so config and buddy-list writes from different threads do not interleave. Any
     * Throwable from either write is swallowed, so callers get no failure signal.
     */
    public final synchronized void saveSession() {
        try {
            Config.saveConfig();
            if (this.buddyList != null) {
                this.buddyList.flush();
            }
        }
        catch (Throwable t) {}
    }
    
    /**
     * State goes to 10 before the teardown steps so the login Operation passes sendBatch's
     * isActive check. The order matters: old buddy data and queued requests owned by this session
     * are dropped first, then the queue is restarted.
     */
    public final void connect(final String password) {
        this.state = 10;
        try {
            this.closeBuddyList();
            this.requestQueue.cancelFor(this);
            this.requestQueue.start();
        }
        catch (Exception ex) {}
        // Kept in memory because the MD5 challenge branch of onMessage needs the plain password
        // after the first reply.
        this.password = password;
        this.loginRequested = false;
        this.initialSync = true;
        Config.refreshStatus();
        Config.setBoolean((short)14, false);
        int i = 0;
        String string = "";
        // The extra field is config key 133 only when Config.isAim(); otherwise it is sent empty.
        if (Config.isAim()) {
            string = Integer.toString(Config.getInt((short)133));
        }
        // When key 144 is 1 under Config.isAim() or Config.isIcq(), the first request sends an
        // empty password and asks for "MD5", and the RL reply then carries a nonce that onMessage
        // answers. Every other combination sends the password directly. All three calls use tag
        // 667, so the reply enters the login chain.
        if (Config.getInt((short)144) == 1) {
            if (Config.isAim() || Config.isIcq()) {
                this.sendLoginRequest(Config.getString((short)101), "", new String[] { "MD5" }, "", Config.getString((short)29), "", "", string, this, 667, true, false);
            }
            else {
                this.sendLoginRequest(Config.getString((short)101), password, new String[0], "", Config.getString((short)29), "", "", string, this, 667, true, false);
            }
        }
        else {
            this.sendLoginRequest(Config.getString((short)101), password, new String[0], "", Config.getString((short)29), "", "", string, this, 667, true, false);
        }
        // Progress starts at 10; the login chain in onMessage raises it through 30, 50, 60 and 70
        // up to 100.
        this.ui.updateProgress(10, Messages.get(1055));
    }
    
    /**
     * The flag is consulted by a later RL success, so a cancel made before that reply still turns
     * into a logout. If a session is already connecting or logged in, the logout request is also
     * dispatched at once.
     */
    public final void cancelLogin() {
        this.loginRequested = true;
        if (this.isConnecting() || this.isLoggedIn()) {
            ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.instance.buildRequest(false, "", ""));
        }
    }
    
    /**
     * When a session exists, it sets config key 14, moves to state 50 and queues an opcode-2
     * Operation, and returns false. With key 14 set, onMessage routes every later reply except tag
     * 669 to the 668 branch, which re-dispatches retryArgs. Without a session, it tears down and
     * returns true.
     */
    public final boolean startLogin(final boolean b, final Object[] retryArgs) {
        this.retryArgs = retryArgs;
        this.requestQueue.cancelFor(this);
        if (this.isLoggedIn() || this.isConnecting()) {
            if (!b) {
                this.ui.setState(4);
                this.ui.updateProgress(5, Messages.get(1060));
            }
            // Must be set and saved before sendOne: sendBatch rejects opcode 2 unless key 14 is
            // true.
            Config.setBoolean((short)14, true);
            Config.saveConfig();
            final boolean booleanBool = Config.getBoolean((short)112);
            final boolean canSendIm = Config.canSendIm();
            // The single flag is true only when key 112 is set and Config.canSendIm() agrees.
            final Operation operation = new Operation((short)2, null, null, new boolean[] { booleanBool && canSendIm }, null);
            Config.getInt((short)120);
            this.state = 50;
            Config.getInstance();
            Config.getInt((short)106);
            Config.getInstance();
            Config.getInt((short)106);
            if (!b) {
                this.ui.updateProgress(15, Messages.get(1027));
            }
            // With b true the reply is tagged 669, which skips the 100% progress update in
            // onMessage; with b false it is tagged 668.
            this.sendOne(operation, this, b ? 669 : 668, true);
            return false;
        }
        this.startSession(true);
        return true;
    }
    
    /**
     * Returns at once if the session is already torn down (state 0 or 40), so calling it twice is
     * harmless. b selects a full logout (state 0, stored user name and buddy data cleared) or a
     * lighter reset (state 40) that keeps them.
     */
    public final void startSession(final boolean b) {
        if (this.state == 0 || this.state == 40) {
            return;
        }
        this.state = (b ? 0 : 40);
        Chat.updateDisplay(false);
        (this.worker = new Thread(this)).start();
        this.responseCache.clear();
        if (this.buddyList != null) {
            // Always resets the cached store, even when b is false and the list itself is kept.
            this.buddyList.store.reset();
        }
        if (b) {
            // Only writes and saves config when a user name is actually stored.
            if (!StringUtil.isEmpty(Config.getString((short)3))) {
                Config.setString((short)3, null);
                Config.saveConfig();
            }
            this.closeBuddyList();
        }
    }
    
    /**
     * Discards the on-device cache keyed by config key 101 only when a list is open. Credentials
     * and chats are cleared in every case.
     */
    private void closeBuddyList() {
        if (this.buddyList != null) {
            this.buddyList.reset();
            RecordCache.discard(Config.getString((short)101));
        }
        this.clearCredentials();
        Chat.clearAll();
    }
    
    /**
     * Empties config keys 4, 35 and 36 and drops the screen name and buddy list references;
     * nothing is saved here.
     */
    private void clearCredentials() {
        Config.setString((short)4, "");
        Config.setString((short)35, "");
        Config.setString((short)36, "");
        this.screenName = null;
        this.buddyList = null;
    }
    
    /**
     * Resumes a stored session without a login exchange. It needs a non-empty user name in key 3
     * and an openable cache for key 101, and returns false otherwise. State is set to 30 before
     * the later steps, so a failure after that point still returns false with state already 30.
     */
    public final boolean loadSession() {
        final String string = Config.getString((short)3);
        if (!StringUtil.isEmpty(string)) {
            try {
                if (this.buddyList == null) {
                    this.buddyList = RecordCache.open(Config.getString((short)101));
                }
                if (this.buddyList == null) {
                    return false;
                }
                this.buddyList.loadRecords();
                // The cache is positioned past its end, so its iteration starts out exhausted,
                // unlike the LG path, which walks the slots through ML replies.
                this.buddyList.skipToEnd();
                final String string2 = Config.getString((short)109);
                if (StringUtil.isEmpty(string2)) {
                    this.screenName = "";
                }
                else {
                    // The stored screen name is kept only if the cache still has a slot for it;
                    // otherwise it falls back to empty.
                    this.screenName = Config.stripPrefix(string2);
                    if (!this.buddyList.hasSlot(this.screenName)) {
                        this.screenName = "";
                    }
                }
                this.state = 30;
                if (isTimersEnabled()) {
                    this.config.startTimer(Config.getInt((short)27));
                }
                final int int1;
                // A non-zero key 105 sets key 32 to 1, which switches idleInterval to its shorter
                // table.
                if ((int1 = Config.getInt((short)105)) != 0) {
                    Config.setInt((short)32, 1);
                }
                // Backdates the idle timestamp by 89.99 s, so when idleInterval returns 90000 the
                // first idle check fires about 10 ms later. -1 makes the next check fire at once;
                // the 30 s backdate makes a 60000 interval fire after 30 s.
                if (int1 == 0) {
                    MessengerSession.lastIdleTime = System.currentTimeMillis() - 89990L;
                }
                else if (Config.getBoolean((short)135)) {
                    MessengerSession.lastIdleTime = -1L;
                }
                else {
                    MessengerSession.lastIdleTime = System.currentTimeMillis() - 30000L;
                }
                ThreadedMidletApp.resetTimer();
                // Backdates activity to 80% of the key-29 timeout, and checkActivityTimeout fires
                // at 90%. For example, with 600 s the timestamp starts 480 s back and the first
                // search goes out 60 s later.
                MessengerSession.lastActivityTime = System.currentTimeMillis() - Config.getInt((short)29) * 1000L * 8 / 10;
                this.requestQueue.start();
                // Queued before requestBuddies; the RL/LG chain is skipped entirely on this path.
                this.sendBuddyListRequest(string, this, 666, false);
                this.requestBuddies();
                if (this.ui.statusDisplay == null) {
                    this.ui.statusDisplay = new StatusBar(this.ui, this.config);
                }
                // Needs statusDisplay, which is created just above if missing. updateStatusFlags
                // parses key 6 as an int when bit 1 is set, and a bad value lands in the catch
                // below.
                this.updateStatusFlags(Config.getInt((short)34), true);
            }
            catch (RuntimeException obj) {
                return false;
            }
            catch (Exception obj2) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Wraps one Operation in an array for sendBatch; the trailing flag is always passed to
     * sendBatch as false.
     */
    private int sendOne(final Operation operation, final MessageListener observer, final int n, final boolean b) {
        return this.sendBatch(new Operation[] { operation }, observer, n, false);
    }
    
    /**
     * Builds a Contact from the batch, tags it with n and the observer, and enqueues it. Returns
     * -1 when the batch is refused, and otherwise the hash of the first Operation's text, even
     * when a duplicate was skipped. The request tag n comes back as the last argument of
     * onMessage.
     */
    private int sendBatch(final Operation[] array, final MessageListener observable, final int n, final boolean b) {
        // Opcode 2 is the only operation allowed outside states 10, 20 and 30, and only while
        // state is 50 or key 14 is set.
        final boolean b2 = this.isState(50) || Config.getBoolean((short)14);
        if ((!b2 || array[0].opcode != 2) && !this.isActive()) {
            return -1;
        }
        if (array == null || array.length == 0) {
            return -1;
        }
        if (!Config.getBoolean((short)14) && array[0].opcode == 2) {
            return -1;
        }
        final short opcode = array[0].opcode;
        boolean replaceable = false;
        // Opcodes 0 and 22 are flagged as replaceable in the Contact status.
        if (opcode == 22 || opcode == 0) {
            replaceable = true;
        }
        boolean b3 = true;
        // skip the request if one of the same kind is already queued
        if (opcode == 18 && n == 671 || opcode == 5) {
            final Vector<Contact> vector = new Vector<Contact>();
            if (this.requestQueue.collectFor(this, vector) > 0) {
                final Enumeration<Contact> enumeration = vector.elements();
                while (enumeration.hasMoreElements()) {
                    Contact nextElement;
                    try {
                        nextElement = enumeration.nextElement();
                    }
                    catch (Exception ex) {
                        break;
                    }
                    final Operation operation = (Operation)nextElement.operations[0];
                    if ((operation.opcode != 18 && operation.opcode != 5) || operation.opcode != array[0].opcode) {
                        continue;
                    }
                    // b3 false means nothing is enqueued and the activity time is left unchanged.
                    b3 = false;
                    break;
                }
            }
        }
        if (b3) {
            final Contact contact = new Contact(array, observable, new Integer(n), array[0].text, this);
            // When key 105 is 1 or has bit 2 set, key 103 is attached and the flag becomes 4 when
            // b is true; otherwise both stay empty or 0.
            final int int1 = Config.getInt((short)105);
            String string = "";
            int n2 = 0;
            final short n3 = (short)Config.getInt((short)120);
            final short n4 = (short)Config.getInt((short)106);
            if (int1 == 1 || (int1 & 0x2) != 0x0) {
                string = Config.getString((short)103);
                n2 = b ? 4 : 0;
            }
            String string2 = "";
            // Only format 2 from key 120 gets a content type; every other value leaves it empty.
            switch (n3) {
                case 2: {
                    string2 = "application/vnd.wv.csp.wbxml";
                    break;
                }
            }
            contact.setStatus(string, n3, (short)n2, (short)(replaceable ? 1 : 0), n4, string2);
            this.requestQueue.enqueue(contact, true);
            // Every enqueued request pushes back the activity timeout used by
            // checkActivityTimeout.
            markActivity();
        }
        return array[0].text.hashCode();
    }
    
    /**
     * Does nothing unless state is 20 or 30. With timers enabled, or after lastIdleTime was forced
     * to -1, it runs the idle check; otherwise it runs the activity check. A keep-alive is tried
     * only when that check sent nothing.
     */
    public final void checkTimers() {
        if (!this.isLoggedIn()) {
            return;
        }
        boolean b = false;
        if (isTimersEnabled() || MessengerSession.lastIdleTime == -1L) {
            b = this.checkIdleTimeout();
        }
        else {
            b = this.checkActivityTimeout();
        }
        if (!b) {
            this.sendKeepAlive();
        }
    }
    
    /**
     * Requires state 30 and key 137. The first call after class load fires because
     * lastKeepAliveTime starts at 0; later calls fire only after keepAliveInterval has passed.
     */
    private void sendKeepAlive() {
        if (this.state != 30) {
            return;
        }
        if (!Config.getBoolean((short)137)) {
            return;
        }
        boolean b = false;
        // Always true once key 137 is set, since isTimersEnabled includes that key.
        if (isTimersEnabled()) {
            final long n = System.currentTimeMillis() - MessengerSession.lastKeepAliveTime;
            if (n > keepAliveInterval()) {
                b = true;
                MessengerSession.lastKeepAliveTime = System.currentTimeMillis();
            }
        }
        if (b) {
            // The reply goes to ui.mainView with tag 666, not to this session.
            this.sendBuddyListRequest(this.getUserName(), this.ui.mainView, 666, false);
        }
    }
    
    /**
     * Only in state 30 and only after the activity time was set at least once. Past 90% of the
     * key-29 timeout it resets the timestamp first, so back-to-back calls do not queue two
     * searches, then queues an opcode-5 search carrying the timeout value.
     */
    private boolean checkActivityTimeout() {
        if (this.state != 30) {
            return false;
        }
        if (MessengerSession.lastActivityTime == 0L) {
            return false;
        }
        if (System.currentTimeMillis() - MessengerSession.lastActivityTime > Config.getInt((short)29) * 1000L * 9 / 10) {
            markActivity();
            this.sendSearch(String.valueOf(Config.getInt((short)29)), this, 0, false);
            return true;
        }
        return false;
    }
    
    private static void markActivity() {
        MessengerSession.lastActivityTime = System.currentTimeMillis();
    }
    
    /**
     * Accepts only numeric strings strictly between 300 and 604800 seconds. For example, "1200" is
     * stored, while "300" or "604800" are ignored. A non-number falls back to the current key-29
     * value, which is then range-checked and written back unchanged if it passes.
     */
    private static void applyServerTimeout(final Object o) {
        if (o != null && o instanceof String) {
            final int intOr = StringUtil.parseIntOr((String)o, Config.getInt((short)29));
            if (intOr > 300 && intOr < 604800) {
                Config.setInt((short)29, intOr);
            }
        }
    }
    
    /**
     * Needs state 30 and key 136. lastIdleTime -1 makes the elapsed time larger than any interval,
     * so the poll fires at once. requestBuddies then restamps lastIdleTime through markIdle, which
     * ends the forced poll.
     */
    private boolean checkIdleTimeout() {
        if (this.state != 30) {
            return false;
        }
        if (!Config.getBoolean((short)136)) {
            return false;
        }
        boolean b = false;
        if (MessengerSession.lastIdleTime != 0L) {
            final long n = System.currentTimeMillis() - MessengerSession.lastIdleTime;
            // The first idleInterval call's result is discarded; only the second one is compared.
            idleInterval();
            if (n > idleInterval()) {
                this.requestBuddies();
                b = true;
            }
            return b;
        }
        return false;
    }
    
    private static void markIdle() {
        MessengerSession.lastIdleTime = System.currentTimeMillis();
    }
    
    /**
     * Polls every 20 s while ThreadedMidletApp reported a tick within the last 10 minutes, and
     * every 10 minutes after that.
     */
    private static int keepAliveInterval() {
        if (System.currentTimeMillis() - ThreadedMidletApp.getLastTick() < 600000L) {
            return 20000;
        }
        return 600000;
    }
    
    /**
     * Picks the poll interval from how long ago the last tick was and from key 32. For example,
     * with key 32 at 0 and a tick 4 minutes ago the result is 90000; with key 32 at 1 it is 30000.
     * Anything 10 minutes or older gives 600000 in both tables.
     */
    private static int idleInterval() {
        final long n = System.currentTimeMillis() - ThreadedMidletApp.getLastTick();
        if (Config.getInt((short)32) == 0) {
            if (n < 300000L) {
                return 90000;
            }
            if (n < 600000L) {
                return 180000;
            }
            return 600000;
        }
        else {
            if (n < 300000L) {
                return 30000;
            }
            if (n < 600000L) {
                return 60000;
            }
            return 600000;
        }
    }
    
    private boolean handleRequest(final Record record) {
        return this.handleKeyRequest(record);
    }
    
    /**
     * Drops records missing a code, label or command code. Except for "RL", a record is also
     * dropped unless its label equals the stored user name. Statuses starting with "6" go to the
     * app as an error request; everything else is routed by command code. It always returns false,
     * and exceptions are swallowed.
     */
    private boolean handleKeyRequest(final Record record) {
        try {
            if (record == null) {
                return false;
            }
            final String code = record.getCode();
            final String label = record.getLabel();
            final String code2 = record.code;
            if (code == null || label == null || code2 == null) {
                return false;
            }
            if (!code2.equals("RL")) {
                if (!label.equals(this.getUserName())) {
                    return false;
                }
            }
            String string;
            if ((string = record.getStatus()) == null) {
                string = "";
            }
            if (string.startsWith("6")) {
                ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.instance.buildRequest(true, string, record.getStatusDetail()));
            }
            else {
                this.dispatchCommand(record);
            }
            return false;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    /**
     * Command codes are compared one after another with no else, but a record has a single code,
     * so at most one branch runs. The return value is whatever the matching handler returned, or
     * false.
     */
    private boolean dispatchCommand(final Record record) {
        boolean handleBlocked = false;
        final String code;
        if ((code = record.code).equals("BG")) {
            // A "BG" command is read with "UserID", so handleBlocked looks in the record's "BL"
            // field.
            handleBlocked = this.handleBlocked(record, "UserID");
        }
        if (code.equals("PN")) {
            handleBlocked = this.handlePresence(record);
            // After the presence update, it queues an opcode-0 Operation carrying the record's
            // code, with no observer.
            this.sendLogoff(record.getCode(), null, 0, false);
        }
        if (code.equals("NM")) {
            handleBlocked = this.handleSearch(record);
        }
        if (code.equals("DI")) {
            ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.instance.buildRequest(true, record.getStatus(), record.getStatusDetail()));
        }
        if (code.equals("PR")) {
            handleBlocked = this.handleUi(record);
        }
        if (code.equals("PG")) {
            // Restamps the idle time, so an incoming "PG" postpones the next idle poll.
            markIdle();
            System.gc();
            handleBlocked = this.handlePresence(record);
        }
        return handleBlocked;
    }
    
    /**
     * Sends one opcode-13 "RemoveNickList" Operation per name linked to s2 and returns how many
     * were sent. It needs a loaded buddy list.
     */
    public final int sendToAll(final String s, final String s2, final MessageListener observer, final int n, final boolean b) {
        final String[] linkedNames = this.buddyList.linkedNames(s2);
        for (int i = 0; i < linkedNames.length; ++i) {
            this.removeNickFromList(linkedNames[i], s, s2, observer, n, b);
        }
        return linkedNames.length;
    }
    
    /**
     * Unlinks every linked name before deleting the entry itself, then marks the list for saving;
     * nothing is sent to the server.
     */
    public final void removeBuddy(final String name) {
        final String[] linkedNames = this.buddyList.linkedNames(name);
        for (int i = 0; i < linkedNames.length; ++i) {
            this.buddyList.unlink(name, linkedNames[i]);
        }
        this.buddyList.deleteEntry(name);
        this.buddyList.markDirty();
    }
    
    public final void requestBuddies() {
        this.requestUpdate(null, this, 671);
    }
    
    /**
     * Runs only in state 30 or while connected, and restamps the idle time first. For a single
     * name, its own observer and tag are ignored: the reply always comes here as 671. For all
     * slots, it uses the caller's observer and tag. Both go out as opcode 18, which sendBatch
     * deduplicates when tagged 671.
     */
    public final void requestUpdate(final String s, final MessageListener observer, final int n) {
        if (this.state != 30 && !this.connected) {
            return;
        }
        markIdle();
        if (s != null) {
            this.sendBuddyBatch(null, new String[] { s }, this, 671, false);
            return;
        }
        if (this.buddyList != null) {
            this.sendBuddyBatch(null, this.buddyList.slotNames(), observer, n, false);
        }
    }
    
    /**
     * Queues an opcode-0 Operation with the record code first, then acts on key 11. 0 sends opcode
     * 3 with true only for a listed, unblocked address; 1 always sends true; 2 opens a chat and
     * returns true. Any other value sends nothing and returns false.
     */
    private boolean handleUi(final Record record) {
        boolean b = false;
        this.sendLogoff(record.getCode(), null, 0, false);
        final String normalizeAddress = Config.normalizeAddress((String)record.get("UI"));
        int n = 0;
        final int int1;
        if ((int1 = Config.getInt((short)11)) == 0) {
            boolean z1 = false;
            if (-1 != this.buddyList.indexOf(normalizeAddress) && !this.buddyList.isBlocked(normalizeAddress)) {
                z1 = true;
            }
            this.sendStatus(normalizeAddress, z1, null, 0, false);
            return false;
        }
        if (int1 == 1) {
            this.sendStatus(normalizeAddress, true, null, 0, false);
            return false;
        }
        if (int1 == 2) {
            Chat.startChat(normalizeAddress);
            NavigationStack.goBack();
            this.ui.navigator.clearScreen();
            b = true;
        }
        return b;
    }
    
    /**
     * Removes the pending name so a later reply for the same key finds nothing. It posts message 8
     * with type 3 only when the removed name is non-empty.
     */
    private void reportError(final String key) {
        String string = null;
        if (key != null && this.pendingNames.containsKey(key)) {
            string = (String)this.pendingNames.remove(key);
        }
        if (!StringUtil.isEmpty(string)) {
            Chat.sendMessage(string, Messages.get(8), "", (short)3);
        }
    }
    
    public final boolean handlePresence(final Record record) {
        return this.handleBuddyPresence(record);
    }
    
    /**
     * Reads "PR" as a list of entries shaped [address, attribute list], where each attribute is a
     * list whose first element is the key and whose last element is the value. Both lists are
     * walked from the end. Any exception stops the walk, but changes already applied are kept and
     * still marked dirty.
     */
    private boolean handleBuddyPresence(final Record record) {
        boolean b = false;
        try {
            final Vector vector;
            if ((vector = (Vector)record.get("PR")) != null) {
                for (int i = vector.size() - 1; i >= 0; --i) {
                    final Vector vector2;
                    final String normalizeAddress = Config.normalizeAddress((String)(vector2 = (Vector)vector.elementAt(i)).elementAt(0));
                    final Vector vector3 = (Vector)vector2.elementAt(1);
                    String s = null;
                    String s2 = null;
                    String s3 = null;
                    String s4 = null;
                    // Because the walk runs backwards, the first occurrence of a repeated key in
                    // the list wins. "CC" is recognised and ignored.
                    for (int j = vector3.size() - 1; j >= 0; --j) {
                        final Vector vector4;
                        final String s5 = (String)(vector4 = (Vector)vector3.elementAt(j)).elementAt(0);
                        final Object last = vector4.lastElement();
                        if (s5.equals("OS")) {
                            s = (String)last;
                        }
                        else if (s5.equals("UA")) {
                            s2 = (String)last;
                        }
                        else if (s5.equals("CC")) {}
                        else if (s5.equals("CT")) {
                            s3 = (String)last;
                        }
                        else if (s5.equals("AI")) {
                            s4 = (String)last;
                        }
                        else if (s5.equals("CF")) {
                            try {
                                if (last instanceof Vector) {
                                    final Vector vector5 = (Vector)last;
                                    for (int k = 0; k < vector5.size(); ++k) {
                                        final Object element = vector5.elementAt(k);
                                        if (element instanceof String) {
                                            if (((String)element).equals("CT")) {
                                                s3 = (String)vector5.elementAt(k + 1);
                                                break;
                                            }
                                            continue;
                                        }
                                        else {
                                            if (element instanceof Vector && ((String)((Vector)element).elementAt(0)).equals("CT")) {
                                                s3 = (String)((Vector)element).elementAt(1);
                                            }
                                            continue;
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                s3 = "error";
                            }
                        }
                    }
                    // The fields are passed in the order OS, UA, CT, AI, which updateBuddy uses
                    // for the mark, status, tag and label.
                    if (this.updateBuddy(normalizeAddress, s, s2, s3, s4)) {
                        b = true;
                    }
                }
            }
        }
        catch (Exception ex2) {}
        System.gc();
        if (b) {
            this.buddyList.markDirty();
        }
        return b;
    }
    
    /**
     * Returns true when any stored field changed, then marks the list dirty and notifies listeners
     * for s. The OS value sets the mark, the UA value the status, the CT value the tag, and the AI
     * value the label, the last only under Config.isMsn(). The index is read once before any
     * change.
     */
    private boolean updateBuddy(final String s, final String s2, String s3, final String s4, final String s5) {
        boolean b = false;
        final boolean trueString = Config.isTrueString(s2);
        final int index = this.buddyList.indexOf(s);
        // A mark change counts only when the value is non-empty and the entry is unset or differs.
        if (s2 != null && !s2.equals("") && (!this.buddyList.isSet(s) || trueString != this.buddyList.isMarkedAt(index))) {
            b = true;
            this.buddyList.setMarked(s, trueString);
            Object o = null;
            // With key 135 set, a buddy that becomes marked also gets an opcode-16 request.
            if (Config.getBoolean((short)135) && trueString) {
                this.sendNicknameBatch(s, (String[])null, (MessageListener)this, 0, false);
            }
            // A mark change with no status text gets a default: "AVAILABLE" when marked,
            // "NOT_AVAILABLE" otherwise.
            if (StringUtil.isEmpty(s3)) {
                s3 = (trueString ? "AVAILABLE" : "NOT_AVAILABLE");
            }
        }
        final String statusName = Config.toStatusName(s3);
        if (s3 != null && !s3.equals("") && !statusName.equals(this.buddyList.statusAt(index))) {
            this.buddyList.setStatus(s, statusName);
            b = true;
        }
        final String tagAt = this.buddyList.tagAt(index);
        if (!StringUtil.isEmpty(s4) && !tagAt.equals(s4)) {
            this.buddyList.setTag(s, s4);
            b = true;
        }
        final String labelAt = this.buddyList.labelAt(index);
        if (Config.isMsn() && !StringUtil.isEmpty(s5) && !labelAt.equals(s5)) {
            this.buddyList.setLabel(s, s5);
            b = true;
        }
        // Alerted buddies get one chat notice on their first change, and the alert flag is cleared
        // so the notice is not repeated. Without key 135, an opcode-17 request is also queued for
        // them.
        if (b && this.buddyList.isAlerted(s)) {
            final String describe = this.buddyList.describe(s, trueString, statusName);
            this.buddyList.setAlerted(s, false);
            Chat.sendMessage(s, describe, s, (short)0);
            this.ui.session2.refresh();
            if (!Config.getBoolean((short)135)) {
                this.removeNicknameBatch(s, (String[])null, (MessageListener)null, 0, false);
            }
        }
        if (b) {
            this.buddyList.markDirty();
            RecordCache.notifyListeners(s);
        }
        return b;
    }
    
    /**
     * Returns null for null, so callers can pass "no list" straight into an Operation. Otherwise
     * it returns a new array of the same length with each address run through
     * Config.formatAddress.
     */
    private static String[] escapeAll(final String[] array) {
        if (array == null) {
            return null;
        }
        final String[] array2 = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = Config.formatAddress(array[i]);
        }
        return array2;
    }
    
    /**
     * The slot's entries are taken out before the slot is removed; the navigator gets them back
     * only when the drain returned a list.
     */
    public final void removeGroup(final String s) {
        Object o = null;
        final Vector drainSlot = this.buddyList.drainSlot(s);
        this.buddyList.removeSlot(s);
        if (drainSlot != null) {
            this.ui.navigator.setEntries(drainSlot);
        }
        this.ui.navigator.removeEntry(s);
    }
    
    /**
     * Adds a slot named title, shows the title in the navigator and saves the session at once.
     */
    public final void removeSession(final String title) {
        this.buddyList.addSlot(title);
        this.buddyList.markDirty();
        this.ui.navigator.setTitle(title);
        this.ui.navigator.setSubtitle(title);
        this.saveSession();
    }
    
    /**
     * Lazily loads the name from key 109 when it is empty, and stores "" when the key is null, so
     * the method never returns on a null name. The prefix is stripped on every call, not when
     * storing.
     */
    public final String getDisplayName() {
        if (StringUtil.isEmpty(this.screenName)) {
            this.screenName = Config.getString((short)109);
            if (this.screenName == null) {
                this.screenName = "";
            }
        }
        return Config.stripPrefix(this.screenName);
    }
    
    /**
     * Takes the sender from "SE", or else from the two-element "SN" list. If Chat refuses the
     * message it returns false and sends nothing. Otherwise it shows feedback and queues an
     * opcode-22 Operation with the record code and "MI" under tag 0.
     */
    private boolean handleSearch(final Record record) {
        Object o = null;
        String s = null;
        String s2;
        if ((s2 = (String)record.get("SE")) == null) {
            Object o1 = null;
            try {
                final Vector vector;
                if ((vector = (Vector)record.get("SN")) != null) {
                    s = (String)vector.elementAt(0);
                    s2 = (String)vector.elementAt(1);
                }
            }
            catch (Exception obj) {}
        }
        final String normalizeAddress = Config.normalizeAddress(s2);
        // A missing "MC" falls back through StringUtil.stringOrDefault with 810.
        final String stringOrDefault = StringUtil.stringOrDefault((String)record.get("MC"), 810);
        final int n = 0;
        final String s4 = s;
        if (!Chat.sendMessage(normalizeAddress, stringOrDefault, s4, (short)2)) {
            return false;
        }
        this.ui.navigator.showFeedback(normalizeAddress, this.buddyList.labelOf(normalizeAddress));
        final String s5 = (String)record.get("MI");
        this.sendChatRequest(record.getCode(), s5, this, n, false);
        return true;
    }
    
    /**
     * Reads "BG" when s is "GroupID" and "BL" otherwise. The value may be a list of addresses or a
     * single address, and each one is blocked and refreshed in the navigator. Returns true if at
     * least one address was processed; exceptions end the loop quietly.
     */
    private boolean handleBlocked(final Record record, final String s) {
        boolean b = false;
        String s2;
        if (s.equals("GroupID")) {
            s2 = "BG";
        }
        else {
            s2 = "BL";
        }
        try {
            final Object value;
            if ((value = record.get(s2)) instanceof Vector) {
                final Vector<String> vector;
                if ((vector = (Vector<String>)value) != null) {
                    for (int i = 0; i < vector.size(); ++i) {
                        final String normalizeAddress = Config.normalizeAddress((String)vector.elementAt(i));
                        this.buddyList.setBlocked(normalizeAddress, true);
                        this.ui.navigator.setStatus(normalizeAddress);
                        b = true;
                    }
                }
            }
            else if (value instanceof String) {
                final String normalizeAddress2 = Config.normalizeAddress((String)value);
                this.buddyList.setBlocked(normalizeAddress2, true);
                this.ui.navigator.setStatus(normalizeAddress2);
                b = true;
            }
        }
        catch (Exception ex) {}
        return b;
    }
    
    /**
     * Tags used here: 667 is the login chain, 668/669 are startLogin, 670/671 are presence polls,
     * 672 is custom status, 673 is a presence check, 674 is the own-info query, 3 is buddy update,
     * and 0/666 are plain requests. intOr non-zero or a null record signals a transport failure.
     * The do-while then repeats the branch for each chained record produced by record.copy().
     */
    public final void onMessage(int intOr, final String s, final DataRecord record, final Object o) {
        int n = (int)o;
        // While key 14 is set, every reply except 669 is routed as 668, so the retry branch
        // handles it.
        if (Config.getBoolean((short)14) && n != 669) {
            n = 668;
        }
        String code = "";
        try {
            Record record2 = (Record)record;
            if (intOr == 0 && record2 != null) {
                code = record2.code;
                final String status = record2.getStatus();
                // Outside the login chain, a reply status starting with "6" aborts all processing
                // and is handed to the app as an error.
                if (n != 667 && !StringUtil.isEmpty(status) && status.startsWith("6")) {
                    ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.instance.buildRequest(true, status, record2.getStatusDetail()));
                    return;
                }
            }
            do {
                if (n == 667) {
                    if (intOr == 0 && record2 != null) {
                        // A failed "ST" reply is handled as a failed "RL", and the stored user
                        // name is cleared.
                        if (code.equals("ST") && !Config.isHttpSuccess(record2.getStatus())) {
                            code = "RL";
                            Config.setString((short)3, "");
                        }
                        if (code.equals("RL")) {
                            final String status2 = record2.getStatus();
                            final boolean httpSuccess = Config.isHttpSuccess(status2);
                            final int intOr2 = StringUtil.parseIntOr(status2, 500);
                            final String s2 = (String)record2.get("NO");
                            boolean b;
                            // Under key 144 == 1 with Config.isAim() or Config.isIcq(), a nonce in
                            // "NO" makes even a successful status count as a challenge. For
                            // example, status 200 with "NO" present goes to the digest branch
                            // below.
                            if (Config.getInt((short)144) == 1) {
                                if (Config.isAim() || Config.isIcq()) {
                                    b = (!httpSuccess || !StringUtil.isEmpty(s2));
                                }
                                else {
                                    b = !httpSuccess;
                                }
                            }
                            else {
                                b = !httpSuccess;
                            }
                            if (b) {
                                String string = "";
                                if (Config.isAim()) {
                                    string = Integer.toString(Config.getInt((short)133));
                                }
                                // Statuses 500 to 699 and 432 end the session and show the
                                // formatted login error. The later checks below still run for the
                                // same reply.
                                if ((intOr2 >= 500 && intOr2 < 700) || intOr2 == 432) {
                                    this.startSession(true);
                                    final String errorMessage = this.formatError(status2, (short)1);
                                    if (errorMessage != null) {
                                        this.ui.showErrorDetail(errorMessage, null);
                                    }
                                }
                                // The challenge path requires the digest method to be "MD5" in any
                                // letter case. The nonce in s2 is concatenated with the plain
                                // password, with its normalised form, and with config key 134,
                                // each followed by a fixed suffix. The three hex digests are
                                // joined in that order and sent as the fourth login field, again
                                // under tag 667.
                                if (intOr2 == 401 || intOr2 == 200) {
                                    final String s3 = (String)record2.get("DI");
                                    if (s3 == null || !"MD5".equals(s3.toUpperCase())) {
                                        this.ui.showErrorDetail("Unrecognized digestMethod in login challenge.", null);
                                    }
                                    else {
                                        // challenge response: three digests of the server nonce
                                        final String normalize = Digest.normalize(this.password);
                                        final String md = Digest.md5(s2 + this.password + "AOL Instant Messenger (SM)");
                                        final String md2 = Digest.md5(s2 + normalize + "AOL Instant Messenger (SM)");
                                        final String md3 = Digest.md5(s2 + Config.getString((short)134) + "CLIENT_KEY_PLACEHOLDER");
                                        final StringBuffer sb = new StringBuffer();
                                        sb.append(md);
                                        sb.append(md2);
                                        sb.append(md3);
                                        this.ui.updateProgress(30, Messages.get(1055));
                                        this.sendLoginRequest(Config.getString((short)101), "", new String[0], sb.toString(), Config.getString((short)29), "", "", string, this, 667, true, false);
                                    }
                                }
                                else if (StringUtil.isEmpty(this.getUserName()) && this.lastRequestId != null && this.lastRequestId.equals(record2.getCode())) {
                                    this.startSession(true);
                                    if (Config.getBoolean((short)124)) {
                                        Config.setBoolean((short)124, false);
                                    }
                                    final String errorMessage2 = this.formatError(status2, (short)1);
                                    if (errorMessage2 != null) {
                                        this.ui.showErrorDetail(errorMessage2, null);
                                    }
                                    else {
                                        this.ui.showErrorDetail(Messages.get(7), null);
                                        if (Config.getBoolean((short)124)) {
                                            Config.setBoolean((short)124, false);
                                        }
                                    }
                                }
                            }
                            else {
                                final String label = record2.getLabel();
                                if (label != null) {
                                    // A successful reply stores its label as the user name and
                                    // moves to state 20. Without a label the state drops to 0 and
                                    // the chain stops.
                                    Config.setString((short)3, label);
                                    this.state = 20;
                                    if (this.loginRequested) {
                                        this.loginRequested = false;
                                        ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.instance.buildRequest(false, "", ""));
                                        return;
                                    }
                                    final int int1;
                                    // Keys 105 values 1 and 2 select the shorter idle table.
                                    if ((int1 = Config.getInt((short)105)) == 1 || int1 == 2) {
                                        Config.setInt((short)32, 1);
                                    }
                                    applyServerTimeout(record2.get("KA"));
                                    markActivity();
                                    // With key 110 set, this same pass continues as a "QS" reply
                                    // below instead of waiting for the ping reply.
                                    if (Config.getBoolean((short)110)) {
                                        code = "QS";
                                        this.ui.updateProgress(30, Messages.get(1056));
                                    }
                                    else {
                                        this.ui.updateProgress(30, Messages.get(1057));
                                        this.sendPing(this, 667, true);
                                    }
                                }
                                else {
                                    this.state = 0;
                                }
                            }
                            // Under Config.isMsn(), an opcode-18 query for the own id key 101 is
                            // queued with tag 674; its "AI" value ends up in key 138.
                            if (Config.isMsn()) {
                                this.sendBuddyBatch(Config.getString((short)101), null, this, 674, false);
                            }
                        }
                        final int int2 = Config.getInt((short)105);
                        // Credentials are cleared first, then opcodes 8 and 4 are queued as one
                        // batch under tag 667.
                        if (code.equals("QS")) {
                            this.clearCredentials();
                            this.sendAuthPair(this, 667, true);
                            this.ui.updateProgress(50, Messages.get(1058));
                        }
                        if (code.equals("PC")) {
                            final Object value;
                            // Preferences are applied only when key 105 is exactly 1, key 123 is
                            // non-zero and the reply has "AP".
                            if (int2 == 1 && Config.getInt((short)123) != 0 && (value = record2.get("AP")) != null) {
                                this.applyPreferences(value);
                            }
                            this.ui.updateProgress(60, Messages.get(1058));
                        }
                        if (code.equals("LG")) {
                            if (!Config.getBoolean((short)14)) {
                                this.ui.updateProgress(70, Messages.get(1058));
                            }
                            this.lowConnectionWarned = false;
                            // Builds the slot list: the own name from "DC" first, then each "CL"
                            // name that differs from it. If both are absent, a generated id goes
                            // in instead and an opcode-14 query is sent for it. The first "CL"
                            // entry sets the address flags only when "DC" gave no name.
                            final Vector<String> vector = new Vector<String>();
                            this.screenName = null;
                            final String s4 = (String)record2.get("DC");
                            if (s4 != null) {
                                Config.setAddressFlags(s4);
                                this.screenName = Config.extractUserName(s4);
                                vector.addElement(this.screenName);
                                Config.setString((short)109, this.screenName);
                            }
                            final Object value2 = record2.get("CL");
                            String s5 = null;
                            if (value2 != null) {
                                if (value2 instanceof String) {
                                    s5 = (String)value2;
                                    if (this.screenName == null || !Config.extractUserName(s5).equals(this.screenName)) {
                                        vector.addElement(Config.extractUserName(s5));
                                    }
                                }
                                else if (value2 instanceof Vector) {
                                    for (int size = ((Vector)value2).size(), i = 0; i < size; ++i) {
                                        final String s6 = (String)((Vector)value2).elementAt(i);
                                        if (i == 0) {
                                            s5 = s6;
                                        }
                                        final String userName = Config.extractUserName(s6);
                                        if (this.screenName == null || !userName.equals(this.screenName)) {
                                            vector.addElement(userName);
                                        }
                                    }
                                }
                                if (this.screenName == null && s5 != null) {
                                    Config.setAddressFlags(s5);
                                }
                            }
                            if (vector.isEmpty()) {
                                final String buildUserId = Config.buildUserId("vip", true);
                                Config.setAddressFlags(buildUserId);
                                this.sendNickInfo(buildUserId, null, 667, false);
                                vector.addElement(Config.extractUserName(buildUserId));
                            }
                            if (this.screenName == null) {
                                this.screenName = "";
                            }
                            final StringBuffer sb2 = new StringBuffer();
                            final Enumeration<String> elements = vector.elements();
                            while (elements.hasMoreElements()) {
                                StringUtil.appendField(sb2, elements.nextElement(), false);
                            }
                            // The names are saved joined into key 4 before the cache for key 101
                            // is opened and given one slot per name.
                            Config.setString((short)4, sb2.toString());
                            this.buddyList = RecordCache.open(Config.getString((short)101));
                            this.pendingIds = new Hashtable();
                            for (int j = 0; j < vector.size(); ++j) {
                                this.buddyList.addSlot(vector.elementAt(j));
                            }
                            // The own screen name is added to the slot names for the opcode-13
                            // batches. Each ML reply then maps back to one of these through
                            // pendingIds.
                            this.sendNickRequests(StringUtil.addItem(this.buddyList.slotNames(), this.screenName), "", "", this, 667, true);
                            if (this.ui.statusDisplay == null) {
                                this.ui.statusDisplay = new StatusBar(this.ui, this.config);
                            }
                            // State 30 is set before the status and config requests so they pass
                            // sendBatch's isActive check.
                            this.state = 30;
                            if (!Config.getBoolean((short)111)) {
                                this.sendCustomStatus("", "AVAILABLE", "", null, null, false, null, true, true, true, this, 672, false);
                            }
                            Config.setInt((short)7, 0);
                            // The plain password is dropped here, after the last step that could
                            // need it.
                            this.password = null;
                            if (Config.getBoolean((short)135)) {
                                if (!Config.isYahoo()) {
                                    this.sendConfigRequest(this, 0, false);
                                }
                                this.sendNicknameBatch(null, this.buddyList.slotNames(), null, 0, false);
                            }
                            else {
                                this.sendConfigRequest(this, 0, false);
                                this.sendGroupRequests(this.buddyList.slotNames(), this, 670, false);
                            }
                            if (isTimersEnabled()) {
                                this.config.startTimer(Config.getInt((short)27));
                            }
                        }
                        if (code.equals("ML")) {
                            if (this.buddyList == null) {
                                this.buddyList = RecordCache.open(Config.getString((short)101));
                            }
                            // Progress runs from 70 to 100 as slots are resolved. For example,
                            // count 10 with 4 remaining gives 70 + 6*30/10 = 88. Two or fewer
                            // remaining shows 100 once.
                            if (this.buddyList.remaining() <= 2) {
                                if (!this.lowConnectionWarned) {
                                    this.ui.updateProgress(100, Messages.get(1059));
                                    this.lowConnectionWarned = true;
                                }
                            }
                            else {
                                this.ui.updateProgress(70 + (this.buddyList.count - this.buddyList.remaining()) * 30 / this.buddyList.count, Messages.get(1058));
                                this.lowConnectionWarned = false;
                            }
                            boolean b3 = Config.isHttpSuccess(record2.getStatus());
                            String string2 = "";
                            final int hashCode = record2.getCode().hashCode();
                            // A reply whose code hash is not in pendingIds is treated as a failure
                            // and skips linking. The cache cursor is also not advanced for it.
                            if (this.pendingIds.containsKey(new Integer(hashCode))) {
                                string2 = (String)this.pendingIds.get(new Integer(hashCode));
                            }
                            else {
                                b3 = false;
                            }
                            if (b3) {
                                try {
                                    final Vector names;
                                    // Each "UN" entry is either a bare name, used as both label
                                    // and address, or a [label, address] pair. Labels starting
                                    // with "wv:" lose their prefix and host. Addresses in the
                                    // listed domains under Config.isYahoo() or Config.isAim() lose
                                    // their "@" suffix. Already-linked or empty addresses raise
                                    // alerts instead of linking.
                                    for (int size2 = (names = (Vector)record2.get("UN")).size(); size2 != 0; --size2) {
                                        final Object element = names.elementAt(size2 - 1);
                                        String service;
                                        String s8;
                                        if (element instanceof String) {
                                            s8 = service = (String)element;
                                        }
                                        else {
                                            service = (String)((Vector)element).elementAt(0);
                                            s8 = (String)((Vector)element).elementAt(1);
                                        }
                                        String normalizeAddress = Config.normalizeAddress(s8);
                                        if (service != null && service.startsWith("wv:")) {
                                            service = Config.stripHost(Config.stripPrefix(service));
                                        }
                                        String domain;
                                        if (Config.isYahoo() ? Config.getDomain(normalizeAddress).startsWith("yahoo.")
                                                : Config.isAim() && ((domain = Config.getDomain(normalizeAddress)).startsWith("aol.com") || domain.startsWith("aim.com"))) {
                                            normalizeAddress = Config.stripAtSuffix(normalizeAddress);
                                        }
                                        if (!normalizeAddress.equals("") && !this.buddyList.isLinked(normalizeAddress, string2)) {
                                            this.buddyList.link(normalizeAddress, string2);
                                            this.buddyList.setLabel(normalizeAddress, service);
                                        }
                                        else if (normalizeAddress.equals("")) {
                                            MainController.showAlert(Messages.get(1011), AlertType.ERROR);
                                        }
                                        else {
                                            MainController.showAlert(Messages.get(1013), AlertType.ERROR);
                                        }
                                    }
                                }
                                catch (Exception ex2) {
                                    // If "UN" was a single string rather than a list, the loop
                                    // fails on the cast and this path links that one address,
                                    // using it as its own label.
                                    final Object o2;
                                    if ((o2 = record2.get("UN")) != null && o2 instanceof String) {
                                        String normalizeAddress3 = Config.normalizeAddress((String)o2);
                                        String domain3;
                                        if (Config.isYahoo() ? Config.getDomain(normalizeAddress3).startsWith("yahoo.")
                                                : Config.isAim() && ((domain3 = Config.getDomain(normalizeAddress3)).startsWith("aol.com") || domain3.startsWith("aim.com"))) {
                                            normalizeAddress3 = Config.stripAtSuffix(normalizeAddress3);
                                        }
                                        if (!normalizeAddress3.equals("") && !this.buddyList.isLinked(normalizeAddress3, string2)) {
                                            this.buddyList.link(normalizeAddress3, string2);
                                            this.buddyList.setLabel(normalizeAddress3, normalizeAddress3);
                                        }
                                        else if (normalizeAddress3.equals("")) {
                                            MainController.showAlert(Messages.get(1011), AlertType.ERROR);
                                        }
                                        else {
                                            MainController.showAlert(Messages.get(1013), AlertType.ERROR);
                                        }
                                    }
                                }
                                // Each accepted ML reply advances the cache cursor one slot; the
                                // list is saved once every slot has answered.
                                this.buddyList.advance();
                                if (this.buddyList.isExhausted()) {
                                    this.buddyList.markDirty();
                                    this.saveSession();
                                }
                                Config.getInstance();
                                Config.getInt((short)106);
                                // When all slots are done and no startLogin is in progress, it
                                // polls presence, builds the account screen if needed and sets
                                // lastIdleTime to -1. That forces checkIdleTimeout to poll on its
                                // next run.
                                if (this.buddyList.isExhausted() && !Config.getBoolean((short)14)) {
                                    this.requestBuddies();
                                    if (this.ui.session2 == null) {
                                        System.gc();
                                        Thread.yield();
                                        this.ui.session2 = new AccountListScreen(this.ui, this.ui);
                                        this.ui.navigator.manager = this.ui.session2;
                                    }
                                    this.ui.onSessionReset();
                                    MessengerSession.lastIdleTime = -1L;
                                    this.updateStatusFlags(Config.getInt((short)34), true);
                                }
                            }
                        }
                    }
                    else {
                        // A transport failure or missing record at any step of the login chain
                        // ends the session.
                        this.startSession(true);
                        this.ui.showErrorDetail(Messages.get(7), null);
                        if (Config.getBoolean((short)124)) {
                            Config.setBoolean((short)124, false);
                        }
                    }
                }
                else if (n == 674) {
                    // Only the first presence entry is read; the search stops at the first "AI"
                    // attribute whether or not it is empty.
                    final Vector vector2;
                    if ((vector2 = (Vector)record2.get("PR")) != null) {
                        final Vector vector3 = (Vector)vector2.elementAt(0);
                        final Vector<Object> vector4 = (Vector<Object>)vector3.elementAt(1);
                        for (int size3 = vector4.size(), k = 0; k < size3; ++k) {
                            if (((Vector)vector4.elementAt(k)).elementAt(0).equals("AI")) {
                                final String s10 = (String)((Vector)vector4.elementAt(k)).elementAt(1);
                                if (!StringUtil.isEmpty(s10)) {
                                    Config.setString((short)138, s10);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
                else if (n == 670 || n == 671) {
                    // A failed poll only clears initialSync; a transport error shows alert 9 only
                    // for tag 670.
                    if (intOr == 0) {
                        if (Config.isHttpSuccess(record2.getStatus())) {
                            this.handlePresence(record2);
                        }
                        else if (this.initialSync) {
                            this.initialSync = false;
                        }
                    }
                    else if (n == 670) {
                        MainController.showAlert(Messages.get(9), AlertType.ERROR);
                    }
                }
                else if (n == 673) {
                    // Any reply other than "PG" ends the session and clears connected. When
                    // connected is already false, a "PG" reply is ignored. This branch always
                    // returns, so chained records are never processed for tag 673.
                    if (record2 == null || !record2.code.equals("PG")) {
                        this.startSession(true);
                        this.connected = false;
                        this.ui.showMessage(Messages.get(7), -1);
                        if (Config.getBoolean((short)124)) {
                            Config.setBoolean((short)124, false);
                        }
                        return;
                    }
                    if (this.connected) {
                        this.handlePresence(record2);
                        this.ui.updateProgress(100, Messages.get(1095));
                    }
                    else {
                        return;
                    }
                    if (intOr == 0 && Config.isHttpSuccess(record2.getStatus())) {
                        this.ui.startThread();
                        return;
                    }
                    return;
                }
                else if (n == 672) {
                    // A refused custom status is resent once with "AVAILABLE" and key 138 as the
                    // third field, with no observer and tag 0, so its reply does not come back
                    // here.
                    if (intOr == 0 && !Config.isHttpSuccess(record2.getStatus())) {
                        if (this.initialSync) {
                            this.initialSync = false;
                        }
                        this.sendCustomStatus("", "AVAILABLE", Config.getString((short)138), "", null, false, null, false, false, false, null, 0, false);
                    }
                }
                else if (n != 668 && n != 669) {
                    // Finds the name to report by the reply code in pendingNames. Without a
                    // record, a transport code above 200202 carries the key as the difference: for
                    // example, 200207 reports key "5". The code is then pinned to 200202 to skip
                    // the message step. A clean reply with no record falls back to
                    // lastRequestName.
                    if (n == 3) {
                        String reportedName = null;
                        if (record2 != null) {
                            final String requestCode;
                            if ((requestCode = record2.getCode()) != null && this.pendingNames.containsKey(requestCode)) {
                                reportedName = (String)this.pendingNames.remove(requestCode);
                            }
                        }
                        else if (intOr > 200202) {
                            final String reportedUserId = Integer.toString(intOr - 200202);
                            intOr = 200202;
                            this.reportError(reportedUserId);
                        }
                        else if (intOr == 0 && MessengerSession.lastRequestName != null && MessengerSession.lastRequestName != "") {
                            this.reportError(MessengerSession.lastRequestName);
                        }
                        if (intOr != 200202) {
                            final String s14 = (record != null) ? record2.getStatus() : null;
                            final String errorMessage3;
                            // The error is formatted with context 3, so for example 531 maps to
                            // message 1089 rather than the general text.
                            if (reportedName != null && (s14 == null || !Config.isHttpSuccess(s14)) && !StringUtil.isEmpty(errorMessage3 = this.formatError(s14, (short)n))) {
                                Chat.sendMessage(reportedName, errorMessage3, "", (short)3);
                            }
                        }
                    }
                    else if (n != 0 && n != 666) {
                        // Replies to other tags are only checked for an "AK" record carrying a
                        // keep-alive value.
                        if (intOr == 0) {
                            if (record != null) {
                                if (record2.code.equals("AK")) {
                                    applyServerTimeout(record2.get("KA"));
                                }
                            }
                        }
                    }
                    else if (record2 != null) {
                        this.handleRequest(record2);
                    }
                }
                else {
                    if (n != 669) {
                        this.ui.updateProgress(100, Messages.get(1061));
                    }
                    // Retries via retryArgs after 500 ms on a transport failure with no record, on
                    // any clean empty reply, or on a "DI", "PO", "RL" or "ST" record. Any other
                    // record ends without a retry.
                    if ((record2 == null && intOr != 0) || (record2 != null && ("DI".equals(record2.code) || "PO".equals(record2.code) || "RL".equals(record2.code) || "ST".equals(record2.code)))) {
                        Thread.sleep(500L);
                        ThreadedMidletApp.instance.dispatch(this.retryArgs);
                    }
                    else if (record2 == null && intOr == 0) {
                        Thread.sleep(500L);
                        ThreadedMidletApp.instance.dispatch(this.retryArgs);
                    }
                }
                // A record flagged ready makes the session queue an opcode-6 request under tag
                // 666.
                if (record2 != null && record2.ready) {
                    this.sendBuddyListRequest(this.getUserName(), this, 666, false);
                }
                // continue with the next chained record, if any
                if (record2 != null) {
                    if ((record2 = record2.copy()) != null) {
                        code = record2.code;
                        record2.getStatus();
                    }
                    // Supported chained records are re-routed to tag 0, so the next pass handles
                    // them as plain requests through handleRequest.
                    if (record2 != null && record2.isSupported(false) && !Config.getBoolean((short)14)) {
                        n = 0;
                    }
                }
            } while (record2 != null);
        }
        catch (Exception ex3) {
            // Only a failure inside the login chain ends the session; exceptions under other tags
            // are dropped.
            if (n == 667) {
                this.startSession(true);
                this.ui.showMessage(Messages.get(7), -1);
                if (Config.getBoolean((short)124)) {
                    Config.setBoolean((short)124, false);
                }
            }
        }
    }
    
    public final void onProgress(final String s, final int n) {
    }
    
    /**
     * Reads "AP" as a list of [key, value] pairs. "TA" and "TP" store non-empty strings in keys 5
     * and 6. "SC" gives one code or a list of codes: "ST" sets bit 1 and "SS" sets bit 2, each
     * only if its Config flag allows it. For example, ["ST","SS"] with both flags enabled gives 3.
     */
    private void applyPreferences(final Object o) {
        int n = 0;
        if (o instanceof Vector) {
            final Vector vector = (Vector)o;
            for (int i = 0; i < vector.size(); ++i) {
                final Object element;
                if ((element = vector.elementAt(i)) instanceof Vector) {
                    final Vector vector2 = (Vector)element;
                    if ((vector2.size() == 2 && vector2.elementAt(0) instanceof String)) {
                        final String s = (String)vector2.elementAt(0);
                        if (s.equals("TA")) {
                            if (vector2.elementAt(1) instanceof String && ((String)vector2.elementAt(1)).length() > 0) {
                                Config.setString((short)5, (String)vector2.elementAt(1));
                            }
                        }
                        else if (s.equals("TP")) {
                            if (vector2.elementAt(1) instanceof String && ((String)vector2.elementAt(1)).length() > 0) {
                                Config.setString((short)6, (String)vector2.elementAt(1));
                            }
                        }
                        else if (s.equals("SC")) {
                            Vector vector3 = null;
                            if (vector2.elementAt(1) instanceof String && ((String)vector2.elementAt(1)).length() > 0) {
                                vector3 = new Vector();
                                vector3.addElement(vector2.elementAt(1));
                            }
                            else if (vector2.elementAt(1) instanceof Vector) {
                                vector3 = (Vector)vector2.elementAt(1);
                            }
                            if (vector3 != null) {
                                for (int size = vector3.size(), j = 0; j < size; ++j) {
                                    if (vector3.elementAt(j) instanceof String) {
                                        final String str = (String)vector3.elementAt(j);
                                        if ("ST".equals(str) && Config.isFlag1Enabled()) {
                                            n |= 0x1;
                                        }
                                        if ("SS".equals(str) && Config.isFlag2Enabled()) {
                                            n |= 0x2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With no bits set, the status bar and key 34 are left unchanged.
        if (n != 0) {
            if (this.ui.statusDisplay == null) {
                this.ui.statusDisplay = new StatusBar(this.ui, this.config);
            }
            this.updateStatusFlags(n, true);
            Config.setInt((short)34, n);
        }
    }
    
    /**
     * Bit 1 takes precedence, with text from key 5 and a number parsed from key 6, which throws if
     * key 6 is not numeric. Bit 2 alone uses 3716 and no text. b chooses the show overload that
     * takes the text.
     */
    private void updateStatusFlags(final int n, final boolean b) {
        String s = "";
        int int1 = 0;
        if ((n & 0x1) != 0x0) {
            s = Config.getString((short)5);
            int1 = Integer.parseInt(Config.getString((short)6));
        }
        else if ((n & 0x2) != 0x0) {
            int1 = 3716;
        }
        if (b) {
            this.ui.statusDisplay.show(n, this.getUserName(), s, int1);
        }
        else {
            this.ui.statusDisplay.show(n, this.getUserName(), int1);
        }
    }
    
    /**
     * A non-numeric status parses to -1, so errorMessage returns null.
     */
    private String formatError(final String s, final short n) {
        return errorMessage(StringUtil.parseIntOr(s, -1), null, n);
    }
    
    /**
     * An empty status returns null before parsing; s2 fills the placeholders in the messages that
     * take arguments.
     */
    public final String formatErrorText(final String s, final String s2, final short n) {
        if (StringUtil.isEmpty(s)) {
            return null;
        }
        return errorMessage(StringUtil.parseIntOr(s, -1), s2, n);
    }
    
    public final String formatErrorCode(final int n, final short n2) {
        return errorMessage(n, null, n2);
    }
    
    /**
     * Looks up the message for code n. Context n2 1, 2 or 3 can override specific codes; anything
     * else falls back to the shared table, which returns null for unlisted codes and for any
     * negative code. For example, 531 gives message 1012 in context 1, 1011 in context 2, 1089 in
     * context 3, and the argument form of 1011 otherwise.
     */
    public static String errorMessage(final int n, final String s, final short n2) {
        if (n < 0) {
            return null;
        }
        String s2 = null;
        if (n2 == 1) {
            switch (n) {
                case 402:
                case 409:
                case 531: {
                    s2 = Messages.get(1012);
                    break;
                }
            }
        }
        else if (n2 == 2) {
            if (n == 403) {
                s2 = Messages.get(1010);
            }
            else if (n == 531) {
                s2 = Messages.get(1011);
            }
        }
        else if (n2 == 3) {
            if (n == 531) {
                s2 = Messages.get(1089);
            }
            else if (n == 533) {
                s2 = Messages.get(55);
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
                    s2 = Messages.get(77);
                    break;
                }
                case 401:
                case 403:
                case 405:
                case 415:
                case 501:
                case 503: {
                    s2 = Messages.get(79);
                    break;
                }
                case 423:
                case 424:
                case 425:
                case 426:
                case 432:
                case 500: {
                    s2 = Messages.get(78);
                    break;
                }
                case 505:
                case 516:
                case 531: {
                    s2 = Messages.get(1011, new String[] { String.valueOf(n), s });
                    break;
                }
                case 540: {
                    s2 = Messages.get(9, new String[] { String.valueOf(n), s });
                    break;
                }
                case 533: {
                    s2 = Messages.get(1065, new String[] { String.valueOf(n), s });
                    break;
                }
                case 604:
                case 601:
                case 600: {
                    s2 = Messages.get(1063, new String[] { String.valueOf(n), s });
                    break;
                }
                case 506:
                case 507:
                case 521:
                case 522:
                case 902:
                case 903: {
                    s2 = Messages.get(1062, new String[] { String.valueOf(n) });
                    break;
                }
                case 504: {
                    s2 = Messages.get(80);
                    break;
                }
                case 817:
                case 823: {
                    s2 = Messages.get(62, new String[] { String.valueOf(n), s });
                    break;
                }
                case 811: {
                    s2 = Messages.get(1064, new String[] { String.valueOf(n), s });
                    break;
                }
                case 816:
                case 805:
                case 804:
                case 802:
                case 803: {
                    s2 = Messages.get(1062, new String[] { String.valueOf(n) });
                    break;
                }
                case 754: {
                    s2 = Messages.get(81);
                    break;
                }
                case 753: {
                    s2 = Messages.get(1104);
                    break;
                }
                case 701: {
                    s2 = Messages.get(1105, new String[] { s });
                    break;
                }
                default: {
                    s2 = null;
                    break;
                }
            }
        }
        return s2;
    }
    
    /**
     * Synchronized read of the flag that requestUpdate and the tag-673 reply path consult.
     */
    public final synchronized boolean isConnected() {
        return this.connected;
    }
    
    /**
     * Queues an opcode-0 Operation carrying s; sendBatch marks opcode 0 as replaceable.
     */
    private int sendLogoff(final String s, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)0, new String[] { s }, null, null, null), observer, n, b);
    }
    
    private int sendLoginRequest(final String s, final String s2, final String[] array, final String s3, final String s4, final String s5, final String s6, final String s7, final MessageListener observer, final int n, final boolean b, final boolean b2) {
        // The Operation's text is kept in lastRequestId before sending, so a failed RL reply can
        // be matched to this exact request.
        final Operation operation = new Operation((short)1, new String[] { s, s2, s3, s4, s5, s6, s7 }, null, null, new Object[] { array });
        this.lastRequestId = operation.text;
        return this.sendBatch(new Operation[] { operation }, observer, n, b2);
    }
    
    public final int sendStatus(final String s, final boolean b, final MessageListener observer, final int n, final boolean b2) {
        return this.sendOne(new Operation((short)3, new String[] { s }, null, new boolean[] { b }, null), observer, n, b2);
    }
    
    private int sendSearch(final String s, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)5, new String[] { s }, null, null, null), observer, n, b);
    }
    
    public final void requestStatusRefresh() {
        this.sendBuddyListRequest(this.getUserName(), this, 666, false);
    }
    
    private int sendBuddyListRequest(final String s, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)6, new String[] { s }, null, null, null), observer, n, b);
    }
    
    private int sendPing(final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)7, null, null, null, null), observer, n, b);
    }
    
    private int sendAuthPair(final MessageListener observer, final int n, final boolean b) {
        Object o = null;
        Operation[] operations;
        // Both branches build the same pair, opcode 8 then opcode 4, sent as one batch.
        final boolean b2 = !Config.getBoolean((short)110);
        if (b2) {
            operations = new Operation[] { new Operation((short)8, null, null, null, null), new Operation((short)4, null, null, null, null) };
        }
        else {
            operations = new Operation[] { new Operation((short)8, null, null, null, null), new Operation((short)4, null, null, null, null) };
        }
        return this.sendBatch(operations, observer, n, false);
    }
    
    /**
     * Splits the names into batches of 5 until 6 or fewer remain, which then go as one batch. For
     * example, 13 names go as 5, 5, 3, and 11 go as 5, 6. Every Operation's text hash is
     * registered in pendingIds first, so ML replies can be mapped back. It needs pendingIds, which
     * is created during LG processing.
     */
    private int sendNickRequests(final String[] array, final String s, final String s2, final MessageListener observer, final int n, final boolean b) {
        int n2 = 0;
        int n3;
        // send the names in small batches
        for (int i = 0; i < array.length; i += n3) {
            n3 = array.length - i;
            if (n3 > 6) {
                n3 = 5;
            }
            final Operation[] array2 = new Operation[n3];
            for (int j = 0; j < n3; ++j) {
                array2[j] = new Operation((short)13, new String[] { null, Config.formatAddress(array[i + j]), s, s2 }, null, null, null);
                this.pendingIds.put(new Integer(array2[j].text.hashCode()), array[i + j]);
            }
            // Returns only the result of the last batch.
            n2 = this.sendBatch(array2, observer, n, false);
        }
        return n2;
    }
    
    /**
     * Queues opcode 18 with the formatted names, plus opcode 20 in the same batch except under
     * Config.isYahoo().
     */
    private int sendGroupRequests(final String[] a, final MessageListener observer, final int n, final boolean b) {
        final Vector<Operation> vector = new Vector<Operation>();
        vector.addElement(new Operation((short)18, new String[] { null }, null, null, new Object[] { escapeAll(a) }));
        if (!Config.isYahoo()) {
            vector.addElement(new Operation((short)20, null, null, null, null));
        }
        final Operation[] array = new Operation[vector.size()];
        vector.copyInto(array);
        return this.sendBatch(array, observer, n, false);
    }
    
    public final int addNickToList(final String s, final String s2, final String s3, final MessageListener observer, final int n, final boolean b) {
        return this.sendNickListOp("AddNickList", Config.formatAddress(s), s2, s3, observer, n, b);
    }
    
    private int removeNickFromList(final String s, final String s2, final String s3, final MessageListener observer, final int n, final boolean b) {
        return this.sendNickListOp("RemoveNickList", Config.formatAddress(s), s2, s3, observer, n, b);
    }
    
    /**
     * formatAddress is applied again here to a value the public wrappers already formatted.
     */
    private final int sendNickListOp(final String s, final String s2, final String s3, final String s4, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)13, new String[] { s, Config.formatAddress(s2), s3, s4 }, null, null, null), observer, n, b);
    }
    
    public final int sendNickInfo(final String s, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)14, new String[] { Config.formatAddress(s) }, null, null, null), observer, n, b);
    }
    
    public final int sendNickCheck(final String s, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)28, new String[] { Config.formatAddress(s) }, null, null, null), observer, n, b);
    }
    
    public final int sendCustomStatus(final String s, final String s2, final String s3, final String s4, final String s5, final boolean b, final String s6, final boolean b2, final boolean b3, final boolean b4, final MessageListener observer, final int n, final boolean b5) {
        return this.sendOne(new Operation((short)15, new String[] { s, s2, s3, s4, s5, s6 }, null, new boolean[] { b, b2, b3, b4 }, null), observer, n, b5);
    }
    
    public final int sendNicknameBatch(final String s, final String[] array, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)16, new String[] { s }, null, null, new Object[] { escapeAll(array) }), observer, n, b);
    }
    
    private int removeNicknameBatch(final String s, final String[] array, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)17, new String[] { s }, null, null, new Object[] { escapeAll(array) }), observer, n, b);
    }
    
    private final int sendBuddyBatch(final String s, final String[] array, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)18, new String[] { s }, null, null, new Object[] { escapeAll(array) }), observer, n, b);
    }
    
    /**
     * The Operation text is stored as lastRequestName on every call. It is recorded in
     * pendingNames only for tag 3, so the tag-3 reply branch can report errors to the chat for s2.
     */
    public final int sendBuddyUpdate(final String s, final String s2, final String s3, final String s4, final String s5, final MessageListener observer, final int n, final boolean b) {
        final Operation operation = new Operation((short)19, new String[] { s, s2, s3, s4, s5 }, null, null, null);
        MessengerSession.lastRequestName = operation.text;
        final int sendOne = this.sendOne(operation, observer, n, b);
        if (n == 3) {
            this.pendingNames.put(operation.text, s2);
        }
        return sendOne;
    }
    
    private int sendConfigRequest(final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)20, null, null, null, null), observer, n, b);
    }
    
    public final int sendIdleStatus(final String s, final MessageListener observer, final int n, final boolean b) {
        return this.sendPresence(true, true, s, observer, n, b);
    }
    
    public final int sendPresenceRequest(final String s, final MessageListener observer, final int n, final boolean b) {
        return this.sendPresence(true, false, s, observer, n, b);
    }
    
    /**
     * The two flags travel in the Operation as a boolean array; the public wrappers always pass
     * true for the first one.
     */
    private final int sendPresence(final boolean b, final boolean b2, final String s, final MessageListener observer, final int n, final boolean b3) {
        return this.sendOne(new Operation((short)21, new String[] { s }, null, new boolean[] { b, b2 }, null), observer, n, b3);
    }
    
    private int sendChatRequest(final String s, final String s2, final MessageListener observer, final int n, final boolean b) {
        return this.sendOne(new Operation((short)22, new String[] { s, s2 }, null, null, null), observer, n, b);
    }
    
    /**
     * Either the idle-poll key 136 or the keep-alive key 137 counts as enabled.
     */
    private static boolean isTimersEnabled() {
        return Config.getBoolean((short)136) || Config.getBoolean((short)137);
    }
    
    /**
     * Runs on the thread started by startSession, then clears worker so the reference does not
     * outlive the run. The status bar is refreshed without text before the queue is reset.
     */
    public final void run() {
        if (this.ui.statusDisplay != null) {
            this.updateStatusFlags(Config.getInt((short)34), false);
        }
        this.requestQueue.reset();
        this.worker = null;
    }
    
    static {
        MessengerSession.lastKeepAliveTime = 0L;
        MessengerSession.lastActivityTime = 0L;
        MessengerSession.lastIdleTime = 0L;
        MessengerSession.lastRequestName = null;
    }
}
