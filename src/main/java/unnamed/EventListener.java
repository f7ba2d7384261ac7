/*
 * Callback that receives an event's type, recipient, sender, info and timestamp.
 */
package unnamed;

public abstract interface EventListener {
	public abstract void onEvent (int type, String recipient, String sender, String info, long timestamp);
}
