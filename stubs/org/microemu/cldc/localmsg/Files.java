/*
 * Stand-in helper of the phone's local services (see Service): they read and write the phone's
 * files through the emulator's file connections, as the MIDlet sees them.
 */
package org.microemu.cldc.localmsg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class Files
{
    static byte[] read(String url) throws IOException
    {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        try
        {
            InputStream in = file.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
            {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        }
        finally
        {
            file.close();
        }
    }

    static void write(String url, byte[] data) throws IOException
    {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ_WRITE);
        try
        {
            if (file.exists())
            {
                file.truncate(0);
            }
            else
            {
                file.create();
            }
            OutputStream out = file.openOutputStream();
            out.write(data);
            out.close();
        }
        finally
        {
            file.close();
        }
    }
}
