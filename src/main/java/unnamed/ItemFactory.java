/*
 * Builds every kind of form item from one class whose int type chooses its behaviour. The static
 * create* factories set the type, fonts and flags, and paintItem, handleKey, handleSpecialKey,
 * toggleItem and updateSize all switch on that type. Text fields (types 2 and 3) do multi-tap
 * entry: handleKeyCode maps a key to a row of keyChars, replaces the last character while the same
 * key repeats within a second, and changes case through setCaseState. tickCaret blinks the caret
 * and masks hidden text again after a pause. Choice groups (type 5) keep a selected array that
 * handleCommand toggles, list rows (type 9) scroll long text, and image items (type 6) step
 * through frames in advanceSlider. Sizes are measured lazily by updateSize while height or width
 * still hold -2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Also serves as the CommandListener of the TextBox opened by openTextBox, so commandAction can
 * copy the edited text back.
 */
public class ItemFactory extends FormItem implements CommandListener {

    /**
     * Caption drawn above text fields and choice groups; createTextFieldWithFlags always makes it
     * end with a colon.
     */
    public String label;
    /**
     * Shown or edited content; setText and replaceText swap in a new buffer, while insertChar,
     * insertCharsAt and deleteChar edit it in place at caretPos.
     */
    public StringBuffer text;
    /**
     * Cached truncated copy of text for paintTitle and paintList; setText sets it back to null so
     * the next paint truncates again.
     */
    public String wrappedText = null;
    public boolean underline = false;
    /**
     * Icon id handed to StringUtil; createSelectable copies it from imageIds[0].
     */
    public int imageId = -2;
    public Font labelFont = MenuScreen.defaultFont;
    public Font font = MenuScreen.defaultFont;
    /**
     * -2 means not measured yet; getMinHeight and getMinWidth then call updateSize.
     */
    public int height = -2;
    public int width = -2;
    public int[] imageIds = null;
    public boolean expanded = false;
    /**
     * Text colour override for list rows; a negative value keeps the colour chosen by paintList.
     */
    public int color = -1;
    /**
     * Zero draws list text on the left after the icons; any other value centres it.
     */
    public short alignment = 0;
    public int textColor = MenuScreen.titleColor;
    public int indent = 0;
    /**
     * Index in text where the next character goes; every edit and move method keeps it in step
     * with caretX.
     */
    public int caretPos = 0;
    /**
     * Caret pixel position: 6, the left text padding, plus the width of the text before caretPos.
     */
    public int caretX = 6;
    public boolean caretShown = true;
    /**
     * Position in the current key's map or character row during a multi-tap cycle; reset to 0 when
     * a different key arrives.
     */
    public int keyRepeatCount = 0;
    /**
     * Last code handled by handleKeyCode, after the '*' remap; -9999 means no key yet.
     */
    public int lastKey = -9999;
    /**
     * Time of the last inserted character; isRecentKey compares against it, and the arrow keys move
     * it a second back to close the multi-tap window.
     */
    public long lastKeyTime = -1;
    /**
     * Bit set tested with hasFlag, which requires every bit of its argument to be set.
     */
    public int flags;
    /**
     * Index into modeLabels: 1 uses the key rows as stored, 3 picks the digit maps, 4 sends typing
     * to the native TextBox, and the other values upper-case the rows in getKeyChars.
     */
    public int inputMode;
    /**
     * 0 after setCaseState(false) has lowered the case, which arms the rule that a space after a
     * sentence end brings capitals back; -1 otherwise.
     */
    public int pendingState;
    /**
     * Limit enforced by insertChar, insertChars and replaceText and passed to the TextBox;
     * setMaxLength keeps it within 1..999.
     */
    public int maxLength = 50;
    /**
     * When true, a manual mode change is saved through Prefs.setInt.
     */
    public boolean persistMode = false;
    /**
     * Non-null only while the native editor opened by openTextBox is showing.
     */
    public TextBox textBox;
    /**
     * Extra text that paintEditor draws after the entered text; hintOffset scrolls text and hint
     * together, and hintEnd holds the hint's right edge from the last paint.
     */
    public String hint;
    public int hintOffset;
    public int hintEnd;
    /**
     * Inner editor width recorded by paintEditor and read by moveLeft and by the right-key branch
     * of handleKeyCode, so it stays 0 until the first paint.
     */
    public int maxWidth;
    // Characters cycled through by each numeric key; row 10 holds the symbol set
    public static final char[][] keyChars = {
        {' ', '0'}, {(char) 46, (char) 64, (char) 63, (char) 33, (char) 39, (char) 44, (char) 45, (char) 58, (char) 40, (char) 41, (char) 34, (char) 47, (char) 95, '1'}, {(char) 97, (char) 98, (char) 99, '2'}, {(char) 100, (char) 101, (char) 102, '3'}, {(char) 103, (char) 104, (char) 105, '4'}, {(char) 106, (char) 107, (char) 108, '5'}, {(char) 109, (char) 110, (char) 111, '6'}, {(char) 112, (char) 113, (char) 114, (char) 115, '7'}, {(char) 116, (char) 117, (char) 118, '8'}, {(char) 119, (char) 120, (char) 121, (char) 122, '9'}, {(char) 46, (char) 64, (char) 63, (char) 33, (char) 39, (char) 44, (char) 45, (char) 58, (char) 41, (char) 40, (char) 34, (char) 47, (char) 95, (char) 59, (char) 43, (char) 38, (char) 37, (char) 42, (char) 61, (char) 60, (char) 62, '\ufffd', (char) 63, (char) 36, '\ufffd', '\ufffd', (char) 91, (char) 93, (char) 123, (char) 125, (char) 92, (char) 126, (char) 94, (char) 96, '\ufffd', '\ufffd', '\ufffd', (char) 35, (char) 124}
    };
    // Per key: indexes used in default mode, in restricted mode and in numeric mode
    public static final int[][][] keyMap = {
        {null, {0, 1}, {1}}, {null, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13}, {13}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3, 4}, {4}}, {null, {0, 1, 2, 3}, {3}}, {null, {0, 1, 2, 3, 4}, {4}}, {(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38}), (new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38}), (new int[]{17})}
    };
    /**
     * Used instead of keyMap for key 0 when Prefs.isDefaultNetwork() and flag 1 are both true, so
     * only the first two entries of row 0 are cycled.
     */
    public static final int[] repeatKeyIndexes = {0, 1};
    /**
     * Set by setActive(true); switches advanceSlider from looping to playing through once and
     * holding the last frame.
     */
    private boolean advancePending = false;
    /**
     * Three-character indicator drawn for each inputMode by paintTextField and paintEditor; row 3
     * is the one shown in numeric mode.
     */
    public static final char[][] modeLabels = {{'A', 'b', 'c'},
        {'a', 'b', 'c'},
        {'A', 'B', 'C'},
        {'1', '2', '3'},
        {'A', 'b', 'c'}
    };
    /**
     * Five modes; cycleInputMode wraps inputMode back to 0 when it reaches this count.
     */
    public static final int modeCount = modeLabels != null ? modeLabels.length : 0;
    /**
     * 2 makes a choice group multi-select, where each command toggles a row; any other value keeps
     * exactly one row selected. paintChoices loads icons only for types 1 and 2.
     */
    public int choiceType;
    public String[] choices;
    /**
     * Icon pair for choice rows: index 0 is drawn under every row and index 1 over each selected
     * row.
     */
    public int[] choiceImageIds;
    /**
     * One flag per entry of choices; its length also serves as the choice count.
     */
    public boolean selected[];
    /**
     * Row of a choice group that moveFocus moves and handleCommand acts on.
     */
    public int focusIndex = 0;
    /**
     * Alignment for image items: paintImage centres on 1 and right-aligns on 8, otherwise aligns
     * left; the value is also passed to the StringUtil draw calls.
     */
    public int anchor = 1;
    /**
     * Graphics horizontal anchor for the caption in paintContent: 1 centres it, 8 places it 6 px
     * from the right edge, anything else puts it at x 6.
     */
    public int textAlign = 1;
    public String imageName;
    /**
     * Makes updateSize report a fixed 30 by 30 size, and is passed on to drawCachedImage.
     */
    public boolean lazyImage;
    /**
     * Makes updateSize stretch the item from its top down to the form's content bottom.
     */
    public boolean dynamicSize;
    /**
     * Number of frames laid side by side in an image strip; updateSize divides the image width by
     * it and advanceSlider steps currentIndex through it.
     */
    public int columns = 1;
    /**
     * Frame that the looping animation restarts from.
     */
    public int firstIndex = 0;
    /**
     * Frames at the end of the strip that are left out of the loop; advanceSlider restarts once
     * currentIndex reaches columns - pageSize.
     */
    public int pageSize = 0;
    public int currentIndex = 0;
    /**
     * Colour of the double frame drawn around a focused image item.
     */
    public int borderColor = MenuScreen.linkColor;
    /**
     * Receives command when handleSoftKey sees key -5 on a type 7 item.
     */
    public CommandHandler handler;
    public Command command;
    /**
     * Percentage 0..100 for the type 8 bar, clamped by setProgress.
     */
    public short progress = 0;
    /**
     * Turns on the marquee in setScrolling and paintList.
     */
    private boolean scrolling = false;
    /**
     * Row height of a list item; updateSize computes it and paintList uses it to centre icons and
     * text.
     */
    private int choiceRowHeight = 0;
    /**
     * Focus state from the previous setScrolling call, so a row that has just gained focus scrolls
     * again from the start.
     */
    private boolean lastFocused = false;
    /**
     * +1 or -1 per step of scrollOffset, which counts the characters hidden on the left.
     */
    private int scrollDir = 1;
    private int scrollOffset = 0;
    /**
     * Draws a translucent white overlay in paintContent while the item is not focused.
     */
    private boolean shaded = false;
    /**
     * Static, so every instance shares it: counts advanceSlider calls after setActive(true) to
     * time how long the last frame is held.
     */
    private static int ticks;
    /**
     * Target of a link label; null for every other item.
     */
    public String url;

    /**
     * Resets the statics shared by all items; screens call it once before building their first
     * items.
     */
    public static void initStatics() {
        ticks = 0;
    }

    /**
     * Dispatches on type; label types 0, 10, 11 and 12, and any other unlisted type, fall to
     * paintHighlight, while type 17 from createCounter draws nothing.
     */
    public void paintItem(Graphics g, boolean isFocused, boolean transition) {
        switch (kind) {
            case 1:
                paintTitle(g);
                break;
            case 2:
                paintTextField(g, isFocused);
                break;
            case 3:
                paintEditor(g, isFocused);
                break;
            case 5:
                paintChoices(g, isFocused);
                break;
            case 6:
                paintContent(g, isFocused);
                break;
            case 7:
                paintImage(g, isFocused);
                break;
            case 8:
                paintProgressBar(g);
                break;
            case 9:
                paintList(g, isFocused);
                break;
            case 17:
                return;
            default:
                paintHighlight(g, isFocused);
                break;
        }
    }

    /**
     * Each call runs the type's periodic step (caret blink, animation frame, marquee step) and
     * then restarts the item's timer.
     */
    public void toggleItem(boolean isFocused) {
        switch (kind) {
            case 2:
            case 3:
                tickCaret(isFocused);
                break;
            case 6:
                advanceSlider();
                break;
            case 9:
                setScrolling(isFocused);
                break;
            default:
                break;
        }
        restartTimeout();
    }

    public int getDisplayWidth() {
        return getMinWidth();
    }

    /**
     * Measures on first use: -2 is the unset marker, so updateSize runs only while width still
     * holds it.
     */
    public int getMinWidth() {
        if (width == -2) {
            updateSize();
        }
        return width;
    }

    public int getDisplayHeight() {
        return getMinHeight();
    }

    public int getMinHeight() {
        if (height == -2) {
            updateSize();
        }
        return height;
    }

    /**
     * Refreshes the form's commands and returns false so the key is not consumed here.
     */
    public final boolean menuKey() {
        owner.updateCommands(true);
        return false;
    }

    /**
     * Routes a key by type: text fields get multi-tap with edgeDriven false, choice groups move
     * focus and command items react to the select key; other types return false so the form can
     * handle the key.
     */
    public boolean handleKey(int keyCode) {
        if (kind == 2 || kind == 3) {
            return handleKeyCode(keyCode, false);
        }
        if (kind == 5) {
            return moveFocus(keyCode);
        }
        if (kind == 7) {
            return handleSoftKey(keyCode);
        }
        return false;
    }

    /**
     * Only text fields use this path; edgeDriven true makes a repeated key replace the last
     * character with its numeric-mode character instead of cycling.
     */
    public final boolean handleSpecialKey(int keyCode) {
        if (kind == 2 || kind == 3) {
            return handleKeyCode(keyCode, true);
        }
        return false;
    }

    /**
     * For a multi-select group the command follows getSelectedIndex: yesCommand while nothing is
     * selected, noCommand once any row is. Single-select groups get okScreenCommand, and handleCommand
     * treats all three the same way.
     */
    public final Command[] getCommands() {
        if (kind == 5) {
            if (choiceType == 2) {
                if (getSelectedIndex() < 0) {
                    return new Command[]{MenuScreen.yesCommand};
                }
                return new Command[]{MenuScreen.noCommand};
            } else {
                return new Command[]{MenuScreen.okScreenCommand};
            }
        }
        return null;
    }

    /**
     * Offers abortCommand only while a text field holds text.
     */
    public final Command getDefaultCommand() {
        if ((kind == 2 || kind == 3) && getText().length() > 0) {
            return MenuScreen.dismissCommand;
        }
        return null;
    }

    /**
     * Titles, text fields, images and progress bars cannot be selected; every other type can,
     * labels and list rows included.
     */
    public final boolean isSelectable() {
        switch (kind) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 8:
                return false;
        }
        return true;
    }

    /**
     * For a list row that has input and hint lines, expands it to show them, measures it again and
     * redraws it; every type then scrolls the form to bring the item into view.
     */
    public final void onSelect(int flags) {
        if (selectedFlag && options != null) {
            switch (kind) {
                case 9:
                    expanded = true;
                    updateSize();
                    owner.itemChanged(this, false);
                    break;
            }
        }
        updateCursor();
    }

    /**
     * Choice groups scroll only to the focused row; other items show their whole box, and only
     * when visible.
     */
    private void updateCursor() {
        switch (kind) {
            case 5: {
                // Row offset is 2 px of top padding plus the label line and its 2 px gap. Example:
                // label font 14 high, rowHeight 16 and focusIndex 2 give 2 + 16 + 2 * 18 = 54, so
                // the form shows top + 52 to top + 72.
                int scrollOffset = 2;
                int rowHeight = getChoiceRowHeight();
                if (!ChatTextUtil.isEmpty(label)) {
                    scrollOffset += labelFont.getHeight() + 2;
                }
                int focusY = scrollOffset + focusIndex * (rowHeight + 2);
                owner.scrollToRange(posY + focusY - 2, posY + focusY + rowHeight + 2);
                break;
            }
            default: {
                if (visible) {
                    owner.scrollToRange(posY, posY + getDisplayHeight());
                }
                break;
            }
        }
    }

    /**
     * Any of the three choice commands acts on the focused row and returns true even when nothing
     * changed; other commands and types return false.
     */
    public final boolean handleCommand(Command cmd) {
        boolean result = false;
        if (kind == 5) {
            boolean dirty = false;
            if (cmd == MenuScreen.yesCommand || cmd == MenuScreen.noCommand || cmd == MenuScreen.okScreenCommand) {
                // Multi-select just toggles the focused row.
                if (choiceType == 2) {
                    selected[focusIndex] = !selected[focusIndex];
                    dirty = true;
                } else {
                    // Single-select: a row that is already selected stays as it is; otherwise
                    // every row is cleared and only the focused one is set, so exactly one stays
                    // selected.
                    if (!selected[focusIndex]) {
                        for (int i = 0; i < selected.length; i++) {
                            selected[i] = false;
                        }
                        selected[focusIndex] = true;
                        dirty = true;
                    }
                }
                if (dirty) {
                    owner.notifyItem(this, true, true);
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Only closeCommand copies the TextBox text back, truncated by replaceText; every command
     * returns to the form and drops the TextBox.
     */
    public void commandAction(Command cmd, Displayable displayable) {
        if (textBox != null) {
            if (cmd == MenuScreen.closeCommand) {
                replaceText(textBox.getString());
            }
            DisplayManager.show(owner);
            textBox = null;
        }
    }

    /**
     * Same as createLabel, with the colour and font replaced afterwards.
     */
    public static ItemFactory createStyled(MenuScreen f, String text, boolean focusable, boolean active, int color, Font font) {
        ItemFactory item = createLabel(f, text, focusable, active);
        item.textColor = color;
        item.font = font;
        return item;
    }

    public final int getPreferredHeight() {
        return getDisplayHeight();
    }

    /**
     * Plain label of type 0, painted by paintHighlight; a leading space is added in front of the
     * text.
     */
    public static ItemFactory createLabel(MenuScreen f, String text, boolean focusable, boolean active) {
        ItemFactory item = new ItemFactory();
        item.visible = true;
        item.enabledFlag = false;
        item.owner = f;
        item.setText(new StringBuffer().append(' ').append(text).toString());
        item.kind = 0;
        item.pressed = false;
        item.active = active;
        item.focusable = focusable;
        return item;
    }

    public static ItemFactory createTitledLabel(MenuScreen f, String text, boolean focusable, boolean active, int color, boolean bold, boolean extraIndent) {
        return createFlaggedLabel(f, text, 0, focusable, active, color, bold, extraIndent);
    }

    /**
     * flags 10, 11 and 12 become the item type, with a bold, italic or mono font and an underline;
     * any other value gives a type 0 label in the body font with no underline. bold then adds the
     * bold style to whichever font was chosen.
     */
    public static ItemFactory createFlaggedLabel(MenuScreen f, String text, int flags, boolean focusable, boolean active, int color, boolean bold, boolean extraIndent) {
        ItemFactory item = createLabel(f, text, focusable, active);
        if (color >= 0) {
            item.textColor = color;
        }
        if (extraIndent) {
            // Added to the 6 px indent in paintHighlight.
            item.indent = 19;
        }
        item.underline = true;
        switch (flags) {
            case 10:
                item.kind = 10;
                item.font = MenuScreen.headerFont;
                break;
            case 11:
                item.kind = 11;
                item.font = MenuScreen.linkFont;
                break;
            case 12:
                item.kind = 12;
                item.font = MenuScreen.inputFont;
                break;
            default:
                item.kind = 0;
                item.font = MenuScreen.defaultFont;
                item.underline = false;
        }
        if (bold) {
            int modifiers = (item.font.getStyle() | Font.STYLE_BOLD);
            item.font = Font.getFont(item.font.getFace(), modifiers, item.font.getSize());
        }
        return item;
    }

    /**
     * Title bar item (type 1) in the small font, which paintTitle draws centred on a
     * separator-coloured band.
     */
    public static ItemFactory createPlain(MenuScreen f, String label) {
        ItemFactory item = new ItemFactory();
        item.visible = false;
        item.enabledFlag = true;
        item.focusable = false;
        item.owner = f;
        item.setText(label);
        item.font = MenuScreen.smallFont;
        item.kind = 1;
        item.pressed = false;
        return item;
    }

    /**
     * Base text field (type 2). label and form must be set before replaceText, which measures the
     * text with font and calls form.showItem. The item's 700 ms timer drives tickCaret while the
     * form timer runs every 250 ms.
     */
    public static ItemFactory createWrapped(MenuScreen f, String label, String text) {
        ItemFactory item = new ItemFactory();
        item.focusable = true;
        item.visible = true;
        item.enabledFlag = true;
        item.owner = f;

        item.label = label;
        // Cut to the default maxLength of 50 here; callers that change the limit call replaceText
        // again.
        item.replaceText(text);

        item.kind = 2;
        item.pressed = true;

        item.timeout = 700;
        item.restartTimeout();
        f.scheduleRepaint(250);

        item.inputMode = 1;

        return item;
    }

    /**
     * replaceText runs a second time because the call inside createWrapped had already cut the
     * text to the default 50 characters before the real limit was set.
     */
    public static ItemFactory createTextField(MenuScreen f, String name, String text, int flags, int maxLength) {
        ItemFactory item = createWrapped(f, name, text);
        item.flags = flags;
        item.setMaxLength(maxLength);
        item.replaceText(text);
        return item;
    }

    /**
     * Same field, hidden and carrying a layout hint.
     */
    public static ItemFactory createTextFieldWithLimit(MenuScreen f, String name, String text, int flags, int maxLength, short layoutHint) {
        ItemFactory item = createTextField(f, name, text, flags, maxLength);
        item.visible = false;
        item.layout = layoutHint;
        return item;
    }

    public static ItemFactory createTextFieldWithFont(MenuScreen f, String name, String text, int flags, int maxLength, Font font) {
        return createTextFieldWithFlags(f, name, text, flags, maxLength, (short) 0, font);
    }

    /**
     * Editor field of type 3, painted by paintEditor; the label always ends with a colon, and
     * label and field both use the given font.
     */
    public static ItemFactory createTextFieldWithFlags(MenuScreen f, String name, String text, int flags, int maxLength, short layoutHint, Font font) {
        if (!name.endsWith(":")) {
            name = new StringBuffer().append(name).append(":").toString();
        }
        ItemFactory item = createWrapped(f, name, text);
        item.kind = 3;
        item.flags = flags;
        // Prefs flag 141 turns this initial masking off; flag 524288 set here makes the first
        // typed key or delete clear the whole field.
        if (!ChatTextUtil.isEmpty(text) && (flags & 0x10000) != 0 && !NetworkConfig.getFlag((short) 141)) {
            // Prefilled password fields start masked
            item.setFlag(524288, true);
        }
        // Limit set and text applied again after createWrapped, for the same reason as in
        // createTextField.
        item.setMaxLength(maxLength);
        item.replaceText(text);
        item.visible = true;
        item.layout = layoutHint;
        item.font = font;
        item.labelFont = font;
        return item;
    }

    public final String getText() {
        return text.toString();
    }

    /**
     * Link under the given row of the item: a label holds a single line, so this is its url.
     */
    public final String getLinkAt(int y) {
        return url;
    }

    public final void openEditor() {
        openTextBox();
    }

    /**
     * Inserts at pos and keeps only as many leading chars as still fit. Example: with maxLength 50
     * and 48 chars held, inserting 5 keeps the first 2; once the text is full nothing changes.
     */
    public final void insertChars(char[] chars, int pos) {
        if (chars == null || chars.length == 0) {
            return;
        }
        if ((text.length() + chars.length) >= maxLength) {
            if (text.length() >= maxLength) {
                return;
            } else {
                char[] result = new char[maxLength - text.length()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = chars[i];
                }
                insertCharsAt(result, pos);
                return;
            }
        }
        insertCharsAt(chars, pos);
    }

    public final void insertString(String str, int pos) {
        insertChars(str.toCharArray(), pos);
    }

    /**
     * Zero, negative and over-999 values all become 999, so a limit of 0 means the largest limit.
     */
    public final int setMaxLength(int maxLength) {
        if ((maxLength <= 0) || (maxLength > 999)) {
            maxLength = 999;
        }
        this.maxLength = maxLength;
        return this.maxLength;
    }

    /**
     * Null becomes an empty buffer; unlike replaceText, caretPos and caretX are left as they were.
     */
    public final void setText(String value) {
        wrappedText = null;
        if (value == null) {
            text = new StringBuffer();
        } else {
            text = new StringBuffer(value);
        }
    }

    /**
     * Moves the caret to the end and redraws. Example: maxLength 10 and a 15-character string keep
     * the first 10 characters and set caretPos to 10; value must not be null.
     */
    public final void replaceText(String value) {
        if (value.length() > maxLength) {
            text = new StringBuffer(value.substring(0, maxLength));
        } else {
            setText(value);
        }
        caretX = 6 + (text.length() == 0 ? 0 : font.stringWidth(text.toString()));
        caretPos = text.length();
        owner.itemChanged(this, true);
    }

    /**
     * Choice group (type 5) with one selection flag per option, all false at first; a null option
     * array throws IllegalArgumentException.
     */
    public static ItemFactory createChoiceGroup(MenuScreen f, String name, int type, String[] optionNames, int[] optionImages) {
        if (optionNames == null) {
            throw new IllegalArgumentException("Illegal to create empty ChoiceGroup");
        }
        ItemFactory item = new ItemFactory();
        item.focusable = true;
        item.visible = true;
        item.enabledFlag = true;
        item.owner = f;
        item.label = name;
        item.choiceType = type;
        item.choices = optionNames;
        item.choiceImageIds = optionImages;
        item.selected = new boolean[item.choices.length];
        item.kind = 5;
        return item;
    }

    /**
     * Returns the first selected row or -1, so in multi-select groups later selections are not
     * reported.
     */
    public final int getSelectedIndex() {
        int selected = -1;
        for (int i = 0; i < this.selected.length; i++) {
            if (this.selected[i]) {
                selected = i;
                break;
            }
        }
        return selected;
    }

    public final String getChoice(int index) {
        return choices[index];
    }

    public final boolean isSelected(int index) {
        return selected[index];
    }

    /**
     * values must be at least as long as the choices; extra entries are ignored.
     */
    public final void setSelections(boolean[] values) {
        for (int i = 0; i < selected.length; i++) {
            selected[i] = values[i];
        }
    }

    /**
     * An out-of-range index does not throw: it selects row 0 when nothing is selected yet and
     * otherwise does nothing.
     */
    public final void setSelected(int i, boolean value) {
        if ((i < 0) || (i >= selected.length)) {
            if (getSelectedIndex() < 0) {
                selected[0] = true;
            }
            return;
        }
        selected[i] = value;
    }

    public final int getChoiceCount() {
        return selected.length;
    }

    /**
     * Full-width image item (type 6) with anchor 4, placed at the given left and top offsets.
     */
    public static ItemFactory createImageItem(MenuScreen f, int image, String text, int lSpace, int tSpace) {
        ItemFactory item = new ItemFactory();
        item.focusable = false;
        item.visible = false;
        item.enabledFlag = false;
        item.owner = f;
        item.imageId = image;
        item.setText(text);
        item.kind = 6;
        item.active = true;
        item.posX = lSpace;
        item.posY = tSpace;
        item.columns = 1;
        item.currentIndex = 0;
        item.anchor = 4;
        return item;
    }

    /**
     * Single-frame image item with anchor 1, which paintImage centres.
     */
    public static ItemFactory createImageItemWithFlag(MenuScreen f, int image, String text, boolean visible) {
        ItemFactory item = new ItemFactory();
        item.focusable = false;
        item.visible = visible;
        item.enabledFlag = true;
        item.owner = f;
        item.imageId = image;
        item.setText(text);
        item.kind = 6;
        item.anchor = 1;
        return item;
    }

    /**
     * Frame strip: a frameCount below 1 counts as 1, and startIndex is used only when there is
     * more than one frame. Indented items use anchor 1, the others anchor 4.
     */
    public static ItemFactory createImageItemLayout(MenuScreen f, int image, String text, int startIndex, int frameCount, boolean indented, boolean focusable, boolean visible) {
        ItemFactory item = createImageItemWithFlag(f, image, text, visible);
        item.columns = frameCount < 1 ? 1 : frameCount;
        item.currentIndex = item.columns > 1 ? startIndex : 0;
        item.enabledFlag = indented;
        item.focusable = focusable;
        if (indented) {
            item.anchor = 1;
        } else {
            item.anchor = 4;
        }
        return item;
    }

    /**
     * Overrides columns and currentIndex afterwards, without the checks made in
     * createImageItemLayout.
     */
    public static ItemFactory createImageItemFull(MenuScreen f, int image, String text, int startIndex, int frameCount, boolean indented, boolean focusable, boolean visible, int columns, int currentIndex) {
        ItemFactory item = createImageItemLayout(f, image, text, startIndex, frameCount, indented, focusable, visible);
        item.columns = columns;
        item.currentIndex = currentIndex;
        return item;
    }

    /**
     * Animated strip: dirty only when frameCount exceeds 1, and timeout sets the frame period that
     * advanceSlider works with.
     */
    public static ItemFactory createSpacer(MenuScreen f, int image, int frameCount, int firstIndex, int pageSize, int timeout, boolean fullWidth) {
        ItemFactory item = createImageItemWithFlag(f, image, null, true);
        item.pressed = frameCount > 1;
        item.timeout = timeout;
        item.restartTimeout();
        item.columns = frameCount < 1 ? 1 : frameCount;
        item.firstIndex = firstIndex;
        item.pageSize = pageSize;
        item.active = fullWidth;
        return item;
    }

    /**
     * true starts one frame before the last pageSize frames and sets advancePending, so
     * advanceSlider plays to the end and holds there; false sets dirty to false. Example: columns
     * 10 and pageSize 3 start at frame 6.
     */
    public final void setActive(boolean on) {
        if (on) {
            currentIndex = (columns - pageSize) - 1;
            advancePending = true;
        } else {
            pressed = false;
        }
    }

    /**
     * Focusable icon button (type 7) that hands cmd to handler when handleSoftKey sees key -5.
     */
    public static ItemFactory createCommandItem(MenuScreen f, CommandHandler handler, Command cmd, int image, String text, int anchor, boolean indented) {
        ItemFactory item = new ItemFactory();
        item.focusable = true;
        item.visible = true;
        item.enabledFlag = indented;
        item.anchor = anchor;
        item.owner = f;
        item.imageId = image;
        item.text = new StringBuffer(text);
        item.kind = 7;
        item.command = cmd;
        item.handler = handler;
        item.columns = 1;
        item.currentIndex = 0;
        return item;
    }

    /**
     * Progress bar (type 8), which updateSize gives a fixed height of 14.
     */
    public static ItemFactory createProgress(MenuScreen f, short progress) {
        ItemFactory item = new ItemFactory();
        item.focusable = false;
        item.visible = true;
        item.enabledFlag = true;
        item.owner = f;
        item.kind = 8;
        item.progress = progress;
        return item;
    }

    /**
     * Clamps the value to 0..100 before redrawing.
     */
    public final void setProgress(short percent) {
        progress = percent;
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        owner.itemChanged(this, false);
    }

    /**
     * Row with no icon, since -1 marks none, and no marquee.
     */
    public static ItemFactory createSimple(MenuScreen f, String text) {
        return createSelectable(f, text, new int[]{-1}, false, true, (short) 0);
    }

    public static ItemFactory createSimpleWithFlag(MenuScreen f, String text, boolean scrolling) {
        return createSelectable(f, text, new int[]{-1}, scrolling, true, (short) 0);
    }

    public static ItemFactory createIndexed(MenuScreen f, String text, int imageId) {
        return createSelectable(f, text, new int[]{imageId}, false, true, (short) 0);
    }

    /**
     * List row (type 9); imageIds must hold at least one entry. A marquee row gets a 200 ms timer,
     * and the text "-" makes a non-focusable row that updateSize turns into a 5 px separator.
     */
    public static ItemFactory createSelectable(MenuScreen f, String text, int[] imageIds, boolean scrolling, boolean animated, short alignment) {
        ItemFactory item = new ItemFactory();
        item.focusable = true;
        item.visible = true;
        item.enabledFlag = true;
        item.owner = f;
        item.kind = 9;
        item.text = new StringBuffer(text);
        item.imageIds = imageIds;
        item.imageId = imageIds[0];
        item.alignment = alignment;
        if (scrolling) {
            item.scrolling = scrolling;
            item.pressed = true;
            item.timeout = 200;
            item.restartTimeout();
        }
        if (text.equals("-")) {
            item.focusable = false;
        }
        return item;
    }

    /**
     * Returns a TreeItem rather than an ItemFactory.
     */
    public static TreeItem createSizedItem(MenuScreen form, String name, short w, short h, String altCommand, boolean visible, boolean first) {
        return TreeItem.create(form, name, w, h, (short) 14, altCommand, visible, first, true);
    }

    public static TreeItem createShortItem(MenuScreen form, String name, short gridWidth, String cmd) {
        return TreeItem.create(form, name, gridWidth, (short) -1, (short) 15, cmd, true, false, true);
    }

    /**
     * Cell of the character picker: a label holding one character, with its size fixed to the
     * cell so the lazy getters never call updateSize for it.
     */
    public static ItemFactory createCharItem(MenuScreen f, Character c, boolean focusable, boolean active, int cellHeight, int cellWidth, boolean indented) {
        ItemFactory item = createLabel(f, c.toString(), focusable, active);
        item.height = cellHeight;
        item.width = cellWidth;
        item.enabledFlag = indented;
        return item;
    }

    /**
     * Invisible spacer of type 17: its height and an Integer.MAX_VALUE width are set directly, so
     * the lazy getters never call updateSize for it, and paint draws nothing.
     */
    public static ItemFactory createCounter(int h) {
        ItemFactory item = new ItemFactory();
        item.height = h;
        item.width = Integer.MAX_VALUE;
        item.focusable = false;
        item.visible = false;
        item.pressed = false;
        item.kind = 17;
        return item;
    }

    /**
     * Centres the text vertically and adds the odd leftover pixel below: height 20 and font height
     * 13 give 3 + 1 = 4. Empty text draws nothing.
     */
    public final void paintHighlight(Graphics g, boolean selected) {
        int y = (height - font.getHeight()) / 2;
        int offsetY = y + ((height - font.getHeight()) % 2);
        // 6 px left margin for indented items, plus the extra indent.
        int indent = this.enabledFlag ? 6 : 0;
        indent += this.indent;
        if (this.text.length() > 0) {
            if (focusable && selected) {
                g.setColor(MenuScreen.linkColor);
                g.fillRect(indent - 1, offsetY, getDisplayWidth() + 2, getDisplayHeight());
                if (NetworkConfig.isYahooSelected()) {
                    g.setColor(0);
                } else {
                    g.setColor(MenuScreen.textBackgroundColor);
                }
            } else {
                g.setColor(textColor);
            }
            g.setFont(font);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            g.drawString(text.toString(), indent, offsetY, 20);

            if (underline) {
                int x = indent + 1;
                int w = getDisplayWidth() - 2;
                int underlineY = (offsetY + getDisplayHeight()) - 1;
                g.drawLine(x, underlineY, x + w, underlineY);
            }
        }
    }

    /**
     * Truncates the text once to the clip width and caches the result in wrappedText; anchor 17
     * centres it at the top.
     */
    public final void paintTitle(Graphics g) {
        if (this.text.length() > 0) {
            g.setColor(MenuScreen.separatorColor);
            g.fillRect(0, 0, g.getClipWidth(), getDisplayHeight());
            g.setColor(MenuScreen.accentColor);
            g.setFont(font);
            if (wrappedText == null) {
                wrappedText = MenuScreen.truncate(font, text.toString(), g.getClipWidth());
            }
            g.drawString(wrappedText, g.getClipWidth() / 2, 2, 17);
        }
    }

    /**
     * Once maxLength is reached further input is dropped without notice; otherwise the char is
     * appended or inserted at caretPos and caretX advances by its width.
     */
    public final void insertChar(char ch) {
        if (text.length() >= this.maxLength) {
            return;
        }
        if (caretPos == text.length()) {
            text.append(ch);
        } else {
            text.insert(caretPos, ch);
        }
        caretX += font.charWidth(ch);
        caretPos++;
    }

    /**
     * Appends when the caret is at the end or pos lies past the text; caretPos and caretX always
     * advance by the inserted run.
     */
    public final void insertCharsAt(char[] chars, int pos) {
        if (caretPos != text.length() && pos < text.length()) {
            text.insert(pos, chars);
        } else {
            text.append(chars);
        }
        caretX += font.charsWidth(chars, 0, chars.length);
        caretPos += chars.length;
    }

    /**
     * Removes the character before the caret, subtracting its width from caretX first; returns
     * false at position 0 so callers know nothing changed.
     */
    public final boolean deleteChar() {
        if (caretPos > 0) {
            caretX -= font.charWidth(text.charAt(--caretPos));
            text.deleteCharAt(caretPos);
            return true;
        }
        return false;
    }

    /**
     * Moves one character left, or wraps to the end of the text; when a hint makes the line wider
     * than maxWidth, hintOffset is set so the end stays in view.
     */
    public final void moveLeft() {
        if (caretPos > 0) {
            caretX -= font.charWidth(text.charAt(--caretPos));
        } else {
            // Wrap around to the end of the text
            if (text != null) {
                caretPos = text.length();
                int textWidth = text == null ? 0 : (font.stringWidth(text.toString()));
                caretX = 6 + textWidth;

                if (!ChatTextUtil.isEmpty(hint) && (textWidth + font.stringWidth(hint) + 6) > maxWidth) {
                    hintOffset = textWidth + font.stringWidth(new StringBuffer().append(hint).append(6).toString()) - maxWidth;
                }
            }
        }
    }

    /**
     * Moves one character right, or wraps back to the start at x 6.
     */
    public final void moveRight() {
        if (caretPos < text.length()) {
            caretX += font.charWidth(text.charAt(caretPos++));
        } else {
            caretPos = 0;
            caretX = 6;
        }
    }

    /**
     * autoTriggered is false when the user pressed the mode key. Flags 4 or 131072 pin numeric
     * mode, and 262144 toggles between 3 and 1, with automatic calls forcing 3. Otherwise a manual
     * press steps to the next mode, wrapping after modeCount and skipping 4 unless flag 1048576 is
     * set: from 3 the next mode is 1, and from 4 it is 0.
     */
    public final void cycleInputMode(boolean autoTriggered) {
        if (!hasFlag(4) && !hasFlag(131072)) {
            if (hasFlag(262144)) {
                if (autoTriggered || inputMode != 3) {
                    inputMode = 3;
                } else {
                    inputMode = 1;
                }
            } else if (!autoTriggered) {
                if (++inputMode == modeCount) {
                    inputMode = 0;
                }
                if (inputMode == 4 && !hasFlag(1048576)) {
                    inputMode = 1;
                }
            } else {
                inputMode = 1;
            }
        } else {
            inputMode = 3;
        }
        // Only manual changes are saved, under key 42.
        if (!autoTriggered && persistMode) {
            NetworkConfig.setIntSetting((short) 42, inputMode);
        }
        // Clears the pending lowercase state so the sentence-start rule waits for a fresh
        // setCaseState(false).
        pendingState = -1;
    }

    /**
     * Codes whose value minus 48 lands in 0..10 produce characters; other codes act as delete,
     * arrow, mode and editor keys. Returns false only for unknown keys or for a delete with
     * nothing to remove; the form is then refreshed, with dirty telling whether the text changed.
     */
    public final boolean handleKeyCode(int code, boolean edgeDriven) {
        boolean consume = true;
        boolean success;
        boolean dirty = false;
        long thisKeyTime = System.currentTimeMillis();
        char[] chars;
        int keyLimit;

        // '*' maps to the symbol row unless in numeric mode
        if (code == 42 && inputMode != 3) {
            // 42 + 16 = 58, so code - 48 = 10 picks the symbol row; in numeric mode 42 - 48 is
            // negative, getKeyChars returns null and the switch below opens the TextBox.
            code += 16;
        }

        // getKeyChars upper-cases the row in every mode except 1.
        if ((chars = getKeyChars(code - 48)) != null) {
            // Mode 4 sends all typing to the native TextBox.
            if (inputMode == 4) {
                openTextBox();
                return true;
            }
            // The first typed key wipes a masked prefilled value completely.
            if (hasFlag(524288)) {
                setFlag(524288, false);
                caretPos = 0;
                caretX = 6;
                text.setLength(0);
            }
            int[] map;
            // Map choice: numeric mode takes the digit map; without flags 1 and 65536 the default
            // map is null, so the whole row is used; key 0 in one configuration takes the
            // two-entry repeatKeyIndexes; otherwise the restricted map applies.
            if (inputMode == 3) {
                map = keyMap[code - 48][2];
            } else if (!hasFlag(1) && !hasFlag(65536)) {
                map = keyMap[code - 48][0];
            } else if (NetworkConfig.isAimSelected() && hasFlag(1) && code - 48 == 0) {
                map = repeatKeyIndexes;
            } else {
                map = keyMap[code - 48][1];
            }
            // keyLimit is the length of the cycle. Example: key 2 with a null map uses the 4 chars
            // of row 2, so five quick presses insert indexes 0, 1, 2, 3 and then 0 again.
            keyLimit = (map != null ? map.length : chars.length);
            success = true;
            // A repeat needs a cycle of more than one entry, the same code, and either an
            // edge-driven press or one within 1000 ms of the last character.
            if (keyLimit > 1 && lastKey == code && (edgeDriven || isRecentKey(thisKeyTime))) {
                // Same key pressed again: replace the last character with the next one
                deleteChar();
                // An edge-driven repeat restarts at index 0 of the numeric-mode map, so the
                // replaced character becomes the key's digit.
                if (edgeDriven) {
                    keyRepeatCount = 0;
                    map = keyMap[code - 48][2];
                    keyLimit = map.length;
                } else {
                    keyRepeatCount++;
                    if (keyLimit == keyRepeatCount) {
                        keyRepeatCount = 0;
                    }
                }
            } else {
                // A new key starts its cycle at 0 and may change the case first.
                keyRepeatCount = 0;
                if (text.length() > 0 && caretPos > 0) {
                    // Mode 0 capitalises a single character: unless the previous character is a
                    // sentence end or a space, the mode drops to 1 and the row is fetched again in
                    // its stored form.
                    if (inputMode == 0) {
                        if ((".!?\ufffd\ufffd".indexOf(text.charAt(caretPos - 1)) == -1)
                                && " ".indexOf(text.charAt(caretPos - 1)) == -1) {
                            setCaseState(false);
                            chars = getKeyChars(code - 48);
                        }
                    } else if (pendingState == 0
                            && !hasFlag(589824)
                            && caretPos > 1
                            && (".!?\ufffd\ufffd".indexOf(text.charAt(caretPos - 2)) > -1)
                            && (" ".indexOf(text.charAt(caretPos - 1)) > -1)) {
                        // Back in lower case, a space after a sentence-ending character returns to
                        // mode 0, unless both flags 524288 and 65536 are set, since hasFlag needs
                        // both bits of 589824.
                        setCaseState(true);
                        chars = getKeyChars(code - 48);
                    }
                }
            }
            // A full field consumes the key without inserting anything, and lastKey is not updated
            // on this path.
            if (text.length() >= maxLength || keyLimit < 1) {
                return true;
            }
            // A null map indexes the row directly; otherwise the map picks the row index.
            insertChar(map != null ? chars[map[keyRepeatCount]] : chars[keyRepeatCount]);
            dirty = true;
            // Hides the caret so paint shows the character just typed; tickCaret shows the caret
            // again once the key is no longer recent.
            caretShown = false;
            lastKeyTime = thisKeyTime;
        } else {
            success = true;
            keyRepeatCount = 0;
            switch (code) {
                // Delete keys: a masked field is wiped entirely, otherwise the one character
                // before the caret is removed. On the edge-driven path the key is left unconsumed.
                case -8:
                case -7: {
                    if (hasFlag(524288) && text.length() > 0) {
                        setFlag(524288, false);
                        caretPos = 0;
                        caretX = 6;
                        text.setLength(0);
                        dirty = true;
                    } else {
                        dirty = deleteChar();
                    }
                    success = dirty;
                    caretShown = false;
                    if (edgeDriven) {
                        consume = false;
                    }
                    break;
                }
                // Right: a press within a second of typing only closes the multi-tap window by
                // moving lastKeyTime a second back, so the next press of that key starts a new
                // character. At the end of text that has a hint, the hint scrolls by one character
                // width while hintEnd is past maxWidth, and then the caret wraps to the start.
                case -4: {
                    if (isRecentKey(System.currentTimeMillis())) {
                        lastKeyTime = System.currentTimeMillis() - 1000;
                    } else if (!ChatTextUtil.isEmpty(hint) && caretPos >= text.length()) {
                        if (hintEnd > maxWidth) {
                            hintOffset += font.charWidth(hint.charAt(0));
                        } else {
                            hintOffset = 0;
                            moveRight();
                        }
                    } else {
                        moveRight();
                    }
                    caretShown = true;
                    restartTimeout();
                    break;
                }
                // Left: the same window rule applies. While the caret sits within 12 px of a
                // scrolled hint's edge the hint scrolls back, stopping at 0; otherwise the caret
                // moves.
                case -3: {
                    if (isRecentKey(System.currentTimeMillis())) {
                        lastKeyTime = System.currentTimeMillis() - 1000;
                    } else if (!ChatTextUtil.isEmpty(hint) && hintOffset > 0 && caretX < hintOffset + 12) {
                        hintOffset -= font.charWidth(hint.charAt(0));
                        if (hintOffset < 0) {
                            hintOffset = 0;
                        }
                    } else {
                        moveLeft();
                    }
                    caretShown = true;
                    restartTimeout();
                    break;
                }
                // 35 steps through the input modes.
                case 35: {
                    cycleInputMode(false);
                    break;
                }
                // Reached only in numeric mode, because '*' is remapped to the symbol row in every
                // other mode.
                case 42: {
                    openTextBox();
                    break;
                }
                default: {
                    success = false;
                }
            }
        }
        // Stored for control keys too, so any other key breaks a multi-tap sequence.
        this.lastKey = code;
        owner.notifyItem(this, dirty, consume);
        return success;
    }

    /**
     * Draws the label, the mode indicator while focused, a boxed field and the caret. Text is
     * clipped to the box and shifted left so the caret stays visible.
     */
    public final void paintTextField(Graphics g, boolean selected) {
        Image dropdown;
        boolean isEmpty;
        int y = 2;
        if (!(isEmpty = ChatTextUtil.isEmpty(label))) {
            g.setColor(MenuScreen.titleColor);
            g.setFont(labelFont);
            g.drawString(label, 6, 2, Graphics.TOP | Graphics.LEFT);
            y += labelFont.getHeight() + 2;
        }
        dropdown = null;
        // Mode 4 shows a dropdown icon beside the indicator in the unlabelled layout.
        if (inputMode == 4) {
            dropdown = ChatTextUtil.getIcon(15);
        }
        int dWidth = 0;
        if (focusable && selected) {
            char[] symbol = modeLabels[inputMode];
            if (!isEmpty) {
                dWidth = font.charsWidth(symbol, 0, symbol.length);
            } else {
                if (dropdown != null) {
                    dWidth = dropdown.getWidth();
                } else {
                    dWidth = font.stringWidth("ABC");
                }
            }
            g.setColor(MenuScreen.linkHighlightColor);
            // With a label, the indicator sits at the right end of the label line above the field;
            // the clip is widened upward for it and restored afterwards.
            if (!isEmpty) {
                int lY = y - font.getHeight() - 1;
                int minY = g.getClipY();
                if (lY < minY) {
                    g.setClip(g.getClipX(), lY, g.getClipWidth(), g.getClipHeight() - lY);
                }
                g.fillRoundRect((g.getClipWidth() - dWidth) - 2 - 1, lY, dWidth + 1, font.getHeight() + 1, 2, 2);
                g.setColor(MenuScreen.accentColor);
                g.drawChars(symbol, 0, symbol.length, (g.getClipWidth() - dWidth) - 2, y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                if (lY < minY) {
                    g.setClip(g.getClipX(), minY, g.getClipWidth(), g.getClipHeight() + lY);
                }
            } else {
                int tW = font.charsWidth(symbol, 0, symbol.length);
                g.fillRect(g.getClipWidth() - tW - 2, y + 2, tW, font.getHeight());
                g.setColor(0xffffff);
                // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the letters end 2 px from the
                // edge.
                g.drawChars(symbol, 0, symbol.length, g.getClipWidth() - 2, y + 2, 24);
                if (dropdown != null) {
                    g.drawImage(dropdown, (g.getClipWidth() - tW - dWidth) - 2, y + 2, Graphics.TOP | Graphics.LEFT);
                    dWidth += tW;
                }
            }
        }
        g.setFont(font);
        int fieldHeight = font.getHeight();
        // Unlabelled fields leave room on the right for the indicator.
        int newWidth = !isEmpty ? g.getClipWidth() - 1 - 4 : g.getClipWidth() - 1 - 4 - dWidth - 2;
        g.setColor(MenuScreen.textBackgroundColor);
        g.fillRect(2, y, newWidth, fieldHeight + 4);
        g.setColor(MenuScreen.titleColor);
        g.drawRect(2, y, newWidth, fieldHeight + 4);
        int oldX = g.getClipX(), oldY = g.getClipY();
        int oldWidth = g.getClipWidth(), oldHeight = g.getClipHeight();
        g.clipRect(6, y + 2, newWidth - 6, fieldHeight);
        int rightClip = newWidth - 6;
        int caretOffset = caretX;
        if (text != null) {
            String txt;
            if (hasFlag(65536) && text.length() > 0) {
                // Mask the password, showing only the last typed character briefly
                StringBuffer temporaryPassword = new StringBuffer(text.length());
                for (int i = 0; i < text.length() - 1; i++) {
                    temporaryPassword.append('*');
                }
                // The last character stays readable only while focused, with the caret hidden, and
                // within a second of typing.
                if (selected && !caretShown && isRecentKey(System.currentTimeMillis())) {
                    temporaryPassword.append(text.charAt(text.length() - 1));
                } else {
                    temporaryPassword.append('*');
                }
                txt = temporaryPassword.toString();
                // The caret position is worked out again from the masked string.
                caretOffset = 6 + font.stringWidth(txt);
            } else {
                txt = text.toString();
            }
            // Multi-line text draws only the line holding the caret and measures the caret from
            // that line's start. Example: "ab\ncd" with caretPos 5 gives last 3, so "cd" is drawn
            // and measured.
            if (txt.indexOf(10) > -1) {
                int last = txt.lastIndexOf(10, caretPos - 1) + 1;
                caretOffset = 6 + (font.stringWidth(txt.substring(last, caretPos)));
                txt = txt.substring(last);
            }
            // Scrolls the line left by the overflow: a caret at 150 with rightClip 120 draws the
            // text from x 6 - 30 = -24.
            if (caretOffset > rightClip) {
                g.drawString(txt, 6 - (caretOffset - rightClip), y + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(txt, 6, y + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (focusable && selected && caretShown) {
            int cY = y + 2;
            // The caret is pinned to the right edge while the text overflows.
            int cX = caretOffset > rightClip ? rightClip : caretOffset;
            g.drawLine(cX, cY, cX, cY + font.getHeight());
        }
        // Restores the clip saved before clipRect.
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Editor field drawn with rounded boxes; the label line is reserved even when there is no
     * label. Text is drawn in pieces so the last typed character can take a different colour, and
     * shift plus hintOffset scroll the text and the hint together.
     */
    public final void paintEditor(Graphics g, boolean selected) {
        if (label != null) {
            g.setColor(MenuScreen.titleColor);
            g.setFont(labelFont);
            g.drawString(label, 6, 2, Graphics.TOP | Graphics.LEFT);
        }
        int y = 2 + (labelFont.getHeight() + 2);
        if (focusable && selected) {
            char[] symbol = modeLabels[inputMode];
            int tW = font.charsWidth(symbol, 0, symbol.length);
            int lY = y - font.getHeight() - 1;
            int minY = g.getClipY();
            if (lY < minY) {
                g.setClip(g.getClipX(), lY, g.getClipWidth(), g.getClipHeight() - lY);
            }
            g.fillRoundRect((g.getClipWidth() - tW) - 6 - 1, lY, tW + 1, font.getHeight() + 1, 2, 2);

            g.setColor(MenuScreen.accentColor);
            g.drawChars(symbol, 0, symbol.length, (g.getClipWidth() - tW) - 6, y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
            if (lY < minY) {
                g.setClip(g.getClipX(), minY, g.getClipWidth(), g.getClipHeight() + lY);
            }
        }
        // Recorded here for moveLeft and handleKeyCode.
        maxWidth = g.getClipWidth() - 1 - 12;
        g.setFont(font);
        int fieldHeight = font.getHeight();
        if (focusable && selected) {
            g.setColor(MenuScreen.highlightBackgroundColor);
            g.fillRoundRect(6, y, g.getClipWidth() - 1 - 12, fieldHeight + 4, 2, 2);
            g.setColor(MenuScreen.shadowColor);
            g.drawRoundRect(6, y, g.getClipWidth() - 1 - 12, fieldHeight + 4, 2, 2);
            g.drawRoundRect(6 - 1, y - 1, g.getClipWidth() + 1 - 12, fieldHeight + 4 + 2, 2, 2);
        } else {
            g.setColor(MenuScreen.titleBackgroundColor);
            g.fillRoundRect(6, y, g.getClipWidth() - 1 - 12, fieldHeight + 4, 2, 2);
            g.setColor(MenuScreen.selectedBorderColor);
            g.drawRoundRect(6, y, g.getClipWidth() - 1 - 12, fieldHeight + 4, 2, 2);
        }
        g.setColor(MenuScreen.titleColor);
        int oldX = g.getClipX(), oldY = g.getClipY();
        int oldWidth = g.getClipWidth(), oldHeight = g.getClipHeight();
        int rightClip = g.getClipX() + g.getClipWidth() - 1;
        int caretOffset = caretX + 3;
        if (text != null) {
            String txt;
            if (hasFlag(65536) && text.length() > 0) {
                StringBuffer maskedText = new StringBuffer(text.length());
                // Prefs flag 141 selects the trailing-character reveal used by paintTextField.
                // Otherwise a field still marked 524288 is always starred, and the rest show the
                // whole value in clear while focused within a second of typing and stars at other
                // times.
                if (NetworkConfig.getFlag((short) 141)) {
                    for (int i = 0; i < text.length() - 1; i++) {
                        maskedText.append('*');
                    }
                    if (isRecentKey(System.currentTimeMillis())) {
                        if (selected && !caretShown) {
                            maskedText.append(text.charAt(text.length() - 1));
                        } else {
                            maskedText.append('*');
                        }
                    } else {
                        maskedText.append('*');
                    }
                } else if (hasFlag(524288) && text.length() > 0) {
                    for (int i = 0; i < text.length(); i++) {
                        maskedText.append('*');
                    }
                } else if (selected && caretShown && isRecentKey(System.currentTimeMillis())) {
                    maskedText.append(text.toString());
                } else if (selected && !caretShown && isRecentKey(System.currentTimeMillis())) {
                    maskedText.append(text.toString());
                } else {
                    for (int i = 0; i < text.length(); i++) {
                        maskedText.append('*');
                    }
                }
                txt = maskedText.toString();
                // 9 is where text starts, 6 px of box inset plus 3 px of padding; the caret
                // follows the masked prefix.
                caretOffset = 9 + font.stringWidth(txt.substring(0, caretPos));
            } else {
                txt = text.toString();
            }
            if (txt.indexOf(10) > -1) {
                int last = txt.lastIndexOf(10, caretPos - 1) + 1;
                caretOffset = 9 + (font.stringWidth(txt.substring(last, caretPos)));
                txt = txt.substring(last);
            }
            int shift = 0;
            // Keeps the caret 12 px inside the right edge; shift is how far the text moves left.
            if (caretOffset > rightClip - 12) {
                shift = caretOffset - rightClip + 12;
            }
            // A focused field that is still masked shows its stars as a selected block, which the
            // first key replaces.
            if (hasFlag(524288) && focusable && selected) {
                int blockWidth = Math.min(g.getClipWidth() - 1 - 12, font.stringWidth(txt));
                g.setColor(MenuScreen.titleColor);
                g.fillRect(9, y, blockWidth, fieldHeight + 4);
                g.setColor(MenuScreen.textBackgroundColor);
            }
            g.clipRect(9, y + 2, g.getClipWidth() - 18, fieldHeight);
            // Text before the last typed character, then the text after the caret
            if (caretPos - 1 >= 0) {
                g.drawString(txt.substring(0, caretPos - 1), 9 - shift - hintOffset, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            // The text from the caret on starts after the full width of the text before the caret.
            if (caretPos + 1 <= txt.length()) {
                g.drawString(txt.substring(caretPos, txt.length()), 9 - shift - hintOffset + font.stringWidth(txt.substring(0, caretPos)), y + 2, Graphics.TOP | Graphics.LEFT);
            }
            // A character typed within the last second is drawn in softKeyColor.
            if (isRecentKey(System.currentTimeMillis()) && selected && !hasFlag(524288)) {
                g.setColor(MenuScreen.selectedBackgroundColor);
            }
            if (caretPos - 1 < txt.length() && caretPos - 1 >= 0) {
                int lastCharX = 9 - shift - hintOffset + font.stringWidth(txt.substring(0, caretPos - 1));
                g.drawChar(txt.charAt(caretPos - 1), lastCharX, y + 2, Graphics.TOP | Graphics.LEFT);
            }
            if (!ChatTextUtil.isEmpty(hint)) {
                if (selected) {
                    g.setColor(MenuScreen.selectedBorderColor);
                } else {
                    g.setColor(MenuScreen.titleColor);
                }
                g.drawString(hint, 9 - shift - hintOffset + font.stringWidth(txt), y + 2, Graphics.TOP | Graphics.LEFT);
                // The right key compares hintEnd with maxWidth to decide whether the hint scrolls
                // further.
                hintEnd = 9 - shift - hintOffset + font.stringWidth(new StringBuffer().append(txt).append(hint).toString());
            }
            g.setColor(MenuScreen.titleColor);
        }
        // No caret is drawn while the field is masked.
        if (focusable && selected && caretShown && !hasFlag(524288)) {
            int cY = y + 2;
            int cX = (caretOffset > rightClip ? rightClip : caretOffset) - hintOffset;
            g.drawLine(cX, cY, cX, cY + font.getHeight());
        }

        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    /**
     * Periodic tick while focused: blinks the caret unless a key was typed in the last second, and
     * applies the same case rules as a new key press. The masking check below runs whether or not
     * the item is focused.
     */
    public final void tickCaret(boolean isFocused) {
        if (isFocused && !isRecentKey(System.currentTimeMillis())) {
            caretShown = !caretShown;
            if (text.length() > 0 && caretPos > 0) {
                if (inputMode == 0) {
                    if ((".!?\ufffd\ufffd".indexOf(text.charAt(caretPos - 1)) == -1)
                            && " ".indexOf(text.charAt(caretPos - 1)) == -1) {
                        setCaseState(false);
                    }
                } else if (pendingState == 0
                        && !hasFlag(589824)
                        && caretPos > 1
                        && (".!?\ufffd\ufffd".indexOf(text.charAt(caretPos - 2)) > -1)
                        && (" ".indexOf(text.charAt(caretPos - 1)) > -1)) {
                    setCaseState(true);
                }
            }
            owner.itemChanged(this, false);
        }

        // Mask a password field after 30 seconds without input
        if (hasFlag(65536) && !hasFlag(524288)
                && (System.currentTimeMillis() - lastKeyTime) > 30000L) {
            setFlag(524288, true);
            owner.itemChanged(this, false);
        }
    }

    /**
     * Does nothing in numeric and TextBox modes. Lowering sets pendingState to 0, which arms the
     * sentence-start rule in handleKeyCode and tickCaret; capitalising clears it.
     */
    public final void setCaseState(boolean capitalize) {
        if (inputMode != 4 && inputMode != 3) {
            if (capitalize) {
                inputMode = 0;
                pendingState = -1;
            } else {
                inputMode = 1;
                pendingState = 0;
            }
        }
    }

    /**
     * True only when every bit of mask is set, so a combined mask such as 589824 needs all of
     * its bits.
     */
    public final boolean hasFlag(int mask) {
        if ((flags & mask) == mask) {
            return true;
        }
        return false;
    }

    /**
     * Enabling ORs the bits in; disabling flips them with exclusive or, and the callers here clear
     * a flag only after hasFlag has found it set.
     */
    public final void setFlag(int flag, boolean enable) {
        if (enable) {
            flags |= flag;
        } else {
            flags ^= flag;
        }
    }

    /**
     * Returns null outside 0..10, which handleKeyCode treats as a control key. Mode 1 returns the
     * stored row itself; other modes return an upper-cased copy, in which digits and symbols stay
     * as they are.
     */
    public final char[] getKeyChars(int key) {
        if ((key < 0) || (key >= keyChars.length)) {
            return null;
        }
        if (inputMode == 1) {
            return keyChars[key];
        }
        return toUpperChars(keyChars[key], false);
    }

    /**
     * One-second window from the last typed character, used for multi-tap, caret blinking and the
     * brief reveal of masked text.
     */
    public final boolean isRecentKey(long currentKeyTime) {
        if (currentKeyTime - lastKeyTime < 1000) {
            return true;
        }
        return false;
    }

    public static char[] toUpperChars(char[] chars, boolean firstOnly) {
        char[] upperChars = new char[chars.length];
        int limit = firstOnly ? 1 : chars.length;
        for (int i = 0; i < limit; i++) {
            upperChars[i] = Character.toUpperCase(chars[i]);
        }
        return upperChars;
    }

    /**
     * Opens the full-screen TextBox only for text fields without flags 1 and 65536, with
     * commandAction receiving its commands. Constraint 0 is TextField.ANY.
     */
    public final void openTextBox() {
        if ((kind == 2 || kind == 3) && !hasFlag(1) && !hasFlag(65536)) {
            textBox = new TextBox(label, text.toString(), maxLength, 0);
            textBox.addCommand(MenuScreen.closeCommand);
            textBox.addCommand(MenuScreen.menuCommand);
            textBox.setCommandListener(this);
            DisplayManager.show(new DisplayableWrapper(textBox));
        }
    }

    /**
     * Code -1 moves focus up a row and -2 moves it down; returns false at either end or for other
     * codes so the form can move on to another item.
     */
    public final boolean moveFocus(int code) {
        boolean dirty = false;
        int previousIndex = focusIndex;
        if (code == -1) {
            if (selected.length > 1 && focusIndex > 0) {
                focusIndex--;
                updateCursor();
                dirty = true;
            }
        } else if (code == -2) {
            if (selected.length > 1 && focusIndex < selected.length - 1) {
                focusIndex++;
                updateCursor();
                dirty = true;
            }
        }
        if (focusIndex != previousIndex) {
            owner.itemChanged(this, false);
        }
        return dirty;
    }

    /**
     * Each row is boundHeight high, 2 px plus the taller of icon and font. The first icon is drawn
     * on every row and the second over selected ones; icons load only when choiceType is 1 or 2.
     */
    public final void paintChoices(Graphics g, boolean isFocused) {
        Image radioImage = null,
         radioMarkImage = null,
         checkboxImage = null,
         checkMarkImage = null;
        int y = 2;
        g.setColor(enabled ? MenuScreen.titleColor : 0xe0e0e0);
        int imageHeight = 0, imageWidth = 0;
        if (label != null) {
            g.setFont(labelFont);
            g.drawString(label, 6, 2, Graphics.TOP | Graphics.LEFT);
            y += labelFont.getHeight() + 2;
        }
        g.setFont(font);
        if (choiceType == 1) {
            radioImage = ChatTextUtil.getIcon(choiceImageIds[0]);
            radioMarkImage = ChatTextUtil.getIcon(choiceImageIds[1]);
            imageHeight = radioImage.getHeight();
            imageWidth = radioImage.getWidth();
        }
        if (choiceType == 2) {
            checkboxImage = ChatTextUtil.getIcon(choiceImageIds[0]);
            checkMarkImage = ChatTextUtil.getIcon(choiceImageIds[1]);
            imageHeight = checkboxImage.getHeight();
            imageWidth = checkboxImage.getWidth();
        }
        int fontHeight = font.getHeight();
        int maxHeight = Math.max(imageHeight, fontHeight);
        int boundHeight = 2 + maxHeight;
        // Centring puts the odd leftover pixel below: maxHeight 16 and font height 13 place the
        // text 1 + 1 = 2 px below the row top.
        int fontY = (y + ((maxHeight - fontHeight) / 2));
        fontY += ((maxHeight - fontHeight) % 2);
        int iconY = (y + ((maxHeight - imageHeight) / 2));
        iconY += ((maxHeight - imageHeight) % 2);
        int rowY = y - 1;
        int boundBottom = boundHeight - 1;

        for (int i = 0; i < choices.length; i++) {
            // The focused row gets a filled, outlined band.
            if (focusable && isFocused && (focusIndex == i)) {
                g.setColor(MenuScreen.linkColor);
                g.fillRect(2, rowY, g.getClipWidth() - 1 - 4, boundBottom);
                g.setColor(MenuScreen.linkBackgroundColor);
                g.drawRect(2, rowY, g.getClipWidth() - 1 - 4, boundBottom);
                g.setColor(0xffffff);
                if (choiceType == 2) {
                    g.setColor(enabled ? 0x000000 : 0xe0e0e0);
                    g.drawImage(checkboxImage, 8, iconY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(enabled ? 0x000000 : 0xe0e0e0);
                    g.drawImage(radioImage, 8, iconY, Graphics.TOP | Graphics.LEFT);
                }
                g.setColor(0xffffff);

                if ((NetworkConfig.isYahooSelected() || NetworkConfig.isAimSelected()) && isFocused) {
                    g.setColor(0);
                }
                g.drawString(choices[i], 6 + imageWidth + 4, fontY, Graphics.TOP | Graphics.LEFT);
                g.setColor(MenuScreen.titleColor);
            } else {
                g.setColor(0xffffff);
                if (choiceType == 2) {
                    g.setColor(enabled ? 0x000000 : 0xe0e0e0);
                    g.drawImage(checkboxImage, 8, iconY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(enabled ? 0x000000 : 0xe0e0e0);
                    g.drawImage(radioImage, 8, iconY, Graphics.TOP | Graphics.LEFT);
                }
                g.drawString(choices[i], 6 + imageWidth + 4, fontY, Graphics.TOP | Graphics.LEFT);
            }
            if (selected[i]) {
                if (choiceType == 2) {
                    g.drawImage(checkMarkImage, 8, iconY, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(radioMarkImage, 8, iconY, Graphics.TOP | Graphics.LEFT);
                }
            }
            // All three positions move down by one row height.
            rowY += boundHeight;
            iconY += boundHeight;
            fontY += boundHeight;
        }
    }

    /**
     * Row height is the taller of the font and the first choice icon; updateSize and updateCursor
     * both rely on it, while paintChoices adds its own 2 px.
     */
    private int getChoiceRowHeight() {
        int rowHeight = font.getHeight();
        int imageHeight = 0;
        Image probe = null;
        if (choiceImageIds != null && choiceImageIds.length > 0) {
            probe = ChatTextUtil.getIcon(choiceImageIds[0]);
        }
        if (probe != null) {
            imageHeight = probe.getHeight();
        }
        return Math.max(rowHeight, imageHeight);
    }

    /**
     * Draws an image item: a focus frame, content shifted by the inset, frame currentIndex out of
     * columns frames, optional shading, and a vertically centred caption.
     */
    public final void paintContent(Graphics g, boolean selected) {
        int maxWidth = getMinWidth();
        int maxHeight = getMinHeight();
        if (selected) {
            g.setColor(borderColor);
            g.drawRect(0, 0, maxWidth, maxHeight);
            g.drawRect(1, 1, maxWidth - 2, maxHeight - 2);
        }
        int horizontalInset = super.anchor;
        if (horizontalInset > 0) {
            g.translate(horizontalInset, horizontalInset);
        }
        if (ChatTextUtil.isEmpty(imageName)) {
            ChatTextUtil.drawIcon(imageId, null, g, columns, currentIndex, anchor);
            if (imageId == 8) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 20, maxWidth, 15);
            }
        } else {
            if (dynamicSize) {
                // These calls only trigger a measurement while the size is still -2.
                getDisplayWidth();
                getDisplayHeight();
            }
            ChatTextUtil.drawThumbnail(imageName, g, columns, currentIndex, anchor, lazyImage);
        }
        if (shaded && !selected) {
            // Translucent white overlay over an unfocused item
            int[] rgbData = new int[maxWidth * maxHeight];
            for (int i = 0; i < rgbData.length; i++) {
                rgbData[i] = 0x54FFFFFF;
            }
            // Each ARGB pixel has alpha 0x54, and processAlpha true makes drawRGB blend it over
            // the image.
            g.drawRGB(rgbData, 0, maxWidth, 0, 0, maxWidth, maxHeight, true);
        }
        if (text != null && text.length() > 0) {
            int textX = 6;
            if (textAlign == 1) {
                textX = g.getClipWidth() / 2;
            } else if (textAlign == 8) {
                textX = g.getClipWidth() - 6;
            }
            // The caption anchor ORs textAlign with 0x10, which is Graphics.TOP.
            int textY = (maxHeight - font.getHeight()) / 2;
            g.setColor(MenuScreen.titleColor);
            g.drawString(text.toString(), textX, textY, textAlign | 0x10);
        }
        // Undoes the translate so later paints keep their origin.
        if (horizontalInset > 0) {
            g.translate(-horizontalInset, -horizontalInset);
        }
    }

    /**
     * Steps currentIndex once per call. Normal looping restarts at firstIndex once columns -
     * pageSize is reached: columns 8, pageSize 2 and firstIndex 1 cycle through frames 1 to 5.
     * After setActive(true) the strip plays to the last frame and holds it while ticks * timeout
     * is under 3000 ms; after that a queued AppUi screen, if any, is shown and the animation
     * stops.
     */
    public final void advanceSlider() {
        currentIndex++;
        if (advancePending) {
            // ticks is static, so every instance advancing in this mode adds to the same count.
            ticks++;
            if (currentIndex >= columns - 1) {
                ticks++;
                if (pageSize > 0 && (ticks * timeout < 3000)) {
                    currentIndex = (columns - 1);
                } else {
                    if (pageSize > 0) {
                        currentIndex = (columns - 1);
                    } else if (currentIndex > (columns - 1)) {
                        currentIndex = firstIndex;
                    }
                    // Outside AppUi states 1 to 4 the animation simply stops; inside them it stops
                    // only once a queued screen has been shown, and keeps running while none is
                    // queued.
                    if (ImMidlet.screenState != 3 && ImMidlet.screenState != 2 && ImMidlet.screenState != 1 && ImMidlet.screenState != 4) {
                        pressed = false;
                    } else if (ImMidlet.instance.currentScreen != null) {
                        DisplayManager.show(ImMidlet.instance.currentScreen);
                        ImMidlet.instance.currentScreen = null;
                        pressed = false;
                    }
                }
            }
        } else {
            if (currentIndex == (columns - pageSize)) {
                ticks = 0;
                currentIndex = firstIndex;
            }
        }
        owner.itemChanged(this, false);
    }

    /**
     * Only key -5 with a handler present runs the command and is consumed.
     */
    public final boolean handleSoftKey(int code) {
        if (code == -5 && (handler != null)) {
            handler.addCommand(command, this, owner);
            return true;
        }
        return false;
    }

    /**
     * Draws the icon at y 4, aligned by anchor, with small-font text centred on the icon's height;
     * the focus frame is two rectangles at the centred position. A missing icon draws nothing.
     */
    public final void paintImage(Graphics g, boolean isFocused) {
        Image image = ChatTextUtil.getIcon(imageId);
        if (image == null) {
            return;
        }
        int imageX = 0;
        if (anchor == 1) {
            imageX = ((g.getClipWidth() - image.getWidth()) >> 1);
        } else if (anchor == 8) {
            imageX = (g.getClipWidth() - image.getWidth());
        }
        g.drawImage(image, imageX, 4, Graphics.TOP | Graphics.LEFT);
        if (text != null) {
            int textX = 6;
            if (anchor == 1) {
                textX = g.getClipWidth() >> 1;
            } else if (anchor == 8) {
                textX = g.getClipWidth() - (image.getWidth() >> 1);
            }
            g.setFont(MenuScreen.smallFont);
            int textY = ((image.getHeight() - MenuScreen.smallFont.getHeight()) >> 1);
            textY += 4;
            g.drawString(text.toString(), textX, textY, Graphics.TOP | Graphics.HCENTER);
        }
        if (isFocused) {
            int offsetX = (g.getClipWidth() - image.getWidth()) >> 1;
            g.setColor(MenuScreen.linkColor);
            g.drawRect(offsetX, 4, image.getWidth(), image.getHeight());
            g.drawRect(offsetX - 1, 3, image.getWidth() + 2, image.getHeight() + 2);
        }
    }

    /**
     * 20 px margin on each side, and the filled part is progress percent of the bar: a clip of 240
     * gives width 200, and progress 37 fills 74 px.
     */
    public final void paintProgressBar(Graphics g) {
        int progBarWidth = g.getClipWidth() - 40;
        g.setColor(MenuScreen.textBackgroundColor);
        g.fillRect(20, 2, progBarWidth, 10);
        g.setColor(MenuScreen.titleColor);
        g.drawRect(20, 2, progBarWidth, 10);
        g.fillRect(20, 2, (progress * progBarWidth) / 100, 10);
    }

    /**
     * Reverses onSelect: collapses a list row's hint lines and measures it again.
     */
    public final void onShow() {
        if (selectedFlag && options != null) {
            switch (kind) {
                case 9:
                    expanded = false;
                    updateSize();
                    owner.itemChanged(this, false);
                    break;
            }
        }
    }

    /**
     * getMinHeight runs first so that updateSize has set choiceRowHeight before it is used for
     * centring. A height of exactly 5 is the separator that updateSize makes for non-focusable
     * rows.
     */
    public final void paintList(Graphics g, boolean isFocused) {
        int rowHeight = getMinHeight();
        if (rowHeight == 5) {
            // Non-focusable separator line
            g.setColor(0xe0e0e0);
            g.drawLine(3, 3, g.getClipWidth() - 6, 3);
            return;
        }
        g.setFont(MenuScreen.titleFont);
        int rowWidth = getMinWidth();
        if (rowWidth > g.getClipWidth()) {
            rowWidth = g.getClipWidth();
        }
        int textX = 0;
        int dynamicX = 0;
        // The truncation stays cached until setText resets wrappedText, so a later change in clip
        // width does not truncate again.
        if (wrappedText == null) {
            wrappedText = MenuScreen.truncate(font, text.toString(), g.getClipWidth() - dynamicX);
        }
        // Centred rows start the highlight band at the text's left edge.
        if (alignment != 0) {
            int maxSize = MenuScreen.titleFont.stringWidth(wrappedText) + 2;
            dynamicX = (g.getClipWidth() / 2) - (maxSize / 2);
        }

        int w = g.getClipWidth();
        if (isFocused) {
            if (NetworkConfig.isYahooSelected()) {
                g.setColor(MenuScreen.linkBackgroundColor);
                g.fillRect(dynamicX, 0, w, rowHeight);
                g.setColor(MenuScreen.linkColor);
                g.fillRect(dynamicX + 1, 1, w - 1 - 1, rowHeight - 1 - 1);
                g.setColor(MenuScreen.titleColor);
            } else {
                g.setColor(MenuScreen.linkBackgroundColor);
                g.fillRect(dynamicX + 1, 1, w - 1, rowHeight - 1);
                g.setColor(MenuScreen.linkColor);
                g.fillRect(dynamicX, 0, w - 1, rowHeight - 1);
                if (!NetworkConfig.isAimSelected()) {
                    g.setColor(MenuScreen.textBackgroundColor);
                } else {
                    g.setColor(MenuScreen.titleColor);
                }
            }
        } else {
            g.setColor(MenuScreen.titleColor);
        }
        textX += 2;
        int lineHeight = MenuScreen.titleFont.getHeight();
        // Icons go left to right with 2 px gaps, each centred in the row; -1 in the first slot
        // means the row has no icons.
        if (imageIds != null && imageIds[0] != -1) {
            for (int i = 0; i < imageIds.length; i++) {
                Image image = ChatTextUtil.getIcon(imageIds[i]);
                int yOffset = ((choiceRowHeight - image.getHeight()) >> 1);
                yOffset += ((choiceRowHeight - image.getHeight()) % 2);
                g.drawImage(image, textX, yOffset, Graphics.TOP | Graphics.LEFT);
                textX += image.getWidth() + 2;
            }
        }
        if (color >= 0) {
            g.setColor(color);
        }
        int yOffset = ((choiceRowHeight - g.getFont().getHeight()) >> 1);
        yOffset += ((choiceRowHeight - g.getFont().getHeight()) % 2);
        if (alignment == 0) {
            // The marquee draws the full untruncated text with scrollOffset leading characters
            // dropped.
            if (isFocused && scrolling) {
                g.drawString(text.toString().substring(scrollOffset), textX, yOffset, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(wrappedText, textX, yOffset, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            textX = g.getClipWidth() / 2;
            g.drawString(wrappedText, textX, yOffset, Graphics.TOP | Graphics.HCENTER);
        }
        int hintY = yOffset + lineHeight + 2;
        // Expanded rows list each hint line below the title, each truncated to the clip width.
        if (expanded && selectedFlag && options != null) {
            for (int i = 0; i < options.length; i++) {
                String line = options[i];
                g.drawString(MenuScreen.truncate(font, line, g.getClipWidth()), textX, hintY, Graphics.TOP | Graphics.LEFT);
                hintY += lineHeight + 2;
            }
        }
    }

    /**
     * Marquee step, called on each focus tick: forces a 250 ms timer, then moves scrollOffset one
     * character in scrollDir. Text narrower than the screen minus 4 never scrolls, and an
     * unfocused or non-scrolling row goes back to the start.
     */
    public final void setScrolling(boolean isFocused) {
        if (scrolling && isFocused && wrappedText != null) {
            if (timeout != 250) {
                timeout = 250;
                restartTimeout();
                owner.scheduleRepaint(timeout);
            }
            int strWidth = MenuScreen.titleFont.stringWidth(text.toString());
            if (strWidth < DisplayManager.getWidth() - 4) {
                lastFocused = isFocused;
                scrollDir = 1;
                scrollOffset = 0;
                return;
            }
            // The first tick after gaining focus restarts from the left.
            if (!lastFocused) {
                scrollDir = 1;
                scrollOffset = 0;
            }
            // Example: if the tail first fits at offset 7, offsets run 1 to 7, back down to 0,
            // then bounce to 1 and climb again.
            scrollOffset += scrollDir;
            // Stepping back past 0 bounces: the offset becomes 1 and the direction forward.
            if (scrollOffset < 0) {
                scrollDir = 1;
                scrollOffset = 1;
            }
            strWidth = MenuScreen.titleFont.stringWidth(text.toString().substring(scrollOffset));
            if (strWidth < DisplayManager.getWidth() - 4) {
                // The end of the text is visible: scroll back
                scrollDir = -1;
            }
            lastFocused = isFocused;
            owner.itemChanged(this, true);
            return;
        }
        lastFocused = isFocused;
        scrollDir = 1;
        scrollOffset = 0;
    }

    /**
     * Recomputes width and height by type, starting from a default width of 250, then adds the
     * inset to both. Runs lazily from getMinWidth and getMinHeight, and directly when a list row
     * expands or collapses.
     */
    public final void updateSize() {
        width = 250;
        switch (kind) {
            case 1:
                height = font.getHeight() + 4;
                break;
            case 2:
            case 3:
                if (!ChatTextUtil.isEmpty(label)) {
                    // Label line plus a padded field box; example: label font 14 and font 16 give
                    // 4 + 14 + 16 + 6 = 40.
                    height = (4 + labelFont.getHeight() + font.getHeight()) + 6;
                } else {
                    height = (4 + font.getHeight()) + 8;
                }
                break;
            case 5: {
                int rowHeight = getChoiceRowHeight();
                if (ChatTextUtil.isEmpty(label)) {
                    // Each row takes rowHeight plus 2; example: 3 choices of 16 px with no label
                    // give 2 + 3 * 18 = 56.
                    height = 2 + (choices.length * (rowHeight + 2));
                } else {
                    height = 2 + (labelFont.getHeight() + 2) + (choices.length * (rowHeight + 2));
                }
                break;
            }
            case 6: {
                if (lazyImage) {
                    width = 30;
                    height = 30;
                    break;
                }
                if (dynamicSize) {
                    if (posY > 0) {
                        height = owner.getContentHeight() - posY;
                    } else {
                        // With no top position yet, the height stays unmeasured so a later call
                        // tries again.
                        height = -2;
                    }
                    break;
                }
                Image image;
                if (ChatTextUtil.isEmpty(imageName)) {
                    image = ChatTextUtil.getIcon(imageId);
                } else {
                    image = ChatTextUtil.loadImage(imageName);
                }
                if (image != null) {
                    height = image.getHeight();
                    if (!enabledFlag) {
                        // A non-indented strip is as wide as one frame.
                        width = image.getWidth() / columns;
                    }
                }
                break;
            }
            case 7: {
                Image image = ChatTextUtil.getIcon(imageId);
                if (image != null) {
                    height = image.getHeight() + 4;
                    if (!enabledFlag) {
                        width = image.getWidth() / columns;
                    }
                }
                break;
            }
            case 8:
                height = 14;
                break;
            case 9:
                // The row is the title font plus 2 px on each side. An icon within 1 px of that
                // height or taller sets the row height instead, and the height becomes the row
                // plus 1: title font 16 gives 20, and a 24 px icon gives row 24 and height 25.
                choiceRowHeight = 2 + MenuScreen.titleFont.getHeight() + 2;
                height = choiceRowHeight;
                if (imageIds != null) {
                    int iconHeight = 0;
                    for (int i = 0; i < imageIds.length; i++) {
                        if (imageIds[i] != -1) {
                            Image image = ChatTextUtil.getIcon(imageIds[i]);
                            if (image != null) {
                                iconHeight = Math.max(image.getHeight(), iconHeight);
                            }
                        }
                    }
                    if ((iconHeight + 1) >= choiceRowHeight) {
                        choiceRowHeight = iconHeight;
                        height = choiceRowHeight + 1;
                    }
                }
                // Expanded rows add one title-font line for each hint line.
                if (focusable && selectedFlag && options != null && expanded) {
                    height += MenuScreen.titleFont.getHeight() * options.length;
                }
                // Non-focusable rows, the "-" rows, become a 5 px separator.
                if (!focusable) {
                    width = 250;
                    height = 5;
                }
                break;
            case 17:
                break;
            default:
                // Labels take one line of text plus 2 px, and are as wide as the text.
                height = font.getHeight() + 2;
                width = font.stringWidth(text.toString());
                break;
        }
        height += super.anchor;
        width += super.anchor;
    }

    /**
     * Splits text into paragraphs at newlines and words at spaces, and turns each word into one or
     * more labels through wrapWord. active is set on the last label of every paragraph but the
     * last, which takes the caller's active. Returns null when nothing was produced.
     */
    public static ItemFactory[] createWrapped(MenuScreen form, String text, Font font, boolean focusable, boolean active, int color, boolean bold, boolean extraIndent) {
        Vector components = new Vector();
        String[] paragraphs = ChatTextUtil.split(text, '\n', false);
        if (paragraphs == null) {
            return null;
        }
        for (int i = 0; i < paragraphs.length; i++) {
            String[] words = ChatTextUtil.split(paragraphs[i], ' ', false);
            if (words != null) {
                for (int j = 0; j < words.length; j++) {
                    wrapWord(form, components, font, words[j], focusable, color, j == words.length - 1 && (i < paragraphs.length - 1 || active), bold, extraIndent, 0);
                }
            }
        }
        if (components.size() > 0) {
            ItemFactory[] items = new ItemFactory[components.size()];
            components.copyInto(items);
            return items;
        }
        return null;
    }

    /**
     * Appends labels for one word, breaking it wherever it is wider than the screen; the first
     * piece also leaves offset pixels free. Returns how many labels were added, and only the last
     * one gets active.
     */
    public static int wrapWord(MenuScreen form, Vector items, Font font, String word, boolean focusable, int color, boolean active, boolean bold, boolean extraIndent, int offset) {
        String rest = word;
        int lines = 1;
        int screenWidth;
        // Split the word into pieces that fit the screen; only the first line is shortened by the offset
        for (int limit = (screenWidth = DisplayManager.getWidth()) - offset; font.stringWidth(rest) > limit; limit = screenWidth) {
            String piece = rest;
            int restWidth = font.stringWidth(piece);
            // Guesses the cut from the overflow ratio plus 4 characters, then trims one character
            // at a time: width 300 against limit 240 gives proportion 80, so a 50-character word
            // starts at 44 characters.
            int proportion = 100 - (restWidth - limit) * 100 / restWidth;
            int end = Math.min(piece.length() * proportion / 100 + 4, piece.length() - 1);
            do {
                piece = piece.substring(0, end--);
            } while (font.stringWidth(piece) > limit);
            // The rest goes round the loop again at full screen width.
            rest = rest.substring(piece.length(), rest.length());
            items.addElement(createTitledLabel(form, piece, focusable, false, color, bold, extraIndent));
            lines++;
        }
        items.addElement(createTitledLabel(form, rest, focusable, active, color, bold, extraIndent));
        return lines;
    }
}
