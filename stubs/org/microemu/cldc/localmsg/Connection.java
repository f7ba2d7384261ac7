/*
 * Stand-in for the phone's local message protocol: MicroEmulator opens "localmsg://<service>"
 * connections through this class. Each connection talks to a plain stand-in of one of the phone's
 * local services (Service.forName), which answers every message sent with the messages it sends
 * back; receive() hands them over in order.
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Vector;

import org.microemu.cldc.ClosedConnection;

import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

public class Connection implements ClosedConnection, LocalMessageProtocolConnection
{
    private Service service;
    private final Vector replies = new Vector();
    private boolean closed;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        String serviceName = name.startsWith("localmsg://") ? name.substring(11) : name;
        Connection connection = new Connection();
        connection.service = Service.forName(serviceName);
        if (connection.service == null)
        {
            throw new IOException("no local service " + serviceName);
        }
        return connection;
    }

    public LocalMessageProtocolMessage newMessage(byte[] data)
    {
        return new Message(data);
    }

    public void send(byte[] data, int offset, int length)
    {
        Vector out = service.answer(data, offset, length);
        synchronized (this)
        {
            for (int i = 0; i < out.size(); i++)
            {
                replies.addElement(out.elementAt(i));
            }
            notifyAll();
        }
    }

    public synchronized int receive(LocalMessageProtocolMessage msg) throws IOException
    {
        while (replies.isEmpty() && !closed)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                throw new IOException("interrupted");
            }
        }
        if (closed)
        {
            throw new IOException("closed");
        }
        byte[] data = (byte[]) replies.elementAt(0);
        replies.removeElementAt(0);
        ((Message) msg).set(data);
        return data.length;
    }

    public synchronized void close()
    {
        closed = true;
        notifyAll();
    }

    /** One message received from a service. */
    static final class Message implements LocalMessageProtocolMessage
    {
        private byte[] data;
        private int length;

        Message(byte[] data)
        {
            this.data = data;
            this.length = data == null ? 0 : data.length;
        }

        void set(byte[] received)
        {
            data = received;
            length = received.length;
        }

        public byte[] getData()
        {
            return data;
        }

        public int getLength()
        {
            return length;
        }
    }
}
