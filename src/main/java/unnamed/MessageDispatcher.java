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
    private boolean m_Paused;
    private boolean m_sleepPending;
    private MessageQueue m_queue;
    private Controller m_Connection;
    private StatusNotifier m_StatusNotifier;
    /**
     * Only ever increased in this class, by group member counts in case 1053. applyContacts uses
     * it to cap contactCount.
     */
    private int m_pendingCount = 0;
    private AlertManager m_Alert;
    private boolean previousFlag = false;
    private Account lastContact = null;
    /**
     * Ping interval per level in ms: 90000 (90 s), 180000 (3 min) and 60000000 (1000 min, about
     * 16.7 h). Indexed by the account's ping level, which is raised in this class only while below
     * the last index.
     */
    private static int[] handshakeIntervals = new int[]{
        90000,
        3 * 60000,
        1000 * 60000
    };
    /**
     * Session age in ms after Util.getSessionStart() at which each ping level escalates: 180000,
     * 600000 and 660000 (3, 10 and 11 minutes). handshakes[2] also bounds the screen-on resend
     * window.
     */
    private long[] handshakes = new long[]{
        3 * 60000,
        10 * 60000,
        11 * 60000
    };
    /**
     * Static and replaced by every constructor call, so all dispatchers share the list made last.
     * cancelPendingFor checks for null because it may run before any dispatcher exists.
     */
    private static Vector m_Alerts;
    private Hashtable m_FileTransfers;
    /**
     * Age after which a remembered file transfer entry is dropped: 5 * 60000 = 300000 ms.
     */
    private long m_staleEntryInterval = (long)5 * 60000;
    private static Object sync = new Object();
    private long m_SessionStart = 0;
    private long m_lastSync = 0;
    private static boolean m_DemoAlertReceived = true;
    
    public MessageDispatcher (Controller connection, MessageQueue queue)
    {
        this.m_Paused = false;
        this.m_sleepPending = false;
        this.m_Connection = connection;
        m_queue = queue;
        this.m_StatusNotifier = StatusNotifier.getInstance ();
        this.m_Alert = AlertManager.getInstance ();
        m_Alerts = new Vector ();
    }
    
    public final void run ()
    {
        // One pass runs ping bookkeeping, handles at most one message, checks every account,
        // checks the head alert, then optionally sleeps. Any Exception in a pass is printed and
        // the loop continues with the next pass.
        while ((!App.exiting) && (!Controller.stopped))
        {
            try
            {
                if (Messenger.active)
                {
                    this.m_Connection.setActive (true);
                }
                if (VibrationScheduler.getInstance ().isOverdue ())
                {
                    VibrationScheduler.getInstance ().vibrate ();
                }
                this.m_Connection.tick ();
                Message current = null;
                // While paused no message is taken, but pings, account checks and alerts still run
                // on every pass.
                if (!this.m_Paused)
                {
                    current = this.m_queue.poll ();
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
                    Account accountForMessage = current.getAccount ();
                    if (handleFailure (current))
                    {
                        int status = accountForMessage.getStatus ();
                        // At status 1 with no refresh pending, only the progress indicator is
                        // shown and the message is not handled. The update below can still run.
                        if ((status == 1) &&
                                (!this.m_Connection.pendingRefresh))
                        {
                            this.m_StatusNotifier.showProgress (true);
                        }
                        else
                        {
                            synchronized (sync)
                            {
                                // Outside extended mode, type 1046 with subtype 1 and non-full
                                // 1042 messages are skipped in the queue instead of handled.
                                if ((!App.extendedMode) &&
                                        (((current.getType () == 1046) && (current.getSubType () == 1)) || ((current.getType () == 1042) && (!current.isFullRequest ()))))
                                {
                                    this.m_queue.skipCurrent ();
                                }
                                else
                                {
                                    handleMessage (current);
                                }
                            }
                        }
                        if (current.updateCount > 0)
                        {
                            Controller.getInstance ().updateAccount (current.getAccount ());
                        }
                    }
                    else
                    {
                        // A failed message normally means one fewer outstanding request. The count
                        // is clamped at 0 so repeated failures cannot drive it negative.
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
                    // Runs for type 1042 whether it succeeded or failed, as long as the account is
                    // at status 4 or above.
                    if ((current.getType () == 1042) && (accountForMessage.getStatus () >= 4))
                    {
                        Controller.getInstance ().updateAccount (accountForMessage);
                        if ((App.extendedMode) || (App.resources.getInt (209, 10) != 1))
                        {
                            requestRefresh (accountForMessage);
                        }
                    }
                }

                // keep-alive handling for the account in front
                ping:
                if ((this.m_Connection.currentAccount != null) && (this.m_Connection.currentAccount.getStatus () >= 9) && (App.extendedMode) && (!Util.isInCall ()) && (!this.m_Connection.currentAccount.deferredSync))
                {
                    Account activeAccount = this.m_Connection.currentAccount;
                    boolean flag = this.m_Connection.screenOn;
                    long sessionStart = Util.getSessionStart ();
                    try
                    {
                        // flag2: refresh open conversations, flag3: resend the group list
                        boolean flag2 = false;
                        boolean flag3 = false;
                        if (!activeAccount.supportsPing ())
                        {
                            this.lastContact = activeAccount;
                            // break ping leaves the whole labeled if, so m_SessionStart,
                            // previousFlag and lastContact at the end of the block are not updated
                            // on this pass. lastContact is set just above for that reason.
                            break ping;
                        }
                        long handshake = activeAccount.getNextPing ();
                        long time = System.currentTimeMillis ();
                        // A zero deadline means no ping has been scheduled for this account yet.
                        // The account starts at level 0 with the first ping 90000 ms out, and now
                        // counts as the last ping.
                        if (handshake == 0)
                        {
                            activeAccount.resetPingLevel ();
                            activeAccount.setNextPing (time + handshakeIntervals[activeAccount.getPingLevel ()]);
                            activeAccount.setLastPing (time);
                            // The same early exit skips the end-of-block bookkeeping. On the next
                            // pass lastContact still differs from this account, so the
                            // changed-account branch runs.
                            break ping;
                        }
                        // Same foreground account as the previous pass: what is sent depends on
                        // the screen state in flag and on whether it changed since the last pass.
                        if (this.lastContact == activeAccount)
                        {
                            if (!flag)
                            {
                                // The screen has just turned off: the pending groups are resent
                                // only if the last ping is more than 90000 ms old.
                                if (this.previousFlag != flag)
                                {
                                    if (activeAccount.getLastPing () + handshakeIntervals[0] < time)
                                    {
                                        flag3 = true;
                                    }
                                }
                                else if (handshake < time)
                                {
                                    flag3 = true;
                                }
                            }
                            else
                            {
                                // The screen has just turned on: the account goes back to level 0
                                // with the next ping 90000 ms away. The overdue test below still
                                // uses the deadline read before this reset.
                                if (this.previousFlag != flag)
                                {
                                    activeAccount.resetPingLevel ();
                                    activeAccount.setNextPing (time + handshakeIntervals[0]);
                                }
                                if (handshake < time)
                                {
                                    flag2 = true;
                                }
                                // With the screen on, a last ping older than 5 minutes (300000 ms)
                                // triggers a resend only while the session is younger than
                                // handshakes[2], 11 minutes.
                                if ((activeAccount.getLastPing () + 5 * 60000 < time) && (sessionStart + this.handshakes[2] > time))
                                {
                                    flag3 = true;
                                }
                            }
                        }
                        else
                        {
                            // The foreground account changed: both requests go out if the deadline
                            // passed or the last ping is over 90000 ms old, and the level always
                            // restarts at 0.
                            if ((handshake < time) || (activeAccount.getLastPing () + handshakeIntervals[0] < time))
                            {
                                flag2 = true;
                                flag3 = true;
                            }
                            activeAccount.resetPingLevel ();
                        }
                        if (flag2)
                        {
                            // Only conversation names still present in the contact list are
                            // collected. With none, and an empty second argument,
                            // sendRequestWithLists enqueues nothing.
                            Vector users = new Vector ();
                            ConversationList conversations = activeAccount.getConversations ();
                            ContactList list = activeAccount.getContactList (false);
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
                        if (flag3)
                        {
                            // Pending groups are resent in the background, and the ping time is
                            // recorded so later passes measure from now.
                            sendPending (activeAccount, true);
                            activeAccount.setLastPing (time);
                        }

                        // Once the session has run past the threshold for the current level (3, 10
                        // or 11 minutes after session start for levels 0, 1 and 2), the level
                        // rises one step, capped at the last index. The next ping then moves to
                        // the longer interval minus the time already waited. Example: at level 0
                        // with the deadline 30000 ms away, adjust is 90000 - 30000 = 60000, so the
                        // next ping lands 180000 - 60000 = 120000 ms from now.
                        if (sessionStart + this.handshakes[activeAccount.getPingLevel ()] < time)
                        {
                            // handshake is the deadline read at the start of this pass, so this is
                            // the part of the current interval already spent. At the top level,
                            // with deadline D still ahead, the new deadline is time + I - (I - (D
                            // - time)) = D. Re-running this every pass therefore leaves the
                            // deadline where it was.
                            long adjust = handshakeIntervals[activeAccount.getPingLevel ()] -
                                          (handshake - time);
                            // An overdue deadline makes adjust larger than the interval. It is
                            // then dropped, so the new deadline is one full interval from now.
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
                        // A session start different from the one remembered means a new session. A
                        // raised ping level drops back to 0, so escalation starts over.
                        if ((this.m_SessionStart != sessionStart) && (activeAccount != null))
                        {
                            if (activeAccount.getPingLevel () != 0)
                            {
                                activeAccount.resetPingLevel ();
                                activeAccount.setNextPing (time + handshakeIntervals[activeAccount.getPingLevel ()]);
                            }
                        }
                        // Any request sent on this pass overrides the escalated deadline: the next
                        // ping is one interval of the current level from now.
                        if ((flag3) || (flag2))
                        {
                            activeAccount.setNextPing (time + handshakeIntervals[activeAccount.getPingLevel ()]);
                        }
                    }
                    catch (Exception ignored)
                    {
                    }
                    // Remembered for the next pass to detect session, screen and account changes.
                    // An exception in the block above still reaches these lines; break ping does
                    // not.
                    this.m_SessionStart = sessionStart;
                    this.previousFlag = flag;
                    this.lastContact = activeAccount;
                }
                for (int i = 0; i < this.m_Connection.getAccountCount (); i++)
                {
                    Account oscarAccount = this.m_Connection.getAccount (i);
                    if (oscarAccount.getStatus () == 2)
                    {
                        // An account at status 2 is reconnected only while retries remain and none
                        // of its messages are still queued.
                        if (oscarAccount.getRetryCount () != 0)
                        {
                            if (!this.m_queue.hasPending (oscarAccount))
                            {
                                this.m_Connection.reconnect (oscarAccount);
                            }
                        }
                    }

                    boolean expiredCurrent = false;
                    // An expired account loses its queued messages before the disconnect, so
                    // nothing queued for it is sent afterwards.
                    if ((oscarAccount.expiring) && (System.currentTimeMillis () > oscarAccount.expiryTime))
                    {
                        oscarAccount.expiring = false;
                        this.m_queue.removeMessagesFor (oscarAccount);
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

                    if ((App.extendedMode) && (oscarAccount.getStatus () >= 9))
                    {
                        if ((!Util.isInCall ()) && (oscarAccount.matches ("ovi")))
                        {
                            if (!oscarAccount.supportsPing ())
                            {
                                // Accounts without ping support are recorded as lastContact, which
                                // the ping block compares against on the next pass.
                                this.lastContact = oscarAccount;
                            }
                            else
                            {
                                long time = System.currentTimeMillis ();
                                // m_lastSync is one timestamp shared by all accounts. At most one
                                // 3007 sync is enqueued per 10000 ms, and it goes to the first
                                // qualifying account in index order.
                                if (time - this.m_lastSync > 10000)
                                {
                                    enqueue (new SyncMessage (3007, oscarAccount.getConnectionType (), oscarAccount));
                                    this.m_lastSync = time;
                                }
                            }
                        }
                    }
                }

                if (!m_Alerts.isEmpty ())
                {
                    // The ready flag is a one-shot gate. It is cleared before the head alert is
                    // checked, and in this class it is set again only by removeAlert and by
                    // checkAlert's early exits.
                    if (this.m_Connection.isAlertReady ())
                    {
                        this.m_Connection.setAlertReady (false);
                        if ((this.m_Connection.getAlertScreen () != null) &&
                                (this.m_Connection.display.getCurrent () == this.m_Connection.getAlertScreen ()))
                        {
                            // continue skips this pass's sleep, file-transfer expiry and idle
                            // check. The head alert stays queued and the gate stays closed.
                            continue;
                        }
                        checkAlert ((Message)m_Alerts.firstElement ());
                    }
                }
                // The loop sleeps only after a pass that was paused or found no message: 2500 ms
                // normally, 250 ms in extended mode.
                if (this.m_sleepPending)
                {
                    if (!App.extendedMode)
                    {
                        Thread.sleep (2500);
                    }
                    else
                    {
                        Thread.sleep (250);
                    }
                    this.m_sleepPending = false;
                }

                long sessionStart = Util.getSessionStart ();
                if (this.m_FileTransfers != null)
                {
                    expireEntries ();
                }

                if (!Util.isInCall ())
                {
                    // The idle limit is the session timeout plus the total call time, compared
                    // with the time since session start. It applies only outside extended mode and
                    // while no call is active.
                    long callIdleTime = Settings.sessionTimeout + Util.getCallTimeTotal ();
                    if (!App.extendedMode)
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

    private static void renameContact (Account account, String name, String contact)
    {
        ContactList list = account.getContactList (false);
        // The contact is looked up under the old name before the rename, so its group can be
        // passed to the conversation rename. With no contact the group is null.
        Contact user = list.findContact (contact);

        list.rename (contact, name);

        String group = null;
        if (user != null)
        {
            group = user.groupName;
        }
        account.getConversations ().rename (contact, name, group);
    }

    /**
     * For each entry in v, a pending group refresh is sent once (the flag is cleared after the
     * first), the contact is added, and an open chat showing that contact is refreshed. Null
     * entries add nothing.
     */
    private void applyContacts (Message current, Vector v)
    {
        Account account = current.getAccount ();
        int size = v.size ();
        for (int i = 0; i < size; i++)
        {
            ChatScreen contactCanvas;
            Contact contact = (Contact)v.elementAt (i);
            if (this.m_Connection.pendingRefresh)
            {
                sendPending (account, false);
                this.m_Connection.pendingRefresh = false;
                account.syncPending = false;
            }
            this.m_Connection.listChanged = true;
            ContactList list = account.getContactList (false);

            boolean safari = account.matches ("msn");
            if (contact != null)
            {
                list.addContact (contact.name,
                             contact.alias,
                             contact.status,
                             safari,
                             contact.groupName,
                             contact.statusMessage,
                             contact.getCapabilities (),
                             contact.phone,
                             contact.flags);
                // contactCount grows only while it is at most m_pendingCount, so it stops at
                // m_pendingCount + 1. With m_pendingCount 3 it rises to 4 at most.
                if (account.contactCount <= this.m_pendingCount)
                {
                    account.contactCount++;
                }

                if (((contactCanvas = this.m_Connection.getOpenChatScreen ()) != null) &&
                        (account == contactCanvas.account))
                {
                    Conversation active = contactCanvas.conversation;
                    if (((contactCanvas = this.m_Connection.getOpenChatScreen ()) != null) && (this.m_Connection.display.getCurrent () == contactCanvas))
                    {
                        if ((active != null) && (active.getName ().equals (contact.name)))
                        {
                            refreshChat ();
                        }
                    }
                }
            }
        }
    }

    public final void requestRefresh (Account account)
    {
        this.m_queue.scheduleRefresh (account);
        MessageQueue.skipPoll = true;
    }

    public final void flushQueue ()
    {
        this.m_queue.flush ();
    }

    /**
     * The finished request and the newly sent one cancel out, so pendingRequests is the same on
     * return. Protocol 13 retries with 1826, others with 1040.
     */
    private void deferRetry (Account account)
    {
        account.pendingRequests--;
        if (account.protocol == 13)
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
     * Exceptions are swallowed. Most cases return at their end. Only 1042 and 1051 break out to
     * the shared tail, which syncs deferred groups, sorts dirty groups and refreshes the contact
     * list.
     */
    private void handleMessage (Message current)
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
                case 268:
                    // One finished request is replaced by the 302 sent here, so the pending count
                    // is unchanged.
                    account.pendingRequests--;
                    sendMessage (302, account);
                    account.pendingRequests++;
                    return;
                case 285:
                    // The sign-in reply is no longer outstanding. It is acted on only while the
                    // account is still at status 3, the value signIn sets before enqueueing it.
                    account.pendingRequests--;
                    if (account.getStatus () != 3)
                    {
                        return;
                    }
                    Controller.saveAccount (account);
                    this.m_StatusNotifier.setStatus (this.m_Connection.getText (TextKeys.LOGGED_IN,
                                                                       account),
                                                  account);
                    Controller.onSignedIn (account);
                    account.screenName = account.getScreenName ();
                    // Connection type 3 requests 1040 without counting it. Every other type except
                    // 0 counts one more outstanding request. Net change for the sign-in reply: 0
                    // for those types, -1 for types 0 and 3.
                    switch (account.getConnectionType ())
                    {
                        case 0:
                            break;
                        case 3:
                            Message sub = newMessage (1040,
                                                     account);
                            sub.statusText = App.resources.getString (Util.lookupStringId (this.m_Connection.getText (TextKeys.USERNAME,
                                                                  account)));
                            enqueue (sub);
                            break;

                        default:
                            if (account.protocol == 13)
                            {
                                deferRetry (account);
                            }
                            else
                            {
                                sendMessage (268, account);
                            }
                            account.pendingRequests++;
                    }
                    // The saved login is written again only when its selected entry holds a token.
                    if (account.hasSavedLogin)
                    {
                        LoginEntry contact = account.getLoginStore ().getEntry (account.getLoginStore ().getSelectedIndex ());
                        if (contact.getToken () != null)
                        {
                            Controller.saveLogin (account);
                        }
                    }
                    return;

                case 287:
                    account.signingOff = false;
                    account.pendingRequests--;
                    this.m_StatusNotifier.setStatus (this.m_Connection.getText (TextKeys.SIGNED_OFF,
                                                                       account),
                                                  account);
                    // Status 1 is set before the disconnect, so the disconnect handling sees the
                    // signed-off state.
                    account.setStatus ((byte)1);
                    this.m_Connection.handleDisconnect (account);
                    return;
                case 302:
                    deferRetry (account);
                    return;
                case 1032:
                    // Outside extended mode a 1032 reply is ignored and the pending count is left
                    // as it is.
                    if (App.extendedMode)
                    {
                        account.pendingRequests--;
                        this.m_Alert.show ("488",
                                            3000L,
                                            200);
                    }
                    return;
                case 1037:
                case 1046:
                    // Outside extended mode only 1037 is processed; 1046 returns before the count
                    // is lowered.
                    if ((!App.extendedMode) && (current.getType () != 1037))
                    {
                        return;
                    }
                    account.pendingRequests--;
                    processDelivery (current);
                    MessageQueue.deleteSequenceStore (current);
                    this.m_queue.complete (current);
                    return;
                case 1040:
                    account.pendingRequests--;
                    // Result 3 moves the account to status 4 and enqueues a full 1042. A second
                    // full 1042 marked as an avatar request follows when the account has avatars
                    // and both avatar switches are on. Each one counts as one outstanding request.
                    if (current.getResult () == 3)
                    {
                        ContactList list = account.getContactList (false);
                        account.setStatus ((byte)4);
                        list.sortGroups ();
                        account.getContactList (false).refresh ();
                        this.m_StatusNotifier.setStatus (null,
                                                      account);
                        Message request = newMessage (1042,
                                                     account);

                        request.setFullRequest (true);
                        request.setLists ((Vector)null,
                                           account.getScreenName ());
                        enqueue (request);
                        account.pendingRequests++;
                        if (account.getAvatarCount () > 0)
                        {
                            if (account.avatarsEnabled)
                            {
                                if (account.showAvatars)
                                {
                                    request = newMessage (1042,
                                                              account);
                                    request.setFullRequest (true);
                                    request.setLists ((Vector)null,
                                                       account.getScreenName ());
                                    request.setAvatarRequest (true);
                                    enqueue (request);
                                    account.pendingRequests++;
                                }
                            }
                        }
                    }
                    else
                    {
                        if ((App.extendedMode) ||
                                (App.resources.getInt (209, 10) != 1))
                        {
                            requestRefresh (account);
                        }
                        Vector updates;
                        // A missing or empty group list goes straight to status 9. Otherwise the
                        // groups are applied and the status becomes 4. Outside extended mode it
                        // then becomes 5 and is stored in StatusHistory.
                        if (((updates = current.getGroupList ()) == null) || (updates.size () == 0))
                        {
                            account.setStatus ((byte)9);
                            this.m_StatusNotifier.setStatus (null, account);
                            account.getContactList (false);
                        }
                        else
                        {
                            applyUpdates (account, updates);
                            account.setStatus ((byte)4);
                            if (!App.extendedMode)
                            {
                                account.setStatus ((byte)5);
                                StatusHistory.getInstance ().store (account.getId (), account.getStatus ());
                            }
                        }
                        if (account.groupsDirty)
                        {
                            (account.getContactList (false)).rebuild ();
                        }
                    }
                    return;
                case 1042:
                    {
                        // Clamped so an extra reply cannot make the count negative.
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
                        ContactList list = account.getContactList (false);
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
                        if (current.isOwnAvatar ())
                        {
                            byte[] avatar;
                            if ((avatar = current.getData ()) != null)
                            {
                                if ((account.avatarsEnabled) && (account.showAvatars))
                                {
                                    if (this.m_Connection.useFileStorage)
                                    {
                                        // For a screen name "xy" the file is the base path
                                        // followed by "xy_temp.jpg". It is written first and then
                                        // loaded as the account's avatar.
                                        String avatarPath = new StringBuffer ().append (FileStore.getBasePath ()).append (account.getScreenName ()).append ("_temp").append (".jpg").toString ();
                                        FileStore.writeFile (avatar, avatarPath);
                                        FileStore.setAvatarFromFile (avatarPath, account);
                                    }
                                    else
                                    {
                                        setAvatar (account, avatar);
                                    }
                                }
                                else
                                {
                                    // Without both avatar switches on, the own image is still kept
                                    // in memory through setAvatar.
                                    setAvatar (account, avatar);
                                }
                            }
                        }
                        else
                        {
                            Contact user;
                            if ((current.isAvatar ()) && ((user = list.findContact (current.getContactName ())) != null))
                            {
                                byte[] avatar = current.getData ();
                                // The contact is marked as no longer waiting whether or not data
                                // arrived.
                                user.avatarPending = false;
                                if (avatar != null)
                                {
                                    if ((account.avatarsEnabled) && (account.showAvatars))
                                    {
                                        if (this.m_Connection.useFileStorage)
                                        {
                                            String avatarPath = new StringBuffer ().append (FileStore.getBasePath ()).append (user.getFileName ()).append ("_temp").append (".jpg").toString ();
                                            user.getFileName ();
                                            FileStore.writeFile (avatar, avatarPath);
                                            user.setAvatarPath (avatarPath);
                                        }
                                        else
                                        {
                                            user.avatar = Image.createImage (avatar, 0, avatar.length);
                                            user.setAvatarData (avatar);
                                            Controller.setContactImage (avatar, user.name, account);
                                            user.avatarPending = false;
                                        }

                                        Contact currentUser = list.findContact (this.m_Connection.chatScreen.conversation.getName ());
                                        // The status bar avatar changes only when a chat screen is
                                        // current and that chat is with this contact.
                                        if (((this.m_Connection.display.getCurrent () instanceof ChatScreen)) && (user == currentUser))
                                        {
                                            this.m_StatusNotifier.setAvatar (user.avatar);
                                        }
                                    }
                                }
                                else
                                {
                                    user.avatarPending = false;
                                }

                                this.m_Connection.refreshContact (user);
                            }
                        }
                        // Avatar requests finish once the own avatar is loaded or this counter has
                        // reached 2. Starting from 0 that is on the third 1042 reply.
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
                        // A 1049 request is queued only once per contact name, compared without
                        // case, and per account.
                        for (int i = 0; i < m_Alerts.size (); i++)
                        {
                            Message m = (Message)m_Alerts.elementAt (i);
                            if (m != null)
                            {
                                if (StringUtil.equalsIgnoreCase (m.getContactName (), current.getContactName ()))
                                {
                                    if (m.getAccount ().matches (current.getAccount ().getId ()))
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
                    // The new status is confirmed and saved only for accounts at status 9 or
                    // above. The status bar and list refresh either way.
                    if (account.getStatus () >= 9)
                    {
                        account.setConfirmedStatus (current.getNewStatus ());
                        Controller.saveAccount (account);
                        this.m_Connection.onStatusChanged (account);
                        if (current.avatarChanged ())
                        {
                            String alertStr = "528";
                            // With no avatar data left, the stored "<screen name>.jpg" file is
                            // deleted.
                            if (account.avatarData == null)
                            {
                                Util.deleteFile (new StringBuffer ().append (FileStore.getBasePath ()).append (account.getScreenName ()).append (".jpg").toString ());
                            }
                            this.m_Alert.show (alertStr,
                                                3000L,
                                                200);
                        }
                    }
                    this.m_StatusNotifier.setStatus (null,
                                                  account);
                    this.m_Connection.listChanged = true;
                    if (this.m_Connection.display.getCurrent () == this.m_Connection.contactScreen)
                    {
                        this.m_Connection.contactScreen.refreshStatus ();
                    }
                    return;
                case 1053:
                    {
                        account.pendingRequests--;
                        this.m_StatusNotifier.setStatus (null,
                                                      account);
                        ContactList list = account.getContactList (false);
                        Vector users = list.getGroupIds ();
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
                            // Adds the member count of every group to m_pendingCount; groups of 3
                            // and 5 members add 8. An exception stops the count part-way without
                            // any error shown.
                            for (int x = 0; x < users.size (); x++)
                            {
                                ContactGroup folder =
                                    list.getGroup ((String)users.elementAt (x));
                                int size = folder.getMemberCount ();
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
                    if (this.m_Connection.display.getCurrent () == this.m_Connection.contactScreen)
                    {
                        this.m_Connection.contactScreen.repaintList ();
                    }
                    return;
                case 1545:
                    {
                        // Keys have the form "<account id>#<transfer id>", the same form
                        // rememberEntry stores for 1559.
                        String key = current.getTransferId ();
                        if (!Util.isEmptyText (key))
                        {
                            key = new StringBuffer ().append (account.getId ())
                                    .append ("#")
                                    .append (key).toString ();
                            // Any code other than 200 takes the removeEntry path that posts a
                            // system message into a conversation. Code 200 only removes the entry.
                            if (current.getStatusCode () != 200)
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
                        applyDeletions (current,
                                          current.getDeleted (),
                                          account);

                        Message request = newMessage (1042,
                                                  account);
                        request.setFullRequest (true);
                        request.setLists ((Vector)null,
                                           account.getScreenName ());
                        request.setAvatarRequest (true);
                        enqueue (request);
                        account.pendingRequests++;
                        return;
                    }
                case 1557:
                    {
                        // A pending group refresh is sent before the message is stored, and a
                        // showing alert is dismissed.
                        if (this.m_Connection.pendingRefresh)
                        {
                            refreshGroups (account);
                            this.m_Connection.pendingRefresh = false;
                            AlertManager alert = AlertManager.getInstance ();
                            if (AlertManager.isShowing ())
                            {
                                alert.dismiss ();
                            }
                        }
                        Message message = current;
                        String contact = current.getSender ();
                        if (!Util.isEmptyText (contact))
                        {
                            // The sender is normalized and lower-cased before it is used as the
                            // conversation and contact key.
                            contact = Message.normalize (contact).toLowerCase ();
                        }

                        ConversationList conversations = account.getConversations ();
                        // Only messages whose direction is not 1 are stored and may trigger a
                        // receipt request.
                        if (message.getDirection () != 1)
                        {
                            conversations.addMessage (contact,
                                                       message.getText (),
                                                       true,
                                                       message.contentType,
                                                       null,
                                                       message.getTimestamp ());
                            this.m_Connection.onNewMessage ();
                            Contact current_contact = account.getContactList (false).findContact (contact);
                            if ((current_contact != null) && (current_contact.receiptsEnabled ()))
                            {
                                // No receipt request is sent for a message from the account's own
                                // screen name.
                                if (!account.getScreenName ().equals (contact))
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
                    if (account.fileTransfers)
                    {
                        String key = current.getTransferId ();
                        // Only the first transfer with a given key is remembered; later ones with
                        // the same key are ignored.
                        if (key != null)
                        {
                            key = new StringBuffer ().append (account.getId ()).append ("#").append (key).toString ();
                            rememberEntry (key, current.getText (), current.getFileSize ());
                        }
                    }
                    return;
                case 1826:
                    // Net zero again: the finished 1826 is replaced by the 1040 sent here.
                    account.pendingRequests--;
                    sendMessage (1040, account);
                    account.pendingRequests++;
                    return;
                case 2570:
                    if (current.category == 90)
                    {
                        // Category 90 messages are queued as alerts without the duplicate check
                        // used for 1049.
                        m_Alerts.addElement (current);
                    }
                    return;
                case 3007:
                    if ((current.offlineMessages != null) && (current.offlineMessages.size () > 0))
                    {
                        for (int i = 0; i < current.offlineMessages.size (); i++)
                        {
                            ConversationList conversations = account.getConversations ();
                            OfflineMessage status = (OfflineMessage)current.offlineMessages.elementAt (i);
                            conversations.addMessage (status.getSender (), status.getBody (), true, "text/plain", null, null);
                        }
                        // The vector is emptied after use so handling the same message again adds
                        // nothing twice.
                        current.offlineMessages.removeAllElements ();
                    }
                    if (current.contactUpdates.size () > 0)
                    {
                        applyContacts (current, current.contactUpdates);
                        RosterView.refreshAll ();
                        account.getContactList (false).refresh ();
                    }
                    if ((current.requests != null) && (current.requests.size () > 0))
                    {
                        for (int i = 0; i < current.requests.size (); i++)
                        {
                            Message currentChange = (SyncMessage)current.requests.elementAt (i);
                            String imAlert = currentChange.getSender ();
                            if (imAlert != null)
                            {
                                boolean alert = true;
                                for (int k = 0; k < m_Alerts.size (); k++)
                                {
                                    Message m = (Message)m_Alerts.elementAt (k);
                                    if (m != null)
                                    {
                                        if (StringUtil.equalsIgnoreCase (m.getSender (), imAlert))
                                        {
                                            if (m.getAccount ().matches (currentChange.getAccount ().getId ()))
                                            {
                                                alert = false;
                                                break;
                                            }
                                        }
                                    }
                                }
                                Contact contact = account.getContactList (false).findContact (imAlert);
                                // A sender already in the contact list gets a notification instead
                                // of a queued alert.
                                if (contact != null)
                                {
                                    notifyContacts (true,
                                                        imAlert,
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
                                String requester = currentChange.getRequester ();
                                Contact contact = account.getContactList (false).findContact (requester);
                                if (contact != null)
                                {
                                    account.getContactList (false);
                                    String ufn = ContactList.getDisplayName (contact);
                                    this.m_Connection.updateDisplayName (requester, ufn, true);
                                }
                            }
                        }
                        // Emptied after use, as with the offline messages above.
                        current.requests.removeAllElements ();
                    }
                    return;
                default:
                    return;
            }
            // Reached only by 1042 and 1051. A deferred group update is sent once, and the flag is
            // cleared.
            if ((account.deferredSync) && (account.syncPending))
            {
                sendGroupUpdate (account.getContactList (false).getGroupIds (), "", account);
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
                ContactList list = account.getContactList (false);
                list.sortGroups ();
            }
            account.getContactList (false).refresh ();
        }
        catch (Exception ex)
        {
        }
    }

    public final void enqueue (Message message)
    {
        // The lock object is local, so no other thread can ever notify it. wait serves only as a
        // 250 ms pause between offers.
        Object lock = new Object ();
        synchronized (lock)
        {
            // Blocks the calling thread, including the dispatcher thread itself, until the queue
            // accepts the message. Interrupts are ignored and the loop keeps offering.
            while (!this.m_queue.offer (message))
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
     * Returns true when the message should go on to handleMessage: codes 200 and 201, plus the
     * listed failures that return true, such as 1557, or a failed 1042. False means the failure
     * was dealt with here. run() then lowers the account's pending request count for every type
     * except 1557, 1559 and 33.
     */
    private boolean handleFailure (Message current)
    {
        if (current == null)
        {
            return false;
        }
        Account account = current.getAccount ();
        byte accountStatus = account.getStatus ();
        boolean valid = false;
        int status = current.getStatusCode ();
        AlertManager alert = AlertManager.getInstance ();
        switch (status)
        {
            case 200:
            case 201:
                valid = true;
                break;
            default:
                // Background messages with any code below 600, negative ones included, fail
                // quietly with no alert and no disconnect.
                if ((current.isBackground ()) && (status < 600))
                {
                    valid = false;
                    break;
                }
                switch (status)
                {
                    // -12 fails with no alert and no state change.
                    case -12:
                        return false;
                    case -10:
                    case 500:
                    case 503:
                        {
                            int level = 500;
                            this.m_StatusNotifier.setStatus (null,
                                                          account);

                            // Below status 9, or for a 287 message, the account is disconnected
                            // and the error is shown at level -11 instead of 500.
                            if ((accountStatus < 9) || (current.getType () == 287))
                            {
                                this.m_Connection.handleDisconnect (account);
                                level = -11;
                            }
                            // Types 1557 and 1545 skip the error and cleanup here and are passed
                            // to handleMessage as if they had succeeded.
                            if ((current.getType () != 1557) &&
                                    (current.getType () != 1545))
                            {
                                if (current.getSubType () == 2)
                                {
                                    account.getContactList (false).removeContact (
                                            current.getGroupName (),
                                            current.getContactName ());
                                }
                                else if ((current.getSubType () == 4) &&
                                        (current.getType () == 1032))
                                {
                                    account.getContactList (false).removeGroup (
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
                        this.m_StatusNotifier.setStatus ("534", account);
                        // With no retries left the local copy of the status is treated as 1, which
                        // takes the disconnect branch below. The account's own status is not
                        // changed here.
                        if (account.getRetryCount () == 0)
                        {
                            accountStatus = 1;
                        }
                        if (accountStatus >= 9)
                        {
                            switch (current.getType ())
                            {
                                // These types go on to handleMessage; only the status text "534"
                                // set above shows the failure.
                                case 33:
                                case 1545:
                                case 1554:
                                case 1557:
                                    return true;
                                case 1052:
                                    // The status change failed, so the account falls back to its
                                    // last confirmed status.
                                    account.setStatus (account.getConfirmedStatus ());
                                    break;
                                default:
                                    break;
                            }
                            showError (status, "478", 500, account);
                            ContactList list = account.getContactList (false);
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
                            this.m_StatusNotifier.setStatus (null, account);
                        }
                        else
                        {
                            // wait until the contact screen is shown again
                            do
                            {
                                // Polls every 100 ms on the dispatcher thread. No other queued
                                // message is processed, and no ping or account check runs, until
                                // the contact screen is current.
                                try
                                {
                                    Thread.sleep (100);
                                }
                                catch (Exception ex)
                                {
                                }
                            }
                            while (this.m_Connection.display.getCurrent () != this.m_Connection.contactScreen);
                            this.m_Connection.handleDisconnect (account);
                            showError (status, "463", -11, account);
                        }
                        return false;
                    case -1:
                    case 455:
                    case 600:
                    case 601:
                    case 604:
                        this.m_Connection.handleDisconnect (account);
                        // Queued messages for the account are dropped right after the disconnect,
                        // so none of them is sent afterwards.
                        this.m_queue.removeMessagesFor (current.getAccount ());
                        showError (status,
                               TextUtil.replace (this.m_Connection.getText (TextKeys.SESSION_EXPIRED,
                                                                   account),
                                               "%U",
                                               account.getLoginName ()),
                               600,
                               account);
                        if (current.getType () == 1557)
                        {
                            return true;
                        }
                        return false;
                    case 401:
                        // With loginType 1 a 401 is handled as success. For other login types it
                        // falls through to the per-type handling below.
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

                        // Only accounts at status 3 or lower are disconnected on 504; higher ones
                        // keep their session.
                        if (account.getStatus () <= 3)
                        {
                            this.m_Connection.handleDisconnect (account);
                        }
                        return false;
                    case 516:
                        switch (current.getType ())
                        {
                            case 285:
                                this.m_queue.removeMessagesFor (account);
                                this.m_Connection.handleDisconnect (account);
                                // falls through
                            case 1046:
                                if (current.getSubType () == 2)
                                {
                                    account.getContactList (false).removeContact (
                                            current.getGroupName (),
                                            current.getContactName ());
                                }
                                showError (status,
                                       new StringBuffer (this.m_Connection.getText (TextKeys.ADD_FAILED,
                                                account)).toString (),
                                       516,
                                       account);
                                break;
                            default:
                                // While a TextBox is the current screen this error is dropped, not
                                // shown later.
                                if (!(this.m_Connection.display.getCurrent () instanceof TextBox))
                                {
                                    StringBuffer text = new StringBuffer (this.m_Connection.resources.getString (458));
                                    String statusStr = this.m_Connection.resources.getString (465);

                                    String cut_off = getStatusText (status,
                                            account);
                                    if (cut_off != null)
                                    {
                                        statusStr = cut_off;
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
                            // For subtypes other than 2 and 6 the alert is shown with an empty
                            // code.
                            String code = "";
                            if (current.getSubType () == 2)
                            {
                                account.getContactList (false).removeContact (current.
                                                               getGroupName (),
                                                               current.getContactName ());

                                code = this.m_Connection.getText (TextKeys.CONTACT_EXISTS,
                                                                 account);
                            }
                            else if (current.getSubType () == 6)
                            {
                                code = "463";
                            }
                            alert.show (code,
                                         2147483647L,
                                         200);
                            alert.setParameters (Util.pairStrings (new String[]{"%U"},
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
                            Contact contactInfo = account.getContactList (false).findContact (current.getContactName ());
                            if (contactInfo != null)
                            {
                                // The contact is removed from the group it is actually found in,
                                // not from a group named by the message.
                                account.getContactList (false).removeContact (contactInfo.group.id, current.getContactName ());
                            }
                            showError (current.getStatusCode (),
                                   current.errorText,
                                   500,
                                   account);

                            return false;
                        }
                    default:
                        break;
                }
                // Codes not returned above end here, including 401 with another login type: the
                // message counts as failed unless its type branch below sets valid.
                valid = false;
                StringBuffer msg = new StringBuffer ("458");
                switch (current.getType ())
                {
                    case 285:
                        {
                            String prefix = "";
                            String text;
                            // Codes 409 and 531 on sign-in are shown as an invalid login, and a
                            // saved token is cleared so the next sign-in does not send it again.
                            if ((status != 409) && (status != 531))
                            {
                                text = new StringBuffer ().append (prefix).append (getErrorText (current)).toString ();
                            }
                            else
                            {
                                text = new StringBuffer ().append (prefix).append (this.m_Connection.getText (TextKeys.INVALID_LOGIN, account)).toString ();
                                if ((account.matches ("aim")) || (account.matches ("icq")))
                                {
                                    account.badPassword = true;
                                }
                                if (account.hasSavedLogin)
                                {
                                    account.getLoginStore ().getEntry (account.getLoginStore ().getSelectedIndex ()).setToken (null);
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
                            String[][] parameters2 =
                                Util.pairStrings ((new String[]
                                                 {
                                                     "%A",
                                                     "%A"
                                                 }), (new String[]
                                                      {
                                                          " ", text
                                                      }));
                            alert.show (msg.toString (),
                                         3000L,
                                         500);
                            alert.setParameters (parameters2);
                            valid = false;
                            break;
                        }
                    case 299:
                        showError (current.getStatusCode (),
                               current.errorText,
                               500,
                               account);
                        break;
                    case 1032:
                        {
                            // The count is lowered here and again in run() when this returns
                            // false. run() clamps it at 0.
                            account.pendingRequests--;
                            String[][] parameters2 = Util.pairStrings ((new String[]
                                                           {
                                                               "%A",
                                                               "%A"
                                                           }), (new String[]
                                                                {
                                                                    " ",
                                                                    "445"
                                                                }));
                            alert.show (msg.toString (),
                                         3000L,
                                         200);
                            alert.setParameters (parameters2);
                            String text;
                            if (!Util.isEmptyText (
                                        text = current.getGroupName ()))
                            {
                                account.getContactList (false).removeGroup (text);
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
                            String imacc = null;
                            // For subtype 2 the contact that was added locally is taken out again.
                            // With a non-empty error text the alert switches to key "486", with
                            // the contact name as %U.
                            if (current.getSubType () == 2)
                            {
                                account.getContactList (false).removeContact (
                                        current.getGroupName (),
                                        current.getContactName ());

                                imacc = current.getContactName ();
                                if (!Util.isEmptyText (text))
                                {
                                    imAlert = "486";
                                }
                                else
                                {
                                    text = this.m_Connection.getText (TextKeys.ADD_FAILED,
                                            account);
                                }
                            }
                            String[][] parms2;
                            if (!Util.isEmptyText (imAlert))
                            {
                                parms2 = Util.pairStrings (new String[]{"%A", "%A", "%U"},
                                                new String[]{" ", imAlert, imacc});
                            }
                            else
                            {
                                parms2 = Util.pairStrings (new String[]{"%A", "%A"},
                                                new String[]{" ", text});
                            }
                            alert.show (msg.toString (),
                                         2147483647L,
                                         500);
                            alert.setParameters (parms2);
                            valid = false;
                            if (status == 402)
                            {
                                this.m_StatusNotifier.setStatus (null,
                                                              account);
                            }
                            break;
                        }
                    case 1042:
                        {
                            ContactList list = account.getContactList (false);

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

                            this.m_StatusNotifier.setStatus ("531",
                                                          account);
                            // A failed 1042 still counts as valid: groups are collapsed and avatar
                            // flags cleared here, and handleMessage then runs for it.
                            valid = true;
                            clearAvatarPending (current);
                            break;
                        }
                    case 1052:
                        {
                            String[][] parameters = Util.pairStrings (new String[]{"%A", "%A"}, new String[]{" ",
                                                                                       "476"
                                                                                      });
                            alert.show (msg.toString (),
                                         2147483647L,
                                         500);
                            alert.setParameters (parameters);
                            account.setStatus (account.getConfirmedStatus ());
                            this.m_StatusNotifier.setStatus (null,
                                                          account);

                            this.m_Connection.listChanged = true;
                            valid = false;
                            break;
                        }
                    case 1053:
                        valid = false;
                        break;
                    case 1545:
                        showError (current.getStatusCode (),
                               current.errorText,
                               500,
                               account);
                        break;
                    case 1557:
                        valid = true;
                        break;
                    case 1559:
                        if (!(this.m_Connection.display.getCurrent () instanceof TextBox))
                        {
                            String text = "465";
                            String cut_off = getStatusText (status,
                                    account);
                            if (cut_off != null)
                            {
                                text = cut_off;
                            }

                            String[][] parameters2 = Util.pairStrings ((new String[]
                                    {
                                        "%A", "%A"
                                    }), (new String[]
                                         {
                                             " ", text
                                         }));
                            alert.show (msg.toString (),
                                         2147483647L,
                                         500);
                            alert.setParameters (parameters2);
                        }
                        valid = false;
                        break;
                    default:
                        {
                            String text = getErrorText (current);
                            String[][] parameters3 =
                                Util.pairStrings ((new String[]
                                                 {
                                                     "%A",
                                                     "%A"
                                                 }), (new String[]
                                                      {
                                                          " ", text
                                                      }));
                            alert.show (msg.toString (),
                                         2147483647L,
                                         500);
                            alert.setParameters (parameters3);
                            valid = false;
                            break;
                        }
                }
        }
        return valid;
    }

    private void applyIncomingMessage (Message current)
    {
        Account account = current.getAccount ();
        String imAlert = current.getContactName ();
        boolean isAuto = current.isAccepted ();
        ContactList list = account.getContactList (false);
        this.m_Connection.listChanged = true;
        boolean safari = account.matches ("msn");
        if (imAlert != null)
        {
            // A single contact that was not accepted also gets a background request. A message
            // without a contact name marks each listed contact as accepted instead.
            if (!isAuto)
            {
                sendRequestDefault (null,
                                      imAlert,
                                      account,
                                      true);
            }

            list.setContactState (imAlert, isAuto, safari);
        }
        else
        {
            Vector folders;
            if ((folders = current.getContacts ()) != null)
            {
                for (int i = 0; i < folders.size (); i++)
                {
                    list.setContactState ((String)folders.elementAt (i), true,
                                 safari);
                }
            }
        }
        ChatScreen contactCanvas;
        if (((contactCanvas = this.m_Connection.getOpenChatScreen ()) != null) &&
                (account == contactCanvas.account))
        {
            refreshChat ();
        }
    }

    private void refreshChat ()
    {
        ChatScreen contactCanvas;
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
     * Subtype 1 sets a group's members. On the first load (list version 0) it also starts list
     * sync, deletion sync, online status and the status message. Avatar loading follows whenever
     * avatars are enabled.
     */
    private void processDelivery (Message deliverySequence)
    {
        Account from = deliverySequence.getAccount ();
        ContactList list = from.getContactList (false);
        switch (deliverySequence.getSubType ())
        {
            case 1:
                {
                    Vector folders = deliverySequence.getFolders ();
                    Vector contacts = deliverySequence.getMembers ();
                    Message.normalizeAll (folders);
                    String cut_off = deliverySequence.getGroupName ();
                    cut_off = Message.normalizeGroup (cut_off);

                    list.getGroup (cut_off);

                    folders.size ();
                    int listVersion = from.getListVersion ();

                    String comment;
                    if (!Util.isEmptyText (comment =
                                             deliverySequence.getComment ()))
                    {
                        list.setGroupComment (cut_off,
                                     comment);
                    }

                    list.setGroupMembers (cut_off,
                                 folders,
                                 contacts);

                    // listVersion was read before setGroupMembers, so this test sees the value
                    // from before this update.
                    if (listVersion == 0)
                    {
                        if (!from.matches ("ovi"))
                        {
                            Vector l = list.getGroupIds ();
                            // Whenever the full group request is sent from here, syncPending is
                            // set.
                            if (!from.deferredSync)
                            {
                                sendRequest (l,
                                             "",
                                             from);

                                from.syncPending = true;
                            }
                            else if ((from.matches ("aim")) ||
                                     (from.matches ("icq")) ||
                                     (Controller.usesStatusText (from)))
                            {
                                if (from.deferredSync)
                                {
                                    sendGroupUpdate (
                                                from.getContactList (false).getGroupIds (), "", from);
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
                        // The 1547 request counts as one outstanding request.
                        if ((from.getConnectionType () != 0) && (from.syncDeletions))
                        {
                            sendMessage (1547, from);
                            from.pendingRequests++;
                        }

                        this.m_Connection.onListLoaded ();
                        from.listLoaded = true;
                        Vector enabledUsers;
                        if (((enabledUsers = list.getGroupIds ()) != null) && (enabledUsers.size () > 0))
                        {
                            for (int i = 0; i < enabledUsers.size (); i++)
                            {
                                ContactGroup enabledUser = list.getGroup (enabledUsers.elementAt (i).toString ());
                                // Each group is expanded unless collapseGroups is set, and
                                // groupsOpen follows the same setting.
                                enabledUser.setExpanded (!from.collapseGroups);

                                from.groupsOpen = !from.collapseGroups;
                            }
                        }
                        if (Controller.getInstance ().contactScreen != null)
                        {
                            Controller.getInstance ().contactScreen.
                            setTitle (Layout.defaultTitle);
                            Controller.getInstance ().contactScreen.repaintList ();
                        }
                        if (from.matches ("aim"))
                        {
                            if (from.hasLogin ())
                            {
                                from.loginStore.select (from.loginStore.getSelectedIndex ());
                            }

                            from.onListReceived ();
                            Controller.saveAccount (from);
                        }
                        // Status becomes 9, or 12 when invisible, and is also confirmed.
                        applyOnlineStatus (from, false);
                        if (((from.matches ("ovi")) || (from.matches ("gta")) || (Controller.usesStatusText (from)) || (from.matches ("msn"))))
                        {
                            String signon = from.getStatusMessage ();
                            if (signon == null)
                            {
                                signon = "";
                            }
                            // The status message is sent only if non-empty; a null message counts
                            // as empty.
                            if (!Util.isEmptyText (signon))
                            {
                                Message message = createStatusMessage (from.getStatus (), from);
                                message.setStatusMessage (signon, false);
                                if (from.matches ("msn"))
                                {
                                    message.setPersonal (true);
                                }
                                enqueue (message);
                            }
                        }
                    }
                    if (from.avatarsEnabled)
                    {
                        if (this.m_Connection.useFileStorage)
                        {
                            Controller.getInstance ().loadStoredAvatars (from);
                        }
                        else
                        {
                            Controller.getInstance ().loadAvatars (from);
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
                    String member = Message.normalize (deliverySequence.getContactName ());

                    // The normalized name is used as both name and alias.
                    list.addMember (deliverySequence.getGroupName (),
                                 member,
                                 member,
                                 0);

                    if (!from.matches ("ovi"))
                    {
                        sendRequest (null,
                                          member,
                                          from);
                    }

                    String user = member;
                    boolean notify = true;

                    if (AlertManager.isShowing ())
                    {
                        // No added-contact alert is shown over a showing alert of type 1047 or
                        // 1004, the types checkAlert and showAuthorizationRequest use.
                        if ((this.m_Alert.getType () == 1047) ||
                                (this.m_Alert.getType () == 1004))
                        {
                            notify = false;
                        }
                    }
                    if (notify)
                    {
                        AlertManager alert;
                        (alert = AlertManager.getInstance ()).showMode ("487",
                                                 3000L,
                                                 200,
                                                 0);
                        alert.setParameters (Util.pairStrings (new String[]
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
                    Message.normalizeAll (members = deliverySequence.getRejected ());
                    int stop = members.size ();
                    StringBuffer rejected = new StringBuffer ();
                    for (int i = 0; i < stop; i++)
                    {
                        // Names are joined with a trailing space each: "a" and "b" give "a b ".
                        rejected.append ((String)members.elementAt (i)).append (" ");
                    }
                    AlertManager.getInstance ().showMode ("504",
                                 3000L,
                                 200,
                                 0);
                    this.m_Alert.setParameters (Util.pairStrings (new String[]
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

    public final boolean refreshGroups (Account account)
    {
        return sendPending (account, false);
    }

    /**
     * All group ids of the account go out in one request, and with groupsOpen every group is
     * expanded first. Returns false when the account has no groups.
     */
    private boolean sendPending (Account account, boolean background)
    {
        boolean result = false;
        ContactList list = account.getContactList (false);
        Vector contacts;
        if ((contacts = list.getGroupIds ()) != null)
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

    public final boolean sendFor (Account account, String group)
    {
        boolean result = false;
        ContactList list = account.getContactList (false);
        Vector contacts = list.getGroupIds ();
        Vector forContacts = new Vector ();
        ContactGroup forFolder =
            list.getGroup (group);

        int contactIndex = -1;
        // Returns false when the group is not among the account's group ids.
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

    private void applyUpdates (Account account, Vector updates)
    {
        ContactList list = account.getContactList (false);
        if ((updates != null) && (updates.size () != 0))
        {
            list.setGroups (updates);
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
                String myusername = Controller.getInstance ().getText (TextKeys.USERNAME,
                                                                       account);
                list.addSelf (account.getOwnContactId (),
                             myusername,
                             true);
            }
            // Only at status 3 is one 1046 per group enqueued and counted.
            for (int i = 0; i < updates.size (); i++)
            {
                if (account.getStatus () == 3)
                {
                    Message message = newMessage (1046,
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
     * Enqueues a 1042 only if at least one of the three lists is non-empty. Unlike sendGroupUpdate
     * it does not change pendingRequests. Background requests leave the status line alone.
     */
    private boolean sendRequestWithLists (Vector addList, String dropList, Vector delList, Account account, boolean background)
    {
        boolean result = false;
        if (((addList != null) && (addList.size () > 0)) || ((dropList != null) && (dropList.length () > 0)) || ((delList != null) && (delList.size () > 0)))
        {
            if (!background)
            {
                this.m_StatusNotifier.setStatus (this.m_Connection.getText (TextKeys.UPDATING_LIST, account), account);
            }
            Message request = newMessage (1042, account);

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
     * Enqueues only when there is a user or a group name, and counts one outstanding request.
     */
    public final void sendGroupUpdate (Vector users, String groupName, Account account)
    {
        if (((users != null) && (users.size () > 0)) || ((groupName != null) && (groupName.length () > 0)))
        {
            this.m_StatusNotifier.setStatus ("673", account);
            Message request = newMessage (1053, account);
            request.setLists (users, groupName);
            enqueue (request);

            account.pendingRequests++;
        }
    }

    public final void sendFileResponse (String type, String data, String categoryId, Account account, boolean display)
    {
        Message signal = newMessage (1559, account);

        signal.setTransfer (type,
                                     categoryId,
                                     null,
                                     null,
                                     data,
                                     null,
                                     null);
        enqueue (signal);
        // Sending a file response at status 10 also switches such accounts to status 9.
        if ((account.matches ("aim")) && (account.getStatus () == 10))
        {
            setStatus (9,
                   account);
        }
    }

    private void checkAlert (Message request)
    {
        String sender = Message.normalize (request.getSender ());
        // With an empty sender the gate reopens and the request stays at the head of m_Alerts.
        if (Util.isEmptyText (sender))
        {
            this.m_Connection.setAlertReady (true);
            return;
        }
        Account account = request.getAccount ();
        if ((account.blockedUsers != null) && (account.blockedUsers.containsKey (sender)))
        {
            m_Alerts.removeElement (request);
            return;
        }
        if (account.blockPatterns != null)
        {
            for (int i = 0; i < account.blockPatterns.size (); i++)
            {
                if (Util.matchesText ((String)account.blockPatterns.elementAt (i), sender))
                {
                    m_Alerts.removeElement (request);
                    this.m_Connection.setAlertReady (true);
                    return;
                }
            }
        }
        if (TextUtil.findResource (Settings.contactAlertSound) == null)
        {
            Controller.loadSounds ();
        }
        this.m_Alert.setSound (Settings.contactAlertSound, Settings.contactAlertVolume);
        String alertStr = "643";
        if ((Controller.soundEnabled) && (m_DemoAlertReceived) && (Controller.alertEnabled))
        {
            TextUtil.mediaType = "mid";
            FileStore.playAlert (account.getId (), "/contactAlert");
        }
        m_DemoAlertReceived = true;
        // When the controller is busy, the request is handed to it instead of being shown as an
        // alert.
        if (Controller.isBusy ())
        {
            this.m_Connection.showContactRequest (request);
            return;
        }
        this.m_Alert.showRequest (alertStr, 2147483647L, 1047, 1, request);
        this.m_Alert.setParameters (Util.pairStrings (new String[]{"%U"}, new String[]{sender}));
    }

    protected final void showAuthorizationRequest (Message request)
    {
        String sender = Message.normalize (request.getSender ());
        Account account = request.getAccount ();
        if ((!account.matches ("yah")) && (!account.matches ("msn")))
        {
            m_Alerts.removeElement (request);
            AlertManager alert;
            (alert = AlertManager.getInstance ()).setSound (Settings.authAlertSound, Settings.authAlertVolume);
            // The request text is taken for the current account, not for the request's account.
            alert.showRequest (this.m_Connection.getText (TextKeys.AUTH_REQUEST, this.m_Connection.currentAccount), 2147483647L, 1004, 1, request);
            alert.setParameters (Util.pairStrings (new String[]{"%U"}, new String[]{sender}));
            return;
        }
        this.m_Connection.showAuthRequest (sender, request);
        m_Alerts.removeElement (request);
    }

    public final void notifyContacts (boolean typing, String username, Account account)
    {
        Message message;
        // Protocol 13 uses type 1031, every other protocol 1050.
        if (account.protocol == 13)
        {
            message = newMessage (1031,
                                      account);
        }
        else
        {
            message = newMessage (1050,
                                      account);
        }
        message.setNotification (typing, username);
        enqueue (message);
    }

    public final void removeAlert (Message alert)
    {
        m_Alerts.removeElement (alert);
        this.m_Connection.setAlertReady (true);
    }

    public static void cancelPendingFor (Account account)
    {
        if (m_Alerts == null)
        {
            return;
        }
        int size = m_Alerts.size ();
        // Walks backwards so removeElementAt does not shift entries not yet visited. Entries are
        // matched by login name, not by account object.
        for (int i = size - 1; i >= 0; i--)
        {
            Message message = (Message)m_Alerts.elementAt (i);
            if (message != null)
            {
                Account oscarAccount = message.getAccount ();
                if (oscarAccount.getLoginName ().equals (account.getLoginName ()))
                {
                    m_Alerts.removeElementAt (i);
                }
            }
        }
    }

    /**
     * Returns 4 when the sign-in message was enqueued, and 0 when the account is not at status 1.
     */
    public final byte signIn (String username, byte[] cookie, Account account)
    {
        account.avatarLoaded = false;
        this.m_StatusNotifier.setStatus (this.m_Connection.getText (TextKeys.SIGNING_IN,
                account),
                account);

        int statusId = account.getStatus ();
        if (statusId >= 9)
        {
            return 0;
        }
        if (statusId != 1)
        {
            return 0;
        }
        Message message = newMessage (285,
                account);
        message.devKey = App.resources.getKey (250);
        message.clientKey = App.resources.getKey (251);
        App.ensureInstance ();

        String altKey = App.getMidlet ().
                             getAppProperty ("AOL_KEY_2");
        // A non-empty application property, when present, replaces the client key taken from
        // resources.
        if ((altKey != null) && (altKey.length () > 0))
        {
            message.clientKey = altKey;
        }

        String userId = account.getId ();
        // Integer.parseInt throws NumberFormatException if the stored property is not a number,
        // and nothing here catches it.
        message.setLogin (account.loginType,
                             username,
                             cookie,
                             Integer.parseInt (FileStore.getProperty (287,
                this.m_Connection.getServiceName (account))), userId);

        // Status 3 is set before enqueueing. Case 285 in handleMessage acts on the reply only at
        // this status.
        account.setStatus ((byte)3);
        if (account.hasSavedLogin)
        {
            String mid = account.loginStore.getEntry (account.loginStore.getSelectedIndex ()).getToken ();
            // An empty stored token selects login mode 9; a stored token selects mode 10 and is
            // sent along.
            if (Util.isEmptyText (mid))
            {
                message.setLoginMode ((byte)9);
            }
            else
            {
                message.setLoginMode ((byte)10);
                message.setLoginToken (mid);
            }
        }
        enqueue (message);
        account.pendingRequests++;

        return 4;
    }

    public final void setStatus (int status, Account account)
    {
        // The local status changes before the 1052 message is sent, so the list shows it at once.
        // A failed 1052 reverts to the confirmed status.
        account.setStatus ((byte)status);
        this.m_Connection.listChanged = true;
        Message deferral = createStatusMessage (status,
                                                           account);
        if ((account.matches ("msn")) || (account.matches ("ovi")) || (Controller.usesStatusText (account)))
        {
            String signon = account.getStatusMessage ();
            if (signon == null)
            {
                signon = "";
            }

            deferral.setStatusMessage (signon, false);
        }

        enqueue (deferral);
    }

    public final Message createStatusMessage (int status, Account account)
    {
        Message deferral = newMessage (1052,
                                      account);
        deferral.setNewStatus (status);
        return deferral;
    }

    public final void sendMessage (int id,
                                    Account account)
    {
        enqueue (newMessage (id,
                                  account));
    }

    public static void resetStatus (Account account)
    {
        applyOnlineStatus (account, false);
    }

    /**
     * With rescindLinger the status is only computed: 9, or 12 for an invisible account. Otherwise
     * it is also applied and confirmed.
     */
    public static int applyOnlineStatus (Account account,
                             boolean rescindLinger)
    {
        int status = 9;
        if (account.invisible)
        {
            status = 12;
        }
        if (!rescindLinger)
        {
            account.setStatus ((byte)status);

            account.setConfirmedStatus ((byte)status);
        }
        return status;
    }

    public final void setPaused (boolean b)
    {
        this.m_Paused = b;
    }

    private void showError (int errorCode, String message, int level, Account account)
    {
        AlertManager alert = AlertManager.getInstance ();
        String parameter = getStatusText (errorCode, account);

        // The status text for the code is used if it resolves. If it is empty or its resource
        // reads "NA", the passed message is used, and a placeholder becomes "478".
        int lookupKey = Util.lookupStringId (parameter);
        String lookedUp = parameter;
        if (lookupKey != -1)
        {
            lookedUp = App.resources.getString (lookupKey);
        }
        if (Util.isEmptyText (parameter) || (lookedUp.equals ("NA")))
        {
            parameter = message;
        }
        if (Util.isPlaceholder (parameter))
        {
            parameter = "478";
        }

        // The code is appended in parentheses; for 504 the last part is "504)".
        String[][] parameters =
        Util.pairStrings (new String[]
        {
            "%A", "%A", "%A", "%A"
        }, new String[]
        {
            parameter, " (", "499", new StringBuffer ().append (errorCode).append (")").toString ()
        });

        alert.show ("",
                     2147483647L,
                     level);
        alert.setParameters (parameters);
    }

    private static String getErrorText (Message current)
    {
        String result = null;
        // An empty error text falls back to "478".
        if (Util.isEmptyText (current.errorText))
        {
            result = "478";
        }
        else
        {
            result = current.errorText;
        }
        return result;
    }

    private Message newMessage (int sequenceType, Account account)
    {
        // The message is built for the account's connection type and then bound to the account.
        Message sequence = MessageQueue.createSequenceOfType (sequenceType, account.getConnectionType (), account);
        sequence.setAccount (account);
        return sequence;
    }

    private static void applyDeletions (Message m, Vector forward, Account account)
    {
        if ((forward != null) && (forward.size () > 0))
        {
            ContactList list = account.getContactList (false);
            boolean safari = account.matches ("msn");

            for (int i = 0; i < forward.size (); i++)
            {
                String member = (String)forward.elementAt (i);
                list.setContactState (Message.normalize (member), true, safari);
            }
        }
    }

    private void rememberEntry (String key, String bytes, String size)
    {
        if (this.m_FileTransfers == null)
        {
            this.m_FileTransfers = new Hashtable ();
        }
        if (!this.m_FileTransfers.containsKey (key))
        {
            // Stored as "<text>#<size>#<millis>"; for "a", "b" at 12345 the value is "a#b#12345".
            // A key that is already present keeps its first value.
            StringBuffer transfer = new StringBuffer (bytes);
            transfer.append ("#").append (size).append ("#").append (
                    System.currentTimeMillis ());
            this.m_FileTransfers.put (key, transfer.toString ());
        }
    }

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
            // The time is the part after the last '#'.
            long sentTime = Long.parseLong (sent);
            transfer.substring (index);
            // Entries 300000 ms old or more are removed without a conversation message.
            if (time - sentTime >= m_staleEntryInterval)
            {
                removeEntry (key, false);
            }
        }
    }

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
        if (this.m_FileTransfers.size () == 0)
        {
            this.m_FileTransfers = null;
        }
        if (success)
        {
            // Only the first three characters of the key are used for the account lookup. This
            // matches the account id only when the id is exactly three characters long.
            String username = key.substring (0, 3);
            Account oscarAccount = Controller.getInstance ().findAccount (username);

            // From "a#b#12345" the location becomes "a" and file becomes "b". The conversation is
            // found or created under the second field, and the message shows the first field,
            // truncated to half the screen width. The split uses the last '#', so only the first
            // field may contain '#'.
            String location = transfer.substring (0, transfer.lastIndexOf ('#'));
            int lastIndex = location.lastIndexOf ('#');
            String file = location.substring (lastIndex + 1);
            location = location.substring (0, lastIndex);

            Conversation conversationItem = oscarAccount.getConversations ().find (file);
            if (conversationItem == null)
            {
                conversationItem = oscarAccount.getConversations ().create (file);
            }

            String message = this.m_Connection.resources.getString (517);
            String fileTransferAlert = TextUtil.replace (message,
                                                    "%U",
                                                    Util.truncate (location, Layout.font, Layout.screenWidth / 2));
            ConversationList conversations;
            if ((conversations = oscarAccount.getConversations ()) != null)
            {
                conversations.open (conversationItem, true);
                conversationItem.addSystemMessage (fileTransferAlert, "/",
                                              oscarAccount);
                conversations.select (conversationItem);
                conversations.notifyChanged (conversationItem);
            }
        }
    }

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
            // The same three-character prefix as removeEntry is compared with the user name.
            String sn = key.substring (0, 3);
            if (Util.matchesText (username, sn))
            {
                this.m_FileTransfers.remove (key);
            }
        }
        if (this.m_FileTransfers.size () == 0)
        {
            this.m_FileTransfers = null;
        }
    }

    private String getStatusText (int statusCode, Account account)
    {
        String text = null;
        switch (statusCode)
        {
            case 600:
                text = this.m_Connection.getText (TextKeys.ERROR_600,
                                                 account);

                break;
            case 601:
                text = this.m_Connection.getText (TextKeys.ERROR_601,
                                                 account);

                break;
            case 604:
                text = this.m_Connection.getText (TextKeys.ERROR_604,
                                                 account);

                break;
            case 409:
                text = this.m_Connection.getText (TextKeys.ERROR_409,
                        account);

                break;
            case 431:
                text = this.m_Connection.getText (TextKeys.ERROR_431,
                                                 account);

                break;
            case 754:
                text = this.m_Connection.getText (TextKeys.ERROR_754,
                                                 account);

                break;
        }
        return text;
    }

    private void setAvatar (Account account, byte[] data)
    {
        Image buddyIcon =
        Image.createImage (data, 0, data.length);
        int w = buddyIcon.getWidth ();
        int h = buddyIcon.getHeight ();
        int max = this.m_Connection.resources.getInt (139, 10);
        // Scaled when either side exceeds resource int 139 (default 10), with that maximum passed
        // for both width and height.
        if ((w > max) || (h > max))
        {
            buddyIcon = Util.scaleImage (buddyIcon, max, max);
        }
        account.avatarImage = buddyIcon;
        account.avatarData = data;
        this.m_Connection.onAvatarChanged (account);
        // The status bar shows the new avatar only for the current account with both avatar
        // switches on and no file storage.
        if (account.matches (this.m_Connection.currentAccount.getId ()))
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

    private static void clearAvatarPending (Message current)
    {
        Account account = current.getAccount ();
        ContactList list;
        Contact contact;
        // Only avatar messages, for accounts with both avatar switches on, clear the contact's
        // pending flag.
        if ((current.isAvatar ()) && (account.avatarsEnabled))
        {
            if (account.showAvatars)
            {
                list = account.getContactList (false);
                if ((contact = list.findContact (current.getContactName ())) != null)
                {
                    contact.avatarPending = false;
                }
            }
        }
    }

    public static void scheduleAt (Account account)
    {
        long currentTime = System.currentTimeMillis ();
        // Next ping 90000 ms from now, the level-0 interval; the ping level itself is left as it
        // is.
        account.setNextPing (currentTime + handshakeIntervals[0]);
    }
}
