/*
 * Assembles tokenized binary request payloads: each public request method builds a body from the
 * tag, element and string helpers, then wraps it through buildEnvelope into a frame addressed to a
 * host. Tags are shorts whose high byte is a code page; tagWithFlags writes a page switch only
 * when that page differs from lastTag, so the bytes depend on build order and resetCodePage forces
 * the next switch. Names referenced by offset go into a growing string table, which buildDocument
 * later drains into a document header. The header is followed by either the inherited session id
 * or, once headerSent is true, a shorter marker. Many requests vary their content through Settings
 * service checks on the inherited authToken.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Instances keep mutable encoding state (the current code page and the pending string table), so
 * successive requests on one builder share it; nothing here synchronizes access.
 */
public final class PresenceRequestBuilder extends WireRequestBase
{
  /**
   * Allocated lazily with 256 bytes by addToStringTable and set back to null by takeStringTable;
   * buildDocument tests it for null to choose between a built header and a fixed one.
   */
  private byte[] stringTable = null;
  /**
   * Count of bytes in use in stringTable, which is also the offset the next entry will get.
   */
  private int stringTableLength = 0;
  /**
   * Public and read only by buildDocument: false selects the form carrying the session string,
   * true the shorter one; requestDetailed sets it to true after building its request.
   */
  public boolean headerSent = false;
  /**
   * Code page of the last emitted tag. It starts at 0, so a first tag on page 0 gets no switch;
   * resetCodePage stores -1, which no tag here can match because the highest tag used, 2311, is on
   * page 9.
   */
  private byte lastTag = 0;

  /**
   * Byte for byte equal to prefixBytes, then a single 0x00, then suffixV11, which is what
   * buildDocument would build from an empty table because multiByteInt(0) is {0x00}.
   */
  private static final byte[] headerV11 = {
    (byte)0x03, (byte)0x01, 'j', (byte)0x00, // header
    (byte)0xc9,
      (byte)0x05,
      (byte)0x03, '1', '.', '1', (byte)0x00,
        (byte)0x01, (byte)0x6d, (byte)0x6e, (byte)0x70, (byte)0x80,
      };
  /**
   * Same layout as headerV11 with suffixV12; the two fixed headers differ only in the sixth byte
   * and the version digit.
   */
  private static final byte[] headerV12 = {
    (byte)0x03, (byte)0x01, 'j', (byte)0x00, // header
    (byte)0xc9,
      (byte)0x08,
      (byte)0x03, '1', '.', '2', (byte)0x00,
        (byte)0x01, (byte)0x6d, (byte)0x6e, (byte)0x70, (byte)0x80,
      };
  /**
   * Written by buildEnvelope right after the host string when isV12 is false; it differs from
   * versionV12 only in its fourth byte and version digit.
   */
  private static final byte[] versionV11 = 
    { (byte)0x01, (byte)0x01, (byte)0xf3, (byte)0x07, (byte)0x03, '1', '.', '1', (byte)0x00,
      (byte)0x01,
     };
  private static final byte[] versionV12 = 
    { (byte)0x01, (byte)0x01, (byte)0xf3, (byte)0x0a, (byte)0x03, '1', '.', '2', (byte)0x00,
      (byte)0x01,
    };
  /**
   * Start of a header built by buildDocument when a string table exists; the table, length prefix
   * first, goes right after it.
   */
  private static final byte[] prefixBytes =  
    { (byte)0x03, (byte)0x01, 'j',                                   // begin header
    };
  /**
   * suffixV11 and suffixV12 are both 12 bytes long and differ only in their second byte and
   * version digit, so the header size is the same whichever one is chosen.
   */
  private static final byte[] suffixV11 = {
        (byte)0xc9, (byte)0x05,
        (byte)0x03, '1', '.', '1', (byte)0x00,
        (byte)0x01, 'm', 'n', 'p', (byte)0x80,
    };
  private static final byte[] suffixV12 = {
        (byte)0xc9, (byte)0x08,
        (byte)0x03, '1', '.', '2', (byte)0x00,
        (byte)0x01, 'm', 'n', 'p', (byte)0x80,
    };
  /**
   * Used only in the form of buildDocument that sends the session id, just before that id's inline
   * string.
   */
  private static final byte[] separatorBytes = { (byte)0x01, 'o',
    };
  private static final byte[] pairMarker = { (byte)0x01, (byte)0x01,
    };
  /**
   * Refers to the same array object as pairMarker, so changing the contents of one changes both.
   */
  private static final byte[] terminatorBytes = pairMarker; 
  /**
   * Follows the two leading zero bytes of every envelope built by buildEnvelope.
   */
  private static final byte[] rtvTag = { 'r', 't', 'v', (byte)0x80,         // rtv
                                   };
  /**
   * buildEnvelope writes stanzaOpen when its flag is true and stanzaClose otherwise; requestItem
   * and requestPair are the callers passing false.
   */
  private static final byte[] stanzaOpen =      { (byte)0x20 }; 
  private static final byte[] stanzaClose =     { (byte)0x21 }; 
  /**
   * Written just before the inline host string in every envelope.
   */
  private static final byte[] attributeMarker = { (byte)0x01, (byte)0x75,
                                   };
  /**
   * Closes each element opened with the content bit and ends lists; element() appends it after
   * every body, so hand-built groups must add their own to stay balanced.
   */
  private static final byte[] endMarker = { (byte)0x01 };
  /**
   * valueMarker starts the session form in buildDocument, contentMarker the form used once
   * headerSent is true.
   */
  private static final byte[] valueMarker =  { (byte)0x11 };
  private static final byte[] contentMarker = { (byte)0x19 };
  /**
   * stringMarker and nullMarker bracket every inline string; nullMarker also ends each string
   * table entry.
   */
  private static final byte[] stringMarker = { (byte)0x03 };
  private static final byte[] nullMarker = { (byte)0x00 };
  /**
   * Indexed by bit position of setting 121 in requestList: bit 0 picks the first value, bit 4 the
   * fifth.
   */
  private static final int[] flagValues = new int[] {
                                           0x44,
                                           0xa4,
                                           0x45,
                                           0x4d,
                                           0x4e,
                                   };
  /**
   * serverUrl, sessionId and authToken, used throughout, are not declared here and are inherited
   * from WireRequestBase.
   */
  public PresenceRequestBuilder(String server, String session, String authinfo) {
    super(server, session, authinfo);
  }

