package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Config
{
	private static String encoding = "UTF-8";  // default encoding for String conversions,
	// replaced in detectEncoding if not supported
	
	private static RecordKeyValueStore store;
	
	private static String[] params;	// main settings
	private static boolean paramsDirty; 
	
	private static String[] networkParams;	// last loaded network params
	private static boolean networkDirty; // whether networkParams has changed from param entry in RecordKeyValueStore
	
	private static final String[] iconDirs = { "icons", "splash", "incoming", "decobar", "decobar_chat", "watermark", "emoticons" };
	/** base names for icons that are not inside a network folder */
	private static final String[] iconNames = { "oz_IMselector", "wait", "ao", "ac", "sysmsg" };
	
	public static final String getEncoding() {
		return encoding;
	}
	
	public static final byte[] toBytes(String s)
	{
		try { return s.getBytes(encoding); }
		catch (UnsupportedEncodingException e) { // this should never happen if encoding is determined correctly in detectEncoding
			return new byte[0];
		}
	}
	
	public static final String fromBytes(byte[] b)
	{
		try { return new String(b, encoding); }
		catch (UnsupportedEncodingException e) { // this should never happen if encoding is determined correctly in detectEncoding
			return "";
		}
	}
	
	/** Keeps the current encoding if supported, else falls back to the platform's "microedition.encoding". */
	private static final void detectEncoding()
	{
		try { "".getBytes(encoding); }
		catch (UnsupportedEncodingException e) {
			encoding = System.getProperty("microedition.encoding");
		}
	}
	
	public static final void loadSettings()
    {
		detectEncoding();
		store = new RecordKeyValueStore("CFG", -1, -1, false);
    	
		params = store.getValues("B");
		if (params.length != 32) // initialize default configs if none or completely invalid
		{
			store.deleteStore();
			params = splitFields("0;;0;;;;;2;0;2;0;0;;20;0;15;4000;4000;800;800;90000;0;2500;1;;5000;200;3600;2;9;0;3;");
			applyDefaults();
			setString((short) 29, Long.toString((new Random()).nextLong()));
			setInt((short) 0, getIntProperty("NS-Def", 0));
		}
		switchNetwork(getInt((short) 0)); // loads the network params of the selected network
    }
	
	public static final void applyDefaults()
	{
		// application properties override the stored values where given
		setInt((short) 13, 60*getIntProperty("IdleTimeBeforeBackground", getInt((short) 13)));
		setInt((short) 14, 60*getIntProperty("IdleTimeBeforeTurnOffBacklight", getInt((short) 14)));
		setInt((short) 15, getIntProperty("MaxCont", getInt((short) 15)));
		setInt((short) 16, getIntProperty("MaxHist", getInt((short) 16)));
		setInt((short) 17, getIntProperty("MaxActive", getInt((short) 17)));
		setInt((short) 18, getIntProperty("MaxChatSize", getInt((short) 18)));
		setInt((short) 19, getIntProperty("MaxChatDisplaySize", getInt((short) 19)));
		setInt((short) 20, getIntProperty("TransactionTimeout", getInt((short) 20)));
		setBool((short) 21, getBoolProperty("UseBinaryTransport", isEnabled((short) 21)));
		setInt((short) 22, getIntProperty("SmsResendSleep", getInt((short) 22)));
		setInt((short) 23, getIntProperty("SmsResendMax", getInt((short) 23)));
		setString((short) 24, getAppProperty("SWVersion", getString((short) 24)));
		setInt((short) 10, getIntProperty("DefaultSortOrder", getInt((short) 10)));
		setInt((short) 26, getIntProperty("REBusySleep", getInt((short) 26)));
		setInt((short) 25, getIntProperty("EngineSleep", getInt((short) 25)));
		setInt((short) 27, getIntProperty("TTL", getInt((short) 27)));
		setInt((short) 28, getIntProperty("HttpRetryBeforeFallbackMax", getInt((short) 28)));
		
		int i = 1;
		while ( ! isEmpty(getAppProperty("NS-" + i, "")) ) i++;
        setInt((short) 31, i);
	}
	
	public static final boolean isEnabled(short key)
	{
		String val = getString(key);
		return val.startsWith("T") || val.startsWith("1");
	}
	
	public static final int getInt(short key)
	{
		return parseIntOr(getString(key), 0);
	}
	
	public static final String getString(short key)
	{
		String val = null;
		try
		{
		if (key < 100)
			val = params[key];
		else {
			val = networkParams[key-100];
			if (key == 102) // stored encoded and decode for use
				val = decryptWithKey(getString((short) 29) + getString((short) 100), val);
		}
		}
		catch (NullPointerException npex) { // missing settings give null
		}
		return val;
	}
	
	public static final void setBool(short key, boolean value)
	{
		setString(key, value ? "T" : "F");
	}
	
	public static final void setInt(short key, int value)
	{
		setString(key, Integer.toString(value));
	}
	
	// null is stored as empty, set only as dirty if modified
	public static final void setString(short key, String value)
	{
		if (value == null) value = "";
		
		if (key < 100)
		{
			if (params[key] != value) {
				params[key] = value;
				paramsDirty = true;
			}
		}
		else
		{ // encode for local private storage
			if (key == 102)
				value = encryptWithKey(getString((short) 29) + getString((short) 100), value);
			if (networkParams[key-100] != value) {
				networkParams[key-100] = value;
				networkDirty = true;
			}
		}
	}
	
	public static final void saveSettings()
    {
		// flush-over settings data to persistent storage if necessary
		if (paramsDirty) {
			store.putWithLimit("B", params);
			paramsDirty = false;
		}
		if (networkDirty) {
			String prefix = "NS-" + getInt((short) 0);
			store.putWithLimit(prefix, networkParams);
			networkDirty = false;
		}
		store.closeStore();
    }
	

	public static final void switchNetwork(int networkIndex)
	{
		boolean changed = false;
		String prefix = "NS-" + Integer.toString(networkIndex);
		// if not stored as RMS record, then take the defaults from the application properties
		networkParams = store.getValues(prefix);
		if (networkParams.length != 35) {
			networkParams = splitFields(getAppProperty("NS-" + networkIndex, ""));
			if (networkParams == null) networkParams = new String[0];
			unescapeFields(networkParams, ';');
			changed = true;					// also, save to RMS.
			networkDirty = true;
		}
		if (networkParams.length != 35)	{
			throw new IllegalStateException("Config.changeNetworkConfig - Failed to switch to network: " +
					networkIndex + "\nWrong number of network params in jad file! Current size is: " + networkParams.length +
					" should be: " + 35);
		}
		setInt((short) 0, networkIndex);
		StringTable.setLocaleIndex(getInt((short) 106));
		if (changed) {
			// build the default id if none is set
			String apn = getString((short) 125);
			if (isEmpty(apn)) {
				String carrier = getAppProperty("SWName", "");
				String ver = getString((short) 24);
				String client = getAppProperty("PhoneVendor", "");
				String model = getAppProperty("PhoneModel", "");
				if (carrier.equals("") || ver.equals("") || client.equals("") || model.equals(""))
				{	// properties incomplete, then use setting 104
					String str = getString((short) 104);
					if ( ! isEmpty(str) )
						setString((short) 125, str);
					else
						setString((short) 125, "");
				}
				else setString((short) 125, "wv:" + carrier + ver + "$" + "16096" + "@" + client + "." + model);
			}
			setString((short) 102, networkParams[2]);
			if ( getInt((short) 120) < 0 && getInt((short) 120) > 2 )
				setInt((short) 120, 0);
			setInt((short) 120, 0);
			updateSessionFlag();
		}
	}
	
	public static final void updateSessionFlag()
	{
		boolean flag = false;
		if (getInt((short) 105) == 1)
		{
			int submodeRet = getInt((short) 123);
			int submode;
			if ((submode = getInt((short) 120)) == 0 && !isEmpty(getString((short) 104)))
			{
				if (submodeRet == 1) {
					flag = true;
					setInt((short) 123, 1);
				}
			}
			else {
				flag = true;
				if (submodeRet == 2) {
					setInt((short) 123, 2);
				}
			}
		}
		setInt((short) 30, flag ? 1 : 0);
	}

	public static final boolean isMode4()
	{ return getInt((short) 106) == 4; }
	public static final boolean isMode1()
	{ return getInt((short) 106) == 1; }
	public static final boolean isMode3()
	{ return getInt((short) 106) == 3; }
	public static final boolean isMode2()
	{ return getInt((short) 106) == 2; }
	public static final boolean getBoolProperty(String appKey, boolean defVal)
	{
		String val;
		return (isEmpty(val = getAppProperty(appKey, defVal ? "T" : "F"))) ? defVal : (val.toUpperCase().startsWith("T") || val.startsWith("1"));
	}
	public static final int getIntProperty(String appKey, int defVal)
	{
		return parseIntOr(getAppProperty(appKey, Integer.toString(defVal)), defVal);
	}
	/** returns defaultVal if the property is missing or empty */
	public static final String getAppProperty(String appKey, String defaultVal)
	{
		String val;
		return (isEmpty(val = IM.midlet.getAppProperty(appKey))) ? defaultVal : val;
	}
	
	public static final boolean isSubMode1()
	{ return getInt((short) 123) == 1; }
	public static final boolean isSubMode2()
	{ return getInt((short) 123) == 2; }
    public static final boolean isPendingSetup()
    { return getInt((short) 105) == 1 && getInt((short) 30) != 0 && isEmpty(getString((short) 104)) && getInt((short) 123) == 0; }
    public static final boolean isDefaultRoute()
    { return !isEmpty(getString((short) 104)) && (getInt((short) 120) == 0 || isSubMode1()); }

	/** loads an icon from the resources, optionally cut out of a strip of cells */
	public static synchronized final Image getIcon(short code)
	{
		Image icon=null;
		try
		{
			StringBuffer sb = new StringBuffer("/icons/");
			int no = (code & 0x1000);				// bit 12 marks the type of icon descriptor
			int folder = (code >> 8 & 0x0f); 		// index into iconDirs or iconNames
			int cellnum = (code >> 4 & 0x0f);		// number of cells in a strip, 0 for a whole image
			int index = (code & 0x0f);				// index of the cell
			
			if (no == 0) {
				sb.append( getString((short) 106) );
				sb.append('/');
				sb.append( iconDirs[folder] );
			}				
			else
				sb.append( iconNames[folder] );
			sb.append(".png");
			icon = Image.createImage(sb.toString());
			
			if (cellnum != 0) {
				int cw = (icon.getWidth() / cellnum);
				icon = Image.createImage(icon, index * cw, 0, cw, icon.getHeight(), 0);
			}
		}
		catch (IOException ioe) {
		}
		
		return icon;
	}
	/** returns a short image descriptor to be used with Config.getIcon(code)
	 * @param base descriptor bits, combined as they are
	 * @param index cell index, combined as it is
	 * @param cells number of cells, value range of 0-15
	 * @return */
	public final static short getIconId(int base, int index, int cells) {
		return (short)(base | (cells << 4) | index);
	}
	
	private static Player player = null;
	private static String lastplayed = null;
	
	private static final void releasePlayer()
	{ // manage player resources explicitly only
		try {
			if (player != null){
				if (player.getState() == Player.STARTED)
					player.stop();
				if (player.getState() == Player.PREFETCHED)
					player.deallocate();
				if (player.getState() == Player.UNREALIZED ||
						player.getState() == Player.REALIZED)
					player.close();
			}
		} catch (MediaException e) {
		}
		player = null;
	}
	
	private static final synchronized boolean playSound(String resource, String soundtype) {
		try {
			if (isEmpty(resource) || isEmpty(soundtype)) return false;
			resource = "/icons/" + getString((short) 106) + resource;
			// release resources if different sound loaded and played
			if ( ! isEmpty(lastplayed) && ! lastplayed.equals(resource) )
				releasePlayer();
			if (player == null) {
				player = Manager.createPlayer(Runtime.getRuntime().getClass().getResourceAsStream(resource), soundtype);
				player.prefetch(); // a prefetched player is restarted directly
			}
			player.start();
			lastplayed = resource;
			return true;
		}
		catch(Exception e) {
			releasePlayer();
			return false;
		}
	}
	public static final void playAlert(boolean contactlist)
	{
		String filename = null;
		String type = null;
		if (contactlist)
			filename = "/ContactAlert";
		else
			filename = "/IMAlert";
		if ( ! playSound(filename, type) ) {
			Alert a = new Alert(null);
			a.setType(AlertType.WARNING);
			a.getType().playSound(App.display);
		}
	}
	
	/** case-insensitive comparison, char by char */
	public final static int compareIgnoreCase(String s1, String s2)
	{
		int i = Math.min(s1.length(), s2.length());
		int c = 0;
		for (int j = 0; j < i; j++)
			if ((c = (Character.toLowerCase(s1.charAt(j)) - Character.toLowerCase(s2.charAt(j)))) != 0)
				return c;
		return s1.length() - s2.length();
	}
	
	/** append a null-proof field to a buffer */
	public static final void appendField(StringBuffer buffer, String field, boolean end, char sep)
	{
		if (buffer == null)
			return;
		
		buffer.append((field != null) ? field : "");
		if (!end)
			buffer.append(sep);
	}
	
	/** Returns the offset of value in a delimited buffer, or -1 
	 * @param buffer - will be mutated. */
	public final static int indexOfField(StringBuffer buffer, String value, char sep)
	{
		int offset = 0;
		StringBuffer field = null;
		
		int len = buffer.length();
		if (len == 0) return -1;
		if (buffer.charAt(len - 1) != sep) { // ensures last field has an end
			buffer.append(sep);
		}

		field = new StringBuffer();
		for (int i = 0; i < buffer.length(); i++)
		{
			char testch;
			if ((testch = buffer.charAt(i)) == sep)
			{
				if (field.toString().equals(value))
					return offset;
				field.setLength(0);
				offset = i;
			} else
				field.append(testch);
		}
		return -1;
	}
	
	public static final boolean removeField(StringBuffer buffer, String value, char sep)
	{
		int offset;
		if ((offset = indexOfField(buffer, value, sep)) != -1)
		{
			buffer.delete(offset, offset + value.length() + 1);
			return true;
		}
		return false;
	}
	
	public static final String[] splitFields(String s)
	{
		return splitOn(s, ';');
	}
	
	/** java.microedition does not support a String split operator for interpreting delimited fields */
	public static final String[] splitOn(String s, char delimiter)
	{
		if (isEmpty(s)) return null;
		
		String[] splits;
		int p  = 0;
		int cp = 0;
		int count = 0;
		// pass once to count number of splits
		// second pass copies substrings into a new String[] for return
		while ( -1 != (cp = s.indexOf(delimiter, cp)) ) {
			cp++;
			count++;
		}
		if ( s.charAt(s.length()-1) != delimiter )
			count++; // count last field, as without following semicolon, was not counted as field
		splits = new String[count];
		count = 0;
		
		cp = 0;
		while ( -1 != (p = s.indexOf(delimiter, cp)) ) {
			splits[count] = s.substring(cp, p);
			cp = p + 1;
			count++;
		}
		// if no separator ends the string, the last field runs from cp to the end
		if (count < splits.length)
			splits[splits.length - 1] = s.substring(cp);
		
		return splits;
	}
	
	private static final void unescapeFields(String[] fields, char delim)
	{
		for (int i=0; i < fields.length; i++)
		{
			StringBuffer b = new StringBuffer();
			for (int p=0; p < fields[i].length(); p++)
			{
				char ch;
				if ((ch = fields[i].charAt(p)) != '\\' || p+1 >= fields[i].length())
					b.append(ch);
				else if (fields[i].charAt(p+1) == '\\') {
					b.append(ch);
					p++;
				} else if (fields[i].charAt(p+1) == 's') {
					b.append(delim); // convert '\s' to delim
					p++;
				} else b.append(ch);
			}
			fields[i] = b.toString();
		}
	}
	
	/** null-proof version */
	public static final int parseIntOr(String val, int orDefault) {
		try {
			return Integer.parseInt(val);
		} catch (Exception e) {
			return orDefault;
		}
	}
	
	/** null-proof check for empty string */
	public static final boolean isEmpty(String val) {
		return val == null || val.length() == 0;
	}
	
	/** super-compact presentation for byte[] */
	public final static String toHex(byte[] buffer)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < buffer.length; i++) {
			int unsigned = 0xff & buffer[i];
			if (unsigned < 0x10)
			{
				sb.append('0');
			}
			sb.append(Integer.toString(unsigned, 16));
		}
		return sb.toString();
	}
	
	public final static byte[] fromHex(String hexString)
	{
		byte[] buffer = new byte[hexString.length()/2];
		for (int i=0; i < buffer.length; i++) {
			int pos = i*2;
			buffer[i] = (byte)Integer.parseInt(hexString.substring(pos, pos+2), 16);
		}
		return buffer;
	}
	
	public final static String truncate(String s, int truncTo)
	{
		return (s instanceof String) ? (s.length() > truncTo ? s.substring(0, truncTo) : s) : ""; 
	}
	
	public final static String encryptWithKey(String key, String in)
	{
		return toHex(cipher(toBytes(in), toBytes(key), true));
	}
	
	public final static String decryptWithKey(String key, String in)
	{
		return fromBytes(cipher(fromHex(in), toBytes(key), false));
	}
	
	/** resizes a byte[], uncut tail locations filled with 0 */
	public final static byte[] resize(byte[] in, int len)
	{
		byte[] b = new byte[len];
		System.arraycopy(in, 0, b, 0, Math.min(len, in.length));
		return b;
	}
	
	public final static byte[] cipher(byte[] in, byte[] key, boolean direction)
	{
		int blocks = (in.length + 7) / 8; // round up number of blocks so a final short block is extended
		if (blocks == 0) blocks++;
		byte[] out = resize(in, blocks * 8);
		key = resize(key, 24); // 3-key size
		BlockCipher bc = new BlockCipher();
		for (int bpos = 0; bpos < blocks; bpos++)
		{
			int pos = bpos * 8;
			boolean encipher = true;
			int kpos = 0;
			int kinc = 8;
			if (direction == false) { encipher = false; kpos = 16; kinc = -8; }
			// transform out as many times as there are 'keys', 3 keys for bc.setKey coded to mean 24 bytes
			for (int j=0; j < 3; j++)
			{
				bc.setKey(key, kpos);
				// each block is transformed in place
				if (encipher) bc.encryptBlock(out, pos, out, pos);
				else          bc.decryptBlock(out, pos, out, pos);
				
				encipher = ! encipher; // reverse direction every application, given 3 keys
				kpos += kinc;
			}
		}
		
		// remove trailing zero bytes added as padding
		if (direction == false)
		{
			int lastn;
			for (lastn = out.length-1; lastn >= 0; lastn--)
				if (out[lastn] != 0) break;
			out = resize(out, lastn + 1);
		}
		return out;
	}
	
	/** true only for exactly "T" */
	public final static boolean isTrue(String val) {
		return val != null && val.equals("T");
	}
	
	public final static boolean isSuccessCode(String code)
	{
		int statusCode = parseIntOr(code, 200);
		return statusCode >= 200 && statusCode < 300;
	}
	
    /** returns the part before '@', or the whole string */
    public final static String stripDomain(String s)
    {
    	if (s == null) return "";
    	int atp;
    	if ((atp = s.indexOf('@')) == -1) return s;
    	return s.substring(0, atp);
    }
	
	/** strips anything up to and including the first ':' */
	public final static String stripScheme(String url)
	{
		if (url == null) return "";
		int colon;
		if ((colon = url.indexOf(':')) == -1) return url;
		return url.substring(colon+1);
	}
	
    public final static String toLowerNoScheme(String url)
    {
    	return stripScheme(url).toLowerCase();
    }
	
	public final static boolean sameContact(String a, String b)
	{
		String first = a != null ? a : "";
		String second = b != null ? b : "";
		if (first.equals(second)) return true;
		// optionally compare only the part before '@' when one is a prefix of the other
		if (isEnabled((short) 122) && (first.startsWith(second) || second.startsWith(first)))
			return stripDomain(first).equals(stripDomain(second));
		return false;
	}
	
	/** builds a path from id, prefixed with the default domain unless setting 132 is 1 */
	public final static String buildPath(String id, boolean normalize)
	{
		if ( ! normalize ) id = id.toLowerCase();

		if (getInt((short) 132) == 1)
			return "/" + id;
		String domain = stripDomain( Config.getString((short) 101) );
		return new StringBuffer().append(domain).append('/').append(id).toString();
	}

    public final static boolean isValidToken(String user)
    {
		return user != null && user.length() > 0 && user.indexOf(' ') == -1;
	}

	public final static String appendDefaultDomain(String msisdn)
	{
		int atp; // add default domain name to MSISDN if not specified
		if ((atp = msisdn.indexOf('@')) == -1)
		{
			int domain_index = getInt((short) 133);
			String[] domains = splitFields(StringTable.getString(141));
			if (domain_index > -1 && domain_index < domains.length-1)
				msisdn = msisdn + domains[domain_index];
		}
		return msisdn;
	}
}
