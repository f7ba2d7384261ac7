package unnamed;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import java.io.IOException;

// ============================================================
//  LocalMessageReceiver
// ============================================================
public final class LocalMessageReceiver implements Runnable {

    private LocalMessageClient client;
    private LocalMessageProtocolConnection connection;
    private boolean stopped;

    public LocalMessageReceiver(LocalMessageClient receiver, LocalMessageProtocolConnection connection, LocalMessageClient sender) {
        stopped = false;
        client = sender;
        this.connection = connection;
        Thread worker = new Thread(this);
        worker.start();
    }

    public final void run() {
        try {
            while (!stopped) {
                LocalMessageProtocolMessage message = connection.newMessage(null);
                connection.receive(message);
                client.onMessage(message);
            }
        } catch (Exception e) {
        }
    }

    public final void stop() {
        stopped = true;
        try {
            connection.close();
        } catch (IOException e) {
        }
    }
}