  /**
   * Builds the request that carries the user id, client version, status, optional local address
   * and friendly name, plus a service-specific extension made of named string-table attributes.
   * The options Vector holds String[] pairs with the name at index 0 and the value at index 1. A
   * null localAddress or friendlyName makes the call throw, since both are dereferenced without a
   * check.
   */
  public final byte[] requestDetailed(String user, String screenname, String friendlyName, String[] statusValues, String statusValue, String localAddress, java.util.Vector vector)
  {
    String autoLogin = null;
    String loginToken = null;
    String contactListMaxSize = null;
    String invisible = null;
    String loginPresence = null;

    // The if-else chain means only the first service check that matches decides which option names
    // count; names it does not list are ignored and a repeated name keeps its last value.
    if (vector != null) {
      for (int j = 0; j < vector.size(); j++) {
        String[] option =
        (String[])vector.elementAt(j);
        if( Settings.isYahooService(authToken) )
        {
          if( "Auto-Login".equals(option[0]) )
            autoLogin = option[1];
          else if( "Login-Token".equals(option[0]) )
            loginToken = option[1];
          else if( "GoMobile-Token".equals(option[0]) ) {
          }
          else if( "GoMobile-Activate".equals(option[0]) ) {
          }
          else if( "Invisible-Login".equals(option[0]) )
            invisible = option[1];
        } else if( Settings.isAolService(authToken) ) {
          if( "SendExtBlock".equals(option[0]) ) {
          }
          else if( "ContactListMaxSize".equals(option[0]) ) {
            contactListMaxSize = option[1];
          }
          else if( "Invisible".equals(option[0]) )
            invisible = option[1];
          else if( "ActivateAutoWake".equals(option[0]) ) {
          }
          else if( "AutoWakePermanent".equals(option[0]) ) {
          }
          else if( "ClientCookie".equals(option[0]) ) {
          }
          else if( "LoginCookie".equals(option[0]) ) {
          }
        } else if( Settings.isPersonalStatusService(authToken) ) {
          if( "Login-Presence".equals(option[0]) )
            loginPresence = option[1];
        } else if( Settings.isLoginPresenceService(authToken) ) {
          if( "Login-Presence".equals(option[0]) )
            invisible = option[1];
        }
      }
    }

    byte[] presenceBytes;
    // Status priority: a non-empty statusValues array wins, each entry becoming its own 271
    // element; otherwise a non-empty statusValue becomes one 270 element; otherwise screenname
    // becomes a 289 element; if all are empty nothing is written. An empty array falls through to
    // the later checks.
    if (statusValues != null && statusValues.length > 0) {
      byte[][] parts = new byte[statusValues.length][];

      for (int i = 0; i < statusValues.length; i++)
        parts[i] = element((short)271, inlineString(statusValues[i]));

      presenceBytes = concat(parts);
    }
    else {
      if (! StringUtil.isEmpty(statusValue))
        presenceBytes = element((short)270, inlineString(statusValue));
      else if (StringUtil.isEmpty(screenname))
        presenceBytes = new byte[0];
      else
        presenceBytes = element((short)289, inlineString(screenname));
    }

    // Forces the body's first tag to carry an explicit page switch no matter what earlier
    // fragments left in lastTag.
    resetCodePage();

    // Array initializer elements are evaluated left to right, so tags are emitted and lastTag
    // updated in output order. An empty localAddress yields a null entry, which concat drops;
    // otherwise it is parsed into a four-byte opaque integer, e.g. "1234" gives C3 04 00 00 04 D2.
    byte[] body = concat(new byte[][] {
        tag((short)285, true),
        element((short)58, inlineString(normalizeUserId(user))),                // user
        tag((short)10, true),
        clientVersionElement(),
        endMarker,
        presenceBytes,
        localAddress.length() > 0
            ? element((short)306, opaqueIntFromString(localAddress)) 
            : null,                             // local IP
        element((short)304, inlineString(friendlyName)),         // friendly name
        endMarker,
        });

    byte[] extension = null;
    byte[] extensionContent = null;
    // The xmlns entry is added to the string table even when no extension ends up being written.
    byte[] xmlnsRef = addToStringTable("xmlns");

    // These checks are separate ifs rather than an else chain, so if more than one service check
    // matched, the last matching block's extensionContent is the one used.
    if( Settings.isYahooService(authToken) ) {
      byte[] autoLoginBytes = null;
      byte[] loginTokenBytes = null;
      byte[] invisibleBytes = null;

      if( !StringUtil.isEmpty(autoLogin) )
        autoLoginBytes = extensionAttribute("Auto-Login",autoLogin);
      if( !StringUtil.isEmpty(loginToken) )
        loginTokenBytes = extensionAttribute("Login-Token",loginToken);
      if( !StringUtil.isEmpty(invisible) )
        invisibleBytes = extensionAttribute("Invisible-Login",invisible);

      // concat skips null parts, so absent options simply leave no bytes; only attributes with
      // non-empty values appear.
      extensionContent = concat(new byte[][] {
                          autoLoginBytes,
                          loginTokenBytes,
                          invisibleBytes,
                          null,
                          null,
                          });
    }
    if( Settings.isAolService(authToken) ) {
      byte[] maxSizeBytes = null;
      byte[] invisibleBytes = null;

      if( !StringUtil.isEmpty(contactListMaxSize) )
        maxSizeBytes = extensionAttribute("ContactListMaxSize",contactListMaxSize);
      if( !StringUtil.isEmpty(invisible) )
        invisibleBytes = extensionAttribute("Invisible",invisible);

      extensionContent = concat(new byte[][] {
                          null,
                          maxSizeBytes,
                          invisibleBytes,
                          null,
                          null
                          });
    }
    if( Settings.isPersonalStatusService(authToken) ) {
      byte[] presenceAttribute = null;

      if( !StringUtil.isEmpty(loginPresence) )
        presenceAttribute = extensionAttribute("Login-Presence",loginPresence);

      extensionContent = concat(new byte[][] {
                          presenceAttribute
                          });
    }
    if( Settings.isLoginPresenceService(authToken) ) {
      byte[] presenceAttribute = null;

      if( !StringUtil.isEmpty(invisible) )
        presenceAttribute = extensionAttribute("Login-Presence",invisible);

      extensionContent = concat(new byte[][] {
                          presenceAttribute
                          });
    }
    // When no option produced an attribute the content is empty and no extension is attached; the
    // 2311 tag is written with both the content and attribute bits.
    if( extensionContent != null && extensionContent.length > 0 ) {
      extension = concat(new byte[][] {
                            tagWithFlags((short)2311, true, true),
                            new byte[] { 4 },
                            xmlnsRef,
                            inlineString(loginExtensionType()), // type, value
                            endMarker,
                            extensionContent,
                            endMarker,
                            });
    }

    // Set after the bytes are built, so it affects the next buildDocument call, not this request's
    // own bytes.
    headerSent = true;

    return envelopeWithExtra(true, serverUrl, body, extension);
  }

  public final byte[] requestList(java.util.Vector vector)
  {
    if (vector != null)
    {
      for (int j = 0; j < vector.size(); j++)
      {
        String[] option = (String[]) (String[])vector.elementAt(j);

        if (!"SupportedAIMExpression".equals(option[0]) && !"MediaPrivacy".equals(option[0]))
          "SupportAutoWake".equals(option[0]);
      }
    }
    int flags;
    byte[] flagBytes;
    // Each of the five low bits of setting 121 selects one flagValues entry, in bit order.
    // Example: flags 5 (binary 101) selects 0x44 and 0x45, so count is 2; bits above the fifth are
    // never examined. A value of 0 or less skips the block.
    if ((flags = Settings.getIntSetting((short)121, authToken)) > 0) {
      int[] selected = new int[5];

      int count = 0;
      for (int bit = 0, mask = 1; bit < 5; bit++)
      {
        if (0 != (flags & mask))
        {
          selected[count] = flagValues[bit];
          count++;
        }
        mask <<= 1;
      }

      // Each selected value is written as multiByteInt; e.g. 0xa4 (164) becomes 81 24 because 164
      // is 1*128 + 36.
      byte[][] flagParts = new byte[count][];

      for (int n = 0; n < count; n++)
        flagParts[n] = concat(new byte[][] {
            tag((short)784, true),
            singleByte(-128),
            multiByteInt(selected[n]),
            endMarker,
            });

      flagBytes = concat(flagParts);
    }
    else
    {
      flagBytes = new byte[0];
    }

    // Media types from Settings each become a 775 element, placed after the two fixed 775 types in
    // config.
    Vector mediaTypes = new Vector();
    String[] supportedTypes = Settings.getInstance().getMediaTypes();
    for (int l = 0; l < supportedTypes.length; l++)
    {
      mediaTypes.addElement(element((short)775, inlineString(supportedTypes[l])));
    }

    byte[][] mediaTypeParts = new byte[mediaTypes.size()][];
    for (int n = 0; n < mediaTypes.size(); n++)
    {
      mediaTypeParts[n] = (byte[]) (byte[])mediaTypes.elementAt(n);
    }

    // Setting 121 bytes go last; maxContentLength is written as decimal text.
    byte[] config = concat(new byte[][] {
        element((short)1295, inlineString("MOBILE_PHONE")),
        element((short)779, inlineString("P")),
        element((short)775, inlineString("text/plain")),
        element((short)775, inlineString("text/x-vCard")),
        concat(mediaTypeParts),
        element((short)776, inlineString("Base64")),
        element((short)774, inlineString(String.valueOf(Settings.maxContentLength))),
        element((short)783, inlineString("HTTP")),
        element((short)780, inlineString("5")),
        element((short)781, inlineString("98304")),
        flagBytes
        });

    byte[] body = concat(new byte[][] {
        tag((short)268, true),
        tag((short)10, true),
        clientVersionElement(),
        endMarker,
        element((short)266, config),
        endMarker,
        });

    byte[] extension = null;
    byte[] extensionContent = null;
    // Added to the string table regardless of whether the extension below is emitted.
    byte[] xmlnsRef = addToStringTable("xmlns");

    if( Settings.isAolService(authToken) ) {
      extensionContent = concat(new byte[][] {
                          null,
                          null,
                          null,
                          });
    }
    // The extension is attached only when its content has at least one byte.
    if( extensionContent != null && extensionContent.length > 0 ) {
      extension = concat(new byte[][] {
                            tagWithFlags((short)2311, true, true),
                            new byte[] { 4 },
                            xmlnsRef,
                            inlineString(loginExtensionType()), // type, value
                            endMarker,
                            extensionContent,
                            endMarker
                            });
    }

    return envelopeWithExtra(true, serverUrl, body, extension);
  }

