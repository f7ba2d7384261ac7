package unnamed;

import java.io.IOException;

/**
 * Fetches the session for the client's account and stores the crumb it returns.
 */
public final class SessionLogin extends ResponseHandler {
    public SessionLogin(ProtocolTask client) {
        this.client = client;
    }

    /**
     * Sends an authenticated GET with the account cookie. I/O failures are swallowed, so they show
     * up as an empty response with status 503.
     */
    public final ProtocolTask fetchSession(HttpManager request) throws ParseException {
        String responseStr = "";
        StringBuffer url = (new StringBuffer()).append(client.getAccount().getUserId());
        request.setUrl(url.append("/v1/session").append("?").toString());

        try {
            request.setMethod("GET");
            request.open();
            request.setHeader("Cookie", client.getAccount().getFirstName());
            request.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
            responseStr = new String(request.readResponse());
            request.getResponseCode();
        } catch (Exception e) {
        }

        client.setStatus(200);
        if (MiscUtil.isNullOrEmpty(responseStr.trim())) {
            client.setStatus(503);
        } else {
            onResponse(new JsonObject(responseStr));
        }

        return client;
    }

    public final void onResponse(JsonObject response) throws ParseException {
        // The crumb is stored only when processResponse accepts the response and a crumb is
        // present.
        if (!this.processResponse(response)) {
            return;
        }
        String crumb = response.getString("crumb");
        if (crumb != null) {
            client.getAccount().setLastName(crumb);
        }
        // The session id and the host of the later calls come from the same reply.
        if (response.has("sessionId")) {
            byte[] sessionId = response.getString("sessionId").getBytes();
            client.getAccount().setRawWithLength(sessionId, sessionId.length);
        }
        if (response.has("server")) {
            client.getAccount().setPhone(response.getString("server"));
        }
    }
}
