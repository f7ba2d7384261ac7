/*
 * Serves as the base for handlers that turn a JSON reply into a status on the shared ProtocolTask
 * client. processResponse recognises two error shapes, an "error" object with a string code and a
 * numeric "errCode", maps each code to a status, and sets HTTP 200 when neither is present.
 * onResponse delegates to it by default, getResponse returns null unless overridden, and scheme
 * and urlEncode help subclasses build request URLs.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public abstract class ResponseHandler {
    protected ProtocolTask client;

    public JsonObject getResponse() throws ParseException {
        return null;
    }

    public void onResponse(JsonObject response) throws ParseException {
        processResponse(response);
    }

    public final boolean processResponse(JsonObject response) throws ParseException {
        // Only the "error" shape returns false; an "errCode" reply returns true even though it
        // sets a status such as 404 or 500.
        var success = true;

        if (response.has("error")) {
            success = false;

            var error = response.getObject("error");
            // The code is parsed from a string, so a non-numeric value throws
            // NumberFormatException rather than ParseException.
            int code = Integer.parseInt(error.getString("code"));
            error.getString("detail");
            client.errorText = error.getString("description");
            // Codes not listed leave the status unchanged, and -1005 is ignored for tasks of type
            // 1559.
            switch (code) {
                case -1005 -> {
                    if (client.getType() != 1559) {
                        client.setStatus(516);
                    }
                }
                case -1003 -> client.setStatus(HttpConnection.HTTP_UNSUPPORTED_TYPE);
                case -1002, 28, 58 -> client.setStatus(600);
                case 1 -> client.setStatus(-2);
                case 2, 33 -> client.setStatus(549);
                case 3 -> client.setStatus(531);
                case 4 -> client.setStatus(HttpConnection.HTTP_CONFLICT);
            }
        } else if (response.has("errCode")) {
            if (response.has("errCode")) {
                int errCode = response.getInt("errCode");
                // Every errCode sets some status; any unlisted value, for example 7, gives 500.
                switch (errCode) {
                    case 1001 -> client.setStatus(404);
                    case 1002 -> client.setStatus(400);
                    case 1003 -> client.setStatus(403);
                    default -> client.setStatus(500);
                }

            }
            if (response.has("errDetail")) {
                response.getString("errDetail");
            }
        } else {
            client.setStatus(HttpConnection.HTTP_OK);
        }
        return success;
    }

    /**
     * The scheme of the hosts the handlers call: the account's URL setting (config.dat 262 of its
     * network row) names them, e.g. "http://127.0.0.1:18080/yahoo" gives "http://".
     */
    protected final String scheme() {
        String base = client.getAccount().getUserId();
        // If the URL has no "//", indexOf returns -1 and the result is just the first character.
        return base.substring(0, base.indexOf("//") + 2);
    }

    /**
     * Percent-encodes only the listed characters, one char at a time, and copies everything else,
     * non-ASCII included, unchanged; for example "a b/c" becomes "a%20b%2Fc".
     */
    protected static String urlEncode(String url) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);

            switch (c) {
                case ' ' -> {
                    buffer.append("%20");
                }
                case ':' -> {
                    buffer.append("%3A");
                }
                case '/' -> {
                    buffer.append("%2F");
                }
                case '?' -> {
                    buffer.append("%3F");
                }
                case '\\' -> {
                    buffer.append("%5C");
                }
                case '>' -> {
                    buffer.append("%3E");
                }
                case '<' -> {
                    buffer.append("%3C");
                }
                case ';' -> {
                    buffer.append("%3B");
                }
                // Because '%' itself is encoded, text that is already encoded is encoded again:
                // "%20" becomes "%2520".
                case '%' -> {
                    buffer.append("%25");
                }
                case ',' -> {
                    buffer.append("%2C");
                }
                case '=' -> {
                    buffer.append("%3D");
                }
                case '#' -> {
                    buffer.append("%23");
                }
                case '+' -> {
                    buffer.append("%2B");
                }
                case '&' -> {
                    buffer.append("%26");
                }
                case '$' -> {
                    buffer.append("%24");
                }
                case '~' -> {
                    buffer.append("%7E");
                }
                default -> {
                    buffer.append(c);
                }
            }
        }

        return buffer.toString();
    }
}
