/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120): told when an SMS arrives.
 */
package javax.wireless.messaging;

public interface MessageListener
{
    void notifyIncomingMessage(MessageConnection conn);
}
