package unnamed;

import java.util.Vector;

import javax.microedition.pim.PIMItem;

/**
 * Parsed form of one protocol transaction; after parsing, type holds a two-letter code and the
 * extracted fields sit in the parallel keys and values vectors under short string keys.
 */
public class ProtocolMessage implements StringCallback, DialogCallback, IntCallback {
	public String xml;

	public short flags;

	public String sessionId;

	public String transactionId;

	public String content;

	private String cursor;

	public String type;

	public Vector keys;

	public Vector values;

	public boolean polled;

	private PIMItem item;

	private int position;

	private ContactListScreen session;

	public void onDismiss() {
	}

	public ProtocolMessage() {
	}

	/**
	 * The decoders argument is not used; parsing depends only on the raw bytes.
	 */
	public static final ProtocolMessage parse(byte[] tcpData, BlockCipher[] decoders) {
		return fromBytes(tcpData);
	}

	public ProtocolMessage(ContactListScreen p_session, PIMItem p_item, String p_content, int p_pos, Page errorScreen) {
		session = p_session;
		item = p_item;
		content = p_content;
		position = p_pos;
		// Replaces the session's current page, so a cancelled result goes back to errorScreen
		// rather than to the page shown before this object existed.
		session.page = errorScreen;
	}

	public ProtocolMessage(String p_xml, short p_flags) {
		this();

		xml = p_xml;
		flags = p_flags;

		keys = new Vector(5);
		values = new Vector(5);
	}

	public final int getIndex() {
		return -1;
	}

	public final int getOffset() {
		return -1;
	}

	public final boolean isOk()
	{
		// The XML-parsing constructor sets flags to 1, so messages built from XML never report ok
		// here.
		return flags == 0;
	}
	
	public final boolean isCancelled()
	{
		return false;
	}
	
	/**
	 * Throws NullPointerException when no request or response name matched and type was left
	 * unset. "DI" counts only when inputQuery is true.
	 */
	public final boolean isKnownType(boolean inputQuery)
	{
		return type.equals("PN") || 
			   type.equals("NM") ||
			  (inputQuery && type.equals("DI")) ||
			   type.equals("IU") ||
			   type.equals("GG") ||
			   type.equals("RI") ||
			   type.equals("IR") ||
			   type.equals("PO") ||
			   type.equals("PR") ||
			   type.equals("UL");
	}

	// On confirmation the content is stored into the PIM item, otherwise the previous page is shown again
	public void onResult(String text, int command, int index, boolean confirmed) {
		if (confirmed) {
			item.setString(position, 0, 0, content);
			ContactListScreen.saveItem(session, item, content);
			return;
		}

		session.page.show();
	}

	/**
	 * Duplicate keys are kept; get returns the value stored first.
	 */
	public final void put(String key, Object value) {
		keys.addElement(key);
		values.addElement(value);
	}

	public final Object get(String key) {
		int p_index = keys.indexOf(key);
		if (p_index != -1)
			return values.elementAt(p_index);
		else
			return null;
	}

	private String readField(String field, String subField) {
		return readTagContent(readTagContent(content, field), subField);
	}

	/**
	 * Resets or advances cursor for later readValueAdvance calls, but always reads from the start
	 * of content.
	 */
	private String readValue(String subField, boolean skip) {
		if (skip)
			cursor = skipPastTag(content, subField);
		else
			cursor = content;

		return readTagContent(content, subField);
	}

	/**
	 * Reads from cursor, the text left after earlier skips; an empty result means no further
	 * occurrence and ends the caller's loop.
	 */
	private String readValueAdvance(String subField, boolean skip) {
		String value = readTagContent(cursor, subField);

		if (skip)
			cursor = skipPastTag(cursor, subField);

		return value;
	}

	private String readFieldOf(String field, String subField, boolean skip) {
		return readTagContent(readValueAdvance(field, skip), subField);
	}

	private String readFieldThen(String field, String subField, boolean skip) {
		return readTagContent(readValue(field, skip), subField);
	}

