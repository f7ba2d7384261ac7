/*
 * Builds and runs modal screens on ChatScreen2 panels: choice lists, an emoticon grid, text-entry
 * panels, a status editor, a single check-box confirmation and timed alerts, plus static helpers
 * that lay out panels for other handlers. Each init method sets type, resultCode, chained,
 * closeOnAction and settingId, then assigns screen. Later, onCommand branches on type and either
 * writes a NetworkConfig setting or calls listener.handleResult, then may chain a confirmation
 * alert or show the listener again. Prompts nest: a child prompt's listener is its parent, and the
 * parent's handleResult turns codes 111 to 116 into appending emoticons or quick texts to
 * textField, or editing and deleting stored quick texts. The static pendingIndex carries the
 * chosen quick-text index from the list to the child that edits or deletes it.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Hosts several dialog kinds chosen by type, and reports each outcome to listener.handleResult
 * together with resultCode. Each prompt keeps its own resultCode, so a child prompt's init call
 * leaves the code of the prompt beneath it alone.
 */
public final class Prompt extends BaseScreen {
	private ChatScreen2 form;
	/**
	 * Payload sent to MobileClient.dispatch the first time a type 10 alert receives a command.
	 */
	private Object[] args;
	/**
	 * Set on that first dispatch, so later commands or repeats on the same type 10 alert do not
	 * dispatch args again.
	 */
	private boolean finished = false;
	/**
	 * When true, a completed action shows a CONFIRMATION alert that returns to the listener,
	 * instead of calling listener.show() directly.
	 */
	private boolean chained = false;
	private int resultCode = 0;
	/**
	 * Static, so it is shared by every Prompt. It holds the quick-text index picked in the list
	 * until the child edit or delete prompt finishes.
	 */
	private static int pendingIndex = 0;
	// 0 choice list, 1/4/7 text entry, 2 message, 5 check box, 8 alert, 9 emoticon grid, 10 dispatching alert, 11 list
	private int type = 0;
	private String key;
	/**
	 * When true and chained is false, a completed action calls listener.show() so the user returns
	 * to the screen below.
	 */
	private boolean closeOnAction = true;
	/**
	 * -1 means no backing setting. Otherwise the initial value is read from NetworkConfig, and a
	 * confirmed value is stored there instead of being reported to the listener.
	 */
	private short settingId;
	/**
	 * When true, OK with an empty trimmed text is ignored and the panel stays open.
	 */
	private boolean numeric;
	/**
	 * When true, OK first checks the text with NetworkConfig.isValidAddress and shows an error
	 * alert if the check fails.
	 */
	private boolean validate = false;
	/**
	 * Status choice shown under the editor text field. It stays null unless initEditor builds it,
	 * and onCommand uses its index when it is non-null.
	 */
	private FormItem choiceList;
	private Command okCommand;
	private Command saveCommand;
	/**
	 * Optional second command on the text panel. onCommand treats it like back, so it reports a
	 * cancelled result.
	 */
	private Command extraCommand;
	/**
	 * The history, previous and next commands are created lazily on the first quick-text list that
	 * has items, then reused if this instance is initialized again.
	 */
	private Command historyCommand;
	private Command prevCommand;
	private Command nextCommand;
	private Command moreCommand;
	private Command settingsCommand;
	private FormItem textField;
	private FormItem boolList;
	private FormItem headerItem;
	private FormItem listItem;

	/**
	 * Passes false as the last flag, which initChoice forwards to addMenuItemsFull as
	 * showTopMargin.
	 */
	private void initPrompt(String title, String[] items, short[] values, int selected, boolean chained, int code, boolean closeOnAction, short settingId) {
		initChoice(title, items, values, selected, chained, code, closeOnAction, settingId, false);
	}

	/**
	 * Builds the emoticon grid (type 9). It loads the emoticon tables on first use, because the
	 * header and cells index StringUtil.emoticonNames.
	 */
	public final void initMenu(boolean chained, int code, boolean closeOnAction, short settingId) {
		if (StringUtil.emoticonNames == null) {
			StringUtil.loadEmoticons();
		}

		this.chained = chained;
		resultCode = code;
		this.type = 9;
		this.closeOnAction = closeOnAction;
		this.settingId = settingId;

		// A backing setting overrides initialSelection with the stored index.
		if (this.settingId != -1) {
			initialSelection = NetworkConfig.getIntSetting(this.settingId);
		}

		form = new ChatScreen2(this);
		form.setWrapAround(false);
		// Turns off the form's default focus, so the selectItem call on the first cell below
		// decides where focus starts.
		form.defaultFocus = -1;
		// Header text describes the focused emoticon. getItemCommands rewrites it whenever focus
		// moves to another cell.
		headerItem = FormItem.createLabel(form, new StringBuffer().append("1. ").append(StringUtil.emoticonNames[0]).append(" ").append(StringUtil.getEmoticonHint(0)).toString());
		form.append(headerItem);

		for (int i = 0; i < StringUtil.emoticonCount; i++) {
			Item cell = FormItem.createImageCell(form, 1006, null, i, StringUtil.emoticonCount, false, true, true);
			// The tag holds the cell's index as a string. onCommand parses it back to find the
			// chosen emoticon.
			cell.tag = String.valueOf(i);
			cell.layout = 2;
			if (i == 0) {
				form.selectItem(cell);
			}

			form.append(cell);
		}

		form.addCommand(ChatScreen2.SELECT_COMMAND);
		form.setBackCommand(ChatScreen2.BACK_COMMAND);
		screen = form;
	}

