/*
 * Stand-in for the phone's product info service ("localmsg://nokia.product-info"): ReadProductInfo
 * answers with the manufacturer, model, serial number, platform and platform version that the
 * system properties productinfo.manufacturer, productinfo.model (default: microedition.platform),
 * productinfo.serial (default: com.nokia.mid.imei), productinfo.platform and
 * productinfo.platformversion give (empty when unset).
 */
package org.microemu.cldc.localmsg;

import java.io.IOException;

import com.nokia.mid.s40.codec.DataDecoder;
import com.nokia.mid.s40.codec.DataEncoder;

final class ProductInfoService extends Service
{
    byte[] answer(String event, DataDecoder in) throws IOException
    {
        if (!event.equals("ReadProductInfo"))
        {
            return null;
        }
        DataEncoder out = reply(event, 2, in.getInteger(2), "OK");
        out.put(10, "manufacturer", property("productinfo.manufacturer", null));
        out.put(10, "model", property("productinfo.model", "microedition.platform"));
        out.put(10, "serial_number", property("productinfo.serial", "com.nokia.mid.imei"));
        out.put(10, "platform", property("productinfo.platform", null));
        out.put(10, "platform_version", property("productinfo.platformversion", null));
        return end(out);
    }

    private static String property(String name, String fallback)
    {
        String value = System.getProperty(name);
        if (value == null && fallback != null)
        {
            value = System.getProperty(fallback);
        }
        return value == null ? "" : value;
    }
}
