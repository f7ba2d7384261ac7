/*
 * Builds the XML messages of a Wireless Village CSP 1.1 client and returns each as bytes from
 * Config.toBytes. The messages cover login, capabilities, services, keep-alive, contact lists,
 * presence, instant messages and block lists, plus status and delivery responses. Each public
 * builder composes its body with element and elementWithAttributes, then hands it through
 * wrapRequest or wrapTransaction to buildEnvelope. buildEnvelope adds the session and transaction
 * descriptors and the namespaced wrappers. Requests use super.host as the transaction ID and
 * super.clientName as the session ID, while responses take the transaction ID they answer. User
 * IDs, passwords, nicknames, aliases, status text and message text go through escapeXml before
 * they are inserted.
 */
package unnamed;

import java.util.Vector;

final class WvRequestBuilder2 extends RequestEncoder {
   WvRequestBuilder2(String transactionId, String sessionId) {
      super(transactionId, sessionId);
   }

   /**
    * The login body holds the user ID (lowercased and wv:-prefixed), the client URL, the password,
    * an optional TimeToLive and a session cookie. The cookie falls back to "123467" when none is
    * given. outband=true gives a session descriptor with SessionType Outband and no SessionID.
    */
   public final byte[] buildSubmitRequest(String userId, String password, String sessionCookie, String[] digestSchemas, String digestBytes, String timeToLive, Vector extras) {
      String request = "";
      request = request + this.element("UserID", escapeXml(this.toLowerWvName(userId)));
      request = request + this.element("ClientID", this.clientUrl());
      request = request + this.element("Password", escapeXml(password));
      // timeToLive must be non-null; an empty string leaves the element out.
      if (timeToLive.length() > 0) {
         request = request + this.element("TimeToLive", timeToLive);
      }

      request = request + this.element("SessionCookie", isBlank(sessionCookie) ? "123467" : escapeXml(sessionCookie));
      return this.wrapTransaction("Login-Request", request, "Request", super.host, true);
   }

   /**
    * Advertises fixed capability values. SupportedCIRMethod is SSMS when NetworkConfig's flag two
    * is set, otherwise STCP when flag one is set, and is left out when neither flag is set.
    */
   public final byte[] buildBatchRequest(Vector extras) {
      String clientId = this.element("ClientID", this.clientUrl());
      String capabilities = "";
      capabilities = capabilities + this.element("ClientType", "MOBILE_PHONE");
      capabilities = capabilities + this.element("InitialDeliveryMethod", "P");
      capabilities = capabilities + this.element("AcceptedContentType", "text/plain");
      capabilities = capabilities + this.element("AcceptedContentLength", "1024");
      capabilities = capabilities + this.element("SupportedBearer", "HTTP");
      capabilities = capabilities + this.element("MultiTrans", "3");
      capabilities = capabilities + this.element("ParserSize", "4024");
      if (NetworkConfig.isFlagTwoSet()) {
         capabilities = capabilities + this.element("SupportedCIRMethod", "SSMS");
      } else if (NetworkConfig.isFlagOneSet()) {
         capabilities = capabilities + this.element("SupportedCIRMethod", "STCP");
      }

      String request = clientId + this.element("CapabilityList", capabilities);
      return this.wrapRequest("ClientCapability-Request", request);
   }

   /**
    * Lists the four feature groups under WVCSPFeat and asks for all functions with
    * AllFunctionsRequest T. Empty values become self-closing tags such as <IMFeat/>.
    */
   public final byte[] buildSyncRequest() {
      String request = "";
      request = request + this.element("ClientID", this.clientUrl());
      String features = "";
      features = features + this.element("FundamentalFeat", "");
      features = features + this.element("PresenceFeat", "");
      features = features + this.element("IMFeat", "");
      features = features + this.element("GroupFeat", "");
      request = request + this.element("Functions", this.element("WVCSPFeat", features));
      request = request + this.element("AllFunctionsRequest", "T");
      return this.wrapRequest("Service-Request", request);
   }

