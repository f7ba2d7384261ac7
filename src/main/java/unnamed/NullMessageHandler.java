/*
 * A ProtocolTask whose read and handle hooks all do nothing, so running it parses no message parts
 * and reacts to no records, and isAcceptable always returns false. Only the constructor, which
 * passes its arguments to ProtocolTask, and getFromName carry behaviour.
 */
package unnamed;

public final class NullMessageHandler extends ProtocolTask {
    public NullMessageHandler(int type, int mode, Account account) {
        super(type, mode, account);
    }

    protected final void readBody() {
    }

    protected final void readAck() {
    }

    protected final void readMeta() {
    }

    /**
     * Builds the name from the rawName bytes with the platform default charset; if that throws, as
     * it does when rawName is null, the stored fromName is returned instead.
     */
    public final String getFromName() {
        try {
            return new String(this.rawName);
        } catch (Exception e) {
            return this.fromName;
        }
    }

    protected final void readPayload() {
    }

    protected final void readStatus() {
    }

    protected final void readList() {
    }

    protected final void readProfile() {
    }

    protected final void readFlags() {
    }

    protected final void readTitle() {
    }

    protected final void finish() {
    }

    protected final void readAddress() {
    }

    protected final void readMessageText() {
    }

    protected final void readSignal() {
    }

    protected final void readRecord() {
    }

    protected final void readEnd() {
    }

    protected final void readError() {
    }

    protected final void handleResponse(Object records) {
    }

    protected final void handleResult(Object records) {
    }

    protected final void handleAck(Object records) {
    }

    protected final void handleNotice(Object records) {
    }

    protected final void handleRequest(Object records) {
    }

    protected final void handleChange(Object records) {
    }

    protected final void handleIncoming(Object records) {
    }

    protected final void handleUpdate(Object records) {
    }

    protected final void handleEvent(Object records) {
    }

    /**
     * Returning false rejects every record set passed in.
     */
    protected final boolean isAcceptable(Object records) {
        return false;
    }

    protected final void handleRetry(Object records) {
    }

    protected final void handleTimeout(Object records) {
    }
}
