/*
 * Element is a parsed record with a title, a kind and a property list kept in two parallel
 * vectors. The static parse method picks a subclass from raw bytes, either by the first byte or by
 * the prefix of the decoded text. Subclasses supply the value, name and parent. The property
 * accessors and isNamed work on the shared keys, values and type fields.
 */
package unnamed;

import java.util.Vector;

public abstract class Element extends Callback {

    public String type, subtype, title, url;
    /**
     * keys and values are parallel: the key at index i names the value at index i. putProperty
     * appends to both, so they stay the same length.
     */
    public Vector keys, values;
    public boolean dirty = false;
    public short kind = 0;

    private Element() {
    }

    public Element(String stringvalue, short i) {
        title = stringvalue;
        kind = i;

        keys = new Vector(5);
        values = new Vector(5);
    }

    /**
     * Returns null for null or empty input and for text with an unrecognised prefix. A first byte
     * of 3 selects the binary form before any decoding. Otherwise the first three decoded chars
     * are upper-cased, so "<?xml" gives "<?X".
     */
    public static Element parse(byte[] bytes) {
        if ((bytes != null) && (bytes.length != 0)) {

            if (bytes[0] == 3)
                return new BinaryRecord(bytes);

            String processedString = IconText.decode(bytes);
            // Decoded text shorter than 3 chars gives an empty prefix.
            String prefix = processedString.length() < 3 ? "" : processedString.substring(0, 3).toUpperCase();

            if (prefix.equals("<?X") || prefix.equals("<WV"))
                return new TransactionMessage(processedString);
        }
        return null;
    }

    /**
     * kind is 0 unless the public constructor set another value.
     */
    public final boolean isRoot() {
        if (kind == 0)
            return true;
        else
            return false;
    }

    public abstract String getValue();

    public final String getFirstString() {
        Object stResult = getProperty("ST");

        if (stResult instanceof String) {
            return (String) stResult;
        } else if (stResult instanceof Vector) {
            Vector vector = (Vector) stResult;
            return (String) vector.elementAt(0);
        }

        return null;
    }

    public final String getSecondString() {
        Object stResult = getProperty("ST");

        if (stResult instanceof Vector) {
            Vector vector = (Vector) stResult;

            if (vector.size() > 1) {
                return (String) vector.elementAt(1);
            }
        }

        return null;
    }

    public static int getNoIndex() {
        return -1;
    }

    public static int getDefaultIndex() {
        return -1;
    }

    /**
     * Vector.indexOf compares with equals and finds the first match, so the earliest entry for a
     * key wins.
     */
    public final Object getProperty(String key) {
        int index = keys.indexOf(key);
        if (index == -1)
            return null;
        else
            return values.elementAt(index);
    }

    /**
     * Appends without checking for the key, so a repeated key stays hidden behind its earlier
     * value in getProperty.
     */
    public final void putProperty(String key, Object value) {
        keys.addElement(key);
        values.addElement(value);
    }

    /**
     * type must be set before this call. btype decides whether "DI" counts as named.
     */
    public final boolean isNamed(boolean btype) {
        return type.equals("PN") || type.equals("NM") || (btype && type.equals("DI")) || type.equals("IU") || type.equals("GG") ||
                type.equals("RI") || type.equals("IR") || type.equals("PO") || type.equals("PR") || type.equals("UL");
    }

    public static boolean isSupported() {
        return false;
    }

    public abstract String getName();

    public abstract Element getParent();
}