   /**
    * An empty timeToLive gives an empty body, which element writes as a self-closing
    * <KeepAlive-Request/>.
    */
   public final byte[] buildFetchRequest(String timeToLive) {
      String content = "";
      if (timeToLive.length() > 0) {
         content = this.element("TimeToLive", timeToLive);
      }

      byte[] request = this.wrapRequest("KeepAlive-Request", content);
      return request;
   }

   /**
    * The user ID is escaped as given, without the lowercasing and wv: prefix used for login.
    */
   public final byte[] buildFlagRequest(String userId, boolean accept) {
      String content = "";
      content = content + this.element("UserID", escapeXml(userId));
      content = content + this.element("Acceptance", toWvBoolean(accept));
      return this.wrapRequest("PresenceAuth-User", content);
   }

   /**
    * Asks for the user's contact lists with an empty GetList-Request.
    */
   public final byte[] buildDeleteRequest() {
      return this.wrapRequest("GetList-Request", "");
   }

   /**
    * Builds an empty Logout-Request.
    */
   public final byte[] buildToggleRequest(boolean flag) {
      return this.wrapRequest("Logout-Request", "");
   }

   /**
    * Builds an empty Polling-Request.
    */
   public final byte[] buildReplaceRequest(String session) {
      return this.wrapRequest("Polling-Request", "");
   }

   /**
    * Builds a response, not a request: a Status transaction with Result code 200 and description
    * OK under the given transactionId instead of super.host. It uses outband=false, so it carries
    * the Inband session.
    */
   public final byte[] encodeKey(String transactionId) {
      String result = "";
      result = result + this.element("Code", "200");
      result = result + this.element("Description", "OK");
      result = this.element("Result", result);
      return this.wrapTransaction("Status", result, "Response", transactionId, false);
   }

   /**
    * Manages one contact list, whose ID gets a wv: prefix if it lacks one. AddNickList adds
    * userId, wrapped in NickName with a Name when a nickname is given, and RemoveNickList removes
    * it. Any other or blank operation sends only the ContactList element. userId is escaped but
    * not wv:-prefixed here.
    */
   public final byte[] buildAddRequest2(String operation, String contactList, String nickName, String userId, Vector extras) {
      if(!contactList.startsWith("wv:")) {
         contactList = "wv:" + contactList;
      }

      String content = "";
      content = content + this.element("ContactList", escapeXml(contactList));
      String change = "";
      if(!isBlank(operation)) {
         if(operation.equals("AddNickList")) {
            if(isBlank(nickName)) {
               change = this.element("AddNickList", this.element("UserID", escapeXml(userId)));
            } else {
               change = this.element("NickName", this.element("Name", escapeXml(nickName)) + this.element("UserID", escapeXml(userId)));
               change = this.element("AddNickList", change);
            }
         } else if(operation.equals("RemoveNickList")) {
            change = this.element("RemoveNickList", this.element("UserID", escapeXml(userId)));
         }
      }

      content = content + change;
      return this.wrapRequest("ListManage-Request", content);
   }

   /**
    * Each non-blank field becomes a Qualifier T and PresenceValue pair under its own attribute
    * element. The fields are added in the order OnlineStatus, UserAvailability, Alias, StatusText,
    * all inside one namespaced PresenceSubList.
    */
   public final byte[] buildCreateRequest(String onlineStatus, String availability, String alias, String statusText, boolean updateStatus, boolean updateAvailability, boolean updateAlias) {
      String presence = "";
      if(!isBlank(onlineStatus)) {
         String value = this.element("Qualifier", "T");
         value = value + this.element("PresenceValue", onlineStatus);
         presence = presence + this.element("OnlineStatus", value);
      }

      if(!isBlank(availability)) {
         String value = this.element("Qualifier", "T");
         // The short codes AV, DI and NA expand to the full availability values; any other value
         // is sent as given, without escaping.
         if(availability.equals("AV")) {
            availability = "AVAILABLE";
         } else if(availability.equals("DI")) {
            availability = "DISCREET";
         } else if(availability.equals("NA")) {
            availability = "NOT_AVAILABLE";
         }

         value = value + this.element("PresenceValue", availability);
         presence = presence + this.element("UserAvailability", value);
      }

      if(!isBlank(alias)) {
         String value = this.element("Qualifier", "T");
         value = value + this.element("PresenceValue", escapeXml(alias));
         presence = presence + this.element("Alias", value);
      }

      if(!isBlank(statusText)) {
         String value = this.element("Qualifier", "T");
         value = value + this.element("PresenceValue", escapeXml(statusText));
         presence = presence + this.element("StatusText", value);
      }

      presence = this.elementWithAttributes("PresenceSubList", presence, this.presenceNamespace());
      return this.wrapRequest("UpdatePresence-Request", presence);
   }

