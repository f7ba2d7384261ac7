/*
 * Predicate that accepts or rejects a single int.
 */
package unnamed;

public interface IntChecker {
	public abstract boolean check(int i);
}
