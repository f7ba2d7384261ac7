/*
 * Stand-in for one of the phone's local services behind "localmsg://" (see Connection): every
 * service answers the "Common" ProtocolVersion handshake with the first version of the range the
 * client asks for; the rest of a message goes to the service's own answer. The stand-ins: the
 * service registry, product info, image processing, the file picker and the profiles.
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;
import java.util.Vector;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

abstract class Service
{
    static final String CODEC = "Conv-BEB";

    static Service forName(String name)
    {
        if (name.equals("nokia.sa.service-registry"))
        {
            return new ServiceRegistry();
        }
        if (name.equals("nokia.product-info"))
        {
            return new ProductInfoService();
        }
        if (name.equals("nokia.image-processing"))
        {
            return new ImageService();
        }
        if (name.equals("nokia.file-ui"))
        {
            return new FilePickerService();
        }
        if (name.equals(ProfileService.NAME))
        {
            return new ProfileService();
        }
        return null;
    }

    /** The messages sent back for one message of the client. */
    final Vector answer(byte[] data, int offset, int length)
    {
        Vector replies = new Vector();
        try
        {
            DataDecoder in = new DataDecoder(CODEC, data, offset, length);
            in.getStart(14);
            String name = in.getString(13);
            if (name.equals("Common"))
            {
                in.getStart(14);
                in.getString(13);
                String range = in.getString(10);
                int open = range.indexOf('[');
                DataEncoder out = new DataEncoder(CODEC);
                out.putStart(14, "event");
                out.put(13, "name", "Common");
                out.putStart(14, "message");
                out.put(13, "name", "ProtocolVersion");
                out.put(10, "version", open < 0 ? range : range.substring(0, open) + range.charAt(open + 1));
                out.putEnd(14, "message");
                out.putEnd(14, "event");
                replies.addElement(out.getData());
            }
            else
            {
                byte[] reply = answer(name, in);
                if (reply != null)
                {
                    replies.addElement(reply);
                }
            }
        }
        catch (IOException e)
        {
            // a message the stand-in cannot read goes unanswered
        }
        return replies;
    }

    /** The answer to the event of this name, whose other fields in is positioned at; null: none. */
    abstract byte[] answer(String event, DataDecoder in) throws IOException;

    /** A reply event's opening: name, transaction id and status. */
    static DataEncoder reply(String event, int idType, long id, String status)
    {
        DataEncoder out = new DataEncoder(CODEC);
        out.putStart(14, "event");
        out.put(13, "name", event);
        out.put(idType, "trans_id", id);
        out.put(10, "status", status);
        return out;
    }

    static byte[] end(DataEncoder out)
    {
        out.putEnd(14, "event");
        return out.getData();
    }
}
