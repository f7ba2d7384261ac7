/*
 * Holds one image tied to a contact group, along with its raw bytes, the decoded Image,
 * descriptive text, a type code and a pair of edit values that hasChanged compares. Bytes arrive
 * through setData, or through onNotify, which reads a downloaded file, saves it under the avatar
 * directory and updates the chat header when a pending request matches the selected contact.
 * setData (for non-null bytes), setTags and setFileName mark the object dirty, and setDirty is the
 * only way to clear that flag.
 */
package unnamed;

import com.oz.mobile.libraries.application.Messenger;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;

/**
 * Image associated with a contact, with its descriptive data and edit state
 */
public final class Avatar implements Notifier {

    public ContactGroup owner = null;

    /**
     * setTags stores the caller's array reference and getTags returns that same reference, so
     * callers share one array.
     */
    private String[] tags = null; // keywords associated with the image

    public String title, description;
    public String fileName;
    public int type;

    public String url;
    public String caption;
    public boolean locked;
    public int state;
    /**
     * Stays zero when built through the five-argument constructor, unless setTimestamp changes it
     * later.
     */
    private long timestamp = 0;

    public boolean pending = false; // if true, a request for obtaining has been
                                    // posted

    public byte[] data = null; // the raw image bytes, also saved into a file

    private String currentValue = ""; // value when edit is done
    private String previousValue = ""; // value when editing starts

    private boolean dirty = false;

    public Image image = null;

    public Avatar(ContactGroup owner, String fName, String title, int type,
                  String desc) {
        // Delegates with a timestamp of 0, keeping the owner and title passed here.
        this(owner, fName, title, type, 0L, desc);
    }

