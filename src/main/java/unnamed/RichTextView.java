/*
 * A scrollable form that lays out mixed text, headings, buttons, tags, images and breaks through a
 * TextLayout displayed by a ListRenderer. Each append call forwards to the layout. When autoWrap
 * is on, it also records a DisplayItem in pendingEntries, so updateText can clear the layout and
 * rebuild it with string ids replaced by localized text. Commands are attached by keying
 * commandMap on an item's prefix: its title, label, tag content or image hash string. Images are
 * kept in imageCache under that same hash string, so loadImage can find them. handleChange swaps
 * the form's focused command as focus moves between items, and accept runs the mapped command when
 * an item is activated; onExit clears all of this state once the form turns inactive.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RichTextView extends ChatForm implements Callback {

    private Font bodyFont;
    private Font titleFont;
    private TextLayout renderer;

    private TextStyle defaultStyle;
    /**
     * Maps item prefix strings to LabelCommand; keys are titles, labels, tag contents or image
     * hash strings.
     */
    private Hashtable commandMap;
    /**
     * Images stored under the decimal string of their hashCode, the same key the layout receives
     * for image items.
     */
    private Hashtable imageCache;

    /**
     * Created on the first append while autoWrap is set; updateText replays this list.
     */
    private Vector pendingEntries = null;
    /**
     * Focused command saved while an item's own command is temporarily focused, and restored when
     * focus leaves that item.
     */
    private LabelCommand pendingCommand;
    private ListRenderer scroller;

    public RichTextView(int flags) {
        super(flags);
        bodyFont = AppConstants2.plainSmallFont;
        titleFont = AppConstants2.boldSmallFont;
        defaultStyle = new TextStyle();
        commandMap = new Hashtable();
        imageCache = new Hashtable();
        // Colors are loaded here unless the splash is skipped; resetState loads them again.
        if (!AppContext.skipSplash) {
            initStyles();
        }

        initComponents();

        // defaultStyle gets zero ascent and descent and the small plain font; it is the style the
        // text appends use when given null.
        defaultStyle.ascent = 0;
        defaultStyle.descent = 0;
        defaultStyle.normalFont = AppConstants2.plainSmallFont;
    }

    /**
     * Reuses an existing scroller and layout, so a second call only clears the layout before
     * attaching it to the scroller again.
     */
    protected final void initComponents() {
        if (scroller == null) {
            scroller = new ListRenderer(this);
            scroller.setPosition(0, 0);
        }

        if (renderer == null) {
            // The layout starts at full screen size; layoutRenderer later narrows it to the
            // content area.
            renderer = new TextLayout(ChatForm.getScreenWidth(), ChatForm.getScreenHeight(), this, 2);
            renderer.font = bodyFont;
            renderer.boldFont = titleFont;
        } else {
            renderer.clear();
        }

        scroller.setList(renderer);
    }

    /**
     * Returns null when the resource is missing or cannot be decoded.
     */
    protected static Image loadImage2(String name) {
        try {
            byte[] data = AppContext.resources.loadResourceBytes(name);

            if (data == null) {
                return null;
            }

            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            // Empty catch block
        }

        return null;
    }

    public Image loadImage(String name) {
        try {
            // Cached images take precedence over the superclass lookup, so an image hash string
            // from appendImage or resetState resolves to the stored image; any failure returns
            // null.
            if (imageCache != null && imageCache.containsKey(name) && imageCache.get(name) != null) {
                return (Image)imageCache.get(name);
            } else {
                return super.loadImage(name);
            }
        } catch (Exception e) {
            return null;
        }
    }

    private void cacheImage(Image image) {
        if (imageCache != null && image != null) {
            // The key is the decimal hashCode string, matching the id passed to addFixedItem and
            // the prefix set in resetState.
            imageCache.put(image.hashCode() + "", image);
        }
    }

    public final int getCursorPosition() {
        return renderer.currentLine;
    }

    public final void layoutRenderer() {
        int width = ChatForm.getScreenWidth();
        int height = ChatForm.getScreenHeight();
        // Content width is the screen width minus item spacing, less 3 pixels on each side; for
        // example, width 240 with spacing 10 gives 230, and then a layout width of 224.
        int renderW = width - ChatForm.itemSpacing;
        // Height left after subtracting the header and footer.
        int renderH = height - headerHeight - ChatForm.footerHeight;

        setRendererBounds(3, headerHeight, renderW - 6, renderH, false);
    }

    protected final void setRendererBounds(int x, int y, int width, int height, boolean ignored) {
        scroller.setPosition(x, y);

        renderer.reflow(width, height, false);

        // The y position also becomes the form's scroll offset, clamped to getScrollRange.
        if (y <= getScrollRange()) {
            super.setScrollOffset(y);

        } else {
            super.setScrollOffset(getScrollRange());
        }
    }

    protected final void setCursorRow(int currentLine) {
        this.renderer.setScrollTop(currentLine);
    }

    protected final int getRowCount() {
        // Returns the layout's current scrollTop.
        return renderer.scrollTop;
    }

    protected final boolean moveCursor(boolean canMoveUp) {
        return renderer.isAtEnd(canMoveUp);
    }

    protected final void scrollUp() {
        // Scrolls the layout to its bottom.
        renderer.scrollToBottom();
    }

    protected final void updateHeaderSize() {
        // Scrolls the layout back to its top.
        renderer.scrollToTop();
    }

    protected final void setImage(Image image, int index, int pos, int align) {
        renderer.setImage(image, index, pos, align);
    }

    protected final void initColors() {
        // Passes the layout's content height to the form so its scroll range matches the laid-out
        // content; called after each relayout or rebuild.
        super.setContentHeight(renderer.getContentHeight());
    }

    protected final void clearSelection() {
        if (renderer != null) {
            renderer.setFocusItem(null);
        }
    }

    protected final void selectEntry(DisplayItem item) {
        if (renderer != null) {
            renderer.setFocusItem(item);
        }
    }

    protected final DisplayItem getSelectedEntry() {
        // Null when no layout exists or nothing is focused.
        return renderer != null ? renderer.focusItem : null;
    }

    protected final void focusRenderer() {
        this.renderer.scrollToBottom();
    }

    private void initStyles() {
        // Index 0 is the background color painted by paintContent; several entries come from
        // resource settings and the rest are fixed RGB values.
        colors = new int[]{
            AppContext.resources.getSettingHex(109), 16777215, AppContext.resources.getSettingHex(183), 16777215, AppContext.resources.getSettingHex(107), 13421772, AppContext.resources.getSettingHex(108), 0, 13421772, AppContext.resources.getSettingHex(70), 16777113, 0, 16744960, 16777215, 13421772, 12303291, 16777215
        };
    }

    public void paintContent(Graphics g) {
        // enabled is cleared on each paint and set again by focus movement or by an active link in
        // onOkPressed.
        enabled = false;
        super.paintBackground(g, colors[0]);
        scroller.paint(g);
        paintHeader(g);

        // The form's scroll offset follows the layout's offset, clamped to getScrollRange.
        if (renderer.getScrollOffset() <= getScrollRange()) {
            setScrollOffset(renderer.getScrollOffset());
        } else {
            setScrollOffset(getScrollRange());
        }

        // The clip is reset to the full screen so later drawing is not limited by the clip the
        // list or header left behind.
        g.setClip(0, 0, ChatForm.screenWidth, ChatForm.screenHeight);
    }

    protected boolean hasActiveLink() {
        boolean open = false;

        // A link counts only when a focused item with a prefix exists and the layout has a
        // listener; the listener's answer decides.
        if (renderer.focusItem != null && renderer.focusItem.prefix != null && renderer.listener != null) {
            open = renderer.listener.accept(renderer.focusItem);
        }
        return open;
    }

    protected void onOkPressed() {
        boolean active = hasActiveLink();

        if (active) {
            enabled = true;
        }

        // When a link took the press and no menu is open, the default OK handling is skipped; with
        // the menu open, it still runs.
        if (active && !ChatForm.menuOpen) {
            return;
        }

        super.onOkPressed();
    }

    public void moveUp() {
        enabled = true;
        renderer.moveFocusUp();
    }

    public void moveDown() {
        enabled = true;
        renderer.moveFocusDown();
    }

    public void refreshContent() {
        super.refreshContent();
        layoutRenderer();
        initColors();
    }

    public void setActive(boolean active) {
        super.setActive(active);

        // Deactivation drops commands, cached images, layout content and recorded entries.
        if (!active) {
            onExit();
        }
    }

    public final void onExit() {
        commandMap.clear();
        imageCache.clear();
        renderer.clear();

        if (pendingEntries != null) {
            pendingEntries.removeAllElements();
        }
    }

    public final void appendText(String text) {
        appendText(text, 0);
    }

    public final void appendText(String text, int flags) {
        appendText(text, defaultStyle, flags);
    }

    public final void appendText(String text, TextStyle style, int flags) {
        appendText(text, (String)null, style, flags, (byte)0);
    }

    public final void appendText(String prefix, String label, TextStyle style, int flags, byte args) {
        if (style == null) {
            style = defaultStyle;
        }

        if (autoWrap) {
            if (pendingEntries == null) {
                pendingEntries = new Vector();
            }
	    DisplayItem item;

            item = new DisplayItem(0, style);

            // The record stores the text as both prefix and text, and the label as suffix, which
            // is what updateText's default branch passes back to addText.
            item.prefix = prefix;
            item.text = prefix;
            item.suffix = label;

            item.mode = flags;
            item.align = args;

            pendingEntries.addElement(item);
        }

        renderer.addText(prefix, label, style, flags, args);
    }

    public final void reloadText() {
        updateText();
        renderer.scrollToTop();
        initColors();
        setScrollOffset(0);
    }

    public final void appendText(String title, String hint, TextStyle style, LabelCommand command, byte args) {
        // Without a style, a new default is built on each call; its values pass unchanged to the
        // layout.
        if (style == null) {
            style = new TextStyle();
            style.normalFont = AppConstants2.plainSmallFont;
            style.ascent = 156;
            style.descent = 0;
            style.lineSpacing = 0x90B4D4;
        }

        if (autoWrap) {
            if (pendingEntries == null) {
                pendingEntries = new Vector();
            }
	    DisplayItem item;

            // Kind 4 marks a heading; text holds the hint when one is given and the title
            // otherwise, and updateText passes both to addHeading.
            item = new DisplayItem(4, style);

            item.prefix = title;

            item.align = args;

            if (hint == null) {
                item.text = title;
            } else {
                item.text = hint;
            }

            pendingEntries.addElement(item);
        }

        renderer.addHeading(title, hint, style, args);

        registerCommand(title, command);
    }

    public final void appendText(String label, TextStyle style, LabelCommand command, byte align) {
        if (style == null) {
            style = new TextStyle();
            style.normalFont = Font.getFont(0, 4, 8);
            style.ascent = 156;
            style.descent = 0;
            style.lineSpacing = 0x90B4D4;
        }

        if (autoWrap) {
            if (pendingEntries == null) {
                pendingEntries = new Vector();
            }
	    DisplayItem item;

            // Kind 5 marks a button; prefix and text both hold the label.
            item = new DisplayItem(5, style);

            item.prefix = label;
            item.text = label;

            item.align = align;

            pendingEntries.addElement(item);
        }

        renderer.addButton(label, style, align);

        registerCommand(label, command);
    }

    private void registerCommand(String title, LabelCommand command) {
        if (command != null) {
            // The command's long label defaults to the title; a later registration under the same
            // title replaces the earlier command.
            if (command.longLabel == null) {
                command.longLabel = title;
            }
            commandMap.put(title, command);
        }
    }

    public final void appendNewLine() {
        appendBreak(true);
    }

    public final void appendBreak(boolean newParagraph) {
        if (autoWrap) {
            if (pendingEntries == null) {
                pendingEntries = new Vector();
            }
	    DisplayItem item;

            // Kind 3 is a paragraph break and kind 2 a line break; updateText replays them with
            // addParagraphBreak and addLineBreak(false).
            item = new DisplayItem(newParagraph ? 3 : 2, null);

            item.prefix = "\n";
            item.text = "\n";

            pendingEntries.addElement(item);
        }

        renderer.addLineBreak(newParagraph);
    }

    public final void appendTag(String content, int width, TextStyle style, LabelCommand align, byte args) {
        if (autoWrap) {
            if (pendingEntries == null) {
                pendingEntries = new Vector();
            }
	    DisplayItem item;

            // Kind 6 keeps the width in the height field, which updateText passes back as the tag
            // width; resetState also reads kind 6 text as a file path.
            item = new DisplayItem(6, style);

            item.prefix = content;
            item.text = content;
            item.height = width;
            item.align = args;

            pendingEntries.addElement(item);
        }

        renderer.addTag(content, width, style, args);

        if (align != null) {
            commandMap.put(content, align);
        }
    }

    public final void appendImage(Image image, int height, int width, TextStyle style, LabelCommand command, String title) {
        // Images wider than the screen are scaled to the screen width with their height unchanged,
        // for example 300 by 100 on a 240-wide screen becomes 240 by 100.
        if (image.getWidth() > ChatForm.screenWidth) {
            image = MiscUtil.scaleImage(image, ChatForm.screenWidth, image.getHeight());
        }

        cacheImage(image);
        // The layout refers to the image only by its hash string, which loadImage resolves through
        // imageCache.
        renderer.addFixedItem(image.hashCode() + "", height, width, style, title, (byte)0);

        if (command != null) {
            commandMap.put(image.hashCode() + "", command);
        }
    }

    public final void appendInlineImage(int width, String url, byte style) {
        renderer.addInlineImage(width, url, defaultStyle, style);
    }

    protected final String getSelectedLink() {
        return renderer.focusItem != null ? renderer.focusItem.prefix : null;
    }

    public final void handleChange(DisplayItem oldItem, DisplayItem newItem) {
        LabelCommand leftCommand;

        // Focus leaving an item of kind above 3 whose command is currently focused restores the
        // saved command.
        if (oldItem != null && oldItem.kind > 3 && (leftCommand = (LabelCommand)commandMap.get(oldItem.prefix)) != null && focusedItem == leftCommand) {
            setFocusedItem(navigator, pendingCommand);

            pendingCommand = null;
        }

        if (newItem != null) {
            final DisplayItem item = newItem != null ? newItem : renderer.focusItem;
            // Focus entering such an item saves the current focused command and focuses the item's
            // own, so moving onto a button swaps in its command and moving off swaps it back.
            if (item != null && item.kind > 3 && (leftCommand = (LabelCommand)commandMap.get(item.prefix)) != null && focusedItem != leftCommand) {
                pendingCommand = focusedItem;

                setFocusedItem(navigator, leftCommand);
            }
        }
    }

    public final boolean accept(DisplayItem item) {
        LabelCommand command;

        // The command runs only if it is neither the left nor the focused command and no menu is
        // open; true tells the caller the item took the action.
        if ((command = (LabelCommand)commandMap.get(item.prefix)) != null && command != leftItem && command != focusedItem && !ChatForm.menuOpen) {
            navigator.handleCommand(command, this);
            return true;
        }
        return false;
    }

    // Rebuilds the layout from the recorded entries, replacing texts that name a string id by the string.
    protected final void updateText() {
        super.updateText();

        if (autoWrap && pendingEntries != null) {
            renderer.clear();

            for (int i = 0; i < pendingEntries.size(); ++i) {
                DisplayItem otherItem = (DisplayItem)pendingEntries.elementAt(i);
                DisplayItem newItem;
                Command command;

                newItem = new DisplayItem(otherItem);

                int index;

                // Text that lookupStringId maps to an id other than -1 is replaced, prefix
                // included, by the localized string.
                if ((index = MiscUtil.lookupStringId(newItem.text)) != -1) {
                    newItem.prefix = newItem.text = AppContext.resources.getLocalizedText(index);
                }

                // Kind selects the layout call; kind 0 and any value not listed fall through to
                // addText.
                switch (newItem.kind) {
                    case 2:
                        renderer.addLineBreak(false);
                        break;
                    case 3:
                        renderer.addParagraphBreak();
                        break;
                    case 4:
                        renderer.addHeading(newItem.prefix, newItem.text, newItem.style, newItem.align);
                        break;
                    case 5:
                        renderer.addButton(newItem.text, newItem.style, newItem.align);
                        break;
                    case 6:
                        renderer.addTag(newItem.prefix, newItem.height, newItem.style, newItem.align);
                        break;
                    case 7:
                        renderer.addLink(newItem.text, newItem.style, newItem.align);
                        break;
                    case 8:
                        renderer.addIcon(newItem.text, newItem.style);
                        break;
                    default:
                        renderer.addText(newItem.text, newItem.suffix, newItem.style, newItem.mode, newItem.align);
                }

                // Commands are rekeyed from the recorded prefix to the new one, so accept and
                // handleChange still find them after localization.
                if ((command = (Command)commandMap.get(otherItem.prefix)) != null) {
                    commandMap.remove(otherItem.prefix);
                    commandMap.put(newItem.prefix, command);
                }
            }

            renderer.scrollToTop();
        }
    }

    public void resetState() {
        super.resetState();

        Vector items = renderer.lines;

        if (items != null) {
            for (int i = 0; i < items.size(); ++i) {
                DisplayItem item = (DisplayItem)items.elementAt(i);

                // Kind 6 items with text are loaded as image files: each is read, scaled to screen
                // width when wider, cached, and its prefix replaced by the image's hash key.
                if (item.kind == 6 && item.text != null) {
                    try {
                        byte[] data = MiscUtil.readFile(item.text);
                        Image img = Image.createImage(data, 0, data.length);

                        if (img.getWidth() > ChatForm.screenWidth) {
                            img = MiscUtil.scaleImage(img, ChatForm.screenWidth, img.getHeight());
                        }

                        item.prefix = img.hashCode() + "";

                        cacheImage(img);
                    } catch (Exception ex) {
                        // A failing file only prints its stack trace; the remaining items still
                        // load.
                        ex.printStackTrace();
                    }
                }
            }
        }

        // Colors are reloaded after the superclass reset.
        initStyles();
    }
}
