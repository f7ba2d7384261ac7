package unnamed;

public final class NullMessageHandler extends ProtocolTask {
    public NullMessageHandler(int i, int i2, Account list) {
        super(i, i2, list);
    }

    protected final void readBody() {
    }

    protected final void readAck() {
    }

    protected final void readMeta() {
    }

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

    protected final void handleResponse(Object obj) {
    }

    protected final void handleResult(Object obj) {
    }

    protected final void handleAck(Object obj) {
    }

    protected final void handleNotice(Object obj) {
    }

    protected final void handleRequest(Object obj) {
    }

    protected final void handleChange(Object obj) {
    }

    protected final void handleIncoming(Object obj) {
    }

    protected final void handleUpdate(Object obj) {
    }

    protected final void handleEvent(Object obj) {
    }

    protected final boolean isAcceptable(Object obj) {
        return false;
    }

    protected final void handleRetry(Object obj) {
    }

    protected final void handleTimeout(Object obj) {
    }
}
