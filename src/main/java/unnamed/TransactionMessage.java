/*
 * Parses one Transaction block of a message into a two-letter type code and a set of named
 * properties held by the base Element class. The constructor hands the text to the base class,
 * then parseHeader copies TransactionContent into url and reads the first tag name inside it.
 * mapTransactionCode then picks a builder, which reads fields with extractElement and stores them
 * through putProperty. Repeated elements are walked with a shared cursor, remaining: takeElement
 * or takeNestedElement starts it and readFromCursor or peekNestedElement continues it, so calls
 * must come in that order. getParent returns the following Transaction block, if there is one, as
 * a new message.
 */
package unnamed;

import java.util.Vector;

public final class TransactionMessage extends Element {

    /**
     * Cursor into url for repeated elements. It is null until takeElement sets it, and each
     * advancing read moves it past the closing tag of the element just read.
     */
    private String remaining = null;

    public TransactionMessage(String xml) {
        super(xml, (short) 1);
        // Runs after the base constructor because it reads super.title.
        parseHeader();
    }

    /**
     * get transaction ID
     */
    public final String getName() {
        // Read once from TransactionDescriptor/TransactionID and cached in transactionId; an
        // absent element caches "", which is not null, so the lookup is not repeated.
        if (super.transactionId == null) {
            String transaction = extractElement(super.title, "TransactionDescriptor");
            super.transactionId = extractElement(transaction, "TransactionID");
        }
        return super.transactionId;
    }

    /**
     * get sessionID
     */
    public final String getValue() {
        // Cached the same way in subtype; getParent presets it on the next message so that message
        // reports this session ID.
        if (super.subtype == null) super.subtype = extractElement(super.title, "SessionID");
        return super.subtype;
    }

    private void parseHeader() {
        super.url = extractElement(super.title, "TransactionContent");
        // The type name is the text between the first '<' and the first '>' of the content; for
        // '<Login-Response xmlns="x">' that is 'Login-Response xmlns="x"'. Slashes become spaces,
        // so '<Disconnect/>' yields 'Disconnect ' before IconText.substringBefore is applied with
        // a space. Content with no tag gives indexes 0 and -1, and substring throws.
        int sep = super.url.indexOf(">");
        int start = super.url.indexOf("<") + 1;
        String tId = super.url.substring(start, sep);
        tId = IconText.substringBefore(tId.replace('/', ' '), ' ');
        mapTransactionCode(tId);

        String poll = extractElement(super.title, "Poll");
        // Poll is compared ignoring case; only T sets dirty, and any other value leaves dirty
        // unchanged.
        if (!IconText.isEmpty(poll) && poll.toUpperCase().equals("T")) super.dirty = true;

        checkResultCode();
    }