  /**
   * Builds a fixed nested tag tree: tags opened with the content bit are closed by a matching
   * endMarker, tags written with false stand alone as empty elements. The four flags add or
   * replace groups, and null groups are dropped by concat.
   */
  public final byte[] requestOptions(boolean fullOptions, boolean extendedOptions, boolean includeOptionalGroup, boolean includeExtraGroup)
  {
    byte[] firstGroup;
    // fullOptions writes an open 551 group holding 550 and 521; otherwise a single empty 573 tag
    // takes its place.
    if (fullOptions) {
      firstGroup = concat(new byte[][] {
          tag((short)551, true),
          tag((short)550, false),
          tag((short)521, false),
          endMarker
          });
    }
    else
    {
      firstGroup = concat(new byte[][] {
          tag((short)573, false)
          });
    }

    // The open 524 tag is closed only by the endMarker added in settingsGroup, so 532, the
    // extended 523 and 527, and 553 all end up inside it.
    byte[] settingsList = concat(new byte[][] {
        tag((short)524, true),
        tag((short)532, false)
        });

    if (extendedOptions)
      settingsList = concat(new byte[][] {
          settingsList,
          tag((short)523, false),
          tag((short)527, false)
          });

    byte[] settingsGroup = concat(new byte[][] {
        settingsList,
        tag((short)553, false),
        endMarker,
        });

    byte[] group557 = concat(new byte[][] {
        tag((short)557, true),
        tag((short)560, false),
        endMarker,
        });

    byte[] group558 = concat(new byte[][] {
        tag((short)558, true),
        tag((short)537, false),
        tag((short)571, false),
        endMarker,
        });

    byte[] optionalGroup = null;
    if (includeOptionalGroup) {
      optionalGroup = concat(new byte[][] {
          tag((short)549, true),
          tag((short)554, false),
          endMarker,
          });
    }

    byte[] group548 = concat(new byte[][] {
        tag((short)548, true),
        tag((short)555, false),
        endMarker,
        });

    byte[] extraGroup = null;
    if (includeExtraGroup) {
      extraGroup = concat(new byte[][] {
          tag((short)546, true),
          tag((short)540, false),
          tag((short)519, false),
          endMarker
          });
    }

    // The 529, 559 and 547 containers each end with their own endMarker; optional groups that were
    // not built add nothing.
    byte[] options = concat(new byte[][] {
        tag((short)529, true),
        firstGroup,
        endMarker,
        tag((short)559, true),
        settingsGroup,
        group557,
        group558,
        endMarker,
        tag((short)547, true),
        optionalGroup,
        group548,
        extraGroup,
        endMarker
        });

    byte[] body = concat(new byte[][] {
        tag((short)302, true),
        tag((short)10, true),
        clientVersionElement(),
        endMarker,
        tag((short)273, true),
        element((short)572, options),
        endMarker,
        element((short)262, booleanValue(false)),
        endMarker,
        });

    return wrapRequest(body);
  }

  /**
   * An empty nodeId gives a bare 283 tag; a non-empty one gives 283 holding a 306 string. A null
   * nodeId throws on length().
   */
  public final byte[] requestById(String nodeId) {
    byte[] body;

    if (nodeId.length() > 0) {
      body = concat(new byte[][] {
          tag((short)283, true),
          element((short)306, inlineString(nodeId)),
          endMarker
          });
    } else {
      body = tag((short)283, false);
    }
    return wrapRequest(body);
  }

  /**
   * The nodeId goes into element 58 as given, without the wv: normalization other requests apply.
   */
  public final byte[] requestFlagged(String nodeId, boolean enabled)
  {
    return wrapRequest(concat(new byte[][] {
        tag((short)1050, true),
        element((short)58, inlineString(nodeId)),
        element((short)5, booleanValue(enabled)),
        endMarker
        }));
  }

  /**
   * Each of these three writes a single empty tag as the whole body.
   */
  public final byte[] requestDefault() {
    byte[] body = tag((short)1040, false);
    return wrapRequest(body);
  }

  public final byte[] requestAll() {
    byte[] body = tag((short)287, false);
    return wrapRequest(body);
  }

  public final byte[] requestStatus() {
    byte[] body = tag((short)290, false);
    return wrapRequest(body);
  }

  /**
   * The 43 group holding sequence and alias is added only when alias is non-null; its strings are
   * not checked, so a null sequence there throws in inlineString.
   */
  public final byte[] requestToggle(String alias, String target, String sequence, boolean enabled) {
    byte[] aliasBytes = new byte[0];

    if( alias != null )
      aliasBytes = element((short)43, concat(new byte[][] {
        element((short)8, inlineString(sequence)),
        element((short)22, inlineString(alias)),
        })
        );

    byte[] body = concat(new byte[][] {
        tag((short)282, true),
        element((short)276, inlineString(target)),
        element((short)5, booleanValue(enabled)),
        aliasBytes,
        endMarker
        });

    // Same as wrapRequest: an opened envelope addressed to serverUrl.
    return envelope(true, serverUrl, body);
  }

  /**
   * Each member is wrapped as 57 holding 58, gathered in one 39 element. A non-null ourNickname
   * adds both a 22 nickname and a 43 group of sequence and nickname. The expiry 600 becomes C3 02
   * 02 58.
   */
  public final byte[] requestGroup(String groupId, String ourNickname, String sender, String[] members, String sequence)
  {
    byte[][] memberParts = new byte[members.length][];

    for( int i = 0 ; i<memberParts.length ; i++ )
    {
      memberParts[i] = element((short)57, element((short)58, inlineString(members[i])));
    }

    byte[] body;
    if( ourNickname != null )
      body = concat(new byte[][]
      {
        tag((short)278, true),
        element((short)276, inlineString(serverUrl)),
        element((short)280, inlineString(groupId)),
        element((short)39, concat(memberParts)),
        element((short)22, inlineString(ourNickname)),
        element((short)277, inlineString(sender)),
        element((short)43, concat(new byte[][] {
            element((short)8, inlineString(sequence)),
            element((short)22, inlineString(ourNickname)),
            })
        ),
        element((short)60, opaqueInt(600)),               // expiry
        endMarker                           // end
      });
    else
      body = concat(new byte[][]
      {
        tag((short)278, true),
        element((short)276, inlineString(serverUrl)),
        element((short)280, inlineString(groupId)),
        element((short)39, concat(memberParts)),
        element((short)277, inlineString(sender)),
        element((short)60, opaqueInt(600)),               // expiry
        endMarker                           // end
      });

    return wrapRequest(body);
  }

