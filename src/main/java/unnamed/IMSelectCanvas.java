/*
 * Shows a full-screen picker with a centered logo, title and hint text, and a row of three slots,
 * one of them framed. Each key press updates selectedIndex and then repaints. paint draws
 * everything relative to the logo's top-left corner. On its first call it caches the strings and
 * starts the shared app object as a thread. Before the navigation mapping runs, every raw key code
 * also goes to handleKey. That method collects a digit sequence and can delete five record stores.
 * Key code 999 briefly sets the index to 3 around a select dispatch, and the next paint puts the
 * saved slot back.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class IMSelectCanvas extends Canvas
{
    /**
     * Static, so each new canvas replaces the instance that the key handlers and the background
     * thread started in paint use.
     */
    private static IM app;
    private Image logo;
    /**
     * Starts at -1 before any navigation key. Values 0 to 2 pick a slot, and 3 is set only around
     * the select dispatch for key code 999.
     */
    public int selectedIndex = -1;
    /**
     * Holds the slot that was current when key code 999 replaced selectedIndex with 3, so paint
     * can restore it.
     */
    private int savedIndex = -1;
    /**
     * Only '3' and '9' presses are appended; '7' empties it, and other keys leave it unchanged.
     */
    private String keyBuffer = "";
    private final int itemStartX;
    private static int marginX = 3;
    private static int itemY = 63;
    private static int itemSpacing = 2;
    private static int spacingY = 4;
    private static int itemWidth = 39;
    private static int itemHeight = 39;
    private static int logoHeight = 96;
    private static int titleY = 46;
    private static int hintY = 111;
    private static int arrowX = 33;
    private static int arrowOffset = 53;
    private static int arrowY = 132;
    private static int arrowWidth = 8;
    private static int highlightR = 255;
    private static int highlightG = 255;
    private static int highlightB = 255;
    private static int textR = 0;
    private static int textG = 0;
    private static int textB = 0;
    private static String[] networkNames = new String[]{
        "AOL INSTANT MESSENGER", "YAHOO! MESSENGER", "ICQ", "MSN MESSENGER", "FUTURE IM"
    };
    private String subtitleText;
    private String leftHint;
    private String bottomLabel;
    private String rightHint;
    private String titleText;

    public IMSelectCanvas(IM _app, boolean _specific) throws IOException
    {
        IMSelectCanvas.app = _app;
        setFullScreenMode(true);
        this.logo = Config.loadIcon((short) 4096);
        // With the constants below this is 3*2 + 39*3 + 2*2 = 127: three 39-pixel slots with
        // 2-pixel gaps and a 3-pixel margin on each side.
        this.itemStartX = marginX * 2 + itemWidth * 3 + itemSpacing * 2;
    }

    public void paint(Graphics G)
    {
        G.setColor(0, 0, 0);
        G.fillRect(0, 0, getWidth(), getHeight());
        // Moves the origin to the top-left of the centered logo, so every later coordinate,
        // including the layout constants, is relative to the logo rather than the screen.
        G.translate((getWidth() - this.logo.getWidth()) / 2, (getHeight() - this.logo.getHeight()) / 2);
        G.drawImage(this.logo, 0, 0, 20);
        // textY is the logo's bottom edge; the hints and label below use bottom anchors so they
        // rest on that edge.
        int textY = this.logo.getHeight();
        int midX = this.logo.getWidth();
        int centerX = midX / 2;
        G.setColor(highlightR, highlightG, highlightB);
        // System face, plain style, small size.
        Font f = Font.getFont(0, 0, 8);
        G.setFont(f);
        // Index 3 lasts only through the select dispatch in keyPressed; the first repaint
        // afterwards restores the slot saved there.
        if (this.selectedIndex == 3)
        {
            this.selectedIndex = this.savedIndex;
        }
        // The strings are fetched on the first paint and kept in the fields for every later
        // repaint.
        if (this.titleText == null)
        {
            this.titleText = Strings.get(137);
            this.subtitleText = Strings.get(135);
            this.leftHint = Strings.get(136);
            this.bottomLabel = Strings.get(65);
            this.rightHint = Strings.get(59);
        }
        // Anchor 17 is TOP|HCENTER; the title sits a third of the way down to the subtitle.
        G.drawString(this.titleText, centerX, titleY / 3, 17);
        G.drawString(this.subtitleText, centerX, titleY, 17);
        G.setFont(UiHelper.createBoldFont());
        // Anchor 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 33 is BOTTOM|HCENTER; the centered
        // label sits one pixel lower than the two hints.
        G.drawString(this.leftHint, 2, textY, 36);
        G.drawString(this.rightHint, midX - 2, textY, 40);
        G.setFont(UiHelper.createSmallFont());
        G.drawString(this.bottomLabel, centerX, textY + 1, 33);
        // Each slot step is 41 pixels, so slots 0, 1 and 2 start at x 3, 44 and 85.
        int boxX = marginX + this.selectedIndex * (itemSpacing + itemWidth);
        int boxY = itemY;
        if (this.selectedIndex < 3)
        {
            G.setFont(f);
            // Runs on every repaint with the current slot index, not only when the selection
            // changes.
            Config.playAlert(this.selectedIndex);
            G.drawString(Strings.get(1067), centerX, hintY, 17);
            G.setColor(textR, textG, textB);
            drawBorder(G, boxX, boxY, itemWidth, itemHeight);
        }
        else
        {
            G.setColor(textR, textG, textB);
            G.drawLine(arrowX, arrowY, arrowX + arrowWidth, arrowY);
            G.drawLine(arrowX + arrowOffset, arrowY, arrowX + arrowOffset + arrowWidth, arrowY);
        }
        // The first paint starts IM as a minimum-priority thread. The null check on the shared
        // static keeps later repaints and later canvases from starting another one.
        if (IM.debugThread == null)
        {
            IM.debugThread = new Thread(app);
            IM.debugThread.setPriority(1);
            IM.debugThread.start();
        }
    }

    protected void drawBorder(Graphics _g, int _x, int _y, int _w, int _h)
    {
        // Two passes: i = 0 draws the given rectangle and i = 1 draws one pixel further out on
        // every side, giving a two-pixel border.
        for (int i = 0; i < 2; i++)
        {
            _g.drawRect(_x - i, _y - i, _w + i * 2, _h + i * 2);
        }
    }

    protected void keyPressed(int _keyCode)
    {
        // Number keys have codes equal to the characters '0' to '9', which is what handleKey's
        // cases match; every key reaches it before the mapped switch.
        handleKey((char) _keyCode);
        switch (UiHelper.mapKeyCode(this, _keyCode))
        {
            case 1:
            case 2:
                // Stepping back from 0 wraps to 2.
                this.selectedIndex--;
                this.selectedIndex = this.selectedIndex >= 0 ? this.selectedIndex : 2;
                break;
            case 5:
            case 6:
                this.selectedIndex++;
                // Stepping forward from 2 wraps to 0, so navigation alone never reaches 3.
                this.selectedIndex = this.selectedIndex >= 3 ? 0 : this.selectedIndex;
                break;
            case 8:
            case 997:
                app.commandAction(List.SELECT_COMMAND, null);
                break;
            case 998:
                app.quit();
                break;
            case 999:
                // The saved slot lets paint restore the selection after the app has seen index 3.
                this.savedIndex = this.selectedIndex;
                this.selectedIndex = 3;
                app.commandAction(List.SELECT_COMMAND, null);
        }

        // Repaints after every key, including keys that matched no case.
        repaint();
    }

    // Keys '3' and '9' build a code, '7' resets it; '1' after the right code deletes the record stores.
    private void handleKey(char _c)
    {
        switch (_c)
        {
            case '1':
                // The buffer is not reset here, so pressing '1' again repeats the deletion.
                if (keyBuffer.equals("393939"))
                {
                    // Each store that fails to delete adds 10: the alert shows 0 when all five go,
                    // 20 when two fail and 50 when none can be deleted.
                    int _u = 0;
                    _u += clearRecordStore("CFG");
                    _u += clearRecordStore("HST");
                    _u += clearRecordStore("CHT");
                    _u += clearRecordStore("GRP");
                    _u += clearRecordStore("CNT");
                    // Passing this canvas as the next screen returns the display to it once the
                    // alert is dismissed.
                    Display.getDisplay(app).setCurrent(new Alert("RMS Cleaned (" + _u + ")"), this);
                }
                break;
            case '3':
            case '9':
                keyBuffer += _c;
                break;
            case '7':
                keyBuffer = "";
        }

    }

    protected int clearRecordStore(String _rs)
    {
        int _cc = 0;
        try
        {
            RecordStore.deleteRecordStore(_rs);
        }
        catch (RecordStoreException _err)
        {
            // Any record store error, including a store that does not exist, counts as a failure;
            // a successful delete returns 0.
            _cc += 10;
        }
        return _cc;
    }
}
