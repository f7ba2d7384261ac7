/*
 * Represents one row of a MenuScreen form that can hold child rows. A kind-14 item paints its own
 * row and, when expanded, one row per direct child. It tracks the focused child in `selected`,
 * where null means the item's own row. Children form a doubly linked list through prevSibling and
 * nextSibling, with firstChild and lastChild as its ends, kept in label order on insertion and
 * relabeling. Keys move the focus, or jump to a child by initial letter using cycled key symbols,
 * and commands toggle expansion. Each change reruns updateLayout, which caches heights, and then
 * calls back into the owner; a timer-driven marquee advances scrollOffset when the focused text is
 * wider than the screen.
 */
package unnamed;

import com.oz.mobile.libraries.application.AppContext;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tree UI component associated with MenuScreen.
 */

public final class TreeItem extends FormItem {

    /**
     * Icon drawn left of the row text; -1 means no icon and -2 is only the initial value. For kind
     * 14, paintSelf replaces it on every paint.
     */
    public int iconId = -2;

    /**
     * Full row text; paintRow draws either a truncated copy or, while the marquee runs, a suffix
     * of it.
     */
    private StringBuffer text;

    /**
     * Truncated text cached by paintRow; null forces recomputation on the next paint, and
     * updateScroll does not advance while it is null.
     */
    private String wrappedText = null;

    /**
     * -2 means not yet computed, so getMinHeight runs updateLayout first. For an expanded kind-14
     * item it covers the own row plus every child row, plus anchor.
     */
    public int itemHeight = -2;

    /**
     * updateLayout sets it to 250 plus anchor; getMinWidth returns it and paintRow uses it to cap
     * the row width.
     */
    public int subtreeHeight = -2;

    /**
     * Icon used on the own row while collapsed.
     */
    private short rightImageId;

    /**
     * Icon used on the own row while expanded; updateScroll also uses its width as the margin for
     * the marquee.
     */
    private short leftImageId;

    /**
     * When set and the item is expanded with no children, a placeholder string is drawn and the
     * layout height doubled.
     */
    boolean showPlaceholder;

    /**
     * Passed to insertSortedFrom as mayHaveSameLabel: when false, a child whose label equals an
     * existing one is rejected.
     */
    private boolean sorted;

    /**
     * Time of the last accepted press in cycleKeyChar, used for the 1000 ms repeat window.
     */
    private long lastKeyTime;

    /**
     * Last key handled by cycleKeyChar, stored after the '*' remapping so getNextKeyChar can index
     * with it.
     */
    private int lastKey;

    /**
     * Position in the current key's symbol cycle.
     */
    private int cycleIndex;

    /**
     * Written by updateLayout: 0 for the parent, 1 for each child.
     */
    private int index;

    /**
     * Sort key for sibling order, compared with String.compareTo.
     */
    public String label;

    boolean expanded;

    public TreeItem firstChild;

    public TreeItem lastChild;

    public TreeItem prevSibling;

    public TreeItem nextSibling;

    /**
     * Height of the kind-14 item's own row alone, without child rows or placeholder.
     */
    private int rowHeight;

    /**
     * Focused child of this item; null means the item's own row has focus.
     */
    public TreeItem selected;

    /**
     * Enables the marquee; only create sets it.
     */
    private boolean scrolls = false;

    /**
     * Whether the previous updateScroll call had focus; while false, the next advance restarts
     * from offset 0.
     */
    private boolean scrollStarted = false;

    /**
     * Marquee direction, +1 or -1 characters per step.
     */
    private int scrollStep = 1;

    /**
     * Count of leading characters skipped when a highlighted scrolling row is drawn.
     */
    private int scrollOffset = 0;
        
    /**
     * Only kind 14 keeps both image ids, the placeholder flag and the sorted flag; other kinds
     * keep only leftIconId, as iconId. With scrolls set, the item is marked pressed and a 200
     * timeout is started; updateScroll later raises it to 250.
     */
    public static TreeItem create(MenuScreen form, 
                                        String text, 
                                        short leftIconId, 
                                        short rightIconId, 
                                        short type, 
                                        String label, 
                                        boolean sorted, 
                                        boolean expanded, 
                                        boolean scrolls) {
    	TreeItem ti = createWithIcon(form, text, leftIconId);    	
	    ti.kind = type;
	    ti.label = label;
	    ti.expanded = expanded;
	    if (type == 14) {
	        ti.leftImageId = leftIconId;
	        ti.rightImageId = rightIconId;
	        ti.showPlaceholder = true;
	        ti.sorted = sorted;
	    }
	            
	    if (scrolls) {	        
	        ti.scrolls = scrolls;
	        ti.pressed = true;
	        ti.timeout = 200;
	        ti.restartTimeout();        
	    }
    	
    	return ti;
    }        
    
