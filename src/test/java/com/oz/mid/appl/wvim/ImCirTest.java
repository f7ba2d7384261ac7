package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.CollapsibleList;
import unnamed.Config;

/**
 * Wake-ups over TCP (the server settings' channel choice): a CIR server that turns the HELO away is
 * tried again only after a pause. (A class of its own: the emulator starts once per test JVM.)
 */
public class ImCirTest
{
    @Test
    public void cirServerThatTurnsTheHeloAwayIsTriedAgainOnlyAfterAPause() throws Exception
    {
        Gateway gateway = ImDriver.gateway();
        // the TCP CIR address the gateway names answers each HELO with an error
        Field cir = Gateway.class.getDeclaredField("cir");
        cir.setAccessible(true);
        ((Closeable) cir.get(gateway)).close();
        ServerSocket free = null;
        for (int i = 0; free == null; i++)   // the port is free once the gateway's accept has ended
        {
            try
            {
                free = new ServerSocket(gateway.cirPort(), 50, InetAddress.getLoopbackAddress());
            }
            catch (BindException stillBound)
            {
                if (i == 40)
                {
                    throw stillBound;
                }
                Thread.sleep(50);
            }
        }
        ServerSocket refusing = free;
        AtomicInteger tries = new AtomicInteger();
        Thread listener = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket s = refusing.accept();
                    tries.incrementAndGet();
                    s.getOutputStream().write("ERR\r\n".getBytes());
                }
            }
            catch (IOException closed)
            {
            }
        });
        listener.setDaemon(true);
        listener.start();
        try
        {
            Emulator.start(IM.class.getName());
            ImDriver.key(ImDriver.FIRE);
            Form login = (Form) ImDriver.await(Form.class, null);
            Config.setInt((short) 123, 2);
            Config.updateSessionFlag();
            ImDriver.fill(login, "alice", "alice123");
            Emulator.command(ImDriver.text(1029));
            ImDriver.await(CollapsibleList.class, null);
            for (int i = 0; i < 400 && tries.get() == 0; i++)
            {
                Thread.sleep(50);
            }
            Thread.sleep(10000);
            assertEquals(1, tries.get());
        }
        finally
        {
            refusing.close();
            gateway.stop();
        }
    }
}
