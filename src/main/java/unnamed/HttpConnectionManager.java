/*
 * Keeps one shared manager that queues TransactionRequest objects, sends them over HTTP on
 * background worker threads and reports each outcome to the request's owner through onComplete.
 * addRequest puts a request on requestQueue and wakes a worker. processRequests encodes the head
 * request with Codec and sends it through sendAndNotify, sendWithRetry, connect and sendHttp, or
 * for download requests through sendRequest. processResponses drains responseQueue and replaces a
 * worker whose request runs past its deadline. Per-host cookie strings are loaded from a
 * CookieStore in the constructor, chosen per request by selectCookieSlot, refreshed from response
 * headers and written back by reset; connect must run before sendHttp because it sets the cookie
 * slot that sendHttp reads.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.pki.Certificate;
import javax.microedition.pki.CertificateException;

/*
 * Queues HTTP transactions, runs them on worker threads and keeps
 * cookies between application sessions.
 */
public final class HttpConnectionManager {

    /**
     * Starts true and is cleared only by start; addRequest drops requests while it is true, and
     * reset sets it back.
     */
    public static boolean idle;
    /**
     * Built by createWorker(1) in start; apart from start and reset, nothing in this class uses
     * it.
     */
    private WorkerThread requestWorker;
    /**
     * Built by createWorker(2); addRequest wakes it after enqueueing, and checkResponseTimeout
     * reads its waitTime and replaces it when the active request overruns.
     */
    private WorkerThread responseWorker;
    /**
     * Requests waiting to be sent, head first; processRequests always works on the head, and
     * additions and removals go through queueLock.
     */
    private Vector requestQueue = null;
    private Vector responseQueue = null;
    private short connectionMode;
    /**
     * Last URL built by connect; when the next URL differs, the open connection is closed before
     * the new one is used.
     */
    private String currentUrl;
    /**
     * Shared with its two streams: openConnection and sendRequest set the connection, and
     * closeConnection always sets all three back to null.
     */
    private Connection connection;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Both modes are defaults for the NetConnMode application property and are overwritten by the
     * constructor.
     */
    public static short primaryMode = 0;
    public static short secondaryMode = 0;
    private static HttpConnectionManager instance;
    /**
     * When isAvailable() is false, reset() returns without clearing anything.
     */
    public ConnectionPolicy policy = null;
    /**
     * 0 means stopped and 1 started; start returns early while it is 1.
     */
    private short state = 0;
    private Object queueLock = new Object();
    /**
     * The request being processed; removeByOwner never removes it, and isTimedOut takes its
     * deadline from it.
     */
    public TransactionRequest activeRequest = null;
    private Object waitLock = new Object();
    /**
     * Record key under which the list of cookie set names is saved.
     */
    private static String cookieKey = "COOKF";
    /**
     * saveCookies writes only when this is true; updateDirtyFlag sets it from the active set's
     * stored flag.
     */
    private boolean cookiesDirty;
    /**
     * Stays null until a response body carries a number; while null, sendWithRetry first sends a
     * query to the URL in setting 43.
     */
    private static String msisdn = null;
    /**
     * Names of the stored cookie sets, compared with each request's contentType; it can be null
     * when nothing was saved.
     */
    private static String cookieNames[];
    /**
     * One string array per set, read as alternating pairs: even index a URL prefix, odd index
     * "milliseconds;cookie value".
     */
    private String cookieValues[][] = (String[][]) null;
    private String cookieStartMarks[];
    private String cookieEndMarks[];
    private boolean cookieDirtyFlags[];
    /**
     * Number of leading header fields in each stored record before the cookie values begin.
     */
    private short fieldCount = 3;
    /**
     * The same array object as the matched cookieValues entry, so writes made in sendHttp change
     * cookieValues and are persisted by saveCookies.
     */
    private String hostPairs[] = null;
    private String activeCookieName = null;
    private short activeCookieIndex = -1;
    /**
     * Odd index in hostPairs of the cookie string for the current URL, or -1 when no set or host
     * matched.
     */
    private int activeCookieSlot;

    static 
    {
        idle = true;
    }

    private HttpConnectionManager(ConnectionPolicy connectionpolicy)
    {
        policy = connectionpolicy;
        requestQueue = new Vector(1, 1);
        responseQueue = new Vector(2, 2);
        // The property is read as "secondary;primary", for example "4;0" gives secondaryMode 4 and
        // primaryMode 0; the current values serve as the default text and as the fallbacks when
        // parsing fails.
        String as[] = StringUtil.splitSemicolon(StringUtil.getAppPropertyOr("NetConnMode", new StringBuffer().append(secondaryMode).append(";").append(primaryMode).toString()));
        secondaryMode = (short)StringUtil.parseIntOr(as[0], secondaryMode);
        primaryMode = (short)StringUtil.parseIntOr(as[1], primaryMode);
        loadCookies();
    }

    /**
     * Later calls keep the same queues, workers and cookies and only swap in the new policy.
     */
    public static synchronized HttpConnectionManager getInstance(ConnectionPolicy connectionpolicy) {
        if (instance != null) {
            instance.policy = connectionpolicy;
        }
        else instance = new HttpConnectionManager(connectionpolicy);
        return instance;
    }

    private static void setMsisdn(String s) {
        // Empty input is ignored, so msisdn stays null until a non-empty number arrives.
        if (!StringUtil.isEmpty(s)) msisdn = s;
    }