    /**
     * Wraps the single icon id in an array; createItem reads only its first element.
     */
    private static TreeItem createWithIcon(MenuScreen form, String text, int iconId) {
        return createItem(form, text, new int[]{ iconId });
    }
        
    /**
     * Heights stay at -2 here, so the first size query runs updateLayout.
     */
    private static TreeItem createItem(MenuScreen form, String text, int[] iconIds) {
    	TreeItem ti = new TreeItem();
    	ti.enabled = true;
    	ti.visible = true;  
    	ti.active = true;            
        ti.owner = form;

        ti.text = new StringBuffer(text);
        
        ti.iconId = iconIds[0];       

        return ti;
    }   
            
    /**
     * Computed lazily; after updateLayout the value already includes anchor.
     */
    protected int getMinHeight() {
        if (this.itemHeight == -2) {         	
            updateLayout();         
        }
        return this.itemHeight;
    }

    /**
     * Returns the cached subtreeHeight, e.g. 250 when anchor is 0, computing it on first use.
     */
    protected int getMinWidth() {        
        if (this.subtreeHeight == -2) {        
            updateLayout();
        }
        return this.subtreeHeight;
    }                
                
    public int getPreferredHeight() {
        return getMinHeight();
    }

    /**
     * Same cached value as getMinWidth.
     */
    public int measureSubtreeHeight() {
        return getMinWidth();
    }                   
    
    /**
     * Focus lands on the last child only when the key is -1 or -3 and the item is expanded; any
     * other key, or a collapsed item, focuses the own row. updateHighlight then scrolls the owner
     * to it.
     */
    public void onSelect(int key) {
        if (key != -1 && key != -3 || !expanded) {             
            this.selected = null;
        } else {
            this.selected = this.lastChild;
        }
        updateHighlight();
    }

    /**
     * Only kind 14 runs a marquee step; every kind restarts its timeout.
     */
    public void toggleItem(boolean focus) {                
        switch (this.kind) {
            case 14 : {       
                updateScroll(focus);
                break;
            }
        }
        restartTimeout();      
    }

    /**
     * Null gives empty text. Clearing wrappedText makes the next paint truncate the new text
     * again.
     */
    public void setText(String newText) {
        this.wrappedText = null;
        if (newText == null) {
        	this.text = new StringBuffer();
        } else {
        	this.text = new StringBuffer(newText);	        
        }
        this.owner.itemChanged(this, false);
    }                
    
    /**
     * The transition flag is not used.
     */
    public void paintItem(Graphics g, boolean focused, boolean transition) {
        paintSelf(g, focused);      
    }

    /**
     * Offers a command only while the own row has focus: previousCommand when expanded,
     * nextCommand when collapsed. With a child focused, or for other kinds, it returns null.
     */
    public Command[] getCommands() {
        if (this.kind == 14 && this.selected == null) {
            if (this.expanded) {
                return new Command[] {MenuScreen.previousCommand};
            } else {
                return new Command[] {MenuScreen.nextCommand};
            }
        }
        return null;
    }

    public boolean handleCommand(Command command) {
        boolean result = false;                
        if (this.kind == 14 && 
            (command == MenuScreen.nextCommand 
            || command == MenuScreen.previousCommand 
            || command == MenuScreen.acceptCommand)) {
            
            // Next, prev and select all toggle expansion, then relayout and refresh. With a child
            // focused, the command is not consumed.
            if (this.selected == null) {
                this.expanded = !this.expanded;
                // Recomputes the cached height with or without child rows before invalidateLayout
                // and notifyItem run, so both see the new state.
                updateLayout();
                this.owner.invalidateLayout();
                this.owner.notifyItem(this, true, true);
                result = true;                
                return result;
            }
        }
        return result;
    }

    /**
     * Only kind-14 items consume keys.
     */
    public boolean handleKey(int key) {
        if (this.kind == 14) {
            return processKey(key);
        } 
        return false;
    }

