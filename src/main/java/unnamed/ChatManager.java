package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import com.oz.mobile.libraries.application.AppContext;

/**
 * Holds only static state and static helpers; the private constructor keeps callers on the static
 * members, and the instance methods exist only to satisfy CommandHandler.
 */
public final class ChatManager
    implements CommandHandler
{
    /** store for buddies */
    public static PersistentStringList chatList;

    /**
     * One shared status icon; init and updateStatus each create it only when it is missing or
     * after removing the old one.
     */
    private static FormItem statusAlert;

    /**
     * Set by init and cleared by updateStatus after the chat screen has been rebuilt once, so that
     * rebuild runs at most once per init.
     */
    private static boolean initialized = false;

    public static void init()
    {
        // create and open the chat data store
        chatList = new PersistentStringList("CHT" + NetworkConfig.getStringSetting((short) 0), NetworkConfig.getIntSetting((short) 7), NetworkConfig.getIntSetting((short) 8), true);
        
        // Calling init again would otherwise leave the previous icon registered with MenuScreen
        // alongside the new one.
        if (statusAlert != null)
        {
            MenuScreen.removeOverlay(statusAlert);
        }
        statusAlert = ItemFactory.createImageItem(null, 9001, "", 3, 4);

        initialized = true;
    }

    public static void close()
    {
        if (chatList != null)
        {
            chatList.close();
        }
    }

    /**
     * Removes at most one leading ':' and then one leading '?', in that order, so ":?abc" becomes
     * "abc" while "?:abc" becomes ":abc".
     */
    public static String stripPrefix(String u)
    {
        if (u.startsWith(":"))
        {
            u = u.substring(1);
        }
        if (u.startsWith("?"))
        {
            u = u.substring(1);
        }
        return u;
    }

    /**
     * Icon of a chat row: 9001 for an active chat, 9014 for a presence request (a key starting with
     * '?'), 9002 otherwise.
     */
    public static short chatType(String key)
    {
        short type;
        if (hasChat(key))
        {
            type = 9001;
        } else if (isPrivateQuery(key))
        {
            type = 9014;
        } else
        {
            type = 9002;
        }
        return type;
    }

    public static boolean isPrivateQuery(String key)
    {
        return key.startsWith("?");
    }

    /**
     * Touches the entry of the passed chat in the store
     * and returns its stored values.
     *
     * @param name name of the chat
     * @return values stored for the chat
     */
    public static String[] openChat(String name)
    {
        chatList.touchKey(name);
        return chatList.getValues(name);
    }

    public static void renameChat(String oldName, String newName)
    {
        chatList.putValue(oldName, newName);
    }

    /**
     * Drops the chat from the store and from the active list, then leaves the network mode set by
     * config 154 once no chat or pending entry remains.
     */
    public static void selectChat(String id)
    {
        chatList.removeKey(id);
        setActive(id, false);

        if (countChats() > 0 || countPending() > 0)
        {
          if (((ImMidlet)AppContext.engine).connection.isConnected())
          {
            ImMidlet.instance.displayHelper.setIndicator(NetworkConfig.getIntSetting((short) 106), true);
          }
        } else
        {
            // no chats left
            ImMidlet.instance.refreshStatus();
        }
    }

    /**
     * Removes the chat ":null" when no command is passed.
     */
    @Override
    public final void addCommand(Command cmd, FormItem alert, MenuScreen menu)
    {
        // With a null command both blocks run, so selectChat is called twice with the same key;
        // the second call finds nothing left to remove.
        if (cmd == null)
        {
          // String concatenation turns the null into the text "null", so the key removed is
          // ":null".
          selectChat(":" + (String)null);
        }

        if (cmd == null)
        {
            String item = ":" + (String)null;
            selectChat(item);
            ImMidlet.instance.refresh();
        }
    }

    @Override
    public final Command[] getCommands(FormItem alert, MenuScreen menu)
    {
        return new Command[0];
    }

    @Override
    public final void removeCommands(FormItem alert)
    {
    }

    /**
     * Stores an incoming entry for a chat and updates the UI.
     */
    public static boolean handleUrl(String id, String link, String name, short entryType)
    {
        // An empty name falls back to the display name from the contact list, so the later post of
        // a message action depends on that lookup returning text.
        if (ChatTextUtil.isEmpty(name))
        {
            name = ImMidlet.instance.connection.cache.getLabel(id);
        }
        EditScreen.appendMessage(id, name, link, entryType);

        // entries of type 1 and 4 are only stored
        if (entryType != 1 && entryType != 4)
        {
            // room is not current screen?
            boolean chatIsFocus = true;
            // The assignment records whether the conversation is on screen, and the body runs only
            // when it is not.
            if (!(chatIsFocus = ConversationScreen.isCurrent(id)))
            {
                // chat not active yet?
                if (!hasChat(id))
                {
                    setActive(id, true);
    
                    if (((ImMidlet)AppContext.engine).connection.isConnected())
                    {
                        ImMidlet.instance.displayHelper.setIndicator(NetworkConfig.getIntSetting((short) 106), true);
                    }
    
                    String recipient = id;
                    // Ids starting with '?' are the entries countPending counts, and they leave
                    // the open session untouched.
                    if (!id.startsWith("?") && ConversationScreen.session != null)
                    {
                        ConversationScreen.session.setKey(name, false);
                        ConversationScreen.session.updateIcon();
                        ConversationScreen.session.syncItemCounts();
                        ConversationScreen.session.moveSelection(0);
                        ConversationScreen.session.notifyListener();
                    }
                }
            }

            if (ImMidlet.instance.contactScreen != null)
            {
                ImMidlet.instance.contactScreen.rebuildList();
            }

            // While suspended, the entry is stored and the list rebuilt, but no message action,
            // indicator or notification follows.
            if (NetworkConfig.isSoundOn())
            {
                return true;
            }

            if (!ChatTextUtil.isEmpty(name))
            {
                ImMidlet.pendingUser = id;
                AppContext.engine.dispatch(AppContext.packLinkRequest(id, name));
            }

            if (((ImMidlet)AppContext.engine).connection.isConnected())
            {
                ImMidlet.instance.displayHelper.setIndicator(NetworkConfig.getIntSetting((short) 106), true);
            }

            // A set tab flag swallows exactly one notification and is then cleared, so the next
            // entry notifies again.
            if (!ImMidlet.networkFlags[NetworkConfig.getIntSetting((short) 106)])
            {
                NetworkConfig.notifyForNetwork();
            } else
            {
                ImMidlet.networkFlags[NetworkConfig.getIntSetting((short) 106)] = false;
            }
        }

        return true;
    }

    /**
     * Clears the list of active chats and deletes the chat store.
     */
    public static synchronized void reset()
    {
        // Clears the active-chat string first so hasChat and countChats report nothing even when
        // no store was opened.
        NetworkConfig.setStringSetting((short) 170, null);

        if (chatList != null)
        {
            chatList.deleteStore();
        }
    }

    /**
     * Checks if a chat is in the list of active chats.
     *
     * @param id name of the chat, or null to check for any active chat
     * @return true if the chat was found; false if not.
     */
    public static boolean hasChat(String id)
    {
        // When id is non-null, config 170 must be non-null or indexOf throws; the match needs the
        // '+' on both sides, so "ab" does not match "+abc+".
        int actualSize;
        String tmp = NetworkConfig.getStringSetting((short) 170);
        if (id != null)
        {
            if ((actualSize = tmp.indexOf("+" + id + "+")) > -1)
            {
                return true;
            } else
            {
                return false;
            }
        } else if (!ChatTextUtil.isEmpty(tmp))
        {
            return true;
        }
        return false;
    }

    /**
     * Helper method for counting the number of active
     * chats maintained by the {@link ChatManager}.
     *
     * @return number of active chats
     */
    public static int countChats()
    {
        int count = 0;
        String names = NetworkConfig.getStringSetting((short) 170);
        if (ChatTextUtil.isEmpty(names))
        {
            return 0;
        }

        // every active chat is enclosed in a pair of '+' separators
        int pos = names.indexOf("+");
        // Counts every '+', and each name adds two; for "+a++b+" there are 4 separators, so the
        // result is 2.
        while (-1 != pos)
        {
            pos = names.indexOf("+", pos + 1);
            count++;
        }

        return count / 2;
    }

    /**
     * Counts the entries that {@link ConversationScreen} derives
     * from the stored chat names.
     *
     * @return number of derived entries
     */
    public static int countMessages()
    {
        String[] names = chatList.getNames();
        String[] data = ConversationScreen.joinRecipients(names);

        return data.length;
    }

    /**
     * Config 170 holds names as "+id+" joined together, for example "+a++b+"; adding appends a
     * pair, removing cuts the pair out.
     */
    public static void setActive(String id, boolean addOrRemove)
    {
        if (ChatTextUtil.isEmpty(id))
        {
            return;
        }
        
        String tmp =
            NetworkConfig.getStringSetting((short) 170);
        int pos =
            tmp.indexOf("+" + id + "+");

        final boolean present = pos >= 0;
        if (addOrRemove && !present)
        {
            tmp = tmp + "+" + id + "+";
            NetworkConfig.setStringSetting((short) 170, tmp);
        } else if (!addOrRemove && present)
        {
            // remove the name along with both separators
            if (pos == 0)
            {
                // Cutting id.length()+2 characters from pos removes the name together with both
                // '+'; removing "a" from "+a++b+" leaves "+b+".
                tmp = tmp.substring(pos + id.length() + 2);
            } else
            {
                tmp = tmp.substring(0, pos) + tmp.substring(pos + id.length() + 2);
            }
            NetworkConfig.setStringSetting((short) 170, tmp.toString());
        }

        // An empty active string together with no pending entries turns off the indicator, the
        // network mode and the alert for config 0.
        final boolean hasData = tmp.length() > 0 ? true : false;

        // show the status icon while chats are present
        updateStatus(hasData || countPending() > 0);

        if (!hasData &&
            countPending() <= 0)
        {
            ImMidlet.instance.displayHelper.setIndicator(NetworkConfig.getIntSetting((short) 106), false);

            ImMidlet.instance.refreshStatus();

            NetworkConfig.setCheckedFor(NetworkConfig.getStringSetting((short) 0), false);
        } else
        {
          if (((ImMidlet)AppContext.engine).connection.isConnected())
          {
            ImMidlet.instance.displayHelper.setIndicator(NetworkConfig.getIntSetting((short) 106), true);
          }

          NetworkConfig.setCheckedFor(NetworkConfig.getStringSetting((short) 0), true);
        }
    }

    /**
     * Shows or removes the chat status icon and repaints the
     * current screen.
     * 
     * @param newStatus set true if the icon shall be shown
     */
    public static void updateStatus(boolean newStatus)
    {
        // create icon, if necessary
        if (statusAlert == null)
        {
            statusAlert = ItemFactory.createImageItem(null, 9001, "", 3, 4);
        }

        // The icon appears only when the store also has at least one name, even if newStatus is
        // true.
        if (newStatus && chatList.getNames().length > 0)
        {
            MenuScreen.addOverlay(statusAlert, true);

            // busy flag?
            if (ImMidlet.busy)
            {
                // only once after init
                if (initialized && ImMidlet.instance.contactScreen != null)
                {
                    ImMidlet.instance.contactScreen.rebuildList();
                    ImMidlet.instance.contactScreen.applyFocus();

                    // done
                    initialized = false;
                }
            }
        } else
        {
            MenuScreen.removeOverlay(statusAlert);
        }

        // trigger repaint
        Screen d = DisplayManager.getCurrentScreen();
        if (d != null)
        {
            d.repaint();
        }
    }

    /**
     * Copies the values of a chat into the passed store under the given id,
     * prefixed with the current network key if one is set.
     * 
     * @param name name of the chat to copy
     * @param id key of the new entry
     * @param callback screen shown after the alert
     * @param recipients target store
     */
    public static void createChat(String name, String id, ScreenCallback callback, PersistentStringList recipients)
    {
        // The new key is "<network>_<id>" when config 106 is set, which matches the keys
        // RoomListScreen filters on.
        String network = NetworkConfig.getStringSetting((short) 106);
        
        if (network != null &&
            network.length() > 0)
        {
            network = new StringBuffer(network).append("_").append(id).toString();
        } else
        {
            network = id;
        }

        // entry already present
        if (recipients.containsKey(network))
        {
            PromptScreen.showDataAlert(null, Strings.getString(1072), AlertType.ERROR, -2, callback, AppContext.packScreenRequest(callback));
            return;
        }

        // openChat also touches the source entry in chatList before its values are copied.
        boolean added = recipients.putValues(network, openChat(name));

        if (!added)
        {
            // store refused the entry
            PromptScreen.showDataAlert(null, Strings.getString(1086), AlertType.ERROR, -2, callback, AppContext.packScreenRequest(callback));
        } else
        {
            PromptScreen.showDataAlert(null, Strings.getString(1074), AlertType.CONFIRMATION, 1500, callback, AppContext.packScreenRequest(callback));
        }
    }
    
    /**
     * Null names are skipped; returns 0 before init opens the store.
     */
    public static int countPending()
    {
        if (chatList == null)
        {
            return 0;
        }

        int total = 0;

        String[] items = chatList.getNames();
        for (int i = 0; i < items.length; i++)
        {
            // ignore invalid entries
            if (items[i] == null) continue;
            
            if (items[i].startsWith("?"))
            {
                total++;
            }
        }

        return total;
    }
    
    public final boolean isEnabled()
    {
        return false;
    }

    private ChatManager()
    {
    }
}
