/*
 * Parses one transaction of an XML message by plain string searches and stores what it finds as
 * keyed values through putValue, mostly as Vectors of strings or of two-element Vectors. The
 * constructor takes the TransactionContent from this.name, turns the name of its first tag into a
 * two-letter type code, runs that type's handler, stores the result code, and then reads the
 * transaction id as the label. Repeated elements are read through the remaining cursor, which
 * enter places and takeField moves forward. getNextItem chains later transactions in the same text
 * as new parsers that share this one's session id.
 */
package unnamed;

import java.util.Vector;

class TransactionParser extends ParsedDocument
{
	/**
	 * Position within secondaryText for repeated elements; enter sets it, and takeField reads from
	 * it and, when asked, moves it past the element it read.
	 */
	private String remaining;

	public TransactionParser(String docString)
	{
		super(docString, (short) 1);
		this.remaining = null;
		this.parseContent();
		this.label = getTitle();
	}

	public String getTitle()
	{
		// An absent id gives "", which is cached as well, so the search runs once.
		if (this.altName == null) {
			this.altName = getElement(getElement(this.name, "TransactionDescriptor"), "TransactionID");
		}

		return this.altName;
	}

	public String getSummary()
	{
		if (this.tag == null) {
			this.tag = getElement(this.name, "SessionID");
		}

		return this.tag;
	}

	public void prepare() { }

	private void parseContent()
	{
		this.secondaryText = getElement(this.name, "TransactionContent");
		// For content starting with <NewMessage> the type is NewMessage, and it must equal a case
		// in setType exactly.
		int typeEnd = this.secondaryText.indexOf(">");
		int typeStart = this.secondaryText.indexOf("<") + 1;
		this.setType(this.secondaryText.substring(typeStart, typeEnd));
		String poll;
		if (!Config.isEmpty(poll = getElement(this.name, "Poll")) && poll.toUpperCase().equals("T")) {
			this.dirty = true;
		}

		this.handleResult();
	}

	private void setType(String type)
	{
		// A type outside this list leaves typeCodeValue unchanged, and the handlers run before the
		// code is set.
		if (type.equals("CancelAuth-Request")) {
			this.typeCodeValue = "CR";
		} else if (type.equals("ClientCapability-Response")) {
			this.handleCapability();
			this.typeCodeValue = "PC";
		} else if (type.equals("DeliveryReport-Request")) {
			this.typeCodeValue = "DR";
		} else if (type.equals("Disconnect")) {
			this.typeCodeValue = "DI";
		} else if (type.equals("GetAttributeList-Response")) {
			this.typeCodeValue = "AG";
		} else if (type.equals("GetBlockedList-Response")) {
			this.handleBlockedList();
			this.typeCodeValue = "BG";
		} else if (type.equals("GetGroupMembers-Response")) {
			this.typeCodeValue = "MG";
		} else if (type.equals("GetGroupProps-Response")) {
			this.typeCodeValue = "RG";
		} else if (type.equals("GetList-Response")) {
			this.handleContactList();
			this.typeCodeValue = "LG";
		} else if (type.equals("GetMessageList-Response")) {
			this.typeCodeValue = "RM";
		} else if (type.equals("GetMessage-Response")) {
			this.typeCodeValue = "MX";
		} else if (type.equals("GetPresence-Response")) {
			this.handlePresence();
			this.typeCodeValue = "PG";
		} else if (type.equals("GetSPInfo-Response")) {
			this.typeCodeValue = "SG";
		} else if (type.equals("GetWatcherList-Response")) {
			this.typeCodeValue = "WG";
		} else if (type.equals("GroupChangeNotice")) {
			this.handleGroupChange();
			this.typeCodeValue = "GG";
		} else if (type.equals("KeepAlive-Response")) {
			this.putValue("KA", this.getField("KeepAliveTime"));
			this.typeCodeValue = "AK";
		} else if (type.equals("ListManage-Response")) {
			this.handleNickList();
			this.typeCodeValue = "ML";
		} else if (type.equals("Login-Response")) {
			this.handleLogin();
			this.typeCodeValue = "RL";
		} else if (type.equals("NewMessage")) {
			this.handleNewMessage();
			this.typeCodeValue = "NM";
		} else if (type.equals("PresenceAuth-Request")) {
			this.handlePresenceAuth();
			this.typeCodeValue = "PR";
		} else if (type.equals("PresenceNotification-Request")) {
			this.handlePresence();
			this.typeCodeValue = "PN";
		} else if (type.equals("SendMessage-Response")) {
			this.typeCodeValue = "MS";
		} else if (type.equals("Service-Response")) {
			this.typeCodeValue = "QS";
		} else if (type.equals("Status")) {
			this.typeCodeValue = "ST";
		}

	}

