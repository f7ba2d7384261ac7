/*
 * Stand-in for the phone's file picker ("localmsg://nokia.file-ui"): FileSelect of pictures "picks"
 * the picture files (.jpg, .jpeg, .png, .gif, .bmp) of the folder the system property
 * fileui.dir names (a file:/// URL; default: fileconn.dir.photos), in name order: all of them for a
 * multiple selection, else the first. Each entry carries the MIME type, URL, name, a selected flag
 * and the size; an empty folder answers "Cancel", as a user who picks nothing.
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

final class FilePickerService extends Service
{
    private static final String[][] TYPES = {
        {".jpg", "image/jpeg"}, {".jpeg", "image/jpeg"}, {".png", "image/png"}, {".gif", "image/gif"}, {".bmp", "image/bmp"}
    };

    byte[] answer(String event, DataDecoder in) throws IOException
    {
        if (!event.equals("FileSelect"))
        {
            return null;
        }
        long id = in.getInteger(2);
        in.getString(10);
        in.getString(10);
        boolean multiple = in.getBoolean();
        String dir = System.getProperty("fileui.dir", System.getProperty("fileconn.dir.photos"));
        if (dir != null && !dir.endsWith("/"))
        {
            dir += "/";
        }
        Vector names = new Vector();
        if (dir != null)
        {
            FileConnection folder = (FileConnection) Connector.open(dir, Connector.READ);
            try
            {
                for (Enumeration e = folder.exists() ? folder.list() : new Vector().elements(); e.hasMoreElements();)
                {
                    String name = (String) e.nextElement();
                    int at = names.size();
                    while (at > 0 && ((String) names.elementAt(at - 1)).compareTo(name) > 0)
                    {
                        at--;
                    }
                    if (typeOf(name) != null)
                    {
                        names.insertElementAt(name, at);
                    }
                }
            }
            finally
            {
                folder.close();
            }
        }
        if (names.isEmpty())
        {
            return end(reply(event, 2, id, "Cancel"));
        }
        DataEncoder out = reply(event, 2, id, "OK");
        out.putStart(16, "files");
        for (int i = 0; i < (multiple ? names.size() : 1); i++)
        {
            String name = (String) names.elementAt(i);
            FileConnection file = (FileConnection) Connector.open(dir + name, Connector.READ);
            long size = file.fileSize();
            file.close();
            out.putStart(14, "file");
            out.put(10, "mime_type", typeOf(name));
            out.put(11, "url", dir + name);
            out.put(11, "name", name);
            out.put(0, "selected", true);
            out.put(6, "size", size);
            out.putEnd(14, "file");
        }
        out.putEnd(16, "files");
        return end(out);
    }

    private static String typeOf(String name)
    {
        String lower = name.toLowerCase();
        for (int i = 0; i < TYPES.length; i++)
        {
            if (lower.endsWith(TYPES[i][0]))
            {
                return TYPES[i][1];
            }
        }
        return null;
    }
}
