/*
 * Parses one server transaction from XML text by plain string search: the constructor takes the
 * first tag name inside TransactionContent, maps it to a two-letter typeCode, and stores extracted
 * fields through putProperty, mostly as strings or Vectors of [key, value] pairs. Repeated
 * elements are walked with the shared cursor string: readElementText starts a scan, and each
 * peekNextElementText call reads the next element from cursor and, when asked, moves cursor past
 * that element's closing tag. The transaction id and session id are read lazily and cached. copy
 * builds a new object from a transaction that follows this one in the same text.
 */
package unnamed;

import java.util.Vector;

public final class ServerTransaction extends ParsedDocument {

    /**
     * Unscanned remainder for the repeated-element loops; readElementText or a direct assignment
     * sets it and peekNextElementText reads and advances it, so each loop must reset it before it
     * starts.
     */
    private String cursor = null;

    public ServerTransaction(String data) {
        super(data, (short) 1);

        // Get the type of transaction

        alternateName = getElementText(name, "TransactionContent");
        // The kind is the text between the first '<' and the first '>' of the content; for
        // "<Disconnect/>" this is "Disconnect/", which the slash replacement turns into
        // "Disconnect " before firstWord splits on the space.
        int startIndex = alternateName.indexOf(">");
        int endIndex = alternateName.indexOf("<") + 1;
        String s = alternateName.substring(endIndex, startIndex);
        s = s.replace('/', ' ');
        String firstWord = ChatTextUtil.firstWord(s, ' ');
        // A kind matching none of these branches leaves typeCode unchanged here.
        if (firstWord.equals("CancelAuth-Request")) {
            typeCode = "CR";
        } else if (firstWord.equals("CancelInvite-Request")) {
            typeCode = "CI";
        } else if (firstWord.equals("CancelInviteUser-Request")) {
            typeCode = "CU";
        } else if (firstWord.equals("ClientCapability-Response")) {
            String methodName;
            // c collects [key, value] Vectors: first ["SC", [transport codes]], then one ["TA",
            // address] and one ["TP", port] Vector for each STCP method.
            Vector c = new Vector();
            Vector t1, t2;
            Vector sC = new Vector();
            sC.addElement("SC");
            Vector st = new Vector();
            // Bit 1 of this setting adds "ST" and bit 2 adds "SS"; for example 3 yields ["ST",
            // "SS"] and 0 an empty list.
            int transport = Config.getInt((short) 121);
            if ((transport & 1) != 0) {
                st.addElement("ST");
            }
            if ((transport & 2) != 0) {
                st.addElement("SS");
            }
            sC.addElement(st);
            c.addElement(sC);
            // Loops over SupportedCIRMethod elements until one has empty text or none remain;
            // TCPAddress and TCPPort are looked up in the whole content, so every STCP entry adds
            // the first address and port found.
            methodName = readElementText("SupportedCIRMethod", true);
            while (methodName.length() > 0) {
                if (methodName.equals("STCP")) {
                    t1 = new Vector();
                    t1.addElement("TA");
                    t1.addElement(getChildText("TCPAddress"));
                    t2 = new Vector();
                    t2.addElement("TP");
                    t2.addElement(getChildText("TCPPort"));
                    c.addElement(t1);
                    c.addElement(t2);
                }
                methodName = peekNextElementText("SupportedCIRMethod", true);
            }
            putProperty("AP", c);
            typeCode = "PC";

        } else if (firstWord.equals("CreateList-Response")) {
            typeCode = "LC";
        } else if (firstWord.equals("DeliveryReport-Request")) {
            typeCode = "DR";
        } else if (firstWord.equals("Disconnect")) {
            typeCode = "DI";
        } else if (firstWord.equals("GetAttributeList-Response")) {
            typeCode = "AG";
        } else if (firstWord.equals("GetBlockedList-Response")) {
            addBlockedUsers();
            typeCode = "BG";
        } else if (firstWord.equals("GetGroupMembers-Response")) {
            typeCode = "MG";
        } else if (firstWord.equals("GetGroupProps-Response")) {
            typeCode = "RG";
        } else if (firstWord.equals("GetList-Response")) {
            addContactList();
            typeCode = "LG";
        } else if (firstWord.equals("GetMessageList-Response")) {
            typeCode = "RM";
        } else if (firstWord.equals("GetMessage-Response")) {
            typeCode = "MX";
        } else if (firstWord.equals("GetPresence-Response")) {
            addPresenceList();
            typeCode = "PG";
        } else if (firstWord.equals("GetSPInfo-Response")) {
            typeCode = "SG";
        } else if (firstWord.equals("GetWatcherList-Response")) {
            typeCode = "WG";
        } else if (firstWord.equals("GroupChangeNotice")) {
            addGroupChange();
            typeCode = "GG";
        } else if (firstWord.equals("Invite-Response")) {
            // SN holds the sender's [SName, GroupID, UserID], any of which may be empty, while UI
            // stores the whole inner markup of Sender rather than a single id.
            Vector c = new Vector(3);
            putProperty("II", (Object) getChildText("InviteID"));
            c.addElement(getNestedText("Sender", "SName"));
            c.addElement(getNestedText("Sender", "GroupID"));
            c.addElement(getNestedText("Sender", "UserID"));
            putProperty("SN", c);
            putProperty("UI", (Object) getChildText("Sender"));
            putProperty("GI", (Object) getChildText("GroupID"));
            putProperty("AC", (Object) getChildText("Acceptance"));
            typeCode = "RI";
        } else if (firstWord.equals("InviteUser-Request")) {
            Vector c = new Vector(2);
            boolean groupInvite;
            // Non-empty Group text inside Sender marks a group invite; SN is then [SName, GroupID]
            // from Sender, otherwise [UserID, ClientID] from User.
            String senderVal = getNestedText("Sender", "Group");
            groupInvite = senderVal.length() > 0;
            if (groupInvite) {
                // A group user is inviting a user
                c.addElement(getNestedText("Sender", "SName"));
                c.addElement(getNestedText("Sender", "GroupID"));
            } else {
                // A single user is inviting a user
                c.addElement(getNestedText("User", "UserID"));
                c.addElement(getNestedText("User", "ClientID"));
            }
            putProperty("SN", c);
            putProperty("GI", (Object) getChildText("GroupID"));
            putProperty("IR", (Object) getChildText("InviteNote"));
            putProperty("II", (Object) getChildText("InviteID"));
            putProperty("IT", (Object) getChildText("InviteType"));
            typeCode = "IU";
        } else if (firstWord.equals("JoinGroup-Response")) {
            addJoinedUsers();
            typeCode = "GJ";
        } else if (firstWord.equals("KeepAlive-Response")) {
            typeCode = "AK";
        } else if (firstWord.equals("LeaveGroup-Response")) {
            putProperty("GI", (Object) getChildText("GroupID"));
            typeCode = "UL";
        } else if (firstWord.equals("ListManage-Response")) {
            addUserNicknames();
            typeCode = "ML";
        } else if (firstWord.equals("Login-Response")) {
            // Values are stored as raw text; an absent element yields an empty string rather than
            // no property.
            putProperty("KA", (Object) getChildText("KeepAliveTime"));
            putProperty("DI", (Object) getChildText("DigestSchema"));
            putProperty("NO", (Object) getChildText("Nonce"));
            typeCode = "RL";
        } else if (firstWord.equals("Logout-Request")) {
            typeCode = "OR";
        } else if (firstWord.equals("NewMessage")) {
            // A non-empty sender UserID is stored alone as SE; otherwise the group sender is
            // stored as SN [SName, GroupID], so one of the two keys is set per message.
            String macSN = getNestedText("Sender", "UserID");
            if (ChatTextUtil.isEmpty(macSN)) {
                Vector c = new Vector(2);
                c.addElement(getNestedText("Sender", "SName"));
                c.addElement(getNestedText("Sender", "GroupID"));
                putProperty("SN", c);
            } else {
                putProperty("SE", (Object) macSN);
            }
            // Content metadata is copied as text; ContentSize is not parsed as a number here.
            putProperty("ContentType", (Object) getNestedText("MessageInfo", "ContentType"));
            putProperty("ContentEncoding", (Object) getNestedText("MessageInfo", "ContentEncoding"));
            putProperty("ContentSize", (Object) getNestedText("MessageInfo", "ContentSize"));
            String contentData = getChildText("ContentData");
            // Entities are decoded once, after extraction, so "&amp;lt;" becomes "&lt;" and is not
            // decoded again.
            contentData = decodeEntities(contentData, 0);
            putProperty("MC", (Object) contentData);
            putProperty("MI", (Object) getChildText("MessageID"));
            typeCode = "NM";
        } else if (firstWord.equals("PresenceAuth-Request")) {
            putProperty("UI", (Object) getChildText("UserID"));
            typeCode = "PR";
        } else if (firstWord.equals("PresenceNotification-Request")) {
            addPresenceList();
            typeCode = "PN";
        } else if (firstWord.equals("RejectList-Response")) {
            typeCode = "ER";
        } else if (firstWord.equals("Search-Response")) {
            addSearchResults();
            typeCode = "RS";
        } else if (firstWord.equals("SendMessage-Response")) {
            typeCode = "MS";
        } else if (firstWord.equals("Service-Response")) {
            typeCode = "QS";
        } else if (firstWord.equals("Status")) {
            typeCode = "ST";
        } else if (firstWord.equals("SubscribeGroupNotice-Response")) {
            typeCode = "US";
        } // end transaction kinds

        String t = getElementText(name, "ExtBlock");
        if (!ChatTextUtil.isEmpty(t)) {
            if (typeCode.equals("PG") ||
                    typeCode.equals("PN")) {
                // Get Extended status.
            } else if (typeCode.equals("PC")) {
                // Get Capabilities
            } else if (typeCode.equals("RL")) {
                // Get Features and time
            }
        }
        // Poll text equal to "T" in any case sets unsaved; other values leave it as it was.
        t = getElementText(name, "Poll");
        if (!ChatTextUtil.isEmpty(t)) {
            if (t.toUpperCase().equals("T")) {
                unsaved = true;
            }
        }
        // A Result Code is stored under ST for any transaction kind, but only when it is
        // non-empty.
        t = getNestedText("Result", "Code");
        if (!ChatTextUtil.isEmpty(t)) {
            putProperty("ST", (Object) t);
        }
    }

