/*
 * Describes one outgoing request as a type code plus string and boolean arguments, built only
 * through the static factories, and turns it into bytes with encode. encode creates a
 * RequestBuilder keyed by value and picks its encoder method by type, reading arguments by
 * position from strings and flags. value is the request's ID: types 0 and 21 reuse a non-empty
 * first string, and every other request takes the next number from a counter kept in Config int
 * slot 2.
 */
package unnamed;

import java.util.Random;

public final class RemoteRequest {
    /**
     * Selects the encoder in encode; the factories use 0 to 8 and 13 to 21.
     */
    public short type;
    /**
     * ID string passed to RequestBuilder; set once in the constructor.
     */
    public String value;
    /**
     * Positional string and boolean arguments; how many are needed depends on type, e.g. type 14
     * reads four strings and three flags.
     */
    private String[] strings;
    private boolean[] flags;

    private RemoteRequest() {
    }

    /**
     * Only args and flags are kept; a type 0 or 21 request whose first string is empty falls back
     * to nextId.
     */
    private RemoteRequest(short type, String[] args, int[] ints, boolean[] flags, Object[] params) {
        this.type = type;
        this.strings = args;
        this.flags = flags;
        if (usesFirstString(this.type) && args != null && args.length > 0 && args[0].length() > 0) {
            this.value = args[0];
        } else {
            this.value = nextId();
        }
    }

    /**
     * Dispatches on type; a type with no case returns null, and fewer arguments than the type
     * reads would throw an index error.
     */
    public final byte[] encode(short version) {
        byte[] data = null;
        ApiRequest request = new RequestBuilder(this.value);
        switch (this.type) {
            case 0:
                data = request.encodeText(this.strings[0]);
                break;
            case 1:
                data = request.encodeForm(this.strings[0], this.strings[1], this.strings[2], this.strings[3], this.strings[4]);
                break;
            case 2:
                data = request.encodeFlag(this.flags[0]);
                break;
            case 3:
                data = request.encodeTextFlag(this.strings[0], this.flags[0]);
                break;
            case 4:
                data = request.encodeEmpty();
                break;
            case 5:
                data = request.encodeKey(this.strings[0]);
                break;
            case 6:
                data = request.encodeToken(this.strings[0]);
                break;
            case 7:
                data = request.encodeSession();
                break;
            case 8:
                data = request.encodeStatus();
                break;
            case 13:
                data = request.encodeCredentials(this.strings[0], this.strings[1], this.strings[2], this.strings[3]);
                break;
            case 14:
                data = request.encodeOptions(this.strings[0], this.strings[1], this.strings[2], this.strings[3], this.flags[0], this.flags[1], this.flags[2]);
                break;
            case 15:
                data = request.encodePair(this.strings[0], this.strings[1]);
                break;
            case 16:
                data = request.encodeSigned(this.strings[0], this.strings[1]);
                break;
            case 17:
                data = request.encodeRecord(this.strings[0], this.strings[1]);
                break;
            case 18:
                data = request.encodeTriple(this.strings[0], this.strings[1], this.strings[2]);
                break;
            case 19:
                data = request.encodeDefault();
                break;
            case 20:
                data = request.encodeToggle(this.flags[0], this.flags[1], this.strings[0]);
                break;
            case 21:
                data = request.encodeLink(this.strings[0], this.strings[1]);
                break;
        }
        return data;
    }

    public static final RemoteRequest ofOne(String str) {
        return new RemoteRequest((short) 0, new String[]{str}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofFive(String login, String password, String shortName, String database, String title) {
        return new RemoteRequest((short) 1, new String[]{login, password, shortName, database, title}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofFlag(boolean isActivity) {
        return new RemoteRequest((short) 2, (String[]) null, (int[]) null, new boolean[]{isActivity}, (Object[]) null);
    }

    public static final RemoteRequest ofOneFlag(String userId, boolean accept) {
        return new RemoteRequest((short) 3, new String[]{userId}, (int[]) null, new boolean[]{accept}, (Object[]) null);
    }

    public static final RemoteRequest ofType4() {
        return new RemoteRequest((short) 4, (String[]) null, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType5(String keepAliveSeconds) {
        return new RemoteRequest((short) 5, new String[]{keepAliveSeconds}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType6(String sessionToken) {
        return new RemoteRequest((short) 6, new String[]{sessionToken}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType7() {
        return new RemoteRequest((short) 7, (String[]) null, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType8() {
        return new RemoteRequest((short) 8, (String[]) null, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    /**
     * Type 13 carries an operation name plus three strings; NickActionForm sends AddNickList and
     * RemoveNickList this way.
     */
    public static final RemoteRequest ofFour(String operation, String contactList, String nickName, String userId) {
        return new RemoteRequest((short) 13, new String[]{operation, contactList, nickName, userId}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofFourFlags(String str1, String str2, String str3, String str4, boolean f1, boolean f2, boolean f3) {
        return new RemoteRequest((short) 14, new String[]{str1, str2, str3, str4}, (int[]) null, new boolean[]{f1, f2, f3}, (Object[]) null);
    }

    public static final RemoteRequest ofPair(String userId, String listId) {
        return new RemoteRequest((short) 15, new String[]{userId, listId}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofPairB(String userId, String listId) {
        return new RemoteRequest((short) 16, new String[]{userId, listId}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofPairC(String userId, String listId) {
        return new RemoteRequest((short) 17, new String[]{userId, listId}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofTriple(String sender, String recipient, String message) {
        return new RemoteRequest((short) 18, new String[]{sender, recipient, message}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType19() {
        return new RemoteRequest((short) 19, (String[]) null, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    /**
     * Type 20: encode passes flags[0], flags[1], then the text to encodeToggle in that order.
     */
    public static final RemoteRequest ofFlagsText(boolean ignore, boolean block, String userId) {
        return new RemoteRequest((short) 20, new String[]{userId}, (int[]) null, new boolean[]{ignore, block}, (Object[]) null);
    }

    public static final RemoteRequest ofPairD(String userId, String messageId) {
        return new RemoteRequest((short) 21, new String[]{userId, messageId}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    /**
     * Types whose ID comes from the first string rather than from nextId.
     */
    public static final boolean usesFirstString(short type) {
        return type == 0 || type == 21;
    }

    /**
     * Produces request IDs from a persistent counter in Config int slot 2. A stored value from 1
     * to 998 is incremented; 999 or more wraps to 1. A value of 0 or less is reseeded from Random:
     * numbers of four or more digits keep their last three digits, minus 500 if above 500.
     * Example: 1234567 gives 567, then 67; -98765 gives 765, then 265. Seeds between -999 and 999
     * pass unchanged.
     */
    private static final String nextId() {
        int id;
        Random rand;
        if ((id = Config.getInt((short) 2)) <= 0) {
            id = (rand = new Random()).nextInt();
            if (id >= 1000 || id <= -1000) {
                String str = Integer.toString(id);
                id = Integer.parseInt(str.substring(str.length() - 3));
                if (id > 500) {
                    id -= 500;
                }
            }
        } else if (id >= 999) {
            id = 1;
        } else {
            ++id;
        }
        // The new ID is stored before returning, so the next request continues from it.
        Config.setInt((short) 2, id);
        return Integer.toString(id);
    }
}
