/*
 * Drives one contact or group operation, chosen by a numeric mode. It builds the confirmation text
 * or entry screen, sends the matching request through midlet.session with itself as the listener,
 * and applies the server's answer to buddyStore and displayManager. The constructor prepares the
 * question text, and showDialog shows a text screen, or a form in mode 4. The user's reply comes
 * back through onSubmit or handleCommand, which put up a wait screen and start the request.
 * onResult receives each response, updates local state and shows a confirmation or error alert.
 * Modes 3 and 4 also start a 25-second timer whose expiry calls handleFailure, and onResult
 * cancels it before anything else.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * The mode is stored in a static field, so the value given to the most recent constructor controls
 * handleCommand, showDialog and onResult in every instance.
 */
public final class MessageComposer extends BaseScreen implements ActionListener {
    /**
     * Counts the responses still expected from an action-3 removal batch. onResult decrements it
     * and returns early until it reaches zero. In other modes it stays 0, so the final alert is
     * not held back.
     */
    public int   pendingCount  = 0;
    /**
     * Alert text built up in mode 6. Where it is still null when the alert is shown, onResult uses
     * the ok text for the mode instead.
     */
    private String message = null;
    private static short      mode;
    private String address;
    private String displayName = "";
    private String folder;
    private String previousFolder;
    /**
     * -1 means no domain entry has been chosen yet. handleCommand then reads the current index
     * from countField, and the fallback branch of onSubmit takes it from the submitted option.
     */
    private int       selectedIndex        = -1;
    /**
     * Read only by the constructor, where it selects the alternative mode-1 wording and is then
     * cleared.
     */
    private boolean   confirmationRequired = false;
    private static int maxItems            = 2;
    /**
     * Slot 0 holds the question for modes 1, 2, 3, 6 and 9. Slot 1 holds the extra option text for
     * mode 6 and stays null when the contact is already blocked.
     */
    private String[]  messages = new String[maxItems];
    private BaseItem  nameField;
    private BaseItem  recipientField;
    /**
     * Domain choice list on the add form. Selecting its last entry switches nameField to the
     * alternative label.
     */
    private BaseItem  countField;
    private BaseItem  folderField;
    /**
     * Responses still expected for a mode-3 removal. onResult counts it down and only removes the
     * contact locally on the last one.
     */
    private int       remaining;
    /**
     * When non-null, extras[3] must be an Object[]. It is handed to MidletApp.app.restore on
     * leaving and to the success alert, in place of viewHost.back().
     */
    private Object[]  extras;

    /**
     * Created per request in modes 3 and 4. Its task calls handleFailure if no response arrives
     * within 25 seconds.
     */
    private Timer timeoutTimer = null;
    private Command okCommand;

    /**
     * The reference is not cleared, so later calls cancel the same Timer again, which has no
     * further effect on a java.util.Timer.
     */
    private void cancelTimer() {
        if (timeoutTimer != null)
            timeoutTimer.cancel();
    }

    /**
     * Same as the six-argument form, plus the extras array that redirects where the screen returns
     * after success or cancel.
     */
    public MessageComposer(ImMidlet midlet, ViewHost viewHost, short mode, String address, String displayName, String folder, Object[] extras) {
        this(midlet, viewHost, mode, address, displayName, folder);
        this.extras = extras;
    }

    public MessageComposer(ImMidlet midlet, ViewHost viewHost, short mode, String address, String displayName, String folder) {
        this(midlet, viewHost, mode, address, displayName, folder, false);
    }

