/*
 * Runs a chat screen built on a MenuScreen. The constructor reads a parameter array, adds either
 * an archive title or a SelectionBar, creates the commands and fills the form with lines from
 * ChatManager.openChat, or with history from RoomListScreen.roomStore in read-only mode. The
 * static fields current, session, appendedCount and lastItem are shared by the instance code and
 * the static appendMessage, so an incoming line reaches whichever screen was last stored in
 * current; refresh3 uses appendedCount to strip the previous chat's lines when the selection bar
 * switches address. addCommand handles menu commands, many of which open a PromptScreen whose
 * answer returns through onEvent as a command code, while getCommands decides which commands each
 * item shows.
 */
package unnamed;

import com.oz.mobile.libraries.application.AppContext;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

public class ConversationScreen extends ScreenBase {

	/**
	 * Form that holds every chat line; build hands it to the base class as form.
	 */
	protected MenuScreen chatForm;

	/**
	 * Static, so one bar is shared by all instances; each constructor sets it to null and
	 * recreates it only when the screen is not read-only or is standalone.
	 */
	public static SelectionBar session;

	// Счётчик добавленных линий
	private static int appendedCount = 0;
	
	// Последний созданный элемент
	private static FormItem lastItem = null;

	/**
	 * Read in removeCommands on current, so key switching works only while the current screen has
	 * this set.
	 */
	public boolean active = false;

	public String address;

	String title; // Label/title shown in the selectionbar

	/**
	 * Taken from params[6]; it is dispatched when the screen is closed and is passed to the
	 * confirmation alert after a delete.
	 */
	private Object[] savedArgs;

	Command replyCommand;

	protected Command openCommand; // 1085

	private Command editCommand; // 105

	protected Command sendCommand; // 1000

	protected static Command exportCommand; // 46

	protected Command copyCommand; // 1029

	protected Command moveCommand; // 1054

	protected Command folderCommand;

	protected Command infoCommand; // 1076

	private Command backCommand; // 1109

	protected static Command deleteCommand; // 1081

	protected static Command deleteAllCommand; // 109

	// Истина, пока в чат не добавлено ни одной строки; пока она истинна, команда экспорта скрыта
	private boolean firstLoad = true;

	/**
	 * Set from params[3]; when true the lines come from roomStore, most commands are hidden and no
	 * draft is saved or loaded.
	 */
	protected boolean readOnly = false;

	/**
	 * Static and overwritten by every constructor, so the last screen built decides the mode for
	 * all of them.
	 */
	public static boolean standalone = false;

	/**
	 * Target of appendMessage and isCurrent; set at the end of the constructor and cleared on
	 * close, on delete and by clearCurrent.
	 */
	public static ConversationScreen current;

	/**
	 * Same as the two-argument constructor with newText false.
	 */
	public ConversationScreen(Object[] params) {
		this(params, false);
	}

