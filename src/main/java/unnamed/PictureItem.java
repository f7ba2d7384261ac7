/*
 * List item that draws the icon found by imageId and imagePath. Its size is measured once in the
 * constructor and used for the focus border. Key code -5 calls AppController.instance.show, and
 * advance steps imageId upward until it reaches 7002.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PictureItem extends BaseItem
{
  public PictureItem(ItemListScreen owner, int imageId, String imagePath)
  {
    super(owner);

    selectable = true;
    focusable = false;
    interactive = true;

    itemStyle = 8;
    alignment = 1;

    fitToWidth = true;

    this.imageId = imageId;
    this.imagePath = imagePath;

    Image icon = Misc.getIcon(imageId, imagePath);
    if (icon != null) {
      imageWidth = icon.getWidth();
      imageHeight = icon.getHeight();
    }
    else {
      imageHeight = 0;
      imageWidth = 0;
    }
  }

  public final void paint(Graphics g, boolean focused, boolean show)
  {
    Image icon = Misc.getIcon(imageId, imagePath);

    Misc.drawImage(icon, g, 1, 0, 8);

    if (focused) {
      g.setColor(colorFocusBorder);
      // The border sits at the right edge of the clip and uses the constructor's size, even after
      // advance has changed imageId.
      g.drawRect(g.getClipWidth() - imageWidth, 0, imageWidth, imageHeight);
    }
  }

  public final void onHide()
  {
  }

  public final boolean handleKey(int keyCode) {
    if (keyCode == -5)
    {
      AppController.instance.show(null, true);
      return true;
    }
    return false;
  }

  public final boolean advance() {
    if (imageId < 7002) {
      imageId += 1;
      return true;
    }
    return false;
  }
}
