/*
 * Keeps an in-memory contact table as parallel static arrays indexed by slot and sized by config
 * entry 15. It also keeps a '+'-separated group buffer and a second '+'-list stored in config
 * entry 131. allocate must run before any lookup. loadAll fills slots from the backing store's
 * "CNT" and "BLO" records, and saveAll writes them back only when the session marks contacts as
 * changed. Lookups go through findIndex, which prefers an exact name and falls back to the first
 * entry Config.sameContact accepts. The rest builds display text, orders slot indices and picks
 * status icons from a slot's flag, type and note.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class EntryDirectory {
    /**
     * A null name marks a free slot. The other arrays at the same index hold that slot's data and
     * are reset by claimSlot.
     */
    private static String[] names;
    private static boolean[] flags;
    private static int[] sortKeys;
    private static String[] titles;
    private static String [] types;    
    private static String [] notes;
    /**
     * Persisted as the "BLO" record and read back whole by loadAll.
     */
    private static StringBuffer  blockBuffer;
    public static RecordKeyValueStore backingStore;

    /**
     * Scans every slot and returns at once on an exact match; otherwise it returns the first
     * sameContact match, or -1. If slot 2 only sameContact-matches and slot 5 matches exactly, the
     * result is 5.
     */
    public static final int findIndex(String address) {
        int fallback = -1;
        for (int i = 0; (Config.getInt((short) 15) > i); ++i) {
            String existing;            
            if ((existing = names[i]) != null) {
                if ((existing.equals(address))) {
                    return i;
                }
                if ((fallback == -1) && (Config.sameContact(address, existing))) {
                    fallback = i;                    
                }
            }
        }
        return fallback;
    }   
    
    public static final String nameAt(int index) {
        return names[index];
    }
    
    public static final boolean isFlagged(String address) {
        int index;
        if ((index = findIndex(address)) != -1) {
            return flags[index];
        }
        return false;
    }
    
    public static final boolean flagAt(int index) {
        return flags[index];
    }    
    
    /**
     * Unknown addresses give "" rather than null.
     */
    public static final String typeOf(String address) {
        int index;
        if ((index = findIndex(address)) != -1) {
            return types[index];
        }
        return "";
    }

    public static final void flushStore() {
        if (backingStore != null) {
            backingStore.deleteStore();
        }
    }
    
    /**
     * Each occupied slot is written as name, title, "T" or "F", and type, separated by '\n' and
     * ended by "\r\n". Notes and sort keys are not saved. The store is closed after writing, and
     * the changed flag is cleared only after both writes.
     */
    public static final void saveAll() {
        if (!App.instance.session.contactsChanged) {
            return;
        }
        if ((names != null)) {
            StringBuffer flattened = new StringBuffer();
            for (int i = 0; i < names.length; ++i) {
                if (names[i] != null) { 
                    flattened.append(names[i]).append('\n');
                    flattened.append(titles[i]).append('\n');
                    flattened.append((flags[i]) ? "T" : "F").append('\n');
                    flattened.append(types[i]).append("\r\n");
                }
            }
            backingStore.putWithLimit("CNT", new String[] { flattened.toString() });
            backingStore.putWithLimit("BLO", new String[] { blockBuffer.toString() });
            backingStore.closeStore();
            App.instance.session.contactsChanged = false;
        } 
    }
    /**
     * Returns "" when the key holds no values, so loadAll can parse without null checks.
     */
    private static final String firstValue(String key) {
            String[] values = backingStore.getValues(key);
            if (values.length > 0) {
                return values[0];
            }
            return "";
    }
  
    
    /**
     * Parses the format saveAll writes: "bob\nBob\nT\nAV\r\n" yields name bob, title Bob, flag
     * true and type AV. The loop stops at the first empty record or when no terminator is left.
     */
    public static final void loadAll() {
            String records = null;
            blockBuffer = new StringBuffer();
            records = firstValue("CNT");
            blockBuffer.append(firstValue("BLO"));
            backingStore.closeStore();
            int start = 0;
            int end = records.indexOf("\r\n", start);
            while (end > start) {
                    String entry = records.substring(start, end);
                    String address = null;
                    String title = null;
                    String type = null;
                    int flagEnd = 0;
                    // A record missing a '\n' makes substring throw, and a full table makes
                    // claimSlot return -1. Either case ends the whole load but keeps the slots
                    // filled so far.
                    try {
                            int pos = 0;
                            int lineEnd = entry.indexOf("\n", pos);
                            address = entry.substring(pos, lineEnd);
                            pos = lineEnd + 1;
                            lineEnd = entry.indexOf("\n", pos);
                            title = entry.substring(pos, lineEnd);
                            pos = lineEnd + 1;
                            flagEnd = entry.indexOf("\n", pos);
                            String flag = entry.substring(pos, flagEnd);
                            type = entry.substring(flagEnd + 1);
                            int index = claimSlot(address);
                            if (index == -1) {
                                    break;
                            }
                            titles[index] = title;
                            flags[index] = flag != null && flag.equals("T");
                            types[index] = type;
                    } catch (Exception exc) {
                            break;
                    }
                    start = end + 2;
                    end = records.indexOf("\r\n", start);
            }
    }

        public static final void setTitle(String address, String title) {
            int index;
            if ((index = findIndex(address)) != -1) {
                titles[index] = title;
            }
        }

        /**
         * Falls back to the address itself when there is no slot or the stored title is empty.
         */
        public static final String displayTitle(String address) {
            int index;
            String title = null;
            if ((index = findIndex(address)) != -1) {
                title = titles[index];
            }
            if (Config.isEmpty(title)) {
                title = address;
            }
            return title;
        }

        /**
         * Only -1 maps to ""; any other out-of-range index throws.
         */
        public static final String titleAt(int index) {
            if (index != -1) {
                return titles[index];
            }
            return "";
        }

        public static final void addToBlock(String address, boolean flagged) {
            appendEntry(blockBuffer, address, flagged);
        }

        public static final boolean isInBlock(String address) {
            return containsEntry(blockBuffer, address);
        }

        /**
         * Works on the list in config entry 131 rather than the group buffer, writing the result
         * back after the change.
         */
        public static final void updateBlock(String address, boolean flagged) {
            StringBuffer blockedNames = new StringBuffer(Config.getString((short) 131));
            blockedNames.length();
            appendEntry(blockedNames, address, flagged);
            Config.setString((short) 131, blockedNames.toString());
            if (App.instance.screen != null) {
                App.instance.screen.addContact(address);
            }
        }

        /**
         * An address that sameContact-matches config entry 101 is reported as not listed, whatever
         * entry 131 holds.
         */
        public static final boolean isBlockedName(String jid) {
                if (Config.sameContact(jid, Config.getString((short) 101))) {
                        return false;
                }
                StringBuffer blockedNames = new StringBuffer(Config.getString((short) 131));
                return containsEntry(blockedNames, jid);
        }
        /**
         * Removing the field first prevents duplicates, and the field is added back only when
         * flagged, so flagged=false acts as a removal. Outside mode 3 the domain is stripped
         * first, and an empty address does nothing.
         */
        private static final void appendEntry(StringBuffer list, String address, boolean flagged) {
                if (!Config.isEmpty(address)) {
                    if (!Config.isMode3()) {
                        address = Config.stripDomain(address);
                    }
                    Config.removeField(list, address, '+');
                    if (flagged) {
                        Config.appendField(list, address, false, '+');
                    }
                    if (App.instance.screen != null) {
                        App.instance.screen.addContact(address);
                    }
                    App.instance.session.contactsChanged = true;
                }
        }
        /**
         * Uses the same domain stripping as appendEntry so lookups match the stored form.
         */
        private static final boolean containsEntry(StringBuffer list, String address) {
            if (!Config.isMode3()) {
                address = Config.stripDomain(address);
            }
            if (Config.indexOfField(list, address, '+') != -1) {
                return true;
            } else {
                return false;
            }
        }
        public static final String[] blockList() {
                return Config.splitOn(blockBuffer.toString(), '+');
        }

    public static final void setSource(String address, String source) {
        int index;
        if ((index = findIndex(address)) != -1) {
            types[index] = source;
        }
    }
    
        public static final void setNote(String address, String note) {
                int index;
                if ((index = findIndex(address)) != -1) {
                    notes[index] = note;
                }
        }

    public static final boolean hasEntry(String address) {
        int index;
        if ((index = findIndex(address)) != -1) {
            return true;
        }
        return false;
    }

    // Returns true only when every slot is taken.
    public static final boolean hasFreeSlot() {
        boolean result = false;
        // Scans for a null name and inverts the outcome, so any empty slot makes this return
        // false.
        for (int i = 0; i < Config.getInt((short) 15); ++i) {
            if (names[i] == null) {
                result = true;
                break;
            }
        }
        if (result == false) {
            return true;
        } else {
            return false;
        }
    }

    public static final void setFlagged(String address, boolean flagged) {
        int index;
        if ((index = findIndex(address)) != -1) {
            flags[index] = flagged;
        }
    }

	/**
	 * Every array gets the same length from config entry 15. Calling this again discards all slots
	 * and the group buffer.
	 */
	public static final void allocate() {
        names = new String[Config.getInt((short) 15)];
        flags = new boolean[Config.getInt((short) 15)];
        sortKeys = new int[Config.getInt((short) 15)];
        titles = new String[Config.getInt((short) 15)];
        types = new String[Config.getInt((short) 15)];				
        notes = new String[Config.getInt((short) 15)];				
        blockBuffer  = new StringBuffer();
    }

    /**
     * Takes the first free slot and fills it with defaults, returning -1 when none is free. It
     * does not check whether the address already has a slot.
     */
    public static final int claimSlot(String address) {
        int idx;
        int result = -1;
        for (idx = 0; idx < Config.getInt((short) 15); ++idx) {
            if (names[idx] != null) {
                continue;
            }
            names[idx] = address;
            flags[idx] = false;
            sortKeys[idx] = -1;
            titles[idx] = "";
            types[idx] = "NA";
            notes[idx] = "";
            result = idx;
            Config.getInt((short) 15);
            break;
        }
        return result;
    }

    /**
     * Also drops the address from the config 131 list. Only the name is cleared; claimSlot
     * overwrites the other fields on reuse.
     */
    public static final void remove(String address) {
        int index;
        if ((index = findIndex(address)) != -1) {
            EntryDirectory.updateBlock(address, false);
            names[index] = null;
        }
    }
    
    
    public static final String describe(String address, boolean alignLeft, String status) {
            StringBuffer builder = null;
            String part = null;
            
            // The title and the address are passed to DialogScreen.passThrough with 17 and "...".
            builder = new StringBuffer(DialogScreen.passThrough(displayTitle(address), 17, "..."));
            builder.append("\n");
            if (!Config.isMode1()) {
                    part = "(";
                    builder.append(part);
                    part = DialogScreen.passThrough(address, 17, "...");
                    builder.append(part);
                    part = ")";
                    builder.append(part);
                    builder.append("\n");
            }
            String str  = null;
            // When alignLeft is false the status line is string 1021. When it is true it is string
            // 1003, unless the status is "NA" or "DI".
            if (alignLeft) {
                    str = StringTable.getString(1003);
                    if (!Config.isEmpty(status)) {
                            if (status.equals("NA")) {
                            str = (Config.isMode3()) ? StringTable.getString(147) : StringTable.getString(1020);
                            } else if (status.equals("DI")) {
                            str = StringTable.getString(1010);
                            }
                    }
            } else {
            str = StringTable.getString(1021);
            }
            builder.append(str);	
        return builder.toString();
    }
    
    /**
     * Unknown names pass a false flag and so get only the basic description. A flagged slot adds
     * string 25 formatted with its note's label.
     */
    public static final String describeFull(String name) {
            boolean state = false;
            String source = null;
            String note = null;
            
            int index;
            if ((index = findIndex(name)) != -1) {
                state = flags[index];
                source = types[index];
                note = notes[index];
            }
            
            StringBuffer description = new StringBuffer(describe(name, state, source));
            if (state) {
                description.append("\n");
                String [] arguments = new String[] {
                         typeLabel(note)
                };
                description.append(StringTable.getFormattedString(25, arguments));
            }	
            return description.toString();
    }
    
    /**
     * The caller's array must hold at least config entry 15 indices. Occupied slots are collected,
     * then bubble-sorted with an early exit after a pass with no swaps, and the count is returned.
     */
    public static final int sortedIndices(int [] sorted) {
        int length = -1;
        int index = 0;
        boolean needSecondarySort =  Config.isEnabled((short) 10);
        for (int i = 0; i < Config.getInt((short) 15); ++i) {
            if (EntryDirectory.names [i] != null) {
                sorted [index++] = i;
            }
        }
        length = index;
        for (int i = 0; i < length - 1; i++) {
            boolean anyDisorder = false;
            for (int j = 0; j < length - i - 1; j++) {
                boolean shouldBubble = false;
                int firstSlot = sorted[j];
                int secondSlot = sorted[j + 1];
                boolean firstIsBad = EntryDirectory.isInBlock(names[firstSlot]);                
                boolean secondIsBad = EntryDirectory.isInBlock(names[secondSlot]);                
                // Group-buffer entries sink below all others. With flag 10 on, two non-group
                // entries order by type and then by case-insensitive title, so "AV" precedes "DI".
                // Two group entries, or any equal pair when the flag is off, order by title alone.
                if ((firstIsBad) && (!secondIsBad)) {
                   shouldBubble = true; 
                } else if (needSecondarySort && (!(firstIsBad) || !(secondIsBad))) {
                    if (needSecondarySort && !(firstIsBad) && !(secondIsBad)) {
                        int typeOrder = EntryDirectory.types[firstSlot].compareTo(EntryDirectory.types[secondSlot]); 
                        if (typeOrder > 0) {
                            shouldBubble = true;
                        } else if ((typeOrder == 0) && (Config.compareIgnoreCase(EntryDirectory.titles[firstSlot], 
                                                   EntryDirectory.titles[secondSlot]) > 0)) {
                            shouldBubble = true;
                        }
                    }
                } else if ((firstIsBad == secondIsBad) && (Config.compareIgnoreCase(EntryDirectory.titles[firstSlot], 
                                               EntryDirectory.titles[secondSlot]) > 0)) {
                    shouldBubble = true;
                }
                if (shouldBubble) {
                    sorted[j] = secondSlot;
                    sorted[j + 1] = firstSlot;
                    anyDisorder = true;
                }
            }
            if (!anyDisorder) {
                break;
            }
        }
        return length;
    }
    
    /**
     * Maps notes "MP", "CO", "PD" and "CL" to their strings; anything else, including empty, gets
     * string 10.
     */
    private static final String typeLabel(String note) {
        String result = null;
        if (!Config.isEmpty(note)) {
                if (note.equals("MP")) {
                        result = StringTable.getString(9);
                } else if (note.equals("CO")) {
                        result = StringTable.getString(8);
                } else if (note.equals("PD")) {
                        result = StringTable.getString(11);
                } else if (note.equals("CL")) {
                        result = StringTable.getString(7);
                } else {
                        result = StringTable.getString(10);
                }
        } else {
                result = StringTable.getString(10);
        }
        return result;
    }
    public static final String [] typeChoices() {
        String[] choice = null;
        int statusMode = -1;
        // Config entry 116 chooses the list: 2 and 1 each give a two-item list, and any other
        // value gives all three.
        if ((statusMode = Config.getInt((short) 116)) == 2) {
            choice = new String[] {
            StringTable.getString(1016),
            StringTable.getString(1017)
            };
        } else if (statusMode == 1) {
            choice = new String[] {
            StringTable.getString(1016),
            StringTable.getString(1015)
            };
        } else {
            choice = new String[] {
            StringTable.getString(1016),
            StringTable.getString(1017),
            StringTable.getString(1015)
                };
        }
                
        return choice;
    }

    public static final String typeChoiceAt(int index) {
        String [] choices = typeChoices();
        // An out-of-range index yields string 10 instead of throwing.
        if ((index < choices.length) && (index >= 0)) {
            return choices[index];
        }
        return StringTable.getString(10);        
    }

    public static final Image iconFor(String address) {
        Image icon = Config.getIcon((short) 248);
		// Group-buffer membership overrides everything else, and addresses without a slot keep the
		// default icon 248.
		if (isInBlock(address)) {
			return Config.getIcon((short) 251);
		}
		boolean blocked = false;
        if (isBlockedName(address)) {
             blocked = true;
		}
        int index;
        if ((index = EntryDirectory.findIndex(address)) != -1) {
            // For a flagged slot, "AV" picks 249 when listed in entry 131, otherwise 245 or 244
            // depending on an "MP" note. "DI" picks 247 or 246 by note alone. Any other type picks
            // 249 when listed, otherwise 248 or 252 depending on mode. An unflagged slot picks 250
            // or 248.
            if (EntryDirectory.flags[index]) {
                if (EntryDirectory.types[index].equals("AV")) {
                    if (blocked) {
                        icon = Config.getIcon((short) 249);
                    } else if (EntryDirectory.notes[index].startsWith("MP")) {
                        icon = Config.getIcon((short) 245);
                    } else {
                        icon = Config.getIcon((short) 244);
                    }
                } else if (EntryDirectory.types[index].equals("DI")) {
                    if (EntryDirectory.notes[index].startsWith("MP")) {
                        icon = Config.getIcon((short) 247);
                    } else {
                        icon = Config.getIcon((short) 246);
                    }
                } else {
                if (blocked) {
                        icon = Config.getIcon((short) 249);
                } else if (!Config.isMode4() && !Config.isMode3()) {
                        icon = Config.getIcon((short) 248);
                    } else {
                        icon = Config.getIcon((short) 252);
                    }
                }
            } else {
                if (blocked) {
                    icon = Config.getIcon((short) 250);
                } else {
                    icon = Config.getIcon((short) 248);
                }
            }
        }
        return icon;
    }
}
