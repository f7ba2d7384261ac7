package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * CirManager runs the CIR listeners over TCP and SMS and notifies the client when a CIR is received.
 */
public final class CirManager implements MessageListener {

  // ----------------------------------------------------------------------------
  // fields
  // ----------------------------------------------------------------------------
  private MobileClient client;
  public WvSession session;
  private Vector /* CirListenerBase */listeners; // a vector of CirListenerBase objects
  /**
   * This holds the flags of the most recent startCirListeners call.
   */
  public int transportFlags;
  /**
   * The notification callback and the SMS thread both change this count.
   */
  public int pendingSmsCount;
  /**
   * Guards changes to pendingSmsCount.
   */
  private final Object smsCountLock = new Object();

  // keeps track of the last moment when data was received from server. This field helps us decide when to send "PING" messages
  // to the server in order to keep a
  // TCP connection alive
  private long lastActivityTime = 0;

  static {
    // not referenced anywhere
    String[] transportNames = {"ST", "STCP", "SS", "SSMS"};
  }

  /**
   * @param client the client instance we are part of.
   * @param session the associated WvSession instance (NOTE: this value can be null).
   */
  public CirManager(MobileClient client, WvSession session) {
    Object mutex = new Object();
    this.client = client;
    this.session = session;
    // initialize listeners vector
    listeners = new Vector();
  }

  // ----------------------------------------------------------------------------
  // public methods
  // ----------------------------------------------------------------------------

  /**
   * @param flags transport bit flags: bit 1 starts the TCP CIR, bit 2 or bit 8 starts the SMS CIR.
   * @param sessionId the current session Id
   * @param cirParams the service name of the session, used to check whether the session is still active.
   * @param locParams the TCP CIR address to connect to.
   * @param port the port we'll be listening to for incoming messages.
   * @return the result of the last transport that was started, or true if no transport was requested.
   */
  public synchronized boolean startCirListeners(int flags, String sessionId, String cirParams, String locParams, int port) {
    boolean success = true;
    Log.c("OZC_CIRManager.startCirListeners on port: " + port); // $NON-NLS $
    transportFlags = flags;
    // stopCirListeners sets the vector to null, so a restart rebuilds it here.
    if (listeners == null) {
      listeners = new Vector();
    }
    if (transportFlags != 0) {
      // handle TCP
      if ((transportFlags & 1) != 0) {
        // start TCP listener
        success = startTcpCir(sessionId, cirParams, locParams, port);
      }
      // When both TCP and SMS bits are set, the returned value reflects the SMS start only, since
      // startTcpCir always returns true.
      if ((transportFlags & 2) != 0 || (transportFlags & 8) != 0) {
        // start SMS listener
        success = startSmsCir(sessionId, cirParams, locParams, port);
      }
    }
    // return state
    return success;
  }

  /**
   * Stops all CIR listeners. With the TCP flag set, the TCP CIR of the given session and every TCP CIR that is connecting
   * or connected is stopped as well.
   * 
   * @param sessionId The ID of the session owning the CIR instance.
   */
  public synchronized void stopCirListeners(int transportFlags, String sessionId, int port) {
    Log.a("OZC_CIRManager.stopCirListeners()"); // $NON-NLS$
    CirEntry cirEntry = null;
    if (listeners != null) {
      for (int n = listeners.size() - 1; n >= 0; --n) {
        cirEntry = (CirEntry) listeners.elementAt(n);
        if ((transportFlags & 1) != 0) {
          // For TCP, the entry is stopped if it belongs to this session or is in any state other
          // than 0 (connecting or connected), whatever its session.
          if (cirEntry.sessionId.equals(sessionId) || cirEntry.state != 0) {
            // stop the TCP CIR
            stopTcpCir(cirEntry);
          }
        }
        // stop() runs for every entry, whatever the flags, while only the stream closing depends
        // on bit 1.
        cirEntry.stop();
        if (cirEntry.smsConnection != null) {
          closeSmsConnection(cirEntry.smsConnection);
        }
      }
    }

    // null out listeners vector
    listeners = null;
  }

  /**
   * Only the session id and location reach the client, and the payload is dropped.
   */
  private void deliverCir(String payload, String sessionId, String locationUrl) {
    // only the client is notified; the payload itself is not forwarded
    client.onMessage(sessionId, locationUrl);
  }

