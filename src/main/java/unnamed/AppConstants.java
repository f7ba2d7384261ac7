/*
 * Holds program-wide static settings that other code reads: a session timeout and three count
 * limits, a table of upload size caps, a MIME type and extension table, paired room field labels
 * and numeric ids, and a long run of numeric codes. Most values are assigned in the static block
 * below, which runs on first use of the class, so no reader sees them unset. The alert sounds,
 * volumes and the four named codes are set at their declarations, which run before the static
 * block. Fields that are not final can still be reassigned by any caller at run time.
 */
package unnamed;

public final class AppConstants extends AppConstants2
{
	/**
	 * Never assigned in this class, so readers must handle null until other code fills it.
	 */
	public static LabelCommand[] themes = null;
    
    /**
     * Milliseconds. It is set to 5400000 in the static block, which is 5400 seconds or 90 minutes.
     */
    public static long sessionTimeout;
    /**
     * These three limits are bytes, so each can hold at most 127. All three are set to 10 below.
     */
    public static byte maxAttempts;
    public static byte maxRequests;
    public static byte maxSockets;
	/**
	 * Two zero bytes. Read back with RecordStoreStream.readShortAt they give a length of 0.
	 */
	public static final byte emptyLengthBytes[];
	/**
	 * Never assigned in this class, so it stays null until other code sets it.
	 */
	public static String lookupTable[][];
	/**
	 * Nine entries, the same count as the rows of mimeTypes. The values are 0x80000 (524288) three
	 * times, then 1024, then 0x200000 (2097152) three times, then 1024 twice.
	 */
	public static final int fileSizeLimits[];
    /**
     * Each row is {MIME type, file extension, "", ""}, and the last two columns are empty in every
     * row here.
     */
    public static final String mimeTypes[][];
    /**
     * Thirteen labels, matched by position with the thirteen entries of fieldIds. For example,
     * "Admin" sits beside 2 and "Topic" beside 43.
     */
    public static final String roomFields[];
    public static final int fieldIds[];
    public static final byte markerBytes[];
    /**
     * Each numbered field is assigned its own suffix in the static block, so protocolCode101 holds
     * 101. Values 116, 117, 118 and 120 are not in this run; they are the named fields further
     * down.
     */
    public static short protocolCode101;
    public static short protocolCode102;
    public static short protocolCode103;
    public static short protocolCode104;
    public static short protocolCode105;
    public static short protocolCode106;
    public static short protocolCode107;
    public static short protocolCode108;
    public static short protocolCode109;
    public static short protocolCode110;
    public static short protocolCode111;
    public static short protocolCode112;
    public static short protocolCode113;
    public static short protocolCode114;
    public static short protocolCode115;
    public static short protocolCode119;
    public static short protocolCode121;
    public static short protocolCode122;
    public static short protocolCode123;
    public static short protocolCode124;
    public static short protocolCode127;
    public static short protocolCode128;
    public static short protocolCode129;
    public static short protocolCode130;
    public static short protocolCode131;
    public static short protocolCode132;
    public static short protocolCode133;
    public static short protocolCode136;
    public static short protocolCode137;
    public static short protocolCode138;
    public static short protocolCode139;
    public static short protocolCode140;
    public static short protocolCode141;
    public static short protocolCode142;
    public static short protocolCode143;
    public static short protocolCode145;
    public static short protocolCode146;
    public static short protocolCode147;
    public static short protocolCode148;
    public static short protocolCode149;
    public static short protocolCode150;
    public static short protocolCode151;
    public static short protocolCode152;
    public static short protocolCode153;
    public static short protocolCode154;
    public static short protocolCode156;
    public static short protocolCode157;
	public static short protocolCode158;
    public static short protocolCode159;
    public static short protocolCode161;
    public static short protocolCode162;
    public static short protocolCode163;
    public static short protocolCode165;
    public static short protocolCode166;
    public static short protocolCode167;
    public static short protocolCode168;
    public static short protocolCode172;
    public static short protocolCode173;
    public static short protocolCode176;
    public static short protocolCode179;
	public static short protocolCode188;
	public static short protocolCode189;
    public static short protocolCode190;
    public static short protocolCode191;
    public static short protocolCode195;
	public static short protocolCode196;
    public static short protocolCode197;
    public static short protocolCode198;
    public static short protocolCode204;
    public static short protocolCode205;
    public static short protocolCode206;
    public static short protocolCode207;
    public static short protocolCode208;
    public static short protocolCode210;
    public static short protocolCode211;
    public static short protocolCode212;
    public static short protocolCode214;
    public static short protocolCode215;
	public static short protocolCode216;
    public static short protocolCode227;
    public static short protocolCode236;
    public static short protocolCode237;
	public static short protocolCode238;
	public static short protocolCode239;
	public static short protocolCode240;
	public static short protocolCode241;
    /** Sounds (resource paths) and volumes of the contact-request and authorisation alerts. */
    public static String contactAlertSound = "/alert_contact";
    /**
     * Both alert volumes start at 80. Being plain statics, either can be changed at run time.
     */
    public static int contactAlertVolume = 80;
    public static String authAlertSound = "/alert_auth";
    public static int authAlertVolume = 80;
    /**
     * These named codes fill the 116, 117, 118 and 120 gaps in the numbered run. They are
     * initialised at declaration rather than in the static block.
     */
    public static short protocolCodeListOptions = 116;
    public static short protocolCodeOpenItem = 117;
    public static short protocolCodeSwitchAccount = 118;
    public static short protocolCodeFullNamePrompt = 120;

