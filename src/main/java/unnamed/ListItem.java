package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One account tile of the account strip (CarouselMenu): the account's id, its network name (the
 * tag), a caption and two icons (a small one shown beside the caption, a large one shown alone),
 * and whether the tile is highlighted because the account has unread chats.
 */
public final class ListItem {
    private final int index;
    private final Object tag;
    private String text;
    private Image[] frames;
    private boolean highlighted;

    public ListItem(int index, Object tag, String text, Image small, Image large) {
        this.index = index;
        this.tag = tag;
        this.text = text;
        setIcons(small, large);
    }

    /** The id of the account the tile stands for. */
    public final int getIndex() {
        return index;
    }

    public final Object getTag() {
        return tag;
    }

    public final String getText() {
        return text;
    }

    /** A missing icon stands in for the other; with neither the tile shows its caption only. */
    public final void setIcons(Image small, Image large) {
        if (small == null && large == null) {
            frames = null;
        } else {
            frames = new Image[] {small != null ? small : large, large != null ? large : small};
        }
    }

    public final Image[] getFrames() {
        return frames;
    }

    public final int getFrameWidth() {
        return frames != null ? frames[0].getWidth() : 0;
    }

    public final int getTextWidth(Font font) {
        return MiscUtil.isEmptyText(text) ? 0 : font.stringWidth(text);
    }

    /** Height of the tallest icon. */
    public final int getMaxHeight() {
        if (frames == null) {
            return 0;
        }
        return Math.max(frames[0].getHeight(), frames[1].getHeight());
    }

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** True while the account has unread chats. */
    public final boolean isSelected() {
        return highlighted;
    }
}
