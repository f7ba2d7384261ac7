/*
 * Forwards encoding to MessageEncoder when the first packet is one; otherwise returns null.
 */
package unnamed;

public class PacketEncoder {
    public static byte[] encode(PacketEncoder[] packets, short type) {
        if (packets[0] instanceof MessageEncoder) {
            return MessageEncoder.encodeAll((MessageEncoder[]) packets, type);
        }
        return null;
    }
}
