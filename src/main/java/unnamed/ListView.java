/*
 * Draws a scrolling list of text labels with optional icons on a canvas and tracks one selected
 * row. Labels and images live in two parallel vectors that always change together, with count
 * mirroring their size. Items are added, inserted, removed or replaced, and selected is adjusted
 * so the same element stays selected. drawContent works out how many rows fit, moves topIndex so
 * the selection is visible, paints the rows and sets the scroll arrows. keyPressed moves the
 * selection with wrap-around, and noSelection marks when focus has left the rows for the menu
 * commands.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * View
 *  contiene le informazioni riguardanti
 *  l'elenco al quale si riferisce
 */
public class ListView extends BaseCanvas
{

	private static final Font labelFont = Util.defaultFont();
	private static final int lineHeight = labelFont.getHeight();
	/**
	 * Half the font height, used to centre one text line on a row's midpoint.
	 */
	private static final int baseline = lineHeight >> 1;
	private static final int defaultItemHeight = lineHeight + 2;

	private Vector labels;
	private Vector images;

	private int count = 0;
	private int selected;
	private int topIndex;
	protected boolean noSelection;
	/**
	 * Starts one pixel-pair above the font height and only grows, to the tallest icon added.
	 */
	private int itemHeight;

	// Costruttori
	public ListView(String title)
	{
		labels = new Vector(24);
		images = new Vector(24);
		selected = -1;
		topIndex = 0;
		itemHeight = defaultItemHeight;
		setTitle(title);
	}

	//  Metodo che permette di aggiungere un elemento alla lista
	public int addItem(String text, Image image)
	{
		int index = appendItem(text, image);
		if (image != null)
		{
			itemHeight = Math.max(image.getHeight(), itemHeight);
		}
		refresh();
		return index;
	}

	//  Metodo che permette di aggiungere un elemento alla lista con
	//  la possibilità di selezionarlo
	protected synchronized int appendItem(String text, Image image)
	{
		labels.addElement((Object)text);
		images.addElement(image);
		count++;
		// The first item added to an empty list becomes selected.
		if (selected == -1)
		{
			selected = 0;
		}
		return count - 1;
	}

	protected synchronized void insertItem(int pos, String text, Image image)
	{
		labels.insertElementAt(text, pos);
		images.insertElementAt(image, pos);
		// Keeps the same element selected after a shift.
		if (pos <= selected || selected == -1)
		{
			selected++;
		}
		count++;
	}

	protected synchronized void removeItem(int pos)
	{
		labels.removeElementAt(pos);
		images.removeElementAt(pos);
		// Removing a row above the selection shifts it up, and removing the selected last row
		// moves it to the new last row; with count 3 and selected 2, removing 2 leaves selected 1.
		if (pos < selected || (pos == selected && pos == count - 1))
		{
			selected--;
		}
		count--;
	}

	public int size()
	{
		return count;
	}

	public int getSelectedIndex()
	{
		return noSelection ? -1 : selected;
	}

	public void setSelectedIndex(int elementNum, boolean elementNewSelected) throws IndexOutOfBoundsException
	{
		synchronized (this)
		{
			// -1 clears the selection without range check or command update; a non-negative index
			// with elementNewSelected false changes nothing but still repaints.
			if (elementNum == -1)
			{
				selected = elementNum;
			}
			else if (elementNewSelected)
			{
				checkIndex(elementNum);
				selected = elementNum;
				this.noSelection = false;
				if (commandSet != null)
				{
					commandSet.update();
				}
			}
		}
		refresh();
	}


	//  Sostituisce un elemento della lista
	protected synchronized void setItem(int pos, String text, Image image) throws IndexOutOfBoundsException
	{
		labels.setElementAt(text, pos);
		images.setElementAt(image, pos);
	}

	//  Restituisce un'etichetta contenuta nella lista
	public String getLabel(int pos) throws IndexOutOfBoundsException
	{
		return (String)labels.elementAt(pos);
	}

	public Image getImage(int pos) throws IndexOutOfBoundsException
	{
		return (Image)images.elementAt(pos);
	}

	protected void checkIndex(int pos) throws IndexOutOfBoundsException
	{
		if (pos < 0 || pos >= count)
		{
			throw new IndexOutOfBoundsException();
		}
	}