   /**
    * Subscribes (mode 1) to online status and availability.
    */
   public final byte[] buildMergeRequest(String userId, String[] contactList) {
      byte mode = 1;
      String[] attributes = new String[]{"OnlineStatus", "UserAvailability"};
      byte[] request = this.buildPresenceQuery(userId, mode, contactList, attributes);
      return request;
   }

   /**
    * Unsubscribes (mode 2). No attribute list is needed, because mode 2 builds no PresenceSubList.
    */
   public final byte[] buildBatchRequest2(String userId, String[] contactList) {
      byte mode = 2;
      String[] attributes = null;
      byte[] request = this.buildPresenceQuery(userId, mode, contactList, attributes);
      return request;
   }

   /**
    * Gets presence (mode 0) with online status, availability and client info.
    */
   public byte[] buildMergeRequest(String userId, String[] contactList, Vector extras) {
      byte mode = 0;
      String[] attributes = new String[]{"OnlineStatus", "UserAvailability", "ClientInfo"};
      byte[] request = this.buildPresenceQuery(userId, mode, contactList, attributes);
      return request;
   }

   // mode 0 gets, 1 subscribes to and 2 unsubscribes from presence
   private final byte[] buildPresenceQuery(String userId, int mode, String[] contactList, String[] attributes) {
      // The target is the single user when userId is non-empty. Otherwise it is one ContactList
      // element per list ID, each wv:-prefixed, and an empty target when contactList is null.
      byte[] request = null;
      String attribute = null;
      String wvUserId = Config.isEmpty(userId)?null:this.toLowerWvName(userId);
      String extraContent = null;
      String target;
      if(Config.isEmpty(userId)) {
         target = "";
         for(int i = 0; contactList != null && i < contactList.length; ++i) {
            target = target + this.element("ContactList", escapeXml(this.wvPrefixed(contactList[i])));
         }
      } else {
         target = this.element("User", this.element("UserID", escapeXml(wvUserId)));
      }

      // Modes 0 and 1 name the wanted attributes as empty elements, such as
      // <OnlineStatus/><UserAvailability/>. A null attribute list gives a self-closing
      // PresenceSubList.
      if(mode < 2) {
         String subList = "";
         if(attributes != null) {
            for(int i = 0; i < attributes.length; ++i) {
               attribute = attributes[i];
               subList = subList + this.element(attribute, "");
            }
         }

         subList = this.elementWithAttributes("PresenceSubList", subList, this.presenceNamespace());
         target = target + subList;
      }

      // Subscribe and unsubscribe call buildEnvelope directly with the same Request mode,
      // super.host and Inband session that wrapRequest would give, and a null extraContent.
      if(mode == 1) {
         request = this.buildEnvelope("SubscribePresence-Request", target, "Request", super.host, false, extraContent);
      } else if(mode == 2) {
         request = this.buildEnvelope("UnsubscribePresence-Request", target, "Request", super.host, false, extraContent);
      } else {
         request = this.wrapRequest("GetPresence-Request", target);
      }

      return request;
   }

