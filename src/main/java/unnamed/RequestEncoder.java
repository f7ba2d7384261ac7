package unnamed;

import java.util.Vector;

/**
 * Base of the request encoders (one binding each): MessageEncoder makes one per message with its
 * transaction id and the session id, calls the builder for the message's code, then joins the
 * results with firstPayload. A builder a binding does not offer builds nothing (null).
 */
abstract class RequestEncoder {

	// the transaction id of the request (sent as TransactionID)
	protected String host;
	// the session id (sent as SessionID once logged in)
	protected String clientName;

	RequestEncoder(String transactionId, String sessionId) {
		this.host = transactionId;
		this.clientName = sessionId;
	}

	/** Status reply (code 0). */
	public byte[] encodeKey(String transactionId) {
		return null;
	}

	/** Login (code 1). */
	public byte[] buildSubmitRequest(String user, String password, String sessionCookie,
			String[] digestSchemas, String digestBytes, String timeToLive, Vector extras) {
		return null;
	}

	/** Logout (code 2). */
	public byte[] buildToggleRequest(boolean flag) {
		return null;
	}

	/** Presence authorisation answer (code 3). */
	public byte[] buildFlagRequest(String user, boolean accept) {
		return null;
	}

	/** Contact lists (code 4). */
	public byte[] buildDeleteRequest() {
		return null;
	}

	/** Keep-alive (code 5). */
	public byte[] buildFetchRequest(String timeToLive) {
		return null;
	}

	/** Polling (code 6). */
	public byte[] buildReplaceRequest(String unused) {
		return null;
	}

	/** Service (code 7). */
	public byte[] buildSyncRequest() {
		return null;
	}

	/** Client capabilities (code 8). */
	public byte[] buildBatchRequest(Vector extras) {
		return null;
	}

	/** Code 9. */
	public byte[] buildRangeRequest(String a, String b, int c, String d, int e) {
		return null;
	}

	/** Code 10. */
	public byte[] buildLookupRequest(String a) {
		return null;
	}

	/** Invitation (code 11). */
	public byte[] buildRegisterRequest(String inviteType, String groupId, String note, String[] users,
			String screenName) {
		return null;
	}

	/** Invitation answer (code 12). */
	public byte[] buildPostRequest(String groupId, String inviteId, String screenName, boolean accept) {
		return null;
	}

	/** Contact list change (code 13). */
	public byte[] buildAddRequest2(String operation, String contactList, String nick, String user,
			Vector extras) {
		return null;
	}

	/** Contact list removal (code 14). */
	public byte[] buildInfoRequest(String contactList) {
		return null;
	}

	/** Own presence (code 15). */
	public byte[] buildCreateRequest(String onlineStatus, String availability, String alias,
			String statusText, boolean clientInfo, boolean b, boolean c) {
		return null;
	}

	/** Presence subscription (code 16). */
	public byte[] buildMergeRequest(String user, String[] contactLists) {
		return null;
	}

	/** Presence unsubscription (code 17). */
	public byte[] buildBatchRequest2(String user, String[] contactLists) {
		return null;
	}

	/** Presence query (code 18). */
	public byte[] buildMergeRequest(String user, String[] contactLists, Vector extras) {
		return null;
	}

	/** Message (code 19). */
	public byte[] buildRegisterRequest2(String sender, String recipient, String text,
			String contentType, String encoding) {
		return null;
	}

	/** Blocked list (code 20). */
	public byte[] buildStatusRequest() {
		return null;
	}

	/** Block or unblock (code 21). */
	public byte[] buildOptionRequest(boolean inUse, boolean add, String user) {
		return null;
	}

	/** Message delivered (code 22). */
	public byte[] buildPairRequest(String transactionId, String messageId) {
		return null;
	}

	/** New contact list (code 28). */
	public byte[] buildQueryRequest(String contactList) {
		return null;
	}

	/** Invitation cancel (code 29). */
	public byte[] buildSendRequest(String inviteId, String note, String[] users) {
		return null;
	}

	/**
	 * The body sent for the encoded messages: here the first one.
	 */
	byte[] firstPayload(byte[][] parts) {
		return parts[0];
	}
}
