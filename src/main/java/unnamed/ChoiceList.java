/*
 * Draws a scrollable, single-selection list of labels with optional icons on a TitledCanvas.
 * Labels and icons live in two parallel Vectors kept in step with itemCount by the add, insert and
 * remove methods. selectedIndex marks the focused row, and noSelection lets focus leave the list
 * when the canvas has extra height. paintContent works out the visible rows, scrolls so the
 * selection is visible and draws each row. keyPressed moves the selection with wrap-around before
 * passing the key to the superclass.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChoiceList extends TitledCanvas
{
  private static final Font font = TextUtils.getPlainFont();
  
  private static final int fontHeight     = font.getHeight();
  /**
   * Half the font height, used to center text vertically on a row or the screen.
   */
  private static final int halfFontHeight = fontHeight >> 1;
  private static final int rowHeight      = fontHeight + 2;
  
  /**
   * Must match the size of both Vectors; each mutator changes all three together.
   */
  public int itemCount = 0;
  
  private Vector labels, icons;
  private int selectedIndex;
  private int topIndex;

  /**
   * While true, getSelectedIndex reports -1 and no row is highlighted, but selectedIndex keeps its
   * value.
   */
  public boolean noSelection;
  
  /**
   * Starts at rowHeight and grows to the tallest icon passed to append; it never shrinks.
   */
  private int itemHeight;
  
  // CONSTRUCTOR
  /**
   * Creates a new ChoiceList instance with the given title
   * and no items
   * @param title
   */
  public ChoiceList(String title) 
  {
    labels = new Vector(24);
    icons = new Vector(24);
    selectedIndex = -1;
    topIndex      = 0;
    itemHeight = rowHeight;
    setTitle(title);
  }
  
  /**
   * Appends a new item with the specified label and icon
   * 
   * @param label
   * @return index of the new item
   */
  public final int append(String label, Image ic) 
  {
    // Unlike addItem, this also grows the row height for the icon and repaints.
    int n = addItem(label, ic);
    if (ic!=null) { itemHeight = Math.max(ic.getHeight(), itemHeight); }
    repaintNow();
    return n;
  }

  public final synchronized int addItem(String label, Image ic) 
  {
    labels.addElement( label );
    icons.addElement( ic );
    
    itemCount++;

    // The first item added becomes selected automatically.
    if (selectedIndex == -1) { selectedIndex = 0; }
    return itemCount-1;
  }

  public final synchronized void insertItem(int index, String label, Image ic) 
  {
      labels.insertElementAt( label, index );
      icons.insertElementAt(ic, index);
      
      // Keeps the same item selected when inserting at or before it; e.g. selected 2, insert at 1
      // gives 3. With no selection (-1), the result is 0.
      if (index <= selectedIndex || selectedIndex == -1) { selectedIndex++; }
      
      itemCount++;
  }
  
  public final synchronized void removeItem( int index ) 
  {
    labels.removeElementAt( index );
    icons.removeElementAt( index );
    
    // Removing before the selection shifts it down by one. Removing the selected last item moves
    // it to the new last, and removing a selected middle item leaves the index on the next item.
    // E.g. three items, selected 2, remove 2 gives 1; removing the only item gives -1.
    if (index < selectedIndex || (index == selectedIndex && index == itemCount - 1)) { selectedIndex--; }
    
    itemCount--;
  }
  
  // METHODS
  /**
   * @return the selected index, or -1 if nothing is selected
   */
  public final int getSelectedIndex() {
    if (noSelection) { return -1; }
    return selectedIndex;
  }
  /**
   * Sets the specified item as selected
   * @param index
   */
  public final void setSelectedIndex(int index, boolean notify) 
    throws IndexOutOfBoundsException 
  {
    synchronized (this)
    {
      // -1 is stored regardless of notify. Any other index is stored only when notify is true,
      // after checkIndex, and then noSelection is cleared and the menu is refreshed.
      if (index==-1) 
      {
          selectedIndex = index;
      }
      if (notify)
      {
        checkIndex( index );
        selectedIndex = index;
        noSelection = false;
        // notify the attached menu of the new selection
        if (menu!=null) { menu.refresh(); } 
      }
    }
    repaintNow();
  }
  
  /**
   * Replaces the label and icon only; selection, count and row height are unchanged.
   */
  public final synchronized void setItem( int index, String label, Image ic) 
    throws IndexOutOfBoundsException 
  {
    labels.setElementAt( label, index );
    icons.setElementAt(ic, index);
  }
  
  public final String getLabel( int index ) 
    throws IndexOutOfBoundsException 
  {
    return (String) labels.elementAt(index);
  }   
  public final Image getIcon(int index) 
      throws IndexOutOfBoundsException 
  {
      return (Image) icons.elementAt(index);
  }

  public final void checkIndex( int index ) 
    throws IndexOutOfBoundsException 
  {
    if (index < 0 || index >= itemCount) { 
      throw new IndexOutOfBoundsException();    
    }
  }

  public final void paintContent(Graphics g, int w, int h) 
  {
    // Counts whole rows, and adds one partial row if more than 8 px remain; e.g. h=100 and
    // itemHeight=18 give 5 rows and 10 px left, so 6 rows with a partial one.
    int numRows = h / itemHeight;
    boolean hasBottomPartialRow = false;
    if ((h - numRows * itemHeight) > 8) // enough space to be considered a partial row?
    {
       numRows++;
       hasBottomPartialRow = true;
    }
    // Scrolling runs before drawing so topIndex already keeps the selection in view.
    scrollTo(selectedIndex, numRows, hasBottomPartialRow);
     
    if (itemCount == 0) 
    {
        // Centers the empty-list message vertically.
        int y = ((h >> 1) + 1) - halfFontHeight;
        g.setFont( font );
        g.drawString(StringTable.getString(85), w >> 1, y, Graphics.TOP|Graphics.HCENTER);
    } 
    else
    {
        final int labelX    = 0;
        final int labelY    = 0;
        
        final int firstVisibleIndex = topIndex;
        int lastVisibleIndex = topIndex + numRows;
        if (lastVisibleIndex > itemCount) { lastVisibleIndex = itemCount; }
        
        for( int i = topIndex; i < lastVisibleIndex; i++ ) 
        {
            paintItem(g, i, labelX, labelY + (i - firstVisibleIndex) * itemHeight, itemHeight, 
                    (String) labels.elementAt(i), (Image) icons.elementAt(i), (i==selectedIndex && !noSelection));
        }

        // Arrows show whether items lie above the first or below the last visible row.
        setArrows(firstVisibleIndex > 0, lastVisibleIndex < itemCount);
    }
  } // .. end of paintContent(..)

  /**
   * Per-item x offset hook for subclasses; the default adds no indent.
   */
  public int getItemX(int index, int minX) { return minX; }

  private final void paintItem(Graphics g, int index, int minX, int y, int itemHeight, 
                               String label, Image ic, boolean focused)
  {
      // The row center plus one serves as the icon's VCENTER anchor, and the label top sits half a
      // font height above it.
      final int imgY = y + (itemHeight >> 1) + 1;
      int labelX = getItemX(index, minX);
        
      if (ic!=null)
      {
          g.drawImage(ic, labelX, imgY, Graphics.LEFT|Graphics.VCENTER);
          labelX += ic.getWidth();
      }
      labelX += 2;

      final int labelY = imgY - halfFontHeight; 
      g.setFont( font );

      if (focused) 
      {  
          g.setColor(32, 32, 255);
          // The highlight box is 4 px wider than the text, which is drawn 2 px inside it.
          g.fillRect(labelX, labelY, font.stringWidth(label)+4, fontHeight); 
          g.setColor(0xFF, 0xFF, 0xFF);
      } else {
          g.setColor(0,0,0);
      }
      g.drawString(label, labelX+2, labelY, Graphics.TOP | Graphics.LEFT);


  }

  public void keyPressed(int keyCode) 
  {
      int action = TextUtils.mapKeyToAction(this, keyCode);
      switch (action) 
      {
      // UP 
      case Canvas.UP:
      case Canvas.LEFT:
         
          // Up wraps to the last item from the no-selection state, or from the first row when
          // there is no extra height. With extra height, the first row moves focus out of the list
          // instead.
          if ( (noSelection==true) ||
                  ((getExtraHeight()==0) && (selectedIndex==0)) ) 
          {
              noSelection = false;
              selectedIndex = itemCount - 1;
          } 
          else if ((getExtraHeight()>0) &&
                (selectedIndex==0) && (noSelection==false)) 
          {
              noSelection = true;
          }
          else if ( selectedIndex > 0 )
          {
              selectedIndex--;
          } 
          repaintNow();
          break;
                      
      // DOWN
      case Canvas.RIGHT:
      case Canvas.DOWN:

          // Down from the no-selection state enters the list at item 0. From the last item it
          // wraps to 0, and with extra height it also moves focus out; e.g. three items, selected
          // 2: Down gives 0 with noSelection set, and the next Down highlights 0.
          if ((getExtraHeight()>0) && (noSelection==true) ) 
          {
              selectedIndex = (itemCount > 0) ? 0 : -1;
              noSelection = false;
          } 
          else if ( selectedIndex >= itemCount - 1 ) {
              selectedIndex = (itemCount > 0) ? 0 : -1;

              if (getExtraHeight()>0) {
                noSelection = true;
              }
          } 
          else if ( selectedIndex < itemCount - 1 ) 
          {
              selectedIndex++;
          }
          repaintNow();
          break;

      }
      // Every key, handled or not, also goes to the superclass.
      super.keyPressed(keyCode);
  }
  

  // keep the given index inside the visible rows
  private final void scrollTo( int index, int numRows, boolean showPartialRow ) 
  {
    // -1 leaves the scroll unchanged. A partial bottom row counts as not fully visible, so with 6
    // rows including a partial one, top 0 and index 5, the check sees 6 >= 6 and sets top to 1.
    if( index != -1 ) 
    { 
      if( index < topIndex ) 
      {
        topIndex = index;
      } 
      else 
      {
        int bottomIndex = topIndex + numRows;
        if( showPartialRow ) { index++; }
        if( index >= bottomIndex) 
        {
          topIndex = index - numRows + 1;
        }
      }
    }
  } // .. end of scrollTo(..)

} // .. end of ChoiceList