	/**
	 * params must hold String address at 1, String title at 2, Boolean values at 3, 4 and 5, and
	 * an Object[] at 6; index 0 is not read, and a wrong type fails with a ClassCastException.
	 */
	public ConversationScreen(Object[] params, boolean newText) {
		super(ImMidlet.instance, null);
		callback = this;
		address = (String) params[1];
		title = (String) params[2];
		readOnly = ((Boolean) params[3]).booleanValue();
		((Boolean) params[4]).booleanValue();
		standalone = ((Boolean) params[5]).booleanValue();
		savedArgs = (Object[]) params[6];

		// В режиме 0 убираем пробелы в адресе
		if (NetworkConfig.isAimSelected() && !readOnly) {
			address = ChatTextUtil.removeSpaces(address);
		}
		// Cleared first so a bar from an earlier screen is never reused; an archive screen that is
		// not standalone keeps it null.
		session = null;

		// The new form starts empty, so the counter restarts so that refresh3 removes only lines
		// added to this form.
		appendedCount = 0;

		if (ChatTextUtil.emoticonNames == null) {
			ChatTextUtil.initEmoticons();
		}

		chatForm = new MenuScreen(this, false);
		chatForm.horizontalNavigation = true;
		chatForm.setCenterRows(false);
		chatForm.invalidateLayout();
		chatForm.setBackgroundImageId(1005);
		chatForm.setBackgroundImageOffset(11);

		// The font is passed only to formatFitted.
		Font standardFont = ChatTextUtil.getSystemFont();
		if (readOnly && !standalone) {
			// Режим архива: первой строкой выводим заголовок
			int width = DisplayManager.getWidth();
			String titleText = readOnly && !standalone
					? PromptScreen.fitText(this.title, width, 0)
					: PromptScreen.formatFitted(1041, this.title, width, standardFont);
			// The fitted title becomes the first item of the archive form.
			chatForm.addItem(ItemFactory.createLabel(chatForm, titleText, false, false));
		}

		// Формируем SelectionBar для режимов, которые не относятся к "Архиву".
		if (!readOnly || standalone) {
			chatForm.hideOverlays(false);

			int pixelWidth;
			// The EditScreen subclass uses a fixed width of 224 pixels instead of the form's
			// content width.
			if (this.getClass() == EditScreen.class) {
				pixelWidth = 224;
			}
			else {
				pixelWidth = chatForm.getContentWidth();
			}

			// The two constructor calls differ only in their second argument.
			if (standalone) {
				session = new SelectionBar(false, false, address, title, standalone, this, pixelWidth);
			}
			else {
				session = new SelectionBar(false, true, address, title, standalone, this, pixelWidth);
			}
			chatForm.addItem(session);
		}

		openCommand = chatForm.createCommand(1085);
		replyCommand = chatForm.createCommand(1045);
		folderCommand = chatForm.createCommand(1047);
		infoCommand = chatForm.createCommand(1076);
		// Если адрес есть в списке контактов, то не показываем команду "послать сообщение"
		if (host.connection.cache != null) {
			if (host.connection.cache.hasKey(address) == false) {
				sendCommand = chatForm.createItemCommand(1000);
			}
		}
		// В режиме 2 команды "скопировать/переместить" показываем только для адресов вне списка контактов
		if (host.connection.isLoggedIn()) {
			// Outside Yahoo mode copy and move are always created once logged in; in Yahoo mode
			// there must also be a cache that lacks the address.
			if (!NetworkConfig.isYahooSelected() || (NetworkConfig.isYahooSelected() &&
					host.connection != null && host.connection.cache != null && !host.connection.cache.hasKey(address))) {
				copyCommand = chatForm.createItemCommand(1029);
				moveCommand = chatForm.createItemCommand(1054);
			}
		}
		editCommand = chatForm.createItemCommand(105);
		exportCommand = chatForm.createItemCommand(46);
		chatForm.createItemCommand(101);
		deleteCommand = chatForm.createItemCommand(1081);
		deleteAllCommand = chatForm.createItemCommand(109);

		// In standalone mode export is the middle soft command.
		if (standalone) {
			chatForm.setMiddleCommand(exportCommand);
		}
		backCommand = chatForm.createCommand(Strings.getString(39), Strings.getString(1109));

		// The scroll bar takes style 0, the one with arrows.
		chatForm.setScrollBarStyle((short) 0);
		// The form gets a back command only in read-only mode; otherwise backCommand is offered
		// through getCommands.
		if (readOnly) {
			chatForm.setBackCommand(backCommand);
		}

		// Live chat loading; it marks the chat with setActive and clears any pending midlet action
		// before reading the stored lines.
		if (!readOnly || standalone) {
			ChatManager.setActive(address, false);
			ImMidlet.pendingAction = null;
			String[] messages = ChatManager.openChat(address);

			if (!standalone) {
				if (ImMidlet.instance.contactScreen == null) {
					// Создаём главный экран, временно переключив состояние
					int oldState = ImMidlet.screenState;
					// getDisplay runs with state 3 so that it builds the contact screen, and the
					// old state is put back at once; markDirty depends on contactScreen existing
					// after that call.
					ImMidlet.screenState = 3;
					ImMidlet.instance.getDisplay();
					ImMidlet.screenState = oldState;

					ImMidlet.instance.contactScreen.markDirty();
				}
			}

			if (messages != null && messages.length > 0) {
				FormItem lastLine = null;
				for (int i = 0; i < messages.length; i++) {
					char[] chars = messages[i].toCharArray();
					FormItem[] message = NetworkConfig.layoutText(chatForm, chars, false, true, ChatTextUtil.getStandardFont());

					// If the form cannot take this many more items, trimItems makes room for them
					// before they are added.
					if (!chatForm.checkCapacity(message.length)) {
						chatForm.trimItems(message.length);
					}

					chatForm.addItems(message, false);

					if (message.length > 0) {
						lastLine = message[message.length - 1];
					}

					// Counts laid-out lines, not messages: two messages wrapped into 3 and 1
					// lines, plus the spacer, leave appendedCount at 5.
					appendedCount += message.length;
					lastItem = lastLine;
				}
				// The bottom spacer is added only after at least one line was appended, and is
				// counted in appendedCount.
				if (lastLine != null) {
					// Если не standalone, то добавляем отступ снизу
					if (!standalone) {
						FormCanvasItem formCanvasItem = new FormCanvasItem(this, true);
						chatForm.addItem(ItemFactory.createCounter(formCanvasItem.getMinContentHeight()));
						appendedCount++;
					}
					// Focus goes to the last message line, not to the spacer after it.
					chatForm.setCurrentItem(lastLine, false);
				}
				firstLoad = false;	// initial load has been finished
			}
		}

		// From here on, appendMessage adds incoming lines to this screen.
		current = this;

		// History lines from roomStore are not added to appendedCount, so refresh3 leaves them in
		// place.
		if (readOnly) {
			String[] hist = RoomListScreen.roomStore.getValues(address);
			for (int i = 0; i < hist.length; i++) {
				String entry = hist[i];
				char[] chars = entry.toCharArray();
				if (firstLoad) {
					firstLoad = false;
				}
				FormItem[] items = NetworkConfig.layoutText(chatForm, chars, false, true, ChatTextUtil.getStandardFont());
				if (!chatForm.checkCapacity(items.length)) {
					chatForm.trimItems(items.length);
				}
				chatForm.addItems(items, false);
				if (!readOnly) {
					chatForm.setCurrentItem(chatForm.getLastItem(), false);
				}
			}
			// After all history is added, focus moves to the final item.
			chatForm.setCurrentItem(chatForm.getLastItem(), false);
		}
		// A new-text screen gets header text 1003 with an empty value.
		if (newText) {
			chatForm.setHeaderText(1003, "", 0);
		}
	}

