/*
 * Runs one instant-messaging session for the active account. It logs in, loads the contact lists,
 * keeps the connection alive with polling or keep-alive requests, and turns server messages into
 * contact, presence and chat updates. Outgoing requests are built as ClientMessage objects and
 * passed through transmit to the shared TransportEngine, each with an int context that later picks
 * the branch in handleWVCallback. Results come back through onResult: some are handled at once,
 * the rest are parked in a per-session Vector in the static sessionQueues map and drained by the
 * ReceiveLoop thread in runReceiveLoop. The state field and the session id held in setting 151
 * decide what may be sent, and both are saved to the shared ChatList store so a later instance can
 * resume.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;

/**
 * Implements ResultCallback because transmit hands this object to every OutboundRequest it queues,
 * so each transport result comes back into onResult here.
 */
public final class WvSession implements ResultCallback
{
    /**
     * Passed to startReceiver by resetSession. ReceiveLoop.run enters its loop only when its
     * threadId equals engineId.
     */
    private static int engineType = 9;
    
    /**
     * Session phase. It is 0 when idle, 10 while a login request is out (isLoggingIn), 20 once a
     * session id has arrived and 30 once the lists are loaded (both count for isLoggedIn, only 30
     * for isOnline). resetSession sets 40 when the session id is kept, and logout sets 50 so
     * transmit still lets the logout request through.
     */
    private int state = 0;
    /**
     * Maps a sent chat message's transaction id to its chat id. The entry is removed when the server
     * answers.
     */
    private Hashtable chatIds = new Hashtable();
    /**
     * Transaction id of the last login request, written by sendLogin and carried through saveState
     * and restoreState.
     */
    private String lastTransactionId = "";
    /**
     * The initial value is replaced from setting 100 in login2, or by the stored value in
     * restoreState, before sendLogin uses it.
     */
    private String challenge = "12345";
    /**
     * Record key in the shared store, taken from setting 0 each time state is saved or restored.
     */
    private String storeKey;
    /**
     * The scheduler's shared transport; every request from transmit is added to it, and
     * clearQueues(this) drops only this session's pending work.
     */
    private TransportEngine queue;
    /**
     * Thread that drains the current session's callback queue. startEngine creates it, stopEngine
     * stops and clears it, and onResult wakes it after queueing.
     */
    private ReceiveLoop engine;
    private static int engineId = 1;

    /**
     * Extra session values. resetSession clears them, and they are saved and restored with the
     * rest of the state.
     */
    private Hashtable attributes;
    /**
     * Cached screen name. Null means getScreenName reloads it from setting 108; clearSessionFields
     * and the start of the list handling reset it.
     */
    private String screenName;
    public ContactList contactList;
    /**
     * Holds two kinds of key. Group-list requests are stored as Integer transaction-id hashes
     * mapped to group names and read back by the ML branch. Callbacks from sendListEntry,
     * sendDeleteEntry and sendPrivacyRequest are stored under the transaction-id String and read
     * back in the context 0/666 branch of handleWVCallback.
     */
    private Hashtable pendingCallbacks = new Hashtable();
    private ImController ui;
    /**
     * Time of the last poll; sendPoll compares it with getPollInterval.
     */
    private static long lastPollMillis = 0;
    /**
     * Time of the last request sent. A value of 0 blocks sendKeepAliveIfDue until the first
     * touchKeepAlive.
     */
    private static long lastKeepAliveMillis = 0;
    /**
     * Time of the last presence request. A value of 0 stops refreshPresenceIfNeeded. A value of -1
     * sends checkTimers down the presence path once: the elapsed time becomes now + 1 ms, larger
     * than any int interval, and requestAllPresence then stores the real time.
     */
    private static long lastPresenceMillis = 0;
    /**
     * Set by login2 and cleared when a presence or status reply fails.
     */
    private boolean initialPresence = true;

    /**
     * Kept only through the login exchange because the digest branch of handleServerResponse needs
     * it; it is nulled once the lists are loaded.
     */
    private String password = null;
    /**
     * When set, requestPresence works outside state 30, and a reply with context 673 shows
     * reconnect progress or resets the session.
     */
    public boolean reconnecting = false;
    /**
     * Ensures the final progress message of the ML branch is shown once until a further list
     * resets the flag.
     */
    private boolean rosterWarned = false;
    private Scheduler scheduler = null;
    /**
     * Set by cancelLogin and checked when the session id arrives, so a cancel made while the login
     * request is still out takes effect on the reply.
     */
    private boolean cancelRequested = false;
    /**
     * These four Vectors are filled by prepareLists and passed as the last ClientMessage argument.
     * loginParams is for type 1, pendingLists for type 8, groupQueue for type 13 and presenceQueue
     * for type 18. They change only for the two services prepareLists tests.
     */
    private Vector loginParams = null;
    private Vector pendingLists = null;
    private Vector presenceQueue = null;
    private Vector groupQueue = null;
    
    /**
     * Static map from session id to a Vector whose element 0 is a Boolean flag and whose later
     * elements are QueueEntry objects waiting for runReceiveLoop. It is read and written under
     * lock, and saveQueues and loadQueues persist it.
     */
    private static Hashtable sessionQueues = null;
    /**
     * Guards sessionQueues between the transport thread in onResult and the ReceiveLoop thread.
     */
    private static final Object lock = new Object();
    
    /**
     * Static record store shared by all instances. It holds one six-string state record per
     * account key plus the "QUEUES" record.
     */
    private static ChatList store = null;
    
    
    /**
     * Screen arguments passed to MobileClient.dispatch when the logout reply arrives in
     * handleWVCallback.
     */
    private Object[] logoutArgs;
    
    /**
     * The order matters. The static map and store must exist before restoreState and loadQueues
     * write into them, and loadQueues must fill sessionQueues before startEngine begins draining
     * it. The last call starts a listener with mask 2, which setCirListenersFor gives port 3716
     * and an empty account and session id.
     */
    public WvSession(ImController ui , Scheduler scheduler)
    {
        this.ui = ui;
        this.queue = scheduler.transport;
        this.attributes = new Hashtable(5);
        this.scheduler = scheduler;
        if(sessionQueues == null)
        {
            sessionQueues = new Hashtable();
        }
        
        if(store == null)
        {
            store = new ChatList("SESSIONS",100000, 100000, false);
        }
        
        // Earlier state is restored only when a session id is still saved in setting 151.
        if(!StringUtil.isEmpty(NetworkConfig.getStringSetting((short) 151)))
        {
            NetworkConfig.getStringSetting((short) 151);
            restoreState();
        }
        
        loadQueues();
        startEngine();
        setCirListenersFor(2, true, "", "");
    }

    /**
     * Synchronized on the class. An empty or null result means no server session exists, and
     * onResult and handleServerResponse use exactly that test.
     */
    public static synchronized String getSessionId()
    {
        return NetworkConfig.getStringSetting((short) 151);
    }

    private boolean isLoggingIn()
    {
        return (state == 10);
    }

    public final boolean isLoggedIn()
    {
        return (state == 20 || state == 30);
    }

    /**
     * With null or the current account (setting 0), the result is true only in states 10, 20 and
     * 30. With any other account id, it is true when that account still has a non-empty session id
     * in setting 151. transmit calls it with null.
     */
    public final boolean isSessionActive2(String aImPsmSessionId)
    {
        if(aImPsmSessionId != null && !aImPsmSessionId.equals(NetworkConfig.getStringSetting((short) 0)))
        {
            if(aImPsmSessionId != null)
            {
                if(StringUtil.isEmpty(NetworkConfig.getStringSettingFor((short) 151, aImPsmSessionId)))
                {
                    return false;
                }
            }
            else if(state != 30 &&
                    state != 10 &&
                    state != 20)
            {
                return false;
            }
        }
        else if(state != 30 &&
                state != 10 &&
                state != 20)
        {
            return false;
        }
        
        return true;
    }

    public final boolean isOnline()
    {
        return (state == 30);
    }

    private boolean isInState(int value)
    {
        return (value == this.state);
    }
    
    /**
     * Saves settings, then the contact list, the session fields and the callback queues. Any
     * Throwable is only logged, so callers cannot tell whether the save succeeded.
     */
    public final synchronized void persistState()
    {
        try
        {
            Log.debug("Persisting the session information");
            
            System.gc();
            
            NetworkConfig.saveSettings();
            
            if(this.contactList != null)
            {
                this.contactList.save();
            }
            
            this.saveState();
            saveQueues();
        }
        catch(Throwable t)
        {
            Log.error("WVSession.persistState", t);
        }
    }

    /**
     * Starts a login. It resets the contact list and the transport, puts the session in state 10,
     * builds the service-specific login parameters and sends the type 1 request with context 667,
     * so the reply reaches handleServerResponse. That method then either repeats the request with
     * a digest or moves on to the list requests.
     */
    public final void login2(String password)
    {
        Log.debug("WVSession.buildAccount");
        try
        {
            // Chats are kept only when the first service check holds, setting 171 is non-zero and
            // isNameChanged reports no change against the login name that the end of this method
            // stores in setting 168.
            boolean hasDomainChanged = true;
            if(NetworkConfig.isYahooSelected()
                    && NetworkConfig.getIntSetting((short) 171) != 0)
            {
                hasDomainChanged = NetworkConfig.isNameChanged(NetworkConfig.getStringSetting((short) 168));
            }
            
            openContactList(hasDomainChanged);
            
            // Drops any requests this session still has in the transport before restarting it. A
            // failure in this block is logged and the login still goes ahead.
            queue.clearQueues(this);
            queue.start();
        }
        catch(Exception e)
        {
            Log.error("WVSession.STARTLOGIN()", e);
        }
        
        Log.debug(new StringBuffer().append("login(")
              .append(NetworkConfig.getStringSetting((short) 101)).append(", ")
              .append("***")
              .append(")").toString());
        // State 10 must be set before sendLogin, because transmit refuses requests unless
        // isSessionActive2(null) sees state 10, 20 or 30.
        this.state = 10;
        this.password = password;
        // For the service tested here, a stored login token in setting 143 (saved from an LT field
        // on an earlier login) or setting 147 makes the request carry an empty password.
        if(NetworkConfig.isAimSelected() && (!StringUtil.isEmpty(NetworkConfig.getStringSetting((short) 143)) ||
                !StringUtil.isEmpty(NetworkConfig.getStringSetting((short) 147))))
        {
            this.password = "";
        }
        this.cancelRequested = false;
        this.initialPresence = true;
        
        NetworkConfig.validateTransportSettings();
        
        // Setting 155 marks a logout in progress: transmit and handleWVCallback treat it that way.
        // Clearing it restores normal routing for the new login.
        NetworkConfig.setBooleanSetting((short) 155, false);
        
        Log.debug(new StringBuffer().append("*** Sending login request in ")
              .append((NetworkConfig.getIntSetting((short) 16) == 0)
                      ? "SMS"
                      : "HTTP").append(" mode.").toString());
        this.challenge = NetworkConfig.getStringSetting((short) 100);
        // Must run before sendLogin, which reads loginParams.
        initLists((short) 1);
        int status = 0;
        // When setting 142 is 1, the first request has no password and asks for the "MD5" digest.
        // A 401 or 200 reply then goes to the digest branch of handleServerResponse, which sends a
        // second login with the computed digest.
        if(NetworkConfig.getIntSetting((short) 142) == 1)
        {
            this.sendLogin(NetworkConfig.getStringSetting((short) 101),
                    "", 
                    this.challenge,
                    new String[]{ "MD5" }, 
                    "",
                    NetworkConfig.getStringSetting((short) 14), 
                    667, 
                    false );
        }
        else
        {
            this.sendLogin(NetworkConfig.getStringSetting((short) 101),
                    this.password, 
                    this.challenge,
                    new String[0],
                    "",
                    NetworkConfig.getStringSetting((short) 14), 
                    667, 
                    false );
        }
        
        // Stores this login name so the next login2 can ask isNameChanged whether the account
        // changed.
        NetworkConfig.setStringSetting((short) 168, NetworkConfig.getStringSetting((short) 101));
        
        this.ui.setProgress(10, MessageResources.formatMessage(1027, new String[]{NetworkConfig.getStringSetting((short) 101)}));
    }

    /**
     * A login that is still waiting for its reply is cancelled later through cancelRequested. When
     * the state is already 10, 20 or 30, the account query is also dispatched at once.
     */
    public final void cancelLogin()
    {
        Log.debug("WVSession.cancelLogin() called...");
        this.cancelRequested = true;
        if(isLoggingIn() || isLoggedIn())
        {
            Log.debug("WVSession.cancelLogin() Cancelling the login");
            MobileClient.instance.dispatch(MobileClient.instance.queryAccount(false , "", ""));
        }
    }
    
    /**
     * Returns true when no session needed ending and resetSession(true) already ran. Returns false
     * when a type 2 logout request was sent; its reply arrives with context 668, or 669 when
     * keepSession is set, and is handled in handleWVCallback.
     */
    public final boolean logout(boolean keepSession, Object[] nextScreen)
    {
        logoutArgs = nextScreen;
        
        Log.debug("logout - free resources...");
        
        this.queue.clearQueues(this);
        
        if(!isLoggedIn() && !isLoggingIn())
        {
            resetSession(true);
            return true;
        }
        if(!keepSession)
        {
            this.ui.changeState(4);
            this.ui.setProgress(5, MessageResources.getMessage(1059));
        }
        
        // The flag is saved before sending so handleWVCallback maps every later context except 669
        // to the logout path.
        NetworkConfig.setBooleanSetting((short) 155, true);
        NetworkConfig.saveSettings();
        
        boolean isInvisible = NetworkConfig.getFlag((short) 111);
        boolean isNotificationAllowed = NetworkConfig.isNotificationAllowed();
        
        // The single boolean is true only when the user is invisible and notifications are
        // allowed.
        ClientMessage logoutMsg = new ClientMessage((short) 2, null, null, 
                    new boolean[]{isInvisible && isNotificationAllowed }, null, getSessionId());
       
        NetworkConfig.getIntSetting((short) 119);
        // State 50 must be set before sending: isSessionActive2(null) is false in this state, and
        // transmit lets the request through only because it is type 2 during logout.
        this.state = 50;
        if(!keepSession)
        {
            this.ui.setProgress(15, MessageResources.getMessage(1028));
        }
        Log.debug("Using normal logout");
        this.sendRequest(logoutMsg, keepSession ? 669 : 668);
        
        return false;
    }