  /**
   * Same member wrapping as requestGroup, under tag 263, with footerId in 276 and listName in 277.
   */
  public final byte[] requestNamed(String footerId, String listName, String[] members)
  {
    byte[][] memberParts = new byte[members.length][];

    for (int i = 0; i < memberParts.length; i++)
      memberParts[i] = element((short)57, element((short)58, inlineString(members[i])));

    byte[] body = concat(new byte[][] {
        tag((short)263, true),
        element((short)276, inlineString(footerId)),
        element((short)39, concat(memberParts)),
        element((short)277, inlineString(listName)),
        endMarker
        });

    return wrapRequest(body);
  }

  /**
   * Passes false, so the envelope uses stanzaClose and is addressed to hostname instead of
   * serverUrl; the opaque 200 becomes C3 01 C8.
   */
  public final byte[] requestItem(String hostname)
  {
    byte[] body = concat(new byte[][] {
        tag((short)49, true),
        tag((short)42, true),
        element((short)11, opaqueInt(200)),
        element((short)18, inlineString("OK")),
        endMarker,
        endMarker
        });
    return envelope(false, hostname, body);
  }

  /**
   * Only under isAolService are OldName and NewName read from the option pairs. The destination
   * gets a wv: prefix unless it already has one; a non-empty OldName replaces it as given. When
   * both names are present a RenameList extension is added as string-table attributes.
   */
  public final byte[] requestBatch(String nodeId, String dest, String alias, String content, java.util.Vector vector)
  {
    String oldNick = null;
    String newNick = null;

    if (vector != null)
    {
      for (int j = 0; j < vector.size(); j++)
      {
        String[] option =
          (String[])vector.elementAt(j);
        if( Settings.isAolService(authToken) )
        {
          if( "OldName".equals(option[0]) )
            oldNick = option[1];
          else if( "NewName".equals(option[0]) )
            newNick = option[1];
        }
      }
    }

    String footerDest = dest;
    if (! dest.startsWith("wv:"))
    {
      footerDest = "wv:" + dest;
    }

    // The old nickname is used as is, without the wv: prefix added to dest.
    if( !StringUtil.isEmpty(oldNick) )
      footerDest = oldNick;

    byte[] body = null;
    if( !isNullOrEmpty(nodeId) ) {
      int footerType = 0;
      // Any nodeId other than the two listed leaves footerType at 0, so tag 0 is opened.
      if (nodeId.equals("AddNickList"))
        footerType = 7;
      else if (nodeId.equals("RemoveNickList"))
        footerType = 41;

      byte[] entry = null;
      // Only AddNickList with a non-empty alias writes a 32 group of alias and wv:-prefixed
      // content; every other case writes content as a plain 58 string without a prefix.
      if( footerType == 7 && ! isNullOrEmpty(alias) )
        entry = element((short)32, concat(new byte[][] {element((short)30, inlineString(alias)), element((short)58, inlineString(addWvPrefix(content)))}));
      else
        entry = element((short)58, inlineString(content));

      body = concat(new byte[][] {
          tag((short)1046, true),
          element((short)12, inlineString(footerDest)),
          tag((short)footerType, true),
          entry,
          endMarker,
          endMarker
          });
    }
    else
      body = concat(new byte[][] {
          tag((short)1046, true),
          element((short)12, inlineString(footerDest)),      // to
          endMarker
          });

    byte[] extension = null;

    if( Settings.isAolService(authToken) ) {
      if (!StringUtil.isEmpty(oldNick) && !StringUtil.isEmpty(newNick)) {
        byte[] xmlnsRef = addToStringTable("xmlns");
        byte[] oldNameRef = addToStringTable("OldName");
        byte[] newNameRef = addToStringTable("NewName");
        byte[] renameListRef = addToStringTable("RenameList");
        // Each entry uses byte 68, the same byte as the 'D' that extensionAttribute writes,
        // followed by a string-table reference, the value and endMarker.
        byte[] renameEntries = concat(new byte[][] {
                          new byte[] { 68 },
                          oldNameRef,
                          inlineString(oldNick),
                          endMarker,
                          new byte[] { 68 },
                          newNameRef,
                          inlineString(newNick),
                          endMarker,
                          });
        // Four string-table entries are added for this extension; the two trailing end markers
        // close the RenameList and the 2311 tag.
        extension = concat(new byte[][] {
                          tagWithFlags((short)2311, true, true),
                          new byte[] { 4 },
                          xmlnsRef,
                          inlineString(loginExtensionType()), // type, value
                          endMarker,
                          new byte[] { 68 },
                          renameListRef,
                          renameEntries,
                          endMarker,
                          endMarker
                          });
      }
    }
    return envelopeWithExtra(true, serverUrl, body, extension);
  }

  /**
   * requestRecord and requestDetail differ only in the outer tag, 1032 versus 1037, and pass
   * target without normalizing it.
   */
  public final byte[] requestRecord(String target)
  {
    return wrapRequest(concat(new byte[][] {
        tag((short)1032, true),
        element((short)12, inlineString(target)),
        endMarker
        }));
  }

  public final byte[] requestDetail(String target)
  {
    return wrapRequest(concat(new byte[][] {
        tag((short)1037, true),
        element((short)12, inlineString(target)),
        endMarker
        }));
  }

  /**
   * Gathers one open-tag block per search attribute, each marked with a true 38 value. The 1323
   * block is always present, holding an empty 36 when attr1323 is empty. The others are added only
   * when non-empty, or when includeAttr1293 is set, in the order 1323, 1313, 1293, 1326, 1288.
   */
  public final byte[] requestSearch(String attr1313, String attr1326, String attr1288, String attr1323, String personalStatus, boolean includeAttr1293)
  {
    Vector vector = new Vector();

    if (isNullOrEmpty(attr1323))
        vector.addElement(concat(new byte[][] {
        tag((short)1323, true),
                element((short)38, booleanValue(true)),
                tag((short)36, false),
                endMarker
                }));
        else
        vector.addElement(concat(new byte[][] {
        tag((short)1323, true),
                element((short)38, booleanValue(true)),
                        element((short)36, inlineString(attr1323)),
                        endMarker
        }));

    if (!isNullOrEmpty(attr1313))
        vector.addElement(concat(new byte[][] {
        tag((short)1313, true),
                element((short)38, booleanValue(true)),
                element((short)36, inlineString(attr1313)),
                endMarker
                }));
    if (includeAttr1293)
        vector.addElement(concat(new byte[][] {
        tag((short)1293, true),
                element((short)38, booleanValue(true)),
                element((short)1295, extToken((byte)'o')),
                endMarker
                }));

    if (!isNullOrEmpty(attr1326))
        vector.addElement(concat(new byte[][] {
        tag((short)1326, true),
                element((short)38, booleanValue(true)),
                element((short)36, inlineString(attr1326)),
                endMarker
                }));
    if (!isNullOrEmpty(attr1288))
        vector.addElement(concat(new byte[][] {
        tag((short)1288, true),
                element((short)38, booleanValue(true)),
                element((short)36, inlineString(attr1288)),
                endMarker
                }));
    byte[] request;
    byte[][] attributes = new byte[vector.size()][];

    for (int i = 0; i < vector.size(); i++)
        attributes[i] = (byte[])vector.elementAt(i);
    byte[] query;
    // A non-null personalStatus on a personal-status service adds a second 35 block with the
    // extension namespace and a PersonalStatus attribute. An empty status there becomes an empty
    // 36 tag rather than being omitted.
    if( Settings.isPersonalStatusService(authToken) && personalStatus != null ) {
        byte[] statusName = addToStringTable("PersonalStatus");
        byte[] statusValue;
        if( StringUtil.isEmpty(personalStatus) )
          statusValue = tag((short)36, false);
        else
          statusValue = element((short)36, inlineString(personalStatus));
    
        query = concat(new byte[][]
        {
          tag((short)1052, true), // query
          tagWithFlags((short)35, true, true),
          defaultVersionElement(),
          concat(attributes),
          endMarker, // end
    
          tagWithFlags((short)35, true, true),
          extensionNamespaceElement(),
    
          concat(new byte[][] {
            new byte[] { 68 },
            statusName,
            element((short)38, booleanValue(true)), // value
            statusValue,
            endMarker,
                        }),
    
        endMarker,
        endMarker,
                });
    }
    else
    {
        // Without the extension, one endMarker closes the 35 block and the next closes 1052.
        query = concat(new byte[][]
        {
          tag((short)1052, true), // query
          tagWithFlags((short)35, true, true),
          defaultVersionElement(),
          concat(attributes),
          endMarker, // end
          endMarker,
                });
    }

    request = wrapRequest(query);

    return request;
  }