	/**
	 * Any exception while reading becomes "", so one missing presence field does not stop the
	 * whole parse.
	 */
	private String readNested(String field, String subField, String subSubField, boolean skip) {
		try {
			return readTagContent(readFieldOf(field, subField, skip), subSubField);
		} catch (Exception e) {
			return "";
		}
	}

	private String readTag(String tag) {
		return readTagContent(content, tag);
	}

	public String getTransactionId() {
		String msg;

		// Parsed lazily once and cached; an empty result is cached as well.
		if (transactionId == null) {
			msg = readTagContent(xml, "TransactionDescriptor");
			transactionId = readTagContent(msg, "TransactionID");
		}

		return transactionId;
	}

	public String getSessionId() {
		if (sessionId == null)
			sessionId = readTagContent(xml, "SessionID");

		return sessionId;
	}

	public ProtocolMessage getEmbeddedTransaction() {
		String cmd;
		ProtocolMessage oMsg;

		// Checks for a second Transaction element after the first one closes.
		cmd = skipPastTag(xml, "Transaction");

		if (cmd == null || cmd.indexOf("<Transaction>") == -1)
			return null;

		oMsg = new ProtocolMessage(cmd);
		oMsg.sessionId = getSessionId();
		return oMsg;
	}

	public final static ProtocolMessage fromBytes(byte[] encoded) {
		String msg;
		String type;

		if (encoded == null || encoded.length == 0)
			return null;

		// A leading byte of 3 marks the binary form; any other data must start with an XML
		// declaration or a WV root (case-insensitive), else null.
		if (encoded[0] == (byte) 3)
			return new BinaryTransaction(encoded);

		msg = StringUtil.decodeBytes(encoded);

		// Throws for decoded text shorter than three characters.
		type = msg.substring(0, 3).toUpperCase();
		if (type.equals("<?X") || type.equals("<WV"))
			return new ProtocolMessage(msg);

		return null;
	}

	// Returns the text following the first closing tag, or "" if there is none
	private static String skipPastTag(String message, String tag) {
		// When the tag is missing, p_start is -1 and the search for ">" starts at -1, so p_end is
		// computed before the check and is not used.
		int p_start = message.indexOf("</" + tag + ">");
		int p_end = message.indexOf(">", p_start) + 1;

		if (p_start != -1)
			return message.substring(p_end);
		else
			return "";
	}

	// Returns the text between the opening and the closing tag, or "" if either is missing
	private static String readTagContent(String message, String tag) {
		// Takes the first closing tag and the first opening-tag prefix, so nested tags of the same
		// name pair incorrectly, and a prefix like "<UserIDx" also matches "<UserID".
		int p_start = message.indexOf("</" + tag + ">");
		int p_s = message.indexOf("<" + tag);
		int p_end = message.indexOf(">", p_s) + 1;

		if (p_s != -1 && p_start != -1)
			return message.substring(p_end, p_start);
		else
			return "";
	}

	/**
	 * Replaces entities one at a time and recurses from just past each replacement, so "&amp;lt;"
	 * becomes "&lt;", not "<". Unknown entities are left as they are and decoding goes on after them.
	 */
	private static String decodeEntities(String data, int offset) {
		int i;
		String[][] decoders = new String[][] { { "&lt;", "<" }, { "&gt;", ">" }, { "&amp;", "&" }, { "&quot;", "\"" },
				{ "&apos;", "'" } };

		offset = data.indexOf("&", offset);
		if (offset > -1) {
			int offsetEnd = data.indexOf(";", offset);

			if (offsetEnd > offset) {
				String entity = data.substring(offset, offsetEnd + 1);

				for (i = 0; i < decoders.length; i++) {
					if (decoders[i][0].equals(entity))
						break;
				}

				if (i < decoders.length)
					return decodeEntities(data.substring(0, offset) + decoders[i][1] + data.substring(offsetEnd + 1),
							offset + 1);
				return decodeEntities(data, offset + 1);
			}
		}

		return data;
	}

