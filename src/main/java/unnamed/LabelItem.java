/*
 * Draws a one-line notification label with an optional icon, border and left and right arrows.
 * create fixes the size, setLabel and setImageId change the content, and paintItem lays everything
 * out from the clip width and the owner's inner view width, caching the elided text in fittedLabel
 * between paints.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * &quot;Item&quot; used to display small notification
 * labels.
 *
 */
public final class LabelItem
        extends FormItem
{

  private String label2;
  private String fittedLabel = null;
  private short imageId;
  private int width2, height2;
  private boolean showArrows;
  /** highlighted arrow: 1 left, 2 right, otherwise none */
  public static int arrowState = 0;

  protected LabelItem()
  {
  }

  public final void paintItem(Graphics g, boolean highlight, boolean dragStart)
  {
    int width = g.getClipWidth();

    Image icon = null;
    int iconWidth = 0, iconHeight = 0;
    int iconOffset = 0;

    int textLabelSize = 4;
    if (imageId >= 0 && (icon = ChatTextUtil.getIcon(imageId)) != null)
    {
      iconWidth = icon.getWidth();
      iconHeight = icon.getHeight();
    }

    // elide text
    if (fittedLabel == null)
    {
      // Recomputed only after setLabel clears the cache; the width budget is the clip width less
      // the icon width and 18 more pixels.
      fittedLabel = MenuScreen.truncateText(ChatTextUtil.getSystemFont(), label2, width - iconWidth - 10 - 8);
    }
    int l = ChatTextUtil.getSystemFont().stringWidth(fittedLabel);

    boolean modeTwo = Config.isModeTwo();

    // draw background
    if (modeTwo)
    {
      if (highlight)
      {
        g.setColor(MenuScreen.highlightColor);
      } else
      {
        g.setColor(0xd1d1d1);
      }
    } else
    {
      if (highlight)
      {
        g.setColor(MenuScreen.highlightColor);
      } else
      {
        g.setColor(0xe0e0e0);
      }
    }
    // A focusable label fills its background only when highlighted but always gets a black outline
    // inset two pixels; any other label fills its whole width2 by height2 area.
    if (focusable)
    {
      if (highlight)
      {
        g.fillRect(2, 0, width - 4 - 1, height2 - 1);
      }

      // draw outline
      g.setColor(0x0);
      g.drawRect(2, 0, width - 4 - 1, height2 - 1);
    } else
    {
      g.fillRect(0, 0, width2, height2);
    }

    int inset = 0;
    if (showArrows &&
        Config.countUnsetNetworks() > 1 &&
        ImMidlet.instance.chatScreen.loaded)
    {
      // room taken by each arrow
      inset = 7;

      // right arrow sits at the right edge of the view
      int arrowX = owner.getInnerViewWidth() - inset;
      int arrowY = 0;
      arrowY = (height2 - 8) / 2;

      // left arrow
      if (arrowState == 1)
      {
        g.setColor(0xffffff);
      } else
      {
        g.setColor(0x0);
      }
      for (int i = 0; i < 5; i++)
      {
        // Column i+2 spans arrowY+4-i to arrowY+5+i, growing from 2 to 10 pixels tall, so the
        // arrow points left.
        g.drawLine(i + 2, arrowY + 5 - (i + 1), i + 2, arrowY + 5 + i);
      }

      // right arrow
      if (arrowState == 2)
      {
        g.setColor(0xffffff);
      } else g.setColor(0x0);

      for (int i = 0; i < 5; i++)
      {
        // Column arrowX+i spans arrowY+i to arrowY+9-i, shrinking from 10 to 2 pixels tall, so the
        // arrow points right.
        g.drawLine(arrowX + 5 - (5 - i), arrowY + 5 - (5 - i), arrowX + 5 - (5 - i), arrowY + 5 + (5 - i) - 1);
      }
    }

    if (icon != null)
    {
      // compute vertical offset for small labels
      int offset = ((height2 - iconHeight) / 2);
      // Adding the remainder rounds the centring up: height2 15 and icon height 12 give 1 + 1 = 2.
      offset += (height2 - iconHeight) % 2;

      // Centres icon and text between the arrow insets: inner width 100, inset 7, icon 12 and text
      // 40 give (100 - 14 - 12 - 40 - 4) / 2 = 15, so x = 9 + 15 = 24.
      int horizontalOffset = (owner.getInnerViewWidth() - (inset * 2) - iconWidth - l - textLabelSize) / 2;

      int x = (inset + 2) + horizontalOffset;

      if (focusable)
      {
        x += 2;
      }

      // draw item icon
      g.drawImage(icon, x, offset, Graphics.LEFT | Graphics.TOP);

      // text starts behind the icon
      iconOffset += (x + iconWidth + 2);
    }

    if (label2 == null) label2 = "";

    // selected?
    if (highlight && !modeTwo)
    {
      g.setColor(MenuScreen.focusTextColor);
    } else
    {
      g.setColor(MenuScreen.textColor);
    }

    // draw item text
    int textVerticalOffset = (height2 - ChatTextUtil.getSystemFont().getHeight()) / 2;
    textVerticalOffset += (height2 - ChatTextUtil.getSystemFont().getHeight()) % 2;

    g.setFont(ChatTextUtil.getSystemFont());
    // Without an icon iconOffset stays 0, so the text starts at the left edge instead of being
    // centred.
    g.drawString(fittedLabel, iconOffset, textVerticalOffset, Graphics.LEFT | Graphics.TOP);
  }

  public final void toggleItem(boolean o)
  {
  }

  public final int getMinWidth()
  {
    return width2;
  }

  public final int getMinHeight()
  {
    return height2;
  }

  public final int getPreferredHeight()
  {
    return height2;
  }

  public static LabelItem create(MenuScreen parent, String text, short icon, int width, boolean focus, boolean arrows)
  {
    LabelItem item = new LabelItem();

    // copy references
    item.imageId = icon;
    item.label2 = text;
    item.width2 = width;

    Image image = icon >= 0 ? ChatTextUtil.getIcon(icon) : null;
    int imageHeight = image != null ? image.getHeight() : 0;
    // At least the font height plus 4; a missing icon counts as zero height.
    item.height2 = Math.max(ChatTextUtil.getSystemFont().getHeight() + 4, imageHeight);
    item.owner = parent;
    item.focusable = focus;
    item.showArrows = arrows;

    // arrowState is static, so creating any label clears the arrow highlight for every label.
    arrowState = 0;

    if (focus)
    {
      // Font height 12 and icon height 20 give max(16, 20) = 20, which a focusable label raises to
      // 22.
      item.height2 = Math.max(item.height2, imageHeight + 2);
    }

    return item;
  }

  public final void setLabel(String s, boolean doNotElide)
  {
    label2 = s;

    // accept already truncated strings
    if (doNotElide)
    {
      // Passing true draws s as given without elision; false drops the cache so the next paint
      // elides label2 again.
      fittedLabel = s;
    } else
    {
      fittedLabel = null;
    }
  }

  public final void setImageId(short imageIndex)
  {
    imageId = imageIndex;
  }
}
