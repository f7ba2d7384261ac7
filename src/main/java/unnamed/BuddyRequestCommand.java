package unnamed;

import java.io.OutputStream;

public final class BuddyRequestCommand extends ResponseHandler {
	public BuddyRequestCommand(ProtocolTask task) {
		this.client = task;
	}

	public final ProtocolTask execute(HttpManager request)
			throws FileSelectException, ParseException {
		String ret = "";

		if (this.client.getAccount().getLastName() == null) {
			throw new FileSelectException(110, "No crumb given");
		}

		if (this.client.getAccount().decodeRaw() == null) {
			throw new FileSelectException(111, "No session ID given");
		}

		String urlString = scheme()
				+ this.client.getAccount().getPhone()
				+ "/v1/buddyrequest"
				+ "/yahoo"
				+ "/"
				+ this.client.getStatusText()
				+ "?c="
				+ urlEncode(this.client.getAccount().getLastName())
				+ "&sid="
				+ urlEncode(this.client
						.getAccount().decodeRaw());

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
					.getFirstName().trim());
			request.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");

			if (body != null) {

				request.setHeader("Content-Type","application/json;charset=utf-8");

				byte[] data = body.getBytes("UTF-8");
				request.setHeader("Content-Length", "" + data.length);

				OutputStream out = request
						.openOutputStream();
				out.write(data);
			}

			byte[] dataBuffer = request.readResponse();
			ret = new String(dataBuffer);

		} catch (Exception e) {
		}

		if (!MiscUtil.isNullOrEmpty(ret.trim())) {
			JsonObject response = new JsonObject(ret);
			onResponse(response);
		}

		return this.client;
	}

	public final JsonObject getResponse() {

		JsonObject response = new JsonObject();

		return response;

	}

}
