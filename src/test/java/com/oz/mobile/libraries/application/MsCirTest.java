package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.Account;
import unnamed.ChatController;

/**
 * Waking the aim session: the gateway's TCP CIR (HELO, then WVCI when something waits) brings a
 * message in long before the 30 s poll; SMS CIR lines through the JSR-120 stand-in ("WVCI" naming
 * the network, or a user "WVLR" linked to it) make it poll at once; the gateway ending the session
 * (the user signed in elsewhere) signs the account out with the error.
 */
public class MsCirTest
{
    private static int polls(ByteArrayOutputStream log)
    {
        return log.toString().split("<Polling-Request/>", -1).length - 1;
    }

    @Test
    public void tcpAndSmsWakeUpsAndTheSessionsEnd() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try
        {
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            ChatController c = start();
            Account aim = c.currentAccount;
            signIn("alice", "alice123");
            await("the sign-in's requests done", () -> aim.pendingRequests == 0);

            long sent = System.currentTimeMillis();
            bob.post("SM UI=wv:alice MC=wake");
            await("the message", () -> aim.getChatSession().getConversation("bob") != null);
            assertTrue("woken, not polled", System.currentTimeMillis() - sent < 10000);

            System.setErr(new PrintStream(log, true));
            gateway.logging(true);
            int before = polls(log);
            org.microemu.cldc.sms.Connection.deliver("5060", "WVCI 1.1 aim");
            await("a poll after the SMS", () -> polls(log) > before);
            int linked = polls(log);
            org.microemu.cldc.sms.Connection.deliver("5060", "WVLR UI=k42 CO=aim");
            org.microemu.cldc.sms.Connection.deliver("5060", "WVCI 1.1 k42");
            await("a poll for the linked user", () -> polls(log) > linked);
            awaitIdle();

            new CompactUser(gateway.url()).login("alice", "alice123");
            await("signed out by the server", () -> aim.getFlags() == 1);
            assertTrue(awaitBox().startsWith("[1294]"));
            assertEquals(aim, c.findItem("k42"));
        }
        finally
        {
            System.setErr(err);
            gateway.stop();
        }
    }
}
