// Stand-in for the operator's IMPS gateway, for local runs and tests: the CSP 1.1 message tree and its
// two forms, WBXML (the token tables of CSP 1.1: tag pages 0-10, the extension values of attribute pages
// 0-1) and plain XML. Both forms decode to the same Node tree and encode from it, so the XML a client
// gets from decoding a WBXML reply is the very text the XML binding sends. Tokens of the later CSP
// versions that these tables lack are named p<page>t<token> (e.g. p9t63); names of no token at all
// (PAExt attributes such as StatusContentReferred, Login-Token) go as literal tags of a string table.
package gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;

final class CspCodec {

    static final String CSP = "http://www.wireless-village.org/CSP1.1", TRC = "http://www.wireless-village.org/TRC1.1",
            PA = "http://www.wireless-village.org/PA1.1";

    /** An element: name, its xmlns (or null), child elements, and its text (null when it has none). */
    static final class Node {
        final String name;
        String xmlns, text;
        final List<Node> kids = new ArrayList<>();
        Node(String name) { this.name = name; }
        Node(String name, String text) { this.name = name; this.text = text; }

        Node add(Node kid) { if (kid != null) kids.add(kid); return this; }
        /** Adds a text element; a null text adds nothing. */
        Node add(String name, String text) { return text == null ? this : add(new Node(name, text)); }
        Node ns(String xmlns) { this.xmlns = xmlns; return this; }
        /** Marks the text to go as an inline string even where it spells a known value (e.g. a status text "T"). */
        Node str() { inline = true; return this; }
        /** Marks the text to go as its extension token where it has one, even in a tag of strings (a Property Name). */
        Node tok() { inline = false; return this; }
        Boolean inline;

        Node child(String name) {
            for (Node k : kids) if (k.name.equals(name)) return k;
            return null;
        }

        /** The first element of this name at any depth below, or null. */
        Node find(String name) {
            for (Node k : kids) {
                Node n = k.name.equals(name) ? k : k.find(name);
                if (n != null) return n;
            }
            return null;
        }

        /** Every element of this name at any depth below, in document order. */
        List<Node> all(String name) {
            List<Node> out = new ArrayList<>();
            for (Node k : kids) {
                if (k.name.equals(name)) out.add(k);
                out.addAll(k.all(name));
            }
            return out;
        }

        String text(String name) { Node n = find(name); return n == null ? null : n.text; }
    }

    // ---- token tables (CSP 1.1): page p lists the tags of tokens 0x05, 0x06, ...; "-" is a gap ----

