/*
 * Tracks one account's chat conversations in two tables keyed by lowercased contact name: open
 * conversations, each mirrored by a contact-list entry, and a cache of conversations pushed out of
 * the open table by size limits. Incoming text goes through storeMessage, which finds an open
 * conversation, revives a cached one or creates one, raises sound and vibration alerts, and
 * reports the change to the ScrollListener. When AppContext.showHints is off, the message is
 * instead appended to a record store that loadAll later replays. loadAccount writes the "con" and
 * "iCon" index stores plus one store per conversation, and hasStoredData reads them back and
 * deletes them. Conversations the user saves are tracked separately in the "savedconvlist" store,
 * each pointing at its own data store.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class ConversationManager
{
	/**
	 * Open conversations keyed by lowercased name; each entry gets a contact-list entry in
	 * createConversation, which is removed again on eviction or removal.
	 */
	private Hashtable openConversations;
	/**
	 * Conversations evicted from the open table, keyed the same way; openConversation,
	 * storeMessage and removeConversation move them back.
	 */
	private Hashtable cache;

	/**
	 * Conversation shown to the user; appendMessage writes outgoing text here and does nothing
	 * while it is null.
	 */
	private MessageHistory currentConversation;

	private ContactList2 contactList;
	private AudioPlayer notifier;

	/**
	 * Set whenever the tables or contact list are changed here; only clearChanged resets it.
	 */
	private boolean changed = false;

	private Account account;

	/**
	 * Mirrors the loading flag passed to activate; markRead and clearAll reset it to false.
	 */
	public boolean active = false;

	private ChatController session;

	private ScrollListener listener;

	/**
	 * Both tables start with room for 5 entries and grow as needed; the player and controller are
	 * shared singletons.
	 */
	public ConversationManager(ContactList2 contactList, Account account) {
		openConversations = new Hashtable(5);
		cache = new Hashtable(5);

		this.contactList = contactList;

		this.notifier = AudioPlayer.getInstance();
		this.account = account;
		this.session = ChatController.getInstance();
	}

	public final void setListener(ScrollListener listener) {
		this.listener = listener;
	}

	public final ScrollListener getListener() {
		return this.listener;
	}

	public final MessageHistory getCurrentConversation() {
		return currentConversation;
	}

	public final void setCurrentConversation(MessageHistory currentConversation) {
		this.currentConversation = currentConversation;
	}

	/**
	 * Searches only the open table, not the cache; lowercasing the name makes the lookup
	 * case-insensitive.
	 */
	public final MessageHistory getConversation(String conversationName) {
		return (MessageHistory)openConversations.get(conversationName.toLowerCase());
	}

	/**
	 * Picks a neighbour to become current: when a key matches id, newId is the next key in the
	 * table's enumeration order, or the previous key if the match came last. With keys enumerated
	 * as a, b, c, removing b selects c and removing c selects b. A lone key yields no neighbour,
	 * so the method returns false and currentConversation is left as it was.
	 */
	public final boolean removeConversation(String id) {
		Enumeration conversationCodes = openConversations.keys();
		String conKey = null;

		String prevKey = null;
		String newId = null;

		while (conversationCodes.hasMoreElements()) {
			conKey = (String)conversationCodes.nextElement();

			if (MiscUtil.matchesText(conKey, id)) {
				if (conversationCodes.hasMoreElements()) {
					newId = (String)conversationCodes.nextElement();
				} else {
					newId = prevKey;
				}
			}

			prevKey = conKey;
		}

		boolean result = false;

		if (newId != null) {
			currentConversation = ((MessageHistory)openConversations.get(newId.toLowerCase()));
			result = true;
		}

		// Removal comes after the key walk, so the walk sees the table unchanged.
		openConversations.remove(id.toLowerCase());

		Avatar item;
		// Avatar image data is dropped only when avatars are enabled for the active account and
		// the contact still holds data.
		if ((session.currentAccount.avatarsEnabled) && ((item = contactList.findContact(id)) != null) && (item.data != null)) {
			item.setData((byte[])null);
		}

		contactList.removeEntry(id);

		account.getSession(true);
		changed = true;

		MessageHistory mru;
		// findExtreme with false returns the cached conversation with the largest timestamp; it is
		// revived into the slot just freed and then taken out of the cache.
		if ((mru = findExtreme(this.cache, false)) != null) {
			createConversation(mru.getName(), null, mru);
			cache.remove(mru.getName().toLowerCase());
		}

		return result;
	}

	/**
	 * Drops every conversation from both tables without touching any record store; the flag is
	 * passed on to the contact list.
	 */
	public final void clearAll(boolean deleteResources) {
		currentConversation = null;
		openConversations.clear();
		cache.clear();
		contactList.setDefaultExpanded(deleteResources);
		changed = true;
		active = false;
	}

	public final void clearAll() {
		clearAll(true);
	}

	/**
	 * Trims the history first, then returns its size, which is the index the next appended item
	 * will get. If trimming removed items, the listener first gets onChange with index -1 and code
	 * 2. Example: a history of 10 trimmed to 8 reports -1, then returns 8.
	 */
	private int getConversationIndex(MessageHistory conversation) {
		boolean changed = conversation.trimHistory();
		int index = conversation.size();
		if (changed && (listener != null)) {
			listener.onChange(conversation, -1, 2);
		}

		return index;
	}

	/**
	 * Outgoing text is tagged "<" and reported with change code 0; clearing the loading flag means
	 * the current conversation does not count as unread.
	 */
	public final void appendMessage(String message, boolean scrollToEnd) {
		if (currentConversation != null) {
			int index = getConversationIndex(currentConversation);

			currentConversation.markFlagged(true);
			currentConversation.appendMessage(message, "<", account);
			currentConversation.setLoading(false);

			if (listener != null) {
				listener.onChange(currentConversation, index, 0);
			}
		}
	}

	/**
	 * The notify and isOffline arguments are not used; the message is always stored with alerts
	 * enabled.
	 */
	public final void addMessage(String sender, String body, boolean notify, String time, String isOffline, String displayName) {
		storeMessage(sender, body, true, time, displayName, true);
	}

	/**
	 * updateCache decides whether sound and vibration alerts run; loadAll passes false so replayed
	 * messages stay silent.
	 */
	private void storeMessage(String sender, String body, boolean notify, String time, String displayName, boolean updateCache) {
		// With hints on, the message goes straight into a conversation; otherwise it is queued in
		// a record store for loadAll.
		if (AppContext.showHints) {
			MessageHistory conversation = (MessageHistory)openConversations.get(sender.toLowerCase());

			if (conversation == null) {
				MessageHistory cached = (MessageHistory)cache.get(sender.toLowerCase());
				if (cached != null) {
					conversation = createConversation(sender, displayName, cached);
					cache.remove(sender.toLowerCase());
				} else {
					conversation = createConversation(sender, displayName);
				}
			}

			// The controller is told about the sender only when this manager's account is the
			// active one.
			if (session.currentAccount == account) {
				session.onMessageFrom(sender);
			}

			Avatar item;
			if ((item = contactList.findEntry(sender)) != null) {
				item.setTimestamp(System.currentTimeMillis());
			}

			int actionCode;

			// A ChatForm reports its own screen id; any other screen is mapped through the
			// controller, and the result is compared with 1021 below.
			if (session.display.getCurrent() instanceof ChatForm) {
				actionCode = ((ChatForm)session.display.getCurrent()).getScreenId();
			} else {
				actionCode = session.getActionCode(session.display.getCurrent());
			}

			// Activation is skipped only when this conversation is already current, the screen
			// code is 1021 and this account is active; failing any one of these marks the
			// conversation.
			if ((currentConversation == null) || ((!currentConversation.equals(conversation)) || (actionCode != 1021) || (session.currentAccount != account))) {
				activate(conversation, notify);
			}

			// The index is taken before appending, so it points at the new item.
			int index = 0;

			if (conversation != null) {
				index = getConversationIndex(conversation);
			}

			conversation.markFlagged(true);
			// ">" tags incoming text, as opposed to "<" in appendMessage.
			conversation.appendMessage(body, ">", account);

			if (updateCache) {
				playSoundAlert(conversation);
				notifyNewMessage(conversation);
			}

			if ((conversation != null) && (listener != null)) {
				// Change code 1 reports an incoming message.
				listener.onChange(conversation, index, 1);
			}
		} else {
			// Each record holds four strings, sender, body, time and displayName, in the order
			// loadAll reads them back; any failure is swallowed and the store is still closed in
			// finally.
			String storeName = account.getProtocol() + "newMessages";

			RecordStore messageStore = null;

			try {
				messageStore = RecordStore.openRecordStore(storeName, true);
				RecordStoreStream out = new RecordStoreStream();

				out.reset();
				out.writeString(sender);
				out.writeString(body);
				out.writeString(time);
				out.writeString(displayName);

				messageStore.addRecord(out.toByteArray(), 0, out.size());
			} catch (Exception e) {
			} finally {
				try {
					if (messageStore != null) {
						messageStore.closeRecordStore();
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Sets the conversation's loading flag, which hasUnread treats as unread, and copies it into
	 * active. Every adapter item whose index equals the account's smiley set value is highlighted,
	 * with a canvas refresh after each match. Finally stamps the start time and refreshes the
	 * online list.
	 */
	public final void activate(MessageHistory mc, boolean loading) {
		int accountIndex;
		ListItem ri;

		mc.setLoading(loading);
		active = loading;
		accountIndex = account.getSmileySet();

		for (int i = 0; i < ChatController.accountAdapter.getItemCount(); i++) {
			if ((ri = ChatController.accountAdapter.getItem(i)).getIndex() == accountIndex) {
				ri.setHighlighted(true);
				AppCanvas.refreshCanvas();
			}
		}

		mc.setStartTime(System.currentTimeMillis());
		session.refreshOnlineList();
	}

	/**
	 * Sound plays only when alerts are on, the player is stopped so alerts do not overlap, hints
	 * and sound are on, and the message is not for the conversation on the open chat screen.
	 */
	public final void playSoundAlert(MessageHistory conversation) {
		MessageHistory current = currentConversation;

		// Alert
		if (ChatController.messageAlerts && notifier.isStopped()) {
			if (AppContext.showHints && ChatController.soundEnabled && ((current == null) || (!current.equals(conversation)) || (current.equals(conversation) && (session.display.getCurrent() != session.getOpenChatScreen())))) {
				// The media type is set before the call, so the notification is played as mp3.
				ResourceCache.mediaType = "mp3";
				MessengerUtils.playNotification(account.getProtocol(), "/imrcv");
			}
		}
	}

	/**
	 * Vibration needs all three settings on; unlike playSoundAlert, this one compares the screen
	 * code with 1021 instead of the open chat screen.
	 */
	public final void notifyNewMessage(MessageHistory conversation) {
		MessageHistory current = currentConversation;

		// Alert
		if (ChatController.vibrateEnabled && AppContext.showHints && ChatController.profileVibrates) {
			int actionCode;

			if (session.display.getCurrent() instanceof ChatForm) {
				actionCode = ((ChatForm)session.display.getCurrent()).getScreenId();
			} else {
				actionCode = session.getActionCode(session.display.getCurrent());
			}

			if ((current == null) || (!current.equals(conversation)) || actionCode != 1021) {
				notifier.vibrateWhenDone();
			}
		}
	}

	/**
	 * Counts a conversation as unread when its loading flag is set; stops at the first one found
	 * and never looks at the cache.
	 */
	public final boolean hasUnread() {
		MessageHistory conversation = null;
		boolean result = false;

		if ((openConversations != null) && (openConversations.size() > 0)) {
			Enumeration conversations = openConversations.elements();
			while (conversations.hasMoreElements()) {
				conversation = (MessageHistory)conversations.nextElement();
				if ((conversation != null) && (conversation.isLoading())) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public final boolean hasConversations() {
		if ((openConversations != null) && (openConversations.size() > 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Returns an open conversation, a revived cached one (keeping its timestamp) or a new one, and
	 * in every case makes it current.
	 */
	public final MessageHistory openConversation(String sender) {
		MessageHistory conversation;

		if ((conversation = (MessageHistory)openConversations.get(sender.toLowerCase())) == null) {
			MessageHistory cached;
			if ((cached = (MessageHistory)cache.get(sender.toLowerCase())) != null) {
				conversation = createConversation(sender, null, cached);
				cache.remove(sender.toLowerCase());
			} else {
				// Create a brand new conversation
				conversation = createConversation(sender, null);
			}
		}

		currentConversation = conversation;
		return conversation;
	}

	/**
	 * With the flag true returns the entry with the smallest timestamp, otherwise the largest;
	 * ties keep the first one enumerated, and an empty table gives null. Example: timestamps 5, 9,
	 * 3 give 3 for true and 9 for false.
	 */
	private static MessageHistory findExtreme(Hashtable conversationCache, boolean youngest) {
		MessageHistory target = null;
		Enumeration conversations = conversationCache.elements();

		while (conversations.hasMoreElements()) {
			MessageHistory conversation = (MessageHistory)conversations.nextElement();
			long ts = conversation.getTimestamp();

			if (target == null) {
				target = conversation;
			} else {
				long targetTimestamp = target.getTimestamp();

				if ((!youngest) && (ts > targetTimestamp)) {
					target = conversation;
				} else if (youngest && (ts < targetTimestamp)) {
					target = conversation;
				}
			}
		}

		return target;
	}

	/**
	 * Moves the open conversation with the smallest timestamp into the cache and drops its
	 * contact-list entry; nothing happens when the open table is empty.
	 */
	private void evictOldest() {
		MessageHistory target;
		if ((target = findExtreme(openConversations, true)) != null) {
			cache.put(target.getName().toLowerCase(), target);
			openConversations.remove(target.getName().toLowerCase());
			contactList.removeEntry(target.getName());
		}
	}

	/**
	 * Does nothing unless the conversation is flagged loading; the account's unread mark is
	 * cleared only once no open conversation is loading.
	 */
	public final void markRead(MessageHistory conversation) {
		if (conversation.isLoading()) {
			conversation.setLoading(false);
			active = false;

			if (!hasUnread()) {
				session.clearUnreadMark(account);
			}
		}
	}

	/**
	 * The contact entry's timestamp is carried over to the new entry; ids not in the open table,
	 * including cached ones, are ignored.
	 */
	public final void renameConversation(String id, String newId, String displayName) {
		MessageHistory conversation;
		if ((conversation = (MessageHistory)openConversations.get(id.toLowerCase())) != null) {
			long timestamp = 0;

			Avatar item;
			if ((item = contactList.findEntry(id)) != null) {
				timestamp = item.getTimestamp();
			}

			openConversations.remove(id.toLowerCase());
			conversation.setName(newId);
			openConversations.put(newId.toLowerCase(), conversation);

			contactList.removeEntry(id);
			contactList.addEntry(newId, displayName, timestamp);
		}
	}

	/**
	 * Timestamp comes from the cached conversation or the current time. When open plus cached
	 * reaches maxRequests plus maxSockets, the oldest cached is dropped and the oldest open moved
	 * to the cache; otherwise reaching maxRequests alone evicts the oldest open. Example: limits 3
	 * and 2 with 3 open and 2 cached leave 2 and 2 before the new one is added. Callers reviving a
	 * cached entry remove it from the cache only after this returns.
	 */
	private MessageHistory createConversation(String sender, String display, MessageHistory cached) {
		MessageHistory conversation = null;

		long ts;
		if (cached != null) {
			ts = cached.getTimestamp();
			conversation = cached;
		} else {
			conversation = new MessageHistory(sender);

			ts = System.currentTimeMillis();
		}

		if ((openConversations.size() + cache.size()) >= (AppConstants.maxRequests + AppConstants.maxSockets)) {
			MessageHistory oldestCached;
			if ((oldestCached = findExtreme(cache, true)) != null) {
				cache.remove(oldestCached.getName().toLowerCase());
			}

			evictOldest();
		} else if (openConversations.size() >= AppConstants.maxRequests) {
			evictOldest();
		}

		// The new entry is added after eviction, so the eviction step cannot pick it.
		openConversations.put(sender.toLowerCase(), conversation);
		contactList.addEntry(sender, display, ts);
		conversation.setTimestamp(ts);

		Avatar avatar;
		// The known contact's display name wins over the display argument; without a contact the
		// raw sender is used.
		if ((avatar = contactList.findContact(sender)) != null) {
			conversation.setDisplayName(avatar.getDisplayName());
		} else {
			conversation.setDisplayName(sender);
		}

		changed = true;
		conversation.markFlagged(false);

		return conversation;
	}

	private MessageHistory createConversation(String sender, String display) {
		return createConversation(sender, display, (MessageHistory)null);
	}

	/**
	 * Keys are lowercased names, not the names as given.
	 */
	public final Enumeration getConversationNames() {
		return openConversations.keys();
	}

	public final boolean isChanged() {
		return changed;
	}

	public final void clearChanged() {
		changed = false;
	}

	/**
	 * Reads the index store named by protocol plus suffix. A record starting with "PRESENCE:" adds
	 * the rest to the group under localized text 556; any other record names a conversation store,
	 * handed to loadConversation after stripAtDomain. The index is deleted after reading. Returns
	 * false on any exception, including a missing store, since it is opened without create.
	 */
	private boolean loadRecords(String accountName, String suffix, boolean isAccountName) {
		RecordStore accountStore = null;
		String recordStoreName;
		String storedData;

		boolean hasError = false;

		try {
			contactList.reloadNames();
			recordStoreName = account.getProtocol() + suffix;
			accountStore = RecordStore.openRecordStore(recordStoreName, false);

			int numRecords = accountStore.getNumRecords();
			if (numRecords > 0) {
				RecordEnumeration records = accountStore.enumerateRecords(null, null, false);

				while (records.hasNextElement()) {
					byte[] data = records.nextRecord();
					storedData = new String(data, 0, data.length);

					if (storedData.indexOf("PRESENCE:") == 0) {
						ContactGroup group = contactList.getGroup(session.resources.getLocalizedText(556));
						storedData = storedData.substring("PRESENCE:".length());

						ValueHolder item = new ValueHolder();
						item.setValue(storedData);
						group.addEntryKey(item);
					} else {
						loadConversation(accountName, MessengerUtils.stripAtDomain(storedData), isAccountName);
					}
				}
			}

			accountStore.closeRecordStore();
			accountStore = null;

			RecordStoreStream.deleteStore(recordStoreName);
		} catch (Exception e) {
			hasError = true;
		} finally {
			try {
				if (accountStore != null) {
					accountStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return !hasError;
	}

	/**
	 * Each record must start with the identifier that matches id (both mapped through getValue for
	 * msn); for msn a group name must also match the account's. The first mismatch stops reading
	 * and keeps the store. Fields follow writeConversation's layout, then item groups repeat until
	 * the text reads as null. With store true the conversation goes through createConversation
	 * into the open table; otherwise it goes straight into the cache without limit checks. Returns
	 * true in every case, errors included.
	 */
	public final boolean loadConversation(String id, String storeName, boolean store) {
		RecordStore conversationStore = null;
		boolean canDelete = true;
		String myIdentifier = null;
		String storedIdentifier = null;

		try {
			conversationStore = RecordStore.openRecordStore(storeName, false);

			if (conversationStore.getNumRecords() > 0) {
				RecordEnumeration records = conversationStore.enumerateRecords(null, null, false);
				RecordStoreStream in = new RecordStoreStream();

				while (records.hasNextElement()) {
					in.setBuffer(records.nextRecord());

					storedIdentifier = in.readString();
					myIdentifier = id;

					if (account.isProtocol("msn")) {
						myIdentifier = ChatController.getInstance().getValue(id);
						storedIdentifier = ChatController.getInstance().getValue(storedIdentifier);
					}

					if (!myIdentifier.equals(storedIdentifier)) {
						canDelete = false;
						break;
					}

					if (account.isProtocol("msn")) {
						String expectedType = in.readString();
						String myType = account.getGroupName();

						if (!expectedType.equals(myType)) {
							canDelete = false;
							break;
						}
					}

					String accountName = in.readString();
					String displayName = in.readString();
					long lastUpdate = in.readLong();
					// Flagged is stored as a long, nonzero meaning true, matching
					// writeConversation.
					boolean flagged = in.readLong() != 0;
					long timestamp = in.readLong();
					boolean loading = (in.readByte() == 1);
					String hint = in.readString();
					int kind = in.readInt();
					int width = in.readInt();
					String suffix = in.readString();
					byte align = in.readByte();
					String text = in.readString();

					if (text != null) {
						MessageHistory mc;
						if (store) {
							mc = createConversation(accountName, displayName, (MessageHistory)null);
						} else {
							mc = new MessageHistory(accountName);
							mc.setDisplayName(displayName != null ? displayName : accountName);
							cache.put(accountName.toLowerCase(), mc);
						}

						mc.setLoading(loading);
						mc.markFlagged(flagged);
						mc.setLastUpdate(lastUpdate);

						while (text != null) {
							DisplayItem bf = new DisplayItem(kind, null);
							bf.suffix = suffix;
							bf.text = text;
							bf.imageWidth = width;
							bf.hint = hint;
							bf.align = align;

							mc.addItem(bf, true);

							hint = in.readString();
							kind = in.readInt();
							width = in.readInt();
							suffix = in.readString();
							align = in.readByte();
							text = in.readString();
						}

						// The contact entry created by createConversation receives the saved
						// timestamp.
						if (store) {
							Avatar av;
							(av = contactList.findEntry(mc.getName())).setTimestamp(timestamp);
						}
					}
				}

				conversationStore.closeRecordStore();

				// The store is deleted only when every record matched this account.
				if (canDelete == true) {
					RecordStoreStream.deleteStore(storeName);
				}

				conversationStore = null;
			}
		} catch (Exception e) {
		} finally {
			try {
				if (conversationStore != null) {
					conversationStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return true;
	}

	/**
	 * True when "savedconvlist" holds an entry for this name and protocol.
	 */
	public final boolean hasSavedConversation(String protocol, String name) {
		String keyName = findSavedConversationKey(name, protocol);

		if (keyName == null) {
			return false;
		}

		return true;
	}

	/**
	 * Finds the last entry matching name and protocol, then rewrites it under the same record id
	 * with displayName as its name, which renames the entry. The list is closed before the rewrite
	 * reopens it.
	 */
	public final void openSavedConversation(String name, String displayName, String protocol) {
		RecordStore savedList = null;
		Vector convList = new Vector();

		try {
			savedList = RecordStore.openRecordStore("savedconvlist", false);
			RecordStoreStream in = new RecordStoreStream();
			RecordEnumeration storedRecords = savedList.enumerateRecords(null, null, false);
			int recId = -1;

			String statusKey = null;
			String recordName;
			String altStatusKey;

			while (storedRecords.hasNextElement()) {
				int nextId = storedRecords.nextRecordId();
				byte[] data = savedList.getRecord(nextId);

				in.setBuffer(data);

				recordName = in.readString();
				in.readInt();
				altStatusKey = in.readString();

				if (recordName.equals(name) && altStatusKey.equals(protocol)) {
					recId = nextId;
					statusKey = altStatusKey;
				}
			}

			storedRecords.destroy();

			savedList.closeRecordStore();

			if (recId != -1) {
				saveConversationEntry(displayName, statusKey, recId);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (savedList != null) {
					savedList.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads record 1 of the saved store, skipping the status key and, for msn, the group name; the
	 * flagged and timestamp longs are read and discarded. The result is added to neither table. It
	 * is null when the lookup or open fails, and partly filled if an error occurs after the name
	 * is read.
	 */
	public final MessageHistory loadConversation(Account accountInfo, String storeName) {
		String recordStoreName = findSavedConversationKey(storeName, accountInfo.getProtocol());
		MessageHistory conversation = null;

		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			RecordStoreStream in = new RecordStoreStream();
			byte[] data = recordStore.getRecord(1);
			in.setBuffer(data);

			in.readString();

			if (accountInfo.getProtocol().equals("msn")) {
				in.readString();
			}

			String accountName = in.readString();

			conversation = new MessageHistory(accountName);

			conversation.setDisplayName(in.readString());
			conversation.setLastUpdate(in.readLong());
			in.readLong();
			in.readLong();
			boolean loading = (in.readByte() == 1);
			conversation.setLoading(loading);

			String messageOrigin = in.readString();
			int messageOriginIndex = in.readInt();
			int messageIconWidth = in.readInt();
			String prevMessage = in.readString();
			byte newType = in.readByte();
			String message = in.readString();

			while (message != null) {
				DisplayItem bf = new DisplayItem(messageOriginIndex, null);
				bf.hint = messageOrigin;
				bf.suffix = prevMessage;
				bf.text = message;
				// Prefix is not stored by writeConversation, so it is set to the item text here.
				bf.prefix = message;
				bf.imageWidth = messageIconWidth;
				bf.align = newType;

				conversation.addItem(bf, true);

				messageOrigin = in.readString();
				messageOriginIndex = in.readInt();
				messageIconWidth = in.readInt();
				prevMessage = in.readString();
				newType = in.readByte();
				message = in.readString();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return conversation;
	}

	/**
	 * Entry layout: name, record id, protocol, plus the status key when the active account is msn.
	 * Returns the data store name, such as "savedconvp4" for protocol "p" and id 4, or null on
	 * failure.
	 */
	private String saveConversationEntry(String storeName, String protocol, int recId) {
		String result = null;

		try {
			RecordStoreStream out = new RecordStoreStream();
			out.reset();
			out.writeString(storeName);
			out.writeInt(recId);
			out.writeString(protocol);

			if (session.currentAccount.isProtocol("msn")) {
				out.writeString(session.currentAccount.getStatusKey());
			}

			RecordStoreStream.saveRecord("savedconvlist", recId, out.toByteArray(), out.size());

			result = "savedconv" + protocol + recId;
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * The last matching entry wins, and the name is built from the stored id, not the record id;
	 * null when nothing matches or the list store is missing.
	 */
	private static String findSavedConversationKey(String requiredSender, String protocol) {
		RecordStore savedList = null;
		Vector convList = new Vector();
		String result = null;

		try {
			savedList = RecordStore.openRecordStore("savedconvlist", false);
			RecordStoreStream in = new RecordStoreStream();

			RecordEnumeration storedRecords = savedList.enumerateRecords(null, null, false);

			int recid = -1;
			String recordName;

			while (storedRecords.hasNextElement()) {
				recid = storedRecords.nextRecordId();
				byte[] data = savedList.getRecord(recid);
				in.setBuffer(data);

				recordName = in.readString();
				int requiredId = in.readInt();
				String readProtocol = in.readString();

				if (recordName.equals(requiredSender) && protocol.equals(readProtocol)) {
					// a match!
					result = "savedconv" + readProtocol + requiredId;
				}
			}

			storedRecords.destroy();
		} catch (Exception e) {
		} finally {
			try {
				if (savedList != null) {
					savedList.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

	/**
	 * Lists names saved for the protocol; when the active account is msn, the entry's status key
	 * must also equal the account's.
	 */
	public final Vector getSavedConversations(String protocol) {
		RecordStore savedList = null;
		Vector convList = new Vector();

		try {
			savedList = RecordStore.openRecordStore("savedconvlist", false);
			RecordStoreStream in = new RecordStoreStream();
			RecordEnumeration storedRecords = savedList.enumerateRecords(null, null, false);

			int recid = -1;
			String recordName;

			while (storedRecords.hasNextElement()) {
				recid = storedRecords.nextRecordId();
				byte[] data = savedList.getRecord(recid);
				in.setBuffer(data);

				recordName = in.readString();
				int rid = in.readInt();
				String readProtocol = in.readString();

				if (session.currentAccount.isProtocol("msn")) {
					String statusKey = in.readString();

					if (readProtocol.equals(protocol) && statusKey.equals(session.currentAccount.getStatusKey())) {
						convList.addElement(recordName);
					}
				} else {
					if (readProtocol.equals(protocol)) {
						convList.addElement(recordName);
					}
				}
			}

			storedRecords.destroy();
		} catch (Exception e) {
		} finally {
			try {
				if (savedList != null) {
					savedList.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return convList;
	}

	/**
	 * Deletes the last entry matching name and protocol from the list, then the conversation's
	 * data store; failures are swallowed.
	 */
	public final void deleteSavedConversation(String protocol, String name) {
		String recordStoreName;

		try {
			recordStoreName = findSavedConversationKey(name, protocol);

			if (recordStoreName != null) {
				// delete saved conversation record
				RecordStore savedList = null;
				RecordStoreStream in = null;

				try {
					savedList = RecordStore.openRecordStore("savedconvlist", false);

					in = new RecordStoreStream();
					RecordEnumeration storedRecords = savedList.enumerateRecords(null, null, false);

					int recid = -1;
					int prevId = -1;
					String recordName;

					while (storedRecords.hasNextElement()) {
						recid = storedRecords.nextRecordId();
						byte[] data = savedList.getRecord(recid);
						in.setBuffer(data);

						recordName = in.readString();
						in.readInt();
						String readProtocol = in.readString();

						// Both the name and the protocol are compared, as in
						// findSavedConversationKey.
						if (recordName.equals(name) && protocol.equals(readProtocol)) {
							// a match!
							prevId = recid;
						}
					}

					// delete the matching entry
					if (prevId != -1) {
						savedList.deleteRecord(prevId);
					}

					storedRecords.destroy();
				} catch (Exception e) {
				} finally {
					try {
						if (savedList != null) {
							savedList.closeRecordStore();
						}
					} catch (Exception e) {
					}
				}

				// conversation data
				RecordStore.deleteRecordStore(recordStoreName);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The entry is keyed by displayName; for a new one the list's next record id serves both as
	 * its record id and inside the store name. Returns false when writing fails.
	 */
	public final boolean saveConversation(MessageHistory mc, String protocol, String displayName) {
		String recordStoreName;
		boolean canSave = false;

		try {
			recordStoreName = findSavedConversationKey(displayName, protocol);

			// if the recordstore does not exist, we need to create a new entry
			if (recordStoreName == null) {
				RecordStore list = RecordStore.openRecordStore("savedconvlist", true);
				int id = list.getNextRecordID();
				list.closeRecordStore();

				recordStoreName = saveConversationEntry(displayName, protocol, id);
			}

			// A conversation saved before is replaced: writeConversation appends a record.
			RecordStoreStream.deleteStore(recordStoreName);
			canSave = writeConversation(mc, recordStoreName);
		} catch (Exception e) {
		}

		return canSave;
	}

	/**
	 * Writes the whole conversation as one appended record: status key, msn group name, name,
	 * display name, last update, flagged as a long, timestamp, loading byte, then six fields for
	 * each item. Both loadConversation methods read this order, so any change must be made in all
	 * three.
	 */
	private boolean writeConversation(MessageHistory mc, String recordStoreName) {
		RecordStore recordStore = null;
		RecordStoreStream out;
		boolean canWrite = false;

		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			out = new RecordStoreStream();
			out.reset();
			out.writeString(account.getStatusKey());

			if (account.getProtocol().equals("msn")) {
				out.writeString(account.getGroupName());
			}

			out.writeString(mc.getName());
			out.writeString(mc.getDisplayName());
			out.writeLong(mc.getLastUpdate());
			out.writeLong(mc.isFlagged() ? 1L : 0L);
			out.writeLong(mc.getTimestamp());
			out.writeByte(mc.isLoading() ? (byte)1 : (byte)0);

			Vector items = mc.getItems();
			DisplayItem bf;
			String messageOrigin;
			String message;
			String prevMessage;
			int messageOriginIndex;
			int messageIconWidth;

			for (int i = 0; i < items.size(); i++) {
				bf = (DisplayItem)items.elementAt(i);

				messageOrigin = bf.hint;
				message = bf.text;
				prevMessage = bf.suffix;
				messageOriginIndex = bf.kind;
				messageIconWidth = bf.imageWidth;

				out.writeString(messageOrigin);
				out.writeInt(messageOriginIndex);
				out.writeInt(messageIconWidth);
				out.writeString(prevMessage);
				out.writeByte(bf.align);
				out.writeString(message);
			}

			recordStore.addRecord(out.toByteArray(), 0, out.size());
			canWrite = true;
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}

		return canWrite;
	}

	/**
	 * Rebuilds the index store for this type: for each conversation, its store name (protocol plus
	 * stripAtDomain of the name) is appended to the index and the store is rewritten.
	 */
	private void saveAll(Hashtable table, String type) {
		String storeName = account.getProtocol() + type;
		RecordStoreStream.deleteStore(storeName);

		Enumeration conversations = table.elements();

		while (conversations.hasMoreElements()) {
			MessageHistory mc = (MessageHistory)conversations.nextElement();
			String recordStoreName = account.getProtocol() + MessengerUtils.stripAtDomain(mc.getName());

			writeRecord(recordStoreName, storeName);
			RecordStoreStream.deleteStore(recordStoreName);
			writeConversation(mc, recordStoreName);
		}
	}

	/**
	 * The name is stored in the platform's default encoding, which loadRecords decodes with new
	 * String.
	 */
	private static void writeRecord(String recordName, String storeName) {
		RecordStore accountStore = null;

		try {
			accountStore = RecordStore.openRecordStore(storeName, true);
			byte[] data = recordName.getBytes();
			accountStore.addRecord(data, 0, data.length);
		} catch (Exception e) {
		} finally {
			try {
				if (accountStore != null) {
					accountStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Visits record ids from 1 up to the next id and replays each through storeMessage with alerts
	 * off. A missing id ends the loop through the catch, and the store is deleted in finally
	 * whenever it was opened.
	 */
	public final void loadAll(String storeName) {
		RecordStore conversationStore = null;
		String accountName;
		String displayName;
		String message;
		String alternateId;

		try {
			conversationStore = RecordStore.openRecordStore(storeName, false);
			RecordStoreStream in = new RecordStoreStream();

			for (int i = 1; i < conversationStore.getNextRecordID(); i++) {
				byte[] data = conversationStore.getRecord(i);
				in.setBuffer(data);
				accountName = in.readString();
				displayName = in.readString();
				message = in.readString();
				alternateId = in.readString();

				storeMessage(accountName, displayName, true, message, alternateId, false);
			}
		} catch (Exception e) {
		} finally {
			try {
				if (conversationStore != null) {
					conversationStore.closeRecordStore();
					RecordStoreStream.deleteStore(storeName);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The non-short-circuit & makes both the "con" and "iCon" indexes load even if the first
	 * fails; true only when both succeed.
	 */
	public final boolean hasStoredData(String accountName) {
		boolean canLoad = true;
		canLoad = loadRecords(accountName, "con", true) & loadRecords(accountName, "iCon", false);
		return canLoad;
	}

	/**
	 * Writes out the contact list and conversations of this manager's account.
	 * @return always true
	 */
	public final boolean loadAccount(Account account) {
		// Runs only when the account needs saving or its flags are 9 or more. Images are saved for
		// the argument account, while store names use this manager's own account.
		if (account.needsSave || account.getFlags() >= 9) {
			if (this.account.avatarsEnabled) {
				if (session.compactMode) {
					ChatController.saveContactImages(account, this);
				} else {
					ChatController.saveContactImageData(account, this);
				}
			}

			Enumeration contacts;
			String conId = "con";

			String recordStoreName = this.account.getProtocol() + conId;
			ContactGroup group = contactList.getGroup(session.resources.getLocalizedText(556));

			// The old "con" index is deleted only when the group has items; an empty group leaves
			// it in place.
			if (group.getSize() > 0) {
				RecordStoreStream.deleteStore(recordStoreName);
			}

			contacts = group.getItems();
			String entry = null;
			Object item;

			while (contacts.hasMoreElements()) {
				// String items become "PRESENCE:" records; other items are treated as Avatars,
				// indexed by stripped file name, and their open conversation, if any, is
				// rewritten.
				if (!((item = contacts.nextElement()) instanceof String)) {
					entry = ((Avatar)item).getValidFileName();
					entry = MessengerUtils.stripAtDomain(entry);

					writeRecord(this.account.getProtocol() + entry, recordStoreName);

					MessageHistory mc;
					if ((mc = getConversation(((Avatar)item).getValidFileName())) != null) {
						RecordStoreStream.deleteStore(this.account.getProtocol() + entry);
						writeConversation(mc, this.account.getProtocol() + entry);
					}
				} else {
					writeRecord("PRESENCE:" + (String)item, recordStoreName);
				}
			}

			// Cached conversations are indexed under "iCon" so loadRecords later brings them back
			// into the cache.
			conId = "iCon";
			saveAll(cache, conId);
		}

		return true;
	}

	/**
	 * Marks every open conversation dirty and unhides it; cached ones are left as they are.
	 */
	public final void clearAllLastState() {
		MessageHistory mc;
		Enumeration mcs = openConversations.elements();

		while (mcs.hasMoreElements()) {
			(mc = (MessageHistory)mcs.nextElement()).markDirty();
			mc.setHidden(false);
		}
	}

	/**
	 * Clears each open conversation's title to an empty string.
	 */
	public final void clearLastMessage() {
		MessageHistory mc;
		Enumeration mcs = openConversations.elements();

		while (mcs.hasMoreElements()) {
			(mc = (MessageHistory)mcs.nextElement()).setTitle("");
		}
	}

	public final boolean hasMultipleConversations() {
		if (openConversations.size() > 1) {
			return true;
		}

		return false;
	}
}