	private void readPresence() {
		String contact;

		// Each entry is [UserID, [[OS, value], [UA, code], [CT, code]]]. Only the third read
		// (client type) advances cursor past the Presence element.
		Vector presenceData = new Vector(10);
		contact = readFieldThen("Presence", "UserID", false);

		while (contact.length() > 0) {
			Vector data = new Vector(3);

			for (int i = 0; i < 3; i++) {
				Vector container = new Vector(2);
				String _return;
				boolean mute = (i == 2);

				switch (i) {
				case 0:
					container.addElement("OS");
					container.addElement(readNested("Presence", "OnlineStatus", "PresenceValue", mute));
					break;

				case 1:
					container.addElement("UA");
					_return = readNested("Presence", "UserAvailability", "PresenceValue", mute);

					// Availability values other than the three known ones pass through unchanged.
					if (_return.toUpperCase().equals("AVAILABLE"))
						_return = "AV";
					else if (_return.toUpperCase().equals("DISCREET"))
						_return = "DI";
					else if (_return.toUpperCase().equals("NOT_AVAILABLE"))
						_return = "NA";

					container.addElement(_return);
					break;

				case 2:
					container.addElement("CT");
					_return = readNested("Presence", "ClientInfo", "ClientType", mute);

					if (_return.equals("MOBILE_PHONE"))
						_return = "MP";
					else if (_return.equals("COMPUTER"))
						_return = "CO";
					else if (_return.equals("PDA"))
						_return = "PD";
					else if (_return.equals("CLI"))
						_return = "CL";

					container.addElement(_return);
					break;
				}

				data.addElement(container);
			}

			Vector out = new Vector(2);
			out.addElement(contact);
			out.addElement(data);

			// Reads the next Presence from cursor, which the ClientType read moved past the
			// current one; the loop ends when no UserID remains.
			contact = readFieldOf("Presence", "UserID", false);
			presenceData.addElement(out);
		}

		put("PR", presenceData);
	}

	public final String getStatus() {
		// The value is a single string when it came from the Result code; a Vector holds the
		// status first and its detail second.
		Object val = get("ST");

		if (val instanceof String)
			return (String) val;
		else if (val instanceof Vector)
			return (String) ((Vector) val).elementAt(0);
		else
			return null;
	}

	public final String getStatusDetail() {
		Object val = get("ST");

		if (val instanceof Vector) {
			Vector l = (Vector) val;

			if (l.size() > 1)
				return (String) l.elementAt(1);
		}

		return null;
	}

