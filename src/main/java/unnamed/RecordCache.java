package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-owner cache of contacts, their groups and the blocked and alerted lists, backed by a data store.
 */
public final class RecordCache {

    /** Cache of already loaded instances, keyed on the owner's name. */
    private static Hashtable instances = null;

    /** Per-owner entries, dropped whenever that owner's cache changes. */
    private static Hashtable pending = null;

    /** Listeners notified of contact status changes. */
    private static Vector listeners = null;

    private String recordId;
    private Hashtable blockedKeys;
    private Hashtable alertedKeys;
    private int cursor = 0;
    private boolean loaded = false;
    public PersistentStringList store;

    private String[] keys;
    private String[] groupNames;
    private String[] labels;
    private String[] extras;
    private String[] states;
    private String[] notes;
    private int[] flags;
    private int[][] groupMembers;
    
    private int keyCount;
    private int groupCount;
    private boolean dirty;

    protected RecordCache() {}

    /**
     * Private constructor which loads a record store and caches it.
     * @param id The record id associated with the record store.
     */
    private RecordCache( String id ) {
        recordId = id;

        if ( store == null ) {
            // The name is cut to 32 characters, so owners whose names differ only after that point
            // share one store.
            String storeName = "CNT" + '_' + NetworkConfig.getStringSetting( (short) 0 ) + recordId;
            if ( storeName.length() > 32 )
              storeName = storeName.substring( 0, 32 );
            store = new PersistentStringList( storeName, -1, -1, false );

            //Allocate memory for user data. Option 131 holds the contact limit, option 137 the group limit.
            keys = new String[NetworkConfig.getIntSetting( (short) 131 )];
            groupNames = new String[NetworkConfig.getIntSetting( (short) 137 )];
            groupMembers = new int[groupNames.length][];
            flags = new int[keys.length];
            labels = new String[keys.length];
            states = new String[keys.length];
            notes = new String[keys.length];
            // extras exists only in store mode; setExtra and getExtra use it without a null check.
            if ( NetworkConfig.isYahooSelected() )
              extras = new String[keys.length];

            //Read blocked and alerted keys from options.
            alertedKeys = new Hashtable();
            blockedKeys = new Hashtable();
            // The option lists are parsed first, and load() then adds the stored "BLO" and "ALE"
            // lists into the same tables.
            String users = NetworkConfig.getStringSetting( (short) 157 );
            if ( users != null )
              ChatTextUtil.addKeys( users, alertedKeys );
            String blockedUsers = NetworkConfig.getStringSetting( (short) 158 );
            if ( blockedUsers != null )
              ChatTextUtil.addKeys( blockedUsers, blockedKeys );

            load();
        }
    }

    /**
     * Removes a RecordCache for a certain user (only useful for reloading a new contact list).
     * @param owner The name of the contact list owner being removed.
     */
    public static void removeInstance( String owner ) {
        if ( instances == null )
            return;
        if ( instances.containsKey( owner ) ) {
            instances.remove( owner );
            // pending is only created together with instances, so it is non-null here.
            pending.remove( owner );
        }
    }

    /**
     * Fetches the cached instance for the selected owner, creating it if needed.
     * @param name The name of the owner.
     * @return The cache instance.
     */
    public static RecordCache getInstance( String name ) {
        RecordCache cache;

        //Instantiate hashtables.
        if ( instances == null ) {
            instances = new Hashtable();
            pending = new Hashtable();
        }

        //Try get or else create the requested instance.
        Object o = instances.get( name );
        if ( o == null ) {
            // A new instance reads its store in the constructor, so the first call for an owner
            // does the full load.
            cache = new RecordCache( name );
            instances.put( name, cache );
            pending.remove( name );
        } else {
            cache = (RecordCache) o;
        }

        return cache;
    }

    /**
     * Saves and closes all open records currently stored in cache.
     * Also removes the cache, so that each item is allowed to be garbage collected upon future closure.
     */
    public static synchronized void closeAll() {
        if ( instances != null ) {
            Enumeration usernames = instances.elements();
            while ( usernames.hasMoreElements() ) {
                RecordCache cache = (RecordCache) usernames.nextElement();
                // save() closes the store when dirty, and the close below runs either way.
                cache.save();
                cache.store.close();
            }
            instances.clear();
            pending.clear();
        }
    }

    /**
     * Signals to the object that a change has been made and that it needs to be saved.
     */
    public final void markDirty() {
        dirty = true;
    }

