/*
 * Draws one row of a file list: an icon or a loaded picture at the left, the entry's name on the
 * first text line and its formatted size right-aligned below it. Loaded pictures come from an
 * image cache shared by all rows, keyed by path and filled by reading the file on a miss. While
 * painting a file row with pictures enabled and no path known yet, the row asks Settings for a 24
 * by 24 image and marks imagePath as "REQUESTED". The answer arrives through onText, which stores
 * the path and refreshes the screen so the next paint loads the picture.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ListItemView extends Item implements ChatListener {

	public FileEntry item;

	private int color;

	public int width;
	public int height;
	
	/**
	 * Keys are kept in usageOrder with the most recently used first, and every key in images is
	 * also in usageOrder, so the last element is always the one to evict.
	 */
	private static final class ImageCache {

		private Hashtable images;
		private Vector usageOrder;
		private int capacity = 25;

		{
			images = new Hashtable(capacity);
			usageOrder = new Vector(capacity);
		}

		public final synchronized void put(String key, Image value) {
			Hashtable images = this.images;
			if (!images.containsKey(key)) {
				// Eviction happens only when a new key arrives at capacity, so the cache never
				// holds more than 25 images; replacing an existing key just moves it to the front.
				if (images.size() == capacity) {
					evictOldest();
				}
				images.put(key, value);
				usageOrder.insertElementAt(key, 0);
			} else {
				images.put(key, value);
				touch(key);
			}
		}

		public final synchronized Image get(String key) {
			Image res = (Image)images.get(key);
			if (res != null) {
				// A hit moves the key to the front, so reading also changes the eviction order.
				touch(key);
			}
			return res;
		}

		private void evictOldest() {
			String key = (String)usageOrder.lastElement();
			usageOrder.removeElement(key);
			images.remove(key);
		}

		private void touch(String key) {
			usageOrder.removeElement(key);
			usageOrder.insertElementAt(key, 0);
		}
		
	}
	
	private static ImageCache imageCache = new ImageCache();
	
	/**
	 * Path of the item's image; "REQUESTED" while a request is pending
	 */
	private String imagePath = null;
	
	public final void onText(String text) {
		if (text == null) {
			return;
		}
		imagePath = text;
		// Copying the path onto the entry lets a later view of the same entry pick it up in its
		// constructor without asking again.
		item.imagePath = imagePath;
		if (screen != null) {
			screen.refresh();
		}
	}
	
	public final void onIndex(int index) {}

	public ListItemView(FileEntry item, boolean isMp3, ItemListScreen list) {
		showImage = (item.hasImage && isMp3);
		screen = list;
		this.item = item;
		this.color = ItemListScreen.colorBackground;
		Image icon = null;
		if ((icon = loadIcon(item)) != null) {
			// The row is at least two text lines plus 2 pixels tall, and a taller icon wins; with
			// a 12-pixel font and a 32-pixel icon the height is 34.
			this.height = Math.max(getFont().getHeight() * 2, icon.getHeight()) + 2;
		} else {
			this.height = (getFont().getHeight() * 2) + 2;
		}
		if ((!item.isDirectory) && showImage) {
			if (item.imagePath != null) {
				onText(item.imagePath);
			}
		}
	}

	private Image loadIcon(FileEntry item) {
		int icon = 0;

		// An empty path or the "REQUESTED" marker skips file loading and falls through to a
		// built-in icon.
		if ((!item.isDirectory) && showImage && ((imagePath != null) &&
			(imagePath.length() > 0) && 
			(imagePath.compareTo("REQUESTED") != 0))) {
			try {
				Image res = null;
				if ((res = imageCache.get(imagePath)) != null) {
					return res;
				}
				byte[] raw = null;
				// Any failure to read or decode the file is caught, and the built-in icon is used
				// instead.
				res = Image.createImage(raw = Misc.readFileBytes(imagePath), 0, raw.length);
				imageCache.put(imagePath, res);
				return res;
			} catch (Exception e) {}
		}
		// fall back to a built-in icon
		if (!showImage) {
			icon = 8102;
		} else {
			if (item.isDirectory) {
				icon = 8100;
			} else {
				icon = 8101;
			}
		}
		return Misc.getIcon(icon);
	}
	
	public final int getPreferredHeight() {
		return this.height;
	}

	public final int getWidth() {
		return this.width;
	}

	public final int getHeight4() {
		return this.height;
	}

	public final int getPreferredWidth() {
		return this.width;
	}

	public final void setSelected(boolean b) {}

	public final void paint(Graphics g, boolean isSelected, boolean isPressed) {
		if (this.width == 0) {
			// The width is taken from the first paint's clip and then kept.
			this.width = g.getClipWidth();
		}
		int w = this.width;
		int h = this.height;

		int itemNormalColorShadow = ItemListScreen.colorSeparator;
		int itemNormalColorFill = ItemListScreen.colorScrollFill;
		int itemDownColorShadow = ItemListScreen.colorDivider;
		int itemDownColorFill = ItemListScreen.colorHint;
		int colorShadow = itemNormalColorShadow;
		int colorFill = itemNormalColorFill;

		if (isPressed) {
			colorShadow = itemDownColorShadow;
			colorFill = itemDownColorFill;
		}

		if (isSelected) {
			if (ItemListScreen.isFlagInverted()) {
				g.setColor(colorShadow);
				g.fillRect(0, 0, w, h);
				g.setColor(colorFill);
				g.fillRect(1, 1, w - 1 - 1, h - 1 - 1);
			} else {
				int x2 = w - 1;
				int y2 = h - 1;
				// When the row is not pressed, the fill is drawn at (0,0) over a shadow at (1,1);
				// pressing swaps the two offsets.
				if (!isPressed) {
					g.setColor(colorShadow);
					g.fillRect(1, 1, x2, y2);
					g.setColor(colorFill);
					g.fillRect(0, 0, x2, y2);
				} else {
					g.setColor(colorShadow);
					g.fillRect(0, 0, x2, y2);
					g.setColor(colorFill);
					g.fillRect(1, 1, x2, y2);
				}
			}
			g.setColor(ItemListScreen.colorAccent);
		} else {
			g.setColor(this.color);
		}

		Image icon = null;
		int iconWidth = 0;
		if ((icon = loadIcon(item)) != null) {
			// The height is recomputed on each paint because the icon can change from built-in to
			// a loaded picture once onText has supplied a path.
			this.height = Math.max(getFont().getHeight() * 2, icon.getHeight()) + 2;
			g.drawImage(icon, 1, 1, Graphics.LEFT | Graphics.TOP);
			iconWidth = icon.getWidth();
		}
		int iconTextWidth = iconWidth + 1;

		Font font = getFont();
		g.setFont(font);

		// name
		g.drawString(item.name, iconTextWidth, 0, Graphics.LEFT | Graphics.TOP);

		// size
		if (item.size != -1L) {
			g.drawString(
				Misc.formatFileSize(item.size),
				w - 1, font.getHeight(),
				Graphics.RIGHT | Graphics.TOP);
		}

		// ask once for the item's image; the answer arrives through onText
		if ((!item.isDirectory) && showImage && Misc.isEmpty(imagePath) &&
			(Settings.getInstance() != null)) {
			Settings.getInstance().requestImage(
				item.path, 24, 
				24, 0, 
				this,
				1);
			// The marker stops loadIcon from trying to read the path until onText replaces it with
			// the real one.
			imagePath = "REQUESTED";
		}
	}

	private static Font getFont() {
		return Misc.getSmallProportionalFontB();
	}

}
