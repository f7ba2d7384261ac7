package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.oz.mobile.libraries.application.AppContext;

/**
 * An item of a native Form that draws a conversation's chat content (the conversation's
 * MenuScreen) and passes keys to it while traversal is inside the item. While a message is being
 * sent, a progress line is drawn under the content.
 */
public final class FormCanvasItem extends CustomItem
{
    /** Text of the message that is waiting to be sent; null when none is pending. */
    public static String pendingMessage = null;

    /** True while traversal is inside the item, so that the chat content takes the keys. */
    public boolean traversing = false;

    private final ConversationScreen owner;
    /** A compact item is one text line high; otherwise it leaves room for an input field. */
    private final boolean compact;
    private boolean shown = false;
    private boolean progress = false;
    private String progressText = null;

    public FormCanvasItem(ConversationScreen owner, boolean compact)
    {
        super(null);
        this.owner = owner;
        this.compact = compact;
    }

    public static boolean hasSavedUrl()
    {
        return pendingMessage != null;
    }

    public final int getMinContentWidth()
    {
        return DisplayManager.getWidth();
    }

    /**
     * A full item leaves four text lines of the display for the input field below it and the soft
     * key bar.
     */
    public final int getMinContentHeight()
    {
        int lineHeight = Font.getDefaultFont().getHeight();
        if (compact)
        {
            return lineHeight;
        }
        return DisplayManager.getHeight() - 4 * lineHeight;
    }

    protected final int getPrefContentWidth(int height)
    {
        return getMinContentWidth();
    }

    protected final int getPrefContentHeight(int width)
    {
        return getMinContentHeight();
    }

    public final void refresh()
    {
        repaint();
    }

    public final boolean hasProgress()
    {
        return progress;
    }

    public final void showProgress(boolean show, String text)
    {
        progress = show;
        progressText = text;
        repaint();
    }

    public final boolean isShown()
    {
        return shown;
    }

    protected final void showNotify()
    {
        shown = true;
    }

    protected final void hideNotify()
    {
        shown = false;
    }

    protected final void paint(Graphics g, int w, int h)
    {
        MenuScreen content = owner.chatForm;
        if (content != null)
        {
            // The content paints as on the canvas, setting its own origin and clip; the form's
            // items below this one are painted with the form's.
            int x = g.getTranslateX(), y = g.getTranslateY();
            int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
            content.paint(g);
            g.translate(x - g.getTranslateX(), y - g.getTranslateY());
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        if (progress && progressText != null)
        {
            Font font = Font.getDefaultFont();
            int lineHeight = font.getHeight() + 2;
            g.setClip(0, 0, w, h);
            g.setColor(MenuScreen.titleBackgroundColor);
            g.fillRect(0, h - lineHeight, w, lineHeight);
            g.setColor(MenuScreen.titleColor);
            g.setFont(font);
            g.drawString(progressText, 2, h - 1, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Entering the item starts traversal inside it. Inside, the directions move through the chat
     * content; when up or down cannot move it any further, traversal leaves the item.
     */
    protected final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout)
    {
        // Keys in the chat count as user activity for the idle timer, as on the canvas.
        AppContext.touchActivity();
        if (!traversing)
        {
            traversing = true;
            repaint();
            return true;
        }
        int key;
        switch (dir)
        {
            case Canvas.UP:
                key = -1;
                break;
            case Canvas.DOWN:
                key = -2;
                break;
            case Canvas.LEFT:
                key = -3;
                break;
            case Canvas.RIGHT:
                key = -4;
                break;
            default:
                return true;
        }
        MenuScreen content = owner.chatForm;
        FormItem before = content.getCurrentItem();
        content.onKeyDown(key);
        repaint();
        if (content.getCurrentItem() == before && (dir == Canvas.UP || dir == Canvas.DOWN))
        {
            traversing = false;
            return false;
        }
        return true;
    }

    protected final void traverseOut()
    {
        traversing = false;
        repaint();
    }

    protected final void keyPressed(int keyCode)
    {
        AppContext.touchActivity();
        MenuScreen content = owner.chatForm;
        if (content != null)
        {
            content.onKeyDown(keyCode);
            repaint();
        }
    }
}
