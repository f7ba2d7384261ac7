package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * The TCP CIR channel, chosen on aim by its settings alone (121 = 1 over the HTTP transport, 105 =
 * 1): on sign-in the client offers it in ClientCapability, keeps the gateway's CIR address from the
 * reply (settings 152/153) and says HELO with its session id there; with its timed polls held off,
 * the gateway's WVCI line for a queued message is what makes it poll.
 */
public class McCirTest
{
    @Test
    public void cirWakesThePoll() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            startSignedIn("alice", "alice123");
            // the client reads the gateway's answer to HELO five seconds after saying it
            Thread.sleep(6000);
            holdPolls();
            bob.post("SM UI=wv:alice MC=hello");
            await("bob's message", () -> placeOf("bob").startsWith("chats"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