	// Returns the content of the first <element> in text, or "" when the element is absent
	private static String getElement(String text, String element)
	{
		// The open tag is found by prefix, so "<User" also matches "<UserID>"; if a tag opens
		// without its close, substring throws StringIndexOutOfBoundsException, which only
		// readNestedOrEmpty catches.
		int closeIndex = text.indexOf("</" + element + ">");
		int openIndex = text.indexOf("<" + element);
		int contentStart;
		contentStart = text.indexOf(">", openIndex) + 1;
		return openIndex == -1 ? "" : text.substring(contentStart, closeIndex);
	}

	private final String getField(String element)
	{
		return getElement(this.secondaryText, element);
	}

	private final String getNestedField(String outer, String inner)
	{
		return getElement(getElement(this.secondaryText, outer), inner);
	}

	// Returns the text following the first </element>, or "" when the element is absent
	private static String skipElement(String text, String element)
	{
		int closeIndex = text.indexOf("</" + element + ">");
		int restStart;
		restStart = text.indexOf(">", closeIndex) + 1;
		return closeIndex == -1 ? "" : text.substring(restStart);
	}

	/**
	 * With advance, the cursor lands past the first element, so a later takeField of the same name
	 * reads the second one; the return value always comes from the full secondaryText.
	 */
	private String enter(String element, boolean advance)
	{
		if (advance) {
			this.remaining = skipElement(this.secondaryText, element);
		} else {
			this.remaining = this.secondaryText;
		}

		return getElement(this.secondaryText, element);
	}

	/**
	 * With the cursor at "<UserID>a</UserID><UserID>b</UserID>", takeField("UserID", true) returns
	 * a, then b, then "", and that empty string ends the callers' loops.
	 */
	private String takeField(String element, boolean advance)
	{
		String value = getElement(this.remaining, element);
		if (advance) {
			this.remaining = skipElement(this.remaining, element);
		}

		return value;
	}

	private final String readNested(String outer, String inner, boolean advance)
	{
		return getElement(this.enter(outer, advance), inner);
	}

	private final String readNestedField(String outer, String inner, boolean advance)
	{
		return getElement(this.takeField(outer, advance), inner);
	}

	/**
	 * If the inner lookups fail after takeField has advanced, the result is "" but the cursor has
	 * still moved.
	 */
	private final String readNestedOrEmpty(String outer, String middle, String inner, boolean advance)
	{
		String value = "";

		try {
			value = getElement(this.readNestedField(outer, middle, advance), inner);
		} catch (Exception ignored) {
		}

		return value;
	}

	private static boolean hasElement(String text, String element)
	{
		int tagStart = text.indexOf("<");
		return tagStart != -1 && text.startsWith(element, tagStart + 1);
	}

	public ParsedDocument getNextItem()
	{
		TransactionParser next = null;
		String rest;
		// The rest becomes a new parser only if it holds another <Transaction>; presetting tag
		// skips its own SessionID search, so every parser in the chain reports the first one's id,
		// and the last returns null.
		if ((rest = skipElement(this.name, "Transaction")) != null && rest.indexOf("<Transaction>") != -1) {
			next = new TransactionParser(rest);
			next.tag = this.getSummary();
		}

		return next;
	}

	private final void handleResult()
	{
		String code = this.getNestedField("Result", "Code");
		if (!Config.isEmpty(code)) {
			this.putValue("ST", code);
		}

	}

	private final void handleLogin()
	{
		this.putValue("KA", this.getField("KeepAliveTime"));
		this.putValue("NO", this.getField("Nonce"));
		this.putValue("DI", this.getField("DigestSchema"));
	}

