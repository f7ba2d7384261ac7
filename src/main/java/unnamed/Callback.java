package unnamed;

/**
 * Receives the previous and current item on a change, and filters items through accept.
 */
public interface Callback {
    void handleChange(DisplayItem previous, DisplayItem current);

    boolean accept(DisplayItem item);
}
