/*
 * Encodes client requests as WBXML byte arrays. Each public build method assembles a body from the
 * tag, string, boolean and integer encoders below, then hands it to buildResponseEnvelope, which
 * adds a fixed lead, a status byte, an address string and closing tokens. firstPayload later
 * prefixes such bodies with a document header, the string table drained from the instance, and
 * either the session id or an update marker depending on sessionStarted. Tags are 16-bit codes
 * whose high byte is a code page, and encodeTagWithFlags writes a page switch only when that page
 * differs from the codePage field. Because of this, page switches follow encoding order rather
 * than output order, and several methods set codePage by hand where parts are encoded before the
 * tag that precedes them.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Builds WBXML request bodies. Instances keep the pending string table and the session flag across
 * calls, and the current code page while a request is built. Building two requests in an interleaved way would therefore mix
 * their tables and page tracking.
 */
public final class WbXmlMessageGenerator extends RequestBuilder
{
  /**
   * The same bytes as headerStart, one zero byte (what encodeMultiByte gives for 0), then
   * headerEnd; firstPayload uses it in place of the three-part header when no string table is
   * pending.
   */
  private static final byte[] versionHeader = { 3, 1, 106, 0, -55, 5, 3, 49, 46, 49, 0, 1, 109, 110, 112, -128 };
  /**
   * Placed right after the address string in every envelope built by buildResponseEnvelope.
   */
  private static final byte[] publicIdBytes = { 1, 1, -13, 7, 3, 49, 46, 49, 0, 1 };
  /**
   * firstPayload writes the drained string table between headerStart and headerEnd.
   */
  private static final byte[] headerStart = { 3, 1, 106 };
  private static final byte[] headerEnd = { -55, 5, 3, 49, 46, 49, 0, 1, 109, 110, 112, -128 };
  private static final byte[] codeBytes = { 1, 111 };
  private static final byte[] endBlock = { 1, 1 };
  /**
   * The same array as endBlock, so both write identical bytes.
   */
  private static final byte[] endOfDocument = endBlock;
  /**
   * responseHeader leads every envelope, followed by successCode or errorCode as chosen by
   * successStatus, then statusTag and the address string.
   */
  private static final byte[] responseHeader = { 114, 116, 118, -128 };
  private static final byte[] successCode = { 32 };
  private static final byte[] errorCode = { 33 };
  private static final byte[] statusTag = { 1, 117 };
  /**
   * Closes each element that was opened with the content flag, and also closes both envelope
   * sections.
   */
  private static final byte[] endElement = { 1 };
  /**
   * firstPayload writes pendingTag plus codeBytes before the session id while sessionStarted is
   * false, and updateTag once it is true.
   */
  private static final byte[] pendingTag = { 17 };
  private static final byte[] updateTag = { 25 };
  /**
   * Every inline string is bracketed by stringStart and stringEnd, and stringEnd also terminates
   * each string-table entry.
   */
  private static final byte[] stringStart = { 3 };
  private static final byte[] stringEnd = { 0 };
  /**
   * Read in buildVectorRequest, where bits beyond the fifth of the mask have no entry and are
   * ignored.
   */
  private static final int[] tagCodes = { 68, 164, 69, 77, 78 };
  /**
   * The pending string table. It is null until appendStringToTable first runs and again after
   * drainTable, and only its first bufferLength bytes hold entries; the rest is spare capacity.
   */
  private byte[] buffer = null;
  private int bufferLength = 0;
  /**
   * Set by buildFullRequest and read by firstPayload to choose between writing the session id and
   * writing the update marker.
   */
  public boolean sessionStarted = false;
  /**
   * Page of the last tag emitted; it is set back to 0 once each request envelope is built.
   */
  private byte codePage = 0;

  /**
   * Passes both values to RequestBuilder. The serverUrl and sessionId fields read below act as the
   * default envelope address and as the value firstPayload writes before a session starts.
   */
  public WbXmlMessageGenerator(String serverUrl, String sessionId)
  {
    super(serverUrl, sessionId);
  }