    /**
     * Each call replaces the whole contact list, both key lists and every group list;
     * readField reads the first value of a field.
     */
    public final void save() {
        if ( !dirty )
          return;

        //User data constrains
        if ( keys == null || labels == null || flags == null || states == null )
          return;
        
        //For each entry, write to RMS.
        StringBuffer data = new StringBuffer();
        for ( int i = 0; i < keys.length; i++ ) {
            if ( keys[i] == null )
                continue;

            // One entry is key, label, flag and state, plus the extra in store mode, separated by
            // '\n' and closed by "\r\n"; load() reads the same layout.
            data.append( keys[i] + '\n' );
            data.append( labels[i] + '\n' );
            data.append( flags[i] );
            data.append( '\n' );
            data.append( states[i] );
            if ( NetworkConfig.isYahooSelected() && extras != null ) {
                data.append( '\n' );
                data.append( extras[i] );
            }
            data.append( '\r' ).append( '\n' );
        }
        store.appendValues( "CNT", new String[] { data.toString() } );
        store.appendValues( "BLO", new String[] { ChatTextUtil.joinKeys( blockedKeys ) } );
        store.appendValues( "ALE", new String[] { ChatTextUtil.joinKeys( alertedKeys ) } );

        //For each group, write its contacts.
        for ( int i = 0; i < groupNames.length; i++ ) {
            if ( groupNames[i] == null )
                continue;

            data = new StringBuffer();
            for ( int k = 0; k < groupMembers[i].length; k++ ) {
                // Free slots hold -1 and are skipped.
                if ( groupMembers[i][k] < 0 )
                    continue;
                data.append( keys[groupMembers[i][k]] + ';' );
            }
            // Group lists are stored under their name prefixed with ':', which load() uses to tell
            // them apart from the other fields.
            store.appendValues( ':' + groupNames[i], new String[] { data.toString() } );
        }

        store.close();
        dirty = false;
    }

    /**
     * Loads and parses contacts and groups found in the record store.
     * @return True if the store held a saved list; otherwise the store is read again on the next call.
     */
    public final boolean load() {

        if ( loaded == false ) {
            String contacts = null;
            String blockedUsernames = null;
            String alertedUsernames = null;

            contacts = readField( "CNT" );
            blockedUsernames = readField( "BLO" );
            alertedUsernames = readField( "ALE" );

            store.close();
            ChatTextUtil.addKeys( blockedUsernames, blockedKeys );
            ChatTextUtil.addKeys( alertedUsernames, alertedKeys );

            // Parse and caches friends.
            //===========================

            int idx = 0;

            //Find EOL, indicating one friend entry.
            int endIdx = contacts.indexOf( "\r\n", 0 );

            String key;
            String label;
            String status;
            String flag;
            String extra;

            //As long as entries are found; a skipped entry still advances to the next one.
            for ( ; endIdx > idx; idx = endIdx + 2, endIdx = contacts.indexOf( "\r\n", idx ) ) {
                // A skipped entry still moves to the next CRLF; a failed parse or a full key table
                // ends the whole loop, so the entries after it are not loaded.
                String contact = contacts.substring( idx, endIdx );
                //If entry couldn't be extracted, just ignore it.
                try {
                    int fieldStart;
                    // The key must be non-empty and end before the first newline; an entry that
                    // starts with a newline or has none is skipped.
                    int fieldEnd = contact.indexOf( "\n", 0 );
                    if ( fieldEnd <= 0 )
                      continue;
                    key = contact.substring( 0, fieldEnd );

                    //Check for EOF
                    fieldStart = fieldEnd + 1;
                    if ( ( fieldEnd = contact.indexOf( "\n", fieldStart ) ) < fieldStart ||
                            fieldStart >= contact.length() )
                      continue;
                    label = contact.substring( fieldStart, fieldEnd );

                    //Check for EOF
                    fieldStart = fieldEnd + 1;
                    if ( ( fieldEnd = contact.indexOf( "\n", fieldStart ) ) < fieldStart ||
                            fieldStart >= contact.length() )
                      continue;
                    flag = contact.substring( fieldStart, fieldEnd );

                    //Check for EOF.
                    fieldStart = fieldEnd + 1;
                    if ( fieldStart >= contact.length() )
                      continue;
                    status = contact.substring( fieldStart );

                    //Allocate a key for the name, so that we know the ID of the user.
                    int index = allocateKey( key );

                    //If no key slot is left, stop parsing.
                    if ( index == -1 ) {
                        break;
                    }

                    //Split off the extra field.
                    if ( NetworkConfig.isYahooSelected() ) {
                        // The state and the extra are separated by a newline.
                        int extraSeparator = contact.indexOf( "\n", fieldStart );
                        if ( extraSeparator != -1 ) {
                            //Check for EOF
                            if ( extraSeparator < fieldStart || fieldStart >= contact.length() )
                              continue;

                            status = contact.substring( fieldStart, extraSeparator );

                            // The extra starts one character after the separator; it may be empty.
                            extra = contact.substring( extraSeparator + 1 );
                            extras[index] = extra;
                        }
                    }
                    //Write label, flag and status.
                    labels[index] = label;
                    // A non-numeric flag throws here, and the catch below ends parsing for all
                    // remaining entries.
                    flags[index] = Integer.parseInt( flag );
                    states[index] = status;
                } catch ( Exception ex ) {
                    //Catch all possible exceptions parsing a user.
                    break;
                }
            }


            // Parse and cache groups.
            //========================

            String[] groups = store.getNames();
            String groupName;
            for ( int i = 0; i < groups.length; i++ ) {
                // Names stored with a leading ':' are group lists; "CNT", "BLO" and "ALE" are
                // skipped here.
                if ( groups[i].startsWith( ":" ) ) {
                    groupName = groups[i].substring( 1 );
                    idx = 0;

                    //Find out which contacts belong to this group.
                    String groupList = readField( ':' + groupName );

                    //Parse contacts out of group.
                    int groupIdx = addGroup( groupName );
                    endIdx = groupList.indexOf( ";", 0);
                    // A list such as "a;b;" gives keys "a" and "b"; text after the last ';' is
                    // ignored, and an empty segment (";;") ends the loop.
                    while ( endIdx > idx ) {
                        key = groupList.substring( idx, endIdx );
                        insertIntoGroup( key, groupIdx );
                        idx = endIdx + 1;
                        endIdx = groupList.indexOf( ";", idx );
                    }
                }
            }
            // loaded becomes true when the store held a saved list, even an empty one (save()
            // always writes "CNT"); with nothing saved every later load() reads the store again.
            loaded = groups.length > 0;
        }
        return loaded;

    }