   /**
    * ContentSize is the length of text as bytes from Config.toBytes, which can differ from
    * text.length(). A recipient containing '/' is addressed as a Group. Any other recipient is
    * addressed as a lowercased wv: user, and the sender is always one.
    */
   public final byte[] buildRegisterRequest2(String sender, String recipient, String text, String contentType, String encoding) {
      String deliveryReport = this.element("DeliveryReport", "F");
      String contentInfo = "";
      contentInfo = contentInfo + this.element("ContentType", "text/plain");
      contentInfo = contentInfo + this.element("ContentEncoding", "None");
      contentInfo = contentInfo + this.element("ContentSize", Integer.toString(Config.toBytes(text).length));
      String recipientElement = "";
      String senderElement = "";
      if(recipient.indexOf("/") != -1) {
         recipientElement = this.element("GroupID", escapeXml(recipient));
         recipientElement = this.element("Group", recipientElement);
         recipientElement = this.element("Recipient", recipientElement);
         senderElement = this.element("UserID", escapeXml(this.toLowerWvName(sender)));
         senderElement = this.element("User", senderElement);
         senderElement = this.element("Sender", senderElement);
      } else {
         recipientElement = this.element("UserID", escapeXml(this.toLowerWvName(recipient)));
         recipientElement = this.element("User", recipientElement);
         recipientElement = this.element("Recipient", recipientElement);
         senderElement = this.element("UserID", escapeXml(this.toLowerWvName(sender)));
         senderElement = this.element("User", senderElement);
         senderElement = this.element("Sender", senderElement);
      }

      String messageInfo = "";
      messageInfo = messageInfo + contentInfo;
      messageInfo = messageInfo + recipientElement;
      messageInfo = messageInfo + senderElement;
      // Validity is fixed at 600, and DeliveryReport F asks for no delivery report.
      messageInfo = messageInfo + this.element("Validity", "600");
      messageInfo = this.element("MessageInfo", messageInfo);
      String request = "";
      request = request + deliveryReport;
      request = request + messageInfo;
      request = request + this.element("ContentData", escapeXml(text));
      return this.wrapRequest("SendMessage-Request", request);
   }

   /**
    * Acknowledges messageId with a MessageDelivered response under the given transaction ID rather
    * than super.host.
    */
   public final byte[] buildPairRequest(String transactionId, String messageId) {
      String content = this.element("MessageID", escapeXml(messageId));
      return this.wrapTransaction("MessageDelivered", content, "Response", transactionId, false);
   }

   public final byte[] buildStatusRequest() {
      return this.wrapRequest("GetBlockedList-Request", "");
   }

   /**
    * Adds or removes one UserID on the block list; see buildBlockEntity for the body.
    */
   public final byte[] buildOptionRequest(boolean inUse, boolean add, String userId) {
      String idType = "UserID";
      byte[] request = this.buildBlockEntity(inUse, add, idType, userId);
      return request;
   }

   /**
    * CSP boolean values are the letters T and F.
    */
   public static final String toWvBoolean(boolean value) {
      return value?"T":"F";
   }

   /**
    * Shared path for ordinary requests: Request mode, super.host as the transaction ID, an Inband
    * session and no extra content.
    */
   private byte[] wrapRequest(String type, String content) {
      byte[] request = this.wrapTransaction(type, content, "Request", super.host, false);
      return request;
   }

   private byte[] wrapTransaction(String type, String content, String mode, String transactionId, boolean outband) {
      String extraContent = null;
      byte[] request = this.buildEnvelope(type, content, mode, transactionId, outband, extraContent);
      return request;
   }

