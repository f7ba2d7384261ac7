/*
 * Keeps a contact roster made of sorted named groups plus two built-in groups, a default group and
 * a hidden group, and flattens it into one vector of display rows. Mutators such as addEntry,
 * setMembers and removeGroup change group contents, move focusIndex to follow inserted or removed
 * rows, and set a shared dirty flag. updateVisibleList rebuilds visibleItems from the default
 * group, then each named group, then the hidden group, and applies the search prefix. Rows are
 * ContactGroup headers, Avatar contacts or plain String rows, including the selfName placeholder
 * under an empty expanded group. loadLists reads group headers and per-group store names from a
 * record store, and restoreLists must run after it to fill those groups.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ContactList2
{
	/**
	 * Shared by every instance; getGroup compares names against it to return hiddenGroup, and
	 * isSpecialGroup lower-cases it, so the constructor must have set it first.
	 */
	public static String hiddenGroupName = null;
	/**
	 * Resource text id whose localized text becomes hiddenGroupName; -1 would skip the lookup.
	 */
	private int hiddenGroupId = -1;
	
	public static String defaultGroupName = null;
	private int defaultGroupId = -1;
	
	/**
	 * Named groups only, kept in case-insensitive label order by insertGroupSorted, except that
	 * loadLists appends them in stored order.
	 */
	private Vector groups = null;
	/**
	 * Flattened display rows, rebuilt by updateVisibleList; it starts with room for 32 and grows
	 * by one element at a time.
	 */
	private Vector visibleItems = null;

	public int expandFlag;
	/**
	 * Index into visibleItems of the focused row; mutators shift it so it stays on the same row
	 * after inserts and removals.
	 */
	public int focusIndex = 0;
	
	private ContactGroup hiddenGroup;
	private ContactGroup defaultGroup;
	
	public boolean autoExpand = true;
	/**
	 * Set by most mutators and read through isDirty.
	 */
	private boolean dirty = false;
	/**
	 * Prefix matched with startsWith against lower-cased names; updateVisibleList lower-cases it
	 * while searching, so matching ignores case.
	 */
	public String filterPrefix = "";
	public String selfName;
	/**
	 * -1 means the self name key had no text id, and selfName then holds the raw key.
	 */
	private int selfNameId = -1;
	
	public boolean loadingLists = false;
	public String lastRemovedName = null;
	private Object selected = null;
	/**
	 * When true, restoreLists deletes the per-group stores and the lists store after reading them.
	 */
	private boolean deleteStoresAfterLoad = true;
	/**
	 * Names of the per-group record stores read by loadLists; restoreLists consumes them and sets
	 * this back to null.
	 */
	private String[] storeNames = null;
		
	ContactList2()
	{
		// These text ids give the static group names that getGroup and isSpecialGroup match
		// against.
		hiddenGroupId = 525;
		defaultGroupId = 556;
		if (defaultGroupId != -1)
		{
			defaultGroupName = AppContext.resources.getLocalizedText(defaultGroupId);
		}
		if (hiddenGroupId != -1)
		{
			hiddenGroupName = AppContext.resources.getLocalizedText(hiddenGroupId);
		}
		
		groups = new Vector();
		visibleItems = new Vector(32,1);
		// The built-in groups are labelled with their numeric id as text, not with the localized
		// name, and both start collapsed.
		hiddenGroup = new ContactGroup(("" + hiddenGroupId),0,true);
		hiddenGroup.setExpanded(false);
		defaultGroup = new ContactGroup(("" + defaultGroupId),1,true);
		defaultGroup.setExpanded(false);
		
		String selfNameKey = "557";
		// When the key maps to a text id, reloadNames fetches selfName and also refreshes the
		// built-in group names.
		this.selfNameId = MiscUtil.lookupStringId(selfNameKey);
		if(this.selfNameId != -1) {
			this.reloadNames();
		}
		else {
			this.selfName = selfNameKey;
		}
	}
	
	/**
	 * Adds a contact to the default group. The display name comes from the same key in a named
	 * group (via findContact), else from name if it is not empty, else it stays null.
	 */
	public final void addEntry(String key, String name, long timestamp)
	{
		boolean wasEmpty = false;
		
		// Size is checked before the insert, because addEntryAt changes it.
		if (defaultGroup.getSize() == 0)
		{
			wasEmpty = true;
		}
		
		String displayName = null;
		
		Avatar avatar = findContact(key);
		int type = 0;
		if (avatar != null)
		{
			displayName = avatar.getDisplayName();
			type = avatar.type;
		}
		else
		{
			if (!MiscUtil.isEmptyText(name))
			{
				displayName = name;
			}
		}
		
		defaultGroup.addEntryAt(key,displayName,type,timestamp);
		this.dirty = true;
		
		// Opening a closed default group adds rows above the focus, so focusIndex moves down one;
		// a non-empty group moves it once more. Example: 3 items, state 1, focus 5 ends at 6;
		// empty group with state 0 and focus 0 ends at 1.
		if (defaultGroup.state == 0)
		{
			defaultGroup.state = 1;
			this.focusIndex++;
		}
		
		if (!wasEmpty)
		{
			this.focusIndex++;
		}
	}
	
	public final void removeEntry(String id)
	{
		// Focus moves up unless it is already 0, or the default group holds a single item and
		// focus is past 1. Example: size 4, focus 3 gives 2; size 1, focus 3 stays 3. It moves
		// even when no entry matches id.
		if ((defaultGroup.getSize() != 1 || this.focusIndex <= 1) && this.focusIndex > 0)
		{
			this.focusIndex--;
		}
		
		// Only the first Avatar whose fileName matches id is removed; String rows are skipped.
		for(Enumeration e = defaultGroup.getItems(); e.hasMoreElements();)
		{
			Object item = e.nextElement();
			if(item instanceof String)
			{
				continue;
			}
			
			Avatar avatar = (Avatar)item;
			String fileName = avatar.fileName;
			
			if (!MiscUtil.matchesText(fileName,id))
			{
				continue;
			}
			defaultGroup.removeItem((fileName));
			break;
		}
		
		this.dirty = true;
		defaultGroup.setChanged(true);
	}
	
	public final void rebuild()
	{
		setDefaultExpanded(true);
	}
	
	public final void setDefaultExpanded(boolean state)
	{
		defaultGroup.setExpanded(state);
		defaultGroup.setChanged(true);
		this.dirty = true;
	}
	
	/**
	 * Searches only the default group and returns the group's own lookup by the matched fileName.
	 */
	public final Avatar findEntry(String id)
	{
		for(Enumeration e = defaultGroup.getItems();e.hasMoreElements();)
		{
			Object item = e.nextElement();
			
			if(item instanceof String)
			{
				continue;
			}
			
			Avatar avatar = (Avatar)item;
			String fileName = avatar.fileName;
			
			if(!MiscUtil.matchesText(fileName,id))
			{
				continue;
			}
			return defaultGroup.getItem((fileName));
		}
		
		return null;
	}
	
	public final void markDirty()
	{
		this.dirty = true;
	}
	
	public final boolean isDirty()
	{
		return this.dirty;
	}
	
	public final void toggleDirty()
	{
		this.dirty = !this.dirty;
	}
	
	/**
	 * A null or empty name gives null. The dirty flag is set only when a new group is created.
	 */
	public final ContactGroup getOrCreateGroup(String name)
	{
		if (MiscUtil.isEmptyText(name))
		{
			return null;
		}
		
		ContactGroup group;
		if ((group = getGroup(name)) == null)
		{
			group = new ContactGroup(name, 1);
			
			insertGroupSorted(group);
			this.dirty = true;
		}
		
		return group;
	}
	
	/**
	 * Linear case-insensitive scan. A label equal to an existing one, ignoring case, is not
	 * inserted. Otherwise the group goes before the first greater label, or at the end. Example:
	 * [alpha, delta] plus "Beta" puts it at index 1.
	 */
	private void insertGroupSorted(ContactGroup cg)
	{
		int size = this.groups.size();
		
		String next;
		String grpName = cg.label.toLowerCase();
		
		int n;
		for(n = 0; n < size; n++)
		{
			ContactGroup curGrp = (ContactGroup)this.groups.elementAt(n);
			next = curGrp.label.toLowerCase();
			
			if (next.compareTo(grpName) == 0)
			{
				return;
			}
			
			if (next.compareTo(grpName) > 0)
			{
				// The contains check keeps the same group object from being inserted twice.
				if (!this.groups.contains(cg))
				{
					this.groups.insertElementAt(cg, n);
				}
				
				return;
			}
		}
		
		if (!this.groups.contains(cg))
		{
			this.groups.insertElementAt(cg, n);
		}
	}
	
	public final void removeGroup(String groupName)
	{
		ContactGroup group = getGroup(groupName);
		// A given name with no matching group is remembered in lastRemovedName, unless
		// AppContext.skipSplash is set.
		if ((groupName != null) && (group == null))
		{
			if (!AppContext.skipSplash)
			{
				this.lastRemovedName = groupName;
			}
		}
		
		if (group != null)
		{
			for(Enumeration e = group.getItems();e.hasMoreElements();)
			{
				Object item = e.nextElement();
				if(item instanceof String)
				{
					continue;
				}
				Avatar avatar = (Avatar)item;
				group.removeItem((avatar.fileName));
			}
			
			// getGroup may return a built-in group, which is not in groups, so removeElement then
			// leaves groups as it was.
			this.groups.removeElement(group);
			this.dirty = true;
			group.clearPending(false);
		}
		
		// The hidden group is marked changed whether or not a group was found.
		hiddenGroup.setChanged(true);
	}
	
	/**
	 * Removes named groups whose label is not in newGroups, then creates any missing ones.
	 * getGroupNames returns a new vector, so removals during the first loop do not disturb its
	 * iteration.
	 */
	public final void syncGroups(Vector newGroups)
	{
		Vector oldGroups = getGroupNames();
		int size = oldGroups.size();
		
		for(int n = 0; n < size; n++)
		{
			String currentName = (String)oldGroups.elementAt(n);
			
			// Membership is tested with Vector.contains, so it is an exact String match.
			if (!newGroups.contains(currentName))
			{
				removeGroup(currentName);
			}
		}
		
		size = newGroups.size();
		
		for(int n = 0; n < size; n++)
		{
			getOrCreateGroup((String)newGroups.elementAt(n));
		}
		
		this.dirty = true;
	}
	
	/**
	 * Unlike getOrCreateGroup, a group created here starts collapsed, and dirty is set even when
	 * the group already existed.
	 */
	public final void setGroupAttributes(String groupName, String id, String name, int type)
	{
		if (MiscUtil.isEmptyText(groupName))
		{
			return;
		}
		
		ContactGroup group;
		
		if ((group = getGroup(groupName)) == null)
		{
			group = new ContactGroup(groupName, 1);
			group.setExpanded(false);
			
			insertGroupSorted(group);
		}
		
		group.addEntry(id,name,0);
		this.dirty = true;
	}
	
	public final void setEntryStatus(String groupName, String id, boolean ignored)
	{
		ContactGroup group;
		// An unknown group name makes this do nothing.
		if ((group = getGroup(groupName)) != null)
		{
			group.setTitleWithKey(id, ignored);
		}
	}
	
	public final void setStatus(String groupName, String s)
	{
		setEntryStatus(groupName,s,false);
	}
	
	/**
	 * Makes the group's Avatar members match keys. An existing group loses every Avatar whose
	 * fileName is not in keys, and a missing group is created sorted.
	 */
	public final void setMembers(String groupName, Vector keys, Vector names)
	{
		ContactGroup group;
		if ((group = getGroup(groupName)) == null)
		{
			group = new ContactGroup(groupName, 1);
			insertGroupSorted(group);
		}
		else
		{
			for(Enumeration e = group.getItems();e.hasMoreElements();)
			{
				Object item = e.nextElement();
				if(item instanceof String)
				{
					continue;
				}
				Avatar avatar = (Avatar)item;
				String fileName = avatar.fileName;
				
				if (!keys.contains(fileName))
				{
					group.removeItem((fileName));
				}
			}
		}
		
		for(int n = 0; n < keys.size(); n++)
		{
			String fileName = (String)keys.elementAt(n);
			String name;
			
			// names may be shorter than keys; missing names become "". Example: keys [a, b, c]
			// with names [A] gives b and c an empty name.
			if (names.size() <= n)
			{
				name = "";
			}
			else
			{
				name = (String)names.elementAt(n);
			}
			
			group.addEntry(fileName,name,0);
			// The same key's value in the default group is updated too, so both views show the new
			// name.
			if (this.defaultGroup != null)
			{
				this.defaultGroup.setItemValue(fileName, name);
			}
		}
		
		group.setExpanded(false);
		this.dirty = true;
	}
	
	/**
	 * Applies the flag to every named group holding mName and then to the default group.
	 */
	public final void setEntryFlags(String mName, boolean newFlag, boolean isProtocolMsn)
	{
		Vector groupNames = new Vector(2);
		ContactGroup group;
		
		groupNames = getGroupsContaining(mName);
		
		for(int n = 0; n < groupNames.size(); n++)
		{
			group = getGroup((String)groupNames.elementAt(n));
			if(group != null)
			{
				group.setItemFlag(mName, newFlag, isProtocolMsn);
			}
		}
		
		this.defaultGroup.setItemFlag(mName, newFlag, isProtocolMsn);
		this.dirty = true;
	}
	
	/**
	 * Only named groups are scanned; the default and hidden groups keep the old id.
	 */
	public final void renameEntry(String oldId, String newId)
	{
		for(int n = 0; n < this.groups.size(); n++)
		{
			ContactGroup group = (ContactGroup)this.groups.elementAt(n);
			
			for(Enumeration e = group.getItems();e.hasMoreElements();)
			{
				Object item = e.nextElement();
				
				if(item instanceof String)
				{
					continue;
				}
				
				Avatar avatar = (Avatar)item;
				String fileName = avatar.fileName;
				
				if (!MiscUtil.matchesText(fileName, oldId))
				{
					continue;
				}
				
				group.renameItem(oldId,newId);
			}
		}
	}
	
	public final void updateEntry(String key, int status, int ignoredStatus, boolean hasUnreadMsgs, String title, String url, String[] groups, String caption, String description)
	{
		Vector groupNames = new Vector(2);
		ContactGroup group;
		
		// A key in no named group returns at once, so the default group's title is not updated
		// either.
		if ((groupNames = getGroupsContaining(key)).size() == 0)
		{
			return;
		}
		
		for(int n = 0; n < groupNames.size(); n++)
		{
			group = getGroup((String)groupNames.elementAt(n));
			if(group != null)
			{
				// groups here is the parameter array passed on to the group, not this.groups.
				group.updateItem(key, status, ignoredStatus, hasUnreadMsgs, title, url, groups, caption, description);
			}
		}
		
		defaultGroup.setItemValue(key, title);
		hiddenGroup.setChanged(true);
		
		Avatar avatar;
		
		// The default group's copy of the contact is marked for redraw.
		if ((avatar = findEntry(key)) != null)
		{
			(avatar).setDirty(true);
		}
	}
	
	/**
	 * Removes key from the group named groupName. The first named group holding key is found
	 * before the removal, and it is marked changed as well when it is a different group.
	 */
	public final void moveEntry(String groupName, String key)
	{
		ContactGroup group;
		if ((group = getGroup(groupName)) != null)
		{
			ContactGroup holder = getGroup(findGroupOf(key));
			group.removeItem(key);
	
			group.setChanged(true);
			
			if (holder != null && group != holder)
			{
				holder.setChanged(true);
			}
			
			this.dirty = true;
		}
	}

	/**
	 * groupName must resolve through getGroup, or cg is null and removeKey throws. Focus moves up
	 * one first because one row disappears.
	 */
	public final void setGroupVisible(String groupName, String id, boolean setVisible)
	{
		if (this.focusIndex > 0)
		{
			this.focusIndex--;
		}
		
		ContactGroup cg = getGroup(groupName);
		
		cg.removeKey(id, true);
		this.dirty = true;
	}

	/**
	 * Same precondition as setGroupVisible; focusIndex moves down one for the added row.
	 */
	public final void addGroupItem(String groupName, ValueHolder thePresence)
	{
		ContactGroup cg = getGroup(groupName);
		cg.setChanged(true);
		
		cg.addEntryKey(thePresence);
		this.dirty = true;
		
		this.focusIndex++;
	}
	
	public final void reload()
	{
		reloadNames();
	}
	
	/**
	 * Fetches the localized texts again, so a language change reaches selfName, the static group
	 * names and the built-in groups' strings; updateVisibleList calls this on every rebuild.
	 */
	public final void reloadNames()
	{
		if (this.selfNameId != -1)
		{
			this.selfName = AppContext.resources.getLocalizedText(selfNameId);
		}
		
		if (this.defaultGroupId != -1)
		{
			ContactList2.defaultGroupName = AppContext.resources.getLocalizedText(defaultGroupId);
		}
		
		if(this.hiddenGroupId != -1)
		{
			ContactList2.hiddenGroupName = AppContext.resources.getLocalizedText(hiddenGroupId);
		}
		
		if (this.defaultGroup != null)
		{
			this.defaultGroup.refreshStrings();
		}
		
		if (this.hiddenGroup != null)
		{
			this.hiddenGroup.refreshStrings();
		}
		
		this.dirty = true;
	}
	
	/**
	 * Only named groups are dropped; the default and hidden groups remain.
	 */
	public final void clearGroups()
	{
		groups.removeAllElements();
	}
	
	public final void reset()
	{
		// Collapses both built-in groups, because clearVisible also collapses the hidden group,
		// and empties the visible rows.
		defaultGroup.collapse();
		clearVisible();
		this.expandFlag = 0;
		this.focusIndex = 0;
	}
	
	private void clearVisible()
	{
		visibleItems.removeAllElements();
		visibleItems.trimToSize();
		hiddenGroup.collapse();
	}
	
	/**
	 * Returns vector of group names
	 */
	public final Vector getGroupNames()
	{
		// A new vector on each call, in groups order; the built-in groups are not included.
		Vector selected = new Vector(this.groups.size());
		for(int n = 0; n < this.groups.size(); n++)
		{
			selected.addElement(((ContactGroup)this.groups.elementAt(n)).label);
		}
		return selected;
	}
	
	/**
	 * Returns vector of group display names
	 */
	public final Vector getGroupStatuses()
	{
		Vector selected = new Vector(this.groups.size());
		for(int n = 0; n < this.groups.size(); n++)
		{
			selected.addElement(((ContactGroup)this.groups.elementAt(n)).getDisplayName());
		}
		return selected;
	}
	
	/**
	 * Returns list of group names a contact is in
	 * @param key		contact key
	 */
	public final Vector getGroupsContaining(String key)
	{
		// Named groups only; the built-in groups are not searched.
		Vector selected = new Vector(this.groups.size());
		ContactGroup cg;
		
		for(int n = 0; n < this.groups.size(); n++)
		{
			cg = (ContactGroup)this.groups.elementAt(n);
			if (cg.getItem((key)) != null)
			{
				selected.addElement(cg.label);
			}
		}
		
		return selected;
	}
	
	/**
	 * Case-insensitive match against the localized built-in names. str must not be null.
	 */
	public static boolean isSpecialGroup(String str)
	{
		boolean isSpecGrp = false;
		str = str.toLowerCase();
		
		String hiddenName = ContactList2.hiddenGroupName;
		String defaultName = ContactList2.defaultGroupName;
		
		if (str.equals(hiddenName.toLowerCase()) || str.equals(defaultName.toLowerCase()))
		{
			isSpecGrp = true;
		}
		
		return isSpecGrp;
	}
	
	/**
	 * Finds group contact belongs to
	 * @param key		contact key
	 */
	public final String findGroupOf(String key)
	{
		ContactGroup group;
		for(int n = 0; n < this.groups.size(); n++)
		{
			group = (ContactGroup)this.groups.elementAt(n);
			if(group.getItem((key)) != null)
			{
				return group.label;
			}
		}
		return null;
	}
	
	/**
	 * Finds contact in all contact groups
	 * @param key	key to find contact by
	 */
	public final Avatar findContact(String key)
	{
		Avatar avatar;
		
		// Named groups only, in sorted order; the first hit wins.
		for(int n = 0; n < this.groups.size(); n++)
		{
			ContactGroup group = (ContactGroup)this.groups.elementAt(n);
			if ((avatar = group.getItem((key))) != null)
			{
				return avatar;
			}
		}
		return null;
	}
	
	public final ContactGroup getGroupByTitle(String title)
	{
		int n = this.groups.size();
		
		// Scans from the end and matches on display name, so among duplicates the last group wins.
		while(--n >= 0)
		{
			if(MiscUtil.matchesText(title, ((ContactGroup)this.groups.elementAt(n)).getDisplayName()))
			{
				return (ContactGroup)this.groups.elementAt(n);
			}
		}
		
		return null;
	}
	
	/**
	 * Finds contact in a specific contact group
	 * @param groupName		name of a group
	 * @param key			contact key
	 */
	public final Avatar getEntry(String groupName, String key)
	{
		// An empty key gives null; groupName may name a built-in group through getGroup.
		if(MiscUtil.isEmptyText(key))
		{
			return null;
		}
		ContactGroup group;
		if ((group = getGroup(groupName)) == null)
		{
			return null;
		}
		return group.getItem((key));
	}
	
	/**
	 * Returns list of visible items
	 */
	public final Vector getVisibleItems()
	{
		return this.visibleItems;
	}
	
	/**
	 * Finds if item is an entry
	 * @param o		item to check
	 */
	public static boolean isEntry(Object o)
	{
		if(o instanceof Avatar)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns an item from the list of visible items
	 * @param n		item's index
	 */
	public final Object getItem(int n)
	{
		// Locked on visibleItems, so a read waits for a rebuild in progress. An index past the end
		// gives null; a negative index throws from Vector.elementAt.
		synchronized(this.visibleItems)
		{
			if (n < this.visibleItems.size())
			{
				return this.visibleItems.elementAt(n);
			}
			
			return null;
		}
	}
	
	/**
	 * Return entry's name
	 * @param o		a visible item
	 */
	public static String getEntryName(Object o)
	{
		String fileName;
		
		if(o == null)
		{
			return null;
		}

		if(o instanceof Avatar)
		{
			fileName = ((Avatar)o).fileName;
		}
		else
		{
			fileName = null;
		}
		
		return fileName;
	}
	
	/**
	 * Returns group name of an item
	 * @param n		index of the item in visible list
	 */
	public final String getItemName(int n)
	{
		Object o;
		
		// String rows have no group. An Avatar gives its owner's label, and any other object is
		// cast to ContactGroup.
		if ((o = getItem(n)) != null)
		{
			if(o instanceof String)
			{
				return null; 
			}
			else if(o instanceof Avatar)
			{
				return ((Avatar)o).owner.label;
			}
			else
			{
				return ((ContactGroup)o).label;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns group name of an item
	 * @param o		a visible item
	 */
	public static String nameOf(Object o)
	{
		if(o != null)
		{
			if(o instanceof String)
			{
				return null; 
			}
			else if(o instanceof Avatar)
			{
				return ((Avatar)o).owner.label;
			}
			else
			{
				return ((ContactGroup)o).label;
			}
		}
		
		return null;
	}
	
	public final int indexOfItem(Object item)
	{
		// Uses Vector.indexOf, so it gives -1 when the item is not shown.
		return this.visibleItems.indexOf(item);
	}
	
	public final void updateVisibleList()
	{
		// While AppContext.mirrored is set, the current rows are left as they are.
		if (AppContext.mirrored)
		{
			return;
		}
		
		synchronized (this.visibleItems)
		{
			ContactGroup cg;
			
			// An exception anywhere in the rebuild is caught with nothing done, leaving the rows
			// added so far.
			try
			{
				clearVisible();
				reloadNames();
				
				// The default group is opened automatically while the chat manager is active and
				// autoExpand is on.
				if (ChatController.getInstance().chatManager != null && ChatController.getInstance().chatManager.active && this.autoExpand && this.defaultGroup.state == 0)
				{
					this.defaultGroup.state = 1;
				}
				
				if (ChatController.searchMode)
				{
					this.filterPrefix = this.filterPrefix.toLowerCase();
				} 
				// Stays true until some default-group row passes the filter; if none passes, the
				// default header is removed below.
				boolean filtered = true;
				
				// For msn accounts the default group goes through addGroupItems, with name-ordered
				// insertion. Other accounts handle it inline, ordered by time.
				if(ChatController.getInstance().currentAccount.isProtocol("msn"))
				{
					addGroupItems(defaultGroup);
				}
				else
				{
					visibleItems.addElement(defaultGroup);
					
					// An active search forces the default group open so that its matches can be
					// shown.
					if (ChatController.searchMode && this.filterPrefix.length() > 0)
					{
						this.defaultGroup.state = 1;
					} 
					
					if (this.defaultGroup.state == 1)
					{
						// timestampHelper lines up index for index with data and holds each row's
						// age in ms (now minus timestamp); String rows get age 0.
						Vector timestampHelper = new Vector();
						Vector data = new Vector();
						Object secLastName = null;
						String lastName = null;
						long stamp = new Date().getTime();
						
						// An empty default group shows only the selfName placeholder.
						if (this.defaultGroup.getSize() == 0)
						{
							if (this.defaultGroup.state == 1)
							{
								data.addElement(this.selfName);
							}
						}
						else
						{
							for(Enumeration e = this.defaultGroup.getItems(); e.hasMoreElements();)
							{
								Object item = e.nextElement();
								
								if(item instanceof String)
								{
									data.addElement((String)item);
									timestampHelper.addElement(new Long(0));
									continue;
								}
								
								Avatar avatar = (Avatar)item;
								data.addElement(avatar);
								timestampHelper.addElement(new Long(stamp-avatar.getTimestamp()));
							}
							
							/* sort by timestamps */
							for(int i=0;i<timestampHelper.size();i++)
							{
								// Exchange sort by ascending age, so the newest contacts come
								// first and String rows, with age 0, go to the top. Example: ages
								// [5000, 0, 200] become [0, 200, 5000].
								for(int j=i+1;j<timestampHelper.size();j++)
								{
									if((Long)timestampHelper.elementAt(i) > ((Long)timestampHelper.elementAt(j)))
									{
										// The row at i is saved in lastName or secLastName before
										// slot i is overwritten, then written to slot j, so data
										// stays aligned with timestampHelper.
										Long tmpTstamp = (Long)timestampHelper.elementAt(i);
										Object item = data.elementAt(i);
										if(item instanceof String)
										{
											lastName = (String)item;
										}
										else
										{
											secLastName = (Avatar)item;
											lastName = null;
										}
											
										timestampHelper.setElementAt(timestampHelper.elementAt(j),i);
										timestampHelper.setElementAt(tmpTstamp,j);
										
										data.setElementAt(data.elementAt(j), i);
										if (lastName == null)
										{
											data.setElementAt(secLastName, j);
										}
										else
										{
											data.setElementAt(lastName, j);
										}
									}
								}
							}
						}
						
						/* add sorted entries that pass the filter */
						Vector selected = data;
						// Under an active search this flag is set for each row and cleared only
						// when the row matches. With no search every row is added.
						boolean firstFound = false;
						int k = 0;
					
						while(true)
						{
							if (k >= selected.size())
							{
								break;
							}
							
							Object o = selected.elementAt(k);
							
							if (ChatController.searchMode && this.filterPrefix.length() > 0)
							{
								firstFound = true;
								if (o instanceof String)
								{
									String low = ((String)o).toLowerCase();
									
									// A String row passes when its lower-cased text starts with
									// the prefix and is not equal to selfName.
									if (!low.equals((selfName)) && low.startsWith((filterPrefix)))
									{
										firstFound = false;
									}
								}
								else
								{
									String lowerFileName = (((Avatar)o).getValidFileName().toLowerCase());
									String lowerDisplayName = ((Avatar)o).getDisplayName().toLowerCase();
									
									// An Avatar passes on a file name or display name prefix, or
									// else on any space-separated word of the display name.
									// Example: prefix "sm" and "John Smith" gives words [john,
									// smith], so it passes.
									if (lowerFileName.startsWith(this.filterPrefix) || lowerDisplayName.startsWith(this.filterPrefix))
									{
										firstFound = false;
									}
									else
									{
										Vector words = new Vector();
										words = MiscUtil.splitByChar((((Avatar)o).getDisplayName().toLowerCase()), ' ');
										
										for(int i = 0; i < words.size(); i++)
										{
											String word = (String)words.elementAt(i);
											
											if(word.startsWith(this.filterPrefix))
											{
												firstFound = false;
												break;
											}
										}
									}
								}
							} 
							
							if(!firstFound)
							{
								filtered = false;
								if (o instanceof Avatar)
								{
									visibleItems.addElement((Avatar)o);
								}
								else
								{
									visibleItems.addElement((String)o);
								}
							}
							k++;
						}
					}
					
					if (ChatController.searchMode && this.filterPrefix.length() > 0)
					{
						if (filtered)
						{
							visibleItems.removeElement(defaultGroup);
						}
					}
				}
				// Named groups follow in sorted order, and the hidden group comes last.
				for(int l = 0; l < this.groups.size(); l++)
				{
					cg = (ContactGroup)this.groups.elementAt(l);
					addGroupItems(cg);
				}
				
				addGroupItems(this.hiddenGroup);
				this.visibleItems.trimToSize();
			}
			catch(Exception e)
			{
			}
		}
	
		Object tmp;
		String str;
		
		// A focused row other than the first that lands on the selfName placeholder moves up one.
		// Example: focus 3 on the placeholder becomes 2.
		if (this.visibleItems.size() > this.focusIndex)
		{
			if (this.focusIndex > 0)
			{
				if ((tmp = this.visibleItems.elementAt(this.focusIndex)) instanceof String)
				{
					if ((MiscUtil.matchesText((str = (String)tmp),this.selfName)))
					{
						if (--this.focusIndex < 0)
						{
							this.focusIndex = 0;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Appends one group header and its rows at the end of visibleItems; a group with an empty
	 * label is skipped entirely.
	 */
	private void addGroupItems(ContactGroup cg)
	{
		String groupName;
		if (MiscUtil.isEmptyText(groupName = cg.label))
		{
			return;
		}
		
		boolean filtered = false;
		// An active search forces the group open and starts filtered as true; the header is
		// removed at the end unless some row matched.
		if (ChatController.searchMode && this.filterPrefix.length() > 0)
		{
			filtered = true;
			cg.state = 1;
		} 
		
		this.visibleItems.addElement(cg);
		// The index of the row just after the header, where the placeholder lands if it is added.
		// String rows are inserted here and advance it, which keeps them ahead of the contacts.
		int indxSelf = this.visibleItems.size();
		
		// The placeholder is shown, when the group is open and not filtered, for a non-special
		// group with no active items or a special group with no items at all.
		if (!(cg.getActiveCount() == 0 && !isSpecialGroup(groupName)))
		{
			if (isSpecialGroup(groupName) && cg.getSize() == 0)
			{
				if (!filtered)
				{
					if (cg.state == 1)
					{
						this.visibleItems.addElement(this.selfName);
					}
				}
			}
		}
		else
		{
			if (!filtered)
			{
				if (cg.state == 1)
				{
					this.visibleItems.addElement(this.selfName);
				}
			}
		}
		
		boolean firstFound = false;
		Avatar contact;
		String str;
		
		for(Enumeration e = cg.getItems();e.hasMoreElements();)
		{
			Object o = e.nextElement();
			
			if(o instanceof String)
			{
				str = ((String)o);
				// String rows appear only in open groups. In search mode they need a prefix or
				// word match; an empty prefix matches every row.
				if(cg.state == 1)
				{
					if (ChatController.searchMode)
					{
						firstFound = true;
						if (!str.toLowerCase().startsWith((filterPrefix)))
						{
							Vector words = MiscUtil.splitByChar(str.toLowerCase(), ' ');
							for(int i = 0; i < words.size(); i++)
							{
								String word = (String)words.elementAt(i);
								
								if(word.startsWith(this.filterPrefix))
								{
									filtered = false;
									firstFound = false;
									break;
								}
							}
							
							if(firstFound)
							{
								continue;
							}
						}
						else
						{
							filtered = false;
						}
					} 
					this.visibleItems.insertElementAt(str, indxSelf++);
				}
			}
			else
			{
				contact = ((Avatar)o); 
				// A contact is listed when its group is hidden or default, or its type is
				// supported. Otherwise it is moved into hiddenGroup, which updateVisibleList
				// processes after the named groups.
				if ((cg != this.hiddenGroup && Avatar.isSupportedType(contact.type)) || cg == this.hiddenGroup || cg == this.defaultGroup)
				{
					if(cg.state == 1)
					{
						// The lower-cased display name is used both to filter and as the sort key
						// for findInsertIndex.
						str = contact.getDisplayName().toLowerCase();
						firstFound = true;
						if (ChatController.searchMode)
						{
							if (!(((Avatar)o).getValidFileName().toLowerCase().startsWith(this.filterPrefix) || str.startsWith((this.filterPrefix))))
							{
								Vector words = new Vector();
								words = MiscUtil.splitByChar(str, ' ');
								
								for(int i = 0; i < words.size(); i++)
								{
									String word = (String)words.elementAt(i);
									
									if(word.startsWith(this.filterPrefix))
									{
										filtered = false;
										firstFound = false;
										break;
									}
								}
								
								if (firstFound)
								{
									continue;
								}
							}
							else
							{
								filtered = false;
							}
						}
						
						// Skips one String row at indxSelf, then binary-searches to the end of the
						// list. The group being built is the last one in visibleItems, so that
						// range holds only its own rows; with nothing after it, the contact is
						// appended.
						int insertPosition = indxSelf;
						
						if (insertPosition < this.visibleItems.size() && this.visibleItems.elementAt(insertPosition) instanceof String)
						{
							insertPosition++;
						}
						
						if (insertPosition != this.visibleItems.size())
						{
							insertPosition = findInsertIndex(str,insertPosition,this.visibleItems.size()-1);
						}
						this.visibleItems.insertElementAt(contact, insertPosition);
					}
				}
				else
				{
					this.hiddenGroup.addItem(contact);
				}
			}
		}
		
		if (ChatController.searchMode && this.filterPrefix.length() > 0)
		{
			if (filtered)
			{
				visibleItems.removeElement(cg);
			}
		} 
	}

	/* binary search of the insert position by lower-cased display name */
	private int findInsertIndex(String name, int indxSelf, int length)
	{
		// Recursive binary search over the inclusive range [indxSelf, length]. It returns the
		// first index whose lower-cased display name is greater than name, or length+1 if none is,
		// so equal names go after existing ones. Example: ann, bob, eve at 5..7 with "carl":
		// position 6 (bob) is not greater, so it recurses on (7,7); eve is greater, so it returns
		// 7.
		int position = (int)((indxSelf+length)/2);
		
		if((((Avatar)this.visibleItems.elementAt(position)).getDisplayName().toLowerCase()).compareTo(name) > 0)
		{
			if(indxSelf == length)
			{
				return length;
			}
			else
			{
				if((position-1) < indxSelf)
				{
					position = indxSelf;
				}
				else
				{
					position -= 1;
				}
				
				position = findInsertIndex(name,indxSelf,position);
				return position;
			}
		}
		else
		{
			if(indxSelf == length)
			{
				return length+1;
			}
			else
			{
				position = findInsertIndex(name,position+1,length);
				return position;
			}
		}
	}

	/**
	 * Finds the first row that is an Avatar or a String other than the selfName placeholder;
	 * headers are skipped, and 0 is returned when there is none.
	 */
	public final int firstVisibleIndex()
	{
		Object o;
		String s;
		
		for(int i = 0; i < this.visibleItems.size(); i++)
		{
			if ((o = this.visibleItems.elementAt(i)) instanceof String)
			{
				if ((MiscUtil.matchesText((s = (String)o), this.selfName)))
				{
					continue;
				}
				
				return i;
			}
			
			if(o instanceof Avatar)
			{
				return i;
			}
		}
		
		return 0;
	}
	
	public final int[] getStates()
	{
		// Layout: [default state, hidden state, then named groups in groups order].
		int[] stateArray = new int[this.groups.size() + 2];
		stateArray[0] = this.defaultGroup.state;
		stateArray[1] = this.hiddenGroup.state;

		for(int i = 0; i < this.groups.size(); i++)
		{
			stateArray[i + 2] = ((ContactGroup)this.groups.elementAt(i)).state;
		}

		return stateArray;
	}

	/**
	 * Expects the getStates layout with the same groups in the same order. A longer array throws
	 * from elementAt, and a shorter one leaves the remaining groups unchanged.
	 */
	public final void setStates(int[] stateArray)
	{
		int counter = stateArray.length;
		this.defaultGroup.state = stateArray[0];
		this.hiddenGroup.state = stateArray[1];
		int i = 2;
		ContactGroup cg;
		
		while(i < counter)
		{
			cg = (ContactGroup)this.groups.elementAt(i - 2);
			cg.state = stateArray[i];
			++i;
		}
	}

	public final void toggleItem(Object item)
	{
		if (item instanceof ContactGroup)
		{
			ContactGroup cg = (ContactGroup)item;
			cg.toggleState();
		}
		else if (item instanceof String)
		{
			return;
		}
		else
		{
			Avatar avatar = (Avatar)item;
			// A contact that is not the default type and not locked toggles its own group; any
			// other contact toggles the hidden group. A String row returns before dirty is set.
			if (!avatar.isDefaultType())
			{
				
				if (!avatar.locked)
				{
					avatar.owner.toggleState();
				}
				else
				{
					this.hiddenGroup.toggleState();
				}
			} 
			else
			{
				this.hiddenGroup.toggleState();
			}
		}
	
		this.dirty = true;
	}

	public final void restoreLists(Account objAccount)
	{
		boolean msnData = false;
		// Does nothing until loadLists has filled storeNames; since it ends by setting storeNames
		// to null, a second call also does nothing.
		if(this.storeNames == null || this.storeNames.length == 0)
		{
			return;
		}
		
		if(objAccount.getProtocol().equals("msn"))
		{
			msnData = true;
		}
		
		try
		{
			for(int i = 0; i < this.storeNames.length; i++)
			{
				boolean protocolMsn = msnData;
				ContactGroup cgroup;
				RecordStore listRS = RecordStore.openRecordStore((this.storeNames[i]), false);
				
				if (listRS.getNumRecords() > 0)
				{
					RecordStoreStream pis = new RecordStoreStream();
					// Record 1 layout: int entry count, group label, then entries. Byte 0 is a key
					// string; any other byte is uin, nick, int clientInfo, flag byte, int state,
					// url, caption.
					pis.setBuffer(listRS.getRecord(1));
					
					int entriesNumber = pis.readInt();
					String groupLabel = pis.readString();
					cgroup = getGroup(groupLabel);
					
					// A store whose label matches no group is skipped without reading its entries.
					if (cgroup != null)
					{
						Avatar avatar = null;
						
						for(int k = 0; k < entriesNumber; k++)
						{
							boolean entryType = pis.readByte() == 0;
							if (entryType)
							{
								String groupTitle = pis.readString();
								cgroup.addKey(groupTitle);
							}
							else
							{
								String uin = pis.readString();
								String nick = pis.readString();
								int clientInfo = pis.readInt();
								
								byte theByte = pis.readByte();
								avatar = new Avatar(cgroup, uin, nick, clientInfo, System.currentTimeMillis(), null);
		
								avatar.state = pis.readInt();
								
								avatar.url = pis.readString();
								avatar.caption = pis.readString();
								cgroup.addItem(avatar);
								AppCanvas.refreshCanvas();
								
								// A flag byte of 1 sets the item flag, with msnData passed as the
								// protocol flag.
								if (theByte == 1)
								{
									cgroup.setItemFlag(uin, true, protocolMsn);
								}
							}
							
							AppCanvas.refreshCanvas();
						}
						
						if (cgroup.getSize() == cgroup.getLevel())
						{
							cgroup.setExpanded(false);
							AppCanvas.refreshCanvas();
						}
						
					}
				}
				listRS.closeRecordStore();
			}
			
			// Any Throwable before this point skips the deletions and leaves storeNames set.
			if(this.deleteStoresAfterLoad)
			{
				for(int i = 0; i < this.storeNames.length; i++)
				{
					try
					{
						RecordStore.deleteRecordStore(this.storeNames[i]);
					}
					catch (Exception e) { }
				}
				
				try
				{
					RecordStore.deleteRecordStore(("lists" + objAccount.getProtocol()));
				}
				catch(Exception e) { }
			}
			
			this.storeNames = null;
		}
		catch(Throwable e)
		{
		}
	}

	public final boolean loadLists(Account objAccount)
	{
		boolean loadListsOk = true;
		RecordStore listRS = null;
		
		try
		{
			// Opens without creating, so a missing store throws and this returns false.
			listRS = RecordStore.openRecordStore(("lists" + objAccount.getProtocol()),false);
			
			if (this.groups == null)
			{
				this.groups = new Vector();
			}
			
			if(listRS.getNumRecords() > 0)
			{
				RecordStoreStream pis = new RecordStoreStream();
				// Record 1 layout: account key string, int group count, and per group title, int
				// id, name, int nameID, int level. Then int store count and store names, then int
				// default state and an optional default group.
				pis.setBuffer(listRS.getRecord(1));
				
				int i = 0;
				ContactGroup cg;
				boolean protocolFlag = false;
				String oldName = objAccount.getStatusKey();
				String newName = pis.readString();
				
				// For msn the account's status key is mapped through ChatController.getValue
				// before being compared with the stored key.
				if (objAccount.getProtocol().equals("msn"))
				{
					oldName = ChatController.getInstance().getValue((oldName));
				}
				
				if(oldName.equals((newName)))
				{
					protocolFlag = true;
				}
				
				int groupsNumber = pis.readInt();
				
				while (i < groupsNumber)
				{
					String groupTitle;
					boolean logEnabled = protocolFlag;
					int id = -1;
					
					groupTitle = pis.readString();
					id = pis.readInt();
					String name = pis.readString();
					int nameID = pis.readInt();
					
					// The level int is read even for skipped groups so that the stream stays
					// aligned with the next group.
					if (!logEnabled)
					{
						// skip the group level of a list that belongs to another account
						pis.readInt();
						cg = null;
					}
					else if (MiscUtil.isEmptyText(groupTitle))
					{
						pis.readInt();
						cg = null;
					}
					else
					{
						// A group with a text id is labelled by the id as text and built with the
						// extra true argument, like the built-in groups.
						if (id != -1)
						{
							cg = new ContactGroup("" + id, 1, true);
						}
						else
						{
							cg = new ContactGroup(groupTitle, 1);
						}
						
						if (nameID != -1)
						{
							cg.setTitleWithKey("" + nameID, true);
						}
						else
						{
							cg.setTitle(name);
						}
						
						cg.setExpanded(true);
						
						int grpLevel = pis.readInt();
						cg.setLevel(grpLevel);
					}
					
					if(protocolFlag && cg != null)
					{
						this.groups.addElement(cg);
						AppCanvas.refreshCanvas();
					}
					
					i++;
				}
				
				int resNum = pis.readInt();
				this.storeNames = new String[resNum];
				
				for(int j = 0; j < resNum; j++)
				{
					this.storeNames[j] = pis.readString();
				}
				
				// Lists saved for another account are discarded: the lists store and every named
				// store are deleted, and false is returned.
				if (!protocolFlag)
				{
					try
					{
						listRS.closeRecordStore();
						RecordStore.deleteRecordStore(("lists" + objAccount.getProtocol()));
						for (int j = 0; j < this.storeNames.length; j++)
						{
							RecordStore.deleteRecordStore(this.storeNames[j]);
						}

						storeNames = null;
						listRS = (RecordStore) null;
						this.loadingLists = false;
						
						return false;
					}
					catch (Exception e)
					{
					}
				}
				
				int defaultGroupState = pis.readInt();
				if (defaultGroupState != 0)
				{
					Enumeration e = null;
					if(this.defaultGroup.getSize() != 0)
					{
						e = this.defaultGroup.getItems();
					}

					// e enumerates the old default group, captured before the swap. Its contacts
					// are re-parented into the loaded group; if readGroup gives null, the old
					// group is kept.
					ContactGroup loaded = readGroup(pis, objAccount);
					if (loaded != null)
					{
						this.defaultGroup = loaded;
					}
					else
					{
						e = null;
					}

					if(e != null)
					{
						while(e.hasMoreElements())
						{
							Avatar avatar = (Avatar)e.nextElement();
							avatar.owner = this.defaultGroup;
							this.defaultGroup.addItem(avatar);
						}
					}
				}
			}
			else
			{
				try
				{
					listRS.closeRecordStore();
					listRS = null;
					RecordStore.deleteRecordStore((new StringBuffer().append("lists").append(objAccount.getProtocol()).toString()));
				}
				catch(Exception e) { }
			}
			
			if (listRS != null)
			{
				listRS.closeRecordStore();
			}
		}
		catch (Throwable e)
		{
			loadListsOk = false;
			if (listRS != null)
			{
				try
				{
					listRS.closeRecordStore();
				}
				catch (Exception e2) { }
			}
		}
		
		// Reset on every exit path except the mismatched-account return, which resets it itself.
		this.loadingLists = false;
		return loadListsOk;
	}
	
	private static ContactGroup readGroup(RecordStoreStream bis, Account objAccount)
	{
		String groupTitle;
		ContactGroup cg;
		
		// An empty title gives null. The entry format matches restoreLists, except that key rows
		// are wrapped in a ValueHolder.
		if(MiscUtil.isEmptyText(groupTitle = bis.readString()))
		{
			return null;
		}
		
		cg = new ContactGroup(groupTitle, 1, true);
		cg.setExpanded(false);
		
		// A read failure partway through returns the group with the entries read so far.
		try
		{
			int entriesNumber = bis.readInt();
			
			for(int k = 0; k < entriesNumber; k++)
			{
				boolean entryType = (bis.readByte() == 0);
				Avatar contact;
				
				if (entryType)
				{
					ValueHolder keyHolder;
					String key = bis.readString();
					(keyHolder = new ValueHolder()).setValue(("" + key));
					cg.addEntryKey(keyHolder);
				}
				else
				{
					String uin = bis.readString();
					String nick = bis.readString();
					int clientInfo = bis.readInt();
					byte theByte = bis.readByte();
					contact = new Avatar(cg, uin, nick, clientInfo, System.currentTimeMillis(), null);
					
					contact.state = bis.readInt();
					contact.url = bis.readString();
					contact.caption = bis.readString();
					cg.addItem(contact);
					
					if (theByte == 1)
					{
						cg.setItemFlag(uin, true, objAccount.getProtocol().equals("msn"));
					}
				}
			}
		}
		catch (Throwable e)
		{
		}
		
		return cg;
	}

	public final String resolveDisplayName(String s)
	{
		String ret = s;
		String groupName;
		Avatar avatar;
		
		// Returns the display name of the contact in the first named group that holds it, or s
		// unchanged.
		if ((groupName = findGroupOf(s)) != null)
		{
			if ((avatar = getEntry(groupName, s)) != null)
			{
				ret = avatar.getDisplayName();
			}
		}
		
		return ret;
	}
	
	/**
	 * Matches on fileName or display name, first in named groups and then in the default group.
	 * The inner enumeration covers every default item, so a match returns on the first outer pass.
	 */
	public final Avatar findItem(String para)
	{
		Avatar avatar;
		
		for(int i = 0; i < this.groups.size(); i++)
		{
			ContactGroup cg = (ContactGroup)this.groups.elementAt(i);
			for(Enumeration e = cg.getItems(); e.hasMoreElements();)
			{
				Object item = e.nextElement();
				
				if(item instanceof String)
				{
					continue;
				}
				
				avatar = ((Avatar)item);
				
				if (MiscUtil.matchesText(avatar.fileName, para))
				{
					return avatar;
				}
				
				if (MiscUtil.matchesText(avatar.getDisplayName(), para))
				{
					return avatar;
				}
			}
		}
		
		for(int i = 0; i < this.defaultGroup.getSize(); i++)
		{
			for(Enumeration e = this.defaultGroup.getItems(); e.hasMoreElements();)
			{
				Object item = e.nextElement();
				
				if(item instanceof String)
				{
					continue;
				}
				
				avatar = (Avatar)item;
				
				if (MiscUtil.matchesText(avatar.fileName, para))
				{
					return avatar;
				}
				
				if (MiscUtil.matchesText(avatar.getDisplayName(), para))
				{
					return avatar;
				}
			}
		}
		return null;
	}

	public final String firstGroupName()
	{
		String name = null;
		
		// null when there are no named groups.
		if (this.groups.size() > 0)
		{
			name = ((ContactGroup)this.groups.elementAt(0)).label;
		}
		
		return name;
	}
	
	public final void selectAll() {
		// Opens the default group and every named group; the hidden group keeps its state but is
		// marked changed.
		this.defaultGroup.state = 1;
		
		for(int n = 0; n < this.groups.size(); n++)
		{
			ContactGroup group = (ContactGroup)this.groups.elementAt(n);
			group.state = 1;
		}
		
		this.hiddenGroup.setChanged(true);
		this.defaultGroup.setChanged(true);
		this.dirty = true;
	}

	public final void deselectAll()
	{
		// Unlike selectAll, this also closes the hidden group.
		this.hiddenGroup.state = 0;
		this.defaultGroup.state = 0;
		this.defaultGroup.setChanged(true);
		this.hiddenGroup.setChanged(true);
		ContactGroup cg;
		
		for(int i = 0; i < this.groups.size(); i++)
		{
			cg = (ContactGroup)this.groups.elementAt(i);
			cg.state = 0;
			cg.setChanged(true);
		}
		
		this.dirty = true;
	}

	public final void resetDefaultGroup(Account objAccount)
	{
		// Clears the account's properties, then removes each String row of the default group
		// through setGroupVisible, which also moves focus up by one for each row.
		objAccount.properties = (null);
		Object item;
		ContactGroup cg = getGroup(ContactList2.defaultGroupName);

		for (Enumeration e = cg.getItems(); e.hasMoreElements();)
		{
			if ((item = e.nextElement()) == null)
			{
				continue;
			}

			if (item instanceof String)
			{
				setGroupVisible(ContactList2.defaultGroupName, (String) item, true);
			}
		}
	}

	/**
	 * Finds contact group by its name
	 * @param name		name to search group by
	 */
	public final ContactGroup getGroup(String name)
	{
		if(name != null)
		{
			// Built-in names are matched exactly and first; named groups are searched from the end
			// with MiscUtil.matchesText.
			if(name.equals(ContactList2.hiddenGroupName))
			{
				return this.hiddenGroup;
			}
			else if(name.equals(ContactList2.defaultGroupName))
			{
				return this.defaultGroup;
			}
			else
			{
				int n = this.groups.size();
				
				while(--n >= 0)
				{
					if(MiscUtil.matchesText(name, ((ContactGroup)this.groups.elementAt(n)).label))
					{
						return (ContactGroup)this.groups.elementAt(n);
					}
				}
			}
		}
		
		return null;
	}
	
	public final void setSelected(Object o)
	{
		// Stores the selection and marks the item for redraw.
		this.selected = o;
		
		if(this.selected instanceof Avatar)
		{
			((Avatar)this.selected).setDirty(true);
			return;
		}
		if(this.selected instanceof ContactGroup)
		{
			((ContactGroup)this.selected).setChanged(true);
			return;
		}
	}
	
	public static void markItemChanged(Object o)
	{
		// Same marking as setSelected, without storing a selection.
		if(o instanceof Avatar)
		{
			((Avatar)o).setDirty(true);
			return;
		}
		if(o instanceof ContactGroup)
		{
			((ContactGroup)o).setChanged(true);
		}
	}
	
	public final Object getSelected()
	{
		return this.selected;
	}
}
