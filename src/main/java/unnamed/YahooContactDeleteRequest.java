/*
 * Deletes a contact from a group by sending a POST with _method=delete to a URL built from the
 * account, the task's first name entry and its first attachment entry. A missing c or sid value
 * raises FileSelectException before any network call. A blank response with status 200 or 201 sets
 * the task status to 200, and a non-empty body goes to onResponse as JSON.
 */
package unnamed;

public final class YahooContactDeleteRequest extends ResponseHandler {

    public YahooContactDeleteRequest(ProtocolTask task) {
        client = task;
    }

    
    public final ProtocolTask perform(HttpManager http) throws FileSelectException, ParseException {
        String line = "";
        int code = -1;
        if (client.getAccount().getLastName() == null) {
            throw new FileSelectException(110, "No crumb given");
        }
        if (client.getAccount().decodeRaw() == null) {
            throw new FileSelectException(111, "No session ID given");
        }
        
		StringBuffer url = new StringBuffer();
        url.append(scheme()).append(client.getAccount().getPhone()).append("/v1/group");
        url.append("/").append(urlEncode((String)client.getNames().elementAt(0))).append("/contact");
        url.append("/yahoo");
        url.append("/").append((String) client.getAttachments().elementAt(0));
        url.append("?").append("_method=delete");
        url.append("&c=").append(urlEncode(client.getAccount().getLastName()));
        url.append("&sid=").append(urlEncode(client.getAccount().decodeRaw()));
        try {
            http.setUrl(url.toString());
            http.setMethod("POST");
            http.open();
            
			
            http.setHeader("Cookie", client.getAccount().getFirstName().trim());
            http.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
            // Network or read failures are swallowed, leaving an empty line and code -1, so no
            // status is set and the task returns unchanged.
            line = new String(http.readResponse());
            code = http.getResponseCode();
        }
        catch (Exception e) {
            // Empty catch block
        }
        if (MiscUtil.isNullOrEmpty(line.trim())) {
            if (code == 200 || code == 201) {
                client.setStatus(200);
            }
        } else {
            onResponse(new JsonObject(line));
        }
        return client;
    }
}