    /**
     * Reads TransactionID from the TransactionDescriptor in name on the first call and caches it;
     * a missing id is cached as an empty string, so the lookup is not repeated.
     */
    public final String getKind() {
        if (transactionId == null) {
            String descriptor = getElementText(name, "TransactionDescriptor");
            transactionId = getElementText(descriptor, "TransactionID");
        }
        return transactionId;
    }

    /**
     * Same lazy caching for the SessionID in name; copy sets label3 directly so the new object
     * skips this lookup.
     */
    public final String getPath() {
        if (label3 == null) {
            label3 = getElementText(name, "SessionID");
        }
        return label3;
    }

    public final void save() {
    } // Nothing to save at ServerTransaction level

    // Replaces the XML character entities found from beginIndex onward
    private static String decodeEntities(String s, int beginIndex) {
        // Only these five named entities are decoded; numeric forms such as "&#60;" are left
        // unchanged.
        String[][] entityArray =
                {
                        {"&lt;", "<"},
                        {"&gt;", ">"},
                        {"&amp;", "&"},
                        {"&quot;", "\""},
                        {"&apos;", "'"}
                };
        // Each call handles one ampersand and recurses from just past it, so "&amp;lt;" becomes
        // "&lt;" and stays so, since the scan resumes after the inserted '&'.
        int amp = s.indexOf("&", beginIndex);
        // Recursion goes one level deeper for each ampersand processed.
        if (amp > -1) {
            // If no ';' follows the '&', recursion stops and the rest stays encoded; for example
            // "&lt;a&b" becomes "<a&b" and returns there.
            int semi = s.indexOf(";", amp);
            int newIndex = amp + 1;
            if (semi > amp) {
                // The candidate runs from '&' to the first ';' after it, so "& x &gt;" is first
                // tried as one unknown entity, then the scan resumes at the next '&' and still
                // decodes "&gt;".
                String entity = s.substring(amp, semi + 1);
                int i;
                for (i = 0; ((i < entityArray.length) && (!entityArray[i][0].equals(entity))); i++) {
                }
                // An unknown entity such as "&nbsp;" is left in place, and decoding goes on with
                // later ampersands.
                if (i < entityArray.length) // Found entity
                {
                    // For "a&lt;b": amp is 1, semi is 4, and the result is "a" + "<" + "b" =
                    // "a<b".
                    s = new StringBuffer().append(s.substring(0, amp)).append(entityArray[i][1]).append(s.substring(semi + 1)).toString();
                    return decodeEntities(s, newIndex);
                }
                return decodeEntities(s, newIndex);
            }
        }
        return s;
    }

