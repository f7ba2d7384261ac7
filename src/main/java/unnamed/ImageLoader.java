/*
 * Declares a callback that returns an Image for a string key.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public interface ImageLoader
{
	public Image loadImage(final String key);
}
