/*
 * Queues outbound requests, sends them over HTTP, a raw socket or SMS, and matches replies back to
 * the requests that caused them. One shared instance owns up to three low-priority DispatchTask
 * threads (receiveThread, sendThread, heartbeatThread), which start() creates and reset() signals
 * and drops. The send loop takes the head of sendQueue, encodes it, sends it through sendRequest
 * and httpExchange or sendSms, and parks requests that expect a later reply in queue. Incoming SMS
 * come in through notifyIncomingMessage and processIncoming and are parsed into inboundQueue. The
 * reply loop then pairs each reply with a waiting request by transaction id, and checkTimeouts
 * fails sends or replies that take more than 90 seconds. Outcomes reach callers only through each
 * request's handler.onResult, with code 0 on the success paths.
 */
package unnamed;

import com.nokia.mid.iapinfo.AccessPoint;
import com.nokia.mid.iapinfo.IAPInfo;
import com.oz.mobile.libraries.application.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class RequestDispatcher implements MessageListener {

    /**
     * Shared flag. start clears it and reset sets it. enqueue drops a request if the flag is still
     * set after it has called start.
     */
    public static boolean idle = true;
    /**
     * Requests already sent that wait for a reply, matched by transactionId against a reply's
     * label. It is created in start and set to null by reset, so it is null whenever the
     * dispatcher is stopped.
     */
    private Vector queue;
    /**
     * Counts incoming-message notifications. It is only changed while countLock is held.
     */
    private int messageCount = 0;
    private Object countLock = new Object();
    /**
     * Loop started in sendSms together with the SMS listener. notifyIncomingMessage waits until it
     * reports running before signalling it.
     */
    private WorkerLoop smsReceiver = null;
    /**
     * Set when sendSms opens the SMS listener and cleared by stopListener. Other classes read it
     * through isListening.
     */
    private boolean listening = false;
    private WorkerThread heartbeatThread;

    private WorkerThread receiveThread;
    private WorkerThread sendThread;
    /**
     * Outbound requests in send order. The head is the one the send loop is working on, and it
     * stays there until it succeeds or fails. Adds and removes happen while queueLock is held.
     */
    private Vector sendQueue = null;

    /**
     * Parsed incoming replies that wait for the reply loop to match and deliver them.
     */
    private Vector inboundQueue = null;

    /**
     * Connection mode of the last send, taken from the request's flags. sendRequest uses 0 and 4
     * for HTTP, 2 for a socket and 5 for SMS, and closeIfIdle decides from it whether to close.
     */
    private short connMode;
    /**
     * Target URL of the last send. When the next request targets a different URL, the open
     * connection is closed first.
     */
    private String currentUrl;
    /**
     * Holds the socket opened by openConnection, or the write-side message connection that sendSms
     * opens and casts to MessageConnection.
     */
    private Connection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Default modes, formatted as "low;high" for the NetConnMode property lookup and then
     * overwritten with the parsed values by the constructor.
     */
    private static short modeHigh = 0;
    private static short modeLow = 0;
    private static RequestDispatcher instance;
    /**
     * Owner consulted by reset through hasNoPending. getInstance replaces it on every later call.
     */
    private TimedUpdater host = null;

    /**
     * 1 after start and 0 after reset. start returns at once while it is 1, so threads are not
     * started twice.
     */
    private short state = 0;
    private Object queueLock = new Object();
    /**
     * Request the send loop is currently handling. The send loop compares it by identity with the
     * queue head to decide whether to re-encode. removeByOwner never removes it, and failRequest
     * clears it.
     */
    private Request activeRequest = null;

/**
 * Reads the NetConnMode property as "low;high", using the current static values as the default,
 * and keeps the old value for any half that does not parse. For example, with the property "2;5",
 * modeLow becomes 2 and modeHigh becomes 5. With no property, the default "0;0" parses back to the
 * same values.
 */
private RequestDispatcher(TimedUpdater host) {
        this.host = host;
        this.sendQueue = new Vector(1, 1);
        this.inboundQueue = new Vector(2, 2);
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(RequestDispatcher.modeLow);
        stringBuffer.append(";");
        stringBuffer.append(RequestDispatcher.modeHigh);
        String netConnMode = ChatTextUtil.getAppProperty("NetConnMode", stringBuffer.toString());
        // splitSemicolon must return at least two entries, or the reads of modes[0] and modes[1]
        // fail.
        String[] modes = ChatTextUtil.splitSemicolon(netConnMode);
        RequestDispatcher.modeLow = (short)ChatTextUtil.parseIntOr(modes[0], (int)RequestDispatcher.modeLow);
        RequestDispatcher.modeHigh = (short)ChatTextUtil.parseIntOr(modes[1], (int)RequestDispatcher.modeHigh);
    }

/**
 * Returns the single instance and creates it on the first call only, so the property is read once.
 * Each later call just installs the new host on the existing instance.
 */
public static synchronized RequestDispatcher getInstance(final TimedUpdater netHost) {
        if (RequestDispatcher.instance != null) {
            RequestDispatcher.instance.host = netHost;
        }
        else {
            RequestDispatcher.instance = new RequestDispatcher(netHost);
        }
        return RequestDispatcher.instance;
    }

    /**
     * Send loop. It handles the head of sendQueue, which stays at the head until it either
     * succeeds or is removed on failure. The encoded bytes in packet are kept across passes so that
     * a retry of the same request does not encode it again.
     */
    static void processRequests(final RequestDispatcher requestDispatcher, final WorkerThread workerThread) {
        byte[] packet = null;

        while (!workerThread.notified) {
            Request activeRequest = null;
            byte[] response = null;
            int failureCode = -1;
            try {
                if (!requestDispatcher.sendQueue.isEmpty()) {
                    // A short pause before each pass over a non-empty queue keeps this
                    // minimum-priority thread from spinning while a request is retried.
                    Thread.sleep(200L);
                    // A new head means a new request, so the cached packet is discarded and the
                    // request is encoded fresh. When the same head returns after a swallowed
                    // failure, its earlier bytes are reused.
                    if (requestDispatcher.activeRequest != (Request)requestDispatcher.sendQueue.firstElement()) {
                        activeRequest = (Request)requestDispatcher.sendQueue.firstElement();
                        packet = null;
                        requestDispatcher.activeRequest = activeRequest;
                    }
                    else {
                        activeRequest = requestDispatcher.activeRequest;
                    }
                    // A non-zero waitStart marks a send in progress. checkTimeouts fails the head
                    // and replaces this thread when it is more than 90 seconds old, and it is
                    // cleared again once a pass finishes.
                    workerThread.waitStart = System.currentTimeMillis();
                    if (packet == null) {
                        try {
                            // Frees memory before encoding very large requests, so the encoder is
                            // less likely to run out.
                            if (activeRequest.parts.length > 10000) {
                                ChatTextUtil.releaseMemory();
                            }
                            packet = PacketEncoder.encode(activeRequest.parts, activeRequest.statusCode);
                        }
                        catch (Throwable t) {
                            packet = null;
                            if (t instanceof OutOfMemoryError) {
                                ChatTextUtil.releaseMemory();
                                try {
                                    packet = PacketEncoder.encode(activeRequest.parts, activeRequest.statusCode);
                                }
                                catch (Throwable t2) {
                                    activeRequest.handler.onResult(2010, "", null, activeRequest.payload);
                                    System.gc();
                                    packet = null;
                                }
                            }
                        }
                    }
                    // The throw goes to the outer catch, which removes the request from sendQueue
                    // and reports 2004 to its handler.
                    if (packet == null) {
                        failureCode = 2004;
                        throw new IllegalArgumentException("Unsupported transaction, empty send message");
                    }
                    if (packet.length > 10000) {
                        System.gc();
                    }
                    int sendFailed = 0;
                    try {
                        // Only requests with statusCode 0 are parked in queue to wait for an
                        // asynchronous reply. Setting startTime here starts their 90-second reply
                        // deadline before the send begins, so an early reply can still be matched.
                        if (activeRequest.statusCode == 0) {
                            activeRequest.startTime = System.currentTimeMillis();
                            requestDispatcher.queue.addElement(activeRequest);
                        }
                        response = requestDispatcher.sendRequest(packet, activeRequest, new Object[4]);
                    }
                    catch (Throwable t3) {
                        // An OutOfMemoryError goes straight to the outer catch and is reported as
                        // 2010. Other errors are swallowed only while the request has retries left
                        // and no mapped code. An IOException whose text contains "HTTP" maps to
                        // transactionId plus 200202 (transactionId "7" gives 200209), and a
                        // SecurityException maps to 2008; both fail at once. A non-numeric
                        // transactionId makes parseInt throw here, and the outer catch then
                        // reports 2009.
                        int mappedCode = 0;
                        if (t3 instanceof OutOfMemoryError) {
                            throw t3;
                        }
                        sendFailed = 1;
                        if (!workerThread.notified) {
                            if (t3 instanceof IOException && t3.toString().indexOf("HTTP") > -1) {
                                mappedCode = Integer.parseInt(activeRequest.transactionId) + 200202;
                            }
                            else if (t3 instanceof SecurityException) {
                                mappedCode = 2008;
                            }
                            boolean canRetry;
                            // Counts retries per request. For example, a socket IOException
                            // without "HTTP" is swallowed on attempts one to three and sends the
                            // same packet again on the next pass. The fourth failure finds retries
                            // at 3 and ends with 2009.
                            if (activeRequest.retries < 3) {
                                ++activeRequest.retries;
                                canRetry = true;
                            }
                            else {
                                canRetry = false;
                            }
                            // Once retries run out, the code is 2009. The later 2003 branch
                            // therefore cannot run, because mappedCode is non-zero whenever canRetry is false.
                            if (!canRetry) {
                                failureCode = 2009;
                                mappedCode = 2009;
                            }
                            if (mappedCode != 0) {
                                failureCode = mappedCode;
                                throw t3;
                            }
                            if (!canRetry) {
                                failureCode = 2003;
                                throw t3;
                            }
                        }
                    }
                    // On success the response, if it has any bytes, is parsed into a document and
                    // passed to the handler with code 0. In SMS mode (5) the handler is not called
                    // here, because the reply arrives later as a message. The request then leaves
                    // sendQueue.
                    if (sendFailed == 0 && !workerThread.notified) {
                        activeRequest.startTime = System.currentTimeMillis();
                        if (activeRequest.statusCode == 0) {
                            requestDispatcher.queue.addElement(activeRequest);
                        }
                        ParsedDocument reply = null;
                        if (response != null && response.length > 0) {
                            reply = ParsedDocument.parseDocument(response);
                        }
                        System.gc();
                        requestDispatcher.activeRequest = activeRequest;
                        if (requestDispatcher.connMode != 5 && activeRequest.handler != null) {
                            activeRequest.handler.onResult(0, "", reply, activeRequest.payload);
                        }
                        System.gc();
                        requestDispatcher.activeRequest = null;
                        requestDispatcher.removeFromSendQueue(activeRequest);
                    }
                }
                else {
                    // With nothing queued, the cached packet is dropped so a later request cannot
                    // reuse stale bytes.
                    activeRequest = null;
                    packet = null;
                }
            }
            catch (Throwable t4) {
                // Chooses the code reported to the handler. OutOfMemoryError gives 2010, and any
                // IOException gives transactionId plus 200202, overriding an earlier code.
                // Otherwise the code set before the throw is used, or 2009 if none was set.
                // Exceptions thrown by the handler are ignored so the loop keeps running.
                requestDispatcher.activeRequest = null;
                if (t4 instanceof OutOfMemoryError) {
                    failureCode = 2010;
                }
                if (t4 instanceof IOException) {
                    failureCode = Integer.parseInt(activeRequest.transactionId) + 200202;
                }
                if (activeRequest != null) {
                    requestDispatcher.removeFromSendQueue(activeRequest);
                    if (activeRequest.handler != null) {
                        try {
                            activeRequest.handler.onResult((failureCode != -1) ? failureCode : 2009, "", null, activeRequest.payload);
                        }
                        catch (Exception ex) {
                        }
                    }
                }
            }
            // A stopped thread skips the wait and leaves at the loop test.
            if (workerThread.notified) {
                continue;
            }
            workerThread.waitStart = 0L;
            // The thread only sleeps once the queue is empty. waitFor(0) blocks until
            // notifyWaiters or signal is called; the queue is checked under the thread's lock,
            // which enqueue's notifyWaiters also takes, so a request queued meanwhile still wakes it.
            synchronized (workerThread) {
                if (!workerThread.notified && requestDispatcher.sendQueue.isEmpty()) {
                    workerThread.waitFor(0);
                }
            }
        }
    }

    /**
     * Reply loop. Each pass removes the oldest inbound item and looks for a parked request whose
     * transactionId equals its label, removing that request from queue. A match goes to the
     * request's handler with code 0. An unmatched document of a supported type goes to the
     * application engine's connection. Anything else is dropped.
     */
    static void processReplies(final RequestDispatcher requestDispatcher, final WorkerThread workerThread) {
        while (!workerThread.notified) {
            Request activeRequest = null;
            try {
                if (!requestDispatcher.inboundQueue.isEmpty()) {
                    final NamedItem baseMessage = (NamedItem)requestDispatcher.inboundQueue.firstElement();
                    requestDispatcher.inboundQueue.removeElement(baseMessage);
                    if (baseMessage != null) {
                        if (requestDispatcher.queue.size() > 0) {
                            final String label = baseMessage.label;
                            for (int i = 0; i < requestDispatcher.queue.size(); ++i) {
                                final Request candidate = (Request)requestDispatcher.queue.elementAt(i);
                                if (candidate != null && label.equals(candidate.transactionId)) {
                                    activeRequest = (Request)requestDispatcher.queue.elementAt(i);
                                    requestDispatcher.queue.removeElementAt(i);
                                    break;
                                }
                            }
                        }
                        if (activeRequest == null && baseMessage instanceof ParsedDocument && ((ParsedDocument)baseMessage).isSupportedType(true)&& AppContext.engine instanceof ImMidlet) {
                            if (((ImMidlet)AppContext.engine).connection != null) {
                                ((ImMidlet)AppContext.engine).connection.handleMessage((ParsedDocument)baseMessage);
                            }
                        }
                        else if (activeRequest != null && activeRequest.handler != null) {
                            activeRequest.handler.onResult(0, "", baseMessage, activeRequest.payload);
                        }
                    }
                }
                if (!workerThread.notified && requestDispatcher.inboundQueue.isEmpty()) {
                    // The emptiness test is repeated, so an item queued between the two checks
                    // shortens the wait from 10 seconds to 200 ms.
                    workerThread.waitFor(requestDispatcher.inboundQueue.isEmpty() ? 10000 : 200);
                }
            }
            catch (Throwable t) {
                // Only an OutOfMemoryError with a matched request is reported, with 2010. Every
                // other error is dropped and the loop continues with the next item.
                if (t instanceof OutOfMemoryError && activeRequest != null) {
                    activeRequest.handler.onResult(2010, "", null, activeRequest.payload);
                }
            }
        }
    }

    /**
     * Calls start first, so the threads exist before the request is queued. A request with a
     * positive errorCode is put at the front. The send loop then sees a new head, switches to it
     * and encodes it fresh. The send thread is woken, or created if it is missing.
     */
    public final void enqueue(final Request pendingRequest, final boolean b) {
        start();
        if (RequestDispatcher.idle) {
            return;
        }
        synchronized (this.queueLock) {
            if (pendingRequest.errorCode > 0) {
                this.sendQueue.insertElementAt(pendingRequest, 0);
            }
            else {
                this.sendQueue.addElement(pendingRequest);
            }
        }
        if (this.sendThread == null) {
            this.sendThread = this.startThread(2);
        }
        else {
            this.sendThread.notifyWaiters();
        }
    }

    /**
     * Starts the receive and send threads, and the heartbeat thread only when integer setting 105
     * reads 0. Threads that already exist are kept. Calling it again while state is 1 does
     * nothing.
     */
    public final boolean start() {
        if (this.state == 1) {
            return true;
        }
        if (this.queue == null) {
            this.queue = new Vector();
        }
        RequestDispatcher.idle = false;
        if (this.receiveThread == null) {
            this.receiveThread = this.startThread(1);
        }
        if (this.sendThread == null) {
            this.sendThread = this.startThread(2);
        }
        if (NetworkConfig.getIntSetting((short)105) == 0 && this.heartbeatThread == null) {
            this.heartbeatThread = this.startThread(3);
        }
        this.state = 1;
        return true;
    }

    /**
     * Runs a DispatchTask of the given type on a minimum-priority thread and pauses 100 ms so the
     * task can begin. It returns the task rather than the thread, because the task's signal is how
     * the thread is stopped later.
     */
    private WorkerThread startThread(final int type) {
        final WorkerThread workerThread = new DispatchTask(this, type);
        final Thread thread = new Thread(workerThread);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException ex) {}
        return workerThread;
    }

    /**
     * Removes every queued request whose handler is owner from both queues, except the one being
     * sent. A null owner removes nothing.
     */
    public final void removeRequestsFor(final Object owner) {
        if (this.sendQueue != null) {
            this.removeByOwner(this.sendQueue, owner);
        }
        if (this.inboundQueue != null) {
            this.removeByOwner(this.inboundQueue, owner);
        }
    }

    /**
     * Removes entries whose handler is the given owner, but never the request currently being
     * sent. The index only advances when nothing was removed, so no element is skipped. Every
     * element must be a Request.
     */
    private synchronized void removeByOwner(final Vector vector, final Object owner) {
        if (owner == null) {
            return;
        }
        int i = 0;
        while (i < vector.size()) {
            final Request activeRequest = (Request)vector.elementAt(i);
            if (activeRequest.handler == owner && activeRequest != this.activeRequest) {
                vector.removeElement(activeRequest);
            }
            else {
                ++i;
            }
        }
    }

    /**
     * Appends to the caller's vector every queued request whose handler is owner and returns the
     * vector's total size, earlier contents included. For example, a vector holding 2 items plus
     * one match returns 3.
     */
    public final int collectRequests(final Object owner, final Vector vector) {
        synchronized (this.queueLock) {
            final Enumeration elements = this.sendQueue.elements();
            while (elements.hasMoreElements()) {
                final Request pendingRequest = (Request)elements.nextElement();
                if (pendingRequest.handler == owner) {
                    vector.addElement(pendingRequest);
                }
            }
        }
        return vector.size();
    }

    /**
     * Opens a read-only SMS server connection on port 3590 and registers the listener on it. Any
     * failure is swallowed and null is returned.
     */
    private static MessageConnection openSmsListener(final int n, final MessageListener messageListener) {
        MessageConnection open = null;
        try {
            open = (MessageConnection)Connector.open("sms://:" + 3590, Connector.READ);
            open.setMessageListener(messageListener);
        }
        catch (Exception ex) {}
        return open;
    }

    /**
     * Detaches and closes the SMS listener, ignoring errors, then stops the receiver loop and
     * clears the listening flag, so a later sendSms opens everything again.
     */
    private void stopListener() {
        if (this.smsConnection != null) {
            try {
                this.smsConnection.setMessageListener(null);
                this.smsConnection.close();
            }
            catch (Exception ex) {}
            this.smsConnection = null;
        }
        this.listening = false;
        if (this.smsReceiver != null) {
            this.smsReceiver.stop();
        }
        this.smsReceiver = null;
    }

    /**
     * Listener callback for incoming SMS. It polls every 2 seconds until the receiver loop exists
     * and is running, so the calling thread blocks until then. It then signals the loop and wakes
     * the receive thread, or starts one if none exists.
     */
    public final void notifyIncomingMessage(final MessageConnection smsConnection) {
        synchronized (this.countLock) {
            ++this.messageCount;
        }
        while (this.smsReceiver == null || !this.smsReceiver.running) {
            try {
                Thread.sleep(2000L);
            }
            catch (InterruptedException ex) {}
        }
        this.smsReceiver.signal();
        if (this.receiveThread == null) {
            this.receiveThread = this.startThread(1);
        }
        else if (!this.receiveThread.notified) {
            this.receiveThread.notifyWaiters();
        }
    }

    /**
     * Reads one message from the SMS listener, turns its payload into bytes, parses it, and hands
     * any resulting document to the reply loop through inboundQueue. A stopped receive thread, an
     * empty read or an unparsable payload ends the call quietly, and every exception is swallowed.
     */
    public final void processIncoming() {
        if (this.receiveThread != null && this.receiveThread.notified) {
            return;
        }
        try {
            Message message = null;
            if (this.smsConnection != null) {
                message = this.smsConnection.receive();
            }
            if (message == null) {
                return;
            }
            byte[] array = null;
            if (message instanceof TextMessage) {
                final String payloadText = ((TextMessage)message).getPayloadText();
                array = ChatTextUtil.toBytes(payloadText);
            }
            else if (message instanceof BinaryMessage) {
                array = ((BinaryMessage)message).getPayloadData();
                new String(array, ChatTextUtil.getEncoding());
            }
            if (this.queue.size() != 0) {
                this.queue.elementAt(0);
            }
            NamedItem baseMessage = ParsedDocument.parseDocument(array);
            if (baseMessage == null) {
                return;
            }
            boolean found = false;
            Request matchedRequest = null;
            int index = 0;
            while (!found && index < this.queue.size()) {
                matchedRequest = (Request)this.queue.elementAt(index);
                if (baseMessage.label.compareTo(matchedRequest.transactionId) == 0) {
                    found = true;
                }
                else {
                    ++index;
                }
            }
            if (!(baseMessage instanceof ParsedDocument)) {
                return;
            }
            // Protected documents go through the engine connection's addFragment, and nothing is
            // queued when it returns null. The matched request's startTime is refreshed, which
            // pushes its 90-second reply deadline forward while fragments arrive.
            if (((ParsedDocument)baseMessage).isProtected()) {
                baseMessage = ((ImMidlet)AppContext.engine).connection.addFragment((ParsedDocument)baseMessage);
                if (matchedRequest != null) {
                    matchedRequest.startTime = System.currentTimeMillis();
                }
                if (baseMessage == null) {
                    return;
                }
            }
            if (this.inboundQueue == null) {
                this.inboundQueue = new Vector();
            }
            // After queueing, the receive thread is woken so the reply loop handles the item
            // without waiting out its 10-second sleep.
            this.inboundQueue.addElement(baseMessage);
            if (this.receiveThread != null) {
                if (!this.receiveThread.notified) {
                    this.receiveThread.notifyWaiters();
                }
            }
            else {
                this.receiveThread = this.startThread(1);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Sends payload as one or more SMS to address. The text must contain a space after at least
     * one character, or false is returned. The write connection and the incoming listener with its
     * receiver loop are each opened only once. If opening fails, the connection is closed, no part
     * can be sent, and the result is false.
     */
    public final boolean sendSms(final byte[] payload, final String address) {
        try {
            boolean sent = false;
            final String text = ChatTextUtil.fromBytes(payload);
            int spaceIndex = 0;
            if ((spaceIndex = text.indexOf(' ', 0)) <= 0) {
                return false;
            }
            if (this.connection == null) {
                try {
                    if (this.connection == null) {
                        this.connection = Connector.open(address, Connector.WRITE);
                    }
                    if (this.smsConnection == null) {
                        this.smsConnection = openSmsListener(3590, this);
                        this.listening = true;
                        this.smsReceiver = new WorkerLoop(this);
                        new Thread(this.smsReceiver).start();
                    }
                }
                catch (Exception ex) {
                    this.closeConnection();
                }
            }
            // Flag 11 selects binary messages. A single message is used when the payload fits in
            // 128 bytes (binary) or 140 (text). Longer texts are split after the first space into
            // chunks of at most 116 or 130 encoded bytes, leaving room for the tag.
            final boolean binary = NetworkConfig.getFlag((short)11);
            final Vector parts = new Vector();
            if (payload.length <= (binary ? 128 : 140)) {
                if (binary) {
                    parts.addElement(payload);
                }
                else {
                    parts.addElement(text);
                }
            }
            else {
                final String prefix = text.substring(0, spaceIndex);
                String rest = text.substring(spaceIndex + 1);
                while (rest.length() > 0) {
                    // The limit is in encoded bytes and the cut is in characters, so multibyte
                    // text gets fewer characters per part.
                    int partLength = rest.length();
                    final int restLength = partLength;
                    if (partLength > (binary ? 116 : 130)) {
                        partLength = (binary ? 116 : 130);
                    }
                    // Shrinks the chunk one character at a time until it encodes within the limit.
                    // It stops at one character even if that character alone is still too large,
                    // so the loop always ends.
                    while (partLength > 1 && rest.substring(0, partLength).getBytes(ChatTextUtil.getEncoding()).length > (binary ? 116 : 130)) {
                        --partLength;
                    }
                    parts.addElement(rest.substring(0, partLength));
                    // A chunk that takes all the remaining text empties it and ends the splitting
                    // loop.
                    if (restLength == partLength) {
                        rest = "";
                    }
                    else {
                        rest = rest.substring(partLength);
                    }
                }
                // Each part is tagged with its own letter followed by the letter of the last part.
                final char lastLetter = (char)(97 + parts.size() - 1);
                // For example, a text whose first word is "X", split into three chunks, gives "Xac
                // …", "Xbc …" and "Xcc …". In binary mode each tagged part is re-encoded to bytes.
                for (int i = 0; i < parts.size(); ++i) {
                    final String part = prefix + (char)(97 + i) + lastLetter + " " + (String)parts.elementAt(i);
                    if (binary) {
                        parts.setElementAt(part.getBytes(ChatTextUtil.getEncoding()), i);
                    }
                    else {
                        parts.setElementAt(part, i);
                    }
                }
            }
            // Each part is tried up to three times. The third failure throws out of the method.
            // The result reflects only the last part sent.
            for (int j = 0; j < parts.size(); ++j) {
                sent = false;
                Message message = null;
                int attempts = 0;
                while (!sent && attempts < 3 && this.connection != null) {
                    ++attempts;
                    try {
                        if (binary) {
                            message = ((MessageConnection)this.connection).newMessage("binary");
                            ((BinaryMessage)message).setPayloadData((byte[])parts.elementAt(j));
                        }
                        else {
                            message = ((MessageConnection)this.connection).newMessage("text");
                            ((TextMessage)message).setPayloadText((String)parts.elementAt(j));
                        }
                        ((MessageConnection)this.connection).send(message);
                        sent = true;
                    }
                    catch (Exception ex) {
                        sent = false;
                        if (attempts >= 3) {
                            throw ex;
                        }
                    }
                }
            }
            return sent;
        }
        catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Opens the socket used by mode 2. The access point lookup runs once per process under the
     * shared lock, and the URL is rewritten through it when an access point was found. An
     * IOException closes whatever is open and propagates unchecked.
     */
    private synchronized void openConnection(String url) {
        try {
            SocketConnection connection;
            synchronized (RequestDispatcher.connectLock) {
                if (!RequestDispatcher.apResolved) {
                    RequestDispatcher.apResolved = true;
                    final IAPInfo iapInfo = IAPInfo.getIAPInfo();
                    RequestDispatcher.accessPoint = iapInfo.getAccessPoint("MEdia Net");
                }
                if (RequestDispatcher.accessPoint != null) {
                    url = RequestDispatcher.accessPoint.getURL(url);
                }
                connection = (SocketConnection)Connector.open(url, Connector.READ_WRITE, true);
            }
            // The byte codes are SocketConnection's option constants: linger 0, delay 5,
            // keep-alive on, send buffer 4096 and receive buffer 8192.
            connection.setSocketOption((byte)1, 0);
            connection.setSocketOption((byte)0, 5);
            connection.setSocketOption((byte)2, 1);
            connection.setSocketOption((byte)4, 4096);
            connection.setSocketOption((byte)3, 8192);
            this.connection = connection;
            this.outputStream = connection.openOutputStream();
            this.inputStream = connection.openInputStream();
        }
        catch (IOException ex) {
            this.closeConnection();
            throw rethrow(ex);
        }
    }

    /**
     * Closes output, input and connection in that order. An IOException skips the remaining closes
     * and is rethrown, but the finally block still clears all three fields, so the next send
     * starts fresh.
     */
    private synchronized void closeConnection() {
        try {
            try {
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
                if (this.connection != null) {
                    this.connection.close();
                }
            }
            catch (IOException ex) {
                throw rethrow(ex);
            }
        }
        finally {
            this.connection = null;
            this.inputStream = null;
            this.outputStream = null;
        }
    }

    /**
     * Performs a single attempt. It resolves the target URL from the request's flags, closes a
     * connection that no longer fits, then sends over HTTP (modes 0 and 4) or SMS (mode 5). Errors
     * propagate to the send loop, which decides on retries and codes.
     */
    private byte[] sendRequest(final byte[] body, final Request pendingRequest, final Object[] results) {
        byte[] response = null;
        int attemptsLeft = 1;
        String url = pendingRequest.url;
        while (attemptsLeft > 0) {
            --attemptsLeft;
            final String[] urlParts = new String[3];
            try {
                final short mode = pendingRequest.flags;
                String targetUrl;
                if (mode == 5) {
                    targetUrl = url;
                }
                else if (mode != 0) {
                    ChatTextUtil.splitUrl(url, urlParts);
                    switch (mode) {
                        case 4: {
                            if (url.indexOf("https") == -1) {
                                String path = "";
                                if (!ChatTextUtil.isEmpty(urlParts[2]) && !urlParts[2].equals("/")) {
                                    path = urlParts[2];
                                }
                                final int portIndex = urlParts[1].indexOf(":");
                                String hostName = urlParts[1];
                                if (portIndex > -1) {
                                    hostName = urlParts[1].substring(0, portIndex);
                                }
                                targetUrl = "https://" + hostName + ":443" + path;
                                break;
                            }
                            targetUrl = url;
                            break;
                        }
                        default: {
                            throw new IllegalArgumentException("Unsupported connection mode");
                        }
                    }
                }
                else {
                    targetUrl = url;
                }
                // The order matters: closeIfIdle runs before connMode is updated, so it closes
                // according to the previous mode.
                if (this.currentUrl != null && !this.currentUrl.equals(targetUrl)) {
                    this.closeConnection();
                }
                else if (mode != this.connMode) {
                    this.closeIfIdle();
                }
                this.connMode = mode;
                this.currentUrl = targetUrl;
                String sendUrl;
                switch (this.connMode) {
                    case 0:
                    case 4: {
                        sendUrl = targetUrl;
                        break;
                    }
                    case 2: {
                        this.openConnection(targetUrl);
                        sendUrl = null;
                        break;
                    }
                    case 5: {
                        sendUrl = targetUrl;
                        break;
                    }
                    default: {
                        throw new IllegalArgumentException("Unsupported connection mode");
                    }
                }
                switch (pendingRequest.flags) {
                    case 2: {
                        break;
                    }
                    default: {
                        if (!ChatTextUtil.isEmpty(sendUrl)) {
                            url = sendUrl;
                        }
                        break;
                    }
                }
            }
            catch (SecurityException ex) {
                throw ex;
            }
            catch (Exception ex2) {
                throw ex2;
            }
            // The request's reason serves as the content type. It replaces any Content-Type header
            // already in the request's headers, and httpExchange also sends it as Accept.
            final String contentType = pendingRequest.reason;
            if (contentType != null && contentType.length() != 0) {
                if (pendingRequest.headers == null) {
                    pendingRequest.headers = new Hashtable();
                }
                pendingRequest.headers.remove("Content-Type");
                pendingRequest.headers.put("Content-Type", contentType);
            }
            // An empty body selects GET and any other body selects POST. httpExchange also chooses
            // its access mode from this.
            final String method = (body.length == 0) ? "GET" : "POST";
            try {
                switch (pendingRequest.flags) {
                    case 0:
                    case 4: {
                        response = this.httpExchange(body, method, url, pendingRequest, results);
                        break;
                    }
                    case 5: {
                        this.sendSms(body, url);
                        break;
                    }
                    default: {
                        throw new RuntimeException("Unsupported connection mode");
                    }
                }
            }
            catch (Throwable t) {
                // Any send failure closes a mode 0 or 2 connection before rethrowing, so the next
                // attempt reconnects.
                this.closeIfIdle();
                throw t;
            }
            if (this.connMode != 5 && results[0] != null) {
                ((Integer)results[0]).intValue();
            }
            this.closeIfIdle();
        }
        return response;
    }

    /**
     * Closes only for modes 0 and 2. Mode 4 and the SMS mode keep their connection, and close
     * errors are swallowed.
     */
    private void closeIfIdle() {
        try {
            switch (this.connMode) {
                case 2:
                case 0: {
                    this.closeConnection();
                    break;
                }
                case 4: {}
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Performs one HTTP exchange. It opens read-write for POST and read-only for GET, and returns
     * the body of a 200 response; any other code throws an IOException naming it. It fills the
     * caller's four result slots and always closes the streams and the connection.
     */
    private byte[] httpExchange(final byte[] body, final String method, final String address, final Request pendingRequest, final Object[] results) {
        try {
            HttpConnection httpConnection = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            byte[] responseBody = null;
            final int accessMode = ("POST".equals(method) ? Connector.READ_WRITE : Connector.READ);
            try {
                // Shares the one-time access point lookup and the connect lock with
                // openConnection, so the lookup and opens happen one at a time across threads.
                synchronized (RequestDispatcher.connectLock) {
                    if (!RequestDispatcher.apResolved) {
                        RequestDispatcher.apResolved = true;
                        final IAPInfo iapInfo = IAPInfo.getIAPInfo();
                        RequestDispatcher.accessPoint = iapInfo.getAccessPoint("MEdia Net");
                    }
                    String url = address;
                    if (RequestDispatcher.accessPoint != null) {
                        url = RequestDispatcher.accessPoint.getURL(address);
                    }
                    httpConnection = (HttpConnection)Connector.open(url, accessMode, true);
                }
                httpConnection.setRequestMethod(method);
                httpConnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
                httpConnection.setRequestProperty("Accept", pendingRequest.reason);
                if ("POST".equals(method)) {
                    httpConnection.setRequestProperty("Content-Language", "en-US");
                    httpConnection.setRequestProperty("Content-Type", pendingRequest.reason);
                }
                // The custom headers are applied last, so they override the Accept and
                // Content-Type values set above.
                if (pendingRequest.headers != null) {
                    final Enumeration keys = pendingRequest.headers.keys();
                    while (keys.hasMoreElements()) {
                        final String headerName = (String)keys.nextElement();
                        httpConnection.setRequestProperty(headerName, (String)pendingRequest.headers.get(headerName));
                    }
                }
                outputStream = httpConnection.openOutputStream();
                outputStream.write(body);
                inputStream = httpConnection.openInputStream();
                int responseCode;
                int contentLength;
                try {
                    responseCode = httpConnection.getResponseCode();
                    contentLength = (int)httpConnection.getLength();
                    // If the announced length exceeds 50000 bytes, memory is freed before the body
                    // is read. A length of -1 (unknown) makes readFully read byte by byte.
                    if (contentLength > 50000) {
                        ChatTextUtil.releaseMemory();
                    }
                }
                catch (Throwable t) {
                    ChatTextUtil.releaseMemory();
                    throw t;
                }
                results[0] = new Integer(responseCode);
                if (responseCode == 200) {
                    responseBody = readFully(inputStream, contentLength);
                }
                else {
                    throw new IOException("HTTP " + responseCode);
                }
                // The result slots are: 0 the response code, 1 the Location header, 2 TRUE on
                // success, and 3 Content-Encoding, or the Oz-Content-Encoding header when that is
                // empty.
                results[2] = new Boolean(true);
                results[1] = httpConnection.getHeaderField("Location");
                results[3] = httpConnection.getHeaderField("Content-Encoding");
                if (ChatTextUtil.isEmpty((String)results[3])) {
                    results[3] = httpConnection.getHeaderField("Oz-Content-Encoding");
                }
            }
            catch (Throwable t2) {
                throw t2;
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (httpConnection != null) {
                    httpConnection.close();
                }
            }
            return responseBody;
        }
        catch (Throwable t3) {
            throw rethrow(t3);
        }
    }

    /**
     * With length -1 it reads until end of stream. Otherwise it allocates exactly length bytes and
     * fills them. If the stream ends early, the tail stays zero: a length of 10 with only 6 bytes
     * available returns 10 bytes, the last 4 zero.
     */
    private static byte[] readFully(final InputStream inputStream, final int length) throws IOException {
        byte[] buffer = null;
        if (length == -1) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = inputStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            buffer = byteArrayOutputStream.toByteArray();
        }
        else {
            buffer = new byte[length];
            int i = 0;
            while (i < length) {
                final int count = inputStream.read(buffer, i, length - i);
                if (count < 0) {
                    break;
                }
                i += count;
            }
        }
        return buffer;
    }

    /**
     * Shuts down only when the host reports nothing pending. reset(true) shuts down regardless.
     */
    public final void stop() {
        this.reset(false);
    }

    /**
     * Clears both queues and drops queue, signals and forgets all three threads, sets idle, then
     * closes the SMS listener and the connection, ignoring errors. With state back at 0, the next
     * start or enqueue builds everything again.
     */
    public final void reset(final boolean force) {
        if (force || this.host.hasNoPending()) {
            this.inboundQueue.removeAllElements();
            this.sendQueue.removeAllElements();
            this.queue = null;
            if (this.heartbeatThread != null) {
                this.heartbeatThread.signal();
                this.heartbeatThread = null;
            }
            RequestDispatcher.idle = true;
            if (this.receiveThread != null) {
                this.receiveThread.signal();
                this.receiveThread = null;
            }
            if (this.sendThread != null) {
                this.sendThread.signal();
                this.sendThread = null;
            }
            try {
                this.stopListener();
                this.closeConnection();
            }
            catch (Exception ex) {}
            this.state = 0;
        }
    }

    // Fails a stalled send or a request that has waited more than 90 seconds for its reply.
    public final void checkTimeouts(final WorkerThread workerThread) {
        while (!workerThread.notified) {
            final long currentTimeMillis = System.currentTimeMillis();
            final int timeout = 90000;
            // A send that has been running more than 90 seconds fails the head request with 2001.
            // The old send thread is signalled and a fresh one started, so the queue keeps moving.
            if (this.sendThread != null && this.sendThread.waitStart != 0L && currentTimeMillis - this.sendThread.waitStart > timeout) {
                this.failRequest((Request)this.sendQueue.firstElement());
                if (this.sendThread != null) {
                    this.sendThread.signal();
                }
                this.sendThread = this.startThread(2);
            }
            else if (this.queue != null) {
                final Enumeration elements = this.queue.elements();
                while (elements.hasMoreElements()) {
                    final Request failRequest = (Request)elements.nextElement();
                    final long elapsed = (failRequest != null) ? currentTimeMillis - failRequest.startTime : 0L;
                    if (elapsed > timeout) {
                        this.failRequest(failRequest);
                        break;
                    }
                }
            }
            if (!workerThread.notified) {
                workerThread.waitFor(10000);
            }
        }
    }

    /**
     * Removes the request from queue and sendQueue, clears activeRequest and reports 2001 to the
     * handler. Exceptions thrown by the handler are ignored.
     */
    private void failRequest(final Request pendingRequest) {
        this.queue.removeElement(pendingRequest);
        this.activeRequest = null;
        this.removeFromSendQueue(pendingRequest);
        if (pendingRequest.handler != null) {
            try {
                pendingRequest.handler.onResult(2001, "", null, pendingRequest.payload);
            }
            catch (Exception ex) {}
        }
    }

    private void removeFromSendQueue(final Request pendingRequest) {
        synchronized (this.queueLock) {
            this.sendQueue.removeElement(pendingRequest);
        }
    }

    static boolean isListening(final RequestDispatcher requestDispatcher) {
        return requestDispatcher.listening;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // T is inferred as RuntimeException at call sites, so the unchecked cast lets the original
        // throwable, checked or not, propagate unchanged. The declared return type lets callers
        // write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * Serializes the access point lookup and Connector.open calls across threads and instances.
     */
    private static final Object connectLock = new Object();
    /**
     * Set before the lookup runs, so a failed lookup is never repeated. accessPoint then stays
     * null and URLs are used unchanged.
     */
    private static boolean apResolved = false;
    private static AccessPoint accessPoint = null;
    /**
     * Incoming SMS listener connection, separate from the write-side connection used for sending.
     */
    private MessageConnection smsConnection = null;
}
