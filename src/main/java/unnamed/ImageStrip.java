package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into equal frames laid side by side (emoticons, icons): frame i is drawn by
 * clipping. Each frame takes its width plus the padding when laid out in text.
 */
public final class ImageStrip {
    private final Image image;
    private final int frameWidth;
    private final int frameHeight;
    private final int padding;
    private final int columns;

    public ImageStrip(Image image, int frameWidth, int frameHeight, int padding) {
        this.image = image;
        this.frameWidth = frameWidth > 0 ? frameWidth : image.getHeight();
        this.frameHeight = frameHeight > 0 ? frameHeight : image.getHeight();
        this.padding = padding;
        int n = image.getWidth() / this.frameWidth;
        this.columns = n > 0 ? n : 1;
    }

    /** Width a frame takes in a line of text. */
    public final int getFrameWidth() {
        return frameWidth + padding;
    }

    public final int getFrameHeight() {
        return frameHeight;
    }

    /** Draws frame index with its top left corner at x + padding / 2, y; the clip is kept. */
    public final void drawFrame(Graphics g, int x, int y, int index) {
        int column = index % columns;
        int row = index / columns;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        x += padding / 2;
        g.clipRect(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - column * frameWidth, y - row * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
