package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A horizontal bar of chat items. The selected item is drawn wide, up to three
 * other items are drawn narrow beside it.
 */
public final class SelectionBar extends FormItem
{

	/**
	 * The width of the bar.
	 */
	private int barWidth = -1;
	private int barHeight = -1;

	/**
	 * The width of the selected item in this layout.
	 */
	private int selectedWidth = 0;
	private int itemWidth = 0;

	/**
	 * True if the status icon is drawn at the left.
	 */
	private boolean hasIcon = false;
	private boolean hasTrailingIcon = false;

	private Image frameImage = null;

	/**
	 * Buffered image for the widget.
	 */
	private Image buffer = null;

	/**
	 * Cached background image.
	 */
	private Image background = null;

	/**
	 * Icon for the label at the left.
	 */
	private Image icon = null;

	/**
	 * Optional icon for the item label.
	 */
	private Image trailingIcon = null;

	private String currentKey = null;
	private String currentLabel = null;
	private String defaultKey = null;
	public String savedKey = null;

	private String[] items = null;
	private int[] itemCounts = null;
	private boolean[] selectedFlags = null;
	private int selectedIndex = -1;

	private RecordCache records = null;
	private FormCanvasItem listener;

	private Timer timer;

	private boolean leftMarked = false;
	private boolean rightMarked = false;

	/**
	 * Construct a selection bar.
	 *
	 * @param focus
	 *            not used
	 * @param mark
	 *            indicator for a trailing icon
	 * @param currentKey
	 *            current label key
	 * @param defaultKey
	 *            default label key
	 * @param hasIcon
	 *            visibility of the item
	 * @param screen
	 *            not used
	 * @param width
	 *            width of the bar
	 */
	public SelectionBar(boolean focus, boolean mark, String currentKey, String defaultKey,
			boolean hasIcon, ConversationScreen screen, int width)
	{
		this.setVisible(hasIcon);
		this.disableFocus(false);
		this.hasIcon = false;
		this.hasTrailingIcon = mark;
		this.currentKey = currentKey;
		this.defaultKey = defaultKey;
		this.currentLabel = defaultKey;
		this.savedKey = null;

		/*
		 * The frame image holds twelve segments side by side, followed by one
		 * background column.
		 */
		frameImage = ChatTextUtil.getIcon(1014);
		barHeight = frameImage.getHeight();

		records = ImMidlet.instance.connection.cache;
		if (records == null)
			records = RecordCache.getInstance(NetworkConfig.getStringSetting((short) 101));

		barWidth = width;
		buffer = Image.createImage(barWidth, barHeight);
		background = Image.createImage(barWidth, barHeight);
		Graphics g = background.getGraphics();
		for (int column = 0, c = background.getWidth(); column < c; column++)
		{
			/*
			 * Tile the last column of the frame image as the background.
			 */
			g.drawRegion(frameImage, frameImage.getWidth() - 1, 0, 1,
					frameImage.getHeight(), Sprite.TRANS_NONE, column, 0,
					Graphics.LEFT | Graphics.TOP);
		}

		if (this.hasIcon)
		{
			int status = NetworkConfig.getIntSetting((short) 154);
			int[] statusValues = NetworkConfig.getTransportOptions();
			int index = ImMidlet.indexOf(statusValues, status);
			int type = RecordCache.getCategoryCodes()[index];
			icon = ChatTextUtil.getIcon(type);
		}

		setKey(currentKey, false);
		updateIcon();
		syncItemCounts();
		moveSelection(0);
	}

	/**
	 * Set the listener that is refreshed by {@link #notifyListener()}.
	 *
	 * @param listener
	 */
	public final void setListener(FormCanvasItem listener)
	{
		this.listener = listener;
	}

	public final void notifyListener()
	{
		if (listener != null && !listener.hasProgress())
			listener.refresh();
	}

	public final String getCurrentLabel()
	{
		return currentLabel;
	}

	public final String getKey()
	{
		return currentKey;
	}

	public final int getItemCount()
	{
		if (items != null)
			return items.length;
		return -1;
	}

