package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text statics of the Messenger chain: splitting, fitting and wrapping text to a pixel width, hex
 * and pair tables, and drawing text mixed with smileys (the String and Integer items
 * MessengerUtils.splitWithEmoticons makes; an Integer is a frame of the smiley strip).
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean equalsNullSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : b != null && a.equalsIgnoreCase(b);
    }

    /** The number in text, or -1 when it is not one. */
    public static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * A delimiter at the end leaves no empty last part: TextFormatter puts a trailing space, line
     * break or quote back itself.
     */
    public static Vector splitByString(String text, String delimiter) {
        Vector parts = new Vector();
        if (text == null) {
            return parts;
        }
        int start = 0;
        int index;
        while (delimiter.length() > 0 && (index = text.indexOf(delimiter, start)) != -1) {
            parts.addElement(text.substring(start, index));
            start = index + delimiter.length();
        }
        if (start < text.length() || parts.isEmpty()) {
            parts.addElement(text.substring(start));
        }
        return parts;
    }

    public static Vector splitByChar(String text, char delimiter) {
        return splitByString(text, String.valueOf(delimiter));
    }

    /** A '+' of a URL query stands for a space. */
    public static String replaceSpecialChars(String text) {
        return text == null ? null : text.replace('+', ' ');
    }

    public static String[][] toPairs(String[] keys, String[] values) {
        String[][] pairs = new String[keys.length][];
        for (int i = 0; i < keys.length; i++) {
            pairs[i] = new String[] {keys[i], i < values.length ? values[i] : ""};
        }
        return pairs;
    }

    /** Replaces each table[i][0] by table[i][1], in table order; "%A" appends table[i][1]. */
    public static String applyReplacements(String text, String[][] table, boolean ignoreCase) {
        if (text == null || table == null) {
            return text;
        }
        for (int i = 0; i < table.length; i++) {
            String from = table[i][0];
            String to = table[i][1] == null ? "" : table[i][1];
            if (MiscUtil.isNullOrEmpty(from)) {
                continue;
            }
            // "%A" appends its value (a text id as its text): the error boxes build their text
            // from "" this way, e.g. "%A" "458", "%A" " ", "%A" <reason>.
            if (from.equalsIgnoreCase("%A")) {
                text = text + MiscUtil.resolveLocalized(to);
                continue;
            }
            // Only the first remaining occurrence is replaced for each pair, so repeated keys
            // such as "%U", "%U" fill the places one after another.
            String source = ignoreCase ? text.toLowerCase() : text;
            int index = source.indexOf(ignoreCase ? from.toLowerCase() : from);
            if (index != -1) {
                text = text.substring(0, index) + to + text.substring(index + from.length());
            }
        }
        return text;
    }

    public static String bytesToString(byte[] data) {
        try {
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return new String(data);
        }
    }

    /** The longest start of text that fits width; at a word boundary when words is set. */
    public static String truncateText(String text, Font font, int width, boolean words) {
        if (text == null || font.stringWidth(text) <= width) {
            return text;
        }
        int length = text.length();
        while (length > 0 && font.substringWidth(text, 0, length) > width) {
            length--;
        }
        if (words) {
            int space = text.lastIndexOf(' ', length);
            if (space > 0) {
                length = space;
            }
        }
        return text.substring(0, length);
    }

    /** Clips text to width, without a suffix. */
    public static String truncateWithEllipsis(String text, Font font, int width) {
        return truncateText(text, font, width, false);
    }

    /**
     * Lines of text that fit: the first line in firstWidth, the others in width, at most
     * maxLines (-1: all). A line breaks at a newline, else at the last space that fits, else
     * inside the word.
     */
    public static Vector wrapText(String text, Font font, int firstWidth, int width, int maxLines) {
        Vector lines = new Vector();
        if (text == null) {
            return lines;
        }
        int start = 0;
        int lineWidth = firstWidth;
        while (start < text.length() && (maxLines < 0 || lines.size() < maxLines)) {
            int newline = text.indexOf('\n', start);
            int end = newline == -1 ? text.length() : newline;
            if (font.substringWidth(text, start, end - start) > lineWidth) {
                int fit = start + 1;
                while (fit < end && font.substringWidth(text, start, fit + 1 - start) <= lineWidth) {
                    fit++;
                }
                int space = text.lastIndexOf(' ', fit);
                end = space > start && fit < end ? space + 1 : fit;
                newline = -1;
            }
            lines.addElement(text.substring(start, end));
            start = newline == -1 ? end : end + 1;
            lineWidth = width;
        }
        return lines;
    }

    private static int itemWidth(Object item, ImageStrip smileys, Font font) {
        if (item instanceof Integer) {
            return smileys == null ? 0 : smileys.getFrameWidth();
        }
        return font.stringWidth(item.toString());
    }

    /** The items that fit width on one line; the last text item is clipped, with "..." if ellipsis. */
    public static Vector wrapItems(Vector items, ImageStrip smileys, Font font, int width, boolean ellipsis) {
        Vector line = new Vector();
        int used = 0;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            int w = itemWidth(item, smileys, font);
            if (used + w <= width) {
                line.addElement(item);
                used += w;
                continue;
            }
            if (!(item instanceof Integer)) {
                String rest = ellipsis
                        ? MiscUtil.truncateWithSuffix(font, item.toString(), width - used, "...")
                        : truncateText(item.toString(), font, width - used, false);
                if (rest.length() > 0) {
                    line.addElement(rest);
                }
            }
            break;
        }
        return line;
    }

    public static boolean exceedsWidth(Vector items, ImageStrip smileys, Font font, int width) {
        return exceedsWidthFrom(items, smileys, font, width, 0);
    }

    /** Whether the items from character offset start on (a smiley counts as one) are wider than width. */
    public static boolean exceedsWidthFrom(Vector items, ImageStrip smileys, Font font, int width, int start) {
        int total = 0;
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof Integer) {
                if (start > 0) {
                    start--;
                } else {
                    total += itemWidth(item, smileys, font);
                }
            } else {
                String text = item.toString();
                if (start >= text.length()) {
                    start -= text.length();
                    continue;
                }
                total += font.substringWidth(text, start, text.length() - start);
                start = 0;
            }
        }
        return total > width;
    }

    /** Draws the items on one line; anchor 8 (RIGHT) puts the line's end at x, else its start. */
    public static void drawItems(Graphics g, Vector items, ImageStrip smileys, int x, int y, int anchor) {
        Font font = g.getFont();
        if ((anchor & Graphics.RIGHT) != 0) {
            for (int i = 0; i < items.size(); i++) {
                x -= itemWidth(items.elementAt(i), smileys, font);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            Object item = items.elementAt(i);
            if (item instanceof Integer) {
                if (smileys != null) {
                    int dy = (font.getHeight() - smileys.getFrameHeight()) / 2;
                    smileys.drawFrame(g, x, y + dy, ((Integer) item).intValue());
                }
            } else {
                g.drawString(item.toString(), x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += itemWidth(item, smileys, font);
        }
    }
}