   /**
    * Nests the content as WV-CSP-Message > Session > (SessionDescriptor, Transaction >
    * (TransactionDescriptor, TransactionContent > type element)) and prepends the XML declaration.
    * Outband sessions carry only SessionType; Inband ones also carry SessionID from
    * super.clientName. Non-empty extraContent goes after TransactionContent, inside Transaction.
    */
   private byte[] buildEnvelope(String type, String content, String mode, String transactionId, boolean outband, String extraContent) {
      String session = null;
      if(outband) {
         session = this.element("SessionType", "Outband");
         session = this.element("SessionDescriptor", session);
      } else {
         session = this.element("SessionType", "Inband");
         session = session + this.element("SessionID", super.clientName);
         session = this.element("SessionDescriptor", session);
      }

      String descriptor = "";
      descriptor = descriptor + this.element("TransactionMode", mode);
      descriptor = descriptor + this.element("TransactionID", escapeXml(transactionId));
      descriptor = this.element("TransactionDescriptor", descriptor);
      String transaction = this.element(type, content);
      transaction = this.elementWithAttributes("TransactionContent", transaction, this.transactionNamespace());
      if(!Config.isEmpty(extraContent)) {
         transaction = transaction + extraContent;
      }

      transaction = this.element("Transaction", descriptor + transaction);
      String message = this.element("Session", session + transaction);
      message = this.elementWithAttributes("WV-CSP-Message", message, this.cspNamespace());
      // The declaration names UTF-8, so the bytes match it only if Config.toBytes encodes as
      // UTF-8.
      return Config.toBytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + message);
   }

   /**
    * Passes an empty attribute string, so no space or attributes are written after the tag.
    */
   private static String element(String tag, String value) {
      String result = "";
      result = elementWithAttributes(tag, value, result);
      return result;
   }

   /**
    * Writes <tag attrs>value</tag>, or <tag attrs/> when Config.isEmpty(value) holds. value is
    * inserted as is, so callers escape it first. Example: element("Code", "200") gives
    * <Code>200</Code>.
    */
   private static String elementWithAttributes(String tag, String value, String attributes) {
      StringBuffer buffer = new StringBuffer();
      buffer.append("<");
      buffer.append(tag);
      if(!Config.isEmpty(attributes)) {
         buffer.append(" ");
         buffer.append(attributes);
      }

      if(Config.isEmpty(value)) {
         buffer.append("/>");
      } else {
         buffer.append(">");
         buffer.append(value);
         buffer.append("</");
         buffer.append(tag);
         buffer.append(">");
      }

      return buffer.toString();
   }

   /**
    * Null-or-empty check used for the optional arguments.
    */
   private static final boolean isBlank(String value) {
      return value == null || value.length() == 0;
   }

   /**
    * Writes InUse T or F, then one AddList or RemoveList holding a single idType element. Example:
    * inUse=true, add=true and id "bob" give
    * <BlockList><InUse>T</InUse><AddList><UserID>bob</UserID></AddList></BlockList>.
    */
   private final byte[] buildBlockEntity(boolean inUse, boolean add, String idType, String id) {
      String blockList = "";
      blockList = blockList + this.element("InUse", toWvBoolean(inUse));
      String listTag = "RemoveList";
      if(add) {
         listTag = "AddList";
      }

      String entry = this.element(idType, escapeXml(id));
      blockList = blockList + this.element(listTag, entry);
      String content = this.element("BlockList", blockList);
      return this.wrapRequest("BlockEntity-Request", content);
   }

   /**
    * The ClientID content is a URL element filled, unescaped, from NetworkConfig setting 132.
    */
   private final String clientUrl() {
      return this.element("URL", NetworkConfig.getStringSetting((short)132));
   }

   /**
    * Each namespace helper returns a complete xmlns attribute, ready to pass as the attributes
    * argument of elementWithAttributes.
    */
   private final String presenceNamespace() {
      return "xmlns=\"http://www.wireless-village.org/PA1.1\"";
   }

   private final String transactionNamespace() {
      return "xmlns=\"http://www.wireless-village.org/TRC1.1\"";
   }

   private final String cspNamespace() {
      return "xmlns=\"http://www.wireless-village.org/CSP1.1\"";
   }

   /**
    * Lowercases before the prefix check, so both "Bob" and "WV:Bob" become "wv:bob".
    */
   private static final String toLowerWvName(String name) {
      return wvPrefixed(name.toLowerCase());
   }

   /**
    * Adds wv: only when name doesn't already start with it exactly; name must be non-null.
    */
   private static final String wvPrefixed(String name) {
      String result = name;
      if(!name.startsWith("wv:")) {
         result = "wv:" + name;
      }

      return result;
   }

   /**
    * Replaces the five XML special characters with entities, so a<b & "c" becomes a&lt;b &amp;
    * &quot;c&quot;. s must be non-null.
    */
   public static String escapeXml(String s) {
      StringBuffer sb = new StringBuffer();
      int n = s.length();
      for (int i = 0; i < n; i++) {
         char c = s.charAt(i);
         switch (c) {
         case '<':
            sb.append("&lt;");
            break;
         case '>':
            sb.append("&gt;");
            break;
         case '&':
            sb.append("&amp;");
            break;
         case '\'':
            sb.append("&apos;");
            break;
         case '"':
            sb.append("&quot;");
            break;
         default:
            sb.append(c);
         }
      }
      return sb.toString();
   }
}
