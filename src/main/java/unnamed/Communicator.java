/*
 * Drives the session lifecycle: the midlet's start, pause and destroy commands arrive through
 * commandAction and lead to reconnect, disconnect or cleanup. The static state field picks which
 * screen getView builds (login, connection progress or home), and close shows either a deferred
 * pending screen or that view. It owns the SMS transport and the session handler, opens the record
 * stores, and runs a low-priority poll thread that warns and then quits after the configured idle
 * time. The static instance and display let other classes show alerts and screens through the
 * static helpers.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class Communicator implements WvView, CommandListener, Runnable
{
    /**
     * Sender of the last message passed to notifyIncoming; the details command opens a dialog for
     * this address.
     */
    private static String currentAddress;
    // Screen state: 1 and 13 login, 4 and 17 connecting, 7 home, 11 dialog
    public static int state = 0;

    /**
     * Set at the end of initialize even when it threw, so reconnect never runs initialize a second
     * time.
     */
    private boolean initialized = false;

    public HomeScreen mainScreen = null;
    public static ItemScreen currentSession;
    public static Communicator instance;
    public static boolean restoring = false;


    private ItemListScreen progressForm;
    private int itemIndex = 0;

    private static Command exitCommand;
    private static Command okCommand;
    public static Command detailsCommand;
    public static Display display;
    public static Command retryCommand;

    public static Command confirmCommand;
    /**
     * Null until initialize and null again after cleanup; isIdle counts null as idle.
     */
    SmsTransport connection;
    public SessionHandler transport;
    /**
     * Filled by showScreen while SmsTransport.closing is set; close shows it once and then clears
     * it.
     */
    public static Displayable pendingScreen;
    /**
     * Set together with pendingScreen; the next back, ok or exit command calls notifyPaused
     * instead of closing, and commandAction then clears it.
     */
    public static boolean suppressAction;
    public static boolean firstRun = false;
    /**
     * Setting this to null is the stop signal that pollLoop checks.
     */
    private Thread pollThread;
    /**
     * Milliseconds of the last user activity; pollLoop measures idleness from it and may also
     * reset it.
     */
    private long lastActivity = System.currentTimeMillis();
    private Thread idleThread = null;

    public Communicator()
    {
        firstRun = false;
    }

    /**
     * The first call runs initialize. Later calls with no session token pick state 17 when flag
     * 124 is set and 1 otherwise, reopen the history store and show the view. close can turn 17
     * into 1, so the login below starts only if 17 survives.
     */
    public void reconnect()
    {
        if (!initialized)
            initialize();
        else
        {
            if (Config.isEmpty(transport.getSessionToken()))
                if (Config.readFlag((short) 124))
                {
                    state = 17;
                }
                else
                    state = 1;

            if (ContactListScreen.contacts != null)
                ContactListScreen.contacts.closeStore();
            // The previous store is closed first, so only one history store stays open.
            ContactListScreen.contacts = new RecordStoreList("HST" + Config.readInt((short) 106), Config.readInt((short) 16), Config.readInt((short) 18), false);
            close();
        }

        if (state == 17)
        {
            // State 4 marks a connection in progress; a failed start drops it back to 1 with a
            // logoff and the error alert.
            state = 4;
            transport.beginLogin(Config.readString((short) 102));

            if (!connection.tryStart())
            {
                state = 1;
                transport.logoff(true);
                showError(Strings.getString(19), null);
            }
        }

    }

    private void initialize()
    {
        try
        {
            instance = this;
            display = Display.getDisplay(IM.midlet);

            if (connection == null)
            {
                connection = new SmsTransport(this);
                transport = new SessionHandler(this, connection);
            }

            // Must run first, because exitCommand and retryCommand copy CommandManager.backCommand
            // and deleteCommand.
            CommandManager.initCommands();

            exitCommand = CommandManager.backCommand;
            okCommand = new Command(Strings.getString(57), Command.SCREEN, 2);
            detailsCommand = new Command(Strings.getString(63), Command.OK, 2);
            retryCommand = CommandManager.deleteCommand;
            confirmCommand = new Command(Strings.getString(58), Command.SCREEN, 1);

            // A session that can be reactivated goes straight to the home state 7 and sets
            // restoring.
            if (transport.activateSession())
            {
                state = 7;
                restoring = true;
            }
            else
            {
                if (Config.readFlag((short) 124))
                {
                    state = 17;
                }
                else
                    state = 1;
            }

            ContactListScreen.contacts = new RecordStoreList("HST" + Config.readInt((short) 106), Config.readInt((short) 16), Config.readInt((short) 18), false);
            MessageNotifier.openChatStore();

            // The entry store is created and allocated only while it is null.
            if (EntryStore.store == null)
            {
                EntryStore.store = new RecordStoreList("CNT", Config.readInt((short) 16), Config.readInt((short) 16), false);
                EntryStore.allocate();
            }

            close();

            // When the transport is ready, the connection is started right away; a failed start
            // logs off and shows the connection error, and a successful one may also send a
            // name-remove request for the current token on the alternate routes.
            if (transport.isReady())
            {
                if (!connection.tryStart())
                {
                    transport.logoff(true);

                    showError(Strings.getString(19), null);
                }
                else if (!Config.needsFallback() && (Config.isAltRoute() || Config.isRouteTwo()))
                {
                    transport.send(ServerRequest.ofNameRemove(transport.getSessionToken()), transport, 666, false);
                }
            }

            startPolling();
        }
        catch (Exception e)
        {
            // Dismiss value -2 makes showAlertFull add a clear command, so the error stays on
            // screen until the user dismisses it.
            showAlertFull(null, new StringBuffer().append("Error in OZCommunicator::init   ").append(e.toString()).toString(), null, AlertType.ERROR, -2, null);
        }

        initialized = true;
    }


    public void suspendGame()
    {
        if (IM.midlet != null)
            ((IM) IM.midlet).quit();
    }

    /**
     * Closes and drops the history store, then passes a null command and a null screen to the
     * midlet's own command listener.
     */
    public void exit() {
        ContactListScreen.contacts.closeStore();
        ContactListScreen.contacts = null;

        ((CommandListener) IM.midlet).commandAction(null, null);
    }

    /**
     * Handles pause: clears the display, resets the stores, asks the transport to stop and ends
     * the poll thread.
     */
    public void disconnect()
    {
        display.setCurrent(null);
        transport.resetStores();
        connection.requestStop();
        stopPolling();
    }

    /**
     * If the closing flag was set, it is cleared and both the connection and the poll thread are
     * restarted; otherwise the connection is restarted only while the session is not idle. Either
     * failure logs off and shows the connection error.
     */
    public void checkConnection()
    {
        boolean failed = false;

        if (SmsTransport.closing)
        {
            SmsTransport.closing = false;

            failed = !connection.tryStart();
            startPolling();
        }
        else if (!transport.isIdle())
        {
            failed = !connection.tryStart();
        }

        if (failed)
        {
            transport.logoff(true);
            showError(Strings.getString(19), null);
        }
    }

    /**
     * Must only be called when midlet is about to exit.
     */
    private void cleanup()
    {
        if (transport != null)
        {
            // A login left half done (active or connecting but not ready) clears stored string 3.
            if (!transport.isReady() && (transport.isActive() || transport.isConnecting()))
                Config.writeString((short) 3, "");

            transport.resetStores();
            transport.logoff(false);
        }

        stopPolling();

        if (IM.midlet != null)
            ((IM) IM.midlet).stopMonitor();

        ItemListScreen.stopAnimating();

        CommandManager.reinitialize();

        mainScreen = null;
        currentSession = null;

        connection = null;
        transport = null;

        // The chat and entry stores are closed only when the history store exists.
        if (ContactListScreen.contacts != null)
        {
            ContactListScreen.contacts.closeStore();
            MessageNotifier.closeChatStore();
            EntryStore.store.closeStore();
        }
    }

    /**
     * Like cleanup, but it logs off with true and keeps the connection, the transport and the poll
     * thread.
     */
    private void resetSession(boolean signoff)
    {
        if (transport != null)
        {
            if (!transport.isReady() && (transport.isActive() || transport.isConnecting()))
                Config.writeString((short) 3, "");

            transport.resetStores();
            transport.logoff(true);
        }

        ItemListScreen.stopAnimating();

        CommandManager.reinitialize();

        mainScreen = null;
        currentSession = null;
    }

    public void sendMessage(String user)
    {
        transport.beginLogin(user);

        if (!connection.tryStart())
        {
            transport.logoff(true);
            showError(Strings.getString(19), null);
        }
    }

    public boolean isBusy()
    {
        return SmsTransport.closing;
    }

    public boolean isOnline()
    {
        return !transport.isConnecting();
    }

    public boolean isIdle()
    {
        return connection == null || (!transport.isActive() && !transport.isConnecting());
    }

    /**
     * Restarts the idle clock that pollLoop reads and marks a session start on the transport when
     * the home screen is visible.
     */
    public void resetIdleTimer()
    {
        lastActivity = System.currentTimeMillis();
        IM.idleSeconds = 0;

        if (mainScreen != null && mainScreen.isVisible() && transport != null)
        {
            transport.markSessionStart();
        }

        ItemListScreen.stopIfNotCurrent(display);
    }

    public long getIdleSeconds()
    {
        return (System.currentTimeMillis() - lastActivity) / 1000;
    }

    public void commandAction(Command c, Displayable s)
    {
        // The midlet lifecycle commands return early, so they leave suppressAction unchanged.
        if (c == IM.startCommand)
        {
            reconnect();
            return;
        }
        if (c == IM.pauseCommand)
        {
            disconnect();
            return;
        }
        if (c == IM.destroyCommand)
        {
            cleanup();
            return;
        }

        if (c == detailsCommand)
        {
            checkConnection();
            // Checks the connection first, then opens a dialog for the sender stored by
            // notifyIncoming.
            DialogScreen.create(this, this, currentAddress, EntryStore.getDisplayName(currentAddress)).close();
        }
        else if (c == exitCommand || c == okCommand || c == CommandManager.backCommand)
        {
            if (suppressAction)
                IM.midlet.notifyPaused();
            else if (SmsTransport.closing) //disconnect
                disconnect();
            else
                close();
        }
        else if (c == CommandManager.deleteCommand && 4 == state)
        {
            resetSession(false);
            state = 1;

            close();
        }
        else if (c == retryCommand || c == confirmCommand)
            close();
        else
            close();

        suppressAction = false;
    }

    public void close()
    {
        // An auto-login state 17 drops to the login state 1 when stored string 101 is empty or
        // flag 118 is off.
        if (state == 17 &&
                (Config.readString((short) 101).length() == 0 || !Config.readFlag((short) 118)))
            state = 1;

        if (pendingScreen != null)
        {
            display.setCurrent(pendingScreen);
            pendingScreen = null;
        }
        else
            display.setCurrent(getView());
    }

    public Displayable getView()
    {
        switch (state)
        {
            case 1:
            case 13:
                return (new LoginScreen(this, this)).getView();

            case 4:
            case 17:
            {
                // Connection progress screen: itemIndex records where the gauge sits for
                // updateProgress, and its default deleteCommand reaches commandAction as the
                // cancel in state 4.
                String status = DialogScreen.formatLabel(1025, Config.readString((short) 101), IM.screenWidth, UiHelper.createDefaultFont());

                progressForm = new ItemListScreen(status);
                progressForm.init();
                progressForm.addImage(Config.loadIcon((short) 256));
                itemIndex = progressForm.addGauge(new Integer(0));
                CommandManager cmds = progressForm.addItem(this);
                cmds.setDefaultCommand(CommandManager.deleteCommand);
                progressForm.setAnimating(true);
                return progressForm;
            }

            default:
                // Every other state, including 0 and 11, is forced to 7; the home screen is
                // created only once and firstRun is set when that happens.
                state = 7;

                if (mainScreen == null)
                {
                    mainScreen = new HomeScreen(this, this);
                    firstRun = true;
                }

                return mainScreen.getView();
        }
    }

    public void showError(String error, String info)
    {
        if (11 == state)
            stopSession(false);
        else
        {
            state = 1;

            showAlertFull(null, new StringBuffer().append(error).append(!Config.isEmpty(info) ? new StringBuffer().append(" (").append(info).append(")").toString() : "").toString(), null, AlertType.ERROR, -2, null);
        }
    }

    public void showConfirm()
    {
        state = 7;

        showAlertFull(null, Strings.formatString(1006, new String[]{Config.readString((short) 101)}), null, AlertType.CONFIRMATION, 1500, getView());
    }

    /**
     * Requires getView to have built progressForm in state 4 or 17 first.
     */
    public void updateProgress(int percentage)
    {
        progressForm.setGauge(itemIndex, new Integer(percentage));
    }

    /**
     * Returns false for empty text. It shows a notifier and returns true only while the transport
     * is closing and ready; the notifier holds a shortened preview of the text, a details command
     * and exit as the default.
     */
    public static boolean notifyIncoming(String address, String text)
    {
        if (Config.isEmpty(text))
            return false;

        currentAddress = address;

        if (SmsTransport.closing && SmsTransport.isReady())
        {
            ItemListScreen notifier = new ItemListScreen(Strings.getString(46));
            notifier.addImage(Config.loadIcon((short) 512));

            String sender = DialogScreen.ellipsize(text, notifier.getWidth(), 8);

            notifier.addText("\n");
            notifier.addText(Strings.formatString(56, new String[]{sender}));

            CommandManager cmds = notifier.addItem(instance);
            cmds.addCommand(detailsCommand);
            cmds.setDefaultCommand(exitCommand);
            cmds.updateCommands();

            display.setCurrent(notifier);

            return true;
        }

        return false;
    }

    /**
     * Needs instance to be set. While a connection exists and is closing, the screen is held in
     * pendingScreen with suppressAction set, and a resume is requested if pending is true;
     * otherwise the closing flag is cleared and the screen is shown at once.
     */
    public static void showScreen(Displayable screen, boolean pending)
    {
        if (null != instance.connection && SmsTransport.closing)
        {
            pendingScreen = screen;
            suppressAction = true;

            if (pending)
                IM.midlet.resumeRequest();
        }
        else
        {
            SmsTransport.closing = false;
            display.setCurrent(screen);
        }
    }

    public void showDialog()
    {
        // With state 11, a later showError calls stopSession instead of showing an alert.
        state = 11;
        display.setCurrent(DialogScreen.createNotice(Strings.getString(1030), Strings.getString(1026), null, this));
    }

    public static void showAlert(String msg, AlertType type, Displayable next)
    {
        showAlertFull(null, msg, null, type, 1500, next);
    }

    /**
     * When next is null the alert returns to instance.getView(), which can itself change state.
     * Dismiss -2 adds a clear command; showAlert passes 1500 instead.
     */
    public static void showAlertFull(String title, String msg, Image image, AlertType type, int dismiss, Displayable next)
    {
        Displayable d;
        if (null != next)
            d = next;
        else
            d = instance.getView();

        AlertScreen alert = new AlertScreen(title, msg, image, type);
        alert.attach(display, d, dismiss);

        if (dismiss == -2)
        {
            CommandManager cmds = alert.commandsFor(null);
            cmds.addCommand(CommandManager.clearCommand);
            cmds.updateCommands();
        }

        display.setCurrent(alert);
    }

    public void showMessage(String message, int    paramInt, int paramInt1, boolean paramBoolean) {}


    public void handleResult(boolean success, ParsedDocument doc, int transtType) {}

    public boolean handleCommand(Command c)
    {
        return true;
    }

    public void stopSession(boolean confirm)
    {
        // Dropping the home screen makes getView build a new one later; confirm true skips the
        // confirmation alert.
        mainScreen = null;
        transport.logoff(true);
        state = 1;

        if (!confirm)
            showAlert(Strings.getString(1007), AlertType.CONFIRMATION, getView());
    }

    public void showTransferError(ParsedDocument doc)
    {
        mainScreen = null;
        transport.logoff(true);
        state = 1;

        // doc may be null; both strings are then passed as null.
        String firstNode = doc != null ? doc.getFirstString() : null;

        showAlertFull(null, transport.describeErrorWithContext(firstNode, doc != null ? doc.getSecondString() : null, (short) 999), null, AlertType.ERROR, -2, getView());
    }

    //==[ Repeating poll ]=========================================================

    public void startPolling()
    {
        // Starts at most one thread, and only when config int 13 (the idle limit in seconds,
        // multiplied by 1000 in pollLoop) is positive.
        if (pollThread == null && Config.readInt((short) 13) > 0)
        {
            pollThread = new Thread(this);
            pollThread.setPriority(Thread.MIN_PRIORITY);
            pollThread.start();
        }
    }

    public void stopPolling()
    {
        if (pollThread != null)
        {
            // The field is cleared before notify, so the woken loop sees null and exits.
            pollThread = null;
            synchronized (this)
            {
                this.notify();
            }
        }
    }

    public void pollLoop()
    {
        int timeout = 20000;

        // A timeout of 15000 also means a warning is showing. For example, with a 60 s limit, the
        // loop wakes every 20 s; once 60 s of idleness pass it shows the alert and waits 15 s, and
        // if the user is still idle it resets the clock and quits. Any activity in between puts
        // the timeout back to 20000.
        while (pollThread != null)
        {
            synchronized (this)
            {
                try
                {
                    this.wait(timeout);
                }
                catch (InterruptedException e)
                {
                }
            }

            // Rechecked after waking, because stopPolling wakes the wait early.
            if (pollThread == null)
                break;

            long idle = System.currentTimeMillis() - lastActivity;
            // While busy or connecting the idle check is skipped and the timeout stays the same.
            if (!isBusy() && isOnline())
            {
                if (idle >= (Config.readInt((short) 13) * 1000))
                {
                    // Idle too long: show a warning first, suspend on the next wake-up
                    if (timeout == 15000)
                    {
                        lastActivity = System.currentTimeMillis();
                        timeout = 20000;

                        suspendGame();
                    }
                    else
                    {
                        ItemListScreen alert = DialogScreen.createAlert(null, null, Strings.getString(108), retryCommand, this);
                        display.setCurrent(alert);

                        timeout = 15000;
                    }
                }
                else
                {
                    timeout = 20000;
                }
            }
        }
    }


    //==[ Runnable ]===============================================================

    public void run()
    {
        Thread.currentThread();

        pollLoop();
    }
}
