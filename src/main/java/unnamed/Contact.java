package unnamed;

import java.util.Hashtable;

public final class Contact {

	public Encodable entries[];
	public MessageListener parent;
	public Listener callback;
	public Object userData;
	/**
	 * Stays null until setProperty receives a non-empty value, so code reading it must check for
	 * null first.
	 */
	public Hashtable properties;
	public String label;
	public int flags = 0;
	public short presence = 0;
	public short statusFlags = 0;
	public String statusText = "";
	public short typeCode = 0;
	public String alias;

	public Contact(Encodable[] entries, MessageListener parent, Object userData, String label, Listener callback) {
		this.callback = callback;
		this.entries = entries;
		this.parent = parent;
		this.userData = userData;
		this.label = label;
	}

	/**
	 * Overwrites the status text, presence, type code, status flags and alias in one call.
	 */
	public final void setStatus(String text, short presence, short type, short statusFlags, short flags, String alias) {
		this.statusText = text;
		this.presence = presence;
		this.typeCode = type;
		this.statusFlags = statusFlags;
		this.alias= alias;
	}

	public final void setProperty(String key, String value) {
	// A null or empty value returns early, so any earlier value for the key is kept rather than
	// cleared.
	if (value == null || value.equals("")) {
	   return;
	}

	if (properties == null) {
	    properties = new Hashtable();
	}

	// After this, the key holds only the newest value; a null key makes Hashtable throw.
	properties.remove(key);
	properties.put(key, value);
    }
}
