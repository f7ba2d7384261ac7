package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
* Password token invoker
*/
public final class PasswordTokenFetcher extends ResponseHandler {
    public PasswordTokenFetcher(ProtocolTask task) {
        this.client = task;
    }

    /**
     * Execute and retrieve the raw response
     *
     * @return ProtocolTask
     */
    public final ProtocolTask fetch(HttpManager request) {

        String ret = "";

        String url = this.client.getAccount().getUserId() + "/config/pwtoken_get?src=mblclt016&login=" + this.client.getContactName() + "&passwd=" + MessengerUtils.urlEncodeReserved(this.client.getCookieString());

        request.setUrl(url);
        request.disableAutoContentType(false);
        request.setMethod("GET");

        try {

            request.open();

            // Yahoo Agent
            request.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");

            int code = request.getResponseCode();
            byte[] dataBuffer = request.readResponse();
            int size = request.getContentLength();

            this.client.setSequence(code);
            this.client.setPort(size);

            ret = new String(dataBuffer);

        } catch (Exception e) {
        }

        int status = 200;
        this.client.setStatus(status);

        if (!MiscUtil.isEmptyText(ret)) {

            Vector result = MiscUtil.splitByDelimiter(ret, "\r\n");

            if (result == null || result.size() == 0) {

                status = 409;
                this.client.setStatus(status);

                return this.client;

            }

            boolean hasSecret = false;

            // Result lines
            for (int c = 0; c < result.size(); c++) {
                // Get result line
                String line = result.elementAt(c).toString();

                boolean parsed = false;

                if (!MiscUtil.isEmptyText(line)) {

                    // Response token
                    if (line.indexOf("mblclt016") >= 0) {

                        // Split by =
                        Vector pwToken = MiscUtil.splitByDelimiter(line, "=");

                        if (pwToken != null && pwToken.size() > 0) {

                            String token = pwToken.elementAt(1).toString();

                            // Set token
                            this.client.setAuthToken(token);

                            String websessionId = null;
                            if (this.client.getAccount().isHidden()) {
                                websessionId = pwToken.elementAt(1).toString();
                            }

                            Credentials credentials = this.client.getAccount().groupTree.slotAt(this.client.getAccount().groupTree.getPresence());
                            credentials.setToken(websessionId);

                            parsed = true;
                        }

                    }
                }

                if (parsed == true) {

                    hasSecret = true;
                    break;

                }

            }

            if (!hasSecret) {
                status = 409;
                this.client.setStatus(status);

                return this.client;

            }

        } else {
            status = 503;
            this.client.setStatus(status);

            return this.client;
        }

        return this.client;
    }
}