	/**
	 * Builds a choice list (type 0) with a title label and one menu item per entry. The validate
	 * argument becomes addMenuItemsFull's showTopMargin and does not set the validate field.
	 */
	public final void initChoice(String title, String[] items, short[] values, int selected, boolean chained, int code, boolean closeOnAction, short settingId, boolean validate) {
		this.chained = chained;
		this.resultCode = code;
		this.type = 0;
		this.closeOnAction = closeOnAction;
		this.initialSelection = selected;
		this.settingId = settingId;

		// A backing setting overrides the selected argument, so focus starts on the stored index.
		if (this.settingId != -1) {
			this.initialSelection = NetworkConfig.getIntSetting(this.settingId);
		}

		form = new ChatScreen2(this);
		form.setWrapAround(false);
		form.append(FormItem.createLabel(form, title));
		addMenuItemsFull(form, items, values, this.initialSelection, validate);

		form.setBackCommand(backCommand);
		if (items != null && items.length > 0) {
			// Code 111 marks the quick-text list. It gets next, previous and history commands,
			// which onCommand maps to appending, editing (115) and deleting (113) a quick text.
			if (resultCode == 111) {
				if (historyCommand == null) {
					historyCommand = new Command(MessageResources.getMessage(113), 1, 1);
					prevCommand = new Command(MessageResources.getMessage(112), 1, 1);
					nextCommand = new Command(MessageResources.getMessage(115), 4, 1);
				}

				form.addCommand(nextCommand);
				form.addCommand(prevCommand);
				form.addCommand(historyCommand);
			} else {
				// Other lists make SELECT the default command, which onCommand handles in the type
				// 0 branch.
				form.setDefaultCommand(ChatScreen2.SELECT_COMMAND);
			}
		}

		screen = form;
	}

	/**
	 * Builds a message screen (type 2) with OK and Cancel. Cancel is also the back command, so
	 * backing out reports false through the back branch of onCommand.
	 */
	public final void initList(String title, String caption, boolean chained, String key, int code, boolean closeOnAction) {
		this.chained = chained;
		this.resultCode = code;
		this.key = key;
		this.closeOnAction = closeOnAction;
		this.type = 2;
		backCommand = ChatScreen2.CANCEL_COMMAND;
		form = buildForm(title, caption, backCommand, this);

		okCommand = ChatScreen2.OK_COMMAND;
		form.addCommand(okCommand);
		screen = form;
	}

	public final void initEntry(String title, String caption, boolean chained, String key, int code, boolean closeOnAction, String text, boolean vertical) {
		initEntryFull(title, caption, chained, key, code, closeOnAction, text, vertical, false);
	}

	/**
	 * Builds a single check-box confirmation (type 5). OK reports 1 as the index when the box is
	 * ticked and 0 otherwise.
	 */
	public final void initEntryFull(String title, String caption, boolean chained, String key, int code, boolean closeOnAction, String text, boolean vertical, boolean selected) {
		this.chained = chained;
		this.resultCode = code;
		this.key = key;
		this.closeOnAction = closeOnAction;
		this.type = 5;

		okCommand = ChatScreen2.OK_COMMAND;
		ChatScreen2 panel = new ChatScreen2(this);

		if (!StringUtil.isEmpty(title)) {
			panel.append(FormItem.createLabel(panel, title));
		}

		Item[] items;
		if (!StringUtil.isEmpty(caption)) {
			items = FormItem.createWrappedText(panel, caption, StringUtil.getDefaultFont(), false, -1, true, false, false, panel.getContentWidth() - 4, false, false);
			if (items != null) {
				for (int i = 0; i < items.length; i++) {
					panel.append(items[i]);
				}
			}
		}

		int[] is = new int[]{4, 3};
		FormItem.createWrappedText(panel, text, StringUtil.getDefaultFont(), false, -1, true, false, false, panel.getContentWidth() - 4, false, false);
		// The choice group has one entry, labelled with text. It is not selectable as an item, so
		// focusItem below points focus at it.
		boolList = FormItem.createChoiceGroup(panel, null, 2, new String[]{text}, is);
		((Item) boolList).selectable = false;
		boolList.setSelected(0, selected);
		// A spacer of two font heights separates the box from the caption text.
		if (vertical) {
			panel.append(FormItem.createSpacer(panel, StringUtil.getDefaultFont().getHeight() * 2, false));
		}

		panel.append(boolList);
		panel.focusItem(boolList);
		screen = panel;
		panel.addCommand(okCommand);
		panel.setBackCommand(backCommand);
	}

	public final void initAlert(String title, String prompt, String text, String defaultLabel, int minChars, int maxChars, boolean password, String method, int constraints, boolean validate, boolean saveable, String alternateLabel) {
		initAlertFull(title, prompt, text, defaultLabel, minChars, maxChars, password, method, constraints, validate, saveable, alternateLabel, "");
	}

	/**
	 * The saveable argument is stored as numeric, so OK on empty text is ignored. No extra command
	 * or backing setting is passed, so settingId becomes -1.
	 */
	public final void initAlertFull(String title, String prompt, String text, String defaultLabel, int minChars, int maxChars, boolean password, String method, int constraints, boolean validate, boolean saveable, String alternateLabel, String label) {
		this.numeric = saveable;
		this.showAlertPanel(title, prompt, text, defaultLabel, minChars, maxChars, password, method, constraints, validate, (String)null, (short)-1, alternateLabel, label);
	}

