/*
 * Plain holder pairing a RemoteRequest with its ScreenHost and id; flags, timestamp and count
 * start at zero, and isWVScreen is not stored.
 */
package unnamed;

public final class ScreenState {

    public RemoteRequest screen;
    public ScreenHost latch;
    public short flags = 0;
    public long timestamp = 0;
    public int screenId;
    public int count = 0;

    public ScreenState(RemoteRequest screen, ScreenHost latch, int screenId, boolean isWVScreen) {
        this.screen = screen;
        this.latch = latch;
        this.screenId = screenId;
    }
}
