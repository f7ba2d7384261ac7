package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds the identity, session and display state of one IM account.
 */
public final class Account {
    /**
     * Each new account starts unblocked, not pending, without alias or avatar and with no group
     * selected (groupIndex -1). The constructor sets the remaining session flags.
     */
    public boolean blocked = false;
    public boolean pending = false;
    public String alias = null;
    public boolean visible = false;
    public boolean avatarsEnabled = false;
    private String nickname = "";
    private String statusText = "";
    private boolean hidden;
    public int groupIndex = -1;
    public boolean selected = false;

    /** Protocol type, e.g. "aim", "msn", "icq", "yah", "gta". */
    private String protocol;
    
    private String userId;
    
    private String domain;

    /** Buddy list session, created on first use. */
    private ContactList2 chatSession;

    public int sendCount;
    public int recvCount;
    public int smileyNumber;
    public int displayOrder;
    
    public Image smileyImage;
    private Vector smileyCodes;
    
    private Vector smileyList;
    
    private long lastPingTime = 0;
    private long lastSeenTime = 0;
    
    private int retryCount = 0;
    
    private byte encodingType;

    public boolean smileysPresent;
    
    public boolean sendEnabled;
    
    public boolean online;
    
    private String statusKey;
    
    private String detail;
    
    private String customName = "";
    
    private long timestamp;
    
    /** Length-prefixed data: two length bytes followed by the payload. */
    private byte[] rawData = new byte[128];
    
    private int counter;
    
    private byte state;
    
    private byte versionByte;
    
    public int protocolCode;
    
    public int clientType;
    
    private int order;
    
    private boolean loaded;
    
    public boolean enabledFlag;
    
    public boolean syncFlag;
    
    public boolean ready;
    
    public boolean keepAlive;
    
    public boolean multiUser = true;

    /** Resource key of the language key, or -1 if it is plain text. */
    private int localeIndex = -1;
    
    private String langKey;
    
    private int newMessageCount;
    
    private boolean visibleFlag = true;
    
    private String email;
    
    public boolean needsSave;
    private ConversationManager pendingRequest;
    
    public boolean showInList = true;
    
    public String smileyPrefix;

    public boolean active = true;
    
    public int version = 0;

    public boolean pollRequested = false;
    
    public boolean expiring = false;
    
    private int smileyIndex = 0;
    
    private int smileyPosition = 0;
    
    private String groupName = "";

    public String displayText = "";

    private String firstName;
    
    private String lastName;
    
    private String phone;
    
    private String localizedName;
    
    private String lastMessage;
    
    public int pendingRequests = 0;
    
    public byte[] cacheBytes = null;
    
    public boolean hasMessage = false;

    public Image avatarImage = null;

    public boolean contactDirty = false;

    public boolean groupsDirty = false;

    public boolean syncPending = false;

    public boolean firstLoad = false;

    public boolean groupsOpen = false;

    public Vector messages = new Vector();

    public Hashtable properties = null;

    public Vector historyList = null;

    public boolean readyFlag = true;

    public byte flags = 0;

    public boolean archived = false;

    public boolean deferredSync;
    
    public int rowIndex;
    
    public long startTime;
    
    public boolean dirtyAvatar;
    
    /** Resource key of the localized name, or -1 if it is plain text. */
    private int langIndex = -1;
    
    public boolean starred;

    public boolean blockedFlag;
    public boolean mutedFlag;

    public boolean initialized;

    private boolean notifyMuted = false;

    public ContactSlots groupTree;

    /** Names stored per status key. */
    public Hashtable nameMap = null;
    
    public boolean refreshed = false;
    
    public boolean listDirty = false;

    public boolean linked = false;
    
    private int smileySet;

    public boolean isNew = false;

    private int unreadCount = 0;
    
    private int sortOrder = 0;

    /** Session and sign-in settings the controller, the protocol and the dispatcher read. */
    public boolean invisible;
    public boolean autoLogin;
    public boolean useLoginToken;
    public boolean rememberName;
    public boolean extendedStatus;
    public boolean legacyMode;
    public int loginType;
    public boolean signingOff;
    public boolean badPassword;
    public long expiryTime;