	/**
	 * Parameters are stored as they stand: password becomes chained, constraints becomes
	 * resultCode, method becomes key and validate becomes closeOnAction. The panel is built as
	 * type 1.
	 */
	private void showAlertPanel(String title, String prompt, String text, String defaultLabel, int minChars, int maxChars, boolean password, String method, int constraints, boolean validate, String extra, short settingId, String alternateLabel, String label) {
		this.chained = password;
		this.type = 1;
		this.resultCode = constraints;
		this.key = method;
		this.closeOnAction = validate;
		this.settingId = settingId;
		if (text == null) {
			text = "";
		}

		if (prompt == null) {
			prompt = "";
		}

		String value = text;
		// A stored string setting, when present, replaces the supplied text.
		if (this.settingId != -1) {
			String settingValue = NetworkConfig.getStringSetting(this.settingId);
			if (settingValue != null) {
				value = settingValue;
			}
		}

		// The starting value is clipped to maxChars. With maxChars 50, a 60-character value keeps
		// only its first 50 characters.
		if (value.length() > maxChars) {
			value = value.substring(0, maxChars);
		}

		ChatScreen2 panel = new ChatScreen2(this);
		panel.setCentered();
		if (!StringUtil.isEmpty(title)) {
			panel.append(FormItem.createLabel(panel, title));
		}

		// With a non-empty label, the field is an icon text field and the label, converted from
		// markup and prefixed with a glyph, appears as text items below it.
		if (!StringUtil.isEmpty(label)) {
			textField = FormItem.createIconTextField(panel, prompt, value, minChars, maxChars, (short)0);
			panel.append(textField);
			panel.focusItem(textField);
			StringBuffer buffer = new StringBuffer();
			StringUtil.appendGlyph(buffer, '\ue003', (short)0);
			buffer.append((Object) StringUtil.convertMarkup(label.toCharArray(), false));
			panel.appendAll(StringUtil.createTextItems(panel, buffer.toString().toCharArray(), false, false, false, ChatScreen2.TEXT_STYLE), false);
		} else {
			textField = FormItem.createTextField(panel, prompt, value, minChars, maxChars);
			panel.append(textField);
			panel.focusItem(textField);
		}

		// A custom label replaces okCommand with a new command. onCommand compares against this
		// field, so the new command is still treated as OK.
		if (!StringUtil.isEmpty(defaultLabel)) {
			okCommand = panel.createCommand(defaultLabel);
		}

		panel.addCommand(okCommand);
		if (extra != null) {
			saveCommand = panel.createCommand(extra);
			panel.addCommand(saveCommand);
		}

		if (alternateLabel != null) {
			extraCommand = panel.createCommand(alternateLabel);
			panel.addCommand(extraCommand);
		}

		panel.setBackCommand(backCommand);
		screen = panel;
	}

	/**
	 * Builds a spinner frame (type 3) through createForm. A null back command leaves the frame
	 * without a back command.
	 */
	public final void initFrame(String title, String value, Command back, int code, boolean validate) {
		this.chained = false;
		this.resultCode = code;
		this.type = 3;
		this.key = null;
		this.closeOnAction = validate;
		if (back != null) {
			backCommand = back;
		} else {
			backCommand = null;
		}

		screen = createForm(title, value, backCommand, this);
	}

	public final void initStatus(int code, String title, String status) {
		// Opens the status editor in mode 0, which adds the status choice under MSN.
		initEditor(code, title, MessageResources.getMessage(1024), status, 0);
	}

	/**
	 * Status editor (type 7). Mode 0 keeps address validation on and mode 1 turns it off.
	 * closeOnAction and chained are false, so OK only reports the result and the listener decides
	 * where to go next.
	 */
	private void initEditor(int code, String title, String prompt, String value, int mode) {
		this.validate = true;
		int flags = 1;
		// In mode 0 with no network selected, an extra field flag is added.
		if (mode == 0 && NetworkConfig.isNoneSelected()) {
			flags |= 262144;
		}

		// Mode 1 clears all field flags and skips validation.
		if (mode == 1) {
			flags = 0;
			this.validate = false;
		}

		this.numeric = true;
		this.chained = false;
		this.resultCode = code;
		this.type = 7;
		this.key = MessageResources.getMessage(27);
		this.closeOnAction = false;
		this.settingId = -1;

		int maxLength;
		// The length limit is 64 under MSN and 50 otherwise. A 70-character status is cut to 64 or
		// 50 before the field is built.
		if (NetworkConfig.isMsnSelected()) {
			maxLength = 64;
		} else {
			maxLength = 50;
		}

		if (value == null) {
			value = "";
		} else if (value.length() > maxLength) {
			value = value.substring(0, maxLength);
		}

		ChatScreen2 panel = new ChatScreen2(this);
		panel.defaultFocus = -1;
		panel.append(FormItem.createLabel(panel, title));
		textField = FormItem.createTextField(panel, prompt, value, flags, maxLength);
		panel.append(textField);
		// With no network selected, the field's input mode is cycled once before display.
		if (NetworkConfig.isNoneSelected()) {
			textField.cycleInputMode(true);
		}

		// Under MSN in mode 0, a status choice is added. Its starting index comes from setting
		// 123, and a negative stored value falls back to 0.
		if (mode == 0 && NetworkConfig.isMsnSelected()) {
			int[] indices = new int[]{13, 14};
			choiceList = FormItem.createChoiceGroup(panel, null, 1, StringUtil.splitList(MessageResources.getMessage(64)), indices);
			int selected = NetworkConfig.getIntSetting((short)123);
			if (selected < 0) {
				selected = 0;
			}

			choiceList.setSelected(selected, true);
			panel.append(choiceList);
		}

		panel.focusItem(textField);
		screen = panel;
		panel.addCommand(okCommand);
		panel.addCommand(ChatScreen2.CANCEL_COMMAND);
		panel.setBackCommand(backCommand);
		// When the last status choice is already selected, the field label switches to message 69.
		// onItemChanged keeps the label in step after that.
		if (mode == 0 && NetworkConfig.isMsnSelected() && choiceList.getSelectedIndex() == choiceList.getChoiceCount() - 1) {
			textField.label = MessageResources.getMessage(69);
		}
	}