	/**
	 * Set the trailing icon for the current item, if any, and recompute the
	 * widths.
	 */
	public final void updateIcon()
	{
		String key = null;
		if (selectedIndex < 0)
			key = ChatManager.stripPrefix(defaultKey);
		else
			key = ChatManager.stripPrefix(items[selectedIndex]);
		if (!ConversationScreen.standalone)
		{
			int type = records.getDisplayCode(key);
			trailingIcon = ChatTextUtil.getIcon(type);
		}
		layoutWidths();
	}

	public final void syncItemCounts()
	{
		if (itemCounts == null || itemCounts.length != items.length)
			itemCounts = new int[items.length];
		for (int i = 0, c = items.length; i < c; i++)
		{
			if (ChatManager.hasChat(items[i]))
			{
				if (itemCounts[i] == 0)
					itemCounts[i] = 1;
			}
			else
			{
				itemCounts[i] = 0;
			}
		}
	}

	/**
	 * Set the selected item in the bar and the visible items around it.
	 *
	 * @param direction
	 *            -3 to move back, -4 to move forward, and 0 for no change
	 */
	public final void moveSelection(int direction)
	{
		boolean fixToEndOfList = false;
		if (selectedFlags == null)
			selectedFlags = new boolean[items.length];
		else if (selectedFlags.length != items.length)
		{
			// The list grew by direction 0 while at least four flags existed. The old window is
			// kept and the new trailing slots stay hidden. The key, label and count are then left
			// untouched.
			if (direction == 0 && selectedFlags.length >= 4 && selectedFlags.length < items.length)
			{
				fixToEndOfList = true;
				boolean[] prevFlags = new boolean[selectedFlags.length];
				for (int i = 0; i < selectedFlags.length; i++)
				{
					prevFlags[i] = selectedFlags[i];
				}
				selectedFlags = new boolean[items.length];
				System.arraycopy(prevFlags, 0, selectedFlags, 0, prevFlags.length);
				selectedFlags[selectedFlags.length - 1] = false;
			}
			else
				selectedFlags = new boolean[items.length];
		}
		else if (direction == 0)
		{
			updateMarks();
			return;
		}

		if (!fixToEndOfList)
		{
			// With four or fewer items, every item is visible. Only selectedIndex moves, and it is
			// clamped to the list bounds.
			if (selectedFlags.length <= 4)
			{
				for (int i = 0, c = selectedFlags.length; i < c; i++)
				{
					selectedFlags[i] = true;
				}
				if (direction == -3)
				{
					/*
					 * Move selection back.
					 */
					if (selectedIndex > 0)
						selectedIndex--;
				}
				else if (direction == -4)
				{
					/*
					 * Move selection forward.
					 */
					if (selectedIndex < items.length - 1)
						selectedIndex++;
				}
			}
			else
			{
				if (direction == 0)
				{
					/*
					 * Show the selected index and its neighbours, taken
					 * alternately from both sides.
					 */
					for (int i = 0, c = selectedFlags.length; i < c; i++)
					{
						selectedFlags[i] = false;
					}
					boolean up = true;
					int above = selectedIndex - 1;
					int below = selectedIndex + 1;
					int width = 1;
					selectedFlags[selectedIndex] = true;
					while (width < 4)
					{
						if (up)
						{
							if (above >= 0)
							{
								width += 1;
								selectedFlags[above] = true;
								above -= 1;
								up = false;
							}
							else
								up = false;
						}
						else if (!up)
						{
							if (below <= selectedFlags.length - 1)
							{
								width += 1;
								selectedFlags[below] = true;
								below += 1;
								up = true;
							}
							else
								up = true;
						}
					}
				}
				else if (direction == -3)
				{
					if (selectedIndex <= 0)
						return;

					/*
					 * Move selection back.
					 */
					selectedIndex -= 1;
					if (selectedIndex == 0)
					{
						/*
						 * Only the first four are visible.
						 */
						for (int i = 0, c = selectedFlags.length; i < c; i++)
						{
							if (i < 4)
								selectedFlags[i] = true;
							else
								selectedFlags[i] = false;
						}
					}
					else if (selectedIndex > 0 && !selectedFlags[selectedIndex - 1])
					{
						selectedFlags[selectedIndex - 1] = true;
						// hide the last visible item
						for (int i = selectedFlags.length - 1; i >= 0; i--)
						{
							if (selectedFlags[i])
							{
								selectedFlags[i] = false;
								break;
							}
						}
					}
				}
				else if (direction == -4)
				{
					if (selectedIndex >= selectedFlags.length - 1)
						return;

					/*
					 * Move selection forward.
					 */
					selectedIndex += 1;
					if (selectedIndex == selectedFlags.length - 1)
					{
						/*
						 * Only the last four are visible.
						 */
						for (int i = selectedFlags.length - 1; i >= 0; i--)
						{
							if (i > selectedFlags.length - 1 - 4)
								selectedFlags[i] = true;
							else
								selectedFlags[i] = false;
						}
					}
					else if (selectedIndex < selectedFlags.length - 1
							&& !selectedFlags[selectedIndex + 1])
					{
						selectedFlags[selectedIndex + 1] = true;
						// hide the first visible item
						for (int i = 0, c = selectedFlags.length; i < c; i++)
						{
							if (selectedFlags[i])
							{
								selectedFlags[i] = false;
								break;
							}
						}
					}
				}
			}

			/*
			 * Update the current key and label from the selected item.
			 */
			currentKey = ChatManager.stripPrefix(items[selectedIndex]);
			currentLabel = records.getLabel(currentKey);
			/*
			 * Reset the count of the selected item.
			 */
			if (itemCounts[selectedIndex] > 0)
			{
				itemCounts[selectedIndex] = 0;
				ChatManager.setActive(currentKey, false);
			}
		}
		updateMarks();
	}