    private static final String[] TAG_PAGES = {
        "Acceptance AddList AddNickList SName WV-CSP-Message ClientID Code ContactList ContentData ContentEncoding"
            + " ContentSize ContentType DateTime Description DetailedResult EntityList Group GroupID GroupList InUse Logo"
            + " MessageCount MessageID MessageURI MSISDN Name NickList NickName Poll Presence PresenceSubList"
            + " PresenceValue Property Qualifier Recipient RemoveList RemoveNickList Result ScreenName Sender Session"
            + " SessionDescriptor SessionID SessionType Status Transaction TransactionContent TransactionDescriptor"
            + " TransactionID TransactionMode URL URLList User UserID UserList Validity Value",
        "AllFunctions AllFunctionsRequest CancelInvite-Request CancelInviteUser-Request Capability CapabilityList"
            + " CapabilityRequest ClientCapability-Request ClientCapability-Response DigestBytes DigestSchema Disconnect"
            + " Functions GetSPInfo-Request GetSPInfo-Response InviteID InviteNote Invite-Request Invite-Response"
            + " InviteType InviteUser-Request InviteUser-Response KeepAlive-Request KeepAliveTime Login-Request"
            + " Login-Response Logout-Request Nonce Password Polling-Request ResponseNote SearchElement SearchFindings"
            + " SearchID SearchIndex SearchLimit KeepAlive-Response SearchPairList Search-Request Search-Response"
            + " SearchResult Service-Request Service-Response SessionCookie StopSearch-Request TimeToLive SearchString"
            + " CompletionFlag - ReceiveList VerifyID-Request Extended-Request Extended-Response AgreedCapabilityList"
            + " ExtendedData OtherServer PresenceAttributeNSName SessionNSName TransactionNSName",
        "ADDGM AttListFunc BLENT CAAUT CAINV CALI CCLI ContListFunc CREAG DALI DCLI DELGR FundamentalFeat FWMSG GALS"
            + " GCLI GETGM GETGP GETLM GETM GETPR GETSPI GETWL GLBLU GRCHN GroupAuthFunc GroupFeat GroupMgmtFunc"
            + " GroupUseFunc IMAuthFunc IMFeat IMReceiveFunc IMSendFunc INVIT InviteFunc MBRAC MCLS MDELIV NEWM NOTIF"
            + " PresenceAuthFunc PresenceDeliverFunc PresenceFeat REACT REJCM REJEC RMVGM SearchFunc ServiceFunc SETD"
            + " SETGP SRCH STSRC SUBGCN UPDPR WVCSPFeat MF MG MM",
        "AcceptedCharSet AcceptedContentLength AcceptedContentType AcceptedTransferEncoding AnyContent DefaultLanguage"
            + " InitialDeliveryMethod MultiTrans ParserSize ServerPollMin SupportedBearer SupportedCIRMethod TCPAddress"
            + " TCPPort UDPPort",
        "CancelAuth-Request ContactListProperties CreateAttributeList-Request CreateList-Request DefaultAttributeList"
            + " DefaultContactList DefaultList DeleteAttributeList-Request DeleteList-Request GetAttributeList-Request"
            + " GetAttributeList-Response GetList-Request GetList-Response GetPresence-Request GetPresence-Response"
            + " GetWatcherList-Request GetWatcherList-Response ListManage-Request ListManage-Response"
            + " UnsubscribePresence-Request PresenceAuth-Request PresenceAuth-User PresenceNotification-Request"
            + " UpdatePresence-Request SubscribePresence-Request AutoSubscribe GetReactiveAuthStatus-Request"
            + " GetReactiveAuthStatus-Response",
        "Accuracy Address AddrPref Alias Altitude Building Caddr City ClientInfo ClientProducer ClientType ClientVersion"
            + " CommC CommCap ContactInfo ContainedvCard Country Crossing1 Crossing2 DevManufacturer DirectContent"
            + " FreeTextLocation GeoLocation Language Latitude Longitude Model NamedArea OnlineStatus PLMN PrefC"
            + " PreferredContacts PreferredLanguage ReferredContent ReferredvCard Registration StatusContent StatusMood"
            + " StatusText Street TimeZone UserAvailability Cap Cname Contact Cpriority Cstatus Note Zone - Inf_link"
            + " InfoLink Link",
        "BlockList BlockEntity-Request DeliveryMethod DeliveryReport DeliveryReport-Request ForwardMessage-Request"
            + " GetBlockedList-Request GetBlockedList-Response GetMessageList-Request GetMessageList-Response"
            + " GetMessage-Request GetMessage-Response GrantList MessageDelivered MessageInfo MessageNotification"
            + " NewMessage RejectMessage-Request SendMessage-Request SendMessage-Response SetDeliveryMethod-Request"
            + " DeliveryTime",
        "AddGroupMembers-Request Admin CreateGroup-Request DeleteGroup-Request GetGroupMembers-Request"
            + " GetGroupMembers-Response GetGroupProps-Request GetGroupProps-Response GroupChangeNotice GroupProperties"
            + " Joined JoinedRequest JoinGroup-Request JoinGroup-Response LeaveGroup-Request LeaveGroup-Response Left"
            + " MemberAccess-Request Mod OwnProperties RejectList-Request RejectList-Response RemoveGroupMembers-Request"
            + " SetGroupProps-Request SubscribeGroupNotice-Request SubscribeGroupNotice-Response Users WelcomeNote"
            + " JoinGroup SubscribeNotification SubscribeType GetJoinedUsers-Request GetJoinedUsers-Response"
            + " AdminMapList AdminMapping Mapping ModMapping UserMapList UserMapping",
        "MP GETAUT GETJU VRID",
        "CIR Domain ExtBlock HistoryPeriod IDList MaxWatcherList ReactiveAuthState ReactiveAuthStatus"
            + " ReactiveAuthStatusList Watcher WatcherStatus",
        "WV-CSP-NSDiscovery-Request WV-CSP-NSDiscovery-Response"};

