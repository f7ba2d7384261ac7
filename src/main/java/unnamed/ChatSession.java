/*
 * Runs a message-based chat session over an SmsSyncClient. It keeps a connection state machine and
 * queues outgoing RemoteRequests as ScreenState entries. It parses incoming text or binary SMS
 * payloads, or ready ParsedDocuments, into items that are routed by type code. Login is a chain of
 * responses delivered to openPage with screen id 667, moving state from 10 to 20 to 30. After
 * login, onTimer must be called periodically; it sends status, keep-alive or poll requests based
 * on static timestamps shared by all instances. Multi-part items wait in partialItems until every
 * part has arrived, and pendingRequests lets a response find the ScreenState that asked for it.
 */
package unnamed;

import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.TextMessage;

/**
 * Implements ScreenHost so it can be the host of its own requests (screen ids 666 to 670), and
 * Runnable so that startSession can run restoreSession on a worker thread.
 */
public final class ChatSession implements ScreenHost, Runnable {
    // 0 = idle, 10 = login pending, 20 = connected, 30 = online, 40 = closed
    private int state;
    /**
     * Transport that queues requests, sends SMS and runs worker threads; disconnect and
     * restoreSession close it and clear its queues.
     */
    private SmsSyncClient syncClient;
    private App app;
    /**
     * Requests awaiting a response, keyed by the request's screen value; onMessage and
     * forwardToDisplay look entries up by an incoming item's title. The table is cleared on
     * disconnect and on restore.
     */
    public Hashtable pendingRequests;
    /**
     * Parts of multi-part items received so far, keyed by item title, each a Vector of
     * ParsedDocument parts.
     */
    private Hashtable partialItems;
    /**
     * Null after clearUserName; an empty string is a marker that makes getUserName rebuild the
     * name from the key 109 setting.
     */
    private String userName;
    /**
     * Set whenever presence or the contact list changes; nothing in this class clears it.
     */
    public boolean contactsChanged;
    /**
     * Set by markPollNeeded and consumed by checkPoll on the next timer tick.
     */
    private boolean pollNeeded;
    /**
     * The timestamps are static, so all sessions share them; a zero lastKeepAliveTime or
     * lastStatusTime disables the matching timer check.
     */
    private static long lastPollTime;
    private static long lastKeepAliveTime;
    private static long sessionStartTime;
    private static long lastStatusTime;
    /**
     * Reset to true on each login and cleared when a 669 or 670 response carries a non-success
     * code.
     */
    public boolean presenceSupported;

    /**
     * The parts table starts with capacity 5, since only a few multi-part items are expected in
     * flight at once.
     */
    public ChatSession(App app, SmsSyncClient syncClient) {
        new Hashtable();
        this.contactsChanged = false;
        this.pollNeeded = false;
        this.presenceSupported = true;
        this.app = app;
        this.syncClient = syncClient;
        this.pendingRequests = new Hashtable();
        this.partialItems = new Hashtable(5);
    }

    /**
     * Returns the id saved from the login response summary (key 3). dispatch compares incoming
     * item summaries with it, and a full disconnect clears it.
     */
    public final String getLocalId() {
        return Config.getString((short)3);
    }

    public final boolean isLoginPending() {
        if (this.state == 10) {
            return true;
        }
        return false;
    }

    /**
     * True for both state 20 (handshake under way after the first response) and state 30 (online).
     */
    public final boolean isConnected() {
        if (this.state != 20 && this.state != 30) {
            return false;
        }
        return true;
    }

    public final boolean isOnline() {
        if (this.state == 30) {
            return true;
        }
        return false;
    }

    public final boolean isIdle() {
        if (this.state == 0) {
            return true;
        }
        return false;
    }

    /**
     * Persists settings and the entry directory, swallowing any Throwable so that a storage
     * failure does not abort the caller, such as the final login step in openPage.
     */
    public final void resetState() {
        try {
            Config.saveSettings();
            EntryDirectory.saveAll();
            return;
        } catch (Throwable e) {
        }
    }

    /**
     * Returns true only when it sent an SMS directly and disconnected, because no response will
     * arrive; run then cancels the wait screen itself. Otherwise it queues the request with screen
     * id 668, and openPage cancels the wait screen when that response arrives.
     */
    private final boolean restoreSession() {
        boolean enabled = Config.isEnabled((short)112);
        boolean defaultRoute = Config.isDefaultRoute();
        // The request flag is set only when key 112 is enabled and the default route is in use.
        RemoteRequest request = RemoteRequest.ofFlag(enabled && defaultRoute);
        int mode = Config.getInt((short)120);
        if (defaultRoute && mode == 0) {
            // A send failure is ignored, and the session is fully disconnected either way.
            try {
                this.syncClient.sendSms(request.encode((short)mode));
            } catch (Exception e) {
            }

            this.disconnect(true);

            return true;
        } else {
            // Transport, queues and both tables are cleared before queuing, so leftovers from the
            // previous session cannot be matched against the new request.
            this.syncClient.closeAll();
            this.syncClient.clearQueues();
            this.pendingRequests.clear();
            this.partialItems.clear();
            this.sendRequest(request, this, 668, true);
            return false;
        }
    }

    /**
     * Starts the login handshake: it clears previous session data, sets state 10 and queues the
     * first request with screen id 667, whose response enters the openPage chain.
     */
    public final void login(String password) {
        try {
            (new Date()).getTime();
            SmsSyncClient.suspended = false;
            this.clearSession();
            this.syncClient.clearQueues();
        } catch (Exception e) {
        }

        this.state = 10;
        this.presenceSupported = true;
        Config.updateSessionFlag();
        this.app.updateProgress(20);
        // Key 11 must be cleared first, because while it is enabled sendRequest drops every
        // request except type 2, which would drop the login request.
        Config.setBool((short)11, false);
        this.sendRequest(RemoteRequest.ofFive(Config.getString((short)101), password, "", "", Config.getString((short)27)), this, 667, true);
    }

