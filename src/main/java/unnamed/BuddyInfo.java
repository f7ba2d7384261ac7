/*
 * Holds one contact's vCard data as a vector of keyed PropertyNode trees, together with the avatar
 * image bytes, and mirrors the avatar to a JPEG file named after the contact id in the avatar
 * directory. parseVCard hands the text to a VCardParser with this object as its target, and
 * setValue, getValue and the name getters read and write the node tree. For a new photo,
 * writeTempFile writes the bytes to a temp file and asks Settings to scale it, passing this object
 * as listener. onText then copies the scaled file into the final file, deletes the temp file and
 * refreshes the roster or message view. setPhoto instead stores the bytes directly through
 * saveAvatar.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The vCard data 
 *
 */
public final class BuddyInfo implements ChatListener {
    public String id = null;
    /**
     * Top-level PropertyNode entries; setValue and ensureNode only append a key that no top-level
     * node has yet, while nested children are reached only through getValue and findValue.
     */
    private Vector nodes = null;
    public boolean modified = false;
    /**
     * Raw image bytes set by setData, setPhoto, loadFromFile or onText; saveAvatar, writeTempFile
     * and encodePhoto read this field.
     */
    private byte[] data = null;
    private Image image = null;
    public String mimeType = null;
    private byte[] fileData = null;
    /**
     * The order fixes the index meaning shared with typeIndex and setMimeType: 0 gif, 1 jpeg, 2
     * bmp, 3 png.
     */
    private String[] formats = {"gif", "jpeg", "bmp", "png"};
    
    public BuddyInfo() {
        this(null);
    }

    public BuddyInfo(String sid) {
        id = sid;
        nodes = new Vector();
    }

    public final void parseVCard(String vcard) {
        // The parser receives this object as its target, so parsed results are stored into this
        // instance.
        final VCardParser parser;
        (parser = new VCardParser(vcard, this)).parse();
    }

    /**
     * Merges into or replaces the top-level node with this key, or appends a new one.
     */
    public final void setValue
    (int key, Object value) {
        int index;
        int found = (index = 0);
        PropertyNode ptr = null;
        // Only the first matching top-level node is touched, because found ends the loop. A
        // PropertyNode value is merged into it and any other value replaces the old one, so
        // setting a key twice with strings keeps only the last string.
        for (; found == 0 && index < nodes.size(); ++index) {
            final Object element = nodes.elementAt(index);
            if (!(element instanceof PropertyNode) || key != ((PropertyNode) (ptr = (PropertyNode) element)).key) {
                continue;
            }
            found = 1;
            if (value instanceof PropertyNode) {
                ptr.merge(value);
            } else if (ptr.value == value) {
                continue;
            } else {
                ptr.value = value;
            }
        }
        // If no top-level node has the key, the value becomes a new node at the end, even when the
        // value is itself a PropertyNode.
        if (found == 0) {
            ptr = new PropertyNode(key, value);
            nodes.addElement(ptr);
        }
    }

    /**
     * Looks the key up among the top-level nodes and, failing that, in their children.
     */
    public final Object getValue
    (int key) {
        Object o = null;
        int n = 0;
        int found = 0;
        PropertyNode ptr = null;
        // Top-level nodes are checked in order. A direct key match yields its value, or its
        // children vector when the value is null; otherwise the node's subtree is searched through
        // findValue and the first non-null hit wins. A deep match under an earlier node therefore
        // beats a direct match on a later one.
        while (found == 0 && n < nodes.size()) {
            final Object element = nodes.elementAt(n);
            if (element instanceof PropertyNode && key == (ptr = (PropertyNode) element).key) {
                if ((o = ptr.value) == null && ptr.children != null) {
                    o = ptr.children;
                }
                found = 1;
            } else if (element instanceof PropertyNode && (o = findValue(ptr, key)) != null) {
                found = 1;
            }
            ++n;
        }
        return o;
    }

    private Object findValue
    (PropertyNode parent, int key) {
        Object value = null;
        final Vector parentNodes = parent.children;
        int n = 0;
        PropertyNode ptr = null;
        // Depth first, in child order: a child with the key returns its value at once, even a null
        // one; otherwise that child's own children are searched before its next sibling.
        for(; parentNodes != null && n < parentNodes.size(); ++n) {
            if(parentNodes.elementAt(n) != null && parentNodes.elementAt(n) instanceof PropertyNode) {
                if((ptr = (PropertyNode) parentNodes.elementAt(n)).key == key) return ptr.value;
                else if((value = findValue(ptr, key)) != null) return value;
            }
        }
        return null;
    }

