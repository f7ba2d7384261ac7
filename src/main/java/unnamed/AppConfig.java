/*
 * Holds the application's persistent configuration in two string arrays, kept in a record store
 * named CFG: a general table that loadConfig expects to hold 46 entries, addressed by slots below
 * 100, and a per-network table of exactly 42 entries, addressed as 100 plus its index. loadConfig
 * must run first. It registers icon names, loads or resets the general table from application
 * properties, sets up fonts and calls changeNetwork, which loads the chosen network's parameters
 * and applies its locale, theme and colours. Typed getters and setters convert slots to and from
 * strings, encrypt slot 102, and mark the matching table dirty so that saveSettings writes only
 * what changed. The remaining helpers handle address and user-id strings, quick-text records,
 * notification sounds and presence names, and split marked-up message text into display items.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class AppConfig {


    /**
     * Public and mutable; splitFormattedText also reuses this value as the text colour for colour
     * tokens 3 to 5.
     */
    public static int clientVersion = 10027008;

    // Private vars
    private static boolean networkDirty;
    /**
     * Set by setString whenever a slot below 100 changes and cleared by saveSettings after it
     * writes record B; networkDirty does the same for the per-network table.
     */
    private static boolean settingsDirty;
    /**
     * General settings, indexed directly by slot numbers below 100; loaded from record B or reset
     * from defaults in loadConfig, and null until then, in which case getString returns null.
     */
    private static String[] settingValues;
    /**
     * Parameters of the current network, addressed as slot 100 plus index; changeNetwork replaces
     * the whole array and rejects any length other than 42.
     */
    private static String[] networkParams;
    /**
     * Record store CFG, holding records B, RMSVersion, QUICKTEXT and one IM-plus-network-name
     * record for each network whose parameters have been saved.
     */
    private static ChatRoom configStore;
    /**
     * Created lazily by getInstance and then kept for the life of the class.
     */
    private static SessionState settingsStore;
    /**
     * Copied from flag slot 122 on each changeNetwork; when true, equalsUser also accepts ids
     * where one is a prefix of the other.
     */
    private static boolean compactTitles;
    /**
     * Registered under folder im by loadConfig; the skin list below goes under the skin directory
     * instead.
     */
    private static final String[] iconNames = {
        "icons", "splash", "incoming", "decobar", "decobar_chat", "watermark",
        "emoticons", "anim", "ao", "ac", "pbo_branded", "im_sel"
    };        
    
    //IDs for Skin icons
    private static final String[] skinNames = {
        "im_back", "wait", "sysmsg", "cb_on", "cb_off",
        "error", "broken", "about", "aboutop", "softkey_bg",
        "aboutnologo", "btn", "broken_img", "radio_off", "radio_on",
        "pencil"
    };
    
    // Constants
    public static final String[] networkNames = {
        "aim", "icq", "msn", "yahoo"
    };
    public static final int[] bufferLimits = {
        10, 10, 1024, 1024, 1024, 1024, 1024
    };
    public static final int[] networkFlags = {
        65542, 8, 10, 196614, 1, 1, 1
    };
    public static final int[] networkTimeouts = {
        350, 500, 500, 196608500, 500, 500, 500
    };
    /**
     * Builds a name from the current time and an account name, then finds a numbered variant that
     * Globals.store does not yet contain. The time part takes the six characters after the first
     * space of Date.toString (month and day) and the five characters starting two before the first
     * colon (hours and minutes), giving the form [Mmm dd hh:mm] account, after which every ':'
     * becomes '_'.
     */
    public static String makeLogKey(String string) {
        Date dt;
        String str;
        String str2;
        int num;

        str = (dt = new Date()).toString();
        str2 = new StringBuffer().append("[").append(str.substring(str.indexOf(" ") + 1,
                                                                 str.indexOf(" ") + 7)).append(" ").append(str.substring(str.indexOf(":") - 2,
                                                                                                                          str.indexOf(":") + 3)).append("] ").append(getAccountName(string)).toString()
                                                                                                                          .replace(':', '_');

        // Character 47 is '/': everything up to and including the first slash is dropped, so an
        // account name containing a slash also loses the bracketed time.
        if ((num = str2.indexOf(47)) != -1) {
            str2 = str2.substring(num + 1);
        }

        // Caps the name at 25 characters, so a long account name is cut off.
        if (str2.length() > 25) {
            str2 = str2.substring(0, 25);
        }

        // Candidates are probed with network slot 106 as a prefix, but the name returned leaves
        // that prefix out.
        str = new StringBuffer().append(getString((short) 106)).append("_").append(str2).toString();
        int i = 1;

        // Tries suffixes 1 to 49 and returns the first free one, for example name_1 when nothing
        // is stored yet; if all 49 are taken, the name is returned without a suffix.
        for (; i < 50; i++) {
            String candidate = new StringBuffer(str).append("_").append(Integer.toString(i)).toString();
            
            if (!Globals.store.contains(candidate)) {
                return new StringBuffer(str2).append("_").append(Integer.toString(i)).toString();
            }
        }

        return str2;
    }
    /**
     * Synchronized so that concurrent first calls still share one SessionState.
     */
    public static final synchronized SessionState getInstance() {
        if (settingsStore != null) {
            return settingsStore;
        }

        settingsStore = new SessionState();        
        return settingsStore;
    }


    
    /**
     * Returns false when the property value is null, true when no RMSVersion record exists yet,
     * and otherwise whether the value differs from the first stored entry.
     */
    private static boolean isVersionChanged(String string) {
        String[] strs;
        
        strs = configStore.readStrings("RMSVersion");
        if (null == string) {
            return false;
        }
        
        if (strs.length == 0) {            
            return true;
        }
        
        if (string.equals(strs[0])) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Must run before any getter or setter, because both tables stay null until this method and
     * the changeNetwork call inside it have loaded them.
     */
    public static void loadConfig() {
        IconText.putIconNames("im", true
                , iconNames);

        /***Put icon names under skin directory***/
        IconText.putIconNames("im", false
                , skinNames);

        IconText.registerFolder("im", 0);

        /***Load/Init RMS configuration and defaults***/
        configStore = new ChatRoom("CFG", -1, -1, false);        

        /***Check version changed and reset if desired    ***/
        String v = IconText.getPropertyOr("RMSVersion", "0");

        settingValues = configStore.readStrings("B");

        // A record of any length other than 46, or an RMSVersion property that differs from the
        // stored one, wipes the whole store, including quick texts and network records, before
        // defaults are applied.
        if (settingValues.length != 46 
                || isVersionChanged(v)) {
            configStore.clear();

            // now store version
            configStore.writeStrings("RMSVersion", 
                    new String[]{v});                    

            // set basic default values
            settingValues = IconText.splitSemicolon(
                    "0;;0;;;;;2;;0;0;2;0;0;0;;20;0;4000;4000;800;800;90000;0;2500;1;;5000;200;3600;2;9;0;0;0;;;;2;;;-1;-1;-1;-1;-1");

            // Application properties override the defaults just split. This runs only on a reset,
            // so a changed property reaches stored settings only together with a version change.
            loadDefaultSettings();

            // random value used as part of the password encryption key
            setString((short) 31, Long.toString((new Random()).nextLong()));

            // Slot 0 is the index into networkNames that changeNetwork uses below; the IMDef
            // property chooses it, falling back to the current slot value.
            setInt((short) 0, getIntSetting("IMDef", 0));
        }

        // Fonts are pushed to MenuScreen once per load; several of these getters return the same
        // small system font.
        MenuScreen.setFonts(getMonospaceTextFont(),
                getMediumFont(),
                getDefaultFont(),
                getPlainFont(),
                getLargePlainFont(),
                getBoldFont(),
                getHeaderFont(),
                getTitleFont(),
                getLabelFont());

        /***Load current network settings***/
        changeNetwork(getInt((short) 0));
        
        /***Create Quick Text Record if not available***/
        if (!hasRecord("QUICKTEXT")) {
            // Seeds ten quick texts from message strings 43 to 52 whenever the record is missing,
            // including after a reset has wiped the store.
            saveQuickTexts(new String[]{
                Messages.getString(43),
                Messages.getString(44),
                Messages.getString(45),
                Messages.getString(46),
                Messages.getString(47),
                Messages.getString(48),
                Messages.getString(49),
                Messages.getString(50),
                Messages.getString(51),
                Messages.getString(52)
            });
        }
    }
    
    /**
     * Copies network slot 105 into general slot 32; changeNetwork calls this after loading network
     * defaults from properties.
     */
    public static  void updateSoundState() {
      setInt((short) 32, getInt((short) 105));
    }

    /**
     * Each setting keeps its built-in default unless an application property of the given name
     * overrides it. The two idle times are multiplied by 60 before storing, defaults included, so
     * a property value of 5 is stored as 300; running this twice would multiply again, which is
     * why it only runs on a reset.
     */
    private static void loadDefaultSettings() {
        setInt((short) 16, 60 * getIntSetting(
                "IdleTimeBeforeBackground", 
                getInt((short) 16)));
        setInt((short) 17, 60 * getIntSetting(
                "IdleTimeBeforeTurnOffBacklight", 
                getInt((short) 17)));

        // maximum number of conversation history entries
        // Default, if no jad property exists
        setInt((short) 18, getIntSetting(
                "MaxHist", getInt((short) 18)));
        setInt((short) 19, getIntSetting(
                "MaxActive", getInt((short) 19)));

        // maximum message size for a single chat message
        // Default, if no jad property exists
        setInt((short) 20, getIntSetting("MaxChatSize",
                getInt((short) 20)));
        setInt((short) 21, getIntSetting(
                "MaxChatDisplaySize", getInt((short) 21)));

        // manual presence retrieval
        setFlag((short) 10,
                getBoolSetting("ManualGetPresence", 
                getFlag((short) 10)));

        // how long to wait for a response to a transaction
        setInt((short) 22, getIntSetting(
                "TransactionTimeout", getInt((short) 22)));

        setFlag((short) 23, getBoolSetting(
                "UseBinaryTransport", getFlag((short) 23)));        
        setInt((short) 24, getIntSetting(
                "SmsResendSleep", getInt((short) 24)));
        setInt((short) 25, getIntSetting(
                "SmsResendMax", getInt((short) 25)));
        // A string property replaces slot 26 as it is, with no parsing.
        setString((short) 26, IconText.getPropertyOr(
                "SWVersion", getString((short) 26)));

        setInt((short) 13, getIntSetting(
                "DefaultSortOrder", getInt((short) 13)));
        setInt((short) 28, getIntSetting("REBusySleep", 
                getInt((short) 28)));
        setInt((short) 27, getIntSetting("EngineSleep", 
                getInt((short) 27)));

        setInt((short) 29, getIntSetting("TTL", getInt((short) 29)));
        setInt((short) 30, getIntSetting(
                "HttpRetryBeforeFallbackMax", 
                getInt((short) 30)));
        setString((short) 37, IconText.getPropertyOr("MSISDN", 
                getString((short) 37)));
        
        // Slot 39 is the value that getProviderCount returns.
        setInt((short) 39, getIntSetting("IM_Provider_Count", 
                getInt((short) 39)));        
    }

    /**
     * True when the stored text starts with T or 1, so T, TRUE and 1 all count; setFlag writes T
     * or F.
     */
    public static boolean getFlag(short number) {
        String val;
        val = getString(number);

        return val.startsWith("T")
            || val.startsWith("1") ? true : false;
    }

    /**
     * Passes 0 to IconText.parseIntOr as the fallback for text that is not a number.
     */
    public static int getInt(short number) {
        return IconText.parseIntOr(getString(number), 0);
    }

    /**
     * Slots below 100 read the general table and slots from 100 upward read the network table at
     * number minus 100; a table not yet loaded yields null through the caught
     * NullPointerException.
     */
    public static String getString(short number) {
        String str = null;
        
        try {
        if (number < 100)  {
            str = settingValues[number];
        } else { 
            str =  networkParams[number - 100];
        
            // the password is stored encrypted
            if (number == 102) {
                // Slot 102 is decrypted with a key made of general slot 31, a random number set on
                // reset, followed by network slot 100, so slot 100 must still hold the value it
                // had when 102 was written.
                str = IconText.decrypt(new StringBuffer().append(
                                                  getString((short) 31)).append(
                                                  getString((short) 100)).toString(), str);
            }
        } 
 } catch(NullPointerException npe) {
     //Do nothing
 }
        
        return str;
    }

    public static void setFlag(short number, boolean value) {
        setString(number,
                value ? "T" : "F");
    }

    public static void setInt(short number, int value) {
        setString(number, Integer.toString(value));
    }

    /**
     * Null becomes an empty string, so neither table gets a null entry from here. Only a value not
     * identical to the stored one marks the table dirty, and nothing reaches the store until
     * saveSettings.
     */
    public static void setString(short number, String value) {
        if (null == value) {
            value = "";
        }

        if (number < 100) {
            if (settingValues[number] != value) {
                settingValues[number] = value;

                settingsDirty = true;
            }
        } else {
            // the password is stored encrypted
            if (number == 102) {
                // Encrypts with the same key getString uses for slot 102; changing slot 100
                // afterwards would make the stored password decrypt with a different key.
                value = IconText.encrypt(new StringBuffer().append(getString(
                        (short) 31)).append(getString((short) 100)).toString(),
                        value);
            }

            if (networkParams[number - 100] != value) {
                networkParams[number - 100] = value;
                networkDirty = true;
            }

	    }
    }

    /**
     * Writes each dirty table and always flushes the store, even when nothing was written.
     */
    public static void saveSettings() {
        if (settingsDirty) {
            configStore.writeStrings("B", settingValues);
            settingsDirty = false;
        }

        if (networkDirty) {
            // The record is named after the network in slot 0 at save time. Call this before
            // changeNetwork, which replaces networkParams and would otherwise drop pending edits
            // to the old network.
            String name = new StringBuffer().append("IM").append(networkNames[getInt((short) 0)]).toString();
            configStore.writeStrings(name, networkParams);
            networkDirty = false;
        }

        configStore.flush();
    }

    /**
     * Loads the parameters of network which, an index into networkNames, switches slot 0 to it,
     * and applies its locale, theme, colours and menu defaults. Throws IllegalStateException when
     * neither the stored record nor the im-plus-name property gives exactly 42 entries; an index
     * outside networkNames throws ArrayIndexOutOfBoundsException.
     */
    public static void changeNetwork(int which) {
        String settings;
        boolean isDefaultUsed = false;

        // first, check if record exists 'IM'+name else read the semicolon
        // separated string from the properties using name 'im'+name
        String key = new StringBuffer().append("IM").append(networkNames[which]).toString();
        networkParams = configStore.readStrings(key);

        // A missing or wrong-length record falls back to the property, and the table is marked
        // dirty so that the next saveSettings stores it as a record.
        if (networkParams.length != 42) {
            settings = IconText.getPropertyOr(new StringBuffer().append("im").append(networkNames[which]).toString(),
                                              "");

            networkParams = IconText.splitSemicolon(settings);
            isDefaultUsed = true;                    
			networkDirty = true;
	    }

        if (networkParams.length != 42) {            
            String str =  new StringBuffer().append("Config.changeNetworkConfig "
                   + "- Failed to switch to network: ").append(which).append(
                   "\nWrong number of network params in jad file!").append(
                   "\nsNetworkConfig.length=").append(networkParams.length).toString();
            throw new IllegalStateException(str);
        }

        // Set before incrementNetworkUse, which reads slot 0 to pick the locale and theme.
        setInt((short) 0, which);

        incrementNetworkUse();

        // setup the menu colors per network
        if (isSpecialNetwork()) {
            // The colour set depends on network slot 106: the values 2, 1 and 3 each get their own
            // set, and any other value gets the last one.
            MenuScreen.setColors(0, 0xFFFFFF, 0x333333,
                    0x80, 0xD1D1D1, 0xFFEB87, 0xFAA949, 0xFFFFFF, 0x000000,
                    0xFFFFFF, 0, 0xFF0000, 0x772B8F, 0xE6E6E6, 0x264C2A);
        } else if (isNetworkOne()) {
            MenuScreen.setColors(0, 0xFFFFFF, 0x333333,
                    0x80, 0xD1D1D1, 0xACDDE8, 0x82B7BF, 0xFFFFFF, 0x000000,
                    0xFFFFFF, 0, 0xFF0000, 0x82B7BF, 0xD6E9ED, 0x264C2A);
        } else if (isNetworkThree()) {
            MenuScreen.setColors(0, 0xFFFFFF, 0x333333,
                    0x80, 0xE0E0E0, 0x339933, 0x1E881E, 0xFFFFFF, 0x000000,
                    0xFFFFFF, 0, 0xBF0000, 0xE2A713, 0xE3F4AE, 0x264C2A);
        } else {
            MenuScreen.setColors(0, 0xFFFFFF, 0x333333,
                    0x80, 0xE0E0E0, 0xFFCC33, 0xE2A713, 0xFFFFFF, 0x000000,
                    0xFFFFFF, 0x000000, 0xBF0000, 0xE2A713, 0xD6E9FF, 0x264C2A);
        }
        // Tail truncation is on when slot 106 is 0 or 3.
        MenuScreen.setTruncateTail(isDefaultNetwork() || isNetworkThree());
        MenuScreen.setDefaultMenuId(8960);
        MenuScreen.setDefaultIcon(1280);

        // defaults were read from the properties
        if (isDefaultUsed) {

            // store the password again so that it is saved encrypted
            setString((short) 102, networkParams[2]);
            updateSoundState();
        }

        // Read last, because the network table has only just been replaced.
        compactTitles = getFlag((short) 122);
    }

    /**
     * Passes network slot 106 plus one to Messages.setLocale, together with the current network's
     * name, without storing the result; a slot value of 2 passes 3.
     */
    private static void incrementNetworkUse() {
        int netCount = getInt((short) 106);
        int lastNw = getInt((short) 0);
        netCount++;
        Messages.setLocale(networkNames[lastNw], netCount);
       IconText.setTheme(networkNames[lastNw]);
       MenuScreen.setDefaultMenuId(8960);
       MenuScreen.setDefaultIcon(1280);

    }

    /**
     * These four tests compare network slot 106 with 2, 0, 1 and 3; changeNetwork and
     * isValidAddress use the same value.
     */
    public static boolean isSpecialNetwork() {
		return ((getInt((short) 106)) == 2) ? true : false;
	}

	public static boolean isDefaultNetwork() {
		return ((getInt((short) 106)) == 0) ? true : false;
	}

	public static boolean isNetworkOne() {
		return ((getInt((short) 106)) == 1) ? true : false;
	}

	public static boolean isNetworkThree() {
		return ((getInt((short) 106)) == 3) ? true : false;
	}

    public static int getProviderCount() {
        return getInt((short) 39);
    }

    // reads a boolean application property, falling back to the default
    private static boolean getBoolSetting(String propertyName, boolean defVal) {
        String prop = IconText.getPropertyOr(propertyName, (defVal ? 
            "T" : "F"));
        boolean propVal;

        // An empty property falls back to defVal. Otherwise the text is upper-cased first, so true
        // and 1 give true and no gives false.
        if (!IconText.isEmpty(prop)) {
            prop = prop.toUpperCase();
            propVal = prop.startsWith("T") || prop.startsWith("1") ? true : false;
        } else {
            propVal = defVal;
        }

        return propVal;
    }

    // reads an integer application property, falling back to the default
    private static int getIntSetting(String propertyName, int defVal) {
        // defVal serves both as the text used when the property is absent and as the fallback
        // handed to parseIntOr for text that is not a number.
        return IconText.parseIntOr(IconText.getPropertyOr(propertyName, 
            Integer.toString(defVal)), defVal);
    }
    
    /**
     * Tests bits of network slot 123; a value of 3 sets both this bit and the one isBitOneSet
     * checks.
     */
    public static boolean isBitTwoSet() {
      return (getInt((short) 123) & 0x00000002) != 0? true : false;
    }
    
    
    public static boolean isBitOneSet() {
      return (getInt((short) 123) & 0x00000001) != 0? true : false;
    }    
    
    /**
     * True when network slot 104 is non-empty and either slot 105 is 0 or bit 2 of slot 123 is
     * set.
     */
    public static boolean hasValidNetworkUser() {
            if (!IconText.isEmpty(getString((short) 104)) 
                   && (getInt((short) 105) == 0 ||
                      (isBitTwoSet())))
            {
                return true;
            } else {
               return false;
            }
        
        
    }
    
    /**
     * Walks the player down its states in one pass, since each check re-reads the state: stop
     * moves STARTED to PREFETCHED, deallocate moves that to REALIZED, and close then releases the
     * player. The field is cleared even when a MediaException breaks the sequence.
     */
    private static void stopBrandedSound() {
      if (brandedPlayer != null) {
         try {
            if (brandedPlayer.getState() == Player.STARTED) {
              brandedPlayer.stop();
            }
            
            if (brandedPlayer.getState() == Player.PREFETCHED) {
              brandedPlayer.deallocate();
            }
            
            if (brandedPlayer.getState() == Player.REALIZED ||
                brandedPlayer.getState() == Player.UNREALIZED) {
              brandedPlayer.close();
            }        
         } catch (MediaException me) {
            me.getMessage();
         }
      }
      
      brandedPlayer = null;
    }
    
    private static Player brandedPlayer = null;
    /**
     * Synchronized so that overlapping notifications do not share a player. Any earlier player is
     * released first, so every call creates a new player from the resource. Returns false, after
     * releasing the player, when the resource is missing or any step fails.
     */
    private static synchronized boolean playBrandedSound(final String fileName, final String mimeType
                                             , final int folderId) {      
        try {
            String strFilePath;
            strFilePath = new StringBuffer().append(
                    IconText.iconFolderPath(folderId)).append(fileName).toString();
            
            stopBrandedSound();
            
            if (brandedPlayer == null) {

                InputStream instrm;
                System.out.println(new StringBuffer()
                        .append("playBrandedSound - file: ")
                        .append(strFilePath).append(", ContentType: ")
                        .append(mimeType).toString());                    
                
                instrm = App.instance.getClass().getResourceAsStream(strFilePath);
                
                if (instrm == null) { 
                    return false;
                }
                
                // If the player cannot be created, the stream is closed here; the rethrown
                // exception reaches the outer catch, and the method returns false.
                try {
                    brandedPlayer = Manager.createPlayer(instrm, mimeType);
                } catch (Exception cpe) {
                    instrm.close();
                    throw cpe;
                }
                brandedPlayer.prefetch();
            }
            
            brandedPlayer.start();
            
            return true; 
         } catch (MediaException me) {
           me.getMessage();
           stopBrandedSound();
         } catch (IOException ioe) {
           ioe.getMessage();
           stopBrandedSound();
         } catch (Exception e) {
           e.getMessage();
           e.printStackTrace();
           stopBrandedSound();
         }

      return false; 
    }
    
  /**
   * Plays ContactAlert.mid for a friend and IMAlert.mid otherwise, from icon folder 0; when that
   * fails, the device's warning alert sound plays instead.
   */
  public static void playNotification(final boolean isFriend) {
        Alert al = null;
        AlertType at = null;
        String fileName;            

       if (isFriend) {
          fileName =  "ContactAlert";
       } else {
          fileName =  "IMAlert";
       }       
       fileName +=  ".mid";
       if (!playBrandedSound(fileName, "audio/midi"
                            , 0)) {

       //Fall back to whatever set in the Device
        al = new Alert(null);
        al.setType(AlertType.WARNING);
        at = al.getType();
        at.playSound(Display.getDisplay(Application.midlet));        
       }
  }
  
 /**
  * Accepts only the exact text T, unlike getFlag, which also accepts 1 and any text starting with
  * T.
  */
 public static boolean isTrue(final String val) {
    boolean isTrue = false;   
    if (null != val) {
       isTrue = val.equals("T");          
    }
    
    return isTrue; 
  }
  
    /**
     * Expands the three two-letter codes and returns any other value unchanged, null included.
     */
    public static String expandPresenceCode(String presence) {
        if ("AV".equals(presence)) {
           return "AVAILABLE";
        }

        if ("DI".equals(presence)) {
            return "DISCREET";
        }

        if ("NA".equals(presence)) {
            return "NOT_AVAILABLE";
        }

        return presence;
    }
    
    public static boolean isSuccessCode(String str) {
      int nStatusCode = IconText.parseIntOr(str, 200); // missing code counts as success
      
      // Only codes from 200 to 299 count: 204 gives true, 404 false.
      if (nStatusCode >= 200 && nStatusCode < 300) {
        return true;
      }
      
      return false;
    }
    
    /**
     * For example, wv:Bob gives bob; a null id gives an empty string.
     */
    public static String normalizeUserId(String screenName) {
      return stripPrefix(screenName).toLowerCase();
    }
    
    /**
     * Drops everything up to and including the first colon.
     */
    public static String stripPrefix(String screenName) {
      
      if (null == screenName) {
        return "";
      }

      int nColon = screenName.indexOf(':');
      if (nColon == -1) {
        return screenName;
      }
      
      
      return screenName.substring(nColon + 1);
    }
    
    /**
     * Keeps the text before the first '@', so bob@host gives bob; null gives an empty string,
     * unlike stripDomain, which returns null.
     */
    public static String getAccountName(String str) {
      
      if (null == str) {
        return "";
      }
      
      int nAt = str.indexOf('@');
      if (nAt == -1) {
        return str;
      }
      
      return str.substring(0, nAt);
      
    }
    
    
    /**
     * Null ids compare as empty. Beyond exact equality, two ids match only when compactTitles is
     * set, one starts with the other, and their parts before '@' are equal: bob and bob@host
     * match, bo and bob do not.
     */
    public static boolean equalsUser(String su1, String su2) {
      boolean equals = true;
      
      if (su1 == null) {
        su1 = "";
      }
      
      if (su2 == null) {
        su2 = "";
      }
      
      if (su1.equals(su2)) {
        return true;
      }
      
      if (compactTitles && 
         (su1.startsWith(su2) || su2.startsWith(su1))) {
        equals = true;
      } else {
        equals = false;
        
      }
      
      // short or long id
      if (equals && 
        (!getAccountName(su1).equals(getAccountName(su2)))) {
        equals = false;
      }
      
      return equals;
    }
    

    /**
     * Returns the text after the first '@', or an empty string when there is none or the input is
     * null.
     */
    public static String getDomain(String currAcc) {
        if (currAcc != null) {
            int index = currAcc.indexOf('@');
            if(index!=-1) {
                return currAcc.substring(index + 1, currAcc.length());
            }
        }
        return "";
    }
        
    /**
     * Joins the user's own account id from network slot 101 with address. When slot 106 is 2 the
     * result is id/address; otherwise the id is split at '@', so with slot 101 set to me@host and
     * a case-insensitive address Pal, the result is me/pal@host. The address must not be null.
     */
    public static String buildAccountUrl(String address, boolean isCaseSensitive) {
        if (!isCaseSensitive) {
            address = address.toLowerCase();
        }
        String uid=getString((short) 101);
        if(isSpecialNetwork()){
    		StringBuffer sb = new StringBuffer();
  			sb.append(getString((short) 101));
    		sb.append('/');
    		sb.append(address);
    		return sb.toString();
    	}
    	
        String aol = getAccountName(uid);
        String domain = getDomain(uid);
      	
        StringBuffer sb = new StringBuffer();
    	sb.append(aol);
    		sb.append('/');
    		sb.append(address);
		if(domain.length()!=0) {
			sb.append('@');
			sb.append(domain);
		}
    	return sb.toString();
    }
    
    /**
     * Returns the text between the first '/' and the last '@', so me/pal@host gives pal. A
     * trailing '/' is kept, and when the '@' comes before the slash the text runs to the end, so
     * a@b/c gives c.
     */
    private static String extractLogin(String address) {
        int pos1 = address.indexOf('/');
        int pos2 = address.lastIndexOf('@');
        if (pos1 != -1) {
            pos1++;
            if (pos1 >= address.length()) {
                pos1 = 0;
            }
        } else {
            pos1 = 0;
        }
        if (pos2 == -1) {
            pos2 = address.length();
        }
        if (pos1 > pos2) {
            pos2 = address.length();
        }
        address = address.substring(pos1, pos2);
        return address;
    }
    
    
    
    /**
     * Records in slot 38 which parts the address had, so formatAddress can rebuild them later;
     * wv:me/pal@host stores 7.
     */
    public static void setAddressFlags(String address) {
        /*
         * Bit 0 - address has a prefix; formatAddress adds "wv:"
         */
        int addressOptions = 0;
        if (address.indexOf(':')!=-1) {
            addressOptions++;
        }
        /*
         * Bit 1 - address has a '/'; formatAddress builds the full account address
         */
        if (address.indexOf('/')!=-1) {
            addressOptions = addressOptions + 2;
        }
        /*
         * Bit 2 - address has a domain
         */
        if (address.indexOf('@')!=-1) {
            addressOptions = addressOptions + 4;
        }
        setInt((short) 38, addressOptions);
    }
    
    /**
     * Reduces the address to its login, then rebuilds only the parts flagged in slot 38, bit 1
     * before bit 0 so that the prefix ends up outermost. With flags 3 and slot 101 set to me@host,
     * Pal becomes wv:me/Pal@host; bit 2 is not read here.
     */
    public static String formatAddress(String address) {
        String addr = normalizeAddress(address);        
        final int flag = getInt((short) 38);
        if ((flag & 0x02) > 0) {
            addr = buildAccountUrl(addr, true);
        }        
        if ((flag & 0x01) > 0) {
            addr = new StringBuffer().append("wv:").append(addr).toString();
        }       
        return addr;
    }
    
    /**
     * Strips a prefix, then the account part and the domain, so wv:me/pal@host gives pal.
     */
    public static String normalizeAddress(String address) {
        address = stripPrefix(address);
        address = extractLogin(address);
        return address;
    }
    
    /**
     * Rejects null and empty handles, and also handles that contain a space unless slot 106 marks
     * the default network.
     */
    public static boolean isValidAddress(String handle) {
        if (handle == null || handle.length() <= 0) {
            return false;
        }
        if (!isDefaultNetwork() && handle.indexOf(' ')!=-1) {
            return false;
        }
        return true;
    }
    
    /**
     * True only when general slot 7 holds 1.
     */
    public static final boolean isSmallScreen() {
        if (1 == getInt((short) 7)) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns the entries of record QUICKTEXT as stored.
     */
    public static String[] getQuickTexts() {
        String quickTexts[];
        quickTexts = configStore.readStrings("QUICKTEXT");
        configStore.flush();
        return quickTexts;
    }
    
    private static void saveQuickTexts(String istr[]) {
        configStore.writeStrings("QUICKTEXT", istr);
        configStore.flush();
    }
    
    /**
     * Adds the text only when the record's current byte size plus the text's bytes in the platform
     * default encoding stays within the MaxQuickText property, 750 by default; 700 stored bytes
     * plus a 60-byte text is refused.
     */
    public static boolean addQuickText(String istr) {
        boolean saved = false;
        int maxQuickTextSize = AppConfig.getIntSetting(
                "MaxQuickText", 750);
        if ((configStore.byteSize("QUICKTEXT") + istr.getBytes().length) <= maxQuickTextSize) {
            saved = configStore.addString("QUICKTEXT", istr);
            configStore.flush();
            return saved;
        } else {
            return saved;
        }
    }
    
    /**
     * Rewrites the record without the entry at nIndex; an index outside the list changes nothing
     * and returns false.
     */
    public static boolean removeQuickText(int nIndex) {
        String[] strs = configStore.readStrings("QUICKTEXT");
        if (nIndex >= 0 && nIndex < strs.length) {
            String[] quickTexts = new String[strs.length - 1];
            int j = 0;
            for (int i = 0; i < strs.length; i++) {
                if (i != nIndex) {
                    quickTexts[j++] = strs[i];
                }
            }
            boolean saved = configStore.writeStrings("QUICKTEXT", 
                    quickTexts);
            configStore.flush();
            return saved;
        }
        configStore.flush();
        return false;
    }
    
    /**
     * Exact, case-sensitive match against the store's record names.
     */
    private static boolean hasRecord(String name) {
        String[] entries = configStore.listNames();
        for (int i = 0; i < entries.length; i++) {
            if (name.compareTo(entries[i])==0) {
                return true;
            }
        }
        return false;
    }
        
    /**
     * Maps 1, 2 and 3 to Busy, Offline and Away; any other code, 0 included, gives Online.
     */
    public static String getPresenceName(int presence) {
        switch (presence) {
            case 2:
                return "Offline";
            case 3:
                return "Away";
            case 1:
                return "Busy";
            default:
                return "Online";
        }
    }
    
    /**
     * Chooses the presence codes offered from network slot 116: 10 gives all four, 2 gives Online
     * and Busy, 1 gives Online and Offline, and any other value gives Online, Busy and Offline,
     * using the names from getPresenceName.
     */
    public static int[] getAvailableStatuses() {
        int statuses[];
        
        int nSpecial = getInt((short) 116) ;
        if( nSpecial == 10){
        		statuses = new int[] { 0, 1, 3, 2 };
        }else if (nSpecial == 2 ){
        		statuses = new int[] { 0, 1 };
        }else if (nSpecial == 1 ){
        		statuses = new int[] { 0, 2 };
        }else{
        		statuses = new int[] { 0, 1, 2 };
        }
        return statuses;
    }
    
    /**
     * Entries come from message 66, split on semicolons. A negative or too large index gives "",
     * and so does the last entry, the one for a domain the user types (see IconText.verify).
     */
    public static String getAwayMessage(int whichone) {
    	String awayMsgs[]=IconText.splitSemicolon(Messages.getString(66));
    	if(whichone < 0 || whichone >= awayMsgs.length-1) {
    		return "";
    	}
    	return awayMsgs[whichone];
     }
    
    // returns the part before '@', or the input itself
    public static String stripDomain(String address) {
        // Returns null for null input, unlike getAccountName.
        if (address != null) {
            int index = address.indexOf("@");
            if (index != -1) {
                return address.substring(0, index);
            }
        }
        return address;
    }
    
    /**
     * These getters return small system fonts, plain or bold, except getLargePlainFont, which is
     * medium, and the two monospace ones; loadConfig hands most of them to MenuScreen.setFonts.
     */
    public static Font getDefaultFont() {       
        return Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
    }

    private static Font getPlainFont() {        
        return Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);        
    }
    
    private static Font getLargePlainFont() {
                return Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN,
                            Font.SIZE_MEDIUM);
    }
    
    private static Font getMediumFont() {        
        return Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
    }

    public static Font getSmallFont() {        
        return Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_PLAIN,
                            Font.SIZE_SMALL);
    }

    private static Font getBoldFont() {        
            return  Font.getFont(Font.FACE_SYSTEM,
                                      Font.STYLE_BOLD,
                                      Font.SIZE_SMALL);
    }

    private static Font getHeaderFont() {
        return Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_BOLD,
                            Font.SIZE_SMALL);
    }

    private static Font getTitleFont() {
        return Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_BOLD,
                            Font.SIZE_SMALL);
    }

    private static Font getLabelFont() {
        return 
             Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    public static Font getMonospaceFont() {
        return 
           Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }
    
    public static Font getMonospaceTextFont() {
            return 
               Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }  
    
    
    /**
     * Turns a message with marker characters into display items, using IconText.parseToken to
     * advance i and to fill sb with the token text, cToken with its marker and typeToken with its
     * type. A colour marker sets the colour for all text after it until the next colour marker.
     * Icon markers and the two text markers each add one item, while other text is wrapped into
     * one or more items by ItemFactory.appendItems. An empty message gives an empty array.
     */
    public static ItemFactory[] splitFormattedText(MenuScreen menuScreen,
                                               char[] msg, 
                                               boolean bExpand, 
                                               boolean trailingBreak,
                                               Font imFont) {
        Vector items = new Vector();
        int nCount = 0;
        int nMsgLen = msg.length;
        StringBuffer sb = new StringBuffer(); // maybe cache sb's
        char cToken[] = new char[1];
        short typeToken[] = new short[1];
        int textColor = -1;
 
        // separate each token   
        for (int i = 0; i < nMsgLen; ) {
            // parseToken returns the next start position, and the loop ends only if that position
            // keeps moving forward.
            i = IconText.parseToken(msg, i, nMsgLen, sb, cToken, typeToken);
            if (cToken[0] == '\ue003') { // text color marker
                // Types 1 and 2 pick fixed colours, types 3 to 5 reuse clientVersion, and any
                // other type resets the colour to -1.
                switch (typeToken[0]) {
                    case 1:
                      textColor = 0x66CC;
                       break;
                    case 2:
                       textColor = 0x339900;
                       break;
                    case 3:
                    case 4:
                    case 5:
                        textColor = clientVersion;
                        break;
                    default: // no color
                        textColor = -1;
                        break;
                }
            } else if (cToken[0] == '\ue004') { // icon marker
                InfoOrProgress nm = (InfoOrProgress) ItemFactory.create(menuScreen, 
                                     1536, null, typeToken[0]
                                     , IconText.offsetIM, 
                                     false, false, true);
                nm.iconFlag = 1;
                
                items.addElement(nm);                
            } else if (cToken[0] == '\ue005') {   
                // text item of type 11
                InfoOrProgress nm = (InfoOrProgress) ItemFactory.create(menuScreen, sb.toString(),
                                      11, true, false,
                                      textColor, false, false);
                nm.text = sb.toString();
                items.addElement(nm);               
            } else if (cToken[0] == '\ue002') {   
                // text item of type 10
                InfoOrProgress nm = (InfoOrProgress) ItemFactory.create(menuScreen, sb.toString(),
                                      10, true, false,
                                      textColor, false, false);
                nm.text = sb.toString();
                items.addElement(nm);               
            } else { // append regular text                
                int indent = 0;

                // Indents with the width of the text "<   " only when exactly one item has come
                // from plain text so far; icon and marker items are not counted in nCount.
                if (nCount == 1) {
                    indent = imFont.stringWidth("<   ");
                }

                final int nItems = ItemFactory.appendItems(menuScreen, items, 
                        imFont, sb.toString(),
                        bExpand,
                        textColor, false, false,
                        false, indent);
                nCount += nItems;
            }            
        }
        
        ItemFactory[] temp = new ItemFactory[items.size()];
        for (int ii = 0; ii < items.size(); ii++) {
            temp[ii] = (ItemFactory) items.elementAt(ii);
        }
        
        // Only the last item carries the caller's trailingBreak. It is cast to InfoOrProgress, so
        // appendItems has to produce that type as well.
        if (temp.length >= 1) {
            ((InfoOrProgress) temp[temp.length - 1]).trailingBreak = trailingBreak;
        }
        
        return temp;
    }

}
