package unnamed;

/**
 * Receives the phone's product info read by ProductInfoClient.
 */
public interface ProductInfoListener {
    void onResult(String model, String serialNumber, String platform, String platformVersion);
}