    /**
     * Deletes the backing store and resets the cursor.
     */
    public final void rewind() {
        if ( store != null )
          store.deleteStore();
        cursor = 0;
    }

    /**
     * Finds an unallocated key index, and inserts a non null key there.
     * @param key The key value to insert.
     * @return The index of the key or -1 if no space was available.
     */
    private int allocateKey( String key ) {
        int insertIndex = -1;
        // The loop runs to option 131, not keys.length; the arrays were sized from the same option
        // when this instance was built.
        for ( int i = 0, len = NetworkConfig.getIntSetting( (short) 131 ); i < len; i++ ) {
            if ( keys[i] == null ) {
                keys[i] = key;
                // Flag -1 means no known status: isAllowed is false for it, and isEnabled is false
                // for anything not above zero.
                flags[i] = -1; // No status known yet
                labels[i] = "";
                states[i] = "NOT_AVAILABLE";
                notes[i] = "";
                if ( NetworkConfig.isYahooSelected() )
                  extras[i] = "";
                keyCount++;
                insertIndex = i;
                break;
            }
        }

        // Every slot change drops this owner's pending entry, done even when no slot was free.
        pending.remove( recordId );

        return insertIndex;
    }

    /**
     * Removes a key from the cache and from the alerted list.
     * @param key The key to remove.
     */
    public final void removeKey( String key ) {
        int index = indexOfKey( key );

        if ( index != -1 ) {
            setAlerted( key, false );
            // Group slots holding this index are cleared, so a later allocateKey can reuse
            // the slot without the new key joining those groups.
            for ( int g = 0; g < groupMembers.length; g++ ) {
                if ( groupMembers[g] == null )
                    continue;
                for ( int k = 0; k < groupMembers[g].length; k++ ) {
                    if ( groupMembers[g][k] == index )
                        groupMembers[g][k] = -1;
                }
            }
            keys[index] = null;
            keyCount--;
        }

        pending.remove( recordId );
    }