    /** Avatar switches and the state of the avatar requests after sign-in. */
    public boolean showAvatars;
    public boolean sendAvatars;
    public boolean avatarSet;
    public boolean avatarLoaded;
    public int avatarRequests;

    /** Contact list handling: groups, blocking, file transfers. */
    public boolean collapseGroups;
    public boolean syncDeletions;
    public boolean fileTransfers;
    public int contactCount;
    public Hashtable blockedUsers;
    public Vector blockPatterns;

    /** Services the account's network offers, set by the controller per network. */
    public boolean hasPresence;
    public boolean extendedMode;
    public boolean conferenceEnabled;
    public boolean sharingAllowed;
    /** Asks the server for a delivery report of each sent message. */
    public boolean clientVersion;

    /** Keep-alive level, an index into the dispatcher's ping intervals. */
    private int pingLevel = 0;

    /**
     * Creates a new Account with the specified settings.
     *
     * @param protocol  The protocol type (e.g., "aim", "msn", "icq")
     * @param userId    The user ID
     * @param domain    The domain
     * @param groupName The name, or a resource key resolved from the protocol's language map
     */
    public Account(String protocol, String userId, String domain, int smileyNum, int protocolVariant, int seqNum, String groupName) {
        // The group name is either a resource key or plain text. getStringKey gives -1 for plain
        // text, which is then used as is. A key is looked up in a per-protocol file, e.g. protocol
        // "aim" reads "/lang_aim.map". langIndex is kept so reloadLanguage can resolve it again.
        this.langIndex = MiscUtil.lookupStringId(groupName);
        if (this.langIndex != -1) {
            this.localizedName = AppContext.resources.getText(this.langIndex, "/lang_" + protocol + ".map");
        } else {
            this.localizedName = groupName;
        }
        
        this.protocol = protocol;
        this.userId = userId;
        this.domain = domain;
        this.protocolCode = smileyNum;
        this.clientType = protocolVariant;
        this.order = seqNum;
        this.pendingRequest = null;
        this.state = 1;
        this.versionByte = 1;
        this.encodingType = 0;
        this.loaded = false;
        this.enabledFlag = true;
        this.ready = true;
        this.syncFlag = false;
        this.keepAlive = true;
        this.langKey = "";
        // Starts at -1, so hasNewMessages stays false until a count is set. reloadLanguage
        // refreshes group strings only when the count is positive.
        this.newMessageCount = -1;
        this.smileysPresent = false;
        this.sendEnabled = true;
        this.online = false;
        this.detail = "";
        this.statusKey = "";
        // Gives the buffer the length prefix 2 (bytes 0 and 2) followed by the default bytes, so
        // isBadVersion is false for a new account.
        this.setRawWithLength(AppConstants.emptyLengthBytes, 2);
        this.smileyCodes = new Vector(20);
        this.smileyList = new Vector();
        
        if (protocol.equals("msn") || protocol.equals("icq")) {
        }
        
        this.nameMap = new Hashtable();
        this.initialized = false;

        this.groupTree = new ContactSlots(this, ChatController.activeCount);
    }

    /**
     * The getter returns null for both unset and empty; the setter stores "" for null or empty.
     * The field is null only before the first set.
     */
    public final String getFirstName() {
        return MiscUtil.isNullOrEmpty(this.firstName) ? null : this.firstName;
    }

    public final void setFirstName(String firstName) {
        if (MiscUtil.isNullOrEmpty(firstName)) firstName = "";
        this.firstName = firstName;
    }

    public final String getLastName() {
        return MiscUtil.isNullOrEmpty(this.lastName) ? null : this.lastName;
    }

    public final void setLastName(String lastName) {
        if (MiscUtil.isNullOrEmpty(lastName)) lastName = "";
        this.lastName = lastName;
    }

