/*
 * Lets the user pick a device contact to link to an IM user id, and keeps those links in the
 * contacts and in NetworkConfig. The contact list is held in one static field that is opened by
 * the constructors and by relinkAllItems. Every lookup, write and enumeration in this class goes
 * through that field. build lists every contact and stores each row's index in its label. Picking
 * a row with the select command calls writeWvidToItem, which writes the user id into the contact's
 * id field. When the contact already holds a different id, it asks first. commitLinkChanges then
 * removes the same id from every other contact and records the link. callUser and
 * getContactDetails find the contact that holds a given id and use its phone numbers.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import com.oz.mobile.libraries.application.AppContext;

public final class PhoneBookLinkScreen extends ScreenBase {
    private MenuScreen linkForm;

    /**
     * True when the list holds only the empty-list message. Selection then just returns to the
     * caller, and no commands are offered.
     */
    private boolean noItems = false;

    private Command selectCommand;

    private String userId;

    /**
     * The id the selected contact held before a relink. When it is non-empty, commitLinkChanges
     * replaces that link in NetworkConfig instead of adding a new one.
     */
    public String previousWvid;

    private String selectedDisplayName;

    private final Vector items = new Vector();

    /**
     * Shared by all instances. It is reassigned on every successful open, and when opening fails
     * it keeps its earlier value.
     */
    private static PIMList phoneBookList = null;
    
    public PhoneBookLinkScreen(ImMidlet controller, ScreenCallback parent, String userIdToLink) {
        super(controller, parent);
        openPhoneBookList();
        this.userId = userIdToLink;
        this.previousWvid = "";
        Log.info("OZC_PhoneBook.init(). 'mUserIdToLink' =  " + this.userId);
    }

    public PhoneBookLinkScreen(ImMidlet controller, ScreenCallback parent) {
        super(controller, parent);
        openPhoneBookList();
    }

    /**
     * Handles commands for the contact list. The focused row's label is its index in items, as set
     * in build. The OK command only records the selected name. The select command also writes the
     * link, and any other command returns to the caller.
     */
    public void addCommand(Command command, FormItem item, MenuScreen display) {
        if ((command == selectCommand) || (command == MenuScreen.okCommand)) {
            if (noItems) {
                callback.refresh();
                return;
            }
            if ((linkForm.getFocusedItem() != null) && !noItems) {
                int itemIndex = Integer.parseInt(linkForm.getFocusedItem().getLabel());
                PIMItem pimItem = (PIMItem) items.elementAt(itemIndex);
                selectedDisplayName = getDisplayName(pimItem);
            }
            else {
                selectedDisplayName = null;
            }
            if (command == selectCommand) {
                Log.info("Lets write the WVID : " + this.userId + " to selected Phone book user: " + this.selectedDisplayName);
                int itemIndex = Integer.parseInt(linkForm.getFocusedItem().getLabel());
                PIMItem pimItem = (PIMItem) items.elementAt(itemIndex);
                this.writeWvidToItem(pimItem);

            }
        }
        else {
            callback.refresh();
        }
    }

    public Command[] getCommands(FormItem item, MenuScreen display) {
        if (noItems) return new Command[0];
        return new Command[] { selectCommand };

    }

    /**
     * Any exception while checking support is logged and treated as unsupported.
     */
    private static boolean isFieldSupported(PIMItem aItem, int field) {
        try {
            if (aItem.getPIMList().isSupportedField(field)) {
                Log.info("OZC_PhoneBook::isSupported: " + field);
                return true;
            }
            Log.info("OZC_PhoneBook::is NOT Supported: " + field);
        }
        catch (Exception e) {
            Log.error("OZC_PhoneBook::isSupported", e);
        }
        return false;
    }

    /**
     * Returns the first value of the id field, or "" when the field is unsupported or empty. This
     * lets callers compare the result without a null check.
     */
    private String getWvid(PIMItem aItem) {
        final int wvidKey = getWvidFieldKey();
        if (isFieldSupported(aItem, wvidKey)) {
            if (aItem.countValues(wvidKey) != 0) {
                return aItem.getString(wvidKey, 0);
            }
        }
        return "";
    }

    /**
     * The numeric custom field is preferred when the list supports it. Otherwise the link is
     * stored in the contact's email field.
     */
    private static int getWvidFieldKey() {
        if (phoneBookList.isSupportedField(16777216)) {
            return 16777216;
        }
        Log.info("updateWVIDInPhonebook Using Contact.EMAIL as a PIM key");
        return Contact.EMAIL;
    }

    private void writeWvidToItem(PIMItem aItem) {
        final int wvidKey = getWvidFieldKey();
        if (isFieldSupported(aItem, wvidKey)) {
            Log.info("updateWVIDInPhonebook before if (Config.isNullOrEmptyString(aItem.getString(WV_PhoneBookItemID, 0)))");
            String value = null;
            int size = aItem.countValues(wvidKey);
            if (size > 0) value = aItem.getString(wvidKey, 0);

            // No stored id means a first link. The value is added, set again at index 0, and
            // committed straight away, with no prompt.
            if ((size == 0) || ChatTextUtil.isEmpty(value)) { // first time link
                Log.info("updateWVIDInPhonebook. Field NOT found Lets create it : " + this.userId);
                aItem.addString(wvidKey, 0, this.userId);
                aItem.setString(wvidKey, 0, 0, this.userId);
                this.commitLinkChanges(aItem, this.userId);
            }
            else {
                Log.info("updateWVIDInPhonebook. Field Found Lets update it it : " + this.userId);
                if (this.userId.compareTo(value) != 0) {

                    // A contact that is already linked to a different id needs confirmation. The
                    // prompt passes this contact, the new id and the field key to
                    // PhoneBookRelinkHandler.
                    PromptScreen prompt = new PromptScreen(host, new PhoneBookRelinkHandler(this, aItem, this.userId, wvidKey, host.contactScreen));

                    prompt.showConfirm(null, Strings.formatString(101, new String[] {
                        this.getDisplayName(aItem), value, this.userId }), false, Strings.getString(27), 2,
                        true);
                    // Remembers the replaced id, so that committing the relink swaps it in
                    // NetworkConfig instead of adding a second link.
                    previousWvid = value;
                    prompt.refresh();

                }
                else {
                    // The contact already holds this id, so nothing is written. Only the
                    // confirmation message is shown.
                    showLinkUpdated();
                }
            }
        }
        else {
            Log.info("updateWVIDInPhonebook. Field not supported");
        }
    }

    /**
     * Walks every contact in the list. A contact whose display name differs from the target, and
     * which holds the same user id, has that value removed and is committed. Every contact whose
     * name matches, including the target itself, causes the target to be committed. For example,
     * when linking u1 to B while A and C also hold u1, A and C lose the value and B is saved.
     * Contacts that share the target's name are never unlinked. A PIMException at any commit stops
     * the walk and shows an error message instead of the success message.
     */
    private void commitLinkChanges(PIMItem pimItem, String contactListUserToLink) {
        try {
            Log.info("commitPhonebookUpdate 1");

            final int wvidKey = getWvidFieldKey();
            Enumeration e = phoneBookList.items();
            while (e.hasMoreElements()) {
                PIMItem otherItem = (PIMItem) e.nextElement();
                String otherName = this.getDisplayName(otherItem);
                String itemName = this.getDisplayName(pimItem);
                // A null display name is treated as empty, so two nameless contacts count as the
                // same name.
                if (otherName == null) otherName = "";
                if (itemName == null) itemName = "";
                Log.info("commitPhonebookUpdate 2. dispName1 = " + otherName + ". dispName2 = " + itemName);
                if (otherName.compareTo(itemName) != 0) { // Enumerating
                                                           // around all
                                                           // phonebook to
                                                           // remove old links
                    String otherWvid = this.getWvid(otherItem);
                    Log.info("commitPhonebookUpdate 3. contactListUserToLink = " + contactListUserToLink + ". tmp = " + otherWvid);
                    if (contactListUserToLink.compareTo(otherWvid) == 0) {
                        otherItem.removeValue(wvidKey, 0);
                        otherItem.commit();
                        Log.info("Committed change, removing link");
                    }
                }
                else {
                    pimItem.commit();
                    Log.info("Committed change, otherItem != pimItem");
                }
            }
            if (!ChatTextUtil.isEmpty(this.previousWvid)) {
                NetworkConfig.replaceLinkedUser(previousWvid, this.userId);
            }
            else {
                NetworkConfig.addLinkedUser(this.userId);
            }

            Log.info("commitPhonebookUpdate 4");
            showLinkUpdated();
        }
        catch (PIMException e) {
            Log.error("OZC_PhoneBook - Error in PIMItem.commit()!!!", e);
            PromptScreen.showMessage(Strings.getString(104), AlertType.CONFIRMATION,
                callback);
        }
    }

    private void showLinkUpdated() {
        PromptScreen.showMessage(Strings.formatString(103, new String[] { userId }),
            AlertType.CONFIRMATION, callback);
    }

    /**
     * Rebuilds the list form on every build. The select command is created only once, because
     * selectCommand is kept across builds. The row order matches items, so each label's index
     * resolves back to its contact.
     */
    protected void build() {
        form = PromptScreen.createListForm(Strings.getString(61), null,
            MenuScreen.returnCommand, this);
        linkForm = (MenuScreen) form;
        linkForm.setCenterRows(false);
        if (selectCommand == null) {
            selectCommand = linkForm.addCommand(linkForm.createCommand(Strings.getString(96)));
        }

        noItems = false;
        boolean found = false;
        loadItems();
        for (int i = 0; items.size() > i; i++) {
            PIMItem pimItem = (PIMItem) items.elementAt(i);
            FormItem labelItem = ItemFactory.createSimple(linkForm, getDisplayName(pimItem));
            labelItem.setLabel(Integer.toString(i));
            linkForm.addItem(labelItem);
            found = true;
        }
        // With no contacts, a centred message row stands in for the list. noItems then makes
        // select and OK just return.
        if (!found) {
            FormItem labelItem = ItemFactory.createLabel(linkForm, Strings.getString(36),
                false, true);
            linkForm.addItem(labelItem);
            linkForm.setCenterRows(true);

            noItems = true;
        }
    }

    /**
     * Opens the first contact list the device reports, for reading and writing. It returns false
     * when there is no PIM instance, no list name, or an open error. The return value is not used
     * by callers here.
     */
    private static boolean openPhoneBookList() {
        PIM pim = PIM.getInstance();
        if (pim == null) return false;

        String[] listName = null;
        try {
            listName = PIM.getInstance().listPIMLists(PIM.CONTACT_LIST);
            if ((listName == null) || (listName.length == 0)) return false;
        }
        catch (Exception e) {
            Log.error("OZC_PhoneBook openPIMList", e);
            return false;
        }
        Log.info("PIM.getInstance().listPIMLists(listType) " + listName[0]);
        try {

            phoneBookList = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE, listName[0]);
        }
        catch (Exception e) {
            Log.error("OZC_PhoneBook openPIMList", e);
            return false;
        }
        return true;
    }

    private void loadItems() {
        try {
            loadItemsFrom(phoneBookList);
        }
        catch (PIMException e) {
            Log.error("OZC_PhoneBook::openPimList", e);
        }
    }

    /**
     * Clears the cached items and appends every contact in list order. Calling getDisplayName on
     * each one may fill in the contact's formatted name in memory, which is not committed here.
     */
    private void loadItemsFrom(PIMList pimList) throws PIMException {
        items.removeAllElements();
        Enumeration en = pimList.items();
        while (en.hasMoreElements()) {
            PIMItem pimItem = (PIMItem) en.nextElement();
            String dispName = getDisplayName(pimItem);
            if (dispName == null) {
                Strings.getString(97);
            }
            items.addElement(pimItem);
        }
    }

    /**
     * Fills the formatted name first, so contacts that have only a structured name still get a
     * display name. The result is null when the name is missing or only whitespace.
     */
    private String getDisplayName(PIMItem item) {
        int nameFieldKey = getNameFieldKey();
        fillDisplayName(item);
        String result = null;
        if (item.countValues(nameFieldKey) != 0) {
            String name = item.getString(nameFieldKey, 0);
            if ((name != null) && (name.trim().length() != 0)) {
                result = name;
            }
        }
        return result;
    }

    private void fillDisplayName(PIMItem item) {
        int nameFieldKey = getNameFieldKey();
        boolean addedName = false;
        if (item.countValues(nameFieldKey) != 0) {
            String name = item.getString(nameFieldKey, 0);
            if ((name != null) && (name.trim().length() > 0)) {
                addedName = true;
            }
        }

        // This runs only when the formatted name is blank. It builds "given family" from the
        // structured name, so "Ann" and "Lee" give "Ann Lee". A contact with only one of the two
        // parts gets just that part.
        if (!addedName && (item.countValues(Contact.NAME) != 0)) {
            String[] stringArr = item.getStringArray(Contact.NAME, 0);
            if (stringArr != null) {
                StringBuffer fullName = new StringBuffer();
                if (stringArr[Contact.NAME_GIVEN] != null) {
                    fullName.append(stringArr[Contact.NAME_GIVEN]);
                }
                if (stringArr[Contact.NAME_FAMILY] != null) {
                    if (fullName.length() > 0) {
                        fullName.append(" ");
                    }
                    fullName.append(stringArr[Contact.NAME_FAMILY]);
                }
                String name = fullName.toString().trim();
                if (name.length() > 0) {
                    if (item.countValues(nameFieldKey) == 0) {
                        item.addString(nameFieldKey, 0, name);
                    }
                    else {
                        item.setString(nameFieldKey, 0, 0, name);
                    }
                }
            }
        }
    }

    private static int getNameFieldKey() {
        return Contact.FORMATTED_NAME;
    }

    /**
     * Row 0 holds a header and the contact's name, and each later row holds one phone number with
     * its label. A contact with two numbers gives a 3×2 array. An id that no contact holds gives
     * an empty array.
     */
    public String[][] getContactDetails(String id) {
        int[] supportedAttributes = phoneBookList.getSupportedAttributes(Contact.TEL);
        PIMItem item = findItemByUserId(id);
        if (item != null) {
            int valuesCount = item.countValues(Contact.TEL);
            String[][] details = null;
            details = new String[valuesCount + 1][2];
            details[0][0] = "Phonebook entry:";
            details[0][1] = getDisplayName(item);
            for (int i = 0; i < details.length - 1; i++) {
                details[i + 1][0] = Strings.getString(21);
                // The label starts as a default string. It is replaced by the first supported
                // attribute whose bit is set on this number.
                int attribute = item.getAttributes(Contact.TEL, i);
                for (int j = 0; j < supportedAttributes.length; j++) {
                    if ((attribute & supportedAttributes[j]) > 0) {
                        details[i + 1][0] = phoneBookList.getAttributeLabel(supportedAttributes[j]);
                        break;
                    }
                }
                details[i + 1][1] = item.getString(Contact.TEL, i);
            }
            return details;
        }
        return new String[][] {};
    }

    /**
     * Linear scan that returns the first contact whose stored id NetworkConfig.sameUser matches.
     * An exception during the scan is printed and gives null.
     */
    private PIMItem findItemByUserId(String id) {
        try {
            int i = 0;
            Enumeration e = phoneBookList.items();
            while (e.hasMoreElements()) {
                PIMItem aItem = (PIMItem) e.nextElement();
                String wvid = getWvid(aItem);
                Log.info("Inside findCurrUserItem() for loop. Round number " + i++);
                Log.info("mUserIdToLink = " + id + ". wvid = " + wvid);
                if (NetworkConfig.sameUser(id, wvid)) {
                    return aItem;
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty number does nothing. When the main window is busy, a message is shown first, but
     * the dial request is made in both cases.
     */
    public void callNumber(String number) {
        if (!ChatTextUtil.isEmpty(number)) {
            Log.info("Trying calling user: " + userId + " " + number);
            String msg = Strings.formatString(99, new String[] { userId, number });
            if (MainWindow.isBusy()) {
                PromptScreen.showMessage(msg, AlertType.CONFIRMATION, callback);
            }
            try {
                AppContext.midlet.platformRequest("tel:" + number);
            }
            catch (ConnectionNotFoundException e) {
                Log.error("OZC_PhoneBook platformRequest(tel: ", e);
            }
        }
    }

    /**
     * Dials directly only when the linked contact has exactly one number. Returns false only when
     * the contact has several numbers. With no numbers it shows a message, and with no linked
     * contact it asks whether to link one. Both of those cases return true.
     */
    public boolean callUser() {
        PIMItem item = findItemByUserId(userId);
        if (item != null) {

            Log.info("Call user: if (item.getPIMList().isSupportedField(Contact.TEL))");
            boolean bIsTelSupp = this.isFieldSupported(item, Contact.TEL);
            Log.info("isSupp: " + bIsTelSupp);
            int telelFieldsNumber = item.countValues(Contact.TEL);
            if (!bIsTelSupp || (telelFieldsNumber == 0)) {
                Log.info("No number for " + userId);
                PromptScreen.showMessage(Strings.formatString(98, new String[] { userId }),
                    AlertType.CONFIRMATION, callback);
            }
            else {
                if (telelFieldsNumber == 1) {
                    Log.info("Before  String number = item.getString(Contact.TEL, 0);");
                    String number = item.getString(Contact.TEL, 0);
                    Log.info(number + "  Call user: if (item.getPIMList().isSupportedField(Contact.TEL))");
                    callNumber(number);
                }
                else {
                    return false;
                }
            }

        }
        else {
            Log.info("OZC_PhoneBook.callUser(). 'mUserIdToLink' =  " + userId);

            
            // This screen handles the prompt's answer in onEvent. The prompt type is 1, and the
            // wording depends on whether NetworkConfig already lists the id as linked.
            PromptScreen prompt = new PromptScreen(host, this);

            if (NetworkConfig.isLinkedUser(userId)) {
                prompt.showConfirm(null, Strings.formatString(114,
                    new String[] { userId }), false, Strings.getString(27),
                    1, false);

            }
            else {
                prompt.showConfirm(null, Strings.formatString(100,
                    new String[] { this.userId }), false, Strings.getString(27),
                    1, false);
            }
            prompt.refresh();
        }
        return true;
    }

    public void onEvent(String text, int itemIndex, int result, boolean confirmed) {
        // A confirmed type-1 answer, or any type-2 answer, opens a new link screen for the same
        // user. Only type 2 carries previousWvid over, so its commit replaces the old link.
        if (((confirmed) && (result == 1)) || (result == 2)) {
            Log.info("OZC_PhoneBook.CommitData(). Calling OZC_PhoneBook constructor. 'mUserIdToLink' =  " + userId);
            PhoneBookLinkScreen phoneBook = new PhoneBookLinkScreen(host, callback, this.userId);
            if (result == 2) {
                phoneBook.previousWvid = this.previousWvid;
            }
            phoneBook.refresh();
        }
        else {
            callback.refresh();
        }

    }

    /**
     * Reopens the contact list and registers every non-empty stored id with NetworkConfig. This
     * restores the links from the contacts themselves.
     */
    public void relinkAllItems() {
        openPhoneBookList();
        try {
            int i = 0;
            Enumeration e = phoneBookList.items();
            while (e.hasMoreElements()) {
                PIMItem aItem = (PIMItem) e.nextElement();
                String wvid = getWvid(aItem);
                Log.info("Inside OZC_PhoneBook:initPhoneBookLinks() for loop. Round number " + i++);
                Log.info("--  Found  wvid = " + wvid);
                if (!ChatTextUtil.isEmpty(wvid)) NetworkConfig.addLinkedUser(wvid);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isEnabled() {
        return false;
    }

    /**
     * Static entry point that lets other classes run the private commit on a given screen.
     */
    public static void commitFromOuter(PhoneBookLinkScreen linkScreen, PIMItem item, String userIdToLink) {
        linkScreen.commitLinkChanges(item, userIdToLink);
    }
}
