/*
 * Runs a background loop that takes finished protocol tasks from a ProtocolStack queue and acts on
 * each one. handleFailure sorts each reply by its status, and handleMessage then dispatches the
 * accepted replies by type. The dispatch updates account state, contact lists, conversations and
 * the status header, and enqueues follow-up tasks through newMessage and enqueue. Each pass of run
 * also schedules keep-alive pings for the foreground account, reconnects or expires accounts,
 * shows one pending contact alert from the static m_Alerts list, and sleeps when idle. It also
 * ages out file-transfer records and may put the connection into idle. Account.pendingRequests is
 * the shared counter of outstanding requests: handlers decrement it for a reply and increment it
 * for each counted follow-up.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class MessageDispatcher
implements Runnable
{
    /**
     * When true, run skips polling the queue and ends every pass with the idle sleep. It is
     * changed only through setPaused.
     */
    private boolean m_Paused;
    /**
     * Set during a pass that found no task (or was paused), so the pass ends with a sleep. It is
     * cleared right after that sleep.
     */
    private boolean m_sleepPending;
    private ProtocolStack m_queue;
    private ChatController m_Connection;
    private ContactHeader m_StatusNotifier;
    /**
     * Running total that grows by the size of every group listed in a 1053 reply. applyContacts
     * increments account.contactCount only while that count is at or below this total. Nothing in
     * this class ever lowers it.
     */
    private int m_pendingCount = 0;
    private MessageBox m_Alert;
    /**
     * Screen state from the previous keep-alive pass, used to tell a screen-on or screen-off
     * transition apart from a steady state.
     */
    private boolean previousScreenOn = false;
    /**
     * Foreground account seen on the previous keep-alive pass. If the current account differs from
     * it, the keep-alive block takes the "account switched" branch.
     */
    private Account lastContact = null;
    /**
     * Ping interval in milliseconds for each ping level, indexed by the account's ping level: 90
     * s, 3 min and 1000 min. The level is raised one step at a time and never past the last index.
     */
    private static int[] handshakeIntervals = new int[]{
        90000,
        3 * 60000,
        1000 * 60000
    };
    /**
     * Session-age thresholds in milliseconds (3, 10 and 11 min), indexed by ping level. Once the
     * session is older than the threshold for the current level, the level is raised. The last
     * entry also bounds the window in which groups are re-sent while the screen is on.
     */
    private long[] handshakes = new long[]{
        3 * 60000,
        10 * 60000,
        11 * 60000
    };
    /**
     * Static list of tasks waiting to be shown to the user as contact or authorization alerts.
     * checkAlert looks only at the first element. Every new instance replaces this list in its
     * constructor, which drops any alerts that were pending.
     */
    private static Vector m_Alerts;
    /**
     * Created on first use and reset to null when it becomes empty, so null means no transfers are
     * tracked. Keys are "protocol#transferId" and values are "text#size#millis" strings built by
     * rememberEntry.
     */
    private Hashtable m_FileTransfers;
    /**
     * Five minutes. expireEntries drops any transfer record whose stored timestamp is at least
     * this old.
     */
    private long m_staleEntryInterval = (long)5 * 60000;
    /**
     * Static lock held while run either handles a reply or discards it through cleanupFinished.
     */
    private static Object sync = new Object();
    /**
     * Session start seen on the last completed keep-alive pass. When MiscUtil reports a different
     * value, the account's ping level is reset.
     */
    private long m_SessionStart = 0;
    /**
     * Time of the last 3007 task enqueued for an "ovi" account. It throttles those tasks to one
     * per 10 s, shared across all accounts.
     */
    private long m_lastSync = 0;
    /**
     * One of the three conditions checkAlert needs before it plays the contact-alert sound.
     */
    private static boolean m_DemoAlertReceived = true;
    
    /**
     * Keeps the connection and queue it is given and caches the header and message-box singletons.
     * Because m_Alerts is static, building a second dispatcher clears the alerts of the first.
     */
    public MessageDispatcher (ChatController connection, ProtocolStack queue)
    {
        this.m_Paused = false;
        this.m_sleepPending = false;
        this.m_Connection = connection;
        m_queue = queue;
        this.m_StatusNotifier = ContactHeader.getInstance ();
        this.m_Alert = MessageBox.getInstance ();
        m_Alerts = new Vector ();
    }
    
    /**
     * Loops until AppContext.ready or ChatController.stopped becomes true. A pass ticks the
     * connection, handles at most one finished task, runs keep-alive and per-account checks,
     * offers one alert, then sleeps if idle. Any exception in a pass is printed and the loop goes
     * on with the next pass.
     */
    public final void run ()
    {
        while ((!AppContext.ready) && (!ChatController.stopped))
        {
            try
            {
                if (this.m_Connection.active)
                {
                    this.m_Connection.setActive (true);
                }
                // Stops audio that the player reports as overdue, so a stuck sound cannot outlive
                // its slot.
                if (AudioPlayer.getInstance ().isOverdue ())
                {
                    AudioPlayer.getInstance ().stop ();
                }
                // Advances the connection before the queue is polled, so replies it produces can
                // be picked up in the same pass.
                this.m_Connection.tick ();
                ProtocolTask current = null;
                if (!this.m_Paused)
                {
                    // With pausing, current stays null, and the null check below marks the pass
                    // for sleeping.
                    current = this.m_queue.pollFinishedSequence ();
                }
                else
                {
                    this.m_sleepPending = true;
                }
                if (current == null)
                {
                    this.m_sleepPending = true;
                }
                else
                {
                    // Taken before handleFailure runs, so the failure branch can still adjust this
                    // account's pendingRequests.
                    Account accountForMessage = current.getAccount ();
                    // A true result means the reply should be processed normally. That covers
                    // status 200/201 and a few failure statuses that handleFailure deliberately
                    // lets through, such as a failed 1042 or 1557.
                    if (handleFailure (current))
                    {
                        int status = accountForMessage.getFlags ();
                        // If the account's flags are exactly 1 and no refresh is pending, the
                        // reply is not dispatched at all. The header animation is started instead.
                        if ((status == 1) &&
                                (!this.m_Connection.pendingRefresh))
                        {
                            this.m_StatusNotifier.startAnimation ();
                        }
                        else
                        {
                            synchronized (sync)
                            {
                                // With hints off, 1046 replies of message type 1 and unlocked 1042
                                // replies are dropped from the queue via cleanupFinished instead
                                // of being dispatched.
                                if ((!AppContext.showHints) &&
                                        (((current.getType () == 1046) && (current.getMessageType () == 1)) || ((current.getType () == 1042) && (!current.isLocked ()))))
                                {
                                    this.m_queue.cleanupFinished ();
                                }
                                else
                                {
                                    handleMessage (current);
                                }
                            }
                        }
                        // A task whose count is above zero makes the controller refresh its record
                        // of the account after handling.
                        if (current.count > 0)
                        {
                            ChatController.getInstance ().updateAccount (current.getAccount ());
                        }
                    }
                    else
                    {
                        // A failed reply releases its slot in pendingRequests, clamped at zero.
                        // Types 1557, 1559 and 33 are skipped because the handlers in this class
                        // do not count them when they are sent.
                        switch (current.getType ())
                        {
                            case 1557:
                            case 1559:
                            case 33:
                                break;
                            default:
                                accountForMessage.pendingRequests--;
                                if (accountForMessage.pendingRequests < 0)
                                {
                                    accountForMessage.pendingRequests = 0;
                                }
                        }
                    }
                    // Runs for 1042 replies whether or not they failed, once the account's flags
                    // are 4 or more. A refresh is requested when hints are on, or when setting 209
                    // is anything other than 1.
                    if ((current.getType () == 1042) && (accountForMessage.getFlags () >= 4))
                    {
                        ChatController.getInstance ().updateAccount (accountForMessage);
                        if ((AppContext.showHints) || (AppContext.resources.getSettingInt (209, 10) != 1))
                        {
                            requestRefresh (accountForMessage);
                        }
                    }
                }

                // keep-alive handling for the account in front
                ping:
                if ((this.m_Connection.currentAccount != null) && (this.m_Connection.currentAccount.getFlags () >= 9) && (AppContext.showHints) && (!MiscUtil.isInCall ()) && (!this.m_Connection.currentAccount.deferredSync))
                {
                    // Reached only when the foreground account has flags of 9 or more, hints are
                    // on, no call is active and deferredSync is off. Otherwise the remembered
                    // screen, session and account state stay as they were.
                    Account activeAccount = this.m_Connection.currentAccount;
                    boolean screenOn = this.m_Connection.screenOn;
                    // Read once per pass, so the comparisons below and the m_SessionStart update
                    // after the block see the same value.
                    long sessionStart = MiscUtil.getSessionStart ();
                    try
                    {
                        // refreshConversations: refresh open conversations, resendGroups: resend the group list
                        boolean refreshConversations = false;
                        boolean resendGroups = false;
                        // An account without keepAlive gets no ping scheduling at all.
                        if (!activeAccount.keepAlive)
                        {
                            this.lastContact = activeAccount;
                            // break ping leaves the whole labeled if, so m_SessionStart,
                            // previousScreenOn and lastContact at the end of the block are not updated
                            // on this pass. lastContact is set just above for that reason.
                            break ping;
                        }
                        long handshake = activeAccount.getNextPing ();
                        long time = System.currentTimeMillis ();
                        // A next-ping time of 0 means no ping has been scheduled yet. The first
                        // pass only resets the level and schedules one interval ahead for that
                        // level, then leaves the block without sending anything.
                        if (handshake == 0)
                        {
                            activeAccount.resetPingLevel ();
                            activeAccount.setNextPing (time + handshakeIntervals[activeAccount.getPingLevel ()]);
                            activeAccount.setLastPingTime (time);
                            break ping;
                        }
                        // Same foreground account as the previous pass: what is sent depends on
                        // the screen state in screenOn and on whether it changed since the last pass.
                        if (this.lastContact == activeAccount)
                        {
                            // Screen off. Right after the screen turns off, groups are re-sent
                            // only if the last ping is more than 90 s old. While it stays off,
                            // they are re-sent once the scheduled ping time has passed.
                            if (!screenOn)
                            {
                                if (this.previousScreenOn != screenOn)
                                {
                                    if (activeAccount.getLastPing () + handshakeIntervals[0] < time)
                                    {
                                        resendGroups = true;
                                    }
                                }
                                else if (handshake < time)
                                {
                                    resendGroups = true;
                                }
                            }
                            else
                            {
                                // Screen on. On the switch to on, the ping is rescheduled 90 s
                                // ahead. The check that follows still compares the local handshake
                                // value read earlier, so a ping that was already overdue triggers
                                // a conversation refresh in this same pass.
                                if (this.previousScreenOn != screenOn)
                                {
                                    activeAccount.resetPingLevel ();
                                    activeAccount.setNextPing (time + handshakeIntervals[0]);
                                }
                                if (handshake < time)
                                {
                                    refreshConversations = true;
                                }
                                // Also re-sends groups when the last ping is older than 5 min, but
                                // only while the session is younger than handshakes[2] (11 min).
                                if ((activeAccount.getLastPing () + 5 * 60000 < time) && (sessionStart + this.handshakes[2] > time))
                                {
                                    resendGroups = true;
                                }
                            }
                        }
                        else
                        {
                            // The foreground account changed since the last pass. Both refreshes
                            // fire if the ping is overdue or the last ping is more than 90 s old,
                            // and the level is reset either way.
                            if ((handshake < time) || (activeAccount.getLastPing () + handshakeIntervals[0] < time))
                            {
                                refreshConversations = true;
                                resendGroups = true;
                            }
                            activeAccount.resetPingLevel ();
                        }
                        if (refreshConversations)
                        {
                            // Collects the names of open conversations that are also in the
                            // contact list. They are passed to sendRequestWithLists as its delList
                            // argument in a silent request. If the list is empty, that method
                            // enqueues nothing.
                            Vector users = new Vector ();
                            ConversationManager conversations = activeAccount.getChatSession ();
                            ContactList2 list = activeAccount.getSession (false);
                            // If either the conversation manager or the contact list is missing,
                            // no refresh is sent.
                            if ((conversations != null) &&
                                    (list != null))
                            {
                                Enumeration en = conversations.getConversationNames ();
                                while (en.hasMoreElements ())
                                {
                                    String contact = (String)en.nextElement ();
                                    if (list.findItem (contact) != null)
                                    {
                                        users.addElement (contact);
                                    }
                                }
                                sendRequestWithLists (null, "", users, activeAccount, true);
                            }
                        }
                        if (resendGroups)
                        {
                            // Re-sends all group names as a background request and stamps the
                            // last-ping time, which the 90 s and 5 min checks above read.
                            sendPending (activeAccount, true);
                            activeAccount.setLastPingTime (time);
                        }

                        // Raises the level once the session is older than the threshold for the
                        // current level. adjust is the part of the current interval already used
                        // up. Example at level 0 with the ping due 30 s from now: adjust = 90000 -
                        // 30000 = 60000, the level rises to 1, and the next ping is now + 180000 -
                        // 60000. At the top level the formula gives back the same handshake time.
                        if (sessionStart + this.handshakes[activeAccount.getPingLevel ()] < time)
                        {
                            long adjust = handshakeIntervals[activeAccount.getPingLevel ()] -
                                          (handshake - time);
                            // adjust is larger than the interval only when the ping is already
                            // overdue. In that case the full new interval is used. Example: due
                            // 1000 ms ago gives adjust = 91000, which is reset to 0.
                            if (adjust > handshakeIntervals[activeAccount.getPingLevel ()])
                            {
                                adjust = 0;
                            }
                            if (activeAccount.getPingLevel () < handshakeIntervals.length - 1)
                            {
                                activeAccount.raisePingLevel ();
                            }
                            activeAccount.setNextPing (time + handshakeIntervals[activeAccount.getPingLevel ()] - adjust);
                        }
                        // A new session start since the last pass drops any raised level back down
                        // and reschedules at that level's interval.
                        if ((this.m_SessionStart != sessionStart) && (activeAccount != null))
                        {
                            if (activeAccount.getPingLevel () != 0)
                            {
                                activeAccount.resetPingLevel ();
                                activeAccount.setNextPing (time + handshakeIntervals[activeAccount.getPingLevel ()]);
                            }
                        }
                        // A send in this pass pushes the next ping a full interval ahead at the
                        // current level, overriding the time the escalation step set.
                        if ((resendGroups) || (refreshConversations))
                        {
                            activeAccount.setNextPing (time + handshakeIntervals[activeAccount.getPingLevel ()]);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    // These run after the try even when an exception was swallowed. They do not
                    // run on the paths that leave the labeled block early.
                    this.m_SessionStart = sessionStart;
                    this.previousScreenOn = screenOn;
                    this.lastContact = activeAccount;
                }
                // Walks account indices below m_Connection.getType() once per pass.
                for (int i = 0; i < this.m_Connection.getType (); i++)
                {
                    Account oscarAccount = this.m_Connection.getItem (i);
                    // An account with flags 2 and a non-zero retry count is reconnected only when
                    // the queue holds nothing for it, so a reconnect already in flight is not
                    // doubled.
                    if (oscarAccount.getFlags () == 2)
                    {
                        if (oscarAccount.getRetryCount () != 0)
                        {
                            if (!this.m_queue.hasPendingFor (oscarAccount))
                            {
                                this.m_Connection.reconnect (oscarAccount);
                            }
                        }
                    }

                    boolean expiredCurrent = false;
                    // Expiry fires once because the expiring flag is cleared first. The queue is
                    // blocked for the account before the disconnect is handled.
                    if ((oscarAccount.expiring) && (System.currentTimeMillis () > oscarAccount.expiryTime))
                    {
                        oscarAccount.expiring = false;
                        this.m_queue.blockAccount (oscarAccount);
                        if (oscarAccount == this.m_Connection.currentAccount)
                        {
                            expiredCurrent = true;
                        }
                        else
                        {
                            this.m_Connection.handleDisconnect (oscarAccount);
                        }
                    }
                    if (expiredCurrent)
                    {
                        this.m_Connection.handleDisconnect (this.m_Connection.currentAccount);
                    }

                    // Only "ovi" accounts that are signed in (flags of 9 or more), with hints on
                    // and no active call, take part. Those with keepAlive get a 3007 task at most
                    // every 10 s. Those without are recorded as lastContact.
                    if ((AppContext.showHints) && (oscarAccount.getFlags () >= 9))
                    {
                        if ((!MiscUtil.isInCall ()) && (oscarAccount.isProtocol ("ovi")))
                        {
                            if (!oscarAccount.keepAlive)
                            {
                                this.lastContact = oscarAccount;
                            }
                            else
                            {
                                long time = System.currentTimeMillis ();
                                if (time - this.m_lastSync > 10000)
                                {
                                    // Built directly from NullMessageHandler rather than through
                                    // newMessage, and not counted in pendingRequests.
                                    enqueue (new NullMessageHandler (3007, oscarAccount.getOrder (), oscarAccount));
                                    this.m_lastSync = time;
                                }
                            }
                        }
                    }
                }

                // Alerts are shown one at a time. The ready flag is cleared here and set back only
                // by checkAlert's early exits or by removeAlert, so the next alert waits until the
                // current one is dealt with.
                if (!m_Alerts.isEmpty ())
                {
                    if (this.m_Connection.isAlertReady ())
                    {
                        this.m_Connection.setAlertReady (false);
                        if ((this.m_Connection.getAlertScreen () != null) &&
                                (this.m_Connection.display.getCurrent () == this.m_Connection.getAlertScreen ()))
                        {
                            // When the alert screen is already in front, the rest of the pass is
                            // skipped, including the sleep and file-transfer expiry. The ready
                            // flag also stays cleared.
                            continue;
                        }
                        checkAlert ((ProtocolTask)m_Alerts.firstElement ());
                    }
                }
                if (this.m_sleepPending)
                {
                    // Idle sleep is 2500 ms with hints off and 250 ms with hints on.
                    if (!AppContext.showHints)
                    {
                        Thread.sleep (2500);
                    }
                    else
                    {
                        Thread.sleep (250);
                    }
                    this.m_sleepPending = false;
                }

                long sessionStart = MiscUtil.getSessionStart ();
                // Expiry runs only when the map exists, because expireEntries reads it without a
                // null check.
                if (this.m_FileTransfers != null)
                {
                    expireEntries ();
                }

                if (!MiscUtil.isInCall ())
                {
                    // Idle limit is the session timeout plus the total time spent in calls.
                    // Example: a 600000 ms timeout with 120000 ms of calls puts the connection
                    // idle once 720000 ms have passed since the session start. This happens only
                    // with hints off and no active call.
                    long callIdleTime = AppConstants.sessionTimeout + MiscUtil.getCallTimeTotal ();
                    if (!AppContext.showHints)
                    {
                        if (System.currentTimeMillis () - sessionStart > callIdleTime)
                        {
                            this.m_Connection.goIdle ();
                        }
                    }
                }
            }
            catch (Exception exception)
            {
                exception.printStackTrace ();
            }
        }
    }

    /**
     * The contact is looked up before renameEntry, while the old name still resolves. Its title is
     * then passed as the group when the conversation is renamed. An unknown contact passes a null
     * group.
     */
    private static void renameContact (Account account, String name, String contact)
    {
        ContactList2 list = account.getSession (false);
        Avatar user = list.findContact (contact);

        list.renameEntry (contact, name);

        String group = null;
        if (user != null)
        {
            group = user.title;
        }
        account.getChatSession ().renameConversation (contact, name, group);
    }

    /**
     * Applies a list of Avatar entries to the account's contact list. A pending refresh is sent
     * once, on the first element, and its flags are cleared so later elements do not resend it.
     * Null elements still mark the list changed but update nothing.
     */
    private void applyContacts (ProtocolTask current, Vector v)
    {
        Account account = current.getAccount ();
        int size = v.size ();
        for (int i = 0; i < size; i++)
        {
            ChatPage contactCanvas;
            Avatar contact = (Avatar)v.elementAt (i);
            if (this.m_Connection.pendingRefresh)
            {
                sendPending (account, false);
                this.m_Connection.pendingRefresh = false;
                account.syncPending = false;
            }
            this.m_Connection.listChanged = true;
            ContactList2 list = account.getSession (false);

            boolean isMsn = account.isProtocol ("msn");
            if (contact != null)
            {
                list.updateEntry (contact.fileName,
                             contact.type,
                             contact.state,
                             isMsn,
                             contact.title,
                             contact.url,
                             contact.getTags (),
                             contact.caption,
                             contact.description);
                // contactCount rises by one per applied contact only while it does not exceed
                // m_pendingCount. Example: with m_pendingCount 8 it can climb to 9 and no further.
                if (account.contactCount <= this.m_pendingCount)
                {
                    account.contactCount++;
                }

                // The open chat screen is refreshed only if it belongs to this account, is the
                // current display, and its conversation name equals the updated contact's
                // fileName.
                if (((contactCanvas = this.m_Connection.getOpenChatScreen ()) != null) &&
                        (account == contactCanvas.account))
                {
                    MessageHistory active = contactCanvas.conversation;
                    if (((contactCanvas = this.m_Connection.getOpenChatScreen ()) != null) && (this.m_Connection.display.getCurrent () == contactCanvas))
                    {
                        if ((active != null) && (active.getName ().equals (contact.fileName)))
                        {
                            refreshChat ();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the queue to start a session for the account, and sets the static
     * ProtocolStack.skipPoll flag.
     */
    public final void requestRefresh (Account account)
    {
        this.m_queue.startSessionFor (account);
        ProtocolStack.skipPoll = true;
    }

    public final void flushQueue ()
    {
        this.m_queue.flushSentSequences ();
    }

    /**
     * Sends 1826 for client type 13 and 1040 otherwise. The decrement and increment around the
     * send cancel out, so the finished reply's slot in pendingRequests passes to the new request.
     */
    private void deferRetry (Account account)
    {
        account.pendingRequests--;
        if (account.clientType == 13)
        {
            sendMessage (1826, account);
        }
        else
        {
            sendMessage (1040, account);
        }
        account.pendingRequests++;
    }

    /**
     * Dispatches a reply that handleFailure accepted. Most cases return as soon as they finish.
     * Only 1042 and 1051 break out to the shared tail below the switch. Any exception thrown in
     * here is swallowed without a trace.
     */
    private void handleMessage (ProtocolTask current)
    {
        if (current == null)
        {
            this.m_sleepPending = true;
            return;
        }
        Account account = current.getAccount ();
        try
        {
            switch (current.getType ())
            {
                // Chains a 302 request in place of this reply. The counter change nets to zero.
                case 268:
                    account.pendingRequests--;
                    sendMessage (302, account);
                    account.pendingRequests++;
                    return;
                case 285:
                    // Sign-in reply. It proceeds only if the account is still in state 3, which
                    // signIn sets before it enqueues the 285 task.
                    account.pendingRequests--;
                    if (account.getFlags () != 3)
                    {
                        return;
                    }
                    ChatController.saveAccount (account);
                    this.m_StatusNotifier.setStatusFor (this.m_Connection.getKeyAt (TextKeys.LOGGED_IN,
                                                                       account),
                                                  account);
                    ChatController.onSignedIn (account);
                    account.displayText = account.getStatusKey ();
                    // Order 0 sends nothing more. Order 3 enqueues a 1040 task carrying the
                    // localized username as status text, and does not increment pendingRequests.
                    // Any other order chains 268 (or deferRetry for client type 13) and then adds
                    // one request.
                    switch (account.getOrder ())
                    {
                        case 0:
                            break;
                        case 3:
                            ProtocolTask sub = newMessage (1040,
                                                     account);
                            sub.statusText = AppContext.resources.getLocalizedText (MiscUtil.lookupStringId (this.m_Connection.getKeyAt (TextKeys.USERNAME,
                                                                  account)));
                            enqueue (sub);
                            break;

                        default:
                            if (account.clientType == 13)
                            {
                                deferRetry (account);
                            }
                            else
                            {
                                sendMessage (268, account);
                            }
                            account.pendingRequests++;
                    }
                    // With login tokens, the login is saved only if the presence slot already
                    // holds a token.
                    if (account.useLoginToken)
                    {
                        Credentials contact = account.getLoginStore ().slotAt (account.getLoginStore ().getPresence ());
                        if (contact.getToken () != null)
                        {
                            ChatController.saveLogin (account);
                        }
                    }
                    return;

                case 287:
                    // Sign-off reply. It clears signingOff, shows the signed-off text, sets state
                    // 1 and lets the controller handle the disconnect.
                    account.signingOff = false;
                    account.pendingRequests--;
                    this.m_StatusNotifier.setStatusFor (this.m_Connection.getKeyAt (TextKeys.SIGNED_OFF,
                                                                       account),
                                                  account);
                    account.setState ((byte)1);
                    this.m_Connection.handleDisconnect (account);
                    return;
                case 302:
                    deferRetry (account);
                    return;
                case 1032:
                    // With hints off, a 1032 reply is ignored and its pendingRequests slot is not
                    // released.
                    if (AppContext.showHints)
                    {
                        account.pendingRequests--;
                        this.m_Alert.showText ("488",
                                            3000L,
                                            200);
                    }
                    return;
                case 1037:
                case 1046:
                    // A 1046 reply is ignored with hints off. A 1037 reply is always processed,
                    // then deleted from the sequence store and from the queue's sent list.
                    if ((!AppContext.showHints) && (current.getType () != 1037))
                    {
                        return;
                    }
                    account.pendingRequests--;
                    processDelivery (current);
                    ProtocolStack.deleteSequenceStore (current);
                    this.m_queue.removeSentSequence (current);
                    return;
                case 1040:
                    account.pendingRequests--;
                    // Task state 3 starts the contact-list fetch. The account moves to state 4 and
                    // a full 1042 request is enqueued. A second request, flagged for avatars, is
                    // added only when avatarSet, avatarsEnabled and showAvatars are all true, and
                    // each request adds one to pendingRequests.
                    if (current.getState () == 3)
                    {
                        ContactList2 list = account.getSession (false);
                        account.setState ((byte)4);
                        list.markDirty ();
                        account.getSession (false).updateVisibleList ();
                        this.m_StatusNotifier.setStatusFor (null,
                                                      account);
                        ProtocolTask request = newMessage (1042,
                                                     account);

                        request.setFullRequest (true);
                        request.setLists ((Vector)null,
                                           account.getStatusKey ());
                        enqueue (request);
                        account.pendingRequests++;
                        if (account.avatarSet)
                        {
                            if (account.avatarsEnabled)
                            {
                                if (account.showAvatars)
                                {
                                    request = newMessage (1042,
                                                              account);
                                    request.setFullRequest (true);
                                    request.setLists ((Vector)null,
                                                       account.getStatusKey ());
                                    request.setAvatarRequest (true);
                                    enqueue (request);
                                    account.pendingRequests++;
                                }
                            }
                        }
                    }
                    else
                    {
                        if ((AppContext.showHints) ||
                                (AppContext.resources.getSettingInt (209, 10) != 1))
                        {
                            requestRefresh (account);
                        }
                        Vector updates;
                        // No group list in the reply means nothing to sync, so the account goes
                        // straight to state 9. Otherwise the groups are applied and the account is
                        // left in state 4, or state 5 with hints off.
                        if (((updates = current.getGroupList ()) == null) || (updates.size () == 0))
                        {
                            account.setState ((byte)9);
                            this.m_StatusNotifier.setStatusFor (null, account);
                            account.getSession (false);
                        }
                        else
                        {
                            applyUpdates (account, updates);
                            account.setState ((byte)4);
                            if (!AppContext.showHints)
                            {
                                account.setState ((byte)5);
                                SessionManager.getInstance ().sendMessage (account.getProtocol (), account.getFlags ());
                            }
                        }
                        // The rebuild happens here because this case returns before the shared
                        // tail that would otherwise handle groupsDirty.
                        if (account.groupsDirty)
                        {
                            (account.getSession (false)).rebuild ();
                        }
                    }
                    return;
                case 1042:
                    {
                        // Clamped at zero, because this reply can arrive for requests sent without
                        // a matching increment.
                        account.pendingRequests--;
                        if (account.pendingRequests < 0)
                        {
                            account.pendingRequests = 0;
                        }
                        if (current.getNewName () != null)
                        {
                            renameContact (account,
                                         current.getNewName (),
                                         current.getContactName ());
                        }
                        applyContacts (current,
                                                current.getContacts ());
                        ContactList2 list = account.getSession (false);
                        // Collapses the group named in the reply, if the list has it, and marks
                        // the account's groups closed. The plural list below is collapsed the same
                        // way.
                        if (current.getGroup () != null)
                        {
                            ContactGroup folder = list.getGroup (current.getGroup ());
                            if (folder != null)
                            {
                                folder.setExpanded (false);
                            }
                            account.groupsOpen = false;
                        }
                        if (current.getGroups () != null)
                        {
                            Vector folders = current.getGroups ();
                            for (int i = 0; i < folders.size (); i++)
                            {
                                ContactGroup folder = list.getGroup (folders.elementAt (i).
                                        toString ());
                                folder.setExpanded (false);
                            }
                            account.groupsOpen = false;
                        }
                        // The account's own avatar. With file storage, the bytes are written to
                        // "<avatarDir><statusKey>_temp.jpg" and loaded from there. Otherwise, or
                        // whenever avatars are disabled or hidden, setAvatar decodes them in
                        // memory.
                        if (current.isOwnAvatar ())
                        {
                            byte[] avatar;
                            if ((avatar = current.getData ()) != null)
                            {
                                if ((account.avatarsEnabled) && (account.showAvatars))
                                {
                                    if (this.m_Connection.useFileStorage)
                                    {
                                        String avatarPath = new StringBuffer ().append (MessengerUtils.getAvatarDir ()).append (account.getStatusKey ()).append ("_temp").append (".jpg").toString ();
                                        MessengerUtils.saveFile (avatar, avatarPath);
                                        MessengerUtils.requestImageDefault (avatarPath, account);
                                    }
                                    else
                                    {
                                        setAvatar (account, avatar);
                                    }
                                }
                                else
                                {
                                    setAvatar (account, avatar);
                                }
                            }
                        }
                        else
                        {
                            Avatar user;
                            // A contact avatar is applied only when the reply is marked as an
                            // avatar and the contact is still in the list. Its pending flag is
                            // cleared either way.
                            if ((current.isAvatar ()) && ((user = list.findContact (current.getContactName ())) != null))
                            {
                                byte[] avatar = current.getData ();
                                user.pending = false;
                                if (avatar != null)
                                {
                                    if ((account.avatarsEnabled) && (account.showAvatars))
                                    {
                                        if (this.m_Connection.useFileStorage)
                                        {
                                            String avatarPath = new StringBuffer ().append (MessengerUtils.getAvatarDir ()).append (user.getValidFileName ()).append ("_temp").append (".jpg").toString ();
                                            user.getValidFileName ();
                                            MessengerUtils.saveFile (avatar, avatarPath);
                                            user.showToast (avatarPath);
                                        }
                                        else
                                        {
                                            user.image = Image.createImage (avatar, 0, avatar.length);
                                            user.setData (avatar);
                                            ChatController.setContactImage (avatar, user.fileName, account);
                                            user.pending = false;
                                        }

                                        // The header avatar changes only while a ChatPage is
                                        // displayed and its conversation is with this same
                                        // contact.
                                        Avatar currentUser = (this.m_Connection.chatScreen == null) ? null : list.findContact (this.m_Connection.chatScreen.conversation.getName ());
                                        if (((this.m_Connection.display.getCurrent () instanceof ChatPage)) && (user == currentUser))
                                        {
                                            this.m_StatusNotifier.setAvatar (user.image);
                                        }
                                    }
                                }
                                else
                                {
                                    user.pending = false;
                                }

                                this.m_Connection.refreshAvatar (user);
                            }
                        }
                        // Avatar requests stop once the avatar is loaded or two replies have been
                        // counted. Until then each 1042 reply adds one to avatarRequests.
                        if ((account.avatarLoaded) || (account.avatarRequests >= 2))
                        {
                            account.finishAvatarRequests ();
                        }
                        else
                        {
                            account.avatarRequests++;
                        }
                        break;
                    }
                case 1049:
                    {
                        boolean alert = true;
                        // Queues the alert unless one for a matching contact name on the same
                        // protocol is already waiting, so repeated requests show only one prompt.
                        for (int i = 0; i < m_Alerts.size (); i++)
                        {
                            ProtocolTask m = (ProtocolTask)m_Alerts.elementAt (i);
                            if (m != null)
                            {
                                if (MiscUtil.matchesText (m.getContactName (), current.getContactName ()))
                                {
                                    if (m.getAccount ().isProtocol (current.getAccount ().getProtocol ()))
                                    {
                                        alert = false;
                                        break;
                                    }
                                }
                            }
                        }
                        if (alert)
                        {
                            m_Alerts.addElement (current);
                        }
                        return;
                    }
                case 1051:
                    break;
                case 1052:
                    account.pendingRequests--;
                    // The confirmed status is stored only once signed in (flags of 9 or more). If
                    // the avatar changed and no cached bytes are held, the stored
                    // "<statusKey>.jpg" file is deleted before the notice is shown.
                    if (account.getFlags () >= 9)
                    {
                        account.setConfirmedStatus ((byte)current.getNewStatus ());
                        ChatController.saveAccount (account);
                        this.m_Connection.onStatusChanged (account);
                        if (current.avatarChanged ())
                        {
                            String alertStr = "528";
                            if (account.cacheBytes == null)
                            {
                                MiscUtil.deleteFile (new StringBuffer ().append (MessengerUtils.getAvatarDir ()).append (account.getStatusKey ()).append (".jpg").toString ());
                            }
                            this.m_Alert.showText (alertStr,
                                                3000L,
                                                200);
                        }
                    }
                    this.m_StatusNotifier.setStatusFor (null,
                                                  account);
                    this.m_Connection.listChanged = true;
                    if (this.m_Connection.display.getCurrent () == this.m_Connection.chatView)
                    {
                        this.m_Connection.chatView.refreshContent ();
                    }
                    return;
                case 1053:
                    {
                        account.pendingRequests--;
                        this.m_StatusNotifier.setStatusFor (null,
                                                      account);
                        ContactList2 list = account.getSession (false);
                        // Group names are read before the collapse steps so the size loop below
                        // can walk them.
                        Vector users = list.getGroupNames ();
                        if (current.getGroup () != null)
                        {
                            ContactGroup folder =
                                list.getGroup (current.getGroup ());
                            if (folder != null)
                            {
                                folder.setExpanded (false);
                            }
                            account.groupsOpen = false;
                        }
                        if (current.getGroups () != null)
                        {
                            Vector folders = current.getGroups ();
                            for (int i = 0; i < folders.size (); i++)
                            {
                                ContactGroup folder =
                                    list.getGroup (folders.elementAt (i).toString ());
                                folder.setExpanded (false);
                            }
                            account.groupsOpen = false;
                        }
                        try
                        {
                            // Adds every group's member count to m_pendingCount. Example: groups
                            // of 3 and 5 raise it by 8. A missing group throws, and the catch
                            // returns quietly.
                            for (int x = 0; x < users.size (); x++)
                            {
                                ContactGroup folder =
                                    list.getGroup ((String)users.elementAt (x));
                                int size = folder.getSize ();
                                for (int i = 0; i < size; i++)
                                {
                                    this.m_pendingCount++;
                                }
                            }
                            return;
                        }
                        catch (Exception exception)
                        {
                            return;
                        }
                    }
                case 1542:
                    account.pendingRequests--;
                    applyIncomingMessage (current);
                    if (this.m_Connection.display.getCurrent () == this.m_Connection.chatView)
                    {
                        this.m_Connection.chatView.reloadContacts ();
                    }
                    return;
                case 1545:
                    {
                        // A file-transfer result. A non-200 status calls removeEntry with true,
                        // which posts the stored transfer notice into a conversation. Status 200
                        // drops the record without a notice. An empty transfer id does nothing.
                        String key = current.getTransferId ();
                        if (!MiscUtil.isEmptyText (key))
                        {
                            key = new StringBuffer ().append (account.getProtocol ())
                                    .append ("#")
                                    .append (key).toString ();
                            if (current.getStatus () != 200)
                            {
                                removeEntry (key, true);
                            }
                            else
                            {
                                removeEntry (key, false);
                            }
                        }
                        return;
                    }
                case 1547:
                    {
                        account.pendingRequests--;
                        // Flags the deleted members, then asks for a full list with avatars,
                        // counting one request.
                        applyDeletions (current,
                                          current.getGroupList (),
                                          account);

                        ProtocolTask request = newMessage (1042,
                                                  account);
                        request.setFullRequest (true);
                        request.setLists ((Vector)null,
                                           account.getStatusKey ());
                        request.setAvatarRequest (true);
                        enqueue (request);
                        account.pendingRequests++;
                        return;
                    }
                case 1557:
                    {
                        // A pending refresh is served by the first incoming message. The groups
                        // are re-sent in the foreground and any active message box is dismissed.
                        if (this.m_Connection.pendingRefresh)
                        {
                            refreshGroups (account);
                            this.m_Connection.pendingRefresh = false;
                            MessageBox alert = MessageBox.getInstance ();
                            if (MessageBox.isActive ())
                            {
                                alert.dismiss (false);
                            }
                        }
                        ProtocolTask message = current;
                        String contact = current.getSender ();
                        if (!MiscUtil.isEmptyText (contact))
                        {
                            // The sender is normalized and lower-cased so it matches the keys the
                            // conversation manager and contact list use.
                            contact = ProtocolTask.normalize (contact).toLowerCase ();
                        }

                        ConversationManager conversations = account.getChatSession ();
                        // Messages with direction 1 are not stored. For others, a known contact of
                        // the default type, other than the account's own key, triggers a silent
                        // request passing the contact as the dropList string.
                        if (message.getDirection () != 1)
                        {
                            conversations.addMessage (contact,
                                                       message.getText (),
                                                       true,
                                                       message.mimeType,
                                                       null,
                                                       null);
                            this.m_Connection.onNewMessage ();
                            Avatar current_contact = account.getSession (false).findContact (contact);
                            if ((current_contact != null) && (current_contact.isDefaultType ()))
                            {
                                if (!account.getStatusKey ().equals (contact))
                                {
                                    sendRequestDefault (null,
                                                          contact,
                                                          account,
                                                          true);
                                }
                            }
                        }
                        return;
                    }
                case 1559:
                    // The offer is remembered only when the account has file transfers enabled and
                    // the reply carries a transfer id.
                    if (account.fileTransfers)
                    {
                        String key = current.getTransferId ();
                        if (key != null)
                        {
                            key = new StringBuffer ().append (account.getProtocol ()).append ("#").append (key).toString ();
                            rememberEntry (key, current.getText (), current.getFileSize ());
                        }
                    }
                    return;
                case 1826:
                    // Chains to 1040 with no net change to pendingRequests.
                    account.pendingRequests--;
                    sendMessage (1040, account);
                    account.pendingRequests++;
                    return;
                case 2570:
                    // Only kind 90 is queued as an alert, and unlike 1049 it is added without a
                    // duplicate check.
                    if (current.kind == 90)
                    {
                        m_Alerts.addElement (current);
                    }
                    return;
                case 3007:
                    // Offline messages are added as text/plain and then cleared from the task.
                    // This keeps them from being added again if the same task object is handled a
                    // second time.
                    if ((current.offlineMessages != null) && (current.offlineMessages.size () > 0))
                    {
                        for (int i = 0; i < current.offlineMessages.size (); i++)
                        {
                            ConversationManager conversations = account.getChatSession ();
                            KeyValue status = (KeyValue)current.offlineMessages.elementAt (i);
                            conversations.addMessage (status.getKey (), status.getValue (), true, "text/plain", null, null);
                        }
                        current.offlineMessages.removeAllElements ();
                    }
                    // Calls size on pending directly, unlike the two other lists in this case,
                    // which are null-checked first.
                    if (current.pending.size () > 0)
                    {
                        applyContacts (current, current.pending);
                        AppCanvas.refreshCanvas ();
                        account.getSession (false).updateVisibleList ();
                    }
                    if ((current.requests != null) && (current.requests.size () > 0))
                    {
                        for (int i = 0; i < current.requests.size (); i++)
                        {
                            ProtocolTask currentChange = (NullMessageHandler)current.requests.elementAt (i);
                            String sender = currentChange.getSender ();
                            // A request with a sender becomes an alert unless a matching one is
                            // already queued. If the sender is already a contact, a typing
                            // notification is sent instead of an alert.
                            if (sender != null)
                            {
                                boolean alert = true;
                                for (int k = 0; k < m_Alerts.size (); k++)
                                {
                                    ProtocolTask m = (ProtocolTask)m_Alerts.elementAt (k);
                                    if (m != null)
                                    {
                                        if (MiscUtil.matchesText (m.getSender (), sender))
                                        {
                                            if (m.getAccount ().isProtocol (currentChange.getAccount ().getProtocol ()))
                                            {
                                                alert = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                Avatar contact = account.getSession (false).findContact (sender);
                                if (contact != null)
                                {
                                    notifyContacts (true,
                                                        sender,
                                                        current.getAccount ());
                                    alert = false;
                                }
                                if (alert)
                                {
                                    m_Alerts.addElement (currentChange);
                                }
                            }
                            else
                            {
                                // A request without a sender carries a name in its status text. If
                                // that contact exists, the controller's display name for it is
                                // updated.
                                String requester = currentChange.getStatusText ();
                                Avatar contact = account.getSession (false).findContact (requester);
                                if (contact != null)
                                {
                                    account.getSession (false);
                                    String displayName = contact.getDisplayName ();
                                    this.m_Connection.updateDisplayName (requester, displayName, true);
                                }
                            }
                        }
                        current.requests.removeAllElements ();
                    }
                    return;
                default:
                    return;
            }
            // Shared tail, reached only by 1042 and 1051. A deferred group sync runs once, because
            // syncPending is cleared. Dirty groups are marked and the visible list is rebuilt.
            if ((account.deferredSync) && (account.syncPending))
            {
                sendGroupUpdate (account.getSession (false).getGroupNames (), "", account);
                account.syncPending = false;
            }
            if (current.getType () == 1051)
            {
                applyContacts (current,
                                            current.getContacts ());
            }
            if (account.groupsDirty)
            {
                account.groupsDirty = false;
                ContactList2 list = account.getSession (false);
                list.markDirty ();
            }
            account.getSession (false).updateVisibleList ();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Blocks the caller until the queue accepts the task, retrying every 250 ms. The lock is a
     * fresh local object no other thread can reach, so each wait simply times out. Interrupts are
     * ignored and the loop keeps trying.
     */
    public final void enqueue (ProtocolTask message)
    {
        Object lock = new Object ();
        synchronized (lock)
        {
            while (!this.m_queue.addSequence (message))
            {
                try
                {
                    lock.wait (250);
                }
                catch (InterruptedException ex)
                {
                }
            }
        }
    }

    /**
     * Returns true when the reply should go on to handleMessage. Failures show their own alerts,
     * undo optimistic list moves and disconnect where needed. A null task returns false.
     */
    private boolean handleFailure (ProtocolTask current)
    {
        if (current == null)
        {
            return false;
        }
        Account account = current.getAccount ();
        byte accountStatus = account.getFlags ();
        boolean valid = false;
        int status = current.getStatus ();
        MessageBox alert = MessageBox.getInstance ();
        switch (status)
        {
            case 200:
            case 201:
                valid = true;
                break;
            default:
                // Background tasks that fail with a status below 600 are dropped quietly, with no
                // alert.
                if ((current.isBackground ()) && (status < 600))
                {
                    valid = false;
                    break;
                }
                switch (status)
                {
                    // Status -12 is rejected without any alert or state change.
                    case -12:
                        return false;
                    case -10:
                    case 500:
                    case 503:
                        {
                            // The alert level is 500, or -11 when the account is disconnected,
                            // which happens below flags 9 or for a sign-off task.
                            int level = 500;
                            this.m_StatusNotifier.setStatusFor (null,
                                                          account);

                            if ((accountStatus < 9) || (current.getType () == 287))
                            {
                                this.m_Connection.handleDisconnect (account);
                                level = -11;
                            }
                            // 1557 and 1545 replies skip the rollback and alert and still reach
                            // handleMessage. Other types undo an add (message type 2 moves the
                            // entry back) or remove the group a 1032 created (message type 4).
                            if ((current.getType () != 1557) &&
                                    (current.getType () != 1545))
                            {
                                if (current.getMessageType () == 2)
                                {
                                    account.getSession (false).moveEntry (
                                            current.getGroupName (),
                                            current.getContactName ());
                                }
                                else if ((current.getMessageType () == 4) &&
                                        (current.getType () == 1032))
                                {
                                    account.getSession (false).removeGroup (
                                            current.getGroupName ());
                                }
                                showError (status,
                                       getErrorText (current),
                                       level,
                                       account);
                                clearAvatarPending (current);
                                return false;
                            }
                            return true;
                        }
                    case -4:
                    case -3:
                        // Only sign-in and sign-off tasks disconnect. The alert is shown for every
                        // type, and only 1557 still goes on to handleMessage.
                        switch (current.getType ())
                        {
                            case 285:
                            case 287:
                                this.m_Connection.handleDisconnect (account);
                                break;
                            default:
                                break;
                        }
                        showError (status,
                               getErrorText (current),
                               600,
                               account);
                        if (current.getType () == 1557)
                        {
                            return true;
                        }
                        return false;
                    case -2:
                        this.m_StatusNotifier.setStatusFor ("534", account);
                        // With no retries left, the account is treated as signed out for the
                        // choice below, whatever its flags are.
                        if (account.getRetryCount () == 0)
                        {
                            accountStatus = 1;
                        }
                        if (accountStatus >= 9)
                        {
                            // While signed in, types 33, 1545, 1554 and 1557 pass through
                            // untouched. A failed 1052 restores the last confirmed status before
                            // the generic alert is shown.
                            switch (current.getType ())
                            {
                                case 33:
                                case 1545:
                                case 1554:
                                case 1557:
                                    return true;
                                case 1052:
                                    account.setState (account.getConfirmedStatus ());
                                    break;
                                default:
                                    break;
                            }
                            showError (status, "478", 500, account);
                            ContactList2 list = account.getSession (false);
                            if (current.getGroup () != null)
                            {
                                ContactGroup folder = list.getGroup (current.getGroup ());
                                if (folder != null)
                                {
                                    folder.setExpanded (false);
                                }
                                account.groupsOpen = false;
                            }
                            if (current.getGroups () != null)
                            {
                                Vector folders = current.getGroups ();
                                for (int i = 0; i < folders.size (); i++)
                                {
                                    ContactGroup folder = list.getGroup (folders.elementAt (i).toString ());
                                    folder.setExpanded (false);
                                }
                                account.groupsOpen = false;
                            }
                            this.m_StatusNotifier.setStatusFor (null, account);
                        }
                        else
                        {
                            // wait until the contact screen is shown again
                            do
                            {
                                try
                                {
                                    Thread.sleep (100);
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                            while (this.m_Connection.display.getCurrent () != this.m_Connection.chatView);
                            this.m_Connection.handleDisconnect (account);
                            showError (status, "463", -11, account);
                        }
                        return false;
                    case -1:
                    case 455:
                    case 600:
                    case 601:
                    case 604:
                        // The account is disconnected and its queue blocked. The session-expired
                        // text has %U replaced by the account's status key. Only 1557 still
                        // reaches handleMessage.
                        this.m_Connection.handleDisconnect (account);
                        this.m_queue.blockAccount (current.getAccount ());
                        showError (status,
                               ResourceCache.replaceIgnoreCase (this.m_Connection.getKeyAt (TextKeys.SESSION_EXPIRED,
                                                                   account),
                                               "%U",
                                               account.getStatusKey ()),
                               600,
                               account);
                        if (current.getType () == 1557)
                        {
                            return true;
                        }
                        return false;
                    case 401:
                        // With login type 1, a 401 is passed through as success. Otherwise it
                        // falls to the per-type handling below.
                        if (account.loginType == 1)
                        {
                            return true;
                        }
                        break;
                    case 431:
                        showError (status,
                               getErrorText (current),
                               200,
                               account);
                        return false;
                    case 504:
                        clearAvatarPending (current);
                        showError (status,
                               "480",
                               -11,
                               account);

                        // Disconnects only when the account has not progressed past flags 3.
                        if (account.getFlags () <= 3)
                        {
                            this.m_Connection.handleDisconnect (account);
                        }
                        return false;
                    case 516:
                        switch (current.getType ())
                        {
                            // A failed sign-in blocks and disconnects, then falls into the 1046
                            // handling, which moves an added contact back and shows the add-failed
                            // text.
                            case 285:
                                this.m_queue.blockAccount (account);
                                this.m_Connection.handleDisconnect (account);
                                // falls through
                            case 1046:
                                if (current.getMessageType () == 2)
                                {
                                    account.getSession (false).moveEntry (
                                            current.getGroupName (),
                                            current.getContactName ());
                                }
                                showError (status,
                                       new StringBuffer (this.m_Connection.getKeyAt (TextKeys.ADD_FAILED,
                                                account)).toString (),
                                       516,
                                       account);
                                break;
                            default:
                                // No alert is shown while a TextBox is on screen, so text entry is
                                // not interrupted. The message is localized text 458 followed by
                                // the status text, or by text 465 when there is none.
                                if (!(this.m_Connection.display.getCurrent () instanceof TextBox))
                                {
                                    StringBuffer text = new StringBuffer (this.m_Connection.resources.getLocalizedText (458));
                                    String statusStr = this.m_Connection.resources.getLocalizedText (465);

                                    String statusText = getStatusText (status,
                                            account);
                                    if (statusText != null)
                                    {
                                        statusStr = statusText;
                                    }
                                    text.append (" ").append (statusStr);
                                    showError (status,
                                           text.toString (),
                                           516,
                                           account);
                                }
                                break;
                        }
                        return false;
                    case 549:
                        {
                            String code = "";
                            if (current.getMessageType () == 2)
                            {
                                account.getSession (false).moveEntry (current.
                                                               getGroupName (),
                                                               current.getContactName ());

                                code = this.m_Connection.getKeyAt (TextKeys.CONTACT_EXISTS,
                                                                 account);
                            }
                            else if (current.getMessageType () == 6)
                            {
                                code = "463";
                            }
                            // 2147483647L is Integer.MAX_VALUE milliseconds, so the box stays up
                            // until dismissed. %U is replaced with the contact name.
                            alert.showText (code,
                                         2147483647L,
                                         200);
                            alert.setReplacements (MiscUtil.pairStrings (new String[]{"%U"},
                                    new String[]{current.getContactName ()}));
                            return false;
                        }
                    case 752:
                        showError (status,
                               getErrorText (current),
                               200,
                               account);
                        return false;
                    case 754:
                        {
                            // Moves the contact back into its owner's group, when it still exists,
                            // before showing the task's error text.
                            Avatar contactInfo = account.getSession (false).findContact (current.getContactName ());
                            if (contactInfo != null)
                            {
                                account.getSession (false).moveEntry (contactInfo.owner.label, current.getContactName ());
                            }
                            showError (current.getStatus (),
                                   current.errorText,
                                   500,
                                   account);

                            return false;
                        }
                    default:
                        break;
                }
                valid = false;
                // Per-type handling for statuses the switch above did not settle. Each alert is
                // keyed "458" and given two %A replacement pairs, a space and the detail text.
                StringBuffer msg = new StringBuffer ("458");
                switch (current.getType ())
                {
                    case 285:
                        {
                            String prefix = "";
                            String text;
                            // Statuses 409 and 531 are treated as a bad login. AIM and ICQ
                            // accounts get badPassword set, and a stored login token is cleared so
                            // the next sign-in does not reuse it.
                            if ((status != 409) && (status != 531))
                            {
                                text = new StringBuffer ().append (prefix).append (getErrorText (current)).toString ();
                            }
                            else
                            {
                                text = new StringBuffer ().append (prefix).append (this.m_Connection.getKeyAt (TextKeys.INVALID_LOGIN, account)).toString ();
                                if ((account.isProtocol ("aim")) || (account.isProtocol ("icq")))
                                {
                                    account.badPassword = true;
                                }
                                if (account.useLoginToken)
                                {
                                    account.getLoginStore ().slotAt (account.getLoginStore ().getPresence ()).setToken (null);
                                }
                            }
                            valid = false;
                            this.m_Connection.handleDisconnect (account);
                            showError (status, text, -11, account);
                            break;
                        }
                    case 287:
                        {
                            this.m_Connection.handleDisconnect (account);
                            String text = getErrorText (current);
                            String[][] parameters =
                                MiscUtil.pairStrings ((new String[]
                                                 {
                                                     "%A",
                                                     "%A"
                                                 }), (new String[]
                                                      {
                                                          " ", text
                                                      }));
                            alert.showText (msg.toString (),
                                         3000L,
                                         500);
                            alert.setReplacements (parameters);
                            valid = false;
                            break;
                        }
                    case 299:
                        showError (current.getStatus (),
                               current.errorText,
                               500,
                               account);
                        break;
                    case 1032:
                        {
                            // A failed group creation releases its request slot and removes the
                            // group that was added locally.
                            account.pendingRequests--;
                            String[][] parameters = MiscUtil.pairStrings ((new String[]
                                                           {
                                                               "%A",
                                                               "%A"
                                                           }), (new String[]
                                                                {
                                                                    " ",
                                                                    "445"
                                                                }));
                            alert.showText (msg.toString (),
                                         3000L,
                                         200);
                            alert.setReplacements (parameters);
                            String text;
                            if (!MiscUtil.isEmptyText (
                                        text = current.getGroupName ()))
                            {
                                account.getSession (false).removeGroup (text);
                            }
                            break;
                        }
                    case 1037:
                    case 1046:
                        {
                            String text = getErrorText (current);
                            String statusStr = getStatusText (status,
                                    account);

                            if (statusStr != null)
                            {
                                text = statusStr;
                            }
                            String imAlert = null;
                            String contactName = null;
                            // For an add (message type 2) the entry is moved back. When there is
                            // error text, the alert uses "486" with %U set to the contact.
                            // Otherwise it shows the add-failed text.
                            if (current.getMessageType () == 2)
                            {
                                account.getSession (false).moveEntry (
                                        current.getGroupName (),
                                        current.getContactName ());

                                contactName = current.getContactName ();
                                if (!MiscUtil.isEmptyText (text))
                                {
                                    imAlert = "486";
                                }
                                else
                                {
                                    text = this.m_Connection.getKeyAt (TextKeys.ADD_FAILED,
                                            account);
                                }
                            }
                            String[][] parameters;
                            if (!MiscUtil.isEmptyText (imAlert))
                            {
                                parameters = MiscUtil.pairStrings (new String[]{"%A", "%A", "%U"},
                                                new String[]{" ", imAlert, contactName});
                            }
                            else
                            {
                                parameters = MiscUtil.pairStrings (new String[]{"%A", "%A"},
                                                new String[]{" ", text});
                            }
                            alert.showText (msg.toString (),
                                         2147483647L,
                                         500);
                            alert.setReplacements (parameters);
                            valid = false;
                            // Status 402 also clears the account's status line.
                            if (status == 402)
                            {
                                this.m_StatusNotifier.setStatusFor (null,
                                                              account);
                            }
                            break;
                        }
                    case 1042:
                        {
                            ContactList2 list = account.getSession (false);

                            if (current.getGroup () != null)
                            {
                                ContactGroup folder =
                                    list.getGroup (current.getGroup ());
                                if (folder != null)
                                {
                                    folder.setExpanded (false);
                                }
                                account.groupsOpen = false;
                            }

                            if (current.getGroups () != null)
                            {
                                Vector folders = current.getGroups ();
                                for (int i = 0; i < folders.size (); i++)
                                {
                                    ContactGroup folder =
                                        list.getGroup (folders.elementAt (i).toString ());
                                    folder.setExpanded (false);
                                }
                                account.groupsOpen = false;
                            }

                            this.m_StatusNotifier.setStatusFor ("531",
                                                          account);
                            // A failed 1042 still counts as valid, so handleMessage applies
                            // whatever the reply carries. The groups are collapsed and the status
                            // is set to "531" first.
                            valid = true;
                            clearAvatarPending (current);
                            break;
                        }
                    case 1052:
                        {
                            String[][] parameters = MiscUtil.pairStrings (new String[]{"%A", "%A"}, new String[]{" ",
                                                                                       "476"
                                                                                      });
                            alert.showText (msg.toString (),
                                         2147483647L,
                                         500);
                            alert.setReplacements (parameters);
                            // A failed status change restores the last confirmed status and marks
                            // the list changed.
                            account.setState (account.getConfirmedStatus ());
                            this.m_StatusNotifier.setStatusFor (null,
                                                          account);

                            this.m_Connection.listChanged = true;
                            valid = false;
                            break;
                        }
                    case 1053:
                        valid = false;
                        break;
                    case 1545:
                        showError (current.getStatus (),
                               current.errorText,
                               500,
                               account);
                        break;
                    // A failed 1557 is still passed on.
                    case 1557:
                        valid = true;
                        break;
                    case 1559:
                        if (!(this.m_Connection.display.getCurrent () instanceof TextBox))
                        {
                            String text = "465";
                            String statusText = getStatusText (status,
                                    account);
                            if (statusText != null)
                            {
                                text = statusText;
                            }

                            String[][] parameters = MiscUtil.pairStrings ((new String[]
                                    {
                                        "%A", "%A"
                                    }), (new String[]
                                         {
                                             " ", text
                                         }));
                            alert.showText (msg.toString (),
                                         2147483647L,
                                         500);
                            alert.setReplacements (parameters);
                        }
                        valid = false;
                        break;
                    default:
                        {
                            String text = getErrorText (current);
                            String[][] parameters =
                                MiscUtil.pairStrings ((new String[]
                                                 {
                                                     "%A",
                                                     "%A"
                                                 }), (new String[]
                                                      {
                                                          " ", text
                                                      }));
                            alert.showText (msg.toString (),
                                         2147483647L,
                                         500);
                            alert.setReplacements (parameters);
                            valid = false;
                            break;
                        }
                }
        }
        return valid;
    }

    /**
     * Handles a 1542 reply. For a single contact that is not accepted, a request naming it is sent
     * first. The contact list flags are updated either for that one contact or, when there is no
     * contact name, for every name in the task's contact vector, which are all set accepted.
     */
    private void applyIncomingMessage (ProtocolTask current)
    {
        Account account = current.getAccount ();
        String contactName = current.getContactName ();
        boolean isAuto = current.isAccepted ();
        ContactList2 list = account.getSession (false);
        this.m_Connection.listChanged = true;
        boolean isMsn = account.isProtocol ("msn");
        if (contactName != null)
        {
            if (!isAuto)
            {
                sendRequestDefault (null,
                                      contactName,
                                      account,
                                      true);
            }

            list.setEntryFlags (contactName, isAuto, isMsn);
        }
        else
        {
            Vector folders;
            if ((folders = current.getContacts ()) != null)
            {
                for (int i = 0; i < folders.size (); i++)
                {
                    list.setEntryFlags ((String)folders.elementAt (i), true,
                                 isMsn);
                }
            }
        }
        ChatPage contactCanvas;
        if (((contactCanvas = this.m_Connection.getOpenChatScreen ()) != null) &&
                (account == contactCanvas.account))
        {
            refreshChat ();
        }
    }

    /**
     * Refreshes the open chat screen only when it is the current display. A hidden chat screen is
     * left untouched.
     */
    private void refreshChat ()
    {
        ChatPage contactCanvas;
        if ((contactCanvas = this.m_Connection.getOpenChatScreen ()) == null)
        {
            return;
        }
        if (this.m_Connection.display.getCurrent () == contactCanvas)
        {
            contactCanvas.refresh ();
        }
    }

    /**
     * Applies a 1037 or 1046 list reply by message type. Type 1 loads a group's members, 2 records
     * an added member, 3 reports rejected members, 5 removes a group, and 4 and others do nothing.
     */
    private void processDelivery (ProtocolTask deliverySequence)
    {
        Account from = deliverySequence.getAccount ();
        ContactList2 list = from.getSession (false);
        switch (deliverySequence.getMessageType ())
        {
            case 1:
                {
                    Vector folders = deliverySequence.getBlocked ();
                    Vector contacts = deliverySequence.getMembers ();
                    ProtocolTask.normalizeAll (folders);
                    String groupName = deliverySequence.getGroupName ();
                    // The group name is normalized so it matches the keys used when the list is
                    // looked up and updated.
                    groupName = ProtocolTask.normalizeScreenName (groupName);

                    list.getGroup (groupName);

                    folders.size ();
                    int listVersion = from.version;

                    String comment;
                    if (!MiscUtil.isEmptyText (comment =
                                             deliverySequence.getComment ()))
                    {
                        list.setStatus (groupName,
                                     comment);
                    }

                    list.setMembers (groupName,
                                 folders,
                                 contacts);

                    // Version 0 marks the first full load. Only then does it sync groups, request
                    // deletions, announce the list as loaded, expand or collapse groups, update
                    // the chat view title, recompute status and re-send the status message.
                    if (listVersion == 0)
                    {
                        if (!from.isProtocol ("ovi"))
                        {
                            Vector l = list.getGroupNames ();
                            // Non-"ovi" accounts without deferredSync send the group names now and
                            // set syncPending. AIM, ICQ or valid accounts with deferredSync send a
                            // 1053 update instead. Any other account sends the names and sets
                            // syncPending.
                            if (!from.deferredSync)
                            {
                                sendRequest (l,
                                             "",
                                             from);

                                from.syncPending = true;
                            }
                            else if ((from.isProtocol ("aim")) ||
                                     (from.isProtocol ("icq")) ||
                                     (ChatController.isValid (from)))
                            {
                                if (from.deferredSync)
                                {
                                    sendGroupUpdate (
                                                from.getSession (false).getGroupNames (), "", from);
                                }
                            }
                            else
                            {
                                sendRequest (l,
                                             "",
                                             from);
                                from.syncPending = true;
                            }
                        }
                        // A 1547 deletion request is counted and sent only when the account's
                        // order is non-zero and syncDeletions is set.
                        if ((from.getOrder () != 0) && (from.syncDeletions))
                        {
                            sendMessage (1547, from);
                            from.pendingRequests++;
                        }

                        this.m_Connection.onListLoaded ();
                        from.setLoaded (true);
                        Vector enabledUsers;
                        if (((enabledUsers = list.getGroupNames ()) != null) && (enabledUsers.size () > 0))
                        {
                            for (int i = 0; i < enabledUsers.size (); i++)
                            {
                                ContactGroup enabledUser = list.getGroup (enabledUsers.elementAt (i).toString ());
                                // Each group is expanded unless the account collapses groups.
                                // groupsOpen ends up matching that choice.
                                enabledUser.setExpanded (!from.collapseGroups);

                                from.groupsOpen = !from.collapseGroups;
                            }
                        }
                        if (ChatController.getInstance ().chatView != null)
                        {
                            ChatController.getInstance ().chatView.
                            setTitle (from.getLocalizedName ());
                            ChatController.getInstance ().chatView.reloadContacts ();
                        }
                        if (from.isProtocol ("aim"))
                        {
                            if (from.hasLogin ())
                            {
                                from.groupTree.setPresence (from.groupTree.getPresence ());
                            }

                            from.reloadGroupInfo ();
                            ChatController.saveAccount (from);
                        }
                        computeStatus (from, false);
                        if (((from.isProtocol ("ovi")) || (from.isProtocol ("gta")) || (ChatController.isValid (from)) || (from.isProtocol ("msn"))))
                        {
                            String statusMessage = from.getLastMessage ();
                            if (statusMessage == null)
                            {
                                statusMessage = "";
                            }
                            // Re-sends the saved status message only when it is not empty. MSN
                            // accounts mark it as personal.
                            if (!MiscUtil.isEmptyText (statusMessage))
                            {
                                ProtocolTask message = createStatusMessage (from.getFlags (), from);
                                message.setStatusMessage (statusMessage, false);
                                if (from.isProtocol ("msn"))
                                {
                                    message.setPersonal (true);
                                }
                                enqueue (message);
                            }
                        }
                    }
                    // Avatars are loaded from storage or from the network depending on
                    // useFileStorage, even when the list version is not 0.
                    if (from.avatarsEnabled)
                    {
                        if (this.m_Connection.useFileStorage)
                        {
                            ChatController.getInstance ().loadStoredAvatars (from);
                        }
                        else
                        {
                            ChatController.getInstance ().loadAvatars (from);
                        }
                        return;
                    }
                }
                break;

            case 5:
                list.removeGroup (deliverySequence.getGroupName ());
                break;
            case 2:
                {
                    String member = ProtocolTask.normalize (deliverySequence.getContactName ());

                    // The normalized member name is passed as both the second and third arguments,
                    // with 0 as the last.
                    list.setGroupAttributes (deliverySequence.getGroupName (),
                                 member,
                                 member,
                                 0);

                    if (!from.isProtocol ("ovi"))
                    {
                        sendRequest (null,
                                          member,
                                          from);
                    }

                    String user = member;
                    boolean notify = true;

                    // No "487" notice is shown while the active box holds result code 1047 or
                    // 1004, the codes that checkAlert and showAuthorizationRequest give their
                    // boxes.
                    if (MessageBox.isActive ())
                    {
                        if ((this.m_Alert.getResultCode () == 1047) ||
                                (this.m_Alert.getResultCode () == 1004))
                        {
                            notify = false;
                        }
                    }
                    if (notify)
                    {
                        MessageBox alert;
                        (alert = MessageBox.getInstance ()).showTextTyped ("487",
                                                 3000L,
                                                 200,
                                                 0);
                        alert.setReplacements (MiscUtil.pairStrings (new String[]
                                        {
                                            "%U"
                                        }, (new String[]
                                            {
                                                user
                                            })));
                        return;
                    }
                    break;
                }
            case 3:
                {
                    Vector members;
                    ProtocolTask.normalizeAll (members = deliverySequence.getRejected ());
                    int stop = members.size ();
                    StringBuffer rejected = new StringBuffer ();
                    // Rejected names are joined with a trailing space each. Example: ["a","b"]
                    // becomes "a b ", which fills %U in alert "504".
                    for (int i = 0; i < stop; i++)
                    {
                        rejected.append ((String)members.elementAt (i)).append (" ");
                    }
                    MessageBox.getInstance ().showTextTyped ("504",
                                 3000L,
                                 200,
                                 0);
                    this.m_Alert.setReplacements (MiscUtil.pairStrings (new String[]
                                    {
                                        "%U"
                                    }, (new String[]
                                        {
                                            rejected.toString ()
                                        })));
                    return;
                }
            case 4:
                return;
            default:
                break;
        }
    }

    /**
     * Re-sends all group names as a foreground request and reports whether one was enqueued.
     */
    public final boolean refreshGroups (Account account)
    {
        return sendPending (account, false);
    }

    /**
     * Returns false when the account has no group names. When groupsOpen is set, every group is
     * expanded before the request is sent.
     */
    private boolean sendPending (Account account, boolean background)
    {
        boolean result = false;
        ContactList2 list = account.getSession (false);
        Vector contacts;
        if ((contacts = list.getGroupNames ()) != null)
        {
            if (contacts.size () > 0)
            {
                if (account.groupsOpen)
                {
                    for (int i = 0; i < contacts.size (); i++)
                    {
                        ContactGroup folder =
                            list.getGroup (contacts.
                                           elementAt (i).
                                           toString ());
                        folder.setExpanded (true);
                    }
                }
                result = sendRequestDefault (contacts, "", account,
                        background);
            }
        }
        return result;
    }

    /**
     * Sends a foreground request for a single group. Returns false when the name is not among the
     * account's groups, and expands the group only when groupsOpen is set.
     */
    public final boolean sendFor (Account account, String group)
    {
        boolean result = false;
        ContactList2 list = account.getSession (false);
        Vector contacts = list.getGroupNames ();
        Vector forContacts = new Vector ();
        ContactGroup forFolder =
            list.getGroup (group);

        int contactIndex = -1;
        if ((contactIndex = contacts.indexOf (group)) == -1)
        {
            return false;
        }
        if (account.groupsOpen)
        {
            forFolder.setExpanded (true);
        }
        forContacts.addElement (contacts.elementAt (contactIndex));
        if (forContacts.size () > 0)
        {
            result = sendRequest (forContacts, "", account);
        }
        return result;
    }

    /**
     * Syncs the list to the reply's group names and expands them per collapseGroups. While the
     * account is in state 3, one 1046 task per group is enqueued and counted. Example: three
     * groups add three requests. The group count is then set.
     */
    private void applyUpdates (Account account, Vector updates)
    {
        ContactList2 list = account.getSession (false);
        if ((updates != null) && (updates.size () != 0))
        {
            list.syncGroups (updates);
            for (int i = 0; i < updates.size (); i++)
            {
                ContactGroup folder = list.getGroup ((String)updates.
                                              elementAt (i));
                if (folder != null)
                {
                    folder.setExpanded (!account.collapseGroups);
                }
            }
            if (account.showsSelf ())
            {
                String myusername = ChatController.getInstance ().getKeyAt (TextKeys.USERNAME,
                                                                       account);
                list.selfName = myusername;
            }
            for (int i = 0; i < updates.size (); i++)
            {
                if (account.getFlags () == 3)
                {
                    ProtocolTask message = newMessage (1046,
                                                 account);
                    message.setGroupName ((String)updates.elementAt (i));
                    enqueue (message);
                    account.pendingRequests++;
                }
            }
            account.setGroupCount (updates.size ());
        }
    }

    private boolean sendRequestDefault (Vector contacts, String groups, Account account, boolean silent)
    {
        return sendRequestWithLists (contacts, groups, null, account, silent);
    }

    /**
     * Enqueues nothing and returns false when all three lists are null or empty. A foreground
     * request also shows the "updating list" status before a single 1042 task carrying all three
     * lists is queued.
     */
    private boolean sendRequestWithLists (Vector addList, String dropList, Vector delList, Account account, boolean background)
    {
        boolean result = false;
        if (((addList != null) && (addList.size () > 0)) || ((dropList != null) && (dropList.length () > 0)) || ((delList != null) && (delList.size () > 0)))
        {
            if (!background)
            {
                this.m_StatusNotifier.setStatusFor (this.m_Connection.getKeyAt (TextKeys.UPDATING_LIST, account), account);
            }
            ProtocolTask request = newMessage (1042, account);

            request.setChanges (addList, dropList, delList);
            request.setSilent (background);
            enqueue (request);
            result = true;
        }
        return result;
    }

    private boolean sendRequest (Vector contacts, String groups, Account account)
    {
        return sendRequestDefault (contacts, groups, account, false);
    }

    /**
     * Sends a counted 1053 task with status "673" unless both the user list and the group name are
     * empty.
     */
    public final void sendGroupUpdate (Vector users, String groupName, Account account)
    {
        if (((users != null) && (users.size () > 0)) || ((groupName != null) && (groupName.length () > 0)))
        {
            this.m_StatusNotifier.setStatusFor ("673", account);
            ProtocolTask request = newMessage (1053, account);
            request.setLists (users, groupName);
            enqueue (request);

            account.pendingRequests++;
        }
    }

    /**
     * Answers a file offer with a 1559 task. An AIM account whose flags are 10 is also set back to
     * status 9 through setStatus.
     */
    public final void sendFileResponse (String type, String data, String categoryId, Account account, boolean display)
    {
        ProtocolTask signal = newMessage (1559, account);

        signal.setTransfer (type,
                                     categoryId,
                                     data);
        enqueue (signal);
        if ((account.isProtocol ("aim")) && (account.getFlags () == 10))
        {
            setStatus (9,
                   account);
        }
    }

    /**
     * Shows the first pending alert. An empty sender only re-arms the ready flag and leaves the
     * alert in place. A blocked sender, matched by exact key or by pattern, is dropped and the
     * flag re-armed.
     */
    private void checkAlert (ProtocolTask request)
    {
        String sender = ProtocolTask.normalize (request.getSender ());
        if (MiscUtil.isEmptyText (sender))
        {
            this.m_Connection.setAlertReady (true);
            return;
        }
        Account account = request.getAccount ();
        if ((account.blockedUsers != null) && (account.blockedUsers.containsKey (sender)))
        {
            m_Alerts.removeElement (request);
            this.m_Connection.setAlertReady (true);
            return;
        }
        if (account.blockPatterns != null)
        {
            for (int i = 0; i < account.blockPatterns.size (); i++)
            {
                if (MiscUtil.matchesText ((String)account.blockPatterns.elementAt (i), sender))
                {
                    m_Alerts.removeElement (request);
                    this.m_Connection.setAlertReady (true);
                    return;
                }
            }
        }
        // Sound resources are loaded on demand if the contact-alert sound is not cached yet.
        if (AppContext.resources.loadResourceBytes (AppConstants.contactAlertSound) == null)
        {
            ChatController.loadSounds ();
        }
        this.m_Alert.setSound (AppConstants.contactAlertSound, AppConstants.contactAlertVolume);
        String alertStr = "643";
        if ((ChatController.soundEnabled) && (m_DemoAlertReceived) && (ChatController.alertEnabled))
        {
            ResourceCache.mediaType = "mid";
            MessengerUtils.playNotification (account.getProtocol (), "/contactAlert");
        }
        m_DemoAlertReceived = true;
        // While the controller is busy, the request is handed to it and the alert stays queued.
        // The ready flag stays cleared until removeAlert is called.
        if (ChatController.isBusy ())
        {
            this.m_Connection.showContactRequest (request);
            return;
        }
        // The box carries result code 1047 and the request as its payload. It stays until
        // dismissed, because its duration is Integer.MAX_VALUE.
        this.m_Alert.showTextWithPayload (alertStr, 2147483647L, 1047, 1, request);
        this.m_Alert.setReplacements (MiscUtil.pairStrings (new String[]{"%U"}, new String[]{sender}));
    }

    protected final void showAuthorizationRequest (ProtocolTask request)
    {
        String sender = ProtocolTask.normalize (request.getSender ());
        Account account = request.getAccount ();
        // For protocols other than "yah" and "msn", the alert is removed and an authorization box
        // with result code 1004 is shown, using the current account's text. Those two protocols go
        // through showAuthRequest on the controller.
        if ((!account.isProtocol ("yah")) && (!account.isProtocol ("msn")))
        {
            m_Alerts.removeElement (request);
            MessageBox alert;
            (alert = MessageBox.getInstance ()).setSound (AppConstants.authAlertSound, AppConstants.authAlertVolume);
            alert.showTextWithPayload (this.m_Connection.getKeyAt (TextKeys.AUTH_REQUEST, this.m_Connection.currentAccount), 2147483647L, 1004, 1, request);
            alert.setReplacements (MiscUtil.pairStrings (new String[]{"%U"}, new String[]{sender}));
            return;
        }
        this.m_Connection.showAuthRequest (sender, request);
        m_Alerts.removeElement (request);
    }

    /**
     * Sends 1031 for client type 13 and 1050 otherwise. It is not counted in pendingRequests.
     */
    public final void notifyContacts (boolean typing, String username, Account account)
    {
        ProtocolTask message;
        if (account.clientType == 13)
        {
            message = newMessage (1031,
                                      account);
        }
        else
        {
            message = newMessage (1050,
                                      account);
        }
        message.setNotify (typing, username);
        enqueue (message);
    }

    /**
     * Drops the alert and re-arms the ready flag so run can show the next one.
     */
    public final void removeAlert (ProtocolTask alert)
    {
        m_Alerts.removeElement (alert);
        this.m_Connection.setAlertReady (true);
    }

    /**
     * Removes every queued alert whose account has the same status key. It walks backwards so that
     * removals do not shift the indices still to be visited. Before any dispatcher exists, the
     * list is null and nothing happens.
     */
    public static void cancelPendingFor (Account account)
    {
        if (m_Alerts == null)
        {
            return;
        }
        int size = m_Alerts.size ();
        for (int i = size - 1; i >= 0; i--)
        {
            ProtocolTask message = (ProtocolTask)m_Alerts.elementAt (i);
            if (message != null)
            {
                Account oscarAccount = message.getAccount ();
                if (oscarAccount.getStatusKey ().equals (account.getStatusKey ()))
                {
                    m_Alerts.removeElementAt (i);
                }
            }
        }
    }

    /**
     * The "signing in" status is shown before any check. Returns 0 without sending unless the
     * account's flags are exactly 1. Otherwise it enqueues a counted 285 task and returns 4.
     */
    public final byte signIn (String username, byte[] cookie, Account account)
    {
        account.avatarLoaded = false;
        this.m_StatusNotifier.setStatusFor (this.m_Connection.getKeyAt (TextKeys.SIGNING_IN,
                account),
                account);

        int statusId = account.getFlags ();
        if (statusId >= 9)
        {
            return 0;
        }
        if (statusId != 1)
        {
            return 0;
        }
        ProtocolTask message = newMessage (285,
                account);
        message.devKey = AppContext.resources.getSetting (250);
        message.clientKey = AppContext.resources.getSetting (251);
        AppContext.getInstance ();

        // A non-empty application property overrides the client key read from setting 251.
        String altKey = AppContext.getMidlet ().
                             getAppProperty ("AOL_KEY_2");
        if ((altKey != null) && (altKey.length () > 0))
        {
            message.clientKey = altKey;
        }

        String userId = account.getProtocol ();
        // The account row's string 287 must parse as an integer, or a NumberFormatException
        // reaches the caller after the status has already been changed.
        message.setLogin (account.loginType,
                             username,
                             cookie,
                             Integer.parseInt (MessengerUtils.getStringById (287,
                this.m_Connection.getAccountRow (account))), userId);

        // State 3 is set before the task is queued, because the 285 reply handler proceeds only
        // while the account is still in state 3.
        account.setState ((byte)3);
        if (account.useLoginToken)
        {
            String token = account.groupTree.slotAt (account.groupTree.getPresence ()).getToken ();
            // Message type 9 is used when no token is stored, and type 10 with the token attached
            // when one is.
            if (MiscUtil.isEmptyText (token))
            {
                message.setMessageType ((byte)9);
            }
            else
            {
                message.setMessageType ((byte)10);
                message.setAuthToken (token);
            }
        }
        enqueue (message);
        account.pendingRequests++;

        return 4;
    }

    /**
     * Sets the local state before the server confirms it. MSN, "ovi" or valid accounts also carry
     * the last status message, with null sent as "".
     */
    public final void setStatus (int status, Account account)
    {
        account.setState ((byte)status);
        this.m_Connection.listChanged = true;
        ProtocolTask deferral = createStatusMessage (status,
                                                           account);
        if ((account.isProtocol ("msn")) || (account.isProtocol ("ovi")) || (ChatController.isValid (account)))
        {
            String statusMessage = account.getLastMessage ();
            if (statusMessage == null)
            {
                statusMessage = "";
            }

            deferral.setStatusMessage (statusMessage, false);
        }

        enqueue (deferral);
    }

    /**
     * Builds a 1052 task with the requested status but does not enqueue it.
     */
    public final ProtocolTask createStatusMessage (int status, Account account)
    {
        ProtocolTask deferral = newMessage (1052,
                                      account);
        deferral.setNewStatus (status);
        return deferral;
    }

    /**
     * Not counted. Callers that track the request adjust pendingRequests themselves.
     */
    public final void sendMessage (int id,
                                    Account account)
    {
        enqueue (newMessage (id,
                                  account));
    }

    public static void resetStatus (Account account)
    {
        computeStatus (account, false);
    }

    /**
     * The status is 12 when the account is invisible and 9 otherwise. With rescindLinger true the
     * value is only returned. With it false, both the state and the confirmed status are set to
     * it.
     */
    public static int computeStatus (Account account,
                             boolean rescindLinger)
    {
        int status = 9;
        if (account.invisible)
        {
            status = 12;
        }
        if (!rescindLinger)
        {
            account.setState ((byte)status);

            account.setConfirmedStatus ((byte)status);
        }
        return status;
    }

    public final void setPaused (boolean paused)
    {
        this.m_Paused = paused;
    }

    /**
     * Uses the status text for the code when one exists and its localized form is not "NA".
     * Otherwise it falls back to the given message, and a placeholder becomes "478". Example: code
     * 504 makes the last replacement value "504)".
     */
    private void showError (int errorCode, String message, int level, Account account)
    {
        MessageBox alert = MessageBox.getInstance ();
        String parameter = getStatusText (errorCode, account);

        int lookupKey = MiscUtil.lookupStringId (parameter);
        String lookedUp = parameter;
        if (lookupKey != -1)
        {
            lookedUp = AppContext.resources.getLocalizedText (lookupKey);
        }
        if (MiscUtil.isEmptyText (parameter) || (lookedUp.equals ("NA")))
        {
            parameter = message;
        }
        if (MiscUtil.isPlaceholder (parameter))
        {
            parameter = "478";
        }

        String[][] parameters =
        MiscUtil.pairStrings (new String[]
        {
            "%A", "%A", "%A", "%A"
        }, new String[]
        {
            parameter, " (", "499", new StringBuffer ().append (errorCode).append (")").toString ()
        });

        alert.showText ("",
                     2147483647L,
                     level);
        alert.setReplacements (parameters);
    }

    /**
     * Returns the task's error text, or "478" when that text is empty.
     */
    private static String getErrorText (ProtocolTask current)
    {
        String result = null;
        if (MiscUtil.isEmptyText (current.errorText))
        {
            result = "478";
        }
        else
        {
            result = current.errorText;
        }
        return result;
    }

    /**
     * Creates the task with the account's order and then sets the account on it explicitly.
     */
    private ProtocolTask newMessage (int sequenceType, Account account)
    {
        ProtocolTask sequence = ProtocolStack.createSequenceOfType (sequenceType, account.getOrder (), account);
        sequence.setAccount (account);
        return sequence;
    }

    /**
     * Marks each listed member, after normalizing the name, with its entry flag set true. A null
     * or empty list does nothing.
     */
    private static void applyDeletions (ProtocolTask m, Vector forward, Account account)
    {
        if ((forward != null) && (forward.size () > 0))
        {
            ContactList2 list = account.getSession (false);
            boolean isMsn = account.isProtocol ("msn");

            for (int i = 0; i < forward.size (); i++)
            {
                String member = (String)forward.elementAt (i);
                list.setEntryFlags (ProtocolTask.normalize (member), true, isMsn);
            }
        }
    }

    /**
     * Records a transfer offer once per key, so a duplicate offer keeps the first record. Example:
     * text "T", size "S" and time 12345 are stored as "T#S#12345".
     */
    private void rememberEntry (String key, String bytes, String size)
    {
        if (this.m_FileTransfers == null)
        {
            this.m_FileTransfers = new Hashtable ();
        }
        if (!this.m_FileTransfers.containsKey (key))
        {
            StringBuffer transfer = new StringBuffer (bytes);
            transfer.append ("#").append (size).append ("#").append (
                    System.currentTimeMillis ());
            this.m_FileTransfers.put (key, transfer.toString ());
        }
    }

    /**
     * The timestamp after the last '#' is parsed as a long. A record at least five minutes old is
     * removed without a notice.
     */
    private void expireEntries ()
    {
        Enumeration e = this.m_FileTransfers.keys ();
        long time = System.currentTimeMillis ();
        while (e.hasMoreElements ())
        {
            String key = (String)e.nextElement ();
            String transfer = (String)this.m_FileTransfers.get (key);
            int index = transfer.lastIndexOf ('#');
            String sent = transfer.substring (index + 1);
            long sentTime = Long.parseLong (sent);
            transfer.substring (index);
            if (time - sentTime >= m_staleEntryInterval)
            {
                removeEntry (key, false);
            }
        }
    }

    /**
     * Removes a record and nulls the map once it is empty. With success true and a record present,
     * it builds a notice. The first three characters of the key pick the account, and the record
     * is split from the right: "T#S#12345" gives S as the conversation key and T clipped to half
     * the screen width for %U.
     */
    private void removeEntry (String key, boolean success)
    {
        String transfer = null;
        if ((this.m_FileTransfers != null) && (this.m_FileTransfers.containsKey (key)))
        {
            if (success)
            {
                transfer = (String)this.m_FileTransfers.get (key);
            }
            this.m_FileTransfers.remove (key);
        }
        if ((this.m_FileTransfers != null) && (this.m_FileTransfers.size () == 0))
        {
            this.m_FileTransfers = null;
        }
        if ((success) && (transfer != null))
        {
            String username = key.substring (0, 3);
            Account oscarAccount = ChatController.getInstance ().findItem (username);

            String location = transfer.substring (0, transfer.lastIndexOf ('#'));
            int lastIndex = location.lastIndexOf ('#');
            String file = location.substring (lastIndex + 1);
            location = location.substring (0, lastIndex);

            MessageHistory conversationItem = oscarAccount.getChatSession ().getConversation (file);
            if (conversationItem == null)
            {
                // A conversation for the key is opened if none exists, so the notice always has a
                // place to go.
                conversationItem = oscarAccount.getChatSession ().openConversation (file);
            }

            String message = this.m_Connection.resources.getLocalizedText (517);
            String fileTransferAlert = ResourceCache.replaceIgnoreCase (message,
                                                    "%U",
                                                    MiscUtil.clipText (location, AppConstants2.plainSmallFont, ChatForm.screenWidth / 2));
            ConversationManager conversations;
            if ((conversations = oscarAccount.getChatSession ()) != null)
            {
                conversations.activate (conversationItem, true);
                conversationItem.appendMessage (fileTransferAlert, "/",
                                              oscarAccount);
                conversations.setCurrentConversation (conversationItem);
                conversations.notifyNewMessage (conversationItem);
            }
        }
    }

    /**
     * Drops every record whose key prefix (the first three characters) matches the given name,
     * then nulls the map if that left it empty.
     */
    public final void removeEntriesFor (String username)
    {
        if (this.m_FileTransfers == null)
        {
            return;
        }
        Enumeration e = this.m_FileTransfers.keys ();
        while (e.hasMoreElements ())
        {
            String key = (String)e.nextElement ();
            String sn = key.substring (0, 3);
            if (MiscUtil.matchesText (username, sn))
            {
                this.m_FileTransfers.remove (key);
            }
        }
        if (this.m_FileTransfers.size () == 0)
        {
            this.m_FileTransfers = null;
        }
    }

    /**
     * Maps statuses 600, 601, 604, 409, 431 and 754 to account-specific text keys. Any other code
     * gives null.
     */
    private String getStatusText (int statusCode, Account account)
    {
        String text = null;
        switch (statusCode)
        {
            case 600:
                text = this.m_Connection.getKeyAt (TextKeys.ERROR_600,
                                                 account);

                break;
            case 601:
                text = this.m_Connection.getKeyAt (TextKeys.ERROR_601,
                                                 account);

                break;
            case 604:
                text = this.m_Connection.getKeyAt (TextKeys.ERROR_604,
                                                 account);

                break;
            case 409:
                text = this.m_Connection.getKeyAt (TextKeys.ERROR_409,
                        account);

                break;
            case 431:
                text = this.m_Connection.getKeyAt (TextKeys.ERROR_431,
                                                 account);

                break;
            case 754:
                text = this.m_Connection.getKeyAt (TextKeys.ERROR_754,
                                                 account);

                break;
        }
        return text;
    }

    /**
     * Decodes the bytes and scales the image down to a square of the limit read from setting 139
     * when either side exceeds it. The raw bytes are kept in cacheBytes, which the 1052 handler
     * checks. The header is updated only for the current account's protocol with avatars shown and
     * file storage off.
     */
    private void setAvatar (Account account, byte[] data)
    {
        Image buddyIcon =
        Image.createImage (data, 0, data.length);
        int w = buddyIcon.getWidth ();
        int h = buddyIcon.getHeight ();
        int max = this.m_Connection.resources.getSettingInt (139, 10);
        if ((w > max) || (h > max))
        {
            buddyIcon = MiscUtil.scaleImage (buddyIcon, max, max);
        }
        account.avatarImage = buddyIcon;
        account.cacheBytes = data;
        this.m_Connection.onAvatarChanged (account);
        if (account.isProtocol (this.m_Connection.currentAccount.getProtocol ()))
        {
            if (account.avatarsEnabled)
            {
                if (account.showAvatars)
                {
                    if (!this.m_Connection.useFileStorage)
                    {
                        this.m_StatusNotifier.setAvatar (buddyIcon);
                    }
                }
            }
        }
    }

    /**
     * Clears the contact's pending flag for a failed avatar task, so the contact is not left
     * waiting. This happens only when avatars are enabled and shown and the contact is still
     * listed.
     */
    private static void clearAvatarPending (ProtocolTask current)
    {
        Account account = current.getAccount ();
        ContactList2 list;
        Avatar contact;
        if ((current.isAvatar ()) && (account.avatarsEnabled))
        {
            if (account.showAvatars)
            {
                list = account.getSession (false);
                if ((contact = list.findContact (current.getContactName ())) != null)
                {
                    contact.pending = false;
                }
            }
        }
    }

    /**
     * Schedules the account's next ping 90 s from now, the level-0 interval.
     */
    public static void scheduleAt (Account account)
    {
        long currentTime = System.currentTimeMillis ();
        account.setNextPing (currentTime + handshakeIntervals[0]);
    }
}
