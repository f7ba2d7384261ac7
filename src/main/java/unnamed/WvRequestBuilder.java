package unnamed;

import java.util.Vector;

/**
 * RequestBuilder implementation for WV messages
 */
final class WvRequestBuilder extends RequestEncoder {

    /**
     * Create a request builder for the given user.
     *
     * @param transactionId WV transaction id
     * @param sessionId WV session id
     */
    WvRequestBuilder(String transactionId, String sessionId) {
        super(transactionId, sessionId);
    }

    /**
     * Build the common request header, prefixing the given command code.
     *
     * @param command WV command code (e.g. "OR", "LM")
     * @param user WV user screen name
     * @return buffer holding the request header
     */
    private final StringBuffer beginRequest(String command, String user) {
        // Every typed request begins with "WV11", then the two-letter command code, then the user
        // name, then " SI=" and the device id. For example: "WV11OR" + user + " SI=" + id.
        StringBuffer sb = new StringBuffer();
        sb.append("WV11");
        sb.append(command);
        sb.append(user);
        sb.append(" SI=");
        sb.append(clientName);
        return sb;
    }

    /**
     * Build the request header for this builder's user name.
     * @param command Command
     * @return buffer holding the request header
     */
    private final StringBuffer beginTypedRequest(String command) {
        return beginRequest(command, host);
    }

    /**
     * Convert the request to a byte array.
     *
     * @param sb request text
     * @return byte array
     */
    private byte[] encode(StringBuffer sb) {
        return Config.toBytes(sb.toString());
    }


    /*** request builder methods *******************************/

    public final byte[] encodeKey(String authUser) {
        StringBuffer sb = new StringBuffer();
        sb.append("WV11ST");
        sb.append(authUser);
        sb.append(" SI=");
        sb.append(clientName);
        // An auth request carries its own command code and a fixed ST=200 after the header. Its
        // user comes from the argument, not from this builder's user name.
        sb.append(" ST=200");
        return encode(sb);
    }

    public final byte[] buildSubmitRequest(String ui, String loginPass, String host, String[] digestSchemas, String port, String seconds, Vector extras) {
        StringBuffer sb = new StringBuffer();
        sb.append("WV11LR");
        sb.append(host);
        sb.append(" UI=");
        // The address is normalised before quoting, so the prefix and lower-casing are applied to
        // the raw name and never to the quotes.
        sb.append(quoteIfNeeded(normalizeAddress(ui)));
        sb.append(" CI=");
        sb.append(NetworkConfig.getStringSetting((short) 132));
        sb.append(" PW=");
        sb.append(quoteIfNeeded(loginPass));
        // If host, port or seconds is an empty string, that field is left out. A null in any of
        // them throws here.
        if (!host.equals("")) {
            sb.append(" SH=");
            sb.append(host);
        }
        if (!port.equals("")) {
            sb.append( " DB=");
            sb.append(port);
        }
        sb.append(" SC=123467");
        if (!seconds.equals("")) {
            sb.append(" TL=");
            sb.append(seconds);
        }
        return encode(sb);
    }

    public final byte[] buildToggleRequest(boolean actionOnBusy) {
        StringBuffer sb = beginTypedRequest("OR");
        if (actionOnBusy) {
            sb.append(" EB=(aol/1.2,NL=0)");
        }
        return encode(sb);
    }

    public final byte[] buildFlagRequest(String ui, boolean ack) {
        StringBuffer sb = beginTypedRequest("RP");
        sb.append(" UI=");
        sb.append(quoteIfNeeded(normalizeAddress(ui)));
        sb.append(" AC=");
        sb.append(ack ? "T" : "F");
        return encode(sb);
    }

    public final byte[] buildDeleteRequest() {
        return encode(beginTypedRequest("GL"));
    }

    public final byte[] buildFetchRequest(String ss) {
        StringBuffer sb = beginTypedRequest("KA");
        sb.append(" TL=");
        sb.append(ss);
        return encode(sb);
    }

    public final byte[] buildReplaceRequest(String sessionInfo) {
        StringBuffer sb = new StringBuffer();
        sb.append("WV11PO");
        sb.append(host);
        sb.append(" SI=");
        // The session info passed in here replaces clientName in the SI field.
        sb.append(sessionInfo);
        return encode(sb);
    }

    public final byte[] buildSyncRequest() {
        StringBuffer sb = beginTypedRequest("SQ");
        sb.append(" CI=");
        sb.append(NetworkConfig.getStringSetting((short) 132));
        sb.append(" RF=(WV,(FF,IF,PF,GE))");
        sb.append(" AR=F");
        return encode(sb);
    }

