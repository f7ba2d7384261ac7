/*
 * Singleton that holds notification and startup state. handleEvent records one pending event and
 * builds its notice text; finishStart completes setup, opens a pending chat, applies a locale
 * change and acts on the main screen's launch state. Protocol codes such as "aim" map through
 * protocolId to numeric ids, and mapProtocolCode combines those ids with a flag to give a status.
 * The static block, refreshLocale and refreshLayout read system properties into AppContext.
 * handleEvent must run before finishStart sets showHints, or its event is not kept.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

public final class SessionManager implements StateListener {
	private static SessionManager instance;
	private boolean deferred;
	private String pendingRecipient;
	private String pendingMessage;
	private String pendingExtra;
	/**
	 * -1 means no pending event; 1557 is the only value that finishStart acts on.
	 */
	private int pendingType;
	private ImageViewer client;
	private static boolean localeChanged;
	private static String[] supportedLocales;
	private static String layoutDirection;
	
	static {
		String locale = System.getProperty("microedition.locale");
		// The length check keeps substring(0, 2) below in range.
		if (locale != null && locale.length() >= 2) {
			locale = locale.replace('-', '_').toLowerCase();

			if (locale.equals("ae")) {
				locale = "en";
			} else if (locale.equals("cf")) {
				locale = "fr";
			} else if (locale.equals("xl")) {
				locale = "es";
			}

			supportedLocales = new String[] {
					"en", "es", "fr", "de"
			};

			int localeVar = 0;

			// An exact match stops the search. Otherwise each match on the first two characters
			// overwrites the index, so "de_at" ends at "de", index 3.
			for (int i = 0; i < supportedLocales.length; i++) {
				String storedLocale = supportedLocales[i].toLowerCase();

				if (storedLocale.equals(locale)) {
					localeVar = i;
					break;
				}

				if (storedLocale.startsWith(locale.substring(0, 2))) {
					localeVar = i;
				}
			}
		}
		
		// Whatever the branch above found, the field ends as this one-entry array.
		supportedLocales = new String[] {
			"en_US"
		};

		layoutDirection = "rtl";
	}
	
	private SessionManager() {
		client = null;
		deferred = false;
		pendingMessage = null;
		pendingRecipient = null;
		pendingExtra = null;
		pendingType = -1;
		client = Messenger.getSharedStore();
	}
	
	public static SessionManager getInstance() {
		if(instance == null)
			SessionManager.instance = new SessionManager();
		return SessionManager.instance;
	}
	
	public final void sendMessage(String protocol, int flag) {
		// Returns at once on multi-SIM devices. Both calls below run protocolId, which calls
		// equals on protocol, so a null protocol throws NullPointerException.
		if (Messenger.isMultiSim)
			return;
		mapProtocolCode(protocol, flag);
		protocolId(protocol);
	}
	
	public final void notifySent(String protocol, boolean alert) {
		if (Messenger.isMultiSim) return;
		protocolId(protocol);
	}
	
	/**
	 * Ignored once finishStart has set showHints. The event is stored as pending before its text is
	 * resolved.
	 */
	public final void handleEvent(String recipient, String message, int eventType, String winType) {
		ChatController chat = ChatController.getInstance();
		if (AppContext.showHints)
			return;
		
		// The pending fields are set even for event types that the switch does not handle.
		pendingRecipient = recipient;
		pendingMessage = message;
		pendingType = eventType;
		Account accountInfo = chat.findItem(recipient);

		String resolvedType = "";
		pendingExtra = winType;
		
		// 0x615 is 1557, the pending type that finishStart later opens as a chat.
		switch(eventType) {
		case 0x110:
			sendMessage(accountInfo.getProtocol(), -1);
			// The key is turned into localized text only when lookupStringId returns an ID other
			// than -1; otherwise the key text is used as is.
			resolvedType = chat.getKeyAt(TextKeys.STATUS_NOTICE, accountInfo);
			
			int checkId = MiscUtil.lookupStringId(resolvedType);
			if (checkId != -1)
				resolvedType = chat.resources.getLocalizedText(checkId);
			notifySent(recipient, false);
			break;
		case 0x419:
			resolvedType = chat.getKeyAt(TextKeys.USER_NOTICE, accountInfo);
			
			checkId = MiscUtil.lookupStringId(resolvedType);
			if(checkId != -1)
				resolvedType = chat.resources.getLocalizedText(checkId);
			resolvedType = ResourceCache.replaceIgnoreCase(resolvedType, "%U", message);
			
			break;
		case 0x615:
			if (!MiscUtil.isEmptyText(pendingExtra))
				message = pendingExtra;
			resolvedType = chat.getKeyAt(TextKeys.CHAT_NOTICE, accountInfo);
			
			checkId = MiscUtil.lookupStringId(resolvedType);
			if(checkId != -1)
				resolvedType = chat.resources.getLocalizedText(checkId);
			resolvedType = ResourceCache.replaceIgnoreCase(resolvedType, "%U", MessengerUtils.stripAtDomain(new String(message)));
			notifySent(recipient, true);
			break;
		}

		// Unless the network-state property equals "incall", the recipient goes through protocolId
		// and the canvas singleton is obtained. An absent property counts as not in a call.
		String networkState = System.getProperty("com.nokia.mid.impl.isa.network_state");
		if (networkState == null || !networkState.equals("incall")) {
			protocolId(recipient);
			AppCanvas.getInstance();
		}
	}
	
	public final int mapProtocolCode(String protocol, int flag) {
		int protocolId = protocolId(protocol);
		int mappedStatus = -1;
		
		// Flag 5 is replaced, before the table lookup, by the status that MessageDispatcher
		// computes for the account found by this protocol code.
		if (flag == 5)
			flag = MessageDispatcher.computeStatus(ChatController.getInstance().findItem(protocol), true);
		
		// Each protocol id has its own flag table. An unknown protocol (id -1), or a flag other
		// than 3, 9, 10, 11 or 12, leaves -1. For example, "msn" gives 23 and flag 11 then gives
		// 1, while "aim" gives 21 and flag 11 gives -1.
		switch(protocolId) {
		case 21: // '\025'
		case 22: // '\026'
			switch(flag) {
			case 9: // '\t'
				mappedStatus = 0;
				break;
			case 10: // '\n'
				mappedStatus = 4;
				break;
			case 3: // '\003'
				mappedStatus = 3;
				break;
			case 11: // '\013'
				mappedStatus = -1;
				break;
			case 12: // '\f'
				mappedStatus = 2;
				break;
			}
			break;
		case 23: // '\027'
			switch(flag) {
			case 9: // '\t'
				mappedStatus = 0;
				break;
			case 10: // '\n'
				mappedStatus = 4;
				break;
			case 3: // '\003'
				mappedStatus = 3;
				break;
			case 11: // '\013'
				mappedStatus = 1;
				break;
			case 12: // '\f'
				mappedStatus = 3;
				break;
			}
			break;
		case 24: // '\030'
			switch(flag) {
			case 9: // '\t'
				mappedStatus = 0;
				break;
			case 10: // '\n'
				mappedStatus = -1;
				break;
			case 3: // '\003'
				mappedStatus = 3;
				break;
			case 12: // '\f'
				mappedStatus = 3;
				break;
			case 11: // '\013'
				mappedStatus = 1;
				break;
			}
			break;
		case 25: // '\031'
			switch(flag) {
			case 9: // '\t'
				mappedStatus = 0;
				break;
			case 10: // '\n'
				mappedStatus = 4;
				break;
			case 3: // '\003'
				mappedStatus = 3;
				break;
			case 12: // '\f'
				mappedStatus = 3;
				break;
			case 11: // '\013'
				mappedStatus = -1;
				break;
			}
			break;
		case 32: // ' '
			switch(flag) {
			case 9: // '\t'
				mappedStatus = 0;
				break;
			case 10: // '\n'
				mappedStatus = -1;
				break;
			case 3: // '\003'
				mappedStatus = 3;
				break;
			case 12: // '\f'
				mappedStatus = 3;
				break;
			case 11: // '\013'
				mappedStatus = 1;
				break;
			}
			break;
		case 26: // '\032'
			switch(flag) {
			case 9: // '\t'
				mappedStatus = 0;
				break;
			case 10: // '\n'
				mappedStatus = -1;
				break;
			case 3: // '\003'
				mappedStatus = 3;
				break;
			case 12: // '\f'
				mappedStatus = 3;
				break;
			case 11: // '\013'
				mappedStatus = 1;
				break;
			}
			break;
		// ovi, tel, cla, cme and por share this table.
		case 27: // '\033'
		case 28: // '\034'
		case 29: // '\035'
		case 30: // '\036'
		case 31: // '\037'
			switch(flag) {
			case 9: // '\t'
				mappedStatus = 0;
				break;
			case 10: // '\n'
				mappedStatus = 4;
				break;
			case 3: // '\003'
				mappedStatus = 3;
				break;
			case 11: // '\013'
				mappedStatus = 1;
				break;
			case 12: // '\f'
				mappedStatus = 2;
				break;
			}
			break;
		}
		
		return mappedStatus;
	}
	
	/**
	 * Matching is exact and case-sensitive, so "AIM" or any unknown code gives -1.
	 */
	private static int protocolId(String protocol) {
		int typeId = -1;
		
		if (protocol.equals("aim"))
			typeId = 21;
		else if (protocol.equals("icq"))
			typeId = 22;
		else if (protocol.equals("msn"))
			typeId = 23;
		else if (protocol.equals("yah"))
			typeId = 24;
		else if (protocol.equals("tel"))
			typeId = 28;
		else if (protocol.equals("cla"))
			typeId = 29;
		else if (protocol.equals("cme"))
			typeId = 30;
		else if (protocol.equals("gta"))
			typeId = 26;
		else if (protocol.equals("ovi"))
			typeId = 27;
		else if (protocol.equals("fac"))
			typeId = 32;
		else if (protocol.equals("por"))
			typeId = 31;
		return typeId;
	}
	
	public final void onPause() {
	}
	
	public final void onResume() {
    }
	
	/**
	 * On a locale change, this sets localeChanged, which finishStart consumes and clears. The layout is
	 * refreshed in every case.
	 */
	private static synchronized void refreshLocale() {
		boolean changed = false;
		String systemLocale = System.getProperty("microedition.locale");

		// On a mismatch LocaleReset.reset runs, and afterwards the system value is stored in
		// AppContext and the resources are refreshed.
		if (!MiscUtil.matchesText(AppContext.locale, systemLocale)) {
			LocaleReset.reset();
			localeChanged = true;
			changed = true;
		}

		if (changed) {
			AppContext.locale = System.getProperty("microedition.locale");
			AppContext.resources.refresh();
		}

		refreshLayout();
	}

	public static void refreshLayout() {
		String layout = System.getProperty("com.nokia.mid.ui.layout");
		// mirrored is set only when the layout property matches "rtl" under matchesText, and it is
		// cleared otherwise.
		if (MiscUtil.matchesText(layoutDirection, layout)) {
			AppContext.mirrored = true;
		} else {
			AppContext.mirrored = false;
		}
	}
	
	public final void finishStart() {
		InvocationListener mainScreen = Messenger.getInstance().getMainScreen();
		mainScreen.registerListener();
		ChatController chat = ChatController.getInstance();
		AppContext.showHints = true;
		
		if (chat != null) {
			if (chat.notifier == null) {
				chat.notifier = MessageBox.getInstance();
			}
			MessengerUtils.registerDefaults();
			Messenger.registerCommands();
			ResourceCache.restoreEntries();

			// The locale is rechecked only when the controller has no message log.
			if (chat != null && chat.getMessageLog() == null) {
				refreshLocale();
			}

			if (chat.display != null) {
				chat.display.disposeAll();
			}
			
			AppCanvas canvasInstance = AppCanvas.getInstance();
			chat.resources.loadRecordKeys();

			ScreenLoader loader = new ScreenLoader(this);
			loader.start();

			if (chat != null) {
				chat.pause();
			}
		}

		if (chat != null && chat.display != null) {
			chat.display.resetStack();
		}
		
		switch(pendingType) {
		case 1557:
			// The pending chat opens only when a message was recorded and the shared store's
			// selection is nonzero. The pending fields are then cleared, so the chat opens once;
			// otherwise they stay set.
			if (pendingMessage != null && chat != null && client.getSelection() != 0) {
				Account pending = chat.findItem(pendingRecipient);
				pending.getChatSession().loadConversation(pending.getCustomName(), pending.getProtocol() + MessengerUtils.stripAtDomain(pendingMessage), true);
				chat.openContact(pendingRecipient, pendingMessage);
				chat.currentAccount.getChatSession();
				pendingRecipient = null;
				pendingMessage = null;
				pendingType = -1;
			}

		default:
			break;
		}
		
		// The selection is reset only after the pending check above, which reads it.
		client.setSelection(0);

		// This runs only after refreshLocale found a change. The screens are rebuilt behind a
		// notice that is then dismissed, and the flag is cleared so this happens once per change.
		if (localeChanged) {
			chat.notifier.clearContent();
			chat.notifier.showTextTyped("519", 2147483647L, 200, 0);
			chat.rebuildScreens();
			chat.notifier.dismiss(true);

			if (chat.chatView != null) {
				chat.chatView.reloadContacts();
			}

			chat.setAllEnabled();
			localeChanged = false;
		}
		
		if (ChatController.hasEnoughStorage()) {
			chat.showStoragePrompt();
		}
		
		if(Messenger.isMultiSim) {
			// A SIM ID that differs from the stored IMSI resets the screen state and starts a
			// BackgroundTask thread. An "unassigned" ID on either branch shows a network error and
			// returns, which skips the launch-state handling below.
			if(!DualSimAccountManager.getSimId().equals(ChatController.sImsi)) {
				if(DualSimAccountManager.getSimId().equals("unassigned")) {
					chat.showNetworkError();
					return;
				}
				Messenger.getInstance().getMainScreen().resetState((byte) 0);
				chat.notifier.clearContent();
				chat.notifier.showTextTyped("743", 2147483647L, 200, 4);
				Thread bgTask =new Thread(new BackgroundTask(this));
				bgTask.start();
			} else {
				if(DualSimAccountManager.getSimId().equals("unassigned")) {
					chat.showNetworkError();
					return;
				}
				DualSimAccountManager.setDirty(true);
			}
		}
		
		InvocationListener screen = Messenger.getInstance().getMainScreen();

		// State 1 opens an account from the user, password and token; state 2 passes the user and
		// password with "ovi". Any nonzero state is then reset to 0, so it is handled once.
		if (screen.getState() != 0) {
			switch(screen.getState()) {
			case 1: // '\001'
				chat.openAccountFromLink(screen.getUser(), screen.getPassword(), screen.getToken());
				break;
			case 2: // '\002'
				chat.handleIncomingAccount(screen.getUser(), screen.getPassword(), "ovi");
				break;
			default:
				break;
			}
			screen.resetState((byte) 0);
		}
	}
	
	public final void checkPending() {
		ProfileSettings settings = ProfileSettings.getInstance();

		// Settings are created, with this manager passed in, only when no instance exists, and
		// profiles load only if isAvailable is true.
		if (settings == null) {
			settings = new ProfileSettings(this);

			if (settings.isAvailable()) {
				settings.subscribe(true);
				settings.loadProfiles();
				return;
			}
		}
	}
	
	public final void onChanged(boolean sent) {
		deferred = sent;
		Account contact = ChatController.getInstance() == null ? null : ChatController.getInstance().currentAccount;
		if (contact != null) {
			// A deferred change passes flag -1, which matches no table entry in mapProtocolCode
			// and so maps to -1; otherwise the account's own flags are used.
			if (deferred) {
				sendMessage(contact.getProtocol(), -1);
			} else {
				sendMessage(contact.getProtocol(), contact.getFlags());
			}
		}
	}
	
	public final void onChangedWithFlag(boolean sent, boolean alert) {
		ChatController.audioEnabled = sent;
		ChatController.profileVibrates = alert;
	}
}
