/*
 * Runs a messaging session over an SMS transport: it logs in, keeps the session alive, and routes
 * server replies to the right handlers. beginLogin starts a handshake in which each reply comes
 * back to handleResult with code 667 and either queues the next request or moves on to the next
 * stage at once, until the contact list is loaded and state reaches 30. Outgoing requests go
 * through send into the outbox queue. Incoming SMS payloads enter onMessage, which parses them,
 * joins multi-part fragments, matches each reply to the pending request with the same title and
 * dispatches it. poll, called from outside, sends keep-alives, resends and polls using static
 * timers that all instances share.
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

public class SessionHandler
implements WvView,
Runnable {

    /**
     * Session state: 0 idle, 10 login sent, 20 login accepted with the handshake still running, 30
     * ready, 40 logged out with the token kept. isActive treats both 20 and 30 as active.
     */
    private int state = 0;
    private SmsTransport outbox;
    private OZCommunicator screen;
    /**
     * Requests waiting for a reply, keyed by the request's session id. onMessage and
     * handleDisplayInfo look them up by the title of the incoming document.
     */
    private Hashtable pending;
    public Hashtable registry = new Hashtable<>();
    /**
     * Fragments of multi-part messages, keyed by document title, held here until every part has
     * arrived.
     */
    private Hashtable partials;
    private ParsedDocument currentMessage;
    /**
     * Null after clearUserName. An empty string makes getUserLevel rebuild the value from config
     * key 109 on its next call.
     */
    private String userLevel;
    /**
     * Set after the handshake's ML stage, and whenever updateContacts sees a flag or kind change.
     */
    public boolean listsLoaded = false;
    /**
     * Set by markPollNeeded and cleared by sendPoll once a poll request has been queued.
     */
    private boolean pollNeeded = false;
    /**
     * These timers are static, so every instance shares one keep-alive, resend and poll schedule.
     */
    private static long lastPollTime = 0L;
    private static long lastActivity;
    private static long sessionStart;
    private static long lastSendTime = 0L;
    /**
     * Reset to true by beginLogin. The first failure code on a 669 or 670 reply clears it.
     */
    private boolean retryAllowed = true;
    public static long loginStartTime = 0L;

    /**
     * Returns true until a 669 or 670 reply carries a failure code after the last beginLogin.
     */
    public boolean getRetryAllowed() {
        return this.retryAllowed;
    }

    public SessionHandler(OZCommunicator screen, SmsTransport outbox) {
        this.screen = screen;
        this.outbox = outbox;
        this.pending = new Hashtable<>();
        // A small starting table, since only a few multi-part messages are usually being joined at
        // once.
        this.partials = new Hashtable<>(5);
    }

    /**
     * Key 3 holds the session token. A successful login writes it, and logout(true) clears it.
     * dispatch compares each document's summary against this value.
     */
    public String getSessionToken() {
        return Config.readString((short)3);
    }

    public boolean isConnecting() {
        return this.state == 10;
    }

    public boolean isActive() {
        return this.state == 20 || this.state == 30;
    }

    public boolean isReady() {
        return this.state == 30;
    }

    public boolean isIdle() {
        return this.state == 0;
    }

    /**
     * Saves the config and the entry store. Any Throwable is swallowed, so a storage failure
     * cannot stop the ML stage of the handshake.
     */
    public void resetStores() {
        try {
            Config.save();
            EntryStore.saveStore();
        } catch (Throwable throwable) {}
    }

    /**
     * Returns true when the request went out directly as an SMS; in that case the session is also
     * logged out here. Otherwise it clears the transport and the pending and fragment tables, then
     * queues the request with code 668, and the reply leads handleResult to stop the session.
     */
    private boolean tryAutoLogin() {
        boolean autoLogin = Config.readFlag((short)112);
        boolean direct = Config.canUseDirect();
        ServerRequest request = ServerRequest.ofBoolean(autoLogin && direct);
        int mode = Config.readInt((short)120);
        if (direct && mode == 0) {
            try {
                this.outbox.sendSms(request.encode((short)mode));
            }
            catch (Exception exception) {
                this.screen.showError(Strings.get(17), null);
            }
            // Runs even when sending the SMS failed, so the session always ends on this path.
            this.logout(true);
            return true;
        }
        // Closing and clearing first leaves this request as the only one in the queue.
        this.outbox.closeAll();
        this.outbox.clearQueues();
        this.pending.clear();
        this.partials.clear();
        this.send(request, this, 668, true);
        return false;
    }

    /**
     * Starts the login handshake. The password goes out in a five-string request with code 667,
     * and the reply comes back to handleResult.
     */
    public void beginLogin(String password) {
        try {
            loginStartTime = new Date().getTime();
            SmsTransport.closing = false;
            this.clearSession();
            this.outbox.clearQueues();
        }
        catch (Exception exception) {
            // ignored, login continues
        }
        // Cleanup errors above are ignored. The state still moves to 10, so isConnecting reports
        // true from here on.
        this.state = 10;
        this.retryAllowed = true;
        Config.updateSoundState();
        this.screen.updateProgress(20);
        // Clears flag 11 before sending. While that flag is set, sendChecked drops every request
        // whose type is not 2, and the login request would be dropped.
        Config.writeFlag((short)11, false);
        this.send(ServerRequest.ofFiveStrings(Config.readString((short)101), password, "", "", Config.readString((short)27)), this, 667, true);
    }

    /**
     * An inactive session is simply logged out in full. Otherwise flag 11 is set and saved, so
     * sendChecked accepts only type-2 requests from here on. Then tryAutoLogin runs, either on the
     * caller's thread or on a new thread through run, with a dialog shown first in the second
     * case.
     */
    public void reconnect(boolean blocking) {
        if (!this.isActive()) {
            this.logout(true);
            return;
        }
        if (!blocking) {
            this.screen.showDialog();
        }
        Config.writeFlag((short)11, true);
        Config.save();
        if (blocking) {
            this.tryAutoLogin();
        } else {
            new Thread(this).start();
        }
    }

    /**
     * Thread body for a non-blocking reconnect. When the request was queued instead of sent
     * directly, the 668 reply stops the session.
     */
    public void run() {
        if (this.tryAutoLogin()) {
            this.screen.stopSession(false);
        }
    }

    /**
     * Does nothing when the session is idle or already logged out. With clear true the state
     * returns to 0 and the token and session data are erased. With clear false the state becomes
     * 40 and the token is kept. In both cases the transport is closed and the queues and tables
     * are emptied.
     */
    public void logout(boolean clear) {
        if (this.state == 0 || this.state == 40) {
            return;
        }
        this.state = clear ? 0 : 40;
        this.outbox.closeAll();
        this.outbox.clearQueues();
        this.outbox.wakeWorkers();
        this.pending.clear();
        this.partials.clear();
        if (clear) {
            // Writes and saves only when a token is actually stored.
            if (!Config.isEmpty(Config.readString((short)3))) {
                Config.writeString((short)3, null);
                Config.save();
            }
            this.clearSession();
        }
    }

    /**
     * Removes the user name, the entries, the open chats and the value under key 131. The token
     * under key 3 is left alone.
     */
    public void clearSession() {
        this.clearUserName();
        EntryStore.resetStore();
        MessageNotifier.clearChats();
        Config.writeString((short)131, null);
    }

    private void clearUserName() {
        Config.writeString((short)4, "");
        this.userLevel = null;
    }

    /**
     * Returns null when clearUserName ran and no stage has set the value since.
     */
    public String getUserLevel() {
        if (this.userLevel != null && this.userLevel.length() == 0) {
            this.userLevel = Config.buildPath(Config.readString((short)109), true);
        }
        return this.userLevel;
    }

    /**
     * Restores a saved session without a handshake and returns false when no token is stored. It
     * loads the entry store, creating it first if needed, and moves straight to state 30.
     */
    public boolean activateSession() {
        if (Config.isEmpty(Config.readString((short)3))) {
            return false;
        }
        this.userLevel = Config.readString((short)4);
        if (this.userLevel == null) {
            this.userLevel = "";
        }
        if (Config.isEmpty(this.userLevel)) {
            this.userLevel = Config.buildPath(Config.readString((short)109), true);
        }
        if (EntryStore.store == null) {
            // The page and size arguments both come from config key 16.
            EntryStore.store = new RecordStoreList("CNT", Config.readInt((short)16), Config.readInt((short)16), false);
            EntryStore.allocate();
        }
        EntryStore.loadStore();
        this.state = 30;
        // Any protocol other than 0 writes 1 to key 30, which selects the shorter backoff tiers in
        // computeBackoff.
        int protocol = Config.readInt((short)105);
        if (protocol != 0) {
            Config.writeInt((short)30, 1);
        }
        // Backdates the last send. With key 30 still 0, the first backoff is 90 000 ms, so the
        // first resend falls due about 10 ms later. With key 30 at 1, the backoff is 30 000 ms and
        // the 30 000 ms backdate makes the resend due on the next poll.
        if (protocol == 0) {
            lastSendTime = System.currentTimeMillis() - 89990L;
        } else {
            lastSendTime = System.currentTimeMillis() - 30000L;
        }
        // Resets the session start so computeBackoff begins in its shortest tier.
        this.markSessionStart();
        // Backdates the last activity by 80% of the interval in seconds, so the first keep-alive
        // falls due after 10% of the interval.
        lastActivity = System.currentTimeMillis() - (long)Config.readInt((short)27) * 1000L * 8 / 10;
        return true;
    }

    /**
     * Every caller in this class sends through here, so the type filter in sendChecked always
     * applies.
     */
    public void send(ServerRequest request, WvView callback, int code, boolean priority) {
        this.sendChecked(request, callback, code, priority, false);
    }

    /**
     * When force is false, the request type decides whether it is queued. A rejected request is
     * dropped silently, and its callback never runs.
     */
    private void sendChecked(ServerRequest request, WvView callback, int code, boolean priority, boolean force) {
        boolean accepted = true;
        if (!force) {
            short type = request.getType();
            // Flag 11 is set by reconnect and cleared by beginLogin. While it is set, only type-2
            // requests get through.
            if (Config.readFlag((short)11) && type != 2) {
                accepted = false;
            } else if (type == 17 || type == 6 || type == 5) {
                // only one request of these types may be queued at a time
                accepted = !this.outbox.hasPendingType(type);
            }
        }
        if (accepted) {
            PendingRequest pendingRequest = new PendingRequest(request, callback, code, priority);
            this.outbox.enqueue(pendingRequest);
            // Queuing counts as activity and pushes the next keep-alive back.
            this.markActivity();
        }
    }

    /**
     * Type 6 and session-type requests are not tracked, so their replies reach dispatch with no
     * pending request. A request with a repeated session id replaces the earlier entry.
     */
    public void trackPending(PendingRequest pendingRequest) {
        if (pendingRequest.request.getType() != 6 && !ServerRequest.isSessionType(pendingRequest.request.getType())) {
            this.pending.put(pendingRequest.request.getSessionId(), pendingRequest);
        }
    }

    public Hashtable getPending() {
        return this.pending;
    }

    /**
     * Only the fallback route, the alternate route and route two ask for a poll. On any other
     * route this does nothing.
     */
    public void markPollNeeded() {
        if (Config.needsFallback() || Config.isAltRoute() || Config.isRouteTwo()) {
            this.pollNeeded = true;
        }
    }

    public void poll() {
        if (!this.isActive()) {
            return;
        }
        // When flag 128 is clear and the screen is idle, the resend timer is checked. Otherwise
        // the keep-alive timer is checked. A poll is tried only when neither sent anything.
        boolean sent = !Config.readFlag((short)128) && !this.screen.isBusy() ? this.checkResend() : this.checkKeepAlive();
        if (!sent) {
            this.sendPoll();
        }
    }

    /**
     * On route two, a poll falls due once more milliseconds than the value of key 25 have passed
     * since the last one. A poll also goes out when pollNeeded is set. The reply goes to the
     * screen's transport with code 666.
     */
    private void sendPoll() {
        boolean due = false;
        // lastPollTime is updated only on route two, when the interval has passed.
        if (Config.isRouteTwo() && System.currentTimeMillis() - lastPollTime > (long)Config.readInt((short)25)) {
            due = true;
            lastPollTime = System.currentTimeMillis();
        }
        if (due || this.pollNeeded) {
            this.pollNeeded = false;
            this.send(ServerRequest.ofNameLookup(this.getSessionToken()), this.screen.transport, 666, false);
        }
    }

    /**
     * Returns true when a keep-alive was queued, so poll skips its own poll request.
     */
    private boolean checkKeepAlive() {
        if (this.state == 30 && lastActivity != 0L) {
            long elapsed = System.currentTimeMillis() - lastActivity;
            int interval = Config.readInt((short)27);
            // Keep-alive fires at 90% of the interval in seconds, so an interval of 600 sends
            // after 540 000 ms of silence. The product is computed in long arithmetic.
            if (elapsed > (long)interval * 1000L * 9L / 10L) {
                this.markActivity();
                // Code 0 falls through to the last branch of handleResult, where an AK reply may
                // change the interval.
                this.send(ServerRequest.ofFetchAll(String.valueOf(interval)), this, 0, false);
                return true;
            }
        }
        return false;
    }

    private void markActivity() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Stores a new keep-alive interval only when it is a string that parses to a value from 301 to
     * 604 799. For example, "900" is stored and "120" is ignored. A string that fails to parse
     * yields the current value, which is written back unchanged if it is in range.
     */
    private void applyIntervalSetting(Object value) {
        int interval;
        if (value != null && value instanceof String && (interval = Config.parseIntOr((String)value, Config.readInt((short)27))) > 300 && interval < 604800) {
            Config.writeInt((short)27, interval);
        }
    }

    /**
     * Only in state 30, and only once lastSendTime has been set, does a resend happen when the
     * time since the last send exceeds the current backoff. sendText(null) then marks the send
     * time, which restarts the wait.
     */
    private boolean checkResend() {
        boolean sent = false;
        if (this.state == 30 && lastSendTime != 0L) {
            long elapsed = System.currentTimeMillis() - lastSendTime;
            long backoff = SessionHandler.computeBackoff();
            if (elapsed > SessionHandler.computeBackoff()) {
                this.sendText((String)null);
                sent = true;
            }
        }
        return sent;
    }

    private static void markSend() {
        lastSendTime = System.currentTimeMillis();
    }

    /**
     * The wait grows with the session's age. Example: with key 30 at 0, 7 minutes after
     * markSessionStart the elapsed time is 420 000 ms, which falls in the second tier, so 180 000
     * is returned. With key 30 at 1 the tiers are 30 000 and 60 000 ms. After 10 minutes both
     * modes return 600 000.
     */
    private static int computeBackoff() {
        long elapsed = System.currentTimeMillis() - sessionStart;
        if (Config.readInt((short)30) == 0) {
            if (elapsed < 300000L) {
                return 90000;
            }
            if (elapsed < 600000L) {
                return 180000;
            }
            return 600000;
        }
        if (elapsed < 300000L) {
            return 30000;
        }
        if (elapsed < 600000L) {
            return 60000;
        }
        return 600000;
    }

    public void markSessionStart() {
        sessionStart = System.currentTimeMillis();
    }

    /**
     * Accepts a text SMS, a binary SMS, or a document that was already parsed; any other object
     * fails the cast and is ignored. On the alternate route the payload is not parsed, and only a
     * poll is requested. Any exception drops the message.
     */
    public void onMessage(Object object) {
        ParsedDocument document = null;
        boolean altRoute = false;
        try {
            if (object instanceof TextMessage) {
                String payloadText = ((TextMessage)object).getPayloadText();
                if (Config.isAltRoute()) {
                    altRoute = true;
                } else {
                    byte[] data = Config.toBytes(payloadText);
                    document = ParsedDocument.parseDocument(data);
                }
            } else if (object instanceof BinaryMessage) {
                int length;
                BinaryMessage binaryMessage = (BinaryMessage)object;
                byte[] payloadData = binaryMessage.getPayloadData();
                // strip trailing zero padding
                for (length = payloadData.length; length > 0 && payloadData[length - 1] == 0; --length) {
                }
                // Reads the payload again and decodes only the first length bytes in the
                // configured encoding.
                String text = new String(binaryMessage.getPayloadData(), 0, length, Config.getEncoding());
                if (Config.isAltRoute()) {
                    altRoute = true;
                } else {
                    byte[] data = Config.toBytes(text);
                    document = ParsedDocument.parseDocument(data);
                }
            } else {
                document = (ParsedDocument)object;
            }
            if (!altRoute) {
                boolean advance = false;
                // A dirty document, or any dispatch that returns true, makes a poll follow once
                // the loop ends.
                boolean needsPoll = document == null ? false : document.isDirty();
                // The loop follows getNextItem only after some item has taken the else branch,
                // because advance never goes back to false. If the first item is ready and
                // protected, it is processed and the loop ends.
                while (document != null) {
                    // The pending entry is only read here. dispatch removes it when the reply type
                    // is not supported.
                    PendingRequest pendingRequest = (PendingRequest)this.pending.get(document.getTitle());
                    if (document.isReady() && document.isProtected()) {
                        // processMessage returns null for a fragment that was consumed or is still
                        // waiting. It returns the joined document once the final part has arrived.
                        document = this.processMessage(document, pendingRequest);
                        this.dispatch(document, pendingRequest);
                    } else {
                        if (this.dispatch(document, pendingRequest)) {
                            needsPoll = true;
                        }
                        advance = true;
                    }
                    if (advance && document != null) {
                        document = document.getNextItem();
                        continue;
                    }
                    document = null;
                }
                if (needsPoll) {
                    this.markPollNeeded();
                }
                return;
            }
            this.markPollNeeded();
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * ML, PG and BG handlers run first, and a document one of them handles is consumed. Otherwise
     * the document is stored as a fragment under its title. A fragment whose index has already
     * been stored is dropped. When the count of stored fragments reaches getPosition, the
     * fragments are joined. Example: getPosition is 3 and indexes 2, 0 and 1 arrive; the third
     * arrival joins them.
     */
    private ParsedDocument processMessage(ParsedDocument document, PendingRequest pendingRequest) {
        if (document == null) {
            return null;
        }
        ParsedDocument assembled = null;
        boolean handled = this.handleMlResponse(document, pendingRequest);
        if (!handled) {
            handled = this.handlePgResponse(document, pendingRequest);
        }
        if (!handled) {
            handled = this.handleBgResponse(document, pendingRequest);
        }
        if (handled) {
            return null;
        }
        // collect the fragments of a multi-part message until all have arrived
        Vector vector = (Vector)this.partials.get(document.getTitle());
        if (vector == null) {
            vector = new Vector<>(6, 2);
            this.partials.put(document.getTitle(), vector);
        }
        int size = vector.size();
        for (int i = 0; i < size; ++i) {
            try {
                ParsedDocument part = (ParsedDocument)vector.elementAt(i);
                if (part == null || part.getDefaultIndex() != document.getDefaultIndex()) continue;
                return null;
            }
            catch (Exception exception) {
                // skip unreadable fragment
            }
        }
        vector.addElement(document);
        if (vector.size() == document.getPosition()) {
            this.partials.remove(document.getTitle());
            try {
                assembled = this.assemble(vector);
            }
            catch (Exception exception) {
                // incomplete message is dropped
            }
            this.currentMessage = null;
        }
        return assembled;
    }

    /**
     * Puts each fragment into the slot given by getDefaultIndex. An index at or beyond the
     * fragment count throws, and the caller then discards the message. An empty slot makes the
     * result null. The remaining fragments are linked onto the first one, which is prepared and
     * returned.
     */
    private ParsedDocument assemble(Vector vector) {
        int size = vector.size();
        if (size == 0) {
            return null;
        }
        Vector ordered = new Vector<>(size, 1);
        ordered.setSize(size);
        for (int i = 0; i < size; ++i) {
            ParsedDocument part = (ParsedDocument)vector.elementAt(i);
            ordered.setElementAt(part, part.getDefaultIndex());
        }
        for (int i = 0; i < size; ++i) {
            if (ordered.elementAt(i) != null) continue;
            return null;
        }
        ParsedDocument first = (ParsedDocument)ordered.elementAt(0);
        for (int i = 1; i < size; ++i) {
            first.linkTo((ParsedDocument)ordered.elementAt(i), false);
        }
        first.prepare();
        return first;
    }

    /**
     * An ML document with no pending request is consumed and dropped. In state 30, only the
     * fragment at index 0 is prepared and dispatched, and the other fragments are consumed.
     * Outside state 30 it returns false, and the document goes on to fragment joining.
     */
    private boolean handleMlResponse(ParsedDocument document, PendingRequest pendingRequest) {
        boolean handled = false;
        if ("ML".equals(document.getTypeCode())) {
            if (pendingRequest == null) {
                return true;
            }
            if (this.state == 30) {
                if (document.getDefaultIndex() == 0) {
                    document.prepare();
                    this.dispatch(document, pendingRequest);
                }
                handled = true;
            }
        }
        return handled;
    }

    /**
     * A BG document is dropped only when no request waits for it. Otherwise it goes on to fragment
     * joining.
     */
    private boolean handleBgResponse(ParsedDocument document, PendingRequest pendingRequest) {
        if ("BG".equals(document.getTypeCode()) && pendingRequest == null) {
            return true;
        }
        return false;
    }

    /**
     * A PG document with no pending request is consumed. One with a pending request goes on to
     * fragment joining.
     */
    private boolean handlePgResponse(ParsedDocument document, PendingRequest pendingRequest) {
        if (!"PG".equals(document.getTypeCode())) {
            return false;
        }
        if (pendingRequest == null) {
            return true;
        }
        return false;
    }

    /**
     * Returns what isSupportedType(false) reports. onMessage uses that value as its need-to-poll
     * flag. A document is ignored unless it answers a type-1 request or its summary equals the
     * session token. Any exception returns false.
     */
    private boolean dispatch(ParsedDocument document, PendingRequest pendingRequest) {
        try {
            if (document == null) {
                return false;
            }
            String title = document.getTitle();
            String summary = document.getSummary();
            String typeCode = document.getTypeCode();
            if (title == null && summary == null && typeCode == null || (pendingRequest == null || pendingRequest.request.getType() != 1) && !summary.equals(this.getSessionToken())) {
                return false;
            }
            if (pendingRequest != null && !document.isSupportedType(true)) {
                // A reply whose type is not supported ends its pending request.
                this.pending.remove(title);
            }
            String firstString = document.getFirstString();
            if (firstString == null) {
                firstString = "";
            }
            boolean supported = false;
            // A first string starting with "6" is handled as display info, whatever the type code.
            if (firstString.startsWith("6")) {
                this.handleDisplayInfo(document);
            } else {
                supported = document.isSupportedType(false);
                // An unsupported reply to a tracked request goes to that request's callback with
                // success true. Everything else is handled here as an unsolicited message.
                if (pendingRequest != null && !supported) {
                    if (pendingRequest.callback != null) {
                        pendingRequest.callback.handleResult(true, document, pendingRequest.code);
                    } else {
                        this.handleMessage(document);
                    }
                } else {
                    this.handleMessage(document);
                }
            }
            return supported;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * The type code chooses the handler. PN is acknowledged by sending its title back after the
     * contacts are updated. PG restarts the resend timer before it updates the contacts.
     */
    private void handleMessage(ParsedDocument document) {
        String typeCode = document.getTypeCode();
        if (typeCode.equals("BG")) {
            this.applyGroupList(document, "UserID");
            this.applyGroupList(document, "GroupID");
        }
        if (typeCode.equals("PN")) {
            this.updateContacts(document);
            this.send(ServerRequest.ofString(document.getTitle()), null, 0, false);
        }
        if (typeCode.equals("NM")) {
            this.handleNameCheck(document);
        }
        if (typeCode.equals("DI")) {
            this.handleDisplayInfo(document);
        }
        if (typeCode.equals("PR")) {
            this.handlePresence(document);
        }
        if (typeCode.equals("PG")) {
            SessionHandler.markSend();
            this.updateContacts(document);
        }
    }

    /**
     * Does nothing outside state 30. Null or empty text marks the send time, so the periodic empty
     * update also pushes back the next resend. The reply comes back with code 669.
     */
    public void sendText(String text) {
        if (this.state != 30) {
            return;
        }
        if (Config.isEmpty(text)) {
            SessionHandler.markSend();
        }
        this.send(ServerRequest.ofPairUpdate(text, this.getUserLevel()), this, 669, false);
    }

    /**
     * Acknowledges the document, then acts on mode key 9. Mode 0 answers with known set to true
     * only when the address is indexed but not contained. Mode 1 always answers true. Mode 2
     * passes the address to a local notification. Any other mode only acknowledges.
     */
    private void handlePresence(ParsedDocument document) {
        this.send(ServerRequest.ofString(document.getTitle()), null, 0, false);
        String address = Config.normalizeAddress((String)document.getValue("UI"));
        int mode = Config.readInt((short)9);
        if (mode == 0) {
            boolean known = false;
            if (-1 != EntryStore.indexOf(address) && !EntryStore.containsEntry(address)) {
                known = true;
            }
            this.send(ServerRequest.ofStringBoolean(address, known), null, 0, false);
            return;
        }
        if (mode == 1) {
            this.send(ServerRequest.ofStringBoolean(address, true), null, 0, false);
            return;
        }
        if (mode == 2) {
            MessageNotifier.handleIncoming(address, null, null, (short)2);
        }
    }

    /**
     * Reads the PR list, where each entry is a [name, attributes] pair and each attribute is a
     * [key, value] pair. Contacts are walked from last to first, so the one at index 0 is handled
     * last and is passed as isLast. One malformed entry abandons the contacts still left in the
     * walk.
     */
    public void updateContacts(ParsedDocument document) {
        try {
            boolean changed = false;
            Vector contacts = (Vector)document.getValue("PR");
            if (contacts != null) {
                for (int i = contacts.size() - 1; i >= 0; --i) {
                    Vector contact = (Vector)contacts.elementAt(i);
                    String name = Config.normalizeAddress((String)contact.elementAt(0));
                    Vector attributes = (Vector)contact.elementAt(1);
                    int index = attributes.size() - 1;
                    String status = null;
                    String kind = null;
                    String extra = null;
                    while (index >= 0) {
                        Vector attribute = (Vector)attributes.elementAt(index);
                        String key = (String)attribute.elementAt(0);
                        Object value = attribute.elementAt(1);
                        if (key.equals("OS")) {
                            status = (String)value;
                        } else if (key.equals("UA")) {
                            kind = (String)value;
                        } else if (!key.equals("CC")) {
                            if (key.equals("CT")) {
                                extra = (String)value;
                            } else if (key.equals("CF")) {
                                try {
                                    if (value instanceof Vector) {
                                        Vector fields = (Vector)value;
                                        for (int j = 0; j < fields.size(); ++j) {
                                            Object field = fields.elementAt(j);
                                            if (field instanceof String) {
                                                // In the flat form, the value follows "CT" in the
                                                // same list.
                                                if (!((String)field).equals("CT")) continue;
                                                extra = (String)fields.elementAt(j + 1);
                                                break;
                                            }
                                            // In the nested form, an element is itself a ["CT",
                                            // value] pair.
                                            if (!(field instanceof Vector) || !((String)((Vector)field).elementAt(0)).equals("CT")) continue;
                                            extra = (String)((Vector)field).elementAt(1);
                                        }
                                    }
                                }
                                catch (Exception exception) {
                                    // When the CF value cannot be read, extra becomes "error"
                                    // instead of being left unset.
                                    extra = "error";
                                }
                            }
                        }
                        --index;
                    }
                    if (!this.updateContact(name, status, kind, extra, i == 0)) continue;
                    changed = true;
                }
                if (changed) {
                    this.listsLoaded = true;
                }
            }
        }
        catch (Exception exception) {
            // malformed presence data is ignored
        }
    }

    /**
     * Names not in the store are skipped, and false is returned for them. The flag changes only
     * when a status was sent. A kind change with no status sets the flag when the new kind is "AV"
     * and keeps the old flag otherwise. Returns true when the flag or the kind changed.
     */
    private boolean updateContact(String name, String status, String kind, String extra, boolean isLast) {
        if (!EntryStore.hasName(name)) {
            return false;
        }
        String oldKind = EntryStore.getKind(name);
        boolean oldFlag = EntryStore.isFlagged(name);
        boolean hasStatus = !Config.isEmpty(status);
        boolean newFlag = Config.isTrue(status);
        if (hasStatus && newFlag != oldFlag) {
            EntryStore.setFlag(name, newFlag);
        }
        if (Config.isEmpty(kind)) {
            kind = oldKind;
        } else if (!kind.equals(oldKind)) {
            EntryStore.setKind(name, kind);
            if (!hasStatus) {
                if (kind.equals("AV")) {
                    newFlag = true;
                    EntryStore.setFlag(name, newFlag);
                } else {
                    newFlag = oldFlag;
                }
            }
        }
        if (!Config.isEmpty(extra)) {
            EntryStore.setExtra(name, extra);
        }
        boolean notifyScreen = true;
        // When a selected entry becomes "AV", a notification is raised, the entry is appended and
        // saved, and a pair request is sent. The main screen is not updated for it.
        if (EntryStore.isSelected(name) && !kind.equals(oldKind) && kind.equals("AV")) {
            MessageNotifier.handleIncoming(name, Strings.format(1065, new String[]{name}), "", (short)1);
            EntryStore.appendAndSave(name, false);
            notifyScreen = false;
            this.send(ServerRequest.ofPair(name, this.getUserLevel()), null, 0, false);
        }
        if (this.screen.mainScreen != null && notifyScreen) {
            this.screen.mainScreen.setExcluded(name, isLast);
        }
        return hasStatus && oldFlag != newFlag || !kind.equals(oldKind);
    }

    /**
     * The address comes from UI, or else from an SN pair of [name, address]. The message text is
     * cut to 310 characters. The message is acknowledged with its title and MI only when
     * handleIncoming returns true.
     */
    private void handleNameCheck(ParsedDocument document) {
        String senderName = null;
        String address = (String)document.getValue("UI");
        if (address == null) {
            try {
                Vector sender = (Vector)document.getValue("SN");
                senderName = (String)sender.elementAt(0);
                address = (String)sender.elementAt(1);
            }
            catch (Exception exception) {
                // sender stays unknown
            }
        }
        if (!MessageNotifier.handleIncoming(Config.normalizeAddress(address), Config.truncate((String)document.getValue("MC"), 310), senderName, (short)0)) {
            return;
        }
        String messageId = (String)document.getValue("MI");
        this.send(ServerRequest.ofNamePair(document.getTitle(), messageId), this, 0, false);
    }

    /**
     * A display-info reply to a type-2 request stops the session. Any other display-info reply is
     * shown as a transfer error.
     */
    private void handleDisplayInfo(ParsedDocument document) {
        boolean showError = true;
        PendingRequest pendingRequest = (PendingRequest)this.pending.get(document.getTitle());
        if (pendingRequest != null && pendingRequest.request.getType() == 2) {
            showError = false;
        }
        if (showError) {
            this.screen.showTransferError(document);
        } else {
            this.screen.stopSession(false);
        }
    }

    /**
     * "GroupID" reads the BG list, and any other name reads BL. Each address is normalized and
     * appended. A malformed list stops at its first bad element, and the addresses already
     * appended stay.
     */
    private void applyGroupList(ParsedDocument document, String listName) {
        String key;
        if (listName.equals("GroupID")) {
            key = "BG";
        } else {
            key = "BL";
        }
        try {
            Vector vector = (Vector)document.getValue(key);
            if (vector != null) {
                for (int i = 0; i < vector.size(); ++i) {
                    EntryStore.appendEntry(Config.normalizeAddress((String)vector.elementAt(i)), true);
                }
            }
        }
        catch (Exception exception) {
            // malformed list is ignored
        }
    }

    /**
     * For code 667, the type code chooses a handshake stage. Each stage either queues its next
     * request, whose reply comes back here with 667, or rewrites typeCode so the following if
     * block runs at once. The stages go in order: RL, QS, PC, LG, ML.
     */
    public void handleResult(boolean success, ParsedDocument document, int code) {
        try {
            if (code == 667) {
                if (success) {
                    String typeCode = document.getTypeCode();
                    // An ST reply carrying a failure code is handled as a failed RL.
                    if (typeCode.equals("ST") && !Config.isSuccessCode(document.getFirstString())) {
                        typeCode = "RL";
                    }
                    if (typeCode.equals("RL")) {
                        String resultCode = document.getFirstString();
                        if (!Config.isSuccessCode(resultCode)) {
                            this.logout(true);
                            String message = this.describeError(resultCode, (short)1);
                            if (message != null) {
                                this.screen.showError(message, null);
                            }
                        } else {
                            String token = document.getSummary();
                            if (token != null) {
                                Config.writeString((short)3, token);
                                // Storing the token moves the session to state 20. Protocols 1 and
                                // 2 select the short backoff tiers.
                                this.state = 20;
                                int protocol = Config.readInt((short)105);
                                if (protocol == 1 || protocol == 2) {
                                    Config.writeInt((short)30, 1);
                                }
                                this.applyIntervalSetting(document.getValue("KA"));
                                this.markActivity();
                                this.screen.updateProgress(40);
                                // When flag 110 is set, the fetch-all step is skipped and the QS
                                // stage runs at once.
                                if (Config.readFlag((short)110)) {
                                    typeCode = "QS";
                                } else {
                                    this.send(ServerRequest.ofFetchAll(), this, 667, true);
                                }
                            } else {
                                // A successful login reply with no token leaves the session idle.
                                this.state = 0;
                            }
                        }
                    }
                    int protocol = Config.readInt((short)105);
                    if (typeCode.equals("QS")) {
                        int mode = Config.readInt((short)120);
                        // A reset request is sent when key 30 is 1 and mode 120 is not 0, or on
                        // the fallback or alternate route with protocol 1. Otherwise the PC stage
                        // runs at once.
                        if (Config.readInt((short)30) == 1 && mode != 0 || (Config.needsFallback() || Config.isAltRoute()) && protocol == 1) {
                            this.send(ServerRequest.ofReset(), this, 667, true);
                        } else {
                            typeCode = "PC";
                        }
                    }
                    if (typeCode.equals("PC")) {
                        // With protocol 1 off route two, TA and TP are copied into keys 5 and 6.
                        // Values from the CA pair list are written after the top-level ones, so
                        // they win. Empty values are skipped.
                        if (protocol == 1 && !Config.isRouteTwo()) {
                            if (!Config.isEmpty((String)document.getValue("TA"))) {
                                Config.writeString((short)5, (String)document.getValue("TA"));
                            }
                            if (!Config.isEmpty((String)document.getValue("TP"))) {
                                Config.writeString((short)6, (String)document.getValue("TP"));
                            }
                            Object settings = document.getValue("CA");
                            if (settings instanceof Vector) {
                                Vector vector = (Vector)settings;
                                for (int i = 0; i < vector.size(); ++i) {
                                    Object entry = vector.elementAt(i);
                                    if (!(entry instanceof Vector) || ((Vector)entry).size() != 2 || !(((Vector)entry).elementAt(0) instanceof String)) continue;
                                    String key = (String)((Vector)entry).elementAt(0);
                                    if (key.equals("TA")) {
                                        if (!(((Vector)entry).elementAt(1) instanceof String) || ((String)((Vector)entry).elementAt(1)).length() <= 0) continue;
                                        Config.writeString((short)5, (String)((Vector)entry).elementAt(1));
                                        continue;
                                    }
                                    if (!key.equals("TP") || !(((Vector)entry).elementAt(1) instanceof String) || ((String)((Vector)entry).elementAt(1)).length() <= 0) continue;
                                    Config.writeString((short)6, (String)((Vector)entry).elementAt(1));
                                }
                            }
                        }
                        this.clearUserName();
                        EntryStore.resetStore();
                        EntryStore.allocate();
                        this.screen.updateProgress(60);
                        // With no value under key 109, a request is sent to fetch the level.
                        // Otherwise the LG stage runs at once with the current document.
                        if (Config.isEmpty(Config.readString((short)109))) {
                            this.send(ServerRequest.ofEmpty(), this, 667, true);
                        } else {
                            typeCode = "LG";
                        }
                    }
                    // With key 109 empty, the level is taken from DC, then CL as a string or as
                    // the first element of a list, and "vip" if neither is present. Otherwise it
                    // is built from key 109. The result is stored in key 4.
                    if (typeCode.equals("LG")) {
                        if (Config.isEmpty(Config.readString((short)109))) {
                            this.userLevel = (String)document.getValue("DC");
                            if (this.userLevel == null) {
                                Object level = document.getValue("CL");
                                if (level != null) {
                                    if (level instanceof String) {
                                        this.userLevel = (String)level;
                                    } else if (level instanceof Vector) {
                                        this.userLevel = (String)((Vector)level).elementAt(0);
                                    }
                                }
                                if (this.userLevel == null) {
                                    this.userLevel = new String("vip");
                                }
                            }
                        } else {
                            this.userLevel = Config.buildPath(Config.readString((short)109), true);
                        }
                        this.userLevel = Config.stripPrefix(this.userLevel);
                        this.screen.updateProgress(80);
                        Config.writeString((short)4, this.userLevel);
                        this.send(ServerRequest.ofFourStrings("", this.getUserLevel(), "", ""), this, 667, true);
                    }
                    if (typeCode.equals("ML")) {
                        if (Config.isSuccessCode(document.getFirstString())) {
                            try {
                                Vector names = (Vector)document.getValue("UN");
                                // Entries are read from last to first. Each one is an address
                                // string, or a [detail, address] pair. Empty and already-known
                                // addresses are skipped.
                                for (int i = names.size(); i != 0; --i) {
                                    Object entry = names.elementAt(i - 1);
                                    String detail;
                                    String rawAddress;
                                    if (entry instanceof String) {
                                        detail = (String)entry;
                                        rawAddress = detail;
                                    } else {
                                        detail = (String)((Vector)entry).elementAt(0);
                                        rawAddress = (String)((Vector)entry).elementAt(1);
                                    }
                                    String address = Config.normalizeAddress(rawAddress);
                                    if (detail != null && detail.startsWith("wv:")) {
                                        detail = Config.getUserPart(Config.stripPrefix(detail));
                                    }
                                    if (address.equals("") || EntryStore.hasName(address)) continue;
                                    EntryStore.addRecord(address);
                                    EntryStore.setDetail(address, detail);
                                }
                            }
                            catch (Exception exception) {
                                // When UN is a single string instead of a list, the cast above
                                // fails and the string is added here as one entry. Entries added
                                // before a failure stay.
                                Object single = document.getValue("UN");
                                if (single != null && single instanceof String) {
                                    String address = Config.normalizeAddress((String)single);
                                    if (!address.equals("") && !EntryStore.hasName(address)) {
                                        EntryStore.addRecord(address);
                                        EntryStore.setDetail(address, address);
                                    }
                                }
                            }
                        }
                        // Unless flag 111 is set, an "AV" request is sent whose reply comes back
                        // with code 670.
                        if (!Config.readFlag((short)111)) {
                            this.send(ServerRequest.ofStringsAndFlags("", "AV", "", "", true, true, true), this, 670, false);
                        }
                        Config.writeInt((short)7, 0);
                        this.listsLoaded = true;
                        this.resetStores();
                        this.screen.showConfirm();
                        // The handshake ends here. The state becomes ready, sendText(null) starts
                        // the resend timer, and the transport workers are started.
                        this.state = 30;
                        this.sendText((String)null);
                        this.send(ServerRequest.ofClose(), null, 0, false);
                        this.outbox.ensureWorkers();
                    }
                } else {
                    // A failed transfer at any handshake stage logs out in full and shows the
                    // generic error.
                    this.logout(true);
                    this.screen.showError(Strings.get(17), null);
                }
            } else if (code == 669) {
                if (success) {
                    // A failure code clears retryAllowed once. A transport failure raises an alert
                    // only when flag 128 is set.
                    if (Config.isSuccessCode(document.getFirstString())) {
                        this.updateContacts(document);
                    } else if (this.retryAllowed) {
                        this.retryAllowed = false;
                    }
                } else if (Config.readFlag((short)128)) {
                    OZCommunicator.showAlert(Strings.get(19), AlertType.ERROR, null);
                }
            } else if (code == 670) {
                // A 670 reply with a failure code repeats the "AV" request with every flag false
                // and with no callback.
                if (success && !Config.isSuccessCode(document.getFirstString())) {
                    if (this.retryAllowed) {
                        this.retryAllowed = false;
                    }
                    this.send(ServerRequest.ofStringsAndFlags("", "AV", "", "", false, false, false), null, 0, false);
                }
            } else if (code == 668) {
                // Code 668 stops the session whether or not the transfer succeeded.
                this.screen.stopSession(false);
            } else if (success && document != null && document.getTypeCode().equals("AK")) {
                this.applyIntervalSetting(document.getValue("KA"));
            }
        }
        catch (Exception exception) {
            // malformed response is ignored
        }
    }

    /**
     * A code that does not parse becomes -1, and the result is then null.
     */
    public String describeError(String errorCode, short context) {
        return this.describeErrorCodeWithContext(Config.parseIntOr(errorCode, -1), null, context);
    }

    /**
     * Returns null for a null or empty code. Otherwise it behaves like describeError, but also
     * passes the detail text.
     */
    public String describeErrorWithContext(String errorCode, String detail, short context) {
        if (Config.isEmpty(errorCode)) {
            return null;
        }
        return this.describeErrorCodeWithContext(Config.parseIntOr(errorCode, -1), detail, context);
    }

    public String describeErrorCode(int errorCode, short context) {
        return this.describeErrorCodeWithContext(errorCode, null, context);
    }

    /**
     * Negative codes return null. Context 1 or 2 may choose a message first. Otherwise the switch
     * maps the code to a format that receives the code and the detail, which may be null. Codes
     * not listed return null. Example: 531 gives message 1013 in context 1, gives 1012 in context
     * 2, and is not in the switch for any other context, so it returns null.
     */
    public String describeErrorCodeWithContext(int errorCode, String detail, short context) {
        if (errorCode < 0) {
            return null;
        }
        String message = null;
        if (context == 1) {
            if (errorCode == 531 || errorCode == 409) {
                message = Strings.get(1013);
            } else if (errorCode == 402) {
                message = Strings.get(1013);
            }
        } else if (context == 2) {
            if (errorCode == 403) {
                message = Strings.get(1011);
            } else if (errorCode == 531) {
                message = Strings.get(1012);
            }
        }
        if (message == null) {
            switch (errorCode) {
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
                case 540: {
                    message = Strings.format(19, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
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
                case 903: {
                    message = Strings.format(1053, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 431: 
                case 808: 
                case 809: 
                case 810: {
                    message = Strings.format(114, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 533: {
                    message = Strings.format(1056, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 535: {
                    message = Strings.format(115, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 537: {
                    message = Strings.format(116, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 600: 
                case 604: {
                    message = Strings.format(117, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 601: {
                    message = Strings.format(1054, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 800: {
                    message = Strings.format(118, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 801: {
                    message = Strings.format(119, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 802: 
                case 803: 
                case 804: 
                case 805: 
                case 816: {
                    message = Strings.format(1053, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 811: {
                    message = Strings.format(1055, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 814: 
                case 815: {
                    message = Strings.format(120, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                case 817: 
                case 823: {
                    message = Strings.format(121, new String[]{String.valueOf(errorCode), detail});
                    break;
                }
                default: {
                    break;
                }
            }
        }
        return message;
    }

    /**
     * This handler has no screen of its own, so these view methods do nothing and return null or
     * false.
     */
    public void close() {
    }

    public Displayable getView() {
        return null;
    }

    public void showMessage(String text, int type, int timeout, boolean modal) {
    }

    public boolean handleCommand(Command command) {
        return false;
    }
}
