/*
 * Describes one server request as a type code plus positional string and boolean arguments.
 * Requests are created only through the static factories, each of which fixes the type and the
 * array shapes its encode case reads. The constructor assigns a session id. Types 0 and 21 reuse
 * their first string when it is non-empty; all others take the next value of a counter persisted
 * through Config. encode picks a builder by encoding, calls the builder method for the type, and
 * for encoding 2 also converts the result through WbxmlCodec.
 */
package unnamed;

import java.util.Random;

public final class ServerRequest
{
    /**
     * Selects the builder call in encode; the factories produce 0 to 8 and 13 to 21.
     */
    private short type;
    /**
     * Fixed at construction, so every non-session request advances the stored counter even if it
     * is never encoded.
     */
    private String sessionId;
    private String[] stringArgs;
    private int[] intArgs;
    private boolean[] boolArgs;
    private Object[] objectArgs;

    private ServerRequest()
    {
    }

    private ServerRequest(short type, String[] strings, int[] ints, boolean[] bools, Object[] objs)
    {
        this.type = type;
        this.stringArgs = strings;
        this.intArgs = ints;
        this.boolArgs = bools;
        this.objectArgs = objs;
        // Only types 0 and 21 take their id from the first string. An empty or missing first
        // string falls back to a generated id.
        if ((isSessionType(this.type)) && (strings != null) && (strings.length > 0) && (strings[0].length() > 0))
            this.sessionId = strings[0];
        else
            this.sessionId = generateSessionId();
    }

    public short getType()
    {
        return this.type;
    }

    public String getSessionId()
    {
        return this.sessionId;
    }

    public final byte[] encode(short _encoding)
    {
        byte[] _data = null;
        RequestBuilder _rb = null;
        // Any non-zero encoding, including 2, uses WvRequestBuilder2; only 0 uses
        // WvRequestBuilder.
        if (_encoding != 0)
            _rb = new WvRequestBuilder2(sessionId);
        else
            _rb = new WvRequestBuilder(sessionId);
        // Each case reads the arrays by fixed position, matching its factory; for example type 14
        // needs four strings and three flags. A type with no case leaves _data null.
        switch (type)
        {
            case 0:
                _data = _rb.buildAuthRequest(stringArgs[0]);
                break;
            case 1:
                _data = _rb.buildLoginRequest(stringArgs[0], stringArgs[1], stringArgs[2], stringArgs[3], stringArgs[4]);
                break;
            case 2:
                _data = _rb.buildStatusRequest(boolArgs[0]);
                break;
            case 3:
                _data = _rb.buildMessageRequest(stringArgs[0], boolArgs[0]);
                break;
            case 4:
                _data = _rb.buildKeepAliveRequest();
                break;
            case 5:
                _data = _rb.buildGroupRequest(stringArgs[0]);
                break;
            case 6:
                _data = _rb.buildContactRequest(stringArgs[0]);
                break;
            case 7:
                _data = _rb.buildListRequest();
                break;
            case 8:
                _data = _rb.buildLogoutRequest();
                break;
            case 13:
                _data = _rb.buildSendRequest(stringArgs[0], stringArgs[1], stringArgs[2], stringArgs[3]);
                break;
            case 14:
                _data = _rb.buildPresenceRequest(stringArgs[0], stringArgs[1], stringArgs[2], stringArgs[3], boolArgs[0], boolArgs[1], boolArgs[2]);
                break;
            case 15:
                _data = _rb.buildJoinGroupRequest(stringArgs[0], stringArgs[1]);
                break;
            case 16:
                _data = _rb.buildPresenceAuthRequest(stringArgs[0], stringArgs[1]);
                break;
            case 17:
                _data = _rb.buildRemoveRequest(stringArgs[0], stringArgs[1]);
                break;
            case 18:
                _data = _rb.buildNickRequest(stringArgs[0], stringArgs[1], stringArgs[2]);
                break;
            case 19:
                _data = _rb.buildBlockedListRequest();
                break;
            case 20:
                // ofNameFlags stores the name as the only string and the two flags in order,
                // passed here flags first.
                _data = _rb.buildStatusUpdateRequest(boolArgs[0], boolArgs[1], stringArgs[0]);
                break;
            case 21:
                _data = _rb.buildCancelRequest(stringArgs[0], stringArgs[1]);
        }

        // Encoding 2 turns the built bytes into a string with Config.fromBytes and re-encodes it
        // with WbxmlCodec in the configured encoding. Any exception there makes encode return
        // null, so callers must handle a null result.
        if (_encoding == 2)
            try
            {
                _data = WbxmlCodec.encode(Config.fromBytes(_data), Config.getEncoding());
            }
            catch (Exception _err)
            {
                _data = null;
            }
        return _data;
    }