	/**
	 * With no current screen, appendMessage still stores lines through renameChat but adds them to
	 * no form.
	 */
	public static void clearCurrent() {
		current = null;
	}

	/**
	 * Reloads the form for the address that syncFromSession has just set, reusing the same form
	 * and bar.
	 */
	public final void refresh3() {
		// appendedCount counts every line appended since the last reset, across this screen and
		// appendMessage; exactly that many lines are removed from the end of the form, so anything
		// appended without raising the counter (such as separators) stays and shifts what gets
		// removed. The bottom spacer is counted too.
		int olen = appendedCount;
		// Удаляем линии, сообщения предыдущей сессии
		if (olen > 0) {
			for (int i = 0; i < olen; i++) {
				chatForm.remove(chatForm.getLastItem());
			}
		}

		appendedCount = 0;
		// The reload starts scrolled to the top.
		chatForm.scrollOffset = 0;

		// Puts the bar back if the removals took it out of the form.
		if ((session != null) && (chatForm.containsItem(session) == false)) {
			chatForm.addItem(session);
		}
		// The draft is loaded for the new address; addCommand saved the old one under the old
		// address.
		if (!readOnly) {
			loadDraft();
		}

		ChatManager.setActive(address, false);
		ImMidlet.pendingAction = null;
		String[] messages = ChatManager.openChat(address);

		if (!standalone) {
			if (ImMidlet.instance.contactScreen == null) {
				// Создаём главный экран, временно переключив состояние
				int oldState = ImMidlet.screenState;
				ImMidlet.screenState = 3;
				ImMidlet.instance.getDisplay();
				ImMidlet.screenState = oldState;

				ImMidlet.instance.contactScreen.markDirty();
			}
		}

		if (messages != null && messages.length > 0) {
			FormItem lastLine = null;
			for (int i = 0; i < messages.length; i++) {
				char[] chars = messages[i].toCharArray();
				FormItem[] message = NetworkConfig.layoutText(chatForm, chars, false, true, ChatTextUtil.getStandardFont());

				if (!chatForm.checkCapacity(message.length)) {
					chatForm.trimItems(message.length);
				}

				// Если последняя строка - только префикс сообщения, отрезаем её
				FormItem it;
				// A new chat turn begins with one of the four prefixes that appendMessage writes
				// ("> ", ">>", "< ", "<<"), so a last line holding only such a prefix is a bare
				// prefix left by the previous append and is cut off before the next message is
				// added. A label's text starts with the space createLabel puts before it.
				if ((it = chatForm.getLastItem()) instanceof ItemFactory) {
					String lineText = ((ItemFactory) it).getText().substring(1);
					if (lineText.equals("> ") || lineText.equals(">>") || lineText.equals("< ") || lineText.equals("<<")) {
						// The bare prefix item is not kept as the end of the form: its nextItem,
						// or the form's first item if there is none, becomes the last item, so the
						// next message is added in its place.
						if (it.nextItem != null) {
							chatForm.setLastItem(it.nextItem);
						} else {
							chatForm.setLastItem(chatForm.getFirstItem());
						}
					}
				}

				chatForm.addItems(message, false);

				if (message.length > 0) {
					lastLine = message[message.length - 1];
				}

				appendedCount += message.length;
				lastItem = lastLine;
			}
			if (lastLine != null) {
				// Если не standalone, то добавляем отступ снизу
				if (!standalone) {
					FormCanvasItem formCanvasItem = new FormCanvasItem(this, true);
					chatForm.addItem(ItemFactory.createCounter(formCanvasItem.getMinContentHeight()));
					appendedCount++;
				}
				// Unlike the constructor, focus is set with setFocusedItem.
				chatForm.setFocusedItem(lastLine);
			}
			firstLoad = false;	// initial load has been finished
		} else {
			// With no stored messages lastItem is cleared and firstLoad is left unchanged, so
			// export stays hidden if nothing was ever loaded.
			lastItem = null;
		}
	}