    /**
     * Each known name runs its builder first, if it has one, then sets type; a name not listed
     * runs no builder and leaves type unchanged. GetPresence-Response and
     * PresenceNotification-Request share buildPresenceList but get different codes.
     */
    private void mapTransactionCode(String tId) {
        if (tId.equals("CancelAuth-Request"))
            super.type = "CR";
        else if (tId.equals("CancelInvite-Request"))
            super.type = "CI";
        else if (tId.equals("CancelInviteUser-Request"))
            super.type = "CU";
        else if (tId.equals("ClientCapability-Response")) {
            buildCapabilityResponse();
            super.type = "PC";
        } else if (tId.equals("CreateList-Response"))
            super.type = "LC";
        else if (tId.equals("DeliveryReport-Request"))
            super.type = "DR";
        else if (tId.equals("Disconnect"))
            super.type = "DI";
        else if (tId.equals("GetAttributeList-Response"))
            super.type = "AG";
        else if (tId.equals("GetBlockedList-Response")) {
            buildBlockedList();
            super.type = "BG";
        } else if (tId.equals("GetGroupMembers-Response"))
            super.type = "MG";
        else if (tId.equals("GetGroupProps-Response"))
            super.type = "RG";
        else if (tId.equals("GetList-Response")) {
            buildContactList();
            super.type = "LG";
        } else if (tId.equals("GetMessageList-Response"))
            super.type = "RM";
        else if (tId.equals("GetMessage-Response"))
            super.type = "MX";
        else if (tId.equals("GetPresence-Response")) {
            buildPresenceList();
            super.type = "PG";
        } else if (tId.equals("GetSPInfo-Response"))
            super.type = "SG";
        else if (tId.equals("GetWatcherList-Response"))
            super.type = "WG";
        else if (tId.equals("GroupChangeNotice")) {
            buildGroupChange();
            super.type = "GG";
        } else if (tId.equals("Invite-Response")) {
            buildInvite();
            super.type = "RI";
        } else if (tId.equals("InviteUser-Request")) {
            buildInviteUser();
            super.type = "IU";
        } else if (tId.equals("JoinGroup-Response")) {
            buildJoinGroup();
            super.type = "GJ";
        } else if (tId.equals("KeepAlive-Response"))
            super.type = "AK";
        else if (tId.equals("LeaveGroup-Response")) {
            buildLeaveGroup();
            super.type = "UL";
        } else if (tId.equals("ListManage-Response")) {
            buildNickNameList();
            super.type = "ML";
        } else if (tId.equals("Login-Response")) {
            buildLoginResponse();
            super.type = "RL";
        } else if (tId.equals("Logout-Request"))
            super.type = "OR";
        else if (tId.equals("NewMessage")) {
            buildNewMessage();
            super.type = "NM";
        } else if (tId.equals("PresenceAuth-Request")) {
            buildPresenceAuth();
            super.type = "PR";
        } else if (tId.equals("PresenceNotification-Request")) {
            buildPresenceList();
            super.type = "PN";
        } else if (tId.equals("RejectList-Response"))
            super.type = "ER";
        else if (tId.equals("Search-Response")) {
            buildSearchResult();
            super.type = "RS";
        } else if (tId.equals("SendMessage-Response"))
            super.type = "MS";
        else if (tId.equals("Service-Response"))
            super.type = "QS";
        else if (tId.equals("Status"))
            super.type = "ST";
        else if (tId.equals("SubscribeGroupNotice-Response"))
            super.type = "US";
    }

    /**
     * replaces xml entities with plain text
     */
    private static String decodeEntities(String xml, int start) {
        String entities[][] = {
                {"&lt;", "<" },
                {"&gt;", ">"},
                {"&amp;", "&"},
                {"&quot;", "\""},
                {"&apos;", "'"}
        };

        // Decodes one entity per call and recurses from just after its '&', so "&amp;lt;" becomes
        // "&lt;", not "<". An '&' that is not one of the five entities is left as is and decoding
        // goes on after it. Decoding ends at the first '&' that has no later ';'.
        int seq = xml.indexOf("&", start);
        if (seq > -1) {
            int seq2 = xml.indexOf(";", seq);
            // The search for ';' starts at the '&' itself, so any match lies past it and this
            // check only rules out -1.
            if (seq2 > seq) {
                int after = seq + 1;
                String ent = xml.substring(seq, seq2 + 1);
                int index = 0;
                while (index < entities.length) {
                    if (entities[index][0].equals(ent)) break;
                    index++;
                }
                if (index < entities.length) {
                    xml = new StringBuffer().append(xml.substring(0, seq)).append(entities[index][1]).append(xml.substring(seq2 + 1)).toString();
                    return decodeEntities(xml, after);
                }
                return decodeEntities(xml, after);
            }
        }
        return xml;
    }

    /**
     * Returns the text between the first '<element' and the first '</element>' in str, or "" when
     * either tag is missing. The open tag is matched by prefix, so '<Group' also matches
     * '<GroupID>', and attributes are skipped by starting after the next '>'. Example: for '<A
     * x="1">hi</A>' and A, startIdx is 0, textIdx 9 and stopIdx 11, giving 'hi'. A self-closing
     * element has no closing tag and gives "", and with nested same-name elements the first
     * closing tag ends the text.
     */
    private static String extractElement(String str, String element) {
        int stopIdx, startIdx, textIdx;

        stopIdx = str.indexOf(new StringBuffer().append("</").append(element).append(">").toString());
        startIdx = str.indexOf(new StringBuffer().append("<").append(element).toString());
        textIdx = str.indexOf(">", startIdx) + 1;

        if (startIdx == -1 || stopIdx == -1) return "";
        return str.substring(textIdx, stopIdx);
    }

    private final String getElement(String element) {
        return extractElement(super.url, element);
    }

    private final String getNestedElement(String parent, String element) {
        String caption = extractElement(super.url, parent);
        return extractElement(caption, element);
    }

