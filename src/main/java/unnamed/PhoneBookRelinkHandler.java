package unnamed;

import javax.microedition.pim.PIMItem;

/**
 * Answer to the question whether a phone-book contact already linked to another user id is to be
 * relinked: confirming writes the new id into the contact's field and commits the link, anything
 * else shows the screen the link was started from again.
 */
public final class PhoneBookRelinkHandler implements ScreenCallback {
    private final PhoneBookLinkScreen linkScreen;
    private final PIMItem item;
    private final String userId;
    private final int field;

    /**
     * The link screen's results, including the alerts of the commit, go back to returnTo from now
     * on.
     */
    public PhoneBookRelinkHandler(PhoneBookLinkScreen linkScreen, PIMItem item, String userId, int field,
            ScreenCallback returnTo) {
        this.linkScreen = linkScreen;
        this.item = item;
        this.userId = userId;
        this.field = field;
        linkScreen.callback = returnTo;
    }

    public void onEvent(String text, int index, int code, boolean confirmed) {
        if (confirmed) {
            item.setString(field, 0, 0, userId);
            PhoneBookLinkScreen.commitFromOuter(linkScreen, item, userId);
            return;
        }
        linkScreen.callback.refresh();
    }

    public Screen getDisplay() {
        return linkScreen.callback.getDisplay();
    }

    public void refresh() {
        linkScreen.callback.refresh();
    }
}
