/*
 * Interface for a list-like widget that callers set up with init, then read and set the selection.
 */
package unnamed;

public interface Control {
    void init(String value, int y, int width, int totalItems, final Notifier notifier);

    void reset();
    boolean isActive();

    int getSelection();
    void setSelection(int index);
    void refresh();
    
    String getTitle();
    String getSubtitle();
}