    public static final ServerRequest ofString(String _v)
    {
        // Type 0: the single string is both the auth argument and, when non-empty, the session id.
        return new ServerRequest((short)0, new String[]{_v}, null, null, null);
    }

    public static final ServerRequest ofFiveStrings(String _a, String _b, String _c, String _d, String _e)
    {
        return new ServerRequest((short)1, new String[]{_a, _b, _c, _d, _e}, null, null, null);
    }

    public static final ServerRequest ofBoolean(boolean _flag)
    {
        return new ServerRequest((short)2, null, null, new boolean[]{_flag}, null);
    }

    public static final ServerRequest ofStringBoolean(String _v, boolean _flag)
    {
        return new ServerRequest((short)3, new String[]{_v}, null, new boolean[]{_flag}, null);
    }

    public static final ServerRequest ofEmpty()
    {
        return new ServerRequest((short)4, null, null, null, null);
    }

    public static final ServerRequest ofNameLookup(String _name)
    {
        return new ServerRequest((short)5, new String[]{_name}, null, null, null);
    }

    public static final ServerRequest ofNameRemove(String _name)
    {
        return new ServerRequest((short)6, new String[]{_name}, null, null, null);
    }

    public static final ServerRequest ofFetchAll()
    {
        return new ServerRequest((short)7, null, null, null, null);
    }

    public static final ServerRequest ofReset()
    {
        return new ServerRequest((short)8, null, null, null, null);
    }

    public static final ServerRequest ofFourStrings(String _a, String _b, String _c, String _d)
    {
        return new ServerRequest((short)13, new String[]{_a, _b, _c, _d}, null, null, null);
    }

    public static final ServerRequest ofStringsAndFlags(String _a, String _b, String _c, String _d, boolean _f1, boolean _f2, boolean _f3)
    {
        return new ServerRequest((short)14, new String[]{_a, _b, _c, _d}, null, new boolean[]{_f1, _f2, _f3}, null);
    }

    public static final ServerRequest ofPairLookup(String _a, String _b)
    {
        return new ServerRequest((short)15, new String[]{_a, _b}, null, null, null);
    }

    public static final ServerRequest ofPair(String _a, String _b)
    {
        return new ServerRequest((short)16, new String[]{_a, _b}, null, null, null);
    }

    public static final ServerRequest ofPairUpdate(String _a, String _b)
    {
        return new ServerRequest((short)17, new String[]{_a, _b}, null, null, null);
    }

    public static final ServerRequest ofTriple(String _a, String _b, String _c)
    {
        return new ServerRequest((short)18, new String[]{_a, _b, _c}, null, null, null);
    }

    public static final ServerRequest ofClose()
    {
        return new ServerRequest((short)19, null, null, null, null);
    }

    public static final ServerRequest ofNameFlags(boolean _flag1, boolean _flag2, String _name)
    {
        return new ServerRequest((short)20, new String[]{_name}, null, new boolean[]{_flag1, _flag2}, null);
    }

    /**
     * Type 21 is the other session type, so _a becomes the session id when non-empty.
     */
    public static final ServerRequest ofNamePair(String _a, String _b)
    {
        return new ServerRequest((short)21, new String[]{_a, _b}, null, null, null);
    }

    public static boolean isSessionType(short _type)
    {
        return (_type == 0) || (_type == 21);
    }

    // Stored counter wraps at 999; when unset it is seeded from a random number.
    private static String generateSessionId()
    {
        // Slot 2 keeps the last id issued; zero or a negative value means there is no usable
        // counter.
        int _num = Config.readInt((short) 2);
        if (_num <= 0)
        {
            _num = new Random().nextInt();
            // Random values between -999 and 999 are used unchanged. Larger ones keep their last
            // three decimal digits: -123456789 gives "789", which is above 500 and becomes 289.
            if ((_num >= 1000) || (_num <= -1000))
            {
                String _s = Integer.toString(_num);
                _num = Integer.parseInt(_s.substring(_s.length() - 3));
                if (_num > 500)
                    _num -= 500;
            }
        }
        else if (_num >= 999)
        {
            _num = 1;
        }
        else
        {
            _num++;
        }
        // Stored before returning, so the next call continues from this value; after a seed of 289
        // the next id is 290.
        Config.writeInt((short) 2, _num);
        return Integer.toString(_num);
    }
}