    /**
     * Returns true when the key was consumed. Focus moves between the own row (selected null) and
     * the children, and a consumed key is reported to the owner with showCurrentItem.
     */
    private boolean processKey(int gameAction) {      

        boolean result = false;
        boolean showCurrentItem = false;
        TreeItem old = this.selected;

        // Steps focus back one child, and from the first child back to the own row; on the own row
        // the key is not consumed.
        if (gameAction == -1 || gameAction == -3) {            
            if (this.selected != null) {
                if (this.selected.prevSibling == null) {                	
                    this.selected = null;                     
                } else {
                    this.selected = this.selected.prevSibling;
                }
                result = true;
                showCurrentItem = true;
            }
        } else if (gameAction == -2 || gameAction == -4) {
            if (this.selected == null) {               
                if (this.expanded && this.firstChild != null) {
                    this.selected = this.firstChild;
                    result = true;
                }
            } else {               
                if (this.selected.nextSibling != null) {
                    this.selected = this.selected.nextSibling;
                    result = true;
                }
            }
            showCurrentItem = true;
        } else if (gameAction == -10) {
            AppContext.engine.shutdown();
            result = true;
            showCurrentItem = true;
        } else if (gameAction >= '0' && gameAction - '0' < ItemFactory.keyChars.length
                && this.expanded && this.firstChild != null) {
            
            int ch;
            // Pressing the same key again within 1000 ms yields the key's next symbol, so repeated
            // presses switch the letter searched for.
            if ((ch = cycleKeyChar(gameAction, false)) != -1) {          
                // The search starts after the focused child and wraps to firstChild, so repeated
                // presses of one letter step through every child starting with it.
                TreeItem start;                                                       
                if (this.selected == null) {                    
                    start = firstChild;
                } else {
                    start = this.selected.nextSibling;
                    if (start == null) {
                        start = firstChild;
                    }
                }
                TreeItem it = start;                               
                boolean match = false;
                char search = Character.toUpperCase((char) ch);
  
                // Compares uppercase initials and advances with wraparound, stopping when it
                // returns to the starting child. E.g. children Ann, Bob, Amy with Ann focused and
                // 'A' searched: the search starts at Bob, fails, then matches Amy.
                do {
                    char initial = Character.toUpperCase(start.getText().charAt(0));                       
                    if (initial == search) {
                        match = true;
                    } else {                    
                        if ((start = start.nextSibling) == null) {
                            start = firstChild;
                        }                                             
                        if (start == it) {
                            break;
                        }
                        continue;
                    }                                                         
                } while (!match);                

                if (match) {
                    result = true;
                    showCurrentItem = true;
                    this.selected = start;
                    
                    // The newly focused child's marquee restarts at offset 0 moving forward.
                    if (selected != null) {
                        selected.scrollStep = 1;
                        selected.scrollOffset = 0;  
                    }                                  
                }
            }
        }
        
        // The owner scrolls only when focus actually moved.
        if (this.selected != old) {
            updateHighlight();
        }

        if (result) {
            this.owner.itemChanged(this, showCurrentItem);
        }
        return result;
    }                   

     /**
      * Maps a key to one of its symbols in ItemFactory.keyChars, or returns -1 when the key has no
      * symbol array. '*' is remapped first: 42 + 16 = 58, so it uses index 58 - '0' = 10.
      * keyMap[k][0], when non-null, lists indices into the symbols and sets the cycle length;
      * otherwise the symbols are used in order. Each press records its time, so the window runs
      * from the previous press.
      */
     int cycleKeyChar(int gameAction, boolean forced) {
        int result = -1;
        long currentTime = System.currentTimeMillis();

        int modGameAction = gameAction;        
        if (modGameAction == '*') {
            modGameAction += '\020';
        }

        final char[] keySymbols;

        if ((keySymbols = getKeyChars(modGameAction - '0')) != null) {
            int totalItems;
            int[] keyIndices = null;
            if ((keyIndices = ItemFactory.keyMap[modGameAction - '0'][0]) != null) {
                totalItems = keyIndices.length;
            } else {
                totalItems = keySymbols.length;
            }

            // A repeat of the same key within the window, or a forced call, continues the cycle.
            // With 3 symbols, quick presses give indices 0, 1, 2, 0. A forced call restarts at 0
            // using keyMap[k][2] as indices, while totalItems still comes from keyMap[k][0].
            if (totalItems > 1 && modGameAction == lastKey && 
                    (forced || isWithinCycleWindow(currentTime))) {
                
                if (forced) {
                    cycleIndex = 0;
                    keyIndices = ItemFactory.keyMap[modGameAction - '0'][2];
                } else {
                    cycleIndex = cycleIndex + 1;
                    if (totalItems == cycleIndex) {
                        cycleIndex = 0;
                    }
                }
            } else {
                cycleIndex = 0;
            }

            if (keyIndices != null) {
                result = keySymbols[keyIndices[cycleIndex]];
            } else {
                result = keySymbols[cycleIndex];
            }
            lastKeyTime = currentTime;
            lastKey = modGameAction;
        }
        return result;
    }

