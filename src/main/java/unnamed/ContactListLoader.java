/*
 * Builds the groups request for the account held in client, sends it, and turns the JSON reply
 * into contact-list entries. fetchGroups checks the two account values used as the c and sid query
 * parameters, issues a GET with cookie and agent headers, and then either records a status or
 * passes the body to onResponse. For each "groups" entry, onResponse calls applyRoster, which
 * resets client.contacts and client.blocked. applyRoster lets parseContact fill those and
 * client.pending, then copies the results into the account's contact list. Most per-item parse
 * errors are swallowed, so one bad contact does not stop the rest.
 */
package unnamed;

import java.util.Vector;

/**
 * Processes the response from the initial contact list load.
 * Session ID and Session crumb should both be set when this
 * handler is called.
 *
 */
public final class ContactListLoader extends ResponseHandler {
    /**
     * Stores the task in the client field inherited from ResponseHandler; every method here reads
     * and writes through it.
     */
    public ContactListLoader(final ProtocolTask loadTask) {
        client = loadTask;
    }

    public final ProtocolTask fetchGroups(final HttpManager httpManager)
            throws FileSelectException, ParseException {
        String response = "";
        int responseCode = -1;

        // Both checks run before any network access: a null getLastName gives code 110 and a null
        // decodeRaw gives code 111.
        if (client.getAccount().getLastName() == null) {
            throw new FileSelectException(110, "No crumb given");
        }
        if (client.getAccount().decodeRaw() == null) {
            throw new FileSelectException(111,
                    "No session ID given");
        }

        StringBuffer buff = new StringBuffer();
        // The result has the form scheme() + phone +
        // "/v1/groups?c=...&sid=...&fields=%2Bpresence&fields=%2Baddressbook", where %2B is the
        // URL encoding of '+'.
        buff.append(scheme());
        buff.append(client.getAccount().getPhone()).append("/v1/groups");

        buff.append("?c=").append(ResponseHandler.urlEncode(client.getAccount().getLastName()));
        buff.append("&sid=").append(ResponseHandler.urlEncode(client.getAccount().decodeRaw()));

        buff.append("&fields=%2Bpresence");
        buff.append("&fields=%2Baddressbook");

        String buddyListURL = buff.toString();

        try {
            // URL and method are set before open, and the headers after it.
            httpManager.setUrl(buddyListURL);
            httpManager.setMethod("GET");
            httpManager.open();
            // A null cookie or any network error ends in the catch below with status 503, as a
            // session that cannot be reached.
            httpManager.setHeader("Cookie", client.getAccount().getFirstName().trim());

            httpManager.setHeader("X-Yahoo-Msgr-User-Agent", "YahooMobileMessenger/1.0 (Hooray; 0.1.3.1) (IMEI; Nokia; N9; MeeGo/1.2)");

            // Bytes are decoded as UTF-8.
            response = new String(httpManager.readResponse(), "UTF-8");
            // Read after the body. If readResponse throws, responseCode stays -1 and response
            // stays "".
            responseCode = httpManager.getResponseCode();
        } catch (final Exception exc) {
            client.setStatus(503);
        }

        // response starts as "", so trim cannot fail on a failed request.
        if (MiscUtil.isNullOrEmpty(response.trim())) {
            // An empty body with 200 or 201 sets status 604. Any other code returns client with
            // its status unchanged (503 after a failure).
            if (responseCode == 200 ||
                    responseCode == 201) {
                client.setStatus(604);
            }
        }
        else {
            // A non-empty body is parsed whatever the response code; a ParseException from
            // onResponse reaches the caller.
            onResponse(new JsonObject(response));
        }

        return client;
    }