    /**
     * Finds the first closing tag and the first opening-tag prefix independently, then returns the
     * text between the first '>' after the opening tag and the closing tag; for "<A x='1'>hi</A>"
     * with kind "A" this is "hi". If either tag is absent the result is "", which every scanning
     * loop treats as the end of its list.
     */
    private static String getElementText(final String parent, final String kind) {
        String endTag = new StringBuffer().append("</").append(kind).append(">").toString();
        String startTag = new StringBuffer().append("<").append(kind).toString();
        int endIndex = parent.indexOf(endTag);
        int startIndex = parent.indexOf(startTag);
        int contentStart = parent.indexOf(">", startIndex) + 1;
        if ((startIndex == -1) || (endIndex == -1)) {
            return "";
        }
        return parent.substring(contentStart, endIndex);
    }

    //Convenience methods
    private final String getChildText(final String parent) {
        return getElementText(alternateName, parent);
    }

    /**
     * Two-level lookup: the first parent element anywhere in the content, then the first child
     * inside it; an absent parent gives "" and so an empty result.
     */
    private final String getNestedText(final String parent, final String child) {
        return getElementText(getElementText(alternateName, parent), child);
    }

    // Returns the text following the first closing tag of the given kind
    private static String skipElement(final String parent, final String kind) {
        String tag = new StringBuffer().append("</").append(kind).append(">").toString();
        int endIndex = parent.indexOf(tag);
        int afterTag = parent.indexOf(">", endIndex) + 1;
        // A missing closing tag yields "", which empties the cursor and ends any scan that uses
        // it.
        if (endIndex == -1) {
            return "";
        }
        return parent.substring(afterTag);
    }

