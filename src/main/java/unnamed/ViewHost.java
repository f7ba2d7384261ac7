/*
 * Contract for resetting, getting the current Screen and opening a named view.
 */
package unnamed;

public abstract interface ViewHost
{
  public abstract void reset();

  public abstract Screen getItem();

  public abstract void open(String name, int index, int flags, boolean show);
}