	/**
	 * Generation A reads the TCP CIR address as "TA" and "TP"; generation B reads the agreed CIR
	 * methods and that address as pairs under "AP": [["SC", ["ST", ...]], ["TA", address], ["TP",
	 * port]], a method by the first two letters of its name (STCP is ST, SSMS is SS).
	 */
	private final void handleCapability()
	{
		// TA and TP are stored first because the pairs below read them back through getValue.
		this.putValue("TA", this.getField("TCPAddress"));
		this.putValue("TP", this.getField("TCPPort"));
		Vector methods = new Vector(2);
		for (String method = this.enter("SupportedCIRMethod", true); !Config.isEmpty(method); method = this.takeField("SupportedCIRMethod", true)) {
			methods.addElement(method.substring(0, 2));
		}

		Object[] pairs = { "SC", methods, "TA", this.getValue("TA"), "TP", this.getValue("TP") };
		Vector capabilities = new Vector(3);
		// The array is read two entries at a time, and each key with its value becomes one
		// two-element Vector.
		for (int i = 0; i < pairs.length; i += 2) {
			Vector pair = new Vector(2);
			pair.addElement(pairs[i]);
			pair.addElement(pairs[i + 1]);
			capabilities.addElement(pair);
		}

		this.putValue("AP", capabilities);
	}

	private final void handleContactList()
	{
		String defaultList = this.getField("DefaultContactList");
		Vector contactLists = new Vector(4);
		if (!Config.isEmpty(defaultList)) {
			this.putValue("DC", defaultList);
		}

		// Every ContactList element is kept, in order; a single one is stored as a plain string.
		for (String contactList = this.enter("ContactList", true); !Config.isEmpty(contactList); contactList = this.takeField("ContactList", true)) {
			contactLists.addElement(contactList);
		}

		if (contactLists.size() == 1) {
			this.putValue("CL", contactLists.elementAt(0));
		} else if (contactLists.size() > 1) {
			this.putValue("CL", contactLists);
		}

	}

	private final void handleNickList()
	{
		int nickListStart = 0;
		Vector users = new Vector(10);
		if ((nickListStart = this.secondaryText.indexOf("<NickList")) != -1) {
			// Each pass either reads Name and UserID from the NickName now first in line and then
			// skips it, or takes the next UserID; the first empty UserID ends the list, and UN is
			// stored even when it is empty.
			this.remaining = this.secondaryText.substring(nickListStart + "<NickList".length());

			while(true) {
				String nickName = null;
				String userId;
				if (hasElement(this.remaining, "NickName")) {
					nickName = this.readNestedField("NickName", "Name", false);
					userId = this.readNestedField("NickName", "UserID", false);
					this.takeField("NickName", true);
				} else {
					userId = this.takeField("UserID", true);
				}

				if (Config.isEmpty(userId)) {
					break;
				}

				// Plain user id, or a (name, user id) pair when a nick name is present
				Object entry = userId;
				if (nickName != null) {
					Vector pair = new Vector(2);
					pair.addElement(nickName);
					pair.addElement(userId);
					entry = pair;
				}

				users.addElement(entry);
			}
		}

		this.putValue("UN", users);
	}

	private void handlePresence()
	{
		Vector presences = new Vector(10);
		// Each Presence becomes [userId, [[OS, v], [UA, v], [AI, v], [CT, v]]]; only the
		// ClientInfo lookup advances the cursor past the current Presence, so the UserID read at
		// the end of a pass belongs to the next Presence.
		String userId = this.readNested("Presence", "UserID", false);

		while(userId.length() > 0) {
			Vector attributes = new Vector(3);
			Vector entry = new Vector(2);
			entry.addElement("OS");
			entry.addElement(this.readNestedOrEmpty("Presence", "OnlineStatus", "PresenceValue", false));
			attributes.addElement(entry);
			Vector mappedEntry = new Vector(2);
			mappedEntry.addElement("UA");
			String availability = this.readNestedOrEmpty("Presence", "UserAvailability", "PresenceValue", false);
			// Availability is matched ignoring case, while client types below are matched exactly,
			// and an unlisted value of either is kept as read.
			if (availability.toUpperCase().equals("AVAILABLE")) {
				availability = "AV";
			} else if (availability.toUpperCase().equals("DISCREET")) {
				availability = "DI";
			} else if (availability.toUpperCase().equals("NOT_AVAILABLE")) {
				availability = "NA";
			}

			mappedEntry.addElement(availability);
			attributes.addElement(mappedEntry);
			entry = new Vector(2);
			entry.addElement("AI");
			entry.addElement(this.readNestedOrEmpty("Presence", "Alias", "PresenceValue", false));
			attributes.addElement(entry);
			mappedEntry = new Vector(2);
			mappedEntry.addElement("CT");
			String clientType = this.readNestedOrEmpty("Presence", "ClientInfo", "ClientType", true);
			if (clientType.equals("MOBILE_PHONE")) {
				clientType = "MP";
			} else if (clientType.equals("COMPUTER")) {
				clientType = "CO";
			} else if (clientType.equals("PDA")) {
				clientType = "PD";
			} else if (clientType.equals("CLI")) {
				clientType = "CL";
			}

			mappedEntry.addElement(clientType);
			attributes.addElement(mappedEntry);
			entry = new Vector(2);
			entry.addElement(userId);
			entry.addElement(attributes);
			userId = this.readNestedField("Presence", "UserID", false);
			presences.addElement(entry);
		}

		this.putValue("PR", presences);
	}

