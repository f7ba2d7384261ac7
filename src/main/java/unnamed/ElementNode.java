/*
 * Builds and parses binary-tagged messages for one account session. Outgoing requests are written
 * to the shared ProtocolTask.output stream as fixed byte fragments, strings, integers and
 * booleans. Each request is framed by writeHeaderBlock or writeMsgHeader, with a version fragment
 * chosen by the account's client type 11, 12 or 13. Incoming responses arrive as RecordList
 * objects, which handlers scan with findRecord, findRecordPair and nextRecordIs, copying values
 * into inherited fields and usually ending with consumeAttempt. The list's cursor is shared state
 * between these searches, so the order of lookups inside a handler decides which record each one
 * sees. Names added with addHeaderName fix both the list written by writeHeaderList and the
 * one-byte codes returned by attributeCode.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class ElementNode extends ProtocolTask {

    /**
     * The list most recently handed to a handler. Every handler reassigns it before searching, so
     * copyRecordToBuffer and the current* reads always act on whatever record the last search left
     * current.
     */
    private RecordList records;
    /**
     * Static work area for writeValue(int), which fills at most four bytes per call. Every
     * constructor replaces it with a fresh 16-byte array, so no integer can be written before the
     * first ElementNode exists.
     */
    private static byte[] scratch;
    /**
     * Flat list filled by absorb in groups of three: buffer bytes, offset as an Integer, then
     * group name. finish reads it back with the same stride, so the three entries must always be
     * added together and in that order.
     */
    private Vector savedStates;
    /**
     * Ordered names without duplicates. Their order fixes both the bytes written by
     * writeHeaderList and the position codes returned by attributeCode.
     */
    private Vector headerNames;

    /**
     * Fixed byte fragments. Each row is written verbatim by writeBytes, and methods pick rows by
     * index, often by client type 11, 12 or 13, to assemble a message. Changing a row changes
     * every message that uses it.
     */
    private static final byte[][] HEADER_TAGS = {
        { 0, 4, 92, 0, 0, -29, 9, 3, 49, 46, 50, 0, 1 },
        { 0, 0, 102, -128 },
        { 1, 100 },
        { 0, 4, 92, 0, 0, -29, 6, 3, 49, 46, 49, 0, 1 },
        { 0, 5, 97, 0, 0, 102, -128, 44, 1, 100, -128 },
        { 44, 1, 1 },
        { 11, 1, 1 },
        { 0, 4, 92, 0, 0, -29, 12, 3, 49, 46, 51, 0, 1 }
    };
    private static final byte[][] NOTIFY_TAGS = {{ 0, 5, 107, 0, 0, 102, -128, 44, 1, 100 }};
    private static final byte[][] PREFIX_TAGS = {
        { 4 },
        { 68 },
        { -125 }
    };
    private static final byte[][] ATTR_TAGS = {
        { 0, 5, 105, 0, 0, 102 },
        { 0, 0, 80 },
        { 1, 0, 5, 89 }
    };
    private static final byte[][] FIELD_TAGS = {
        { 0, 6, 87, 72 },
        { 1, 78, -128 },
        { 1, 79 },
        { 85, 86 },
        { 85, 107, 72 },
        { 1, 86 },
        { 1, 108 },
        { 1, 1, 77 },
        { 1, 0, 9, 84 },
        { 1, 83, 0, 0, 80 }
    };
    /**
     * Row k holds the two bytes 0 and k. Callers follow a row with one extra byte written directly
     * to the stream.
     */
    private static final byte[][] INDEX_TAGS = {
        { 0, 0 },
        { 0, 1 },
        { 0, 2 },
        { 0, 3 },
        { 0, 4 },
        { 0, 5 },
        { 0, 6 },
        { 0, 7 },
        { 0, 8 },
        { 0, 9 },
        { 0, 10 },
        { 0, 11 }
    };
    private static final byte[][] CLOSE_TAGS = {{ 121, 122 }};
    private static final byte[][] LIST_TAGS = {{ 0, 6, 82, 0, 0, 91 }};
    private static final byte[][] ITEM_TAGS = {
        { 0, 4, 72, 0, 0, 76 },
        { 0, 4, 70, 0, 0, 101, 94, -128, 10, 1, 125 }
    };
    private static final byte[][] GROUP_TAGS = {{ 0, 4, 77, 0, 0, 76 }};
    private static final byte[][] LOGIN_TAGS = {
        { 0, 4, 86, 0, 0, 76 },
        { 0, 1, 118, -128, 11, 1 },
        { 0, 1, 118, -128, 44, 1 },
        { 0, 1 }
    };
    private static final byte[][] STATUS_TAGS = {
        { 0, 0, 71 },
        { 96, 94 },
        { 1, 122 }
    };
    private static final byte[][] END_TAGS = {{ 0, 0, 105 }};
    private static final byte[][] CONTACT_TAGS = {
        { 0, 4, 82 },
        { 0, 0, 121, 122 },
        { -29, 6, 3, 49, 46, 49, 0, 1, 0, 5, 33, 13, 46, 43, 1, 1 },
        { 0, 4, 82 },
        { 0, 0, 76 },
        { -29, 9, 3, 49, 46, 50, 0, 1, 0, 5, 33, 13, 46, 8, 43 },
        { -29, 12, 3, 49, 46, 51, 0, 1, 0, 5, 33, 13, 46, 8, 43 },
        { 0, 9, 127, 0, 0, 122 }
    };
    private static final byte[][] SCOPE_TAGS = {{ 0, 0, -29, 4 }};
    private static final byte[][] EXTENSION_TAGS = {{ 0, 9, -57, 4, 0 }};
    private static final byte[][] LOGIN_FIELD_TAGS = {
        { 0, 1, 93, 0, 0, 122 },
        { 1, 74 },
        { 1, 0 },
        { 1, 97 },
        { 1, 114 },
        { 1, 112 },
        { 1, 1 },
        { 1, 0, 1, 79, 3, 77, 68, 53, 0 },
        { 1, 0, 1, 78 },
        { 1, 74, 93 }
    };
    private static final byte[][] SIGNATURE_TAGS = {
        { 0, 4, 90, 0, 0, 122 },
        { 1, 69 }
    };
    private static final byte[][] SWITCH_TAGS = {
        { 0, 4, 71, 0, 0, -29, 12, 3, 49, 46, 51, 0, 1 },
        { 0, 5, 46, 42 },
        { 1, 0, 9, 127, 0, 0, 122 },
        { 1, 1, 0, 4, 75 }
    };
    private static final byte[][] FOOTER_TAGS = {{ 0, 1, 34 }};
    private static final byte[][] CONFIG_TAGS = {
        { 0, 1, 76 },
        { 0, 1, 74, 0, 5, 79, -128, 111, 1, 0, 3, 75, -128, 31, 1 },
        { 71 },
        { 72, -128, 7, 1 },
        { 79, -128, 66, 1, 79, -128, 79, 1, 76 },
        { 77 },
        { 80, -128, 77, 1, 80, -128, 78, 1, 80, -128, 68, 1, 80, 3, 83, 83, 77, 83, 0, 1, 1 },
        { 0, 0, 74, 119 },
        { 1, 1, 0, 1 },
        { 0, 3, 70 },
        { 0, 3, 71, 0, 0, 80 },
        { 1, 0, 3, 88 },
        { 1, 99 },
        { 1, 100 },
        { 1, 97 },
        { 1, 91 },
        { 1, 87 },
        { 1, 89 }
    };
    private static final byte[][] PRESENCE_TAGS = {{ 0, 10, 72, 0, 9, 87 }};
    private static final byte[][] DETAIL_TAGS = {
        { 0, 4, 93, 0, 0 },
        { -29, 9, 3, 49, 46, 50, 0, 1, 0, 5, 33, 13, 8, 46, 43 },
        { 0, 4, 94, -128, 11, 1 },
        { -29, 6, 3, 49, 46, 49, 0, 1, 0, 5, 33, 13, 8, 46, 43, 1, 0, 4 },
        { -29, 12, 3, 49, 46, 51, 0, 1, 0, 5, 33, 13, 46, 43, 8 },
        { 0, 9, 127, 122 },
        { 0, 4, 94, -128, 44, 1 }
    };
    private static final byte[][] ROSTER_TAGS = {{ 0, 4, 88, 0, 0 }};
    private static final byte[][] PHOTO_TAGS = {
        { 0, 6, 70, 69, 0, 0 },
        { 0, 11, 70, -128, 44, 1, 69, -128, 11, 1 }
    };
    private static final byte[][] AVATAR_TAGS = {{ 0, 6, 70, 69, 0, 0,
            88, -128, 44, 1 }};
    private static final byte[][] SESSION_TAGS = {
        { 0, 1, 110 },
        { 0, 0, 74, 119 },
        { 0, 0, 74, 93 },
        { 1, 1, 0, 1 },
        { 81, 0, 2, 124, 81 },
        { 0, 1, 81, 0, 2, 124, 81, 103, 38, 9, 1, 1, 47, 35 },
        { 95, 97, 29, 0, 8, 12, 1, 1 },
        { 116, 56, 1 },
        { 1, 47, 35, 1, 1, 0, 1, 70, -128, 11, 1, 1 },
        { 103, 9, 38, 1 }
    };
    private static final byte[][] CAPS_TAGS = {
        { 3, 17, 106 },
        { -55, 5, 3, 49, 46, 49, 0, 1 },
        { -55, 8, 3, 49, 46, 50, 0, 1 },
        { -55, 11, 3, 49, 46, 51, 0, 1 }
    };
    private static final byte[][] CLIENT_TAGS = {
        { 109, 110, 112, -128, 17, 1, 111 },
        { 1, 1 }
    };
    private static final byte[][] ACK_TAGS = {{ 109, 110, 112, -128,
            25, 1, 1 }};
    private static final byte[][] PREAMBLE_TAGS = {{ 0, 0, 113, 106, 75 }};
    private static final byte[][] ENVELOPE_TAGS = {
        { 0, 0, 114, 116, 118, -128 },
        { 1, 117 },
        { 1, 1, -13, 7, 3, 49, 46, 49, 0, 1 },
        { 1, 1, -13, 10, 3, 49, 46, 50, 0, 1 },
        { 1, 1, -13, 13, 3, 49, 46, 51, 0, 1 }
    };
    private static final byte[][] VERSION_TAGS = {
        { 0, 0, 114, 116, 118, -128, 32, 1, 53, 1, -13, 7, 3, 49, 46, 49,
            0, 1 },
        { 0, 0, 114, 116, 118, -128, 32, 1, 53, 1, -13, 10, 3, 49, 46, 50,
            0, 1 },
        { 0, 0, 114, 116, 118, -128, 32, 1, 53, 1, -13, 13, 3, 49, 46, 51,
            0, 1 }
    };

    /**
     * Clears the per-instance state. The value 2 is passed to the parent constructor unchanged.
     */
    private ElementNode(final int protocol, final Account contact) {
        super(protocol, 2, contact);
        records = null;
        savedStates = null;
        headerNames = null;

        // Because scratch is static, each new instance discards the previous array, and
        // writeValue(int) always uses the newest one.
        scratch = new byte[16];
    }

    /**
     * The only way to obtain an instance, since the constructor is private.
     */
    public static final ElementNode create(final int protocol, final Account contact) {
        return new ElementNode(protocol, contact);
    }

    /**
     * Scans forward from the cursor, or from the start when rewind is true, for a record whose int
     * at index position + 1 equals value, and leaves the cursor on it. Records too short for that
     * index are skipped. Position -1 tests index 0. On a miss the cursor ends past the last
     * record, so a later non-rewinding search also finds nothing. Repeated calls with rewind false
     * visit every match in order.
     */
    private static boolean findRecord(final RecordList list, final int value, final int position, final boolean rewind) {
        final int nth = position + 1;
        if (rewind) {
            list.rewind();
        }
        while (list.moveForward()) {
            final int[] currentInts = list.currentInts();
            if (nth < list.currentIntCount()) {
                if (currentInts[nth] == value) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same scan as findRecord, but both ints must match in one record, and that record must be
     * long enough for both indexes. Example: findRecordPair(list, 42, 1, 11, 2, true) rewinds and
     * stops on the first record whose ints at indexes 2 and 3 are 42 and 11.
     */
    private static boolean findRecordPair(final RecordList list, final int value, final int position, final int secondValue, final int secondPosition, final boolean rewind) {
        final int nth = position + 1;
        final int secondNth = secondPosition + 1;
        if (rewind) {
            list.rewind();
        }
        while (list.moveForward()) {
            final int[] currentInts = list.currentInts();
            final int currentIntCount = list.currentIntCount();
            if (nth < currentIntCount && secondNth < currentIntCount) {
                if (currentInts[nth] == value) {
                    if (currentInts[secondNth] == secondValue) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // Checks only the next record; steps back again when it does not match.
    private static boolean nextRecordIs(final RecordList list, int value, final int position) {
        // On a hit the cursor stays on the matched record. Callers can therefore probe optional
        // records in a fixed order and read each hit immediately.
        final int nth = position + 1;
        if (list.moveForward()) {
            final int[] currentInts = list.currentInts();
            if (nth < list.currentIntCount()) {
                if (currentInts[nth] == value) {
                    return true;
                }
            }
        }
        list.moveBack();
        return false;
    }

    // Copies the current record into the buffer, limited to the room the buffer has.
    private void copyRecordToBuffer() {
        final byte[] currentBytes = this.records.currentBytes();
        final int length = Math.min(Math.min(this.records.currentLength(), currentBytes.length), this.buffer.length);
        // offset counts the valid bytes in buffer. readAck echoes exactly that many bytes, and
        // handleRetry tests offset > 0 to choose its result.
        this.offset = length;
        System.arraycopy(currentBytes, 0, this.buffer, 0, length);
    }

    /**
     * Adopts the list as records and returns checkStatus of the first record with 42 at position 1
     * and 11 at position 2. When no such record exists, the result is true. A record with 42 and
     * 18 at those positions supplies text, decoded as UTF-8. Both searches rewind, so the cursor
     * ends wherever the second search left it.
     */
    protected final boolean isAcceptable(final Object recordList) {
        this.records = (RecordList)recordList;
        boolean error = true;
        if (findRecordPair(this.records, 42, 1, 11, 2, true)) {
            error = this.checkStatus(this.records.currentValue());
        }
        if (findRecordPair(this.records, 42, 1, 18, 2, true)) {
            this.errorText = decodeUtf8(this.records.currentBytes(), 0, this.records.currentLength());
        }
        return error;
    }

    /**
     * Echoes the bytes saved by copyRecordToBuffer (buffer up to offset) inside a message header,
     * so a handler must have filled them first. It then writes the preamble and the value 200,
     * which fits one byte because it is below 256, and closes with five terminators.
     */
    protected final void readAck() throws IOException {
        byte[] buffer = this.buffer;
        int offset = this.offset;
        writeMsgHeader(buffer, offset, this.account.clientType);
        writeBytes(ElementNode.PREAMBLE_TAGS[0]);
        writeValue(200);
        writeTerminators(5);
    }

    /**
     * Writes the header, then a version fragment only for client types 11, 12 and 13. Optional
     * blocks follow, each guarded by its own flag, and their order here is their order on the
     * wire. The method always ends with four terminators.
     */
    protected final void readFlags() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        switch (this.account.clientType) {
            case 11: {
                writeBytes(ElementNode.HEADER_TAGS[3]);
                break;
            }
            case 12: {
                writeBytes(ElementNode.HEADER_TAGS[0]);
                break;
            }
            case 13: {
                writeBytes(ElementNode.HEADER_TAGS[7]);
                break;
            }
        }
        // dirty suppresses both this fragment block and the protocol-code block below. useMarker
        // only chooses which closing fragment follows.
        if (!this.dirty) {
            writeBytes(ElementNode.HEADER_TAGS[4]);
            if ( !this.useMarker) {
                writeBytes(ElementNode.HEADER_TAGS[5]);
            }
            else {
                writeBytes(ElementNode.HEADER_TAGS[6]);
            }
        }
        // protocolCode is written as one raw byte after -128, so only its low eight bits reach the
        // stream.
        if (this.protocolCode != 0 && !this.dirty) {
            writeBytes(ElementNode.INDEX_TAGS[5]);
            ProtocolTask.output.write(110);
            writeBytes(ElementNode.HEADER_TAGS[1]);
            ProtocolTask.output.write(44);
            writeBytes(ElementNode.HEADER_TAGS[2]);
            ProtocolTask.output.write(-128);
            ProtocolTask.output.write(this.protocolCode);
            writeTerminators(2);
        }
        // Avatar block. If an avatar is set and body is present, the MIME type and dataLength
        // bytes of body are written. For msn with no avatar and no body, an entry with MIME type
        // image/jpeg and no data is written instead. Otherwise only the opening fragment, the flag
        // and the terminators appear.
        if (this.account.sendAvatars && this.wrapped) {
            writeBytes(ElementNode.ATTR_TAGS[0]);
            writeValue(this.account.avatarSet);
            ProtocolTask.output.write(1);
            if (this.account.avatarSet && this.body != null) {
                writeBytes(ElementNode.ATTR_TAGS[1]);
                writeValue(this.mimeType);
                writeBytes(ElementNode.ATTR_TAGS[2]);
                writeRaw(this.body, this.dataLength);
                ProtocolTask.output.write(1);
            }
            else if (this.account.isProtocol("msn") && !this.account.avatarSet && this.body == null) {
                writeBytes(ElementNode.ATTR_TAGS[1]);
                writeValue("image/jpeg");
                writeBytes(ElementNode.ATTR_TAGS[2]);
                ProtocolTask.output.write(1);
            }
            ProtocolTask.output.write(1);
        }
        // Skipped when hasText is false or message is empty. sendable chooses whether the byte 11
        // or 44 precedes the text.
        if (this.hasText && !MiscUtil.isEmptyText(this.message)) {
            writeBytes(ElementNode.INDEX_TAGS[5]);
            ProtocolTask.output.write(107);
            writeBytes(ElementNode.HEADER_TAGS[1]);
            if (this.sendable) {
                ProtocolTask.output.write(11);
            }
            else {
                ProtocolTask.output.write(44);
            }
            writeBytes(ElementNode.HEADER_TAGS[2]);
            writeValue(this.message);
            writeTerminators(2);
        }
        writeTerminators(2);
        writeTerminators(2);
    }

    /**
     * Null input is ignored. After isAcceptable passes, the first record with 27 at position 1
     * gives the source name, decoded with the platform charset.
     */
    protected final void handleResult(final Object recordList) {
        if (recordList != null) {
            if (this.isAcceptable(recordList)) {
                this.records = (RecordList)recordList;
                if (findRecord(this.records, 27, 1, true)) {
                    this.setSourceName(new String(this.records.currentBytes(), 0, this.records.currentLength()));
                }
            }
        }
    }

    /**
     * Each lookup rewinds, so the four searches do not depend on each other. A status of 200 is
     * not recorded; any other value from the record with 11 at position 2 goes to setStatus.
     * Non-null input always ends with consumeAttempt(true).
     */
    protected final void handleAck(final Object recordList) {
        if (recordList == null) {
            return;
        }
        this.records = (RecordList)recordList;
        // Saving record 53 into buffer and offset lets a later readAck echo it back.
        if (findRecord(this.records, 53, 0, true)) {
            this.copyRecordToBuffer();
            new String(this.buffer);
        }
        if (findRecord(this.records, 11, 2, true)) {
            final int currentValue;
            if ((currentValue = this.records.currentValue()) != 200) {
                this.setStatus(currentValue);
            }
        }
        if (findRecordPair(this.records, 42, 1, 18, 2, true)) {
            this.errorText = decodeUtf8(this.records.currentBytes(), 0, this.records.currentLength());
        }
        if (findRecordPair(this.records, 1555, 1, 27, 2, true)) {
            this.setSourceName(new String(this.records.currentBytes(), 0, this.records.currentLength()));
        }
        this.consumeAttempt(true);
    }

    /**
     * Message request: client version, MIME type, content type, data length, optional sender and
     * content ids, the fixed value "600", then the encoded body. The fields written here mirror
     * those that handleRequest reads from an incoming message.
     */
    protected final void readTitle() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.FIELD_TAGS[0]);
        writeValue(this.account.clientVersion);
        writeBytes(ElementNode.FIELD_TAGS[9]);
        // Plain text is sent as a fixed byte pair plus the string "; charset=utf-8" instead of the
        // stored MIME type. Every other type is written as it stands.
        if (MiscUtil.matchesText(this.mimeType, "text/plain")) {
            ProtocolTask.output.write(-128);
            ProtocolTask.output.write(40);
            writeValue("; charset=utf-8");
        }
        else {
            writeValue(this.mimeType);
        }
        writeBytes(ElementNode.FIELD_TAGS[1]);
        // contentType is written as one raw byte, the same single byte that handleRequest takes
        // from record 14.
        ProtocolTask.output.write(this.contentType);
        writeBytes(ElementNode.FIELD_TAGS[2]);
        writeValue(this.dataLength);
        if (this.account.clientType == 13 && !MiscUtil.isEmptyText(null)) {
            writeBytes(ElementNode.FIELD_TAGS[8]);
            writeValue((String)null);
            ProtocolTask.output.write(1);
            writeBytes(ElementNode.INDEX_TAGS[0]);
        }
        else {
            ProtocolTask.output.write(1);
        }
        ProtocolTask.output.write(103);
        // A null or empty id leaves out its whole block. The sender block closes with two
        // terminators; the content block closes with writeTerminators(2) followed by the shared
        // terminator below.
        if (this.senderId != null && this.senderId.length() > 0) {
            writeBytes(ElementNode.CLOSE_TAGS[0]);
            writeValue(ProtocolTask.withWvPrefix(this.senderId));
            ProtocolTask.output.write(1);
            ProtocolTask.output.write(1);
        }
        writeBytes(ElementNode.FIELD_TAGS[6]);
        if (this.contentId != null && this.contentId.length() > 0) {
            writeBytes(ElementNode.CLOSE_TAGS[0]);
            writeValue(ProtocolTask.withWvPrefix(this.contentId));
            writeTerminators(2);
        }
        ProtocolTask.output.write(1);
        ProtocolTask.output.write(124);
        writeValue("600");
        writeBytes(ElementNode.FIELD_TAGS[7]);
        // encodedBody holds the UTF encoding that handleRequest builds from the accumulated text.
        // If the raw write throws, the body is written length-prefixed instead, with its first two
        // bytes read as the length.
        try {
            writeRaw(this.encodedBody, this.encodedBody.length);
        }
        catch (Exception ex) {
            writeLengthPrefixed(this.encodedBody);
        }
        writeTerminators(3);
        ProtocolTask.output.write(1);
    }

    /**
     * Parses an incoming message. With no list, the method calls consumeAttempt(false) and stops.
     * Types 1556 and 1551 skip the isAcceptable check, and type 1551 in state 1 ends at once with
     * consumeAttempt(true). Otherwise independent searches collect the group name, content id,
     * echo bytes, content type, data length, MIME type, charset and text, before the type-specific
     * ending.
     */
    protected final void handleRequest(final Object recordList) {
        this.records = (RecordList)recordList;
        if (this.records != null) {
            this.records.currentValue();
        }
        // fromName is cleared before any early return, so no path leaves a value from an earlier
        // message.
        this.fromName = null;
        if (this.records == null) {
            this.consumeAttempt(false);
            return;
        }
        if (this.getType() != 1556 && this.getType() != 1551 && !this.isAcceptable(this.records)) {
            return;
        }
        if (this.getType() == 1551 && this.getState() == 1) {
            this.consumeAttempt(true);
            return;
        }
        this.records.rewind();
        // Every match overwrites groupName, so the last matching record wins.
        while (findRecord(this.records, 27, 2, false)) {
            this.groupName = new String(this.records.currentBytes(), 0, this.records.currentLength());
        }
        if (findRecordPair(this.records, 44, 2, 58, 4, true)) {
            this.contentId = new String(this.records.currentBytes(), 0, this.records.currentLength());
        }
        // Record 53 may carry its value at position 0 or 2; position 0 is tried first.
        if (findRecord(this.records, 53, 0, true)) {
            this.copyRecordToBuffer();
        }
        else if (findRecord(this.records, 53, 2, true)) {
            this.copyRecordToBuffer();
        }
        if (findRecord(this.records, 14, 2, true)) {
            this.contentType = this.records.currentBytes()[0];
        }
        if (findRecord(this.records, 15, 2, true)) {
            this.dataLength = this.records.currentValue();
        }
        // A value longer than one byte is the MIME type itself, lowercased. A one-byte value is a
        // code mapped through MimeTypes. It may be followed directly by another record with 16 at
        // position 2, whose text is appended in lowercase.
        if (findRecord(this.records, 16, 2, true)) {
            if (this.records.currentLength() > 1) {
                this.mimeType = new String(this.records.currentBytes(), 0, this.records.currentLength()).toLowerCase();
            }
            else if (this.records.currentLength() == 1) {
                this.mimeType = WbxmlParser.mimeTypeOf(this.records.currentBytes()[0]);
                if (nextRecordIs(this.records, 16, 2)) {
                    this.mimeType = this.mimeType.concat(new String(this.records.currentBytes(), 0, this.records.currentLength()).toLowerCase());
                }
            }
        }
        final int index;
        // Splits at the first ';' (59). Example: "text/plain; charset=utf-8" yields charset
        // "utf-8" and mimeType "text/plain". Any ';' after the charset value is cut off and the
        // rest trimmed. mimeType must be non-null here, because it is read unconditionally.
        if ((index = this.mimeType.indexOf(59)) >= 0) {
            int charsetIndex;
            if ((charsetIndex = this.mimeType.indexOf("charset", index)) >= 0) {
                int equalsIndex;
                if ((equalsIndex = this.mimeType.indexOf(61, charsetIndex)) >= 0) {
                    if (this.mimeType.length() > equalsIndex + 1) {
                        this.charset = this.mimeType.substring(equalsIndex + 1);
                        final int endIndex;
                        if ((endIndex = this.charset.indexOf(59)) >= 0) {
                            this.charset = this.charset.substring(0, endIndex);
                        }
                        this.charset = this.charset.trim();
                    }
                }
            }
            this.mimeType = this.mimeType.substring(0, index);
        }
        // Text may span several records with 13 at position 1. The first search rewinds and the
        // rest continue from the last match, appending pieces in order. encodedBody and count are
        // rebuilt after each piece, so they always reflect the whole text so far.
        boolean rewind = true;
        this.encoding = "";
        while (findRecord(this.records, 13, 1, rewind)) {
            rewind = false;
            if (this.charset.length() > 0) {
                // A declared charset other than utf-8 or us-ascii sets status 415 and skips that
                // record's text.
                if (!MiscUtil.matchesText(this.charset, "utf-8") && !MiscUtil.matchesText(this.charset, "us-ascii")) {
                    this.timeout = 415;
                    this.setStatus(this.timeout);
                    continue;
                }
            }
            final byte[] currentBytes = this.records.currentBytes();
            final int currentLength = this.records.currentLength();
            // For icq, a one-byte record is a code. The matching entry of fieldIds selects a
            // string in roomFields, which is copied byte by byte into a ten-byte array and
            // decoded. When no entry matches and encoding is still empty, the single byte itself
            // is decoded.
            if (currentBytes.length == 1 && this.account != null && this.account.isProtocol("icq")) {
                final byte[] array = new byte[10];
                int j = 0;
                while (j < AppConstants.fieldIds.length) {
                    if (AppConstants.fieldIds[j] == currentBytes[0]) {
                        int k;
                        for (k = 0; k < AppConstants.roomFields[j].length(); ++k) {
                            array[k] = (byte)AppConstants.roomFields[j].charAt(k);
                        }
                        this.encoding += ProtocolTask.decodeUtf(array, k);
                        break;
                    }
                    ++j;
                }
                if (MiscUtil.isEmptyText(this.encoding)) {
                    this.encoding += ProtocolTask.decodeUtf(currentBytes, 1);
                }
            }
            else {
                this.encoding += ProtocolTask.decodeUtf(currentBytes, currentLength);
            }
            this.encodedBody = ProtocolTask.encodeUtf(this.encoding);
            this.count = 0;
            // Text without a content id sets status 410, but parsing continues.
            if (this.contentId == null) {
                this.timeout = 410;
                this.setStatus(this.timeout);
            }
        }
        // Record 2311 is matched at index 0 (position -1). Only when it exists is the record named
        // UserName searched for, and a non-empty value becomes screenName.
        if (findRecord(this.records, 2311, -1, true)) {
            if (findRecord(this.records, this.records.indexOfRecord("UserName"), 1, true)) {
                if (this.records.currentLength() > 0) {
                    this.screenName = new String(this.records.currentBytes(), 0, this.records.currentLength());
                }
            }
        }
        // Type 1551 ends with consumeAttempt(true). Type 1557 first reports the unprefixed content
        // id and the screen name to ProtocolStack. Every type other than 1551 ends with
        // consumeAttempt(false).
        if (this.getType() == 1551) {
            this.consumeAttempt(true);
            return;
        }
        if (this.getType() == 1557) {
            ProtocolStack.getInstance().updateStatus(this.account.getProtocol(), ProtocolTask.normalize(this.contentId), this.getType(), this.screenName);
        }
        this.consumeAttempt(false);
    }

    /**
     * Queues another node's buffer, offset and group name for finish, and takes over its account,
     * status and timeout. When several nodes are absorbed, the last one decides those three
     * fields.
     */
    public final void absorb(final ElementNode elementNode) {
        if (this.savedStates == null) {
            this.savedStates = new Vector();
        }
        this.savedStates.addElement(elementNode.buffer);
        this.savedStates.addElement(new Integer(((ProtocolTask)elementNode).offset));
        this.savedStates.addElement(elementNode.groupName);
        this.account = elementNode.account;
        this.status = ((ProtocolTask)elementNode).status;
        this.timeout = elementNode.timeout;
    }

    /**
     * Writes one list message per absorbed node, reading savedStates three entries at a time and
     * using each saved buffer and offset as the message header. Any exception stops the loop
     * silently, including the one from a null savedStates when nothing was absorbed; messages
     * already written stay in the stream.
     */
    protected final void finish() {
        try {
            for (int i = 0; i < this.savedStates.size(); i += 3) {
                final byte[] headerBytes = (byte[])this.savedStates.elementAt(i);
                final int headerLength = (Integer)this.savedStates.elementAt(i + 1);
                final String screenName = (String)this.savedStates.elementAt(i + 2);
                writeMsgHeader(headerBytes, headerLength, this.account.clientType);
                writeBytes(ElementNode.LIST_TAGS[0]);
                writeValue(screenName);
                writeTerminators(2);
                writeTerminators(2);
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Fills contacts, blocked and address in four independent passes. Each pass rewinds once and
     * then repeats a non-rewinding search, so every match is visited. Empty records are skipped in
     * all passes.
     */
    protected final void setMembersFrom(final Object recordList) {
        this.records = (RecordList)recordList;
        this.records.rewind();
        while (findRecordPair(this.records, 32, 2, 30, 3, false)) {
            if (this.records.currentLength() > 0) {
                String name;
                final byte[] array;
                // Names are decoded through ByteCodec and decodeUtfFull, then trimmed. A null
                // decode result is still added as null.
                if ((name = ProtocolTask.decodeUtfFull(array = RecordStoreStream.withLengthPrefix(this.records.currentBytes(), this.records.currentLength()))) != null) {
                    name = name.trim();
                }
                this.contacts.addElement(name);
            }
        }
        this.records.rewind();
        while (findRecordPair(this.records, 32, 2, 58, 3, false)) {
            if (this.records.currentLength() > 0) {
                final String blockedId = new String(this.records.currentBytes(), 0, this.records.currentLength());
                this.blocked.addElement(blockedId);
            }
        }
        this.records.rewind();
        // A standalone id record adds the id to blocked and an empty string to contacts.
        while (findRecord(this.records, 58, 2, false)) {
            if (this.records.currentLength() > 0) {
                final String blockedId = new String(this.records.currentBytes(), 0, this.records.currentLength());
                this.blocked.addElement(blockedId);
                this.contacts.addElement("");
            }
        }
        this.records.rewind();
        // An address comes from a record with 1030 at position 1 and 30 at position 3 whose first
        // byte is 10. It is taken only when the very next record has 61 at position 3. A later
        // match replaces an earlier one.
        while (findRecordPair(this.records, 1030, 1, 30, 3, false)) {
            if (this.records.currentLength() > 0) {
                if (this.records.currentBytes()[0] == 10) {
                    if (nextRecordIs(this.records, 61, 3)) {
                        this.addressBytes = RecordStoreStream.withLengthPrefix(this.records.currentBytes(), this.records.currentLength());
                        this.address = ProtocolTask.decodeUtfFull(this.addressBytes);
                    }
                }
            }
        }
    }

    /**
     * Request naming recipientId. Client type 11 writes one extra terminator where the other types
     * write LOGIN_TAGS[2]; both then close with three terminators.
     */
    protected final void readRecord() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.LOGIN_TAGS[0]);
        writeValue(buildPath(this.recipientId, true));
        ProtocolTask.output.write(1);
        if (this.account.clientType == 11) {
            ProtocolTask.output.write(1);
        }
        else {
            writeBytes(ElementNode.LOGIN_TAGS[2]);
        }
        ProtocolTask.output.write(1);
        writeTerminators(2);
    }

    /**
     * When keyHolder is set, rawKey is written length-prefixed (its first two bytes give the
     * length), followed by the title. Otherwise only the title is written. Client type 11 then
     * uses LOGIN_TAGS[3] and all others LOGIN_TAGS[1].
     */
    protected final void readProfile() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.LOGIN_TAGS[0]);
        writeValue(buildPath(this.recipientId, true));
        ProtocolTask.output.write(1);
        writeBytes(ElementNode.STATUS_TAGS[0]);
        if (this.keyHolder != null) {
            writeBytes(ElementNode.STATUS_TAGS[1]);
            writeLengthPrefixed(this.rawKey);
            writeBytes(ElementNode.STATUS_TAGS[2]);
            writeValue(ProtocolTask.withWvPrefix(this.title));
            writeTerminators(2);
        }
        else {
            ProtocolTask.output.write(122);
            writeValue(ProtocolTask.withWvPrefix(this.title));
            ProtocolTask.output.write(1);
        }
        ProtocolTask.output.write(1);
        if (this.account.clientType == 11) {
            writeBytes(ElementNode.LOGIN_TAGS[3]);
        }
        else {
            writeBytes(ElementNode.LOGIN_TAGS[1]);
        }
        ProtocolTask.output.write(1);
        writeTerminators(2);
    }

    /**
     * Writes one request per entry of names, in order. Before each request after the first,
     * advanceTimestamp changes header. The header text used is stored in knownStrings at the same
     * index as its name. Each request lists the optional title and every entry of groups, each
     * framed by 122 and a terminator.
     */
    protected final void readSignal() throws IOException {
        if (this.knownStrings == null) {
            this.knownStrings = new Vector();
        }
        // Clearing first keeps knownStrings the same length and order as names.
        this.knownStrings.removeAllElements();
        for (int i = 0; i < this.names.size(); ++i) {
            if (i != 0) {
                advanceTimestamp();
            }
            this.knownStrings.addElement(new String(this.header, 0, ProtocolTask.timestampLength));
            this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
            writeBytes(ElementNode.LOGIN_TAGS[0]);
            writeValue(buildPath((String)this.names.elementAt(i), true));
            ProtocolTask.output.write(1);
            writeBytes(ElementNode.END_TAGS[0]);
            if (this.title != null && this.title.length() > 0) {
                ProtocolTask.output.write(122);
                writeValue(ProtocolTask.withWvPrefix(this.title));
                ProtocolTask.output.write(1);
            }
            if (this.groups != null) {
                for (int j = 0; j < this.groups.size(); ++j) {
                    ProtocolTask.output.write(122);
                    writeValue((String)this.groups.elementAt(j));
                    ProtocolTask.output.write(1);
                }
            }
            ProtocolTask.output.write(1);
            if (this.account.clientType == 11) {
                writeBytes(ElementNode.LOGIN_TAGS[3]);
            }
            else {
                writeBytes(ElementNode.LOGIN_TAGS[1]);
            }
            ProtocolTask.output.write(1);
            writeEndList();
        }
    }

    /**
     * Single request naming recipientId, closed by four terminators.
     */
    protected final void onReset() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.GROUP_TAGS[0]);
        writeValue(buildPath(this.recipientId, true));
        writeTerminators(2);
        writeTerminators(2);
    }

    /**
     * Request naming recipientId, with an optional address block.
     */
    protected final void onCancel() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.ITEM_TAGS[0]);
        writeValue(buildPath(this.recipientId, true));
        ProtocolTask.output.write(1);
        // addressBytes, when setMembersFrom has set it, is written length-prefixed, so its first
        // two bytes are read as the length of the rest.
        if (this.addressBytes != null) {
            writeBytes(ElementNode.ITEM_TAGS[1]);
            writeLengthPrefixed(this.addressBytes);
            writeTerminators(3);
        }
        ProtocolTask.output.write(1);
        writeTerminators(2);
    }

    /**
     * Stores record 53 (position 0, else 2) for an echo, then parses contacts with assumeAvailable
     * true, which makes a missing 1313 record count as 44. It always ends with
     * consumeAttempt(false), even for null input.
     */
    protected final void handleEvent(final Object recordList) {
        this.records = (RecordList)recordList;
        if (this.records != null) {
            if (findRecord(this.records, 53, 0, true)) {
                this.copyRecordToBuffer();
            }
            else if (findRecord(this.records, 53, 2, true)) {
                this.copyRecordToBuffer();
            }
            this.parseContacts(this.records, true);
        }
        this.consumeAttempt(false);
    }

    /**
     * Null input or a rejected status returns without consuming the attempt. Otherwise contacts
     * are parsed with assumeAvailable false, and consumeAttempt(true) follows.
     */
    protected final void handleResponse(final Object recordList) {
        if (recordList == null) {
            return;
        }
        if (!this.isAcceptable(recordList)) {
            return;
        }
        this.parseContacts(recordList, false);
        this.consumeAttempt(true);
    }

    /**
     * Builds one Avatar per record with 58 at position 2 and appends it to pending. The detail
     * records after each id are probed with nextRecordIs in a fixed sequence, so absent ones are
     * simply skipped. No search here rewinds, so each contact's details come only from the records
     * that follow its own id.
     */
    private void parseContacts(final Object recordList, final boolean assumeAvailable) {
        this.records = (RecordList)recordList;
        this.records.rewind();
        while (findRecord(this.records, 58, 2, false)) {
            // 99 marks that no presence record was seen. Any other value later sets avatar state
            // to 4 for 111 or to 7 otherwise.
            byte presenceCode = 99;
            final String str = new String(this.records.currentBytes(), 0, this.records.currentLength());
            final String removePrefix = ProtocolTask.normalize(str);
            this.seqId = -1;
            // An id different from a non-empty title is stored as serverHost; the last such
            // contact wins.
            if (this.title != null && this.title.length() > 0) {
                if (!MiscUtil.matchesText(removePrefix, this.title)) {
                    this.serverHost = removePrefix;
                }
            }
            // With assumeAvailable, seqId starts at 44 unless a 1313 record below overrides it.
            if (assumeAvailable && this.seqId == -1) {
                this.seqId = 44;
            }
            // When a 1313 record follows and is a comma record, seqId becomes the first byte of
            // the next record pairing 1313 with 36. If either condition fails, seqId becomes -1.
            // ackFlag keeps the comma result.
            if (nextRecordIs(this.records, 1313, 3)) {
                if ((this.ackFlag = this.records.isCommaRecord()) && findRecordPair(this.records, 1313, 3, 36, 4, false)) {
                    this.seqId = this.records.currentBytes()[0];
                }
                else {
                    this.seqId = -1;
                }
            }
            this.prevSeq = -1;
            // Accepts up to three of the 1326, 1293 and 1298 groups, in any order. A pass that
            // finds none of them changes nothing.
            for (int i = 0; i < 3; ++i) {
                if (nextRecordIs(this.records, 1326, 3)) {
                    if ((this.closed = this.records.isCommaRecord()) && findRecordPair(this.records, 1326, 3, 36, 4, false)) {
                        this.prevSeq = this.records.currentBytes()[0];
                    }
                }
                else if (nextRecordIs(this.records, 1293, 3)) {
                    final boolean commaRecord = this.records.isCommaRecord();
                    if (commaRecord && nextRecordIs(this.records, 1295, 4)) {
                        presenceCode = this.records.currentBytes()[0];
                    }
                    if (ChatController.isValid(this.account)) {
                        nextRecordIs(this.records, 1294, 4);
                        nextRecordIs(this.records, 1311, 4);
                        nextRecordIs(this.records, 1296, 4);
                    }
                }
                else if (nextRecordIs(this.records, 1298, 3)) {
                    this.records.isCommaRecord();
                    nextRecordIs(this.records, 1297, 4);
                    nextRecordIs(this.records, 49, 5);
                }
            }
            // Example: with assumeAvailable and no 1313 record, seqId is 44. A 1326 value of 95
            // then gives eventType 1; 100 gives 2 for aim or icq and 9 otherwise; 112 gives 6. No
            // 1326 value gives -1, and any other value gives 0.
            int eventType;
            if (this.seqId == 44 && this.prevSeq == 95) {
                eventType = 1;
            }
            else if (this.seqId == 44 && this.prevSeq == 100) {
                if (!this.account.isProtocol("aim") && !this.account.isProtocol("icq")) {
                    eventType = 9;
                }
                else {
                    eventType = 2;
                }
            }
            else if (this.seqId == 44 && this.prevSeq == 112) {
                eventType = 6;
            }
            else if (this.prevSeq == -1) {
                eventType = -1;
            }
            else {
                eventType = 0;
            }
            String statusValue = null;
            String displayText = null;
            // When rememberName is set and the contact is the account's own status key, the
            // display text is also stored on the account and saved.
            if (nextRecordIs(this.records, 1323, 3) && nextRecordIs(this.records, 36, 4)) {
                displayText = decodeUtf8(this.records.currentBytes(), 0, this.records.currentLength());
                if (this.account.rememberName && removePrefix != null && MiscUtil.matchesText(removePrefix, this.account.getStatusKey())) {
                    this.account.storeName(displayText);
                    MessengerUtils.savePersonalMessages(this.account);
                }
            }
            if (nextRecordIs(this.records, 1288, 3)) {
                this.records.isCommaRecord();
                if (nextRecordIs(this.records, 36, 4)) {
                    statusValue = decodeUtf8(this.records.currentBytes(), 0, this.records.currentLength());
                }
            }
            // Record 1305 holds Base64 data, which is decoded and kept with setExtra. A
            // trailing record with 16 at position 4 is skipped.
            if (nextRecordIs(this.records, 1321, 3)) {
                if (nextRecordIs(this.records, 1305, 4)) {
                    final byte[] currentBytes = this.records.currentBytes();
                    this.setExtra(Base64Codec.decode(currentBytes, currentBytes.length));
                }
                nextRecordIs(this.records, 16, 4);
            }
            String[] names = null;
            // Name parts come from card text that follows "fn:" or "FN:". If "n:" or "N:" and an
            // END marker follow, the text between holds last;first. Example: "FN:John Smith
            // N:Smith;John END:" gives names[0] "John" and names[1] "Smith". Without END, the text
            // before the N marker is split at its first space: "FN:Ann Lee N:" gives "Ann" and
            // "Lee".
            if (nextRecordIs(this.records, 1299, 3) && nextRecordIs(this.records, 1300, 4)) {
                final byte[] cardBytes = this.records.currentBytes();
                final String card = new String(cardBytes).trim();
                int index = card.indexOf("fn:");
                if (index == -1) {
                    index = card.indexOf("FN:");
                }
                if (index != -1) {
                    final String fullName = card.substring(index + 3);
                    names = new String[2];
                    int nameIndex = fullName.indexOf("n:");
                    if (nameIndex == -1) {
                        nameIndex = fullName.indexOf("N:");
                    }
                    if (nameIndex != -1) {
                        final String beforeName = fullName.substring(0, nameIndex);
                        int endIndex;
                        if (fullName.indexOf("END:") == -1) {
                            endIndex = fullName.indexOf("end:");
                        }
                        else {
                            endIndex = fullName.indexOf("END:");
                        }
                        if (endIndex == -1) {
                            final int spaceIndex = beforeName.indexOf(' ') == -1 ? beforeName.length() : beforeName.indexOf(' ');
                            names[0] = beforeName.substring(0, spaceIndex).trim();
                            names[1] = beforeName.substring(Math.min(spaceIndex + 1, beforeName.length())).trim();
                        }
                        else {
                            final String nameField = fullName.substring(nameIndex + 2, endIndex);
                            final int semicolonIndex = nameField.indexOf(';') == -1 ? nameField.length() : nameField.indexOf(';');
                            names[1] = nameField.substring(0, semicolonIndex).trim();
                            names[0] = nameField.substring(Math.min(semicolonIndex + 1, nameField.length())).trim();
                        }
                    }
                }
            }
            // StatusContentReferred is resolved by name to its record index. The next record must
            // carry that index at index 4; otherwise the cursor steps back. A referred contact is
            // renamed to the value of the following record with 36 at position 4.
            final int referredIndex = this.records.indexOfRecord("StatusContentReferred");
            boolean referred;
            if (referredIndex == -1) {
                referred = false;
            }
            else {
                int[] currentInts;
                if (this.records.moveForward() && 4 < (currentInts = this.records.currentInts()).length && currentInts[4] == referredIndex) {
                    referred = true;
                }
                else {
                    this.records.moveBack();
                    referred = false;
                }
            }
            if (referred && nextRecordIs(this.records, 36, 4)) {
                final byte[] referredBytes = this.records.currentBytes();
                final String referredName = new String(referredBytes);
                ProtocolStack.getInstance().renameAccount(removePrefix, referredName);
            }
            final Avatar avatar = new Avatar(null, removePrefix, null, eventType, statusValue);
            if (names != null) {
                avatar.setTags(names);
            }
            if (displayText != null) {
                avatar.url = displayText;
            }
            else {
                avatar.url = "";
            }
            // The account's status text is updated only when ChatController accepts the account
            // and the contact is the account itself; the new text may be null.
            if (ChatController.isValid(this.account) && this.account.getStatusKey().equals(removePrefix)) {
                this.account.setStatusText(displayText);
            }
            if (presenceCode != 99) {
                if (presenceCode == 111) {
                    avatar.state = 4;
                }
                else {
                    avatar.state = 7;
                }
            }
            this.pending.addElement(avatar);
        }
    }

    /**
     * Sends one of two bodies. With entries, each is written as a path. Without entries, the title
     * and attachments are written as wv-prefixed ids. Client type picks the closing fragments in
     * both cases. With neither, only the header, the optional extension and the final bytes are
     * written.
     */
    protected final void readPayload() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        if (this.entries != null && this.entries.size() > 0) {
            writeBytes(ElementNode.CONTACT_TAGS[3]);
            if (this.account.clientType == 13) {
                writeBytes(ElementNode.INDEX_TAGS[11]);
                ProtocolTask.output.write(71);
            }
            final Enumeration elements = this.entries.elements();
            while (elements.hasMoreElements()) {
                final String s = (String)elements.nextElement();
                writeBytes(ElementNode.CONTACT_TAGS[4]);
                writeValue(buildPath(s, true));
                ProtocolTask.output.write(1);
            }
            if (this.account.clientType == 13) {
                ProtocolTask.output.write(1);
            }
            if (this.account.clientType == 11) {
                writeBytes(ElementNode.CONTACT_TAGS[2]);
            }
            else {
                if (this.account.clientType == 12) {
                    writeBytes(ElementNode.CONTACT_TAGS[5]);
                }
                else if (this.account.clientType == 13) {
                    writeBytes(ElementNode.CONTACT_TAGS[6]);
                }
                ProtocolTask.output.write(1);
            }
        }
        else if ((this.title != null && this.title.length() > 0) || (this.attachments != null && this.attachments.size() > 0)) {
            // A missing attachments list is created holding just the title, and it stays in the
            // field for later calls.
            if (this.attachments == null) {
                (this.attachments = new Vector(1)).addElement(this.title);
            }
            writeBytes(ElementNode.CONTACT_TAGS[0]);
            for (int i = 0; i < this.attachments.size(); ++i) {
                if (this.account.clientType == 13) {
                    writeBytes(ElementNode.CONTACT_TAGS[7]);
                }
                else {
                    writeBytes(ElementNode.CONTACT_TAGS[1]);
                }
                writeValue(ProtocolTask.withWvPrefix((String)this.attachments.elementAt(i)));
                writeTerminators(2);
            }
            if (this.account.clientType == 11) {
                writeBytes(ElementNode.CONTACT_TAGS[2]);
            }
            else {
                if (this.account.clientType == 12) {
                    writeBytes(ElementNode.CONTACT_TAGS[5]);
                }
                else if (this.account.clientType == 13) {
                    writeBytes(ElementNode.CONTACT_TAGS[6]);
                }
                // sendExtended takes precedence over flagged. flagged only counts when the account
                // is not in legacy mode or has extended status.
                if (this.sendExtended) {
                    ProtocolTask.output.write(19);
                    ProtocolTask.output.write(41);
                }
                else if (this.flagged && (!this.account.legacyMode || this.account.extendedStatus)) {
                    ProtocolTask.output.write(41);
                }
                ProtocolTask.output.write(1);
            }
        }
        // The extension codes come from attributeCode, so xmlns, the namespace string and
        // StatusContentReferred must already be in headerNames to get their list positions.
        // Without a name table, each code is 1.
        if ((this.account.isProtocol("ovi") || this.account.isProtocol("gta") || ChatController.isValid(this.account)) && this.account.extendedStatus) {
            writeBytes(ElementNode.SCOPE_TAGS[0]);
            ProtocolTask.output.write(this.attributeCode("xmlns"));
            writeBytes(ElementNode.PREFIX_TAGS[2]);
            ProtocolTask.output.write(this.attributeCode("http://www.vendor.example/PAExt1.0"));
            ProtocolTask.output.write(1);
            writeBytes(ElementNode.PREFIX_TAGS[0]);
            ProtocolTask.output.write(this.attributeCode("StatusContentReferred"));
            ProtocolTask.output.write(1);
        }
        writeTerminators(2);
        ProtocolTask.output.write(1);
    }

    /**
     * Two-stage login driven by loginStage. A 401 status is checked with isAcceptable only for
     * authMode 0, or for modes 1 and 2 at stage 1. Any other status is always checked, and a
     * failed check returns without consuming the attempt. Without a status record, no check is
     * made.
     */
    protected final void handleLogin(final Object recordList) {
        this.records = (RecordList)recordList;
        if (findRecordPair(this.records, 42, 1, 11, 2, true)) {
            final int statusCode;
            if ((statusCode = this.records.currentValue()) == 401) {
                switch (this.authMode) {
                    case 0: {
                        if (!this.isAcceptable(this.records)) {
                            return;
                        }
                        break;
                    }
                    case 1:
                    case 2: {
                        if (this.loginStage == 1 && !this.isAcceptable(this.records)) {
                            return;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else if (!this.isAcceptable(this.records)) {
                return;
            }
        }
        switch (this.loginStage) {
            case 1: {
                // Stage 1 succeeds only when session data (record 47) is present. Without it,
                // status -4 is set and the login aborts.
                if (findRecord(this.records, 47, 1, true)) {
                    this.account.setRawWithLength(this.records.currentBytes(), this.records.currentLength());
                    if (findRecord(this.records, 284, 1, true)) {
                        this.records.currentValue();
                    }
                    if (findRecord(this.records, 267, 1, true)) {
                        this.records.isCommaRecord();
                    }
                    // With login tokens enabled, autoLogin stores a received non-empty token in
                    // the current login profile; without autoLogin the stored token is cleared.
                    if (this.account.useLoginToken) {
                        if (this.account.autoLogin) {
                            if (findRecord(this.records, 2311, -1, true) && this.records.currentLength() > 0) {
                                final String token = new String(this.records.currentBytes(), 0, this.records.currentLength());
                                this.account.groupTree.slotAt(this.account.groupTree.getPresence()).setToken(token);
                            }
                        }
                        else {
                            this.account.groupTree.slotAt(this.account.groupTree.getPresence()).setToken(null);
                        }
                    }
                    // onPayload leaves the attempt unconsumed for client type 13, so the
                    // consumeAttempt(true) below is the only one for this response.
                    if (this.account.clientType == 13) {
                        this.onPayload(this.records);
                    }
                    this.consumeAttempt(true);
                    return;
                }
                this.setStatus(-4);
                this.fail();
                break;
            }
            case 2: {
                byte[] challenge;
                int challengeLength;
                // Stage 2 needs a non-empty challenge (record 288) and an accepted digest method
                // (record 271). If either is missing, status -4 is set and the login aborts. The
                // digest computed here is what writeLoginDigest later sends, so this stage must
                // run first.
                if (findRecord(this.records, 288, 1, true)) {
                    challenge = this.records.currentBytes();
                    challengeLength = this.records.currentLength();
                }
                else {
                    challenge = null;
                    challengeLength = 0;
                }
                if (challengeLength <= 0) {
                    this.setStatus(-4);
                    this.fail();
                    return;
                }
                boolean unsupported = true;
                if (findRecord(this.records, 271, 1, true)) {
                    final byte[] method = this.records.currentBytes();
                    // only an "MD5" digest method is accepted
                    if (this.records.currentLength() == 3 && method[0] == 77 && method[1] == 68 && method[2] == 53) {
                        // authMode 1 and 2 apply different digest routines to the same challenge
                        // bytes.
                        if (this.authMode == 1) {
                            this.digest = this.digestChallenge(challenge, challengeLength);
                        }
                        else if (this.authMode == 2) {
                            this.digest = this.digestChallengeV2(challenge, challengeLength);
                        }
                        unsupported = false;
                    }
                }
                if (unsupported) {
                    this.setStatus(-4);
                    this.fail();
                    return;
                }
                if (findRecord(this.records, 284, 1, true)) {
                    this.records.currentValue();
                }
                if (findRecord(this.records, 267, 1, true)) {
                    this.records.isCommaRecord();
                }
                this.consumeAttempt(false);
                break;
            }
            default: {
                break;
            }
        }
    }

    // The offset argument is ignored; decoding always starts at index 0.
    private static String decodeUtf8(final byte[] bytes, final int offset, final int length) {
        // If UTF-8 decoding throws, the bytes are decoded with the platform default charset
        // instead.
        try {
            return new String(bytes, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            return new String(bytes, 0, length);
        }
    }

    /**
     * Opens an extension block. The name and its terminator are written only when the name is
     * non-empty.
     */
    private static void writeExtensionHeader(final String name) throws IOException {
        writeBytes(ElementNode.EXTENSION_TAGS[0]);
        if (!MiscUtil.isEmptyText(name)) {
            writeValue(name);
            ProtocolTask.output.write(1);
        }
    }

    /**
     * Login request with title, user name, password (only when no login token is stored), client
     * name and key. Client type 13 also sends a session block and the capability list from
     * writeCaps. Account-specific extensions follow: yah invisible and token data share one
     * header, ovi invisible sends an Offline presence, and aim invisible adds its own block.
     */
    protected final void writeLogin() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[0]);
        writeValue(ProtocolTask.withWvPrefix(this.title));
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[1]);
        // Client type 13 writes the user name bare; other types wrap it between 119 and a
        // terminator.
        if (this.account.clientType == 13) {
            writeValue(this.userName);
        }
        else {
            ProtocolTask.output.write(119);
            writeValue(this.userName);
            ProtocolTask.output.write(1);
        }
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[2]);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[3]);
        // The password is omitted when the current profile holds a login token. The fragment after
        // it is written either way.
        if (MiscUtil.isEmptyText(this.account.groupTree.slotAt(this.account.groupTree.getPresence()).getToken())) {
            writeValue(new String(this.passwordChars));
        }
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[4]);
        writeValue(this.clientName);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[5]);
        writeValue(this.clientKey);
        ProtocolTask.output.write(1);
        if (this.account.clientType == 13) {
            writeBytes(ElementNode.SESSION_TAGS[5]);
            writeTerminators(2);
            this.writeCaps();
        }
        writeTerminators(2);
        if (this.account.isProtocol("yah")) {
            // extensionWritten makes the invisible part and the token part share a single
            // extension header.
            boolean extensionWritten = false;
            if (this.account.invisible) {
                writeExtensionHeader("yahoo/V1.0");
                writeBytes(ElementNode.PREFIX_TAGS[1]);
                ProtocolTask.output.write(this.attributeCode("Invisible-Login"));
                writeValue(true);
                ProtocolTask.output.write(1);
                extensionWritten = true;
            }
            if (this.account.useLoginToken) {
                if (!extensionWritten) {
                    writeExtensionHeader("yahoo/V1.0");
                }
                writeBytes(ElementNode.PREFIX_TAGS[1]);
                final Credentials profile = this.account.groupTree.slotAt(this.account.groupTree.getPresence());
                // A stored token is sent as Login-Token; without one, the Auto-Login flag is sent
                // instead.
                if (!MiscUtil.isEmptyText(profile.getToken())) {
                    ProtocolTask.output.write(this.attributeCode("Login-Token"));
                    writeValue(profile.getToken());
                }
                else {
                    ProtocolTask.output.write(this.attributeCode("Auto-Login"));
                    writeValue(this.account.autoLogin);
                }
                writeTerminators(2);
            }
        }
        if (this.account.isProtocol("ovi") && this.account.invisible) {
            writeExtensionHeader("oz/LoginPresence/V1.0");
            writeBytes(ElementNode.PREFIX_TAGS[1]);
            ProtocolTask.output.write(this.attributeCode("Login-Presence"));
            writeValue("Offline");
            writeTerminators(2);
        }
        this.writeInvisibleExtension(this.account);
        ProtocolTask.output.write(1);
    }

    /**
     * Acts only for aim accounts marked invisible. It writes the extension header, the Invisible
     * attribute set to true and two terminators; for any other account it writes nothing.
     */
    private void writeInvisibleExtension(final Account contact) throws IOException {
        if (contact.isProtocol("aim")) {
            if (contact.invisible) {
                writeExtensionHeader("aol.com/V1.2");
                writeBytes(ElementNode.PREFIX_TAGS[1]);
                ProtocolTask.output.write(this.attributeCode("Invisible"));
                writeValue(true);
                ProtocolTask.output.write(1);
            }
            if (contact.invisible) {
                ProtocolTask.output.write(1);
            }
        }
    }

    /**
     * Like writeLogin, but without password, token or session data. The title is qualified through
     * MessengerUtils when ChatController accepts the account and the title has no '@' (64) after
     * its first character.
     */
    protected final void writeLoginPlain() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[0]);
        String title = this.title;
        if (ChatController.isValid(this.account) && title.indexOf(64) <= 0) {
            title = MessengerUtils.qualifyUserName(this.title, this.account);
        }
        writeValue(ProtocolTask.withWvPrefix(title));
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[1]);
        if (this.account.clientType == 13) {
            writeValue(this.userName);
        }
        else {
            ProtocolTask.output.write(119);
            writeValue(this.userName);
            ProtocolTask.output.write(1);
        }
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[7]);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[4]);
        writeValue(this.clientName);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[5]);
        writeValue(this.clientKey);
        writeTerminators(3);
        if (this.account.invisible && this.account.isProtocol("yah")) {
            writeExtensionHeader("yahoo/V1.0");
            writeBytes(ElementNode.PREFIX_TAGS[1]);
            ProtocolTask.output.write(this.attributeCode("Invisible-Login"));
            writeValue(true);
            writeTerminators(2);
        }
        this.writeInvisibleExtension(this.account);
        ProtocolTask.output.write(1);
    }

    /**
     * Same layout as writeLoginPlain, but sends digest as a raw value. That digest must have been
     * set by stage 2 of handleLogin.
     */
    protected final void writeLoginDigest() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[0]);
        String title = this.title;
        if (ChatController.isValid(this.account) && this.title.indexOf(64) <= 0) {
            title = MessengerUtils.qualifyUserName(this.title, this.account);
        }
        writeValue(ProtocolTask.withWvPrefix(title));
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[1]);
        if (this.account.clientType == 13) {
            writeValue(this.userName);
        }
        else {
            ProtocolTask.output.write(119);
            writeValue(this.userName);
            ProtocolTask.output.write(1);
        }
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[8]);
        writeRaw(this.digest, this.digest.length);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[4]);
        writeValue(this.clientName);
        writeBytes(ElementNode.LOGIN_FIELD_TAGS[5]);
        writeValue(this.clientKey);
        writeTerminators(3);
        if (this.account.invisible && this.account.isProtocol("yah")) {
            writeExtensionHeader("yahoo/V1.0");
            writeBytes(ElementNode.PREFIX_TAGS[1]);
            ProtocolTask.output.write(this.attributeCode("Invisible-Login"));
            writeValue(true);
            writeTerminators(2);
        }
        this.writeInvisibleExtension(this.account);
        ProtocolTask.output.write(1);
    }

    // Position of the name in the header name table; 1 when there is no table.
    private byte attributeCode(final String name) {
        if (this.headerNames == null) {
            return 1;
        }
        // The code is the sum of the lengths of the names before the match, plus one separator
        // byte each, which matches the layout from writeHeaderList. Example: with names "ab" then
        // "c", "ab" gets 0 and "c" gets 3. A name not in the list gets the total size of the list.
        int position = 0;
        String headerName;
        for (int i = 0; i < this.headerNames.size() && !(headerName = (String)this.headerNames.elementAt(i)).equals(name); ++i) {
            position = position + headerName.length() + 1;
        }
        if (position > 127) {
            return (byte)(position ^ 0xffffff80);
        }
        return (byte)position;
    }

    /**
     * Reports the account's own status key and the task type to ProtocolStack whenever records are
     * present. The attempt is not consumed here.
     */
    protected final void handleIncoming(final Object recordList) {
        this.records = (RecordList)recordList;
        if (this.records != null) {
            ProtocolStack.getInstance().updateStatus(this.account.getProtocol(), this.account.getStatusKey(), this.getType(), null);
        }
    }

    /**
     * Reports the unprefixed content id and the task type. Nothing happens for null records.
     */
    protected final void handleUpdate(final Object recordList) {
        this.records = (RecordList)recordList;
        if (this.records == null) {
            return;
        }
        ProtocolStack.getInstance().updateStatus(this.account.getProtocol(), ProtocolTask.normalize(this.contentId), this.getType(), null);
    }

    /**
     * Collects group names into items, creating the list if needed, and derives the account's
     * nickname. Client type 13 reads values at position 2 and all others at position 1.
     */
    protected final void handleChange(final Object recordList) {
        this.records = (RecordList)recordList;
        if (!this.isAcceptable(this.records)) {
            return;
        }
        this.records.rewind();
        int ordinal = 1;
        if (this.account.clientType == 13) {
            ordinal = 2;
        }
        if (this.items == null) {
            this.items = new Vector();
        }
        // Group names are gathered only when ChatController rejects the account, and special
        // groups are left out.
        if (!ChatController.isValid(this.account)) {
            while (findRecord(this.records, 12, ordinal, false)) {
                if (this.records.currentLength() > 0) {
                    final String rawGroupName = new String(this.records.currentBytes(), 0, this.records.currentLength());
                    String groupName = ProtocolTask.normalizeScreenName(rawGroupName);
                    try {
                        // Re-reads the name's platform-encoded bytes as UTF-8. If that throws, the
                        // normalized name is kept.
                        groupName = new String(groupName.getBytes(), 0, groupName.getBytes().length, "UTF-8");
                    }
                    catch (Exception ex) {}
                    if (!ContactList2.isSpecialGroup(groupName)) {
                        this.items.addElement(groupName);
                    }
                }
            }
        }
        // Record 1034 names the account itself. It is added to items unless it is already present
        // or is a special group.
        if (findRecord(this.records, 1034, 1, true)) {
            final String rawName = new String(this.records.currentBytes(), 0, this.records.currentLength());
            String accountName = ProtocolTask.normalizeScreenName(rawName);
            try {
                accountName = new String(accountName.getBytes(), 0, accountName.getBytes().length, "UTF-8");
            }
            catch (Exception ex2) {}
            int n;
            for (n = 0; n < this.items.size(); ++n) {
                if (MiscUtil.matchesText(accountName, (String)this.items.elementAt(n))) {
                    break;
                }
            }
            if (n == this.items.size()) {
                if (!ContactList2.isSpecialGroup(ProtocolTask.normalizeScreenName(accountName))) {
                    this.items.addElement(accountName);
                }
            }
            // Example: if removePrefix gives "dept/bob@host", the text after the first '/' is
            // "bob@host", and the text before '@' is "bob", which becomes the nickname. A '/' or
            // '@' at index 0 is left in place.
            if (!MiscUtil.isEmptyText(accountName)) {
                String nickname;
                if ((nickname = ProtocolTask.normalize(accountName)).indexOf(47) > 0) {
                    nickname = nickname.substring(nickname.indexOf(47) + 1);
                }
                if (nickname.indexOf(64) > 0) {
                    nickname = nickname.substring(0, nickname.indexOf(64));
                }
                this.account.setNickname(nickname);
            }
        }
        this.consumeAttempt(false);
    }

    /**
     * Appends every non-empty id from records pairing 1541 at position 1 with 58 at position 3.
     * items must already exist. consumeAttempt(false) runs even when the status is rejected.
     */
    protected final void onPacket(final Object recordList) {
        this.records = (RecordList)recordList;
        if (this.isAcceptable(this.records)) {
            this.records.rewind();
            while (findRecordPair(this.records, 1541, 1, 58, 3, false)) {
                if (this.records.currentLength() > 0) {
                    final String e = new String(this.records.currentBytes(), 0, this.records.currentLength());
                    this.items.addElement(e);
                }
            }
        }
        this.consumeAttempt(false);
    }

    /**
     * Fixed request: header, INDEX_TAGS row 4, the byte 16 and two terminators. readEnd and
     * readStatus below follow the same pattern with other rows and bytes.
     */
    protected final void onFlush() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.INDEX_TAGS[4]);
        ProtocolTask.output.write(16);
        writeTerminators(2);
    }

    protected final void readEnd() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.INDEX_TAGS[6]);
        ProtocolTask.output.write(11);
        writeTerminators(2);
    }

    protected final void readStatus() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.INDEX_TAGS[1]);
        ProtocolTask.output.write(31);
        writeTerminators(2);
    }

    /**
     * Record 53 at position 0 or 2 fills buffer and offset. Only when it is found is contentId
     * read from record 58, at position 1 or, for client type 13, position 2. The result depends on
     * offset: consumeAttempt(true) when echo bytes are held, false otherwise.
     */
    protected final void handleRetry(final Object recordList) {
        this.records = (RecordList)recordList;
        boolean missing = false;
        if (this.records != null && this.isAcceptable(this.records)) {
            if (findRecord(this.records, 53, 0, true) || findRecord(this.records, 53, 2, true)) {
                this.copyRecordToBuffer();
            }
            else {
                missing = true;
            }
            if (!missing) {
                int ordinal = 1;
                if (this.account.clientType == 13) {
                    ordinal = 2;
                }
                if (findRecord(this.records, 58, ordinal, true)) {
                    this.contentId = new String(this.records.currentBytes(), 0, this.records.currentLength());
                }
            }
        }
        if (this.offset > 0) {
            this.consumeAttempt(true);
            return;
        }
        this.consumeAttempt(false);
    }

    /**
     * Only a record 2326 whose first byte is 90 leads on to handleRetry. Other kinds are stored in
     * kind, and the method returns without consuming the attempt.
     */
    protected final void handleTimeout(final Object recordList) {
        this.records = (RecordList)recordList;
        if (this.records != null && this.isAcceptable(this.records)) {
            if (findRecord(this.records, 2326, 1, true)) {
                this.kind = this.records.currentBytes()[0];
                if (this.kind == 90) {
                    this.handleRetry(this.records);
                }
            }
        }
    }

    /**
     * Sends statusText as a wv-prefixed id and sessionSetFlag as a boolean value.
     */
    protected final void readError() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.SIGNATURE_TAGS[0]);
        writeValue(ProtocolTask.withWvPrefix(this.statusText));
        writeBytes(ElementNode.SIGNATURE_TAGS[1]);
        writeValue(this.sessionSetFlag);
        writeTerminators(2);
        writeTerminators(2);
    }

    /**
     * sessionSetFlag both adds SWITCH_TAGS[1] and chooses the boolean written after the id.
     */
    protected final void onEnd() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.SWITCH_TAGS[0]);
        if (this.sessionSetFlag) {
            writeBytes(ElementNode.SWITCH_TAGS[1]);
        }
        writeBytes(ElementNode.SWITCH_TAGS[2]);
        writeValue(ProtocolTask.withWvPrefix(this.statusText));
        writeBytes(ElementNode.SWITCH_TAGS[3]);
        if (this.sessionSetFlag) {
            writeValue(true);
        }
        else {
            writeValue(false);
        }
        writeTerminators(2);
        writeTerminators(2);
    }

    /**
     * Message without a timestamp header. Each of client types 11, 12 and 13 gets a complete
     * version fragment; other types get only the footer.
     */
    protected final void onSkip() throws IOException {
        switch (this.account.clientType) {
            case 11: {
                writeBytes(ElementNode.VERSION_TAGS[0]);
                break;
            }
            case 12: {
                writeBytes(ElementNode.VERSION_TAGS[1]);
                break;
            }
            case 13: {
                writeBytes(ElementNode.VERSION_TAGS[2]);
                break;
            }
        }
        writeBytes(ElementNode.FOOTER_TAGS[0]);
        writeTerminators(2);
    }

    protected final void onPayload(final Object recordList) {
        this.records = (RecordList)recordList;
        if (!this.isAcceptable(this.records)) {
            return;
        }
        this.records.rewind();
        while (findRecord(this.records, 784, 2, false) && (this.records.currentLength() != 1 || this.records.currentBytes()[0] != 77)) {}
        this.records.rewind();
        while (findRecord(this.records, 785, 2, false)) {
            final String s = new String(this.records.currentBytes(), 0, this.records.currentLength());
            ChatController.sUserId = new StringBuffer().append("socket://").append(s).toString();
        }
        this.records.rewind();
        while (findRecord(this.records, 786, 2, false)) {
            final int currentValue = this.records.currentValue();
            if (ChatController.sUserId != null) {
                final StringBuffer obj = new StringBuffer(ChatController.sUserId);
                obj.append(":").append(currentValue);
                ChatController.sUserId = obj.toString();
            }
        }
        if (findRecord(this.records, 782, 2, true)) {
            this.index = this.records.currentValue();
            ProtocolStack.setPollInterval(this.index);
        }
        // handleLogin calls this method only for client type 13 and then consumes the attempt
        // itself, so this method consumes it only for other types.
        if (this.account.clientType != 13) {
            this.consumeAttempt(false);
        }
    }

    /**
     * Capability request: the config fragment, the list from writeCaps, then the closing bytes.
     */
    protected final void onBegin() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.CONFIG_TAGS[0]);
        this.writeCaps();
        writeTerminators(2);
        this.account.isProtocol("aim");
        ProtocolTask.output.write(1);
    }

    /**
     * Shared by onBegin and writeLogin. Client type 11 first sends the user name, and type 13 adds
     * a block of fixed numbers. Each entry of AppConstants.mimeTypes whose name equals one of the
     * first ten entries is listed. Fixed limits of 65536, 1 and 65536 close the list.
     */
    private void writeCaps() throws IOException {
        if (this.account.clientType == 11) {
            writeBytes(ElementNode.CONFIG_TAGS[7]);
            writeValue(this.userName);
            writeBytes(ElementNode.CONFIG_TAGS[8]);
        }
        writeBytes(ElementNode.CONFIG_TAGS[1]);
        if (this.account.clientType == 13) {
            ProtocolTask.output.write(76);
            writeValue(10);
            writeBytes(ElementNode.CONFIG_TAGS[14]);
            writeValue(5);
            writeBytes(ElementNode.CONFIG_TAGS[15]);
            writeValue(4);
            writeBytes(ElementNode.CONFIG_TAGS[15]);
            writeValue(62);
            writeBytes(ElementNode.CONFIG_TAGS[15]);
            writeValue(106);
            ProtocolTask.output.write(1);
        }
        for (int i = 0; i < AppConstants.mimeTypes.length; ++i) {
            final String mimeType;
            int matchIndex;
            if ((mimeType = AppConstants.mimeTypes[i][0]) != null) {
                // matchIndex serves only as a found flag. Entries that are null or not among the first ten
                // names are skipped.
                if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[0][0])) {
                    matchIndex = 0;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[1][0])) {
                    matchIndex = 1;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[2][0])) {
                    matchIndex = 2;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[3][0])) {
                    matchIndex = 3;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[4][0])) {
                    matchIndex = 4;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[5][0])) {
                    matchIndex = 5;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[6][0])) {
                    matchIndex = 6;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[7][0])) {
                    matchIndex = 7;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[8][0])) {
                    matchIndex = 8;
                }
                else if (MiscUtil.matchesText(mimeType, AppConstants.mimeTypes[9][0])) {
                    matchIndex = 9;
                }
                else {
                    matchIndex = -1;
                }
            }
            else {
                matchIndex = -1;
            }
            if (matchIndex < 0) {
                continue;
            }
            // For client type 13, text/plain is left out, and each listed type carries its size
            // limit, "R" and that limit plus one.
            if (this.account.clientType == 13) {
                if (AppConstants.mimeTypes[i][0].equals("text/plain")) {
                    continue;
                }
                writeBytes(ElementNode.CONFIG_TAGS[10]);
            }
            else {
                writeBytes(ElementNode.CONFIG_TAGS[2]);
            }
            writeValue(AppConstants.mimeTypes[i][0]);
            if (this.account.clientType == 13) {
                writeBytes(ElementNode.CONFIG_TAGS[11]);
                writeValue(AppConstants.fileSizeLimits[i]);
                writeBytes(ElementNode.CONFIG_TAGS[12]);
                writeValue("R");
                writeBytes(ElementNode.CONFIG_TAGS[13]);
                writeValue(AppConstants.fileSizeLimits[i] + 1);
                ProtocolTask.output.write(1);
            }
            ProtocolTask.output.write(1);
        }
        if (this.account.clientType == 13) {
            ProtocolTask.output.write(86);
            // fileSizeLimits[4] is written three times as the limits of the trailing block.
            writeValue(AppConstants.fileSizeLimits[4]);
            writeBytes(ElementNode.CONFIG_TAGS[16]);
            writeValue(AppConstants.fileSizeLimits[4]);
            writeBytes(ElementNode.CONFIG_TAGS[17]);
            writeValue(AppConstants.fileSizeLimits[4]);
            ProtocolTask.output.write(1);
        }
        writeBytes(ElementNode.CONFIG_TAGS[3]);
        writeBytes(ElementNode.CONFIG_TAGS[9]);
        writeValue(65536);
        ProtocolTask.output.write(1);
        writeBytes(ElementNode.CONFIG_TAGS[4]);
        writeValue(1);
        ProtocolTask.output.write(1);
        writeBytes(ElementNode.CONFIG_TAGS[5]);
        writeValue(65536);
        ProtocolTask.output.write(1);
        writeBytes(ElementNode.CONFIG_TAGS[6]);
    }

    /**
     * Each marker byte is written as 86, -128, the byte itself, then a terminator.
     */
    protected final void onHeader() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.PRESENCE_TAGS[0]);
        for (int length = AppConstants.markerBytes.length, i = 0; i < length; ++i) {
            ProtocolTask.output.write(86);
            ProtocolTask.output.write(-128);
            ProtocolTask.output.write(AppConstants.markerBytes[i]);
            ProtocolTask.output.write(1);
        }
        writeTerminators(2);
        writeTerminators(2);
    }

    /**
     * Type 1053 opens with DETAIL_TAGS[0]; any other type opens with ROSTER_TAGS[0]. The optional
     * title and entry list follow. For type 1053, client types 11, 12 and 13 each get their own
     * closing fragments. Type 1048 adds DETAIL_TAGS[2] only when ChatController accepts the
     * account and the client type is not 13.
     */
    protected final void readMeta() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        if (this.getType() == 1053) {
            writeBytes(ElementNode.DETAIL_TAGS[0]);
        }
        else {
            writeBytes(ElementNode.ROSTER_TAGS[0]);
        }
        if (this.title != null && this.title.length() > 0) {
            if (this.account.clientType == 13) {
                writeBytes(ElementNode.DETAIL_TAGS[5]);
            }
            else {
                writeBytes(ElementNode.CLOSE_TAGS[0]);
            }
            writeValue(ProtocolTask.withWvPrefix(this.title));
            writeTerminators(2);
        }
        if (this.entries != null) {
            if (this.account.clientType == 13) {
                writeBytes(ElementNode.INDEX_TAGS[11]);
                ProtocolTask.output.write(71);
                writeBytes(ElementNode.INDEX_TAGS[0]);
            }
            for (int i = 0; i < this.entries.size(); ++i) {
                ProtocolTask.output.write(76);
                writeValue(buildPath((String)this.entries.elementAt(i), true));
                ProtocolTask.output.write(1);
            }
            if (this.account.clientType == 13) {
                ProtocolTask.output.write(1);
            }
        }
        if (this.getType() == 1053) {
            if (this.account.clientType == 11) {
                writeBytes(ElementNode.DETAIL_TAGS[3]);
            }
            else {
                if (this.account.clientType == 13) {
                    writeBytes(ElementNode.DETAIL_TAGS[4]);
                }
                else {
                    writeBytes(ElementNode.DETAIL_TAGS[1]);
                }
                ProtocolTask.output.write(1);
                if (this.account.clientType != 13) {
                    if (ChatController.isValid(this.account)) {
                        writeBytes(ElementNode.DETAIL_TAGS[6]);
                    }
                    else {
                        writeBytes(ElementNode.DETAIL_TAGS[2]);
                    }
                }
            }
        }
        else if (this.getType() == 1048 && this.account.clientType != 13) {
            if (ChatController.isValid(this.account)) {
                writeBytes(ElementNode.DETAIL_TAGS[2]);
            }
        }
        ProtocolTask.output.write(1);
        writeTerminators(2);
    }

    /**
     * The title and each element of pending are written as wv-prefixed ids, each framed by 122 and
     * a terminator. Client type 13 closes with PHOTO_TAGS[1]; the other types close with extra
     * terminators.
     */
    protected final void readBody() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        if (this.account.clientType == 13) {
            writeBytes(ElementNode.PHOTO_TAGS[0]);
        }
        else {
            writeBytes(ElementNode.AVATAR_TAGS[0]);
        }
        // granted chooses whether 70 or 104 follows the opening fragment.
        if (this.granted) {
            ProtocolTask.output.write(70);
        }
        else {
            ProtocolTask.output.write(104);
        }
        if (this.title != null && this.title.length() > 0) {
            ProtocolTask.output.write(122);
            writeValue(ProtocolTask.withWvPrefix(this.title));
            ProtocolTask.output.write(1);
        }
        if (this.pending != null) {
            for (int i = 0; i < this.pending.size(); ++i) {
                ProtocolTask.output.write(122);
                writeValue(ProtocolTask.withWvPrefix((String)this.pending.elementAt(i)));
                ProtocolTask.output.write(1);
            }
        }
        if (this.account.clientType == 13) {
            writeTerminators(2);
            writeBytes(ElementNode.PHOTO_TAGS[1]);
            ProtocolTask.output.write(1);
        }
        else {
            writeTerminators(3);
        }
        writeTerminators(2);
    }

    /**
     * Only client type 11 adds the user name block; the remaining fragments are the same for every
     * type.
     */
    protected final void onBeginSession() throws IOException {
        this.writeHeaderBlock(this.header, ProtocolTask.timestampLength);
        writeBytes(ElementNode.SESSION_TAGS[0]);
        if (this.account.clientType == 11) {
            writeBytes(ElementNode.SESSION_TAGS[1]);
            writeValue(this.userName);
            writeBytes(ElementNode.SESSION_TAGS[3]);
        }
        writeBytes(ElementNode.SESSION_TAGS[4]);
        writeBytes(ElementNode.SESSION_TAGS[8]);
        writeTerminators(2);
    }

    /**
     * Writes the capability preamble, the header name list and a version fragment for clientType 11, 12 or
     * 13. It then writes clientData length-prefixed, so the array's first two bytes must give the
     * length of the bytes after them.
     */
    public final void writeClientInfo(final byte[] clientData, final int clientType) throws IOException {
        writeBytes(ElementNode.CAPS_TAGS[0]);
        this.writeHeaderList();
        switch (clientType) {
            case 11: {
                writeBytes(ElementNode.CAPS_TAGS[1]);
                break;
            }
            case 12: {
                writeBytes(ElementNode.CAPS_TAGS[2]);
                break;
            }
            case 13: {
                writeBytes(ElementNode.CAPS_TAGS[3]);
                break;
            }
        }
        writeBytes(ElementNode.CLIENT_TAGS[0]);
        writeLengthPrefixed(clientData);
        writeBytes(ElementNode.CLIENT_TAGS[1]);
    }

    /**
     * Writes the total size followed by each name's bytes and a 0 byte; with no names, a single 0
     * is written. Example: "ab" and "c" give size 5, then a, b, 0, c, 0. The size is written as a
     * single byte.
     */
    private void writeHeaderList() throws IOException {
        if (this.headerNames != null && this.headerNames.size() > 0) {
            final ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
            int totalSize = 0;
            for (int i = 0; i < this.headerNames.size(); ++i) {
                final String name = (String)this.headerNames.elementAt(i);
                totalSize = totalSize + name.length() + 1;
                nameBytes.write(name.getBytes());
                nameBytes.write(0);
            }
            ProtocolTask.output.write((byte)totalSize);
            writeBytes(nameBytes.toByteArray());
        }
        else {
            ProtocolTask.output.write(0);
        }
    }

    /**
     * Names keep their insertion order and duplicates are ignored. Because new names are only
     * appended, a name's attributeCode stays the same once it has been added.
     */
    public final void addAttribute(final String name) {
        if (this.headerNames == null) {
            this.headerNames = new Vector();
        }
        if (this.headerNames.contains(name)) {
            return;
        }
        this.headerNames.addElement(name);
    }

    /**
     * Same preamble as writeClientInfo, but ends with ACK_TAGS[0] instead of client data.
     */
    public final void writeSummary(final int clientType) throws IOException {
        writeBytes(ElementNode.CAPS_TAGS[0]);
        this.writeHeaderList();
        switch (clientType) {
            case 11: {
                writeBytes(ElementNode.CAPS_TAGS[1]);
                break;
            }
            case 12: {
                writeBytes(ElementNode.CAPS_TAGS[2]);
                break;
            }
            case 13: {
                writeBytes(ElementNode.CAPS_TAGS[3]);
                break;
            }
        }
        writeBytes(ElementNode.ACK_TAGS[0]);
    }

    public static final void endFrame() throws IOException {
        writeTerminators(2);
    }

    /**
     * Opens every request: envelope fragment, byte 32, the header bytes as a raw value, then the
     * version fragment for client type 11, 12 or 13. Other client types get no version fragment.
     */
    private void writeHeaderBlock(final byte[] headerBytes, final int length) throws IOException {
        writeBytes(ElementNode.ENVELOPE_TAGS[0]);
        ProtocolTask.output.write(32);
        writeBytes(ElementNode.ENVELOPE_TAGS[1]);
        writeRaw(headerBytes, length);
        switch (this.account.clientType) {
            case 11: {
                writeBytes(ElementNode.ENVELOPE_TAGS[2]);
                break;
            }
            case 12: {
                writeBytes(ElementNode.ENVELOPE_TAGS[3]);
                break;
            }
            case 13: {
                writeBytes(ElementNode.ENVELOPE_TAGS[4]);
                break;
            }
        }
    }

    /**
     * Same framing as writeHeaderBlock, but with byte 33, and the bytes and client type come from
     * the caller. This lets finish and readAck replay saved buffers.
     */
    private static void writeMsgHeader(final byte[] headerBytes, final int length, final int clientType) throws IOException {
        writeBytes(ElementNode.ENVELOPE_TAGS[0]);
        ProtocolTask.output.write(33);
        writeBytes(ElementNode.ENVELOPE_TAGS[1]);
        writeRaw(headerBytes, length);
        switch (clientType) {
            case 11: {
                writeBytes(ElementNode.ENVELOPE_TAGS[2]);
                break;
            }
            case 12: {
                writeBytes(ElementNode.ENVELOPE_TAGS[3]);
                break;
            }
            case 13: {
                writeBytes(ElementNode.ENVELOPE_TAGS[4]);
                break;
            }
        }
    }

    private static void writeEndList() throws IOException {
        writeTerminators(2);
    }

    private static void writeBytes(final byte[] bytes) throws IOException {
        final int length = bytes.length;
        ProtocolTask.output.write(bytes, 0, length);
    }

    // The first two bytes hold the big-endian length of the data that follows.
    private static void writeLengthPrefixed(final byte[] bytes) throws IOException {
        // Example: bytes 0, 3, x, y, z write 3, x, y, z, 0. The array must hold at least length +
        // 2 bytes.
        final int length = ((bytes[0] & 0xff) << 8) + (bytes[1] & 0xff);
        ProtocolTask.output.write(3);
        ProtocolTask.output.write(bytes, 2, length);
        ProtocolTask.output.write(0);
    }

    private static void writeTerminators(final int count) throws IOException {
        for (int i = 0; i < count; ++i) {
            ProtocolTask.output.write(1);
        }
    }

    /**
     * Strings are framed as byte 3, the UTF-8 bytes, then a 0 byte. writeRaw uses the same framing
     * for bytes that are already encoded.
     */
    private static void writeValue(final String value) throws IOException {
        ProtocolTask.output.write(3);
        final byte[] bytes = value.getBytes("UTF-8");
        for (int i = 0; i < bytes.length; ++i) {
            ProtocolTask.output.write(bytes[i]);
        }
        ProtocolTask.output.write(0);
    }

    private static void writeRaw(final byte[] bytes, final int length) throws IOException {
        ProtocolTask.output.write(3);
        ProtocolTask.output.write(bytes, 0, length);
        ProtocolTask.output.write(0);
    }

    // Writes the value as a 1, 2 or 4 byte big-endian integer.
    private static void writeValue(int value) throws IOException {
        int length;
        // Example: 300 is below 65536, so length is 2, and the loop stores 1 then 44. The output
        // is 195, 2, 1, 44.
        if (value < 256) {
            length = 1;
        }
        else if (value < 65536) {
            length = 2;
        }
        else {
            length = 4;
        }
        ProtocolTask.output.write(195);
        ProtocolTask.output.write(length);
        for (int i = length - 1; i >= 0; --i) {
            ElementNode.scratch[i] = (byte)(value % 256);
            value /= 256;
        }
        ProtocolTask.output.write(ElementNode.scratch, 0, length);
    }

    /**
     * Booleans are written as -128 followed by 44 for true or 11 for false.
     */
    private static void writeValue(final boolean value) throws IOException {
        ProtocolTask.output.write(-128);
        if (value) {
            ProtocolTask.output.write(44);
            return;
        }
        ProtocolTask.output.write(11);
    }

}
