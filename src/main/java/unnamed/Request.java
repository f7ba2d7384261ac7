/*
 * Mutable record for one outgoing request: encoded parts, the listener for its result, a payload
 * and a transaction id, plus status fields filled in later through setStatus. The constructor
 * zeroes the counters and status codes, sets message to an empty string and leaves response null;
 * url, headers and reason stay null until assigned.
 */
package unnamed;

import java.util.Hashtable;

public final class Request {

    public PacketEncoder[] parts;
    public ResultListener handler;
    public ParsedDocument response;
    public Object payload;
    public Hashtable headers;
    public String url;
    public String transactionId;
    public long startTime;
    public int retries;
    public short statusCode;
    public short errorCode;
    public String message;
    public short flags;
    public String reason;

    public Request(PacketEncoder[] parts, ResultListener handler, Object payload, String transactionId) {
        this.startTime = 0L;
        this.retries = 0;
        this.statusCode = 0;
        this.errorCode = 0;
        this.message = "";
        this.flags = 0;
        this.response = null;
        this.parts = parts;
        this.handler = handler;
        this.payload = payload;
        this.transactionId = transactionId;
    }

    public final void setStatus(String url, short statusCode, short flags, short errorCode,
                                short code, String reason) {
        this.url = url;
        this.statusCode = statusCode;
        this.flags = flags;
        this.errorCode = errorCode;
        this.reason = reason;
    }
}
