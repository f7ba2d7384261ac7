package unnamed;

/**
 * UI text style parameters.
 */
public final class TextStyle {
    /**
     * Normal-style text font.
     */
    public javax.microedition.lcdui.Font normalFont;
    
    /**
     * Bold-style text font.
     */
    public javax.microedition.lcdui.Font boldFont;

    /**
     * Flag indicating whether text should be underlined.
     */
    public boolean underlined;
    
    /**
     * Line spacing.
     */
    public int lineSpacing;
    
    /**
     * Text ascent above baseline.
     */
    public int ascent;
    
    /**
     * Text descent below baseline.
     */
    public int descent;
}
