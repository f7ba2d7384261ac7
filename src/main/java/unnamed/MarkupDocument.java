/*
 * Abstract base for parsed markup documents. It holds a tag name, a value, a type code, attributes
 * kept in two parallel vectors, and a cache key that is derived lazily. parse picks the concrete
 * subclass: a leading byte of 3 means BinaryDocument, while text is accepted only with one of two
 * headers and becomes a TransactionMessage. Subclasses supply getKey, getDisplayName and copy;
 * getCacheKey turns getKey into a Settings cache key when no file name was given.
 */
package unnamed;

import java.util.Vector;

public abstract class MarkupDocument extends MessageSource {
    public String tagName;
    public String value;
    /**
     * Names and values are matched by position in the two vectors. Duplicates are allowed, and
     * lookups find the first match.
     */
    public Vector attributeNames;
    public Vector attributeValues;
    public String type;
    private String cacheKey;
    public String url;
    public boolean modified = false;
    public short state = 0;

    private MarkupDocument() {
    }

    /**
     * A non-null fileName becomes the cache key as it is; with null, getCacheKey derives the key
     * from getKey on first use.
     */
    public MarkupDocument(String tagName, short state, String fileName) {
        this.tagName = tagName;
        this.state = state;
        this.attributeNames = new Vector(5);
        this.attributeValues = new Vector(5);
        this.cacheKey = fileName;
    }

    public static MarkupDocument parse(byte[] data) {
        return parse(data, (String) null);
    }

    public static MarkupDocument parse(byte[] data, String fileName) {
        // Null or empty input yields null rather than an exception.
        if (data == null || data.length == 0) return null;
        // a leading byte of 3 marks the binary format, otherwise the text header decides
        if (data[0] == 3) {
            return new BinaryDocument(data, fileName);
        }
        String content = Misc.decodeString(data);
        String header;
        // The first three decoded characters are uppercased before comparing, so the header check
        // ignores case. Decoded content shorter than three characters makes substring throw
        // StringIndexOutOfBoundsException.
        if ((header = content.substring(0, 3).toUpperCase()).equals("<?X")
            || header.equals("<WV")) {
            return new TransactionMessage(content, fileName);
        }
        return null;
    }

    public final boolean isNew() {
        return this.state == 0;
    }

    public final String getTypeName() {
        if (Misc.isEmpty(this.type)) {
            return "";
        }
        return this.type;
    }

    public String getTagName() {
        return this.tagName;
    }

    public abstract String getDisplayName();

    public abstract String getKey();

    public final String getCacheKey() {
        // Computed once and kept, so a later change to the value getKey returns does not alter the
        // cached key.
        if (this.cacheKey == null) {
            this.cacheKey = Settings.toCacheKey(this.getKey());
        }
        return this.cacheKey;
    }

    /**
     * The "ST" attribute may hold a single String or a Vector of Strings; for a Vector, the first
     * element is returned.
     */
    public final String getStringValue() {
        Object val;
        if ((val = this.getAttribute("ST")) instanceof String) {
            return (String) val;
        }
        if (val instanceof Vector) {
            return (String) ((Vector) val).elementAt(0);
        }
        return null;
    }

    public final String getSecondStringValue() {
        Object val;
        // A second value exists only when "ST" holds a Vector with at least two elements.
        if ((val = this.getAttribute("ST")) instanceof Vector) {
            Vector vals;
            if ((vals = (Vector) val).size() > 1) {
                return (String) vals.elementAt(1);
            }
        }
        return null;
    }

    public final Object getAttribute(String name) {
        int idx;
        if ((idx = this.attributeNames.indexOf(name)) != -1) {
            return this.attributeValues.elementAt(idx);
        }
        return null;
    }

    /**
     * Appends without replacing. If a name is set twice, getAttribute keeps returning the first
     * value.
     */
    public final void setAttribute(String name, Object value) {
        this.attributeNames.addElement(name);
        this.attributeValues.addElement(value);
    }

    public final boolean isKnownType(boolean isOffline) {
        // type must be non-null here. "DI" counts as known only when isOffline is true.
        if (!this.type.equals("PN")
            && !this.type.equals("NM")
            && (!isOffline || !this.type.equals("DI"))
            && !this.type.equals("IU")
            && !this.type.equals("GG")
            && !this.type.equals("RI")
            && !this.type.equals("IR")
            && !this.type.equals("PO")
            && !this.type.equals("PR")
            && !this.type.equals("UL")
            && !this.type.equals("DR")) {
            return false;
        }
        return true;
    }

    public abstract MarkupDocument copy();
}
