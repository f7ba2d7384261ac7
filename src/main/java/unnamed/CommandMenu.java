/*
 * Keeps a single shared command menu: a main list of commands, and for any of them a submenu of
 * child commands with optional icons. It lays the menu out as a popup above the footer, paints
 * numbered rows with arrows, separators, a scroll bar and a sideways scroll for long focused
 * labels, and passes the chosen command to a CommandTarget listener. Most layout and selection
 * state is static, so getInstance is the way to use it. Adding or removing commands only sets
 * layoutDirty, and the next paint runs layout() before drawing. layoutSubMenu reads mainMenuY,
 * mainMenuLeft and topIndex, so it places the submenu correctly only after the main layout has
 * run.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

 public  final class CommandMenu  {
      /**
       * Main-row commands in display order. Row indexes, key numbers and selectedIndex all refer
       * to positions in this vector.
       */
      private  Vector items;
      /**
       * Kept the same length as items, holding a null for every row, so removing by index keeps
       * both lists in step.
       */
      private  Vector itemExtras;
      /**
       * Not a single fixed list. It is reassigned to the icon vector of whichever submenu was last
       * added to, removed from or looked up, so its contents depend on call order.
       */
      private  Vector itemIcons;
      private  CommandTarget listener;
     /**
      * When set, the next paint copies the offscreen buffer and refills the background before
      * drawing rows. The paint clears it.
      */
     public static  boolean fullRedraw;
     /**
      * When set while a submenu is open, the next paint also redraws the main list behind it. The
      * end of every paint clears it.
      */
     public static  boolean submenuRedraw;
      private  boolean focusVisible;
      private  Font font;
     /**
      * Focused main row. It is static, so it survives between uses of the menu until reset()
      * zeroes it.
      */
     private static  int selectedIndex = 0;
     private static  Vector subItems;
     /**
      * Maps a parent command to its Vector of child commands. Created lazily together with
      * subMenuIcons, and the two are kept under the same keys.
      */
     private static  Hashtable subMenus;
     private static  Hashtable subMenuIcons;
      private  int itemCount;
      /**
       * Picks whether rows show a shortcut digit. It changes labelInset and arrowInset in
       * computeMetrics.
       */
      private  boolean numbered;
     private static  int mainMenuX = 0;
     private static  int mainMenuY = 0;
     private static  int mainMenuLeft = 0;
     private static  int mainMenuHeight = 0;
     /**
      * Font height plus 4 px. addSubCommandWithIcon can raise it to fit a large icon.
      */
     private static  int rowHeight = 0;
     private static  int digitWidth = 0;
      private  int maxLabelWidth;
      protected  boolean layoutDirty;
      /**
       * Sixteen colours read from resource settings in initVisuals. Slot 9 is overwritten on each
       * row by paintItems when it draws the separator colour.
       */
      private static int[] palette;
     public  boolean inSubMenu;
     private static  int subMenuX = 0;
     private static  int subMenuY = 0;
     private static  int subMenuWidth = 0;
     private static  int subMenuHeight = 0;
     /**
      * Number of children in the submenu most recently laid out. It is also used to decide whether
      * a submenu scroll bar is needed.
      */
     private static  int subItemCount = 0;
     private  int subSelectedIndex = 0;
     private  int arrowInset = 0;
     private  int labelInset = 0;
     /**
      * First main row shown. moveSelection keeps it so that selectedIndex falls within the
      * visibleRows rows from here.
      */
     private static  int topIndex = 0;
     private static  int subTopIndex;
     /**
      * How many rows fit vertically, computed in updateDimensions. Both lists are capped at this
      * many rows.
      */
     private static  int visibleRows = 0;
     /**
      * Main row whose submenu was last laid out during paint. Setting it to -1 forces a submenu
      * relayout on the next paint.
      */
     private  int lastLayoutSelection;
     private static  Image itemIcon;
     private static  Image lockedItemIcon;
     /**
      * Pixels the focused long label has been shifted for the marquee. It is reset on every
      * selection move.
      */
     private static  int scrollOffset = 0;
     /**
      * Paint counter that holds the marquee still before and after each scroll pass.
      */
     private static  int scrollPause = 0;
     /**
      * When non-null, the main list is numbered from '#' for row 0 instead of from '1', and
      * handleKey uses the matching mapping.
      */
     public  LabelCommand defaultCommand;
      private static  CommandMenu instance;
     private   int titleHeight = 0;
    private   GradientBar normalRowBg;
    private   GradientBar focusRowBg;
    private   GradientBar normalMarker;
    private   GradientBar focusMarker;
    private  ScrollBar scrollBar;
      /**
       * Serialises painting on a dedicated monitor in addition to the method's own lock.
       */
      private  Object paintLock;
      /**
       * Menu width as a percentage of screen width, from setting 137 with a default of 10.
       */
      private  int menuWidth;
      private  int menuInnerWidth;
      private  int rowTextHeight;
      /**
       * Extra vertical space taken out of the height available for rows.
       */
      private  int reservedHeight;
      private  boolean subMenuLoaded;
      private  ChatForm screen;
     private   int scrollBarHeight = 0;
     /**
      * True while the focused row is scrolling sideways. stopMarquee only asks for a repaint in
      * that case.
      */
     private  boolean marqueeActive;

    /**
     * Sets the default font and numbering, then builds colours and gradient bars unless
     * AppContext.skipSplash is set, in which case reinitVisuals has to build them later.
     * computeMetrics runs before the scroll bar is made, so row height and visibleRows are known
     * from the start.
     */
    private CommandMenu() {
		this.titleHeight = 0;
		this.paintLock = new Object();
		this.menuWidth = 0;
		this.menuInnerWidth = 0;
		this.rowTextHeight = 0;
		this.reservedHeight = 0;
		this.subMenuLoaded = false;
        this.focusVisible = true;
        this.itemCount = 0;
        this.numbered = true;
        this.font = AppConstants2.plainSmallFont;
        this.maxLabelWidth = 0;
        this.layoutDirty = true;
        this.items = new Vector(9, 1);
        this.itemExtras = new Vector(9, 1);
        this.itemIcons = new Vector();
        if (!AppContext.skipSplash) {
            this.initVisuals();
        }
        this.computeMetrics();
        this.scrollBar = new ScrollBar();
        this.scrollBar.enableMarkers(true);
        this.scrollBar.setHighlighted(true);
    }
    
    /**
     * Creates the menu on first call, and every later call returns the same object that shares the
     * static state.
     */
    public static CommandMenu getInstance() {
		if (CommandMenu.instance == null) {
			CommandMenu.instance = new CommandMenu();
		}
		return CommandMenu.instance;
	}
    
    /**
     * Fills the palette from resource settings in a fixed order: slot 0 takes setting 16, slot 11
     * takes setting 17, and so on. Each gradient bar is built from a pair of slots, for example
     * normal rows from 11 and 12 and focused rows from 3 and 13. Bars that already exist are kept,
     * so calling this again changes only the palette array.
     */
    private void initVisuals() {
    	CommandMenu.palette = new int[] { AppContext.resources.getSettingHex(16), AppContext.resources.getSettingHex(19), AppContext.resources.getSettingHex(20), AppContext.resources.getSettingHex(21), AppContext.resources.getSettingHex(23), AppContext.resources.getSettingHex(25), AppContext.resources.getSettingHex(27), AppContext.resources.getSettingHex(28), AppContext.resources.getSettingHex(29), AppContext.resources.getSettingHex(30), AppContext.resources.getSettingHex(32), AppContext.resources.getSettingHex(17), AppContext.resources.getSettingHex(18), AppContext.resources.getSettingHex(22), AppContext.resources.getSettingHex(24), AppContext.resources.getSettingHex(26) };
        if (this.normalRowBg == null) {
            this.normalRowBg = new GradientBar(CommandMenu.palette[11], CommandMenu.palette[12], false);
        }
        if (this.focusRowBg == null) {
            this.focusRowBg = new GradientBar(CommandMenu.palette[3], CommandMenu.palette[13], false);
        }
        if (this.normalMarker == null) {
            this.normalMarker = new GradientBar(CommandMenu.palette[4], CommandMenu.palette[14], false);
        }
        if (this.focusMarker == null) {
            this.focusMarker = new GradientBar(CommandMenu.palette[5], CommandMenu.palette[15], false);
        }
    }
    
    /**
     * Sets the arrow images used on rows that open a submenu. paintItems calls this on every paint
     * with the direction that matches AppContext.mirrored.
     */
    public static final void setIcons(final Image itemIcon, final Image lockedItemIcon) {
		CommandMenu.itemIcon = itemIcon;
		CommandMenu.lockedItemIcon = lockedItemIcon;
	}
    
    /**
     * Derives row height, menu width and text insets from the font and screen. Example: a 240 px
     * screen with setting 137 at 90 gives menuWidth 216 and menuInnerWidth 213. With a 6 px digit
     * and numbering on, labelInset is 4+6+4+4 = 18 and arrowInset is 4+3+1 = 8. updateDimensions
     * is called in between so visibleRows uses the new rowHeight.
     */
    public final void computeMetrics() {
		CommandMenu.rowHeight = this.font.getHeight() + 4;
		final int settingInt = AppContext.resources.getSettingInt(137, 10);
		this.menuWidth = ChatForm.screenWidth * settingInt / 100;
		this.menuInnerWidth = this.menuWidth - 3;
		this.updateDimensions();
		CommandMenu.digitWidth = this.font.stringWidth("0");
		if (this.numbered) {
			this.labelInset = 4 + CommandMenu.digitWidth + 4 + 4;
			this.arrowInset = 4 + CommandMenu.digitWidth / 2 + 1;
		}
		else {
			this.labelInset = 8;
			this.arrowInset = 0;
		}
	}
    
    /**
     * Sizes the main panel to its rows, capped at visibleRows, and sits it just above the footer.
     * Example: 5 items, rowHeight 20, a 320 px screen and titleHeight 30 give height 100 and y =
     * 320-(100+3+30) = 187. A y that would go negative is clamped to 0. maxLabelWidth is
     * recomputed from the inner width, which replaces anything addItem grew it to.
     */
    protected final void layout() {
		this.itemCount = this.items.size();
		CommandMenu.mainMenuHeight = ((this.itemCount > CommandMenu.visibleRows) ? (CommandMenu.rowHeight * CommandMenu.visibleRows) : (CommandMenu.rowHeight * this.itemCount));
		CommandMenu.mainMenuY = ChatForm.screenHeight - (CommandMenu.mainMenuHeight + 1 + 2 + this.titleHeight);
		if (CommandMenu.mainMenuY < 0) {
			CommandMenu.mainMenuY = 0;
		}
		this.maxLabelWidth = this.menuInnerWidth - (this.labelInset + 4);
		// mainMenuLeft serves as both the main panel's width and the x where a non-mirrored
		// submenu starts.
		CommandMenu.mainMenuLeft = this.menuInnerWidth;
		// The gradient bars are told to invalidate because sizes may have changed.
		if (this.normalRowBg != null) {
			this.normalRowBg.invalidate();
		}
		if (this.focusRowBg != null) {
			this.focusRowBg.invalidate();
		}
	}
    
    /**
     * Sizes and places the submenu for a given child list and records it in subItems and
     * subItemCount. Width is labelInset plus the widest label plus 4. When the first entry of
     * itemIcons is an image, another 8 px plus that image's height is added. Example: labelInset
     * 18 and a widest label of 90 give 112.
     */
    private void layoutSubMenu(final Vector vector) {
		CommandMenu.subItemCount = vector.size();
		CommandMenu.subItems = vector;
		if (CommandMenu.subItemCount > CommandMenu.visibleRows) {
			CommandMenu.subMenuHeight = CommandMenu.rowHeight * CommandMenu.visibleRows;
		}
		else {
			CommandMenu.subMenuHeight = CommandMenu.rowHeight * CommandMenu.subItemCount;
		}
		int widestLabel = 0;
		for (int i = 0; i < CommandMenu.subItemCount; ++i) {
			final int stringWidth = this.font.stringWidth(((Command)vector.elementAt(i)).getLabel());
			if (stringWidth > widestLabel) {
				widestLabel = stringWidth;
			}
		}
		CommandMenu.subMenuWidth = this.labelInset + widestLabel + 4;
		if (this.itemIcons != null && this.itemIcons.size() > 0) {
			final Image image = (Image)this.itemIcons.firstElement();
			if (image != null) {
				CommandMenu.subMenuWidth += 4 + image.getHeight() + 4;
			}
		}
		// A submenu wider than the screen is cut to the screen width less 6 px.
		if (CommandMenu.subMenuWidth > ChatForm.screenWidth) {
			CommandMenu.subMenuWidth = ChatForm.screenWidth - 3 * 2;
		}
		// Mirrored menus start the submenu at the left edge. Otherwise it starts at the main
		// panel's right edge, and is shifted left, keeping a 3 px margin, when it would run past
		// the screen.
		if (AppContext.mirrored) {
			CommandMenu.subMenuX = 0;
		}
		else if (CommandMenu.mainMenuLeft + CommandMenu.subMenuWidth > ChatForm.screenWidth) {
			CommandMenu.subMenuX = ChatForm.screenWidth - CommandMenu.subMenuWidth - 3;
		}
		else {
			CommandMenu.subMenuX = CommandMenu.mainMenuLeft;
		}
		// The submenu's bottom edge lines up with the bottom of the selected main row. With
		// selectedIndex 3, topIndex 1, rowHeight 20 and mainMenuY 150, rowBottom is 210, and a 100 px
		// submenu starts at y 110. A taller submenu is pinned to y 0.
		final int rowBottom = (CommandMenu.selectedIndex - CommandMenu.topIndex + 1) * CommandMenu.rowHeight + CommandMenu.mainMenuY;
		if (rowBottom - CommandMenu.subMenuHeight > 0) {
			CommandMenu.subMenuY = rowBottom - CommandMenu.subMenuHeight;
		}
		else {
			CommandMenu.subMenuY = 0;
		}
	}
    
    public final void addCommand(final Command command) {
		this.addItem(command, null);
	}
    
    /**
     * Unknown IDs are skipped, so nothing is added when the cache has no entry.
     */
    public final void addCommandById(final short commandId) {
		final LabelCommand entry;
		if ((entry = ResourceCache.getEntry(commandId)) != null) {
			this.addItem(entry, null);
		}
	}
    
    /**
     * Resolves the label first so its measured width is the one that will be painted. Appends to
     * items and itemExtras together, then marks layout dirty and forces a submenu relayout.
     */
    private void addItem(final Command command, final Image image) {
		if (command instanceof LabelCommand) {
			((LabelCommand)command).resolveLabel();
		}
		this.items.addElement(command);
		this.itemExtras.addElement(null);
		final int stringWidth;
		if ((stringWidth = this.font.stringWidth(command.getLabel())) > this.maxLabelWidth) {
			this.maxLabelWidth = stringWidth;
		}
		this.itemCount = this.items.size();
		this.layoutDirty = true;
		this.lastLayoutSelection = -1;
	}
    
    public final void insertCommand(final Command command, final int index) {
		this.insertItem(command, 0, null);
	}
    
    public final void insertCommandById(final short commandId, final int index) {
		this.insertItem(ResourceCache.getEntry(commandId), 0, null);
	}
    
    /**
     * Resolves the label and inserts into items and itemExtras at the same index, keeping them
     * parallel. It does not touch maxLabelWidth, which layout() recalculates anyway.
     */
    private void insertItem(final Command command, final int index, final Image image) {
		if (command instanceof LabelCommand) {
			((LabelCommand)command).resolveLabel();
		}
		this.items.insertElementAt(command, index);
		this.itemExtras.insertElementAt(null, index);
		this.itemCount = this.items.size();
		this.layoutDirty = true;
		this.lastLayoutSelection = -1;
	}
    
    public final void addSubCommand(final Command command, final Command parent) {
		this.addSubCommandAt(command, parent, -1, null);
	}
    
    public final void addSubCommandById(final short childId, final short parentId) {
		this.addSubCommandAt(ResourceCache.getEntry(childId), ResourceCache.getEntry(parentId), -1, null);
	}
    
    /**
     * An icon larger than 16 px in either dimension and at least as tall as the current row raises
     * rowHeight to the icon's height, and updateDimensions then recomputes visibleRows. Example:
     * rowHeight 17 and a 24x24 icon give rows of 24 px. A 16x16 icon never changes the height.
     */
    public final void addSubCommandWithIcon(final short childId, final short parentId, final Image image) {
		final LabelCommand child = ResourceCache.getEntry(childId);
		final LabelCommand parent = ResourceCache.getEntry(parentId);
		if (image != null && (image.getWidth() > 16 || image.getHeight() > 16) && CommandMenu.rowHeight <= image.getHeight()) {
			CommandMenu.rowHeight = image.getHeight();
			this.updateDimensions();
		}
		this.addSubCommandAt(child, parent, -1, image);
	}
    
    /**
     * Submenus are keyed by the parent command in two parallel tables, one holding the commands
     * and one holding the icons. Only the sign of position matters: negative appends, anything else puts
     * the child first. A brand-new submenu forces position to 0, which is the same as appending to an
     * empty list. Calling this leaves itemIcons pointing at this parent's icons.
     */
    private void addSubCommandAt(final Command command, final Command parent, int position, final Image image) {
		// Both tables are created together, so later code only checks subMenus for null.
		if (CommandMenu.subMenus == null) {
			CommandMenu.subMenus = new Hashtable(5);
			CommandMenu.subMenuIcons = new Hashtable(5);
		}
		Vector vector;
		if ((vector = (Vector)CommandMenu.subMenus.get(parent)) == null) {
			vector = new Vector(5);
			CommandMenu.subMenus.put(parent, vector);
			// The new icon list is registered and also becomes itemIcons, so the icon added below
			// goes into it.
			this.itemIcons = new Vector(5);
			CommandMenu.subMenuIcons.put(parent, this.itemIcons);
			position = 0;
		}
		else {
			this.itemIcons = (Vector)CommandMenu.subMenuIcons.get(parent);
		}
		if (command instanceof LabelCommand) {
			((LabelCommand)command).resolveLabel();
		}
		if (position < 0) {
			vector.addElement(command);
			this.itemIcons.addElement(image);
		}
		else {
			vector.insertElementAt(command, 0);
			this.itemIcons.insertElementAt(image, 0);
		}
		// The submenu is laid out right away, and the -1 makes paint lay it out again for the
		// current selection.
		this.lastLayoutSelection = -1;
		this.layoutSubMenu(vector);
	}
    
    /**
     * Sets the LabelCommand localized flag before adding, so resolveLabel in addSubCommandAt sees
     * it.
     */
    public final void addSubCommandFlagged(final Command command, final Command parent, final boolean localized) {
		if (command instanceof LabelCommand) {
			((LabelCommand)command).localized = localized;
		}
		this.addSubCommandAt(command, parent, -1, null);
	}
    
    /**
     * The flag is set only when the child was found in the cache. The add goes ahead either way.
     */
    public final void addSubCommandFlaggedById(final short childId, final short parentId, final boolean localized) {
		final LabelCommand child = ResourceCache.getEntry(childId);
		final LabelCommand parent = ResourceCache.getEntry(parentId);
		if (child != null && child instanceof LabelCommand) {
			child.localized = localized;
		}
		this.addSubCommandAt(child, parent, -1, null);
	}
    
    public final void removeSubCommandById(final short childId, final short parentId) {
		this.removeSubCommand(ResourceCache.getEntry(childId), ResourceCache.getEntry(parentId));
	}
    
    /**
     * Removes the child from its submenu and drops the icon at the same index, keeping the two
     * lists aligned. A submenu left empty is removed from both tables, so hasSubCommands turns
     * false for its parent. layoutSubMenu still runs on the emptied vector, which sets
     * subItemCount to 0.
     */
    private synchronized void removeSubCommand(final Command command, final Command parent) {
		if (CommandMenu.subMenus != null) {
			final Vector vector = (Vector)CommandMenu.subMenus.get(parent);
			this.itemIcons = (Vector)CommandMenu.subMenuIcons.get(parent);
			if (vector != null) {
				final int index;
				if ((index = vector.indexOf(command)) >= 0) {
					vector.removeElementAt(index);
					if (this.itemIcons != null && this.itemIcons.size() > index) {
						this.itemIcons.removeElementAt(index);
					}
				}
				if (vector.size() == 0) {
					CommandMenu.subMenus.remove(parent);
					CommandMenu.subMenuIcons.remove(parent);
					this.lastLayoutSelection = -1;
				}
				this.layoutSubMenu(vector);
			}
		}
	}
    
    public final void removeCommandById(final short commandId) {
		final LabelCommand entry;
		if ((entry = ResourceCache.getEntry(commandId)) != null) {
			this.removeCommand(entry);
		}
	}
    
    /**
     * The index is found before removal so the matching itemExtras slot can be dropped. If the
     * command was not present, only the recount and the dirty flags happen.
     */
    public final synchronized void removeCommand(final Command command) {
		final int index = this.items.indexOf(command);
		this.items.removeElement(command);
		if (index != -1) {
			this.itemExtras.removeElementAt(index);
		}
		if (CommandMenu.subMenus != null) {
			CommandMenu.subMenus.remove(command);
		}
		this.layoutDirty = true;
		this.lastLayoutSelection = -1;
		this.itemCount = this.items.size();
		// Keeps the selection on a real row. Example: five items with row 4 selected, after one
		// removal selectedIndex becomes 3, and topIndex moves down to it if it was past it.
		if (CommandMenu.selectedIndex >= this.itemCount && this.itemCount > 0) {
			CommandMenu.selectedIndex = this.itemCount - 1;
			if (CommandMenu.topIndex > CommandMenu.selectedIndex) {
				CommandMenu.topIndex = CommandMenu.selectedIndex;
			}
		}
	}
    
    /**
     * Returns null for an empty menu. With a submenu open, it returns the child at
     * subSelectedIndex, or null when that index is beyond the child list.
     */
    public final Command getSelectedCommand() {
		if (this.items == null || this.items.size() <= 0) {
			return null;
		}
		final Command command = (Command)this.items.elementAt(CommandMenu.selectedIndex);
		if (this.inSubMenu) {
			final Vector vector = (Vector)CommandMenu.subMenus.get(command);
			Command subCommand = null;
			if (vector != null && vector.size() > this.subSelectedIndex) {
				subCommand = (Command)vector.elementAt(this.subSelectedIndex);
			}
			return subCommand;
		}
		return command;
	}
    
    /**
     * Paints one frame in a fixed order. A pending layout runs first and forces both redraw flags.
     * A full redraw copies the offscreen buffer and refills the background. The main list is then
     * painted on every frame while no submenu is open. With a submenu open, the main list is
     * repainted only when submenuRedraw is set, and after that the submenu is drawn on top.
     * Softkey labels come last.
     */
    public final synchronized void paint(final Graphics graphics, final ChatForm screen) {
		synchronized (this.paintLock) {
			if (this.layoutDirty) {
				this.layout();
				this.layoutDirty = false;
				CommandMenu.submenuRedraw = true;
				CommandMenu.fullRedraw = true;
			}
			if (CommandMenu.fullRedraw) {
				CommandMenu.fullRedraw = false;
				if (ChatForm.offscreenBuffer != null) {
					graphics.drawImage(ChatForm.offscreenBuffer, 0, 0, 20);
				}
				ChatForm.fillBackgroundPolygon(graphics);
				// The screen is remembered so reset() can tell it the menu went away.
				this.screen = screen;
			}
			if (!this.inSubMenu) {
				this.paintItems(graphics, this.items, CommandMenu.mainMenuX, CommandMenu.mainMenuY, CommandMenu.mainMenuLeft, CommandMenu.mainMenuHeight, true, CommandMenu.selectedIndex, CommandMenu.topIndex, this.itemExtras);
				if (this.itemCount > CommandMenu.visibleRows) {
					if (AppContext.mirrored) {
						this.paintScrollBar(graphics, this.itemCount, CommandMenu.topIndex, CommandMenu.mainMenuX + ChatForm.itemSpacing, CommandMenu.mainMenuY);
					}
					else {
						this.paintScrollBar(graphics, this.itemCount, CommandMenu.topIndex, CommandMenu.mainMenuX + CommandMenu.mainMenuLeft, CommandMenu.mainMenuY);
					}
				}
			}
			if (this.inSubMenu) {
				if (CommandMenu.submenuRedraw) {
					this.paintItems(graphics, this.items, CommandMenu.mainMenuX, CommandMenu.mainMenuY, CommandMenu.mainMenuLeft, CommandMenu.mainMenuHeight, true, CommandMenu.selectedIndex, CommandMenu.topIndex, this.itemExtras);
					if (this.itemCount > CommandMenu.visibleRows) {
						if (AppContext.mirrored) {
							this.paintScrollBar(graphics, this.itemCount, CommandMenu.topIndex, CommandMenu.mainMenuX + ChatForm.itemSpacing, CommandMenu.mainMenuY);
						}
						else {
							this.paintScrollBar(graphics, this.itemCount, CommandMenu.topIndex, CommandMenu.mainMenuX + CommandMenu.mainMenuLeft, CommandMenu.mainMenuY);
						}
					}
					ChatForm.fillBackgroundPolygon(graphics);
				}
				// Fetching the children also points itemIcons at their icons, which paintItems
				// uses below.
				final Vector subCommands = this.getSubCommands(CommandMenu.selectedIndex);
				// A selected row with no children left closes the submenu instead of drawing an
				// empty one.
				if (subCommands == null) {
					this.closeSubMenu();
				}
				else {
					// The submenu is laid out again only when the selected main row has changed
					// since the last layout.
					if (this.lastLayoutSelection != CommandMenu.selectedIndex) {
						this.subMenuLoaded = false;
						this.layoutSubMenu(subCommands);
						this.lastLayoutSelection = CommandMenu.selectedIndex;
					}
					this.paintItems(graphics, subCommands, CommandMenu.subMenuX, CommandMenu.subMenuY, CommandMenu.subMenuWidth, CommandMenu.subMenuHeight, false, this.subSelectedIndex, CommandMenu.subTopIndex, this.itemIcons);
					if (CommandMenu.subItemCount > CommandMenu.visibleRows) {
						if (AppContext.mirrored) {
							this.paintScrollBar(graphics, CommandMenu.subItemCount, CommandMenu.subTopIndex, CommandMenu.subMenuX + ChatForm.itemSpacing, CommandMenu.subMenuY);
						}
						else {
							this.paintScrollBar(graphics, CommandMenu.subItemCount, CommandMenu.subTopIndex, CommandMenu.subMenuX + CommandMenu.subMenuWidth, CommandMenu.subMenuY);
						}
					}
				}
			}
			ChatForm.paintSoftkeyBars(graphics);
			// Softkey captions come from the cache entries CODE_4 and CODE_10.
			String left = ResourceCache.getEntry(AppConstants2.CODE_4).getLabel();
			String label = ResourceCache.getEntry(AppConstants2.CODE_10).getLabel();
			// Mirrored, the right soft key selects and the left one goes back.
			if (AppContext.mirrored) {
				String swap = left;
				left = label;
				label = swap;
			}
			ChatForm.drawSoftkeyLabel(graphics, ChatForm.leftColumnX, ChatForm.leftCommandY, ChatForm.columnSpan, ChatForm.centerCommandY, left, 1);
			ChatForm.drawSoftkeyLabel(graphics, ChatForm.rightMargin, ChatForm.rightTextY, ChatForm.rightTextX, ChatForm.centerTextX, label, 8);
			// Cleared so that later frames redraw only the submenu, until something asks for a
			// full repaint again.
			CommandMenu.submenuRedraw = false;
		}
	}
    
    /**
     * Returns the non-empty child list of row n, or null. As a side effect, itemIcons is set to
     * that row's icon list. Any exception, such as an out-of-range row, is caught and gives null.
     */
    private Vector getSubCommands(final int n) {
		try {
			final Command command;
			if ((command = (Command)this.items.elementAt(n)) != null && CommandMenu.subMenus != null) {
				final Vector vector;
				if ((vector = (Vector)CommandMenu.subMenus.get(command)) != null && vector.size() != 0) {
					this.itemIcons = (Vector)CommandMenu.subMenuIcons.get(command);
					return vector;
				}
			}
		}
		catch (Exception ex) {}
		return null;
	}
    
    /**
     * Draws one panel of rows, used for both the main list and a submenu. It fills a shadow and
     * the background, and narrows the text area for a scroll bar when rows overflow. Then it draws
     * up to visibleRows rows from firstIndex, each with a gradient background, a marker strip, a
     * shortcut digit, an optional icon, a submenu arrow, a label and a separator. The clip and a
     * black border are restored at the end.
     */
    private void paintItems(final Graphics graphics, final Vector commands, int x, int y, int width, int height, final boolean isMainList, final int focusIndex, final int firstIndex, final Vector icons) {
		Image rowIcon = null;
		Image itemIcon;
		Image lockedItemIcon;
		// The arrow points toward the side the submenu opens on, so left when mirrored and right
		// otherwise.
		if (AppContext.mirrored) {
			itemIcon = AppContext.resources.getImage("/leftarrow");
			lockedItemIcon = AppContext.resources.getImage("/leftdisabled");
		}
		else {
			itemIcon = AppContext.resources.getImage("/rightarrow");
			lockedItemIcon = AppContext.resources.getImage("/rightdisabled");
		}
		setIcons(itemIcon, lockedItemIcon);
		final int size = commands.size();
		// The panel never extends over the footer area.
		if (height > ChatForm.screenHeight - this.titleHeight) {
			height = ChatForm.screenHeight - this.titleHeight;
		}
		// The shadow is the same rectangle offset 3 px down and 3 px sideways, away from the
		// reading direction.
		graphics.setColor(CommandMenu.palette[8]);
		if (AppContext.mirrored) {
			graphics.fillRect(x - 3, y + 3, width, height);
		}
		else {
			graphics.fillRect(x + 3, y + 3, width, height);
		}
		graphics.setColor(CommandMenu.palette[0]);
		graphics.fillRect(x, y, width, height);
		// make room for the scroll bar when not all rows fit
		if (isMainList) {
			if (this.itemCount > CommandMenu.visibleRows) {
				if (AppContext.mirrored) {
					x += ChatForm.itemSpacing;
				}
				else {
					width -= ChatForm.itemSpacing;
				}
			}
		}
		else if (CommandMenu.subItemCount > CommandMenu.visibleRows) {
			if (AppContext.mirrored) {
				x += ChatForm.itemSpacing;
			}
			else {
				width -= ChatForm.itemSpacing;
			}
		}
		int rowY = y;
		graphics.setFont(this.font);
		int digitX;
		int labelX;
		if (AppContext.mirrored) {
			digitX = x + width - this.arrowInset;
			labelX = x + width - this.labelInset;
		}
		else {
			labelX = this.labelInset + x;
			digitX = x + this.arrowInset;
		}
		int thickLine = 0;
		int thickLineRow = 0;
		// Stops at the end of the list or after visibleRows rows, whichever comes first.
		for (int i = firstIndex; i < size && i - firstIndex < CommandMenu.visibleRows; ++i) {
			if (icons != null && icons.size() > i) {
				rowIcon = (Image)icons.elementAt(i);
			}
			final Command command;
			final boolean isLabelCommand = (command = (Command)commands.elementAt(i)) instanceof LabelCommand;
			// The focus colours show only while focusVisible is set.
			if (i == focusIndex && this.focusVisible) {
				this.focusRowBg.draw(x, rowY + 1, width, CommandMenu.rowHeight, graphics, false);
			}
			else {
				this.normalRowBg.draw(x, rowY + 1, width, CommandMenu.rowHeight, graphics, false);
			}
			if (i == focusIndex && this.focusVisible) {
				// The marker strip is digitWidth+8 px wide, the column behind the shortcut digit.
				this.focusMarker.draw(x, rowY + 1, CommandMenu.digitWidth + 8, CommandMenu.rowHeight, graphics, false);
			}
			else {
				this.normalMarker.draw(x, rowY + 1, CommandMenu.digitWidth + 8, CommandMenu.rowHeight, graphics, false);
			}
			// A LabelCommand with enabled set gets palette slot 10 whether focused or not. Other
			// rows use slot 6 when focused and slot 7 otherwise.
			if (isLabelCommand && ((LabelCommand)command).enabled) {
				graphics.setColor(CommandMenu.palette[10]);
			}
			else if (i == focusIndex) {
				graphics.setColor(CommandMenu.palette[6]);
			}
			else {
				graphics.setColor(CommandMenu.palette[7]);
			}
			final int rowBaseline = rowY + CommandMenu.rowHeight - 2;
			// Centres the digit vertically. When rowTextHeight equals rowHeight, the shift is 0
			// and the baseline sits 2 px above the row bottom.
			final int digitY = rowBaseline - (CommandMenu.rowHeight - this.rowTextHeight >> 1);
			// The digits match handleKey. Without a default command, or in a submenu, rows 0-8
			// show 1-9, row 9 shows 0 and row 10 shows '*'. On the main list with a default
			// command, row 0 shows '#', rows 1-9 show 1-9, row 10 shows 0 and row 11 shows '*'.
			// Rows past these get no digit.
			if (this.numbered) {
				if (this.defaultCommand == null || !isMainList) {
					if (i < 9) {
						graphics.drawString(String.valueOf(i + 1), digitX, digitY, Graphics.BOTTOM | Graphics.HCENTER);
					}
					else if (i == 9) {
						graphics.drawString("0", digitX, digitY, Graphics.BOTTOM | Graphics.HCENTER);
					}
					else if (i == 10) {
						graphics.drawString("*", digitX, digitY, Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				else if (i == 0) {
					graphics.drawString("#", digitX, digitY, Graphics.BOTTOM | Graphics.HCENTER);
				}
				else if (i <= 9) {
					graphics.drawString(String.valueOf(i), digitX, digitY, Graphics.BOTTOM | Graphics.HCENTER);
				}
				else if (i == 10) {
					graphics.drawString("0", digitX, digitY, Graphics.BOTTOM | Graphics.HCENTER);
				}
				else if (i == 11) {
					graphics.drawString("*", digitX, digitY, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
			if (isLabelCommand && ((LabelCommand)command).enabled) {
				graphics.setColor(CommandMenu.palette[10]);
			}
			else if (i == focusIndex) {
				graphics.setColor(CommandMenu.palette[2]);
			}
			else {
				graphics.setColor(CommandMenu.palette[1]);
			}
			final String label = command.getLabel();
			if (isMainList && this.hasSubCommands(i)) {
				// refreshes itemIcons for this row's submenu
				this.getSubCommands(i);
			}
			int arrowWidth = 0;
			final int iconSpace = (rowIcon != null) ? (rowIcon.getWidth() + 4) : 0;
			// Vertical middle rounded down. Example: rowHeight 21 gives rowY + 10 + 1 = rowY + 11.
			final int rowMiddle = rowY + (CommandMenu.rowHeight >> 1) + CommandMenu.rowHeight % 2;
			if (isMainList && this.hasSubCommands(i)) {
				Image image = null;
				// A row whose parent command counts as locked gets the disabled arrow image
				// instead of the normal one.
				if (!isLocked((Command)this.items.elementAt(i))) {
					image = CommandMenu.itemIcon;
				}
				else {
					image = CommandMenu.lockedItemIcon;
				}
				if (image != null) {
					arrowWidth = image.getWidth();
					if (AppContext.mirrored) {
						graphics.drawImage(image, x + image.getWidth() + 3, rowY + CommandMenu.rowHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
					}
					else {
						graphics.drawImage(image, x + width - (image.getWidth() + 3), rowY + CommandMenu.rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
					}
				}
			}
			final int stringWidth = this.font.stringWidth(label);
			// Space left for the label after the digit column, twice the arrow width and the icon.
			// The mirrored branch measures from the right edge using arrowInset.
			int labelRoom = x + width - (digitX + 3 + 8 + (arrowWidth << 1) + iconSpace);
			boolean labelClipped;
			if (AppContext.mirrored) {
				labelRoom = width - (this.arrowInset + 3 + 8 + (arrowWidth << 1) + iconSpace);
				labelClipped = (stringWidth > width - (this.arrowInset + 3) - 4 - 8 - arrowWidth);
			}
			else {
				labelClipped = (stringWidth > x - (digitX + 3) + width - 4 - 8 - arrowWidth);
			}
			// Only the focused row scrolls sideways, and only when its label does not fit. Other
			// long labels are cut with clipText in the next branch.
			if (i == focusIndex && stringWidth > labelRoom && this.focusVisible) {
				if (rowIcon != null) {
					if (AppContext.mirrored) {
						graphics.drawImage(rowIcon, labelX, rowMiddle, Graphics.VCENTER | Graphics.RIGHT);
					}
					else {
						graphics.drawImage(rowIcon, labelX, rowMiddle, Graphics.VCENTER | Graphics.LEFT);
					}
				}
				int clipWidth;
				if (AppContext.mirrored) {
					clipWidth = width - (this.arrowInset + 3) - 4 - 4 - arrowWidth - iconSpace;
				}
				else {
					clipWidth = x - (digitX + 3) + width - 4 - 4 - arrowWidth - iconSpace;
				}
				if (AppContext.mirrored) {
					// Clips to the label area so the shifted text does not draw over the digit,
					// icon or arrow.
					graphics.setClip(labelX - iconSpace - clipWidth, rowY + 1, clipWidth, CommandMenu.rowHeight);
				}
				else {
					graphics.setClip(labelX + iconSpace, rowY + 1, clipWidth, CommandMenu.rowHeight);
				}
				if (AppContext.mirrored) {
					graphics.drawString(label, labelX - iconSpace + CommandMenu.scrollOffset, rowY + CommandMenu.rowHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					graphics.drawString(label, labelX + iconSpace - CommandMenu.scrollOffset, rowY + CommandMenu.rowHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				}
				// Restores the panel clip before anything else on the row is drawn.
				graphics.setClip(x, y, width, height);
				// The offset at which the tail of the label has come into view, plus a 20 px
				// margin.
				int scrollLimit;
				if (AppContext.mirrored) {
					scrollLimit = stringWidth - width + (this.arrowInset + 3) + 12 + arrowWidth + iconSpace + 8;
				}
				else {
					scrollLimit = stringWidth - width + (digitX + 3) - x + 12 + arrowWidth + iconSpace + 8;
				}
				// Marquee cycle for the focused long label. scrollPause first counts up to 11
				// while the text holds still. The offset then grows by 1 px per paint (3 px when
				// mirrored) until it passes scrollLimit. Since scrollPause is still 11 at that point, the
				// text holds for 11 more paints before offset and pause both return to 0.
				if (CommandMenu.scrollOffset > scrollLimit) {
					if (CommandMenu.scrollPause > 0) {
						--CommandMenu.scrollPause;
					}
					else {
						CommandMenu.scrollOffset = 0;
						CommandMenu.scrollPause = 0;
					}
				}
				else if (CommandMenu.scrollPause > 10) {
					if (AppContext.mirrored) {
						CommandMenu.scrollOffset += 3;
					}
					else {
						++CommandMenu.scrollOffset;
					}
				}
				else {
					++CommandMenu.scrollPause;
				}
				// Marks the marquee as running so stopMarquee will request repaints.
				this.marqueeActive = true;
			}
			else if (labelClipped) {
				if (rowIcon != null) {
					if (AppContext.mirrored) {
						graphics.drawImage(rowIcon, labelX, rowMiddle, Graphics.VCENTER | Graphics.RIGHT);
					}
					else {
						graphics.drawImage(rowIcon, labelX, rowMiddle, Graphics.VCENTER | Graphics.LEFT);
					}
				}
				if (AppContext.mirrored) {
					graphics.drawString(MiscUtil.clipText(label, this.font, width - (this.arrowInset + 3) - 8 - iconSpace - arrowWidth), labelX - iconSpace, rowY + CommandMenu.rowHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					graphics.drawString(MiscUtil.clipText(label, this.font, x - (digitX + 3) + width - 8 - iconSpace - arrowWidth), labelX + iconSpace, rowY + CommandMenu.rowHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			else {
				// When the focused label fits, the marquee is marked as stopped.
				if (i == focusIndex) {
					this.marqueeActive = false;
				}
				final int labelBaseline = rowY + CommandMenu.rowHeight - 2;
				final int labelY = labelBaseline - (CommandMenu.rowHeight - this.rowTextHeight >> 1);
				if (rowIcon != null) {
					if (AppContext.mirrored) {
						graphics.drawImage(rowIcon, labelX, rowMiddle, Graphics.VCENTER | Graphics.RIGHT);
					}
					else {
						graphics.drawImage(rowIcon, labelX, rowMiddle, Graphics.VCENTER | Graphics.LEFT);
					}
				}
				if (AppContext.mirrored) {
					graphics.drawString(label, labelX - iconSpace, labelY, Graphics.BOTTOM | Graphics.RIGHT);
				}
				else {
					graphics.drawString(label, labelX + iconSpace, labelY, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			rowY += CommandMenu.rowHeight;
			Command nextCommand = null;
			// A double separator line is drawn under a row when the row after it is a LabelCommand
			// with selected set. Otherwise a single line in the normal separator colour is drawn.
			if (i != size - 1) {
				nextCommand = (Command)commands.elementAt(i + 1);
			}
			LabelCommand labelCommand = null;
			if (nextCommand instanceof LabelCommand) {
				labelCommand = (LabelCommand)nextCommand;
			}
			if (labelCommand != null && labelCommand.selected) {
				thickLine = 1;
				thickLineRow = i;
			}
			if (thickLine != 0 && i == thickLineRow) {
				// Slot 9 is overwritten here each time, with setting 31 for the double line and
				// setting 30 for the single one.
				CommandMenu.palette[9] = AppContext.resources.getSettingHex(31);
				graphics.setColor(CommandMenu.palette[9]);
				graphics.drawLine(x, rowY - 1, width + x, rowY - 1);
				graphics.drawLine(x, rowY, width + x, rowY);
			}
			else {
				CommandMenu.palette[9] = AppContext.resources.getSettingHex(30);
				graphics.setColor(CommandMenu.palette[9]);
				graphics.drawLine(x, rowY, width + x, rowY);
			}
		}
		// The full-screen clip is restored so later drawing, such as the softkeys, is not cut off.
		graphics.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
	}
    
    public final int getItemCount() {
		return this.itemCount;
	}
    
    /**
     * Asks for both a full repaint and a repaint of the main list behind any submenu.
     */
    public final void resetRedraw() {
		CommandMenu.submenuRedraw = true;
		CommandMenu.fullRedraw = true;
	}
    
    /**
     * Empties the menu and all submenus and tells the last painted screen it is hidden. It zeroes
     * selection, scroll and marquee state, drops the offscreen buffer and marks layout dirty, so
     * the next use starts from a fresh layout.
     */
    public final synchronized void reset() {
		if (this.screen != null) {
			this.screen.onVisibilityChanged(false);
		}
		ChatForm.menuOpen = false;
		this.items.removeAllElements();
		this.itemExtras.removeAllElements();
		if (this.itemIcons != null) {
			this.itemIcons.removeAllElements();
		}
		if (CommandMenu.subMenus != null) {
			CommandMenu.subMenus.clear();
			CommandMenu.subMenuIcons.clear();
		}
		CommandMenu.mainMenuY = 0;
		// One chained assignment sets selectedIndex, scrollPause, scrollOffset and topIndex to 0.
		CommandMenu.topIndex = (CommandMenu.scrollOffset = (CommandMenu.scrollPause = (CommandMenu.selectedIndex = 0)));
		CommandMenu.subTopIndex = 0;
		this.inSubMenu = false;
		this.subSelectedIndex = 0;
		this.resetRedraw();
		this.layoutDirty = true;
		this.itemCount = 0;
		ChatForm.offscreenBuffer = null;
	}
    
    /**
     * The listener gets every dispatched command. dispatchSubSelected calls it without a null
     * check.
     */
    public final void setListener(final CommandTarget listener) {
		this.listener = listener;
	}
    
    /**
     * Maps a keypad key straight to a row. Codes 48-57 are the digit keys, 35 is '#' and 42 is
     * '*'. Any other key returns true and is left alone. Rows are numbered as in paintItems.
     * Example: without a default command, '3' gives row 2. With one on the main list, '3' gives
     * row 3 and '#' gives row 0. A negative row or a row past the list returns false.
     */
    public final boolean handleKey(final int keyCode) {
		if ((keyCode < 48 || keyCode > 57) && keyCode != 35 && keyCode != 42) {
			return true;
		}
		byte row;
		if (this.defaultCommand == null || this.inSubMenu) {
			if (keyCode == 42) {
				row = 10;
			}
			else if (keyCode == 48) {
				row = 9;
			}
			else {
				row = (byte)(ChatForm.digitValue(keyCode) - 1);
			}
			if (row < 0) {
				return false;
			}
		}
		else if (keyCode == 42) {
			row = 11;
		}
		else if (keyCode == 35) {
			row = 0;
		}
		else if (keyCode == 48) {
			row = 10;
		}
		else {
			row = (byte)ChatForm.digitValue(keyCode);
		}
		if (this.inSubMenu) {
			if (row >= CommandMenu.subItems.size()) {
				return false;
			}
			this.subSelectedIndex = row;
			return this.dispatchSubSelected();
		}
		else {
			if (row >= this.items.size()) {
				return false;
			}
			// A row with a submenu opens it instead of dispatching, unless the row counts as
			// locked. Either way false is returned. moveSelection(0) resets the marquee and
			// scrolls topIndex so the row is visible.
			if (this.hasSubCommands(row)) {
				CommandMenu.selectedIndex = row;
				if (!isLocked((Command)this.items.elementAt(row))) {
					this.moveSelection(0);
					this.inSubMenu = true;
					this.resetRedraw();
					CommandMenu.subTopIndex = 0;
					this.subSelectedIndex = 0;
				}
				return false;
			}
			CommandMenu.selectedIndex = row;
			return this.dispatchSelected();
		}
	}
    
    /**
     * Acts on the focused row. In a submenu it dispatches the focused child. A main row with
     * children opens the submenu unless it counts as locked, and returns false. Any other row is
     * dispatched.
     */
    public final boolean selectCurrent() {
		if (this.inSubMenu) {
			return this.dispatchSubSelected();
		}
		if (this.hasSubCommands(CommandMenu.selectedIndex)) {
			if (!isLocked((Command)this.items.elementAt(CommandMenu.selectedIndex))) {
				CommandMenu.subTopIndex = (this.subSelectedIndex = 0);
				this.inSubMenu = true;
				this.resetRedraw();
			}
			return false;
		}
		return this.dispatchSelected();
	}
    
    public final void moveUp() {
		this.moveSelection(-1);
	}
    
    /**
     * Moves the focus by step within the open list, wrapping through the MiscUtil helpers, and
     * resets the marquee. It then scrolls the window so focus stays in view. Example: visibleRows
     * 5 and topIndex 0, with focus moving to 5, gives topIndex 1. Focus above topIndex pulls
     * topIndex up to it.
     */
    private void moveSelection(final int step) {
		CommandMenu.scrollOffset = (CommandMenu.scrollPause = 0);
		if (this.inSubMenu) {
			this.subSelectedIndex = MiscUtil.wrapByte((byte)(this.subSelectedIndex + step), (byte)CommandMenu.subItemCount);
			if (CommandMenu.subTopIndex + CommandMenu.visibleRows <= this.subSelectedIndex) {
				CommandMenu.subTopIndex = this.subSelectedIndex - CommandMenu.visibleRows + 1;
			}
			if (this.subSelectedIndex < CommandMenu.subTopIndex) {
				CommandMenu.subTopIndex = this.subSelectedIndex;
			}
		}
		else {
			CommandMenu.selectedIndex = MiscUtil.wrapIndex(step + CommandMenu.selectedIndex, this.itemCount);
			if (CommandMenu.topIndex + CommandMenu.visibleRows <= CommandMenu.selectedIndex) {
				CommandMenu.topIndex = CommandMenu.selectedIndex - CommandMenu.visibleRows + 1;
			}
			if (CommandMenu.selectedIndex < CommandMenu.topIndex) {
				CommandMenu.topIndex = CommandMenu.selectedIndex;
			}
		}
	}
    
    public final void moveDown() {
		this.moveSelection(1);
	}
    
    /**
     * Leaving a submenu marks layout dirty and asks for a full repaint, so the main panel is drawn
     * on a fresh background.
     */
    private void closeSubMenu() {
		if (this.inSubMenu) {
			this.layoutDirty = true;
			this.inSubMenu = false;
			this.resetRedraw();
		}
	}
    
    /**
     * Opens the focused row's submenu at its first child, but only when it has children and does
     * not count as locked.
     */
    private void openSubMenu() {
		if (this.hasSubCommands(CommandMenu.selectedIndex) && !isLocked((Command)this.items.elementAt(CommandMenu.selectedIndex))) {
			this.inSubMenu = true;
			this.resetRedraw();
			CommandMenu.subTopIndex = 0;
			this.subSelectedIndex = 0;
		}
	}
    
    /**
     * Left opens the submenu when mirrored and closes it otherwise. handleRight does the reverse.
     */
    public final void handleLeft() {
		if (AppContext.mirrored) {
			this.openSubMenu();
		}
		else {
			this.closeSubMenu();
		}
	}
    
    public final void handleRight() {
		if (AppContext.mirrored) {
			this.closeSubMenu();
		}
		else {
			this.openSubMenu();
		}
	}
    
    /**
     * False when no submenu tables exist yet, or when the row has no children or an empty list.
     */
    private boolean hasSubCommands(final int row) {
		Vector vector;
		return CommandMenu.subMenus != null && (vector = (Vector)CommandMenu.subMenus.get(this.items.elementAt(row))) != null && vector.size() != 0;
	}
    
    public final void setDefaultCommandById(final short commandId) {
		this.defaultCommand = ResourceCache.getEntry(commandId);
	}
    
    /**
     * Dispatches the focused main row. It returns true when a listener is set and the command does
     * not count as locked. If the current ItemListScreen already holds the command, true is still
     * returned but the listener is not called.
     */
    private boolean dispatchSelected() {
		final Command command = (Command)this.items.elementAt(CommandMenu.selectedIndex);
		boolean alreadyHeld = false;
		final ChatForm currentScreen;
		if ((currentScreen = AppCanvas.getCurrentScreen()) instanceof ItemListScreen) {
			alreadyHeld = ((ItemListScreen)currentScreen).hasCommand(command);
		}
		if (this.listener != null && !isLocked(command)) {
			if (!alreadyHeld) {
				this.listener.handleCommand(command, DisplayStack.getInstance().getCurrent());
			}
			return true;
		}
		return false;
	}
    
    /**
     * Same as dispatchSelected for the focused child of the open submenu, except that a locked
     * child returns false before the listener is reached.
     */
    private boolean dispatchSubSelected() {
		final Vector vector = (Vector)CommandMenu.subMenus.get(this.items.elementAt(CommandMenu.selectedIndex));
		final Command command = (Command)vector.elementAt(this.subSelectedIndex);
		boolean alreadyHeld = false;
		final ChatForm currentScreen;
		if ((currentScreen = AppCanvas.getCurrentScreen()) instanceof ItemListScreen) {
			alreadyHeld = ((ItemListScreen)currentScreen).hasCommand(command);
		}
		if (isLocked(command)) {
			return false;
		}
		if (!alreadyHeld) {
			this.listener.handleCommand(command, DisplayStack.getInstance().getCurrent());
		}
		return true;
	}
    
    /**
     * True only for a LabelCommand whose enabled flag is set. A plain Command never counts as
     * locked.
     */
    private static boolean isLocked(final Command command) {
		final boolean isLabelCommand;
		return (isLabelCommand = (command instanceof LabelCommand)) && ((LabelCommand)command).enabled;
	}
    
    /**
     * Requests a canvas refresh only while the marquee is running, which drives the next scroll
     * step.
     */
    public final void stopMarquee() {
		if (this.marqueeActive) {
			AppCanvas.refreshCanvas();
		}
	}
    
    /**
     * Recomputes visibleRows and centres the menu horizontally. Example: a 320 px screen,
     * reservedHeight 0, footer 30 and rowHeight 20 give (320-36)/20 = 14 rows. A 240 px screen
     * with menuWidth 216 gives mainMenuX 12.
     */
    public final void updateDimensions() {
		this.titleHeight = ChatForm.footerHeight;
		this.rowTextHeight = CommandMenu.rowHeight;
		CommandMenu.visibleRows = (ChatForm.screenHeight - this.reservedHeight - (2 * 3 + this.titleHeight)) / CommandMenu.rowHeight;
		CommandMenu.mainMenuX = (ChatForm.screenWidth - this.menuWidth) / 2;
	}
    
    /**
     * Converts rows to pixels for the scroll bar: the visible height, the total content height and
     * the offset of the first shown row. Example: 12 rows, 8 visible, topRow 2 and rowHeight 20
     * give 160, 240 and 40.
     */
    private void paintScrollBar(final Graphics graphics, final int rowCount, final int topRow, final int x, final int y) {
		this.scrollBarHeight = CommandMenu.visibleRows * CommandMenu.rowHeight;
		final int offset = topRow * CommandMenu.rowHeight;
		if (this.scrollBar != null) {
			this.scrollBar.paint(graphics, this.scrollBarHeight, rowCount * CommandMenu.rowHeight, offset, x, y, CommandMenu.palette);
		}
	}
    
    public final void setReservedHeight(final int reservedHeight) {
		this.reservedHeight = reservedHeight;
	}
    
    /**
     * Recomputing metrics changes the digit and label insets. The dirty flag makes the next paint
     * lay out again.
     */
    public final void setNumbered(final boolean numbered) {
		this.numbered = numbered;
		this.computeMetrics();
		this.layoutDirty = true;
	}
    
    /**
     * Resolves the labels of both softkey entries, every main item and every submenu child again.
     * Because getSubCommands is used for the children, itemIcons ends up pointing at the icons of
     * the last row that has a submenu.
     */
    public final void resetItemAnimations() {
		if (ResourceCache.getEntry(AppConstants2.CODE_4) != null) {
			ResourceCache.getEntry(AppConstants2.CODE_4).resolveLabel();
		}
		if (ResourceCache.getEntry(AppConstants2.CODE_10) != null) {
			ResourceCache.getEntry(AppConstants2.CODE_10).resolveLabel();
		}
		for (int i = 0; i < this.items.size(); ++i) {
			final Object element = this.items.elementAt(i);
			if (element instanceof LabelCommand) {
				final LabelCommand labelCommand = (LabelCommand)element;
				labelCommand.resolveLabel();
				Vector subCommands;
				if ((subCommands = this.getSubCommands(i)) != null && !subCommands.isEmpty()) {
					for (int j = 0; j < subCommands.size(); ++j) {
						final Object subCommand = subCommands.elementAt(j);
						if (subCommand instanceof LabelCommand) {
							((LabelCommand)subCommand).resolveLabel();
						}
					}
				}
			}
		}
	}
    
    /**
     * Reads the palette from settings again. Gradient bars that already exist keep their old
     * colours.
     */
    public final void reinitVisuals() {
		this.initVisuals();
	}
    
    static {
		// Starts with submenuRedraw set so the first submenu paint also draws the main list behind
		// it.
		CommandMenu.fullRedraw = false;
		CommandMenu.submenuRedraw = true;
	}
}
