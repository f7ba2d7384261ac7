package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.CollapsibleList;
import unnamed.ItemCanvas;
import unnamed.TimedAlert;

/** Contact management from the contact list: add, rename, block, unblock and delete a contact. */
public class ImContactEditTest
{
    private static TextBox last;

    private static void type(String text) throws Exception
    {
        TextBox box = last = (TextBox) ImDriver.await(TextBox.class, last);
        box.setString(text);
        Emulator.command(ImDriver.text(62));
    }

    private static void confirm(CollapsibleList contacts) throws Exception
    {
        ImDriver.await(ItemCanvas.class, contacts);
        ImDriver.key(ImDriver.FIRE);
        ImDriver.await(TimedAlert.class, null);
        ImDriver.key(ImDriver.FIRE);
        ImDriver.await(CollapsibleList.class, null);
    }

    @Test
    public void addRenameBlockUnblockDelete() throws Exception
    {
        Gateway gateway = ImDriver.gateway();
        try
        {
            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            Emulator.start(IM.class.getName());
            CollapsibleList contacts = (CollapsibleList) ImDriver.signIn("alice", "alice123");
            ImDriver.menu(1000);
            type("carol");
            type("Carol");
            ImDriver.await(TimedAlert.class, null);
            ImDriver.key(ImDriver.FIRE);
            ImDriver.awaitRow("Carol");

            ImDriver.select("Carol");
            ImDriver.menu(36);
            type("Caro");
            ImDriver.await(TimedAlert.class, null);
            ImDriver.key(ImDriver.FIRE);
            ImDriver.awaitRow("Caro");

            ImDriver.menu(1027);
            confirm(contacts);
            assertTrue(carol.repeat("SM UI=wv:alice MC=hi", "ST=(532").indexOf("ST=(532") > 0);
            ImDriver.menu(1051);
            confirm(contacts);
            assertTrue(carol.repeat("SM UI=wv:alice MC=hi", "ST=200").indexOf("ST=200") > 0);
            ImDriver.menu(1018);
            confirm(contacts);
            assertFalse(contacts.containsItem(1, "carol") || contacts.containsItem(2, "carol"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
