package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.oz.mobile.libraries.application.Messenger;

/**
 * The controller of the Messenger MIDlet. It holds the accounts (the catalog the protocol stack
 * polls), the settings read at start, the screens, and receives every command whose screen id
 * lies in 1001..1998 (handleCommand) and every message-box answer (handleCommand2).
 */
public final class ChatController implements Catalog, CommandTarget, Runnable {
    /** Settings (config.dat or stored) the controller reads. */
    private static final int SETTING_NETWORK_COUNT = 4;
    private static final int SETTING_SLOT_COUNT = 76;
    private static final int SETTING_TIP_INDEX = 240;
    private static final int SETTING_PREFS = 241;
    /** Address SMS wake-ups (CIR) are received on, e.g. "sms://:5060"; empty: none. */
    private static final int SETTING_SMS_CIR = 242;
    /** Settings 150 + i select the emoticon list of the i-th network (its smiley set). */
    private static final int SMILEY_SET_BASE = 150;
    /** Each network has a block of settings from row + 260 to row + 279. */
    private static final int ROW_STRIDE = 20;
    private static final int ROW_PROTOCOL = 260;
    private static final int ROW_URL = 262;
    private static final int ROW_DOMAIN = 263;
    private static final int ROW_CLIENT_TYPE = 264;
    private static final int ROW_SMILEY_SET = 276;
    private static final int ROW_NAME = 277;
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
    public static boolean autoConnect2 = false;
    /** Vibrate on new messages (user setting). */
    public static boolean autoLogin = true;
    /** The phone profile allows vibration. */
    public static boolean autoSave = true;
    /** The phone profile allows ringing. */
    public static boolean flag = true;
    public static boolean soundEnabled = true;
    public static boolean alertEnabled = true;
    public static boolean audioEnabled = true;
    /** Emoticons drawn as images. */
    public static boolean notifyEnabled = true;
    /** Alerts on new messages (user setting). */
    public static boolean notifyEnabled2 = true;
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
    public ResourceCache resources2;
    public MessageBox notifier;
    public Account currentAccount;
    public CanvasView chatView;
    public ConversationManager chatManager;
    /** Smiley frames of the current account, drawn inline in texts. */
    public ImageStrip linkListener;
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
    private Hashtable imageRefs = new Hashtable();
    private Hashtable contactImages = new Hashtable();
    private Hashtable screenIds = new Hashtable();
    private Vector wakeAccounts = new Vector();
    private ProtocolStack stack;
    private MessageDispatcher dispatcher;
    private boolean started = false;
    private boolean ready = false;
    private boolean alertReady = true;
    private boolean pendingInvocation = false;
    private boolean simReady = true;
    private boolean startDone = false;
    private Vector pendingRequests = new Vector();

    public ChatController(Messenger messenger) {
        instance = this;
        this.messenger = messenger;
        this.display = AppContext.config;
        this.resources2 = AppContext.resources;
        this.notifier = MessageBox.getInstance();
    }

    public static ChatController getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------ start, pause, exit