  /**
   * Builds the session-opening request. The main block carries the host, client id, credentials,
   * optional warning level and screen name, and an optional extension block carries platform named
   * values. It marks the session as started. host, screenName and warningLevel must be non-null,
   * and each optionOverrides element must be a String array with the name first and, for options
   * that are read, the value second.
   */
  public final byte[] buildFullRequest(String host, String password, String screenName, String[] capabilities, String token, String warningLevel, Vector optionOverrides)
  {
    String autoWake = null;
    String autoLogin = null;
    String contactListMaxSize = null;
    String invisible = null;
    byte[] credentialsBytes;
    // Later entries with the same name overwrite earlier ones; only a Yahoo or AOL configuration
    // reads any option.
    if (optionOverrides != null)
    {
      String[] optionSlot = null;
      for (int i = 0; i < optionOverrides.size(); i++)
      {
        optionSlot = (String[])optionOverrides.elementAt(i);
        if (NetworkConfig.isYahoo())
        {
          if ("Auto-Login".equals(optionSlot[0]))
          {
            autoWake = optionSlot[1];
          }
          else if ("Login-Token".equals(optionSlot[0]))
          {
            autoLogin = optionSlot[1];
          }
          else if ("GoMobile-Token".equals(optionSlot[0]))
          {
            continue;
          }
          else if ("GoMobile-Activate".equals(optionSlot[0]));
        }
        else if (NetworkConfig.isAol())
        {
          if ("SendExtBlock".equals(optionSlot[0]))
            continue;
          else if ("ContactListMaxSize".equals(optionSlot[0]))
          {
            contactListMaxSize = optionSlot[1];
          }
          else if ("Invisible".equals(optionSlot[0]))
          {
            invisible = optionSlot[1];
          }
          else if ("ActivateAutoWake".equals(optionSlot[0]));
          else if ("AutoWakePermanent".equals(optionSlot[0]));
          else if ("ClientCookie".equals(optionSlot[0]));
          else if ("LoginCookie".equals(optionSlot[0]));
        }
      }
    }
    // Credential precedence is a non-empty capabilities array first, then a non-empty token, then
    // a non-empty password, otherwise nothing. For example, capabilities {"a","b"} give two
    // tag-271 elements back to back and the token is not used.
    if ((capabilities != null) && (capabilities.length > 0))
    {
      byte[][] entries = new byte[capabilities.length][];
      for (int i = 0; i < entries.length; i++)
      {
        entries[i] = encodeTagBody((short)271, encodeUtf8String(capabilities[i]));
      }

      credentialsBytes = concatArrays(entries);
    }
    else if (!StringUtil.isEmpty(token))
    {
      credentialsBytes = encodeTagBody((short)270, encodeUtf8String(token));
    }
    else
    {
      if (StringUtil.isEmpty(password))
        credentialsBytes = new byte[0];
      else
        credentialsBytes = encodeTagBody((short)289, encodeUtf8String(password));
    }

    // The credential tags above may leave the tracker on page 1; resetting it makes tag 285 below
    // emit its switch to page 1.
    codePage = 0;

    // The credential bytes were encoded earlier but land after the client id here, which is why
    // the tracker reset above is needed. An empty warningLevel yields a null part that
    // concatArrays drops; "12" becomes the six-byte integer from encodeInt4.
    byte[] optionsBlock = concatArrays(new byte[][]{ encodeTag((short)285, true), encodeTagBody((short)58, encodeUtf8String(normalizeUri(host))), encodeTag((short)10, true), buildClientIdBytes(), endElement, credentialsBytes, warningLevel.length() > 0 ? encodeTagBody((short)306, encodeInt4(warningLevel)) : null, encodeTagBody((short)304, encodeUtf8String(screenName)), endElement });

    byte[] extBlock = null;

    // This appends a table entry on every call, whether or not the extension block below is built;
    // the returned offset is written inside that block.
    byte[] stringRef = appendStringToTable("xmlns");

    byte[] contentBytes = null;

    // Each option found becomes a named value, which also adds its key to the string table; null
    // parts are dropped by concatArrays.
    if (NetworkConfig.isYahoo())
    {
      byte[] loginBytes;
      byte[] loginTokenBytes = loginBytes = null;
      byte[] goMobileTokenBytes = null;
      byte[] goMobileActivateBytes = null;
      if (!StringUtil.isEmpty(autoWake))
      {
        loginBytes = encodeNamedValue("Auto-Login", autoWake);
      }
      if (!StringUtil.isEmpty(autoLogin))
      {
        loginTokenBytes = encodeNamedValue("Login-Token", autoLogin);
      }
      contentBytes = concatArrays(new byte[][]{ loginBytes, loginTokenBytes, goMobileTokenBytes, goMobileActivateBytes });
    }

    // Only ContactListMaxSize and Invisible produce named values here; the other slots stay null
    // and contribute nothing.
    if (NetworkConfig.isAol())
    {
      byte[] preferenceBytes = null;
      byte[] contactListMaxSizeBytes;
      byte[] invisibleBytes = contactListMaxSizeBytes = null;
      byte[] activateAutoWakeBytes = invisibleBytes = null;
      byte[] autoWakeBytes = null;
      if (!StringUtil.isEmpty(contactListMaxSize))
      {
        preferenceBytes = encodeNamedValue("ContactListMaxSize", contactListMaxSize);
      }
      if (!StringUtil.isEmpty(invisible))
      {
        contactListMaxSizeBytes = encodeNamedValue("Invisible", invisible);
      }
      contentBytes = concatArrays(new byte[][] { null, preferenceBytes, contactListMaxSizeBytes, invisibleBytes, activateAutoWakeBytes, autoWakeBytes });
    }

    // An extension is added only when some named value was produced, so a request with no
    // recognised options has none.
    if ((contentBytes != null) && (contentBytes.length > 0))
    {
      // 2311 is 0x907, so this tag sits on page 9 and carries both content and attribute flags.
      // The xmlns table offset and the client version string come before the first endElement,
      // then the named values.
      extBlock = concatArrays(new byte[][]{ encodeTagWithFlags((short)2311, true, true), { 4 }, stringRef, encodeUtf8String(getClientVersion()), endElement, contentBytes, endElement });
    }

    // From here on, firstPayload writes the update form instead of the session id.
    sessionStarted = true;

    return buildResponseEnvelope(true, serverUrl, optionsBlock, extBlock);
  }

  /**
   * Builds a device-description request: fixed string properties plus one type element per
   * capability bit set in integer setting 121, placed under tag 266 beside the client id inside
   * tag 268.
   */
  public final byte[] buildVectorRequest(Vector optionOverrides)
  {
    if (optionOverrides != null)
    {
      String[] optionSlot = null;
      for (int i = 0; i < optionOverrides.size(); i++)
      {
        optionSlot = (String[])optionOverrides.elementAt(i);
        if ("SupportedAIMExpression".equals(optionSlot[0]));
        else if ("MediaPrivacy".equals(optionSlot[0]));
        else if ("SupportAutoWake".equals(optionSlot[0]));
      }
    }
    int capabilities = NetworkConfig.getIntSetting((short)121);
    debugLog(new StringBuffer().append("cirTypesCode=").append(capabilities).toString(), true);
    byte[] typeBlock;
    // A mask of zero or below yields no type elements, so typeBlock is empty.
    if (capabilities > 0)
    {
      int typeCount = 0;
      // Example: mask 5 has bits 1 and 4 set, so mappedTypes starts {68, 69} and typeCount is 2.
      int[] mappedTypes = new int[5];
      int i = 0;
      // each set bit of the capability mask selects one entry of tagCodes
      for (int bit = 1; i < 5; i++, bit <<= 1)
      {
        if (0 == (capabilities & bit))
          continue;
        mappedTypes[(typeCount++)] = tagCodes[i];
      }

      byte[][] typeElements = new byte[typeCount][];
      for (i = 0; i < typeCount; i++)
      {
        // Each element is tag 784 with content, the byte -128, the multi-byte form of the code,
        // and endElement. Codes up to 127, such as 68, take one byte.
        typeElements[i] = concatArrays(new byte[][]{ encodeTag((short)784, true), { -128 }, encodeMultiByte(mappedTypes[i]), endElement });
      }

      typeBlock = concatArrays(typeElements);
    }
    else
    {
      typeBlock = new byte[0];
    }
    // The numeric-looking values are sent as inline strings, not as integers.
    byte[] deviceInfoBytes = concatArrays(new byte[][] { encodeTagBody((short)1295, encodeUtf8String("MOBILE_PHONE")), encodeTagBody((short)779, encodeUtf8String("P")), encodeTagBody((short)775, encodeUtf8String("text/plain")), encodeTagBody((short)774, encodeUtf8String("61440")), encodeTagBody((short)783, encodeUtf8String("HTTP")), encodeTagBody((short)780, encodeUtf8String("5")), encodeTagBody((short)781, encodeUtf8String("98304")), typeBlock });

    byte[] optionsBlock = concatArrays(new byte[][]{ encodeTag((short)268, true), encodeTag((short)10, true), buildClientIdBytes(), endElement, encodeTagBody((short)266, deviceInfoBytes), endElement });

    byte[] extBlock = null;
    byte[] extensionBytes = null;
    byte[] stringRef = appendStringToTable("xmlns");
    if (NetworkConfig.isAol())
    {
      extensionBytes = concatArrays(new byte[][] { null, null, null });
    }
    if ((extensionBytes != null) && (extensionBytes.length > 0))
    {
      extBlock = concatArrays(new byte[][]{ encodeTagWithFlags((short)2311, true, true), { 4 }, stringRef, encodeUtf8String(getClientVersion()), endElement, extensionBytes, endElement });
    }

    return buildResponseEnvelope(true, serverUrl, optionsBlock, extBlock);
  }