    /**
     * Returns everything after the first '</element>' in str, or "" when there is none; used to
     * step a cursor past the element just read.
     */
    private static String afterElement(String str, String element) {
        int stopIdx = str.indexOf(new StringBuffer().append("</").append(element).append(">").toString());
        int textIdx = str.indexOf(">", stopIdx) + 1;
        if (stopIdx == -1) return "";
        return str.substring(textIdx);
    }

    /**
     * Reads the first element from the whole content, not from the cursor, and restarts the
     * cursor. With takeNext it goes past that element; otherwise it goes to the start of the
     * content, so the next cursor read returns the same element again.
     */
    private String takeElement(String element, boolean takeNext) {
        if (takeNext == true) this.remaining = afterElement(super.url, element);
        else this.remaining = super.url;
        return extractElement(super.url, element);
    }

    /**
     * With takeNext false the cursor stays put, so a following read sees the same block; this lets
     * several fields of one block be read before the last read advances.
     */
    private String readFromCursor(String element, boolean takeNext) {
        String last = extractElement(this.remaining, element);
        if (takeNext == true) this.remaining = afterElement(this.remaining, element);
        return last;
    }

    private final String takeNestedElement(String element, String child, boolean takeNext) {
        String caption = takeElement(element, takeNext);
        return extractElement(caption, child);
    }

    private final String peekNestedElement(String element, String child, boolean takeNext) {
        String caption = readFromCursor(element, takeNext);
        return extractElement(caption, child);
    }

    private final String takeNestedText(String element, String child, String nestedChild, boolean takeNext) {
        String caption = "";
        // Any exception from the reads is swallowed, and the result is then "".
        try {
            String nested = peekNestedElement(element, child, takeNext);
            caption = extractElement(nested, nestedChild);
        } catch (Exception e) {
        }
        return caption;
    }

    /**
     * Despite its name, returns the next transaction: the text after the first '</Transaction>' is
     * parsed as a new message when it holds another '<Transaction>'. The new message is given this
     * one's session ID. After the last transaction it returns null, so a batch can be walked by
     * calling it on each result in turn.
     */
    public final Element getParent() {
        TransactionMessage chunk = null;
        String xml = afterElement(super.title, "Transaction");
        if (xml != null && xml.indexOf("<Transaction>") != -1) {
            chunk = new TransactionMessage(xml);
            chunk.subtype = getValue();
        }
        return chunk;
    }

    /**
     * Stores Result/Code as property ST only when it is non-empty; it runs after the builder, for
     * every type.
     */
    private final void checkResultCode() {
        String code = getNestedElement("Result", "Code");
        if (!IconText.isEmpty(code))
            super.putProperty("ST", code);
    }

    /**
     * KA, DI and NO are stored even when the elements are absent, as empty strings.
     */
    private final void buildLoginResponse() {
        String tmp = getElement("KeepAliveTime");
        super.putProperty("KA", tmp);
        tmp = getElement("DigestSchema");
        super.putProperty("DI", tmp);
        tmp = getElement("Nonce");
        super.putProperty("NO", tmp);
    }

    /**
     * Builds a Vector of [key, value] pairs, starting with ['SC', list of modes], where the 1 bit
     * of config int 123 adds 'ST' and the 2 bit adds 'SS'; a value of 3 gives both and 0 gives
     * neither. Each STCP entry then adds ['TA', address] and ['TP', port].
     */
    private final void buildCapabilityResponse() {
        Vector capabilities = new Vector();
        Vector smsCaps = new Vector();
        Vector domainCaps = new Vector();
        smsCaps.addElement("SC");
        int cap = AppConfig.getInt((short) 123);
        if ((cap & 1) != 0) domainCaps.addElement("ST");
        if ((cap & 2) != 0) domainCaps.addElement("SS");
        smsCaps.addElement(domainCaps);
        capabilities.addElement(smsCaps);

        String domain = takeElement("SupportedCIRMethod", true);
        // Walks the SupportedCIRMethod elements until the first empty one. TCPAddress and TCPPort
        // are read from the whole content, so every STCP entry repeats the first address and port.
        while (domain.length() > 0) {
            if (domain.equals("STCP")) {
                Vector tcp = new Vector();
                Vector addr = new Vector();
                tcp.addElement("TA");
                tcp.addElement(getElement("TCPAddress"));
                addr.addElement("TP");
                addr.addElement(getElement("TCPPort"));
                capabilities.addElement(tcp);
                capabilities.addElement(addr);
            }
            domain = readFromCursor("SupportedCIRMethod", true);
        }
        super.putProperty("AP", capabilities);
    }

