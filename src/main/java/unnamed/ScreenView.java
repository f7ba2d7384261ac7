/*
 * Runs one messaging session on top of a shared request queue: sign-on, the login challenge and
 * reply sequence, contact list loading, periodic pings and refreshes, and shutdown. Each outgoing
 * operation is built as a typed Request by a small helper and passed through send, which wraps it
 * in a ContactRequest tagged with an integer message type and submits it to the queue. Replies
 * come back through onResult, which branches on that message type (667 drives the login sequence)
 * and then walks the reply's parent chain. The state field moves through 0 idle, 10 connecting, 20
 * signed on, 30 online and 40 disconnecting, and most methods check it before acting. Ping and
 * refresh timing lives in static fields shared by every instance, and shutdown finishes on a
 * thread started by stopSession.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Acts as its own ItemListener for most requests, so the queue hands replies back to onResult; as
 * a Runnable it supplies the body of the shutdown thread that stopSession starts.
 */
public final class ScreenView implements ItemListener, Session, Runnable {
    /**
     * Session phase: 0 idle, 10 connecting, 20 signed on, 30 online, 40 disconnecting; the is*
     * predicates and the timers all read it.
     */
    private int state = 0;
    /**
     * Taken from the session context, so it is the same queue that the context owns; every request
     * built here is submitted to it.
     */
    private RequestQueue queue;
    private AppUi ui;
    /**
     * Maps the key of each instant-message request sent with message type 3 to its recipient, so a
     * later reply or failure can be posted to the right conversation; entries are removed when the
     * reply is handled.
     */
    private Hashtable pendingNames = new Hashtable();
    /**
     * Holds the parts of multi-part replies, keyed by reply name, until as many parts as the reply
     * announces have arrived; cleared on every shutdown so stale parts never merge with a new
     * session.
     */
    private Hashtable pendingBatches;
    /**
     * First address of the account's address list; null means it has not been read yet, and
     * getLoginToken then loads it from preference 109.
     */
    private String loginToken;
    public ContactList contacts;
    /**
     * Maps the hash returned by send for each nick-list request to the address it was sent for, so
     * an ML reply, whose name hashes to the same value, can be filed under the right list.
     */
    private Hashtable handleMap;
    /**
     * Key of the most recent login request; a failed login reply is only acted on when its name
     * matches this key.
     */
    private String lastRequestId;
    /**
     * Set by stopSession to the cleanup thread and cleared by run, so a non-null, live value means
     * cleanup is still running.
     */
    public Thread thread = null;
    /**
     * Monitor that run notifies when cleanup ends; stopSession waits on it when a synchronous stop
     * is requested.
     */
    public Object threadLock = null;
    /**
     * Time of the last info ping sent by sendPingIfDue; static, so it is shared by every instance.
     */
    private static long lastPingTime = 0;
    /**
     * Time of the last submitted request; sendIdlePing measures idleness from here, and 0 disables
     * idle pings.
     */
    private static long lastActivityTime;
    /**
     * Start of the current session, used to choose shorter ping and refresh intervals during the
     * first minutes.
     */
    private static long sessionStartTime;
    /**
     * Time of the last contact refresh or PG reply; 0 stops refreshIfStale from refreshing, and -1
     * makes keepAlive skip idle pings and go straight to refreshing.
     */
    private static long lastKeepAliveTime = 0;
    /**
     * Starts true on each sign-on and is cleared by the first failed refresh or profile reply.
     */
    private boolean initialState = true;
    /**
     * Kept from signOn only so the login challenge can be answered; set to null once the LG step
     * completes.
     */
    private String password = null;
    /**
     * Public flag that lets refreshContacts run while not yet online, and that the 673 reply
     * branch requires before it accepts a PG reply.
     */
    public boolean waitingForContacts;
    /**
     * Makes the low-contact-count progress message appear only once per run of ML replies.
     */
    private boolean lowCountWarned;
    private SessionContext context = null;
    /**
     * When set, a successful login reply stores the screen name and then stops the login sequence.
     */
    private boolean loginCancelled = false;

    /**
     * Only stores references; no request is sent and state stays idle until signOn or start is
     * called.
     */
    public ScreenView(AppUi aui, SessionContext actx) {
        ui = aui;
        queue = actx.queue;
        pendingBatches = new Hashtable(5);
        context = actx;
    }

    /**
     * Preference 3 is written when a login reply succeeds and cleared by a stop that clears stored
     * values, so an empty result means no account is signed on.
     */
    public final String getScreenName() {
        return Prefs.getString((short) 3);
    }

    /**
     * True only while the login sequence started by signOn is in progress.
     */
    public final boolean isConnecting() {
        return (state == 10);
    }

    /**
     * Covers both the signed-on step (20) and the fully online state (30).
     */
    public final boolean isOnline() {
        if((state == 20) || (state == 30)) {
            return true;
        }
        return false;
    }

    /**
     * True in any of the connecting, signed-on or online states; false when idle or disconnecting.
     */
    public final boolean isActive() {
        if((state != 30) && (state != 10) && (state != 20)) {
            return false;
        }

        return true;
    }

    /**
     * True only in state 0; a disconnecting session (40) is neither idle nor active.
     */
    public final boolean isIdle() {
        return (state == 0);
    }

    /**
     * Saves the preferences and writes the contact list to storage; any Throwable is swallowed so
     * callers in shutdown or reply handling go on regardless.
     */
    public final synchronized void disconnect() {
        try {
            Prefs.saveSettings();
            if(contacts != null) {
                contacts.persist();
            }
            return;
        } catch(Throwable t) {
            return;
        }
    }

    /**
     * Sends a type 2 request whose single boolean is true only when flag 112 is set and Prefs
     * reports a valid network user. The send filter drops type 2 requests unless flag 14 is set,
     * so this only reaches the queue after reconnect has set that flag. Its reply is tagged 668,
     * which onResult answers by finishing the progress display and resetting the UI. The method
     * returns false in every case.
     */
    private boolean retryLogin() {
        boolean recoverFlag = Prefs.getFlag((short) 112);
        boolean validUser = Prefs.hasValidNetworkUser();
        Request request = new Request((short) 2, null, null, new boolean[]{recoverFlag && validUser}, null);
        Prefs.getInt((short) 120);
        ui.setInputText(15, Strings.getString(1060));
        send(request, this, 668, true);    //retry
        return false;
    }

    /**
     * Clears the previous session and cancels this listener's queued requests before restarting
     * the queue; a failure there is ignored so the login request is still sent.
     */
    public final void signOn(String aPassword) {
        try {
            clearSession();
            queue.cancelRequests(this);
            queue.start();
        } catch(Exception e) {
        }
        state = 10;
        password = aPassword;
        loginCancelled = false;

        initialState = true;
        Prefs.updateSoundState();
        // Flag 14 marks reconnect mode; clearing it lets onResult see the real message types
        // instead of treating every reply as 668.
        Prefs.setFlag((short) 14, false);
        int nprogress = 0;
        // On the default network and network three an empty password is sent with MD5 offered as
        // digest method, so the server answers with a challenge that onResult turns into a hashed
        // login; other networks send the password itself.
        if(Prefs.isDefaultNetwork() || Prefs.isNetworkThree()) {
            sendLogin(Prefs.getString((short) 101), "", new String[]{"MD5"}, "",
                      Prefs.getString((short) 29), this, 667, true, false);
        } else {
            sendLogin(Prefs.getString((short) 101), aPassword, new String[0], "", Prefs.getString((short) 29),
                      this, 667, true, false);
        }
        // Progress reaches 10 once the login request is queued; later login steps raise it to 30,
        // 50, 60, 70 and up to 100.
        ui.setInputText(10, Strings.getString(1054));
    }

    /**
     * Sets the flag first so that a login reply still in flight stops after storing the screen
     * name; reconnect then either stops the session or sends a retry.
     */
    public final void cancelLogin() {
        loginCancelled = true;
        reconnect();
    }

    /**
     * When neither online nor connecting there is nothing to resume, so the session is stopped
     * with stored values cleared and true is returned; otherwise the UI switches to the progress
     * view, reconnect mode (flag 14) is set and saved, and a retry login is sent, returning false.
     */
    public final boolean reconnect() {
        if(!isOnline() && !isConnecting()) {    //not signed on so give up.
            stop(true);
            return true;
        }
        AppUi.state = 4;
        ui.showProgress();
        ui.setInputText(5, Strings.getString(1059));    //reconnect
        Prefs.setFlag((short) 14, true);
        Prefs.saveSettings();
        return retryLogin();
    }

    /**
     * Stops without waiting for the cleanup thread; true clears the stored screen name and session
     * values, false only marks the session as disconnecting.
     */
    public final void stop(boolean clearStoredValues) {
        stopSession(clearStoredValues, false);
    }

    /**
     * Private complete shutdown routine. Does nothing when idle or already disconnecting.
     */
    private void stopSession(boolean clearStoredValues, boolean sync) {
        // State 0 and 40 both skip everything, so a second stop while idle or already
        // disconnecting starts no second cleanup thread.
        if((state != 0) && (state != 40)) {    //connected or connecting - shutdown
            if(clearStoredValues) {
                state = 0;    //idle
            } else {
                state = 40; //disconnecting
            }
            Notifier.setMenuVisible(false);    //turn off menu
            // The lock object is created before the thread starts because run synchronizes on it;
            // starting the thread first could let run see a null lock.
            thread = new Thread(this);
            threadLock = new Object();
            thread.start();
            // The wait is bounded to 10000 ms and only entered if the thread is still alive, so a
            // finished or stuck cleanup never blocks the caller longer than that.
            if(sync) {
                synchronized(threadLock) {
                    if((thread != null) && (thread.isAlive())) {
                        try {
                            threadLock.wait(10000);    //wait up to 10 seconds for the thread to finish
                        } catch(InterruptedException ie) {
                        }
                    }
                }
            }
            pendingBatches.clear();    //clear out any pending batch lists
            if(contacts != null) {
                // Stops the contact list's updater so no further contact work runs against the
                // ended session.
                contacts.updater.stop();
            }
            //do session-level cleanup
            if(clearStoredValues) {
                // Only writes and saves when a screen name is stored, avoiding a save when it is
                // already empty.
                if(!StringUtil.isEmpty(Prefs.getString((short) 3))) {
                    Prefs.setString((short) 3, null);
                    Prefs.saveSettings();
                }
                clearSession();
            }
        }
    }

    /**
     * Clears session-level values.
     */
    private void clearSession() {
        if(contacts != null) {
            contacts.close();
            ContactList.closeStore(Prefs.getString((short) 101));
        }
        clearStoredValues();
        Notifier.resetChat();    //reset chat mode
    }

