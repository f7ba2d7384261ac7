package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import com.nokia.mid.ui.TextEditor;
import com.nokia.mid.ui.TextEditorListener;

/**
 * A form: a column of items (TextFieldItem, CheckBoxItem, ListBox, ImageItem) under the header,
 * one of them focused. Up and down move the focus, fire works the focused item (toggles a check
 * box, opens a list box, presses a button), and an open list box takes the keys until it closes.
 * A focused text field's editor gets the typed characters, and the form paints its text and caret.
 */
public class ItemListScreen extends ChatForm implements TextEditorListener {
    /** Vertical padding of item lines. */
    public static final int MAX_VISIBLE = 2;
    /** Set after an idle timeout: password fields switch to non-predictive input. */
    public static boolean idleTimedOut;

    /** The form's own left soft key, kept while a text editor's commands hold the soft keys. */
    public short savedLabelIndex = -1;
    public LabelCommand pendingCommandSet;
    public boolean usingEditorLabel;
    /** While set, text editors stay hidden (their text is painted by the items). */
    public boolean suppressedKeys;
    /** The open list box, which takes the keys. */
    public ListBox panel;
    /** Width of the widest button, so that buttons line up. */
    public int savedFlags;
    public boolean bordered = true;
    private final Vector items = new Vector();
    private int[] itemTops = new int[0];
    private boolean layoutDirty = true;

    public ItemListScreen(CommandTarget handler, int screenId) {
        super(screenId);
        navigator = handler;
        resetState();
    }

    public final int[] getColors() {
        return colors;
    }

    public final void addField(ScreenItem item) {
        item.setOwner(this);
        items.addElement(item);
        if (items.size() == 1 || !isSelectable(contentTop)) {
            focus(items.size() - 1, false);
        }
        layoutDirty = true;
    }

    public final void removeField(ScreenItem item) {
        int index = items.indexOf(item);
        if (index < 0) {
            return;
        }
        item.reset();
        items.removeElementAt(index);
        if (panel == item) {
            panel = null;
        }
        if (contentTop >= items.size()) {
            contentTop = items.size() - 1;
        }
        if (contentTop < 0) {
            contentTop = 0;
        }
        layoutDirty = true;
    }

    public final ScreenItem getItem(int index) {
        return index >= 0 && index < items.size() ? (ScreenItem) items.elementAt(index) : null;
    }

    public final int size() {
        return items.size();
    }

    public final int indexOfCurrent() {
        return contentTop;
    }

    public final ScreenItem getCurrent() {
        return getItem(contentTop);
    }

    public final void setCurrent(int index) {
        focus(index, true);
    }

    /** Lays the items out again (after an item changed its size or text). */
    public final void applyText(boolean relayout) {
        if (relayout) {
            layoutDirty = true;
        }
        redraw();
    }

    /** Keeps the form's left soft key so it can come back after an editor took the keys. */
    public final void updateLabels() {
        if (leftCommand == null && leftItem != null) {
            pendingCommandSet = leftItem;
            savedLabelIndex = leftItemId;
            usingEditorLabel = true;
        }
    }

    /**
     * A command of the focused text field's editor is run by the editor itself, not sent to the
     * handler; true then.
     */
    public final boolean hasCommand(Command command) {
        ScreenItem item = getCurrent();
        if (item instanceof TextFieldItem && ((TextFieldItem) item).isEditorCommand(command)) {
            TextFieldItem field = (TextFieldItem) item;
            field.launchCommand(command, field.wantsCommandKey(command) ? 1 : 0);
            return true;
        }
        return false;
    }

    protected void sendCommand(Command command) {
        if (!hasCommand(command)) {
            super.sendCommand(command);
        }
    }

    // ---- focus and keys ----

    private boolean isSelectable(int index) {
        ScreenItem item = getItem(index);
        return item != null && item.visible && item.selectable;
    }

    private void focus(int index, boolean scroll) {
        ScreenItem old = getItem(contentTop);
        ScreenItem item = getItem(index);
        if (item == null) {
            return;
        }
        if (old != null && old != item) {
            if (old instanceof TextFieldItem) {
                ((TextFieldItem) old).updateFocus(false);
            }
            old.reset();
        }
        contentTop = index;
        if (item.select() && item instanceof TextFieldItem) {
            ((TextFieldItem) item).updateFocus(true);
            ((TextFieldItem) item).handleEditorFocus(true);
        }
        if (scroll) {
            scrollToCurrent();
        }
        redraw();
    }

