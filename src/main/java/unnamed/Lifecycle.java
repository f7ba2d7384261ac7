/*
 * Declares onStart and onStop callbacks for an implementing component.
 */
package unnamed;

public interface Lifecycle {
	void onStart();

	void onStop();
}
