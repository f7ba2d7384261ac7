/*
 * Abstract base for builders of byte-array request payloads: a subclass implements one build
 * method per request kind, and each instance carries a name and the main view's token. The token
 * is read once in the constructor, so an existing packet does not see a later token change.
 */
package unnamed;

public abstract class PacketBase {

    public String name;
    public String token;

    public PacketBase(String name) {
        this.name = name;
        // With no main view the token stays null.
        if (MainController.instance2.mainView != null) {
            this.token = MainController.instance2.mainView.getToken();
        }

    }

    /**
     * Returns the first part, or an empty array when parts has none; for example {a, b} gives a.
     */
    public byte[] pickFirst(byte[][] parts) {
        return parts.length > 0 ? parts[0] : new byte[0];
    }

    public abstract byte[] buildVersion();

    public abstract byte[] buildSendRequest(String nick, String uid, String[] list, String subject, String body, String addr);

    public abstract byte[] buildStatus();

    public abstract byte[] buildQuery(String select, boolean strict);

    public abstract byte[] buildSync();

    public abstract byte[] buildLookup(String key);

    public abstract byte[] buildCount();

    public abstract byte[] buildHeader();

    public abstract byte[] buildDefault();

    public abstract byte[] buildProfile();

    public abstract byte[] buildSettings();

    public abstract byte[] buildPost(String author, String nick, String uid, String[] recipients, String body);

    public abstract byte[] buildGroup(String recipient, String subject, String[] memberIds);

    public abstract byte[] buildSubmit(String options, String admin, String group, String inputText, boolean flag);

    public abstract byte[] buildUpdate(String key, String field, String oldValue, String newValue);

    public abstract byte[] buildRemove(String key);

    public abstract byte[] buildFetch(String group);

    public abstract byte[] buildChange(String old_name, String new_name, String current_name, String name, boolean pp);

    public abstract byte[] buildBatch(String uid, String[] uids);

    public abstract byte[] buildAppend(String nick, String[] raw);

    public abstract byte[] buildDelete(String group, String[] member_ids);

    public abstract byte[] buildCreate(String name, String number, String profile_type, String data, String avatar);

    public abstract byte[] buildPing();

    public abstract byte[] buildOptions(boolean debug, boolean lang, String name);

    public abstract byte[] buildPair(String first, String second);

}