    /**
     * Empties preferences 4, 35 and 36 and drops the token and list; the LG login step rebuilds
     * preference 4 and the list, so this must run before that step.
     */
    private void clearStoredValues() {
        Prefs.setString((short) 4, "");
        Prefs.setString((short) 35, "");
        Prefs.setString((short) 36, "");
        loginToken = null;
        contacts = null;
    }

    /**
     * Resumes a session from the stored screen name without a new login: it opens and prepares the
     * contact list, restores the token, marks the session online, schedules the first ping and
     * refresh, requests the user's info and refreshes contacts. It returns false when no screen
     * name is stored or when any exception occurs on the way.
     */
    public final boolean start() {
        String screenNameResponse;
        if(StringUtil.isEmpty(screenNameResponse = Prefs.getString((short) 3))) {
            return false;
        } else {
            try {
                if(contacts == null) {
                    contacts = ContactList.open(Prefs.getString((short) 101));
                }
                contacts.reset();
                contacts.prepare();
                String loginTokenPref;
                if(StringUtil.isEmpty(loginTokenPref = Prefs.getString((short) 109))) {
                    loginToken = "";
                } else {
                    loginToken = Prefs.stripPrefix(loginTokenPref);
                    // A stored token that is not one of the list's entries is replaced by an empty
                    // string.
                    if(!contacts.contains(loginToken)) {
                        loginToken = "";
                    }
                }
                state = 30;    //ONLINE
                if(isPollingEnabled()) {
                    context.applyInterval(Prefs.getInt((short) 27));
                }
                int loginmode;
                // A nonzero login mode sets preference 32 to 1, which makes getRefreshInterval use
                // its shorter table.
                if((loginmode = Prefs.getInt((short) 105)) != 0) {
                    Prefs.setInt((short) 32, 1);
                }
                // Back-dates the last refresh so the first refresh comes soon: with login mode 0
                // it is set 89,990 ms ago, so against the 90,000 ms interval used early in a
                // session when preference 32 is 0 a refresh is due about 10 ms later. With flag
                // 135 the value -1 makes keepAlive skip idle pings, and refreshIfStale sees a
                // delay larger than any interval, so it refreshes at once.
                if(loginmode == 0) {
                    lastKeepAliveTime = System.currentTimeMillis() - 89990;
                } else if(Prefs.getFlag((short) 135)) {
                    lastKeepAliveTime = -1;
                } else {
                    // Set 30,000 ms ago; since this branch has a nonzero login mode, preference 32
                    // is 1 and the early refresh interval is also 30,000 ms, so a refresh is due
                    // on the next keepAlive.
                    lastKeepAliveTime = System.currentTimeMillis() - 30000;
                }
                markSessionStart();
                // Back-dates activity by 80% of the keep-alive interval, while sendIdlePing fires
                // at 90%: with an interval of 600 s, activity is set 480 s ago and the idle ping
                // falls due after 540 s, about 60 s after start.
                lastActivityTime = System.currentTimeMillis() - ((Prefs.getInt((short) 29) * 1000L * 8) / 10);
                queue.start();
                // The info reply comes back tagged 666 and is handled by processMessage.
                requestInfo(screenNameResponse, this, 666, false);
                refreshContactList();
                //lazy load options screen if needed
                if(ui.optionsScreen == null) {
                    ui.optionsScreen = new OptionsScreen(ui, context);
                }
                reportProgress(Prefs.getInt((short) 34), true);
                return true;
            } catch(RuntimeException re) {
                return false;
            } catch(Exception e) {
                return false;
            }
        }
    }

    /**
     * Wraps the single request in a one-element array and delegates to the array form.
     */
    private int send(Request request, ItemListener aus, int msgType, boolean userDriven) {
        return send(new Request[]{request}, aus, msgType, false);
    }

    /**
     * Returns -1 when there is nothing to send or when a type 2 retry request arrives outside
     * reconnect mode (flag 14). In every other case it returns the hash of the first request's
     * key, even when a duplicate type 5 request is skipped; callers such as the LG step store that
     * hash to recognise the reply.
     */
    private int send(Request requests[], ItemListener aus, int msgType, boolean userDriven) {
        if((requests == null) || (requests.length == 0)) {
            return -1;
        } else if((!Prefs.getFlag((short) 14)) && (requests[0].type == 2)) {
            return -1;
        }
        short rtype = requests[0].type;
        boolean enter = true;
        // Only type 22 requests, sent by sendContactMove, are marked as needing an acknowledgement
        // in the request details.
        boolean requiresAck = (rtype == 22);
        //for type 5 requests, skip this one if a matching request is already queued
        if(rtype == 5) {
            Vector pendingRequests = new Vector();
            int numPending;
            if((numPending = queue.collectRequests(this, pendingRequests)) > 0) {
                for(int i = 0; i < pendingRequests.size(); i++) {
                    ContactRequest req = (ContactRequest) pendingRequests.elementAt(i);
                    Request ar = (Request) req.elements[0];
                    if(ar.type == 5) {
                        if(ar.type == requests[0].type) {
                            enter = false;
                            break;
                        }
                    }
                }
            }
        }
        if(enter) {
            // The message type is boxed here and unboxed again in onResult, where it selects the
            // reply branch.
            ContactRequest request = new ContactRequest(requests, aus, new Integer(msgType), requests[0].key, this);
            int loginmode = Prefs.getInt((short) 105);
            String loginperiod = "";
            int sequence = 0;
            short numberOfTries = (short) Prefs.getInt((short) 120);
            short retryInterval = (short) Prefs.getInt((short) 106);
            String mimeType = "";
            // Login mode 1, or any mode with bit 2 set (for example 3 or 6), adds the period from
            // preference 103, and user-driven requests then get sequence 4 instead of 0.
            if((loginmode == 1) || ((loginmode & 2) != 0)) {
                loginperiod = Prefs.getString((short) 103);
                sequence = (userDriven) ? 4 : 0;
            }
            // The value of preference 120 also chooses the content type: 1 gives the XML type, 2
            // the WBXML type, and any other value leaves it empty.
            switch(numberOfTries) {
                case 1:
                    mimeType = "application/vnd.wv.csp.xml";
                    break;
                case 2:
                    mimeType = "application/vnd.wv.csp.wbxml";
                    break;
                default:
                    //no specifier
            }
            request.setDetails(loginperiod, numberOfTries, (short) sequence, (short) (requiresAck ? 1 : 0), retryInterval, mimeType);
            queue.submit(request);
            // Every submitted request counts as activity, which pushes back the next idle ping.
            markActivity();
        }
        return requests[0].key.hashCode();
    }

    /**
     * Called periodically; does nothing unless signed on or online. Without polling and unless the
     * schedule was set to -1 it sends an idle ping when due, otherwise it refreshes stale
     * contacts; if neither sent anything it may still send an info ping.
     */
    public final void keepAlive() {
        if(!isOnline()) {
            return;
        }
        boolean pinged = false;
        if(!isPollingEnabled() && (lastKeepAliveTime != -1)) {
            pinged = sendIdlePing();
        } else {
            pinged = refreshIfStale();
        }
        if(!pinged) {
            sendPingIfDue();
        }
    }

    /** If it is time to send a ping, this will do so and mark that ping has been sent. */
    private void sendPingIfDue() {
        // Requires the fully online state and flag 137; within that, polling is always enabled, so
        // the next check only compares elapsed time.
        if((state != 30) || !Prefs.getFlag((short) 137)) {
            return;
        }
        boolean sendPing = false;
        long pingDelay;
        if(isPollingEnabled()) {
            // During the first 10 minutes of a session the interval is 20 s, later 10 minutes; the
            // send time is recorded before the request so a slow reply cannot cause a second ping.
            if((pingDelay = System.currentTimeMillis() - lastPingTime) > getPingInterval()) {
                sendPing = true;
                lastPingTime = System.currentTimeMillis();
            }
        }
        if(sendPing) {
            // The reply goes to the UI's info listener rather than to this object.
            requestInfo(getScreenName(), ui.infoListener, 666, false);
        }
    }