    /** The values of the extension tokens (0x80 n) from n = 0x00; "-" is a gap. */
    private static final String VALUES = "Accesstype ActiveUsers Admin application/ application/vnd.wap.mms-message"
            + " application/x-sms AutoJoin BASE64 Closed Default DisplayName F G GR http:// https:// image/ Inband IM"
            + " MaxActiveUsers Mod Name None N Open Outband PR Private PrivateMessaging PrivilegeLevel Public P Request"
            + " Response Restricted ScreenName Searchable S SC text/ text/plain text/x-vCalendar text/x-vCard Topic T"
            + " Type U US www.wireless-village.org AutoDelete GM Validity DENIED GRANTED PENDING ShowID - - - - -"
            + " GROUP_ID GROUP_NAME GROUP_TOPIC GROUP_USER_ID_JOINED GROUP_USER_ID_OWNER HTTP SMS STCP SUDP USER_ALIAS"
            + " USER_EMAIL_ADDRESS USER_FIRST_NAME USER_ID USER_LAST_NAME USER_MOBILE_NUMBER USER_ONLINE_STATUS WAPSMS"
            + " WAPUDP WSP GROUP_USER_ID_AUTOJOIN - - - - - - - - - - ANGRY ANXIOUS ASHAMED AUDIO_CALL AVAILABLE BORED"
            + " CALL CLI COMPUTER DISCREET EMAIL EXCITED HAPPY IM IM_OFFLINE IM_ONLINE IN_LOVE INVINCIBLE JEALOUS MMS"
            + " MOBILE_PHONE NOT_AVAILABLE OTHER PDA SAD SLEEPY SMS VIDEO_CALL VIDEO_STREAM";

    /** Tags whose content is an integer (sent as opaque) and tags whose content is always an inline string. */
    private static final Set<String> INTEGERS = Set.of("AcceptedCharSet", "AcceptedContentLength", "Code", "ContentSize",
            "KeepAliveTime", "MessageCount", "MultiTrans", "ParserSize", "SearchFindings", "SearchID", "SearchIndex",
            "SearchLimit", "ServerPollMin", "TCPPort", "TimeToLive", "UDPPort", "Validity", "HistoryPeriod", "MaxActiveUsers");
    private static final Set<String> STRINGS = Set.of("ContentData", "DefaultContactList", "Description", "Domain",
            "InviteNote", "Name", "Password", "ResponseNote", "SearchString", "SessionCookie", "SessionID");

    /** Attribute start tokens 0x05-0x0D: xmlns with these prefixes (CSP 1.1, 1.2, 1.3). */
    private static final String[] NAMESPACES = {"http://www.wireless-village.org/CSP", "http://www.wireless-village.org/PA",
            "http://www.wireless-village.org/TRC", "http://www.openmobilealliance.org/DTD/WV-CSP",
            "http://www.openmobilealliance.org/DTD/WV-PA", "http://www.openmobilealliance.org/DTD/WV-TRC",
            "http://www.openmobilealliance.org/DTD/IMPS-CSP", "http://www.openmobilealliance.org/DTD/IMPS-PA",
            "http://www.openmobilealliance.org/DTD/IMPS-TRC"};

    private static final Map<Integer, String> TAG_NAMES = new HashMap<>();
    private static final Map<String, Integer> TAG_CODES = new HashMap<>(), VALUE_CODES = new HashMap<>();
    private static final String[] VALUE_NAMES = VALUES.split(" ");

    static {
        for (int page = 0; page < TAG_PAGES.length; page++) {
            String[] names = TAG_PAGES[page].split(" ");
            for (int i = 0; i < names.length; i++) if (!names[i].equals("-")) {
                TAG_NAMES.put(page << 8 | (i + 5), names[i]);
                TAG_CODES.put(names[i], page << 8 | (i + 5));
            }
        }
        for (int i = 0; i < VALUE_NAMES.length; i++) if (!VALUE_NAMES[i].equals("-")) VALUE_CODES.putIfAbsent(VALUE_NAMES[i], i);
    }

    // ---- WBXML ----

    /** Decodes a WBXML document (version 1.x, UTF-8); throws IllegalArgumentException on a malformed one. */
    static Node decode(byte[] wbxml) {
        try {
            return new Decoder(wbxml).document();
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("WBXML ends early");
        }
    }

    private static final class Decoder {
        final byte[] b;
        int pos, page;
        byte[] table = new byte[0];
        Decoder(byte[] b) { this.b = b; }

        int u8() { if (pos >= b.length) throw new IndexOutOfBoundsException(); return b[pos++] & 0xFF; }

        int mb() {
            int v = 0, c;
            do { c = u8(); v = v << 7 | c & 0x7F; } while ((c & 0x80) != 0);
            return v;
        }

