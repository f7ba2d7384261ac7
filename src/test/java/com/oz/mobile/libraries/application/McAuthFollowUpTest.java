package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.MenuScreen;

/**
 * On yahoo an answer to a presence-authorisation request goes on: accepting someone not on the
 * list opens the add form with that user (OK adds them), denying asks whether to block them (with
 * yahoo's hint naming them; select blocks).
 */
public class McAuthFollowUpTest
{
    @Test
    public void acceptThenAddDenyThenBlock() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            Emulator.start(MobileClient.class.getName());
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            menu(MenuScreen.exitCommand.getLabel());
            awaitPicker();
            keys(RIGHT, RIGHT, FIRE);
            signIn("alice", "alice123");
            awaitContactList();

            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            carol.post("LM CL=wv:carol/contacts AN=((Alice,wv:alice))");
            awaitPlace("?carol", "chats");
            focusContact("?carol");
            key(FIRE);
            await("question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1039, "carol")) >= 0);
            key(FIRE);
            await("add form", () -> rows().indexOf(text(1024) + " carol\n") >= 0);
            key(FIRE);
            await("added notice", () -> rows().replaceAll("\\s+", " ").indexOf(text(1004, "carol")) >= 0);
            awaitContactList();
            awaitPlace("carol", "contacts");
            assertEquals("", placeOf("?carol"));

            CompactUser dave = new CompactUser(gateway.url()).login("dave", "dave123");
            dave.post("LM CL=wv:dave/contacts AN=((Alice,wv:alice))");
            awaitPlace("?dave", "chats");
            focusContact("?dave");
            key(FIRE);
            await("question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1039, "dave")) >= 0);
            key(RIGHT_SOFT);
            await("block question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1116, "dave", "dave")) >= 0);
            key(FIRE);
            await("blocked notice", () -> rows().replaceAll("\\s+", " ").indexOf(text(1050, "dave")) >= 0);
            awaitContactList();
            assertEquals("", placeOf("?dave"));
            assertTrue(dave.post("SM UI=wv:alice MC=hi").indexOf("ST=(532,") > 0);
        }
        finally
        {
            gateway.stop();
        }
    }
}
