package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertTrue;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import gateway.Gateway;

/**
 * The TCP CIR channel on aim when the CIR address turns the HELO away: the client tries again only
 * after a pause. (A class of its own: the emulator starts once per test JVM.)
 */
public class McCirPauseTest
{
    @Test
    public void cirServerThatTurnsTheHeloAwayIsTriedAgainOnlyAfterAPause() throws Exception
    {
        Gateway gateway = gateway();
        // the CIR address the gateway names answers each HELO with an error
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
            startSignedIn("alice", "alice123");
            await("the first HELO", () -> tries.get() > 0);
            Thread.sleep(15000);
            // the sign-in starts the CIR worker twice; each says HELO once and then waits
            assertTrue("HELOs: " + tries.get(), tries.get() <= 2);
        }
        finally
        {
            refusing.close();
            gateway.stop();
        }
    }
}
