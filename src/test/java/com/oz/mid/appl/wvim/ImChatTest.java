package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.BacklightTask;
import unnamed.ItemCanvas;
import unnamed.MessageLogList;
import unnamed.StringTable;

/** Chat: a message from another user shows in the chat with them, a reply reaches them, and in the background a message raises the alert. */
public class ImChatTest
{
    @Test
    public void receiveSendAndAlert() throws Exception
    {
        Gateway gateway = ImDriver.gateway();
        try
        {
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            Emulator.start(IM.class.getName());
            ImDriver.signIn("alice", "alice123");
            ImDriver.awaitRow("Bob");

            bob.post("SM UI=wv:alice MC=\"hello alice\"");
            for (int i = 0; i < 300 && BacklightTask.fetchLines("bob").length == 0; i++)
            {
                Thread.sleep(50);
            }
            ImDriver.open("Bob");
            MessageLogList chat = (MessageLogList) ImDriver.await(MessageLogList.class, null);
            ImDriver.key(ImDriver.FIRE);
            ((TextBox) ImDriver.await(TextBox.class, null)).setString("hi bob");
            Emulator.command(ImDriver.text(62));
            assertTrue(bob.pollFor("hi bob").indexOf("SE=wv:alice MC=\"hi bob\"") > 0);
            assertEquals(ImDriver.text(104) + "Bob: hello alice\nalice: hi bob", chat.getRecentText(2, false));

            ImDriver.key(ImDriver.RIGHT_SOFT);
            ImDriver.await(unnamed.CollapsibleList.class, null);
            MIDletBridge.getMIDletAccess().pauseApp();
            bob.post("SM UI=wv:alice MC=\"still there?\"");
            ItemCanvas alert = (ItemCanvas) ImDriver.await(ItemCanvas.class, chat);
            assertTrue(ImDriver.lines(alert).endsWith(StringTable.getFormattedString(56, new String[] { "Bob" }) + "\n"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
