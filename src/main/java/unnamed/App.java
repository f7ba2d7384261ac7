/*
 * Central controller, kept as the static singleton instance that init sets. It holds the network
 * client, the session and the main screen, maps the numeric state to a screen in getDisplay, and
 * dispatches both the MIDlet lifecycle commands and UI commands in commandAction. Static helpers
 * show alerts and screens, parking a screen in pendingScreen while SmsSyncClient.suspended is
 * true. A low-priority worker thread watches idle time, first shows a prompt and then asks the
 * MIDlet to exit. startUp must run first, because init sets instance, display, network and
 * session, which every other method relies on.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * The main class that handles general UI status and navigation.
 */
public final class App implements ScreenHost, CommandListener, Runnable {

  /**
   * Set by showMessage and used as the editor target when settingsCommand is chosen.
   */
  private static String message;

  /**
   * The state of the application.
   */
  public static int state = 0;

  /**
   * Indicates if the app is initialized.
   */
  private boolean initialized = false;

  /**
   * The current screen object.
   */
  public ContactListScreen screen = null;
  
  public static ContactScreen chatScreen;

  /**
   * Singleton instance of the app.
   */
  public static App instance;
  
  public static boolean busy = false;

  /**
   * The canvas showing the connection progress.
   */
  private ItemCanvas listForm;
  
  /**
   * The index of the progress bar on the connection canvas.
   */
  private int listIndex = 0;

  private static Command pollCommand;
  private static Command retryCommand;
  public static Command settingsCommand;

  /**
   * Pointer to the display associated with the J2ME MIDP application.
   */
  public static Display display;
  
  public static Command okCommand;
  public static Command cancelCommand;

  private Command backCommand;
  private Command exitCommand;

  /**
   * The network interface for connecting to the server.
   */
  public SmsSyncClient network;
    
  /**
   * The class that manages the state of the session.
   */
  public ChatSession session;

  /**
   * Screen to show once the pending request is resumed.
   */
  public static Displayable pendingScreen;
  
  /**
   * Flag used in conjunction with the pending screen.
   */
  public static boolean pendingFlag = false;

  /**
   * Worker thread.
   */
  private Thread worker; 
  
  /**
   * Time of the last user activity.
   */
  private long lastActivity = System.currentTimeMillis();
  
  /**
   * Starts the application or returns to its current screen.
   */
  public final void startUp() {
    // The first call runs init; later calls recompute the state when there is no local id, reopen
    // the history store and show the current screen.
    if (!initialized) {
      init();
    } else {
      if (Config.isEmpty(session.getLocalId())) {
        if (Config.isEnabled((short) 124)) {
          state = 17;
        } else {
          state = 1;
        }
      }
  
      // Reopened here because shutdownDisplay closes and nulls this store; the store name is "HST"
      // followed by setting 106.
      NickListScreen.nickBook = new RecordKeyValueStore(
          "HST" + Config.getInt((short) 106),
          Config.getInt((short) 16),
          Config.getInt((short) 18),
          false);
      dismiss();
    }
  
    // State 17 moves to 4 before login; when connecting fails, the state falls back to 1 and an
    // error alert follows.
    if (state == 17) {
      // Log into the server and establish the connection.
      state = 4;
      session.login(Config.getString((short) 102));
      if (!network.checkAndConnect()) {
        state = 1;
        session.disconnect(true);
        showError(StringTable.getString(19), null);
      }
    }
  }
  
