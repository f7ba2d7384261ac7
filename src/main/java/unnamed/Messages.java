/*
 * Maps numeric message ids to resource indices through a lookup table and fetches the formatted
 * text from ResourceBundle. Ids above 999 select a per-language block of the table and are then
 * nudged by a configuration value, so setLanguage must run before lookups that should use a
 * non-zero language. The fetched text is then unescaped in two passes, first newline escapes and
 * then doubled backslashes.
 */
package unnamed;

public final class Messages {
    /**
     * Locale names split on commas; detectLocale returns positions in this array.
     */
    private static String[] locales = IconText.split("en_US", ',');
    /**
     * Block number used for ids above 999; each block spans 103 table entries.
     */
    private static int language;
    /**
     * Ids up to 999 read their entry directly; ids from 1000 read from offset 99 onward, one block
     * of 103 entries per language.
     */
    private static short[] stringIds = new short[]{518, 519, 521, 522, 523, 524, 525, 531, 537, 540, 528, 543, 544, 545, 546, 549, 547, 548, 550, 552, 551, 554, 555, 556, 557, 565, 567, 569, 570, 587, 589, 594, 596, 598, 599, 601, 613, 612, 611, 591, 586, 527, 605, 572, 574, 575, 576, 577, 578, 579, 580, 581, 573, 608, 542, 564, 559, 561, 517, 516, 602, 597, 588, 539, 533, 607, 526, 560, 530, 529, 604, 585, 592, 562, 568, 563, 606, 609, 536, 541, 538, 534, 535, 532, 515, 571, 583, 584, 610, 595, 603, 590, 600, 558, 520, 582, 566, 553, 593, 0, 10, 15, 20, 35, 40, 50, 65, 75, 115, 120, 129, 170, 190, 195, 215, 230, 235, 250, 255, 275, 285, 375, 380, 385, 390, 395, 490, 495, 500, 505, 510, 345, 360, 355, 350, 365, 280, 245, 30, 25, 100, 95, 90, 85, 80, 300, 295, 55, 60, 270, 290, 335, 325, 425, 420, 445, 440, 415, 435, 410, 430, 160, 105, 150, 145, 155, 485, 465, 455, 460, 450, 475, 400, 405, 470, 480, 305, 310, 340, 210, 260, 220, 205, 330, 110, 320, 122, 45, 175, 185, 240, 315, 180, 5, 140, 135, 265, 200, 225, 70, 370, 165, 1, 11, 16, 21, 36, 41, 51, 66, 76, 116, 121, 130, 171, 191, 196, 216, 231, 236, 251, 256, 276, 286, 376, 381, 386, 391, 396, 491, 496, 501, 506, 511, 346, 361, 356, 351, 366, 281, 246, 31, 26, 101, 96, 91, 86, 81, 301, 296, 56, 61, 271, 291, 336, 326, 426, 421, 446, 441, 416, 436, 411, 431, 161, 106, 151, 146, 156, 486, 466, 456, 461, 451, 476, 401, 406, 471, 481, 306, 311, 341, 211, 261, 221, 206, 331, 111, 321, 123, 46, 176, 186, 241, 316, 181, 6, 141, 136, 266, 201, 226, 71, 371, 166, 2, 12, 17, 22, 37, 42, 52, 67, 77, 117, 127, 131, 172, 192, 197, 217, 232, 237, 252, 257, 277, 287, 377, 382, 387, 392, 397, 492, 497, 502, 507, 512, 347, 362, 357, 352, 367, 282, 247, 32, 27, 102, 97, 92, 87, 82, 302, 297, 57, 62, 272, 292, 337, 327, 427, 422, 447, 442, 417, 437, 412, 432, 162, 107, 152, 147, 157, 487, 467, 457, 462, 452, 477, 402, 407, 472, 482, 307, 312, 342, 212, 262, 222, 207, 332, 112, 322, 124, 47, 177, 187, 242, 317, 182, 7, 142, 137, 267, 202, 227, 72, 372, 167, 3, 13, 18, 23, 38, 43, 53, 68, 78, 118, 128, 132, 173, 193, 198, 218, 233, 238, 253, 258, 278, 288, 378, 383, 388, 393, 398, 493, 498, 503, 508, 513, 348, 363, 358, 353, 368, 283, 248, 33, 28, 103, 98, 93, 88, 83, 303, 298, 58, 63, 273, 293, 338, 328, 428, 423, 448, 443, 418, 438, 413, 433, 163, 108, 153, 148, 158, 488, 468, 458, 463, 453, 478, 403, 408, 473, 483, 308, 313, 343, 213, 263, 223, 208, 333, 113, 323, 125, 48, 178, 188, 243, 318, 183, 8, 143, 138, 268, 203, 228, 73, 373, 168, 4, 14, 19, 24, 39, 44, 54, 69, 79, 119, 134, 133, 174, 194, 199, 219, 234, 239, 254, 259, 279, 289, 379, 384, 389, 394, 399, 494, 499, 504, 509, 514, 349, 364, 359, 354, 369, 284, 249, 34, 29, 104, 99, 94, 89, 84, 304, 299, 59, 64, 274, 294, 339, 329, 429, 424, 449, 444, 419, 439, 414, 434, 164, 109, 154, 149, 159, 489, 469, 459, 464, 454, 479, 404, 409, 474, 484, 309, 314, 344, 214, 264, 224, 209, 334, 114, 324, 126, 49, 179, 189, 244, 319, 184, 9, 144, 139, 269, 204, 229, 74, 374, 169};

