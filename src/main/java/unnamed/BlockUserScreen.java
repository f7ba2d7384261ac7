/*
 * Runs one contact-list operation chosen by the numeric action code: 1 marks a contact blocked, 2
 * unblocks it, 3 removes it, 4 adds one through an entry form, 5 renames it, 6 removes it and
 * optionally blocks it, and 9 adds the given address directly. The constructor prepares the
 * confirmation text, openScreen shows the form or prompt, and onCommit or handleCommand sends the
 * session request with this object as the ResultCallback. onWvResult then applies the server reply
 * to the local contact list and main window and shows the outcome. The address, display name and
 * group fields are rewritten along this path, and two counters hold back the final step until
 * every reply of a multi-request action has arrived.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
* Manages: Block user, Unblock user, Delete user actions
*/
public final class BlockUserScreen extends BaseScreen implements ResultCallback {
    /**
     * Replies still awaited for action 6. onCommit sets it from sendToGroup, plus one when a
     * privacy request is also sent, and each action-6 reply lowers it; while it is above zero no
     * result alert is shown for any action.
     */
    public int pendingCount = 0;
    /**
     * Result text built up across action-6 replies; while it is null, the alert shows the last
     * statusMsg instead.
     */
    private String resultText = null;
    private short action = 0;
    private String address;
    private String displayName = "";
    private String group;
    /**
     * Index of the chosen identity entry for MSN addresses, -1 until it is read; onItemChanged
     * always overwrites it, while handleCommand and onCommit only fill it when it is still
     * negative.
     */
    private int selectedIndex = -1;
    /**
     * Read only by the constructor for action 1, where on AIM it selects message 1108 and is then
     * cleared.
     */
    private boolean skipConfirm = false;
    private static int MAX_MESSAGES = 2;
    /**
     * Prompt texts from the constructor: slot 0 is the question, and slot 1, used only by action
     * 6, is the optional block line.
     */
    private String[] messages = new String[MAX_MESSAGES];
    /**
     * nameField, displayField, identityField and groupChooser exist only after openScreen builds
     * the action-4 form. displayField stays null when flag 118 is set, identityField when MSN is
     * not selected, and groupChooser when there are fewer than two groups.
     */
    private FormItem nameField;
    private FormItem displayField;
    private FormItem identityField;
    private FormItem groupChooser;
    /**
     * Replies still awaited for action 3, taken from sendToGroup's return value; only the last one
     * removes the contact.
     */
    private int pendingCount2;
    /**
     * Optional follow-up data. Element 3 must be an Object[], which is dispatched on leaving the
     * add form or handed to the final confirmation prompt.
     */
    private Object[] extraParams;

    /**
     * Same as the six-argument form, but it also keeps extra, which is set only after the
     * delegated constructor has built the messages.
     */
    public BlockUserScreen(ImController app, DisplayableSource source, short action, String address, String displayName, String group, Object[] extra) {
        this(app, source, action, address, displayName, group);
        this.extraParams = extra;
    }

    public BlockUserScreen(ImController app, DisplayableSource source, short action, String address, String displayName, String group) {
        this(app, source, action, address, displayName, group, false);
    }