    private void scrollToCurrent() {
        layout();
        if (contentTop >= itemTops.length) {
            return;
        }
        int top = itemTops[contentTop];
        int bottom = top + getItem(contentTop).getHeight();
        if (bottom - scrollDelta > getViewHeight()) {
            scrollDelta = bottom - getViewHeight();
        }
        if (top < scrollDelta) {
            scrollDelta = top;
        }
        scrollBy(0);
    }

    public void keyPressed(int keyCode) {
        if (!menuOpen && !MessageBox.isActive()) {
            if (panel != null) {
                handlePanelKey(keyCode);
                return;
            }
            if (editKey(keyCode)) {
                // the field sets its stored caret when its editor shows (the search's first key comes before)
                ((TextFieldItem) getCurrent()).moveCaret(getFocusedEditor().getCaretPosition());
                redraw();
                return;
            }
        }
        super.keyPressed(keyCode);
    }

    private void handlePanelKey(int keyCode) {
        int action = gameAction(keyCode);
        if (action == javax.microedition.lcdui.Canvas.UP) {
            panel.moveUp();
        } else if (action == javax.microedition.lcdui.Canvas.DOWN) {
            panel.moveDown();
        } else if (isFireKey(keyCode) || isLeftSoftKey(keyCode) || isRightSoftKey(keyCode)) {
            panel.invalidate();
            layoutDirty = true;
        }
        redraw();
    }

    /** The focused editor's keys: typed characters, clear, and left/right moving the caret. */
    private boolean editKey(int keyCode) {
        TextEditor editor = getFocusedEditor();
        if (editor == null) {
            return false;
        }
        int caret = editor.getCaretPosition();
        try {
            if (isClearKey(keyCode)) {
                if (caret > 0) {
                    editor.delete(caret - 1, 1);
                }
                return true;
            }
            if (isTextKey(keyCode)) {
                if (editor.size() < editor.getMaxSize()) {
                    editor.insert(String.valueOf((char) keyCode), caret);
                }
                return true;
            }
            int action = toGameAction(keyCode);
            if (action == javax.microedition.lcdui.Canvas.LEFT && caret > 0) {
                editor.setCaret(caret - 1);
                return true;
            }
            if (action == javax.microedition.lcdui.Canvas.RIGHT && caret < editor.size()) {
                editor.setCaret(caret + 1);
                return true;
            }
        } catch (IllegalArgumentException e) {
            // A character the constraints refuse is dropped.
            return true;
        } catch (RuntimeException e) {
        }
        return false;
    }

    private TextEditor getFocusedEditor() {
        ScreenItem item = getCurrent();
        if (item instanceof TextFieldItem) {
            TextEditor editor = ((TextFieldItem) item).getEditor();
            // A field just focused (checked) takes the key before the next paint shows its editor.
            if (editor != null && (editor.isVisible() && editor.hasFocus() || item.isChecked())) {
                return editor;
            }
        }
        return null;
    }

    public void inputAction(TextEditor editor, int actions) {
        ScreenItem item = getCurrent();
        if (item instanceof TextFieldItem && ((TextFieldItem) item).getEditor() == editor) {
            if ((actions & ACTION_CONTENT_CHANGE) != 0) {
                ((TextFieldItem) item).captureCommands();
                item.invalidate();
            }
            if ((actions & ACTION_TRAVERSE_NEXT) != 0) {
                moveDown();
            } else if ((actions & ACTION_TRAVERSE_PREVIOUS) != 0) {
                moveUp();
            }
        }
        redraw();
    }

    public void moveUp() {
        for (int i = contentTop - 1; i >= 0; i--) {
            if (isSelectable(i)) {
                focus(i, true);
                return;
            }
        }
        super.moveUp();
    }

    public void moveDown() {
        for (int i = contentTop + 1; i < items.size(); i++) {
            if (isSelectable(i)) {
                focus(i, true);
                return;
            }
        }
        super.moveDown();
    }

    /** Fire: works the focused item, else runs the form's fire command. */
    public void selectCurrent() {
        if (isSelectable(contentTop) && !(getCurrent() instanceof TextFieldItem)) {
            activateSelection();
        } else {
            super.selectCurrent();
        }
    }

    /** Works the focused item: toggles a check box, opens or closes a list box, presses a button. */
    public final void activateSelection() {
        ScreenItem item = getCurrent();
        if (item != null) {
            item.invalidate();
            layoutDirty = true;
            redraw();
        }
    }

    public void setEditing(boolean editing) {
        suppressedKeys = !editing;
        redraw();
    }

    // ---- life cycle ----

