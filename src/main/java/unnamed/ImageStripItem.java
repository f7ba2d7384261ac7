package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Horizontal row of one icon per network; the selected one gets a caption and, when focused, a
 * border and focus colours.
 */
public final class ImageStripItem extends FormItem {

    private Image[] images;
    private String[] captions;
    private boolean[] marked;
    private int[] imageTypes;
    private int count;
    private Font font;
    private String title;
    private String subtitle;
    private int highlightColor;
    private int textColor;
    private int borderWidth;
    public int selectedIndex;
    private int imageWidth;
    private int imageHeight;
    private int freeSpace;
    private int lastIndex;
    private int gap;
    private int startX;
    private int step;

    public ImageStripItem(MenuScreen owner, Font font, int highlightColor, int textColor,
                      int borderWidth) {
        images = null;
        captions = null;
        marked = null;
        imageTypes = null;
        selectedIndex = -1;
        this.owner = owner;
        visible = true;
        this.font = font;
        this.highlightColor = highlightColor;
        this.textColor = textColor;
        // The borderWidth argument is ignored; the border is always 2 px.
        this.borderWidth = 2;
        count = Config.getProviderCount();
        images = new Image[count];
        captions = new String[count];
        marked = new boolean[count];
        imageTypes = new int[count];
        // captions were just allocated, so this check always sees an empty first entry and the
        // setup always runs.
        if (ChatTextUtil.isEmpty(captions[0])) {
            String networkName = Config.getString((short) 0);
            for (int i = 0; i < count; i++) {
                if (Config.isStatusUnset(Config.networkNames[i])) {
                    images[i] = ChatTextUtil.getIcon(8001, Config.networkNames[i]);
                } else {
                    images[i] = ChatTextUtil.getIcon(8000, Config.networkNames[i]);
                }
                if (Config.isAlertEnabled(Config.networkNames[i])) {
                    marked[i] = true;
                }
                // Every icon starts as type 8001 so toggleItem can alternate it with 8002.
                imageTypes[i] = 8001;
                Strings.setArguments(Config.networkNames[i], "im", i + 1, i);
                captions[i] = Strings.get(1094);
            }
            Strings.setArguments(Config.getString((short) 0), "im",
                    Config.getInt((short) 106) + 1, Config.getInt((short) 106));
            // Selection starts on the stored network; its index may be -1, which case -1 below
            // handles.
            selectedIndex = Config.indexOfNetwork(networkName);
        }
        title = Strings.get(96);
        subtitle = Strings.get(94);
        // Sizes come from the first icon, so all icons are assumed to share its size and count
        // must be at least 1.
        imageWidth = images[0].getWidth();
        imageHeight = images[0].getHeight();
        setPressed(true);
        // Starts the 250 ms timer that drives toggleItem blinking.
        setTimeout(250);
    }

    public final void setImage(String networkName) {
        int index = Config.indexOfNetwork(networkName);
        int type = 8000;
        if (Config.isStatusUnset(networkName)) {
            type = 8001;
        }
        // No bounds check: an unknown name gives whatever index indexOfNetwork returns.
        marked[index] = Config.isAlertEnabled(networkName);
        images[index] = ChatTextUtil.getIcon(type, networkName);
    }

