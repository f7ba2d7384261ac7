/*
 * Shows a ChoiceList split into up to three groups, each a header row followed by its item rows; a
 * collapsed group keeps its items off-screen in parallel vectors. Each item has a key (held in
 * groupItems or collapsedLabels) and a shown text, and is looked up by Config.sameContact on the
 * key. groupStarts holds each header's row index, and shiftStarts moves it whenever rows are added
 * or removed ahead of later groups. An empty group holds one placeholder item keyed " *", and
 * headerDirty marks that state so the header shows a count of zero and the next real item replaces
 * the placeholder. Mutations synchronize on the list and usually end with a repaint.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CollapsibleList extends ChoiceList
{
  /**
   * Row height is the larger of the base font height plus 4 pixels and the height of icon 245, so
   * both the text and that icon fit in a row.
   */
  public static final int rowHeight = Math.max(
      TextUtils.getBaseFont().getHeight() + 4, (Config.getIcon((short) 245))
      .getHeight());
  /**
   * Capacity of every per-group array, set to three in the constructor, so addGroup can be called
   * at most three times.
   */
  private int maxGroups;
  private int groupCount;
  /**
   * Per group, the string id that is formatted with the item count to make the header text.
   */
  private int headerIds[];
  /**
   * Row index of each group's header in the underlying list; when the group is expanded, its items
   * fill the rows right after it, up to the next header.
   */
  private int groupStarts[];
  private boolean sortGroups[];
  /**
   * Keys of the rows shown under an expanded group, in row order; emptied when the group
   * collapses.
   */
  private Vector groupItems[];
  /**
   * While a group is collapsed, these three parallel vectors hold each item's key, its ellipsized
   * shown text and its image at the same index; showGroupItems sets them to null after expanding.
   */
  private Vector collapsedLabels[];
  private Vector collapsedTexts[];
  private Vector collapsedImages[];
  private boolean expandedFlags[];
  /**
   * True while the group holds only the placeholder or has just been cleared; it forces a header
   * count of zero and lets updateItem drop the placeholder before inserting.
   */
  private boolean headerDirty[];
  private javax.microedition.lcdui.Image icon;
  /**
   * Title text built by buildTitle on first paint and reused until setIcon discards it in mode 4.
   */
  private String cachedTitle;
  private static javax.microedition.lcdui.Image collapsedIcon;
  private static javax.microedition.lcdui.Image expandedIcon;
  /**
   * Indent that getItemX applies to item rows that carry no image.
   */
  private final int markWidth = Config.getIcon((short) 244).getWidth();

  
  /**
   * Allocates the per-group arrays at maxGroups; the collapsed vectors stay null until
   * hideGroupItems fills them.
   */
  public CollapsibleList(final String title)
  {
    super(title);
    maxGroups = 3;
    groupCount = 0;
    groupStarts = new int[maxGroups];
    headerIds = new int[maxGroups];
    sortGroups = new boolean[maxGroups];
    groupItems = new Vector[maxGroups];
    collapsedLabels = new Vector[maxGroups];
    collapsedTexts = new Vector[maxGroups];
    collapsedImages = new Vector[maxGroups];
    expandedFlags = new boolean[maxGroups];
    headerDirty = new boolean[maxGroups];
  }
  
  
  public final int getExtraHeight()
  {
    return rowHeight;
  }


  /**
   * Appends the header at the end of the list, so groups must be added in display order and each
   * new group starts after all existing rows. The group starts expanded with the placeholder item,
   * and the return value is the header's row index.
   */
  final public int addGroup(final int title, final boolean sort)
  {
    int index;
    
    synchronized (this)
    {
      groupStarts[groupCount] = index = ((ChoiceList)this)
                      .append(formatTitle(title, 0), collapsedIcon); 
      headerIds[groupCount] = title;
      sortGroups[groupCount] = sort;
      groupItems[groupCount] = new Vector();
      expandedFlags[groupCount] = true;
      headerDirty[groupCount] = true;
      // The placeholder makes the new group non-empty at once; because headerDirty is already
      // true, updateHeader shows a count of zero.
      insertSorted(groupCount, " *", StringTable.getString(85), null);
      updateHeader(groupCount);
      // Incremented only after the placeholder is inserted, so until then shiftStarts finds no
      // later groups to move.
      ++groupCount;
    }
    ((TitledCanvas)this).repaintNow();
    return index;
  }


  /**
   * Formats the string id with the count as its only argument.
   */
  private final String formatTitle(final int title, final int count)
  {
    return StringTable.getFormattedString
        (title, new String[] { Integer.toString(count) });
  }


  /**
   * Inserts a new item into its group at the sorted position, or at the top for an unsorted group,
   * whether the group is expanded or collapsed. The text is shortened to the canvas width less the
   * image width; for example, 240 minus 16 gives 224 pixels.
   */
  public final void updateItem(final int group, final String item,
      String text, final javax.microedition.lcdui.Image image, 
      final boolean repaint)
  {
    synchronized (this)
    {
      // If the group only holds the placeholder item, clear it first
      if (headerDirty[group])
      {
        resetGroup(group, false);
        // Cleared after resetGroup so the header update inside insertSorted counts the new item;
        // one real item gives a count of 1.
        headerDirty[group] = false;
      }
      int maxWidth = ((Canvas)this).getWidth();
  
      if (image != null)
        maxWidth -= image.getWidth();
      insertSorted(group, item, DialogScreen.ellipsize
          (text, maxWidth, 6), image);
    }
    if (repaint)
      ((TitledCanvas)this).repaintNow();
  }


  /**
   * Routes the item to the expanded or the collapsed store according to the group's current state,
   * then refreshes the header count.
   */
  private final synchronized void insertSorted(int group, String item,
    String text, javax.microedition.lcdui.Image image)
  {
    if (expandedFlags[group])
      insertExpanded(group, item, text, image);
    else
      insertCollapsed(group, item, text, image);
    updateHeader(group);
  }


  /**
   * Sorted groups compare lower-cased shown texts and insert before the first greater one, so
   * equal texts keep their arrival order; unsorted groups insert at position 0, so the newest item
   * comes first. All three vectors get the same index so they stay aligned.
   */
  private final synchronized void insertCollapsed(int group, String item,
    String text, javax.microedition.lcdui.Image image)
  {
    int index = 0;
    final Vector labels = collapsedLabels[group];
    final Vector texts = collapsedTexts[group];

    if (sortGroups[group])
    {
      final String itemLower = text.toLowerCase();

      for (; index < labels.size(); ++index)
        if (itemLower.compareTo(((String)texts.elementAt(index))
            .toLowerCase()) < 0)
          break;
    }
    labels.insertElementAt(item, index);
    texts.insertElementAt(text, index);
    collapsedImages[group].insertElementAt(image, index);
  }


  /**
   * Uses the same ordering rule as insertCollapsed but compares against the labels of rows already
   * in the list. For example, with rows "alice" and "carol" under a header at row 4, "Bob" stops
   * at index 1 and goes to row 6. Every later group's header then moves down one row.
   */
  private final synchronized void insertExpanded(final int group, final String item,
      final String text, final javax.microedition.lcdui.Image image)
  {
    int index = 0;
    final Vector items = groupItems[group];
    // +1 skips the group header
    final int start = groupStarts[group] + 1;

    if (sortGroups[group])
    {
      final String itemLower = text.toLowerCase();

      for (; index < items.size(); ++index)
        if (itemLower.compareTo(((ChoiceList)this)
            .getLabel((start + index)).toLowerCase()) < 0)
          break;
    }
    // Turns the position within the group into a list row index; the items vector takes the
    // position within the group again on the next line.
    index += start;
    items.insertElementAt(item, index - start);
      ((ChoiceList)this).insertItem(index, text, image);
    shiftStarts(group, 1);
  }


  /**
   * Replaces the shown text and image of an existing item without moving it to a new sorted
   * position; an unknown item is ignored. Only the expanded case repaints.
   */
  public final void setItemLabel(final int group, final String item, String label,
      final javax.microedition.lcdui.Image image)
  {
    int maxWidth = ((Canvas)this).getWidth();
    
    if (image != null)
      maxWidth -= image.getWidth();
    label = DialogScreen.ellipsize(label, maxWidth, 6);
    if (expandedFlags[group])
    {
      updateExpanded(group, item, label, image);
      ((TitledCanvas)this).repaintNow();
    }
    else
      updateCollapsed(group, item, label, image);
  }


  /**
   * The row is the header row plus one plus the item's position within the group.
   */
  private final synchronized void updateExpanded(int group, String item,
    String label, javax.microedition.lcdui.Image image)
  {
    int index;
    
    if ((index = indexOfItem(group, item)) != -1)
      ((ChoiceList)this).setItem(groupStarts[group] + index + 1, label, image);
  }


  /**
   * Keys stay unchanged; only the text and image at the found index are replaced.
   */
  private final synchronized void updateCollapsed(int group, String item,
    String label, javax.microedition.lcdui.Image image)
  {
    int index;

    if ((index = indexOfItem(group, item)) != -1)
    {
      collapsedTexts[group].setElementAt(label, index);
      collapsedImages[group].setElementAt(image, index);
    }
  }


  /**
   * Expands a collapsed group first, without a repaint, so the item has a row, and then selects
   * that row.
   */
  public final void focusItem(int group, String item)
  {
    int cursor = 0;
    int index;

    if (!expandedFlags[group])
      showGroupItems(group);
    if ((index = indexOfItem(group, item)) != -1)
    {
      cursor = group + 1;     // skip the header rows up to this group
      // Each earlier expanded group adds its item rows, and a collapsed group adds only its
      // header. For example, for group 2 with group 0 expanded holding 3 items and group 1
      // collapsed, cursor is 3 + 3 = 6, the row after group 2's header at 5.
      for (int i = 0; i < group; ++i)
        if (expandedFlags[i])
          cursor += groupItems[i].size();
      ((ChoiceList)this).setSelectedIndex(index + cursor, true);
    }
  }


  /**
   * Scans from the last group down and returns the first whose header is at or above the cursor,
   * since starts increase with group index; a cursor before the first header gives -1.
   */
  public final synchronized int getGroupAtCursor()
  {
    final int cursor = ((ChoiceList)this).getSelectedIndex();
    
    for (int i = groupCount - 1; i >= 0; --i)
      if (cursor >= groupStarts[i])
        return i;
    return -1;
  }
  
  
  /**
   * Returns the key, not the shown text, of the selected item row.
   */
  public final synchronized String getSelectedText()
  {
    final int group = getGroupAtCursor();
    int index;
 
    if (group != -1)
    {
      // Position within the group; the header row gives -1, which the range check below rejects.
      index = ((ChoiceList)this).getSelectedIndex() - groupStarts[group] - 1;

      if (index >= 0 && index < groupItems[group].size())
        return (String)groupItems[group].elementAt(index);
    }
    // Header rows and an empty cursor give an empty string
    return "";
  }


  public final synchronized boolean containsItem(final int group, final String item)
  {
    if (indexOfItem(group, item) != -1)
      return true;
    return false;
  }


  /**
   * Delegates to removeItem with repaint turned on, so the matching item is deleted from the
   * group.
   */
  final public void addItem(final int group, final String item)
  {
    removeItem(group, item, true);
  }


  final public void removeItem(final int group, final String item, final boolean repaint)
  {
    deleteItem(group, item);
    if (repaint)
      ((TitledCanvas)this).repaintNow();
  }


  /**
   * When the last item goes, the placeholder is put back, so a group never shows zero rows.
   */
  private final synchronized void deleteItem(final int group, final String item)
  {
    if (expandedFlags[group])
      deleteExpandedItem(group, item);
    else
      deleteCollapsedItem(group, item);
    // Have removed last real item; append non-selected
    if (getItemCount(group) == 0)
    {
      headerDirty[group] = true;
      insertSorted(group, " *", StringTable.getString(85), null);
    }
    // Covers the case where items remain; when the placeholder is added, insertSorted has already
    // updated the header.
    updateHeader(group);
  }


  private final synchronized void deleteExpandedItem(int group, String item)
  {
    int index;
    
    if ((index = indexOfItem(group, item)) != -1)
    {
      groupItems[group].removeElementAt(index);
      ((ChoiceList)this).removeItem(groupStarts[group] + index + 1);    // skip over header title
      // Headers of later groups move up one row.
      shiftStarts(group, -1);
    }
  }


  private final synchronized void deleteCollapsedItem(int group, String item)
  {
    int index;

    if ((index = indexOfItem(group, item)) != -1)
    {
      collapsedLabels[group].removeElementAt(index);
      collapsedTexts[group].removeElementAt(index);
      collapsedImages[group].removeElementAt(index);
    }
  }


  final public void clearGroup(final int group)
  {
    resetGroup(group, true);    
  }


  /**
   * Drops every item of the group, the placeholder included, and marks the group dirty. With
   * addDummyItem false the header text is not updated here; updateItem relies on this and inserts
   * a real item right after.
   */
  public final void resetGroup(final int group, final boolean addDummyItem)
  {
    synchronized (this)
    {
      if (expandedFlags[group])
        clearExpandedItems(group);
      else
        resetCollapsedLists(group);
      headerDirty[group] = true;
      // Items have been cleared, so add the placeholder to the list
      if (addDummyItem)
        insertSorted(group, " *", StringTable.getString(85), null);
    }
  }


  /**
   * Removing at the same row again and again deletes the whole block, because each removal moves
   * the next item up into that row. For example, three items under a header at row 4 are all
   * removed at row 5.
   */
  private final synchronized void clearExpandedItems(final int group)
  {
    final Vector items = groupItems[group];
    final int size = items.size();
    
    if (size > 0)
    {
      final int start = groupStarts[group] + 1;
      
      for (int i = 0; i < size; ++i)
        ((ChoiceList)this).removeItem(start);
      shiftStarts(group, -size);
      // The shown rows are gone, so the key vector is replaced to stay aligned with them.
      groupItems[group] = new Vector();
    }
  }


  /**
   * Resets the list of labels, text items and images for the given group.
   * @param group Index of the group to clear.
   */
  private final synchronized void resetCollapsedLists(final int group)
  {
    collapsedLabels[group] = new Vector();
    collapsedTexts[group] = new Vector();
    collapsedImages[group] = new Vector();
  }


  /**
   * Keeps only the items whose keys match some entry of items by Config.sameContact; a null or
   * empty items clears the group and adds the placeholder.
   */
  public final synchronized void removeMatching(final int group, final String[] items)
  {
    // delete all but the given items
    if (null == items || items.length == 0)
      clearGroup(group); 
    else
    {
      final boolean[] remove;
      boolean expanded = false;
      final Vector list;
  
      if (expandedFlags[group])
      {
        list = groupItems[group];
        expanded = true;
      }
      else
        list = collapsedLabels[group];
      // All marks are computed first, and removals then run from the end, so earlier removals
      // don't shift pending indices or row numbers.
      remove = new boolean[list.size()];
      
      for (int i = 0; i < list.size(); ++i)
      {
        remove[i] = true;
        
        for (int j = 0; j < items.length; ++j)
          if (Config.sameContact(items[j], (String)list.elementAt(i)))
          {
            remove[i] = false;
            break;
          }
      }
  
      for (int i = remove.length - 1; i >= 0; --i)
      {
        if (remove[i])
          if (expanded)
          {
            groupItems[group].removeElementAt(i);
            ((ChoiceList)this).removeItem(groupStarts[group] + i + 1);
            shiftStarts(group, -1);
          }
          else
          {
            collapsedLabels[group].removeElementAt(i);
            collapsedTexts[group].removeElementAt(i);
            collapsedImages[group].removeElementAt(i);
          }
      }
      // Have removed last real item; append non-selected
      if (getItemCount(group) == 0)
      {
        headerDirty[group] = true;
        insertSorted(group, " *", StringTable.getString(85), null);
      }
      updateHeader(group);
    }
  }
  
  
  /**
   * Returns the list index of an item. 
   * 
   * @param group The index of the group to search.
   * 
   * @param item The string to search for.
   * 
   * @return Index of the item if found, or -1 if not found.
   * 
   */
  public final synchronized int indexOfItem(final int group, final String item)
  {
    final Vector list;
    
    // The result is a position within the group, not a list row; callers add the header row plus
    // one when they need a row.
    if (expandedFlags[group])
      list = groupItems[group];
    else
      list = collapsedLabels[group];
    for (int i = 0; i < list.size(); ++i)
      if (Config.sameContact(item, (String)list.elementAt(i)))
        return i;
    return -1;
  }


  /**
   * Moves the headers of the groups after fromIndex by delta rows; the group's own header stays
   * put, because its rows lie after it.
   */
  private final void shiftStarts(int fromIndex, final int delta)
  {
    for (int i = fromIndex + 1; i < groupCount; ++i)
      groupStarts[i] += delta;
  }


  public final boolean isCursorOnHeader()
  {
    return isHeaderAt(((ChoiceList)this).getSelectedIndex());
  }


  private final boolean isHeaderAt(int index)
  {
    for (int i = 0; i < groupCount; ++i)
      if (index == groupStarts[i])
        return true;
    return false;
  }


  /**
   * Header rows and rows with an image start at baseOffset; rows without an image are indented by
   * markWidth.
   */
  public final int getItemX(final int index, final int baseOffset)
  {
    if (isHeaderAt(index))
      return baseOffset;
    else if (((ChoiceList)this).getIcon(index) == null)
      return (baseOffset + markWidth);
    return baseOffset;
  }


  public final boolean isExpanded(int group)
  {
    return expandedFlags[group];
  }


  public final void keyPressed(int keyCode)
  {
    // Space on a header toggles that group; getGroupAtCursor returns that header's group because
    // the cursor sits on it.
    if (keyCode > 0 && (char)keyCode == ' ' && isHeaderAt(((ChoiceList)this).getSelectedIndex()))
    {
      int group = getGroupAtCursor();
      
      if (expandedFlags[group])
        collapseGroup(group);
      else
        expandGroup(group);
      ((TitledCanvas)this).repaintNow();
    }
    else
    {
      super.keyPressed(keyCode);
      // Step past the placeholder item
      if (isMarkSelected())
        super.keyPressed(keyCode);
    }
  }


  public final void collapseGroup(int group)
  {
    hideGroupItems(group);
    ((TitledCanvas)this).repaintNow();
  }


  /**
   * Copies keys, shown texts and images out of the list rows before clearExpandedItems deletes
   * them, then sets expandedIcon on the header and clears the flag. This order matters: clearing
   * first would lose the texts and images.
   */
  private final synchronized void hideGroupItems(int group)
  {
    // Cache the labels for later
    int size = groupItems[group].size();

    collapsedLabels[group] = new Vector(size);
    collapsedTexts[group] = new Vector(size);
    collapsedImages[group] = new Vector(size);

    // Move the labels and images to the collapsed lists
    int firstItem = groupStarts[group] + 1;
    // item 0 is the group title
    for (int i0 = 0; i0 < size; ++i0)
    {
      collapsedLabels[group].addElement(groupItems[group].elementAt(i0));
      collapsedTexts[group].addElement(((ChoiceList)this).getLabel(firstItem + i0));
      collapsedImages[group].addElement(((ChoiceList)this).getIcon(firstItem + i0));
    }
    clearExpandedItems(group);
    // Set the title to show the expand icon
    int index = groupStarts[group];

    ((ChoiceList)this).setItem(index, ((ChoiceList)this).getLabel(index), expandedIcon);
    expandedFlags[group] = false;
  }


  public final void expandGroup(int group)
  {
    if (!expandedFlags[group])
    {
      showGroupItems(group);
      ((TitledCanvas)this).repaintNow();
    }
  }


  private final synchronized void showGroupItems(int group)
  {
    // set the flag now to keep items sorted properly
    expandedFlags[group] = true;
    
    int size = collapsedLabels[group].size();
    
    // insertSorted now routes to insertExpanded, which gives each item a row and shifts later
    // headers; each call also rewrites the header count.
    for (int i = 0; i < size; ++i)
      insertSorted(group, (String)collapsedLabels[group].elementAt(i),
          (String)collapsedTexts[group].elementAt(i), 
          (javax.microedition.lcdui.Image)collapsedImages[group].elementAt(i));
    // Set to null only after the loop; while the flag is true, getItemCount and indexOfItem read
    // groupItems instead.
    collapsedLabels[group] = null;
    collapsedTexts[group] = null;
    collapsedImages[group] = null;
    
    // Set the title to show the collapse icon
    int index = groupStarts[group];

    ((ChoiceList)this).setItem(index, ((ChoiceList)this).getLabel(index), collapsedIcon);
  }


  public final void refreshGroup(int group)
  {
      updateHeader(group);
    ((TitledCanvas)this).repaintNow();
  }


  /**
   * Rebuilds the header text with the item count and keeps the header's current icon; a dirty
   * group shows 0 even though it holds the placeholder.
   */
  private final synchronized void updateHeader(int group)
  {
    int count = (headerDirty[group] ? 0 : getItemCount(group));
    final int index = groupStarts[group];
    String text = formatTitle(headerIds[group], count);
    
    ((ChoiceList)this).setItem(index, text, ((ChoiceList)this).getIcon(index));
  }


  /**
   * The count includes the placeholder item when it is present.
   */
  public final synchronized int getItemCount(int group)
  {
    if (expandedFlags[group])
      return groupItems[group].size();
    else
      return collapsedLabels[group].size();
  }


  /**
   * Compares with the key " *" given to placeholder items.
   */
  public final boolean isHeaderText(final String text)
  {
    return text.equals(" *");
  }


  /**
   * True when the selected row is a placeholder item; keyPressed uses this to step past it.
   */
  public final boolean isMarkSelected()
  {
    return getSelectedText().equals(" *");
  }

  
  /**
   * Loads the two header icons once for all instances; addGroup, hideGroupItems and showGroupItems
   * set them on header rows.
   */
  static
  {
    collapsedIcon =
      Config.getIcon((short) 4608); 
    expandedIcon =
      Config.getIcon((short) 4864);
  }


  /**
   * Only in mode 4 is the cached title discarded, so it is rebuilt with the new icon's offset;
   * otherwise the title built at first paint is kept.
   */
  public final void setIcon(javax.microedition.lcdui.Image icon)
  {
    if (Config.isMode4())
      cachedTitle = null;
    this.icon = icon;
    ((TitledCanvas)this).repaintNow();
  }


  /**
   * Colors follow the base list's noSelection flag. The icon is centred vertically, so a 16-pixel
   * icon in a 20-pixel header sits at y 2, and the title starts 2 pixels after it.
   */
  public final void paintHeader(final Graphics graphics, final int width, final int height)
  {
    if (super.noSelection)
      graphics.setColor(0x0000FF);
    else
      graphics.setColor(0xE0E0E0);

    int xOffset = 0;
    
    graphics.fillRect(0, 0, width, height);
    if (icon != null)
    {
      final int yOffset = (height - icon.getHeight()) / 2;
      
      graphics.drawImage(icon, xOffset, yOffset, Graphics.TOP | Graphics.LEFT);
      xOffset += (2 + icon.getWidth());
    }

    if (cachedTitle == null)
      cachedTitle = buildTitle(xOffset);
    if (super.noSelection)
      graphics.setColor(0xFFFFFF);
    else
      graphics.setColor(0x000080);
    graphics.setFont(TextUtils.getBaseFont());
    graphics.drawString(cachedTitle, xOffset, 2, Graphics.TOP | Graphics.LEFT);
  }
  
  
  /**
   * In mode 4 the template is fitted to the width left after the offset and the type label, and
   * the label is then appended; for example, 240 - 18 - 50 leaves 172 pixels for the template.
   */
  private final String buildTitle(final int xOffset)
  {
    final Font font = TextUtils.getBaseFont();
    
    if (Config.isMode4())
    {
      final int id = Config.getInt((short) 7);
      final String label = EntryDirectory.typeChoiceAt(id);
      final int labelWidth = font.stringWidth(label);

      return
          DialogScreen.formatTemplate
              (
                  1038,
                  Config.getString((short) 101), 
                  // ensure that the label fits onto one line with the suffix
                  IM.canvasWidth - xOffset - labelWidth, 
                  font
              ) +
          label;
    }

    return DialogScreen.formatTemplate
        (
            1038,
            Config.getString((short) 101),
            IM.canvasWidth - xOffset,
            font
        );  
  }
}