    /**
     * DC is set only when DefaultContactList is non-empty, while CL is always set, possibly to an
     * empty Vector; the walk stops at the first empty ContactList.
     */
    private final void buildContactList() {
        Vector contacts = new Vector();
        String value = getElement("DefaultContactList");
        String contact = takeElement("ContactList", true);
        if (!IconText.isEmpty(value)) super.putProperty("DC", value);
        while (!IconText.isEmpty(contact)) {
            contacts.addElement(contact);
            contact = readFromCursor("ContactList", true);
        }
        super.putProperty("CL", contacts);
    }

    /**
     * Collects [name, user] pairs. When any NickName tag is present, Name is read without
     * advancing and UserID with advancing, so both come from the same block; otherwise each UserID
     * serves as both name and user. The walk ends at the first empty user.
     */
    private final void buildNickNameList() {
        Vector names = new Vector(10);
        boolean hasNicks = super.url.indexOf("<NickName>") == -1 ? false : true;
        String user, name;
        if (hasNicks) {
            name = takeNestedElement("NickName", "Name", false);
            user = takeNestedElement("NickName", "UserID", true);
        } else {
            name = user = takeElement("UserID", true);
        }
        while (user.length() > 0) {
            Vector pair = new Vector(2);
            pair.addElement(name);
            pair.addElement(user);
            names.addElement(pair);
            if (hasNicks) {
                name = peekNestedElement("NickName", "Name", false);
                user = peekNestedElement("NickName", "UserID", true);
            } else {
                name = user = readFromCursor("UserID", true);
            }
        }
        super.putProperty("UN", names);
    }

    /**
     * Builds [userID, [['OS', status], ['UA', availability], ['CT', client type]]] entries. The
     * UserID read does not advance the cursor, and of the three value reads only the last one
     * advances, so all four values come from the same Presence block. The loop ends at the first
     * block without a UserID, or when no blocks remain.
     */
    private void buildPresenceList() {
        Vector presence = new Vector(10);
        String screenname = takeNestedElement("Presence", "UserID", false);
        while (screenname.length() > 0) {
            Vector pres = new Vector(3);
            for (int i = 0; i < 3; i++) {
                Vector info = new Vector(2);
                String value = null;
                String type = null;
                boolean last = i == 2;
                switch (i) {
                    case 0:
                        type = "OS";
                        value = takeNestedText("Presence", "OnlineStatus", "PresenceValue", last);
                        break;
                    case 1:
                        type = "UA";
                        value = takeNestedText("Presence", "UserAvailability", "PresenceValue", last);
                        // Availability is matched ignoring case and shortened to AV, DI or NA;
                        // other values are kept as read.
                        if (value.toUpperCase().equals("AVAILABLE")) value = "AV";
                        else if (value.toUpperCase().equals("DISCREET")) value = "DI";
                        else if (value.toUpperCase().equals("NOT_AVAILABLE")) value = "NA";
                        break;
                    case 2:
                        type = "CT";
                        value = takeNestedText("Presence", "ClientInfo", "ClientType", last);
                        // Client type is matched with exact case; unknown values, including ""
                        // from a failed read, are kept as they are.
                        if (value.equals("MOBILE_PHONE")) value = "MP";
                        else if (value.equals("COMPUTER")) value = "CO";
                        else if (value.equals("PDA")) value = "PD";
                        else if (value.equals("CLI")) value = "CL";
                }

                info.addElement(type);
                info.addElement(value);
                pres.addElement(info);
            }
            Vector entry = new Vector(2);
            entry.addElement(screenname);
            entry.addElement(pres);
            screenname = peekNestedElement("Presence", "UserID", false);
            presence.addElement(entry);
        }
        super.putProperty("PR", presence);
    }

    private void buildNewMessage() {
        String userid = getNestedElement("Sender", "UserID");
        // A sender without a UserID is stored as SN [SName, GroupID]; otherwise SE holds the user
        // ID.
        if (IconText.isEmpty(userid)) {
            Vector sn = new Vector(2);
            sn.addElement(getNestedElement("Sender", "SName"));
            sn.addElement(getNestedElement("Sender", "GroupID"));
            super.putProperty("SN", sn);
        } else
            super.putProperty("SE", userid);

        super.putProperty("ContentType", getNestedElement("MessageInfo", "ContentType"));
        super.putProperty("ContentEncoding", getNestedElement("MessageInfo", "ContentEncoding"));
        super.putProperty("ContentSize", getNestedElement("MessageInfo", "ContentSize"));
        String content = getElement("ContentData");
        // Only the content body is entity-decoded; the other fields keep their entities.
        super.putProperty("MC", decodeEntities(content, 0));
        super.putProperty("MI", getElement("MessageID"));
    }