    protected final void paintItem(Graphics canvas, boolean focused, boolean active) {
        canvas.setColor(textColor);
        canvas.setFont(font);
        int lineHeight = font.getHeight();
        int viewWidth = canvas.getClipWidth();
        int viewHeight = owner.getViewHeight();
        int centerX = viewWidth / 2;
        int titleY = viewHeight / 8;
        canvas.drawString(subtitle, centerX, titleY, 17);
        int margin = viewWidth / 10;
        int imageY = viewHeight / 2 - imageHeight / 2;
        int lineY = titleY + (imageY - lineHeight * 5 / 4 - titleY) / 2;
        canvas.fillRect(margin, lineY, viewWidth - margin * 2, 2);
        int captionY = viewHeight / 2 - imageHeight / 2;
        captionY += imageHeight + lineHeight * 4 / 5;
        lastIndex = count - 1;
        freeSpace = canvas.getClipWidth() - count * imageWidth;
        // Free width is split into count + 2 gaps, with 1.5 gaps at the left edge; e.g. 240 px
        // wide, 3 icons of 40 px: free 120, step 24, start 36 plus 0 remainder.
        step = freeSpace / (lastIndex + 3);
        startX = 3 * step / 2;
        // Adds half the rounding leftover so the row stays centred.
        startX += (freeSpace - step * (lastIndex + 3)) / 2;
        gap = step;
        int valueY = captionY;
        canvas.drawString(title, centerX, imageY - lineHeight * 5 / 4, 33);
        Font oldFont = canvas.getFont();
        // The bold monospace font is used for captions and restored after the loop.
        font = ChatTextUtil.getMonospaceBoldFont();
        canvas.setFont(font);
        for (int t = 0; t < count; t++) {
            int x = startX + t * (imageWidth + gap);
            int y = imageY;
            canvas.drawImage(images[t], x, y, 20);
            if (selectedIndex == t) {
                canvas.drawString(captions[t], centerX, valueY, 17);
                canvas.setColor(highlightColor);
                if (focused) {
                    int width = imageWidth;
                    int height = imageHeight;
                    int borderStroke = borderWidth;
                    int rectWidth = width;
                    int rectX = x;
                    int rectY = y;
                    Graphics graphics = canvas;
                    int mBorderStroke = borderStroke;
                    // Draws one rectangle per pixel of border, each 1 px further out.
                    for (int i = 1; i <= mBorderStroke; i++) {
                        graphics.drawRect((rectX - i), (rectY - i), ((rectWidth + i) + i) - 1,
                                ((height + i) + i) - 1);
                    }
                    // The selected network picks the focus colour scheme
                    int scheme = selectedIndex;
                    // Accent is reset before each scheme and only scheme 2 turns it back on.
                    MenuScreen.setFocusAccent(false);
                    switch (scheme) {
                        case -1:
                            MenuScreen.focusColor = 3381555;
                            MenuScreen.focusBorderColor = 2000926;
                            break;

                        case 0:
                            MenuScreen.focusColor = 16763955;
                            MenuScreen.focusBorderColor = 14853907;
                            break;

                        case 1:
                            MenuScreen.focusColor = 11329000;
                            MenuScreen.focusBorderColor = 8566719;
                            break;

                        case 2:
                            MenuScreen.focusColor = 16771975;
                            MenuScreen.focusBorderColor = 16427337;
                            MenuScreen.setFocusAccent(true);
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        font = oldFont;
        canvas.setFont(font);
    }

    /**
     * Flips each marked icon between types 8001 and 8002, making alert networks blink; unmarked
     * icons stay as they are.
     */
    protected final void toggleItem(boolean viceVersa) {
        for (int i = 0; i < count; i++) {
            if (marked[i]) {
                if (imageTypes[i] == 8001) {
                    imageTypes[i] = 8002;
                    images[i] = ChatTextUtil.getIcon(8002, Config.networkNames[i]);
                } else {
                    imageTypes[i] = 8001;
                    images[i] = ChatTextUtil.getIcon(8001, Config.networkNames[i]);
                }
                owner.redraw();
            }
        }

    }

    protected final int getMinWidth() {
        return -1;
    }

    protected final int getMinHeight() {
        return imageHeight;
    }

    protected final int getPreferredHeight() {
        return imageHeight;
    }

    protected final boolean handleKey(int keyCode) {
        switch (keyCode) {
            case -4:
            case -2:
                // Down or right moves forward and wraps to 0 at the end; up or left moves back and
                // wraps to the last one.
                selectedIndex = (selectedIndex + 1 < count) ? (selectedIndex + 1) : 0;
                break;
            case -3:
            case -1:
                selectedIndex = (selectedIndex - 1 >= 0) ? (selectedIndex - 1) : (count - 1);
                break;
            default:
                return false;
        }
        owner.redraw();
        return true;
    }

}