	public ProtocolMessage(String xml) {
		this(xml, (short) 1);

		String st;
		int p_st_begin;
		int p_st_end;
		cursor = null;

		content = readTagContent(this.xml, "TransactionContent");

		// Takes the first element name in TransactionContent; "/" becomes a space so "<Status/>"
		// gives "Status". Throws if the content has no tag.
		p_st_end = content.indexOf(">");
		p_st_begin = content.indexOf("<") + 1;

		st = content.substring(p_st_begin, p_st_end).replace('/', ' ');
		st = StringUtil.substringBefore(st, ' ');

		if (st.equals("CancelAuth-Request")) {
			type = "CR";

		} else if (st.equals("CancelInvite-Request")) {
			type = "CI";

		} else if (st.equals("CancelInviteUser-Request")) {
			type = "CU";

		} else if (st.equals("ClientCapability-Response")) {

			Vector out = new Vector();
			Vector out_1 = new Vector();
			Vector out_1_1 = new Vector();

			out_1.addElement("SC");

			// Bit 1 adds ST and bit 2 adds SS; both may be present.
			int support_bits = Settings.getSupportBits((short) 123);

			if ((support_bits & 1) != 0)
				out_1_1.addElement("ST");

			if ((support_bits & 2) != 0)
				out_1_1.addElement("SS");

			out_1.addElement(out_1_1);
			out.addElement(out_1);

			// Each STCP entry adds TA and TP pairs, always read from the first TCPAddress and
			// TCPPort in content.
			String contact = readValue("SupportedCIRMethod", true);
			while (contact.length() > 0) {
				if (contact.equals("STCP")) {
					Vector out_2 = new Vector();
					out_2.addElement("TA");
					out_2.addElement(readTag("TCPAddress"));

					Vector out_3 = new Vector();
					out_3.addElement("TP");
					out_3.addElement(readTag("TCPPort"));

					out.addElement(out_2);
					out.addElement(out_3);
				}

				contact = readValueAdvance("SupportedCIRMethod", true);
			}

			put("AP", out);
			type = "PC";

		} else if (st.equals("CreateList-Response")) {
			type = "LC";

		} else if (st.equals("DeliveryReport-Request")) {
			type = "DR";

		} else if (st.equals("Disconnect")) {
			type = "DI";

		} else if (st.equals("GetAttributeList-Response")) {
			type = "AG";

		} else if (st.equals("GetBlockedList-Response")) {
			Vector contacts = new Vector(10);

			String contact;

			contact = readValue("UserID", true);
			while (contact.length() > 0) {
				contacts.addElement(contact);
				contact = readValueAdvance("UserID", true);
			}

			put("BL", contacts);
			type = "BG";

		} else if (st.equals("GetGroupMembers-Response")) {
			type = "MG";

		} else if (st.equals("GetGroupProps-Response")) {
			type = "RG";

		} else if (st.equals("GetList-Response")) {
			Vector contacts = new Vector();
			String id_or_name;

			String default_contact_list = readTag("DefaultContactList");

			id_or_name = readValue("ContactList", true);

			if (!StringUtil.isEmpty(default_contact_list))
				put("DC", default_contact_list);

			while (!StringUtil.isEmpty(id_or_name)) {
				contacts.addElement(id_or_name);
				id_or_name = readValueAdvance("ContactList", true);
			}

			put("CL", contacts);
			type = "LG";

		} else if (st.equals("GetMessageList-Response")) {
			type = "RM";

		} else if (st.equals("GetMessage-Response")) {
			type = "MX";

		} else if (st.equals("GetPresence-Response")) {
			readPresence();
			type = "PG";

		} else if (st.equals("GetSPInfo-Response")) {
			type = "SG";

		} else if (st.equals("GetWatcherList-Response")) {
			type = "WG";

		} else if (st.equals("GroupChangeNotice")) {
			put("GI", readTag("GroupID"));

			// Either the left users or the joined users are stored, never both; an empty Joined
			// tag counts as absent.
			if (readTag("Joined").length() <= 0) {
				Vector left_users = new Vector(5);
				String username;

				username = readFieldThen("ScreenName", "SName", true);
				while (username.length() > 0) {
					left_users.addElement(username);
					username = readFieldOf("ScreenName", "SName", true);
				}

				put("LU", left_users);
			} else {

				Vector joined_users = new Vector(5);
				String username;

				username = readFieldThen("ScreenName", "SName", true);
				while (username.length() > 0) {
					joined_users.addElement(username);
					username = readFieldOf("ScreenName", "SName", true);
				}

				put("JU", joined_users);
			}

			type = "GG";

		} else if (st.equals("Invite-Response")) {
			put("II", readTag("InviteID"));

			Vector sender = new Vector(3);
			sender.addElement(readField("Sender", "SName"));
			sender.addElement(readField("Sender", "GroupID"));
			sender.addElement(readField("Sender", "UserID"));

			put("SN", sender);
			put("UI", readTag("Sender"));
			put("GI", readTag("GroupID"));
			put("AC", readTag("Acceptance"));

			type = "RI";

		} else if (st.equals("InviteUser-Request")) {
			Vector sender = new Vector(2);

			boolean sent_to_group = readField("Sender", "Group").length() > 0;

			if (sent_to_group) {
				sender.addElement(readField("Sender", "SName"));
				sender.addElement(readField("Sender", "GroupID"));
			} else {
				sender.addElement(readField("User", "UserID"));
				sender.addElement(readField("User", "ClientID"));
			}

			put("SN", sender);
			put("GI", readTag("GroupID"));

			put("IR", readTag("InviteNote"));
			put("II", readTag("InviteID"));
			put("IT", readTag("InviteType"));

			type = "IU";

		} else if (st.equals("JoinGroup-Response")) {
			
			Vector joined_contacts = new Vector(5);
			String contact;

			contact = readFieldThen("ScreenName", "SName", true);
			
			while (contact.length() > 0) {
				joined_contacts.addElement(contact);
				contact = readFieldOf("ScreenName", "SName", true);
			}

			put("JU", joined_contacts);
			put("WT", readField("WelcomeNote", "ContentData"));
			type = "GJ";

		} else if (st.equals("KeepAlive-Response")) {
			type = "AK";

		} else if (st.equals("LeaveGroup-Response")) {
			put("GI", readTag("GroupID"));
			type = "UL";

		} else if (st.equals("ListManage-Response")) {
			String screen_name;
			String user_id;
			Vector user_info;
			Vector login_invocation = new Vector(10);

			boolean has_screen_name = content.indexOf("<NickName>") != -1;

			if (has_screen_name) {
				// The name is read without skipping and the id with skipping, so both come from
				// the same NickName element before cursor moves on.
				screen_name = readFieldThen("NickName", "Name", false);
				user_id = readFieldThen("NickName", "UserID", true);
			} else {
				// Without nicknames, each UserID is stored as both name and id.
				screen_name = readValue("UserID", true);
				user_id = screen_name;
			}

			while (user_id.length() > 0) {
				user_info = new Vector(2);
				user_info.addElement(screen_name);
				user_info.addElement(user_id);
				login_invocation.addElement(user_info);

				if (has_screen_name) {
					screen_name = readFieldOf("NickName", "Name", false);
					user_id = readFieldOf("NickName", "UserID", true);
				} else {
					screen_name = readValueAdvance("UserID", true);
					user_id = screen_name;
				}
			}

			put("UN", login_invocation);
			type = "ML";

		} else if (st.equals("Login-Response")) {
			put("KA", readTag("KeepAliveTime"));
			put("DI", readTag("DigestSchema"));
			put("NO", readTag("Nonce"));
			type = "RL";

		} else if (st.equals("Logout-Request")) {
			type = "OR";

		} else if (st.equals("NewMessage")) {
			Vector sender_data = null;
			String group;

			// A message with a UserID sender is stored under SE; otherwise the group sender pair
			// is stored under SN.
			group = readField("Sender", "UserID");

			if (StringUtil.isEmpty(group)) {
				sender_data = new Vector(2);
				sender_data.addElement(readField("Sender", "SName"));
				sender_data.addElement(readField("Sender", "GroupID"));
				put("SN", sender_data);
			} else
				put("SE", group);

			put("ContentType", readField("MessageInfo", "ContentType"));
			put("ContentEncoding", readField("MessageInfo", "ContentEncoding"));
			put("ContentSize", readField("MessageInfo", "ContentSize"));
			put("MC", decodeEntities(readTag("ContentData"), 0));
			put("MI", readTag("MessageID"));

			type = "NM";

		} else if (st.equals("PresenceAuth-Request")) {
			put("UI", readTag("UserID"));
			type = "PR";

		} else if (st.equals("PresenceNotification-Request")) {
			readPresence();
			type = "PN";

		} else if (st.equals("RejectList-Response")) {
			type = "ER";

		} else if (st.equals("Search-Response")) {
			String id;
			put("SD", readTag("SearchID"));
			put("SF", readTag("SearchFindings"));
			put("CF", readTag("CompletionFlag"));
			put("SX", readTag("SearchIndex"));

			Vector users = new Vector(10);
			id = readValue("UserID", true);

			while (id.length() > 0) {
				users.addElement(id);
				id = readValueAdvance("UserID", true);
			}

			put("SR", users);

			type = "RS";

		} else if (st.equals("SendMessage-Response")) {
			type = "MS";

		} else if (st.equals("Service-Response")) {
			type = "QS";

		} else if (st.equals("Status")) {
			type = "ST";

		} else if (st.equals("SubscribeGroupNotice-Response")) {
			type = "US";
		}

		// Only a Poll value of "T" (case-insensitive) sets polled.
		String tag = readTagContent(xml, "Poll");
		if (!StringUtil.isEmpty(tag)) {
			if (tag.toUpperCase().equals("T"))
				polled = true;
		}

		// Done last, so a Result code overrides any earlier ST entry as seen by get.
		String result_code = readField("Result", "Code");
		if (!StringUtil.isEmpty(result_code))
			put("ST", result_code);
	}
}
