/*
 * Queues outgoing contact requests and sends them one at a time over HTTP from a background
 * thread, reporting each outcome through the request's resource callback. A singleton owns two
 * low-priority WakeableTask threads. The request thread takes the head of the request queue,
 * serializes it with ByteConverter, sends it through httpRequest and parses the reply with
 * Callback.parse. The response thread drains the responses vector and replaces the request thread
 * if one request runs longer than 90 seconds. start must run before submit accepts anything,
 * because stopped begins true, and the open connection and its streams live in shared fields so
 * any path can close them.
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
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class RequestManager {

    /**
     * The SIGNAL values serve twice: as the manager's state (0 after reset, 1 once started) and as
     * the mode handed to startThread, where 1 selects the response loop and 2 the request loop.
     */
    final static short SIGNAL_SKIP = 0;

    final static short SIGNAL_WAITING_MODE = 2;
    final static short SIGNAL_WAITING_CONNECTION = 1;

    /**
     * These modes are compared with ContactRequest.level; 0 and 4 are both sent through
     * httpRequest, and any other level makes sendRequest or resolveUrl throw.
     */
    final static short MODE_TCP_HTTP = 0;
    final static short MODE_USB_HTTP = 4;

    final static short MODE_SOCKET = 2;

    /**
     * Static, so it is shared by every instance; while true, submit silently drops new requests.
     */
    public static boolean stopped = true;

    public NetworkSettings network = null;
    
    private WakeableTask responseThread;
    private WakeableTask requestThread;
    private Vector requests = null;
    private Vector responses = null;
    
    
    /**
     * Once this is 1, start returns at once without starting threads, until reset puts it back to
     * 0.
     */
    private short state = 0;

    /**
     * Compared by prepareConnection with the next destination to decide whether the previous
     * streams must be closed.
     */
    private String currentUrl;
    private Connection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    
    public ContactRequest currentRequest = null;
    
    public  static short  savedMode  = MODE_TCP_HTTP;
    public  static short  savedFlags = 0;
    private static RequestManager instance;
    private short connMode;
    
    /**
     * Guards insertions and removals on the requests vector; reads such as firstElement in the
     * request loop are made outside it.
     */
    private Object queueLock = new Object();


    private RequestManager(NetworkSettings network) {
        this.network = network;
        this.requests = new Vector(1, 1);
        this.responses = new Vector(2, 2);


        // The property holds "flags;mode" and defaults to the current static values, so a missing
        // or unparsable part leaves that value unchanged.
        String s = IconText.getPropertyOr("NetConnMode", savedFlags + ";" + savedMode);
        String[] v = IconText.splitSemicolon(s);
        savedFlags = (short) IconText.parseIntOr(v[0], savedFlags);
        savedMode = (short) IconText.parseIntOr(v[1], savedMode);
    }


    /**
     * @return the instance of the RequestManager. If the instance does not exist
     *          then the instance is create.
     */
    public synchronized static RequestManager getInstance(NetworkSettings n) {
        // Later calls do not build a new manager; they only swap in the given NetworkSettings,
        // which reset consults.
        if (instance == null) {
            instance = new RequestManager(n);
        } else {
            instance.network = n;
        }

        return instance;
    }

    /**
     * Starts the request and response manager threads.
     *
     * @return true if started.
     */
    public final boolean start() {
        if (state == SIGNAL_WAITING_CONNECTION) {
            return true;
        }

        // Cleared before the threads start so that requests submitted from now on are queued
        // rather than dropped.
        stopped = false;

        if (responseThread == null) {
            responseThread = startThread(SIGNAL_WAITING_CONNECTION);
        }

        if (requestThread == null) {
            requestThread = startThread(SIGNAL_WAITING_MODE);
        }

        state = SIGNAL_WAITING_CONNECTION;
        return true;
    }

    public final void reset() {
        // With no network available, reset leaves queues, threads and the connection exactly as
        // they are.
        if (!network.isAvailable()) {
            return;
        }

        responses.removeAllElements();
        requests.removeAllElements();

        // Setting stopped before signalling the threads makes submit reject work while the loops
        // wind down; the task references are dropped so the next start builds fresh threads.
        stopped = true;

        if (responseThread != null) {
            responseThread.signal();
            responseThread = null;
        }

        if (requestThread != null) {
            requestThread.signal();
            requestThread = null;
        }

        closeQuietly();
        state = SIGNAL_SKIP;
    }

    /**
     * The mode is read back by the task's run method through its timeout field; any exception
     * escaping a loop ends that thread silently.
     */
    private WakeableTask startThread(final int mode) {
        Runnable task = new WakeableTask(mode) {
            private final RequestManager owner = RequestManager.this;

            public final void run() {
                try {
                    if (timeout == SIGNAL_WAITING_CONNECTION) {
                        RequestManager.runResponseLoop(owner, this);
                    }
                    else if (timeout == SIGNAL_WAITING_MODE) {
                        RequestManager.runRequestLoop(owner, this);
                    }
                } catch (Exception e) { }
            }
        };

        Thread thread = new Thread(task);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();

        try {
            // The caller is held for 100 ms after the thread starts, before the task is returned.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        return (WakeableTask) task;
    }

    /**
     * Runs on the request thread until its task is signaled, and handles one queued request per
     * pass. The request stays at the head of the queue while it is in flight and is removed only
     * after its outcome has been reported, so cancelRequests can recognise it through
     * currentRequest.
     */
    private void processRequests(WakeableTask myTask) {
        byte[] requestData = null;

        while (!myTask.signaled) {
            ContactRequest nextRequest = null;
            byte[] responseData = null;

            try {
                if (requests.isEmpty()) {
                    nextRequest = null;
                    requestData = null;
                } else {
                    // The head is only peeked here, not removed; a retry simply finds the same
                    // request again on the next pass.
                    Thread.sleep(200L);

                    boolean nextRequestNull = null == (ContactRequest)requests.firstElement();

                    if (!nextRequestNull) {
                        nextRequest = (ContactRequest)requests.firstElement();
                        requestData = null;
                    }
                    
                    this.currentRequest = nextRequest;
                    
                    // Stamps the start of work on this request; checkTimeout on the response
                    // thread fails it once more than 90000 ms pass before the stamp is cleared.
                    myTask.lastRun = System.currentTimeMillis();

                    if (requestData == null) {
                        try {
                            requestData = ByteConverter.toByteArray(nextRequest.elements, nextRequest.type);
                        } catch (Exception e) {
                            requestData = null;
                        } catch (Throwable t2) {
                            // Reset the caches and try once more
                            IconText.resetCaches();

                            try {
                                requestData = ByteConverter.toByteArray(nextRequest.elements, nextRequest.type);
                            } catch (Exception e2) {
                                requestData = null;
                            } catch (Throwable t3) {
                                requestData = null;
                            }
                        }
                    }

                    if (requestData == null) {
                        // Unserializable requests are dropped and reported with code 2004 and no
                        // response element.
                        this.removeRequest(nextRequest);

                        if (nextRequest.resource != null) {
                            nextRequest.resource.onResponse(2004, "", null, nextRequest.tag);
                        }
                    } else {
                        try {
                            responseData = null;

                            System.gc();
                            responseData = this.sendRequest(requestData, nextRequest);
                        } catch (Exception ioe) {
                            int handledErrorCode = 0;

                            if (!myTask.signaled) {
                                // httpRequest throws IOException("HTTP " + code) for any status
                                // other than 200. That case is reported as 200202 plus the request
                                // label parsed as an integer, so label "4" gives 200206. A label
                                // that is not a number throws here and falls to the outer handler,
                                // which reports 2009.
                                if (ioe instanceof IOException && ioe.toString().indexOf("HTTP") > -1) {
                                    int consumed = Integer.parseInt(nextRequest.label);
                                    handledErrorCode = 200202 + consumed;
                                } else if (ioe instanceof SecurityException) {
                                    handledErrorCode = 2008;
                                } else {
                                    // Report an error only once the retries are used up
                                    if (!canRetry(nextRequest)) {
                                        handledErrorCode = 2009;
                                    }
                                }

                                if (handledErrorCode != 0) {
                                    this.removeRequest(nextRequest);
                                    if (nextRequest.resource != null) {
                                        nextRequest.resource.onResponse(handledErrorCode, "", null, nextRequest.tag);
                                    }
                                }
                            }

                            // A handled error has already been reported, and a retry keeps the
                            // request queued, so the response step is skipped.
                            continue;
                        } catch (Throwable t3) {
                            // The continue above skips the idle wait, so a retried request is sent
                            // again after only the 200 ms pause at the top of the loop.
                            throw t3;
                        }

                        // If the task was signaled while the request was in flight, for example
                        // because it was replaced after a timeout, the result is discarded
                        // unreported.
                        if (!myTask.signaled) {
                            System.currentTimeMillis();

                            Callback nextResponse = null;

                            // Process the response
                            if (responseData != null && responseData.length > 0) {
                                // Responses over 50000 bytes trigger a cache reset before parsing;
                                // a parse failure leaves nextResponse null but the callback still
                                // reports code 0.
                                if (responseData.length > 50000) {
                                    IconText.resetCaches();
                                }

                                try {
                                    nextResponse = Callback.parse(responseData);
                                } catch (Exception ex) {
                                } catch (Throwable t) {
                                }
                            }

                            System.gc();

                            if (nextRequest.handler != null) {
                                nextRequest.handler.setProgress(null, 80);
                            }

                            this.currentRequest = nextRequest;
                            if (nextRequest.resource != null) {
                                nextRequest.resource.onResponse(0 /* NO ERROR */, "", nextResponse, nextRequest.tag);
                            }

                            System.gc();

                            this.currentRequest = null;
                            // The request leaves the queue only after its callback returns.
                            this.removeRequest(nextRequest);
                        }
                    }
                }
            } catch (Exception e) {
                // Anything thrown elsewhere in the pass, including by a callback, drops the
                // request and reports 2009; failures inside that report are swallowed.
                this.currentRequest = null;
                this.removeRequest(nextRequest);

                if (nextRequest.resource != null) {
                    try {
                        nextRequest.resource.onResponse(2009, "", null, nextRequest.tag);
                    } catch (Exception e2) { }
                }
            } catch (Throwable t4) {
                this.currentRequest = null;
                this.removeRequest(nextRequest);

                if (nextRequest.resource != null) {
                    try {
                        nextRequest.resource.onResponse(2009, "", null, nextRequest.tag);
                    } catch (Exception ex2) { } catch (Throwable t5) { }
                }
            }

            if (!myTask.signaled) {
                // Reset the progress time [Needed to check timeouts]
                myTask.lastRun = 0L;

                // The emptiness check is repeated while holding the task's monitor, so the thread
                // only waits when no request is queued.
                synchronized (myTask) {
                    if (!myTask.signaled && requests.isEmpty()) {
                        myTask.waitFor(0);
                    }
                }
            }
        }
    }

    /**
     * Runs on the response thread. Each pass discards the head of the responses vector, checks the
     * request thread for a timeout and then waits.
     */
    private void processResponses(WakeableTask n) {
        while (!n.signaled) {
            try {
                System.gc();

                if (!responses.isEmpty()) {
                    Callback nextResponse = (Callback)responses.firstElement();
                    responses.removeElement(nextResponse);
                }

                // This thread also watches the request thread for timeouts
                if (!n.signaled) {
                    checkTimeout();
                }

                if (!n.signaled && responses.isEmpty()) {
                    // This line runs only when responses is empty, so the wait is 10000 ms, and
                    // timeouts are noticed on the next wake-up.
                    n.waitFor(responses.isEmpty() ? 10000 : 200);
                }
            } catch (Exception ex) {
            } catch (Throwable t3) {
            }
        }
    }

    /**
     * Counts retries on the request itself: values 0, 1 and 2 are raised to 1, 2 and 3 and allow
     * another try, so a request gets at most four attempts before this returns false.
     */
    private static boolean canRetry(ContactRequest nextRequest) {
        if (nextRequest.retries < 3) {
            nextRequest.retries++;
            
            return true;
        }
        
        return false;
    }

    private void checkTimeout() {
        long timeNow = System.currentTimeMillis();

        // Check request timeout
        if (this.requestThread != null && this.requestThread.lastRun != 0L && timeNow - this.requestThread.lastRun > 90000L) {
            // The head of the queue is assumed to be the stalled request; an empty queue throws
            // here, and processResponses swallows that.
            failTimedOut((ContactRequest)requests.firstElement());

            if (this.requestThread != null) {
                // The old thread is only signaled, not stopped; whenever its blocked call returns,
                // it sees the signal and exits without reporting.
                this.requestThread.signal();
            }

            // Replace the stalled request thread
            this.requestThread = startThread(SIGNAL_WAITING_MODE);
        }
    }
    
    private void failTimedOut(ContactRequest r) {
        this.removeRequest(r);
        
        if (r.resource != null) {
            // Timed-out requests are reported with code 2001 and a fixed status element parsed
            // from a literal, rather than a null response.
            Element pResponse = Element.parse("WV12ST23 ST=(400,\"Timeout\")".getBytes());

            try {
                r.resource.onResponse(2001, "", pResponse, r.tag);
            } catch (Exception e) {
            }
        }
    }

    private void removeRequest(ContactRequest nextRequest) {
        synchronized (queueLock) {
            requests.removeElement(nextRequest);
        }
    }

    /**
     * Requests whose mode is greater than 0 jump to the front of the queue, others join the back.
     * Null requests, and any request while stopped is true, are ignored, and every exception is
     * swallowed.
     */
    public final void submit(ContactRequest n) {
        try {
            if (n == null || stopped) {
                return;
            } else {
                System.gc();
            }

            // Prioritised requests go to the front of the queue
            synchronized (this.queueLock) {
                if (n.mode > 0) {
                    this.requests.insertElementAt(n, 0);
                } else {
                    this.requests.addElement(n);
                }
            }

            // A missing request thread is created on demand; otherwise the waiting thread is woken
            // to pick up the new request.
            if (this.requestThread == null) {
                this.requestThread = this.startThread(SIGNAL_WAITING_MODE);
            } else {
                this.requestThread.notifyWaiters();
            }

            if (n.handler != null) {
                n.handler.setProgress(null, 15);
            }
        } catch (Exception e) {
        }
    }
    
    private synchronized void openSocket(String addr) throws Exception {
        try {
            // Mode 3 is Connector.READ_WRITE and true asks for timeout exceptions; on an
            // IOException everything opened so far is closed before it is rethrown.
            SocketConnection socket = (SocketConnection) Connector.open(addr, 3, true);
            
            socket.setSocketOption(SocketConnection.LINGER, 0);
            socket.setSocketOption(SocketConnection.DELAY, 5);
            socket.setSocketOption(SocketConnection.KEEPALIVE, 1);
            socket.setSocketOption(SocketConnection.SNDBUF, 4096);
            socket.setSocketOption(SocketConnection.RCVBUF, 8192);
            
            this.connection =  socket;
            
            this.outputStream = socket.openOutputStream();
            this.inputStream = socket.openInputStream();
        } catch (IOException e) {
            this.closeStreams();
            throw e;
        }
    }
    

    /**
     * Closes output, input and then the connection. The fields are nulled in finally even when a
     * close throws; in that case the first IOException propagates and the later closes are
     * skipped.
     */
    private synchronized void closeStreams() throws IOException {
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
        } catch (IOException e) {
            throw e;
        } finally {
            this.connection = null;
            this.inputStream = null;
            this.outputStream = null;
        }
    }
    
    
    /**
     * retryCount starts at 1, so the loop body runs exactly once. Any failure closes the
     * connection and propagates to processRequests, which owns the retry policy. The request loop
     * only calls this with non-null data, so the method is POST there.
     */
    private byte[] sendRequest(byte[] pData, ContactRequest pRequest) throws Exception {
        System.gc();
        byte[] pResponse = null;
        
        int retryCount = 1;
        String retryHost = pRequest.name; 
        
        while (retryCount > 0) {
            retryCount--;
            
            String[] addrInfo = new String[3];

            try {
                prepareConnection(pRequest.level, retryHost, addrInfo);
            } catch (SecurityException e) {
                throw e;
            } catch (Exception e) {
                throw e;
            }

            byte[] postData = pData;
            Object[] args = new Object[3];
            String method = postData == null ? "GET" : "POST";

            try {
                switch (pRequest.level) {
                    case RequestManager.MODE_TCP_HTTP:
                    case RequestManager.MODE_USB_HTTP:
                        pResponse = httpRequest(postData, method, pRequest.name, pRequest, args);
                        break;
                    default:
                        throw new RuntimeException("Unsupported connection mode");
                }
            } catch (Exception ex) {
                closeConnection();
                throw ex;
            } 

            // args holds the HTTP status at index 0, the Location header at 1 and a success flag
            // at 2.
            if (args[0] != null) {
                ((Integer) args[0]).intValue();
            }
            
            closeConnection();
            System.gc();
        }

        byte[] response = pResponse;
        
        System.gc();
        
        if (pRequest.handler != null) {
            pRequest.handler.setProgress(null, 60);
        }
        
        return response;
    }

    /**
     * A change of destination closes the previous streams, and a change of mode alone closes the
     * connection. HTTP modes open nothing here, because httpRequest opens its own connection; only
     * MODE_SOCKET connects in advance.
     */
    private void prepareConnection(short level, String addr, String[] aParts) throws Exception {
        String destination = resolveUrl(addr, level, aParts);

        if (this.currentUrl != null && !this.currentUrl.equals(destination)) {
            this.closeStreams();
        } else if (level != this.connMode) {
            this.closeConnection();
        }

        this.connMode = level;
        this.currentUrl = destination;

        switch (this.connMode) {
            case RequestManager.MODE_TCP_HTTP:
            case RequestManager.MODE_USB_HTTP:
                return;
            case RequestManager.MODE_SOCKET:
                this.openSocket(destination);
                return;
            default:
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    /**
     * Close failures are swallowed so that cleanup after an error never replaces the original
     * exception.
     */
    private void closeConnection() {
        try {
            switch (this.connMode) {
                case RequestManager.MODE_TCP_HTTP:
                case RequestManager.MODE_USB_HTTP:
                case RequestManager.MODE_SOCKET:
                    this.closeStreams();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            return;
        }
    }

    private void closeQuietly() {
        try {
            this.closeStreams();
        } catch (Exception e) { }
    }

    private static void parseUrl(String url, String[] aParts) {
        int nProtoPos = url.indexOf("://");
        int nSlashPos = -1;
        String host = null;
        // The path defaults to a single slash
        String path = "/";

        if (nProtoPos != -1) {

            nSlashPos = url.indexOf('/', nProtoPos + 3);
            if (nSlashPos != -1) {
                path = url.substring(nSlashPos);
                host = url.substring(nProtoPos + 3, nSlashPos);
            } else {
                host = url.substring(nProtoPos + 3);
            }

            aParts[0] = url.substring(0, nProtoPos + 3);
            aParts[1] = host;
            aParts[2] = path;
        }
    }

    /**
     * HTTP modes use the address unchanged; for any other mode the address is split into aParts
     * and then an IllegalArgumentException is thrown.
     */
    private String resolveUrl(String addr, short connMode, String[] aParts) {
        switch (connMode) {
            case MODE_TCP_HTTP:
            case MODE_USB_HTTP:
                return addr;
            default:
                parseUrl(addr, aParts);
                throw new IllegalArgumentException("Unsupported connection mode");
        }
    }


    private byte[] httpRequest(
            byte[] abRequest,
            String method,
            String addr,
            ContactRequest pRequest,
            Object[] outArr) throws IOException {
        byte[] response = null;
        OutputStream out = null;
        int incomingLength = 0;

        // Connector.READ_WRITE (3) is needed to write a POST body; other methods open read-only
        // (1).
        int ioMode = "POST".equals(method) ? 3 : 1;
        
        HttpConnection hc = (HttpConnection) Connector.open(
            addr,
            ioMode,
            true);
        // Stored at once so closeStreams can release the connection if any later step throws.
        this.connection = hc;

        if (pRequest.handler != null) {
            pRequest.handler.setProgress(null, 25);
        }
        
        hc.setRequestMethod(method);
        hc.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
        
        // description doubles as the Accept type and, for POST, the Content-Type. Extra headers
        // come from the attributes table, whose keys and values must be Strings.
        hc.setRequestProperty("Accept", pRequest.description);
        if ("POST".equals(method)) {
            hc.setRequestProperty("Content-Language", "en-US");
            hc.setRequestProperty("Content-Type", pRequest.description);
            if (pRequest.attributes != null) {
                Enumeration enumAttribs = pRequest.attributes.keys();
                while (enumAttribs.hasMoreElements()) {
                    String key = (String) enumAttribs.nextElement();
                    hc.setRequestProperty(key, (String) pRequest.attributes.get(key));
                }
            }
        
            out = hc.openOutputStream();
            this.outputStream = out;
            out.write(abRequest);
            
            if (pRequest.handler != null) {
                pRequest.handler.setProgress(null, 40);
            }
        }
        
        this.connection = hc;
        this.outputStream = out;
        InputStream in = hc.openInputStream();
        this.inputStream = in;
        int code;
        try {
            code = hc.getResponseCode();
            // getLength gives -1 when the server sends no length, which readFully handles by
            // reading to end of stream.
            incomingLength = (int) hc.getLength();
        } catch (IOException e) {
            throw e;
        }
        
        outArr[0] = new Integer(code);

        // Read the response if there should be one
        if (code == 200) {
            try {
                // Only IOExceptions from reading propagate; any other failure is swallowed and
                // leaves the response null.
                response = readFully(in, incomingLength);
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
            } catch (Throwable t) {
            }
        } else {
            throw new IOException("HTTP " + code);
        }

        outArr[2] = new Boolean(true);
        outArr[1] = hc.getHeaderField("Location");

        return response;
    }

    /**
     * For a known length the buffer is exactly that size and filled by repeated reads: length 10
     * read as 6 then 4 bytes ends after two calls, while an early end of stream throws
     * EOFException. For -1 bytes are copied one at a time until end of stream; a length of 0
     * returns an empty array.
     */
    private static byte[] readFully(InputStream inputStream, int s16ContentLength) throws IOException {
        byte[] abResponse = null;
        int nOffset = 0;

        if (s16ContentLength == -1) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int ch;
            
            while ((ch = inputStream.read()) != -1) {
                baos.write(ch);
            }
            
            abResponse = baos.toByteArray();
        } else {
            abResponse = new byte[s16ContentLength];
            int readLength;
            while (nOffset < s16ContentLength) {
                readLength = s16ContentLength - nOffset;
                readLength = inputStream.read(abResponse, nOffset, readLength);
                if (readLength < 0) {
                    throw new EOFException();
                }
                nOffset += readLength;
            }
        }

        return abResponse;
    }
    

    /**
     * Drops queued work for the given resource from both vectors, but the request currently in
     * flight is kept and still gets its callback.
     */
    public final void cancelRequests(Object resource) {
        if (requests != null) {
            removeRequestsFor(this.requests, resource);
        }

        if (responses != null) {
            removeRequestsFor(this.responses, resource);
        }
    }

    /**
     * The index advances only when nothing is removed, because removeElement shifts later elements
     * down; a null resource removes nothing.
     */
    private synchronized void removeRequestsFor(Vector objs, Object resource) {
        if (resource == null) {
            return;
        }

        ContactRequest nm = null;
        int idx = 0;

        synchronized (queueLock) {
            while (idx < objs.size()) {
                nm = (ContactRequest) objs.elementAt(idx);

                if (nm.resource == resource && nm != currentRequest) {
                    objs.removeElement(nm);
                } else {
                    idx++;
                }
            }
        }
    }

    /**
     * Appends every queued request for the resource, including one in flight, to toSend and
     * returns the total size of toSend, counting anything it already held.
     */
    public final int collectRequests(Object resource, Vector toSend) {
        synchronized (queueLock) {
            Enumeration enumeration = requests.elements();

            while (enumeration.hasMoreElements()) {
                ContactRequest request;
                if ((request = (ContactRequest) enumeration.nextElement()).resource == resource) {
                    toSend.addElement(request);
                }
            }
        }

        return toSend.size();
    }

    /**
     * Only blocks further submissions; running threads and already queued requests are left alone.
     */
    public static void stopAll() {
        stopped = true;
    }
    
    /**
     * Static entry points used by the anonymous task in startThread to run each loop on the owning
     * manager.
     */
    public static void runResponseLoop(RequestManager m, WakeableTask n) {
        m.processResponses(n);
    }

    public static void runRequestLoop(RequestManager m, WakeableTask n) {
        m.processRequests(n);
    }
}
