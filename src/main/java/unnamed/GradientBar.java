/*
 * Fills a rectangle with a vertical colour gradient, one horizontal line per pixel row, and can
 * draw a border on it. The per-row colours are computed into colors and reused while the height
 * stays the same. drawCached also renders into an offscreen Image once and copies that image until
 * setBorder, setColors, reset or invalidate sets cache to null. Only drawCached and invalidate
 * take the lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GradientBar {
    private int[] colors;

    private int startColor;
    private int endColor;
    private int borderColor;

    /**
     * Style 5 draws all four edges.
     */
    private byte borderStyle = 5;
    private boolean drawBorder;
    /**
     * Share of the height, in percent, taken away from the gradient rows; rows past the shortened
     * gradient are filled with endColor. The public constructor passes 50.
     */
    private int shrinkPercent;
    private int cachedHeight;
    private Image cache;

    private Object lock = new Object();
    
    public GradientBar(int startColor, int endColor, boolean border) {
        this(startColor, endColor, border, 50);
    }

    private GradientBar(int startColor, int endColor, boolean border, int shrink) {
        this.startColor = startColor;
        this.endColor = endColor;
        drawBorder = border;

        // Values outside 0–100 become 0, which leaves the full height for the gradient.
        if (shrink <= 100 && shrink >= 0) {
            this.shrinkPercent = shrink;
        } else {
            this.shrinkPercent = 0;
        }
        cachedHeight = 0;
    }

    public final void setBorder(boolean draw, int style, int color) {
        // Only the cached image is dropped; the colors array is rebuilt only when the height
        // changes.
        cache = null;
        drawBorder = draw;
        borderColor = color;
        borderStyle = (byte) style;
    }

    public final void reset() {
        cache = null;
    }

    public final void setColors(int fromColor, int toColor) {
        startColor = fromColor;
        endColor = toColor;
        cache = null;
    }

    private void drawGradient(int x, int y, int width, int height, Graphics g) {
        // Equal colours skip the row-by-row work and fill the rectangle in one call.
        if (startColor == endColor) {
            g.setColor(startColor);
            g.fillRect(x, y, width, height);
        } else {
            // Determine number of color changes needed
            if (cachedHeight == 0 || height != cachedHeight) {
                if (drawBorder) {
                    cachedHeight = height - 1;
                } else {
                    cachedHeight = height;
                }
                if (shrinkPercent != 0) {
                    // For example, height 41 with a border gives 40, and 50 percent shrink leaves
                    // 40 - 20 = 20 gradient rows; rows 20 to 40 then get endColor.
                    cachedHeight -= cachedHeight * shrinkPercent / 100;
                }
                if (startColor == endColor) {
                    cachedHeight = 1;
                }

                // Calculate array of incremental colors for gradation
                int COLOR_PRECISION = 8;
                int cc = Math.max(1, cachedHeight);
                int sb = startColor & 0xFF;
                int sg = (startColor >> 8) & 0xFF;
                int sr = (startColor >> 16) & 0xFF;
                // Alpha is taken with an arithmetic shift, so it is 0 for plain 0xRRGGBB colours.
                int sa = startColor >> 24;
                int eb = endColor & 0xFF;
                int eg = (endColor >> 8) & 0xFF;
                int er = (endColor >> 16) & 0xFF;
                int ea = endColor >> 24;

                int stepB = ((eb - sb) << COLOR_PRECISION) / cc;
                int stepG = ((eg - sg) << COLOR_PRECISION) / cc;
                int stepR = ((er - sr) << COLOR_PRECISION) / cc;
                int stepA = ((ea - sa) << COLOR_PRECISION) / cc;

                int rb = sb << COLOR_PRECISION;
                int rg = sg << COLOR_PRECISION;
                int rr = sr << COLOR_PRECISION;
                int ra = sa << COLOR_PRECISION;

                int cell = 0;
                colors = new int[cc];
                // The first and last entries are the exact end colours, and the loop fills the
                // entries between them. With cc of 1, the single entry ends up as endColor.
                colors[cell++] = startColor;
                colors[cc - 1] = endColor;
                while (cell < cc - 1) {
                    rb += stepB;
                    rg += stepG;
                    rr += stepR;
                    ra += stepA;
                    // Each shift and mask takes the integer part of a fixed-point component and
                    // puts it in its byte: alpha in bits 24–31, red in 16–23, green in 8–15 (where
                    // rg already holds it), and blue after shifting off the 8 fraction bits.
                    colors[cell++] = ((ra << 16) & 0xFF000000) | ((rr << 8) & 0xFF0000)
                            | (rg & 0xFF00) | (rb >>> COLOR_PRECISION);
                }
            }

            // Rows past the computed colours use endColor.
            for (int i = 0; i < height; i++) {
                int fillColor = endColor;
                if (i < colors.length) {
                    fillColor = colors[i];
                }
                g.setColor(fillColor);
                // Each line runs from x to x + width, which covers width + 1 pixels.
                g.drawLine(x, y + i, x + width, y + i);
            }
        }

        // The border is drawn after the fill, so it lies on top of the gradient.
        if (drawBorder) {
            this.drawLines(g, borderColor, borderStyle, y, x, width, height);
        }
    }

    /**
     * Draw the border edges selected by the style code.
     */
    private void drawLines(Graphics g, int color, int style, int y, int x, int width, int height) {
        // Each style code selects a fixed set of edges; any code not listed draws nothing.
        g.setColor(color);
        
        switch (style) {
	        case 1:
	            // top
	            g.drawLine(x, y, x + width, y);
	        break;
	        
	        case 2:
	            // bottom
	            g.drawLine(x, y + height, x + width, y + height);
	        break;
	        
	        case 3:
	            // top, left
	            g.drawLine(x, y, x + width, y);
	            g.drawLine(x, y, x, y + height);
	        break;
	        
	        case 4:
	            // bottom, right
	            g.drawLine(x, y + height, x + width, y + height);
	            g.drawLine(x + width, y, x + width, y + height);
	        break;
	        
	        case 5:
	            // draw top line, left line, bottom-right lines
	            g.drawLine(x, y, x + width, y);
	            g.drawLine(x, y, x, y + height);
	            
	            g.drawLine(x, y + height, x + width, y + height);
	            g.drawLine(x + width, y, x + width, y + height);
	        break;
	        
	        case 6:
	            // left
	            g.drawLine(x, y, x, y + height);
	        break;
	        
	        case 7:
	            // right
	            g.drawLine(x + width, y, x + width, y + height);
	        break;
	        
	        case 8:
	            // top, left, right
	            g.drawLine(x, y, x + width, y);
	            g.drawLine(x, y, x, y + height);
	            g.drawLine(x + width, y, x + width, y + height);
	        break;
        }
    }

    /**
     * Use the GradientBar to draw cached and buffered content.
     */
    public final void drawCached(int x, int y, int width, int height, Graphics g) {
        // Returns early because Image.createImage rejects a width or height that is not positive.
        if (width <= 0 || height <= 0)
            return;
        
        synchronized (lock) {
            // The image is built at the size of the call that creates it. Later calls with another
            // size still reuse it until something clears the cache.
            if (cache == null) {
                cache = Image.createImage(width, height);
                drawGradient(0, 0, width, height, cache.getGraphics());
            }
            g.drawImage(cache, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draw directly to graphics context.
     */
    public final void draw(int x, int y, int width, int height, Graphics g, boolean flush) {
        // Recomputes and draws straight to g on each call, without the offscreen image or the
        // lock.
        drawGradient(x, y, width, height, g);
    }
    
    /**
     * Invalidate back buffer image.
     */
    public final void invalidate() {
        synchronized (lock) {
            cache = null;
        }
    }
}