    /**
     * Prepares the question texts only; no request is sent until the user confirms through
     * onSubmit or handleCommand.
     */
    public MessageComposer(ImMidlet midlet, ViewHost viewHost, short mode, String address, String displayName, String folder, boolean confirmationRequired) {
        super(midlet, viewHost);
        MessageComposer.mode = mode;
        this.address = address;
        this.displayName = displayName;
        this.folder = folder;
        this.confirmationRequired = confirmationRequired;

        // The display name is fitted to the default font, so long names do not overflow the
        // formatted questions below.
        String[] args = new String[]{TextScreen.fitText(displayName, Session.defaultFont(), 0)};

        if (MessageComposer.mode == 1) {
            // In mode 1 with confirmationRequired on the isYahoo network, the question is
            // formatted with the address twice instead of the fitted name.
            if (Settings.isYahoo() && this.confirmationRequired) {
                messages[0] = Strings.getFormattedString(1119, new String[]{this.address, this.address});
                this.confirmationRequired = false;
            } else
                messages[0] = Strings.getFormattedString(1057, args);
        }

        if (MessageComposer.mode == 2) messages[0] = Strings.getFormattedString(1058, args);
        if (MessageComposer.mode == 3) messages[0] = Strings.getFormattedString(1025, args);
        if (MessageComposer.mode == 9) messages[0] = Strings.getFormattedString(92, args);

        if (MessageComposer.mode == 6) {
            messages[0] = Strings.getFormattedString(1025, args);
            // An already blocked contact gets no block option, which leaves slot 1 null for
            // setupQuestionWithOption.
            messages[1] = this.midlet.session.buddyStore.isBlocked(this.address) ? null
                    : Strings.getString(91);
        }
    }

