/*
 * Stand-in for the phone maker's local message protocol API: one message received from a local
 * service (see LocalMessageProtocolConnection).
 */
package com.nokia.mid.s40.io;

public interface LocalMessageProtocolMessage
{
    byte[] getData();

    int getLength();
}
