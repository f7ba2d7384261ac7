package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.Account;
import unnamed.AppConstants;
import unnamed.Avatar;
import unnamed.CanvasView;
import unnamed.ContactGroup;

/**
 * Job 4 of the Yahoo tile, with users of the gateway's compact binding: a message sent to bob and
 * his answer received, dave's buddy request accepted, carol added to a group and removed, bob
 * ignored and no longer ignored.
 */
public class MsYahooChatTest
{
    /** Moves the list's cursor to the row of the contact or group. */
    static void select(Account account, String name) throws Exception
    {
        CanvasView list = (CanvasView) screen();
        for (int i = 0; i < 20; i++)
        {
            Object row = account.getSession(false).getItem(list.getSelectedIndex());
            if (row instanceof Avatar a && a.fileName.equals(name) || row instanceof ContactGroup g && g.label.equals(name))
            {
                return;
            }
            key(DOWN);
        }
    }

    /** Opens the list's menu and its contact submenu (its label is set as the menu opens). */
    static void contactMenu() throws Exception
    {
        key(LEFT_SOFT);
        pick(label(AppConstants.protocolCode108));
    }

    /** Alice keeps bob in her group "friends" and lets others see her; bob lets alice see him. */
    static CompactUser friends(Gateway gateway) throws Exception
    {
        CompactUser alice = new CompactUser(gateway.url() + "imps").login("alice", "alice123");
        alice.post("LM CL=wv:alice/friends AN=(wv:bob)");
        alice.post("OR");
        CompactUser bob = new CompactUser(gateway.url() + "imps").login("bob", "bob123");
        bob.post("LM CL=wv:bob/contacts AN=(wv:alice)");
        return bob;
    }

    @Test
    public void messagesRequestsContactsAndIgnoreList() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser bob = friends(gateway);
            start();
            Account yahoo = toYahooTile();
            signIn("alice", "alice123");

            // a message to bob and his answer
            select(yahoo, "bob");
            key(FIRE);
            key(FIRE);
            ((TextBox) Emulator.current()).setString("hi bob");
            Emulator.command(label(AppConstants.protocolCode141));
            StringBuilder got = new StringBuilder();
            await("bob's message", () -> got.append(bob.post("PO")).indexOf("MC=\"hi bob\"") > 0);
            assertTrue(got.toString(), got.indexOf("SE=wv:alice") > 0);
            bob.post("SM UI=wv:alice MC=\"hi alice\"");
            await("bob's answer", () -> MsYahooContactsTest.text(yahoo.getChatSession().getConversation("bob")).indexOf("hi alice") > 0);
            key(RIGHT_SOFT);

            // dave asks to see alice: yes
            CompactUser dave = new CompactUser(gateway.url() + "imps").login("dave", "dave123");
            dave.post("LM CL=wv:dave/contacts AN=(wv:alice)");
            awaitBox();
            key(FIRE);
            await("alice seen by dave", () -> dave.online("alice"));

            // carol added to the group of bob's row, then removed
            select(yahoo, "bob");
            contactMenu();
            pick(label(AppConstants.protocolCode103));
            type("carol");
            key(LEFT_SOFT);
            await("carol in friends", () -> yahoo.getSession(false).getEntry("friends", "carol") != null);
            CompactUser carol = new CompactUser(gateway.url() + "imps").login("carol", "carol123");
            carol.post("RP UI=wv:alice AC=T");   // carol lets alice see her
            assertTrue(carol.online("alice"));
            await("carol online for alice", () -> yahoo.getSession(false).findContact("carol").type == 1);
            select(yahoo, "carol");
            contactMenu();
            pick(label(AppConstants.protocolCode102));
            await("carol removed", () -> !carol.online("alice"));

            // bob ignored: he no longer sees alice; then no longer ignored
            select(yahoo, "bob");
            contactMenu();
            pick(label(AppConstants.protocolCode105));
            await("bob ignored", () -> !bob.online("alice") && yahoo.getSession(false).findContact("bob").locked);
            contactMenu();
            pick(label(AppConstants.protocolCode156));
            await("bob seeing alice again", () -> bob.online("alice"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
