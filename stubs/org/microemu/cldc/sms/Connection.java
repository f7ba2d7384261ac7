/*
 * Stand-in for the phone's SMS stack: MicroEmulator opens "sms://" connections through this
 * class. The emulated phone has no radio, so a sent SMS goes nowhere and none ever arrives.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection
{
    private boolean closed;

    public javax.microedition.io.Connection open(String name)
    {
        return new Connection();
    }

    public Message newMessage(String type)
    {
        return "binary".equals(type) ? (Message) new Binary() : new Text();
    }

    public void send(Message msg) throws IOException
    {
        if (closed)
        {
            throw new IOException("closed");
        }
    }

    public synchronized Message receive() throws IOException
    {
        while (!closed)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                throw new IOException(e.toString());
            }
        }
        throw new IOException("closed");
    }

    public void setMessageListener(MessageListener l)
    {
    }

    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }

    private static final class Text implements TextMessage
    {
        private String text;

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String data)
        {
            text = data;
        }
    }

    private static final class Binary implements BinaryMessage
    {
        private byte[] data;

        public byte[] getPayloadData()
        {
            return data;
        }

        public void setPayloadData(byte[] data)
        {
            this.data = data;
        }
    }
}
