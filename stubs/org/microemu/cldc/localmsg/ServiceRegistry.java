/*
 * Stand-in for the phone's service registry ("localmsg://nokia.sa.service-registry"): a Discovery
 * for a service name lists that service when a stand-in of that name exists (see Service), and
 * lists nothing otherwise.
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

final class ServiceRegistry extends Service
{
    byte[] answer(String event, DataDecoder in) throws IOException
    {
        if (!event.equals("Discovery"))
        {
            return null;
        }
        long id = in.getInteger(2);
        in.getBoolean();
        in.getStart(15);
        String wanted = in.getString(10);
        DataEncoder out = reply("Discovery", 2, id, "OK");
        out.putStart(16, "services");
        if (forName(wanted) != null)
        {
            out.putStart(14, "service");
            out.put(10, "key", "name");
            out.put(12, "name", wanted);
            out.put(10, "key", "uri");
            out.put(11, "uri", "localmsg://" + wanted);
            out.put(10, "key", "data");
            out.put(17, "data", new byte[0]);
            out.putEnd(14, "service");
        }
        out.putEnd(16, "services");
        return end(out);
    }
}
