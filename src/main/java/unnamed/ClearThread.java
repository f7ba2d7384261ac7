package unnamed;

/**
 * Closes the protocol stack's HTTP client off the calling thread.
 */
final class ClearThread extends Thread {
    private final ProtocolStack owner;

    private ClearThread(ProtocolStack protocolStack, byte unused) {
        this.owner = protocolStack;
    }

    public final void run() {
        // Runs at the lowest thread priority.
        this.setPriority(1);
        ProtocolStack.getHttpClient(this.owner).close2();
    }

    ClearThread(ProtocolStack protocolStack) {
        this(protocolStack, (byte) 0);
    }
}