  /**
   * Both builds of the attribute list are the same except that 1321 is included only when
   * withStatusContent is set and settings 176 and 177 are both true. Under those two settings the
   * opposite case, withStatusContent false, instead adds a StatusContentReferred extension block.
   */
  public final byte[] requestOrdered(String user, boolean withStatusContent)
  {
    byte[] personalStatus = null;
    byte[] statusContent = null;
    byte[] attributes;

    if( withStatusContent &&
      Settings.getBooleanSetting((short)176, authToken) && Settings.getBooleanSetting((short)177, authToken) ) {
        attributes = concat(new byte[][] {
          tagWithFlags((short)35, true, true),
          defaultVersionElement(),
          tag((short)1313, false),
          tag((short)1293, false),
          tag((short)1326, false),
          tag((short)1288, false),
          tag((short)1323, false),
          tag((short)1299, false),
          tag((short)1321, false),
                endMarker,
        });
    }
    else {
      attributes = concat(new byte[][] {
        tagWithFlags((short)35, true, true),
        defaultVersionElement(),
        tag((short)1313, false),
        tag((short)1293, false),
        tag((short)1326, false),
        tag((short)1288, false),
        tag((short)1323, false),
        tag((short)1299, false),
                endMarker,
      });
    }
    if( !withStatusContent &&
      Settings.getBooleanSetting((short)176, authToken) && Settings.getBooleanSetting((short)177, authToken) ) {
        byte[] referred = addToStringTable("StatusContentReferred");
        byte[] referredAttribute = concat(new byte[][] {
            new byte[] { 4 },
            referred,
            });

        statusContent = concat(new byte[][] {
          tagWithFlags((short)35, true, true),
            extensionNamespaceElement(),
                referredAttribute,
                endMarker,
        });
    }
    // Same PersonalStatus extension shape that buildQueryEnvelope passes on, here given its own 35
    // tag.
    if( Settings.isPersonalStatusService(authToken) ) {
      byte[] statusName = addToStringTable("PersonalStatus");

      personalStatus = concat(new byte[][] {
        tagWithFlags((short)35, true, true),
        extensionNamespaceElement(),
        new byte[] { 4 },
        statusName,
        endMarker,
      });
    }
    // Resets before and after the user element so both it and the body's first tag carry explicit
    // page switches.
    resetCodePage();
    byte[] userElement = concat(new byte[][] {
      tag((short)57, true),
      element((short)58, inlineString(user)),
      endMarker,
    });
    resetCodePage();
    byte[] body;
    // concat drops null parts, so statusContent adds nothing when it was not built; the two
    // branches differ only by personalStatus.
    if (personalStatus == null) {
        body = concat(new byte[][] {
          tag((short)1042, true),
          userElement,
          attributes,
          statusContent,
          endMarker,
        });
    } else {
        body = concat(new byte[][] {
          tag((short)1042, true),
          userElement,
          attributes,
          statusContent,
          personalStatus,
          endMarker,
        });
    }
    return envelopeWithExtra(true, serverUrl, body, null);
  }

  /**
   * Reads six string settings, using an empty string for any that is null, and formats them as
   * CRLF-ended vCard lines.
   */
  private String buildVCard()
  {
    String vcardFirstName = Settings.getStringSetting( (short)178, authToken);
    if( vcardFirstName == null )
      vcardFirstName = "";
    String vcardLastName = Settings.getStringSetting( (short)179, authToken);
    if( vcardLastName == null )
      vcardLastName = "";
    String vcardPhone = Settings.getStringSetting( (short)180, authToken);
    if( vcardPhone == null )
      vcardPhone = "";
    String vcardEmail = Settings.getStringSetting( (short)181, authToken);
    if( vcardEmail == null )
      vcardEmail = "";
    String vcardAddress = Settings.getStringSetting( (short)182, authToken);
    if( vcardAddress == null )
      vcardAddress = "";
    String vcardCity = Settings.getStringSetting( (short)183, authToken);
    if( vcardCity == null )
      vcardCity = "";
    // Example: first name A and last name B give the line N:B;A, last name first; address and city
    // go into the third and sixth fields after ADR;HOME:.
    return "BEGIN:VCARD\r\n" +
      "N:" + vcardLastName + ";" + vcardFirstName + "\r\n" +
      "TEL;HOME;CELL;VOICE:" + vcardPhone + "\r\n" +
      "EMAIL;INTERNET:" + vcardEmail + "\r\n" +
      "ADR;HOME:;;;" + vcardAddress + ";;;" + vcardCity + "\r\n" +
      "END:VCARD\r\n";
  }

  /**
   * Uses the 1.2 version element and envelopeV12. buddyInfo is dereferenced only when settings 176
   * and 177 are both true, because && stops early.
   */
  public final byte[] requestWithCallback(String pairValue, BuddyInfo buddyInfo) {
    byte[] statusContent = null;

    if( Settings.getBooleanSetting((short)176, authToken) && Settings.getBooleanSetting((short)177, authToken) &&
      buddyInfo.hasStatusContent ) {
      String cookie = buddyInfo.getStatusContentReference();
      String contentType = buddyInfo.contentType;
      // An empty status-content reference writes only a false 38; otherwise the reference and
      // contentType are sent with a true 38.
      if( StringUtil.isEmpty(cookie) ) {
        statusContent = concat(new byte[][] {
            tag((short)1321, true),
            element((short)38, booleanValue(false)),
            endMarker,
        });
      } else {
        statusContent = concat(new byte[][] {
            tag((short)1321, true),
            element((short)38, booleanValue(true)),
            element((short)1305, inlineString(cookie)),
            element((short)16, inlineString(contentType)),
            endMarker,
        });
      }
    }
    byte[] presence;
    // With setting 187 the generated vCard is included inside a 1299 group ahead of the status
    // content.
    if( Settings.getBooleanSetting((short)187, authToken) ) {
        String vcard = buildVCard();
        presence = concat(new byte[][] {
          tagWithFlags((short)35, true, true),
          protocolVersionElement(true),
          tag((short)1299, true),
          element((short)38, booleanValue(true)),
          element((short)1300, inlineString(vcard)),
                endMarker,
          statusContent,
          endMarker,
        });
    } else {
      resetCodePage();
      presence = concat(new byte[][] {
        tagWithFlags((short)35, true, true),
        protocolVersionElement(true),
        statusContent,
        endMarker,
      });
    }

    byte[] userElement;

    resetCodePage();

    userElement = concat(new byte[][] {
      tag((short)57, true),
      element((short)58, inlineString(pairValue)),
      endMarker,
    });

    resetCodePage();

    byte[] body = concat(new byte[][] {
      tag((short)1052, true),
      userElement,
      presence,
      endMarker,
    });

    return envelopeV12(true, serverUrl, body, null);
  }

