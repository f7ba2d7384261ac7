/*
 * Keeps a single engine that queues outbound requests and delivers them over HTTP on a background
 * send thread, reporting each outcome to the request's owner through onResponse: 0 on success,
 * otherwise a status such as 2001, 2004, 2008, 2009, 2010 or 200202 plus the request id. addWork
 * puts a request in outQueue and wakes the sender. runSendLoop renders the head request and passes
 * it through sendRequest2, setConnectionMode, resolveUrl, sendHttp and readResponse, then removes
 * it from the queue. A second thread wakes about every 10 seconds and replaces the sender if one
 * attempt has run for more than 90 seconds. Requests are only accepted after start has cleared
 * suspended; stop empties both queues, ends the threads and closes any socket.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;

public final class TransportEngine {
    /**
     * Static and true until start runs; while true, addWork drops requests without any callback,
     * and stop sets it back.
     */
    public static boolean suspended = true;
    /**
     * Both threads are null while the engine is stopped; start creates only the missing ones, and
     * checkAndHandleTimeout swaps in a fresh sender.
     */
    private WorkerThread recvThread;
    private WorkerThread sendThread;
    /**
     * Pending OutboundRequest objects, worked strictly from the head; priority requests are
     * inserted at index 0, and additions and removals happen under lock.
     */
    private Vector outQueue;
    /**
     * The receive loop takes out its head element on each pass.
     */
    private Vector inQueue;
    /**
     * The static defaults below are overridden in the constructor from the "NetConnMode" property.
     */
    public static short netAuthMode;
    public static short netConnMode;
    private static TransportEngine instance;
    /**
     * Consulted by stop to decide whether a non-forced stop may proceed; every getInstance call
     * replaces it.
     */
    public Scheduler sessions = null;
    /**
     * 1 while running, 0 after construction or stop; start uses it to return early.
     */
    private short state = 0;
    private Object lock = new Object();
    /**
     * The request the send loop is working on; it is compared by identity with the queue head to
     * tell a retry from a new request, and removeOwnedFrom never removes it.
     */
    public OutboundRequest currentWork = null;
    /**
     * Mode from the last setConnectionMode call; closeConnection decides from it whether anything
     * must be closed.
     */
    private short connectionMode;
    /**
     * Last resolved URL; a different URL on the next send closes the persistent socket first.
     */
    private String connUrl;
    /**
     * The connection and its two streams are set only by openPersistentSocket and are reset to
     * null by closePersistentSocket.
     */
    private Connection connection;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * Queues start small and grow by one or two slots, since only a few requests are expected at
     * once.
     */
    private TransportEngine(Scheduler sessions) {
        this.sessions = sessions;
        this.outQueue = new Vector(1, 1);
        this.inQueue = new Vector(2, 2);
        // the setting is stored as "connMode;authMode"
        String[] modes = StringUtil.split(StringUtil.getProperty("NetConnMode", new StringBuffer().append(netConnMode).append(";").append(netAuthMode).toString()));
        netConnMode = (short) StringUtil.parseInt(modes[0], netConnMode);
        netAuthMode = (short) StringUtil.parseInt(modes[1], netAuthMode);
    }

    /**
     * Synchronized so that two first callers cannot build two engines; a later caller keeps the
     * existing engine and only replaces its sessions, so the last caller's scheduler wins.
     */
    public static synchronized TransportEngine getInstance(Scheduler sessions) {
        if (instance != null) {
            instance.sessions = sessions;
        } else {
            Log.info("OZC_TransportEngine.getInstance() No engine exists, creating a new one.");
            instance = new TransportEngine(sessions);
        }

        return instance;
    }

    /**
     * Calling it again while running is a no-op; suspended is cleared before the threads exist, so
     * a request added right after start is queued rather than dropped. Both paths return true.
     */
    public final boolean start() {
        Log.info("Starting Engine");
        if (this.state == 1) {
            Log.info("OZC_TransportEngine.startEngine() Engine is running already");
            return true;
        } else {
            suspended = false;
            if (this.recvThread == null) {
                this.recvThread = this.startThread(1);
            }

            if (this.sendThread == null) {
                this.sendThread = this.startThread(2);
            }

            this.state = 1;
            return true;
        }
    }

    /**
     * Unless forced, nothing happens while the scheduler still reports activity; sessions is only
     * consulted when force is false.
     */
    public final void stop(boolean force) {
        Log.info("Stopping Engine");
        if (force || this.sessions.isIdle()) {
            Log.info("OZC_TransportEngine.stopEngine() No active sessions, stopping");

            // Queued requests are discarded here without calling their owners, and the send loop
            // then finds an empty queue.
            this.inQueue.removeAllElements();
            this.outQueue.removeAllElements();

            suspended = true;
            if (this.recvThread != null) {
                this.recvThread.shutdown();
                this.recvThread = null;
            }

            if (this.sendThread != null) {
                this.sendThread.shutdown();
                this.sendThread = null;
            }

            // Closes the socket whatever the current connection mode is.
            closeAllConnections();

            this.state = 0;
        }

    }

    /**
     * Kind 1 runs the receive loop and kind 2 the send loop; any other kind makes run return at
     * once. The thread gets priority 1, which is Thread.MIN_PRIORITY, and the caller pauses 100 ms
     * so the worker has started before the reference is stored.
     */
    private WorkerThread startThread(int kind) {
        WorkerThread worker = new WorkerThread(kind) {
            public final void run() {
                try {
                    if (kind == 1) {
                        Log.info("Engine - Started mRecvMsgThread");
                        TransportEngine.runRecvThread(TransportEngine.this, this);
                        Log.info("Engine - Released mRecvMsgThread");
                    } else if (kind == 2) {
                        Log.info("Engine - Started mSendMsgThread");
                        TransportEngine.runSendThread(TransportEngine.this, this);
                        Log.info("Engine - Released mSendMsgThread");
                    }

                } catch (Exception e) {
                    // Each loop catches Throwable per pass, so reaching this handler ends that
                    // worker thread.
                    Log.error(new StringBuffer().append("Engine::run th=").append(kind).toString(), e);
                }
            }
        };


        Thread thread;
        (thread = new Thread(worker)).setPriority(1);
        thread.start();

        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }

        return worker;
    }

    /**
     * The rendered message is declared outside the loop so that a retried request keeps its bytes;
     * the request stays at the head, matches currentWork, and the next pass sends the same message
     * again without rendering it.
     */
    private void runSendLoop(WorkerThread worker) {
        byte[] message = null;

        while (!worker.stopped) {
            Log.debug(new StringBuffer().append("Work - tc=").append(Thread.activeCount()).toString());

            OutboundRequest request = null;
            int errorCode = -1;

            try {
                if (!this.outQueue.isEmpty()) {
                    Log.info("que is not empty");
                    // Every pass that finds work waits 200 ms first, so a retry follows the failed
                    // attempt by at least that long.
                    Thread.sleep(200L);
                    Log.info("OZC_TransportEngine.runSendMessage - work it");

                    // A different head means a new request, so the cached message is dropped.
                    // After a success currentWork is null, so the next head always counts as new;
                    // a priority request inserted mid-retry also counts as new.
                    if (this.currentWork != (OutboundRequest) this.outQueue.firstElement()) {
                        request = (OutboundRequest) this.outQueue.firstElement();
                        message = null;
                        this.currentWork = request;
                    } else
                        request = this.currentWork;

                    // Marks the start of this attempt for the watchdog; it is reset to 0 after the
                    // pass so an idle sender is never seen as hanging.
                    worker.lastActivity = System.currentTimeMillis();
                    boolean failed = false;

                    // a message kept from a failed attempt is resent without rendering it again
                    if (message == null) {
                        try {
                            // Payloads over 10000 elements get a heap cleanup first, because
                            // rendering them may need a large buffer.
                            if (request.payload.length > 10000)
                                StringUtil.freeHeap();

                            message = BaseMessage.render(request.payload, request.format);

                        } catch (Throwable renderError) {
                            Log.error("Msg render failed", renderError);
                            message = null;
                            // Only an OutOfMemoryError earns a second render after freeing heap;
                            // any other render failure leaves message null and ends in 2004 below.
                            if (renderError instanceof OutOfMemoryError) {
                                StringUtil.freeHeap();

                                try {
                                    message = BaseMessage.render(request.payload, request.format);
                                } catch (Throwable retryError) {
                                    // When both renders fail, the owner is told 2010 here, and
                                    // then also 2004 through the null-message path and the outer
                                    // catch.
                                    request.owner.onResponse(2010, "", null, request.context);
                                    System.gc();
                                    message = null;
                                }
                            }
                        }
                    }

                    try {
                        Log.trace(new StringBuffer().append("OZC_TransportEngine.runSendMessage() msg out: ")
                                .append(message == null ? "[NULL]" : (message.length == 0 ? "empty" : (message.length < 10000 ? StringUtil.bytesToString(message) : "Message too large to be displayed."))).toString());
                    } catch (Exception e) {
                        Log.error("OZC_TransportEngine.runSendMessage", e);
                    }

                    if (message == null) {
                        Log.info("OZC_TransportEngine.runSendMessage ERROR WVCSP: WVPrimitive not supported for this binding");
                        // errorCode is set before throwing because the outer catch reports
                        // whatever code was set last.
                        errorCode = 2004;
                        throw new IllegalArgumentException("Unsupported transaction, empty send message");
                    }
                    if (message.length < 10000)
                        Log.trace(new StringBuffer().append("MO: '").append(StringUtil.bytesToString(message)).append("'").toString());
                    else {
                        Log.trace("MO: Message is too big to be displayed.");
                    }
                    if (message.length > 10000) {
                        System.gc();
                    }

                    Object response = null;

                    try {
                        response = this.sendMessage(message, request, false);
                        Log.trace(new StringBuffer().append("MT: '")
                                .append(request.format == 3 ? (String) response : StringUtil.bytesToString((byte[]) response)).append("'").toString());
                    } catch (Throwable sendError) {
                        // Memory errors skip the retry logic and go straight to the outer catch,
                        // which reports 2010.
                        if (sendError instanceof OutOfMemoryError) {
                            Log.info("caughtThrowable2: OUT OF MEMORY");
                            throw sendError;
                        }

                        failed = true;
                        if (!worker.stopped) {
                            int sendErrorCode = 0;
                            // HTTP failures are reported as 200202 plus the request id
                            if (sendError instanceof IOException && sendError.toString().indexOf("HTTP") > -1) {
                                // The request id must parse as an integer; an id of "5" gives
                                // 200207. Only an IOException whose text contains "HTTP", as
                                // sendHttp produces for non-200 statuses, is mapped this way.
                                sendErrorCode = 200202 + Integer.parseInt(request.id);
                            } else if (sendError instanceof SecurityException) {
                                sendErrorCode = 2008;
                            }

                            boolean retry;
                            // shouldRetry counts the attempt even when a code is already set, so
                            // HTTP and security failures use up a retry but are still reported at
                            // once.
                            if (!(retry = shouldRetry(request))) {
                                Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage caught an exception:").append(sendError.toString()).append(", throwing it...").toString());
                                errorCode = 2009;
                                sendErrorCode = 2009;
                            }
                            // A nonzero code ends the request now. With code 0 and retry allowed,
                            // nothing is thrown: failed stays true, the request stays at the head,
                            // and the next pass resends it.
                            if (sendErrorCode != 0) {
                                Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage Error while sending: ").append(sendErrorCode).toString());
                                errorCode = sendErrorCode;
                                throw sendError;
                            } else if (!retry) {
                                Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage Unknown Error while sending: ").append(sendErrorCode).toString());
                                errorCode = 2003;
                                throw sendError;
                            }
                        }
                    }

                    if (!failed && !worker.stopped) {
                        System.currentTimeMillis();
                        Log.debug("Message Sent");

                        RequestHandle handle = null;

                        // Only a non-empty response produces a handle: a String yields a fresh
                        // handle and bytes are parsed. A null or empty response still reports 0 to
                        // the owner, with a null handle.
                        if ((response instanceof String && response != null && ((String) response).length() > 0) || (response instanceof byte[] && response != null && ((byte[]) response).length > 0)) {
                            try {
                                if (response instanceof String)
                                    Log.trace(new StringBuffer().append("OZC_TransportEngine.runSendMessage() msg in: ").append(StringUtil.bytesToString(((String) response).getBytes())).toString());
                                else {
                                    Log.trace(new StringBuffer().append("OZC_TransportEngine.runSendMessage() msg in: ").append(StringUtil.bytesToString((byte[]) response)).toString());
                                }

                            } catch (Exception e) {
                                Log.error("OZC_TransportEngine.runSendMsg", e);
                            }
                            if (response instanceof String) {
                                handle = RequestHandle.create();
                            } else if (response instanceof byte[]) {
                                handle = RequestHandle.parse((byte[]) response);
                            }
                        } else
                            Log.trace("OZC_TransportEngine.runSendMessage() null response");

                        System.gc();
                        // currentWork points at the request during the callback, so an owner that
                        // calls clearQueues from onResponse cannot remove it; it is removed
                        // explicitly two lines later.
                        this.currentWork = request;

                        if (request.owner != null) {
                            request.owner.onResponse(0, "", handle, request.context);
                        }

                        System.gc();
                        this.currentWork = null;
                        this.removeFromOutQueue(request);
                    }
                } else {
                    Log.debug("Que was empty.");
                    request = null;
                    message = null;
                }
            } catch (Throwable e) {
                Log.info(new StringBuffer().append("caughtException: ").append(e.toString()).toString());
                Log.error("Work ", e);
                this.currentWork = null;
                if (e instanceof OutOfMemoryError) {
                    errorCode = 2010;
                    Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage Error while sending: ").append(2010).toString());
                }

                if (e instanceof IOException) {
                    errorCode = 200202 + Integer.parseInt(request.id);
                    Log.info(new StringBuffer().append("OZC_TransportEngine.runSendMessage Error while sending: ").append(errorCode).toString());
                }

                if (request != null) {
                    this.removeFromOutQueue(request);
                    Log.info("  Removing the element from the queue.");
                    if (request.owner != null) {
                        try {
                            // Owner callback failures are ignored so that the loop keeps running.
                            request.owner.onResponse(errorCode != -1 ? errorCode : 2009, "", null, request.context);
                        } catch (Exception callbackError) {
                        }
                    }
                }
            }

            // Emptiness is checked while holding the worker's monitor before waiting; addWork
            // calls wakeUp after enqueuing, so new work ends the wait.
            if (!worker.stopped) {
                worker.lastActivity = 0L;
                Log.info("OZC_TransportEngine.runSendMsg() WorkDone");
                synchronized (worker) {
                    if (!worker.stopped && this.outQueue.isEmpty()) {
                        Log.info("OZC_TransportEngine.runSendMsg() No messages to send, waitForWork");
                        worker.waitForWork(0);
                    }
                }
            }
        }

    }

    /**
     * Each pass forces a collection, logs memory, discards the inQueue head, runs the hang check
     * and then waits up to 10000 ms. The hang check therefore runs about every 10 seconds even
     * when nothing arrives.
     */
    private void runRecvLoop(WorkerThread worker) {
        while (!worker.stopped) {
            try {
                System.gc();
                Log.info(new StringBuffer().append("Memory free: ").append(Runtime.getRuntime().freeMemory()).append(" / ").append(Runtime.getRuntime().totalMemory()).toString());

                RequestHandle handle;
                if (!this.inQueue.isEmpty()) {
                    handle = (RequestHandle) this.inQueue.firstElement();
                    this.inQueue.removeElement(handle);
                }

                if (!worker.stopped) {
                    this.checkAndHandleTimeout();
                }

                if (!worker.stopped && this.inQueue.isEmpty()) {
                    long timeout = 10000L;
                    if (!this.inQueue.isEmpty()) {
                        timeout = 200L;
                    }

                    worker.waitForWork((int) timeout);
                }
            } catch (Throwable e) {
                // Errors, including one from the hang check, are logged and the loop continues.
                Log.error("runRecvMessage", e);
            }
        }

    }

    /**
     * Allows three retries per request: counts 0, 1 and 2 return true and increment, and at count
     * 3 it returns false. A request therefore makes at most four attempts before 2009.
     */
    private static boolean shouldRetry(OutboundRequest request) {
        Log.debug("OZC_TransportEngine.evalRetryAndFallback()");

        if (request.retryCount < 3) {
            Log.debug(new StringBuffer().append("OZC_TransportEngine.evalRetryAndFallback() Trying to resend, retry count ").append(request.retryCount).toString());
            ++request.retryCount;
            return true;
        } else {
            Log.debug("OZC_TransportEngine.evalRetryAndFallback() No resending.");
            return false;
        }
    }

    /**
     * A sender counts as hanging only while lastActivity is nonzero, that is, during an attempt,
     * and only after more than 90000 ms. Its head request is failed with 2001, the old worker is
     * shut down, and a new sender is started in its place.
     */
    private void checkAndHandleTimeout() {
        Log.info("OZC_TransportEngine.checkAndHandleTimeout()");
        long now = System.currentTimeMillis();

        if (this.sendThread != null && this.sendThread.lastActivity != 0L && now - this.sendThread.lastActivity > 90000L) {
            Log.info("SendMessage Thread hanging");
            onTimeout((OutboundRequest) this.outQueue.firstElement());
            if (this.sendThread != null) {
                this.sendThread.shutdown();
            }

            this.sendThread = this.startThread(2);
        }
    }

    /**
     * Clearing currentWork makes the replacement sender treat the next head as a new request, so
     * it renders that request itself.
     */
    private void onTimeout(OutboundRequest request) {
        this.currentWork = null;
        this.removeFromOutQueue(request);
        if (request.owner != null) {
            try {
                request.owner.onResponse(2001, "", null, request.context);
            } catch (Exception e) {
                Log.error("ProcessTransactionTimeout, tried to call work.mOwner.rcvServermsg, but failed", e);
            }
        }

    }

    /**
     * Shares lock with addWork, so a removal cannot interleave with an insertion at the head.
     */
    private void removeFromOutQueue(OutboundRequest request) {
        Log.info(new StringBuffer().append("OZC_TransportEngine.removeWorkFromOutQueue id=").append(request.id).toString());
        synchronized (this.lock) {
            this.outQueue.removeElement(request);
        }
    }

    /**
     * A null request is ignored. With startEngine false on a stopped engine, the request is
     * dropped because suspended is still true.
     */
    public final void addWork(OutboundRequest request, boolean startEngine) {
        if (request != null) {
            if (startEngine) {
                this.start();
            }

            if (suspended) {
                Log.info(new StringBuffer().append("addWorkToQutQ - Engine is suspended, not adding to Q").append(request.id).toString());
            } else {
                System.gc();
                Log.info(new StringBuffer().append("addWorkToQutQ - wv method=").append(request.id).toString());

                synchronized(this.lock) {
                    // Priority requests jump ahead of everything queued, including a request that
                    // is being retried; that request's cached message is then discarded and
                    // rendered again when it reaches the head.
                    if(request.priority > 0)
                        outQueue.insertElementAt(request, 0);
                    else
                        outQueue.addElement(request);
                }

                Log.info("addWorkToQutQ Element added.");
                // A missing sender is recreated here so that queued work is not stranded.
                if(this.sendThread == null) {
                    Log.info("OZC_TransportEngine.addWorkToOutQueue Sending thread shouldn't have been null.");
                    this.sendThread = this.startThread(2);
                } else {
                    Log.info("addWorkToQutQ trying to wakeup mSendMsgThread.");
                    this.sendThread.wakeUp();
                }

                Log.info("addWorkToQutQ mSendMsgThread is ready.");
            }
        }

    }

    /**
     * Opens a read-write socket with timeouts enabled and stores it along with both streams. The
     * option codes are the SocketConnection constants LINGER, DELAY, KEEPALIVE, SNDBUF and RCVBUF,
     * in that order. Any partly opened state is closed before the IOException is rethrown.
     */
    private synchronized void openPersistentSocket(String url) throws Exception {
        try {
            Log.info(new StringBuffer().append("Opening Persistent Socket: URL=").append(url).toString());

            SocketConnection socket;
            (socket = (SocketConnection) Connector.open(url, Connector.READ_WRITE, true)).setSocketOption((byte) 1, 0);
            socket.setSocketOption((byte) 0, 5);
            socket.setSocketOption((byte) 2, 1);
            socket.setSocketOption((byte) 4, 4096);
            socket.setSocketOption((byte) 3, 8192);
            this.connection = socket;
            this.outputStream = ((OutputConnection) this.connection).openOutputStream();
            this.inputStream = ((InputConnection) this.connection).openInputStream();

            Log.info("HTTPEngine.openPersistentSocket: connection opened");
        } catch (IOException e) {
            Log.error("HTTPEngine.openPersistentSocket: failed to open the socket", e);
            this.closePersistentSocket();
            throw e;
        }
    }

    /**
     * Safe to call when nothing is open. If one close fails, the later closes are skipped, but the
     * finally block still resets all three fields before the exception propagates.
     */
    private synchronized void closePersistentSocket() throws IOException {
        Log.info("Closing persistent socket");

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

            Log.info("connection closed");
        } catch (IOException e) {
            Log.error("HTTPEngine.openPersistentSocket: failed to close the socket", e);
            throw e;
        } finally {
            this.connection = null;
            this.inputStream = null;
            this.outputStream = null;
        }
    }

    /**
     * The boolean is ignored. The four-slot array collects the response code, the Location header,
     * a done flag and the content encoding from sendHttp.
     */
    private byte[] sendMessage(byte[] message, OutboundRequest request, boolean unused) throws Throwable {
        // results: response code, Location, done flag, content encoding
        return this.sendRequest2(message, request, new Object[4]);
    }

    /**
     * Makes exactly one attempt, because attempts starts at 1. resolveUrl accepts only modes 0 and
     * 4, so any other mode throws during URL resolution before a connection is opened.
     */
    private byte[] sendRequest2(byte[] payload, OutboundRequest request, Object[] results) throws Throwable {
        System.gc();

        byte[] response = null;
        int attempts = 1;
        String target = request.target;
        Log.trace(new StringBuffer().append("sendRequest: target=").append(target).append(", netAuthRequired=").append(false).append(", netAuthTokenRequired=").append(false).toString());


        while (attempts > 0) {
            --attempts;
            String[] urlParts = new String[3];

            try {
                String effectiveUrl = setConnectionMode(request.connectionMode, target, urlParts);

                switch (request.connectionMode) {
                    case 2:
                        break;
                    default:
                        if (!StringUtil.isEmpty(effectiveUrl)) {
                            target = effectiveUrl;
                        }
                        break;
                }
            } catch (SecurityException e) {
                Log.info("Fatal error - Security Exception.");
                throw e;
            } catch (Exception e) {
                throw e;
            }

            request.setHeader("Content-Type", request.contentType);
            // An empty payload is sent as GET and anything else as POST.
            String method = payload.length == 0 ? "GET" : "POST";

            try {
                switch (request.connectionMode) {
                    case 0:
                    case 4:
                        response = sendHttp(payload, method, target, request, results);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    default:
                        throw new RuntimeException("Unsupported connection mode");
                }
            } catch (Throwable e) {
                Log.error(new StringBuffer().append("OZC_TransportEngine.sendRequest(): While sending: ").append(e.getMessage()).toString(), e);
                Log.info(new StringBuffer().append("caughtThrowable sendRequest(): ").append(e.toString()).toString());
                // Connection state is reset before the error propagates to runSendLoop, which
                // decides about retries.
                this.closeConnection();
                throw e;
            }

            if (results[0] != null) {
                ((Integer) results[0]).intValue();
            }

            this.closeConnection();
            System.gc();
        }

        return response;
    }

    /**
     * Switching to a different URL closes the persistent socket. A mode change with the same URL
     * goes through closeConnection, which only acts in modes 0 and 2.
     */
    private String setConnectionMode(short mode, String url, String[] urlParts) throws Exception {
        Log.info(new StringBuffer().append("setConnectionMode: mode=").append(mode).append(", old mode=").append(this.connectionMode).append(", URL=").append(url).toString());

        String effectiveUrl = resolveUrl(url, mode, urlParts);

        Log.info(new StringBuffer().append("setConnectionMode: effective conection URL=").append(effectiveUrl).toString());
        if (this.connUrl != null && !this.connUrl.equals(effectiveUrl)) {
            this.closePersistentSocket();
        } else if (mode != this.connectionMode) {
            this.closeConnection();
        }

        this.connectionMode = mode;
        this.connUrl = effectiveUrl;

        switch (this.connectionMode) {
            case 0:
            case 4:
                return effectiveUrl;
            case 1:
            case 3:
            default:
                throw new IllegalArgumentException("Unsupported connection mode");
            case 2:
                this.openPersistentSocket(effectiveUrl);
                return null;
        }
    }

    /**
     * Close failures are only logged, so callers on error paths are not hit by a second exception.
     */
    private void closeConnection() {
        Log.info(new StringBuffer().append("Closing connection, mode=").append(this.connectionMode).append(", connUrl=").append(this.connUrl).toString());

        try {
            switch (this.connectionMode) {
                case 0:
                case 2:
                    this.closePersistentSocket();
                default:
            }
        } catch (Exception e) {
            Log.error("Failed to close connection", e);
        }
    }

    /**
     * Used by stop; any failure is printed and swallowed.
     */
    private void closeAllConnections() {
        try {
            this.closePersistentSocket();
        } catch (Exception e) {
            Log.info("OZC_TransportEngine.closeAllConnections() Exception");
            e.printStackTrace();
        }
    }

    private static String resolveUrl(String url, short mode, String[] urlParts) {
        if (mode == 0)
            return url;
        StringUtil.splitUrl(url, urlParts);

        switch (mode) {
            case 4:
                // plain URLs are rewritten to HTTPS on port 443
                if (url.indexOf("https") == -1) {
                    String path = "";
                    if (!StringUtil.isEmpty(urlParts[2]) && !urlParts[2].equals("/")) {
                        path = urlParts[2];
                    }

                    String host = urlParts[1];
                    if (host.indexOf(":") > -1) {
                        host = host.substring(0, host.indexOf(":"));
                    }

                    return new StringBuffer().append("https://").append(host).append(":443").append(path).toString();
                }
                return url;
            default:
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    /**
     * Opens a fresh HttpConnection for each request, in READ mode (1) for GET and READ_WRITE mode
     * (3) for POST, and writes the body. Opening the input stream then completes the exchange.
     * Request headers are applied after the fixed ones, so they can override them. Only status 200
     * is read; any other status throws.
     */
    private byte[] sendHttp(byte[] body, String method, String url, OutboundRequest request, Object[] results) throws Throwable {
        HttpConnection http = null;
        InputStream input = null;
        OutputStream output = null;
        byte[] response = null;

        Log.trace(new StringBuffer().append("PLAIN http req, url=").append(url).toString());

        byte accessMode = 1;
        if ("POST".equals(method))
            accessMode = 3;
        try {
            (http = (HttpConnection) Connector.open(url, accessMode, true)).setRequestMethod(method);
            http.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            http.setRequestProperty("Accept", request.contentType);
            if ("POST".equals(method)) {
                http.setRequestProperty("Content-Language", "en-US");
                http.setRequestProperty("Content-Type", request.contentType);
            } else if ("GET".equals(method)) {
            }

            if (request.headers != null) {
                Enumeration keys = request.headers.keys();

                while (keys.hasMoreElements()) {
                    String key = (String) keys.nextElement();

                    http.setRequestProperty(key, (String) request.headers.get(key));
                }
            }

            Log.trace("********Opening output stream");
            output = ((OutputConnection) http).openOutputStream();
            Log.trace("********Writing to out stream");
            output.write(body);
            Log.trace("dohttp post out done");

            input = ((InputConnection) http).openInputStream();
            Log.debug("PLAIN http - connected");

            int responseCode;
            int length;

            try {
                responseCode = http.getResponseCode();
                length = (int) ((ContentConnection) http).getLength();
                // Bodies over 50000 bytes get a heap cleanup before they are buffered in memory.
                if (length > 50000) {
                    Log.info("Receiving big image, free up heap");
                    StringUtil.freeHeap();
                }
            } catch (Throwable e) {
                Log.info(new StringBuffer().append("caughtEx1 e:").append(e.toString()).toString());
                StringUtil.freeHeap();
                throw e;
            }

            Log.debug(new StringBuffer().append("dohttp st : ").append(responseCode).append(" len : ").append(length).toString());
            results[0] = new Integer(responseCode);

            // Any other status throws an IOException naming the code, which the caller reports as
            // an HTTP error.
            if (responseCode == 200) {
                response = readResponse(input, length);
            } else {
                Log.info(new StringBuffer().append("ServRespError=").append(responseCode).toString());
                throw new IOException("HTTP " + responseCode);
            }

            // The headers are read after the body has been consumed but before the finally block
            // closes the connection.
            results[2] = new Boolean(true);
            results[1] = http.getHeaderField("Location");
            results[3] = http.getHeaderField("Content-Encoding");
            if (StringUtil.isEmpty((String) results[3])) {
                results[3] = http.getHeaderField("Oz-Content-Encoding");
            }
        } catch (Throwable e) {
            Log.info(new StringBuffer().append("caughtThrowable1: ").append(e.toString()).toString());
            Log.error("PLAIN http: Throwable Caught: ", e);
            throw e;
        } finally {
            // Closes input, then output, then the connection; an exception from one close skips
            // the later ones.
            if (input != null) {
                input.close();
            }

            if (output != null) {
                output.close();
            }

            if (http != null) {
                http.close();
            }
        }


        return response;
    }

    /**
     * With a length of -1 the body is read byte by byte until end of stream. With a known length
     * it is read in chunks of up to 4096 bytes: 10000 bytes come as 4096, 4096 and 1808. A length
     * of 0 returns an empty array. A stream that ends early throws EOFException, which has no
     * "HTTP" in its text and so goes through the retry path.
     */
    private static byte[] readResponse(InputStream input, int length) throws IOException {
        byte[] data;

        // a length of -1 means the server sent no Content-Length
        if (length < 0) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int read;
            while ((read = input.read()) != -1) {
                buffer.write(read);
            }

            data = buffer.toByteArray();
        } else {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 4096));
            byte[] chunk = new byte[4096];
            int remaining = length;

            while (remaining > 0) {
                int count = input.read(chunk, 0, Math.min(chunk.length, remaining));
                if (count == -1) {
                    throw new EOFException("Response shorter than Content-Length");
                }
                buffer.write(chunk, 0, count);
                remaining -= count;
            }

            data = buffer.toByteArray();
        }

        return data;
    }

    /**
     * A null owner removes nothing. The request currently being sent is never removed.
     */
    public final void clearQueues(Object owner) {
        Log.info(new StringBuffer().append("OZC_TransportEngine.clearQueues() Clearing elmenents, owner = ").append(owner).toString());
        if (this.outQueue != null) {
            this.removeOwnedFrom(this.outQueue, owner);
        }

        if (this.inQueue != null) {
            this.removeOwnedFrom(this.inQueue, owner);
        }

    }

    /**
     * The index advances only when an element is kept, because removing an element shifts the
     * later ones left; removing the first of [A, A, B] leaves the check at index 0.
     */
    private synchronized void removeOwnedFrom(Vector queue, Object owner) {
        if (owner == null) {
            return;
        }

        int index = 0;

        while (index < queue.size()) {
            OutboundRequest work;
            if ((work = (OutboundRequest) queue.elementAt(index)).owner == owner && work != this.currentWork) {
                Log.info(new StringBuffer().append("OZC_TransportEngine.clearQueues() found in mOutQ element: ").append(work.id).toString());
                queue.removeElement(work);
            } else {
                ++index;
            }
        }

    }

    /**
     * Bad arguments are only logged. The return value is the size of result, so elements the
     * caller had already put in it are counted too.
     */
    public final int getMyElements(Object owner, Vector result) {
        if (result == null || owner == null) {
            Log.info("OZC_TransportEngine.getMyElements, invalid parameters");
        }

        synchronized(this.lock) {
            Enumeration elements = this.outQueue.elements();

            while (elements.hasMoreElements()) {
                OutboundRequest work;
                if ((work = (OutboundRequest) elements.nextElement()).owner == owner) {
                    result.addElement(work);
                }
            }

            return result.size();
        }
    }

    /**
     * Static bridges through which the anonymous worker in startThread enters the private loops.
     */
    public static void runRecvThread(TransportEngine engine, WorkerThread worker) {
        engine.runRecvLoop(worker);
    }

    public static void runSendThread(TransportEngine engine, WorkerThread worker) {
        engine.runSendLoop(worker);
    }

}
