/*
 * Base for items on a list screen: each item draws itself once into an off-screen image and then
 * copies that image to the requested position on later paints. The cache is rebuilt when it is
 * null or when a setter has set the dirty flag; rebuilding calls the subclass's updateLayout to
 * fix width and height, fills the owner's background, then calls paintContent, which subclasses
 * implement using drawLabel or drawStyledText. Text may be a raw string or a key resolved through
 * resolveText with optional placeholders. The owner is cast to ChatForm when painting, so it must
 * be one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenItem
{
	private boolean wrapText;
	public Vector lines;
	public boolean visible;
	private ItemStateListener listener;
	private short styleIndex;
	private static boolean blinkState;	/* Принудительно через метод toggleBlink()*/
	protected int width, height, type;
	protected boolean highlighted, selectable;
	boolean hasSidebar;
	protected String text;
	protected Image icon;
	protected int align;
	protected Font font;
	private Font smallFont;
	private boolean scrollable, running;
	/**
	 * scrollOffset is the marquee's horizontal shift in pixels; scrollPause counts paints spent
	 * pausing, and 0 means the text is moving.
	 */
	private int scrollOffset, scrollPause;
	protected int lineHeight;	
	protected ItemListScreen owner;
	private boolean checked;
	private int reservedWidth;
	protected Vector rows;
	protected Vector cellRows;
	protected boolean hasCellRows;
	protected ImageStrip cellRenderer;
	protected int textKey;
	private String[][] placeholders;
	public boolean localizable;
	protected boolean dirty;
	private Image cachedImage;
	private int lastX, lastY;

	/**
	 * styleIndex -1 and textKey -1 mean no style and no localized key; scrollPause starts at 1 so
	 * the marquee opens with a pause.
	 */
	ScreenItem(int type)
	{
		this.wrapText = false;
		this.highlighted = false;
		this.align = 4;
		this.font = AppConstants2.boldSmallFont;
		this.smallFont = AppConstants2.plainSmallFont;
		this.selectable = true;
		this.visible = true;
		this.styleIndex = -1;
		this.scrollable = true;
		this.running = true;
		this.type = type;
		this.scrollOffset = 0;
		this.scrollPause = 1;
		this.hasSidebar = false;
		this.rows = null;
		this.cellRows = null;
		this.hasCellRows = false;
		this.cellRenderer = null;
		this.textKey = -1;
		this.placeholders = null;
		this.localizable = true;
		this.dirty = false;
		this.cachedImage = null;
		lastX = 0;
		lastY = 0;
	}
	
	/**
	 * Subclasses must set width and height here; paint skips drawing when either is zero or
	 * negative.
	 */
	protected abstract void updateLayout();
	
	public final int getLastX() {
		return lastX;
	}

	public final int getLastY() {
		return lastY;
	}

	public void paint(Graphics g, int x, int y) {
		// Recorded before anything else, so getLastX and getLastY hold the position even when
		// nothing is drawn.
		lastX = x; lastY = y;
		if(dirty) {
			cachedImage = null;
			dirty = false;
		}
		if(cachedImage == null) {
			// A ListBox receives the paint position before its layout is recomputed.
			if(this instanceof ListBox) {
				((ListBox)this).setPosition(x, y);
			}
			updateLayout();
			// An empty size leaves the cache null, so the next paint tries the layout again.
			if(width <= 0 || height <= 0) {
				return;
			}
			// The image spans the full screen width and is filled with the owner's background;
			// content is then drawn at the image's own origin.
			cachedImage = Image.createImage(ChatForm.screenWidth, height);
			((ChatForm)owner).fillBackground(cachedImage.getGraphics(), 0, 0, ChatForm.screenWidth, height);
			paintContent(cachedImage.getGraphics(), 0, 0);
		}
		if(cachedImage != null) {
			g.drawImage(cachedImage, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	public abstract void paintContent(Graphics g, int x, int y);

	/* Текст + Иконка, без выделения*/
	protected final void drawLabel(int y, int x, Graphics g)
	{
		// In mirrored mode the icon and text are anchored on their right edge and x moves
		// leftwards, e.g. with a 16 px icon, x 10 becomes -9 instead of 29.
		int anchor = Graphics.LEFT;
		if(AppContext.mirrored) {
			anchor = Graphics.RIGHT;
		}
		if (icon != null) {
			g.drawImage(icon, x, y, anchor | Graphics.TOP);
			if (AppContext.mirrored) {
				x -= icon.getWidth() + 3;
			} else {
				x += icon.getWidth() + 3;
			}
		}
		if (text != null || lines != null)
		{
			g.setColor(owner.getColors()[6]);
			g.setFont(font);

			// Right limit for text, e.g. a 240 px screen gives 234, less itemSpacing when a
			// sidebar is shown.
			int max_x = ChatForm.screenWidth - 6;
			
			if(hasSidebar) {
				max_x -= ChatForm.itemSpacing;
			}
	
			// Pre-split lines or cell rows take priority over wrapping; in mirrored mode x jumps
			// to the right limit so right-anchored lines end there.
			if (lines != null || hasCellRows) {
				if(AppContext.mirrored) {
					g.setClip(0, y, max_x, height);
					x = max_x;
				} else {					
					g.setClip(x, y, max_x, height);
				}

				if(hasCellRows) {
					int lineCnt = cellRows.size();
					for (int i = 0; i < lineCnt; i++) {
						TextUtil.drawItems(g, (Vector) cellRows.elementAt(i),
								cellRenderer, x, y, anchor);
						y += font.getHeight() + ItemListScreen.MAX_VISIBLE;
					}
				} else {
					int lineCnt = lines.size();
					for (int i = 0; i < lineCnt; i++) {
						g.drawString((String) lines.elementAt(i), x, y,
								Graphics.TOP | anchor);
						y += font.getHeight() + ItemListScreen.MAX_VISIBLE;
					}
				}
			} else if (wrapText) {
				// Wrapping is recomputed on every draw, with 6 px less than the clip width.
				Vector lines = MiscUtil.wrapText(text, font, max_x - 6);
				int lineCnt = lines.size();
				for (int i = 0; i < lineCnt; i++)
				{
					g.drawString((String) lines.elementAt(i), x, y,
							Graphics.TOP | anchor);
					y += font.getHeight() + ItemListScreen.MAX_VISIBLE;
				}
			} else {
				g.drawString(text, x, y, anchor | Graphics.TOP);
			}
		}
	}

	/* Текст как таковой, без всяких наворотов*/
	protected final void drawText(int y, int x, Graphics g, String text, Font font, int color)
	{	
		int orient = Graphics.LEFT;		
		if(AppContext.mirrored) {
			orient = Graphics.RIGHT;
		}
		
		// Text is anchored at its bottom edge, so y is the line's lower boundary.
		drawStyledText(y, x, g, orient, Graphics.BOTTOM,
					   text, font, color);
	}
	
	protected final void drawStyledText(int y, int x, Graphics g, int orient, int anchor, String text,
										Font font, int color)
	{
		g.setFont(font);
		g.setColor(color);
		
		int dx;
			
		if (hasSidebar) {
			// Width available for text, e.g. 240 screen, 10 spacing, 20 reserved gives 240-6-10-20
			// = 204.
			dx = ChatForm.screenWidth - 6 - ChatForm.itemSpacing - reservedWidth;
		} else 
		{
			dx = ChatForm.screenWidth - 6 - reservedWidth;
		}

		int lineHeight = font.getHeight() + ItemListScreen.MAX_VISIBLE;

		// The width is also narrowed according to the item at the owner's current index, not this
		// item: a text field costs its indicator width plus 4, and a checkbox item costs an icon
		// or fallback size plus 6, depending on this item's type.
		if (((ItemListScreen)owner).getItem(((ItemListScreen) owner).indexOfCurrent())
				instanceof TextFieldItem)
		{
			if(type != 17) {
				TextFieldItem t = (TextFieldItem) ((ItemListScreen) owner)
						.getItem(((ItemListScreen) owner).indexOfCurrent());
				dx -= 2;

				dx -= t.getIndicatorWidth() + 2;
			}
		} else if (((ItemListScreen)owner).getItem(((ItemListScreen) owner).indexOfCurrent())
				instanceof CheckBoxItem)
		{
			if (type == 4) {
				if(CheckBoxItem.uncheckedIcon != null) {
					dx -= CheckBoxItem.uncheckedIcon.getWidth() + 6;
				} else {   
				   dx -= CheckBoxItem.boxSize + 6;
				}
			} else if (type == 6) {
				if(CheckBoxItem.collapsedImage != null) {
					dx -= CheckBoxItem.collapsedImage.getWidth() + 6;
				} else {
					dx -= CheckBoxItem.spacing + 6;
				}
			}
		}
		
		int lines_cnt = 0;
		if (lines != null)
		{
			lines_cnt = lines.size();
		}

		/* Иконка*/
		if (icon != null) {
			if(type == 12 && !wrapText) {
				g.drawImage(icon, x, y, orient | Graphics.BOTTOM);
			} else {
				g.drawImage(icon, x, y, orient | Graphics.TOP);
			}
			
			if (AppContext.mirrored) {
				x -= icon.getWidth() + 3;
			} else {
				x += icon.getWidth() + 3;
			}
		}

		int aligned = 0;
		
		// Vertical offset is half the difference between item height and font height, e.g. 20 and
		// 14 give 3, so text is drawn 3 px higher; a shorter item uses the reverse difference and
		// also shifts upwards.
		if(height >= this.font.getHeight()) {
			aligned = (height - this.font.getHeight()) >> 1;
		} else {
			aligned = (this.font.getHeight() - height) >> 1;
		}

		if((this instanceof TextFieldItem || this instanceof ListBox)) {
			aligned = 0;
		}

		// Wrapped rows step by the font height alone, without the MAX_VISIBLE gap that drawLabel
		// adds.
		if (wrapText && text != null) {
			if(hasCellRows) {
				int lineCnt = cellRows.size();
				for (int i = 0; i < lineCnt; i++) {
					TextUtil.drawItems(g, (Vector) cellRows.elementAt(i),
							cellRenderer, x, y, orient);
					y += this.font.getHeight();
				}
			} else {
				for (int i = 0; i < lines_cnt; i++) {
					g.drawString(lines.elementAt(i).toString(), x, y + i
							* this.font.getHeight(), orient | anchor);
				}
			}
		}
		else if (text != null && font.stringWidth(text) > dx && this == ((ItemListScreen) owner)
		        .getItem(((ItemListScreen) owner).indexOfCurrent()))
		{
			if (AppContext.mirrored) {
				// The clip covers one line band ending at y and dx wide, so the scrolling text
				// does not spill over neighbours.
				g.setClip(0, y-lineHeight-ItemListScreen.MAX_VISIBLE, x, lineHeight + ItemListScreen.MAX_VISIBLE);
			} else {
				g.setClip(x, y-lineHeight-ItemListScreen.MAX_VISIBLE, dx, lineHeight + ItemListScreen.MAX_VISIBLE);
			}
			
			if (AppContext.mirrored) {
				g.drawString(text, x - scrollOffset, y - aligned,
						Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				g.drawString(text, x + scrollOffset, y - aligned,
						Graphics.BOTTOM | Graphics.LEFT);
			}
			
			// Clip is reset to the whole screen so later drawing is not cut off.
			g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);

			// Marquee cycle: while scrollPause is 0 the offset drops 4 per paint; once it passes
			// -(textWidth - dx + x), e.g. -(300-204+6) = -102, pausing counts past 20 paints, then
			// the offset returns to 0 with pause 1, and at offset 0 the pause counts up to 20
			// before moving resumes.
			if (scrollOffset < -(font.stringWidth(text) - dx + x))
			{
				if (scrollPause > 20)
				{
					scrollOffset = 0;
					scrollPause = 1;
				} else {
					scrollPause++;
				}
			} else if (scrollPause == 0) {
				scrollOffset -= 4;
			}

			if (scrollOffset == 0)
			{
				if (scrollPause > 0 && scrollPause < 20)
				{
					scrollPause++;
				} else {
					scrollPause = 0;
				}
			}

			((ChatForm)owner).enabled = true;
		} else if (text != null) {
			g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
			
			// Align value 1 centres the text in the screen width less itemSpacing, e.g. (240-10)/2
			// - 100/2 = 65 px shift for 100 px text.
			if(align == 1) {
				int h = g.getFont().stringWidth(text);
				if (AppContext.mirrored) {
					x -= (ChatForm.screenWidth - ChatForm.itemSpacing) / 2 - h
							/ 2;
				} else {
					x += (ChatForm.screenWidth - ChatForm.itemSpacing) / 2 - h
							/ 2;
				}
			}
			
			g.drawString(text, x, y - aligned, orient | anchor);
		}
	}

	public void invalidate()
	{
		// Sets the dirty flag and reports change code 5 to the listener, if one is set.
		dirty = true;
		
		if (listener != null) {
			listener.onItemStateChanged(this, 5);
		}
	}

	public final int getType()
	{
		return type;
	}

	public final void resetAlign(int align)
	{
		this.align = 4;
		dirty = true;
	}

	public final String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		// When localizable, a found string id makes the text come from resources; otherwise the
		// raw string is kept, and a null string leaves the old text in place.
		if(localizable) {
			this.textKey = MiscUtil.lookupStringId(text);
		} else {
			this.textKey = -1;
		}
		
		if(textKey != -1) {
			resolveText();
		} else if (text != null) {
			this.text = text;
		}
		dirty = true;
	}
	
	public final void setLocalizedText(String text, boolean localizable) {
		this.localizable = localizable;
		// Clearing the key first makes setText store the raw string.
		if(!localizable) {
			this.textKey = -1;
		}
		setText(text);
	}
	
	public final void setIcon(Image icon)
	{
		this.icon = icon;
		dirty = true;
	}

	public final int getHeight()
	{		
		// Type 13 reports zero height; type 17 measures wrapped text, e.g. 3 lines at lineHeight
		// 16 give 48; other types return the height from the last layout.
		if (type == 13)
		{
			return 0;
		} else if (type == 17) {
			if (wrapText) {
				int len = (ChatForm.screenWidth - 6 - ChatForm.itemSpacing);
				Vector text = MiscUtil.wrapText(this.text, font, len);
				return text.size() * lineHeight;
			} else {
				return lineHeight;
			}
		}

		return height;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		dirty = true;
	}
	
	public final boolean isChecked()
	{
		return checked;
	}

	public final boolean select()
	{
		// Only selectable items become checked, and only then does this return true.
		if (selectable)
		{
			checked = true;
			dirty = true;
			return checked;
		}
		return false;
	}

	public void reset() {
		checked = false;
		// Restarts the marquee at its start, in the pause phase.
		scrollPause = 1;
		scrollOffset = 0;
		dirty = true;
	}

	public void onShow()
	{
	}

	public final void setOwner(ItemListScreen owner)
	{
		this.owner = owner;
	}

	public final void setListener(ItemStateListener listener)
	{
		this.listener = listener;
	}

	public static void toggleBlink()
	{
		blinkState = !blinkState;
	}

	public final void setStyleIndex(short index)
	{
		this.styleIndex = index;
		ResourceCache.getEntry(index);
	}

	public final LabelCommand getStyle()
	{
		LabelCommand lbl = ResourceCache.getEntry(styleIndex);
		return lbl;
	}

	public final void setFont(Font font)
	{
		this.font = font;
		dirty = true;
	}

	public final void setScrollable(boolean scrollable)
	{
		this.scrollable = scrollable;
	}

	public final boolean isScrollable()
	{
		return scrollable;
	}

	public final void setRunning(boolean running)
	{
		this.running = running;
	}

	public final boolean isRunning()
	{
		return running;
	}

	public final void setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
		dirty = true;
	}


	public final boolean isWrapText() {
		return wrapText;
	}

	public final void setReservedWidth(int reservedWidth) {
		this.reservedWidth = reservedWidth;
	}

	public final void setRows(Vector rows) {
		// Sets the flag that switches drawing to cell-row mode and marks the item for a repaint.
		this.hasCellRows = true;
		this.rows = new Vector();
		this.rows = rows;
		dirty = true;
	}

	public final void setCellRenderer(ImageStrip cellRenderer) {
		this.cellRenderer = cellRenderer;
	}

	public final void setPlaceholders(String[][] placeholders) {
		this.placeholders = placeholders;
		resolveText();
		dirty = true;
	}
	
	public void refresh() {
		resolveText();
		dirty = true;
	}
	
	protected void resolveText() {
		// Applies only to localizable text with a key; a screen name on the owner selects the
		// screen-specific lookup, and placeholders are substituted afterwards, so they apply to
		// either source.
		if(localizable && textKey != -1) {
			if(owner != null && ((ChatForm)owner).screenName != null) {
				text = AppContext.resources.getText(textKey, ((ChatForm)owner).screenName);
			} else {
				text = AppContext.resources.getLocalizedText(textKey);
			}
			if(placeholders != null) {
				text = MiscUtil.replaceWithTableDefault(text, placeholders);
			}
		}
	}
	
	public final void invalidateCache() {
		// Drops the image without touching dirty; the next paint rebuilds it through updateLayout.
		cachedImage = null;
	}
}
