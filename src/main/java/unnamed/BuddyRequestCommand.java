package unnamed;

import java.io.OutputStream;

public final class BuddyRequestCommand extends ServiceClient {
	public BuddyRequestCommand(ProtocolTask task) {
		this.client = task;
	}

	public final ProtocolTask execute(HttpRequest request)
			throws ServiceException, ParseException {
		String ret = "";

		if (this.client.getAccount().getCrumb() == null) {
			throw new ServiceException(110, "No crumb given");
		}

		if (this.client.getAccount().getSessionId() == null) {
			throw new ServiceException(111, "No session ID given");
		}

		String urlString = "https://"
				+ this.client.getAccount().getHost()
				+ "/v1/buddyrequest"
				+ "/yahoo"
				+ "/"
				+ this.client.getStatusText()
				+ "?c="
				+ urlEncode(this.client.getAccount().getCrumb())
				+ "&sid="
				+ urlEncode(this.client
						.getAccount().getSessionId());

		if (!this.client.isNotify()) {
			urlString += "&_method=delete";
		}

		String body = getResponse().toString();

		try {
			request.setUrl(urlString);
			request.setMethod("POST");
			request.open();

			// Authorization
			request.setHeader("Cookie", this.client.getAccount()
					.getCookie().trim());
			request.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");

			if (body != null) {

				request.setHeader("Content-Type","application/json;charset=utf-8");

				int length = body.length();
				request.setHeader("Content-Length", "" + length);

				OutputStream out = request
						.openOutputStream2();
				out.write(body.getBytes());
			}

			byte[] dataBuffer = request.readResponse();
			ret = new String(dataBuffer);

		} catch (Exception e) {
		}

		if (!TextUtils.isEmpty(ret.trim())) {
			ResponseData response = new ResponseData(ret);
			onResponse(response);
		}

		return this.client;
	}

	public final ResponseData getResponse() {

		ResponseData response = new ResponseData();

		return response;

	}

}