  // ----------------------------------------------------------------------------
  // TCP methods (no SMS methods)
  // ----------------------------------------------------------------------------
  private synchronized boolean startTcpCir(String sessionId, String cirParams, String locParams, int port) {
    // check if we already have an active TCP CIR
    CirEntry cirEntry = null;
    // At most one TCP entry is kept per session id, and a repeated start returns true.
    for (int n = 0; n < listeners.size(); ++n) {
      cirEntry = (CirEntry) listeners.elementAt(n);
      if (cirEntry.type == 10 /* TCP */) {
        if (cirEntry.sessionId.equals(sessionId)) {
          Log.a("CIRManager.startTcpCir() TCP Listener already open for session " + sessionId); // $NON-NLS-1$
          return true;
        }
      }
    }

    // setup a new TCP CIR which listens for incoming data over TCP
    cirEntry = createListener(10 /* TCP */, sessionId, cirParams, locParams, port, true);
    // The thread is already running, so the entry sits in the vector while the first setup is
    // still in progress.
    listeners.addElement(cirEntry);
    return true;
  }

  /**
   * Sets up a TCP CIR connection - we use streams for this one. On success the entry is added to the listeners, on failure
   * its streams are closed again.
   * 
   * @param cirEntry the entry holding the host and port to connect to.
   */
  private synchronized void setupTcpCir(CirEntry cirEntry) {
    // Only an accepted handshake reply clears this, so every other path ends in stopTcpCir.
    boolean failure = true;
    // close any streams left over from a previous connection
    stopTcpCir(cirEntry);

    // cirEntry.host MUST be non-blank
    String connStr = null; // $NON-NLS$
    // stitch the address to the port
    String host = cirEntry.host;
    String port = Integer.toString(cirEntry.port);
    if (!StringUtil.isBlank(host))
      connStr = host;

    // OK, so we got the host IP address.
    if (connStr != null && !StringUtil.isBlank(port)) {
      connStr = connStr + ":" + port;
    }

    if (connStr != null) {
      // now that we've got the full data, add the protocol to it
      connStr = "socket://" + connStr;
      StreamConnection tcpConn = null;
      try {
        Log.a("connect TCP CIR streams using connStr: " + connStr); // $NON-NLS$

        // Note: we use 2 different things for the connection: a StreamConnection object, and 2 data streams
        // The connection is only used to open the streams in readable/writeable modes,
        // there is no other reference to it.
        tcpConn = (StreamConnection) Connector.open(connStr, Connector.READ_WRITE);
        Log.a("Connection opened successfully"); // $NON-NLS$
        // output stream - send data towards the network
        cirEntry.outputStream = ((OutputConnection) tcpConn).openDataOutputStream();
        Log.a("TCP CIR outputstream connected"); // $NON-NLS$
        // let's send out a "hello" message over the new stream
        Log.a("TCP CIR handshaking..."); // $NON-NLS$
        // The handshake is "HELO " + session id + CRLF in the platform default encoding, while
        // replies are decoded with StringUtil.getEncoding().
        String initiationData = "HELO " + cirEntry.sessionId + "\r\n"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        cirEntry.outputStream.write(initiationData.getBytes());
        cirEntry.outputStream.flush();
        Log.a("TCP CIR - sent data: \"" + initiationData + "\""); // $NON-NLS$
        // input stream - receive data from the network
        cirEntry.inputStream = ((InputConnection) tcpConn).openDataInputStream();
        Log.a("TCP CIR inputstream connected"); // $NON-NLS$
        // WAIT for a reply
        String inputString;
        // read reply string. Wait a LONG time for the reply (e.g. 20000 msec).
        inputString = readCirReply(cirEntry.inputStream, 20000, 4);
        // did the wait expire before getting one single character ?
        if (StringUtil.isBlank(inputString)) {
          // readCirReply was given up to 20000 ms in four 5000 ms steps and stops early once it
          // holds 4 characters.
          Log.a("TCP CIR - no reply from server to initial handshake !"); // $NON-NLS$
        } else {
          Log.a("TCP CIR - received: " + inputString); // $NON-NLS$
          // MAKE SURE you received an "OK" or a "HELO"
          if (inputString.toUpperCase().indexOf("OK") != -1 || // $NON-NLS$
              inputString.toUpperCase().indexOf("HELO") != -1) { // $NON-NLS$
            // The test is a case-insensitive substring match, so "OK" or "HELO" anywhere in the
            // reply is enough.
            Log.a("TCP CIR - connected"); // $NON-NLS$
            failure = false;
            // since we know we just exchanged stuff with the server we should reset the lastActivityTime field
            lastActivityTime = System.currentTimeMillis();
          }
        }
      } catch (IOException ex) {
        // failure stays true here, so the half-opened streams are closed below.
        Log.a(ex.toString());
      } finally {
        // on success the streams stay in use: closing the connection would close the socket
        if (failure && tcpConn != null) {
          try {
            tcpConn.close();
          } catch (IOException e) {
            Log.a("Error while closing TCP CIR connection: " + e.toString()); // $NON-NLS$
          }
        }
      }
    } else {
      Log.b("setupTcpCir - missing TCP CIR address!"); // $NON-NLS$
    }

    if (failure) {
      // we must have either not received an OK reply to the initial handshaking, or we timed out receiving the first
      // reply or an exception occurred. Either way, something went bad, so we'll close the connection altogether
      Log.b("setupTcpCir - setup failed"); // $NON-NLS$
      // Closing also removes the entry from the listeners and resets state to 0.
      stopTcpCir(cirEntry);
    } else {
      Log.b("setupTcpCir - setup succeeded"); // $NON-NLS$
      // The stopTcpCir call at the start of setup took the entry out of the vector, so a
      // successful handshake puts it back here.
      if (listeners != null)
        listeners.addElement(cirEntry);
    }
  }