  /**
   * Initialize the app.
   */
  private final void init() {
    try {
      // Assigned first because showAlertFull, showScreen and CommandSet.commandAction reach the
      // app through App.instance.
      instance = this;

      display = Display.getDisplay(IM.midlet);
      
      if (network == null) {
        network = new SmsSyncClient(this);
        session = new ChatSession(this, network);
      }

      // Must come before the aliasing below, otherwise pollCommand and okCommand would copy null
      // fields.
      CommandSet.initCommands();
      
      pollCommand = CommandSet.cancelCommand;
      retryCommand = new Command(StringTable.getString(57),
          Command.SCREEN, 2);
      settingsCommand = new Command(
          StringTable.getString(63),
          Command.OK, 2);
      okCommand = CommandSet.closeCommand;
      cancelCommand = new Command(
          StringTable.getString(58),
          Command.SCREEN, 1);

      // Check for existing session
      if (session.markOnline()) {
        state = 7;
        busy = true;
      } else if (Config.isEnabled((short) 124)) {
        state = 17;
      } else {
        state = 1;
      }
    
    NickListScreen.nickBook = new RecordKeyValueStore(
        "HST" + Config.getInt((short) 106),
        Config.getInt((short) 16),
        Config.getInt((short) 18),
        false);
    
    BacklightTask.openStore();
    
    // The contact store is opened only when none exists yet.
    if (EntryDirectory.backingStore == null) {
      EntryDirectory.backingStore = new RecordKeyValueStore(
            "CNT",
            Config.getInt((short) 16),
            Config.getInt((short) 16),
            false);
      EntryDirectory.allocate();
    }
    
      // The screen is shown before connecting, so a connection failure alert appears on top of it.
      dismiss();

      if (session.isOnline()) {
        if (!network.checkAndConnect()) {
          session.disconnect(true);
          showError(StringTable.getString(19), null);
        } else if (!Config.isPendingSetup() && (Config.isSubMode1() || Config.isSubMode2())) {
          session.sendRequest(RemoteRequest.ofType6(
              session.getLocalId()),
              session, 666, false);
        }
      }

      startWorker();
    } catch (Exception ex) {
      App.showAlertFull(null, "Error in OZCommunicator::init   " + ex.toString(),
          null, AlertType.ERROR, App.SPLASH_DEFAULT, null);
    }
    initialized = true;
  }

  /**
   * Asks the MIDlet to exit.
   */
  public final void pauseNetwork() {
    // Asks the MIDlet to exit, nothing more.
    if (IM.midlet != null) {
      ((IM) IM.midlet).exit();
    }    
  }
  
  /**
   * Closes the history store and passes a null command to the MIDlet.
   */
  public final void shutdownDisplay() {
    NickListScreen.nickBook.closeStore();
    NickListScreen.nickBook = null;

    ((CommandListener)IM.midlet).commandAction(null, null);
  }

  /**
   * Suspends the app.
   */
  public final void suspend() {
    // Setting the current Displayable to null asks MIDP to move the application to the background.
    display.setCurrent(null);
    session.resetState();
    // suspend the connection
    network.pause();

    stopWorker();
  }

  /**
   * Handles when the app is resumed.
   */
  public final void resume() {
    boolean error = false;

    // After a suspension, the connection is checked again and the worker, stopped by suspend, is
    // restarted; otherwise a reconnect is attempted only for a non-idle session.
    if (SmsSyncClient.suspended) {
      SmsSyncClient.suspended = false;
      error = !network.checkAndConnect();

      // re-start thread
      startWorker();
    } else if (!session.isIdle()) {
      error = !network.checkAndConnect();
    }

    if (error) {
      // network error
      session.disconnect(true);
      showError(StringTable.getString(19), null);
    }
  }

  /**
   * Releases the session, the worker thread and the stores.
   */
  private final void shutdown() {

    if (session != null) {
      // Setting 3 is cleared only when the session is not online but still connecting or awaiting
      // login.
      if (!session.isOnline() &&
          (session.isConnected() || session.isLoginPending())) {
        Config.setString((short) 3, "");
      }

      // clean up connection
      session.resetState();
      session.disconnect(false);
    }

    // stop background worker thread
    stopWorker();

    if (IM.midlet != null) {
      ((IM)IM.midlet).stopBacklightThread();
    }

    ItemCanvas.stopSpinner();
    CommandSet.resetCommands();

    screen = null;
    chatScreen = null;

    network = null;
    session = null;

    // The null check on the history store also guards closing the backlight and contact stores.
    if (NickListScreen.nickBook != null) {
      NickListScreen.nickBook.closeStore();

      BacklightTask.closeStore();

      EntryDirectory.backingStore.closeStore();
    }
  }

  /**
   * Like shutdown, but keeps the worker, network and stores and disconnects with true.
   */
  private final void dispose(boolean force) {
    if (session != null) {
      if (!session.isOnline() &&
          (session.isConnected() || session.isLoginPending())) {
        Config.setString((short) 3, "");
      }

      // clean up connection
      session.resetState();
      session.disconnect(true);
    }

    ItemCanvas.stopSpinner();
    CommandSet.resetCommands();

    screen = null;
    chatScreen = null;
  }

  public final void sendMessage(String buffer) {
    session.login(buffer);
    if (!network.checkAndConnect()) {
      // network error
      session.disconnect(true);
      showError(StringTable.getString(19), null);
    }
  }

  /**
   * Determine if there is a pending request.
   */
  public final boolean isRequestActive() {
    return SmsSyncClient.suspended;
  }

  /**
   * Returns true unless a login is pending.
   */
  public final boolean isNotBusy() {
    return !session.isLoginPending();
  }

