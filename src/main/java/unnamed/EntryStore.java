/*
 * Keeps a fixed-capacity table of entries in parallel static arrays indexed by slot, where a null
 * name marks a free slot, plus a '+'-separated selection list held in a StringBuffer. allocate
 * must run first. loadStore then fills slots from the "CNT" record of store and the selection list
 * from "BLO". saveStore writes both back only when the transport's dirty flag is set, and appendTo
 * raises that flag. Lookups by name go through indexOf. The description, sorting and icon helpers
 * read a slot's flag, kind and extra. A second selection list lives in Config string 131 and is
 * read and rewritten on each call that uses it.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class EntryStore {

	/**
	 * Slot table: each index of flags, orders, details, kinds and extras belongs to the name at
	 * the same index.
	 */
	private static String[] names;
	private static boolean[] flags;
	private static int[] orders;
	private static String[] details;
	private static String[] kinds;
	private static String[] extras;
	/**
	 * Selection list of user parts joined by '+', persisted under "BLO".
	 */
	private static StringBuffer selectionBuffer;

	public static RecordStoreList store;

	/**
	 * Scans up to the capacity from Config.readInt((short) 15) and skips free slots. An exact
	 * equals returns at once; otherwise the first slot that Config.sameAddress matches is kept as
	 * a fallback. With "x" in slot 0 matching by address and "y" exactly in slot 1, looking up "y"
	 * returns 1.
	 */
	public static int indexOf(String name) {
		int result = -1;
		for (int i = 0; i < Config.readInt((short) 15); i++) {
			String other = names[i];
			if (other == null) continue;
			if (other.equals(name)) return i;
			if (result == -1 && Config.sameAddress(name, other)) result = i;
		}
		return result;
	}

	public static String getName(int index) {
		return names[index];
	}

	public static boolean isFlagged(String name) {
		int index = indexOf(name);
		if (index != -1) return flags[index];
		return false;
	}

	public static boolean isFlaggedAt(int index) {
		return flags[index];
	}

	public static String getKind(String name) {
		int index = indexOf(name);
		if (index != -1) return kinds[index];
		return "";
	}

	public static void resetStore() {
		if (store != null) {
			store.deleteStore();
		}
	}

	public static void saveStore() {
		Transport tr = OZCommunicator.instance.transport;

		// Nothing is written unless appendTo has set the dirty flag since the last full write.
		if (!tr.dirty) return;

		if (names != null) {
			// Each used slot becomes name, details and T or F, each ending in '\n', then kind
			// ending in "\r\n", which is the layout loadStore splits on; extras and orders are not
			// stored.
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < names.length; i++) {
				if (names[i] != null) {
					sb.append(names[i] + '\n');
					sb.append(details[i] + '\n');
					sb.append((flags[i] ? "T" : "F") + '\n');
					sb.append(kinds[i] + "\r\n");
				}
			}

			store.setEntries("CNT", new String[] { sb.toString() });
			store.setEntries("BLO", new String[] { selectionBuffer.toString() });
			store.closeStore();
			tr.dirty = false;
		}
	}

	private static String readFirst(String recordKey) {
		String[] values = store.getEntries(recordKey);
		// An empty result reads as an empty string.
		if (values.length > 0) {
			return values[0];
		}
		return "";
	}

	/**
	 * Needs allocate to have run; records go into free slots through addRecord, and entries
	 * already present are kept.
	 */
	public static void loadStore() {
		String input = "";
		selectionBuffer = new StringBuffer();

		input = readFirst("CNT");
		selectionBuffer.append(readFirst("BLO"));
		store.closeStore();

		int position = 0;
		int end = input.indexOf("\r\n", position);
		// Stops at the end of input, or at an empty record where end equals position.
		while (end > position) {

			try {
				String record = input.substring(position, end);

				String onlineid = null;
				String details = null;
				String flagStr = null;
				String kind = null;

				int start = 0;
				// Record "a\nb\nT\nAV" gives name a, detail b, flag true and kind AV; a record
				// with fewer than three '\n' throws in substring and ends loading.
				int index = record.indexOf("\n", start);
				onlineid = record.substring(start, index);
				start = index + 1;

				index = record.indexOf("\n", start);
				details = record.substring(start, index);
				start = index + 1;

				index = record.indexOf("\n", start);
				flagStr = record.substring(start, index);
				start = index + 1;

				kind = record.substring(start);

				int buddyIndex = addRecord(onlineid);

				// A full table ends loading, and the rest of the records are dropped.
				if (buddyIndex == -1) {
					break;
				}

				EntryStore.details[buddyIndex] = details;
				flags[buddyIndex] = (flagStr != null && flagStr.equals("T"));
				kinds[buddyIndex] = kind;

			} catch (Exception ex) {
				break;
			}

			// Skips the two-character "\r\n" terminator.
			position = end + 2;
			end = input.indexOf("\r\n", position);
		}
	}

	public static void setDetail(String identifier, String displayName) {
		int index = indexOf(identifier);
		if (index != -1) {
			details[index] = displayName;
		}
	}

	public static String getDisplayName(String identifier) {
		int index = indexOf(identifier);
		String displayName = null;
		if (index != -1) {
			displayName = details[index];
		}
		// An unknown identifier or an empty detail falls back to the identifier itself.
		if (Config.isEmpty(displayName)) {
			displayName = identifier;
		}
		return displayName;
	}

	public static String getDetailAt(int index) {
		if (index != -1) {
			return details[index];
		}
		return "";
	}

	public static void appendEntry(String user, boolean value) {
		appendTo(selectionBuffer, user, value);
	}

	public static boolean containsEntry(String user) {
		return containsIn(selectionBuffer, user);
	}

	public static void appendAndSave(String user, boolean value) {
		// Works on the list in Config string 131, not on selectionBuffer, and writes it back at
		// once; appendTo still marks the transport dirty.
		StringBuffer sb = new StringBuffer(Config.readString((short) 131));
		int length = sb.length();
		appendTo(sb, user, value);
		Config.writeString((short) 131, sb.toString());
		if (OZCommunicator.instance.mainScreen != null) {
			OZCommunicator.instance.mainScreen.notifyChanged(user);
		}
	}

	public static boolean isSelected(String name) {
		String ownUser = Config.readString((short) 101);
		// The user's own address, from Config string 101, never counts as selected.
		if (Config.sameAddress(name, ownUser)) return false;
		return containsIn(new StringBuffer(Config.readString((short) 131)), name);
	}

	private static void appendTo(StringBuffer sb, String user, boolean value) {
		if (!Config.isEmpty(user)) {
			String identifier = Config.getUserPart(user);

			// Removing first keeps each identifier at most once; value false only removes it.
			Config.removeField(sb, identifier, '+');
			if (value) {
				Config.appendField(sb, identifier, false, '+');
			}

			if (OZCommunicator.instance.mainScreen != null) {
				OZCommunicator.instance.mainScreen.notifyChanged(identifier);
			}

			OZCommunicator.instance.transport.dirty = true;
		}
	}

	private static boolean containsIn(StringBuffer sb, String user) {
		String identifier = Config.getUserPart(user);
		return Config.indexOfField(sb, identifier, '+') != -1;
	}

	public static String[] getEntries() {
		return Config.split(selectionBuffer.toString(), '+');
	}

	public static void setKind(String identifier, String kind) {
		int index = indexOf(identifier);
		if (index != -1) {
			kinds[index] = kind;
		}
	}

	public static void setExtra(String identifier, String extra) {
		int index = indexOf(identifier);
		if (index != -1) {
			extras[index] = extra;
		}
	}

	public static boolean hasName(String name) {
		return indexOf(name) != -1;
	}

	public static boolean hasFreeSlot() {
		boolean result = false;
		// Returns true only when every slot up to the capacity holds a name.
		for (int n = 0; n < Config.readInt((short) 15); n++) {
			if (EntryStore.names[n] == null) {
				result = true;
				break;
			}
		}
		// Callers (NickEditForm.close) read true as "every slot is taken".
		return !result;
	}

	public static void setFlag(String name, boolean value) {
		int idx = indexOf(name);
		if (idx != -1) {
			flags[idx] = value;
		}
	}

	/**
	 * Replacing the arrays drops all entries and the selection list, so this must run before
	 * loading or adding.
	 */
	public static void allocate() {
		names = new String[Config.readInt((short) 15)];
		flags = new boolean[Config.readInt((short) 15)];
		orders = new int[Config.readInt((short) 15)];
		details = new String[Config.readInt((short) 15)];
		kinds = new String[Config.readInt((short) 15)];
		extras = new String[Config.readInt((short) 15)];
		selectionBuffer = new StringBuffer();
	}

	/**
	 * Takes the lowest free slot and resets its fields to defaults, with kind "NA"; returns -1
	 * when the table is full.
	 */
	public static int addRecord(String name) {
		int result = -1;
		for (int n = 0; n < Config.readInt((short) 15); n++) {
			if (names[n] == null) {
				result = n;
				names[n] = name;
				flags[n] = false;
				orders[n] = -1;
				details[n] = "";
				kinds[n] = "NA";
				extras[n] = "";
				Config.readInt((short) 15);
				break;
			}
		}
		return result;
	}

	public static void removeRecord(String name) {
		int idx = indexOf(name);
		if (idx != -1) {
			// The name leaves the Config 131 list before its slot is freed; the slot's other
			// fields stay until addRecord reuses it.
			appendAndSave(name, false);
			names[idx] = null;
		}
	}

	public static String describe(String name, boolean flag, String subdomain) {
		// Cuts the display name to 17 characters with "...". Unless Config.isMode1 is set, the raw
		// name follows in parentheses. The status line uses string 1021 when unflagged, and 1003
		// when flagged, except for kind "NA" (1020) or "DI" (1010).
		StringBuffer b = new StringBuffer(DialogScreen.fitText(getDisplayName(name), 17, "..."));
		b.append("\n");
		if (!Config.isMode1()) {
			b.append("(");
			b.append(DialogScreen.fitText(name, 17, "..."));
			b.append(")");
			b.append("\n");
		}
		String status;
		if (flag) {
			status = Strings.get(1003);
			if (!Config.isEmpty(subdomain)) {
				if (subdomain.equals("NA")) {
					status = Strings.get(1020);
				} else if (subdomain.equals("DI")) {
					status = Strings.get(1010);
				}
			}
		} else {
			status = Strings.get(1021);
		}
		b.append(status);
		return b.toString();
	}

	public static String describeFull(String user) {
		boolean flag = false;
		String kind = null;
		String extra = null;

		int idx = indexOf(user);
		if (idx != -1) {
			flag = flags[idx];
			kind = kinds[idx];
			extra = extras[idx];
		}

		StringBuffer b = new StringBuffer(describe(user, flag, kind));
		// For an unknown user flag stays false, so kind, still null, is never dereferenced.
		if (flag && !kind.equals("NA")) {
			b.append("\n");
			b.append(Strings.format(25, new String[] { kindLabel(extra) }));
		}
		return b.toString();
	}

	protected EntryStore() {
	}

	/**
	 * Fills result with the indexes of the used slots, bubble-sorted, and
	 * returns how many there are.
	 */
	public static int sortIndexes(int[] result) {
		// result must hold at least as many ints as there are used slots.
		boolean manualSort = Config.readFlag((short) 10);
		int length = 0;
		for (int n = 0; n < Config.readInt((short) 15); n++) {
			if (names[n] != null) {
				result[length] = n;
				length += 1;
			}
		}

		for (int i = 0; i < length - 1; i++) {
			boolean swapped = false;
			int n = 0;
			while (n < length - i - 1) {
				boolean replaced = false;
				int i1 = result[n];
				int i2 = result[n + 1];
				boolean b1 = containsEntry(names[i1]);
				boolean b2 = containsEntry(names[i2]);
				// Entries in selectionBuffer sink behind the others. Within one group, entries
				// order by details ignoring case, except that with the Config flag 10 set, entries
				// outside the list order by kind first. Swapping only on a strict greater-than
				// keeps equal entries in slot order.
				if (b1 && !b2) {
					replaced = true;
				} else {
					if (manualSort && (b1 && b2)) {
						replaced = Config.compareIgnoreCase(details[i1], details[i2]) > 0;
					} else if (manualSort && (!b1 && !b2)) {
						int compare = kinds[i1].compareTo(kinds[i2]);
						replaced = (compare > 0) || (compare == 0 && Config.compareIgnoreCase(details[i1], details[i2]) > 0);
					} else if (!manualSort && b1 == b2) {
						replaced = Config.compareIgnoreCase(details[i1], details[i2]) > 0;
					}
				}
				if (replaced) {
					result[n] = i2;
					result[n + 1] = i1;
					swapped = true;
				}
				n++;
			}
			// A pass without swaps means the order is final.
			if (!swapped) break;
		}
		return length;
	}

	private static String kindLabel(String extra) {
		int index = 10;
		// "MP", "CO", "PD" and "CL" each pick their own string; an empty or other code gives
		// Strings.get(10).
		if (!Config.isEmpty(extra)) {
			if (extra.equals("MP")) {
				index = 9;
			} else if (extra.equals("CO")) {
				index = 8;
			} else if (extra.equals("PD")) {
				index = 11;
			} else if (extra.equals("CL")) {
				index = 7;
			}
		}
		return Strings.get(index);
	}

	public static String[] getKindLabels() {
		String[] labels = null;
		int mode = Config.readInt((short) 116);
		// Mode 2 and mode 1 give two labels each; any other mode gives all three.
		if (mode == 2) {
			labels = new String[] { Strings.get(1016), Strings.get(1017) };
		} else if (mode == 1) {
			labels = new String[] { Strings.get(1016), Strings.get(1015) };
		} else {
			labels = new String[] { Strings.get(1016), Strings.get(1017), Strings.get(1015) };
		}
		return labels;
	}

	public static String getKindLabel(int id) {
		String[] labels = getKindLabels();
		// Ids out of range fall back to Strings.get(10); in mode 1 or 2, id 2 is out of range.
		return id < labels.length && id >= 0 ? labels[id] : Strings.get(10);
	}

	public static Image getIcon(String name) {
		boolean selected = false;
		// Default for names not in the table.
		Image icon = Config.loadIcon((short) 248);

		// Membership in selectionBuffer overrides every other state.
		if (containsEntry(name)) {
			return (Config.loadIcon((short) 251));
		}

		selected = isSelected(name);

		int idx = indexOf(name);
		if (idx != -1) {
			// Flagged "AV" entries and flagged kinds other than "DI" show 249 when selected. "DI"
			// ignores selection and picks by whether extras start with "MP". Unflagged entries
			// show 250 when selected, else 248.
			if (flags[idx]) {
				if (kinds[idx].equals("AV")) {
					if (selected) {
						icon = Config.loadIcon((short) 249);
					} else if (extras[idx].startsWith("MP")) {
						icon = Config.loadIcon((short) 245);
					} else {
						icon = Config.loadIcon((short) 244);
					}
				} else if (kinds[idx].equals("DI")) {
					if (extras[idx].startsWith("MP")) {
						icon = Config.loadIcon((short) 247);
					} else {
						icon = Config.loadIcon((short) 246);
					}
				} else {
					if (selected) {
						icon = Config.loadIcon((short) 249);
					} else if (Config.isMode4()) {
						icon = Config.loadIcon((short) 252);
					} else {
						icon = Config.loadIcon((short) 248);
					}
				}
			} else {
				if (selected) {
					icon = Config.loadIcon((short) 250);
				} else {
					icon = Config.loadIcon((short) 248);
				}
			}
		}
		return icon;
	}

}
