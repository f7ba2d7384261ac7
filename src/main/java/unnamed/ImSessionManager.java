/*
 * Runs one instant-messaging session for the current network, from login to contact list to
 * presence upkeep. Outgoing messages are built as MessageEncoder objects and passed through
 * dispatchRequest to the RequestDispatcher; every reply comes back through onResult. A reply is
 * either handled at once or parked in the static pendingByUser queues, which a low-priority
 * CommandTask thread empties through drainQueue into dispatchResponse, always under syncLock.
 * dispatchResponse routes each reply by the Integer tag attached at send time, and tag 667 walks
 * the login chain RL, QS, PC, LG and ML until state reaches 30. Session fields and queues are
 * written to the shared "SESSIONS" store and read back on construction and reconnect.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

import com.oz.mobile.libraries.application.AppContext;

/**
 * Passes itself as the ResultListener of every Request it builds, so all replies, its own login
 * chain included, come back through onResult. The same object is what transport.removeRequestsFor
 * and collectRequests are given to find this instance's requests.
 */
public final class ImSessionManager implements unnamed.ResultListener {
    /**
     * Session phase as set in the code below: 0 after disconnect or a failed login, 10 once login
     * has sent its request, 20 once an RL reply carries a session id, 30 after the LG step or
     * restoreSession, and 50 while sendViaSms runs. isLoggedIn accepts 20 and 30, and isReachable
     * for the current network accepts 10, 20 and 30.
     */
    private int state = 0;
    /**
     * Maps the message id of each sendNickChange request to the first-name argument it sent. The
     * tag-3 branch of dispatchResponse removes the entry to name the contact in its notice; saved
     * and restored as the second value of the session record.
     */
    private Hashtable pendingNames = new Hashtable();
    private RequestDispatcher transport;
    private unnamed.ImMidlet client;
    /**
     * Pieces of split documents keyed by document title, each value a Vector of ParsedDocument
     * pieces still waiting for the rest. addFragment fills it and disconnect clears it.
     */
    private Hashtable fragments;
    /**
     * Holds the default group name: loaded from setting 108 with its prefix stripped, or set from
     * the 'DC' value in the LG step. null means "not loaded yet" to getStatusMessage, and
     * clearSessionData resets it to null.
     */
    private String statusMessage;
    /**
     * Contact and group records of the account in setting 101, obtained from
     * RecordCache.getInstance. It is null between clearSessionData and the next LG step or
     * restoreSession, so the methods that use it without a null check assume a loaded session.
     */
    public unnamed.RecordCache cache;
    /**
     * Holds two kinds of keys: request message ids mapped to the ResultListener that wants the
     * reply, removed by the tag-0/666 branch using the reply title, and, from the LG step on,
     * Integer hashes of contact-list request ids mapped to group names, removed by the ML step.
     */
    private Hashtable callbacks = new Hashtable();
    /**
     * Message id of the latest login request, persisted as the fifth session value;
     * sendLoginRequest also writes it to setting 165 so a failure reply can be matched by its
     * title.
     */
    private String lastRequestId = "";
    /**
     * Sent as the third login field. login replaces it with setting 100, and loadSessionState with
     * the sixth stored value.
     */
    private String clientKey = "12345";
    private String storeKey;
    /**
     * Argument given to the CommandTask that ensurePoller starts; also returned by
     * getProtocolVersion.
     */
    private static int protocolVersion = 1;
    private unnamed.CommandTask poller;
    /**
     * Argument given to the further CommandTask that disconnect starts; also returned by
     * getMaxRetries.
     */
    private static int maxRetries = 9;
    /**
     * Time of the last status request from the polling check in checkTimers; that check spaces
     * such requests 20 s apart while the user was active within 10 minutes and 10 minutes apart
     * otherwise.
     */
    private static long lastCheckTime = 0L;
    /**
     * Time of the last enqueued request; checkTimers sends a keep-alive once it is older than 90%
     * of the ping interval, and restoreSession backdates it so the first keep-alive comes early.
     */
    private static long lastActivityTime;
    /**
     * Time of the last presence refresh or 'PG' document. Zero turns off the polling refresh in
     * checkTimers; -1 turns off the keep-alive branch and, under flag 134, makes the next polling
     * check refresh at once. The ML step sets -1 when the contact list is complete.
     */
    private static long lastMessageTime = 0L;
    /**
     * Starts true and is set true again by login; a failed presence or profile reply clears it.
     * Reported by isConnected.
     */
    private boolean connected = true;
    /**
     * Kept from login until the LG step clears it, because the digest branch of dispatchResponse
     * needs it to answer an "MD5" challenge.
     */
    private String password = null;
    /**
     * While set, sendPresence runs even outside state 30, and tag-673 replies report progress or,
     * on failure, disconnect and clear it.
     */
    private boolean busy;
    /**
     * Makes the ML step show its near-complete progress message once, until the remaining count
     * rises above 2 again.
     */
    private boolean lowContactsWarned;
    /**
     * Timer started with setting 12 when isPolling is true (after LG, restoreSession and
     * reconnect) and stopped by shutdown.
     */
    private unnamed.TimedUpdater listener = null;
    /**
     * Set by logout and cleared by login. If an RL reply with a session id arrives while it is
     * set, it is cleared and the logout query is dispatched instead of continuing the login chain.
     */
    private boolean relogin = false;
    /**
     * Extra payloads handed to the MessageEncoder constructors of the login, code-8, code-13 and
     * code-18 requests. setStatus creates them fresh per network; until it does they stay null.
     */
    private Vector capabilities = null;
    private Vector pendingSends = null;
    private Vector pendingRequests = null;
    private Vector groupQueue = null;
    /**
     * Shared by all instances: screen name mapped to a Vector whose element 0 is a Boolean flag
     * and whose later elements are ListEntry replies waiting for drainQueue. A queue exists only
     * after a successful RL reply or loadQueues, and onResult drops documents for users without
     * one.
     */
    private static Hashtable pendingByUser = null;
    /**
     * Guards pendingByUser and every dispatchResponse call made from onResult or drainQueue;
     * saveState takes it too.
     */
    private static final Object syncLock = new Object();
    /**
     * Created once per process by the first constructor; holds one session record per network key
     * plus the "QUEUES" record.
     */
    private static unnamed.PersistentStringList store = null;
    /**
     * Arguments given to sendViaSms; dispatchResponse replays them through
     * AppContext.engine.dispatch when a 668 or 669 reply is empty for a non-zero id or is a 'DI'
     * or 'ST' document.
     */
    private Object[] lastArgs;

    public final boolean isConnected() {
        return this.connected;
    }

    /**
     * Order matters: the static queue table and store must exist before loadSessionState and
     * loadQueues read them, and both loads finish before ensurePoller starts the thread that
     * drains the queues. The closing sendFlagUpdate(2, ...) connects the message relay with offset
     * 3716 and empty network and session strings, which also creates client.messageRelay.
     */
    public ImSessionManager(unnamed.ImMidlet client, unnamed.TimedUpdater timer) {
        this.client = client;
        this.transport = timer.getScheduler();
        this.fragments = new Hashtable(5);
        this.listener = timer;
        if(pendingByUser == null) pendingByUser = new Hashtable();
        if(store == null) store = new unnamed.PersistentStringList("SESSIONS", 100000, 100000, false);
        // A non-empty setting 151, which dispatchResponse fills from the summary of a successful
        // login reply and disconnect clears, is the sign that a saved session record is worth
        // loading.
        if(!unnamed.ChatTextUtil.isEmpty(unnamed.NetworkConfig.getStringSetting((short) 151))) {
            unnamed.NetworkConfig.getStringSetting((short) 151);
            loadSessionState();
        }

        // Rebuilds pendingByUser from the "QUEUES" record; a stored queue replaces any queue
        // already held under the same name.
        loadQueues();

        ensurePoller();
        sendFlagUpdate(2, true, "", "");
    }

    /**
     * Setting 151 keys pendingByUser and is the owner placed in most outgoing messages, so an
     * empty value means no queue and no session. Synchronized on the class, not on syncLock.
     */
    public static synchronized String getScreenName() {
        return unnamed.NetworkConfig.getStringSetting((short) 151);
    }

    private boolean isLoggingIn() {
        return this.state == 10;
    }

    public final boolean isLoggedIn() {
        return this.state == 20 || this.state == 30;
    }

    /**
     * For null or the current network (setting 0) the answer comes from state: 10, 20 or 30 count.
     * For any other network name it is true when that network's setting 151 is non-empty, so
     * sessions stored for other networks count as reachable without a live state.
     */
    public final boolean isReachable(String network) {
        if(network == null || network.equals(unnamed.NetworkConfig.getStringSetting((short)0))) {
            return this.state == 30 || this.state == 10 || this.state == 20;
        } else {
            return network != null?!unnamed.ChatTextUtil.isEmpty(unnamed.NetworkConfig.getStringSettingFor((short)151, network)):this.state == 30 || this.state == 10 || this.state == 20;
        }
    }

    public final boolean isOnline() {
        return this.state == 30;
    }

    /**
     * Scans NetworkConfig.networkNames in order and returns the first reachable network whose
     * stored setting 151 equals name, or null. The current network can match only while state is
     * 10, 20 or 30.
     */
    private String findKeyByName(String name) {
        for(int i = 0; i < unnamed.NetworkConfig.networkNames.length; ++i) {
            if(this.isReachable(unnamed.NetworkConfig.networkNames[i]) && name.equals(unnamed.NetworkConfig.getStringSettingFor((short)151, unnamed.NetworkConfig.networkNames[i]))) {
                return unnamed.NetworkConfig.networkNames[i];
            }
        }

        return null;
    }

    public final void saveState() {
        // syncLock before this: onResult and drainQueue hold syncLock when dispatchResponse calls
        // saveState, so the other order could deadlock.
        synchronized(syncLock) {
            this.saveStateLocked();
        }
    }

    /**
     * Saves settings, then the cache, then a six-value record under the current network key in the
     * order state, pendingNames, fragments, callbacks, lastRequestId, clientKey, which
     * loadSessionState reads back by position, and finally the queues. Any Throwable, a storage
     * failure included, is swallowed, so callers cannot tell whether the save succeeded.
     */
    private synchronized void saveStateLocked() {
        try {
            Runtime.getRuntime().gc();
            unnamed.NetworkConfig.saveSettings();
            if(this.cache != null) {
                this.cache.save();
            }

            String[] values = new String[]{String.valueOf(this.state), unnamed.ChatTextUtil.joinPairs(this.pendingNames), unnamed.ChatTextUtil.joinPairs(this.fragments), unnamed.ChatTextUtil.joinPairs(this.callbacks), this.lastRequestId, this.clientKey};
            this.storeKey = unnamed.NetworkConfig.getStringSetting((short) 0);
            store.appendValues(this.storeKey, values);
            saveQueues();
        } catch (Throwable e) {
            ;
        }

    }

    /**
     * Tears down any previous session and its queued requests, then sends the first login request
     * with tag 667, which starts the login chain in dispatchResponse. Exceptions while tearing
     * down are swallowed so the new login is still sent.
     */
    public final void login(String password) {
        try {
            // ChatManager.reset runs unless isAimSelected and setting 171 is non-zero; in that
            // case it runs only when isNameChanged reports that the account differs from setting
            // 168, the account recorded at the previous login.
            boolean fullReset = true;
            if(unnamed.NetworkConfig.isAimSelected() && unnamed.NetworkConfig.getIntSetting((short)171) != 0) {
                fullReset = unnamed.NetworkConfig.isNameChanged(unnamed.NetworkConfig.getStringSetting((short)168));
            }

            this.closeSession(fullReset);
            this.transport.removeRequestsFor(this);
            this.transport.start();
        } catch (Exception e) {
            ;
        }

        this.state = 10;
        this.password = password;
        this.relogin = false;
        this.connected = true;
        unnamed.NetworkConfig.validateTransportSettings();
        unnamed.NetworkConfig.setBooleanSetting((short) 155, false);
        this.clientKey = unnamed.NetworkConfig.getStringSetting((short) 100);
        this.setStatus((short) 1);
        // With setting 142 equal to 1 the password is withheld and "MD5" is offered; the challenge
        // then arrives as an RL reply with a nonce and is answered by the digest branch of
        // dispatchResponse. Otherwise the password travels in this first request.
        if(unnamed.NetworkConfig.getIntSetting((short) 142) == 1) {
            this.sendLoginRequest(unnamed.NetworkConfig.getStringSetting((short) 101), "", this.clientKey, new String[]{"MD5"}, "", unnamed.NetworkConfig.getStringSetting((short) 14), 667, false);
        } else {
            this.sendLoginRequest(unnamed.NetworkConfig.getStringSetting((short) 101), this.password, this.clientKey, new String[0], "", unnamed.NetworkConfig.getStringSetting((short) 14), 667, false);
        }

        // Records the account just used so the next login can compare it through isNameChanged.
        unnamed.NetworkConfig.setStringSetting((short) 168, unnamed.NetworkConfig.getStringSetting((short) 101));
        this.client.updateProgress(10, unnamed.Strings.formatString(1027, new String[]{unnamed.NetworkConfig.getStringSetting((short) 101)}));
    }

    /**
     * relogin is set in every state. While state is 10, 20 or 30 the logout query is also
     * dispatched at once, and if a session id arrives later the RL branch dispatches it again
     * instead of finishing the login; in other states only the flag changes.
     */
    public final void logout() {
        this.relogin = true;
        if(this.isLoggingIn() || this.isLoggedIn()) {
            AppContext.engine.dispatch(AppContext.engine.buildQuery(false, "", ""));
        }

    }