	private void showProgress(String title, String message, short imageId, AlertType alertType, int code, DisplayableSource source) {
		showProgressFull(title, message, imageId, alertType, code, source, false, false);
	}

	/**
	 * Builds a timed alert (type 8) whose listener becomes source. allowBlankMessage picks wrapped
	 * text, which also receives disableOtherProgress, over plain text lines.
	 */
	private void showProgressFull(String title, String message, short imageId, AlertType alertType, int code, DisplayableSource source, boolean disableOtherProgress, boolean allowBlankMessage) {
		type = 8;
		form = new ChatScreen2(this);

		if (title != null) {
			form.append(FormItem.createLabel(form, title));
		}

		if (imageId != -1) {
			form.append(FormItem.createImageItem(form, imageId, "", true));
		}

		if (message != null) {
			if (!allowBlankMessage) {
				form.appendAll(FormItem.createTextLines(form, message, StringUtil.getDefaultFont(), false, false, -1, false, false, false), true);
			} else {
				form.appendAll(FormItem.createWrappedText(form, message, StringUtil.getDefaultFont(), false, -1, true, false, false, form.getContentWidth(), false, disableOtherProgress), true);
			}
		}

		// Only ERROR alerts get an OK command. Any command on a type 8 alert returns to the
		// listener.
		if (alertType == AlertType.ERROR) {
			form.addCommand(ChatScreen2.OK_COMMAND);
		}

		// The timeout is skipped when code is -2, or for an ERROR alert while MSN is selected. For
		// example, alert() passes 1500, so a non-MSN error alert still gets that timeout.
		if (code != -2 && (!NetworkConfig.isMsnSelected() || alertType != AlertType.ERROR)) {
			form.setTimeout(code);
		}

		this.listener = source;
		screen = form;
	}

	/**
	 * New prompts start with the shared OK and Back commands. Init methods may replace them.
	 */
	public Prompt(ImController owner, DisplayableSource source) {
		super(owner, source);
		numeric = false;
		okCommand = ChatScreen2.OK_COMMAND;
		backCommand = ChatScreen2.BACK_COMMAND;
	}

	public final void onShow() {
	}

	/**
	 * Works only after an init that assigns form (menu, choice, list or alert). Text-entry panels
	 * build a local panel and leave form unset.
	 */
	public final void lockForm() {
		form.locked = true;
	}

