/*
 * Stand-in for the phone's SMS stack: MicroEmulator opens "sms://" connections through this
 * class. The emulated phone has no radio, so a sent SMS goes nowhere; an SMS arrives only when a
 * stand-in SMS centre in the same JVM hands one to deliver(), for the server connections opened
 * on its port ("sms://:5060").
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
    /** The server connections open now, each with its port. */
    private static final java.util.Vector servers = new java.util.Vector();

    private boolean closed;
    private String port;
    private final java.util.Vector inbox = new java.util.Vector();

    public javax.microedition.io.Connection open(String name)
    {
        Connection connection = new Connection();
        if (name.startsWith("sms://:"))
        {
            connection.port = name.substring(7);
            servers.addElement(connection);
        }
        return connection;
    }

    /** An SMS with this text for the port: every server connection open on it receives it. */
    public static void deliver(String port, String text)
    {
        for (int i = 0; i < servers.size(); i++)
        {
            Connection connection = (Connection) servers.elementAt(i);
            if (port.equals(connection.port))
            {
                Text message = new Text();
                message.setPayloadText(text);
                synchronized (connection)
                {
                    connection.inbox.addElement(message);
                    connection.notifyAll();
                }
            }
        }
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
            if (!inbox.isEmpty())
            {
                Message message = (Message) inbox.elementAt(0);
                inbox.removeElementAt(0);
                return message;
            }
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
        servers.removeElement(this);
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
