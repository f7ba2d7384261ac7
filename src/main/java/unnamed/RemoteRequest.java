package unnamed;

import java.util.Random;

public final class RemoteRequest {
    public short type;
    public String value;
    private String[] strings;
    private boolean[] flags;

    private RemoteRequest() {
    }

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

    public static final RemoteRequest ofFive(String str1, String str2, String str3, String str4, String str5) {
        return new RemoteRequest((short) 1, new String[]{str1, str2, str3, str4, str5}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofFlag(boolean isActivity) {
        return new RemoteRequest((short) 2, (String[]) null, (int[]) null, new boolean[]{isActivity}, (Object[]) null);
    }

    public static final RemoteRequest ofOneFlag(String str, boolean flag) {
        return new RemoteRequest((short) 3, new String[]{str}, (int[]) null, new boolean[]{flag}, (Object[]) null);
    }

    public static final RemoteRequest ofType4() {
        return new RemoteRequest((short) 4, (String[]) null, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType5(String str) {
        return new RemoteRequest((short) 5, new String[]{str}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType6(String str) {
        return new RemoteRequest((short) 6, new String[]{str}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType7() {
        return new RemoteRequest((short) 7, (String[]) null, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType8() {
        return new RemoteRequest((short) 8, (String[]) null, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofFour(String str1, String str2, String str3, String str4) {
        return new RemoteRequest((short) 13, new String[]{str1, str2, str3, str4}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofFourFlags(String str1, String str2, String str3, String str4, boolean f1, boolean f2, boolean f3) {
        return new RemoteRequest((short) 14, new String[]{str1, str2, str3, str4}, (int[]) null, new boolean[]{f1, f2, f3}, (Object[]) null);
    }

    public static final RemoteRequest ofPair(String str1, String str2) {
        return new RemoteRequest((short) 15, new String[]{str1, str2}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofPairB(String str1, String str2) {
        return new RemoteRequest((short) 16, new String[]{str1, str2}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofPairC(String str1, String str2) {
        return new RemoteRequest((short) 17, new String[]{str1, str2}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofTriple(String str1, String str2, String str3) {
        return new RemoteRequest((short) 18, new String[]{str1, str2, str3}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofType19() {
        return new RemoteRequest((short) 19, (String[]) null, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final RemoteRequest ofFlagsText(boolean f1, boolean f2, String str) {
        return new RemoteRequest((short) 20, new String[]{str}, (int[]) null, new boolean[]{f1, f2}, (Object[]) null);
    }

    public static final RemoteRequest ofPairD(String str1, String str2) {
        return new RemoteRequest((short) 21, new String[]{str1, str2}, (int[]) null, (boolean[]) null, (Object[]) null);
    }

    public static final boolean usesFirstString(short type) {
        return type == 0 || type == 21;
    }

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
        Config.setInt((short) 2, id);
        return Integer.toString(id);
    }
}