	protected void drawContent(Graphics g, int width, int height)
	{
		final int x = 0;
		int visibleTop = 0;
		int visibleCount = height / itemHeight;
		boolean uncomplete = false;
		// A leftover strip over 8 pixels counts as one more, partly visible row. With itemHeight
		// 14, a height of 100 gives 7 rows (2 px left), and a height of 110 gives 8 rows (12 px
		// left).
		if (height - visibleCount * itemHeight > 8)
		{
			visibleCount++;
			uncomplete = true;
		}
		ensureVisible(selected, visibleCount, uncomplete);

		if (count == 0)
		{
			int y = (height >> 1) + 1 - baseline;
			g.setFont(labelFont);
			g.drawString(Labels.get(85),
				width >> 1, y,
				Graphics.TOP | Graphics.HCENTER);
			return;
		}

		//  drawing the elements
		int first = topIndex;
		int last = topIndex + visibleCount;
		if (last > count)
		{
			last = count;
		}
		for (int i = topIndex; i < last; i++)
		{
			paintItem(g, i, x, visibleTop + (i - first) * itemHeight,
				itemHeight, (String)labels.elementAt(i),
				(Image)images.elementAt(i), i == selected && !noSelection);

		}
		// The arrows show whether rows are hidden above or below the visible window.
		setScrollArrows(first > 0, last < count);
	}

	protected int getItemX(int pos, int x)
	{
		return x;
	}

	// Metodo per disegnare a video un elemento della lista
	private void paintItem(Graphics g, int elem, int x, int top,
		int height, String text, Image image, boolean focus)
	{
		// The icon is centred on the row midpoint plus one pixel, and the text top sits half a
		// line above that midpoint.
		int imageTop = top + (height >> 1) + 1;
		int txtTop = imageTop - baseline;
		x = getItemX(elem, x);
		if (image != null)
		{
			g.drawImage(image, x, imageTop, Graphics.VCENTER | Graphics.LEFT);
			x += image.getWidth();
		}
		x += 2;

		//  Drawing colors
		g.setFont(labelFont);
		if (focus)
		{
			g.setColor(32, 32, 255);
			// The highlight box is 4 pixels wider than the text, and the text is drawn 2 pixels in
			// from its left edge.
			g.fillRect(x, txtTop, labelFont.stringWidth(text) + 4,
				lineHeight);
			g.setColor(255, 255, 255);
		}
		else
		{
			g.setColor(0, 0, 0);
		}
		g.drawString(text, x + 2, txtTop,
			Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int keyCode)
	{
		final int action = Util.getGameAction(this, keyCode);
		switch (action)
		{
			case Canvas.UP:
			case Canvas.LEFT:
				// Going up from the command area, or from row 0 when there are no commands, wraps
				// to the last row. With commands present, going up from row 0 moves focus to the
				// commands.
				if (noSelection || (commandCount() == 0 && selected == 0))
				{
					noSelection = false;
					selected = count - 1;
				}
				else if (commandCount() > 0 && selected == 0 && !noSelection)
				{
					noSelection = true;
				}
				else if (selected > 0)
				{
					selected--;
				}
				refresh();
				break;
			case Canvas.DOWN:
			case Canvas.RIGHT:
				// Going down from the command area lands on row 0, and going down past the last
				// row wraps to 0 and, with commands present, moves focus to the commands.
				if (commandCount() > 0 && noSelection)
				{
					selected = 0;
					noSelection = false;
				}
				else if (count > 0 && selected >= count - 1)
				{
					selected = 0;
					if (commandCount() > 0)
					{
						noSelection = true;
					}
				}
				else if (selected < count - 1)
				{
					selected++;
				}
				refresh();
				break;
		}
		super.keyPressed(keyCode);
	}

	private void ensureVisible(int selected, int visibleCount,
		boolean hasExtra)
	{
		if (selected == -1)
		{
			return;
		}
		if (selected < topIndex)
		{
			topIndex = selected;
		}
		else
		{
			int bottom = topIndex + visibleCount;
			int index = selected;
			// When the bottom row is only partly shown, the selection is treated as one row lower
			// so it never sits on the cut-off row. With topIndex 0, 8 rows and selected 7, index 8
			// reaches the bottom and topIndex becomes 1.
			if (hasExtra)
			{
				index++;
			}
			if (index >= bottom)
			{
				topIndex = index - visibleCount + 1;
			}
		}
	}

	public boolean isNoSelection()
	{
		return noSelection;
	}

}
