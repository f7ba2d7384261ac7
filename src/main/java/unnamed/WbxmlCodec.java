/*
 * Converts XML text to WBXML bytes and back. Static tables map element names to page-qualified tag
 * codes, common text values to one-byte codes, and selected element names to boolean, integer,
 * date or string types. Encoding splits the XML with plain string searches (parseTag,
 * splitChildren) and walks it recursively in encodeElement, appending byte chunks to bodyChunks
 * and stringTableBytes. Only after the whole body is written is the string table length known, so
 * assemble then joins header, table length, table and body into wbxml. Decoding runs in the
 * byte-array constructor: the header and string table are read first, then decodeToken,
 * writeElement, decodeGlobalToken and decodeAttribute consume bytes at the shared position cursor
 * and append XML text to out. Each instance performs one conversion, read back through getBytes or
 * getXml.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class WbxmlCodec {
    /**
     * The two codes that can be written for the value IM: 0x68 when useAltImCode is set, otherwise
     * 0x12. The decoder maps both back to IM.
     */
    private static final Integer IM_CODE_ALT = new Integer(0x68);
    private static final Integer IM_CODE = new Integer(0x12);
    /**
     * Marker stored in attrValueToCode for IM. encodeAttrValueCode replaces it with one of the two
     * real codes, so it is not written as such.
     */
    private static final Integer IM_PLACEHOLDER = new Integer(0xFF);
    /**
     * Set when a PresenceSubList tag is encoded and cleared when an InviteType tag is encoded. The
     * setting carries over to every later element of the same encoding, so the IM code depends on
     * which of those tags came last.
     */
    private boolean useAltImCode = false;
    /**
     * Tag codes compared in encodeTagStart to flip useAltImCode; both are also entered in
     * tagNameToCode under their names.
     */
    private static final Integer PRESENCE_SUB_LIST_CODE = new Integer(0x23);

    /**
     * Page 1, token 0x18, kept as a constant so the same Integer can be compared in
     * encodeTagStart.
     */
    private static final Integer INVITE_TYPE_CODE = new Integer(0x118);
    /**
     * Public identifier read from a decoded header. The encoder writes its version argument into
     * this header slot instead.
     */
    private int publicId;
    /**
     * Character set name used to turn inline and string-table bytes into Java strings and back.
     * The charset number found in a decoded header is skipped, not used.
     */
    private String charset;
    private String[] scratchStrings = new String[10];
    private int defaultVersion = 0x01;
    /**
     * The XML side of the conversion: the input when encoding, and the built document after
     * decoding. It stays null until decode finishes.
     */
    private String xml;
    /**
     * The byte side: the input buffer while decoding, and the assembled output after encoding.
     */
    private byte[] wbxml;
    /**
     * Current tag code page. Tag tokens carry only the low 6 bits, so page * 256 is added back to
     * form the table key.
     */
    private int tagCodePage;
    private int attrCodePage;
    /**
     * String-table entries joined with a NUL character after each one, so an offset plus a search
     * for the next NUL yields one entry.
     */
    private String stringTable;
    /**
     * Encoded, NUL-terminated entries in the order addToStringTable appended them; assemble copies
     * them into the output as they are.
     */
    private Vector stringTableBytes;
    /**
     * Total bytes in stringTableBytes. It is both the offset given to the next new entry and the
     * length written before the table.
     */
    private int stringTableLength;
    /**
     * Body output kept as a list of small byte arrays, concatenated only in assemble.
     */
    private Vector bodyChunks;
    /**
     * Read cursor into wbxml, shared by all decode helpers; each read advances it.
     */
    private int position;
    private StringBuffer out;
    /**
     * Number of bytes of wbxml to decode; readByte fails at or past this point.
     */
    private int length;

    /**
     * Decodes the whole array at once; charset names the encoding of the strings inside the
     * stream.
     */
    public WbxmlCodec(byte[] bytes, String charset)
            throws Exception {
        this(bytes, bytes.length, charset);
    }

        /**
         * Decodes only the first numberOfBytes bytes of the array.
         */
        private WbxmlCodec(byte[] bytes, int numberOfBytes, String charset) throws Exception {
        this.charset = charset;

        decode (bytes, numberOfBytes);
    }

    /**
     * Encodes XML in one call with the default public identifier 16 and returns the WBXML bytes.
     */
    public static final byte[] encode (String xml, String charset) throws Exception {
        WbxmlCodec encoder = new WbxmlCodec (xml, charset);
        return encoder.getBytes();
    }

    public WbxmlCodec(String xml, String charset) throws Exception {
        this(xml, 16, charset);
    }

    /**
     * Builds the WBXML for xml during construction. version goes into the public-identifier slot,
     * while the WBXML version byte is fixed at 0x03.
     */
    public WbxmlCodec(String xml, int version, String charset)
            throws Exception {
        this.charset = charset;

        wbxml = null;

        this.xml = xml;

        // Encoding starts on page 0 for tags, so the first tag that belongs to another page
        // triggers a switch.
        tagCodePage = 0;
        attrCodePage = 0;

        // Header and table-length bytes are kept apart from the body because the table length is
        // only known after the body has been encoded.
        Vector header = new Vector(); // Elements are byte[]
        Vector table = new Vector(); // Elements are byte[]

        stringTableBytes = new Vector(); // Elements are byte[]
        stringTable = new String();
        stringTableLength = 0;

        bodyChunks = new Vector(); // Elements are byte[]

        writeByte(header, 0x03); // WBXML version 1.3
        writeMultiByteInt(header, version); // public identifier
        // The number always claims UTF-8, while strings are actually encoded with the charset
        // argument.
        writeMultiByteInt(header, 106); // charset (UTF-8)

        // Encodes the whole document into bodyChunks and adds literal names to the string table as
        // they are met.
        encodeElement(this.xml, null);

        // Written only now, because encoding the body can still grow the table.
        writeMultiByteInt(table, stringTableLength);

        // Joins header, table length, table bytes and body into wbxml.
        assemble(header, table);
    }

    /**
     * For a decoded instance this is the input array itself.
     */
    public byte[] getBytes() {
        return wbxml;
    }

    public String getXml() {
        return xml;
    }

    /**
     * Reads the header, then the string table, then top-level tokens until length is reached,
     * appending XML to out. The order matters because string-table references in the body are
     * offsets into the table read first.
     */
    private void decode(byte[] bytes, int numberOfBytes)
            throws Exception {
        wbxml = bytes;
        length = numberOfBytes;
        position = 0;
        tagCodePage = 0;
        attrCodePage = 0;
        // xml stays null until the whole stream has decoded, so a failed decode leaves no partial
        // document behind.
        this.xml = null;
        stringTable = new String();

        // The WBXML version byte, and the charset number two lines below, are read only to advance
        // position.
        readByte(); // WBXML version
        publicId = readMultiByteInt();
        readMultiByteInt(); // charset
        readStringTable();

        out = new StringBuffer();
        // The declaration always says UTF-8, whatever charset was used to read the strings.
        out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");

        try {
            // Each top-level element consumes its own closing END. An END seen at this level has
            // no open element, so it is reported as mismatched.
            while (position < length) {
                if (decodeToken(null))
                    throw error("Mismatched start and end tags at position "
                            + new Integer(position).toString());
            }
        } catch (RuntimeException e) {
            // Runtime failures from the helpers, including the message built by error, reach the
            // caller as a checked Exception from the constructor.
            throw new Exception(getClass().getName() + ". " + e.getMessage()
                    + ". " + e);
        }

        this.xml = out.toString();
    }

    /**
     * Reads one token and emits its XML. It returns true only for END (0x01), so the caller can
     * close the current element. name is the enclosing element's name, used to pick the type of an
     * opaque value; it is null at top level.
     */
    private boolean decodeToken(String name) {
        int ch = readByte();

        switch (ch) {
        case 0x00: { // Switch Tag Code Page
            // Page switch: the next byte becomes the page for the tag tokens that follow.
            tagCodePage = readByte();
            break;
        }

        case 0x01: { // End
            return true;
        }

        // The four literal forms fall through to one handler. Bit 0x40 means content follows and
        // bit 0x80 means attributes follow; 0xC4, for example, sets both.
        case 0x04: { // Literal (no attributes, no content)
        }
        case 0x44: { // Literal (with content)
        }
        case 0x84: { // Literal (with attributes)
        }
        case 0xC4: { // Literal (with attributes and content)
            decodeInlineTag((ch == 0x44) || (ch == 0xC4), (ch == 0x84)
                    || (ch == 0xC4));
            break;
        }

        case 0x02: { // Entity
            out.append(decodeEntity());
            break;
        }
        case 0x03: { // Inline string
            out.append(readInlineString());
            break;
        }
        // Reads a multi-byte offset into the string table and emits that entry as text.
        case 0x83: { // String table reference
            out.append(readStringTableRef());
            break;
        }
        // Opaque bytes are rendered according to the type of the enclosing element.
        case 0xC3: { // Typed value
            out.append(decodeTypedValue(name));
            break;
        }

        case 0x43:
            throw error("Missing implementation; PI not implemented.  position "
                    + new Integer(position).toString());

        // 0x80 is followed by a multi-byte code that is looked up in attrCodeToValue; for example,
        // 0x2C yields T.
        case 0x80: { // Attribute value token
            out.append(decodeAttrValueToken());
            break;
        }

        // Any other byte is a known tag. For example, 0x5D on page 1 has content bit 0x40 and low
        // bits 0x1D, giving the key 0x1D + 256 = 0x11D, which names Login-Request.
        default: // Known tag token
            boolean hasAttributes = 0 != (ch & 0x80);
            boolean hasContent = 0 != (ch & 0x40);

            Integer tagCode = new Integer((ch & 0x3F) + (256 * tagCodePage));
            Object tagName = tagCodeToName.get(tagCode);

            if (null == tagName) {
                throw error("decodeTagState - Missing implementation; " + ch
                        + " not implemented. position="
                        + new Integer(position).toString());
            }

            writeTag((String) tagName, hasContent, hasAttributes);
        }

        return false;
    }

    /**
     * Writes name=value for one attribute. It starts from value (the namespace base for xmlns) and
     * appends each value token until it meets a byte that ends this attribute or starts the next
     * one.
     */
    private void decodeAttribute(String name, String value) {
        if (value == null) {
            value = "";
        }

        out.append(" " + name + "=");

        int ch;
        loop: while (true) {
            ch = readByte();

            switch (ch) {
            case 0x00: // Switch Code Page
            {
                attrCodePage = readByte();
                break;
            }

            // 0x01 ends the attribute list and 0x04 to 0x07 start another attribute. These belong
            // to decodeGlobalToken, so the loop stops here and the byte is pushed back below.
            case 0x01: // End of the attributes
            case 0x04: // Start of the next attribute
            case 0x05:
            case 0x06:
            case 0x07:
                break loop;

            case 0x02: // Entity
            {
                value += decodeEntity();
                break;
            }

            case 0x03: // Inline string
            {
                value += readInlineString();
                break;
            }

            case 0x83: // String table reference
            {
                value += readStringTableRef();
                break;
            }

            case 0xC3: // Typed value
            {
                value += decodeTypedValue(name);
                break;
            }

            default:
                throw error("decodeAttribute - Missing implementation; " + ch
                        + " not implemented. position="
                        + new Integer(position).toString());
            }
        }

        // Back up so this token is read again
        position--;

        try {
            // A value that parses as a Java int is written unquoted, so 42 gives name=42. Anything
            // else, including an empty value, is quoted.
            Integer number = Integer.valueOf(value);
            out.append(number);
        } catch (Exception e) {
            out.append('"').append(value).append('"');
        }
    }

    /**
     * Reads one token of an element's attribute list. It returns true at END (0x01) so
     * writeElement stops looping.
     */
    private boolean decodeGlobalToken() {
        int ch = readByte();

        switch (ch) {
        case 0x00: { // Switch Attribute Name Code Page
            attrCodePage = readByte();
            break;
        }

        case 0x01: { // End attributes
            return true;
        }

        // Literal attribute whose name is a string-table offset; its value starts empty.
        case 0x04: { // Read a string attribute name
            decodeAttribute(readStringTableRef(), null);
            break;
        }

        default: {
            // 0x05 to 0x07 and 0x08 to 0x0A stand for xmlns attributes whose value starts with one
            // of two URI bases plus CSP, PA or TRC. The rest of the value, such as a version
            // suffix, follows as ordinary value tokens read by decodeAttribute.
            if (ch >= 0x05 && ch <= 0x07) {
                String ns = "http://www.wireless-village.org/";

                if (ch == 0x05) {
                    ns += "CSP";
                } else if (ch == 0x06) {
                    ns += "PA";
                } else if (ch == 0x07) {
                    ns += "TRC";
                }

                decodeAttribute("xmlns", ns);
            } else if (ch >= 0x08 && ch <= 0x0A) {
                String ns = "http://www.openmobilealliance.org/DTD/WV-";

                if (ch == 0x08) {
                    ns += "CSP";
                } else if (ch == 0x09) {
                    ns += "PA";
                } else if (ch == 0x0A) {
                    ns += "TRC";
                }

                decodeAttribute("xmlns", ns);
            } else {
                throw error("Missing implementation; " + ch
                        + " not implemented. position="
                        + new Integer(position).toString());
            }
        }
        }

        return false;
    }

    /**
     * Known tags are written the same way as literal ones once their name has been looked up.
     */
    private void writeTag(String name, boolean hasContent,
            boolean hasAttributes) {
        writeElement(name, hasContent, hasAttributes);
    }

    private String decodeTypedValue(String name) {
        String type = (String) tagTypes.get(name.toUpperCase());
        int nBytes = readMultiByteInt();

        long value = 0;
        for (int i = 0; i < nBytes; i++) {
            value = value * 256 + readByte();
        }

        if ((type != null) && type.equals("I")) {
            return String.valueOf(value);
        } else if ((type != null) && type.equals("D")) {
            // Only the 6-byte date format is decoded
            if (nBytes != 6) {
                return "";
            }

            // Fields of the 48-bit value from the top down: a 12-bit year at bit 34, 4-bit month
            // at 30, 5-bit day at 25, 5-bit hour at 20, 6-bit minute at 14, 6-bit second at 8, and
            // the low byte as the zone. The two highest bits are not read.
            long year = (value & 0x3FFC00000000L) >> 34;
            long month = (value & 0x03C0000000L) >> 30;
            long day = (value & 0x003E000000L) >> 25;
            long hours = (value & 0x0001F00000L) >> 20;
            long minutes = (value & 0x00000FC000L) >> 14;
            long seconds = (value & 0x0000003F00L) >> 8;
            long tzone = (value & 0x00000000FFL);

            // Output has the form year.month.day h:m:s zone, with no zero padding.
            StringBuffer sb = new StringBuffer();
            sb.append(year);
            sb.append('.');
            sb.append(month);
            sb.append('.');
            sb.append(day);
            sb.append(' ');
            sb.append(hours);
            sb.append(':');
            sb.append(minutes);
            sb.append(':');
            sb.append(seconds);
            sb.append(' ');
            sb.append(tzone);

            return sb.toString();
        } else {
            return "";
        }
    }

    /**
     * Literal tags carry their name as a string-table offset right after the token byte.
     */
    private void decodeInlineTag(boolean hasContent, boolean hasAttributes) {
        String name = readStringTableRef();

        writeElement(name, hasContent, hasAttributes);
    }

    /**
     * Emits <name, then the attributes up to their END, then either > followed by the content and
     * the closing tag, or /> when the token had no content bit. Attributes must be read before
     * content because they come first in the stream.
     */
    private void writeElement(String name, boolean hasContent,
            boolean hasAttributes) {
        out.append("<" + name);

        if (hasAttributes) {
            while (!decodeGlobalToken()) {
                ;
            }
        }

        if (hasContent) {
            out.append(">");

            decodeContent(name);

            out.append("</" + name + ">");
        } else {
            out.append("/>");
        }
    }

    /**
     * An element flagged as having content must have at least one more byte. Tokens are read until
     * the END that closes this element, and the name is passed down so typed values use this
     * element's type.
     */
    private void decodeContent(String name) {
        if (position >= length)
            throw error("Read beyond end of string");

        while (position < length) {
            if (decodeToken(name))
                break;
        }
    }

    /**
     * Returns the next byte as a value from 0 to 255 and advances position; past length it fails
     * through error.
     */
    private int readByte() {
        if (position >= length)
            throw error("Read beyond end of string");

        return new Integer(unsigned(wbxml[position++]));
    }

    /**
     * Reads a multi-byte integer: seven bits per byte, most significant group first, with bit 0x80
     * set on every byte except the last. For example, 0x82 0x2C gives 2 * 128 + 44 = 300. It reads
     * wbxml directly without comparing position to length.
     */
    private int readMultiByteInt() {
        int retVal = 0;
        int i;

        do {
            i = unsigned(wbxml[position++]);

            retVal <<= 7;
            retVal |= (i & 0x7F);
        } while (0 != (i & 0x80));

        return retVal;
    }

    /**
     * Entity tokens become numeric character references; for example, 65 gives &#65;.
     */
    private String decodeEntity() {
        int i = readMultiByteInt();

        return "&#" + new Integer(i).toString() + ";";
    }

    /**
     * Looks up a multi-byte code in attrCodeToValue; codes not in the table fail.
     */
    private String decodeAttrValueToken() {
        int i = readMultiByteInt();

        Integer attrCode = new Integer(i);
        String attrValue = (String) attrCodeToValue.get(attrCode);

        if (null != attrValue)
            return attrValue;
        else
            throw error("Unrecognized element code at position "
                    + new Integer(position).toString());
    }

    /**
     * Reads bytes up to a NUL, or to the end of the data if no NUL comes, decodes them with
     * charset and escapes XML special characters. The NUL itself is consumed.
     */
    private String readInlineString() {
        // Sized to the whole input so any string fits; only the first i bytes are decoded.
        byte[] strBuffer = new byte[length];
        int i = 0;
        int ch;
        String retVal;

        while (position < length) {
            ch = wbxml[position++];
            if (ch == 0)
                break;

            strBuffer[i] = (byte) ch;
            i++;
        }

        try {
            if (i == length)
                retVal = escapeXml(new String(strBuffer, charset));
            else {
                // Copies out only the bytes read before the NUL.
                byte[] strBuffer2 = new byte[i];
                System.arraycopy(strBuffer, 0, strBuffer2, 0, i);
                retVal = escapeXml(new String(strBuffer2, charset));
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();

            throw error("Missing null terminator in string at position "
                    + new Integer(position).toString());
        }

        return retVal;
    }

    /**
     * Resolves an offset into the decoded string table. The entry runs from the offset to the next
     * NUL, so an offset into the middle of an entry yields its tail.
     */
    private String readStringTableRef() {
        int index = readMultiByteInt();

        // No NUL at or after the offset means the offset lies past the table.
        int k = stringTable.indexOf(0, index);
        if (k == -1) {
            Integer boxedIndex = new Integer(index);
            throw error("The specified string table value " + boxedIndex
                    + " does not exist in string table " + stringTable
                    + " at position " + new Integer(position).toString());
        }

        String retVal = escapeXml(stringTable.substring(index, k));
        if (null == retVal) {
            Integer boxedIndex = new Integer(index);
            throw error("The specified string table value " + boxedIndex
                    + " does not exist in string table " + stringTable
                    + " at position " + new Integer(position).toString());
        }

        return retVal;
    }

    /**
     * Reads the table length, then splits that many bytes at each NUL, decodes each piece with
     * charset and stores it followed by a NUL character. Bytes after the last NUL are dropped, and
     * position then skips the whole table.
     */
    private void readStringTable() {
        int length = readMultiByteInt();
        int next = 0;

        StringBuffer buf = new StringBuffer(length);

        for (int i = 0; i < length; i++) {
            // For example, the bytes a, b, 0, 0 give the entry ab and then an empty entry.
            if (wbxml[i + position] == 0) {
                String str = "";
                if (i != next)
                    try {
                        str = new String(wbxml, next + position, i - next,
                                charset);
                    } catch (UnsupportedEncodingException e) {
                        throw error("WBXMLConverter - " + charset
                                + " not supported: " + e.getMessage());
                    }
                next = i + 1;
                buf.append(str + (char) 0);
            }
        }

        position += length;

        stringTable = buf.toString();
    }

    /**
     * Allocates wbxml to the exact total and copies header, table length, table bytes and body in
     * that order. Null vectors count as empty.
     */
    private void assemble(Vector header, Vector stringTable) {
        int headerSize = 0;
        if (header != null)
            headerSize = totalLength(header);

        int stringTableHeaderLength = 0;
        if (stringTable != null)
            stringTableHeaderLength = totalLength(stringTable);

        // The size must match what the four copyInto calls write, or the array would be too short
        // or left with trailing zeros.
        wbxml = new byte[headerSize + stringTableHeaderLength
                + stringTableLength + totalLength(bodyChunks)];

        int index = 0;

        index = copyInto(header, index);
        index = copyInto(stringTable, index);
        index = copyInto(stringTableBytes, index);
        index = copyInto(bodyChunks, index);
    }

    /**
     * Sums the lengths of all chunks; a null vector counts as zero.
     */
    private static int totalLength(Vector chunks) {
        if (chunks != null) {
            int length = 0;
            for (int i = 0; i < chunks.size(); i++)
                length += ((byte[]) chunks.elementAt(i)).length;

            return length;
        } else
            return 0;
    }

    /**
     * Copies every chunk byte by byte into wbxml from start and returns the index after the last
     * byte written, so the calls can be chained.
     */
    private int copyInto(Vector chunks, int start) {
        if (chunks != null) {
            Enumeration iter = chunks.elements();
            while (iter.hasMoreElements()) {
                byte[] chunk = (byte[]) iter.nextElement();
                for (int i = 0; i < chunk.length; i++)
                    wbxml[start++] = chunk[i];
            }
        }

        return start;
    }

    // Methods for extracting label, namespace and content from the
    // given XML element

    public static String[] parseTagParts(String xml) {
        // Returns {name, namespace, content} for the first tag in xml; any of the three may be
        // null.
        return parseTag(xml, 0);
    }

    /**
     * Finds the first tag at or after begin using plain string searches. For example, <A
     * xmlns="u">x</A> gives the name A, the namespace u and the content x.
     */
    private static String[] parseTag(String xml, int begin) {
        String value = null;
        String namespace = null;
        String content = null;

        // Start of the tag name, just after "<"
        int i = xml.indexOf("<", begin) + 1;
        // j points at the first >. For a self-closing tag it is moved back onto the slash so the
        // name and namespace stop before it.
        int j = xml.indexOf(">", begin);

        if (j > 0) {
            if (xml.charAt(j - 1) == '/')
                j--;
        }

        // The name ends at the first space or at j, whichever comes first.
        int k = xml.indexOf(" ", begin);
        int l = k < 0 ? j : Math.min(j, k);

        if (i >= 0 && i <= l && l <= xml.length()) {
            value = xml.substring(i, l);

            // Anything after the space is taken to be a single xmlns="..." attribute. The value
            // runs from just after xmlns=" to the character before the closing quote at j - 1.
            if (k != -1)
                if (j > k)
                    namespace = xml.substring(
                            k + 1 + "xmlns=\"".length(), j - 1);

            String s = "</" + value + ">";

            // Content runs to the first closing tag with this name and is trimmed. <A></A> leaves
            // content null because j1 equals j + 1.
            int j1 = xml.indexOf(s, begin);

            if (j1 > j + 1)
                content = xml.substring(j + 1, j1).trim();
        }

        return new String[] { value, namespace, content };
    }

    // Methods for extracting children of a given XML element

    public static Vector splitChildren(String xml) {
        // Splits a run of sibling elements into strings, one per element. Text with no tag yields
        // an empty vector, and null yields null.
        if (xml == null)
            return null;

        Vector retVal = new Vector();

        int i = 0;
        int j;
        int k;

        // Each round takes the next element from i: a self-closing one ends at its />, and any
        // other ends after its matching closing tag.
        do {
            j = xml.indexOf("<", i);
            k = xml.indexOf(">", i);

            if (k > 0 && xml.charAt(k - 1) == '/') {
                i = k + 1;
                retVal.addElement(xml.substring(j, i).trim());

            } else {
                int l = xml.indexOf(" ", i);
                // A space ends the name only if it lies before >, as in <A b>.
                int nameEnd = l > i ? Math.min(k, l) : k;

                String tag;
                String closingTag = null;

                // No further <, or a name position that does not fit, ends the scan.
                if ((j < 0) || (j > nameEnd) || (nameEnd > xml.length()))
                    break;

                tag = xml.substring(j + 1, nameEnd).trim();
                closingTag = "</" + tag + ">";

                // Searching from i finds the first closing tag with this name after the start of
                // the current sibling.
                int closeIndex = xml.indexOf(closingTag, i);
                if (closeIndex == -1)
                    break;

                k = closeIndex;
                // Skips past the closing tag: its start, plus the name, plus 3 characters for </
                // and >. For <A>1</A><B/>, the close is at 4, so i becomes 4 + 1 + 3 = 8, where
                // <B/> begins.
                i = k + tag.length() + 3;
                retVal.addElement(xml.substring(j, i).trim());
            }
        } while (true);

        return retVal;
    }

    /**
     * Returns the length of this exact XML declaration when the text starts with it, otherwise -1.
     */
    private int xmlHeaderLength(String xml) {
        String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

        int firstMatch = xml.indexOf(header);
        if (firstMatch == 0) {
            return header.length();
        }

        return -1;
    }

    /**
     * Encodes one element and, recursively, its children: the tag start, an optional attribute
     * list ended by END, then either a single typed value or the children, then END.
     * defaultNamespace is the namespace passed down by the parent.
     */
    private void encodeElement(String xml, String defaultNamespace) {
        int xmlHeaderLength = xmlHeaderLength(xml);
        if (xmlHeaderLength > 0)
            xml = xml.substring(xmlHeaderLength);

        String[] parts = parseTagParts(xml);
        String label = parts[0];
        String content = parts[2];
        String namespace = parts[1];

        // A namespace repeated from the parent is not written again. Because namespace is then
        // null, this element passes null down to its children.
        if ((defaultNamespace != null) && defaultNamespace.equals(namespace))
            namespace = null;

        Vector children = splitChildren(content);
        boolean hasContent = false;
        boolean hasAttributes = false;

        // An element counts as having content if it has non-empty text or at least one child.
        // xmlns is the only attribute ever written.
        if (((content != null) && (content.length() > 0))
                || (children != null && !children.isEmpty())) {
            hasContent = true;
        }

        if ((namespace != null) && (namespace.length() > 0)) {
            hasAttributes = true;
        }

        encodeTagStart(label, hasContent, hasAttributes);

        if (hasAttributes) {
            if ((namespace != null) && (namespace.length() > 0)) {
                String ns = namespace;
                // Known namespace bases get a single global token; any other namespace is written
                // as a literal xmlns attribute.
                if (!encodeNamespace("xmlns", ns))
                    encodeLiteralAttribute("xmlns", ns);
            }

            // END closes the attribute list.
            writeByte(bodyChunks, 1); // END
        }

        if (hasContent) {
            // Text with no child elements is a leaf value and is encoded by the element's type.
            if ((children == null) || children.isEmpty()) {
                encodeValue(label, content);
            } else {
                Enumeration iter = children.elements();
                while (iter.hasMoreElements()) {
                    encodeElement((String) iter.nextElement(), namespace);
                }
            }

            // END closes the content. Elements without content get no END, since their token lacks
            // 0x40.
            writeByte(bodyChunks, 1); // END
        }
    }

    private boolean encodeNamespace(String name, String value) {
        if (name.equals("xmlns")) {
            int ch = -1;

            if (value.startsWith("http://www.wireless-village.org/CSP")) {
                ch = 0x05;
                value = value.substring(new String(
                        "http://www.wireless-village.org/CSP").length());
            } else if (value.startsWith("http://www.wireless-village.org/PA")) {
                ch = 0x06;
                value = value.substring(new String(
                        "http://www.wireless-village.org/PA").length());
            } else if (value.startsWith("http://www.wireless-village.org/TRC")) {
                ch = 0x07;
                value = value.substring(new String(
                        "http://www.wireless-village.org/TRC").length());
            }

            else if (value
                    .startsWith("http://www.openmobilealliance.org/DTD/WV-CSP")) {
                ch = 0x08;
                value = value.substring(new String(
                        "http://www.openmobilealliance.org/DTD/WV-CSP")
                        .length());
            } else if (value
                    .startsWith("http://www.openmobilealliance.org/DTD/WV-PA")) {
                ch = 0x09;
                value = value.substring(new String(
                        "http://www.openmobilealliance.org/DTD/WV-PA")
                        .length());
            } else if (value
                    .startsWith("http://www.openmobilealliance.org/DTD/WV-TRC")) {
                ch = 0x0A;
                value = value.substring(new String(
                        "http://www.openmobilealliance.org/DTD/WV-TRC")
                        .length());
            }

            // When the value equals the base exactly, only the token byte is written.
            if (ch > 0) {
                writeByte(bodyChunks, ch);

                if (value.length() > 0)
                    encodeInlineString(value);

                return true;
            }
        }

        return false;
    }

    /**
     * Writes token 0x04, the string-table offset of the name, then the value as an inline string.
     */
    private void encodeLiteralAttribute(String name, String value) {
        writeByte(bodyChunks, 0x04); // LITERAL ATTRIBUTE

        int index = addToStringTable(name);
        writeMultiByteInt(bodyChunks, index);

        encodeInlineString(value);
    }

    private void encodeValue(String key, String v) {
        String type = (String) tagTypes.get(key.toUpperCase());
        if (null == type) {
            encodeAttrValueCode(v);
        } else if (type.equals("B")) {
            encodeBoolean(v);
        } else if (type.equals("I")) {
            encodeInteger(v);
        } else if (type.equals("D")) {
            encodeInlineString(v);
        } else if (type.equals("S")) {
            encodeInlineString(v);
        } else {
            encodeAttrValueCode(v);
        }
    }

    /**
     * Writes 0x80 and the table code when the whole value matches a table entry exactly, otherwise
     * an inline string. SMS is put into attrValueToCode twice and the later put wins, so it
     * encodes as 0x75.
     */
    private void encodeAttrValueCode(String value) {
        Object o = attrValueToCode.get(value);
        if (o != null) {
            Integer i = (Integer) o;

            // IM has two real codes; useAltImCode, as left by earlier tags, picks which one is
            // written.
            if (i.equals(IM_PLACEHOLDER)) {
                if (useAltImCode)
                    i = IM_CODE_ALT;
                else
                    i = IM_CODE;
            }

            int attrCode = i.intValue();

            writeByte(bodyChunks, 0x80);
            writeByte(bodyChunks, attrCode);
        } else {
            encodeInlineString(value);
        }
    }

    /**
     * Writes 0xC3, the byte count as a multi-byte integer, then the number in big-endian order.
     * For example, 300 yields the digits 44 and then 1, written as length 2 followed by the bytes
     * 0x01 0x2C.
     */
    private void encodeInteger(String v) {
        int i = 0;
        try {
            i = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw error("WBXMLConverter - Integer badly formatted: "
                    + e.getMessage());
        }

        writeByte(bodyChunks, 0xC3); // Opaque value

        Vector bytes = new Vector(); // Elements are byte arrays

        // Zero still yields a single byte 0 through the do loop. A negative number yields no bytes
        // and a length of 0.
        if (i >= 0) {
            do {
                int j = i % 256;

                writeByte(bytes, j);
                i = (i - j) / 256;

            } while (i > 0);
        }

        writeMultiByteInt(bodyChunks, bytes.size());
        // bytes holds the least significant byte first, so it is copied backwards.
        for (int j = bytes.size() - 1; j >= 0; j--) {
            byte[] bytea = (byte[]) bytes.elementAt(j);
            bodyChunks.addElement(bytea);
        }
    }

    /**
     * Writes 0x80 and the code of T (0x2C) for values that start with y or t in any case, and the
     * code of F (0x0B) for everything else, including an empty string.
     */
    private void encodeBoolean(String v) {
        writeByte(bodyChunks, 0x80);

        if (v.toLowerCase().startsWith("y")
                || v.toLowerCase().startsWith("t"))
            writeMultiByteInt(bodyChunks, 0x2C);
        else
            writeMultiByteInt(bodyChunks, 0x0B);
    }

    /**
     * Unescapes the five predefined XML entities, encodes the result with charset, and writes
     * 0x03, the bytes and a terminating NUL.
     */
    private void encodeInlineString(String value) {
        byte[] encoded;
        try {
            encoded = unescapeXml(value, 0).getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw error("WBXMLConverter - " + charset + " not supported: "
                    + e.getMessage());
        }

        byte[] terminated = new byte[encoded.length + 1];
        for (int i = 0; i < encoded.length; i++)
            terminated[i] = encoded[i];

        terminated[encoded.length] = 0;

        writeByte(bodyChunks, 0x03); // INLINE STRING
        bodyChunks.addElement(terminated);
    }

    /**
     * Writes the tag token. For a known name: a page switch if its page differs from the current
     * one, then its low byte with 0x80 added for attributes and 0x40 for content. For an unknown
     * name: the literal token 0x04 with the same bits, then the name's string-table offset.
     * Login-Request (0x11D) with content, while page 0 is current, writes 0x00 0x01 and then 0x5D.
     */
    private void encodeTagStart(String key, boolean hasContent,
            boolean hasAttributes) {
        int ch = 0x04;

        Object o = tagNameToCode.get(key);
        if (o != null) {
            Integer i = (Integer) o;
            // Records which of the two IM codes later values should use.
            if (i.equals(PRESENCE_SUB_LIST_CODE))
                useAltImCode = true;
            else if (i.equals(INVITE_TYPE_CODE))
                useAltImCode = false;

            int tagCode = i.intValue();
            // Table codes are page * 256 + token, so 0x11D is page 1, token 0x1D.
            int codePage = (tagCode & 0xFF00) >> 8;
            ch = tagCode & 0x00FF;

            // The decoder keeps the last page it saw, so a switch is needed only when the page
            // changes.
            if (tagCodePage != codePage) {
                tagCodePage = codePage;

                writeByte(bodyChunks, 0x00); // SWITCH_PAGE
                writeByte(bodyChunks, codePage);
            }
        }

        if (hasAttributes)
            ch |= 0x80;

        if (hasContent)
            ch |= 0x40;

        writeByte(bodyChunks, ch);

        // Literal tags carry their name as a string table index
        if ((ch & 0x3F) == 0x04) {
            // No table code has low bits 0x04, so this branch catches only names missing from
            // tagNameToCode.
            int index = addToStringTable(key);
            writeMultiByteInt(bodyChunks, index);
        }
    }

    /**
     * Searches the joined table for s followed by NUL and returns that offset when it is positive.
     * Otherwise it appends s, encoded with charset and NUL-terminated, at offset
     * stringTableLength. A match inside a longer entry is still a usable offset because readers
     * stop at the next NUL.
     */
    private int addToStringTable(String s) {
        int index = stringTable.indexOf(s + (char) 0);
        if (index > 0)
            return index;
        else {
            index = stringTableLength;

            byte[] encoded;
            try {
                encoded = s.getBytes(charset);
            } catch (UnsupportedEncodingException e) {
                throw error("WBXMLConverter - " + charset
                        + " not supported: " + e.getMessage());
            }
            byte[] terminated = new byte[encoded.length + 1];
            for (int i = 0; i < encoded.length; i++)
                terminated[i] = encoded[i];

            terminated[encoded.length] = 0;

            // Counts the encoded bytes plus the NUL, so the next entry's offset is a byte offset.
            stringTableLength += encoded.length + 1;
            stringTableBytes.addElement(terminated);

            // The String copy is kept in step with the byte list so later searches see this entry.
            stringTable += s + (char) 0;

            return index;
        }
    }

    /**
     * Builds a message and throws the exception itself; the throw at each call site never runs but
     * tells the compiler that the branch ends. It first calls assemble with no header or
     * table-length vector, which replaces wbxml with the string-table bytes and the body. When
     * decoding, those vectors are null and the array comes out empty. The message then gets the
     * array's default toString text, msg, and the XML written so far.
     */
    private final RuntimeException error(String msg) {
        StringBuffer buf = new StringBuffer();

        assemble(null, null);

        if (wbxml.length > 0) {
            buf.append(wbxml);
            buf.append("\r\n");
        } else
            buf.append("<Empty>\r\n");

        buf.append(msg + "\r\n");
        buf.append(out);

        throw new RuntimeException(buf.toString());
    }

    /**
     * Element name to code, page * 256 + token; filled in the first static block.
     */
    private final static Hashtable tagNameToCode = new Hashtable();
    /**
     * Reverse of tagNameToCode, built from it after all the puts.
     */
    private final static Hashtable tagCodeToName;

    /**
     * Text value to one-byte code; IM maps to IM_PLACEHOLDER.
     */
    private final static Hashtable attrValueToCode;
    /**
     * Code to text, filled by hand, so both IM codes and both SMS codes lead back to their names.
     */
    private final static Hashtable attrCodeToValue;

    /**
     * The four name lists give element value types in tagTypes: B, I, D and S in turn. Element
     * names not listed are untyped.
     */
    private final static String[] booleanTagNames = { "Acceptance",
            "AllFunctionsRequest", "AnyContent", "CapabilityRequest",
            "CompletionFlag", "DefaultList", "DeliveryReport", "InUse",
            "JoinGroup", "Poll", "SubscribeNotification", "ReceiveList",
            "AutoSubscribe", "CIR" };

    private final static String[] integerTagNames = { "AcceptedCharSet",
            "AcceptedContentLength", "Code", "ContentSize", "KeepAliveTime",
            "MessageCount", "MultiTrans", "ParserSize", "SearchFindings",
            "SearchID", "SearchIndex", "SearchLimit", "ServerPollMin",
            "TCPPort", "TimeToLive", "UDPPort", "Validity", "HistoryPeriod",
            "MaxActiveUsers" };

    private final static String[] dateTagNames = { "DateTime", "DeliveryTime" };

    private final static String[] stringTagNames = { "ContentData",
            "DefaultContactList", "Description", "Domain", "InviteNote", "Name",
            "Password", "ResponseNote", "SearchString", "SessionCookie",
            "SessionID" };

    /**
     * Upper-cased element name to type letter. Lookups upper-case the name too, so typing ignores
     * case while tag-code lookups do not.
     */
    private final static Hashtable tagTypes;

    static {
        // Tag Page 0
        tagNameToCode.put("Acceptance", new Integer(0x05));
        // Tokens start at 0x05 on every page because 0x00 to 0x04 are taken by switch, END,
        // entity, inline string and literal in decodeToken.
        tagNameToCode.put("AddList", new Integer(0x06));
        tagNameToCode.put("AddNickList", new Integer(0x07));
        tagNameToCode.put("ClientID", new Integer(0x0A));
        tagNameToCode.put("Code", new Integer(0x0B));
        tagNameToCode.put("ContactList", new Integer(0x0C));
        tagNameToCode.put("ContentData", new Integer(0x0D));
        tagNameToCode.put("ContentEncoding", new Integer(0x0E));
        tagNameToCode.put("ContentSize", new Integer(0x0F));
        tagNameToCode.put("ContentType", new Integer(0x10));
        tagNameToCode.put("DateTime", new Integer(0x11));
        tagNameToCode.put("Description", new Integer(0x12));
        tagNameToCode.put("DetailedResult", new Integer(0x13));
        tagNameToCode.put("EntityList", new Integer(0x14));
        tagNameToCode.put("Group", new Integer(0x15));
        tagNameToCode.put("GroupID", new Integer(0x16));
        tagNameToCode.put("GroupList", new Integer(0x17));
        tagNameToCode.put("InUse", new Integer(0x18));
        tagNameToCode.put("Logo", new Integer(0x19));
        tagNameToCode.put("MessageCount", new Integer(0x1A));
        tagNameToCode.put("MessageID", new Integer(0x1B));
        tagNameToCode.put("MessageURI", new Integer(0x1C));
        tagNameToCode.put("MSISDN", new Integer(0x1D));
        tagNameToCode.put("Name", new Integer(0x1E));
        tagNameToCode.put("NickList", new Integer(0x1F));
        tagNameToCode.put("NickName", new Integer(0x20));
        tagNameToCode.put("Poll", new Integer(0x21));
        tagNameToCode.put("Presence", new Integer(0x22));
        // Encoding this tag sets useAltImCode.
        tagNameToCode.put("PresenceSubList", PRESENCE_SUB_LIST_CODE);
        tagNameToCode.put("PresenceValue", new Integer(0x24));
        tagNameToCode.put("Property", new Integer(0x25));
        tagNameToCode.put("Qualifier", new Integer(0x26));
        tagNameToCode.put("Recipient", new Integer(0x27));
        tagNameToCode.put("RemoveList", new Integer(0x28));
        tagNameToCode.put("RemoveNickList", new Integer(0x29));
        tagNameToCode.put("Result", new Integer(0x2A));
        tagNameToCode.put("ScreenName", new Integer(0x2B));
        tagNameToCode.put("Sender", new Integer(0x2C));
        tagNameToCode.put("Session", new Integer(0x2D));
        tagNameToCode.put("SessionDescriptor", new Integer(0x2E));
        tagNameToCode.put("SessionID", new Integer(0x2F));
        tagNameToCode.put("SessionType", new Integer(0x30));
        tagNameToCode.put("SName", new Integer(0x08));
        tagNameToCode.put("Status", new Integer(0x31));
        tagNameToCode.put("Transaction", new Integer(0x32));
        tagNameToCode.put("TransactionContent", new Integer(0x33));
        tagNameToCode.put("TransactionDescriptor", new Integer(0x34));
        tagNameToCode.put("TransactionID", new Integer(0x35));
        tagNameToCode.put("TransactionMode", new Integer(0x36));
        tagNameToCode.put("URL", new Integer(0x37));
        tagNameToCode.put("URLList", new Integer(0x38));
        tagNameToCode.put("User", new Integer(0x39));
        tagNameToCode.put("UserID", new Integer(0x3A));
        tagNameToCode.put("UserList", new Integer(0x3B));
        tagNameToCode.put("Validity", new Integer(0x3C));
        tagNameToCode.put("Value", new Integer(0x3D));
        tagNameToCode.put("WV-CSP-Message", new Integer(0x09));

        // Tag Page 1
        tagNameToCode.put("AgreedCapabilityList", new Integer(0x13A));
        tagNameToCode.put("AllFunctions", new Integer(0x105));
        tagNameToCode.put("AllFunctionsRequest", new Integer(0x106));
        tagNameToCode.put("CancelInvite-Request", new Integer(0x107));
        tagNameToCode.put("CancelInviteUser-Request", new Integer(0x108));
        tagNameToCode.put("Capability", new Integer(0x109));
        tagNameToCode.put("CapabilityList", new Integer(0x10A));
        tagNameToCode.put("CapabilityRequest", new Integer(0x10B));
        tagNameToCode.put("ClientCapability-Request", new Integer(0x10C));
        tagNameToCode.put("ClientCapability-Response", new Integer(0x10D));
        tagNameToCode.put("CompletionFlag", new Integer(0x134));
        tagNameToCode.put("DigestBytes", new Integer(0x10E));
        tagNameToCode.put("DigestSchema", new Integer(0x10F));
        tagNameToCode.put("Disconnect", new Integer(0x110));
        tagNameToCode.put("Extended-Request", new Integer(0x138));
        tagNameToCode.put("Extended-Response", new Integer(0x139));
        tagNameToCode.put("ExtendedData", new Integer(0x13B));
        tagNameToCode.put("Functions", new Integer(0x111));
        tagNameToCode.put("GetSPInfo-Request", new Integer(0x112));
        tagNameToCode.put("GetSPInfo-Response", new Integer(0x113));
        tagNameToCode.put("InviteID", new Integer(0x114));
        tagNameToCode.put("InviteNote", new Integer(0x115));
        tagNameToCode.put("Invite-Request", new Integer(0x116));
        tagNameToCode.put("Invite-Response", new Integer(0x117));
        // Encoding this tag clears useAltImCode.
        tagNameToCode.put("InviteType", INVITE_TYPE_CODE);
        tagNameToCode.put("InviteUser-Request", new Integer(0x119));
        tagNameToCode.put("InviteUser-Response", new Integer(0x11A));
        tagNameToCode.put("KeepAlive-Request", new Integer(0x11B));
        tagNameToCode.put("KeepAlive-Response", new Integer(0x129));
        tagNameToCode.put("KeepAliveTime", new Integer(0x11C));
        tagNameToCode.put("Login-Request", new Integer(0x11D));
        tagNameToCode.put("Login-Response", new Integer(0x11E));
        tagNameToCode.put("Logout-Request", new Integer(0x11F));
        tagNameToCode.put("Nonce", new Integer(0x120));
        tagNameToCode.put("OtherServer", new Integer(0x13C));
        tagNameToCode.put("Password", new Integer(0x121));
        tagNameToCode.put("Polling-Request", new Integer(0x122));
        tagNameToCode.put("PresenceAttributeNSName", new Integer(0x13D));
        tagNameToCode.put("ReceiveList", new Integer(0x136));
        tagNameToCode.put("ResponseNote", new Integer(0x123));
        tagNameToCode.put("SearchElement", new Integer(0x124));
        tagNameToCode.put("SearchFindings", new Integer(0x125));
        tagNameToCode.put("SearchID", new Integer(0x126));
        tagNameToCode.put("SearchIndex", new Integer(0x127));
        tagNameToCode.put("SearchLimit", new Integer(0x128));
        tagNameToCode.put("SearchPairList", new Integer(0x12A));
        tagNameToCode.put("Search-Request", new Integer(0x12B));
        tagNameToCode.put("Search-Response", new Integer(0x12C));
        tagNameToCode.put("SearchResult", new Integer(0x12D));
        tagNameToCode.put("SearchString", new Integer(0x133));
        tagNameToCode.put("Service-Request", new Integer(0x12E));
        tagNameToCode.put("Service-Response", new Integer(0x12F));
        tagNameToCode.put("SessionCookie", new Integer(0x130));
        tagNameToCode.put("SessionNSName", new Integer(0x13E));
        tagNameToCode.put("StopSearch-Request", new Integer(0x131));
        tagNameToCode.put("TimeToLive", new Integer(0x132));
        tagNameToCode.put("TransactionNSName", new Integer(0x13F));
        tagNameToCode.put("VerifyID-Request", new Integer(0x137));

        // Tag Page 2
        tagNameToCode.put("ADDGM", new Integer(0x205));
        tagNameToCode.put("AttListFunc", new Integer(0x206));
        tagNameToCode.put("BLENT", new Integer(0x207));
        tagNameToCode.put("CAAUT", new Integer(0x208));
        tagNameToCode.put("CAINV", new Integer(0x209));
        tagNameToCode.put("CALI", new Integer(0x20A));
        tagNameToCode.put("CCLI", new Integer(0x20B));
        tagNameToCode.put("ContListFunc", new Integer(0x20C));
        tagNameToCode.put("CREAG", new Integer(0x20D));
        tagNameToCode.put("DALI", new Integer(0x20E));
        tagNameToCode.put("DCLI", new Integer(0x20F));
        tagNameToCode.put("DELGR", new Integer(0x210));
        tagNameToCode.put("FundamentalFeat", new Integer(0x211));
        tagNameToCode.put("FWMSG", new Integer(0x212));
        tagNameToCode.put("GALS", new Integer(0x213));
        tagNameToCode.put("GCLI", new Integer(0x214));
        tagNameToCode.put("GETGM", new Integer(0x215));
        tagNameToCode.put("GETGP", new Integer(0x216));
        tagNameToCode.put("GETLM", new Integer(0x217));
        tagNameToCode.put("GETM", new Integer(0x218));
        tagNameToCode.put("GETPR", new Integer(0x219));
        tagNameToCode.put("GETSPI", new Integer(0x21A));
        tagNameToCode.put("GETWL", new Integer(0x21B));
        tagNameToCode.put("GLBLU", new Integer(0x21C));
        tagNameToCode.put("GRCHN", new Integer(0x21D));
        tagNameToCode.put("GroupAuthFunc", new Integer(0x21E));
        tagNameToCode.put("GroupFeat", new Integer(0x21F));
        tagNameToCode.put("GroupMgmtFunc", new Integer(0x220));
        tagNameToCode.put("GroupUseFunc", new Integer(0x221));
        tagNameToCode.put("IMAuthFunc", new Integer(0x222));
        tagNameToCode.put("IMFeat", new Integer(0x223));
        tagNameToCode.put("IMReceiveFunc", new Integer(0x224));
        tagNameToCode.put("IMSendFunc", new Integer(0x225));
        tagNameToCode.put("INVIT", new Integer(0x226));
        tagNameToCode.put("InviteFunc", new Integer(0x227));
        tagNameToCode.put("MBRAC", new Integer(0x228));
        tagNameToCode.put("MCLS", new Integer(0x229));
        tagNameToCode.put("MF", new Integer(0x23D));
        tagNameToCode.put("MG", new Integer(0x23E));
        tagNameToCode.put("MM", new Integer(0x23F));
        tagNameToCode.put("MDELIV", new Integer(0x22A));
        tagNameToCode.put("NEWM", new Integer(0x22B));
        tagNameToCode.put("NOTIF", new Integer(0x22C));
        tagNameToCode.put("PresenceAuthFunc", new Integer(0x22D));
        tagNameToCode.put("PresenceDeliverFunc", new Integer(0x22E));
        tagNameToCode.put("PresenceFeat", new Integer(0x22F));
        tagNameToCode.put("REACT", new Integer(0x230));
        tagNameToCode.put("REJCM", new Integer(0x231));
        tagNameToCode.put("REJEC", new Integer(0x232));
        tagNameToCode.put("RMVGM", new Integer(0x233));
        tagNameToCode.put("SearchFunc", new Integer(0x234));
        tagNameToCode.put("ServiceFunc", new Integer(0x235));
        tagNameToCode.put("SETD", new Integer(0x236));
        tagNameToCode.put("SETGP", new Integer(0x237));
        tagNameToCode.put("SRCH", new Integer(0x238));
        tagNameToCode.put("STSRC", new Integer(0x239));
        tagNameToCode.put("SUBGCN", new Integer(0x23A));
        tagNameToCode.put("UPDPR", new Integer(0x23B));
        tagNameToCode.put("WVCSPFeat", new Integer(0x23C));

        // Tag Page 3
        tagNameToCode.put("AcceptedCharSet", new Integer(0x305));
        tagNameToCode.put("AcceptedContentLength", new Integer(0x306));
        tagNameToCode.put("AcceptedContentType", new Integer(0x307));
        tagNameToCode.put("AcceptedTransferEncoding", new Integer(0x308));
        tagNameToCode.put("AnyContent", new Integer(0x309));
        tagNameToCode.put("DefaultLanguage", new Integer(0x30A));
        tagNameToCode.put("InitialDeliveryMethod", new Integer(0x30B));
        tagNameToCode.put("MultiTrans", new Integer(0x30C));
        tagNameToCode.put("ParserSize", new Integer(0x30D));
        tagNameToCode.put("ServerPollMin", new Integer(0x30E));
        tagNameToCode.put("SupportedBearer", new Integer(0x30F));
        tagNameToCode.put("SupportedCIRMethod", new Integer(0x310));
        tagNameToCode.put("TCPAddress", new Integer(0x311));
        tagNameToCode.put("TCPPort", new Integer(0x312));
        tagNameToCode.put("UDPPort", new Integer(0x313));

        // Tag Page 4
        tagNameToCode.put("AutoSubscribe", new Integer(0x41E));
        tagNameToCode.put("CancelAuth-Request", new Integer(0x405));
        tagNameToCode.put("ContactListProperties", new Integer(0x406));
        tagNameToCode.put("CreateAttributeList-Request", new Integer(0x407));
        tagNameToCode.put("CreateList-Request", new Integer(0x408));
        tagNameToCode.put("DefaultAttributeList", new Integer(0x409));
        tagNameToCode.put("DefaultContactList", new Integer(0x40A));
        tagNameToCode.put("DefaultList", new Integer(0x40B));
        tagNameToCode.put("DeleteAttributeList-Request", new Integer(0x40C));
        tagNameToCode.put("DeleteList-Request", new Integer(0x40D));
        tagNameToCode.put("GetAttributeList-Request", new Integer(0x40E));
        tagNameToCode.put("GetAttributeList-Response", new Integer(0x40F));
        tagNameToCode.put("GetList-Request", new Integer(0x410));
        tagNameToCode.put("GetList-Response", new Integer(0x411));
        tagNameToCode.put("GetPresence-Request", new Integer(0x412));
        tagNameToCode.put("GetPresence-Response", new Integer(0x413));
        tagNameToCode.put("GetReactiveAuthStatus-Request", new Integer(0x41F));
        tagNameToCode.put("GetReactiveAuthStatus-Response", new Integer(0x420));
        tagNameToCode.put("GetWatcherList-Request", new Integer(0x414));
        tagNameToCode.put("GetWatcherList-Response", new Integer(0x415));
        tagNameToCode.put("ListManage-Request", new Integer(0x416));
        tagNameToCode.put("ListManage-Response", new Integer(0x417));
        tagNameToCode.put("PresenceAuth-Request", new Integer(0x419));
        tagNameToCode.put("PresenceAuth-User", new Integer(0x41A));
        tagNameToCode.put("PresenceNotification-Request", new Integer(0x41B));
        tagNameToCode.put("SubscribePresence-Request", new Integer(0x41D));
        tagNameToCode.put("UnsubscribePresence-Request", new Integer(0x418));
        tagNameToCode.put("UpdatePresence-Request", new Integer(0x41C));

        // Tag Page 5
        tagNameToCode.put("Accuracy", new Integer(0x505));
        tagNameToCode.put("Address", new Integer(0x506));
        tagNameToCode.put("AddrPref", new Integer(0x507));
        tagNameToCode.put("Alias", new Integer(0x508));
        tagNameToCode.put("Altitude", new Integer(0x509));
        tagNameToCode.put("Building", new Integer(0x50A));
        tagNameToCode.put("Caddr", new Integer(0x50B));
        tagNameToCode.put("Cap", new Integer(0x52F));
        tagNameToCode.put("City", new Integer(0x50C));
        tagNameToCode.put("ClientInfo", new Integer(0x50D));
        tagNameToCode.put("ClientProducer", new Integer(0x50E));
        tagNameToCode.put("ClientType", new Integer(0x50F));
        tagNameToCode.put("ClientVersion", new Integer(0x510));
        tagNameToCode.put("Cname", new Integer(0x530));
        tagNameToCode.put("CommC", new Integer(0x511));
        tagNameToCode.put("CommCap", new Integer(0x512));
        tagNameToCode.put("Contact", new Integer(0x531));
        tagNameToCode.put("ContactInfo", new Integer(0x513));
        tagNameToCode.put("ContainedvCard", new Integer(0x514));
        tagNameToCode.put("Country", new Integer(0x515));
        tagNameToCode.put("Cpriority", new Integer(0x532));
        tagNameToCode.put("Crossing1", new Integer(0x516));
        tagNameToCode.put("Crossing2", new Integer(0x517));
        tagNameToCode.put("Cstatus", new Integer(0x533));
        tagNameToCode.put("DevManufacturer", new Integer(0x518));
        tagNameToCode.put("DirectContent", new Integer(0x519));
        tagNameToCode.put("FreeTextLocation", new Integer(0x51A));
        tagNameToCode.put("GeoLocation", new Integer(0x51B));
        tagNameToCode.put("Inf_link", new Integer(0x537));
        tagNameToCode.put("InfoLink", new Integer(0x538));
        tagNameToCode.put("Language", new Integer(0x51C));
        tagNameToCode.put("Latitude", new Integer(0x51D));
        tagNameToCode.put("Link", new Integer(0x539));
        tagNameToCode.put("Longitude", new Integer(0x51E));
        tagNameToCode.put("Model", new Integer(0x51F));
        tagNameToCode.put("NamedArea", new Integer(0x520));
        tagNameToCode.put("Note", new Integer(0x534));
        tagNameToCode.put("OnlineStatus", new Integer(0x521));
        tagNameToCode.put("PLMN", new Integer(0x522));
        tagNameToCode.put("PrefC", new Integer(0x523));
        tagNameToCode.put("PreferredContacts", new Integer(0x524));
        tagNameToCode.put("PreferredLanguage", new Integer(0x525));
        tagNameToCode.put("ReferredContent", new Integer(0x526));
        tagNameToCode.put("ReferredvCard", new Integer(0x527));
        tagNameToCode.put("Registration", new Integer(0x528));
        tagNameToCode.put("StatusContent", new Integer(0x529));
        tagNameToCode.put("StatusMood", new Integer(0x52A));
        tagNameToCode.put("StatusText", new Integer(0x52B));
        tagNameToCode.put("Street", new Integer(0x52C));
        tagNameToCode.put("TimeZone", new Integer(0x52D));
        tagNameToCode.put("UserAvailability", new Integer(0x52E));
        tagNameToCode.put("Zone", new Integer(0x535));

        // Tag Page 6
        tagNameToCode.put("BlockList", new Integer(0x605));
        tagNameToCode.put("BlockEntity-Request", new Integer(0x606));
        tagNameToCode.put("DeliveryMethod", new Integer(0x607));
        tagNameToCode.put("DeliveryReport", new Integer(0x608));
        tagNameToCode.put("DeliveryReport-Request", new Integer(0x609));
        tagNameToCode.put("DeliveryTime", new Integer(0x61A));
        tagNameToCode.put("ForwardMessage-Request", new Integer(0x60A));
        tagNameToCode.put("GetBlockedList-Request", new Integer(0x60B));
        tagNameToCode.put("GetBlockedList-Response", new Integer(0x60C));
        tagNameToCode.put("GetMessageList-Request", new Integer(0x60D));
        tagNameToCode.put("GetMessageList-Response", new Integer(0x60E));
        tagNameToCode.put("GetMessage-Request", new Integer(0x60F));
        tagNameToCode.put("GetMessage-Response", new Integer(0x610));
        tagNameToCode.put("GrantList", new Integer(0x611));
        tagNameToCode.put("MessageDelivered", new Integer(0x612));
        tagNameToCode.put("MessageInfo", new Integer(0x613));
        tagNameToCode.put("MessageNotification", new Integer(0x614));
        tagNameToCode.put("NewMessage", new Integer(0x615));
        tagNameToCode.put("RejectMessage-Request", new Integer(0x616));
        tagNameToCode.put("SendMessage-Request", new Integer(0x617));
        tagNameToCode.put("SendMessage-Response", new Integer(0x618));
        tagNameToCode.put("SetDeliveryMethod-Request", new Integer(0x619));

        // Tag Page 7
        tagNameToCode.put("AddGroupMembers-Request", new Integer(0x705));
        tagNameToCode.put("Admin", new Integer(0x706));
        tagNameToCode.put("AdminMapList", new Integer(0x726));
        tagNameToCode.put("AdminMapping", new Integer(0x727));
        tagNameToCode.put("CreateGroup-Request", new Integer(0x707));
        tagNameToCode.put("DeleteGroup-Request", new Integer(0x708));
        tagNameToCode.put("GetGroupMembers-Request", new Integer(0x709));
        tagNameToCode.put("GetGroupMembers-Response", new Integer(0x70A));
        tagNameToCode.put("GetGroupProps-Request", new Integer(0x70B));
        tagNameToCode.put("GetGroupProps-Response", new Integer(0x70C));
        tagNameToCode.put("GetJoinedUsers-Request", new Integer(0x724));
        tagNameToCode.put("GetJoinedUsers-Response", new Integer(0x725));
        tagNameToCode.put("GroupChangeNotice", new Integer(0x70D));
        tagNameToCode.put("GroupProperties", new Integer(0x70E));
        tagNameToCode.put("Joined", new Integer(0x70F));
        tagNameToCode.put("JoinGroup", new Integer(0x721));
        tagNameToCode.put("JoinedRequest", new Integer(0x710));
        tagNameToCode.put("JoinGroup-Request", new Integer(0x711));
        tagNameToCode.put("JoinGroup-Response", new Integer(0x712));
        tagNameToCode.put("LeaveGroup-Request", new Integer(0x713));
        tagNameToCode.put("LeaveGroup-Response", new Integer(0x714));
        tagNameToCode.put("Left", new Integer(0x715));
        tagNameToCode.put("Mapping", new Integer(0x728));
        tagNameToCode.put("MemberAccess-Request", new Integer(0x716));
        tagNameToCode.put("Mod", new Integer(0x717));
        tagNameToCode.put("ModMapping", new Integer(0x729));
        tagNameToCode.put("OwnProperties", new Integer(0x718));
        tagNameToCode.put("RejectList-Request", new Integer(0x719));
        tagNameToCode.put("RejectList-Response", new Integer(0x71A));
        tagNameToCode.put("RemoveGroupMembers-Request", new Integer(0x71B));
        tagNameToCode.put("SetGroupProps-Request", new Integer(0x71C));
        tagNameToCode.put("SubscribeGroupNotice-Request", new Integer(0x71D));
        tagNameToCode.put("SubscribeGroupNotice-Response", new Integer(0x71E));
        tagNameToCode.put("SubscribeNotification", new Integer(0x722));
        tagNameToCode.put("SubscribeType", new Integer(0x723));
        tagNameToCode.put("UserMapList", new Integer(0x72A));
        tagNameToCode.put("UserMapping", new Integer(0x72B));
        tagNameToCode.put("Users", new Integer(0x71F));
        tagNameToCode.put("WelcomeNote", new Integer(0x720));

        // Tag Page 8
        tagNameToCode.put("GETAUT", new Integer(0x806));
        tagNameToCode.put("GETJU", new Integer(0x807));
        tagNameToCode.put("MP", new Integer(0x805));
        tagNameToCode.put("VRID", new Integer(0x808));

        // Tag Page 9
        tagNameToCode.put("CIR", new Integer(0x905));
        tagNameToCode.put("Domain", new Integer(0x906));
        tagNameToCode.put("ExtBlock", new Integer(0x907));
        tagNameToCode.put("HistoryPeriod", new Integer(0x908));
        tagNameToCode.put("IDList", new Integer(0x909));
        tagNameToCode.put("MaxWatcherList", new Integer(0x90A));
        tagNameToCode.put("ReactiveAuthState", new Integer(0x90B));
        tagNameToCode.put("ReactiveAuthStatus", new Integer(0x90C));
        tagNameToCode.put("ReactiveAuthStatusList", new Integer(0x90D));
        tagNameToCode.put("Watcher", new Integer(0x90E));
        tagNameToCode.put("WatcherStatus", new Integer(0x90F));

        // Tag Page 10
        tagNameToCode
                .put("WV-CSP-NSDiscovery-Request", new Integer(0xA05));
        // Page 10 is written as the switch byte 0x0A.
        tagNameToCode
                .put("WV-CSP-NSDiscovery-Response", new Integer(0xA06));

        // Create tag code to name hash table
        tagCodeToName = new Hashtable();
        // Pairs each key with the value taken at the same step of the two enumerations over the
        // same table.
        Enumeration names = tagNameToCode.keys();
        Enumeration codes = tagNameToCode.elements();
        while (names.hasMoreElements() && codes.hasMoreElements()) {
            tagCodeToName.put(codes.nextElement(), names.nextElement());
        }
    }

    static {
        // Attribute Page 0
        attrValueToCode = new Hashtable(110);
        // These codes are the byte written after 0x80 by encodeAttrValueCode and encodeBoolean.
        attrValueToCode.put("Accesstype", new Integer(0x0));
        attrValueToCode.put("ActiveUsers", new Integer(0x1));
        attrValueToCode.put("Admin", new Integer(0x2));
        attrValueToCode.put("application/", new Integer(0x3));
        attrValueToCode.put("application/vnd.wap.mms-message", new Integer(
                0x4));
        attrValueToCode.put("application/x-sms", new Integer(0x5));
        attrValueToCode.put("AutoDelete", new Integer(0x31));
        attrValueToCode.put("AutoJoin", new Integer(0x6));
        attrValueToCode.put("BASE64", new Integer(0x7));
        attrValueToCode.put("Closed", new Integer(0x8));
        attrValueToCode.put("Default", new Integer(0x9));
        attrValueToCode.put("DENIED", new Integer(0x34));
        attrValueToCode.put("DisplayName", new Integer(0xA));
        attrValueToCode.put("F", new Integer(0xB));
        attrValueToCode.put("G", new Integer(0xC));
        attrValueToCode.put("GM", new Integer(0x32));
        attrValueToCode.put("GR", new Integer(0xD));
        attrValueToCode.put("GRANTED", new Integer(0x35));
        attrValueToCode.put("http://", new Integer(0xE));
        attrValueToCode.put("https://", new Integer(0xF));
        attrValueToCode.put("image/", new Integer(0x10));
        attrValueToCode.put("Inband", new Integer(0x11));
        // Placeholder; the code actually written is 0x12 or 0x68.
        attrValueToCode.put("IM", IM_PLACEHOLDER);
        attrValueToCode.put("MaxActiveUsers", new Integer(0x13));
        attrValueToCode.put("Mod", new Integer(0x14));
        attrValueToCode.put("Name", new Integer(0x15));
        attrValueToCode.put("None", new Integer(0x16));
        attrValueToCode.put("N", new Integer(0x17));
        attrValueToCode.put("Open", new Integer(0x18));
        attrValueToCode.put("Outband", new Integer(0x19));
        attrValueToCode.put("PENDING", new Integer(0x36));
        attrValueToCode.put("PR", new Integer(0x1A));
        attrValueToCode.put("Private", new Integer(0x1B));
        attrValueToCode.put("PrivateMessaging", new Integer(0x1C));
        attrValueToCode.put("PrivilegeLevel", new Integer(0x1D));
        attrValueToCode.put("Public", new Integer(0x1E));
        attrValueToCode.put("P", new Integer(0x1F));
        attrValueToCode.put("Request", new Integer(0x20));
        attrValueToCode.put("Response", new Integer(0x21));
        attrValueToCode.put("Restricted", new Integer(0x22));
        attrValueToCode.put("ScreenName", new Integer(0x23));
        attrValueToCode.put("Searchable", new Integer(0x24));
        attrValueToCode.put("S", new Integer(0x25));
        attrValueToCode.put("SC", new Integer(0x26));
        attrValueToCode.put("ShowID", new Integer(0x37));
        attrValueToCode.put("text/", new Integer(0x27));
        attrValueToCode.put("text/plain", new Integer(0x28));
        attrValueToCode.put("text/x-vCalendar", new Integer(0x29));
        attrValueToCode.put("text/x-vCard", new Integer(0x2A));
        attrValueToCode.put("Topic", new Integer(0x2B));
        attrValueToCode.put("T", new Integer(0x2C));
        attrValueToCode.put("Type", new Integer(0x2D));
        attrValueToCode.put("U", new Integer(0x2E));
        attrValueToCode.put("US", new Integer(0x2F));
        attrValueToCode.put("Validity", new Integer(0x33));
        attrValueToCode.put("www.wireless-village.org", new Integer(0x30));

        attrValueToCode.put("GROUP_ID", new Integer(0x3D));
        attrValueToCode.put("GROUP_NAME", new Integer(0x3E));
        attrValueToCode.put("GROUP_TOPIC", new Integer(0x3F));
        attrValueToCode.put("GROUP_USER_ID_JOINED", new Integer(0x40));
        attrValueToCode.put("GROUP_USER_ID_AUTOJOIN", new Integer(0x50));
        attrValueToCode.put("GROUP_USER_ID_OWNER", new Integer(0x41));
        attrValueToCode.put("HTTP", new Integer(0x42));
        attrValueToCode.put("SMS", new Integer(0x43));
        attrValueToCode.put("STCP", new Integer(0x44));
        attrValueToCode.put("SUDP", new Integer(0x45));
        attrValueToCode.put("USER_ALIAS", new Integer(0x46));
        attrValueToCode.put("USER_EMAIL_ADDRESS", new Integer(0x47));
        attrValueToCode.put("USER_FIRST_NAME", new Integer(0x48));
        attrValueToCode.put("USER_ID", new Integer(0x49));
        attrValueToCode.put("USER_LAST_NAME", new Integer(0x4A));
        attrValueToCode.put("USER_MOBILE_NUMBER", new Integer(0x4B));
        attrValueToCode.put("USER_ONLINE_STATUS", new Integer(0x4C));
        attrValueToCode.put("WAPSMS", new Integer(0x4D));
        attrValueToCode.put("WAPUDP", new Integer(0x4E));
        attrValueToCode.put("WSP", new Integer(0x4F));

        // Attribute Page 1
        attrValueToCode.put("ANGRY", new Integer(0x5B));
        attrValueToCode.put("ANXIOUS", new Integer(0x5C));
        attrValueToCode.put("ASHAMED", new Integer(0x5D));
        attrValueToCode.put("AUDIO_CALL", new Integer(0x5E));
        attrValueToCode.put("AVAILABLE", new Integer(0x5F));
        attrValueToCode.put("BORED", new Integer(0x60));
        attrValueToCode.put("CALL", new Integer(0x61));
        attrValueToCode.put("CLI", new Integer(0x62));
        attrValueToCode.put("COMPUTER", new Integer(0x63));
        attrValueToCode.put("DISCREET", new Integer(0x64));
        attrValueToCode.put("EMAIL", new Integer(0x65));
        attrValueToCode.put("EXCITED", new Integer(0x66));
        attrValueToCode.put("HAPPY", new Integer(0x67));
        // Same key and value as the earlier put, so the map does not change.
        attrValueToCode.put("IM", IM_PLACEHOLDER);
        attrValueToCode.put("IM_OFFLINE", new Integer(0x69));
        attrValueToCode.put("IM_ONLINE", new Integer(0x6A));
        attrValueToCode.put("IN_LOVE", new Integer(0x6B));
        attrValueToCode.put("INVINCIBLE", new Integer(0x6C));
        attrValueToCode.put("JEALOUS", new Integer(0x6D));
        attrValueToCode.put("MMS", new Integer(0x6E));
        attrValueToCode.put("MOBILE_PHONE", new Integer(0x6F));
        attrValueToCode.put("NOT_AVAILABLE", new Integer(0x70));
        attrValueToCode.put("OTHER", new Integer(0x71));
        attrValueToCode.put("PDA", new Integer(0x72));
        attrValueToCode.put("SAD", new Integer(0x73));
        attrValueToCode.put("SLEEPY", new Integer(0x74));
        // Replaces the 0x43 mapping put above for SMS.
        attrValueToCode.put("SMS", new Integer(0x75));
        attrValueToCode.put("VIDEO_CALL", new Integer(0x76));
        attrValueToCode.put("VIDEO_STREAM", new Integer(0x77));

        // Create attribute code to value hash table
        attrCodeToValue = new Hashtable(110);
        // Filled by hand rather than derived from attrValueToCode, so the two IM codes and the two
        // SMS codes can all be decoded.
        attrCodeToValue.put(new Integer(0x0), "Accesstype");
        attrCodeToValue.put(new Integer(0x1), "ActiveUsers");
        attrCodeToValue.put(new Integer(0x2), "Admin");
        attrCodeToValue.put(new Integer(0x3), "application/");
        attrCodeToValue.put(new Integer(0x4),
                "application/vnd.wap.mms-message");
        attrCodeToValue.put(new Integer(0x5), "application/x-sms");
        attrCodeToValue.put(new Integer(0x31), "AutoDelete");
        attrCodeToValue.put(new Integer(0x6), "AutoJoin");
        attrCodeToValue.put(new Integer(0x7), "BASE64");
        attrCodeToValue.put(new Integer(0x8), "Closed");
        attrCodeToValue.put(new Integer(0x9), "Default");
        attrCodeToValue.put(new Integer(0x34), "DENIED");
        attrCodeToValue.put(new Integer(0xA), "DisplayName");
        attrCodeToValue.put(new Integer(0xB), "F");
        attrCodeToValue.put(new Integer(0xC), "G");
        attrCodeToValue.put(new Integer(0x32), "GM");
        attrCodeToValue.put(new Integer(0xD), "GR");
        attrCodeToValue.put(new Integer(0x35), "GRANTED");
        attrCodeToValue.put(new Integer(0xE), "http://");
        attrCodeToValue.put(new Integer(0xF), "https://");
        attrCodeToValue.put(new Integer(0x10), "image/");
        attrCodeToValue.put(new Integer(0x11), "Inband");
        // 0x12 decodes to IM.
        attrCodeToValue.put(IM_CODE, "IM");
        attrCodeToValue.put(new Integer(0x13), "MaxActiveUsers");
        attrCodeToValue.put(new Integer(0x14), "Mod");
        attrCodeToValue.put(new Integer(0x15), "Name");
        attrCodeToValue.put(new Integer(0x16), "None");
        attrCodeToValue.put(new Integer(0x17), "N");
        attrCodeToValue.put(new Integer(0x18), "Open");
        attrCodeToValue.put(new Integer(0x19), "Outband");
        attrCodeToValue.put(new Integer(0x36), "PENDING");
        attrCodeToValue.put(new Integer(0x1A), "PR");
        attrCodeToValue.put(new Integer(0x1B), "Private");
        attrCodeToValue.put(new Integer(0x1C), "PrivateMessaging");
        attrCodeToValue.put(new Integer(0x1D), "PrivilegeLevel");
        attrCodeToValue.put(new Integer(0x1E), "Public");
        attrCodeToValue.put(new Integer(0x1F), "P");
        attrCodeToValue.put(new Integer(0x20), "Request");
        attrCodeToValue.put(new Integer(0x21), "Response");
        attrCodeToValue.put(new Integer(0x22), "Restricted");
        attrCodeToValue.put(new Integer(0x23), "ScreenName");
        attrCodeToValue.put(new Integer(0x24), "Searchable");
        attrCodeToValue.put(new Integer(0x25), "S");
        attrCodeToValue.put(new Integer(0x26), "SC");
        attrCodeToValue.put(new Integer(0x37), "ShowID");
        attrCodeToValue.put(new Integer(0x27), "text/");
        attrCodeToValue.put(new Integer(0x28), "text/plain");
        attrCodeToValue.put(new Integer(0x29), "text/x-vCalendar");
        attrCodeToValue.put(new Integer(0x2A), "text/x-vCard");
        attrCodeToValue.put(new Integer(0x2B), "Topic");
        attrCodeToValue.put(new Integer(0x2C), "T");
        attrCodeToValue.put(new Integer(0x2D), "Type");
        attrCodeToValue.put(new Integer(0x2E), "U");
        attrCodeToValue.put(new Integer(0x2F), "US");
        attrCodeToValue.put(new Integer(0x33), "Validity");
        attrCodeToValue.put(new Integer(0x30), "www.wireless-village.org");
        attrCodeToValue.put(new Integer(0x3D), "GROUP_ID");
        attrCodeToValue.put(new Integer(0x3E), "GROUP_NAME");
        attrCodeToValue.put(new Integer(0x3F), "GROUP_TOPIC");
        attrCodeToValue.put(new Integer(0x40), "GROUP_USER_ID_JOINED");
        attrCodeToValue.put(new Integer(0x50), "GROUP_USER_ID_AUTOJOIN");
        attrCodeToValue.put(new Integer(0x41), "GROUP_USER_ID_OWNER");
        attrCodeToValue.put(new Integer(0x42), "HTTP");
        attrCodeToValue.put(new Integer(0x43), "SMS");
        attrCodeToValue.put(new Integer(0x44), "STCP");
        attrCodeToValue.put(new Integer(0x45), "SUDP");
        attrCodeToValue.put(new Integer(0x46), "USER_ALIAS");
        attrCodeToValue.put(new Integer(0x47), "USER_EMAIL_ADDRESS");
        attrCodeToValue.put(new Integer(0x48), "USER_FIRST_NAME");
        attrCodeToValue.put(new Integer(0x49), "USER_ID");
        attrCodeToValue.put(new Integer(0x4A), "USER_LAST_NAME");
        attrCodeToValue.put(new Integer(0x4B), "USER_MOBILE_NUMBER");
        attrCodeToValue.put(new Integer(0x4C), "USER_ONLINE_STATUS");
        attrCodeToValue.put(new Integer(0x4D), "WAPSMS");
        attrCodeToValue.put(new Integer(0x4E), "WAPUDP");
        attrCodeToValue.put(new Integer(0x4F), "WSP");

        // Attribute Page 1
        attrCodeToValue.put(new Integer(0x5B), "ANGRY");
        attrCodeToValue.put(new Integer(0x5C), "ANXIOUS");
        attrCodeToValue.put(new Integer(0x5D), "ASHAMED");
        attrCodeToValue.put(new Integer(0x5E), "AUDIO_CALL");
        attrCodeToValue.put(new Integer(0x5F), "AVAILABLE");
        attrCodeToValue.put(new Integer(0x60), "BORED");
        attrCodeToValue.put(new Integer(0x61), "CALL");
        attrCodeToValue.put(new Integer(0x62), "CLI");
        attrCodeToValue.put(new Integer(0x63), "COMPUTER");
        attrCodeToValue.put(new Integer(0x64), "DISCREET");
        attrCodeToValue.put(new Integer(0x65), "EMAIL");
        attrCodeToValue.put(new Integer(0x66), "EXCITED");
        attrCodeToValue.put(new Integer(0x67), "HAPPY");
        // 0x68 also decodes to IM.
        attrCodeToValue.put(IM_CODE_ALT, "IM");
        attrCodeToValue.put(new Integer(0x69), "IM_OFFLINE");
        attrCodeToValue.put(new Integer(0x6A), "IM_ONLINE");
        attrCodeToValue.put(new Integer(0x6B), "IN_LOVE");
        attrCodeToValue.put(new Integer(0x6C), "INVINCIBLE");
        attrCodeToValue.put(new Integer(0x6D), "JEALOUS");
        attrCodeToValue.put(new Integer(0x6E), "MMS");
        attrCodeToValue.put(new Integer(0x6F), "MOBILE_PHONE");
        attrCodeToValue.put(new Integer(0x70), "NOT_AVAILABLE");
        attrCodeToValue.put(new Integer(0x71), "OTHER");
        attrCodeToValue.put(new Integer(0x72), "PDA");
        attrCodeToValue.put(new Integer(0x73), "SAD");
        attrCodeToValue.put(new Integer(0x74), "SLEEPY");
        attrCodeToValue.put(new Integer(0x75), "SMS");
        attrCodeToValue.put(new Integer(0x76), "VIDEO_CALL");
        attrCodeToValue.put(new Integer(0x77), "VIDEO_STREAM");
    }

    static {
        // Keys are upper-cased here, matching the upper-casing done at each lookup.
        tagTypes = new Hashtable();

        for (int i = 0; i < booleanTagNames.length; i++)
            tagTypes.put(booleanTagNames[i].toUpperCase(), "B");

        for (int i = 0; i < integerTagNames.length; i++)
            tagTypes.put(integerTagNames[i].toUpperCase(), "I");

        for (int i = 0; i < dateTagNames.length; i++)
            tagTypes.put(dateTagNames[i].toUpperCase(), "D");

        for (int i = 0; i < stringTagNames.length; i++)
            tagTypes.put(stringTagNames[i].toUpperCase(), "S");
    }

    /**
     * Adds one byte holding the low 8 bits of ch. For example, 0xC3 is stored as the signed byte
     * -61 and read back by unsigned as 195.
     */
    private static void writeByte(Vector chunks, int ch) {
        byte[] chunk = new byte[1];
        chunk[0] = new Integer(ch).byteValue();

        chunks.addElement(chunk);
    }

    /**
     * Splits a non-negative int into 7-bit groups, least significant first in digits, then writes
     * them most significant first with 0x80 on all but the last. Five slots cover 35 bits, enough
     * for any int. For example, 300 gives the digits 44 and 2 and the output 0x82 0x2C.
     */
    private static void writeMultiByteInt(Vector chunks, int i) {
        byte[] digits = new byte[5];

        int iter = 0;
        do {
            byte b = (byte) (i & 0x7F);
            i >>= 7;

            digits[iter++] = b;
        } while (i != 0);

        byte[] chunk = new byte[iter];

        int chunkIndex = 0;
        while (iter > 1) {
            iter--;

            chunk[chunkIndex++] = (byte) (digits[iter] | 0x80);
        }

        chunk[chunkIndex] = digits[0];

        chunks.addElement(chunk);
    }

    /**
     * Maps a signed byte to the range 0 to 255.
     */
    private static int unsigned(byte b) {
        return 0xFF & b;
    }

    /**
     * Replaces the five XML special characters with entities; all other characters, including
     * control characters, pass through unchanged.
     */
    public static String escapeXml(String s) {
        StringBuffer buf = new StringBuffer();
        char ch;
        int i = 0;

        for (int n = s.length(); i < n; i++) {
            ch = s.charAt(i);
            switch (ch) {
            case '&':
                buf.append("&amp;");
                break;

            case '<':
                buf.append("&lt;");
                break;

            case '>':
                buf.append("&gt;");
                break;

            case '\'':
                buf.append("&apos;");
                break;

            case '"':
                buf.append("&quot;");
                break;

            default:
                buf.append(ch);
                break;
            }
        }

        return buf.toString();
    }

    /**
     * Replaces the five predefined entities from start onward, one per recursive call, and leaves
     * any other &...; sequence, such as &#65;, as it is. Each call restarts just after the
     * replaced character, so a replacement's output is not read again: a&amp;lt; becomes a&lt;,
     * not a<.
     */
    public static String unescapeXml(String s, int start) {
        String tags[][] = { { "&lt;", "<" }, { "&gt;", ">" },
                { "&amp;", "&" }, { "&quot;", "\"" },
                { "&apos;", "'" } };
        int amp = s.indexOf("&", start);

        if (amp > -1) {
            int semicolon = s.indexOf(";", amp);
            int index = 0;
            int next = amp + 1;

            if (semicolon > amp) {
                String ent = s.substring(amp, semicolon + 1);

                // Linear search of the five entity names for an exact match of the text from &
                // through ;.
                while (index < tags.length && !tags[index][0].equals(ent))
                    index++;
                if (index < tags.length) {
                    s = s.substring(0, amp) + tags[index][1]
                            + s.substring(semicolon + 1);
                    return unescapeXml(s, next);
                }
            }
            // Not a known entity, or no ; after the &: skip this & and continue the search.
            return unescapeXml(s, next);
        }

        return s;
    }

}
