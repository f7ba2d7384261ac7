/*
 * Maps numeric string ids to localized text read from a binary language resource, and also serves
 * a small table of display colors. getFormattedString turns an id into a slot of charIndex, using
 * the offset set by applyProfile for per-profile ids, and passes the value found there to
 * readString. readString seeks through a lazily opened stream to the matching entry and reads it;
 * decodeString then fills in placeholders and turns escape pairs into characters. The stream,
 * locale and offset are static state shared by every caller, and the string path is synchronized.
 * Colors come from a lazily built table whose row is picked by setColorMode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Every member except the private constructor is static; the one object exists only so
 * openLangFile has a Class object to load resources through.
 */
public final class Localizer {

    /**
     * Created at class load. readString recreates it if it is null, because openLangFile
     * dereferences it to call getResourceAsStream.
     */
    private static Localizer instance = new Localizer();

    static {
        Misc.splitString("en_US", ',', false);
    }

    private Localizer() {    
    }

    /**
     * Replaces every occurrence of pattern in source with replacement, working on a StringBuffer
     * copy; for example replaceAll("a%Ub%U", "%U", "x") gives "axbx".
     */
    private static String replaceAll(String source, String pattern, String replacement) {
        StringBuffer str = new StringBuffer(source);

        int i = 0;
        // The loop normally ends through the else branch, once indexOf finds no further match.
        while( i <= str.length()) {
            //replace all instances of pattern
            i = str.toString().indexOf(pattern, i);
            if( i >= 0) {
                // The match is cut out and the replacement inserted at the same position, so text
                // before i is never touched again.
                str.delete(i, i+pattern.length()).insert(i, replacement);
                // Searching resumes after the inserted text, so a replacement that itself contains
                // the pattern is not expanded again and the loop cannot repeat on it.
                i=i+replacement.length();
            }
            else {
                return str.toString();
            }
        }
          return str.toString();
    }

    /**
     * Fills placeholders in msg from arguments; a null or empty array returns msg unchanged.
     */
    private static String formatArgs(String msg, String[] arguments) {//replace %U s with arguments

        if( arguments != null && arguments.length > 0 ) {
          // A bare %U always takes the first argument, whatever the array length.
          msg = replaceAll(msg, "%U", arguments[0]);
          // Numbered placeholders follow, so with {"A", "B"} the text "From %0U to %1U" becomes
          // "From A to B".
          for( int a = 0; a < arguments.length; a++ ) {
              msg = replaceAll(msg, "%" + a + "U", arguments[a]);
          }
        }

        return msg;
    }

    ///////////////////////////////////////////////////////////////////////////////
    // Get / set locale

    private static String locale = System.getProperty("microedition.locale") + "";

    /**
     * Returns the locale currently in use; after openLangFile has run this is "en" whenever the
     * locale-specific resource was missing.
     */
    public static synchronized String getLocale() {
        return locale;
    }

    /**
     * Added to the computed slot for per-profile ids in getFormattedString; it starts at 0 and
     * changes only in applyProfile.
     */
    private static int offset = 0;

    /**
     * Sets the per-profile offset used by getFormattedString. The parameter named offset shadows
     * the static field, which is why the assignments qualify it with the class name.
     */
    public static void applyProfile(String protocol, String clientId, int offset, int alphaOffset) {

        // Any alphaOffset other than -1 sets the offset directly and skips the clientId checks.
        if (alphaOffset != -1) {
            Localizer.offset = alphaOffset;
            return;
        }

        // The == test compares string references, so it matches only the very same String object
        // as this literal. When neither check matches, the previous offset stays in effect.
        if (clientId == "im") {
            Localizer.offset = 4;
        }

        if (clientId == "email") {
            Localizer.offset = -1;
        }

    }

    ///////////////////////////////////////////////////////////////////////////////
    // Get localized strings

    public static synchronized String getString(int id) {
        // Passes null arguments, so no placeholder in the text is replaced.
        return getFormattedString(id, null);
    }

    /**
     * Turns an id into a charIndex slot and decodes the value found there. Ids from 0 to 280 index
     * the table directly, ids from 281 to 999 are shifted up, and ids above 999 select a slot
     * within a per-profile block.
     */
    public static synchronized String getFormattedString(int id, String[] arguments) {

        int index = 0;
        short symbol;

        // ids above 999 are per-profile strings, selected with the current offset
        if (id > 999) {
            // The per-profile id is made zero-based here, so 1002 becomes 2.
            id -= 1000;
            if (id >= 175) {
                // Because the middle term is multiplied by zero, the slot for ids 175 and up
                // reduces to the offset alone.
                index = 0 + (id - 175) * 0 + offset;
            } else {
                // Each id below 175 owns five consecutive slots starting at 281. For id 1002 with
                // offset 4 this gives 281 + 2 * 5 + 4 = 295.
                index = 281 + id * 5 + offset;
            }
            symbol = charIndex[index];
        } else {
            if (id >= 281) {
                // The shift skips past the slots used by the per-profile blocks; for example id
                // 300 reads slot 1175.
                id += 875;
            }
            symbol = charIndex[id];
        }

        // The short read from the table is widened to int and used as the entry number in the
        // language resource.
        return decodeString(symbol, arguments);

    }

