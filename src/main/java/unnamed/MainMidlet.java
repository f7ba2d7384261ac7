/*
 * Runs the instant-messaging client's top-level control: it starts and stops the app, owns the
 * login session and the buddy list, and decides which screen is shown. Nearly all navigation goes
 * through handleEvent, which receives an action array whose first element is a Short code, stores
 * that array as the shared args, and dispatches on the code. The static state field records which
 * phase the app is in; buildScreenForState turns that phase into a screen, and commandAction reads
 * it to decide where a key press leads. Progress and status items on the login form are updated
 * from other threads, so their updates and teardown are synchronized. Open chats are kept as icons
 * in a table together with a list ordered by most recent use.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * As ResultCallback, CommandHandler and Runnable, the same instance serves as the command handler
 * for every form it builds. This is why commandAction tells screens apart by comparing the command
 * and form references it has stored in fields.
 */
public final class MainMidlet extends MidletApp implements ResultCallback, CommandHandler, Runnable {
    /**
     * Chat id captured by showNotice, and used later by cmdShare to open a chat with that contact.
     */
    public static String lastName;
    /**
     * One-shot request that is checked once the buddy list is active after login. The value
     * "PresenceAuth" opens the presence-authorization view, and the field is then cleared.
     */
    public static String pendingAction;
    /**
     * Shared app phase. buildScreenForState handles 1, 2, 4, 7 and 14 explicitly and forces any
     * other value to 3. showNotice sets 6, handleEvent sets 11 and 12, and commandAction branches
     * on 1, 2, 6 and 12.
     */
    public static int state = 0;
    public BuddyListScreen buddyList = null;
    /**
     * Its view field is pointed at the current buddy list every time a buddy list is built or
     * reloaded.
     */
    public PageController notifier = null;
    /**
     * Set in the constructor so that static helpers such as showNotice and showTimedInfo can reach
     * the running instance.
     */
    public static MainMidlet instance;
    private ItemListScreen progressForm;
    private FormItem progressItem;
    private FormItem progressBar;
    /**
     * Current fill of the progress bar. setProgress only ever moves it forward and resets it to 0
     * once 100 is reached.
     */
    public int progressValue;
    private FormItem statusItem;
    /**
     * Each row comes from one semicolon-separated string resource. A row and a column are chosen
     * through providerIndex and entryIndex.
     */
    private String[][] providerEntries = (String[][]) null;
    private int providerIndex;
    private int entryIndex;
    private Timer timer = null;
    /**
     * Time of the latest status text change or new progress form. clearProgress measures the
     * minimum display time from it.
     */
    private long lastProgressTime;
    /**
     * These commands are created in createSession(true). commandAction compares against them by
     * reference, so a new Command with the same label would not match.
     */
    private static Command cmdHelpAlias;
    private static Command cmdCloseHelp;
    public static Command cmdShare;
    public static Command cmdRetry;
    public static Command cmdReconnect;
    public static Command cmdCancel;
    private ItemListScreen loginForm;
    /**
     * These per-form commands are set when the error page is built and nulled after any command on
     * that form is handled.
     */
    public Command cmdConfig;
    private Command cmdLogin;
    private Command cmdSettingsAlt;
    /**
     * Reassigned each time a startup or settings form registers its key combo. Only the command
     * from the most recently built form matches in commandAction.
     */
    public static Command cmdAbout = null;
    public static Command cmdUpdate = null;
    private Command cmdEdit;
    private Command cmdInfo;
    /**
     * Account id remembered by openUrlFor and read by showDetails when the edit command is
     * pressed.
     */
    private String lastPath;
    public ImSession session;
    /**
     * Set to true during an account switch and by startChatThread. The switch path in handleEvent
     * always sets it back to false in its finally block.
     */
    public static boolean switching = false;
    public static boolean loggingIn = false;
    public SmsSocketRelay smsRelay = null;
    /**
     * Cached startup screen. It is reset to null so that the next buildStartupScreen call builds a
     * fresh one.
     */
    private static MainScreen startup = null;
    public Command cmdSend;
    public Command cmdDone;
    private Command cmdSignup;
    private Command cmdNoop;
    private Command cmdDismiss;
    private Command cmdRegister;
    private Command cmdSkip;
    private ItemListScreen registrationForm;
    private Hashtable stringValues = null;
    private Hashtable intValues = null;
    /**
     * Maps a chat id to its icon item. It is guarded by synchronizing on the table itself.
     */
    private Hashtable chatItems = new Hashtable<>();
    /**
     * Chat ids ordered with the most recently activated first, with no duplicates. openChat uses
     * element 0 as its default and hasChats checks whether the list is empty.
     */
    private Vector chatOrder = new Vector<>();
    /**
     * Counts retries for the active chat. codeForIndex turns the count into an icon code, and
     * retryActiveChat stops growing it at 2.
     */
    private int chatCount = 0;
    public String activeChat;
    private MessageView messageView;
    /**
     * Set by openChat. After the next successful login it opens a chat with the stored
     * authorization user instead of the buddy list, and is then cleared.
     */
    private static boolean presenceAuthPending = false;
    private String lastStatus;
    /**
     * Monitor held while the buddy list is released, so a release can't interleave with another
     * one.
     */
    public Object lock;
    public boolean ready;
    /**
     * The number of increments a single setProgress call uses to move the bar to its target.
     */
    private static int progressSteps = 5;
    /**
     * The login action array. Its slots 5, 6 and 7 hold the follow-up actions for cancel,
     * reconnect and progress completion.
     */
    private Object[] loginArgs;
    /**
     * The account-switch action array. Slot 1 is the success path, slot 2 is the fallback path and
     * slot 3 is the push flag.
     */
    private Object[] savedArgs;

    /**
     * Registers this object both as the static instance and as app before anything else runs, so
     * static helpers can be called as soon as construction ends.
     */
    public MainMidlet(Display display, MIDlet midlet) {
        new Hashtable<>();
        this.messageView = null;
        this.lock = new Object();
        this.display = display;
        instance = this;
        MainMidlet.midlet = midlet;
        app = this;
        this.notifier = new PageController();
        this.stringValues = new Hashtable<>();
        this.intValues = new Hashtable<>();
    }

    public final String getAppName() {
        return "im";
    }

    /**
     * Finishes an account switch once the session exists. If connect succeeds, the app enters
     * state 3 and checks whether the saved last-activity time is more than 8 hours old. An expired
     * session shows the expiry form, and otherwise the savedArgs success action runs. If connect
     * fails, the session is marked inactive and either the fallback action runs or tryAutoLogin is
     * attempted. The background status is synced in every case.
     */
    private void handleStartup(boolean autoLogin, Boolean isPush) {
        // The startup form is shown only when both autoLogin and the push flag are true.
        if (autoLogin && isPush) {
            Settings.isExtended();
            app.show((Screen) buildStartupForm(this, true));
        }
        if (this.session.connect()) {
            state = 3;
            loggingIn = true;
            if (Settings.getBoolean((short) 130)) {
                String savedTime = Settings.getString((short) 160);
                long parsedTime = -1;
                // An empty or unparsable stored time leaves parsedTime at -1, which the check
                // below treats as not expired.
                if (!Misc.isEmpty(savedTime)) {
                    try {
                        parsedTime = Long.parseLong(savedTime);
                    } catch (NumberFormatException e) {
                    }
                }
                // the session counts as expired after 8 hours
                if (parsedTime != -1 && System.currentTimeMillis() - parsedTime > 28800000) {
                    this.session.active = true;
                    showSessionExpired();
                    if (autoLogin) {
                        showMain();
                    }
                } else {
                    this.session.active = false;
                    if (autoLogin) {
                        app.handleEvent((Object[]) this.savedArgs[1]);
                    }
                }
            } else {
                this.session.active = false;
                if (autoLogin) {
                    app.handleEvent((Object[]) this.savedArgs[1]);
                }
            }
        } else {
            this.session.active = false;
            if (autoLogin) {
                app.handleEvent((Object[]) this.savedArgs[2]);
            } else {
                tryAutoLogin();
            }
        }
        syncStatus();
    }

    /**
     * Logs in only when all four conditions hold: setting 122 is on, both the user and password
     * settings are non-empty, and setting 125 is not 1. The return value reports whether a login
     * was started.
     */
    private boolean tryAutoLogin() {
        if (Settings.getBoolean((short) 122) && !Misc.isEmpty(Settings.getString((short) 101)) && !Misc.isEmpty(Settings.getString((short) 102)) && Settings.getInt((short) 125) != 1) {
            this.session.login(Settings.getString((short) 102));
            return true;
        }
        return false;
    }

    /**
     * Shows the login form with the session-expired text, sets the bar straight to 50 with the
     * progress message, and requests buddy info from the session.
     */
    private void showSessionExpired() {
        Screen screen = buildLoginForm(Strings.getString(1101), null, false, "", false);
        setProgress(50, Strings.getString(1100));
        app.show(screen);
        this.session.requestBuddyInfo(null, 673);
    }

    /**
     * Destroys the app only on platforms without background mode. When background mode exists, the
     * method returns without doing anything, whether or not the app is in the background.
     */
    public static void exitIfNeeded() {
        if (Settings.getInstance().hasBackgroundMode()) {
            if (Settings.getInstance().isInBackground()) {
                return;
            }
        } else {
            app.destroy();
        }
    }

    /**
     * Clears cached images before building this full-screen notice. When setting 45 holds a string
     * id other than -1, that text replaces the default once, and the setting is reset to -1 so the
     * override isn't shown again.
     */
    private void showPasswordPrompt() {
        Misc.clearImageCache(false);
        ItemListScreen itemListScreen = new ItemListScreen(this, true);
        itemListScreen.fullScreen = true;
        String text = Strings.getString(193);
        int alertText;
        if ((alertText = Settings.getInt((short) 45)) != -1) {
            text = Strings.getString(alertText);
            Settings.setInt((short) 45, -1);
        }
        Item[] items = FormItem.createText(itemListScreen, text, Misc.getDefaultFont(), false, false, -1, false, false, false);
        itemListScreen.addItems(items, true);
        itemListScreen.setHeader(8, null, 0);
        // The dismiss command turns setting 33 off in commandAction and then falls through to
        // showMain.
        this.cmdDismiss = itemListScreen.addLeftCommand(itemListScreen.newCommand(Strings.getString(41), Strings.getString(224)));
        app.show((Screen) itemListScreen);
    }

