package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import com.oz.mobile.libraries.application.AppContext;

/**
 * Screen that runs one contact or group action chosen by the mode: block, unblock, delete, add,
 * rename, create or remove a group. It builds the prompt, sends the request and reports the
 * server's answer.
 */
public final class BuddyActionScreen
  extends AbstractScreen
  implements ResultListener
{
    private String address;
    private String nickname;
    private String group;
    /**
     * The mode is static, so the most recently built instance sets it for every instance. onResult
     * always reads this shared value, not a per-request one.
     */
    private static short mode;
    private boolean showHint;
    /**
     * Length of labels. Only slots 0 and 1 are ever written.
     */
    private static int bufferSize;
    private String[] labels;
    private ChatItem addressInput;
    private ChatItem nicknameInput;
    private ChatItem domainChoice;
    private ChatItem groupChoice;
    /**
     * Stays -1 until a domain is picked. The first pick is kept, and later picks reach it only
     * through removeCommands.
     */
    private int selectedIndex4;
    /**
     * Count of outstanding answers for a mode 3 delete. The result is reported only once this
     * reaches zero.
     */
    private int pendingRequests;
    private Object[] callbackArgs;
    /**
     * Count of outstanding answers for a mode 6 block-and-delete. It includes the extra answer
     * from the block request.
     */
    private int pendingCount;
    private String message;

    /**
     * Ignores newMode and always opens in mode 4 (add contact). callbackArgs[3] is later passed as
     * the navigator return target, so the array needs at least four entries.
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

    public BuddyActionScreen(ImMidlet host, ScreenCallback callback, short newMode, String address, String nickname, String group, boolean showHint)
    {
        super(host, callback);
        this.pendingCount = 0;
        this.message = null;
        this.nickname = "";
        this.selectedIndex4 = -1;
        this.showHint = false;
        // Must be allocated before the mode branches below write labels[0] and labels[1].
        this.labels = new String[ bufferSize ];
        mode = newMode;
        this.address = address;
        this.nickname = nickname;
        this.group = group;
        this.showHint = showHint;
        String labelText;
        // The nickname is truncated to screen width before it is put into the prompt texts.
        labelText = DialogScreen.truncateText(nickname, DisplayManager.getWidth(), 0);
        String[] formatArgs = new String[] {labelText};
        // When isModeTwo is set and a hint was requested, this shows the hint text once and then
        // clears the flag.
        if (mode == 1)
          if (Config.isModeTwo() && this.showHint)
          {
            this.labels[0] = StringTable.format(1116, new String[] { this.address, this.address });
            this.showHint = false;
          }
          else
          {
            this.labels[0] = StringTable.format(1052, formatArgs);
          }
        if (mode == 2)
          this.labels[0] = StringTable.format(1053, formatArgs);
        if (mode == 3)
          this.labels[0] = StringTable.format(1023, formatArgs);
        if (mode == 9)
          this.labels[0] = StringTable.format(83, formatArgs);
        if (mode == 6)
        {
          this.labels[0] = StringTable.format(1023, formatArgs);
          // labels[1] is null when the address is already blocked. That leaves the second dialog
          // option empty in mode 6.
          this.labels[1] = ((this.host.connection.cache.isBlocked(this.address)) ? null : StringTable.get(82));
        }
    }

    /**
     * Handles OK on the mode 4 add form. It validates, normalizes and composes the address, then
     * sends the add request. Any other command returns to the caller.
     */
    public final void addCommand(Command command, FormItem itemRef, MenuScreen screenRef)
    {
        if ((command == MenuScreen.okCommand) && (mode == 4) && (itemRef != null) && (itemRef instanceof ChatItem))
        {
            String inputText = this.addressInput.getText().trim();
            inputText = ChatTextUtil.removeSpaces(inputText);
            // An address that is empty after trimming and removing spaces is rejected before any
            // request is made.
            if (inputText.length() == 0)
            {
                DialogScreen.showMessageSimple(StringTable.get(1011), AlertType.ERROR, this);
                return;
            }
            this.address = Config.normalizeUserId(inputText);
            if ((Config.isModeTwo()) && (this.host.connection.cache.isBlocked(this.address)))
            {
                String msg = StringTable.get(66);
                String lMsg = StringTable.get(75);
                AppContext.navigator.showScreen((Screen)DialogScreen.createScreenNoBack(lMsg, msg, MenuScreen.okCommand, this));
                return;
            }
            // With flag 118 set, no nickname field is shown. The nickname is then derived from the
            // address, either without its domain when flag 120 is set, or null in isModeOne.
            if (Config.getBoolean((short)118))
            {
                if (Config.isModeOne()) {
                    this.nickname = null;
                } else {
                    this.nickname = (Config.getBoolean((short)120) ? Config.stripDomain(this.address) : this.address);
                }
            }
            else
            {
                String nickInput = this.nicknameInput.getText().trim();
                if (!ChatTextUtil.isEmpty(nickInput)) {
                    this.nickname = nickInput;
                } else {
                    this.nickname = this.address;
                }
            }
            String domainForUsername;
            if (Config.isModeOne())
            {
                // Falls back to the current domain choice when the user never changed it.
                if (this.selectedIndex4 < 0) {
                  this.selectedIndex4 = this.domainChoice.getSelectedIndex();
                }
                // A non-empty preset replaces any domain the user typed. An empty preset leaves
                // the typed text as is and appends nothing.
                if (Config.getPresetStatus(this.selectedIndex4).length() > 0) {
                  this.address = Config.stripDomain(inputText);
                }
                this.address += Config.getPresetStatus(this.selectedIndex4);
            }
            if (this.groupChoice != null) {
                this.group = this.groupChoice.getItem(this.groupChoice.getSelectedIndex());
            }
            // For yahoo. and aol.com/aim.com domains, only the user name is kept as the key.
            // onResult repeats this so the same key is stored.
            if (Config.isModeTwo())
            {
                domainForUsername = Config.getDomain(this.address);
                if (domainForUsername.startsWith("yahoo.")) {
                    this.address = Config.getUserName(this.address);
                }
            }
            else if (Config.isModeZero())
            {
                domainForUsername = Config.getDomain(this.address);
                if ((domainForUsername.startsWith("aol.com")) || (domainForUsername.startsWith("aim.com"))) {
                    this.address = Config.getUserName(this.address);
                }
            }
            // Duplicate contacts are refused locally, without a request.
            if (this.host.connection.cache.hasKey(this.address))
            {
                DialogScreen.showAlert(null, StringTable.get(1013), AlertType.ERROR, 0, this, AppContext.returnArgs(this));
                return;
            }
            // An address that ends up empty falls back to the nickname.
            boolean useNicknameForAddress = (this.address.length() == 0);
            if (useNicknameForAddress) {
                this.address = this.nickname;
            }
            AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));
            // Shows the waiting screen before sending. The reply arrives in onResult with query 0.
            this.host.connection.addToNickList(this.group, this.nickname, this.address, 0, this);
        }
        else
        {
            if (this.callbackArgs != null)
            {
                AppContext.navigator.returnTo((Object[])this.callbackArgs[3]);
            }
            else this.callback.refresh();
        }
    }

    protected final void build() {}

    /**
     * Shows the UI for the current mode. Adding (modes 4 and 9) stops with an error when the
     * contact cache is full.
     */
    public final void refresh()
    {
        if (mode == 9)
        {
            if (this.host.connection.cache.isFull())
            {
                DialogScreen.showMessageSimple(StringTable.get(1010), AlertType.ERROR, this.callback);
                return;
            }
        }
        else if (mode == 4)
        {
            if (this.host.connection.cache.isFull())
            {
                DialogScreen.showMessageSimple(StringTable.get(1010), AlertType.ERROR, this.callback);
                return;
            }
            MenuScreen screen = new MenuScreen(this);
            screen.clearImage();
            screen.setCentered(false);
            ChatItem label = ChatItem.createLabel(screen, StringTable.get(1000));

            screen.addItem(label);

            this.addressInput = ((ChatItem)DialogScreen.addDescribedItem(screen, StringTable.get(1024), this.address));
            screen.addItem(this.addressInput);
            if (Config.isModeNone()) {
                this.addressInput.setPassword(true);
            }
            if (!Config.getBoolean((short)118))
            {
                this.nicknameInput = ((ChatItem)DialogScreen.addDescribedItem(screen, StringTable.get(Config.isModeTwo() ? 1025 : 1001), this.nickname));

                // Passes 0 as the nickname field's maximum length.
                this.nicknameInput.setMaxLength(0);
                screen.addItem(this.nicknameInput);
            }
            String domain = "";
            int pos;
            if (Config.isModeOne())
            {
                // Pre-fills the domain choice from the part of the address starting at "@".
                if ((((pos = this.address.indexOf("@")) != -1) && (this.address.length() > 1)) && (this.address.length() > pos)) {
                    domain = this.address.substring(this.address.indexOf("@"));
                }
                this.domainChoice = ((ChatItem)DialogScreen.addChoiceItem(screen, domain));
                // When the last choice is selected, the address field gets the alternate label 81.
                if ((this.domainChoice != null) && (this.domainChoice.getSelectedIndex() == this.domainChoice.getItemCount() - 1)) {
                    this.addressInput.setLabel(StringTable.get(81));
                }
                if (this.domainChoice != null) {
                    screen.addItem(this.domainChoice);
                }
            }
            String[] groupDisplayNames = this.host.connection.cache.getGroupNames();
            String[] groupNames = new String[groupDisplayNames.length];
            int symbolWidth;
            // Group names are truncated to fit beside the group icon plus a 4-pixel gap and the
            // scrollbar.
            symbolWidth = ChatTextUtil.getIcon(13).getWidth() + 4;
            int scrollbarInset = screen.getScrollbarInset();
            for (int i = 0; i < groupDisplayNames.length; i++) {
                groupNames[i] = DialogScreen.truncateText(groupDisplayNames[i], DisplayManager.getWidth() - symbolWidth - scrollbarInset, 0);
            }
            // The choice is shown only with two or more groups. Otherwise the single group is
            // used. This assumes the cache returns at least one group.
            if (groupNames.length > 1)
            {
                int idx = 0;

                groupNames = ChatTextUtil.sortedExcluding(groupNames, this.host.connection.getStatusMessage());
                if (!ChatTextUtil.isEmpty(this.group)) {
                    // preselect the current group, matching either its full or its truncated name
                    for (pos = 0; pos < groupNames.length; pos++) {
                        // The match here ignores the scrollbar inset, so a name truncated with the
                        // inset may not match. When nothing matches, the first group is selected.
                        if ((groupNames[pos].equals(this.group)) || (groupNames[pos].equals(DialogScreen.truncateText(this.group, DisplayManager.getWidth() - symbolWidth, 0)))) {
                            idx = pos;
                            break;
                        }
                    }
                } else {
                    this.group = groupNames[0];
                }
                int[] iconIds = { 13, 14 };

                this.groupChoice = ChatItem.createChoice(screen, StringTable.get(1104), 1, groupNames, iconIds);
                this.groupChoice.select(idx, true);

                this.groupChoice.setStartIndex(0);
                screen.addItem(this.groupChoice);
            }
            else
            {
                this.group = groupNames[0];
            }
            screen.addCommand(MenuScreen.okCommand);
            screen.setBackCommand(MenuScreen.backCommand);
            screen.setFocused(this.addressInput);
            AppContext.navigator.showScreen((Screen)screen);
            return;
        }
        DialogScreen dialog = null;

        if (mode == 5)
        {
            dialog = new DialogScreen(this.host, this);

            String title = StringTable.get(33);
            String leftLabel = StringTable.get(36);
            String nickValue = this.host.connection.cache.getLabel(this.address);
            String rightLabel = StringTable.get(44);
            String bConfirm = StringTable.get(40);

            dialog.initForm(title, leftLabel, nickValue, rightLabel, 0, 20, false, null, 0, false, true, bConfirm);
        }
        else if (mode == 7)
        {
            dialog = new DialogScreen(this.host, this);
            String title = StringTable.get(1101);
            String message = StringTable.format(1102, new String[] { Config.extractResource(this.group) });
            String altCommand = StringTable.get(44);
            dialog.initInput(title, message, false, altCommand, 1, false);
        }
        else if (mode == 8)
        {
            // Creating a group is refused once the count reaches the limit from config key 137.
            if (this.host.connection.cache.getGroupCount() >= Config.getInt((short)137))
            {
                DialogScreen.showMessage(null, StringTable.get(1105), AlertType.ERROR, 3000, this.callback);
                return;
            }
            dialog = new DialogScreen(this.host, this);
            String title = StringTable.get(1098);
            String message = StringTable.get(1099);
            String text = "";
            dialog.initTextEntry(2, title, message, text, 1);
        }
        else
        {
            dialog = new DialogScreen(this.host, this);
            if (mode == 1) {
                // Looks up the string, but the result is discarded.
                StringTable.get(1029);
            }
            else if ((mode == 3) || (mode == 6)) {
                StringTable.get(1017);
            }
            else if (mode == 2) {
                StringTable.get(1095);
            }
            if (mode == 6) {
                dialog.initMessage(null, this.labels[0], false, null, 3, false, this.labels[1], false);
            } else {
                dialog.initInput(null, this.labels[0], false, null, 0, false);
            }
        }
        dialog.refresh();
    }

    /**
     * Handles server replies. query carries the tag passed with the request: 679 is a plain
     * action, 0 is an add or the block half of block-and-delete, 680 and 681 are the delete
     * halves.
     */
    public final void onResult(int type, String rawData, BaseMessage msg, Object query)
    {
        ResponseMessage responseMsg = (ResponseMessage)msg;
        int statusCode = ((Integer)query).intValue();
        boolean refreshPending = false;
        boolean groupChanged = false;
        if (type == 0)
        {
            String responseBody;
            responseBody = responseMsg.getBody();
            int rc;
            rc = ChatTextUtil.parseIntOr(responseBody, 200);
            // For delete (mode 3), code 531 also counts as success. A body that does not parse as
            // a number gives 200.
            if ((Config.isSuccessCode(responseBody)) || ((mode == 3) && (rc == 531)))
            {
                String message = "";
                if (mode == 1)
                {
                    this.host.connection.cache.setBlocked(this.address, true);
                    String label = this.host.connection.cache.getLabel(this.address);
                    message = Config.isModeTwo() ? StringTable.format(1050, new String[] { this.address }) : StringTable.format(1050, new String[] { label });

                    refreshPending = true;
                }
                if (mode == 2)
                {
                    this.host.connection.cache.setBlocked(this.address, false);
                    String label = this.host.connection.cache.getLabel(this.address);
                    message = StringTable.format(1051, new String[] { label });
                    refreshPending = true;
                }
                if (mode == 3)
                {
                    message = StringTable.format(1008, new String[] { this.address });
                    refreshPending = false;
                    // Delete may send several requests, and only the last answer updates the
                    // roster and the cache.
                    this.pendingRequests -= 1;
                    if (this.pendingRequests > 0) {
                        return;
                    }
                    if (this.host.chatScreen != null) {
                        this.host.chatScreen.removeContact(this.address);
                    }
                    this.host.connection.removeContact(this.address);
                    this.host.connection.cache.save();
                }
                if (mode == 6)
                {
                    if (this.message == null) {
                        this.message = "";
                    }
                    if (statusCode == 680)
                    {
                        this.host.connection.cache.setBlocked(this.address, true);
                        message = StringTable.format(1050, new String[] { this.address });
                        if (this.host.chatScreen != null) {
                            this.host.chatScreen.removeContact(this.address);
                        }
                        // When an earlier answer already left a message, the combined text 77 is
                        // used instead.
                        if (!ChatTextUtil.isEmpty(this.message)) {
                            this.message = StringTable.format(77, new String[] { this.address });
                        } else {
                            this.message = message;
                        }
                        refreshPending = true;
                    }
                    else if (statusCode == 681)
                    {
                        if (this.host.chatScreen != null) {
                            this.host.chatScreen.removeContact(this.address);
                        }
                        message = StringTable.format(1008, new String[] { this.address });
                        refreshPending = true;
                    }

                    // wait until every request of this action has answered
                    this.pendingCount -= 1;
                    if (this.pendingCount > 0) {
                        return;
                    }
                    // Runs once, after the last block or delete answer. A non-empty message means
                    // there were several answers, so the combined text is shown.
                    this.host.connection.removeContact(this.address);
                    // This compares references with "" and relies on the literal "" set above
                    // being the same object.
                    if (this.message != "") {
                        this.message = StringTable.format(77, new String[] { this.address });
                    } else {
                        this.message = message;
                    }
                }
                if ((mode == 4) || (mode == 9))
                {
                    String domain;
                    if (Config.isModeTwo())
                    {
                        domain = Config.getDomain(this.address);
                        if (domain.startsWith("yahoo.")) {
                            this.address = Config.getUserName(this.address);
                        }
                    }
                    else if (Config.isModeZero())
                    {
                        domain = Config.getDomain(this.address);
                        if ((domain.startsWith("aol.com")) || (domain.startsWith("aim.com"))) {
                            this.address = Config.getUserName(this.address);
                        }
                    }
                    this.host.connection.cache.addToGroup(this.address, this.group);

                    if (Config.isModeTwo()) {
                        this.host.connection.cache.setBlocked(this.address, false);
                    }
                    if (Config.getBoolean((short)118)) {
                        // With flag 118 set, the nickname comes from the UN list in the server
                        // reply.
                        this.nickname = lookupDisplayName(responseMsg, this.address);
                    }
                    this.host.connection.cache.setLabel(this.address, this.nickname);
                    // Flag 133 chooses between refreshing the single contact and reloading the
                    // whole roster.
                    if (Config.getBoolean((short)133)) {
                        this.host.connection.refreshContact(this.address, null, 0);
                    } else {
                        this.host.connection.refreshRoster();
                    }
                    message = StringTable.format(1004, new String[] { this.nickname });
                    this.host.connection.cache.save();
                    refreshPending = true;
                    groupChanged = true;
                }
                if (mode == 5)
                {
                    this.host.connection.cache.setLabel(this.address, this.nickname);
                    message = StringTable.format(1005, new String[] { this.nickname });
                    this.host.connection.cache.save();
                    refreshPending = true;
                }
                if (mode == 8)
                {
                    this.host.connection.addGroup(this.group);
                    message = StringTable.format(1100, new String[] { this.group });
                }
                if (mode == 7)
                {
                    message = StringTable.format(1103, new String[] { this.group });
                    this.host.connection.removeGroup(this.group);
                }
                if (refreshPending)
                {
                    if (this.host.chatScreen != null)
                    {
                        if (groupChanged) {
                            this.host.chatScreen.updateContact(this.address, this.group);
                        } else {
                            this.host.chatScreen.updateContact(this.address, null);
                        }
                        if (mode == 5) {
                            this.host.chatScreen.refreshList();
                        }
                    }
                }
                // Nothing is reported while the dispatcher is idle or while answers are still
                // outstanding.
                if ((RequestDispatcher.idle) || (this.pendingCount > 0)) {
                    return;
                }
                if (this.callbackArgs != null) {
                    DialogScreen.showAlert(null, this.message == null ? message : this.message, AlertType.CONFIRMATION, 1500, this.callback, (Object[])this.callbackArgs[3]);
                } else {
                  DialogScreen.showMessageWithOption(this.message == null ? message : this.message, AlertType.CONFIRMATION, this.callback, false);
                }
                return;
            }
            if ((mode == 4) && ((rc == 754) || (rc == 531) || (rc == 403) || (rc == 500)))
            {
                if (RequestDispatcher.idle) {
                    return;
                }
                DialogScreen.showAlert(null, this.host.connection.getErrorMessageForCode(rc, (short)2), AlertType.ERROR, 0, this, AppContext.contactArgs(this.address, this.address, AppContext.currentContext()));

                return;
            }
            if ((mode == 8) && ((rc == 753) || (rc == 701)))
            {
                if (RequestDispatcher.idle) {
                    return;
                }
                DialogScreen.showMessageSimple(ImSessionManager.buildErrorText(rc, Config.extractResource(this.group), (short)999), AlertType.ERROR, this.callback);

                return;
            }
            if ((mode == 1) && (rc == 531))
            {
                if (RequestDispatcher.idle) {
                    return;
                }
                DialogScreen.showMessageSimple(this.host.connection.getErrorMessageForCode(rc, (short)2), AlertType.ERROR, this.callback);

                return;
            }
        }
        if (responseMsg != null)
        {
            String responseBody = responseMsg.getBody();
            int rc = ChatTextUtil.parseIntOr(responseBody, 200);
            if ((Config.isModeNone()) && (rc == 503))
            {
                String bMsg = StringTable.get(1108);
                DialogScreen.showMessageSimple(bMsg, AlertType.ERROR, this.callback);
                return;
            }
        }
        if (RequestDispatcher.idle) {
            return;
        }
        showError();
    }

    /**
     * Returns the nickname of the UN entry for buddyKey, searching from the end of the list. An
     * entry is either one string used as both name and address, or a pair [nick, address]. Any
     * failure, including a missing list, falls back to the key. The result is normalized either
     * way.
     */
    private static String lookupDisplayName(ResponseMessage response, String buddyKey)
    {
        String displayName = buddyKey;
        try
        {
            Vector unList = (Vector)response.getProperty("UN");

            for (int i = unList.size(); i != 0; i--)
            {
                Object entry = unList.elementAt(i - 1);
                String nick;
                String addr;
                if ((entry instanceof String))
                {
                    addr = nick = (String)entry;
                }
                else
                {
                    nick = (String)((Vector)entry).elementAt(0);

                    addr = (String)((Vector)entry).elementAt(1);
                }
                if (Config.sameUser(addr, buddyKey))
                {
                    displayName = nick;

                    break;
                }
            }
        } catch (Exception ex) {
        }
        return Config.normalizeUserId(displayName);
    }

    /**
     * Handles the dialog result. formId 0 confirms the mode action, 2 names a new group, 1
     * confirms group removal, 3 picks block-and-delete or delete only. Any other formId means an
     * address was chosen from a list.
     */
    public final void onEvent(String selectedValue, int selectedIndex, int formId, boolean isOkPressed)
    {
        if (isOkPressed)
        {
            if (formId == 0)
            {
                if (mode == 1)
                {
                    AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));

                    this.host.connection.blockContact(this.address, 679, this);
                }
                else if (mode == 2)
                {
                    AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));

                    this.host.connection.unblockContact(this.address, 679, this);
                }
                else if (mode == 3)
                {
                    AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));

                    // deleteContact returns how many answers to expect.
                    this.pendingRequests = this.host.connection.deleteContact("", this.address, 679, this);
                }
                else if (mode == 5)
                {
                    this.nickname = selectedValue;
                    AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));

                    this.host.connection.addToNickList(this.group, this.nickname, this.address, 679, this);
                }
                else if (mode == 9)
                {
                    AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));

                    this.host.connection.addToNickList(this.group, this.address, this.address, 679, this);
                }
                else if (mode == 4) {
                    return;
                }
                else {
                    this.callback.refresh();
                }
            }
            else if (formId == 2)
            {
                if (this.host.connection.cache.hasGroup(selectedValue))
                {
                    String msg = StringTable.format(1106, new String[] { selectedValue });
                    DialogScreen.showMessageSimple(msg, AlertType.ERROR, this.callback);
                    return;
                }
                this.group = selectedValue;
                AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));

                this.host.connection.createGroup(this.group, 679, this);
            }
            else if (formId == 1)
            {
                AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));

                this.host.connection.deleteGroup(this.group, 679, this);
            }
            else if (formId == 3)
            {
                AppContext.navigator.showScreen((Screen)DialogScreen.createScreen(null, StringTable.get(1038), MenuScreen.backCommand, this));

                if (selectedIndex == 1)
                {
                    this.host.connection.blockContact(this.address, 0, this);
                    // one more answer is expected for the block request
                    this.pendingCount = this.host.connection.deleteContact("", this.address, 680, this);
                    // The block request sent just above also answers, so one more answer is
                    // counted.
                    this.pendingCount += 1;
                }
                else
                {
                    this.pendingCount = this.host.connection.deleteContact("", this.address, 681, this);
                }

            }
            else
            {
                if (this.selectedIndex4 < 0)
                {
                    this.selectedIndex4 = selectedIndex;
                }
                this.address = Config.normalizeUserId(selectedValue);
                DialogScreen dialog = new DialogScreen(this.host, this);
                String nicknameDefault = this.host.connection.cache.getLabel(this.address);
                String bRoster = StringTable.get(1000);
                String nicknameValue = StringTable.get(36);
                String option1 = StringTable.get(44);
                String bBack = StringTable.get(40);
                // Opens the nickname form for the chosen address, pre-filled with its current
                // label.
                dialog.initForm(bRoster, nicknameValue, nicknameDefault, option1, 0, 20, false, null, 0, false, true, bBack);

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
     * Called when the domain choice changes. It updates the address label and re-applies the
     * preset domain to the typed text.
     */
    public final void removeCommands(FormItem formItem)
    {
        if (formItem == this.domainChoice)
        {
            this.selectedIndex4 = this.domainChoice.getSelectedIndex();
            if ((this.domainChoice != null) && (this.selectedIndex4 == this.domainChoice.getItemCount() - 1)) {
                this.addressInput.setLabel(StringTable.get(81));
            } else {
                this.addressInput.setLabel(StringTable.get(1024));
            }
            if (Config.getPresetStatus(this.selectedIndex4).length() > 0)
            {
                this.address = Config.stripDomain(this.addressInput.getText());
                this.address += Config.getPresetStatus(this.selectedIndex4);
                this.addressInput.setValue(this.address);
            }
        }
    }

    static
    {
        mode = 0;

        bufferSize = 2;
    }
}
