package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * One protocol sequence of an account: an IMPS transaction (ElementNode, mode 2) or a Yahoo REST
 * call (NullMessageHandler, mode 3) that ProtocolStack runs and MessageDispatcher handles once it
 * is finished. The type is the WBXML page << 8 | token of the primitive, e.g. 285 Login-Request.
 * complete() writes the request to the shared output stream through the write hook of the type;
 * dispatch() hands the parsed reply (or a transaction the server started) to the handler hook of
 * the type. A transaction the server started is answered with a Status (readAck) when its
 * handler kept the transaction id.
 */
public abstract class ProtocolTask {
    /** Request body of the HTTP POST being written; set by ProtocolStack before complete(). */
    protected static OutputStream output;
    /** Digits of the current transaction id; timestampLength of them are valid. */
    protected static byte[] header = new byte[20];
    protected static int timestampLength;
    private static long transactionCounter;

    private final int type;
    private final int mode;
    protected Account account;
    protected int status;
    public byte messageType;
    /** 0 new, 1 sent, 3 run by a REST handler, 4 reply stored in RMS (see ProtocolStack). */
    public byte phase;
    /** Retries after a failed connection. */
    public int resultCode;
    /** Record store holding a stored reply; also set from the account domain before sending. */
    public String domain;
    private boolean failed;
    private boolean done;
    private boolean consumed;
    private boolean answering;
    private long deadline;
    private String transactionId;
    private byte[] sessionKey;
    private int version;
    private int httpCode;
    private int contentLength;
    private boolean locked;
    private boolean silent;
    private int newStatus;
    private String sourceName;
    private String authToken;
    private byte[] extra;

    // Request and reply data, named as ElementNode and the REST handlers use them.
    public String title;
    public String recipientId;
    public String contentId;
    public String senderId;
    public String groupName;
    public String mimeType = "text/plain";
    protected String charset = "";
    protected String encoding = "";
    public String statusText;
    protected String message;
    public String errorText;
    protected String screenName;
    protected String fromName;
    protected byte[] rawName;
    protected String userName;
    protected String clientName;
    public String clientKey;
    public String devKey;
    protected String serverHost;
    public String address;
    public String url;
    public String path;
    protected byte[] buffer = new byte[64];
    protected int offset;
    protected byte[] encodedBody;
    public byte[] body;
    protected byte[] digest;
    protected byte[] rawKey;
    protected Object keyHolder;
    protected byte[] addressBytes;
    protected char[] passwordChars;
    protected int dataLength;
    protected int contentType = 22;
    protected int seqId;
    protected int prevSeq;
    protected int timeout;
    public int kind;
    protected int index;
    public int count;
    protected int authMode;
    /** Exchanges still to run: 2 only for a digest login (challenge, then digest). */
    protected int loginStage = 1;
    protected int protocolCode;
    protected boolean dirty;
    protected boolean useMarker;
    protected boolean wrapped;
    protected boolean hasText;
    protected boolean sendable;
    protected boolean sendExtended;
    protected boolean flagged;
    protected boolean granted;
    protected boolean sessionSetFlag;
    protected boolean ackFlag;
    protected boolean closed;
    public Vector items = new Vector();
    public Vector entries;
    public Vector attachments;
    public Vector names;
    public Vector groups;
    protected Vector knownStrings;
    public Vector pending = new Vector();
    public Vector contacts = new Vector();
    public Vector blocked = new Vector();
    public Vector requests;
    public Vector offlineMessages;

    protected ProtocolTask(int type, int mode, Account account) {
        this.type = type;
        this.mode = mode;
        this.account = account;
        // The ClientID of the requests that send one (login, capabilities, service) is the network id.
        if (account != null) {
            this.userName = account.getProtocol();
        }
    }

    public final int getType() {
        return type;
    }

    public final int getMode() {
        return mode;
    }

    public final Account getAccount() {
        return account;
    }