    /*
     * This method loads the cookies from the previous session and 
     * keep it for using in the current session
     */
    private void loadCookies() {
        // Room for two sets only; every stored record is [start mark, end mark, "T" or "F",
        // value...], so {"s","e","T","u","v"} loads as marks s and e, flag true and values
        // {"u","v"}.
        cookieValues = new String[2][];
        cookieStartMarks = new String[2];
        cookieEndMarks = new String[2];
        cookieDirtyFlags = new boolean[2];
        cookieNames = new String[0];
        CookieStore store;
        String fields[];
        store = new CookieStore("HTTPCOOKIES", 2048, 2048, false);
        int num;
        // cookieNames takes whatever load returns, including null, which selectCookieSlot checks
        // for.
        if ((cookieNames = store.load(cookieKey)) == null) {
            num = 0;
        }
        else {
            // Names beyond the second are kept in cookieNames but their records are not loaded.
            num = Math.min(cookieNames.length, 2);
        }
        for (int index = 0; index < num; index++) {
            fields = store.load(cookieNames[index]);
            cookieValues[index] = new String[fields.length - fieldCount];
            cookieStartMarks[index] = fields[0];
            cookieEndMarks[index] = fields[1];
            cookieDirtyFlags[index] = fields[2].equals("T");
            System.arraycopy(fields, fieldCount, cookieValues[index], 0, cookieValues[index].length);
        }

        store.close();
    }

    /**
     * Writes the name list, then for each set its three header fields with save and its values
     * with saveExtra, matching the layout loadCookies reads.
     */
    private void saveCookies() {
        if (cookiesDirty) {
            // The flag is cleared before writing, so a second call does nothing until another
            // cookie update marks the store dirty.
            cookiesDirty = false;
            CookieStore cookiestore;
            cookiestore = new CookieStore("HTTPCOOKIES", 2048, 2048, true);
            cookiestore.save(cookieKey, cookieNames);
            for (int i = 0; i < cookieNames.length; i++) {
                cookiestore.save(cookieNames[i], new String[] {
                             cookieStartMarks[i], cookieEndMarks[i], cookieDirtyFlags[i] ? "T" : "F"
                         });
                cookiestore.saveExtra(cookieNames[i], cookieValues[i]);
            }

            cookiestore.close();
        }
    }

    /**
     * The store becomes dirty only when the active set was saved with "T"; updating a set stored
     * with "F" clears the flag.
     */
    private void updateDirtyFlag() {
        if (cookieDirtyFlags[activeCookieIndex])
            cookiesDirty = true;
        else
            cookiesDirty = false;
    }

    //Starts both worker threads
    public final boolean start() {
        // Calling it again while started does nothing; workers that already exist are kept.
        if (state == 1) return true;
        idle = false;
        if (requestWorker == null) requestWorker = createWorker(1);
        if (responseWorker == null) responseWorker = createWorker(2);
        state = 1;
        return true;
    }

    //This is to reset the entire set up
    public final void reset() {
        reset(false);
    }

    public final void reset(boolean flag) {
        // A false flag makes the reset depend on the policy; reset(true) always clears queues,
        // stops both workers, saves cookies and closes the connection.
        if (!flag && !policy.isAvailable()) return;
        responseQueue.removeAllElements();
        requestQueue.removeAllElements();
        idle = true;
        if (requestWorker != null) {
            requestWorker.stop();
            requestWorker = null;
        }
        if (responseWorker != null) {
            responseWorker.stop();
            responseWorker = null;
        }
        // Cookies are saved before state drops to 0, so cookie updates made during the session are
        // written when the manager stops.
        saveCookies();
        closeSilently();
        state = 0;
    }

