/*
 * Runs a background thread that keeps a line-based TCP link for the shared ProtocolStack, whose
 * stream fields, lastBytes and lastStatus it reads and writes. Once a second it sends HELO for
 * queued accounts, reads at most one line and passes it to stack.handleNotification. Silence
 * drives a keep-alive: after enough empty ticks it sends PING, and after repeated unanswered pings
 * it reconnects. connect always closes the old streams and empties the queue before opening new
 * ones, and shutdown ends the loop and closes the link.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

final class MessageProcessor extends Thread {
    
    private boolean stopped;

    /**
     * Set while sendHello is reconnecting, because connect calls sendHello and a second failure
     * would otherwise call connect again recursively.
     */
    private boolean helloReconnecting;

    /**
     * Accounts waiting for a HELO, with package access; when no stream is open, a non-empty queue
     * is what triggers a connect attempt.
     */
    Vector queue;
      
    private final ProtocolStack stack;

    MessageProcessor(final ProtocolStack notifyMessagesSWIClient) {
        super();
        stack = notifyMessagesSWIClient;
        queue = new Vector();
    }
    
    public final void shutdown() {
        // The loop sees this flag only after its current sleep and pass have finished.
        stopped = true;
        closeConnection();
    }

    public final void run() {

        
        // The buffer and its count live outside the loop, so a partial line read in one tick is
        // completed in a later tick.
        char[] lineBuffer = new char[100];
        String line = null;
        int lineBuffercount = 0;

        long lastTime = System.currentTimeMillis();

        while (!stopped) {
            try {
                sleep(1000);

                line = null;
                lastTime = System.currentTimeMillis();
                // While the controller is inactive nothing is sent or read and the keep-alive
                // counters do not move.
                if (ChatController.getInstance().active == false)
                    continue;

                if (stack.streamConnection != null) {
                    // send HELO for the queued accounts
                    while (queue.size() > 0) {
                        // Each account is removed only after its HELO has been written; if
                        // sendHello reconnects, connect has already emptied the queue.
                        sendHello((Account) queue.elementAt(0));
                        queue.removeElementAt(0);
                    }

                    int bytesRead = -1;
                    if (stack.dataStream != null)
                        bytesRead = stack.dataStream.available();
                    if (bytesRead > 0) {

                        // Reads only the bytes available() reports and stops at the first '\n',
                        // leaving any later bytes for the next tick; each byte becomes one char.
                        for (int i = 0; i < bytesRead; i++) {
                            if (lineBuffercount >= lineBuffer.length) {
                                // When full, the buffer doubles in size, for example from 100 to
                                // 200 chars, keeping the bytes read so far.
                                char[] larger = new char[lineBuffer.length * 2];
                                System.arraycopy(lineBuffer, 0, larger, 0,
                                                lineBuffercount);
                                lineBuffer = larger;
                            }
                            lineBuffer[lineBuffercount] = (char) stack.dataStream
                                            .readByte();
                                    
                            // The line excludes the '\n' and the char just before it.
                            if (lineBuffer[lineBuffercount] == '\n') {      
                                // drop the trailing \r
                                line = new String(lineBuffer, 0,
                                                lineBuffercount - 1);                               
                                lineBuffercount = 0;
                                break;
                            } else {
                                lineBuffercount++;
                            }
                        }
                    }

                } else // TCP_connection not established
                {
                    if (queue.size() > 0) {
                        if (connect()) {
                            lastTime = System.currentTimeMillis();
                            // skipPoll is true only after a successful connect and false when
                            // opening failed.
                            ProtocolStack.skipPoll = true;
                        } else
                            ProtocolStack.skipPoll = false;
                    } else
                        continue;
                }

                // need to do if/else since line may be null due to not
                // having TCP connection
                if (line == null) {
                    // The counters advance once per silent tick: the first PING goes out when
                    // lastBytes passes 251, then lastBytes is halved to 126, so the second PING
                    // comes about 126 ticks later and sets lastStatus to 2. Because &&
                    // short-circuits, the next silent tick skips the increment and takes the
                    // reconnect branch.
                    if ((stack.lastBytes++ > 250)
                                    && (stack.lastStatus++ < 2)) {

                        sendPing();
                        stack.lastBytes = stack.lastBytes >> 1;

                    } else if (stack.lastStatus >= 2) {
                        connect();
                        stack.lastBytes = 0;

                        stack.lastStatus = 0;

                    }

                } else if (line.startsWith("OK")) // Server says ok PING
                                                    // return
                {
                    // Any line starting with "OK" resets both counters without being passed on.
                    stack.lastStatus = 0;
                    stack.lastBytes = 0;
                } else {
                    stack.lastBytes = 0;
                    stack.lastStatus = 0;
                    stack.handleNotification(line);
                }

            } catch (IOException e) {

                // A broken stream is closed and opened again; the loop keeps running.
                try {
                    connect();
                } catch (Exception e2) {
                }
                lastTime = System.currentTimeMillis();
            } catch (Exception e) {

                // Any other exception is dropped and the loop just waits for the next tick.
                final String logMessage2 = "ProtocolStack::TCPMessageProcessor::run() - "
                                + e.toString();

                lastTime = System.currentTimeMillis();
            }
        }

    
    }

    /*
     * Sends a PING command to the server
     */
    private boolean sendPing() {
        boolean writeSuccess = true;

        try {
            // The result is ignored by run; a failed write shows up only as more silent ticks
            // leading to a reconnect.
            stack.outputStream.write("PING\r\n".getBytes());
            stack.outputStream.flush();
        } catch (Exception e) {
            writeSuccess = false;
        }

        return writeSuccess;
    }

    /*
     * Sends HELO followed by the id, whose length is given in the first two
     * bytes of the raw data
     */
    private void sendHello(Account x) {
        // The raw data starts with a 2-byte big-endian id length followed by the id bytes. For
        // example, 0x00 0x05 is followed by 5 id bytes. A failure triggers one reconnect, which
        // also empties the queue.
        try {
            byte[] rawInfo = x.getRawData(); 
            
            // The two length bytes are masked to unsigned values, so 0x01 0x00 gives 256 and not a
            // negative length.
            int idLength = ((rawInfo[0] & 0xFF) << 8)
                            + (rawInfo[1] & 0xFF);
            String ID = new String(rawInfo, 2, idLength);

            stack.outputStream.write("HELO ".getBytes());
            stack.outputStream.write(rawInfo, 2, idLength);
            stack.outputStream.write("\r\n".getBytes());
            stack.outputStream.flush();

        } catch (Exception e) {
            final String logMessageX = "ProtocolStack::TCPMessageProcessor::setupNewCIR() - "
                            + e.toString();

            if (!helloReconnecting) {
                helloReconnecting = true;
                try {
                    connect();
                } finally {
                    helloReconnecting = false;
                }
            }
        }
    }

    private boolean connect() {     
        // Old streams are closed first so they are never reused, and clearing the queue drops any
        // pending HELOs; this method greets only the first account for which isBadVersion is true.
        closeConnection();
        queue.removeAllElements();

        boolean newCIR = false; // only create a new outputstream if
                                // supported TCP acct exists

        int count = ProtocolStack.getAccounts(stack).getType();
        for (int index = 0; index < count; index++) {
            final Account curAccount = ProtocolStack.getAccounts(stack).getItem(index);

            if (curAccount.isBadVersion()) {
                newCIR = true;
                break;
            }
        }
        // only create a new outputstream if the url is set
        if ((MiscUtil.isEmptyText(ChatController.sUserId) == false)
                        && (newCIR == true)) {
            // steps for tcp/ip connectivity

            try {
                stack.streamConnection = (StreamConnection) Connector
                                .open(ChatController.sUserId);
                
                stack.dataStream = ((InputConnection) stack.streamConnection)
                                .openDataInputStream();
                stack.outputStream= ((OutputConnection) stack.streamConnection)
                            .openOutputStream();

                            
            } catch (Exception e) {            
                // A failed open releases any streams already opened and returns false, leaving the
                // counters untouched.
                closeConnection(); 
                return false;
            }
            for (int index = 0; index < count; index++) {
                final Account account =ProtocolStack.getAccounts(stack).getItem(index);

                if (account.isBadVersion()) {
                    sendHello(account); // sends actual HELO

                    // The HELO time is recorded on the account right after sending.
                    account.startTime = System.currentTimeMillis();

                    break; // only for the first matching account
                }
            }

        }
        
        stack.lastBytes = 0;
        stack.lastStatus = 0;
        return true;
    }

    private void closeConnection() {
        // Each of the three resources is closed on its own and its field is nulled even when close
        // throws, so one failure does not keep the others open.
        if (stack.dataStream != null) {
            try {             
                stack.dataStream.close();
                stack.dataStream = null;
            } catch (final Exception e) {

                final String logMessage3 = "ProtocolStack::TCPMessageProcessor::closeTCPConnection() closing inputstream - "
                                + e.toString();
                stack.dataStream = null;
            }
        }       
       if (stack.outputStream != null) {
           try { 
                stack.outputStream.close();
                stack.outputStream = null;
            } catch (final Exception e) {
                final String logMessage4  = "ProtocolStack::TCPMessageProcessor::closeTCPConnection() closing tcpoutputstream - "
                                + e.toString();
                stack.outputStream = null;
        } 
        }
       if (stack.streamConnection != null) {
        try { 
                stack.streamConnection.close();
                stack.streamConnection = null;
            } catch (final Exception e) {
                final String logMessage5  = "ProtocolStack::TCPMessageProcessor::closeTCPConnection() closing socketconnection- "
                                + e.toString();
                stack.streamConnection = null;
        } 
        }
    }

}