    /**
     * Main constructor. It stores the arguments and picks the prompt text for the action; actions
     * 4 and 5 get none because they use their own forms.
     */
    public BlockUserScreen(ImController app, DisplayableSource source, short action, String address,
                           String displayName, String group, boolean skipConfirm) {
        super(app, source);
        this.action = action;
        this.address = address;
        this.displayName = displayName;
        this.group = group;
        this.skipConfirm = skipConfirm;
        // The display name is shortened to the canvas width before it becomes the single message
        // argument.
        String[] args = new String[] {Prompt.fitText(displayName, UiWindowManager.getCanvasWidth(), 0)};
        if (action == 1) {
            // On AIM with skipConfirm, message 1108 gets the raw address twice instead of the
            // fitted name.
            if (NetworkConfig.isAimSelected() && this.skipConfirm) {
                messages[0] = MessageResources.getMessage(1108, new String[]{address, address});
                this.skipConfirm = false;
            } else {
                messages[0] = MessageResources.getMessage(1052, args);
            }
        }
        if (action == 2) {
            messages[0] = MessageResources.getMessage(1053, args);
        }
        if (action == 3) {
            messages[0] = MessageResources.getMessage(1023, args);
        }
        if (action == 9) {
            messages[0] = MessageResources.getMessage(71, args);
        }
        if (action == 6) {
            messages[0] = MessageResources.getMessage(1023, args);
            // When the address is already blocked the second line is null, so no second line is
            // passed to the prompt.
            messages[1] = app.session.contactList.isBlocked(address) ? null : MessageResources.getMessage(70);
        }
    }

    /**
     * Handles commands from the add form. Only OK, while action is 4 and the item is a FormItem,
     * performs the add. Any other command leaves the form, either by dispatching extraParams[3] or
     * by showing the owner again.
     */
    public final void handleCommand(Command command, Item item, ChatScreen2 form) {
        if (command == ChatScreen2.okCmd && action == 4
                && item != null && item instanceof FormItem) {
            String text = nameField.getText().trim();
            // Input is trimmed and normalized. An empty result falls to the error alert with
            // message 1011, and nothing is sent.
            String name = StringUtil.normalize(text);
            if (name.length() != 0) {
                address = NetworkConfig.normalizeUser(name);
                // On AIM an address that is already blocked is refused with a dialog, and no
                // request is made.
                if (NetworkConfig.isAimSelected() && app.session.contactList.isBlocked(address)) {
                    String title = MessageResources.getMessage(49);
                    String msg = MessageResources.getMessage(62);
                    MobileClient.instance.showScreen((AppScreen) Prompt.buildDialog(msg, title, ChatScreen2.okCmd, this));
                    return;
                }

                // With flag 118 set there is no display-name field, so the name is derived: null
                // on MSN (filled later from the reply by findDisplayName), otherwise the user part
                // or the whole address depending on flag 120. Without the flag, the typed name is
                // used, or the address if the typed name is empty.
                if (NetworkConfig.getFlag((short) 118)) {
                    if (NetworkConfig.isMsnSelected()) {
                        displayName = null;
                    } else {
                        if (NetworkConfig.getFlag((short) 120)) {
                            displayName = NetworkConfig.getUserPart(address);
                        } else {
                            displayName = address;
                        }
                    }
                } else {
                    String displayAddr = displayField.getText().trim();
                    if (!StringUtil.isEmpty(displayAddr)) {
                        displayName = displayAddr;
                    } else {
                        displayName = address;
                    }
                }
                if (NetworkConfig.isMsnSelected()) {
                    // The identity choice is read only if onItemChanged has not already stored it.
                    if (selectedIndex < 0) {
                        selectedIndex = identityField.getSelectedIndex();
                    }
                    // A non-empty provider label replaces the typed domain: the address becomes
                    // the user part of the typed name plus that label. An empty label leaves the
                    // normalized address as it is.
                    if (NetworkConfig.getProviderLabel(selectedIndex).length() > 0) {
                        address = NetworkConfig.getUserPart(name);
                    }
                    address = address + NetworkConfig.getProviderLabel(selectedIndex);
                }

                if (groupChooser != null) {
                    group = groupChooser.getLabelAt(groupChooser.getSelectedIndex());
                }

                // Same cross-network rewrite as in onWvResult, so the request and the later local
                // update use the same address.
                String domain;
                if (NetworkConfig.isAimSelected()) {
                    domain = NetworkConfig.getDomain(address);
                    if (domain.startsWith("yahoo.")) {
                        // Extract the screen name part and use that as dest
                        address = NetworkConfig.getNameBeforeAt(address);
                    }
                } else if (NetworkConfig.isYahooSelected()) {
                    domain = NetworkConfig.getDomain(address);
                    if (domain.startsWith("aol.com") || domain.startsWith("aim.com")) {
                        // Extract the screen name part and use that as dest
                        address = NetworkConfig.getNameBeforeAt(address);
                    }
                }

                // An address already in the list is rejected with message 1013.
                if (app.session.contactList.isContact(address)) {
                    Prompt.showPrompt(null, MessageResources.getMessage(1013), AlertType.ERROR, 0, this,
                            MobileClient.newScreenMessage(this));
                    return;
                } else {
                    // An address emptied by the rewrite falls back to the display name.
                    if (address.length() == 0) {
                        address = displayName;
                    }
                    // The wait form is put up first, then addNickname is sent; its reply is
                    // handled by the action-4 branch of onWvResult.
                    MobileClient.instance.showScreen((AppScreen) Prompt.createForm(null, MessageResources.getMessage(1038), ChatScreen2.backCmd, this));
                    app.session.addNickname(group, displayName, address, 0, this);
                }
            } else {
                Prompt.alert(MessageResources.getMessage(1011), AlertType.ERROR, this);
            }
        } else {
            if (extraParams != null) {
                MobileClient.instance.dispatch((Object[]) extraParams[3]);
            } else {
                owner.show();
            }
        }
    }

