/*
 * Fetches the account's presence over HTTP and copies it into the ProtocolTask given to the
 * constructor. fetch first checks that the account has both query values, then builds a GET URL
 * from them and the account's host part, sends it with a cookie header, and either sets a status
 * code or hands the JSON body to onResponse. onResponse maps the presence state and message onto
 * the account and the task. Once the request has started, errors go into the task's status instead
 * of being thrown.
 */
package unnamed;

public final class PresenceFetcher extends ResponseHandler {
    public PresenceFetcher(ProtocolTask protocolTask) {
        this.client = protocolTask;
    }

    /**
     * Only missing parameters throw; codes 110 and 111 tell the getLastName and decodeRaw checks
     * apart.
     */
    public final ProtocolTask fetch(HttpManager httpManager) throws FileSelectException {
        if (this.client.getAccount().getLastName() == null) {
            throw new FileSelectException(110, "No crumb given");
        } else if (this.client.getAccount().decodeRaw() == null) {
            throw new FileSelectException(111, "No session ID given");
        } else {
            // Both query values are URL-encoded, while getPhone is inserted as it is between the
            // scheme and the path.
            String url = new StringBuffer().append(scheme()).append(this.client.getAccount().getPhone()).append("/v1/presence").append("?c=").append(ResponseHandler.urlEncode(this.client.getAccount().getLastName())).append("&sid=").append(ResponseHandler.urlEncode(this.client.getAccount().decodeRaw())).toString();
            try {
                httpManager.setUrl(url);
                httpManager.setMethod("GET");
                httpManager.open();
                httpManager.setHeader("Cookie", this.client.getAccount().getFirstName().trim());
                httpManager.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
                String body = new String(httpManager.readResponse(), "UTF-8").trim();
                int responseCode = httpManager.getResponseCode();
                // An empty body is not an error: status becomes 200 if the server answered 200,
                // otherwise -1000.
                if (MiscUtil.isNullOrEmpty(body.trim())) {
                    if (responseCode == 200) {
                        this.client.setStatus(200);
                    } else {
                        this.client.setStatus(-1000);
                    }
                } else {
                    onResponse(new JsonObject(body));
                }
            } catch (Exception e) {
                this.client.setStatus(-1000);
                return this.client;
            }
            return this.client;
        }
    }

    public final void onResponse(JsonObject jsonObject) throws ParseException {
        // Nothing changes unless processResponse accepts the object.
        if (processResponse(jsonObject)) {
            int i;
            if (jsonObject.has("presenceState")) {
                // Map the server's presence state to the local presence code
                switch (jsonObject.getInt("presenceState")) {
                    // A presenceState of 100 or 999 becomes 10 and 0 becomes 9; any unlisted value
                    // becomes -1, which is still stored on both the account and the task.
                    case -1:
                        i = 12;
                        break;
                    case 0:
                        i = 9;
                        break;
                    case 2:
                        i = 11;
                        break;
                    case 100:
                    case 999:
                        i = 10;
                        break;
                    default:
                        i = -1;
                        break;
                }
                this.client.getAccount().setState((byte) i);
                this.client.setProtocolCode(i);
            }
            if (jsonObject.has("presenceMessage")) {
                this.client.setStatusMessage(jsonObject.getString("presenceMessage"), false);
            }
        }
    }
}