    /**
     * The register command asks the bridge for the premium feature. Skip goes back to the main
     * screen. Both commands are resolved by reference in commandAction, which then clears these
     * fields.
     */
    public final void showRegistrationForm() {
        this.registrationForm = new ItemListScreen(this, true);
        this.registrationForm.fullScreen = true;
        this.registrationForm.setHeader(8, null, 0);
        Item[] items = FormItem.createText(this.registrationForm, Strings.getString(218), Misc.getDefaultFont(), false, false, -1, false, false, false);
        this.registrationForm.addItems(items, true);
        this.cmdRegister = this.registrationForm.newCommand(Strings.getString(181), Strings.getString(271));
        this.registrationForm.addLeftCommand(this.cmdRegister);
        this.cmdSkip = this.registrationForm.newBackCommand(Strings.getString(182), Strings.getString(272));
        this.registrationForm.addRightCommand(this.cmdSkip);
        show((Screen) this.registrationForm);
    }

    /**
     * Does nothing when no buddy list exists. Otherwise, under lock, it releases the profile,
     * resets the notifier, clears the list's queue and drops the list. The force flag is passed on
     * to notifier.reset.
     */
    private void releaseSession(boolean force) {
        synchronized (this.lock) {
            if (this.buddyList != null) {
                Profile.release();
                if (this.notifier != null) {
                    this.notifier.reset(force);
                }
                this.buddyList.clearQueue();
                this.buddyList = null;
            }
        }
    }

    public final boolean isIdleEnabled() {
        return Settings.getInstance().isIdleEnabled();
    }

    /**
     * Runs only when background mode exists. The status setting (154) is mapped 0→0, 1→1, 2→3 and
     * 3→4, and any other value gives -1. The result is also forced to -1 when there is no online
     * session. Bookmarks are enabled when setting 170 is non-empty or when pending bookmarks
     * exist. This decision is only made if there is at least one bookmark or pending bookmark.
     */
    private void syncStatus() {
        if (!Settings.getInstance().hasBackgroundMode()) {
            return;
        }
        int id = -1;
        switch (Settings.getInt((short) 154)) {
            case 0:
                id = 0;
                break;
            case 1:
                id = 1;
                break;
            case 2:
                id = 3;
                break;
            case 3:
                id = 4;
                break;
        }
        if (this.session == null || !this.session.isOnline()) {
            id = -1;
        }
        if (id >= 0) {
            Settings.getInstance();
            Settings.getInt((short) 106);
        }
        if (BookmarkList.count() <= 0 && BookmarkList.pendingCount() <= 0) {
            Settings.getInstance();
            Settings.getInt((short) 106);
        } else {
            String configured = Settings.getString((short) 170);
            boolean hasConfigured = configured.length() > 0;
            BookmarkList.setEnabled(hasConfigured || BookmarkList.pendingCount() > 0);
            if (((MainMidlet) app).session != null && ((MainMidlet) app).session.isLoggedIn()) {
                Settings.getInstance();
                Settings.getInt((short) 106);
            }
        }
    }

    /**
     * Stores the last-activity timestamp as a decimal string in setting 160. showMain and
     * handleStartup parse it back with Long.parseLong for the 8-hour expiry check.
     */
    public final void saveLastActivity() {
        Settings.setString((short) 160, String.valueOf(getLastActivity()));
    }

    public final void show(Screen screen) {
        AppState.setScreen(screen);
    }

    /**
     * The update command is checked first, then the login/error form, then the registration form.
     * The two forms clear their command fields after any command so that stale references can't
     * match later. Back-type commands in state 6 restore the action that was current before the
     * notice and redisplay it. Every branch that doesn't return ends in showMain.
     */
    public final void commandAction(Command command, Item item, ItemListScreen screen) {
        if (command == cmdUpdate) {
            String url;
            // The update URL comes from a platform JAD property. If it is empty, nothing is
            // opened, but cmdUpdate is still cleared, so the same command object can't fire twice.
            if (!Misc.isEmpty(url = Misc.getProperty("Nokia-Update", ""))) {
                onPlatformRequest(url);
                Settings.getInstance();
            }
            cmdUpdate = null;
        } else if (screen == this.loginForm) {
            if (command == this.cmdLogin) {
                Strings.getString(194);
                // A false return from the bridge request means the basic feature was not obtained.
                // In that case the flow either goes to the account action (state 2) or back to the
                // main screen. A true return moves the app to state 14, which builds the progress
                // form.
                if (!this.bridge.request((byte) 3, (byte) 1, Settings.features, "basic")) {
                    if (state == 2) {
                        app.handleEvent(accountAction(false));
                    } else {
                        showMain();
                    }
                } else {
                    state = 14;
                    showMain();
                }
            } else if (command == this.cmdSettingsAlt) {
                app.handleEvent(buildSettingsScreen());
            } else if (command == this.cmdConfig) {
                if (state == 2) {
                    app.handleEvent((Object[]) this.loginArgs[6]);
                } else {
                    showMain();
                }
            }
            this.loginForm = null;
            this.cmdSettingsAlt = null;
            this.cmdLogin = null;
            this.cmdConfig = null;
            return;
        }
        if (screen == this.registrationForm) {
            if (command == this.cmdRegister) {
                Strings.getString(194);
                if (this.bridge.request((byte) 1, (byte) 1, Settings.features, "premium")) {
                    state = 14;
                    showMain();
                } else {
                    app.handleEvent(buildSettingsScreen());
                }
            } else if (command == this.cmdSkip) {
                showMain();
            }
            this.registrationForm = null;
            this.cmdSkip = null;
            this.cmdRegister = null;
            return;
        }
        if (command == cmdShare) {
            // Opens a chat with the contact captured by showNotice. The start action is passed as
            // the screen to return to.
            app.handleEvent(chatAction(lastName, this.session.profile.getDisplayName(lastName), false, false, false, startAction(this)));
            return;
        }
        if (command != cmdHelpAlias && command != cmdCloseHelp && command != ItemListScreen.cmdBack) {
            if (command == ItemListScreen.cmdAbort) {
                this.session.abort();
                return;
            } else if (command == ItemListScreen.cmdSwitch) {
                showLoginForm((String) null, 5);
                return;
            } else if (state == 12 && (command == ItemListScreen.cmdOk || command == ItemListScreen.cmdSwitch)) {
                // In state 12, OK dispatches the action stored in slot 1 of the current args.
                app.handleEvent((Object[]) args[1]);
                return;
            } else if (command == ItemListScreen.cmdOk) {
                // In state 1, OK goes to the account action. In other states the screen for the
                // current state is rebuilt, but the result is dropped and showMain runs.
                if (state == 1) {
                    app.handleEvent(accountAction(false));
                    return;
                }
                instance.buildScreenForState();
            } else if (command == cmdReconnect) {
                app.handleEvent((Object[]) this.loginArgs[6]);
                return;
            } else if (command == cmdCancel) {
                exitIfNeeded();
                return;
            } else if (command == cmdRetry) {
                handleRetry(false);
            } else if (command == cmdAbout) {
                ItemListScreen aboutScreen = TextScreen.buildAbout(this, true);
                app.show((Screen) aboutScreen);
                return;
            } else if (command == this.cmdSend) {
                // Sets setting 30 to 1 and saves it before the request. handleEvent code 7 checks
                // that setting and, while it is 0, shows the signup prompt.
                Settings.setInt((short) 30, 1);
                Settings.save();
                Strings.getString(194);
                if (this.bridge.request((byte) 1, (byte) 1, Settings.features, null)) {
                    state = 14;
                    showMain();
                    return;
                } else {
                    // If the request fails, the flow goes to the chat list with the main list and
                    // settings actions as its targets.
                    app.handleEvent(chatListAction(mainListAction(), buildSettingsScreen(), true, null, false));
                    return;
                }
            } else if (command == this.cmdDone) {
                exitIfNeeded();
                return;
            } else if (command == this.cmdNoop) {
                return;
            } else if (command == this.cmdSignup) {
                buildSignupPrompt();
                return;
            } else if (command == this.cmdDismiss) {
                Settings.setBoolean((short) 33, false);
                Settings.save();
            } else if (command == this.cmdEdit) {
                showDetails();
                return;
            } else if (command == this.cmdInfo) {
                show(buildScreenForState());
                return;
            }
        } else if (state == 6) {
            Object[] next;
            // The notice form's owner holds the args that were current when it was opened.
            // Restoring them before redisplay returns to that view.
            if ((next = (Object[]) screen.owner) != null) {
                args = next;
            }
            app.redisplay();
            return;
        }
        showMain();
    }

    public final Command[] getCommands(Item item, ItemListScreen screen) {
        return null;
    }

    public final void onShow(Item item) {
    }

    public final void setCurrent(Displayable displayable) {
        setCurrentDisplay(displayable);
    }

    /**
     * Does nothing while bit 16384 (0x4000) is set in the current action code. When the session is
     * active with a logged-in user, an expired last-activity time shows the expiry form, and
     * otherwise the session is marked inactive. The state screen is then shown whenever there is
     * no session, no current user, or the session is inactive.
     */
    public final void showMain() {
        if ((((Short) args[0]).shortValue() & 16384) == 0) {
            boolean z;
            if (this.session != null && !(z = Misc.isEmpty(ImSession.currentUser())) && this.session.active) {
                String savedTime = Settings.getString((short) 160);
                long parsedTime = -1;
                if (!Misc.isEmpty(savedTime)) {
                    try {
                        parsedTime = Long.parseLong(savedTime);
                    } catch (NumberFormatException e) {
                    }
                }
                if (parsedTime != -1 && System.currentTimeMillis() - parsedTime > 28800000) {
                    this.session.active = true;
                    showSessionExpired();
                } else {
                    this.session.active = false;
                }
            }
            if (this.session == null || Misc.isEmpty(ImSession.currentUser()) || !this.session.active) {
                app.show(buildScreenForState());
            }
        }
    }

