/*
 * Stand-in for the phone maker's local message protocol API, which no Maven registry serves: a
 * connection to one of the phone's local services, opened by Connector.open("localmsg://<service>").
 */
package com.nokia.mid.s40.io;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface LocalMessageProtocolConnection extends Connection
{
    /**
     * A message to receive into; data may be null, the connection then sizes it.
     */
    LocalMessageProtocolMessage newMessage(byte[] data);

    /**
     * Sends length bytes of data from offset as one message to the service.
     */
    void send(byte[] data, int offset, int length);

    /**
     * Blocks until the service sends a message, fills msg with it and returns its length.
     */
    int receive(LocalMessageProtocolMessage msg) throws IOException;
}
