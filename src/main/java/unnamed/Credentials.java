/*
 * Holds one account's login details: user id, secret, display name, two flags, a salt and a token.
 * A three-slot parts array carries the user part, the secret and the salt through encryption.
 * setCredentials encrypts the password with MiscUtil.encrypt under a fresh random salt, keyed by
 * the salt followed by the user part. encryptSecret rebuilds parts from the stored fields and
 * passes secret through decryptSecret. For the msn protocol the user part is the text before '@'.
 */
package unnamed;

import java.util.Random;

public final class Credentials {
    private ContactSlots session;
    public String userId;
    public String secret;
    public String displayName;
    public boolean active = true;
    public boolean online;
    private String salt;
    private String token;
    private int state = -1;
    public String[] parts;

    public Credentials(ContactSlots slots) {
        parts = new String[3];
        session = slots;
    }

    public final void setCredentials(String user, String pass, String nick, boolean isActive,
            boolean isOnline)
    {
        if (MiscUtil.isEmptyText(user)) {
            return;
        }
        if (session.getBuddy().isProtocol("msn")) {
            // For msn the user must contain '@' after at least one character; otherwise nothing
            // changes and state keeps its value.
            if (user.indexOf('@') <= 0) {
                return;
            }
        }
        // state 0 marks the credentials as set; resetState puts it back to -1.
        state = 0;
        if (session.getBuddy().getProtocol().equals("msn")) {
            this.parts[0] = user.substring(0, user.indexOf('@'));
        } else {
            this.parts[0] = user;
        }
        
        this.parts[1] = pass;
        // Replaces parts[1] with the encrypted password and parts[2] with a fresh random salt,
        // which is then copied into salt below.
        encryptParts(this.parts, pass);

        userId = user;
        secret = pass;
        salt = parts[2];
        displayName =
                nick;
        active = isActive;
        online = isOnline;
    }

    public final void setCredentialsWithSalt(String user, String pass, String nick, String salt,
            boolean isActive,
            boolean isOnline) {
        if (MiscUtil.isEmptyText(user)) {
            return;
        }
        if (session.getBuddy().isProtocol("msn")) {
            if (user.indexOf('@') <= 0) {
                return;
            }
        }
        // The same checks as setCredentials, but the given password and salt are stored as they
        // are, with no encryption.
        state = 0;
        userId = user;
        secret = pass;
        this.salt = salt;
        displayName =
                nick;
        active = isActive;
        online = isOnline;
    }

    public final void setUserId(String user) {
        userId = user;
    }

    public final void setSecret(String pass) {
        secret = pass;
    }

    public final void setActive(boolean flag) {
        active = flag;
    }

    public final String getSalt() {
        return salt;
    }

    public final int getState() {
        return state;
    }

    public final void resetState(int i) {
        // The argument is ignored; state always goes back to -1.
        state = -1;
    }

    public final String getToken() {
        return token;
    }

    public final void setToken(String newToken) {
        token = newToken;
    }

    private static synchronized void encryptParts(String parts[], String secret) {
        Random random = new Random();
        // The salt is a random long in decimal; the key is the salt followed by the user part.
        parts[2] = Long.toString(random.nextLong());
        String salt = parts[2];
        String key = new StringBuffer().append(salt).append(parts[0]).toString();
        String out = MiscUtil.encrypt(key, secret);
        parts[1] = out;
    }

    private static synchronized String decryptSecret(String parts[]) {
        String secret = parts[1];
        String key = new StringBuffer().append(parts[2]).append(parts[0]).toString();
        String out;
        // An empty secret gives ""; if decryption throws, the stored value is returned unchanged.
        if (MiscUtil.isEmptyText(secret)) {
            out = "";
            return out;
        }
        try {
            out = MiscUtil.decrypt(key, secret);
            return out;
        } catch (Exception e) {
        }
        return secret;
    }

    public final void encryptSecret() {
        if (session.getBuddy().getProtocol().equals("msn") && userId.indexOf('@') > 0) {
            parts[0] = userId.substring(0, userId.indexOf('@'));
        } else {
            parts[0] = userId;
        }
        parts[1] = secret;
        parts[2] = salt;
        if (!MiscUtil.isEmptyText(secret)) {
            secret = decryptSecret(parts);
        }
    }
}
