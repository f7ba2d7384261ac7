package unnamed;

/**
 * A status change of a signed-in Yahoo account (1052): the new own status and, when the update
 * carries one, the status text, put as the account's presence.
 */
public final class ReplyRequest extends ResponseHandler {
    public ReplyRequest(ProtocolTask client) {
        this.client = client;
    }

    /** Own status 9 available, 10 away, 11 busy, 12 invisible as the server's presence state. */
    public final ProtocolTask execute(HttpManager http) throws FileSelectException, ParseException {
        StatusUpdateRequest update = new StatusUpdateRequest(client);
        int state;
        switch (client.getNewStatus()) {
            case 10: state = 999; break;
            case 11: state = 2; break;
            case 12: state = -1; break;
            default: state = 0; break;
        }
        update.setResultCode(new Integer(state));
        if (client.hasText) {
            update.setLastMessage(client.message);
        }
        return update.execute(http);
    }
}