    public final String getPhone() {
        return MiscUtil.isNullOrEmpty(this.phone) ? null : this.phone;
    }

    public final void setPhone(String phone) {
        if (MiscUtil.isNullOrEmpty(phone)) phone = "";
        this.phone = phone;
    }

    /**
     * Returns the first slot whose text matches, or -1 when none does or the tree has no slots.
     */
    public final int indexOfSlot(String group) {
        String[] groups = this.groupTree.slotTexts();
        for (int idx = 0; idx < groups.length; idx++) {
            if (MiscUtil.matchesText(groups[idx], group)) {
                return idx;
            }
        }
        return -1;
    }

    public final boolean isProtocol(String protocol) {
        return MiscUtil.matchesText(protocol, this.protocol);
    }

    public final String getProtocol() {
        return this.protocol;
    }

    public final String getLocalizedName() {
        return this.localizedName;
    }

    /**
     * Sets the loaded flag.
     */
    public final void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Returns the loaded flag.
     */
    public final boolean isLoaded() {
        return this.loaded;
    }

    /**
     * Sets the language key, resolving localized text if the key is a resource key,
     * and stores it in the account's settings entry.
     *
     * @param key The raw language key
     */
    public final void setLangKey(String key) {
        // localeIndex is remembered so reloadLanguage can re-resolve the text later. It stays -1
        // for plain text.
        this.localeIndex = MiscUtil.lookupStringId(key);
        
        if (this.localeIndex != -1) {
            this.langKey = AppContext.resources.getLocalizedText(this.localeIndex);
        } else {
            this.langKey = key;
        }
        
        ChatController settings = ChatController.getInstance();
        int accountIdx = settings.indexOfAccount(this);
        // An account not registered in the settings only updates its own field; nothing is
        // persisted.
        if (accountIdx == -1) return;
        
        // The text is stored only when putItem yields a resource key. Otherwise the local value
        // stays unsaved.
        String settingKey = settings.getKeyAt(Keys.code1293, this);
        int resourceKey = MiscUtil.lookupStringId(settingKey);
        if (resourceKey == -1) return;
        
        AppContext.resources.setText(resourceKey, this.langKey, true);
    }

    /**
     * Returns the language key.
     */
    public final String getLangKey() {
        return this.langKey;
    }

    /**
     * Sets the new message count.
     */
    public final void setGroupCount(int count) {
        this.newMessageCount = count;
    }

    /**
     * Returns true if the new message count is positive.
     */
    public final boolean hasNewMessages() {
        return this.newMessageCount > 0;
    }

    /**
     * Returns the sequence order number.
     */
    public final int getOrder() {
        return this.order;
    }

    /**
     * Clears the chat manager, if one exists.
     */
    public final void cancelPending() {
        // Clears the manager but keeps it, unlike releaseSession, which also drops the reference.
        if (this.pendingRequest != null) {
            this.pendingRequest.clearAll();
        }
    }

    /**
     * Returns the chat manager, creating it on first use.
     */
    public final ConversationManager getChatSession() {
        // 64 is '@'
        if (this.statusKey != null && this.statusKey.length() > 0 
            && (isProtocol("msn") 
                || isProtocol("gta") 
                || isProtocol("ovi"))
            && this.statusKey.indexOf(64) >= 0) {
            // Runs on every call, not just on creation. It keeps the suffix from the '@' on, e.g.
            // status key "user@host" gives group name "@host".
            setGroupName(this.statusKey.substring(this.statusKey.indexOf(64)));
        }
        if (this.pendingRequest == null) {
            // Passes false so creating the manager does not rebuild a dirty buddy list.
            this.pendingRequest = new ConversationManager(this.getSession(false), this);
        }
        return this.pendingRequest;
    }

