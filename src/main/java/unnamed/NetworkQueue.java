/*
 * Keeps a single queue of outgoing requests and sends each one over HTTP from a low-priority
 * background thread. The result goes to the request's parent through onMessage, with 0 on success
 * or an error code. start launches two WaitLatch workers. The request loop encodes the head of
 * pendingRequests, sends it, retries while canRetry allows and decodes the reply; the other loop
 * calls restartStalledWorker between waits of 10000. enqueue, removeRequest and collectFor guard
 * pendingRequests with lock, and enqueue drops everything while the static idle flag is set, which
 * start clears and cancelAll sets again.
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

public final class NetworkQueue {
   /**
    * Private because getInstance creates the only instance; this also loads the connection modes
    * and runs Bootstrap.
    */
   private NetworkQueue(TaskRunner environment) {
      this.environment = environment;
      this.pendingRequests = new Vector(1, 1);
      this.completedResponses = new Vector(2, 2);
      // stored setting has the form "<primary>;<fallback>"
      String[] modes = StringUtil.split(StringUtil.loadSetting("NetConnMode", primaryConnMode + ";" + fallbackConnMode));
      primaryConnMode = (short)StringUtil.parseInt(modes[0], primaryConnMode);
      fallbackConnMode = (short)StringUtil.parseInt(modes[1], fallbackConnMode);
      new Bootstrap();
   }

   /**
    * A later call does not create a new queue; it only swaps in the given environment for the
    * existing instance.
    */
   public static synchronized NetworkQueue getInstance(TaskRunner environment) {
      if (instance != null) {
         instance.environment = environment;
      } else {
         instance = new NetworkQueue(environment);
      }

      return instance;
   }

   /**
    * Starts each worker that is missing and always reports true; when state is already 1 it does
    * nothing.
    */
   public final boolean start() {
      if (this.state == 1) {
         return true;
      } else {
         idle = false;
         if (this.sendWorker == null) {
            this.sendWorker = this.startWorker(1);
         }

         if (this.retryWorker == null) {
            this.retryWorker = this.startWorker(2);
         }

         this.state = 1;
         return true;
      }
   }

   /**
    * Clears the queue only when the environment reports idle.
    */
   public final void reset() {
      this.cancelAll(false);
   }

   /**
    * Without force and a busy environment, nothing is cleared. Otherwise both vectors are emptied,
    * idle blocks further enqueues, and both workers are signaled and dropped so their loops end at
    * the next signaled check while start can create fresh ones.
    */
   public final void cancelAll(boolean force) {
      if (force || this.environment.isIdle()) {
         this.completedResponses.removeAllElements();
         this.pendingRequests.removeAllElements();
         idle = true;
         if (this.sendWorker != null) {
            this.sendWorker.signal();
            this.sendWorker = null;
         }

         if (this.retryWorker != null) {
            this.retryWorker.signal();
            this.retryWorker = null;
         }

         this.closeQuietly();
         this.state = 0;
      }
   }

   /**
    * The run method picks its loop by the latch's timeout field: 1 runs the response loop and 2
    * the request loop. An exception ends the thread silently, leaving a worker reference that is
    * no longer running.
    */
   private WaitLatch startWorker(int type) {
      WaitLatch worker = new WaitLatch(type) {
         public final void run() {
            try {
               if (this.timeout == 1) {
                  NetworkQueue.runResponses(NetworkQueue.this, this);
               } else if (this.timeout == 2) {
                  NetworkQueue.runRequests(NetworkQueue.this, this);
               }
            } catch (Exception e) {
            }

         }
      };
      Thread thread;
      (thread = new Thread(worker)).setPriority(1);
      thread.start();

      try {
         // The 100 ms pause gives the new thread a chance to begin before the caller uses the
         // returned latch.
         Thread.sleep(100L);
      } catch (InterruptedException e) {
      }

      return worker;
   }

   /**
    * payload lives outside the loop so a retried request is not re-encoded; it is cleared only
    * when the head of pendingRequests changes or the queue is empty.
    */
   private void processRequests(WaitLatch worker) {
      byte[] payload = null;

      while(!worker.signaled) {
         Contact request = null;
         int errorCode = -1;

         try {
            if (!this.pendingRequests.isEmpty()) {
               Thread.sleep(200L);
               // A different head means a new request, or a priority request that enqueue put in
               // front; in both cases the cached payload belongs to another request and is
               // discarded.
               if (this.currentRequest != (Contact)this.pendingRequests.firstElement()) {
                  request = (Contact)this.pendingRequests.firstElement();
                  payload = null;
                  this.currentRequest = request;
               } else {
                  request = this.currentRequest;
               }

               // A nonzero timestamp marks the worker as busy; restartStalledWorker measures the
               // 90-second stall from it.
               worker.timestamp = System.currentTimeMillis();
               if (payload == null) {
                  try {
                     payload = Encodable.encode(request.entries, request.presence);
                  } catch (Throwable encodeError) {
                     payload = null;
                     // Only an OutOfMemoryError gets a second encoding attempt after memory is
                     // released; any other encoding failure leaves payload null.
                     if (encodeError instanceof OutOfMemoryError) {
                        StringUtil.releaseMemory();

                        try {
                           payload = Encodable.encode(request.entries, request.presence);
                        } catch (Throwable retryError) {
                           payload = null;
                           request.parent.onMessage(2010, "", null, request.userData);
                        }
                     }
                  }
               }

               // A null payload is reported to the parent as 2004 through the catch below, and the
               // request is removed.
               if (payload == null) {
                  errorCode = 2004;
                  throw new IllegalArgumentException("Unsupported transaction, empty send message");
               }

               boolean failed = false;
               Object response = null;

               try {
                  response = this.sendRequest(payload, request, false);
               } catch (Throwable sendError) {
                  int sendErrorCode = 0;
                  if (sendError instanceof OutOfMemoryError) {
                     // Rethrown so the outer catch reports it as 2010.
                     throw sendError;
                  }

                  failed = true;
                  if (!worker.signaled) {
                     // An IOException whose text contains "HTTP" maps to 200202 plus the numeric
                     // label, so a label of "4" gives 200206; a non-numeric label throws
                     // NumberFormatException, which the outer catch handles.
                     if (sendError instanceof IOException && sendError.toString().indexOf("HTTP") > -1) {
                        sendErrorCode = 200202 + Integer.parseInt(request.label);
                     } else if (sendError instanceof SecurityException) {
                        sendErrorCode = 2008;
                     }

                     boolean retryAllowed;
                     // canRetry counts this attempt even when the error code below ends the
                     // request anyway.
                     retryAllowed = canRetry(request);
                     if (!retryAllowed) {
                        errorCode = 2009;
                        sendErrorCode = 2009;
                     }

                     // Any code set here fails the request at once. With no code and a retry left,
                     // failed stays true, the request stays at the head and the next pass resends
                     // the cached payload.
                     if (sendErrorCode != 0) {
                        errorCode = sendErrorCode;
                        throw sendError;
                     }

                     if (!retryAllowed) {
                        errorCode = 2003;
                        throw sendError;
                     }
                  }
               }

               if (!failed && !worker.signaled) {
                  System.currentTimeMillis();
                  DataRecord record = null;
                  // A non-empty byte array is decoded against the request's entries; an empty or
                  // null response, such as from a non-200 status, is delivered as success with a
                  // null record.
                  if (response instanceof String && response != null && ((String)response).length() > 0
                        || response instanceof byte[] && response != null && ((byte[])response).length > 0) {
                     if (response instanceof String) {
                        record = DataRecord.empty();
                     } else if (response instanceof byte[]) {
                        record = DataRecord.decode((byte[])response, request.entries);
                     }
                  }

                  System.gc();
                  if (request.callback != null) {
                     request.callback.onProgress(null, 80);
                  }

                  // Setting currentRequest during the callback keeps removeMatching from removing
                  // this request while its parent handles the reply.
                  this.currentRequest = request;
                  if (request.parent != null) {
                     request.parent.onMessage(0, "", record, request.userData);
                  }

                  System.gc();
                  this.currentRequest = null;
                  this.removeRequest(request);
               }
            } else {
               request = null;
               payload = null;
            }
         } catch (Throwable error) {
            this.currentRequest = null;
            if (error instanceof OutOfMemoryError) {
               errorCode = 2010;
            }

            // An IOException with no code yet is given the label-based code; a null request or a
            // non-numeric label leaves it at -1, reported as 2009.
            if (error instanceof IOException && errorCode == -1) {
               try {
                  errorCode = 200202 + Integer.parseInt(request.label);
               } catch (RuntimeException e) {
               }
            }

            if (request != null) {
               this.removeRequest(request);
               if (request.parent != null) {
                  try {
                     request.parent.onMessage(errorCode != -1 ? errorCode : 2009, "", null, request.userData);
                  } catch (Exception e) {
                  }
               }
            }
         }

         if (!worker.signaled) {
            // Clearing the timestamp stops the watchdog from counting idle time as a stall.
            worker.timestamp = 0L;
            if (!worker.signaled && this.pendingRequests.isEmpty()) {
               // Waits on the latch only when nothing is pending; enqueue calls wake on this latch
               // after adding a request.
               worker.await(0);
            }
         }
      }

   }

   /**
    * Runs as the watchdog: each pass drops the head of completedResponses, checks the request
    * worker for a stall and then waits.
    */
   private void processResponses(WaitLatch worker) {
      while(!worker.signaled) {
         try {
            if (!this.completedResponses.isEmpty()) {
               DataRecord record = (DataRecord)this.completedResponses.firstElement();
               this.completedResponses.removeElement(record);
            }

            if (!worker.signaled) {
               this.restartStalledWorker();
            }

            if (!worker.signaled && this.completedResponses.isEmpty()) {
               // The wait is reached only when the vector is empty, so the argument is 10000.
               worker.await(this.completedResponses.isEmpty() ? 10000 : 200);
            }
         } catch (Throwable e) {
         }
      }

   }

   /**
    * Increments the request's counter on each permitted retry; a request starting at 0 gets
    * retries at 0, 1 and 2 and is refused once the counter reaches 3.
    */
   private static boolean canRetry(Contact request) {
      if (request.flags < 3) {
         ++request.flags;
         return true;
      } else {
         return false;
      }
   }

   // Fails the request being sent and restarts the request worker when it has been busy for more than 90 seconds.
   private void restartStalledWorker() {
      long now = System.currentTimeMillis();
      if (this.retryWorker != null && this.retryWorker.timestamp != 0L && now - this.retryWorker.timestamp > 90000L) {
         // The stalled request is the one the worker is sending. The old worker is only signaled: its
         // thread may still be blocked in I/O and leaves its loop at the next signaled check.
         Contact stalled = this.currentRequest;
         if (stalled != null) {
            this.failRequest(stalled);
         }
         if (this.retryWorker != null) {
            this.retryWorker.signal();
         }

         // The replacement finds currentRequest cleared, so it encodes whatever is then at the
         // head of pendingRequests.
         this.retryWorker = this.startWorker(2);
      }
   }

   /**
    * Reports 2001, the stall code, after removing the request and clearing currentRequest.
    */
   private void failRequest(Contact request) {
      this.currentRequest = null;
      this.removeRequest(request);
      if (request.parent != null) {
         try {
            request.parent.onMessage(2001, "", null, request.userData);
         } catch (Exception e) {
         }
      }

   }

   private void removeRequest(Contact request) {
      synchronized(this.lock) {
         this.pendingRequests.removeElement(request);
      }
   }

   /**
    * A null request is ignored, and while idle is set the request is dropped without any callback.
    * A positive statusFlags puts the request ahead of all others; otherwise it joins the end.
    */
   public final void enqueue(Contact request, boolean autoStart) {
      if (request != null) {
         if (autoStart) {
            this.start();
         }

         if (idle) {
            return;
         }

         System.gc();
         synchronized(this.lock) {
            if (request.statusFlags > 0) {
               this.pendingRequests.insertElementAt(request, 0);
            } else {
               this.pendingRequests.addElement(request);
            }
         }

         // Starts the request worker if there is none, otherwise wakes it in case it is waiting on
         // an empty queue.
         if (this.retryWorker == null) {
            this.retryWorker = this.startWorker(2);
         } else {
            this.retryWorker.wake();
         }

         if (request.callback != null) {
            request.callback.onProgress(null, 15);
         }
      }

   }

   /**
    * Opens a read-write socket with timeouts and sets linger 0, delay 5, keep-alive 1, send buffer
    * 4096 and receive buffer 8192, then keeps the connection and its streams in the shared fields.
    */
   private synchronized void openSocket(String url) throws Exception {
      try {
         SocketConnection socket;
         (socket = (SocketConnection)Connector.open(url, 3, true)).setSocketOption((byte)1, 0);
         socket.setSocketOption((byte)0, 5);
         socket.setSocketOption((byte)2, 1);
         socket.setSocketOption((byte)4, 4096);
         socket.setSocketOption((byte)3, 8192);
         this.connection = socket;
         this.outputStream = socket.openOutputStream();
         this.inputStream = socket.openInputStream();
      } catch (IOException e) {
         this.closeConnection();
         throw e;
      }
   }

   /**
    * Fields are nulled in finally, so they are reset even when a close throws and the exception
    * propagates.
    */
   private synchronized void closeConnection() throws IOException {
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
    * Reports progress 60 only after the exchange returns; a thrown error skips it.
    */
   private byte[] sendRequest(byte[] payload, Contact request, boolean unused) throws Throwable {
      byte[] response;
      response = this.performRequest(payload, request, new Object[4]);
      if (request.callback != null) {
         request.callback.onProgress(null, 60);
      }

      return response;
   }

   /**
    * With attempts starting at 1 the loop runs once. result gets the status code, Location header,
    * a true flag and content encoding from httpRequest.
    */
   private byte[] performRequest(byte[] payload, Contact request, Object[] result) throws Throwable {
      System.gc();
      byte[] response = null;
      byte attempts = 1;
      String url = request.statusText;

      while(attempts > 0) {
         attempts = (byte)(attempts - 1);
         String[] urlParts = new String[3];

         String preparedUrl;
         try {
            // prepareUrl may close the previous connection when the URL or mode changed; for type
            // 2 its result does not replace the URL.
            preparedUrl = this.prepareUrl(request.typeCode, url, urlParts);
            switch(request.typeCode) {
            case 2:
               break;
            default:
               if (!StringUtil.isEmpty(preparedUrl)) {
                  url = preparedUrl;
               }
            }
         } catch (SecurityException e) {
            throw e;
         } catch (Exception e) {
            throw e;
         }

         byte[] body = payload;
         request.setProperty("Content-Type", request.alias);
         String method;
         if (body == null) {
            method = "GET";
         } else {
            method = "POST";
         }

         try {
            // Only types 0 and 4 send anything; any failure closes the connection before the error
            // propagates.
            switch(request.typeCode) {
            case 0:
            case 4:
               response = this.httpRequest(body, method, url, request, result);
               break;
            default:
               throw new RuntimeException("Unsupported connection mode");
            }
         } catch (Throwable e) {
            this.disconnect();
            throw e;
         }

         if (result[0] != null) {
            ((Integer)result[0]).intValue();
         }

         this.disconnect();
         System.gc();
      }

      return response;
   }

   /**
    * A new URL closes the shared connection, and a new mode with the same URL disconnects. The
    * mode and URL are then recorded for the next comparison.
    */
   private String prepareUrl(short mode, String url, String[] urlParts) throws Exception {
      String resolved = resolveUrl(url, mode, urlParts);
      if (this.lastUrl != null && !this.lastUrl.equals(resolved)) {
         this.closeConnection();
      } else if (mode != this.connectionMode) {
         this.disconnect();
      }

      this.connectionMode = mode;
      this.lastUrl = resolved;
      // resolveUrl throws for every mode but 0 and 4, so only those two reach this switch from
      // here.
      switch(this.connectionMode) {
      case 0:
      case 4:
         return resolved;
      case 2:
         this.openSocket(resolved);
         return null;
      default:
         throw new IllegalArgumentException("Unsupported connection mode");
      }
   }

   /**
    * Mode 4 falls to the default and leaves the shared fields alone; httpRequest closes its own
    * connection.
    */
   private void disconnect() {
      try {
         switch(this.connectionMode) {
         case 0:
         case 2:
            this.closeConnection();
         default:
         }
      } catch (Exception e) {
      }
   }

   /**
    * Used by cancelAll, where a close failure must not stop the reset.
    */
   private void closeQuietly() {
      try {
         this.closeConnection();
      } catch (Exception e) {
      }
   }

   // Mode 4 rewrites a plain URL to https on port 443.
   private static String resolveUrl(String url, short mode, String[] urlParts) {
      // Mode 0 returns the URL unchanged without splitting it.
      if (mode == 0) {
         return url;
      } else {
         StringUtil.splitUrl(url, urlParts);
         switch(mode) {
         case 4:
            // A URL starting with "https:" is returned as is. Otherwise a port in
            // urlParts[1] is replaced, so host:8080 becomes host:443, and an empty or "/"
            // urlParts[2] is dropped.
            if (!url.startsWith("https:")) {
               String path = "";
               if (!StringUtil.isEmpty(urlParts[2]) && !urlParts[2].equals("/")) {
                  path = urlParts[2];
               }

               int colon;
               // Any port after the colon is cut and 443 appended, so a host without a port also
               // gets :443.
               String hostAndPort = ((colon = urlParts[1].indexOf(":")) > -1 ? urlParts[1].substring(0, colon) : urlParts[1]) + ":443";
               String secureUrl = "https://";
               secureUrl = secureUrl + hostAndPort + path;
               return secureUrl;
            }

            return url;
         default:
            throw new IllegalArgumentException("Unsupported connection mode");
         }
      }
   }

   /**
    * POST opens the connection read-write (3) and GET read-only (1). Progress goes to 25 after
    * opening and 40 after writing the body, and properties from the request are sent after the
    * fixed headers, so they can override them.
    */
   private byte[] httpRequest(byte[] body, String method, String url, Contact request, Object[] result) throws Throwable {
      HttpConnection http = null;
      InputStream input = null;
      OutputStream output = null;
      byte[] response = null;
      byte accessMode;
      if ("POST".equals(method)) {
         accessMode = 3;
      } else {
         accessMode = 1;
      }

      try {
         http = (HttpConnection)Connector.open(url, accessMode, true);
         if (request.callback != null) {
            request.callback.onProgress(null, 25);
         }

         http.setRequestMethod(method);
         http.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
         http.setRequestProperty("Accept", request.alias);
         if ("POST".equals(method)) {
            http.setRequestProperty("Content-Language", "en-US");
            http.setRequestProperty("Content-Type", request.alias);
         }

         if (request.properties != null) {
            Enumeration keys = request.properties.keys();

            String key;
            while(keys.hasMoreElements()) {
               key = (String)keys.nextElement();
               http.setRequestProperty(key, (String)request.properties.get(key));
            }
         }

         output = http.openOutputStream();
         output.write(body);
         if (request.callback != null) {
            request.callback.onProgress(null, 40);
         }

         input = http.openInputStream();
         int length;
         int responseCode;
         try {
            responseCode = http.getResponseCode();
            // A declared length above 50000 bytes releases memory before the body is read.
            if ((length = (int)http.getLength()) > 50000) {
               StringUtil.releaseMemory();
            }
         } catch (Throwable e) {
            throw e;
         }

         result[0] = new Integer(responseCode);
         // Only a 200 status reads the body; any other code returns null, which the caller treats
         // as an empty reply.
         if (responseCode == 200) {
            response = readFully(input, length);
         }

         result[2] = new Boolean(true);
         result[1] = http.getHeaderField("Location");
         result[3] = http.getHeaderField("Content-Encoding");
         // When Content-Encoding is empty, the Oz-Content-Encoding header is used instead.
         if (StringUtil.isEmpty((String)result[3])) {
            result[3] = http.getHeaderField("Oz-Content-Encoding");
         }
      } catch (Throwable e) {
         throw e;
      } finally {
         // Streams and connection are closed on every path, in input, output, connection order.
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

   // A length of -1 means unknown: read until the end of the stream.
   private static byte[] readFully(InputStream input, int length) throws IOException {
      int read;
      byte[] data;
      int offset;
      if (length < 0) {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();

         for(offset = 0; (read = input.read()) != -1; ++offset) {
            buffer.write(read);
         }

         data = buffer.toByteArray();
      } else {
         // The body is read in chunks of at most 4096 bytes: length 10000 reads 4096, 4096 and
         // then 1808. Length 0 skips the loop and yields an empty array, and an early end of
         // stream throws EOFException.
         ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(length, 4096));
         byte[] chunk = new byte[Math.min(length, 4096)];

         for(offset = 0; offset < length; offset += read) {
            if ((read = input.read(chunk, 0, Math.min(chunk.length, length - offset))) == -1) {
               throw new EOFException();
            }

            buffer.write(chunk, 0, read);
         }

         data = buffer.toByteArray();
      }

      return data;
   }

   /**
    * Removes every queued request whose parent is owner from both vectors, except the one in
    * currentRequest.
    */
   public final void cancelFor(Object owner) {
      if (this.pendingRequests != null) {
         removeMatching(this.pendingRequests, owner);
      }

      if (this.completedResponses != null) {
         removeMatching(this.completedResponses, owner);
      }

   }

   /**
    * Stepping the index back after a removal keeps the element that shifted into that slot from
    * being skipped.
    */
   private synchronized void removeMatching(Vector requests, Object owner) {
      if (owner != null) {
         Contact request = null;

         for(int index = 0; index < requests.size(); ++index) {
            if ((request = (Contact)requests.elementAt(index)).parent == owner && request != this.currentRequest) {
               requests.removeElement(request);
               --index;
            }
         }

      }
   }

   /**
    * Appends the owner's pending requests to target and returns target's full size, which includes
    * any elements it held before.
    */
   public final int collectFor(Object owner, Vector target) {
      synchronized(this.lock) {
         Enumeration requests = this.pendingRequests.elements();

         while(requests.hasMoreElements()) {
            Contact request;
            if ((request = (Contact)requests.nextElement()).parent == owner) {
               target.addElement(request);
            }
         }

         return target.size();
      }
   }

   /**
    * Entry point that the worker's run method uses for the response loop.
    */
   public static void runResponses(NetworkQueue queue, WaitLatch worker) {
      queue.processResponses(worker);
   }

   /**
    * Entry point that the worker's run method uses for the request loop.
    */
   public static void runRequests(NetworkQueue queue, WaitLatch worker) {
      queue.processRequests(worker);
   }

   /**
    * Shared by all instances; it is true until start runs and set again by cancelAll, and while it
    * is true enqueue drops requests.
    */
   public static boolean idle = true;
   /**
    * Runs the response loop (type 1), despite its name.
    */
   private WaitLatch sendWorker;
   /**
    * Runs the request loop (type 2); the watchdog replaces it when it stalls.
    */
   private WaitLatch retryWorker;
   private Vector pendingRequests = null;
   private Vector completedResponses = null;
   /**
    * Mode and URL of the last prepareUrl call, used to decide whether the shared connection must
    * be closed.
    */
   private short connectionMode;
   private String lastUrl;
   private Connection connection;
   private InputStream inputStream;
   private OutputStream outputStream;
   public static short fallbackConnMode = 0;
   /**
    * Loaded from the NetConnMode setting when the instance is created.
    */
   public static short primaryConnMode = 0;
   private static NetworkQueue instance;
   public TaskRunner environment = null;
   /**
    * 1 once start has run, 0 after cancelAll.
    */
   private short state = 0;
   /**
    * Guards pendingRequests in enqueue, removeRequest and collectFor.
    */
   private Object lock = new Object();
   /**
    * The request being sent or delivered, or null; removeMatching never removes it.
    */
   public Contact currentRequest = null;
}
