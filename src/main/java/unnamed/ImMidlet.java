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
    public static String pendingUser;
    public static String pendingAction;
    public static int screenState = 0;
    public ContactListScreen contactScreen = null;
    public MessageRouter router = null;
    public DisplayHelper displayHelper = null;
    public static ImMidlet instance;
    private MenuScreen screenBuilder;
    private ChatItem primaryItem;
    private ChatItem secondaryItem;
    private int progressBase;
    private ChatItem tertiaryItem;
    private String[][] hostTable = null;
    private int hostIndex;
    private int hostSlot;
    private Timer keepAliveTimer = null;
    private long lastActivityTime;
    public AccountListScreen accountScreen;
    private static Command retryCommand;
    private static Command cancelCommand;
    private static Command chatCommand;
    private static Command okCommand;
    private static Command aboutCommandStatic;
    public ImSessionManager connection;
    public static boolean exitRequested = false;
    public static boolean resetting = false;
    public static boolean busy = false;
    public MessageRelay messageRelay = null;
    private AboutScreen aboutScreen = null;
    private Command confirmCommand;
    private Command loginCommand;
    private Hashtable attributes = null;
    private Hashtable activeChats = new Hashtable();
    private Vector recentContacts = new Vector();
    public static boolean[] networkFlags = null;
    private int retryCount = 0;
    public String currentChat;
    private EditScreen editScreen;
    private ConversationScreen conversationScreen;
    private static boolean showOnConnect = false;
    private String lastStatus;
    private static int progressSteps = 5;
    private Object[] loginArgs;
    private Object[] pendingArgs;
    private static boolean listInitialized = false;
    private static Vector notifiedIndexes;
    private MenuScreen errorForm;

    /**
     * The network flags array is sized to the network name list, one flag per network, all false
     * at start.
     */
    public ImMidlet(Display display, MIDlet owner) {
        new Hashtable();
        this.editScreen = null;
        this.conversationScreen = null;
        this.display = display;
        instance = this;
        midlet = owner;
        app = this;
        this.router = new MessageRouter();
        networkFlags = new boolean[Config.networkNames.length];
        for (int i = 0; i < Config.networkNames.length; i++) {
            networkFlags[i] = false;
        }
        this.displayHelper = Config.getEngine();
        this.displayHelper.attach(this.display);
        this.attributes = new Hashtable();
    }

    public final String getAppId() {
        return "im";
    }

    private void showConnectingAlert() {
        Screen form = this.buildForm(Strings.get(1097), null, false, "", false);
        this.updateProgress(50, Strings.get(1096));
        app.showScreen(form);
        this.connection.sendPresence(null, 673);
    }

    public final void shutdown() {
        instance.refresh();
        AppContext.setCurrentDisplayable((Displayable) null);
    }

    /**
     * State is saved when not logged in, or when logged in and reachable. A logged-in session that
     * is unreachable is not saved.
     */
    public final int onSuspend() {
        app.showScreen((Screen) null);
        if (this.connection != null && (!this.connection.isLoggedIn() || this.connection.isReachable((String) null))) {
            this.connection.saveState();
        }
        persistState();
        return 0;
    }

    private void releaseScreen() {
        if (this.contactScreen != null) {
            RecordCache.detach(this.contactScreen);
            if (this.router != null) {
                this.router.clear();
            }
            this.contactScreen = null;
        }
    }

    public final boolean isDisplayReady() {
        return this.displayHelper.isEnabled();
    }

    /**
     * Stored presence 0..3 maps to item states 0, 1, 3 and 4, and other values map to -1. A state
     * is computed only while logged in.
     */
    private void refreshStatus() {
        int presence = Config.getInt((short) 154);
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
            Config.getInt((short) 106);
        }
        // With no chats and nothing pending, the network item is cleared. It is marked again only
        // while online.
        if (ChatManager.countChats() <= 0 && ChatManager.countPending() <= 0) {
            this.displayHelper.setItemState(Config.getInt((short) 106), false);
            return;
        }
        ChatManager.setActive(Config.getString((short) 170).length() > 0 || ChatManager.countPending() > 0);
        if (((ImMidlet) app).connection != null && ((ImMidlet) app).connection.isOnline()) {
            this.displayHelper.setItemState(Config.getInt((short) 106), true);
        }
    }

    public final void saveLastActive() {
        Config.setString((short) 160, String.valueOf(AppContext.now()));
    }

    public final void showScreen(Screen screen) {
        DisplayManager.showDisplayable(screen);
    }

    public final void addCommand(Command command, BaseItem item, MenuScreen screen) {
        if (command == chatCommand) {
            app.dispatchEvent(AppContext.chatEvent(pendingUser, this.connection.connection.getLabel(pendingUser), false, false,
                    false, AppContext.appEvent(this)));
            return;
        }
        // The retry, cancel and back commands only matter in state 6, the incoming chat prompt.
        // There they restore the event saved in the prompt's tag and request exit; in any other
        // state they fall through to refresh().
        if (command != retryCommand && command != cancelCommand && command != MenuScreen.BACK) {
            if (command == MenuScreen.CANCEL) {
                this.connection.cancelLogin();
                return;
            }
            if (command == MenuScreen.STOP) {
                this.showNotice((String) null, 5);
                return;
            }
            // In the version screen state (12), OK re-dispatches the event wrapped in slot 1 of
            // the current event.
            if (screenState == 12 && command == MenuScreen.OK) {
                app.dispatchEvent((Object[]) currentEvent[1]);
                return;
            }
            if (command == MenuScreen.OK) {
                if (screenState == 1) {
                    app.dispatchEvent(AppContext.menuEvent(false));
                    return;
                }
                instance.getDisplay();
            } else {
                if (command == aboutCommandStatic) {
                    app.dispatchEvent((Object[]) this.loginArgs[6]);
                    return;
                }
                // Confirming the prompt stores 2 in setting 125, so the next type 5 event logs in
                // directly instead of prompting again. Choosing the login command stores 1.
                if (command == this.confirmCommand) {
                    Config.setInt((short) 125, 2);
                    String user = Config.getString((short) 101);
                    String network = Config.networkNames[Config.getInt((short) 106)];
                    Object[] home = AppContext.homeEvent();
                    Object[] success = AppContext.screenEvent(DialogScreen.createAlertWithArgs(null,
                            Strings.format(1006, new String[] {user}), AlertType.CONFIRMATION, 1500, this, home));
                    Object[] menu = AppContext.menuEvent(true);
                    Object[] cancel = AppContext.cancelEvent();
                    app.dispatchEvent(AppContext.loginEvent((short) 1, user, Config.getString((short) 102), network,
                            Config.getBoolean((short) 117), success, menu, cancel));
                    return;
                }
                if (command == this.loginCommand) {
                    Config.setInt((short) 125, 1);
                    screenState = 1;
                } else if (command == okCommand) {
                    // OK dismisses the exit form only when it is the form being acted on.
                    if (screen == this.errorForm) {
                        dismissError();
                    }
                    this.refresh();
                    return;
                }
            }
        } else if (screenState == 6) {
            Object[] previous;
            if ((previous = (Object[]) screen.getTag()) != null) {
                currentEvent = previous;
            }
            app.requestExit();
            exitRequested = true;
            return;
        }
        this.refresh();
    }

    public final Command[] getCommands(BaseItem item, MenuScreen screen) {
        return null;
    }

    public final void removeCommands(BaseItem item) {}

    public final void onDisplayChanged(Displayable displayable) {
        AppContext.setCurrentDisplayable(displayable);
    }

    public final void refresh() {
        // Events flagged with 0x4000 are handled without changing the screen
        if ((((Short) currentEvent[0]).shortValue() & 0x4000) == 0) {
            // A session idle for over 8 hours is marked busy and shows the connecting form instead
            // of the normal screen. The check below then skips showScreen while busy.
            if (this.connection != null && !ChatTextUtil.isEmpty(ImSessionManager.getScreenName()) && this.connection.isBusy()) {
                String lastActive = Config.getString((short) 160);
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
            if (this.connection == null || ChatTextUtil.isEmpty(ImSessionManager.getScreenName()) || !this.connection.isBusy()) {
                app.showScreen(this.getDisplay());
            }
        }
    }

    public final Screen getDisplay() {
        switch (screenState) {
            case 1: {
                LoginScreen loginScreen = new LoginScreen(this, this);
                return loginScreen.getDisplay();
            }
            case 2: {
                this.progressBase = 0;
                String title;
                if (Config.isModeZero()) {
                    title = Config.getString((short) 140);
                } else {
                    title = Config.getString((short) 101);
                }
                String host = null;
                // When setting 28 is 1, a host is picked from a ';'-separated list. With unset
                // networks there is one list (string 3). Otherwise there are three lists (strings
                // 0-2), and setting 29 rotates through them across logins: 0, 1, 2, 0, and so on.
                if (Config.getInt((short) 28) == 1) {
                    this.hostIndex = 0;
                    this.hostSlot = 0;
                    if (Config.countUnsetNetworks() > 0) {
                        this.hostTable = new String[][] {ChatTextUtil.split(Strings.get(3), ';', false)};
                    } else {
                        this.hostTable = new String[][] {ChatTextUtil.split(Strings.get(0), ';', false),
                                ChatTextUtil.split(Strings.get(1), ';', false), ChatTextUtil.split(Strings.get(2), ';', false)};
                        this.hostIndex = Config.getInt((short) 29);
                        Config.setInt((short) 29, (this.hostIndex + 1) % this.hostTable.length);
                    }
                    // The form always starts at slot 0 of the chosen list. The keep-alive task
                    // moves hostSlot and hostIndex through the accessors at the end of this class.
                    host = this.hostTable[this.hostIndex][this.hostSlot];
                }
                return this.buildForm(title, MenuScreen.CANCEL, true, host, true);
            }
            case 4:
                this.progressBase = 0;
                return this.buildForm(Strings.format(1028, new String[] {Config.getString((short) 101)}), MenuScreen.STOP, true,
                        "", false);
            case 7:
                return this.getAboutScreen();
            case 13:
                this.accountScreen = new AccountListScreen(this, this);
                return this.accountScreen.getDisplay();
            // Any state without its own case lands on the contact list and forces screenState to
            // 3.
            default:
                screenState = 3;
                busy = true;
                if (this.contactScreen == null) {
                    this.ensureConnection();
                    // Construction is retried once after a collection. If both attempts fail, this
                    // returns null and the router listener is set to null.
                    try {
                        this.contactScreen = new ContactListScreen(this, this);
                    } catch (Throwable e) {
                        try {
                            System.gc();
                            this.contactScreen = new ContactListScreen(this, this);
                        } catch (Throwable retryError) {}
                    }
                }
                if (this.contactScreen != null) {
                    this.contactScreen.setHasRecent(this.hasRecent());
                }
                this.router.setListener(this.contactScreen);
                if (this.contactScreen != null) {
                    return this.contactScreen.getDisplay();
                }
                return null;
        }
    }

    private void ensureConnection() {
        if (this.connection == null) {
            this.initConnection(false);
            this.connection.startPollerThread();
        }
        if (this.connection != null && this.connection.connection == null) {
            this.connection.connection = RecordCache.loadRoster(Config.getString((short) 101));
        }
    }

    /**
     * Each call makes a new form. The keep-alive timer is always cancelled first, so at most one
     * timer runs. A new timer, ticking every 6000 ms, is started only when the layout returned a
     * status item.
     */
    private Screen buildForm(String title, Command command, boolean useCommand, String hint, boolean showHint) {
        this.screenBuilder = new MenuScreen(this);
        // The layout returns exactly three items: [0] primary, [1] status (tertiaryItem), [2]
        // progress (secondaryItem). Any of them may be null.
        ChatItem[] items = DialogScreen.buildLayout(this.screenBuilder, title, hint, showHint, useCommand ? command : null);
        this.primaryItem = items[0];
        this.tertiaryItem = items[1];
        if (this.keepAliveTimer != null) {
            this.keepAliveTimer.cancel();
            this.keepAliveTimer = null;
        }
        if (this.tertiaryItem != null) {
            this.keepAliveTimer = new Timer();
            this.keepAliveTimer.scheduleAtFixedRate(new FrameTickTask(this, null), 6000L, 6000L);
            // lastActivityTime starts here and is refreshed by updateStatus; waitAndReset measures
            // against it.
            this.lastActivityTime = System.currentTimeMillis();
        }
        if (this.secondaryItem != null) {
            this.screenBuilder.removeItem(this.secondaryItem);
        }
        this.secondaryItem = items[2];
        if (this.secondaryItem != null) {
            this.screenBuilder.addItem(this.secondaryItem);
        }
        return this.screenBuilder;
    }

    /**
     * expectedState -1 always shows the message. Any other value shows it only when the state
     * before the restart matched; otherwise the state's own screen is shown.
     */
    public final void showNotice(String message, int expectedState) {
        int previousState = screenState;
        this.restartSession(false, true, null, null, null);
        if (expectedState != -1 && previousState != expectedState) {
            app.showScreen(this.getDisplay());
            return;
        }
        MenuScreen notice = DialogScreen.createScreen(null, message, MenuScreen.OK, this);
        app.showScreen(notice);
    }

    /**
     * While the display is not ready, the event is only stored as current so it is shown on
     * resume; otherwise it is dispatched.
     */
    public final synchronized void onReconnect() {
        if (!app.isDisplayReady()) {
            currentEvent = (Object[]) this.pendingArgs[1];
        } else {
            app.dispatchEvent((Object[]) this.pendingArgs[1]);
        }
        this.connection.setBusy(false);
    }

    /**
     * This waits only when the last status update is under 2000 ms old. It sleeps for the elapsed
     * time, which is 0 to 1999 ms, then drops all form items so later progress and status calls do
     * nothing.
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

    public final synchronized void showPendingAlert() {
        this.waitAndReset();
        // loginArgs slot 7 is optional; when null, nothing follows.
        if (this.loginArgs[7] != null) {
            app.dispatchEvent((Object[]) this.loginArgs[7]);
        }
    }

    public final synchronized void onReconnectAlt() {
        this.waitAndReset();
        // With the display not ready, the status is refreshed and the success event is stored
        // rather than shown. Flagged events skip both the reload and the dispatch.
        if (!app.isDisplayReady()) {
            this.refreshStatus();
            currentEvent = (Object[]) this.loginArgs[5];
        } else if ((((Short) currentEvent[0]).shortValue() & 0x4000) == 0) {
            if (this.contactScreen != null) {
                this.contactScreen.reload();
            }
            app.dispatchEvent((Object[]) this.loginArgs[5]);
        }
        this.setStatusText(Config.getString((short) 0));
        if (this.accountScreen != null) {
            AccountListScreen.refreshAll();
        }
    }

    public final void setStatusText(String text) {
        if (this.aboutScreen != null) {
            this.aboutScreen.setStatusText(text);
        }
    }

    /**
     * The detail argument is not used; the message is shown on its own with the about command.
     */
    public final synchronized void showNoticeLocked(String message, String detail) {
        if ((((Short) currentEvent[0]).shortValue() & 0x4000) == 0) {
            screenState = 1;
            MenuScreen notice = DialogScreen.createScreen(null,
                    new StringBuffer().append(message)
                            .append(!ChatTextUtil.isEmpty((String) null)
                                    ? new StringBuffer().append(" (").append((String) null).append(")").toString() : "")
                            .toString(),
                    aboutCommandStatic, this);
            app.dispatchEvent(AppContext.screenEvent(notice));
        }
    }

    /**
     * Progress only moves forward. A percent below progressBase is clamped up, so step is never
     * negative. Example: with base 0, percent 50 and 5 steps, step is 10 and the loop adds 0, 10,
     * 20, 30 and 40 in turn, so the base passes 0, 10, 30, 60 and 100.
     */
    public final synchronized void updateProgress(int percent, String text) {
        // Flagged (0x4000) events and a form without a progress item make this a no-op.
        if ((((Short) currentEvent[0]).shortValue() & 0x4000) == 0 && this.secondaryItem != null && this.screenBuilder != null) {
            if (percent < this.progressBase) {
                percent = this.progressBase;
            }
            int step = (percent - this.progressBase) / progressSteps;
            for (int i = 0; i < progressSteps; i++) {
                this.progressBase += i * step;
                this.secondaryItem.setPressed((short) this.progressBase, text);
            }
            // Reaching 100 marks the primary item complete and resets the base to 0 for the next
            // form.
            if (percent >= 100) {
                if (this.primaryItem != null) {
                    this.primaryItem.setComplete(true);
                }
                this.progressBase = 0;
            }
        }
    }

    public final synchronized void updateStatus(String text) {
        if ((((Short) currentEvent[0]).shortValue() & 0x4000) == 0 && this.tertiaryItem != null) {
            this.tertiaryItem.setText(text);
            this.lastActivityTime = System.currentTimeMillis();
        }
    }

    public static void showAlert(String message, AlertType type) {
        if (instance.contactScreen != null && instance.contactScreen.visible) {
            app.dispatchEvent(AppContext.screenEvent(DialogScreen.createAlert(null, message, type, 1500, instance)));
        }
    }

    public final void onPresenceResult(int result) {
        screenState = 4;
        this.refresh();
    }

    public final void onEvent(String source, int value, int code, boolean accepted) {
        if (accepted && code == 333) {
            Config.setInt((short) 123, value);
            this.refresh();
        }
    }

    /**
     * The session is always torn down and the state returned to login (1) first. After that, a
     * non-error restart shows the confirmation alert for 1500 ms. An error shows an ERROR alert
     * with timeout -2 and the connection's message, unless the connection was busy. In that case
     * busy is cleared and next is dispatched with no alert.
     */
    private void restartSession(boolean hasError, boolean silent, String user, String reason, Object[] next) {
        this.releaseScreen();
        if (this.connection != null) {
            this.connection.disconnect(true);
        }
        String network;
        Config.setAlertEnabled(network = Config.getString((short) 0), false);
        this.setStatusText(network);
        screenState = 1;
        Config.getEngine();
        Config.getInt((short) 106);
        Config.getEngine().setItemState(Config.getInt((short) 106), false);
        boolean show = false;
        String message = Strings.get(1007);
        AlertType type = AlertType.CONFIRMATION;
        int timeout = 1500;
        // The status text stored under 169 for the current network is replaced by an empty value,
        // with lastStatus passed alongside.
        Config.setNetworkString((short) 169, "", this.lastStatus);
        if (!hasError) {
            show = true;
        } else if (this.connection != null) {
            if (this.connection.isBusy()) {
                this.connection.setBusy(false);
                if (!silent) {
                    app.dispatchEvent(next);
                }
            } else {
                show = true;
                type = AlertType.ERROR;
                timeout = -2;
                message = this.connection.getErrorMessage(user, reason, (short) 999);
            }
        }
        if (!silent && show) {
            app.dispatchEvent(AppContext.screenEvent(DialogScreen.createAlertWithArgs(null, message, type, timeout, this, next)));
            // When the display is not ready, the same alert is dispatched a second time with
            // instance as its handler.
            if (!app.isDisplayReady()) {
                app.dispatchEvent(AppContext.screenEvent(DialogScreen.createAlertWithArgs(null, message, type, timeout, instance,
                        next)));
            }
        }
    }

    public static MenuScreen buildVersionScreen(CommandHandler handler, boolean alternate, boolean extended) {
        Config.getString((short) 0);
        Config.applyTheme();
        MenuScreen screen;
        (screen = new MenuScreen(handler)).clear();
        screen.hideFooter(false);
        if (!alternate) {
            screen.addItem(ChatItem.createItem(screen, 12, "", true));
        } else {
            screen.addItem(ChatItem.createItem(screen, 1001, "", true));
        }
        screen.addItem(ChatItem.createSpacer(screen, 10, true));
        screen.addItem(ChatItem.createItem(screen, 10, "", true));
        screen.addItem(ChatItem.createSpacer(screen, 10, true));
        StringBuffer buffer;
        (buffer = new StringBuffer(Strings.get(97))).append(" ");
        String appProperty;
        if (!ChatTextUtil.isEmpty(appProperty = midlet.getAppProperty("IM-Version"))) {
            buffer.append(appProperty);
        } else {
            buffer.append(midlet.getAppProperty("MIDlet-Version"));
        }
        screen.appendItems(ChatItem.createItems(screen, buffer.toString(), ChatTextUtil.defaultStyle(), false, true, -1, false,
                false, false), true);
        screen.addCommand(MenuScreen.OK);
        return screen;
    }

    public static MenuScreen buildMainMenu(CommandHandler handler) {
        MenuScreen menu;
        (menu = new MenuScreen(handler)).setCentered(false);
        menu.resetFooter();
        Config.applyTheme();
        String user = Config.getString((short) 101);
        String[] suffixes = ChatTextUtil.tokenize(Strings.get(76));
        int selected;
        // Only indexes below suffixes.length - 1 are used for the suffix lookup. A negative stored
        // index is reset to 0 and saved; an index that is too large is left as it is.
        if ((selected = Config.getInt((short) 123)) > -1 && selected < suffixes.length - 1) {
            int indexOf;
            if ((indexOf = user.indexOf(suffixes[selected])) != -1) {
                user.substring(0, indexOf);
            }
        } else if (selected < 0) {
            selected = 0;
            Config.setInt((short) 123, 0);
        }
        menu.appendItems(ChatItem.createItems(menu, Strings.get(8), ChatTextUtil.defaultStyle(), false, true, -1, false, false,
                false), true);
        ChatItem list;
        (list = ChatItem.createList(menu, "", 1, suffixes, new int[] {13, 14})).setSelected(selected, true);
        menu.addItem(list);
        menu.addCommand(MenuScreen.OK);
        menu.setBackCommand(MenuScreen.CANCEL);
        return menu;
    }

    /**
     * full loads settings section 2 and recreates the commands. A new session is registered in the
     * first empty holder slot, and is not registered if every slot is taken.
     */
    private void initConnection(boolean full) {
        if (full) {
            Config.loadSection(2);
        }
        if (this.connection == null) {
            this.connection = new ImSessionManager(this, sessionHolder);
            WorkerThread holder = sessionHolder;
            ImSessionManager session = this.connection;
            for (int i = 0; i < holder.slots.length; i++) {
                if (holder.slots[i] == null) {
                    holder.slots[i] = session;
                    break;
                }
            }
        }
        if (full) {
            retryCommand = MenuScreen.BACK;
            cancelCommand = new Command(Strings.get(39), 1, 2);
            chatCommand = new Command(Strings.get(45), 4, 2);
            okCommand = new Command(Strings.get(44), 1, 1);
            aboutCommandStatic = new Command(Strings.get(44), 4, 1);
            // The room store is reopened only if one already exists; onStart creates the first
            // one.
            if (RoomListScreen.roomStore != null) {
                RoomListScreen.roomStore = new PersistentStringList("HST", Config.getInt((short) 6), Config.getInt((short) 8),
                        false);
            }
        }
        ChatManager.init();
    }

    /**
     * AboutScreen construction can throw IOException, which is only printed here.
     */
    private Screen getAboutScreen() {
        if (this.aboutScreen == null) {
            try {
                this.aboutScreen = new AboutScreen(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.aboutScreen.selectedIndex = Config.indexOfNetwork(Config.getString((short) 0));
        }
        return this.aboutScreen.getScreen();
    }

    public final ScreenCallback buildContactScreen(ScreenCallback parent, int status, int context, boolean editable,
            boolean modal) {
        DialogScreen dialog = new DialogScreen(this, parent);
        String[] names = RecordCache.getCategoryNames();
        int protocol = Config.getInt((short) 115);
        short[] codes;
        // With exactly two category codes, status 2 or higher folds to 0 under protocol 2 and to 1
        // otherwise.
        if ((codes = RecordCache.getCategoryCodes()).length == 2 && status >= 2) {
            if (protocol == 2) {
                status = 0;
            } else {
                status = 1;
            }
        }
        int selected = indexOf(Config.getAllowedStatuses(), status);
        if (Config.isModeTwo()) {
            String[] texts = Config.getCustomStatusTexts();
            String[] availability = Config.getCustomStatusAvailability();
            names = CustomStatus.mergeNames(names, texts);
            codes = CustomStatus.mergeCodes(codes, availability);
            // A stored custom status text (128) takes priority over the numeric selection.
            if (!ChatTextUtil.isEmpty(Config.getString((short) 128))) {
                selected = CustomStatus.indexOfCustomStatus(Config.getString((short) 128));
            } else {
                selected = CustomStatus.indexOfDigit(selected);
            }
        }
        dialog.build(Strings.get(1093), names, codes, selected, editable, context, modal, (short) -1, true);
        return dialog;
    }

    /**
     * This returns 0 both for a match at position 0 and for no match at all. Callers get the first
     * entry as the fallback.
     */
    public static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return 0;
    }

    public final int onStart() {
        Config.loadSection(1);
        RoomListScreen.roomStore = new PersistentStringList("HST", Config.getInt((short) 6), Config.getInt((short) 8), false);
        currentEvent = AppContext.appEvent(this);
        return 0;
    }

    public final int onLoad() {
        app.dispatchEvent(AppContext.conversationEvent(AppContext.homeEvent(), AppContext.listEvent(), true, null));
        if (this.connection != null) {
            for (int i = 0; i < Config.networkNames.length; i++) {
                if (this.connection.isReachable(Config.networkNames[i])) {
                    boolean hasText = Config.getNetworkString((short) 170, Config.networkNames[i]).length() > 0;
                    boolean alertEnabled = Config.isAlertEnabled(Config.networkNames[i]);
                    Config.getEngine().setItemState(i, hasText || alertEnabled);
                }
            }
        }
        return 0;
    }

    /**
     * The chat manager is reset only when a room store was open.
     */
    public final int onStop() {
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
     * A session counts only when a current event exists and is not flagged 0x4000.
     */
    public final boolean hasSession() {
        if (currentEvent != null) {
            if ((((Short) currentEvent[0]).shortValue() & 0x4000) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A network whose name appears in text is flagged and alert-enabled every time, but
     * notifyNetwork fires only once per network for the life of the process. notifiedIndexes
     * remembers which networks have already been notified.
     */
    public final boolean openContact(String text) {
        if (text != null) {
            int network = -1;
            for (int i = 0; i < Config.networkNames.length; i++) {
                if (text.indexOf(Config.networkNames[i]) != -1) {
                    network = i;
                    break;
                }
            }
            if (network != -1) {
                // Settings and the notified list are set up lazily on the first match.
                if (!listInitialized) {
                    Config.initSettings();
                    notifiedIndexes = new Vector();
                    listInitialized = true;
                }
                this.displayHelper = Config.getEngine();
                this.displayHelper.setItemState(network, true);
                Config.setAlertEnabled(Config.networkNames[network], true);
                if (notifiedIndexes.indexOf(new Integer(network)) <= -1) {
                    notifiedIndexes.addElement(new Integer(network));
                    Config.notifyNetwork(network);
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Each event is an Object[] whose slot 0 is a Short type code and whose other slots depend on
     * that type. The event being replaced is kept in previous so the type 15 prompt and the
     * offline login rewrite can refer back to it.
     */
    public final int dispatchEvent(Object[] event) {
        Object[] previous = this.currentEvent;
        this.currentEvent = event;
        short type = ((Short) event[0]).shortValue();
        // busy is cleared on every dispatch and set again only by the branches that land on the
        // contact list (screenState 3).
        busy = false;
        if (type == 0) {
            ScreenCallback target;
            (target = (ScreenCallback) event[1]).refresh();
        } else if (type == 15) {
            String user = (String) event[1];
            String name = (String) event[2];
            if (!ChatTextUtil.isEmpty(name)) {
                pendingUser = user;
                // The incoming chat prompt is built only after an exit was requested; otherwise
                // only pendingUser is recorded.
                if (exitRequested) {
                    screenState = 6;
                    MenuScreen request = new MenuScreen(instance);
                    // Outside mode one, the name is truncated to the prompt's inner width.
                    String shown = Config.isModeOne() ? name : DialogScreen.truncateText(name, request.getInnerViewWidth(), 8);
                    request.addItem(ChatItem.createLabel(request, Strings.format(1091, new String[] {shown})));
                    request.addItem(ChatItem.createItem(request, 1002, "", true));
                    request.appendItems(ChatItem.createItems(request, Strings.format(38, new String[] {shown}),
                            ChatTextUtil.defaultStyle(), false, false, -1, false, false, false), true);
                    request.resetFooter();
                    request.addCommand(chatCommand);
                    request.setBackCommand(MenuScreen.BACK);
                    request.setTag(previous);
                    app.showScreen(request);
                }
            }
        } else if (type == 16) {
            MenuScreen screen = (MenuScreen) event[1];
            app.showScreen(screen);
        } else if (type == 14) {
            if (this.contactScreen != null) {
                this.contactScreen.updateContacts();
            }
        } else if (type == 11) {
            screenState = 11;
            RoomListScreen rooms;
            (rooms = new RoomListScreen(event)).refresh();
        } else if (type == 12) {
            screenState = 12;
            MenuScreen about = buildVersionScreen(this, true, true);
            app.showScreen(about);
        } else if (type == 5) {
            // Auto-login needs setting 122, event[1] false, a stored user, and either a stored
            // password (102) or the value under 143. Otherwise the login screen is shown.
            if (Config.getBoolean((short) 122) && !((Boolean) event[1]).booleanValue()
                    && !ChatTextUtil.isEmpty(Config.getString((short) 101))
                    && (!ChatTextUtil.isEmpty(Config.getString((short) 102))
                            || !ChatTextUtil.isEmpty(Config.getString((short) 143)))) {
                // In mode one, with 125 equal to 1, the user is asked first. The two commands are
                // kept so addCommand can recognise them.
                if (Config.isModeOne() && Config.getInt((short) 125) == 1) {
                    MenuScreen prompt;
                    (prompt = new MenuScreen(this)).addItem(ChatItem.createLabel(prompt, Strings.get(80)));
                    prompt.setAutoClose(true);
                    BaseItem[] items;
                    if ((items = ChatItem.createItems(prompt, Strings.get(1078), ChatTextUtil.defaultStyle(), false, false, -1,
                            false, false, false)) != null) {
                        for (int i = 0; i < items.length; i++) {
                            prompt.addItem(items[i]);
                        }
                    }
                    prompt.addItem(ChatItem.createSpacer(prompt, 4, true));
                    this.confirmCommand = prompt.addCommand(prompt.createSelectCommand(1079));
                    this.loginCommand = prompt.setBackCommand(prompt.createNamedCommand(1080));
                    prompt.pendingAddress = true;
                    screenState = 10;
                    app.showScreen(prompt);
                } else {
                    String network = Config.getString((short) 0);
                    Object[] home = AppContext.homeEvent();
                    Object[] menu = AppContext.menuEvent(true);
                    Object[] cancel = AppContext.cancelEvent();
                    app.dispatchEvent(AppContext.loginEvent((short) 1, Config.getString((short) 101),
                            Config.getString((short) 102), network, Config.getBoolean((short) 117), home, menu, cancel));
                }
            } else {
                screenState = 1;
                this.refresh();
            }
        } else if (type == 21) {
            this.lastStatus = Config.getString((short) 0);
            screenState = 13;
            instance.refresh();
        } else if (type == 1) {
            screenState = 2;
            this.loginArgs = event;
            startLogin((String) event[1], (String) event[2], (String) event[3], ((Boolean) event[4]).booleanValue());
            this.refresh();
            if (this.connection == null) {
                this.initConnection(app.isDisplayReady());
                this.connection.startPollerThread();
            }
            this.connection.setPassword((String) event[2]);
        } else if (type == 16388) {
            screenState = 2;
            this.loginArgs = event;
            startLogin((String) event[1], (String) event[2], (String) event[3], ((Boolean) event[4]).booleanValue());
            if (this.connection == null) {
                this.initConnection(false);
                this.connection.startPollerThread();
            }
            this.connection.setPassword((String) event[2]);
        } else if (type == 20) {
            if (this.contactScreen != null) {
                this.contactScreen.refresh();
            }
        } else if (type != 2 && type != 10) {
            if (type == 3) {
                if (this.contactScreen != null) {
                    this.contactScreen.closeSession(this.lastStatus);
                }
                if (((Boolean) event[3]).booleanValue()) {
                    this.conversationScreen = new ConversationScreen(event, true);
                    this.conversationScreen.refresh();
                } else {
                    this.editScreen = new EditScreen(event);
                    this.editScreen.refresh();
                }
            } else if (type == 17) {
                if (this.editScreen != null) {
                    this.editScreen.refresh();
                } else {
                    // When there is no edit screen, this relies on a conversation screen having
                    // been created by a type 3 event.
                    this.conversationScreen.refresh();
                }
            } else if (type == 6) {
                if (this.contactScreen != null) {
                    this.contactScreen.closeSession(this.lastStatus);
                }
                if (this.connection != null) {
                    this.connection.reset();
                }
                resetting = true;
                this.releaseScreen();
                this.router.clear();
                ChatManager.reset();
                ChatManager.init();
                String network;
                if (!ChatTextUtil.isEmpty(network = (String) event[4])) {
                    Config.setString((short) 0, network);
                }
                Config.getString((short) 0);
                Config.applyTheme();
                ChatTextUtil.clearCache();
                this.openChat(Config.getString((short) 0), false);
                try {
                    // Setting 155 discards the saved session, so the restore falls through to
                    // event[2].
                    if (Config.getBoolean((short) 155)) {
                        Config.setString((short) 151, null);
                    }
                    String savedSession;
                    if (!ChatTextUtil.isEmpty(savedSession = Config.getString((short) 151))) {
                        this.pendingArgs = event;
                        this.initConnection(true);
                        this.connection.startPollerThread();
                        resetting = false;
                        // event[3] decides whether the version splash is shown. showResult is
                        // always true here, so the else-if below that sets the password is never
                        // taken.
                        Boolean showSplash = (Boolean) this.pendingArgs[3];
                        boolean showResult = true;
                        if (showResult && showSplash.booleanValue()) {
                            Config.isModeTwo();
                            MenuScreen splash;
                            (splash = new MenuScreen(this)).clear();
                            splash.hideFooter(false);
                            splash.addItem(ChatItem.createItem(splash, 1001, "", true));
                            StringBuffer buffer;
                            (buffer = new StringBuffer(Strings.get(97))).append(" ");
                            buffer.append(midlet.getAppProperty("MIDlet-Version"));
                            splash.appendItems(ChatItem.createTextItems(splash, buffer.toString(), false, true, -1, false, false),
                                    true);
                            app.showScreen(splash);
                        }
                        // For auto-login with 130 set, a last activity older than 8 hours
                        // (28800000 ms) marks the session busy and shows the connecting form.
                        // Otherwise event[1] is dispatched at once.
                        if (this.connection.isAutoLogin()) {
                            screenState = 3;
                            busy = true;
                            if (Config.getBoolean((short) 130)) {
                                String lastActive = Config.getString((short) 160);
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
                                        app.dispatchEvent((Object[]) this.pendingArgs[1]);
                                    }
                                }
                            } else {
                                this.connection.setBusy(false);
                                if (showResult) {
                                    app.dispatchEvent((Object[]) this.pendingArgs[1]);
                                }
                            }
                        } else {
                            this.connection.setBusy(false);
                            if (showResult) {
                                app.dispatchEvent((Object[]) this.pendingArgs[2]);
                            } else if (Config.getBoolean((short) 122) && !ChatTextUtil.isEmpty(Config.getString((short) 101))
                                    && !ChatTextUtil.isEmpty(Config.getString((short) 102))
                                    && Config.getInt((short) 125) != 1) {
                                this.connection.setPassword(Config.getString((short) 102));
                            }
                        }
                        this.refreshStatus();
                    } else {
                        resetting = false;
                        app.dispatchEvent((Object[]) event[2]);
                    }
                } catch (Exception e) {
                    return 0;
                } finally {
                    resetting = false;
                    System.gc();
                    if (this.connection != null) {
                        this.connection.endRestore();
                    }
                }
            } else if (type == 7) {
                if (this.contactScreen != null) {
                    this.contactScreen.closeSession(this.lastStatus);
                }
                screenState = 7;
                this.refresh();
            } else if (type == 8) {
                Object[] next = (Object[]) event[1];
                if (this.connection.acceptEvent(false, next)) {
                    app.dispatchEvent(next);
                }
            } else if (type == 9) {
                String user;
                this.restartSession(!ChatTextUtil.isEmpty(user = (String) event[1]), false, user, (String) event[2],
                        (Object[]) event[3]);
            } else if (type == 13) {
                if (this.contactScreen == null) {
                    this.ensureConnection();
                    try {
                        this.contactScreen = new ContactListScreen(this, this);
                    } catch (Throwable e) {}
                }
                if (this.contactScreen != null) {
                    this.contactScreen.setHasRecent(this.hasRecent());
                }
                this.router.setListener(this.contactScreen);
                if (this.contactScreen != null) {
                    this.contactScreen.handleEvent(event);
                }
            }
        } else if (this.connection != null && this.connection.isReachable((String) null)) {
            // While still offline, the event is not shown. It is parked as the success target of a
            // login event, and -2 tells the caller it was deferred.
            if (!this.connection.isOnline()) {
                synchronized (this) {
                    // A pending flagged login (16388) is rebuilt as a plain type 1 login that
                    // carries this event as its success target. The rebuilt event becomes both
                    // currentEvent and loginArgs, so the login completes into it. This runs under
                    // the object lock because the login callbacks are synchronized and read these
                    // fields.
                    if (((Short) previous[0]).shortValue() == 16388) {
                        Object[] login = AppContext.loginEvent((short) 1, (String) previous[1], (String) previous[2],
                                (String) previous[3], ((Boolean) previous[4]).booleanValue(), event, (Object[]) previous[5],
                                null);
                        this.currentEvent = login;
                        this.loginArgs = login;
                    }
                }
                // The progress form is rebuilt only when the login screen is the current state.
                if (screenState == 2) {
                    app.showScreen(this.getDisplay());
                }
                return -2;
            }
            if (this.contactScreen == null) {
                this.ensureConnection();
                try {
                    this.contactScreen = new ContactListScreen(this, this);
                } catch (Throwable e) {
                    // Only OutOfMemoryError gets a second attempt after a collection. Any other
                    // failure leaves contactScreen null, and the setHasRecent/reload calls below
                    // are then skipped.
                    if (e instanceof OutOfMemoryError) {
                        System.gc();
                        try {
                            this.contactScreen = new ContactListScreen(this, this);
                        } catch (Throwable retryError) {}
                    }
                }
            } else {
                this.contactScreen.resume();
            }
            if (this.contactScreen != null) {
                this.contactScreen.setHasRecent(this.hasRecent());
                this.contactScreen.reload();
            }
            this.router.setListener(this.contactScreen);
            if (type == 2) {
                this.refreshStatus();
                // Selection is reset only when arriving from somewhere other than the login
                // progress state (2).
                if (screenState != 2) {
                    this.contactScreen.resetSelection();
                }
                screenState = 3;
                busy = true;
                this.contactScreen.onConnected();
                // The "PresenceAuth" marker is consumed once, so presence requests are shown on
                // the first connect after it is set.
                if (pendingAction != null && pendingAction.equals("PresenceAuth")) {
                    pendingAction = null;
                    this.contactScreen.showPresenceRequests();
                }
                // showOnConnect is a one-shot flag set by showConversation(..., true). A non-empty
                // second user name opens a chat; otherwise the list is refreshed.
                if (showOnConnect) {
                    showOnConnect = false;
                    String[] names = Config.getUserNames(ImSessionManager.getScreenName());
                    String user = null;
                    if (names != null) {
                        user = names[1];
                    }
                    if (!ChatTextUtil.isEmpty(user)) {
                        this.dispatchEvent(AppContext.chatEvent(user, this.connection.connection.getLabel(user), false, false,
                                false, AppContext.homeEvent()));
                    } else {
                        this.contactScreen.refresh();
                    }
                } else {
                    this.contactScreen.refresh();
                }
                this.lastStatus = Config.getString((short) 0);
            } else if (type == 10) {
                // If the session dropped since the outer check, the wrapped event is dispatched
                // directly instead of being opened from the contact list.
                if (this.connection != null && this.connection.isReachable((String) null) && this.contactScreen != null) {
                    ScreenCallback target = this.contactScreen.openEvent((Object[]) event[1]);
                    app.showScreen(target.getDisplay());
                } else {
                    app.dispatchEvent((Object[]) event[1]);
                }
            }
        }
        return 0;
    }

    /**
     * An unknown network leaves setting 106 unchanged. Without remember the password is stored as
     * an empty string. Setting 136 is written only when the user name differs from the stored one.
     */
    private static void startLogin(String user, String password, String network, boolean remember) {
        for (int i = 0; i < Config.networkNames.length; i++) {
            if (network.equals(Config.networkNames[i])) {
                Config.setInt((short) 106, i);
                Config.flush();
                break;
            }
        }
        boolean userChanged = !Config.getString((short) 101).equals(user);
        Config.setString((short) 101, user);
        Config.setBoolean((short) 117, remember);
        if (!remember) {
            password = "";
        }
        Config.setString((short) 102, password);
        if (userChanged) {
            Config.setString((short) 136, user);
        }
    }

    public final void setCredentials(String message, String detail) {
        if (this.connection != null) {
            this.connection.setAwayMessage(message, detail);
        }
    }

    public final Object[] buildStatusArgs(boolean raw, String message, String detail) {
        Object[] args;
        if (raw) {
            args = AppContext.messageEvent(message, detail, AppContext.menuEvent(true));
        } else {
            args = AppContext.wrapEvent(AppContext.messageEvent(message, detail, AppContext.menuEvent(true)));
        }
        return args;
    }

    /**
     * The return value is allowed[index] after index may have been rewritten. For a custom status
     * in mode two, index becomes 1 when preset[1] is "1" and 0 otherwise, so the result is
     * allowed[1] or allowed[0].
     */
    public final int setPresence(int index, String message, boolean apply, int context, boolean custom) {
        int protocol = Config.getInt((short) 115);
        String[] states = {"AVAILABLE", "DISCREET", "NOT_AVAILABLE"};
        String statusText = "";
        int state = -1;
        int[] allowed = Config.getAllowedStatuses();
        if (!custom) {
            // Custom statuses skip the allowed table here, leaving state -1 until the preset
            // branch sets it.
            state = allowed[index];
        }
        // Under protocol 10 the codes are remapped. States 0 and 2 pass through with no text.
        // State 1 keeps its name as text. State 3 sends its name with state 2. Any other state,
        // including -1, sends only its name, and the state name is empty.
        if (protocol == 10) {
            switch (state) {
                case 0:
                case 2:
                    break;
                case 1:
                    statusText = Config.getStatusName(state);
                    break;
                case 3:
                    statusText = Config.getStatusName(state);
                    state = 2;
                    break;
                default:
                    statusText = Config.getStatusName(state);
                    state = -1;
                    break;
            }
        }
        if (Config.isModeTwo() && custom) {
            String[] preset;
            statusText = (preset = Config.getPresetStatus(index))[0];
            if (preset[1].equals(String.valueOf(1))) {
                state = 1;
                index = 1;
            } else {
                index = 0;
                state = 0;
            }
        }
        // state indexes states[], so only -1, 0, 1 or 2 may reach this line.
        String stateName = state != -1 ? states[state] : "";
        String visibility;
        if (Config.isModeTwo()) {
            // Visibility is "F" only for index 2 in mode two, "T" for any other index, and empty
            // outside mode two.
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
            // Setting 154 stores the allowed code, not the index, which is the same value
            // refreshStatus reads back.
            Config.setInt((short) 154, allowed[index]);
            String user = Config.getString((short) 101);
            this.connection.connection.setState(user, stateName);
            if (Config.isModeTwo()) {
                if (custom) {
                    Config.setString((short) 128, statusText);
                } else {
                    Config.setString((short) 128, null);
                }
                this.connection.connection.setExtra(user, statusText);
            }
            if (this.contactScreen != null) {
                this.contactScreen.updateContact(user, null);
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
     * Attempts 0-2 map to codes 7500-7502. Any other count gives -1, which retryCurrentChat never
     * reaches because it stops at 2.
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
     * A chat tab is rebuilt at most twice. On the third call it just stops blinking. Each rebuild
     * uses the next code (7501, then 7502) and moves the chat to the front of recentContacts.
     */
    public final void retryCurrentChat() {
        BaseItem tab;
        if (this.currentChat != null && (tab = (BaseItem) this.activeChats.get(this.currentChat)) != null) {
            if (this.retryCount >= 2) {
                tab.setBlinking(false);
                return;
            }
            this.retryCount++;
            MenuScreen.detach(tab);
            this.activeChats.remove(this.currentChat);
            BaseItem replacement;
            MenuScreen.attach(replacement = ChatItem.createChatTab(null, presenceCode(this.retryCount), this.currentChat, "",
                    Integer.MIN_VALUE, 0, 0), false);
            replacement.setBlinking(true);
            replacement.setBlinkInterval(350);
            this.activeChats.put(this.currentChat, replacement);
            // recentContacts holds each chat at most once, because every insert is preceded by
            // this removal.
            for (int i = 0; i < this.recentContacts.size(); i++) {
                if (this.recentContacts.elementAt(i).equals(this.currentChat)) {
                    this.recentContacts.removeElementAt(i);
                }
            }
            this.recentContacts.insertElementAt(this.currentChat, 0);
        }
    }

    /**
     * A null chat closes every tab and resets the retry count. open=true adds a blinking tab if
     * the chat has none yet and marks it active. open=false removes the tab and deactivates
     * editing only if a tab existed.
     */
    public final synchronized void openChat(String chat, boolean open) {
        if (chat == null) {
            Enumeration tabs = this.activeChats.elements();
            while (tabs.hasMoreElements()) {
                MenuScreen.detach((BaseItem) tabs.nextElement());
            }
            this.activeChats.clear();
            this.retryCount = 0;
            this.currentChat = null;
            return;
        }
        if (open) {
            if (!this.activeChats.containsKey(chat)) {
                BaseItem tab = ChatItem.createChatTab(null, presenceCode(this.retryCount), chat, "", Integer.MIN_VALUE, 0, 0);
                this.currentChat = chat;
                MenuScreen.attach(tab, false);
                tab.setBlinking(true);
                tab.setBlinkInterval(350);
                this.activeChats.put(chat, tab);
                for (int i = 0; i < this.recentContacts.size(); i++) {
                    if (this.recentContacts.elementAt(i).equals(chat)) {
                        this.recentContacts.removeElementAt(i);
                    }
                }
                this.recentContacts.insertElementAt(chat, 0);
            }
            EditScreen.setActiveChat(true, chat);
            // Failures in the incoming notice or the network lookup are swallowed. If the chat
            // names no known network, indexOfNetwork's result cannot index networkFlags, and that
            // case ends here too.
            try {
                Config.notifyIncoming(chat);
                networkFlags[Config.indexOfNetwork(chat)] = true;
                return;
            } catch (Exception e) {
                return;
            }
        }
        BaseItem tab;
        if ((tab = (BaseItem) this.activeChats.get(chat)) != null) {
            MenuScreen.detach(tab);
            this.activeChats.remove(chat);
            for (int i = 0; i < this.recentContacts.size(); i++) {
                if (this.recentContacts.elementAt(i).equals(chat)) {
                    this.recentContacts.removeElementAt(i);
                }
            }
            EditScreen.setActiveChat(false, null);
        }
    }

    public final void startWorker(String text) {
        synchronized (this) {
            CommandThread worker;
            (worker = new CommandThread(this, MenuScreen.SEND, text, null)).start();
        }
    }

    /**
     * With no chat given, this falls back to the most recent chat and then to the stored network.
     * A network target whose status is unset goes home instead.
     */
    public final void showConversation(String chat, boolean notifyOnConnect) {
        String target = chat;
        if (notifyOnConnect) {
            showOnConnect = true;
        }
        if (target == null) {
            if (this.recentContacts.size() > 0) {
                target = (String) this.recentContacts.elementAt(0);
            } else {
                target = Config.getString((short) 0);
            }
        }
        this.currentChat = null;
        if (target.equals(Config.getString((short) 0)) && Config.isStatusUnset(target)) {
            app.dispatchEvent(AppContext.homeEvent());
            return;
        }
        app.dispatchEvent(AppContext.conversationEvent(AppContext.homeEvent(), AppContext.menuEvent(true), false, target));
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
        return Config.getInt((short) 4);
    }

    /**
     * The OK command is recreated for each exit form so that addCommand can match it by identity.
     */
    public final void showExitConfirm(boolean confirm) {
        if (confirm) {
            String message = Strings.get(72);
            okCommand = new Command(Strings.get(44), 1, 1);
            this.errorForm = DialogScreen.createConfirm(null, message, okCommand, this, false);
            app.showScreen(this.errorForm);
            return;
        }
        this.shutdown();
    }

    public final void appendChar(char c) {
        Config.inputText = AppContext.appendCharTo(Config.inputText, c);
        Config.setString((short) 26, Config.inputText);
    }

    /**
     * The input text is read from setting 26 only when the in-memory copy is empty.
     */
    public final String getInputText() {
        if (ChatTextUtil.isEmpty(Config.inputText)) {
            Config.inputText = Config.getString((short) 26);
        }
        return Config.inputText;
    }

    // Field accessors for the keep-alive timer task.
    static ChatItem tertiaryItemOf(ImMidlet owner) {
        return owner.tertiaryItem;
    }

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

    static Timer clearKeepAliveTimer(ImMidlet owner, Timer timer) {
        owner.keepAliveTimer = null;
        return null;
    }
}
