package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import com.oz.mobile.libraries.application.Messenger;

/**
 * The controller of the Messenger MIDlet. It holds the accounts (the catalog the protocol stack
 * polls), the settings read at start, the screens, and receives every command whose screen id
 * lies in 1001..1998 (handleCommand) and every message-box answer (handleBoxAnswer).
 */
public final class ChatController implements Catalog, CommandTarget, Runnable, EventListener {
    /** Settings (config.dat or stored) the controller reads. */
    private static final int SETTING_NETWORK_COUNT = 4;
    private static final int SETTING_SLOT_COUNT = 76;
    private static final int SETTING_TIP_INDEX = 240;
    private static final int SETTING_PREFS = 241;
    /** Address SMS wake-ups (CIR) are received on, e.g. "sms://:5060"; empty: none. */
    private static final int SETTING_SMS_CIR = 242;
    /** Settings 150 + i select the emoticon list of the i-th network (its smiley set). */
    private static final int SMILEY_SET_BASE = 150;
    /** Each network has a block of settings from row + 253 to row + 287. */
    private static final int ROW_STRIDE = 40;
    private static final int ROW_PROTOCOL = 260;
    private static final int ROW_URL = 262;
    private static final int ROW_DOMAIN = 263;
    private static final int ROW_CLIENT_TYPE = 264;
    private static final int ROW_SMILEY_SET = 276;
    private static final int ROW_NAME = 277;
    /** Login mode of the network: 0 password, 1 MD5 digest of nonce + password, 2 of nonce + MD5(password). */
    private static final int ROW_LOGIN_MODE = 265;
    /**
     * The network's services, one letter each (a failed read gives "E", which names none): L block
     * (lock) list, P status text, C conference, B blocked list fetched at sign-in, T login token,
     * F file transfer, A avatars, S forwarding.
     */
    private static final int ROW_SERVICES = 266;
    /** Networks with resources of their own; any other network uses the shared "amx" set. */
    private static final String[] KNOWN_NETWORKS = {
        "aim", "icq", "msn", "yah", "gta", "ovi", "fac", "tel", "cla", "cme", "por"
    };
    /** Status icon of a contact by its presence type (Avatar.type). */
    private static final String[] PRESENCE_ICONS = {
        "/status_offline", "/status_online", "/status_away", "/status_away", "/status_invisible",
        "/status_idle", "/status_preauth", "/status_offline", "/status_offline", "/status_busy"
    };
    /** Message-box result codes the controller opens boxes with. */
    private static final int BOX_NOTICE = 200;
    private static final int BOX_NETWORK_ERROR = 1002;
    private static final int BOX_STORAGE = 1003;
    private static final int BOX_AUTH_REQUEST = 1004;
    private static final int BOX_CONTACT_REQUEST = 1047;
    private static final int BOX_EXIT = 1006;
    private static final int BOX_SIGN_OUT = 1008;

    public static String sImsi = null;
    public static String sUserId = null;
    public static String sLocale = null;
    public static String phoneNumber = null;
    /** Search mode of the contact list. */
    public static boolean searchMode = false;
    /** Vibrate on new messages (user setting). */
    public static boolean vibrateEnabled = true;
    /** The phone profile allows vibration. */
    public static boolean profileVibrates = true;
    public static boolean soundEnabled = true;
    public static boolean alertEnabled = true;
    /** The phone profile allows ringing (no alert sound in a silent profile). */
    public static boolean audioEnabled = true;
    /** Emoticons drawn as images. */
    public static boolean emoticonImages = true;
    /** Alerts on new messages (user setting). */
    public static boolean messageAlerts = true;
    public static boolean trackActivity = false;
    public static boolean debugMode = false;
    public static boolean stopped = false;
    public static int tipIndex = 0;
    public static final int tipsOffIndex = -1;
    /** Credential slots per account (setting 76). */
    public static int activeCount = 10;
    public static int MENU_WIDTH = 100;
    /** The account tiles. */
    public static CarouselMenu accountAdapter = null;
    private static ChatController instance;
    /** The user answered the storage prompt (setting 241). */
    private static boolean storageAsked = false;

    public Messenger messenger;
    public DisplayStack display;
    public ResourceCache resources;
    public MessageBox notifier;
    public Account currentAccount;
    public CanvasView chatView;
    public ConversationManager chatManager;
    /** Smiley frames of the current account, drawn inline in texts. */
    public ImageStrip smileyFrames;
    public boolean active = false;
    public boolean needsRedraw = false;
    public boolean pendingRefresh = false;
    public boolean listChanged = false;
    public boolean useFileStorage = false;
    public boolean chatOpened = false;
    public boolean compactMode = false;
    public boolean screenOn = true;
    public boolean menuLocked = false;
    public boolean exitRequested = false;
    /** The chat screen once a chat was opened. */
    public ChatPage chatScreen;

    private Vector accounts = new Vector();
    private Hashtable linkedUsers = new Hashtable();
    private Hashtable accountValues = new Hashtable();
    private Vector wakeAccounts = new Vector();
    private ProtocolStack stack;
    private MessageDispatcher dispatcher;
    private boolean started = false;
    private boolean ready = false;
    private boolean alertReady = true;
    private boolean pendingInvocation = false;
    private boolean simReady = true;
    private boolean startDone = false;
    /** A launch login that came before the accounts were loaded: user, password, network. */
    private String[] launchLogin;
    private Vector pendingRequests = new Vector();

    public ChatController(Messenger messenger) {
        instance = this;
        this.messenger = messenger;
        this.display = AppContext.config;
        this.resources = AppContext.resources;
        this.notifier = MessageBox.getInstance();
    }

    public static ChatController getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ start, pause, exit

    /**
     * First call: splash, settings, accounts, protocol threads and the main screen, then the rest
     * of the start (SessionManager.finishStart) on a thread of its own. Later calls resume.
     */
    public final void start() {
        AppContext.suspended = false;
        if (this.started) {
            this.active = true;
            if (this.display.getCurrent() != null) {
                this.display.showCurrent();
            }
            AppCanvas.refreshCanvas();
            return;
        }
        this.started = true;
        LocaleReset.reset();
        AppContext.getInstance().initialize(this.messenger);
        loadFormImages();
        loadSettings();
        loadAccounts();
        if (MessengerUtils.hasImsiChanged()) {
            // another SIM: the stored logins are not used for this one
            updateState(false, true);
            phoneNumber = "";
        }
        MessengerUtils.saveImsi();
        if (Messenger.isMultiSim) {
            for (int i = 0; i < this.accounts.size(); i++) {
                DualSimAccountManager.getInstance().loadSimAccounts(getItem(i), sImsi);
            }
        }
        this.stack = new ProtocolStack(this);
        this.dispatcher = new MessageDispatcher(this, this.stack);
        new Thread(this.stack).start();
        new Thread(this.dispatcher).start();
        buildMainScreen();
        this.ready = true;
        this.active = true;
        new Thread(this).start();
    }

    /** The splash stays up while the start finishes; finishStart then shows the main screen. */
    public final void run() {
        try {
            Thread.sleep(AppContext.skipSplash ? 0L : 1500L);
        } catch (InterruptedException e) {
        }
        this.notifier.clearContent();
        AppContext.clearSplash();
        AppCanvas.getInstance().setAnimating(false);
        SessionManager.getInstance().finishStart();
        this.startDone = true;
        autoSignIn();
        if (this.launchLogin != null) {
            handleIncomingAccount(this.launchLogin[0], this.launchLogin[1], this.launchLogin[2]);
        }
    }

    public final boolean isReady() {
        return this.ready;
    }

    public final void onPause() {
        AppContext.suspended = true;
        this.active = false;
        this.screenOn = false;
        pause();
    }

    /** Called when the MIDlet is destroyed: every account is signed out and the state saved. */
    public final void destroy() {
        this.exitRequested = true;
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            if (account.getFlags() >= 4) {
                signOut(account);
            }
            saveAccount(account);
        }
        saveSettings();
        // the protocol loop sends the sign-outs before the loops end (10 s at most)
        long until = System.currentTimeMillis() + 10000L;
        for (int i = 0; i < this.accounts.size() && this.stack != null; i++) {
            while (this.stack.hasPendingFor(getItem(i)) && System.currentTimeMillis() < until) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        stopped = true;
        AppContext.ready = true;
    }

    /** Ends the running display state before the app goes to the background. */
    public final void pause() {
        saveSettings();
        if (this.display != null) {
            this.display.pauseAll();
        }
    }

    /** Rebuilds the screens after a language change. */
    public final void rebuildScreens() {
        ResourceCache.restoreEntries();
        for (int i = 0; i < this.accounts.size(); i++) {
            getItem(i).reloadLanguage();
        }
        buildMainScreen();
    }

    public final void setAllEnabled() {
        for (int i = 0; i < this.accounts.size(); i++) {
            getItem(i).enabledFlag = true;
        }
        this.menuLocked = false;
        this.needsRedraw = true;
    }

    public final void setActive(boolean active) {
        this.screenOn = active;
        if (active && AppContext.lastActivity == 0L) {
            AppContext.notifyActivity();
        }
    }