    /**
     * Adds the specified group if it does not exist yet.
     * @param groupName The group name associated with the new group.
     * @return The index of the allocated group, or -1 if the group already exists or all group slots are full.
     */
    public final int addGroup( String groupName ) {
        int index = indexOfGroup( groupName );
        if ( index == -1 ) {
            for ( int i = 0, len = groupNames.length; i < len; i++ ) {
                if ( groupNames[i] == null ) {

                    //Allocate space for group name and contacts.
                    groupNames[i] = groupName;
                    // Each group starts with 30 member slots, all -1, and insertIntoGroup grows it
                    // by 30 at a time.
                    groupMembers[i] = new int[30];
                    //Initialize all contacts as not allocated.
                    for ( int k = 0; k < groupMembers[i].length; k++ ) {
                        groupMembers[i][k] = -1;
                    }

                    //Increase group count, and return added index.
                    groupCount++;
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removes a group from the record cache.
     * @param groupName The name of the group being removed.
     */
    public final void removeGroup( String groupName ) {
        int index = indexOfGroup( groupName );

        //If the group exists, remove it.
        if ( index >= 0 ) {
            groupNames[index] = null;
            groupMembers[index] = null;
            groupCount--;

            // Only the group list is removed from the store; contacts in it stay in the cache.
            store.removeKey( ":" + groupName );

        }
    }

    /**
     * Returns the names of all allocated groups.
     * @return The group names.
     */
    public final String[] getGroupNames() {
        // The result has groupCount entries, so groupCount must match the number of non-null
        // names.
        String[] groups = new String[groupCount];
        int idx = 0;
        for ( int i = 0; i < groupNames.length; i++ ) {
            if ( groupNames[i] != null )
                groups[idx++] = groupNames[i];
        }
        return groups;
    }

    /**
     * Returns the current group count.
     * @return An int with the current group count.
     */
    public final int getGroupCount() {
        return groupCount;
    }

    /**
     * Adds the specified contact to the specified group.
     * @param key The key being added to the group.
     * @param groupName The group name to add the contact to.
     */
    public final void addToGroup( String key, String groupName ) {
        int groupIndex = indexOfGroup( groupName );
        insertIntoGroup( key, groupIndex );
    }

    /**
     * Inserts the specified contact into the specified group index.
     * @param key The key being added to the group.
     * @param groupIndex The group index to which to add the contact.
     */
    private void insertIntoGroup( String key, int groupIndex ) {
        int keyIndex = indexOfKey( key );
        // An unknown key is added to the cache first; if no slot is free, -1 is stored and the
        // slot still reads as empty.
        if ( keyIndex == -1 )
          keyIndex = allocateKey( key );

        //Find the first available group slot.
        int len = groupMembers[groupIndex].length;
        int i;
        for ( i = 0; i < len; i++ ) {
            if ( groupMembers[groupIndex][i] == -1 ) {
                groupMembers[groupIndex][i] = keyIndex;
                return;
            }
        }

        //No open slot was found.
        //Copy the group and add another 30.
        int[] tmp = new int[groupMembers[groupIndex].length + 30];
        int j = 0;
        for ( j = 0; j < groupMembers[groupIndex].length; j++ ) {
            tmp[j] = groupMembers[groupIndex][j];
        }

        //Mark the new slots as empty.
        for ( ; j < tmp.length; j++ ) {
            tmp[j] = -1;
        }

        //Assign the new group to the old one, and use the first new slot.
        groupMembers[groupIndex] = tmp;
        groupMembers[groupIndex][i] = keyIndex;
    }

    /**
     * Attempts to remove the specified contact from the group.
     * @param key The key of the user to remove from the group.
     * @param groupName The group name to remove a user from.
     */
    public final void removeFromGroup( String key, String groupName ) {
        int groupIndex = indexOfGroup( groupName );
        int keyIndex = indexOfKey( key );

        //Find where the contact is in the group, then empty the slot it occupied.
        for ( int i = 0, len = groupMembers[groupIndex].length; i < len; i++ ) {
            if ( groupMembers[groupIndex][i] == keyIndex ) {
                groupMembers[groupIndex][i] = -1;
                break;
            }
        }
    }

    /**
     * Empties the specified group, removing each contact that is in no other group.
     * @param groupName The group name from which to remove users.
     * @return The removed keys, or null if the group was not found or has no slots.
     */
    public final Vector drainGroup( String groupName ) {
        Vector users = null;

        //Make sure a group was found.
        int groupIndex = indexOfGroup( groupName );
        if ( groupIndex < 0 )
            return null;

        int contactLength = groupMembers[groupIndex].length;
        //Check for empty group.
        if ( contactLength == 0 )
            return null;

        int keyIndex;
        boolean notEmpty = false;
        String name;
        users = new Vector();
        //If the key index is not -1, then the key is not empty.
        for ( int i =  0; i < contactLength; i++ ) {
            keyIndex = groupMembers[groupIndex][i];
            if ( keyIndex > -1 ) {
                name = keys[keyIndex];
                //Check if contact is in any other group. We only want to remove it if it's not.
                for ( int k = 0; k < groupNames.length; k++ ) {
                    //Only search for keys in groups that aren't the group being cleared.
                    if ( k != groupIndex && groupMembers[k] != null &&
                            groupNames[k] != null ) {
                        // The search continues after a match; notEmpty only needs to be set once
                        // and is reset for each slot.
                        if ( isMember( keyIndex, k ) )
                            notEmpty = true;
                    }
                }
                //Remove key if it's not in another group.
                if ( !notEmpty ) {
                    // removeKey also removes the key from the alerted list, and that call saves.
                    removeKey( name );
                    users.addElement( name );
                }
            }

            //Empty the slot regardless of whether it's in another group or is deleted.
            groupMembers[groupIndex][i] = -1;

            notEmpty = false;
        }
        return users;
    }

    /**
     * Get all groups that a given key belongs to.
     * @param key The key for which we want all group memberships.
     * @return A String[] with all group names the key belongs to.
     */
    public final String[] getGroupMembers( String key ) {
        String[] groups = null;
        int keyIndex = indexOfKey( key );
        int len = groupNames.length;
        Vector gs = new Vector();
        for ( int i = 0; i < len; i++ ) {
            // The key index is checked first, so an unknown key yields an empty array without
            // scanning groups.
            if ( keyIndex >= 0 && groupNames[i] != null && isMember( keyIndex, i ) ) {
                gs.addElement( groupNames[i] );
            }
        }

        groups = new String[gs.size()];
        gs.copyInto( groups );
        return groups;
    }

    /**
     * Returns true if the specified key exists in the record store.
     * @param key The key being checked.
     * @return True if the key was found.
     */
    public final boolean hasKey( String key ) {
        if ( indexOfKey( key ) != -1 )
            return true;
        else
            return false;
    }

    /**
     * Returns true if the group exists in the record store.
     * @param name The group name being checked.
     * @return True if the group was found.
     */
    public final boolean hasGroup( String name ) {
        if ( indexOfGroup( name ) != -1 )
            return true;
        else
            return false;
    }

    /**
     * Retrieves the status of whether the specified contact is in the specified group.
     * @param key The contact being checked.
     * @param groupName The group name for which we are checking membership.
     * @return True if the contact was found in the specified group.
     */
    public final boolean isInGroup( String key, String groupName ) {
        int keyIndex = indexOfKey( key );
        if ( keyIndex < 0 )
            return false;
        int groupIndex = indexOfGroup( groupName );
        // An unknown group name gives index -1, and the contact is then not in it.
        if ( groupIndex < 0 )
            return false;
        if ( isMember( keyIndex, groupIndex ) )
            return true;
        else
            return false;
    }

    /**
     * Returns true if the specified key is in the specified group.
     * @param keyIndex The key index which is a member.
     * @param groupIndex The group to check.
     * @return True if the key index was found in the group indices.
     */
    private boolean isMember( int keyIndex, int groupIndex ) {
        for ( int i = 0, len = groupMembers[groupIndex].length; i < len; i++ ) {
            if ( groupMembers[groupIndex][i] == keyIndex )
              return true;
        }
        return false;
    }

    /**
     * Checks if the RecordCache can accept further entries.
     * @return True if the cache refuses to allocate more key space.
     */
    public final boolean isFull() {
        boolean open = false;
        for ( int i = 0, len = NetworkConfig.getIntSetting( (short) 131 ); i < len; i++ ) {
            if ( keys[i] == null ) {
                open = true;
                break;
            }
        }
        if ( !open ) //Can't allocate anything further.
            return true;
        else
            return false;
    }

    /**
     * Returns the index of the specified key name.
     * @param key The username of the key being searched.
     * @return The index of the key, or -1 if no such key was found.
     */
    public final int indexOfKey( String key ) {
        int index = -1;

        //Iterate through contacts.
        for ( int i = 0, len = NetworkConfig.getIntSetting( (short) 131 ); i < len; i++ ) {
            if ( keys[i] != null && keys[i].equals( key ) ) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Get the index of the group with the specified name.
     * @param name The group name for which to search.
     * @return The index of the group or -1 if no such group was found.
     */
    private int indexOfGroup( String name ) {
        for ( int i = 0, len = NetworkConfig.getIntSetting( (short) 137 ); i < len; i++ ) {
            if ( groupNames[i] != null && groupNames[i].equals( name ) )
                return i;
        }
        return -1;
    }

    /**
     * Getter for the key found at a certain index.
     * @param index The index for which to return the key.
     * @return The key name at that index.
     */
    public final String getKey( int index ) {
        return keys[index];
    }

    /**
     * Check is a certain user is enabled or not enabled.
     * @param key The key to check.
     * @return True if the status was positive.
     */
    public final boolean isEnabled( String key ) {
        int i = indexOfKey( key );
        if ( i != -1 ) {
            if ( flags[i] > 0 ) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Check if status data is available for the specified user.
     * @param key The key to check.
     * @return True if the contact has a known status.
     */
    public final boolean isAllowed( String key ) {
        int i = indexOfKey( key );
        if ( i != -1 ) {
            if ( flags[i] >= 0 ) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Checks if the user at the specified index is enabled.
     * @param index The index of the key to check.
     * @return True if status is positive.
     */
    public final boolean isEnabledAt( int index ) {
        if ( flags[index] > 0 ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the whether the specified user is enabled.
     * @param key The key for which to set the status.
     * @param isEnabled True if the status is positive.
     */
    public final void setEnabled( String key, boolean isEnabled ) {
        int index = indexOfKey( key );
        if ( index != -1 ) {
            flags[index] = ( isEnabled ? 1 : 0 );
        }
    }

    /**
     * Retrieves the connection state of the specified contact.
     * @param key The contact to check.
     * @return The state code of the contact, or an empty string if the contact was not found.
     */
    public final String getState( String key ) {
        int index = indexOfKey( key );
        if ( index != -1 ) {
            return states[index];
        } else {
            return "";
        }
    }

    /**
     * Returns the state code of the user whose index is given.
     * @param index The index of the contact to find.
     * @return The state code for the specified contact.
     */
    public final String getStateAt( int index ) {
        if ( index != -1 ) {
            return states[index];
        } else {
            return "";
        }
    }

    /**
     * Setter or contact state.
     * @param key The user for which to assign a state code.
     * @param state The state being set for the user.
     */
    public final void setState( String key, String state ) {
        int index = indexOfKey( key );
        if ( index != -1 )
            states[index] = state;
    }

    /**
     * Sets the label for the specified user.
     * @param key The user for which the label needs to be updated.
     * @param label The label that will be set.
     */
    public final void setLabel( String key, String label ) {
        int index = indexOfKey( key );
        if ( index != -1 )
          labels[index] = label;
    }

    /**
     * Retrieves the label associated with the specified contact.
     * @param key The key for which the label should be returned.
     * @return The label associated with it, or the key if no label is set.
     */
    public final String getLabel( String key ) {
        int index = indexOfKey( key );
        String label = null;
        if ( index != -1 )
          label = labels[index];
        if ( ChatTextUtil.isEmpty( label ) )
          label = key;
        return label;
    }

    /**
     * Retrieves the label at the specified index.
     * @param index The index for which to return a UI label.
     * @return A UI label for a specific key index.
     */
    public final String getLabelAt( int index ) {
        if ( index != -1 )
            return labels[index];
        else
            return "";
    }

    /**
     * Adds the specified key to the blocked list.
     * @param key The key being blocked.
     * @param blocked True if the contact is blocked.
     */
    public final void setBlocked( String key, boolean blocked ) {
        setBlockedOrAlerted( blockedKeys, key, blocked );
    }

    /**
     * Returns true if the specified key is blocked.
     * @param key The key being checked if blocked.
     * @return True if the key is blocked
     */
    public final boolean isBlocked( String key ) {
        if ( blockedKeys.containsKey( key ) ) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the specified key to the alerted list.
     * @param key The user being set alerted status.
     * @param alerted True if the user should be flagged alerted.
     */
    public final void setAlerted( String key, boolean alerted ) {
        setBlockedOrAlerted( alertedKeys, key, alerted );
    }

    /**
     * Returns true if the specified user has been flagged as alerted.
     * @param key The user being checked.
     * @return True if the key is alerted.
     */
    public final boolean isAlerted( String key ) {
        if ( alertedKeys.containsKey( key )) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the note to be added to the specified key.
     * @param key The key for which to set the note.
     * @param note The message of the note.
     */
    public final void setNote( String key, String note ) {
        int index = indexOfKey( key );
        if ( index != -1 )
          notes[index] = note;
    }

    /**
     * Extracts the note from the specified index.
     * @param index The index for which to extract the note.
     * @return The note data.
     */
    public final String getNoteAt( int index ) {
        // Any index out of range, not only -1, gives an empty note, unlike getStateAt and
        // getLabelAt.
        if ( index == -1 || index >= notes.length )
          return "";
        else
          return notes[index];
    }

    /**
     * Sets the extra field for the specified user.
     * @param key The user to update.
     * @param extra The extra data to set.
     */
    public final void setExtra( String key, String extra ) {
        int index = indexOfKey( key );
        if ( index != -1 )
          extras[index] = extra;
    }

    /**
     * Returns the extra field for the specified user.
     * @param key The user for which to return the extra field.
     * @return A string with the extra field of the user or an empty string.
     */
    public final String getExtra( String key ) {
        int index = indexOfKey( key );
        String extra = null;
        if ( index != -1 )
          extra = extras[index];
        if ( ChatTextUtil.isEmpty( extra ) )
          extra = "";
        return extra;
    }

    /**
     * Reads the first value of a field, and otherwise returns an empty string.
     * @param fieldName The field to read.
     * @return Data on success, an empty string otherwise.
     */
    private String readField( String fieldName ) {
        String[] values = store.getValues( fieldName );
        // An absent field reads as "", so load() parses an empty contact list and no group
        // members.
        return values.length > 0 ? values[0] : "";
    }

    /**
     * Sets or removes a user from blocked or alerted list, and saves it to RMS.
     * @param table The hashtable to update.
     * @param key The user to update.
     * @param add Whether to add or remove the user. True adds it to the list.
     */
    private void setBlockedOrAlerted( Hashtable table, String key, boolean add ) {
        //Don't try to add or remove empty keys.
        if ( !ChatTextUtil.isEmpty( key ) ) {
            boolean previouslyExists = table.containsKey( key );
            if ( add ) {
                // Only the key matters; the value is an empty string.
                table.put( key, "" );
            } else {
                table.remove( key );
            }

            //If removed, or newly added, save.
            if ( !add || ( !previouslyExists && add ) ) {
                dirty = true;
                // Each change writes the full cache again through save().
                save();
            }
        }
    }

    /**
     * Returns a state string for the specified key.
     * @param name The name of the contact making a description.
     * @param isEnabled Whether the contact is enabled, or false for disabled.
     * @param state The state note attached to the contact.
     * @return The truncated label and the state description, separated by a newline.
     */
    public final String describe( String name, boolean isEnabled, String state ) {
        StringBuffer sb = new StringBuffer();
        
        sb.append( PromptScreen.fitText(
                getLabel( name ), DisplayManager.getWidth(), 0 ) + "\n" );
        sb.append( describeState( isEnabled, state ) );
        return sb.toString();
    }

    /**
     * Returns a localized description of a contact's state.
     * @param isEnabled Set whether the user is enabled or not.
     * @param state The state note of the contact.
     * @return A full state description for the specified contact.
     */
    public static String describeState( boolean isEnabled, String state ) {
        String message = null;

        if ( isEnabled ) {
            message = Strings.getString( 1003 );
            if ( !ChatTextUtil.isEmpty( state ) ) {
                if ( state.equals( "NOT_AVAILABLE" ) ) {
                    if ( NetworkConfig.isYahooSelected() ) {
                        message = Strings.getString( 54 );
                    } else if ( NetworkConfig.isMsnSelected() ) {
                        message = Strings.getString( 84 );
                    } else {
                        message = Strings.getString( 1019 );
                    }
                } else if ( state.equals( "DISCREET" ) ) {
                    message = Strings.getString( 1009 );
                }
            }
        } else {
            message = Strings.getString( 1020 );
        }

        return message;
    }

    /**
     * Adds the indexes of enabled, unblocked members of the group to the vector.
     * @param groupName The name of the group from which to return members.
     * @param v The vector to which to add the users.
     */
    public final void collectUnavailable( String groupName, Vector v ) {
        int index = indexOfGroup( groupName );
        if ( index < 0 )
          return;

        boolean isBlocked;
        boolean isAway;
        
        for ( int i = 0, len = groupMembers[index].length; i < len; i++ ) {
            if ( groupMembers[index][i] >= 0 ) {
                isBlocked = isBlocked( keys[groupMembers[index][i]] );
                // isBlocked and isAway are unused; the conditions below call the checks again.
                isAway = "NOT_AVAILABLE".equals( states[groupMembers[index][i]] );
                //In store or discreet mode, every enabled, unblocked user is added.
                if ( ( NetworkConfig.isYahooSelected() || NetworkConfig.isMsnSelected() )
                        && flags[groupMembers[index][i]] > 0 && !isBlocked( keys[groupMembers[index][i]] ) ) {
                    v.addElement( new Integer( groupMembers[index][i] ) );
                    //Otherwise only enabled, unblocked users that are not away.
                } else if ( ( !NetworkConfig.isYahooSelected() && !NetworkConfig.isMsnSelected() )
                        && flags[groupMembers[index][i]] > 0 && !isBlocked( keys[groupMembers[index][i]] )
                        && !"NOT_AVAILABLE".equals( states[groupMembers[index][i]] ) ) {
                    v.addElement( new Integer( groupMembers[index][i] ) );
                }
            }
        }
    }

    /**
     * Adds the indexes of disabled, blocked or away users to the vector.
     * @param v Vector to which to append the key indexes.
     */
    public final void collectVisible( Vector v ) {

        boolean showBlockedUsers = true;
        
        if ( NetworkConfig.isMsnSelected() ) {
          //Don't show blocked users in discreet mode.
          showBlockedUsers = false;
        }

        String key;
        int len = NetworkConfig.getIntSetting( (short) 131 );
        for ( int i = 0; i < len; i++ ) {
            //If the key doesn't exist don't use it.
            key = keys[i];
            if ( key != null ) {
                // In store mode only disabled or unknown contacts (flag 0 or -1) are added;
                // blocked and away ones are not.
                if ( ( NetworkConfig.isYahooSelected() && flags[i] <= 0 ) ) {
                    v.addElement( new Integer( i ) );
                } else if ( !NetworkConfig.isYahooSelected() ) {
                    if ( ( flags[i] <= 0 ) ||
                            ( ( showBlockedUsers ) && isBlocked( key ) ) ||
                            ( ( "NOT_AVAILABLE".equals( states[i] ) ) && !NetworkConfig.isMsnSelected() ) ) {
                        //When blocked users are hidden, leave them out.
                        if ( !showBlockedUsers ) {
                            if ( isBlocked( key ) ) {
                                continue;
                            } else {
                                v.addElement( new Integer( i ) );
                            }
                        } else {
                            v.addElement( new Integer( i ) );
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds all currently blocked contacts to the vector.
     * @param v The vector into which to add the blocked contacts.
     */
    public final void collectBlocked( Vector v ) {
        int len = NetworkConfig.getIntSetting( (short) 131 );
        for ( int i = 0; i < len; i++ ) {
            if ( keys[i] != null && isBlocked( keys[i] ) )
              v.addElement( new Integer( i ) );
        }
    }

    public static String categoryLabel( String category, boolean collective ) {
        if ( !ChatTextUtil.isEmpty( category ) && collective ) {
            if ( category.equals( "MP" ) ) {
                return Strings.getString( 13 );
            } else if ( category.equals( "CO" ) ) {
                return Strings.getString( 12 );
            } else if ( category.equals( "PD" ) ) {
                return Strings.getString( 15 );
            } else if ( category.equals( "CL" ) ) {
                return Strings.getString( 11 );
            }
        }
        if ( collective ) {
            return Strings.getString( 12 );
        } else {
            return Strings.getString( 14 );
        }
    }

    public static String categoryName( int index ) {
        String[] categoryNames = getCategoryNames();
        // Any index outside the array gives the string also used for a non-collective
        // categoryLabel.
        if ( index >= categoryNames.length ||
                index < 0 ) {
            return Strings.getString( 14 );
        } else {
            return categoryNames[index];
        }
    }

    public static short[] getCategoryCodes() {
        short[] codes = null;
        //Option 115 selects which categories are offered.
        int version = NetworkConfig.getIntSetting( (short) 115 );
        // Each branch lists its codes in the same order as the names from getCategoryNames, so an
        // index means the same category in both.
        if ( version == 10 ) {
            codes = new short[] { 9003, 9005, 9011, 9012 };
        } else if ( version == 2 ) {
            codes = new short[] { 9003, 9005 };
        } else if ( version == 1 ) {
            codes = new short[] { 9003, 9012 };
        } else {
            codes = new short[] { 9003, 9005, 9012 };
        }
        return codes;
    }

    public static String[] getCategoryNames() {
        int version = NetworkConfig.getIntSetting( (short) 115 );
        String[] categoryNames = null;
        if ( version == 10 ) {
            categoryNames = new String[] { Strings.getString( 1015 ),
                    Strings.getString( 1016 ),
                    Strings.getString( 84 ),
                    Strings.getString( 1014 ) };
        } else if ( version == 2 ) {
            categoryNames = new String[] { Strings.getString( 1015 ),
                    Strings.getString( 1016 ) };
        } else if ( version == 1 ) {
            categoryNames = new String[] { Strings.getString( 1015 ),
                    Strings.getString( 1014 ) };
        } else {
            categoryNames = new String[] { Strings.getString( 1015 ),
                    Strings.getString( 1016 ),
                    Strings.getString( 1014 ) };
        }
        return categoryNames;
    }

    /**
     * Combines state and status for the specified contact.
     * @param key The contact name for which to return the recalculated status.
     * @return The display code to use.
     */
    public final short getDisplayCode( String key ) {
        return computeDisplayCode( key, indexOfKey( key ) );
    }

    /**
     * Combines state and status for the specified contact.
     * @param key The contact name for which to return the recalculated status.
     * @param index The index of the contact, or -1 if unknown.
     * @return The display code to use.
     */
    public final short computeDisplayCode( String key, int index ) {
        int displayCode = 9007;
        //First check if the user is blocked, because this overrides all other conditions.
        boolean isBlocked = isBlocked( key );
        // A blocked contact gets 9013 when enabled and 9010 otherwise, whether or not it is
        // alerted.
        if ( isBlocked ) {
            if ( index != -1 && flags[index] > 0 )
              return 9013;
            return 9010;
        }
        boolean isAlerted = isAlerted( key );
            
        //First check if the contact has enabled status, because this affects the code from then on.
        if ( index != -1 ) {
            if ( flags[index] > 0 ) {
                // startsWith also matches any state that begins with "AVAILABLE"; it does not
                // match "NOT_AVAILABLE".
                if ( states[index].startsWith( "AVAILABLE" ) ) {
                    if ( isAlerted )
                      displayCode = 9008;
                    else if ( notes[index].startsWith( "MP" ) ) {
                        displayCode = 9004;
                    } else {
                        displayCode = 9003;
                    }
                } else if ( states[index].equals( "DISCREET" ) ) {
                    if ( notes[index].startsWith( "MP" ) ) {
                        displayCode = 9006;
                    } else {
                        displayCode = 9005;
                    }
                } else {
                    if ( isAlerted )
                      displayCode = 9008;
                    else if ( !NetworkConfig.isYahooSelected() && !NetworkConfig.isMsnSelected() ) {
                        displayCode = 9007;
                    } else {
                        displayCode = 9011;
                    }
                }
            } else {
                // Alerted contacts get 9009 when disabled or unknown, and 9008 when enabled.
                if ( isAlerted )
                  displayCode = 9009;
                else
                  displayCode = 9007;
            }
        }
        //Return the calculated status.
        return (short) displayCode;
    }
    
    /**
     * Checks if cursor is at the end of the cache.
     * @return True if no more entries are available.
     */
    public final boolean atEnd() {
        if ( cursor < groupCount )
            return false;
        else
            return true;
    }

    /**
     * Returns the number of groups remaining in the cache.
     * @return The group count minus the cursor.
     */
    public final int remaining() {
        return groupCount - cursor;
    }

    /**
     * Increments the cursor state, for looping through RecordCache through atEnd().
     */
    public final void advance() {
        cursor++;
    }

    /**
     * Sets the cursor to one past the last record.
     */
    public final void skipToEnd() {
        // The cursor goes one past groupCount, so remaining() is -1 after this and atEnd() is
        // true.
        cursor = groupCount + 1;
    }

    /**
     * Adds a listener for status updates to the RecordCache.
     * @param listener The listener.
     */
    public static void addListener( MainWindow listener ) {
        if ( listeners == null )
          listeners = new Vector();
        listeners.addElement( listener );
    }

    /**
     * Removes a listener for status updates from the RecordCache.
     * @param listener The listener.
     */
    public static void removeListener( MainWindow listener ) {
        if ( listeners != null )
          listeners.removeElement( listener );
    }

    /**
     * Broadcasts a status update to all listeners.
     * @param name The name of the contact whose status changed.
     */
    public static void notifyListeners( String name ) {
        if ( listeners != null ) {
            Enumeration subscribers = listeners.elements();
            while ( subscribers.hasMoreElements() ) {
                MainWindow subscriber = (MainWindow) subscribers.nextElement();
                // Listeners are given the name in the order they were added; the list is not
                // copied, so a listener added or removed during this loop changes what it sees.
                subscriber.enqueue( name );
            }
        }
    }

}