	/**
	 * Add the given key to the items, or remove it from them.
	 *
	 * @param key
	 *            the record key
	 * @param remove
	 *            true to remove the key
	 */
	public final void setKey(String key, boolean remove)
	{
		String[] chats = ChatManager.chatList.getNames();
		int chatCount = chats.length;
		boolean found = false;
		boolean match = false;

		if (chatCount > 0)
		{
			chats = ConversationScreen.joinRecipients(chats);
			chatCount = chats.length;
		}

		if (remove)
		{
			// This assumes key is present exactly once in items. If it is absent, the copy loop
			// writes one slot past the end of removed.
			String[] removed = new String[items.length - 1];
			int c = 0;
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].compareTo(key) != 0)
				{
					removed[c] = items[i];
					c++;
				}
			}
			items = new String[items.length - 1];
			items = removed;
			if (selectedIndex > 0)
				selectedIndex--;
			else
				selectedIndex = 0;

			/*
			 * Forget the saved key when it is removed.
			 */
			if (savedKey != null && key.compareTo(savedKey) == 0)
				savedKey = null;
			return;
		}

		/*
		 * Check whether the current key is among the chats.
		 */
		found = containsString(chats, currentKey);

		// A different key was given. If the current key is not a chat, it is kept as savedKey. The
		// bar then holds chats, then the saved key, then the new key last.
		if (currentKey.compareTo(key) != 0)
		{
			if (found)
			{
				if (savedKey == null || currentKey.compareTo(savedKey) == 0)
				{
					/*
					 * No saved key in use: show the chats as they are.
					 */
					items = chats;
					selectedIndex = indexOfKey();
					return;
				}
				else if (!containsString(items, key))
				{
					/*
					 * Put the saved key after the chats and the new key at the
					 * end.
					 */
					String[] saved = new String[chats.length + 1];
					int c = 0;
					for (int i = 0; i < chats.length; i++)
					{
						if (chats[i].compareTo(key) != 0)
						{
							saved[c] = chats[i];
							c++;
						}
					}
					saved[c] = savedKey;
					saved[saved.length - 1] = key;
					items = saved;
					selectedIndex = indexOfKey();
					return;
				}
			}
			else
			{
				if (!containsString(items, key))
				{
					/*
					 * Save the current key, put it after the chats and select
					 * it; the new key goes at the end.
					 */
					savedKey = currentKey;
					items = new String[chats.length + 1];
					int c = 0;
					for (int i = 0; i < chats.length; i++)
					{
						if (chats[i].compareTo(key) != 0)
						{
							items[c] = chats[i];
							c++;
						}
					}
					items[c] = currentKey;
					selectedIndex = c;
					items[items.length - 1] = key;
					return;
				}
			}

		}
		else
		{
			/*
			 * The key is the current key. Rebuild the items if the chat count
			 * changed.
			 */
			if (items == null || items.length != chatCount)
			{
				if (chatCount > 0)
				{
					for (int i = 0; i < chatCount; i++)
					{
						if (chats[i].compareTo(key) == 0)
						{
							/*
							 * Select the key if nothing is selected yet.
							 */
							if (selectedIndex < 0)
								selectedIndex = i;
							match = true;

							/*
							 * Assign the chat list for the selection bar.
							 */
							items = chats;
							break;
						}
					}
				}

				if (chatCount == 0 || !match)
				{
					/*
					 * Append the key to the chats.
					 */
					items = new String[chats.length + 1];
					savedKey = currentKey;
					for (int i = 0; i < chats.length; i++)
					{
						items[i] = chats[i];
					}
					items[items.length - 1] = key;
					if (selectedIndex < 0)
						selectedIndex = items.length - 1;
				}
			}
		}
	}

	/**
	 * Compute the widths of each item in the bar based on the length of the
	 * selected item.
	 */
	public final void layoutWidths()
	{
		int labelH = 0;
		int labelV = 0;
		if (hasIcon)
			labelH = icon.getWidth() + 4;
		int available = barWidth - labelH;
		// The frame image is twelve segments wide plus one background column. So arc180 is the
		// width of one segment: an image 121 pixels wide gives (121 - 1) / 12 = 10.
		int r = frameImage.getWidth() - 1;
		int arc180 = r / 12;
		// Two caps for the selected item, plus two pixels of slack, are taken from the width.
		int padding = arc180 * 2 + 2;
		available -= padding;
		Font font = ChatTextUtil.getMonoFont();

		if (hasTrailingIcon)
			labelV = 2 + trailingIcon.getWidth();

		final String selected = records.getLabel(items[selectedIndex]);
		if (items.length > 4)
		{
			/*
			 * Three items are shown beside the selected one.
			 */
			itemWidth = font.stringWidth("W") + arc180 + labelV;
			selectedWidth = Math.min(available - itemWidth * 3,
					arc180 * 2 + labelV + font.stringWidth(selected));
			itemWidth = (available - selectedWidth) / 3;
		}
		else if (items.length <= 2)
		{
			if (items.length <= 1)
			{
				/*
				 * Only the selected item is shown.
				 */
				selectedWidth = Math.min(available, arc180 * 2
						+ (labelV + font.stringWidth(selected)));
				itemWidth = 0;
			}
			else
			{
				/*
				 * The other item is at least as wide as its first character.
				 */
				int min = 0;
				if (selectedIndex == 0)
					min = Math.min(font.stringWidth(records.getLabel(items[1]).substring(0, 1))
							+ arc180 + labelV, font.stringWidth(records.getLabel(items[1]))
							+ arc180 + labelV);
				else
					min = Math.min(font.stringWidth(records.getLabel(items[0]).substring(0, 1))
							+ arc180 + labelV, font.stringWidth(records.getLabel(items[0]))
							+ arc180 + labelV);
				itemWidth = min;
				selectedWidth = Math.min(available - itemWidth, arc180 * 2
						+ (labelV + font.stringWidth(selected)));

				/*
				 * The other item takes the remaining width, up to its label.
				 */
				if (selectedIndex != 0)
					itemWidth = Math.min(available - selectedWidth,
							font.stringWidth(records.getLabel(items[0])) + arc180 + labelV);
				else
					itemWidth = Math.min(available - selectedWidth,
							font.stringWidth(records.getLabel(items[1])) + arc180 + labelV);
			}
		}
		else
		{
			/*
			 * All other items are shown beside the selected one.
			 */
			itemWidth = font.stringWidth("W") + arc180 + labelV;
			selectedWidth = Math.min(available - itemWidth * (items.length - 1),
					arc180 * 2 + labelV + font.stringWidth(selected));
			itemWidth = (available - selectedWidth) / (items.length - 1);
		}
	}

	/**
	 * Paint the selection bar.
	 */
	protected final void paintItem(Graphics g, boolean selected, boolean prohibitH)
	{
		Graphics graphics = null;
		int selectedH = 0;
		int labelV = 0;
		int index = 0;
		int currentX = 0;
		int stop = 0;
		int after = 0;
		int before = 0;
		int p = 0;
		boolean firstOnLeft = true;
		boolean firstOnRight = true;

		if (buffer != null)
			graphics = buffer.getGraphics();
		if (graphics == null || frameImage == null || selectedFlags == null)
		{
			g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}

		Font font = ChatTextUtil.getMonoFont();
		graphics.setFont(font);
		// This vertical offset centres the text line in the bar.
		final int textY = (barHeight - font.getHeight()) / 2;

		/*
		 * Draw the background and the status icon.
		 */
		graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
		if (hasIcon && icon != null)
		{
			graphics.drawImage(icon, 2, (barHeight - icon.getHeight()) / 2, Graphics.LEFT
					| Graphics.TOP);
			labelV = icon.getWidth() + 4;
		}

		final int r = frameImage.getWidth() - 1;
		final int arc180 = r / 12;

		/*
		 * Draw the items before the selection, starting from the left.
		 */
		currentX = labelV;
		stop = selectedFlags.length;
		for (index = 0; index < stop; index++)
		{
			// Index 0 is hidden, so the left edge shows a "more" marker, using segments 3 and 4,
			// or 6 and 7 when marked. Then currentX steps back so the next visible item starts one
			// cap in.
			if (!selectedFlags[index] && index <= 0)
			{
				/*
				 * The first item is hidden: draw the left marker.
				 */
				before = 3;
				if (leftMarked)
					before = 6;
				graphics.drawRegion(frameImage, before * arc180, 0, arc180,
						frameImage.getHeight(), Sprite.TRANS_NONE, currentX, 0,
						Graphics.LEFT | Graphics.TOP);
				p = currentX + arc180;
				after = 4;
				if (leftMarked)
					after = 7;
				graphics.drawRegion(frameImage, after * arc180, 0, arc180,
						frameImage.getHeight(), Sprite.TRANS_NONE, p, 0,
						Graphics.LEFT | Graphics.TOP);
				currentX = p - arc180;
			}
			else
			{
				if (firstOnLeft)
				{
					firstOnLeft = false;
					currentX += arc180;
				}

				if (selectedFlags[index])
				{
					if (index == selectedIndex)
					{
						/*
						 * Remember where the selected item starts.
						 */
						selectedH = currentX;
						break;
					}
					// Unselected items use segments 3 to 5. Items with a pending count use
					// segments 6 to 8.
					before = 3;
					if (itemCounts[index] > 0)
						before = 6;
					graphics.drawRegion(frameImage, before * arc180, 0, arc180,
							frameImage.getHeight(), Sprite.TRANS_NONE, currentX, 0,
							Graphics.LEFT | Graphics.TOP);
					currentX += arc180;
					p = currentX;
					/*
					 * Fill the item up to its width.
					 */
					after = 4;
					if (itemCounts[index] > 0)
						after = 7;
					// The fill is drawn in pieces of at most arc180 until the item reaches
					// itemWidth. The last piece may be narrower.
					for (int rep = arc180; rep < itemWidth; rep += Math.min(itemWidth - rep,
							arc180))
					{
						graphics.drawRegion(frameImage, after * arc180, 0, Math.min(itemWidth
								- rep, arc180), frameImage.getHeight(), Sprite.TRANS_NONE,
								currentX, 0, Graphics.LEFT | Graphics.TOP);
						currentX += Math.min(itemWidth - rep, arc180);
					}

					graphics.drawRegion(frameImage, after * arc180, 0, arc180,
							frameImage.getHeight(), Sprite.TRANS_NONE, currentX, 0,
							Graphics.LEFT | Graphics.TOP);
					if (records != null && items != null)
						graphics.drawString(ChatTextUtil.fitWithSuffix(records
								.getLabel(items[index]), itemWidth - arc180, "",
								font), p, textY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}

		/*
		 * Draw the items after the selection, starting from the right.
		 */
		if (items != null)
			currentX = labelV + selectedWidth + itemWidth * Math.min(3, items.length - 1)
					+ arc180 * 2;
		stop = selectedFlags.length;
		for (index = selectedFlags.length - 1; index >= 0; index--)
		{
			// Only the last index can trigger the right marker. It uses segments 5 and 4, or 8 and
			// 7 when marked.
			if (!selectedFlags[index] && index >= stop - 1)
			{
				/*
				 * The last item is hidden: draw the right marker.
				 */
				before = 5;
				if (rightMarked)
					before = 8;
				graphics.drawRegion(frameImage, before * arc180, 0, arc180,
						frameImage.getHeight(), Sprite.TRANS_NONE, currentX - arc180, 0,
						Graphics.LEFT | Graphics.TOP);
				p = currentX - arc180;
				after = 4;
				if (rightMarked)
					after = 7;
				graphics.drawRegion(frameImage, after * arc180, 0, arc180,
						frameImage.getHeight(), Sprite.TRANS_NONE, p - arc180, 0,
						Graphics.LEFT | Graphics.TOP);
				currentX = p + arc180;
			}
			else
			{
				if (firstOnRight)
				{
					firstOnRight = false;
					currentX -= arc180;
				}

				if (selectedFlags[index])
				{
					if (index == selectedIndex)
						break;

					before = 5;
					if (itemCounts[index] > 0)
						before = 8;
					graphics.drawRegion(frameImage, before * arc180, 0, arc180,
							frameImage.getHeight(), Sprite.TRANS_NONE, currentX - arc180, 0,
							Graphics.LEFT | Graphics.TOP);
					currentX -= arc180;
					/*
					 * Fill the item up to its width.
					 */
					after = 4;
					if (itemCounts[index] > 0)
						after = 7;
					for (int rep = arc180; rep < itemWidth; rep += Math.min(itemWidth - rep,
							arc180))
					{
						graphics.drawRegion(frameImage, after * arc180, 0, Math.min(itemWidth
								- rep, arc180), frameImage.getHeight(), Sprite.TRANS_NONE,
								currentX - Math.min(itemWidth - rep, arc180), 0,
								Graphics.LEFT | Graphics.TOP);
						currentX -= Math.min(itemWidth - rep, arc180);
					}

					graphics.drawRegion(frameImage, after * arc180, 0, arc180,
							frameImage.getHeight(), Sprite.TRANS_NONE, currentX - arc180, 0,
							Graphics.LEFT | Graphics.TOP);
					final int labelX = currentX;
					graphics.drawString(ChatTextUtil.fitWithSuffix(
							records.getLabel(items[index]), itemWidth - arc180,
							"", font), labelX, textY, Graphics.LEFT
							| Graphics.TOP);
				}
			}
		}

		/*
		 * Draw the selected item: left cap, fill and right cap. The focused
		 * look uses other segments.
		 */
		int rep = 0;
		currentX = selectedH;
		while (rep < selectedWidth)
		{
			if (rep == 0)
			{
				after = 0;
				if ((listener != null && listener.traversing) || focusable)
					after = 9;
				graphics.drawRegion(frameImage, after * arc180, 0, arc180, frameImage.getHeight(),
						Sprite.TRANS_NONE, currentX, 0, Graphics.LEFT | Graphics.TOP);
				currentX += arc180;
				rep += arc180;
			}
			else if (rep + arc180 >= selectedWidth)
			{
				/*
				 * The right cap ends at the selected width.
				 */
				p = selectedH + selectedWidth - arc180;
				after = 2;
				if ((listener != null && listener.traversing) || focusable)
					after = 11;
				graphics.drawRegion(frameImage, after * arc180, 0, arc180, frameImage.getHeight(),
						Sprite.TRANS_NONE, p, 0, Graphics.LEFT | Graphics.TOP);
				currentX = p + arc180;
				rep += arc180;
			}
			else
			{
				p = Math.min(selectedWidth - arc180 - rep, arc180);
				after = 1;
				if ((listener != null && listener.traversing) || focusable)
					after = 10;
				graphics.drawRegion(frameImage, after * arc180, 0, p, frameImage.getHeight(),
						Sprite.TRANS_NONE, currentX, 0, Graphics.LEFT | Graphics.TOP);
				currentX += p;
				rep += p;
			}
		}

		/*
		 * The trailing icon, if any, takes room from the label.
		 */
		int labelH = 0;
		if(hasTrailingIcon)
			labelH = 2 + trailingIcon.getWidth();

		// Text room is the selected width minus both caps and any trailing icon. It is then
		// increased by one.
		labelH = (selectedWidth - arc180 * 2) - labelH;
		labelH++;

		graphics.drawString(ChatTextUtil.fitWithSuffix(records.getLabel(items[selectedIndex]),
				labelH, "", font), selectedH + arc180, textY, Graphics.LEFT
				| Graphics.TOP);

		if(hasTrailingIcon)
		{
			currentX = (selectedH + selectedWidth - arc180) - trailingIcon.getWidth();
			graphics.drawImage(trailingIcon, currentX, (barHeight - trailingIcon.getHeight()) / 2,
					Graphics.LEFT | Graphics.TOP);
		}

		/*
		 * Draw the bottom line left and right of the selected item.
		 */
		for (int column = 0; column < selectedH; column++)
		{
			if ((listener != null && listener.traversing) || focusable)
				graphics.drawRegion(frameImage, frameImage.getWidth() - 1 - 1,
						frameImage.getHeight() - 2, 1, 2, Sprite.TRANS_NONE, column,
						frameImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
			else
				graphics.drawRegion(frameImage, 0, frameImage.getHeight() - 2, 1, 2, Sprite.TRANS_NONE,
						column, frameImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
		}
		for (int column = selectedH + selectedWidth; column < barWidth; column++)
		{
			if ((listener != null && listener.traversing) || focusable)
				graphics.drawRegion(frameImage, frameImage.getWidth() - 1 - 1,
						frameImage.getHeight() - 2, 1, 2, Sprite.TRANS_NONE, column,
						frameImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
			else
				graphics.drawRegion(frameImage, 0, frameImage.getHeight() - 2, 1, 2, Sprite.TRANS_NONE,
						column, frameImage.getHeight() - 2, Graphics.LEFT | Graphics.TOP);
		}

		g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Return the index of the current key.
	 *
	 * @return the index, or 0 if the key is not found
	 */
	private int indexOfKey()
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].compareTo(currentKey) == 0)
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * A convenience method for finding an entry within a string array.
	 *
	 * @param entries
	 *            the array to search
	 * @param key
	 *            the entry to find
	 * @return true if the entry is found
	 */
	private static boolean containsString(String[] entries, String key)
	{
		for (int i = 0; i < entries.length; i++)
		{
			if (entries[i].compareTo(key) == 0)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Mark a side if it has hidden items with a count.
	 */
	private void updateMarks() {
		leftMarked = false;
		// A side is marked only when a hidden item on that side has a pending count.
		for (int i = 0; i < selectedIndex; i++)
		{
			if (itemCounts[i] > 0 && !selectedFlags[i])
			{
				leftMarked = true;
				break;
			}
		}
		rightMarked = false;
		for (int i = itemCounts.length - 1; i > selectedIndex; i--)
		{
			if (itemCounts[i] > 0 && !selectedFlags[i])
			{
				rightMarked = true;
				break;
			}
		}
	}

	/**
	 * Not used by the selection bar.
	 */
	protected final void toggleItem(boolean emphasize)
	{
	}

	/**
	 * The minimum width of a selection bar is the bar width.
	 */
	protected final int getMinWidth()
	{
		return barWidth;
	}

	/**
	 * The minimum height of a selection bar is the height of the frame image.
	 */
	protected final int getMinHeight()
	{
		return barHeight;
	}

	/**
	 * Return the preferred height, which is the height of the frame image.
	 *
	 * @return height corresponding to the image height
	 */
	protected final int getPreferredHeight()
	{
		return barHeight;
	}

	/**
	 * Handle a key pressed inside the selection bar. All keys but -1 and -2
	 * are consumed unless in standalone mode.
	 */
	protected final boolean handleKey(int keyCode)
	{
		// While not standalone, every key except -1 and -2 is consumed by the bar.
		if (!ConversationScreen.standalone && keyCode != -1 && keyCode != -2)
			return true;
		return false;
	}

	public final void startTimer()
	{
		timer = new Timer();
		// The repaint task runs every 350 ms until stopTimer is called. Calling startTimer again
		// replaces the reference without cancelling the old timer.
		timer.schedule(new RepaintTask(this, this), 350L, 350L);
	}

	public final void stopTimer()
	{
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Return the listener of the given bar.
	 */
	static FormCanvasItem getListener(SelectionBar bar)
	{
		return bar.listener;
	}
}
