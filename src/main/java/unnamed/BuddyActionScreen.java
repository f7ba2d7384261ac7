/*
 * Runs one contact or group action chosen by mode. The constructor builds the prompt texts.
 * refresh shows the entry form or dialog for the mode, and onEvent takes the dialog answer, shows
 * a waiting form and sends requests with this screen as listener. onResult then updates the
 * contact cache and the contact screen, and shows a confirmation or error. Counters decide when
 * the last reply has arrived for actions that send several requests. addCommand handles the OK of
 * the mode-4 entry form; removeCommands follows changes of its domain choice.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import com.oz.mobile.libraries.application.AppContext;

public final class BuddyActionScreen
  extends ScreenBase
  implements ResultListener
{
    /**
     * Contact address the action targets; before sending, it is normalized, and for Yahoo and AIM
     * domains it may be cut to the part before the at sign.
     */
    private String address;
    private String nickname;
    private String group;
    /**
     * The mode of this screen; onResult reads it for this screen's own requests.
     */
    private short mode;
    /**
     * Only read by the constructor for mode 1, which clears it once used.
     */
    private boolean showHint;
    /**
     * Length of labels, set to 2 in the static block so mode 6 can fill both slots.
     */
    private static int bufferSize;
    /**
     * Prompt texts from the constructor: slot 0 is the dialog message, and slot 1 (mode 6 only) is
     * the extra option text, or null when the address is already blocked.
     */
    private String[] labels;
    /**
     * Items of the mode-4 entry form, created by refresh and read back by addCommand and
     * removeCommands; nicknameInput stays null when flag 118 is set, and domainChoice and
     * groupChoice may stay null.
     */
    private ItemFactory addressInput;
    private ItemFactory nicknameInput;
    private ItemFactory domainChoice;
    private ItemFactory groupChoice;
    /**
     * Selected domain choice, -1 until one is stored; addCommand and the fallback onEvent branch
     * only fill it while it is negative, while removeCommands overwrites it on every change.
     */
    private int domainIndex;
    /**
     * Reply count returned by updateContact for mode 3; onResult counts it down and removes the
     * contact only at zero.
     */
    private int pendingRequests;
    /**
     * When set, element 3 is an Object[] that is dispatched, or attached to the final alert, in
     * place of refreshing the callback.
     */
    private Object[] callbackArgs;
    /**
     * Outstanding replies for mode 6; onResult finishes the action only when this reaches zero.
     */
    private int pendingCount;
    /**
     * Combined result text for mode 6; while it is null, other modes show the text built for the
     * current reply.
     */
    private String message;

    /**
     * Always runs as mode 4, whatever newMode holds, with showHint false, and keeps callbackArgs
     * for the end of the flow.
     */
    public BuddyActionScreen(ImMidlet host, ScreenCallback callback, short newMode, String address, String nickname, String group, Object[] callbackArgs)
    {
        this(host, callback, (short)4, address, nickname, group);
        this.callbackArgs = callbackArgs;
    }

    public BuddyActionScreen(ImMidlet host, ScreenCallback callback, short newMode, String address, String nickname, String group)
    {
        this(host, callback, newMode, address, nickname, group, false);
    }

    /**
     * Builds the confirm texts from the nickname fitted to the screen width; modes 4, 5, 7 and 8
     * leave labels empty because refresh builds their own forms.
     */
    public BuddyActionScreen(ImMidlet host, ScreenCallback callback, short newMode, String address, String nickname, String group, boolean showHint)
    {
        super(host, callback);
        this.pendingCount = 0;
        this.message = null;
        this.nickname = "";
        this.domainIndex = -1;
        this.showHint = false;
        this.labels = new String[ bufferSize ];
        mode = newMode;
        this.address = address;
        this.nickname = nickname;
        this.group = group;
        this.showHint = showHint;
        String labelText;
        labelText = PromptScreen.fitText(nickname, DisplayManager.getWidth(), 0);
        String[] formatArgs = new String[] {labelText};
        // Mode 1 on Yahoo with the hint uses string 1116 with the address in both places and then
        // clears the hint; otherwise it uses string 1052 with the nickname.
        if (mode == 1)
          if (NetworkConfig.isYahooSelected() && this.showHint)
          {
            this.labels[0] = Strings.formatString(1116, new String[] { this.address, this.address });
            this.showHint = false;
          }
          else
          {
            this.labels[0] = Strings.formatString(1052, formatArgs);
          }
        if (mode == 2)
          this.labels[0] = Strings.formatString(1053, formatArgs);
        if (mode == 3)
          this.labels[0] = Strings.formatString(1023, formatArgs);
        if (mode == 9)
          this.labels[0] = Strings.formatString(83, formatArgs);
        if (mode == 6)
        {
          this.labels[0] = Strings.formatString(1023, formatArgs);
          // The second option is offered only when the address is not already blocked; refresh
          // passes a null slot to showTextConfirm.
          this.labels[1] = ((this.host.connection.cache.isBlocked(this.address)) ? null : Strings.getString(82));
        }
    }

    /**
     * For OK from the mode-4 form with a form item, it validates and normalizes the typed address,
     * fills nickname, domain and group, and sends the add request. Any other command leaves
     * through callbackArgs or the callback.
     */
    public final void addCommand(Command command, FormItem itemRef, MenuScreen screenRef)
    {
        if ((command == MenuScreen.okCommand) && (mode == 4) && (itemRef != null) && (itemRef instanceof ItemFactory))
        {
            String inputText = this.addressInput.getText().trim();
            inputText = ChatTextUtil.removeSpaces(inputText);
            // An address that is empty after trimming and removing spaces shows an error and keeps
            // the form open.
            if (inputText.length() == 0)
            {
                PromptScreen.showMessage(Strings.getString(1011), AlertType.ERROR, this);
                return;
            }
            this.address = NetworkConfig.normalizeUser(inputText);
            // On Yahoo, an address already in the blocked list is refused with an info form and
            // nothing is sent.
            if ((NetworkConfig.isYahooSelected()) && (this.host.connection.cache.isBlocked(this.address)))
            {
                String msg = Strings.getString(66);
                String title = Strings.getString(75);
                AppContext.engine.showScreen(PromptScreen.createInfoForm(title, msg, MenuScreen.okCommand, this));
                return;
            }
            // With flag 118 there is no nickname field, so the nickname is derived: null on MSN,
            // otherwise the user part of the address when flag 120 is set, else the whole address.
            if (NetworkConfig.getFlag((short)118))
            {
                if (NetworkConfig.isMsnSelected()) {
                    this.nickname = null;
                } else {
                    this.nickname = (NetworkConfig.getFlag((short)120) ? NetworkConfig.getUserPart(this.address) : this.address);
                }
            }
            else
            {
                // A blank nickname falls back to the normalized address.
                String nickInput = this.nicknameInput.getText().trim();
                if (!ChatTextUtil.isEmpty(nickInput)) {
                    this.nickname = nickInput;
                } else {
                    this.nickname = this.address;
                }
            }
            String domainForUsername;
            // On MSN the chosen provider label is appended. When that label is non-empty, the
            // address is first rebuilt from the user part of the typed text; an empty label adds
            // nothing to the normalized address.
            if (NetworkConfig.isMsnSelected())
            {
                // The domain index comes from the choice only when no earlier step stored one.
                if (this.domainIndex < 0) {
                  this.domainIndex = this.domainChoice.getSelectedIndex();
                }
                if (NetworkConfig.getProviderLabel(this.domainIndex).length() > 0) {
                  this.address = NetworkConfig.getUserPart(inputText);
                }
                this.address += NetworkConfig.getProviderLabel(this.domainIndex);
            }
            if (this.groupChoice != null) {
                this.group = this.groupChoice.getChoice(this.groupChoice.getSelectedIndex());
            }
            // Yahoo addresses on a yahoo. domain and AIM addresses on aol.com or aim.com are kept
            // as the part before the at sign; onResult repeats this before saving, so the cache
            // key matches.
            if (NetworkConfig.isYahooSelected())
            {
                domainForUsername = NetworkConfig.getDomain(this.address);
                if (domainForUsername.startsWith("yahoo.")) {
                    this.address = NetworkConfig.getNameBeforeAt(this.address);
                }
            }
            else if (NetworkConfig.isAimSelected())
            {
                domainForUsername = NetworkConfig.getDomain(this.address);
                if ((domainForUsername.startsWith("aol.com")) || (domainForUsername.startsWith("aim.com"))) {
                    this.address = NetworkConfig.getNameBeforeAt(this.address);
                }
            }
            // If the cache already has this key, an error alert returns to this screen and no
            // request is sent.
            if (this.host.connection.cache.hasKey(this.address))
            {
                PromptScreen.showDataAlert(null, Strings.getString(1013), AlertType.ERROR, 0, this, AppContext.packScreenRequest(this));
                return;
            }
            // If shortening left an empty address, the nickname takes its place.
            boolean useNicknameForAddress = (this.address.length() == 0);
            if (useNicknameForAddress) {
                this.address = this.nickname;
            }
            // The waiting form is shown before the request, which uses tag 0; its reply goes to
            // onResult.
            AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));
            this.host.connection.addToNickList(this.group, this.nickname, this.address, 0, this);
        }
        else
        {
            // Every other command leaves the screen: element 3 of callbackArgs is dispatched when
            // present, otherwise the callback is refreshed.
            if (this.callbackArgs != null)
            {
                AppContext.engine.dispatch((Object[])this.callbackArgs[3]);
            }
            else this.callback.refresh();
        }
    }

    protected final void build() {}

    /**
     * Shows the UI for the current mode: an error if the cache is full (modes 9 and 4), the mode-4
     * entry form, or a PromptScreen dialog whose answer arrives in onEvent.
     */
    public final void refresh()
    {
        if (mode == 9)
        {
            if (this.host.connection.cache.isFull())
            {
                PromptScreen.showMessage(Strings.getString(1010), AlertType.ERROR, this.callback);
                return;
            }
        }
        else if (mode == 4)
        {
            if (this.host.connection.cache.isFull())
            {
                PromptScreen.showMessage(Strings.getString(1010), AlertType.ERROR, this.callback);
                return;
            }
            // The entry form holds a label, the address field, an optional nickname field, an MSN
            // domain choice and, with two or more groups, a group choice; focus starts on the
            // address field.
            MenuScreen screen = new MenuScreen(this);
            screen.clearBackgroundImage();
            screen.setCenterRows(false);
            ItemFactory label = ItemFactory.createLabel(screen, Strings.getString(1000), false, false);

            screen.addItem(label);

            this.addressInput = ((ItemFactory)PromptScreen.appendTextField(screen, Strings.getString(1024), this.address));
            screen.addItem(this.addressInput);
            if (NetworkConfig.isNoneSelected()) {
                this.addressInput.cycleInputMode(true);
            }
            if (!NetworkConfig.getFlag((short)118))
            {
                this.nicknameInput = ((ItemFactory)PromptScreen.appendTextField(screen, Strings.getString(NetworkConfig.isYahooSelected() ? 1025 : 1001), this.nickname));

                this.nicknameInput.setMaxLength(0);
                screen.addItem(this.nicknameInput);
            }
            String domain = "";
            int pos;
            if (NetworkConfig.isMsnSelected())
            {
                if ((((pos = this.address.indexOf("@")) != -1) && (this.address.length() > 1)) && (this.address.length() > pos)) {
                    domain = this.address.substring(this.address.indexOf("@"));
                }
                this.domainChoice = ((ItemFactory)PromptScreen.appendChoiceGroup(screen, domain));
                // When the last domain choice is selected, the address field gets label 81;
                // removeCommands repeats this whenever the choice changes.
                if ((this.domainChoice != null) && (this.domainChoice.getSelectedIndex() == this.domainChoice.getChoiceCount() - 1)) {
                    this.addressInput.label = Strings.getString(81);
                }
                if (this.domainChoice != null) {
                    screen.addItem(this.domainChoice);
                }
            }
            String[] groupDisplayNames = this.host.connection.cache.getGroupNames();
            String[] groupNames = new String[groupDisplayNames.length];
            int symbolWidth;
            // Group names are cut to the screen width minus the group icon width plus 4 and minus
            // the scrollbar width. For example, a 176-pixel screen with a 12-pixel icon and a
            // 6-pixel scrollbar leaves 176 - 16 - 6 = 154 pixels.
            symbolWidth = ChatTextUtil.getIcon(13).getWidth() + 4;
            int scrollbarInset = screen.getScrollBarWidth();
            for (int i = 0; i < groupDisplayNames.length; i++) {
                groupNames[i] = PromptScreen.fitText(groupDisplayNames[i], DisplayManager.getWidth() - symbolWidth - scrollbarInset, 0);
            }
            // A group choice is added only for two or more groups; with exactly one, that group is
            // used without asking.
            if (groupNames.length > 1)
            {
                int groupIndex = 0;

                groupNames = ChatTextUtil.sortedExcluding(groupNames, this.host.connection.getStatusMessage());
                if (!ChatTextUtil.isEmpty(this.group)) {
                    // preselect the current group, matching either its full or its truncated name
                    for (pos = 0; pos < groupNames.length; pos++) {
                        // The match uses the same width as the list, scrollbar inset included.
                        // When nothing matches, the first group is selected.
                        if ((groupNames[pos].equals(this.group)) || (groupNames[pos].equals(PromptScreen.fitText(this.group, DisplayManager.getWidth() - symbolWidth - scrollbarInset, 0)))) {
                            groupIndex = pos;
                            break;
                        }
                    }
                } else {
                    // With no current group, the first sorted name becomes the group, matching the
                    // default selection of index 0.
                    this.group = groupNames[0];
                }
                int[] iconIds = { 13, 14 };

                this.groupChoice = ItemFactory.createChoiceGroup(screen, Strings.getString(1104), 1, groupNames, iconIds);
                this.groupChoice.setSelected(groupIndex, true);

                this.groupChoice.focusIndex = 0;
                screen.addItem(this.groupChoice);
            }
            else
            {
                this.group = groupNames[0];
            }
            screen.addCommand(MenuScreen.okCommand);
            screen.setBackCommand(MenuScreen.returnCommand);
            screen.setFocusedItem(this.addressInput);
            AppContext.engine.showScreen(screen);
            return;
        }
        PromptScreen dialog = null;

        // Mode 5 asks for a new nickname, prefilled with the cached label; the entered value is
        // handled in onEvent's mode-5 branch.
        if (mode == 5)
        {
            dialog = new PromptScreen(this.host, this);

            String title = Strings.getString(33);
            String leftLabel = Strings.getString(36);
            String nickValue = this.host.connection.cache.getLabel(this.address);
            String rightLabel = Strings.getString(44);
            String backLabel = Strings.getString(40);

            dialog.showTextEntryWithTitle(title, leftLabel, nickValue, rightLabel, 0, 20, false, null, 0, false, true, backLabel);
        }
        else if (mode == 7)
        {
            dialog = new PromptScreen(this.host, this);
            String title = Strings.getString(1101);
            String message = Strings.formatString(1102, new String[] { NetworkConfig.extractHostPart(this.group) });
            String altCommand = Strings.getString(44);
            dialog.showConfirm(title, message, false, altCommand, 1, false);
        }
        else if (mode == 8)
        {
            if (this.host.connection.cache.getGroupCount() >= NetworkConfig.getIntSetting((short)137))
            {
                PromptScreen.showTimedAlert(null, Strings.getString(1105), AlertType.ERROR, 3000, this.callback);
                return;
            }
            dialog = new PromptScreen(this.host, this);
            String title = Strings.getString(1098);
            String message = Strings.getString(1099);
            String text = "";
            dialog.showTextInput(2, title, message, text, 1);
        }
        else
        {
            // The remaining modes show a confirm dialog with labels[0]; mode 6 uses id 3 and adds
            // labels[1] as an option, whose index onEvent reads.
            dialog = new PromptScreen(this.host, this);
            if (mode == 1) {
                Strings.getString(1029);
            }
            else if ((mode == 3) || (mode == 6)) {
                Strings.getString(1017);
            }
            else if (mode == 2) {
                Strings.getString(1095);
            }
            if (mode == 6) {
                dialog.showTextConfirm(null, this.labels[0], false, null, 3, false, this.labels[1]);
            } else {
                dialog.showConfirm(null, this.labels[0], false, null, 0, false);
            }
        }
        // dialog is assigned here in every case, since the only branch that leaves it null returns
        // earlier.
        dialog.refresh();
    }

    /**
     * Handles each reply. The first string of msg is the result code, parsed with 200 as the
     * fallback. For type 0 with a success code, or code 531 in mode 3, it updates the cache for
     * the mode, refreshes the contact screen, and shows the message once no more replies are due.
     * Listed failure codes get their own errors, and the rest fall to showError unless
     * RequestDispatcher.idle is set.
     */
    public final void onResult(int type, String rawData, NamedItem msg, Object query)
    {
        ParsedDocument responseMsg = (ParsedDocument)msg;
        // query is cast to Integer, so every request sent with this listener must carry an Integer
        // tag.
        int requestTag = ((Integer)query).intValue();
        boolean refreshPending = false;
        boolean groupChanged = false;
        if (type == 0)
        {
            String responseBody;
            responseBody = responseMsg.getFirstString();
            int rc;
            rc = ChatTextUtil.parseIntOr(responseBody, 200);
            // In mode 3, code 531 is handled like success, so the contact is still removed
            // locally.
            if ((NetworkConfig.isHttpSuccess(responseBody)) || ((mode == 3) && (rc == 531)))
            {
                String message = "";
                if (mode == 1)
                {
                    this.host.connection.cache.setBlocked(this.address, true);
                    String label = this.host.connection.cache.getLabel(this.address);
                    message = NetworkConfig.isYahooSelected() ? Strings.formatString(1050, new String[] { this.address }) : Strings.formatString(1050, new String[] { label });

                    refreshPending = true;
                }
                if (mode == 2)
                {
                    this.host.connection.cache.setBlocked(this.address, false);
                    String label = this.host.connection.cache.getLabel(this.address);
                    message = Strings.formatString(1051, new String[] { label });
                    refreshPending = true;
                }
                // Mode 3 removes the contact from the screen and the connection only after its
                // last reply; earlier replies return without showing anything.
                if (mode == 3)
                {
                    message = Strings.formatString(1008, new String[] { this.address });
                    refreshPending = false;
                    this.pendingRequests -= 1;
                    if (this.pendingRequests > 0) {
                        return;
                    }
                    if (this.host.contactScreen != null) {
                        this.host.contactScreen.removeItem(this.address);
                    }
                    this.host.connection.clearGroup(this.address);
                    this.host.connection.cache.save();
                }
                if (mode == 6)
                {
                    if (this.message == null) {
                        this.message = "";
                    }
                    // Tag 680 blocks and removes the item, tag 681 only removes it; any other tag,
                    // such as the 0 of the subscribe request, only counts down.
                    if (requestTag == 680)
                    {
                        this.host.connection.cache.setBlocked(this.address, true);
                        message = Strings.formatString(1050, new String[] { this.address });
                        if (this.host.contactScreen != null) {
                            this.host.contactScreen.removeItem(this.address);
                        }
                        // When an earlier reply already recorded text, the combined string 77
                        // replaces it.
                        if (!ChatTextUtil.isEmpty(this.message)) {
                            this.message = Strings.formatString(77, new String[] { this.address });
                        } else {
                            this.message = message;
                        }
                        refreshPending = true;
                    }
                    else if (requestTag == 681)
                    {
                        if (this.host.contactScreen != null) {
                            this.host.contactScreen.removeItem(this.address);
                        }
                        message = Strings.formatString(1008, new String[] { this.address });
                        refreshPending = true;
                    }

                    // wait until every request of this action has answered
                    this.pendingCount -= 1;
                    if (this.pendingCount > 0) {
                        return;
                    }
                    // After the last reply, the contact's group entry is cleared and the final
                    // text is chosen.
                    this.host.connection.clearGroup(this.address);
                    if (this.message != "") {
                        this.message = Strings.formatString(77, new String[] { this.address });
                    } else {
                        this.message = message;
                    }
                }
                // Modes 4 and 9 store the contact: shorten the address as in addCommand, add it to
                // the group, unblock it on Yahoo, set its label, save, and then send a group list
                // if flag 133 is set, otherwise refresh presence.
                if ((mode == 4) || (mode == 9))
                {
                    String domain;
                    if (NetworkConfig.isYahooSelected())
                    {
                        domain = NetworkConfig.getDomain(this.address);
                        if (domain.startsWith("yahoo.")) {
                            this.address = NetworkConfig.getNameBeforeAt(this.address);
                        }
                    }
                    else if (NetworkConfig.isAimSelected())
                    {
                        domain = NetworkConfig.getDomain(this.address);
                        if ((domain.startsWith("aol.com")) || (domain.startsWith("aim.com"))) {
                            this.address = NetworkConfig.getNameBeforeAt(this.address);
                        }
                    }
                    this.host.connection.cache.addToGroup(this.address, this.group);

                    if (NetworkConfig.isYahooSelected()) {
                        this.host.connection.cache.setBlocked(this.address, false);
                    }
                    // With flag 118 the shown name comes from the reply's UN list, because no
                    // nickname was typed.
                    if (NetworkConfig.getFlag((short)118)) {
                        this.nickname = lookupDisplayName(responseMsg, this.address);
                    }
                    this.host.connection.cache.setLabel(this.address, this.nickname);
                    if (NetworkConfig.getFlag((short)133)) {
                        this.host.connection.sendGroupList(this.address, null, 0);
                    } else {
                        this.host.connection.refreshPresence();
                    }
                    message = Strings.formatString(1004, new String[] { this.nickname });
                    this.host.connection.cache.save();
                    refreshPending = true;
                    groupChanged = true;
                }
                if (mode == 5)
                {
                    this.host.connection.cache.setLabel(this.address, this.nickname);
                    message = Strings.formatString(1005, new String[] { this.nickname });
                    this.host.connection.cache.save();
                    refreshPending = true;
                }
                if (mode == 8)
                {
                    this.host.connection.removeContact(this.group);
                    message = Strings.formatString(1100, new String[] { this.group });
                }
                if (mode == 7)
                {
                    message = Strings.formatString(1103, new String[] { this.group });
                    this.host.connection.deleteGroup(this.group);
                }
                // Adds pass the new group to the contact screen; other modes pass null, and mode 5
                // also rebuilds the list.
                if (refreshPending)
                {
                    if (this.host.contactScreen != null)
                    {
                        if (groupChanged) {
                            this.host.contactScreen.updateItemState(this.address, this.group);
                        } else {
                            this.host.contactScreen.updateItemState(this.address, null);
                        }
                        if (mode == 5) {
                            this.host.contactScreen.rebuildList();
                        }
                    }
                }
                // Nothing is shown while the dispatcher is idle or while more replies are due.
                if ((RequestDispatcher.idle) || (this.pendingCount > 0)) {
                    return;
                }
                // The mode-6 combined text, when set, wins over the current reply's text; with
                // callbackArgs the alert lasts 1500 ms and carries element 3 onward.
                if (this.callbackArgs != null) {
                    PromptScreen.showDataAlert(null, this.message == null ? message : this.message, AlertType.CONFIRMATION, 1500, this.callback, (Object[])this.callbackArgs[3]);
                } else {
                  PromptScreen.showMessageEx(this.message == null ? message : this.message, AlertType.CONFIRMATION, this.callback, false);
                }
                return;
            }
            // In mode 4, the listed failure codes show the connection's text for that code, with a
            // packed request built from the address.
            if ((mode == 4) && ((rc == 754) || (rc == 531) || (rc == 403) || (rc == 500)))
            {
                if (RequestDispatcher.idle) {
                    return;
                }
                PromptScreen.showDataAlert(null, this.host.connection.getErrorMessageForCode(rc, (short)2), AlertType.ERROR, 0, this, AppContext.packAlertRequest(this.address, this.address, AppContext.packCloseRequest()));

                return;
            }
            if ((mode == 8) && ((rc == 753) || (rc == 701)))
            {
                if (RequestDispatcher.idle) {
                    return;
                }
                PromptScreen.showMessage(ImSessionManager.buildErrorText(rc, NetworkConfig.extractHostPart(this.group), (short)999), AlertType.ERROR, this.callback);

                return;
            }
            if ((mode == 1) && (rc == 531))
            {
                if (RequestDispatcher.idle) {
                    return;
                }
                PromptScreen.showMessage(this.host.connection.getErrorMessageForCode(rc, (short)2), AlertType.ERROR, this.callback);

                return;
            }
        }
        // Also reached when type is not 0; code 503 with no network selected gets its own message
        // before the generic error.
        if (responseMsg != null)
        {
            String responseBody = responseMsg.getFirstString();
            int rc = ChatTextUtil.parseIntOr(responseBody, 200);
            if ((NetworkConfig.isNoneSelected()) && (rc == 503))
            {
                String errorText = Strings.getString(1108);
                PromptScreen.showMessage(errorText, AlertType.ERROR, this.callback);
                return;
            }
        }
        if (RequestDispatcher.idle) {
            return;
        }
        showError();
    }

    /**
     * Scans the reply's UN vector for an entry whose address matches buddyKey. A String entry
     * counts as both nick and address, and a Vector entry holds the nick at 0 and the address at
     * 1. The nick of the first match found becomes the result; a missing list or a bad entry keeps
     * buddyKey, and the result is normalized in every case.
     */
    private static String lookupDisplayName(ParsedDocument response, String buddyKey)
    {
        String displayName = buddyKey;
        try
        {
            Vector unList = (Vector)response.getValue("UN");

            // Counting i down and reading i - 1 walks from the last index to 0; for example, size
            // 3 reads 2, 1, 0, so later entries win.
            for (int i = unList.size(); i != 0; i--)
            {
                Object entry = unList.elementAt(i - 1);
                String nick;
                String address;
                if ((entry instanceof String))
                {
                    address = nick = (String)entry;
                }
                else
                {
                    nick = (String)((Vector)entry).elementAt(0);

                    address = (String)((Vector)entry).elementAt(1);
                }
                if (NetworkConfig.sameUser(address, buddyKey))
                {
                    displayName = nick;

                    break;
                }
            }
        } catch (Exception ex) {
        }
        return NetworkConfig.normalizeUser(displayName);
    }

    /**
     * Receives a dialog answer. formId 0 comes from the confirms or nickname entry of the modes, 2
     * is the new group name, 1 is the group confirm, 3 is the mode-6 option, and any other id
     * carries a picked address. Sending branches show the waiting form first and get replies in
     * onResult; cancel returns to the callback.
     */
    public final void onEvent(String selectedValue, int selectedIndex, int formId, boolean isOkPressed)
    {
        if (isOkPressed)
        {
            if (formId == 0)
            {
                if (mode == 1)
                {
                    AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));

                    this.host.connection.subscribeStatus(this.address, 679, this);
                }
                else if (mode == 2)
                {
                    AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));

                    this.host.connection.unsubscribeStatus(this.address, 679, this);
                }
                else if (mode == 3)
                {
                    AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));

                    // The returned count is how many mode-3 replies onResult must wait for.
                    this.pendingRequests = this.host.connection.updateContact("", this.address, 679, this);
                }
                else if (mode == 5)
                {
                    this.nickname = selectedValue;
                    AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));

                    this.host.connection.addToNickList(this.group, this.nickname, this.address, 679, this);
                }
                else if (mode == 9)
                {
                    AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));

                    // Mode 9 sends the address as its own nickname.
                    this.host.connection.addToNickList(this.group, this.address, this.address, 679, this);
                }
                else if (mode == 4) {
                    // In mode 4 this answer is ignored.
                    return;
                }
                else {
                    this.callback.refresh();
                }
            }
            else if (formId == 2)
            {
                // A group name already in the cache is rejected before any request is sent.
                if (this.host.connection.cache.hasGroup(selectedValue))
                {
                    String msg = Strings.formatString(1106, new String[] { selectedValue });
                    PromptScreen.showMessage(msg, AlertType.ERROR, this.callback);
                    return;
                }
                this.group = selectedValue;
                AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));

                this.host.connection.requestUserInfo(this.group, 679, this);
            }
            else if (formId == 1)
            {
                AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));

                this.host.connection.requestContactInfo(this.group, 679, this);
            }
            else if (formId == 3)
            {
                AppContext.engine.showScreen(PromptScreen.createForm(null, Strings.getString(1038), MenuScreen.returnCommand, this));

                // Index 1 sends a subscribe with tag 0 and updates with tag 680, expecting one
                // reply more than updateContact reports; other indexes only update with tag 681.
                if (selectedIndex == 1)
                {
                    this.host.connection.subscribeStatus(this.address, 0, this);
                    // one more answer is expected for the block request
                    this.pendingCount = this.host.connection.updateContact("", this.address, 680, this);
                    this.pendingCount += 1;
                }
                else
                {
                    this.pendingCount = this.host.connection.updateContact("", this.address, 681, this);
                }

            }
            else
            {
                // Takes the picked address from selectedValue, keeps the first domain index seen,
                // and asks for a nickname prefilled from the cache.
                if (this.domainIndex < 0)
                {
                    this.domainIndex = selectedIndex;
                }
                this.address = NetworkConfig.normalizeUser(selectedValue);
                PromptScreen dialog = new PromptScreen(this.host, this);
                String nicknameDefault = this.host.connection.cache.getLabel(this.address);
                String title = Strings.getString(1000);
                String leftLabel = Strings.getString(36);
                String rightLabel = Strings.getString(44);
                String backLabel = Strings.getString(40);
                dialog.showTextEntryWithTitle(title, leftLabel, nicknameDefault, rightLabel, 0, 20, false, null, 0, false, true, backLabel);

                dialog.refresh();
            }
        }
        else
        {
            this.callback.refresh();
        }
    }

    public final boolean isEnabled() {
        return false;
    }

    /**
     * For the domain choice, stores the new index, switches the address field label for the last
     * choice, and, when the provider label is non-empty, rewrites the field to its user part
     * followed by that label.
     */
    public final void removeCommands(FormItem formItem)
    {
        if (formItem == this.domainChoice)
        {
            this.domainIndex = this.domainChoice.getSelectedIndex();
            if ((this.domainChoice != null) && (this.domainIndex == this.domainChoice.getChoiceCount() - 1)) {
                this.addressInput.label = Strings.getString(81);
            } else {
                this.addressInput.label = Strings.getString(1024);
            }
            if (NetworkConfig.getProviderLabel(this.domainIndex).length() > 0)
            {
                this.address = NetworkConfig.getUserPart(this.addressInput.getText());
                this.address += NetworkConfig.getProviderLabel(this.domainIndex);
                this.addressInput.replaceText(this.address);
            }
        }
    }

    /**
     * Runs before any instance exists, so the constructor always allocates two label slots.
     */
    static
    {
        bufferSize = 2;
    }
}
