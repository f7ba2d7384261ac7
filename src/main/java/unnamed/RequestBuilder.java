/*
 * Builds protocol request messages as byte arrays: each is the "WV11" prefix, a two-letter command
 * code, a target, then space-separated KEY=value fields, turned into bytes by Config.toBytes. Most
 * methods start from buildHeaderFor, which puts endpoint and " SI=" plus sessionToken after the
 * code; encodeText, encodeForm and encodeToken write their own header, and encodeLink puts a
 * caller-given value where endpoint normally goes. Values that may hold user text pass through
 * escapeValue, and user addresses through toWvAddress, which lowercases and adds the "wv:" prefix.
 * isAdvancedClient decides between fuller and plainer field sets.
 */
package unnamed;

public final class RequestBuilder extends ApiRequest {

    public RequestBuilder(String serverName) {
        super(serverName);
    }

    /**
     * No separator goes between cmd and to: cmd "GL", to "srv" and token "abc" give "WV11GLsrv
     * SI=abc".
     */
    private final StringBuffer buildHeader(String cmd, String to) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("WV11");
        buffer.append(cmd);
        buffer.append(to);
        buffer.append(" SI=");
        buffer.append(sessionToken);

        return buffer;
    }

    private final StringBuffer buildHeaderFor(String cmd) {
        return buildHeader(cmd, endpoint);
    }

    private final byte[] encode(StringBuffer query) {
        return Config.toBytes(query.toString());
    }

    /**
     * Uses command code ST with tl in the target slot, and always ends with the fixed field
     * ST=200.
     */
    public final byte[] encodeText(String tl) {
        StringBuffer sb = new StringBuffer();

        sb.append("WV11");
        sb.append("ST");
        sb.append(tl);
        sb.append(" SI=");
        sb.append(sessionToken);
        sb.append(" ST=200");

        return encode(sb);
    }

    /**
     * Login request: the user id is lowercased, prefixed and escaped, the password escaped, while
     * SH, DB and TL are written raw and left out only when equal to the empty string, so a null
     * for any of them throws NullPointerException at equals.
     */
    public final byte[] encodeForm(String login, String password, String shortName, String database, String title) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("WV11");
        buffer.append("LR");
        buffer.append(endpoint);
        buffer.append(" UI=");
        buffer.append(escapeValue(toWvAddress(login)));
        buffer.append(" CI=");
        buffer.append(Config.getString((short) 125));
        buffer.append(" PW=");
        buffer.append(escapeValue(password));
        if (!shortName.equals("")) {
            buffer.append(" SH=");
            buffer.append(shortName);
        }
        if (!database.equals("")) {
            buffer.append(" DB=");
            buffer.append(database);
        }
        buffer.append(" SC=");
        buffer.append("123467"); // parameters
        if (!title.equals("")) {
            buffer.append(" TL=");
            buffer.append(title);
        }

        return encode(buffer);
    }

    /**
     * The EB capability field is added only when nickListSupport is true; otherwise the message is
     * the bare OR header.
     */
    public final byte[] encodeFlag(boolean nickListSupport) {
        StringBuffer sb = buildHeaderFor("OR");

        // checking capabilities
        if (nickListSupport) {
            sb.append(" EB=(aol/1.2,NL=0)");
        }

        return encode(sb);
    }

    /**
     * AC carries the answer as a single letter, T for true and F for false.
     */
    public final byte[] encodeTextFlag(String wvId, boolean answer) {
        StringBuffer sb = buildHeaderFor("RP");
        sb.append(" UI=");
        sb.append(escapeValue(toWvAddress(wvId)));
        sb.append(" AC=");
        if (answer) {
            sb.append("T");
        } else {
            sb.append("F");
        }

        return encode(sb);
    }

    public final byte[] encodeEmpty() {
        StringBuffer sb = buildHeaderFor("GL");
        return encode(sb);
    }

    public final byte[] encodeKey(String TL) {
        StringBuffer sb = buildHeaderFor("KA");

        sb.append(" TL=");
        sb.append(TL);

        return encode(sb);
    }

    /**
     * The parameter shadows the sessionToken field, so SI here comes from the argument, not from
     * the stored token.
     */
    public final byte[] encodeToken(String sessionToken) {
        StringBuffer sb = new StringBuffer();
        sb.append("WV11");
        sb.append("PO");
        sb.append(endpoint);
        sb.append(" SI=");
        sb.append(sessionToken);

        return encode(sb);
    }

    public final byte[] encodeSession() {
        // Appending SQ command
        StringBuffer sb = buildHeaderFor("SQ");
        sb.append(" CI=");
        sb.append(Config.getString((short) 125));
        sb.append(" RF=(WV,(FF,IF,PF,GE))");
        sb.append(" AR=F");

        return encode(sb);
    }

    /**
     * CI is added only for a non-null, non-empty client id; CA depends on sub mode 1 or 2, and
     * with neither mode no CA field is written.
     */
    public final byte[] encodeStatus() {
        StringBuffer sb = buildHeaderFor("CP");

        String clientID = Config.getString((short) 125);
        if (clientID != null && clientID.length() > 0) {
            sb.append(" CI=");
            sb.append(clientID);
        }

        // set connection data
        if (Config.isSubMode1()) {
            sb.append(" CA=((CT,MP),(SC,SS))");
        } else if (Config.isSubMode2()) {
            sb.append(" CA=((CT,MP),(SC,ST))");
        }

        return encode(sb);
    }

    /**
     * CL gets the "wv:" prefix but keeps its case. An empty command sends only CL; "AddNickList"
     * adds AN=((alias,mail)), and any other non-empty command adds RN=(mail); for example alias
     * "Bob" and id "Bob@x" give AN=((Bob,wv:bob@x)).
     */
    public final byte[] encodeCredentials(String command, String list, String alias, String wvId) {
        StringBuffer sb = buildHeaderFor("LM");

        sb.append(" CL=");
        sb.append(escapeValue(ensureWvPrefix(list)));

        if (!command.equals("")) {
            String mail = toWvAddress(wvId);

            sb.append(" ");
            if (command.equals("AddNickList")) {
                sb.append("AN");
                sb.append("=((");
                sb.append(escapeValue(alias));
                sb.append(",");
                sb.append(escapeValue(mail));
                sb.append("))");

            } else {
                sb.append("RN");
                sb.append("=(");
                sb.append(escapeValue(mail));
                sb.append(")");
            }
        }

        return encode(sb);
    }

    /**
     * The UV list is assembled from optional CF, CC, UA and AI parts joined by commas. Tracing a
     * plain client with UA "AV" and empty AI gives " UV=((UA,AV))"; with UA and AI both empty and
     * no advanced parts it gives " UV=()".
     */
    public final byte[] encodeOptions(String userId, String UA, String AI, String CO,
                                          boolean containsClientInfo, boolean advanced, boolean legacyProtocol) {
        StringBuffer sb = buildHeaderFor("UP");
        sb.append(" UV=(");

        if (isAdvancedClient()) {
            if (containsClientInfo) {
                sb.append("(CF,((CT,MP),(DM,\"Example Messenger\"),(CP,\"Example Messenger\"),(CV,\"");

                // An empty version setting falls back to "3.0".
                String ver = Config.getString((short) 24);
                if (Config.isEmpty(ver)) {
                    sb.append("3.0");
                } else {
                    sb.append(ver);
                }
                sb.append("\")))"); // CF part

                // If another part follows (advanced capabilities (CC), UA or AI)
                if (advanced || !Config.isEmpty(UA) || !Config.isEmpty(AI)) sb.append(",");
            }

            // checking capabilities
            if (advanced) {
                // SA TAG
                sb.append("(CC,(CM,(((CA,IM),(SA,");
                // legacyProtocol picks the SA value: OP when true, CS otherwise.
                if (legacyProtocol) {
                    sb.append("OP");
                } else {
                    sb.append("CS");
                }
                sb.append(")))))"); // CC part

                if (!Config.isEmpty(UA) || !Config.isEmpty(AI)) {
                    sb.append(",");
                }
            }

        } // advanced part

        if (!Config.isEmpty(UA)) {
            sb.append("(UA,");
            // Each branch assigns the value UA already holds, so UA is appended exactly as given.
            if (UA.equals("AV")) {
                UA = "AV";
            } else if (UA.equals("DI")) {
                UA = "DI";
            } else if (UA.equals("NA")) {
                UA = "NA";
            }
            sb.append(UA);

            // ")," leaves the UV list open for the AI part; "))" closes both the UA pair and the
            // UV list.
            if (!Config.isEmpty(AI)) {
                sb.append("),");
            } else {
                sb.append("))");
            }
        }

        if (!Config.isEmpty(AI)) {
            sb.append("(AI,");
            sb.append(escapeValue(AI));
            sb.append("))");
        } else if (Config.isEmpty(UA)) {
            sb.append(")");
        }

        return encode(sb);
    }

    /**
     * UI is used when wvId is non-empty, otherwise CL from listId; PS=(OS,UA) is appended whatever
     * isAdvancedClient returns.
     */
    public final byte[] encodePair(String wvId, String listId) {
        StringBuffer sb = buildHeaderFor("SB");

        if (!Config.isEmpty(wvId)) {
            sb.append(" UI=");
            sb.append(escapeValue(toWvAddress(wvId)));
        } else {
            sb.append(" CL=");
            sb.append(escapeValue(ensureWvPrefix(listId)));
        }

        if (isAdvancedClient()) {
            sb.append(" PS=(OS,UA)");
        } else {
            sb.append(" PS=(OS,UA)");
        }

        return encode(sb);
    }

    public final byte[] encodeSigned(String wvId, String listId) {
        StringBuffer sb = buildHeaderFor("PS");

        if (!Config.isEmpty(wvId)) {
            sb.append(" UI=");
            sb.append(escapeValue(toWvAddress(wvId)));
        } else {
            sb.append(" CL=");
            sb.append(escapeValue(ensureWvPrefix(listId)));
        }

        return encode(sb);
    }

    /**
     * Unlike encodePair, wvId is checked for null directly. CF joins the PS list only for an
     * advanced client with setting 30 non-zero.
     */
    public final byte[] encodeRecord(String wvId, String listId) {
        StringBuffer sb = buildHeaderFor("GP");

        if (wvId != null && wvId.length() > 0) {
            sb.append(" UI=");
            sb.append(escapeValue(toWvAddress(wvId)));
        } else {
            sb.append(" CL=");
            sb.append(escapeValue(ensureWvPrefix(listId)));
        }

        if (!isAdvancedClient() || Config.getInt((short) 30) == 0) {
            sb.append(" PS=(OS,UA)");
        } else {
            sb.append(" PS=(OS,UA,CF)"); // including CF field
        }

        return encode(sb);
    }

    /**
     * SE is written only when uin is non-null and setting 106 is zero. A slash in dest selects GI
     * instead of UI, so "grp/room" becomes GI=wv:grp/room.
     */
    public final byte[] encodeTriple(String uin, String dest, String msg) {
        StringBuffer sb = buildHeaderFor("SM");

        if (uin != null && Config.getInt((short) 106) == 0) {
            sb.append(" SE=");
            sb.append(escapeValue(toWvAddress(uin)));
        }

        sb.append(" DE=F");
        if (dest.indexOf('/') != -1) {
            sb.append(" GI=");
        } else {
            sb.append(" UI=");
        }

        sb.append(escapeValue(toWvAddress(dest)));
        sb.append(" MC=");
        sb.append(escapeValue(msg));

        return encode(sb);
    }

    public final byte[] encodeDefault() {
        StringBuffer sb = buildHeaderFor("GB");
        return encode(sb);
    }

    /**
     * insert selects BL, otherwise UU; the flags BU=T GU=F are always sent.
     */
    public final byte[] encodeToggle(boolean isIgnore, boolean insert, String uin) {
        StringBuffer sb = buildHeaderFor("BE");

        if (insert) {
            sb.append(" BL=");
        } else {
            sb.append(" UU=");
        }
        sb.append(escapeValue(toWvAddress(uin)));
        sb.append(" BU=T GU=F");

        return encode(sb);
    }

    /**
     * uin goes into the target slot where the other builders put endpoint, and status is appended
     * without escaping.
     */
    public final byte[] encodeLink(String uin, String status) {
        StringBuffer sb = buildHeader("MD", uin);

        sb.append(" MI=");
        sb.append(status);

        return encode(sb);
    }

    // The method returns whether the current connection is available,
    // or true when there is no connection
    private final boolean isAdvancedClient() {
        // Returns true when there is no app instance or no network object, so builders choose
        // their fuller fields before a connection exists.
        if (App.instance != null && App.instance.network != null) {
            return SmsSyncClient.isAvailable();
        } else {
            return true;
        }
    }

    // Method detecting necessity to escape parameter value with quotation marks
    private final static String escapeValue(String s) {
        // Each double quote is doubled, and the whole value is wrapped in quotes once it holds a
        // quote or any of space , ( ) = &, matching the doubled-quote rule ArgParser.parseQuoted
        // reads back. "a b" becomes "\"a b\"", x"y becomes "\"x\"\"y\"", and an empty string stays
        // empty.
        boolean additionalQuotationMark = false;
        StringBuffer ret = new StringBuffer(s.length() + 10);

        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '"') {
                ret.append('"');
                additionalQuotationMark = true;
            } else if (!additionalQuotationMark) {
                if (ch == ' ' || ch == ',' || ch == '(' || ch == ')' || ch == '=' || ch == '&') {
                    additionalQuotationMark = true;
                }
            }
            ret.append(ch);
        }

        if (additionalQuotationMark) {
            return (new StringBuffer()).append("\"").append(ret.toString()).append("\"").toString();
        } else {
            return ret.toString();
        }
    }

    /**
     * Lowercasing comes before the prefix check, so "WV:Bob" becomes "wv:bob" and is not prefixed
     * twice.
     */
    private final static String toWvAddress(String uin) {
        return ensureWvPrefix(uin.toLowerCase());
    }

    /**
     * The check is case-sensitive: "WV:x" becomes "wv:WV:x", which is why toWvAddress lowercases
     * first.
     */
    private final static String ensureWvPrefix(String uin) {
        return uin.startsWith("wv:") ? uin : "wv:" + uin;
    }

}