    /**
     * Returns true when sign-off finished here and false when a tag-668 request was queued, whose
     * reply arrives later through dispatchResponse. Outside states 10, 20 and 30 it only
     * disconnects.
     */
    public final boolean sendViaSms(boolean flag, Object[] args) {
        this.lastArgs = args;
        this.transport.removeRequestsFor(this);
        if(!this.isLoggedIn() && !this.isLoggingIn()) {
            this.disconnect(true);
            return true;
        } else {
            this.client.onPresenceResult(4);
            this.client.updateProgress(5, unnamed.Strings.getString(1059));
            // Flag 155 must be set before the request: dispatchRequest lets code-2 messages
            // through while it is set, and dispatchResponse then treats every reply except 669 as
            // 668.
            unnamed.NetworkConfig.setBooleanSetting((short)155, true);
            unnamed.NetworkConfig.saveSettings();
            boolean useSms = unnamed.NetworkConfig.getFlag((short)111);
            boolean offline = unnamed.NetworkConfig.isNotificationAllowed();
            unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)2, (String[])null, null, new boolean[]{useSms && offline}, (Object[])null, getScreenName());
            int proxy = unnamed.NetworkConfig.getIntSetting((short)119);
            // State 50 also lets the code-2 message pass dispatchRequest, although isReachable no
            // longer reports the session.
            this.state = 50;
            unnamed.NetworkConfig.getIntSetting((short)106);
            this.client.displayHelper.setIndicator(unnamed.NetworkConfig.getIntSetting((short)106), false);
            // The message goes straight out as SMS to setting 104 on port 3590, followed by
            // disconnect, only when isNotificationAllowed and setting 119 is 0. If sendSms throws,
            // the same message goes through the normal transport with tag 668 and the method
            // returns false.
            if(offline && proxy == 0) {
                try {
                    this.client.updateProgress(15, unnamed.Strings.getString(1028));
                    this.transport.sendSms(unnamed.MessageEncoder.encodeAll(new unnamed.MessageEncoder[]{request}, (short) proxy), "sms://" + unnamed.NetworkConfig.getStringSetting((short) 104) + ":" + 3590);
                    this.disconnect(true);
                } catch (Exception e) {
                    this.sendRequest(request, 668);
                    return false;
                }

                this.client.updateProgress(100, unnamed.Strings.getString(1060));
                return true;
            } else {
                this.client.updateProgress(15, unnamed.Strings.getString(1028));
                this.sendRequest(request, 668);
                return false;
            }
        }
    }

    /**
     * Does nothing in states 0 and 40. Otherwise the current user's queue is removed before
     * setting 151 is cleared, because pendingByUser is keyed by that very value; the session is
     * then closed, keeping ChatManager data when setting 171 is non-zero.
     */
    public final void disconnect(boolean immediate) {
        if(this.state != 0 && this.state != 40) {
            this.state = 0;
            unnamed.ChatManager.updateStatus(false);
            // Starts a further CommandTask with maxRetries as its argument; the returned task is
            // not assigned to poller, so stopPoller neither signals nor joins it.
            this.startPollerThread(maxRetries);
            this.fragments.clear();
            if(this.cache != null) {
                this.cache.store.close();
            }

            if(!unnamed.ChatTextUtil.isEmpty(unnamed.NetworkConfig.getStringSetting((short)151))) {
                pendingByUser.remove(unnamed.NetworkConfig.getStringSetting((short)151));
                unnamed.NetworkConfig.setStringSetting((short)151, (String)null);
                unnamed.NetworkConfig.saveSettings();
            }

            if(unnamed.NetworkConfig.getIntSetting((short)171) != 0) {
                this.closeSession(false);
            } else {
                this.closeSession(true);
            }

        }
    }

    /**
     * Rewinds the cached record set of the account in setting 101 before removing it from the
     * RecordCache registry, then clears the session strings and the cache field; only fullReset
     * also resets ChatManager.
     */
    private void closeSession(boolean fullReset) {
        this.cache = unnamed.RecordCache.getInstance(unnamed.NetworkConfig.getStringSetting((short) 101));
        if(this.cache != null) {
            this.cache.rewind();
        }

        unnamed.RecordCache.removeInstance(unnamed.NetworkConfig.getStringSetting((short) 101));
        this.clearSessionData();
        if(fullReset) {
            unnamed.ChatManager.reset();
        }

    }

    /**
     * Empties settings 157 and 158 and drops statusMessage and cache, so the next getStatusMessage
     * reloads setting 108 and code that needs cache waits for an LG step or restoreSession.
     */
    private void clearSessionData() {
        unnamed.NetworkConfig.setStringSetting((short)157, "");
        unnamed.NetworkConfig.setStringSetting((short)158, "");
        this.statusMessage = null;
        this.cache = null;
    }

    /**
     * Resumes a stored session without logging in again: it needs a non-empty setting 151 and a
     * cache that loads, then sets state 30, primes the timers and sends a status request and a
     * presence refresh. Returns false on an empty setting 151, a failed cache load or any
     * exception.
     */
    public final boolean restoreSession() {
        String sessionId;
        if(!unnamed.ChatTextUtil.isEmpty(sessionId = unnamed.NetworkConfig.getStringSetting((short)151))) {
            try {
                this.cache = unnamed.RecordCache.getInstance(unnamed.NetworkConfig.getStringSetting((short) 101));
                if(!this.cache.load()) {
                    return false;
                }

                this.cache.skipToEnd();
                String groupId;
                // The stored default group is kept only while the loaded cache still has that
                // group; otherwise it becomes empty.
                if(unnamed.ChatTextUtil.isEmpty(groupId = unnamed.NetworkConfig.getStringSetting((short) 108))) {
                    this.statusMessage = "";
                } else {
                    this.statusMessage = unnamed.NetworkConfig.stripPrefix(groupId);
                    if(!this.cache.hasGroup(this.statusMessage)) {
                        this.statusMessage = "";
                    }
                }

                this.state = 30;
                if(isPolling()) {
                    this.listener.startTimer(unnamed.NetworkConfig.getIntSetting((short) 12));
                }

                int mode;
                // Any non-zero connection mode forces setting 16 to 1, which puts getPollInterval
                // on its 60 s tier for recent activity.
                if((mode = unnamed.NetworkConfig.getIntSetting((short) 105)) != 0) {
                    unnamed.NetworkConfig.setIntSetting((short) 16, 1);
                }

                // Mode 0 backdates the last refresh by 89990 ms, so when getPollInterval gives
                // 90000 ms the first polling refresh falls due about 10 ms later. Flag 133 sets
                // -1, which turns off keep-alives; otherwise the backdate is 60000 ms.
                if(mode == 0) {
                    lastMessageTime = System.currentTimeMillis() - 89990L;
                } else if(unnamed.NetworkConfig.getFlag((short) 133)) {
                    lastMessageTime = -1L;
                } else {
                    lastMessageTime = System.currentTimeMillis() - 60000L;
                }

                AppContext.touchActivity();
                // The backdate is (interval << 3) × 1000 / 10, that is 0.8 × interval in ms. An
                // interval of 600 gives 4800000 / 10 = 480000.
                lastActivityTime = System.currentTimeMillis() - (long)(unnamed.NetworkConfig.getIntSetting((short) 14) << 3) * 1000L / 10L;
                this.transport.start();
                this.requestStatus(sessionId, 666);
                this.refreshPresence();
                return true;
            } catch (RuntimeException e) {
                return false;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns the hash of the message id when the request was accepted and -1 otherwise; callers
     * keep it as a request handle.
     */
    private int sendRequest(unnamed.MessageEncoder message, int type) {
        return this.sendRequests(new unnamed.MessageEncoder[]{message}, type);
    }

    private int sendRequests(unnamed.MessageEncoder[] messages, int type) {
        return this.dispatchRequest(messages, type, false, (short)-1);
    }

    /**
     * Decides whether a message may be sent, drops repeats of codes 18, 6 and 5, picks the address
     * from setting 105 and the content type from setting 119, and enqueues a Request whose
     * listener is this object and whose tag is type. Returns the message id hash even when a
     * repeat was dropped, and -1 when nothing could be sent.
     */
    private int dispatchRequest(unnamed.MessageEncoder[] messages, int type, boolean allowDuplicate, short protocol) {
        boolean allowed = this.state == 50 || unnamed.NetworkConfig.getFlag((short) 155);
        // Precedence is (allowed and code 2) or reachable: during sendViaSms only the code-2
        // message gets through on the first test; everything else needs the current network in
        // state 10, 20 or 30.
        if(allowed && messages[0].getCode() == 2 || this.isReachable((String)null)) {
            if(messages != null && messages.length != 0) {
                short code = messages[0].getCode();
                boolean shouldAdd = true;
                // Codes 22 and 0 are the acknowledgements built by handleInvite, sendAck and
                // onResult; their Request receives 1 instead of 0 as the fourth setStatus
                // argument.
                boolean withKeepAlive = code == 22 || code == 0;
                // Code 18 sent with tag 671 (refreshPresence), and codes 6 and 5 with any tag, are
                // dropped when a queued request of this listener has the same code and an equal
                // payload, so repeated timer ticks do not stack identical refresh, status or
                // keep-alive requests. Code 32 never enters the normal queue.
                if((code != 18 || type != 671) && code != 6 && code != 5) {
                    if(code == 32) {
                        shouldAdd = false;
                    }
                } else {
                    Vector queued = new Vector();
                    int count = this.transport.collectRequests(this, queued);
                    if(count > 0) {
                        for(int it = 0; it < queued.size(); ++it) {
                            Request pending;
                            try {
                                // A failing element read ends the scan, and the message is then
                                // sent as usual.
                                pending = (Request)queued.elementAt(it);
                            } catch (Exception e) {
                                break;
                            }

                            unnamed.MessageEncoder queuedMessage;
                            if(((queuedMessage = (unnamed.MessageEncoder)pending.parts[0]).getCode() == 18 || queuedMessage.getCode() == 6 || queuedMessage.getCode() == 5) && queuedMessage.getCode() == messages[0].getCode() && queuedMessage.getPayload().equals(messages[0].getPayload())) {
                                shouldAdd = false;
                                break;
                            }
                        }
                    }
                }

                // Codes 6 and 0 carry a network name in field 1 and code 22 in field 2; it selects
                // the per-network address from setting 103. onResult fills these fields with the
                // target network when acknowledging documents for another signed-in account.
                String address = null;
                if((code == 6 || code == 0) && messages[0].getFields().length >= 2) {
                    address = messages[0].getFields()[1];
                } else if(code == 22 && messages[0].getFields().length >= 3) {
                    address = messages[0].getFields()[2];
                }

                if(shouldAdd) {
                    Request request = new Request(messages, this, new Integer(type), messages[0].getMessageId());
                    int mode = unnamed.NetworkConfig.getIntSetting((short) 105);
                    String url = "";
                    short proxy = 0;
                    short sender = (short)unnamed.NetworkConfig.getIntSetting((short) 119);
                    short encoding = (short)unnamed.NetworkConfig.getIntSetting((short) 106);
                    // Mode 1, or any mode with bit 2 set, uses the per-network address from
                    // setting 103 with proxy 0; mode 0 sends by SMS to setting 104 on port 3590
                    // with proxy 5; other modes, such as 4, leave the address empty. Example: mode
                    // 3 has bit 2 set and takes setting 103.
                    if(mode != 1 && (mode&2) == 0) {
                        if(mode == 0) {
                            url = "sms://" + unnamed.NetworkConfig.getStringSetting((short) 104) + ":" + 3590;
                            proxy = 5;
                        }
                    } else {
                        url = unnamed.NetworkConfig.getStringSettingFor((short) 103, address);
                        proxy = 0;
                    }

                    String contentType = "";
                    // Setting 119 selects 0 the SMS, 1 the XML and 2 the WBXML content type; any
                    // other value leaves it empty.
                    switch(sender) {
                        case 0:
                            contentType = "application/vnd.wv.csp.sms";
                            break;
                        case 1:
                            contentType = "application/vnd.wv.csp.xml";
                            break;
                        case 2:
                            contentType = "application/vnd.wv.csp.wbxml";
                    }

                    request.setStatus(url, sender, proxy, (short)(withKeepAlive?1:0), encoding, contentType);
                    this.transport.enqueue(request, true);
                    // Each enqueue counts as activity, which postpones the keep-alive that
                    // checkTimers would send.
                    lastActivityTime = System.currentTimeMillis();
                }

                // Code 32 builds a second Request to a fixed lookup address with field 1 appended
                // and a CR LF ending, sender type 5 and an empty content type, tagged like the
                // first.
                if(code == 32) {
                    Request iconRequest = new Request(messages, this, new Integer(type), messages[0].getMessageId());
                    StringBuffer query = new StringBuffer("http://big.oscar.aol.com/BartIDQuery?id=");
                    short mid = (short)unnamed.NetworkConfig.getIntSetting((short) 106);
                    String escalate = "";
                    query.append(messages[0].getFields()[1]).append('\r').append('\n');
                    iconRequest.setStatus(query.toString(), (short) 5, (short) 0, (short)(withKeepAlive?1:0), mid, escalate);
                    this.transport.enqueue(iconRequest, true);
                    lastActivityTime = System.currentTimeMillis();
                }

                // The handle is the String hash of the message id; the LG and ML steps rely on a
                // reply's title hashing to the same value.
                return messages[0].getMessageId().hashCode();
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Does nothing outside states 20 and 30 and sends at most one of keep-alive, presence refresh
     * or status request per call, in that order of priority.
     */
    public final void checkTimers() {
        if(this.isLoggedIn()) {
            boolean sent = false;
            // Without polling, a keep-alive (code 5) is sent once 90% of the ping interval has
            // passed. An interval of 600 gives 600 × 1000 × 9 / 10 = 540000 ms. The multiplication
            // is done in long arithmetic.
            if(!isPolling() && lastMessageTime != -1L) {
                if(this.state == 30 && lastActivityTime != 0L) {
                    long elapsed = System.currentTimeMillis() - lastActivityTime;
                    int interval = unnamed.NetworkConfig.getIntSetting((short) 14);
                    if(elapsed > (long)interval * 1000L * 9L / 10L) {
                        lastActivityTime = System.currentTimeMillis();
                        String intervalText = String.valueOf(interval);
                        unnamed.MessageEncoder keepAlive = new unnamed.MessageEncoder((short)5, new String[]{intervalText}, null, (boolean[])null, (Object[])null, getScreenName());
                        this.sendRequest(keepAlive, 0);
                        sent = true;
                    }
                }
            } else if(this.state == 30 && unnamed.NetworkConfig.getFlag((short) 134) && lastMessageTime != 0L && System.currentTimeMillis() - lastMessageTime > (long)getPollInterval()) {
                this.refreshPresence();
                sent = true;
            }

            // Under flag 135 and polling, a status request for the own screen name goes out when
            // nothing else was sent this call and lastCheckTime is older than 20 s (user active
            // within 10 minutes) or 10 minutes (otherwise).
            if(!sent && this.state == 30 && unnamed.NetworkConfig.getFlag((short) 135)) {
                boolean due = false;
                if(isPolling() && System.currentTimeMillis() - lastCheckTime > ((System.currentTimeMillis() - AppContext.getLastActivity() < 600000L)?20000:600000)) {
                    due = true;
                    lastCheckTime = System.currentTimeMillis();
                }

                if(due) {
                    this.requestStatus(getScreenName(), 666);
                }
            }

        }
    }

    /**
     * Accepts a server-supplied ping interval in seconds only when it parses and lies strictly
     * between 300 and 604800; a non-numeric value falls back to the current setting and so changes
     * nothing. Example: "600" is stored, while "300" and "604800" are ignored.
     */
    private static void updatePingInterval(Object val) {
        if(val != null && val instanceof String) {
            int interval = unnamed.ChatTextUtil.parseIntOr((String)val, unnamed.NetworkConfig.getIntSetting((short) 14));
            if(interval > 300 && interval < 604800) {
                unnamed.NetworkConfig.setIntSetting((short)14, interval);
            }
        }

    }

    /**
     * Tiers by time since the last user activity: under 3 minutes 90000 ms (60000 when setting 16
     * is non-zero), under 10 minutes 180000 ms, otherwise Integer.MAX_VALUE, which keeps the
     * refresh from falling due while the user stays idle.
     */
    private static int getPollInterval() {
        long lastActivity = System.currentTimeMillis() - AppContext.getLastActivity();
        return unnamed.NetworkConfig.getIntSetting((short) 16) == 0?(lastActivity < 180000L?90000:(lastActivity < 600000L?180000:Integer.MAX_VALUE)):(lastActivity < 180000L?60000:(lastActivity < 600000L?180000:Integer.MAX_VALUE));
    }

    /**
     * Collects one piece of a multi-part document: getPosition is the piece count and
     * getDefaultIndex the zero-based slot. A count under 1, an out-of-range slot or a slot already
     * held gives null. Returns the joined document once the stored count reaches getPosition, else
     * null. Example: count 3 arriving as slots 2, 0, 1 returns null, null, then the joined
     * document.
     */
    public final unnamed.ParsedDocument addFragment(unnamed.ParsedDocument fragment) {
        if(fragment == null) {
            return null;
        } else if(fragment.getPosition() <= 0 || fragment.getDefaultIndex() < 0 || fragment.getDefaultIndex() >= fragment.getPosition()) {
            return null;
        } else {
            Vector frags = (Vector)this.fragments.get(fragment.getTitle());
            if(frags == null) {
                frags = new Vector(6, 2);
                this.fragments.put(fragment.getTitle(), frags);
            }

            int existing = frags.size();

            for(int ex = 0; ex < existing; ++ex) {
                try {
                    unnamed.ParsedDocument stored;
                    if((stored = (unnamed.ParsedDocument)frags.elementAt(ex)) != null && stored.getDefaultIndex() == fragment.getDefaultIndex()) {
                        return null;
                    }
                } catch (Exception e) {
                    ;
                }
            }

            frags.addElement(fragment);
            // The title's entry is removed before joining, so a join that throws or returns null
            // discards every piece of that title.
            if(frags.size() >= fragment.getPosition()) {
                this.fragments.remove(fragment.getTitle());

                try {
                    return joinFragments(frags);
                } catch (Exception e) {
                    ;
                }
            }

            return null;
        }
    }

    /**
     * Places each piece at its slot, returns null when a slot is out of range or left empty, then
     * links slots 1 to n-1 onto slot 0 in order and prepares it; slot 0 is the returned document.
     */
    private static unnamed.ParsedDocument joinFragments(Vector frags) {
        int size;
        if((size = frags.size()) == 0) {
            return null;
        } else {
            Vector ordered;
            (ordered = new Vector(size, 1)).setSize(size);

            unnamed.ParsedDocument fragment;
            for(int i = 0; i < size; ++i) {
                fragment = (unnamed.ParsedDocument)frags.elementAt(i);
                if(fragment.getDefaultIndex() < 0 || fragment.getDefaultIndex() >= size) {
                    return null;
                }
                ordered.setElementAt(fragment, fragment.getDefaultIndex());
            }

            for(int i = 0; i < size; ++i) {
                if(ordered.elementAt(i) == null) {
                    return null;
                }
            }

            fragment = (unnamed.ParsedDocument)ordered.elementAt(0);

            for(int i = 1; i < size; ++i) {
                fragment.linkTo((unnamed.ParsedDocument)ordered.elementAt(i), false);
            }

            fragment.prepare();
            return fragment;
        }
    }

    /**
     * Only documents with a title, summary and type code whose summary is the current screen name
     * are handled. A first string beginning with '6' goes to AppContext.engine as a query together
     * with the second string; any other document is routed by type code. Exceptions are swallowed.
     */
    public final void handleMessage(unnamed.ParsedDocument doc) {
        if(doc != null) {
            boolean changed = false;

            try {
                String kind = doc.getTitle();
                String owner = doc.getSummary();
                String code = doc.getTypeCode();
                if(kind == null || owner == null || code == null || !owner.equals(getScreenName())) {
                    return;
                }

                String param = doc.getFirstString();
                if(param == null) {
                    param = "";
                }

                if(param.startsWith("6")) {
                    AppContext.engine.dispatch(AppContext.engine.buildQuery(true, param, doc.getSecondString()));
                    return;
                }

                changed = this.dispatchByCode(doc, changed);
            } catch (Exception e) {
                return;
            }

        }
    }

    /**
     * 'PN' and 'PR' are acknowledged with a code-0 message carrying the title, 'PR' before
     * handling and 'PN' after. 'PG' also stamps lastMessageTime, which postpones the next polling
     * refresh in checkTimers. Unknown codes return changed as passed.
     */
    private boolean dispatchByCode(unnamed.ParsedDocument doc, boolean changed) {
        String type = doc.getTypeCode();
        if(type.equals("BG")) {
            // "UserID" is not "GroupID", so addGroupMembers reads the 'BL' value here.
            changed = this.addGroupMembers(doc, "UserID");
        } else if(type.equals("PN")) {
            changed = this.handleAvailability(doc);
            this.sendAck(doc.getTitle(), 0);
        } else if(type.equals("NM")) {
            changed = this.handleInvite(doc);
        } else if(type.equals("DI")) {
            AppContext.engine.dispatch(AppContext.engine.buildQuery(true, doc.getFirstString(), doc.getSecondString()));
        } else if(type.equals("PR")) {
            this.sendAck(doc.getTitle(), 0);
            changed = this.handlePresenceInvite(doc);
        } else if(type.equals("PG")) {
            lastMessageTime = System.currentTimeMillis();
            Runtime.getRuntime().gc();
            changed = this.handleAvailability(doc);
        }
        return changed;
    }

    /**
     * Answers a presence request from the 'UI' user by setting 2: 0 allows only users present in
     * the cache and not blocked, 1 always allows, 2 opens a '?'-prefixed chat and raises
     * indicators so the user decides. Returns true only for policy 2; any other value sends
     * nothing.
     */
    private boolean handlePresenceInvite(unnamed.ParsedDocument doc) {
        boolean handled = false;
        String user = unnamed.NetworkConfig.normalizeUser((String) doc.getValue("UI"));
        int policy = unnamed.NetworkConfig.getIntSetting((short) 2);
        if(policy == 0) {
            boolean status = false;
            // indexOfKey gives -1 for an unknown user, which makes the reply a refusal.
            if(-1 != this.cache.indexOfKey(user) && !this.cache.isBlocked(user)) {
                status = true;
            }

            this.sendVisibility(user, status, 0);
            handled = false;
        } else if(policy == 1) {
            this.sendVisibility(user, true, 0);
            handled = false;
        } else if(policy == 2) {
            String chatId;
            unnamed.ChatManager.selectChat(chatId = '?' + user);
            unnamed.ChatManager.renameChat(chatId, user);
            String pendingText = unnamed.NetworkConfig.getStringSetting((short) 170);
            boolean hasPending = pendingText.length() > 0 || unnamed.ChatManager.countPending() > 0;
            unnamed.ChatManager.updateStatus(hasPending);
            if(((unnamed.ImMidlet) AppContext.engine).connection.isBusy()) {
                this.client.displayHelper.setIndicator(unnamed.NetworkConfig.getIntSetting((short) 106), true);
            }

            if(!unnamed.ImMidlet.networkFlags[unnamed.NetworkConfig.getIntSetting((short) 106)]) {
                unnamed.NetworkConfig.notifyForNetwork();
            } else {
                unnamed.ImMidlet.networkFlags[unnamed.NetworkConfig.getIntSetting((short) 106)] = false;
            }

            // pendingAction takes "PresenceAuth", the same value onResult sets for 'PR' documents
            // of another account.
            if (!this.client.isDisplayReady()) {
                AppContext.engine.queueResume(AppContext.packCloseRequest());
                unnamed.ImMidlet.pendingAction = "PresenceAuth";
                unnamed.NetworkConfig.getIntSetting((short) 106);
            }

            this.client.router.flushPending();
            handled = true;
        }
        return handled;
    }

    /**
     * Sends one "RemoveNickList" request per member of group in the cache, each registering y
     * under its message id, and returns how many were sent; the cache itself is left unchanged. y
     * must be non-null, since Hashtable.put rejects null values.
     */
    public final int updateContact(String target, String group, int condition, unnamed.ResultListener y) {
        String[] members = this.cache.getGroupMembers(group);

        for(int i = 0; i < members.length; ++i) {
            String member = members[i];
            this.sendNickListChange("RemoveNickList", unnamed.NetworkConfig.formatAddress(member), target, group, condition, y);
        }

        return members.length;
    }

    /**
     * Local only: removes each member from group, then the group key, and marks the cache dirty;
     * no request is sent.
     */
    public final void clearGroup(String group) {
        RecordCache members = this.cache;
        String[] contacts;
        int count = (contacts = this.cache.getGroupMembers(group)).length;

        for(int i = 0; i < count; ++i) {
            String contact = contacts[i];
            members.removeFromGroup(group, contact);
        }

        members.removeKey(group);
        members.markDirty();
    }

    /**
     * Tag 671 is what lets dispatchRequest drop a refresh that is already waiting in the queue.
     */
    public final void refreshPresence() {
        this.sendPresence((String)null, 671);
    }

    /**
     * Runs in state 30 or while busy and stamps lastMessageTime even when no cache is loaded; with
     * a cache it prepares pendingRequests and sends one code-18 request listing every group name.
     */
    public final void sendPresence(String screenName, int groupCase) {
        if(this.state == 30 || this.busy) {
            lastMessageTime = System.currentTimeMillis();
            if(this.cache != null) {
                this.setStatus((short)18);
                this.sendGroupRename((String)null, this.cache.getGroupNames(), groupCase);
            }

        }
    }

    /**
     * Connection mode 0 carries presence as plain text in doc.name, scanned here; other modes
     * deliver parsed 'PR' items to processPresenceItems. Returns true when any contact changed,
     * and then marks the cache dirty.
     */
    public final boolean handleAvailability(unnamed.ParsedDocument doc) {
        if(unnamed.NetworkConfig.getIntSetting((short) 105) == 0) {
            StringBuffer buf = new StringBuffer();
            buf.append(doc.name);
            String data = buf.toString();
            boolean changed = false;
            int start = data.indexOf("wv:");

            // Entries look like "wv:<user>,...OS,<flag>...UA,<state>..."
            while(start != -1) {
                String online = null;
                String availability = null;
                String rest = data.substring(start);
                int comma = rest.indexOf(",");
                if(comma == -1) {
                    break;
                }

                String email = unnamed.NetworkConfig.normalizeUser(rest.substring(0, comma));
                data = rest.substring(comma);
                start = data.indexOf("wv:");
                int osLocation = data.indexOf("OS,");
                int uaLocation = data.indexOf("UA,");
                data.indexOf("CT,");
                // OS and UA count only when they occur before the next "wv:", so one contact's
                // values never leak into the next. Example: for ",OS,T,UA,AV,wv:ann" the OS value
                // is "T" (one character) and the UA value "AV" (two characters).
                if((osLocation < start || start == -1) && osLocation != -1) {
                    online = data.substring(osLocation + 3, osLocation + 4);
                }

                if((uaLocation < start || start == -1) && uaLocation != -1) {
                    availability = data.substring(uaLocation + 3, uaLocation + 5);
                }

                // An entry lacking either OS or UA is skipped entirely.
                if(online != null && availability != null) {
                    changed = this.setLocation(email, online, availability, (String)null, (String)null, (String)null);
                    if(ConversationScreen.session != null && email.equals(ConversationScreen.session.getKey())) {
                        ConversationScreen.session.updateIcon();
                        ConversationScreen.session.notifyListener();
                    }
                }

                Runtime.getRuntime().gc();
            }

            Runtime.getRuntime().gc();
            if(changed) {
                this.cache.markDirty();
            }

            return changed;
        } else {
            return this.processPresenceItems(doc);
        }
    }

    /**
     * Each 'PR' item is a Vector of the user and a Vector of fields, each field a Vector whose
     * first element is the code and whose last is the value. Items and fields are read from the
     * end, so when a code repeats the earliest occurrence wins. A malformed item stops the scan,
     * but changes already made are kept and marked dirty.
     */
    private boolean processPresenceItems(unnamed.ParsedDocument doc) {
        boolean changed = false;

        try {
            Vector items;
            if((items = (Vector)doc.getValue("PR")) != null && doc != null) {
                for(int i = items.size() - 1; i >= 0; --i) {
                    Vector item;
                    String email = unnamed.NetworkConfig.normalizeUser((String)(item = (Vector)items.elementAt(i)).elementAt(0));
                    Vector values = (Vector)item.elementAt(1);
                    String os = null;
                    String ua = null;
                    String ct = null;
                    String st = null;
                    String ai = null;

                    for(int j = values.size() - 1; j >= 0; --j) {
                        Vector field;
                        String code;
                        if((code = (String)(field = (Vector)values.elementAt(j)).elementAt(0)) != null) {
                            Object value = field.lastElement();
                            if(code.equals("OS")) {
                                os = (String)value;
                            } else if(code.equals("UA")) {
                                ua = (String)value;
                            } else if(!code.equals("CC")) {
                                if(code.equals("CT")) {
                                    ct = (String)value;
                                } else if(code.equals("AI")) {
                                    ai = (String)value;
                                } else if(code.equals("ST")) {
                                    st = (String)value;
                                } else if(code.equals("CF")) {
                                    // 'CF' may nest the note either as a plain "CT" string
                                    // followed by its value or as a ["CT", value] pair; a
                                    // malformed nesting sets the note to the literal "error".
                                    try {
                                        if(value instanceof Vector) {
                                            Vector nested = (Vector)value;

                                            for(int k = 0; k < nested.size(); ++k) {
                                                Object element;
                                                String key;
                                                if((element = nested.elementAt(k)) instanceof String) {
                                                    if((key = (String)element).equals("CT")) {
                                                        // A plain "CT" string inside "CF" takes its value
                                                        // from the element after it.
                                                        ct = (String)nested.elementAt(k + 1);
                                                        break;
                                                    }
                                                } else if(element instanceof Vector) {
                                                    if((key = (String)((Vector)element).elementAt(0)).equals("CT")) {
                                                        ct = (String)((Vector)element).elementAt(1);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        ct = "error";
                                    }
                                }
                            }
                        }
                    }

                    if(this.setLocation(email, os, ua, ct, st, ai)) {
                        changed = true;
                        if(ConversationScreen.session != null && email.equals(ConversationScreen.session.getKey())) {
                            ConversationScreen.session.updateIcon();
                            ConversationScreen.session.notifyListener();
                        }
                    }
                }
            }
        } catch (Exception e) {
            ;
        }

        Runtime.getRuntime().gc();
        if(changed) {
            this.cache.markDirty();
        }

        return changed;
    }

    /**
     * Compares each incoming value with the cached one, writes only differences and returns true
     * when anything changed. The label (ai) counts only under isMsnSelected and the extra text
     * (st) only under isYahooSelected, where null clears it to empty. indexOfKey is read once
     * before any write.
     */
    private boolean setLocation(String email, String os, String ua, String ct, String st, String ai) {
        boolean changed = false;
        boolean ic = unnamed.NetworkConfig.isTrue(os);
        int index = this.cache.indexOfKey(email);
        // An OS value also counts as a change when the contact is not yet allowed in the cache,
        // even if its enabled flag already matches; with ua empty, ua is then derived from the
        // online flag.
        if(os != null && os.length() != 0 && (!this.cache.isAllowed(email) || ic != this.cache.isEnabledAt(index))) {
            changed = true;
            this.cache.setEnabled(email, ic);
            // Under flag 133 each contact that comes online gets its own code-16 group-list
            // request.
            if(unnamed.NetworkConfig.getFlag((short) 133) && ic) {
                this.sendGroupList(email, (String[])null, 0);
            }

            if(unnamed.ChatTextUtil.isEmpty(ua)) {
                ua = ic?"AVAILABLE":"NOT_AVAILABLE";
            }
        }

        String availability = unnamed.NetworkConfig.expandStatus(ua);
        if(ua != null && ua.length() != 0 && !availability.equals(this.cache.getStateAt(index))) {
            this.cache.setState(email, availability);
            changed = true;
        }

        String oldNote = this.cache.getNoteAt(index);
        if(!unnamed.ChatTextUtil.isEmpty(ct) && !oldNote.equals(ct)) {
            this.cache.setNote(email, ct);
            changed = true;
        }

        String oldLabel = this.cache.getLabelAt(index);
        if(unnamed.NetworkConfig.isMsnSelected() && !unnamed.ChatTextUtil.isEmpty(ai) && !oldLabel.equals(ai)) {
            this.cache.setLabel(email, ai);
            changed = true;
        }

        if(unnamed.NetworkConfig.isYahooSelected()) {
            String extra = this.cache.getExtra(email);
            if(st == null) {
                st = "";
            }

            if(!extra.equals(st)) {
                this.cache.setExtra(email, st);
                changed = true;
            }
        }

        // A contact whose alert flag is set is announced once: the flag is cleared, the
        // description posted to ChatManager and, without flag 133, a code-17 request for that
        // contact is sent.
        if(changed && this.cache.isAlerted(email)) {
            String description = this.cache.describe(email, ic, availability);
            this.cache.setAlerted(email, false);
            ChatManager.handleUrl(email, description, email, (short)0);
            this.client.contactScreen.refresh();
            if(!unnamed.NetworkConfig.getFlag((short) 133)) {
                unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)17, new String[]{email}, null, (boolean[])null, new Object[]{encodeNames((String[])null)}, getScreenName());
                this.sendRequest(request, 0);
            }
        }

        if(changed) {
            this.cache.markDirty();
            unnamed.RecordCache.notifyListeners(email);
        }

        return changed;
    }

    /**
     * Maps each name through NetworkConfig.formatAddress into a new array; null in gives null out,
     * as the code-17 request in setLocation passes.
     */
    private static String[] encodeNames(String[] names) {
        if(names == null) {
            return null;
        } else {
            String[] encoded = new String[names.length];

            for(int i = 0; i < names.length; ++i) {
                encoded[i] = unnamed.NetworkConfig.formatAddress(names[i]);
            }

            return encoded;
        }
    }

    /**
     * The members are taken out before the group is removed so they can be posted to the router;
     * the group title is posted even when drainGroup returned null.
     */
    public final void deleteGroup(String group) {
        Vector members = null;
        members = this.cache.drainGroup(group);
        this.cache.removeGroup(group);
        if(members != null) {
            this.client.router.postAll(members);
        }

        this.client.router.postTitle(group);
    }

    /**
     * The only cache change is addGroup(key); the result is saved at once through saveState, which
     * takes syncLock and then this object's lock.
     */
    public final void removeContact(String key) {
        this.cache.addGroup(key);
        this.cache.markDirty();
        this.client.router.postText(key);
        this.client.router.postStatus(key);
        this.saveState();
    }

    /**
     * Loads setting 108 once while the field is null and strips the prefix on every call, so the
     * field keeps the stored form. An unset setting gives an empty string.
     */
    public final String getStatusMessage() {
        if(this.statusMessage == null) {
            this.statusMessage = unnamed.NetworkConfig.getStringSetting((short)108);
            if(this.statusMessage == null) {
                this.statusMessage = "";
            }
        }

        return unnamed.NetworkConfig.stripPrefix(this.statusMessage);
    }

    /**
     * Handles an 'NM' document: the sender comes from 'SE', or failing that from the second
     * element of the 'SN' pair, whose first element becomes from. 'MC', cut to 810 characters, is
     * posted to ChatManager with type 2, a room is opened, and a code-22 acknowledgement with the
     * title and 'MI' is sent. Always returns true.
     */
    private boolean handleInvite(unnamed.ParsedDocument doc) {
        String from = null;
        String sender;
        if((sender = (String)doc.getValue("SE")) == null) {
            try {
                Vector senderPair;
                if((senderPair = (Vector)doc.getValue("SN")) != null) {
                    from = (String)senderPair.elementAt(0);
                    sender = (String)senderPair.elementAt(1);
                }
            } catch (Exception e) {
                ;
            }
        }

        sender = unnamed.NetworkConfig.normalizeUser(sender);
        String msg = unnamed.ChatTextUtil.truncate((String)doc.getValue("MC"), 810);
        ChatManager.handleUrl(sender, msg, from, (short)2);
        String displayName = this.cache.getLabel(sender);
        String shownName = displayName;
        if(unnamed.ChatTextUtil.isEmpty(displayName)) {
            shownName = sender;
        }

        unnamed.Strings.formatString(1091, new String[]{shownName});
        this.client.router.openRoom(sender, displayName);
        String mi = (String)doc.getValue("MI");
        String kind = doc.getTitle();
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)22, new String[]{kind, mi}, null, (boolean[])null, (Object[])null, getScreenName());
        this.sendRequest(request, 0);
        return true;
    }

    /**
     * Marks every listed user as blocked in the cache and passes each to router.postError. The
     * value may be one String or a Vector of them; anything else changes nothing, and an exception
     * midway keeps the users already marked.
     */
    private boolean addGroupMembers(unnamed.ParsedDocument doc, String attr) {
        boolean changed = false;
        String key;
        if(attr.equals("GroupID")) {
            key = "BG";
        } else {
            key = "BL";
        }

        try {
            Object members;
            if((members = doc.getValue(key)) instanceof Vector) {
                Vector list;
                if((list = (Vector)members) != null) {
                    for(int i = 0; i < list.size(); ++i) {
                        String buddy = unnamed.NetworkConfig.normalizeUser((String)list.elementAt(i));
                        this.cache.setBlocked(buddy, true);
                        this.client.router.postError(buddy);
                        changed = true;
                    }
                }
            } else if(members instanceof String) {
                String newBuddy = unnamed.NetworkConfig.normalizeUser((String)members);
                this.cache.setBlocked(newBuddy, true);
                this.client.router.postError(newBuddy);
                changed = true;
            }
        } catch (Exception e) {
            ;
        }

        return changed;
    }

    /**
     * Routes each reply on the dispatcher thread. With no session yet, only null replies and "RL"
     * or "ST" documents are handled at once. Null replies are queued for the current user when a
     * queue exists. Documents for other signed-in networks wake that network's tab and open its
     * chat. Anything else is queued by user name. The poller is notified in every case except a
     * reply for a user with no network key and a "DI" for the current user, handled at once.
     */
    public final void onResult(int requestId, String parentId, unnamed.NamedItem message, Object control) {
        unnamed.ParsedDocument doc = (unnamed.ParsedDocument)message;
        synchronized(syncLock) {
            String type = doc == null?null:doc.getTypeCode();
            String userName = doc == null?null:doc.getSummary();
            // With setting 151 empty there is no session name to queue under, so null replies and
            // login-chain documents go straight to dispatchResponse.
            if(unnamed.ChatTextUtil.isEmpty(getScreenName()) && (doc == null || doc != null && ("RL".equals(type) || "ST".equals(type)))) {
                this.dispatchResponse(requestId, parentId, message, control);
            } else if(doc == null && pendingByUser.containsKey(getScreenName())) {
                Vector queue = (Vector)pendingByUser.get(getScreenName());
                queue.addElement(new unnamed.ListEntry(requestId, message, control));
            } else if(doc != null && userName != null) {
                // A 'DI' document for the current user is handled at once and returns before the
                // poller is notified.
                if(userName.equals(getScreenName()) && type.equals("DI")) {
                    this.dispatchResponse(requestId, parentId, message, control);
                    return;
                } else if(!userName.equals(getScreenName())) {
                    String target;
                    // A document for a user that findKeyByName cannot map to a reachable network
                    // is dropped without notifying the poller.
                    if(unnamed.ChatTextUtil.isEmpty(target = this.findKeyByName(userName))) {
                        return;
                    }

                    // For another account, 'NM', 'DI' and 'PR' are queued if that user has a queue
                    // and also surface in the UI: the network is marked checked, its indicator
                    // lit, a notification raised unless its network flag was set, and its chat
                    // opened. The branch returns without notifying the poller.
                    if("NM".equals(type) || "DI".equals(type) || "PR".equals(type)) {
                        if(pendingByUser.containsKey(userName)) {
                            Vector queue = (Vector)pendingByUser.get(userName);
                            queue.addElement(new unnamed.ListEntry(requestId, message, control));
                        }

                        unnamed.NetworkConfig.setCheckedFor(target, true);
                        this.client.displayHelper.setIndicator(unnamed.NetworkConfig.indexOfNetwork(target), true);
                        if(!unnamed.ImMidlet.networkFlags[unnamed.NetworkConfig.indexOfNetwork(target)]) {
                            try {
                                unnamed.NetworkConfig.notifyByMode(unnamed.NetworkConfig.indexOfNetwork(target));
                            } catch (Exception e) {
                                ;
                            }
                        } else {
                            unnamed.ImMidlet.networkFlags[unnamed.NetworkConfig.indexOfNetwork(target)] = false;
                        }

                        this.client.openChat(target, true);
                        // The label lets an 'SN' pair with a null name skip the acknowledgement
                        // and pending-action steps while the contact screen below is still
                        // updated.
                        notifyUser: {
                            if("NM".equals(type) || "PR".equals(type)) {
                                String sender;
                                if("NM".equals(type)) {
                                    sender = (String)doc.getValue("SE");
                                } else {
                                    sender = (String)doc.getValue("UI");
                                }

                                if(sender == null) {
                                    try {
                                        Vector names;
                                        if((names = (Vector)doc.getValue("SN")) != null) {
                                            names.elementAt(0);
                                            if((sender = (String)names.elementAt(1)) == null) {
                                                break notifyUser;
                                            }
                                        }
                                    } catch (Exception e) {
                                        ;
                                    }
                                }

                                sender = unnamed.NetworkConfig.normalizeUser(sender);
                                if("NM".equals(type)) {
                                    unnamed.NetworkConfig.addPair(doc.getSummary(), sender);
                                    String messageId = (String)doc.getValue("MI");
                                    String path = doc.getSummary();
                                    String networkKey = this.findKeyByName(path);
                                    String kind = doc.getTitle();
                                    // The network key goes into field 2 so dispatchRequest sends
                                    // this acknowledgement to that network's address, with the
                                    // other account's name as owner.
                                    unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)22, new String[]{kind, messageId, networkKey}, null, (boolean[])null, (Object[])null, path);
                                    this.sendRequest(request, 0);
                                }

                                // When the display is not ready, pendingAction holds the sender
                                // for 'NM' or "PresenceAuth" for 'PR', and the network's indicator
                                // is lit.
                                if(!this.client.isDisplayReady()) {
                                    if("NM".equals(type)) {
                                        unnamed.ImMidlet.pendingAction = sender;
                                        Strings.formatString(1091, new String[]{sender});
                                    } else {
                                        AppContext.engine.queueResume(AppContext.packCloseRequest());
                                        unnamed.ImMidlet.pendingAction = "PresenceAuth";
                                        Strings.formatString(1092, new String[]{sender});
                                    }

                                    unnamed.NetworkConfig.indexOfNetwork(target);
                                    ImMidlet.instance.displayHelper.setIndicator(unnamed.NetworkConfig.indexOfNetwork(target), true);
                                }
                            }
                        }

                        if(this.client.contactScreen != null) {
                            this.client.contactScreen.markDirty();
                            if(unnamed.ImMidlet.screenState == 3 && unnamed.ConversationScreen.current == null) {
                                this.client.contactScreen.refresh();
                            }
                        }
                        return;
                    }

                    // 'PN' for another account is only acknowledged, with the target network in
                    // field 1 so the acknowledgement goes to that network's address.
                    if("PN".equals(type)) {
                        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)0, new String[]{doc.getTitle(), target}, null, (boolean[])null, (Object[])null, userName);
                        this.sendRequest(request, 0);
                        return;
                    }
                }

                // Everything else, including current-user documents other than 'DI', waits in that
                // user's queue; without a queue it is dropped.
                if(pendingByUser.containsKey(userName)) {
                    ((Vector)pendingByUser.get(userName)).addElement(new unnamed.ListEntry(requestId, message, control));
                }
            }
        }

        // Synchronized on this object rather than syncLock because ensurePoller and stopPoller
        // guard poller with this object's lock.
        synchronized(this) {
            if(this.poller != null) {
                this.poller.notifyWaiters();
            }
        }
    }

    /**
     * Loops until the controller is notified. Each pass replies from the front of the current
     * user's queue, oldest first, and leaves element 0, the Boolean flag, in place. It then waits
     * up to 500 ms.
     */
    public final void drainQueue(unnamed.CommandTask controller) {
        while(!controller.notified) {
            synchronized(syncLock) {
                // The queue is looked up on every pass by the current screen name, so after a new
                // login the loop serves the new user's queue while replies parked under other
                // names stay put.
                Vector queue = (Vector)pendingByUser.get(getScreenName());

                while(queue != null && queue.size() > 1) {
                    unnamed.ListEntry entry = (unnamed.ListEntry)queue.elementAt(1);
                    // Removed before dispatching, so each reply is handled at most once.
                    queue.removeElementAt(1);
                    this.dispatchResponse(entry.index, (String)null, entry.source, entry.value);
                }
            }

            controller.waitFor(500);
        }

    }

    /**
     * Stops the timer, then signals and joins the poller, then drops the cache, holding this
     * object's lock throughout.
     */
    public final synchronized void shutdown() {
        this.listener.stopTimer();
        this.stopPoller();
        this.cache = null;
    }

    /**
     * Reloads the session record of the current network key and restarts the poller and timer
     * without contacting the server.
     */
    public final synchronized void reconnect() {
        getScreenName();
        this.loadSessionState();
        ensurePoller();
        this.listener.startTimer(unnamed.NetworkConfig.getIntSetting((short) 12));
    }

    /**
     * Signals the task and calls joinThread before clearing the field, so ensurePoller creates a
     * new task only after this one has been told to stop.
     */
    private synchronized void stopPoller() {
        if(this.poller != null) {
            this.poller.signal();
            this.poller.joinThread();
            this.poller = null;
        }
    }

    private synchronized void ensurePoller() {
        if(this.poller == null) {
            this.poller = startPollerThread(protocolVersion);
        }
    }

    /**
     * Called with syncLock held. type is the request id given to onResult, and several branches
     * act only when it is 0; meta is the Integer tag from send time and picks the branch, 667
     * running the login chain. Items chained through getNextItem run through the same loop. Any
     * exception ends processing and, for tag 667, disconnects with a notice.
     */
    private void dispatchResponse(int type, String parentId, unnamed.NamedItem data, Object meta) {
        int status = ((Integer)meta).intValue();
        // While flag 155 is set, as sendViaSms leaves it, every reply except 669 is handled as
        // 668.
        if(unnamed.NetworkConfig.getFlag((short) 155) && status != 669) {
            status = 668;
        }

        String code = "";

        try {
            unnamed.ParsedDocument response = (unnamed.ParsedDocument)data;
            String item = null;
            if(type == 0 && response != null) {
                code = response.getTypeCode();
                item = response.getFirstString();
                // Outside the login chain, a first string starting with '6' is handed to
                // AppContext.engine and nothing else in this reply, chained items included, is
                // processed.
                if(status != 667 && !unnamed.ChatTextUtil.isEmpty(item) && item.startsWith("6")) {
                    AppContext.engine.dispatch(AppContext.engine.buildQuery(true, item, response.getSecondString()));
                    return;
                }
            }

            do {
                process: {
                    if(status == 667) {
                        if(type == 0 && response != null) {
                            String step = code;
                            // A failed 'ST' is handled as an 'RL' failure and clears setting 151,
                            // which ends the stored session.
                            if(step.equals("ST") && !unnamed.NetworkConfig.isHttpSuccess(response.getFirstString())) {
                                step = "RL";
                                unnamed.NetworkConfig.setStringSetting((short)151, "");
                            }

                            if(step.equals("RL")) {
                                String result = response.getFirstString();
                                boolean success = unnamed.NetworkConfig.isHttpSuccess(result);
                                int resultCode = unnamed.ChatTextUtil.parseIntOr(result, 500);
                                String nonce = (String)response.getValue("NO");
                                boolean failed;
                                // With setting 142 equal to 1, a successful reply still counts as
                                // failed under isAimSelected or isNoneSelected when it carries a
                                // nonce, which sends it to the challenge branch. Example: result
                                // "200" with a nonce under isAimSelected gives failed true and
                                // resultCode 200, so a digest login follows.
                                if(unnamed.NetworkConfig.getIntSetting((short) 142) == 1) {
                                    failed = !(success && (!unnamed.NetworkConfig.isAimSelected() && !unnamed.NetworkConfig.isNoneSelected() || unnamed.ChatTextUtil.isEmpty(nonce)));
                                } else {
                                    failed = !success;
                                }

                                if(failed) {
                                    // Result codes 500 to 699 and 432 end the session and show the
                                    // usecase-1 text, if buildErrorText has one.
                                    if(resultCode >= 500 && resultCode < 700 || resultCode == 432) {
                                        this.disconnect(true);
                                        String errorMessage;
                                        if((errorMessage = this.errorText(result, (short) 1)) != null) {
                                            this.client.showNoticeLocked(errorMessage, (String)null);
                                        }
                                    }

                                    // Codes 401 and 200 are answered as a challenge; any other
                                    // failing code is reported only when no session exists and
                                    // setting 165 matches the reply title, that is, when it
                                    // answers the latest login request.
                                    if(resultCode != 401 && resultCode != 200) {
                                        String loginRequestId;
                                        if(unnamed.ChatTextUtil.isEmpty(getScreenName()) && (loginRequestId = unnamed.NetworkConfig.getStringSetting((short) 165)) != null && loginRequestId.equals(response.getTitle())) {
                                            this.disconnect(true);
                                            if (unnamed.NetworkConfig.getFlag((short) 122)) {
                                                unnamed.NetworkConfig.setBooleanSetting((short) 122, false);
                                            }

                                            String errorMessage;
                                            if ((errorMessage = this.errorText(result, (short) 1)) != null) {
                                                this.client.showNoticeLocked(errorMessage, (String)null);
                                            } else {
                                                this.client.showNoticeLocked(unnamed.Strings.getString(16), (String)null);
                                                if (unnamed.NetworkConfig.getFlag((short) 122)) {
                                                    unnamed.NetworkConfig.setBooleanSetting((short) 122, false);
                                                }
                                            }
                                        }
                                    } else {
                                        String digestMethod;
                                        // The challenge must name MD5 in any letter case;
                                        // otherwise a fixed notice is shown and no further login
                                        // request is sent.
                                        if((digestMethod = (String)response.getValue("DI")) != null && "MD5".equals(digestMethod.toUpperCase())) {
                                            String secret = this.password;
                                            StringBuffer filtered = new StringBuffer(secret.length());

                                            for(int i = 0; i < secret.length(); ++i) {
                                                char c;
                                                // The second digest uses the password reduced to
                                                // ASCII letters and digits and lowercased. Example:
                                                // "Ab-1 c" becomes "ab1c".
                                                if((c = secret.charAt(i)) >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9') {
                                                    filtered.append(c);
                                                }
                                            }

                                            String simplified = filtered.toString().toLowerCase();
                                            // Three MD5 digests, each of the nonce followed by a
                                            // secret and a fixed suffix, are concatenated and sent
                                            // as the fourth login field with an empty password,
                                            // again under tag 667.
                                            String fullDigest = unnamed.Md5.md5(new StringBuffer().append(nonce).append(this.password).append("AOL Instant Messenger (SM)").toString());
                                            String simpleDigest = unnamed.Md5.md5(new StringBuffer().append(nonce).append(simplified).append("AOL Instant Messenger (SM)").toString());
                                            String clientDigest = unnamed.Md5.md5(new StringBuffer().append(nonce).append(unnamed.NetworkConfig.getStringSetting((short) 132)).append("CLIENT_SALT_PLACEHOLDER").toString());
                                            StringBuffer credentials = new StringBuffer();
                                            credentials.append(fullDigest);
                                            credentials.append(simpleDigest);
                                            credentials.append(clientDigest);
                                            this.client.updateProgress(30, unnamed.Strings.formatString(1027, new String[]{unnamed.NetworkConfig.getStringSetting((short) 101)}));
                                            this.setStatus((short)1);
                                            this.state = 10;
                                            this.sendLoginRequest(unnamed.NetworkConfig.getStringSetting((short) 101), "", this.clientKey, new String[0], credentials.toString(), unnamed.NetworkConfig.getStringSetting((short) 14), 667, false);
                                        } else {
                                            this.client.showNoticeLocked("Unrecognized digestMethod in login challenge.", (String)null);
                                        }
                                    }
                                } else {
                                    String sessionId;
                                    // A summary means success: it becomes the session id in
                                    // setting 151 and state becomes 20.
                                    if((sessionId = response.getSummary()) != null) {
                                        unnamed.NetworkConfig.setStringSetting((short)151, sessionId);
                                        this.state = 20;
                                        if(this.relogin) {
                                            this.relogin = false;
                                            AppContext.engine.dispatch(AppContext.engine.buildQuery(false, "", ""));
                                            break process;
                                        }

                                        // New queues start with a false Boolean at element 0, the
                                        // slot drainQueue skips and saveQueues writes as the flag.
                                        Vector queue;
                                        (queue = new Vector(2)).addElement(new Boolean(false));
                                        pendingByUser.put(sessionId, queue);
                                        saveQueues();
                                        int mode;
                                        // Connection modes 1 and 2 move getPollInterval to its 60
                                        // s tier for recent activity.
                                        if((mode = unnamed.NetworkConfig.getIntSetting((short) 105)) == 1 || mode == 2) {
                                            unnamed.NetworkConfig.setIntSetting((short)16, 1);
                                        }

                                        updatePingInterval(response.getValue("KA"));
                                        lastActivityTime = System.currentTimeMillis();
                                        // With the session id set, processing moves on to the
                                        // "QS" step (no Service request is sent).
                                        step = "QS";
                                    } else {
                                        this.state = 0;
                                    }
                                }

                                // Under isMsnSelected a code-18 request for the own account is
                                // sent with tag 674 after any RL reply; its reply stores the 'AI'
                                // value in setting 136.
                                if(unnamed.NetworkConfig.isMsnSelected()) {
                                    this.sendGroupRename(unnamed.NetworkConfig.getStringSetting((short) 101), (String[])null, 674);
                                }
                            }

                            int connectionMode = unnamed.NetworkConfig.getIntSetting((short) 105);
                            if(step.equals("QS")) {
                                int encoding = unnamed.NetworkConfig.getIntSetting((short) 119);
                                // An extra code-8 round trip, again under tag 667, is made when
                                // setting 16 is 1 with a non-zero setting 119, or when either
                                // NetworkConfig flag is set in mode 1; otherwise the chain moves
                                // on to the PC step in this same call.
                                if(unnamed.NetworkConfig.getIntSetting((short) 16) == 1 && encoding != 0 || (unnamed.NetworkConfig.isFlagOneSet() || unnamed.NetworkConfig.isFlagTwoSet()) && connectionMode == 1) {
                                    this.setStatus((short)8);
                                    unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)8, (String[])null, null, (boolean[])null, (Object[])null, getScreenName(), this.pendingSends);
                                    this.sendRequest(request, 667);
                                } else {
                                    step = "PC";
                                }

                                this.client.updateProgress(50, unnamed.Strings.getString(1056));
                            }

                            // In mode 1 with setting 121 non-zero, the 'AP' value updates relay
                            // settings and flags through applyCapabilities. clearSessionData runs
                            // before the code-4 request, so cache stays null until an 'LG' reply
                            // arrives.
                            if(step.equals("PC")) {
                                if(connectionMode == 1 && unnamed.NetworkConfig.getIntSetting((short) 121) != 0) {
                                    Object capabilityList;
                                    if((capabilityList = response.getValue("AP")) != null) {
                                        this.applyCapabilities(capabilityList);
                                    }

                                    response.getValue("MP");
                                }

                                this.clearSessionData();
                                unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)4, (String[])null, null, (boolean[])null, (Object[])null, getScreenName());
                                this.sendRequest(request, 667);
                                this.client.updateProgress(80, unnamed.Strings.getString(1057));
                                if(this.client.isDisplayReady()) {
                                    if(this.client.contactScreen == null) {
                                        try {
                                            if(unnamed.NetworkConfig.isYahooSelected()) {
                                                unnamed.NetworkConfig.setStringSetting((short) 128, (String)null);
                                            }

                                            if(unnamed.NetworkConfig.isAimSelected() && unnamed.NetworkConfig.getFlag((short) 163) && unnamed.NetworkConfig.getFlag((short) 162)) {
                                                unnamed.NetworkConfig.setIntSetting((short)154, 2);
                                            } else {
                                                unnamed.NetworkConfig.setIntSetting((short)154, 0);
                                            }

                                            this.client.contactScreen = new unnamed.MainWindow(this.client, this.client);
                                        } catch (Exception e) {
                                            ;
                                        }

                                        this.client.router.setListener(this.client.contactScreen);
                                    }

                                    this.client.showPendingAlert();
                                }
                            }

                            // Builds the group list in order: the 'DC' group first, then the 'CL'
                            // groups except a repeat of it, or a 'vip' group when both are absent.
                            // Each group gets a code-13 request with an empty operation under tag
                            // 667, whose id hash maps to the group in callbacks for the ML step.
                            // Then state becomes 30, presence is requested and polling timers
                            // start.
                            if(step.equals("LG")) {
                                if(!unnamed.NetworkConfig.getFlag((short) 155)) {
                                    this.client.updateProgress(80, unnamed.Strings.getString(1057));
                                }

                                this.lowContactsWarned = false;
                                Vector groups = new Vector();
                                this.statusMessage = null;
                                String defaultGroup;
                                if((defaultGroup = (String)response.getValue("DC")) != null) {
                                    unnamed.NetworkConfig.detectAddressFormat(defaultGroup);
                                    this.statusMessage = unnamed.NetworkConfig.extractHostPart(defaultGroup);
                                    groups.addElement(this.statusMessage);
                                    unnamed.NetworkConfig.setStringSetting((short)108, this.statusMessage);
                                }

                                Object groupList;
                                if((groupList = response.getValue("CL")) != null) {
                                    String firstGroup = null;
                                    if(groupList instanceof String) {
                                        firstGroup = (String)groupList;
                                        if(this.statusMessage == null || !unnamed.NetworkConfig.extractHostPart(firstGroup).equals(this.statusMessage)) {
                                            groups.addElement(unnamed.NetworkConfig.extractHostPart(firstGroup));
                                        }
                                    } else if(groupList instanceof Vector) {
                                        int count = ((Vector)groupList).size();

                                        for(int i = 0; i < count; ++i) {
                                            String name = (String)((Vector)groupList).elementAt(i);
                                            if(i == 0) {
                                                firstGroup = name;
                                            }

                                            String displayId = unnamed.NetworkConfig.extractHostPart(name);
                                            if(this.statusMessage == null || !displayId.equals(this.statusMessage)) {
                                                groups.addElement(displayId);
                                            }
                                        }
                                    }

                                    if(this.statusMessage == null && firstGroup != null) {
                                        unnamed.NetworkConfig.detectAddressFormat(firstGroup);
                                    }
                                }

                                if(groups.isEmpty()) {
                                    String vipGroup;
                                    // With no groups at all, a 'vip' login name is built and
                                    // requested, so the list always holds at least one group.
                                    unnamed.NetworkConfig.detectAddressFormat(vipGroup = unnamed.NetworkConfig.buildLoginName("vip", true));
                                    if(this.callbacks == null) {
                                        this.callbacks = new Hashtable();
                                    }

                                    this.requestContactInfo(vipGroup, 667, this);
                                    groups.addElement(unnamed.NetworkConfig.extractHostPart(vipGroup));
                                }

                                if(this.statusMessage == null) {
                                    this.statusMessage = "";
                                }

                                int mobileIndex;
                                // Under isYahooSelected the fixed mobile group name is moved to
                                // the front when present.
                                if(unnamed.NetworkConfig.isYahooSelected() && (mobileIndex = groups.indexOf("Y! Mobile Messenger")) != -1) {
                                    groups.removeElementAt(mobileIndex);
                                    groups.insertElementAt("Y! Mobile Messenger", 0);
                                }

                                StringBuffer joined = new StringBuffer();
                                Enumeration groupNames = groups.elements();

                                while(groupNames.hasMoreElements()) {
                                    unnamed.ChatTextUtil.appendField(joined, (String)groupNames.nextElement(), false);
                                }

                                this.cache = unnamed.RecordCache.getInstance(unnamed.NetworkConfig.getStringSetting((short) 101));
                                // callbacks is replaced here, so only the hashes added below reach
                                // the ML step; listeners registered earlier, including the one
                                // just added for the 'vip' group, are dropped.
                                this.callbacks = new Hashtable();

                                for(int i = 0; i < groups.size(); ++i) {
                                    String group = (String)groups.elementAt(i);
                                    this.cache.addGroup(group);
                                    // An empty operation keeps sendNickListChange from registering
                                    // a listener by message id; the Integer hash is stored
                                    // instead.
                                    int requestHash = this.sendNickListChange("", group, "", "", 667, (unnamed.ResultListener)null);
                                    this.callbacks.put(new Integer(requestHash), group);
                                }

                                if(this.client.contactScreen == null) {
                                    try {
                                        if(unnamed.NetworkConfig.isYahooSelected()) {
                                            unnamed.NetworkConfig.setStringSetting((short) 128, (String)null);
                                        }

                                        if(unnamed.NetworkConfig.isAimSelected() && unnamed.NetworkConfig.getFlag((short) 163) && unnamed.NetworkConfig.getFlag((short) 162)) {
                                            unnamed.NetworkConfig.setIntSetting((short)154, 2);
                                        } else {
                                            unnamed.NetworkConfig.setIntSetting((short)154, 0);
                                        }

                                        this.client.contactScreen = new unnamed.MainWindow(this.client, this.client);
                                    } catch (Exception e) {
                                        ;
                                    }

                                    this.client.router.setListener(this.client.contactScreen);
                                    this.client.showPendingAlert();
                                    if(this.client.contactScreen != null) {
                                        this.client.contactScreen.resetGroups();
                                    }
                                } else if(this.client.contactScreen != null) {
                                    this.client.contactScreen.resetGroups();
                                }

                                if(!unnamed.NetworkConfig.isYahooSelected()) {
                                    this.sendRequest(new unnamed.MessageEncoder((short)20, (String[])null, null, (boolean[])null, (Object[])null, getScreenName()), 0);
                                }

                                this.state = 30;
                                if(!unnamed.NetworkConfig.getFlag((short) 110)) {
                                    this.sendProfileUpdate("", "AVAILABLE", "", (String)null, (String)null, false, (String)null, true, true, true, 672);
                                }

                                unnamed.NetworkConfig.setStringSetting((short)128, (String)null);
                                // From here the digest branch can no longer answer a challenge,
                                // since password is null.
                                this.password = null;
                                if(unnamed.NetworkConfig.getFlag((short) 133)) {
                                    this.sendGroupList((String)null, this.cache.getGroupNames(), 0);
                                } else {
                                    this.refreshPresence();
                                }

                                if(isPolling()) {
                                    this.listener.startTimer(unnamed.NetworkConfig.getIntSetting((short) 12));
                                }
                            }

                            // Handles one reply per group request. Progress runs from 70 to 100:
                            // with 10 groups and 6 remaining it shows (10 - 6) * 30 / 10 + 70 =
                            // 82, and at 2 or fewer remaining it shows 100 once. A failed reply,
                            // or one whose title hash is not in callbacks, only updates progress.
                            if(step.equals("ML")) {
                                if(this.cache == null) {
                                    this.cache = unnamed.RecordCache.getInstance(unnamed.NetworkConfig.getStringSetting((short) 101));
                                }

                                if(this.cache.remaining() <= 2) {
                                    if(!this.lowContactsWarned) {
                                        this.client.updateProgress(100, unnamed.Strings.getString(1058));
                                        this.lowContactsWarned = true;
                                    }
                                } else {
                                    int progress = (this.cache.getGroupCount() - this.cache.remaining()) * 30 / this.cache.getGroupCount();
                                    this.client.updateProgress(progress + 70, unnamed.Strings.getString(1057));
                                    this.lowContactsWarned = false;
                                }

                                boolean loaded = unnamed.NetworkConfig.isHttpSuccess(response.getFirstString());
                                String group = "";
                                int requestHash = response.getTitle().hashCode();
                                if(this.callbacks.containsKey(new Integer(requestHash))) {
                                    group = (String)this.callbacks.remove(new Integer(requestHash));
                                } else {
                                    loaded = false;
                                }

                                if(loaded) {
                                    try {
                                        Vector names;
                                        // Names are read from the end. Each is a bare String, used
                                        // as both label and contact, or a [label, contact] pair; a
                                        // "wv:" label keeps only its user part.
                                        for(int pos = (names = (Vector)response.getValue("UN")).size(); pos != 0; --pos) {
                                            Object entry;
                                            String label;
                                            String contact;
                                            if((entry = names.elementAt(pos - 1)) instanceof String) {
                                                contact = label = (String)entry;
                                            } else {
                                                label = (String)((Vector)entry).elementAt(0);
                                                contact = (String)((Vector)entry).elementAt(1);
                                            }

                                            contact = unnamed.NetworkConfig.normalizeUser(contact);
                                            if(label != null && label.startsWith("wv:")) {
                                                label = unnamed.NetworkConfig.getUserPart(unnamed.NetworkConfig.stripPrefix(label));
                                            }

                                            String domain;
                                            // Contacts whose domain is one of the network's own,
                                            // as tested under isYahooSelected or isAimSelected,
                                            // are reduced to the name before '@'.
                                            if(unnamed.NetworkConfig.isYahooSelected()) {
                                                if((domain = unnamed.NetworkConfig.getDomain(contact)).startsWith("yahoo.")) {
                                                    contact = unnamed.NetworkConfig.getNameBeforeAt(contact);
                                                }
                                            } else if(unnamed.NetworkConfig.isAimSelected() && ((domain = unnamed.NetworkConfig.getDomain(contact)).startsWith("aol.com") || domain.startsWith("aim.com"))) {
                                                contact = unnamed.NetworkConfig.getNameBeforeAt(contact);
                                            }

                                            // An empty contact, or one already in the group, is
                                            // not added and raises error alert 1011 or 1013.
                                            if(contact.length() != 0 && !this.cache.isInGroup(contact, group)) {
                                                this.cache.addToGroup(contact, group);
                                                this.cache.setLabel(contact, label);
                                            } else if(contact.length() == 0) {
                                                unnamed.ImMidlet.showAlert(unnamed.Strings.getString(1011), AlertType.ERROR);
                                            } else {
                                                unnamed.ImMidlet.showAlert(unnamed.Strings.getString(1013), AlertType.ERROR);
                                            }
                                        }
                                    } catch (Exception e) {
                                        // When 'UN' is a single String the cast to Vector throws,
                                        // and this handler takes it as one contact whose label is
                                        // the contact itself.
                                        Object single;
                                        if((single = response.getValue("UN")) != null && single instanceof String) {
                                            String contact = unnamed.NetworkConfig.normalizeUser((String)single);
                                            String domain;
                                            if (unnamed.NetworkConfig.isYahooSelected()) {
                                                if ((domain = unnamed.NetworkConfig.getDomain(contact)).startsWith("yahoo.")) {
                                                    contact = unnamed.NetworkConfig.getNameBeforeAt(contact);
                                                }
                                            } else if (unnamed.NetworkConfig.isAimSelected() && ((domain = unnamed.NetworkConfig.getDomain(contact)).startsWith("aol.com") || domain.startsWith("aim.com"))) {
                                                contact = unnamed.NetworkConfig.getNameBeforeAt(contact);
                                            }

                                            if(contact.length() != 0 && !this.cache.isInGroup(contact, group)) {
                                                this.cache.addToGroup(contact, group);
                                                this.cache.setLabel(contact, contact);
                                            } else if(contact.length() == 0) {
                                                unnamed.ImMidlet.showAlert(unnamed.Strings.getString(1011), AlertType.ERROR);
                                            } else {
                                                unnamed.ImMidlet.showAlert(unnamed.Strings.getString(1013), AlertType.ERROR);
                                            }
                                        }
                                    }

                                    this.cache.advance();
                                    if(this.client.contactScreen == null) {
                                        try {
                                            if(unnamed.NetworkConfig.isYahooSelected()) {
                                                unnamed.NetworkConfig.setStringSetting((short) 128, (String)null);
                                            }

                                            if(unnamed.NetworkConfig.isAimSelected() && unnamed.NetworkConfig.getFlag((short) 163) && unnamed.NetworkConfig.getFlag((short) 162)) {
                                                unnamed.NetworkConfig.setIntSetting((short)154, 2);
                                            } else {
                                                unnamed.NetworkConfig.setIntSetting((short)154, 0);
                                            }

                                            this.client.contactScreen = new unnamed.MainWindow(this.client, this.client);
                                        } catch (Exception e) {
                                            ;
                                        }

                                        this.client.router.setListener(this.client.contactScreen);
                                        if(this.client != null) {
                                            this.client.showPendingAlert();
                                            this.client.contactScreen.resetGroups();
                                        }
                                    } else {
                                        this.client.contactScreen.loadGroup(group);
                                    }

                                    // Once every group has answered, the cache is saved; unless
                                    // flag 155 is set, presence is refreshed, contacts are loaded,
                                    // the relay flags from setting 156 are reapplied and
                                    // lastMessageTime becomes -1.
                                    if(this.cache.atEnd()) {
                                        this.cache.markDirty();
                                        this.saveState();
                                    }

                                    unnamed.NetworkConfig.getIntSetting((short) 106);
                                    if(this.cache.atEnd() && !unnamed.NetworkConfig.getFlag((short) 155)) {
                                        this.refreshPresence();
                                        if(this.client.contactScreen == null) {
                                            try {
                                                if(unnamed.NetworkConfig.isYahooSelected()) {
                                                    unnamed.NetworkConfig.setStringSetting((short) 128, (String)null);
                                                }

                                                if(unnamed.NetworkConfig.isAimSelected() && unnamed.NetworkConfig.getFlag((short) 163) && unnamed.NetworkConfig.getFlag((short) 162)) {
                                                    unnamed.NetworkConfig.setIntSetting((short)154, 2);
                                                } else {
                                                    unnamed.NetworkConfig.setIntSetting((short)154, 0);
                                                }

                                                this.client.contactScreen = new unnamed.MainWindow(this.client, this.client);
                                            } catch (Exception e) {
                                                ;
                                            }

                                            this.client.router.setListener(this.client.contactScreen);
                                            this.client.showPendingAlert();
                                            if(this.client.contactScreen != null) {
                                                this.client.contactScreen.resetGroups();
                                                this.client.contactScreen.loadContacts();
                                            }
                                        } else {
                                            this.client.contactScreen.loadContacts();
                                        }

                                        this.client.onReconnectAlt();
                                        lastMessageTime = -1L;
                                        this.updateFlags(unnamed.NetworkConfig.getIntSetting((short) 156), true);
                                    }
                                }
                            }
                        } else {
                            // A tag-667 reply that is not a document for request id 0 counts as a
                            // failed login.
                            this.disconnect(true);
                            this.client.showNoticeLocked(unnamed.Strings.getString(16), (String)null);
                            if(unnamed.NetworkConfig.getFlag((short) 122)) {
                                unnamed.NetworkConfig.setBooleanSetting((short)122, false);
                            }
                        }
                    } else if(status == 674) {
                        // Tag 674: the first 'PR' item's 'AI' field, when non-empty, goes into
                        // setting 136 and the contact screen header is updated.
                        Vector presence;
                        if((presence = (Vector)response.getValue("PR")) != null) {
                            Vector attributes;
                            int count = (attributes = (Vector)((Vector)presence.elementAt(0)).elementAt(1)).size();

                            for(int i = 0; i < count; ++i) {
                                if(((Vector)attributes.elementAt(i)).elementAt(0).equals("AI")) {
                                    String avatarId;
                                    if(!unnamed.ChatTextUtil.isEmpty(avatarId = (String)((Vector)attributes.elementAt(i)).elementAt(1))) {
                                        unnamed.NetworkConfig.setStringSetting((short)136, avatarId);
                                        if(this.client.contactScreen != null) {
                                            this.client.contactScreen.updateHeader();
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    } else if(status != 670 && status != 671 && status != 800) {
                        // Tag 673 handles a 'PG' reply and always returns afterwards, so chained
                        // items are not processed. Success for request id 0 calls onReconnect;
                        // while busy, any other outcome disconnects and shows the generic notice.
                        if(status == 673) {
                            if(response != null && response.getTypeCode().equals("PG")) {
                                this.handleAvailability(response);
                                if(this.busy) {
                                    this.client.updateProgress(100, unnamed.Strings.getString(1096));
                                }

                                if(type == 0 && unnamed.NetworkConfig.isHttpSuccess(response.getFirstString())) {
                                    this.client.onReconnect();
                                    return;
                                }
                            }

                            if(this.busy) {
                                this.disconnect(true);
                                this.busy = false;
                                this.client.showNotice(unnamed.Strings.getString(16), -1);
                                if(unnamed.NetworkConfig.getFlag((short) 122)) {
                                    unnamed.NetworkConfig.setBooleanSetting((short)122, false);
                                    return;
                                }
                            }
                            return;
                        }

                        // Tag 672: a failing profile reply clears connected and resends the
                        // profile under tag 0, so a second failure does not repeat the resend.
                        if(status == 672) {
                            if(type == 0) {
                                if(response != null) {
                                    item = response.getFirstString();
                                }

                                if(!unnamed.NetworkConfig.isHttpSuccess(item) && response != null) {
                                    if(this.connected) {
                                        this.connected = false;
                                    }

                                    this.sendProfileUpdate("", "AVAILABLE", unnamed.NetworkConfig.getStringSetting((short) 136), "", (String)null, false, (String)null, false, false, false, 0);
                                }
                            }
                        } else if(status != 668 && status != 669) {
                            // Tag 3 answers sendNickChange: the request key is the reply title,
                            // or, with no reply, the request id minus 200202 when it exceeds
                            // 200202. Example: id 200207 gives key "5" and the fixed-notice path
                            // with string 17.
                            if(status == 3) {
                                int resultType = type;
                                String buddy = null;
                                String requestKey = null;
                                if(response != null) {
                                    requestKey = response.getTitle();
                                } else if(resultType > 200202) {
                                    requestKey = Integer.toString(resultType - 200202);
                                    resultType = 200202;
                                }

                                if(requestKey != null && this.pendingNames.containsKey(requestKey)) {
                                    buddy = (String)this.pendingNames.remove(requestKey);
                                }

                                if(resultType == 200202) {
                                    unnamed.ChatManager.handleUrl(buddy, unnamed.Strings.getString(17), "", (short)3);
                                } else {
                                    String errorMessage;
                                    if(buddy != null && (item == null || !unnamed.NetworkConfig.isHttpSuccess(item)) && (errorMessage = this.errorText(item, (short)3)) != null && errorMessage.length() != 0) {
                                        unnamed.ChatManager.handleUrl(buddy, errorMessage, "", (short)3);
                                    }
                                }
                            } else if(status != 0 && status != 666) {
                                // Tags 675 and 676 go to the contact screen's onCallback, 679 to
                                // 681 to its open dialog, and any other tag only reads a ping
                                // interval from an 'AK' document for request id 0.
                                if(status != 675 && status != 676) {
                                    if(status != 679 && status != 680 && status != 681) {
                                        if(type == 0 && data != null && response != null && response.getTypeCode().equals("AK")) {
                                            updatePingInterval(response.getValue("KA"));
                                        }
                                    } else if(this.client.contactScreen != null && this.client.contactScreen.currentDialog != null) {
                                        this.client.contactScreen.currentDialog.onResult(type, parentId, data, meta);
                                    }
                                } else if(this.client.contactScreen != null) {
                                    this.client.contactScreen.onCallback(type, data, meta);
                                }
                            } else if(response != null) {
                                // Tags 0 and 666: a listener registered under the reply title
                                // takes the reply; with none registered, the document goes to
                                // handleMessage.
                                String kind = response.getTitle();
                                Object callback;
                                if((callback = this.callbacks.remove(kind)) == null) {
                                    this.handleMessage(response);
                                } else if(callback instanceof unnamed.ResultListener) {
                                    ((unnamed.ResultListener)callback).onResult(type, parentId, response, meta);
                                }
                            }
                        } else {
                            // Tags 668 and 669 answer sendViaSms; only 668 shows the final
                            // progress, and lastArgs are replayed when the reply is absent for a
                            // non-zero id or is a 'DI' or 'ST' document.
                            if(status != 669) {
                                this.client.updateProgress(100, unnamed.Strings.getString(1060));
                            }

                            if(response == null && type != 0 || response != null && (response.getTypeCode().compareTo("DI") == 0 || response.getTypeCode().equals("ST"))) {
                                AppContext.engine.dispatch(this.lastArgs);
                            }
                        }
                    } else if(type == 0) {
                        // Tags 670, 671 and 800 for request id 0 apply the presence carried on
                        // success and clear connected otherwise; 670 and 800 also reach the
                        // contact screen. For a non-zero id only 670 shows an alert.
                        if(response != null) {
                            item = response.getFirstString();
                        }

                        if(unnamed.NetworkConfig.isHttpSuccess(item) && response != null) {
                            this.handleAvailability(response);
                        } else if(this.connected) {
                            this.connected = false;
                        }

                        if((status == 670 || status == 800) && this.client.contactScreen != null) {
                            this.client.contactScreen.onCallback(type, data, meta);
                        }
                    } else if(status == 670) {
                        unnamed.ImMidlet.showAlert(unnamed.Strings.getString(18), AlertType.ERROR);
                    }
                }

                // A dirty reply triggers a fresh status request for the own screen name.
                if(response != null && response.isDirty()) {
                    this.requestStatus(getScreenName(), 666);
                }

                if(response != null) {
                    // Chained items run through the same loop; a supported one is switched to tag
                    // 0 unless flag 155 is set, so it reaches listeners or handleMessage instead
                    // of repeating the previous step.
                    if((response = response.getNextItem()) != null) {
                        code = response.getTypeCode();
                        item = response.getFirstString();
                    }

                    if(response != null && response.isSupportedType(false) && !unnamed.NetworkConfig.getFlag((short) 155)) {
                        status = 0;
                    }
                }
            } while(response != null);

        } catch (Exception e) {
            // An exception aborts the chain; during the login chain it also ends the session with
            // the generic notice.
            if(status == 667) {
                this.disconnect(true);
                this.client.showNotice(unnamed.Strings.getString(16), -1);
                if(unnamed.NetworkConfig.getFlag((short) 122)) {
                    unnamed.NetworkConfig.setBooleanSetting((short)122, false);
                }
            }

        }
    }

    /**
     * Reads the 'AP' list of [key, value] pairs: 'TA' and 'TP' store non-empty strings in settings
     * 152 and 153, which sendFlagUpdate uses as handle and port for flag 1; 'SC' names set bit 1
     * for "ST" and bit 2 for "SS", each only if the matching NetworkConfig flag is set. A non-zero
     * result is applied at once and saved in setting 156. Example: 'SC' = ["ST"] with isFlagOneSet
     * gives 1.
     */
    private void applyCapabilities(Object message) {
        int flags = 0;
        if(message instanceof Vector) {
            Vector msgVector = (Vector)message;

            for(int i = 0; i < msgVector.size(); ++i) {
                Object entry;
                if((entry = msgVector.elementAt(i)) instanceof Vector) {
                    Vector pair;
                    String key;
                    if((pair = (Vector)entry).size() == 2 && pair.elementAt(0) instanceof String) {
                        if((key = (String)pair.elementAt(0)).equals("TA")) {
                            if(pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                unnamed.NetworkConfig.setStringSetting((short)152, (String)pair.elementAt(1));
                            }
                        } else if(key.equals("TP")) {
                            if(pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                unnamed.NetworkConfig.setStringSetting((short)153, (String)pair.elementAt(1));
                            }
                        } else if(key.equals("SC")) {
                            Vector values = null;
                            if(pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                values = new Vector();
                                values.addElement(pair.elementAt(1));
                            } else if(pair.elementAt(1) instanceof Vector) {
                                values = (Vector)pair.elementAt(1);
                            }

                            if(values != null) {
                                int size = values.size();

                                for(int idx = 0; idx < size; ++idx) {
                                    if(values.elementAt(idx) instanceof String) {
                                        String name = (String)values.elementAt(idx);
                                        if("ST".equals(name) && unnamed.NetworkConfig.isFlagOneSet()) {
                                            flags |= 1;
                                        }

                                        if("SS".equals(name) && unnamed.NetworkConfig.isFlagTwoSet()) {
                                            flags |= 2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if(flags != 0) {
            this.updateFlags(flags, true);
            unnamed.NetworkConfig.setIntSetting((short)156, flags);
        }

    }

    /**
     * For each provider with a group set, reconnects the relay with that network's setting 121
     * when it is 1, 2, 4, 8 or 16, passing that network's stored session id.
     */
    public final void restorePresenceFlags() {
        for(int feature = 0; feature < unnamed.NetworkConfig.getProviderCount(); ++feature) {
            if(unnamed.NetworkConfig.isGroupSetFor(unnamed.NetworkConfig.networkNames[feature])) {
                int flag;
                if((flag = unnamed.NetworkConfig.getIntSettingFor((short) 121, unnamed.NetworkConfig.networkNames[feature])) == 1 || flag == 2 || flag == 4 || flag == 8 || flag == 16) {
                    this.sendFlagUpdate(flag, true, unnamed.NetworkConfig.networkNames[feature], unnamed.NetworkConfig.getStringSettingFor((short) 151, unnamed.NetworkConfig.networkNames[feature]));
                }
            }
        }

    }

    /**
     * Connects the relay for the current network (setting 0) and session (setting 151); the relay
     * call always receives true.
     */
    private void updateFlags(int flag, boolean status) {
        this.sendFlagUpdate(flag, true, unnamed.NetworkConfig.getStringSetting((short) 0), unnamed.NetworkConfig.getStringSetting((short) 151));
    }

    /**
     * Flag 1 connects with the handle from setting 152 and a port parsed from setting 153, where a
     * non-numeric value throws NumberFormatException; flag 2 uses offset 3716 with an empty
     * handle; any other flag uses an empty handle and 0. The MessageRelay is created on first use,
     * which the constructor's call ensures early.
     */
    private void sendFlagUpdate(int flag, boolean status, String network, String sessionId) {
        String handle = "";
        int offset = 0;
        if(flag == 1) {
            handle = unnamed.NetworkConfig.getStringSettingFor((short) 152, network);
            String port;
            if(!unnamed.ChatTextUtil.isEmpty(port = unnamed.NetworkConfig.getStringSettingFor((short) 153, network))) {
                offset = Integer.parseInt(port);
            }
        } else if(flag == 2) {
            offset = 3716;
        }

        if(this.client.messageRelay == null) {
            this.client.messageRelay = new unnamed.MessageRelay(this.client, this);
        }

        if(status) {
            this.client.messageRelay.connect(flag, sessionId, network, handle, offset);
        } else {
            this.client.messageRelay.disconnect(flag, sessionId, offset);
        }

    }

    /**
     * An unparsable code becomes -1, for which buildErrorText returns null.
     */
    private String errorText(String code, short errdescription) {
        return buildErrorText(unnamed.ChatTextUtil.parseIntOr(code, -1), (String)null, errdescription);
    }

    /**
     * Returns null for an empty status; otherwise only the shared table applies, since usecase 999
     * matches no override.
     */
    public final String getErrorMessage(String status, String code, short errcode) {
        return unnamed.ChatTextUtil.isEmpty(status)?null:buildErrorText(unnamed.ChatTextUtil.parseIntOr(status, -1), code, (short)999);
    }

    public final String getErrorMessageForCode(int code, short errdescription) {
        return buildErrorText(code, (String)null, (short)2);
    }

    /**
     * Maps a result code to a message: a negative code gives null; usecases 1, 2 and 3 first try
     * their own overrides, then the shared table; codes in neither give null. Example: 531 yields
     * string 1012 for usecase 1, 1011 for 2, 1089 for 3, and otherwise 1011 formatted with the
     * code and contact, where contact may be null.
     */
    public static String buildErrorText(int code, String contact, short usecase) {
        if(code < 0) {
            return null;
        } else {
            String description = null;
            if(usecase == 1) {
                switch(code) {
                    case 402:
                    case 409:
                    case 531:
                        description = unnamed.Strings.getString(1012);
                }
            } else if(usecase == 2) {
                if(code == 403) {
                    description = unnamed.Strings.getString(1010);
                } else if(code == 531 || code == 500) {
                    description = unnamed.Strings.getString(1011);
                }
            } else if(usecase == 3) {
                if(code == 531) {
                    description = unnamed.Strings.getString(1089);
                } else if(code == 533) {
                    description = unnamed.Strings.getString(67);
                } else if(code == 500) {
                    description = unnamed.Strings.getString(68);
                }
            }

            if(description == null) {
                switch(code) {
                    case 400:
                    case 402:
                    case 404:
                    case 408:
                    case 410:
                    case 420:
                    case 422:
                        description = unnamed.Strings.getString(87);
                        break;
                    case 401:
                    case 403:
                    case 405:
                    case 415:
                    case 501:
                    case 503:
                        description = unnamed.Strings.getString(89);
                        break;
                    case 423:
                    case 424:
                    case 425:
                    case 426:
                    case 432:
                    case 500:
                        description = unnamed.Strings.getString(88);
                        break;
                    case 504:
                        description = unnamed.Strings.getString(90);
                        break;
                    case 505:
                    case 516:
                    case 531:
                        description = unnamed.Strings.formatString(1011, new String[]{String.valueOf(code), contact});
                        break;
                    case 506:
                    case 507:
                    case 521:
                    case 522:
                    case 902:
                    case 903:
                        description = unnamed.Strings.formatString(1061, new String[]{String.valueOf(code)});
                        break;
                    case 533:
                        description = unnamed.Strings.formatString(1064, new String[]{String.valueOf(code), contact});
                        break;
                    case 540:
                        description = unnamed.Strings.formatString(18, new String[]{String.valueOf(code), contact});
                        break;
                    case 600:
                    case 601:
                    case 604:
                        description = unnamed.Strings.formatString(1062, new String[]{String.valueOf(code), contact});
                        break;
                    case 701:
                        description = unnamed.Strings.formatString(1106, new String[]{contact});
                        break;
                    case 753:
                        description = unnamed.Strings.getString(1105);
                        break;
                    case 754:
                        description = unnamed.Strings.getString(91);
                        break;
                    case 802:
                    case 803:
                    case 804:
                    case 805:
                    case 816:
                        description = unnamed.Strings.formatString(1061, new String[]{String.valueOf(code)});
                        break;
                    case 811:
                        description = unnamed.Strings.formatString(1063, new String[]{String.valueOf(code), contact});
                        break;
                    case 817:
                    case 823:
                        description = unnamed.Strings.formatString(74, new String[]{String.valueOf(code), contact});
                }
            }

            return description;
        }
    }

    public final synchronized void setBusy(boolean busy) {
        this.busy = busy;
    }

    public final synchronized boolean isBusy() {
        return this.busy;
    }

    /**
     * Prepares the payload vectors before the matching request: under isAimSelected, 1 builds the
     * login capabilities (list size from setting 131, "Invisible" T or F from flag 162), 8 a fresh
     * pendingSends, 13 a fresh groupQueue, 18 a fresh pendingRequests; under isYahooSelected, 1
     * gives empty capabilities. Other networks keep whatever vectors exist.
     */
    private void setStatus(short statusType) {
        if(unnamed.NetworkConfig.isAimSelected()) {
            switch(statusType) {
                case 1:
                    this.capabilities = new Vector();
                    int count = unnamed.NetworkConfig.getIntSetting((short) 131);
                    String[] maxContacts = new String[]{"ContactListMaxSize", Integer.toString(count)};
                    this.capabilities.addElement(maxContacts);
                    String[] invisibleFlag;
                    (invisibleFlag = new String[2])[0] = "Invisible";
                    if(unnamed.NetworkConfig.getFlag((short) 162)) {
                        invisibleFlag[1] = "T";
                    } else {
                        invisibleFlag[1] = "F";
                    }

                    this.capabilities.addElement(invisibleFlag);
                    return;
                case 8:
                    this.pendingSends = new Vector();
                    return;
                case 13:
                    this.groupQueue = new Vector();
                case 14:
                case 15:
                case 16:
                case 17:
                default:
                    return;
                case 18:
                    this.pendingRequests = new Vector();
            }
        } else if(unnamed.NetworkConfig.isYahooSelected()) {
            switch(statusType) {
                case 1:
                    this.capabilities = new Vector();
            }
        }

    }

    /**
     * Sends a code-0 acknowledgement whose single field is the document title, with tag 0 so any
     * reply takes the listener or handleMessage path.
     */
    private int sendAck(String onResult, int transcoder) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)0, new String[]{onResult}, null, (boolean[])null, (Object[])null, getScreenName());
        return this.sendRequest(request, 0);
    }

    /**
     * Builds the code-1 login message (account, password, client key, digest credentials, setting
     * 14 and two null fields) with the offered digest names as extra data, and records its id in
     * lastRequestId and setting 165 so a failure reply can be matched by title. Always uses tag
     * 667.
     */
    private int sendLoginRequest(String willMessage, String message, String interfaze, String[] willQos, String willTopic, String internet, int willRetain, boolean contact) {
        unnamed.MessageEncoder willPayload = new unnamed.MessageEncoder((short)1, new String[]{willMessage, message, interfaze, willTopic, internet, null, null}, null, (boolean[])null, new Object[]{willQos}, getScreenName(), this.capabilities);
        this.lastRequestId = willPayload.getMessageId();
        unnamed.NetworkConfig.setStringSetting((short) 165, willPayload.getMessageId());
        return this.sendRequests(new unnamed.MessageEncoder[]{willPayload}, 667);
    }

    /**
     * Code-3 request whose boolean carries the allow or refuse choice for screenName, as
     * handlePresenceInvite uses it.
     */
    public final int sendVisibility(String screenName, boolean contact, int group) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)3, new String[]{screenName}, null, new boolean[]{contact}, (Object[])null, getScreenName());
        return this.sendRequest(request, group);
    }

    /**
     * A null message, or one equal to setting 100, only requests status; otherwise a code-6
     * request goes out with screenName as owner and the message in field 1, which dispatchRequest
     * reads as the address for code 6.
     */
    public final synchronized void setAwayMessage(String screenName, String statusMessage) {
        if(statusMessage == null || unnamed.NetworkConfig.getStringSetting((short) 100).equals(statusMessage)) {
            this.requestStatus(getScreenName(), 666);
        } else {
            unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)6, new String[]{screenName, statusMessage}, null, (boolean[])null, (Object[])null, screenName);
            this.sendRequest(request, 666);
        }

    }

    /**
     * Code-6 request for screenName, always under tag 666; dispatchRequest drops it when one with
     * an equal payload is already queued.
     */
    private int requestStatus(String screenName, int group) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)6, new String[]{screenName}, null, (boolean[])null, (Object[])null, getScreenName());
        return this.sendRequest(request, 666);
    }

    public final int addToNickList(String folderName, String newStatusMessage, String specify, int type, unnamed.ResultListener callback) {
        return this.sendNickListChange("AddNickList", unnamed.NetworkConfig.formatAddress(folderName), newStatusMessage, specify, type, callback);
    }

    /**
     * Code-13 request of the given operation. A listener is registered by message id only for a
     * non-empty operation, which then needs a non-null callback because Hashtable.put rejects null
     * values.
     */
    private final int sendNickListChange(String operation, String folderName, String newStatusMessage, String name, int type, unnamed.ResultListener callback) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)13, new String[]{operation, unnamed.NetworkConfig.formatAddress(folderName), newStatusMessage, name}, null, (boolean[])null, (Object[])null, getScreenName(), this.groupQueue);
        if(!unnamed.ChatTextUtil.isEmpty(operation)) {
            this.callbacks.put(request.getMessageId(), callback);
        }

        return this.sendRequest(request, type);
    }

    /**
     * Code-14 lookup under the caller's tag; the callback, which must be non-null, is registered
     * by message id and receives the tag-0/666 reply.
     */
    public final int requestContactInfo(String screenName, int group, unnamed.ResultListener callback) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)14, new String[]{unnamed.NetworkConfig.formatAddress(screenName)}, null, (boolean[])null, (Object[])null, getScreenName());
        this.callbacks.put(request.getMessageId(), callback);
        return this.sendRequest(request, group);
    }

    /**
     * Code-28 request always under tag 679, so its reply goes to the contact screen's open dialog.
     */
    public final int requestUserInfo(String screenName, int group, unnamed.ResultListener callback) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)28, new String[]{unnamed.NetworkConfig.formatAddress(screenName)}, null, (boolean[])null, (Object[])null, getScreenName());
        this.callbacks.put(request.getMessageId(), callback);
        return this.sendRequest(request, 679);
    }

    /**
     * Code-19 request under tag 3; the first-name argument is stored by message id so the tag-3
     * branch of dispatchResponse can name the result.
     */
    public final int sendNickChange(String newScreenNoSpaces, String newFirstName, String newLastName, String newEmailAddress, String newHomeAddress, int sessionId) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)19, new String[]{newScreenNoSpaces, newFirstName, newLastName, newEmailAddress, null}, null, (boolean[])null, (Object[])null, getScreenName());
        int result = this.sendRequest(request, 3);
        this.pendingNames.put(request.getMessageId(), newFirstName);
        return result;
    }

    /**
     * Code-16 request with the encoded participant list, always under tag 0.
     */
    public final int sendGroupList(String groupName, String[] participants, int resultCode) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)16, new String[]{groupName}, null, (boolean[])null, new Object[]{encodeNames(participants)}, getScreenName());
        return this.sendRequest(request, 0);
    }

    /**
     * Code-18 request carrying pendingRequests; with tag 671 a duplicate already queued is dropped
     * by dispatchRequest.
     */
    private final int sendGroupRename(String groupName, String[] newMemberNames, int milestone) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)18, new String[]{groupName}, null, (boolean[])null, new Object[]{encodeNames(newMemberNames)}, getScreenName(), this.pendingRequests);
        return this.sendRequest(request, milestone);
    }

    /**
     * Code-15 request with four text fields and the booleans false, active, typing and reached.
     */
    public final int sendProfileUpdate(String newFN, String newLN, String newNN, String newEmail, String newOGRP, boolean b, String newCity, boolean active, boolean typing, boolean reached, int milestone) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)15, new String[]{newFN, newLN, newNN, newEmail, null, null}, null, new boolean[]{false, active, typing, reached}, (Object[])null, getScreenName());
        return this.sendRequest(request, milestone);
    }

    public final int subscribeStatus(String statuses, int milestone, unnamed.ResultListener callback) {
        return this.sendSubscription(true, true, statuses, milestone, callback);
    }

    public final int unsubscribeStatus(String sendText, int resultCode, unnamed.ResultListener callback) {
        return this.sendSubscription(true, false, sendText, 679, callback);
    }

    /**
     * Code-21 request with the booleans true and subscribe; the callback must be non-null.
     * unsubscribeStatus always uses tag 679.
     */
    private final int sendSubscription(boolean group, boolean subscribe, String name, int type, unnamed.ResultListener callback) {
        unnamed.MessageEncoder request = new unnamed.MessageEncoder((short)21, new String[]{name}, null, new boolean[]{true, subscribe}, (Object[])null, getScreenName());
        this.callbacks.put(request.getMessageId(), callback);
        return this.sendRequest(request, type);
    }

    /**
     * Polling is on when flag 134 or flag 135 is set.
     */
    private static boolean isPolling() {
        return unnamed.NetworkConfig.getFlag((short) 134)?true:unnamed.NetworkConfig.getFlag((short) 135);
    }

    public final void flushPending() {
        unnamed.NetworkConfig.getIntSetting((short) 156);
        this.transport.stop();
    }

    /**
     * The task gets its thread before start and runs at Thread.MIN_PRIORITY; the caller then
     * sleeps 100 ms, and an interruption cuts the sleep short and is ignored.
     */
    private unnamed.CommandTask startPollerThread(int i) {
        unnamed.CommandTask task = new unnamed.CommandTask(this, i);
        Thread thread = new Thread(task);
        task.setThread(thread);
        thread.setPriority(1);
        thread.start();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            ;
        }

        return task;
    }

    /**
     * Replaces pendingNames, fragments and callbacks with fresh tables, then fills them from the
     * record for the current network key in the order saveStateLocked writes. Returns false and
     * sets state 0 when no record exists; a non-numeric first value throws NumberFormatException
     * to the caller.
     */
    private boolean loadSessionState() {
        this.pendingNames = new Hashtable();
        this.fragments = new Hashtable();
        this.callbacks = new Hashtable();
        this.storeKey = unnamed.NetworkConfig.getStringSetting((short) 0);
        String[] params;
        if((params = store.getValues(unnamed.NetworkConfig.getStringSetting((short) 0))) != null && params.length != 0) {
            this.state = Integer.parseInt(params[0]);
            unnamed.ChatTextUtil.parsePairs(params[1], this.pendingNames);
            unnamed.ChatTextUtil.parsePairs(params[2], this.fragments);
            unnamed.ChatTextUtil.parsePairs(params[3], this.callbacks);
            this.lastRequestId = params[4];
            this.clientKey = params[5];
            return true;
        } else {
            this.state = 0;
            return false;
        }
    }

    // Record layout: <nameLength>;<name>;<T|F>;<offsets separated by ','>;<entries separated by ';'>
    private static void saveQueues() {
        // The offsets are the start of each entry within the entry list, so loadQueues can cut
        // entries apart although entries contain ';'. Example: owner "bob", flag false, entries
        // "5;0;;668;" and "7;2;ab;0;" give "3;bob;F;0,9;5;0;;668;7;2;ab;0;".
        StringBuffer record = new StringBuffer();
        Enumeration owners = pendingByUser.keys();
        Enumeration queues = pendingByUser.elements();
        String[] records = new String[pendingByUser.size()];
        int count = 0;

        StringBuffer entries;
        while(owners.hasMoreElements()) {
            String owner = (String)owners.nextElement();
            Vector queue = (Vector)queues.nextElement();
            record.append(owner.length());
            record.append(';');
            record.append(owner);
            record.append(';');
            if(((Boolean)queue.firstElement()).booleanValue()) {
                record.append("T");
            } else {
                record.append("F");
            }

            record.append(';');
            int size = queue.size();
            entries = new StringBuffer();

            for(int i = 1; i < size; ++i) {
                record.append(entries.length());
                if(i != size - 1) {
                    record.append(',');
                }

                // Each entry is index, document text length, document text and tag, joined by ';'
                // and followed by ';'; a null document is written with length 0 and no text.
                unnamed.ListEntry entry = (unnamed.ListEntry)queue.elementAt(i);
                StringBuffer encoded;
                (encoded = new StringBuffer()).append(entry.index);
                encoded.append(';');
                String text;
                if(entry.source != null) {
                    text = ((unnamed.ParsedDocument)entry.source).name;
                    encoded.append(text.length());
                    encoded.append(';');
                    encoded.append(text);
                    encoded.append(';');
                } else {
                    encoded.append('0');
                    encoded.append(';');
                    encoded.append(';');
                }

                if(entry.value != null) {
                    encoded.append(entry.value.toString());
                }

                entries.append(text = encoded.toString());
                entries.append(';');
            }

            record.append(';');
            record.append(entries.toString());
            records[count++] = record.toString();
            record.setLength(0);
        }

        store.appendValues("QUEUES", records);
    }

    /**
     * Parses the records written by saveQueues and puts each queue into pendingByUser, replacing
     * any queue of the same owner. Example: for "3;bob;F;0,9;5;0;;668;7;2;ab;0;" the offsets 0 and
     * 9 cut the entries into "5;0;;668;" and "7;2;ab;0;". One offset means one entry, and an empty
     * offsets field means an empty queue.
     */
    private static void loadQueues() {
        String[] records = store.getValues("QUEUES");

        for(int index = 0; index < records.length; ++index) {
            String record = records[index];
            int separator = record.indexOf(';');
            int nameLength = Integer.parseInt(record.substring(0, separator));
            int nameStart = separator + 1;
            int nameEnd = nameStart + nameLength;
            String owner = record.substring(nameStart, nameEnd);
            int flagStart = nameEnd + 1;
            int flagEnd = record.indexOf(';', flagStart);
            boolean flag = "T".equals(record.substring(flagStart, flagEnd));
            Vector queue;
            (queue = new Vector()).addElement(new Boolean(flag));
            pendingByUser.put(owner, queue);
            int offsetsStart = flagEnd + 1;
            int offsetsEnd = record.indexOf(';', offsetsStart);
            if(offsetsStart != offsetsEnd) {
                int comma;
                // The comma must lie within the offsets field, so a comma inside entry text is
                // never taken for an offset separator.
                if((comma = record.indexOf(',', offsetsStart)) != -1 && comma <= offsetsEnd) {
                    int entriesStart = offsetsEnd + 1;
                    int from = Integer.parseInt(record.substring(offsetsStart, comma));

                    while(comma != -1 && comma < offsetsEnd) {
                        int next = comma + 1;
                        int to;
                        if((comma = record.indexOf(',', next)) < offsetsEnd && comma != -1) {
                            to = Integer.parseInt(record.substring(next, comma));
                        } else {
                            to = Integer.parseInt(record.substring(next, offsetsEnd));
                        }

                        queue.addElement(parseQueueEntry(record.substring(entriesStart + from, entriesStart + to)));
                        from = to;
                    }

                    queue.addElement(parseQueueEntry(record.substring(entriesStart + from)));
                } else {
                    queue.addElement(parseQueueEntry(record.substring(offsetsEnd + 1)));
                }
            }
        }

    }

    /**
     * Reverses the entry encoding: the document text is reparsed with
     * ParsedDocument.parseDocument, and a tag that is not a number becomes 0. Example: "7;2;ab;0;"
     * gives index 7, the document parsed from "ab" and tag 0; the final ';' is dropped by reading
     * up to length - 1.
     */
    private static unnamed.ListEntry parseQueueEntry(String entry) {
        int separator = entry.indexOf(';');
        int index = Integer.parseInt(entry.substring(0, separator));
        int lengthStart = separator + 1;
        int lengthEnd = entry.indexOf(';', lengthStart);
        int length = Integer.parseInt(entry.substring(lengthStart, lengthEnd));
        unnamed.ParsedDocument doc = null;
        int docStart = lengthEnd + 1;
        lengthEnd = docStart + length;
        if(length != 0) {
            doc = ParsedDocument.parseDocument(entry.substring(docStart, lengthEnd).getBytes());
        }

        String valueText = entry.substring(lengthEnd + 1, entry.length() - 1);

        Integer value;
        try {
            value = Integer.valueOf(valueText);
        } catch (NumberFormatException e) {
            value = new Integer(0);
        }

        return new unnamed.ListEntry(index, doc, value);
    }

    /**
     * Package access to the values handed to each CommandTask.
     */
    static int getProtocolVersion() {
        return protocolVersion;
    }

    static int getMaxRetries() {
        return maxRetries;
    }
}
