/*
 * Callback that refreshes, builds a scene and receives buddy capability events.
 */
package unnamed;

public interface AppCallback extends MessageListener, Stateful {
    void refreshView();
    Scene createScreen();
    void onEvent(String buddy, int cap_id1, int cap_id2, boolean accepted);
}
