package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

/**
 * Joined names are kept in config string 15 as concatenated "+name+" segments. A ':' prefix marks
 * a channel and '?' marks a query.
 */
public final class ChannelController implements CommandHandler {

    private String channelName;
    private static BaseItem chatScreen;
    private Command leaveCommand;
    private Command exitCommand;
    public static ChatRoom chatRoom;

    static {
        new Vector(2, 1);
    }

    public static void initChat() {
        chatRoom = new ChatRoom("CHT", AppConfig.getInt((short) 19), AppConfig.getInt((short) 20), true);
        chatScreen = ItemFactory.create(null, 16385, "", -1, 3);
    }

    public static void closeChat() {
        if (chatRoom != null) {
            chatRoom.close();
        }
    }

    /**
     * Requires initChat to have run, since chatRoom is otherwise null.
     */
    public static String[] getHistory() {
        return chatRoom.getChannels();
    }

    /**
     * Strips at most one ':' and then one '?', in that order: ":?x" gives "x", but "?:x" gives
     * ":x".
     */
    public static String stripPrefix(final String channel) {
        String temp = channel;

        if (temp.startsWith(":")) {
            temp = temp.substring(1);
        }

        if (temp.startsWith("?")) {
            temp = temp.substring(1);
        }

        return temp;
    }

    /**
     * Order matters. A '?' name that is also joined gets the joined code, not the query code.
     */
    public static short classify(final String channel) {
        if (isChannel(channel)) {
            return (short) 16387;
        } else if (isJoined(channel)) {
            return (short) 16385;
        } else if (isQuery(channel)) {
            return (short) 16399;
        }

        if (channel.indexOf('/') >= 0) {
            return (short) 16387;
        }

        return (short) 16386;
    }

    private static boolean isChannel(final String channel) {
        return channel.startsWith(":");
    }

    public static boolean isQuery(final String channel) {
        return channel.startsWith("?");
    }

    public static String[] getMessages(final String key) {
        // Load the key first so the read below sees its stored messages.
        chatRoom.load(key);

        return chatRoom.getMessages(key);
    }

    public static int countMessages(final String key) {
        return chatRoom.countMessages(key);
    }

    public static void storeMessage(final String channel, final String msg) {
        chatRoom.save(channel, msg);
    }

    public static void leaveChannel(final String channel) {
        setJoined(channel, false);
        chatRoom.remove(channel);
    }

    /**
     * Both commands leave the ':' channel, and exit also triggers the timeout path.
     */
    public final void handleCommand(final Command command, final BaseItem chatItem, final MenuScreen uiScreen) {
        App.instance.resetIdleCounter();

        if (command == leaveCommand) {
            leaveChannel(':' + channelName);
        }

        if (command == exitCommand) {
            leaveChannel(':' + channelName);
            App.instance.onTimeout();
        }
    }

    public final void onFieldChanged(final BaseItem chatItem) {
    }

    public final boolean isValid() {
        return false;
    }

    public final Command[] getCommands(final BaseItem item, final MenuScreen screen) {
        return new Command[0];
    }

    public static void openQuery(final String msg) {
        final String chatId = '?' + msg;

        // Leaving first drops the joined mark and the room's entry for this id before the message
        // is stored.
        leaveChannel(chatId);

        // Store message in query window.
        storeMessage(chatId, msg);

        AppConfig.playNotification(false);
    }

