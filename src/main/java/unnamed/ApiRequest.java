/*
 * Declares the request encoders that turn each kind of call into a byte array, one abstract method
 * per argument shape, which subclasses must implement. The constructor stores the endpoint and
 * copies the current session's local id from the application singleton into sessionToken. That
 * makes construction depend on App.instance and its session being set up first.
 */
package unnamed;

public abstract class ApiRequest {
    public String sessionToken;
    public String endpoint;

    public ApiRequest(String endpoint) {
        this.endpoint = endpoint;
        // The id is read once, when the request is built; nothing in this class refreshes it if
        // the session later changes.
        sessionToken = App.instance.session.getLocalId();
    }

    public abstract byte[] encodeText(String text);

    public abstract byte[] encodeForm(String key1, String key2, String key3, String key4, String key5);

    public abstract byte[] encodeFlag(boolean flag);

    public abstract byte[] encodeTextFlag(String text, boolean flag);

    public abstract byte[] encodeEmpty();

    public abstract byte[] encodeKey(String key);

    public abstract byte[] encodeToken(String token);

    public abstract byte[] encodeSession();

    public abstract byte[] encodeStatus();

    public abstract byte[] encodeCredentials(String user, String pass, String device, String customerId);

    public abstract byte[] encodeOptions(String os, String platform, String version, String vendor, boolean prefs1, boolean prefs2, boolean prefs3);

    public abstract byte[] encodePair(String key1, String key2);

    public abstract byte[] encodeSigned(String flag, String key);

    public abstract byte[] encodeRecord(String type, String id);

    public abstract byte[] encodeTriple(String id, String a, String b);

    public abstract byte[] encodeDefault();

    public abstract byte[] encodeToggle(boolean flag, boolean status, String token);

    public abstract byte[] encodeLink(String resource, String method);
}