	/**
	 * First handles the commands shared by all types (settings, more, back and cancel). It then
	 * always runs the type branch below, so a back command can also reach a type branch that
	 * checks only for back.
	 */
	public final void onCommand(Command command, Item item, ChatScreen2 screen) {
		Log.debug(new StringBuffer().append("APP_Prompt.appCommandAction cmd: ").append(command.getCommandType()).append(" ").append(command.getLabel()).toString());

		try {
			Prompt child;
			BaseScreen previous;
			String[] quickText;
			String text;
			if (command == settingsCommand) {
				// Opens the emoticon grid as a child with code 112 and this prompt as listener. A
				// pick comes back through handleResult and is appended to textField.
				child = new Prompt(controller, this);
				previous = child;
				MessageResources.getMessage(1046);
				child.initMenu(false, 112, true, (short)-1);
				previous.show();
			} else if (command == moreCommand) {
				// Opens a locked quick-text list, code 111, built from messages 38 to 47. A
				// selection is appended to this prompt's text field through handleResult.
				quickText = new String[]{MessageResources.getMessage(38), MessageResources.getMessage(39), MessageResources.getMessage(40), MessageResources.getMessage(41), MessageResources.getMessage(42), MessageResources.getMessage(43), MessageResources.getMessage(44), MessageResources.getMessage(45), MessageResources.getMessage(46), MessageResources.getMessage(47)};
				Prompt prompt = new Prompt(controller, this);
				prompt.initPrompt(MessageResources.getMessage(1048), quickText, null, 0, false, 111, true, (short)-1);
				prompt.lockForm();
				prompt.show();
			} else if (command == backCommand || command == extraCommand || command == ChatScreen2.CANCEL_COMMAND) {
				// Code 1 reports the command's label as the text. Every other code reports null.
				// Both report false as the confirmation flag.
				if (resultCode == 1) {
					listener.handleResult(command.getLabel(), 0, resultCode, false);
				} else {
					listener.handleResult((String)null, 0, resultCode, false);
				}

				if (closeOnAction) {
					listener.show();
				}
			}

			if (type == 0 || type == 9) {
				if (command == List.SELECT_COMMAND || command == ChatScreen2.SELECT_COMMAND || command == historyCommand || command == nextCommand || command == prevCommand || command == this.selectCommand) {
					// The focused item is expected to carry a numeric tag set by addMenuItemsFull
					// or initMenu. A missing tag throws, and the catch below only logs and shows
					// this prompt again.
					FormItem selected = (FormItem)form.focusedItem;
					text = selected.getText();
					int selectedIndex = Integer.parseInt(((Item) selected).tag);
					// History and previous are handled on this prompt, not on the listener. They
					// change resultCode to 113 (delete) or 115 (edit) and open the matching child
					// prompt.
					if (command == historyCommand) {
						resultCode = 113;
						handleResult(text, selectedIndex, resultCode, true);
						return;
					}

					if (command == prevCommand) {
						resultCode = 115;
						handleResult(text, selectedIndex, resultCode, true);
						return;
					}

					// With a backing setting, the index is stored and the listener is not called.
					if (settingId != -1) {
						NetworkConfig.setIntSetting(settingId, selectedIndex);
					} else {
						listener.handleResult(text, selectedIndex, resultCode, true);
					}

					// Codes 113, 117 and 118 keep this list on screen after the result is
					// reported.
					if (chained) {
						alert(text, AlertType.CONFIRMATION, listener);
					} else if (closeOnAction && resultCode != 117 && resultCode != 113 && resultCode != 118) {
						listener.show();
					}
				}
			} else if (type == 1 || type == 4 || type == 7) {
				// The save command goes through the same checks as OK, but without a setting it
				// reports index 1 rather than 0.
				if (command == okCommand || command == saveCommand) {
					text = textField.getText().trim();
					int maxChars = textField.maxLength;
					if (validate && !NetworkConfig.isValidAddress(text)) {
						alert(MessageResources.getMessage(1011), AlertType.ERROR, this);
						return;
					}

					// Text longer than the field's limit is ignored with no message.
					if (text.length() > maxChars) {
						return;
					}

					if (numeric && text.length() == 0) {
						return;
					}

					if (settingId != -1) {
						if (settingId == 103 && !text.toLowerCase().startsWith("http://") && !text.toLowerCase().startsWith("https://")) {
							text = new StringBuffer().append("http://").append(text).toString();
						}

						NetworkConfig.setStringSetting(settingId, text);
					} else if (command == okCommand) {
						// Code 115 is the quick-text edit panel. OK stores the edited text at
						// pendingIndex and reports code 116, so the parent list rebuilds. It
						// returns before the chained or close handling.
						if (resultCode == 115) {
							resultCode = 116;
							NetworkConfig.updateQuickText(pendingIndex, text);
							listener.handleResult(text, 0, resultCode, true);
							return;
						}

						// The editor passes the selected status index together with the text.
						if (choiceList != null) {
							listener.handleResult(text, choiceList.getSelectedIndex(), resultCode, true);
						} else {
							listener.handleResult(text, 0, resultCode, true);
						}
					} else {
						listener.handleResult(text, 1, resultCode, true);
					}

					if (chained) {
						alert(key, AlertType.CONFIRMATION, listener);
					} else if (closeOnAction) {
						listener.show();
					}
				}
			} else if (type == 2) {
				// In a delete confirmation, code 113 becomes 114 before the result is reported.
				// Codes 111 and 114 then leave navigation to the listener's handleResult.
				if (command == okCommand || command == List.SELECT_COMMAND) {
					if (resultCode == 113) {
						resultCode = 114;
					}

					listener.handleResult((String)null, 0, resultCode, true);
					if (resultCode != 111 && resultCode != 114) {
						if (chained) {
							alert(key, AlertType.CONFIRMATION, listener);
						} else if (closeOnAction) {
							listener.show();
						}
					}
				}
			} else if (type == 5) {
				if (command == okCommand) {
					int result = 0;
					// The single box is ticked when any index is selected, which gives result 1.
					if (boolList.getSelectedIndex() >= 0) {
						result = 1;
					}

					listener.handleResult((String)null, result, resultCode, true);
					if (chained) {
						alert(key, AlertType.CONFIRMATION, listener);
					} else if (closeOnAction) {
						listener.show();
					}
				}
			} else if (type == 11) {
				// Type 11 reports the list's selected index on OK, or index 0 and false on back or
				// cancel, and does not change screens.
				if (command == okCommand) {
					listener.handleResult((String)null, listItem.getSelectedIndex(), resultCode, true);
				} else if (command == backCommand || command == ChatScreen2.CANCEL_COMMAND) {
					listener.handleResult((String)null, 0, resultCode, false);
				}
			} else if (type == 8) {
				// Any command, including the alert's OK, returns to the listener.
				listener.show();
			} else if (type == 10 && !finished) {
				finished = true;
				form.setTimeout(0);
				MobileClient.instance.dispatch(args);
			}
		} catch (Throwable error) {
			// Any failure while handling a command is logged, and this prompt is shown again.
			Log.error("Prompt::commandAction", error);
			show();
		}

	}

	/**
	 * Keeps the editor field's label in step with the status choice. The last choice uses message
	 * 69 and any other choice uses message 1024.
	 */
	public final void onItemChanged(Item item) {
		if (item == choiceList && item == choiceList) {
			if (choiceList.getSelectedIndex() == choiceList.getChoiceCount() - 1) {
				textField.label = MessageResources.getMessage(69);
			} else {
				textField.label = MessageResources.getMessage(1024);
			}
		}

	}

	/**
	 * In the emoticon grid, moving focus to an image cell (kind 6) rewrites the header for that
	 * emoticon and refreshes the current screen before the normal commands are returned.
	 */
	public final Command[] getItemCommands(Item item, ChatScreen2 screen) {
		if (type == 9) {
			Item current = item;
			String index = "";
			if (item != null && current.kind == 6) {
				int menuIndex = Integer.parseInt(current.tag);
				// Only the first ten cells get a number prefix, which is (index + 1) % 10. Index 0
				// shows "1. " and index 9 shows "0. ".
				if (menuIndex < 10) {
					index = new StringBuffer().append("").append((menuIndex + 1) % 10).append(". ").toString();
				}

				headerItem.setTextInternal(new StringBuffer().append(index).append(StringUtil.emoticonNames[menuIndex]).append(" ").append(StringUtil.getEmoticonHint(menuIndex)).toString());
				Screen currentScreen;
				if ((currentScreen = UiWindowManager.getCurrentScreen()) != null) {
					currentScreen.refresh();
				}
			}
		}

		return super.getItemCommands(item, screen);
	}

