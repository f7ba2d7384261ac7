/*
 * Ends the account's server session with a POST carrying _method=delete, the URL-encoded last-name
 * field as c and the URL-encoded decodeRaw value as sid. Missing values throw FileSelectException
 * with codes 110 and 111 before any request is made. Once the request is built, any network
 * exception is swallowed and the task still gets status 200. The response code is stored as its
 * sequence and the content length as its port.
 */
package unnamed;

public final class SessionDeleteHandler extends ResponseHandler
{

    public SessionDeleteHandler(ProtocolTask pc)
    {
        super.client = pc;
    }

    public final ProtocolTask logout(HttpManager mgr)
        throws FileSelectException
    {
        if(((ProtocolTask)super.client).getAccount().getLastName() == null)
        {
            throw new FileSelectException(110, "No crumb given");
        }
        if(((ProtocolTask)super.client).getAccount().decodeRaw() == null)
        {
            throw new FileSelectException(111, "No session ID given");
        }
        String s = (new StringBuffer()).append(scheme()).append(((ProtocolTask)super.client).getAccount().getPhone()).append("/v1/session").append("?").append("_method=delete").append("&c=").append(ResponseHandler.urlEncode(((ProtocolTask)super.client).getAccount().getLastName())).append("&sid=").append(ResponseHandler.urlEncode(((ProtocolTask)super.client).getAccount().decodeRaw())).toString();
        try
        {
            mgr.setUrl(s);
            mgr.open();
            mgr.setMethod("POST");
            mgr.setHeader("Cookie", ((ProtocolTask)super.client).getAccount().getFirstName());
            mgr.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
            int i = mgr.getResponseCode();
            byte abyte0[] = mgr.readResponse();
            int j = mgr.getContentLength();
            super.client.setSequence(i);
            super.client.setPort(j);
            new String(abyte0);
        }
        catch(Exception exception1) { }
        super.client.setStatus(200);
        return super.client;
    }
}
