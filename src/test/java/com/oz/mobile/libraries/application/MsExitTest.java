package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.ChatController;

/**
 * Debug commands where the JAD sets debugMode (Test, Parsed Line at the end of the menu, each
 * answering with a box); pause and resume (the list comes back); exit from the list's right key:
 * no keeps running, yes signs out and ends the MIDlet.
 */
public class MsExitTest
{
    @Test
    public void debugPauseResumeAndExit() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser bob = aliceAndBob(gateway, false);
            startIn("ms-exit", "debugMode: true");
            ChatController c = awaitHome();
            signIn("alice", "alice123");
            assertTrue(bob.online("alice"));
            menu("Test");
            assertEquals("Test", awaitBox());
            key(FIRE);
            assertEquals(null, box());

            MIDletBridge.getMIDletAccess().pauseApp();
            assertFalse(c.active);
            MIDletBridge.getMIDletAccess().startApp();
            assertTrue(c.active && screen().getScreenId() == 1022);

            key(RIGHT_SOFT);
            assertEquals("[586]", awaitBox());
            key(RIGHT_SOFT);
            assertEquals(null, box());
            key(RIGHT_SOFT);
            awaitBox();
            key(FIRE);
            await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Messenger));
            assertFalse(bob.online("alice"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