        String inline() {
            int start = pos;
            while (b[pos] != 0) pos++;
            return new String(b, start, pos++ - start, StandardCharsets.UTF_8);
        }

        String tableString(int offset) {
            int end = offset;
            while (table[end] != 0) end++;
            return new String(table, offset, end - offset, StandardCharsets.UTF_8);
        }

        String value(int code) {   // a value of the later versions' tables: "ext<code>"
            return code >= VALUE_NAMES.length || VALUE_NAMES[code].equals("-") ? "ext" + code : VALUE_NAMES[code];
        }

        Node document() {
            if (u8() > 3) throw new IllegalArgumentException("not WBXML 1.x");
            if (mb() == 0) mb();     // public id 0: an index into the string table follows
            mb();                    // charset: UTF-8 assumed
            int length = mb();
            table = Arrays.copyOfRange(b, pos, pos + length);
            pos += length;
            int t;
            while ((t = u8()) == 0) page = u8();
            return element(t);
        }

        Node element(int token) {
            int id = token & 0x3F;
            if (id < 4) throw new IllegalArgumentException("unknown tag token " + token + " on page " + page);
            String name = id == 4 ? tableString(mb()) : TAG_NAMES.getOrDefault(page << 8 | id, "p" + page + "t" + id);
            Node n = new Node(name);
            if ((token & 0x80) != 0) attributes(n);
            if ((token & 0x40) != 0) content(n);
            return n;
        }

        void attributes(Node n) {
            String name = null;
            StringBuilder v = new StringBuilder();
            while (true) {
                int t = u8();
                if (t == 0x01 || t == 0x04 || t >= 0x05 && t <= 0x0D) {   // end, or the start of the next attribute
                    if ("xmlns".equals(name)) n.xmlns = v.toString();
                    if (t == 0x01) return;
                    name = t == 0x04 ? tableString(mb()) : "xmlns";
                    v = new StringBuilder(t == 0x04 ? "" : NAMESPACES[t - 5]);
                } else if (t == 0x00) u8();                                // attribute code page: not used by CSP
                else if (t == 0x02) v.appendCodePoint(mb());
                else if (t == 0x03) v.append(inline());
                else if (t == 0x83) v.append(tableString(mb()));
                else if (t == 0x80) v.append(value(mb()));
                else throw new IllegalArgumentException("unknown attribute token " + t);
            }
        }

        void content(Node n) {
            StringBuilder text = null;
            while (true) {
                int t = u8();
                switch (t) {
                    case 0x00 -> page = u8();
                    case 0x01 -> {
                        if (text != null && n.kids.isEmpty()) n.text = text.toString();
                        return;
                    }
                    case 0x02, 0x03, 0x83, 0x80, 0xC3 -> {
                        if (text == null) text = new StringBuilder();
                        if (t == 0x02) text.appendCodePoint(mb());
                        else if (t == 0x03) text.append(inline());
                        else if (t == 0x83) text.append(tableString(mb()));
                        else if (t == 0x80) text.append(value(mb()));
                        else {                                             // opaque: CSP sends integers this way
                            long v = 0;
                            for (int i = mb(); i > 0; i--) v = v << 8 | u8();
                            text.append(v);
                        }
                    }
                    default -> n.kids.add(element(t));
                }
            }
        }
    }

    /** Encodes a tree as WBXML 1.3, UTF-8: known values as extension tokens, integers as opaque; names of no
     *  token (literal tags, a literal xmlns attribute and its value) go in a string table, which is empty otherwise. */
    static byte[] encode(Node root) {
        Map<String, Integer> table = new LinkedHashMap<>();
        ByteArrayOutputStream strings = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        literals(root, table, strings);
        out.writeBytes(new byte[]{3, 1, 0x6A});       // version 1.3, unknown public id (as the client sends), UTF-8
        mb(out, strings.size());
        out.writeBytes(strings.toByteArray());
        write(out, root, new int[]{0}, table);
        return out.toByteArray();
    }

    private static final java.util.regex.Pattern GENERIC = java.util.regex.Pattern.compile("p(\\d+)t(\\d+)");

    private static Integer code(String name) {
        java.util.regex.Matcher m = GENERIC.matcher(name);
        if (TAG_CODES.containsKey(name) || !m.matches()) return TAG_CODES.get(name);
        return Integer.parseInt(m.group(1)) << 8 | Integer.parseInt(m.group(2));
    }

    private static int namespace(String xmlns) {
        for (int ns = 0; ns < NAMESPACES.length; ns++) if (xmlns.startsWith(NAMESPACES[ns])) return ns;
        return -1;
    }