    /**
     * Builds the screen for the current state without showing it. A state-2 provider list with two
     * rows is used round-robin: if setting 29 holds 0, row 0 is used and 1 is stored; on the next
     * call row 1 is used and 0 is stored. The preset password is always taken from the first
     * entry, because entryIndex is reset to 0.
     */
    public final Screen buildScreenForState() {
        String userName;
        String presetPassword;
        Screen screen;
        switch (state) {
            case 1:
                // Built on a new LoginScreen each time, so no login screen is reused between
                // calls.
                screen = new LoginScreen(this, this).buildScreenForState();
                break;
            case 2:
                this.progressValue = 0;
                if (Settings.useAlias()) {
                    // The alias setting (140) replaces the user id (101) as the shown name when
                    // aliases are in use.
                    userName = Settings.getString((short) 140);
                } else {
                    userName = Settings.getString((short) 101);
                }
                presetPassword = null;
                if (Settings.getInt((short) 28) == 1) {
                    this.providerIndex = 0;
                    this.entryIndex = 0;
                    if (Settings.getOperatorCount() > 0) {
                        this.providerEntries = new String[][]{Misc.splitString(Strings.getString(2), ';', false)};
                    } else {
                        this.providerEntries = new String[][]{
                                Misc.splitString(Strings.getString(0), ';', false),
                                Misc.splitString(Strings.getString(1), ';', false)
                        };
                        this.providerIndex = Settings.getInt((short) 29);
                        Settings.setInt((short) 29, (this.providerIndex + 1) % this.providerEntries.length);
                    }
                    presetPassword = this.providerEntries[this.providerIndex][this.entryIndex];
                }
                screen = buildLoginForm(userName, ItemListScreen.cmdAbort, true, presetPassword, true);
                break;
            case 4:
                this.progressValue = 0;
                screen = buildLoginForm(Strings.format(1173, new String[]{Settings.getString((short) 101)}), ItemListScreen.cmdSwitch, true, "", false);
                break;
            case 7:
                if (Settings.getAccounts() == null || Settings.getAccounts().length == 0) {
                    Strings.getString(194);
                    // With no accounts configured, a successful bridge request switches to state
                    // 14 and recurses. The recursion always ends, because case 14 builds the
                    // progress form directly.
                    if (this.bridge.request((byte) 1, (byte) 1, Settings.features, null)) {
                        state = 14;
                        screen = buildScreenForState();
                        break;
                    }
                }
                screen = buildStartupScreen();
                break;
            case 14:
                this.progressValue = 0;
                screen = createLoginForm((String) null, (Command) null, false, Strings.getString(194), false, false);
                break;
            default:
                // Every state not listed above falls here and is forced to 3. This also marks the
                // app as logging in.
                state = 3;
                loggingIn = true;
                if (this.buddyList == null) {
                    ensureProfile();
                    try {
                        this.buddyList = new BuddyListScreen(this, this);
                    } catch (Throwable e) {
                        try {
                            System.gc();
                            this.buddyList = new BuddyListScreen(this, this);
                        } catch (Throwable th) {
                        }
                    }
                }
                if (this.buddyList != null) {
                    this.buddyList.setHasChats(hasChats());
                }
                this.notifier.view = this.buddyList;
                if (this.buddyList != null) {
                    screen = this.buddyList.buildScreenForState();
                } else {
                    screen = null;
                }
                break;
        }
        return screen;
    }

    /**
     * Creates and starts a minimal session when none exists, then loads the profile for the
     * current user id if the session has none. The buddy list is built on top of this profile.
     */
    private void ensureProfile() {
        if (this.session == null) {
            createSession(false);
            this.session.start(true);
        }
        if (this.session != null && this.session.profile == null) {
            this.session.profile = Profile.load(Settings.getString((short) 101));
        }
    }

    private Screen buildLoginForm(String str, Command command, boolean z, String str2, boolean z2) {
        return createLoginForm(str, command, z, str2, z2, true);
    }

    /**
     * The last flag both suppresses the header and is passed on to the item builder. Any earlier
     * timer is cancelled so that only one runs at a time. A new 6-second repeating timer starts
     * only if the built items include a status line.
     */
    private Screen createLoginForm(String str, Command command, boolean z, String str2, boolean z2, boolean z3) {
        this.progressForm = new ItemListScreen(this);
        if (!z3) {
            this.progressForm.setHeader(8, null, 0);
        }
        FormItem[] items = TextScreen.buildProgressItems(this.progressForm, str, str2, z2, z ? command : null, z3);
        // buildProgressItems returns three slots: the progress item, the status text and the
        // progress bar. Any slot may be null, and the fields below are checked for null before
        // use.
        this.progressItem = items[0];
        this.statusItem = items[1];
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        if (this.statusItem != null) {
            this.timer = new Timer();
            this.timer.schedule(new CpClosure2(this), 6000L, 6000L);
            this.lastProgressTime = System.currentTimeMillis();
        }
        if (this.progressBar != null) {
            this.progressForm.removeItem(this.progressBar);
        }
        this.progressBar = items[2];
        if (this.progressBar != null) {
            this.progressForm.addItem(this.progressBar);
        }
        return this.progressForm;
    }

    /**
     * The previous state is recorded first, because showAlertScreen sets state to 1. If i is -1 or
     * equals that previous state, a notice with the given text is shown. Otherwise the screen for
     * the new state 1 is rebuilt. For example, cmdSwitch passes 5: from state 5 this shows a
     * notice, and from any other state it shows the login screen.
     */
    public final void showLoginForm(String str, int i) {
        int previousState = state;
        showAlertScreen((String) null, false, true, (String) null, (String) null, (Object[]) null);
        if (i == -1 || previousState == i) {
            ItemListScreen itemListScreen = TextScreen.buildNotice(null, str, ItemListScreen.cmdOk, this);
            app.show((Screen) itemListScreen);
            return;
        }
        app.show(buildScreenForState());
    }

    /**
     * Without background mode, or when idle is enabled, the success action in savedArgs slot 1 is
     * dispatched. Otherwise that action is only stored as args, to be shown later. Either way the
     * session is marked inactive.
     */
    public final synchronized void rebuildStartup() {
        if (!Settings.getInstance().hasBackgroundMode() || app.isIdleEnabled()) {
            app.handleEvent((Object[]) this.savedArgs[1]);
        } else {
            args = (Object[]) this.savedArgs[1];
        }
        this.session.active = false;
    }

    /**
     * If the form has been up for 500 ms, the thread sleeps for the remaining 1500 ms. Because the
     * method is synchronized, setProgress and setStatusText from other threads wait during that
     * sleep before the progress fields are nulled.
     */
    private synchronized void clearProgress() {
        long elapsedTime = System.currentTimeMillis() - this.lastProgressTime;
        // keep the progress screen visible for at least two seconds
        if (elapsedTime < 2000) {
            try {
                Thread.sleep(2000 - elapsedTime);
            } catch (InterruptedException e) {
            }
        }
        this.progressForm = null;
        this.progressBar = null;
        this.statusItem = null;
        this.progressItem = null;
    }

    /**
     * If the text resource splits into exactly three lines, only the middle line is kept. The last
     * line is added as a link in the default font with style bit 4 added. Setting state 7 lets the
     * accept command (cmdSend) and cmdDone be resolved in commandAction.
     */
    private void buildSignupPrompt() {
        ItemListScreen itemListScreen = new ItemListScreen(this, true);
        itemListScreen.setSelectable(false);
        itemListScreen.fullScreen = true;
        String s = Strings.getString(178);
        String s2 = Strings.getString(177);
        String s3 = Strings.getString(179);
        String[] strings = Misc.splitString(s2, '\n', false);
        if (strings.length == 3) {
            s2 = strings[1];
        }
        Item[] h = FormItem.createText(itemListScreen, s, Misc.getDefaultFont(), false, false, -1, true, false, false);
        itemListScreen.addItems(h, false);
        h = FormItem.createText(itemListScreen, s2, Misc.getDefaultFont(), false, true, -1, false, false, false);
        itemListScreen.addItems(h, false);
        Font font = Misc.getDefaultFont();
        h = FormItem.createLink(itemListScreen, s3, Font.getFont(font.getFace(), font.getStyle() | 4, font.getSize()), true, 16777215, false, false, false, false, 255);
        itemListScreen.addItems(h, true);
        itemListScreen.setHeader(8, null, 0);
        itemListScreen.addItem(FormItem.createSpacer(itemListScreen, 4, true));
        itemListScreen.margin = 20;
        itemListScreen.spacing = 1;
        this.cmdSend = itemListScreen.addLeftCommand(ItemListScreen.cmdAccept);
        this.cmdDone = itemListScreen.addRightCommand(itemListScreen.newBackCommand(Strings.getString(37), Strings.getString(225)));
        state = 7;
        app.show((Screen) itemListScreen);
    }

    /**
     * Waits out the minimum progress display through clearProgress, then dispatches the follow-up
     * action in loginArgs slot 7 if there is one.
     */
    public final synchronized void onProgress() {
        clearProgress();
        if (this.loginArgs[7] != null) {
            app.handleEvent((Object[]) this.loginArgs[7]);
        }
    }

    /**
     * When idle is disabled, the cancel action is stored as args without being shown. When idle is
     * enabled and bit 16384 is clear, the buddy list is refreshed and the action is dispatched.
     * The current account id is always passed to the startup screen.
     */
    public final synchronized void onCancel() {
        clearProgress();
        if (!app.isIdleEnabled()) {
            syncStatus();
            args = (Object[]) this.loginArgs[5];
        } else if ((((Short) args[0]).shortValue() & 16384) == 0) {
            if (this.buddyList != null) {
                this.buddyList.refresh();
            }
            app.handleEvent((Object[]) this.loginArgs[5]);
        }
        logMessage(Settings.getString((short) 0));
    }

    /**
     * Only selects the account on the startup screen when that screen has been built. Otherwise
     * the message is dropped.
     */
    public static void logMessage(String message) {
        if (startup != null) {
            startup.select(message);
        }
    }

    public final synchronized void onLoginSuccess(String userId, String userName) {
        showLoginSuccess(userId, userName, true);
    }

    /**
     * The notice text is the user id, followed by the name in parentheses when a name is given.
     * For example, "user1" and "First" give "user1 (First)". The notice offers reconnect or cancel
     * depending on canReconnect. Nothing is shown while bit 16384 is set.
     */
    public final synchronized void showLoginSuccess(String userId, String userName, boolean canReconnect) {
        String str2 = Settings.getString((short) 143);
        // In extended mode with an empty setting 143, the cached login-screen password is blanked.
        if (Settings.isExtended() && Misc.isEmpty(str2)) {
            LoginScreen.cachedPassword = "";
        }
        showLoginForm((String) null, -1);
        if ((((Short) args[0]).shortValue() & 16384) == 0) {
            state = 1;
            ItemListScreen itemListScreen = TextScreen.buildNotice(null, new StringBuffer()
                    .append(userId)
                    .append(!Misc.isEmpty(userName) ? new StringBuffer()
                            .append(" (")
                            .append(userName)
                            .append(")")
                            .toString() : "")
                    .toString(), canReconnect ? cmdReconnect : cmdCancel, this);
            app.handleEvent(screenAction(itemListScreen));
        }
    }

