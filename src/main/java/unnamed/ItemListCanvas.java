package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling-free screen that stacks up to 20 items (wrapped text, images, percentage gauges,
 * command labels) and draws them vertically centred as one block.
 */
public class ItemListCanvas extends MenuCanvas implements Runnable, CommandListener {

	private static final Font defaultFont = Font.getDefaultFont();
	private static final int lineHeight = defaultFont.getHeight();

	private static final Font commandFont = Font.getDefaultFont();
	private static final int commandFontHeight = commandFont.getHeight();
	private static final int commandBoxHeight = commandFontHeight + 4;
	private static final int commandRowHeight = commandBoxHeight + 4;

	protected Font itemFont;
	private int itemCount;
	private int totalHeight;
	private Object[] items;
	private int[] itemHeights;
	private boolean hasGauge;
	/**
	 * Animation state is static, so every instance shares one flag and one frame counter, and at
	 * most one run() loop is meant to be driving them.
	 */
	private static boolean animating;
	private static int animationFrame;

	public ItemListCanvas(String title) {
		this(title, false);
	}

	public ItemListCanvas(String title, boolean hideImages) {
		super(title);
		if (hideImages) hideImages();
		animating = false;
		itemCount = 0;
		totalHeight = 0;
		items = new Object[20];
		itemHeights = new int[20];
	}

	public int addText(String text) {
		return addTextWithOptions(text, false);
	}

	public int addTextWithOptions(String text, boolean preserveLines) {
		if (preserveLines) {
			return addItem(new String[] { text });
		}
		
		int width = getViewWidth();
		return addItem(UiHelper.wrapText(text, defaultFont, width));
	}

	public int addImage(Image image) {
		return addItem(image);
	}

	public int addGauge(Integer percent) {
		hasGauge = true;
		return addItem(percent);
	}

	public void setGauge(int index, Integer percent) {
		setItem(index, percent);
	}

	/**
	 * The frame always restarts at 0, but a thread is started only on the change from stopped to
	 * running, so repeated calls while running never add threads.
	 */
	public void setAnimating(boolean active) {
		animationFrame = 0;
		boolean wasAnimating = animating;
		animating = active;
		if (!wasAnimating && active) {
			Thread thread = new Thread(this);
			thread.start();
		}
	}

	public static void stopAnimating() {
		animating = false;
	}

	/**
	 * Ends the shared animation once the display shows anything other than an ItemListScreen,
	 * including nothing at all.
	 */
	public static void stopIfNotCurrent(Display display) {
		if (animating) {
			Displayable current = display.getCurrent();
			if (current == null || !(current instanceof ItemListCanvas)) {
				animating = false;
			}
		}
	}

	/**
	 * Capacity is fixed at 20; once full, the item is dropped and -1 is returned.
	 */
	protected int addItem(Object item) {
		int result = -1;
		if (itemCount < 20) {
			result = itemCount;
			items[result] = item;
			itemHeights[result] = measureItem(item);
			totalHeight += itemHeights[result];
			itemCount += 1;
			repaintScreen();
		}
		return result;
	}

	protected void setItem(int index, Object item) {
		// Indexes at or past itemCount are ignored. totalHeight is adjusted by the height
		// difference, so it stays the sum of itemHeights.
		if (index < itemCount) {
			items[index] = item;
			int previousHeight = itemHeights[index];
			itemHeights[index] = measureItem(item);
			totalHeight += itemHeights[index] - previousHeight;
			repaintScreen();
		}
	}

	/**
	 * Height rules: null is 9, each Integer gauge is 5, and text uses one lineHeight per line,
	 * counting embedded newlines. For example, {"a\nb", "c"} is 3 lines. Unknown types count as 0.
	 */
	protected int measureItem(Object item) {
		int itemHeight = 0;
		if (item == null) {
			itemHeight = 9;
		} else if (item instanceof String[]) {
			String[] lines = (String[]) item;
			int lineCount = lines.length;
			for (int l = 0; l < lineCount; l++) {
				String line = lines[l];
				int index = -1;
				do {
					itemHeight += lineHeight;
				} while ((index = line.indexOf('\n', index + 1)) != -1);
			}
		} else if (item instanceof Image) {
			itemHeight = ((Image) item).getHeight();
		} else if (item instanceof Integer) {
			itemHeight = 5;
		} else if (item instanceof Command) {
			itemHeight = commandRowHeight;
		}
		return itemHeight;
	}

	protected void drawContent(Graphics g, int width, int height) {
		int center = width / 2;
		if (animating) {
			Image iconImage = Config.loadIcon(Config.packIcon(4352, animationFrame, 6));
			g.drawImage(iconImage, width - 2, 2, Graphics.TOP | Graphics.RIGHT);
		}
		// Centres the whole block. Content taller than the view gives a negative start, so the top
		// is clipped.
		int y = (height - totalHeight) / 2;
		for (int i = 0; i < itemCount; i++) {
			Object item = items[i];
			if (item instanceof String[]) {
				if (itemFont != null) {
					g.setFont(itemFont);
				} else {
					g.setFont(defaultFont);
				}
				int yy = y;
				String[] lines = (String[]) items[i];
				int lineCount = lines.length;
				for (int l = 0; l < lineCount; l++) {
					String line = lines[l];
					int start = 0;
					boolean done = false;
					while (!done) {
						int index = line.indexOf('\n', start);
						if (index == -1) {
							index = line.length();
							done = true;
						}
						g.drawString(line.substring(start, index), center, yy, Graphics.TOP | Graphics.HCENTER);
						start = index + 1;
						yy += lineHeight;
					}
				}
			} else if (item instanceof Image) {
				g.drawImage((Image) items[i], center, y, Graphics.TOP | Graphics.HCENTER);
			} else if (item instanceof Integer) {
				Integer val = (Integer) items[i];

				int w = width - 10;
				// The bar spans width minus a 5-pixel margin on each side. For example, a width of
				// 110 and 40 percent gives w=100 and a fill of 40.
				int n = val.intValue() * w / 100;
				g.drawRect(5, y, w, 5);
				g.fillRect(5, y, n, 5);
			} else if (item instanceof Command) {
				String label = ((Command) items[i]).getLabel();
				int labelWidth = commandFont.stringWidth(label) + 4;
				int labelHalf = labelWidth / 2;
				// Only the command whose index equals clearBackground() gets a box. The base class
				// returns -1, so nothing is boxed unless a subclass overrides it.
				if (i == clearBackground()) {
					g.setColor(0x0000f0);
					g.drawRoundRect(center - labelHalf, y + 2, labelWidth, commandBoxHeight, 4, 4);
					g.setColor(0x000000);
				}
				g.setFont(commandFont);
				g.drawString(label, center, y + 4, Graphics.TOP | Graphics.HCENTER);
			}
			y += itemHeights[i];
		}
	}

	protected int clearBackground() {
		return -1;
	}

	/**
	 * Advances the icon frame once a second through 0..5 and repaints. The loop ends after the
	 * tick in which the shared flag is found cleared.
	 */
	public void run() {
		while (animating) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			animationFrame += 1;
			if (animationFrame == 6) {
				animationFrame = 0;
			}
			repaintScreen();
		}
	}

	public void commandAction(Command command, Displayable displayable) {
	}

}
