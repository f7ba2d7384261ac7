/*
 * Option entry: setLocalUser lists its title, and open() passes its key and type to
 * ServiceHandler.
 */
package unnamed;

public final class MediaItem
{
    public String title;
    public int type;
    public int key;
}
