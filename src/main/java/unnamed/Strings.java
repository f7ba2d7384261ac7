package unnamed;

/**
 * Lookup of i18n strings by key.
 */
public class Strings {
	private static Strings instance;
	/** Microedition locale. */
	public static final String locale = System.getProperty("microedition.locale");
	private static int variant = 0;
	private static int lastKey = -1;
	private static String[] cacheA = null;
	private static String[] cacheB = null;
	public static long startTime=0;
	public static long lastTime=0;
	// Mapping constants
	private static short[] keyTable = { 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 19, 40, 26, 27, 28, 29, 30, 35, 37,
		39, 44, 114, 45, 46, 49, 50, 51, 52, 54, 55, 57, 58, 59, 60, 61, 62, 64, 65, 67, 69, 70, 71, 72, 73, 74, 75, 76,
		77, 78, 79, 80, 81, 82, 83, 85, 100, 103, 105, 107, 108, 109, 110, 112, 113, 115, 116, 123, 124, 125, 126, 127,
		129, 130, 132, 131, 134, 135, 136, 137, 56, 53, 121, 106, 102, 21, 122, 87, 90, 91, 92, 93, 94, 95, 96, 97, 88,
		89, 22, 133, 66, 47, 48, 5, 3, 6, 4, 2, 1, 68, 117, 111, 104, 11, 24, 33, 34, 36, 25, 23, 31, 32, 120, 118, 119,
		86, 38, 41, 20, 98, 42, 43, 128, 63, 101, 99, 0, 84, 139, 143, 148, 153, 168, 173, 178, 183, 198, 203, 208, 243,
		253, 248, 273, 313, 323, 328, 333, 338, 353, 363, 383, 393, 438, 443, 448, 453, 458, 463, 468, 473, 418, 428,
		423, 433, 388, 348, 163, 158, 233, 228, 223, 218, 213, 373, 368, 188, 193, 378, 398, 408, 413, 268, 238, 263,
		258, 318, 403, 298, 278, 283, 288, 303, 293, 358, 343, 308, 138, 144, 149, 154, 169, 174, 179, 184, 199, 204,
		209, 244, 254, 249, 274, 314, 324, 329, 334, 339, 354, 364, 384, 394, 439, 444, 449, 454, 459, 464, 469, 474,
		419, 429, 424, 434, 389, 349, 164, 159, 234, 229, 224, 219, 214, 374, 369, 189, 194, 379, 399, 409, 414, 269,
		239, 264, 259, 319, 404, 299, 279, 284, 289, 304, 294, 359, 344, 309, 140, 145, 150, 155, 170, 175, 180, 185,
		200, 205, 210, 245, 255, 250, 275, 315, 325, 330, 335, 340, 355, 365, 385, 395, 440, 445, 450, 455, 460, 465,
		470, 475, 420, 430, 425, 435, 390, 350, 165, 160, 235, 230, 225, 220, 215, 375, 370, 190, 195, 380, 400, 410,
		415, 270, 240, 265, 260, 320, 405, 300, 280, 285, 290, 305, 295, 360, 345, 310, 141, 146, 151, 156, 171, 176,
		181, 186, 201, 206, 211, 246, 256, 251, 276, 316, 326, 331, 336, 341, 356, 366, 386, 396, 441, 446, 451, 456,
		461, 466, 471, 476, 421, 431, 426, 436, 391, 351, 166, 161, 236, 231, 226, 221, 216, 376, 371, 191, 196, 381,
		401, 411, 416, 271, 241, 266, 261, 321, 406, 301, 281, 286, 291, 306, 296, 361, 346, 311, 142, 147, 152, 157,
		172, 177, 182, 187, 202, 207, 212, 247, 257, 252, 277, 317, 327, 332, 337, 342, 357, 367, 387, 397, 442, 447,
		452, 457, 462, 467, 472, 477, 422, 432, 427, 437, 392, 352, 167, 162, 237, 232, 227, 222, 217, 377, 372, 192,
		197, 382, 402, 412, 417, 272, 242, 267, 262, 322, 407, 302, 282, 287, 292, 307, 297, 362, 347, 312
	};

	/**
	 * Creates the string list.
	 */
	private Strings() {

	}

	/**
	 * Looks up a key that is possibly based on a settings variant and returns it.
	 */
	private static int lookupKey(int key) {
		// Keys 1000 and up select the block for the current variant, for example key 1032 with
		// variant 1 reads index 32 + 68 + 138 = 238. Keys below 1000 read the first 138 entries
		// directly, so they must be under 138.
		if(key > 999)
			return keyTable[(key - 1000) + (variant * 68) + 138];
		else
			return keyTable[key];
	}

	/**
	 * <p>Sets variant to use for string mapping.</p>
	 *
	 * <p>All keys greater than 999 are looked up at the following table index:
	 * </p><p><code>key - 1000 + 68*variant + 138</code></p>
	 *
	 * @param x Variant to use
	 */
	public static void setVariant(int x) {
		// Takes effect on the next lookup; keys below 1000 ignore it. Keys from 1000 must stay
		// under 1068 and the variant within the table, or the lookup throws.
		variant = x;
	}

	/**
	 * Returns a string by key.
	 *
	 * @param key Key whose associated string is to be returned
	 * @return String corresponding to the given key
	 */
	public synchronized static String getString(int key) {
		return formatString(key, null);
	}

	/**
	 * Returns a formatted string by key with values substituted into it.
	 *
	 * @param key Index of the string to be returned
	 * @param vars Values to substitute into the string (see: <tt>Texts</tt>)
	 * @return String corresponding to the given key and values
	 */
	public synchronized static String formatString(int key, String[] vars) {
		if(instance == null)
			instance = new Strings();

		// The mapped value, not the caller's key, is what Texts receives; null vars means no
		// substitution, as getString uses it.
		return Texts.format(lookupKey(key), vars);
	}
}
