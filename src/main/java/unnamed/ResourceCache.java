/*
 * Keeps one shared cache of text, images and other objects for the MIDlet, backed by RMS record
 * stores and packaged resources. Settings and localized texts share textCache under 'sett:',
 * 'lang:' and '<map path>:' keys. saveSettings writes that cache, together with the MIDlet
 * version, into record stores, and loadSettings (run by init, reload and refresh) reads it back.
 * Missing settings come from /config.dat and missing texts from TextLoader. Binary data and images
 * are found through record locators loaded by loadRecordKeys, then as packaged resources. A static
 * registry maps command ids to LabelCommand labels that restoreEntries can reapply.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 Represents the cache used for text, images, and record stores.
 */
public final class ResourceCache {
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static ResourceCache instance;
	/**
	 * Record store holding one record per textCache entry, written by saveSettings and read by
	 * loadSettings.
	 */
	private static String   settingsStore = "updatedSettings";
	private static String   imagePrefix;
	/**
	 * Command registry keyed by the decimal text of a command id. entryValues keeps the last label
	 * set for each id so restoreEntries can reapply it. Both are static and are created by the
	 * first constructor call.
	 */
	private static Hashtable entries = null, entryValues = null;
	/**
	 * Resource path of the current language map, for example /lang_en.map after setLanguage("en").
	 * It is also the key prefix for text cached per language.
	 */
	private static String   langPath;
	
	// string cache
	private Hashtable  textCache;
	//  object cache
	private Hashtable objectCache;
	
	private Hashtable bitmapCache;
	
	/**
	 * Cleared by init and by reset.
	 */
	private Hashtable tempCache;
	/**
	 * Maps a resource path to a record locator of the form storeName_recordId. It is filled by
	 * loadRecordKeys and read by loadRecordBytes.
	 */
	private Hashtable recordKeys;
	private static final int DEFAULT_CAPACITY = 20;
	
	/**
	 * Version read from the midletVersion store by loadSettings. It is null until then and empty
	 * when the stored name is not 'version'.
	 */
	private String   storedVersion;
	
	/**
	 * Extension of the audio file matched by the last extension probe in loadResourceBytes. It is
	 * left unchanged when a png or jpg matched.
	 */
	public static String mediaType = null;
	
	/**
	 * Reader on /config.dat, marked at its start so each lookup can rewind. It is null when closed
	 * and reopened on the next lookup.
	 */
	private DataInputStream configStream;
	
	/** Constructs a new ResourceCache object using the default capacity. */
	private ResourceCache() {
		this(DEFAULT_CAPACITY);
	}
	
	/**
	 * Creates the shared instance on the first call, with an initial capacity of 100, and returns
	 * that same object on every later call.
	 */
	public static ResourceCache getInstance(int capacity) {
		if (instance == null) {
			instance = new ResourceCache(100);
		}
		
		return instance;
	}
	
	/**
	 Constructs a new ResourceCache object.
	 @param capacity the initial capacity of the  cache.
	 */
	private ResourceCache(int capacity) {
		objectCache = new Hashtable(capacity);
		textCache = new Hashtable();
		recordKeys = new Hashtable();
		bitmapCache = new Hashtable(capacity);
		tempCache = new Hashtable();
		
		// The static tables are shared by all instances and are kept if they already exist.
		if (entries == null) {
			entries = new Hashtable();
		}
		
		if (entryValues == null) {
			entryValues = new Hashtable();
		}
	}
	
	/**
	 * Stores the image prefix (uiPrefix + 'images_') and empties the bitmap and temporary caches.
	 * It then reloads textCache from the settings record store, which discards unsaved settings.
	 */
	public final void init(String uiPrefix) {
		String settingPrefix = uiPrefix + "settings";
		String langPrefix    = uiPrefix + "lang";
		imagePrefix = uiPrefix + "images" + "_";
		String firstImageFile = imagePrefix + "1";
		
		String midletVersion = (String) AppContext.getMidlet().
		getAppProperty("MIDlet-Version");
		
		bitmapCache.clear();
		tempCache.clear();
		loadSettings();
	}
	
