/*
 * Drives a MIDlet messaging client through a static state number and a record dispatcher. Work
 * arrives as Object[] records whose first entry is a Short opcode; dispatch keeps the previous
 * record, makes the new one current in extraData, and routes it to login, resume, account list,
 * chat, message and options handling, often by dispatching further records. createScreen builds
 * screens from the current state, and onCommand changes state or dispatches records before
 * refreshing the view. Config keys hold the login, password, network and status between runs, and
 * bit 0x4000 of the current opcode makes view, progress and error updates return without effect.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Screens built with this object as handler send their commands back to onCommand, and the records
 * they produce come back through dispatch.
 */
public final class MainController extends ThreadedMidletApp implements AppCallback,
                                                                        CommandHandler,
                                                                        Runnable {

    /**
     * Static reference to the controller, set in the constructor; sendMessage and showAlertTimed
     * use it because they are static.
     */
    public static MainController instance2;
    /**
     * Created in initialize when bootstrap is true; onCommand compares commands by identity, so
     * these must be the same objects that were added to screens.
     */
    public static Command sendCommand;
    private static Command okCommand;
    private static Command cancelCommand;
    public static Command backCommand;
    public static Command infoCommand;
    // Delegates
    public MainView mainView;
    public StatusBar statusDisplay = null;
    private OptionsScreen optionsScreen = null;
    public AccountListScreen session2 = null;
    public NavigationStack navigator = null;
    public Bootstrap deviceState = null;
    private Hashtable properties = null;
    /**
     * Shared state number that createScreen builds from: 1 login, 2 and 4 progress, 7 options, and
     * any other value the account list, which resets it to 3. Values 6, 10, 11 and 12 mark the
     * message prompt, the notice from startSession, a data store run and the login screen of
     * opcode 12, and onCommand branches on some of them.
     */
    public static int state = 0;
    /**
     * Form, status label and progress item made by buildScreen; updateProgress writes into them
     * and onSessionReset drops the form and label.
     */
    private MenuScreen currentForm;
    private FormItem statusItem;
    private FormItem progressBar;
    /**
     * Commands of the notice screen built in startSession; they stay null until that screen is
     * shown.
     */
    public Command startCommand2;
    public Command retryCommand;
    /**
     * Contact set by sendMessage and used when sendCommand is pressed.
     */
    public static String pendingSubject;
    /**
     * Startup record from opcode 6; resumeFlow and startThread dispatch its entries at index 1 and
     * 2.
     */
    private Object[] initArgs;
    /**
     * Login record from opcode 1 or 16388, or the record rebuilt in the opcode 2 and 10 branch;
     * onSessionReset uses entry 5 and infoCommand entry 6.
     */
    private Object[] pendingArgs;

    /**
     * Sets both static instance fields so static helpers and ThreadedMidletApp.instance reach this
     * object; deviceState is the Config singleton.
     */
    public MainController(Display display, MIDlet midlet) {
        this.display = display;
        instance2 = this;
        MainController.midlet = midlet;
        MainController.instance = this;
        navigator = new NavigationStack();
        this.deviceState = Config.getInstance();
        properties = new Hashtable();
    }

    /**
     * Connects with the stored password only when key 124 is true, keys 101 and 102 (login and
     * password, as setLogin writes them) are non-empty, and key 127 is not 1. Returns whether a
     * connect was started.
     */
    private boolean tryAutoConnect() {
        if (!Config.getBoolean((short) 124) || StringUtil.isEmpty(Config.getString((short) 101)) || StringUtil.isEmpty(Config.getString((short) 102)) || Config.getInt((short) 127) == 1) {
            return false;
        }
        mainView.connect(Config.getString((short) 102));
        return true;
    }

    /**
     * Builds a progress screen without a cancel command and sets it to 50, which stays below the
     * flush threshold in updateProgress, then shows it and asks mainView for status.
     */
    private void showWaitScreen() {
        Scene scene = this.buildScreen(Messages.get(1096), false);
        this.updateProgress(50, Messages.get(1095));
        ThreadedMidletApp.instance.showScreen(scene);
        mainView.showStatus(null, mainView, 673);
    }

    /**
     * z true is a full start that shows the about screen first. If mainView can resume, state
     * becomes 3 and key 132 picks between reconnecting behind the wait screen and marking
     * disconnected; otherwise the session token in key 3 is cleared. With z true entry 1 or 2 of
     * the startup record is dispatched; with z false only an auto connect is tried.
     */
    private void resumeFlow(boolean z) {
        if (z) {
            Config.isYahoo();
            StringUtil.reset();
            MenuScreen screen = buildAboutScreen(this, true);
            ThreadedMidletApp.instance.showScreen(screen);
        }
        if (this.mainView.canResume()) {
            state = 3;
            if (Config.getBoolean((short) 132)) {
                this.mainView.connected = true;
                this.showWaitScreen();
                if (z) {
                    refreshView();
                }
            } else {
                this.mainView.connected = false;
                if (z) {
                    ThreadedMidletApp.instance.dispatch((Object[]) initArgs[1]);
                }
            }
        } else {
            this.mainView.connected = false;
            Config.setString((short) 3, null);
            if (z) {
                ThreadedMidletApp.instance.dispatch((Object[]) initArgs[2]);
            } else {
                tryAutoConnect();
            }
        }
        this.updateIndicators();
    }

    /**
     * Nothing happens while deviceState is inactive or before a MIDlet is set. The session is
     * saved when the user is not logged in or mainView is active, and then the app shuts down.
     */
    public final void pauseApp() {
        if (this.deviceState.isInactive()) {
            return;
        }
        if (midlet == null) {
            return;
        }
        if (mainView != null && (!mainView.isLoggedIn() || mainView.isActive())) {
            mainView.saveSession();
        }
        ThreadedMidletApp.instance.shutdown();
    }

    /**
     * Unlinks the account list from RecordCache and resets the navigator, so the next createScreen
     * or opcode 13 builds a fresh AccountListScreen.
     */
    private void releaseSession() {
        if (session2 != null) {
            RecordCache.unlink(session2);
            if (navigator != null) {
                navigator.reset();
            }
            session2 = null;
        }
    }

    public final boolean isPausable() {
        return this.deviceState.isActive();
    }

    /**
     * Runs only while deviceState is inactive. The status mode in key 7, written by applyStatus,
     * maps 0 to 0, 1 to 1, 2 to 3 and 3 to 4; any other mode, or no logged-in user, leaves the
     * index at -1.
     */
    private void updateIndicators() {
        if (!this.deviceState.isInactive()) {
            return;
        }
        int mode = Config.getInt((short) 7);
        int index = -1;
        switch (mode) {
            case 0:
                index = 0;
                break;
            case 1:
                index = 1;
                break;
            case 2:
                index = 3;
                break;
            case 3:
                index = 4;
                break;
        }
        if ((this.mainView == null) || (!this.mainView.isLoggedIn())) {
            index = -1;
        }
        if (index >= 0) {
            Config.getInt((short) 106);
        }
        if (Chat.countEntries() > 0 || Chat.countOpen() > 0) {
            Config.getInt((short) 106);
            return;
        }
        Config.getInt((short) 106);
    }

    /**
     * Stores the last tick as text in key 41; refreshView parses it back to judge how old the
     * session is.
     */
    public final void onTimerReset() {
        Config.setString((short) 41, String.valueOf(ThreadedMidletApp.getLastTick()));
    }

    public final void showScreen(Scene displayable) {
        SceneDisplay.setCurrent(displayable);
    }

    /**
     * Tests commands by identity in order. Branches that return skip the final refreshView and the
     * others fall through to it, so an ok or cancel press outside state 6 only refreshes.
     */
    public final void onCommand(Command command, Widget item, MenuScreen screen) {
        if (command == sendCommand) {
            // Opens a link to the contact saved by sendMessage, with its label taken from the
            // contact list.
            ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packLink(MainController.pendingSubject, mainView.contacts.labelOf(MainController.pendingSubject), false, false, ThreadedMidletApp.packSignal(this)));
            return;
        } else if (command == okCommand || command == cancelCommand || command == MenuScreen.cancelCommand) {
            // State 6 comes from sendMessage, whose screen payload holds the record that was
            // current before opcode 15; putting it back into extraData before quitting restores
            // that record.
            if ((state == 6)) {
                Object[] o;
                if ((o = (Object[]) screen.payload) != null) {
                    this.extraData = o;
                }
                ThreadedMidletApp.instance.quit();
                return;
            }
        } else if (command == MenuScreen.deleteCommand) {
            mainView.cancelLogin();
            return;
        } else if (state == 12 && command == MenuScreen.editCommand) {
            ThreadedMidletApp.instance.dispatch((Object[]) extraData[1]);
            return;
        } else if (command == MenuScreen.editCommand) {
            if (state == 1) {
                ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packClose());
                return;
            }
            // The scene returned here is discarded; refreshView below decides what is shown.
            instance2.createScreen();
        } else if (command == infoCommand) {
            ThreadedMidletApp.instance.dispatch((Object[]) pendingArgs[6]);
            return;
        } else if (command == retryCommand) {
            Config.setInt((short) 127, 2);
            String subject = Config.getString((short) 101);
            String label = Config.protocolNames[Config.getInt((short) 106)];
            Object[] args = ThreadedMidletApp.packPing();
            Object[] args1 = ThreadedMidletApp.packSignal(PromptScreen.createDataAlert(null, Messages.get(1006, new String[]{subject}), AlertType.CONFIRMATION, 1500, this, args));
            Object[] args2 = ThreadedMidletApp.packClose();
            ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packRecord((short) 1, subject, Config.getString((short) 102), label, Config.getBoolean((short) 118), args1, args2));
            return;
        } else if (command == startCommand2) {
            // Key 127 at 1 makes tryAutoConnect refuse and startSession show the notice again;
            // state 1 makes refreshView show the login screen.
            Config.setInt((short) 127, 1);
            state = 1;
        } else if (command == backCommand) {
            ThreadedMidletApp.setSuspended(false);
        }
        refreshView();
    }

    public final Command[] getCommands(Widget item, MenuScreen screen) {
        return null;
    }

    public final void onChanged(Widget item) {
    }

    public final void showDisplayable(Displayable displayable) {
        display.setCurrent(displayable);
    }

    /**
     * Returns at once while bit 0x4000 of the current opcode is set, and needs extraData to be
     * non-null. With a user name and the connected flag set, the tick in key 41 decides: if it is
     * more than 8 hours old (3600000 * 8 = 28800000 ms), it reconnects behind the wait screen.
     * Otherwise the flag is cleared, and an empty or unparsable value stays -1 and clears it too.
     * Unless the user is still connected, the screen for the current state is then shown.
     */
    public final void refreshView() {
        if ((((Short) extraData[0]).shortValue() & 0x4000) != 0) return;
        if ((mainView != null) && (!StringUtil.isEmpty(mainView.getUserName())) && (mainView.connected)) {
            String text = Config.getString((short) 41);
            long time = -1;
            if (!StringUtil.isEmpty(text)) {
                try {
                    time = Long.parseLong(text);
                } catch (NumberFormatException e) {
                }
            }
            if ((time != -1) && (System.currentTimeMillis() - time > 3600000 * 8)) {
                mainView.connected = true;
                showWaitScreen();
            } else {
                mainView.connected = false;
            }
        }
        if ((mainView == null) || (StringUtil.isEmpty(mainView.getUserName())) || (!mainView.connected)) {
            ThreadedMidletApp.instance.showScreen(createScreen());
        }
    }

    /**
     * The default branch forces state to 3, reuses one AccountListScreen and registers it as the
     * navigator's manager.
     */
    public final Scene createScreen() {
        switch (state) {
            case 1: {
                LoginScreen scene;
                return (scene = new LoginScreen(this, this)).createScreen();
            }
            case 2: {
                String text;
                // When Config.isAim is true the connecting text shows key 142, otherwise the login
                // in key 101.
                if (Config.isAim()) {
                    text = Messages.get(1026, new String[]{Config.getString((short) 142)});
                } else {
                    text = Messages.get(1026, new String[]{Config.getString((short) 101)});
                }
                return buildScreen(text, true);
            }
            case 4: {
                return buildScreen(Messages.get(1027, new String[]{Config.getString((short) 101)}), false);
            }
            case 7:
                return loadIdleLimit();
            default: {
                state = 3;
                if (session2 == null) {
                    session2 = new AccountListScreen((AppCallback) this, (CommandHandler) this);
                }
                navigator.manager = session2;
                return session2.createScreen();
            }
        }
    }

    /**
     * z adds MenuScreen.deleteCommand so the wait can be cancelled. The old label's layout is
     * reset before a new empty label replaces it, and the form is kept in currentForm for later
     * progress updates.
     */
    private Scene buildScreen(String text, boolean z) {
        currentForm = new MenuScreen(this);
        progressBar = PromptScreen.layoutProgress(currentForm, text, "", z ? MenuScreen.deleteCommand : null);
        if (statusItem != null) currentForm.resetItemLayout(statusItem);
        statusItem = FormItem.createLabel(currentForm, (short) 0, "");
        currentForm.addItem(statusItem);
        return currentForm;
    }

    /**
     * Captures the state before handleLoginResult quietly resets it to 1. When an expected state
     * is given and the earlier state differs, the login screen is shown instead of the message; -1
     * always shows the message with an edit command.
     */
    public final void showMessage(String text, int expectedState) {
        int previousState = MainController.state;
        handleLoginResult(false, true, null, null, null);
        if (expectedState != -1 && previousState != expectedState) {
            ThreadedMidletApp.instance.showScreen(createScreen());
            return;
        }
        MenuScreen form = PromptScreen.createInfoForm(null, text, MenuScreen.editCommand, this);
        ThreadedMidletApp.instance.showScreen(form);
    }

    /**
     * When deviceState is inactive and the app cannot pause, entry 1 of the startup record is only
     * made current; otherwise it is dispatched. Either way the connected flag is cleared.
     */
    public final synchronized void startThread() {
        if ((this.deviceState.isInactive()) && (!ThreadedMidletApp.instance.isPausable())) {
            extraData = (Object[]) initArgs[1];
        } else {
            ThreadedMidletApp.instance.dispatch((Object[]) initArgs[1]);
        }
        this.mainView.connected = false;
    }

    /**
     * Drops the progress form. If the app can pause and no 0x4000 record is current, entry 5 of
     * the login record is dispatched; otherwise the indicators update and that entry becomes the
     * current record without running.
     */
    public final synchronized void onSessionReset() {
        if (currentForm != null) {
            currentForm = null;
            statusItem = null;
        }

        if ((ThreadedMidletApp.instance.isPausable()) && ((((Short) extraData[0]).shortValue() & 0x4000) == 0)) {
            ThreadedMidletApp.instance.dispatch((Object[]) pendingArgs[5]);
            return;
        }

        this.updateIndicators();
        extraData = (Object[]) pendingArgs[5];
    }

    /**
     * Skipped while bit 0x4000 is set. Sets state 1 and shows the text with the detail in
     * parentheses, so "Failed" and "timeout" give "Failed (timeout)"; an empty detail adds
     * nothing.
     */
    public final synchronized void showErrorDetail(String text, String detail) {
        if ((((Short) extraData[0]).shortValue() & 0x4000) != 0) return;
        state = 1;
        MenuScreen form = PromptScreen.createInfoForm(null, text + (!StringUtil.isEmpty(detail) ? (" (" + detail + ")") : ""), infoCommand, this);
        ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packSignal(form));
    }

    public final void setProgress(String text, int i1) {
        this.updateProgress(i1, text);
    }

    /**
     * Writes the percent and text into the status label; at 100 or more the progress item is
     * flushed, while the 50 from showWaitScreen leaves it. Does nothing until buildScreen has made
     * a label.
     */
    public final synchronized void updateProgress(int i1, String text) {
        if ((((Short) extraData[0]).shortValue() & 0x4000) != 0) return;
        if (statusItem != null) {
            statusItem.setText((short) i1, text);
            if (i1 >= 100) {
                progressBar.flush(true);
            }
        }
    }

    /**
     * Builds the prompt for opcode 15 and enters state 6; an empty text returns before anything
     * changes. When Config.isMsn is true the full text is kept, otherwise it is truncated to the
     * screen width. cmd, the record that was current before this dispatch, is stored as the screen
     * payload so onCommand can restore it.
     */
    private static void sendMessage(String basename, String text, Object[] cmd) {
        if (StringUtil.isEmpty(text)) {
            return;
        }

        pendingSubject = basename;
        state = 6;

        MenuScreen screen = new MenuScreen(instance2);
        String label;
        label = Config.isMsn() ? text : PromptScreen.truncateText(text, screen.getWidth2(), 8);

        screen.addItem(FormItem.createStringItem(screen, Messages.get(1091, new String[]{label})));
        screen.addItem(FormItem.createImage(screen, 512, "", true));
        screen.activateItem(FormItem.splitTextWithFont(screen, Messages.get(29, new String[]{label}), StringUtil.isLargeScreen(), false, false, -1, false, false, false), true);
        screen.clearIcon();
        screen.addCommand(sendCommand);
        screen.setBackCommand(MenuScreen.cancelCommand);
        screen.payload = cmd;
        ThreadedMidletApp.instance.showScreen(screen);
    }

    public static void showAlert(String text, AlertType type) {
        showAlertTimed(text, type, 1500);
    }

    /**
     * Alerts go through dispatch as a signal record rather than being shown directly.
     */
    private static void showAlertTimed(String text, AlertType type, int time) {
        ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packSignal(PromptScreen.createTimedAlert(null, text, type, time, instance2)));
    }

    public final void setState(int i1) {
        state = i1;
        this.refreshView();
    }

    /**
     * Returns null without a handler. The extra image is added only when selectable is false, and
     * the version line comes from the MIDlet-Version property.
     */
    private static MenuScreen buildAboutScreen(CommandHandler commands, boolean selectable) {
        if (commands == null) {
            return null;
        }
        MenuScreen form;
        (form = new MenuScreen(commands)).reset();
        form.drawOverlays = false;
        form.addItem(FormItem.createImage(form, 67584, "", true));
        form.addItem(FormItem.createSpacer(form, 5, true));
        form.addItem(FormItem.createImage(form, 256, "", true));
        if (!selectable) {
            form.addItem(FormItem.createImage(form, 68096, "", true));
        }
        form.addItem(FormItem.createSpacer(form, 5, true));
        StringBuffer sb;
        (sb = new StringBuffer(Messages.get(86))).append(" ");
        sb.append(ThreadedMidletApp.midlet.getAppProperty("MIDlet-Version"));
        Widget[] texts = FormItem.splitText(form, sb.toString(), false, true, -1, false, false);
        form.activateItem(texts, true);
        return form;
    }

    /**
     * Only inbound events with id 333 act: the code is stored in key 125 and the view refreshes.
     */
    public final void onEvent(String text, int code, int event_id, boolean inbound) {
        if (inbound && event_id == 333) {
            Config.setInt((short) 125, code);
            this.refreshView();
        }
    }

    public final void onMessage(int i1, String text, DataRecord items, Object type) {
    }

    /**
     * Releases the account list, restarts the session and sets state 1. On failure it alerts with
     * message 1007. On success while connected it clears the flag and runs cmd. On success while
     * disconnected it alerts an error with formatted text and duration -2. quiet suppresses both
     * cmd and the alerts.
     */
    private void handleLoginResult(boolean success, boolean quiet, String text, String detail, Object[] cmd) {
        releaseSession();
        this.mainView.startSession(true);
        state = 1;
        Config.getInstance();
        Config.getInt((short) 106);
        Config.getInstance();
        Config.getInt((short) 106);
        boolean is_error = false;
        String display_text = Messages.get(1007);
        AlertType alert_type = AlertType.CONFIRMATION;
        int duration = 1500;
        if (!success) {
            is_error = true;
        } else if (this.mainView.connected) {
            this.mainView.connected = false;
            if (!quiet) {
                ThreadedMidletApp.instance.dispatch(cmd);
            }
        } else {
            is_error = true;
            alert_type = AlertType.ERROR;
            duration = -2;
            display_text = mainView.formatErrorText(text, detail, (short) 999);
        }
        if (!quiet && is_error) {
            ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packSignal(PromptScreen.createDataAlert(null, display_text, alert_type, duration, this, cmd)));
            NavigationStack.showAlert(display_text, alert_type, duration, cmd);
        }
    }

    /**
     * Going inactive replaces backCommand and shows an info form with it; otherwise the app is
     * paused.
     */
    public final void onIdleChanged(boolean inactive) {
        if (inactive) {
            String text = Messages.get(60);
            backCommand = new Command(Messages.get(33), 1, 1);
            MenuScreen scr = PromptScreen.createInfoForm(null, text, backCommand, this);
            ThreadedMidletApp.instance.showScreen(scr);
        } else {
            this.pauseApp();
        }
    }

    /**
     * Switches to the network stored in key 0 before building. hasReset picks the first image. The
     * version line prefers the IM-Version property and falls back to MIDlet-Version when that is
     * empty. hasEdit adds the edit command that onCommand handles in state 12.
     */
    public static MenuScreen buildLoginScreen(CommandHandler commands, boolean hasReset, boolean hasEdit) {
        Config.switchNetwork(Config.getString((short) 0));
        MenuScreen form;
        (form = new MenuScreen(commands)).reset();
        form.drawOverlays = false;
        if (hasReset) {
            form.addItem(FormItem.createImage(form, 256, "", true));
        } else {
            form.addItem(FormItem.createImage(form, 68608, "", true));
        }
        form.addItem(FormItem.createImage(form, 68096, "", true));
        form.addItem(FormItem.createSpacer(form, 7, true));
        StringBuffer sb;
        (sb = new StringBuffer(Messages.get(86))).append(" ");
        String version;
        if (!StringUtil.isEmpty(version = midlet.getAppProperty("IM-Version"))) {
            sb.append(version);
        } else {
            sb.append(midlet.getAppProperty("MIDlet-Version"));
        }
        Widget[] texts = FormItem.splitTextWithFont(form, sb.toString(), StringUtil.isLargeScreen(), false, true, -1, false, false, false);
        form.activateItem(texts, true);
        if (hasEdit) form.addCommand(MenuScreen.editCommand);
        return form;
    }

    /**
     * bootstrap true initializes Config with 2, recreates the shared commands and opens the HST
     * record store sized from keys 18 and 20. mainView is created only once and registered as a
     * listener on session; Chat.init runs on every call.
     */
    private void initialize(boolean bootstrap) {
        if (bootstrap) {
            Config.initialize(2);
        }
        if (mainView == null) {
            mainView = new MainView(this, session);
            session.addListener(mainView);
        }

        if (bootstrap) {
            // okCommand is the same object as MenuScreen.cancelCommand, so both match the same
            // branch in onCommand.
            okCommand = MenuScreen.cancelCommand;
            cancelCommand = new Command(Messages.get(30), 1, 2);
            sendCommand = new Command(Messages.get(34), 4, 2);
            backCommand = new Command(Messages.get(33), 1, 1);
            infoCommand = new Command(Messages.get(33), 4, 1);
            DataStore.store = new RecordStore2("HST", Config.getInt((short) 18), Config.getInt((short) 20), false);
        }
        Chat.init();
    }

    /**
     * Waits for the previous mainView worker thread to end before switching network; an interrupt
     * skips the wait. A false key 124 or an empty login or password dispatches close. When
     * Config.isMsn is true and key 127 is 1, it shows the notice with retry and start commands in
     * state 10; otherwise it dispatches a login record built from the stored values.
     */
    public final void startSession(String network) {
        try {
            if (mainView != null && mainView.worker != null) {
                mainView.worker.join();
            }
        } catch (InterruptedException e) {
        }
        Config.switchNetwork(network);
        StringUtil.reset();
        if (!Config.getBoolean((short) 124) || StringUtil.isEmpty(Config.getString((short) 101))) {
            ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packClose());
            return;
        }
        if (StringUtil.isEmpty(Config.getString((short) 102))) {
            ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packClose());
            return;
        }
        if (Config.isMsn() && Config.getInt((short) 127) == 1) {
            MenuScreen screen;
            (screen = new MenuScreen(this)).addItem(FormItem.createStringItem(screen, Messages.get(70)));
            Widget[] items = FormItem.splitTextWithFont(screen, Messages.get(1079), StringUtil.isLargeScreen(), false, false, -1, false, false, false);
            if (items != null) {
                for (int i = 0; i < items.length; i++) {
                    screen.addItem(items[i]);
                }
            }
            screen.addItem(FormItem.createSpacer(screen, 4, true));
            retryCommand = screen.addCommand(screen.addResourceCommand(1080));
            this.startCommand2 = screen.setBackCommand(screen.addSecondaryCommand(1081));
            state = 10;
            ThreadedMidletApp.instance.showScreen(screen);
            return;
        }
        String text = Config.getString((short) 101);
        String networkName = Config.getString((short) 0);
        Object[] cmd = ThreadedMidletApp.packPing();
        Object[] cmd2 = ThreadedMidletApp.packSignal(PromptScreen.createDataAlert(null, Messages.get(1006, new String[]{text}), AlertType.CONFIRMATION, 1500, this, cmd));
        Object[] cmd3 = ThreadedMidletApp.packClose();
        ThreadedMidletApp.instance.dispatch(ThreadedMidletApp.packRecord((short) 1, text, Config.getString((short) 102), networkName, Config.getBoolean((short) 118), cmd2, cmd3));
    }

    /**
     * Builds the options screen once and preselects the index of the network in key 0; later calls
     * return the same screen.
     */
    private Scene loadIdleLimit() {
        if (this.optionsScreen == null) {
            try {
                this.optionsScreen = new OptionsScreen((AppCallback) this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            this.optionsScreen.selectedIndex = Config.indexOfNetwork(Config.getString((short) 0));
        }
        return this.optionsScreen.screen;
    }

    /**
     * Shows a choice prompt that wraps onSelect, and returns that prompt. With only two option
     * codes, a statusType of 2 or more collapses to 0 when key 116 is 2 and to 1 otherwise; for
     * example, statusType 3 with key 116 at 5 gives 1. The default selection is that value's
     * position in the status order.
     */
    public final AppCallback selectStatus(AppCallback onSelect, int statusType, int statusId, boolean hasRecord, boolean proceedChat) {
        AppCallback listener = new PromptScreen((AppCallback) this, onSelect);
        String[] optionList;
        short[] optionValues;
        optionList = RecordCache.optionLabels();
        int profile = Config.getInt((short) 116);
        int statusIndex = statusType;
        if (((optionValues = RecordCache.optionCodes()).length == 2) && (statusType >= 2)) {
            statusIndex = (profile == 2) ? 0 : 1;
        }
        int[] statusOrder = Config.getStatusOrder();
        int defaultValue = indexOf(statusOrder, statusIndex);
        ((PromptScreen) listener).showChoice(Messages.get(1092), optionList, optionValues, defaultValue, hasRecord, statusId, proceedChat, (short) -1);
        return listener;
    }

    /**
     * Linear search that returns 0 when val is absent, the same result as a match in the first
     * slot; {3, 1, 2} with 2 gives 2, and with 7 gives 0.
     */
    public static int indexOf(int[] arr, int val) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] == val) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Initializes Config with 1 and makes a signal record for this the current record, so
     * refreshView and the other readers of extraData find an opcode.
     */
    public final int onIdleChanged2() {
        Config.initialize(1);
        extraData = ThreadedMidletApp.packSignal(this);
        return 0;
    }

    public final int getStartState() {
        ThreadedMidletApp.instance.dispatch(packPair(packPing(), packStartup()));
        return 0;
    }

    /**
     * Releases the account list and drops references; the record store is closed and Chat flushed
     * only when a store was opened.
     */
    public final int destroy() throws MIDletStateChangeException {
        releaseSession();
        navigator = null;
        mainView = null;
        if (DataStore.store != null) {
            DataStore.store.close();
            Chat.flush();
        }
        return 0;
    }

    /**
     * True only when a record is current and its opcode lacks bit 0x4000; opcode 16388 (0x4004)
     * gives false and opcode 1 gives true.
     */
    public final boolean isRunning() {
        if (extraData != null) {
            if ((((Short) extraData[0]).shortValue() & 0x4000) == 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Keeps the previous record, makes args current and branches on the Short opcode in args[0];
     * the later entries mean different things per opcode. Returns 0, or -2 from the opcode 2 and
     * 10 branch when mainView is active but not in state 30.
     */
    public final int dispatch(Object[] args) {
        Object[] saved = this.extraData;
        this.extraData = args;
        short opcode;
        if ((opcode = ((Short) args[0]).shortValue()) == 0) {
            AppCallback callback;
            (callback = (AppCallback) args[1]).refreshView();
        } else if (opcode == 15) {
            // Opcode 15 passes the previous record on so the prompt can restore it.
            sendMessage((String) args[1], (String) args[2], saved);
        } else if (opcode == 16) {
            MenuScreen form = (MenuScreen) args[1];
            ThreadedMidletApp.instance.showScreen(form);
        } else if (opcode == 14) {
            session2.reload();
        } else if (opcode == 11) {
            state = 11;
            DataStore store;
            (store = new DataStore(args)).execute();
        } else if (opcode == 12) {
            state = 12;
            MenuScreen form = buildLoginScreen(this, true, true);
            ThreadedMidletApp.instance.showScreen(form);
        } else if (opcode == 5) {
            state = 1;
            this.refreshView();
        } else if (opcode == 1) {
            // Opcode 1 stores the login, password, network and remember flag, shows the connecting
            // screen, bootstraps on first use and connects with the password.
            state = 2;
            pendingArgs = args;
            setLogin((String) args[1], (String) args[2], (String) args[3], ((Boolean) args[4]).booleanValue());
            this.refreshView();
            if (mainView == null) {
                initialize(true);
            }
            mainView.connect((String) args[2]);
        } else if (opcode == 16388) {
            // 16388 is 0x4004, so bit 0x4000 is set and refreshView, updateProgress and
            // showErrorDetail return at once while it is current. No refresh is made here, and
            // initialize runs without bootstrap.
            state = 2;
            pendingArgs = args;
            setLogin((String) args[1], (String) args[2], (String) args[3], ((Boolean) args[4]).booleanValue());
            if (mainView == null) {
                initialize(false);
            }
            mainView.connect((String) args[2]);
        } else if (opcode == 2 || opcode == 10) {
            if ((mainView != null) && (mainView.isActive())) {
                if (!mainView.isState(30)) {
                    synchronized (this) {
                        // A pending 16388 login is rewritten as an opcode 1 record that carries
                        // args, which clears the 0x4000 bit for later refreshes.
                        if (((Short) saved[0]).shortValue() == 16388) {
                            Object[] record = packRecord((short) 1, (String) saved[1], (String) saved[2], (String) saved[3], ((Boolean) saved[4]).booleanValue(), args, (Object[]) saved[5]);
                            this.extraData = record;
                            pendingArgs = record;
                        }
                    }
                    // Only the connecting screen is rebuilt; other states keep their screen.
                    if (state == 2) {
                        ThreadedMidletApp.instance.showScreen(this.createScreen());
                    }
                    return -2;
                }
                if (session2 == null) {
                    session2 = new AccountListScreen((AppCallback) this, (CommandHandler) this);
                    navigator.manager = session2;
                }
                // Opcode 2 rebuilds the account list from scratch; opcode 10 opens a chat for the
                // record in args[1], or dispatches that record again when the list is missing.
                if (opcode == 2) {
                    state = 3;
                    session2.reset();
                    session2.refresh();
                } else if (opcode == 10) {
                    if (mainView != null && mainView.isActive() && session2 != null) {
                        AppCallback callback = session2.openChat((Object[]) args[1]);
                        ThreadedMidletApp.instance.showScreen(callback.createScreen());
                    } else {
                        ThreadedMidletApp.instance.dispatch((Object[]) args[1]);
                    }
                }
            }
        } else if (opcode == 3) {
            MessageScreen form = new MessageScreen(args);
            form.execute();
        } else if (opcode == 6) {
            try {
                // When key 14 is true, the session token in key 3 is cleared first. While
                // deviceState is inactive and started, a stored token resumes without bootstrap
                // and a missing one does nothing. Otherwise a token triggers a full start, and no
                // token dispatches entry 2 of the record. An exception ends the branch and
                // dispatch still returns 0.
                if (Config.getBoolean((short) 14)) {
                    Config.setString((short) 3, null);
                }
                String sessionToken = Config.getString((short) 3);
                if (this.deviceState.isInactive() && this.deviceState.isStarted()) {
                    if (!StringUtil.isEmpty(sessionToken)) {
                        Config.switchNetwork(Config.getString((short) 0));
                        initArgs = args;
                        initialize(false);
                        this.resumeFlow(false);
                    }
                } else if (!StringUtil.isEmpty(sessionToken)) {
                    initArgs = args;
                    initialize(true);
                    this.resumeFlow(true);
                } else {
                    ThreadedMidletApp.instance.dispatch((Object[]) args[2]);
                }
            } catch (Exception e) {
            }
        } else if (opcode == 7) {
            state = 7;
            refreshView();
        } else if (opcode == 8) {
            // The login record in args[1] is dispatched only when mainView.startLogin accepts it.
            Object[] loginCmd = (Object[]) args[1];
            if (mainView.startLogin(false, loginCmd)) {
                ThreadedMidletApp.instance.dispatch(loginCmd);
            }
        } else if (opcode == 9) {
            String text = (String) args[1];
            // A non-empty text counts as success.
            handleLoginResult(!StringUtil.isEmpty(text), false, text, (String) args[2], (Object[]) args[3]);
        } else if (opcode == 13) {
            if (session2 == null) {
                this.session2 = new AccountListScreen((AppCallback) this, (CommandHandler) this);
                this.navigator.manager = this.session2;
            }
            this.session2.update(args);
        }
        return 0;
    }

    /**
     * Maps the network name to its index in Config.protocolNames and saves it; an unknown name
     * leaves key 106 unchanged. The login goes to key 101 and the remember flag to key 118.
     * Without remember, an empty password is stored in key 102. Key 138 is written only when the
     * login differs from the one stored before.
     */
    private static void setLogin(String login, String password, String network, boolean remember) {
        boolean accountChanged = false;
        for (int i = 0; i < Config.protocolNames.length; i++) {
            if (network.equals(Config.protocolNames[i])) {
                Config.setInt((short) 106, i);
                Config.save();
                break;
            }
        }
        if (!Config.getString((short) 101).equals(login)) {
            accountChanged = true;
        }
        Config.setString((short) 101, login);
        Config.setBoolean((short) 118, remember);
        if (!remember) {
            password = "";
        }
        Config.setString((short) 102, password);
        if (accountChanged) {
            Config.setString((short) 138, login);
        }
    }

    public final void cancelLogin() {
        if (mainView != null) {
            mainView.requestStatusRefresh();
        }
    }

    /**
     * When useTls is false the login record is also wrapped by packList; both forms carry close as
     * their last command.
     */
    public final Object[] buildRequest(boolean useTls, String login, String password) {
        Object[] lnk;
        if (useTls) {
            lnk = ThreadedMidletApp.packLogin(login, password, ThreadedMidletApp.packClose());
        } else {
            lnk = ThreadedMidletApp.packList(ThreadedMidletApp.packLogin(login, password, ThreadedMidletApp.packClose()));
        }
        return lnk;
    }

    /**
     * order maps menu position i to a status code that indexes the three labels; for example,
     * order {0, 2, 1} with i 1 gives code 2 and "NOT_AVAILABLE". Profile 10 in key 116 sends the
     * status name with an empty status instead. When Config.isYahoo is true, the flag is "F" for
     * position 2 and "T" otherwise. Only when touched is true is the status sent, the code stored
     * in key 7 and the session saved. order[i] is returned in every case.
     */
    public final int applyStatus(int i, String subject, boolean touched, MessageListener listener, int id) {
        int profile = Config.getInt((short) 116);
        String[] labels = new String[]{"AVAILABLE", "DISCREET", "NOT_AVAILABLE"};
        String label = "";
        int[] order = Config.getStatusOrder();
        int code = order[i];
        if (profile == 10) {
            label = Config.getStatusName(code);
            code = -1;
        }
        String status = (code != -1) ? labels[code] : "";
        String invis_flag = "";
        if (Config.isYahoo()) {
            if (i == 2) {
                invis_flag = "F";
            } else {
                invis_flag = "T";
            }
        }
        if (touched) {
            this.mainView.sendCustomStatus(invis_flag, status, subject, label, null, false, null, false, false, false, listener, id, listener != null);
            Config.setInt((short) 7, order[i]);
            this.mainView.saveSession();
        }
        return order[i];
    }

    /**
     * The table is a Hashtable, so a null name or value throws; both accessors do nothing when the
     * table is null.
     */
    public final void putProperty(String name, String value) {
        if (properties != null) {
            properties.put(name, value);
        }
    }

    public final String getProperty(String name) {
        if (properties != null) {
            return (String) properties.get(name);
        }
        return null;
    }

    public final boolean beginRun() {
        return false;
    }

    public final long getIdleLimit() {
        return (long) Config.getInt((short) 16);
    }
}