    /**
     * Builds the error form from a title, the message and its embedded links. When setting 44 is
     * on, the form gets a settings command and a login command. Otherwise it gets a single
     * configure command. The form is stored in loginForm so commandAction can recognise it.
     */
    public final void showErrorPage(String message, String url) {
        this.loginForm = new ItemListScreen(this);
        Item[] items = FormItem.createLabel(this.loginForm, Strings.getString(219), false, true, -1, true, false);
        this.loginForm.addItems(items, true);
        items = buildItems(this.loginForm, message, url);
        this.loginForm.addItems(items, true);
        if (Settings.getBoolean((short) 44)) {
            this.loginForm.setHeader(8, null, 0);
            this.cmdSettingsAlt = this.loginForm.newCommand(Strings.getString(41), Strings.getString(224));
            this.cmdLogin = this.loginForm.newBackCommand(Strings.getString(217), Strings.getString(248));
            this.loginForm.addLeftCommand(this.cmdSettingsAlt);
            this.loginForm.addRightCommand(this.cmdLogin);
        } else {
            this.cmdConfig = new Command(Strings.getString(41), Strings.getString(224), 4, 1);
            this.loginForm.addLeftCommand(this.cmdConfig);
        }
        app.handleEvent(screenAction(this.loginForm));
    }

    // splits the text at <URL/> and <URL>...</URL> tags into plain and link items
    private Item[] buildItems(ItemListScreen itemListScreen, String str, String str2) {
        // The loop consumes str from the front. Each pass emits either a link or the plain text up
        // to the next tag, then searches for tags again. For example, "Go <URL>here</URL> now"
        // gives plain "Go ", a link "here" to str2, and plain " now". <URL/> inserts str2 itself
        // as the link text.
        Vector vector = new Vector<>();
        int index = str.indexOf("<URL/>");
        int index2 = str.indexOf("<URL>");
        while (str.length() > 0) {
            if (index == 0) {
                appendLink(itemListScreen, vector, str2, str2, true);
                str = str.substring("<URL/>".length());
            } else if (index2 == 0) {
                int index4 = str.indexOf("</URL>");
                if (index4 == -1) {
                    // An opening tag without a closing tag is emitted as literal, unlinked "<URL>"
                    // text, which keeps the loop advancing.
                    appendLink(itemListScreen, vector, "<URL>", "<URL>", false);
                    str = str.substring("<URL>".length());
                } else {
                    String substring = str.substring("<URL>".length(), index4);
                    // Empty tags, <URL></URL>, fall back to the URL itself as the visible text.
                    if ("".equals(substring)) {
                        substring = str2;
                    }
                    appendLink(itemListScreen, vector, substring, str2, true);
                    str = str.substring(index4 + "</URL>".length());
                }
            } else {
                // Text runs to the nearer tag, or to the end when neither tag remains.
                // Integer.MAX_VALUE stands in for "not found", so -1 never wins the min.
                int min = Math.min(Math.min(index == -1 ? Integer.MAX_VALUE : index, index2 == -1 ? Integer.MAX_VALUE : index2), str.length());
                String substring2 = str.substring(0, min);
                appendLink(itemListScreen, vector, substring2, substring2, false);
                str = str.substring(min);
            }
            index = str.indexOf("<URL/>");
            index2 = str.indexOf("<URL>");
        }
        Item[] items = new Item[vector.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = (Item) vector.elementAt(i);
        }
        return items;
    }

    /**
     * For a link, the flag is set to true, the integer argument to -1 and the trailing char to
     * 57346. For plain text these are false, 0 and 0. Both kinds use the default font and the
     * list's colour.
     */
    private static void appendLink(ItemListScreen itemListScreen, Vector vector, String str, String str2, boolean z) {
        boolean z2 = false;
        int i = 0;
        int i2 = 0;
        if (z) {
            z2 = true;
            i = -1;
            i2 = 57346;
        }
        FormItem.appendText(itemListScreen, vector, Misc.getDefaultFont(), str, str2, z2, i, false, false, false, 0, false, itemListScreen.getColor(), (char) i2, false);
    }

    /**
     * The target is clamped to the current value, so the bar never moves back. The distance is
     * split into progressSteps equal parts, and the last step adds the remainder. For example,
     * from 20 to 73, the step is 53/5 = 10, so the bar shows 30, 40, 50, 60, then 73. Reaching 100
     * marks the item complete and resets the value to 0.
     */
    public final synchronized void setProgress(int i, String str) {
        if ((((Short) args[0]).shortValue() & 16384) == 0 && this.progressBar != null && this.progressForm != null) {
            if (i < this.progressValue) {
                i = this.progressValue;
            }
            int i2 = (i - this.progressValue) / progressSteps;
            for (int i3 = 0; i3 < progressSteps; i3++) {
                this.progressValue += i3 == progressSteps - 1 ? i - this.progressValue : i2;
                this.progressBar.setProgress((short) this.progressValue, str);
            }
            if (i >= 100) {
                if (this.progressItem != null) {
                    this.progressItem.setComplete(true);
                }
                this.progressValue = 0;
            }
        }
    }

    /**
     * Refreshing lastProgressTime here restarts the minimum display period that clearProgress
     * enforces.
     */
    public final synchronized void setStatusText(String str) {
        if ((((Short) args[0]).shortValue() & 16384) == 0 && this.statusItem != null) {
            this.statusItem.setText(str);
            this.lastProgressTime = System.currentTimeMillis();
        }
    }

    /**
     * Empty text returns before anything changes, so state stays as it was. Otherwise it records
     * the contact and enters state 6. The owner holds the previous action, which the back command
     * restores. In compact mode the full text is shown; otherwise it is first passed through
     * TextScreen.truncate with the list width and 8.
     */
    private static void showNotice(String name, String text, Object[] owner) {
        if (Misc.isEmpty(text)) {
            return;
        }
        lastName = name;
        state = 6;
        ItemListScreen itemListScreen = new ItemListScreen(instance);
        String shown = Settings.isCompact() ? text : TextScreen.truncate(text, itemListScreen.getWidth(), 8);
        itemListScreen.addItem(FormItem.createTitle(itemListScreen, Strings.format(1094, new String[]{shown})));
        itemListScreen.addItem(FormItem.createImage(itemListScreen, 1002, "", true));
        Item[] items = FormItem.createText(itemListScreen, Strings.format(31, new String[]{shown}), Misc.getDefaultFont(), false, false, -1, false, false, false);
        itemListScreen.addItems(items, true);
        itemListScreen.centerLayout();
        itemListScreen.addLeftCommand(cmdShare);
        itemListScreen.addRightCommand(ItemListScreen.cmdBack);
        itemListScreen.owner = owner;
        app.show((Screen) itemListScreen);
    }

    public static void showInfo(String str, AlertType alertType) {
        showTimedInfo(str, alertType, 1500);
    }

    /**
     * The alert is shown only while a buddy list exists and its panel is shown. Otherwise the
     * message is silently dropped.
     */
    private static void showTimedInfo(String str, AlertType alertType, int i) {
        if (instance.buddyList != null && instance.buddyList.panelShown) {
            app.handleEvent(alertAction(TextScreen.buildAlert(null, str, alertType, i, instance)));
        }
    }

    public final void setState(int newState) {
        state = newState;
        showMain();
    }

    /**
     * Returns null when there is no handler. The flag z leaves out image 10. The version label
     * combines string 107 with the MIDlet-Version property. The key sequence is bound to a freshly
     * created cmdAbout.
     */
    private static ItemListScreen buildStartupForm(CommandHandler commandHandler, boolean z) {
        if (commandHandler == null) {
            return null;
        }
        ItemListScreen itemListScreen = new ItemListScreen(commandHandler);
        itemListScreen.initLayout();
        itemListScreen.showTitle = false;
        itemListScreen.addItem(FormItem.createImage(itemListScreen, 8, "", true));
        itemListScreen.addItem(FormItem.createImage(itemListScreen, 1001, "", true));
        if (!z) {
            itemListScreen.addItem(FormItem.createImage(itemListScreen, 10, "", true));
        }
        String s = new StringBuffer(Strings.getString(107)).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
        Item[] items = FormItem.createLabel(itemListScreen, s, false, true, -1, false, false);
        itemListScreen.addItems(items, true);
        char[] cArr = new char[]{'8', '3', '7', '7', '4', '6', '6'};
        cmdAbout = new Command("", 1, 1);
        itemListScreen.addKeyCombo(cArr, cmdAbout);
        return itemListScreen;
    }

    /**
     * Only a confirmed result with id 333 is acted on. It stores the chosen index in setting 123,
     * which buildDomainForm reads back as the preselected choice.
     */
    public final void onDialogResult(String str, int i, int i2, boolean z) {
        if (z && i2 == 333) {
            Settings.setInt((short) 123, i);
            showMain();
        }
    }

    /**
     * Closes the session and selects the account, which is the current one when the argument is
     * null. Then state becomes 1. Without an error (z false), a confirmation alert is shown for
     * 1500 ms. With an error and an active session, the session is deactivated and, unless silent,
     * the actions run. With an error and an inactive session, an error alert is built from the
     * session's error message. A null session with an error shows nothing.
     */
    public final void showAlertScreen(String account, boolean z, boolean silent, String errorMessage, String reason, Object[] actions) {
        String account2 = account == null ? Settings.getString((short) 0) : account;
        releaseSession(false);
        if (this.session != null) {
            this.session.close(true);
        }
        Settings.selectAccount(account2, false);
        logMessage(account2);
        state = 1;
        Settings.getInstance();
        Settings.putAccountValue((short) 106, account2);
        Settings.getInstance();
        Settings.putAccountValue((short) 106, account2);
        boolean showAlert = false;
        String message = Strings.getString(1008);
        AlertType alertType = AlertType.CONFIRMATION;
        int interval = 1500;
        Settings.setAccountString((short) 169, "", account2);
        if (!z) {
            showAlert = true;
        } else if (this.session != null) {
            if (this.session.active) {
                this.session.active = false;
                if (!silent) {
                    app.handleEvent(actions);
                }
            } else {
                showAlert = true;
                alertType = AlertType.ERROR;
                interval = -2;
                message = this.session.errorMessage(errorMessage, reason, (short) 999);
            }
        }
        // A shown alert is posted twice: once through the event dispatcher and once through
        // PageController.showAlert.
        if (!silent && showAlert) {
            app.handleEvent(alertAction(TextScreen.buildActionAlert(null, message, alertType, interval, this, actions)));
            PageController.showAlert(message, alertType, interval, actions);
        }
    }