    /**
     * The next symbol of the key last cycled by cycleKeyChar, or -1 once all of its symbols have
     * been offered.
     */
    int getNextKeyChar() {
        final char[] keySymbols = getKeyChars(lastKey - '0');
        if (keySymbols == null) {
            return -1;
        }
        int[] keyIndices = ItemFactory.keyMap[lastKey - '0'][0];
        int totalItems = keyIndices != null ? keyIndices.length : keySymbols.length;
        // Unlike cycleKeyChar, it stops at the end instead of wrapping, always uses keyMap[k][0],
        // and leaves lastKeyTime unchanged.
        if (cycleIndex + 1 >= totalItems) {
            return -1;
        }
        cycleIndex = cycleIndex + 1;
        if (keyIndices != null) {
            return keySymbols[keyIndices[cycleIndex]];
        }
        return keySymbols[cycleIndex];
    }

    /**
     * Returns null for an out-of-range index, such as a key below '0'.
     */
    private static char[] getKeyChars(int keyIndex) {
        if (keyIndex >= 0 && keyIndex < ItemFactory.keyChars.length) {
            return ItemFactory.keyChars[keyIndex];
        }
        return null;
    }

    /**
     * Strictly under 1000 ms since the last accepted press: 999 ms counts, 1000 does not.
     */
    private boolean isWithinCycleWindow(long currentTime) {
        if (currentTime - lastKeyTime < 1000L) {
            return true;
        }
        return false;
    }        
    
     /**
      * Draws one row at the given y and returns y plus this row's height, so callers can stack
      * rows. The width is the clip width capped by getMinWidth, e.g. a 176-pixel clip and 250 give
      * 176.
      */
     private int paintRow(Graphics g, boolean highlightRow, int offset) {
        int prevColor = 0;       
              
        int height = this.getRowHeight();
        
        g.setFont(MenuScreen.titleFont);

        int left = 0;           
        
        int xPos = 0;
        int yPos = offset;
                                             
        int subItemHeight = Math.min(g.getClipWidth(), this.getMinWidth());                    
                        
        // Highlights only when asked and this item has no focused child of its own. Either network
        // check in NetworkConfig draws the fill inset inside a background border; otherwise the
        // background is offset one pixel right and down, showing along the bottom and right edges.
        if (highlightRow && this.selected == null) {

       	    if (NetworkConfig.isYahooSelected()) {
       	        g.setColor(MenuScreen.linkBackgroundColor);
       	        g.fillRect(xPos, yPos, subItemHeight, height);
       	        g.setColor(MenuScreen.linkColor);
       	        g.fillRect(xPos+1, yPos+1, subItemHeight - 1 - 1, height - 1 - 1);
       	    } else {
                g.setColor(MenuScreen.linkBackgroundColor);
                g.fillRect(xPos+1, yPos+1, subItemHeight - 1, height - 1);
                g.setColor(MenuScreen.linkColor);
                g.fillRect(xPos, yPos, subItemHeight - 1 - 1, height - 1 - 1);
       	    }
            // Highlighted text uses textBackgroundColor; other rows use titleColor.
            g.setColor(MenuScreen.textBackgroundColor);         
        } else {
            g.setColor(MenuScreen.titleColor);
        }

        // Text starts after a 2-pixel margin, or after the icon plus 6 pixels: a 16-pixel icon
        // gives left = 2 + 16 + 6 = 24.
        left += 2;        

        if (this.iconId != -1) {
            final Image icon = ChatTextUtil.getIcon(this.iconId);
            yPos = offset + (height - icon.getHeight()) / 2;            
            g.drawImage(icon, xPos + 2, yPos, Graphics.TOP | Graphics.LEFT);
            left = left + icon.getWidth() + 6;
        }
               
        // Truncated to the width left of the text once and cached, e.g. 176 - 24 = 152 pixels,
        // until setText clears it.
        if (this.wrappedText == null) {
            this.wrappedText = 
                    MenuScreen.truncate(MenuScreen.defaultFont, 
                        this.text.toString(), subItemHeight - left);            
        }

        // Under either network check, highlighted text is drawn in black, and the prior color is
        // restored after drawing.
        if ((NetworkConfig.isYahooSelected() || NetworkConfig.isAimSelected()) && highlightRow) {
       	    prevColor = g.getColor();
            g.setColor(0x000000);
        }

        int textHeight = MenuScreen.titleFont.getHeight();        

        // Centers the title font vertically in the row.
        yPos = offset + (height - textHeight) / 2;

        if (!highlightRow || !this.scrolls) { // never scroll if row not highlighted
            g.drawString(this.wrappedText, left, yPos, Graphics.TOP | Graphics.LEFT);
        } else {
            // The marquee draws the untruncated text from scrollOffset onward.
            final String scrolled = this.text.toString().substring(this.scrollOffset);
            g.drawString(scrolled, left, yPos, Graphics.TOP | Graphics.LEFT);
        }
        

        if ((NetworkConfig.isYahooSelected() || NetworkConfig.isAimSelected()) && highlightRow) {
            g.setColor(prevColor);
        }

        return offset + height;
    }
    