    /**
     * First call: splash, settings, accounts, protocol threads and the main screen, then the rest
     * of the start (SessionManager.start3) on a thread of its own. Later calls resume.
     */
    public final void start2() {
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

    /** The splash stays up while the start finishes; start3 then shows the main screen. */
    public final void run() {
        try {
            Thread.sleep(AppContext.skipSplash ? 0L : 1500L);
        } catch (InterruptedException e) {
        }
        this.notifier.clearContent();
        AppContext.clearSplash();
        AppCanvas.getInstance().setAnimating(false);
        SessionManager.getInstance().start3();
        this.startDone = true;
        autoSignIn();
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
    public final void resumeAll() {
        this.exitRequested = true;
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            if (account.getFlags() >= 4) {
                signOut(account);
            }
            saveAccount(account);
        }
        saveSettings();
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
    public final void shutdown() {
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
    public final void setActive2(boolean active) {
        this.simReady = active;
    }

    public final void setRefreshPending(boolean pending) {
        this.pendingRefresh = pending;
    }

    /** An invocation with arguments is waiting; the start opens its account (start3). */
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
        activeCount = this.resources2.getSettingInt(SETTING_SLOT_COUNT, 10);
        if (activeCount < 1) {
            activeCount = 10;
        }
        tipIndex = this.resources2.getSettingInt(SETTING_TIP_INDEX, 10);
        if (tipIndex < tipsOffIndex) {
            tipIndex = 0;
        }
        String prefs = this.resources2.getSetting(SETTING_PREFS);
        if (prefs != null && prefs.length() >= 7) {
            soundEnabled = prefs.charAt(0) == '1';
            autoLogin = prefs.charAt(1) == '1';
            notifyEnabled2 = prefs.charAt(2) == '1';
            notifyEnabled = prefs.charAt(3) == '1';
            this.compactMode = prefs.charAt(4) == '1';
            this.useFileStorage = prefs.charAt(5) == '1';
            storageAsked = prefs.charAt(6) == '1';
        }
        debugMode = "true".equals(this.messenger.getAppProperty("debugMode"));
        sLocale = this.resources2.getSetting(SETTING_SMS_CIR);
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
        this.resources2.setSetting(SETTING_TIP_INDEX, "" + tipIndex);
        this.resources2.setSetting(SETTING_PREFS, new StringBuffer().append(soundEnabled ? '1' : '0')
                .append(autoLogin ? '1' : '0').append(notifyEnabled2 ? '1' : '0')
                .append(notifyEnabled ? '1' : '0').append(this.compactMode ? '1' : '0')
                .append(this.useFileStorage ? '1' : '0').append(storageAsked ? '1' : '0').toString());
        this.resources2.saveSettings();
    }

    /** The alert sounds are missing: the current network's message sound is used instead. */
    public static void loadSounds() {
        AppConstants.contactAlertSound = instance.getSelectedInput2(instance.currentAccount, "/imrcv");
        AppConstants.authAlertSound = AppConstants.contactAlertSound;
    }

    // ------------------------------------------------------------------ accounts (Catalog)

    /** One account per network config.dat names (setting 4, blocks of ROW_STRIDE settings). */
    private void loadAccounts() {
        this.accounts.removeAllElements();
        int count = this.resources2.getSettingInt(SETTING_NETWORK_COUNT, 10);
        for (int i = 0; i < count; i++) {
            int row = i * ROW_STRIDE;
            String protocol = this.resources2.getSetting(row + ROW_PROTOCOL);
            if (MiscUtil.isEmptyText(protocol) || protocol.equals("E")) {
                continue;
            }
            int clientType = this.resources2.getSettingInt(row + ROW_CLIENT_TYPE, 10);
            Account account = new Account(protocol.trim(), this.resources2.getSetting(row + ROW_URL),
                    this.resources2.getSetting(row + ROW_DOMAIN),
                    this.resources2.getSettingInt(row + ROW_SMILEY_SET, 10),
                    clientType < 0 ? 12 : clientType, protocol.trim().equals("yah") ? 3 : 2,
                    this.resources2.getSetting(row + ROW_NAME));
            account.rowIndex = row;
            account.setSmileySet(SMILEY_SET_BASE + this.accounts.size());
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
            return this.resources2.getLocalizedText(index);
        }
        return this.resources2.getText(index, "/lang_" + contact.getProtocol() + ".map");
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

    /** Where an account's display image was stored: path and host. */
    public final void putTriple(String item, String nick, String name) {
        this.imageRefs.put(item, new String[] {nick, name});
    }

    public final int indexOfAccount(Account account) {
        return this.accounts.indexOf(account);
    }

    public final int getCurrentIndex() {
        return this.currentAccount == null ? 0 : Math.max(0, indexOfAccount(this.currentAccount));
    }

    /** Number of accounts (setting 4 when none is loaded yet). */
    public final int countDifferences() {
        return this.accounts.size() > 0 ? this.accounts.size()
                : this.resources2.getSettingInt(SETTING_NETWORK_COUNT, 10);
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
    public final String getSelectedInput2(Account account, String name) {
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
        return this.resources2.getImage(getSelectedInput2(account, name), false);
    }

    // ------------------------------------------------------------------ account state

    public static void saveAccount(Account account) {
        if (account == null) {
            return;
        }
        if (Messenger.isMultiSim && sImsi != null) {
            DualSimAccountManager.getInstance().saveSimAccounts(account, sImsi);
        }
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
    public final void assignAccountId(String sender) {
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
    public final void removeOnlineContact(Account account) {
        for (int i = 0; accountAdapter != null && i < accountAdapter.getItemCount(); i++) {
            ListItem tab = accountAdapter.getItem(i);
            if (tab.getIndex() == account.getSmileySet()) {
                tab.setHighlighted(false);
            }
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
        if (trackActivity && AppContext.lastActivity != 0L
                && System.currentTimeMillis() - AppContext.lastActivity > AppConstants.sessionTimeout) {
            goIdle();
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
        accountAdapter.setIcons(this.resources2.getImage("/leftarrow"), this.resources2.getImage("/rightarrow"));
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            accountAdapter.addItem(new ListItem(account.getSmileySet(), account, account.getLocalizedName(),
                    this.resources2.getImage(getSelectedInput2(account, "/tile_small"), false),
                    this.resources2.getImage(getSelectedInput2(account, "/tile"), false)));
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
            this.linkListener = new ImageStrip(account.smileyImage, size, size, 1);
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
    public static int getListSize() {
        return accountAdapter == null || instance.accounts.size() < 2 ? 0 : accountAdapter.getTotalHeight();
    }

    /** Top of the contact rows. */
    public static int countContacts() {
        return getListSize();
    }

    public final void paintList(Graphics g, boolean focused) {
        if (accountAdapter != null && this.accounts.size() > 1) {
            accountAdapter.enableHighlight(focused);
            accountAdapter.paint(g);
        }
    }

    /** Labels of the account commands for the current account's state. */
    public final void resetOnShow() {
        if (this.currentAccount == null) {
            return;
        }
        ResourceCache.setEntryValue(AppConstants.protocolCode129, this.currentAccount.getLocalizedName());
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
        this.resources2.getImage(getSelectedInput2(account, "/status_online"), false);
        this.resources2.getImage(getSelectedInput2(account, "/status_offline"), false);
        account.setSmileysLoaded(true);
        if (account == this.currentAccount) {
            selectAccount(account);
        }
    }

    public final void syncAllAccounts() {
        for (int i = 0; i < this.accounts.size(); i++) {
            Account account = getItem(i);
            account.getSession(false);
        }
    }

    /** A contact's display image arrived: kept with the account until its pictures are saved. */
    public static void setContactImage(byte[] data, String fileName, Account account) {
        Hashtable images = (Hashtable) instance.contactImages.get(account);
        if (images == null) {
            images = new Hashtable();
            instance.contactImages.put(account, images);
        }
        images.put(fileName, data);
        account.needsSave = true;
    }

    public static void saveContactImages(Account account, ConversationManager manager) {
        // phase 2: the contact pictures of a compact store
    }

    public static void saveContactImageData(Account account, ConversationManager manager) {
        // phase 2: the contact pictures with their data
    }

    public final void loadStoredAvatars(Account account) {
        // phase 2: pictures kept from an earlier session
    }

    public final void loadAvatars(Account account) {
        // phase 2: display images of the account's contacts
    }

    public final void refreshAvatar(Avatar item) {
        this.listChanged = true;
    }

    /** The contact's display image changed: it is fetched again. */
    public final void openContact(Avatar contact) {
        // phase 2: DisplayImageHandler / avatar fetch
    }

    public final void loadImageFile(String path) {
        // phase 2: an own picture chosen from the files
    }

    /** Opens the chat with the user on the account of the network (a new message's sender). */
    public final void openContact(String network, String userId) {
        // phase 2: the chat screen (1021)
    }

    /**
     * An invocation of the other instance (InvocationListener.forwardMessage): user id, the
     * forwarded text and the service; the service's account is shown with the chat of the user.
     */
    public final void openAccountFromLink(String user, String password, String token) {
        Account account = findItem(InvocationListener.normalizeServiceName(token));
        if (account == null) {
            return;
        }
        selectAccount(account);
        this.display.resetStack();
        openContact(account.getProtocol(), user);
    }

    /** A launch with user and password ("application/x-ozim?u=&p="): that account signs in with them. */
    public final void handleIncomingAccount(String user, String password, String network) {
        Account account = findItem(network);
        if (account == null || MiscUtil.isEmptyText(user)) {
            return;
        }
        int slot = account.indexOfSlot(user);
        if (slot == -1) {
            slot = 0;
            while (slot < activeCount - 1 && !MiscUtil.isEmptyText(account.groupTree.slotAt(slot).userId)) {
                slot++;
            }
        }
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
        Integer id;
        if (source != null && (id = (Integer) this.screenIds.get(source)) != null) {
            return id.intValue();
        }
        return 0;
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
        if (this.stack == null || account.getFlags() >= 2) {
            return;
        }
        this.stack.unblockAccount(account);
        account.setState((byte) 2);
        send(285, account);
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
        if (id == AppConstants2.CODE_4 || id == AppConstants2.CODE_10) {
            // back
            this.display.goBack();
        } else if (id == AppConstants2.CODE_15) {
            // home
            this.display.resetStack();
        } else if (id == AppConstants2.CODE_22 || id == AppConstants.protocolCode176) {
            // exit
            this.notifier.clearContent();
            this.notifier.showTextTyped("586", 2147483647L, BOX_EXIT, 1);
        } else if (id == AppConstants2.CODE_21 || id == AppConstants2.CODE_23 || id == AppConstants.protocolCode133) {
            // debug commands
            if (debugMode) {
                this.notifier.clearContent();
                this.notifier.showTextTyped(id == AppConstants.protocolCode133 ? "Parsed Line" : "Test", 4000L, BOX_NOTICE, 0);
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
        } else if (id == AppConstants.protocolCode147) {
            // sign in / sign out of the current account
            if (this.currentAccount != null) {
                if (this.currentAccount.getFlags() >= 4) {
                    this.notifier.clearContent();
                    this.notifier.showTextWithPayload("621", 2147483647L, BOX_SIGN_OUT, 1, this.currentAccount);
                } else {
                    signIn(this.currentAccount);
                }
            }
        } else if (id == AppConstants.protocolCode129) {
            // account options
            // phase 2: the account form (ItemListScreen)
        } else if (id == AppConstants.protocolCode143 || id == AppConstants.protocolCodeListOptions) {
            // settings and list options
            // phase 2: the settings form (ItemListScreen)
        } else if (id == AppConstants.protocolCode122 || id == AppConstants.protocolCode130 || id == AppConstants.protocolCode124) {
            // open / close groups
            if (this.chatView != null) {
                this.chatView.toggleGroup();
            }
        } else if (id == AppConstants.protocolCode208) {
            // search
            if (this.chatView != null) {
                this.chatView.submitSearch();
            }
        } else if (id == AppConstants.protocolCode107 || id == AppConstants.protocolCode150 || id == AppConstants.protocolCode151
                || id == AppConstants.protocolCode152 || id == AppConstants.protocolCode154 || id == AppConstants.protocolCode204) {
            // own status and status text
            // phase 2: UpdatePresence / StatusUpdateRequest
        } else if (id == AppConstants.protocolCode102 || id == AppConstants.protocolCode114 || id == AppConstants.protocolCode146
                || id == AppConstants.protocolCode103 || id == AppConstants.protocolCode136 || id == AppConstants.protocolCode157
                || id == AppConstants.protocolCode158 || id == AppConstants.protocolCode105 || id == AppConstants.protocolCode156) {
            // contact management
            // phase 2: ListManage, BlockEntity, ignore list
        } else if (id == AppConstants.protocolCode141 || id == AppConstants.protocolCode142 || id == AppConstants.protocolCode139
                || id == AppConstants.protocolCode109 || id == AppConstants.protocolCode113 || id == AppConstants.protocolCode115
                || id == AppConstants.protocolCode167 || id == AppConstants.protocolCode168) {
            // chat
            // phase 2: the chat screen (1021), SendMessage, conference
        } else if (id == AppConstants.protocolCode195) {
            // forward to the other instance (setting 215)
            // phase 2: InvocationListener.forwardMessage
        }
        AppCanvas.refreshCanvas();
    }

    /** Answer of a message box; a nonzero result closes the box. */
    public final int handleCommand2(Command command, Object source) {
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
                    Account account = (Account) this.notifier.getPayload();
                    signOut(account);
                    handleDisconnect(account);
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
                // phase 2: PresenceAuth-User / BuddyRequestCommand answer
                this.alertReady = true;
                return 1;
            default:
                return 1;
        }
    }
}