    /**
     * Handles commands from the mode-4 form and from the wait and prompt screens built with this
     * as listener. Only cmdCancel or okCommand in mode 4 with a BaseItem source submits the form;
     * any other cancel or ok leaves via extras or viewHost.back().
     */
    public final void handleCommand(Command command, Item item, ItemListScreen itemListScreen) {
        if (command != ItemListScreen.cmdCancel && command != okCommand) {
            // cmdHelp is the command put on the wait screens below. Pressing it stops the timeout,
            // and in mode 4 leaves the form.
            if (command == ItemListScreen.cmdHelp) {
                cancelTimer();
                if (mode == 4)
                    viewHost.back();
            }
        }
        else if ((mode == 4) && (item != null) && (item instanceof BaseItem)) {
            // The typed name is trimmed, stripped of spaces and normalized before any check.
            // compact is kept because a domain suffix is later applied to it rather than to the
            // normalized address.
            String trimmed = nameField.getText().trim();
            String compact = Misc.removeSpaces(trimmed);
            this.address = Settings.normalizeAddress(compact);
            // A domain that starts with "yahoo." (isYahoo) or "aol.com"/"aim.com" (isAol) is
            // removed, so the stored address carries no home domain.
            if (Settings.isYahoo()) {
                String user = Settings.domainOf(this.address);
                if (user.startsWith("yahoo."))
                    this.address = Settings.stripDomain(this.address);
            }
            else if (Settings.isAol()) {
                String user = Settings.domainOf(this.address);
                if ((user.startsWith("aol.com")) || (user.startsWith("aim.com")))
                    this.address = Settings.stripDomain(this.address);
            }
            // An empty address, or one with nothing left once the domain is stripped, is rejected
            // with an error alert, and the form stays open.
            if (("".equals(this.address)) || ("".equals(Settings.stripDomain(this.address)))) {
                TextScreen.showAlert(Strings.getString(1012), AlertType.ERROR, this);
                return;
            }
            else if (Settings.isYahoo() && midlet.session.buddyStore.isBlocked(this.address)) {
                String promptText = Strings.getString(63);
                String promptTitle = Strings.getString(76);
                TextScreen textScr = TextScreen.createPrompt(promptTitle, promptText, ItemListScreen.cmdCancel, this);
                MidletApp.app.display(textScr);
                return;
            }

            // Picks the display name. With setting 118 it is derived from the address (local part
            // under setting 120), or left empty when a domain is required. Otherwise it comes from
            // the trimmed recipient field, or is empty when that field was never created.
            if (Settings.isEnabled((short) 118))
                if (!Settings.requiresDomain()) {
                    if (Settings.isEnabled((short) 120)) this.displayName = Settings.localPart(this.address);
                    else this.displayName = this.address;
                }
                else
                    this.displayName = "";
            else if (this.recipientField != null) {
                String recipient = this.recipientField.getText();
                if (recipient == null) this.displayName = "";
                else this.displayName = recipient.trim();
            }
            else {
                this.displayName = "";
            }

            // A non-empty suffix for the chosen domain entry replaces the address with the local
            // part of compact. The suffix is then appended; an empty suffix leaves the address as
            // it was.
            if ((Settings.requiresDomain()) || (Settings.appendsDomain())) {
                if (this.selectedIndex < 0) this.selectedIndex = this.countField.getSelectedIndex();
                if (Settings.domainSuffix(this.selectedIndex).length() > 0)
                    this.address = Settings.localPart(compact);
                this.address = (this.address + Settings.domainSuffix(this.selectedIndex));
            }
            // Without a folder choice, folder keeps the value from the constructor or from
            // showDialog.
            if (this.folderField != null) this.folder = this.folderField.getString(this.folderField.getSelectedIndex());
            // A contact already in the buddy store is refused with an error alert, and no request
            // is sent.
            if (midlet.session.buddyStore.contains(this.address)) {
                TextScreen.showAlert(null, Strings.getString(1014), AlertType.ERROR, 0, this, MidletApp.stateFor(this));
                return;
            }
            // Checked again because the domain handling above can reset the address after the
            // first emptiness test.
            if (this.address.length() == 0) {
                TextScreen.showAlert(Strings.getString(1012), AlertType.ERROR, this);
                return;
            }
            // The wait screen is shown before saveBuddy, so its cmdHelp can stop the timeout while
            // the request is pending. Tag 0 reaches onResult as the tag argument.
            TextScreen textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);
            MidletApp.app.display(textScr);
            midlet.session.saveBuddy(this.folder, this.displayName, this.address, 0, this);
            // gives up waiting for the server after 25 seconds
            timeoutTimer = new Timer();
            // The task runs on the Timer's own thread. It cancels the timer and reports failure
            // unless onResult cancels it first.
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    MessageComposer.this.cancelTimer();
                    MessageComposer.this.handleFailure();
                }
            }, 25000L);
            return;
        }
        // Leaving without submitting: a saved state in extras takes priority over viewHost.back().
        if (extras != null) {
            MidletApp.app.restore((Object[]) extras[3]);
            return;
        }
        viewHost.back();
    }

    public final void onShown() {
    }

    /**
     * Shows the screen for the current mode. Every text screen built here reports back through
     * onSubmit, and the mode-4 form reports through handleCommand and onSelectionChanged.
     */
    public final void showDialog() {
        TextScreen textScr;

        // Adding (modes 9 and 4) is refused up front when the buddy store is full.
        if ((mode == 9) && (midlet.session.buddyStore.isFull())) {
            TextScreen.showAlert(Strings.getString(1011), AlertType.ERROR, viewHost);
            return;
        }

        if (mode == 4) {
            if (midlet.session.buddyStore.isFull()) {
                TextScreen.showAlert(Strings.getString(1011), AlertType.ERROR, viewHost);
                return;
            }
            ItemListScreen itemListScreen = new ItemListScreen(this);

            itemListScreen.reset();
            itemListScreen.setTitleVisible(false);

            BaseItem titleItem = BaseItem.createLabel(itemListScreen, Strings.getString(1000));
            itemListScreen.append(titleItem);

            BaseItem spacer = BaseItem.createSpacer(itemListScreen, 5, false);
            itemListScreen.append(spacer);

            // The field's length limit depends on the network: 128 on isYahoo, 64 when a domain is
            // required, otherwise 50.
            int constraints = 1;
            if (Settings.isSensitiveMode()) constraints |= 262144;
            int maxLength;
            if (Settings.isYahoo()) maxLength = 128;
            else if (Settings.requiresDomain()) maxLength = 64;
            else maxLength = 50;
            this.nameField = BaseItem.createTextField(itemListScreen, Strings.getString(1026), this.address, constraints, maxLength, true);
            itemListScreen.append(this.nameField);

            // The recipient name field exists only when setting 118 is off and no domain is
            // appended. handleCommand relies on a null recipientField meaning an empty display
            // name.
            if ((!Settings.isEnabled((short) 118)) && (!Settings.appendsDomain())) {
                this.recipientField = ((BaseItem) TextScreen.createNameField(itemListScreen, Strings.getString(
                        Settings.isYahoo() ? 1027 : 1001), this.displayName));
                this.recipientField.setStyle(0);
                itemListScreen.append(this.recipientField);
            }

            String domain = "";
            if ((Settings.requiresDomain()) || (Settings.appendsDomain())) {
                int atIndex = this.address.indexOf("@");
                if ((atIndex != -1) && (this.address.length() > 1) && (this.address.length() > atIndex)) {
                    domain = this.address.substring(this.address.indexOf("@"));
                }
                this.countField = ((BaseItem) TextScreen.createDomainChoice(itemListScreen, domain));
                // When the last domain entry starts out selected, the name field gets the
                // alternative label, matching what onSelectionChanged does later.
                if ((this.countField != null) &&
                        (this.countField.getSelectedIndex() == this.countField.size() - 1)) {
                    this.nameField.label = Strings.getString(90);
                }
                if (this.countField != null) {
                    itemListScreen.append(this.countField);
                }
                if (this.nameField != null) {
                    // The initial index is recorded here. If its suffix is non-empty, the field
                    // shows only the local part and displays the suffix separately.
                    this.selectedIndex = this.countField.getSelectedIndex();
                    if (Settings.domainSuffix(this.selectedIndex).length() > 0) {
                        this.address = Settings.localPart(this.nameField.getText());
                        this.nameField.setText(this.address);
                        this.nameField.suffix = Settings.domainSuffix(this.selectedIndex);
                    }
                }
            }

            if (Settings.isSensitiveMode()) this.nameField.setSensitive(true);

            String[] groups;
            String[] groupNames;
            // Setting 202 fixes the folder to a configured value, and no folder choice is offered.
            if (Settings.isEnabled((short) 202)) {
                this.folder = Settings.getString((short) 108);
            }
            else {
                groups = midlet.session.buddyStore.getGroups();
                groupNames = new String[groups.length];
                for (int j = 0; j < groups.length; j++) groupNames[j] = groups[j];

                // At least one group is assumed: with a single group it is used directly, and an
                // empty list would throw on index 0.
                if (groupNames.length <= 1) {
                    this.folder = groupNames[0];
                } else {
                    // Default groups are merged in before display. The current folder is
                    // preselected when present, otherwise the first entry is used and becomes the
                    // folder.
                    String[] defaultGroups = midlet.session.defaultGroups();
                    groupNames = Misc.prependAndSort(groupNames,
                            defaultGroups);

                    int selected = 0;
                    if (!Misc.isEmpty(this.folder))
                        for (int j = 0; j < groupNames.length; j++) {
                            if (groupNames[j].equals(this.folder)) {
                                selected = j;
                                break;
                            }
                        }
                    else
                        this.folder = groupNames[0];

                    int[] icons = {13, 14};

                    this.folderField = BaseItem.createChoice(itemListScreen, Strings.getString(1108), 1,
                            groupNames, icons);

                    this.folderField.setSelected(selected, true);
                    this.folderField.offset = 0;
                    itemListScreen.append(this.folderField);
                }
            }

            // handleCommand recognises a form submit by comparing against this command instance.
            this.okCommand = itemListScreen.createCommand(Strings.getString(34), Strings.getString(256));

            itemListScreen.setSelectCommand(this.okCommand);
            itemListScreen.addCommand(ItemListScreen.cmdNext);
            itemListScreen.setFocus(this.nameField);

            MidletApp.app.display(itemListScreen);
            return;
        }if (mode == 5) {
            textScr = new TextScreen(midlet, this);
            textScr.setupInput(Strings.getString(25), Strings.getString(29), midlet.session.buddyStore.getDisplayName(this.address), Strings.getString(41), 0, 20, false, null, 0, false, true, Strings.getString(36));
        }
        else if (mode == 7) {
            textScr = new TextScreen(midlet, this);
            textScr.setupQuestion(Strings.getString(1105), Strings.getFormattedString(1106, new String[]{this.folder}), false, Strings.getString(41), 1, false);
        }
        else if (mode == 8) {
            // A new group is refused when the store already holds the limit from setting 137, or
            // more.
            if (midlet.session.buddyStore.groupCount >= Settings.getInt((short) 137)) {
                TextScreen.showAlert(null, Strings.getString(1109), AlertType.ERROR, 3000, viewHost);
                return;
            }
            textScr = new TextScreen(midlet, this);
            textScr.setupTextEntry(2, Strings.getString(1102), Strings.getString(1103), "", 1);
        }
        else if (mode == 10) {
            textScr = new TextScreen(midlet, this);
            textScr.setupInput(Strings.getString(1120), Strings.getString(1122), this.folder, Strings.getString(41), 0, 20, false, null, 7, false, true, Strings.getString(36));
        }
        else {
            // Modes 1, 2, 3, 6 and 9 ask a yes/no question using the text prepared in the
            // constructor. Mode 6 adds its block option when slot 1 is non-null.
            textScr = new TextScreen(midlet, this);
            String formattedString = null;
            if (mode == 1) formattedString = Strings.getString(1031);
            else if ((mode == 3) || (mode == 6)) formattedString = Strings.getString(1019);
            else if (mode == 2) formattedString = Strings.getString(1099);
            if (mode == 6)
                textScr.setupQuestionWithOption(null, this.messages[0], false, null, 3, false, this.messages[1], false);
            else {
                textScr.setupQuestion(null, this.messages[0], false, null, 0, false);
            }
        }

        textScr.show();
    }

    /**
     * Receives each server response. result 0 with a success status applies the change for the
     * current mode and shows a confirmation. Known error codes for modes 4, 8 and 1 get specific
     * alerts. Anything else goes to handleFailure unless HttpConnectionManager.cancelled is set.
     */
    public final void onResult(int result, String text, MessageSource source, Object tag, Response response) {
        MarkupDocument doc = (MarkupDocument) source;
        // The tag must be an Integer. These callers pass 0, 679 or 680.
        int tagValue = ((Integer) tag).intValue();
        int notifyDisplay = 0;
        int withFolder = 0;
        cancelTimer();
        if (result == 0) {
            String status = doc.getStatus();

            // A status that does not parse becomes 200, which then goes through the same success
            // test as a real status.
            int statusCode = Misc.parseIntOr(status, 200);

            // In mode 3, status 531 counts as success, so the removal still completes locally.
            if ((Settings.isSuccess(status)) || ((mode == 3) && (statusCode == 531))) {
                cancelTimer();

                String ok = "";
                String name;

                if (mode == 1) {
                    midlet.session.buddyStore.setBlocked(this.address, true);
                    name = midlet.session.buddyStore.getDisplayName(this.address);
                    if (Settings.isYahoo())
                        ok = Strings.getFormattedString(1055, new String[]{this.address});
                    else
                        ok = Strings.getFormattedString(1055, new String[]{name});
                    notifyDisplay = 1;
                }
                if (mode == 2) {
                    midlet.session.buddyStore.setBlocked(this.address, false);
                    name = midlet.session.buddyStore.getDisplayName(this.address);
                    ok = Strings.getFormattedString(1056, new String[]{name});
                    notifyDisplay = 1;
                }
                if (mode == 3) {
                    ok = Strings.getFormattedString(1009, new String[]{this.address});
                    notifyDisplay = 0;

                    // With remaining 3 from removeFromAllGroups, the first two responses return
                    // here, and only the third removes the contact locally and saves.
                    this.remaining -= 1;
                    if (this.remaining > 0) return;

                    // The removed contact's folders are returned. On isYahoo they are removed
                    // locally too, but only when displayManager exists.
                    Vector folders = midlet.session.removeContactLocally(this.address);
                    if (midlet.displayManager != null) {
                        midlet.displayManager.removeContact(this.address);
                        if (Settings.isYahoo()) {
                            for (int j = 0; j < folders.size(); j++) {
                                name = (String) folders.elementAt(j);
                                midlet.session.removeGroupLocally(name);
                            }
                        }
                    }
                    midlet.session.buddyStore.save();
                }
                if (mode == 6) {
                    if (this.message == null) this.message = "";

                    // 680 marks the per-group removals sent with the block option, and 679 plain
                    // removals. The block request itself uses tag 0, matches neither, and only
                    // counts down pendingCount.
                    if (tagValue == 680) {
                        midlet.session.buddyStore.setBlocked(this.address, true);
                        ok = Strings.getFormattedString(1055, new String[]{this.address});
                        if (midlet.displayManager != null)
                            midlet.displayManager.removeContact(this.address);
                        if (!Misc.isEmpty(this.message))
                            this.message = Strings.getFormattedString(78, new String[]{this.address});
                        else
                            this.message = ok;
                        notifyDisplay = 1;
                    } else if (tagValue == 679) {
                        if (midlet.displayManager != null)
                            midlet.displayManager.removeContact(this.address);
                        ok = Strings.getFormattedString(1009, new String[]{this.address});
                        notifyDisplay = 1;
                    }

                    // All of the batch's responses must arrive before the contact is removed
                    // locally and the final text is chosen.
                    this.pendingCount -= 1;
                    if (this.pendingCount > 0) return;
                    midlet.session.removeContactLocally(this.address);
                    if (this.message != "")
                        this.message = Strings.getFormattedString(78, new String[]{this.address});
                    else
                        this.message = ok;
                }

                // Adding (modes 4 and 9) stores the contact under the stripped address in the
                // chosen folder. On isYahoo it is also marked unblocked.
                if ((mode == 4) || (mode == 9)) {
                    if (Settings.isYahoo()) {
                        String user = Settings.domainOf(this.address);
                        if (user.startsWith("yahoo."))
                            this.address = Settings.stripDomain(this.address);
                    }
                    else if (Settings.isAol()) {
                        String user = Settings.domainOf(this.address);
                        if ((user.startsWith("aol.com")) || (user.startsWith("aim.com")))
                            this.address = Settings.stripDomain(this.address);
                    }
                    midlet.session.buddyStore.addContact(this.address, this.folder);
                    if (Settings.isYahoo()) midlet.session.buddyStore.setBlocked(this.address, false);

                    // With setting 118 the display name comes from the server's "UN" list in the
                    // response rather than from the form.
                    if (Settings.isEnabled((short) 118))
                        this.displayName = resolveAddress(doc, this.address);
                    midlet.session.buddyStore.setDisplayName(this.address, this.displayName);
                    if (Settings.isEnabled((short) 133))
                        midlet.session.refreshContact(this.address, null, 0);
                    else {
                        midlet.session.refreshAll();
                    }

                    name = Misc.isEmpty(this.displayName) ? this.address : this.displayName;
                    ok = Strings.getFormattedString(1005, new String[]{name});
                    midlet.session.buddyStore.save();
                    notifyDisplay = 1;
                    withFolder = 1;
                }
                if (mode == 5) {
                    midlet.session.buddyStore.setDisplayName(this.address, this.displayName);

                    ok = Strings.getFormattedString(1006, new String[]{this.displayName});

                    midlet.session.buddyStore.save();
                    midlet.session.buddyStore.sort();
                    notifyDisplay = 1;
                }
                if (mode == 8) {
                    midlet.session.addGroupLocally(this.folder);

                    ok = Strings.getFormattedString(1104, new String[]{this.folder});
                }
                if (mode == 7) {
                    ok = Strings.getFormattedString(1107, new String[]{this.folder});

                    midlet.session.removeGroupLocally(this.folder);
                }
                if (mode == 10) {
                    midlet.session.renameGroupLocally(this.previousFolder, this.folder);
                    ok = Strings.getFormattedString(1121, new String[]{this.folder});
                }

                // Add modes insert the contact with its folder into the display. Others update it,
                // with flag 5 and a refresh after a rename.
                if ((notifyDisplay != 0) && (midlet.displayManager != null)) {
                    if (withFolder != 0) midlet.displayManager.addContact(this.address, this.folder);
                    else midlet.displayManager.updateContact(this.address, null, mode == 5 ? (short) 5 : (short) 0);
                    if (mode == 5) midlet.displayManager.refresh();
                }
                // The alert is skipped after a cancelled connection, and while a mode-6 batch
                // still has responses pending.
                if ((!HttpConnectionManager.cancelled) && (this.pendingCount <= 0))
                    if (extras != null)
                        TextScreen.showAlert(null, this.message == null ? ok : this.message,
                                AlertType.CONFIRMATION, 1500, viewHost,
                                (Object[]) (Object[]) extras[3]);
                    else
                        TextScreen.showAlert(this.message == null ? ok : this.message,
                                AlertType.CONFIRMATION, viewHost, false);
                return;
            }if ((mode == 4) && ((statusCode == 754) || (statusCode == 531) || (statusCode == 403))) {
                if (!HttpConnectionManager.cancelled) {
                    ImMidlet current = (ImMidlet) MidletApp.app;
                    ImSession session;
                    if ((current instanceof ImMidlet) && ((session = current.session) != null)
                            && (session.isConnected()) && (this.timeoutTimer != null))
                        this.timeoutTimer.cancel();
                    TextScreen.showAlert(Strings.getString(1012), AlertType.ERROR, this);
                }
                return;
            }if ((mode == 8) && ((statusCode == 753) || (statusCode == 701))) {
                if (!HttpConnectionManager.cancelled) {
                    TextScreen.showAlert(ImSession.errorMessage(statusCode, this.folder, (short) 999), AlertType.ERROR, viewHost);
                }
                return;
            }if ((mode == 1) && (statusCode == 531)) {
                if (!HttpConnectionManager.cancelled)
                    TextScreen.showAlert(midlet.session.errorText(statusCode, (short) 2), AlertType.ERROR, viewHost);
                return;
            }
        }
        // Reached for a non-zero result or an unhandled status. In sensitive mode a 503 gets its
        // own alert instead of the general failure handling.
        if (doc != null) {
            String status = doc.getStatus();

            int statusCode = Misc.parseIntOr(status, 200);

            if ((Settings.isSensitiveMode()) && (statusCode == 503)) {
                TextScreen.showAlert(Strings.getString(1112), AlertType.ERROR, viewHost);
                return;
            }
        }
        if (!HttpConnectionManager.cancelled) handleFailure();
    }

    /**
     * Finds the server's display name for an address in the "UN" list of the response. Each entry
     * is either a String used as both name and address, or a Vector of name then address. A
     * missing list or an unexpected entry type throws inside the try, and the target address
     * itself is returned.
     */
    private static String resolveAddress(MarkupDocument doc, String targetUserName) {
        String result = targetUserName;
        try {
            Vector v = (Vector) doc.get("UN");

            int size = v.size();

            // Scans from the last entry down, so the last match wins. For UN = ["a",
            // ["Bob","bob"]] and target "bob", index 1 is tested first, and "Bob" is normalized
            // and returned if sameAddress matches.
            for (int i = size; i != 0; i--) {
                Object o = v.elementAt(i - 1);
                String otherDisplayName = null;
                String otherUserName = null;

                if ((o instanceof String))
                    otherUserName = otherDisplayName = (String) o;
                else {
                    otherDisplayName = (String) ((Vector) o).elementAt(0);
                    otherUserName = (String) ((Vector) o).elementAt(1);
                }
                if (Settings.sameAddress(otherUserName, targetUserName)) {
                    result = otherDisplayName;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        return Settings.normalizeAddress(result);
    }

    /**
     * Handles a text screen's reply. Declining goes back. Action 0 runs the mode's request;
     * actions 1, 2 and 7 delete, add and rename a group; action 3 removes with an optional block.
     * Any other action takes an address and asks for its display name next.
     */
    public final void onSubmit(String text, int option, int action, boolean confirmed) {
        if (confirmed) {
            if (action == 0) {
                TextScreen textScr;
                if (mode == 1) {
                    textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);
                    MidletApp.app.display(textScr);

                    midlet.session.sendBlock(this.address, 679, this);
                } else if (mode == 2) {
                    textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);

                    MidletApp.app.display(textScr);

                    midlet.session.sendUnblock(this.address, 679, this);
                } else if (mode == 3) {
                    textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);

                    MidletApp.app.display(textScr);
                    // Removing from one folder expects one response. Without a folder, the count
                    // returned by removeFromAllGroups is used, which onResult counts down.
                    if (this.folder != null) {
                        midlet.session.removeBuddy(this.folder, "", this.address, 679, this);
                        this.remaining = 1;
                    } else {
                        this.remaining = midlet.session.removeFromAllGroups("", this.address, 679, this);
                    }

                    this.timeoutTimer = new Timer();
                    this.timeoutTimer.schedule(new TimerTask() {
                        public void run() {
                            MessageComposer.this.cancelTimer();
                            MessageComposer.this.handleFailure();
                        }
                    }, 25000L);
                }
                else if (mode == 5) {
                    this.displayName = text;
                    textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);

                    MidletApp.app.display(textScr);

                    midlet.session.saveBuddy(this.folder, this.displayName, this.address, 679, this);
                } else if (mode == 9) {
                    textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);

                    MidletApp.app.display(textScr);

                    // Mode 9 sends the address as the display name as well.
                    midlet.session.saveBuddy(this.folder, this.address, this.address, 679, this);
                }
                else {
                    // Mode 4 is submitted through handleCommand, so a confirmation here does
                    // nothing.
                    if (mode == 4)
                        return;
                    viewHost.back();
                }
            } else if (action == 2) {
                // An existing group name is refused before any request is made. The same check
                // guards renaming.
                if (midlet.session.buddyStore.hasGroup(text)) {
                    TextScreen.showAlert(Strings.getFormattedString(1110, new String[]{text}), AlertType.ERROR, viewHost);

                    return;
                }

                this.folder = text;
                TextScreen textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);

                MidletApp.app.display(textScr);

                midlet.session.addGroup(this.folder, 679, this);
            } else if (action == 1) {
                TextScreen textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);

                MidletApp.app.display(textScr);

                midlet.session.deleteGroup(this.folder, 679, this);
            } else if (action == 7) {
                if (midlet.session.buddyStore.hasGroup(text)) {
                    TextScreen.showAlert(Strings.getFormattedString(1110, new String[]{text}), AlertType.ERROR, viewHost);

                    return;
                }

                // The old name is kept for renameGroupLocally in onResult. Renaming to the same
                // name sends nothing.
                this.previousFolder = this.folder;
                this.folder = text;
                if (this.previousFolder.equals(this.folder)) return;

                TextScreen textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);

                MidletApp.app.display(textScr);

                midlet.session.renameGroup(this.previousFolder, this.folder, 679, this);
            } else if (action == 3) {
                TextScreen textScr = TextScreen.createMessage(null, Strings.getString(1040), ItemListScreen.cmdHelp, this);

                MidletApp.app.display(textScr);
                // With the block option, pendingCount becomes the number of group removals plus
                // one for the block. For example, two groups give 3, and onResult finishes on the
                // third response.
                if (option == 1) {
                    midlet.session.sendBlock(this.address, 0, this);

                    this.pendingCount = midlet.session.removeFromAllGroups("", this.address, 680, this);

                    this.pendingCount += 1;
                    return;
                }

                if (this.folder != null) {
                    midlet.session.removeBuddy(this.folder, "", this.address, 679, this);
                    this.pendingCount = 1;
                } else {
                    this.pendingCount = midlet.session.removeFromAllGroups("", this.address, 679, this);
                }
            }
            else {
                // The submitted option is used only if no domain index was chosen yet. The
                // normalized address then drives a name input whose confirmation returns here as
                // action 0.
                if (this.selectedIndex < 0) {
                    this.selectedIndex = option;
                }
                this.address = Settings.normalizeAddress(text);
                TextScreen textScr = new TextScreen(midlet, this);
                String displayName = midlet.session.buddyStore.getDisplayName(this.address);

                textScr.setupInput(Strings.getString(1000), Strings.getString(29), displayName, Strings.getString(41), 0, 20, false, null, 0, false, true, Strings.getString(36));

                textScr.show();
            }
        }
        else
            viewHost.back();
    }

    public final boolean allowsEmpty() {
        return false;
    }

    /**
     * Keeps nameField in step with the domain choice: the label switches for the last entry, and a
     * non-empty suffix cuts the typed text to its local part and shows the suffix separately.
     */
    public final void onSelectionChanged(Item item) {
        if (item == this.countField) {
            this.selectedIndex = this.countField.getSelectedIndex();
            if ((this.countField != null) &&
                    (this.selectedIndex == this.countField.size() - 1)) {
                this.nameField.label = Strings.getString(90);
            } else {
                this.nameField.label = Strings.getString(1026);
            }
            if (Settings.domainSuffix(this.selectedIndex).length() > 0) {
                this.address = Settings.localPart(this.nameField.getText());
                this.nameField.setText(this.address);
                this.nameField.suffix = Settings.domainSuffix(this.selectedIndex);
            }
            else {
                this.nameField.suffix = "";
            }
        }
    }
}