    /**
     * Draws string 97 at x = 38 in the row below offset. The font height is used as the row
     * height, so the centering term is (h - h) / 2 = 0 and y equals offset.
     */
    private static void paintPlaceholder(Graphics g, int offset) {                                    
        g.setFont(MenuScreen.titleFont);

        String text = Strings.getString(97);        
        int iconHeight = MenuScreen.titleFont.getHeight();

        g.setColor(MenuScreen.titleColor);
        int y = offset + (iconHeight - MenuScreen.titleFont.getHeight()) / 2;
        g.drawString(text, 19 *2, y, Graphics.TOP | Graphics.LEFT);     
    }
    
    /**
     * Kind 14 returns only its own row height, so child rows and the placeholder are not counted;
     * other kinds use itemHeight.
     */
    private int getRowHeight() {
        if (this.kind == 14) {
            return this.rowHeight;
        }
        return this.itemHeight;
    }      
    
    private void paintSelf(Graphics g, boolean highlightRow) {               
    	// For type 14 the icon is chosen on every paint: leftImageId when expanded, rightImageId
    	// when collapsed. This overwrites whatever iconId held.
    	if (this.kind == 14) {
    	    this.iconId = this.expanded ? this.leftImageId : this.rightImageId;
    	}
        // The own row is highlighted only while no child is focused; children stack below it.
        int offset = paintRow(g, highlightRow && this.selected == null, 0);

        // show child folders
        if (this.expanded) {
            if (this.firstChild != null) {
                paintChildren(this.firstChild, g, highlightRow, offset);
            } else if (this.showPlaceholder) {                                
                paintPlaceholder(g, offset);
            }
        }
    }

    /**
     * Rows wholly above the clip are skipped without drawing. E.g. with clipY 100 and 20-pixel
     * rows, a row at 60 is skipped (60 < 80) but a row at 80 is drawn. Drawing stops once the
     * running y passes the clip bottom, and only the focused child gets the highlight.
     */
    private void paintChildren(TreeItem firstChild, Graphics g, boolean highlightRow, int offset) {        
        TreeItem child = firstChild;
        int yOffset = offset;
        int transY = g.getTranslateY();
        int clipY = g.getClipY();        
        while (child != null) {
            if (clipY > transY && yOffset < clipY - (child.getRowHeight())) {
                yOffset = yOffset + child.getRowHeight();
            } else {
                yOffset = child.paintRow(g, highlightRow && child == this.selected, yOffset);
            }
            child = child.nextSibling;
            if (yOffset > g.getClipY() + g.getClipHeight()) {
                return;
            }
        }                  
    }
    
    String getText() {
        return this.text.toString();
    }

    /**
     * For kind 14, scrolls the owner so the focused row is in view. A child's posY is relative to
     * this item, so a parent at 300 with a child at 40 of height 20 gives 340 to 360. The own row
     * uses rowHeight, and other kinds scroll to their whole height only when visible.
     */
    private void updateHighlight() {
        switch (this.kind) {
            case 14: 
                if (this.selected != null) {
                    this.owner.scrollToRange(this.posY + this.selected.posY, this.posY
                            + this.selected.posY + this.selected.getPreferredHeight());
                } else {
                    this.owner.scrollToRange(this.posY, this.posY + this.rowHeight);
                }
                break;
            default :
                if (this.visible) {
                    this.owner.scrollToRange(this.posY, this.posY + getPreferredHeight());
                }            
        }        
    }
    
    /**
     * Returns how many children were inserted. Each successful insertChild already relayouts and
     * notifies, and the batch does so once more at the end. If nothing is inserted, for example
     * all duplicates or a parent that is not kind 14, the owner is not told.
     */
    public int addChildren(TreeItem[] children) {
        int result = 0;
        boolean inserted = false;
        int i = 0;
        while (i < children.length) {                        
            if (insertChild(children[i], false)) {
                ++result;
                inserted = true;
            }
            i = i + 1;
        }        
                
        if (result > 0) {
            if (inserted) {
                updateLayout();
                this.owner.invalidateLayout();
            }
            this.owner.itemChanged(this, false);            
        }
        
        return result;
    }
        