    /**
     * Does nothing in states 0 and 40. clearFlag true moves to state 0, clears and saves the
     * session id, drops that session's queue and resets the contact list. False moves to state 40,
     * clears attributes and stored contacts, and keeps the session id for a later resume.
     */
    public final void resetSession(boolean clearFlag)
    {
        if(this.state != 0 && this.state != 40)
        {
            this.state = clearFlag ? 0 : 40;
            ChatManager.updateUnreadIndicator(false);

            this.startReceiver(engineType);
            this.attributes.clear();
            if(this.contactList != null)
            {
                contactList.store.clear();
            }
            
            if(clearFlag)
            {
                if(StringUtil.isEmpty(NetworkConfig.getStringSetting((short) 151)) == false)
                {
                    sessionQueues.remove(NetworkConfig.getStringSetting((short) 151));                    
                    NetworkConfig.setStringSetting((short) 151, null);
                    NetworkConfig.saveSettings();
                }
                
                // When setting 171 is non-zero, existing chats are kept; otherwise openContactList
                // deletes them.
                if(NetworkConfig.getIntSetting((short) 171) != 0)
                {
                    this.openContactList(false);
                }
                else
                {
                    this.openContactList(true);
                }
            }
        }
    }

    /**
     * Takes the stored list for the login name only to reset its read count. It then removes the
     * instance from ContactList's registry, and clearSessionFields nulls the field, so a fresh
     * instance is fetched later by getInstance.
     */
    private void openContactList(boolean deleteChats)
    {
        this.contactList = ContactList.getInstance(NetworkConfig.getStringSetting((short) 101));
        if(this.contactList != null)
        {
            this.contactList.resetReadCount();
        }
        
        ContactList.removeInstance(NetworkConfig.getStringSetting((short) 101));
        clearSessionFields();
        if(deleteChats)
        {
            ChatManager.clearChats();
        }
    }

    /**
     * Callers must fetch contactList again before using it; the PC branch calls this before the
     * list requests that recreate it.
     */
    private void clearSessionFields()
    {
        NetworkConfig.setStringSetting((short) 157, "");
        NetworkConfig.setStringSetting((short) 158, "");
        this.screenName = null;
        this.contactList = null;
    }

