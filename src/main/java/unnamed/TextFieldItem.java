/*
 * Wraps a platform TextEditor, or a StringBuffer for the display-only types, as a form row that
 * lays out a label above or beside an input box, paints that box and places the native editor over
 * it. The item type given at construction picks the backing: types 12, 16 and 17 keep their text
 * in textBuffer and never create an editor, while every other type creates a TextEditor whose
 * constraints are chosen from the type. Focus changes flow through setChecked, handleEditorFocus
 * and commitEditorState, which copy the editor's commands into the shared ChatForm.menuHandler and
 * the current screen's soft-key slots, and later strip them out again. updateLayout must run
 * before painting, because it fixes height, width, lineHeight and the editor size that paint and
 * paintContent read; paint then shows, focuses and positions the editor over successive repaints.
 */
package unnamed;

import com.nokia.mid.ui.CanvasItem;
import com.nokia.mid.ui.S40TextEditor;
import com.nokia.mid.ui.TextEditor;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextFieldItem extends ScreenItem {

    /**
     * Caret index kept across focus changes. setCaretAt clamps it to the editor's size, and paint
     * hands it back to the editor when the editor is shown again. Buffer-backed items leave it at
     * 0.
     */
    private int caretPosition = 0;
    /**
     * Set by markEdited. While true, updateLayout gives the item the full screen width instead of
     * subtracting ChatForm.itemSpacing.
     */
    private boolean inputLocked = false;
    private boolean initialized = false;
    /**
     * When positive, updateLayout replaces the computed height with this value and recentres
     * lineHeight inside it.
     */
    private int fixedHeight = 0;
    /**
     * Holds the text of buffer-backed types (12, 16, 17). It is null for editor-backed types.
     */
    private StringBuffer textBuffer;
    /**
     * Resource index found by setText's lookup, which resolveText turns into text. It starts at
     * -1, meaning no index.
     */
    private int pendingResourceId = -1;
    /**
     * Padding shared by every instance. updateLayout doubles it around the editor font height, one
     * copy above and one below.
     */
    private static int itemPadding = 2;
    /**
     * Vertical offset of the editor inside its box. updateLayout sets it to itemPadding, and paint
     * uses it both to place the editor and to draw fallback text.
     */
    private int contentOffsetY = 0;
    private Font editorFont = AppConstants2.plainSmallFont;
    /**
     * Set once by setLabelInline. It puts the label on the same row as the box, to its left,
     * instead of above it.
     */
    private boolean labelInline = false;
    /**
     * When true, paintContent skips the outer fill, so no frame colour shows around the inner box.
     */
    private boolean noDivider = false;
    private int extraHeight = 0;
    private TextEditor editor;
    /**
     * Input-mode icons taken from the focused editor. Their combined size is cached in
     * indicatorWidth and indicatorHeight.
     */
    private Image[] indicatorIcons;
    /**
     * Commands the editor offered at the last focus set-up. isEditorCommand matches against them,
     * and commitEditorState removes them from the menu.
     */
    private Command[] editorCommands;
    private int indicatorWidth = 0;
    private int indicatorHeight = 0;
    /**
     * Set by setEditorVisible(false). While true, paint keeps the native editor invisible and
     * draws its content itself.
     */
    private boolean hidden = false;
    /**
     * Recomputed on every paint from whether a menu or message box is up.
     */
    private boolean suppressEditor = false;
    /**
     * Second stage of paint's two-pass show: the first paint sets it and asks for a redraw, and a
     * later paint makes the editor visible.
     */
    private boolean editorShown;
    /**
     * -1 means paintContent uses palette entry 6 for the label. setStyle sets it to 0.
     */
    private int colorOverride = -1;
    /**
     * 4 lays the label out at the start edge (the right edge when mirrored). Any other value
     * centres it, or right-aligns it for a mirrored inline label.
     */
    private int alignment = 4;
    /**
     * Created by setStyle. paint draws it as a band above the editor, indicatorHeight tall, when
     * the item is checked and has no label.
     */
    private GradientBar highlight;
    /**
     * When false, type 17 items get a fill and an outline in paintContent.
     */
    private boolean plain = true;

    /**
     * Both the editor font and the label font default to plainSmallFont.
     */
    public TextFieldItem(String label, int itemType) {
        this(label, itemType, AppConstants2.plainSmallFont);
    }

    private TextFieldItem(String label, int itemType, Font editorFont) {
        this(label, itemType, editorFont, AppConstants2.plainSmallFont);
    }

    public TextFieldItem(String label, int itemType, Font editorFont, Font labelFont) {
        super(itemType);
        this.editorFont = editorFont;
        // An empty label becomes null, so layout and paint treat it as no label: no label row and
        // no 5-pixel gap below it.
        if (label != null && label.length() == 0) {
            label = null;
        }

        // Types 12 and 16 are non-selectable buffer items, type 17 is a selectable buffer item,
        // and every other type gets a native editor.
        switch (itemType) {
            case 12:
            case 16:
                selectable = false;
                highlighted = false;
                textBuffer = new StringBuffer("");
                break;
            case 17:
                selectable = true;
                highlighted = false;
                textBuffer = new StringBuffer("");
                break;
            default:
                int constraints;
                // Maps the type to editor constraints: 1→2, 2→524288, 3→4194304, 5→1, 18→3, and
                // any other type→524288.
                switch (itemType) {
                    case 1:
                        constraints = 2;
                        break;
                    case 2:
                        constraints = 524288;
                        break;
                    case 3:
                        constraints = 4194304;
                        break;
                    case 5:
                        constraints = 1;
                        break;
                    case 18:
                        constraints = 3;
                        break;
                    default:
                        constraints = 524288;
                }

                // Starts empty with a maximum of 512 characters, at full screen width and height
                // 40. updateLayout resizes it later.
                editor = TextEditor.createTextEditor("", 512, constraints, ChatForm.screenWidth, 40);
                editor.setFont(this.editorFont);
                editor.setForegroundColor(-16777216);
                editor.setBackgroundColor(16777215);
                ((S40TextEditor) editor).enableEmoticons(false);
                // Editor-backed items never touch textBuffer; getInputText and clearContent rely on it
                // staying null.
                textBuffer = null;
                highlighted = true;
        }

        // A null label font keeps the font inherited from the superclass.
        if (labelFont != null) {
            font = labelFont;
        }

        super.setText(label);
    }

    public final TextEditor getEditor() {
        return editor;
    }

    public final int getIndicatorWidth() {
        return indicatorWidth;
    }

    public final int getIndicatorHeight() {
        return indicatorHeight;
    }

    /**
     * With show true and a focused editor, this refetches the icons. indicatorHeight becomes the
     * tallest icon and indicatorWidth the sum of the widths: icons of 10x12 and 14x9 give width 24
     * and height 12. If the editor is not focused, nothing changes. If the icon array is null,
     * only indicatorIcons is nulled and the sizes keep their old values. With show false, all
     * three are cleared.
     */
    protected final void updateIndicators(boolean show) {
        if (show) {
            if (editor != null && editor.hasFocus()) {
                indicatorIcons = ((S40TextEditor) editor).getIndicatorIcons();
                if (indicatorIcons != null) {
                    indicatorHeight = 0;
                    indicatorWidth = 0;

                    for (int i = 0; i < indicatorIcons.length; ++i) {
                        if (indicatorHeight < indicatorIcons[i].getHeight()) {
                            indicatorHeight = indicatorIcons[i].getHeight();
                        }

                        indicatorWidth += indicatorIcons[i].getWidth();
                    }

                    return;
                }
            }
        } else {
            indicatorHeight = 0;
            indicatorWidth = 0;
            indicatorIcons = null;
        }

    }

    /**
     * Undoes what handleEditorFocus added. It removes each stored editor command, the CODE_16
     * entry and the owner's saved label command from the shared menu, restores the screen's left
     * item, and empties the three soft-key command slots. It does nothing when
     * ChatForm.menuHandler is null. handleEditorFocus calls it first on every path, so commands
     * from an earlier focus do not pile up.
     */
    private void commitEditorState() {
        if (ChatForm.menuHandler != null) {
            ChatForm screen = AppCanvas.getCurrentScreen();
            if (editorCommands != null) {
                for (int i = 0; i < editorCommands.length; ++i) {
                    ChatForm.menuHandler.removeCommand(editorCommands[i]);
                }
            }

            ChatForm.menuHandler.removeCommand(ResourceCache.getEntry(AppConstants2.CODE_16));
            // A savedLabelIndex of -1 means the owner has no saved label command.
            if (screen != null && owner != null && owner.savedLabelIndex != -1) {
                ChatForm.menuHandler.removeCommandById(owner.savedLabelIndex);
            }

            if (screen != null) {
                // The left item is restored only when both soft-key commands were set, because
                // that is the case in which handleEditorFocus nulled leftItem. It prefers the
                // owner's saved label and falls back to the screen's centre item.
                if (screen.leftCommand != null && screen.rightCommand != null && owner != null) {
                    if (owner.savedLabelIndex != -1) {
                        screen.leftItem = ResourceCache.getEntry(owner.savedLabelIndex);
                        screen.leftItemId = owner.savedLabelIndex;
                    } else if (screen.centerItemId != -1) {
                        screen.leftItem = ResourceCache.getEntry(screen.centerItemId);
                        screen.leftItemId = screen.centerItemId;
                    }
                }

                // These are cleared after the restore above, which needs to read them first.
                screen.leftCommand = null;
                screen.centerCommand = null;
                screen.rightCommand = null;
            }
        }

    }

    /**
     * Recomputes only the right soft key, without touching the menu. The slot is cleared, then set
     * to the last labelled editor command of type 10, but only while the caret is past position 0;
     * with the caret at 0 it stays null. A current screen is required.
     */
    public final void captureCommands() {
        ChatForm screen = AppCanvas.getCurrentScreen();
        screen.rightCommand = null;
        Command[] commands;
        if (editor != null && (commands = ((S40TextEditor) editor).getTextEditorCommands()) != null) {
            for (int i = 0; i < commands.length; ++i) {
                if (!MiscUtil.isEmptyText(commands[i].getLabel())
                        && commands[i].getCommandType() == 10 && editor.getCaretPosition() > 0) {
                    screen.rightCommand = commands[i];
                }
            }
        }

    }

    /**
     * On gaining focus while checked, this rebuilds the menu and soft keys from the editor's
     * commands; otherwise it only tears them down. The first teardown clears whatever an earlier
     * focus left behind.
     */
    public final void handleEditorFocus(boolean focused) {
        if (focused && isChecked()) {
            commitEditorState();
            ChatForm screen = AppCanvas.getCurrentScreen();
            if (ChatForm.menuHandler != null && editor != null) {
                // set when the editor offers a labelled command of a type other than 9 and 10
                boolean hasExtraCommands = false;
                Command[] commands;
                // The loop stops at the first labelled command whose type is neither 9 nor 10.
                if ((commands = ((S40TextEditor) editor).getTextEditorCommands()) != null) {
                    for (int i = 0; i < commands.length; ++i) {
                        if (!MiscUtil.isEmptyText(
                                commands[i].getLabel())
                                && commands[i].getCommandType() != 10
                                && commands[i].getCommandType() != 9) {
                            hasExtraCommands = true;
                            break;
                        }
                    }
                }

                // With extra commands, the owner's label command is put at position 0 unless the
                // pending set is the one last selected. A saved resource index is preferred over
                // the pending set.
                if (hasExtraCommands) {
                    owner.updateLabels();
                    if (screen != null && owner.pendingCommandSet != null && owner.pendingCommandSet != ChatForm.lastSelected) {
                        if (owner.savedLabelIndex != -1) {
                            ChatForm.menuHandler.insertCommandById(owner.savedLabelIndex, 0);
                        } else {
                            ChatForm.menuHandler.insertCommand(owner.pendingCommandSet, 0);
                        }
                    }
                } else if (ChatForm.menuHandler.getItemCount() == 0) {
                    if (owner.savedLabelIndex != -1) {
                        screen.leftItem = ResourceCache.getEntry(owner.savedLabelIndex);
                        screen.leftItemId = owner.savedLabelIndex;
                    } else if (owner.pendingCommandSet != null) {
                        screen.leftItem = owner.pendingCommandSet;
                    }
                }

                // Read after the inserts above, so this tells whether the menu is empty now, not
                // before.
                boolean noArguments = ChatForm.menuHandler.getItemCount() == 0;
                if (!hasExtraCommands && noArguments && owner.usingEditorLabel) {
                    owner.usingEditorLabel = false;
                    if (owner.savedLabelIndex != -1) {
                        screen.leftItem = ResourceCache.getEntry(owner.savedLabelIndex);
                        screen.leftItemId = owner.savedLabelIndex;
                    } else {
                        screen.leftItem = owner.pendingCommandSet;
                    }
                }

                editorCommands = ((S40TextEditor) editor).getTextEditorCommands();
                if (editorCommands != null) {
                    // With extra commands and a non-empty menu, a CODE_16 entry is inserted at the
                    // top as a parent, and the editor's other commands become its sub-commands.
                    // With an empty menu they go in at top level instead.
                    if (hasExtraCommands && !noArguments) {
                        ChatForm.menuHandler.insertCommand(ResourceCache.getEntry(AppConstants2.CODE_16), 0);
                    }

                    for (int i = 0; i < editorCommands.length; ++i) {
                        if (editorCommands[i] != null) {
                            if (editorCommands[i].getCommandType() != 10
                                    && editorCommands[i].getCommandType() != 9) {
                                if (noArguments) {
                                    ChatForm.menuHandler.insertCommand(editorCommands[i], 0);
                                } else {
                                    ChatForm.menuHandler.addSubCommand(editorCommands[i], ResourceCache.getEntry(AppConstants2.CODE_16));
                                }
                            }

                            // Type 9 fills the left slot, type 10 fills the right slot only while
                            // the caret is past 0, and type 13 fills the centre slot. When several
                            // commands share a type, the last one wins.
                            if (editorCommands[i].getCommandType() == 9) {
                                screen.leftCommand = editorCommands[i];
                            }

                            if (editorCommands[i].getCommandType() == 10 && editor.getCaretPosition() > 0) {
                                screen.rightCommand = editorCommands[i];
                            }

                            if (editorCommands[i].getCommandType() == 13) {
                                screen.centerCommand = editorCommands[i];
                            }

                            // Once both side commands are set, the left item is nulled so it does
                            // not compete with the editor's left command. commitEditorState
                            // restores it.
                            if (screen.leftCommand != null && screen.rightCommand != null) {
                                screen.leftItem = null;
                            }
                        }
                    }
                }
            }
        } else {
            commitEditorState();
        }

    }

    /**
     * Matches by identity, not by label. Without a stored command set the answer is false.
     */
    public final boolean isEditorCommand(Command command) {
        if (editorCommands != null) {
            for (int i = 0; i < editorCommands.length; ++i) {
                if (command == editorCommands[i]) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Casts the editor without checking it, so this expects an editor-backed item.
     */
    public final boolean wantsCommandKey(Command command) {
        return ((S40TextEditor) editor).isCommandKeyWanted(command);
    }

    /**
     * Modes 1 and 2 pass through unchanged, and any other value becomes 0. A null command or a
     * missing editor makes this a no-op.
     */
    public final void launchCommand(Command command, int mode) {
        if (command != null && editor != null) {
            if (mode == 1) {
                ((S40TextEditor) editor).launchTextEditorCommand(command, 1);
            } else if (mode == 2) {
                ((S40TextEditor) editor).launchTextEditorCommand(command, 2);
            } else {
                ((S40TextEditor) editor).launchTextEditorCommand(command, 0);
            }
        }

    }

    public final void launchDefaultCommand(Command command) {
        launchCommand(command, 0);
    }

    public final void setInputConstraints(int constraints) {
        if (editor != null) {
            editor.setConstraints(constraints);
        }

    }

    /**
     * Masking with 0xffff keeps the low 16 bits, the MIDP constraint mode, and drops every flag
     * above them. For example, 524288 becomes 0. The argument is ignored.
     */
    public final void refreshConstraints(boolean unused) {
        if (editor != null) {
            int constraints = editor.getConstraints() & 0xffff;
            editor.setConstraints(constraints);
        }

    }

    /**
     * Unchecking tears down the menu entries, indicators and focus. Checking clears hidden and
     * editorShown, so the next paints run the two-pass show again.
     */
    public final void setChecked(boolean checked) {
        super.setChecked(checked);
        if (editor != null) {
            if (!checked) {
                commitEditorState();
                updateIndicators(false);
                editor.setFocus(false);
                indicatorIcons = null;
                editorCommands = null;
            } else {
                hidden = false;
                editorShown = false;
            }
        }

    }

    public final void clearText() {
        setTextDefault("");
    }

    /**
     * Existing content and the caret are always cleared first. With lookup true and a value that
     * names a valid resource, the text comes from resolveText instead of the literal value.
     */
    public final void setText(String value, boolean lookup) {
        clearContent();
        int resourceId;
        if (lookup && (resourceId = MiscUtil.lookupStringId(value)) != -1 && ResourceCache.isValidIndex(resourceId)) {
            pendingResourceId = resourceId;
            resolveText();
            dirty = true;
        } else {
            if (editor != null && value != null) {
                // TextEditor.setContent throws IllegalArgumentException for text the current
                // constraints reject. Only type 1 retries, first with constraint 3 and then with
                // 0; other types are left empty.
                try {
                    editor.setContent(value);
                } catch (IllegalArgumentException e) {
                    if (type == 1) {
                        try {
                            editor.setConstraints(3);
                            editor.setContent(value);
                        } catch (IllegalArgumentException e2) {
                            editor.setConstraints(0);
                            editor.setContent(value);
                        }
                    }
                }

                // The caret goes to the end of the new text. It is only recorded here, and paint
                // applies it when the editor shows.
                int size = editor.size();
                setCaretAt(size, false);
                if (type == 3) {
                    setNonPredictive();
                }
            } else if (textBuffer != null && value != null) {
                textBuffer.append(value);
            }

            dirty = true;
        }
    }

    /**
     * The inherited localizable flag decides whether the value is looked up as a resource.
     */
    public final void setTextDefault(String value) {
        setText(value, localizable);
    }

    public final void moveCaret(int position) {
        setCaretAt(position, false);
    }

    /**
     * Only the upper bound is clamped: with size 5, position 9 becomes 5. The editor's caret moves
     * only when apply is true and the editor has focus. Buffer-backed items ignore this call.
     */
    public final void setCaretAt(int position, boolean apply) {
        if (editor != null) {
            if (position > editor.size()) {
                position = editor.size();
            }

            caretPosition = position;
            if (apply && editor.hasFocus()) {
                editor.setCaret(caretPosition);
            }
        }

    }

    public final int getCaretPosition() {
        return caretPosition;
    }

    /**
     * Example: with itemPadding 2, an editor font 14 high and a one-line label in a 12-high font,
     * editorHeight is 18 and lineHeight is 12 + 5 = 17, so a stacked item is 17 + 18 + 2 = 37
     * tall. With fixedHeight 40, height becomes 40 and lineHeight becomes 12 + 28/2 = 26.
     */
    public final void updateLayout() {
        int iconHeight = icon != null ? icon.getHeight() + 2 : 0;
        int iconWidth = icon != null ? icon.getWidth() : 0;
        int indicators = indicatorWidth;
        if (isWrapText()) {
            // The wrap width leaves room for margins, indicators, the icon and item spacing. The
            // cell-row branch reserves 3 more pixels. With no label, text is wrapped as "" but
            // lineHeight stays 0.
            if (!hasCellRows) {
                lines = MiscUtil.wrapText(text != null ? text : "", font,
                        ChatForm.screenWidth - 6 - indicators - iconWidth - ChatForm.itemSpacing);
                if (text != null) {
                    lineHeight = font.getHeight() * lines.size();
                } else {
                    lineHeight = 0;
                }
            } else {
                cellRows = TextUtil.wrapItems(rows, cellRenderer, font,
                        ChatForm.screenWidth - 9 - indicators - ChatForm.itemSpacing - iconWidth, true);
                lineHeight = font.getHeight() * cellRows.size();
            }
        } else {
            if (text != null) {
                lineHeight = font.getHeight();
            } else {
                lineHeight = 0;
            }
        }

        // An icon taller than the text sets the row height, and the icon height already includes a
        // 2-pixel gap.
        if (iconHeight > lineHeight) {
            lineHeight = iconHeight;
        }

        if (text != null) {
            lineHeight += 5;
        }

        int editorHeight = editorFont.getHeight() + (itemPadding << 1);
        contentOffsetY = itemPadding;
        // Type 12 is label-only, with no editor row.
        if (type == 12) {
            height = lineHeight;
        } else if (labelInline) {
            height = editorFont.getHeight() + (itemPadding << 1);
            if (icon != null && height <= lineHeight + itemPadding) {
                height = lineHeight + itemPadding;
            }
        } else {
            height = lineHeight + editorHeight;
        }

        height += itemPadding;
        if (fixedHeight > 0) {
            height = fixedHeight;
            lineHeight = font.getHeight() + (fixedHeight - font.getHeight()) / 2;
        }

        // Always true, so paint subtracts ChatForm.itemSpacing when clipping fallback text.
        hasSidebar = true;
        if (inputLocked) {
            width = ChatForm.screenWidth;
        } else {
            width = ChatForm.screenWidth - ChatForm.itemSpacing;
        }

        // The editor is the row width minus a 6-pixel margin and padding on both sides. Inline it
        // also loses the label width plus 12: width 220 gives 210 stacked, and with a 40-pixel
        // label, 158 inline.
        if (editor != null) {
            if (!labelInline) {
                editor.setSize(width - 6 - (itemPadding << 1), editorHeight);
            } else {
                editor.setSize(width - 6 - (itemPadding << 1) - (text != null ? font.stringWidth(text) + 12 : 0), editorHeight);
            }
        }

    }

    /**
     * The clip is saved here and restored at the end, because several branches narrow it.
     */
    public final void paint(Graphics graphics, int x, int y) {
        super.paint(graphics, x, y);
        int[] colors = owner.getColors();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        x += 3;
        // For a stacked label, the editor sits lineHeight below the row top. For an inline label
        // it moves past the label plus 12 pixels, or to x = 0 when mirrored.
        if (text != null) {
            if (!labelInline) {
                y += lineHeight;
            } else if (AppContext.mirrored) {
                x = 0;
            } else {
                x += font.stringWidth(text) + 12;
            }
        }

        if (editor != null) {
            int editorX = x + 3;
            int editorY = y + contentOffsetY;
            editor.setPosition(editorX, editorY);
            // The native editor is hidden while a menu or message box is up, so it does not draw
            // over them.
            if (!ChatForm.menuOpen && !MessageBox.isActive()) {
                suppressEditor = false;
            } else {
                suppressEditor = true;
            }

            // Showing takes two paints. The first finds editorShown false, sets it and requests a
            // redraw. The next finds the editor invisible with editorShown set, and attaches,
            // configures and shows it.
            if (!owner.suppressedKeys && !suppressEditor && !hidden) {
                if (!editor.isVisible() && editorShown) {
                    editor.setTextEditorListener(owner);
                    editor.setParent(AppCanvas.getInstance());
                    editor.setMultiline(false);
                    editor.setVisible(true);
                    editor.setCaret(caretPosition);
                }

                // Focus is restored on any paint where the item is checked but the editor lost
                // focus. setCaretAt with apply false only clamps the stored caret.
                if (isChecked() && editorShown && !editor.hasFocus()) {
                    editor.setFocus(true);
                    updateIndicators(true);
                    int position = caretPosition;
                    setCaretAt(position, false);
                }

                if (!editorShown) {
                    editorShown = true;
                    ChatForm.menuHandler.resetRedraw();
                    AppCanvas.refreshCanvas();
                }
            } else {
                editor.setVisible(false);
                editorShown = false;
            }

            // The highlight band sits directly above the editor, indicatorHeight tall, and is
            // drawn only when there is no label.
            if (text == null && highlight != null && isChecked()) {
                graphics.setClip(0, y - indicatorHeight, ChatForm.screenWidth, indicatorHeight + height);
                highlight.drawCached(0, y - indicatorHeight, ChatForm.screenWidth, indicatorHeight, graphics);
            }

            // Icons sit with their bottoms on the editor's top edge. Left to right, they are
            // packed leftward from iconX in reverse array order: with widths 10 and 14 and iconX
            // 200, the 14-wide icon is clipped to 186..200 and the 10-wide one to 176..186. When
            // mirrored, they run rightward from itemSpacing in array order.
            if (isChecked() && !labelInline && indicatorIcons != null) {
                int iconX = width - 3 - ChatForm.itemSpacing;
                if (AppContext.mirrored) {
                    iconX = ChatForm.itemSpacing;
                }

                int offset = 0;
                graphics.setColor(colors[21]);
                int iconWidth;
                int iconHeight;
                if (AppContext.mirrored) {
                    for (int i = 0; i < indicatorIcons.length; ++i) {
                        iconWidth = indicatorIcons[i].getWidth();
                        iconHeight = indicatorIcons[i].getHeight();
                        graphics.setClip(iconX + offset, editorY - iconHeight, iconWidth, iconHeight);
                        graphics.drawImage(indicatorIcons[i], iconX + offset, editorY, Graphics.BOTTOM | Graphics.LEFT);
                        offset += iconWidth;
                    }
                } else {
                    for (int i = indicatorIcons.length - 1; i >= 0; --i) {
                        iconWidth = indicatorIcons[i].getWidth();
                        iconHeight = indicatorIcons[i].getHeight();
                        graphics.setClip(iconX - offset - iconWidth, editorY - iconHeight, iconWidth, iconHeight);
                        graphics.drawImage(indicatorIcons[i], iconX - offset, editorY, Graphics.BOTTOM | Graphics.RIGHT);
                        offset += iconWidth;
                    }
                }
            }
        }

        // The canvas draws text itself for the buffer types, for type 3, and whenever the editor
        // is hidden.
        boolean editorHidden = owner.suppressedKeys || suppressEditor || hidden;
        if (type == 3 || type == 17 || type == 12 || type == 16 || editorHidden) {
            int sidebarWidth = hasSidebar ? ChatForm.itemSpacing : 0;
            String bufferText = textBuffer != null ? textBuffer.toString() : "";
            // With the editor hidden, its content is drawn in the editor's box, font and colour so
            // the field does not look blank. Type 3 shows one '*' per character, or resource text
            // 717 in a fixed colour when unchecked and empty.
            if (editorHidden && editor != null) {
                graphics.setColor(editor.getForegroundColor());
                graphics.setClip(((CanvasItem) editor).getPositionX(), ((CanvasItem) editor)
                        .getPositionY(), ((CanvasItem) editor)
                        .getWidth(), ((CanvasItem) editor)
                        .getHeight());
                String shown;
                if (type == 3) {
                    shown = "";

                    for (int i = 0; i < editor.size(); ++i) {
                        shown = shown + '*';
                    }

                    if (!isChecked() && type == 3 && MiscUtil.isEmptyText(getInputText())) {
                        shown = "" + AppContext.resources.getLocalizedText(717);
                        graphics.setColor(13421772);
                    }
                } else {
                    shown = editor.getContent();
                }

                if (!MiscUtil.isEmptyText(shown)) {
                    graphics.setFont(editor.getFont());
                    // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so a non-zero writing direction
                    // aligns the text to the editor's right edge.
                    if (((S40TextEditor) editor).getWritingDirection() != 0) {
                        graphics.drawString(shown, ((CanvasItem) editor).getWidth() + ((CanvasItem) editor).getPositionX() - 1, ((CanvasItem) editor)
                                .getPositionY(), 24);
                    } else {
                        graphics.drawString(shown, ((CanvasItem) editor).getPositionX() + 1, ((CanvasItem) editor)
                                .getPositionY(), 20);
                    }
                }
            } else {
                // Reached by the buffer types and by a visible type-3 editor. For the latter,
                // bufferText is empty, so only the placeholder can appear.
                if (type == 16) {
                    graphics.setColor(colors[15]);
                } else {
                    graphics.setColor(colors[4]);
                }

                if (!isChecked() && type == 3 && MiscUtil.isEmptyText(getInputText())) {
                    bufferText = " " + AppContext.resources.getLocalizedText(717);
                    graphics.setColor(13421772);
                }

                // The clip keeps the text inside the field, minus the margins and the sidebar. The
                // anchor follows mirroring and inline layout.
                if (!MiscUtil.isEmptyText(bufferText)) {
                    graphics.setClip(x, y, width - 6 - sidebarWidth, height);
                    graphics.setFont(editorFont);
                    if (AppContext.mirrored) {
                        if (labelInline) {
                            graphics.drawString(bufferText, width - 3, y + lineHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            graphics.drawString(bufferText, width - 12, y + contentOffsetY, Graphics.TOP | Graphics.RIGHT);
                        }
                    } else if (labelInline) {
                        graphics.drawString(bufferText, x + 6, y + lineHeight, Graphics.BOTTOM | Graphics.LEFT);
                    } else {
                        graphics.drawString(bufferText, x + 3, y + contentOffsetY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the label and the boxes behind the editor. It ends with the clip set to the inner box
     * rather than restoring it.
     */
    public final void paintContent(Graphics graphics, int x, int y) {
        int[] colors = owner.getColors();
        graphics.setClip(x, y, width, height);
        // The box is the row width minus 6 when stacked. Inline, it is the row width minus the
        // label width, or the icon width, plus 12.
        int fieldWidth = width - 6;
        if (labelInline) {
            if (text != null) {
                fieldWidth = width - font.stringWidth(text) - 12;
            } else if (icon != null) {
                fieldWidth = width - icon.getWidth() - 12;
            }
        }

        int rightX = x + width - 3;
        x += 3;
        // Type 17 gets a selection box extending ItemListScreen.MAX_VISIBLE above and below the
        // row. Its fill depends on checked state and plain.
        if (type == 17) {
            int boxX = x + 3;
            int boxY = y - ItemListScreen.MAX_VISIBLE;
            int boxWidth = width - (boxX << 1);
            int boxHeight = getHeight() + (ItemListScreen.MAX_VISIBLE << 1);
            if (isChecked()) {
                graphics.setColor(colors[20]);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight + 2);
            } else if (!plain) {
                graphics.setColor(colors[7]);
                graphics.fillRect(boxX, boxY, boxWidth, boxHeight + 2);
            }

            if (!plain) {
                graphics.setColor(colors[11]);
                graphics.drawRect(boxX, y, boxWidth, boxHeight - 1);
            }
        }

        int textColor = colors[6];
        if (colorOverride != -1) {
            textColor = colorOverride;
        }

        // An inline label is drawn at the start edge when alignment is 4. Wrapped type 12 labels
        // go through drawStyledText, and all others through drawText.
        if (labelInline) {
            if (text != null) {
                if (alignment == 4) {
                    if (AppContext.mirrored) {
                        if (isWrapText() && type == 12) {
                            drawStyledText(y, rightX - 3, graphics, 8, 16,
                                    text, font, textColor);
                        } else {
                            drawText(y + lineHeight - itemPadding, rightX - 3, graphics, text,
                                    font, textColor);
                        }
                    } else if (isWrapText() && type == 12) {
                        drawStyledText(y, x + 3, graphics, 4, 16, text, font, textColor);
                    } else {
                        drawText(y + lineHeight - itemPadding, x, graphics, text, font, textColor);
                    }
                } else if (AppContext.mirrored) {
                    drawStyledText(y + lineHeight - itemPadding, ChatForm.screenWidth
                            - font.stringWidth(text) - 6, graphics, 4, 32, text, font, textColor);
                } else {
                    drawStyledText(y + lineHeight - itemPadding, (ChatForm.screenWidth
                            >> 1) - (font.stringWidth(text) >> 1), graphics, 4, 32, text, font, textColor);
                }
            } else if (icon != null) {
                if (alignment == 4) {
                    if (AppContext.mirrored) {
                        drawText(y + itemPadding, rightX, graphics, text, font, textColor);
                    } else {
                        drawText(y + itemPadding, x, graphics, text, font, textColor);
                    }
                } else {
                    drawText(y + itemPadding, (ChatForm.screenWidth >> 1) - (icon.getWidth() >> 1), graphics, text, font, textColor);
                }
            }

            // The box is right-aligned beside the inline label: it starts at width - fieldWidth -
            // 3.
            if (text != null || icon != null) {
                x = width - fieldWidth - 3;
            }
        } else {
            // A stacked label is drawn at y + lineHeight, moved up by itemPadding for wrapped type
            // 12.
            int labelY = y + lineHeight;
            if (isWrapText() && type == 12) {
                labelY = y + lineHeight - itemPadding;
            }

            if (alignment == 4) {
                if (AppContext.mirrored) {
                    if (isWrapText() && type == 12) {
                        drawStyledText(y, rightX - 3, graphics, 8, 16,
                                text, font, textColor);
                    } else {
                        drawText(labelY, rightX - 3, graphics, text, font, textColor);
                    }
                } else if (isWrapText() && type == 12) {
                    drawStyledText(y, x + 3, graphics, 4, 16, text, font, textColor);
                } else {
                    drawText(labelY, x + 3, graphics, text, font, textColor);
                }
            } else {
                drawStyledText(y + (lineHeight >> 1) - (font.getHeight() >> 1), (ChatForm.screenWidth
                        >> 1) - (font.stringWidth(text) >> 1), graphics, 4, 16, text, font, textColor);
            }

            // The box starts below the label row.
            if (text != null) {
                y += lineHeight;
            }
        }

        // Types 12 and 17 have no input box. Every other type gets an outer fill and an inner fill
        // inset by border, which is 2 when checked and 1 otherwise, so a checked item shows a
        // thicker frame. With height 37, lineHeight 17 and border 2, the stacked inner box is 37 -
        // 4 - 17 = 16 tall.
        if (type != 12 && type != 17) {
            int border = 1;
            if (isChecked()) {
                graphics.setColor(colors[20]);
                border = 2;
            } else if (type == 16) {
                graphics.setColor(colors[15]);
            } else {
                graphics.setColor(colors[7]);
            }

            if (labelInline) {
                if (!noDivider) {
                    graphics.fillRect(x, y, fieldWidth, height);
                }
            } else if (!noDivider) {
                graphics.fillRect(x, y, fieldWidth, height - lineHeight);
            }

            if (isChecked()) {
                graphics.setColor(colors[10]);
            } else {
                graphics.setColor(colors[5]);
            }

            if (labelInline) {
                // When mirrored, the inline inner box starts at x = 0.
                if (AppContext.mirrored) {
                    graphics.fillRect(0, y + border, fieldWidth - (border << 1), height - (border << 1));
                    graphics.setClip(0, y + border, fieldWidth - (border << 1), height - (border << 1));
                } else {
                    graphics.fillRect(x + border, y + border, fieldWidth - (border << 1), height - (border << 1));
                    graphics.setClip(x + border, y + border, fieldWidth - (border << 1), height - (border << 1));
                }
            } else {
                graphics.fillRect(x + border, y + border, fieldWidth - (border << 1), height - (border << 1) - lineHeight);
                graphics.setClip(x + border, y + border, fieldWidth - (border << 1), height - (border << 1) - lineHeight);
            }
        }

    }

    /**
     * The argument is ignored. Inline layout is switched on and cannot be switched off again.
     */
    public final void setLabelInline(boolean unused) {
        labelInline = true;
    }

    /**
     * The argument is ignored. The outer fill is switched off for good.
     */
    public final void setNoDivider(boolean unused) {
        noDivider = true;
    }

    /**
     * The first and last arguments are ignored. colorOverride 0 is not -1, so paintContent draws
     * the label in colour 0. The gradient comes from settings 140 and 141.
     */
    public final void setStyle(boolean unused, int newAlignment, int extra) {
        alignment = newAlignment;
        colorOverride = 0;
        highlight = new GradientBar(AppContext.resources.getSettingInt(141, 16),
                AppContext.resources.getSettingInt(140, 16), false);
    }

    /**
     * Editor items return the editor's content. Buffer items return the buffer text, or "" when it
     * is empty.
     */
    public final String getInputText() {
        String content;
        if (editor != null) {
            content = editor.getContent();
            return content;
        } else if (textBuffer != null) {
            if (textBuffer.length() == 0) {
                content = "";
                return content;
            } else {
                return textBuffer.toString();
            }
        } else {
            return null;
        }
    }

    public final boolean isTextWrapped() {
        return false;
    }

    /**
     * Switching from type 2 to mode 1 clears the content first. Only the type field changes; the
     * editor's constraints stay as they were.
     */
    public final void setInputMode(int mode) {
        if (mode == 1 && type == 2) {
            clearContent();
        }

        type = mode;
    }

    /**
     * -1 means there is no editor.
     */
    public final int getMaxSize() {
        return editor != null ? editor.getMaxSize() : -1;
    }

    public final void setMaxSize(int maxSize) {
        if (editor != null) {
            editor.setMaxSize(maxSize);
        }

    }

    /**
     * The editor path inserts in place. The buffer path expects a non-null textBuffer and clamps
     * the index: a negative index inserts at the front, and one past the end appends. The result
     * then goes through setTextDefault, so a localizable item's combined string is also checked
     * against resources.
     */
    private void insertAt(String insertion, int index) {
        if (editor != null && insertion != null) {
            editor.insert(insertion, index);
        } else if (insertion != null) {
            StringBuffer buffer = new StringBuffer(this.textBuffer.toString());
            int caretAfter;
            if (index < 0) {
                buffer.insert(0, insertion);
                caretAfter = insertion.length();
            } else if (index >= buffer.length()) {
                buffer.append(insertion);
                caretAfter = buffer.length();
            } else {
                buffer.insert(index, insertion);
                caretAfter = insertion.length();
            }

            this.setTextDefault(buffer.toString());
        }

    }

    /**
     * The editor path takes the live caret from the editor and stores it. The buffer path always
     * appends at the end.
     */
    public final void insertAtCaret(String insertion) {
        if (editor != null && insertion != null) {
            caretPosition = editor.getCaretPosition();
            insertAt(insertion, caretPosition);
        } else if (insertion != null) {
            insertAt(insertion, textBuffer.length());
        }

    }

    /**
     * For a type-3 editor, an idle timeout applies setNonPredictive. Otherwise an empty field goes
     * back to the constraint it was created with.
     */
    public final void onShow() {
        if (editor != null && type == 3) {
            if (ItemListScreen.idleTimedOut) {
                setNonPredictive();
            } else if (editor.size() == 0) {
                editor.setConstraints(4194304);
            }
        }

    }

    /**
     * Like unchecking, but it also clears editorShown, and it drops the icons and commands even
     * without an editor.
     */
    public final void reset() {
        super.reset();
        commitEditorState();
        editorShown = false;
        if (editor != null) {
            updateIndicators(false);
            editor.setFocus(false);
        }

        indicatorIcons = null;
        editorCommands = null;
    }

    /**
     * Applies only to type 3 with non-empty content, so an empty field keeps its constraints.
     */
    private void setNonPredictive() {
        if (editor != null && editor.size() > 0
                && type == 3) {
            editor.setConstraints(8388608);
        }

    }

    /**
     * Losing focus drops the indicators and the editor's focus before hiding it. Gaining focus
     * only clears hidden, and paint shows the editor.
     */
    protected final void updateFocus(boolean focused) {
        if (editor != null) {
            if (!focused) {
                updateIndicators(false);
                editor.setFocus(false);
            }

            setEditorVisible(focused);
        }

    }

    /**
     * Passing true does not call setVisible; the next paints make the editor visible through the
     * two-pass show.
     */
    public final void setEditorVisible(boolean visible) {
        if (editor != null) {
            if (!visible) {
                editor.setVisible(false);
                hidden = true;
            } else {
                hidden = false;
            }
        }

    }

    /**
     * Checks the editor first, and resets the caret even when nothing was deleted.
     */
    private void clearContent() {
        if (editor != null && editor.size() > 0) {
            editor.delete(0, editor.size());
        } else if (textBuffer != null && textBuffer.length() > 0) {
            textBuffer.delete(0, textBuffer.length());
        }

        caretPosition = 0;
    }

    /**
     * Clearing editorShown makes paint run the two-pass show again.
     */
    public final void resetEditorState() {
        editorShown = false;
        if (ItemListScreen.idleTimedOut) {
            setNonPredictive();
        }

    }

    /**
     * Inserts at the editor's live caret and swallows any exception, such as one thrown when the
     * text would exceed the maximum size. caretPosition is not updated.
     */
    public final void insertTextQuietly(String insertion) {
        try {
            if (editor != null) {
                editor.insert(insertion, editor.getCaretPosition());
            }
        } catch (Exception e) {
        }

    }

    /**
     * The argument is ignored.
     */
    public final void markEdited(boolean unused) {
        inputLocked = true;
    }

    /**
     * Takes effect on the next updateLayout. Zero or a negative value keeps the computed height.
     */
    public final void setFixedHeight(int newHeight) {
        fixedHeight = newHeight;
    }

    /**
     * A buffer is always replaced with the localized text. An editor is overwritten only when the
     * text is absent or found at index 0. For example, content "x abc" with localized "abc" is
     * found at index 2 and left alone, while "abc" itself is set again.
     */
    protected final void resolveText() {
        super.resolveText();
        if (localizable && pendingResourceId != -1) {
            String localized = AppContext.resources.getLocalizedText(pendingResourceId);
            if (textBuffer != null) {
                textBuffer.delete(0, textBuffer.length());
                textBuffer.append(localized);
            } else if (editor.getContent().indexOf(localized) <= 0) {
                editor.setContent(localized);
            }
        }

    }
}