  /**
   * Sends the users as 57/58 pairs without a wv: prefix through buildQueryEnvelope, with no single
   * user and e2e false.
   */
  public final byte[] requestMulti(String users[], java.util.Vector vector)
  {
    return buildQueryEnvelope(null, null, users, false, vector);
  }

  public final byte[] requestManyAlt(String sender, String recipient, String content, String mimeType, String transferEncoding, boolean enabled) {
    // recipients containing '/' use tags 21 and 22 instead of 57 and 58
    int footerTag;
    int nestedTag;
    // Example: a recipient of a/b gives 39, then 21, then 22 around the string; a plain recipient
    // gives 39, then 57, then 58.
    if (recipient.indexOf("/") != -1) {
      footerTag = 21;
      nestedTag = 22;
    } else {
      footerTag = 57;
      nestedTag = 58;
    }

    byte[] mimeTypeBytes;
    // text/plain becomes the extension token 40; image/png becomes token 16 followed by the string
    // png, since start is 6; any other type is sent as full text. A null mimeType throws.
    if( mimeType.equals("text/plain") )
      mimeTypeBytes = extToken((byte)40);
    else if( mimeType.startsWith("image/") ) {
      int start = mimeType.indexOf("image/") + "image/".length();
      mimeTypeBytes = concat(new byte[][] {
        extToken((byte)16),
        inlineString(mimeType.substring(start)),
      });
    } else {
      mimeTypeBytes = inlineString(mimeType);
    }
    byte[] encodingBytes;
    // A null encoding becomes token 22; BASE64 in any letter case becomes token 7; anything else
    // is sent as text.
    if( transferEncoding == null ) {
      encodingBytes = extToken((byte)22);
    } else if( transferEncoding.toUpperCase().equals("BASE64") ) {
      encodingBytes = extToken((byte)7);
    } else {
      encodingBytes = inlineString(transferEncoding);
    }
    byte[] contentBytes = inlineString(content);
    // The 15 length is the UTF-8 byte count of content: inlineString adds one marker byte and one
    // terminator, hence the minus 2, so a 5-byte string gives 7 inline bytes and a length of 5.
    byte[] body = concat(new byte[][] {
        tag((short)1559, true),
        element((short)1544, booleanValue(enabled)),
        tag((short)1555, true),
        concat(new byte[][] {
            element((short)16, mimeTypeBytes),
            element((short)14, encodingBytes),
            element((short)15, opaqueInt(contentBytes.length - 2)),
            element((short)39, element((short)footerTag, element((short)nestedTag, inlineString(recipient)))),
            element((short)44, element((short)57, element((short)58, inlineString(sender)))),
            element((short)60, opaqueInt(600)),
            }),
        endMarker,
        element((short)13, contentBytes),
        endMarker,
    });
    return wrapRequest(body);
  }

  /**
   * Queries one user plus a list, using tag 1053 because e2e is true.
   */
  public final byte[] requestMany(String user, String users[])
  {
    return buildQueryEnvelope(user, users, null, true, null);
  }

  /**
   * Same path as requestMulti, but with a main user and a list sent as wv:-prefixed 12 elements.
   */
  public final byte[] requestWithList(String main, String[] users, java.util.Vector vector)
  {
    if (!StringUtil.isEmpty(main))
      new StringBuffer().append("getPresenceRequest for user ").append(main).toString();
    if (users != null)
      new StringBuffer().append("getPresenceRequest for list ").append(users.toString()).toString();
    return buildQueryEnvelope(main, users, null, false, vector);
  }

  private byte[] buildQueryEnvelope(String user, String[] aimSnList, String[] ymsgUsers, boolean e2e, java.util.Vector vector) {
    byte[] extension = null;

    if( Settings.isYahooService(authToken) ) {
    }
    // The attribute list is never null from here, so buildQueryBody always takes its content form
    // of the 35 tag.
    byte[] attributeList = concat(new byte[][] {
      tag((short)1313, false),
      tag((short)1293, false),
      tag((short)1326, false),
      tag((short)1288, false),
      tag((short)1323, false),
    });
    // The extension ends with its own endMarker, and buildQueryBody appends none after it, the
    // same layout requestOrdered uses for personalStatus.
    if( Settings.isPersonalStatusService(authToken) ) {
      byte[] statusName = addToStringTable("PersonalStatus");
      extension = concat(new byte[][] {new byte[] { 4 },statusName,endMarker});
    }

    return buildQueryBody(user, e2e, aimSnList, ymsgUsers, attributeList, extension, vector);
  }

  /**
   * Builds the query body shared by the list and user lookups and wraps it in a version 1.1
   * envelope with no extra bytes.
   */
  private final byte[] buildQueryBody(String user, boolean e2e, String[] aimSnList, String[] ymsgUsers, byte[] attributeList, byte[] extension, java.util.Vector vector) {
    if( vector != null && !e2e ) {
      for( int j = 0 ; j < vector.size() ; j++ ) {
        "GetBartInfo".equals(((String[])vector.elementAt(j))[0]);
      }
    }
        
    resetCodePage();
    byte[] query;
    // A non-empty user wins and is lowercased and wv:-prefixed; otherwise aimSnList entries are
    // wv:-prefixed without lowercasing, ymsgUsers are sent as given, and with neither the query is
    // empty.
    if( isNullOrEmpty(user) ) {
      if( aimSnList != null ) {
        byte[][] parts = new byte[aimSnList.length][];
        for( int j = 0 ; j < aimSnList.length ; j++ )
          parts[j] = element((short)12, inlineString(addWvPrefix(aimSnList[j])));
        query = concat(parts);
      } else if( ymsgUsers != null ) {
        byte[][] parts = new byte[ymsgUsers.length][];
        for( int j = 0 ; j < ymsgUsers.length ; j++ )
          parts[j] = concat(new byte[][] {
                        tag((short)57, true),
                        element((short)58, inlineString(ymsgUsers[j])),
                        endMarker,
                        });
        query = concat(parts);
      } else {
        query = new byte[0];
      }
    } else {
      query = concat(new byte[][] {
                    tag((short)57, true),
                    element((short)58, inlineString(normalizeUserId(user))),
                    endMarker,
      });
    }
    
    // e2e switches the outer tag from 1042 to 1053; nothing else in the body depends on it.
    int requestTag = 1042;
    if( e2e )
        requestTag = 1053;

    resetCodePage();
    byte[] and = null;
    byte[] prefCap = null;
    byte[] first;
    // A null attributeList writes the 35 tag with attributes only and no content bit, so no
    // closing endMarker is added.
    if( attributeList != null ) 
        first = concat(new byte[][] {
            tagWithFlags((short)35, true, true),
            defaultVersionElement(),
            attributeList,
            endMarker,
            });
    else
        first = concat(new byte[][] {
            tagWithFlags((short)35, false, true),
            defaultVersionElement(),
            });

    resetCodePage();

    if( extension != null )
        and = concat(new byte[][] {
            tagWithFlags((short)35, true, true),
            extensionNamespaceElement(),
            extension,
            });

    // Same StatusContentReferred block as requestOrdered, added under the same pair of settings.
    if( Settings.getBooleanSetting((short)176, authToken) && Settings.getBooleanSetting((short)177, authToken) ) {
      byte[] referred = addToStringTable("StatusContentReferred");
      byte[] referredAttribute = concat(new byte[][] {
        new byte[] { 4 },
        referred,
      });
      prefCap = concat(new byte[][] {
            tagWithFlags((short)35, true, true),
            extensionNamespaceElement(),
            referredAttribute,
            endMarker,
      });
    }
  
    // Null parts such as an absent extension or status block are skipped by concat.
    byte[] body = concat(new byte[][] {
            tag((short)requestTag, true),
            query,
            first,
            and,
            prefCap,
            null,
            endMarker,
        });
  
    return envelopeWithExtra(true, serverUrl, body, null);
  }