	// Клавиши с кодами -3 и -4 переключают выбранный чат в полосе выбора
	public void removeCommands(FormItem item) {
		// Acts only when the current screen is active; the raw key code tells moveSelection which
		// way to move, and syncFromSession reloads the chat only if the selected key changed.
		if ((chatForm.getLastKey() == -3 || chatForm.getLastKey() == -4) && current.active) {
			System.currentTimeMillis();
			session.moveSelection(chatForm.getLastKey());
			session.updateIcon();
			syncFromSession();
			session.notifyListener();
		}
	}

	/**
	 * Compares commands by identity and handles at most one per call; any command not matched
	 * below saves the draft.
	 */
	public void addCommand(Command c, FormItem item, MenuScreen form) {
		// Sends the typed text: it echoes it locally as type 1, sends it with the protocol setting
		// 101 as sender, and then refreshes the screen even if the text was empty.
		if (c == openCommand || c == List.SELECT_COMMAND) {
			String text = getText();
			if (text.length() > 0) {
				String proto = NetworkConfig.getStringSetting((short) 101);
				// In AIM mode the local echo shows setting 140 as the name, while the network call
				// below always uses setting 101.
				if (NetworkConfig.isAimSelected()) {
					appendMessage(address, NetworkConfig.getStringSetting((short) 140), text, (short) 1);
				} else {
					appendMessage(address, proto, text, (short) 1);
				}
				host.connection.sendNickChange(proto, address, text, "text/plain", null, 3);

				// Hook for subclasses after sending; it does nothing here.
				onEnter();
				// Sending makes export available in getCommands.
				firstLoad = false;
				// Если настройка 154 равна 1, возвращаем статус AVAILABLE
				if (NetworkConfig.isAimSelected() && NetworkConfig.getIntSetting((short) 154) == 1) {
					host.connection.sendProfileUpdate("", "AVAILABLE", "", "", null, false, null, false, false, false, 3);
					int ourMood = 0;
					NetworkConfig.setIntSetting((short) 154, ourMood);
					ImMidlet.instance.setPresence(ourMood, null, true, 0, false);
					if (host.contactScreen != null) {
						host.contactScreen.updateHeader();
					}
				}
				// The command list is rebuilt because the sent text and presence changed.
				form.updateCommands(true);
			}
			refresh();
			return;
		}

		if (c == exportCommand) {
			// Export needs at least one stored line; otherwise an error alert is shown and no
			// composer opens.
			if (ChatManager.openChat(address).length < 1) {
				PromptScreen.showTimedAlert(null, Strings.getString(19), AlertType.ERROR, -2, this);
				return;
			}

			// The composer answers with command 110, which onEvent handles.
			openComposer(host, this, address, title, 110);
			return;
		}

		if (c == copyCommand || c == moveCommand) {
			// Copy becomes action 1 and move becomes action 2 for the BuddyActionScreen.
			int action = (c == copyCommand) ? 1 : 2;
			host.contactScreen.currentDialog = new BuddyActionScreen(host, this, (short) action, address, title, null);
			if (NetworkConfig.isMsnSelected()) {
				if (EditScreen.instance.inputField != null) {
					// In MSN mode focus moves to the EditScreen input field, which gets
					// constraints 131072 for copy and 0 for move.
					if (action == 1) {
						AppContext.setCurrentItem(EditScreen.instance.inputField);
						chatForm.setFocusedItem(null);
						EditScreen.instance.inputField.setConstraints(131072);
					} else if (action == 2) {
						AppContext.setCurrentItem(EditScreen.instance.inputField);
						chatForm.setFocusedItem(null);
						EditScreen.instance.inputField.setConstraints(0);
					}
				}
			}
			host.contactScreen.currentDialog.refresh();
			return;
		}

		if (c == sendCommand) {
			// In MSN mode an empty address needs a confirmation with code 120 first; otherwise
			// code 120 is treated as already confirmed.
			if (NetworkConfig.isMsnSelected() && ChatTextUtil.isEmpty(address)) {
				PromptScreen alert = new PromptScreen(host, this);
				alert.showConfirm(null, Strings.formatString(83, new String[]{address}), false, null, 120, false);
				alert.refresh();
				return;
			}
			onEvent(null, -1, 120, true);
			return;
		}

		if (c == replyCommand) {
			PromptScreen alert = new PromptScreen(host, this);
			Strings.getString(1046);
			// The list's answer comes back as command 112, which onEvent turns into emoticon text.
			alert.showNumberedList(false, 112, true, (short) -1);
			alert.refresh();
			return;
		}

		if (c == folderCommand) {
			String[] list = NetworkConfig.getQuickTexts();
			PromptScreen alert = new PromptScreen(host, this);
			// The chosen quick text comes back as command 111; the list wraps around at its ends.
			alert.buildChoice(Strings.getString(1048), list, null, 0, false, 111, true, (short) -1, true);
			((MenuScreen) alert.getDisplay()).setWrapAround(true);
			alert.refresh();
			return;
		}

		if (c == infoCommand) {
			String text = getText();
			if (text.length() > 0) {
				// Empty text does nothing; otherwise message 1077 is shown when the text was added
				// and message 78 when it was not.
				if (NetworkConfig.addQuickText(text)) {
					PromptScreen.showMessage(Strings.getString(1077), AlertType.CONFIRMATION, this);
					return;
				}
				PromptScreen.showMessage(Strings.getString(78), AlertType.CONFIRMATION, this);
			}
			return;
		}

		if (c == deleteCommand) {
			PromptScreen alert = new PromptScreen(host, this);
			// The answer comes back as 667 to delete one chat; deleteAllCommand below uses 668 to
			// delete all of them.
			alert.showConfirm(null, Strings.getString(1082), false, Strings.getString(44), 667, false);
			alert.refresh();
			return;
		}

		if (c == deleteAllCommand) {
			PromptScreen alert = new PromptScreen(host, this);
			alert.showConfirm(null, Strings.getString(108), false, Strings.getString(44), 668, false);
			alert.refresh();
			return;
		}

		if (c == editCommand) {
			return;
		}

		// If another form such as a dialog is showing, refresh only brings this screen back; from
		// the chat form the draft is saved, current is cleared and savedArgs is dispatched, in
		// that order.
		if (c == MenuScreen.closeCommand || c == backCommand || c == EditScreen.instance.primaryCommand) {
			if (form != chatForm) {
				refresh();
				return;
			}

			if (!readOnly) {
				saveDraft();
			}
			current = null;
			AppContext.engine.dispatch(savedArgs);

			return;
		}

		if (!readOnly) {
			saveDraft();
		}
	}