    static 
    {
        System.getProperty("fileconn.dir.photos").trim();
        // 5400000 ms = 90 minutes.
        sessionTimeout = 5400000L;
        maxAttempts = 10;
        maxRequests = 10;
        maxSockets = 10;
        // Assigned here rather than at declaration because a static final without an initialiser
        // must be set exactly once in a static block.
        emptyLengthBytes = (new byte[] {
                0, 0
            });
        fileSizeLimits = (new int[] {
                0x80000, 0x80000, 0x80000, 1024, 0x200000, 0x200000, 0x200000, 1024, 1024
            });
        // Row order matches the size caps: row 0 is JPEG with cap 0x80000, and row 3, plain text,
        // has cap 1024.
        mimeTypes = (new String[][] {
                {
                    "image/jpeg", ".jpg", "", ""
                },
                {
                    "image/gif", ".gif", "", ""
                },
                {
                    "image/png", ".png", "", ""
                },
                {
                    "text/plain; charset=utf-8", ".txt", "", ""
                },
                {
                    "audio/midi", ".mid", "", ""
                },
                {
                    "audio/x-wav", ".wav", "", ""
                },
                {
                    "audio/mpeg", ".mp3", "", ""
                },
                {
                    "text/x-vCard", ".vcf", "", ""
                },
                {
                    "text/x-vCalendar", ".vcs", "", ""
                }
            });
        // Paired with fieldIds by index, for example "Name" with 21 and "T" with 44.
        roomFields = (new String[] {
                "Admin", "Topic", "Name", "None", "Open", "Type", "IM", "GR", "PR", "F", 
                "N", "P", "T"
            });
        fieldIds = (new int[] {
                2, 43, 21, 22, 24, 45, 18, 13, 26, 11, 
                23, 31, 44
            });
		final String services[] = new String[] { "yahoo", "aol", "love", "hotmail", "msn", "passport"};

        // A single byte holding 90.
        markerBytes = (new byte[] {
                90
            });
        // Every code equals the number in its field name, so a lookup by field gives the same
        // value as the literal.
        protocolCode101 = 101;
        protocolCode102 = 102;
        protocolCode103 = 103;
        protocolCode104 = 104;
        protocolCode105 = 105;
        protocolCode106 = 106;
        protocolCode107 = 107;
        protocolCode108 = 108;
        protocolCode109 = 109;
        protocolCode110 = 110;
        protocolCode111 = 111;
        protocolCode112 = 112;
        protocolCode113 = 113;
        protocolCode114 = 114;
        protocolCode115 = 115;
        protocolCode119 = 119;
        protocolCode121 = 121;
        protocolCode122 = 122;
        protocolCode123 = 123;
        protocolCode124 = 124;
        protocolCode127 = 127;
        protocolCode128 = 128;
        protocolCode129 = 129;
        protocolCode130 = 130;
        protocolCode131 = 131;
        protocolCode132 = 132;
        protocolCode133 = 133;
        protocolCode136 = 136;
        protocolCode137 = 137;
        protocolCode138 = 138;
        protocolCode139 = 139;
        protocolCode140 = 140;
        protocolCode141 = 141;
        protocolCode142 = 142;
        protocolCode143 = 143;
        protocolCode145 = 145;
        protocolCode146 = 146;
        protocolCode147 = 147;
        protocolCode148 = 148;
        protocolCode149 = 149;
        protocolCode150 = 150;
        protocolCode151 = 151;
        protocolCode152 = 152;
        protocolCode153 = 153;
        protocolCode154 = 154;
        protocolCode156 = 156;
        protocolCode157 = 157;
        protocolCode158 = 158;
        protocolCode159 = 159;
        protocolCode161 = 161;
        protocolCode162 = 162;
        protocolCode163 = 163;
        protocolCode165 = 165;
        protocolCode166 = 166;
        protocolCode167 = 167;
        protocolCode168 = 168;
        protocolCode172 = 172;
        protocolCode173 = 173;
        protocolCode176 = 176;
        protocolCode179 = 179;
        protocolCode188 = 188;
        protocolCode189 = 189;
        protocolCode190 = 190;
        protocolCode191 = 191;
        protocolCode195 = 195;
        protocolCode196 = 196;
        protocolCode197 = 197;
        protocolCode198 = 198;
        protocolCode204 = 204;
        protocolCode205 = 205;
        protocolCode206 = 206;
        protocolCode207 = 207;
        protocolCode208 = 208;
        protocolCode210 = 210;
        protocolCode211 = 211;
        protocolCode212 = 212;
        protocolCode214 = 214;
        protocolCode215 = 215;
        protocolCode216 = 216;
        protocolCode227 = 227;
        protocolCode236 = 236;
        protocolCode237 = 237;
        protocolCode238 = 238;
        protocolCode239 = 239;
        protocolCode240 = 240;
        protocolCode241 = 241;
    }

    /**
     * Private, so the class cannot be instantiated from outside and is used only through its
     * static members.
     */
    private AppConstants()
    {
    }
}