    private void buildPresenceAuth() {
        super.putProperty("UI", getElement("UserID"));
    }

    private void buildInvite() {
        super.putProperty("II", getElement("InviteID"));
        // SN holds SName, GroupID and UserID from Sender, while UI keeps Sender's whole inner
        // text, nested tags included.
        Vector sn = new Vector(3);
        sn.addElement(getNestedElement("Sender", "SName"));
        sn.addElement(getNestedElement("Sender", "GroupID"));
        sn.addElement(getNestedElement("Sender", "UserID"));
        super.putProperty("SN", sn);
        super.putProperty("UI", getElement("Sender"));
        super.putProperty("GI", getElement("GroupID"));
        super.putProperty("AC", getElement("Acceptance"));
    }

    private void buildInviteUser() {
        Vector inviter = new Vector(2);
        // A non-empty Sender/Group makes SN [SName, GroupID]; otherwise SN is [UserID, ClientID],
        // read from the first User element.
        boolean isgroup = getNestedElement("Sender", "Group").length() > 0 ? true : false;
        if (isgroup) {
            inviter.addElement(getNestedElement("Sender", "SName"));
            inviter.addElement(getNestedElement("Sender", "GroupID"));
        } else {
            inviter.addElement(getNestedElement("User", "UserID"));
            inviter.addElement(getNestedElement("User", "ClientID"));
        }
        super.putProperty("SN", inviter);
        super.putProperty("GI", getElement("GroupID"));
        super.putProperty("IR", getElement("InviteNote"));
        super.putProperty("II", getElement("InviteID"));
        super.putProperty("IT", getElement("InviteType"));
    }

    private void buildLeaveGroup() {
        super.putProperty("GI", getElement("GroupID"));
    }

    private void buildGroupChange() {
        super.putProperty("GI", getElement("GroupID"));
        // Joined and left names both come from ScreenName blocks anywhere in the content. Each
        // list ends at the first empty SName.
        if (getElement("Joined").length() > 0) {
            Vector joined = new Vector(5);
            String screennames = takeNestedElement("ScreenName", "SName", true);
            while (screennames.length() > 0) {
                joined.addElement(screennames);
                screennames = peekNestedElement("ScreenName", "SName", true);
            }
            super.putProperty("JU", joined);
        } else {
            Vector left = new Vector(5);
            String screennames = takeNestedElement("ScreenName", "SName", true);
            while (screennames.length() > 0) {
                left.addElement(screennames);
                screennames = peekNestedElement("ScreenName", "SName", true);
            }
            super.putProperty("LU", left);
        }
    }

    private void buildJoinGroup() {
        // Collects SName values as JU until the first empty one; WT keeps the welcome text without
        // entity decoding.
        Vector joined = new Vector(5);
        String screennames = takeNestedElement("ScreenName", "SName", true);
        while (screennames.length() > 0) {
            joined.addElement(screennames);
            screennames = peekNestedElement("ScreenName", "SName", true);
        }
        super.putProperty("JU", joined);
        super.putProperty("WT", getNestedElement("WelcomeNote", "ContentData"));
    }

    private void buildSearchResult() {
        // SD, SF, CF and SX are stored as raw text; SR collects each UserID until the first empty
        // one.
        super.putProperty("SD", getElement("SearchID"));
        super.putProperty("SF", getElement("SearchFindings"));
        super.putProperty("CF", getElement("CompletionFlag"));
        super.putProperty("SX", getElement("SearchIndex"));
        Vector result = new Vector(10);
        String userid = takeElement("UserID", true);
        while (userid.length() > 0) {
            result.addElement(userid);
            userid = readFromCursor("UserID", true);
        }
        super.putProperty("SR", result);
    }

    private void buildBlockedList() {
        // Same walk as for search results, over the UserID elements, with the result stored as BL.
        Vector blocked = new Vector(10);
        String userid = takeElement("UserID", true);
        while (userid.length() > 0) {
            blocked.addElement(userid);
            userid = readFromCursor("UserID", true);
        }
        super.putProperty("BL", blocked);
    }
}