    /**
     * Loads settings first so that the version and IMSI lines reflect stored values. The
     * IM-Version property takes precedence over MIDlet-Version. The IMSI line is added only when
     * an IMSI is known. With z2 the form gets OK, update, switch and back commands. cmdUpdate is
     * static and cleared after use in commandAction.
     */
    public static ItemListScreen buildSettingsForm(CommandHandler commandHandler, boolean z, boolean z2) {
        Settings.getString((short) 0);
        Settings.load();
        ItemListScreen itemListScreen = new ItemListScreen(commandHandler);
        itemListScreen.initLayout();
        itemListScreen.setSelectable(true);
        itemListScreen.showTitle = false;
        if (!z) {
            itemListScreen.setHeader(8, "", 0);
            itemListScreen.addItem(itemListScreen.headerItem);
            itemListScreen.addItem(FormItem.createImage(itemListScreen, 12, "", true));
        } else {
            itemListScreen.addItem(FormItem.createImage(itemListScreen, 1001, "", true));
        }
        itemListScreen.addItem(FormItem.createImage(itemListScreen, 10, "", true));
        String property = new StringBuffer(Strings.getString(107)).append(" ").toString();
        String versionInfo = midlet.getAppProperty("IM-Version");
        if (!Misc.isEmpty(versionInfo)) {
            property = new StringBuffer(property).append(versionInfo).toString();
        } else {
            property = new StringBuffer(property).append(midlet.getAppProperty("MIDlet-Version")).toString();
        }
        Item[] items = FormItem.createText(itemListScreen, property, Misc.getDefaultFont(), false, true, -1, false, false, false);
        itemListScreen.addItems(items, true);
        String imsi;
        if ((imsi = Settings.getInstance().getImsi()) != null) {
            imsi = new StringBuffer().append("IMSI: ").append(imsi).toString();
            itemListScreen.addItem(FormItem.createSeparator(itemListScreen, "", false, true));
            items = FormItem.createLabel(itemListScreen, imsi, false, true, 255, false, false);
            itemListScreen.addItems(items, true);
        }
        if (z2) {
            itemListScreen.addLeftCommand(ItemListScreen.cmdOk);
            cmdUpdate = itemListScreen.newCommand(Strings.getString(249), Strings.getString(221));
            itemListScreen.addLeftCommand(cmdUpdate);
            itemListScreen.addLeftCommand(ItemListScreen.cmdSwitch);
            itemListScreen.addRightCommand(ItemListScreen.cmdBack);
        }
        char[] cArr = new char[]{'8', '3', '7', '7', '4', '6', '6'};
        cmdAbout = new Command("", 1, 1);
        itemListScreen.addKeyCombo(cArr, cmdAbout);
        return itemListScreen;
    }

    public static ItemListScreen buildDomainForm(CommandHandler commandHandler) {
        ItemListScreen itemListScreen = new ItemListScreen(commandHandler);
        itemListScreen.setSelectable(false);
        itemListScreen.centerLayout();
        Settings.load();
        String s = Settings.getString((short) 101);
        String[] strings = Misc.splitSemicolon(Strings.getString(1135));
        int index2;
        // A stored index from 0 to length-2 is kept. A negative index is reset to 0 and saved. An
        // index at or past length-1 is passed to setSelected unchanged.
        if ((index2 = Settings.getInt((short) 123)) > -1 && index2 < strings.length - 1) {
            int index;
            if ((index = s.indexOf(strings[index2])) != -1) {
                s.substring(0, index);
            }
        } else if (index2 < 0) {
            index2 = 0;
            Settings.setInt((short) 123, 0);
        }
        Item[] items = FormItem.createText(itemListScreen, Strings.getString(8), Misc.getDefaultFont(), false, true, -1, false, false, false);
        itemListScreen.addItems(items, true);
        FormItem choice = FormItem.createChoice(itemListScreen, "", 1, strings, new int[]{13, 14});
        choice.setSelected(index2, true);
        itemListScreen.addItem(choice);
        itemListScreen.addItem(FormItem.createSpacer(itemListScreen, 20, true));
        itemListScreen.addLeftCommand(ItemListScreen.cmdOk);
        itemListScreen.addRightCommand(ItemListScreen.cmdAbort);
        return itemListScreen;
    }

    /**
     * Creates the session at most once and links it to the connection in both directions. With
     * full set, the app loads settings section 2, rebuilds the shared commands and reopens the
     * history store if one is open. Bookmark init runs on every call.
     */
    private void createSession(boolean full) {
        if (full) {
            Settings.loadSection(2);
        }
        if (this.session == null) {
            this.session = new ImSession(this, this.connection);
            this.connection.setSession(this.session);
        }
        if (full) {
            cmdHelpAlias = ItemListScreen.cmdBack;
            cmdCloseHelp = new Command(Strings.getString(35), Strings.getString(222), 1, 2);
            cmdShare = new Command(Strings.getString(42), Strings.getString(223), 4, 2);
            cmdRetry = new Command(Strings.getString(41), Strings.getString(224), 1, 1);
            cmdReconnect = new Command(Strings.getString(41), Strings.getString(224), 4, 1);
            cmdCancel = new Command(Strings.getString(37), Strings.getString(225), 4, 1);
            if (FormScreen.store != null) {
                FormScreen.store.close();
                FormScreen.store = new RecordStoreCache("HST", Settings.getInt((short) 6), Settings.getInt((short) 8), false);
            }
        }
        BookmarkList.init();
    }

