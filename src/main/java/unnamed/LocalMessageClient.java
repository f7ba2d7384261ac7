package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import javax.microedition.io.Connector;

// ============================================================
//  LocalMessageClient
// ============================================================
public abstract class LocalMessageClient {

    private LocalMessageReceiver receiver;
    public LocalMessageProtocolConnection connection;
    // Counter handed out by nextMessageId()
    private static int messageCounter = 1;

    public final void open() {
        try {
            connection = (LocalMessageProtocolConnection) Connector.open(getUrl());
            receiver = new LocalMessageReceiver(this, connection, this);
            sendVersionHello();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        if (receiver != null) {
            receiver.stop();
        }
    }

    public abstract void onMessage(LocalMessageProtocolMessage message);

    public final int checkProtocolVersion(LocalMessageProtocolMessage msg) {
        DataDecoder decoder;
        String category;
        String eventName;
        String eventType;

        int verStatus = 2;
        try {
            decoder = new DataDecoder("Conv-BEB", msg.getData(), 0, msg.getLength());
            decoder.getStart(14);
            category = decoder.getString(13);
            if (category.equals("Common")) {
                eventName = decoder.getName();
                if (eventName.equals("message")) {
                    decoder.getStart(14);
                    eventType = decoder.getString(13);
                    if (eventType.equals("ProtocolVersion")) {
                        decoder.getString(10);
                    } else if (eventType.equals("Error")) {
                        verStatus = 3;
                        decoder.getString(10);
                    }
                    decoder.getEnd(14);
                }
            } else {
                verStatus = 4;
            }
        } catch (Exception e) {
            verStatus = 3;
        }
        return verStatus;
    }

    public abstract String getUrl();

    public abstract String getClientVersion();

    public static int nextMessageId() {
        if (messageCounter >= Integer.MAX_VALUE) {
            messageCounter = 1;
        }
        return messageCounter++;
    }

    private void sendVersionHello() throws Exception {
        DataEncoder encoder = new DataEncoder("Conv-BEB");
        encoder.putStart(14, "event");
        encoder.put(13, "name", "Common");
        encoder.putStart(14, "message");
        encoder.put(13, "name", "ProtocolVersion");
        encoder.put(10, "version", getClientVersion());
        encoder.putEnd(14, "message");
        encoder.putEnd(14, "event");
        byte[] data = encoder.getData();
        connection.send(data, 0, data.length);
    }
}
