/*
 * Holds one laid-out piece of a display line: its kind, text, style, size and alignment, linked
 * through next to the following piece of the same line, so a renderer can walk a whole line from
 * its first item. The copy constructor copies every field by reference, including the links.
 * isBoxed marks kinds 4 to 8, which ListRenderer fills with a highlight box when they are focused.
 */
package unnamed;

public final class DisplayItem {
    public byte align = (byte) 0;
    public TextStyle style;
    /**
     * -1 means no group; ListRenderer only treats an item as part of the focused group when
     * groupId is not -1.
     */
    public int groupId = -1;
    public int kind;
    public int key;
    public String text;
    public int mode;
    public String prefix;
    public int imageWidth;
    public int height;
    public int width;
    public String hint;
    public DisplayItem next;
    DisplayItem previous;
    public int span;
    public String suffix;

    /**
     * Starts an unlinked item of zero size; key, text and the remaining fields keep Java defaults
     * (0 or null), with align 0 and groupId -1 from their initializers.
     */
    public DisplayItem(int i, TextStyle textStyle) {
        this.kind = i;
        this.style = textStyle;
        this.next = null;
        this.previous = null;
        this.width = 0;
        this.height = 0;
        this.span = 0;
    }

    /**
     * Shallow copy: the new item shares next and previous with the source, so it points into the
     * same chain while no neighbour points back to it.
     */
    public DisplayItem(DisplayItem displayItem) {
        this.style = displayItem.style;
        this.kind = displayItem.kind;
        this.key = displayItem.key;
        this.text = displayItem.text;
        this.mode = displayItem.mode;
        this.prefix = displayItem.prefix;
        this.imageWidth = displayItem.imageWidth;
        this.height = displayItem.height;
        this.width = displayItem.width;
        this.hint = displayItem.hint;
        this.next = displayItem.next;
        this.previous = displayItem.previous;
        this.span = displayItem.span;
        this.suffix = displayItem.suffix;
        this.align = displayItem.align;
        this.groupId = displayItem.groupId;
    }

    final boolean isBoxed() {
        switch (this.kind) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                return true;
            default:
                return false;
        }
    }

    public final String toString() {
        return new String(new StringBuffer().append("dataText: [").append(this.text).append("]").toString());
    }
}