	/**
	 * Builds a panel with the title label, the message as text lines and an optional back command,
	 * without a default command.
	 */
	private static ChatScreen2 buildForm(String title, String message, Command backCommand, CommandHandler handler) {
		ChatScreen2 panel = new ChatScreen2(handler);
		panel.append(FormItem.createLabel(panel, title));
		Item[] listItems;
		if ((listItems = FormItem.createTextLines(panel, message, StringUtil.getDefaultFont(), false, true, -1, false, false, false)) != null) {
			panel.appendAll(listItems, true);
		}

		if (backCommand != null) {
			panel.setBackCommand(backCommand);
		}

		return panel;
	}

	public static ChatScreen2 createForm(String title, String message, Command backCommand, CommandHandler handler) {
		ChatScreen2 panel = new ChatScreen2(handler);
		buildRow(panel, title, message, false, backCommand);
		return panel;
	}

	/**
	 * Builds a spinner or text row centred on the canvas. height adds up the fixed items so the
	 * remaining space can be split above and below. emptyItem is only measured and returned, not
	 * appended.
	 */
	public static FormItem[] buildRow(ChatScreen2 panel, String title, String message, boolean once, Command backCommand) {
		FormItem emptyItem;
		int height = (emptyItem = FormItem.createIconItem(panel, (short)0, "")).getHeightOrWidth() + ((FormItem)panel.titleItem).getHeightOrWidth() + ChatScreen2.measure(ChatScreen2.MARGIN);
		FormItem titleItem = FormItem.createLabel(panel, title);
		height += titleItem.getHeightOrWidth();
		panel.append(titleItem);
		int index;
		// Maps setting 106 to a row of the network tables: -1 to 1, 0 to 0, 1 to 2 and 2 to 3. Any
		// other value is used as it stands.
		if ((index = NetworkConfig.getIntSetting((short)106)) == 0) {
			index += 0;
		} else if (index == -1) {
			index += 2;
		} else if (index == 1) {
			++index;
		} else if (index == 2) {
			++index;
		}

		int animationId = NetworkConfig.networkFlags[index];
		int duration = NetworkConfig.networkTimeouts[index];
		// Only the low 16 bits of each table entry are kept. An entry of 0x12345 becomes 0x2345.
		animationId &= 65535;
		duration &= 65535;
		// The style value is 2 for AIM, 1 for Yahoo and 0 otherwise. The animation's fourth
		// argument is 1 only for AIM.
		int networkStyle = NetworkConfig.isAimSelected() ? 2 : (NetworkConfig.isYahooSelected() ? 1 : 0);
		FormItem spinner = FormItem.createAnimation(panel, 1007, animationId, NetworkConfig.isAimSelected() ? 1 : 0, networkStyle, duration, false);
		Image image = StringUtil.getImage(1007);
		Font font = StringUtil.getDefaultFont();
		// Splits the leftover height around the spinner. On a 320-pixel canvas, with 80 pixels of
		// fixed items and a 40-pixel image, each spacer gets 100 pixels.
		int verticalSpace = (UiWindowManager.getCanvasHeight() - height - image.getHeight()) / 2;
		FormItem textItem = null;
		int maxTextWidth = UiWindowManager.getCanvasWidth() - 4;
		// Text-only mode needs setting 28 equal to 1, once set and a non-empty message. The block
		// is centred using its line count, for example 3 lines of a 16-pixel font take 3 × 20 = 60
		// pixels.
		if (NetworkConfig.getIntSetting((short)28) == 1 && once && !StringUtil.isEmpty(message)) {
			textItem = FormItem.createTextBlock(panel, message);
			int messageHeight = textItem.textLines.length * (font.getHeight() + 4);
			int spaceTop = (UiWindowManager.getCanvasHeight() - height - messageHeight) / 2;
			panel.append(FormItem.createSpacer(panel, spaceTop, false));
			panel.append(textItem);
			panel.append(FormItem.createSpacer(panel, spaceTop, false));
		} else {
			panel.setCentered();
			panel.append(FormItem.createSpacer(panel, verticalSpace, false));
			panel.append(spinner);
			// The lower spacer is 2 pixels shorter than the upper one.
			panel.append(FormItem.createSpacer(panel, verticalSpace - 2, false));
			if (!StringUtil.isEmpty(message)) {
				StringBuffer buffer = new StringBuffer();
				StringUtil.appendGlyph(buffer, '\ue003', (short)0);
				buffer.append((Object) StringUtil.convertMarkup(message.toCharArray(), false));
				panel.appendAll(StringUtil.createTextItemsWrapped(panel, buffer.toString().toCharArray(), false, false, ChatScreen2.TEXT_STYLE, maxTextWidth), false);
			}
		}

		if (backCommand != null) {
			panel.setBackCommand(backCommand);
		}

		// In spinner mode, textItem is null in the returned array.
		FormItem[] items = new FormItem[]{spinner, textItem, emptyItem};
		return items;
	}

	/**
	 * Builds a panel with an optional title and markup content prefixed with a glyph. action1 is
	 * added as a command and action2 becomes the back command.
	 */
	public static ChatScreen2 buildPanel(String title, String content, Command action1, Command action2, CommandHandler handler) {
		ChatScreen2 panel = new ChatScreen2(handler);
		if (!StringUtil.isEmpty(title)) {
			panel.append(FormItem.createLabel(panel, title));
		}

		if (content != null) {
			StringBuffer buffer = new StringBuffer();
			StringUtil.appendGlyph(buffer, '\ue003', (short)0);
			buffer.append((Object) StringUtil.convertMarkup(content.toCharArray(), false));
			panel.appendAll(StringUtil.createTextItems(panel, buffer.toString().toCharArray(), false, false, false, ChatScreen2.TEXT_STYLE), false);
		}

		panel.addCommand(action1);
		panel.setBackCommand(action2);
		return panel;
	}