    private boolean sendIdlePing() {
        // Skipped unless online and some activity was recorded since class load.
        if((state == 30) && (lastActivityTime != 0)) {
            long delay = System.currentTimeMillis() - lastActivityTime;
            int keepi = Prefs.getInt((short) 29);    //keep-alive interval in seconds
            // For a 600 s interval the threshold is 540,000 ms; the activity mark is set before
            // sending so the next keepAlive does not ping again.
            if(delay > ((keepi * 1000L * 9) / 10)) {    //send a ping if it's been at least 90% of keep-alive interval since last activity
                markActivity();
                // The type 5 request carries the interval in seconds as text; send drops it if one
                // is already queued.
                requestStatus(String.valueOf(keepi), this, 0, false);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private static void markActivity() {
        lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Only a String value is used; text that does not parse falls back to the current interval, so
     * the stored value does not change. A parsed value is kept only strictly between 300 and
     * 604,800 seconds: "900" is stored, "120" and "604800" are ignored.
     */
    private static void storeInterval(Object interval) {
        if(interval != null) {
            if(interval instanceof String) {
                int seconds = StringUtil.parseIntOr((String) interval, Prefs.getInt((short) 29));
                if((seconds > 300) && (seconds < 604800)) {
                    Prefs.setInt((short) 29, seconds);
                }
            }
        }
    }

    /**
     * Refreshes only when online, flag 136 is set and a refresh time was ever recorded;
     * refreshContactList itself resets the schedule through markKeepAlive. Returns true only when
     * a refresh was sent.
     */
    private boolean refreshIfStale() {
        boolean ret = false;
        boolean refresh = false;
        //refresh contacts if an appropriate interval since last refresh
        if((state == 30) && Prefs.getFlag((short) 136) && (lastKeepAliveTime != 0)) {
            long delay = System.currentTimeMillis() - lastKeepAliveTime;
            if(delay > getRefreshInterval()) {
                refresh = true;
            }
            if(refresh) {
                refreshContactList();
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Also called when a PG reply arrives, so a server-pushed update postpones the next scheduled
     * refresh.
     */
    private static void markKeepAlive() {
        lastKeepAliveTime = System.currentTimeMillis();
    }

    /**
     * Measured from sessionStartTime: under 10 minutes into the session pings every 20 s,
     * afterwards every 10 minutes.
     */
    private static int getPingInterval() {
        long delay;
        if((delay = System.currentTimeMillis() - sessionStartTime) < (10 * 60 * 1000)) {    //10 minutes
            return 20000;    //20 seconds
        } else {
            return 600000;    //10 minutes
        }
    }

    /**
     * Preference 32 selects the table: at 0, the interval is 90 s for the first 5 minutes, 3
     * minutes until minute 10 and 10 minutes after; at any other value it is 30 s, then 1 minute,
     * then 10 minutes. For example, 7 minutes into a session with preference 32 at 1 the interval
     * is 60,000 ms.
     */
    private static int getRefreshInterval() {
        long delay;
        delay = System.currentTimeMillis() - sessionStartTime;
        if(Prefs.getInt((short) 32) == 0) {
            if(delay < (5 * 60 * 1000)) {        //5 minutes
                return 90000;    //90 seconds
            } else if(delay < (10 * 60 * 1000)) {
                return 180000;    //3 minutes
            } else {
                return 600000;    //10 minutes
            }
        } else {
            if(delay < (5 * 60 * 1000)) {        //5 minutes
                return 30000;    //30 seconds
            } else if(delay < (10 * 60 * 1000)) {
                return 60000 * 1;    //1 minute
            } else {
                return 600000;    //10 minutes
            }
        }
    }

    /**
     * Resets both interval schedules to their early, shorter values and stores the start time as
     * text in preference 41.
     */
    public static void markSessionStart() {
        sessionStartTime = System.currentTimeMillis();
        Prefs.setString((short) 41, String.valueOf(sessionStartTime));
    }

    /**
     * Processes incoming messages from the AIM host.
     * @param newMsg
     * @return false.
     */
    private boolean processMessage(ErrorInfo newMsg) {
        // Root replies go through batching only when ErrorInfo reports support; collectBatch
        // returns null until a batch is complete, and handleResponse ignores null, so incomplete
        // batches produce no work.
        if(newMsg.isRoot() && ErrorInfo.isSupported()) {
            //if there is a complete batched message ready process it and clear the batch list
            ErrorInfo batchMsg = collectBatch(newMsg);
            handleResponse(batchMsg);
            return false;
        } else {
            return handleResponse(newMsg);
        }
    }

    /**
    * Collect multiple wrapped messages into a single batched message.
    * @param newMsg The message to add to the batched message list.
    * @return The associated batched messages.
    */
    private ErrorInfo collectBatch(ErrorInfo newMsg) {
        // Some reply types are handled or dropped before batching: ML is processed directly while
        // online, BG is consumed, and the PG check never claims a message. Any other reply is
        // stored under its name, a second copy of the same part number is ignored, and once the
        // count reaches the total the reply announces, the entry is removed and the parts are
        // merged. A null message yields null.
        ErrorInfo result = null;
        if(newMsg == null) {    //empty message
            return result;
        }
        boolean handled = false;
        if(!handled) {
            handled = handleMlMessage(newMsg);
        }
        if(!handled) {
            handled = ignoreProfileMessage(newMsg);
        }
        if(!handled) {
            handled = consumeGroupMessage(newMsg);
        }
        if(handled) {
            return result;
        }
        //Otherwise, add batch message to pending list and process as a batch list later.
        Vector messages;
        // Each reply name gets its own list, created on the first part with room for six parts.
        if((messages = (Vector) pendingBatches.get(newMsg.getName())) == null) {
            messages = new Vector(6, 2);
            pendingBatches.put(newMsg.getName(), messages);
        }
        //ensure message not already pending
        int msgSize = messages.size();
        for(int i = 0; i < msgSize; i++) {
            try {
                ErrorInfo nextMsg = (ErrorInfo) messages.elementAt(i);

                if(nextMsg != null) {
                    if(nextMsg.getNoIndex() == newMsg.getNoIndex()) {
                        //duplicate message - ignore
                        return result;
                    }
                }
            } catch(Exception e) {
            }
        }
        messages.addElement(newMsg);
        //once the batch is complete, remove it from the pending table and build the result
        if(messages.size() == newMsg.getDefaultIndex()) {
            pendingBatches.remove(newMsg.getName());
            try {
                result = mergeBatch(messages);
            } catch(Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns the first message of a complete batch.
     * @param messages The messages associated with the root message.
     * @return The first batched message or null if something went wrong.
     */
    private static ErrorInfo mergeBatch(Vector messages) {
        int msgSize;
        if((msgSize = messages.size()) == 0) {
            return null;
        }
        //copy wrapped messages to a temporary list
        Vector mtemp = new Vector(msgSize, 1);
        mtemp.setSize(msgSize);
        for(int i = 0; i < msgSize; i++) {
            mtemp.setElementAt((ErrorInfo) messages.elementAt(i), ((ErrorInfo) messages.elementAt(i)).getNoIndex());
        }
        //now check to see if all are present before processing
        for(int i = 0; i < msgSize; i++) {
            if(mtemp.elementAt(i) == null) {
                return null;    //not all messages received - wait for next one
            }
        }
        ErrorInfo result = (ErrorInfo) mtemp.elementAt(0);
        for(int i = 1; i < msgSize; i++) {
            mtemp.elementAt(i);
        }
        return result;
    }

    /**
     * ML replies are claimed only while online; of their parts only part 0 is passed to
     * handleResponse, and the other parts are claimed without being processed. Outside the online
     * state ML replies go on to the batch list.
     */
    private boolean handleMlMessage(ErrorInfo newMsg) {
        boolean handled = false;
        if(("ML".equals(newMsg.type)) && (state == 30)) {
            if(newMsg.getNoIndex() == 0) {
                handleResponse(newMsg);
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Claims every BG reply, so group replies arriving on the batch path are dropped there.
     */
    private static boolean consumeGroupMessage(ErrorInfo newMsg) {
        boolean ignore =
                "BG".equals(newMsg.type);
        return ignore;
    }

    /**
     * Returns false for every message, PG or not, so PG replies continue to the batch list.
     */
    private static boolean ignoreProfileMessage(ErrorInfo newMsg) {
        if(!"PG".equals(newMsg.type)) {
            return false;
        }
        return false;
    }

    /**
     * Handle incoming response messages from AIM host.
     * @param thisMsg The parsed response message.
     * @return false.
     */
    private boolean handleResponse(ErrorInfo thisMsg) {
        // Accepts a reply only when its name, value and type are all present and it is either an
        // RL reply or addressed to the current screen name. A first string starting with "6" is a
        // status code and goes to the UI; anything else is handled by type, and the main menu is
        // redrawn when a contact changed. Every failure is swallowed and the result is false in
        // all cases.
        try {
            if(thisMsg == null) {
                return false;
            }
            String Name = thisMsg.getName();
            String Value = thisMsg.getValue();
            String type = thisMsg.type;
            if((Name == null) || (Value == null) || (type == null)) {
                return false;
            }
            if(!((type.equals("RL")) || (Value.equals(getScreenName())))) {    //not a response message for the user
                return false;
            }
            boolean update = false;
            String cmdCode;
            if(((cmdCode = thisMsg.getFirstString()) == null)) {
                cmdCode = "";
            }
            if(cmdCode.startsWith("6")) {        //status code, just dispatch and return.
                dispatchToUi(thisMsg);
            } else {
                update = handleByType(thisMsg);
            }
            if(update) {
                AppUi.instance.mainMenu.refresh();
            }
            return false;
        } catch(Exception e) {
            return false;
        }
    }

    /**
     * The type checks are independent ifs, but the types are distinct strings, so at most one
     * branch runs per reply.
     */
    private boolean handleByType(ErrorInfo thisMsg) {
        boolean update = false;
        String thisType;
        thisType = thisMsg.type;
        if(thisType.equals("BG")) {
            // The "UserID" argument makes applyGroupList read the "BL" property, not "BG".
            update = applyGroupList(thisMsg, "UserID");
        }
        if(thisType.equals("PN")) {
            update = updateContact(thisMsg);
            if(update) {
                contacts.save();
            }
            // After a PN update a type 0 name request is sent for the reply's name with no
            // listener.
            sendNameRequest(thisMsg.getName(), null, 0, false);
        }
        if(thisType.equals("NM")) {
            update = handleIncomingMessageOld(thisMsg);
        }
        if(thisType.equals("DI")) {
            dispatchToUi(thisMsg);
        }
        if(thisType.equals("PR")) {
            update = handleStatusUpdate(thisMsg);
        }
        if(thisType.equals("PG")) {
            // A PG reply counts as a refresh, so the next scheduled refresh is postponed; the
            // contact update then follows the same path as PN.
            markKeepAlive();
            System.gc();        //try to force garbage collection
            update = updateContact(thisMsg);
            if(update) {
                contacts.save();
            }
        }
        return update;
    }

    /**
     * Removes each member of the specified group from the server nick list.
     * @param batchID
     */
    public final int addContactsToGroup(String aGroupName, String batchID, ItemListener ui, int msg, boolean userDriven) {
        // One remove request is sent for each member that the local list holds for batchID, in
        // list order; the local list itself is not changed, and the count returned is the number
        // of requests, 0 for an empty group.
        String[] contacts = this.contacts.getMembers(batchID);
        for(int i = 0; i < contacts.length; i++) {
            removeFromNickList(contacts[i], aGroupName, batchID, ui, msg, userDriven);
        }
        return contacts.length;
    }

    /**
     * Removes all members from a group, then deletes the group.
     * @param groupName
     */
    public final void removeGroup(String groupName) {
        // Works on the local list only: members are removed first, then the group is deleted and
        // the list saved; no request is sent to the server.
        String[] names = contacts.getMembers(groupName);
        for(int i = 0; i < names.length; i++) {
            contacts.removeMember(groupName, names[i]);
        }
        contacts.deleteGroup(groupName);
        contacts.save();
    }

    public final void refreshContactList() {
        // Replies are tagged 671 and come back to this object.
        refreshContacts(null, this, 671);
    }

    public final void refreshContacts(String contactListName, ItemListener aui, int msg) {
        // Allowed while online, or while the UI is waiting for contacts during another phase.
        if((state != 30) && (!waitingForContacts)) {
            return;
        }
        markKeepAlive();
        //determine if we are looking for a particular group/contacts or all of them.
        if(contactListName != null) {
            new StringBuffer().append("aContactListName: ").append(contactListName).toString();
            fetchContacts(null, new String[]{contactListName}, this, 671, false);
        } else if(contacts != null) {
            new StringBuffer().append("mContactList: ").append(contacts).toString();
            // On the special network addresses are resolved before the names are collected.
            if(Prefs.isSpecialNetwork()) {
                contacts.resolveAddresses();
            }
            fetchContacts(null, contacts.getAllNames(), aui, msg, false);
        }
    }

    private boolean handleStatusUpdate(ErrorInfo thisMsg) {
        // Every PR reply first sends a type 0 name request for its name.
        boolean update = false;
        sendNameRequest(thisMsg.getName(), null, 0, false);
        String Name = Prefs.normalizeUserId((String) thisMsg.getProperty("UI"));
        int onlineCode = 0;
        // Preference 11 chooses the policy: at 0 the status is accepted only for a listed,
        // unblocked contact; at 1 it is always accepted; at 2 a query is opened and the menu
        // refresh is requested; any other value does nothing.
        if((onlineCode = Prefs.getInt((short) 11)) == 0) {
            boolean online = false;
            if((-1 != contacts.indexOf(Name)) && !contacts.isBlocked(Name)) {
                online = true;
            }
            // The accept decision is sent as a type 3 request with no listener.
            setStatus(Name, online, null, 0, false);
            return false;
        } else if(onlineCode == 1) {
            setStatus(Name, true, null, 0, false);
            return false;
        } else if(onlineCode == 2) {
            Notifier.openQuery(Name);
            update = true;
        }
        return update;
    }

    public final boolean updateContact(ErrorInfo thisMsg) {
        return handleIncomingMessage(thisMsg);
    }

    /**
     * Handle the presence entries ("PR") of a message.
     * @param thisMsg Message to handle.
     * @return true if any contact was changed.
     */
    private boolean handleIncomingMessage(ErrorInfo thisMsg) {
        boolean update = false;
        try {
            Vector presence;
            if((presence = (Vector) thisMsg.getProperty("PR")) != null) {
                for(int i = presence.size() - 1; i >= 0; i--) {
                    Vector presenceResponse = (Vector) presence.elementAt(i);
                    String handle = Prefs.normalizeUserId((String) presenceResponse.elementAt(0));
                    Vector details = (Vector) presenceResponse.elementAt(1);
                    int left = details.size() - 1;
                    String os = null, ua = null, ct = null, ai = null;
                    for(int j = left; j >= 0; j--) {

                        Vector nextEntry = (Vector) details.elementAt(j);
                        String prefix = (String) nextEntry.elementAt(0);
                        Object value = nextEntry.lastElement();        //just get the last one
                        if(prefix.equals("OS")) {
                            os = (String) value;
                        } else if(prefix.equals("UA")) {
                            ua = (String) value;
                        } else if(prefix.equals("CC")) {
                            //ignored
                        } else if(prefix.equals("CT")) {
                            ct = (String) value;
                        } else if(prefix.equals("CF")) {    //contains CT value
                            // Inside CF, a bare "CT" takes the element after it in the CF list. A
                            // nested list starting with "CT" takes its own element 1. A malformed
                            // CF sets the type to "error" instead of stopping.
                            try {
                                if(value instanceof Vector) {
                                    String valueCode;
                                    Object next;
                                    for(int k = 0; k < ((Vector) value).size(); k++) {
                                        if((next = ((Vector) value).elementAt(k)) instanceof String) {
                                            if((valueCode = (String) next).equals("CT")) {
                                                ct = (String) ((Vector) value).elementAt(k + 1);
                                                break;
                                            }
                                        } else if((next instanceof Vector) &&
                                                (((valueCode = (String) ((Vector) next).elementAt(0)).equals("CT")))) {
                                            ct = (String) ((Vector) next).elementAt(1);
                                        }
                                    }
                                }
                            } catch(Exception ce) {
                                ct = "error";
                            }
                        } else if(prefix.equals("AI")) {
                            ai = (String) value;
                        }
                    }
                    if(updateContactFields(handle, os, ua, ct, ai)) {
                        update = true;
                    }
                }
            }   //end if presence (PR key)
        } catch(Exception e) {
        }
        System.gc();    //try to force garbage collection
        return update;
    }

    /**
     * Update the specified contact with the specified details.
     * @param handle
     * @param onlineStatus
     * @param stext
     * @param ctype
     * @param awayText
     * @return true if any field was updated, false otherwise.
     */
    private boolean updateContactFields(String handle, String onlineStatus, String stext, String ctype,
                                        String awayText) {
        boolean fieldChanged = false;
        boolean priorOnlineStatus = Prefs.isTrue(onlineStatus);
        int localIndex = contacts.indexOf(handle);
        //update status, if necessary
        if((onlineStatus != null) && (!onlineStatus.equals(""))) {
            // A contact with no entry counts as changed, so its first status is always stored.
            if(!(contacts.hasEntry(handle)) || (priorOnlineStatus != contacts.getOnline(localIndex))) {
                fieldChanged = true;
                contacts.setOnline(handle, priorOnlineStatus);
                // With flag 135 set, a contact coming online also gets a type 16 group update
                // request with its handle as group name.
                if(Prefs.getFlag((short) 135) && priorOnlineStatus) {
                    sendGroupUpdate(handle, (String[]) null, this, 0, false);
                }
                if(StringUtil.isEmpty(stext)) {
                    stext = priorOnlineStatus ? "AVAILABLE" : "NOT_AVAILABLE";
                }
            }
        } //end online status update
        //update status text, if necessary
        String localText = Prefs.expandPresenceCode(stext);
        if(stext != null && (!stext.equals("")) && (!localText.equals(contacts.getStatusText(localIndex)))) {
            contacts.setStatusText(handle, localText);
            fieldChanged = true;
        }
        String priorcType = contacts.getCapability(localIndex);
        //update client type, if necessary
        if(!StringUtil.isEmpty(ctype) && (!(priorcType.equals(ctype)))) {
            contacts.setCapability(handle, ctype);
            fieldChanged = true;
        }
        String priorAwayText = contacts.getAwayMessage(localIndex);
        //update away text, if necessary
        if(Prefs.isNetworkOne() && !StringUtil.isEmpty(awayText) && !priorAwayText.equals(awayText)) {
            contacts.setAwayMessage(handle, awayText);
            fieldChanged = true;
        }
        if(fieldChanged && contacts.isPending(handle)) {    //allow notification for pending contacts
            String notice = contacts.buildNotice(handle, priorOnlineStatus, localText);
            contacts.setNotify(handle, false);
            Notifier.joinChannel(handle, notice, handle, (short) 0);
            ui.mainMenu.refresh();
            // Without flag 135 the notified contact gets a type 17 group request.
            if(!(Prefs.getFlag((short) 135))) {
                sendGroupDelete(handle, (String[]) null, null, 0, false);
            }
        }
        if(fieldChanged) {
            contacts.save();
            ContactList.markDirty(handle);
        }
        return fieldChanged;
    }

    /**
     * Normalize userids to facilitate easier comparison.
     * @param userIds
     * @return the normalized userids, or null if none were given.
     */
    private static String[] normalizeNames(String[] userIds) {
        if(userIds == null) {
            return null;
        }
        String[] normal = new String[userIds.length];
        for(int i = 0; i < userIds.length; i++) {
            normal[i] = Prefs.formatAddress(userIds[i]);
        }
        return normal;
    }

    /**
     * Get the token that is passed along in multiple transactions.
     * @return token.
     */
    public final String getLoginToken() {
        // A null token is read from preference 109 once, with a missing value turned into an empty
        // string; the prefix is stripped on every call, so the cached value keeps it.
        if(loginToken == null) {    //force read from PS
            loginToken = Prefs.getString((short) 109);
            if(loginToken == null) {
                loginToken = "";
            }
        }
        return Prefs.stripPrefix(loginToken);
    }

    /**
     * Handles a received message: the sender comes from SE, or else from SN as a pair of nickname
     * and address. The text is cut to 810 characters before it is posted; if the conversation
     * refuses it false is returned and no acknowledgement is sent. Otherwise a type 22 request,
     * which send marks as needing an ack, returns the reply name and its MI value.
     */
    private boolean handleIncomingMessageOld(ErrorInfo thisMsg) {
        String senderNickName = null;
        String senderEmail = null;
        //Handle source ID (user name).
        if((senderEmail = (String) thisMsg.getProperty("SE")) == null) {
            Vector incomingUserIdVec = null;    //message source id vec
            try {
                if((incomingUserIdVec = (Vector) thisMsg.getProperty("SN")) != null) {    //the user name of the sender
                    senderNickName = (String) incomingUserIdVec.elementAt(0);
                    senderEmail = (String) incomingUserIdVec.elementAt(1);
                }
            } catch(Exception e) {
            }
        }
        String uid = Prefs.normalizeUserId(senderEmail);
        String messageText = (String) thisMsg.getProperty("MC");
        if(!Notifier.joinChannel(uid, StringUtil.truncate(messageText, 810), senderNickName, (short) 2)) {
            return false;
        }
        String content = (String) thisMsg.getProperty("MI");
        sendContactMove(thisMsg.getName(), content, this, 0, false);
        return true;
    }

    /**
     * Allow different parts of the program to send dialog information to the ui as required.
     * @param thisMsg
     */
    private void dispatchToUi(ErrorInfo thisMsg) {
        // In reconnect mode (flag 14) the message is not shown; the progress display is finished
        // and the UI state reset instead.
        boolean manageResources = true;
        if(Prefs.getFlag((short) 14)) {
            manageResources = false;
        }
        if(manageResources) {
            ui.dispatchInfo(thisMsg);
        } else {
            ui.setInputText(100, Strings.getString(1061));
            ui.resetState(false);
        }
    }

    /**
     * Apply the passed-in group information to the in-memory contact list.
     * @param thisMsg The Message holding the group information
     * @param groupIndex "GroupID" to read the "BG" field, otherwise the "BL" field is read
     * @return true if contact-level change occurred, false otherwise.
     */
    private boolean applyGroupList(ErrorInfo thisMsg, String groupIndex) {
        boolean update = false;
        String groupList;
        if(groupIndex.equals("GroupID")) {
            groupList = "BG";
        } else {
            groupList = "BL";
        }
        try {
            Object contactList;
            if((contactList = thisMsg.getProperty(groupList)) instanceof Vector) {
                Vector userIdVec;
                if((userIdVec = (Vector) contactList) != null) {
                    for(int i = 0; i < userIdVec.size(); i++) {
                        String curContact = Prefs.normalizeUserId((String) userIdVec.elementAt(i));
                        contacts.setGroupFlag(curContact, true);
                        if(ui.mainMenu != null) {
                            ui.mainMenu.refreshContact(curContact);
                        }
                        update = true;
                    }
                }
            } else if(contactList instanceof String) {    //singleton group
                String curContact = Prefs.normalizeUserId((String) contactList);
                // Unlike the Vector branch, this path does not check mainMenu for null; a failure
                // here is absorbed by the catch below.
                contacts.setGroupFlag(curContact, true);
                (ui.mainMenu).refreshContact(curContact);
                update = true;
            }
        } catch(Exception e) {
        }
        return update;
    }

    /**
     * Handle response messages to the queue.
     * @param key Result code of the request, 0 on success.
     * @param value How server responded.
     * @param thisMsg server message.
     * @param oMsgType The message type the request was sent with.
     */
    public final void onResult(int key, String value, Message thisMsg, Object oMsgType) throws Exception {
        // oMsgType is the Integer stored by send for the request this reply belongs to.
        int msgType = ((Integer) oMsgType).intValue();
        // In reconnect mode every reply except 669 is treated as 668, so during a retry replies
        // only finish the progress display and reset the UI.
        if((Prefs.getFlag((short) 14)) && (msgType != 669)) {
            msgType = 668;
        }
        String body = "";
        String cmdCode;
        try {
            ErrorInfo responseMsg = (ErrorInfo) thisMsg;
            String cmdCodestr = null;
            // A successful reply whose first string starts with "6" is a status code and goes
            // straight to the UI, except during login (667), where codes must reach the login
            // steps.
            if((key == 0) && (responseMsg != null)) {
                body = responseMsg.type;
                if((!StringUtil.isEmpty((cmdCodestr = responseMsg.getFirstString())))) {
                    if(msgType != 667) {
                        if((cmdCodestr.startsWith("6"))) {
                            dispatchToUi(responseMsg);    //status code, just dispatch and return.
                            return;
                        }
                    }
                }
            }
            // Handles the reply, then moves to its parent and repeats, so a chain of replies is
            // processed in one call; the loop ends when a reply has no parent.
            do {
                // The login sequence moves by reply type: RL (login result), then QS, PC, LG and
                // ML. Because body can be reassigned, several steps may run in the same pass, for
                // example RL to QS to PC.
                if(msgType == 667) {    //Process login conditions
                    if((key == 0) && (responseMsg != null)) {
                        // A status reply that is not a success is handled like a failed login
                        // reply.
                        if(body.equals("ST")) {
                            String code = responseMsg.getFirstString();
                            if(!Prefs.isSuccessCode(code)) {
                                body = "RL";
                            }
                        }
                        if(body.equals("RL")) {
                            String code = responseMsg.getFirstString();
                            boolean success = Prefs.isSuccessCode(code);
                            int codeVal = StringUtil.parseIntOr(code, 500);
                            String nonce = (String) responseMsg.getProperty("NO");
                            // Takes the challenge or error path when login failed, or, on the
                            // default network and network three, when a success reply also carries
                            // a nonce; any other success goes to the else branch that stores the
                            // screen name.
                            if(!success ||
                                   (((Prefs.isDefaultNetwork() || Prefs.isNetworkThree())) && (success &&
                                           !StringUtil.isEmpty(nonce)))) {
                                // Code 504 ends the session with stored values cleared and shows
                                // the described error.
                                if(codeVal == 504) {
                                    stop(true);
                                    String message;
                                    if((message = describeErrorString(code, (short) 1)) != null) {
                                        ui.showError(message, null);
                                    }
                                } else if((codeVal == 401) || (codeVal == 200)) {
                                    String digestMethod = (String) responseMsg.getProperty("DI");
                                    if((digestMethod != null) && "MD5".equals(digestMethod.toUpperCase())) {    //MD5 is all we support
                                        String passwordMD5 = HashUtil.toHex(password);
                                        String md5Part1 = HashUtil.md5Hex(nonce + password +
                                                                          "AOL Instant Messenger (SM)");
                                        String md5Part2 = HashUtil.md5Hex(nonce + passwordMD5 +
                                                                          "AOL Instant Messenger (SM)");
                                        String md5Part3 = HashUtil.md5Hex(nonce + Prefs.getString((short) 134)
                                                + "YOUR_CLIENT_SECRET");
                                        StringBuffer authString = new StringBuffer();
                                        authString.append(md5Part1);
                                        authString.append(md5Part2);
                                        authString.append(md5Part3);
                                        ui.setInputText(30, Strings.getString(1054));
                                        sendLogin(Prefs.getString((short) 101),
                                                  "", new String[0],
                                                  authString.toString(),
                                                  Prefs.getString((short) 29),
                                                  this, 667, true, false);
                                    } else {
                                        ui.showError("Unrecognized digestMethod in login challenge.", null);
                                    }
                                } else {
                                    // Other failures are acted on only when no screen name is
                                    // stored yet and the reply belongs to the most recent login
                                    // request; otherwise they are ignored.
                                    if(StringUtil.isEmpty(getScreenName()) &&
                                            ((lastRequestId != null)) && lastRequestId.equals(responseMsg.getName())) {
                                        stop(true);
                                        if(Prefs.getFlag((short) 124)) {
                                            Prefs.setFlag((short) 124, false);
                                        }
                                        String message;
                                        if((message = describeErrorString(code, (short) 1)) != null) {
                                            ui.showError(message, null);
                                        } else {
                                            ui.showError(Strings.getString(7), null);
                                            if(Prefs.getFlag((short) 124)) {
                                                Prefs.setFlag((short) 124, false);
                                            }
                                        }
                                    }
                                }
                            } else {
                                String screenName;
                                // A success reply without a value sets the state back to idle.
                                if((screenName = responseMsg.getValue()) != null) {
                                    Prefs.setString((short) 3, screenName);
                                    // State 20 is set before the cancellation check, so a
                                    // cancelled login still leaves the screen name stored and the
                                    // session marked signed on.
                                    state = 20;
                                    if(loginCancelled) {
                                        loginCancelled = false;
                                        return;
                                    }
                                    int loginmode;
                                    // Login modes 1 and 2 switch refresh timing to the shorter
                                    // table through preference 32.
                                    if(((loginmode = Prefs.getInt((short) 105)) == 1) || (loginmode == 2)) {
                                        Prefs.setInt((short) 32, 1);
                                    }
                                    storeInterval(responseMsg.getProperty("KA"));
                                    markActivity();
                                    // With flag 110 set the QS step runs in this same pass;
                                    // otherwise a user-list request is sent and its reply
                                    // continues the sequence.
                                    if(Prefs.getFlag((short) 110)) {
                                        body = "QS";
                                        ui.setInputText(30, Strings.getString(1055));
                                    } else {
                                        ui.setInputText(30, Strings.getString(1056));
                                        requestUserList(this, 667, true);
                                    }
                                } else {
                                    state = 0;
                                }
                            }
                            // On network one the account's own details are fetched with type 674,
                            // whose handler stores its AI value for later profile updates.
                            if(Prefs.isNetworkOne()) {
                                fetchContacts(Prefs.getString((short) 101), null, this, 674, false);
                            }
                        }
                        int loginmode = Prefs.getInt((short) 105);
                        // The block list is requested when preference 32 is 1 and preference 120
                        // is nonzero, or when either bit check passes in login mode 1; otherwise
                        // the sequence moves on to PC at once.
                        if(body.equals("QS")) {
                            int numberOfTries = Prefs.getInt((short) 120);
                            if(((Prefs.getInt((short) 32) == 1) && !(numberOfTries == 0)) ||
                                    (((Prefs.isBitOneSet()) || (Prefs.isBitTwoSet())) &&
                                     (loginmode == 1))) {
                                requestBlockList(this, 667, true);
                            } else {
                                body = "PC";
                            }
                            ui.setInputText(50, Strings.getString(1055));
                        }
                        // The AP property in login mode 1 with preference 123 nonzero may set
                        // preferences 5, 6 and 34. Stored values are then cleared, which drops the
                        // contact list and token, so the LG step can rebuild them.
                        if(body.equals("PC")) {
                            Object autopause;
                            if(((loginmode == 1) && (Prefs.getInt((short) 123) != 0)) && (((autopause = responseMsg.getProperty("AP")) != null))) {
                                applySettings(autopause);
                            }
                            clearStoredValues();
                            requestContactStatusOld(this, 667, true);
                            this.ui.setInputText(60, Strings.getString(1057));
                        }
                        // Builds the account's address list: a DC address wins and is also stored
                        // as the token in preference 109; otherwise CL gives either one address or
                        // the first element of a list. The addresses are joined into preference 4,
                        // and one nick-list request per address is sent to load its contacts.
                        if(body.equals("LG")) {
                            if(!Prefs.getFlag((short) 14)) {
                                this.ui.setInputText(70, Strings.getString(1057));
                            }
                            lowCountWarned = false;
                            Object contactList;
                            Vector contactVec = new Vector();
                            loginToken = null;
                            if((contactList = responseMsg.getProperty("DC")) != null) {
                                Prefs.setAddressFlags((String) contactList);
                                loginToken = Prefs.normalizeAddress((String) contactList);
                                contactVec.addElement(loginToken);
                                Prefs.setString((short) 109, loginToken);
                            } else if((contactList = responseMsg.getProperty("CL")) != null) {
                                String originalToken = null;
                                if(contactList instanceof String) {
                                    originalToken = (String) contactList;
                                    if(loginToken != null) {
                                        if(!Prefs.normalizeAddress((String) contactList).equals(loginToken)) {
                                            contactVec.addElement(Prefs.normalizeAddress((
                                                    (String) contactList)));
                                        }
                                    } else {
                                        contactVec.addElement(Prefs.normalizeAddress((String) contactList));
                                    }
                                } else if(contactList instanceof Vector) {
                                    String normalContact;
                                    String rawContact;
                                    int contactLength;
                                    if((contactLength = ((Vector) contactList).size()) > 0) {
                                        contactLength = 1;    //only the first entry is used
                                    }
                                    for(int ctLoop = 0; ctLoop < contactLength; ctLoop++) {
                                        rawContact = (String) (((Vector) contactList).elementAt(ctLoop));
                                        if(ctLoop == 0) {
                                            originalToken = rawContact;
                                        }
                                        normalContact = Prefs.normalizeAddress(rawContact);
                                        if(loginToken != null) {
                                            if(!normalContact.equals(loginToken)) {
                                                contactVec.addElement(normalContact);
                                            }
                                        } else {
                                            contactVec.addElement(normalContact);
                                        }
                                    }
                                }
                                if((loginToken == null) && (originalToken != null)) {    //get address flags from first element
                                    Prefs.setAddressFlags(originalToken);
                                }
                            }
                            // With no address at all one is generated, its address flags set, and
                            // a type 14 request sent with no listener; it then becomes the only
                            // address.
                            if(contactVec.isEmpty()) {    //generate an address
                                String tmpAddressString = Prefs.generateName("vip", true);
                                Prefs.setAddressFlags(tmpAddressString);
                                requestRemove(tmpAddressString, null, 667, false);
                                contactVec.addElement(Prefs.normalizeAddress(tmpAddressString));
                            }
                            // The first address becomes the token; the loop's update clause
                            // appends each address to the buffer after it is read.
                            loginToken = (String) contactVec.elementAt(0);
                            StringBuffer normalAddr = new StringBuffer();
                            String addr;
                            for(Enumeration contactEnum = contactVec.elements();
                                    contactEnum.hasMoreElements(); StringUtil.appendOptional(normalAddr, addr, false)) {
                                addr = (String) contactEnum.nextElement();
                            }
                            Prefs.setString((short) 4, normalAddr.toString());
                            contacts = ContactList.open(Prefs.getString((short) 101));
                            handleMap = new Hashtable();
                            // The hash returned by send is stored against each address, so the ML
                            // reply whose name hashes to the same value is filed under that
                            // address.
                            for(int ctloop = 0; ctloop < contactVec.size(); ctloop++) {
                                String contactToken = (String) contactVec.elementAt(ctloop);
                                contacts.addList(contactToken);
                                int handle = sendNickList("", contactToken, "", "", this, 667, true);
                                handleMap.put(new Integer(handle), contactToken);
                            }
                            //now get options screen
                            if(ui.optionsScreen == null) {
                                ui.optionsScreen = new OptionsScreen(ui, context);
                            }
                            reportProgress(Prefs.getInt((short) 34), true);
                            // A type 20 keep-alive request is sent and the state becomes online
                            // before the profile and contact requests go out, so the refresh below
                            // passes its online check.
                            requestKeepAlive(this, 0, false);
                            state = 30;    //CONNECTED
                            // Unless flag 111 is set, an AVAILABLE profile is sent tagged 672,
                            // whose failure branch resends it with the stored AI value.
                            if(!(Prefs.getFlag((short) 111))) {
                                sendProfile("", "AVAILABLE", "", null, null, false, null, true, true, true, this,
                                            672, false);
                            }
                            Prefs.setInt((short) 7, 0);
                            password = null;    //clear password
                            // With flag 135 a type 16 update covering every contact replaces the
                            // normal refresh.
                            if(Prefs.getFlag((short) 135)) {
                                sendGroupUpdate(null, contacts.getAllNames(), null, 0, false);
                            } else {
                                refreshContactList();
                            }
                            if(isPollingEnabled()) {
                                context.applyInterval(Prefs.getInt((short) 27));
                            }
                        }
                        // Each ML reply fills one address's contacts and advances progress from 70
                        // toward 100.
                        if(body.equals("ML")) {
                            if(contacts == null) {
                                contacts = ContactList.open(Prefs.getString((short) 101));
                            }
                            if(contacts.getCount() <= 2) {
                                if(!lowCountWarned) {
                                    this.ui.setInputText(100, Strings.getString(1058));
                                    lowCountWarned = true;
                                }
                            } else {
                                // Progress is 70 plus the used share of 30: with capacity 100 and
                                // a count of 40 this gives 70 + (60 × 30) / 100 = 88.
                                int percentComplete = (((contacts.capacity - contacts.getCount()) * 30) / contacts.capacity);
                                this.ui.setInputText(70 + percentComplete, Strings.getString(1057));
                                lowCountWarned = false;
                            }
                            String code = responseMsg.getFirstString();
                            boolean success = Prefs.isSuccessCode(code);
                            String groupName = "";
                            // A reply whose name hash was not stored by the LG step is treated as
                            // a failure, so its contacts are not added.
                            int handle = responseMsg.getName().hashCode();
                            if(handleMap.containsKey(new Integer(handle))) {
                                groupName = (String) handleMap.get(new Integer(handle));
                            } else {
                                success = false;
                            }
                            if(success) {
                                try {
                                    // UN entries are either a plain id or a pair of display name
                                    // and id; they are read from last to first.
                                    Vector contactVec = (Vector) (responseMsg.getProperty("UN"));
                                    Object userId;
                                    String friendlyName;
                                    String rawUserid;
                                    for(int i = contactVec.size(); i != 0; i--) {
                                        if((userId = (contactVec.elementAt(i - 1))) instanceof String) {
                                            friendlyName = rawUserid = (String) userId;
                                        } else {
                                            friendlyName = (String) ((Vector) userId).elementAt(0);
                                            rawUserid = (String) ((Vector) userId).elementAt(1);
                                        }
                                        rawUserid = Prefs.normalizeUserId(rawUserid);
                                        // Display names with the "wv:" prefix are replaced by the
                                        // account name for the rest of the id.
                                        if((friendlyName != null) && (friendlyName.startsWith("wv:"))) {
                                            friendlyName = Prefs.getAccountName(Prefs.stripPrefix(friendlyName));
                                        }
                                        //get normal address if on same network
                                        if(Prefs.isSpecialNetwork()) {
                                            String domain = Prefs.getDomain(rawUserid);
                                            if(domain.startsWith("yahoo.")) {
                                                rawUserid = Prefs.getUserPart(rawUserid);
                                            }
                                        } else if(Prefs.isDefaultNetwork()) {
                                            String domain = Prefs.getDomain(rawUserid);
                                            if(domain.startsWith("aol.com") ||
                                                    domain.startsWith("aim.com")) {
                                                rawUserid = Prefs.getUserPart(rawUserid);
                                            }
                                        }
                                        // An empty id or one already in this address's group
                                        // raises an error alert instead of being added.
                                        if((rawUserid.equals("")) || (contacts.existsIn(rawUserid, groupName))) {
                                            if(rawUserid.equals("")) {
                                                AppUi.showAlert(Strings.getString(1010), AlertType.ERROR);
                                            } else {
                                                AppUi.showAlert(Strings.getString(1012), AlertType.ERROR);
                                            }
                                        } else {
                                            contacts.addContact(rawUserid, groupName);
                                            contacts.setNickname(rawUserid, friendlyName);
                                        }
                                    }    //end loop over each contact
                                } catch(Exception e) {
                                    Object contactObj;
                                    String singleUserId;
                                    if(((contactObj = responseMsg.getProperty("UN")) != null) && ((contactObj instanceof String))) {
                                        singleUserId = Prefs.normalizeUserId((String) contactObj);
                                        //get normal address if on same network
                                        if(Prefs.isSpecialNetwork()) {
                                            String domain = Prefs.getDomain(singleUserId);
                                            if(domain.startsWith("yahoo.")) {
                                                singleUserId = Prefs.getUserPart(singleUserId);
                                            }
                                        } else if(Prefs.isDefaultNetwork()) {
                                            String domain = Prefs.getDomain(singleUserId);
                                            if(domain.startsWith("aol.com") ||
                                                    domain.startsWith("aim.com")) {
                                                singleUserId = Prefs.getUserPart(singleUserId);
                                            }
                                        }
                                        if(singleUserId.equals("") || (contacts.existsIn(singleUserId, groupName))) {
                                            if(singleUserId.equals("")) {
                                                AppUi.showAlert(Strings.getString(1010), AlertType.ERROR);
                                            } else {
                                                AppUi.showAlert(Strings.getString(1012), AlertType.ERROR);
                                            }
                                        } else {
                                            contacts.addContact(singleUserId, groupName);
                                            contacts.setNickname(singleUserId, singleUserId);
                                        }
                                    }
                                }
                                // When the list still needs syncing after loading it is saved and
                                // disconnect writes it to storage; outside reconnect mode the UI
                                // releases resources.
                                contacts.finishLoad();
                                if(contacts.needsSync()) {
                                    contacts.save();
                                    disconnect();
                                }
                                Prefs.flush();
                                Prefs.getInt((short) 106);
                                if(contacts.needsSync() && !Prefs.getFlag((short) 14)) {
                                    ui.releaseResources();
                                }
                            }
                        }    //end handle ML
                    } else {
                        // A transport failure or a missing reply during login stops the session
                        // with stored values cleared and clears flag 124.
                        stop(true);
                        ui.showError(Strings.getString(7), null);
                        if(Prefs.getFlag((short) 124)) {
                            Prefs.setFlag((short) 124, false);
                        }
                    }
                } else if(msgType == 674) {    //account info reply (just for AI)
                    // Reads the first PR entry's detail list and stores the first AI value in
                    // preference 138 when it is not empty.
                    Vector basicInfo;
                    if((basicInfo = (Vector) responseMsg.getProperty("PR")) != null) {
                        Vector nextAttrib = (Vector) basicInfo.elementAt(0);
                        Vector statusInfo = (Vector) nextAttrib.elementAt(1);
                        String statusCode;
                        int statusNums = statusInfo.size();
                        for(int ai = 0; ai < statusNums; ai++) {
                            if((((Vector) statusInfo.elementAt(ai)).elementAt(0)).equals("AI")) {
                                if(!StringUtil.isEmpty(statusCode = (String) (((Vector) statusInfo.elementAt(ai)).elementAt(1)))) {
                                    Prefs.setString((short) 138, statusCode);
                                }
                                break;
                            }
                        }
                    }
                } else if((msgType == 670) || (msgType == 671)) {
                    // Refresh replies: a successful BG reply goes through processMessage, any
                    // other success updates contacts. A failure code clears initialState, and a
                    // transport failure raises an alert only for type 670.
                    if(key == 0) {
                        if(Prefs.isSuccessCode(cmdCode = responseMsg.getFirstString())) {
                            if("BG".equals(responseMsg.type)) {    //group
                                processMessage(responseMsg);
                            } else {
                                if(updateContact(responseMsg)) {    //only if necessary
                                    contacts.save();
                                }
                            }
                        } else {
                            if(initialState) {
                                initialState = false;
                            }
                        }
                    } else {
                        if(msgType == 670) {
                            AppUi.showAlert(Strings.getString(9), AlertType.ERROR);
                        }
                    }
                } else if(msgType == 673) {
                    // Every path in this branch clears waitingForContacts and returns, so the
                    // parent chain is not walked; only a successful PG reply with key 0 shows the
                    // current screen, and anything else stops the session.
                    if((waitingForContacts) && (responseMsg != null) && responseMsg.type.equals("PG")) {
                        boolean update;
                        if(update = updateContact(responseMsg)) {    //only if necessary
                            contacts.save();
                        }
                        ui.setInputText(100, Strings.getString(1092));
                        if((key == 0) && (Prefs.isSuccessCode(cmdCode = responseMsg.getFirstString()))) {
                            AppUi.state = 3;
                            DisplayManager.show(ui.createCurrentScreen());
                            waitingForContacts = false;
                            return;
                        } else {
                            stop(true);
                            waitingForContacts = false;
                            ui.showDialog(Strings.getString(7), -1);
                            if(Prefs.getFlag((short) 124)) {
                                Prefs.setFlag((short) 124, false);
                            }
                            return;
                        }
                    } else {
                        stop(true);
                        waitingForContacts = false;
                        ui.showDialog(Strings.getString(7), -1);
                        if(Prefs.getFlag((short) 124)) {
                            Prefs.setFlag((short) 124, false);
                        }
                        return;
                    }
                } else if(msgType == 672) {
                    // A failed profile reply resends the profile with the AI value from preference
                    // 138 and no listener, so the retry's reply is not handled here.
                    if(key == 0) {
                        if(Prefs.isSuccessCode(cmdCode = responseMsg.getFirstString())) {
                            //do nothing
                        } else {
                            if(initialState) {
                                initialState = false;
                            }
                            sendProfile("", "AVAILABLE", Prefs.getString((short) 138), "", null, false, null,
                                        false, false, false, null, 0, false);
                        }
                    }
                } else if((msgType == 0) || (msgType == 666)) {
                    // Generic replies, including the info requests tagged 666, go through the
                    // batching path.
                    if(responseMsg != null) {
                        processMessage(responseMsg);
                    }
                } else if((msgType == 668) || (msgType == 669)) {
                    // DI, ST or missing replies finish progress and reset the UI; only 669 passes
                    // true to resetState.
                    if((responseMsg != null) &&
                            (("DI".equals(responseMsg.type)) || "ST".equals(responseMsg.type))) {
                        this.ui.setInputText(100, Strings.getString(1061));
                        ui.resetState(msgType == 669);
                    } else if((responseMsg == null)) {
                        this.ui.setInputText(100, Strings.getString(1061));
                        ui.resetState(msgType == 669);
                    }
                } else if(msgType == 3) {
                    // Replies to sent instant messages. Without a reply message, a key above
                    // 200202 carries the request handle as key minus 200202 (a key of 200250 gives
                    // handle "48") and is then treated as code 200202.
                    String userId = null;
                    String uidHandle = null;
                    if(responseMsg != null) {
                        uidHandle = responseMsg.getName();
                    } else if(key > 200202) {
                        uidHandle = Integer.toString(key - 200202);
                        key = 200202;
                    }
                    // The recipient is looked up by the reply name or derived handle and removed
                    // from the table in the same step.
                    if((uidHandle != null) && (pendingNames.containsKey(uidHandle))) {
                        userId = (String) pendingNames.remove(uidHandle);    //keep table neat
                    }
                    if(key == 200202) {
                        Notifier.joinChannel(userId, Strings.getString(8), "", (short) 3);
                    } else {
                        String resultOfSend = (thisMsg != null) ? responseMsg.getFirstString() : null;
                        String message;
                        // On failure the code is described with error type 3 and posted to the
                        // recipient's conversation when the text is not empty.
                        if((userId != null) &&
                                ((resultOfSend == null) || (!Prefs.isSuccessCode(
                                        resultOfSend)))) {        //failure - post error message to the conversation
                            if((((message = describeErrorString(resultOfSend, (short) msgType))) != null)) {
                                if(!message.equals("")) {
                                    Notifier.joinChannel(userId, message, "", (short) 3);
                                }
                            }
                        }
                    }
                } else {
                    // For any other type, a successful AK reply may update the keep-alive
                    // interval.
                    if((key == 0) && (thisMsg != null) && (responseMsg.type.equals("AK"))) {
                        storeInterval(responseMsg.getProperty("KA"));
                    }    //end AK handling
                }
                // A dirty reply triggers a fresh info request for the signed-on user.
                if((responseMsg != null) && (responseMsg.dirty)) {
                    requestInfo(getScreenName(), this, 666, false);
                }
                //activate next event
                if(responseMsg != null) {
                    ErrorInfo newRoot;
                    if((newRoot = responseMsg.getParent()) != null) {
                        body = newRoot.type;
                        cmdCodestr = newRoot.getFirstString();
                    }
                    // Outside reconnect mode a parent that reports isNamed(false) is handled as a
                    // generic reply (type 0) on the next pass.
                    if(newRoot != null && newRoot.isNamed(false)) {
                        if(!Prefs.getFlag((short) 14)) {
                            msgType = 0;
                        }
                    }
                    responseMsg = newRoot;
                }
            } while(responseMsg != null);
        } catch(Exception e) {
            // An exception during login stops the session and shows the error dialog; exceptions
            // in other branches are swallowed.
            if(msgType == 667) {
                stop(true);
                ui.showDialog(Strings.getString(7), -1);
                if(Prefs.getFlag((short) 124)) {
                    Prefs.setFlag((short) 124, false);
                }
            }
        }
    }

    /**
     * Status notices from the queue are accepted and not used.
     */
    public final void onStatus(String text, int direction) {
    }

    /**
     * Process the option values sent with the login response.
     * @param value properties vector.
     */
    private void applySettings(Object value) {
        // Reads a list of [name, value] pairs: TA sets preference 5 and TP preference 6 when
        // non-empty, and SC gives one code or a list of codes. ST adds bit 1 to the mask when
        // Prefs.isBitOneSet is true, SS adds bit 2 when isBitTwoSet is true, so SC ["ST", "SS"]
        // with both checks true gives mask 3. A nonzero mask is reported and stored in preference
        // 34; entries of any other shape are skipped.
        int mask = 0;
        if(value instanceof Vector) {
            Object element;
            Vector pvalues;
            for(int i = 0; i < ((Vector) value).size(); i++) {
                if(((element = ((Vector) value).elementAt(i)) instanceof Vector) &&
                        (((pvalues = (Vector) element).size() == 2)) &&
                        (pvalues.elementAt(0) instanceof String)) {
                    String property = (String) pvalues.elementAt(0);
                    if(property.equals("TA")) {
                        if((pvalues.elementAt(1) instanceof String) &&
                                (((String) pvalues.elementAt(1)).length() > 0)) {
                            Prefs.setString((short) 5, (String) pvalues.elementAt(1));
                        }
                    } else if(property.equals("TP")) {
                        if((pvalues.elementAt(1) instanceof String) &&
                                (((String) pvalues.elementAt(1)).length() > 0)) {
                            Prefs.setString((short) 6, (String) pvalues.elementAt(1));
                        }
                    } else if(property.equals("SC")) {
                        Vector values = null;
                        if((pvalues.elementAt(1) instanceof String) &&
                                (((String) pvalues.elementAt(1)).length() > 0)) {
                            values = new Vector();
                            values.addElement(pvalues.elementAt(1));
                        } else if(pvalues.elementAt(1) instanceof Vector) {
                            values = (Vector) pvalues.elementAt(1);
                        }
                        int vsize;
                        String code;
                        if(values != null) {
                            vsize = values.size();
                            for(int j = 0; j < vsize; j++) {
                                if(values.elementAt(j) instanceof String) {
                                    code = (String) values.elementAt(j);
                                    if(("ST".equals(code)) && (Prefs.isBitOneSet())) {
                                        mask |= 1;
                                    }
                                    if(("SS".equals(code)) && (Prefs.isBitTwoSet())) {
                                        mask |= 2;
                                    }
                                }
                            }
                        }
                    }    //end explicit code handling
                }    //end recognized vector (or section) handling
            } //end for each section
        } //end section is a vector
        if(mask != 0) {
            if(ui.optionsScreen == null) {
                ui.optionsScreen = new OptionsScreen(ui, context);
            }
            reportProgress(mask, true);
            Prefs.setInt((short) 34, mask);
        }
    }

    /**
     * Passes the values for the specified mode to the options screen.
     * @param bitVector the values that were reported by the server
     * @param notify true to include the stored code text, otherwise false.
     */
    private void reportProgress(int bitVector, boolean notify) {
        // Mask 1 passes the code text from preference 5 and preference 6 parsed as an int, which
        // throws NumberFormatException to the caller when that text is not numeric. Mask 2 passes
        // a fixed value; any other mask passes an empty code and 0. The options screen must
        // already exist.
        String eCode = "";
        int percentage = 0;
        if(bitVector == 1) {
            eCode = Prefs.getString((short) 5);
            percentage = Integer.parseInt(Prefs.getString((short) 6));
        } else if(bitVector == 2) {
            percentage = 3716;
        }
        if(notify) {
            ui.optionsScreen.notifyStatus(bitVector, getScreenName(), eCode, percentage);
            return;
        }
        ui.optionsScreen.updateStatus(bitVector, getScreenName(), percentage);
    }

    /**
     * Convert error string from server to localized value.
     * @param errorString server-specified error code.
     * @return null if this could not be found or error text if it could be.
     */
    private String describeErrorString(String errorString, short errorType) {
        return buildErrorText(StringUtil.parseIntOr(errorString, -1), null, errorType);
    }

    public final String describeErrorStringWith(String errorString, String params, short errorType) {
        // Empty text gives null without parsing; the parameters are passed on for formatting.
        if(StringUtil.isEmpty(errorString)) {
            return null;
        }
        return buildErrorText(StringUtil.parseIntOr(errorString, -1), params, errorType);
    }

    public final String describeErrorCode(int errorCode, short errorType) {
        return buildErrorText(errorCode, null, errorType);
    }


    /**
     * Translate basic server-specified response codes to meaningful values.
     * @param code The code used as a lookup.
     * @param errorType The type of error handler to use.
     * @param params optional parameters for formatting string.
     * @return String The localized string if present, otherwise null.
     */
    private static String buildErrorText(int code, String params, short errorType) {
        // Type-specific texts are chosen first (1 during login, 3 for sent messages, with 2 also
        // handled), then the shared table. Negative and unlisted codes give null: for example 409
        // with type 1 gives string 1011, while 409 with any other type gives null.
        if(code < 0) {
            return null;
        }
        String remapped = null;
        //remap to specialized string here if necessary
        if(errorType == 1) {
            switch(code) {
                case 402:
                    remapped = Strings.getString(1011);
                    break;
                case 409:
                case 531:
                    remapped = Strings.getString(1011);
                    break;
                default:        //do nothing
            }
        } else if(errorType == 2) {
            if(code == 403) {
                remapped = Strings.getString(1009);
            } else if(code == 531) {
                remapped = Strings.getString(1010);
            }
        } else if(errorType == 3) {
            if(code == 531) {
                remapped = Strings.getString(1087);
            } else if(code == 533) {
                remapped = Strings.getString(54);
            }
        }    //end remapping
        if(remapped == null) {    //remap if not already handled
            switch(code) {
                case 400:
                case 402:
                case 404:
                case 408:
                case 410:
                case 420:
                case 422: {
                    remapped = Strings.getString(79);
                    break;
                }
                case 401:
                case 403:
                case 405:
                case 415:
                case 501:
                case 503: {
                    remapped = Strings.getString(81);
                    break;
                }
                case 423:
                case 424:
                case 425:
                case 426:
                case 432:
                case 500: {
                    remapped = Strings.getString(80);
                    break;
                }
                case 504: {
                    remapped = Strings.getString(82);
                    break;
                }
                case 505:
                case 516:
                case 531: {
                    // These entries pass the code and the optional parameters to the localized
                    // text for formatting.
                    remapped = Strings.getString(1010, new String[]{String.valueOf(code), params});
                    break;
                }
                case 506:
                case 507:
                case 521:
                case 522:
                case 902:
                case 903: {
                    remapped = Strings.getString(1062, new String[]{String.valueOf(code), params});
                    break;
                }
                case 533: {
                    remapped = Strings.getString(1065, new String[]{String.valueOf(code), params});
                    break;
                }
                case 540: {
                    remapped = Strings.getString(9, new String[]{String.valueOf(code), params});
                    break;
                }
                case 600:
                case 604: {
                    remapped = Strings.getString(63, new String[]{String.valueOf(code), params});
                    break;
                }
                case 601: {
                    remapped = Strings.getString(1063, new String[]{String.valueOf(code), params});
                    break;
                }
                case 701: {
                    remapped = Strings.getString(1096, new String[]{params});
                    break;
                }
                case 753: {
                    remapped = Strings.getString(1095);
                    break;
                }
                case 754: {
                    remapped = Strings.getString(83);
                    break;
                }
                case 802:
                case 803:
                case 804:
                case 805:
                case 816: {
                    remapped = Strings.getString(1062, new String[]{String.valueOf(code), params});
                    break;
                }
                case 811: {
                    remapped = Strings.getString(1064, new String[]{String.valueOf(code), params});
                    break;
                }
                case 817:
                case 823: {
                    remapped = Strings.getString(64, new String[]{String.valueOf(code), params});
                    break;
                }
                default: {    //do nothing
                }

            }
        }
        return remapped;
    }

    /**
     * Synchronized so the flag can be polled from another thread while onResult changes it.
     */
    public final synchronized boolean isContactsPending() {
        return waitingForContacts;
    }

    /**
     * Type 0 request carrying one display name; used after PN and PR replies with no listener.
     */
    private int sendNameRequest(String displayName, ItemListener aui, int refValue,
                                boolean userDriven) {
        Request request =
                new Request((short) 0, new String[]{displayName}, null, null, null);
        return send(request, aui, refValue, userDriven);
    }

    /**
     * Type 1 request with handle, password, nonce and keep-alive interval plus the digest methods;
     * its key is recorded so onResult can tell whether a failed reply belongs to this attempt. The
     * last argument is passed on as the userDriven value.
     */
    private int sendLogin(String handle, String password, String[] digestMethods, String nonce,
                          String keepAliveInterval, ItemListener aui, int refValue, boolean userDriven,
                          boolean batchSet) {
        Request loginReq =
                new Request((short) 1, new String[]{handle, password, nonce, keepAliveInterval}, null, null,
                            new Object[]{digestMethods});
        lastRequestId = loginReq.key;
        return send(new Request[]{loginReq}, aui, refValue, batchSet);
    }

    /**
     * Type 3 request carrying one name and a single boolean.
     */
    public final int setStatus(String status, boolean pending, ItemListener aui, int refValue,
                               boolean userDriven) {
        Request sstatReq =
                new Request((short) 3, new String[]{status}, null, new boolean[]{pending}, null);
        return send(sstatReq, aui, refValue, userDriven);
    }

    /**
     * Type 4 request with no arguments, sent in the PC login step.
     */
    private int requestContactStatusOld(ItemListener aui, int refValue, boolean userDriven) {
        Request sessionStatusReq =
                new Request((short) 4, null, null, null, null);
        return send(sessionStatusReq, aui, refValue, userDriven);
    }

    /**
     * Type 5 request; send keeps at most one of these queued per listener.
     */
    private int requestStatus(String status, ItemListener aui, int refValue,
                              boolean userDriven) {
        Request keepAliveReq =
                new Request((short) 5, new String[]{status}, null, null,
                            null);
        return send(keepAliveReq, aui, refValue, userDriven);
    }

    /**
     * Requests information for the user that is signed on to this screen.
     */
    public final void pollFromGroup() {
        // Replies are tagged 666 and go through processMessage.
        requestInfo(getScreenName(), this, 666, false);
    }

    /**
     * Type 6 request carrying the given name.
     */
    private int requestInfo(String status, ItemListener aui, int refValue,
                            boolean userDriven) {
        Request getInfoReq =
                new Request((short) 6, new String[]{status}, null, null,
                            null);
        return send(getInfoReq, aui, refValue, userDriven);
    }


    /**
     * Type 14 request with the formatted address; sent when the LG step generates an address.
     */
    private int requestRemove(String userID, ItemListener aui, int refValue, boolean userDriven) {
        Request allideReq =
                new Request((short) 14, new String[]{Prefs.formatAddress(userID)},
                            null, null, null);
        return send(allideReq, aui, refValue, userDriven);
    }
    /**
     * Type 7 request with no arguments, sent after a successful login unless the QS step is taken
     * directly.
     */
    private int requestUserList(ItemListener aui, int refValue, boolean userDriven) {

    Request getListReq =
            new Request((short) 7, null, null, null, null);
        return send(getListReq, aui, refValue, userDriven);
    }

    /**
     * Type 8 request with no arguments, sent in the QS step.
     */
    private int requestBlockList(ItemListener aui, int refValue, boolean userDriven) {
        Request getBlockReq =
                new Request((short) 8, null, null, null, null);
        return send(getBlockReq, aui, refValue, userDriven);
    }

    /** Adds a contact to the server list. */
    public final int addToNickList(String groupName, String contact, String nickName,
                                   ItemListener aui, int refValue, boolean userDriven) {
        // The first argument is formatted here, and sendNickList formats it once more as the list
        // type.
        return sendNickList("AddNickList", Prefs.formatAddress(groupName), contact, nickName, aui, refValue,
                            userDriven);
    }

    /** Removes a contact from the server list. */
    private int removeFromNickList(String groupName, String contact, String nickName,
                                   ItemListener aui, int refValue, boolean userDriven) {
        return sendNickList("RemoveNickList", Prefs.formatAddress(groupName), contact, nickName, aui, refValue,
                            userDriven);
    }

    /** Sends contact list update to server. */
    private int sendNickList(String operation, String listType, String userGroup, String
                             contact, ItemListener aui, int refValue, boolean userDriven) {
        Request rlReq = new Request((short) 13, new String[]{operation,
                                    Prefs.formatAddress(listType), userGroup, contact},
                                    null, null, null);
        return send(rlReq, aui, refValue, userDriven);
    }

    /**
     * Type 15 request with six text fields and four flags, in the order of the parameters.
     */
    public final int sendProfile(String locale, String timeZone, String serverPref, String phoneNumber,
                                 String profileInfo, boolean emailOnChange, String emailAddress,
                                 boolean sleepHours, boolean officeHours, boolean activityTimer,
                                 ItemListener aui, int refValue, boolean userDriven) {
        Request profReq =
                new Request((short) 15, new String[]{locale, timeZone, serverPref,
                                    phoneNumber, profileInfo, emailAddress},
                                    null, new boolean[]{emailOnChange, sleepHours, officeHours,
                                                        activityTimer}, null);
        return send(profReq, aui, refValue, userDriven);
    }

    /**
     * Type 16 request with a group name and the normalised contact ids; null contacts stay null.
     */
    public final int sendGroupUpdate(String groupName, String[] contacts, ItemListener aui, int refValue,
                                     boolean userDriven) {
        Request move =
                new Request((short) 16, new String[]{groupName}, null, null, new Object[]{normalizeNames(contacts)});
        return send(move, aui, refValue, userDriven);
    }

    /**
     * Type 17 request laid out like the type 16 one.
     */
    private int sendGroupDelete(String groupName, String[] contacts, ItemListener aui, int refValue,
                                boolean userDriven) {
        Request groupMoveReq =
                new Request((short) 17, new String[]{groupName}, null, null,
                            new Object[]{normalizeNames(contacts)});
        return send(groupMoveReq, aui, refValue, userDriven);
    }

    /**
     * Type 18 request with a group name and normalised names; refreshes use it with a null group.
     */
    private int fetchContacts(String groupName, String[] contacts, ItemListener aui, int refValue,
                              boolean userDriven) {
        Request renameReq =
                new Request((short) 18, new String[]{groupName}, null, null,
                            new Object[]{normalizeNames(contacts)});
        return send(renameReq, aui, refValue, userDriven);
    }

    /**
     * Type 19 request; only when sent with reference 3 is the recipient kept under the request
     * key, so the type 3 reply branch can post failures to the right conversation.
     */
    public final int sendInstantMessage(String osName, String recipient, String textStatus,
                                        String textMsg, String msgCategory, ItemListener aui,
                                        int refValue, boolean userDriven) {
        Request iMessageReq = new Request((short) 19, new String[]{osName, recipient, textStatus,
                                          textMsg, msgCategory}, null, null,
                                          null);
        int result = send(iMessageReq, aui, refValue, userDriven);
        if(refValue == 3) {    //store message target so it can be looked up when the response comes back
            pendingNames.put(iMessageReq.key, recipient);
        }
        return result;
    }

    /**
     * Type 20 request with no arguments, sent when the LG step completes.
     */
    private int requestKeepAlive(ItemListener aui, int refValue, boolean userDriven) {
        Request keepAlive = new Request((short) 20, null, null, null, null);
        return send(keepAlive, aui, refValue, userDriven);
    }

    public final int requestContactDetails(String displayName, ItemListener aui, int refValue,
                                           boolean userDriven) {
        return requestWithFlags(true, true, displayName, aui, refValue, userDriven);
    }

    public final int requestContactSummary(String displayName, ItemListener aui, int refValue,
                                           boolean userDriven) {
        return requestWithFlags(true, false, displayName, aui, refValue, userDriven);
    }

    /**
     * Type 21 request carrying the name and two flags; the details form sets both, the summary
     * form only the first.
     */
    private final int requestWithFlags(boolean includeDirState, boolean includeFeatures, String displayName,
                                       ItemListener aui, int refValue, boolean userDriven) {
        Request detail = new Request((short) 21, new String[]{displayName}, null,
                                     new boolean[]{includeDirState, includeFeatures}, null);
        return send(detail, aui, refValue, userDriven);
    }

    /**
     * Type 22 request with two strings; send marks this type as needing an acknowledgement.
     */
    private int sendContactMove(String oldGroup, String newGroup, ItemListener aui, int refValue,
                                boolean userDriven) {
        Request moveReq = new Request((short) 22,
                                      new String[]{oldGroup, newGroup}, null, null,
                                      null);
        return send(moveReq, aui, refValue, userDriven);
    }

    /**
     * Polling counts as enabled when either the refresh flag 136 or the ping flag 137 is set.
     */
    private static boolean isPollingEnabled() {
        if(Prefs.getFlag((short) 136) || Prefs.getFlag((short) 137)) {
            return true;
        } else {
            return false;
        }
    }

    /** Runs the final cleanup on a separate thread. */
    public final void run() {
        if(ui.optionsScreen != null) {
            reportProgress(Prefs.getInt((short) 34), false);
        }
        queue.reset();
        synchronized(threadLock) {
            thread = null;
            threadLock.notify();
        }
    }

}
