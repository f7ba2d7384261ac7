/*
 * Abstract base for the items a MenuScreen lays out. It holds shared display state (label,
 * visibility, focus, highlight, pressed, size, position, neighbor and list links) plus a timeout
 * deadline, and leaves painting, toggling and size measurement to subclasses. The key, command,
 * select and show hooks do nothing or return false or null here, so subclasses override only those
 * they need. setTimeout marks the item pressed and starts a deadline that getDeadline exposes.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public abstract class FormItem {

    private int flags;
    protected short kind;
    protected String label;
    protected boolean visible;
    protected boolean enabled;
    protected boolean focusable;
    protected short anchor;
    protected short layout;
    protected boolean active;
    protected boolean highlighted;
    protected boolean pressed;
    protected int timeout;
    /**
     * Absolute time in milliseconds when the current timeout ends; -1 until restartTimeout first
     * runs.
     */
    private long deadline;
    protected boolean hidden;
    protected int rowIndex;
    protected boolean enabledFlag;
    protected MenuScreen owner;
    protected FormItem leftNeighbor;
    protected FormItem rightNeighbor;
    protected int width;
    protected int height;
    protected boolean locked;
    protected boolean selectedFlag;
    protected String[] options;
    /**
     * Forward and backward links to other items; both start null in the constructor.
     */
    public FormItem nextItem;
    public FormItem previousItem;
    /**
     * Position set by the owning screen's layout; a child's position is relative to its parent.
     */
    public int posX;
    public int posY;

    public FormItem() {
        flags = 0;
        visible = true;
        enabled = true;
        focusable = true;
        anchor = 0;
        layout = 1;
        active = true;
        highlighted = false;
        pressed = false;
        // Default of 1000 milliseconds, used by restartTimeout unless setTimeout replaces it.
        timeout = 1000;
        deadline = -1L;
        hidden = false;
        rowIndex = 0;
        enabledFlag = true;
        locked = false;
        selectedFlag = false;
        options = null;
        nextItem = null;
        previousItem = null;
    }

    public final short getKind() {
        return kind;
    }

    final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean b) {
        visible = b;
    }

    final boolean isFocusable() {
        return focusable;
    }

    public final void disableFocus(boolean b) {
        focusable = false;
    }

    final short getAnchor() {
        return anchor;
    }

    public final void resetAnchor(short a) {
        anchor = 0;
    }

    public final short getLayout() {
        return layout;
    }

    public final boolean isActive() {
        return active;
    }

    final boolean isHighlighted() {
        return highlighted;
    }

    public final void setHighlighted(boolean flag) {
        highlighted = flag;
    }

    final boolean isPressed() {
        return pressed;
    }

    public final void setPressed(boolean flag) {
        pressed = flag;
    }

    /**
     * Marks the item pressed and restarts the deadline from now; with timeout 500 set at time T,
     * getDeadline returns T + 500.
     */
    public final void setTimeout(int timeout) {
        pressed = true;
        this.timeout = timeout;
        restartTimeout();
    }

    final int getTimeout() {
        return timeout;
    }

    public final long getDeadline() {
        return deadline;
    }

    protected final void restartTimeout() {
        // The timeout is widened to long before adding, so the sum is computed in long arithmetic.
        deadline = System.currentTimeMillis() + (long) timeout;
    }

    final boolean isHidden() {
        return hidden;
    }

    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    /**
     * The base version handles no keys and returns false; subclasses override it to handle keys.
     */
    protected boolean handleKey(int key) {
        return false;
    }

    protected boolean handleSpecialKey(int key) {
        return false;
    }

    protected abstract void paintItem(Graphics g, boolean focused, boolean active);

    protected abstract void toggleItem(boolean on);

    protected abstract int getMinWidth();

    protected abstract int getMinHeight();

    protected abstract int getPreferredHeight();

    /**
     * Null means the item contributes no commands; subclasses override it to supply them.
     */
    protected Command[] getCommands() {
        return null;
    }

    protected Command getDefaultCommand() {
        return null;
    }

    protected boolean handleCommand(Command cmd) {
        return false;
    }

    protected void onSelect(int button) {
    }

    protected void onShow() {
    }

    /**
     * flags is private, so other classes, subclasses included, read and write it only through this
     * pair.
     */
    public final void setFlags(int f) {
        flags = f;
    }

    public final int getFlags() {
        return flags;
    }
}
