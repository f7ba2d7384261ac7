package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

/**
* Receiver class for incoming messages.
*/
final class ReceiverThread implements Runnable {

    private LocalServiceClient client;
    private LocalMessageProtocolConnection connection;
    private final LocalServiceClient owner;
    private boolean stopRequested;

    /**
     * Construct a receiver
     * @param connection LMP connection to use
     * @param owner LMP client
     */
    ReceiverThread(LocalServiceClient owner, LocalMessageProtocolConnection connection, LocalServiceClient client) {
        this.owner = owner;
        this.stopRequested = false;
        this.stopRequested = false;
        this.client = client;
        this.connection = connection;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Main logic for the discover (setup) task.
     */
    public final void run() {
        try {

            String version;

            if (!client.lookupNeeded) {
                version = "2.0";

            } else {

                version = client.getVersionRange();

            }
            LocalMessageProtocolMessage message = connection.newMessage(null);
            LocalServiceClient.sendVersion(this.client, version);
            connection.receive(message);

            this.client.parseResponse(message);
            
            // Protocol supported.
            if (!MiscUtil.isNullOrEmpty(this.client.protocolVersion)){
                // Version format check; the result is not used
                if (!MiscUtil.isNullOrEmpty(owner.protocolVersion)
                    && owner.protocolVersion.length() >= 3
                    && owner.protocolVersion.charAt(0) >= '0'
                    && owner.protocolVersion.charAt(0) <= '9'
                    && owner.protocolVersion.charAt(2) >= '0') {
                    owner.protocolVersion.charAt(2);
                }
                
                if (!client.lookupNeeded) {
                for (int retryCount = 0; retryCount < 3 && !client.lookupNeeded; ) {
                    this.client.sendDiscovery();
                    LocalMessageProtocolMessage discoMessage = connection.newMessage(null);
                    connection.receive(discoMessage);


                    this.client.handleEvent(discoMessage);

                     if (this.client.lookupNeeded){
                             this.client.disconnect(false);
                             this.client.isAvailable();
                             
                     } else {
                         retryCount++;
                         try {
                             Thread.sleep(5000L);
                         } catch (InterruptedException e) {
                             // Ignore this.
                         }
                     }
                }
                 stopRequested = true;
                } else {
                    // Connection handshake done.
                    this.client.connected = true;
                    synchronized (LocalServiceClient.getLock(this.client)) {
                        LocalServiceClient.getLock(this.client).notifyAll();
                    }
                }

                while (!stopRequested) {
                    LocalMessageProtocolMessage sipMessage = connection.newMessage(null);
                    connection.receive(sipMessage);
                    this.client.handleMessage(sipMessage);
                }
            }
        } catch (Exception e) {
            // Treat as not connected, connected is false.
        }

        synchronized (LocalServiceClient.getLock(this.client)) {
            LocalServiceClient.getLock(this.client).notifyAll();
        }
    }

    /**
     * Stop the receiver AFTER the current request has been processed.
     */
    public final void stop() {
        stopRequested = true;
    }
}
