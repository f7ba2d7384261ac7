/*
 * Supplies small system fonts through Font.getFont; only the bold font is public, and the static
 * block fetches the plain and proportional fonts once as the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class FontStyles {

    static {
        // Unused font tables and a width probe.
        final int[] faces = new int[] { 34, 34, 34, 43, 0, 0, 0 };
        final int[] styles = new int[] { 65542, 8, 10, 196614, 1, 1, 1 };
        final int[] sizes = new int[] { 350, 500, 500, 196608500, 500, 500, 500 };
        final int[] decorations = new int[] { 0, 0, 0, 0, 0, 0, 0 };
        plainFont();
        final char[] separators = new char[] { ' ', '\n' };
        proportionalFont().stringWidth(" ");
    }

    private static Font plainFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Each call asks Font.getFont again; nothing here keeps the result.
     */
    public static Font boldFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }

    private static Font proportionalFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

}