    /**
     * Resumes a stored session without a new login. It returns false when no session id is saved,
     * no contact list is stored or an exception occurs; the state may already be 30 when an
     * exception is caught. On success it sets state 30, back-dates the timers, restarts the
     * transport, polls and asks for all presence.
     */
    public final boolean attemptReconnect()
    {
        Log.debug("WVSession.attemptReconnect");
        
        String currentSessionId = NetworkConfig.getStringSetting((short) 151);
        Log.debug(new StringBuffer().append("WVSession.attemptReconnect -> SID=")
              .append(currentSessionId==null ? "null" : currentSessionId).toString());

        if(!StringUtil.isEmpty(currentSessionId))
        {
            try
            {
                {
                    contactList = ContactList.getInstance(NetworkConfig.getStringSetting((short) 101));
                    if (!contactList.load())
                    {
                        Log.debug("WVSession.attempReconnect() No contact list found.");

                        return false;
                    }
                    contactList.skipToEnd();

                    String me = NetworkConfig.getStringSetting((short) 108);
                    if (StringUtil.isEmpty(me))
                    {
                        screenName = "";
                    }
                    else
                    {
                        // The stored name is kept only if the contact list has a group by that
                        // name; otherwise the screen name stays empty.
                        screenName = NetworkConfig.stripPrefix(me);
                        if (!contactList.isGroup(screenName))
                        {
                            screenName = "";
                        }
                    }
                }

                this.state = 30;
                if(usePolling())
                {
                    this.scheduler.schedule(NetworkConfig.getIntSetting((short) 12));
                }

                // A non-zero value of setting 105 forces setting 16 to 1, which makes
                // getPresenceInterval use its 60000 ms first tier.
                int connectionType = NetworkConfig.getIntSetting((short) 105);
                if(connectionType != 0)
                {
                    NetworkConfig.setIntSetting((short) 16, 1);
                }
                if(connectionType == 0)
                {
                    // Back-dated so the first refresh comes almost at once. For type 0, 89990 ms
                    // back means a 90000 ms interval expires about 10 ms later. The -60000 case
                    // matches the 60000 ms interval, and -1 forces one refresh as described at the
                    // field.
                    lastPresenceMillis = System.currentTimeMillis() - 89990L;
                }
                else if(NetworkConfig.getFlag((short) 133))
                {
                    lastPresenceMillis = -1L;
                }
                else
                {
                    lastPresenceMillis = System.currentTimeMillis() - 60000L;
                }
                MobileClient.startIdleTimer();
                // Back-dates by 80% of the keep-alive interval, and sendKeepAliveIfDue fires at
                // 90%. With setting 14 at 300 s, the stamp is 240000 ms back and a keep-alive goes
                // out once 270000 ms have passed, about 30 s from now.
                lastKeepAliveMillis = System.currentTimeMillis() - NetworkConfig.getIntSetting((short) 14) * 1000L * 8 / 10;

                queue.start();
                
                this.sendPolling(currentSessionId, 666);
                this.requestAllPresence();
                return true;
            }
            catch(RuntimeException rex)
            {
                Log.error("WVSession.attempReconnect()", rex);
                return false;
            }
            catch (Exception ex)
            {
                Log.error("WVSession.attempReconnect()", ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Single-message form of sendRequests.
     */
    private int sendRequest(ClientMessage message, int context)
    {
        return sendRequests(new ClientMessage[]{message}, context);
    }

    /**
     * Always non-sensitive, and the transfer type comes from setting 119, because -1 means no
     * forced type.
     */
    private int sendRequests(ClientMessage[] messages, int context)
    {
        return transmit(messages, context, false, (short)-1);
    }
    
    /**
     * Hands messages to the transport. It returns the first message's transactionId.hashCode(),
     * which the ML branch later matches against pendingCallbacks, or -1 when sending is refused.
     * Only a type 2 request during logout, or any request while isSessionActive2(null) holds, gets
     * past the first check.
     */
    private int transmit(ClientMessage[] messages, int context, boolean sensitiveRequest, short forcedTransferType)
    {
        OutboundRequest requestElem;
        Log.debug(new StringBuffer().append("AsyncT: ").append(messages).toString());
        boolean sessionIsLoggingOut = this.isInState(50) || NetworkConfig.getFlag((short) 155);
        if((sessionIsLoggingOut && messages[0].messageType == 2) || 
                isSessionActive2(null))
        {
            boolean addToQueue = true;
            if(messages != null && messages.length != 0)
            {
                short currentMethodId = messages[0].messageType;

                boolean isWV_HTTP_REQ = false;
                // Types 22 and 0 set the fourth configure argument to 1; all other types pass 0.
                if (currentMethodId == 22 || currentMethodId == 0)
                {
                    isWV_HTTP_REQ = true;
                }

                // only one pending presence, polling or keep-alive request of a kind is queued
                if ((currentMethodId == 18 && context == 671) ||
                        currentMethodId == 6 || currentMethodId == 5)
                {
                    Vector localoutQueue = new Vector();
                    // Only queued elements of this session are examined. A match needs just the
                    // same message type, so any queued keep-alive blocks another. A type 18
                    // request is checked only with context 671, which requestPresence uses both
                    // for a full refresh and for a single user.
                    int queueSize = this.queue.getMyElements(this, localoutQueue);
                    if (queueSize > 0)
                    {
                        for (int cnt = 0; cnt < localoutQueue.size(); cnt++)
                        {
                            OutboundRequest requestItem;
                            try
                            {
                                requestItem = (OutboundRequest) localoutQueue.elementAt(cnt);
                            }
                            catch (Exception e)
                            {
                                break;
                            }
                            ClientMessage queueMsgItem1 = (ClientMessage) requestItem.messages[0];

                            if ((queueMsgItem1.messageType == 18 ||
                                    queueMsgItem1.messageType == 6 ||
                                    queueMsgItem1.messageType == 5) &&
                                    queueMsgItem1.messageType == currentMethodId)
                            {
                                addToQueue = false;
                                break;
                            }
                        }
                    }
                }

                // Type 32 never takes the normal path; the block further down sends it to a fixed
                // query URL.
                if (currentMethodId == 32)
                {
                    addToQueue = false;
                }

                if (addToQueue)
                {
                    requestElem = new OutboundRequest(messages, this, new Integer(context), messages[0].transactionId);
                    // When setting 105 is 1 or has bit 2 set, the URL comes from setting 103 and
                    // sensitive requests get online mode 4. For example, 3 and 2 qualify; 0 and 4
                    // leave the URL empty.
                    int pollFlags = NetworkConfig.getIntSetting((short) 105);
                    String urlstring = "";
                    int onlineMode = 0;
                    short transferType;
                    if (forcedTransferType != -1)
                        transferType = forcedTransferType;
                    else
                        transferType = (short) NetworkConfig.getIntSetting((short) 119);

                    short connectionType = (short) NetworkConfig.getIntSetting((short) 106);
                    
                    if (pollFlags == 1 || (pollFlags & 2) != 0)
                    {
                        urlstring = NetworkConfig.getStringSettingFor((short) 103, null);
                        onlineMode = sensitiveRequest ? 4 : 0;
                    }
                    
                    String contType = "";
                    // Only transfer type 2 gets a content type; every other type sends an empty
                    // one.
                    switch(transferType)
                    {
                    case 2:
                         contType = "application/vnd.wv.csp.wbxml";
                         break;
                    default:
                         break;
                    }
                    int iDataType = 0;
                    requestElem.configure(urlstring, transferType, (short) onlineMode, (short) (isWV_HTTP_REQ ? 1 : 0), connectionType, contType);
                    this.queue.addWork(requestElem, true);
                    
                    // Any queued request counts as traffic, so a keep-alive is sent only after a
                    // full interval with nothing queued.
                    touchKeepAlive();
                }
                else
                {
                    String methodString = null;
                    switch (currentMethodId)
                    {
                        case 5:
                            methodString = "WVClientMsg.KEEPALIVEREQUEST";
                            break;
                        case 6:
                            methodString = "WVClientMsg.POLLINGREQUEST";
                            break;
                        case 18:
                            methodString = "WVClientMsg.GETPRESENCEREQUEST";
                            break;
                        default:
                            break;
                    }

                    Log.debug(new StringBuffer().append("AsyncT - skip adding request to Queue: ").append(methodString).toString());
                }

                // The user id from params[1] is appended to the fixed query URL with a CRLF, and
                // the request is sent with transfer type 5 and no content type.
                if (currentMethodId == 32)
                {
                    requestElem = new OutboundRequest(messages, this, new Integer(context), messages[0].transactionId);
                    StringBuffer url = new StringBuffer("http://big.oscar.aol.com/BartIDQuery?id=");
                    int postSize = 0;
                    short connectionType = (short) NetworkConfig.getIntSetting((short) 106);
                    String ct = "";

                    url.append(messages[0].params[1]).append('\r').append('\n');

                    Log.debug(new StringBuffer().append("AsyncT - URL for NON_WV_HTTP_REQUEST: ").append(url.toString()).toString());

                    requestElem.configure(url.toString(), (short) 5, (short) 0, 
                            (short) (isWV_HTTP_REQ ? 1 : 0), connectionType, ct);
                    this.queue.addWork(requestElem, true);
                    
                    touchKeepAlive();
                }
                return messages[0].transactionId.hashCode();
            }
            else
            {
                return -1;
            }
        }
        else
        {
            Log.debug("WVSession.AsyncTransmitt() NOT allowed to send anything.");
            Log.debug(new StringBuffer().append("WVSession.AsyncTransmitt()    sessionIsLoggingOut = ")
                  .append(sessionIsLoggingOut)
                  .append(" messages[0].getMethodId() = ")
                  .append(messages[0].messageType).toString());
            Log.debug(new StringBuffer().append("WVSession.AsyncTransmitt()    isSessionActive() = ").append(isSessionActive2(null)).toString());
            return -1;
        }
    }
    
    /**
     * Does nothing unless the state is 20 or 30. With polling flags set, or a -1 presence stamp,
     * it may refresh presence; otherwise it may send a keep-alive. The poll runs only when neither
     * request was sent.
     */
    public final void checkTimers()
    {
        if(!this.isLoggedIn())
        {
            return;
        }
        boolean didPresence = false;
        if(usePolling() || lastPresenceMillis == -1)
        {
            didPresence = this.refreshPresenceIfNeeded();
        }
        else
        {
            didPresence = this.sendKeepAliveIfDue();
        }
        
        if(!didPresence)
        {
            sendPoll();
        }
    }

    /**
     * Polls only in state 30 with flag 135 set, and only once getPollInterval has passed. The
     * stamp is updated before sending, so the next interval counts from this poll.
     */
    private void sendPoll()
    {
        if(this.state == 30 && NetworkConfig.getFlag((short) 135))
        {
            boolean usePolling = false;
            long timeElapsed;
            if(usePolling())
            {
                timeElapsed = System.currentTimeMillis() - lastPollMillis;
                if(timeElapsed > getPollInterval())
                {
                    lastPollMillis = System.currentTimeMillis();
                    usePolling = true;
                }
            }
            
            if(usePolling)
            {
                this.sendPolling(getSessionId(), 666);
            }
        }
    }
        
    /**
     * Needs state 30 and a keep-alive stamp. It fires after 90% of setting 14, which is in
     * seconds: with 300 s, after 270000 ms. touchKeepAlive runs before sending so this request
     * does not re-trigger on the next check. The interval goes out as a string with context 0.
     */
    private boolean sendKeepAliveIfDue()
    {
        boolean m = false;
        if(this.state == 30 && lastKeepAliveMillis != 0)
        {
            long timeElapsed = System.currentTimeMillis() - lastKeepAliveMillis;
            int ka = NetworkConfig.getIntSetting((short) 14);
            if(timeElapsed > ka * 1000L * 9/10)
            {
                Log.debug("Sending KeepAlive");
                touchKeepAlive();
                
                this.sendKeepAlive(String.valueOf(ka), 0);
                m = true;
            }
        }
        
        return m;
    }
    
    private static void touchKeepAlive()
    {
        lastKeepAliveMillis = System.currentTimeMillis();
    }

    /**
     * Accepts only a String that parses to more than 300 and less than 604800 seconds. For
     * example, "600" is stored while "300" is rejected. Text that does not parse falls back to the
     * current setting, which leaves it unchanged.
     */
    private static void setKeepAliveInterval(Object tlv)
    {
        if(tlv != null)
        {
            if(tlv instanceof String)
            {
                String ka = (String)tlv;
                int kaInt = StringUtil.parseInt(ka, NetworkConfig.getIntSetting((short) 14));
                if(kaInt > 5 * 60 && kaInt < 7 * 24 *3600)
                {
                    NetworkConfig.setIntSetting((short) 14, kaInt);
                    Log.debug(new StringBuffer().append("New KeepAlive value: ").append(NetworkConfig.getIntSetting((short) 14)).append(" seconds").toString());
                }
            }
        }
    }
    
    /**
     * Needs state 30, flag 134 and a non-zero stamp. It returns true when a full presence request
     * was made, so checkTimers skips the poll.
     */
    private boolean refreshPresenceIfNeeded()
    {
        boolean redraw = false;
        if(this.state == 30 && 
                NetworkConfig.getFlag((short) 134) &&
                lastPresenceMillis != 0)
        {
            long timeElapsed = System.currentTimeMillis() - lastPresenceMillis;
            long interval = getPresenceInterval();
            Log.debug(new StringBuffer().append("doGetPresenceIfNeeded - ").append(interval)
                  .append(", ").append(timeElapsed).toString());
            if(timeElapsed > getPresenceInterval())
            {
                this.requestAllPresence();
                redraw = true;
            }
        }
        
        return redraw;
    }
    
    private static void markPresenceRefresh()
    {
        lastPresenceMillis = System.currentTimeMillis();
    }

    /**
     * 20000 ms while the user was active in the last 10 minutes, otherwise 600000 ms. For example,
     * 2 minutes idle gives 20000; 15 minutes idle gives 600000.
     */
    private static int getPollInterval()
    {
        long idleTime = System.currentTimeMillis() - MobileClient.getLastActivity();
        if(idleTime < 600000L)
        {
            return 20000;
        }
        else 
        {
            return 600000;
        }
    }

    /**
     * With setting 16 at 0, the tiers are 90000 ms under 3 minutes idle and 180000 ms under 10
     * minutes; with any other value the first tier is 60000 ms. Past 10 minutes, Integer.MAX_VALUE
     * stops refreshes from a normal stamp, since about 24.8 days would have to pass; a -1 stamp
     * still exceeds it.
     */
    private static int getPresenceInterval()
    {
        long idleTime = System.currentTimeMillis() - MobileClient.getLastActivity();
        if(NetworkConfig.getIntSetting((short) 16) == 0)
        {
            if(idleTime < 180000L)
            {
                return 90000;
            }
            else if(idleTime < 600000L)
            {
                return 180000;
            }
            else
            {   
                return Integer.MAX_VALUE;
            }
        }
        else
        {
            if(idleTime < 180000L)
            {
                return 60000;
            }
            else if(idleTime < 600000L)
            {
                return 180000;
            }
            else
            {   
                return Integer.MAX_VALUE;
            }
        }
    }
    
    /**
     * Handles a message that has no pending callback. Messages without a transaction id, session
     * id or method, or addressed to another session, are only logged. Codes starting with "6" go
     * to the account query, and all others go to dispatchMessage. Exceptions are logged, not
     * rethrown.
     */
    private void handleSmsMessage(WvMessage msg)
    {
        try
        {
            if(msg == null){return;}
            String tid = msg.getTransactionId();
            String dest = msg.getSessionId();
            String methodName = msg.getMethod();
            Log.debug(new StringBuffer().append("handleWVSMSMessage - TID: ").append(tid == null ? "null" : tid)
                  .append(", SID: ").append(dest == null ? "null" : dest)
                  .append(", method: ").append(methodName == null ? "null" : methodName).toString());

            if(tid == null || dest == null || methodName == null ||
                    !dest.equals(getSessionId()))
            {
                Log.debug(new StringBuffer().append("Ignoring incoming message: ").append(msg.getRawText()).toString());
                return;
            }
            String responseCode = msg.getCode();
            if(responseCode == null)
            {
                Log.debug(new StringBuffer().append("handleWVSMSMessage: code is missing\n  ").append(msg.getRawText()).toString());
                responseCode = "";
            }
            
            if(responseCode.startsWith("6"))
            {
                MobileClient.instance.dispatch(MobileClient.instance.queryAccount(true , responseCode, msg.getDescription()));
            }
            else
            {
                Log.debug("processMessageDefault");
                this.dispatchMessage(msg);
            }
        }
        catch(Exception e)
        {
            Log.error("handleWVSMSMessage", e);
        }
    }
    
    /**
     * Routes by method string and returns whether a handler reported a change. "PN" sends its
     * status acknowledgement after processing. "PG" also resets the presence timer. "BG" passes
     * "UserID", so extractBlockedEntities reads the "BL" field.
     */
    private boolean dispatchMessage(WvMessage message)
    {
        boolean rc = false;
        String methodName = message.getMethod();
        if (methodName.equals("BG"))
        {
            rc = this.extractBlockedEntities(message, "UserID");
        }
        else if (methodName.equals("PN"))
        {
            rc = this.handlePresenceNotification(message);
            sendStatusRequest(message.getTransactionId(), 0);
        }
        else if (methodName.equals("NM"))
        {
            rc = this.handleNewMessage(message);
        }
        else if (methodName.equals("DI"))
        {
            MobileClient.instance.dispatch(MobileClient.instance.queryAccount(true , message.getCode(), message.getDescription()));
        }
        else if (methodName.equals("PR"))
        {
            rc = this.handlePermissionRequest(message);
        }
        else if (methodName.equals("PG"))
        {
            markPresenceRefresh();
            System.gc();
            rc = this.handlePresenceNotification(message);
        } 
        return rc;
    }

    /**
     * Drives the login chain from replies sent with context 667. The method string is rewritten as
     * it goes: a failed "ST" becomes "RL", a successful "RL" becomes "PC", and "QS" may become
     * "PC", so several of the blocks below can run in one call. A non-zero result resets the
     * session and shows a notice.
     */
    private void handleServerResponse(String aMethodName, String aSid, int result, String aStatus, WvMessage msg)
    {
        String method = aMethodName;
        if(result == 0 && msg != null)
        {
            String signOnCode;
            // A failed "ST" reply clears the stored session id and is then handled as a failed
            // login.
            if(method.equals("ST") && !NetworkConfig.isHttpSuccess(signOnCode = msg.getCode()))
            {
                method = "RL";
                NetworkConfig.setStringSetting((short) 151, "");
            }
            if(method.equals("RL"))
            {
                String aCode = msg.getCode();
                boolean logged_on = NetworkConfig.isHttpSuccess(aCode);
                int code = StringUtil.parseInt(aCode, 500);

                String nonceString = (String)msg.get("NO");
                // With digest login (setting 142 is 1), success also needs this flag. It is true
                // when neither tested service is selected or no nonce was sent. So a 200 reply
                // that carries a nonce under those services is not a success, and it reaches the
                // digest branch below.
                boolean challenge = (!NetworkConfig.isYahooSelected() && !NetworkConfig.isNoneSelected()) || StringUtil.isEmpty(nonceString);
                boolean successfulLoginCode = (NetworkConfig.getIntSetting((short) 142) == 1) ? (logged_on && challenge) : logged_on;
                if(!successfulLoginCode)
                {
                    // Codes 500 to 699 and 432 reset the session and show the type 1 message when
                    // one exists. For example, 531 maps to message 1012.
                    if((code >= 500 && code < 700) || code == 432)
                    {
                        this.resetSession(true);
                        String friendlyMessage = this.getErrorMessage(aCode, (short) 1);
                        if(friendlyMessage != null)
                        {
                            ui.showNotice(friendlyMessage, null);
                        }
                    }
                    
                    // Other codes are acted on only when no session exists and the reply's
                    // transaction id matches the last login id that sendLogin saved in setting
                    // 165, so replies to earlier attempts are ignored.
                    if(code != 401 && code != 200)
                    {
                        String lastLoginTid;
                        if(StringUtil.isEmpty(getSessionId()) && (lastLoginTid = NetworkConfig.getStringSetting((short) 165)) != null
                                && lastLoginTid.equals(msg.getTransactionId()))
                        {
                            this.resetSession(true);
                            if(NetworkConfig.getFlag((short) 122))
                            {
                                NetworkConfig.setBooleanSetting((short) 122, false);
                            }

                            String friendlyMessage = this.getErrorMessage(aCode, (short) 1);
                            if(friendlyMessage != null)
                            {
                                ui.showNotice(friendlyMessage, null);
                            }
                            else
                            {
                                this.ui.showNotice(MessageResources.getMessage(9), null);
                                if(NetworkConfig.getFlag((short) 122))
                                {
                                    NetworkConfig.setBooleanSetting((short) 122, false);
                                }
                            }
                        }
                    }
                    else
                    {
                        // A 401 or 200 reply with the "MD5" digest method gets three digests over
                        // the server nonce. Each covers the nonce plus, in turn, the password, the
                        // hashed password and setting 132, each with a fixed suffix. The three are
                        // concatenated and sent in a second login with an empty password and state
                        // 10.
                        String digestMethod = (String)msg.get("DI");
                        if(digestMethod != null && "MD5".equals(digestMethod.toUpperCase()))
                        {
                            String encryptedPassword = HashUtil.hashPassword(password);
                            StringBuffer passData = new StringBuffer().append(nonceString).append(password).append("AOL Instant Messenger (SM)");
                            String encryptedPassword1 = HashUtil.digest(passData.toString());
                            passData.setLength(0);
                            passData.append(nonceString).append(encryptedPassword).append("AOL Instant Messenger (SM)");
                            String encryptedPassword2 = HashUtil.digest(passData.toString());
                            passData.setLength(0);
                            passData.append(nonceString).append(NetworkConfig.getStringSetting((short) 132)).append("CLIENT_SECRET_PLACEHOLDER");
                            String encryptedPassword3 = HashUtil.digest(passData.toString());

                            String encryptedFullPassword = new StringBuffer().append(encryptedPassword1).append(encryptedPassword2).append(encryptedPassword3).toString();

                            this.ui.setProgress(30, MessageResources.formatMessage(1027, new String[]{NetworkConfig.getStringSetting((short) 101)}));
                            this.initLists((short) 1);

                            this.state = 10;
                            this.sendLogin(NetworkConfig.getStringSetting((short) 101),
                                    "", 
                                    this.challenge,
                                    new String[0], 
                                    encryptedFullPassword,
                                    NetworkConfig.getStringSetting((short) 14), 
                                    667, 
                                    false );
                        }
                        else
                        {
                            // Any other digest method ends the attempt with a notice; the state
                            // stays 10.
                            this.ui.showNotice("Unrecognized digestMethod in login challenge.", null);
                        }
                    }
                }
                else
                {
                    String me = msg.getSessionId();
                    
                    Log.debug(new StringBuffer().append("Login success : ").append(me).toString());

                    String logTok;
                    // A returned LT token is stored only when none is stored yet, and the saved
                    // password on the login screen is then cleared.
                    if(StringUtil.isEmpty(NetworkConfig.getStringSetting((short) 143))
                            && (logTok = (String)msg.get("LT")) != null)
                    {
                        LoginScreen.savedPassword = "";
                        NetworkConfig.setStringSetting((short) 143, logTok);
                    }
                    if(NetworkConfig.isYahooSelected() && NetworkConfig.getFlag((short) 162))
                    {
                        NetworkConfig.setIntSetting((short) 154, 2);
                    }

                    // A session id moves the state to 20, and a pending cancel stops here.
                    // Otherwise a queue whose flag is false is registered under the new id and
                    // saved before any queued callback for it can arrive. The keep-alive interval
                    // is taken from KA, and the chain continues as "PC". A missing id returns the
                    // state to 0.
                    if(me != null)
                    {
                        NetworkConfig.setStringSetting((short) 151, me);
                        this.state = 20;
                        if(cancelRequested)
                        {
                            this.cancelRequested = false;
                            MobileClient.instance.dispatch(MobileClient.instance.queryAccount(false , "", ""));
                            return;
                        }

                        Vector ques = new Vector(2);
                        ques.addElement(new Boolean(false));
                        sessionQueues.put(me, ques);
                        saveQueues();

                        int polling = NetworkConfig.getIntSetting((short) 105);
                        if(polling == 1 || polling == 2)
                        {
                            NetworkConfig.setIntSetting((short) 16, 1);
                        }

                        setKeepAliveInterval(msg.get("KA"));
                        touchKeepAlive();
                        method = "PC";
                    }
                    else
                    {
                        this.state = 0;
                    }
                }
                // The reply to this type 14 request for the user's own name has context 674; that
                // branch of handleWVCallback reads the AI attribute of the first presence into
                // setting 136.
                if(NetworkConfig.isAvatarSupported())
                {
                    this.sendDeleteEntry(NetworkConfig.getStringSetting((short) 101), 674, null);
                }
            }

            int pollFlags = NetworkConfig.getIntSetting((short) 105);
            // Lists are requested with context 667 when setting 16 is 1 and setting 119 is
            // non-zero, or when a CIR mode is enabled and setting 105 is 1; otherwise the chain
            // continues straight to "PC".
            if(method.equals("QS"))
            {
                int transferType = NetworkConfig.getIntSetting((short) 119);
                if(NetworkConfig.getIntSetting((short) 16) == 1 && transferType != 0
                        || (NetworkConfig.isTcpCirEnabled() || NetworkConfig.isSmsCirEnabled()) && pollFlags == 1)
                {
                    this.initLists((short) 8);
                    this.sendListRequest(667);
                }
                else
                {
                    method = "PC";
                }
                this.ui.setProgress(50, MessageResources.getMessage(1056));
            }
            // Reads CIR capabilities from AP when setting 105 is 1 and setting 121 is non-zero,
            // clears the session fields and sends a ping whose reply also comes back with context
            // 667. The main window is built and started only when the client allows a restart.
            if(method.equals("PC"))
            {
                if(pollFlags == 1 && NetworkConfig.getIntSetting((short) 121) != 0)
                {
                    Object capabilities;
                    if((capabilities = msg.get("AP")) != null)
                    {
                        this.processCirSettings(capabilities);
                    }
                    msg.get("MP");
                }
                clearSessionFields();
                this.sendPing(667);

                this.ui.setProgress(80, MessageResources.getMessage(1057));

                if(MobileClient.instance.allowsRestart())
                {
                    if(this.ui.mainWindow == null)
                    {
                        try
                        {
                            if(NetworkConfig.isAimSelected())
                                NetworkConfig.setStringSetting((short) 128, null);
                            if(NetworkConfig.isYahooSelected() && NetworkConfig.getFlag((short) 163) && 
                                    NetworkConfig.getFlag((short) 162))
                                NetworkConfig.setIntSetting((short) 154, 2);
                            else
                                NetworkConfig.setIntSetting((short) 154, 0);
                            this.ui.mainWindow = new MainWindow(this.ui, this.ui);
                        }
                        catch (Exception ex)
                        {
                            Log.error("WVSession receiveing Client Capability failed to inialize main window", ex);    
                        }
                        this.ui.displayHolder.current = this.ui.mainWindow;
                    }
                    Log.debug("Client Capability-Response showing main preview");
                    this.ui.onStartup();
                }
            }
            // Works out the group names, creates the contact list and sends one type 13 request
            // per group with context 667. Each reply is matched in the ML branch. Only here does
            // the state reach 30, followed by the status update and the first presence request.
            if(method.equals("LG"))
            {
                if(!NetworkConfig.getFlag((short) 155))
                {
                    this.ui.setProgress(80, MessageResources.getMessage(1057));
                    Log.debug("GetList-Response set 70");
                }
                this.rosterWarned = false;

                Vector groups = new Vector();

                this.screenName = null;

                // A DC value sets the default list, and its host part becomes both the screen name
                // and the only group.
                String dc = (String)msg.get("DC");
                if (dc != null)
                {
                    NetworkConfig.setDefaultList(dc);
                    this.screenName = NetworkConfig.extractHostPart(dc);
                    groups.addElement(this.screenName);
                    NetworkConfig.setStringSetting((short) 108, this.screenName);
                }
                else 
                {
                    Object cl = msg.get("CL");
                    if (cl != null)
                    {
                        String myname = null;
                        if (cl instanceof String)
                        {
                            myname = (String) cl;

                            if (this.screenName==null || !NetworkConfig.extractHostPart(myname).equals(this.screenName))
                            {
                                groups.addElement(NetworkConfig.extractHostPart(myname));
                            }
                        }
                        else if (cl instanceof Vector)
                        {
                            int cnt = ((Vector) cl).size();
                            // only the first list of the response is used
                            if(cnt > 0)
                                cnt = 1;
                            
                            for (int cn = 0; cn < cnt; cn++)
                            {
                                String name = (String) ((Vector)cl).elementAt(cn);
                                if (cn == 0)
                                {
                                    myname = name;
                                }
                                name = NetworkConfig.extractHostPart(name);
                                if (this.screenName==null || !name.equals(this.screenName))
                                {
                                    groups.addElement(name);
                                }
                            }
                        }                                
                        if (this.screenName==null && myname!=null)
                        {
                            NetworkConfig.setDefaultList(myname);
                        }
                    }
                    // When no list came back, a list named from "vip" becomes the default, a type
                    // 14 request is sent for it, and its host part is used as the only group.
                    if (groups.isEmpty())
                    {
                        Log.debug("No contact list found - creating vip");
                        String vip = NetworkConfig.buildLoginName("vip", true);
                        NetworkConfig.setDefaultList(vip);
                        this.sendDeleteEntry(vip, 667, null);
                        groups.addElement(NetworkConfig.extractHostPart(vip));
                    }
                    this.screenName = (String)groups.elementAt(0);
                }
                
                int index;
                // For the service tested here, a group with this fixed name is moved to the front
                // so it is requested first; the screen name was chosen before the move.
                if (NetworkConfig.isAimSelected() && (index = groups.indexOf("Y! Mobile Messenger")) != -1)
                {
                    groups.removeElementAt(index);
                    groups.insertElementAt("Y! Mobile Messenger", 0);
                }
                
                StringBuffer group = new StringBuffer();
                for(Enumeration gs = groups.elements(); gs.hasMoreElements();)
                {
                    StringUtil.appendItem(group, (String)gs.nextElement(), false);
                }

                this.contactList = ContactList.getInstance(NetworkConfig.getStringSetting((short) 101));

                // A fresh table replaces the old one, so any String-keyed callbacks still waiting
                // are dropped. An empty action keeps sendListEntry from adding its own entry, and
                // the returned hash maps to the group name. For example, a request with
                // transaction id T stores T.hashCode() mapped to "friends".
                pendingCallbacks = new Hashtable();
                for(int x=0;x<groups.size();x++)
                {
                    String gname = (String)groups.elementAt(x);
                    Log.debug(new StringBuffer().append("Found Contactlist: ").append(gname).toString());
                    this.contactList.addGroup(gname);
                    int transId = this.sendListEntry("", gname, "", "", 667, null);
                    pendingCallbacks.put(new Integer(transId), gname);
                }

                if(this.ui.mainWindow == null)
                {
                    try
                    {
                        if(NetworkConfig.isAimSelected())
                            NetworkConfig.setStringSetting((short) 128, null);
                        if(NetworkConfig.isYahooSelected() && NetworkConfig.getFlag((short) 163) && 
                                NetworkConfig.getFlag((short) 162))
                            NetworkConfig.setIntSetting((short) 154, 2);
                        else
                            NetworkConfig.setIntSetting((short) 154, 0);
                        this.ui.mainWindow = new MainWindow(this.ui, this.ui);
                    }
                    catch (Exception ex)
                    {
                        Log.error("WVSession receiveing Client Capability failed to inialize main window", ex);    
                    }
                    this.ui.displayHolder.current = this.ui.mainWindow;
                
                    this.ui.onStartup();
                    if(this.ui.mainWindow != null)
                    {
                        this.ui.mainWindow.resetGroups();
                    }
                }
                else if (this.ui.mainWindow != null)
                {
                    this.ui.mainWindow.resetGroups();
                }

                // The status request goes out with context 672, and that branch sends a second
                // status update if the reply code fails. Flag 133 chooses a type 16 list update of
                // all groups instead of a full presence request.
                if(!NetworkConfig.isAimSelected())
                    sendSignal(0);
                this.state = 30;
                if(!NetworkConfig.getFlag((short) 110))
                    this.sendContactUpdate("", "AVAILABLE", "", null, null, false,
                            null,
                            true, true, true, 672 );
                NetworkConfig.setStringSetting((short) 128, null);
                this.password = null;
                if(NetworkConfig.getFlag((short) 133))
                    this.sendListUpdate(null, this.contactList.getGroupNames(), 0);
                else
                    this.requestAllPresence();
                if(usePolling())
                {
                    this.scheduler.schedule(NetworkConfig.getIntSetting((short) 12));
                }
            }
            // Handles one group's list reply: it updates the progress bar, adds the group's
            // members and, once every group has answered, saves state, requests presence and shows
            // the contacts.
            if(method.equals("ML"))
            {
                if(this.contactList == null)
                {
                    this.contactList = ContactList.getInstance(NetworkConfig.getStringSetting((short) 101));
                }

                // With 2 or fewer groups left, progress jumps to 100 once. Otherwise, for 10
                // groups with 4 remaining, (10 - 4) * 30 / 10 = 18, so progress is 88.
                if(this.contactList.remainingCount() <= 2 )
                {
                    if(!this.rosterWarned)
                    {
                        this.ui.setProgress(100, MessageResources.getMessage(1058));
                        this.rosterWarned = true;
                    }
                }
                else
                {
                    int percent = (this.contactList.groupCount - this.contactList.remainingCount()) * 30 / this.contactList.groupCount;
                    this.ui.setProgress(70 + percent, MessageResources.getMessage(1057));
                    this.rosterWarned = false;
                }

                // Members are added only for a success code whose transaction-id hash was
                // registered by the LG branch; the group name is taken from that entry, which is
                // removed.
                boolean adding = NetworkConfig.isHttpSuccess(msg.getCode());

                String gname = "";
                int tid = msg.getTransactionId().hashCode();
                if(pendingCallbacks.containsKey(new Integer(tid)))
                {
                    gname = (String)pendingCallbacks.remove(new Integer(tid));
                }
                else
                {
                    adding = false;
                    Log.debug(new StringBuffer().append("tid not found: ").append(tid).toString());
                }
                if(!adding)
                {
                    Log.debug(new StringBuffer().append("no cl : ").append(this.contactList.getGroupNames()).toString());
                    return;
                }
                try
                {
                    // Entries are read from last to first. A String entry serves as both screen
                    // and display name; a Vector holds the display name at 0 and the screen name
                    // at 1. Names carrying a domain of the other service are cut to the part
                    // before '@'. An empty name or one already in the group triggers an error
                    // alert instead.
                    Vector data = (Vector)msg.get("UN");
                    for(int dSize = data.size(); dSize!=0;dSize--)
                    {
                        String screenName = null;
                        String displayName = null;
                        {
                            Object person = data.elementAt(dSize-1);
                            if(person instanceof String)
                            {
                                screenName = displayName = (String)person;
                            }
                            else
                            {
                                displayName = (String)(((Vector)person).elementAt(0));
                                screenName = (String)(((Vector)person).elementAt(1));
                            }
                        }
                    
                        screenName = NetworkConfig.normalizeUser(screenName);
                        if(displayName != null && displayName.startsWith("wv:"))
                            displayName = NetworkConfig.getUserPart(NetworkConfig.stripPrefix(displayName));
                        String domain = "";
                        if(NetworkConfig.isAimSelected())
                        {
                            domain = NetworkConfig.getDomain(screenName);
                            if(domain.startsWith("yahoo."))
                            {
                                screenName = NetworkConfig.getNameBeforeAt(screenName);
                            }
                        }
                        else if(NetworkConfig.isYahooSelected())
                        {
                            domain = NetworkConfig.getDomain(screenName);
                            if(domain.startsWith("aol.com") || domain.startsWith("aim.com"))
                                screenName = NetworkConfig.getNameBeforeAt(screenName);
                        }
                        if (screenName.length()!=0 && !this.contactList.isInGroup(screenName, gname))
                        {
                            this.contactList.addToGroup(screenName, gname);
                            this.contactList.setDisplayName(screenName, displayName);
                        }
                        else if(screenName.length()==0)
                            ImController.showAlert(MessageResources.getMessage(1011), AlertType.ERROR);
                        else
                            ImController.showAlert(MessageResources.getMessage(1013), AlertType.ERROR);
                    }
                }
                catch(Exception e)
                {
                    // a single entry arrives as a plain string instead of a vector
                    Object person = msg.get("UN");
                    // The fallback applies the same domain and duplicate rules as above, with the
                    // screen name also used as the display name.
                    if(person != null && person instanceof String)
                    {
                        String screenName = NetworkConfig.normalizeUser((String)person);
                        String domain = "";
                        if(NetworkConfig.isAimSelected())
                        {
                            domain = NetworkConfig.getDomain(screenName);
                            if(domain.startsWith("yahoo."))
                            {
                                screenName = NetworkConfig.getNameBeforeAt(screenName);
                            }
                        }
                        else if(NetworkConfig.isYahooSelected())
                        {
                            domain = NetworkConfig.getDomain(screenName);
                            if(domain.startsWith("aol.com") || domain.startsWith("aim.com"))
                                screenName = NetworkConfig.getNameBeforeAt(screenName);
                        }
                        if (screenName.length()!=0 && !this.contactList.isInGroup(screenName, gname))
                        {
                            this.contactList.addToGroup(screenName, gname);
                            this.contactList.setDisplayName(screenName, screenName);
                        }
                        else if(screenName.length()==0)
                            ImController.showAlert(MessageResources.getMessage(1011), AlertType.ERROR);
                        else
                            ImController.showAlert(MessageResources.getMessage(1013), AlertType.ERROR);
                    }
                }

                // Counts this group as done. When isAtEnd reports every group answered, the list
                // is saved through persistState, and unless a logout is in progress, presence for
                // everyone is requested.
                this.contactList.advance();
                if(this.ui.mainWindow == null)
                {
                    try
                    {
                        if(NetworkConfig.isAimSelected())
                            NetworkConfig.setStringSetting((short) 128, null);
                        if(NetworkConfig.isYahooSelected() && NetworkConfig.getFlag((short) 163) && 
                                NetworkConfig.getFlag((short) 162))
                            NetworkConfig.setIntSetting((short) 154, 2);
                        else
                            NetworkConfig.setIntSetting((short) 154, 0);
                        this.ui.mainWindow = new MainWindow(this.ui, this.ui);
                    }
                    catch (Exception ex)
                    {
                        Log.error("WVSession receiveing ListManageRsp1 failed to inialize main window", ex);    
                    }
                    this.ui.displayHolder.current = this.ui.mainWindow;
                    if(this.ui != null)
                    {
                        this.ui.onStartup();
                        this.ui.mainWindow.resetGroups();
                    }
                }
                else
                {
                    this.ui.mainWindow.loadGroup(gname);
                }

                if (this.contactList.isAtEnd())
                {
                    this.contactList.markDirty();
                    this.persistState();
                }
                
                if((this.contactList.isAtEnd()) && !NetworkConfig.getFlag((short) 155))
                {
                    this.requestAllPresence();
                    if(this.ui.mainWindow == null)
                    {
                        try
                        {
                            if(NetworkConfig.isAimSelected())
                                NetworkConfig.setStringSetting((short) 128, null);
                            if(NetworkConfig.isYahooSelected() && NetworkConfig.getFlag((short) 163) && 
                                    NetworkConfig.getFlag((short) 162))
                                NetworkConfig.setIntSetting((short) 154, 2);
                            else
                                NetworkConfig.setIntSetting((short) 154, 0);
                            this.ui.mainWindow = new MainWindow(this.ui, this.ui);
                        }
                        catch (Exception ex)
                        {
                            Log.error("WVSession receiveing ListManageRsp1 failed to inialize main window", ex);    
                        }
                        this.ui.displayHolder.current = this.ui.mainWindow;
                        this.ui.onStartup();
                        if(this.ui.mainWindow != null)
                        {
                            this.ui.mainWindow.resetGroups();
                            this.ui.mainWindow.loadContacts();
                        }
                    }
                    else
                        this.ui.mainWindow.loadContacts();
                    Log.debug("GetList-Response showing main");
                    this.ui.onResume();
                    // The -1 stamp forces a presence refresh on the next checkTimers. The
                    // listeners are started with the mask that processCirSettings stored in
                    // setting 156.
                    lastPresenceMillis = -1L;

                    this.setCirListeners(NetworkConfig.getIntSetting((short) 156), true);
                    return;
                }
            }
        } 
        else
        {
            this.resetSession(true);
            this.ui.showNotice(MessageResources.getMessage(9), null);
            if(NetworkConfig.getFlag((short) 122))
            {
                NetworkConfig.setBooleanSetting((short) 122, false);
            }
        }
    }

    /**
     * Handles replies to sent chat messages (context 3). With no message and a result above
     * 200202, the transaction id is packed into the result: 200207 gives id "5" and result 200202.
     * Result 200202 posts message 10 into the chat found through chatIds; a failure code posts its
     * type 3 text when one exists.
     */
    private void handleServerReply(int result, String reason, WvMessage msg)
    {
        String callBackId = null;
        String transactionId = null;
        if(msg != null)
        {
            transactionId = msg.getTransactionId();
        }
        else if(result > 200202)
        {
            transactionId = Integer.toString(result - 200202);
            result = 200202;
        }
           
        if(transactionId != null && chatIds.containsKey(transactionId))
        {
            callBackId = (String) chatIds.remove(transactionId);
        }
        Log.debug("WVSession.rcvServerMsg Received responce for sent message");
        
        if(result == 200202)
        {
            ChatManager.handleIncoming(callBackId, MessageResources.getMessage(10), "", (short) 3);
        }
        else if(callBackId != null)
        {
            Log.debug(new StringBuffer().append("WVSession.rcvServerMsg Chat id = ").append(callBackId).toString());
            if(reason == null || !NetworkConfig.isHttpSuccess(reason))
            {
                Log.debug(new StringBuffer().append("WVSession.rcvServerMsg Sending failed: code = ").append(reason).toString());
                
                String friendlyMessage = this.getErrorMessage(reason, (short) 3);

                if(friendlyMessage != null && friendlyMessage.length() != 0)
                {
                    ChatManager.handleIncoming(callBackId, friendlyMessage, "", (short) 3);
                }
            }
        }
    }

    /**
     * Sends one remove request for each list that contains the contact, with the list name as
     * removeNickname's first argument, and returns the number of requests.
     */
    public final int removeFromAllLists(String listGroup, String contact, int context, ResultCallback callback)
    {
        String[] lists = this.contactList.getListsFor(contact);
        for(int i = 0; i < lists.length; i++)
        {
            this.removeNickname(lists[i], listGroup, contact, context, callback);
        }
        return lists.length;
    }

    /**
     * Changes only the local list and sends nothing to the server.
     */
    public final void removeContactLocally(String contact)
    {
        ContactList list;
        String[] lists = (list = this.contactList).getListsFor(contact);
        for(int i = 0; i < lists.length; i++)
        {
            list.removeFromGroup(contact, lists[i]);
        }
        list.removeContact(contact);
        list.markDirty();
    }

    public final void requestAllPresence()
    {
        this.requestPresence(null, 671);
    }

    /**
     * Works only in state 30 or while reconnecting. The timer is marked before sending, so a
     * request that transmit drops as a duplicate still delays the next refresh. A named user is
     * requested alone; otherwise every group name is sent, after initLists(18) prepares
     * presenceQueue.
     */
    public final void requestPresence(String user, int context)
    {
        Log.debug(new StringBuffer().append("getPresence: ").append(user).toString());
        if(this.state != 30 && !reconnecting)
        {
            return;
        }
        markPresenceRefresh();
        if(user != null)
        {
            this.sendPresenceList(null, new String[]{user}, 671);
            return;
        }
        if(this.contactList != null)
        {
            this.initLists((short) 18);
            this.sendPresenceList(null, this.contactList.getGroupNames(), context);
        }
    }

    /**
     * Acknowledges the request first, then answers by setting 2. With 0, the request is allowed
     * only for a listed, unblocked contact; with 1, it is always allowed; with 2, the user is
     * asked and true is returned. Other values send no answer.
     */
    private boolean handlePermissionRequest(WvMessage message)
    {
        boolean rc = false;
        sendStatusRequest(message.getTransactionId(), 0);
        String user = NetworkConfig.normalizeUser((String) message.get("UI"));
        int authMode;
        if((authMode = NetworkConfig.getIntSetting((short) 2)) == 0)
        {
            Log.debug("0 Is selected My Contacts");
            boolean allowed = false;
            if(-1 != this.contactList.indexOf(user) && !this.contactList.isBlocked(user))
            {
                allowed = true;
            }
            this.sendVisibility(user, allowed, 0);
            return false;
        }
        if(authMode == 1)
        {
            this.sendVisibility(user, true, 0);
            return false;
        }
        if(authMode == 2)
        {
            int uiState = ImController.uiState;
            Log.debug(new StringBuffer().append("2 Is selected Lets ask the user. The UI state is: ")
                  .append(Integer.toString(uiState)).toString());
            ChatManager.requestAuthorization(user);
            this.ui.displayHolder.refresh();
            rc = true;
        }
        Log.debug(new StringBuffer().append("processPAuth - user: ").append(user).append("allowed").toString());
        return rc;
    }

    public final boolean handlePresenceNotification(WvMessage message)
    {
        return this.processPresenceNotification(message);
    }

    /**
     * PR holds entries of [user, attributes], and each attribute Vector has its name at 0 and its
     * value as the last element. CF may contain "CT" either as a flat name followed by a value or
     * as a [name, value] pair; a failure while reading it sets the client type to "error". Any
     * exception ends the walk early, and the result reports whether any contact changed.
     */
    private boolean processPresenceNotification(WvMessage message)
    {
        boolean changed = false;
        try
        {
            Vector presences;
            if((presences = (Vector) message.get("PR")) != null && message != null)
            {
                for(int i = presences.size() - 1; i >= 0; i--)
                {
                    Vector presence = (Vector) presences.elementAt(i);
                    String user = NetworkConfig.normalizeUser((String) presence.elementAt(0));
                    Vector attributeList = (Vector) presence.elementAt(1);
                    int j = attributeList.size() - 1;
                    String onlineStatus = null;
                    String availability = null;
                    String clientType = null;
                    String statusText = null;
                    String avatarId = null;
                    for(; j >= 0; j--)
                    {
                        Vector attribute = (Vector) attributeList.elementAt(j);
                        String name;
                        if((name = (String) attribute.elementAt(0)) != null)
                        {
                            Object value = attribute.lastElement();
                            if(name.equals("OS"))
                            {
                                onlineStatus = (String) value;
                            }
                            else if(name.equals("UA"))
                            {
                                availability = (String) value;
                            }
                            else if(!name.equals("CC"))
                            {
                                if(name.equals("CT"))
                                {
                                    clientType = (String) value;
                                }
                                else if(name.equals("AI"))
                                {
                                    avatarId = (String) value;
                                }
                                else if(name.equals("ST"))
                                {
                                    statusText = (String) value;
                                }
                                else if(name.equals("CF"))
                                {
                                    try
                                    {
                                        if(value instanceof Vector)
                                        {
                                            Vector fields = (Vector) value;
                                            for(int k = 0; k < fields.size(); k++)
                                            {
                                                Object field;
                                                if((field = fields.elementAt(k)) instanceof String)
                                                {
                                                    if(((String) field).equals("CT"))
                                                    {
                                                        clientType = (String) fields.elementAt(k + 1);
                                                        break;
                                                    }
                                                }
                                                else if(field instanceof Vector
                                                        && ((String) ((Vector) field).elementAt(0)).equals("CT"))
                                                {
                                                    clientType = (String) ((Vector) field).elementAt(1);
                                                }
                                            }
                                        }
                                    }
                                    catch(Exception e)
                                    {
                                        clientType = "error";
                                        Log.error("processPresenceNotification1", e);
                                    }
                                }
                            }
                        }
                    }
                    if(this.updateContactPresence(user, onlineStatus, availability, clientType, statusText, avatarId))
                    {
                        changed = true;
                    }
                }
            }
        }
        catch(Exception e)
        {
            Log.error("processPresenceNotification2", e);
        }
        System.gc();
        if(changed)
        {
            this.contactList.markDirty();
        }
        return changed;
    }

    /**
     * Online state changes when OS is given and the contact has no status yet or differs. Missing
     * availability is then derived: online with empty UA gives "AVAILABLE". Client type and avatar
     * change only when given and different. For the service tested, a missing status text clears
     * the stored one. A watched contact gets one notice and is then unwatched.
     */
    private boolean updateContactPresence(String user, String onlineStatus, String availability, String clientType,
            String statusText, String avatarId)
    {
        boolean changed = false;
        boolean online = NetworkConfig.isOnlineStatus(onlineStatus);
        int index = this.contactList.indexOf(user);
        if(onlineStatus != null && onlineStatus.length() != 0
                && (!this.contactList.hasStatus(user) || online != this.contactList.isOnline(index)))
        {
            changed = true;
            this.contactList.setOnline(user, online);
            if(NetworkConfig.getFlag((short) 133) && online)
            {
                this.sendListUpdate(user, (String[]) null, 0);
            }
            if(StringUtil.isEmpty(availability))
            {
                availability = online ? "AVAILABLE" : "NOT_AVAILABLE";
            }
        }
        String status = NetworkConfig.normalizeStatus(availability);
        if(availability != null && availability.length() != 0 && !status.equals(this.contactList.getStatus(index)))
        {
            this.contactList.setStatus(user, status);
            changed = true;
        }
        String currentClientType = this.contactList.getClientType(index);
        if(!StringUtil.isEmpty(clientType) && !currentClientType.equals(clientType))
        {
            this.contactList.setClientType(user, clientType);
            changed = true;
        }
        String currentAvatarId = this.contactList.getAvatarId(index);
        if(NetworkConfig.isAvatarSupported() && !StringUtil.isEmpty(avatarId) && !currentAvatarId.equals(avatarId))
        {
            this.contactList.setAvatarId(user, avatarId);
            changed = true;
        }
        if(NetworkConfig.isAimSelected())
        {
            String currentText = this.contactList.getStatusText(user);
            if(statusText == null)
            {
                statusText = "";
            }
            if(!currentText.equals(statusText))
            {
                this.contactList.setStatusText(user, statusText);
                changed = true;
            }
        }
        // The list is saved on every call, changed or not.
        this.contactList.save();
        if(changed && this.contactList.isWatched(user))
        {
            String notice = this.contactList.buildStatusNotice(user, online, status);
            this.contactList.setWatched(user, false);
            ChatManager.handleIncoming(user, notice, user, (short) 0);
            this.ui.mainWindow.repaintContacts();
            if(!NetworkConfig.getFlag((short) 133))
            {
                this.sendListRemoveAll(user, null, 0);
            }
        }
        if(changed)
        {
            this.contactList.markDirty();
            ContactList.contactChanged(user);
        }
        return changed;
    }

    /**
     * Null passes through unchanged; otherwise each name is formatted into a new array.
     */
    private static String[] normalizeNames(String[] names)
    {
        if(names == null)
        {
            return null;
        }
        String[] result = new String[names.length];
        for(int i = 0; i < names.length; i++)
        {
            result[i] = NetworkConfig.formatAddress(names[i]);
        }
        return result;
    }

    /**
     * The fallback value is cached, but the prefix is stripped on each call, not stored.
     */
    public final String getScreenName()
    {
        if(this.screenName == null)
        {
            this.screenName = NetworkConfig.getStringSetting((short) 108);
            if(this.screenName == null)
            {
                this.screenName = "";
            }
        }
        return NetworkConfig.stripPrefix(this.screenName);
    }

    /**
     * The sender comes from SE, or from an SN Vector of [name, id]. The text is cut to 810
     * characters. When ChatManager rejects the message, no acknowledgement is sent; otherwise the
     * user is notified and a type 22 request carries the transaction id and the MI message id.
     */
    private boolean handleNewMessage(WvMessage message)
    {
        String senderName = null;
        String sender;
        if((sender = (String) message.get("SE")) == null)
        {
            try
            {
                Vector senderInfo;
                if((senderInfo = (Vector) message.get("SN")) != null)
                {
                    senderName = (String) senderInfo.elementAt(0);
                    sender = (String) senderInfo.elementAt(1);
                }
            }
            catch(Exception e)
            {
                Log.error("could not get sname in newmessage", e);
            }
        }
        String user = NetworkConfig.normalizeUser(sender);
        String content = (String) message.get("MC");
        if(!ChatManager.handleIncoming(user, StringUtil.truncate(content, 810), senderName, (short) 2))
        {
            return false;
        }
        String displayName = this.contactList.getDisplayName(user);
        this.ui.displayHolder.notifyMessage(user, displayName);
        String messageId = (String) message.get("MI");
        this.sendStatusUpdate(message.getTransactionId(), messageId, 0);
        return true;
    }

    /**
     * "GroupID" reads the BG field and any other type reads BL. The field may hold a Vector of
     * names or a single String, and each name is marked blocked and reported to the display.
     */
    private boolean extractBlockedEntities(WvMessage message, String entityType)
    {
        boolean rc = false;
        String key;
        if(entityType.equals("GroupID"))
        {
            key = "BG";
        }
        else
        {
            key = "BL";
        }
        try
        {
            Object entities;
            if((entities = message.get(key)) instanceof Vector)
            {
                Vector list;
                if((list = (Vector) entities) != null)
                {
                    for(int i = 0; i < list.size(); i++)
                    {
                        String user = NetworkConfig.normalizeUser((String) list.elementAt(i));
                        this.contactList.setBlocked(user, true);
                        this.ui.displayHolder.notifyBlocked(user);
                        rc = true;
                    }
                }
            }
            else if(entities instanceof String)
            {
                String user = NetworkConfig.normalizeUser((String) entities);
                this.contactList.setBlocked(user, true);
                this.ui.displayHolder.notifyBlocked(user);
                rc = true;
            }
        }
        catch(Exception e)
        {
            Log.error("extractBlockedEntities", e);
        }
        return rc;
    }

    /**
     * Runs on the transport thread. With no session yet, a missing message or an "RL" or "ST"
     * reply is handled at once so login can finish. A failure without a message is queued under
     * the current session. A "DI" message for the current session is handled at once. Other
     * messages are queued under their own session id, and messages for a session with no queue are
     * dropped.
     */
    public final void onResult(int code, String info, RequestHandle rq, Object context)
    {
        WvMessage msg = (WvMessage)rq; 
        synchronized (lock)
        {
            String methodName = (msg == null ? null : msg.getMethod());
            String dest = (msg == null ? null : msg.getSessionId());

            if(StringUtil.isEmpty(getSessionId()) &&
                    (msg == null || msg != null && ("RL".equals(methodName) || "ST".equals(methodName))))
            {
                handleWVCallback(code, info, rq, context);
            }
            else if(msg == null && sessionQueues.containsKey(getSessionId()))
            {
                Vector destQueue = (Vector)sessionQueues.get(getSessionId()); 
                destQueue.addElement(new QueueEntry(code, rq, context));
            }
            else if(msg != null && dest != null)
            {
                if(dest.equals(getSessionId()) && methodName.equals("DI"))
                {
                    handleWVCallback(code, info, rq, context);
                }
                else if(sessionQueues.containsKey(dest))
                {
                    Vector destQueue = (Vector)sessionQueues.get(dest); 
                    destQueue.addElement(new QueueEntry(code, rq, context));
                }
            }
        }
        // Woken outside lock, under the same monitor as startEngine and stopEngine, so the engine
        // field is not swapped during the call.
        synchronized(this)
        {
            if(this.engine != null)
            {
                this.engine.wakeUp();
            }
        }
    }
    
    /**
     * Each pass takes every queued entry for the current session in arrival order, then waits up
     * to 500 ms. Entries are handled while lock is held, so onResult blocks until the batch is
     * done. The reason string is not stored in QueueEntry, so null is passed.
     */
    public final void runReceiveLoop(ReceiveLoop rc)
    {
        while (!rc.stopped)
        {
            synchronized(lock)
            {
                Vector destQueue = (Vector)sessionQueues.get(getSessionId());
            
                // element 0 of a queue holds its flag, the rest are pending callbacks
                while(destQueue != null && destQueue.size() > 1)
                {
                    // Takes the entry just after the flag, so the oldest pending callback is
                    // handled first. The loop stops at size 1 so the flag element is never removed.
                    QueueEntry qe = (QueueEntry) destQueue.elementAt(1);
                    destQueue.removeElementAt(1);
                    handleWVCallback(qe.result, null, qe.callback, qe.context);
                }
            }
            rc.waitFor(500);
        }
    }
    
    /**
     * Stops scheduled checks and the receive thread and drops the contact list reference;
     * resumeSession undoes the first two.
     */
    public final synchronized void pauseSession()
    {
        Log.debug("SESSION: pauseSession called");
        
        this.scheduler.stop();
        
        this.stopEngine();
        this.contactList = null;
    }

    /**
     * Restores the saved fields before the thread starts, so queued callbacks are handled against
     * the restored state.
     */
    public final synchronized void resumeSession()
    {
        Log.debug("SESSION: resumeSession called");

        getSessionId();
        this.restoreState();
        
        this.startEngine();
        
        this.scheduler.schedule(NetworkConfig.getIntSetting((short) 12));
    }    

    /**
     * Stops and releases the thread before clearing the field, so startEngine can then create a
     * new one.
     */
    private synchronized void stopEngine()
    {
        if(engine != null)
        {
            engine.stop();
            engine.release();
            this.engine = null;
        }
    }
    
    private synchronized void startEngine()
    {
        if(this.engine == null)
        {
            engine = startReceiver(engineId);
        }
    }

    /**
     * Routes a reply by its context. 667 goes to the login chain, 674 to the own avatar, 670, 671
     * and 800 to presence, 673 to reconnect, 672 to the status retry, 668 and 669 to logout, 3 to
     * chat replies, 0 and 666 to callbacks or unsolicited messages, 675 and 676 to the main
     * window, and 679 to 681 to the transfer handler. Any other context only reads a KA value from
     * an "AK" reply. Chained messages are walked with getNext.
     */
    private void handleWVCallback(int result, String reason, RequestHandle rh, Object context)
    {
        int appContext = ((Integer)context).intValue();
        Log.debug(new StringBuffer().append("WVSession.WVCallBack: result=").append(result)
              .append(", context=").append(appContext).toString());
        // While the logout flag is set, every context except 669 becomes 668, so late replies end
        // up in the logout handling.
        if(NetworkConfig.getFlag((short) 155) && appContext != 669)
        {
            appContext = 668;
        }
        String methodName = "";
        try
        {
            WvMessage msg = (WvMessage) rh;
            String responseCode = null;
            if(result == 0 && msg != null)
            {
                methodName = msg.getMethod();
                responseCode = msg.getCode();

                // A code starting with "6" outside the login chain dispatches the account query
                // and stops processing.
                if(appContext != 667 && !StringUtil.isEmpty(responseCode) && responseCode.startsWith("6"))
                {
                    Log.debug("code starts with 6");
                    MobileClient.instance.dispatch(MobileClient.instance.queryAccount(true , responseCode, msg.getDescription()));
                    return;
                }
            }

            do
            {
                if(appContext == 667)
                {
                    this.handleServerResponse(methodName, reason, result, responseCode, msg);
                }
                else if(appContext == 674)
                {
                    Vector presences;
                    if((presences = (Vector) msg.get("PR")) != null)
                    {
                        Vector attributeList = (Vector) ((Vector) presences.elementAt(0)).elementAt(1);
                        int size = attributeList.size();
                        for(int i = 0; i < size; i++)
                        {
                            if(((Vector) attributeList.elementAt(i)).elementAt(0).equals("AI"))
                            {
                                String avatarId;
                                if(!StringUtil.isEmpty(avatarId = (String) ((Vector) attributeList.elementAt(i)).elementAt(1)))
                                {
                                    NetworkConfig.setStringSetting((short) 136, avatarId);
                                    if(this.ui.mainWindow != null)
                                    {
                                        this.ui.mainWindow.updateAvatar();
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                else if(appContext != 670 && appContext != 671 && appContext != 800)
                {
                    if(appContext == 673)
                    {
                        if(msg != null && msg.getMethod().equals("PG"))
                        {
                            this.handlePresenceNotification(msg);
                            if(reconnecting)
                            {
                                this.ui.setProgress(100, MessageResources.getMessage(1095));
                            }
                            if(result == 0 && NetworkConfig.isHttpSuccess(msg.getCode()))
                            {
                                this.ui.onReconnected();
                                return;
                            }
                        }
                        if(reconnecting)
                        {
                            this.resetSession(true);
                            this.reconnecting = false;
                            this.ui.showMessage(MessageResources.getMessage(9), -1);
                            if(NetworkConfig.getFlag((short) 122))
                            {
                                NetworkConfig.setBooleanSetting((short) 122, false);
                                return;
                            }
                        }
                        return;
                    }
                    if(appContext == 672)
                    {
                        if(result == 0)
                        {
                            if(msg != null)
                            {
                                responseCode = msg.getCode();
                            }
                            if(!NetworkConfig.isHttpSuccess(responseCode) && msg != null)
                            {
                                if(this.initialPresence)
                                {
                                    this.initialPresence = false;
                                }
                                this.sendContactUpdate("", "AVAILABLE", NetworkConfig.getStringSetting((short) 136), "", null, false,
                                        null, false, false, false, 0);
                            }
                        }
                    }
                    else if(appContext != 668 && appContext != 669)
                    {
                        if(appContext == 3)
                        {
                            this.handleServerReply(result, responseCode, msg);
                        }
                        else if(appContext != 0 && appContext != 666)
                        {
                            if(appContext != 675 && appContext != 676)
                            {
                                if(appContext != 679 && appContext != 680 && appContext != 681)
                                {
                                    if(result == 0 && rh != null && msg != null && msg.getMethod().equals("AK"))
                                    {
                                        setKeepAliveInterval(msg.get("KA"));
                                    }
                                }
                                else if(this.ui.mainWindow != null && this.ui.mainWindow.transferHandler != null)
                                {
                                    this.ui.mainWindow.transferHandler.onResult(result, reason, rh, context);
                                }
                            }
                            else if(this.ui.mainWindow != null)
                            {
                                this.ui.mainWindow.handleResponse(result, rh, context);
                            }
                        }
                        else if(msg != null)
                        {
                            String tid = msg.getTransactionId();
                            Object callBackId;
                            // Transaction-id String keys come from sendListEntry, sendDeleteEntry
                            // and sendPrivacyRequest. Without a key the message is treated as
                            // unsolicited; a key whose value is not a ResultCallback is just
                            // removed.
                            if((callBackId = pendingCallbacks.remove(tid)) == null)
                            {
                                this.handleSmsMessage(msg);
                            }
                            else if(callBackId instanceof ResultCallback)
                            {
                                ((ResultCallback) callBackId).onResult(result, reason, msg, context);
                            }
                        }
                    }
                    else
                    {
                        Log.debug("WVSession.rcvServerMsg Logout context && logout response");
                        responseCode = msg != null ? msg.getCode() : null;
                        if(result != 0 || responseCode != null && !NetworkConfig.isHttpSuccess(responseCode))
                        {
                            Log.debug(new StringBuffer().append("Logout failed!")
                                    .append(responseCode != null ? new StringBuffer().append("\nCode: ").append(responseCode).toString()
                                    : "").toString());
                        }
                        if(appContext != 669)
                        {
                            this.ui.setProgress(100, MessageResources.getMessage(1060));
                        }
                        // The next screen is shown after a failure with no message, or when the
                        // reply method is "DI" or "ST".
                        if(msg == null && result != 0 || msg != null && (msg.getMethod().compareTo("DI") == 0 || msg.getMethod().equals("ST")))
                        {
                            MobileClient.instance.dispatch(logoutArgs);
                        }
                    }
                }
                else if(result == 0)
                {
                    if(msg != null)
                    {
                        responseCode = msg.getCode();
                    }
                    if(NetworkConfig.isHttpSuccess(responseCode) && msg != null)
                    {
                        this.handlePresenceNotification(msg);
                    }
                    else if(this.initialPresence)
                    {
                        this.initialPresence = false;
                    }
                    if((appContext == 670 || appContext == 800) && this.ui.mainWindow != null)
                    {
                        this.ui.mainWindow.handleResponse(result, rh, context);
                    }
                }
                else if(appContext == 670)
                {
                    ImController.showAlert(MessageResources.getMessage(11), AlertType.ERROR);
                }

                // The server signalled more pending data, so a poll is sent at once.
                if(msg != null && msg.hasMorePending)
                {
                    this.sendPolling(getSessionId(), 666);
                }
                if(msg != null)
                {
                    if((msg = msg.getNext()) != null)
                    {
                        methodName = msg.getMethod();
                        responseCode = msg.getCode();
                    }
                    // A later message in the chain that the server started is handled as context
                    // 0, unless a logout is in progress.
                    if(msg != null && msg.isServerOriginated(false) && !NetworkConfig.getFlag((short) 155))
                    {
                        Log.debug("WVSession.rcvServerMsg Next message seems to be server originated.");
                        appContext = 0;
                    }
                }
            }
            while(msg != null);
        }
        catch(Exception e)
        {
            Log.error(new StringBuffer().append("WVSession.WVCallback method = ").append(methodName).toString(), e);
            // An exception while handling the login chain resets the session, shows the generic
            // error and clears flag 122.
            if(appContext == 667)
            {
                this.resetSession(true);
                this.ui.showMessage(MessageResources.getMessage(9), -1);
                if(NetworkConfig.getFlag((short) 122))
                {
                    NetworkConfig.setBooleanSetting((short) 122, false);
                }
            }
        }
    }

    /**
     * Reads capability pairs of [name, value]. TA is stored as the CIR address in setting 152 and
     * TP as the port in setting 153. SC lists modes: "ST" sets bit 1 when TCP CIR is enabled and
     * "SS" sets bit 2 when SMS CIR is enabled, so both enabled gives mask 3. A non-zero mask
     * starts the listeners and is saved in setting 156.
     */
    private void processCirSettings(Object settings)
    {
        int cirMask = 0;
        if(settings instanceof Vector)
        {
            Vector categories = (Vector) settings;
            for(int location = 0; location < categories.size(); location++)
            {
                Object categoryBlock;
                Vector categoryItemRecord;
                if((categoryBlock = categories.elementAt(location)) instanceof Vector
                        && (categoryItemRecord = (Vector) categoryBlock).size() == 2
                        && categoryItemRecord.elementAt(0) instanceof String)
                {
                    String categoryName;
                    if((categoryName = (String) categoryItemRecord.elementAt(0)).equals("TA"))
                    {
                        if(categoryItemRecord.elementAt(1) instanceof String && ((String) categoryItemRecord.elementAt(1)).length() > 0)
                        {
                            NetworkConfig.setStringSetting((short) 152, (String) categoryItemRecord.elementAt(1));
                        }
                    }
                    else if(categoryName.equals("TP"))
                    {
                        if(categoryItemRecord.elementAt(1) instanceof String && ((String) categoryItemRecord.elementAt(1)).length() > 0)
                        {
                            NetworkConfig.setStringSetting((short) 153, (String) categoryItemRecord.elementAt(1));
                        }
                    }
                    else if(categoryName.equals("SC"))
                    {
                        Vector changes = null;
                        if(categoryItemRecord.elementAt(1) instanceof String && ((String) categoryItemRecord.elementAt(1)).length() > 0)
                        {
                            (changes = new Vector()).addElement(categoryItemRecord.elementAt(1));
                        }
                        else if(categoryItemRecord.elementAt(1) instanceof Vector)
                        {
                            changes = (Vector) categoryItemRecord.elementAt(1);
                        }
                        if(changes != null)
                        {
                            int size = changes.size();
                            for(int changeLocation = 0; changeLocation < size; changeLocation++)
                            {
                                if(changes.elementAt(changeLocation) instanceof String)
                                {
                                    String changeItem = (String) changes.elementAt(changeLocation);
                                    if("ST".equals(changeItem) && NetworkConfig.isTcpCirEnabled())
                                    {
                                        cirMask |= 1;
                                    }
                                    if("SS".equals(changeItem) && NetworkConfig.isSmsCirEnabled())
                                    {
                                        cirMask |= 2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if(cirMask != 0)
        {
            this.setCirListeners(cirMask, true);
            NetworkConfig.setIntSetting((short) 156, cirMask);
        }
    }

    /**
     * Starts a listener for each active account whose setting 121 is exactly 1, 2, 4, 8 or 16,
     * using that account's stored session id.
     */
    public final void restoreCirListeners()
    {
        for(int i = 0; i < NetworkConfig.getAccountCount(); i++)
        {
            int cirMask;
            if(NetworkConfig.isAccountActive(NetworkConfig.accounts[i])
                    && ((cirMask = NetworkConfig.getIntSettingFor((short) 121, NetworkConfig.accounts[i])) == 1
                    || cirMask == 2 || cirMask == 4 || cirMask == 8 || cirMask == 16))
            {
                this.setCirListenersFor(cirMask, true, NetworkConfig.accounts[i],
                        NetworkConfig.getStringSettingFor((short) 151, NetworkConfig.accounts[i]));
            }
        }
    }

    private void setCirListeners(int cirMask, boolean on)
    {
        this.setCirListenersFor(cirMask, on, NetworkConfig.getStringSetting((short) 0), NetworkConfig.getStringSetting((short) 151));
    }

    /**
     * Mask 1 takes the account's address from setting 152 and its port from setting 153;
     * Integer.parseInt throws on non-numeric port text. Mask 2 uses port 3716. Other masks pass an
     * empty address and port 0. The listener manager is created on first use.
     */
    private void setCirListenersFor(int cirMask, boolean on, String account, String sessionId)
    {
        String address = "";
        int port = 0;
        if(cirMask == 1)
        {
            address = NetworkConfig.getStringSettingFor((short) 152, account);
            String portText;
            if(!StringUtil.isEmpty(portText = NetworkConfig.getStringSettingFor((short) 153, account)))
            {
                port = Integer.parseInt(portText);
            }
        }
        else if(cirMask == 2)
        {
            port = 3716;
        }
        Log.debug(new StringBuffer().append("controlCirListeners called with aOn = ").append(on ? "true" : "false")
              .toString());
        if(this.ui.cirManager == null)
        {
            this.ui.cirManager = new CirListenerManager(this.ui, this);
        }
        if(on)
        {
            this.ui.cirManager.startListener(cirMask, sessionId, account, address, port);
            return;
        }
        this.ui.cirManager.stopListener(cirMask, sessionId, port);
    }

    /**
     * Text that does not parse gives -1, which lookupErrorMessage turns into null.
     */
    private String getErrorMessage(String code, short errorType)
    {
        return lookupErrorMessage(StringUtil.parseInt(code, -1), null, errorType);
    }

    /**
     * An empty code returns null before any parsing.
     */
    public final String getErrorMessageWithDetail(String code, String detail, short errorType)
    {
        if(StringUtil.isEmpty(code))
        {
            return null;
        }
        return lookupErrorMessage(StringUtil.parseInt(code, -1), detail, errorType);
    }

    public final String getErrorMessageForCode(int code, short errorType)
    {
        return lookupErrorMessage(code, null, errorType);
    }

    /**
     * Checks the type-specific table first, then the general one, and returns null for negative or
     * unlisted codes. For example, 531 gives message 1012 with type 1, message 1089 with type 3,
     * and otherwise the formatted 1011 text with "531" and the detail. Callers through
     * getErrorMessage pass a null detail into the formatted texts.
     */
    private static String lookupErrorMessage(int code, String detail, short errorType)
    {
        if(code < 0)
        {
            return null;
        }
        String message = null;
        if(errorType == 1)
        {
            switch(code)
            {
                case 402:
                case 409:
                case 531:
                    message = MessageResources.getMessage(1012);
                    break;
                default:
                    break;
            }
        }
        else if(errorType == 2)
        {
            if(code == 403)
            {
                message = MessageResources.getMessage(1010);
            }
            else if(code == 531 || code == 500)
            {
                message = MessageResources.getMessage(1011);
            }
        }
        else if(errorType == 3)
        {
            if(code == 531)
            {
                message = MessageResources.getMessage(1089);
            }
            else if(code == 533)
            {
                message = MessageResources.getMessage(50);
            }
            else if(code == 500)
            {
                message = MessageResources.getMessage(51);
            }
        }
        if(message == null)
        {
            switch(code)
            {
                case 400:
                case 402:
                case 404:
                case 408:
                case 410:
                case 420:
                case 422:
                    message = MessageResources.getMessage(75);
                    break;
                case 401:
                case 403:
                case 405:
                case 415:
                case 501:
                case 503:
                    message = MessageResources.getMessage(77);
                    break;
                case 423:
                case 424:
                case 425:
                case 426:
                case 432:
                case 500:
                    message = MessageResources.getMessage(76);
                    break;
                case 504:
                    message = MessageResources.getMessage(78);
                    break;
                case 505:
                case 516:
                case 531:
                    message = MessageResources.formatMessage(1011, new String[]{String.valueOf(code), detail});
                    break;
                case 506:
                case 507:
                case 521:
                case 522:
                case 902:
                case 903:
                    message = MessageResources.formatMessage(1061, new String[]{String.valueOf(code)});
                    break;
                case 533:
                    message = MessageResources.formatMessage(1064, new String[]{String.valueOf(code), detail});
                    break;
                case 540:
                    message = MessageResources.formatMessage(11, new String[]{String.valueOf(code), detail});
                    break;
                case 600:
                case 601:
                case 604:
                    message = MessageResources.formatMessage(1062, new String[]{String.valueOf(code), detail});
                    break;
                case 701:
                    message = MessageResources.formatMessage(1099, new String[]{detail});
                    break;
                case 753:
                    message = MessageResources.getMessage(1098);
                    break;
                case 754:
                    message = MessageResources.getMessage(79);
                    break;
                case 802:
                case 803:
                case 804:
                case 805:
                case 816:
                    message = MessageResources.formatMessage(1061, new String[]{String.valueOf(code)});
                    break;
                case 811:
                    message = MessageResources.formatMessage(1063, new String[]{String.valueOf(code), detail});
                    break;
                case 817:
                case 823:
                    message = MessageResources.formatMessage(60, new String[]{String.valueOf(code), detail});
                    break;
                default:
                    break;
            }
        }
        return message;
    }

    public final synchronized boolean isReconnecting()
    {
        return reconnecting;
    }

    /**
     * Called just before building a request of the given type so the matching parameter Vector is
     * fresh.
     */
    private void initLists(short requestType)
    {
        this.prepareLists(requestType);
    }

    /**
     * For the first service tested, type 1 builds ContactListMaxSize from setting 131 and
     * Invisible as "T" or "F" from flag 162, and types 8, 13 and 18 reset their Vectors. For the
     * second, type 1 adds Login-Token when flags 144 and 145 are set and a token is stored,
     * otherwise Auto-Login "T". For other services the Vectors keep their earlier contents.
     */
    private void prepareLists(short requestType)
    {
        if(NetworkConfig.isYahooSelected())
        {
            switch(requestType)
            {
                case 1:
                {
                    loginParams = new Vector();
                    int maxSize = NetworkConfig.getIntSetting((short) 131);
                    String[] maxSizeParam = {"ContactListMaxSize", Integer.toString(maxSize)};
                    loginParams.addElement(maxSizeParam);
                    String[] invisibleParam = new String[2];
                    invisibleParam[0] = "Invisible";
                    if(NetworkConfig.getFlag((short) 162))
                    {
                        invisibleParam[1] = "T";
                    }
                    else
                    {
                        invisibleParam[1] = "F";
                    }
                    loginParams.addElement(invisibleParam);
                    return;
                }
                case 8:
                    pendingLists = new Vector();
                    return;
                case 13:
                    groupQueue = new Vector();
                    return;
                case 18:
                    presenceQueue = new Vector();
                    return;
                default:
                    return;
            }
        }
        if(NetworkConfig.isAimSelected())
        {
            switch(requestType)
            {
                case 1:
                    loginParams = new Vector();
                    if(NetworkConfig.getFlag((short) 144) && NetworkConfig.getFlag((short) 145))
                    {
                        String token;
                        if(!StringUtil.isEmpty(token = NetworkConfig.getStringSetting((short) 143)))
                        {
                            String[] tokenParam = {"Login-Token", token};
                            loginParams.addElement(tokenParam);
                            return;
                        }
                        String[] autoLoginParam = {"Auto-Login", "T"};
                        loginParams.addElement(autoLoginParam);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A type 0 message carrying the transaction id being acknowledged.
     */
    private int sendStatusRequest(String callBackId, int context)
    {
        ClientMessage messages = new ClientMessage((short) 0, new String[] {callBackId}, null, null, null, getSessionId());

        return this.sendRequest(messages, context);
    }

    /**
     * The transaction id is stored both in the field and in setting 165, where
     * handleServerResponse checks that a failure belongs to the latest login.
     */
    private int sendLogin(String account, String password, String challenge, String[] digestMethod, String encrypted, String version, int context, boolean sLastConnOK)
    {
        ClientMessage messages = new ClientMessage((short) 1, new String[]{account, password, challenge, encrypted, version, null, null},
                null, null, new Object[]{digestMethod}, getSessionId(), loginParams);
        this.lastTransactionId = messages.transactionId;
        NetworkConfig.setStringSetting((short) 165, messages.transactionId);
        return this.sendRequests(new ClientMessage[]{messages}, context);
    }
    
    public final int sendVisibility(String contResource, boolean visible, int context)
    {
        ClientMessage messages = new ClientMessage((short) 3, new String[] {contResource}, null, new boolean[] {visible}, null, getSessionId());
    
        return this.sendRequest(messages, context);
    }

    private int sendPing(int context)
    {
        ClientMessage messages = new ClientMessage((short) 4, null, null, null, null, getSessionId());

        return this.sendRequest(messages, context);
    }

    private int sendKeepAlive(String send, int context)
    {
        ClientMessage messages = new ClientMessage((short) 5, new String[]{send}, null, null, null, getSessionId());

        return this.sendRequest(messages, context);
    }
    
    public final synchronized void pollSession()
    {
        this.sendPolling(getSessionId(), 666);
    }

    private int sendPolling(String sid, int context)
    {
        ClientMessage messages = new ClientMessage((short) 6, new String[]{sid}, null, null, null, getSessionId());

        return this.sendRequest(messages, context);
    }

    private int sendListRequest(int context)
    {
        ClientMessage messages = new ClientMessage((short) 8, null, null, null, null, getSessionId(), this.pendingLists);

        return this.sendRequest(messages, context);
    }

    /**
     * Both this and removeNickname go through sendListEntry with a non-empty action, so the
     * callback is registered under the transaction id.
     */
    public final int addNickname(String screenName, String unicaGroup, String extra, int context, ResultCallback callback)
    {
        return this.sendListEntry("AddNickList", NetworkConfig.formatAddress(screenName), unicaGroup, extra, context, callback);
    }

    private int removeNickname(String screenName, String unicaGroup, String extra, int context, ResultCallback callback)
    {
        return this.sendListEntry("RemoveNickList", NetworkConfig.formatAddress(screenName), unicaGroup, extra, context, callback);
    }

    /**
     * Only a non-empty action registers the callback; the LG branch passes an empty one and tracks
     * the reply itself by hash.
     */
    private int sendListEntry(String action, String screenName, String groupname, String displayname, int context, ResultCallback callback)
    {
        ClientMessage messages = new ClientMessage((short) 13, new String[]{ action,   
                NetworkConfig.formatAddress(screenName), groupname, displayname}, null, null, null, getSessionId(), this.groupQueue);
        if(!StringUtil.isEmpty(action))
        {
            this.pendingCallbacks.put(messages.transactionId, callback);
        }
        
        return this.sendRequest(messages, context);
    }
    
    /**
     * Type 14 request. A callback is registered only when one is given.
     */
    private int sendDeleteEntry(String targetScreenName, int context, ResultCallback callback)
    {
        ClientMessage messages = new ClientMessage((short) 14, new String[]{ NetworkConfig.formatAddress(targetScreenName)}, null, null, null, getSessionId());
        
        if(callback != null)
        {
            this.pendingCallbacks.put(messages.transactionId, callback);
        }
        return this.sendRequest(messages, context);
    }

    /**
     * Packs six strings and four booleans into a type 15 message.
     */
    public final int sendContactUpdate(
                String contSid,
                String status,
                String awayOrBusyMessage,
                String idleMessage,
                String nickname,
                boolean beNotified,
                String statusText,
                boolean whiteListManagementAllowed,
                boolean visibilityChangeAllowed,
                boolean statusUpdateAllowed,
                int context)
    {
        ClientMessage messages = new ClientMessage((short) 15, new String[] {contSid, status,
                awayOrBusyMessage, idleMessage, nickname, statusText}, null,
                new boolean[]{beNotified, whiteListManagementAllowed, visibilityChangeAllowed, statusUpdateAllowed},
                null, getSessionId());

        return this.sendRequest(messages, context);
    }
    
    /**
     * Type 16 and type 17 below carry the action and the normalized names; a null name array stays
     * null.
     */
    public final int sendListUpdate(String action, String[] state, int context)
    {
        ClientMessage messages = new ClientMessage((short) 16, new String[] {action}, null, null, new Object[] {normalizeNames(state)}, getSessionId());
        return this.sendRequest(messages, context);
    }
    
    private int sendListRemoveAll(String action, String[] state, int context)
    {
        ClientMessage messages = new ClientMessage((short) 17, new String[] {action}, null, null, new Object[] {normalizeNames(state)}, getSessionId());
        return this.sendRequest(messages, context);
    }

    /**
     * Type 18 also carries presenceQueue, which requestPresence prepares only for a full refresh.
     */
    private int sendPresenceList(String action, String[] state, int context)
    {
        ClientMessage messages = new ClientMessage((short) 18, new String[] {action}, null, null, new Object[] {normalizeNames(state)},
                getSessionId(), this.presenceQueue);
        return this.sendRequest(messages, context);
    }

    /**
     * After sending, chatIds maps the transaction id to the text, and handleServerReply removes it
     * when the reply arrives.
     */
    public final int sendMessage(String contSid, String textMessage, String nxtl, String messageEncoded, String icon, int context)
    {
        ClientMessage messages = new ClientMessage((short) 19, new String[] {contSid,
            textMessage, nxtl, messageEncoded, icon}, null, null, null, getSessionId());
        int rc = this.sendRequest(messages, context);
        chatIds.put(messages.transactionId, textMessage);
        return rc;
    }

    private int sendSignal(int context)
    {
        ClientMessage messages = new ClientMessage((short) 20, null, null, null, null, getSessionId());

        return this.sendRequest(messages, context);
    }

    /**
     * setPrivacy and clearPrivacy both send enable as true and differ only in the second boolean;
     * the callback is registered under the transaction id.
     */
    public final int setPrivacy(String creator, int context, ResultCallback callback)
    {
        return sendPrivacyRequest(true, true, creator, context, callback);
    }

    public final int clearPrivacy(String creator, int context, ResultCallback callback)
    {
        return sendPrivacyRequest(true, false, creator, context, callback);
    }

    private final int sendPrivacyRequest(boolean enable, boolean session, String creator, int context, ResultCallback callback)
    {
        ClientMessage messages = new ClientMessage((short) 21, new String[] {creator}, 
                null, new boolean[] {enable, session}, null, getSessionId());
        this.pendingCallbacks.put(messages.transactionId, callback);
        return this.sendRequest(messages, context);
    }

    /**
     * handleNewMessage passes the incoming transaction id and message id here.
     */
    private int sendStatusUpdate(String statusTxt, String status, int context)
    {
        ClientMessage messages = new ClientMessage((short) 22, new String[]{statusTxt, status}, null, null, null, getSessionId());
        return this.sendRequest(messages, context);
    }
    
    /**
     * True when either flag 134 or flag 135 is set.
     */
    private static boolean usePolling()
    {
        if(!NetworkConfig.getFlag((short) 134)
               && !NetworkConfig.getFlag((short) 135))
        {
            Log.debug("WVSession.usePolling() No polling");
            return false;
        }
        else
        {
            Log.debug("WVSession.usePolling() using polling");
            return true;
        }
    }
    
    /**
     * Starts the loop on a new thread at priority 1, the lowest thread priority, then sleeps 100
     * ms so the thread is running before the caller continues; an interruption only cuts the sleep
     * short.
     */
    private ReceiveLoop startReceiver(int to)
    {
        ReceiveLoop rc = new ReceiveLoop(to);
        Thread th = new Thread(rc);
        rc.thread = th;
        th.setPriority(1);
        th.start();
        try
        {
            Thread.sleep(100L);
        }
        catch(InterruptedException interruptedexception) { }
        return rc;
    }

    /**
     * Stores six strings: state, chatIds, attributes, pendingCallbacks, the last transaction id
     * and the challenge, under the account key from setting 0. restoreState reads them back in the
     * same order.
     */
    private void saveState()
    {
        String[] values = new String[6];
        values[0] = String.valueOf(this.state);
        values[1] = StringUtil.hashtableToString(this.chatIds);
        values[2] = StringUtil.hashtableToString(this.attributes);
        values[3] = StringUtil.hashtableToString(this.pendingCallbacks);
        
        values[4] = this.lastTransactionId;
        values[5] = this.challenge;

        this.storeKey = NetworkConfig.getStringSetting((short) 0);

        store.put(this.storeKey, values);
    }

    /**
     * Replaces all three tables first, so entries from before never survive. A missing record
     * gives state 0 and false. A stored state that does not parse throws NumberFormatException.
     */
    private boolean restoreState()
    {
        this.chatIds = new Hashtable();
        this.attributes = new Hashtable();
        this.pendingCallbacks = new Hashtable();
        this.storeKey = NetworkConfig.getStringSetting((short) 0);

        String temp[] = store.get(NetworkConfig.getStringSetting((short) 0));
        if(temp == null || temp.length == 0)
        {
            this.state = 0;
            return false;
        }
        else
        {
            this.state = Integer.parseInt(temp[0]);
            StringUtil.fillHashtable(temp[1], this.chatIds);
            StringUtil.fillHashtable(temp[2], this.attributes);
            StringUtil.fillHashtable(temp[3], this.pendingCallbacks);
            this.lastTransactionId = temp[4];
            this.challenge = temp[5];
        }
        
        return true;
    }
    
    // Each queue is stored as "idLength;id;flag;offset,offset...;entry;entry;..."
    private static void saveQueues()
    {
        // For session "ab" with flag false and two entries whose serialized text is 10 and 6
        // characters, the result is "2;ab;F;0,11;e1;e2;". Each offset counts the entry plus its
        // ';'. An empty queue gives "2;ab;F;;". Keys and values are walked as two parallel
        // enumerations.
        StringBuffer toSave = new StringBuffer();

        Enumeration name = sessionQueues.keys();
        Enumeration content = sessionQueues.elements();
        String[] arrayToSave = new String[sessionQueues.size()];
        int arrayIndex = 0;
        
        while(name.hasMoreElements())
        {
            String sid = (String)name.nextElement();
            Vector next = (Vector)content.nextElement();
            
            toSave.append(sid.length()).append(';').append(sid).append(';');
            if(((Boolean)next.firstElement()).booleanValue())
            {
                toSave.append("T");
            }
            else
            {
                toSave.append("F");
            }
            toSave.append(';');
            
            int entries = next.size();
            StringBuffer offsets = new StringBuffer();
            for(int j = 1; j < entries; j++)
            {
                toSave.append(offsets.length());
                if(j != entries -1)
                {
                    toSave.append(',');
                }
                QueueEntry message = (QueueEntry)next.elementAt(j);
                offsets.append(serializeEntry(message));
                offsets.append(';');
            }
            toSave.append(';').append(offsets.toString());
            arrayToSave[arrayIndex++] = toSave.toString();
            toSave.setLength(0);
        }
        
        store.put("QUEUES", arrayToSave);
    }

    /**
     * Parses the format written by saveQueues and replaces any queue already held under the same
     * id. For "2;ab;F;0,11;e1;e2;", the first entry is the 11 characters at offset 0 and the last
     * is everything after offset 11. Each piece keeps its trailing ';', which deserializeEntry
     * drops.
     */
    private static void loadQueues()
    {
        String[] savedQueues = store.get("QUEUES");
        if(savedQueues == null)
        {
            return;
        }
        for(int i = 0; i < savedQueues.length; i++)
        {
            String savedQueue = savedQueues[i];
            int firstDelim = savedQueue.indexOf(';');
            int idLength = Integer.parseInt(savedQueue.substring(0, firstDelim));
            int idStart = firstDelim + 1;
            int idEnd = idStart + idLength;
            String id = savedQueue.substring(idStart, idEnd);
            int flagStart = idEnd + 1;
            int flagEnd = savedQueue.indexOf(';', flagStart);
            boolean specialHandling = "T".equals(savedQueue.substring(flagStart, flagEnd));
            
            Vector newQueue = new Vector();
            newQueue.addElement(new Boolean(specialHandling));
            sessionQueues.put(id, newQueue);
            int offsetBase = flagEnd + 1;
            int nextDelim = savedQueue.indexOf(';', offsetBase);
            if(offsetBase != nextDelim)
            {
                int nextOffset;
                // The comma must lie before the end of the offset field; otherwise a comma inside
                // the message text would be read as an offset.
                if((nextOffset = savedQueue.indexOf(',', offsetBase)) != -1 && nextOffset <= nextDelim)
                {
                    int baseIndex = nextDelim + 1;
                    int offset = Integer.parseInt(savedQueue.substring(offsetBase, nextOffset));
                    
                    while(nextOffset != -1 && nextOffset < nextDelim)
                    {
                        int start = nextOffset + 1;
                        int end;
                        if((nextOffset = savedQueue.indexOf(',', start)) < nextDelim && nextOffset != -1)
                        {
                            end = Integer.parseInt(savedQueue.substring(start, nextOffset));
                        }
                        else
                        {
                            end = Integer.parseInt(savedQueue.substring(start, nextDelim));
                        }
                        String message = savedQueue.substring(baseIndex + offset, baseIndex + end);
                        newQueue.addElement(deserializeEntry(message));
                        offset = end;
                    }
                    newQueue.addElement(deserializeEntry(savedQueue.substring(baseIndex + offset)));
                }
                else
                {
                    String message = savedQueue.substring(nextDelim + 1);
                    newQueue.addElement(deserializeEntry(message));
                }
            }
        }
    }

    /**
     * Writes "result;length;raw;context". A null callback writes "result;0;;" and a null context
     * writes nothing after it. The length prefix lets the raw text contain ';'.
     */
    private static String serializeEntry(QueueEntry entry)
    {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append(entry.result).append(';');
        
        if(entry.callback != null)
        {
            String message = ((WvMessage) entry.callback).getRawText();
            buffer.append(message.length()).append(';').append(message).append(';');
        }
        else
        {
            buffer.append('0').append(';').append(';');
        }

        if(entry.context != null)
        {
            buffer.append(entry.context.toString());
        }
        
        return buffer.toString();
    }

    /**
     * For "0;3;abc;667;": result 0, length 3, "abc" parsed back into a WvMessage, and "667" read
     * from between the ';' after the text and the final character. A missing or non-numeric
     * context becomes 0. A length of 0 leaves the message null.
     */
    private static QueueEntry deserializeEntry(String entryString)
    {
        int flagEnd = entryString.indexOf(';');
        int resultCode = Integer.parseInt(entryString.substring(0, flagEnd));
        int resultEnd = flagEnd + 1;
        
        int messageEnd = entryString.indexOf(';', resultEnd);
        int messageLength = Integer.parseInt(entryString.substring(resultEnd, messageEnd));
        
        WvMessage message1 = null;
        int messageStart = messageEnd + 1;
        messageEnd = messageStart + messageLength;
        if(messageLength != 0)
        {
            message1 = WvMessage.parse(entryString.substring(messageStart, messageEnd).getBytes());
        }
        
        Integer cntxt;

        String number = entryString.substring(messageEnd + 1, entryString.length() - 1);
        
        try
        {
            cntxt = Integer.valueOf(number);
        }
        catch(NumberFormatException e)
        {
            cntxt = new Integer(0);
        }
                                
        return new QueueEntry(resultCode, message1, cntxt);
    }

    /**
     * Only a ReceiveLoop whose threadId equals this value runs the drain loop.
     */
    public static int getEngineId()
    {
        return engineId;
    }

    /**
     * Stores the arguments of onResult for later handling by runReceiveLoop; the info string is
     * not kept.
     */
    private static final class QueueEntry
    {
        public int result;
        public RequestHandle callback;
        public Object context;

        QueueEntry(int result, RequestHandle callback, Object context)
        {
            this.result = result;
            this.callback = callback;
            this.context = context;
        }
    }

    /**
     * Thread body for the receive loop. TcpListener supplies threadId, the stopped flag and
     * waitFor. An exception from the loop is logged and ends the thread, and startEngine does not
     * restart it on its own.
     */
    private final class ReceiveLoop extends TcpListener
    {
        ReceiveLoop(int id)
        {
            super(id);
        }

        public final void run()
        {
            try
            {
                if(this.threadId == WvSession.getEngineId())
                {
                    Log.debug("Engine - Started mRecvMsgThread");
                    runReceiveLoop(this);
                    Log.debug("Engine - Released mRecvMsgThread");
                }
            }
            catch(Exception exception)
            {
                Log.error((new StringBuffer()).append("Engine::run th=").append(this.threadId).toString(), exception);
            }
        }
    }
}
