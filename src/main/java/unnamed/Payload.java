/*
 * Holds a byte array and an optional label; the other constructor arguments are not stored.
 */
package unnamed;

public final class Payload {

    public String label;
    public byte[] data;

    public Payload(String first, String second, String third, byte[] data, String label) {
        this.data = data;
        this.label = label;
    }

    /**
     * Keeps the whole array regardless of offset and length; label stays null.
     */
    public Payload(int kind, byte[] data, int offset, int length) {
        this.data = data;
    }
}
