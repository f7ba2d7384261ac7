/*
 * Runs the instant-messaging client's screen and session flow. Every request reaches `dispatch` as
 * an `Object[]` whose element 0 is a `Short` code; `dispatch` stores it in `pendingArgs` and then
 * logs in, restarts, disconnects, opens chats, popups, history or the main window. The static
 * `state` code chooses what `getScreen` builds, and `show` displays it unless the pending code has
 * the 0x4000 bit or an expired session is being handled. Progress screens come from
 * `createProgressForm`, are advanced by `setProgress` and `setProgressTip`, and are dropped by
 * `clearProgress`. `getMinimumVersion` gives `pendingArgs` its first value, and `show`,
 * `setProgress`, `setProgressTip`, `showNotice` and `onResume` read element 0 of it.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class ImController extends MobileClient implements PromptListener, FormHost, Runnable
{
	/**
	 * Sender of the most recent new-message popup; `openCommand` in `onCommand` dispatches a login
	 * message for this name.
	 */
	public static String title;
	/**
	 * Screen code read by `getScreen`: 1 login form, 2 login progress, 4 abort progress, 7
	 * history, and any other value the main window (after being reset to 3). `dispatch` and popups
	 * also set 6, 10, 11 and 12, which `onCommand` checks.
	 */
	public static int state = 0;
	public MainWindow mainWindow = null;
	public DisplayHolder displayHolder = null;
	/**
	 * Set to this object by the constructor so the static methods can reach the controller and its
	 * main window.
	 */
	public static ImController instance2;
	private Form progressForm;
	private FormItem progressItem;
	private FormItem gaugeItem;
	public int progress;
	private FormItem tipItem;
	private String[][] menuLabels = (String[][])null;
	/**
	 * `pendingIndex` and `selectedIndex` are read and written only through the static accessors at
	 * the end of the class.
	 */
	private int pendingIndex;
	private int selectedIndex;
	private Timer refreshTimer = null;
	/**
	 * Time the progress tip was last set or the refresh timer last started; `clearProgress` waits
	 * until 2000 ms have passed since it.
	 */
	private long lastSeen;
	/**
	 * The five static commands are created only by `startTimers(true)`; `okCommand` is the same
	 * object as `Form.dismissCommand`.
	 */
	private static Command okCommand;
	private static Command cancelCommand;
	public static Command openCommand;
	public static Command exitCommand;
	public static Command backCommand;
	public WvSession session;
	public CirManager chatState = null;
	private ImMenuScreen historyScreen = null;
	public Command loginCommand;
	public Command logoutCommand;
	private Hashtable attributes = null;
	/**
	 * One flag per entry of `NetworkConfig.networkNames`, all false after construction.
	 */
	public static boolean[] networkFlags = null;
	private ChatForm listState;
	/**
	 * Number of gauge updates each `setProgress` call makes.
	 */
	private static int progressSteps = 5;
	/**
	 * Arguments of the last login message (code 1 or 16388); entries 5, 6 and 7 are follow-up
	 * messages dispatched by `onResume`, `backCommand` and `onStartup`.
	 */
	private Object[] pendingState;
	/**
	 * Arguments of the last code-6 restart; entries 1 and 2 are follow-up messages and entry 3 is
	 * the `Boolean` splash flag passed to `startSession`.
	 */
	private Object[] loginState;

	
	/**
	 * Registers this object as both `MobileClient.instance` and `instance2` before anything else
	 * runs, so the static helpers and alerts work as soon as construction ends.
	 */
	public ImController(Display currentDisplay, MIDlet appMidlet)
	{
		new Hashtable();
		new Vector();
		new Hashtable();
		listState = null;
		display = currentDisplay;
		instance2 = this;
		midlet = appMidlet;
		instance = this;
		displayHolder = new DisplayHolder();
		networkFlags = new boolean[NetworkConfig.networkNames.length];

		for(int index = 0; index < NetworkConfig.networkNames.length; ++index)
		{
			networkFlags[index] = false;
		}

		attributes = new Hashtable();
	}
	
	public final String getName()
	{
		return "im";
	}
	
	/**
	 * Chooses the next step after a saved session is resumed; called only from the code-6 branch
	 * of `dispatch`, after `loginState` is set. When the session reconnects and flag 130 is on,
	 * the timestamp that `onStart` saved in setting 160 is compared with now. An expired session
	 * shows the expiry screen; otherwise `loginState[1]` is dispatched. A failed reconnect
	 * dispatches `loginState[2]` instead.
	 */
	private void startSession(boolean showSplash, Boolean splashFirst)
	{
		Log.log("OZCommunicator.startedWithSessionID() startedWithSessionID");

		// `splashFirst` is only unboxed when `showSplash` is true, because `&&` short-circuits.
		if(showSplash && splashFirst.booleanValue())
		{
			Log.log("OZCommunicator.startedWithSessionID() Display splash first..");
			NetworkConfig.isAimSelected();
			Form splash = createPrefsForm(this, true);
			MobileClient.instance.showScreen(splash);
			Log.log("OZCommunicator.startedWithSessionID() Splash created..");
		}
		
		if(session.attemptReconnect())
		{
			state = 3;
			if(NetworkConfig.getFlag((short)130))
			{
				String stamp = NetworkConfig.getStringSetting((short)160);
				// -1 is the sentinel for an empty or unparsable stamp, so such a session is never
				// treated as expired.
				long savedTime = -1L;
				
				if(!StringUtil.isEmpty(stamp))
				{
					try 
					{
						savedTime = Long.parseLong(stamp);
					}
					catch(NumberFormatException ignored)
					{
					}
				}

				// the saved session is considered expired after eight hours
				if(savedTime != -1L && System.currentTimeMillis() - savedTime > 28800000L)
				{
					// Leaving `reconnecting` true makes `show` skip its normal screen, so the
					// expiry screen stays up.
					session.reconnecting = true;
					showSessionExpired();

					if(showSplash)
					{
						show();
					}
				}
				else
				{
					session.reconnecting = false;

					if(showSplash)
					{
						MobileClient.instance.dispatch((Object[])loginState[1]);
					}
				}
			}
			else
			{
				session.reconnecting = false;

				if(showSplash)
				{
					MobileClient.instance.dispatch((Object[])loginState[1]);
				}
			}
		}
		else
		{
			session.reconnecting = false;
			if(showSplash)
			{
				MobileClient.instance.dispatch((Object[])loginState[2]);
			}
		}
		
		updateStatusIndicators();
	}
	
	/**
	 * Builds a fresh progress form first, so `setProgress(50, ...)` finds a non-null form and
	 * gauge, then asks the session for presence while the screen is shown.
	 */
	private void showSessionExpired()
	{
		Screen screen = createProgressForm(Strings.getMessage(1096), null, false, "", false);
		setProgress(50, Strings.getMessage(1095));
		MobileClient.instance.showScreen(screen);
		session.requestPresence(null, 673);
	}
	
	public static void shutdown()
	{
		MobileClient.instance.destroyClient();
	}
	
	/**
	 * Unregisters the main window from `ContactList` and empties the display holder; once
	 * `mainWindow` is null, later calls do nothing.
	 */
	private void releaseMainWindow()
	{
		if(mainWindow != null)
		{
			ContactList.removeListener(mainWindow);
			if(displayHolder != null)
			{
				displayHolder.clear();
			}

			mainWindow = null;
		}
	}

	public final boolean allowsRestart()
	{
		return true;
	}

	private static void updateStatusIndicators()
	{
		Log.log("OZCommunicator.setStatusIndicators()");
	}
	
	/**
	 * Stores the last-activity time in setting 160, which `startSession` and `show` read for the
	 * eight-hour expiry check.
	 */
	public final void onStart()
	{
		NetworkConfig.setStringSetting((short)160, String.valueOf(MobileClient.getLastActivity()));
	}
	
	public final void showScreen(Screen screen)
	{
		UiWindowManager.showScreen(screen);
	}

	/**
	 * Routes form commands. `okCommand`, `cancelCommand` and `dismissCommand` skip the first
	 * block: in state 6 (message popup) they restore the popup's saved arguments and request a
	 * pause; in other states they fall through to the closing `show`. Every branch that returns
	 * early skips that final `show`.
	 */
	public final void onCommand(Command command, Item item, Form form)
	{
		Log.log(new StringBuffer().append("OZCommunicator.ozCommandAction cmd: ").append(command.getCommandType()).append(" ").
			append(command.getLabel()).toString());
		// `title` was set by `showNewMessagePopup`, so Open starts a conversation with the popup's
		// sender.
		if(command == openCommand)
		{
			MobileClient.instance.dispatch(MobileClient.newLoginMessage(title,
				session.contactList.getDisplayName(title), false, false, false,
					MobileClient.newScreenMessage(this)));
			return;
		}

		if(command != okCommand && command != cancelCommand && command != Form.dismissCommand)
		{
			if(command == Form.cancelLoginCommand)
			{
				session.cancelLogin();
				return;
			}

			if(command == Form.abortCommand)
			{
				disconnect((String)null, 5);
				return;
			}

			// State 12 is the welcome form shown by `dispatch` code 12; here `pendingArgs` is
			// still that message, and its element 1 is the next step.
			if(state == 12 && command == Form.continueCommand)
			{
				MobileClient.instance.dispatch((Object[])this.pendingArgs[1]);
				return;
			}

			if(command == Form.continueCommand)
			{
				if(state == 1)
				{
					MobileClient.instance.dispatch(MobileClient.newBoolMessage(false));
					return;
				}

				// Builds the screen for the current state; in the default case this resets `state`
				// to 3 and may create the main window before the `show` below.
				instance2.getScreen();
			}
			else
			{
				if(command == backCommand)
				{
					MobileClient.instance.dispatch((Object[])this.pendingState[6]);
					return;
				}

				// `loginCommand` exists only on the state-10 prompt built in `dispatch` code 5.
				// Setting 125 becomes 2 so that prompt is skipped next time, and a code-1 login
				// message is dispatched with a confirmation alert as its first follow-up.
				if(command == loginCommand)
				{
					NetworkConfig.setIntSetting((short)125, 2);
					String userName = NetworkConfig.getStringSetting((short)101);
					String network = NetworkConfig.networkNames[NetworkConfig.getIntSetting((short)106)];
					Object[] onSuccess = MobileClient.newSuccessMessage();
					Object[] onConfirm = MobileClient.newFormMessage(Prompt.fromAlert(null, Strings.
						getMessage(1006, new String[]{userName}),
							AlertType.CONFIRMATION, 1500, this, onSuccess));
					Object[] onRetry = MobileClient.newBoolMessage(true);
					Object[] onFailure = MobileClient.newFailureMessage();
					MobileClient.instance.dispatch(MobileClient.newMessage((short)1, userName, NetworkConfig.
						getStringSetting((short)102), network, NetworkConfig.getFlag((short)117), onConfirm, onRetry, onFailure));
					return;
				}

				// Setting 125 back to 1 re-enables the code-5 prompt; state 1 makes the closing
				// `show` display the login form.
				if(command == logoutCommand)
				{
					NetworkConfig.setIntSetting((short)125, 1);
					state = 1;
				}
				else if(command == ImController.exitCommand)
				{
					MobileClient.setSuspended(false);
				}
			}
		}
		else if(state == 6)
		{
			Object[] returnState;
			// `showNewMessagePopup` stored the message that was pending before the popup in
			// `form.args`, so dismissing the popup returns `pendingArgs` to it.
			if((returnState = (Object[])form.args) != null)
			{
				this.pendingArgs = returnState;
			}

			MobileClient.instance.requestPause();
			return;
		}

		this.show();
	}
	
	public final Command[] getCommands(Item item, Form form)
	{
		return null;
	}
	
	public final void onItemChanged(Item item)
	{
	}
	
	public final void setCurrent(Displayable displayable)
	{
		display.setCurrent(displayable);
	}
	
	/**
	 * When a session id exists and the session is reconnecting, repeats the eight-hour expiry
	 * check from `startSession`. If expired, it shows the expiry screen and keeps `reconnecting`
	 * true, which blocks the normal screen below. Otherwise it clears the flag and the screen for
	 * `state` is shown.
	 */
	public final void show()
	{
		// 0x4000 in the state code marks a background state that shows nothing
		if((((Short)this.pendingArgs[0]).shortValue() & 0x4000) == 0)
		{
			if(this.session != null && !StringUtil.isEmpty(WvSession.getSessionId()) && this.session.reconnecting)
			{
				String stamp = NetworkConfig.getStringSetting((short)160);
				long savedTime = -1L;
				
				if(!StringUtil.isEmpty(stamp))
				{
					try
					{
						savedTime = Long.parseLong(stamp);
					}
					catch(NumberFormatException ignored)
					{
					}
				}

				if(savedTime != -1L && System.currentTimeMillis() - savedTime > 28800000L)
				{
					this.session.reconnecting = true;
					showSessionExpired();
				}
				else
				{
					this.session.reconnecting = false;
				}
			}

			if(this.session == null || StringUtil.isEmpty(WvSession.getSessionId()) || !this.session.reconnecting)
			{
				MobileClient.instance.showScreen(getScreen());
			}
		}
	}


	/**
	 * Builds the screen for `state`. State 2 titles its progress form with setting 140 when Yahoo
	 * is selected and with the user name (setting 101) otherwise. State 4 adds the abort command.
	 */
	public final Screen getScreen()
	{
		switch(state)
		{
			case 1:
				Log.log("about to show login form... ");
				LoginScreen loginScreen;
				return (loginScreen = new LoginScreen(this, this)).getScreen();
			case 2:
				progress = 0;
				String text;
				if(NetworkConfig.isYahooSelected())
				{
					text = NetworkConfig.getStringSetting((short)140);
				}
				else
				{
					text = NetworkConfig.getStringSetting((short)101);
				}

				return createProgressForm(text, Form.cancelLoginCommand, true, null, true);
			case 4:
				progress = 0;
				return createProgressForm(Strings.getMessage(1028, new String[]{NetworkConfig.getStringSetting
					((short)101)}), Form.abortCommand, true, "", false);
			case 7:
				return getHistoryScreen();
			default:
				// Any other state, including 3, 5, 6, 10, 11 and 12, becomes 3 and gets the main
				// window.
				state = 3;
				if(mainWindow == null)
				{
					// Creates the session if needed and loads the contact list before `MainWindow`
					// is constructed. If construction fails, one retry follows `System.gc()`; if
					// both fail, this returns null.
					initSession();

					try
					{
						mainWindow = new MainWindow(this, this);
					}
					catch(Throwable error)
					{
						Log.log("OZCommunicator getDisplayable failed to inialize main window", error);

						try
						{
							System.gc();
							mainWindow = new MainWindow(this, this);
						}
						catch(Throwable retryError)
						{
							Log.log("OZCommunicator getDisplayable failed to inialize main window again", retryError);
						}
					}
				}
				
				displayHolder.window = mainWindow;
				if(mainWindow != null)
				{
					return mainWindow.getScreen();
				}
		
				return null;
		}
	}
	
	/**
	 * When no session exists, `startTimers(false)` creates one so the following `start()` has an
	 * object to call. The contact list is then loaded for the user in setting 101 if it is
	 * missing.
	 */
	private void initSession()
	{
		if(session == null)
		{
			startTimers(false);
			session.start();
		}

		if(session != null && session.contactList == null)
		{
			session.contactList = ContactList.getInstance(NetworkConfig.getStringSetting((short)101));
		}
	}
	
	/**
	 * `Prompt.buildRow` returns the text item, tip item and gauge item in elements 0, 1 and 2; the
	 * command is attached only when `withCommand` is true. Any earlier refresh timer is cancelled,
	 * so at most one runs. A new one, firing every 6000 ms, starts only when a tip item exists.
	 */
	private Screen createProgressForm(String text, Command command, boolean withCommand, String tip, boolean showTip)
	{
		Log.log("getProgressDisplay");
		progressForm = new Form(this);
		FormItem[] items = Prompt.buildRow(progressForm, text, tip, showTip, withCommand ? command : null);
		progressItem = items[0];
		tipItem = items[1];

		if(this.refreshTimer != null)
		{
			this.refreshTimer.cancel();
			this.refreshTimer = null;
		}

		if(this.tipItem != null)
		{
			this.refreshTimer = new Timer();
			this.refreshTimer.scheduleAtFixedRate(new ImController$2(this, null), 6000L, 6000L);
			lastSeen = System.currentTimeMillis();
		}
		
		if(this.gaugeItem != null)
		{
			this.progressForm.removeItem(this.gaugeItem);
		}

		this.gaugeItem = items[2];
		if(gaugeItem != null)
		{
			this.progressForm.addItem(gaugeItem);
		}

		return this.progressForm;
	}
	
	/**
	 * Tears the session down silently, which also sets `state` to 1. With `expectedState` -1, or
	 * equal to the state before the call, it shows a dialog with `message` and Continue. Otherwise
	 * it shows the login screen directly; for example, Abort calls `disconnect(null, 5)` from
	 * state 4, and 4 != 5 skips the dialog.
	 */
	public final void disconnect(String message, int expectedState)
	{
		int previousState = ImController.state;
		handleDisconnect(false, true, null, null, null);
		if(expectedState != -1 && previousState != expectedState)
		{
			MobileClient.instance.showScreen(getScreen());
			return;
		}

		Form dialog = Prompt.buildDialog(null, message, Form.continueCommand, this);
		MobileClient.instance.showScreen(dialog);
	}
	
	/**
	 * `loginState` comes from the last code-6 restart, so this replays that restart's element-1
	 * follow-up.
	 */
	public final synchronized void onSessionLost()
	{
		MobileClient.instance.dispatch((Object[])this.loginState[1]);
		session.reconnecting = false;
	}
	
	/**
	 * Keeps the last progress state on screen for at least 2000 ms after `lastSeen` before
	 * dropping the form references. For example, a tip set 500 ms earlier makes this sleep for
	 * 1500 ms.
	 */
	private synchronized void clearProgress()
	{
		long elapsed;
		if((elapsed = System.currentTimeMillis() - lastSeen) < 2000L)
		{
			try
			{
				Thread.sleep(2000L - elapsed);
			}
			catch(InterruptedException ignored)
			{
			}
		}

		progressForm = null;
		gaugeItem = null;
		tipItem = null;
		progressItem = null;
	}
	
	/**
	 * Entry 7 of the last login message is dispatched only when present.
	 */
	public final synchronized void onStartup()
	{
		clearProgress();
		if(this.pendingState[7] != null)
		{
			MobileClient.instance.dispatch((Object[])this.pendingState[7]);
		}
	}
	
	/**
	 * When the active client disallows restart, entry 5 of the login message only becomes
	 * `pendingArgs` without being dispatched. Otherwise, for a foreground code, main-window
	 * commands are rebuilt and that entry is dispatched.
	 */
	public final synchronized void onResume()
	{
		clearProgress();
		if(!MobileClient.instance.allowsRestart())
		{
			updateStatusIndicators();
			this.pendingArgs = (Object[])this.pendingState[5];
		}
		else if((((Short)this.pendingArgs[0]).shortValue() & 0x4000) == 0)
		{
			if(this.mainWindow != null)
			{
				this.mainWindow.setupCommands();
			}

			MobileClient.instance.dispatch((Object[])this.pendingState[5]);
		}

		NetworkConfig.getStringSetting((short)0);
	}

	/**
	 * For AIM, first clears the cached token and setting 143, then disconnects with -1, which
	 * always shows the plain dialog. In the foreground it also sets state 1 and dispatches a
	 * second dialog; `message` "A" with `detail` "B" reads "A (B)", and an empty detail adds
	 * nothing.
	 */
	public final synchronized void showNotice(String message, String detail)
	{
		if(NetworkConfig.isAimSelected())
		{
			LoginScreen.cachedToken = "";
			NetworkConfig.setStringSetting((short)143, "");
		}
		
		disconnect((String)null, -1);
		if((((Short)this.pendingArgs[0]).shortValue() & 0x4000) == 0)
		{
			state = 1;
			Form dialog = Prompt.buildDialog(null,
				new StringBuffer().append(message)
					.append(!StringUtil.isEmpty(detail) ? new StringBuffer().append(" (").append(detail).append(")").toString() : "")
					.toString(), backCommand, this);
			MobileClient.instance.dispatch(MobileClient.newFormMessage(dialog));
		}
	}
	
	/**
	 * Works only in the foreground and only while a progress form with a gauge exists. A value
	 * below the current progress is raised to it, so the gauge never moves backwards.
	 */
	public final synchronized void setProgress(int value, String tip)
	{
		if((((Short)this.pendingArgs[0]).shortValue() & 0x4000) == 0)
		{
			if(this.gaugeItem != null && this.progressForm != null)
			{
				if(value < this.progress)
				{
					value = this.progress;
				}
				
				// Moves the gauge in progressSteps equal steps. For example, progress 20 and value
				// 70 give step 10, and the gauge shows 30, 40, 50, 60, 70. The last step takes the
				// remainder: from 0 to 23 the steps are 4 and the last 7.
				int step = (value - this.progress) / progressSteps;
				
				for(int index = 0; index < progressSteps; ++index)
				{
					this.progress += index == progressSteps - 1 ? value - this.progress : step;
					this.gaugeItem.setGaugeValue((short)this.progress, tip);
				}

				// Reaching 100 marks the text item's frame state and resets `progress` to 0, ready
				// for the next progress form.
				if(value >= 100)
				{
					if(this.progressItem != null)
					{
						this.progressItem.setFrameState(true);
					}

					this.progress = 0;
				}
			}
			else
			{
				Log.log("setProgressBar called on null progressBar");
			}
		}
	}

	/**
	 * Updating `lastSeen` restarts the 2000 ms minimum display time that `clearProgress` enforces.
	 */
	public final synchronized void setProgressTip(String tip)
	{
		if((((Short)this.pendingArgs[0]).shortValue() & 0x4000) == 0)
		{
			if(this.tipItem != null)
			{
				this.tipItem.setTip(tip);
				this.lastSeen = System.currentTimeMillis();
			}
			else
			{
				Log.log("setProgressTip called on null mProgressTip");
			}
		}
	}

	/**
	 * Empty text shows nothing and leaves `title` and `state` unchanged. Outside MSN the text is
	 * shortened with `Prompt.fitText` for the popup's width. `returnState` is kept on the form for
	 * `onCommand` to restore when the popup is dismissed.
	 */
	private static void showNewMessagePopup(String sender, String text, Object[] returnState)
	{
		if(!StringUtil.isEmpty(text))
		{
			title = sender;
			state = 6;
			Form popup = new Form(instance2);
			String shownText = text;
			
			if(!NetworkConfig.isMsnSelected())
			{
				shownText = Prompt.fitText(text, popup.getWidth(), 8);
			}

			popup.addItem(FormItem.newLabel(popup, Strings.getMessage(1091, new String[]{shownText})));
			popup.addItem(FormItem.newButton(popup, 1002, "", true));
			popup.addRow(FormItem.newTextItems(popup, Strings.getMessage(23, new String[]{shownText}), StringUtil.defaultFont(), false, false, -1, false, false, false), true);
			popup.finish();
			popup.addCommand(openCommand);
			popup.addBackCommand(Form.dismissCommand);
			popup.args = returnState;
			Log.log("AlertNewMessage showing popup");
			MobileClient.instance.showScreen(popup);
		}
	}
	
	public static void showAlert(String message, AlertType type)
	{
		showAlertTimed(message, type, 1500);
	}
	
	/**
	 * The alert is dispatched only once the main window exists and is loaded; before that, the
	 * request is dropped.
	 */
	private static void showAlertTimed(String message, AlertType type, int delay)
	{
		if(instance2.mainWindow != null && instance2.mainWindow.loaded)
		{
			MobileClient.instance.dispatch(MobileClient.newFormMessage(Prompt.fromAlert(null, message, type, delay, instance2)));
		}
	}
	
	public final void changeState(int newState)
	{
		state = newState;
		this.show();
	}
	
	/**
	 * Returns null when `host` is null. The splash variant omits button 10. The last row shows
	 * message 85 followed by the `MIDlet-Version` property.
	 */
	private static Form createPrefsForm(FormHost host, boolean splash)
	{
		if(host == null)
		{
			return null;
		}

		Form form;
		(form = new Form(host)).init();
		form.backAllowed = false;
		form.addItem(FormItem.newButton(form, 1001, "", true));
		if(!splash)
		{
			form.addItem(FormItem.newButton(form, 10, "", true));
		}

		StringBuffer buffer;
		(buffer = new StringBuffer(Strings.getMessage(85))).append(" ");
		buffer.append(midlet.getAppProperty("MIDlet-Version"));
		form.addRow(FormItem.newStatusLine(form, buffer.toString(), false, true, -1, false, false), true);
		return form;
	}

	/**
	 * Only a confirmed selection with code 333 is kept; its value goes to setting 123, the domain
	 * index that `createLoginForm` preselects.
	 */
	public final void onSelection(String text, int value, int code, boolean confirmed)
	{
		if(confirmed && code == 333)
		{
			NetworkConfig.setIntSetting((short)123, value);
			show();
		}
	}

	/**
	 * Always releases the main window, resets the session, deactivates the current network and
	 * sets state 1. A client-side disconnect gets a confirmation alert (1500 ms). A server-side
	 * one, while reconnecting, just clears the flag and dispatches `next`. Otherwise it gets an
	 * error alert with delay -2 and the session's error text. With `silent` set, neither alerts
	 * nor `next` are dispatched.
	 */
	private void handleDisconnect(boolean serverDisconnect, boolean silent, String result, String detail, Object[] next)
	{
		releaseMainWindow();
		if(session != null)
		{
			session.resetSession(true);
		}

		NetworkConfig.activateNetwork(NetworkConfig.getStringSetting((short)0), false);
		state = 1;
		boolean showAlert = false;
		String message = Strings.getMessage(1007);
		AlertType type = AlertType.CONFIRMATION;
		int delay = 1500;
		if(!serverDisconnect)
		{
			showAlert = true;
		}
		else if(session != null)
		{
			if(session.reconnecting)
			{
				session.reconnecting = false;
				if(!silent)
				{
					MobileClient.instance.dispatch(next);
				}
			}
			else
			{
				showAlert = true;
				type = AlertType.ERROR;
				delay = -2;
				message = session.getErrorMessage(result, detail, (short)999);
			}
		}

		if(!silent && showAlert)
		{
			MobileClient.instance.dispatch(MobileClient.newFormMessage(Prompt.fromAlert(null, message, type, delay, this, next)));
		}
	}
	
	/**
	 * `welcome` chooses button 1001 over 12. The version text prefers the `IM-Version` property
	 * and falls back to `MIDlet-Version`. Continue is added only when `withContinue` is true, as
	 * in `dispatch` code 12.
	 */
	public static Form createMainForm(FormHost host, boolean welcome, boolean withContinue)
	{
		NetworkConfig.selectNetwork(NetworkConfig.getStringSetting((short)0));
		Form form;
		(form = new Form(host)).init();
		form.backAllowed = false;
		if(!welcome)
		{
			form.addItem(FormItem.newButton(form, 12, "", true));
		}
		else
		{
			form.addItem(FormItem.newButton(form, 1001, "", true));
		}

		form.addItem(FormItem.newButton(form, 10, "", true));

		StringBuffer buffer;
		(buffer = new StringBuffer(Strings.getMessage(85))).append(" ");
		String version;
		if(!StringUtil.isEmpty(version = midlet.getAppProperty("IM-Version")))
		{
			buffer.append(version);
		}
		else
		{
			buffer.append(midlet.getAppProperty("MIDlet-Version"));
		}

		form.addRow(FormItem.newTextItems(form, buffer.toString(), StringUtil.defaultFont(), false, true, -1, false, false, false), true);
		if(withContinue)
		{
			form.addCommand(Form.continueCommand);
		}

		return form;
	}
	
	/**
	 * Selects network index 1 and offers the domain list split from message 64, preselecting
	 * setting 123. A negative stored index is reset to 0 both on screen and in storage. Cancel is
	 * the back command, which `onCommand` maps to `session.cancelLogin()`.
	 */
	public static Form createLoginForm(FormHost host)
	{
		Form form;
		(form = new Form(host)).setTitleShown(false);
		form.finish();
		NetworkConfig.selectNetwork(NetworkConfig.networkNames[1]);
		String userName = NetworkConfig.getStringSetting((short)101);
		String[] domains = StringUtil.split(Strings.getMessage(64));
		int selected;
		if((selected = NetworkConfig.getIntSetting((short)123)) > -1 && selected < domains.length - 1)
		{
			int index;
			if((index = userName.indexOf(domains[selected])) != -1)
			{
				userName.substring(0, index);
			}
		}
		else if(selected < 0)
		{
			selected = 0;
			NetworkConfig.setIntSetting((short)123, 0);
		}

		form.addRow(FormItem.newTextItems(form, Strings.getMessage(1), StringUtil.defaultFont(), false, true, -1, false, false, false), true);
		FormItem choice;
		(choice = FormItem.newChoice(form, "", 1, domains, new int[]{13, 14})).select(selected, true);
		form.addItem(choice);
		form.addCommand(Form.continueCommand);
		form.addBackCommand(Form.cancelLoginCommand);
		return form;
	}
	
	/**
	 * Creates the session once and registers it as a listener of `controller`, then reinitialises
	 * the chat list on every call. With `full` it also runs configuration stage 2, creates the
	 * static commands and reopens the history link store if one is open.
	 */
	private void startTimers(boolean full)
	{
		if(full)
		{
			NetworkConfig.runStage(2);
		}
	
		if(session == null)
		{
			session = new WvSession(this, controller);
			controller.addListener(session);
		}

		if(full)
		{
			okCommand = Form.dismissCommand;
			cancelCommand = new Command(Strings.getMessage(24), 1, 2);
			openCommand = new Command(Strings.getMessage(28), 4, 2);
			exitCommand = new Command(Strings.getMessage(27), 1, 1);
			backCommand = new Command(Strings.getMessage(27), 4, 1);
			if(UserLinkListScreen.linkStore != null)
			{
				UserLinkListScreen.linkStore.close();
				UserLinkListScreen.linkStore = new ChatList("HST", NetworkConfig.getIntSetting((short)6), NetworkConfig.getIntSetting((short)8), false);
			}
		}

		ChatManager.initChatList();
	}

	/**
	 * Created on first use. If `ImMenuScreen` throws `IOException`, null is returned and the field
	 * stays null, so the next call tries again. The initial selection is the index of the network
	 * in setting 0.
	 */
	private Screen getHistoryScreen()
	{
		if(this.historyScreen == null)
		{
			try
			{
				this.historyScreen = new ImMenuScreen(this);
			}
			catch(IOException error)
			{
				error.printStackTrace();
				return null;
			}

			this.historyScreen.selectedIndex = NetworkConfig.indexOfNetwork(NetworkConfig.getStringSetting((short)0));
		}

		return this.historyScreen.screen;
	}
	
	/**
	 * When only two option codes exist, any option of 2 or more collapses to 0 for transport 2 and
	 * to 1 otherwise. The option is then located in the transport options, and a missing one
	 * selects index 0.
	 */
	public final PromptListener createContactList(PromptListener listener, int option, int style, boolean enabled, boolean focused)
	{
		Prompt prompt = new Prompt(this, listener);
		String[] labels = ContactList.getOptionLabels();
		int transport = NetworkConfig.getIntSetting((short)115);
		short[] codes;
		if((codes = ContactList.getOptionCodes()).length == 2 && option >= 2)
		{
			if(transport == 2)
			{
				option = 0;
			}
			else
			{
				option = 1;
			}
		}

		int selected = indexOf(NetworkConfig.getTransportOptions(), option);
		prompt.initChoice(Strings.getMessage(1092), labels, codes, selected, enabled, style, focused, (short)-1, true);
		return prompt;
	}
	
	/**
	 * Linear search. A missing value also returns 0, the same as a match at index 0; for example,
	 * `indexOf({3, 5}, 7)` and `indexOf({3, 5}, 3)` both return 0.
	 */
	public static int indexOf(int[] values, int value)
	{
		for(int index = 0; index < values.length; ++index)
		{
			if(values[index] == value)
			{
				return index;
			}
		}

		return 0;
	}
	
	/**
	 * Runs configuration stage 1, opens the history link store and sets the first `pendingArgs`, a
	 * screen message for this controller; always returns 0.
	 */
	public final int getMinimumVersion()
	{
		NetworkConfig.runStage(1);
		UserLinkListScreen.linkStore = new ChatList("HST", NetworkConfig.getIntSetting((short)6), NetworkConfig.getIntSetting((short)8), false);
		this.pendingArgs = MobileClient.newScreenMessage(this);
		return 0;
	}
	
	/**
	 * Starts the client by dispatching a sync message that pairs a success message with a startup
	 * message; always returns 0.
	 */
	public final int getMaximumVersion()
	{
		Log.log("OZCommunicator.start");
		MobileClient.instance.dispatch(MobileClient.newSyncMessage(MobileClient.newSuccessMessage(), MobileClient.newStartupMessage(), true, null));
		return 0;
	}

	/**
	 * Teardown: releases the main window, drops the display holder and the session, and closes the
	 * history store if it is open; always returns 0.
	 */
	public final int initialize() throws MIDletStateChangeException
	{
		Log.log("OZCommunicator.destroyApp()");
		releaseMainWindow();
		displayHolder = null;
		session = null;
		if(UserLinkListScreen.linkStore != null)
		{
			UserLinkListScreen.linkStore.close();
			ChatManager.refreshChats();
		}

		return 0;
	}
	
	/**
	 * Stores `args` as `pendingArgs` but keeps the previous message for the popup (code 15) and
	 * the login-retry case. Returns -2 only when code 2 or 10 arrives while the session is active
	 * but not yet online; every other path, including the early return in the code-6 block,
	 * returns 0.
	 */
	public final int dispatch(Object[] args)
	{
		Object[] previous = this.pendingArgs;
		this.pendingArgs = args;
		short stateCode = ((Short)args[0]).shortValue();
		Log.log(new StringBuffer().append("OZI_AppControllerIntf:IM Controller: Set state to=").append(stateCode).toString());
		if(stateCode == 0)
		{
			PromptListener listener;
			(listener = (PromptListener)args[1]).show();
		}
		else if(stateCode == 15)
		{
			showNewMessagePopup((String)args[1], (String)args[2], previous);
		}
		else if(stateCode == 16)
		{
			Form form = (Form)args[1];
			MobileClient.instance.showScreen(form);
		}
		else if(stateCode == 14)
		{
			if(this.mainWindow != null)
			{
				this.mainWindow.toggleLogout();
			}
		}
		else if(stateCode == 11)
		{
			state = 11;
			UserLinkListScreen linkScreen;
			(linkScreen = new UserLinkListScreen(args)).show();
		}
		else if(stateCode == 12)
		{
			state = 12;
			Form form = createMainForm(this, true, true);
			MobileClient.instance.showScreen(form);
		}
		else if(stateCode == 5)
		{
			// Auto-login runs only when flag 122 is on, `args[1]` is false, a user name is stored
			// and either a password (102) or a token (143) is stored; otherwise the login form is
			// shown.
			if(NetworkConfig.getFlag((short)122) && !((Boolean)args[1]).booleanValue() && !StringUtil.isEmpty(NetworkConfig.getStringSetting((short)101)) && (!StringUtil.isEmpty(NetworkConfig.getStringSetting((short)102)) || !StringUtil.isEmpty(NetworkConfig.getStringSetting((short)143))))
			{
				if(NetworkConfig.isMsnSelected() && NetworkConfig.getIntSetting((short)125) == 1)
				{
					Form form;
					(form = new Form(this)).addItem(FormItem.newLabel(form, Strings.getMessage(68)));
					form.centered = true;
					Item[] items;
					if((items = FormItem.newTextItems(form, Strings.getMessage(1078), StringUtil.defaultFont(), false, false, -1, false, false, false)) != null)
					{
						for(int index = 0; index < items.length; ++index)
						{
							form.addItem(items[index]);
						}
					}

					form.addItem(FormItem.newButtonRow(form, 4, true));
					this.loginCommand = form.addCommand(form.createCommand(1079));
					this.logoutCommand = form.addBackCommand(form.createBackCommand(1080));
					form.blocking = true;
					state = 10;
					MobileClient.instance.showScreen(form);
				}
				else if(NetworkConfig.isAimSelected())
				{
					// When the AIM name has changed, the stored values in 136 and 143 are cleared
					// and nothing is dispatched.
					if(NetworkConfig.isNameChanged(NetworkConfig.getStringSetting((short)168)))
					{
						NetworkConfig.setStringSetting((short)136, "");
						NetworkConfig.setStringSetting((short)143, "");
					}
					else
					{
						String network = NetworkConfig.getStringSetting((short)0);
						Object[] onSuccess = MobileClient.newSuccessMessage();
						Object[] onRetry = MobileClient.newBoolMessage(true);
						Object[] onFailure = MobileClient.newFailureMessage();
						MobileClient.instance.dispatch(MobileClient.newMessage((short)1, NetworkConfig.getStringSetting((short)101), NetworkConfig.getStringSetting((short)102), network, NetworkConfig.getFlag((short)117), onSuccess, onRetry, onFailure));
					}
				}
				else
				{
					String network = NetworkConfig.getStringSetting((short)0);
					Object[] onSuccess = MobileClient.newSuccessMessage();
					Object[] onRetry = MobileClient.newBoolMessage(true);
					Object[] onFailure = MobileClient.newFailureMessage();
					MobileClient.instance.dispatch(MobileClient.newMessage((short)1, NetworkConfig.getStringSetting((short)101), NetworkConfig.getStringSetting((short)102), network, NetworkConfig.getFlag((short)117), onSuccess, onRetry, onFailure));
				}
			}
			else
			{
				state = 1;
				this.show();
			}
		}
		else if(stateCode == 1)
		{
			// Shows the login progress form before the session exists; `allowsRestart()` decides
			// whether the session is created with the full setup.
			state = 2;
			this.pendingState = args;
			saveAccount((String)args[1], (String)args[2], (String)args[3], ((Boolean)args[4]).booleanValue());
			this.show();
			if(session == null)
			{
				this.startTimers(MobileClient.instance.allowsRestart());
				session.start();
			}

			session.login((String)args[2]);
		}
		else if(stateCode == 16388)
		{
			// 16388 is 0x4000 plus 4, so while this message is pending, `show`, `setProgress` and
			// `setProgressTip` do nothing. The login runs with no progress screen and without the
			// full setup.
			state = 2;
			this.pendingState = args;
			saveAccount((String)args[1], (String)args[2], (String)args[3], ((Boolean)args[4]).booleanValue());
			if(session == null)
			{
				this.startTimers(false);
				session.start();
			}

			session.login((String)args[2]);
		}
		else if(stateCode == 20)
		{
			if(this.mainWindow != null)
			{
				this.mainWindow.goBack();
			}
		}
		else if(stateCode != 2 && stateCode != 10)
		{
			if(stateCode == 3)
			{
				// A true `args[3]` builds the chat form with the extra `true` argument and stores
				// it before showing it; otherwise it is shown first and then stored.
				if(((Boolean)args[3]).booleanValue())
				{
					this.listState = new ChatForm(args, true);
					this.listState.showForm();
				}
				else
				{
					ChatForm chatForm;
					(chatForm = new ChatForm(args)).showForm();
					this.listState = chatForm;
				}
			}
			else if(stateCode == 6)
			{
				// Restart: pauses the session, drops the main window and chat state, and switches
				// to the network in `args[4]` when it is not empty.
				if(this.session != null)
				{
					this.session.pauseSession();
				}

				this.releaseMainWindow();
				this.displayHolder.clear();
				ChatManager.refreshChats();
				ChatManager.initChatList();
				String network;
				if(!StringUtil.isEmpty(network = (String)args[4]))
				{
					NetworkConfig.setStringSetting((short)0, network);
				}

				NetworkConfig.selectNetwork(NetworkConfig.getStringSetting((short)0));
				StringUtil.reset();
				NetworkConfig.getStringSetting((short)0);

				restart: {
					try
					{
						// Flag 155 forces a fresh start by clearing the stored session id in
						// setting 151.
						if(NetworkConfig.getFlag((short)155))
						{
							NetworkConfig.setStringSetting((short)151, null);
						}

						if(!StringUtil.isEmpty(NetworkConfig.getStringSetting((short)151)))
						{
							Log.log("OZCommunicator.start() Starting with existing session");
							this.loginState = args;
							this.startTimers(true);
							// A session that is active but not online forgets the stored id and
							// dispatches the fallback in `args[2]`, then still continues the start
							// below.
							if(session.isSessionActive((String)null) && !session.isOnline())
							{
								NetworkConfig.setStringSetting((short)151, null);
								MobileClient.instance.dispatch((Object[])args[2]);
							}

							this.session.start();
							this.startSession(true, (Boolean)this.loginState[3]);
						}
						else
						{
							MobileClient.instance.dispatch((Object[])args[2]);
						}
					}
					catch(Exception error)
					{
						Log.log(new StringBuffer().append("IM.startedWithSessionID: ").append(error.getMessage()).toString());
						error.printStackTrace();
						break restart;
					}
					finally
					{
						// Runs on success and on any exception, so a paused session is always
						// resumed when one exists.
						System.gc();

						if(this.session != null)
						{
							this.session.resumeSession();
						}
					}

					return 0;
				}
			}
			else if(stateCode == 7)
			{
				state = 7;
				this.show();
			}
			else if(stateCode == 8)
			{
				Object[] next = (Object[])args[1];
				// `next` is dispatched only when `logout` returns true.
				if(this.session.logout(false, next))
				{
					MobileClient.instance.dispatch(next);
				}
			}
			else if(stateCode == 9)
			{
				String result;
				// A non-empty result string in `args[1]` marks the disconnect as server-initiated,
				// which selects the reconnect or error path in `handleDisconnect`.
				boolean serverDisconnect = !StringUtil.isEmpty(result = (String)args[1]);
				String detail = (String)args[2];
				Object[] next = (Object[])args[3];
				Log.log(new StringBuffer().append("Disconnect - isServerDisconnect=").append(serverDisconnect).append(" WV result=").append(result).append(", ").append(detail).toString());
				this.handleDisconnect(serverDisconnect, false, result, detail, next);
			}
			else if(stateCode == 13)
			{
				// Unlike the other main-window paths, a failed construction here is not retried,
				// and `openWithArgs` is skipped when the window is null.
				if(this.mainWindow == null)
				{
					this.initSession();

					try
					{
						this.mainWindow = new MainWindow(this, this);
					}
					catch(Throwable error)
					{
						Log.log("OZCommunicator setState2 failed to inialize main window", error);
					}
				}

				this.displayHolder.window = this.mainWindow;

				if(this.mainWindow != null)
				{
					this.mainWindow.openWithArgs(args);
				}
			}
		}
		else if(this.session != null && this.session.isSessionActive((String)null))
		{
			if(!this.session.isOnline())
			{
				synchronized(this)
				{
					// When the previous message was the background login (16388), it is rebuilt as
					// a code-1 message with the same account fields, this message as its first
					// follow-up and the previous element 5 next. `onResume` can then dispatch this
					// message once login completes.
					if(((Short)previous[0]).shortValue() == 16388)
					{
						Object[] loginArgs = MobileClient.newMessage((short)1, (String)previous[1], (String)previous[2], (String)previous[3], ((Boolean)previous[4]).booleanValue(), args, (Object[])previous[5], null);
						this.pendingArgs = loginArgs;
						this.pendingState = loginArgs;
					}
				}

				if(state == 2)
				{
					MobileClient.instance.showScreen(this.getScreen());
				}
				else if(state == 5)
				{
					MobileClient.instance.showScreen(this.getScreen());
				}

				return -2;
			}

			if(this.mainWindow == null)
			{
				this.initSession();
				
				try
				{
					this.mainWindow = new MainWindow(this, this);
				}
				catch(Throwable error)
				{
					Log.log("OZCommunicator setState1 failed to inialize main window", error);
					// Only an `OutOfMemoryError` earns a second attempt after `System.gc()`.
					if(error instanceof OutOfMemoryError)
					{
						System.gc();
						try
						{
							this.mainWindow = new MainWindow(this, this);
						}
						catch(Throwable retryError)
						{
							Log.log("OZCommunicator setState1 failed to inialize main window again", retryError);
						}
					}
				}
			}
			else
			{
				// An existing window only re-reads its configuration.
				this.mainWindow.parseConfig();
			}
		
			this.displayHolder.window = this.mainWindow;

			if(stateCode == 2)
			{
				// Focus is applied only when arriving from a state other than login progress;
				// state then becomes 3 and the window is redrawn at its previous view.
				if(state != 2)
				{
					this.mainWindow.applyFocus();
				}

				state = 3;
				this.mainWindow.markDirty();
				this.mainWindow.goBack();
			}
			else if(stateCode == 10)
			{
				// Opens the target from `args[1]` inside the main window when the session is
				// active and the window exists; otherwise that message is dispatched directly.
				if(this.session != null && this.session.isSessionActive((String)null) && this.mainWindow != null)
				{
					PromptListener listener = this.mainWindow.openFromArgs((Object[])args[1]);
					MobileClient.instance.showScreen(listener.getScreen());
				}
				else
				{
					MobileClient.instance.dispatch((Object[])args[1]);
				}
			}
		}
		
		return 0;
	}
	
	/**
	 * Stores the index of the matching network name in setting 106; an unknown name leaves it
	 * unchanged. The password is blanked unless saving is requested, and a new user name is also
	 * copied to setting 136.
	 */
	private static void saveAccount(String userName, String password, String network, boolean savePassword)
	{
		for(int index = 0; index < NetworkConfig.networkNames.length; ++index)
		{
			if(network.equals(NetworkConfig.networkNames[index]))
			{
				NetworkConfig.setIntSetting((short)106, index);
				NetworkConfig.updateNetworkSettings();
				break;
			}
		}

		boolean userChanged = !NetworkConfig.getStringSetting((short)101).equals(userName);
		NetworkConfig.setStringSetting((short)101, userName);
		NetworkConfig.setBooleanSetting((short)117, savePassword);
		if(!savePassword)
		{
			password = "";
		}

		NetworkConfig.setStringSetting((short)102, password);
		if(userChanged)
		{
			NetworkConfig.setStringSetting((short)136, userName);
		}
	}
	
	public final void onMessage(String sender, String text)
	{
		if(this.session != null)
		{
			this.session.sendPing();
		}
	}
	
	/**
	 * Both forms build the same account message with a `true` follow-up; only the indirect form
	 * wraps it.
	 */
	public final Object[] queryAccount(boolean direct, String userName, String password)
	{
		Object[] message;
		if(direct)
		{
			message = MobileClient.newAccountMessage(userName, password, MobileClient.newBoolMessage(true));
		}
		else
		{
			message = MobileClient.wrapMessage(MobileClient.newAccountMessage(userName, password, MobileClient.newBoolMessage(true)));
		}

		return message;
	}
	
	/**
	 * `clearStatus` leaves the status at -1, so the status code is empty. For transport 10, status
	 * 3 keeps its name but is sent as 2: `options[option]` of 3 gives `"NOT_AVAILABLE"`. Status 1
	 * keeps its name, and statuses other than 0, 1, 2 and 3 send only a name. For AIM, option 2
	 * sends visibility `"F"` and other options send `"T"`.
	 */
	public final int sendPresence(int option, String text, boolean send, int flags, boolean clearStatus)
	{
		int transport = NetworkConfig.getIntSetting((short)115);
		String[] statusCodes = {"AVAILABLE", "DISCREET", "NOT_AVAILABLE"};
		String statusName = "";
		int status = -1;
		int[] options = NetworkConfig.getTransportOptions();
		if(!clearStatus)
		{
			status = options[option];
		}

		if(transport == 10)
		{
			switch(status)
			{
				case 0:
				case 2:
					break;
				case 1:
					statusName = NetworkConfig.getStatusName(status);
					break;
				case 3:
					statusName = NetworkConfig.getStatusName(status);
					status = 2;
					break;
				default:
					statusName = NetworkConfig.getStatusName(status);
					status = -1;
					break;
			}
		}

		String statusCode = status != -1 ? statusCodes[status] : "";
		String visibility;
		if(NetworkConfig.isAimSelected())
		{
			if(option == 2)
			{
				visibility = "F";
			}
			else
			{
				visibility = "T";
			}
		}
		else
		{
			visibility = "";
		}

		// Sending also stores the chosen option value in setting 154, updates the user's own
		// contact entry and main-window item, and persists the session state. The return value is
		// the same whether or not anything was sent.
		if(send)
		{
			session.sendContactUpdate(visibility, statusCode, text, statusName, null, false, null, false, false, false, flags);
			NetworkConfig.setIntSetting((short)154, options[option]);
			String userName = NetworkConfig.getStringSetting((short)101);
			session.contactList.setStatus(userName, statusCode);
			if(this.mainWindow != null)
			{
				this.mainWindow.updateItemState(userName, null);
			}

			session.persistState();
		}

		return options[option];
	}
	
	/**
	 * `attributes` is created in the constructor; the null checks cover later reads and writes.
	 */
	public final void putAttribute(String key, String value)
	{
		if(this.attributes != null)
		{
			this.attributes.put(key, value);
		}
	}
	
	public final String getAttribute(String key)
	{
		return this.attributes != null ? (String)this.attributes.get(key) : null;
	}
	
	public final boolean stopIdleTimer()
	{
		return false;
	}
	
	/**
	 * Returns integer setting 4 widened to `long`, not a clock reading.
	 */
	public final long currentTime()
	{
		return (long)NetworkConfig.getIntSetting((short)4);
	}
	
	/**
	 * When notifying, shows message 56 with `exitCommand`, created here if `startTimers(true)`
	 * never ran; choosing it goes through `onCommand`. Otherwise the client shuts down.
	 */
	public final void onIdleChanged(boolean notify)
	{
		if(notify)
		{
			Log.log("doApplicationTimeout - notify");
			String message = Strings.getMessage(56);
			if(exitCommand == null)
			{
				exitCommand = new Command(Strings.getMessage(27), 1, 1);
			}

			Form dialog = Prompt.buildDialog(null, message, exitCommand, this);
			MobileClient.instance.showScreen(dialog);
		}
		else
		{
			Log.log("doApplicationTimeout - exit");
			shutdown();
		}
	}
	
	/**
	 * Appends the character with `appendSeparator` and persists the result in setting 26, which
	 * `getText` reloads whenever the cached text is empty.
	 */
	public final void onChar(char character)
	{
		NetworkConfig.statusMessage = MobileClient.appendSeparator(NetworkConfig.statusMessage, character);
		NetworkConfig.setStringSetting((short)26, NetworkConfig.statusMessage);
	}
	
	public final String getText()
	{
		if(StringUtil.isEmpty(NetworkConfig.statusMessage))
		{
			NetworkConfig.statusMessage = NetworkConfig.getStringSetting((short)26);
		}

		return NetworkConfig.statusMessage;
	}
	
	/**
	 * Static accessors expose the private progress, menu, index and timer fields to other classes;
	 * each setter returns the value it stores.
	 */
	public static FormItem getProgressTip(ImController controller)
	{
		return controller.tipItem;
	}
	
	public static int setSelectedIndex(ImController controller, int index)
	{
		controller.selectedIndex = index;
		return index;
	}
	
	public static int getSelectedIndex(ImController controller)
	{
		return controller.selectedIndex;
	}
	
	public static String[][] getMenuLabels(ImController controller)
	{
		return controller.menuLabels;
	}
	
	public static int getPendingIndex(ImController controller)
	{
		return controller.pendingIndex;
	}
	
	public static int setPendingIndex(ImController controller, int index)
	{
		controller.pendingIndex = index;
		return index;
	}
	
	public static Form getProgressForm(ImController controller)
	{
		return controller.progressForm;
	}
	
	public static Timer getRefreshTimer(ImController controller)
	{
		return controller.refreshTimer;
	}
	
	public static Timer setRefreshTimer(ImController controller, Timer timer)
	{
		controller.refreshTimer = timer;
		return timer;
	}
}