    private static void literals(Node n, Map<String, Integer> table, ByteArrayOutputStream strings) {
        List<String> names = new ArrayList<>();
        if (code(n.name) == null) names.add(n.name);
        if (n.xmlns != null && namespace(n.xmlns) < 0) names.addAll(List.of("xmlns", n.xmlns));
        for (String s : names) if (!table.containsKey(s)) {
            table.put(s, strings.size());
            strings.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            strings.write(0);
        }
        for (Node k : n.kids) literals(k, table, strings);
    }

    private static void mb(ByteArrayOutputStream out, int v) {
        int shift = 28;
        while (shift > 0 && v >>> shift == 0) shift -= 7;
        for (; shift > 0; shift -= 7) out.write(0x80 | v >>> shift & 0x7F);
        out.write(v & 0x7F);
    }

    private static void write(ByteArrayOutputStream out, Node n, int[] page, Map<String, Integer> table) {
        Integer code = code(n.name);
        boolean content = n.text != null || !n.kids.isEmpty();
        int flags = (content ? 0x40 : 0) | (n.xmlns != null ? 0x80 : 0);
        if (code == null) { out.write(4 | flags); mb(out, table.get(n.name)); }
        else {
            if (code >> 8 != page[0]) { out.write(0); out.write(page[0] = code >> 8); }
            out.write(code & 0x3F | flags);
        }
        if (n.xmlns != null) {
            int ns = namespace(n.xmlns);
            if (ns < 0) {             // a namespace of no token: literal attribute xmlns, its value from the table
                out.write(4);
                mb(out, table.get("xmlns"));
                out.write(0x83);
                mb(out, table.get(n.xmlns));
            } else {
                out.write(5 + ns);
                String rest = n.xmlns.substring(NAMESPACES[ns].length());
                if (!rest.isEmpty()) inline(out, rest);
            }
            out.write(1);
        }
        if (n.text != null) {
            String v = n.text;
            if (INTEGERS.contains(n.name) && v.matches("\\d{1,18}")) {
                long x = Long.parseLong(v);
                int bytes = 1;
                while (bytes < 8 && x >>> (8 * bytes) != 0) bytes++;
                out.write(0xC3);
                out.write(bytes);
                for (int i = bytes - 1; i >= 0; i--) out.write((int) (x >>> (8 * i)));
            } else if (n.inline == null ? !STRINGS.contains(n.name) && VALUE_CODES.containsKey(v) : !n.inline && VALUE_CODES.containsKey(v)) {
                out.write(0x80);
                out.write(VALUE_CODES.get(v));      // all codes are below 0x80: a one-byte multi-byte integer
            } else inline(out, v);
        }
        for (Node k : n.kids) write(out, k, page, table);
        if (content) out.write(1);
    }

    private static void inline(ByteArrayOutputStream out, String s) {
        out.write(3);
        out.writeBytes(s.getBytes(StandardCharsets.UTF_8));
        out.write(0);
    }

    // ---- XML ----

    /** Parses an XML document; only elements, their text and xmlns attributes are kept. */
    static Node parseXml(byte[] xml) throws IOException {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return fromDom(f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement());
        } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
            throw new IOException("bad XML: " + e.getMessage(), e);
        }
    }

    private static Node fromDom(org.w3c.dom.Element e) {
        Node n = new Node(e.getTagName());
        if (e.hasAttribute("xmlns")) n.xmlns = e.getAttribute("xmlns");
        StringBuilder text = new StringBuilder();
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof org.w3c.dom.Element k) n.kids.add(fromDom(k));
            else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE || c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE)
                text.append(c.getNodeValue());
        }
        if (n.kids.isEmpty() && e.hasChildNodes()) n.text = text.toString();
        return n;
    }

    /** The XML text of a tree, without whitespace between elements (as a WBXML decoder writes it). */
    static String toXml(Node root) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        toXml(b, root);
        return b.toString();
    }

    private static void toXml(StringBuilder b, Node n) {
        b.append('<').append(n.name);
        if (n.xmlns != null) b.append(" xmlns=\"").append(escape(n.xmlns)).append('"');
        if (n.text == null && n.kids.isEmpty()) { b.append("/>"); return; }
        b.append('>');
        if (n.text != null) b.append(escape(n.text));
        for (Node k : n.kids) toXml(b, k);
        b.append("</").append(n.name).append('>');
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
