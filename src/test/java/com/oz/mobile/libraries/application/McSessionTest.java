package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * A signed-in session with no key pressed: it polls the gateway every twenty seconds (settings
 * 134/135 of the shipped networks), so a message from another user arrives by itself; after
 * twenty seconds without a key (setting 4, IdleTimeBeforeBackground) the idle notice text(72)
 * shows, and its OK goes back to the contact list.
 */
public class McSessionTest
{
    @Test
    public void pollsAndGoesIdle() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            startSignedIn("alice", "alice123");

            bob.post("SM UI=wv:alice MC=hello");
            Thread.sleep(8000);
            await("bob's message", () -> "chats".equals(placeOf("bob")));
            await("idle notice", () -> rows().indexOf(text(72)) >= 0);
            key(FIRE);
            awaitContactList();
            assertEquals("chats", placeOf("bob"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