    public final byte[] buildBatchRequest(Vector extras) {
        StringBuffer sb = beginTypedRequest("CP");
        String appn = NetworkConfig.getStringSetting((short) 132);
        if (appn != null && appn.length() > 0) {
            sb.append(" CI=");
            sb.append(appn);
        }
        // The alternate route is checked first, so it wins when both route modes are set. With
        // neither set, no CA field is sent.
        if (NetworkConfig.isFlagTwoSet()) {
            sb.append(" CA=((CT,MP),(SC,SS))");
        } else if (NetworkConfig.isFlagOneSet()) {
            sb.append(" CA=((CT,MP),(SC,ST))");
        }
        return encode(sb);
    }

    public final byte[] buildAddRequest2(String cmd, String group, String nick, String ui, Vector extras) {
        StringBuffer sb = beginTypedRequest("LM");
        sb.append(" CL=");
        sb.append(quoteIfNeeded(withWvPrefix(group)));
        // An empty cmd sends only the contact list. "AddNickList" adds a (nick, address) pair, and
        // any other non-empty value removes the address.
        if (!cmd.equals("")) {
            ui = normalizeAddress(ui);
            sb.append(" ");

            if (cmd.equals("AddNickList")) {
                sb.append("AN");
                sb.append("=((");
                sb.append(quoteIfNeeded(nick));
                sb.append(",");
                sb.append(quoteIfNeeded(ui));
                sb.append("))");
            } else {
                sb.append("RN");
                sb.append("=(");
                sb.append(quoteIfNeeded(ui));
                sb.append(")");
            }
        }

        return encode(sb);
    }

    public final byte[] buildCreateRequest(String type, String statText, String contactTextInfo, String status,
                    boolean DI, boolean SC, boolean openChat) {
        StringBuffer sb = beginTypedRequest("UP");
        sb.append(" UV=(");
        if (hasClientFeatures()) {

            // When both DI and SC are present, the comma is written between them. The trailing
            // comma after SC appears only if a UA or AI entry follows, so the list never ends with
            // a separator.
            if (DI) {
                sb.append("(CF,((CT,MP),(DM,\"OZ Communicator\"),(CP,\"OZ Communicator\"),(CV,\"");
                String version;
                if (!Config.isEmpty((version = NetworkConfig.getStringSetting((short) 24)))) {
                    sb.append(version);
                } else {
                    // With no stored version under key 24, the version defaults to "3.0".
                    sb.append("3.0");
                }
                sb.append("\")))");
                if (SC || !Config.isEmpty(statText) || !Config.isEmpty(contactTextInfo)) {
                    sb.append(",");
                }
            }

            if (SC) {
                sb.append("(CC,(CM,(((CA,IM),(SA,");

                if (openChat) {
                    sb.append("OP");
                } else {
                    sb.append("CS");
                }

                sb.append(")))))");
                if (!Config.isEmpty(statText) || !Config.isEmpty(contactTextInfo)) {
                    sb.append(",");
                }
            }
        }

        // UA is closed with "),"" when AI follows and with "))" otherwise. AI writes the
        // closing parenthesis of the UV list, and a call that has neither closes the list
        // on its own.
        if (!Config.isEmpty(statText)) {
            sb.append("(UA,");
            if (statText.equals("AV")) {
                statText = "AV";
            } else if (statText.equals("DI")) {
                statText = "DI";
            } else if (statText.equals("NA")) {
                statText = "NA";
            }
            sb.append(statText);
            if (!Config.isEmpty(contactTextInfo)) {
                sb.append("),");
            } else {
                sb.append("))");
            }
        }

        if (!Config.isEmpty(contactTextInfo)) {
            // contactTextInfo is quoted like other values.
            sb.append("(AI," + quoteIfNeeded(contactTextInfo) + "))");
        } else if (Config.isEmpty(statText)) {
            sb.append(")");
        }

        return encode(sb);
    }

    public final byte[] buildJoinGroupRequest(String UI, String CL) {
        StringBuffer sb = beginTypedRequest("SB");
        if (!Config.isEmpty(UI)) {
            sb.append(" UI=");
            sb.append(quoteIfNeeded(normalizeAddress(UI)));
        } else {
            sb.append(" CL=");
            sb.append(quoteIfNeeded(withWvPrefix(CL)));
        }
        if (hasClientFeatures()) {
            sb.append(" PS=(OS,UA)");
        } else {
            sb.append(" PS=(OS,UA)");
        }
        return encode(sb);
    }

    public final byte[] buildPresenceAuthRequest(String UI, String CL) {
        StringBuffer sb = beginTypedRequest("PS");
        if (!Config.isEmpty(UI)) {
            sb.append(" UI=");
            sb.append(quoteIfNeeded(normalizeAddress(UI)));
        } else {
            sb.append(" CL=");
            sb.append(quoteIfNeeded(withWvPrefix(CL)));
        }
        return encode(sb);
    }