  /**
   * Determine if the application can exit, i.e. it is neither connected
   * nor waiting for a login.
   */
  public final boolean canExit() {
    // Exiting is refused while a network client exists and the session is connected or waiting for
    // a login.
    if ((network != null) && (session.isConnected() ||
        session.isLoginPending())) {
      return false;
    }
    return true;
  }

  /**
   * Notification that the user has performed another action.
   */
  public final void touch() {
    lastActivity = System.currentTimeMillis();
    IM.backlightTimer = 0;
    if ((screen != null) && screen.isVisible() &&
        (session != null)) {
      session.markSessionStart();
    }
    ItemCanvas.updateSpinner(display);
  }

  /**
   * Return the time since the last occurrence of activity on this
   * application.
   */
  public final long getIdleSeconds() {
    // Integer division truncates, so 2999 ms since the last activity reads as 2 seconds.
    return (System.currentTimeMillis() - lastActivity) / 1000;
  }

  /**
   * Handles the command action.
   */
  public final void commandAction(Command cmd, Displayable disp) {

    // Lifecycle commands return early, so they leave pendingFlag unchanged.
    if (cmd == IM.startCommand) {
      startUp();
      return;
    }
    if (cmd == IM.pauseCommand) {
      suspend();
      return;
    }
    if (cmd == IM.destroyCommand) {
      shutdown();
      return;
    }
    if (cmd == backCommand) {
      // Setting 134 becomes 2, so getDisplay no longer shows the help form, which it builds only
      // while the value is 1.
      Config.setInt((short) 134, 2);
      dismiss();
    } else if (cmd == exitCommand) {
      shutdownDisplay();
    } else if (cmd == settingsCommand) {
      resume();
      AbstractScreen screen = 
        DialogScreen.createEditor(
            this,
            this,
            message,
            EntryDirectory.displayTitle(message));
      screen.dismiss();
    } else if (cmd == pollCommand || cmd == retryCommand ||
        cmd == CommandSet.cancelCommand) {
      // With a parked screen the MIDlet is told it is paused; with a suspended request the app
      // suspends; otherwise the current screen is shown again.
      if (pendingFlag) {
        IM.midlet.notifyPaused();
      } else if (SmsSyncClient.suspended) {
        suspend();
      } else {
        dismiss();
      }
    } else if ((cmd == CommandSet.closeCommand) && (4 == state)) {
      dispose(false);
      state = 1;
      dismiss();
    } else if ((cmd == okCommand) || (cmd == cancelCommand)) {
      dismiss();
    } else {
      dismiss();
    }
    
    // Cleared after every non-lifecycle command, whichever branch ran.
    pendingFlag = false;
  }

  /**
   * Shows the pending screen if there is one, else the screen for the
   * current state.
   */
  public final void dismiss() {
    // State 17 falls back to 1 when setting 101 is empty or setting 118 is off.
    if (state == 17) {
      if ((Config.getString((short) 101).length() == 0) ||
          (!Config.isEnabled((short) 118))) {
        state = 1;
      }
    }
    
    // A parked screen takes priority and is consumed.
    if (pendingScreen != null) {
      display.setCurrent(pendingScreen);
      pendingScreen = null;
      return;
    }

    display.setCurrent(getDisplay());
  }
  
  /**
   * Creates the screen for the current state of the application.
   */
  public final Displayable getDisplay() {
    switch (state) {
      case 1:
      case 13: {
        if (Config.getInt((short) 134) == 1) {
          // Fresh back and exit commands are made each time, and commandAction compares by
          // identity, so only the latest pair matches.
          backCommand = new Command(
              StringTable.getString(145),
              Command.SCREEN, 1);

          exitCommand = new Command(
              StringTable.getString(146),
              Command.CANCEL, 2);

          Form help = new Form(StringTable.getString(142));
          help.append(StringTable.getString(1068));
          help.addCommand(backCommand);
          help.addCommand(exitCommand);
          help.setCommandListener(this);
          return help;
        }

        if (Config.isMode3() &&
            (Config.getInt((short) 133) == -1)) {
          // The list dialog result returns through handleResult with id 333, and it is shown only
          // while setting 133 is -1.
          DialogScreen screen = new DialogScreen(this, this);
          screen.showListWithImages(
              StringTable.getString(140),
              Config.splitFields(StringTable.getString(141)),
              null, 0, false, 333, false, (short) -1);
          return screen.getDisplay();
        }

        AbstractScreen screen = new LoginScreen(
            this,
            this);
        return screen.getDisplay();
      }

      case 4:
      case 17: {
        String heading = DialogScreen.formatTemplate(
            1025,
            Config.getString((short) 101),
            IM.canvasWidth,
            TextUtils.getBaseFont());

        // listForm and listIndex are replaced on every call, so updateProgress always targets the
        // latest canvas.
        listForm = new ItemCanvas(heading);
        ((TitledCanvas)listForm).invalidateLayout();
        listForm.addImage(Config.getIcon((short) 256));
        listIndex = listForm.addProgress(new Integer(0));


        CommandSet commandSet =
            ((TitledCanvas)listForm).attachListener(this);
        commandSet.setDefaultCommand(CommandSet.closeCommand);

        // start progress
        listForm.setSpinning(true);
        return listForm;
      }

      default: {
        // Any other state is normalized to 7, and the ContactListScreen is reused until onCancel,
        // onFailure or shutdown sets it to null.
        state = 7;
        if (screen == null) {
          screen = new ContactListScreen(this, this);
        }
        
        return screen.getDisplay();
      }
    }
  }