    /**
     * Starts a scan by returning the first element of this kind in the whole content; with pathEnd
     * true cursor moves past its closing tag so peeks continue at the second element, with false
     * cursor is the whole content so peeks read the first element again.
     */
    private String readElementText(final String path, boolean pathEnd) {
        if (pathEnd) {
            cursor = skipElement(alternateName, path);
        } else {
            cursor = alternateName;
        }
        return getElementText(alternateName, path);
    }

    /**
     * With pathEnd false the cursor stays put, letting several fields of one element be read
     * before a final call with true moves past it.
     */
    private String peekNextElementText(final String path, boolean pathEnd) {
        final String v = getElementText(cursor, path);
        if (pathEnd) {
            cursor = skipElement(cursor, path);
        }
        return v;
    }

    /**
     * Starts a scan on parent and returns one child of its first occurrence, positioning cursor as
     * readElementText does.
     */
    private final String readNestedText(final String parent, final String child, boolean pathEnd) {
        return getElementText(readElementText(parent, pathEnd), child);
    }

    /**
     * Same as readNestedText but reads the parent from cursor instead of restarting.
     */
    private final String peekNestedText(final String parent, final String child, boolean pathEnd) {
        return getElementText(peekNextElementText(parent, pathEnd), child);
    }

    /**
     * Reads t3 inside t2 inside the next t1 at cursor, advancing past t1 when pathEnd is true; any
     * exception becomes an empty string.
     */
    private final String readDeepText(final String t1, final String t2, final String t3, boolean pathEnd) {
        String temp = "";
        try {
            temp = getElementText(peekNestedText(t1, t2, pathEnd), t3);
        }
        catch (Exception ignored) {
        }
        return temp;
    }

