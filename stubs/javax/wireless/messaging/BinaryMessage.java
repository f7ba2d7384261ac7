/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120): a binary SMS.
 */
package javax.wireless.messaging;

public interface BinaryMessage extends Message
{
    byte[] getPayloadData();

    void setPayloadData(byte[] data);
}