    /**
     * One marquee step, applied to the focused child or else the own row. Without scrolling, focus
     * or a painted text, it resets the offset. Text fits when its width is under the screen width
     * minus the left icon width plus 8, e.g. 176 - (16 + 8) = 152. Otherwise the offset moves by
     * scrollStep, flips to -1 once the remaining suffix fits, and bounces back to step 1 at offset
     * 1 after passing below 0: offsets 1, 2, 3, 2, 1, 0, 1.
     */
    private void updateScroll(boolean gainedFocus) {
        if (!this.scrolls || !gainedFocus || this.wrappedText == null) {
            
                this.scrollStarted = gainedFocus;
                this.scrollStep = 1;
                this.scrollOffset = 0;
                                        
        } else { // focused: advance the marquee if the text is too wide
            // The first focused step raises the timeout to 250 and schedules a repaint; later
            // steps skip this.
            if (this.timeout != 250) {
                this.timeout = 250;
                restartTimeout();
                this.owner.scheduleRepaint(this.timeout);
            }
            
            // The own row's left icon sets the margin for child rows as well.
            Image leftIcon = ChatTextUtil.getIcon(this.leftImageId);
            int imageWidth = (leftIcon).getWidth() + 8;
            
            if (this.selected != null) {
                if (MenuScreen.titleFont.stringWidth(this.selected.text.toString()) < DisplayManager.getWidth() - imageWidth) {
                    this.scrollStarted = gainedFocus;
                    this.selected.scrollStep = 1;
                    this.selected.scrollOffset = 0;                    
                    return;
                } else {
                    if (!this.scrollStarted) {
                        this.selected.scrollStep = 1;
                        this.selected.scrollOffset = 0;
                    }
                    this.selected.scrollOffset = this.selected.scrollOffset + this.selected.scrollStep;
                    if (this.selected.scrollOffset < 0) {
                        this.selected.scrollStep = 1;
                        this.selected.scrollOffset = 1;
                    }
                    
                    // Only the child branch widens the turnaround margin by 12, to icon width plus
                    // 20, e.g. 176 - 36 = 140.
                    imageWidth += 12;
                    if (MenuScreen.titleFont.stringWidth(this.selected.text.toString().substring(this.selected.scrollOffset)) 
                            < DisplayManager.getWidth() - imageWidth) {                        
                        this.selected.scrollStep = -1;
                    }
                    this.scrollStarted = gainedFocus;
                }
            } else { // show parent container's name
                if (MenuScreen.titleFont.stringWidth(this.text.toString()) < DisplayManager.getWidth() - imageWidth) {

                    this.scrollStarted = gainedFocus;
                    this.scrollStep = 1;
                    this.scrollOffset = 0;                                                            
                    return;
                } else {
                    if (!this.scrollStarted) {
                        this.scrollStep = 1;
                        this.scrollOffset = 0;
                    }
                    this.scrollOffset = this.scrollOffset + this.scrollStep;
                    if (this.scrollOffset < 0) {
                        this.scrollStep = 1;
                        this.scrollOffset = 1;
                    }
                    if (MenuScreen.titleFont.stringWidth(this.text.toString().substring(this.scrollOffset)) 
                            < DisplayManager.getWidth() - imageWidth) {                        
                        this.scrollStep = -1;
                    }
                    this.scrollStarted = gainedFocus;                    
                }             
            }            
            // Reached only after an advance; the paths where the text fits return early without
            // notifying.
            this.owner.itemChanged(this, true);                        
        }                        
    }

    /**
     * Inserts one child; on success this relayouts and notifies the owner.
     */
    public boolean addChild(TreeItem newChild) {            
        return insertChild(newChild, false);
    }

    /**
     * Targets the focused child, or else this item; for kind 14 the own-row value is replaced on
     * the next paint.
     */
    public void setIconId(short newIconId) {
        if (this.selected != null) {
            this.selected.iconId = newIconId;
        } else {
            this.iconId = newIconId;
        }
    }
    
    /**
     * Only kind 14 accepts children. An empty list takes the item as both ends. Otherwise
     * insertSortedFrom walks from firstChild with `sorted` as its duplicate flag, and the ends are
     * updated from the new node's links. Relayout and notification run only when the flag argument
     * is false and insertion succeeded.
     */
    private boolean insertChild(TreeItem newSubItem, boolean mayHaveSameLabel) {
        boolean inserted = false;
                    
        if (this.kind != 14) {
            return inserted;
        }            
        
        if (this.firstChild == null) {           
            this.firstChild = newSubItem;
            this.lastChild = newSubItem;
            inserted = true;          
        } else {            
            inserted = this.firstChild.insertSortedFrom(newSubItem, this.sorted);
            if (inserted) {
                if (newSubItem.prevSibling == null) {
                    this.firstChild = newSubItem;
                }

                if (newSubItem.nextSibling == null) {
                    this.lastChild = newSubItem;
                }
            }
            
                   
        }

        if (!mayHaveSameLabel && inserted) {
            this.updateLayout();
            this.owner.invalidateLayout();
            this.owner.itemChanged(this, false);
        }

        return inserted;
    }