  /**
   * This is the TCP CIR loop, run in the entry's own thread. It keeps running while the session is active and reopens the
   * TCP connection after a failure.
   */
  public void doTcpCir(CirEntry cirEntry) {
    // keep going until the session is no longer active or the entry is stopped
    while ((session != null) && session.isSessionActive2(cirEntry.serviceName) && !cirEntry.stopped) {
      boolean failure = false;
      try {
        if (cirEntry.inputStream == null) {
          // no input stream means we don't have an open connection. We will try to setup a TCP CIR connection then.
          Log.a("TCP CIR - setting up TCP CIR connection..."); // $NON-NLS$
          // setupTcpCir opens with stopTcpCir, which sets state back to 0, so state reads 1 only
          // until that call runs.
          cirEntry.state = 1; /* 1 means we are in the middle of setting up TCP CIR */
          setupTcpCir(cirEntry);
          failure = cirEntry.inputStream == null;
        }
        /*
         * if we now have a valid connection, then we check for incoming characters. The inputStream can stay non-null even
         * though the connection is closed at the other end so, for safety, we also ping the server after 10 minutes of
         * inactivity
         */
        if (cirEntry.inputStream != null) {
          cirEntry.state = 2; // connected
          // a timeout of 0 only checks what is available right now
          String inputString;
          // Timeout 0 makes a single non-blocking check of available(), and the minimum plays no
          // part.
          inputString = readCirReply(cirEntry.inputStream, 0, 0);
          // do we have input now ? if so... process it
          if (!StringUtil.isBlank(inputString)) {
            Log.a("TCP CIR - received data: " + inputString); // $NON-NLS
            Log.a("TCP CIR - We got CIR from server"); // $NON-NLS
            // The service name is passed in as the location for TCP deliveries.
            deliverCir(inputString, cirEntry.sessionId, cirEntry.serviceName);
            // since we know we just got stuff from the server we should reset the lastActivityTime field
            lastActivityTime = System.currentTimeMillis();
          }
          /*
           * if it makes sense, send a PING to the server in order to make sure the connection is still alive calcululate how
           * many milliseconds ago was the last received activity a set of 0's means we never got the time, so we don't send a
           * ping in this case
           */
          long delta = (lastActivityTime == 0 ? 0 : System.currentTimeMillis() - lastActivityTime);
          // if the last data was received from the server more than 10 minutes ago - we must assume the connection may be
          // broken. Send a "PING" in order to force some data to be sent, if possible
          if (delta > 600000L) {
            // failure is set before the PING, so a missing reply, an unaccepted reply or an
            // IOException all lead to reconnecting. lastActivityTime is reset first, so the next
            // PING comes at least 600000 ms (10 minutes) later.
            failure = true;
            lastActivityTime = System.currentTimeMillis();
            // Message is plain text encoded in the platform default encoding, so we use getBytes with no parms
            cirEntry.outputStream.write("PING\r\n".getBytes()); //$NON-NLS
            cirEntry.outputStream.flush();
            Log.a("TCP CIR - sent data: \"PING\""); // $NON-NLS
            // read reply string. Wait a LONG time for the reply (e.g. 20000 msec).
            String pingReply = readCirReply(cirEntry.inputStream, 20000, 4);
            // did the wait expire before getting one single character ?
            if (StringUtil.isBlank(pingReply)) {
              Log.a("TCP CIR - NO REPLY TO PING !!!"); // $NON-NLS$
            } else {
              Log.a("TCP CIR reply received: " + pingReply); // $NON-NLS
              // MAKE SURE you received an "OK" or at least something with OK in it
              if (pingReply.toUpperCase().indexOf("OK") != -1 || // $NON-NLS
                  pingReply.toUpperCase().indexOf("PING") != -1 || // $NON-NLS
                  pingReply.toUpperCase().indexOf("WVCI") != -1) { // $NON-NLS
                // A reply counts as alive if its upper-cased text contains OK, PING or WVCI
                // anywhere.
                failure = false;
              }
            }
          }
        }
        // stop once the session is no longer active
        if (session == null || !session.isSessionActive2(cirEntry.serviceName)) {
          // Leaving here skips the sleep and goes straight to the final stopTcpCir.
          break;
        }
      } catch (IOException ex) {
        Log.a("TCP CIR - Failure in doTcpCir: " + ex.toString()); // $NON-NLS
        failure = true;
      }
      // wait and then retry... this helps prevent cpu from spinning needlessly
      try {
        if (failure) {
          // assume connection failure and close everything
          Log.a("TCP CIR - FAILURE, will try to reconnect in 30000 milliseconds..."); // $NON-NLS
          // notify the client before we try to re-establish the connection
          client.onMessage(cirEntry.sessionId, cirEntry.serviceName);
          // This nulls inputStream, so the next pass runs setupTcpCir again.
          stopTcpCir(cirEntry);
          // A failed connection waits 30 s before the next attempt.
          Thread.sleep(30000L);
        } else {
          // connection must be fine so let's wait some (dynamic interval)
          int waitTime = getRetryDelay();
          // 500 ms or 5000 ms, depending on the client's last activity value.
          Thread.sleep(waitTime);
        }
      } catch (InterruptedException ex1) {
      }
    }
    // if we get here the session is no longer active or the entry was stopped. In any case we do stop the TCP CIR from here on.
    stopTcpCir(cirEntry);
  }

