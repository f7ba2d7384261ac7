/*
 * Posts one chat message as a JSON body to an HTTP endpoint built from the account's fields and
 * the sender id. It then sets the client's status from the reply, or passes a non-empty reply to
 * the inherited onResponse.
 */
package unnamed;

import java.io.OutputStream;

public final class SendMessageRequest extends ResponseHandler {
    public SendMessageRequest(ProtocolTask client) {
        this.client = client;
    }

    public final ProtocolTask sendMessage(HttpManager http) throws FileSelectException, ParseException {
        int response = -1;
        String resp = "";
        // Each required value is checked before anything is sent: getLastName's value becomes the
        // c parameter and decodeRaw's value the sid parameter.
        if (client.getAccount().getLastName() == null) {
            throw new FileSelectException(110, "No crumb given");
        }
        if (client.getAccount().decodeRaw() == null) {
            throw new FileSelectException(111, "No session ID given");
        }
        if (client.getSenderId() == null) {
            throw new FileSelectException(121);
        }
        // The URL is the user id as base, then the message path, the sender id and the two
        // URL-encoded query values.
        String target = client.getAccount().getUserId() + "/v1/message" + "/yahoo" + "/" + client.getSenderId() + "?c=" + urlEncode(client.getAccount().getLastName()) + "&sid=" + urlEncode(client.
                getAccount().decodeRaw());
        String data = getResponse().toString();
        try {
            http.setUrl(target);
            http.setMethod("POST");
            http.open();
            // The Cookie header comes from the account's first-name field, trimmed.
            http.setHeader("Cookie", client.getAccount().getFirstName().trim());
            http.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");

            if (data != null) {
                http.setHeader("Content-Type", "application/json;charset=utf-8");
                // Content-Length counts UTF-8 bytes, not characters.
                byte[] body = data.getBytes("UTF-8");
                http.setHeader("Content-Length", "" + body.length);
                OutputStream secOut = http.openOutputStream();
                secOut.write(body);
            }
            //send request to the server
            byte[] resBuf = http.readResponse();
            resp = new String(resBuf);
            response = http.getResponseCode();
        } catch (Exception ire) {
        }
        // Any failure above leaves resp empty and response at -1, which ends here as status -1000.
        // An empty body with code 200 counts as success; a non-empty body is parsed as JSON.
        if (MiscUtil.isNullOrEmpty(resp.trim())) {
            if (response == 200) {
                client.setStatus(200);
            } else {
                client.setStatus(-1000);
            }

        } else {
            JsonObject json = new JsonObject(resp);
            onResponse(json);
        }
        return client;
    }

    //builds the request body
    public final JsonObject getResponse() throws ParseException {
        JsonObject body = new JsonObject();
        // The message text comes from the client's getFromName.
        body.put("message", client.getFromName());
        return body;
    }
}