    /** The accounts' stored logins belong to the SIM in use (no auto sign-in after a SIM change). */
    public final void setSimReady(boolean active) {
        this.simReady = active;
    }

    public final void setRefreshPending(boolean pending) {
        this.pendingRefresh = pending;
    }

    /** An invocation with arguments is waiting; the start opens its account (finishStart). */
    public final void setPendingFlag(boolean pending) {
        this.pendingInvocation = pending;
    }

    /**
     * The SIM changed or went away: every account is signed out (disconnect) and, with reset,
     * its stored state dropped.
     */
    public final void updateState(boolean keepSession, boolean reset) {
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            if (account.getFlags() >= 2) {
                if (!keepSession) {
                    signOut(account);
                }
                handleDisconnect(account);
            }
            if (reset) {
                account.ready = false;
            }
        }
    }

    public final void showNetworkError() {
        this.notifier.clearContent();
        this.notifier.showTextTyped("743", 2147483647L, BOX_NETWORK_ERROR, 0);
    }

    public final void showStoragePrompt() {
        this.notifier.clearContent();
        this.notifier.showTextTyped("742", 2147483647L, BOX_STORAGE, 1);
    }

    /**
     * The phone's files have room for pictures and the user was not asked yet whether to keep
     * them there (the storage prompt).
     */
    public static boolean hasEnoughStorage() {
        if (storageAsked) {
            return false;
        }
        FileConnection dir = null;
        try {
            dir = (FileConnection) Connector.open(System.getProperty("fileconn.dir.private"));
            return dir.exists() && dir.availableSize() > 102400L;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (dir != null) {
                    dir.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** A message box or the menu is open. */
    public static boolean isBusy() {
        return MessageBox.isActive() || ChatForm.menuOpen;
    }

    // ------------------------------------------------------------------ settings

    private void loadSettings() {
        activeCount = this.resources.getSettingInt(SETTING_SLOT_COUNT, 10);
        if (activeCount < 1) {
            activeCount = 10;
        }
        tipIndex = this.resources.getSettingInt(SETTING_TIP_INDEX, 10);
        if (tipIndex < tipsOffIndex) {
            tipIndex = 0;
        }
        String prefs = this.resources.getSetting(SETTING_PREFS);
        if (prefs != null && prefs.length() >= 7) {
            soundEnabled = prefs.charAt(0) == '1';
            vibrateEnabled = prefs.charAt(1) == '1';
            messageAlerts = prefs.charAt(2) == '1';
            emoticonImages = prefs.charAt(3) == '1';
            this.compactMode = prefs.charAt(4) == '1';
            this.useFileStorage = prefs.charAt(5) == '1';
            storageAsked = prefs.charAt(6) == '1';
        }
        String stored = this.resources.getSetting(SETTING_LANGUAGE);
        if (stored != null && stored.length() == 2) {
            ResourceCache.setLanguage(stored);
            language = stored;
        }
        debugMode = "true".equals(this.messenger.getAppProperty("debugMode"));
        sLocale = this.resources.getSetting(SETTING_SMS_CIR);
        if (sLocale == null || sLocale.equals("E")) {
            sLocale = null;
        }
        phoneNumber = MessengerUtils.getMsisdn();
        if (sImsi == null) {
            sImsi = MessengerUtils.getImsi();
        }
        MENU_WIDTH = ChatForm.screenWidth * 2 / 3;
    }

    private void saveSettings() {
        this.resources.setSetting(SETTING_TIP_INDEX, "" + tipIndex);
        this.resources.setSetting(SETTING_PREFS, new StringBuffer().append(soundEnabled ? '1' : '0')
                .append(vibrateEnabled ? '1' : '0').append(messageAlerts ? '1' : '0')
                .append(emoticonImages ? '1' : '0').append(this.compactMode ? '1' : '0')
                .append(this.useFileStorage ? '1' : '0').append(storageAsked ? '1' : '0').toString());
        this.resources.saveSettings();
    }

    /** The alert sounds are missing: the current network's message sound is used instead. */
    public static void loadSounds() {
        AppConstants.contactAlertSound = instance.getNetworkImagePath(instance.currentAccount, "/imrcv");
        AppConstants.authAlertSound = AppConstants.contactAlertSound;
    }

    // ------------------------------------------------------------------ accounts (Catalog)

    /** One account per network config.dat names (setting 4, blocks of ROW_STRIDE settings). */
    private void loadAccounts() {
        this.accounts.removeAllElements();
        int count = this.resources.getSettingInt(SETTING_NETWORK_COUNT, 10);
        for (int i = 0; i < count; i++) {
            int row = i * ROW_STRIDE;
            String protocol = this.resources.getSetting(row + ROW_PROTOCOL);
            if (MiscUtil.isEmptyText(protocol) || protocol.equals("E")) {
                continue;
            }
            int clientType = this.resources.getSettingInt(row + ROW_CLIENT_TYPE, 10);
            Account account = new Account(protocol.trim(), this.resources.getSetting(row + ROW_URL),
                    this.resources.getSetting(row + ROW_DOMAIN),
                    this.resources.getSettingInt(row + ROW_SMILEY_SET, 10),
                    clientType < 0 ? 12 : clientType, protocol.trim().equals("ovi") ? 3 : 2,
                    this.resources.getSetting(row + ROW_NAME));
            account.rowIndex = row;
            account.setSmileySet(SMILEY_SET_BASE + this.accounts.size());
            account.loginType = Math.max(0, this.resources.getSettingInt(row + ROW_LOGIN_MODE, 10));
            String services = this.resources.getSetting(row + ROW_SERVICES);
            if (services == null) {
                services = "";
            }
            account.extendedMode = services.indexOf('L') >= 0;
            account.hasPresence = services.indexOf('P') >= 0;
            account.conferenceEnabled = services.indexOf('C') >= 0;
            account.syncDeletions = services.indexOf('B') >= 0;
            account.useLoginToken = services.indexOf('T') >= 0;
            account.fileTransfers = services.indexOf('F') >= 0;
            account.avatarsEnabled = account.showAvatars = account.sendAvatars = services.indexOf('A') >= 0;
            account.sharingAllowed = services.indexOf('S') >= 0;
            if (account.getOrder() == 3) {
                // the kind of display image a Yahoo account fetches (DisplayImageHandler: 2 custom)
                account.setSortOrder(2);
            }
            loadLogins(account);
            this.accounts.addElement(account);
        }
        AppConstants.lookupTable = new String[SMILEY_SET_BASE + this.accounts.size()][];
        if (this.accounts.size() > 0) {
            this.currentAccount = getItem(0);
        }
    }

    public final Vector getAccounts() {
        return this.accounts;
    }

    public final byte getType() {
        return (byte) this.accounts.size();
    }

    public final Account getItem(int index) {
        return (Account) this.accounts.elementAt(index);
    }

    /** An account that a wake-up reached while the app is closing: it is polled on the next start. */
    public final void addItem(Account item) {
        if (!this.accounts.contains(item)) {
            this.accounts.addElement(item);
        }
        if (!this.wakeAccounts.contains(item)) {
            this.wakeAccounts.addElement(item);
        }
    }

    /** By network id, own user id, status key or a user key linked by an SMS wake-up. */
    public final Account findItem(String nick) {
        if (nick == null) {
            return null;
        }
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            if (nick.equals(account.getProtocol()) || nick.equals(account.getStatusKey())
                    || nick.equals(account.getUserId())) {
                return account;
            }
        }
        return (Account) this.linkedUsers.get(nick);
    }

    public final Account findAccountByBytes(byte[] raw) {
        for (int i = 0; i < this.accounts.size(); i++) {
            if (getItem(i).matchesRaw(raw)) {
                return getItem(i);
            }
        }
        return null;
    }

    public final void putItem(String nick, Account item) {
        this.linkedUsers.put(nick, item);
    }

    /** The account's text for a text id, from its network's language map. */
    public final String getKeyAt(int index, Account contact) {
        if (contact == null) {
            return this.resources.getLocalizedText(index);
        }
        return this.resources.getText(index, "/lang_" + contact.getProtocol() + ".map");
    }

    public final void putValue(String keyname, String valueData) {
        this.accountValues.put(keyname, valueData);
    }

    public final void removeKey(String keyname) {
        this.accountValues.remove(keyname);
    }

    public final String getValue(String keyname) {
        return (String) this.accountValues.get(keyname);
    }

    /** Where an account's display image was stored: path and host (nothing reads it back, so it is not kept). */
    public final void putTriple(String item, String nick, String name) {
    }

    public final int indexOfAccount(Account account) {
        return this.accounts.indexOf(account);
    }

    public final int getCurrentIndex() {
        return this.currentAccount == null ? 0 : Math.max(0, indexOfAccount(this.currentAccount));
    }

    /** Number of accounts (setting 4 when none is loaded yet). */
    public final int countAccounts() {
        return this.accounts.size() > 0 ? this.accounts.size()
                : this.resources.getSettingInt(SETTING_NETWORK_COUNT, 10);
    }

    public final int countEnabled() {
        int count = 0;
        for (int i = 0; i < this.accounts.size(); i++) {
            if (getItem(i).getFlags() >= 9) {
                count++;
            }
        }
        return count;
    }

    /** First setting of the account's block in config.dat. */
    public final int getAccountRow(Account account) {
        return account == null ? 0 : account.rowIndex;
    }

    /** A network without resources of its own (the shared "amx" set, user names with a domain). */
    public static boolean isValid(Account account) {
        if (account == null) {
            return false;
        }
        for (int i = 0; i < KNOWN_NETWORKS.length; i++) {
            if (account.isProtocol(KNOWN_NETWORKS[i])) {
                return false;
            }
        }
        return true;
    }

    /** Path of a network image: "/aim/status_online", or "/amx/..." for the shared set. */
    public final String getNetworkImagePath(Account account, String name) {
        if (account == null) {
            return name;
        }
        return "/" + (isValid(account) ? "amx" : account.getProtocol()) + name;
    }

    public final int getStatusIndex(Account account) {
        int flags = account.getFlags();
        if (flags == 5) {
            flags = MessageDispatcher.computeStatus(account, true);
        }
        return flags >= 9 && flags <= 13 ? flags - 9 : 5;
    }

    public final Image getStatusIcon(Avatar contact, Account account) {
        int type = contact.type;
        String name = type >= 0 && type < PRESENCE_ICONS.length ? PRESENCE_ICONS[type] : "/status_offline";
        return this.resources.getImage(getNetworkImagePath(account, name), false);
    }

    // ------------------------------------------------------------------ account state

    public static void saveAccount(Account account) {
        if (account == null) {
            return;
        }
        if (Messenger.isMultiSim && sImsi != null) {
            DualSimAccountManager.getInstance().saveSimAccounts(account, sImsi);
        }
        storeLogins(account);
        account.needsSave = false;
    }

    /** The sign-in succeeded: the login is kept for the next start. */
    public static void saveLogin(Account account) {
        saveAccount(account);
        instance.saveSettings();
    }

    public static void onSignedIn(Account account) {
        ChatController controller = instance;
        account.resetRetry();
        controller.needsRedraw = true;
        controller.listChanged = true;
        if (account == controller.currentAccount) {
            controller.refreshOnlineList();
        }
    }

    public final void handleDisconnect(Account account) {
        if (this.stack != null) {
            this.stack.blockAccount(account);
        }
        account.setState((byte) 1);
        account.closeSession();
        this.needsRedraw = true;
        this.listChanged = true;
        if (account == this.currentAccount && this.chatView != null) {
            this.chatView.setAccount(account);
        }
        AppCanvas.refreshCanvas();
    }

    public final void reconnect(Account account) {
        if (this.stack != null) {
            this.stack.unblockAccount(account);
        }
        signIn(account);
    }

    public final void onStatusChanged(Account account) {
        this.needsRedraw = true;
        if (account == this.currentAccount) {
            AppCanvas.refreshCanvas();
        }
    }

    public final void updateAccount(Account account) {
        this.listChanged = true;
        if (account == this.currentAccount) {
            this.needsRedraw = true;
            AppCanvas.refreshCanvas();
        }
    }

    public final void onListLoaded() {
        this.listChanged = true;
        if (this.chatView != null && this.currentAccount != null) {
            this.chatView.reloadContacts();
        }
    }

    public final void onNewMessage() {
        this.listChanged = true;
        AppCanvas.refreshCanvas();
    }

    public final void onAvatarChanged(Account account) {
        if (account == this.currentAccount) {
            this.needsRedraw = true;
            AppCanvas.refreshCanvas();
        }
    }

    /** Another user's new display name. */
    public final void updateDisplayName(String userId, String name, boolean save) {
        if (this.currentAccount == null) {
            return;
        }
        ContactList2 list = this.currentAccount.getSession(false);
        Avatar contact;
        if (list != null && (contact = list.findContact(userId)) != null) {
            contact.title = name;
            this.listChanged = true;
        }
    }

    /** A message of sender arrived on the current account: its row shows it. */
    public final void onMessageFrom(String sender) {
        this.currentAccount.getSession(false).markDirty();
        this.listChanged = true;
    }

    public final void refreshOnlineList() {
        this.listChanged = true;
        if (this.chatView != null) {
            this.chatView.updateItemCount();
        }
        AppCanvas.refreshCanvas();
    }

    /** The account has no unread chat left: its tile loses the mark. */
    public final void clearUnreadMark(Account account) {
        ListItem tab;
        if (accountAdapter != null && (tab = accountAdapter.findItem(account)) != null) {
            tab.setHighlighted(false);
        }
        refreshOnlineList();
    }

    // ------------------------------------------------------------------ polling and alerts

    /** One pass of the dispatcher loop: idle timeout of the session, wake-ups. */
    public final void tick() {
        if (this.pendingInvocation && this.startDone) {
            // an invocation with arguments arrived while running
            this.pendingInvocation = false;
            InvocationListener link = this.messenger.getMainScreen();
            if (link != null && link.getState() == 1) {
                openAccountFromLink(link.getUser(), link.getPassword(), link.getToken());
                link.resetState((byte) 0);
            }
        }
        if (this.pendingRequests.size() > 0 && !isBusy()) {
            ProtocolTask request = (ProtocolTask) this.pendingRequests.elementAt(0);
            this.pendingRequests.removeElementAt(0);
            this.notifier.showTextWithPayload(getKeyAt(TextKeys.AUTH_REQUEST, request.getAccount()),
                    2147483647L, BOX_CONTACT_REQUEST, 1, request);
            this.notifier.setReplacements(new String[][] {{"%U", ProtocolTask.normalize(request.getSender())}});
        }
        if (this.wakeAccounts.size() > 0 && !this.exitRequested) {
            Account account = (Account) this.wakeAccounts.elementAt(0);
            this.wakeAccounts.removeElementAt(0);
            account.pollRequested = true;
        }
    }

    public final void goIdle() {
        AppContext.lastActivity = 0L;
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            if (account.getFlags() >= 9) {
                account.deferredSync = true;
            }
        }
    }

    public final void touchActivity() {
        AppContext.notifyActivity();
    }

    public final boolean isAlertReady() {
        return this.alertReady;
    }

    public final void setAlertReady(boolean ready) {
        this.alertReady = ready;
    }

    /** The screen a message box is shown over, while one is (the dispatcher holds its alerts). */
    public final Object getAlertScreen() {
        return MessageBox.isActive() ? this.display.getCurrent() : null;
    }

    public final void showAuthRequest(String sender, ProtocolTask request) {
        this.notifier.clearContent();
        this.notifier.showTextWithPayload(getKeyAt(TextKeys.AUTH_REQUEST, request.getAccount()),
                2147483647L, BOX_AUTH_REQUEST, 1, request);
        this.notifier.setReplacements(new String[][] {{"%U", sender}});
    }

    /** A contact request that came while a box or the menu was open: shown once they close. */
    public final void showContactRequest(ProtocolTask request) {
        this.pendingRequests.addElement(request);
    }

    // ------------------------------------------------------------------ screens

    /** The account tiles and the contact list, the home screen of the display stack. */
    public final void buildMainScreen() {
        accountAdapter = new CarouselMenu();
        accountAdapter.setIcons(this.resources.getImage("/leftarrow"), this.resources.getImage("/rightarrow"));
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            accountAdapter.addItem(new ListItem(account.getSmileySet(), account, account.getLocalizedName(),
                    this.resources.getImage(getNetworkImagePath(account, "/tile_small"), false),
                    this.resources.getImage(getNetworkImagePath(account, "/tile"), false)));
        }
        accountAdapter.setSelectedIndex((byte) getCurrentIndex());
        if (this.chatView == null) {
            this.chatView = new CanvasView();
            this.chatView.createSearchPanel();
        }
        if (this.currentAccount != null) {
            selectAccount(this.currentAccount);
        }
        this.display.setAlert(this.chatView);
        this.display.showScreen(this.chatView);
    }

    private void selectAccount(Account account) {
        this.currentAccount = account;
        this.chatManager = account.getChatSession();
        if (account.smileyImage != null) {
            int size = account.smileyImage.getHeight();
            this.smileyFrames = new ImageStrip(account.smileyImage, size, size, 1);
        }
        if (accountAdapter != null) {
            accountAdapter.selectByValue(account.getSmileySet());
        }
        ContactHeader.getInstance().setContact(account);
        if (this.chatView != null) {
            this.chatView.setAccount(account);
        }
        this.needsRedraw = true;
    }

    /** Height of the account tiles above the list. */
    public static int getTilesHeight() {
        return accountAdapter == null || instance.accounts.size() < 2 ? 0 : accountAdapter.getTotalHeight();
    }

    /** Top of the contact rows. */
    public static int getListTop() {
        return getTilesHeight();
    }

    public final void paintList(Graphics g, boolean focused) {
        if (accountAdapter != null && this.accounts.size() > 1) {
            accountAdapter.enableHighlight(focused);
            accountAdapter.paint(g);
        }
    }

    /**
     * Called as the list's menu is built (and its keys bound): with debugMode set, the debug
     * commands go at the end of the menu. (129 keeps the label CanvasView gives it.)
     */
    public final void resetOnShow() {
        if (debugMode) {
            ChatForm.menuHandler.addCommandById(AppConstants2.CODE_21);
            ChatForm.menuHandler.addCommandById(AppConstants.protocolCode133);
        }
    }

    public final ChatPage getOpenChatScreen() {
        return this.chatScreen;
    }

    /** The conversation of the open chat screen, if any. */
    public final MessageHistory getMessageLog() {
        return this.chatScreen == null ? null : this.chatScreen.conversation;
    }

    /** Theme images of the account, loaded off the start thread. */
    public final void loadThemeImages(Account account) {
        if (account == null) {
            return;
        }
        this.resources.getImage(getNetworkImagePath(account, "/status_online"), false);
        this.resources.getImage(getNetworkImagePath(account, "/status_offline"), false);
        account.setSmileysLoaded(true);
        if (account == this.currentAccount) {
            selectAccount(account);
        }
    }

    public final void syncAllAccounts() {
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            account.getSession(false);
            // loaded: the list shows in place of the waiting text (743)
            account.setEncodingType((byte) 1);
        }
    }

    /** A contact's display image arrived (the contact holds it): the account's store is saved again. */
    public static void setContactImage(byte[] data, String fileName, Account account) {
        account.needsSave = true;
    }

    public static void saveContactImages(Account account, ConversationManager manager) {
        // not kept: the contact pictures of a compact store
    }

    public static void saveContactImageData(Account account, ConversationManager manager) {
        // not kept: the contact pictures with their data
    }

    public final void loadStoredAvatars(Account account) {
        // none: no pictures are kept from an earlier session
    }

    public final void loadAvatars(Account account) {
        // none: the contacts' display images are not fetched here
    }

    public final void refreshAvatar(Avatar item) {
        this.listChanged = true;
    }

    /** The contact's display image changed: it is fetched again. */
    public final void openContact(Avatar contact) {
        Account account = this.currentAccount;
        contact.setPreviousValue(contact.getCurrentValue());
        if (account == null || account.getFlags() < 9 || contact.pending) {
            return;
        }
        // an avatar request for the contact (Yahoo: DisplayImageHandler); the reply sets its image
        ProtocolTask request = newRequest(1042, account);
        request.setLists(null, contact.fileName);
        request.setAvatarRequest(true);
        contact.pending = true;
        account.pendingRequests++;
        queueRequest(request);
    }

    /**
     * The own picture chosen from the files or the camera, scaled by the image service
     * (MessengerUtils.onNotify with saveAvatarToFile off): it becomes the account's display image
     * and is sent to the network in a status update that carries only the picture.
     */
    public final void loadImageFile(String path) {
        MessengerUtils.saveAvatarToFile = true;
        Account account = this.pictureAccount;
        byte[] data = null;
        try {
            data = MiscUtil.readFile(path);
            account.avatarImage = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            showNotice("450");
            return;
        }
        account.cacheBytes = data;
        account.avatarSet = true;
        if (account == this.currentAccount && this.chatView != null) {
            this.chatView.headerPanel.setAvatar(account.avatarImage);
        }
        onAvatarChanged(account);
        ProtocolTask update = newRequest(1052, account);
        // IMPS carries the picture as Base64 text (DirectContent); the Yahoo upload posts the bytes
        update.setAvatar(account.getOrder() == 2 ? Base64Codec.encode(data) : data, "image/jpeg");
        queueRequest(update);
    }

    /** Opens the chat with the user on the account of the network (a new message's sender). */
    public final void openContact(String network, String userId) {
        Account account = findItem(network);
        if (account != null && !MiscUtil.isEmptyText(userId)) {
            selectAccount(account);
            openChat(account, ProtocolTask.normalize(userId));
        }
    }

    /**
     * An invocation with arguments (InvocationListener.forwardMessage of another instance): the
     * user id, the password encrypted with the key both instances share, and the service; that
     * service's account signs in with them.
     */
    public final void openAccountFromLink(String user, String password, String token) {
        String plain;
        try {
            plain = MiscUtil.decrypt(InvocationListener.SHARED_KEY, password);
        } catch (Exception e) {
            plain = "";
        }
        handleIncomingAccount(user, plain, InvocationListener.normalizeServiceName(token));
    }

    /** A launch with user and password ("application/x-ozim?u=&p="): that account signs in with them. */
    public final void handleIncomingAccount(String user, String password, String network) {
        Account account = findItem(network);
        if (!this.startDone) {
            // a launch invocation runs finishStart before start is done: the login waits for the start
            this.launchLogin = new String[] {user, password, network};
            return;
        }
        this.launchLogin = null;
        if (account == null || MiscUtil.isEmptyText(user)) {
            return;
        }
        int slot = loginSlot(account, user);
        account.groupTree.slotAt(slot).setCredentials(user, password, user, true, account.invisible);
        account.groupTree.setPresence(slot);
        account.reloadGroupInfo();
        selectAccount(account);
        this.display.resetStack();
        signIn(account);
    }

    // ------------------------------------------------------------------ commands

    /** Screen id of a screen that is not a ChatForm (lcdui screens the controller opens). */
    public final int getActionCode(Object source) {
        return source != null && source == this.composeBox ? SCREEN_COMPOSE : 0;
    }

    private void autoSignIn() {
        if (!this.simReady) {
            return;
        }
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            if (account.autoLogin) {
                signIn(account);
            }
        }
    }

    /** A sequence of the given type for the account, in the account's mode (IMPS 2, Yahoo 3). */
    private ProtocolTask send(int type, Account account) {
        ProtocolTask sequence = ProtocolStack.createSequenceOfType(type, account.getOrder(), account);
        if (sequence != null && this.stack != null) {
            sequence.setAccount(account);
            this.stack.addSequence(sequence);
        }
        return sequence;
    }

    /** Login (285) with the account's selected login; the dispatcher runs the rest of the sign-in. */
    private void signIn(Account account) {
        if (this.dispatcher == null || account.getFlags() >= 2) {
            return;
        }
        this.stack.unblockAccount(account);
        account.reloadGroupInfo();
        String password = account.getDetail() == null ? "" : account.getDetail();
        this.dispatcher.signIn(account.getStatusKey(), ProtocolTask.encodeUtf(password), account);
        this.needsRedraw = true;
    }

    /** Logout (287); the dispatcher disconnects the account when it is done. */
    private void signOut(Account account) {
        if (this.stack != null && account.getFlags() >= 2) {
            account.signingOff = true;
            send(287, account);
        }
    }

    public final void handleCommand(Command command, Object source) {
        int id = command instanceof LabelCommand ? ((LabelCommand) command).getExtra() : -1;
        touchActivity();
        if (id == AppConstants2.CODE_10 && source == this.chatView && this.currentAccount != null
                && this.currentAccount.getFlags() < 4) {
            // the right key of a signed-out account's list: its sign-in form; while it signs in, cancel
            if (this.currentAccount.getFlags() < 2) {
                showAccountForm(this.currentAccount);
            } else {
                handleDisconnect(this.currentAccount);
            }
        } else if (id == AppConstants2.CODE_4 || id == AppConstants2.CODE_10) {
            // back
            this.display.goBack();
        } else if (id == AppConstants2.CODE_11 && source instanceof ChatForm) {
            // options: the screen's menu (its entries are filled as it opens)
            ((ChatForm) source).openMenu();
        } else if (id == AppConstants2.CODE_15 && source == this.settingsForm) {
            // home from the settings form: its values are kept
            submitSettingsForm();
        } else if (id == AppConstants2.CODE_15) {
            // home
            this.display.resetStack();
        } else if (id == AppConstants2.CODE_22 || id == AppConstants.protocolCode176 || id == AppConstants2.CODE_7) {
            // exit (CODE_7: the right key of a signed-in account's list)
            this.notifier.clearContent();
            this.notifier.showTextTyped("586", 2147483647L, BOX_EXIT, 1);
        } else if (id == AppConstants2.CODE_21 || id == AppConstants2.CODE_23 || id == AppConstants.protocolCode133) {
            // debug commands
            if (debugMode) {
                showNotice(id == AppConstants.protocolCode133 ? "Parsed Line" : "Test");
            }
        } else if (id == AppConstants.protocolCodeSwitchAccount) {
            // the tile the list moved to
            ListItem tab;
            if (accountAdapter != null && (tab = accountAdapter.getSelectedItem()) != null) {
                selectAccount((Account) tab.getTag());
                resetOnShow();
            }
        } else if (id == AppConstants.protocolCode189) {
            // next account
            if (this.accounts.size() > 1) {
                selectAccount(getItem((getCurrentIndex() + 1) % this.accounts.size()));
                resetOnShow();
                this.display.showScreen(this.chatView);
            }
        } else if (id == AppConstants.protocolCode147 && source == this.accountForm) {
            // the account form's sign-in key
            submitAccountForm();
        } else if (id == AppConstants.protocolCode147) {
            // sign in / sign out of the current account
            if (this.currentAccount != null) {
                if (this.currentAccount.getFlags() >= 4) {
                    this.notifier.clearContent();
                    this.notifier.showTextWithPayload("621", 2147483647L, BOX_SIGN_OUT, 1, this.currentAccount);
                } else if (this.currentAccount.getFlags() < 2) {
                    showAccountForm(this.currentAccount);
                }
            }
        } else if (id == AppConstants.protocolCode129) {
            // account options: the sign-in form of the current account
            if (this.currentAccount != null && this.currentAccount.getFlags() < 2) {
                showAccountForm(this.currentAccount);
            }
        } else if (id == AppConstants.protocolCode143 || id == AppConstants.protocolCodeListOptions) {
            // settings and list options
            showSettingsForm();
        } else if (id == AppConstants.protocolCode122 || id == AppConstants.protocolCode130 || id == AppConstants.protocolCode124) {
            // open / close groups
            if (this.chatView != null) {
                this.chatView.toggleGroup();
            }
        } else if (id == AppConstants.protocolCode208) {
            // the search's key with an empty field (CanvasView.submitSearch): the search ends
            if (this.chatView != null && searchMode) {
                searchMode = false;
                this.chatView.restoreSearch();
                this.chatView.resetRepaintFlag();
            }
        } else if (id == AppConstants.protocolCode107 || id == AppConstants.protocolCode150 || id == AppConstants.protocolCode151
                || id == AppConstants.protocolCode152 || id == AppConstants.protocolCode154 || id == AppConstants.protocolCode204) {
            // own status and status text
            handleStatusCommand(id, source);
        } else if (id == AppConstants.protocolCode102 || id == AppConstants.protocolCode114 || id == AppConstants.protocolCode146
                || id == AppConstants.protocolCode103 || id == AppConstants.protocolCode136 || id == AppConstants.protocolCode157
                || id == AppConstants.protocolCode158 || id == AppConstants.protocolCode105 || id == AppConstants.protocolCode156) {
            // contact management
            handleContactCommand(id, source);
        } else if (id == AppConstants.protocolCode141 || id == AppConstants.protocolCode142 || id == AppConstants.protocolCode139
                || id == AppConstants.protocolCode109 || id == AppConstants.protocolCode113 || id == AppConstants.protocolCode115
                || id == AppConstants.protocolCode167 || id == AppConstants.protocolCode168 || id == AppConstants.protocolCodeOpenItem
                || id == AppConstants.protocolCode190) {
            // chat (conference 167/168: no network of config.dat offers it)
            handleChatCommand(id, source);
        } else if (id == AppConstants.protocolCode132 || id == AppConstants.protocolCode191) {
            // saved conversations: the list, delete
            handleSavedCommand(id, source);
        } else if (id == AppConstants.protocolCode106) {
            // own picture from the phone's files
            choosePictures(PICK_AVATAR);
        } else if (id == AppConstants.protocolCode104 && source == this.chatScreen && this.chatScreen != null) {
            // pictures from the phone's files to send in the chat
            this.pictureUrls.removeAllElements();
            this.pictureTypes.removeAllElements();
            choosePictures(PICK_CHAT);
        } else if (source == this.pictureGrid && this.pictureGrid != null) {
            // the picked pictures: fire ticks one, the left command sends the ticked ones
            if (id == AppConstants.protocolCode138) {
                sendPictures();
            }
        } else if (id == AppConstants.protocolCode166) {
            // own picture from the camera
            openCamera();
        } else if (id == AppConstants.protocolCode128 && source == this.camera) {
            // the camera's shutter
            takePicture();
        } else if (id == AppConstants.protocolCode195) {
            // the account handed to the content handler of setting 215, which signs it in
            if (this.currentAccount != null) {
                this.currentAccount.reloadGroupInfo();
                this.messenger.getMainScreen().forwardMessage(this.currentAccount.getStatusKey(),
                        this.currentAccount.getDetail() == null ? "" : this.currentAccount.getDetail(),
                        this.currentAccount.getProtocol());
            }
        }
        AppCanvas.refreshCanvas();
    }

    /** Answer of a message box; a nonzero result closes the box. */
    public final int handleBoxAnswer(Command command, Object source) {
        int code = this.notifier.getResultCode();
        boolean yes = command == ResourceCache.getEntry(AppConstants2.CODE_13)
                || command == ResourceCache.getEntry(AppConstants2.CODE_12);
        switch (code) {
            case BOX_EXIT:
                if (yes) {
                    this.messenger.destroyApp(true);
                }
                return 1;
            case BOX_SIGN_OUT:
                if (yes) {
                    // the Logout's answer disconnects the account (MessageDispatcher, 287)
                    signOut((Account) this.notifier.getPayload());
                }
                return 1;
            case BOX_STORAGE:
                this.useFileStorage = yes;
                storageAsked = true;
                saveSettings();
                return 1;
            case BOX_NETWORK_ERROR:
            case BOX_NOTICE:
                return 1;
            case BOX_AUTH_REQUEST:
            case BOX_CONTACT_REQUEST:
                // the user's answer to a presence-authorisation request (PresenceAuth-User)
                ProtocolTask request = (ProtocolTask) this.notifier.getPayload();
                if (request != null) {
                    this.dispatcher.notifyContacts(yes, ProtocolTask.normalize(request.getSender()), request.getAccount());
                    this.dispatcher.removeAlert(request);
                }
                this.alertReady = true;
                return 1;
            default:
                return 1;
        }
    }

    // ------------------------------------------------------------------ pictures

    /** What a picture the phone's file picker answers with is for (MediaFileSelector's id). */
    private static final int PICK_AVATAR = 1;
    private static final int PICK_CHAT = 2;
    /** Screen id of the picked pictures (ImageGrid with check boxes). */
    private static final int SCREEN_PICTURES = 1058;
    private ImageGrid pictureGrid;
    private Vector pictureUrls = new Vector();
    private Vector pictureTypes = new Vector();
    /** The account whose own picture is being replaced. */
    private Account pictureAccount;
    private CameraScreen camera;

    /** Asks the phone's file picker for a picture; its answer comes to onEvent. */
    private void choosePictures(final int purpose) {
        this.pictureAccount = this.currentAccount;
        new Thread() {
            public void run() {
                MediaFileSelector picker = new MediaFileSelector(purpose == PICK_CHAT, ChatController.this, purpose);
                if (picker.isAvailable()) {
                    picker.sendFileSelect();
                } else {
                    showNotice("447");
                }
            }
        }.start();
    }

    /** A picture the file picker (or the camera) gave: its name, URL, MIME type and size. */
    public final void onEvent(int purpose, String name, String url, String type, long size) {
        if (!isPictureAllowed(type, size)) {
            showNotice("450");
            return;
        }
        if (purpose == PICK_AVATAR && this.pictureAccount != null) {
            MessengerUtils.saveAvatarToFile = false;
            MessengerUtils.requestImageDefault(url, this.pictureAccount);
        } else if (purpose == PICK_CHAT) {
            this.pictureUrls.addElement(url);
            this.pictureTypes.addElement(type);
            showPictures();
        }
    }

    /** The pictures picked so far, all ticked, on a grid with check boxes over the chat. */
    private void showPictures() {
        ImageGrid grid = new ImageGrid(SCREEN_PICTURES);
        grid.setMultiSelect(true);
        // the focused picture is outlined (the other shape fills its cell over the picture)
        grid.setShapeMode(AppConstants2.flags);
        grid.setLeftCommand(AppConstants.protocolCode138, "705");
        grid.setNavigatorWithSecondary(this, AppConstants2.CODE_4);
        for (int i = 0; i < this.pictureUrls.size(); i++) {
            grid.addItem((String) this.pictureUrls.elementAt(i));
        }
        // as many rows (two at most) as the pictures fill: DOWN from the last one reaches the send label
        grid.resetGrid(2, this.pictureUrls.size() > 2 ? 2 : 1);
        grid.allocateSelection(this.pictureUrls.size());
        for (int i = 0; i < this.pictureUrls.size(); i++) {
            grid.setSelectedAt(i, true);
        }
        if (this.pictureGrid != null && this.display.getCurrent() == this.pictureGrid) {
            this.display.goBack();
        }
        this.pictureGrid = grid;
        this.display.pushScreen(grid);
    }

    /** The ticked pictures go to the chat's contact, each as a message of its picture type. */
    private void sendPictures() {
        ChatPage page = this.chatScreen;
        boolean[] ticked = this.pictureGrid.getSelectedFlags();
        this.display.goBack();
        this.pictureGrid = null;
        for (int i = 0; i < ticked.length && page != null; i++) {
            String url = (String) this.pictureUrls.elementAt(i);
            try {
                if (ticked[i]) {
                    ProtocolTask message = newRequest(1559, page.account);
                    message.setPicture((String) this.pictureTypes.elementAt(i), page.conversation.getName(), MiscUtil.readFile(url));
                    queueRequest(message);
                    page.account.getChatSession().appendMessage(url.substring(url.lastIndexOf('/') + 1), true);
                }
            } catch (Exception e) {
                showNotice("450");
            }
        }
    }

    /**
     * A picture may be used when its type is one of the picture types (AppConstants2.MIME_TYPES_IMAGE)
     * and its size is within the limit AppConstants gives its type (fileSizeLimits, in step with
     * mimeTypes, whose extension also names the type: image/jpg is the .jpg row).
     */
    public static boolean isPictureAllowed(String type, long size) {
        boolean picture = false;
        for (int i = 0; i < AppConstants2.MIME_TYPES_IMAGE.length; i++) {
            picture |= MiscUtil.matchesText(type, AppConstants2.MIME_TYPES_IMAGE[i]);
        }
        for (int i = 0; picture && i < AppConstants.mimeTypes.length; i++) {
            if (MiscUtil.matchesText(type, AppConstants.mimeTypes[i][0])
                    || MiscUtil.matchesText(type, "image/" + AppConstants.mimeTypes[i][1].substring(1))) {
                return size >= 0 && size <= AppConstants.fileSizeLimits[i];
            }
        }
        return false;
    }

    /** The camera screen (1057): fire takes the picture, back closes it. */
    private void openCamera() {
        this.pictureAccount = this.currentAccount;
        this.camera = new CameraScreen(CameraScreen.MODE_IMAGE, 0);
        this.camera.bindCommand(this, AppConstants.protocolCode128);
        this.camera.setNavigatorWithSecondary(this, AppConstants2.CODE_4);
        this.display.showScreen(this.camera);
    }

    /** The snapshot is kept in the phone's photos folder and used as a picture from the files. */
    private void takePicture() {
        byte[] jpeg = this.camera.takeSnapshot("image/jpeg");
        this.display.goBack();
        if (jpeg == null) {
            return;
        }
        String name = "camera" + System.currentTimeMillis() + ".jpg";
        String url = System.getProperty("fileconn.dir.photos") + name;
        MiscUtil.saveFile(jpeg, url, true);
        onEvent(PICK_AVATAR, name, url, "image/jpeg", jpeg.length);
    }

    private void showNotice(String text) {
        this.notifier.clearContent();
        this.notifier.showTextTyped(text, 4000L, BOX_NOTICE, 0);
    }

    // ------------------------------------------------------------------ IMPS accounts: logins and the sign-in form

    /** Screen id of the account's sign-in form. */
    private static final int SCREEN_ACCOUNT = 1010;
    /** The open sign-in form and its fields. */
    private ItemListScreen accountForm;
    private Account formAccount;
    private TextFieldItem userField;
    private TextFieldItem passwordField;
    private CheckBoxItem savePasswordBox;
    private CheckBoxItem autoLoginBox;
    private CheckBoxItem invisibleBox;

    /**
     * The account's logins from RMS ("login" + network): auto sign-in, invisible, the selected
     * slot, then per slot its user, encrypted password (empty when not saved), salt, token and
     * its save-password and invisible flags.
     */
    private static void loadLogins(Account account) {
        try {
            RecordStore store = RecordStore.openRecordStore("login" + account.getProtocol(), false);
            byte[] record;
            try {
                record = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            RecordStoreStream in = new RecordStoreStream();
            in.setBuffer(record);
            account.autoLogin = in.readByte() == 1;
            account.invisible = in.readByte() == 1;
            int selected = in.readInt();
            int count = in.readInt();
            for (int i = 0; i < count && i < activeCount; i++) {
                Credentials slot = account.groupTree.slotAt(i);
                String user = in.readString();
                String secret = in.readString();
                String salt = in.readString();
                String token = in.readString();
                boolean save = in.readByte() == 1;
                boolean hidden = in.readByte() == 1;
                if (!MiscUtil.isEmptyText(user)) {
                    slot.setCredentialsWithSalt(user, secret, user, salt, save, hidden);
                    slot.encryptSecret();
                    slot.setToken(MiscUtil.isEmptyText(token) ? null : token);
                }
            }
            account.groupTree.setPresence(selected < 0 ? 0 : selected);
            account.reloadGroupInfo();
        } catch (Exception e) {
        }
    }

    /** Writes what loadLogins reads. */
    private static void storeLogins(Account account) {
        RecordStoreStream out = new RecordStoreStream();
        out.reset();
        out.writeByte((byte) (account.autoLogin ? 1 : 0));
        out.writeByte((byte) (account.invisible ? 1 : 0));
        out.writeInt(account.groupTree.getPresence());
        out.writeInt(activeCount);
        for (int i = 0; i < activeCount; i++) {
            Credentials slot = account.groupTree.slotAt(i);
            out.writeString(slot.userId);
            out.writeString(slot.active ? slot.parts[1] : "");
            out.writeString(slot.getSalt());
            out.writeString(slot.getToken());
            out.writeByte((byte) (slot.active ? 1 : 0));
            out.writeByte((byte) (slot.online ? 1 : 0));
        }
        RecordStoreStream.saveRecord("login" + account.getProtocol(), 1, out.toByteArray(), out.size());
    }

    /**
     * The sign-in form of the account: user and password of its selected login, save password,
     * auto sign-in and invisible; its left key (147) signs in, its right key goes back.
     */
    private void showAccountForm(Account account) {
        // no selected login (-1, e.g. after the SIM's logins were loaded): the first slot
        Credentials login = account.groupTree.slotAt(Math.max(0, account.groupTree.getPresence()));
        ItemListScreen form = newForm(SCREEN_ACCOUNT, account.getLocalizedName(), AppConstants.protocolCode147);
        this.userField = new TextFieldItem(getKeyAt(TextKeys.USERNAME, account), 2);
        this.passwordField = new TextFieldItem(getKeyAt(Keys.code1331, account), 3);
        this.passwordField.setInputConstraints(TextField.PASSWORD | TextField.NON_PREDICTIVE);
        this.savePasswordBox = new CheckBoxItem(4, getKeyAt(Keys.code1332, account));
        this.autoLoginBox = new CheckBoxItem(4, getKeyAt(Keys.code1333, account));
        this.invisibleBox = new CheckBoxItem(4, getKeyAt(Keys.code1334, account));
        if (!MiscUtil.isEmptyText(login.userId)) {
            this.userField.setText(login.userId, false);
            this.passwordField.setText(login.active && login.secret != null ? login.secret : "", false);
        }
        this.savePasswordBox.setSelected(login.active);
        this.autoLoginBox.setSelected(account.autoLogin);
        this.invisibleBox.setSelected(account.invisible);
        form.addField(this.userField);
        form.addField(this.passwordField);
        form.addField(this.savePasswordBox);
        form.addField(this.autoLoginBox);
        form.addField(this.invisibleBox);
        this.accountForm = form;
        this.formAccount = account;
        this.display.pushScreen(form);
    }

    /** The user's login slot, else the first free one (the last when all are taken). */
    private static int loginSlot(Account account, String user) {
        // slotTexts (indexOfSlot) reads every slot: allEmpty creates the missing ones
        account.groupTree.allEmpty();
        int slot = account.indexOfSlot(user);
        if (slot < 0) {
            slot = 0;
            while (slot < activeCount - 1 && !MiscUtil.isEmptyText(account.groupTree.slotAt(slot).userId)) {
                slot++;
            }
        }
        return slot;
    }

    /** The form's login becomes the account's selected one (kept in RMS) and the account signs in. */
    private void submitAccountForm() {
        Account account = this.formAccount;
        String user = this.userField.getInputText().trim();
        if (MiscUtil.isEmptyText(user)) {
            return;
        }
        int slot = loginSlot(account, user);
        boolean save = this.savePasswordBox.isSelected();
        account.invisible = this.invisibleBox.isSelected();
        account.autoLogin = this.autoLoginBox.isSelected() && save;
        Credentials login = account.groupTree.slotAt(slot);
        login.setCredentials(user, this.passwordField.getInputText(), user, save, account.invisible);
        if (!user.equals(login.userId)) {
            // refused (an msn user needs its domain): the form stays
            return;
        }
        account.groupTree.setPresence(slot);
        account.groupTree.setSequence(account.autoLogin ? slot : -1);
        saveAccount(account);
        this.accountForm = null;
        this.display.resetStack();
        signIn(account);
    }

    // ------------------------------------------------------------------ settings form

    /** Screen id of the settings form (list options 143 and 116). */
    private static final int SCREEN_SETTINGS = 1055;
    /** Stored language of the texts: the map /lang_<language>.map. */
    private static final int SETTING_LANGUAGE = 243;
    /** Text ids of the form's rows: sound, vibrate, alerts, emoticons as pictures, compact list, language. */
    private static final String[] SETTING_TEXTS = {"745", "746", "747", "748", "749", "750"};
    /** Language of the texts now. */
    public static String language = "en";
    private ItemListScreen settingsForm;

    /** Check box, list box and arrow images of the forms (static in those items; nothing else sets them). */
    private void loadFormImages() {
        CheckBoxItem.setIcons(this.resources.getImage("/chkbox"), this.resources.getImage("/chkbox-sel"));
        CheckBoxItem.setArrowImages(this.resources.getImage("/rightarrow"), this.resources.getImage("/downarrow"));
        ListBox.setArrowImage(this.resources.getImage("/downarrow"));
    }

    /**
     * The settings form: a check box per switch (FIRE ticks) and the language (FIRE opens the
     * list); its keys are the app's standard ones (AppContext.populateMenu): home (right) leaves
     * it, keeping the values.
     */
    private void showSettingsForm() {
        ItemListScreen form = new ItemListScreen(this.messenger, SCREEN_SETTINGS);
        boolean[] values = {soundEnabled, vibrateEnabled, messageAlerts, emoticonImages, this.compactMode};
        for (int i = 0; i < values.length; i++) {
            CheckBoxItem box = new CheckBoxItem(4, SETTING_TEXTS[i]);
            box.setSelected(values[i]);
            form.addField(box);
        }
        Vector shipped = new Vector();
        for (int i = 0; i < LocaleReset.LANGUAGES.length; i++) {
            String lang = LocaleReset.LANGUAGES[i];
            if (i == 0 || lang.equals(language) || LocaleReset.isShipped(lang)) {
                shipped.addElement(lang);
            }
        }
        String[] items = new String[shipped.size()];
        shipped.copyInto(items);
        ListBox languages = new ListBox(SETTING_TEXTS[5]);
        languages.setItems(items);
        languages.setSelectedIndex(Math.max(0, shipped.indexOf(language)));
        form.addField(languages);
        AppContext.getInstance().populateMenu(form, null, ResourceCache.getEntry(AppConstants.protocolCode143).getLabel());
        this.settingsForm = form;
        this.display.pushScreen(form);
    }

    /** The form's values become the settings, stored in RMS (read again on the next start). */
    private void submitSettingsForm() {
        ItemListScreen form = this.settingsForm;
        soundEnabled = ((CheckBoxItem) form.getItem(0)).isSelected();
        vibrateEnabled = ((CheckBoxItem) form.getItem(1)).isSelected();
        messageAlerts = ((CheckBoxItem) form.getItem(2)).isSelected();
        emoticonImages = ((CheckBoxItem) form.getItem(3)).isSelected();
        this.compactMode = ((CheckBoxItem) form.getItem(4)).isSelected();
        String chosen = ((ListBox) form.getItem(5)).getSelectedValue();
        this.settingsForm = null;
        this.display.resetStack();
        if (chosen != null && !chosen.equals(language)) {
            language = chosen;
            this.resources.setSetting(SETTING_LANGUAGE, chosen);
            ResourceCache.setLanguage(chosen);
            rebuildScreens();
        }
        saveSettings();
        this.needsRedraw = true;
        this.listChanged = true;
    }

    // ------------------------------------------------------------------ IMPS accounts: status, contacts, chats

    private static final int SCREEN_STATUS_TEXT = 1011;
    private static final int SCREEN_CONTACT = 1012;
    private static final int SCREEN_GROUP = 1013;
    private static final int SCREEN_MOVE = 1014;
    private static final int SCREEN_COMPOSE = 1015;
    private static final int SCREEN_SAVED = 1016;
    /** The open form of the commands below, its fields, and the contact or group it is about. */
    private ItemListScreen form;
    private TextFieldItem formText;
    private TextFieldItem nickField;
    private String formContact;
    private String formGroup;
    /** The message editor of the chat screen. */
    private TextBox composeBox;

    /** A sequence of the type for the account, not queued yet (its fields are set first). */
    public final ProtocolTask newRequest(int type, Account account) {
        ProtocolTask request = ProtocolStack.createSequenceOfType(type, account.getOrder(), account);
        request.setAccount(account);
        return request;
    }

    public final void queueRequest(ProtocolTask request) {
        this.dispatcher.enqueue(request);
    }

    /** The row under the contact list's cursor: a contact, a group or a text. */
    private Object selectedRow() {
        return this.currentAccount.getSession(false).getItem(this.chatView.getSelectedIndex());
    }

    /** A form of the controller (left key: the command that opened it; right key: back). */
    private ItemListScreen openForm(int screenId, String title, short command) {
        this.form = newForm(screenId, title, command);
        return this.form;
    }

    private ItemListScreen newForm(int screenId, String title, short command) {
        ItemListScreen screen = new ItemListScreen(this, screenId);
        screen.setTitle(title);
        screen.setItemSlot(command, (byte) 0);
        screen.bindCommand(this, command);
        screen.setNavigatorWithSecondary(this, AppConstants2.CODE_4);
        return screen;
    }

    private void closeForm() {
        this.form = null;
        this.display.goBack();
    }

    /** 150/151/152/154: available, away, busy, invisible; 204: the status text (a form, then sent). */
    private void handleStatusCommand(int id, Object source) {
        Account account = this.currentAccount;
        if (account == null || account.getFlags() < 9) {
            return;
        }
        if (id == AppConstants.protocolCode204 && source == this.form && this.form != null) {
            String text = this.formText.getInputText().trim();
            account.setStatusText(text);
            ProtocolTask update = this.dispatcher.createStatusMessage(account.getFlags(), account);
            update.setStatusMessage(text, true);
            account.pendingRequests++;
            queueRequest(update);
            closeForm();
            ContactHeader.getInstance().setSubtitle(text);
        } else if (id == AppConstants.protocolCode204) {
            ItemListScreen screen = openForm(SCREEN_STATUS_TEXT, getKeyAt(TextKeys.STATUS_TEXT, account), AppConstants.protocolCode204);
            this.formText = new TextFieldItem(getKeyAt(TextKeys.STATUS_TEXT, account), 2);
            this.formText.setText(account.getLastMessage() == null ? "" : account.getLastMessage(), false);
            screen.addField(this.formText);
            this.display.pushScreen(screen);
        } else if (id != AppConstants.protocolCode107) {
            int status = id == AppConstants.protocolCode151 ? 10 : id == AppConstants.protocolCode152 ? 11
                    : id == AppConstants.protocolCode154 ? 12 : 9;
            account.invisible = status == 12;
            account.pendingRequests++;
            this.dispatcher.setStatus(status, account);
        }
    }

    /**
     * 102 remove the contact from its list (a contact in no list: add it to the first list; a
     * list: delete it), 103 add a contact (form), 146 the contact's nickname (form), 114 its
     * details, 157 move it to another list (form), 158 a new list (form), 105/156 block/unblock.
     */
    /** Removes the user from the group at the network (a ListManage of type 3). */
    private void queueRemoval(Account account, String group, String user) {
        ProtocolTask remove = newRequest(1046, account);
        remove.setMessageType((byte) 3);
        remove.title = user;
        remove.names = new Vector();
        remove.names.addElement(group);
        remove.attachments = new Vector();
        remove.attachments.addElement(user);
        account.pendingRequests++;
        queueRequest(remove);
    }

    private void handleContactCommand(int id, Object source) {
        Account account = this.currentAccount;
        if (account == null || account.getFlags() < 9) {
            return;
        }
        ContactList2 list = account.getSession(false);
        if (source == this.form && this.form != null) {
            submitContactForm(id, account, list);
            return;
        }
        Object row = selectedRow();
        Avatar contact = row instanceof Avatar ? (Avatar) row : null;
        String group = contact != null ? list.findGroupOf(contact.fileName)
                : row instanceof ContactGroup ? ((ContactGroup) row).label : null;
        if (group != null && ContactList2.isSpecialGroup(group)) {
            group = null;
        }
        if (id == AppConstants.protocolCode102) {
            if (contact != null && group != null) {
                list.moveEntry(group, contact.fileName);
                list.updateVisibleList();
                queueRemoval(account, group, contact.fileName);
            } else if (contact != null) {
                addContact(account, list.firstGroupName(), contact.fileName, contact.getDisplayName());
            } else if (group != null) {
                list.removeGroup(group);
                list.updateVisibleList();
                ProtocolTask delete = newRequest(1037, account);
                delete.setGroupName(group);
                account.pendingRequests++;
                queueRequest(delete);
            }
        } else if (id == AppConstants.protocolCode103 || id == AppConstants.protocolCode146 && contact != null) {
            // the contact's own form (146) edits it; adding (103) takes the user typed in the form
            this.formContact = contact == null || id == AppConstants.protocolCode103 ? null : contact.fileName;
            this.formGroup = group == null ? list.firstGroupName() : group;
            ItemListScreen screen = openForm(SCREEN_CONTACT, getKeyAt(id == AppConstants.protocolCode103 ? TextKeys.CONTACT_ADD
                    : TextKeys.CONTACT_OPTIONS, account), (short) id);
            this.formText = new TextFieldItem(getKeyAt(TextKeys.USERNAME, account), 2);
            this.nickField = new TextFieldItem(getKeyAt(Keys.code1335, account), 2);
            if (contact != null && id == AppConstants.protocolCode146) {
                this.formText.setText(contact.fileName, false);
                this.nickField.setText(contact.getDisplayName(), false);
                screen.addField(this.nickField);
            } else {
                screen.addField(this.formText);
                screen.addField(this.nickField);
            }
            this.display.pushScreen(screen);
        } else if (id == AppConstants.protocolCode114 && contact != null) {
            this.notifier.clearContent();
            this.notifier.showTextTyped(contact.fileName + " " + contact.getDisplayName()
                    + (MiscUtil.isEmptyText(contact.url) ? "" : " " + contact.url), 2147483647L, BOX_NOTICE, 0);
        } else if (id == AppConstants.protocolCode157 && contact != null && group != null) {
            this.formContact = contact.fileName;
            this.formGroup = group;
            ItemListScreen screen = openForm(SCREEN_MOVE, contact.getDisplayName(), AppConstants.protocolCode157);
            Vector groups = list.getGroupNames();
            for (int i = 0; i < groups.size(); i++) {
                if (!group.equals(groups.elementAt(i))) {
                    CheckBoxItem choice = new CheckBoxItem(6, (String) groups.elementAt(i));
                    screen.addField(choice);
                }
            }
            this.display.pushScreen(screen);
        } else if (id == AppConstants.protocolCode158) {
            ItemListScreen screen = openForm(SCREEN_GROUP, getKeyAt(Keys.code1336, account), AppConstants.protocolCode158);
            this.formText = new TextFieldItem(getKeyAt(Keys.code1336, account), 2);
            screen.addField(this.formText);
            this.display.pushScreen(screen);
        } else if ((id == AppConstants.protocolCode105 || id == AppConstants.protocolCode156) && contact != null) {
            ProtocolTask block = newRequest(1542, account);
            block.title = contact.fileName;
            block.setBlocked(id == AppConstants.protocolCode105);
            account.pendingRequests++;
            queueRequest(block);
        }
    }

    private void submitContactForm(int id, Account account, ContactList2 list) {
        if (id == AppConstants.protocolCode158) {
            String name = this.formText.getInputText().trim();
            if (!MiscUtil.isEmptyText(name)) {
                String group = ProtocolTask.normalize(ProtocolTask.withWvPrefix(account.getStatusKey())) + "/" + name;
                list.getOrCreateGroup(group);
                list.updateVisibleList();
                ProtocolTask create = newRequest(1032, account);
                create.setGroupName(group);
                account.pendingRequests++;
                queueRequest(create);
            }
        } else if (id == AppConstants.protocolCode157) {
            for (int i = 0; i < this.form.size(); i++) {
                CheckBoxItem choice = (CheckBoxItem) this.form.getItem(i);
                if (choice.isSelected()) {
                    Avatar contact = list.findContact(this.formContact);
                    String nick = contact == null ? this.formContact : contact.getDisplayName();
                    list.moveEntry(this.formGroup, this.formContact);
                    queueRemoval(account, this.formGroup, this.formContact);
                    addContact(account, choice.getText(), this.formContact, nick);
                    break;
                }
            }
        } else {
            String user = this.formContact != null ? this.formContact : ProtocolTask.normalize(this.formText.getInputText().trim());
            String nick = this.nickField.getInputText().trim();
            if (!MiscUtil.isEmptyText(user) && this.formGroup != null) {
                addContact(account, this.formGroup, user, MiscUtil.isEmptyText(nick) ? user : nick);
            }
        }
        closeForm();
    }

    /** ListManage adding the user (with the nickname) to the list; the dispatcher shows it once added. */
    private void addContact(Account account, String group, String user, String nick) {
        if (group == null) {
            return;
        }
        ProtocolTask add = newRequest(1046, account);
        add.setMessageType((byte) 2);
        add.setGroupName(group);
        add.title = user;
        add.setNickName(nick);
        account.pendingRequests++;
        queueRequest(add);
        Avatar contact = account.getSession(false).findContact(user);
        if (contact != null) {
            contact.title = nick;
        }
    }

    /** The chat with the user on the account, on the chat screen. */
    public final void openChat(Account account, String user) {
        ConversationManager conversations = account.getChatSession();
        MessageHistory conversation = conversations.openConversation(user);
        Avatar contact = account.getSession(false).findContact(user);
        if (contact != null && !MiscUtil.isEmptyText(contact.title)) {
            conversation.setDisplayName(contact.getDisplayName());
        }
        conversations.markRead(conversation);
        conversations.setListener(this.chatScreen == null ? this.chatScreen = new ChatPage() : this.chatScreen);
        showChat(account, conversation);
        if (contact != null && account.avatarsEnabled && contact.image == null) {
            // the contact's display image, shown in the chat's header once it arrives
            openContact(contact);
        }
    }

    private void showChat(Account account, MessageHistory conversation) {
        if (this.chatScreen == null) {
            this.chatScreen = new ChatPage();
        }
        this.chatScreen.account = account;
        this.chatScreen.conversation = conversation;
        this.chatScreen.bindCommand(this, AppConstants.protocolCode141);
        this.chatScreen.setCenterItem(AppConstants2.CODE_11);
        this.chatScreen.setNavigatorWithSecondary(this, AppConstants2.CODE_4);
        this.chatOpened = true;
        if (this.display.getCurrent() == this.chatScreen) {
            this.chatScreen.refresh();
        } else {
            this.display.pushScreen(this.chatScreen);
        }
    }

    /** Sends the text to the user and adds it to the conversation. */
    public final void sendText(Account account, String user, String text) {
        ProtocolTask message = newRequest(1559, account);
        message.setTransfer(null, user, text);
        queueRequest(message);
        ConversationManager conversations = account.getChatSession();
        conversations.setCurrentConversation(conversations.openConversation(user));
        conversations.appendMessage(text, true);
    }

    /**
     * 141/142/139/109/117 open the chat with the selected contact (on the chat screen 141 writes a
     * message, and the editor's 141 sends it), 113 the next open chat, 115 closes the chat, 190
     * saves it.
     */
    private void handleChatCommand(int id, Object source) {
        ChatPage page = this.chatScreen;
        if (source == this.form && this.form != null) {
            handleSavedCommand(id, source);
        } else if (source == this.composeBox) {
            String text = this.composeBox.getString();
            this.composeBox = null;
            this.display.goBack();
            if (id == AppConstants.protocolCode141 && !MiscUtil.isEmptyText(text) && page != null) {
                sendText(page.account, page.conversation.getName(), text);
            }
        } else if (source == page && page != null && id == AppConstants.protocolCode141) {
            this.composeBox = new TextBox(page.conversation.getDisplayName(), "", 512, TextField.ANY);
            this.composeBox.addCommand(ResourceCache.getEntry(AppConstants.protocolCode141));
            this.composeBox.addCommand(ResourceCache.getEntry(AppConstants2.CODE_4));
            this.composeBox.setCommandListener(AppCanvas.getInstance());
            this.display.pushScreen(this.composeBox);
        } else if (id == AppConstants.protocolCode113 && page != null) {
            ConversationManager conversations = page.account.getChatSession();
            Vector names = new Vector();
            for (Enumeration e = conversations.getConversationNames(); e.hasMoreElements(); ) {
                names.addElement(e.nextElement());
            }
            if (names.size() > 1) {
                int next = (names.indexOf(page.conversation.getName().toLowerCase()) + 1) % names.size();
                MessageHistory conversation = conversations.getConversation((String) names.elementAt(next));
                conversations.setCurrentConversation(conversation);
                conversations.markRead(conversation);
                showChat(page.account, conversation);
            }
        } else if (id == AppConstants.protocolCode115 && page != null) {
            page.account.getChatSession().removeConversation(page.conversation.getName());
            page.conversation = null;
            this.display.resetStack();
            this.chatView.reloadContacts();
        } else if (id == AppConstants.protocolCode190 && page != null) {
            boolean saved = page.account.getChatSession().saveConversation(page.conversation,
                    page.account.getProtocol(), page.conversation.getName());
            this.notifier.clearContent();
            this.notifier.showTextTyped(saved ? "488" : "478", 3000L, BOX_NOTICE, 0);
        } else if (id != AppConstants.protocolCode167 && id != AppConstants.protocolCode168 && this.currentAccount != null
                && this.currentAccount.getFlags() >= 9 && selectedRow() instanceof Avatar) {
            openChat(this.currentAccount, ((Avatar) selectedRow()).fileName);
        }
    }

    /** 132: the account's saved conversations (fire opens one, 191 deletes it). */
    private void handleSavedCommand(int id, Object source) {
        Account account = source == this.form && this.form != null ? this.formAccount : this.currentAccount;
        if (account == null) {
            return;
        }
        ConversationManager conversations = account.getChatSession();
        if (source == this.form && this.form != null) {
            TextFieldItem row = (TextFieldItem) this.form.getCurrent();
            if (row != null && id == AppConstants.protocolCode191) {
                conversations.deleteSavedConversation(account.getProtocol(), row.getInputText());
                this.form.removeField(row);
                this.form.applyText(true);
            } else if (row != null) {
                MessageHistory conversation = conversations.loadConversation(account, row.getInputText());
                if (conversation != null) {
                    showChat(account, conversation);
                }
            }
            return;
        }
        ItemListScreen screen = openForm(SCREEN_SAVED, getKeyAt(Keys.code1337, account), AppConstants.protocolCode191);
        screen.bindCommand(this, AppConstants.protocolCodeOpenItem);
        this.formAccount = account;
        Vector names = conversations.getSavedConversations(account.getProtocol());
        for (int i = 0; i < names.size(); i++) {
            TextFieldItem row = new TextFieldItem(null, 17);
            row.setText((String) names.elementAt(i), false);
            screen.addField(row);
        }
        this.display.pushScreen(screen);
    }
}