  /**
   * Closes the TCP CIR streams and removes the entry from the listener vector.
   */
  private synchronized void stopTcpCir(CirEntry cirEntry) {
    if (cirEntry.inputStream != null || cirEntry.outputStream != null) {
      Log.a("TCP CIR - stopping ..."); // $NON-NLS$
    }
    // stop the input stream
    try {
      if (cirEntry.inputStream != null) {
        cirEntry.inputStream.close();
        cirEntry.inputStream = null;
      }
    } catch (IOException e) {
      // any error at this point is insignificant - we can't do anything about it anyway
      Log.a("Error while closing TCP CIR input stream: " + e.toString()); // $NON-NLS$
    }
    // stop the output stream
    try {
      if (cirEntry.outputStream != null) {
        cirEntry.outputStream.close();
        cirEntry.outputStream = null;
      }
    } catch (IOException e) {
      // any error at this point is insignificant - we can't do anything about it anyway
      Log.a("Error while closing TCP CIR output stream: " + e.toString()); // $NON-NLS$
    }
    // non-connected status
    cirEntry.state = 0;
    // nuke it from the listener vector
    if (listeners != null)
      listeners.removeElement(cirEntry);
  }

  /**
   * Calculates the pause between iterations of the TCP CIR loop: a longer pause once the client's last activity value is
   * above 300, a short one otherwise.
   */
  private int getRetryDelay() {
    // 500 msec = 1/2 second gives the trasport a chance to start and stop and events to be delivered.
    // 5000 msec can be used for longer waits - this saves CPU power
    return MobileClient.getLastActivity() > 300L ? 5000 : 500;
  }

