package unnamed;

/**
 * Declares a callback that receives a string key when notified.
 */
public interface Notifier
{
	public void onNotify(final String key);
}
