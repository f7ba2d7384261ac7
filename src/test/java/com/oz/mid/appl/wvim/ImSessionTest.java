package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.CollapsibleList;
import unnamed.Config;
import unnamed.EntryDirectory;
import unnamed.ItemCanvas;

/** While signed in: keep-alive and polling, the idle-timeout prompt, and resuming after a pause. */
public class ImSessionTest
{
    @Test
    public void keepAlivePollingIdlePromptAndResume() throws Exception
    {
        Gateway gateway = ImDriver.gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            bob.post("OR");
            Emulator.start(IM.class.getName());
            CollapsibleList contacts = (CollapsibleList) ImDriver.signIn("alice", "alice123");

            // the gateway agreed a short keep-alive; with presence updates off, the session keeps itself alive
            Config.setBool((short) 128, true);
            Config.setInt((short) 27, 4);
            for (int i = 0; i < 300 && Config.getInt((short) 27) == 4; i++)
            {
                Thread.sleep(50);
            }
            assertEquals(301, Config.getInt((short) 27));

            // the idle prompt comes up once the idle limit has passed
            Config.setInt((short) 13, 1);
            // the idle check runs every 20 seconds
            ItemCanvas prompt = (ItemCanvas) ImDriver.await(ItemCanvas.class, contacts, 30000);
            assertEquals(ImDriver.text(108) + "\n", ImDriver.lines(prompt));
            ImDriver.key(ImDriver.RIGHT_SOFT);
            contacts = (CollapsibleList) ImDriver.await(CollapsibleList.class, null);
            Config.setInt((short) 13, 1200);

            // paused, the session still polls; resumed, the list shows what came in
            MIDletBridge.getMIDletAccess().pauseApp();
            bob.login("bob", "bob123");
            for (int i = 0; i < 400 && !EntryDirectory.isFlagged("bob"); i++)
            {
                Thread.sleep(50);
            }
            MIDletBridge.getMIDletAccess().startApp();
            contacts = (CollapsibleList) ImDriver.await(CollapsibleList.class, null);
            assertTrue(ImDriver.rows(contacts), contacts.containsItem(1, "bob"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