    /**
     * Entry numbers into the language resource, looked up by getFormattedString. Slots from 281 on
     * come in groups of five, one group per per-profile id, with the offset picking a slot within
     * the group.
     */
    private static short[] charIndex = {
        1027, 1028, 1026, 876, 1037, 1036, 1081, 1080, 1076, 886, 889, 893, 894, 895, 896, 897, 910,
        918, 921, 906, 932, 934, 946, 953, 955, 956, 1038, 1039, 1057, 1059, 1060, 1093, 1094, 1097, 1095, 1098,
        1100, 1106, 1125, 1107, 1112, 1114, 1118, 1119, 1120, 1123, 1151, 1150, 1144, 1104, 1096, 901, 1136,
        1062, 1064, 1065, 1066, 1067, 1068, 1069, 1070, 1071, 1063, 1138, 923, 1034, 1029, 1031, 879, 878, 1124,
        1115, 1099, 920, 912, 954, 1137, 899, 1030, 909, 907, 1108, 1121, 958, 959, 1040, 972, 1103, 1129, 1135,
        1032, 1058, 1033, 1139, 917, 922, 919, 914, 915, 911, 875, 1054, 1061, 1073, 1077, 877, 1051, 1141,
        1109, 1128, 1101, 1122, 957, 890, 1072, 1053, 952, 1105, 1117, 1116, 1110, 1111, 933, 967, 1050, 1049,
        1044, 1048, 1046, 970, 968, 963, 961, 971, 973, 974, 979, 977, 980, 978, 976, 982, 981, 975, 969, 965,
        966, 983, 964, 913, 935, 1045, 962, 960, 1131, 949, 908, 1149, 1025, 885, 1056, 951, 1148, 1074, 1055,
        884, 950, 905, 887, 900, 898, 888, 1047, 948, 880, 1041, 1042, 1145, 1146, 1147, 1102, 1130, 1113, 943,
        945, 944, 941, 942, 937, 938, 939, 940, 924, 881, 1142, 1143, 916, 903, 925, 926, 927, 892, 891, 1140,
        1075, 936, 947, 1043, 1153, 1154, 1155, 1134, 1133, 1126, 1127, 1089, 882, 1079, 883, 1035, 1078, 990,
        995, 1014, 1010, 1003, 999, 991, 1000, 997, 931, 928, 1015, 1016, 989, 1084, 1087, 1005, 985, 1006,
        1023, 998, 1017, 1011, 996, 1018, 1020, 1004, 1019, 1083, 1007, 994, 1008, 1082, 1088, 1092, 992, 1152,
        1086, 1090, 1021, 1022, 987, 988, 1091, 1085, 993, 1001, 1013, 984, 1002, 1024, 1009, 1132, 986, 1052,
        1012, 930, 929, 902, 904, 5, 6, 8, 7, 9, 20, 21, 23, 22, 24, 25, 26, 28, 27, 29, 30, 31, 33, 32, 34, 40,
        41, 43, 42, 44, 55, 56, 58, 57, 59, 60, 61, 63, 62, 64, 75, 76, 78, 77, 79, 80, 81, 83, 82, 84, 105,
        106, 108, 107, 109, 135, 136, 138, 137, 139, 190, 191, 193, 192, 194, 195, 201, 208, 202, 209, 203, 204,
        206, 205, 207, 240, 241, 243, 242, 244, 285, 286, 288, 287, 289, 290, 291, 293, 292, 294, 300, 301, 303,
        302, 304, 320, 321, 323, 322, 324, 340, 341, 343, 342, 344, 345, 346, 348, 347, 349, 405, 406, 408, 407,
        409, 410, 411, 413, 412, 414, 440, 441, 443, 442, 444, 445, 446, 448, 447, 449, 455, 456, 458, 457, 459,
        680, 681, 683, 682, 684, 690, 691, 693, 692, 694, 715, 716, 718, 717, 719, 725, 726, 728, 727, 729, 730,
        731, 733, 732, 734, 825, 826, 828, 827, 829, 830, 831, 833, 832, 834, 835, 836, 838, 837, 839, 840, 841,
        843, 842, 844, 845, 846, 848, 847, 849, 615, 616, 618, 617, 619, 630, 631, 633, 632, 634, 625, 626, 628,
        627, 629, 620, 621, 623, 622, 624, 635, 636, 638, 637, 639, 575, 576, 578, 577, 579, 600, 601, 603, 602,
        604, 450, 451, 453, 452, 454, 50, 51, 53, 52, 54, 45, 46, 48, 47, 49, 165, 166, 168, 167, 169, 160, 161,
        163, 162, 164, 155, 156, 158, 157, 159, 150, 151, 153, 152, 154, 145, 146, 148, 147, 149, 475, 476, 478,
        477, 479, 470, 471, 473, 472, 474, 465, 466, 468, 467, 469, 480, 481, 483, 482, 484, 85, 86, 88, 87, 89,
        90, 91, 93, 92, 94, 430, 431, 433, 432, 434, 460, 461, 463, 462, 464, 595, 596, 598, 597, 599, 755, 756,
        758, 757, 759, 770, 771, 773, 772, 774, 750, 751, 753, 752, 754, 765, 766, 768, 767, 769, 760, 761, 763,
        762, 764, 235, 236, 238, 237, 239, 180, 181, 183, 182, 184, 225, 226, 228, 227, 229, 220, 221, 223, 222,
        224, 230, 231, 233, 232, 234, 815, 816, 818, 817, 819, 795, 796, 798, 797, 799, 780, 781, 783, 782, 784,
        790, 791, 793, 792, 794, 775, 776, 778, 777, 779, 805, 806, 808, 807, 809, 735, 736, 738, 737, 739, 740,
        741, 743, 742, 744, 800, 801, 803, 802, 804, 810, 811, 813, 812, 814, 485, 486, 488, 487, 489, 500, 501,
        503, 502, 504, 610, 611, 613, 612, 614, 570, 571, 573, 572, 574, 585, 586, 588, 587, 589, 315, 316, 318,
        317, 319, 415, 416, 418, 417, 419, 325, 326, 328, 327, 329, 310, 311, 313, 312, 314, 605, 606, 608, 607,
        609, 185, 186, 188, 187, 189, 385, 386, 388, 387, 389, 196, 197, 199, 198, 200, 70, 71, 73, 72, 74, 395,
        396, 398, 397, 399, 400, 401, 403, 402, 404, 270, 271, 273, 272, 274, 260, 261, 263, 262, 264, 425, 426,
        428, 427, 429, 350, 351, 353, 352, 354, 505, 506, 508, 507, 509, 265, 266, 268, 267, 269, 0, 1, 3, 2, 4,
        335, 336, 338, 337, 339, 95, 96, 98, 97, 99, 115, 116, 118, 117, 119, 435, 436, 438, 437, 439, 65, 66,
        68, 67, 69, 10, 11, 13, 12, 14, 215, 216, 218, 217, 219, 210, 211, 213, 212, 214, 420, 421, 423, 422,
        424, 175, 176, 178, 177, 179, 305, 306, 308, 307, 309, 330, 331, 333, 332, 334, 295, 296, 298, 297, 299,
        35, 36, 38, 37, 39, 745, 746, 748, 747, 749, 125, 126, 128, 127, 129, 130, 131, 133, 132, 134, 510, 511,
        513, 512, 514, 100, 101, 103, 102, 104, 390, 391, 393, 392, 394, 705, 706, 708, 707, 709, 695, 696, 698,
        697, 699, 645, 646, 648, 647, 649, 660, 661, 663, 662, 664, 640, 641, 643, 642, 644, 670, 671, 673, 672,
        674, 685, 686, 688, 687, 689, 700, 701, 703, 702, 704, 665, 666, 668, 667, 669, 650, 651, 653, 652, 654,
        655, 656, 658, 657, 659, 710, 711, 713, 712, 714, 140, 141, 143, 142, 144, 720, 721, 723, 722, 724, 675,
        676, 678, 677, 679, 110, 111, 113, 112, 114, 370, 371, 373, 372, 374, 590, 591, 593, 592, 594, 580, 581,
        583, 582, 584, 375, 376, 378, 377, 379, 540, 541, 543, 542, 544, 820, 821, 823, 822, 824, 850, 851, 853,
        852, 854, 355, 356, 358, 357, 359, 560, 561, 563, 562, 564, 860, 861, 863, 862, 864, 535, 536, 538, 537,
        539, 855, 856, 858, 857, 859, 565, 566, 568, 567, 569, 380, 381, 383, 382, 384, 555, 556, 558, 557, 559,
        120, 121, 123, 122, 124, 515, 516, 518, 517, 519, 785, 786, 788, 787, 789, 520, 521, 523, 522, 524, 545,
        546, 548, 547, 549, 525, 526, 528, 527, 529, 870, 871, 873, 872, 874, 550, 551, 553, 552, 554, 15, 16,
        18, 17, 19, 865, 866, 868, 867, 869, 360, 361, 363, 362, 364, 170, 171, 173, 172, 174, 495, 496, 498,
        497, 499, 490, 491, 493, 492, 494, 365, 366, 368, 367, 369, 275, 276, 278, 277, 279, 255, 256, 258, 257,
        259, 280, 281, 283, 282, 284, 530, 531, 533, 532, 534, 250, 251, 253, 252, 254, 245, 246, 248, 247, 249};