    /**
     * Builds a transaction from the text after the first closing Transaction tag, but only when
     * that text contains another "<Transaction>"; otherwise returns null. Setting label3 gives the
     * copy this object's session id instead of a search in its own text.
     */
    public final ParsedDocument copy() {
        ServerTransaction e = null;
        String s = skipElement(name, "Transaction");
        if ((s != null) && (s.indexOf("<Transaction>") != -1)) {
            e = new ServerTransaction(s);
            e.label3 = getPath();
        }
        return e;
    }

    /**
     * Stores DC only when a default list name is present, and CL always, as every ContactList text
     * in order, empty when none; the scan ends at the first empty ContactList element.
     */
    private final void addContactList() {
        Vector c = new Vector();
        final String defaultListName = getChildText("DefaultContactList");
        String name = readElementText("ContactList", true);
        if (!ChatTextUtil.isEmpty(defaultListName)) {
            putProperty("DC", (Object) defaultListName);
        }
        while (!ChatTextUtil.isEmpty(name)) {
            c.addElement(name);
            name = peekNextElementText("ContactList", true);
        }
        putProperty("CL", c);
    }

    /**
     * Builds UN as a Vector of [name, userId] Vectors; if any "<NickName>" tag appears each pair
     * comes from one NickName element, otherwise each UserID serves as both name and id.
     */
    private final void addUserNicknames() {
        Vector c = new Vector(10);
        Vector user;
        boolean hasNickname = alternateName.indexOf("<NickName>") != -1;
        String curName = null;
        String curUN = null;
        if (hasNickname) {
            // Name is read with pathEnd false so cursor stays on this NickName, and the UserID
            // read then advances past it; swapping the two calls would take the Name from the
            // wrong element.
            curName = readNestedText("NickName", "Name", false);
            curUN = readNestedText("NickName", "UserID", true);
        } else {
            curName = readElementText("UserID", true);
            curUN = curName;
        }
        // The loop ends at the first empty UserID, including one inside a NickName that has only a
        // Name.
        while (curUN.length() > 0) {
            user = new Vector(2);
            user.addElement(curName);
            user.addElement(curUN);
            c.addElement(user);
            if (hasNickname) {
                curName = peekNestedText("NickName", "Name", false);
                curUN = peekNestedText("NickName", "UserID", true);
            } else {
                curUN = peekNextElementText("UserID", true);
                curName = curUN;
            }
        }
        putProperty("UN", c);
    }

    /**
     * Builds PR as a Vector of [UserID, status] entries, where status holds [key, value] Vectors
     * for OS, UA, CT and, in mode one, ST; only the last field read uses pathEnd true, so all
     * fields come from the same Presence element before cursor moves on.
     */
    private void addPresenceList() {
        Vector c = new Vector(10);
        Vector user;
        Vector status;
        // Starting with pathEnd false leaves cursor on the whole content, so the first Presence is
        // read again for its fields.
        String UserID = readNestedText("Presence", "UserID", false);
        while (UserID.length() > 0) {
            user = null;
            status = null;
            // The status text entry is only read in mode one
            int sSize = 3;
            if (Config.isModeOne()) {
                sSize++;
            }

            status = new Vector(sSize);
            for (int i = 0; i < sSize; i++) {
                Vector temp = new Vector(2);
                boolean pathEnd = (i == (sSize - 1));
                switch (i) {
                    case 0: {
                        String get = "OS";
                        String return_me = "OnlineStatus";
                        String encode = "PresenceValue";
                        temp.addElement(get);
                        temp.addElement(readDeepText("Presence", return_me, encode, pathEnd));
                        status.addElement(temp);
                    }
                    break;
                    case 1: {
                        String return_me = "UserAvailability";
                        temp = new Vector(2);
                        temp.addElement("UA");
                        String s = readDeepText("Presence", return_me, "PresenceValue", pathEnd);
                        // Availability words match in any case and are shortened, so "available"
                        // becomes "AV"; any other value is kept as sent.
                        if (s.toUpperCase().equals("AVAILABLE")) {
                            s = "AV";
                        } else if (s.toUpperCase().equals("DISCREET")) {
                            s = "DI";
                        } else if (s.toUpperCase().equals("NOT_AVAILABLE")) {
                            s = "NA";
                        }
                        temp.addElement(s);
                        status.addElement(temp);
                    }
                    break;
                    case 2: {
                        String return_me = "ClientInfo";
                        temp = new Vector(2);
                        temp.addElement("CT");
                        String s = readDeepText("Presence", return_me, "ClientType", pathEnd);
                        // Client types match exactly, case included, so "PDA" becomes "PD" while
                        // "pda" stays "pda".
                        if (s.equals("MOBILE_PHONE")) {
                            s = "MP";
                        } else if (s.equals("COMPUTER")) {
                            s = "CO";
                        } else if (s.equals("PDA")) {
                            s = "PD";
                        } else if (s.equals("CLI")) {
                            s = "CL";
                        }
                        temp.addElement(s);
                        status.addElement(temp);
                    }
                    break;
                    case 3: {
                        String return_me = "StatusText";
                        String encode = "PresenceValue";
                        temp = new Vector(2);
                        temp.addElement("ST");
                        temp.addElement(readDeepText("Presence", return_me, encode, pathEnd));
                        status.addElement(temp);
                    }
                    break;
                }
            }
            user = new Vector(2);                               // contact has:
            user.addElement(UserID);                          // an ID
            user.addElement(status);                          // a <status> value
            // Read after the last field advanced cursor, so this is the next Presence's UserID; an
            // empty value ends the loop.
            UserID = peekNestedText("Presence", "UserID", false);
            c.addElement(user);
        }
        putProperty("PR", c);
    }