    public void setActive(boolean active) {
        super.setActive(active);
        for (int i = 0; i < items.size(); i++) {
            ScreenItem item = (ScreenItem) items.elementAt(i);
            if (item instanceof TextFieldItem) {
                TextFieldItem field = (TextFieldItem) item;
                field.setEditorVisible(active && i == contentTop);
                if (active) {
                    field.resetEditorState();
                }
            }
        }
        if (active) {
            focus(contentTop, true);
        }
    }

    public void onResume() {
        ScreenItem item = getCurrent();
        if (item instanceof TextFieldItem) {
            ((TextFieldItem) item).setEditorVisible(false);
        }
    }

    public void refreshContent() {
        super.refreshContent();
        updateLabels();
        for (int i = 0; i < items.size(); i++) {
            ((ScreenItem) items.elementAt(i)).refresh();
        }
        layoutDirty = true;
    }

    public void resetState() {
        super.resetState();
        for (int i = 0; i < items.size(); i++) {
            ((ScreenItem) items.elementAt(i)).invalidateCache();
        }
    }

    public void tick() {
        for (int i = 0; i < items.size(); i++) {
            ((ScreenItem) items.elementAt(i)).onShow();
        }
    }

    public void cleanup() {
        super.cleanup();
        onResume();
    }

    // ---- layout and painting ----

    private void layout() {
        if (!layoutDirty && itemTops.length == items.size()) {
            return;
        }
        layoutDirty = false;
        itemTops = new int[items.size()];
        int y = MAX_VISIBLE;
        for (int i = 0; i < items.size(); i++) {
            ScreenItem item = (ScreenItem) items.elementAt(i);
            itemTops[i] = y;
            if (!item.visible) {
                continue;
            }
            item.updateLayout();
            item.invalidateCache();
            y += item.getHeight() + MAX_VISIBLE;
        }
        contentExtent = y;
    }

    public void paintContent(Graphics g) {
        enabled = false;
        layout();
        if (!embedded) {
            paintBackground(g, colors[0]);
        }
        int top = viewTop;
        int bottom = top + getViewHeight();
        for (int i = 0; i < items.size(); i++) {
            ScreenItem item = (ScreenItem) items.elementAt(i);
            int y = top + itemTops[i] - scrollDelta;
            boolean shown = item.visible && y < bottom && y + item.getHeight() > top;
            // Only the focused field's editor is shown (and painted by paintEditor); the others
            // paint their text themselves.
            if (item instanceof TextFieldItem) {
                ((TextFieldItem) item).setEditorVisible(shown && i == contentTop);
            }
            if (!shown) {
                continue;
            }
            g.setClip(0, top, screenWidth, bottom - top);
            g.clipRect(0, y, screenWidth, item.getHeight());
            item.paint(g, 0, y);
        }
        g.setClip(0, top, screenWidth, bottom - top);
        paintEditor(g);
        if (bordered) {
            g.setColor(colors[11]);
            g.drawLine(0, top, screenWidth, top);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (panel != null) {
            panel.paintItems(g);
            g.setClip(0, 0, screenWidth, screenHeight);
        }
        paintHeader(g);
        paintScrollbar(g);
    }

    /** The focused editor has no native layer here: its text and caret are painted in its box. */
    private void paintEditor(Graphics g) {
        TextEditor editor = getFocusedEditor();
        if (editor == null) {
            return;
        }
        int x = editor.getPositionX();
        int y = editor.getPositionY();
        String text = editor.getContent();
        // Password fields (type 3) show one '*' per character, as the field does when it paints itself.
        if ((editor.getConstraints() & TextField.PASSWORD) != 0 || getCurrent().getType() == 3) {
            StringBuffer stars = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                stars.append('*');
            }
            text = stars.toString();
        }
        Font font = editor.getFont();
        g.clipRect(x, y, editor.getWidth(), editor.getHeight());
        g.setFont(font);
        g.setColor(editor.getForegroundColor() & 0xFFFFFF);
        int caretX = font.substringWidth(text, 0, editor.getCaretPosition());
        // Text wider than the box scrolls so that the caret stays in view.
        int shift = caretX > editor.getWidth() - 2 ? caretX - editor.getWidth() + 2 : 0;
        g.drawString(text, x + 1 - shift, y, Graphics.TOP | Graphics.LEFT);
        if (System.currentTimeMillis() / 500 % 2 == 0) {
            g.drawLine(x + 1 + caretX - shift, y, x + 1 + caretX - shift, y + font.getHeight());
        }
        enabled = true;
    }
}
