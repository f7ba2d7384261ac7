package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem
        extends FormItem
{

  protected StringBuffer text;
  protected int color = MenuScreen.textColor;
  protected int indent = 0;

  protected Font font = MenuScreen.defaultFont;
  protected boolean underlined = false;

  protected TextItem(String s, boolean visible, boolean draw)
  {
    // A null s throws here, since a StringBuffer cannot be built from null.
    text = new StringBuffer(s);

    // default behaviour
    focusable = true;
    active = false;
    kind = 0;
    pressed = false;
    // visible controls whether highlight is drawn in paintItem; the highlighted flag is stored
    // separately.
    highlighted = draw;
    this.visible = visible;
  }

  protected final void paintItem(Graphics g, boolean highlight, boolean transition)
  {
    if (text.length() > 0)
    {
      int x = 0;
      // Only layout 1 is indented; any other layout draws at x = 0.
      if (layout == 1)
      {
        x = MenuScreen.spacing + indent;
      }

      if (visible)
      {
        // highlight?
        if (highlight)
        {
          g.setColor(MenuScreen.highlightBackgroundColor);
          // The highlight box extends one pixel around the text width, starting at y=2 to match
          // the text baseline offset and ending on the last row of getMinHeight.
          g.fillRect(x - 1, 2, getMinWidth() + 2, font.getHeight());
          g.setColor(MenuScreen.highlightTextColor);
        } else
        {
          g.setColor(color);
        }
      } else
      {
        g.setColor(color);
      }

      g.setFont(font);
      g.drawString(text.toString(), x, 2, Graphics.LEFT | Graphics.TOP);

      // underline?
      if (underlined)
      {
        int xpos = x;
        // The underline sits on the last row within the font height plus the extra 2 in
        // getMinHeight.
        int y = 1 + font.getHeight();
        int width = getMinWidth();
        g.drawLine(xpos, y, xpos + width, y);
      }
    }
  }

  protected final Command[] getCommands()
  {
    return null;
  }

  protected final boolean handleCommand(Command c)
  {
    return false;
  }

  protected final void toggleItem(boolean o)
  {
  }

  protected final int getMinWidth()
  {
    return font.stringWidth(text.toString());
  }

  protected final int getMinHeight()
  {
    return font.getHeight() + 2;
  }

  protected final int getPreferredHeight()
  {
    return font.getHeight() + 2;
  }

  public final String getText()
  {
    return text.toString();
  }
}