    /**
     * Always returns true. Type 1 only prints, without marking joined or refreshing anything.
     */
    public static boolean joinChannel(String source, final String msg, String nick, final short type) {
        System.gc();

        // Fall back to the label of the source when no nick is given.
        if (IconText.isEmpty(nick)) {
            nick = App.instance.mainView.textField.getLabel(source);
        }

        // Print text block.
        MessageScreen.appendMessage(source, nick, msg, type);

        if (type == 1) {
            return true;
        }

        // Mark the source as joined unless it is current or already joined.
        if (!MessageScreen.isCurrent(source) && !isJoined(source)) {
            setJoined(source, true);
        }
        // Refresh the main menu.
        final FolderScreen folder = App.instance.mainMenu;

        if (folder != null) {
            folder.markDirty();
        }

        // Small screens stop here, so the pending title is kept and no notification plays.
        if (AppConfig.isSmallScreen()) {
            return true;
        }

        // Clear notification for message title.
        App.setPendingTitle(source, null);

        AppConfig.getInstance();
        AppConfig.getInt((short) 106);
        AppConfig.playNotification(false);

        return true;
    }

    /**
     * Synchronized on the class, so concurrent resets don't interleave.
     */
    public static synchronized void resetChat() {
        // Clear the joined channel list.
        AppConfig.setString((short) 15, null);

        if (chatRoom != null) {
            chatRoom.reset();
        }
    }

    public static boolean isJoined(final String filter) {
        // Check if chat channels are joined in config.
        final String channels = AppConfig.getString((short) 15);

        if (filter != null) {
            // Matching with both '+' delimiters avoids substring hits: in "+ab+", filter "a" finds
            // nothing. A null filter instead asks whether any name is joined.
            final int findIdx = channels.indexOf('+' + filter + '+');

            if (findIdx > -1) {
                return true;
            } else {
                return false;
            }
        }

        return !IconText.isEmpty(channels);
    }

    /**
     * Removal cuts name length plus two chars at the match. For "+a++bc+", removing "bc" (index 3)
     * leaves "+a+". The menu follows the list even when nothing changed.
     */
    public static void setJoined(final String channel, final boolean enabled) {
        // Get chat channel index range.
        String channels = AppConfig.getString((short) 15);
        final int findIdx = channels.indexOf('+' + channel + '+');
        final boolean isJoined = findIdx >= 0;

        if (enabled && !isJoined) {
            channels += ('+' + channel + '+');
            AppConfig.setString((short) 15, channels);
        } else if (!enabled && isJoined) {
            if (findIdx == 0) {
                // Remove first channel from list.
                channels = channels.substring(findIdx + channel.length() + 2);
            } else {
                // Remove channel from list in any position.
                channels = channels.substring(0, findIdx) + channels.substring(findIdx + channel.length() + 2);
            }

            // Update list of joined channels in config.
            AppConfig.setString((short) 15, channels.toString());
        }

        // Update chat main on/off button details.
        setMenuVisible(channels.length() > 0);

        AppConfig.getInstance();
        AppConfig.getInt((short) 106);
    }

    public static void setMenuVisible(final boolean mainVisible) {
        if (mainVisible) {
            MenuScreen.addOverlay(chatScreen);
        } else {
            MenuScreen.removeOverlay(chatScreen);
        }
    }

    /**
     * The key becomes config 106 plus '_' plus name, for example "u1" and "log" give "u1_log". A
     * null or empty config value uses name alone. Each outcome shows exactly one alert through
     * handler.
     */
    public static void sendMessage(final String channel, final String name, final EventHandler handler, final ChatRoom chatRoom) {
        // Prefix the key with the configured value when one is set.
        final String current = AppConfig.getString((short) 106);
        final String target = ((current != null) && (current.length() > 0)) ? new StringBuffer(current).append('_').append(name).toString() : name;

        // Refuse an existing key.
        if (chatRoom.exists(target)) {
            Dialog.showAlert(Messages.getString(1073), AlertType.ERROR, handler);
            return;
        }

        // Store messages behind key.
        final boolean stored = chatRoom.addMessages(target, getMessages(channel));

        // Report a failed store.
        if (!stored) {
            Dialog.showAlertFor(null, Messages.getString(1085), AlertType.ERROR, -2, handler);
            return;
        }

        // Confirm the store.
        Dialog.showAlert(Messages.getString(1075), AlertType.CONFIRMATION, handler);
    }

    private ChannelController() {
    }
}