    /**
     * Stores GI, then JU when a Joined element has text or LU otherwise, so only one of the two
     * lists is set.
     */
    private void addGroupChange() {
        putProperty("GI", (Object) getChildText("GroupID"));
        if (getChildText("Joined").length() > 0) {
            Vector joined = new Vector(5);
            // The ScreenName scan covers the whole content, not only the Joined element.
            String sName = readNestedText("ScreenName", "SName", true);
            while (sName.length() > 0) {
                joined.addElement(sName);
                sName = peekNestedText("ScreenName", "SName", true);
            }
            putProperty("JU", joined);
            return;
        }
        Vector left = new Vector(5);
        // For departures cursor is set to the Left element's text and each SName inside it is
        // collected; an absent Left gives an empty LU.
        cursor = getChildText("Left");
        String sName = peekNextElementText("SName", true);
        while (sName.length() > 0) {
            left.addElement(sName);
            sName = peekNextElementText("SName", true);
        }
        putProperty("LU", left);
    }

    /**
     * JU lists each ScreenName's SName across the content; WT is the welcome note's ContentData,
     * empty if absent.
     */
    private void addJoinedUsers() {
        Vector joined = new Vector(5);
        String sName = readNestedText("ScreenName", "SName", true);
        while (sName.length() > 0) {
            joined.addElement(sName);
            sName = peekNestedText("ScreenName", "SName", true);
        }
        putProperty("JU", joined);
        putProperty("WT", (Object) getNestedText("WelcomeNote", "ContentData"));
    }

    /**
     * Search metadata is stored as raw text; SR lists UserID texts in order, stopping at the first
     * empty one.
     */
    private void addSearchResults() {
        putProperty("SD", (Object) getChildText("SearchID"));
        putProperty("SF", (Object) getChildText("SearchFindings"));
        putProperty("CF", (Object) getChildText("CompletionFlag"));
        putProperty("SX", (Object) getChildText("SearchIndex"));
        Vector found = new Vector(10);
        String curUN = readElementText("UserID", true);
        while (curUN.length() > 0) {
            found.addElement(curUN);
            curUN = peekNextElementText("UserID", true);
        }
        putProperty("SR", found);
    }

    /**
     * BL lists UserID texts in order; the scan stops at the first empty UserID or when none
     * remain.
     */
    private void addBlockedUsers() {
        Vector blocked = new Vector(10);
        String curUN = readElementText("UserID", true);
        while (curUN.length() > 0) {
            blocked.addElement(curUN);
            curUN = peekNextElementText("UserID", true);
        }
        putProperty("BL", blocked);
    }
}