  /**
   * Reads a string response from the server.
   * 
   * @param in the dataInputsteam inside which we "listen" for replies.
   * @param timeout the maximum milliseconds to wait for a reply; 0 checks only once, without waiting.
   * @param minimum the minimum number of rewceived characters to accept it as a valid response.
   * @return the String which was read, or null if nothing was read
   */
  private static String readCirReply(DataInputStream in, int timeout, int minimum) throws IOException {
    String result = null;
    // the number of times we check for input
    int count = (timeout == 0) ? 1 : 4;
    int counter;
    int bufSize;
    int sleepValue = timeout / count;
    // Note: we use in.available() to find out how many bytes we can read and create a byte[] of that size,
    // then read the bytes into the array.
    // loop "count" times
    for (counter = 0; counter < count; ++counter) {
      byte[] buffer = null;
      String currentString = null;
      bufSize = in.available();
      if (bufSize > 0) {
        buffer = new byte[bufSize]; // Note: this is a Byte array and not a CHAR array. We use the encoding returned by
                                    // "StringUtil.getEncoding()" for the byte[]=>String conversion.
        in.read(buffer, 0, bufSize);
        // Bytes are decoded with StringUtil.getEncoding(), not the platform default.
        currentString = new String(buffer, StringUtil.getEncoding());
        Log.a("TCP CIR - received chunk(" + (counter + 1) + "): " + currentString); // $NON-NLS
      }
      // Chunks from successive checks are concatenated, and the result stays null while nothing
      // has arrived.
      if (result == null) {
        result = currentString;
      } else if (currentString != null) {
        result += currentString;
      }
      // wait a bit if the message isn't complete
      if (count > 1) {
        // if we get a valid response - stop the waiting/looping process
        if (result != null && result.length() >= minimum) {
          // The length test comes before the sleep, so a reply already holding at least minimum
          // characters returns without waiting further.
          break;
        }
        try {
          Thread.sleep(sleepValue);
        } catch (InterruptedException ignore) {
        }
      }
    }
    return result;
  }

  // ----------------------------------------------------------------------------
  // SMS methods (no TCP methods)
  // ----------------------------------------------------------------------------
  /*
   * This method sets up an SMS CIR service requested by a specific session. All the received SMSes will be owned by the
   * session which set them up.
   * @param cirParams the service name of the session
   * @param locParams the TCP CIR address, kept with the entry
   * @param port The port to listen to.
   */
  private boolean startSmsCir(String sessionId, String cirParams, String locParams, int port) {
    CirEntry cirEntry = null;
    boolean success = true;

    // Are we listening to the same port already ?
    for (int n = 0; n < listeners.size(); ++n) {
      cirEntry = (CirEntry) listeners.elementAt(n);
      // SMS entries are matched by port, not by session, so a second session asking for the same
      // port shares the first entry.
      if (cirEntry.type == 12 /* SMS */) {
        if (cirEntry.port == port) {
          Log.a("CIRManager.startSmsCir() SMS Listener already open for port " + port); // $NON-NLS-1$
          return true;
        }
      }
    }
    cirEntry = null;
    // create a new listener that will listen on a certain port
    MessageConnection smsInConn = null;
    try {
      // for listening on a specific port
      smsInConn = (MessageConnection) Connector.open("sms://:" + port, Connector.READ); // $NON-NLS
      // The listener is registered before the entry joins the vector, so a notification arriving
      // in between finds no SMS entry to wake.
      smsInConn.setMessageListener(this);
      // create the CirEntry object
      cirEntry = createListener(12 /* SMS */, sessionId, cirParams, locParams, port, false);
      // The entry was created without autostart, and its thread is started only after
      // smsConnection is set, so run never reads a null connection.
      cirEntry.smsConnection = smsInConn;
      // and finally start it
      cirEntry.start();
      listeners.addElement(cirEntry);
    } catch (Exception e) {
      Log.a("Failed to setup SMS CIR", e); // $NON-NLS$
      success = false;
      if (smsInConn != null) {
        closeSmsConnection(smsInConn);
      }
      // if failure occurred, make sure we remove a bogus CIR
      if (cirEntry != null && listeners != null) {
        // Removing an entry that was never added leaves the vector unchanged.
        listeners.removeElement(cirEntry);
      }
    }
    return success;
  }

  private static void closeSmsConnection(MessageConnection conn) {
    try {
      conn.setMessageListener(null);
    } catch (IOException e) {
      Log.a("Error while clearing SMS CIR listener: " + e.toString()); // $NON-NLS$
    }
    try {
      conn.close();
    } catch (IOException e) {
      Log.a("Error while closing SMS CIR connection: " + e.toString()); // $NON-NLS$
    }
  }

  public final void notifyIncomingMessage(MessageConnection smsInConn) {
    Log.b("OZC_CIRManager::notifyIncomingMessage()"); // $NON-NLS$
    // Each notification adds one to the count, which the SMS thread uses up one receive at a time.
    synchronized (smsCountLock) {
      pendingSmsCount++;
    }

    // wake up every SMS CIR listener
    Vector current = listeners;
    for (int n = 0; current != null && n < current.size(); ++n) {
      CirEntry v = (CirEntry) current.elementAt(n);
      // is this the sms CIR?
      if (v.type == 12 /* SMS */) {
        // kick! Read as many messages as possible
        v.onIncoming();
      }
    }
  }