	/**
	 * Hands the chat form to the base class as its form.
	 */
	protected void build() {
		form = chatForm;
	}

	/**
	 * Opens the export name prompt only if the room store has strictly more free space than the
	 * chat record needs; for example 500 free against a 500-byte record shows alert 1086 instead.
	 */
	protected static void openComposer(ImMidlet parent, ScreenCallback parentScreen,
									String childId, String title, int commandCode) {

		boolean isEnable = false;
		if (RoomListScreen.roomStore.getFreeSpace() > ChatManager.chatList.getRecordSize(childId)) {
			isEnable = true;
		}
		if (!isEnable) {
			PromptScreen.showTimedAlert(
					null,
					Strings.getString(1086),
					AlertType.ERROR, -2, parentScreen);
			return;
		}
		PromptScreen alert = new PromptScreen(parent, parentScreen);
		String envelope = null;

		// The suggested name comes from the chat title, and the prompt's answer is sent to
		// parentScreen with commandCode.
		envelope = NetworkConfig.makeLogFileName(title);
		alert.showTextEntryWithTitle(Strings.getString(1075), "", envelope,
				Strings.getString(46), 0, 30, false, null, commandCode, false, true, Strings.getString(40));
		alert.refresh();
	}

	/**
	 * Форматирует сообщение, сохраняет его в чате и добавляет на текущий ConversationScreen.
	 */
	public static void appendMessage(String participant, String fromName, String text, short msgType) {
		boolean emptyParticipant = false;
		if (ChatTextUtil.isEmpty(participant)) {
			emptyParticipant = true;
		}
		String before = "";
		String after = "";
		boolean isYourMsg = false;
		// Types 2, 5 and 6 count as own messages; types 1 and 4 are incoming; any other type gets
		// no prefix when flag 112 is on.
		if (msgType == 2 || msgType == 5 || msgType == 6) {
			isYourMsg = true;
		}
		if (NetworkConfig.getFlag((short) 112)) { // Show "<"/">" front text
			if (isYourMsg) {
				if (!NetworkConfig.isMsnSelected()) {
					before = "> ";
				}
				else {
					before = ">>";
				}
			} else if(msgType == 1 || msgType == 4) {
				if (!NetworkConfig.isMsnSelected()) {
					before = "< ";
				} else {
					before = "<<";
				}
			}
		} else { // Don't show "<"/">" front text
			// Without flag 112, only types 1 and 2 get the sender name, as in "Bob: hi".
			if (msgType == 2 || msgType == 1) {
				before = fromName + ": ";
			}
		}
		StringBuffer sb = new StringBuffer();
		ChatTextUtil.appendEmoticonCode(sb, '\ue003', msgType);
		// Types 4, 5 and 6 are added as plain text; all other types go through markupText first.
		if (msgType == 5 || msgType == 6 || msgType == 4) {
			sb.append((new StringBuffer()).append(before).append(text).append(after).toString().toCharArray());
		} else {
			char[] source = (new StringBuffer()).append(before).append(text).append(after).toString().toCharArray();
			sb.append((Object) ChatTextUtil.markupText(source, false));
		}
		String line = sb.toString();
		// The stored line is kept on one line: "hi\nthere" becomes "hi there".
		line = line.replace('\n', ' ');
		if (emptyParticipant == false) {
			// The line is stored even if no screen is open; an empty participant skips the store.
			ChatManager.renameChat(participant, line);
		}
		ConversationScreen screen = ConversationScreen.current;
		if (screen == null) {
			return;
		}

		// Add the message if the currently shown screen belongs to it.
		if (isCurrent(participant) || emptyParticipant) {
			char[] chars = line.toCharArray();
			FormItem[] lastItems = NetworkConfig.layoutText(screen.chatForm, chars, false, true, ChatTextUtil.getStandardFont());
			if (lastItems.length > 0) {
				if (screen.firstLoad) {
					screen.firstLoad = false;
				}
				if (!screen.chatForm.checkCapacity(lastItems.length)) {
					screen.chatForm.trimItems(lastItems.length);
				}
				screen.chatForm.addItems(lastItems, false);
				FormItem last = lastItems[lastItems.length - 1];
				// Focus follows the new line only while an EditScreen exists and its returnToMain
				// returns false.
				if ((EditScreen.instance != null) && (EditScreen.instance.returnToMain() == false)) {
					screen.chatForm.setCurrentItem(last, false);
				}

				// Counted so that refresh3 removes these lines when the chat switches.
				appendedCount += lastItems.length;
				lastItem = last;
				// Once a message for the remembered key arrives, the remembered key is cleared;
				// delete handling in onEvent treats a null savedKey as the plain case.
				if (session != null && session.savedKey != null && session.savedKey.compareTo(participant) == 0) {
					session.savedKey = null;
				}
			} else {
				// A line that laid out to no items clears lastItem.
				lastItem = null;
			}
		}

		// Обновляем дисплей
		if (ImMidlet.instance.contactScreen != null) {
			ImMidlet.instance.contactScreen.markDirty();
		}
	}

