package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Static helpers for the chat store and the exclusion list. Instances are only the timer task that
 * turns the backlight off after an idle period.
 */
public class MessageNotifier extends TimerTask
{
    private static Timer timer = null;

    public static RecordStoreList chatStore;

    public static void openChatStore()
    {
        chatStore = new RecordStoreList("CHT", Config.readInt((short) 17), Config.readInt((short) 18), true);
    }

    public static void closeChatStore()
    {
        if (chatStore != null)
            chatStore.closeStore();
    }

    public static String[] listChats()
    {
        return chatStore.listKeys();
    }

    /**
     * Removes at most one ':' and then at most one '?', in that order.
     */
    public static String stripPrefix(String address)
    {
        if (address.startsWith(":"))
            address = address.substring(1);
        if (address.startsWith("?"))
            address = address.substring(1);

        return address;
    }

    public static String normalizeAddress(String key)
    {
        key = stripPrefix(key);

        return EntryStore.getDisplayName(key);
    }

    /**
     * The checks run in order, so a group or query prefix wins over the exclusion and '/' tests.
     */
    public static short addressType(String address)
    {
        short type;

        if (isGroupAddress(address))
            type = 243;
        else if (isQueryAddress(address))
            type = 5120;
        else if (isExcluded(address))
            type = 241;
        else if (address.indexOf('/') >= 0)
            type = 243;
        else
            type = 242;

        return type;
    }

    public static boolean isPath(String address)
    {
        return address.indexOf('/') >= 0;
    }

    public static boolean isGroupAddress(String address)
    {
        return address.startsWith(":");
    }

    public static boolean isQueryAddress(String address)
    {
        return address.startsWith("?");
    }

    public static String[] getMessages(String address)
    {
        return chatStore.getEntries(address);
    }

    public static void storeMessage(String address, String message)
    {
        chatStore.appendEntry(address, message);
    }

    public static void deleteChat(String address)
    {
        chatStore.remove(address);
    }

    /**
     * Info 2 records a query entry under "?" plus the address, replacing any earlier one. Any
     * other info wraps and stores the message. It is added to the open session if that session has
     * the same address; otherwise the address is marked in the exclusion list and a notice or list
     * refresh is raised.
     */
    public static boolean handleIncoming(String address, String msg, String senderName, short info)
    {
        String entry;
        boolean refreshList = false;
        boolean receiver = false;

        String[] msgs;
        int i;

        switch (info)
        {
            case 2:
                String queryAddress = new StringBuffer().append("?").append(address).toString();

                deleteChat(queryAddress);
                chatStore.appendEntry(queryAddress, address);
                setExcluded(queryAddress, true);
                refreshList = true;
                address = queryAddress;
                break;

            default:
                String displayName = null;
                entry = null;

                // A null sender name builds a prefix from the contact name; an empty one stores
                // the text as is.
                if (senderName == null)
                {
                    displayName = EntryStore.getDisplayName(address);

                    String prepend;
                    if (Config.readFlag((short) 113))
                        prepend = Strings.getString(103);
                    else
                        prepend = new StringBuffer().append(Strings.getString(104)).append(EntryStore.getDisplayName(address)).append(": ").toString();
                    entry = new StringBuffer().append(prepend).append(msg).toString();
                }
                else if (senderName.equals(""))
                {
                    entry = msg;
                }
                else
                {
                    displayName = senderName;

                    entry = new StringBuffer().append(senderName).append(":").append(msg).toString();
                }

                // Stores the wrapped lines so that the saved history matches the session view
                // width.
                msgs = UiHelper.wrapText(entry, MessageView.font2, MessageView.textWidth);

                for (i = 0; i < msgs.length; i++)
                {
                    storeMessage(address, msgs[i]);
                }

                receiver = Communicator.currentSession != null && Communicator.currentSession.address.equals(address);

                if (!receiver && !isExcluded(address))
                    setExcluded(address, true);

                if (receiver)
                {
                    for (i = 0; i < msgs.length; i++)
                    {
                        Communicator.currentSession.addLine(address, msgs[i]);
                    }
                }
                else
                {
                    if (Communicator.restoring)
                    {
                    }

                    if (!Communicator.notifyIncoming(address, displayName))
                        refreshList = true;
                }
                break;
        }

        if (!receiver)
        {
            boolean silent = false;

            if (Communicator.instance.mainScreen != null)
                Communicator.instance.mainScreen.onMessageFrom(address);

            if (refreshList && !silent)
            {
                Displayable d = Communicator.display.getCurrent();
                if (d instanceof MenuCanvas)
                    ((MenuCanvas) d).refresh();
            }
        }

        if (null != Communicator.display && Config.readFlag((short) 129))
            try
            {
                DeviceControl.startVibra(80, 1500);
            }
            catch (Throwable skip)
            {
            }

        try
        {
            // Turns the lights on and starts a 15 s timer that turns them off once the user has
            // been idle. Only one timer exists at a time.
            DeviceControl.setLights(0, 100);

            if (timer == null)
            {
                timer = new Timer();

                timer.scheduleAtFixedRate(new MessageNotifier(), 15000, 15000);
            }
        }
        catch (Throwable t)
        {
        }


        if (Config.readFlag((short) 130))
            Config.playAlert(info == 1);

        return true;
    }

