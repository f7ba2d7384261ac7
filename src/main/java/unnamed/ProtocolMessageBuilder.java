/*
 * Assembles binary request messages from tag tokens, inline strings, opaque integers and an
 * optional string table. Each build method concatenates a body of nested elements through
 * encodeTag, encodeElement and encodeString. wrapWithHeader then places the body in a common
 * envelope with a flag byte and a host string. The shared field codePage decides whether encodeTag
 * emits a page switch, so parts must be encoded in output order, or with codePage preset to the
 * page in force where they will land. Strings stored through encodeUtf8Buffered build up in a
 * table that firstPayload writes into the header and clears; firstPayload also picks its session
 * marker from loggedIn, which buildSubmitRequest sets.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

final class ProtocolMessageBuilder extends RequestEncoder {

	// strings sent once per message and referenced by their offset
	private byte[] stringTable = null;
	/**
	 * Number of bytes of stringTable in use; the array is usually larger because it grows with 256
	 * spare bytes. firstPayload clears both fields together.
	 */
	private int stringTableLength = 0;
	/**
	 * Set by buildSubmitRequest and read by firstPayload to choose SESSION_MARK instead of
	 * NEW_SESSION_MARK plus the client name; nothing in this class sets it back to false.
	 */
	private boolean loggedIn = false;
	/**
	 * Page the encoder assumes is active in the output at the next tag. encodeTag updates it,
	 * wrapWithHeader resets it to 0, and wrapRequest and buildBatchRequest2 preset it to 4.
	 */
	private byte codePage = 0;
	/**
	 * Byte for byte equal to HEADER_PREFIX, then {0}, then HEADER_SUFFIX: the header firstPayload
	 * would build for a string table of length zero.
	 */
	private static final byte[] DEFAULT_HEADER = new byte[]{3, 1, 106, 0, -55, 5,
			3, 49, 46, 49, 0, 1, 109, 110, 112, -128};
	/**
	 * Written after the host string in every envelope built by wrapWithHeader.
	 */
	private static final byte[] VERSION_BLOCK = new byte[]{1, 1, -13, 7, 3, 49,
			46, 49, 0, 1};
	/**
	 * firstPayload places the varint table length and the table bytes between this prefix and
	 * HEADER_SUFFIX.
	 */
	private static final byte[] HEADER_PREFIX = new byte[]{3, 1, 106};
	private static final byte[] HEADER_SUFFIX = new byte[]{-55, 5, 3, 49, 46,
			49, 0, 1, 109, 110, 112, -128};
	/**
	 * Precedes the inline client name in firstPayload while loggedIn is false.
	 */
	private static final byte[] CLIENT_TAG = new byte[]{1, 111};
	/**
	 * firstPayload writes this after the session marker or client name, and again after the parts.
	 */
	private static final byte[] PAIR_END = new byte[]{1, 1};
	private static final byte[] MESSAGE_START = new byte[]{114, 116, 118, -128};
	/**
	 * wrapWithHeader writes one of these two bytes after MESSAGE_START, FLAG_SET when its flagSet
	 * argument is true.
	 */
	private static final byte[] FLAG_SET = new byte[]{32};
	private static final byte[] FLAG_CLEAR = new byte[]{33};
	private static final byte[] HOST_TAG = new byte[]{1, 117};
	/**
	 * Closes every element opened with the content bit; a missing END moves every later element
	 * into the wrong parent.
	 */
	private static final byte[] END = new byte[]{1};
	private static final byte[] NEW_SESSION_MARK = new byte[]{17};
	private static final byte[] SESSION_MARK = new byte[]{25};
	/**
	 * encodeString frames UTF-8 bytes between these two; STR_END also terminates each string table
	 * entry.
	 */
	private static final byte[] STR_START = new byte[]{3};
	private static final byte[] STR_END = new byte[]{0};
	/**
	 * Indexed by bit position in buildBatchRequest: bit 0 selects 68 and bit 4 selects 78.
	 */
	private static final byte[] CAPABILITY_CODES = new byte[]{68, 67, 69, 77, 78};

	ProtocolMessageBuilder(String transactionId, String sessionId) {
		super(transactionId, sessionId);
	}

	public final byte[] buildSubmitRequest(String user, String password, String sessionCookie,
			String[] digestSchemas, String digestBytes, String timeToLive, Vector extras) {
		// Only the AIM branch keeps anything from extras: the values of ContactListMaxSize and
		// Invisible, and a later duplicate overwrites an earlier one. Each entry is cast to a
		// String array, and the value is read at index 1.
		String contactListMaxSize = null;
		String invisible = null;
		if (extras != null) {
			for(int i = 0; i < extras.size(); ++i) {
				String[] extra = (String[])extras.elementAt(i);
				if (NetworkConfig.isYahooSelected()) {
					if (!"Auto-Login".equals(extra[0]) && !"Login-Token".equals(extra[0])
							&& !"GoMobile-Token".equals(extra[0]) && "GoMobile-Activate".equals(extra[0])) {
					}
				} else if (NetworkConfig.isAimSelected()) {
					if (!"SendExtBlock".equals(extra[0])) {
						if ("ContactListMaxSize".equals(extra[0])) {
							contactListMaxSize = extra[1];
						} else if ("Invisible".equals(extra[0])) {
							invisible = extra[1];
						} else if (!"ActivateAutoWake".equals(extra[0]) && !"AutoWakePermanent".equals(extra[0])
								&& !"ClientCookie".equals(extra[0])) {
							"LoginCookie".equals(extra[0]);
						}
					}
				}
			}
		}

		byte[] credentials;
		// Content choice in order of precedence: each entry of digestSchemas becomes a 271 element;
		// otherwise digestBytes as a 270 element; otherwise password as 289; if all are empty, nothing is
		// added.
		if (digestSchemas != null && digestSchemas.length > 0) {
			byte[][] schemaElements = new byte[digestSchemas.length][];

			for(int i = 0; i < digestSchemas.length; ++i) {
				schemaElements[i] = this.encodeElement((short)271, this.encodeString(digestSchemas[i]));
			}

			credentials = concatBytes(schemaElements);
		} else if (!ChatTextUtil.isEmpty(digestBytes)) {
			credentials = this.encodeElement((short)270, this.encodeString(digestBytes));
		} else if (ChatTextUtil.isEmpty(password)) {
			credentials = new byte[0];
		} else {
			credentials = this.encodeElement((short)289, this.encodeString(password));
		}

		// Reset so the body's first tag is compared against page 0; tag 285 lies on page 1, so it
		// is emitted as the switch {0, 1, 93}.
		this.codePage = 0;
		byte[] timeToLiveBytes = null;
		// timeToLive must not be null; when it is empty, timeToLiveBytes stays null and
		// concatBytes drops element 306.
		if (timeToLive.length() > 0) {
			int timeToLiveNumber = ChatTextUtil.parseIntOr(timeToLive, 0);
			// Integer parsed from timeToLive, default 0, written as a fixed 4-byte big-endian opaque.
			// Example: 258 gives {-61, 4, 0, 0, 1, 2}.
			timeToLiveBytes = new byte[]{-61, 4, (byte)(255 & timeToLiveNumber >> 24), (byte)(255 & timeToLiveNumber >> 16),
					(byte)(255 & timeToLiveNumber >> 8), (byte)(255 & timeToLiveNumber >> 0)};
		}
		// Body order: tag 285, the user name lowercased with the wv: prefix, tag 10 holding the
		// client version, the credentials, optional element 306, element 304 with sessionCookie,
		// then END closing 285. For user "Bob" the name is sent as "wv:bob".
		byte[] body = concatBytes(new byte[][]{this.encodeTag((short)285, true, false),
				this.encodeElement((short)58, this.encodeString(toWvName(user.toLowerCase()))),
				this.encodeTag((short)10, true, false), this.encodeClientVersion(), END, credentials,
				timeToLiveBytes != null ? this.encodeElement((short)306, timeToLiveBytes) : null,
				this.encodeElement((short)304, this.encodeString(sessionCookie)), END});
		byte[] extensions = null;
		// The table gains this "xmlns" entry on every call, before it is known whether an
		// extension block is built.
		byte[] xmlnsReference = this.encodeUtf8Buffered("xmlns");
		// For Yahoo all four parts are null, so extensions becomes an empty array and the length
		// check below leaves extensionBlock null.
		if (NetworkConfig.isYahooSelected()) {
			extensions = concatBytes(new byte[][]{null, null, null, null});
		}

		// If both network checks hold, this AIM assignment replaces the Yahoo result.
		if (NetworkConfig.isAimSelected()) {
			byte[] contactListMaxSizeEntry = null;
			byte[] invisibleEntry = null;
			if (!ChatTextUtil.isEmpty(contactListMaxSize)) {
				contactListMaxSizeEntry = this.encodeNamedValue("ContactListMaxSize", contactListMaxSize);
			}

			if (!ChatTextUtil.isEmpty(invisible)) {
				invisibleEntry = this.encodeNamedValue("Invisible", invisible);
			}

			extensions = concatBytes(new byte[][]{null, contactListMaxSizeEntry, invisibleEntry, null, null});
		}

		byte[] extensionBlock = null;
		// Tag 2311 is page 9, token 7, opened with the content and attribute bits (token 199). It
		// is followed by {4}, the xmlns table reference, the client identity string, END, the
		// named values and a closing END.
		if (extensions != null && extensions.length > 0) {
			extensionBlock = concatBytes(new byte[][]{this.encodeTag((short)2311, true, true),
					{4}, xmlnsReference, this.encodeString(clientIdentity()), END, extensions, END});
		}

		// Set only once the body is built, so the next firstPayload call writes SESSION_MARK
		// without the client name.
		this.loggedIn = true;
		return this.wrapWithHeader(true, this.host, body, extensionBlock);
	}

	public final byte[] buildBatchRequest(Vector extras) {
		byte[] body = null;
		byte[] capabilities = null;
		byte[] encodedCodes = null;
		if (extras != null) {
			for(int i = 0; i < extras.size(); ++i) {
				String[] extra = (String[])extras.elementAt(i);
				if (!"SupportedAIMExpression".equals(extra[0]) && !"MediaPrivacy".equals(extra[0])) {
					"SupportAutoWake".equals(extra[0]);
				}
			}
		}

		// Setting 121 is read as a bit mask, and zero or a negative value yields no codes.
		// Example: mask 5 (binary 101) selects indexes 0 and 2, codes 68 and 69; bits above the
		// fifth are ignored.
		int capabilityMask = 0;
		if ((capabilityMask = NetworkConfig.getIntSetting((short)121)) > 0) {
			int[] selectedCodes = new int[5];
			int i = 0;
			int selectedCount = 0;

			// each set bit selects one capability code
			int mask;
			for(mask = 1; i < 5; ++i) {
				if (0 != (capabilityMask & mask)) {
					selectedCodes[selectedCount] = CAPABILITY_CODES[i];
					++selectedCount;
				}

				mask <<= 1;
			}

			// Each selected code becomes tag 784 (page 3, token 80 with content), the byte -128,
			// the code as a one-byte varint, and END.
			byte[][] codeElements = new byte[selectedCount][];

			for(i = 0; i < selectedCount; ++i) {
				byte[][] elementParts = new byte[4][];
				elementParts[0] = this.encodeTag((short)784, true, false);
				elementParts[1] = new byte[]{-128};
				elementParts[2] = encodeVarint(selectedCodes[i]);
				elementParts[3] = END;
				codeElements[i] = concatBytes(elementParts);
			}

			encodedCodes = concatBytes(codeElements);
		} else {
			encodedCodes = new byte[0];
		}

		// Fixed capability values go as inline strings inside element 266, followed by any code
		// elements; the numbers here are strings, not opaque integers.
		capabilities = concatBytes(new byte[][]{this.encodeElement((short)1295,
				this.encodeString("MOBILE_PHONE")), this.encodeElement((short)779, this.encodeString("P")), this.encodeElement((short)775,
				this.encodeString("text/plain")), this.encodeElement((short)774, this.encodeString("61440")), this.encodeElement((short)783,
				this.encodeString("HTTP")), this.encodeElement((short)780, this.encodeString("5")), this.encodeElement((short)781,
				this.encodeString("98304")), encodedCodes});
		// Tag 268 holds tag 10 with the client version, then element 266; the final END closes
		// 268.
		body = concatBytes(new byte[][]{this.encodeTag((short)268, true, false),
				this.encodeTag((short)10, true, false), this.encodeClientVersion(), END, this.encodeElement
				((short)266, capabilities), END});
		byte[] extensionBlock = null;
		byte[] extensions = null;
		byte[] xmlnsReference = this.encodeUtf8Buffered("xmlns");
		if (NetworkConfig.isAimSelected()) {
			extensions = concatBytes(new byte[][]{null, null, null});
		}

		if (extensions != null && extensions.length > 0) {
			extensionBlock = concatBytes(new byte[][]{this.encodeTag((short)2311, true, true),
					{4}, xmlnsReference, this.encodeString(clientIdentity()), END, extensions, END});
		}

		return this.wrapWithHeader(true, this.host, body, extensionBlock);
	}

	public final byte[] buildSyncRequest() {
		// Four tags without content, each a single token or a page switch plus token, listed
		// inside element 572.
		byte[] serviceTags = concatBytes(new byte[][]{this.encodeTag((short)529, false, false), this.encodeTag((short)559, false, false),
				this.encodeTag((short)547, false, false), this.encodeTag((short)543, false, false)});
		// Nesting: 302 holds tag 10 with the client version, then 273 holding 572, then element
		// 262 with true. The END after 572 closes 273, and the final END closes 302.
		byte[] body = concatBytes(new byte[][]{this.encodeTag
				((short)302, true, false), this.encodeTag((short)10, true, false), this.encodeClientVersion(),
				END, this.encodeTag((short)273, true, false), this.encodeElement((short)572,
				serviceTags), END, this.encodeElement((short)262,
				this.encodeBoolean(true)), END});
		return this.wrapPayload(body);
	}

	public final byte[] buildFetchRequest(String timeToLive) {
		// A non-empty timeToLive is sent as an inline string inside 283, unlike the 4-byte opaque
		// in buildSubmitRequest; an empty one yields only the bare tag 283. timeToLive must not be
		// null.
		byte[] body = timeToLive.length() > 0 ? concatBytes(new byte[][]{this.encodeTag
				((short)283, true, false), this.encodeElement((short)306, this.encodeString(timeToLive)), END}) : this.encodeTag((short)283, false, false);
		return this.wrapPayload(body);
	}

	public final byte[] buildFlagRequest(String user, boolean accept) {
		// The user is sent exactly as given, with no wv: prefix, and the accept flag goes as
		// element 5.
		byte[] body = concatBytes(new byte[][]{this.encodeTag((short)1050, true, false),
				this.encodeElement((short)58, this.encodeString(user)), this.encodeElement((short)5, this.encodeBoolean(accept)), END});
		return this.wrapPayload(body);
	}

	public final byte[] buildDeleteRequest() {
		return this.wrapPayload(this.encodeTag((short)1040, false, false));
	}

	public final byte[] buildToggleRequest(boolean flag) {
		return this.wrapPayload(this.encodeTag((short)287, false, false));
	}

	public final byte[] buildReplaceRequest(String unused) {
		return this.wrapPayload(this.encodeTag((short)290, false, false));
	}

	public final byte[] buildPostRequest(String groupId, String inviteId, String screenName, boolean accept) {
		// Element 43, holding the screen name and group id, is added only when groupId is
		// non-null; otherwise the empty array adds nothing.
		byte[] screenNameElement = new byte[0];
		if (groupId != null) {
			screenNameElement = this.encodeElement((short)43, concatBytes(new byte[][]{this.encodeElement
					((short)8, this.encodeString(screenName)), this.encodeElement((short)22,
					this.encodeString(groupId))}));
		}

		byte[] body = concatBytes(new byte[][]{this.encodeTag((short)282, true, false),
				this.encodeElement((short)276, this.encodeString(inviteId)),
				this.encodeElement((short)5, this.encodeBoolean(accept)), screenNameElement, END});
		return this.wrapWithHeader(true, this.host, body);
	}

	public final byte[] buildRegisterRequest(String inviteType, String groupId, String note, String[] users, String screenName) {
		// users must not be null. Each entry becomes element 57 wrapping element 58 with the name
		// as given; an empty array leaves element 39 with no children.
		byte[][] userElements = new byte[users.length][];

		for(int i = 0; i < userElements.length; ++i) {
			userElements[i] = this.encodeElement((short)57, this.encodeElement((short)58,
					this.encodeString(users[i])));
		}

		byte[] body;
		// Both branches send the inherited host as element 276 and end with element 60 holding
		// encodeInt(600), which is {-61, 2, 2, 88}. Only the group branch adds element 22 and the
		// element 43 pair.
		if (groupId != null) {
			body = concatBytes(new byte[][]{this.encodeTag((short)278, true, false),
					this.encodeElement((short)276, this.encodeString(this.host)), this.encodeElement((short)280,
					this.encodeString(inviteType)), this.encodeElement((short)39, concatBytes(userElements)),
					this.encodeElement((short)22, this.encodeString(groupId)), this.encodeElement((short)277,
					this.encodeString(note)), this.encodeElement((short)43, concatBytes(new byte[][]{this.encodeElement
					((short)8, this.encodeString(screenName)), this.encodeElement((short)22,
					this.encodeString(groupId))})), this.encodeElement((short)60,
					encodeInt(600)), END});
		} else {
			body = concatBytes(new byte[][]{this.encodeTag((short)278, true, false),
					this.encodeElement((short)276, this.encodeString(this.host)), this.encodeElement((short)280,
					this.encodeString(inviteType)), this.encodeElement((short)39, concatBytes(userElements)),
					this.encodeElement((short)277, this.encodeString(note)), this.encodeElement((short)60,
					encodeInt(600)), END});
		}

		return this.wrapPayload(body);
	}

	public final byte[] buildSendRequest(String inviteId, String note, String[] users) {
		// Same user list as buildRegisterRequest, but inviteId goes as element 276 and no element
		// 60 is sent.
		byte[][] userElements = new byte[users.length][];

		for(int i = 0; i < userElements.length; ++i) {
			userElements[i] = this.encodeElement((short)57, this.encodeElement((short)58,
					this.encodeString(users[i])));
		}

		byte[] body = concatBytes(new byte[][]{this.encodeTag((short)263, true, false),
				this.encodeElement((short)276, this.encodeString(inviteId)), this.encodeElement((short)39,
				concatBytes(userElements)), this.encodeElement((short)277, this.encodeString(note)), END});
		return this.wrapPayload(body);
	}

	public final byte[] encodeKey(String transactionId) {
		// Tag 49 holds tag 42, which holds element 11 with encodeInt(200) = {-61, 1, -56} and
		// element 18 with "OK"; the two ENDs close 42 and then 49. The flag is cleared.
		byte[] body = concatBytes(new byte[][]{this.encodeTag
				((short)49, true, false), this.encodeTag((short)42, true, false),
				this.encodeElement((short)11, encodeInt(200)), this.encodeElement((short)18,
				this.encodeString("OK")), END, END});
		return this.wrapWithHeader(false, this.host, body);
	}

	public final byte[] buildAddRequest2(String operation, String contactList, String nick, String user, Vector extras) {
		// Only an AIM entry keyed OldName is kept, and later duplicates overwrite earlier ones.
		String oldName = null;
		if (extras != null) {
			for(int i = 0; i < extras.size(); ++i) {
				String[] extra = (String[])extras.elementAt(i);
				if (NetworkConfig.isAimSelected()) {
					if ("OldName".equals(extra[0])) {
						oldName = extra[1];
					} else if ("NewName".equals(extra[0])) {
					}
				}
			}
		}

		// Adds the "wv:" prefix unless it is already there. A non-empty "OldName" from extras then
		// replaces the result entirely.
		contactList = !contactList.startsWith("wv:") ? "wv:" + contactList : contactList;
		contactList = !ChatTextUtil.isEmpty(oldName) ? oldName : contactList;
		byte[] body;
		byte[] userElement;
		// A blank operation sends only the contact list inside tag 1046.
		if (isBlank(operation)) {
			body = concatBytes(new byte[][]{this.encodeTag
					((short)1046, true, false), this.encodeElement((short)12, this.encodeString(contactList)),
					END});
		} else {
			byte operationTag = 0;
			// AddNickList maps to tag 7 and RemoveNickList to 41. Any other value keeps 0. The
			// nick element from nick is sent only when adding.
			if (operation.equals("AddNickList")) {
				operationTag = 7;
			} else if (operation.equals("RemoveNickList")) {
				operationTag = 41;
			}

			// With AddNickList and a non-blank nick, the user goes inside element 32 together with
			// the nick as element 30; in every other case the user is sent alone as element 58.
			userElement = null;
			if (operationTag == 7 && !isBlank(nick)) {
				userElement = this.encodeElement((short)32,
						concatBytes(new byte[][]{this.encodeElement((short)30,
								this.encodeString(nick)), this.encodeElement((short)58,
								this.encodeString(user))}));
			} else {
				userElement = this.encodeElement((short)58, this.encodeString(user));
			}

			// The first END closes the operation tag and the second closes 1046. Tag 0 encodes as
			// the single token 64, because element 12 has left the page at 0.
			body = concatBytes(new byte[][]{this.encodeTag((short)1046, true, false),
					this.encodeElement((short)12, this.encodeString(contactList)), this.encodeTag(operationTag, true, false),
					userElement, END, END});
		}

		return this.wrapWithHeader(true, this.host, body, null);
	}

	public final byte[] buildQueryRequest(String contactList) {
		// The contact list is sent as given, without the wv: prefix that wrapRequest adds.
		byte[] body = concatBytes(new byte[][]{this.encodeTag((short)1032,
				true, false), this.encodeElement((short)12, this.encodeString(contactList)), END});
		return this.wrapPayload(body);
	}

	public final byte[] buildInfoRequest(String contactList) {
		// Same layout as buildQueryRequest, with tag 1037 in place of 1032.
		byte[] body = concatBytes(new byte[][]{this.encodeTag((short)1037,
				true, false), this.encodeElement((short)12, this.encodeString(contactList)), END});
		return this.wrapPayload(body);
	}

	public final byte[] buildCreateRequest(String onlineStatus, String availability, String alias, String statusText, boolean clientInfo,
										   boolean communicationCapabilities, boolean openChat) {
		Vector attributes = new Vector();
		// The status text attribute is always included first, so statusText must not be null. Each
		// attribute is a tag holding element 38 set true and the value in element 36.
		byte[] statusTextAttribute = concatBytes(new byte[][]{this.encodeTag
				((short)1323, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
				this.encodeElement((short)36, this.encodeString(statusText)), END});
		attributes.addElement(statusTextAttribute);
		if (!isBlank(onlineStatus)) {
			byte[] onlineStatusAttribute = concatBytes(new byte[][]{this.encodeTag
					((short)1313, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
					this.encodeElement((short)36, this.encodeString(onlineStatus)), END});
			attributes.addElement(onlineStatusAttribute);
		}

		// The client-info attribute carries the fixed pair {-128, 111} in element 1295 instead of
		// a string.
		if (clientInfo) {
			byte[] clientInfoAttribute = concatBytes(new byte[][]{this.encodeTag
					((short)1293, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
					this.encodeElement((short)1295, encodeByteTag((byte)111)), END});
			attributes.addElement(clientInfoAttribute);
		}

		if (!isBlank(availability)) {
			byte[] availabilityAttribute = concatBytes(new byte[][]{this.encodeTag
					((short)1326, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
					this.encodeElement((short)36, this.encodeString(availability)), END});
			attributes.addElement(availabilityAttribute);
		}

		if (!isBlank(alias)) {
			byte[] aliasAttribute = concatBytes(new byte[][]{this.encodeTag
					((short)1288, true, false), this.encodeElement((short)38, this.encodeBoolean(true)),
					this.encodeElement((short)36, this.encodeString(alias)), END});
			attributes.addElement(aliasAttribute);
		}

		// Attributes keep insertion order: status text, online status, client info, availability,
		// alias.
		byte[][] attributeElements = new byte[attributes.size()][];

		for(int i = 0; i < attributes.size(); ++i) {
			attributeElements[i] = (byte[])attributes.elementAt(i);
		}

		// Tag 35 is opened with the attribute bit, and the version tag bytes follow it directly,
		// before the collected attributes. The first END closes 35 and the second closes 1052.
		byte[] body = concatBytes(new byte[][]{this.encodeTag
				((short)1052, true, false), this.encodeTag((short)35, true, true),
				this.encodeVersionTag(), concatBytes(attributeElements), END, END});
		return this.wrapPayload(body);
	}

	public final byte[] buildRegisterRequest2(String sender, String recipient, String text, String contentType, String encoding) {
		// A recipient containing "/" is addressed with elements 21 and 22, and any other with 57
		// and 58; recipient must not be null.
		int recipientTag = 0;
		int recipientIdTag = 0;
		if (recipient.indexOf("/") != -1) {
			recipientTag = 21;
			recipientIdTag = 22;
		} else {
			recipientTag = 57;
			recipientIdTag = 58;
		}

		byte[] encodedContentType = null;
		// text/plain is matched exactly. For "image/png" the subtype starts at 0 + 6, giving
		// {-128, 16} followed by the inline string "png"; any other type is sent as its full
		// string.
		if (contentType.equals("text/plain")) {
			encodedContentType = encodeByteTag((byte)40);
		} else if (contentType.startsWith("image/")) {
			int subtypeStart = contentType.indexOf("image/") + "image/".length();
			encodedContentType = concatBytes(new byte[][]{encodeByteTag((byte)16), this.encodeString(contentType.substring(subtypeStart))});
		} else {
			encodedContentType = this.encodeString(contentType);
		}

		byte[] encodedEncoding;
		// A null encoding becomes {-128, 22}, BASE64 in any letter case becomes {-128, 7}, and any
		// other name is sent as a string.
		if (encoding == null) {
			encodedEncoding = encodeByteTag((byte)22);
		} else if (encoding.toUpperCase().equals("BASE64")) {
			encodedEncoding = encodeByteTag((byte)7);
		} else {
			encodedEncoding = this.encodeString(encoding);
		}

		// Element 15 holds the text length in UTF-8 bytes: encodeString adds one byte on each
		// side, hence the minus 2. Example: "hé" takes 3 bytes, giving {-61, 1, 3}. The END after
		// the inner group closes 1555, and the last END closes 1559.
		byte[] body = concatBytes(new byte[][]{this.encodeTag((short)1559, true, false),
				this.encodeElement((short)1544, this.encodeBoolean(false)), this.encodeTag((short)1555,
				true, false), concatBytes(new byte[][]{this.encodeElement
				((short)16, encodedContentType), this.encodeElement((short)14, encodedEncoding), this.encodeElement
				((short)15, encodeInt(this.encodeString(text).length - 2)),
				this.encodeElement((short)39, this.encodeElement((short)recipientTag,
						this.encodeElement((short)recipientIdTag, this.encodeString(recipient)))),
				this.encodeElement((short)44, this.encodeElement((short)57, this.encodeElement
						((short)58, this.encodeString(sender)))), this.encodeElement((short)60,
						encodeInt(600))}), END, this.encodeElement((short)13,
				this.encodeString(text)), END});
		return this.wrapPayload(body);
	}

	public final byte[] buildMergeRequest(String user, String[] contactLists) {
		byte[] presenceAttributes = null;
		// Yahoo adds five tags without content; for other networks the null array is dropped by
		// concatBytes.
		if (NetworkConfig.isYahooSelected()) {
			presenceAttributes = concatBytes(new byte[][]{this.encodeTag((short)1313, false, false),
					this.encodeTag((short)1293, false, false), this.encodeTag((short)1326,
					false, false), this.encodeTag((short)1288, false, false),
					this.encodeTag((short)1323, false, false)});
		}

		return this.wrapRequest(user, true, contactLists, presenceAttributes, null);
	}

	public final byte[] buildMergeRequest(String user, String[] contactLists, Vector extras) {
		// Same presence tags as the other overload; subscribe false selects operation tag 1042,
		// and extras are passed on.
		byte[] presenceAttributes = null;
		if (NetworkConfig.isYahooSelected()) {
			presenceAttributes = concatBytes(new byte[][]{this.encodeTag((short)1313, false, false),
					this.encodeTag((short)1293, false, false), this.encodeTag((short)1326,
					false, false), this.encodeTag((short)1288, false, false),
					this.encodeTag((short)1323, false, false)});
		}

		return this.wrapRequest(user, false, contactLists, presenceAttributes, extras);
	}

	private final byte[] wrapRequest(String user, boolean subscribe, String[] contactLists, byte[] presenceAttributes, Vector extras) {
		if (extras != null && !subscribe) {
			for(int i = 0; i < extras.size(); ++i) {
				String[] extra = (String[])extras.elementAt(i);
				"GetBartInfo".equals(extra[0]);
			}
		}

		// Targets are encoded before the operation tag but land after it, so the page is preset to
		// 4, the page of 1053 and 1042. Their first tag, 57 or 12 on page 0, then carries its own
		// switch back to page 0.
		this.codePage = 4;
		byte[] targetElements = null;
		// A non-blank user takes precedence over contactLists and is lowercased with the wv:
		// prefix. Contact list names get the prefix but keep their case, and with neither no
		// target is sent.
		if (isBlank(user)) {
			if (contactLists != null) {
				byte[][] contactListElements = new byte[contactLists.length][];

				for(int i = 0; i < contactLists.length; ++i) {
					contactListElements[i] = this.encodeElement((short)12, this.encodeString(toWvName(contactLists[i])));
				}

				targetElements = concatBytes(contactListElements);
			} else {
				targetElements = new byte[0];
			}
		} else {
			targetElements = concatBytes(new byte[][]{this.encodeTag
					((short)57, true, false), this.encodeElement((short)58, this.encodeString
					(toWvName(user.toLowerCase()))), END});
		}

		// subscribe chooses between the two operation tags: 1053 when true, 1042 otherwise.
		int operationTag = subscribe ? 1053 : 1042;
		byte[] emptyBlock = new byte[0];
		// Reset so the operation tag, encoded next, gets a switch to page 4; tag 35 then gets a
		// switch to page 0, even if the targets already left the output on page 0.
		this.codePage = 0;
		// The END after the presence tags closes tag 35 and the last END closes the operation tag;
		// emptyBlock adds no bytes.
		byte[] body = concatBytes(new byte[][]{this.encodeTag
				((short)operationTag, true, false), targetElements, this.encodeTag((short)35, true, true),
				this.encodeVersionTag(), presenceAttributes, END, emptyBlock, END});
		return this.wrapWithHeader(true, this.host, body, null);
	}

	public final byte[] buildBatchRequest2(String user, String[] contactLists) {
		// Same presetting as wrapRequest: targets are encoded against page 4 because they follow
		// tag 1048, which lies on page 4.
		this.codePage = 4;
		byte[] targetElements = null;
		if (isBlank(user)) {
			if (contactLists != null) {
				byte[][] contactListElements = new byte[contactLists.length][];

				for(int i = 0; i < contactLists.length; ++i) {
					contactListElements[i] = this.encodeElement((short)12, this.encodeString(toWvName(contactLists[i])));
				}

				targetElements = concatBytes(contactListElements);
			} else {
				targetElements = new byte[0];
			}
		} else {
			targetElements = concatBytes(new byte[][]{this.encodeTag
					((short)57, true, false), this.encodeElement((short)58, this.encodeString
					(toWvName(user.toLowerCase()))), END});
		}

		this.codePage = 0;
		byte[] body = concatBytes(new byte[][]{this.encodeTag
				((short)1048, true, false), targetElements, END});
		return this.wrapPayload(body);
	}

	public final byte[] buildPairRequest(String transactionId, String messageId) {
		// The envelope carries transactionId in the host position, and the flag is cleared.
		byte[] body = concatBytes(new byte[][]{this.encodeTag
				((short)1554, true, false), this.encodeElement((short)27, this.encodeString(messageId)), END});
		return this.wrapWithHeader(false, transactionId, body);
	}

	public final byte[] buildStatusRequest() {
		return this.wrapPayload(this.encodeTag((short)1547, false, false));
	}

	public final byte[] buildOptionRequest(boolean inUse, boolean add, String user) {
		// add chooses between element 6 and element 40 to wrap the name.
		byte[] body = concatBytes(new byte[][]{this.encodeTag
				((short)1542, true, false), this.encodeTag((short)1541, true, false),
				this.encodeElement((short)24, this.encodeBoolean(inUse)), this.encodeElement(add
						? (short)6
						: (short)40, this.encodeElement((short)58, this.encodeString(user))), END, END});
		return this.wrapPayload(body);
	}

	public final byte[] buildRangeRequest(String a, String b, int c, String d, int e) {
		return null;
	}

	public final byte[] buildLookupRequest(String a) {
		return null;
	}

	/**
	 * Only null and zero length count as blank; a string of spaces does not.
	 */
	private static final boolean isBlank(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * Element 55 holding string setting 132 as an inline string.
	 */
	private final byte[] encodeClientVersion() {
		return this.encodeElement((short)55, this.encodeString
				(NetworkConfig.getStringSetting((short)132)));
	}

	/**
	 * Bytes {6}, the inline string "1.1", then END, placed right after a tag opened with the
	 * attribute bit.
	 */
	private final byte[] encodeVersionTag() {
		return concatBytes(new byte[][]{{6}, this.encodeString
				("1.1"), END});
	}

	/**
	 * Case-sensitive and idempotent: "bob" becomes "wv:bob" and "wv:bob" is unchanged, but
	 * "WV:bob" becomes "wv:WV:bob".
	 */
	private static final String toWvName(String name) {
		return name.startsWith("wv:") ? name : "wv:" + name;
	}

	/**
	 * Envelope with the flag set, the inherited host, and no extra block.
	 */
	private byte[] wrapPayload(byte[] body) {
		return this.wrapWithHeader(true, this.host, body);
	}

	/**
	 * Writes the pending table into the header and clears it, so a later call with no new entries
	 * uses DEFAULT_HEADER. Example: after encodeUtf8Buffered("xmlns") the table holds 6 bytes, so
	 * the header is HEADER_PREFIX, {6}, those six bytes, then HEADER_SUFFIX.
	 */
	final byte[] firstPayload(byte[][] parts) {
		byte[] header;
		if (this.stringTable != null) {
			// pending string table: its length as a varint, then the collected strings
			byte[] encodedLength = encodeVarint(this.stringTableLength);
			byte[] stringTableBlock = new byte[this.stringTableLength + encodedLength.length];
			System.arraycopy(encodedLength, 0, stringTableBlock, 0, encodedLength.length);
			System.arraycopy(this.stringTable, 0, stringTableBlock, encodedLength.length, this.stringTableLength);
			this.stringTable = null;
			this.stringTableLength = 0;
			header = new byte[HEADER_PREFIX.length + stringTableBlock.length + HEADER_SUFFIX.length];
			System.arraycopy(HEADER_PREFIX, 0, header, 0, HEADER_PREFIX.length);
			System.arraycopy(stringTableBlock, 0, header, HEADER_PREFIX.length, stringTableBlock.length);
			System.arraycopy(HEADER_SUFFIX, 0, header, HEADER_PREFIX.length + stringTableBlock.length, HEADER_SUFFIX.length);
		} else {
			header = DEFAULT_HEADER;
		}

		byte[] payload;
		// Before login the header is followed by the inherited client name; after it, only the
		// session mark.
		if (this.loggedIn) {
			payload = concatBytes(new byte[][]{header, SESSION_MARK, PAIR_END, concatBytes(parts), PAIR_END});
		} else {
			payload = concatBytes(new byte[][]{header, NEW_SESSION_MARK, CLIENT_TAG, this.encodeString
					(this.clientName), PAIR_END, concatBytes(parts), PAIR_END});
		}

		return payload;
	}

	/**
	 * Yahoo is checked first, so if both networks report selected the Yahoo identity wins.
	 */
	private static String clientIdentity() {
		return NetworkConfig.isYahooSelected()
				? "yahoo/V1.0"
				: (NetworkConfig.isAimSelected()
				? "aol.com/V1.2"
				: "");
	}

	private byte[] wrapWithHeader(boolean flagSet, String transactionId, byte[] body) {
		return this.wrapWithHeader(flagSet, transactionId, body, null);
	}

	/**
	 * Envelope: message start, the flag byte chosen by flagSet, the host string, the version block,
	 * the body, END, the optional extra block (null becomes empty), then END.
	 */
	private byte[] wrapWithHeader(boolean flagSet, String transactionId, byte[] body, byte[] extraBlock) {
		// A null extraBlock becomes an empty array, so the closing ENDs are written in either
		// case.
		extraBlock = extraBlock == null ? new byte[0] : extraBlock;
		byte[] message = concatBytes(new byte[][]{MESSAGE_START, flagSet
				? FLAG_SET
				: FLAG_CLEAR, HOST_TAG, this.encodeString(transactionId), VERSION_BLOCK, body, END, extraBlock, END});
		// the next document starts on page 0 at the receiver
		this.codePage = 0;
		return message;
	}

	// the high byte selects the code page; a page switch is emitted only when it changes
	private byte[] encodeTag(short tag, boolean hasContent, boolean hasAttributes) {
		// Example: tag 1050 is 0x41A, giving page 4 and token 26, or 90 with content; if codePage
		// was 0 the result is {0, 4, 90} and codePage becomes 4.
		byte page = (byte)(255 & tag >> 8);
		byte token = (byte)(255 & tag >> 0);
		token = (byte)(hasContent ? token | 64 : token);
		token = (byte)(hasAttributes ? token | 128 : token);
		byte[] encoded;
		if (page != this.codePage) {
			this.codePage = page;
			encoded = new byte[]{0, this.codePage, token};
		} else {
			encoded = new byte[]{token};
		}

		return encoded;
	}

	/**
	 * Opens the tag with the content bit, writes the content, then END; a null content is dropped
	 * by concatBytes, leaving an empty element.
	 */
	private byte[] encodeElement(short tag, byte[] content) {
		return concatBytes(new byte[][]{this.encodeTag
				(tag, true, false), content, END});
	}

	/**
	 * The result is two bytes longer than the UTF-8 form. value must not be null, and every Java
	 * platform is required to support UTF-8.
	 */
	private byte[] encodeString(String value) {
		try {
			return concatBytes(new byte[][]{STR_START, value.getBytes("UTF-8"),
					STR_END});
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * The name is stored in the string table and referenced by offset, while the value is inline:
	 * {68}, offset varint, value string, END.
	 */
	private byte[] encodeNamedValue(String name, String value) {
		byte[] nameReference = this.encodeUtf8Buffered(name);
		return concatBytes(new byte[][]{{68}, nameReference, this.encodeString(value), END});
	}

	private byte[] encodeBoolean(boolean value) {
		// Always two bytes: -128 then 44 for true or 11 for false, since both numbers fit in one
		// varint byte.
		byte[] prefix = new byte[]{(new Integer(128)).byteValue()};
		return value ? concatBytes(new byte[][]
				{prefix, encodeVarint(44)}) : concatBytes(new byte[][]
				{prefix, encodeVarint(11)});
	}

	private static byte[] encodeInt(int value) {
		// Writes -61, the byte count, then the bytes most significant first, with no leading zero
		// bytes. Example: 600 (0x258) gives {-61, 2, 2, 88}, and 0 gives {-61, 1, 0}. A negative
		// value stops after one byte because the shifted value is not above 0.
		int count = 0;
		byte[] reversedBytes = new byte[4];
		do {
			reversedBytes[count++] = (byte)value;
		} while ((value >>= 8) > 0);

		byte[] encoded = new byte[count + 2];
		encoded[0] = -61;
		encoded[1] = (new Integer(count)).byteValue();

		for(int position = 2; count > 0; encoded[position++] = reversedBytes[count]) {
			--count;
		}

		return encoded;
	}

	private static byte[] encodeByteTag(byte token) {
		return new byte[]{-128, token};
	}

	/**
	 * Seven bits per byte, most significant group first, with the high bit set on every byte but
	 * the last. Example: 300 splits into 2 and 44, giving {-126, 44}. value must be non-negative:
	 * a negative one never shifts to 0 and overruns the five-slot buffer.
	 */
	private static byte[] encodeVarint(int value) {
		byte[] reversedGroups = new byte[5];
		int count = 0;

		do {
			reversedGroups[count++] = (byte)(127 & value);
		} while ((value >>= 7) != 0);

		byte[] encoded = new byte[count];
		int position = 0;

		// count is decremented before each write, so groups count-1 down to 1 get the continuation
		// bit and group 0 is written last without it.
		for(; count > 1; encoded[position++] = (byte)(128 | reversedGroups[count])) {
			--count;
		}

		encoded[position] = reversedGroups[0];
		return encoded;
	}

	/**
	 * Null parts are skipped in both the sizing and the copying pass, so callers pass null for
	 * optional pieces; all nulls yield a zero-length array.
	 */
	private static byte[] concatBytes(byte[][] parts) {
		byte[] part = null;
		int length = 0;

		int i;
		for(i = 0; i < parts.length; ++i) {
			part = parts[i];
			if (part != null) {
				length += part.length;
			}
		}

		// Totals above 40000 bytes request a garbage collection before the allocation.
		if (length > 40000) {
			System.gc();
		}

		byte[] result = new byte[length];
		length = 0;

		for(i = 0; i < parts.length; ++i) {
			part = parts[i];
			if (part != null) {
				for(int j = 0; j < part.length; ++j) {
					result[length] = part[j];
					++length;
				}
			}
		}

		return result;
	}

	// appends the string to the string table and returns its offset as a varint
	private byte[] encodeUtf8Buffered(String value) {
		try {
			if (this.stringTable == null) {
				this.stringTable = new byte[256];
			}

			byte[] entry = concatBytes(new byte[][]{value.getBytes("UTF-8"),
					STR_END});
			// When the free space is too small, the table is copied into an array sized for the
			// used bytes, this entry, and 256 spare bytes.
			if (this.stringTable.length - this.stringTableLength < entry.length) {
				byte[] oldTable = new byte[this.stringTableLength];
				System.arraycopy(this.stringTable, 0, oldTable, 0, this.stringTableLength);
				this.stringTable = new byte[this.stringTableLength + entry.length + 256];
				System.arraycopy(oldTable, 0, this.stringTable, 0, this.stringTableLength);
			}

			System.arraycopy(entry, 0, this.stringTable, this.stringTableLength, entry.length);
			int offset = this.stringTableLength;
			this.stringTableLength += entry.length;
			return encodeVarint(offset);
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

}