    /**
     * The run method branches on the worker's priority field: 1 runs processResponses and 2 runs
     * processRequests; any exception ends the thread quietly.
     */
    private WorkerThread createWorker(int i) {
        WorkerThread workerthread = new WorkerThread(i) {
            public final void run() {
                try {
                    if (priority == 1) {
                        HttpConnectionManager.runResponses(HttpConnectionManager.this, this);
                        return;
                    }
                    if (priority == 2) {
                        HttpConnectionManager.runRequests(HttpConnectionManager.this, this);
                    }
                } catch (Exception exception) {
                }
            }
        };
        Thread thread;
        (thread = new Thread(workerthread)).setPriority(1);
        thread.start();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException interruptedexception) {
        }
        return workerthread;
    }

    /**
     * Runs until the worker is stopped, taking one look at the head of requestQueue per pass; the
     * encoded body abyte0 is kept across passes while the same request stays at the head, so a
     * retry resends it without encoding again.
     */
    private void processRequests(WorkerThread workerthread) {
        byte abyte0[] = null;
        while (!workerthread.stopped) {
            TransactionRequest transactionrequest = null;
            Object aobj[] = null;
            int i = -1;
            try {
                if (!requestQueue.isEmpty()) {
                    // Every pass with work waits 200 ms first.
                    Thread.sleep(200L);
                    // Compared by identity; a new head request drops the cached body so it is
                    // encoded afresh.
                    if (activeRequest != (TransactionRequest)requestQueue.firstElement()) {
                        transactionrequest = (TransactionRequest)requestQueue.firstElement();
                        abyte0 = null;
                        activeRequest = transactionrequest;
                    } else {
                        transactionrequest = activeRequest;
                    }
                    // Throwing sends a cancelled request to the catch below, where it is removed
                    // again and its owner still gets onComplete with 2011 because no other code
                    // was set.
                    if (transactionrequest.cancelled) {
                        activeRequest = null;
                        removeRequest(transactionrequest);
                        throw new Exception();
                    }
                    // checkResponseTimeout measures elapsed time from this stamp; it is reset to 0
                    // at the end of each pass.
                    workerthread.waitTime = System.currentTimeMillis();
                    // Phase marker read by isTimedOut: 1 uses the request's priority as the limit,
                    // 2 (set once sending starts) uses attempts, 0 uses the 90 s default.
                    transactionrequest.timeoutMs = 1;
                    // Type 5 goes through sendRequest and DownloadSession instead of a
                    // Codec-encoded body.
                    if (transactionrequest.requestType == 5) {
                        sendRequest(transactionrequest);
                        closeForMode();
                        activeRequest = null;
                        removeRequest(transactionrequest);
                    } else {
                        if (abyte0 == null) {
                            try {
                                if (transactionrequest.items.length > 10000) {
                                    StringUtil.collectGarbage();
                                }
                                abyte0 = Codec.encode(transactionrequest.items, transactionrequest.requestType);
                            } catch (Throwable throwable) {
                                abyte0 = null;

                                // After OutOfMemoryError the encode is tried once more after a
                                // collection; if that fails too the owner gets 2010 and
                                // transactionrequest is set to null, so the catch below does not
                                // report it a second time.
                                if (throwable instanceof OutOfMemoryError) {
                                    StringUtil.collectGarbage();
                                    try {
                                        abyte0 = Codec.encode(transactionrequest.items, transactionrequest.requestType);
                                    } catch (Throwable throwable2) {
                                        if (transactionrequest.cancelled) {
                                            removeRequest(transactionrequest);
                                        } else {
                                            transactionrequest.owner.onComplete(2010, "", null, transactionrequest.payload, transactionrequest);
                                            removeRequest(transactionrequest);
                                            transactionrequest = null;
                                        }

                                        System.gc();
                                        abyte0 = null;
                                    }
                                }
                            }
                        }
                        // Any other encode failure also ends here with code 2004.
                        if (abyte0 == null) {
                            i = 2004;
                            throw new IllegalArgumentException("Unsupported transaction, empty send message");
                        }
                        if (abyte0.length > 10000) {
                            System.gc();
                        }
                        int j = 0;
                        Object obj1 = null;
                        try {
                            aobj = new Object[6];
                            // The last argument, true only when the request has a status and a
                            // contentType, turns on cookie handling; aobj is filled by sendHttp
                            // with the response code, Location, a true flag, content encoding and
                            // two auth header values.
                            obj1 = sendAndNotify(abyte0, transactionrequest, aobj, transactionrequest.hasStatus && transactionrequest.contentType != null);
                        } catch (Throwable throwable1) {
                            int k = 0;

                            if (throwable1 instanceof OutOfMemoryError) {
                                // OutOfMemoryError goes straight to the outer catch, which reports
                                // 2010.
                                throw throwable1;
                            }
                            boolean flag = true;
                            // j = 1 skips the success path below, so when the error is swallowed
                            // the request stays at the head and the next pass resends it.
                            j = 1;
                            if (!workerthread.stopped) {
                                // An IOException whose text contains "HTTP" gets code 200202 plus
                                // the request's uri parsed as an integer, and is rethrown even
                                // when a retry was still allowed.
                                if ((throwable1 instanceof IOException) && throwable1.toString().indexOf("HTTP") > -1) {
                                    k = 200202 + Integer.parseInt(transactionrequest.uri);
                                } else if (throwable1 instanceof SecurityException) {
                                    k = 2008;
                                    flag = false;
                                } else if (throwable1 instanceof CertificateException) {
                                    flag = false;
                                }
                                // Security and certificate errors never retry; other errors retry
                                // while tryRetry allows. For example, a plain IOException on the
                                // fourth failure finds retryCount 3, gets 2009 and is rethrown.
                                boolean flag2 = flag && tryRetry(transactionrequest);
                                if (!flag2) {
                                    i = 2009;
                                    k = 2009;
                                }
                                if (k != 0) {
                                    i = k;
                                    throw throwable1;
                                }
                                if (!flag2) {
                                    i = 2003;
                                    throw throwable1;
                                }
                            }
                        }
                        // Passing true does not notify anyone; only the call in finally wakes
                        // threads waiting on waitLock.
                        notifyWaiters(true);
                        if (j == 0 && !workerthread.stopped) {
                            System.currentTimeMillis();
                            Response response1 = null;
                            // A Response is built only for a non-empty result; a byte array
                            // becomes a binary response over the request's items, and the two auth
                            // header values from aobj are copied onto it.
                            if (obj1 instanceof String && obj1 != null && ((String) obj1).length() > 0 || (obj1 instanceof byte[]) && obj1 != null && ((byte[]) obj1).length > 0) {
                                if (obj1 instanceof String) {
                                    response1 = Response.newTextResponse();
                                } else if (obj1 instanceof byte[]) {
                                    response1 = Response.newBinaryResponse((byte[]) obj1, transactionrequest.items);
                                }
                                if (aobj != null) {
                                    if (aobj[4] != null) response1.setHeader("x-oznokia-auth-text", (String)aobj[4]);
                                    if (aobj[5] != null) response1.setHeader("x-oznokia-auth-url", (String)aobj[5]);
                                }
                            }
                            System.gc();
                            if (transactionrequest.parser != null) transactionrequest.parser.onEvent(null, 80, null, transactionrequest.payload);
                            // activeRequest is set again for the callback, so removeOwner called
                            // from inside onComplete skips this request; it is removed afterwards.
                            activeRequest = transactionrequest;
                            if (transactionrequest.owner != null) {
                                if (transactionrequest.cancelled) removeRequest(transactionrequest);
                                else transactionrequest.owner.onComplete(0, "", response1, transactionrequest.payload, transactionrequest);
                            }
                            System.gc();
                            activeRequest = null;
                            removeRequest(transactionrequest);
                        }
                    }
                } else {
                    transactionrequest = null;
                    abyte0 = null;
                }
            } catch (Throwable throwable2) {
                activeRequest = null;
                if (throwable2 instanceof OutOfMemoryError) i = 2010;
                if (throwable2 instanceof IOException) i = 200202 + Integer.parseInt(transactionrequest.uri);
                if (throwable2 instanceof SecurityException) {
                    Integer.parseInt(transactionrequest.uri);
                    i = 2008;
                }
                if (throwable2 instanceof CertificateException) {
                    CertificateException certificateexception = (CertificateException)throwable2;
                    Certificate certificate = certificateexception.getCertificate();
                    long l1 = (new Date()).getTime();
                    // Current time in milliseconds is compared with the certificate's notBefore
                    // and notAfter; inside that range the code is left as it was.
                    if (l1 < certificate.getNotBefore() || l1 > certificate.getNotAfter()) {
                        i = 2012;
                    }
                }
                if (transactionrequest != null) {
                    // Phase 0 makes isTimedOut use the default limit.
                    transactionrequest.timeoutMs = 0;
                    removeRequest(transactionrequest);
                    if (transactionrequest.owner != null) {
                        try {
                            // Exceptions from the owner are swallowed so one failing callback does
                            // not stop the loop.
                            transactionrequest.owner.onComplete(i != -1 ? i : 2011, "", null, transactionrequest.payload, transactionrequest);
                        } catch (Exception exception) {
                        }
                    }
                }
                closeForMode();
            } finally {
                // Runs after every pass, so waiters on waitLock are woken whether the pass
                // succeeded or failed.
                notifyWaiters(false);
            }
            if (!workerthread.stopped) {
                workerthread.waitTime = 0L;
                // With an empty queue the worker parks in waitFor(0); addRequest calls wakeUp on
                // responseWorker after adding work.
                if (!workerthread.stopped && requestQueue.isEmpty()) workerthread.waitFor(0);
            }
        }
    }

    /**
     * Makes up to retryCount attempts; a count of 0 skips the loop and the owner gets 3 with the
     * failure text. Each attempt opens the connection, runs a DownloadSession over it, and the
     * first non-null result is reported and ends the method.
     */
    private void sendRequest(TransactionRequest transactionrequest) throws Exception {
        for (int retryCount2 = transactionrequest.retryCount; retryCount2 > 0; retryCount2--) {
            String requestName = transactionrequest.requestName;
            String urlParts[] = new String[3];
            try {
                // connect is called for its side effects too: it closes a connection to a
                // different URL and sets the cookie slot.
                String s = connect(transactionrequest.statusCode, requestName, urlParts);
                if (transactionrequest.statusCode == 0 || transactionrequest.statusCode == 4) {
                    if (!StringUtil.isEmpty(s)) requestName = s;
                    // Only modes 0 and 4 open an HttpConnection here, using the built URL when
                    // connect returned one.
                    connection = (HttpConnection)Connector.open(requestName, 3, true);
                }
                if (transactionrequest.cancelled) {
                    activeRequest = null;
                    removeRequest(transactionrequest);
                    throw new Exception();
                }
                transactionrequest.timeoutMs = 2;
            } catch (SecurityException securityexception) {
                // Security errors end the download at once; any other error is dropped unless the
                // request was cancelled, and the attempt goes on with whatever connection is open.
                throw securityexception;
            } catch (Exception exception1) {
                if (transactionrequest.cancelled) {
                    activeRequest = null;
                    removeRequest(transactionrequest);
                    throw exception1;
                }
            }
            DownloadResult downloadresult = null;

            if (connection != null) {
                DownloadSession downloadsession;

                downloadresult = (downloadsession = new DownloadSession(new ListenerAdapter((Listener)transactionrequest.owner, transactionrequest.payload), connection, outputStream, inputStream)).runExchange(transactionrequest, Strings.getString(195), this);

            }
            if (downloadresult == null) {
                closeForMode();

            } else {

                // Status 1 is reported without text; any other status is reported as a partial
                // success.
                if (1 == downloadresult.status) {
                    transactionrequest.owner.onComplete(downloadresult.status, null, downloadresult, transactionrequest.payload, transactionrequest);
                } else {
                    transactionrequest.owner.onComplete(downloadresult.status, "Partially succeed in download", downloadresult, transactionrequest.payload, transactionrequest);
                }

                closeForMode();
                return;
            }
        }

        transactionrequest.owner.onComplete(3, "Download is failed", null, transactionrequest.payload, transactionrequest);
    }


    /**
     * Each pass takes the head response off the queue, checks the active request's deadline, then
     * waits 10 s when idle or 200 ms while a request is active; all errors are swallowed.
     */
    private void processResponses(WorkerThread workerthread) {
        while (!workerthread.stopped)
            try {
                if (!responseQueue.isEmpty())
                {
                    Response response = (Response)responseQueue.firstElement();
                    responseQueue.removeElement(response);
                }
                if (!workerthread.stopped) checkResponseTimeout();
                if (!workerthread.stopped && responseQueue.isEmpty()) workerthread.waitFor(responseQueue.isEmpty() && activeRequest == null ? 10000 : 200);
            } catch (Throwable throwable) {
            }
    }

    /**
     * Allows three retries per request by counting retryCount: 2 becomes 3 and returns true, 3
     * returns false. sendRequest reads the same field as its attempt count.
     */
    private static boolean tryRetry(TransactionRequest transactionrequest) {
        if (transactionrequest.retryCount < 3) {
            transactionrequest.retryCount++;
            return true;
        }else return false;
    }

    /**
     * l is the start time, l1 the current time and i the default limit in ms. For example, start
     * 1000 and now 95000 give 94000 > 90000 with the default, so it times out; in phase 1 with
     * priority 30000, 31000 ms elapsed is enough.
     */
    private static boolean isTimedOut(long l, long l1, int i, TransactionRequest transactionrequest) {
        if (transactionrequest != null) {
            if (transactionrequest.timeoutMs == 1 && transactionrequest.priority > 0) {
                if (l1 - l > (long)transactionrequest.priority) return true;
                return false;
            }
            if (transactionrequest.timeoutMs != 0 && transactionrequest.attempts > 0) {
                if (l1 - l > (long)transactionrequest.attempts) return true;
                return false;
            }
        }
        if (l1 - l > (long)i) return true;
        return false;
    }

    private void checkResponseTimeout() {
        long l = System.currentTimeMillis();
        // A waitTime of 0 means no request is in flight, so no deadline is checked.
        if (responseWorker != null && responseWorker.waitTime != 0L && isTimedOut(responseWorker.waitTime, l, 90000, activeRequest)) {
            // The head request is failed, and responseWorker is stopped and replaced with a new
            // worker built by createWorker(2).
            failRequest((TransactionRequest)requestQueue.firstElement());
            if (responseWorker != null) responseWorker.stop();
            responseWorker = createWorker(2);
        }
    }

    /**
     * The owner gets 2001 and the request is marked cancelled, so if the request loop still holds
     * it, it treats it as cancelled; owner errors are swallowed.
     */
    private void failRequest(TransactionRequest transactionrequest) {
        activeRequest = null;
        removeRequest(transactionrequest);
        if (transactionrequest.owner == null) return;
        try {
            if (transactionrequest.cancelled) {
                removeRequest(transactionrequest);
                return;
            }
            transactionrequest.owner.onComplete(2001, "", null, transactionrequest.payload, transactionrequest);
            transactionrequest.cancelled = true;
            return;
        } catch (Exception exception) {
            return;
        }
    }
    public final void removeRequest(TransactionRequest transactionrequest) {
        synchronized (queueLock) {
            requestQueue.removeElement(transactionrequest);
        }
    }

    /**
     * With flag true the workers are started first; otherwise a request added before start is
     * dropped silently because idle is still true.
     */
    public final void addRequest(TransactionRequest transactionrequest, boolean flag) {
        if (transactionrequest != null) {
            if (flag) start();
            if (idle) return;
            System.gc();
            synchronized (queueLock) {
                // A request with positive requestFlags jumps to the front of the queue; all others
                // go to the back.
                if (transactionrequest.requestFlags > 0) requestQueue.insertElementAt(transactionrequest, 0);
                else requestQueue.addElement(transactionrequest);
            }
            if (responseWorker == null) responseWorker = createWorker(2);
            else responseWorker.wakeUp();
            // Parser event 15 marks the request as queued.
            if (transactionrequest.parser != null) transactionrequest.parser.onEvent(null, 15, null, transactionrequest.payload);
        }
    }

    //it will open the connection
    private synchronized void openConnection(String s) throws Exception {

        // Opens a read-write socket with five options and both streams, all stored in the shared
        // fields; if any step throws IOException, everything opened so far is closed before
        // rethrowing.
        try {
            SocketConnection socketconnection = (SocketConnection)Connector.open(s, 3, true);
            socketconnection.setSocketOption((byte) 1, 0);
            socketconnection.setSocketOption((byte) 0, 5);
            socketconnection.setSocketOption((byte) 2, 1);
            socketconnection.setSocketOption((byte) 4, 4096);
            socketconnection.setSocketOption((byte) 3, 8192);
            connection = socketconnection;
            outputStream = socketconnection.openOutputStream();
            inputStream = socketconnection.openInputStream();
        } catch (IOException ioexception) {
            closeConnection();
            throw ioexception;
        }
    }

    //It will be closing the connection  
    private synchronized void closeConnection() throws IOException {
        // Nested finally blocks make each close run even when an earlier one throws; the first
        // IOException propagates, and the three fields are always set to null.
        try {
            try {
                if (outputStream != null) outputStream.close();
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                } finally {
                    if (connection != null) connection.close();
                }
            }
        } catch (IOException ioexception) {
            throw ioexception;
        } finally {
            connection = null;
            inputStream = null;
            outputStream = null;
        }
    }



    /**
     * Parser event 60 fires only after a send that returned normally; an exception skips it.
     */
    private byte[] sendAndNotify(byte abyte0[], TransactionRequest transactionrequest, Object aobj[], boolean flag) throws Throwable {
        byte abyte1[] = sendWithRetry(abyte0, transactionrequest, flag, aobj);
        if (transactionrequest.parser != null) transactionrequest.parser.onEvent(null, 60, null, transactionrequest.payload);
        return abyte1;
    }

    /**
     * i1 counts the passes left, starting at 1; it is raised once for the MSISDN query and once
     * for following a 303 redirect. flag turns on cookie handling, and flag2 records that the
     * cookie was stale or a redirect was followed.
     */
    private byte[] sendWithRetry(byte abyte0[], TransactionRequest transactionrequest, boolean flag, Object aobj[]) throws Throwable {
        System.gc();
        // An MSISDN query is sent first while the number is still unknown
        boolean flag1 = !StringUtil.isEmpty(Settings.getSetting((short) 43)) && msisdn == null;
        byte abyte2[] = null;
        int i1 = 1;
        String s1 = transactionrequest.requestName;
        selectCookieSlot(transactionrequest);
        boolean flag2 = false;
        // A stale cookie for the URL makes the request ask for its status code with
        // getStatusCode(true) before sending.
        if (flag && !flag1 && !isCookieFresh(s1))
            flag2 = true;
        while (i1 > 0)
        {
            i1--;
            if (flag1)
            {
                // The query pass always uses mode 0 and the URL from setting 43.
                transactionrequest.statusCode = 0;
                s1 = Settings.getSetting((short) 43);
            } else
            if (flag2)
                transactionrequest.statusCode = transactionrequest.getStatusCode(true);
            String urlParts1[] = new String[3];
            String s2 = connect(transactionrequest.statusCode, s1, urlParts1);
            // Mode 2 keeps the unbuilt URL; every other mode uses the built URL when connect
            // returned one.
            switch (transactionrequest.statusCode)
            {
            case 2:
                break;

            default:
                if (!StringUtil.isEmpty(s2))
                    s1 = s2;
                break;
            }
            int j = -1;
            byte abyte3[] = abyte0;
            if (flag1)
            {
                // The query pass sends a fixed placeholder body with its own content type instead
                // of the encoded request.
                abyte3 = "dummyReq".getBytes();
                transactionrequest.putHeader("Content-Type", "application/msisdn-query");
                transactionrequest.statusCode = 0;
            } else
            {
                transactionrequest.putHeader("Content-Type", transactionrequest.errorText);
            }
            // An empty body is sent as GET and anything else as POST, so the redirect pass below
            // goes out as GET.
            String s3 = abyte3.length == 0 ? "GET" : "POST";
            transactionrequest.timeoutMs = 2;
            try
            {
                // Only modes 0 and 4 are sent over HTTP; any other mode fails here after connect
                // has already run.
                switch (transactionrequest.statusCode)
                {
                case 0:
                case 4:
                    abyte2 = sendHttp(abyte3, s3, s1, transactionrequest, aobj);
                    break;

                default:
                    throw new RuntimeException("Unsupported connection mode");
                }
            }
            catch (Throwable throwable)
            {
                closeForMode();
                throw throwable;
            }
            if (aobj[0] != null)
                j = ((Integer)aobj[0]).intValue();
            closeForMode();
            System.gc();
            // After the query pass the real request is set up again: original URL, fresh cookie
            // slot, getStatusCode(false), and a freshness check, then one more pass.
            if (flag1)
            {
                i1++;
                flag1 = false;
                s1 = transactionrequest.requestName;
                selectCookieSlot(transactionrequest);
                transactionrequest.statusCode = transactionrequest.getStatusCode(false);
                if (flag && !flag2 && !isCookieFresh(s1))
                    flag2 = true;
                continue;
            }
            if (activeCookieSlot == -1)
                continue;
            if (!activeCookieName.equals("ozdata"))
                continue;
            // A redirect is followed only for the ozdata cookie set, cookie handling on, request
            // type 3 or 4, response code 303, and no earlier refresh or redirect.
            if (!flag || transactionrequest.requestType != 3 && transactionrequest.requestType != 4 || j != 303 || flag2)
                continue;
            String s4 = (String)aobj[1];
            if (flag2 || StringUtil.isEmpty(s4))
                continue;
            String as[] = new String[3];
            StringUtil.parseUrl(s4, as);
            i1++;
            flag2 = true;
            // The next URL joins the first two parts filled by connect with the path part of
            // Location, and flag2 stops a second redirect.
            s1 = (new StringBuffer()).append(urlParts1[0]).append(urlParts1[1]).append(as[2]).toString();
            abyte0 = new byte[0];
        }
        return abyte2;
    }

    /**
     * Builds the URL for the mode, closes the open connection when the URL changed, records the
     * URL and sets activeCookieSlot from the unbuilt URL. Modes 0 and 4 return the URL for the
     * caller to open; socket modes open the socket here and return null.
     */
    private String connect(short word0, String s, String as[]) throws Exception {
        short word1 = word0;
        String s1;
        s1 = buildUrl(s, word1, as);
        if (currentUrl != null && !currentUrl.equals(s1)) closeConnection();
        else if (word1 != word0) closeForMode();
        currentUrl = s1;
        activeCookieSlot = findHostSlot(s);
        switch (word1) {
        case 0:
        case 4:
            return s1;
        case 2:
        case 6:
            openConnection(s1);
            return null;
        default:
            throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    /**
     * Takes the host of s without its port, then walks the even entries of hostPairs and returns
     * the odd index after the first whose host, also without port, is a prefix of it. For example,
     * host a.b:8080 matched against stored host a.b at index 2 returns 3.
     */
    private int findHostSlot(String s) {
        String as1[] = new String[3];
        StringUtil.parseUrl(s, as1);
        int i;
        String s2;
        i = as1[1].indexOf(":");
        s2 = as1[1];
        if (i > -1) s2 = s2.substring(0, i);
        // The URL is parsed before this check, so s must parse even when no cookie set is
        // selected.
        if (hostPairs == null) return -1;
        int j = 0;
        do {
            if (j >= hostPairs.length) break;
            String as[] = new String[3];
            StringUtil.parseUrl(hostPairs[j], as);
            int k;
            k = as[1].indexOf(":");
            String s1;
            s1 = as[1];
            if (k > -1) s1 = s1.substring(0, k);
            if (s2.startsWith(s1)) return j + 1;
            j += 2;
        } while (true);
        return -1;
    }

    /*
     * Selects the stored cookie set whose name matches the request.
     */
    private String[] selectCookieSlot(TransactionRequest transactionrequest) {
        // All active-set fields are cleared first, so a request with no matching name never reuses
        // the previous request's cookies.
        hostPairs = null;
        activeCookieName = null;
        activeCookieIndex = -1;
        //Look up the cookie set named by the request and remember its index
        if (transactionrequest.contentType != null && cookieNames != null) {
            for (int i = 0; i < cookieNames.length; i++)
                if (cookieNames[i].equals(transactionrequest.contentType)) {
                    hostPairs = cookieValues[i];
                    activeCookieName = transactionrequest.contentType;
                    activeCookieIndex = (short)i;
                    break;
                }

        }
        // Without a match the slot is -1; with a match, the slot is set later by connect's call to
        // findHostSlot.
        if (hostPairs == null) {
            activeCookieSlot = -1;
            return null;
        }
        else {
            return hostPairs;
        }
    }


    /*
     * Closes the server connection for the modes that keep one open
     */
    private void
    closeForMode() {
        // Modes 0, 2 and 6 close the shared connection; any other value keeps it open, and close
        // errors are ignored.
        try {
            switch (connectionMode) {
            case 0:
            case 2:
            case 6:
                closeConnection();
                break;

            default:
                break;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Used by reset, where a failing close must not stop the shutdown.
     */
    private void closeSilently() { try {
            closeConnection(); } catch (Exception exception) {
        }
    }

    private static String buildUrl(String s, short word0, String as[]) {
        // Mode 0 returns the URL unchanged and leaves as untouched.
        if (word0 == 0) return s;
        StringUtil.parseUrl(s, as);
        switch (word0) {
        case 4:
            if (s.indexOf("https") == -1) {
                String s1 = "";
                if (!StringUtil.isEmpty(as[2]) && !as[2].equals("/")) s1 = as[2];
                int i = as[1].indexOf(":");
                String s3 = as[1];
                if (i > -1) s3 = s3.substring(0, i);
                return (new StringBuffer()).append("https://").append(s3).append(":443").append(s1).toString();
            }
            return s;
        case 6:
            if (as[1].indexOf(":") == -1) {
                return (new StringBuffer()).append("socket://").append(as[1]).append(":80").toString();
            }
            return (new StringBuffer()).append("socket://").append(as[1]).toString();
        default:
            throw new IllegalArgumentException("Unsupported connection mode");
        }
    }

    /**
     * Opens the connection read-write for POST and read-only otherwise, sends headers and body,
     * reads the body only on code 200, fills aobj for the caller, and updates the MSISDN and
     * cookie state from the response; streams and connection are always closed in finally.
     */
    private byte[] sendHttp(byte abyte0[], String s, String s1, TransactionRequest transactionrequest, Object aobj[]) throws Throwable {
        HttpConnection httpconnection = null;
        InputStream inputstream = null;
        OutputStream outputstream = null;
        byte abyte1[] = null;
        int i = "POST".equals(s) ? 3 : 1;
        try {
            httpconnection = (HttpConnection)Connector.open(s1, i, true);
            if (transactionrequest.parser != null) transactionrequest.parser.onEvent(null, 25, null, transactionrequest.payload);
            httpconnection.setRequestMethod(s);
            httpconnection.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
            httpconnection.setRequestProperty("Accept", transactionrequest.errorText);
            if ("POST".equals(s)) {
                httpconnection.setRequestProperty("Content-Language", "en-US");
                httpconnection.setRequestProperty("Content-Type", transactionrequest.errorText);
                if (activeCookieSlot != -1) {
                    String s2 = hostPairs[activeCookieSlot];
                    int k;
                    // The header name is the active cookie name with its first letter in upper
                    // case, and the value is the stored string after its first ';', so
                    // "12345;sid=1" sends sid=1 without the stored time.
                    if (!StringUtil.isEmpty(s2) && activeCookieName.equals("ozdata") && (k = s2.indexOf(59)) > 0 && !StringUtil.isEmpty(activeCookieName)) {
                        StringBuffer stringbuffer;
                        (stringbuffer = new StringBuffer(activeCookieName.substring(0, 1).toUpperCase())).append(activeCookieName.substring(1, activeCookieName.length()));
                        httpconnection.setRequestProperty(stringbuffer.toString(), s2.substring(k + 1));
                    }
                }
                // The number is sent only once it is known and is not the N_RECEIVED marker.
                if (!StringUtil.isEmpty(msisdn) && !"N_RECEIVED".equals(msisdn)) httpconnection.setRequestProperty("X-Oz-Msisdn", msisdn);
            }
            if (transactionrequest.headers != null) {
                String s3;
                // The request's own headers are applied after the built-in ones.
                for (Enumeration enumeration = transactionrequest.headers.keys(); enumeration.hasMoreElements(); httpconnection.setRequestProperty(s3, (String)transactionrequest.headers.get(s3))) s3 = (String)enumeration.nextElement();

            }
            if ("POST".equals(s)) {
                outputstream = httpconnection.openOutputStream();
                outputstream.write(abyte0);
            }
            if (transactionrequest.parser != null) transactionrequest.parser.onEvent(null, 40, null, transactionrequest.payload);
            int l;
            int i1;
            inputstream = httpconnection.openInputStream();
            try {
                l = httpconnection.getResponseCode();
                // A declared length over 50000 bytes triggers a collection before reading; a
                // length of -1 means unknown.
                if ((i1 = (int)httpconnection.getLength()) > 50000) StringUtil.collectGarbage();
            } catch (Throwable throwable) {
                StringUtil.collectGarbage();
                throw throwable;
            }
            aobj[0] = new Integer(l);
            if (l == 200)
                abyte1 = readStream(inputstream, i1);
            aobj[2] = new Boolean(true);
            aobj[1] = httpconnection.getHeaderField("Location");
            aobj[3] = httpconnection.getHeaderField("Content-Encoding");
            if (StringUtil.isEmpty((String)aobj[3])) aobj[3] = httpconnection.getHeaderField("Oz-Content-Encoding");
            aobj[4] = httpconnection.getHeaderField("x-oznokia-auth-text");
            aobj[5] = httpconnection.getHeaderField("x-oznokia-auth-url");
            // While the number is unknown, the text after the 401 marker line in the body is
            // trimmed and taken as the MSISDN.
            if (msisdn == null && abyte1 != null) {
                String s4 = new String(abyte1);
                int l1;
                if ((l1 = s4.indexOf("WV12RL1 ST=(401,\"Further authorization required\") MSISDN=")) > -1) {
                    setMsisdn(s4.substring(l1 + "WV12RL1 ST=(401,\"Further authorization required\") MSISDN=".length()).trim());
                }
            }
            if (activeCookieSlot != -1 && activeCookieName.equals("ozdata")) {
                // The cookie string becomes the current time in ms, a ';' and the value of the
                // "set-" header for the active name, which isCookieFresh later reads back.
                hostPairs[activeCookieSlot] = (new StringBuffer()).append(String.valueOf(System.currentTimeMillis())).append(";").append(httpconnection.getHeaderField((new StringBuffer()).append("set-").append(activeCookieName).toString())).toString();
                updateDirtyFlag();
            }
        } finally {
            if (inputstream != null) inputstream.close();
            if (outputstream != null) outputstream.close();
            if (httpconnection != null) httpconnection.close();
        }
        return abyte1;
    }

    /**
     * An unknown length (-1) reads byte by byte to end of stream; otherwise exactly i bytes are
     * read, and an early end throws. A length of 0 gives an empty array.
     */
    private static byte[] readStream(InputStream inputstream, int i) throws IOException {
        if (i == -1) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            int j;
            do {
                if ((j = inputstream.read()) == -1) break;
                bytearrayoutputstream.write(j);
            } while (true);
            return bytearrayoutputstream.toByteArray();
        }
        byte abyte0[] = new byte[i];
        int k = 0;
        while (k < i) {
            int n = inputstream.read(abyte0, k, i - k);
            if (n == -1) throw new IOException("Unexpected end of stream");
            k += n;
        }
        return abyte0;
    }

    /**
     * The first even entry that is a prefix of s decides the result; only the ozdata set can be
     * fresh. With value "1000;x;max-age=60", start mark "max" and end mark "age=", the number
     * after the end mark is 60, so it is fresh while 1000 + 60000 exceeds the current time.
     */
    private boolean isCookieFresh(String s) {
        if (hostPairs == null) return false;
        for (int i = 0; i < hostPairs.length; i += 2) {
            if (!s.startsWith(hostPairs[i])) continue;
            String s1 = hostPairs[i + 1];
            int j;
            if (activeCookieSlot != -1 && activeCookieName.equals("ozdata")) {
                if (StringUtil.isEmpty(s1)) return false;
                j = -1;
                if (activeCookieIndex > -1) j = s1.indexOf(cookieStartMarks[activeCookieIndex]);
                // The start mark must sit after index 0, since the stored time always comes first.
                if (j > 0) {
                    int k = s1.indexOf(cookieEndMarks[activeCookieIndex], j);
                    if (k > 0) {
                        j = k + cookieEndMarks[activeCookieIndex].length();
                        try {
                            long l = Long.parseLong(s1.substring(0, s1.indexOf(59)));
                            int i1 = s1.indexOf(59, j);
                            int k1 = Integer.parseInt(s1.substring(j, i1 != -1 ? i1 : s1.length())) * 1000;
                            if (l + (long)k1 > System.currentTimeMillis()) return true;
                            else return false;
                        } catch (NumberFormatException numberformatexception) {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        return false;
    }

    public final void removeOwner(Object obj) {
        if (requestQueue != null) removeByOwner(requestQueue, obj);
        if (responseQueue != null) removeByOwner(responseQueue, obj);
    }

    /**
     * The index moves on only when nothing was removed, because removeElement shifts later entries
     * down; a null owner removes nothing.
     */
    private synchronized void removeByOwner(Vector vector, Object obj) {
        if (obj == null) return;
        TransactionRequest transactionrequest = null;
        int i = 0;

        //Remove every entry owned by obj except the active request
        synchronized (queueLock) {
            while (i < vector.size()) {
                if ((transactionrequest = (TransactionRequest)vector.elementAt(i)).owner == obj && transactionrequest != activeRequest) vector.removeElement(transactionrequest);
                else i++;
            }
        }
    }

    /**
     * Appends the matching requests in queue order without removing them; a null owner matches
     * requests that have no owner.
     */
    public final int collectByOwner(Object obj, Vector vector) {
        synchronized (queueLock) {
            for (Enumeration enumeration = requestQueue.elements(); enumeration.hasMoreElements();) {
                TransactionRequest transactionrequest;
                if ((transactionrequest = (TransactionRequest)enumeration.nextElement()).owner == obj) vector.addElement(transactionrequest);
            }
        }
        //Returns the number of entries now in the vector
        return vector.size();
    }

    private void notifyWaiters(boolean flag) {
        synchronized (waitLock) {
            // Only a false flag wakes threads waiting on waitLock.
            if (!flag) waitLock.notifyAll();
        }
    }

    /**
     * Static entry used by a worker's run to enter the request loop of the given manager.
     */
    public static void runRequests(HttpConnectionManager httpconnectionmanager, WorkerThread workerthread) {
        httpconnectionmanager.processRequests(workerthread);
    }

    /**
     * Static entry used by a worker's run to enter the response loop of the given manager.
     */
    public static void runResponses(HttpConnectionManager httpconnectionmanager, WorkerThread workerthread) {
        httpconnectionmanager.processResponses(workerthread);
    }

}