    /**
     * Splices the item out, repairing neighbor links or the list ends. Relayout and notification
     * run only when the last flag is false.
     */
    private void unlink(TreeItem item, boolean removing, boolean mayHaveSameLabel) {                
        if (this.kind != 14) {
            return;
        }
        if (item.nextSibling != null) {
            item.nextSibling.prevSibling = item.prevSibling;
        } else {
            if (this.lastChild == item) {
                this.lastChild = item.prevSibling;
            }
        }

        if (item.prevSibling != null) {
            item.prevSibling.nextSibling = item.nextSibling;
        } else {
            if (this.firstChild == item) {
                this.firstChild = item.nextSibling;
            }
        }

        // Runs before the item's links are cleared, since it reads the focused child's siblings.
        // Focus moves to the next sibling, or else the previous one, or to the own row when it was
        // the only child.
        if (removing && this.selected == item) {
            if (this.selected.nextSibling != null) {
                this.selected = this.selected.nextSibling;
            } else {
                this.selected = this.selected.prevSibling;
            }
        }

        // Clearing the links lets the item be inserted again cleanly.
        item.nextSibling = null;
        item.prevSibling = null;
        
        if (!mayHaveSameLabel) {
            this.updateLayout();
            this.owner.invalidateLayout();
            this.owner.itemChanged(this, false);
        }
    }
    
    /**
     * Drops all child references without relayout or notifying; the cached heights keep the old
     * rows until updateLayout runs again.
     */
    public void clearChildren() {      
        this.firstChild = null;
        this.selected = null;
        this.lastChild = null;
    }

    public void removeChild(TreeItem item) {
        unlink(item, true, false);
    }

    /**
     * Sets focus directly and notifies the owner without calling updateHighlight.
     */
    public void setSelected(TreeItem selected) {
        this.selected = selected;
        this.owner.itemChanged(this, false);
    }

    public void setChildLabel(TreeItem item, String newLabel) {
        applyLabel(item, newLabel, false);
    }

    /**
     * Relabels, then moves the item to keep sibling order. It relayouts and notifies but does not
     * call invalidateLayout.
     */
    private void applyLabel(TreeItem item, String newLabel, boolean mayHaveSameLabel) {
        item.label = newLabel;
        reorderLabel(item);

        if (!mayHaveSameLabel) {
            this.updateLayout();
            this.owner.itemChanged(this, false);
        }
    }

    /**
     * If the new label sorts before the previous sibling, the item is spliced out and placed by
     * walking backward; if after the next sibling, by walking forward. Otherwise it stays. E.g. A,
     * C, D with D renamed B: C.insertSortedNext(B) fails at C, then A places B between A and C.
     */
    private void reorderLabel(TreeItem item) {
        if (item.prevSibling != null && item.label.compareTo(item.prevSibling.label) < 0) {
            item.prevSibling.nextSibling = item.nextSibling;
            if (item.nextSibling != null) {
                item.nextSibling.prevSibling = item.prevSibling;
            }            
            if (this.lastChild == item) {
                this.lastChild = item.prevSibling;
            }

            item.prevSibling.insertSortedNext(item);
            if (item.prevSibling == null) {
                this.firstChild = item;
            }
        } else if (item.nextSibling != null && item.label.compareTo(item.nextSibling.label) > 0) {
            item.nextSibling.prevSibling = item.prevSibling;

            if (item.prevSibling != null) {
                item.prevSibling.nextSibling = item.nextSibling;
            }           
            if (this.firstChild == item) {
                this.firstChild = item.nextSibling;
            }            
            item.nextSibling.insertSortedPrev(item);
            if (item.nextSibling == null) {
                this.lastChild = item;
            }            
        }
    }

    /**
     * Walks backward from this and places the item right after the first sibling whose label is
     * smaller; if none is smaller, the item becomes the new head in front of this.
     */
    private void insertSortedNext(TreeItem item) {
        if (item.label.compareTo(this.label) > 0) {
            item.nextSibling = this.nextSibling;
            item.prevSibling = this;
            this.nextSibling.prevSibling = item;
            this.nextSibling = item;
        } else if (this.prevSibling != null) {
            this.prevSibling.insertSortedNext(item);
        } else {
            item.nextSibling = this;
            this.prevSibling = item;
            item.prevSibling = null;
        }
    }

    /**
     * Mirror of insertSortedNext: walks forward, places the item before the first sibling whose
     * label is larger, or appends it at the tail.
     */
    private void insertSortedPrev(TreeItem item) {
        if (item.label.compareTo(this.label) < 0) {
            item.nextSibling = this;
            item.prevSibling = this.prevSibling;
            this.prevSibling.nextSibling = item;
            this.prevSibling = item;
            return;
        }
        
        if (this.nextSibling != null) {
            this.nextSibling.insertSortedPrev(item);
            return;
        }
        
        item.nextSibling = null;
        item.prevSibling = this;
        this.nextSibling = item;        
    }