  /**
   * Puts four contentless tags inside tag 572 within tag 273, and a true boolean in tag 262, all
   * under tag 302 with the client id.
   */
  public final byte[] buildDefaultRequest()
  {
    byte[] qualityBytes = concatArrays(new byte[][]{ encodeTag((short)529, false), encodeTag((short)559, false), encodeTag((short)547, false), encodeTag((short)543, false) });

    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag((short)302, true), encodeTag((short)10, true), buildClientIdBytes(), endElement, encodeTag((short)273, true), encodeTagBody((short)572, qualityBytes), endElement, encodeTagBody((short)262, encodeBoolean(true)), endElement });

    return wrapMessage(contentBytes);
  }

  /**
   * An empty screenName gives tag 283 with no content; otherwise the name goes in tag 306 inside
   * it. screenName must be non-null.
   */
  public final byte[] buildSimpleRequest(String screenName)
  {
    byte[] offlineMsgBytes;
    if (screenName.length() > 0)
    {
      offlineMsgBytes = concatArrays(new byte[][]{ encodeTag((short)283, true), encodeTagBody((short)306, encodeUtf8String(screenName)), endElement });
    }
    else
    {
      offlineMsgBytes = encodeTag((short)283, false);
    }

    return wrapMessage(offlineMsgBytes);
  }

  public final byte[] buildFlagRequest(String screenName, boolean include)
  {
    // screenName goes in tag 58 and include goes as a boolean in tag 5, both inside tag 1050.
    byte[] systemMsgsBytes = concatArrays(new byte[][]{ encodeTag((short)1050, true), encodeTagBody((short)58, encodeUtf8String(screenName)), encodeTagBody((short)5, encodeBoolean(include)), endElement });

    return wrapMessage(systemMsgsBytes);
  }

  public final byte[] buildListRequest()
  {
    debugLog("getDefaultListRequest()", true);

    // The whole body is one contentless tag.
    byte[] contentBytes = encodeTag((short)1040, false);

    return wrapMessage(contentBytes);
  }

  public final byte[] buildLogoutRequest()
  {
    byte[] sessionCloseBytes = encodeTag((short)287, false);

    return wrapMessage(sessionCloseBytes);
  }

  public final byte[] buildStatusRequest()
  {
    byte[] closeSessionBytes = encodeTag((short)290, false);

    return wrapMessage(closeSessionBytes);
  }

  /**
   * newName (tag 8) and screenName (tag 22) are added inside tag 43 only when screenName is
   * non-null, and newName must then be non-null too. state and value always go in tags 276 and 5.
   */
  public final byte[] buildToggleRequest(String screenName, String state, String newName, boolean value)
  {
    byte[] nameBytes = new byte[0];
    if (screenName != null)
    {
      byte[] valuesBytes = encodeTagBody((short)8, encodeUtf8String(newName));
      nameBytes = encodeTagBody((short)43, concatArrays(new byte[][]{ valuesBytes, encodeTagBody((short)22, encodeUtf8String(screenName)) }));
    }

    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag((short)282, true), encodeTagBody((short)276, encodeUtf8String(state)), encodeTagBody((short)5, encodeBoolean(value)), nameBytes, endElement });

    return wrapPayload(true, serverUrl, contentBytes);
  }

  /**
   * Each capability string is wrapped as tag 58 inside tag 57, and all of them go in tag 39. A
   * non-null screenName is written twice, in tag 22 and again inside tag 43 next to backendUrl.
   * Tag 60 holds opaque 600, encoded as {-61, 2, 2, 88}.
   */
  public final byte[] buildGroupRequest(String account, String screenName, String state, String capabilities[], String backendUrl)
  {
    byte[][] capabilityEntries = new byte[capabilities.length][];
    for (int i = 0; i < capabilityEntries.length; i++)
    {
      byte[] internalBytes = encodeUtf8String(capabilities[i]);
      internalBytes = encodeTagBody((short)58, internalBytes);
      internalBytes = encodeTagBody((short)57, internalBytes);
      capabilityEntries[i] = internalBytes;
    }

    byte[] contentBytes;
    if (screenName != null)
    {
      contentBytes = concatArrays(new byte[][]{ encodeTag((short)278, true), encodeTagBody((short)276, encodeUtf8String(serverUrl)), encodeTagBody((short)280, encodeUtf8String(account)), encodeTagBody((short)39, concatArrays(capabilityEntries)), encodeTagBody((short)22, encodeUtf8String(screenName)), encodeTagBody((short)277, encodeUtf8String(state)), encodeTagBody((short)43, concatArrays(new byte[][]{ encodeTagBody((short)8, encodeUtf8String(backendUrl)), encodeTagBody((short)22, encodeUtf8String(screenName)) })), encodeTagBody((short)60, encodeOpaque(600)), endElement });
    }
    else
    {
      contentBytes = concatArrays(new byte[][]{ encodeTag((short)278, true), encodeTagBody((short)276, encodeUtf8String(serverUrl)), encodeTagBody((short)280, encodeUtf8String(account)), encodeTagBody((short)39, concatArrays(capabilityEntries)), encodeTagBody((short)277, encodeUtf8String(state)), encodeTagBody((short)60, encodeOpaque(600)), endElement });
    }

    return wrapMessage(contentBytes);
  }

  /**
   * Each name is wrapped as tag 58 inside tag 57 and collected in tag 39. host and screenName go
   * in tags 276 and 277 under tag 263.
   */
  public final byte[] buildArrayRequest(String host, String screenName, String[] names)
  {
    byte[][] entries = new byte[names.length][];

    for (int i = 0; i < entries.length; i++)
    {
      byte[] internalBytes = encodeUtf8String(names[i]);
      internalBytes = encodeTagBody((short)58, internalBytes);
      internalBytes = encodeTagBody((short)57, internalBytes);
      entries[i] = internalBytes;
    }

    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag((short)263, true), encodeTagBody((short)276, encodeUtf8String(host)), encodeTagBody((short)39, concatArrays(entries)), encodeTagBody((short)277, encodeUtf8String(screenName)), endElement });

    return wrapMessage(contentBytes);
  }

  /**
   * Passes false, so the envelope carries errorCode instead of successCode. Tag 42 nests inside
   * tag 49 with opaque 200 and the string "OK".
   */
  public final byte[] buildLoginRequest()
  {
    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag((short)49, true), encodeTag((short)42, true), encodeTagBody((short)11, encodeOpaque(200)), encodeTagBody((short)18, encodeUtf8String("OK")), endElement, endElement });

    return wrapPayload(false, serverUrl, contentBytes);
  }

  /**
   * triggerId is name with a "wv:" prefix added unless it is already present, but an AOL OldName
   * option replaces it entirely. name must be non-null.
   */
  public final byte[] buildListedRequest(String type, String name, String action, String normalizedId, Vector optionsVector)
  {
    String nickList = null;
    if (optionsVector != null)
    {
      String[] optionSlot = null;
      // Only OldName is read, and only under AOL; the last one in the vector wins.
      for (int i = 0; i < optionsVector.size(); i++)
      {
        optionSlot = (String[])optionsVector.elementAt(i);
        if (!NetworkConfig.isAol())
          continue;
        if ("OldName".equals(optionSlot[0]))
          nickList = optionSlot[1];
        else
        {
          if (!("NewName".equals(optionSlot[0])))
            continue;
        }
      }
    }
    String triggerId = name;
    if (!name.startsWith("wv:"))
    {
      triggerId = new StringBuffer().append("wv:").append(name).toString();
    }
    if (!StringUtil.isEmpty(nickList))
    {
      triggerId = nickList;
    }

    byte[] contentBytes;
    // AddNickList selects tag 7 and RemoveNickList tag 41. Any other non-empty type leaves
    // typeByte at 0, so tag code 0 is written with its content flag.
    if (!isEmpty(type))
    {
      int typeByte = 0;
      if (type.equals("AddNickList"))
        typeByte = 7;
      else if (type.equals("RemoveNickList"))
      {
        typeByte = 41;
      }

      byte[] nickOnClient = null;
      byte[] requestInner;
      // Only AddNickList with a non-empty action wraps the action (tag 30) and normalizedId (tag
      // 58) together in tag 32; otherwise normalizedId alone goes in tag 58.
      if ((typeByte == 7) && (!isEmpty(action)))
      {
        nickOnClient = encodeUtf8String(action);
        nickOnClient = encodeTagBody((short)30, nickOnClient);

        requestInner = encodeUtf8String(normalizedId);
        requestInner = encodeTagBody((short)58, requestInner);

        nickOnClient = encodeTagBody((short)32, concatArrays(new byte[][]{ nickOnClient, requestInner }));
      }
      else
      {
        requestInner = encodeUtf8String(normalizedId);
        nickOnClient = encodeTagBody((short)58, requestInner);
      }

      // This relies on the tracker being 0 on entry, as buildResponseEnvelope leaves it. The inner
      // parts encoded earlier then carry no switch, tag 1046 switches to page 4, and tag 12
      // switches back to page 0.
      contentBytes = concatArrays(new byte[][]{ encodeTag((short)1046, true), encodeTagBody((short)12, encodeUtf8String(triggerId)), encodeTag((short)typeByte, true), nickOnClient, endElement, endElement });
    }
    else
    {
      contentBytes = concatArrays(new byte[][]{ encodeTag((short)1046, true), encodeTagBody((short)12, encodeUtf8String(triggerId)), endElement });
    }

    byte[] extBlock = null;

    return buildResponseEnvelope(true, serverUrl, contentBytes, extBlock);
  }

  public final byte[] buildIdRequest(String screenName)
  {
    // screenName goes in tag 12 under tag 1032.
    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag((short)1032, true), encodeTagBody((short)12, encodeUtf8String(screenName)), endElement });

    return wrapMessage(contentBytes);
  }

  public final byte[] buildNameRequest(String screenName)
  {
    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag((short)1037, true), encodeTagBody((short)12, encodeUtf8String(screenName)), endElement });

    return wrapMessage(contentBytes);
  }

  /**
   * Builds one attribute block per given value, in this order: host (always), email, the
   * byte-tag-111 block when capabilityOverride is set, confirmUrl, and flag. Each block is its tag
   * with content, a true boolean in tag 38, and the value in tag 36, or in tag 1295 for the
   * override block.
   */
  public final byte[] buildOptionRequest(String email, String confirmUrl, String flag, String host, boolean capabilityOverride)
  {
    Vector attributeTags = new Vector();

    byte[] tagValue = concatArrays(new byte[][]{ encodeTag((short)1323, true), encodeTagBody((short)38, encodeBoolean(true)), encodeTagBody((short)36, encodeUtf8String(host)), endElement });
    attributeTags.addElement(tagValue);

    if (!isEmpty(email))
    {
      tagValue = concatArrays(new byte[][]{ encodeTag((short)1313, true), encodeTagBody((short)38, encodeBoolean(true)), encodeTagBody((short)36, encodeUtf8String(email)), endElement });
      attributeTags.addElement(tagValue);
    }

    if (capabilityOverride)
    {
      tagValue = concatArrays(new byte[][]{ encodeTag((short)1293, true), encodeTagBody((short)38, encodeBoolean(true)), encodeTagBody((short)1295, encodeByteTag((byte)111)), endElement });
      attributeTags.addElement(tagValue);
    }

    if (!isEmpty(confirmUrl))
    {
      tagValue = concatArrays(new byte[][]{ encodeTag((short)1326, true), encodeTagBody((short)38, encodeBoolean(true)), encodeTagBody((short)36, encodeUtf8String(confirmUrl)), endElement });
      attributeTags.addElement(tagValue);
    }

    if (!isEmpty(flag))
    {
      tagValue = concatArrays(new byte[][]{ encodeTag((short)1288, true), encodeTagBody((short)38, encodeBoolean(true)), encodeTagBody((short)36, encodeUtf8String(flag)), endElement });
      attributeTags.addElement(tagValue);
    }

    // Copies the vector into an array so concatArrays can join the blocks in insertion order.
    byte[][] tagArray = new byte[attributeTags.size()][];
    for (int i = 0; i < attributeTags.size(); i++)
    {
      tagArray[i] = ((byte[])(byte[])attributeTags.elementAt(i));
    }

    // Tag 35 is written with both flags (0x23 | 0x40 | 0x80) and holds the version bytes followed
    // by the attribute blocks.
    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag((short)1052, true), encodeTagWithFlags((short)35, true, true), buildVersionBytes(), concatArrays(tagArray), endElement, endElement });

    return wrapMessage(contentBytes);
  }

  /**
   * Builds a content-sending request: a header block under tag 1555 describing type, encoding,
   * byte length, recipient, sender and opaque 600, followed by the content itself in tag 13, all
   * under tag 1559.
   */
  public final byte[] buildDetailRequest(String triggerId, String normalizedUrl, String content, String contentType, String encodingType)
  {
    int contentTypeTagB1;
    int contentTypeTagB2;
    // A normalizedUrl containing "/" is addressed with tags 21/22, otherwise with tags 57/58; the
    // inner tag holds the URL string.
    if (normalizedUrl.indexOf("/") != -1)
    {
      contentTypeTagB1 = 21;
      contentTypeTagB2 = 22;
    }
    else
    {
      contentTypeTagB1 = 57;
      contentTypeTagB2 = 58;
    }
    byte[] contentTypeTagValue;
    // "text/plain" becomes byte tag 40; an image type becomes byte tag 16 followed by the subtype,
    // so "image/png" sends "png"; any other type is sent as the full string.
    if (contentType.equals("text/plain"))
    {
      contentTypeTagValue = encodeByteTag((byte)40);
    }
    else if (contentType.startsWith("image/"))
    {
      // startsWith guarantees indexOf returns 0 here, so index is always 6.
      int index = contentType.indexOf("image/") + "image/".length();
      contentTypeTagValue = concatArrays(new byte[][]{ encodeByteTag((byte)16), encodeUtf8String(contentType.substring(index)) });
    }
    else
    {
      contentTypeTagValue = encodeUtf8String(contentType);
    }

    byte[] encodingTagValue;
    // A null encoding becomes byte tag 22 and "base64" in any letter case becomes byte tag 7; any
    // other name is sent as a string.
    if (encodingType == null)
    {
      encodingTagValue = encodeByteTag((byte)22);
    }
    else if (encodingType.toUpperCase().equals("BASE64"))
    {
      encodingTagValue = encodeByteTag((byte)7);
    }
    else
    {
      encodingTagValue = encodeUtf8String(encodingType);
    }

    // Tag 15 holds the UTF-8 byte count of content.
    byte[] contentBytes = encodeUtf8String(content);
    // Subtracting 2 removes the stringStart and stringEnd bytes that encodeUtf8String adds. For
    // example, "héllo" encodes to 8 bytes, so tag 15 gets 6. Nested encodeTagBody calls encode
    // inner tags first, and all of those are on page 0.
    byte[] optionsBlock = concatArrays(new byte[][]{ encodeTag((short)1559, true), encodeTagBody((short)1544, encodeBoolean(false)), encodeTag((short)1555, true), concatArrays(new byte[][]{ encodeTagBody((short)16, contentTypeTagValue), encodeTagBody((short)14, encodingTagValue), encodeTagBody((short)15, encodeOpaque(contentBytes.length - 2)), encodeTagBody((short)39, encodeTagBody((short)contentTypeTagB1, encodeTagBody((short)contentTypeTagB2, encodeUtf8String(normalizedUrl)))), encodeTagBody((short)44, encodeTagBody((short)57, encodeTagBody((short)58, encodeUtf8String(triggerId)))), encodeTagBody((short)60, encodeOpaque(600)) }), endElement, encodeTagBody((short)13, contentBytes), endElement });

    return wrapMessage(optionsBlock);
  }

  /**
   * Under Yahoo, five contentless tags are passed along as extra values, and buildRequest places
   * them after the version bytes.
   */
  public final byte[] buildKeysRequest(String host, String preferences[])
  {
    byte[] welcomeAppearanceValues = null;
    if (NetworkConfig.isYahoo())
    {
      welcomeAppearanceValues = concatArrays(new byte[][]{ encodeTag((short)1313, false), encodeTag((short)1293, false), encodeTag((short)1326, false), encodeTag((short)1288, false), encodeTag((short)1323, false) });
    }
    byte[] contentBytes = buildRequest(host, true, preferences, welcomeAppearanceValues, null);

    return contentBytes;
  }

  /**
   * Same as buildKeysRequest, but it selects the other root tag and passes optionOverrides
   * through.
   */
  public final byte[] buildKeysListRequest(String host, String[] screenNames, Vector optionOverrides)
  {
    byte[] welcomeAppearanceValues = null;
    if (NetworkConfig.isYahoo())
    {
      welcomeAppearanceValues = concatArrays(new byte[][]{ encodeTag((short)1313, false), encodeTag((short)1293, false), encodeTag((short)1326, false), encodeTag((short)1288, false), encodeTag((short)1323, false) });
    }
    byte[] contentBytes = buildRequest(host, false, screenNames, welcomeAppearanceValues, optionOverrides);

    return contentBytes;
  }

  /**
   * Shared by the two keys builders. It writes either an identity list or a host element, then a
   * tag-35 element holding the version bytes and extra values, under root tag 1053 for keys
   * requests and 1042 otherwise.
   */
  private final byte[] buildRequest(String host, boolean isKeysRequest, String[] screenNames, byte[] extraValues, Vector optionOverrides)
  {
    if ((optionOverrides != null) && (!isKeysRequest))
    {
      String[] nameValuePair = null;
      for (int i = 0; i < optionOverrides.size(); i++)
      {
        nameValuePair = (String[])optionOverrides.elementAt(i);
        if ("GetBartInfo".equals(nameValuePair[0]));
      }
    }

    // The identity tags below are on page 0 but are output after the page-4 root tag. Setting the
    // tracker to 4 makes the first of them carry an explicit switch to page 0.
    codePage = 4;

    byte[][] paramValueElement = new byte[1][];

    // With an empty host, each screen name is sent in tag 12 with the "wv:" prefix but not
    // lower-cased, and a null list sends no identities. A non-empty host replaces the list with
    // tag 57 holding the normalized host in tag 58.
    if (isEmpty(host))
    {
      int i;
      if (screenNames != null)
      {
        byte[][] identityList = new byte[screenNames.length][];
        for (i = 0; i < screenNames.length; i++)
        {
          byte[] internalBytes = encodeUtf8String(addWvPrefix(screenNames[i]));
          identityList[i] = encodeTagBody((short)12, internalBytes);
        }
        paramValueElement[0] = concatArrays(identityList);
      }
      else
      {
        paramValueElement[0] = new byte[0];
      }
    }
    else
    {
      paramValueElement[0] = concatArrays(new byte[][]{ encodeTag((short)57, true), encodeTagBody((short)58, encodeUtf8String(normalizeUri(host))), endElement });
    }

    int rootTag = 1042;
    byte[] extraKeys = new byte[0];
    if (isKeysRequest)
    {
      rootTag = 1053;
    }
    // Without this reset, a request with no identities would still have the tracker at 4, and the
    // root tag would lack its page switch.
    codePage = 0;

    // extraValues is null outside Yahoo, and concatArrays drops it; extraKeys is always empty
    // here.
    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag((short)rootTag, true), paramValueElement[0], encodeTagWithFlags((short)35, true, true), buildVersionBytes(), extraValues, endElement, extraKeys, endElement });

    return buildResponseEnvelope(true, serverUrl, contentBytes, null);
  }

  /**
   * Uses the same identity-or-host logic and page handling as buildRequest, but under tag 1048 and
   * without the version element.
   */
  public final byte[] buildKeysAltRequest(String host, String[] preferences)
  {
    codePage = 4;

    byte[][] paramValueElement = new byte[1][];

    if (isEmpty(host))
    {
      int i;
      if (preferences != null)
      {
        byte[][] identityList = new byte[preferences.length][];
        for (i = 0; i < preferences.length; i++)
        {
          byte[] internalBytes = encodeUtf8String(addWvPrefix(preferences[i]));

          identityList[i] = encodeTagBody((short)12, internalBytes);
        }
        paramValueElement[0] = concatArrays(identityList);
      }
      else
      {
        paramValueElement[0] = new byte[0];
      }

    }
    else
    {
      paramValueElement[0] = concatArrays(new byte[][]{ encodeTag((short)57, true), encodeTagBody((short)58, encodeUtf8String(normalizeUri(host))), endElement });
    }

    codePage = 0;

    byte[] preferencesElement = concatArrays(new byte[][]{ encodeTag((short)1048, true), paramValueElement[0], endElement });

    return wrapMessage(preferencesElement);
  }

  public final byte[] buildPairRequest(String challenge, String pin)
  {
    // The envelope is addressed to challenge instead of serverUrl and uses errorCode; pin goes in
    // tag 27 under tag 1554.
    byte[] pairRequestBytes = concatArrays(new byte[][]{ encodeTag((short)1554, true), encodeTagBody((short)27, encodeUtf8String(pin)), endElement });

    return wrapPayload(false, challenge, pairRequestBytes);
  }

  public final byte[] buildCloseRequest()
  {
    byte[] sessionCloseBytes = encodeTag((short)1547, false);

    return wrapMessage(sessionCloseBytes);
  }

  public final byte[] buildModeRequest(boolean mode, boolean isName, String nameOrIp)
  {
    short modeTypeTag;
    // isName selects tag 6, otherwise tag 40, to wrap nameOrIp, which itself sits in tag 58. mode
    // is a boolean in tag 24, and everything nests in tag 1541 inside tag 1542.
    if (isName)
    {
      modeTypeTag = 6;
    }
    else
    {
      modeTypeTag = 40;
    }

    byte[] modeRequestBytes = concatArrays(new byte[][]{ encodeTag((short)1542, true), encodeTag((short)1541, true), encodeTagBody((short)24, encodeBoolean(mode)), encodeTagBody(modeTypeTag, encodeTagBody((short)58, encodeUtf8String(nameOrIp))), endElement, endElement });

    return wrapMessage(modeRequestBytes);
  }

  public final byte[] buildSyncRequest()
  {
    byte[] contentBytes = null;

    return contentBytes;
  }

  public final byte[] buildPingRequest()
  {
    byte[] contentBytes = null;

    return contentBytes;
  }

  private static final boolean isEmpty(String str)
  {
    return (str == null) || (str.length() == 0);
  }

  /**
   * Integer setting 132, as a string in tag 55, placed in the options block of several requests. A
   * null setting value would make encodeUtf8String throw.
   */
  private final byte[] buildClientIdBytes()
  {
    byte[] imeiValueBytes = encodeUtf8String(NetworkConfig.getStringSetting((short)132));
    byte[] imeiTagBytes = encodeTagBody((short)55, imeiValueBytes);
    byte[] clientIdBytes = imeiTagBytes;
    return clientIdBytes;
  }

  /**
   * The byte 6, the string "1.1", then endElement; callers place it right after a tag-35 start
   * tag.
   */
  private final byte[] buildVersionBytes()
  {
    byte[] versionBytes = concatArrays(new byte[][]{ { 6 }, encodeUtf8String("1.1"), endElement });
    return versionBytes;
  }

  private static final String normalizeUri(String originalUri)
  {
    // The name is lower-cased before the prefix check, so "WV:Bob" gives "wv:bob".
    return addWvPrefix(originalUri.toLowerCase());
  }

  private static final String addWvPrefix(String uri)
  {
    if (uri.startsWith("wv:"))
    {
      return uri;
    }
    return new StringBuffer().append("wv:").append(uri).toString();
  }

  /**
   * Builds an envelope with successCode, serverUrl as address and no extension section.
   */
  private byte[] wrapMessage(byte[] messagePart)
  {
    byte[] contentBytes = wrapPayload(true, serverUrl, messagePart);
    return contentBytes;
  }

  /**
   * Prefixes each message with a fixed marker; println selects a trailing newline.
   */
  private static void debugLog(String msg, boolean println)
  {
    if (println)
    {
      System.out.println(new StringBuffer().append("[IntMessageGeneratorWbXml]").append(msg).toString());
    }
    else
    {
      System.out.print(new StringBuffer().append("[IntMessageGeneratorWbXml]").append(msg).toString());
    }
  }

  /**
   * Turns built envelopes into a full document. It drains and clears the string table, so it must
   * run after the builders whose table offsets the envelopes contain; a later call with no new
   * strings uses versionHeader.
   */
  public final byte[] firstPayload(byte[][] contentParts)
  {
    byte[] header = null;
    // a pending string table is placed between the header parts
    if (buffer != null)
    {
      // The drained table is its multi-byte length followed by the entries, placed between the two
      // header halves.
      byte[] content = drainTable();
      header = new byte[headerStart.length + content.length + headerEnd.length];
      System.arraycopy(headerStart, 0, header, 0, headerStart.length);
      System.arraycopy(content, 0, header, headerStart.length, content.length);
      System.arraycopy(headerEnd, 0, header, headerStart.length + content.length, headerEnd.length);
    }
    else
    {
      header = versionHeader;
    }

    byte[] contentBytes = null;
    // The started form writes the update marker; otherwise the session id string is written
    // between codeBytes and endBlock, so sessionId must be non-null.
    if (sessionStarted)
    {
      contentBytes = concatArrays(new byte[][]{ header, updateTag, endBlock, concatArrays(contentParts), endOfDocument });
    }
    else
    {
      byte[] sessionBytes = encodeUtf8String(sessionId);
      contentBytes = concatArrays(new byte[][]{ header, pendingTag, codeBytes, sessionBytes, endBlock, concatArrays(contentParts), endOfDocument });
    }

    return contentBytes;
  }

  /**
   * Returns the platform version string written into extension blocks, or an empty string for
   * other configurations.
   */
  private static String getClientVersion()
  {
    if (NetworkConfig.isYahoo())
    {
      return "yahoo/V1.0";
    }
    if (NetworkConfig.isAol())
    {
      return "aol.com/V1.2";
    }
    return "";
  }

  private byte[] wrapPayload(boolean successStatus, String iaHost, byte[] payload)
  {
    byte[] contentBytes = buildResponseEnvelope(successStatus, iaHost, payload, null);
    return contentBytes;
  }

  /**
   * Layout: responseHeader, status byte, statusTag, address string, publicIdBytes, payload,
   * endElement, extension bytes (possibly empty), endElement.
   */
  private byte[] buildResponseEnvelope(boolean successStatus, String iaHost, byte[] payload, byte[] extensionPayload)
  {
    byte[] extensionPart = extensionPayload;
    if (extensionPart == null)
    {
      extensionPart = new byte[0];
    }

    byte[] contentBytes = null;
    byte[] statusBytes = successStatus ? successCode : errorCode;
    byte[] addressBytes = encodeUtf8String(iaHost);
    contentBytes = concatArrays(new byte[][]{ responseHeader, statusBytes, statusTag, addressBytes, publicIdBytes, payload, endElement, extensionPart, endElement });

    // Only envelopes under 10000 bytes are logged in full.
    if (contentBytes.length < 10000)
    {
      debugLog(StringUtil.bytesToString(contentBytes), true);
    }
    else
    {
      debugLog("Received data too big to display", true);
    }

    // Resetting here lets the next build start on page 0, so its page-0 tags emit no switch.
    codePage = 0;
    return contentBytes;
  }

  /**
   * Writes a tag without the attribute flag.
   */
  private byte[] encodeTag(short namespaceCode, boolean setMoreBitInTag)
  {
    boolean setAttributesBitInTag = false;
    byte[] bytes = encodeTagWithFlags(namespaceCode, setMoreBitInTag, setAttributesBitInTag);
    return bytes;
  }

  // high byte of the code is the code page, a switch token is emitted when it changes
  private byte[] encodeTagWithFlags(short namespaceCode, boolean setMoreBitInTag, boolean setAttributesBitInTag)
  {
    System.out.println(new StringBuffer().append("encoding tag: ").append(StringUtil.formatTag(namespaceCode)).toString());

    // Example: 1042 is 0x412, so the page is 4 and the tag is 0x12; with the content flag it
    // becomes 0x52, written as {0, 4, 0x52} unless the tracker is already on page 4.
    byte codePage = (byte)(0xFF & namespaceCode >> 8);
    byte tag = (byte)(0xFF & namespaceCode);
    if (setMoreBitInTag)
    {
      tag = (byte)( (tag | 0x40) );
    }
    if (setAttributesBitInTag)
    {
      // ORing 0x80 sets the attribute flag and makes the byte negative.
      tag = (byte)( (tag | 0xFFFFFF80) );
    }
    // The local codePage shadows the field; the comparison and update use this.codePage.
    if (codePage != this.codePage)
    {
      this.codePage = codePage;
      System.out.println(new StringBuffer().append("SWITCH CODEPAGE TO: ").append(this.codePage).toString());
      return new byte[] { 0, this.codePage, tag };
    }

    return new byte[] { tag };
  }

  /**
   * Always sets the content flag and closes with endElement. contentElement was already encoded by
   * the caller, so the tracker has seen its tags before this outer tag.
   */
  private byte[] encodeTagBody(short namespaceCode, byte[] contentElement)
  {
    byte[] contentBytes = concatArrays(new byte[][]{ encodeTag(namespaceCode, true), contentElement, endElement });
    return contentBytes;
  }

  /**
   * Wraps the UTF-8 bytes between stringStart and stringEnd, so "ab" gives {3, 97, 98, 0}. Java
   * requires every platform to support UTF-8, so the catch does not run in practice; str must be
   * non-null.
   */
  private byte[] encodeUtf8String(String str)
  {
    byte[] contentBytes = null;
    try
    {
      contentBytes = concatArrays(new byte[][]{ stringStart, str.getBytes("UTF-8"), stringEnd });
    }
    catch (UnsupportedEncodingException ex)
    {
    }

    return contentBytes;
  }

  /**
   * Writes the byte 68, the key's table offset, the value string and endElement. The key is
   * appended to the table on every call, so a repeated key gets a separate entry.
   */
  private byte[] encodeNamedValue(String key, String value)
  {
    byte[] attributeNameBytes = null;
    byte[] attributeValueBytes = null;

    attributeNameBytes = appendStringToTable(key);

    attributeValueBytes = encodeUtf8String(value);

    byte[] contentBytes = concatArrays(new byte[][]{ { 68 }, attributeNameBytes, attributeValueBytes, endElement });

    return contentBytes;
  }

  /**
   * Always two bytes: -128, then 44 for true or 11 for false; both values fit in a single
   * multi-byte group.
   */
  private byte[] encodeBoolean(boolean value)
  {
    byte[] contentBytes = encodeSingleByte(-128);

    if (value)
    {
      byte[] data = encodeMultiByte(44);

      contentBytes = concatArrays(new byte[][]{ contentBytes, data });
    }
    else {
      byte[] data = encodeMultiByte(11);

      contentBytes = concatArrays(new byte[][]{ contentBytes, data });
    }

    return contentBytes;
  }

  /**
   * Always six bytes: -61, the length 4, then the int big-endian. For example, "300" gives {-61,
   * 4, 0, 0, 1, 44}.
   */
  private static byte[] encodeInt4(String intStr)
  {
    int intValue = StringUtil.parseInt(intStr, 0);
    byte[] contentBytes = new byte[6];
    contentBytes[0] = -61;
    contentBytes[1] = 4;
    for (int i = 0; i < 4; i++)
    {
      contentBytes[(i + 2)] = ((byte)( (0xFF & intValue >> 8 * (3 - i)) ));
    }
    return contentBytes;
  }

  /**
   * Uses the same lead as encodeInt4 but with the fewest bytes that hold the value: 600 gives
   * {-61, 2, 2, 88}, and 0 gives {-61, 1, 0} because the do-while always writes at least one byte.
   */
  private byte[] encodeOpaque(int contentLength)
  {
    debugLog(new StringBuffer().append("encode_Opaque(").append(contentLength).append(")").toString(), true);

    int i = 4; int aInt = contentLength;
    int idx = 0;
    byte[] tempBuf = new byte[i];
    do
    {
      // Bytes are collected least-significant first and are reversed into big-endian order by the
      // copy loop below.
      tempBuf[(idx++)] = ((byte)(aInt & 0xFF));
      aInt >>= 8;
      debugLog(new StringBuffer().append("aInt=").append(aInt).toString(), true);
    }
    while (aInt > 0);

    debugLog(new StringBuffer().append("idx=").append(idx).toString(), true);
    byte[] contentBytes = new byte[idx + 2];
    i = 0;

    contentBytes[(i++)] = -61;
    Integer len = new Integer(idx);
    contentBytes[(i++)] = len.byteValue();
    while (idx > 0)
    {
      debugLog(new StringBuffer().append("idx=").append(idx).toString(), true);
      debugLog(new StringBuffer().append("i=").append(i).toString(), true);
      contentBytes[(i++)] = tempBuf[(--idx)];
    }

    debugLog(new StringBuffer().append("idx=").append(idx).toString(), true);
    debugLog(new StringBuffer().append("i=").append(i).toString(), true);

    return contentBytes;
  }

  private static byte[] encodeByteTag(byte namespaceCode)
  {
    // Writes -128 followed by the given code.
    byte[] contentBytes = { -128, namespaceCode };

    return contentBytes;
  }

  /**
   * Keeps the low 8 bits of i, so -128 stays -128 and 200 becomes -56.
   */
  private static byte[] encodeSingleByte(int i)
  {
    byte[] contentBytes = new byte[1];
    Integer i2 = new Integer(i);
    contentBytes[0] = i2.byteValue();
    return contentBytes;
  }

  // 7 bits per byte, most significant group first, continuation bit on all but the last
  private static byte[] encodeMultiByte(int val)
  {
    // Example: 300 splits into groups 44 and 2, stored low group first, then reversed with the
    // continuation bit on the first group, giving {-126, 44}. val must be non-negative, and five
    // groups cover any such int.
    byte tmp = (byte)(val & 0x7F);

    int iStore = 0;
    byte[] sByte = new byte[5];
    do
    {
      tmp = ((byte)(tmp & 0x7F));
      sByte[(iStore++)] = tmp;
      val >>= 7;
      tmp = (byte)(val & 0x7F);
    }while (val != 0);

    byte[] baReturn = new byte[iStore];

    int iReturn = 0;

    while (iStore > 1)
    {
      tmp = sByte[(--iStore)];
      tmp = ((byte)( (tmp | 0xFFFFFF80) ));
      baReturn[(iReturn++)] = tmp;
    }
    baReturn[iReturn] = sByte[0];

    return baReturn;
  }

  /**
   * Joins the parts in order, skipping null entries; an all-null or empty input gives a
   * zero-length array. For example, {2 bytes, null, 3 bytes} gives 5 bytes.
   */
  private static byte[] concatArrays(byte[][] arrays)
  {
    int len = 0; int debugCounter = 0;

    for (int i = 0; i < arrays.length; i++)
    {
      byte[] ba = arrays[i];
      if (ba == null) continue;
      len += ba.length;
      debugCounter++;
    }
    // Requests a garbage collection before allocating a result larger than 40000 bytes.
    if (len > 40000)
    {
      System.gc();
    }
    byte[] contentBytes = new byte[len];
    int idx = 0;
    for (int i = 0; i < arrays.length; i++)
    {
      byte[] ba = arrays[i];
      if (ba == null) continue;
      for (int j = 0; j < ba.length; j++)
      {
        contentBytes[(idx++)] = ba[j];
        debugCounter++;
      }
    }

    // debugCounter is the number of non-null parts plus the number of bytes copied; the example
    // above prints 7.
    System.out.println(new StringBuffer().append("debugCounter = ").append(debugCounter).toString());

    return contentBytes;
  }

  // appends the string to the string table and returns its encoded offset
  private byte[] appendStringToTable(String str)
  {
    int dataIndex = 0;
    try
    {
      // The first append allocates 256 bytes; later appends reuse the buffer until drainTable
      // clears it.
      if (this.buffer == null)
      {
        this.buffer = new byte[256];
      }
      byte[] stringBytes = str.getBytes("UTF-8");
      byte[] stringEndBytes = stringEnd;
      byte[] contentBytes = concatArrays(new byte[][]{ stringBytes, stringEndBytes });

      // Growth keeps what is in use plus the new entry plus 256 spare bytes; with 250 bytes used
      // and a 10-byte entry, the new capacity is 516.
      if (this.buffer.length - this.bufferLength < contentBytes.length)
      {
        byte[] tempBuffer = new byte[this.bufferLength];
        System.arraycopy(this.buffer, 0, tempBuffer, 0, this.bufferLength);
        this.buffer = new byte[this.bufferLength + contentBytes.length + 256];
        System.arraycopy(tempBuffer, 0, this.buffer, 0, this.bufferLength);
      }
      System.arraycopy(contentBytes, 0, this.buffer, this.bufferLength, contentBytes.length);
      // The offset is the table length before this entry, so "xmlns" added first gets 0 and the
      // next string gets 6.
      dataIndex = this.bufferLength;
      this.bufferLength += contentBytes.length;
    }
    catch (UnsupportedEncodingException ex)
    {
      // A null result is dropped by concatArrays, so the offset simply goes missing from the
      // output.
      return null;
    }

    return encodeMultiByte(dataIndex);
  }

  /**
   * Emits the table as its multi-byte length followed by the bytes in use, then clears it so the
   * next append starts again at offset 0. Requires a non-null buffer, which firstPayload checks
   * before calling.
   */
  private byte[] drainTable()
  {
    byte[] tableIdxBytes = null;

    byte[] encodedBuffer = null;
    tableIdxBytes = encodeMultiByte(this.bufferLength);
    encodedBuffer = new byte[this.bufferLength + tableIdxBytes.length];
    System.arraycopy(tableIdxBytes, 0, encodedBuffer, 0, tableIdxBytes.length);

    System.arraycopy(this.buffer, 0, encodedBuffer, tableIdxBytes.length, this.bufferLength);
    this.buffer = null;
    this.bufferLength = 0;
    return encodedBuffer;
  }
}