    public final void onShow() {
    }

    /**
     * Starts the action. A full contact list stops actions 9 and 4 with message 1010. Action 4
     * builds the add form, action 5 opens a rename prompt, and every other action gets a
     * confirmation prompt whose answer arrives in onCommit.
     */
    public final void openScreen() {
        if (action == 9 && app.session.contactList.isListFull()) {
            Prompt.alert(MessageResources.getMessage(1010), AlertType.ERROR, owner);
        } else if (action == 4) {
            if (app.session.contactList.isListFull()) {
                Prompt.alert(MessageResources.getMessage(1010), AlertType.ERROR, owner);
                return;
            }
            ChatScreen2 form = new ChatScreen2(this);
            form.reset();
            form.setScrollable(false);
            form.append(FormItem.createLabel(form, MessageResources.getMessage(1000)));
            nameField = (FormItem) Prompt.addTextField(form, MessageResources.getMessage(1024), address);
            form.append(nameField);
            if (NetworkConfig.isNoneSelected()) {
                nameField.cycleInputMode(true);
            }

            // The display-name field exists only with flag 118 clear; its label is message 1025 on
            // AIM and 1001 otherwise.
            if (!NetworkConfig.getFlag((short) 118)) {
                displayField = (FormItem) Prompt.addTextField(form,
                        MessageResources.getMessage(NetworkConfig.isAimSelected() ?
                                1025 : 1001), displayName);
                displayField.setFlagsMode(0);
                form.append(displayField);
            }

            String identity = "";
            if (NetworkConfig.isMsnSelected()) {
                int index = address.indexOf("@");
                if (index != -1 && address.length() > 1 && address.length() > index) {
                    identity = address.substring(address.indexOf("@"));
                }
                identityField = (FormItem) Prompt.createChoice(form, identity);
                if (identityField != null) {
                    // When the last identity entry is selected, the name field gets label 69, the
                    // same rule onItemChanged applies.
                    if (identityField.getSelectedIndex() == (identityField.getChoiceCount() - 1)) {
                        nameField.label = MessageResources.getMessage(69);
                    }
                }
                if (identityField != null) {
                    form.append(identityField);
                }
            }

            String[] groups = app.session.contactList.getGroupNames();
            String[] trimmed = new String[groups.length];
            // Names are fitted to canvas width minus icon 13 plus 4 px minus the form's scrollbar
            // width (as BuddyActionScreen does with getScrollBarWidth).
            int viewport = form.getWidth();
            int imgAddition = 4;
            int width;
            width = StringUtil.getImage(13).getWidth();
            width += imgAddition;
            // Example: if image 13 is 16 px wide, width is 20, so on a 240 px canvas with a form
            // width of W each group name is fitted to 220 − W px.
            for (int i = 0; i < groups.length; i++) {
                trimmed[i] = Prompt.fitText(groups[i], UiWindowManager.getCanvasWidth() - width - viewport, 0);
            }

            // A chooser is built only for two or more groups, after the list is passed through
            // StringUtil.filter with the user's screen name.
            if (trimmed.length > 1) {
                groups = StringUtil.filter(trimmed, app.session.getScreenName());
                int defaultIndex = 0;
                // The current group is preselected when it matches an entry exactly, or after
                // fitting to the canvas width minus the icon width. With no match the first entry
                // stays selected, and an empty group takes the first entry's name.
                if (!StringUtil.isEmpty(group)) {
                    for (int i = 0; i < groups.length; i++) {
                        if (groups[i].equals(group) || groups[i].equals(Prompt.fitText(group, UiWindowManager.getCanvasWidth() - width, 0))) {
                            defaultIndex = i;
                            break;
                        }
                    }
                } else {
                    group = groups[0];
                }
                groupChooser = FormItem.createChoice(form,
                        MessageResources.getMessage(1097), 1, groups,
                        new int[]{13, 14});
                groupChooser.setChecked(defaultIndex, true);
                groupChooser.focusIndex = 0;
                form.append(groupChooser);
            } else {
                // With a single group no chooser is shown, and that group's fitted name is used.
                group = trimmed[0];
            }
            // OK submits the form; Cancel and the default Back both take handleCommand's leaving
            // branch.
            form.addCommand(ChatScreen2.okCmd);
            form.addCommand(ChatScreen2.cancelCmd);
            form.setDefaultCommand(ChatScreen2.backCmd);
            form.focus(nameField);
            MobileClient.instance.showScreen((AppScreen) form);

        } else {
            Prompt prompt;
            // Rename prompt prefilled with the contact's current display name; the entered text
            // becomes displayName in onCommit.
            if (action == 5) {
                prompt = new Prompt(app, this);
                String title = MessageResources.getMessage(17);
                String label = MessageResources.getMessage(20);
                String current = app.session.contactList.getDisplayName(address);
                String okText = MessageResources.getMessage(27);
                prompt.initAlert(title, label, current, okText, 0, 20, false, null,
                        0, false, true, MessageResources.getMessage(25));
            } else {
                prompt = new Prompt(app, this);
                String ok = null;
                if (action == 1) {
                    ok = MessageResources.getMessage(1029);
                } else if (action == 3 || action == 6) {
                    ok = MessageResources.getMessage(1017);
                } else if (action == 2) {
                    ok = MessageResources.getMessage(1094);
                }
                // Action 6 uses an entry prompt carrying both messages and command value 3, which
                // onCommit handles in its second branch; the other actions get a plain question.
                if (action == 6) {
                    prompt.initEntry(null, messages[0], false, null, 3, false,
                            messages[1], false);
                } else {
                    prompt.initList(null, messages[0], false, null, 0, false);
                }
            }

            prompt.show();
        }
    }