    /**
     * Returns the focused child's label, or an empty string when the own row has focus.
     */
    public String getSelectedName() {
        String result = "";
        if (this.selected != null) {
            result = this.selected.getLabel();
        }
        return result;
    }

    /**
     * Linear recursive search returning the first child whose label equals name, or null.
     */
    public TreeItem findChild(String name) {
        return findChildFrom(this.firstChild, name);
    }

    private TreeItem findChildFrom(TreeItem subItem, String name) {                

        if (subItem == null) {
            return null;
        }

        if (subItem.getLabel().equals(name)) {
            return subItem;
        }
        return findChildFrom(subItem.nextSibling, name);
    }

    /**
     * Recursively walks toward the tail and inserts before the first node whose label is larger,
     * or appends at the tail. E.g. A, C plus B: A is passed and B goes before C. With the flag
     * false, meeting an equal label returns false and links nothing; with it true, the new item
     * goes after existing equals. The caller fixes firstChild when prevSibling stays null.
     */
    private boolean insertSortedFrom(TreeItem item, boolean mayHaveSameLabel) {
        boolean added = false;

        if (mayHaveSameLabel || item.label.compareTo(this.label) != 0) {
            if (item.label.compareTo(this.label) < 0) {
                item.nextSibling = this;
                item.prevSibling = this.prevSibling;
                if (this.prevSibling != null) {
                    this.prevSibling.nextSibling = item;
                }
                this.prevSibling = item;
                added = true;
            } else if (this.nextSibling == null) {
                item.nextSibling = null;
                item.prevSibling = this;
                this.nextSibling = item;
                added = true;
            } else {
                added = this.nextSibling.insertSortedFrom(item, mayHaveSameLabel);
            }
        }
        return added;
    }    
    
    /**
     * Recomputes cached heights; subtreeHeight is 250 for every kind. Kind 15 is one line of the
     * default font. For kind 14 the row is the title font plus 2, raised to an icon height plus 2
     * when taller: a 14-pixel font gives 16, and a 20-pixel icon gives 22.
     */
    private void updateLayout() {              

        this.subtreeHeight = 250;        

        switch(this.kind) {

            case 15 :
                this.itemHeight = MenuScreen.defaultFont.getHeight();                     
                this.subtreeHeight = 250;                
                break;

            case 14:
                int rowHeight = MenuScreen.titleFont.getHeight() + 2;

                if (this.rightImageId != -1) {
                    final Image rightIcon = ChatTextUtil.getIcon(this.rightImageId);
                    final int iconHeight = rightIcon.getHeight();
                    if (iconHeight > rowHeight) {
                        rowHeight = iconHeight + 2;
                    }
                }

                if (this.leftImageId != -1) {
                    final Image leftIcon = ChatTextUtil.getIcon(this.leftImageId);
                    final int iconHeight = leftIcon.getHeight();
                    if (iconHeight > rowHeight) {
                        rowHeight = iconHeight + 2;
                    }
                }                

                this.itemHeight = rowHeight;
                this.rowHeight = rowHeight;

                this.index = 0;

                if (this.expanded) {
                    // Each child's row height comes only from its own iconId, and its posY is the
                    // running total relative to this item. E.g. a 16-pixel own row and two
                    // 16-pixel children give posY 16 and 32 and an itemHeight of 48.
                    for (TreeItem subItem = this.firstChild; subItem != null; subItem = subItem.nextSibling) {
                        subItem.index = this.index + 1;
               
                        rowHeight = MenuScreen.titleFont.getHeight() + 2;
                        if (subItem.iconId != -1) {
                            final Image icon = ChatTextUtil.getIcon(subItem.iconId);
                            final int iconHeight = icon.getHeight();
                            if (iconHeight > rowHeight) {
                                rowHeight = iconHeight + 2;
                            }
                        }

                        subItem.itemHeight = rowHeight;
                        subItem.subtreeHeight = 250;
                        subItem.posY = this.itemHeight;
                        this.itemHeight += rowHeight;
                    }

                    if (this.showPlaceholder) {
                        if (this.firstChild == null) {
                            // With no children, doubling adds one row-height for the placeholder
                            // text that paintSelf draws below the own row, e.g. 16 becomes 32.
                            this.itemHeight *= 2;
                        }
                    }
                }           
                this.subtreeHeight = 250;                
        }
        
        // Anchor is added after the child offsets were set, so those offsets do not include it.
        this.itemHeight += this.anchor;
        this.subtreeHeight += this.anchor;

    }
    public boolean isSelectable() {
        return true;
    }
}