	/**
	 * Uses the same flag and length rules as the mode 0 editor, and strips markup from the clipped
	 * message before building the field.
	 */
	public static Item addTextField(ChatScreen2 panel, String label, String message) {
		int flags = 1;
		if (NetworkConfig.isNoneSelected()) {
			flags |= 262144;
		}

		int maxLength;
		if (NetworkConfig.isMsnSelected()) {
			maxLength = 64;
		} else {
			maxLength = 50;
		}

		if (message == null) {
			message = "";
		} else if (message.length() > maxLength) {
			message = message.substring(0, maxLength);
		}

		return FormItem.createTextField(panel, label, StringUtil.stripMarkup(message), flags, maxLength);
	}

	/**
	 * Returns null unless MSN is selected. An empty currentValue selects the stored index from
	 * setting 123 and focuses the first entry. Otherwise each status equal to currentValue is
	 * selected, and with no match the last entry is selected.
	 */
	public static Item createChoice(ChatScreen2 panel, String currentValue) {
		if (NetworkConfig.isMsnSelected()) {
			String[] statuses = StringUtil.splitList(MessageResources.getMessage(64));
			FormItem choice = FormItem.createChoiceGroup(panel, null, 1, statuses, new int[]{13, 14});
			if (StringUtil.isEmpty(currentValue)) {
				int statusIndex = NetworkConfig.getIntSetting((short)123);
				if (statusIndex < 0) {
					statusIndex = 0;
				}

				choice.setSelected(statusIndex, true);
				choice.focusIndex = 0;
			} else {
				boolean matched = false;

				for (int i = 0; i < statuses.length; i++) {
					if (statuses[i].equals(currentValue)) {
						choice.setSelected(i, true);
						matched = true;
					}
				}

				if (!matched) {
					choice.setSelected(statuses.length - 1, true);
				}
			}

			return choice;
		} else {
			return null;
		}
	}

	public static ChatScreen2 buildDialog(String title, String message, Command action, CommandHandler handler) {
		ChatScreen2 panel = new ChatScreen2(handler);
		panel.append(FormItem.createLabel(panel, title));
		if (message != null) {
			panel.appendAll(FormItem.createTextLines(panel, message, StringUtil.getDefaultFont(), false, true, -1, false, false, false), true);
		}

		panel.addCommand(action);
		return panel;
	}

	/**
	 * A short confirmation or error with no title and a 1500 timeout value, returning to source.
	 */
	public static void alert(String message, AlertType alertType, DisplayableSource source) {
		showAlert((String)null, message, alertType, 1500, source);
	}

	/**
	 * Like alert, but it goes through showProgressFull, which lets disableOtherProgress be passed.
	 * allowBlankMessage is false, so the message is laid out as plain text lines and that flag is
	 * not used in the layout.
	 */
	public static void alertOnce(String message, AlertType alertType, DisplayableSource source, boolean disableOtherProgress) {
		Prompt prompt = new Prompt(ImController.instance2, source);
		BaseScreen previous = prompt;
		prompt.showProgressFull((String)null, message, (short)-1, alertType, 1500, source, disableOtherProgress, false);
		MobileClient.instance.showScreen(previous.getScreenMessage());
	}

	public static void showAlert(String title, String message, AlertType alertType, int code, DisplayableSource source) {
		Prompt prompt = new Prompt(ImController.instance2, source);
		BaseScreen previous = prompt;
		prompt.showProgress(title, message, (short)-1, alertType, code, source);
		MobileClient.instance.showScreen(previous.getScreenMessage());
	}

	/**
	 * Shows a timed alert, then retypes it as 10, so its first command dispatches args rather than
	 * returning to source.
	 */
	public static void showPrompt(String title, String text, AlertType alertType, int code, DisplayableSource source, Object[] args) {
		Prompt prompt = new Prompt(ImController.instance2, source);
		prompt.showProgress(title, text, (short)-1, alertType, code, source);
		prompt.type = 10;
		prompt.args = args;
		prompt.finished = false;
		MobileClient.instance.dispatch(MobileClient.newScreenMessage(prompt));
	}

	/**
	 * Builds the same alert as showAlert but returns it for the caller to display.
	 */
	public static DisplayableSource createAlert(String title, String message, AlertType alertType, int code, DisplayableSource source) {
		Prompt prompt = new Prompt(ImController.instance2, source);
		prompt.showProgress(title, message, (short)-1, alertType, code, source);
		return prompt;
	}

	public static DisplayableSource createPrompt(String title, String text, AlertType alertType, int code, DisplayableSource source, Object[] args) {
		Prompt prompt = new Prompt(ImController.instance2, source);
		prompt.showProgress(title, text, (short)-1, alertType, code, source);
		prompt.type = 10;
		prompt.args = args;
		prompt.finished = false;
		return prompt;
	}

	/**
	 * Creates a titled menu with no icons and focus on the first option, using action as the back
	 * command.
	 */
	public static ChatScreen2 createMenu(String title, String[] options, Command action, CommandHandler handler) {
		return createMenuFull(title, options, (short[])null, action, handler);
	}

	private static ChatScreen2 createMenuFull(String title, String[] options, short[] optionIds, Command action, CommandHandler handler) {
		ChatScreen2 panel = new ChatScreen2(handler);
		panel.append(FormItem.createLabel(panel, title));
		addMenuItems(panel, options, optionIds, 0);
		panel.setBackCommand(action);
		return panel;
	}

