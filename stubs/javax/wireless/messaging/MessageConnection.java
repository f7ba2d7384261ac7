/*
 * Stand-in for the phone's Wireless Messaging API (JSR-120): an SMS connection opened by
 * Connector.open("sms://...").
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    Message newMessage(String type);

    void send(Message msg) throws IOException;

    Message receive() throws IOException;

    void setMessageListener(MessageListener l) throws IOException;
}