    /**
     * Gets the buddy list session, creating it on first use.
     */
    public final ContactList2 getSession(boolean checkDirty) {
        // On first use the store is created. When hints are off or the splash is skipped it is
        // returned empty, with no restore and no visible-list update.
        if (this.chatSession == null) {
            this.chatSession = new ContactList2();
            if (!AppContext.showHints || AppContext.skipSplash) {
                return this.chatSession;
            }
            // State 9 is the same threshold setState uses to refresh the chat view. Only then are
            // stored lists restored into the new store.
            if (this.state >= 9) {
                this.chatSession.restoreLists(this);
            }
            this.chatSession.updateVisibleList();
        } else {
            // An existing store is rebuilt only when the caller asks for it and the store reports
            // itself dirty.
            if (this.chatSession.isDirty() && checkDirty) {
                this.chatSession.updateVisibleList();
            }
        }
        return this.chatSession;
    }

    /**
     * Peeks at buddy list without creating if needed.
     */
    public final ContactList2 peekSession() {
        return this.chatSession;
    }

    public final String getStatusKey() {
        return this.statusKey;
    }

    public final void setStatusKey(String statusKey) {
        this.statusKey = statusKey;
    }

    /**
     * Returns the group name for this contact.
     */
    public final String getGroupName() {
        return this.groupName;
    }

    /**
     * Sets the group name, resolving localized text if it is a resource key.
     *
     * @param groupName The group name
     */
    public final void setGroupName(String groupName) {
        int key = MiscUtil.lookupStringId(groupName);
        if (key != -1) {
            this.groupName = AppContext.resources.getLocalizedText(key);
            return;
        }
        this.groupName = groupName;
    }

    /**
     * Returns the user ID.
     */
    public final String getUserId() {
        return this.userId;
    }

    /**
     * Sets the user ID.
     *
     * @param userId The new user ID
     */
    public final void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Applies the status key, detail and status flags in one call.
     */
    public final void applyCredentials(String name, String reason, boolean lengthStatus, boolean connectionStatus, boolean pendingCount) {
        // The parameter names do not match the fields they set; the assignments below define the
        // mapping.
        this.smileysPresent = lengthStatus;
        this.sendEnabled = connectionStatus;
        this.online = pendingCount;
        this.detail = reason;
        this.statusKey = name;
        // The display text is replaced only when the trimmed status key has at least two
        // characters. A null or shorter key keeps the previous text.
        if (this.statusKey != null && this.statusKey.trim().length() > 1) {
            this.displayText = this.statusKey;
        }
        MiscUtil.isEmptyText(this.detail);
    }