    /**
     * The number of settings items. It is used both as the default color mode and as the row that
     * buildColorTable fills with the default colors.
     */
    private static int count = Settings.items.length;
    /**
     * Stays null until the first getColor call builds it.
     */
    private static int[][] colorTable = null;
    /**
     * Starts on the default row, the same one setColorMode picks for a negative index.
     */
    private static int colorMode = count;

    static {
        // color key and resource checksum tables; built here but not referenced
        Object[][] colorKeys = {{"BCOLOR_IM_BACKGROUND", new Integer(0)}, {"BCOLOR_IM_FOREGROUND", new Integer(1)},
                {"BCOLOR_IM_FORM_CUSTOM_BACKGROUND", new Integer(2)},
                {"BCOLOR_IM_INPUT_MODE_BACKGROUND", new Integer(3)}, {"BCOLOR_IM_INPUT_MODE_TEXT", new Integer(4)},
                {"BCOLOR_IM_ITEM_ACTIVE_BACKGROUND", new Integer(5)}, {"BCOLOR_IM_ITEM_ACTIVE_BORDER", new Integer(6)},
                {"BCOLOR_IM_ITEM_CHARACTER_ACTIVE", new Integer(7)},
                {"BCOLOR_IM_ITEM_INACTIVE_BACKGROUND", new Integer(8)},
                {"BCOLOR_IM_ITEM_INACTIVE_BORDER", new Integer(9)}, {"BCOLOR_IM_ITEM_TEXT_EDITABLE", new Integer(10)},
                {"BCOLOR_IM_ITEM_TEXT_UNEDITABLE", new Integer(11)}, {"BCOLOR_IM_SCROLLBAR", new Integer(12)},
                {"BCOLOR_IM_SELECTION", new Integer(13)}, {"BCOLOR_IM_SELECTION_HIGHLIGHT", new Integer(14)},
                {"BCOLOR_IM_SELECTION_SHADE", new Integer(15)},
                {"BCOLOR_IM_SELECTION_SHADE_HIGHLIGHT", new Integer(16)}, {"BCOLOR_IM_SELECTION_TEXT", new Integer(17)},
                {"BCOLOR_IM_TEXT_FIELD_INDICATION", new Integer(18)}, {"BCOLOR_IM_TITLE_BAR", new Integer(19)},
                {"BCOLOR_IM_TITLE_TEXT", new Integer(20)}};
        Object[][] resourceHashes = {{"im\\data\\aim\\colors.xml", "fc76605373c9aaacab5f52590ddc3bfa"},
                {"im\\data\\colors.xml", "f5ab206a8ac1e2f480916e8850bf6fa7"},
                {"im\\data\\config.xml", "925d90a1f77c623bc8dbb1a6843d1f0b"},
                {"im\\data\\icq\\colors.xml", "a392cf71b0dc14429ea8eefe44f02c54"},
                {"im\\data\\msn\\colors.xml", "8e15726d08d3a20ce1a6d2dab69f360a"},
                {"im\\data\\ovi\\colors.xml", "3a8ea70eb3382ebf914f74c8a1e1dc78"},
                {"im\\data\\providers.xml", "4a69960cfac7c1745fb0d2253277b451"},
                {"im\\data\\yahoo\\colors.xml", "16e8da7afe5c450f54cf642c076ff02e"},
                {"im\\icons\\about.png", "0987209a62ff3391f1d6239a8e44ce6c"},
                {"im\\icons\\aboutnologo.png", "c44995c0672daafdf9883371699df602"},
                {"im\\icons\\aboutop.png", "6b3223448fcea0b13907c5b6006404b6"},
                {"im\\icons\\account_icon.png", "0ce3256b606dda8318d153724d733cdb"},
                {"im\\icons\\add_account.png", "511e75a965286d3936d6c9a9689e28c1"},
                {"im\\icons\\aim\\ContactAlert.mid", "b7dbcab3ee81f20cdbed6e5fe8882130"},
                {"im\\icons\\aim\\IMAlert.mid", "f853e50b9d84592bd75cd15356a4b093"},
                {"im\\icons\\aim\\ac.png", "ba4d3ed6b12c1981022ee8e6d1a46c00"},
                {"im\\icons\\aim\\anim.png", "e118e477041d9768ee9fa50bee354402"},
                {"im\\icons\\aim\\ao.png", "918df4f3788f448b8025862592509184"},
                {"im\\icons\\aim\\decobar.png", "4895673809e04011cd13667c82cf780c"},
                {"im\\icons\\aim\\decobar_chat.png", "e620ce561bae84aa990c514e94c6bb8d"},
                {"im\\icons\\aim\\emoticons.png", "74030f28b7ea88f080a09909c46352e9"},
                {"im\\icons\\aim\\icons.png", "54ff3c712439383a135218f64f064c00"},
                {"im\\icons\\aim\\im_sel.png", "d87d01acc271d836043b5158e5829e90"},
                {"im\\icons\\aim\\incoming.png", "4b2b57d56a2952e98662245acb590c2a"},
                {"im\\icons\\aim\\peel.png", "0c0c758e65b40d7f5953ca029f7d8d24"},
                {"im\\icons\\aim\\peelf.png", "e29e51ebd97dde9f2971aad5608a5772"},
                {"im\\icons\\aim\\softnote.png", "3a454aa842105208db163d039e2922ed"},
                {"im\\icons\\aim\\splash.png", "e118e477041d9768ee9fa50bee354402"},
                {"im\\icons\\aim\\tab_chat.png", "6e8526ec0499fdfd4e4d8a1711bfc397"},
                {"im\\icons\\aim\\watermark.png", "0987209a62ff3391f1d6239a8e44ce6c"},
                {"im\\icons\\app.png", "6d8716e09e0677b20e39f1035b64bc01"},
                {"im\\icons\\broken_img.png", "8e5576c629e802efedb304d85c4bb418"},
                {"im\\icons\\btn.png", "eecdbf6012f24104e88f3dbdd5589bc8"},
                {"im\\icons\\cb_off.png", "8e50069961c850ca049f8ad5b776ef48"},
                {"im\\icons\\cb_on.png", "05488cf9529cb88780e691af00e434e1"},
                {"im\\icons\\icq\\ContactAlert.mid", "04bb2b76f8a493faba71466552fe0a0b"},
                {"im\\icons\\icq\\IMAlert.mid", "0b396d5096bc9c88e49cdf42ddc9652d"},
                {"im\\icons\\icq\\ac.png", "99541ff7469a45622bf159d6f8cb0bb3"},
                {"im\\icons\\icq\\anim.png", "c14fe4fa3cce4e4438e4ef0844c928e8"},
                {"im\\icons\\icq\\ao.png", "918df4f3788f448b8025862592509184"},
                {"im\\icons\\icq\\decobar.png", "7035dea37419c46ff3c570745d6c5d6b"},
                {"im\\icons\\icq\\decobar_chat.png", "e102c4f0df488d39a6d1873dce7eca78"},
                {"im\\icons\\icq\\emoticons.png", "2e5224b4270aaabe75245a52843cd0af"},
                {"im\\icons\\icq\\icons.png", "83ab123e17d223ba7e3c6a6bb6c436ea"},
                {"im\\icons\\icq\\im_sel.png", "662e51d082c38aeb96dd73fd8423e38b"},
                {"im\\icons\\icq\\incoming.png", "18dc61e7009b7a8105c649ff072c4922"},
                {"im\\icons\\icq\\peel.png", "f62793c7a09ca82e5f5b6312dbb9eafa"},
                {"im\\icons\\icq\\peelf.png", "1dc5e2914ea6e54f6eb663f3816798e0"},
                {"im\\icons\\icq\\softnote.png", "6759e449695cee6e199f9193361252f6"},
                {"im\\icons\\icq\\splash.png", "853099a9390cb7a46d2bd27fa50086f0"},
                {"im\\icons\\icq\\tab_chat.png", "d2debf9e18d6dd1ab2c70284e7c31e21"},
                {"im\\icons\\icq\\watermark.png", "e8680ec21dc9c7e4c4468146b821bcb3"},
                {"im\\icons\\im_back.png", "aa019fbc1b17d69d5558f2ef551de283"},
                {"im\\icons\\loading.png", "3ed03bf80afb4a59ad424a6882e452dc"},
                {"im\\icons\\msn\\ContactAlert.mid", "27cf65763307f4311eb672cd960fa38d"},
                {"im\\icons\\msn\\IMAlert.mid", "eba186f456dd3ea04c2316d25b24304a"},
                {"im\\icons\\msn\\ac.png", "68e4cbeaab70fef8c4a58f6a35e616d4"},
                {"im\\icons\\msn\\anim.png", "09c5e7eba4c664d70977c911e0748fa3"},
                {"im\\icons\\msn\\ao.png", "870f6aa1a8c7d21b73467d353880bf17"},
                {"im\\icons\\msn\\decobar.png", "ac84dd89cce67f7355f3ccce66c1509e"},
                {"im\\icons\\msn\\decobar_chat.png", "a956f901f85d3e82bc0341e869953161"},
                {"im\\icons\\msn\\emoticons.png", "e28c3d531b5c44ca1b2536f1a75da4dc"},
                {"im\\icons\\msn\\icons.png", "3550c90fcab7a0a241ae14dde7d89544"},
                {"im\\icons\\msn\\im_sel.png", "dd5a7f02b20a812c0f71a6cc3ce1e782"},
                {"im\\icons\\msn\\incoming.png", "a299f7ce49af31cce8cc0ebd47c6b600"},
                {"im\\icons\\msn\\peel.png", "51a31023ce153fae70d54a5ce09f7ad9"},
                {"im\\icons\\msn\\peelf.png", "ab5c77adabd3d0692b72665d8d070611"},
                {"im\\icons\\msn\\softnote.png", "c508c32701da01cc6ad7cbbbc2c6cd4a"},
                {"im\\icons\\msn\\splash.png", "677d7abda039ea69e0df69f660568ca4"},
                {"im\\icons\\msn\\tab_chat.png", "eb8d79f685dd96f7dff6b4b9e4474a53"},
                {"im\\icons\\msn\\watermark.png", "735a5a7cf5a802d82e94e39e3f7cfa4c"},
                {"im\\icons\\operator_bg.png", "c5c5382f3126d0c8063da11d06226772"},
                {"im\\icons\\ovi\\ContactAlert.mid", "fd11dc981fbb15bebb353f0bc2082047"},
                {"im\\icons\\ovi\\IMAlert.mid", "b4f836abe6c65f375052953f536dd3f2"},
                {"im\\icons\\ovi\\IMAlert.mp3", "fa14ed12316e45ffddb193bbd62ef1c3"},
                {"im\\icons\\ovi\\ac.png", "311ec7c3461c18943a8e12c03705eab4"},
                {"im\\icons\\ovi\\anim.png", "cd1bb6dfbdc61088253785ab48d84d3f"},
                {"im\\icons\\ovi\\ao.png", "68e38467b24144fda7ff7e2da005205c"},
                {"im\\icons\\ovi\\avatar.png", "ca095c5e55353b03bc4d56bc11ae4ab3"},
                {"im\\icons\\ovi\\decobar.png", "0148b749e8f7f9136380b7d21377edaf"},
                {"im\\icons\\ovi\\decobar_chat.png", "0987209a62ff3391f1d6239a8e44ce6c"},
                {"im\\icons\\ovi\\emoticons.png", "e49656b8e2790774ea4f5a4311d5ca08"},
                {"im\\icons\\ovi\\file_browser.png", "246e221a609ad3bc286644b8ebc4a149"},
                {"im\\icons\\ovi\\icons.png", "2f210434174e09e663f676a151c83ece"},
                {"im\\icons\\ovi\\im_sel.png", "23391edbe529bdf83bc077c2144e0ac3"},
                {"im\\icons\\ovi\\incoming.png", "0987209a62ff3391f1d6239a8e44ce6c"},
                {"im\\icons\\ovi\\peel.png", "c6021c90cb519993050ff21aa33ad927"},
                {"im\\icons\\ovi\\peelf.png", "e9338521438d1dc8426a39163ff27bdc"},
                {"im\\icons\\ovi\\softnote.png", "467ce314aaf288419e4ff38f5e87c16b"},
                {"im\\icons\\ovi\\splash.png", "82547625af51d41a2aee2ef9078ddd91"},
                {"im\\icons\\ovi\\tab_chat.png", "68f05c793a07885ddcea83ecbf466f81"},
                {"im\\icons\\ovi\\watermark.png", "0987209a62ff3391f1d6239a8e44ce6c"},
                {"im\\icons\\pencil.png", "04b5844b140f00a7384831493b453862"},
                {"im\\icons\\radio_off.png", "66dd10625fc2b8fb640b9aa5188d0c30"},
                {"im\\icons\\radio_on.png", "2224ab2cfadfbf618516d93268e553d0"},
                {"im\\icons\\saved_check.png", "ed1382f0d7d0acafb39d63ed273ae95d"},
                {"im\\icons\\sysmsg.png", "fe8fe9ccc8dca285242eeacc2b40584f"},
                {"im\\icons\\text_mode.png", "48112b8269f9e3272412db2bef6f28b4"},
                {"im\\icons\\wait.png", "e387021a4213a7c395b3181208b332bd"},
                {"im\\icons\\yahoo\\ContactAlert.mid", "fd11dc981fbb15bebb353f0bc2082047"},
                {"im\\icons\\yahoo\\IMAlert.mid", "b4f836abe6c65f375052953f536dd3f2"},
                {"im\\icons\\yahoo\\ac.png", "c89b3acac17e4a662b02d2acecee2752"},
                {"im\\icons\\yahoo\\anim.png", "6e015f34b1500019771d4110bf91df8f"},
                {"im\\icons\\yahoo\\ao.png", "fb5604c4f9db0fac6298985e33796ce5"},
                {"im\\icons\\yahoo\\decobar.png", "388538776a6cdba1611349420f4ad228"},
                {"im\\icons\\yahoo\\decobar_chat.png", "88a034d9ddb6c05cf196d7610dfac903"},
                {"im\\icons\\yahoo\\emoticons.png", "c1d7480703df09eb817c4d313054cd64"},
                {"im\\icons\\yahoo\\icons.png", "1b72a9485207d1baa3111825aa027dda"},
                {"im\\icons\\yahoo\\im_sel.png", "ff83eee9b6bbbd915d0cd0e550e1e9f5"},
                {"im\\icons\\yahoo\\incoming.png", "57468b22287e406ae75569220a17ffb1"},
                {"im\\icons\\yahoo\\peel.png", "6a7f7790268253c222dc16cbf9a90acd"},
                {"im\\icons\\yahoo\\peelf.png", "c6bd831a2a1f78cd43443c684e853675"},
                {"im\\icons\\yahoo\\softnote.png", "cbfac135b917e29b91186082abcdf9de"},
                {"im\\icons\\yahoo\\splash.png", "b2d1cc1cc03da1576bd80c1323064f61"},
                {"im\\icons\\yahoo\\tab_chat.png", "6ed93a9e283e4a5dffec52cf0301b207"},
                {"im\\icons\\yahoo\\watermark.png", "0987209a62ff3391f1d6239a8e44ce6c"},
                {"lang.xx", "42aa7360f6d4ebb42ddee617dab5def4"}};
    }

