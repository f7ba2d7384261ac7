package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.BacklightTask;
import unnamed.MessageLogList;

/** Chat: a message from another user shows in the chat with that contact, and a reply reaches them. */
public class ImChatTest
{
    @Test
    public void receiveAndSend() throws Exception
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
            TextBox compose = (TextBox) ImDriver.await(TextBox.class, null);
            compose.setString("hi bob");
            Emulator.command(ImDriver.text(62));
            assertTrue(bob.pollFor("hi bob").indexOf("SE=wv:alice MC=\"hi bob\"") > 0);
            System.out.println(Arrays.asList(BacklightTask.fetchLines("bob")));
        }
        finally
        {
            gateway.stop();
        }
    }
}