	/**
	 * True only when a current screen exists and its address matches by equals.
	 */
	public static boolean isCurrent(String address) {
		ConversationScreen screen = ConversationScreen.current;
		if ((screen != null) && (screen.address.equals(address))) {
			return true;
		}
		return false;
	}
	/**
	 * Set address to the value of the new selection on the selection bar
	 * and reload the chat if it changed.
	 */
	protected void syncFromSession()
	{
		// Compares by reference, then updates address and title before refresh3 so that the reload
		// and the draft use the new chat.
		if (address != session.getKey()) {
			address = session.getKey();
			title = session.getCurrentLabel();
			refresh3();
		}
	}

	/**
	 * Receives dialog answers by command code: 112 emoticon, 111 quick text, 110 export name, 667
	 * delete, 668 delete all, 120 buddy action.
	 */
	public void onEvent(String text, int id, int command, boolean select) {
		int mode = getMode();
		if ((command == 112) && (select == true)) {
			insertText(ChatTextUtil.getEmoticonText(id), mode);
			// In mode 0 commands are rebuilt because the inserted text can change which ones
			// apply.
			if (mode == 0) {
				chatForm.updateCommands(true);
			}
			return;
		}

		if ((command == 111) && (select == true)) {
			insertText((new StringBuffer()).append(text).append(" ").toString(), mode);
			if (mode == 0) {
				chatForm.updateCommands(true);
			}
			return;
		}

		if (command == 110) {
			if ((select == true) && (text != null)) {
				// A confirmed name creates the export in roomStore; a cancel or empty answer shows
				// the chat form again.
				ChatManager.createChat(address, text, this, RoomListScreen.roomStore);
				return;
			}
			AppContext.engine.showScreen(chatForm);
			return;
		}

		if (command == 667) {
			if (select == true) {
				// Current is cleared before any removal, so appendMessage no longer adds to this
				// screen.
				ConversationScreen.current = null;
				// With no remembered key the chat is removed through addContact, or through
				// selectChat in standalone mode; if the key equals this address that step is
				// skipped, and any other key removes through addContact.
				if ((session.savedKey == null) || (address.compareTo(session.savedKey) == 0)) {
					if (session.savedKey == null) {
						if (!standalone) {
							if (host.contactScreen != null) {
								host.contactScreen.addContact(address);
							}
						} else {
							ChatManager.selectChat(address);
						}
					}
				} else if (host.contactScreen != null) {
					host.contactScreen.addContact(address);
				}
				// A bar with one item means the deleted chat was the last, so the alert returns to
				// savedArgs.
				if (session.getItemCount() - 1 == 0) {
					// Show confirmation msg
					PromptScreen.showDataAlert(null, Strings.getString(9), AlertType.CONFIRMATION, 1500, this, savedArgs);
					return;
				} else {
					if (standalone) {
						// In standalone mode the first remaining chat opens, shown under its
						// cached label when a cache exists.
						String[] addrs = ChatManager.chatList.getNames();
						// Открываем первый чат из списка
						if (addrs.length > 0) {
							String address = addrs[0];
							address = ChatManager.stripPrefix(address);
							String room = address;
							if ((host.connection != null) && (host.connection.cache != null)) {
								room = host.connection.cache.getLabel(address);
							}
							AppContext.engine.dispatch(AppContext.packFormRequest(address, room, true, true, true, AppContext.packFlagRequest(true)));
						}
					} else {
						// The bar reselects from the start, and syncFromSession reloads whatever
						// chat is then selected.
						session.setKey(address, true);
						session.moveSelection(0);
						session.updateIcon();
						session.syncItemCounts();
						syncFromSession();
						PromptScreen.showDataAlert(null, Strings.getString(9), AlertType.CONFIRMATION, 1500, this, AppContext.packBackRequest());
					}
					return;
				}
			}
			// A cancelled delete reshows the form in standalone mode; otherwise control falls
			// through to returnToMain.
			if (standalone) {
				AppContext.engine.showScreen(chatForm);
				return;
			}

		} else if (command == 668) {
			if (select == true) {
				// Remove every chat
				String[] addrs = ChatManager.chatList.getNames();
				if (addrs != null) {
					for (int i = 0; i < addrs.length; i++) {
						// Every stored name is stripped of its prefix and removed the same way as
						// a single delete.
						String key = ChatManager.stripPrefix(addrs[i]);

						if (!standalone) {
							if (host.contactScreen != null) {
								host.contactScreen.addContact(key);
							}
						} else {
							ChatManager.selectChat(key);
						}
					}
				}
				// Show confirmation msg
				PromptScreen.showDataAlert(null, Strings.getString(107), AlertType.CONFIRMATION, 1500, this, savedArgs);
				return;
			}
			if (standalone) {
				AppContext.engine.showScreen(chatForm);
				return;
			}

		} else {
			// Codes other than those above are ignored; for 120 a confirmation opens
			// BuddyActionScreen with action 4 and a cancel returns to the main screen.
			if (command != 120) {
				return;
			}
			if (select == true) {
				BuddyActionScreen screen = new BuddyActionScreen(host, this, (short) 4, address, title, null);
				screen.refresh();
				return;
			}
		}
		returnToMain();
	}