  /**
   * Displays the error message.
   */
  public final void showError(String message, String error) {
    // While the wait screen is up (state 11), an error acts as a cancel without any alert.
    if (state == 11) {
      onCancel(false);
      return;
    }

    state = 1;

    // The error is appended in parentheses only when it is not empty: message "X" and error
    // "timeout" give "X (timeout)".
    showAlertFull(null,
        message + (!Config.isEmpty(error) ? (
        " (" + error + ")") : ""), null,
        AlertType.ERROR, SPLASH_DEFAULT, null);
  }

  /**
   * Displays a confirmation alert followed by the current screen.
   */
  public final void showConfirm() {
    // State is set to 7 before getDisplay, so the alert is followed by the main screen.
    state = 7;
    showAlertFull(null,
        StringTable.getFormattedString(1006, new
        String[] {
          Config.getString((short) 101) }),
        null, AlertType.CONFIRMATION, AUTO_CLOSE, getDisplay());
  }

  /**
   * Update the progress on the connection screen.
   */
  public final void updateProgress(int value) {
    listForm.setProgress(listIndex, new Integer(value));
  }

  public static final boolean showMessage(String message, String content) {
    if (Config.isEmpty(content)) {
      return false;
    }

    // Stored even when the alert is not shown, as long as the content is not empty.
    App.message = message;

    if (!SmsSyncClient.suspended || !SmsSyncClient.isAvailable()) {
      return false;
    }

    ItemCanvas alert =
        new ItemCanvas(StringTable.getString(46));
    alert.addImage(Config.getIcon((short) 512));

    content = DialogScreen.ellipsize(
        content,
        ((Canvas)alert).getWidth(),
        8);
    alert.addText("\n");
    alert.addText(StringTable.getFormattedString(56,
        new String[] {
          content
        }));

    CommandSet commandManager =
        ((TitledCanvas)alert).attachListener(instance);
    commandManager.addCommand(settingsCommand);
    // settingsCommand opens the editor for the stored message, and pollCommand, an alias of
    // CommandSet.cancelCommand, is the default.
    commandManager.setDefaultCommand(pollCommand);
    commandManager.refresh();
    display.setCurrent(alert);
    return true;
  }

  /**
   * Display the specified screen. If a request is suspended, the screen
   * is kept pending instead, and resume tells whether the MIDlet is
   * asked to resume.
   */
  public static final void showScreen(Displayable screen, boolean resume) {
    // Requires instance to be set; while a request is suspended, the screen is parked and
    // pendingFlag is raised.
    if ((instance.network != null) && SmsSyncClient.suspended) {
      pendingScreen = screen;
      App.pendingFlag = true;

      if (resume) {
        IM.midlet.resumeRequest();
      }
      return;
    }

    // Showing a screen directly also clears the suspended flag.
    SmsSyncClient.suspended = false;
    display.setCurrent(screen);
  }

  /**
   * Displays the wait screen.
   */
  public final void showWaitScreen() {
    state = 11;
    String commandLabel = StringTable.getString(1030);
    Displayable screen = DialogScreen.createMessage(
        commandLabel, StringTable.getString(1026), null, this);
    display.setCurrent(screen);
  }

  /**
   * Displays an alert and then the given screen.
   */
  public static final void showAlert(String content, AlertType type,
      Displayable nextable) {

    showAlertFull(null, content, null, type, App.AUTO_CLOSE, nextable);
  }