  /**
   * Reads one message from the SMS CIR connection and delivers its payload, if any, to the client.
   */
  public void readSmsFromPlatformQueue(CirEntry cirEntry) {
    Message m = null;
    String result = null;
    try {
      // receive() blocks until a message is on the connection.
      m = cirEntry.smsConnection.receive();
      // if we should have had a message and we can't find one - abort
      if (m == null) {
        Log.a("OZC_CIRManager.readSmsFromPlatformQueue() Message is null"); // $NON-NLS
        return;
      }
      if (m instanceof TextMessage) {
        // try to cast to a TextMessage
        TextMessage tmsg = (TextMessage) m;
        result = tmsg.getPayloadText();
        Log.a("smstin - " + result); // $NON-NLS$
      } else if (m instanceof BinaryMessage) {
        // try to cast to a BinaryMessage
        BinaryMessage bmsg = (BinaryMessage) m;
        byte[] b = bmsg.getPayloadData();
        result = StringUtil.toText(b);
        Log.a("smsbin - " + result); // $NON-NLS$
      }
      Log.a("OZC_CIRManager.readSmsFromPlatformQueue() Data received from SMS CIR."); // $NON-NLS
    } catch (Exception ex) {
      Log.a("Exception reading SMS CIR message!!!"); // $NON-NLS$
      return;
    } finally {
      // Delivery sits in the finally block and fires only when a payload was extracted. SMS
      // deliveries pass a null location.
      if (result != null) {
        deliverCir(result, cirEntry.sessionId, null);
      }
    }
  }

  // ----------------------------------------------------------------------------
  // other methods
  // ----------------------------------------------------------------------------
  private CirEntry createListener(int type, String sessionId, String cirParams, String locParams, int port, boolean autostart) {
    // create the CIR entry
    CirEntry cirEntry = new CirEntry(type);
    cirEntry.sessionId = sessionId;
    cirEntry.serviceName = cirParams;
    cirEntry.host = locParams;
    cirEntry.port = port;
    // The entry is the thread's Runnable, and the thread starts only through start().
    cirEntry.thread = new Thread(cirEntry);
    // run the CIR thread at the lowest priority
    cirEntry.thread.setPriority(Thread.MIN_PRIORITY);
    Log.a("createThread: new thread " + cirEntry.thread.hashCode() + " created"); // $NON-NLS
    // Start the CIR thread if we should.
    if (autostart) {
      cirEntry.start();
    }
    // return the new CirEntry object
    return cirEntry;
  }

  /**
   * Class which represents a particular CIR entry. Each entry is tied to a session, a transport, etc...
   */
  private final class CirEntry extends CirListenerBase {

    // ----------------------------------------------------------------------------
    // vars
    // ----------------------------------------------------------------------------
    public String sessionId;
    public String serviceName;
    public int port;
    public String host;
    public Thread thread;
    /**
     * The current state (either "not connected", "in the process of connecting" or "connected")
     */
    public int state;
    /**
     * Output stream (via TCP). We only write here to this stream. NOTE: we must not use this if an SMS method is usd.
     */
    public DataOutputStream outputStream;
    /**
     * Input stream (via TCP). We only read from this stream. NOTE: we must not use this if an SMS method is usd.
     */
    public DataInputStream inputStream;
    /**
     * Handle to the MessageConnection (if the transport is SMS).
     */
    public MessageConnection smsConnection;
    /**
     * The enclosing manager.
     */
    private final CirManager owner; // to access the non-static vars in the enclosing class

    // ----------------------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------------------
    CirEntry(int type) {
      super(type);
      owner = CirManager.this;
      state = 0; // not connected
      smsConnection = null;
    }

    public final void start() {
      if (thread != null)
        thread.start();
    }

    public final void run() {
      switch (type) {
      case 10: // TCP
        owner.doTcpCir(this);
        // doTcpCir returns only once the session is null or inactive.
        break; // connection remains open and answers can be read any moment
      case 12: // SMS
        // The SMS thread keeps going while a session exists and the entry has not been stopped.
        while (CirManager.this.session != null && !stopped) {
          if (CirManager.this.pendingSmsCount <= 0)
            pause(0);
          // Each pass uses up one notification and reads one message.
          synchronized (CirManager.this.smsCountLock) {
            CirManager.this.pendingSmsCount--;
          }
          owner.readSmsFromPlatformQueue(this);
        }
        break;
      }
    }
  }
}
