/*
 * Callback contract combining resource and response handling with timeout and choice events.
 */
package unnamed;

public interface EventHandler
extends ResourceSource,
ResponseHandler {
    public void onTimeout();

    public void onChoice(String label, int value, int requestCode, boolean confirmed);
}