    public final void setAccount(Account account) {
        this.account = account;
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final byte getMessageType() {
        return messageType;
    }

    public final void setMessageType(byte messageType) {
        this.messageType = messageType;
    }

    public final int getState() {
        return phase;
    }

    public final void setPhase(byte phase) {
        this.phase = phase;
    }

    /** One more exchange for a queued sequence, e.g. a poll asked for again by a CIR. */
    public final void incrementPhase() {
        loginStage++;
        done = false;
    }

    public final void fail() {
        failed = true;
    }

    public final boolean isFailed() {
        return failed;
    }

    /** Finished: every exchange ran, or no reply came within 60 s of the last sending. */
    public final boolean isExpired() {
        return done || (deadline != 0 && System.currentTimeMillis() > deadline);
    }

    /** Reported to the dispatcher: it ran to its end or failed (a stored reply not yet parsed is not). */
    public final boolean isFirst() {
        return failed || isExpired();
    }

    public final void touchDeadline() {
        if (deadline != 0) {
            deadline = System.currentTimeMillis() + 60000L;
        }
    }

    /** Ready to be sent again after a failed connection. */
    public final void resetState() {
        phase = 0;
        status = 0;
        deadline = 0;
    }

    /**
     * Ends one exchange. With last false and another exchange due (digest login), the sequence
     * is sent again; otherwise it is finished.
     */
    protected final void consumeAttempt(boolean last) {
        consumed = true;
        if (!last && loginStage > 1) {
            loginStage--;
            phase = 0;
            return;
        }
        done = true;
    }

    /** The HTTP code and length of a reply; the code stands as status until a handler sets one. */
    public final void applyStatus(int code, int length) {
        httpCode = code;
        contentLength = length;
        if (status == 0) {
            status = code;
        }
        // A sent request that gets an empty reply has nothing more to wait for, nor has a poll:
        // its reply holds the transactions the server started, or the Status that echoes it.
        if ((length <= 0 || type == 33) && phase == 1) {
            done = true;
        }
    }

    public final int getSequence() {
        return httpCode;
    }

    public final void setSequence(int code) {
        httpCode = code;
    }

    public final int getPort() {
        return contentLength;
    }

    public final void setPort(int length) {
        contentLength = length;
    }

    /** Something is left to send: a request, or the answer to a transaction the server started. */
    public final boolean isValid() {
        return account != null && !done && !failed;
    }

    public final void setDomain(String domain) {
        this.domain = domain;
    }

    /** The session id of the account (length-prefixed), sent in the header of every request. */
    public final byte[] getAccountKey() {
        return account.getRawData();
    }

    /** Header without a session (login), for CSP version 11, 12 or 13. */
    public final void setExtraData(int version) {
        this.sessionKey = null;
        this.version = version;
    }

    /** Header with the session id, for CSP version 11, 12 or 13. */
    public final void addParam(byte[] sessionKey, int version) {
        this.sessionKey = sessionKey;
        this.version = version;
    }

    /**
     * Writes the request to output under a new transaction id: the message header, then the
     * primitive of the type, or the Status answering a transaction the server started.
     * ProtocolStack closes the message with flushPending().
     */
    public final void complete() throws IOException {
        advanceTimestamp();
        // A poll goes out with an empty TransactionID, which a Status reply echoes.
        transactionId = type == 33 ? "" : new String(header, 0, timestampLength);
        if (sessionKey != null) {
            writeClientInfo(sessionKey, version);
        } else {
            writeSummary(version);
        }
        phase = 1;
        deadline = System.currentTimeMillis() + 60000L;
        if (answering) {
            readAck();
            // No reply is expected to a Status.
            done = true;
            return;
        }
        switch (type) {
            case 33: onSkip(); break;
            case 268: onBegin(); break;
            case 285:
                if (authMode == 0) {
                    writeLogin();
                } else if (loginStage > 1) {
                    writeLoginPlain();
                } else {
                    writeLoginDigest();
                }
                break;
            case 287: readStatus(); break;
            case 302: onBeginSession(); break;
            case 1031: onEnd(); break;
            case 1032: onCancel(); break;
            case 1037: onReset(); break;
            case 1040: onFlush(); break;
            case 1042: readPayload(); break;
            case 1046:
                if (messageType == 2) {
                    readProfile();
                } else if (messageType == 3) {
                    readSignal();
                } else {
                    readRecord();
                }
                break;
            case 1048:
            case 1053: readMeta(); break;
            case 1050: readError(); break;
            case 1052: readFlags(); break;
            case 1542: readBody(); break;
            case 1547: readEnd(); break;
            case 1554:
                // MessageDelivered answers the NewMessages it took in: no reply is expected.
                finish();
                done = true;
                break;
            case 1559: readTitle(); break;
            case 2568: onHeader(); break;
            default: break;
        }
    }

    /** Closes the message written by complete() (Session and WV-CSP-Message) and sends it on. */
    public static void flushPending() throws IOException {
        ElementNode.endFrame();
        output.flush();
    }

    public static void setOutput(OutputStream out) {
        output = out;
    }

    /** True when the reply's transaction id (null when empty) is one this sequence sent. */
    public final boolean matchesKnown(byte[] id, int length) {
        if (transactionId == null || phase == 0) {
            return false;
        }
        String received = id == null ? "" : new String(id, 0, length);
        return received.equals(transactionId) || (knownStrings != null && knownStrings.contains(received));
    }

    /**
     * Hands records to the handler of the type. A sequence not sent yet holds a transaction the
     * server started: it is answered when its handler kept the transaction id, else it is done.
     * A reply no handler ended finishes the request.
     */
    public final void dispatch(RecordList records) {
        boolean incoming = phase == 0;
        consumed = false;
        switch (type) {
            case 272:
                // a Disconnect the server sent: its Result (e.g. 601) is the sequence's status
                isAcceptable(records);
                handleIncoming(records);
                break;
            case 287: handleIncoming(records); break;
            case 268: onPayload(records); break;
            case 285: handleLogin(records); break;
            case 1040: handleChange(records); break;
            case 1042: handleResponse(records); break;
            case 1046:
                if (messageType == 1) {
                    setMembersFrom(records);
                } else {
                    isAcceptable(records);
                }
                break;
            case 1049: handleRetry(records); handleUpdate(records); break;
            case 1051: handleEvent(records); break;
            case 1545: handleAck(records); break;
            case 1547: onPacket(records); break;
            case 1551:
            case 1556:
            case 1557: handleRequest(records); break;
            case 1559: handleResult(records); break;
            case 2570: handleTimeout(records); break;
            default: isAcceptable(records); break;
        }
        if (incoming) {
            // A NewMessage is answered by the MessageDelivered WbxmlParser queues with it.
            answering = offset > 0 && type != 1557;
            done = !answering;
        } else if (!consumed) {
            done = true;
        }
    }

    protected final boolean checkStatus(int code) {
        setStatus(code);
        return code == 200 || code == 201;
    }

    protected final void setSourceName(String name) {
        sourceName = name;
    }

    // Request writers and reply handlers of ElementNode; the REST sequences have none.
    protected void writeClientInfo(byte[] session, int version) throws IOException {}
    protected void writeSummary(int version) throws IOException {}
    protected void onSkip() throws IOException {}
    protected void onBegin() throws IOException {}
    protected void writeLogin() throws IOException {}
    protected void writeLoginPlain() throws IOException {}
    protected void writeLoginDigest() throws IOException {}
    protected void readStatus() throws IOException {}
    protected void onBeginSession() throws IOException {}
    protected void onEnd() throws IOException {}
    protected void onCancel() throws IOException {}
    protected void onReset() throws IOException {}
    protected void onFlush() throws IOException {}
    protected void readPayload() throws IOException {}
    protected void readProfile() throws IOException {}
    protected void readSignal() throws IOException {}
    protected void readRecord() throws IOException {}
    protected void readMeta() throws IOException {}
    protected void readError() throws IOException {}
    protected void readFlags() throws IOException {}
    protected void readBody() throws IOException {}
    protected void readEnd() throws IOException {}
    protected void finish() {}
    protected void readTitle() throws IOException {}
    protected void onHeader() throws IOException {}
    protected void readAck() throws IOException {}
    protected boolean isAcceptable(Object records) { return true; }
    protected void handleIncoming(Object records) {}
    protected void onPayload(Object records) {}
    protected void handleLogin(Object records) {}
    protected void handleChange(Object records) {}
    protected void handleResponse(Object records) {}
    protected void setMembersFrom(Object records) {}
    protected void handleRetry(Object records) {}
    protected void handleUpdate(Object records) {}
    protected void handleEvent(Object records) {}
    protected void handleAck(Object records) {}
    protected void onPacket(Object records) {}
    protected void handleRequest(Object records) {}
    protected void handleResult(Object records) {}
    protected void handleTimeout(Object records) {}

    // ---- login ----

    /** MD5 of the challenge followed by the password, in lower-case hex. */
    protected final byte[] digestChallenge(byte[] challenge, int length) {
        return Md5.md5(new String(challenge, 0, length) + new String(passwordChars)).getBytes();
    }

    /** MD5 of the challenge followed by the hex MD5 of the password, in lower-case hex. */
    protected final byte[] digestChallengeV2(byte[] challenge, int length) {
        return Md5.md5(new String(challenge, 0, length) + Md5.md5(new String(passwordChars))).getBytes();
    }

    /**
     * Login data: authMode 0 sends the password, 1 and 2 answer a challenge with a digest (two
     * exchanges); the user id, the password, the session's time to live and the client id.
     */
    public final void setLogin(int authMode, String user, byte[] password, int timeToLive, String clientId) {
        this.authMode = authMode;
        this.loginStage = authMode == 0 ? 1 : 2;
        this.title = user;
        this.passwordChars = password == null ? new char[0] : decodeUtf(password, password.length).toCharArray();
        this.clientName = String.valueOf(timeToLive);
        this.userName = clientId;
    }

    public final String getCookieString() {
        return passwordChars == null ? null : new String(passwordChars);
    }

    public final String getAuthToken() {
        return authToken;
    }

    public final void setAuthToken(String token) {
        authToken = token;
    }

    // ---- data for the handlers and the dispatcher ----

    public final String getContactName() {
        return title;
    }

    public final String getGroupName() {
        return recipientId;
    }

    /** The list a request names; a ListManage that changes nothing else asks for the list's members (subtype 1). */
    public final void setGroupName(String group) {
        recipientId = group;
        if (type == 1046 && messageType == 0) {
            messageType = 1;
        }
    }

    public final String getGroup() {
        return groupName;
    }

    public final Vector getGroups() {
        return entries;
    }

    public final Vector getContacts() {
        return pending;
    }

    public final Vector getMembers() {
        return contacts;
    }

    public final Vector getBlocked() {
        return blocked;
    }

    public final String getComment() {
        return address;
    }

    public final String getNewName() {
        return serverHost;
    }

    public final String getSender() {
        return contentId;
    }

    public final void setContentId(String id) {
        contentId = id;
    }

    public final String getSenderId() {
        return senderId;
    }

    public String getFromName() {
        return fromName;
    }

    public final String getText() {
        return encoding;
    }

    /** 1 for a message the account itself sent (its own id as sender), else 0. */
    public final int getDirection() {
        return account != null && MiscUtil.matchesText(normalize(contentId), normalize(account.getStatusKey())) ? 1 : 0;
    }

    public final String getFileSize() {
        return String.valueOf(dataLength);
    }

    /** A message to the recipient: its MIME type (null for plain text) and its text. */
    public final void setTransfer(String type, String recipient, String content) {
        mimeType = type == null ? "text/plain" : type;
        senderId = recipient;
        encoding = content;
        fromName = content;
        encodedBody = encodeUtf(content);
        dataLength = encodedBody.length;
    }

    /** The users a ListManage removal names (the controller sets them, as Yahoo's delete reads them). */
    public final Vector getRejected() {
        return attachments;
    }

    public final String getTransferId() {
        return sourceName;
    }

    public final String getStatusText() {
        return statusText;
    }

    public final boolean isNotify() {
        return sessionSetFlag;
    }

    /** Authorisation answer: accept or not, for the user. */
    public final void setNotify(boolean accept, String user) {
        sessionSetFlag = accept;
        statusText = user;
    }

    public final boolean isAccepted() {
        return granted;
    }

    public final Vector getGroupList() {
        return items;
    }

    public final void setItems(Vector items) {
        this.items = items;
    }

    public final Vector getNames() {
        return names;
    }

    public final Vector getAttachments() {
        return attachments;
    }

    public final byte[] getData() {
        return extra;
    }

    public final void setExtra(byte[] data) {
        extra = data;
    }

    public final boolean isLocked() {
        return locked;
    }

    public final void setFullRequest(boolean full) {
        locked = full;
    }

    public final boolean isAvatar() {
        return flagged;
    }

    /** An avatar request for the account's own picture. */
    public final boolean isOwnAvatar() {
        return flagged && (MiscUtil.isEmptyText(title) || MiscUtil.matchesText(normalize(title), normalize(account.getStatusKey())));
    }

    public final void setAvatarRequest(boolean avatar) {
        flagged = avatar;
    }

    public final boolean isBackground() {
        return silent;
    }

    public final void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Presence request: contact lists, one user, more users. */
    public final void setChanges(Vector lists, String user, Vector users) {
        entries = lists;
        title = user;
        attachments = users;
    }

    /** Contact lists and one user. */
    public final void setLists(Vector lists, String user) {
        entries = lists;
        title = user;
    }

    /** Status text; textOnly leaves the availability out of the update. */
    public final void setStatusMessage(String text, boolean textOnly) {
        message = text;
        hasText = true;
        dirty = textOnly;
    }

    /** The nickname a ListManage gives the contact it adds (a length-prefixed UTF block). */
    public final void setNickName(String nick) {
        byte[] bytes = MiscUtil.isEmptyText(nick) ? null : encodeUtf(nick);
        keyHolder = bytes == null ? null : nick;
        rawKey = bytes == null ? null : RecordStoreStream.withLengthPrefix(bytes, bytes.length);
    }

    /** BlockEntity: true blocks the user (AddList), false unblocks (RemoveList). */
    public final void setBlocked(boolean block) {
        granted = block;
    }

    public final void setPersonal(boolean personal) {
        sendable = personal;
    }

    public final int getNewStatus() {
        return newStatus;
    }

    /** Own status 9 available, 10 away, 11 busy, 12 invisible, as OnlineStatus and UserAvailability. */
    public final void setNewStatus(int status) {
        newStatus = status;
        useMarker = status == 12;
        switch (status) {
            case 9: protocolCode = 95; break;      // AVAILABLE
            case 10: protocolCode = 112; break;    // NOT_AVAILABLE
            case 11: protocolCode = 100; break;    // DISCREET
            default: protocolCode = 0; break;
        }
    }

    public final void setProtocolCode(int code) {
        protocolCode = code;
    }

    public final boolean avatarChanged() {
        return wrapped;
    }

    /** A picture to the recipient: its MIME type, the bytes sent as Base64 text (ContentEncoding BASE64). */
    public final void setPicture(String type, String recipient, byte[] data) {
        setTransfer(type, recipient, new String(Base64Codec.encode(data)));
        contentType = 7;
    }

    /** A status update that carries only the own picture (its bytes and MIME type). */
    public final void setAvatar(byte[] data, String type) {
        wrapped = true;
        dirty = true;
        body = data;
        dataLength = data.length;
        mimeType = type;
    }

    /** Only the picture changes, not the availability. */
    public final boolean isFinished() {
        return dirty;
    }

    // ---- transaction ids and text helpers ----

    /** Starts the transaction ids from the clock. */
    public static void refreshTimestamp() {
        transactionCounter = (System.currentTimeMillis() / 1000L) % 1000000L;
        writeCounter();
    }

    protected static void advanceTimestamp() {
        transactionCounter++;
        writeCounter();
    }

    private static void writeCounter() {
        byte[] digits = Long.toString(transactionCounter).getBytes();
        System.arraycopy(digits, 0, header, 0, digits.length);
        timestampLength = digits.length;
    }

    public static String withWvPrefix(String id) {
        if (id == null || id.startsWith("wv:")) {
            return id;
        }
        return "wv:" + id;
    }

    public static String normalize(String id) {
        if (id != null && id.startsWith("wv:")) {
            return id.substring(3);
        }
        return id;
    }

    public static void normalizeAll(Vector ids) {
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                ids.setElementAt(normalize((String) ids.elementAt(i)), i);
            }
        }
    }

    /** A list or user id as shown: escapes of '/', '@', '+', ' ', ':' and tab decoded. */
    public static String normalizeScreenName(String id) {
        if (MiscUtil.isEmptyText(id)) {
            return id;
        }
        return MessengerUtils.decodePercentSelective(id, 2);
    }

    /** The id sent for a list or user name: spaces escaped, with the wv: prefix when asked. */
    protected static String buildPath(String name, boolean prefixed) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == ' ') {
                sb.append("%20");
            } else {
                sb.append(c);
            }
        }
        return prefixed ? withWvPrefix(sb.toString()) : sb.toString();
    }

    public static String decodeUtf(byte[] bytes, int length) {
        try {
            return new String(bytes, 0, length, "UTF-8");
        } catch (Exception e) {
            return new String(bytes, 0, length);
        }
    }

    /** Text of a length-prefixed UTF block (two length bytes, then UTF-8). */
    public static String decodeUtfFull(byte[] bytes) {
        try {
            return new DataInputStream(new ByteArrayInputStream(bytes)).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] encodeUtf(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (Exception e) {
            return text.getBytes();
        }
    }
}
