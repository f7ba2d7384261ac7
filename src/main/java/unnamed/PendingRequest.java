/*
 * Records one request in flight: the listener that gets events, the listener that gets completion,
 * the caller's token and an id string, with a creation time for expiry.
 */
package unnamed;

public final class PendingRequest {
    public Callback listener;
    public ActionListener errorListener;
    public Object token;
    public final String requestId;
    /**
     * Set at construction. ResponseCache.evictExpired compares it with a 45-second window.
     */
    public long timestamp = System.currentTimeMillis();

    public PendingRequest(String requestId, int version, Object token, ActionListener errorListener, Callback listener) {
        this.requestId = requestId;
        this.token = token;
        this.errorListener = errorListener;
        this.listener = listener;
    }
}
