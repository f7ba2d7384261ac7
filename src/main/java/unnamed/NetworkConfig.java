/*
 * Holds the client's configuration in a persistent string store: a 43-field global array and one
 * 72-field array per network. Both are addressed by short indexes: below 100 is global, and 100
 * and up is an offset into the array of the selected or named network. runStage(1) must run first;
 * it opens the store, resets to defaults on a bad record or a version change, caches every network
 * and applies the selected network's look, and runStage(2) seeds quick texts. Setters raise dirty
 * flags that saveSettings checks before writing back. The rest parses and matches user ids, plays
 * alerts, edits quick-text and custom-status records and splits chat text into form items.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import com.oz.mobile.libraries.application.AppContext;

public final class NetworkConfig {

	/**
	 * Order matters: a network's position here is what switchNetwork stores as its setting 106,
	 * and isAimSelected, isMsnSelected and isYahooSelected compare that setting with 0, 1 and 2.
	 * Each name also forms a store key as "im" + name.
	 */
	public static final String[] networkNames = { "aim", "msn", "yahoo"};

	public static final int[] networkLimits = {10, 10, 1024, 1024, 1024, 1024, 1024};

        public static boolean sessionReady = false;

        /**
         * Created by runStage(1); every settings, quick-text and custom-status method goes through
         * it, so runStage(1) has to run before any of them.
         */
        private static PersistentStringList configStore;
	/**
	 * Global settings, indexes 0 to 42, split from record "B" or from the default string in
	 * runStage; the setters change entries in place.
	 */
	private static String[] settingValues;
	/**
	 * Set by the global setter only when a value actually changes; cleared only by saveSettings
	 * once record "B" is written.
	 */
	private static boolean settingsDirty;

	/**
	 * Maps "im" + network name to that network's 72-field array; getters and setters change the
	 * arrays in place, and saveSettings writes them back from here.
	 */
	private static Hashtable networkCache = new Hashtable();
	/**
	 * One flag for all networks: a change to any network field makes saveSettings rewrite every
	 * cached network record.
	 */
	private static boolean networkDirty;

	/**
	 * Copied from setting 120 of the selected network each time selectNetwork runs; sameUser tries
	 * prefix matching only while it is true.
	 */
	private static boolean matchPrefixEnabled;
	private static Vector linkedUsers = new Vector();
	private static Hashtable senderPairs = new Hashtable();

	static {
		new Vector();
	}

	/**
	 * Public and mutable; layoutText reads it whenever a color token with length 3, 4 or 5
	 * arrives.
	 */
	public static int defaultTextColor = 0x990000;

	public static String statusMessage = "";

	public static final int[] networkFlags={
		65537,
		8,
		10,
		196614,
		1,
		1,
		1,
	};

	public static final int[] networkTimeouts={
		350,
        500,
        500,
		196608500,
        500,
        500,
        500,
    };

	public static String makeLogFileName(String imUser) {
		Date calendar = new Date();
		String dateString = calendar.toString();

		// Date.toString() gives weekday, month, day, time, zone and year, so the six characters
		// after the first space hold month and day and the five starting two before the first ':'
		// hold hours and minutes. Network index 1 puts the user part before this stamp; the others
		// put it after.
		if(isMsnSelected())
			imUser =  getUserPart(imUser) +" [" + dateString.substring(dateString.indexOf(" ") + 1, dateString.indexOf(" ") + 7) + " " + dateString.substring(dateString.indexOf(":") - 2, dateString.indexOf(":") + 3) + "] ";
		else
			imUser =  "[" + dateString.substring(dateString.indexOf(" ") + 1, dateString.indexOf(" ") + 7) + " " + dateString.substring(dateString.indexOf(":") - 2, dateString.indexOf(":")+3) + "] " +getUserPart(imUser);

		// The ':' of the hour:minute stamp becomes '_', as does any ':' in the user part.
		imUser = imUser.replace(':','_');
		// Everything up to and including the first '/' is dropped; when the stamp comes first, a
		// '/' can only sit in the user part, so the stamp is dropped with it.
		int slash_index = imUser.indexOf('/');
		if(slash_index != -1) {
			//the user name contains a '/'.
			imUser = imUser.substring(slash_index+1);
		}
		// Truncation happens before a numbered suffix is added, so the returned name can run to 25
		// characters plus "_" and up to two digits.
		if (imUser.length() > 25 ) {
			imUser = imUser.substring(0,25);
		}

		// Setting 106 is the selected network's index, so for index 0 the probed keys look like
		// "0_<name>_1", "0_<name>_2" and so on.
		String name = getStringSetting((short) 106) + "_" + imUser;
		// Probes suffixes _1 to _49 in roomStore under the key prefixed with setting 106 and '_'.
		// The returned name leaves that prefix off. If all 49 exist, the name comes back without a
		// suffix.
		for (int i = 1 ; i < 50 ; i++) {
			String temp_name = new StringBuffer(name).append("_").append(Integer.toString(i)).toString();
			if (!RoomListScreen.roomStore.containsKey(temp_name))
				return imUser + "_" + Integer.toString(i);
		}

		return imUser;
	}

	/**
	 * Linear search over networkNames; an unknown name, including null, gives -1.
	 */
	public static int indexOfNetwork(String name) {
		int networkIndex = -1;
		for (int loop = 0; loop < networkNames.length; loop++) {
			if (networkNames[loop].equals(name)) {
				networkIndex = loop;
				break;
			}
		}
		return networkIndex;
	}

	/**
	 * Returns true only when a build version is given and the stored "RMSVersion" record is either
	 * empty or has a different first value; a null build version never forces a reset.
	 */
	private static boolean isRmsVersionChanged(String currentRmsVersion) {
		boolean changedVersion = false;
		// check RMS version
		String[] rmsVersion = configStore.getValues("RMSVersion");

		if (currentRmsVersion == null) {
			Log.debug("initConfig: No application version!");
		} else {
			if (rmsVersion.length == 0) {
				Log.debug("initConfig: no RMS version stored");
				changedVersion = true;
			} else {
				Log.debug("initConfig: old RMS version is " + rmsVersion[0] + ", new version is " + currentRmsVersion);
				if (!currentRmsVersion.equals(rmsVersion[0])) {

					changedVersion = true;
				}
			}
		}

		return changedVersion;
	}

	/**
	 * Stage 1 loads and prepares all settings and the selected network; stage 2 only seeds the
	 * default quick texts and needs the store that stage 1 opened. Any other stage value does
	 * nothing.
	 */
	public static void runStage(int stage) {
		switch(stage) {
			case 1:
				ChatTextUtil.setStringValue("im", 0);
				// create the RMS
				configStore = new PersistentStringList("CFG",-1,-1,false);
				// The build version comes from the application property and is "0" when that
				// property is absent.
				String buildVersion = ChatTextUtil.getAppProperty("RMSVersion", "0");

				// A record that is not there reads back as an empty array (the same length-0 case
				// isRmsVersionChanged checks), which fails the 43-field test and triggers the
				// reset.
				settingValues = configStore.getValues("B");

				// if the RMS has an incorrect number of settings or the RMS version changed...
				if (settingValues.length != 43 || isRmsVersionChanged(buildVersion)) {
					// Reached when the stored record is missing, has other than 43 fields, or the
					// stored RMS version differs. The version is read only after the length test
					// passes. deleteAll wipes every record, including per-network records and
					// quick texts, so the loop below reseeds networks from presets.
					configStore.deleteStore();
					// The version goes in first so the next start has something to compare
					// against; the new "B" record is written only when saveSettings runs, since
					// the setters below just mark settingsDirty.
					configStore.appendValues("RMSVersion", new String[] {buildVersion});

					// 43 default fields, matching the length test above (42 is the text input mode
					// that ItemFactory saves). loadSettings then
					// overrides some of them from application properties, so that only happens on
					// a reset.
					settingValues = ChatTextUtil.splitSemicolon("0;0;2;;20;0;4000;4000;800;800;90000;0;5000;200;3600;9;0;0;;4;;;;;;;;0;1;0;;;;;;;;;;;;;-1");
					// loadSettings must run after settingValues is filled, because it falls back
					// to the values it reads from that array.
					loadSettings();
					// select the first network by default
					setStringSetting((short) 0, networkNames[0]);
					// Setting 15 is a random value that begins the key for setting 102; it must
					// exist before the loop below, because switchNetwork encrypts preset values of
					// 102 with it.
					setStringSetting((short) 15, Long.toString(new Random().nextLong()));
				}

				// Caches every network from the store, a JAD property or its preset, so later
				// lookups by name find an array; switchNetwork throws IllegalStateException when a
				// network's data does not split into 72 fields, which ends stage 1.
				for (int loop = 0; loop < networkNames.length; ++loop) {
					switchNetwork(networkNames[loop]);
				}

				MenuScreen.setFonts(ChatTextUtil.getMonospaceFont(), ChatTextUtil.getSystemFont(), ChatTextUtil.getRegularFont(), ChatTextUtil.getMediumFont(), ChatTextUtil.getLargeFont(), ChatTextUtil.getBoldFont(), ChatTextUtil.getStrongFont(), ChatTextUtil.getEmphasisFont(), ChatTextUtil.getHeavyFont());

				// selectNetwork works from setting 0 on its own, so the argument here only shows
				// up in its log line.
				selectNetwork(getStringSetting((short) 0));

				startSchedule();
                break;
			case 2:
				// Defaults are written only when no record by that name exists, so texts the user
				// has edited or removed are kept.
				if (!isQuickTextPresent("QUICKTEXT"))
				{
					// The ten defaults are Strings entries 38 to 47, stored in that order.
					saveQuickTexts(
						new String[] {
							Strings.getString(38),
							Strings.getString(39),
							Strings.getString(40),
							Strings.getString(41),
							Strings.getString(42),
							Strings.getString(43),
							Strings.getString(44),
							Strings.getString(45),
							Strings.getString(46),
							Strings.getString(47)
						}
					);
				}
				break;
		}

	}

	/**
	 * Copies the current bearer setting (105) into setting 16.
	 */
	public static void validateTransportSettings(){

		// Setting 105 is read from the network that setting 0 names, not from any network being
		// loaded; switchNetwork calls this after a preset load, so during stage 1 it copies from
		// whichever network is selected at that moment.
		setIntSetting((short) 16, getIntSetting((short) 105));
		Log.debug("validateTransportSettings - current bearer: "+getIntSetting((short) 105));
	}

	/**
	 * Each line replaces a current value with the same-named application property when one is
	 * present. Settings 4 and 5 are multiplied by 1000 even when the fallback is used, so the
	 * default "20" for setting 4 becomes 20000 and setting 5's "0" stays 0; runStage calls this
	 * only right after loading the default string, so the factor is applied once.
	 */
	private static void loadSettings() {
		Log.debug("getConfig");

		setIntSetting((short) 4, 1000 * getIntSettingOr("IdleTimeBeforeBackground", getIntSetting((short) 4)));
		setIntSetting((short) 5, 1000 * getIntSettingOr("IdleTimeBeforeTurnOffBacklight", getIntSetting((short) 5)));
		setIntSetting((short) 6, getIntSettingOr("MaxHist", getIntSetting((short) 6)));
		setIntSetting((short) 7, getIntSettingOr("MaxActive", getIntSetting((short) 7)));
		setIntSetting((short) 8, getIntSettingOr("MaxChatSize", getIntSetting((short) 8)));
		setIntSetting((short) 9, getIntSettingOr("MaxChatDisplaySize", getIntSetting((short) 9)));
		// Boolean settings are stored as "T" or "F"; getBooleanSettingFor decides how the property
		// text is read.
		setBooleanSetting((short) 1, getBooleanSettingFor("ManualGetPresence", getFlag((short) 1)));
		setIntSetting((short) 10, getIntSettingOr("TransactionTimeout", getIntSetting((short) 10)));
		setBooleanSetting((short) 11, getBooleanSettingFor("UseBinaryTransport", getFlag((short) 11)));
		setIntSetting((short) 13, getIntSettingOr("REBusySleep", getIntSetting((short) 13)));
		setIntSetting((short) 12, getIntSettingOr("EngineSleep", getIntSetting((short) 12)));
		setIntSetting((short) 14, getIntSettingOr("TTL", getIntSetting((short) 14)));
		setStringSetting((short) 18, ChatTextUtil.getAppProperty("MSISDN", getStringSetting((short) 18)));
		setIntSetting((short) 19, getIntSettingOr("IM_Provider_Count", getIntSetting((short) 19)));

	}
	public static boolean getFlag(short index) {
		return isTruthySetting(index,null);
    }

	/**
	 * Case-sensitive: a stored value is true only when it starts with "T" or "1", so "true" in
	 * lower case and "" are false.
	 */
	private static boolean isTruthySetting(short index, String network) {
		String valuestr = getStringSettingFor(index,network);
		if (valuestr.startsWith("T") || valuestr.startsWith("1"))
			return true;
		return false;
	}

	public static int getIntSetting(short index) {
		return (getIntSettingFor(index,null));
	}
	public static int getIntSettingFor(short index, String network) {
		// An empty or non-numeric value goes through parseIntOr with 0 as the fallback, so a field
		// of an uncached network reads as 0.
		return ChatTextUtil.parseIntOr(getStringSettingFor(index,network),0);
	}

	/**
	 * Get a setting of the selected network (global for indices below 100)
	 *
	 * @param index index of value
	 * @return value
	 */
	public static String getStringSetting(short index) {
		return getStringSettingFor(index,null);
	}
	/**
	 * Get a setting of the given network (global for indices below 100)
	 *
	 * @param index index of value
	 * @return value
	 */
	public static String getStringSettingFor(short index, String network) {
		String value =null;

		// Only NullPointerException is caught, for example while settingValues is still null
		// before runStage(1); it is logged and "" is returned.
		try {
			// if it is a global value
			if (index < 100) {
				// Index 0 to 42 of the 43-field global record.
				value = settingValues[index];
			} else {
				// offset within individual network settings
				StringBuffer sb = new StringBuffer("im");
				// A null network means the one named by setting 0, the selected network.
				if (network == null)
					sb.append(getStringSetting((short) 0));
				else
					sb.append(network);
				//get network specific network settings
				String[] netSetting = (String[]) networkCache.get(sb.toString());

				// A network that switchNetwork never loaded reads as "" for every field.
				if (netSetting == null) {
					value = "";
				} else {
					// Index 100 maps to field 0, so the 72 fields cover indexes 100 to 171.
					value = netSetting[index - 100];
					// Setting 102 is kept encrypted. The key is setting 15 followed by setting 100
					// of the same network. A value that fails to decrypt is blanked in the
					// cache as well, without marking the network dirty.
					if (index == 102) {
						try {
							// With a null network, both key parts come from the selected network,
							// which matches the key setStringSettingFor uses to encrypt.
							value = ChatTextUtil.decryptFromHex(getStringSetting((short) 15) + getStringSettingFor((short) 100, network),value);
						} catch (Exception e) {
							value = "";
							netSetting[index - 100] = value;
						}
					}
				}
			}
		} catch (NullPointerException e) {
			Log.error("CONF.getConfigString",e);
		}
		if (value == null)
			value = "";
		return value;
	}

	public static void setBooleanSetting(short index, boolean value) {
		setBooleanSettingFor(index,value,null);
	}
	private static void setBooleanSettingFor(short index, boolean value, String network) {
		setStringSettingFor(index, value ? "T" : "F",network);
	}

	/**
	 * Set user network setting
	 *
	 * @param index index of value
	 *
	 * @param value new value
	 */
	public static void setIntSetting(short index, int value) {
		setIntSettingFor(index,value, null);
	}
	private static void setIntSettingFor(short index, int value, String network) {
		setStringSettingFor(index, Integer.toString(value),network);
	}

	public static void setStringSetting(short index, String value) {
		setStringSettingFor(index,value, null);
	}
	public static void setStringSettingFor(short index, String value, String network) {
		// Null is stored as "", the same thing the getters return for a missing value.
		if (value == null) {
			value = "";
		}

		// if it is a global value
		if (index < 100) {
		    // Writing a value equal to the stored one leaves the dirty flag alone, so saveSettings
		    // skips the write.
		    if (!value.equals(settingValues[index])) {
			settingValues[index] = value;
			settingsDirty = true;
		    }
		} else
		{
			// Same key rule as the getter: "im" + network, or "im" + setting 0 when network is
			// null.
			StringBuffer sb = new StringBuffer("im");
			if (network == null)
				sb.append(getStringSetting((short) 0));
			else
				sb.append(network);

			String[] netSetting = (String[]) networkCache.get(sb.toString());

			// A network that is not cached is ignored: nothing is stored or marked dirty.
			if (netSetting == null) {
				return;
			}
			else
			{
				    // The stored form of 102 is the hex from encryptToHex under setting 15 +
				    // setting 100, so the comparison below is made against encrypted text.
				    if (index == 102)
					value = ChatTextUtil.encryptToHex(getStringSetting((short) 15) + getStringSettingFor((short) 100, network),value);

				if (!value.equals(netSetting[index - 100])) {
						netSetting[index - 100] = value;
						networkDirty = true;
				  }
			}
		}
	}

	/**
	 * Writes record "B" if a global setting changed, then every cached network under its "im" key
	 * if any network field changed. The store is closed in every case.
	 */
	public static void saveSettings() {

		if (settingsDirty) {
			configStore.appendValues("B", settingValues);
			settingsDirty = false;
		}

		if (networkDirty) {
			Enumeration keys = networkCache.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String[] netsettings = (String[]) networkCache.get(key);
				configStore.appendValues(key, netsettings);
			}

			networkDirty = false;
		}
		configStore.close();

	}
	/**
	 * True when setting 151 of the network is not empty.
	 */
	public static boolean isGroupSetFor(String network) {
		String grp = getStringSettingFor((short) 151, network);
		if (!ChatTextUtil.isEmpty(grp) )
		    return true;
		return false;
	}
	public static boolean isCheckedFor(String network) {

		return isTruthySetting((short) 161,network);
	}

	public static void setCheckedFor(String network, boolean value) {
		setBooleanSettingFor((short) 161, value,network);
	}

	// hard-coded network settings, in the same order as networkNames above
	public static final String[] networkPresets = {
		"aim;;;http://aol2.im-gateway.example:1171;1112470100;1;0;0;Mobile Device;1;1;1;1;0;0;3;0;0;1;2;0;2;;0;0;0;0;0;;0;1;30;wv:CLIENT_ID_PLACEHOLDER;0;1;0;;60;-;-;;0;1;;0;0;0;;0;0;;;;;;;;;;;-1;0;0;1;;;1;0;;;;0",
		"msn;;;http://msn2.im-gateway.example:1175;1112470500;1;1;0;Mobile Contacts;0;1;1;1;0;0;10;0;0;1;2;0;2;0;-1;0;1;0;0;;0;0;30;NOKIA:2680:4.6:MSN:CLIENT_ID_PLACEHOLDER;0;1;0;;60;-;-;;0;0;;0;0;0;;0;0;;;;;;;;;;;-1;0;0;0;;;0;0;;;;0",
		"yahoo;;;http://yahoo2.im-gateway.example:1174;1112470400;1;2;0;;0;1;1;1;0;0;3;0;0;0;2;1;2;0;0;0;0;0;0;;0;0;30;wv:CLIENT_ID_PLACEHOLDER;0;1;0;;60;-;-;;0;0;;0;0;0;;0;0;;;;;;;;;;;-1;0;0;0;;;0;0;;;;0",
		"${ns.3}",
		"${config_prop.NS-4}",
		"${config_prop.NS-5}",
		"${config_prop.NS-6}",
		"${config_prop.NS-7}"
	};

	/**
	 * Makes sure the named network's 72 fields are in networkCache and records that network's own
	 * index as its setting 106; it does not change setting 0.
	 */
	private static void switchNetwork(String network) {
		int netIndex = -1;

		boolean loadedFromPresets = false;
		String[] networkSettings = null;

		StringBuffer sb = new StringBuffer("im").append(network);
		String key = sb.toString();
		// A cached array is used as it is, so a second call for the same network does not read the
		// store again.
		networkSettings = (String[]) networkCache.get(key);

		if (networkSettings == null) {
			networkSettings = configStore.getValues(key);
			// A network record has 72 fields. Anything else, including no record, falls back to
			// the JAD property "im" + name, else the preset at the same index in networkPresets,
			// and the result is marked for saving.
			if (networkSettings.length != 72) {
				Log.debug("First time use of network settings: " + network);
				// The preset index is the position in networkNames, which is why networkPresets
				// keeps the same order.
				netIndex = indexOfNetwork(network);
				// A JAD property named "im" + network overrides the built-in preset string.
				String jarData = ChatTextUtil.getAppProperty(key, networkPresets[netIndex]);
				Log.debug("Getting network settings from source file ");
				networkSettings = ChatTextUtil.splitSemicolon(jarData);

				loadedFromPresets = true;
				networkDirty = true;
			}

			networkCache.put(key, networkSettings);
		}

		// A stored record has already passed the length test, so this fails only when the property
		// or preset string splits into some other count.
		if (networkSettings.length != 72) {
			String errMsg = "Config.changeNetworkConfig - Failed to switch to network: " + network + "\nWrong number of network params in jad file!" + "\network config length=" + networkSettings.length;
			Log.debug(errMsg);
			throw new IllegalStateException(errMsg);
		}

		// store name
		for (int i = 0; i < networkNames.length; i++) {
			// The index is stored per network, not globally, so the selectors see the index of
			// whichever network setting 0 names.
			if (network.equals(networkNames[i])) {
				setIntSettingFor((short) 106, i,network);
				break;
			}
		}

		// store the preset value of setting 102 through the encrypting setter
		if (loadedFromPresets) {
			// Field 2 is setting 102 and the preset holds it as plain text; going through
			// setStringSettingFor encrypts it with setting 15 + this network's setting 100 and
			// replaces field 2 with the encrypted form.
			setStringSettingFor((short) 102, networkSettings[2], network);
			validateTransportSettings();
		}
	}

	/**
	 * The argument is only logged; every branch works from setting 0, so callers set setting 0
	 * before calling this.
	 */
	public static void selectNetwork(String network) {
		Log.debug("setting selected network: " + network);

		// clear stored data about any previously selected network
		RecordCache.closeAll();
		// Sets the string variant, auxiliary value and images from setting 106 of the selected
		// network.
		updateNetworkSettings();
		MenuScreen.setSuppressCommands(false);

		// Chooses a palette by setting 106: 2, 1, -1, and everything else, which includes 0 and a
		// network without data (it reads 0). Commands are suppressed for 2 and for the last
		// branch; the other two keep the false set above.
		if (isYahooSelected()) {
			MenuScreen.setColors(
				0x000000,
				0xFFFFFF,
				0x333333,
				0x000080,
				0xD1D1D1,
				0xFFEB87,
				0xFAA949,
				0x000000,
				0xFFFFFF,
				0x000000,
				0xFFFFFF,
				0x000000,
				0x000000,
				0x000000,
				0xFF0000,
				0x772B8F,
				0x264C2A,
				0xE6E6E6,
				0xFFEB87,
				0xFAA949,
				0xFFFFFF);
			MenuScreen.setSuppressCommands(true);

		} else if (isMsnSelected()) {
			MenuScreen.setColors(
				0x000000,
				0xFFFFFF,
				0x333333,
				0x000080,
				0xD1D1D1,
				0xACDDE8,
				0x82B7BF,
				0x000000,
				0xFFFFFF,
				0x000000,
				0xFFFFFF,
				0x000000,
				0x000000,
				0x000000,
				0xFF0000,
				0x82B7BF,
				0x264C2A,
				0xD6E9ED,
				0xACDDE8,
				0x82B7BF,
				0xFFFFFF);

		} else if (isNoneSelected()) {
			MenuScreen.setColors(
				0x000000,
				0xFFFFFF,
				0x333333,
				0x000080,
				0xE0E0E0,
				0x339933,
				0x1E881E,
				0x000000,
				0xFFFFFF,
				0x000000,
				0xFFFFFF,
				0x000000,
				0x000000,
				0x000000,
				0xBF0000,
				0xE2A713,
				0x264C2A,
				0xE3F4AE,
				0x339933,
				0x1E881E,
				0xFFFFFF);

		} else {
			MenuScreen.setColors(
				0x000000,
				0xFFFFFF,
				0xF15D22,
				0x000000,
				0xE9E9E9,
				0xFCCC6A,
				0xF15D22,
				0x000000,
				0xFFFFFF,
				0xF15D22,
				0xFFFFFF,
				0x000000,
				0x000000,
				0x000000,
				0xBF0000,
				0xF15D22,
				0x264C2A,
				0xEFEFEF,
				0xF15D22,
				0xF15D22,
				0xFFFFFF);
			MenuScreen.setSuppressCommands(true);

		}
		// The ellipsis keeps the tail of text for network index 0 or -1.
		MenuScreen.setEllipsisKeepsTail(isAimSelected() || isNoneSelected());

		MenuScreen.setHeaderImageId(1003);
		if (isAimSelected()) {
			MenuScreen.setDefaultImageId(-1);
		} else {
			MenuScreen.setDefaultImageId(1005);
		}

		// Refreshes the prefix-matching switch used by sameUser and so by isLinkedUser; it keeps
		// this value until the next selectNetwork.
		matchPrefixEnabled = getFlag((short) 120);
	}
	public static void updateNetworkSettings() {
		// update settings to match new network
		int network = getIntSetting((short) 106);
		String networkName = getStringSetting((short) 0);
		// Variants are numbered from index + 1: -1 gives 0, 0 gives 1, 2 gives 3.
		Strings.setVariant(network + 1);
		ChatTextUtil.setAuxValue(networkName,0);
		MenuScreen.setHeaderImageId(1003);
		if (isAimSelected()) {
			MenuScreen.setDefaultImageId(-1);
		} else {
			MenuScreen.setDefaultImageId(1005);
		}
		MenuScreen.initResources(true);
	}

	/**
	 * Each selector compares setting 106 of the selected network with a fixed value; a missing or
	 * empty value reads as 0, so isAimSelected is also true when the selected network has no
	 * cached data.
	 */
	public static boolean isYahooSelected() {

		if (getIntSetting((short) 106) == 2) {
			return true;
		}
		return false;
	}
	public static boolean isAimSelected() {

		if (getIntSetting((short) 106) == 0) {
			return true;
		}
		return false;
	}
	public static boolean isMsnSelected() {

		if (getIntSetting((short) 106) == 1) {
			return true;
		}
		return false;
	}
	public static boolean isNoneSelected() {

		if (getIntSetting((short) 106) == -1) {
			return true;
		}
		return false;
	}

	public static int getProviderCount() {
		return getIntSetting((short) 19);
	}

	/**
	 * Reads the application property, passing the current value as "T" or "F" for the default. A
	 * leading "T" in either case or a leading "1" is true, any other non-empty text is false, and
	 * empty text keeps the current value.
	 */
	private static boolean getBooleanSettingFor(String key, boolean defaultSetting) {
		String value = ChatTextUtil.getAppProperty(key, (defaultSetting ? "T" : "F"));
		if (! ChatTextUtil.isEmpty(value) ) {
			String tmpValUpperCase = value.toUpperCase();
			if (tmpValUpperCase.startsWith ("T") || value.startsWith("1") )
				return true;
			return false;
		}

		return defaultSetting;
	}

	/**
	 * The default is used when the property is missing and, through parseIntOr, when its text does
	 * not parse.
	 */
	private static int getIntSettingOr(String key, int defaultSetting) {
		int value = ChatTextUtil.parseIntOr(ChatTextUtil.getAppProperty(key,(Integer.toString(defaultSetting))),defaultSetting);
		return value;
	}

	/**
	 * Tests the bit with value 2 in setting 121; a value of 3 makes both this and isFlagOneSet
	 * true.
	 */
	public static boolean isFlagTwoSet() {

		return (getIntSetting((short) 121) & 2 ) != 0;
	}
	public static boolean isFlagOneSet() {

		return (getIntSetting((short) 121) & 1 ) != 0;
	}
	/**
	 * True when setting 104 is not empty and either setting 105 is 0 or the value-2 bit of setting
	 * 121 is set; for example, 105 = 1 together with 121 = 2 still allows it.
	 */
	public static boolean isNotificationAllowed() {
		if(!ChatTextUtil.isEmpty(getStringSetting((short) 104)) && (getIntSetting((short) 105) == 0 || isFlagTwoSet()))
			return true;

		return false;

	}

