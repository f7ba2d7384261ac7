/*
 * Runs the owning stack's HTTP client close on its own thread, passing the connectionCount
 * captured at construction.
 */
package unnamed;

final class ClearThread extends Thread {
    private final ProtocolStack owner;
    /** The connection that was open when the close was asked for. */
    private final int connection;

    private ClearThread(ProtocolStack protocolStack, byte unused) {
        this.owner = protocolStack;
        // Read here, not in run, so later changes before the thread starts don't alter the value
        // passed to close.
        this.connection = ProtocolStack.getHttpClient(protocolStack).connectionCount;
    }

    public final void run() {
        // 1 equals Thread.MIN_PRIORITY.
        this.setPriority(1);
        ProtocolStack.getHttpClient(this.owner).close(this.connection);
    }

    ClearThread(ProtocolStack protocolStack) {
        this(protocolStack, (byte) 0);
    }
}
