/*
 * Keeps up to five saved accounts in a persistent string list and shows them as a selectable menu.
 * Each account lives in a numbered slot 0 to 4 whose key is the prefix from buildKeyPrefix plus
 * the slot number. A slot holds six fields: the name, a session string, field 2, and three "T"/"F"
 * flags at 3 to 5. Static helpers find, read, write and update these records, and refresh the
 * shared, sorted accountNames after writes. The menu commands copy the chosen account into
 * NetworkConfig settings, and a confirmed delete removes a slot and shifts the later slots down,
 * so the filled slots stay contiguous.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import com.oz.mobile.libraries.application.AppContext;

public final class AccountListScreen extends ScreenBase
{
    private MenuScreen list;
    /**
     * Shared by all instances and the static helpers, and created lazily by initStore, so static
     * calls work before any screen exists.
     */
    private static PersistentStringList accountStore;
    /**
     * Slot keys are this prefix followed by the slot number, for example the prefix plus "3" for
     * slot 3.
     */
    private static String accountKeyPrefix;
    /**
     * Sorted account names; null until the first load, and cleared and refilled in place on each
     * later load.
     */
    private static Vector accountNames = null;
    private Command selectCommand;
    private Command infoCommand;
    private Command cancelCommand;
    private Command helpCommand;
    private Command exitCommand;
    /**
     * Text of the focused account item, captured at each command; it keeps its old value while the
     * new-account entry is focused.
     */
    private String selectedAccount;
    /**
     * Stays null when five accounts already exist, because no new-account entry is added then.
     */
    private ItemFactory newAccountItem;
    /**
     * Only the cancel command here sets it, to false.
     */
    public static boolean commitChanges = true;
    /**
     * Reset by the constructor and set true when the new-account entry is selected.
     */
    public static boolean creatingNew;

    public AccountListScreen(ImMidlet host, ScreenCallback callback)
    {
        super(host, callback);
        
        initStore();
        creatingNew = false;
        list = new MenuScreen(this);
        
        list.clearBackgroundImage();
        list.setCenterRows(false);
        list.reserveScrollBarSpace(true);
        
        loadAccountNames();
        
        list.addItem(ItemFactory.createCounter(3));
        for(int loop = 0; loop < accountNames.size(); loop++)
        {
            String accountName = (String) accountNames.elementAt(loop);
            ItemFactory item = ItemFactory.createSelectable(list, accountName, new int[] { 18 },
            							false, false, (short) 4);
            list.addItem(item);
        }
        
        // The new-account entry is offered only while a free slot remains, which matches the
        // five-slot limit in saveCurrentAccount.
        if(accountNames.size() < 5) {
            newAccountItem = ItemFactory.createSelectable(list, Strings.getString(121), new int[] { 17 },
            								 false, false, (short) 4);
            list.addItem(newAccountItem);
        }
        
        selectCommand = list.addCommand(list.createCommand(Strings.getString(47)));
        cancelCommand = list.addCommand(list.createCommand(Strings.getString(123)));
        infoCommand = list.addCommand(list.createCommand(Strings.getString(122)));
        // Not added to the menu's own commands; only getCommands hands it out, and only for
        // account items.
        helpCommand = list.createCommand(95);
        exitCommand = list.addCommand(MenuScreen.exitCommand);
    }

    protected final void build()
    {
        // Sets the inherited form to the account menu.
        form = list;
    }

    private static void initStore()
    {
        // Repeated calls reuse the one store.
        if(accountStore == null)
            accountStore = new PersistentStringList("ACCT", -1, -1, false);
    }

    /**
     * Rebuilt before every store access because NetworkConfig string 0 can change, and slots are kept per
     * value of that setting.
     */
    private static void buildKeyPrefix()
    {
        accountKeyPrefix = new StringBuffer().append("ACCT").append('-').append(NetworkConfig.getStringSetting((short) 0)).toString();
    }

    /**
     * Writes the active account into its existing slot, or into the next free slot if it is new.
     * Returns that slot number, or -1 when all five slots are taken.
     */
    public static int saveCurrentAccount()
    {
        int index;
        String currentAccount;
        // The account name comes from setting 140 when AIM is selected, and from setting 101
        // otherwise.
        if(NetworkConfig.isAimSelected())
            currentAccount = NetworkConfig.getStringSetting((short) 140);
        else
            currentAccount = NetworkConfig.getStringSetting((short) 101);
        String session = "";
        // A session is stored only when flag 116 is false and flag 117 is true; otherwise the
        // record keeps an empty session.
        if(!NetworkConfig.getFlag((short) 116) && NetworkConfig.getFlag((short) 117))
            session = NetworkConfig.getStringSetting((short) 102);
        String record[] = new String[6];
        // A name that is already saved reuses its slot, so saving the same account twice never
        // creates a second slot.
        index = findAccountIndex(currentAccount);
        record[0] = currentAccount;
        record[1] = session;
        if(index == -1) {
        	// Slots have no gaps, so the account count is the first free slot. With accounts in
        	// slots 0 to 2, the new one goes to slot 3; with all five taken it is not stored.
        	index = countAccounts() < 5 ? accountNames.size() : -1;
            // A new record gets an empty field 2 and takes flags 3, 4 and 5 from settings 117, 122
            // and 162.
            record[2] = "";
            record[3] = NetworkConfig.getFlag((short) 117) ? "T" : "F";
            record[4] = NetworkConfig.getFlag((short) 122) ? "T" : "F";
            record[5] = NetworkConfig.getFlag((short) 162) ? "T" : "F";
        } else {
        	String localRecord[];
            // An existing slot keeps its stored field 2 and flags. If the stored record does not
            // have six fields, fields 2 to 5 stay null.
            if(isValidRecord(localRecord = loadAccountRecord(currentAccount))) {
                record[2] = localRecord[2];
                record[3] = localRecord[3];
                record[4] = localRecord[4];
                record[5] = localRecord[5];
            }
        }
        // With index -1, storeAccount writes nothing.
        storeAccount(record, index);
        // Reloads so that accountNames includes a newly added name.
        loadAccountNames();
        return index;
    }

    /**
     * Writes the fields under the key for the given slot. A negative index skips the write and
     * returns false, and any exception also returns false.
     */
    public static boolean storeAccount(String accountFields[], int index)
    {
        try
        {
            boolean success = false;
            buildKeyPrefix();
            if(index >= 0)
            {
                initStore();
                PersistentStringList.ensureLocked();
                success = accountStore.appendValues((new StringBuffer()).append(accountKeyPrefix).append(index).toString(), accountFields);
                PersistentStringList.ensureLocked();
            }
            return success;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Reads slots from 0 upward and stops at the first missing or empty one, so it relies on the
     * filled slots having no gaps. For example, with slots 0 to 2 filled and slot 3 empty, it
     * loads three names. If an exception is thrown, accountNames keeps its previous contents, and
     * stays null if it was never loaded.
     */
    private static void loadAccountNames()
    {
        Vector unsortedAccountNames = new Vector();
        int pos = 0;
        buildKeyPrefix();
        try
        {
            initStore();
            PersistentStringList.ensureLocked();
            String record[];
            while((record = accountStore.getValues((new StringBuffer()).append(accountKeyPrefix).append(pos).toString())) != null && record.length > 0)
            {
                unsortedAccountNames.addElement(record[0]);
                pos++;
            }
            PersistentStringList.ensureLocked();
            sortAccountNames(unsortedAccountNames);
            unsortedAccountNames.removeAllElements();
        }
        catch(Exception e) { }
    }

    private static void sortAccountNames(Vector unsortedAccountNames)
    {
        String tmpNames[] = new String[unsortedAccountNames.size()];
        unsortedAccountNames.copyInto(tmpNames);
        // Each ids entry is the source index for that output position. If ids is {1, 0} for {"b",
        // "a"}, accountNames becomes {"a", "b"}.
        int ids[] = ChatTextUtil.sortIndices(tmpNames, true);
        // The Vector is reused instead of replaced, so code that holds a reference to it sees the
        // new order.
        if(accountNames == null)
            accountNames = new Vector();
        else
            accountNames.removeAllElements();
        for(int i = 0; i < ids.length; i++)
        {
            accountNames.addElement(unsortedAccountNames.elementAt(ids[i]));
        }
        unsortedAccountNames.removeAllElements();
    }

    /**
     * Reloads from the store on every call, which also refreshes the shared accountNames.
     */
    public static int countAccounts()
    {
        loadAccountNames();
        return accountNames.size();
    }

    /**
     * Checks slots 0 to 4 in order and returns the first slot whose field 0 equals the name, or -1
     * if none does. The name must be non-null whenever any slot is filled.
     */
    public static int findAccountIndex(String accountName)
    {
        int accountIndex = -1;
        buildKeyPrefix();
        initStore();
        PersistentStringList.ensureLocked();
        int loop = 0;
        do
        {
        	if(loop >= 5)
                break;
            String record[];
            if((record = accountStore.getValues((new StringBuffer()).append(accountKeyPrefix).append(loop).toString())) != null && record.length > 0 && accountName.equals(record[0]))
            {
                accountIndex = loop;
                break;
            }
            loop++;
        } while(true);
        PersistentStringList.ensureLocked();
        return accountIndex;
    }

    public static String[] loadAccountRecord(String accountName)
    {
        String record[] = null;
        // A null or empty name skips the store and returns null.
        if(!ChatTextUtil.isEmpty(accountName))
        {
            buildKeyPrefix();
            initStore();
            PersistentStringList.ensureLocked();
            int loop;
            // scan the stored slots until the record whose first field is the account name
            for(loop = 0; 
            		loop < 5 && ((record = accountStore.getValues((new StringBuffer()).append(accountKeyPrefix).append(loop).toString())) == null || 
            						record.length <= 0 || accountName == null || !accountName.equals(record[0])); 
            		loop++);
            PersistentStringList.ensureLocked();
        }
        return record;
    }

    private static void updateField(String accountName, short position, Object modifier)
    {
        String record[];
        // Needs a full six-field record and a found slot. Positions 0 to 2 pass these checks but
        // fall through the switch without writing anything.
        if(!isValidRecord(record = loadAccountRecord(accountName)) || position < 0 || position > 5)
            return;
        int index;
        if((index = findAccountIndex(accountName)) < 0)
        	return;
        switch(position)
        {
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        	// For positions 3 to 5, modifier must be a Boolean, or the cast throws.
        	record[position] = ((Boolean) modifier).booleanValue() ? "T" : "F";
            storeAccount(record, index);
            break;
        }
    }

    public static void setPinned(String accountName, boolean pinned)
    {
        // Writes flag field 3.
        updateField(accountName, (short) 3, new Boolean(pinned));
    }

    public static void setDefaultAccount(String accountName, boolean isDefault)
    {
        if(ChatTextUtil.isEmpty(accountName))
            return;
        if(accountNames == null)
            loadAccountNames();
        String record[] = null;
        // When setting the default, field 4 is first cleared on every listed account, so among the
        // listed accounts only the named one is left with it set. Clearing the flag touches only
        // the named account.
        for(int i = 0; isDefault && i < accountNames.size(); i++)
        {
            String tAccountName = (String) accountNames.elementAt(i);
            updateField(tAccountName, (short) 4, new Boolean(false));
        }
        updateField(accountName, (short) 4, new Boolean(isDefault));
        loadAccountNames();
    }

    public static String getDefaultAccountName()
    {
        String accountName = "";
        // countAccounts reloads accountNames, so the scan bound below matches the store. With no
        // accounts, the result is the empty string.
        if(countAccounts() > 0)
        {
            buildKeyPrefix();
            String record[] = null;
            initStore();
            int loop;
            // Stops at the first valid slot whose field 4 is "T".
            for(loop = 0; loop < accountNames.size() && (!isValidRecord(record = accountStore.getValues((new StringBuffer()).append(accountKeyPrefix).append(loop).toString())) || !isTrue(record[4])); loop++);
            accountName = record[0];
        }
        return accountName;
    }

    public static boolean isTrue(String bVal)
    {
        // Only the exact string "T" counts as true.
        if(bVal != null && bVal.equals("T"))
            return true;
        else
            return false;
    }

    public static boolean isValidRecord(String record[])
    {
        // A record is valid only with exactly six fields.
        if(record != null && record.length == 6)
            return true;
        else
            return false;
    }

    /**
     * Returns the text before the first "@": "user@host" gives "user", a name without "@" is
     * returned whole, and null gives "".
     */
    public static String stripDomain(String accountName)
    {
        if(accountName == null)
            accountName = "";
        String uid = accountName;
        int pos;
        if(accountName.length() > 0 && (pos = uid.indexOf("@")) != -1)
            uid = uid.substring(0, pos);
        return uid;
    }

    public static String getDomainPart(String accountName)
    {
        if(accountName == null)
            accountName = "";
        String domain = accountName;
        if(accountName.length() > 0)
        {
            int at;
            if((at = domain.indexOf("@")) != -1)
                domain = domain.substring(at);
            else
                domain = "";
        }
        if(domain.equals("@"))
            domain = "";
        return domain;
    }

    public static void setEnabledFlag(String accountName, boolean enabled)
    {
        // Writes flag field 5.
        updateField(accountName, (short) 5, new Boolean(enabled));
    }

    public final void addCommand(Command command, FormItem formItem, MenuScreen sender)
    {
        String record[] = null;
        // The formItem argument is replaced by the menu's focused item before any command is
        // handled.
        if((formItem = list.getFocusedItem()) != null && formItem != newAccountItem)
            selectedAccount = ((ItemFactory) formItem).getText();
        if(command == exitCommand)
        {
            ImMidlet.screenState = 7;
            ImMidlet.instance.refresh();
            return;
        }
        if(command == selectCommand)
        {
            // Selecting the new-account entry clears the login settings and goes straight to
            // screen state 1.
            if(formItem == newAccountItem)
            {
                creatingNew = true;
                resetFields();
            } else
            {
                // An account without a valid record leaves the screen as it is.
                if(!isValidRecord(record = loadAccountRecord(selectedAccount)))
                	return;
                String session = record[1];
                if(isValidRecord(record))
                {
                    int domainIndex = indexOfDomain(selectedAccount);
                    NetworkConfig.setIntSetting((short) 123, domainIndex);
                }
                // Drops the cached contact screen before the chat state is reinitialised for the
                // chosen account.
                if(host.contactScreen != null)
                    host.contactScreen = null;
                ChatManager.init();
                if(NetworkConfig.isAimSelected())
                    NetworkConfig.setStringSetting((short) 140, selectedAccount);
                else
                    NetworkConfig.setStringSetting((short) 101, selectedAccount);
                boolean isPinned = false;
                // A stored session is reused only when field 4 is "T".
                if(!ChatTextUtil.isEmpty(record[4]) && record[4].equals("T"))
                    isPinned = true;
                if(!ChatTextUtil.isEmpty(session) && isPinned)
                {
                    NetworkConfig.setStringSetting((short) 102, session);
                    NetworkConfig.setBooleanSetting((short) 117, true);
                    String networkStr = NetworkConfig.networkNames[NetworkConfig.getIntSetting((short) 106)];
                    // Under MSN, setting 125 is also set to 2 before the request is sent.
                    if(NetworkConfig.isMsnSelected())
                        NetworkConfig.setIntSetting((short) 125, 2);
                    // When the session is reused, a type-1 request carrying the name, session,
                    // network name and flag 117 is dispatched, and the method returns without
                    // changing the screen state.
                    Object profileArgs[] = AppContext.packCloseRequest();
                    Object contactArgs[] = AppContext.packFlagRequest(true);
                    Object groupArgs[] = AppContext.packBackRequest();
                    AppContext.engine.dispatch(AppContext.packRequest((short) 1, selectedAccount, session, networkStr,
                    											NetworkConfig.getFlag((short) 117),
                    											profileArgs, contactArgs, groupArgs));
                    return;
                } else
                {
                    // Without reuse, the session setting is cleared, so the login starts with no
                    // session.
                    NetworkConfig.setStringSetting((short) 102, "");
                }
            }
            ImMidlet.screenState = 1;
            host.refresh();
            return;
        }
        else
        if(command == cancelCommand)
        {
            // Cancel puts the focused name into the account setting with an empty session and
            // moves to screen state 1, like a fresh selection.
            commitChanges = false;
            if(NetworkConfig.isAimSelected())
                NetworkConfig.setStringSetting((short) 140, selectedAccount);
            else
                NetworkConfig.setStringSetting((short) 101, selectedAccount);
            NetworkConfig.setStringSetting((short) 102, "");
            if(isValidRecord(record))
            {
                int domainIndex = indexOfDomain(selectedAccount);
                NetworkConfig.setIntSetting((short) 123, domainIndex);
            }
            ImMidlet.screenState = 1;
            host.refresh();
        } else
        if(command == infoCommand)
        {
            // Shows a confirmation with the account name filled into string 124, and passes this
            // screen as the prompt's callback.
            PromptScreen chatDialog = new PromptScreen(host, this);
            String argument = selectedAccount;
            chatDialog.showConfirm(null, Strings.formatString(124, new String[] {
                argument
            }), false, null, 0, false);
            chatDialog.refresh();
        } else
        if(command == helpCommand)
        {
            host.showScreen(host.getDisplay());
            return;
        }
    }

    /**
     * Clears the account name for the selected network, the session, flags 117 and 122, and, under
     * Yahoo, setting 143.
     */
    private static void resetFields()
    {
        if(NetworkConfig.isAimSelected())
            NetworkConfig.setStringSetting((short) 140, "");
        else
            NetworkConfig.setStringSetting((short) 101, "");
        NetworkConfig.setStringSetting((short) 102, "");
        NetworkConfig.setBooleanSetting((short) 117, false);
        if(NetworkConfig.isYahooSelected())
            NetworkConfig.setStringSetting((short) 143, "");
        NetworkConfig.setBooleanSetting((short) 122, false);
    }

    public final void onEvent(String text, int id, int command, boolean select)
    {
        switch(command)
        {
        case 0: // '\0'
        {
            // Case 0 with a true select runs the delete. Any other call falls through to refresh.
            if(select)
            {
                // delete the selected account and move the following slots down by one
                int index = findAccountIndex(selectedAccount);
                buildKeyPrefix();
                initStore();
                PersistentStringList.ensureLocked();
                boolean success = accountStore.removeKey((new StringBuffer()).append(accountKeyPrefix).append(index).toString());
                // Moving later slots down keeps them contiguous, which loadAccountNames depends
                // on. For example, deleting slot 1 renames slot 2 to 1, then 3 to 2, then 4 to 3.
                if(index < 4)
                {
                    for(int move = index + 1; move < 5; move++)
                    {
                        String sourceKey = (new StringBuffer()).append(accountKeyPrefix).append(move).toString();
                        String targetKey = (new StringBuffer()).append(accountKeyPrefix).append(move - 1).toString();
                        // Stops shifting at the first rename that reports failure.
                        if(!(success = accountStore.renameKey(sourceKey, targetKey)))
                            break;
                    }
                }
                PersistentStringList.ensureLocked();
                resetFields();
                host.refresh();
                // After a delete, the host is refreshed and the break skips the default branch.
                break;
            }
        }
        default:
        {
        	refresh();
            break;
        }
        }
    }

    public final Command[] getCommands(FormItem formItem, MenuScreen sender)
    {
        Vector commands = new Vector();
        commands.addElement(selectCommand);
        // The new-account entry offers only select; account items also get info, cancel and help.
        if(formItem != newAccountItem)
        {
            commands.addElement(infoCommand);
            commands.addElement(cancelCommand);
            commands.addElement(helpCommand);
        }
        Command cmds[] = new Command[commands.size()];
        commands.copyInto(cmds);
        commands.removeAllElements();
        return cmds;
    }

    public final boolean isEnabled()
    {
        return false;
    }

    public static int indexOfDomain(String accountName)
    {
        int index = 0;
        String domainList[];
        if((domainList = ChatTextUtil.splitSemicolon(Strings.getString(76))) != null && domainList.length > 1)
        {
            index = domainList.length - 1;
            for(int i = 0; domainList != null && i < domainList.length; i++)
                if(domainList[i].equals(getDomainPart(accountName)))
                {
                    index = i;
                    break;
                }

        }
        return index;
    }

    public static String getDomainAt(int index)
    {
        String domain = "";
        String domainList[];
        // Only indices 0 to length-2 return an entry, so the last index, which indexOfDomain uses
        // when nothing matches, gives "".
        if((domainList = ChatTextUtil.splitSemicolon(Strings.getString(76))) != null && index > -1 && index < domainList.length - 1)
            domain = domainList[index];
        return domain;
    }
}