	/**
	 * Вернуться на главный экран
	 */
	private void returnToMain() {
		// An existing EditScreen is preferred over the host display.
		if (EditScreen.instance != null) {
			EditScreen.instance.refresh();
			return;
		}
		if (host != null) {
			AppContext.engine.showScreen(host.getDisplay());
		}
	}

	public final Command[] getCommands(FormItem item, MenuScreen form) {
		// Items of kind 13 get no commands.
		if (item.getKind() == 13) {
			return new Command[0];
		}

		boolean inActiveContactList = false;
		boolean inBuddyList = false;
		int rosterSetting = NetworkConfig.getIntSetting((short) 106);
		boolean showCopyCM = false;
		// Without a cache, copy and move are never shown and the address counts as neither blocked
		// nor listed.
		if (host.connection.cache != null) {
			inActiveContactList = host.connection.cache.isBlocked(address);
			inBuddyList = host.connection.cache.hasKey(address);
			showCopyCM = true;
			// With roster setting 2, a listed address hides copy and move.
			if ((2 == rosterSetting) && inBuddyList) {
				showCopyCM = false;
			}
		}

		String text;
		if (NetworkConfig.isMsnSelected() && (text = NetworkConfig.getStringSetting((short) 101).toLowerCase()).indexOf("@hotmail.com") == -1
				&& text.indexOf("@msn.com") == -1) {
			text.indexOf("@hotmail-ppe.com");
		}

		Command[] out;
		// Slots are fixed, and a null slot hides that command; copy shows for unblocked addresses
		// and move for blocked ones, export waits until firstLoad is false, and in read-only mode
		// only the two delete commands can appear, and only when standalone.
		out = new Command[]{
				readOnly ? null : ((NetworkConfig.isMsnSelected() && inActiveContactList) ? null : openCommand),
				readOnly ? null : ((inBuddyList ? null : sendCommand)),
				showCopyCM ? (readOnly ? null : (inActiveContactList ? null : copyCommand)) : null,
				showCopyCM ? (readOnly ? null : (inActiveContactList ? moveCommand : null)) : null,
				readOnly ? null : editCommand,
				readOnly ? null : ((NetworkConfig.isMsnSelected() && inActiveContactList) ? null : replyCommand),
				readOnly ? null : folderCommand,
				null,
				readOnly ? null : (firstLoad ? null : exportCommand),
				readOnly ? (standalone ? deleteCommand : null) : deleteCommand,
				standalone ? deleteAllCommand : ((readOnly || !NetworkConfig.isYahooSelected()) ? null : deleteAllCommand),
				readOnly ? null : backCommand,
		};
		return out;
	}