    public Avatar(ContactGroup owner, String fName, String title, int type,
                  long timestamp, String desc) {
        super();
        this.owner = owner;
        // The stripped name is the form used later for findContact and for the avatar file paths
        // built in onNotify.
        this.fileName = MessengerUtils.stripWvPrefix(fName);
        this.title = title;
        this.type = type;
        // Every newly constructed Avatar starts in state 7.
        this.state = 7;
        this.timestamp = timestamp;
        this.description = desc;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Accepts only types 1, 2, 4, 6 and 9, so types 3 and 5 get a label in getLabel but are still
     * reported unsupported here.
     */
    public final static boolean isSupportedType(int type) {
        boolean support = false;

        switch (type) {
            case 1:
            case 2:
            case 4:
            case 6:
            case 9:
                support = true;
                break;
        }

        return support;
    }

    /**
     * Stores the bytes and creates the image from them; null clears the image
     */
    public final void setData(byte[] bytes) {
        data = bytes;
        if (data == null)
            image = null;
        else {
            // In compact mode the bytes are kept but no Image is decoded, so image keeps whatever
            // it held before.
            if (!ChatController.getInstance().compactMode) {
                image = Image.createImage(data, 0, data.length);
            }
            // The flag is raised only for non-null bytes; clearing with null leaves it as it was.
            dirty = true;
        }
    }

    public final void setPreviousValue(String value) {
        previousValue = value;
    }

    public final void setCurrentValue(String value) {
        currentValue = value;
    }

    public final boolean hasChanged() {
        // A null currentValue would throw here, while a null previousValue simply counts as
        // changed.
        final boolean changed = !currentValue.equals(previousValue);
        return changed;
    }

    public final String getPreviousValue() {
        return previousValue;
    }

    public final String getCurrentValue() {
        return currentValue;
    }

    /**
     * Clears only the bytes and both edit values; image, dirty, tags and the descriptive fields
     * stay as they were.
     */
    public final void reset() {
        data = null;
        previousValue = currentValue = "";
    }

    public final void showToast(String message) {
        // Passes this object, which implements Notifier, to the shared store together with the
        // message.
        Messenger.getSharedStore().init(
                        message,
                        60,
                        40,
                        3,
                        this);

    }

    /**
     * Called with the name of the file that was downloaded into the local store
     */
    public final void onNotify(final String fileName) {
        // A null name does nothing; any exception inside is swallowed, so a failure skips the
        // remaining steps and leaves pending set if it happens before that flag is cleared.
        if (fileName != null)
            try {

                // Unlike setData, this path decodes the Image even in compact mode.
                data = MiscUtil.readFile(fileName);
                if (data != null)
                    image = Image.createImage(data, 0, data.length);
                boolean showNamesRequired = false;
                final ChatController controller = ChatController
                                .getInstance();

                // The bytes are stored as avatarDir + fileName + ".jpg", and only after that is
                // the "_temp" copy deleted.
                MiscUtil.saveFile(data,
                                MessengerUtils.getAvatarDir()
                                                + this.fileName + ".jpg",
                                true);
                MiscUtil.deleteFile(MessengerUtils.getAvatarDir() + this.fileName
                                + "_temp" + ".jpg");

                // Only a Screen on the display counts here; the header changes only when the
                // current session's selected contact is the one found by this file name.
                final boolean inContactsView = controller.display
                                .getCurrent() instanceof Screen;

                if (inContactsView && pending) {
                    if (controller.currentAccount.getSession(false)
                                    .getSelected() == controller.currentAccount
                                    .getSession(false).findContact(this.fileName))
                        controller.chatView.headerPanel
                                        .setAvatar(image);
                    // Clearing pending here means a later notification for the same file will not
                    // touch the header again.
                    pending = false;
                    showNamesRequired = true;
                }
                // A repaint is scheduled only in the pending case above.
                if (showNamesRequired)
                    controller.chatView.scheduleRepaint();
            } catch (final Exception e) {

            }

    }

    /**
     * This returns the tags associated with this image
     */
    public final String[] getTags() {
        return this.tags;
    }

    /**
     * This sets the tags for this image
     */
    public final void setTags(final String[] tags) {
        if (this.tags == null) {
            this.tags = new String[2];
        }
        this.tags = tags;
        // Every call marks the object dirty, even one that passes null.
        dirty = true;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * @return true if the type is the default type 0
     */
    public final boolean isDefaultType() {
        boolean isDefault = false;
        if (this.type == 0)
            isDefault = true;
        return isDefault;
    }

    /**
     * Maps the type to a LookController label key and resolves it for the given account; any type
     * other than 0 to 6 or 9, such as 7 or 8, yields null.
     */
    public final String getLabel(final Account member) {
        String label = null;
        final ChatController controller = ChatController.getInstance();
        switch (this.type) {
            case 0:
                label = controller.getKeyAt(
                                LookController.LABEL_0, member);
                break;

            case 1:
                label = controller.getKeyAt(
                                LookController.LABEL_1, member);
                break;

            case 2:
                label = controller.getKeyAt(
                                LookController.LABEL_2, member);
                break;

            case 3:
                label = controller.getKeyAt(
                                LookController.LABEL_3, member);
                break;

            case 4:
                label = controller.getKeyAt(
                                LookController.LABEL_4, member);
                break;

            case 5:
                label = controller.getKeyAt(
                                LookController.LABEL_5, member);
                break;

            case 6:
                label = controller.getKeyAt(
                                LookController.LABEL_6, member);
                break;

            case 9:
                label = controller.getKeyAt(
                                LookController.LABEL_9, member);
                break;
        }

        return label;
    }

    // Returns the file name unless it is empty, else null
    public final String getValidFileName() {
        if (!MiscUtil.isEmptyText(fileName))
            return fileName;
        return null;
    }

    /**
     * Returns the first of title, description and fileName that MiscUtil.isEmptyText does not
     * reject, or null when all three are empty.
     */
    public final String getDisplayName() {
        if (!MiscUtil.isEmptyText(title))
            return title;
        if (!MiscUtil.isEmptyText(description))
            return description;
        if (!MiscUtil.isEmptyText(fileName))
            return fileName;
        return null;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final void setTimestamp(long newTimestamp) {
        timestamp = newTimestamp;
    }

    /**
     * A null name keeps the old one but still marks the object dirty; unlike the constructor, no
     * prefix is stripped here.
     */
    public final void setFileName(String fN) {
        if (fN != null)
            fileName = fN;
        dirty = true;
    }
}
