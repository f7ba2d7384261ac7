/*
 * Detects whether the phone's SIM differs from the IMSI that ChatController last recorded, and
 * reacts by resetting the controller, starting it, or reloading per-SIM login data. Credentials
 * are kept per protocol and per SIM in an RMS store named "dualSIM" plus protocol plus IMSI, whose
 * record 1 holds a run of fixed-order entries. saveSimAccounts writes that layout, and
 * hasStoredAccount and loadSimAccounts read it back in the same order. The static simId cache and
 * isChanged flag are shared by every caller through the static methods.
 */
package unnamed;

import com.nokia.mid.s40.sim.MultiSIMUtils;
import com.oz.mobile.libraries.application.Messenger;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class DualSimAccountManager {

    /**
     * Created lazily by getInstance without synchronization.
     */
    private static DualSimAccountManager instance;
    /**
     * Cached IMSI; empty means getSimId must query the device again.
     */
    private static String simId = "";
    /**
     * Set by every branch of HandleDualSIMCard; read and cleared by other code through isDirty and
     * setDirty.
     */
    private static boolean isChanged = false;

    private DualSimAccountManager() {
    }

    public static DualSimAccountManager getInstance() {
        if (instance == null) {
            instance = new DualSimAccountManager();
        }
        return instance;
    }

    /**
     * Chooses one of three paths. A recorded IMSI that differs from the current one resets the
     * controller, and a controller that is not ready is started. Otherwise accounts are checked
     * against stored data and then reloaded. A null sImsi never takes the first path.
     */
    public final synchronized void HandleDualSIMCard() {
        // On a SIM change the phone number is cleared, a refresh is marked pending and the SIM is
        // marked not ready before the main screen is rebuilt.
        if (ChatController.sImsi != null && !ChatController.sImsi.equals(getSimId())) {
            ChatController.getInstance().updateState(false, true);
            ChatController.sImsi = getSimId();
            DualSimAccountManager.isChanged = true;
            ChatController.phoneNumber = "";
            ChatController.getInstance().setRefreshPending(true);
            ChatController.getInstance().setSimReady(false);
            ChatController.getInstance().buildMainScreen();
        } else if (!ChatController.getInstance().isReady()) {
            ChatController.sImsi = getSimId();
            ChatController.getInstance().start();
            DualSimAccountManager.isChanged = true;
        } else {
            Vector accounts;
            if ((accounts = ChatController.getInstance().getAccounts()) != null) {
                for (int index = 0; index < accounts.size(); ++index) {
                    Account account;
                    // A bad-version account asks for a state update when this SIM has no entry for
                    // its status key with a saved, non-empty password.
                    if ((account = (Account) accounts.elementAt(index)).isBadVersion()) {
                        if (!this.hasStoredAccount(account, getSimId(), account.getStatusKey())) {
                            ChatController.getInstance().updateState(false, true);
                        }
                    } else if (account.getFlags() < 4 && account.getFlags() >= 2) {
                        ChatController.getInstance().updateState(false, true);
                    }
                }
            }

            // The SIM is marked ready before the reload loop, and the loop runs after the checks
            // above so they see the old slot data.
            ChatController.getInstance().setSimReady(true);
            ChatController.sImsi = getSimId();
            DualSimAccountManager.isChanged = true;
            if (accounts != null) {
                for (int index = 0; index < accounts.size(); ++index) {
                    this.loadSimAccounts((Account) accounts.elementAt(index), getSimId());
                }
            }
        }
    }

    public static boolean isDirty() {
        return isChanged;
    }

    public static void setDirty(boolean dirty) {
        isChanged = dirty;
    }

    /**
     * The first non-empty IMSI is cached. If getImsi returns empty, the next call queries the
     * device again.
     */
    public static String getSimId() {
        if (MiscUtil.isEmptyText(simId)) {
            if (Messenger.isMultiSim) {
                int activeSlot;
                // On a multi-SIM device whose active slot reads 0, the slot is set before the IMSI
                // is read.
                if ((activeSlot = MultiSIMUtils.getActiveSIMSlot(4)) == 0) {
                    MultiSIMUtils.setActiveSIMSlot(99, 4, false);
                    MultiSIMUtils.getActiveSIMSlot(4);
                }
            }

            simId = MessengerUtils.getImsi();
            MessengerUtils.getNetworkId();
        }

        return simId;
    }

    /**
     * Returns true only when record 1 holds an entry whose user id equals user, whose
     * save-password byte is 1 and whose password is non-empty. Any exception, including a null
     * user, yields false.
     */
    private boolean hasStoredAccount(Account account, String imsi, String user) {
        RecordStore store = null;

        String key = "dualSIM" + account.getProtocol() + imsi;

        boolean found = false;
        try {
            // Opening with create set to true makes the store if it is absent, so an empty store
            // is deleted below rather than left behind.
            store = RecordStore.openRecordStore(key, true);


            // Nulling store after closing keeps the finally block from closing it a second time.
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                store = null;
                RecordStore.deleteRecordStore(key);
                return false;
            }


            byte[] record = store.getRecord(1);
            RecordStoreStream stream = new RecordStoreStream();
            stream.setBuffer(record);
            int count = ChatController.getInstance().resources.getSettingInt(76, 10);
            // Entry layout: user id, auth cookie, password, sign-in-as, save-password byte,
            // invisible byte, auto-login byte, index int, seed string.
            for (int index = 0; index < count; ++index) {
                String userId = stream.readString();

                stream.readString();
                String password = stream.readString();
                stream.readString();
                boolean savePassword = stream.readByte() == 1;
                new StringBuffer().append("rms user:").append(userId).toString();

                if (!MiscUtil.isEmptyText(userId) && user.equals(userId) && savePassword && !MiscUtil.isEmptyText(password)) {
                    found = true;
                    break;
                }

                // Skips the remaining five fields so the next pass starts at the next entry's user
                // id.
                stream.readByte();
                stream.readByte();
                stream.readInt();
                stream.readString();
            }


        } catch (Exception e) {
            found = false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                    store = null;
                }
            } catch (Exception ex) {
            }
        }

        return found;
    }

    /**
     * Serialises every slot with a non-empty user id into record 1 of this protocol's store for
     * imsi. Empty slots are skipped, so entries are packed: slots 0 and 3 filled give two
     * consecutive entries.
     */
    public final void saveSimAccounts(Account account, String imsi) {
        try {


            RecordStoreStream stream = new RecordStoreStream();
            stream.reset();

            int count = ChatController.getInstance().resources.getSettingInt(76, 10);
            // Sign-in-as is always written as an empty string.
            String signInAs = "";
            String authCookie = "";
            // The loop runs over the slot count from setting 76 (default 10), the same count the
            // readers use.
            for (int index = 0; index < count; ++index) {
                Credentials slot = account.groupTree.slotAt(index);
                String userId;
                if (MiscUtil.isEmptyText(userId = slot.userId)) {
                    continue;
                }

                // Without login tokens the cookie stays the empty string.
                if (account.useLoginToken) {
                    authCookie = slot.getToken();
                }

                String password = slot.parts[1];
                String seed = slot.getSalt();
                boolean savePassword = slot.active;
                boolean invisible = slot.online;
                boolean autoLogin = account.autoLogin;
                // The account-wide sequence is repeated in every entry. The reader treats a
                // non-negative value as the slot to select for auto-login.
                int autoLoginIndex = account.groupTree.getSequence();
                stream.writeString(userId);
                stream.writeString(authCookie);
                stream.writeString(password);
                stream.writeString(signInAs);
                stream.writeByte(savePassword ? (byte) 1 : 0);
                stream.writeByte(invisible ? (byte) 1 : 0);
                stream.writeByte(autoLogin ? (byte) 1 : 0);
                stream.writeInt(autoLoginIndex);
                stream.writeString(seed);

                new StringBuffer().append("DualSIMChanged:savesetting:user = ").append(userId).append(", IMSI = ").append(imsi).append(", authCookie =").append(authCookie).append(", password = ").append(password).append(", signInAs = ").append(signInAs).append(", savePassword = ").append(savePassword).append(", invisibleLogin = ").append(invisible).append(", autoLogin = ").append(autoLogin).append(", autoLoginIdx = ").append(autoLoginIndex).append(", accntSeed = ").append(seed).toString();
            }

            int byteSize = stream.size();
            String key = "dualSIM" + account.getProtocol() + imsi;
            try {
                // When no slot has a user id, nothing is written and any earlier record stays in
                // place.
                if (byteSize > 0) {
                    RecordStoreStream.saveRecord(key, 1, stream.toByteArray(), byteSize);
                }

                new StringBuffer().append("DualSIM savesetting settings saved to RMS").append(key).append("   noOfBytes......").append(byteSize).toString();
            } catch (Exception e4) {
            }


        } catch (Throwable e) {
            new StringBuffer().append("Exception:DualSIMChangeHandler:saveSettingsOfSIMCard:").append(e).toString();
        }

    }

    /**
     * Resets the account before stored data is applied. Auto-login is turned off, names are
     * cleared, and each populated slot gets an empty password, an empty token when tokens are
     * used, and its flags updated. Returns true when no slot has a user id, which tells
     * loadSimAccounts to skip the store.
     */
    private boolean loadAccountsForCurrentSim(Account account) {
        boolean needToCheckDS = true;
        try {
            int count = ChatController.getInstance().resources.getSettingInt(76, 10);
            account.autoLogin = false;
            account.setFirstName("");
            account.setNickname("");
            String password = "";
            String signInAs = "";

            for (int index = 0; index < count; ++index) {
                Credentials slot = account.groupTree.slotAt(index);
                String userId;
                if (!MiscUtil.isEmptyText(userId = slot.userId)) {
                    needToCheckDS = false;
                    if (account.useLoginToken) {
                        slot.setToken("");
                    }

                    boolean savePassword = true;
                    // For the msn protocol the password is marked as not saved.
                    if (account.isProtocol("msn")) {
                        savePassword = false;
                    }

                    slot.setCredentialsWithSalt(userId, password, signInAs, slot.getSalt(), savePassword, account.invisible);
                    slot.encryptSecret();
                    account.updateSlotFlags(savePassword, false, account.invisible, index);
                }
            }

            // The account is left with no selected slot and not ready until loadSimAccounts
            // restores them.
            account.groupTree.setPresence(-1);
            account.ready = false;
            account.refreshSmileys();
        } catch (Exception e) {
            new StringBuffer().append("Exception:DualSIMChanged:loadUserAccountForCurrentSim(IMCommunity):").append(e).toString();
        }

        // If an exception occurs, the result reflects the slots scanned before it.
        return needToCheckDS;
    }

    /**
     * Returns the first slot whose user id equals user, or -1. A null user never matches.
     */
    private static int findAccountIndex(String user, Account account) {
        int count = ChatController.getInstance().resources.getSettingInt(76, 10);

        for (int index = 0; index < count; ++index) {
            Credentials slot = account.groupTree.slotAt(index);
            String userId;
            if ((userId = slot.userId) != null && userId.equals(user)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Clears the account, then, if any slot has a user, copies stored entries onto the slots with
     * matching user ids. If the store is empty it is deleted and rewritten from the just-cleared
     * slots.
     */
    public final void loadSimAccounts(Account account, String imsi) {
        RecordStore store = null;
        String key = "dualSIM" + account.getProtocol() + imsi;
        int index = -1;
        boolean isReady = false;
        boolean needToCheckDS;
        if (!(needToCheckDS = this.loadAccountsForCurrentSim(account))) {
            try {


                store = RecordStore.openRecordStore(key, true);

                if (store.getNumRecords() > 0) {
                    byte[] record;
                    new StringBuffer().append("DualSIM loadSimSpecificAccountsData byteArray:").append(record = store.getRecord(1)).toString();
                    if (record != null) {
                        new StringBuffer().append("DualSIM loadSimSpecificAccountsData byteArray.length:").append(record.length).toString();
                    }

                    RecordStoreStream reader = new RecordStoreStream();
                    reader.setBuffer(record);

                    int count = ChatController.getInstance().resources.getSettingInt(76, 10);

                    // A read of the user id that throws or returns null ends the loop, so a record
                    // with 2 entries stops on the third pass.
                    for (int rmsAcntIndex = 0; rmsAcntIndex < count; ++rmsAcntIndex) {
                        String userId = null;
                        try {
                            userId = reader.readString();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                        if (userId == null) {
                            break;
                        }
                        new StringBuffer().append("DualSIM loadSimSpecificAccountsData user....").append(userId).toString();

                        String authCookie = reader.readString();
                        String password = reader.readString();
                        // The stored sign-in-as value is read but replaced by an empty string.
                        String signInAs = "";
                        reader.readString();
                        boolean savePassword = false;
                        if (reader.readByte() == 1) {
                            savePassword = true;
                        }

                        boolean invisible = false;
                        if (reader.readByte() == 1) {
                            invisible = true;
                        }

                        // isReady ends up holding the last entry's auto-login byte, and that value
                        // becomes account.ready below.
                        isReady = false;
                        if (reader.readByte() == 1) {
                            isReady = true;
                        }

                        index = reader.readInt();
                        String seed = reader.readString();
                        int accountIndex;
                        // An entry whose user is in no slot is still fully read so the stream
                        // stays aligned, but it changes nothing on the account.
                        if ((accountIndex = findAccountIndex(userId, account)) != -1) {
                            account.autoLogin = isReady;
                            account.setFirstName("");
                            Credentials slot = account.groupTree.slotAt(accountIndex);
                            slot.userId = userId;
                            if (account.useLoginToken) {
                                slot.setToken(authCookie);
                            }

                            slot.setCredentialsWithSalt(userId, password, signInAs, seed, savePassword, invisible);
                            slot.encryptSecret();
                            // A non-negative stored index selects that slot, turns auto-login
                            // on and is kept as the auto-login index the next save writes.
                            if (index >= 0) {
                                account.groupTree.setPresence(index);
                                account.groupTree.setSequence(index);
                                if (!account.autoLogin) {
                                    account.autoLogin = true;
                                }
                            }

                            account.reloadGroupInfo();

                            new StringBuffer().append("DualSIMChanged:loadSimSpecificAccountsData:user = ").append(userId).append(", authCookie = ").append(authCookie).append(", password = ").append(password).append(", signInAs = ").append(signInAs).append(", savePassword = ").append(savePassword).append(", invisibleLogin = ").append(invisible).append(", autoLogin = ").append(isReady).append(", autoLoginIdx = ").append(index).append(", accntSeed = ").append(seed).toString();

                        }
                    }

                    // Uses the index from the last entry read, even an unmatched one, and -1 when
                    // none was read. For example, entries with indexes 2 then -1 leave presence at
                    // -1.
                    account.groupTree.setPresence(index);
                    account.ready = isReady;
                    account.refreshSmileys();
                } else {
                    // After the store is deleted, saveSimAccounts recreates it, unless no slot has
                    // a user id.
                    store.closeRecordStore();
                    store = null;
                    RecordStore.deleteRecordStore(key);
                    this.saveSimAccounts(account, imsi);
                }
            } catch (Exception e) {
                new StringBuffer().append("DualSIMChangeHandler.loadSimSpecificAccountsData:Error:: ").append(e).toString();
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ex) {
                    new StringBuffer().append("DualSIMChangeHandler.loadSimSpecificAccountsData:EX:: ").append(ex).toString();
                }
            }

        }
    }
}