  /**
   * Same user and list handling as buildQueryBody, under tag 1048 and without attribute blocks.
   */
  public final byte[] requestForUsers(String user, String[] users)
  {
    resetCodePage();
    byte[] query;
    if( isNullOrEmpty(user) ) {
      if( users != null ) {
        byte[][] parts = new byte[users.length][];
        for( int j = 0 ; j < users.length ; j++ )
          parts[j] = element((short)12, inlineString(addWvPrefix(users[j])));
        query = concat(parts);
      } else {
        query = new byte[0];
      }
    } else {
      query = concat(new byte[][] {
          tag((short)57, true),
          element((short)58, inlineString(normalizeUserId(user))),
          endMarker,
          });
    }
    resetCodePage();
    return wrapRequest(concat(new byte[][] {
        tag((short)1048, true),
        query,
        endMarker
        }));
  }

  /**
   * A closed envelope to host, like requestItem, carrying value in element 27.
   */
  public final byte[] requestPair(String host, String value)
  {
    byte[] body = concat(new byte[][] {
        tag((short)1554, true),
        element((short)27, inlineString(value)),
        endMarker,
        });
    return envelope(false, host, body);
  }

  public final byte[] requestSummary(String user)
  {
    return null;
  }

  public final byte[] requestFiltered(boolean enabled, boolean allow, String user)
  {
    // allow selects wrapper tag 6, otherwise 40; the user is sent without wv: normalization.
    byte[] body = concat(new byte[][] {
        tag((short)1542, true),
        tag((short)1541, true),
        element((short)24, booleanValue(enabled)),
        element(allow ? (short)6 : (short)40, element((short)58, inlineString(user))),
        endMarker,
        endMarker
        });
    return wrapRequest(body);
  }

  public final byte[] requestPaged(String first, String second, int firstNumber, String third, int secondNumber)
  {
    return null;
  }

  public final byte[] requestDefaultRoot()
  {
    byte[] body = tag((short)1547, false);
    return wrapRequest(body);
  }

  /**
   * True for null and for a zero-length string; whitespace counts as content.
   */
  private static final boolean isNullOrEmpty(String str)
  {
    if ((str == null) || (str.length() == 0)) return true;
    return false;
  }

  /**
   * Client version text from global setting 132; a null setting makes inlineString throw.
   */
  private final byte[] clientVersionElement()
  {
    return element((short)55, inlineString(Settings.getGlobalStringSetting((short)132)));
  }

  /**
   * Writes lead byte 9 with "1.2" or 6 with "1.1", then endMarker.
   */
  private final byte[] protocolVersionElement(boolean isV12)
  {
    if (isV12)
    {
      return concat(new byte[][] {
          new byte[] { 9 },
          inlineString("1.2"),
          endMarker,
          });
    }

    return concat(new byte[][] {
        new byte[] { 6 },
        inlineString("1.1"),
        endMarker,
        });
  }

  /**
   * Always the 1.1 form; only requestWithCallback asks for 1.2.
   */
  private final byte[] defaultVersionElement()
  {
    return protocolVersionElement(false);
  }

  /**
   * Each call adds another xmlns entry to the string table before writing the namespace URI.
   */
  private final byte[] extensionNamespaceElement()
  {
    String uri = extensionNamespaceUri();
    byte[] xmlnsRef = addToStringTable("xmlns");
    byte[] uriBytes = inlineString(uri);
    return concat(new byte[][] {
        new byte[] { 4 },
        xmlnsRef,
        uriBytes,
        endMarker,
        });
  }

  /**
   * Lowercases first, so WV:Bob becomes wv:bob with no second prefix.
   */
  private static final String normalizeUserId(String nickName)
  {
    return addWvPrefix(nickName.toLowerCase());
  }

  /**
   * The check is case-sensitive: WV:x would become wv:WV:x, which is why normalizeUserId
   * lowercases first.
   */
  private static final String addWvPrefix(String nickName)
  {
    if (nickName.startsWith("wv:")) return nickName;

    return new StringBuffer().append("wv:").append(nickName).toString();
  }

  private byte[] wrapRequest(byte[] content)
  {
    return envelope(true, serverUrl, content);
  }

  /**
   * Must be called after the request bytes are built, since it drains the string table those
   * requests filled. The offsets they hold stay valid because entries are only ever appended.
   * takeStringTable clears the table, so the next request starts at offset 0.
   */
  public final byte[] buildDocument(byte[][] content, boolean isV12)
  {
    byte[] header;
    // A non-null table, even one with nothing added yet, takes the built path; a null table reuses
    // the fixed headers, which equal the built form of an empty table.
    if (stringTable != null) {
      byte[] table = takeStringTable();
      header = new byte[prefixBytes.length + table.length + suffixV11.length];

      if (isV12)
        header = new byte[prefixBytes.length + table.length + suffixV12.length];

      System.arraycopy(prefixBytes, 0, header, 0, prefixBytes.length);
      System.arraycopy(table, 0, header, prefixBytes.length, table.length);

      if (isV12)
        System.arraycopy(suffixV12, 0, header, prefixBytes.length + table.length, suffixV12.length);
      else
        System.arraycopy(suffixV11, 0, header, prefixBytes.length + table.length, suffixV11.length);
    } else {
      header = headerV11;
      if( isV12 ) {
        header = headerV12;
      }
    }
    byte[] result;
    // Before headerSent the session id goes in with the value and separator markers; afterwards
    // only the content and pair markers precede the content.
    if( headerSent ) {
        result = concat(new byte[][] { 
            header,
            contentMarker,
            pairMarker,
            concat(content),
            terminatorBytes, 
          });
    } else {
        result = concat(new byte[][] {
              header,
              valueMarker,
              separatorBytes,
              inlineString(sessionId),
              pairMarker,
              concat(content),
              terminatorBytes, 
          });
    }
    return result;
  } 

  private static String extensionNamespaceUri()
  {
    return "http://www.messaging.example/PAExt1.0";
  }

  /**
   * Returns the type string for the first client kind that matches, in the order checked, and an
   * empty string when none do. That empty string is still written as an inline string in the
   * extensions.
   */
  private static String loginExtensionType()
  {
    if( Settings.isYahooClient() )
      return "yahoo/V1.0";
    else if( Settings.isAolClient() )
      return "aol.com/V1.2";
    else if( Settings.isPersonalStatusClient() )
      return "messaging/LoginPresence/V1.0";
    else if( Settings.isLoginPresenceClient() )
      return "messaging/LoginPresence/V1.0";
    return "";
  }

  /**
   * envelopeV12, envelope and envelopeWithExtra all delegate to buildEnvelope and differ only in
   * the extra bytes and which version block is written.
   */
  private byte[] envelopeV12(boolean flag, String host, byte[] content, byte[] extra)
  {
    return buildEnvelope(flag, host, content, extra, true);
  }

  private byte[] envelope(boolean flag, String host, byte[] content)
  {
    return buildEnvelope(flag, host, content, null, false);
  }

  private byte[] envelopeWithExtra(boolean flag, String host, byte[] content, byte[] extra)
  {
    return buildEnvelope(flag, host, content, extra, false);
  }

  /**
   * The two leading zero bytes are written directly rather than through tagWithFlags, so they do
   * not change lastTag. A null extra becomes an empty array, so it still gets its own endMarker
   * after the content's.
   */
  private byte[] buildEnvelope(boolean flag, String host, byte[] content, byte[] extra, boolean isV12)
  {
    byte[] extraBytes = extra;
    byte[] version = null;

    if (extra == null)
    {
      extraBytes = new byte[0];
    }

    if (isV12) {
      version = versionV12;
    } else {
      version = versionV11;
    }
    byte[] result = concat(new byte[][] {
      new byte[] { 0x00, 0x00 },
        rtvTag,
        flag?stanzaOpen:stanzaClose,
        attributeMarker,
        inlineString(host),
        version,
        content,
      endMarker,
      extraBytes,
      endMarker,
    });

    return result;
  }

