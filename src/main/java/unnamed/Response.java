package unnamed;

import java.util.Hashtable;

public final class Response {

    public Node[] items;
    public ActionListener owner;
    public Object payload;
    public String uri;
    public Callback parser;
    public int retryCount = 0;
    public short requestType = 0;
    public String requestName = "";
    public short requestFlags = 0;
    public short statusCode = 0;
    public int timeoutMs = 0;
    private short defaultOkCode = HttpConnectionManager.okCode;
    private short defaultErrorCode = HttpConnectionManager.errorCode;
    public boolean hasStatus;
    public Hashtable headers;
    public String errorText;
    public int priority = 0;
    public int attempts = 0;
    public boolean complete = false;
    public boolean cancelled = false;
    public String contentType;

    public Response(Node[] items, ActionListener owner, Object payload, String uri, Callback parser) {
        this.parser = parser;
        this.items = items;
        this.owner = owner;
        this.payload = payload;
        this.uri = uri;
    }

    public Response(Node[] items, ActionListener owner, Object payload, String uri) {
        parser = null;
        this.items = items;
        this.owner = owner;
        this.payload = payload;
        this.uri = uri;
    }

    public final void setRequestInfo(String name, short type, short statusFlags, short statusOk, short statusErr, String errorText) {
        requestName = name;
        requestType = type;
        statusCode = statusFlags;
        requestFlags = statusOk;
        defaultOkCode = statusOk;
        defaultErrorCode = statusErr;
        this.errorText = errorText;
        hasStatus = true;
    }

    public final void putHeader(String key, String value) {
        if (value != null && value.length() != 0) {
            if (headers == null) {
                headers = new Hashtable();
            }
            headers.remove(key);
            headers.put(key, value);
        }
    }

    public final short getStatusCode(boolean ok) {
        if (!hasStatus) {
            return statusCode;
        }
        return ok ? defaultOkCode : defaultErrorCode;
    }
}
