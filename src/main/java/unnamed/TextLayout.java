/*
 * Lays out a stream of rich content into lines. Each entry of `lines` is the head of a doubly
 * linked chain of DisplayItem objects, linked through next and previous. Appends go to currentLine
 * while remainingWidth tracks the space left on it. An item that does not fit is wrapped or moved
 * down behind a soft break (kind 2); a forced break (kind 3) ends the line explicitly. A line's
 * height is its tallest item, and scrollTop indexes the first shown line. lastVisibleLine and
 * firstVisibleLine convert between line indexes and viewHeight. Focus moves among boxed items, and
 * each change is reported to listener.handleChange. Text whose style lacks a font uses font or
 * boldFont.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class TextLayout {
  int viewHeight;
  int maxWidth;
  /**
   * Pixels left on currentLine; it goes back to maxWidth whenever a line ends.
   */
  private int remainingWidth;
  /**
   * Line that receives appended items; it may equal lines.size(), in which case the next append
   * opens that line.
   */
  int currentLine;
  /**
   * Each element is the first DisplayItem of a line; the rest of the line hangs off its next
   * links.
   */
  Vector lines = new Vector();
  int scrollTop = 0;
  /**
   * Number of lines the focus movers scroll when no focusable item is in reach.
   */
  private int pageStep = 2;
  int caret = 0;
  DisplayItem focusItem;
  /**
   * Source of keys for links, buttons, headings, icons and fixed items; starts at 1 and is reset
   * by clear.
   */
  private int nextId = 1;
  Callback listener;
  private ImageStrip image;
  Font font;
  Font boldFont;

  public TextLayout(int maxWidth, int viewHeight, Callback listener,
      int orientation) {
    this.viewHeight = viewHeight;
    this.maxWidth = maxWidth;
    this.remainingWidth = maxWidth;
    this.currentLine = 0;
    this.nextId = 1;
    this.listener = listener;
    this.pageStep = 2;
  }

  /**
   * Returns early when the size is unchanged and content exists. Without force it only records the
   * new size. With force it re-inserts every item of every line into a fresh vector. Kind 2 has no
   * case in the switch, so the old soft breaks are dropped and new ones are added only where the
   * new width needs them.
   */
  public final void reflow(int newWidth, int newHeight, boolean force) {
    if (this.maxWidth == newWidth
        && this.viewHeight == newHeight
        && !this.lines.isEmpty()) {
      return;
    }

    this.maxWidth = newWidth;
    this.viewHeight = newHeight;
    this.remainingWidth = this.maxWidth;

    if (force) {
      Vector newLines = new Vector ();
      this.remainingWidth = this.maxWidth;
      this.currentLine = 0;

      for (int ln = 0; ln < this.lines.size(); ln++) {
        DisplayItem item = (DisplayItem) this.lines.elementAt(ln);

        while (item != null) {
          // next is saved first because insertItem rewrites item.next.
          DisplayItem next = item.next;

          switch (item.kind) {
            case 0:
            case 4:
            case 5:
            case 7:
              if (item.width <= this.remainingWidth) {
                insertItem(newLines, this.currentLine, item);
                this.remainingWidth -= item.width;
              } else {
                // Picks the same font as addText: the style's normal font, the bold one for
                // underlined styles, and the layout fonts as fallback.
                Font f = item.style != null && item.style.normalFont != null
                    ? item.style.normalFont
                    : this.font;
                if (item.style != null && item.style.underlined) {
                  f = item.style.boldFont != null
                      ? item.style.boldFont
                      : this.boldFont;
                }
                String str = item.text;
                String sfx = item.suffix;
                String space = sfx.length() > 0 ? " " : "";
                // extra is the width of the suffix plus one space, added to every wrapped segment;
                // with an empty suffix both are empty and extra is 0.
                int extra = f.stringWidth(sfx + space);
                // An item that does not fit always starts its wrapped segments on a fresh line.
                insertItem(newLines, this.currentLine, new DisplayItem(2, null));
                this.remainingWidth = this.maxWidth;
                this.currentLine++;
                Vector segs = MiscUtil.wrapText(str, f, this.maxWidth);
                int origLn = this.currentLine;
                for (int i = 0; i < segs.size(); i++) {
                  this.remainingWidth = this.maxWidth;
                  String seg = segs.elementAt(i).toString();
                  // An empty first segment becomes an extra line break instead of an empty item.
                  if (i == 0 && MiscUtil.isNullOrEmpty(seg)) {
                    insertItem(newLines, this.currentLine, new DisplayItem(2, null));
                    this.remainingWidth = this.maxWidth;
                    this.currentLine++;
                  } else {
                    DisplayItem di = new DisplayItem(item.kind, item.style);
                    di.text = seg;
                    di.width = f.stringWidth(di.text) + extra;
                    di.height = f.getHeight();
                    di.key = item.key;
                    di.groupId = item.groupId;
                    di.align = item.align;
                    if (item.kind == 4 || item.kind == 5) {
                      di.prefix = item.prefix;
                    } else {
                      di.prefix = item.prefix;
                    }
                    di.mode = item.mode;
                    di.suffix = sfx;
                    this.remainingWidth -= di.width;
                    // Multi-segment headings or buttons without a group get the line of their
                    // first segment as groupId, so focus movement treats the segments as one
                    // target.
                    if ((item.kind == 4 || item.kind == 5)
                        && segs.size() > 1
                        && di.groupId == -1) {
                      di.groupId = origLn;
                      segs.size();
                    }
                    insertItem(newLines, this.currentLine, di);
                    if (i < segs.size() - 1) {
                      insertItem(newLines, this.currentLine, new DisplayItem(2, null));
                      this.remainingWidth = this.maxWidth;
                      this.currentLine++;
                    }
                  }
                }
              }
              break;
            case 1:
            case 6:
              if (item.width <= this.remainingWidth) {
                insertItem(newLines, this.currentLine, item);
                this.remainingWidth -= item.width;
              } else {
                insertItem(newLines, this.currentLine, new DisplayItem(2, null));
                this.remainingWidth = this.maxWidth;
                this.currentLine++;
                insertItem(newLines, this.currentLine, item);
                this.remainingWidth -= item.width;
              }
              break;
            case 3:
              // Forced breaks take their height again from the current font, or 0 when no font is
              // set.
              item.height = this.font != null ? this.font.getHeight() : 0;
              insertItem(newLines, this.currentLine, item);
              this.remainingWidth = this.maxWidth;
              this.currentLine++;
              break;
            case 8:
              if (item.width <= this.remainingWidth) {
                insertItem(newLines, this.currentLine, item);
                this.remainingWidth -= item.width;
              } else {
                insertItem(newLines, this.currentLine, new DisplayItem(2, null));
                this.remainingWidth = this.maxWidth;
                this.currentLine++;
                insertItem(newLines, this.currentLine, item);
                this.remainingWidth -= item.width;
              }
              break;
          }

          item = next;
        }
      }

      this.lines = newLines;
    }
  }

  public final void setFocusItem(DisplayItem item) {
    if (this.listener != null) {
      this.listener.handleChange(this.focusItem, item);
    }
    this.focusItem = item;
  }

  public final void clear() {
    this.lines.removeAllElements();
    this.focusItem = null;
    this.currentLine = 0;
    this.remainingWidth = this.maxWidth;
    this.caret = 0;
    this.scrollTop = 0;
    this.nextId = 1;
  }

  /**
   * Appends item to the end of line lineNum in list, and stamps the line index into span. When
   * lineNum is list.size() or more, the item starts a new line at index list.size(). The item's
   * next link is cleared, so callers must read it beforehand.
   */
  private void insertItem(Vector list, int lineNum, DisplayItem item) {
    item.span = lineNum;
    DisplayItem lastItem = null;

    if (lineNum < list.size()) {
      DisplayItem lineStart = (DisplayItem) list.elementAt(lineNum);
      DisplayItem curr = lineStart;

      while (curr != null) {
        if (curr.next == null) {
          lastItem = curr;
          break;
        }
        curr = curr.next;
      }
    }

    if (lastItem == null) {
      list.addElement(item);
      item.previous = null;
      item.next = null;
    } else {
      lastItem.next = item;
      item.previous = lastItem;
      item.next = null;
    }
  }

  /**
   * A lone "\n" becomes a forced break; anything else is appended as kind 0 text in the style's
   * font, or its bold font when underlined.
   */
  final void addText(String text, String suffix, TextStyle style, int key, byte align) {
    if (!MiscUtil.isEmptyText(text) && text.equals("\n")) {
      addLineBreak(true);
    } else {
      Font f = style != null && style.normalFont != null
          ? style.normalFont
          : this.font;
      if (style != null && style.underlined) {
        f = style.boldFont != null ? style.boldFont : this.boldFont;
      }
      appendWrapped(text, suffix, 0, style, f, null, 0, key, align);
    }
  }

  private void addStyledText(String text, int kind, TextStyle style,
      Font font, String prefix, int id, byte align) {
    appendWrapped(text, null, kind, style, font, prefix, id, 0, align);
  }

  /**
   * If text plus suffix and a space is wider than remainingWidth, TextUtil.wrapText splits it
   * using both the remaining and the full width. Each piece becomes its own item, and soft breaks
   * go between pieces. Text that fits becomes one item whose width includes the suffix.
   */
  private void appendWrapped(String text, String suffix, int kind,
      TextStyle style, Font font, String prefix, int id, int key, byte align) {
    if (!MiscUtil.isEmptyText(text) && text.equals("\n")) {
      addLineBreak(true);
    } else {
      if (suffix == null) {
        suffix = "";
      }
      String space = suffix.length() > 0 ? " " : "";
      int sfxW = font.stringWidth(suffix + space);
      int full = font.stringWidth(text + suffix + space);
      if (full > this.remainingWidth) {
        Vector pieces = TextUtil.wrapText(text, font, this.remainingWidth, this.maxWidth, -1);
        int orig = this.currentLine;
        for (int i = 0; i < pieces.size(); i++) {
          this.remainingWidth = this.maxWidth;
          String p = pieces.elementAt(i).toString();
          if (i == 0 && MiscUtil.isNullOrEmpty(p)) {
            addLineBreak(false);
          } else {
            DisplayItem item = new DisplayItem(kind, style);
            item.text = p;
            item.width = font.stringWidth(item.text) + sfxW;
            item.height = font.getHeight();
            item.key = id;
            item.align = align;
            // Headings and buttons keep the whole unwrapped text in prefix, so every piece carries
            // the full label.
            if (kind == 4 || kind == 5) {
              item.prefix = text;
            } else {
              item.prefix = prefix;
            }
            item.mode = key;
            item.suffix = suffix;
            this.remainingWidth -= item.width;
            // Pieces of a heading or button share the starting line as groupId.
            if ((kind == 4 || kind == 5) && pieces.size() > 0) {
              item.groupId = orig;
              pieces.size();
            }
            appendToLine(this.currentLine, item);
            if (i < pieces.size() - 1) {
              addLineBreak(false);
            }
          }
        }
      } else {
        DisplayItem item = new DisplayItem(kind, style);
        item.text = text;
        item.suffix = suffix;
        item.prefix = prefix;
        item.align = align;
        // Kind 8 items claim the full line width whatever their text measures.
        if (kind == 8) {
          item.width = this.maxWidth;
        } else {
          item.width = full;
        }
        item.height = font.getHeight();
        item.key = id;
        item.mode = key;
        appendToLine(this.currentLine, item);
        this.remainingWidth -= item.width;
      }
    }
  }

  /**
   * style must be non-null because its normalFont is read; the label serves as both text and
   * prefix.
   */
  final void addLink(String label, TextStyle style, byte align) {
    addStyledText(label, 7, style, style.normalFont, label, this.nextId++, align);
  }

  final void addButton(String text, TextStyle style, byte align) {
    addStyledText(text, 5, style, style.normalFont, text, this.nextId++, align);
  }

  /**
   * Icons claim ChatForm.screenWidth as their width, and this resets remainingWidth without moving
   * to a new line.
   */
  final void addIcon(String path, TextStyle style) {
    DisplayItem item = new DisplayItem(8, style);
    item.prefix = path;
    item.text = path;
    item.height = style != null && style.normalFont != null
        ? style.normalFont.getHeight()
        : 0;
    item.width = ChatForm.screenWidth;
    item.key = this.nextId++;
    appendToLine(this.currentLine, item);
    this.remainingWidth = this.maxWidth;
  }

  final void addHeading(String heading, String alt, TextStyle style, byte align) {
    if (alt == null) {
      alt = heading;
    }
    // alt, or the heading itself when alt is null, is what gets measured and shown; the heading is
    // stored in prefix.
    addStyledText(alt, 4, style, style.normalFont, heading, this.nextId++, align);
  }

  /**
   * A null bitmap leaves any previous strip in place.
   */
  public final void setImage(Image bmp, int frameW, int frameH, int padding) {
    if (bmp != null) {
      this.image = new ImageStrip(bmp, frameW, frameH, padding);
    }
  }

  public final ImageStrip getImage() {
    return this.image;
  }

  /**
   * Returns without adding anything when no image strip has been set. imageWidth holds the frame
   * index. The item is at least as tall as the font: a 16x10 frame with a 14-pixel font gives
   * height 14. A frame as wide as the remaining space or wider starts a new line first.
   */
  final void addInlineImage(int index, String alt, TextStyle style, byte align) {
    Font f = style != null && style.normalFont != null
        ? style.normalFont
        : this.font;
    if (this.image == null) return;
    int w = this.image.getFrameWidth();
    int h = this.image.getFrameHeight();
    if (h < f.getHeight()) {
      h = f.getHeight();
    }
    if (w >= this.remainingWidth) {
      addLineBreak(false);
    }
    DisplayItem item = new DisplayItem(1, null);
    item.imageWidth = index;
    item.width = w;
    item.height = h;
    item.text = alt;
    item.align = align;
    appendToLine(this.currentLine, item);
    this.remainingWidth -= w;
  }

  final void addParagraphBreak() {
    addLineBreak(true);
  }

  // A forced break (kind 3) keeps the font height; a soft wrap (kind 2) has none.
  final void addLineBreak(boolean forced) {
    DisplayItem item = new DisplayItem(forced ? 3 : 2, null);
    if (forced) {
      item.height = this.font != null ? this.font.getHeight() : 0;
    }
    appendToLine(this.currentLine, item);
    this.remainingWidth = this.maxWidth;
    // The break item itself closes the old line; the new line appears in lines only when something
    // is appended to it.
    this.currentLine++;
  }

  final void addTag(String code, int height, TextStyle style, byte align) {
    addFixedItem(code, height, 1, style, null, align);
  }

  /**
   * Adds a kind 6 item whose prefix keeps key; alt, when given, replaces the shown text. The line
   * is then treated as full again.
   */
  final void addFixedItem(String key, int height, int type, TextStyle style, String alt, byte align) {
    DisplayItem item = new DisplayItem(6, style);
    item.prefix = key;
    item.text = key;
    item.height = height;
    item.mode = type;
    item.key = this.nextId++;
    item.align = align;
    if (alt != null) {
      item.text = alt;
    }
    appendToLine(this.currentLine, item);
    this.remainingWidth = this.maxWidth;
  }

  /**
   * Clamps pos so the view never starts below the line from which the last line still fits at the
   * bottom; there is no lower bound check.
   */
  public final void setScrollTop(int pos) {
    if (this.lines.isEmpty()) return;
    int last = this.lines.size() - 1;
    if (last < 0) last = 0;
    int maxTop = lastVisibleLine(last);
    if (pos > maxTop) pos = maxTop;
    this.scrollTop = pos;
  }

  public final int getScrollOffset() {
    int total = 0;

    // The extra condition yields 0 when scrollTop is beyond the number of lines.
    for (int i = 0; i < this.scrollTop && this.scrollTop <= this.lines.size(); i++) {
      total += lineHeight(i);
    }

    return total;
  }

  public final int getContentHeight() {
    int total = 0;

    for (int i = 0; i < this.lines.size(); i++) {
      total += lineHeight(i);
    }

    return total;
  }

  /**
   * Same linking as insertItem but into this.lines. It leaves item.next as it is, so items must be
   * new or already unlinked.
   */
  private void appendToLine(int lineNum, DisplayItem item) {
    item.span = lineNum;
    DisplayItem lastItem = null;

    if (lineNum < this.lines.size()) {
      DisplayItem lineStart = (DisplayItem) this.lines.elementAt(lineNum);
      DisplayItem curr = lineStart;

      while (curr != null) {
        if (curr.next == null) {
          lastItem = curr;
          break;
        }
        curr = curr.next;
      }
    }

    if (lastItem == null) {
      this.lines.addElement(item);
    } else {
      lastItem.next = item;
      item.previous = lastItem;
    }
  }

  /**
   * Returns the tallest item height on the line, or 0 for an empty layout or a negative index.
   */
  final int lineHeight(int lineNum) {
    if (this.lines.size() == 0 || lineNum < 0 || lineNum > this.lines.size()) {
      return 0;
    } else {
      DisplayItem item = (DisplayItem) this.lines.elementAt(lineNum);
      if (item == null) return 0;
      int maxH = item.height;
      DisplayItem p = item;

      while ((p = p.next) != null) {
        if (p.height > maxH) {
          maxH = p.height;
        }
      }

      return maxH;
    }
  }

  // Looks along the target's own line first, then line by line in the given direction.
  private DisplayItem findNextFocus(int start, int end, DisplayItem target, int direction) {
    DisplayItem result = null;
    DisplayItem ref = target;
    DisplayItem curr = target;

    while (curr != null) {
      curr = direction == -1 ? curr.previous : curr.next;
      if (curr == null) break;

      // Boxed neighbours with the same key as the start item are skipped, so the wrapped pieces of
      // one link or button are not separate stops.
      if (curr.isBoxed() && curr.key != ref.key) {
        result = curr;
        break;
      }
    }

    int line = start;

    while (line != end && result == null) {
      line += direction;
      if (line >= 0 && line < this.lines.size()) {
        result = direction == -1 ? lastFocusable(line) : firstFocusable(line);
      }
    }

    return result;
  }

  private DisplayItem lastFocusable(int lineNum) {
    DisplayItem item = (DisplayItem) this.lines.elementAt(lineNum);
    DisplayItem last = null;

    while (item != null) {
      if (item.isBoxed()) {
        last = item;
      }

      item = item.next;
    }

    return last;
  }

  private DisplayItem firstFocusable(int lineNum) {
    DisplayItem item = (DisplayItem) this.lines.elementAt(lineNum);

    while (item != null) {
      if (item.isBoxed()) {
        return item;
      }
      item = item.next;
    }

    return null;
  }

  final void moveFocusUp() {
    DisplayItem next = null;

    if (this.focusItem != null) {
      int grp = this.focusItem.groupId;

      do {
        next = findNextFocus(this.focusItem.span, this.scrollTop, this.focusItem, -1);
        if (next != null) {
          this.listener.handleChange(this.focusItem, next);
          this.focusItem = next;
        }
      } while (next != null && next.groupId != -1 && next.groupId == grp);
    }

    if (next == null) {
      DisplayItem last = null;
      int start = this.scrollTop - 1;

      for (int i = 0; i < this.pageStep; i++) {
        if (start - i < 0) {
          break;
        }
        if (last == null) {
          last = lastFocusable(start - i);
        }
      }

      next = last;
      this.scrollTop -= this.pageStep;
      if (this.scrollTop < 0) {
        this.scrollTop = 0;
      }
      setScrollTop(this.scrollTop);
    }

    if (next == null && !this.lines.isEmpty()) {
      int line = firstVisibleLine(this.scrollTop);

      if (this.focusItem != null && this.focusItem.span <= line) {
        return;
      }
      for (int i = this.scrollTop - 1; i != line && next == null; i++, next = firstFocusable(i)) {
      }
    }

    if (next != this.focusItem) {
      this.listener.handleChange(this.focusItem, next);
      this.focusItem = next;
    }
  }

  /**
   * Going backward, reports the end once the bottom visible line is the last line. Going forward,
   * it does so only when there is also no focus target left between the focused line and the
   * bottom of the view.
   */
  public final boolean isAtEnd(boolean forward) {
    int first = firstVisibleLine(this.scrollTop);
    if (!forward) {
      return first == this.lines.size() - 1;
    } else {
      DisplayItem next = null;
      if (this.focusItem != null && this.focusItem.span < first) {
        next = findNextFocus(this.focusItem.span, first, this.focusItem, 1);
      }
      if (next == null && first == this.lines.size() - 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stage one searches downward from the focused line to the bottom visible line, skipping the
   * rest of a group. If nothing is found, the bottom line moves down by pageStep, clamped to the
   * last line. scrollTop is set so that line sits at the bottom, and the first focusable item in
   * the newly shown lines becomes the target.
   */
  final void moveFocusDown() {
    DisplayItem next = null;
    int first = firstVisibleLine(this.scrollTop);
    int end;
    if (this.focusItem != null && this.focusItem.span < first) {
      int grp = this.focusItem.groupId;

      do {
        next = findNextFocus(this.focusItem.span, first, this.focusItem, 1);
        if (next != null) {
          this.listener.handleChange(this.focusItem, next);
          this.focusItem = next;
        }
      } while (next != null && next.groupId != -1 && next.groupId == grp);

    }
    if (next == null) {
      int curr = firstVisibleLine(this.scrollTop);
      end = curr;
      curr += this.pageStep;
      if (curr >= this.lines.size()) {
        curr = this.lines.size() - 1;
      }
      // lastVisibleLine turns the wanted bottom line into the top line that keeps it on screen.
      this.scrollTop = lastVisibleLine(curr);

      for (int i = end + 1; i <= curr; i++) {
        next = firstFocusable(i);
        if (next != null) {
          break;
        }
      }
    }
    if (next == null) {
      int line = firstVisibleLine(this.scrollTop);

      if (this.focusItem != null && this.focusItem.span > this.scrollTop) {
        return;
      }
      for (int i = line; i != this.scrollTop && next == null; i--, next = lastFocusable(i)) {
      }
    }
    if (next != this.focusItem) {
      this.listener.handleChange(this.focusItem, next);
      this.focusItem = next;
    }
  }

  // Walks backwards from startLine while the lines still fit into the view height.
  private int lastVisibleLine(int startLine) {
    int remaining = this.viewHeight;
    int lastVisible = startLine;

    for (int i = startLine; i >= 0 && i < this.lines.size(); i--) {
      int h = lineHeight(i);
      if (remaining < h) break;

      remaining -= h;
      lastVisible = i;
      if (remaining <= 0) break;
    }

    return lastVisible;
  }

  private int firstVisibleLine(int startLine) {
    int remaining = this.viewHeight;
    int lastVisible = startLine;

    for (int i = startLine; i < this.lines.size(); i++) {
      int h = lineHeight(i);
      if (remaining < h) {
        lastVisible = i;
        break;
      }

      remaining -= h;
      lastVisible = i;
      if (remaining <= 0) break;
    }

    return lastVisible;
  }

  public final void scrollToTop() {
    if (!this.lines.isEmpty()) {
      this.scrollTop = 0;
      int end = firstVisibleLine(this.scrollTop);
      focusInRange(this.scrollTop, end, true);
      setScrollTop(this.scrollTop);
    }
  }

  /**
   * Scrolls so the last line sits at the bottom of the view, then searches the visible lines from
   * the bottom for focus.
   */
  public final void scrollToBottom() {
    if (!this.lines.isEmpty()) {
      int last = this.lines.size() - 1;
      if (last < 0) last = 0;
      this.scrollTop = lastVisibleLine(last);
      setScrollTop(this.scrollTop);
      int end = firstVisibleLine(this.scrollTop);
      focusInRange(this.scrollTop, end, false);
    }
  }

  /**
   * Keeps the current focus when its line is below start. Otherwise it takes the first focusable
   * item of the nearest line, scanning from start or from end. A null result clears focus, and the
   * listener hears about every change.
   */
  private void focusInRange(int start, int end, boolean fromTop) {
    DisplayItem focus = null;
    if (this.focusItem != null && this.focusItem.span > start) {
      focus = this.focusItem;
    }
    if (focus == null) {
      if (fromTop) {
        for (int i = start; i <= end; i++) {
          focus = firstFocusable(i);
          if (focus != null) break;
        }
      } else {
        for (int i = end; i >= start; i--) {
          focus = firstFocusable(i);
          if (focus != null) break;
        }
      }
    }
    if (focus != this.focusItem) {
      this.listener.handleChange(this.focusItem, focus);
      this.focusItem = focus;
    }
  }
}
