/*
 * Keeps a persistent store of chat entries, keyed by names that may carry a ':' or '?' prefix,
 * together with an "unseen" list held in string setting 170 as "+key+" tokens. initStore opens the
 * store and the list item; after that, the add, select and delete methods update the store and the
 * unseen string together and then call refreshList. refreshList shows or hides the item and
 * re-shows the current screen. Keys that start with '?' count as pending, and the timeout and
 * account state are updated whenever both the unseen list and the pending set become empty.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public final class BookmarkList implements CommandHandler
{

	/**
	 * Name used by addCommand, which deletes the entry ":" + key.
	 */
	private String key;
	public static RecordStoreCache store;
	private static Command openCommand;
	private static Command deleteCommand;
	private static Item listScreen;
	private static boolean loaded;
	
	/**
	 * Must run before any method that reaches store, because they use it without a null check
	 * (only saveStore and countPending check). The store name is "CHT" followed by string setting
	 * 0, so each account gets its own store. A previous list item is hidden before it is replaced,
	 * and loaded arms the one-time buddy-list focus in refreshList.
	 */
	public static void initStore()
	{
		String recordName = (new StringBuffer()).append("CHT").append(Settings.getString((short)0)).toString();
		store = new RecordStoreCache(recordName, Settings.getInt((short)7), Settings.getInt((short)8), true);
		if(listScreen != null)
			ItemListScreen.hideItem(listScreen);
		listScreen = BaseItem.create(null, 9001, null, "", -1, 3, 4);
		loaded = true;
	}
	
	public static void saveStore()
	{
		if(store != null)
			store.close();
	}
	
	public static String[] getItems()
	{
		return store.listKeys();
	}
	
	/**
	 * Removes a leading ':' and then a leading '?', so ":?x" becomes "x", but "?:x" becomes ":x".
	 */
	public static String stripPrefix(String key)
	{
		if(key.startsWith(":"))
			key = key.substring(1);
		if(key.startsWith("?"))
			key = key.substring(1);
		return key;
	}
	
	/**
	 * Returns 9001 for a key in the unseen list, otherwise 9014 for a '?' key, otherwise 9002, so
	 * an unseen '?' key still gives 9001.
	 */
	public static int screenIdFor(String name)
	{
		int screenId;
		if(containsEntry(name))
			screenId = 9001;
		else
			if(hasQuestionPrefix(name))
				screenId = 9014;
			else
				screenId = 9002;
				
		return screenId;
	}
	
	public static boolean hasColonPrefix(String key)
	{
		return key.startsWith(":");
	}
	
	public static boolean hasQuestionPrefix(String key)
	{
		return key.startsWith("?");
	}
	
	/**
	 * Touches the key before reading it, which the cache can use for its recency tracking.
	 */
	public static String[] getEntries(String bookmark)
	{
		store.touch(bookmark);
		return store.get(bookmark);
	}
	
	public static int getEntryCount(String bookmark)
	{
		return store.getRecordSize(bookmark);
	}
	
	public static void storeEntry(String key, String value)
	{
		store.put(key, value);
	}
	
	/**
	 * Removes the key from both the store and the unseen list. When neither unseen nor pending
	 * entries remain, the timeout is reset from int setting 154.
	 */
	public static void deleteEntry(String key)
	{		
		store.remove(key);
		setEntry(key, false);
		
		if(countAll() > 0 || countPending() > 0)
		{			
			if(((ImMidlet)MidletApp.app).session.isConnected())
			{
				Settings.instance();
				Settings.getInt((short)106);
			}
		}
		else
			Settings.setTimeout(Settings.getInt((short)154));
	}
	
	/**
	 * Both commands delete the ":" + key entry; the delete command also closes the current screen.
	 */
	public final void addCommand(Command cmd, Item item, ItemListScreen list)
	{
		if(cmd == openCommand)
			deleteEntry((new StringBuffer()).append(":").append(key).toString());
		
		if(cmd == deleteCommand)
		{
			deleteEntry((new StringBuffer()).append(":").append(key).toString());
			ImMidlet.screens.close();
		}		
	}
	
	public final Command[] getCommands(Item item, ItemListScreen list)
	{
		return new Command[0];
	}

	public final void onShow(Item item)
	{		
	}
	
	public final boolean isFinished()
	{
		return false;
	}
	
	/**
	 * The key is stored as a value under "?" + key. The earlier delete clears any previous copy
	 * and its unseen mark first. The refresh condition parses as itemCount > 0 or countPending() >
	 * 0.
	 */
	public static void selectEntry(String key, boolean network)
	{			
		String pendingKey = (new StringBuffer()).append("?").append(key).toString();	
		deleteEntry(pendingKey);
		storeEntry(pendingKey, key);	
		int itemCount = Settings.getString((short)170).length();
		refreshList(itemCount > 0 ? true : false || countPending() > 0);
		
		if(((ImMidlet)MidletApp.app).session.isConnected())
		{
			Settings.instance();
			Settings.getInt((short)106);
		}
		if(!network)
			Settings.clearPending();
	}
	
	public static boolean addEntry(String name, String body, String nick)
	{
		return addEntryFull(name, body, nick, (short)2, false);
	}
	
	public static boolean addEntryTyped(String key, String name, String nick, short entryType)
	{
		return addEntryFull(key, name, nick, entryType, false);
	}
	
	/**
	 * Always returns true. Types 1 and 4 are only appended to the message view and skip unseen
	 * tracking and the buddy-list rebuild. Otherwise a key whose view is not current is marked
	 * unseen only the first time. For keys without '?', the message list then shows it and selects
	 * index 0. A missing nick is looked up in the buddy store before the append.
	 */
	public static boolean addEntryFull(String key, String name, String nick, short entryType, boolean network)
	{
		if(Misc.isEmpty(nick))
			nick = ImMidlet.screens.session.buddyStore.lookupNickname(key);
		MessageView.appendMessage(key, nick, name, entryType);
		
		if(entryType == 1 || entryType == 4)
			return true;
		
		boolean composing = MessageView.isCurrent(key);
		Settings.instance();
		if(!composing)
		{
			if(!containsEntry(key))
			{				
				setEntry(key, true);
				
				if(((ImMidlet)MidletApp.app).session.isConnected())
				{
					Settings.instance();
					Settings.getInt((short)106);
				}
			
				if(!hasQuestionPrefix(key) && MessageView.messageList != null)
				{					
					MessageView.messageList.showEntry(key, false);
					MessageView.messageList.reload();
					MessageView.messageList.clearSelection();
					MessageView.messageList.selectIndex(0);				
				}		
			}
		}
				
		BuddyListScreen buddyList = ImMidlet.screens.buddyList;
		if(buddyList != null)
			buddyList.rebuildList();
		
		if(!Settings.isActive() || !Settings.isReady())
		{
			if(!network)
				Settings.clearPending();
		}
		
		return true;
	}
	
	/**
	 * Synchronized so that the unseen string and the store are cleared as one step relative to
	 * other synchronized callers.
	 */
	public static synchronized void clearAll()
	{
		Settings.setString((short)170, null);
		if(store != null)
			store.clear();
	}		
	
	/**
	 * A null key asks whether any unseen entry exists at all. The '+' delimiters on both sides
	 * stop "ab" from matching inside "+xab+".
	 */
	public static boolean containsEntry(String key)
	{
		int index;
		String unseenKeys = Settings.getString((short)170);
		if(key != null)
		{
			if((index = unseenKeys.indexOf((new StringBuffer()).append('+').append(key).append('+').toString())) > -1)
				return true;
			else
				return false;
		}
		else
		{
			if(!Misc.isEmpty(unseenKeys))
				return true;
			else
				return false;
		}
	}
	
	/**
	 * Each key adds two '+' characters, so "+a++b+" has 4 and gives 2. A key that itself contains
	 * '+' would skew the count.
	 */
	public static int countAll()
	{
		String unseenKeys = Settings.getString((short)170);
		if(Misc.isEmpty(unseenKeys))
			return 0;
		
		int index = 0;
		int count = 0;
		for(index = unseenKeys.indexOf("+"); -1 != index; index = unseenKeys.indexOf("+", index + 1))
			count++;

		count /= 2;
		return count;
	}
	
	private static int countItems()
	{
		String entries[] = BookmarkList.getItems();
		return entries.length;
	}
	
	/**
	 * Counts the names that MessageView.joinNames produces from the store keys; this can differ
	 * from the raw key count.
	 */
	public static int countProcessed()
	{
		String buddyMap[] = BookmarkList.getItems();
		String joinedBuddies[] = MessageView.joinNames(buddyMap);
		return joinedBuddies.length;
	}
		
	/**
	 * Adds or removes one "+bookmark+" token; an empty name is ignored. Removing b from "+a++b+"
	 * finds index 3 and joins "+a+" with the text from 3+1+2=6 on, giving "+a+". The list refresh
	 * and the account update run even when nothing changed, but the settings are flushed only
	 * after a change.
	 */
	public static void setEntry(String bookmark, boolean addIt)
	{		
		if(Misc.isEmpty(bookmark))
			return;
		
		int index, newLength;
		String unseenKeys = Settings.getString((short)170);
		boolean existsAlready = (index = unseenKeys.indexOf((new StringBuffer()).append('+').append(bookmark).append('+').toString())) >= 0 ? true : false;
		
		boolean modified = false;
		if(addIt && !existsAlready)
		{
			StringBuffer toAdd = new StringBuffer(unseenKeys);
			toAdd.append('+').append(bookmark).append('+');
			Settings.setString((short)170, unseenKeys = toAdd.toString());			
			modified = true;
		}
		else if(!addIt && existsAlready)
		{				
			StringBuffer toRemove = new StringBuffer();
			if(index == 0)
				unseenKeys = unseenKeys.substring(index + bookmark.length() + 2);
			else
				unseenKeys = toRemove.append(unseenKeys.substring(0, index)).append(unseenKeys.substring(index + bookmark.length() + 2)).toString();
			Settings.setString((short)170, unseenKeys.toString());
			modified = true;
		}
		
        newLength = unseenKeys.length();	
        refreshList(newLength > 0 ? true : false || countPending() > 0);

        // With no unseen and no pending entries left, the timeout comes from setting 154 and the
        // account flag for string setting 0 is cleared; otherwise the flag is set.
        if(newLength <= 0 && countPending() <= 0)
        {        	        	
        	Settings.instance();
        	Settings.getInt((short)106);
        	Settings.setTimeout(Settings.getInt((short)154));
        	Settings.setAccount(Settings.getString((short)0), false);
        }
        else
        {        	
        	if(((ImMidlet)MidletApp.app).session.isConnected())
        	{
        		Settings.instance();
        		Settings.getInt((short)106);
        	}
        	Settings.setAccount(Settings.getString((short)0), true);
        }
        	
        if(modified)
        	Settings.flush();
	}
	
	/**
	 * Creates the item lazily in case initStore has not run. The item is shown only when showEntry
	 * is set and the store has keys. The buddy-list focus happens once per initStore, and loaded
	 * stays set until a buddy list exists, so the focus is retried on later calls.
	 */
	public static void refreshList(boolean showEntry)
	{				
		if(listScreen == null)
			listScreen = BaseItem.create(null, 9001, null, "", -1, 3, 4);
		
        if(showEntry && countItems() > 0)
        {
        	ItemListScreen.showItem(listScreen, true);
        	if(ImMidlet.running && loaded)
        	{	    		
	    		BuddyListScreen buddyList = ImMidlet.screens.buddyList;
	    		if(buddyList != null)
	    		{
	    			buddyList.rebuildList();
	    			buddyList.focusConversation();
	    			loaded = false;
	    		}
        	}
        }
        else
        	ItemListScreen.hideItem(listScreen);
        
        // Re-shows the current screen so that it reflects the shown or hidden item.
        Screen current = DisplayManager.getScreen();
        if(current != null)
        	current.show();		
	}
	
	/**
	 * The record name is string setting 106, "_" and the title, for example "x" and "t" give
	 * "x_t", or just the title when the setting is empty. An existing name is refused with an
	 * alert. Each stored value is decoded before the values are copied into ms.
	 */
	public static void addNamedEntry(String screenId, String title, ViewHost screen, RecordStoreCache ms)
	{
		String recordName = Settings.getString((short)106);
		if(recordName != null && recordName.length() > 0)
			recordName = (new StringBuffer(recordName)).append("_").append(title).toString();
		else
			recordName = title;
		
		if(ms.contains(recordName))
		{			
			TextScreen.showAlert(null, Localizer.getString(1076), AlertType.ERROR, -2, screen, MidletApp.createCallback(screen));
			return;
		}
		
		String buddyMap[] = BookmarkList.getEntries(screenId);
		
		for(int index = 0; index < buddyMap.length; index++)
			buddyMap[index] = Settings.decodeValue(buddyMap[index]);
		
		boolean success = ms.addValues(recordName, buddyMap);
		if(!success)
		{
	    	TextScreen.showAlert(null, Localizer.getString(1090), AlertType.ERROR, -2, screen, MidletApp.createCallback(screen));
	    	return;
		}
		else
		{
	    	TextScreen.showAlert(null, Localizer.getString(1078), AlertType.CONFIRMATION, 1500, screen, MidletApp.createCallback(screen));
	    	return;
		}
	}
	
	/**
	 * Returns 0 before initStore has run. Otherwise it counts the keys that start with '?'.
	 */
	public static int countPending()
	{		
		if(store == null)
			return 0;
		int count = 0;
		String entries[];
		if((entries = store.listKeys()) == null)
			return 0;
		for(int index = 0; index < entries.length; index++)
			if(entries[index] != null && hasQuestionPrefix(entries[index]))
				count++;
		return count;
	}

	private BookmarkList()
	{
	}
	
}