    /**
     * Follows the first child of the first node down to the deepest one.
     */
    public final String getPrimaryString() {
        final Object value;
        // Value 260 must resolve to a non-empty vector, which getValue yields for a node with a
        // null value and children. Its first element is descended via getChild(0) until no child
        // remains, and that leaf's value is returned only if it is a String.
        if ((value = getValue(260)) instanceof Vector && ((Vector) value).size() > 0) {
            final Vector vector;
            PropertyNode propertyNode = (PropertyNode) (vector = (Vector) value).elementAt(0);
            for (Object child = propertyNode.getChild(0); child != null; child = ((PropertyNode) child)
                    .getChild(0)) {
                propertyNode = (PropertyNode) child;
            }
            if (propertyNode instanceof PropertyNode && propertyNode.value instanceof String) {
                return (String) propertyNode.value;
            }
        }
        return null;
    }

    public final String getDisplayString() {
        Object value = getValue(261);
        // Nested vectors are unwrapped by always taking element 0, stopping at an empty one; the
        // result is read as a String either directly or from a PropertyNode's value, otherwise
        // null.
        while (value instanceof Vector) {
            final Vector vector;
            if ((vector = (Vector) value).size() <= 0) {
                break;
            }
            value = vector.elementAt(0);
        }
        if (value instanceof PropertyNode && ((PropertyNode) (value = (PropertyNode) value)).value != null
                && ((PropertyNode) value).value instanceof String) {
            return (String) ((PropertyNode) value).value;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    public final void ensureNode(int key) {
        int index;
        int found = (index = 0);
        Object elementAt = null;
        while (found == 0 && index < nodes.size()) {
            // Only top-level nodes count, so a key that exists only as a child still gets a new
            // empty top-level node.
            if (!((elementAt = nodes.elementAt(index)) instanceof PropertyNode) || key != ((PropertyNode)elementAt).key) {
                ++index;
            } else {
                found = 1;
            }
        }
        if (found == 0) {
            elementAt = new PropertyNode(key);
            nodes.addElement(elementAt);
        }
    }

    public final void clear() {
        if (nodes != null) {
            nodes.removeAllElements();
        }
    }

    public final Object findNode(int k) {
        Object ptr = null;
        int i = 0;
        boolean found = false;
        for(Object tmp = null; !found && i < nodes.size(); i++) {
            // Unlike getValue, this checks only top-level nodes and returns the node itself, or
            // null if none has the key.
            if((tmp = nodes.elementAt(i)) instanceof PropertyNode && k == ((PropertyNode) tmp).key) {
                ptr = tmp;
                found = true;
            }
        }
        return ptr;
    }

    /**
     * @param sn whether to fall back to the given and family names and then the id
     */
    public final String getFullName(boolean sn) {
        String name;
        // Value 267 wins whenever it is non-null, even if empty. Only when it is null and sn is
        // true are 257 and then 268 tried, then the joined 258 and 259 pair, then id. Example:
        // with 267, 257 and 268 absent, 258 Ann and 259 Lee give Ann Lee. With sn false, a null
        // 267 yields null.
        if((name = (String) getValue(267)) == null && sn && Misc.isEmpty(name = (String) getValue(257)) && Misc.isEmpty(name = (String) getValue(268))) {
            String fname = (String) getValue(258);
            String sname = (String) getValue(259);
            if(Misc.isEmpty(fname)) {
                name = sname;
            } else if(Misc.isEmpty(sname)) {
                name = fname;
            } else {
                name = fname + " " + sname;
            }
            if(Misc.isEmpty(name)) {
                name = id;
            }
        }
        return name;
    }

    public final String getFormattedName()  {
        String fname = (String) getValue(258);
        String sname = (String) getValue(259);
        // Joins 258 and 259 with one space, dropping whichever is empty; when both are empty it
        // returns 259 as it is, null or empty.
        if(Misc.isEmpty(fname)) {
            return sname;
        } else if(Misc.isEmpty(sname)) {
            return fname;
        } else {
            return fname + " " + sname;
        }
    }

    public static String getAvatarDir() {
        // The folder sits under the storage root and is named from setting string 0 plus _avatars;
        // every path in this class puts the id followed by .jpg inside it.
        return Settings.getInstance().getStorageRoot() + Settings.getString((short) 0) + "_avatars/";
    }

    public final void setPhoto(byte[] bytes, boolean updateState) {
        storeAndSave(bytes);
        // modified takes updateState whether or not saving succeeded, since storeAndSave swallows
        // failures.
        modified = updateState;
    }

    public static int typeIndex(String mimeType) {
        int index = -1;
        // The match is case-insensitive. For example, jpg gives 1, and setMimeType(1) then yields
        // image/jpeg; unknown names give -1, which setMimeType ignores.
        mimeType = mimeType.toUpperCase();
        if(mimeType.equals("GIF")) index = 0;
        else if(mimeType.equals("BMP")) index = 2;
        else if(mimeType.equals("JPG") || mimeType.equals("JPEG")) index = 1;
        else if(mimeType.equals("PNG")) index = 3;
        return index;
    }

    public final void setMimeType(int index) {
        if(index >= 0 && index<4) mimeType = new String("image/" + formats[index]);
    }

    public final String getJpgPath() {
        String file = getAvatarDir() + id + ".jpg";
        return file;
    }

    private void storeAndSave(byte[] bytes) {
        try {
            // data is assigned before saving, so the bytes stay in memory even when writing
            // throws.
            data = bytes;
            saveAvatar();
        } catch(Exception e) {
        }
    }

    public final void setData(byte[] bytes) {
        // Null is ignored, so the existing bytes are kept.
        if(bytes != null) {
            data = bytes;
        }
    }

    public final Image loadImage() {
        String file = null;
        Image img = null;
        // own contact without a saved avatar path uses the default icon
        if(Settings.getString((short) 101).equals(id) && Misc.isEmpty(Settings.getString((short) 184))) {
            return Misc.getIcon(1015);
        }
        // The file name always ends in .jpg, whatever mimeType holds. A missing file gives the
        // default icon, while a file that fails to read or decode leaves null.
        file = getAvatarDir() + id + ".jpg";
        if(Misc.fileExists(file)) {
            try {
                byte[] bytes = Misc.readFileBytes(file);
                img = Image.createImage(bytes, 0, bytes.length);
            } catch(Exception e) {
            }
        } else {
            img = Misc.getIcon(1015);
        }
        return img;
    }

    /**
     * Writes the data to a temporary file and has it scaled.
     */
    public final void writeTempFile() {
        if(data != null) {
            try {
                // Scaling works on the temp copy, so the current avatar file stays in place until
                // onText overwrites it; without data or the directory nothing happens.
                if(Misc.createDirectory(getAvatarDir())) {
                    String file =  getAvatarDir() + id + "_temp.jpg";
                    Misc.writeFileBytes(file, data, true);
                    scaleAvatar(file);
                }
            } catch(Exception e) {
            }
        }
    }

    /**
     * Empty data deletes the avatar file.
     */
    private void saveAvatar() {
        if(data != null) {
            // Null data does nothing. After a successful write the path goes into setting 184,
            // which loadImage checks for the own contact.
            if(data.length == 0) {
                String file =  getAvatarDir() + id + ".jpg";
                Misc.deleteFile(file);
                return;
            }
            try {
                if(Misc.createDirectory(getAvatarDir())) {
                    String file =  getAvatarDir() + id + ".jpg";
                    Misc.writeFileBytes(file, data, true);
                    Settings.setString((short) 184, file);
                }
            } catch (Exception e) {
            }
        }
    }

    public final String encodePhoto() {
        String str;
        return str =  Base64.encode(data);
    }

    public final Image loadFromFile(String scaledFile) {
        Image newImage = null;
        try {
            // data is replaced before decoding, so a file that reads but fails to decode still
            // changes data while image keeps its old value and null is returned.
            data = Misc.readFileBytes(scaledFile);
            newImage = image = Image.createImage(data, 0, data.length);
        } catch(Exception e) {
        }
        return newImage;
    }

    private void scaleAvatar(String sourcePath) {
        // This object is passed as the listener for the scaled result.
        Settings.getInstance().scaleImage(sourcePath, 40, 26, 3, this, 0);
    }

    /**
     * Receives the scaled image file, stores it as the avatar and refreshes the views.
     */
    public final void onText(String scaledFile) {
        if(scaledFile != null) {
            try {
                String scaledImage = getAvatarDir() + id + ".jpg";
                // The scaled bytes become data and overwrite the final avatar file; mimeType is
                // then set to jpeg to match.
                fileData = Misc.readFileBytes(scaledFile);
                data = fileData;
                Misc.writeFileBytes(scaledImage, fileData, true);
                setMimeType(1);
                String temp = null;
                Misc.deleteFile(temp = getAvatarDir() + id + "_temp.jpg");
                // Only for the id stored in setting 101 is modified raised and the stored avatar
                // path updated before the roster's own avatar is redrawn.
                if(id.equals(Settings.getString((short) 101))) {
                    modified = true;
                    Settings.setString((short) 184, scaledImage);
                    ImMidlet.instance.rosterView.refreshOwnAvatar();
                }
                // An open message view is refreshed instead of the roster entry.
                if(MessageView.current != null) {
                    MessageView.current.refresh();
                } else {
                    ImMidlet.instance.rosterView.refreshContact(id);
                }
            } catch(Exception e) {
            }
        }
    }

    public final void onIndex(int i) {
        // nothing to do for this callback
    }
}
