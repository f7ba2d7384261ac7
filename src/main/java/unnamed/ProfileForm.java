/*
 * Builds and refreshes a non-editable profile screen for one contact, combining roster data from
 * Navigator.account.contactList with the BuddyInfo session that contacts holds for contactId.
 * Unless it is in creating mode, the constructor lays out the screen at once; in creating mode,
 * deliver waits until a session exists for contactId, then builds and shows the screen once.
 * addFieldItems appends each label and value pair. The value items of fields that can change are
 * kept in arrays, so a later deliver can swap them through updateFieldItems without rebuilding the
 * list. Cancel or select returns to the roster and closes through the callback.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ProfileForm extends BaseScreen
    implements TextReceiver {
    private ItemListScreen screen;
    private Command cancelCommand;
    private ContactList2 contacts;
    private boolean creating;
    /**
     * Set only in the avatar layout; deliver updates its status text, status image and icon only
     * in that same layout.
     */
    private MenuItemText avatarItem;
    /**
     * Full-name label used when neither compact mode nor avatars apply in the vcard layout.
     */
    private BaseItem summaryItem;
    private MenuItemLabel avatarLabel;
    public String contactId;
    /**
     * Each of these arrays holds the value lines now on screen for one field. It is replaced by
     * whatever updateFieldItems returns, so it always tracks the live items.
     */
    private Item[] infoItems;
    private Item[] workItems;
    private Item[] homeItems;
    /**
     * Style 11 with a link target when a value exists, style 0 placeholder otherwise; deliver
     * swaps the item when that state changes.
     */
    private TextItem noteItem;
    private Item[] phoneItems;
    private Item[] addressItems;
    private Item[] emailItems;

    public
    ProfileForm(ImMidlet imMidlet, ResultCallback resultCallback, ContactList2 contactList, String id, boolean creating) {
        // In creating mode nothing is laid out here, and screen stays null until deliver builds
        // it.
        super(imMidlet, resultCallback);
        summaryItem = null;
        infoItems = null;
        workItems = null;
        homeItems = null;
        noteItem = null;
        phoneItems = null;
        addressItems = null;
        emailItems = null;
        contacts = contactList;
        contactId = id;
        this.creating = creating;
        if(!this.creating) {
            buildLayout(id);
        }
    }

    public final boolean isEditable() { return false; }

    private MenuItemText createAvatarItem(ItemListScreen rightFnLabelComponent, String string, BuddyInfo buddyInfo) {
        String name;
        // The name falls back from the roster nickname to value 263, then value 267, then
        // localized string 192. The status likewise becomes string 192 when the contact is not in
        // the list.
        if(Misc.isEmpty(name = Navigator.account.contactList.getNickname(string)) && Misc.isEmpty(name = (String) buddyInfo.getValue(263)) && Misc.isEmpty(name = (String) buddyInfo.getValue(267))) {
            name = Localizer.getString(192);
        }
        String status;
        if((status = getNameOrStatus(string)) == null) {
            status = Localizer.getString(192);
        }
        short statusImage = Navigator.account.contactList.getStatusImage(string);
        String[] labelText = {name, status};
        Image icon = null;
        // The icon is loaded only when settings 176 and 177 are both true; otherwise the item has
        // none.
        if(Settings.getBoolean((short) 176) && Settings.getBoolean((short) 177)) {
            icon = buddyInfo.loadImage();
        }
        return new MenuItemText(rightFnLabelComponent, labelText, statusImage, 1, icon, 14737632, 0, false);
    }

    /**
     * Returns the status label of the contact, or null if it is not in the list.
     */
    private String getNameOrStatus(String key) {
        int index;
        ContactList2 contactList;
        // An unknown status is described from the subscription and availability at the same index;
        // otherwise the status's own label is used.
        if((index = (contactList = Navigator.account.contactList).indexOf(key)) != -1) {
            final AvailabilityState state;
            if((state = Navigator.account.contactList
                    .getStatusAt(index)).isUnknown()) {
                return ContactList2.describeAvailability(contactList.isSubscribedAt(index), contactList
                        .getAvailabilityAt(index));
            }
            return state.getLabel();
        }
        return null;
    }

    private void buildLayout(String string) {
        screen = new ItemListScreen(this);
        screen.setPressed(false);
        screen.wrapText = false;
        // Spacing between fields is half the small bold font height; spacers use one or two of
        // these gaps.
        final int gap = Misc.getSmallProportionalFontB().getHeight()/2;
        cancelCommand = screen.addCommand(ItemListScreen.cmdCancel);
        screen.resetSelection();
        final boolean avatars = Settings.getBoolean((short) 176);
        boolean vcard;
        // Text 1032 heads the list unless both the vcard setting 187 and avatars are on.
        if(!(vcard = Settings.getBoolean((short) 187)) || !avatars) {
            screen.appendItem(BaseItem.createText(screen, Localizer.getString(1032), 1, false));
        }
        // The prefix is stripped only for roster lookups; the session is still fetched with the
        // unstripped contactId.
        string = BookmarkList.stripPrefix(string);
        final int index = Navigator.account.contactList.indexOf(string);
        final BuddyInfo session = contacts.getSession(contactId);
        // The non-vcard, non-compact layout lists nickname, id, status and resource straight from
        // the roster and keeps no item arrays, so deliver has nothing to update in it.
        if(!vcard && !Settings.isCompactMode()) {
            if(!Settings.hidesNickname()) {
                final String nameLabel = Localizer.getString(1027);
                final String nickname = Navigator.account.contactList.getNickname(string);
                addFieldItems(screen, nameLabel, nickname);
            }
            final String idLabel = Settings.isCompactMode() ? Localizer.getString(67) : Localizer.getString(1026);
            addFieldItems(screen, idLabel, string);
            final String statusLabel = Localizer.getString(26);
            // Status and resource rows appear only when the contact is in the roster.
            if(index != -1) {
                ContactList2 contactList;
                AvailabilityState state;
                String status;
                // Status text priority: the state label, then a description of subscription and
                // availability, and finally, if the setting allows and it is non-empty, the status
                // message overrides both.
                if(Misc.isEmpty(status = (state = (contactList = Navigator.account.contactList).getStatusAt(index)).getLabel())) {
                    status = ContactList2.describeAvailability(contactList.isSubscribed(string), contactList.getAvailability(string));
                }
                if(Settings.showsStatusMessage()) {
                    String message;
                    if(!Misc.isEmpty(message = Navigator.account.contactList.getStatusMessage(string))) {
                        status = message;
                    }
                }
                final String resource = contactList.getResourceAt(index);
                short image;
                // fall back to the contact's own status image
                if((image = (short) state.getImageFor(contactList.getPresenceCode(string), contactList.getPresenceShow(string), resource)) == -1) {
                    image = contactList.getStatusImage(string);
                }
                addFieldItems(screen, statusLabel, status, image);
                final String resourceLabel = Localizer.getString(22);
                final String resourceText = ContactList2.describeResource(resource, Navigator.account.contactList.isSubscribed(string));
                addFieldItems(screen, resourceLabel, resourceText);
            }
        }
        else {
            // Second layout: the top rows are the compact name and status rows, the avatar item or
            // a full-name label, chosen in that order.
            if(Settings.isCompactMode()) {
                final ContactList2 contactList = Navigator.account.contactList;
                final String name = Navigator.account.contactList.getDisplayNameAt(index);
                workItems = addFieldItems(screen, Localizer.getString(1001), name);
                screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                final String status = ContactList2.describeAvailability(contactList.isSubscribed(string), contactList.getAvailability(string));
                final short image = contactList.getStatusImage(string);
                addFieldItems(screen, Localizer.getString(26), status, image);
                screen.appendItem(BaseItem.createSpacer(screen, gap * 2, true));
            }
            else if(avatars && Settings.getBoolean((short) 177)) {
                avatarItem = this.createAvatarItem(screen, string, session);
                screen.appendItem(avatarItem);
                screen.appendItem(BaseItem.createSpacer(screen, gap, true));
            }
            else {
                final String fullName = session.getFullName(true);
                summaryItem = BaseItem.createLabel(screen, fullName);
                screen.appendItem(summaryItem);
            }
            String value;
            // Status message first, then vCard value 265 only in vcard mode, then placeholder 192;
            // deliver's own fallback to 265 does not check the vcard setting.
            if(Misc.isEmpty(value = Navigator.account.contactList.getStatusMessage(string)) && (!vcard || Misc.isEmpty(value = (String) session.getValue(265)))) {
                value = Localizer.getString(192);
            }
            infoItems = addFieldItems(screen, Localizer.getString(106), value);
            screen.appendItem(BaseItem.createSpacer(screen, gap, true));
            // vcard mode shows getFullName without the sn fallback, the joined name pair, the note
            // link and the getDisplayString value, each with placeholder 192 when empty.
            if(vcard) {
                if(Misc.isEmpty(value = session.getFullName(false))) {
                    value = Localizer.getString(192);
                }
                workItems = addFieldItems(screen, Localizer.getString(1127), value);
                screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                if(Misc.isEmpty(value = session.getFormattedName())) {
                    value = Localizer.getString(192);
                }
                homeItems = addFieldItems(screen, Localizer.getString(1137), value);
                screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                if(!Settings.isCompactMode()) {
                    screen.appendItem(BaseItem.createHeader(screen, Localizer
                            .getString(1130), false, true, 10855845, false, false));
                    // A non-empty value becomes a style 11 link item targeting the value itself;
                    // an empty one becomes a plain style 0 placeholder.
                    if(Misc.isEmpty(value = session.getPrimaryString())) {
                        value = Localizer.getString(192);
                        noteItem = BaseItem.createTextItem(screen, value, 0, false, false, -1, false, true);
                    }
                    else {
                        noteItem = BaseItem.createTextItem(screen, value, 11, true, false, -1, true, true);
                        noteItem.linkTarget = value;
                    }
                    screen.appendItem(noteItem);
                    screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                }
                if(Misc.isEmpty(value = session.getDisplayString())) {
                    value = Localizer.getString(192);
                }
                phoneItems = addFieldItems(screen, Localizer.getString(1131), value);
            }
            else {
                // Without vcard, values 259 and 258 are shown only when a session exists, and the
                // phone number comes from the roster.
                if(session != null) {
                    if(Misc.isEmpty(value = (String) session.getValue(259))) {
                        value = Localizer.getString(192);
                    }
                    addFieldItems(screen, Localizer.getString(1129), value);
                    screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                    if(Misc.isEmpty(value = (String) session.getValue(258))) {
                        value = Localizer.getString(192);
                    }
                    addFieldItems(screen, Localizer.getString(1128), value);
                    screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                }
                value = Navigator.account.contactList.getPhoneNumber(string);
                phoneItems = addFieldItems(screen, Localizer.getString(1131), value);
            }
            if(!Settings.isCompactMode()) {
                screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                // Address and email rows read values 1394 and 1397 from the session, and the id
                // row follows them.
                if(Misc.isEmpty(value = (String) session.getValue(1394))) {
                    value = Localizer.getString(192);
                }
                addressItems = addFieldItems(screen, Localizer.getString(1132), value);
                screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                if(Misc.isEmpty(value = (String) session.getValue(1397))) {
                    value = Localizer.getString(192);
                }
                emailItems = addFieldItems(screen, Localizer.getString(1133), value);
                screen.appendItem(BaseItem.createSpacer(screen, gap, true));
                addFieldItems(screen, Localizer.getString(1026), string);
            }
        }
        new ContactList(Navigator, this, string);
        final String[][] entryDetails = ContactList.getEntryDetails(string);
        // Each extra entry is a pair: index 0 is the caption and index 1 the value.
        for(int i = 0; i < entryDetails.length; ++i) {
            addFieldItems(screen, entryDetails[i][0], entryDetails[i][1]);
        }
    }

    private Item[] addFieldItems(ItemListScreen itemList, String string, String string2) {
        // -1 means no image, so the value is shown as wrapped text.
        return addFieldItems(itemList, string, string2, -1);
    }

    /**
     * Appends a caption followed by its value, with an image when imageIndex is not -1.
     *
     * @return the items showing the value
     */
    private static Item[] addFieldItems(ItemListScreen itemListScreen, String label, String remainder, int imageIndex) {
        itemListScreen.appendItem(BaseItem.createHeader(itemListScreen, label, false, true, 10855845, false, false));
        itemListScreen.reserveScrollbar = true;
        Item[] array;
        // With an image, the value is one image item. Otherwise it is wrapped to the content width
        // into as many text lines as needed, and all of them are returned.
        if(imageIndex != -1) {
            final BaseItem item = BaseItem.createImageItem(itemListScreen, imageIndex,
                remainder, true, 0, 4, 4);
            itemListScreen.appendValue(item, true);
            array = new Item[]{item};
        }
        else {
            array = BaseItem.createWrappedText(itemListScreen, remainder, Misc.getSmallProportionalFontB(), false, 0, true, false, true, itemListScreen
                    .getContentWidth(), false);
            itemListScreen.appendValues(array, true);
        }
        return array;
    }

    /**
     * Replaces the value items in place, inserting or removing the lines that differ in number.
     */
    private Item[] updateFieldItems(Item[] array, String string) {
        // Example: two old lines and three new ones replace both old lines and insert the third
        // after the new second line; one new line over three old ones replaces the first and
        // removes the other two. Callers must store the returned array, or the next update would
        // target removed items.
        final Item[] items = BaseItem.createWrappedText(screen, string, Misc
                .getSmallProportionalFontB(), false, 0, true, false, true, screen.getContentWidth(), false);
        for(int i = 0; i < items.length && i < array.length; ++i) {
            screen.replaceItem(array[i], items[i]);
        }
        if(items.length > array.length) {
            for(int j = array.length; j < items.length; ++j) {
                // items[j - 1] is already on screen at this point, so each insert keeps the new
                // lines in order.
                screen.insertAfter(items[j - 1], items[j]);
            }
        }
        else if(items.length < array.length) {
            for(int k = items.length; k < array.length; ++k) {
                screen.removeItem(array[k]);
            }
        }
        return items;
    }

    public final void handleCommand(Command command, Item baseItem, ItemListScreen itemListScreen) {
        // Cancel and select both leave the form: the roster is activated first, then the callback
        // closes this screen.
        if(command == cancelCommand || command == ItemListScreen.cmdSelect) {
            Navigator.rosterView.activate();
            callback.onClose();
        }
    }

    public final Command[] getCommands(Item baseItem, ItemListScreen itemListScreen) {
        return null;
    }

    public final void onItemChanged(Item baseItem) {
    }

    public final void onError() {
        TextScreen.showAlert(Localizer.getString(18), AlertType.ERROR, callback);
    }

    public final void prepare() {
        // Relies on buildLayout having run; until then screen is null.
        currentScreen = screen;
    }

    /**
     * Refreshes the form when new data arrives for the shown contact.
     */
    public final void deliver(String string) {
        // Data for other contacts is ignored, and the match is against the unstripped contactId.
        if(!string.equals(contactId)) {
            return;
        }
        // While the form is hidden, the only work done is the one-time build in creating mode once
        // the session exists. creating is then cleared so later deliveries do not rebuild, and
        // updates for a built but hidden form are skipped.
        if(!ScreenUtil.isVisible(getScreen())) {
            if(creating && contacts.getSession(contactId) != null) {
                buildLayout(contactId);
                show();
                creating = false;
            }
            return;
        }
        final BuddyInfo session = contacts.getSession(contactId);
        String value = null;
        // Only the vcard and compact layouts keep updatable items; the plain layout is just
        // repainted.
        if(Settings.getBoolean((short) 187) || Settings.isCompactMode()) {
            if(Settings.isCompactMode()) {
                if(avatarLabel != null) {
                    avatarLabel.imageId = Navigator.account.contactList.getStatusImage(contactId);
                }
            }
            else if(Settings.getBoolean((short) 176) && Settings.getBoolean((short) 177)) {
                // Avatar layout: the status line, the status image index and the reloaded avatar
                // icon are refreshed.
                if((value = getNameOrStatus(string)) == null) {
                    value = Localizer.getString(192);
                }
                avatarItem.setItem(1, value);
                final short statusImage = Navigator.account.contactList.getStatusImage(string);
                avatarItem.selectedIndex = statusImage;
                avatarItem.setIcon(session.loadImage());
            }
            else {
                value = session.getFullName(true);
                summaryItem.setLabel(value);
            }
            // The status message is looked up by session.id, and the fallback to 265 applies even
            // without the vcard setting.
            if(Misc.isEmpty(value = Navigator.account.contactList.getStatusMessage(session.id)) && Misc.isEmpty(value = (String) session.getValue(265))) {
                value = Localizer.getString(192);
            }
            infoItems = updateFieldItems(infoItems, value);
            if(Settings.getBoolean((short) 187)) {
                if(Misc.isEmpty(value = session.getFullName(false))) {
                    value = Localizer.getString(192);
                }
                workItems = updateFieldItems(workItems, value);
                if(Misc.isEmpty(value = session.getFormattedName())) {
                    value = Localizer.getString(192);
                }
                homeItems = updateFieldItems(homeItems, value);
                if(Misc.isEmpty(value = session.getDisplayString())) {
                    value = Localizer.getString(192);
                }
                phoneItems = updateFieldItems(phoneItems, value);
                if(!Settings.isCompactMode()) {
                    // swap the note item when its style has to change
                    if(Misc.isEmpty(value = session.getPrimaryString())) {
                        value = Localizer.getString(192);
                        // The item style shows which variant is on screen, 11 for the link and 0
                        // for the placeholder; relayout follows each swap.
                        if(noteItem.style == 11) {
                            final TextItem oldItem = noteItem;
                            noteItem = BaseItem.createTextItem(screen, value, 0, false, false, -1, false, true);
                            screen.replaceItem(oldItem, noteItem);
                            screen.relayout();
                            noteItem.linkTarget = null;
                        }
                    }
                    else if(noteItem.style == 0) {
                        final TextItem oldItem = noteItem;
                        noteItem = BaseItem.createTextItem(screen, value, 11, true, false, -1, true, true);
                        noteItem.linkTarget = value;
                        screen.replaceItem(oldItem, noteItem);
                        screen.relayout();
                    }
                    // setText runs in every case, so an item whose style did not change still gets
                    // the new value.
                    noteItem.setText(value);
                    if(Misc.isEmpty(value = (String) session.getValue(1394))) {
                        value = Localizer.getString(192);
                    }
                    addressItems = updateFieldItems(addressItems, value);
                    if(Misc.isEmpty(value = (String) session.getValue(1397))) {
                        value = Localizer.getString(192);
                    }
                    emailItems = updateFieldItems(emailItems, value);
                }
            }
        }
        // The repaint covers every path that reaches this point, including layouts with nothing to
        // update.
        getScreen().repaint();
    }
}