    /**
     * Builds a table with six rows of 21 colors each, so a color id runs from 0 to 20. The rows
     * are indexed by color mode.
     */
    private static int[][] buildColorTable() {

        // Rows 0 to 4 hold fixed palettes; row 5 starts out as 21 zeros.
        int[][] colorTable = new int[][]{
           {0xffffff, 0x000000, 0xefefef, 0xf15d22, 0xffffff, 0xffffff, 0xf15d22, 0xbf0000, 0xffffff, 0x000000, 0x000000, 0xa5a5a5, 0xf15d22, 0xfccc6a, 0xf15d22, 0xf15d22, 0xf15d22, 0x000000, 0x264c2a, 0xd9d9d9, 0x000000},
           {0xffffff, 0x000000, 0xe3f4ae, 0x1e881e, 0xffffff, 0xffffff, 0x1e881e, 0xbf0000, 0xffffff, 0x000000, 0x000000, 0xa5a5a5, 0x333333, 0xd9f5a6, 0x339933, 0x1e881e, 0x1e881e, 0x000000, 0x264c2a, 0xd9d9d9, 0x000080},
           {0xffffff, 0x000000, 0xe6e6e6, 0x3f3f3f, 0xffffff, 0xffffff, 0x3f3f3f, 0xbf0000, 0xffffff, 0x000000, 0x000000, 0xa5a5a5, 0x3f3f3f, 0x8c8c8c, 0x3f3f3f, 0xc5c5c5, 0x3f3f3f, 0xffffff, 0x264c2a, 0xefefef, 0x000000},
           {0xffffff, 0x000000, 0xd6e9ed, 0x4ab1bc, 0xffffff, 0xffffff, 0x4ab1bc, 0xff0000, 0xffffff, 0x000000, 0x000000, 0xa5a5a5, 0x333333, 0x4ab1bc, 0x4ab1bc, 0x4ab1bc, 0x82b7bf, 0x000000, 0x264c2a, 0xd9d9d9, 0x000080},
           {0xffffff, 0x000000, 0xe6e6e6, 0x772e8e, 0xffffff, 0xffffff, 0x772e8e, 0xff0000, 0xffffff, 0x000000, 0x000000, 0xa5a5a5, 0x333333, 0xffeb87, 0xffeb87, 0xfaa949, 0xfaa949, 0x000000, 0x264c2a, 0xd9d9d9, 0x000000},
           new int[21]
          };

        // the default mode's row is stored at index count
        colorTable[count] = new int[]{0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0xa5a5a5, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000, 0x000000};

        // The default row has to land at index count, so count must be a row index between 0 and
        // 5. With count 5 it fills the blank sixth row; a smaller count would replace one of the
        // palettes.
        return colorTable;
    }

