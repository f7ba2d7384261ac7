/*
 * Runs an instant-messaging midlet as one engine. Packed Object[] events come in through dispatch,
 * which switches on the Short type in slot 0. Most branches set the static screenState and call
 * refresh, and refresh rebuilds the current screen through getDisplay: login settings, a
 * connecting progress form, the contact list, the about screen or the account list. The engine
 * owns the ImSessionManager connection, made lazily by initConnection, and the MainWindow contact
 * list, which MessageRouter is pointed at. While a login runs, the synchronized updateProgress and
 * updateStatus callbacks feed the form items that buildForm creates. Event types with bit 0x4000
 * set run without changing the screen, and open chats are kept as overlay tabs with a
 * most-recent-first list.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.oz.mobile.libraries.application.AppContext;

public final class ImMidlet extends AppContext implements ScreenCallback, CommandHandler, Runnable {
    /**
     * Set by a type 15 event that carries a non-empty name; when chatCommand is chosen, addCommand
     * opens a form request for this user.
     */
    public static String pendingUser;
    /**
     * Checked on a type 2 event: the value "PresenceAuth" is consumed there and makes the contact
     * list show its presence requests.
     */
    public static String pendingAction;
    /**
     * Selects what getDisplay builds: 1 the login settings, 2 the connecting progress form, 4 a
     * form with the dismiss command, 7 the about screen, 13 the account list, and any other value
     * the contact list, after which it becomes 3. The values 6, 10, 11 and 12 tell addCommand
     * which prompt a command answers.
     */
    public static int screenState = 0;
    /**
     * True while left and right may switch the contact list between accounts; the contact list
     * sets it each time it is shown, MenuScreen clears it while its popup menu is open over the
     * contact list and the list's network picker command clears it.
     */
    public static boolean tabsEnabled = true;
    /**
     * Created on first need by getDisplay or dispatch. It can stay null when MainWindow
     * construction throws, so every user checks it first.
     */
    public MainWindow contactScreen = null;
    public MessageRouter router = null;
    public DisplayHelper displayHelper = null;
    public static ImMidlet instance;
    private MenuScreen screenBuilder;
    private ItemFactory primaryItem;
    private ItemFactory secondaryItem;
    /**
     * The percent already drawn on the progress bar. It goes back to 0 when a progress form is
     * built and when progress reaches 100.
     */
    private int progressBase;
    private ItemFactory tertiaryItem;
    /**
     * Rows of host names split on ';'. hostIndex picks the row and hostSlot the entry in it; the
     * table is built only when setting 28 is 1.
     */
    private String[][] hostTable = null;
    private int hostIndex;
    private int hostSlot;
    /**
     * At most one timer runs, because buildForm cancels the old one before it schedules a new one.
     */
    private Timer keepAliveTimer = null;
    /**
     * Time of the last form build or status text update; waitAndReset measures from it.
     */
    private long lastActivityTime;
    public AccountListScreen accountScreen;
    /**
     * These command fields are assigned only by initConnection with full set to true, and
     * okCommand also by onIdleChanged; until then they are null.
     */
    private static Command retryCommand;
    private static Command cancelCommand;
    private static Command chatCommand;
    private static Command okCommand;
    private static Command aboutCommandStatic;
    public ImSessionManager connection;
    /**
     * While true, a type 15 event shows an incoming request screen. addCommand sets it after it
     * stops the running engine in state 6.
     */
    public static boolean exitRequested = false;
    /**
     * True while a type 6 reset is in progress; the finally block of that branch always clears it.
     */
    public static boolean resetting = false;
    /**
     * Cleared at the start of every dispatch and set when the contact list becomes the target
     * screen.
     */
    public static boolean busy = false;
    public MessageRelay messageRelay = null;
    private ImMenuScreen aboutScreen = null;
    private Command confirmCommand;
    private Command loginCommand;
    /**
     * Plain string map behind putAttribute and getAttribute, created in the constructor.
     */
    private Hashtable attributes = null;
    /**
     * Maps a chat name to the overlay tab item shown for it.
     */
    private Hashtable activeChats = new Hashtable();
    /**
     * Chat names, most recent first. A name is inserted at index 0 after earlier entries equal to
     * it are removed.
     */
    private Vector recentContacts = new Vector();
    /**
     * One flag per entry of NetworkConfig.networkNames, set when a chat on that network is opened.
     */
    public static boolean[] networkFlags = null;
    /**
     * Counts how often retryCurrentChat replaced the current tab. It stops at 2 and is reset when
     * every chat is closed.
     */
    private int retryCount = 0;
    public String currentChat;
    private EditScreen editScreen;
    private ConversationScreen conversationScreen;
    /**
     * Set by showConversation. The next type 2 event consumes it and opens a form for the second
     * name that getUserNames returns.
     */
    private static boolean showOnConnect = false;
    private String lastStatus;
    /**
     * updateProgress draws each jump in this many increments.
     */
    private static int progressSteps = 5;
    /**
     * The login event (type 1 or 16388). Slot 5 is dispatched on success, slot 6 by
     * aboutCommandStatic and slot 7 by showPendingAlert.
     */
    private Object[] loginArgs;
    /**
     * The type 6 event being processed: slot 1 is dispatched when the saved session is restored,
     * slot 2 when it is not.
     */
    private Object[] pendingArgs;
    /**
     * hasRecord runs stage 1 and creates notifiedIndexes on its first match only, so each network
     * index is notified once per run.
     */
    private static boolean listInitialized = false;
    private static Vector notifiedIndexes;
    /**
     * The idle notice built by onIdleChanged. Its OK command makes addCommand resume the idle
     * timer.
     */
    private MenuScreen errorForm;
    /**
     * A screen waiting to be shown once the progress animation has played to its end.
     */
    public Screen currentScreen;

    /**
     * Sets instance and engine to this first, so that static helpers such as showAlert and later
     * calls through engine reach this object; networkFlags is sized to match networkNames.
     */
    public ImMidlet(Display display, MIDlet owner) {
        new Hashtable();
        this.editScreen = null;
        this.conversationScreen = null;
        this.display = display;
        instance = this;
        midlet = owner;
        engine = this;
        this.router = new MessageRouter();
        networkFlags = new boolean[NetworkConfig.networkNames.length];
        for (int i = 0; i < NetworkConfig.networkNames.length; i++) {
            networkFlags[i] = false;
        }
        this.displayHelper = new DisplayHelper();
        this.displayHelper.setDisplay(this.display);
        this.attributes = new Hashtable();
    }

    public final String getTitle() {
        return "im";
    }

    /**
     * Builds a form with no command and no hint, moves the bar to 50 percent, shows the form and
     * sends presence with code 673 through the connection.
     */
    private void showConnectingAlert() {
        Screen form = this.buildForm(Strings.getString(1097), null, false, "", false);
        this.updateProgress(50, Strings.getString(1096));
        engine.showScreen(form);
        this.connection.sendPresence(null, 673);
    }

    /**
     * Refreshes the current screen, then clears the current displayable, which puts the
     * application into the background.
     */
    public final void moveToBackground() {
        instance.refresh();
        AppContext.setCurrent((Displayable) null);
    }

    /**
     * Clears the screen, saves connection state when the user is not logged in or the connection
     * is reachable, suspends the idle timer and always returns 0.
     */
    public final int getTaskCount() {
        engine.showScreen((Screen) null);
        if (this.connection != null && (!this.connection.isLoggedIn() || this.connection.isReachable((String) null))) {
            this.connection.saveState();
        }
        suspendIdleTimer();
        return 0;
    }

    /**
     * Unregisters the contact list from RecordCache and clears the router before it drops the
     * reference, so neither keeps feeding a list that is gone.
     */
    private void releaseScreen() {
        if (this.contactScreen != null) {
            RecordCache.removeListener(this.contactScreen);
            if (this.router != null) {
                this.router.clear();
            }
            this.contactScreen = null;
        }
    }

    public final boolean isDisplayReady() {
        return this.displayHelper.hasCurrent();
    }

    /**
     * Maps setting 154 values 0, 1, 2 and 3 to states 0, 1, 3 and 4, and any other value, or a
     * missing login, to -1.
     */
    void refreshStatus() {
        int presence = NetworkConfig.getIntSetting((short) 154);
        int state = -1;
        switch (presence) {
            case 0:
                state = 0;
                break;
            case 1:
                state = 1;
                break;
            case 2:
                state = 3;
                break;
            case 3:
                state = 4;
                break;
            default:
                break;
        }
        if (this.connection == null || !this.connection.isLoggedIn()) {
            state = -1;
        }
        if (state >= 0) {
            NetworkConfig.getIntSetting((short) 106);
        }
        // With no open and no pending chats, the indicator for the network in setting 106 is
        // switched off and nothing else happens.
        if (ChatManager.countChats() <= 0 && ChatManager.countPending() <= 0) {
            this.displayHelper.setIndicator(NetworkConfig.getIntSetting((short) 106), false);
            return;
        }
        // ChatManager is told whether setting 170 holds text or chats are pending; the indicator
        // is switched on only while the connection is online.
        ChatManager.updateStatus(NetworkConfig.getStringSetting((short) 170).length() > 0 || ChatManager.countPending() > 0);
        if (((ImMidlet) engine).connection != null && ((ImMidlet) engine).connection.isOnline()) {
            this.displayHelper.setIndicator(NetworkConfig.getIntSetting((short) 106), true);
        }
    }

    public final void refreshState() {
        // Stores the last activity time as a decimal string in setting 160, which refresh and the
        // type 6 branch parse back to milliseconds.
        NetworkConfig.setStringSetting((short) 160, String.valueOf(AppContext.getLastActivity()));
    }

    public final void showScreen(Screen screen) {
        DisplayManager.show(screen);
    }

    /**
     * Commands are handled by identity, in order. The chatCommand check comes first, then the
     * retry, cancel and return group, then the rest, and any path that does not return ends in
     * refresh.
     */
    public final void addCommand(Command command, FormItem item, MenuScreen screen) {
        if (command == chatCommand) {
            // Opens a form for pendingUser under its cached label, with a screen request for this
            // engine as the follow-up.
            engine.dispatch(AppContext.packFormRequest(pendingUser, this.connection.cache.getLabel(pendingUser), false, false,
                    false, AppContext.packScreenRequest(this)));
            return;
        }
        // In state 6 the retry, cancel and return commands restore the event saved in the request
        // screen's user data, stop the running engine and set exitRequested. In other states they
        // fall through to refresh.
        if (command != retryCommand && command != cancelCommand && command != MenuScreen.returnCommand) {
            if (command == MenuScreen.exitCommand) {
                this.connection.logout();
                return;
            }
            // Example from the state 4 form: showNotice records 4 as previousState, restartSession
            // sets state 1, and because 5 differs from 4 the login settings are shown instead of a
            // notice.
            if (command == MenuScreen.dismissCommand) {
                this.showNotice((String) null, 5);
                return;
            }
            // State 12 is the version screen opened by a type 12 event; its OK dispatches slot 1
            // of the current event.
            if (screenState == 12 && command == MenuScreen.okCommand) {
                engine.dispatch((Object[]) defaultArgs[1]);
                return;
            }
            if (command == MenuScreen.okCommand) {
                // In state 1 OK dispatches a flag request with false, which the type 5 branch
                // reads as not forced.
                if (screenState == 1) {
                    engine.dispatch(AppContext.packFlagRequest(false));
                    return;
                }
                instance.getDisplay();
            } else {
                if (command == aboutCommandStatic) {
                    engine.dispatch((Object[]) this.loginArgs[6]);
                    return;
                }
                // Marks setting 125 as 2 and starts a type 1 login with the stored user, password
                // and network. Success shows a confirmation alert for 1500 ms that then closes;
                // the menu and cancel slots get a flag request and a back request.
                if (command == this.confirmCommand) {
                    NetworkConfig.setIntSetting((short) 125, 2);
                    String user = NetworkConfig.getStringSetting((short) 101);
                    String network = NetworkConfig.networkNames[NetworkConfig.getIntSetting((short) 106)];
                    Object[] home = AppContext.packCloseRequest();
                    Object[] success = AppContext.packScreenRequest(PromptScreen.createDataAlert(null,
                            Strings.formatString(1006, new String[] {user}), AlertType.CONFIRMATION, 1500, this, home));
                    Object[] menu = AppContext.packFlagRequest(true);
                    Object[] cancel = AppContext.packBackRequest();
                    engine.dispatch(AppContext.packRequest((short) 1, user, NetworkConfig.getStringSetting((short) 102), network,
                            NetworkConfig.getFlag((short) 117), success, menu, cancel));
                    return;
                }
                // Marks setting 125 as 1 and falls through to refresh in state 1, which shows the
                // login settings.
                if (command == this.loginCommand) {
                    NetworkConfig.setIntSetting((short) 125, 1);
                    screenState = 1;
                } else if (command == okCommand) {
                    // Only the idle notice resumes the idle timer. Any other screen using
                    // okCommand just refreshes.
                    if (screen == this.errorForm) {
                        resumeIdleTimer();
                        // The idle notice that came up over an open chat returns to that chat.
                        if (ConversationScreen.current != null && screen.getUserData() == ConversationScreen.current.form) {
                            ConversationScreen.current.refresh();
                            return;
                        }
                    }
                    this.refresh();
                    return;
                }
            }
        } else if (screenState == 6) {
            Object[] previous;
            if ((previous = (Object[]) screen.getUserData()) != null) {
                defaultArgs = previous;
            }
            engine.stopIfRunning();
            exitRequested = true;
            return;
        }
        this.refresh();
    }

    public final Command[] getCommands(FormItem item, MenuScreen screen) {
        return null;
    }

    public final void removeCommands(FormItem item) {}

    public final void onDisplayChanged(Displayable displayable) {
        AppContext.setCurrent(displayable);
    }

    public final void refresh() {
        // Events flagged with 0x4000 are handled without changing the screen
        if ((((Short) defaultArgs[0]).shortValue() & 0x4000) == 0) {
            // The idle check needs a connection and a screen name. If the time in setting 160 is
            // more than 8 hours old the connection is marked busy and the connecting alert shown;
            // for example a time 9 hours old gives 32400000 ms, which is above 28800000. An empty
            // or unparsable setting stays -1 and never counts as old.
            if (this.connection != null && !ChatTextUtil.isEmpty(ImSessionManager.getScreenName()) && this.connection.isBusy()) {
                String lastActive = NetworkConfig.getStringSetting((short) 160);
                long lastActiveTime = -1L;
                if (!ChatTextUtil.isEmpty(lastActive)) {
                    try {
                        lastActiveTime = Long.parseLong(lastActive);
                    } catch (NumberFormatException e) {}
                }
                // 28800000 ms = 8 hours
                if (lastActiveTime != -1L && System.currentTimeMillis() - lastActiveTime > 28800000L) {
                    this.connection.setBusy(true);
                    this.showConnectingAlert();
                } else {
                    this.connection.setBusy(false);
                }
            }
            // While the connection stays busy the connecting alert remains in view, so the normal
            // screen is not rebuilt over it.
            if (this.connection == null || ChatTextUtil.isEmpty(ImSessionManager.getScreenName()) || !this.connection.isBusy()) {
                engine.showScreen(this.getDisplay());
            }
        }
    }

    public final Screen getDisplay() {
        switch (screenState) {
            case 1: {
                SettingsScreen loginScreen = new SettingsScreen(this, this);
                return loginScreen.getDisplay();
            }
            case 2: {
                // The progress form starts from an empty bar.
                this.progressBase = 0;
                String title;
                // The form title comes from setting 140 when isAimSelected is true, otherwise from
                // the user name in setting 101.
                if (NetworkConfig.isAimSelected()) {
                    title = NetworkConfig.getStringSetting((short) 140);
                } else {
                    title = NetworkConfig.getStringSetting((short) 101);
                }
                String host = null;
                if (NetworkConfig.getIntSetting((short) 28) == 1) {
                    this.hostIndex = 0;
                    this.hostSlot = 0;
                    // With any network unset there is a single row, from string 3. Otherwise there
                    // are three rows: the row comes from setting 29, and setting 29 is advanced
                    // modulo 3, so successive logins use rows 0, 1, 2 and then 0 again.
                    if (NetworkConfig.countUnsetNetworks() > 0) {
                        this.hostTable = new String[][] {ChatTextUtil.split(Strings.getString(3), ';', false)};
                    } else {
                        this.hostTable = new String[][] {ChatTextUtil.split(Strings.getString(0), ';', false),
                                ChatTextUtil.split(Strings.getString(1), ';', false), ChatTextUtil.split(Strings.getString(2), ';', false)};
                        this.hostIndex = NetworkConfig.getIntSetting((short) 29);
                        NetworkConfig.setIntSetting((short) 29, (this.hostIndex + 1) % this.hostTable.length);
                    }
                    host = this.hostTable[this.hostIndex][this.hostSlot];
                }
                // The exit command is offered, and the chosen host, or null when setting 28 is not
                // 1, is shown as the hint.
                return this.buildForm(title, MenuScreen.exitCommand, true, host, true);
            }
            case 4:
                this.progressBase = 0;
                // The title is string 1028 with the user name filled in, and the dismiss command
                // is offered.
                return this.buildForm(Strings.formatString(1028, new String[] {NetworkConfig.getStringSetting((short) 101)}), MenuScreen.dismissCommand, true,
                        "", false);
            case 7:
                return this.getAboutScreen();
            case 13:
                this.accountScreen = new AccountListScreen(this, this);
                return this.accountScreen.getDisplay();
            // Any other state shows the contact list and is normalized to 3, with busy marking the
            // list as current.
            default:
                screenState = 3;
                busy = true;
                if (this.contactScreen == null) {
                    // The connection and its cache must exist before MainWindow is built, because
                    // the list is built from them.
                    this.ensureConnection();
                    try {
                        this.contactScreen = new MainWindow(this, this);
                    } catch (Throwable e) {
                        try {
                            System.gc();
                            this.contactScreen = new MainWindow(this, this);
                        } catch (Throwable retryError) {}
                    }
                }
                if (this.contactScreen != null) {
                    this.contactScreen.setHasRecent(this.hasRecent());
                }
                // The router is pointed at the list even when it is null, which detaches it from
                // any earlier list.
                this.router.setListener(this.contactScreen);
                if (this.contactScreen != null) {
                    return this.contactScreen.getDisplay();
                }
                return null;
        }
    }

    private void ensureConnection() {
        // Without a full init only the session manager and ChatManager are set up; the commands
        // and the room store stay as they were.
        if (this.connection == null) {
            this.initConnection(false);
            this.connection.restorePresenceFlags();
        }
        if (this.connection != null && this.connection.cache == null) {
            // The cache is opened for the user name in setting 101.
            this.connection.cache = RecordCache.getInstance(NetworkConfig.getStringSetting((short) 101));
        }
    }

    /**
     * PromptScreen.buildLayout returns three items. Slot 0 becomes active at 100 percent, slot 1
     * shows status text and slot 2 is the progress bar; any of them may be null.
     */
    private Screen buildForm(String title, Command command, boolean useCommand, String hint, boolean showHint) {
        this.screenBuilder = new MenuScreen(this);
        ItemFactory[] items = PromptScreen.buildLayout(this.screenBuilder, title, hint, showHint, useCommand ? command : null);
        this.primaryItem = items[0];
        this.tertiaryItem = items[1];
        // Cancelling first keeps a single FrameTickTask running, even when forms are rebuilt
        // quickly.
        if (this.keepAliveTimer != null) {
            this.keepAliveTimer.cancel();
            this.keepAliveTimer = null;
        }
        // The tick task is scheduled only when the form has a status line; it runs every 6000 ms
        // after a first 6000 ms delay.
        if (this.tertiaryItem != null) {
            this.keepAliveTimer = new Timer();
            this.keepAliveTimer.scheduleAtFixedRate(new FrameTickTask(this), 6000L, 6000L);
            this.lastActivityTime = System.currentTimeMillis();
        }
        // The previous progress item is removed before the new one is added, so one bar at most is
        // tracked.
        if (this.secondaryItem != null) {
            this.screenBuilder.remove(this.secondaryItem);
        }
        this.secondaryItem = items[2];
        if (this.secondaryItem != null) {
            this.screenBuilder.addItem(this.secondaryItem);
        }
        return this.screenBuilder;
    }

    /**
     * restartSession runs silently, so it shows no alert of its own. If the state before it
     * differs from expectedState, the rebuilt screen replaces the notice; an expectedState of -1
     * always shows the notice.
     */
    public final void showNotice(String message, int expectedState) {
        int previousState = screenState;
        this.restartSession(false, true, null, null, null);
        if (expectedState != -1 && previousState != expectedState) {
            engine.showScreen(this.getDisplay());
            return;
        }
        MenuScreen notice = PromptScreen.createInfoForm(null, message, MenuScreen.okCommand, this);
        engine.showScreen(notice);
    }

    /**
     * Called after a reconnect. When no displayable is current, slot 1 of the pending type 6 event
     * is stored as the default event instead of being dispatched, so it runs when the display
     * returns.
     */
    public final synchronized void onReconnect() {
        if (!instance.isDisplayReady()) {
            defaultArgs = (Object[]) this.pendingArgs[1];
        } else {
            engine.dispatch((Object[]) this.pendingArgs[1]);
        }
        this.connection.setBusy(false);
    }

    /**
     * Waits when the last update is under 2000 ms old, then drops the form items. After that
     * updateProgress and updateStatus find null items and do nothing.
     */
    private synchronized void waitAndReset() {
        long elapsed;
        if ((elapsed = System.currentTimeMillis() - this.lastActivityTime) < 2000L) {
            try {
                Thread.sleep(elapsed);
            } catch (InterruptedException e) {}
        }
        this.screenBuilder = null;
        this.secondaryItem = null;
        this.tertiaryItem = null;
        this.primaryItem = null;
    }

    /**
     * Slot 7 of the login event is optional and is dispatched only when present.
     */
    public final synchronized void showPendingAlert() {
        this.waitAndReset();
        if (this.loginArgs[7] != null) {
            engine.dispatch((Object[]) this.loginArgs[7]);
        }
    }

    /**
     * Login success. When nothing is on screen, the status is refreshed and the success event is
     * stored for later. When a screen is current and the event is not flagged, the list's commands
     * are set up again and the success event is dispatched.
     */
    public final synchronized void onReconnectAlt() {
        this.waitAndReset();
        if (!instance.isDisplayReady()) {
            this.refreshStatus();
            defaultArgs = (Object[]) this.loginArgs[5];
        } else if ((((Short) defaultArgs[0]).shortValue() & 0x4000) == 0) {
            if (this.contactScreen != null) {
                this.contactScreen.setupCommands();
            }
            engine.dispatch((Object[]) this.loginArgs[5]);
        }
        // Whatever the branch, the about screen's selection follows the network now in setting 0,
        // and the account list saves the current account when it exists.
        this.setStatusText(NetworkConfig.getStringSetting((short) 0));
        if (this.accountScreen != null) {
            AccountListScreen.saveCurrentAccount();
        }
    }

    public final void setStatusText(String text) {
        if (this.aboutScreen != null) {
            // indexOfNetwork of the given text becomes the about screen's selected index; nothing
            // happens before the about screen exists.
            this.aboutScreen.selectedIndex = NetworkConfig.indexOfNetwork(text);
        }
    }

    public final synchronized void showNoticeLocked(String message, String detail) {
        // Flagged background events do not put up this notice. Otherwise state 1 is set and the
        // notice is dispatched, with aboutCommandStatic as its command.
        if ((((Short) defaultArgs[0]).shortValue() & 0x4000) == 0) {
            screenState = 1;
            MenuScreen notice = PromptScreen.createInfoForm(null,
                    new StringBuffer().append(message)
                            .append(!ChatTextUtil.isEmpty((String) null)
                                    ? new StringBuffer().append(" (").append((String) null).append(")").toString() : "")
                            .toString(),
                    aboutCommandStatic, this);
            engine.dispatch(AppContext.packCommandRequest(notice));
        }
    }

    /**
     * Progress only moves forward. A percent below progressBase is clamped up, so step is never
     * negative. Example: with base 0, percent 50 and 5 steps, step is 10 and the base passes 10,
     * 20, 30, 40 and 50.
     */
    public final synchronized void updateProgress(int percent, String text) {
        if ((((Short) defaultArgs[0]).shortValue() & 0x4000) == 0 && this.secondaryItem != null && this.screenBuilder != null) {
            if (percent < this.progressBase) {
                percent = this.progressBase;
            }
            // The final increment adds whatever is left, so the base ends exactly on percent.
            // Example: base 0, percent 48 and 5 steps give a step of 9; four steps reach 36 and
            // the last adds 12.
            int step = (percent - this.progressBase) / progressSteps;
            for (int i = 0; i < progressSteps; i++) {
                this.progressBase += i == progressSteps - 1 ? percent - this.progressBase : step;
                this.secondaryItem.setProgress((short) this.progressBase);
            }
            // Reaching 100 activates the primary item and resets the base, ready for the next
            // login.
            if (percent >= 100) {
                if (this.primaryItem != null) {
                    this.primaryItem.setActive(true);
                }
                this.progressBase = 0;
            }
        }
    }

    public final synchronized void updateStatus(String text) {
        // The status line also moves lastActivityTime forward, which waitAndReset uses to decide
        // whether to pause.
        if ((((Short) defaultArgs[0]).shortValue() & 0x4000) == 0 && this.tertiaryItem != null) {
            this.tertiaryItem.setText(text);
            this.lastActivityTime = System.currentTimeMillis();
        }
    }

    public static void showAlert(String message, AlertType type) {
        // An alert is shown only once the contact list exists and has loaded; earlier calls are
        // dropped.
        if (instance.contactScreen != null && instance.contactScreen.loaded) {
            engine.dispatch(AppContext.packScreenRequest(PromptScreen.createTimedAlert(null, message, type, 1500, instance)));
        }
    }

    /**
     * The result is not inspected: any result moves to state 4 and shows the form with the dismiss
     * command.
     */
    public final void onPresenceResult(int result) {
        screenState = 4;
        this.refresh();
    }

    public final void onEvent(String source, int value, int code, boolean accepted) {
        // Only an accepted event with code 333 is handled: its value goes to setting 123, the
        // index that buildMainMenu selects.
        if (accepted && code == 333) {
            NetworkConfig.setIntSetting((short) 123, value);
            this.refresh();
        }
    }

    /**
     * Tears down the contact list and the connection, unchecks the current network, returns to
     * state 1, switches the indicator off and clears setting 169 for the network in lastStatus
     * before choosing an alert.
     */
    private void restartSession(boolean hasError, boolean silent, String user, String reason, Object[] next) {
        this.releaseScreen();
        if (this.connection != null) {
            this.connection.disconnect(true);
        }
        String network;
        NetworkConfig.setCheckedFor(network = NetworkConfig.getStringSetting((short) 0), false);
        this.setStatusText(network);
        screenState = 1;
        NetworkConfig.getIntSetting((short) 106);
        this.displayHelper.setIndicator(NetworkConfig.getIntSetting((short) 106), false);
        boolean show = false;
        String message = Strings.getString(1007);
        AlertType type = AlertType.CONFIRMATION;
        int timeout = 1500;
        NetworkConfig.setStringSettingFor((short) 169, "", this.lastStatus);
        // Without an error a confirmation alert with string 1007 is shown for 1500 ms.
        if (!hasError) {
            show = true;
        } else if (this.connection != null) {
            // With an error while busy, busy is cleared and next is dispatched straight away,
            // unless silent, with no alert. With an error while not busy, an error alert with
            // timeout -2 and the connection's message is shown. With an error and no connection,
            // nothing is shown.
            if (this.connection.isBusy()) {
                this.connection.setBusy(false);
                if (!silent) {
                    engine.dispatch(next);
                }
            } else {
                show = true;
                type = AlertType.ERROR;
                timeout = -2;
                message = this.connection.getErrorMessage(user, reason, (short) 999);
            }
        }
        if (!silent && show) {
            engine.dispatch(AppContext.packScreenRequest(PromptScreen.createDataAlert(null, message, type, timeout, this, next)));
            // When no displayable is current, a second alert is dispatched with instance as its
            // handler.
            if (!instance.isDisplayReady()) {
                engine.dispatch(AppContext.packScreenRequest(PromptScreen.createDataAlert(null, message, type, timeout, instance,
                        next)));
            }
        }
    }

    /**
     * The top image is code 1001 when alternate is true, otherwise 12. The version text uses the
     * IM-Version application property and falls back to MIDlet-Version when that is empty.
     */
    public static MenuScreen buildVersionScreen(CommandHandler handler, boolean alternate, boolean extended) {
        NetworkConfig.getStringSetting((short) 0);
        NetworkConfig.selectNetwork(NetworkConfig.getStringSetting((short) 0));
        MenuScreen screen;
        (screen = new MenuScreen(handler)).clearItems();
        screen.hideOverlays(false);
        if (!alternate) {
            screen.addItem(ItemFactory.createImageItemWithFlag(screen, 12, "", true));
        } else {
            screen.addItem(ItemFactory.createImageItemWithFlag(screen, 1001, "", true));
        }
        screen.addItem(ItemFactory.createCounter(10));
        screen.addItem(ItemFactory.createImageItemWithFlag(screen, 10, "", true));
        screen.addItem(ItemFactory.createCounter(10));
        StringBuffer buffer;
        (buffer = new StringBuffer(Strings.getString(97))).append(" ");
        String appProperty;
        if (!ChatTextUtil.isEmpty(appProperty = midlet.getAppProperty("IM-Version"))) {
            buffer.append(appProperty);
        } else {
            buffer.append(midlet.getAppProperty("MIDlet-Version"));
        }
        screen.addItems(ItemFactory.createWrapped(screen, buffer.toString(), ChatTextUtil.getStandardFont(), false, true, -1, false,
                false), true);
        screen.addCommand(MenuScreen.okCommand);
        return screen;
    }

    public static MenuScreen buildMainMenu(CommandHandler handler) {
        MenuScreen menu;
        (menu = new MenuScreen(handler)).setCenterRows(false);
        menu.clearBackgroundImage();
        NetworkConfig.selectNetwork(NetworkConfig.getStringSetting((short) 0));
        String user = NetworkConfig.getStringSetting((short) 101);
        // The choices come from string 76 split on semicolons; the stored index in setting 123 is
        // preselected.
        String[] suffixes = ChatTextUtil.splitSemicolon(Strings.getString(76));
        int selected;
        if ((selected = NetworkConfig.getIntSetting((short) 123)) > -1 && selected < suffixes.length - 1) {
            int indexOf;
            if ((indexOf = user.indexOf(suffixes[selected])) != -1) {
                user.substring(0, indexOf);
            }
        } else if (selected < 0) {
            selected = 0;
            NetworkConfig.setIntSetting((short) 123, 0);
        }
        menu.addItems(ItemFactory.createWrapped(menu, Strings.getString(8), ChatTextUtil.getStandardFont(), false, true, -1, false, false),
                true);
        ItemFactory list;
        (list = ItemFactory.createChoiceGroup(menu, "", 1, suffixes, new int[] {13, 14})).setSelected(selected, true);
        menu.addItem(list);
        menu.addCommand(MenuScreen.okCommand);
        menu.setBackCommand(MenuScreen.exitCommand);
        return menu;
    }

    /**
     * With full set, stage 2 runs and the shared commands are created, which addCommand compares
     * by identity; the room store is reopened only if one is already open.
     */
    private void initConnection(boolean full) {
        if (full) {
            NetworkConfig.runStage(2);
        }
        if (this.connection == null) {
            this.connection = new ImSessionManager(this, session);
            TimedUpdater holder = session;
            ImSessionManager session = this.connection;
            // The new connection takes the first null slot of session.slots; when none is free it
            // is not added there.
            for (int i = 0; i < holder.slots.length; i++) {
                if (holder.slots[i] == null) {
                    holder.slots[i] = session;
                    break;
                }
            }
        }
        if (full) {
            retryCommand = MenuScreen.returnCommand;
            cancelCommand = new Command(Strings.getString(39), Command.SCREEN, 2);
            chatCommand = new Command(Strings.getString(45), Command.OK, 2);
            okCommand = new Command(Strings.getString(44), Command.SCREEN, 1);
            aboutCommandStatic = new Command(Strings.getString(44), Command.OK, 1);
            if (RoomListScreen.roomStore != null) {
                RoomListScreen.roomStore.close();
                RoomListScreen.roomStore = new PersistentStringList("HST", NetworkConfig.getIntSetting((short) 6), NetworkConfig.getIntSetting((short) 8),
                        false);
            }
        }
        // ChatManager.init runs on every call, full or not.
        ChatManager.init();
    }

    /**
     * AboutScreen construction can throw IOException, which is printed here and yields no screen.
     */
    private Screen getAboutScreen() {
        if (this.aboutScreen == null) {
            try {
                this.aboutScreen = new ImMenuScreen(this);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            this.aboutScreen.selectedIndex = NetworkConfig.indexOfNetwork(NetworkConfig.getStringSetting((short) 0));
        }
        return this.aboutScreen.screen;
    }

    /**
     * Builds a choice dialog of categories. When there are only two category codes, a status of 2
     * or more is folded to 0 when setting 115 is 2 and to 1 otherwise.
     */
    public final ScreenCallback buildContactScreen(ScreenCallback parent, int status, int context, boolean editable,
            boolean modal) {
        PromptScreen dialog = new PromptScreen(this, parent);
        String[] names = RecordCache.getCategoryNames();
        int protocol = NetworkConfig.getIntSetting((short) 115);
        short[] codes;
        if ((codes = RecordCache.getCategoryCodes()).length == 2 && status >= 2) {
            if (protocol == 2) {
                status = 0;
            } else {
                status = 1;
            }
        }
        // The status is looked up among the transport options; a missing value selects index 0.
        int selected = indexOf(NetworkConfig.getTransportOptions(), status);
        // When isYahooSelected is true, the custom texts and availability flags are merged into
        // the lists. A saved custom text in setting 128 picks its own entry; otherwise
        // ListMerger.shiftAfterRange adjusts the index.
        if (NetworkConfig.isYahooSelected()) {
            String[] texts = NetworkConfig.getCustomStatusTexts();
            String[] availability = NetworkConfig.getCustomStatusAvailability();
            names = ListMerger.mergeStrings(names, texts);
            codes = ListMerger.mergeShorts(codes, availability);
            if (!ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 128))) {
                selected = ListMerger.indexOfValue(NetworkConfig.getStringSetting((short) 128));
            } else {
                selected = ListMerger.shiftAfterRange(selected);
            }
        }
        dialog.buildChoice(Strings.getString(1093), names, codes, selected, editable, context, modal, (short) -1, true);
        return dialog;
    }

    /**
     * Returns the first match, and 0 when nothing matches, so callers get the first entry as a
     * default.
     */
    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Runs config stage 1, opens the room store and sets a screen request for this engine as the
     * default event; always returns 0.
     */
    public final int onStart() {
        NetworkConfig.runStage(1);
        RoomListScreen.roomStore = new PersistentStringList("HST", NetworkConfig.getIntSetting((short) 6), NetworkConfig.getIntSetting((short) 8), false);
        defaultArgs = AppContext.packScreenRequest(this);
        return 0;
    }

    public final int getStartupMode() {
        // Dispatches a sync request from close to the menu, then for each reachable network lights
        // the indicator if setting 170 holds text for it or its check flag is set.
        engine.dispatch(AppContext.packSyncRequest(AppContext.packCloseRequest(), AppContext.packMenuRequest(), true, null));
        if (this.connection != null) {
            for (int i = 0; i < NetworkConfig.networkNames.length; i++) {
                if (this.connection.isReachable(NetworkConfig.networkNames[i])) {
                    boolean hasText = NetworkConfig.getStringSettingFor((short) 170, NetworkConfig.networkNames[i]).length() > 0;
                    boolean alertEnabled = NetworkConfig.isCheckedFor(NetworkConfig.networkNames[i]);
                    this.displayHelper.setIndicator(i, hasText || alertEnabled);
                }
            }
        }
        return 0;
    }

    /**
     * Drops the contact list, the router and the connection. ChatManager is reset only when a room
     * store was open.
     */
    public final int releaseResources() {
        this.releaseScreen();
        this.router = null;
        this.connection = null;
        if (RoomListScreen.roomStore != null) {
            RoomListScreen.roomStore.close();
            ChatManager.reset();
        }
        return 0;
    }

    /**
     * True only when a default event exists and is not flagged with 0x4000.
     */
    public final boolean hasSession() {
        if (defaultArgs != null) {
            if ((((Short) defaultArgs[0]).shortValue() & 0x4000) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Takes the first network whose name appears in the text, lights its indicator and sets its
     * check flag on every match. Only the first match per network is notified and returns true;
     * for example, two texts naming the same network return true and then false.
     */
    public final boolean hasRecord(String text) {
        if (text != null) {
            int network = -1;
            for (int i = 0; i < NetworkConfig.networkNames.length; i++) {
                if (text.indexOf(NetworkConfig.networkNames[i]) != -1) {
                    network = i;
                    break;
                }
            }
            if (network != -1) {
                if (!listInitialized) {
                    NetworkConfig.runStage(1);
                    notifiedIndexes = new Vector();
                    listInitialized = true;
                }
                this.displayHelper.setIndicator(network, true);
                NetworkConfig.setCheckedFor(NetworkConfig.networkNames[network], true);
                if (notifiedIndexes.indexOf(new Integer(network)) <= -1) {
                    notifiedIndexes.addElement(new Integer(network));
                    NetworkConfig.notifyByMode(network);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public final int dispatch(Object[] event) {
        // previous is kept for the type 15 request screen and for rebuilding a flagged login
        // below.
        Object[] previous = this.defaultArgs;
        this.defaultArgs = event;
        short type = ((Short) event[0]).shortValue();
        busy = false;
        // Type 0 simply refreshes the screen callback carried in slot 1.
        if (type == 0) {
            ScreenCallback target;
            (target = (ScreenCallback) event[1]).refresh();
        } else if (type == 15) {
            String user = (String) event[1];
            String name = (String) event[2];
            if (!ChatTextUtil.isEmpty(name)) {
                pendingUser = user;
                if (exitRequested) {
                    screenState = 6;
                    MenuScreen request = new MenuScreen(instance);
                    String shown = NetworkConfig.isMsnSelected() ? name : PromptScreen.fitText(name, request.getViewWidth(), 8);
                    request.addItem(ItemFactory.createLabel(request, Strings.formatString(1091, new String[] {shown}), false, false));
                    request.addItem(ItemFactory.createImageItemWithFlag(request, 1002, "", true));
                    request.addItems(ItemFactory.createWrapped(request, Strings.formatString(38, new String[] {shown}),
                            ChatTextUtil.getStandardFont(), false, false, -1, false, false), true);
                    request.clearBackgroundImage();
                    request.addCommand(chatCommand);
                    request.setBackCommand(MenuScreen.returnCommand);
                    request.setUserData(previous);
                    engine.showScreen(request);
                }
            }
        } else if (type == 16) {
            MenuScreen screen = (MenuScreen) event[1];
            engine.showScreen(screen);
        } else if (type == 14) {
            if (this.contactScreen != null) {
                this.contactScreen.toggleLogout();
            }
        } else if (type == 11) {
            screenState = 11;
            RoomListScreen rooms;
            (rooms = new RoomListScreen(event)).refresh();
        } else if (type == 12) {
            screenState = 12;
            MenuScreen about = buildVersionScreen(this, true, true);
            engine.showScreen(about);
        } else if (type == 5) {
            if (NetworkConfig.getFlag((short) 122) && !((Boolean) event[1]).booleanValue()
                    && !ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 101))
                    && (!ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 102))
                            || !ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 143)))) {
                // When isMsnSelected is true and setting 125 is 1, a choice prompt is shown first.
                // Its two commands are kept so that addCommand can tell confirm from login.
                if (NetworkConfig.isMsnSelected() && NetworkConfig.getIntSetting((short) 125) == 1) {
                    MenuScreen prompt;
                    (prompt = new MenuScreen(this)).addItem(ItemFactory.createLabel(prompt, Strings.getString(80), false, false));
                    prompt.setCenterRows(true);
                    FormItem[] items;
                    if ((items = ItemFactory.createWrapped(prompt, Strings.getString(1078), ChatTextUtil.getStandardFont(), false, false, -1,
                            false, false)) != null) {
                        for (int i = 0; i < items.length; i++) {
                            prompt.addItem(items[i]);
                        }
                    }
                    prompt.addItem(ItemFactory.createCounter(4));
                    this.confirmCommand = prompt.addCommand(prompt.createCommand(1079));
                    this.loginCommand = prompt.setBackCommand(prompt.createBackCommand(1080));
                    prompt.boldRightSoftKey = true;
                    screenState = 10;
                    engine.showScreen(prompt);
                } else {
                    String network = NetworkConfig.getStringSetting((short) 0);
                    Object[] home = AppContext.packCloseRequest();
                    Object[] menu = AppContext.packFlagRequest(true);
                    Object[] cancel = AppContext.packBackRequest();
                    // Otherwise it logs in directly with the stored credentials; success leads to
                    // a close request.
                    engine.dispatch(AppContext.packRequest((short) 1, NetworkConfig.getStringSetting((short) 101),
                            NetworkConfig.getStringSetting((short) 102), network, NetworkConfig.getFlag((short) 117), home, menu, cancel));
                }
            } else {
                screenState = 1;
                this.refresh();
            }
        } else if (type == 21) {
            // Type 21 remembers the current network and shows the account list.
            this.lastStatus = NetworkConfig.getStringSetting((short) 0);
            screenState = 13;
            instance.refresh();
        } else if (type == 1) {
            // Type 1 stores the credentials and refreshes first, so the progress form is on screen
            // before the connection exists. The connection is fully set up only when a displayable
            // is current.
            screenState = 2;
            this.loginArgs = event;
            startLogin((String) event[1], (String) event[2], (String) event[3], ((Boolean) event[4]).booleanValue());
            this.refresh();
            if (this.connection == null) {
                this.initConnection(instance.isDisplayReady());
                this.connection.restorePresenceFlags();
            }
            this.connection.login((String) event[2]);
        } else if (type == 16388) {
            // Type 16388 does the same login without refreshing or full setup, so nothing on
            // screen changes.
            screenState = 2;
            this.loginArgs = event;
            startLogin((String) event[1], (String) event[2], (String) event[3], ((Boolean) event[4]).booleanValue());
            if (this.connection == null) {
                this.initConnection(false);
                this.connection.restorePresenceFlags();
            }
            this.connection.login((String) event[2]);
        } else if (type == 20) {
            if (this.contactScreen != null) {
                this.contactScreen.refresh();
            }
        } else if (type != 2 && type != 10) {
            if (type == 3) {
                if (this.contactScreen != null) {
                    this.contactScreen.closeSession(this.lastStatus);
                }
                // Slot 3 chooses between a conversation screen and an edit screen.
                if (((Boolean) event[3]).booleanValue()) {
                    this.conversationScreen = new ConversationScreen(event, true);
                    this.conversationScreen.refresh();
                } else {
                    this.editScreen = new EditScreen(event);
                    this.editScreen.refresh();
                }
            } else if (type == 17) {
                // Type 17 refreshes the edit screen when one exists, and the conversation screen
                // otherwise.
                if (this.editScreen != null) {
                    this.editScreen.refresh();
                } else {
                    this.conversationScreen.refresh();
                }
            } else if (type == 6) {
                // Type 6 resets everything. It shuts down the session, clears the chat state,
                // switches to the network in slot 4 when that is non-empty, clears image caches
                // and removes the tab for that network's name before trying to restore a saved
                // session.
                if (this.contactScreen != null) {
                    this.contactScreen.closeSession(this.lastStatus);
                }
                if (this.connection != null) {
                    this.connection.shutdown();
                }
                resetting = true;
                this.releaseScreen();
                this.router.clear();
                ChatManager.reset();
                ChatManager.init();
                String network;
                if (!ChatTextUtil.isEmpty(network = (String) event[4])) {
                    NetworkConfig.setStringSetting((short) 0, network);
                }
                NetworkConfig.getStringSetting((short) 0);
                NetworkConfig.selectNetwork(NetworkConfig.getStringSetting((short) 0));
                ChatTextUtil.clearImageCaches(false);
                this.openChat(NetworkConfig.getStringSetting((short) 0), false);
                try {
                    // Flag 155 discards the saved session text in setting 151 before it is
                    // checked.
                    if (NetworkConfig.getFlag((short) 155)) {
                        NetworkConfig.setStringSetting((short) 151, null);
                    }
                    String savedSession;
                    // A saved session means a full connection init and, when slot 3 is true, a
                    // splash screen with the version.
                    if (!ChatTextUtil.isEmpty(savedSession = NetworkConfig.getStringSetting((short) 151))) {
                        this.pendingArgs = event;
                        this.initConnection(true);
                        this.connection.restorePresenceFlags();
                        resetting = false;
                        Boolean showSplash = (Boolean) this.pendingArgs[3];
                        boolean showResult = true;
                        if (showResult && showSplash.booleanValue()) {
                            NetworkConfig.isAimSelected();
                            MenuScreen splash;
                            (splash = new MenuScreen(this)).clearItems();
                            splash.hideOverlays(false);
                            splash.addItem(ItemFactory.createImageItemWithFlag(splash, 1001, "", true));
                            StringBuffer buffer;
                            (buffer = new StringBuffer(Strings.getString(97))).append(" ");
                            buffer.append(midlet.getAppProperty("MIDlet-Version"));
                            splash.addItems(ItemFactory.createWrapped(splash, buffer.toString(), ChatTextUtil.getStandardFont(), false, true, -1, false, false),
                                    true);
                            engine.showScreen(splash);
                        }
                        // A restored session goes to state 3. With flag 130 the same 8 hour rule
                        // as refresh decides between the connecting alert and dispatching slot 1;
                        // without it, slot 1 is dispatched at once. A session that is not restored
                        // dispatches slot 2.
                        if (this.connection.restoreSession()) {
                            screenState = 3;
                            busy = true;
                            if (NetworkConfig.getFlag((short) 130)) {
                                String lastActive = NetworkConfig.getStringSetting((short) 160);
                                long lastActiveTime = -1L;
                                if (!ChatTextUtil.isEmpty(lastActive)) {
                                    try {
                                        lastActiveTime = Long.parseLong(lastActive);
                                    } catch (NumberFormatException e) {}
                                }
                                // 28800000 ms = 8 hours
                                if (lastActiveTime != -1L && System.currentTimeMillis() - lastActiveTime > 28800000L) {
                                    this.connection.setBusy(true);
                                    this.showConnectingAlert();
                                    if (showResult) {
                                        this.refresh();
                                    }
                                } else {
                                    this.connection.setBusy(false);
                                    if (showResult) {
                                        engine.dispatch((Object[]) this.pendingArgs[1]);
                                    }
                                }
                            } else {
                                this.connection.setBusy(false);
                                if (showResult) {
                                    engine.dispatch((Object[]) this.pendingArgs[1]);
                                }
                            }
                        } else {
                            this.connection.setBusy(false);
                            if (showResult) {
                                engine.dispatch((Object[]) this.pendingArgs[2]);
                            } else if (NetworkConfig.getFlag((short) 122) && !ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 101))
                                    && !ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 102))
                                    && NetworkConfig.getIntSetting((short) 125) != 1) {
                                this.connection.login(NetworkConfig.getStringSetting((short) 102));
                            }
                        }
                        this.refreshStatus();
                    } else {
                        // With no saved session the reset simply continues with slot 2.
                        resetting = false;
                        engine.dispatch((Object[]) event[2]);
                    }
                } catch (Exception e) {
                    return 0;
                } finally {
                    resetting = false;
                    System.gc();
                    if (this.connection != null) {
                        this.connection.reconnect();
                    }
                }
            } else if (type == 7) {
                if (this.contactScreen != null) {
                    this.contactScreen.closeSession(this.lastStatus);
                }
                screenState = 7;
                this.refresh();
            } else if (type == 8) {
                // Type 8 dispatches the follow-up only when sendViaSms reports true.
                Object[] next = (Object[]) event[1];
                if (this.connection.sendViaSms(false, next)) {
                    engine.dispatch(next);
                }
            } else if (type == 9) {
                String user;
                // Type 9 treats a non-empty user in slot 1 as an error restart, with slot 2 as the
                // reason and slot 3 as the next event.
                this.restartSession(!ChatTextUtil.isEmpty(user = (String) event[1]), false, user, (String) event[2],
                        (Object[]) event[3]);
            } else if (type == 13) {
                // Type 13 builds the contact list like getDisplay, but with no retry, then opens
                // it with this event.
                if (this.contactScreen == null) {
                    this.ensureConnection();
                    try {
                        this.contactScreen = new MainWindow(this, this);
                    } catch (Throwable e) {}
                }
                if (this.contactScreen != null) {
                    this.contactScreen.setHasRecent(this.hasRecent());
                }
                this.router.setListener(this.contactScreen);
                if (this.contactScreen != null) {
                    this.contactScreen.openWithArgs(event);
                }
            }
        } else if (this.connection != null && this.connection.isReachable((String) null)) {
            if (!this.connection.isOnline()) {
                synchronized (this) {
                    // A pending flagged login (16388) is rebuilt as a plain type 1 login that
                    // carries this event as its success target. The rebuilt event becomes both
                    // defaultArgs and loginArgs, so the login completes into it. This runs under
                    // the object lock because the login callbacks are synchronized and read these
                    // fields.
                    if (((Short) previous[0]).shortValue() == 16388) {
                        Object[] login = AppContext.packRequest((short) 1, (String) previous[1], (String) previous[2],
                                (String) previous[3], ((Boolean) previous[4]).booleanValue(), event, (Object[]) previous[5],
                                null);
                        this.defaultArgs = login;
                        this.loginArgs = login;
                    }
                }
                // While offline, the progress form is shown again if a login is in progress, and
                // -2 tells the caller the event is waiting for the login.
                if (screenState == 2) {
                    engine.showScreen(this.getDisplay());
                }
                return -2;
            }
            if (this.contactScreen == null) {
                this.ensureConnection();
                try {
                    this.contactScreen = new MainWindow(this, this);
                } catch (Throwable e) {
                    // Only an OutOfMemoryError earns one retry after a garbage collection; an
                    // existing list just re-reads its config.
                    if (e instanceof OutOfMemoryError) {
                        System.gc();
                        try {
                            this.contactScreen = new MainWindow(this, this);
                        } catch (Throwable retryError) {}
                    }
                }
            } else {
                this.contactScreen.parseConfig();
            }
            if (this.contactScreen != null) {
                this.contactScreen.setHasRecent(this.hasRecent());
                this.contactScreen.setupCommands();
            }
            this.router.setListener(this.contactScreen);
            if (type == 2 && this.contactScreen != null) {
                this.refreshStatus();
                // Focus is moved only when the list was not reached from the progress form.
                if (screenState != 2) {
                    this.contactScreen.applyFocus();
                }
                screenState = 3;
                busy = true;
                this.contactScreen.markDirty();
                if (pendingAction != null && pendingAction.equals("PresenceAuth")) {
                    pendingAction = null;
                    this.contactScreen.showPresenceRequests();
                }
                if (showOnConnect) {
                    showOnConnect = false;
                    // The pending conversation target is the second name returned for the current
                    // screen name; without one the list is just refreshed.
                    String[] names = NetworkConfig.getUserNames(ImSessionManager.getScreenName());
                    String user = null;
                    if (names != null) {
                        user = names[1];
                    }
                    if (!ChatTextUtil.isEmpty(user)) {
                        this.dispatch(AppContext.packFormRequest(user, this.connection.cache.getLabel(user), false, false,
                                false, AppContext.packCloseRequest()));
                    } else {
                        this.contactScreen.refresh();
                    }
                } else {
                    this.contactScreen.refresh();
                }
                this.lastStatus = NetworkConfig.getStringSetting((short) 0);
            } else if (type == 10) {
                // Type 10 opens the target from the contact list when one is available; otherwise
                // slot 1 is dispatched as an ordinary event.
                if (this.connection != null && this.connection.isReachable((String) null) && this.contactScreen != null) {
                    ScreenCallback target = this.contactScreen.openFromArgs((Object[]) event[1]);
                    engine.showScreen(target.getDisplay());
                } else {
                    engine.dispatch((Object[]) event[1]);
                }
            }
        }
        return 0;
    }

    private static void startLogin(String user, String password, String network, boolean remember) {
        // The first matching network name sets setting 106 and updates the network settings; an
        // unknown name leaves 106 unchanged.
        for (int i = 0; i < NetworkConfig.networkNames.length; i++) {
            if (network.equals(NetworkConfig.networkNames[i])) {
                NetworkConfig.setIntSetting((short) 106, i);
                NetworkConfig.updateNetworkSettings();
                break;
            }
        }
        boolean userChanged = !NetworkConfig.getStringSetting((short) 101).equals(user);
        NetworkConfig.setStringSetting((short) 101, user);
        NetworkConfig.setBooleanSetting((short) 117, remember);
        // Example: remember false saves an empty password in setting 102, while the user name is
        // always saved. A changed user name is also copied to setting 136.
        if (!remember) {
            password = "";
        }
        NetworkConfig.setStringSetting((short) 102, password);
        if (userChanged) {
            NetworkConfig.setStringSetting((short) 136, user);
        }
    }

    /**
     * Forwards the message and detail to the connection's away message; nothing happens before a
     * connection exists.
     */
    public final void onError(String message, String detail) {
        if (this.connection != null) {
            this.connection.setAwayMessage(message, detail);
        }
    }

    public final Object[] buildQuery(boolean raw, String message, String detail) {
        Object[] args;
        // Both forms end with a flag request set to true; only raw returns the prompt request
        // unwrapped.
        if (raw) {
            args = AppContext.packPromptRequest(message, detail, AppContext.packFlagRequest(true));
        } else {
            args = AppContext.packWrapRequest(AppContext.packPromptRequest(message, detail, AppContext.packFlagRequest(true)));
        }
        return args;
    }

    /**
     * Returns the transport option at index. With apply it also sends the profile update, stores
     * that option in setting 154, updates the own cache entry and list item and saves state.
     */
    public final int setPresence(int index, String message, boolean apply, int context, boolean custom) {
        int protocol = NetworkConfig.getIntSetting((short) 115);
        String[] states = {"AVAILABLE", "DISCREET", "NOT_AVAILABLE"};
        String statusText = "";
        int state = -1;
        int[] allowed = NetworkConfig.getTransportOptions();
        if (!custom) {
            state = allowed[index];
        }
        // When setting 115 is 10, states 0 and 2 pass through without text, state 1 takes its
        // status name, and state 3 takes its name and is sent as 2. Any other state takes its name
        // and becomes -1. Example: option 3 is sent as "NOT_AVAILABLE" with the name of state 3.
        if (protocol == 10) {
            switch (state) {
                case 0:
                case 2:
                    break;
                case 1:
                    statusText = NetworkConfig.getStatusName(state);
                    break;
                case 3:
                    statusText = NetworkConfig.getStatusName(state);
                    state = 2;
                    break;
                default:
                    statusText = NetworkConfig.getStatusName(state);
                    state = -1;
                    break;
            }
        }
        // A custom preset gives the status text in slot 0. A slot 1 of "1" selects state 1 and
        // index 1; anything else selects 0 for both.
        if (NetworkConfig.isYahooSelected() && custom) {
            String[] preset;
            statusText = (preset = NetworkConfig.getCustomStatus(index))[0];
            if (preset[1].equals(String.valueOf(1))) {
                state = 1;
                index = 1;
            } else {
                index = 0;
                state = 0;
            }
        }
        // A state of -1 sends an empty state name.
        String stateName = state != -1 ? states[state] : "";
        String visibility;
        // When isYahooSelected is true, visibility is "F" only for index 2 and "T" otherwise;
        // other networks send an empty value.
        if (NetworkConfig.isYahooSelected()) {
            if (index == 2) {
                visibility = "F";
            } else {
                visibility = "T";
            }
        } else {
            visibility = "";
        }
        if (apply) {
            this.connection.sendProfileUpdate(visibility, stateName, message, statusText, null, false, null, false, false, false,
                    context);
            NetworkConfig.setIntSetting((short) 154, allowed[index]);
            String user = NetworkConfig.getStringSetting((short) 101);
            this.connection.cache.setState(user, stateName);
            if (NetworkConfig.isYahooSelected()) {
                // Setting 128 keeps the custom text only when a custom preset was chosen, so
                // buildContactScreen can preselect it.
                if (custom) {
                    NetworkConfig.setStringSetting((short) 128, statusText);
                } else {
                    NetworkConfig.setStringSetting((short) 128, null);
                }
                this.connection.cache.setExtra(user, statusText);
            }
            if (this.contactScreen != null) {
                this.contactScreen.updateItemState(user, null);
            }
            this.connection.saveState();
        }
        return allowed[index];
    }

    public final void putAttribute(String key, String value) {
        if (this.attributes != null) {
            this.attributes.put(key, value);
        }
    }

    public final String getAttribute(String key) {
        if (this.attributes != null) {
            return (String) this.attributes.get(key);
        }
        return null;
    }

    /**
     * Maps attempts 0, 1 and 2 to the codes passed to createImageItem for chat tabs; any other
     * attempt gives -1.
     */
    private static int presenceCode(int attempt) {
        switch (attempt) {
            case 0:
                return 7500;
            case 1:
                return 7501;
            case 2:
                return 7502;
            default:
                return -1;
        }
    }

    /**
     * Replaces the current chat's tab with one built for the next attempt and moves the chat to
     * the front. After two replacements the tab is only unpressed.
     */
    public final void retryCurrentChat() {
        FormItem tab;
        if (this.currentChat != null && (tab = (FormItem) this.activeChats.get(this.currentChat)) != null) {
            if (this.retryCount >= 2) {
                tab.setPressed(false);
                return;
            }
            this.retryCount++;
            MenuScreen.removeOverlay(tab);
            this.activeChats.remove(this.currentChat);
            FormItem replacement;
            MenuScreen.addOverlay(replacement = ItemFactory.createImageItem(null, presenceCode(this.retryCount), "",
                    0, 0), false);
            replacement.setPressed(true);
            replacement.setTimeout(350);
            this.activeChats.put(this.currentChat, replacement);
            for (int i = 0; i < this.recentContacts.size(); i++) {
                if (this.recentContacts.elementAt(i).equals(this.currentChat)) {
                    this.recentContacts.removeElementAt(i);
                }
            }
            this.recentContacts.insertElementAt(this.currentChat, 0);
        }
    }

    public final synchronized void openChat(String chat, boolean open) {
        // A null chat closes every tab and resets the retry count and the current chat.
        if (chat == null) {
            Enumeration tabs = this.activeChats.elements();
            while (tabs.hasMoreElements()) {
                MenuScreen.removeOverlay((FormItem) tabs.nextElement());
            }
            this.activeChats.clear();
            this.retryCount = 0;
            this.currentChat = null;
            return;
        }
        if (open) {
            // A new chat gets a pressed tab built for the current retry count and becomes current;
            // opening an existing chat only refreshes its list entry.
            if (!this.activeChats.containsKey(chat)) {
                FormItem tab = ItemFactory.createImageItem(null, presenceCode(this.retryCount), "", 0, 0);
                this.currentChat = chat;
                MenuScreen.addOverlay(tab, false);
                tab.setPressed(true);
                tab.setTimeout(350);
                this.activeChats.put(chat, tab);
                for (int i = 0; i < this.recentContacts.size(); i++) {
                    if (this.recentContacts.elementAt(i).equals(chat)) {
                        this.recentContacts.removeElementAt(i);
                    }
                }
                this.recentContacts.insertElementAt(chat, 0);
            }
            EditScreen.updateListEntry(true, chat);
            // Any exception from notifying or flagging the chat's network is swallowed, so opening
            // still succeeds.
            try {
                NetworkConfig.notifyByMode(NetworkConfig.indexOfNetwork(chat));
                networkFlags[NetworkConfig.indexOfNetwork(chat)] = true;
                return;
            } catch (Exception e) {
                return;
            }
        }
        FormItem tab;
        // Closing removes the tab and the recent entry only if the chat has a tab; otherwise
        // nothing changes.
        if ((tab = (FormItem) this.activeChats.get(chat)) != null) {
            MenuScreen.removeOverlay(tab);
            this.activeChats.remove(chat);
            for (int i = 0; i < this.recentContacts.size(); i++) {
                if (this.recentContacts.elementAt(i).equals(chat)) {
                    this.recentContacts.removeElementAt(i);
                }
            }
            EditScreen.updateListEntry(false, null);
        }
    }

    /**
     * Starts a CommandThread carrying the return command and the text; starting it inside the lock
     * orders it after any synchronized call in progress.
     */
    public final void startWorker(String text) {
        synchronized (this) {
            CommandThread worker;
            (worker = new CommandThread(this, MenuScreen.returnCommand, text)).start();
        }
    }

    public final void showConversation(String chat, boolean notifyOnConnect) {
        String target = chat;
        if (notifyOnConnect) {
            showOnConnect = true;
        }
        // Without a name, the most recent chat is used, or the network name in setting 0 when no
        // chat was opened.
        if (target == null) {
            if (this.recentContacts.size() > 0) {
                target = (String) this.recentContacts.elementAt(0);
            } else {
                target = NetworkConfig.getStringSetting((short) 0);
            }
        }
        this.currentChat = null;
        // For the current network with its group flag set, only a close request is dispatched;
        // otherwise a sync request leads to the target.
        if (target.equals(NetworkConfig.getStringSetting((short) 0)) && NetworkConfig.isGroupSetFor(target)) {
            engine.dispatch(AppContext.packCloseRequest());
            return;
        }
        engine.dispatch(AppContext.packSyncRequest(AppContext.packCloseRequest(), AppContext.packFlagRequest(true), false, target));
    }

    private boolean hasRecent() {
        if (this.recentContacts.size() > 0) {
            return true;
        }
        return false;
    }

    public final boolean isEnabled() {
        return false;
    }

    public final long getTimeout() {
        return NetworkConfig.getIntSetting((short) 4);
    }

    /**
     * confirm true builds a new okCommand and the idle notice, storing the current screen so that
     * addCommand can return to an open chat. false sends the application to the background.
     */
    public final void onIdleChanged(boolean confirm) {
        if (confirm) {
            String message = Strings.getString(72);
            okCommand = new Command(Strings.getString(44), Command.SCREEN, 1);
            this.errorForm = PromptScreen.createInfoForm(null, message, okCommand, this);
            this.errorForm.setUserData(DisplayManager.getCurrentScreen());
            engine.showScreen(this.errorForm);
            return;
        }
        this.moveToBackground();
    }

    public final void onKey(char c) {
        // Each key is appended through ensureTrailing and the result saved to setting 26 at once.
        NetworkConfig.statusMessage = AppContext.ensureTrailing(NetworkConfig.statusMessage, c);
        NetworkConfig.setStringSetting((short) 26, NetworkConfig.statusMessage);
    }

    public final String getName() {
        // An empty message is reloaded from setting 26 before it is returned.
        if (ChatTextUtil.isEmpty(NetworkConfig.statusMessage)) {
            NetworkConfig.statusMessage = NetworkConfig.getStringSetting((short) 26);
        }
        return NetworkConfig.statusMessage;
    }

    // Field accessors for the keep-alive timer task.
    static ItemFactory tertiaryItemOf(ImMidlet owner) {
        return owner.tertiaryItem;
    }

    /**
     * The setters return the value they store, so the task can use them inside expressions.
     */
    static int setHostSlot(ImMidlet owner, int slot) {
        owner.hostSlot = slot;
        return slot;
    }

    static int hostSlotOf(ImMidlet owner) {
        return owner.hostSlot;
    }

    static String[][] hostTableOf(ImMidlet owner) {
        return owner.hostTable;
    }

    static int hostIndexOf(ImMidlet owner) {
        return owner.hostIndex;
    }

    static int setHostIndex(ImMidlet owner, int index) {
        owner.hostIndex = index;
        return index;
    }

    static MenuScreen screenBuilderOf(ImMidlet owner) {
        return owner.screenBuilder;
    }

    static Timer keepAliveTimerOf(ImMidlet owner) {
        return owner.keepAliveTimer;
    }

    /**
     * Clears the field and returns null whatever timer is passed; it does not cancel the timer.
     */
    static Timer clearKeepAliveTimer(ImMidlet owner, Timer timer) {
        owner.keepAliveTimer = null;
        return null;
    }
}