    public static synchronized void clearChats()
    {
        // Clears the exclusion list together with the store so the two do not disagree.
        Config.writeString((short) 12, null);

        if (chatStore != null)
            chatStore.deleteStore();
    }

    /**
     * With a null address, returns whether the list has any entries. Entries are separated by '+'.
     */
    public static boolean isExcluded(String address)
    {
        String savedList = Config.readString((short) 12);

        if (Config.isEmpty(savedList))
            return false;

        if (address != null)
            if (Config.indexOfField(new StringBuffer(savedList), address, '+') > -1)
                return true;
            else
                return false;

        return !Config.isEmpty(savedList);
    }

    /**
     * Returns true only when the list changed. The transport is always told whether the list is
     * non-empty, even if nothing changed.
     */
    public static boolean setExcluded(String address, boolean exclude)
    {
        address = Config.getUserPart(address);
        String savedStr = Config.readString((short) 12);
        StringBuffer exclude_list = null;
        boolean oldVal = false;

        if (!Config.isEmpty(savedStr))
        {
            exclude_list = new StringBuffer(savedStr);

            oldVal = (Config.indexOfField(exclude_list, address, '+') >= 0);
        }

        boolean modified = false;

        address = Config.getUserPart(address);

        if (exclude && !oldVal)
        {
            if (exclude_list == null)
                exclude_list = new StringBuffer();

            Config.appendField(exclude_list, address, false, '+');
            Config.writeString((short) 12, exclude_list.toString());
            modified = true;
        }
        else if (!exclude && oldVal)
        {
            Config.removeField(exclude_list, address, '+');
            Config.writeString((short) 12, exclude_list.toString());
            modified = true;
        }

        SmsTransport.noteState(exclude_list != null && exclude_list.length() > 0);

        return modified;
    }

    /**
     * Fails when the target key already exists. Otherwise copies the address's messages under
     * groupDest and reports the result.
     */
    public static void showInviteResult(String address, String groupDest, Displayable parent, RecordStoreList store)
    {
        String[] messages;
        if (store.containsKey(groupDest))
            Communicator.showAlert(Strings.getString(13),
                                     AlertType.ERROR, parent);
        else
        {
            messages = getMessages(address);
            if (!store.appendEntries(groupDest, messages))
                Communicator.showAlert(Strings.getString(14),
                                         AlertType.ERROR, parent);
            else
                Communicator.showAlert(Strings.getString(68),
                                         AlertType.CONFIRMATION, parent);
        }
    }

    /**
     * Returns null for a successful result with a success code, a described error for a success
     * with another code, and a generic text for a failure.
     */
    public static String makeNotice(boolean success, String msg,
                                    ParsedDocument doc)
    {
        String notice = null;

        if (success && !Config.isSuccessCode(msg))
        {
            notice = Communicator.instance.transport.describeErrorWithContext(msg, doc.getSecondString(), (short) 999);
        }
        else if (!success)
            notice = Strings.getString(18);

        return notice;
    }

    /**
     * Keeps the lights on until the user has been idle more than 15 s, then turns them off and
     * clears the timer so the next message can start a new one.
     */
    public void run()
    {
        if (Communicator.instance.getIdleSeconds() > 15)
        {
            try
            {
                DeviceControl.setLights(0, 0);
            }
            catch (Throwable t)
            {
            }

            cancel();
            if (timer != null)
            {
                timer.cancel();
            }
            timer = null;
        }
    }

    private MessageNotifier()
    {
    }
}
