package com.oz.mobile.imtest;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import gateway.Gateway;

/** Takes the gateway's TCP CIR port and answers each HELO there with an error, counting the tries. */
public final class RefusingCir implements Closeable
{
    private final ServerSocket refusing;
    private final AtomicInteger tries = new AtomicInteger();

    public RefusingCir(Gateway gateway) throws Exception
    {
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
        refusing = free;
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
    }

    public int tries()
    {
        return tries.get();
    }

    @Override
    public void close() throws IOException
    {
        refusing.close();
    }
}