    /**
     * When not connected, this only performs a full disconnect. Otherwise it enables key 11, after
     * which sendRequest passes only type-2 requests, and saves settings. It then restores either
     * on the calling thread, ignoring the result, or on a worker thread behind a wait screen.
     */
    public final void startSession(boolean immediate) {
        if (!this.isConnected()) {
            this.disconnect(true);
        } else {
            if (!immediate) {
                this.app.showWaitScreen();
            }

            Config.setBool((short)11, true);
            Config.saveSettings();
            if (immediate) {
                this.restoreSession();
            } else {
                Thread worker;
                (worker = new Thread(this)).start();
            }

        }
    }

    /**
     * Worker-thread body for startSession; a true result means no 668 response will come, so the
     * wait screen is dismissed here.
     */
    public final void run() {
        if (this.restoreSession()) {
            this.app.onCancel(false);
        }

    }

    /**
     * Does nothing in state 0 or 40, so repeated calls are harmless. A full disconnect goes to
     * state 0 and also drops the local id and the session data; otherwise the state becomes 40 and
     * stored data is kept.
     */
    public final void disconnect(boolean full) {
        if (this.state == 0 || this.state == 40) {
            return;
        }

        this.state = full ? 0 : 40;
        this.syncClient.closeAll();
        this.syncClient.clearQueues();
        // Wakes worker threads after the queues are cleared so they can see the new state instead
        // of staying blocked.
        this.syncClient.wakeWorkers();
        this.pendingRequests.clear();
        this.partialItems.clear();
        if (full) {
            // Settings are saved only when a local id was actually stored, which avoids a needless
            // write.
            if (!Config.isEmpty(Config.getString((short)3))) {
                Config.setString((short)3, (String)null);
                Config.saveSettings();
            }

            this.clearSession();
        }

    }

    public final void clearSession() {
        this.clearUserName();
        EntryDirectory.flushStore();
        BacklightTask.resetStore();
        Config.setString((short)131, (String)null);
    }

    /**
     * Key 4 is set to an empty string but the field to null, so getUserName returns null until
     * markOnline or the LG login step sets it again.
     */
    private final void clearUserName() {
        Config.setString((short)4, "");
        this.userName = null;
    }

    /**
     * Only an empty string triggers the rebuild from key 109; null is returned unchanged.
     */
    public final String getUserName() {
        if (this.userName != null && this.userName.length() == 0) {
            this.userName = Config.buildPath(Config.getString((short)109), true);
        }

        return this.userName;
    }

