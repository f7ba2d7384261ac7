package com.oz.mobile.libraries.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.nokia.mid.s40.codec.DataEncoder;
import com.nokia.mid.s40.io.LocalMessageProtocolConnection;
import com.nokia.mid.s40.io.LocalMessageProtocolMessage;

import unnamed.EventListener;
import unnamed.ImageScaleClient;
import unnamed.InvocationListener;
import unnamed.MediaFileSelector;
import unnamed.ProductInfoClient;
import unnamed.ProfileSettings;
import unnamed.StateListener;

/**
 * The rules the phone-service jobs rest on: the services' answers, written with the codec as a
 * service writes them, read back by their clients (image scaling, file picker, product info,
 * profiles); the parameters of a launch link.
 */
public class MsPhoneRulesTest
{
    /** A service's answer: the event, its transaction id and status, then the fields put by body. */
    private static LocalMessageProtocolMessage answer(String event, int idType, String status, java.util.function.Consumer<DataEncoder> body)
    {
        DataEncoder out = new DataEncoder("Conv-BEB");
        out.putStart(14, "event");
        out.put(13, "name", event);
        out.put(idType, "trans_id", 7);
        out.put(10, "status", status);
        body.accept(out);
        out.putEnd(14, "event");
        byte[] data = out.getData();
        return new LocalMessageProtocolMessage()
        {
            public byte[] getData()
            {
                return data;
            }

            public int getLength()
            {
                return data.length;
            }
        };
    }

    private static void handle(Object client, LocalMessageProtocolMessage msg) throws Exception
    {
        Method m = Class.forName("unnamed.LocalServiceClient").getDeclaredMethod("handleMessage", LocalMessageProtocolMessage.class);
        m.setAccessible(true);
        m.invoke(client, msg);
    }

    @Test
    public void clientsReadTheServicesAnswers() throws Exception
    {
        List<String> seen = new ArrayList<>();
        ImageScaleClient scaler = new ImageScaleClient((status, id, path) -> seen.add(status + " " + id + " " + path));
        handle(scaler, answer("Scale", 2, "Complete", out -> out.put(11, "filename", "c/a_60x40.jpg")));
        handle(scaler, answer("Scale", 2, "Processing", out -> { }));
        handle(scaler, answer("Scale", 2, "Error", out -> { }));
        handle(scaler, answer("Other", 2, "Complete", out -> { }));
        assertEquals(List.of("0 7 c/a_60x40.jpg", "3 7 ", "4 -1 "), seen);

        seen.clear();
        EventListener picked = (id, name, url, type, size) -> seen.add(id + " " + name + " " + url + " " + type + " " + size);
        handle(new MediaFileSelector(true, picked, 3), answer("FileSelect", 2, "OK", out -> {
            out.putStart(16, "files");
            for (String name : new String[] { "a.jpg", "b.png" })
            {
                out.putStart(14, "file");
                out.put(10, "mime_type", name.endsWith("jpg") ? "image/jpeg" : "image/png");
                out.put(11, "url", "file:///c/" + name);
                out.put(11, "name", name);
                out.put(0, "selected", true);
                out.put(6, "size", name.length());
                out.putEnd(14, "file");
            }
            out.putEnd(16, "files");
        }));
        handle(new MediaFileSelector(false, picked, 4), answer("FileSelect", 2, "Cancel", out -> { }));
        assertEquals(List.of("3 a.jpg file:///c/a.jpg image/jpeg 5", "3 b.png file:///c/b.png image/png 5"), seen);

        seen.clear();
        handle(new ProductInfoClient((model, serial, platform, version) -> seen.add(model + "/" + serial + "/" + platform + "/" + version)),
                answer("ReadProductInfo", 2, "OK", out -> {
                    for (String v : new String[] { "maker", "model", "serial", "plat-f_orm", "1.0" })
                    {
                        out.put(10, "v", v);
                    }
                }));
        assertEquals(List.of("model/serial/plat-f_orm/1.0"), seen);

        seen.clear();
        ProfileSettings profiles = new ProfileSettings(new StateListener()
        {
            public void onChanged(boolean silent)
            {
                seen.add("silent " + silent);
            }

            public void onChangedWithFlag(boolean ringing, boolean vibration)
            {
                seen.add("ringing " + ringing + " vibration " + vibration);
            }
        });
        handle(profiles, answer("getprofiles", 5, "OK", out -> {
            out.putStart(15, "profiles");
            for (int i : new int[] { 1, 7 })
            {
                out.putStart(15, "profile");
                out.put(2, "profile_index", i);
                out.put(11, "profile_name", "p" + i);
                out.put(0, "active", i == 7);
                out.putEnd(15, "profile");
            }
            out.putEnd(15, "profiles");
        }));
        handle(profiles, answer("readprofile", 5, "OK", out -> {
            out.putStart(15, "settings");
            out.put(11, "profile_name", "p7");
            out.put(2, "ringing_tone_volume", 0);
            out.put(0, "vibration_enabled", false);
            out.putEnd(15, "settings");
        }));
        assertEquals(List.of("silent true", "ringing false vibration false"), seen);
    }

    @Test
    public void profileLoadEndsWhenNoProfileIsActive() throws Exception
    {
        ProfileSettings profiles = new ProfileSettings(null);
        Class<?> base = Class.forName("unnamed.LocalServiceClient");
        Field connected = base.getDeclaredField("connected");
        connected.setAccessible(true);
        connected.setBoolean(profiles, true);
        Field connection = base.getDeclaredField("connection");
        connection.setAccessible(true);
        // the service lists its profiles, none of them active
        connection.set(profiles, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { LocalMessageProtocolConnection.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("send"))
                    {
                        handle(profiles, answer("getprofiles", 5, "OK", out -> {
                            out.putStart(15, "profiles");
                            out.putStart(15, "profile");
                            out.put(2, "profile_index", 1);
                            out.put(11, "profile_name", "p1");
                            out.put(0, "active", false);
                            out.putEnd(15, "profile");
                            out.putEnd(15, "profiles");
                        }));
                    }
                    return null;
                }));
        Thread load = new Thread(profiles::loadProfiles);
        load.start();
        load.join(20000);
        assertFalse("loadProfiles still waits for an active profile", load.isAlive());
    }

    @Test
    public void launchLinkParameters() throws Exception
    {
        Method param = InvocationListener.class.getDeclaredMethod("extractParam", String.class, int.class, String.class);
        param.setAccessible(true);
        String url = "ozim://open?u=al%40ice&p=p%20w&x=1";
        int query = url.indexOf('?');
        assertEquals("al@ice", param.invoke(null, url, query, "u="));
        assertEquals("p w", param.invoke(null, url, query, "p="));
        assertEquals("1", param.invoke(null, url, query, "x="));
        assertEquals("", param.invoke(null, url, query, "t="));
    }
}