    private Messages() {
    }

    /**
     * Normalises the device locale by turning hyphens into underscores and lowercasing it, and
     * maps three aliases to base languages. It returns the first exact match, otherwise the last
     * entry sharing the first two letters, otherwise 0. For example, "fr-FR" becomes "fr_fr",
     * matches nothing in "en_US", and yields 0.
     */
    private static int detectLocale() {
        String property;
        if ((property = System.getProperty("microedition.locale")) != null && property.length() >= 2) {
            String locale = property.replace('-', '_').toLowerCase();
            if (locale.equals("ae")) {
                locale = "en";
            } else if (locale.equals("cf")) {
                locale = "fr";
            } else if (locale.equals("xl")) {
                locale = "es";
            }
            int match = 0;
            for (int index = 0; index < locales.length; ++index) {
                String candidate = locales[index].toLowerCase();
                if (candidate.equals(locale)) {
                    return index;
                }
                if (candidate.startsWith(locale.substring(0, 2))) {
                    match = index;
                }
            }
            return match;
        }
        return 0;
    }

    /**
     * Only the index is kept; name is not stored.
     */
    public static void setLanguage(String name, int language) {
        Messages.language = language;
    }

    public static synchronized String getString(int id) {
        return Messages.getFormattedString(id, null);
    }

    /**
     * Both public lookups are synchronized, so they never run at the same time on one class.
     */
    public static synchronized String getFormattedString(int id, String[] args) {
        int index;
        String string;
        // For id 1002 with language 1 the entry read is stringIds[2 + 103 + 99], that is
        // stringIds[204]; a configured value of 3 then lowers the index by 2, 1 or 2 raise it by
        // 1, and 0 or any other value leaves it as is.
        if (id > 999) {
            // ids above 999 are shifted by the language and then by the network
            index = stringIds[id - 1000 + 103 * language + 99];
            int network = AppConfig.getInt((short)106);
            if (network == 0) {
                index += 0;
            } else if (network == 3) {
                index -= 2;
            } else if (network == 1) {
                index++;
            } else if (network == 2) {
                index++;
            }
        } else {
            index = stringIds[id];
        }
        // The mapped table index, not the caller's id, is what ResourceBundle receives.
        string = ResourceBundle.getFormatted(index, args);
        // Escaped newlines are replaced before doubled backslashes. Each pass moves past every
        // escape pair it meets, so replaced text is never matched again.
        string = Messages.replaceAll(string, "\\n", '\n');
        string = Messages.replaceAll(string, "\\\\", '\\');
        return string;
    }

    /**
     * Visits each backslash in turn. For "a\\\\nb" the first pass skips the pair and leaves it,
     * and the second pass turns it into one backslash, giving a literal backslash followed by n
     * rather than a newline.
     */
    private static String replaceAll(String string, String pattern, char c) {
        int n = 0;
        while ((n = string.indexOf('\\', n)) != -1) {
            if (string.startsWith(pattern, n)) {
                string = string.substring(0, n) + c + string.substring(n + pattern.length(), string.length());
                // Step past the inserted character so it is not scanned again.
                n++;
            } else {
                // Skip the backslash and the character after it so an escaped pair stays whole;
                // past the end, indexOf returns -1 and the loop stops.
                n += 2;
            }
        }
        return string;
    }

    static {
        detectLocale();
        // Lookups start with the first language block.
        language = 0;
    }
}
