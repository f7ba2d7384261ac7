/*
 * Posts a one-user ignore list as JSON to an ignorelist endpoint. The user is added when the task
 * is accepted and deleted otherwise. execute checks the account values it sends, fills the builder
 * and counts, and serializes getResponse as the request body. It then passes any non-blank JSON
 * reply to onResponse. The Cookie header is the account value that CookieLoginRequest stores
 * through setFirstName.
 */
package unnamed;

import java.io.OutputStream;

public final class IgnoreListRequest extends ResponseHandler
{

    public IgnoreListRequest(ProtocolTask task)
    {
        client = task;
        loader = new IgnoreListBuilder();
    }

    public final ProtocolTask execute(HttpManager request) throws FileSelectException, ParseException 
    {
        // Before any request is made, a missing getLastName value fails with code 110 and a
        // missing decodeRaw value fails with code 111.
        if(client.getAccount().getLastName() == null)
            throw new FileSelectException(110, "No crumb given");
        if(client.getAccount().decodeRaw() == null)
            throw new FileSelectException(111, "No session ID given");
        String url = (new StringBuffer()).append(scheme()).append(client.getAccount().getPhone()).append("/v1/ignorelist").append("?c=").append(ResponseHandler.urlEncode(client.getAccount().getLastName())).append("&sid=").append(ResponseHandler.urlEncode(client.getAccount().decodeRaw())).toString();
        // An unblock (BlockEntity's granted false) takes the user off the list, as a buddy
        // request's refusal does in BuddyRequestCommand.
        if (!client.isAccepted()) {
            url += "&_method=delete";
        }
        UserRef items[] = { new UserRef() };
        items[0].setUserId(client.getContactName());
        loader.setItems(items);
        // count and total are both 1, matching the single item.
        listSize = new Integer(items.length);
        listTotal = new Integer(items.length);
        // The body is built before the request opens, so getResponse sees the item and the counts
        // set just above.
        String body = getResponse().toString();
        try
        {
            request.setUrl(url);
            request.open();
            request.setMethod("POST");
            request.setHeader("Cookie", client.getAccount().getFirstName().trim());
            if(body != null)
            {
                request.setHeader("Content-Type", "application/json;charset=utf-8");
                byte bodyData[] = body.getBytes("UTF-8");
                // Content-Length counts UTF-8 bytes, not characters; one "é" adds 2.
                request.setHeader("Content-Length", (new StringBuffer()).append("").append(bodyData.length).toString());
                OutputStream output = request.openOutputStream();
                output.write(bodyData);
            }
            byte data[] = request.readResponse();
            String response = new String(data);
            // the reply's status, as the other handlers read it (an error object or errCode)
            if (!MiscUtil.isNullOrEmpty(response.trim())) {
                onResponse(new JsonObject(response));
            }
        }
        catch(Exception _e) { }
        // Any failure is swallowed, and the task is returned as it stands.
        return client;
    }

    /**
     * Before execute sets them, count and total are null in this object.
     */
    public final JsonObject getResponse()  throws ParseException
    {
        JsonObject response = new JsonObject();
        response.put("ignoredUsers", loader.buildIgnoreList());
        response.put("start", null);
        response.put("count", listSize);
        response.put("total", listTotal);
        return response;
    }

    private IgnoreListBuilder loader;
    private Integer listSize;
    private Integer listTotal;
}
