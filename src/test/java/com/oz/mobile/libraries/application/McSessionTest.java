package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;

/**
 * A signed-in session with no key pressed: it polls the gateway every twenty seconds (settings
 * 134/135 of the shipped networks), so a message from another user arrives by itself; after
 * twenty seconds without a key (setting 4, IdleTimeBeforeBackground) the idle notice text(72)
 * shows, and its OK goes back to the contact list; in a chat, typing counts as a key, and the
 * notice's OK goes back to the chat.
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

            // in a chat, typing counts as activity, and the notice's OK returns to the chat
            focusContact("bob");
            key(FIRE);
            Form chat = (Form) Emulator.await(Form.class);
            Thread.sleep(12000);
            enter("typing");
            Thread.sleep(12000);
            assertSame(chat, Emulator.current());
            await("idle notice", () -> Emulator.current() != chat && rows().indexOf(text(72)) >= 0);
            key(FIRE);
            Emulator.await(Form.class);
            assertSame(chat, Emulator.current());
        }
        finally
        {
            gateway.stop();
        }
    }
}
