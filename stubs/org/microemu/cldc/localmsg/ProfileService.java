/*
 * Stand-in for the phone's profiles service (found through the service registry as "profile"):
 * getprofiles lists the profiles general (1), meeting (2), outdoor (3) and silent (7), the one the
 * system property profile.active names (default general) active; readprofile answers a profile's
 * ringing tone volume and vibration (silent: volume 0, no vibration). Profile changes are not
 * notified.
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

final class ProfileService extends Service
{
    static final String NAME = "profile";
    private static final Object[][] PROFILES = {
        {new Integer(1), "general", new Integer(5), Boolean.TRUE},
        {new Integer(2), "meeting", new Integer(1), Boolean.TRUE},
        {new Integer(3), "outdoor", new Integer(10), Boolean.TRUE},
        {new Integer(7), "silent", new Integer(0), Boolean.FALSE}
    };

    byte[] answer(String event, DataDecoder in) throws IOException
    {
        String active = System.getProperty("profile.active", "general");
        if (event.equals("getprofiles"))
        {
            DataEncoder out = reply(event, 5, in.getInteger(5), "OK");
            out.putStart(15, "profiles");
            for (int i = 0; i < PROFILES.length; i++)
            {
                out.putStart(15, "profile");
                out.put(2, "profile_index", ((Integer) PROFILES[i][0]).longValue());
                out.put(11, "profile_name", (String) PROFILES[i][1]);
                out.put(0, "active", PROFILES[i][1].equals(active));
                out.putEnd(15, "profile");
            }
            out.putEnd(15, "profiles");
            return end(out);
        }
        if (event.equals("readprofile"))
        {
            DataEncoder out = reply(event, 5, in.getInteger(5), "OK");
            long index = in.getInteger(2);
            out.putStart(15, "settings");
            for (int i = 0; i < PROFILES.length; i++)
            {
                if (((Integer) PROFILES[i][0]).longValue() == index)
                {
                    out.put(11, "profile_name", (String) PROFILES[i][1]);
                    out.put(2, "ringing_tone_volume", ((Integer) PROFILES[i][2]).longValue());
                    out.put(0, "vibration_enabled", ((Boolean) PROFILES[i][3]).booleanValue());
                }
            }
            out.putEnd(15, "settings");
            return end(out);
        }
        return null;
    }
}
