package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Receives SMS through a MessageListener and sends requests by SMS, HTTP POST or a polled socket.
 * Each task runs on its own low-priority Worker thread, and the threads share the outgoing and
 * response queues.
 */
public class SmsTransport
  implements MessageListener, WvView{

  /**
   * A static flag, so a stop request reaches every instance. runMain only ends on it once both
   * queues are empty.
   */
  public static boolean closing = false;
  private boolean startPending = false;
  private Communicator session;
  private Worker mainWorker;
  private Worker senderWorker;
  // Guards senderWorker between enqueue and the sender's exit; not this, which connectSocket holds.
  private final Object senderLock = new Object();
  private long lastSendTime = 0L;
  private Worker keepAliveWorker;
  private Worker socketWorker;
  private long lastPingTime = 0L;
  private Vector outgoingQueue = null;
  private Vector responseQueue ;
  private MessageConnection receiveConnection;
  private MessageConnection sendConnection;
  private boolean listening = false;
  private ReceiveLoop receiveLoop ;
  /**
   * Starts at 180000 ms and is raised by sendKeepAlive in steps of 180000 up to 720000. A lookup
   * reply with type "AK" resets it to 180000.
   */
  private static int keepAliveInterval = 180000;

  // tracking members
  private Connection baseConnection = null;
  private OutputStream baseOut = null;
  private InputStream baseIn = null;
  private String statusText = null;
  //transfer state: 0 idle, 1 opening, 2 writing, 3 reading
  private short state = 0;

  //diagnostics counters
  private int loopCount = 0;
  private int senderLoops = 0;
  private int socketState = 0;
  private int receivedCount = 0;

  final int TASK_MAIN = 1;
  final int TASK_SEND = 2;
  final int TASK_SOCKET = 3;
  final int TASK_KEEPALIVE = 4;
  private DataInputStream socketIn;
  private DataOutputStream socketOut;
  private StreamConnection socketConnection;
  private Connection httpConnection = null;
  private InputStream httpIn = null;
  private OutputStream httpOut = null;
  private String msisdn = null;
  private String callingLineId = null;

  public SmsTransport(Communicator session){
    receiveLoop = null;
    this.session = session;
    outgoingQueue = new Vector(1, 1);
    responseQueue = new Vector(2, 2);
  }



  /**
   * Close open streams and connections and dereference all objects.
   */
  public void closeAll(){
    //close open objects
    closeReceiver();
    closeSocket();
    closeBase();
  }



  /**
   * Clears the message and response queues.
   */
  public void clearQueues(){
    responseQueue.removeAllElements();
    outgoingQueue.removeAllElements();
  }



  /**
   * Makes sure the main worker exists, then opens a receiver. It returns true when either the
   * session transport or this instance holds a receiver.
   */
  public boolean tryStart(){
    if(mainWorker == null) {
      mainWorker = startWorker(TASK_MAIN);
    }
    // When the alt route is set, this condition is true only if the session transport's
    // openReceiver fails. In every other case it falls through to this instance's own
    // openReceiver.
    if(Config.isAltRoute() && (!session.transport.openReceiver() || !Config.isAltRoute()) || openReceiver()) {
      // Receiving and sending do not keep a send connection open together. sendSms reopens one on
      // each call.
      closeSender();
      if(session.transport.openReceiver() && Config.isRouteTwo()) {
        startSocket();
      }
      return true;
    }
    return false;
  }



  public void ensureWorkers(){
    if(session.transport.openReceiver()) {
      if(Config.isAltRoute()) {
        startKeepAlive();
      } else if(Config.isRouteTwo()) {
        startSocket();
      }
    }
  }



  public void requestStop() {
    closing = true;
  }



  /**
   * Wakes up the worker threads which are sleeping.
   */
  public synchronized void wakeWorkers(){
    if(mainWorker != null) {
      mainWorker.wake();
    }
    if(senderWorker != null) {
      senderWorker.wake();
    }
  }



  /**
   * Returns at once unless closing is set. moving is always true, so startPending is never set
   * from here.
   */
  public void maybeStartWorker(){
    if(!closing) {
      return;
    }
    boolean moving;
    moving = true;
    if(moving && mainWorker == null) {
      mainWorker = startWorker(TASK_MAIN);
    } else if(!moving) {
      startPending = true;
    }
  }



  /**
   * MIN_PRIORITY keeps these background loops behind the UI thread.
   */
  private Worker startWorker(int i)
  {
    Worker worker = new Worker(this, i);
    Thread thread = new Thread(worker);
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
    return worker;
  }



  /**
   * Works through outgoingQueue one request at a time, oldest first, until the session goes idle.
   * The request stays in the queue while it is being sent so checkTimeouts can find it through
   * firstElement.
   */
  private void runSender(){
    //repeat until spun down
    ParsedDocument doc = null;
    while(!session.isIdle()) {
      senderLoops++;
      try{
        if(!outgoingQueue.isEmpty()){
          // Config value 26 sets a pause before each send, during which more requests can queue
          // up.
          Thread.sleep(Config.readInt((short) 26));

          //stop when the session went idle meanwhile
          if(session.isIdle()) {
            break;
          }

          //get the next pending request from the queue.
          PendingRequest pendingrequest = null;
          // sent turns false only when the HTTP post throws. scrub turns false when
          // handleSendError keeps the request so it can be retried.
          boolean sent = true;
          boolean scrub = true;
          try{
            pendingrequest = (PendingRequest)outgoingQueue.firstElement();
            //mark request as sent
            lastSendTime = System.currentTimeMillis();
            byte byteArray[] = null; //data response
            // Status 0 means not yet sent and 1 means sent. checkTimeouts sets 3 on timeout, and
            // only the first attempt records sentTime.
            if(pendingrequest.status == 0){
              pendingrequest.status = 1;
              pendingrequest.sentTime = lastSendTime;
            }

            //hold onto the request while blocked
            session.transport.enqueue(pendingrequest);

            // On the first attempt of a type 5 message in mode 2, this switches to slow mode
            // (value 30 = 1). The message is then posted over HTTP instead of SMS.
            try {
              //prompt for slow connection
              if(
                pendingrequest.message.getType() == 5 && //new login?
                  pendingrequest.attempts == 0 && //1st attempt for login?
                  Config.readInt((short) 105) == 2 && //wsp mode?
                  Config.readInt((short) 30) == 0 //not in slow mode now?
                  ){
                //use slow transport now
                Config.writeInt((short) 30, 1);
                //annoy the user unless disabled
                if(!Config.readFlag((short) 108)) {
                  Communicator.showAlert(Strings.get(42),
                    AlertType.INFO, null);
                }
              }

              //send by SMS unless in slow mode
              if(Config.readInt((short) 30) == 0) {
                // SMS always uses encoding level 0. HTTP uses the level stored at 120, which also
                // chooses the Content-Type in httpPost.
                sendSms(pendingrequest.message.encode((short) 0));
              } else {
                //send the data and get the data response
                final byte[] reqData = pendingrequest.message.encode
                        ((short) Config.readInt((short) 120));

                long postEntry = System.currentTimeMillis();

                try {
                  byteArray = postWbxml(reqData);
                } catch(Throwable throwable1){
                  sent = false;
                  //handle the error if not timed out
                  if(pendingrequest.status != 3){
                    //take at least 3 seconds to error
                    if(System.currentTimeMillis() - postEntry < 3000L) {
                      Thread.sleep(15000L);
                    }
                    //handle the error
                    scrub = handleSendError(pendingrequest, throwable1);
                  }
                }
              }

              //parse the response data?
              if(sent && byteArray != null && byteArray.length > 0){
                try
                {
                  doc = ParsedDocument.parseDocument(byteArray);
                } catch(OutOfMemoryError ex){
                } catch(Exception exception3) {
                }
              }
            } catch(Exception exception2){
              // When encoding or sending fails, the callback gets a failure and the request is
              // still removed, because scrub is still true.
              if(pendingrequest.callback != null)
                pendingrequest.callback.handleResult(false, null, pendingrequest.callbackArg);
            }
          } catch(Exception exception1){
            if(pendingrequest.callback != null)
              pendingrequest.callback.handleResult(false, null, pendingrequest.callbackArg);
          } finally{
            //dequeue the request
            if(scrub){
              outgoingQueue.removeElement(pendingrequest);
            }
          }
        }
      } catch(Throwable throwable3) {
      } finally {
        //zero last send time to avoid timeouts
        lastSendTime = 0L;
        //hand over the parsed document
        if(doc != null) {
          // Both tests check the same value, so the document goes to the session transport only
          // when value 105 is 1. Otherwise it is queued locally for runMain.
          if(Config.readInt((short) 105) == 1 && Config.readInt((short) 105) == 1){
            try {
              session.transport.queueReply(doc);
            } catch(Throwable throwable) {
              // If the hand-over throws, this thread ends and clears its reference, so the next
              // enqueue starts a new sender.
              senderWorker = null;
              return;
            }
          } else {
            queueReply(doc);
          }
          doc = null;
        }
      }

      //not running, spin down sender thread
      if(session.isIdle()){
        break;
      }
      //notify session is now idle
      if(outgoingQueue.isEmpty() && responseQueue.isEmpty()) {
        session.transport.notifyIdle();
      }
      //wait until awakened
      synchronized(senderWorker) {
        if(outgoingQueue.isEmpty()) {
          // Zero means wait with no time limit, until enqueue or wakeWorkers calls wake.
          senderWorker.await(0);
        }
      }
    }
    synchronized(senderLock) {
      senderWorker = null;
      if(!outgoingQueue.isEmpty() && !session.isIdle()) {
        senderWorker = startWorker(TASK_SEND);
      }
    }
  }



  /**
   * Handle specific errors which occur during the send of the request.
   * @param request the failed request
   * @param x the error that occurred
   * @return whether the request is to be removed from the queue
   * @throws Exception when the error is to be passed on
   */
  private boolean handleSendError(PendingRequest request, Throwable x)
          throws Exception {
    boolean scrub;
    //tally attempts if WSP mode
    if(Config.readInt((short) 105) == 2){
      //bump the attempts
      if(request.attempts <= Config.readInt((short) 28)) {
        request.attempts++;
      }
      //revert to fast mode when reached max attempts
      else {
        request.attempts = 1;
        Config.writeInt((short) 30, 0);
        //annoy the user unless disabled
        if(!Config.readFlag((short) 108)) {
          Communicator.showAlert(Strings.get(
            48), AlertType.INFO, null);
        }
      }
      //always clear the flag
      scrub = false;
    } else {
      //rethrow a missing connection
      if ((x.toString().indexOf("ConnectionNotFoundException")) != -1) {
        throw new Exception(x.toString());
      }
      //rethrow on HTTP error status
      String codeStr = x.toString();
      int code = 0;
      try {
        // Reads the last three characters as the status code. Messages that don't end in digits
        // are ignored and the request is kept.
        code = Integer.parseInt(codeStr.substring(codeStr.length() - 3));
        if ((code >= 300) && (code <= 505) && (code != 302)) {
          throw new Exception(x.toString());
        }
      } catch (NumberFormatException nfe) {
      }
      scrub = false;
    }
    return scrub;
  }



  /**
   * send an sms message using the access point
   * @param sendBuffer data
   * @throws IOException
   */
  public void sendSms(byte sendBuffer[])
          throws IOException
  {
    synchronized(this) {
      // Port 3590 is used normally and 3716 on the alt route. openReceiver listens on the same
      // pair.
      int access = 3590;
      if(Config.isAltRoute()) {
        access = 3716;
      }
      String connectString = "sms://" +
                             Config.readString((short) 104) +
                             ":" + access;
      state = 1;
      sendConnection = (MessageConnection) Connector.open(connectString,
              Connector.WRITE);
    }
    state = 2;
    try {
    int messageSize = 140;
    if(Config.readFlag((short) 21)){
      //limit segments to 128 bytes to avoid UDH
      messageSize = 128;
    }
    String sendString = Config.fromBytes(sendBuffer);
    int codeLoc = sendString.indexOf(' ', 0);

    // codeLoc must be above 0, meaning the text starts with a token followed by a space. If not,
    // nothing is sent and the connection is just closed.
    if(codeLoc > 0){
      //can we send this in one SMS message?
      if(sendBuffer.length <= messageSize){
        Object msg = null;
        // Up to value 23 plus 1 attempts, with a pause of value 22 ms between them. Failures are
        // swallowed, so a message that never gets through is lost without notice.
        for(int attempts = 0; attempts <= Config.readInt((short) 23); attempts++){
          //delay before retry?
          if(attempts > 0){
            try {
              Thread.sleep(Config.readInt((short) 22));
            } catch(InterruptedException interruptedexception){}
          }
          try {
            //send the message
            if(Config.readFlag((short) 21))
            {
              if(msg == null)
              {
                msg = (BinaryMessage)sendConnection.newMessage(javax.wireless.messaging.MessageConnection.BINARY_MESSAGE);
                ((BinaryMessage)msg).setPayloadData(sendBuffer);
              }
              sendConnection.send((BinaryMessage)msg);
            } else {
              if(msg == null)
              {
                msg = (TextMessage)sendConnection.newMessage(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
                ((TextMessage)msg).setPayloadText(sendString);
              }
              sendConnection.send((TextMessage)msg);
            }
            //no more retries
            attempts = Config.readInt((short) 23) + 1;
            continue;
          } catch(Exception ignored) { }
        }
      } else {
        //get the chunk length, minus the token and header length
        int chunkLength = 130;
        if (Config.readFlag((short) 21)) {
          chunkLength = 116;
        }

        //get the token and message separator
        String token = sendString.substring(0, codeLoc);
        sendString = sendString.substring(codeLoc + 1);

        Vector parts = new Vector();
        while (sendString.length() > 0) {
          //get the number of characters
          int size = sendString.length();
          //trim the string to the chunk length in bytes
          int stepLength = size;
          if (stepLength > chunkLength) {
            stepLength = chunkLength;
          }
          while (stepLength > 1 && sendString.substring(0, stepLength)
                  .getBytes(Config.getEncoding()).length > chunkLength) {
            stepLength--;
          }
          //add the utf-16 string
          parts.addElement(sendString.substring(0, stepLength));
          //trim and loop
          if (size == stepLength) {
            sendString = "";
          }
          else {
            sendString = sendString.substring(stepLength);
          }
        }
        //get ascii char for part count
        char partCount = (char) ((int) 'a' + parts.size() - 1);
        char partNumber;

        //send the message parts
        for (int i = 0; i < parts.size(); i++) {
          //format token with index char instead of count char.
          partNumber = (char)((int)'a' + i);
          String endToken = token + partNumber;
          //add part count after index char
          endToken += partCount;
          //add message part
          endToken += ' ' + (String) parts.elementAt(i);
          //send this part
          Object msg = null;
          for(int attempts = 0; attempts <= Config.readInt((short) 23); attempts++){
            //delay before retry?
            if(attempts > 0){
              try
              {
                Thread.sleep(Config.readInt((short) 22));
              } catch(InterruptedException interruptedexception){}
            }
            try{
              //send the message
              if(Config.readFlag((short) 21)) {
                if(msg == null)
                {
                  msg = (BinaryMessage)sendConnection.newMessage(javax.wireless.messaging.MessageConnection.BINARY_MESSAGE);
                  ((BinaryMessage)msg).setPayloadData(endToken.getBytes(Config.getEncoding()));
                }
                sendConnection.send((BinaryMessage)msg);
              } else {
                if(msg == null)
                {
                  msg = (TextMessage)sendConnection.newMessage(javax.wireless.messaging.MessageConnection.TEXT_MESSAGE);
                  ((TextMessage)msg).setPayloadText(endToken);
                }
                sendConnection.send((TextMessage)msg);
              }
              //no more retries
              attempts = Config.readInt((short) 23) + 1;
              continue;
            } catch(IOException io){
            }
          }
        }
      }
    }
    } finally {
      state = 0;
      closeSender();
    }
  }



  /**
   * main loop to send and receive messages, maintain connections, etc.
   */
  private void runMain(){
    boolean running = true; //set to true to enter the first time
    long keepAliveTime = System.currentTimeMillis(); // last keep-alive time
    try{
      while(running){
        tick();
        loopCount++;

        //send queued responses from other threads
        if(!responseQueue.isEmpty()){
          Object obj = responseQueue.firstElement();
          // Only one reply is handled per pass. The shorter sleep when the queue is not empty
          // brings the loop back quickly for the rest.
          responseQueue.removeElement(obj);
          //process
          session.transport.queueReply(obj);
        }

        //if idle and empty queues, notify that state was changed
        if(responseQueue.isEmpty() && outgoingQueue.isEmpty()){
          session.transport.notifyIdle();
        }

        //check request timeouts?
        if(!closing){
          checkTimeouts();
        }

        if(session.isIdle()){
          //thread ending
          running = false;
        } else {
          // The store is saved only when more than 50000 bytes are free.
          if(50000L < Runtime.getRuntime().freeMemory()) {
            EntryStore.saveStore();
          }

          //determine sleep period
          int loopSleep = Config.readInt((short) 25);

          //min loop on pending responses
          if(!responseQueue.isEmpty()) {
            loopSleep = Config.readInt((short) 26);
          }

          //sleep until woken or timed out
          mainWorker.await(loopSleep);

          //check running again
          if(session.isIdle()) {
            running = false;
          } else if(closing && !Config.needsFallback() && 
                    responseQueue.isEmpty() && 
                    outgoingQueue.isEmpty()) {
            //closing and nothing left to do
            running = false;
          }

          //send a keep-alive server lookup request?
          if(running && !closing) {
            keepAliveTime = sendKeepAlive(keepAliveTime);
          }
        }
      }
    } catch(Throwable throwable) {
    }
    mainWorker = null;
  }

  /**
   * Test for expired requests and disconnected services,
   * to recycle connection and profile as needed.
   */
  private void checkTimeouts(){
    //check pending requests for timeout
    Hashtable htPending = session.transport.getPendingTable();
    Enumeration enPending = htPending.elements();
    PendingRequest pr = null;
    boolean timedOut = false;
    long timeOut = System.currentTimeMillis();
    int timeOutLimit = Config.readInt((short) 20);

    while(enPending.hasMoreElements()){
      pr = (PendingRequest)enPending.nextElement();
      long reqAge = 0;
      // A request with sentTime 0 has not been sent yet and gets age 0, so it never times out.
      if(pr != null && pr.sentTime != 0){
        reqAge = timeOut - pr.sentTime;
      }
      if(reqAge > timeOutLimit){
        timedOut = true;
        break;
      }
    }
    //if no pending request timed out, check the request being sent
    if(!timedOut && lastSendTime != 0 && timeOut - lastSendTime > timeOutLimit
            && !outgoingQueue.isEmpty()){
      // firstElement throws on an empty queue, so the queue is checked first.
      pr = (PendingRequest) outgoingQueue.firstElement();
      //could be null
      long age2 = 0;
      if(pr != null && pr.sentTime != 0){
        //do not timeout on new requests
        age2 = timeOut - pr.sentTime;
      }
      if(age2 > timeOutLimit){
        timedOut = true;
      } else if(pr.sentTime == 0){
        pr.sentTime = timeOut;
      }
    }


    if(timedOut){
      // Status 3 tells the sender's error handler to skip this request, because it has already
      // been failed here.
      pr.status = 3;
      //remove the failed request
      htPending.remove(pr.message.getSessionId());
      outgoingQueue.removeElement(pr);
      if(pr.callback != null) {
        pr.callback.handleResult(false, null,
                pr.callbackArg);
      }
      //adjust last send time when latest timed out
      if(lastSendTime == pr.sentTime){
        //blindly point to next pending requests
        if(!outgoingQueue.isEmpty()){
          pr = (PendingRequest) outgoingQueue.firstElement();
          if(pr.status == 0) {
            pr.sentTime = timeOut;
          }
        }
      }
    }

    //close the HTTP connection of a send that takes too long
    if(
            (lastSendTime != 0 &&
                    timeOut - lastSendTime > timeOutLimit
            )){
      closeHttp();
    }
  }



  private void tick(){
  }



  /*
   * send the keep alive server lookup if not closing and in WSP mode
   * outside slow mode, once the keep alive interval has passed
   * @param lastSalTime last send alive time
   */
  private long sendKeepAlive(long lastSalTime){
    // Sends a name lookup in mode 2 outside slow mode once keepAliveInterval has passed.
    // lastSalTime is 0 until it is first set, and then no lookup is sent.
    if(!session.transport.openReceiver() || closing){
      return lastSalTime;
    }

    //send periodic server lookup
    if(Config.readInt((short) 105) == 2 &&
            Config.readInt((short) 30) == 0 &&
            lastSalTime != 0 &&
            System.currentTimeMillis() - lastSalTime > keepAliveInterval){
      //reset last keep alive time
      lastSalTime = System.currentTimeMillis();
      //bump the max interval agressively
      if (keepAliveInterval < 540000) {
        keepAliveInterval += 180000;
      }
      //send the keep alive
      session.transport.
              sendRequest(ServerRequest.ofNameLookup(
                      Config.readString((short) 27)), this, 0,
                      true);
    }
    return lastSalTime;
  }

  private void queueReply(Object o)
  {
    if(o != null)
    {
      responseQueue.addElement(o);

      if(mainWorker != null)
        mainWorker.wake();
    }
  }

  /**
   * Starts the sender thread the first time it is needed. After that, each call only wakes the
   * thread.
   */
  public void enqueue(PendingRequest pr){
    if(pr != null){
      synchronized(senderLock) {
        outgoingQueue.addElement(pr);
        if(senderWorker == null) {
          senderWorker = startWorker(TASK_SEND);
        } else {
          senderWorker.wake();
        }
      }
    }
  }

  public boolean hasPendingType(short type){
    Enumeration en = outgoingQueue.elements();
    while(en.hasMoreElements()){
      if(((PendingRequest)en.nextElement()).message.getType() == type){
        return true;
      }
    }
    return false;
  }


  /**
   * Posts requests or responses using HTTP.
   * @param mess data to post
   * @throws Exception request or response error from profile
   * @returns reply or response data
   */
  private byte[] postWbxml(byte mess[])
          throws Exception{
    return httpPost(mess, Config.readString((short) 103));
  }

  private void closeBase()
  {
    try
    {
      if(baseOut != null)
        baseOut.close();
      if(baseIn != null)
        baseIn.close();
      if(baseConnection != null)
        baseConnection.close();
      baseOut = null;
      baseIn = null;
      baseConnection = null;
    } catch(Exception ignored) { }
  }



  public static boolean isReady() {
    return true;
  }



  public static void noteState(boolean flag) {
  }



  /**
   * Posts the request and returns the whole body. Any non-200 status throws "status : N", which
   * handleSendError reads the code from. The finally block always closes the connection.
   */
  private byte[] httpPost(byte request[], String urlSuffix) throws Exception{
    try {
      //open the connection and configure header
      state = 1;
      httpConnection = (HttpConnection)Connector.open(urlSuffix,
              Connector.READ_WRITE, true);
      ((HttpConnection)httpConnection).setRequestMethod(HttpConnection.POST);

      // Content type by the encoding level
      final String content;
      int level = Config.readInt((short) 120);
      if (level == 0) {
        content = "application/vnd.wv.csp.sms";
      } else if (level == 1) {
        content = "application/vnd.wv.csp.xml";
      } else {
        content = "application/vnd.wv.csp.wbxml";
      }

      ((HttpConnection)httpConnection).setRequestProperty("User-Agent",
              "Profile/MIDP-1.0 Configuration/CLDC-1.0");

      ((HttpConnection)httpConnection).setRequestProperty("Content-Language",
              "en-US");

      ((HttpConnection)httpConnection).setRequestProperty("Content-Type",
              content + "; charset=\""+ Config.getEncoding() + "\""  );
	
      ((HttpConnection)httpConnection).setRequestProperty("Accept", content);

      ((HttpConnection)httpConnection).setRequestProperty("Content-Type",
              content);


      // Each identity header is read once and kept for later calls. An empty value leaves the
      // header out.
      if(callingLineId == null) {
        callingLineId = Config.readStringProp("xUpCallingLineId", "");
      }
      if(!Config.isEmpty(callingLineId)) {
        ((HttpConnection)httpConnection).setRequestProperty("x-up-calling-line-id",
                callingLineId);
      }
      if(msisdn == null) {
        msisdn = Config.readStringProp("MSISDN", "");
      }
      if(!Config.isEmpty(msisdn)) {
        ((HttpConnection)httpConnection).setRequestProperty("MSISDN", msisdn);
      }

      // Open an output stream to start the request
      httpOut = ((HttpConnection)httpConnection).openOutputStream();
      state = 2;
      // Now write out the message contents parameter.
      httpOut.write(request);

      // Retrieve the status code
      state = 3;
      httpIn = ((HttpConnection)httpConnection).openInputStream();
      int status = ((HttpConnection)httpConnection).getResponseCode();
      long len = ((HttpConnection)httpConnection).getLength();

      if(status != HttpConnection.HTTP_OK){
        throw new Exception("status : " + status);
      }

      // A length of -1 means the server sent no content length, so the body is read until the end
      // of the stream.
      int respLength = (int)len;
      if (respLength == -1) {
        //unknown length, read until the end of the stream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int nextChar = 0;
        while ( (nextChar = httpIn.read()) != -1) {
          baos.write( nextChar );
        }
        return baos.toByteArray();
      }
      else {
        //use content length
        byte resBuffer[] = new byte[respLength];
        //read until the buffer is full
        int toRead = 0;
        int totRead = 0;
        int bytesRead = 0;
        while (totRead < respLength){
          toRead = respLength - totRead;

          bytesRead = httpIn.read(resBuffer, totRead, toRead);
          // A negative read before the buffer is full means the body was shorter than its stated
          // length.
          if (bytesRead < 0) {
            throw new IOException("unexpected end of response");
          }

                totRead += bytesRead;
        }
        return resBuffer;
      }
    }
    catch(Exception ex){
      throw new Exception(ex.toString());
    }
    //ensure underlying connection is disconnected
    finally{
      state = 0;
      closeHttp();
    }
  }



  /**
   * Streams and connections that are also held in the base fields are not closed here. closeBase
   * owns those.
   */
  private void closeHttp()
  {
    try
    {
      //only close stream if underlying connection isn't open
      if(httpIn != null && baseIn == null)
        httpIn.close();
      if(httpOut != null && baseOut == null)
        httpOut.close();
      if(httpConnection != null && baseConnection == null)
        httpConnection.close();
      httpIn = null;
      httpOut = null;
      httpConnection = null;
    } catch(Exception ignored) { }
  }



  /**
   * Opens the listener only when Config.canUseDirect() allows it. It returns true without opening
   * anything if that is not allowed or a connection is already open.
   */
  public boolean openReceiver()
  {
    boolean checkAccess;
    checkAccess = Config.canUseDirect();
    if(receiveConnection == null && checkAccess)
      try
      {
        int access = 3590;
        if(Config.isAltRoute())
          access = 3716;
        receiveConnection = (MessageConnection)Connector.open("sms://:" +
                access, Connector.READ);
        receiveConnection.setMessageListener(this);
      } catch(Exception ignored)
      {
        return false;
      }
    listening = true;
    return true;
  }



  private void closeReceiver()
  {
    //close driving objects with laissez-faire approach
    if(receiveConnection != null)
    {
      try
      {
        // The listener is removed before closing so no callback arrives while the connection shuts
        // down.
        receiveConnection.setMessageListener(null);
        receiveConnection.close();
      } catch(Exception ignored) { }
      receiveConnection = null;
      closeSender();
    }
    listening = false;
    //stop the receiver thread
    if(receiveLoop != null) {
      receiveLoop.stop();
    }
    receiveLoop = null;
  }



  private void closeSender()
  {
    try
    {
      if(sendConnection != null) {
        sendConnection.close();
      }
    } catch(Exception exception) { }
    sendConnection = null;
  }



  /**
   * Runs on the messaging implementation's callback thread. The message is read right away instead
   * of being handed to ReceiveLoop.
   */
  public void notifyIncomingMessage(MessageConnection messageconnection)
  {
    state = 3;
    receivedCount++;
    receiveMessage();
    state = 0;
  }



  private void receiveMessage()
  {
    try{
      //read the received message
      Message msg = receiveConnection.receive();
      // The received message is only passed on when the transport is started or running. Otherwise
      // it is read and dropped.
      if(session.transport
              .tryStart() || session.transport.isRunning()) {
        queueReply(msg);
      }
      //restart
      maybeStartWorker();
    } catch(Exception exception) { }
  }



  public void startKeepAlive() {
    if(keepAliveWorker == null && Config.isAltRoute()) {
      keepAliveWorker = startWorker(TASK_KEEPALIVE);
    }
  }



  //open the SMS receiver when an SMS address is configured
  private void ensureReceiver()
  {
    if(!Config.isEmpty(Config.readString((short) 104)))
    {
      if(session.transport.openReceiver()){
        openReceiver();
      }
    }

    return;
  }



  public void startSocket(){// Queue socket message polling
    if(socketWorker == null && Config.isRouteTwo()) {
      socketWorker = startWorker(TASK_SOCKET);
    }
  }



  /**
   * Polls the socket until the session goes idle, the receiver closes or flag 11 is set. After
   * more than 600000 ms without data it sends a PING. An error or a bad reply closes the socket
   * and waits 30000 ms before reconnecting.
   */
  private void runSocket(){
    //repeat until spun down
    while(!session.isIdle() && 
            session.transport != null && 
            session.transport.openReceiver() && 
            !Config.readFlag((short) 11)){
      //reconnect after a longer pause on error
      boolean pause = false;
      try{
        if (socketIn == null) {
          //reconnect socket before write helo
          socketState = 1;
          connectSocket();
          pause = socketIn == null;
        }
        if (socketIn != null) {

          //check for waiting socket data
          socketState = 2;
          String dataIn = readResponse(socketIn, 0, 0);
          boolean hasData = !Config.isEmpty(dataIn);

          if (hasData) {
            //reset ping time to avoid unnessessary pings
            lastPingTime = System.currentTimeMillis();
            //notify successful communication
            session.transport.markActive();
          }

          //ping server?
          long noActiveInterval = 0L;
          if (lastPingTime != 0) {
            noActiveInterval = System.currentTimeMillis() - lastPingTime;
          }

          // Detect if we should reconnect
          if (noActiveInterval > 600000L) {
            //reset ping time
            lastPingTime = System.currentTimeMillis();
            //write PING command and read OK or PING response
            socketOut.write(Config.toBytes("PING\r\n"));
            socketOut.flush();
            String reply = readResponse(socketIn, 8000, 4);
            //reconnect unless it contains ok or ping
            pause = true;
            if (!Config.isEmpty(reply)) {
              // Any reply containing OK or PING, in any case, counts as alive.
              if ( -1 != reply.toUpperCase().indexOf("OK") ||
                  -1 != reply.toUpperCase().indexOf("PING")) {
                pause = false;
              }
            }
          }
        }
        //pause between polls when session is running
        if(session.isIdle() || session.transport == null ||
           !session.transport.openReceiver())
          break;
      } catch(IOException ioe){
        pause = true;
      }

      try
      {
        if(pause)
        {
          session.transport.markActive();
          closeSocket();
          Thread.sleep(30000L);
        } else
        {
          Thread.sleep(pollDelay());
        }
      } catch(InterruptedException ie)
      {
      }
    }

    //spin down the listener thread
    closeSocket();
    socketWorker = null;
  }



  /**
   * Polls every 500 ms, or every 5000 ms once the session has been idle for more than 300 seconds.
   */
  private int pollDelay()
  {
    if(session.getIdleSeconds() > 300L)
      return 5000;
    else
      return 500;
  }



  /**
   * With delay 0, makes one read of the bytes already available and may return null. With a delay,
   * tries four times, delay/4 ms apart, until at least chars characters have arrived.
   */
  private String readResponse(DataInputStream in, int delay, int chars)
          throws IOException{
    String all = null;
    //read the server response
    int readLoops = 1;
    if(delay != 0)
    {
      //read a few times to catch lag
      readLoops = 4;
    }
    byte read[];
    for(int i = 0; i < readLoops; i++)
    {
      //read the input stream
      String partial = null;
      int bytesAvailable = in.available();
      if(bytesAvailable > 0)
      {
        read = new byte[bytesAvailable];
        in.read(read, 0, bytesAvailable);
        partial = new String(read, Config.getEncoding());
      }

      //appened to all if there was one
      if(all == null)
        all = partial;
      else if(partial != null)
        all = all + partial;
      if(readLoops > 1)
        if(all != null && all.length() >= chars)
          return all;
        else
          try
          {
            Thread.sleep(delay / readLoops);
          } catch(InterruptedException interruptedexception)
          {
          }
    }

    return all;
  }



  /**
   * Sends a HELO line with the MSISDN and waits up to 8000 ms for OK or HELO. Without that reply
   * the socket is closed again.
   */
  private synchronized void connectSocket(){
    //close any incomplete connection
    closeSocket();
    //connect to the socket
    boolean connectionMade = false;
    String address = null;
    String host = Config.readString((short) 5);
    String port = Config.readString((short) 6);

    if(!Config.isEmpty(host)){
      address = host;
    }
    //append port to address
    if(address != null && !Config.isEmpty(port)) {
      address = address + ":" + port;
    }
    //connect
    if(address != null){
      address = "socket://" + address;
      try{
        //connect to the profile socket server
        StreamConnection socket = (StreamConnection)Connector.open(address,
                Connector.READ_WRITE);
        socketConnection = socket;
        socketOut = socket.openDataOutputStream();
        String msisdn = session.transport.getMsisdn();
        String helo = "HELO " + msisdn;
        socketOut.write(Config.toBytes(helo + "\r\n"));
        socketOut.flush();
        socketIn = socket.openDataInputStream();
        //check response, allowing up to 8 seconds
        String answer = readResponse(socketIn, 8000, 4);
        if(!Config.isEmpty(answer)){
          if(-1 != answer.toUpperCase().indexOf("OK") ||
             -1 != answer.toUpperCase().indexOf("HELO")){
            connectionMade = true;
          }
          if(connectionMade){
            lastPingTime = System.currentTimeMillis();
          }
        }
      } catch(IOException iesocket){
      }
    }
    if(!connectionMade){
      closeSocket();
    }
  }



  public synchronized void closeSocket(){
    if(socketIn == null && socketOut != null){

    }
    try{
      if(socketIn != null){
        socketIn.close();
        socketIn = null;
      }
    } catch(IOException ignored){
    }
    try{
      if(socketOut != null){
        socketOut.close();
        socketOut = null;
      }
    } catch(IOException ignored){
    }
    try{
      if(socketConnection != null){
        socketConnection.close();
      }
    } catch(IOException ignored){
    }
    socketConnection = null;
    socketState = 0;
  }



  /**
   * Only a successful "AK" reply resets the keep-alive interval and is passed on. Every other
   * result is ignored.
   */
  public void handleResult(boolean success, ParsedDocument doc, int data){
    if(success && doc != null && doc.getTypeCode().equals("AK")){
      //reset keep alive interval and pass the reply on
      keepAliveInterval = 180000;
      session.transport.handleResult(success, doc, 0);
    }
  }



  public void close(){
  }



  public void showMessage(String s, int i, int j, boolean flag){
  }



  //unsupported methods, ignore command
  public boolean handleCommand(Command cmd) {
    return false;
  }



  public Displayable getView(){
    return null;
  }


  static void invokeMain(SmsTransport smstransport)
  {
    smstransport.runMain();
  }



  static void invokeSender(SmsTransport smstransport)
  {
    smstransport.runSender();
  }



  static void invokeSocket(SmsTransport smstransport)
  {
    smstransport.runSocket();
  }



  static void invokeKeepAlive(SmsTransport smstransport)
  {
    smstransport.ensureReceiver();
  }



  static boolean isListening(SmsTransport smstransport)
  {
    return smstransport.listening;
  }



  static void invokeReceive(SmsTransport smstransport)
  {
    smstransport.receiveMessage();
  }
  private class Worker
          implements Runnable
  {
    int mode;
    private final SmsTransport owner;



    /**
     * Each worker runs one task chosen by mode. The socket and keep-alive tasks check their route
     * again when the thread starts.
     */
    Worker(SmsTransport smstransport, int i)
    {
      owner = smstransport;
      mode = 0;
      mode = i;
    }



    public void run() {
      try {
        //invoke the main supervision loop
        if(mode == TASK_MAIN) {
          SmsTransport.invokeMain(owner);
        //invoke the sender queue
        } else if (mode == TASK_SEND) {
          SmsTransport.invokeSender(owner);
        } //invoke the socket polling when that route is enabled
        else if (mode == TASK_SOCKET && Config.isRouteTwo()) {
          SmsTransport.invokeSocket(owner);
        } else if (mode == TASK_KEEPALIVE && Config.isAltRoute()) {
          SmsTransport.invokeKeepAlive(owner);
        }
      } catch(Exception ignored) { }
    }



    public synchronized void wake()
    {
      notify();
    }



    //accept millisecond integer
    //zero time implies wait forever
    public synchronized void await(int millis)
    {
      try
      {
        if(millis <= 0) {
          wait();
        } else {
          wait(millis);
        }
      } catch(InterruptedException interruptedexception) { }
    }
  }

}