    /**
     * Compares the stored raw account data with the provided data.
     *
     * @param compareData The data to compare
     * @return true if data matches
     */
    public final boolean matchesRaw(byte[] compareData) {
        // compareData must hold the stored length plus the two prefix bytes, or the loop indexes
        // past its end.
        short compareLength = (short)RecordStoreStream.readShortAt(compareData, 0);
        short storedLength = (short)RecordStoreStream.readShortAt(this.rawData, 0);
        // Differing length prefixes end the comparison before any byte is read.
        if (compareLength != storedLength) {
            return false;
        }
        for (short i = 2; i < storedLength + 2; i++) {
            if (compareData[i] != this.rawData[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the first two payload bytes differ from the default bytes.
     *
     * @return true if the raw data holds something other than the default payload
     */
    public final boolean isBadVersion() {
        boolean isBad = false;
        if (this.rawData != null && this.rawData.length >= 4) {
            // Bytes 2 and 3 are the first payload bytes after the two-byte length prefix. They are
            // compared with the constructor's default payload.
            if (this.rawData[2] == AppConstants.emptyLengthBytes[0] 
                && this.rawData[3] == AppConstants.emptyLengthBytes[1]) {
                isBad = false;
            } else {
                isBad = true;
            }
        }
        return isBad;
    }

    /**
     * Decrements the counter and returns the new value.
     */
    public final int decrementCounter() {
        // There is no lower bound; the counter can go below zero.
        return --this.counter;
    }

    /**
     * Sets the counter.
     *
     * @param count The new counter value
     */
    public final void setCounter(int count) {
        this.counter = count;
    }

    /**
     * Returns the account state.
     */
    public final byte getFlags() {
        return this.state;
    }

    /**
     * Sets the account state. When it reaches 9 or more while the chat view
     * is the current screen, the view is refreshed.
     *
     * @param state The new state
     */
    public final void setState(byte state) {
        this.state = state;
        ChatController settings = ChatController.getInstance();
        CanvasView chatView;
        // The refresh needs all four conditions: state at least 9, hints shown, a chat view, and
        // that view being the current displayable. Otherwise only the state is stored.
        if (this.state >= 9 && AppContext.showHints 
            && (chatView = ChatController.getInstance().chatView) != null 
            && settings.display.getCurrent() == chatView) {
            // An open menu is closed before the view is reset and repainted.
            if (ChatForm.menuOpen) {
                ChatForm.closeMenu();
            }
            chatView.resetRepaintFlag();
            AppCanvas.refreshCanvas();
            chatView.initColors();
        }
    }

    /**
     * Sets the raw data with its length.
     * The length is prepended as a 2-byte big-endian value.
     *
     * @param data   The data bytes
     * @param length The length of data
     */
    public final void setRawWithLength(byte[] data, int length) {
        // Big-endian length prefix, e.g. length 300 gives bytes 0x01 and 0x2C.
        this.rawData[0] = (byte)(length / 256);
        this.rawData[1] = (byte)(length % 256);
        // With null data only the prefix changes and the old payload bytes stay. The buffer holds
        // 128 bytes, so length may be at most 126 and no more than data.length, or arraycopy
        // throws.
        if (data != null) {
            System.arraycopy(data, 0, this.rawData, 2, length);
        }
    }

    /**
     * Copies the raw data from the source array.
     */
    public final void setRawCopy(byte[] source) {
        // The source must already carry its own two-byte length prefix and be at most 128 bytes.
        // Bytes past its end keep their old values.
        System.arraycopy(source, 0, this.rawData, 0, source.length);
    }

    /**
     * Returns the raw data buffer.
     */
    public final byte[] getRawData() {
        // Returns the internal buffer itself; writes by the caller change this account's data.
        return this.rawData;
    }

    /**
     * Decodes and returns the raw data as a string.
     * First reads a 2-byte length, then creates a string from that byte range.
     */
    public final String decodeRaw() {
        int length = RecordStoreStream.readShortAt(this.rawData, 0);
        // Decodes with the platform default charset. The length comes from the prefix, so it must
        // not exceed 126.
        return new String(this.rawData, 2, length);
    }

    public final String getEmail() {
        return this.email;
    }

    public final void setEmail(String email) {
        this.email = email;
    }

    /**
     * Sets the encoding type for this account.
     */
    public final void setEncodingType(byte type) {
        this.encodingType = type;
    }

    /**
     * Returns the current encoding type.
     */
    public final byte getEncodingType() {
        return this.encodingType;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp The timestamp
     */
    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Returns the timestamp.
     */
    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * Sets the domain for this account.
     *
     * @param domain The domain
     */
    public final void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Returns the domain for this account.
     */
    public final String getDomain() {
        return this.domain;
    }

    /**
     * Returns the visible flag.
     */
    public final boolean showsSelf() {
        return this.visibleFlag;
    }

    /**
     * Sets the visible flag.
     *
     * @param visible The new flag value
     */
    public final void setVisibleFlag(boolean visible) {
        this.visibleFlag = visible;
    }

    /**
     * Delegates to the slot tree.
     */
    public final boolean hasLogin() {
        return this.groupTree.hasAnyText();
    }

    /**
     * Returns the smiley position cached value.
     */
    public final int getSmileyPosition() {
        return this.smileyPosition;
    }

    /**
     * Returns the smiley index cached value.
     */
    public final int getSmileyIndex() {
        return this.smileyIndex;
    }

    /**
     * Sets the smiley index (also sets the smiley position).
     *
     * @param index The smiley index
     */
    public final void setPresence(int index) {
        this.smileyIndex = index;
        this.smileyPosition = this.smileyIndex;
    }

    /**
     * Sets the smiley position cached value.
     *
     * @param position The position value
     */
    public final void setSmileyPosition(int position) {
        this.smileyPosition = position;
    }

    /**
     * Copies the status key into the display text when usable, then reloads
     * the group info.
     */
    public final void refreshSmileys() {
        if (this.statusKey != null && this.statusKey.trim().length() > 1) {
            if (this.isProtocol("msn") && this.statusKey.trim().indexOf(64) <= 0) {
                return;
            }
            this.displayText = this.statusKey;
        }
        this.reloadGroupInfo();
    }

    /**
     * Copies the fields of the current slot into this account and marks the list dirty.
     */
    public final void reloadGroupInfo() {
        Credentials group;
        // When the current slot is missing the account fields stay unchanged, but the list is
        // still marked dirty.
        if ((group = this.groupTree.slotAt(this.groupTree.getPresence())) != null) {
            this.statusKey = group.userId;
            this.detail = group.secret;
            this.sendEnabled = group.active;
            this.online = group.online;
            // The smileys flag is true only when the presence slot is the sequence slot.
            this.smileysPresent = this.groupTree.getPresence() == this.groupTree.getSequence();
        }
        this.listDirty = true;
    }

    /**
     * Updates the flags of a slot and of this account.
     *
     * @param isDefault  The new active flag
     * @param isSelected Unused
     * @param hasConfig  The new online flag
     * @param slot       The slot index
     */
    public final void updateSlotFlags(boolean isDefault, boolean isSelected, boolean hasConfig, int slot) {
        // The account flags are updated even when the slot index has no slot. The smileys flag is
        // always cleared.
        Credentials group = this.groupTree.slotAt(slot);
        if (group != null) {
            group.active = isDefault;
            group.online = hasConfig;
        }
        this.sendEnabled = isDefault;
        this.smileysPresent = false;
        this.online = hasConfig;
    }

    /**
     * Finds the index of a smiley code in the smiley codes vector.
     *
     * @param smileyCode The smiley code to find
     * @return The index, or -1 if not found
     */
    public final int findSmileyIndex(String smileyCode) {
        if (isProtocol("msn") || isProtocol("yah") 
            || isProtocol("ovi") || MessengerUtils.isSpecialContact(this.protocol) || isProtocol("fac")) {
            // Each code appears twice in the vector; the remainder maps the second half onto the
            // first. E.g. size 40 and a match at 25 gives 5. A miss stays -1, since Java's
            // remainder takes the sign of the dividend. Fewer than two loaded codes make the
            // divisor 0, which throws ArithmeticException.
            return this.smileyCodes.indexOf(smileyCode) % (this.smileyCodes.size() / 2);
        }
        if (isProtocol("icq") || isProtocol("gta")) {
            return this.smileyCodes.indexOf(smileyCode);
        }
        if (isProtocol("aim")) {
            // The query is upper-cased, so stored aim codes match only in upper case.
            return this.smileyCodes.indexOf(smileyCode.toUpperCase());
        }
        return this.smileyCodes.indexOf(smileyCode);
    }

    /**
     * Returns the smiley list vector.
     */
    public final Vector getSmileyList() {
        return this.smileyList;
    }

    /**
     * Loads or unloads smiley images for this account.
     *
     * @param shouldLoad true to load smileys, false to unload
     */
    public final void setSmileysLoaded(boolean shouldLoad) {
        if (shouldLoad) {
            // The table is shared by every account with the same smiley set. It is filled only
            // when it does not yet hold this set; this account's vectors are filled when empty.
            if (AppConstants.lookupTable[this.smileySet] == null || this.smileyCodes.size() == 0) {
                this.smileyCodes.removeAllElements();
                this.smileyList.removeAllElements();
                if (AppConstants.lookupTable[this.smileySet] == null) {
                    AppConstants.lookupTable[this.smileySet] = MessengerUtils.getEmoticons(this);
                }
                for (int i = 0; i < AppConstants.lookupTable[this.smileySet].length; i++) {
                    this.smileyCodes.addElement(AppConstants.lookupTable[this.smileySet][i]);
                    this.smileyList.addElement(AppConstants.lookupTable[this.smileySet][i]);
                }
                this.smileyImage = AppContext.resources.getImage(ChatController.getInstance().getNetworkImagePath(this, "/smilies_screen"));
                // Only the list is sorted. smileyCodes keeps table order, so findSmileyIndex
                // positions refer to the unsorted codes.
                MessengerUtils.sortVector(this.smileyList);  // sort smilies
            }
        } else {
            // Clearing the shared entry makes hasSmileys false for every account that uses this
            // smiley set.
            AppConstants.lookupTable[this.smileySet] = null;
            this.smileyImage = null;
            this.smileyList.removeAllElements();
            this.smileyCodes.removeAllElements();
        }
    }

    /**
     * Checks if smileys are currently loaded.
     */
    public final boolean hasSmileys() {
        return AppConstants.lookupTable[this.smileySet] != null;
    }

    /**
     * Returns the custom name if set, otherwise the status key.
     */
    public final String getDisplayName() {
        // A custom name made only of whitespace counts as unset. A set name is returned trimmed.
        if (this.customName != null && this.customName.trim().length() > 0) {
            return this.customName.trim();
        }
        return this.statusKey;
    }

    /**
     * Returns the smiley set index.
     */
    public final int getSmileySet() {
        return this.smileySet;
    }

    /**
     * Sets the smiley set index.
     *
     * @param set The smiley set index
     */
    public final void setSmileySet(int set) {
        this.smileySet = set;
    }

    public final String getDetail() {
        return this.detail;
    }

    public final void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Sets the last seen time.
     *
     * @param time The time value
     */
    public final void setNextPing(long time) {
        this.lastSeenTime = time;
    }

    /**
     * Returns the value set by setNextPing.
     */
    public final long getNextPing() {
        return this.lastSeenTime;
    }

    /**
     * Sets the last ping time.
     *
     * @param time The time value
     */
    public final void setLastPingTime(long time) {
        this.lastPingTime = time;
    }

    /**
     * Returns the value set by setLastPingTime.
     */
    public final long getLastPing() {
        return this.lastPingTime;
    }

    /**
     * Gets the retry count.
     */
    public final int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Increments the retry count.
     */
    public final void incrementRetry() {
        this.retryCount++;
    }

    /**
     * Resets the retry count to 0.
     */
    public final void resetRetry() {
        this.retryCount = 0;
    }

    /**
     * Sets the last message text and stores it in the name map.
     *
     * @param message The message text
     */
    public final void setStatusText(String message) {
        // Assigning lastMessage before storeName ends the recursion: storeName calls back here
        // with the same reference and returns at once.
        if (message == this.lastMessage) {
            return;  // Same reference, skip
        }
        this.listDirty = true;
        this.lastMessage = message;
        this.storeName(message);
    }

    /**
     * Gets the last message.
     */
    public final String getLastMessage() {
        return this.lastMessage;
    }

    /**
     * Returns the nickname.
     */
    public final String getCustomName() {
        return this.nickname;
    }

    /**
     * Sets the nickname.
     *
     * @param name The nickname
     */
    public final void setNickname(String name) {
        this.nickname = name;
    }

    /**
     * Returns the status text.
     */
    public final String getExtra() {
        return this.statusText;
    }

    /**
     * Sets the status text.
     *
     * @param statusText The status text
     */
    public final void setStatusTextValue(String statusText) {
        this.statusText = statusText;
    }

    /**
     * Returns whether the account is hidden.
     */
    public final boolean isHidden() {
        return this.hidden;
    }

    /**
     * Sets the hidden flag.
     *
     * @param hidden true to hide the account
     */
    public final void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Returns the version byte.
     */
    public final byte getConfirmedStatus() {
        return this.versionByte;
    }

    /**
     * Sets the version byte.
     *
     * @param version The version byte
     */
    public final void setConfirmedStatus(byte version) {
        this.versionByte = version;
    }

    /**
     * Rebuilds and resets the buddy list session, if one exists.
     */
    public final void flushSession() {
        if (this.chatSession != null) {
            this.chatSession.rebuild();
            this.chatSession.reset();
        }
    }

    /**
     * Clears the groups of the buddy list session.
     */
    public final void closeSession() {
        // Requires a session created through getSession; unlike flushSession there is no null
        // check.
        this.chatSession.clearGroups();
    }

    /**
     * Clears and drops the chat manager.
     */
    public final void releaseSession() {
        if (this.pendingRequest != null) {
            this.pendingRequest.clearAll();
            this.pendingRequest = null;
        }
    }

    /**
     * Reloads localized texts from the resource files.
     */
    public final void reloadLanguage() {
        if (this.langIndex != -1) {
            this.localizedName = AppContext.resources.getText(this.langIndex, "/lang_" + this.protocol + ".map");
        }
        if (this.localeIndex != -1) {
            // Re-runs setLangKey with the stored index as a string, which also repeats the
            // settings write.
            this.setLangKey(this.localeIndex + "");
        }
        ContactGroup group;
        // Refreshes only an existing session and never creates one. Nothing happens unless the new
        // message count is positive.
        if (this.chatSession != null && this.hasNewMessages() && this.langKey != null && (group = this.chatSession.getGroup(this.langKey)) != null) {
            group.refreshStrings();
        }
    }

    /**
     * Sets the notification muted flag.
     *
     * @param muted true to mute, false to unmute
     */
    public final void setNotifyMuted(boolean muted) {
        this.notifyMuted = muted;
    }

    /**
     * Returns whether contacts of the hidden group may be chatted with.
     */
    public final boolean isProtocolFlag() {
        return this.notifyMuted;
    }

    /**
     * Returns the slot tree.
     */
    public final ContactSlots getLoginStore() {
        return this.groupTree;
    }

    /**
     * Restores the name stored for the status key.
     */
    public final void restoreName() {
        // A missing entry hands null to setStatusText, which clears the last message without
        // storing anything.
        if (this.nameMap == null || this.nameMap.size() <= 0 || this.statusKey == null) {
            return;
        }
        this.setStatusText((String)this.nameMap.get(this.statusKey));
    }

    /**
     * Stores the name for the status key and sets it as the last message.
     */
    public final void storeName(String message) {
        if (message != null && this.nameMap != null && this.statusKey != null) {
            this.nameMap.put(this.statusKey, message);
        }
        this.setStatusText(message);
    }

    /**
     * Returns the name stored for the status key.
     */
    public final String getMappedName() {
        // An empty map gives null, the same as a missing entry.
        if (this.nameMap == null || this.nameMap.size() <= 0 || this.statusKey == null) {
            return null;
        }
        return (String)this.nameMap.get(this.statusKey);
    }

    /**
     * Removes the name stored for the status key.
     */
    public final void removeName() {
        if (this.nameMap == null || this.statusKey == null) {
            return;
        }
        this.nameMap.remove(this.statusKey);
    }

    /**
     * Drops the history list and resets its flags.
     */
    public final void resetMessages() {
        this.historyList = null;
        this.readyFlag = true;
        this.flags = 0;
    }

    public final int getUnreadCount() {
        return this.unreadCount;
    }

    public final void setSequence(int count) {
        this.unreadCount = count;
    }

    /**
     * Gets the sort order.
     */
    public final int getSortOrder() {
        return this.sortOrder;
    }

    /**
     * Sets the sort order.
     */
    public final void setSortOrder(int order) {
        this.sortOrder = order;
    }

    public final int getPingLevel() {
        return this.pingLevel;
    }

    public final void resetPingLevel() {
        this.pingLevel = 0;
    }

    public final void raisePingLevel() {
        this.pingLevel++;
    }

    /**
     * Ends the avatar requests that follow the sign-in: no further request is counted.
     */
    public final void finishAvatarRequests() {
        this.avatarLoaded = true;
        this.avatarRequests = 0;
    }
}
