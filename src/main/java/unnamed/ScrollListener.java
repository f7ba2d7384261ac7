/*
 * Callback given a MessageHistory with its total and visible counts.
 */
package unnamed;

public interface ScrollListener {
  void onChange(MessageHistory h, int total, int visible);
}
