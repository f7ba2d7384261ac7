/*
 * Logs in with the client's auth token over an HTTP GET and pulls out a cookie string. The cookie
 * comes from the body when the body holds both "Y=" and "T=", and otherwise from a Set-Cookie
 * header. A cookie that is found is trimmed and stored through setFirstName, and IgnoreListRequest
 * sends that value as its Cookie header. When no cookie is found, the status is set to 503.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class CookieLoginRequest extends ResponseHandler {
    public CookieLoginRequest(ProtocolTask task) {
        client = task;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public final ProtocolTask execute(HttpManager request) {
        String cookie = "";
        String body = "";
        String resp = null;
        Vector cookieParts;
        // The token is URL-encoded because it goes into the query string.
        request.setUrl((new StringBuffer()).append(client.getAccount().getUserId()).append("/config/pwtoken_login?src=").append("mblclt016").append("&token=").append(ResponseHandler.urlEncode(client.getAuthToken())).toString());
        request.disableAutoContentType(false);
        try {
            request.setMethod("GET");
            request.open();
            request.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
            byte data[] = request.readResponse();
            int responseCode = request.getResponseCode();
            int transId = request.getContentLength();
            // The response code goes to setSequence and the content length goes to setPort; status
            // 200 is set only after a complete read.
            client.setSequence(responseCode);
            client.setPort(transId);
            body = new String(data);
            client.setStatus(200);
        } catch (Exception _e) {
            // body then stays empty, so the header scan below still runs.
            client.setStatus(455);
        }
        if (MiscUtil.isEmptyText(body) || (body.indexOf("Y=") < 0) || (body.indexOf("T=") < 0)) {
            // resp is reset to null on every other header, so after the loop it holds the first
            // Set-Cookie value or null.
            for (int i = 0; (resp = request.getHeaderValueAt(i)) != null; i++) {
                String key = request.getHeaderKeyAt(i);
                if (key.equalsIgnoreCase("Set-Cookie")) {
                    break;
                }
                resp = null;
            }
            if (!MiscUtil.isEmptyText(resp)) {
                cookieParts = MiscUtil.splitByChar(resp, ',');
                if (cookieParts != null && cookieParts.size() >= 2) {
                    String y = null;
                    String t = null;
                    // A later part containing "Y=" or "T=" overwrites an earlier one, and a part
                    // containing both counts as Y.
                    for (int i = 0; i < cookieParts.size(); i++) {
                        String part = (String) cookieParts.elementAt(i);
                        if (part.indexOf("Y=") >= 0) {
                            y = part.trim();
                            continue;
                        }
                        if (part.indexOf("T=") >= 0) {
                            t = part.trim();
                        }
                    }
                    if (y != null && t != null) {
                        cookie = (new StringBuffer()).append(y).append(" ").append(t).toString();
                    } else {
                        cookie = "";
                    }
                }
            }
        } else {
            cookieParts = MiscUtil.splitByDelimiter(body, "\r\n");
            // cookie is still empty at this point, so a one-line body ends with status 503 below.
            if (cookieParts.size() == 1) {
                client.setStatus(455);
            } else if (MiscUtil.isNullOrEmpty(cookie)) {
                // The first line is skipped, and each later line starting with Y or T is appended
                // with a trailing space. For example, the lines "0", "Y=a", "T=b" give "Y=a T=b ".
                for (int i = 1; i < cookieParts.size(); i++) {
                    String entry = cookieParts.elementAt(i).toString();
                    if (entry.startsWith("Y") || entry.startsWith("T")) {
                        cookie = (new StringBuffer()).append(cookie).append(cookieParts.elementAt(i).toString()).append(" ").toString();
                    }
                }
            }
        }
        if (MiscUtil.isNullOrEmpty(cookie)) {
            client.setStatus(503);
            return client;
        } else {
            client.getAccount().setFirstName(cookie.trim());
            return client;
        }
    }
}