  /**
   * Shorthand for a tag without the attribute bit.
   */
  private byte[] tag(short tag, boolean hasContent)
  {
    return tagWithFlags(tag, hasContent, false);
  }

  // Emits a code page switch when the tag's page differs from the current one.
  private byte[] tagWithFlags(short tag, boolean hasContent, boolean hasAttributes)
  {
    // >> binds tighter than &, so page is the tag's high byte; e.g. 2311 (0x0907) gives page 9 and
    // token 0x07.
    byte page = (byte)(0xFF & tag >> 8);
    byte b = ((byte)(0xFF & tag));
    // Content sets 0x40 and attributes set 0x80, so 2311 with both becomes 0xC7; after a page
    // change the result is 00 09 C7, otherwise just C7.
    if (hasContent)
    {
      b |= 0x40;
    }
    if (hasAttributes)
    {
      b |= 0xffffff80;
    }

    if (page != lastTag)
    {
      lastTag = page;
      return new byte[] {0x00, lastTag, b};
    }
    else
    {
      return new byte[] {b};
    }
  }

  /**
   * Opens the tag with its content bit, appends body and closes with endMarker; a null body leaves
   * an empty open/close pair.
   */
  private byte[] element(short tag, byte[] body)
  {
    return concat(new byte[][] {
        tag(tag, true),
        body,
        endMarker,
        });
  }

  /**
   * Result length is the UTF-8 byte count plus two. A null string throws on getBytes. The null
   * returned after the catch is dropped silently by concat.
   */
  private byte[] inlineString(String s)
  {
    try
    {
      return concat(new byte[][] {
          stringMarker,
          s.getBytes("UTF-8"),
          nullMarker,
          });
    }
    catch (java.io.UnsupportedEncodingException e)
    {
    }
    return null;
  }

  /**
   * Writes 'D', the name's string-table offset, the inline value and endMarker; each call adds a
   * new table entry even for a name already present.
   */
  private byte[] extensionAttribute(String name, String value)
  {
    byte[] nameRef = addToStringTable(name);
    return concat(new byte[][] {
        new byte[] { 'D' }, // attribute
        nameRef,
        inlineString(value),
        endMarker // end attribute
        });
  }

  /**
   * Both results are two bytes, since 44 and 11 fit in one multiByteInt byte: 80 2C for true and
   * 80 0B for false.
   */
  private byte[] booleanValue(boolean value)
  {
    byte[] prefix = singleByte(0xffffff80);

    if (value)
    {
      return concat(new byte[][] {
          prefix,
          multiByteInt(44)
          });
    }
    return concat(new byte[][] {
        prefix,
        multiByteInt(11)
        });
  }

  /**
   * Always four big-endian value bytes after C3 04; StringUtil.parseIntOr is given 0 as its
   * fallback argument.
   */
  private static byte[] opaqueIntFromString(String s)
  {
    int value = StringUtil.parseIntOr(s, 0);
    byte[] result = new byte[6];
    result[0] = (byte) 0xC3;
    result[1] = 4;

    for (int i = 0; i < 4; i++)
    {
      result[2 + i] = ((byte) (0xFF & (value >> 8 * (3 - i))));
    }

    return result;
  }

  /**
   * Writes C3, the byte count, then the minimal big-endian bytes; 600 yields digits 58 02 reversed
   * into C3 02 02 58, and 0 still yields one digit, C3 01 00.
   */
  private static byte[] opaqueInt(int length)
  {
    byte[] digits = new byte[4];
    int i = 0;

    do
    {
      digits[i++] = ((byte) (length & 0xFF));
    }
    while ((length >>= 8) > 0);

    byte[] result = new byte[i + 2];
    result[0] = (byte) 0xC3;
    result[1] = new Integer(i).byteValue();

    int j = 2;
    while (i > 0)
    {
      i--;
      result[j++] = digits[i];
    }

    return result;
  }

  /**
   * Two bytes: 0x80 followed by the given value.
   */
  private static byte[] extToken(byte tag)
  {
    return new byte[] {
      (byte) 0x80,
        tag,
    };
  }

  /**
   * Keeps only the low eight bits, so -128 and 0xffffff80 both give 0x80.
   */
  private static byte[] singleByte(int tag)
  {
    byte[] result = new byte[1];
    result[0] = new Integer(tag).byteValue();
    return result;
  }

  /**
   * Splits the value into 7-bit groups written most significant first, with 0x80 set on every byte
   * but the last; 300 gives 82 2C. Five slots cover the 31 value bits of any non-negative int.
   */
  private static byte[] multiByteInt(int length)
  {
    byte digits[] = new byte[5];
    int i = 0;
    do
    {
      digits[i++] = (byte) (length & 0x7F);
    }
    while ((length >>= 7) != 0);

    byte result[] = new byte[i];
    int l = 0;
    while (i > 1)
    {
      i--;
      result[l++] = (byte) (digits[i] | 0x80);
    }
    result[l] = digits[0];
    return result;
  }

  /**
   * Null parts are skipped both when sizing and when copying, which is what lets callers put
   * optional fragments in place as null.
   */
  private static byte[] concat(byte parts[][])
  {
    int total = 0;
    for (int j = 0; j < parts.length; j++)
    {
      byte[] part = parts[j];
      if (part != null) {
	          total += part.length;
      }
    }

    // Results over 40000 bytes request a garbage collection before the new array is allocated.
    if (total > 40000) {
      System.gc();
    }

    byte[] result = new byte[total];
    int k = 0;
    for (int n = 0; n < parts.length; n++)
    {
      byte[] part = parts[n];
      if (part != null)
      {
        for (int m = 0; m < part.length; m++)
        {
          result[k++] = part[m];
        }
      }
    }
    return result;
  }

  /**
   * -1 matches no page in use, so the next tag always writes a switch.
   */
  private void resetCodePage()
  {
    lastTag = -1;
  }

  /**
   * Appends the UTF-8 bytes plus a zero terminator and returns the entry's starting offset as
   * multiByteInt. The first xmlns entry gets offset 0, returned as 00, and a following
   * PersonalStatus entry gets offset 6.
   */
  private byte[] addToStringTable(String s) {
    try {
      if (stringTable == null) {
        stringTable = new byte[256];
      }

      byte[] entry = concat(new byte[][] { s.getBytes("UTF-8"), nullMarker });
      // Grows only when the entry does not fit, to the used length plus the entry plus 256 spare
      // bytes, copying the used part across.
      if (stringTable.length - stringTableLength < entry.length) {
        byte[] previous = new byte[stringTableLength];
        System.arraycopy(stringTable, 0, previous, 0, stringTableLength);

        stringTable = new byte[stringTableLength + entry.length + 256];
        System.arraycopy(previous, 0, stringTable, 0, stringTableLength);
      }
      System.arraycopy(entry, 0, stringTable, stringTableLength, entry.length);
      int id = stringTableLength;
      stringTableLength += entry.length;
      return multiByteInt(id);
    }
    catch (UnsupportedEncodingException e) {
    }
    return null;
  }

  /**
   * Writes the used length as multiByteInt followed by exactly that many table bytes, then clears
   * the table. stringTable must be non-null, which buildDocument checks before calling.
   */
  private byte[] takeStringTable()
  {
    byte[] lengthBytes = multiByteInt(stringTableLength);

    byte[] result = new byte[stringTableLength + lengthBytes.length];
    System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);
    System.arraycopy(stringTable, 0, result, lengthBytes.length, stringTableLength);

    stringTable = null;
    stringTableLength = 0;

    return result;
  }
}