	private void handleNewMessage()
	{
		// A sender with no UserID is stored under SN as [SName, GroupID]; otherwise only SE holds
		// the id.
		String userId = this.getNestedField("Sender", "UserID");
		Vector sender;
		if (Config.isEmpty(userId)) {
			sender = new Vector(2);
			sender.addElement(this.getNestedField("Sender", "SName"));
			sender.addElement(this.getNestedField("Sender", "GroupID"));
			this.putValue("SN", sender);
		} else {
			this.putValue("SE", userId);
		}

		this.putValue("MC", unescapeXml(this.getField("ContentData"), 0));
		this.putValue("MI", this.getField("MessageID"));
	}

	private void handlePresenceAuth()
	{
		this.putValue("UI", this.getField("UserID"));
	}

	private void handleGroupChange()
	{
		String screenName = null;
		this.putValue("GI", this.getField("GroupID"));
		// A non-empty Joined sends the names to JU and anything else sends them to LU, and both
		// loops read each ScreenName's SName in the content, in order.
		if (this.getField("Joined").length() > 0) {
			Vector joined = new Vector(5);

			for(screenName = this.readNested("ScreenName", "SName", true); screenName.length() > 0; screenName = this.readNestedField("ScreenName", "SName", true)) {
				joined.addElement(screenName);
			}

			this.putValue("JU", joined);
		} else {
			Vector left = new Vector(5);

			for(screenName = this.readNested("ScreenName", "SName", true); screenName.length() > 0; screenName = this.readNestedField("ScreenName", "SName", true)) {
				left.addElement(screenName);
			}

			this.putValue("LU", left);
		}

	}

	private void handleBlockedList()
	{
		Vector blocked = new Vector(10);

		for(String userId = this.enter("UserID", true); userId.length() > 0; userId = this.takeField("UserID", true)) {
			blocked.addElement(userId);
		}

		this.putValue("BL", blocked);
	}

	// Replaces the predefined XML entities, starting the search at the given index
	public static String unescapeXml(String text, int from)
	{
		String[][] entities = new String[][]{{"&lt;", "<"}, {"&gt;", ">"}, {"&amp;", "&"}, {"&quot;", "\""}, {"&apos;", "'"}};
		int ampersand = text.indexOf("&", from);
		// Each call handles one '&', and if no ';' follows it the text is returned as it stands;
		// "a &lt; b" finds "&lt;" at 2, becomes "a < b", and the search resumes at 3.
		if (ampersand > -1) {
			int semicolon = text.indexOf(";", ampersand);
			int next = ampersand + 1;
			if (semicolon > ampersand) {
				String entity = text.substring(ampersand, semicolon + 1);
				int index;

				for(index = 0; index < entities.length && !entities[index][0].equals(entity); ++index) {
				}

				if (index < entities.length) {
					// Searching resumes just after the substituted character, so "&amp;lt;"
					// becomes "&lt;" rather than "<". Unknown entities are left as they are and
					// the scan goes on after their '&'.
					return unescapeXml(text.substring(0, ampersand) + entities[index][1] + text.substring(semicolon + 1), next);
				}

				return unescapeXml(text, next);
			}
		}

		return text;
	}
}
