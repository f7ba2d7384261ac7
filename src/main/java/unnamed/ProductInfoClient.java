package unnamed;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

public final class ProductInfoClient extends LocalServiceClient {

    private ProductInfoListener listener;

    public ProductInfoClient(ProductInfoListener listener) {
        super();
        this.listener = listener;
    }

    protected final String getVersionRange() {
        return "1.[0-3]";
    }

    public final void requestProductInfo() {
        try {
            DataEncoder encoder = new DataEncoder(PROTOCOL_NAME);
            encoder.putStart(14, "event");
            encoder.put(13, "name", "ReadProductInfo");
            encoder.put(2, "trans_id", nextDiscoveryId());
            encoder.putEnd(14, "event");

            byte[] data = encoder.getData();
            connection.send(data, 0, data.length);
        } catch (Exception e) {
        }
    }

    protected final void handleMessage(LocalMessageProtocolMessage msg) {
        String modelString = null;
        String serialNumberString = null;
        String platformString = null;
        String platformVersionString = null;
        boolean disconnect = true;
        try {
            DataDecoder decoder = new DataDecoder(PROTOCOL_NAME, msg.getData(), 0, msg.getLength());
            decoder.getStart(14);
            String eventName = decoder.getString(13);
            if (eventName.equals("ReadProductInfo")){
                decoder.getInteger(2);
                String resultString = decoder.getString(10);
                if (resultString.equals(HANDSHAKE_SUCCESS_STATUS)){
                    decoder.getString(10);
                    modelString = decoder.getString(10);
                    serialNumberString = decoder.getString(10);
                    platformString = decoder.getString(10);
                    platformVersionString = decoder.getString(10);
                } else {
                    disconnect = false;
                }
            } else {
                disconnect = false;
            }
            if (disconnect) {
                listener.onResult(modelString, serialNumberString, platformString, platformVersionString);
            }
        } catch (Exception e) {
        }
        disconnect(true);
    }

    protected final String getServiceName() {
        return "localmsg://nokia.product-info";
    }
}