    /**
     * Passes the session the accounts that are not listed in the provider table's id column. For
     * example, with accounts {a, b, c} and providers listing b, the session receives {a, c}. This
     * does nothing when there is no session.
     */
    private void updateProviders(String[][] providers) {
        if (this.session == null) {
            return;
        }
        String[] accounts = Settings.getAccounts();
        Vector vector = new Vector<>(accounts.length);
        for (int i2 = 0; i2 < accounts.length; i2++) {
            boolean found = false;
            for (int i3 = 0; i3 < providers.length; i3++) {
                String str2 = providers[i3][Settings.idColumn];
                if (accounts[i2].equals(str2)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                vector.addElement(accounts[i2]);
            }
        }
        String[] strArr = new String[vector.size()];
        vector.copyInto(strArr);
        this.session.setProviders(strArr);
    }

    /**
     * Applies bundled config and provider XML from the resource cache when they are present and
     * non-empty. Providers that survive filtering update both the session and the settings. The
     * response cache timeout is taken from setting 32; an unparsable value keeps the current
     * timeout.
     */
    private void loadSettings() {
        ResourceCache resources = ResourceCache.getInstance();
        byte[] providersData = null;
        byte[] configData = null;
        if (resources != null) {
            configData = resources.getResource("/im/data/config.xml");
            providersData = resources.getResource("/im/data/providers.xml");
        }
        if (configData != null && configData.length > 0) {
            Settings.applyConfig(DownloadStore.parseConfig(new String(configData)));
        }
        String[][] providers;
        if (providersData != null && providersData.length > 0
                && (providers = Settings.filterProviders(DownloadStore.parseProviders(new String(providersData)))) != null) {
            updateProviders(providers);
            Settings.setProviders(providers);
        }
        if (!Settings.getInstance().isConfigured() && !resources.contains("/im/data/providers.xml")) {
            Settings.resetProviders(Settings.accountIds);
        }
        long timeout = ResponseCache.getInstance().timeout;
        try {
            timeout = Long.parseLong(Settings.getString((short) 32));
        } catch (Exception e) {
        }
        ResponseCache.getInstance().timeout = timeout;
    }

    /**
     * The startup screen is built once, with its selection set to the current account, and is then
     * reused until startup is reset. If account id 2 is not built in but is present in the account
     * list, it becomes the current account and settings are reloaded.
     */
    private Screen buildStartupScreen() {
        if (startup == null) {
            try {
                startup = new MainScreen(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (startup != null) {
                startup.selectedIndex = Settings.indexOfAccount(Settings.getString((short) 0));
            }
        }
        try {
            if (!Settings.isBuiltIn(Settings.accountIds[2]) && Settings.indexOf(Settings.accountIds[2], Settings.getAccounts()) != -1) {
                Settings.setString((short) 0, Settings.accountIds[2]);
                Settings.load();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return startup.screen;
    }

    public final ResultCallback wrapCallback(ResultCallback callback) {
        return new FileListener(this, callback);
    }

    public final ResultCallback openList(ResultCallback resultCallback, int i, int i2, boolean z, boolean z2) {
        return openListFor(resultCallback, i, Settings.getString((short) 128), i2, z, z2);
    }

    /**
     * Builds the status picker from one of two sources. With no availability group, profile status
     * names are used. When there are only two codes, a request for index 2 or higher becomes 0
     * under group preference 2 and 1 otherwise. Extended mode appends custom statuses and selects
     * by name when str is given. With a group, names, codes and the selection come from its
     * states.
     */
    public final ResultCallback openListFor(ResultCallback resultCallback, int i, String str, int i2, boolean z, boolean z2) {
        TextScreen textScreen = new TextScreen(this, resultCallback);
        String[] names = null;
        short[] codes = null;
        int index = 0;
        int groupPref;
        AvailabilityState[] stateArr = AvailabilityState.forGroup(groupPref = Settings.getInt((short) 115));
        if (stateArr == null) {
            names = Profile.getStatusNames();
            if ((codes = Profile.getStatusIds()).length == 2 && i >= 2) {
                i = groupPref == 2 ? 0 : 1;
            }
            int[] statusCodes = Settings.getStatusCodes();
            index = indexOfCode(statusCodes, i);
            if (Settings.isExtended()) {
                String[] customNames = Settings.getCustomStatusNames();
                String[] customCodes = Settings.getCustomStatusCodes();
                names = StatusList.mergeNames(names, customNames);
                codes = StatusList.mergeCodes(codes, customCodes);
                if (!Misc.isEmpty(str)) {
                    index = StatusList.indexOf(str);
                } else {
                    index = StatusList.mapIndex(index);
                }
            }
        } else {
            AvailabilityState selected = AvailabilityState.find(groupPref, i);
            names = new String[stateArr.length];
            codes = new short[stateArr.length];
            for (int i3 = 0; i3 < stateArr.length; i3++) {
                names[i3] = stateArr[i3].getName();
                codes[i3] = (short) stateArr[i3].getCode();
                if (selected.equals(stateArr[i3])) {
                    index = i3;
                }
            }
        }
        textScreen.setup(Strings.getString(1097), names, codes, index, z, i2, z2, (short) -1, true);
        return textScreen;
    }

    /**
     * Returns 0 instead of -1 when the code is missing, so the first entry is selected by default.
     */
    public static int indexOfCode(int[] table, int code) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] == code) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Registers the SMS push connection only when it is not already in the push registry's list.
     * Any exception from the push registry is ignored, so startup continues either way.
     */
    private static void registerSmsPort() {
        try {
            String sms = "sms://:3716";
            boolean registered = false;
            String[] connections = PushRegistry.listConnections(false);
            for (int i = 0; i < connections.length; i++) {
                if (connections[i].equals(sms)) {
                    registered = true;
                }
            }
            if (!registered) {
                PushRegistry.registerConnection(sms, "com.oz.mobile.libraries.application.MobileClient", "*");
            }
        } catch (Exception e) {
        }
    }

    /**
     * The cache limits below work out to 7 days (604800000 ms), 1 hour (3600000 ms) and 28 days
     * (2419200000 ms). A file-backed store is used only when IMSI, MNC and MCC are all non-empty;
     * otherwise a default account store is used.
     */
    private static void configureCache() {
        String baseUrl = Settings.baseUrl;
        String clientId = Settings.getClientId();
        long proxyRetryInterval = 0L;
        long proxyTimeoutForValid = 0L;
        long maxEntriesPerRequest = 0L;
        long maxOverallEntriesByteSize = 0L;
        long maxEntryByteAge = 604800000;
        long maxConsideredProxyTimeout = 3600000;
        long minEntryFileTime = 3600000;
        long minisimCacheEntryRefreshTime = 2419200000L;
        String username = Settings.getInstance().getUserName();
        String cacheGroup = Settings.getInstance().getCacheGroup();
        String mnc = Settings.getInstance().getMnc();
        String mcc = Settings.getInstance().getMcc();
        String imsi = Settings.getInstance().getImsi();
        ResponseCache.init(clientId, baseUrl, cacheGroup, maxEntryByteAge, maxConsideredProxyTimeout, minEntryFileTime, minisimCacheEntryRefreshTime);
        RecordStore3 recordStore;
        if (!Misc.isEmpty(imsi) && !Misc.isEmpty(mnc) && !Misc.isEmpty(mcc)) {
            recordStore = new FileCache(username, false);
        } else {
            recordStore = new DefaultAccount();
        }
        ResourceCache.init(recordStore, baseUrl, imsi, mnc, mcc);
    }

    /**
     * The order here matters. Settings must be initialised before the push registration and cache
     * setup read them. Section 1 is loaded before loadSettings applies the bundled files. The
     * history store needs settings 6 and 8. The first action is stored in args but not dispatched.
     */
    public final int startApp() {
        Settings.init();
        registerSmsPort();
        configureCache();
        Settings.loadSection(1);
        loadSettings();
        FormScreen.store = new RecordStoreCache("HST", Settings.getInt((short) 6), Settings.getInt((short) 8), false);
        args = startAction(this);
        return 0;
    }

    /**
     * For each known account id the session holds, the account's stored values are cleared. All
     * settings are then flushed to storage.
     */
    public final int pauseApp() {
        if (this.session != null) {
            for (int i = 0; i < Settings.accountIds.length; i++) {
                if (this.session.hasAccount(Settings.accountIds[i])) {
                    Settings.getAccountString((short) 170, Settings.accountIds[i]).length();
                    Settings.clearAccount(Settings.accountIds[i]);
                    Settings.getInstance();
                }
            }
        }
        Settings.flush();
        return 0;
    }

    /**
     * The session is closed before the buddy list is released, and both references are dropped.
     * The history store is closed, and bookmarks are shut down only when a store is open.
     */
    public final int destroyApp() throws MIDletStateChangeException {
        if (this.session != null) {
            this.session.close(false);
        }
        releaseSession(true);
        this.notifier = null;
        this.session = null;
        if (FormScreen.store != null) {
            FormScreen.store.close();
            BookmarkList.shutdown();
        }
        return 0;
    }

    /**
     * True only when an action is current and bit 16384 of its code is clear. This is the same
     * test that showMain, setProgress and setStatusText use to decide whether to update the
     * display.
     */
    public final boolean isActiveScreen() {
        if (args != null) {
            if ((((Short) args[0]).shortValue() & 16384) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Replaces args before dispatching, so that methods called from here, such as showMain, see
     * the new action. localOld keeps the previous action for the notice's back command and for
     * rebuilding a deferred login. Codes 2 and 10 return -2 when the session exists but is not
     * logged in. All other paths return 0.
     */
    public final int handleEvent(Object[] newArgs) {
        Object[] localOld = args;
        args = newArgs;
        short totalOld = ((Short) newArgs[0]).shortValue();
        loggingIn = false;
        if (totalOld == 0) {
            ResultCallback callback = (ResultCallback) newArgs[1];
            // Code 0 hands display to the callback in slot 1.
            callback.showMain();
        } else if (totalOld == 15) {
            showNotice((String) newArgs[1], (String) newArgs[2], localOld);
        } else if (totalOld == 16) {
            ItemListScreen itemListScreen = (ItemListScreen) newArgs[1];
            app.show((Screen) itemListScreen);
        } else if (totalOld == 14) {
            if (this.buddyList != null) {
                this.buddyList.update();
            }
        } else if (totalOld == 11) {
            state = 11;
            FormScreen formScreen = new FormScreen(newArgs);
            formScreen.showMain();
        } else if (totalOld == 12) {
            state = 12;
            ItemListScreen settingsScreen = buildSettingsForm(this, true, true);
            app.show((Screen) settingsScreen);
        } else if (totalOld == 5) {
            if (!Settings.getBoolean((short) 33)) {
                boolean isPush = ((Boolean) newArgs[1]).booleanValue();
                // Because && binds tighter than ||, this goes to state 1 when any of these holds:
                // setting 122 is off, the event is a push, the user id is empty, or both password
                // settings (102 and 143) are empty.
                if (!Settings.getBoolean((short) 122) || isPush || Misc.isEmpty(Settings.getString((short) 101))
                        || Misc.isEmpty(Settings.getString((short) 102)) && Misc.isEmpty(Settings.getString((short) 143))) {
                    state = 1;
                    showMain();
                    return 0;
                }
                // When setting 41 is 3, the app logs in straight away, using the stored
                // credentials and main, account and retry follow-ups. Otherwise the login wizard
                // is launched.
                if (Settings.getInt((short) 41) == 3 && Settings.getInt((short) 41) != 1) {
                    String account = Settings.getString((short) 0);
                    Object[] mainAction = mainListAction();
                    Object[] actionFromSSO = accountAction(true);
                    Object[] retry = retryAction();
                    app.handleEvent(loginAction((short) 1, Settings.getString((short) 101), Settings.getString((short) 102), account, Settings.getBoolean((short) 117), mainAction, actionFromSSO, retry));
                    return 0;
                }
                state = 1;
                LoginScreen wizard = new LoginScreen(this, this);
                wizard.launch(wizard);
                return 0;
            }
            startup = null;
            loadSettings();
            showPasswordPrompt();
            String str;
            if (Settings.indexOf(str = Settings.getString((short) 0), Settings.getAccounts()) != -1) {
                state = 1;
            } else {
                state = 7;
            }
            return 0;
        } else if (totalOld == 1) {
            // Code 1 stores the credentials, shows the progress form for state 2 and starts the
            // login. A new session is created in full mode only when idle is enabled.
            state = 2;
            this.loginArgs = newArgs;
            applyAccountSettings((String) newArgs[1], (String) newArgs[2], (String) newArgs[3], ((Boolean) newArgs[4]).booleanValue());
            showMain();
            if (this.session == null) {
                createSession(app.isIdleEnabled());
                this.session.start(true);
            }
            this.session.login((String) newArgs[2]);
        } else if (totalOld == 16388) {
            state = 2;
            this.loginArgs = newArgs;
            applyAccountSettings((String) newArgs[1], (String) newArgs[2], (String) newArgs[3], ((Boolean) newArgs[4]).booleanValue());
            if (this.session == null) {
                createSession(false);
                this.session.start(true);
            }
            this.session.login((String) newArgs[2]);
        } else if (totalOld == 20) {
            if (this.buddyList != null) {
                this.buddyList.showMain();
            }
        } else if (totalOld == 2 || totalOld == 10) {
            if (this.session == null || !this.session.hasAccount((String) null)) {
                return 0;
            }
            if (!this.session.isLoggedIn()) {
                synchronized (this) {
                    // After a hidden 16388 login, a visible code-1 login action is built from the
                    // old slots, with this action as its success step. It then becomes both args
                    // and loginArgs.
                    if (((Short) localOld[0]).shortValue() == 16388) {
                        Object[] loginCommand = loginAction((short) 1, (String) localOld[1], (String) localOld[2], (String) localOld[3], ((Boolean) localOld[4]).booleanValue(), newArgs, (Object[]) localOld[5], null);
                        args = loginCommand;
                        this.loginArgs = loginCommand;
                    }
                }
                if (state == 2) {
                    app.show(buildScreenForState());
                } else if (state == 5) {
                    app.show(buildScreenForState());
                }
                return -2;
            }
            if (this.buddyList == null) {
                ensureProfile();
                try {
                    this.buddyList = new BuddyListScreen(this, this);
                } catch (Throwable th) {
                    // This retry happens only for OutOfMemoryError. Other failures leave buddyList
                    // null.
                    if (th instanceof OutOfMemoryError) {
                        System.gc();
                        try {
                            this.buddyList = new BuddyListScreen(this, this);
                        } catch (Throwable th2) {
                        }
                    }
                }
            } else {
                this.buddyList.reload();
            }
            if (this.buddyList != null) {
                this.buddyList.setHasChats(hasChats());
                this.buddyList.refresh();
            }
            this.notifier.view = this.buddyList;
            // Code 2 activates the buddy list in state 3. The selection is reset unless the app
            // came from state 2. A pending presence-auth request is honoured, and then either a
            // chat with the stored authorization user or the buddy list is opened.
            if (totalOld == 2 && this.buddyList != null) {
                syncStatus();
                if (state != 2) {
                    this.buddyList.resetSelection();
                }
                state = 3;
                loggingIn = true;
                this.buddyList.activate();
                if (pendingAction != null && pendingAction.equals("PresenceAuth")) {
                    pendingAction = null;
                    this.buddyList.showPresenceAuth();
                }
                if (presenceAuthPending) {
                    presenceAuthPending = false;
                    String[] authDetails = Settings.getAuthDetails(ImSession.currentUser());
                    Settings.selectAccount(Settings.getString((short) 0), false);
                    String userId = null;
                    if (authDetails != null) {
                        userId = authDetails[1];
                    }
                    if (!Misc.isEmpty(userId)) {
                        handleEvent(chatAction(userId, this.session.profile.getDisplayName(userId), false, false, false, mainListAction()));
                    } else {
                        this.buddyList.showMain();
                    }
                } else {
                    this.buddyList.showMain();
                }
                this.lastStatus = Settings.getString((short) 0);
            } else if (totalOld == 10) {
                // Code 10 wraps the nested action with the buddy list when the session is logged
                // in. Otherwise it dispatches that action directly.
                if (this.session != null && this.session.hasAccount((String) null) && this.buddyList != null) {
                    ResultCallback callback = this.buddyList.wrapAction((Object[]) newArgs[1]);
                    app.show(callback.buildScreenForState());
                } else {
                    app.handleEvent((Object[]) newArgs[1]);
                }
            }
        } else if (totalOld == 3) {
            if (this.buddyList != null) {
                this.buddyList.saveState(this.lastStatus);
            }
            // Slot 3 decides whether the message view is built with the extra true flag. In both
            // cases the new view is stored for later code-17 redisplays.
            if (((Boolean) newArgs[3]).booleanValue()) {
                this.messageView = new MessageView(newArgs, true);
                this.messageView.showMain();
            } else {
                MessageView view = new MessageView(newArgs);
                view.showMain();
                this.messageView = view;
            }
        } else if (totalOld == 17) {
            this.messageView.showMain();
        } else if (totalOld == 6) {
            if (this.buddyList != null) {
                this.buddyList.saveState(this.lastStatus);
            }
            if (this.session != null) {
                this.session.suspend();
            }
            switching = true;
            releaseSession(true);
            this.notifier.reset(true);
            BookmarkList.shutdown();
            BookmarkList.init();
            String accountId = (String) newArgs[4];
            if (!Misc.isEmpty(accountId)) {
                Settings.setString((short) 0, accountId);
            }
            Settings.getString((short) 0);
            Settings.load();
            Misc.reset();
            setChatActive(Settings.getString((short) 0), false);
            try {
                // When setting 155 is on, the stored password is cleared before it is read, which
                // sends the switch down the no-password path.
                if (Settings.getBoolean((short) 155)) {
                    Settings.setString((short) 151, (String) null);
                }
                String password = Settings.getString((short) 151);
                boolean isPush = ((Boolean) newArgs[5]).booleanValue();
                if (Settings.getInstance().hasBackgroundMode() && Settings.getInstance().isLoginEnabled()) {
                    if (!Misc.isEmpty(password)) {
                        this.savedArgs = newArgs;
                        createSession(false);
                        // Auto-login proceeds unless the app was started by push on a push-start
                        // platform. In that case the session is stopped and the fallback action in
                        // slot 2 runs.
                        if (Settings.getInstance().supportsAutoLogin() && (!Settings.isPushStart() || !isPush)) {
                            this.session.start(true);
                            switching = false;
                            handleStartup(false, (Boolean) this.savedArgs[3]);
                        } else {
                            switching = false;
                            this.session.stop();
                            app.handleEvent((Object[]) newArgs[2]);
                        }
                    } else {
                        switching = false;
                        Settings.getInstance();
                    }
                } else if (Misc.isEmpty(password)) {
                    app.handleEvent((Object[]) newArgs[2]);
                    switching = false;
                } else {
                    this.savedArgs = newArgs;
                    createSession(true);
                    if (Settings.getInstance().supportsAutoLogin() && (!Settings.isPushStart() || !isPush)) {
                        // A session that has the account but is not logged in gets its stored
                        // password cleared, and the fallback action runs before the session is
                        // started.
                        if (this.session.hasAccount((String) null) && !this.session.isLoggedIn()) {
                            Settings.setString((short) 151, (String) null);
                            app.handleEvent((Object[]) newArgs[2]);
                            switching = false;
                        }
                        this.session.start(true);
                    } else {
                        this.session.stop();
                        app.handleEvent((Object[]) newArgs[2]);
                        switching = false;
                    }
                    if (!Settings.getBoolean((short) 33)) {
                        handleStartup(true, (Boolean) this.savedArgs[3]);
                        switching = false;
                    } else {
                        startup = null;
                        loadSettings();
                        showPasswordPrompt();
                        state = 7;
                        switching = false;
                    }
                }
            } catch (Exception e) {
            } finally {
                switching = false;
                System.gc();
                if (this.session != null) {
                    this.session.cleanup();
                }
            }
        } else if (totalOld == 7) {
            if (this.buddyList != null) {
                this.buddyList.saveState(this.lastStatus);
            }
            // Code 7 shows the signup prompt while setting 30 is still 0. The cmdSend command sets
            // it to 1. Otherwise the password prompt or the state-7 startup screen is shown.
            if (Settings.getInt((short) 30) == 0) {
                buildSignupPrompt();
                return 0;
            } else if (Settings.getBoolean((short) 33)) {
                startup = null;
                loadSettings();
                showPasswordPrompt();
                state = 7;
                return 0;
            } else {
                state = 7;
                showMain();
            }
        } else if (totalOld == 8) {
            Object[] accountArgs = (Object[]) newArgs[1];
            // The nested account action is dispatched only when the session accepts it.
            if (this.session.handleAccount(false, accountArgs)) {
                app.handleEvent(accountArgs);
            }
        } else if (totalOld == 9) {
            String error = (String) newArgs[1];
            // Code 9 carries an error in slot 1, a reason in slot 2, an account in slot 3 and
            // follow-up actions in slot 4. An empty error counts as success in showAlertScreen.
            showAlertScreen((String) newArgs[3], !Misc.isEmpty(error), false, error, (String) newArgs[2], (Object[]) newArgs[4]);
        } else if (totalOld == 13) {
            // Code 13 makes sure a buddy list exists, with no retry after a failure, and passes
            // the whole action to it.
            if (this.buddyList == null) {
                ensureProfile();
                try {
                    this.buddyList = new BuddyListScreen(this, this);
                } catch (Throwable th3) {
                }
            }
            if (this.buddyList != null) {
                this.buddyList.setHasChats(hasChats());
            }
            this.notifier.view = this.buddyList;
            if (this.buddyList != null) {
                this.buddyList.handleAction(newArgs);
            }
        } else if (totalOld == 23) {
            state = 14;
            showMain();
        }
        return 0;
    }

    /**
     * The account's position in accountIds is stored in setting 106 and committed. An unknown id
     * stores nothing. The password is blanked unless it is to be saved or the app is in extended
     * mode. Setting 136 is updated only when the user id differs from the stored one; for example,
     * switching from "a" to "b" writes "b" to 136.
     */
    private static void applyAccountSettings(String user, String password, String accountId, boolean savePassword) {
        boolean userChanged;
        int i = 0;
        while (true) {
            if (i >= Settings.accountIds.length) {
                break;
            } else if (!accountId.equals(Settings.accountIds[i])) {
                i++;
            } else {
                Settings.setInt((short) 106, i);
                Settings.commit();
                break;
            }
        }
        userChanged = !Settings.getString((short) 101).equals(user);
        Settings.setString((short) 101, user);
        Settings.setBoolean((short) 117, savePassword);
        if (!savePassword && !Settings.isExtended()) {
            password = "";
        }
        Settings.setString((short) 102, password);
        if (userChanged) {
            Settings.setString((short) 136, user);
        }
    }

    public final void updateSessionValue(String str, String str2) {
        if (this.session != null) {
            this.session.updateValue(str, str2);
        }
    }

    /**
     * Both branches build the same command from the user, domain and account with an account
     * follow-up. Without show, the command is wrapped in deferAction.
     */
    public final Object[] buildAccountCommand(boolean show, String user, String domain, String accountId) {
        Object[] command;
        if (show) {
            command = buildCommand(user, domain, accountId, accountAction(true));
        } else {
            command = deferAction(buildCommand(user, domain, accountId, accountAction(true)));
        }
        return command;
    }

    public final int selectStatus(int index, String message, boolean fromAccount) {
        return selectStatusFor(index, message, fromAccount, (String) null);
    }

    /**
     * The availability value comes from one of three places. In group mode it is the group state's
     * value. In account mode it is the account info pair, where an unparsable value gives 0 and
     * the account id is also taken. Otherwise it is the status-code table entry at index.
     */
    public final int selectStatusFor(int index, String message, boolean fromAccount, String altAccountId) {
        int availability;
        int[] availabilityTable = Settings.getStatusCodes();
        String actualAccountId = null;
        AvailabilityState[] states = AvailabilityState.forGroup(Settings.getInt((short) 115));
        if (states == null) {
            if (fromAccount) {
                String[] info = Settings.getAccountInfo(index);
                actualAccountId = info[0];
                availability = Misc.parseIntOr(info[1], 0);
            } else {
                availability = availabilityTable[index];
            }
        } else {
            availability = states[index].getValue();
        }
        return applyStatus(availability, message, actualAccountId, altAccountId);
    }

    /**
     * In non-compact mode, a null account id falls back to the alternate id. The availability is
     * stored in setting 154, which syncStatus reads. It is then set on the session and published.
     */
    public final int applyStatus(int availability, String msg, String accountId, String altAccountId) {
        String actualId = accountId;
        if (!Settings.isCompact() && actualId == null) {
            actualId = altAccountId;
        }
        Settings.setInt((short) 154, availability);
        if (Settings.isExtended()) {
            Settings.setString((short) 128, actualId);
        }
        this.session.setStatus(availability, msg, actualId, altAccountId);
        this.session.publishStatus();
        return availability;
    }

    public final void putString(String str, String str2) {
        if (this.stringValues != null) {
            this.stringValues.put(str, str2);
        }
    }

    public final String getStoredString(String str) {
        if (this.stringValues != null) {
            return (String) this.stringValues.get(str);
        }
        return null;
    }

    /**
     * Values are keyed by the current account id (setting 0), so each account keeps its own
     * number. getStoredInt returns -1 when none is stored.
     */
    public final void putInt(int i) {
        String accountId = Settings.getString((short) 0);
        if (this.intValues != null) {
            this.intValues.put(accountId, new Integer(i));
        }
    }

    public final int getStoredInt() {
        String accountId = Settings.getString((short) 0);
        int result = -1;
        if (this.intValues != null && this.intValues.get(accountId) != null) {
            result = (Integer) this.intValues.get(accountId);
        }
        return result;
    }

    /**
     * Maps retry counts 0 to 2 onto icon codes 7500 to 7502. Any other count gives -1.
     */
    private static int codeForIndex(int index) {
        switch (index) {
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
     * Each retry replaces the active chat's icon with one for the next count and moves the chat to
     * the front of chatOrder. After two retries (codes 7501 and 7502), a further call only hides
     * the icon. Chats without an icon are left alone.
     */
    public final void retryActiveChat() {
        synchronized (this.chatItems) {
            if (this.activeChat != null) {
                Item item = (Item) this.chatItems.get(this.activeChat);
                if (item != null) {
                    if (this.chatCount < 2) {
                        this.chatCount++;
                        ItemListScreen.detach(item);
                        this.chatItems.remove(this.activeChat);
                        Item item2 = FormItem.createChatIcon(null, codeForIndex(this.chatCount), this.activeChat, "", Integer.MIN_VALUE, 0, 0);
                        ItemListScreen.attach(item2, false);
                        item2.visible = true;
                        item2.setDelay(350);
                        this.chatItems.put(this.activeChat, item2);
                        for (int i = 0; i < this.chatOrder.size(); i++) {
                            if (this.chatOrder.elementAt(i).equals(this.activeChat)) {
                                this.chatOrder.removeElementAt(i);
                                i--;
                            }
                        }
                        this.chatOrder.insertElementAt(this.activeChat, 0);
                    } else {
                        item.visible = false;
                    }
                }
            }
        }
    }

    /**
     * A null id detaches every icon and resets the count and active chat. With z true, the chat's
     * icon is created if missing, reattached, made visible and moved to the front, and the account
     * selection follows it. With z false, an existing icon is removed from both the table and the
     * order. Both changes refresh the open message view.
     */
    public final synchronized void setChatActive(String str, boolean z) {
        synchronized (this.chatItems) {
            if (str == null) {
                Enumeration elements = this.chatItems.elements();
                while (elements.hasMoreElements()) {
                    ItemListScreen.detach((Item) elements.nextElement());
                }
                this.chatItems.clear();
                this.chatCount = 0;
                this.activeChat = null;
            } else if (z) {
                Item item = (Item) this.chatItems.get(str);
                if (item == null) {
                    item = FormItem.createChatIcon(null, codeForIndex(this.chatCount), str, "", Integer.MIN_VALUE, 0, 0);
                }
                this.activeChat = str;
                ItemListScreen.detach(item);
                ItemListScreen.attach(item, false);
                item.visible = true;
                item.setDelay(350);
                this.chatItems.put(str, item);
                for (int i = 0; i < this.chatOrder.size(); i++) {
                    if (this.chatOrder.elementAt(i).equals(str)) {
                        this.chatOrder.removeElementAt(i);
                        i--;
                    }
                }
                this.chatOrder.insertElementAt(str, 0);
                if (MessageView.current != null) {
                    MessageView.current.refresh();
                }
                try {
                    // A chat id that isn't an account makes this lookup fail; the exception is
                    // ignored so the icon update still stands.
                    Settings.selectIndex(Settings.indexOfAccount(str));
                } catch (Exception e) {
                }
            } else {
                Item item2 = (Item) this.chatItems.get(str);
                if (item2 != null) {
                    this.chatItems.remove(str);
                    for (int i = 0; i < this.chatOrder.size(); i++) {
                        if (this.chatOrder.elementAt(i).equals(str)) {
                            this.chatOrder.removeElementAt(i);
                            i--;
                        }
                    }
                    ItemListScreen.detach(item2);
                    if (MessageView.current != null) {
                        MessageView.current.refresh();
                    }
                }
            }
        }
    }

    /**
     * Marks a switch as in progress before starting the worker thread with the progress command
     * and the chat id.
     */
    public final void startChatThread(String str) {
        synchronized (this) {
            switching = true;
            CpClosure closure = new CpClosure(this, ItemListScreen.cmdProgress, str);
            closure.start();
        }
    }

    /**
     * A null id picks the most recent chat, or the current account when there are no chats. The
     * current account, when it is built in, goes to the main list. Any other id opens the chat
     * list aimed at that id.
     */
    public final void openChat(String str, boolean z) {
        if (z) {
            presenceAuthPending = true;
        }
        if (str == null) {
            if (this.chatOrder.size() > 0) {
                str = (String) this.chatOrder.elementAt(0);
            } else {
                str = Settings.getString((short) 0);
            }
        }
        this.activeChat = null;
        if (str.equals(Settings.getString((short) 0)) && Settings.isBuiltIn(str)) {
            app.handleEvent(mainListAction());
        } else {
            app.handleEvent(chatListAction(mainListAction(), accountAction(true), false, str, false));
        }
    }

    private boolean hasChats() {
        if (this.chatOrder.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Under MIDP, a true return from platformRequest means the MIDlet must exit before the request
     * is served, so the app is destroyed. Exceptions, for example from an invalid URL, are
     * ignored.
     */
    public final void onPlatformRequest(String str) {
        try {
            if (midlet.platformRequest(str)) {
                app.destroy();
            }
        } catch (Exception e) {
        }
    }

    public final boolean isBusy() {
        return false;
    }

    public final long getRefreshInterval() {
        return (long) Settings.getInt((short) 4);
    }

    /**
     * On success, a notice with a retry command is shown. The command is created here if
     * createSession(true) has not made it yet. On failure the app exits when allowed.
     */
    public final void onUpdateResult(boolean success) {
        if (success) {
            String str = Strings.getString(69);
            if (cmdRetry == null) {
                cmdRetry = new Command(Strings.getString(41), Strings.getString(224), 1, 1);
            }
            ItemListScreen itemListScreen = TextScreen.buildNotice(null, str, cmdRetry, this);
            app.show((Screen) itemListScreen);
            return;
        }
        exitIfNeeded();
    }

    /**
     * Each key is appended to the in-memory buffer, and the whole buffer is written to setting 26.
     * getKeyBuffer reloads it from there whenever the in-memory copy is empty.
     */
    public final void appendKey(char key) {
        Settings.keyBuffer = appendChar(Settings.keyBuffer, key);
        Settings.setString((short) 26, Settings.keyBuffer);
    }

    public final String getKeyBuffer() {
        if (Misc.isEmpty(Settings.keyBuffer)) {
            Settings.keyBuffer = Settings.getString((short) 26);
        }
        return Settings.keyBuffer;
    }

    /**
     * Blanks the stored user-data strings. Cached buddy data is deleted only when settings 176 and
     * 177 are both on.
     */
    public static void clearUserData() {
        Settings.setString((short) 136, "");
        Settings.setString((short) 178, "");
        Settings.setString((short) 179, "");
        Settings.setString((short) 180, "");
        Settings.setString((short) 181, "");
        Settings.setString((short) 182, "");
        Settings.setString((short) 183, "");
        Settings.setString((short) 185, "");
        if (Settings.getBoolean((short) 176) && Settings.getBoolean((short) 177)) {
            Misc.clearCache(BuddyInfo.getDataPath());
        }
    }

    private static void clearCredentials() {
        Settings.setString((short) 140, "");
        Settings.setString((short) 101, "");
        Settings.setString((short) 102, "");
        Settings.setString((short) 143, "");
        Settings.setInt((short) 146, 0);
    }

    public final void openServiceForCurrent() {
        openUrlFor(Settings.getString((short) 0));
    }

    /**
     * For account id 3, the configured URL is opened and the state screen is rebuilt. For any
     * other account, the account is remembered for showDetails and a prompt with edit and info
     * commands is shown.
     */
    public final void openUrlFor(String account) {
        if (account.equals(Settings.accountIds[3])) {
            onPlatformRequest(Settings.getString((short) 199));
            show(buildScreenForState());
        } else {
            this.lastPath = account;
            this.cmdEdit = new Command(Strings.getString(180), Strings.getString(226), 1, 1);
            this.cmdInfo = new Command(Strings.getString(35), Strings.getString(222), 1, 1);
            String s1 = Strings.getString(201);
            String s2 = Strings.getString(202);
            ItemListScreen itemListScreen = new ItemListScreen(this);
            itemListScreen.initLayout();
            itemListScreen.addItem(FormItem.createImage(itemListScreen, 8, "", true));
            itemListScreen.showTitle = false;
            itemListScreen.setSelectable(false);
            Item[] items = FormItem.createText(itemListScreen, s1, Misc.getDefaultFont(), false, true, -1, true, false, false);
            itemListScreen.addItems(items, true);
            items = FormItem.createText(itemListScreen, s2, Misc.getDefaultFont(), false, true, -1, false, false, false);
            itemListScreen.addItems(items, true);
            itemListScreen.addLeftCommand(this.cmdEdit);
            itemListScreen.addRightCommand(this.cmdInfo);
            app.show((Screen) itemListScreen);
        }
    }

    /**
     * With URL parameters enabled, a query is appended. For example, "u" becomes
     * "u?jsr211=false&service=…&mcc=X&mnc=Y"; without both MCC and MNC it ends in a trailing "&".
     * After opening the URL, the account is logged out silently, its credentials and data are
     * wiped, and the account action runs.
     */
    private void showDetails() {
        String url = Settings.getAccountString((short) 199, this.lastPath);
        if (Settings.appendsUrlParams()) {
            StringBuffer stringBuffer = new StringBuffer(url);
            stringBuffer.append("?");
            stringBuffer.append("jsr211").append("=").append("false");
            stringBuffer.append("&");
            stringBuffer.append("service").append("=").append("ozim");
            stringBuffer.append("&");
            String mcc = Settings.getInstance().getMcc();
            String mnc = Settings.getInstance().getMnc();
            if (!Misc.isEmpty(mcc) && !Misc.isEmpty(mnc)) {
                stringBuffer.append(new StringBuffer().append("mcc").append("=").append(mcc).append("&").toString());
                stringBuffer.append(new StringBuffer().append("mnc").append("=").append(mnc).toString());
            }
            url = stringBuffer.toString();
        }
        onPlatformRequest(url);
        showAlertScreen(Settings.getString((short) 0), false, true, "", "", null);
        clearCredentials();
        clearUserData();
        handleEvent(accountAction(true));
    }

    /**
     * These static accessors give code outside this class read and write access to the private
     * progress, provider and timer fields. The setters return the value they store.
     */
    public static FormItem getStatusItem(MainMidlet main) {
        return main.statusItem;
    }

    public static int setEntryIndex(MainMidlet main, int i) {
        main.entryIndex = i;
        return i;
    }

    public static int getEntryIndex(MainMidlet main) {
        return main.entryIndex;
    }

    public static String[][] getProviderEntries(MainMidlet main) {
        return main.providerEntries;
    }

    public static int getProviderIndex(MainMidlet main) {
        return main.providerIndex;
    }

    public static int setProviderIndex(MainMidlet main, int i) {
        main.providerIndex = i;
        return i;
    }

    public static ItemListScreen getProgressForm(MainMidlet main) {
        return main.progressForm;
    }

    public static Timer getTimer(MainMidlet main) {
        return main.timer;
    }

    public static Timer setTimer(MainMidlet main, Timer timer) {
        main.timer = timer;
        return timer;
    }
}