    /**
     * Resumes an earlier session from the stored local id without the login handshake. It returns
     * false when no id is stored. Otherwise it restores the user name, opens and loads the contact
     * store, sets state 30 and backdates the timers so the first status and keep-alive go out
     * soon.
     */
    public final boolean markOnline() {
        String localId;
        if (!Config.isEmpty(localId = Config.getString((short)3))) {
            this.userName = Config.getString((short)4);
            if (this.userName == null) {
                this.userName = "";
            }

            if (Config.isEmpty(this.userName)) {
                this.userName = Config.buildPath(Config.getString((short)109), true);
            }

            if (EntryDirectory.backingStore == null) {
                // The contact store is created only once, with both size arguments taken from key
                // 16.
                EntryDirectory.backingStore = new RecordKeyValueStore("CNT", Config.getInt((short)16), Config.getInt((short)16), false);
                EntryDirectory.allocate();
            }

            EntryDirectory.loadAll();
            this.state = 30;
            int statusMode;
            // A nonzero key 105 switches to the shorter status intervals (key 30 = 1) used by
            // getKeepAliveInterval.
            if ((statusMode = Config.getInt((short)105)) != 0) {
                Config.setInt((short)30, 1);
            }

            // markSessionStart runs next, so the interval is the first-5-minutes value. With key
            // 30 at 0 that is 90000 ms, and backdating by 89990 ms makes a status due about 10 ms
            // later. With key 30 at 1 the interval is 30000 ms, so the 30000 backdate makes it due
            // on the next tick.
            if (statusMode == 0) {
                lastStatusTime = System.currentTimeMillis() - 89990L;
            } else {
                lastStatusTime = System.currentTimeMillis() - 30000L;
            }

            this.markSessionStart();
            // Backdates by 80% of the key 27 interval; checkKeepAlive fires at 90%. For example,
            // with 600 s the stamp is 480000 ms old and a keep-alive is due about 60 s later.
            lastKeepAliveTime = System.currentTimeMillis() - (long)Config.getInt((short)27) * 1000L * 8 / 10;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The fourth argument is passed on as mustSend and is never forced; filtering rules apply.
     */
    public final void sendRequest(final RemoteRequest request, final ScreenHost host, final int screenId, final boolean async) {
        this.sendRequest(request, host, screenId, async, false);
    }

    /**
     * Unless forceSend is set, two filters apply. While key 11 is enabled only type-2 requests
     * pass, and requests of type 17, 6 or 5 are dropped when one of the same type is already
     * queued. A sent request resets the keep-alive timestamp, since any traffic counts as
     * activity.
     */
    private final void sendRequest(RemoteRequest request, ScreenHost host, int screenId, boolean mustSend, boolean forceSend) {
        boolean send = true;
        if (!forceSend) {
            short type = request.type;
            if (Config.isEnabled((short)11) && type != 2) {
                send = false;
            } else if (type == 17 || type == 6 || type == 5) {
                // only one request of these types may be queued at a time
                send = !this.syncClient.hasPendingType(type);
            }
        }

        if (send) {
            ScreenState pending = new ScreenState(request, host, screenId, mustSend);
            this.syncClient.enqueueRequest(pending);
            this.touchKeepAliveTime();
        }

    }

    /**
     * Type-6 polls and types whose response is matched by first string are not tracked; other
     * requests are keyed by screen value so that a response whose title equals that value finds
     * them.
     */
    public final void trackRequest(ScreenState pending) {
        if (pending.screen.type != 6 && !RemoteRequest.usesFirstString(pending.screen.type)) {
            this.pendingRequests.put(pending.screen.value, pending);
        }

    }

    /**
     * Outside these modes the request is ignored and no poll is scheduled.
     */
    public final void markPollNeeded() {
        if (Config.isSubMode2() || Config.isSubMode1() || Config.isPendingSetup()) {
            this.pollNeeded = true;
        }
    }

    /**
     * Runs only while connected. Without key 128 and with no app request active it checks the
     * status timer; otherwise it checks the keep-alive timer. A poll is considered only when
     * neither check sent anything, so one tick sends at most two requests.
     */
    public final void onTimer() {
        if (!this.isConnected()) {
            return;
        }

        boolean sent = false;

        if (!Config.isEnabled((short)128) && !this.app.isRequestActive()) {
            sent = this.checkStatus();
        } else {
            sent = this.checkKeepAlive();
        }

        if (!sent) {
            this.checkPoll();
        }
    }

    /**
     * A poll is due when setup is pending and more than key 25 milliseconds have passed since the
     * last one (the first check is due at once, as lastPollTime starts at 0), or when pollNeeded
     * was set. The poll goes to the app's network host with screen id 666.
     */
    private final void checkPoll() {
        long elapsed = 0L;
        boolean due = false;
        if (Config.isPendingSetup() && (elapsed = System.currentTimeMillis() - lastPollTime) > (long)Config.getInt((short)25)) {
            due = true;
            lastPollTime = System.currentTimeMillis();
        }

        if (due || this.pollNeeded) {
            this.pollNeeded = false;
            this.sendRequest(RemoteRequest.ofType6(this.getLocalId()), this.app.network, 666, false);
        }
    }

    /**
     * Applies only online, after the keep-alive timer has been started. For example, with key 27 =
     * 300 s the threshold is 270000 ms. The request carries the interval in seconds, and an AK
     * response can change it through openPage and applyKeepAlive.
     */
    private final boolean checkKeepAlive() {
        if (this.state == 30 && lastKeepAliveTime != 0L) {
            long elapsed = System.currentTimeMillis() - lastKeepAliveTime;
            int keepAliveSeconds = Config.getInt((short)27);
            // send a keep-alive once 90% of the agreed interval has passed
            if (elapsed > keepAliveSeconds * 1000L * 9 / 10) {
                this.touchKeepAliveTime();
                this.sendRequest(RemoteRequest.ofType5(String.valueOf(keepAliveSeconds)), this, 0, false);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    private final void touchKeepAliveTime() {
        lastKeepAliveTime = System.currentTimeMillis();
    }

    /**
     * Accepts only values strictly between 300 and 604800 seconds: "600" is stored, while "300"
     * and "604800" are ignored. Text that does not parse falls back to the current key 27 value.
     */
    private final void applyKeepAlive(Object value) {
        if (value != null && value instanceof String) {
            int seconds = Config.parseIntOr((String)value, Config.getInt((short)27));
            if (seconds > 300 && seconds < 604800) {
                Config.setInt((short)27, seconds);
            }
        }
    }

    /**
     * Online, and once the status timer has started, sends an empty status through sendText when
     * longer than getKeepAliveInterval has passed since the last status. PG responses and empty
     * sendText calls reset that timer.
     */
    private final boolean checkStatus() {
        boolean sent = false;
        if (this.state == 30 && lastStatusTime != 0L) {
            long elapsed = System.currentTimeMillis() - lastStatusTime;
            getKeepAliveInterval();
            long delay = 0L;
            if (elapsed > (long)getKeepAliveInterval()) {
                this.sendText((String)null);
                sent = true;
            }

            return sent;
        } else {
            return false;
        }
    }

    private static final void touchStatusTime() {
        lastStatusTime = System.currentTimeMillis();
    }

    // the interval grows the longer the session has been running
    private static final int getKeepAliveInterval() {
        // With key 30 at 0 the steps are 90 s before 5 minutes, 180 s before 10 minutes and 600 s
        // after; otherwise 30 s, 60 s and 600 s. For example, 7 minutes into a session with key 30
        // at 1 gives 60000 ms.
        long sinceStart = System.currentTimeMillis() - sessionStartTime;
        if (Config.getInt((short)30) == 0) {
            if (sinceStart < 300000L) {
                return 90000;
            } else {
                return sinceStart < 600000L ? 180000 : 600000;
            }
        } else if (sinceStart < 300000L) {
            return 30000;
        } else {
            return sinceStart < 600000L ? 60000 : 600000;
        }
    }

    public final void markSessionStart() {
        sessionStartTime = System.currentTimeMillis();
    }

    /**
     * Accepts a TextMessage, a BinaryMessage or an already parsed ParsedDocument; any other object
     * fails the cast and is ignored by the catch. In sub mode 1 the payload is not parsed; a poll
     * is scheduled instead.
     */
    public final void onMessage(Object message) {
        ParsedDocument item = null;
        boolean deferred = false;

        try {
            if (message instanceof TextMessage) {
                TextMessage textMessage;
                String payloadText = (textMessage = (TextMessage)message).getPayloadText();
                if (Config.isSubMode1()) {
                    deferred = true;
                } else {
                    item = ParsedDocument.parseDocument(Config.toBytes(payloadText));
                }
            } else if (message instanceof BinaryMessage) {
                BinaryMessage binaryMessage;
                byte payloadData[];
                int length = (payloadData = (binaryMessage = (BinaryMessage)message).getPayloadData()).length;

                // drop trailing zero padding
                while (length > 0 && payloadData[length - 1] == 0) {
                    --length;
                }

                String payloadText = new String(binaryMessage.getPayloadData(), 0, length, Config.getEncoding());
                if (Config.isSubMode1()) {
                    deferred = true;
                } else {
                    item = ParsedDocument.parseDocument(Config.toBytes(payloadText));
                }
            } else {
                item = (ParsedDocument)message;
            }

            if (deferred) {
                this.markPollNeeded();
                return;
            }

            boolean advance = false;
            // A poll follows if the first item reports itself dirty or if any plain item is
            // accepted by dispatch.
            boolean pollAfter = item == null ? false : item.isDirty();

            // Walks the chain of items. A ready, protected item is a part, which assemblePart
            // replaces with the joined document or null. A part ends the walk unless an earlier
            // plain item has set advance; in that case the walk continues from the joined
            // document's next item.
            while (item != null) {
                ScreenState pending = (ScreenState)this.pendingRequests.get(item.getTitle());
                if (item.isReady() && item.isProtected()) {
                    item = this.assemblePart(item, pending);
                    this.dispatch(item, pending);
                } else {
                    if (this.dispatch(item, pending)) {
                        pollAfter = true;
                    }

                    advance = true;
                }

                if (advance && item != null) {
                    item = item.getNextItem();
                } else {
                    item = null;
                }
            }

            if (pollAfter) {
                this.markPollNeeded();
            }

        } catch (Exception e) {
        }
    }

    /**
     * Returns null when the part was filtered out, duplicated or is still waiting for others;
     * otherwise it returns the joined document. The list, page and group filters are tried in that
     * order, and a handled part is not stored.
     */
    private final ParsedDocument assemblePart(ParsedDocument part, ScreenState pending) {
        if (part == null) {
            return null;
        } else {
            ParsedDocument assembled = null;
            boolean handled;
            if (!(handled = this.filterListPart(part, pending))) {
                handled = this.filterPagePart(part, pending);
            }

            if (!handled) {
                handled = this.filterGroupPart(part, pending);
            }

            if (handled) {
                return null;
            } else {
                Vector parts;
                if ((parts = (Vector)this.partialItems.get(part.getTitle())) == null) {
                    parts = new Vector(6, 2);
                    this.partialItems.put(part.getTitle(), parts);
                }

                // A part whose default index is already stored is dropped, so resent parts are not
                // counted twice.
                int size = parts.size();

                ParsedDocument existing;
                for (int index = 0; index < size; ++index) {
                    try {
                        if ((existing = (ParsedDocument)parts.elementAt(index)) != null && existing.getDefaultIndex() == part.getDefaultIndex()) {
                            return null;
                        }
                    } catch (Exception e) {
                    }
                }

                parts.addElement(part);
                // getPosition is the expected total: with position 3 and parts 2, 0 and 1
                // arriving, the third part triggers the join. The entry is removed before joining,
                // so a failed join discards the collected parts.
                if (parts.size() == part.getPosition()) {
                    this.partialItems.remove(part.getTitle());

                    try {
                        assembled = this.joinParts(parts);
                    } catch (Exception e) {
                    }
                }

                return assembled;
            }
        }
    }

    /**
     * Orders the parts by default index and returns null if any slot stays empty. It then links
     * the rest to part 0, prepares it and returns it. An index at or beyond the part count throws,
     * and assemblePart catches that.
     */
    private final ParsedDocument joinParts(Vector parts) {
        int size;
        if ((size = parts.size()) == 0) {
            return null;
        } else {
            Vector ordered;
            (ordered = new Vector(size, 1)).setSize(size);

            int index;
            ParsedDocument part;
            for (index = 0; index < size; ++index) {
                part = (ParsedDocument)parts.elementAt(index);
                ordered.setElementAt(part, part.getDefaultIndex());
            }

            for (index = 0; index < size; ++index) {
                if (ordered.elementAt(index) == null) {
                    return null;
                }
            }

            part = (ParsedDocument)ordered.elementAt(0);

            for (index = 1; index < size; ++index) {
                part.linkTo((ParsedDocument)ordered.elementAt(index), false);
            }

            part.prepare();
            return part;
        }
    }

    /**
     * An ML part with no pending request is dropped. While online, only part 0 is prepared and
     * dispatched on its own, and the rest are dropped; when not online, ML parts go on to normal
     * collection.
     */
    private final boolean filterListPart(ParsedDocument part, ScreenState pending) {
        boolean handled = false;
        if ("ML".equals(part.getTypeCode())) {
            if (pending == null) {
                return true;
            }

            if (this.state == 30) {
                if (part.getDefaultIndex() == 0) {
                    part.prepare();
                    this.dispatch(part, pending);
                }

                handled = true;
            }
        }

        return handled;
    }

    /**
     * A BG part is kept only when a request is waiting for it.
     */
    private final boolean filterGroupPart(ParsedDocument part, ScreenState pending) {
        if ("BG".equals(part.getTypeCode()) && pending == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A PG part is kept only when a request is waiting for it.
     */
    private final boolean filterPagePart(ParsedDocument part, ScreenState pending) {
        if (!"PG".equals(part.getTypeCode())) {
            return false;
        } else {
            if (pending == null) {
                return true;
            }

            return false;
        }
    }

    /**
     * Returns whether the item is of a supported type, which onMessage treats as a reason to poll.
     */
    private final boolean dispatch(ParsedDocument item, ScreenState pending) {
        boolean accepted = false;

        try {
            if (item == null) {
                return false;
            }

            String key = item.getTitle();
            String source = item.getSummary();
            String type = item.getTypeCode();
            // Items whose summary is not this session's local id are ignored unless they answer a
            // pending type-1 request. A null summary with a non-null title or type throws, and the
            // catch returns false.
            if (key == null && source == null && type == null || (pending == null || pending.screen.type != 1) && !source.equals(this.getLocalId())) {
                return false;
            }

            // A response that is not of a supported type finishes its request, so the tracking
            // entry is removed.
            if (pending != null && !item.isSupportedType(true)) {
                this.pendingRequests.remove(key);
            }

            String payload;
            if ((payload = item.getFirstString()) == null) {
                payload = "";
            }

            // A first string starting with "6" marks an item for display, which bypasses the
            // handlers.
            if (payload.startsWith("6")) {
                this.forwardToDisplay(item);
            } else {
                accepted = item.isSupportedType(false);
                // An unsupported response to a pending request goes to the requester's latch with
                // the original screen id, so openPage-style hosts see it. Without a latch, or
                // without a pending request, the item is handled here by type.
                if (pending != null && !accepted) {
                    if (pending.latch != null) {
                        pending.latch.openPage(true, item, pending.screenId);
                    } else {
                        this.handleItem(item);
                    }
                } else {
                    this.handleItem(item);
                }
            }

            return accepted;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The type checks are independent, so only the handler for the matching type code runs.
     */
    private final void handleItem(ParsedDocument item) {
        String type;
        if ((type = item.getTypeCode()).equals("BG")) {
            this.blockListedIds(item, "UserID");
            this.blockListedIds(item, "GroupID");
        }

        // Presence notices are applied and then acknowledged with the item's title.
        if (type.equals("PN")) {
            this.applyPresence(item);
            this.sendRequest(RemoteRequest.ofOne(item.getTitle()), (ScreenHost)null, 0, false);
        }

        if (type.equals("NM")) {
            this.handleIncomingMessage(item);
        }

        if (type.equals("DI")) {
            this.forwardToDisplay(item);
        }

        if (type.equals("PR")) {
            this.handlePresenceRequest(item);
        }

        if (type.equals("PG")) {
            touchStatusTime();
            this.applyPresence(item);
        }

    }

    /**
     * Only online. An empty text counts as a status refresh and restarts the status timer; the
     * request uses screen id 669, whose response openPage turns into presence updates.
     */
    public final void sendText(String text) {
        if (this.state != 30) {
            return;
        }

        if (Config.isEmpty(text)) {
            touchStatusTime();
        }

        this.sendRequest(RemoteRequest.ofPairC(text, this.getUserName()), this, 669, false);
    }

    /**
     * Always acknowledges the request, then acts on policy key 9. Policy 0 allows only contacts in
     * the directory that are not blocked, policy 1 allows everyone and policy 2 hands the request
     * to BacklightTask. Any other value sends only the acknowledgement.
     */
    private final void handlePresenceRequest(ParsedDocument item) {
        this.sendRequest(RemoteRequest.ofOne(item.getTitle()), (ScreenHost)null, 0, false);
        String contactId = Config.toLowerNoScheme((String)item.getValue("UI"));
        int policy = Config.getInt((short)9);
        boolean allowed;
        if (policy == 0) {
            allowed = false;
            if (-1 != EntryDirectory.findIndex(contactId) && !EntryDirectory.isInBlock(contactId)) {
                allowed = true;
            }

            this.sendRequest(RemoteRequest.ofOneFlag(contactId, allowed), (ScreenHost)null, 0, false);
        } else if (policy == 1) {
            this.sendRequest(RemoteRequest.ofOneFlag(contactId, true), (ScreenHost)null, 0, false);
        } else if (policy == 2) {
            BacklightTask.processRequest(contactId, (String)null, (String)null, (short)2);
        }

    }

    /**
     * The PR value is a Vector of entries [contactId, attributes], each attribute a [name, value]
     * pair. OS gives the online flag, UA the availability and CT the note; CF holds a list in
     * which CT appears either as a name followed by its value or as a pair, and CC is skipped. Any
     * exception drops the rest of the update.
     */
    public final void applyPresence(ParsedDocument item) {
        try {
            boolean changed = false;
            Vector entries;
            if ((entries = (Vector)item.getValue("PR")) != null) {
                // Entries are walked backwards, so the entry at index 0 is applied last and is the
                // only one passed last = true.
                for (int index = entries.size() - 1; index >= 0; --index) {
                    Vector entry;
                    String contactId = Config.toLowerNoScheme((String)(entry = (Vector)entries.elementAt(index)).elementAt(0));
                    Vector attributes;
                    int attrIndex = (attributes = (Vector)entry.elementAt(1)).size() - 1;
                    String onlineValue = null;
                    String availability = null;
                    String note = null;

                    for (; attrIndex >= 0; --attrIndex) {
                        Vector attribute;
                        String name = (String)(attribute = (Vector)attributes.elementAt(attrIndex)).elementAt(0);
                        Object value = attribute.elementAt(1);
                        if (name.equals("OS")) {
                            onlineValue = (String)value;
                        } else if (name.equals("UA")) {
                            availability = (String)value;
                        } else if (!name.equals("CC")) {
                            if (name.equals("CT")) {
                                note = (String)value;
                            } else if (name.equals("CF")) {
                                try {
                                    if (value instanceof Vector) {
                                        Vector fields = (Vector)value;

                                        for (int fieldIndex = 0; fieldIndex < fields.size(); ++fieldIndex) {
                                            Object field;
                                            String fieldName;
                                            if ((field = fields.elementAt(fieldIndex)) instanceof String) {
                                                if ((fieldName = (String)field).equals("CT")) {
                                                    note = (String)fields.elementAt(fieldIndex + 1);
                                                    break;
                                                }
                                            } else if (field instanceof Vector && (fieldName = (String)((Vector)field).elementAt(0)).equals("CT")) {
                                                note = (String)((Vector)field).elementAt(1);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A malformed CF list stores the literal note "error" rather
                                    // than stopping the entry.
                                    note = "error";
                                }
                            }
                        }
                    }

                    if (this.applyPresenceEntry(contactId, onlineValue, availability, note, index == 0)) {
                        changed = true;
                    }
                }

                if (changed) {
                    this.contactsChanged = true;
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Unknown contacts are ignored. Returns true when the online flag or the availability changed:
     * for example, a UA of "AV" replacing a different stored value with no OS present also sets
     * the flag and returns true.
     */
    private final boolean applyPresenceEntry(String contactId, String onlineValue, String availability, String note, boolean last) {
        if (!EntryDirectory.hasEntry(contactId)) {
            return false;
        } else {
            String previousAvailability = EntryDirectory.typeOf(contactId);
            boolean wasFlagged = EntryDirectory.isFlagged(contactId);
            boolean hasOnline = !Config.isEmpty(onlineValue);
            boolean flagged = Config.isTrue(onlineValue);
            if (hasOnline && flagged != wasFlagged) {
                EntryDirectory.setFlagged(contactId, flagged);
            }

            if (Config.isEmpty(availability)) {
                availability = previousAvailability;
            } else if (!availability.equals(previousAvailability)) {
                EntryDirectory.setSource(contactId, availability);
                // Without an OS attribute, availability "AV" implies online; any other value keeps
                // the previous flag.
                if (!hasOnline) {
                    if (availability.equals("AV")) {
                        flagged = true;
                        EntryDirectory.setFlagged(contactId, true);
                    } else {
                        flagged = wasFlagged;
                    }
                }
            }

            if (!Config.isEmpty(note)) {
                EntryDirectory.setNote(contactId, note);
            }

            boolean notifyScreen = true;
            // A blocked name turning "AV" is announced through BacklightTask, unblocked and sent a
            // request, and the screen update is skipped for it.
            if (EntryDirectory.isBlockedName(contactId) && !availability.equals(previousAvailability) && availability.equals("AV")) {
                BacklightTask.processRequest(contactId, StringTable.getFormattedString(1065, new String[]{contactId}), "", (short)1);
                boolean blocked = false;
                EntryDirectory.updateBlock(contactId, blocked);
                notifyScreen = false;
                this.sendRequest(RemoteRequest.ofPairB(contactId, this.getUserName()), (ScreenHost)null, 0, false);
            }

            if (this.app.screen != null && notifyScreen) {
                this.app.screen.putContact(contactId, last);
            }

            if ((!hasOnline || wasFlagged == flagged) && availability.equals(previousAvailability)) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Takes the sender from UI, else SE, else from an SN pair [name, id], and passes the text, cut
     * to 310 characters, to BacklightTask. The message is acknowledged with its title and MI id
     * only when BacklightTask accepts it.
     */
    private final void handleIncomingMessage(ParsedDocument item) {
        String senderName = null;
        String sender;
        if (Config.isEmpty(sender = (String)item.getValue("UI"))) {
            sender = (String)item.getValue("SE");
        }

        if (sender == null) {
            try {
                Vector senderInfo;
                senderName = (String)(senderInfo = (Vector)item.getValue("SN")).elementAt(0);
                sender = (String)senderInfo.elementAt(1);
            } catch (Exception e) {
            }
        }

        String text;
        if (!BacklightTask.processRequest(Config.toLowerNoScheme(sender), Config.truncate(text = (String)item.getValue("MC"), 310), senderName, (short)0)) {
            return;
        }

        String messageId = (String)item.getValue("MI");
        this.sendRequest(RemoteRequest.ofPairD(item.getTitle(), messageId), this, 0, false);
    }

    /**
     * If a pending type-2 request matches the item's title, the app's wait is cancelled instead of
     * the item being shown.
     */
    private final void forwardToDisplay(ParsedDocument item) {
        boolean show = true;
        ScreenState pending;
        if ((pending = (ScreenState)this.pendingRequests.get(item.getTitle())) != null && pending.screen.type == 2) {
            show = false;
        }

        if (show) {
            this.app.onFailure(item);
        } else {
            this.app.onCancel(false);
        }

    }

    /**
     * GroupID reads the BG field and any other list name reads BL; each listed id is lowercased,
     * stripped of its scheme and added to the block list.
     */
    private final void blockListedIds(ParsedDocument item, String listName) {
        String field;
        if (listName.equals("GroupID")) {
            field = "BG";
        } else {
            field = "BL";
        }

        try {
            Vector ids;
            if ((ids = (Vector)item.getValue(field)) != null) {
                for (int index = 0; index < ids.size(); ++index) {
                    EntryDirectory.addToBlock(Config.toLowerNoScheme((String)ids.elementAt(index)), true);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * Response callback for the session's own requests, chosen by screen id. For 667, each login
     * stage either queues the next request with 667 and stops, or renames type so that the next
     * block runs in this same call. For example, when key 110 is enabled an RL success falls
     * straight into the QS block.
     */
    public final void openPage(boolean success, ParsedDocument item, int screenId) {
        try {
            if (screenId == 667) {
                // login handshake: RL -> QS -> PC -> LG -> ML
                if (success) {
                    String type = item.getTypeCode();
                    // An ST item without a success code is treated as a failed RL, so it
                    // disconnects and shows the login error.
                    if (type.equals("ST") && !Config.isSuccessCode(item.getFirstString())) {
                        type = "RL";
                    }

                    if (type.equals("RL")) {
                        String code;
                        if (!Config.isSuccessCode(code = item.getFirstString())) {
                            this.disconnect(true);
                            String errorMessage;
                            if ((errorMessage = this.getErrorMessage(code, (short)1)) != null) {
                                this.app.showError(errorMessage, (String)null);
                            }
                        } else {
                            String source;
                            if ((source = item.getSummary()) != null) {
                                // The response summary becomes the local id, which dispatch then
                                // requires on incoming items.
                                Config.setString((short)3, source);
                                this.state = 20;
                                int configuredMode;
                                // Key 105 values 1 and 2 select the shorter status intervals.
                                if ((configuredMode = Config.getInt((short)105)) == 1 || configuredMode == 2) {
                                    Config.setInt((short)30, 1);
                                }

                                this.applyKeepAlive(item.getValue("KA"));
                                this.touchKeepAliveTime();
                                this.app.updateProgress(40);
                                if (Config.isEnabled((short)110)) {
                                    type = "QS";
                                } else {
                                    this.sendRequest(RemoteRequest.ofType7(), this, 667, true);
                                }
                            } else {
                                this.state = 0;
                            }
                        }
                    }

                    int statusMode = Config.getInt((short)105);
                    if (type.equals("QS")) {
                        int routeMode = Config.getInt((short)120);
                        // The type-8 request is needed only when key 30 is 1 and a non-default
                        // route mode is set, or in sub mode 1 or 2 with status mode 1; otherwise
                        // the flow continues to PC.
                        if (Config.getInt((short)30) == 1 && routeMode != 0 || (Config.isSubMode2() || Config.isSubMode1()) && statusMode == 1) {
                            this.sendRequest(RemoteRequest.ofType8(), this, 667, true);
                        } else {
                            type = "PC";
                        }
                    }

                    if (type.equals("PC")) {
                        // TA and TP values may arrive as top-level fields or as [name, value]
                        // pairs inside the CA list; non-empty values are stored in keys 5 and 6.
                        if (statusMode == 1 && !Config.isPendingSetup()) {
                            if (!Config.isEmpty((String)item.getValue("TA"))) {
                                Config.setString((short)5, (String)item.getValue("TA"));
                            }

                            if (!Config.isEmpty((String)item.getValue("TP"))) {
                                Config.setString((short)6, (String)item.getValue("TP"));
                            }

                            Object capabilities;
                            if ((capabilities = item.getValue("CA")) instanceof Vector) {
                                Vector capabilityList = (Vector)capabilities;

                                for (int index = 0; index < capabilityList.size(); ++index) {
                                    Object entry;
                                    Vector pair;
                                    if ((entry = capabilityList.elementAt(index)) instanceof Vector && (pair = (Vector)entry).size() == 2 && pair.elementAt(0) instanceof String) {
                                        String name;
                                        if ((name = (String)pair.elementAt(0)).equals("TA")) {
                                            if (pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                                Config.setString((short)5, (String)pair.elementAt(1));
                                            }
                                        } else if (name.equals("TP") && pair.elementAt(1) instanceof String && ((String)pair.elementAt(1)).length() > 0) {
                                            Config.setString((short)6, (String)pair.elementAt(1));
                                        }
                                    }
                                }
                            }
                        }

                        // The name and contact store are reset before the contact list arrives in
                        // the ML step.
                        this.clearUserName();
                        EntryDirectory.flushStore();
                        EntryDirectory.allocate();
                        this.app.updateProgress(60);
                        if (!Config.isEmpty(Config.getString((short)109))) {
                            type = "LG";
                        } else {
                            this.sendRequest(RemoteRequest.ofType4(), this, 667, true);
                        }
                    }

                    if (type.equals("LG")) {
                        // Without a key 109 setting, the name comes from DC, else CL (a string or
                        // a list's first element), else "vip"; the scheme is stripped before it is
                        // stored and sent.
                        if (Config.isEmpty(Config.getString((short)109))) {
                            this.userName = (String)item.getValue("DC");
                            if (this.userName == null) {
                                Object clientList;
                                if ((clientList = item.getValue("CL")) != null) {
                                    if (clientList instanceof String) {
                                        this.userName = (String)clientList;
                                    } else if (clientList instanceof Vector) {
                                        this.userName = (String)((Vector)clientList).elementAt(0);
                                    }
                                }

                                if (this.userName == null) {
                                    this.userName = new String("vip");
                                }
                            }
                        } else {
                            this.userName = Config.buildPath(Config.getString((short)109), true);
                        }

                        this.userName = Config.stripScheme(this.userName);
                        this.app.updateProgress(80);
                        Config.setString((short)4, this.userName);
                        this.sendRequest(RemoteRequest.ofFour("", this.getUserName(), "", ""), this, 667, true);
                    }

                    if (type.equals("ML")) {
                        if (Config.isSuccessCode(item.getFirstString())) {
                            try {
                                Vector names;
                                // UN is walked from the end. Each entry is either a plain id or a
                                // [title, id] pair, and "wv:" titles lose scheme and domain; only
                                // new, non-empty ids claim a directory slot.
                                for (int index = (names = (Vector)item.getValue("UN")).size(); index != 0; --index) {
                                    Object entry;
                                    String title;
                                    String id;
                                    if ((entry = names.elementAt(index - 1)) instanceof String) {
                                        id = title = (String)entry;
                                    } else {
                                        title = (String)((Vector)entry).elementAt(0);
                                        id = (String)((Vector)entry).elementAt(1);
                                    }

                                    String contactId = Config.toLowerNoScheme(id);
                                    if (title != null && title.startsWith("wv:")) {
                                        title = Config.stripScheme(title);
                                        title = Config.stripDomain(title);
                                    }

                                    if (!contactId.equals("") && !EntryDirectory.hasEntry(contactId)) {
                                        EntryDirectory.claimSlot(contactId);
                                        EntryDirectory.setTitle(contactId, title);
                                    }
                                }
                            } catch (Exception e) {
                                // When UN is a single string the Vector cast fails and lands here,
                                // and that id is added with itself as title.
                                Object entry;
                                if ((entry = item.getValue("UN")) != null && entry instanceof String) {
                                    String contactId;
                                    if (!(contactId = Config.toLowerNoScheme((String)entry)).equals("") && !EntryDirectory.hasEntry(contactId)) {
                                        EntryDirectory.claimSlot(contactId);
                                        EntryDirectory.setTitle(contactId, contactId);
                                    }
                                }
                            }
                        }

                        // Unless key 111 is enabled, presence is published with screen id 670; a
                        // failure there resends it with all flags false.
                        if (!Config.isEnabled((short)111)) {
                            this.sendRequest(RemoteRequest.ofFourFlags("", "AV", "", "", true, true, true), this, 670, false);
                        }

                        Config.setInt((short)7, 0);
                        this.contactsChanged = true;
                        this.resetState();
                        this.app.showConfirm();
                        // State 30 is set before sendText, which sends nothing in any other state.
                        this.state = 30;
                        this.sendText((String)null);
                        this.sendRequest(RemoteRequest.ofType19(), (ScreenHost)null, 0, false);
                        this.syncClient.startWorkers();
                    }
                } else {
                    // A failed or missing response at any login stage ends the session fully.
                    this.disconnect(true);
                    this.app.showError(StringTable.getString(17), (String)null);
                }
            } else if (screenId == 669) {
                if (success) {
                    String code = item.getFirstString();
                    if (Config.isSuccessCode(code)) {
                        this.applyPresence(item);
                    } else if (this.presenceSupported) {
                        this.presenceSupported = false;
                    }
                } else if (Config.isEnabled((short)128)) {
                    App.showAlert(StringTable.getString(19), AlertType.ERROR, (Displayable)null);
                }
            } else if (screenId == 670) {
                if (success) {
                    String code = item.getFirstString();
                    if (!Config.isSuccessCode(code)) {
                        if (this.presenceSupported) {
                            this.presenceSupported = false;
                        }

                        this.sendRequest(RemoteRequest.ofFourFlags("", "AV", "", "", false, false, false), (ScreenHost)null, 0, false);
                    }
                }
            } else if (screenId == 668) {
                // The restore response only dismisses the wait screen started by startSession.
                this.app.onCancel(false);
            } else if (success && item != null && item.getTypeCode().equals("AK")) {
                this.applyKeepAlive(item.getValue("KA"));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Text that does not parse becomes -1, which yields null.
     */
    public final String getErrorMessage(String code, short context) {
        return this.getErrorMessage(Config.parseIntOr(code, -1), (String)null, context);
    }

    public final String getErrorMessage(String code, String detail, short context) {
        if (Config.isEmpty(code)) {
            return null;
        } else {
            return this.getErrorMessage(Config.parseIntOr(code, -1), detail, context);
        }
    }

    public final String getErrorMessage(int code, short context) {
        return this.getErrorMessage(code, (String)null, context);
    }

    /**
     * Returns null for negative codes and for codes not listed. Context 1 (login failures) maps
     * 531, 409 and 402 to one message, and context 2 has its own texts for 403 and 531; other
     * codes use the shared table, formatted with the code and detail, which may be null.
     */
    public final String getErrorMessage(int code, String detail, short context) {
        if (code < 0) {
            return null;
        } else {
            String message = null;
            if (context == 1) {
                if (code == 531 || code == 409) {
                    message = StringTable.getString(1013);
                } else if (code == 402) {
                    message = StringTable.getString(1013);
                }
            } else if (context == 2) {
                if (code == 403) {
                    message = StringTable.getString(1011);
                } else if (code == 531) {
                    message = StringTable.getString(1012);
                }
            }

            if (message == null) {
                switch (code) {
                    case 400:
                    case 402:
                    case 404:
                    case 408:
                    case 410:
                    case 420:
                    case 422:
                    case 423:
                    case 424:
                    case 425:
                    case 426:
                    case 432:
                    case 500:
                    case 505:
                    case 516:
                    case 540:
                        message = StringTable.getFormattedString(19, new String[]{String.valueOf(code), detail});
                        break;
                    case 401:
                    case 403:
                    case 405:
                    case 415:
                    case 501:
                    case 503:
                    case 504:
                    case 506:
                    case 507:
                    case 521:
                    case 522:
                    case 902:
                    case 903:
                        message = StringTable.getFormattedString(1053, new String[]{String.valueOf(code), detail});
                        break;
                    case 431:
                    case 808:
                    case 809:
                    case 810:
                        message = StringTable.getFormattedString(114, new String[]{String.valueOf(code), detail});
                        break;
                    case 533:
                        message = StringTable.getFormattedString(1056, new String[]{String.valueOf(code), detail});
                        break;
                    case 535:
                        message = StringTable.getFormattedString(115, new String[]{String.valueOf(code), detail});
                        break;
                    case 537:
                        message = StringTable.getFormattedString(116, new String[]{String.valueOf(code), detail});
                        break;
                    case 600:
                    case 604:
                        message = StringTable.getFormattedString(117, new String[]{String.valueOf(code), detail});
                        break;
                    case 601:
                        message = StringTable.getFormattedString(1054, new String[]{String.valueOf(code), detail});
                        break;
                    case 800:
                        message = StringTable.getFormattedString(118, new String[]{String.valueOf(code), detail});
                        break;
                    case 801:
                        message = StringTable.getFormattedString(119, new String[]{String.valueOf(code), detail});
                        break;
                    case 802:
                    case 803:
                    case 804:
                    case 805:
                    case 816:
                        message = StringTable.getFormattedString(1053, new String[]{String.valueOf(code), detail});
                        break;
                    case 811:
                        message = StringTable.getFormattedString(1055, new String[]{String.valueOf(code), detail});
                        break;
                    case 814:
                    case 815:
                        message = StringTable.getFormattedString(120, new String[]{String.valueOf(code), detail});
                        break;
                    case 817:
                    case 823:
                        message = StringTable.getFormattedString(121, new String[]{String.valueOf(code), detail});
                }
            }

            return message;
        }
    }

    /**
     * The session never shows a screen of its own, so these ScreenHost members return nothing and
     * ignore their input.
     */
    public final boolean isCommandEnabled(Command command) {
        return false;
    }

    public final void dismiss() {
    }

    public final void handleResult(String value, int externalId, int groupId, boolean confirmed) {
    }

    public final Displayable getDisplay() {
        return null;
    }
}
