package unnamed;

import java.io.OutputStream;

/**
 * Sets the own presence of a Yahoo account: the last step of the sign-in (285, message type 12)
 * puts the presence state and the status text the account signs in with.
 */
public final class StatusUpdateRequest extends ResponseHandler {
    /** The server's presence state: 0 available, 2 busy, 999 away, -1 invisible. */
    private Integer resultCode = new Integer(0);
    private String lastMessage;

    public StatusUpdateRequest(ProtocolTask client) {
        this.client = client;
    }

    public final void setResultCode(Integer state) {
        this.resultCode = state;
    }

    public final void setLastMessage(String message) {
        this.lastMessage = message;
    }

    /**
     * Crumb and session ID must be present, otherwise codes 110 or 111 are thrown. An empty reply
     * sets status 200 when the server answered 200 or 201.
     */
    public final ProtocolTask execute(HttpManager http) throws FileSelectException, ParseException {
        Account account = client.getAccount();
        if (account.getLastName() == null) {
            throw new FileSelectException(110, "No crumb given");
        }
        if (account.decodeRaw() == null) {
            throw new FileSelectException(111, "No session ID given");
        }
        String url = scheme() + account.getPhone() + "/v1/presence?_method=put&c="
                + urlEncode(account.getLastName()) + "&sid=" + urlEncode(account.decodeRaw());
        String body = getResponse().toString();
        String line = "";
        int code = -1;
        try {
            http.setUrl(url);
            http.setMethod("POST");
            http.open();
            http.setHeader("Cookie", account.getFirstName().trim());
            http.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
            http.setHeader("Content-Type", "application/json;charset=utf-8");
            byte[] data = body.getBytes("UTF-8");
            http.setHeader("Content-Length", "" + data.length);
            OutputStream out = http.openOutputStream();
            out.write(data);
            line = new String(http.readResponse());
            code = http.getResponseCode();
        } catch (Exception e) {
        }
        if (MiscUtil.isNullOrEmpty(line.trim())) {
            if (code == 200 || code == 201) {
                client.setStatus(200);
            } else {
                client.setStatus(-1000);
            }
        } else {
            onResponse(new JsonObject(line));
        }
        return client;
    }

    /** The request body: presence state and, when set, the status text. */
    public final JsonObject getResponse() throws ParseException {
        JsonObject obj = new JsonObject();
        obj.put("presenceState", resultCode);
        if (lastMessage != null) {
            obj.put("presenceMessage", lastMessage);
        }
        return obj;
    }
}