	private static void addMenuItems(ChatScreen2 panel, String[] options, short[] optionIds, int selectedIndex) {
		addMenuItemsFull(panel, options, optionIds, selectedIndex, false);
	}

	/**
	 * A null options array adds nothing, and an empty one adds a notice with message 36. When
	 * optionIds is given, it needs at least as many entries as options.
	 */
	private static void addMenuItemsFull(ChatScreen2 panel, String[] options, short[] optionIds, int selectedIndex, boolean showTopMargin) {
		if (options != null) {
			int itemCount = options.length;
			if (itemCount == 0) {
				panel.append(FormItem.createNotice(panel, MessageResources.getMessage(36), true, (short)1));
			} else {
				for (int i = 0; i < options.length; i++) {
					Item menuItem;
					if (optionIds != null) {
						menuItem = FormItem.createIconMenuItem(panel, options[i], optionIds[i]);
					} else {
						menuItem = FormItem.createMenuItem(panel, options[i], showTopMargin);
					}

					// The index tag is what onCommand parses to report the chosen entry.
					menuItem.tag = String.valueOf(i);
					panel.append(menuItem);
					if (selectedIndex == i) {
						panel.focusItem(menuItem);
					}
				}
			}

		}
	}

	/**
	 * Truncates text to fit maxWidth minus minWidth pixels in the default font.
	 */
	public static String fitText(String text, int maxWidth, int minWidth) {
		Font font = StringUtil.getDefaultFont();
		return ChatScreen2.truncate(font, text, maxWidth - minWidth);
	}

	private static String fitTextFont(String text, int maxWidth, int minWidth, Font font) {
		return ChatScreen2.truncate(font, text, maxWidth - minWidth);
	}

	/**
	 * The space left for value is maxWidth minus the template's width without its "%1"
	 * placeholder. With maxWidth 200, a 80-pixel template and a 12-pixel "%1", the value is
	 * truncated to 132 pixels.
	 */
	public static String formatTemplate(int templateId, String value, int maxWidth, Font font) {
		int width = font.stringWidth(MessageResources.getMessage(templateId)) - font.stringWidth("%1");
		String fitted = fitTextFont(value, maxWidth, width, font);
		return MessageResources.formatMessage(templateId, new String[]{fitted});
	}

	/**
	 * Receives the results of child prompts whose listener is this prompt. Only confirmed results
	 * act, and each code chooses a step in the emoticon or quick-text flow.
	 */
	public final void handleResult(String text, int selectedIndex, int code, boolean confirmed) {
		if (code == 112 && confirmed) {
			String shortcut = null;
			// Index 0 maps straight to emoticonCodes[0]. A later index i uses emoticonOrder[i -
			// 1], so index 3 appends the code at emoticonOrder[2], preceded by a space.
			if (selectedIndex == 0) {
				shortcut = new StringBuffer().append(" ").append(StringUtil.emoticonCodes[0]).toString();
			} else if (selectedIndex - 1 < StringUtil.emoticonOrder.length) {
				try {
					shortcut = new StringBuffer().append(" ").append(StringUtil.emoticonCodes[StringUtil.emoticonOrder[selectedIndex - 1]]).toString();
				} catch (ArrayIndexOutOfBoundsException error) {
					Log.error("Failed adding emoticon shortcode to text entry", error);
				}
			}

			if (shortcut != null) {
				textField.setText(new StringBuffer().append(textField.getText()).append(shortcut).toString());
			}
		} else if (code == 111 && confirmed) {
			textField.setText(new StringBuffer().append(textField.getText()).append(text).toString());
		} else {
			Prompt prompt;
			BaseScreen previous;
			String[] quickTexts;
			// Edit request: the picked index is saved in pendingIndex, and an edit panel with code
			// 115 is opened with the current text. Its saveable flag blocks empty text.
			if (code == 115 && confirmed) {
				prompt = new Prompt(controller, this);
				pendingIndex = selectedIndex;
				prompt.initAlert(MessageResources.getMessage(1049), (String)null, text, MessageResources.getMessage(29), 0, 50, false, (String)null, 115, true, true, MessageResources.getMessage(25));
				prompt.show();
			} else if (code == 116 && confirmed) {
				quickTexts = NetworkConfig.getQuickTexts();
				prompt = new Prompt(controller, ChatForm.current);
				prompt.initChoice(MessageResources.getMessage(1048), quickTexts, null, 0, false, 111, true, (short)-1, true);
				prompt.lockForm();
				prompt.show();
			} else if (code == 113 && confirmed) {
				pendingIndex = selectedIndex;
				prompt = new Prompt(controller, this);
				previous = prompt;
				prompt.initList((String)null, MessageResources.formatMessage(1100, new String[]{text}), false, (String)null, 114, true);
				previous.show();
			} else if (code == 114 && confirmed) {
				// After a successful removal, the rebuilt list appears behind a confirmation
				// alert. A failed removal shows message 67 and returns to this prompt.
				if (NetworkConfig.removeQuickText(pendingIndex)) {
					quickTexts = NetworkConfig.getQuickTexts();
					prompt = new Prompt(controller, ChatForm.current);
					prompt.initChoice(MessageResources.getMessage(1048), quickTexts, null, 0, false, 111, true, (short)-1, true);
					prompt.lockForm();
					alert(MessageResources.getMessage(1077), AlertType.CONFIRMATION, prompt);
				} else {
					alert(MessageResources.getMessage(67), AlertType.CONFIRMATION, this);
				}
			}

		}
	}

	/**
	 * Always false for every prompt type.
	 */
	public final boolean allowsBack() {
		return false;
	}
}