    /**
     * Selects which row getColor reads from and then refreshes the list screen's colors.
     */
    public static void setColorMode(int colorIndex) {

      // Any negative index falls back to the default row at count.
      if (colorIndex < 0) {
         colorMode = count;
      } else {
         colorMode = colorIndex;

      }

      // colorMode is assigned before this call, so any getColor call made from inside it already
      // reads the new row.
      ItemListScreen.loadColors();

      // Only modes 0, 2 and 4 turn the flag on; the default mode and every other value turn it
      // off.
      if (colorMode == 4 || colorMode == 0 || colorMode == 2) {
        ItemListScreen.setColorFlag(true);
      } else {
        ItemListScreen.setColorFlag(false);
      }

    }

    /**
     * Builds the table on first use and returns the color for id in the current mode. An id
     * outside 0 to 20, or a mode above the last row, makes the array access throw
     * ArrayIndexOutOfBoundsException.
     */
    public static int getColor(int id) {
        if (colorTable == null) {
            colorTable = buildColorTable();
        }
        return colorTable[colorMode][id];
    }

    /**
     * Reads an entry, fills in its placeholders, and then converts escape pairs into characters.
     */
    private static String decodeString(int symbol, String[] arguments) {
      String msgBuff = null;
      String msg = null;
      String msgLocal = null;
      // No arguments are passed here, so readString returns the raw text and substitution happens
      // in formatArgs on the next line.
      msgBuff = readString(symbol, null);
      // Placeholders are filled before escapes are processed, so a backslash pair inside an
      // argument value is converted as well.
      msg = formatArgs(msgBuff, arguments);      
      // Turns the two characters backslash and n into a newline; for example stored text a\nb
      // becomes a line break between a and b.
      msgLocal = replaceWithChar(msg, "\\n", '\n');
      // This runs after the newline pass. For stored text \\n, the first pass treats the double
      // backslash as a pair and leaves it alone, and this pass reduces it to a single backslash,
      // so the result is a literal backslash and n rather than a newline.
      msgLocal = replaceWithChar(msgLocal, "\\\\", '\\');
      return msgLocal;
    }

