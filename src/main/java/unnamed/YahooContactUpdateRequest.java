/*
 * Updates a contact in a group by POSTing a JSON body with _method=put to a URL built from the
 * account, the group name and the contact name. The request carries the c and sid query values and
 * a cookie header. Its checks and response handling match the delete request, except that a blank
 * response with any status other than 200 or 201 sets the status to 0x204.
 */
package unnamed;

import java.io.OutputStream;

public final class YahooContactUpdateRequest extends ResponseHandler
{
    /**
     * Response code of the last execute; keeps its previous value when the request fails before
     * the code is read, and starts at 0.
     */
    private int statusCode;

    public YahooContactUpdateRequest(ProtocolTask client)
    {
        super.client = client;
    }

    public final ProtocolTask execute(HttpManager http) throws FileSelectException, ParseException {
        String line = "";

        if (super.client.getAccount().getLastName() == null)
        {
            throw new FileSelectException(110, "No crumb given");
        }

        if (super.client.getAccount().decodeRaw() == null)
        {
            throw new FileSelectException(111, "No session ID given");
        }

        StringBuffer url = new StringBuffer();
        url.append(scheme()).append(super.client.getAccount().getPhone()).append("/v1/group");
        url.append("/").append(urlEncode(super.client.getGroupName())).append("/contact");
        url.append("/yahoo");
        url.append("/").append(super.client.getContactName());
        url.append("?").append("_method=put");
        url.append("&c=").append(urlEncode(super.client.getAccount().getLastName()));
        url.append("&sid=").append(urlEncode(super.client.getAccount().decodeRaw()));

        // The body comes from buildBody and is serialized before the connection opens.
        String requestBuffer = buildBody().toString();

        try
        {
            http.setUrl(url.toString());
            http.setMethod("POST");
            http.open();
            http.setHeader("Cookie", super.client.getAccount().getFirstName().trim());
            http.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");

            if (requestBuffer != null) {
                OutputStream out;
                http.setHeader("Content-Type", "application/json;charset=utf-8");
                // Length is counted in UTF-8 bytes rather than characters, so multi-byte
                // characters are sized correctly.
                byte[] data = requestBuffer.getBytes("UTF-8");
                http.setHeader("Content-Length", "" + data.length);


                out = http.openOutputStream();
                out.write(data);
            }

            line = new String(http.readResponse());
            // Any failure above is swallowed, leaving line empty, so the status branch below
            // decides the outcome.
            statusCode = http.getResponseCode();
        } catch (Exception e) {}

        if (MiscUtil.isNullOrEmpty(line.trim())) {
            if (statusCode == 200 || statusCode == 201) {
                super.client.setStatus(200);
            } else {
                super.client.setStatus(0x204);
            }
        } else {
            onResponse(new JsonObject(line));
        }

        return super.client;
    }

    public final JsonObject buildBody()
    {
        // Returns a new, empty JsonObject on each call.
        JsonObject obj = new JsonObject();

        return obj;
    }
}
