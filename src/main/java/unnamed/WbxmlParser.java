/*
 * Decodes a WBXML document from a stream and turns the records in it into dispatch calls on
 * handler tasks, or into new sequences inserted into the handlers Vector. parse reads the header
 * and string table, then walks the token stream, keeping a stack of open content elements
 * (tagStack) and the path of tag codes below the current record (keyStack). handleValue and
 * endElement store values into dictionary, keyed by that path. A 0x32 element opens a record; when
 * it closes, endElement offers the collected dictionary to the first handler whose matchesKnown
 * accepts the record's pendingText, or builds a new sequence. parse resets the per-document stacks
 * and counters before use, while scratchBuffer is static and shared by all instances.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

public final class WbxmlParser {
    /**
     * Shared by all instances; intToBytes and readInlineString assemble bytes here, and
     * readInlineString replaces it with a copy of double the size when a string does not fit.
     */
    private static byte[] scratchBuffer = new byte[258];
    private InputStream input;
    /**
     * The current code page shifted left 8 bits, so a tag code is page * 256 plus the low 6 bits
     * of its token.
     */
    private int codePage = 0;
    private byte[] stringTable;
    private int stringIndex;
    private int stackTop;
    /**
     * Open elements that have content, at most 15 deep; an END token pops one.
     */
    private int[] tagStack;
    private int depth = 0;
    /**
     * Depth of the open 0x32 element that started the current record, -1 while no record is open.
     */
    private int markDepth = -1;
    private Vector handlers;
    /**
     * Value of the tag 53 element in the current record; together with pendingLength it picks the
     * handler.
     */
    private byte[] pendingText = null;
    /**
     * Value kept when keyTop is 3 with tag 47 on top, outside a record.
     */
    private byte[] pendingName = null;
    private int pendingLength = 0;
    /**
     * A single zero byte, recorded as the value of a leaf element that ended without one.
     */
    private byte[] textBuffer = new byte[1];
    /**
     * Tag codes from just inside the current record down to the current element, at most 15
     * entries.
     */
    private int[] keyStack = new int[0x0F];
    private int keyTop = -1;
    /**
     * Last tag opened directly under an element with tag 0x33; endElement passes it to
     * createSequence.
     */
    private int lastTag = -1;
    /**
     * True from an element's start until a value or the end of a child arrives; endElement then
     * records the placeholder value.
     */
    private boolean hasText = false;
    private RecordList dictionary = new RecordList();
    private ProtocolStack context;
    private boolean endPending = false;
    /**
     * Number of sequences endElement has inserted after the active sequence during this parse, so
     * later ones land after earlier ones.
     */
    private int insertOffset = 1;
    /**
     * Collects the 0x615 sequences of one parse; parse inserts it into handlers after the stream
     * ends.
     */
    private ElementNode pendingElement = null;

    public WbxmlParser(ProtocolStack context, Vector handlers) {
        this.context = context;
        this.handlers = handlers;

        this.textBuffer[0] = 0x00;
        this.stackTop = -1;
        this.tagStack = new int[15];
    }

    public final void parse(InputStream input) {
        try {
            // Each parse starts with no sequences inserted and no pending 0x612 element.
            this.insertOffset = 0;
            this.pendingElement = null;


            this.dictionary = new RecordList();
            this.input = input;

            int lastPosition = 0;

            this.codePage = 0;
            this.reset();
            // Header: a version byte, then the public id as a multi-byte integer (0 means a string
            // table index follows), then the charset and the string table length.
            readByte();

            stringIndex = readMultiByteInt();
            if (stringIndex == 0) {
                readMultiByteInt();
            }

            //read charSet
            readMultiByteInt();

            int stringTableLength = readMultiByteInt();
            this.stringTable = readBytes(stringTableLength);
            // The table is split at each zero byte, and each complete string is added to
            // dictionary in order; bytes after the last zero are not added.
            for (int i1 = 0; i1 < stringTableLength; i1 += 1) {
                if (this.stringTable[i1] == 0x00) {
                    this.dictionary.addRecord(new String(this.stringTable, lastPosition, i1 - lastPosition));
                    lastPosition = i1 + 1;
                }
            }
            this.reset();


            int readBuffer = 0;
            while ((readBuffer = input.read()) != -1) {
                switch (readBuffer) {
                    // Switch page: the page number moves to the high byte, so page 6 makes
                    // codePage 0x600.
                    case 0x00:
                        this.codePage = readByte();
                        this.codePage <<= 8;
                        break;
                    // END: peekTag throws when no content element is open; otherwise the current
                    // element is closed and popped.
                    case 0x01:
                        peekTag();

                        this.endElement();

                        if (stackTop >= 0)
                            this.stackTop -= 1;

                        break;
                    // Extension and opaque tokens; emitToken reads their payloads.
                    case 0x40:
                    case 0x41:
                    case 0x42:
                    case 0x80:
                    case 0x81:
                    case 0x82:
                    case 0xc0:
                    case 0xc1:
                    case 0xc2:
                    case 0xc3:
                        this.emitToken(readBuffer);
                        break;
                    // Entity: the number is passed on as its little-endian bytes.
                    case 0x02:
                        this.handleValue(intToBytes(readMultiByteInt()));
                        break;
                    case 0x03:
                        this.handleValue(readInlineString());
                        break;

                    case 0x83:
                        this.handleValue(this.readStringTableEntry());
                        break;
                    // 0x43 is consumed without reading any payload.
                    case 0x43:
                        break;
                    // Any other byte is a tag: bit 0x80 marks attributes and bit 0x40 marks
                    // content.
                    default:
                        try {
                            int tagCode = readBuffer;
                            boolean hasAttributes = ((tagCode & 0x80) != 0);
                            boolean hasChildren = ((tagCode & 0x40) != 0);

                            // Literal tags take their name from the string table; when that name
                            // is in dictionary its record index becomes the tag code, otherwise
                            // the raw token byte remains the code.
                            if (tagCode == 0x04 ||
                                    tagCode == 0x84
                                    || tagCode == 0x44 || tagCode == 0xc4) {
                                byte[] strBytes = readStringTableEntry();
                                String str = new String(strBytes);

                                int index = this.dictionary.indexOfRecord(str);

                                if (index != -1) {
                                    tagCode = index;

                                }
                            } else {

                                // Known tags use their low 6 bits plus the code page, so 0x55 on
                                // page 6 gives 0x15 + 0x600 = 0x615.
                                tagCode &= 0x3f;
                                tagCode += this.codePage;
                            }


                            // Attributes are read and discarded up to their END token.
                            if (hasAttributes) {
                                this.skipElement();
                            }

                            this.depth += 1;
                            int tag = tagCode;
                            this.hasText = true;


                            // A 0x32 element starts a record: its depth is remembered and the key
                            // path is emptied, and the 0x32 tag itself is not pushed onto
                            // keyStack.
                            if (tag == 0x32) {
                                this.markDepth = this.depth;
                                this.keyTop = -1;
                            } else {
                                // The new tag is not pushed yet, so peekTag sees its parent; the
                                // check runs only while at least two content elements are open.
                                if (this.stackTop > 0) {
                                    if (this.peekTag() == 0x33) {
                                        this.lastTag = tag;
                                    }
                                }

                                this.keyTop += 1;
                                if (this.keyTop >= this.keyStack.length) {
                                    throw new IndexOutOfBoundsException("WbxmlParser# Key stack full:");
                                }
                                this.keyStack[this.keyTop] = tag;
                            }

                            // Only content elements are pushed; an empty element is closed at
                            // once, because no END token follows it.
                            if (hasChildren == true) {
                                int nextPartTag = tagCode;
                                this.stackTop += 1;
                                if (this.stackTop >= this.tagStack.length) {
                                    throw new Exception("WbxmlParser: Stack full!");
                                }
                                this.tagStack[this.stackTop] = nextPartTag;
                            } else {
                                this.endElement();
                            }
                        } catch (Exception e) {
                            throw rethrow(e);
                        }
                        break;
                }
            }

            this.dictionary = null;
            this.input = null;

            // The pending 0x612 element goes to the end of handlers, or next to the active
            // sequence: after it, or before it when its type is 33.
            if (pendingElement != null) {
                int insertPos = handlers.size();

                if (context.activeSequence != null) {
                    insertPos = handlers.indexOf(context.activeSequence);
                    if (context.activeSequence.getType() != 33) {
                        insertPos += 1;
                    }
                }
                handlers.insertElementAt(pendingElement, insertPos);
                pendingElement = null;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Little-endian bytes of a non-negative value, as few as needed but at least one: 0x1234 gives
     * {0x34, 0x12}, and 0 gives {0x00}.
     */
    private static byte[] intToBytes(int value) {
        int pos;

        for (pos = 0; pos < 4; pos++) {
            scratchBuffer[pos] = (byte) value;
            value >>= 8;
            if (value == 0) {
                break;
            }
        }
        byte[] result = new byte[pos + 1];
        System.arraycopy(scratchBuffer, 0, result, 0, pos + 1);
        return result;
    }

    /**
     * 0x40-0x42 pass an inline string, 0xC3 passes length-prefixed opaque bytes, 0xC0-0xC2 all
     * pass the single byte 0xC0, and 0x80-0x82 pass the low 8 bits of a multi-byte integer.
     */
    private final void emitToken(int token) {
        switch (token) {
            case 0x40:
            case 0x41:
            case 0x42:
                byte[] strBuffer = readInlineString();
                handleValue(strBuffer);
                break;
            case 0xc3:
                int opaqueLength = readMultiByteInt();
                byte[] opaque = readBytes(opaqueLength);
                handleValue(opaque);
                break;

            case 0xc0:
            case 0xc1:
            case 0xc2:
                byte[] single = new byte[1];
                single[0] = (byte) 0xc0;
                handleValue(single);
                break;

            case 0x80:
            case 0x82:
            case 0x81:
                int extentionInfo = readMultiByteInt();
                byte[] ext = new byte[1];
                ext[0] = (byte) extentionInfo;
                handleValue(ext);
                break;
        }
    }

    /**
     * Consumes an attribute list without keeping it: each attribute start byte is followed by
     * value tokens, which the inner loop skips with their payloads until a byte that starts a new
     * attribute, or the END byte 1, appears.
     */
    private final void skipElement() {
        int readByte = -1;

        readByte = readByte();

        while (readByte != 1) {
            // A literal attribute start, 0x04 or 0x84, carries a string table index, which
            // skipExtension reads.
            skipExtension(readByte);
            while ((readByte = readByte()) > 128 || readByte == 0x02 || readByte == 0x03 || readByte == 0x83 ||
                    (readByte >= 0x40 && readByte <= 0x42) || (readByte >= 0x80 && readByte <= 0x82)) {
                switch (readByte) {
                    case 0x40:
                    case 0x41:
                    case 0x42:
                        readInlineString();
                        break;
                    case 0xc0:
                    case 0xc1:
                    case 0xc2:
                        break;
                    case 0x80:
                    case 0x81:
                    case 0x82:
                        readMultiByteInt();
                        break;
                    case 0xc3:
                        readBytes(readMultiByteInt());
                        break;
                    case 0x02:
                        intToBytes(readMultiByteInt());
                        break;
                    case 0x03:
                        readInlineString();
                        break;
                    case 0x83:
                        this.readStringTableEntry();
                        break;
                    default:
                        byte[] buffer = new byte[1];
                        buffer[0] = (byte) readByte;
                        // Other value bytes above 128 carry no payload, except 0x84, whose index
                        // skipExtension reads.
                        skipExtension(readByte);
                        break;

                }
            }
        }
    }

    /**
     * Unlike input.read, end of stream is an error here, thrown unchecked through rethrow.
     */
    private final int readByte() {
        int readByte = 0;
        try {
            if ((readByte = input.read()) == -1) {
                throw new Exception("Unexpected EOF");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return readByte;
    }

    /**
     * Big-endian base 128: each byte adds its low 7 bits and a set high bit means another byte
     * follows, so 0x81 0x20 gives (1 << 7) | 0x20 = 160.
     */
    private final int readMultiByteInt() {
        int value = 0;
        int lastByte;
        do {
            lastByte = readByte();
            value <<= 7;
            value |= (lastByte & 0x7f);
        }
        while ((lastByte & 0x80) != 0);
        return value;
    }

    private final byte[] readInlineString() {
        byte[] result = null;
        int read;
        int count = 0;

        try {
            while ((read = input.read()) != -1) {
                if (read != 0x00) {
                    try {
                        // Most time, Index will be under buffer size
                        scratchBuffer[count++] = (byte) read;
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        // Increase buffer size
                        byte[] temp = new byte[(scratchBuffer.length << 1)];
                        System.arraycopy(scratchBuffer, 0, temp, 0, scratchBuffer.length);
                        scratchBuffer = temp;

                        // count was already incremented when the store failed, so the byte belongs
                        // at count - 1: with 258 slots, the 259th byte fails at index 258, the
                        // buffer doubles to 516 and the byte goes to 258.
                        scratchBuffer[count - 1] = (byte) read;
                    }
                } else {
                    break;
                }
            }
            // The string must end with a zero byte; a stream that ends first is an error.
            if (read == -1) {
                throw new Exception("Unexpected EOF");
            }
            result = new byte[count];
            System.arraycopy(scratchBuffer, 0, result, 0, count);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return result;
    }

    /**
     * The index is a byte offset into the table, and the entry runs to the next zero byte or the
     * end of the table: in "ab\0cd\0", index 3 gives "cd" and index 4 gives "d".
     */
    private final byte[] readStringTableEntry() {
        int index = readMultiByteInt();
        if (index < 0 || index >= this.stringTable.length) {
            throw rethrow(new Exception("String table index out of range"));
        }
        int length = index;
        while (length < this.stringTable.length && this.stringTable[length] != 0x00) {
            length++;
        }
        byte[] out = new byte[length - index];
        System.arraycopy(this.stringTable, index, out, 0, length - index);
        return out;
    }

    /**
     * Reads exactly length bytes, failing through readByte if the stream ends; a length of 0 gives
     * an empty array.
     */
    private final byte[] readBytes(int length) {
        if (length < 0) {
            throw rethrow(new Exception("Invalid length"));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int idx = 0; idx < length; idx++) {
            out.write(readByte());
        }
        return out.toByteArray();
    }

    /**
     * Reads a multi-byte integer and returns true only for opcodes whose low 7 bits are 4 (0x04
     * and 0x84); any other opcode reads nothing and returns false.
     */
    private final boolean skipExtension(int opcode) {
        int extension = opcode & 0x7f;
        extension -= 5;
        if (extension == -1) {
            readMultiByteInt();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Clears the per-document parse state; parse runs it before the header and again before the
     * body.
     */
    private final void reset() {
        this.depth = 0;
        this.markDepth = -1;
        this.pendingText = null;
        this.pendingName = null;
        this.pendingLength = 0;
        this.keyTop = -1;
        this.hasText = false;

        this.endPending = false;
        this.stackTop = -1;
        this.dictionary.clearRecords();
    }

    /**
     * Closes the innermost element: records the placeholder value for a leaf that got no value and
     * pops its key. When it closes the 0x32 element that opened the record, it hands the record on
     * and clears it.
     */
    private final void endElement() {
        this.endPending = false;
        this.depth -= 1;
        if (this.hasText == true) {
            this.hasText = false;
            this.dictionary.addRecordEntry(this.keyStack, this.keyTop + 1, this.textBuffer);
        }

        this.keyTop -= 1;

        // depth was already decremented, so depth + 1 is the depth of the element being closed.
        if ((this.depth + 1) == this.markDepth) {
            this.markDepth = -1;
            int count = 0;
            try {
                // The first handler whose matchesKnown accepts pendingText receives the record;
                // count stops at that handler, or reaches handlers.size() when none matches.
                for (count = 0; count < this.handlers.size(); count += 1) {
                    ProtocolTask handler = (ProtocolTask) this.handlers.elementAt(count);
                    if (handler.matchesKnown(pendingText, pendingLength)) {
                        if (handler != null) {
                            handler.dispatch(dictionary);
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                throw rethrow(e);
            }

            Account account = null;
            if (context.activeSequence != null) account = context.activeSequence.getAccount();

            // With no matching handler, a new sequence is made only when the active sequence has
            // an account whose encodingType is not 0 and whose flags are not 2.
            if (count >= this.handlers.size() && account != null &&
                    account.getEncodingType() != 0 && account.getFlags() != 2) {

                int tag = this.lastTag;
                Account src;

                if (context.activeSequence == null) {
                    src = ChatController.getInstance().findAccountByBytes(pendingName);
                } else {
                    src = context.activeSequence.getAccount();
                }


                ElementNode newSequence = (ElementNode) context.createSequence(tag, src);

                newSequence.setAccount(src);
                newSequence.dispatch(dictionary);

                if (context.activeSequence != null) {
                    int insertPos = handlers.indexOf(context.activeSequence);

                    // 0x615 sequences are also absorbed into one shared 0x612 pendingElement and
                    // placed just before the active sequence.
                    if (tag == 0x615) {

                        if (pendingElement == null) {
                            pendingElement = (ElementNode) context.createSequence(0x612, src);
                        }


                        pendingElement.absorb(newSequence);
                        handlers.insertElementAt(newSequence, insertPos);
                        newSequence = null;
                    }

                    // The index is looked up again because an insert just above moves the active
                    // sequence one place right. New sequences go after it, insertOffset places
                    // further each time, so an active sequence at 2 gives 3, then 4; the position
                    // is capped at the Vector's size.
                    insertPos = handlers.indexOf(context.activeSequence) + 1 + this.insertOffset;
                    if (insertPos > handlers.size()) {
                        insertPos = handlers.size();
                    }
                    if (newSequence != null) {
                        handlers.insertElementAt(newSequence, insertPos);
                        insertOffset++;
                    }
                }
            }
            this.keyTop = 0;
            this.pendingText = null;
            this.pendingLength = 0;
            this.dictionary.clearRecords();
        }
    }

    /**
     * Stores a value under the current key path while a record is open, or when the current tag is
     * 53, 33 or 2309; other values outside a record are dropped, except the one kept as
     * pendingName.
     */
    private final void handleValue(byte[] params) {
        this.hasText = false;

        if (this.markDepth == -1 && this.keyTop == 3 && this.keyStack[this.keyTop] == 47) {
            this.pendingName = params;
            return;
        }

        if ((this.markDepth != -1 || (this.keyStack[this.keyTop] == 53 ||
                this.keyStack[this.keyTop] == 33 || this.keyStack[this.keyTop] == 2309))) {
            dictionary.addRecordEntry(this.keyStack, this.keyTop + 1, params);


            // A tag 53 value names the record for handler matching; a tag 33 value starting with
            // ',' sets pollRequested on the active sequence's account.
            if (this.keyStack[this.keyTop] == 53) {
                this.pendingText = params;
                this.pendingLength = pendingText.length;
            } else if (this.keyStack[this.keyTop] == 33 && params.length > 0 && params[0] == ',') {
                if (context.activeSequence != null) {
                    context.activeSequence.getAccount().pollRequested = true;
                }
            }
        }
    }

    /**
     * Only ids 0x27 and 0x28 are mapped; any other id gives the empty string.
     */
    public final static String mimeTypeOf(byte typeId) {
        switch (typeId) {
            case 0x27:
                return "text/";
            case 0x28:
                return "text/plain";
        }
        return "";
    }

    /**
     * Returns the innermost open content element without popping it, and throws when none is open.
     */
    private int peekTag() {
        try {
            if (stackTop < 0) {
                throw new Exception("Stack is empty, no lastElement() possible!");
            }
            return this.tagStack[stackTop];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions from the stream pass through parse without a
        // throws clause.
        throw (T) thrown;
    }
}