    /**
     * Applies a server reply. The request must be a WvMessage and the callback object an Integer.
     * Only response code 0 is examined further, and anything not handled ends with finish unless
     * the transport is suspended.
     */
    public final void onWvResult(int responseCode, String responseData, RequestHandle request,
                                 Object callbackObj) {
        WvMessage transactionId = (WvMessage) request;
        int callCode = ((Integer) callbackObj).intValue();
        String statusMsg = "";
        boolean success = false;
        boolean refreshScreen = false;
        if (responseCode == 0) {
            String code = transactionId.getText();
            // Numeric form of the reply code, used for the action-3 and action-4 code checks.
            int codeNumber = StringUtil.parseCode(code, 200);
            Log.log("BlockMgr.WvCallback - code: " + code + ", codeNumber: " + codeNumber);
            // Success is the success test on the code, or code 531 for action 3, which is then
            // handled like a completed removal.
            if (NetworkConfig.isHttpSuccess(code) || (action == 3 && codeNumber == 531)) {
                if (action == 1) {
                    app.session.contactList.setBlocked(address, true);
                    // AIM shows the address in the blocked message; other networks show the stored
                    // display name.
                    String displayName = this.app.session.contactList.getDisplayName(address);
                    if (NetworkConfig.isAimSelected()) {
                        statusMsg = MessageResources.getMessage(1050, new String[]{address});
                    } else {
                        statusMsg = MessageResources.getMessage(1050, new String[]{displayName});
                    }
                    success = true;
                }
                if (action == 2) {
                    app.session.contactList.setBlocked(address, false);
                    String displayName = app.session.contactList.getDisplayName(address);
                    statusMsg = MessageResources.getMessage(1051, new String[]{displayName});
                    success = true;
                }
                // Each action-3 reply sets the message, but only the last awaited reply removes
                // the contact from the main window and the session and marks the list changed.
                // Earlier replies return with no alert.
                if (action == 3) {
                    statusMsg = MessageResources.getMessage(1008, new String[]{address});
                    success = false;
                    pendingCount2--;
                    if (pendingCount2 > 0) {
                        return;
                    }
                    if (app.mainWindow != null) {
                        app.mainWindow.removeItem(address);
                    }
                    app.session.removeGroup(address);
                    app.session.contactList.markDirty();
                }
                // For action 6, call code 680 marks the contact blocked and removes it from the
                // window, and 681 only removes it. Any other value only lowers the counter.
                if (action == 6) {
                    if (resultText == null) {
                        resultText = "";
                    }
                    if (callCode == 680) {
                        app.session.contactList.setBlocked(address, true);
                        statusMsg = MessageResources.getMessage(1050, new String[]{address});
                        if (app.mainWindow != null) {
                            app.mainWindow.removeItem(address);
                        }
                        // The first block message is kept as it is; if text is already present, it
                        // is replaced with combined message 65.
                        if (!StringUtil.isEmpty(resultText)) {
                            resultText = MessageResources.getMessage(65, new String[]{address});
                        } else {
                            resultText = statusMsg;
                        }
                        success = true;
                    } else if (callCode == 681) {
                        if (app.mainWindow != null) {
                            app.mainWindow.removeItem(address);
                        }
                        statusMsg = MessageResources.getMessage(1008, new String[]{address});
                        success = true;
                    }
                    pendingCount--;
                    if (pendingCount > 0) {
                        return;
                    }
                    // Only the last awaited reply removes the group and settles the final text.
                    app.session.removeGroup(address);
                    if (resultText != "") {
                        resultText = MessageResources.getMessage(65, new String[]{address});
                    } else {
                        resultText = statusMsg;
                    }
                }
                // After an add, the address gets the same cross-network rewrite as in
                // handleCommand so that the local entry matches the one requested. It is then
                // filed under the chosen group.
                if (action == 4 || action == 9) {
                    String domain;
                    if (NetworkConfig.isAimSelected()) {
                        domain = NetworkConfig.getDomain(address);
                        if (domain.startsWith("yahoo.")) {
                            // Extract the screen name part and use that as dest
                            address = NetworkConfig.getNameBeforeAt(address);
                        }
                    } else if (NetworkConfig.isYahooSelected()) {
                        domain = NetworkConfig.getDomain(address);
                        if (domain.startsWith("aol.com") || domain.startsWith("aim.com")) {
                            // Extract the screen name part and use that as dest
                            address = NetworkConfig.getNameBeforeAt(address);
                        }
                    }
                    app.session.contactList.addToGroup(address, group);
                    if (NetworkConfig.isAimSelected()) {
                        app.session.contactList.setBlocked(address, false);
                    }
                    // With flag 118 the name comes from the reply's user list, since handleCommand
                    // may have left it null or derived it.
                    if (NetworkConfig.getFlag((short) 118)) {
                        displayName = findDisplayName(transactionId, address);
                    }

                    app.session.contactList.setDisplayName(address, displayName);

                    // Flag 133 asks for this contact's presence alone; otherwise the presence of
                    // every contact is requested.
                    if (NetworkConfig.getFlag((short) 133)) {
                        app.session.sendStatusUpdate(address, null, 0);
                    } else {
                        app.session.requestAllPresence();
                    }
                    statusMsg = MessageResources.getMessage(1004, new String[]{displayName});
                    app.session.contactList.markDirty();
                    success = true;
                    refreshScreen = true;
                }

                if (action == 5) {
                    app.session.contactList.setDisplayName(address, displayName);
                    statusMsg = MessageResources.getMessage(1005, new String[]{displayName});
                    app.session.contactList.markDirty();
                    success = true;
                }

                // Successful actions refresh the contact's row. Only adds pass the group, and a
                // rename also rebuilds the list.
                if (success && app.mainWindow != null) {
                    Log.log("Refreshing parent window");
                    if (refreshScreen) {
                        app.mainWindow.updateItemState(address, group);
                    } else {
                        app.mainWindow.updateItemState(address, null);
                    }
                    if (action == 5) {
                        app.mainWindow.rebuildList();
                    }
                }

                // The result alert waits until no action-6 replies remain and is skipped while the
                // transport is suspended. With extraParams, extraParams[3] is handed to the
                // confirmation prompt. Either way the method returns without finish.
                if (!TransportEngine.suspended && pendingCount <= 0) {
                    if (extraParams != null) {
                        Prompt.showPrompt(null,
                                resultText == null ? statusMsg : resultText,
                                AlertType.CONFIRMATION,
                                1500, owner, (Object[]) extraParams[3]);
                    } else {
                        Prompt.alertOnce(resultText == null ? statusMsg : resultText,
                                AlertType.CONFIRMATION, owner, false);
                    }
                }
                
                return;
            } else {
                if (action == 4) {
                    // A failed add with one of these four codes shows the session's error text for
                    // that code and skips finish; other failures reach finish.
                    if (codeNumber == 754 || codeNumber == 531 || codeNumber == 403 || codeNumber == 500) {
                        if (!TransportEngine.suspended) {
                            Prompt.showPrompt(null,
                                    this.app.session.getErrorMessageForCode(codeNumber, (short) 2),
                                    AlertType.ERROR, 0, this, MobileClient.newRequestMessage(address, address,
                                    MobileClient.newBaseMessage()));
                        }
                        return;
                    }
                }
            }
        }
        if (!TransportEngine.suspended) {
            finish();
        }
    }