	/** Determines whether the stored midlet version is different
	from the provided one.
	@param currentVersion the current midlet version.
	@return true if no version is stored or the versions are different.
	*/
	public final boolean isVersionChanged(String currentVersion) {
		// A null or empty stored version counts as changed, so a first run, or a store whose name
		// is not 'version', reports true.
		if (MiscUtil.isEmptyText(storedVersion)) {
			return true;
		}
		
		if (!storedVersion.equals(currentVersion)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Deletes both the settings and the version stores. textCache and storedVersion in memory stay
	 * as they are.
	 */
	public static void clearSettingsStore() {
		RecordStoreStream.deleteStore(settingsStore);
		RecordStoreStream.deleteStore("midletVersion");
	}
	
	/**
	 * Parses the digits after the last underscore, e.g. 'imgs_7' gives 7. Any parse failure,
	 * including nothing after the underscore, yields -1.
	 */
	private static int parseRecordId(String text) {
		int id = -1;
        
		try {
			id = Integer.parseInt(text.substring(text.lastIndexOf('_') + 1));
		}
		catch (Exception ex) {
		}
        
		return id;
	}
	
	/**
	 * Rebuilds recordKeys from record 1 of the 'siiirms' store. That record starts with an int
	 * count, followed by that many name/locator string pairs. A missing store or a read error is
	 * swallowed, and the pairs read so far remain.
	 */
	public final synchronized void loadRecordKeys() {
		RecordStoreStream stream = new RecordStoreStream();
		
		recordKeys.clear();
		
		try {
			RecordStore store = RecordStore.openRecordStore("siiirms", false);
			
			if (store.getNumRecords() > 0) {
				stream.setBuffer(store.getRecord(1));
				
				int num = stream.readInt();
				
				for (int index = 0; index < num; index++) {
					String name = stream.readString();
					String imageId = stream.readString();
					
					recordKeys.put(name, imageId);
				}
			}
			
			store.closeRecordStore();
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * A value set or loaded into textCache under 'sett:'+id wins over the packaged config file. A
	 * missing key falls back to readConfigString, and that result is not cached.
	 */
	public final String getSetting(final int settingId) {
		String key="sett:"+settingId;
		
		String result = (String) textCache.get(key);
		
		if(result==null) {
			result=readConfigString((short)settingId);
		}
		
		return result;
	}
	
	/**
	 * Reads config.dat as: an int, that many bytes to skip, a short table length, a table of
	 * 2-byte string offsets, then the UTF strings. Returns "E" when the lookup fails.
	 */
	private synchronized String readConfigString(final short id) {
		if(configStream==null) {
			configStream=new DataInputStream(getClass().getResourceAsStream("/config.dat"));
			
			// Marks the start so reset can return to it. A reset after more than 512 bytes may
			// fail, and that case closes the stream.
			configStream.mark(512);
		}
		
		String result="E";
		
		if(configStream!=null) {
			try {
				int inc=configStream.readInt();
				
				configStream.skipBytes(inc);
				
				short table=configStream.readShort();
				
				int offset=id*2;
				
				configStream.skipBytes(offset);
				
				short offLen=configStream.readShort();
				// After reading offLen the reader sits offset+2 bytes past the table length, so
				// this skip lands table+offLen bytes past it. E.g. id 3, table 20, offLen 10:
				// offset is 6, the skip is 10+20-6-2 = 22, and the reader ends 30 bytes in, which
				// is 10 bytes into the string data.
				int relInc=(offLen+table-offset-2);
				
				configStream.skipBytes(relInc);
				
				result=configStream.readUTF();
				
				// Without mark support the stream cannot be rewound, so it is closed and the next
				// lookup reopens it at the start.
				if(!configStream.markSupported()) {
					configStream.close();
					
					configStream=null;
				}
				else {
					try {
						configStream.reset();
					}
					catch (IOException resetError) {
						configStream.close();
					
						configStream=null;
					}
				}
			}
			catch (Exception e) {
				// Same rewind-or-close step after a failed read, so the next call starts at the
				// beginning of the file.
				try {
					if(!configStream.markSupported()) {
						configStream.close();
						
						configStream=null;
					}
					else {
						try {
							configStream.reset();
						}
						catch (IOException resetError) {
							configStream.close();
							
							configStream=null;
						}
					}
				}
				catch (Exception recoveryError) {
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Setting ids run from 0 to settingCount-1; localized text ids follow them.
	 */
	public static boolean isValidIndex(final int settingId) {
		return (settingId>=0 && settingId<Opcodes.settingCount);
	}
	
	/**
	 * Text already cached under the old map path stays in textCache under that path's keys.
	 */
	public static void setLanguage(final String shortName) {
		TextLoader.reset();
		
		langPath = "/lang_"+shortName+".map";
	}
	
	/** Retrieves text from the cache.
	@param langId the id of the text.
	@param cachedLangPath the language map the text is looked up in.
	@return the text in the cache.
	*/
	public final String getText(final int langId, String cachedLangPath) {
		// An out-of-range id returns its own number as text, e.g. -5 gives "-5".
		if (langId < 0 || langId >= Opcodes.settingCount + Opcodes.langCount) {
			return  ""+langId;
		}
		
		// A text set with setText(index, text) under 'lang:' overrides every language. Otherwise
		// the copy cached for this map path is used.
		String key="lang:"+langId;
		
		String result = (String) textCache.get(key);
		
		if (result == null) {
			key=cachedLangPath+":"+langId;
			
			result = (String) textCache.get(key);
		}
		
		// On a cache miss the text comes from TextLoader and is not put into textCache here.
		if (result == null) {
			if (cachedLangPath!=langPath) {
				TextLoader.reset();
			}
			
			result = TextLoader.load(langId, cachedLangPath);
			
			if (cachedLangPath!=langPath) {
				TextLoader.reset();
			}
			
			if (!AppContext.showHints) {
				TextLoader.refresh();
			}
		}
		
		return result;
	}
	
	/**
	 * Looks text up in the map chosen by the last setLanguage call.
	 */
	public final String getLocalizedText(final int langId) {
		return getText(langId, langPath);
	}
	
	/**
	 * Converts a global text id to its position among localized texts, e.g. with settingCount 50,
	 * id 57 becomes 7. Setting ids give negative results.
	 */
	public static int toLocalIndex(final int langId) {
		int result=langId-Opcodes.settingCount;
		
		return result;
	}
	
	/** Retrieves integer setting from the cache.
	@param key represents key the key of the text.
	@param radix the radix of string representation of the integer to parse.
	@return the integer setting in the cache.
	*/
	public final int getSettingInt(final int key, int radix) {
		// -1 stands for a missing or unparseable setting, so a stored "-1" cannot be told apart
		// from a failure.
		int number = -1;
		
		try {
			number = Integer.parseInt(getSetting(key), radix);
		}
		catch (Exception e) {
		}
		
		return number;
	}
	
	/** Retrieves hexadecimal setting from the cache as an integer.
	@param key represents key the key of the text.
	@return the integer representation of the hexadecimal value of the
	corresponding setting.
	*/
	public final int getSettingHex(final int key) {
		// Parses base 16, e.g. "ff" gives 255. Missing or bad values, and "-1", come out as 0.
		int number = getSettingInt(key, 16);
		
		if (number == -1) {
			number = 0;
		}
		
		return number;
	}
	
	/**
	 * Matches case-insensitively but copies the unmatched parts with their original case. E.g.
	 * source "Hello hello", pattern "HELLO", replace "x": the match at 0 appends "x" and source
	 * becomes " hello"; the match at 1 appends " x" and leaves "", so the result is "x x".
	 */
	public static String replaceIgnoreCase(String source, String pattern, String replace)
    {
		final StringBuffer result = new StringBuffer();
		String fixedSource=source.toLowerCase();
        int            idxOld = fixedSource.indexOf(pattern.toLowerCase());
		
        while (idxOld != -1) {
			result.append(source.substring(0, idxOld)).append(replace);
            
            // Scanning continues after the match, so inserted replacement text is never rescanned.
            source = source.substring(idxOld + pattern.length());
            
            idxOld = source.toLowerCase().indexOf(pattern.toLowerCase());
        }
		
        result.append(source);
		
        return result.toString();
    }
	
	/** Retrieves an object from the cache.
	@param key the key of the object.
	@return the specified object in the cache.
	*/
	public final Object getObject(String key) {
		return objectCache.get(key);
	}
	
	/** Adds an object to the cache.
	@param key the key of the object.
	@param object the object to cache.
	*/
	public final void putObject(String key, Object object) {
		// Null keys or objects are ignored, since Hashtable rejects them.
		if (key != null && object != null) {
			objectCache.put(key, object);
		}
	}
	
	/** Resets the contents of the  cache. */
	public final void reset() {
		objectCache.clear();
		// saveSettings must run before textCache is cleared, because it writes the cache's current
		// entries; in the other order nothing would be persisted.
		saveSettings();
		textCache.clear();
		
		try {
			// Closing the config reader makes the next setting lookup reopen /config.dat.
			if(configStream!=null) {
				configStream.close();
			}
		}
		catch (Exception e) {
		}
		
		configStream=null;
		
		tempCache.clear();
	}
	
	/**
	 * Replaces textCache with the stored settings, dropping changes not yet saved.
	 */
	public final void reload() {
		loadSettings();
	}
	
	/** Removes the object corresponding to the given key from the cache.
	@param key the key of the object to be removed from the cache.
	*/
	public final void removeObject(String key) {
		objectCache.remove(key);
	}
	
	public final byte[] loadResourceBytes(final String path) {
		byte[] result = null;
		
		// Paths starting with 'file:' are read through MiscUtil.readFile; a failure leaves null.
		if (path.startsWith("file:")) {
			try {
				result = MiscUtil.readFile(path);
			}
			catch (Exception ex) {
			}
		}
		else {
			// Record store data mapped by loadRecordKeys takes precedence over packaged resources.
			result = loadRecordBytes(path);
			
			if ((result == null || result.length <= 0)) {
				// A dot after the first character means the path already has an extension, so it
				// is read as is. Otherwise extensions are tried in order: png, jpg, mp3, mid, wav,
				// amr, 3gp.
				if (path.indexOf('.')>0) {
					result = readResourceBytes(path);
				}
				else {
					if (result == null || result.length <= 0) {
						result = readResourceBytes(path + ".png");
					}
					
					if (result == null || result.length <= 0) {
						result = readResourceBytes(path + ".jpg");
					}
					
					// For audio extensions mediaType is set on each attempt, so after a hit it
					// names the extension found. With no hit it ends as '3gp'.
					if (result == null || result.length <= 0) {
						result = readResourceBytes(path + ".mp3");
						
						mediaType = "mp3";
					}
					
					if (result == null || result.length <= 0) {
						result = readResourceBytes(path + ".mid");
						
						mediaType = "mid";
					}
					
					if (result == null || result.length <= 0) {
						result = readResourceBytes(path + ".wav");
						
						mediaType = "wav";
					}
					
					if (result == null || result.length <= 0) {
						result = readResourceBytes(path + ".amr");
						
						mediaType = "amr";
					}
					
					if (result == null || result.length <= 0) {
						result = readResourceBytes(path + ".3gp");
						
						mediaType = "3gp";
					}
				}	
			}
		}
		
		return result;
	}
	
	/** Retrieves an image from cache.
	@param key the key corresponding to such an image.
	*/
	public final Image getImage(String key) {
		// A cached image is returned directly. On a miss, loadImage stores the result under the
		// key and falls back to a 1x1 image, so a failed load yields a blank image rather than
		// null.
		Image result = (Image) objectCache.get(key);
		
		if (result == null) {
			result = loadImage(key, key, true);
		}
		
		return result;
	}
	
	public final Image getImage(String key, boolean isFile) {
		Image result = (Image) objectCache.get(key);
		
		// Same lookup, but a failed load returns null and caches nothing.
		if (result == null) {
			result = loadImage(key, key, false);
		}
		
		return result;
	}
	
	private Image loadImage(String imageKey, String imagePath, boolean newImage) {
		Image result = null;
		
		// Record bytes are fetched first, but they are used only when loading the path as a
		// packaged image fails.
		byte data[] = loadRecordBytes(imagePath);
		
		try {
			String keyPath = imagePath;
			
			// A path without a dot is tried as a png resource.
			if (imagePath.indexOf('.') == -1) {
				keyPath += ".png";
			}
			
			try {
				result = Image.createImage(keyPath);
			}
			catch (Exception ex) {
			}
			
			// Falls back to record bytes, then to loadResourceBytes. Null data throws here and
			// leads to the catch.
			if (result == null) {
				if (data == null) {
					data = loadResourceBytes(imagePath);
				}

				result = Image.createImage(data, 0, data.length);
			}
		}
		catch (Exception ex) {
			// Retries with .png and then .jpg appended, then a 1x1 placeholder, but the
			// placeholder only for newImage callers.
			try {
				result = Image.createImage(imagePath + ".png");
			}
			catch (Exception pngError) {
				try {
					result = Image.createImage(imagePath + ".jpg");
				}
				catch (Exception jpgError) {
					if (newImage) {
						result = Image.createImage(1, 1);
					}
				}
			}
		}
		
		// Placeholders are cached too, so a key that failed once keeps its blank image until
		// removeObject or reset.
		if (result != null) {
			objectCache.put(imageKey, result);
		}
		
		return result;
	}
	
	/** Sets text into cache.
	@param index the index of the setting.
	@param text the string to be cached.
	@return true if text successfully set, false otherwise.
	*/
	public final synchronized boolean setSetting(int index, String text) {
		// A negative index is rejected and returns false, and null text is stored as an empty
		// string. The value stays in memory until saveSettings persists it.
		boolean success;
		
		if (success = (index >= 0)) {
			String key="sett:"+index;
			
			if (text == null) {
				text = "";
			}
			
			textCache.put(key, text);
		}
		
		return success;
	}
	
	public final synchronized boolean setText(int index, String text) {
		return setText(index, text, false);
	}
	
	/**
	 * Uncached texts use the 'lang:' key, which getText checks before any language. Cached ones
	 * are keyed by the current langPath, so they apply only to that language.
	 */
	public final synchronized boolean setText(int index, String text, boolean cached) {
		boolean success;
		
		if (success = (index >= 0)) {
			String key;
			
			if (!cached) {
				key="lang:"+index;
			}
			else {
				key=langPath+":"+index;
			}
			
			textCache.put(key, text);
		}
		
		return success;
	}
	
	/**
	 * E.g. locator 'imgs_7' opens store 'imgs' (creating it if absent) and reads record 7. That
	 * record holds a string, which is skipped, and then the payload bytes. An unknown path or any
	 * store error gives null.
	 */
	private byte[] loadRecordBytes(final String imagePath) {
		byte data[] = null;
		
		String imageId = (String) recordKeys.get(imagePath);
		
		if (imageId != null) {
			String basePath = imageId.substring(0, imageId.lastIndexOf('_'));
			int recordIndex = parseRecordId(imageId);
			
			try {
				RecordStore store = RecordStore.openRecordStore(basePath, true);
				byte[] recordData = store.getRecord(recordIndex);
				RecordStoreStream stream = new RecordStoreStream();
				
				stream.setBuffer(recordData);
				
				stream.readString();
				data = stream.readBytes();
				RecordStoreStream.stripLengthPrefix(data);
				store.closeRecordStore();
			}
			catch (Exception ex) {
			}
		}
		
		return data;
	}
	
	/**
	 * Reads a packaged resource fully, using available() as the chunk size, or 8192 when it
	 * reports nothing. A missing resource makes the read throw, so null is returned.
	 */
	private static byte[] readResourceBytes(final String path) {
		byte[] result = null;
		InputStream stream = null;
		
		Object loader = new Object();
		
		try {
			stream = ResourceCache.class.getResourceAsStream(path);
			int size = stream.available();
			
			if (size <= 0) {
				size = 8192;
			}
			
			final byte[] chunk = new byte[size];
			int nBytes = 0;
			final ByteArrayOutputStream bout = new ByteArrayOutputStream(size);
			
			while ((nBytes = stream.read(chunk, 0, size)) != -1) {
				bout.write(chunk, 0, nBytes);
			}
			
			result = bout.toByteArray();
		}
		catch (Exception ex) {
		}
		finally {
			try {
				if (stream != null) {
					stream.close();
				}
			}
			catch (Exception closeError) {
			}
		}
		
		return result;
	}
	
	public final void refresh() {
		loadSettings();
	}
	
	/**
	 * Returns {name, value} from record 1 of the midletVersion store, as written by saveSettings.
	 * Returns null when the store is absent or the record cannot be read.
	 */
	private static String[] readStoredVersion() {
		RecordStore store = null;
		
		try {
			store = RecordStore.openRecordStore("midletVersion", false);
		}
		catch (Exception ex) {
		}
		if (store == null) {
			return null;
		}

		String[] nvp = null;
		ByteArrayInputStream bin = null;
		DataInputStream din = null;
		
		try {
			// The array is filled by getRecord before any readUTF, since the streams wrap that
			// same array.
			byte[] data = new byte[store.getRecordSize(1)];
			nvp = new String[2];
			
			bin= new ByteArrayInputStream(data);
			din = new DataInputStream(bin);
			
			store.getRecord(1, data, 0);
			
			nvp[0] = din.readUTF(); // read name
			nvp[1] = din.readUTF(); // read value
		}
		catch (Exception ex) {
			nvp = null;
		}
		finally {
			try {
				if (bin != null) {
					bin.close();
				}
				if (din != null) {
					din.close();
				}
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception closeError) {
			}
		}
		
		return nvp;
	}
	
	/**
	 * First rewrites record 1 of midletVersion with ("version", current MIDlet-Version), ignoring
	 * failures. It then writes each textCache entry as a key/trimmed-text record, numbered from 1
	 * in enumeration order.
	 */
	public final synchronized boolean saveSettings() {
		boolean result = true;
		Enumeration keyEnum = textCache.keys();
		RecordStoreStream stream = new RecordStoreStream();
		
		int recordIndex = 1;
		RecordStore rstore = null;
		
		try {
			String name = "version";
			String value = (String) AppContext.getMidlet().
			getAppProperty("MIDlet-Version");
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(bout);
			
			dout.writeUTF(name);
			dout.writeUTF(value);
			
			byte[] data = bout.toByteArray();
			
			rstore = RecordStore.openRecordStore("midletVersion", true);
			
			if (rstore.getNumRecords() > 0) {
				rstore.setRecord(1, data, 0, data.length);
			}
			else {
				rstore.addRecord(data, 0, data.length);
			}
		}
		catch (Exception ex) {
		}
		finally {
			try {
				if (rstore != null) {
					rstore.closeRecordStore();
				}
			}
			catch (Exception closeError) {
			}
		}
		
		while (keyEnum.hasMoreElements()) {
			stream.reset();
			
			final String key = (String) keyEnum.nextElement();
			final String curText = (String) textCache.get(key);
			
			// write key and text of setting
			stream.writeString(key);
			stream.writeString(curText.trim());
			
			// Stops at the first record that fails to save and returns false; records already
			// written stay.
			int recordId = RecordStoreStream.saveRecord(settingsStore,
				recordIndex, stream.toByteArray(), stream.size());
			
			if (recordId < 0) {
				result = false;
				break;
			}
			
			recordIndex++;
		}
		
		return result;
	}
	
	/**
	 * Clears textCache, then checks the version record: if its name is not 'version', the settings
	 * store is deleted and storedVersion is set to empty. A missing version store leaves
	 * storedVersion as it was. Each settings record is then read back as a key/text pair into
	 * textCache, and a missing store leaves the cache empty.
	 */
	private synchronized void loadSettings() {
		textCache.clear();
		
		String[] nvp = readStoredVersion();
		
		if (nvp != null) {
			String name = nvp[0];
			String value = nvp[1];
			
			boolean versionOk = MiscUtil.matchesText(name, "version");
			
			if (!versionOk) {
				RecordStoreStream.deleteStore(settingsStore);
				
				storedVersion = "";
			}
			else {
				storedVersion = value.trim();
			}
		}
		
		try {
			RecordStore store = RecordStore.openRecordStore(settingsStore, false);
			
			if (store.getNumRecords() > 0) {
				RecordEnumeration enumeration = store.enumerateRecords(null,
					null, false);
				RecordStoreStream rsStream = new RecordStoreStream();
				byte[] data = null;
				
				while (enumeration.hasNextElement()) {
					if ((data = store.getRecord(enumeration.nextRecordId())) != null) {
						rsStream.setBuffer(data);
						
						// read key and text of setting
						String key = rsStream.readString();
						String curText = rsStream.readString();
						
						textCache.put(key, curText);
					}
				}
			}
			
			store.closeRecordStore();
		}
		catch (Exception ex) {
		}
	}
	
	/**
	 * Creates a LabelCommand and files it under the decimal text of commandId, replacing any
	 * earlier entry with that id.
	 */
	public static void registerEntry(short commandId, String entrytext, int type,
			int priority, Image icon) {
		entries.put(""+commandId, new LabelCommand(entrytext, type,
				priority, commandId));
	}
	
	public static LabelCommand getEntry(short commandId) {
		if (entries.containsKey(""+commandId)) {
			return (LabelCommand) entries.get(""+commandId);
		}
		
		return null;
	}
	
	/**
	 * Unknown ids are ignored; the value is remembered for restoreEntries.
	 */
	public static void setEntryValue(short commandId, String value) {
		LabelCommand entry = (LabelCommand)entries.get(""+commandId);
		
		if (entry != null) {
			entry.setLabel(value);
			entryValues.put(""+commandId, value);
		}
	}
	
	/**
	 * Sets a localized label from msgId and remembers msgId as the entry value.
	 */
	public static void setEntryValue(short commandId, String msgId, boolean isIdentifier) {
		LabelCommand entry = (LabelCommand)entries.get(""+commandId);
		
		if (entry != null) {
			entry.setLocalizedLabel(msgId, false);
			entryValues.put(""+commandId, msgId);
		}
	}
	
	/**
	 * The remembered value is kept, but restoreEntries skips ids whose entry is gone.
	 */
	public static void removeEntry(short commandId) {
		if (entries.containsKey(""+commandId)) {
			entries.remove(""+commandId);
		}
	}
	
	/**
	 * Reapplies each remembered value through the plain-label overload, so a remembered msgId is
	 * set as literal label text.
	 */
	public static void restoreEntries() {
		Enumeration enumeration = entryValues.keys();
		
		while (enumeration.hasMoreElements()) {
			String strKey = (String) enumeration.nextElement();
			String value = (String) entryValues.get(strKey);
			
			setEntryValue(Short.parseShort(strKey), value);
		}
	}
}