// for sound play back
	private static Player soundPlayer = null;

	/**
	 * Walks the player down its lifecycle: stop moves STARTED to PREFETCHED, deallocate moves
	 * PREFETCHED to REALIZED, and close releases it. The state is read again before each step, so
	 * one call can go all the way down. A MediaException ends the walk, but the field is still
	 * cleared.
	 */
	private static void stopSound() {
		if (soundPlayer != null) {
			try {
				if (soundPlayer.getState() == Player.STARTED) {
					soundPlayer.stop();
				}

				if (soundPlayer.getState() == Player.PREFETCHED) {
					soundPlayer.deallocate();
				}
				if (soundPlayer.getState() == Player.REALIZED || soundPlayer.getState() == Player.UNREALIZED) {
					soundPlayer.close();
				}
			} catch (MediaException me) {
			}
		}

		soundPlayer = null;
	}

	/**
	 * Synchronized on the class, so two alerts cannot interleave their use of the shared
	 * soundPlayer field.
	 */
	private synchronized static boolean playSoundFile(final String fileName, final String ContentType, final String folderName) {

		try {
			// Folder and file are joined with no separator, so any trailing '/' has to come from
			// the folder text.
			String filePath = folderName + fileName;
			stopSound();

			if (soundPlayer == null) {
				System.out.println("playBrandedSound - file: " + filePath + ", ContentType: " + ContentType);
				// The sound is a JAR resource looked up through the MIDlet's class; a missing
				// resource returns false before any player is created.
				InputStream is = ImMidlet.instance.getClass().getResourceAsStream(filePath);
				if (is == null) {
					return false;
				}

				soundPlayer = Manager.createPlayer(is, ContentType);
				soundPlayer.prefetch();
			}

			soundPlayer.start();

			return true;

		} catch (MediaException me) {
			// Every failure tears the player down and ends in false, which is what makes playAlert
			// try again.
			stopSound();
		} catch (IOException me) {
			stopSound();
		} catch (Exception me) {
			me.printStackTrace();
			stopSound();
		}

		return false;
	}
	/**
	 * Plays "IMAlert.mid", or "ContactAlert.mid" when isContactList is true, from the network's
	 * icon path, or from "im" when no network is given. A failed attempt is retried once after 50
	 * ms with the same path; if that also fails, the system INFO alert sound plays instead.
	 */
	private static void playAlert( final boolean isContactList, final String networkName) {
		String fileName = "ContactAlert";
		if (isContactList == false) {
			fileName = "IMAlert";
		}
		String CType = "audio/midi";
		String url = fileName + ".mid";
		boolean soundPlayed;
		if (! ChatTextUtil.isEmpty(networkName) )
			soundPlayed = playSoundFile(url, CType, ChatTextUtil.getIconPath("im",networkName));
		else
			soundPlayed = playSoundFile(url, CType, "im");

		if (!soundPlayed) {
			Log.debug("branded sound playback failed: playing default sound!");
			try {
			Thread.sleep(50);
			stopSound();
			} catch (Exception e) { }
			if (! ChatTextUtil.isEmpty(networkName) )
				soundPlayed = playSoundFile(url, CType, ChatTextUtil.getIconPath("im",networkName));
			else
				soundPlayed = playSoundFile(url, CType, "im");

			if (!soundPlayed) {
				// The Alert is built only to get AlertType.INFO; it is not displayed here.
				Alert al=new Alert(null);
				al.setType(AlertType.INFO);
				AlertType at= al.getType();
				at.playSound(Display.getDisplay(AppContext.midlet));
			}
		}
	}

	public static void notifyForNetwork() {
		notifyByMode(getIntSetting((short) 106));
	}

	/**
	 * Setting 27 picks the notification: 0 vibrates for 2000 ms and plays the alert, 1 only plays
	 * it, 2 only vibrates, and any other value does nothing. An index outside networkNames, such
	 * as -1, makes the alert come from "im" instead of a network folder.
	 */
	public static void notifyByMode(int netIndex ) {
		int mode = getIntSetting((short) 27);
		String network = "";
		switch (mode) {
			case 1:
				if (netIndex >= 0 && netIndex < networkNames.length)
					network = networkNames[netIndex];
				playAlert(false, network);
				break;

			case 0:
				Display.getDisplay(AppContext.midlet).vibrate(2000);
				if (netIndex >= 0 && netIndex < networkNames.length)
					network = networkNames[netIndex];
				playAlert(false, network);
				break;

			case 2:
				Display.getDisplay(AppContext.midlet).vibrate(2000);
				break;
		}
	}

	/**
	 * Only the exact text "T" counts; unlike getFlag, "1" and "TRUE" are false, and so is null.
	 */
	public static boolean isTrue(String val) {

		boolean res = false;
		if (val != null) {
			if (val.equals("T")) {
				res = true;
			}
		}
		return res;
	}

	/**
	 * Any code other than these three comes back unchanged.
	 */
	public static String expandStatus(String status) {
		if ("AV".equals(status)) {
			return "AVAILABLE";
		} else if ("DI".equals(status)) {
			return "DISCREET";
		} else if ("NA".equals(status)) {
			return "NOT_AVAILABLE";
		}
		return status;
	}

	public static boolean isHttpSuccess(String responseCode) {
		// An empty or unparsable code falls back to the 200 given to parseIntOr and counts as
		// success; "404" gives false.
		int httpCode = ChatTextUtil.parseIntOr(responseCode,200);
		return httpCode >= 200 && httpCode < 300;
	}

	/**
	 * Example: "wv:User1@host" loses "wv:" and becomes "user1@host".
	 */
	public static String normalizeUser(String userID) {
		userID = stripPrefix(userID);
		return userID.toLowerCase();
	}

	/**
	 * Only the text up to and including the first ':' is removed; null gives "".
	 */
	public static String stripPrefix(String userID) {
		if (userID == null) {
			return "";
		}

		final int index = userID.indexOf(':');
		if (index == -1) {
			return userID;
		}
		return userID.substring(index + 1);
	}

	/**
	 * Returns the text before the first '@'; null gives "", and an id without '@' comes back
	 * whole.
	 */
	public static String getUserPart(String userID) {
		if (userID == null)
			return "";
		int index = userID.indexOf('@');
		if (index == -1)
			return userID;
		return userID.substring(0, index);
	}

	/**
	 * Null counts as "". With prefix matching on, two ids where one starts with the other still
	 * match if their parts before '@' agree: "user1" and "user1@host" match, while "user" and
	 * "user1" do not.
	 */
	public static boolean sameUser(String id_a, String id_b) {
		if (id_a == null)
			id_a = "";
		if (id_b == null)
			id_b = "";
		if (id_a.equals(id_b))
			return true;

		if (!matchPrefixEnabled)
			return false;

		if (id_a.startsWith(id_b) || id_b.startsWith(id_a))
			return getUserPart(id_a).equals(getUserPart(id_b));
		else
			return false;
	}

	/**
	 * Returns the text after the first '@', or "" for null or an id without '@'.
	 */
	public static String getDomain(String userID) {
		if(userID != null) {
			int index = userID.indexOf('@');
			if(index != -1)
				return userID.substring(index+1, userID.length());
		}
		return "";
	}

	/**
	 * Joins the user part of setting 101, '/' and the id, then adds '@' and the domain of setting
	 * 101 unless the network index is 0 or there is no domain. Example: with 101 = "me@host", id
	 * "User1" and caseSensitive false, the result is "me/user1@host".
	 */
	public static String buildLoginName(String userID, boolean caseSensitive) {
		if (!caseSensitive)
			userID = userID.toLowerCase();
		String userNameFromServer= getStringSetting((short) 101);
		String clearUserName = getUserPart(userNameFromServer);
		String domainName = getDomain(userNameFromServer);

		StringBuffer sb = new StringBuffer();
		sb.append(clearUserName);
		sb.append('/');
		sb.append(userID);
	if(!isAimSelected() && domainName.length() != 0) {
			sb.append('@');
			sb.append(domainName);
		}
		return sb.toString();
	}

	/**
	 * Returns the text between the first '/' and the last '@': "me/user1@host" gives "user1". With
	 * no '/', or a '/' as the last character, it starts at 0; when the last '@' comes before the
	 * '/', the end moves to the end of the string, so "a@b/c" gives "c".
	 */
	private static String extractHost(String address) {
		int start = address.indexOf('/') + 1;
		if (start >= address.length()) {
			start = 0;
		}

		int end = address.lastIndexOf('@');
		// if no '@'...
		if (end == -1) {
			end = address.length();
		}

		// if the '@' comes before the '/'
		if (start > end) {
			end = address.length();
		}
		return address.substring(start, end);
	}

	/**
	 * Records which separators an address used as a bit code in setting 159: 1 for ':', 2 for '/',
	 * 4 for '@'. "wv:me/user1@host" stores 7; formatAddress reads the bits for 1 and 2.
	 */
	public static void detectAddressFormat(String addr) {
		int i = 0;
		if (addr.indexOf(':') != -1)
			i++;
		if (addr.indexOf('/') != -1)
			i += 2;
		if (addr.indexOf('@') != -1)
			i += 4;
		setIntSetting((short) 159, i);
	}

	/**
	 * Reduces a name to its core with extractHostPart, then rebuilds it in the shape recorded in
	 * setting 159. With code 7 and setting 101 = "me@host", "user1" becomes "wv:me/user1@host",
	 * and its case is kept because buildLoginName gets true.
	 */
	public static String formatAddress(String userName) {
		String result = extractHostPart(userName);

		int formatCode = getIntSetting((short) 159);
		if ((formatCode & 2) > 0) {
			result = buildLoginName(result, true);
		}

		if ((formatCode & 1) > 0) {
			result = "wv:" + result;
		}
		return result;
	}

	public static String extractHostPart(String userName) {
		return extractHost(stripPrefix(userName));
	}

	/**
	 * Null and empty addresses are rejected, and so are addresses with a space except on network
	 * index 0.
	 */
	public static boolean isValidAddress(String address) {
		if (address == null || address.length() <= 0
				|| (!isAimSelected() && address.indexOf(' ') != -1)) {
			return false;
		}

		return true;
	}

	/**
	 * Only the exact value 1 of setting 154 means sound is on.
	 */
	public static final boolean isSoundOn() {
		if (1 == getIntSetting((short) 154)) {
			return true;
		}
		return false;
	}

	/**
	 * Each quick-text method closes the store after its own access.
	 */
	public static String[]  getQuickTexts() {
		String[] rmsQuickTxt  =  configStore.getValues("QUICKTEXT");
		configStore.close();
		return rmsQuickTxt;
	}

	private static void saveQuickTexts(String[] qtl) {
		configStore.appendValues("QUICKTEXT",qtl);
		configStore.close();
    }

	public static boolean addQuickText(String newText) {
		boolean ret = false;

		// The limit comes from the "MaxQuickText" property, 750 when absent, and counts bytes in
		// the platform's default encoding: with a 740-byte record, an 11-byte text is refused and
		// a 10-byte one is accepted.
		int limit = getIntSettingOr("MaxQuickText",750);

		if((configStore.getRecordSize("QUICKTEXT") + newText.getBytes().length) <= limit) {
			ret = configStore.putValue("QUICKTEXT", newText);
			configStore.close();
		}
		return ret;
	}

	public static boolean updateQuickText(int index, String newText) {
		boolean ret = false;
		String[] qtl = configStore.getValues("QUICKTEXT");
	// An index outside the list writes nothing and returns false; the store is closed on both
	// paths.
	if(index >= 0 && index < qtl.length) {
		for(int i=0 ; i<qtl.length ; i++)
		{
			if(i == index)
			{
				qtl[i] = newText;
				break;
			}
		}

		// The whole array is written back under the same record name.
		ret = configStore.appendValues("QUICKTEXT", qtl);
			configStore.close();
		}
		else
			configStore.close();

		return ret;
	}

	public static boolean removeQuickText(int index) {
		boolean ret = false;
		String[] qtl = configStore.getValues("QUICKTEXT");

		if(index >= 0 && index < qtl.length) {
			// A valid index writes an array one shorter with the order kept: removing index 1 from
			// {a, b, c} stores {a, c}. An out-of-range index returns false.
			String[] newQtl = new String[qtl.length-1];

			int k=0;
			for(int i=0;i<qtl.length;i++)
				if(i!=index)
				{
					newQtl[k] = qtl[i];
					k++;
				}

			ret = configStore.appendValues("QUICKTEXT", newQtl);
			configStore.close();
		}
		else
			configStore.close();

		return ret;
	}

	/**
	 * Display index in the presence list where the custom statuses are inserted: after the first
	 * two entries, whose codes (available, away) ListMerger.mergeShorts gives to them.
	 */
	public static int viewMode = 2;

	/**
	 * The custom statuses are stored as one record of pairs: text, then "1" when the status means
	 * away or "0" when it means available.
	 */
	private static String[] getCustomStatusRecord() {
		// Each custom-status method reads the record again through here, so results always come
		// from the store.
		String[] record = configStore.getValues("CUSTOMSTATUS");
		configStore.close();
		return record;
	}

	/**
	 * Integer division, so an odd trailing entry is not counted as a status.
	 */
	public static int countCustomStatuses() {
		return getCustomStatusRecord().length / 2;
	}

	/**
	 * Returns {text, flag} of the custom status at the index.
	 */
	public static String[] getCustomStatus(int index) {
		// Status i is read from entries 2i and 2i+1 of the record.
		String[] record = getCustomStatusRecord();
		return new String[] {record[2 * index], record[2 * index + 1]};
	}

	public static String[] getCustomStatusTexts() {
		String[] record = getCustomStatusRecord();
		String[] texts = new String[record.length / 2];
		for (int i = 0; i < texts.length; i++) {
			texts[i] = record[2 * i];
		}
		return texts;
	}

	public static String[] getCustomStatusAvailability() {
		String[] record = getCustomStatusRecord();
		String[] flags = new String[record.length / 2];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = record[2 * i + 1];
		}
		return flags;
	}

	/**
	 * Returns -1 when no custom status has this text.
	 */
	public static int indexOfCustomStatus(String text) {
		// Exact, case-sensitive match against the text half of each pair.
		String[] texts = getCustomStatusTexts();
		for (int i = 0; i < texts.length; i++) {
			if (texts[i].equals(text)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * A text that is already in the list is refused, as is an entry the store has no room for.
	 */
	public static boolean addCustomStatus(String text, boolean away) {
		// The duplicate check runs against the stored texts before putValues adds the pair.
		if (indexOfCustomStatus(text) != -1) {
			return false;
		}
		boolean ret = configStore.putValues("CUSTOMSTATUS", new String[] {text, away ? "1" : "0"});
		configStore.close();
		return ret;
	}

	public static boolean removeCustomStatus(int index) {
		boolean ret = false;
		String[] record = getCustomStatusRecord();
		// Valid when index is at least 0 and 2 * index is inside the record. Since i / 2 maps both
		// entries of a pair to one index, removing index 1 drops entries 2 and 3.
		if (index >= 0 && 2 * index < record.length) {
			String[] newRecord = new String[record.length - 2];
			int k = 0;
			for (int i = 0; i < record.length; i++) {
				if (i / 2 != index) {
					newRecord[k] = record[i];
					k++;
				}
			}
			ret = configStore.appendValues("CUSTOMSTATUS", newRecord);
			configStore.close();
		}
		return ret;
	}

	/**
	 * Checks whether a record with exactly this name exists, whatever it contains.
	 */
	private static boolean isQuickTextPresent(String key) {
		boolean ret = false;

		String[] keys = configStore.getNames();
		for (int i=0; i<keys.length; i++) {
			if (key.compareTo(keys[i]) == 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * 0, and any value other than 1, 2 or 3, gives "Online".
	 */
	public static String getStatusName(int index) {

		String status = "Online";
		switch(index)
		{
			case 1:
				status = "Busy";
				break;
			case 2:
				status ="Offline";
				break;
			case 3:
				status ="Away";
				break;
		}
		return status;
	}

	/**
	 * Setting 115 picks the list: 10 gives {0, 1, 3, 2}, 2 gives {0, 1}, 1 gives {0, 2}, and any
	 * other value gives {0, 1, 2}.
	 */
	public static int[] getTransportOptions() {

		int netSpeed = getIntSetting((short) 115);
        if (netSpeed == 10)	//Auto
			return new int[]{0, 1, 3, 2};
		if (netSpeed == 2)
			return new int[]{0, 1};
		if (netSpeed == 1)
			return new int[]{0, 2};
		isYahooSelected();
		return new int[]{0, 1, 2};

	}

	/**
	 * Labels are the ';'-separated parts of Strings entry 64; indexes from 0 up to two less than
	 * the part count return a label, and any other index gives "". With four parts, indexes 0 to 2
	 * return text.
	 */
	public static String getProviderLabel(int providerIndex) {
		String values[] = ChatTextUtil.splitSemicolon(Strings.getString(64));
		return (providerIndex > -1 && providerIndex < values.length -1)?values[providerIndex]:"";
	}

	/**
	 * Same cut as getUserPart, but null stays null instead of becoming "".
	 */
	public static String getNameBeforeAt(String userName) {
		if (userName != null) {
			int res = userName.indexOf("@");
			if (res != -1) {
				userName = userName.substring(0, res);
			}
		}

		return userName;
	}

	public static FormItem[] layoutText(MenuScreen chatObject, char[] chars, boolean isRecieved, boolean readMarkReq, Font f) {
		Vector itemVector = new Vector();

		int offset = 0;
		int fixedLen = chars.length;
		StringBuffer textBuffer = new StringBuffer();
		char ctrlChar[] = new char[1];
		short lenParam[] = new short[1];
		int colorVal = -1;
		int totalFormItems = 0;
		while (offset < fixedLen) {
			offset = ChatTextUtil.readToken(chars, offset, fixedLen, textBuffer, ctrlChar, lenParam);

			char ctrlCommand = ctrlChar[0];
			short ctrlLength = lenParam[0];

			if (ctrlCommand == '\ue003') {
				switch (ctrlLength) {
					case 1:
						colorVal = 0x0066CC;
						break;
					case 2:
					case 6:
						colorVal = 0x339900;
						break;
					case 3:
					case 4:
					case 5:
						colorVal = defaultTextColor;
						break;
					default:
						colorVal = -1;
				}

			} else if (ctrlCommand == '\ue004') {
				// The length value is the emoticon number passed on to the image item, which is
				// marked kind 1.
				FormItem formItm = ItemFactory.createImageItemLayout(chatObject, 1006, null, ctrlLength,ChatTextUtil.emoticonCount, false, false, true);
				formItm.kind = 1;
				itemVector.addElement(formItm);
			} else if (ctrlCommand == '\ue005') {
				ItemFactory surl;
				// The token text is both the label and the link's url.
				surl = ItemFactory.createFlaggedLabel(chatObject, textBuffer.toString(), 11, true, false, colorVal, false, false);
				surl.url = textBuffer.toString();
				itemVector.addElement(surl);

			} else if (ctrlCommand == '\ue002') {
				int offsetVal = 0;
				// totalFormItems counts only items added by wrapWord; when exactly one has been
				// added so far, this text is indented by the width of "<   " in font f.
				if (totalFormItems == 1) {
					offsetVal = f.stringWidth("<   ");

				}

				boolean wrapReq = false;
				// Each newline is removed and the wrap flag set; pos steps back so the character
				// that moves into the freed slot is checked too, which handles runs like "\n\n".
				for (int pos=0; pos < textBuffer.length(); pos++) {
					if (textBuffer.charAt(pos) == '\n') {
						textBuffer.deleteCharAt(pos);
						pos--;
						wrapReq = true;
					}
				}
				totalFormItems += ItemFactory.wrapWord(chatObject, itemVector, f, textBuffer.toString(), false, colorVal, wrapReq, false, false, offsetVal);
			 } else {
				String tempTxt[] = ChatTextUtil.split( textBuffer.toString(), ' ', true);
				if (tempTxt != null) {
					for (int count = 0; count < tempTxt.length; count++) {
						totalFormItems += ItemFactory.wrapWord(chatObject, itemVector, f, tempTxt[count], isRecieved,
							colorVal, false, false, false, 0);
					}
				}
		} // end of if else ladder
	   } // end of while

		FormItem result[] = new FormItem[itemVector.size()];
		for (int i = 0; i < itemVector.size(); i++) {
			result[i] = (FormItem)itemVector.elementAt(i);
		} // end of for

		// the last item carries the read-mark flag
		if (result.length >= 1) {
			result[result.length-1].highlighted = readMarkReq;
		}

		return (result);
	}

	/**
	 * Leading and trailing spaces are trimmed, and the check runs against the selected network.
	 */
	public static boolean isNameChanged(String username) {
		username = username.trim();
		return didUserChange(username, null);
	}

	/**
	 * Compares setting 101 with the normalized name. For network index 1, the provider suffix from
	 * Strings entry 64 at setting 123 is appended first, unless the name already contains it or is
	 * empty, so "user1" is compared as "user1" plus that suffix. The comparison is exact, so any
	 * difference counts as a change.
	 */
	private static boolean didUserChange(String username, String network) {

		String oldName = getStringSettingFor((short) 101,network);
		String currentName = normalizeUser(username);
		Log.debug("didTheUserChanged oldName="+oldName);
		Log.debug("didTheUserChanged newName="+currentName);
		if (isMsnSelected()) {
			int index = getIntSettingFor((short) 123, network);
			String values[] = ChatTextUtil.splitSemicolon(Strings.getString(64));
			if ( index > -1 && index < values.length -1 &&
					currentName.indexOf(values[index]) == -1 &&
					currentName.length() != 0)
					{
				currentName += values[index];
			}
		}
		if (oldName.compareTo(currentName) != 0)
		    return true;
		return false;
	}

	private static void startSchedule() {
		// Needs ImMidlet.instance to exist before runStage(1) reaches this; its contactScreen
		// may still be null.
		PhoneBookLinkScreen unil = new PhoneBookLinkScreen(
				(ImMidlet.instance), ImMidlet.instance
				.contactScreen);
		unil.relinkAllItems();
	}

	/**
	 * Number of networks that have a session (setting 151 set), as isGroupSetFor tells.
	 */
	public static int countUnsetNetworks() {
		int count = 0;
		for (int i = 0; i < networkNames.length; i++) {
			if (isGroupSetFor(networkNames[i])) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Remembers the sender of the last message that came in for a session, so that the chat can be
	 * opened when the session is shown.
	 */
	public static void addPair(String sessionId, String sender) {
		// A later message for the same session replaces the stored sender; a null session id or
		// sender is ignored.
		if (sessionId != null && sender != null) {
			senderPairs.put(sessionId, new String[] {sessionId, sender});
		}
	}

	/**
	 * Returns {session id, sender} as stored by addPair, or null.
	 */
	public static String[] getUserNames(String sessionId) {
		if (sessionId == null) {
			return null;
		}
		return (String[]) senderPairs.get(sessionId);
	}

	/**
	 * Matching goes through sameUser, so prefix matching applies whenever setting 120 turned it on
	 * at the last selectNetwork.
	 */
	public static boolean isLinkedUser (String userToCheck) {
		boolean res = false;
		String linkedUser = null;
		for (int i=0 ; linkedUsers.size() > i ; i++) {
			linkedUser = (String) linkedUsers.elementAt(i);
			if (sameUser(linkedUser, userToCheck))
				return true;
		}
		return res;
	}

	/**
	 * There is no duplicate check, so the same id can be added twice.
	 */
	public static void addLinkedUser (String userToLink) {
		linkedUsers.addElement(userToLink);
		Log.debug("Config.addLinkedUser = "+userToLink);
	}

	public static void replaceLinkedUser (final String UserIdtoReplace, final String UserTolink) {
		Log.debug("BEFORE   ____ Config.updateLinkedUser UserIdtoReplace = "+UserIdtoReplace+". UserTolink = "+UserTolink);
		// Unlike isLinkedUser, this finds the id with exact equals and replaces only its first
		// occurrence; an unknown id changes nothing.
		int index = linkedUsers.indexOf(UserIdtoReplace);
		Log.debug("\n \n \n \n FOUND Config.updateLinkedUser Index = "+index);
		if (index!=-1) {
			linkedUsers.setElementAt(UserTolink,index);
		}
		Log.debug("Config.updateLinkedUser UserIdtoReplace = "+UserIdtoReplace+". UserTolink = "+UserTolink+". index "+" = "+index);
	}
}