    /**
     * Picks a display name for address from the reply's "UN" field. That field is a Vector whose
     * entries are either a String, used as both name and ID, or a Vector of name then ID. Entries
     * are scanned from last to first, and the first whose ID passes sameUser wins; a missing or
     * malformed field leaves the address itself. Example: for entries "ann" and ["Bob","bob1"] and
     * address "bob1", the second entry is checked first and gives "Bob". The result is normalized
     * either way.
     */
    private static String findDisplayName(WvMessage transactionId, String address) {
        String displayName;
        displayName = address;
        try {
            Vector userNames = (Vector) transactionId.getField("UN");
            for (int i = userNames.size(); i != 0; i--) {
                String candidate;
                String candidateId;
                Object obj = userNames.elementAt(i - 1);
                if (obj instanceof String) {
                    candidateId = candidate = (String) obj;
                } else {
                    candidate = (String) ((Vector) obj).elementAt(0);
                    candidateId = (String) ((Vector) obj).elementAt(1);
                }
                if (NetworkConfig.sameUser(candidateId, address)) {
                    displayName = candidate;
                    break;
                }
            }
        } catch (Exception exc) {
        }
        displayName = NetworkConfig.normalizeUser(displayName);
        return displayName;
    }

    /**
     * Receives the prompt answer, and a cancelled prompt returns to the owner. Command 0 confirms
     * actions 1, 2, 3, 5 and 9: each puts up the wait form and sends its request with 679. Command
     * 3 is the action-6 choice. Any other command takes the typed address and opens the rename
     * prompt for it.
     */
    public final void onCommit(String result, int value, int command, boolean ok) {
        if (ok) {
            if (command == 0) {
                if (action == 1) {
                    MobileClient.instance.showScreen((AppScreen) Prompt.createForm(null, MessageResources.getMessage(1038), ChatScreen2.backCmd, this));
                    app.session.setPrivacy(address, 679, this);
                } else if (action == 2) {
                    MobileClient.instance.showScreen((AppScreen) Prompt.createForm(null, MessageResources.getMessage(1038), ChatScreen2.backCmd, this));
                    app.session.clearPrivacy(address, 679, this);
                } else if (action == 3) {
                    MobileClient.instance.showScreen((AppScreen) Prompt.createForm(null, MessageResources.getMessage(1038), ChatScreen2.backCmd, this));
                    // The number of requests sent becomes the count of replies onWvResult waits
                    // for.
                    pendingCount2 = app.session.sendToGroup("", address, 679, this);
                } else if (action == 5) {
                    displayName = result;
                    MobileClient.instance.showScreen((AppScreen) Prompt.createForm(null, MessageResources.getMessage(1038), ChatScreen2.backCmd, this));
                    app.session.addNickname(group, displayName, address, 679, this);
                } else if (action == 9) {
                    MobileClient.instance.showScreen((AppScreen) Prompt.createForm(null, MessageResources.getMessage(1038), ChatScreen2.backCmd, this));
                    // A direct add uses the address as its own display name.
                    app.session.addNickname(group, address, address, 679, this);
                } else if (action == 4) {
                    Log.log("CommitData on ACTION_ADD should never occur in BlockMan");
                } else {
                    this.owner.show();
                }
            } else if (command == 3) {
                MobileClient.instance.showScreen((AppScreen) Prompt.createForm(null, MessageResources.getMessage(1038),
                        ChatScreen2.backCmd, this));
                // Value 1 also blocks. The privacy request adds one more reply to wait for, so one
                // is added to the group count; for example, a return of 2 means 3 replies. Any
                // other value removes without blocking.
                if (value == 1) {
                    app.session.setPrivacy(address, 0, this);
                    pendingCount = app.session.sendToGroup("", address, 680, this);
                    pendingCount++;
                } else {
                    pendingCount = app.session.sendToGroup("", address, 681, this);
                }
            } else {
                // The identity index from the prompt is kept only if none is stored yet.
                if (selectedIndex < 0) {
                    selectedIndex = value;
                }
                address = NetworkConfig.normalizeUser(result);
                Prompt prompt = new Prompt(app, this);
                String current = app.session.contactList.getDisplayName(address);
                prompt.initAlert(MessageResources.getMessage(1000), MessageResources.getMessage(20),
                        current, MessageResources.getMessage(27),
                        0, 20, false, null, 0, false, true,
                        MessageResources.getMessage(25));
                prompt.show();
            }
        } else {
            this.owner.show();
        }
    }

    public final boolean isCancelable() {
        return false;
    }

    public final void onItemChanged(Item item) {
        if (item == identityField) {
            selectedIndex = identityField.getSelectedIndex();
            if (identityField != null && (identityField.getSelectedIndex() == identityField.getChoiceCount() - 1)) {
                nameField.label = MessageResources.getMessage(69);
            } else {
                nameField.label = MessageResources.getMessage(1024);
            }
            if (NetworkConfig.getProviderLabel(selectedIndex).length() > 0) {
                address = NetworkConfig.getUserPart(nameField.getText());
                address = address + NetworkConfig.getProviderLabel(selectedIndex);
                nameField.setTextInternal(address);
            }
        }
    }
}