    /**
     * Replaces each escape pair equal to replaced with the single character replacement. This only
     * works for patterns that begin with a backslash, since the scan jumps from backslash to
     * backslash.
     */
    private static String replaceWithChar (String input, String replaced, char replacement) {

        // Moves past every escape pair it meets, so replaced text is never matched again.
        int indWorks = input.indexOf('\\');

        while(indWorks != -1) {

            // A backslash that does not start the wanted pair is treated as the first half of some
            // other pair, so the search resumes two characters later.
            if (!input.startsWith(replaced, indWorks)) {
                indWorks = input.indexOf('\\', indWorks + 2);
                continue;
            }
            // The text is rebuilt around the match; replaced.length() characters are dropped and
            // one character is put in their place.
            String part1 = input.substring(0, indWorks);
            String part2 = input.substring(indWorks + replaced.length(), input.length());
            input = part1 + replacement + part2;
            // The inserted character sits at indWorks, so searching from indWorks + 1 skips it.
            // This is what stops a newly inserted backslash from pairing with the character after
            // it.
            indWorks = input.indexOf('\\', indWorks + 1);

        }

        return input;
    }

    /**
     * Shared stream over the language resource, marked at its start. It is null until first use
     * and set back to null after a failure, so the next read reopens the file.
     */
    private static DataInputStream langStream = null;
    /**
     * Reads entry id from the language resource. The resource starts with a table of 16-bit
     * offsets, and each offset points from the start of the file to a UTF string. The method
     * returns "NoLang" when no resource can be opened and "Err" on an I/O failure.
     */
    private static synchronized String readString(int id, String[] arguments) { // returns String with localized language by locale
      if (instance == null) {
         instance = new Localizer();
      }

      try {
         // The resource is opened lazily on the first read, or again after an earlier failure
         // dropped the stream.
         if (langStream == null) {
            openLangFile();

            if (langStream == null) {
              return "NoLang";
            }
         }

         // Moves to the id's two-byte table slot. A short skip means the table ends early, and it
         // is treated as an I/O failure.
         if (langStream.skipBytes(id * 2) != id * 2) {
            throw new IOException();
         }
         // For id 3 this reads bytes 6 and 7. If they hold 512, the next skip covers 512 - 6 - 2 =
         // 504 bytes, so readUTF starts at byte 512.
         int offset = langStream.readShort();
         if (offset < 0) {
            // readShort is signed, so negative values are brought back into 0 to 65535; for
            // example -32768 becomes 32768.
            offset += 0x10000;
         }

         // Both values are counted from the start of the file, so the bytes already read (the
         // skipped slots plus the two-byte offset) are subtracted.
         if (langStream.skipBytes(offset - id * 2 - 2) != offset - id * 2 - 2) { // move to the string's offset
            throw new IOException();
         }

         String str = langStream.readUTF();

         // Returns to the mark at the start of the file so the next lookup can again count its
         // skips from byte 0.
         try {
           langStream.reset();
         } catch (IOException e) {
           // If the stream cannot go back to the mark, it is dropped so that the next call reopens
           // the file at its start. The string read so far is still returned.
           langStream.close();
           langStream = null;
         }

         // With a single argument only %U is replaced; with more, only the numbered %0U, %1U forms
         // are replaced. Unlike formatArgs, the two cases exclude each other.
         if (arguments != null) {
            if (arguments.length == 1) {
               str = replaceAll(str, "%U", arguments[0]);
            } else {
               for (int a = 0; a < arguments.length; a++) {
                  str = replaceAll(str, "%" + a + "U", arguments[a]);
               }
            }
         }

         return str;

      } catch (IOException e) {
         // The stream is closed and cleared so the next call reopens it instead of reading from an
         // unknown position. Errors while closing are ignored.
         if (langStream != null) {
            try {
               langStream.close();
            } catch (IOException e2) {
            }
            langStream = null;
         }
      }
      // Reached only after an IOException; the text "Err" is returned to the caller in place of a
      // string.
      return "Err";


   }

   /**
    * Opens the language resource for the current locale, or the fallback resource, and leaves
    * langStream null if neither can be found.
    */
   private static void openLangFile() {
      InputStream istream = null;
      // The locale field is built by concatenating the system property with "", so a missing
      // property arrives as the text "null" and is treated here the same as a null reference.
      locale = (locale == null || locale.equals("null")) ? "en" : locale;

      try {
         // The resource name is the locale appended to "/lang."; for example locale "de" looks for
         // "/lang.de" at the root of the class path.
         istream = instance.getClass().getResourceAsStream("/lang." + locale);
      } catch (Exception ex) {
      }
      if (istream == null) {
         try {
            istream = instance.getClass().getResourceAsStream("/lang.xx");
            // When the fallback is used, the locale is set to "en" so getLocale reports the
            // language actually loaded.
            locale = "en";
         } catch (Exception ex2) {
         }
      }

      if (istream != null) {
         langStream = new DataInputStream(istream);
         if (langStream != null) {
           // The mark is set before any byte is read, so every reset in readString returns to byte
           // 0, where the offsets in the table are counted from.
           langStream.mark(512);
         }
      }
   }

}
