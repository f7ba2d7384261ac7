/*
 * Callback that receives a typed result with a timestamp, a named total and processed data.
 */
package unnamed;

public interface ResultListener {
	public void onResult(int type, String timestamp, NamedItem total, Object processed);
}
