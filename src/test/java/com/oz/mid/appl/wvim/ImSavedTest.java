package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.BacklightTask;
import unnamed.ChoiceList;
import unnamed.CollapsibleList;
import unnamed.MessageLogList;
import unnamed.TimedAlert;

/** Saved conversations: a chat is saved under a name, then opened, renamed and deleted from the list of saved ones. */
public class ImSavedTest
{
    private static void type(String text) throws Exception
    {
        ((TextBox) ImDriver.await(TextBox.class, null)).setString(text);
        Emulator.command(ImDriver.text(62));
        ImDriver.await(TimedAlert.class, null);
        ImDriver.key(ImDriver.FIRE);
    }

    @Test
    public void saveOpenRenameDelete() throws Exception
    {
        Gateway gateway = ImDriver.gateway();
        try
        {
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            Emulator.start(IM.class.getName());
            CollapsibleList contacts = (CollapsibleList) ImDriver.signIn("alice", "alice123");
            ImDriver.awaitRow("Bob");
            bob.post("SM UI=wv:alice MC=\"hello alice\"");
            for (int i = 0; i < 300 && BacklightTask.fetchLines("bob").length == 0; i++)
            {
                Thread.sleep(50);
            }
            ImDriver.open("Bob");
            MessageLogList chat = (MessageLogList) ImDriver.await(MessageLogList.class, null);
            ImDriver.menu(64);
            type("talk");
            ImDriver.await(MessageLogList.class, null);
            ImDriver.key(ImDriver.RIGHT_SOFT);
            ImDriver.await(CollapsibleList.class, null);

            ImDriver.menu(129);
            ChoiceList saved = (ChoiceList) ImDriver.await(ChoiceList.class, contacts);
            assertEquals("talk\n", ImDriver.rows(saved));
            ImDriver.open("talk");
            MessageLogList talk = (MessageLogList) ImDriver.await(MessageLogList.class, chat);
            assertEquals(ImDriver.text(104) + "Bob: hello alice", talk.getRecentText(1, false));
            ImDriver.key(ImDriver.RIGHT_SOFT);

            saved = (ChoiceList) ImDriver.await(ChoiceList.class, saved);
            ImDriver.select("talk");
            ImDriver.menu(75);
            type("first talk");
            saved = (ChoiceList) ImDriver.await(ChoiceList.class, saved);
            assertEquals("first talk\n", ImDriver.rows(saved));

            ImDriver.select("first talk");
            ImDriver.menu(73);
            ImDriver.await(unnamed.ItemCanvas.class, saved);
            ImDriver.key(ImDriver.FIRE);
            ImDriver.await(TimedAlert.class, null);
            ImDriver.key(ImDriver.FIRE);
            assertEquals("", ImDriver.rows((ChoiceList) ImDriver.await(ChoiceList.class, saved)));
        }
        finally
        {
            gateway.stop();
        }
    }
}