  public static final void showAlertFull(String title, String content,
      Image image, AlertType type, int duration, Displayable nextable) {

    // A null next screen means the screen for the current state.
    if (nextable == null) {
      nextable = instance.getDisplay();
    }

    TimedAlert alert = new TimedAlert(title, content, image, type);
    TitledCanvas alertCanvas = alert;
    alert.show(display, nextable, duration);
    // Alerts with the SPLASH_DEFAULT duration also get saveCommand through a CommandSet that has
    // no listener.
    if (duration == App.SPLASH_DEFAULT) {
      CommandSet cmdSet = alertCanvas.attachListener(null);
      cmdSet.addCommand(CommandSet.saveCommand);
      cmdSet.refresh();
    }

    display.setCurrent(alertCanvas);
  }

  /**
   * Handles the result of the list dialog opened by getDisplay.
   */
  public final void handleResult(String contact, int value, int id, boolean select) {
    if (id == 333) {

      // Declining the list closes the display; a selection stores value in setting 133, so
      // getDisplay stops showing the dialog.
      if (!select) {
        shutdownDisplay();
        return;
      }

      Config.setInt((short) 133, value);
      dismiss();
    }
  }

  public final void openPage(boolean external, ParsedDocument item, int state) {}

  public final void onCancel(boolean force) {
    screen = null;

    session.disconnect(true);
    state = 1;

    if (!force) {
      showAlert(StringTable.getString(1007),
          AlertType.CONFIRMATION, getDisplay());
    }
  }

  public final void onFailure(ParsedDocument item) {
    screen = null;
    session.disconnect(true);
    state = 1;

    // status is null when item is null.
    String status = (item != null ? item.getFirstString() : null);
    showAlertFull(null,
        session.getErrorMessage(status,
        (item != null ? item.getSecondString() : null), (short) 999),
        null, AlertType.ERROR, App.SPLASH_DEFAULT,
        getDisplay());
  }

  /**
   * Returning true makes every item command of a CommandSet with this listener count as enabled.
   */
  public final boolean isCommandEnabled(Command cmd) {
    // all commands are enabled
    return true;
  }

  /**
   * Starts the worker thread if a session timeout is set.
   */
  public final void startWorker() {
    // Only one worker exists at a time, and none is started while setting 13, the idle limit in
    // seconds used by runLoop, is 0 or less.
    if (worker == null) {
      if (Config.getInt((short) 13) > 0) {
        worker = new Thread(this);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
      }
    }
  }

  /**
   * Stops the worker thread.
   */
  public final void stopWorker() {
    if (worker != null) {
      // The field is cleared before notify, so the woken loop sees null and returns.
      worker = null;
      synchronized (this) {
        this.notify();
      }
    }
  }
  
  /**
   * Shows a prompt after the idle timeout; if it is still idle after the
   * next wait, the MIDlet exits.
   */
  public final void runLoop() {

    // Example with a 60 s limit: after 60 idle seconds the prompt appears and the wait drops to
    // POLL_DEFAULT; if the next wake still finds the app idle, lastActivity is reset and
    // pauseNetwork asks the MIDlet to exit, while any activity in between restores POLL_INTERVAL.
    int msWaited = POLL_INTERVAL;

    while (worker != null) {
      synchronized (this) {
        try {
          this.wait(msWaited);
        } catch (InterruptedException e) {}
      }

      // exit thread if stopped
      if (worker == null) {
        return;
      }

      long diff = System.currentTimeMillis() - lastActivity;

      // While a request is suspended or a login is pending, the idle check is skipped and the wait
      // time is left as it is.
      if (!isRequestActive() && isNotBusy()) {
        if (diff >= Config.getInt((short) 13) * 1000) {
          if (msWaited == POLL_DEFAULT) {
            // prompt was already shown
            lastActivity = System.currentTimeMillis();
            msWaited = POLL_INTERVAL;
            pauseNetwork();
            continue;
          }
          ItemCanvas confirm = DialogScreen.createPrompt(
              null,
              null,
              StringTable.getString(108),
              App.okCommand, 
              this);
          display.setCurrent(confirm);
          msWaited = POLL_DEFAULT;
          continue;
        }
        msWaited = POLL_INTERVAL;
      }
    }
  }

  /**
   * Worker thread.
   */
  public final void run() {
    Thread.currentThread();
    runLoop();
  }

  /**
   * -2 is a sentinel that showAlertFull compares against, and AUTO_CLOSE is a 1500 ms duration.
   */
  private static final int SPLASH_DEFAULT = -2;
  private static final int AUTO_CLOSE = 1500;

  /**
   * runLoop also uses POLL_DEFAULT as the marker that the idle prompt is already showing, so the
   * two values must differ.
   */
  private static final int POLL_DEFAULT = 15000;
  private static final int POLL_INTERVAL = 20000;

}