    /**
     * Create contact lists for each group in the parsed groups collection.
     *
     * @param group JSON structure with information about
     *        a group of contacts.
     */
    private void applyRoster(final JsonObject group) {
        try {
            final String recipientId = group.getString("name");

            client.recipientId = recipientId;
            if (client.address == null) {
                client.address = recipientId;
            }

            client.contacts = null;
            client.blocked = null;

            client.setMessageType((byte) 1);

            final ContactList2 contactList = client.getAccount().getSession(false);

            contactList.getOrCreateGroup(recipientId);

            // The try wraps the whole loop, so an exception while fetching one entry skips the
            // remaining contacts of this group. Errors inside parseContact are caught there
            // instead.
            if (group.has("contacts")) {
                final JsonArray contacts = group.getArray("contacts");

                try {
                    for (int i = 0; i < contacts.length(); i++) {
                        parseContact(contacts.getJsonObject(i).getObject("contact"));
                    }
                } catch (final Exception exc) {
                }
            }

            final Vector blocked = client.getBlocked();
            final Vector contacts = client.getMembers();
            final String displayName = ProtocolTask.normalizeScreenName(client.getGroupName());

            final String groupName = client.getGroupName();
            // The status is set only when the group name has text; the members are set in every
            // case.
            if (!MiscUtil.isEmptyText(groupName)) {
                contactList.setStatus(displayName, groupName);
            }

            contactList.setMembers(displayName, blocked, contacts);

            Avatar avatar;
            // pending is not reset per group, so avatars gathered for earlier groups are applied
            // again along with this group's.
            for (int i = 0; i < client.pending.size(); i++) {
                avatar = (Avatar) client.pending.elementAt(i);
                contactList.updateEntry(
                    avatar.fileName, avatar.type, avatar.state,
                    false, avatar.title, avatar.url, avatar.getTags(),
                    avatar.caption, avatar.description);
            }
        } catch (Exception exc) {
        }
    }

    /**
     * Parse and create a contact.
     *
     * @param contact JSON structure with information about a contact
     */
    private void parseContact(final JsonObject contact) {
        final String ID = "id";
        try {
            // Each list is created on the first contact of a group and then reused, so blocked and
            // contacts grow in step, one entry per contact.
            final Vector contacts_v = client.contacts = (client.contacts == null ? new Vector() : client.contacts);
            final Vector blocked_v = client.blocked = (client.blocked == null ? new Vector() : client.blocked);

            // Every contact id goes into client.blocked. Nicknames go into client.contacts: an
            // addressbook without a nickname adds "", and a contact with no addressbook adds
            // "" as well.
            blocked_v.addElement(contact.getString(ID));

            if (contact.has("addressbook")) {
                final JsonObject addressBook = contact.getObject("addressbook");

                try {
                    if (addressBook.has("nickname")) {
                        contacts_v.addElement(addressBook.getString("nickname"));
                    } else {
                        contacts_v.addElement("");
                    }
                } catch (final Exception exc) {
                }
            } else {
                contacts_v.addElement("");
            }

            // A contact without "presence" is still recorded in both lists but gets no avatar.
            if (!contact.has("presence")) {
                return;
            }

            final String id = contact.getString(ID);
            final JsonObject presence = contact.getObject("presence");

            try {
                final String customMessage = (presence.has("presenceMessage") ? presence.getString("presenceMessage") : null);
                final String clientType = (presence.has("clientType") ? presence.getString("clientType") : null);
                String title = null;

                // Map the server presence state to the local presence type
                final int presenceType;
                // Any unlisted state falls to the default. For example, state 1 maps to type 1,
                // the same as state 0.
                switch (presence.getInt("presenceState")) {
                    case -1:
                        presenceType = 0;
                        break;
                    case 0:
                        presenceType = 1;
                        break;
                    case 2:
                        presenceType = 9;
                        break;
                    case 999:
                        presenceType = 2;
                        break;
                    default:
                        presenceType = 1;
                        break;
                }

                final Avatar avatar = new Avatar(null, id, title, presenceType, null);

                if (customMessage != null) {
                    avatar.caption = customMessage;
                }

                // A clientType of "mobile" gives state 4 and any other present value gives 7. When
                // clientType is absent, the state set by the Avatar constructor is kept.
                if (clientType != null) {
                    if (clientType.equals("mobile")) {
                        avatar.state = 4;
                    } else {
                        avatar.state = 7;
                    }
                }

                // Created on the first contact with presence; each such contact appends one
                // Avatar.
                client.pending = (client.pending == null ? new Vector() : client.pending);
                client.pending.addElement(avatar);
            } catch (final Exception exc) {
                return;
            }
        } catch (final Exception exc) {
        }
    }

    public final void onResponse(final JsonObject response)
            throws ParseException {

        // When processResponse rejects the reply, no group is applied.
        if (!processResponse(response)) {
            return;
        }

        final Vector groupList_v = new Vector();

        final JsonArray groups = response.getArray("groups");

        for (int i = 0; i < groups.length(); i++) {
            applyRoster(groups.getJsonObject(i).getObject("group"));
        }
    }
}
