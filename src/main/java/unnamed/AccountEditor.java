/*
 * Runs one account operation, chosen by the numeric mode given to the constructor, as a chain of
 * callbacks that share the fields of one instance. The constructor prepares the prompt text and
 * show() opens either an input form (mode 4) or a dialog. onComplete and handleCommand read the
 * user's answer, show a progress dialog and send the matching mainView request with this object as
 * listener. onResult then updates the session, tells mainMenu, saves and shows the final alert.
 * The counters pendingSends and pendingOps let that last step wait until every response of a
 * multi-request operation has arrived.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class AccountEditor extends BaseScreen {
	/**
	 * Stays null except in mode 6; once set, the final alert shows it instead of the per-response
	 * tooltip.
	 */
	private String resultMessage;
	/**
	 * Set once by the constructor; every callback branches on it, and modes 4 and 9 share the
	 * add-account path in onResult.
	 */
	private short mode;
	private String userName;
	private String serverName;
	private String domain;
	/**
	 * -1 means no domain entry chosen yet; it is set from domainField or from the dialog column
	 * and then used as the index for AppConfig.getAwayMessage.
	 */
	private int selectedIndex;
	/**
	 * When non-null, closing dispatches its fourth element, cast to Object[], through
	 * Application.current instead of showing the screen.
	 */
	private Object[] savedState;
	/**
	 * Mode 6 count of responses still expected, set in onComplete for code 100; each successful
	 * response lowers it, and the final alert waits until it is zero or below.
	 */
	public int pendingOps;
	private ItemFactory nameField;
	private ItemFactory nickField;
	private ItemFactory domainField;
	private ItemFactory protocolChoice;
	/**
	 * Number of verify requests reported by verifyAccount in mode 3; the account is removed only
	 * after the last of them answers.
	 */
	private int pendingSends;
	/**
	 * Size of messages: slot 0 holds the main prompt and slot 1 the optional extra text used only
	 * in mode 6.
	 */
	private static int FIELD_COUNT = 2;
	/**
	 * Set once the duplicate account prompt has been shown in mode 9, so the re-sent close command
	 * goes on to add the account.
	 */
	private boolean duplicateConfirmed;
	private String[] messages;

	/**
	 * Stores the target account and builds the prompt for the dialog modes; modes 4 and 5 leave
	 * messages[0] null because show() builds their own screens.
	 */
	public AccountEditor(App app, EventHandler handler, short mode, String userName,
			String serverName, String domain) {
		super(app, handler);
		this.pendingOps = 0;
		this.resultMessage = null;
		this.mode = 0;
		this.serverName = "";
		this.selectedIndex = -1;
		this.messages = new String[FIELD_COUNT];
		this.mode = mode;
		this.userName = userName;
		this.serverName = serverName;
		this.domain = domain;
		// The server name is cut to the display width and becomes the single format argument of
		// each prompt.
		String[] args = new String[] { Dialog.fitText(serverName, DisplayManager.getWidth(), 0) };

		if (this.mode == 1) {
			this.messages[0] = Messages.getFormattedString(1050, args);
		}
		if (this.mode == 2) {
			this.messages[0] = Messages.getFormattedString(1051, args);
		}
		if (this.mode == 3) {
			this.messages[0] = Messages.getFormattedString(1021, args);
		}
		if (this.mode == 9) {
			this.messages[0] = Messages.getFormattedString(75, args);
		}
		// Modes 3 and 6 share one prompt, but mode 6 also adds a second line only when the session
		// does not yet hold this user name.
		if (this.mode == 6) {
			this.messages[0] = Messages.getFormattedString(1021, args);
			this.messages[1] = this.app.mainView.session.hasAccount(this.userName) ? null
					: Messages.getString(74);
		}
	}

	/**
	 * Only the close command in modes 4 and 9 does work here; any other command or mode, and a
	 * mode 4 close without an ItemFactory item, falls through to the exit step at the end.
	 */
	public final void handleCommand(Command cmd, ScreenContext item, MenuScreen menu) {
		if ((cmd == MenuScreen.closeCommand)) {
			if (this.mode == 4) {
				if ((item != null) && ((item instanceof ItemFactory))) {
					String name = this.nameField.getText().trim();
					// Spaces are trimmed and removed before the check, so a name made only of
					// blanks is rejected with an error alert and the form stays open.
					name = StringUtil.removeSpaces(name);
					if (name.length() == 0) {
						Dialog.alert(Messages.getString(1010), AlertType.ERROR,
								this);
						return;
					}
					if (AppConfig.isSpecialNetwork()) {
						this.userName = name;
						// An existing account prompts a confirmation that sends the close command
						// back to this handler.
						if (this.app.mainView.session.hasAccount(name)) {
							String message = Messages.getString(53);
							String caption = Messages.getString(65);
							DisplayManager.show(Dialog.confirm(caption, message,
									MenuScreen.closeCommand, this));
							return;
						}
					} else {
						this.userName = AppConfig.normalizeUserId(name);
					}
					String nick;
					
					// Chooses the name sent as serverName. With flag 119 it comes from the user
					// id: null on network one, the account name with flag 122, otherwise the id
					// itself. Without flag 119 it is the nick field if non-blank, else the typed
					// name; for example name "bob" and an empty nick give "bob".
					if (AppConfig.getFlag((short) 119)) {
						this.userName = AppConfig.normalizeUserId(name);
						if (AppConfig.isNetworkOne()) {
							this.serverName = null;
						} else if (AppConfig.getFlag((short) 122)) {
							this.serverName = AppConfig.getAccountName(this.userName);
						} else {
							this.serverName = this.userName;
						}
					} else if (!StringUtil.isEmpty(nick = this.nickField
							.getText().trim())) {
						this.serverName = nick;
					} else {
						this.serverName = name;
					}

					// Network one appends the suffix for the chosen domain entry; when that suffix
					// is non-empty, the base is first rebuilt from the typed name. The field's
					// selection is read only if nothing set selectedIndex earlier.
					if (AppConfig.isNetworkOne()) {
						if ((this.selectedIndex < 0) && (this.domainField != null)) {
							this.selectedIndex = this.domainField
									.getSelectedIndex();
						}
						if (AppConfig.getAwayMessage(this.selectedIndex)
								.length() > 0) {
							this.userName = AppConfig.getAccountName(name);
						}
						this.userName = (this.userName + AppConfig
								.getAwayMessage(this.selectedIndex));
					}

					// The protocol choice exists only when the session offers several domains;
					// otherwise domain keeps the value set in show() or passed to the constructor.
					if (this.protocolChoice != null) {
						this.domain = this.protocolChoice
								.getChoiceLabel(this.protocolChoice
										.getSelectedIndex());
					}

					// Ids whose domain starts with "yahoo." (special network) or
					// "aol.com"/"aim.com" (default network) are reduced to AppConfig.getUserPart,
					// so the duplicate check and the request use the short form.
					if (AppConfig.isSpecialNetwork()) {
						String domain = AppConfig.getDomain(this.userName);
						if (domain.startsWith("yahoo.")) {
							this.userName = AppConfig
									.getUserPart(this.userName);
						}
					} else if ((AppConfig.isDefaultNetwork())
							&& ((AppConfig.getDomain(this.userName)
									.startsWith("aol.com")) || (AppConfig
									.getDomain(this.userName)
									.startsWith("aim.com")))) {
						this.userName = AppConfig
								.getUserPart(this.userName);
					}

					// The duplicate check runs on the final name and domain; a match shows an
					// error and sends no request.
					if (this.app.mainView.session.hasDuplicate(this.userName,
							this.domain)) {
						String alertmessage = Messages
								.getString(1012);
						Dialog.alert(alertmessage,
								AlertType.ERROR, this.screen);
						return;
					}
					if (this.userName.equals("")) {
						this.userName = this.serverName;
					}
					// The progress dialog is shown before the request; the response reaches
					// onResult with hint 0.
					DisplayManager.show(Dialog.progress(null,
							Messages.getString(1036), null, this));
					this.app.mainView.addAccount(this.domain,
							this.serverName, this.userName, this, 0, true);
					return;
				}
			} else if (this.mode == 9) {
				String caption;
				if (AppConfig.isSpecialNetwork()) {
					if (!this.duplicateConfirmed
							&& this.app.mainView.session.hasAccount(this.userName)) {
						this.duplicateConfirmed = true;
						String message = Messages.getString(53);
						caption = Messages.getString(65);
						DisplayManager.show(Dialog.confirm(caption, message,
								MenuScreen.closeCommand, this));
						return;
					}
				} else {
					this.userName = AppConfig.normalizeUserId(this.userName);
				}

				if (AppConfig.isNetworkOne()) {
					this.serverName = null;
				} else if (AppConfig.getFlag((short) 122)) {
					this.serverName = AppConfig.getAccountName(this.userName);
				} else {
					this.serverName = this.userName;
				}

				if (this.protocolChoice != null) {
					this.domain = this.protocolChoice
							.getChoiceLabel(this.protocolChoice
									.getSelectedIndex());
				}

				if (AppConfig.isSpecialNetwork()) {
					String domain = AppConfig
							.getDomain(this.userName);
					if (domain.startsWith("yahoo.")) {
						this.userName = AppConfig
								.getUserPart(this.userName);
					}
				} else if ((AppConfig.isDefaultNetwork())
						&& ((AppConfig.getDomain(this.userName)
								.startsWith("aol.com")) || (AppConfig
								.getDomain(this.userName)
								.startsWith("aim.com")))) {
					this.userName = AppConfig
							.getUserPart(this.userName);
				}

				if (this.app.mainView.session.hasDuplicate(this.userName,
						this.domain)) {
					String alertmessage = Messages.getString(1012);
					Dialog.alert(alertmessage, AlertType.ERROR,
							this.screen);
					return;
				}
				if (this.userName.equals("")) {
					this.userName = this.serverName;
				}
				DisplayManager.show(Dialog.progress(null,
						Messages.getString(1036), null, this));
				this.app.mainView.addAccount(this.domain, this.serverName,
						this.userName, this, 0, true);
				return;
			}
		}
		// Exit step for every path that sends no request.
		if (this.savedState != null) {
			Application.current
					.dispatch((Object[]) this.savedState[3]);
		} else {
			this.screen.show();
		}
	}

	public final void onShown() {
	}

	/**
	 * Modes 4 and 9 refuse to start while the session is busy and show an error alert instead.
	 */
	public final void show() {
		if ((this.mode == 9)
				&& (this.app.mainView.session.isBusy())) {
			String alertmessage = Messages
					.getString(1009);
			Dialog.alert(alertmessage, AlertType.ERROR, this.screen);
			return;
		}
		if (this.mode == 4) {
			if (this.app.mainView.session.isBusy()) {
				String alertmessage = Messages
						.getString(1009);
				Dialog.alert(alertmessage, AlertType.ERROR, this.screen);
				return;
			}
			MenuScreen screen = new MenuScreen(this);
			screen.resetIcon();
			screen.setCenterItems(false);

			screen.addItem(ItemFactory.createLabel(screen, Messages.getString(1000)));

			this.nameField = (ItemFactory) Dialog.createInput(screen,
					Messages.getString(1022), this.userName);
			screen.addItem(this.nameField);
			// On network three the name field asks for focus.
			if (AppConfig.isNetworkThree()) {
				this.nameField
						.setNeedsFocus(true);
			}

			// The nick field exists only when flag 119 is off, the same case in which
			// handleCommand reads it.
			if (!AppConfig.getFlag((short) 119)) {
				this.nickField = (ItemFactory) Dialog.createInput(screen,
						Messages
								.getString(AppConfig.isSpecialNetwork() ? 1023
										: 1001),
						this.serverName);
				this.nickField.highlightColor = 0;
				screen.addItem(this.nickField);
			}
			String domain = "";
			if (AppConfig.isNetworkOne()) {
				if ((this.userName.length() > 1)
						&& (this.userName.indexOf("@") >= 0)) {
					domain = this.userName.substring(this.userName
							.indexOf("@"));
				}
				this.domainField = (ItemFactory) Dialog
						.createDomainField(screen, domain);
				// When the domain field starts on its last entry, the name field gets an extra
				// hint.
				if ((this.domainField != null)
						&& (this.domainField.getSelectedIndex() == this.domainField
								.getSize() - 1)) {
					this.nameField.hint = Messages.getString(73);
				}

				if (this.domainField != null) {
					screen.addItem(this.domainField);
				}
			}

			// With several domains, the list excludes the one mainView has selected and the entry
			// equal to this.domain is preselected, index 0 if none matches; with exactly one, that
			// one becomes domain.
			String[] domains = this.app.mainView.session.getDomains();
			if (domains.length > 1) {
				String sel_domain = this.app.mainView.getSelectedDomain();
				String[] names = StringUtil.sortedExcept(domains, sel_domain);
				int index = 0;
				if (!(StringUtil.isEmpty(this.domain))) {
					for (int i = 0; i < names.length; i++) {
						if (!(names[i].equals(this.domain))) {
							continue;
						}

						index = i;
						break;
					}
				}

				int[] ids = { 7424, 7680 };
				this.protocolChoice = ItemFactory.createChoice(screen,
						Messages.getString(1094), 1, names, ids);
				this.protocolChoice.select(index, true);
				screen.addItem(this.protocolChoice);
			} else {
				this.domain = domains[0];
			}

			screen.addCommand(MenuScreen.closeCommand);
			screen.setDefaultCommand(MenuScreen.menuCommand);
			screen.setSelected(this.nameField);
			DisplayManager.show(screen);
			return;
		}
		// Mode 5 opens an entry dialog prefilled with the account's display name; the edited text
		// comes back as result in onComplete.
		if (this.mode == 5) {
			Dialog confirm = new Dialog(this.app, this);
			confirm.open(Messages.getString(23), Messages
					.getString(27), this.app.mainView.session.getDisplayName(this.userName),
					Messages.getString(32), 0, 20, false, null, 0, false,
					true);
			confirm.show();
			return;
		}
		Dialog dialog = new Dialog(this.app, this);
		String caption = null;
		if (this.mode == 1) {
			caption = Messages.getString(1027);
		} else if ((this.mode == 3) || (this.mode == 6)) {
			caption = Messages.getString(1016);
		} else if (this.mode == 2) {
			caption = Messages.getString(1091);
		}

		// Only mode 6 passes code 100 and the second message, which makes onComplete take its
		// enable-and-verify branch.
		if (this.mode == 6) {
			dialog.open(null, this.messages[0], false, null, 100,
					false, this.messages[1]);
		} else {
			dialog.open(null, this.messages[0], false, null, 0, false);
		}
		dialog.show();
	}

	/**
	 * hint must be an Integer, the last int given with the request: 0 for enable and add requests,
	 * 1 for the verify requests started by code 100.
	 */
	public final void onResult(int status, String reason, Message msg,
			Object hint) throws Exception {
		Element root = (Element) msg;

		String tooltip = "";
		boolean showAlert = false;
		int user = ((Integer) hint).intValue();
		boolean handled_duplicate = false;

		if (status == 0) {
			String response;
			// The first string of the response is the status code; non-numeric text counts as 200.
			// In mode 3, code 531 is also treated as success.
			int error = StringUtil.parseIntOr(response = root.getFirstString(), 200);
			if (AppConfig.isSuccessCode(response)
					|| ((this.mode == 3) && (error == 531))) {
				if (this.mode == 1) {
					this.app.mainView.session.setEnabled(this.userName, true);
					String name = this.app.mainView.session
							.getDisplayName(this.userName);
					String[] args = new String[] { name };
					tooltip = Messages.getFormattedString(1048, args);
					showAlert = true;
				}
				if (this.mode == 2) {					
					this.app.mainView.session.setEnabled(this.userName, false);
					String name = this.app.mainView.session
							.getDisplayName(this.userName);
					tooltip = Messages.getFormattedString(1049,
							new String[] { name });
					showAlert = true;
				}

				if (this.mode == 3) {
					String[] args = new String[] { this.userName };
					tooltip = Messages.getFormattedString(1007, args);
					showAlert = false;
					// Each verify response lowers pendingSends; only the last one removes the
					// account, tells mainMenu and saves.
					if (--this.pendingSends > 0) {
						return;
					}
					if (this.app.mainMenu != null) {
						this.app.mainMenu
								.onAccountRemoved(this.userName);
					}

					this.app.mainView.removeAccount(this.userName);
					this.app.mainView.session.save();
				}

				if (this.mode == 6) {
					if (this.resultMessage == null) {
						this.resultMessage = "";
					}
					// user 0 is the enable response and user 1 a verify response; both count
					// against pendingOps.
					if (user == 0) {
						this.app.mainView.session.setEnabled(this.userName, true);
						tooltip = Messages.getFormattedString(1048,
								new String[] { this.userName });
						if (this.resultMessage != "") {
							this.resultMessage = Messages
									.getFormattedString(67,
											new String[] { this.userName });
						} else {
							this.resultMessage = tooltip;
						}
						showAlert = true;
					} else if (user == 1) {
						if (this.app.mainMenu != null) {
							this.app.mainMenu
									.onAccountRemoved(this.userName);
						}
						tooltip = Messages.getFormattedString(1007,
								new String[] { this.userName });
						showAlert = true;
					}

					// wait until every pending request has answered
					if (--this.pendingOps > 0) {
						return;
					}

					// Reached only after the last pending response; the account is then removed
					// and resultMessage fixed for the final alert.
					this.app.mainView.removeAccount(this.userName);
					if (this.resultMessage != "") {
						this.resultMessage = Messages.getFormattedString(67,
								new String[] { this.userName });
					} else {
						this.resultMessage = tooltip;
					}
				}

				// After a successful add, the name is shortened as in handleCommand so the stored
				// account matches the requested one, then stored, updated, connected or listed
				// again, and saved.
				if ((this.mode == 4) || (this.mode == 9)) {
					if (AppConfig.isSpecialNetwork()) {
						String domain = AppConfig
								.getDomain(this.userName);
						if (domain.startsWith("yahoo.")) {
							this.userName = AppConfig
									.getUserPart(this.userName);
						}
					} else if ((AppConfig.isDefaultNetwork())
							&& ((AppConfig.getDomain(this.userName)
									.startsWith("aol.com")) || (AppConfig
									.getDomain(this.userName)
									.startsWith("aim.com")))) {
						this.userName = AppConfig
								.getUserPart(this.userName);
					}
					this.app.mainView.session.storeAccount(
							this.userName, this.domain);
					if (AppConfig.isSpecialNetwork()) {
						this.app.mainView.session.setEnabled(
								this.userName, false);
					}

					// With flag 119 the server name is taken from the response's "UN" list instead
					// of the one sent.
					if (AppConfig.getFlag((short) 119)) {
						this.serverName = lookupServerName(root,
								this.userName);
					}
					this.app.mainView.session.updateAccount(this.userName,
							this.serverName);

					if (AppConfig.getFlag((short) 135)) {
						this.app.mainView.connectAccount(this.userName,
								(String[]) null,
								(ItemListener) null, 0, false);
									} else {
					this.app.mainView.refreshAccounts();
					}

					String[] args = new String[] { this.serverName };
					tooltip = Messages.getFormattedString(1004, args);	
					this.app.mainView.session.save();
					showAlert = true;
					// Makes onAccountAdded below receive the domain; other modes pass null.
					handled_duplicate = true;
				}

				if (this.mode == 5) {
					this.app.mainView.session.updateAccount(this.userName,
							this.serverName);
					tooltip = Messages.getFormattedString(1005,
							new String[] { this.serverName });
					this.app.mainView.session.save();
					showAlert = true;
				}

				if (showAlert && this.app.mainMenu != null) {
					if (handled_duplicate) {
						this.app.mainMenu.onAccountAdded(this.userName,
								this.domain);
					} else {
						this.app.mainMenu.onAccountAdded(this.userName,
								null);
					}
					if (this.mode == 5) {
						this.app.mainMenu.refreshMenu();
					}
				}

				// The alert waits until the request queue is idle and no mode 6 responses remain.
				if ((!RequestQueue.busy) && (this.pendingOps <= 0)) {
					Dialog.alert(this.resultMessage == null ? tooltip
							: this.resultMessage,
							AlertType.CONFIRMATION, this.screen);
				}
				return;
			}
			// For mode 4, codes 754, 531 and 403 get the matching error text from mainView; other
			// failures refresh the screen.
			if ((this.mode == 4)
					&& ((error == 754) || (error == 531) || (error == 403))) {
				if (!RequestQueue.busy) {
					Dialog.alert(this.app.mainView.getErrorMessage(error,
							(short) 2), AlertType.ERROR,
							this.screen);
				}
				return;
			}

		}

		// Failed status, or a failure code not handled above, refreshes the screen only when the
		// queue is idle.
		if (!RequestQueue.busy) {
			refresh();
			return;
		}
	}

	// Looks up the name paired with the given user in the response's "UN" list.
	private static String lookupServerName(Element elem, String name) {
		String nick;
		String buddy;
		String result = buddy = name;
		try {
			Vector buddies;
			// Walks the list from its end, so the last matching entry wins. A String entry is both
			// nick and user, a Vector entry holds nick then user. For ["a", ["Bobby","bob"]] and
			// name "bob", the first check finds "Bobby". Any exception, such as a missing
			// property, leaves the given name.
			int index = (buddies = (Vector) elem.getProperty("UN")).size();
			while (index != 0) {
				Object obj;
				if ((obj = buddies.elementAt(index - 1)) instanceof String) {
					nick = buddy = (String) obj;
				} else {
					nick = (String) ((Vector) obj).elementAt(0);
					buddy = (String) ((Vector) obj).elementAt(1);
				}

				if (!AppConfig.equalsUser(buddy, name)) {
					index--;
				} else {
					result = nick;
					break;
				}
			}
		} catch (Exception ignored) {
		}
		// Both the found nick and the fallback name are normalized before returning.
		result = AppConfig.normalizeUserId(result);
		return result;
	}

	/**
	 * ok false returns to the screen. Code 0 sends the request for the current mode, code 100
	 * comes from the mode 6 dialog, and any other code treats result as a typed user name.
	 */
	public final void onComplete(String result, int col, int code, boolean ok) {
		if (ok) {
			if (code == 0) {
				if (this.mode == 1) {
					DisplayManager.show(Dialog.progress(null,
							Messages.getString(1036), null, this));
					this.app.mainView.enableAccount(this.userName, this, 0,
							true);
					return;
				}

				else if (this.mode == 2) {
					DisplayManager.show(Dialog.progress(null,
							Messages.getString(1036), null, this));
					this.app.mainView.disableAccount(this.userName, this, 0,
							true);
					return;
				}

				else if (this.mode == 3) {
					DisplayManager.show(Dialog.progress(null,
							Messages.getString(1036), null, this));
					this.pendingSends = this.app.mainView.verifyAccount("",
							this.userName, this, 0, true);
					return;
				}

				else if (this.mode == 5) {
					// Mode 5 takes the edited text as the new server name and re-sends the add
					// request with it.
					this.serverName = result;
					DisplayManager.show(Dialog.progress(null,
							Messages.getString(1036), null, this));
					this.app.mainView.addAccount(this.domain,
							this.serverName, this.userName, this, 0, true);
					return;
				}

				else if (this.mode == 9) {
					DisplayManager.show(Dialog.progress(null,
							Messages.getString(1036), null, this));
					this.app.mainView.addAccount(this.domain,
							this.userName, this.userName, this, 0, true);
					return;
				}

				if (this.mode == 4) {
					return;
				}
				this.screen.show();

				return;
			}
			if (code == 100) {
				DisplayManager.show(Dialog.progress(null,
						Messages.getString(1036), null, this));
				// Column 1 also enables the account, so one more response is expected on top of
				// the verify count returned by verifyAccount.
				if (col == 1) {
					this.app.mainView.enableAccount(this.userName, this, 0,
							true);
					this.pendingOps = this.app.mainView.verifyAccount("",
							this.userName, this, 1, true);
					this.pendingOps += 1;
				} else {
					this.pendingOps = this.app.mainView.verifyAccount("",
							this.userName, this, 1, true);
				}
				return;
			}

			// The first column seen here is kept as the domain index unless one was already
			// chosen.
			if (this.selectedIndex < 0) {
				this.selectedIndex = col;
			}
			this.userName = AppConfig.normalizeUserId(result);
			Dialog dialog = new Dialog(this.app, this);
			String name = this.app.mainView.session
					.getDisplayName(this.userName);
			dialog.open(Messages.getString(1000), Messages
					.getString(27), name, Messages.getString(32), 0,
					20, false, null, 0, false, true);
			dialog.show();
			return;
		}

		this.screen.show();
	}

	/**
	 * Picking a domain entry with a non-empty suffix rewrites the name field as the account name
	 * plus that suffix; entries with an empty suffix leave the field unchanged.
	 */
	public final void onFieldChanged(ScreenContext item) {
		if (item == this.domainField) {
			this.selectedIndex = this.domainField.getSelectedIndex();
			if (AppConfig.getAwayMessage(this.selectedIndex)
					.length() > 0) {
				this.userName = AppConfig.getAccountName(this.nameField.getText());
				this.userName = (this.userName + AppConfig
						.getAwayMessage(this.selectedIndex));
				this.nameField.setText(this.userName);
			}
		}
	}
}
