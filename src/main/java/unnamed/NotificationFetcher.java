/*
 * Polls a notifications endpoint and turns the JSON reply into work queued on the shared
 * ProtocolTask: messages go to offlineMessages, presence changes become Avatars in pending, and
 * authorization requests become tasks in requests. poll builds the URL from the crumb, session id
 * and current sequence, then passes any non-empty body to onResponse. Each item carrying a
 * sequence updates the field used as seq in the next URL and sets the account's sequence one
 * higher. Presence updates are merged per buddy name within one response before queueing.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// JSON-based notification fetcher
public final class NotificationFetcher extends ResponseHandler {
	/**
	 * Sets the seq value used by the next poll.
	 */
	public final void setSequence(int i) {
		sequence = i;
	}

	private int sequence;
	private String message;
	/**
	 * Avatars keyed by buddy name, recreated on each poll so one response queues at most one
	 * Avatar per name.
	 */
	private Hashtable buddies;

	public NotificationFetcher(ProtocolTask task) {
		client = task;
	}

	/**
	 * Missing crumb or session id throws before any request; network errors are swallowed, leaving
	 * the response empty so nothing is parsed, and the task is returned either way.
	 */
	public final ProtocolTask poll(HttpManager request)
	throws FileSelectException, ParseException {
		String response = "";
		int responseCode = -1;
		buddies = new Hashtable();
		if (client.getAccount().getLastName() == null) {
			throw new FileSelectException(110, "No crumb given");
		} else if (client.getAccount().decodeRaw() == null) {
			throw new FileSelectException(111, "No session ID given");
		}
		// The query carries the URL-encoded crumb and session id, the current sequence and a count
		// of 100.
		String url = new StringBuffer().append(scheme()).append(client.getAccount().getPhone()).append("/v1/notifications").append("?c=").append(urlEncode(client.getAccount().getLastName())).append("&sid=").append(urlEncode(client.getAccount().decodeRaw())).append("&seq=").append(sequence).append("&count=100").toString();
		try {
			request.setUrl(url);
			request.setMethod("GET");
			request.open();
			request.setHeader("Cookie", client.getAccount().getFirstName().trim());
			request.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");
			byte[] buffer = request.readResponse();
			// Bytes are decoded with the platform default encoding.
			response = new String(buffer);
			responseCode = request.getResponseCode();
		} catch (Exception e) {}
		if (!MiscUtil.isNullOrEmpty(response.trim())) {
			onResponse(new JsonObject(response));
		}
		return client;
	}

	/**
	 * Returns early when processResponse rejects the reply; one entry may carry several kinds and
	 * each is handled on its own.
	 */
	public final void onResponse(JsonObject response) throws ParseException {
		if (!processResponse(response)) {
			return;
		}
		if (response.has("@pendingMsg")) {
			int pending = Integer.parseInt(response.getString("@pendingMsg"));
		}
		if (response.has("@syncStatus")) {
			int syncStatus = Integer.parseInt(response.getString("@syncStatus"));
		}
		JsonArray responses = response.getArray("responses");
		for (int i = 0; i < responses.length(); i++) {
			JsonObject resp = responses.getJsonObject(i);
			if (resp.has("message")) {
				processMessage(resp.getObject("message"));
			}
			if (resp.has("offlineMessage")) {
				JsonObject offline = resp.getObject("offlineMessage");
				if (offline.has("sequence")) {
					sequence = offline.getInt("sequence");
					// An offline block with sequence 41 leaves the field at 41 and the account at
					// 42.
					client.getAccount().setSequence(sequence+1);
				}
				if (offline.has("messages")) {
					JsonArray messages = offline.getArray("messages");
					for (int j = 0; j < messages.length(); j++) {
						JsonObject msg = messages.getJsonObject(j);
						if (msg.has("message")) {
							processMessage(msg.getObject("message"));
						}
					}
				}
			}
			if (resp.has("sysMsg")) {
				processMessage(resp.getObject("sysMsg"));
			}
			if (resp.has("buddyInfo")) {
				JsonObject info = resp.getObject("buddyInfo");
				if (info.has("sequence")) {
					sequence = info.getInt("sequence");
					client.getAccount().setSequence(sequence+1);
				}
				if (info.has("contact")) {
					JsonArray contacts = info.getArray("contact");
					// Any contact list clears syncPending, even an empty one.
					client.getAccount().syncPending = false;
					for (int j = 0; j < contacts.length(); j++) {
						JsonObject contact = contacts.getJsonObject(j);
						if (!contact.has("sender")) {
							continue;
						}
						String name = contact.getString("sender");
						// Missing fields fall back to status -1 and dnd -1, which map to presence
						// 0, and clientType 7, replaced by 4 only for mobile.
						int status = -1;
						int capabilities = 0;
						String presenceMessage = null;
						int clientType = 7;
						int dndStatus = -1;
						String avatarPref = null;
						String avatarHash = null;
						String network = null;
						String checksum = null;
						if (contact.has("presenceState")) {
							status = contact.getInt("presenceState");
						}
						if (contact.has("clientCapabilities")) {
							capabilities = contact.getInt("clientCapabilities");
						}
						if (contact.has("presenceMessage")) {
							presenceMessage = contact.getString("presenceMessage");
						}
						if (contact.has("clientType")) {
							String type = contact.getString("clientType");
							if (type.equals("mobile")) {
								clientType = 4;
							}
						}
						if (contact.has("customDNDStatus")) {
							dndStatus = contact.getInt("customDNDStatus");
						}
						if (contact.has("avatarPreference")) {
							avatarPref = contact.getString("avatarPreference");
						}
						if (contact.has("avatarHash")) {
							avatarHash = contact.getString("avatarHash");
						}
						if (contact.has("checksum")) {
							checksum = contact.getString("checksum");
						}
						if (contact.has("network")) {
							network = contact.getString("network");
						}
						if (!MiscUtil.isNullOrEmpty(name)) {
							int mappedStatus = mapPresence(status, dndStatus);
							Avatar buddy;
							// An existing entry is removed and put back after updating, so the
							// table holds one Avatar per name.
							if (buddies.containsKey(name)) {
								buddy= (Avatar)buddies.get(name);
								buddies.remove(name);
								buddy.type = mappedStatus;
								buddy.description = name;
							} else {
								buddy = new Avatar(null, name, null, mappedStatus, name);
							}
							// url is reset to empty, then replaced along with caption when a
							// presence message exists.
							buddy.url = "";
							if (presenceMessage != null) {
								buddy.url = presenceMessage;
								buddy.caption = presenceMessage;
							}
							buddy.state = clientType;
							buddies.put(name, buddy);
						}
					}
				}
				if (info.has("network")) {
					String network = info.getString("network");
				}
			}
			if (resp.has("buddyStatus")) {
				JsonObject info = resp.getObject("buddyStatus");
				if (info.has("sequence")) {
					sequence = info.getInt("sequence");
					client.getAccount().setSequence(sequence+1);
				}
				int presenceState = -1;
				int dndState = -1;
				String presenceMessage = null;
				if (info.has("sender")) {
					String sender = info.getString("sender");
					if (info.has("presenceState")) {
						presenceState = info.getInt("presenceState");
					}
					if (info.has("presenceMessage")) {
						presenceMessage = info.getString("presenceMessage");
					}
					if (info.has("customDNDStatus")) {
						dndState = info.getInt("customDNDStatus");
					}
					int presence = mapPresence(presenceState, dndState);
					Avatar buddy;
					if (buddies.containsKey(sender)) {
						buddy = (Avatar)buddies.get(sender);
						buddies.remove(sender);
						buddy.type = presence;
					} else {
						buddy = new Avatar(null, sender, null, presence, sender);
					}
					// Unlike buddyInfo, a missing presence message sets url and caption to null.
					buddy.url = presenceMessage;
					// the list shows the status text /v1/groups gave (caption) before url
					buddy.caption = presenceMessage;
					buddies.put(sender, buddy);
				}
			}
			if (resp.has("logOff")) {
				JsonObject info = resp.getObject("logOff");
				if (info.has("sequence")) {
					sequence = info.getInt("sequence");
					client.getAccount().setSequence(sequence+1);
				}
				if (info.has("buddy")) {
					String buddyName = info.getString("buddy");
					int status = -1;
					if (info.has("status")) {
						status = info.getInt("status");
					}
					// A logOff always sets presence 0 for the buddy.
					Avatar buddy;
					if (buddies.containsKey(buddyName)) {
						buddy = (Avatar)buddies.get(buddyName);
						buddies.remove(buddyName);
						buddy.type = 0;
					} else {
						buddy = new Avatar(null, buddyName, null, 0, buddyName);
					}
					buddies.put(buddyName, buddy);
				}
			}
			if (resp.has("buddyAuthorize")) {
				JsonObject info = resp.getObject("buddyAuthorize");
				if (info.has("sequence")) {
					sequence = info.getInt("sequence");
					client.getAccount().setSequence(sequence+1);
				}
				int status = -1;
				int authState = -1;
				if (info.has("status")) {
					status = info.getInt("status");
				}
				if (info.has("sender")) {
					String sender = info.getString("sender");
					if (info.has("receiver")) {
						String receiver = info.getString("receiver");
					}
					if (info.has("msg")) {
						String msg = info.getString("msg");
					}
					if (info.has("fname")) {
						String fname = info.getString("fname");
					}
					if (info.has("lname")) {
						String lname = info.getString("lname");
					}
					if (info.has("authState")) {
						authState = info.getInt("authState");
					}
					// Any authState other than 1, including a missing -1, queues a
					// NullMessageHandler built with 1049 and 3; state 2 calls setNotify(false,
					// sender), others setContentId(sender).
					if (authState != 1) {
						if (client.requests == null) {
							client.requests = new Vector();
						}
						ProtocolTask room = new NullMessageHandler(1049, 3, client.getAccount());
						if (authState == 2) {
							room.setNotify(false, sender);
						} else {
							room.setContentId(sender);
						}
						client.requests.addElement(room);
					}
				}
			}
		}
		// Avatars are appended to pending in Hashtable key order, which is unspecified.
		if (buddies.size() > 0) {
			for (Enumeration e = buddies.keys(); e.hasMoreElements();) {
				String name = (String)e.nextElement();
				Avatar buddy = (Avatar)buddies.get(name);
				client.pending.addElement(buddy);
			}
		}
	}

	/**
	 * Server state 0 gives 1, 2 gives 9, 1 and 3 to 10 and 999 give 6, others 0; state 99 defers
	 * to dnd, where 0 gives 1, 1 gives 9 and others 0, so 99 with dnd 1 returns 9.
	 */
	private static int mapPresence(int presenceState, int dndState) {
		int presence = 0;
		if (presenceState == 99) {
			if (dndState == 0) {
				presence = 1;
			} else if (dndState == 1) {
				presence = 9;
			}
		} else {
			switch (presenceState) {
				case 0: presence = 1; break;
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10: presence = 6; break;
				case 2: presence = 9; break;
				default: {
					if (presenceState == 999) {
						presence = 6;
					} break;
				}
			}
		}
		return presence;
	}

	/**
	 * Appends a sender and text pair to offlineMessages for every message object, with null for an
	 * absent sender or msg; message is cleared first so an earlier item's text never carries over.
	 */
	private void processMessage(JsonObject resp) throws ParseException {
		String sender = null;
		message = null;
		if (resp.has("sequence")) {
			sequence = resp.getInt("sequence");
			client.getAccount().setSequence(sequence+1);
		}
		if (resp.has("sender")) {
			sender = resp.getString("sender");
		}
		if (resp.has("receiver")) {
			String receiver = resp.getString("receiver");
		}
		if (resp.has("msg")) {
			message = resp.getString("msg");

			// Attempt to correct character encoding
			try {
				message = new String(message.getBytes(), "UTF-8");
			}
			catch (UnsupportedEncodingException e) { }
		}
		if (resp.has("network")) {
			String network = resp.getString("network");
		}
		if (resp.has("timeStamp")) {
			Integer timeStamp = new Integer(resp.getInt("timeStamp"));
		}
		if (resp.has("hash")) {
			String hash = resp.getString("hash");
		}

		if (resp.has("errorCode")) {
			Integer errorCode = new Integer(resp.getInt("errorCode"));
		}
		if (resp.has("status")) {
			int status = resp.getInt("status");
		}
		if (resp.has("msgContext")) {
			String ctx = resp.getString("msgContext");
		}
		if (client.offlineMessages == null) {
			client.offlineMessages = new Vector();
		}
		client.offlineMessages.addElement(new KeyValue(sender, message));
	}
}
