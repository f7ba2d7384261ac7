/*
 * Fetches a user ignore list over HTTP and stores the collected values on the protocol task.
 * fetchIgnoreList checks that the account holds both request tokens, builds a GET URL, sends the
 * account cookie and passes any non-empty body, parsed as JSON, to onResponse. onResponse flattens
 * the string values of every entry under ignoredUsers into one Vector and gives it to the task
 * only when it is non-empty.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

final public class IgnoreListFetcher extends ResponseHandler
{

	public IgnoreListFetcher(ProtocolTask protocolTask)
	{
		client = protocolTask;
	}

	public final ProtocolTask fetchIgnoreList(HttpManager httpManager) throws FileSelectException,
			ParseException
	{
		String response = "";
		// Both tokens are checked before any network call, so a missing one fails with code 110 or
		// 111 rather than sending an incomplete request.
		if (client.getAccount().getLastName() == null) { throw new FileSelectException(110, "No crumb given"); }
		if (client.getAccount().decodeRaw() == null) { throw new FileSelectException(111, "No session ID given"); }
		String pairRequest = scheme() + client.getAccount().getPhone() + "/v1/ignorelist" + "?c=" + urlEncode(client.getAccount().getLastName()) + "&sid=" + urlEncode(client.getAccount().decodeRaw());

		try
		{
			httpManager.setUrl(pairRequest);
			httpManager.setMethod("GET");
			httpManager.open();
			httpManager.setHeader("Cookie", client.getAccount().getFirstName().trim());
			// Any failure in this block leaves response empty, so nothing is parsed and the task
			// is returned unchanged.
			response = new String(httpManager.readResponse());
		}
		catch (Exception e)
		{
		}

		if (!MiscUtil.isNullOrEmpty(response)) onResponse(new JsonObject(response));
		return client;
	}

	@Override
	public final void onResponse(JsonObject data) throws ParseException
	{
		// When processResponse returns false, nothing is stored.
		if (processResponse(data) == false) { return; }

		try
		{
			String strTotal = data.getString("total");
			int total = Integer.parseInt(strTotal);
			// A total of zero or less ends processing; a non-numeric total throws inside the try
			// and is swallowed, which also leaves the task untouched.
			if (total <= 0) { return; }

			Vector result = new Vector(total);
			JsonObject ignoredUsers = data.getObject("ignoredUsers");

			for (Enumeration i = ignoredUsers.keys(); i.hasMoreElements();)
			{
				JsonObject ignoredUser = ignoredUsers.getObject((String) i.nextElement());

				for (Enumeration j = ignoredUser.keys(); j.hasMoreElements();)
				{
					String key = (String) j.nextElement();
					result.addElement(ignoredUser.getString(key));
				}
			}

			if (!result.isEmpty()) client.setItems(result);
		}
		catch (Exception e)
		{
		}
	}
}