	protected final void saveDraft() {
		// The draft is keyed by address, so each chat keeps its own unsent text.
		ImMidlet.instance.putAttribute(address, getText());
	}

	protected final void loadDraft() {
		String draft = ImMidlet.instance.getAttribute(address);
		// With no stored draft the current text is left as it is.
		if (draft != null) {
			setText(draft);
		}
	}

	/**
	 * Last line added by the most recent load or append, or null when that added nothing.
	 */
	public static FormItem getLastItem() {
		return lastItem;
	}

	protected String getText() {
		return ((ItemFactory) null).getText();
	}

	protected void setText(String text) {
		((ItemFactory) null).setText("");
		((ItemFactory) null).insertString(text, 0);
	}

	protected void insertText(String text, int position) {
		((ItemFactory) null).insertString(text, position);
	}

	/**
	 * Called right after a message is sent.
	 */
	protected void onEnter() {
	}

	/**
	 * Mode 0 makes onEvent rebuild the commands after an insert.
	 */
	protected int getMode() {
		return 0;
	}

	public final boolean isEnabled() {
		return false;
	}

	/**
	 * Drops the entries that begin with '?' or ':'.
	 *
	 * @param addrs entered addresses
	 * @return the given array if nothing was dropped, otherwise the remaining entries
	 */
	public static String[] joinRecipients(String[] addrs) {
		StringBuffer buf = new StringBuffer();
		// seen stays true until the first kept entry, so no ';' comes before it.
		boolean seen = true;
		boolean hasSpecial = false;
		// {"a","?b","c"} gives "a;c", which is split again into the kept entries; if every entry
		// is dropped the result is an empty array.
		for (int i = 0; i < addrs.length; i++) {
			if (addrs[i].startsWith("?") || (addrs[i].startsWith(":"))) {
				hasSpecial = true;
			} else {
				if (!seen) {
					buf.append(';');
				} else {
					seen = false;
				}

				buf.append(addrs[i]);
			}
		}

		ChatTextUtil.splitSemicolon(buf.toString());
		if (!hasSpecial) {
			return addrs;
		}
		if (buf.length() == 0) {
			return new String[0];
		}
		return ChatTextUtil.splitSemicolon(buf.toString());
	}
}
