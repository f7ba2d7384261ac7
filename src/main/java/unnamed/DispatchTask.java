/*
 * Worker thread that runs one RequestDispatcher routine chosen by its inherited delay: 1 processes
 * replies, 2 processes requests, 3 checks timeouts; other values do nothing.
 */
package unnamed;

public final class DispatchTask extends WorkerThread {

    private final RequestDispatcher owner;

    public DispatchTask(RequestDispatcher owner, int protocolVersion) {
        super(protocolVersion);
        this.owner = owner;
    }

    public final void run() {
        try {
            if (delay == 1) {
                RequestDispatcher.processReplies(owner, this);
            } else if (delay == 2) {
                RequestDispatcher.processRequests(owner, this);
            } else if (delay == 3) {
                owner.checkTimeouts(this);
            }
        } catch (Exception exception) {
            // Exceptions are printed and run ends.
            exception.printStackTrace();
        }
    }

}
