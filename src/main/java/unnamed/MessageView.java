/*
 * Keeps text lines in a Vector and paints the newest ones that fit, scrolled back scrollOffset
 * lines from the bottom. addMessage appends a line, trims the list once its total length passes a
 * configured limit, and shifts the offset so a scrolled-back view keeps showing the same lines.
 * paintLines draws that window and fixes rowsPerPage from the canvas height on the first paint.
 * keyPressed moves the offset or hands the key to the listener as a select command, while getLines
 * and drawTopImage read the same list.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

public final class MessageView extends MenuCanvas
{
	private final Vector messages;
	private final ItemScreen listener;
	/**
	 * 0 puts the newest line at the bottom; the window runs from index
	 * size-1-rowsPerPage-scrollOffset to size-1-scrollOffset, so it holds rowsPerPage + 1 lines.
	 */
	private int scrollOffset = 0;
	private int rowsPerPage = -1;
	private int lineHeight;
	private boolean colorize = true;
	private String outgoingPrefix;
	private String incomingPrefix;
	public static final Font font2;
	public static final int textWidth;

	MessageView(ItemScreen listener, String title)
	{
		super(title);
		this.messages = new Vector();
		this.listener = listener;
		// These three are read only here, so this view never sees later changes to them.
		this.colorize = Config.readFlag((short) 113);
		this.outgoingPrefix = Strings.getString(105);
		this.incomingPrefix = Strings.getString(103);
		this.lineHeight = font2.getHeight();
	}

	public final synchronized void addMessage(String message, boolean resetScroll)
	{
		if (message == null) {
			return;
		}

		int oldSize = this.messages.size();
		int limit = Config.readInt((short) 19);
		// Trimming waits until the total passes the limit by a tenth, then cuts to leave room for
		// the new line: with a limit of 1000, adding 50 characters to 1060 gives 1110, which is
		// over 1100, so the list is trimmed to 950.
		if (UiHelper.totalLength(this.messages) + message.length() > limit + limit / 10) {
			UiHelper.trimVectorToWidth(this.messages, limit - message.length());
		}

		if (resetScroll) {
			this.scrollOffset = 0;
		} else {
			// Keep the view on the same lines after older messages were dropped
			int removed = oldSize - this.messages.size();
			int maxOffset = this.messages.size() - this.rowsPerPage - 1;
			this.scrollOffset = removed > 0 && this.scrollOffset > maxOffset ? maxOffset : this.scrollOffset;
			if (this.scrollOffset < 0) {
				this.scrollOffset = 0;
			}
		}

		this.messages.addElement(message);
		// While scrolled back, each new line raises the offset by one so the same lines stay on
		// screen, but never past the offset that puts the oldest line at the top.
		if (!resetScroll && this.scrollOffset != 0) {
			int newSize = this.messages.size();
			if (this.rowsPerPage < newSize && this.scrollOffset < newSize - this.rowsPerPage - 1) {
				++this.scrollOffset;
			}
		}

	}

	/**
	 * Returns the last lineCount lines, led by a blank line when fewer exist; for lines a and b
	 * with lineCount 4, padded gives " \na\nb\n \n" and unpadded gives " \na\nb", while an empty
	 * list gives null unpadded.
	 */
	public String getLines(int lineCount, boolean padded)
	{
		StringBuffer text = new StringBuffer();
		int shown = 0;
		if (this.messages != null && this.messages.size() > 0) {
			int size = this.messages.size();
			shown = size - lineCount < 0 ? size : lineCount;
			if (shown < lineCount) {
				text.append(" \n");
				--lineCount;
			}

			for(int index = 0; index < shown; ++index) {
				text.append((String)this.messages.elementAt(size - shown + index));
				if (padded || index != shown - 1) {
					text.append("\n");
				}
			}
		} else if (!padded) {
			return null;
		}

		if (padded) {
			for(int index = shown; index < lineCount; ++index) {
				text.append(" \n");
			}
		}

		return text.toString();
	}

	/**
	 * Returns the numbers and then the addresses of each visible line, or null when none are
	 * found; before the first paint rowsPerPage is -1, which makes the range empty.
	 */
	public String[] drawTopImage()
	{
		int first;
		int last;
		if (this.rowsPerPage >= this.messages.size()) {
			first = 0;
			last = this.messages.size() - 1;
		} else {
			first = this.messages.size() - 1 - this.rowsPerPage - this.scrollOffset;
			last = this.messages.size() - 1 - this.scrollOffset;
		}

		// Phone numbers and links found in the visible lines
		Vector links = new Vector();

		for(int index = first; index <= last; ++index) {
			String message = (String)this.messages.elementAt(index);
			this.collectNumbers(message, links);
			this.collectUrls(message, links);
		}

		for(int index = 0; index < links.size(); ++index) {
		}

		if (links.size() == 0) {
			return null;
		} else {
			String[] result = new String[links.size()];

			for(int index = 0; index < links.size(); ++index) {
				result[index] = (String)links.elementAt(index);
			}

			return result;
		}
	}

	// Adds each run of at least three digits (optionally led by '+', spaces ignored) not yet collected
	private void collectNumbers(String text, Vector found)
	{
		if (Config.isEmpty(text)) {
			return;
		}

		StringBuffer number = new StringBuffer();
		int index = 0;

		// Spaces do not end a run, so "+358 40 123" yields "+35840123"; any other non-digit ends
		// it, and the Vector shared with collectUrls blocks repeats.
		for(char current = ' '; index < text.length(); ++index) {
			current = text.charAt(index);
			if (current >= '0' && current <= '9' || current == '+' && number.length() == 0) {
				number.append(current);
			} else if (current != ' ') {
				if (number.length() > 2 && !found.contains(number.toString())) {
					found.addElement(number.toString());
				}

				if (number.length() > 0) {
					number = new StringBuffer();
				}
			}
		}

		if (number.length() > 2 && !found.contains(number.toString())) {
			found.addElement(number.toString());
		}

	}

	// Adds every word starting with "www." or "http://"
	private void collectUrls(String text, Vector found)
	{
		int position = 0;
		String lower = text.toLowerCase();

		while(position < text.length() - 5) {
			String prefix = null;
			int start = -1;
			// Only the earlier of the next 'w' and 'h' is tested, on the lower-cased copy, so case
			// is ignored while the added address keeps the original case.
			int wIndex = lower.indexOf("w", position);
			int hIndex = lower.indexOf("h", position);
			if (wIndex != -1 && hIndex != -1) {
				if (wIndex < hIndex) {
					hIndex = -1;
				} else {
					wIndex = -1;
				}
			}

			if (wIndex == -1 && hIndex == -1) {
				break;
			}

			start = Math.max(wIndex, hIndex);
			if (wIndex != -1 && lower.regionMatches(false, start, "www.", 0, "www.".length())) {
				prefix = "www.";
			} else if (hIndex != -1 && lower.regionMatches(false, start, "http://", 0, "http://".length())) {
				prefix = "http://";
			}

			if (prefix == null) {
				position = start + 1;
			} else {
				int end = lower.indexOf(' ', start);
				if (end == -1) {
					end = lower.length();
				}

				if (end > start + prefix.length()) {
					found.addElement(text.substring(start, end));
				}

				position = end;
			}
		}

	}

	/**
	 * After the superclass sees the key, mapped code 1 scrolls one line toward older lines and 6
	 * toward the newest, repainting only when the offset changes; 8, 997, 998 and 999 are ignored.
	 */
	protected final void keyPressed(int keyCode)
	{
		super.keyPressed(keyCode);
		switch (UiHelper.mapKeyCode(this, keyCode)) {
			case 1 -> {
				if (this.scrollOffset < this.messages.size() - this.rowsPerPage - 1) {
					++this.scrollOffset;
					this.repaintScreen();
				}
			}
			case 6 -> {
				if (this.scrollOffset > 0) {
					--this.scrollOffset;
					this.repaintScreen();
				}
			}
			case 8, 997, 998, 999 -> {
			}
			default -> this.listener.commandAction(List.SELECT_COMMAND, this);
		}
	}

	protected final void keyRepeated(int keyCode)
	{
		this.keyPressed(keyCode);
	}

	protected synchronized void paintLines(Graphics g, int width, int height)
	{
		g.setGrayScale(0);
		g.setFont(font2);
		// With a 120-pixel height and 20-pixel lines this gives 5, so 6 lines are drawn; it is
		// recomputed only while it stays 0 or below.
		if (this.rowsPerPage <= 0) {
			this.rowsPerPage = height / this.lineHeight - 1;
		}

		if (!this.messages.isEmpty()) {
			int first;
			int last;
			if (this.rowsPerPage >= this.messages.size()) {
				first = 0;
				last = this.messages.size() - 1;
				this.scrollOffset = 0;
			} else {
				first = this.messages.size() - 1 - this.rowsPerPage - this.scrollOffset;
				last = this.messages.size() - 1 - this.scrollOffset;
				this.setScrollArrows(first > 0, last < this.messages.size() - 1);
			}

			for(int index = first; index <= last; ++index) {
				String line = (String)this.messages.elementAt(index);
				if (this.colorize) {
					boolean prefixed = false;
					// When colorize is set, a line matching both prefixes ends up with the
					// incomingPrefix color, since that check runs last, and an unprefixed line
					// below the top keeps the color of the line above it.
					if (line.startsWith(this.outgoingPrefix)) {
						g.setColor(0, 102, 204);
						prefixed = true;
					}

					if (line.startsWith(this.incomingPrefix)) {
						g.setColor(51, 153, 0);
						prefixed = true;
					}

					// A continuation line at the top takes the color of the message it belongs to
					if (index == first && !prefixed) {
						for(int previous = first - 1; previous >= 0; --previous) {
							String earlier = (String)this.messages.elementAt(previous);
							if (earlier.startsWith(this.outgoingPrefix)) {
								g.setColor(0, 102, 204);
								break;
							}

							if (earlier.startsWith(this.incomingPrefix)) {
								g.setColor(51, 153, 0);
								break;
							}
						}
					}
				}

				g.drawString(line, 3, (index - first) * this.lineHeight, 4 | Graphics.TOP);
			}
		}
	}

	protected void drawContent(Graphics g, int width, int height)
	{
		this.paintLines(g, width, height);
	}

	static {
		font2 = UiHelper.createLargeFont();
		textWidth = IM.screenWidth - 5 - 6;
	}
}
