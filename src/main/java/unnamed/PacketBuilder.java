/*
 * Builds binary request packets out of nested tag-and-content fields. Each public builder
 * assembles a body with encodeAttribute, encodeField, encodeString and the integer encoders, and
 * buildPacketWithTail then wraps that body in a fixed envelope that carries a name string. The
 * field currentService is shared state: an attribute emits a page switch only when its high byte
 * differs from currentService, so the order in which pieces are encoded, and not only the order
 * they are concatenated, decides which switches appear. storeString fills a string table in
 * buffer, which pickFirst later flushes into the document header ahead of the collected packets.
 * buildSendRequest sets sessionOpen, and after that pickFirst uses the shorter header form without
 * the token string.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class PacketBuilder extends PacketBase {
    /**
     * Growable string table filled by storeString. It is null until the first string is stored and
     * again after flushBuffer, and pickFirst uses that to decide whether to emit a table.
     */
    private byte[] buffer = null;
    /**
     * Number of bytes used in buffer; storeString returns this value, taken before each append, as
     * the new string's offset.
     */
    private int bufferLength = 0;
    /**
     * Set by buildSendRequest; once it is true, pickFirst leaves out serviceHeader and the token
     * string.
     */
    public boolean sessionOpen = false;
    /**
     * Code page the encoder currently assumes. It is compared against each attribute's high byte
     * and reset to 0 at the end of every envelope.
     */
    private byte currentService = 0;

    /**
     * Same bytes as typePrefix, then a single zero byte, then headerSuffix. That is the header
     * pickFirst builds around an empty string table, whose length varint is 0.
     */
    private static final byte[] loginHeader = { 3, 1, 106, 0, -55, 8, 3, 49, 46, 50, 0, 1, 109, 110, 112, -128 };
    private static final byte[] versionHeader = { 1, 1, -13, 10, 3, 49, 46, 50, 0, 1 };
    private static final byte[] typePrefix = { 3, 1, 106 };
    private static final byte[] headerSuffix = { -55, 8, 3, 49, 46, 50, 0, 1, 109, 110, 112, -128 };
    private static final byte[] serviceHeader = { 1, 111 };
    private static final byte[] flagOn = { 1, 1 };
    /**
     * Points to the same array as flagOn, so both positions in pickFirst emit identical bytes.
     */
    private static final byte[] flagOnAlt = flagOn;
    private static final byte[] footer = { 114, 116, 118, -128 };
    private static final byte[] modeTrue = { 32 };
    private static final byte[] modeFalse = { 33 };
    private static final byte[] tagValue = { 1, 117 };
    private static final byte[] terminator = { 1 };
    private static final byte[] kindA = { 17 };
    private static final byte[] kindB = { 25 };
    private static final byte[] stringPrefix = { 3 };
    private static final byte[] stringTerminator = { 0 };
    /**
     * Indexed by bit position of the capability mask in buildDefault: bit 0 selects 68 and bit 4
     * selects 78.
     */
    private static final int[] capabilityBits = { 68, 164, 69, 77, 78 };

    public PacketBuilder(String ts) { super(ts); }

    /**
     * Recipients come from the ignored array when it is non-empty (one field 271 each), otherwise
     * from replyTo as field 270, otherwise from bn as field 289. The parameters are reused below:
     * replyTo becomes the normalized name, name takes countStr's value, and countStr takes msg's
     * value.
     */
    public final byte[] buildSendRequest(String name, String bn, String[] ignored, String replyTo, String msg, String countStr) {
        byte[] recips;
        // Recipients are encoded starting from page 0. Spliced in after the page-0 client id, they
        // therefore open with their own switch to page 1.
        currentService = 0;
        if (ignored != null && ignored.length > 0) {
            byte[][] parts = new byte[ignored.length][];
            for (int i = 0; i < ignored.length; i++) {
                parts[i] = encodeField((short) 271, encodeString(ignored[i]));
            }
            recips = concat(parts);
        } else if (!StringUtil.isEmpty(replyTo)) {
            recips = encodeField((short) 270, encodeString(replyTo));
        } else {
            recips = encodeField((short) 289, encodeString(bn));
        }

        byte[] metaSection = null;
        replyTo = normalizeName(name);
        name = countStr;
        countStr = msg;
        msg = "1234567";
        // Without this reset, the first attribute, 285 on page 1, would inherit page 1 from the
        // recipient encoding and be written with no switch.
        currentService = 0;
        // When the value taken from msg is empty, the address entry is null and concat leaves it
        // out; otherwise encodeAddress packs it as four address bytes.
        metaSection = concat(new byte[][] {
            encodeAttribute((short) 285, true),
            encodeField((short) 58, encodeString(replyTo)),
            encodeAttribute((short) 10, true),
            buildClientId(),
            terminator,
            recips,
            countStr.length() > 0 ? encodeField((short) 306, encodeAddress(countStr)) : null,
            encodeField((short) 304, encodeString(msg)),
            terminator
        });

        byte[] clSection = null;
        // The contact-list block is added only when Config.isAim() holds and the value taken from
        // countStr is non-empty. Its two names go into the string table and are referenced by
        // offset, so pickFirst must flush that table later.
        if (Config.isAim() && !StringUtil.isEmpty(name)) {
            byte[] ns = storeString("xmlns");
            byte[] cm = storeString("ContactListMaxSize");
            clSection = concat(new byte[][] {
                encodeAttributeFlags((short) 2311, true, true),
                new byte[] { 4 },
                ns,
                encodeString("aol.com/V1.2"),
                terminator,
                new byte[] { 68 },
                cm,
                encodeString(name),
                terminator,
                terminator
            });
        }

        // Marks the session so that later pickFirst calls use the short header. clSection is
        // placed after the body's terminator in the envelope.
        sessionOpen = true;
        return buildPacketWithTail(true, this.name, metaSection, clSection);
    }

    public final byte[] buildDefault() {
        // Each set bit among the low five selects the matching capabilityBits entry. Example: caps
        // 5 (binary 101) sets bits 0 and 2, giving 68 then 69, each written as attribute 784, byte
        // -128, its varint and a terminator. Higher bits are ignored, and a value of zero or less
        // yields an empty block.
        int caps = Config.getInt((short) 123);
        byte[] capBlock = null;
        if (caps > 0) {
            int[] enabled = new int[5];
            int count = 0;
            int bit = 1;
            for (int i = 0; i < 5; i++) {
                if (0 != (caps & bit)) {
                    enabled[count] = capabilityBits[i];
                    count++;
                }
                bit <<= 1;
            }
            byte[][] parts = new byte[count][];
            for (int j = 0; j < count; j++) {
                parts[j] = concat(new byte[][] {
                    encodeAttribute((short) 784, true),
                    new byte[] { -128 },
                    encodeVarInt(enabled[j]),
                    terminator
                });
            }
            capBlock = concat(parts);
            parts = null;
            enabled = null;
        } else {
            capBlock = new byte[0];
        }

        byte[] data = concat(new byte[][] {
            encodeField((short) 1295, encodeString("MOBILE_PHONE")),
            encodeField((short) 779, encodeString("P")),
            encodeField((short) 775, encodeString("text/plain")),
            encodeField((short) 774, encodeString("61440")),
            encodeField((short) 783, encodeString("HTTP")),
            encodeField((short) 780, encodeString("5")),
            encodeField((short) 781, encodeString("98304")),
            capBlock
        });

        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) 268, true),
            encodeField((short) 266, data),
            terminator
        }));
    }

    public final byte[] buildHeader() {
        byte[] opts = concat(new byte[][] {
            encodeAttribute((short) 529, false),
            encodeAttribute((short) 559, false),
            encodeAttribute((short) 547, false),
            encodeAttribute((short) 543, false)
        });

        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) 302, true),
            encodeAttribute((short) 273, true),
            encodeField((short) 572, opts),
            terminator,
            encodeField((short) 262, encodeBool(true)),
            terminator
        }));
    }

    public final byte[] buildLookup(String query) {
        byte[] data;
        // query must be non-null. An empty query sends attribute 283 without content, instead of
        // the open attribute with field 306 and a terminator.
        if (query.length() > 0) {
            data = concat(new byte[][] {
                encodeAttribute((short) 283, true),
                encodeField((short) 306, encodeString(query)),
                terminator
            });
        } else {
            data = encodeAttribute((short) 283, false);
        }
        return wrapFrame(data);
    }

    /**
     * Example of the page logic: with currentService at 0, attribute 1050 (0x041A) is written as
     * 0, 4, 0x5A, and field 58 then switches back with 0, 0 before its command 0x7A.
     */
    public final byte[] buildQuery(String name, boolean notify) {
        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) 1050, true),
            encodeField((short) 58, encodeString(name)),
            encodeField((short) 5, encodeBool(notify)),
            terminator
        }));
    }

    public final byte[] buildSync() {
        return wrapFrame(encodeAttribute((short) 1040, false));
    }

    public final byte[] buildStatus() {
        return wrapFrame(encodeAttribute((short) 287, false));
    }

    public final byte[] buildCount() {
        // Uses an empty envelope name rather than the inherited name field.
        return buildPacket(true, "", encodeAttribute((short) 290, false));
    }

    public final byte[] buildSubmit(String code, String nonce, String version, String server, boolean flag) {
        byte[] iid = new byte[0];
        // A null code omits the nested field 43 that holds version and code. server gains the wv:
        // prefix if it lacks it, without lowercasing.
        if (code != null) {
            iid = encodeField((short) 43, concat(new byte[][] {
                encodeField((short) 8, encodeString(version)),
                encodeField((short) 22, encodeString(code))
            }));
        }

        byte[] data = concat(new byte[][] {
            encodeAttribute((short) 282, true),
            encodeField((short) 276, encodeString(nonce)),
            encodeField((short) 5, encodeBool(flag)),
            encodeField((short) 44, encodeField((short) 57, encodeField((short) 58, encodeString(addWvPrefix(server))))),
            iid,
            terminator
        });

        return buildPacket(true, this.name, data);
    }

    /**
     * contacts must be non-null; each contact becomes field 58 nested in field 57 inside field 39.
     * The sender field 276 uses the inherited name, not the name parameter. When that parameter is
     * non-null it adds field 22 and a field 43 that pairs subject with it. Field 60 carries 600,
     * which encodeInt writes as -61, 2, 2, 88.
     */
    public final byte[] buildPost(String conversationId, String name, String messageId, String[] contacts, String subject) {
        byte[][] items = new byte[contacts.length][];
        for (int i = 0; i < items.length; i++) {
            items[i] = encodeField((short) 57, encodeField((short) 58, encodeString(contacts[i])));
        }

        byte[] data;
        if (name != null) {
            data = concat(new byte[][] {
                encodeAttribute((short) 278, true),
                encodeField((short) 276, encodeString(this.name)),
                encodeField((short) 280, encodeString(conversationId)),
                encodeField((short) 39, concat(items)),
                encodeField((short) 22, encodeString(name)),
                encodeField((short) 277, encodeString(messageId)),
                encodeField((short) 43, concat(new byte[][] {
                    encodeField((short) 8, encodeString(subject)),
                    encodeField((short) 22, encodeString(name))
                })),
                encodeField((short) 60, encodeInt(600)),
                terminator
            });
        } else {
            data = concat(new byte[][] {
                encodeAttribute((short) 278, true),
                encodeField((short) 276, encodeString(this.name)),
                encodeField((short) 280, encodeString(conversationId)),
                encodeField((short) 39, concat(items)),
                encodeField((short) 277, encodeString(messageId)),
                encodeField((short) 60, encodeInt(600)),
                terminator
            });
        }
        return wrapFrame(data);
    }

    /**
     * Same recipient-list shape as buildPost, with conversationId as field 276 under attribute
     * 263.
     */
    public final byte[] buildGroup(String conversationId, String messageId, String[] contacts) {
        byte[][] items = new byte[contacts.length][];
        for (int i = 0; i < items.length; i++) {
            items[i] = encodeField((short) 57, encodeField((short) 58, encodeString(contacts[i])));
        }
        byte[] data = concat(new byte[][] {
            encodeAttribute((short) 263, true),
            encodeField((short) 276, encodeString(conversationId)),
            encodeField((short) 39, concat(items)),
            encodeField((short) 277, encodeString(messageId)),
            terminator
        });
        items = null;
        return wrapFrame(data);
    }

    public final byte[] buildVersion() {
        byte[] data = concat(new byte[][] {
            encodeAttribute((short) 49, true),
            encodeAttribute((short) 42, true),
            encodeField((short) 11, encodeInt(200)),
            encodeField((short) 18, encodeString("OK")),
            terminator,
            terminator
        });
        // Passing false puts modeFalse in the envelope instead of modeTrue. Field 11 holds 200,
        // encoded as -61, 1, -56.
        return buildPacket(false, this.name, data);
    }

    public final byte[] buildUpdate(String action, String group, String contactName, String address) {
        // group gains the wv: prefix but, unlike normalizeName, keeps its letter case.
        if (!group.startsWith("wv:")) {
            group = new StringBuffer().append("wv:").append(group).toString();
        }
        byte[] action_id = null;
        byte[] body = null;
        if (!isEmpty(action)) {
            // AddNickList selects attribute 7 and RemoveNickList selects 41. Any other non-empty
            // action leaves 0, so attribute 0 is written with the content bit, giving command
            // 0x40.
            int service = 0;
            if (action.equals("AddNickList")) {
                service = 7;
            } else if (action.equals("RemoveNickList")) {
                service = 41;
            }

            // Only an add with a contact name wraps name and address together in field 32;
            // otherwise the address goes alone in field 58.
            if (service == 7 && !isEmpty(contactName)) {
                action_id = encodeField((short) 32, concat(new byte[][] {
                    encodeField((short) 30, encodeString(contactName)),
                    encodeField((short) 58, encodeString(address))
                }));
            } else {
                action_id = encodeField((short) 58, encodeString(address));
            }

            body = concat(new byte[][] {
                encodeAttribute((short) 1046, true),
                encodeField((short) 12, encodeString(group)),
                encodeAttribute((short) service, true),
                action_id,
                terminator,
                encodeField((short) 310, encodeBool(false)),
                terminator
            });
        } else {
            // An empty or null action sends just the group, with field 310 set true instead of
            // false.
            body = concat(new byte[][] {
                encodeAttribute((short) 1046, true),
                encodeField((short) 12, encodeString(group)),
                encodeField((short) 310, encodeBool(true)),
                terminator
            });
        }
        return wrapFrame(body);
    }

    public final byte[] buildListRequest(String list) {
        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) 1032, true),
            encodeField((short) 12, encodeString(list)),
            terminator
        }));
    }

    public final byte[] buildListQuery(String list) {
        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) 1037, true),
            encodeField((short) 12, encodeString(list)),
            terminator
        }));
    }

    public final byte[] buildBatch(String group, String[] membersToAdd) {
        // The four attribute ids passed here are the same ones buildChange uses for its parts,
        // here each written without content.
        return buildContactsRequest(group, true, membersToAdd,
            concat(new byte[][] {
                encodeAttribute((short) 1313, false),
                encodeAttribute((short) 1293, false),
                encodeAttribute((short) 1326, false),
                encodeAttribute((short) 1288, false)
            }));
    }

    /**
     * Same as buildBatch, except the request uses command 1042 and has no trailing field 1054.
     */
    public final byte[] buildDelete(String group, String[] membersToRemove) {
        return buildContactsRequest(group, false, membersToRemove,
            concat(new byte[][] {
                encodeAttribute((short) 1313, false),
                encodeAttribute((short) 1293, false),
                encodeAttribute((short) 1326, false),
                encodeAttribute((short) 1288, false)
            }));
    }

    /**
     * With an empty group, each member becomes a field 12 carrying the wv: prefix; otherwise the
     * lowercased, prefixed group goes in field 58 under attribute 57. An empty group with a null
     * member array gives an empty target.
     */
    private final byte[] buildContactsRequest(String group, boolean add, String[] members, byte[] attributes) {
        // The target is encoded from page 4 so that it begins with an explicit switch to page 0.
        // This is needed because in the output it follows the command attribute on page 4 (1042 is
        // 0x0412, 1053 is 0x041D).
        currentService = 4;
        byte[] target;
        if (isEmpty(group)) {
            if (members != null) {
                byte[][] parts = new byte[members.length][];
                for (int i = 0; i < members.length; i++) {
                    parts[i] = encodeField((short) 12, encodeString(addWvPrefix(members[i])));
                }
                target = concat(parts);
            } else {
                target = new byte[0];
            }
        } else {
            target = concat(new byte[][] {
                encodeAttribute((short) 57, true),
                encodeField((short) 58, encodeString(normalizeName(group))),
                terminator
            });
        }

        int command = 1042;
        byte[] extra = new byte[0];
        if (add) {
            command = 1053;
            extra = encodeField((short) 1054, encodeBool(false));
        }
        // Resetting to 0 makes the command attribute emit its switch to page 4 when the frame is
        // assembled below.
        currentService = 0;

        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) command, true),
            target,
            encodeAttributeFlags((short) 35, true, true),
            buildVersionTag(),
            attributes,
            terminator,
            extra,
            terminator
        }));
    }

    /**
     * A non-empty status sends only the 1323 part and suppresses data, the online part and
     * statusMsg. statusDetail is added in either case. With no non-empty input and online false,
     * the frame holds no parts, only the version tag and terminators.
     */
    public final byte[] buildChange(String data, String statusMsg, String statusDetail, String status, boolean online) {
        Vector parts = new Vector();

        if (!isEmpty(status)) {
            parts.addElement(concat(new byte[][] {
                encodeAttribute((short) 1323, true),
                encodeField((short) 38, encodeBool(true)),
                encodeField((short) 36, encodeString(status)),
                terminator
            }));
        } else {
            if (!isEmpty(data)) {
                parts.addElement(concat(new byte[][] {
                    encodeAttribute((short) 1313, true),
                    encodeField((short) 38, encodeBool(true)),
                    encodeField((short) 36, encodeString(data)),
                    terminator
                }));
            }

            if (online) {
                parts.addElement(concat(new byte[][] {
                    encodeAttribute((short) 1293, true),
                    encodeField((short) 38, encodeBool(true)),
                    encodeField((short) 1295, encodeSingleByte((byte) 111)),
                    terminator
                }));
            }

            if (!isEmpty(statusMsg)) {
                parts.addElement(concat(new byte[][] {
                    encodeAttribute((short) 1326, true),
                    encodeField((short) 38, encodeBool(true)),
                    encodeField((short) 36, encodeString(statusMsg)),
                    terminator
                }));
            }
        }

        if (!isEmpty(statusDetail)) {
            parts.addElement(concat(new byte[][] {
                encodeAttribute((short) 1288, true),
                encodeField((short) 38, encodeBool(true)),
                encodeField((short) 36, encodeString(statusDetail)),
                terminator
            }));
        }

        // The parts are copied from the Vector of Objects into a byte[][] so concat can take them.
        byte[][] partsArr = new byte[parts.size()][];
        for (int i = 0; i < parts.size(); i++) {
            partsArr[i] = (byte[]) parts.elementAt(i);
        }
        parts = null;

        return wrapFrame(concat(new byte[][] {
                encodeAttribute((short) 1052, true),
                encodeAttributeFlags((short) 35, true, true),
                buildVersionTag(),
                concat(partsArr),
                terminator,
                terminator
            }));
    }

    public final byte[] buildCreate(String filename, String src, String content, String type, String encoding) {
        int outer, inner;
        // A source containing a slash is wrapped in fields 21 and 22; any other source is wrapped
        // in 57 and 58.
        if (src.indexOf("/") != -1) {
            outer = 21;
            inner = 22;
        } else {
            outer = 57;
            inner = 58;
        }

        byte[] mimeData;
        // Example: image/png sends byte 16 followed by the string png, text/plain sends the single
        // byte 40, and any other type goes as the full string.
        if (type.equals("text/plain")) {
            mimeData = encodeSingleByte((byte) 40);
        } else if (type.startsWith("image/")) {
            int start = type.indexOf("image/") + "image/".length();
            mimeData = concat(new byte[][] {
                encodeSingleByte((byte) 16),
                encodeString(type.substring(start))
            });
        } else {
            mimeData = encodeString(type);
        }

        byte[] encodeData;
        // A null encoding sends byte 22, BASE64 in any letter case sends 7, and any other value
        // goes as a string.
        if (encoding == null) {
            encodeData = encodeSingleByte((byte) 22);
        } else if (encoding.toUpperCase().equals("BASE64")) {
            encodeData = encodeSingleByte((byte) 7);
        } else {
            encodeData = encodeString(encoding);
        }

        // Field 15 carries the UTF-8 byte count of content.
        byte[] contentData = encodeString(content);
        // Subtracting 2 removes the prefix and terminator that encodeString adds; for héllo the
        // six UTF-8 bytes give a length of 8, so 6 is sent.
        byte[] info = concat(new byte[][] {
            encodeField((short) 16, mimeData),
            encodeField((short) 14, encodeData),
            encodeField((short) 15, encodeInt(contentData.length - 2)),
            encodeField((short) 39, encodeField((short) outer, encodeField((short) inner, encodeString(src)))),
            encodeField((short) 44, encodeField((short) 57, encodeField((short) 58, encodeString(filename)))),
            encodeField((short) 60, encodeInt(600))
        });

        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) 1559, true),
            encodeField((short) 1544, encodeBool(false)),
            encodeAttribute((short) 1555, true),
            info,
            terminator,
            encodeField((short) 13, contentData),
            terminator
        }));
    }

    public final byte[] buildAppend(String payload, String[] destinations) {
        // As in buildContactsRequest, the data is encoded from page 4 so it opens with a switch
        // back to page 0, since it follows attribute 1048 (0x0418), which is on page 4.
        currentService = 4;
        byte[] data;
        // An empty payload lists each destination as a prefixed field 12; a non-empty payload
        // sends its lowercased, prefixed name instead.
        if (isEmpty(payload)) {
            if (destinations != null) {
                byte[][] parts = new byte[destinations.length][];
                for (int i = 0; i < destinations.length; i++) {
                    parts[i] = encodeField((short) 12, encodeString(addWvPrefix(destinations[i])));
                }
                data = concat(parts);
                parts = null;
            } else {
                data = new byte[0];
            }
        } else {
            data = concat(new byte[][] {
                encodeAttribute((short) 57, true),
                encodeField((short) 58, encodeString(normalizeName(payload))),
                terminator
            });
        }
        currentService = 0;

        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) 1048, true),
            data,
            terminator
        }));
    }

    /**
     * Uses the given name for the envelope, together with modeFalse.
     */
    public final byte[] buildPair(String name, String cookie) {
        return buildPacket(false, name,
            concat(new byte[][] {
                encodeAttribute((short) 1554, true),
                encodeField((short) 27, encodeString(cookie)),
                terminator
            }));
    }

    public final byte[] buildPing() {
        return wrapFrame(encodeAttribute((short) 1547, false));
    }

    /**
     * flag2 chooses whether the options string is wrapped in field 6 or in field 40.
     */
    public final byte[] buildOptions(boolean flag1, boolean flag2, String options) {
        return wrapFrame(concat(new byte[][] {
            encodeAttribute((short) 1542, true),
            encodeAttribute((short) 1541, true),
            encodeField((short) 24, encodeBool(flag1)),
            encodeField(flag2 ? (short) 6 : (short) 40, encodeField((short) 58, encodeString(options))),
            terminator,
            terminator
        }));
    }

    public final byte[] buildProfile() { return null; }

    public final byte[] buildSettings() { return null; }

    private static final boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private final byte[] buildClientId() {
        return encodeField((short) 55, encodeString(Config.getString((short) 134)));
    }

    private final byte[] buildVersionTag() {
        return concat(new byte[][] {
            new byte[] { 9 },
            encodeString("1.2"),
            terminator
        });
    }

    /**
     * Example: Alice becomes wv:alice, and wv:Bob becomes wv:bob.
     */
    private static final String normalizeName(String name) {
        return addWvPrefix(name).toLowerCase();
    }

    /**
     * The prefix check is case-sensitive, and s must be non-null.
     */
    private static final String addWvPrefix(String s) {
        if (s.startsWith("wv:")) return s;
        return new StringBuffer().append("wv:").append(s).toString();
    }

    /**
     * Every frame built this way gets modeTrue and the inherited name.
     */
    private byte[] wrapFrame(byte[] data) {
        return buildPacket(true, name, data);
    }

    /**
     * Joins packets that are already built into one document behind a header. Any pending string
     * table is consumed here, so strings stored afterwards start a new table.
     */
    public final byte[] pickFirst(byte[][] parts) {
        byte[] head = null;
        if (buffer != null) {
            // a pending string table goes between the document prefix and the rest of the header
            byte[] bufData = flushBuffer();
            head = new byte[typePrefix.length + bufData.length + headerSuffix.length];
            System.arraycopy(typePrefix, 0, head, 0, typePrefix.length);
            System.arraycopy(bufData, 0, head, typePrefix.length, bufData.length);
            System.arraycopy(headerSuffix, 0, head, typePrefix.length + bufData.length, headerSuffix.length);
            bufData = null;
        } else {
            head = loginHeader;
        }

        byte[] data;
        // Before a session is open, the header also carries kindA, serviceHeader and the token
        // string; afterwards kindB takes the place of all three.
        if (sessionOpen) {
            data = concat(new byte[][] { head, kindB, flagOn, concat(parts), flagOnAlt });
        } else {
            data = concat(new byte[][] { head, kindA, serviceHeader, encodeString(token), flagOn, concat(parts), flagOnAlt });
        }
        head = null;
        return data;
    }

    private byte[] buildPacket(boolean flag, String name, byte[] body) {
        return buildPacketWithTail(flag, name, body, null);
    }

    /**
     * Envelope layout: two zero bytes, footer, a mode byte chosen by flag, tagValue, the name as a
     * string, versionHeader, body, a terminator, the optional tail and a final terminator. A null
     * tail is replaced by an empty array.
     */
    private byte[] buildPacketWithTail(boolean flag, String name, byte[] body, byte[] cl) {
        if (cl == null) cl = new byte[0];
        byte[] pkt = concat(new byte[][] {
            new byte[] { 0, 0 },
            footer,
            flag ? modeTrue : modeFalse,
            tagValue,
            encodeString(name),
            versionHeader,
            body,
            terminator,
            cl,
            terminator
        });
        // The next packet's envelope starts again on page 0.
        currentService = 0;
        return pkt;
    }

    /**
     * A type of true sets bit 0x40. The builders follow such an attribute with content and a
     * closing terminator, while attributes written with false stand alone.
     */
    private byte[] encodeAttribute(short attr, boolean type) {
        return encodeAttributeFlags(attr, type, false);
    }

    // The high byte of attr is the code page; a page switch is emitted only when it changes.
    private byte[] encodeAttributeFlags(short attr, boolean type, boolean flag) {
        // Example: 1050 with type true gives page 4 and command 0x1A | 0x40 = 0x5A; 2311 with both
        // bits set gives page 9 and 0x07 | 0x40 | 0x80 = 0xC7.
        byte service = (byte)(0xFF & attr >> 8);
        byte command = (byte)(0xFF & attr);
        if (type) command = (byte)(command | 0x40);
        if (flag) command = (byte)(command | 0x80);

        byte[] result = null;
        // Updating currentService here means the next attribute on the same page emits only its
        // command byte.
        if (service != currentService) {
            currentService = service;
            result = new byte[] { 0, currentService, command };
        } else {
            result = new byte[] { command };
        }
        return result;
    }

    /**
     * Opens attr with the content bit, appends data and closes the field with terminator, so
     * nested calls build nested fields.
     */
    private byte[] encodeField(short attr, byte[] data) {
        return concat(new byte[][] {
            encodeAttribute(attr, true),
            data,
            terminator
        });
    }

    /**
     * Output is stringPrefix, the UTF-8 bytes and a zero byte, two bytes longer than the byte
     * count. If UTF-8 is unavailable it returns null, which concat skips.
     */
    private byte[] encodeString(String buffer) {
        try {
            return concat(new byte[][] {
                stringPrefix,
                buffer.getBytes("UTF-8"),
                stringTerminator
            });
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * true gives -128, 44 and false gives -128, 11; each value fits in one varint byte.
     */
    private byte[] encodeBool(boolean value) {
        byte[] prefix = toByte(-128);
        if (value) {
            return concat(new byte[][] { prefix, encodeVarInt(44) });
        }
        return concat(new byte[][] { prefix, encodeVarInt(11) });
    }

    /**
     * Same shape as encodeInt but always four big-endian bytes: a parsed value of 0x0A000001 gives
     * -61, 4, 10, 0, 0, 1.
     */
    private static byte[] encodeAddress(String ip) {
        int ipInt = StringUtil.parseAddress(ip, 0);
        byte[] result = new byte[6];
        result[0] = -61;
        result[1] = 4;
        for (int i = 0; i < 4; i++) {
            result[i + 2] = (byte)(0xFF & ipInt >> (3 - i) * 8);
        }
        ipInt = 0;
        return result;
    }

    // Big-endian integer with a length prefix.
    private static byte[] encodeInt(int value) {
        byte[] temp = null;
        byte[] result = null;
        int maxBytes = 4;

        temp = new byte[maxBytes];
        int byteCount = 0;
        boolean hasMore = false;
        // Collects bytes least significant first until the remainder is zero. For 600 (0x258),
        // temp holds 0x58 then 0x02, and the reverse copy below writes -61, 2, 2, 88. Zero still
        // produces one byte: -61, 1, 0.
        do {
            temp[byteCount++] = (byte)(value & 255);
            value >>= 8;
            hasMore = value > 0;
        } while (hasMore);

        result = new byte[byteCount + 2];
        result[0] = -61;
        result[1] = new Integer(byteCount).byteValue();

        for (int i = 2; byteCount > 0; i++) {
            byteCount--;
            result[i] = temp[byteCount];
        }

        temp = null;
        return result;
    }

    private static byte[] encodeSingleByte(byte value) {
        return new byte[] { -128, value };
    }

    private static byte[] toByte(int value) {
        byte[] result = new byte[1];
        result[0] = new Integer(value).byteValue();
        return result;
    }

    // 7 bits per byte, most significant first; the high bit marks that more bytes follow.
    private static byte[] encodeVarInt(int value) {
        byte[] buffer = null;
        byte[] result = null;
        int maxBytes = 5;

        buffer = new byte[maxBytes];
        int byteCount = 0;
        boolean hasMore = false;
        // Example: 300 splits into the groups 44 and 2. The loop below writes 2 | 0x80 = 0x82,
        // then 44, so only the last byte has its high bit clear.
        do {
            buffer[byteCount++] = (byte)(value & 127);
            value >>= 7;
            hasMore = value != 0;
        } while (hasMore);

        result = new byte[byteCount];
        int i = 0;
        while (byteCount > 1) {
            byteCount--;
            result[i++] = (byte)(buffer[byteCount] | 0x80);
        }
        result[i++] = buffer[0];

        buffer = null;
        return result;
    }

    /**
     * Null entries are skipped and add no length, so builders can pass optional pieces as null.
     */
    private static byte[] concat(byte[][] arrays) {
        int totalLength = 0;
        for (int i = 0; i < arrays.length; i++) {
            byte[] temp = arrays[i];
            if (temp != null) {
                totalLength += temp.length;
            }
        }

        // Requests a garbage collection before allocating any result larger than 40000 bytes.
        if (totalLength > 40000) {
            System.gc();
        }

        byte[] result = new byte[totalLength];
        int pos = 0;
        for (int i = 0; i < arrays.length; i++) {
            byte[] temp = arrays[i];
            if (temp != null) {
                for (int j = 0; j < temp.length; j++) {
                    result[pos++] = temp[j];
                }
            }
        }
        return result;
    }

    // Appends the string to the string table and returns its offset, encoded.
    private byte[] storeString(String str) {
        byte[] content = null;
        byte[] result = null;

        int oldLength = 0;
        try {
            if (buffer == null) {
                buffer = new byte[256];
            }

            // Each entry is the UTF-8 bytes plus a zero terminator. Example: on a fresh table,
            // xmlns returns offset 0 and takes 6 bytes, then ContactListMaxSize returns 6 and
            // brings bufferLength to 25.
            content = str.getBytes("UTF-8");
            content = concat(new byte[][] { content, stringTerminator });
            // Grows the table to the used length plus the new entry plus 256 spare bytes, copying
            // the used part across.
            if (buffer.length - bufferLength < content.length) {
                result = new byte[bufferLength];
                System.arraycopy(buffer, 0, result, 0, bufferLength);
                buffer = new byte[bufferLength + content.length + 256];
                System.arraycopy(result, 0, buffer, 0, bufferLength);
                result = null;
            }

            System.arraycopy(content, 0, buffer, bufferLength, content.length);
            oldLength = bufferLength;
            bufferLength += content.length;

            content = null;

            return encodeVarInt(oldLength);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Emits the table as a varint length followed by its bytes, then clears it; buffer must be
     * non-null, as pickFirst checks. Example: a 25-byte table yields 26 bytes, starting with 25.
     */
    private byte[] flushBuffer() {
        byte[] size = null;
        byte[] result = null;

        size = encodeVarInt(bufferLength);
        result = new byte[bufferLength + size.length];
        System.arraycopy(size, 0, result, 0, size.length);
        System.arraycopy(buffer, 0, result, size.length, bufferLength);
        buffer = null;
        bufferLength = 0;

        size = null;
        return result;
    }
}
