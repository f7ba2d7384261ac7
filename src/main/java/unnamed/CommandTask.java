/*
 * Worker thread that, when its inherited delay equals ImSessionManager's protocol version, drains
 * the owner's queue, or when it equals the max retry count, flushes pending work; exceptions are
 * printed.
 */
package unnamed;

public final class CommandTask extends WorkerThread {

    private final ImSessionManager owner;

    public CommandTask(ImSessionManager owner, int protocolVersion) {
        super(protocolVersion);
        this.owner = owner;
    }

    public final void run() {
        try {
            if (delay == ImSessionManager.getProtocolVersion()) {
                owner.drainQueue(this);
            } else if (delay == ImSessionManager.getMaxRetries()) {
                owner.flushPending();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
}