    public final byte[] buildRemoveRequest(String UI, String CL) {
        StringBuffer sb = beginTypedRequest("GP");
        if (UI != null && UI.length() > 0) {
            sb.append(" UI=");
            sb.append(quoteIfNeeded(normalizeAddress(UI)));
        } else {
            sb.append(" CL=");
            sb.append(quoteIfNeeded(withWvPrefix(CL)));
        }
        // CF is requested only when the transport reports client features and key 30 is non-zero.
        if (hasClientFeatures() && NetworkConfig.getIntSetting((short) 30) != 0) {
            sb.append(" PS=(OS,UA,CF)");
        } else {
            sb.append(" PS=(OS,UA)");
        }
        return encode(sb);
    }

    public final byte[] buildRegisterRequest2(String from, String to, String msg, String contentType, String encoding) {
        StringBuffer sb = beginTypedRequest("SM");

        // The sender field is sent only when key 106 is 0 and from is non-null.
        if (from != null && NetworkConfig.getIntSetting((short) 106) == 0) {
            sb.append(" SE=");
            sb.append(quoteIfNeeded(normalizeAddress(from)));
        }

        sb.append(" DE=F");

        // A slash in the destination marks a group, which is sent as GI instead of UI.
        if (to.indexOf('/') != -1) { // addressed to a group
            sb.append(" GI=");
        } else {
            sb.append(" UI=");
        }

        sb.append(quoteIfNeeded(normalizeAddress(to)));
        sb.append(" MC=");
        sb.append(quoteIfNeeded(msg));
        return encode(sb);
    }

    public final byte[] buildStatusRequest() {
        return encode(beginTypedRequest("GB"));
    }

    public final byte[] buildOptionRequest(boolean allow, boolean block, String ui) {
        StringBuffer sb = beginTypedRequest("BE");
        if (block) {
            sb.append(" BL=");
        } else {
            sb.append(" UU=");
        }

        sb.append(quoteIfNeeded(normalizeAddress(ui)));
        sb.append(" BU=T GU=F");
        return encode(sb);
    }

    public final byte[] buildPairRequest(String user, String messageId) {
        StringBuffer sb = beginRequest("MD", user);
        sb.append(" MI=");
        sb.append(messageId);
        return encode(sb);
    }


    /*** private helper methods *********************************************/

    /**
     * Test whether the current transport reports client feature support.
     * @return transport's answer, true if there is no transport yet
     */
    private final boolean hasClientFeatures() {
        if (ImMidlet.instance != null && ImMidlet.instance.connection != null) {
            return ImMidlet.instance.connection.isConnected();
        }
        // With no transport yet, this answers true, so requests built before the connection exists
        // include the client-feature parts.
        return true;
    }

    /**
     * For a WV value, return the value quoted if the value
     * contains a quote or one of the characters space, comma,
     * parentheses, '=' or '&'. Double quotes in the string are
     * escaped by placing a second double quote before each.
     *
     * @param value the String to be returned from the formatter
     * @return the quoted String, escapes quotes within if needed
     */
    private static final String quoteIfNeeded(String value) {
        // This throws on a null value. Example: a"b c becomes "a""b c", with the inner quote
        // doubled and the whole value wrapped because it contains a quote and a space.
        final int length = value.length();
        boolean needsQuoting = false;
        StringBuffer buffer = new StringBuffer(length + 10);

        for (int i = 0; i < length; i ++) {
            char ch = value.charAt(i);
            if (ch == '\"'){
                // double the quote
                buffer.append('\"');
                needsQuoting = true;
            }
            else if (!needsQuoting) {
                if (ch == ' ' || ch == ',' || ch == '('
                        || ch == ')' || ch == '=' || ch == '&') {
                    needsQuoting = true;
                }
            }
            buffer.append(ch);
        }

        if (needsQuoting) {
            return "\"" + buffer.toString() + "\"";
        } else {
            return buffer.toString();
        }
    }

    /**
     * Return lower-case version of WV user screen name,
     * with wv: prefix if needed.
     */
    private static final String normalizeAddress(String name) {
        // The name is lower-cased before the prefix check, so "WV:Bob" matches "wv:" and becomes
        // "wv:bob".
        return withWvPrefix(name.toLowerCase());
    }

    /**
     * Prepend "wv:" if not already present.
     * @return wv:screenname
     */
    private static final String withWvPrefix(String uiOrCL) {
        return uiOrCL.startsWith("wv:") ? uiOrCL : "wv:" + uiOrCL;
    }
}
