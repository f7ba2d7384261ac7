package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.MenuScreen;

/**
 * Renaming a contact, on yahoo (the networks whose add form has a nickname field, setting 118
 * off, offer it): the contact's menu entry text(17) opens a field with its name; the new name
 * shows on its row and in its user info, and is the nickname on alice's list at the gateway.
 */
public class McRenameTest
{
    @Test
    public void rename() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            new CompactUser(gateway.url()).login("bob", "bob123").post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            Emulator.start(MobileClient.class.getName());
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            menu(MenuScreen.exitCommand.getLabel());
            awaitPicker();
            keys(RIGHT, RIGHT, FIRE);
            signIn("alice", "alice123");
            awaitContactList();
            awaitPlace("bob", "contacts");

            focusContact("bob");
            menu(text(17));
            await("rename field", () -> rows().indexOf(text(36) + " Bob\n") >= 0);
            keys(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
            type("robert");
            key(FIRE);
            await("renamed notice", () -> rows().replaceAll("\\s+", " ").indexOf(text(1005, "robert")) >= 0);
            awaitContactList();
            assertEquals("robert", shownName("bob"));

            focusContact("bob");
            menu(text(1030));
            await("user info", () -> rows().indexOf(text(1025) + "\n robert\n " + text(1024) + "\n bob\n") >= 0);
            key(FIRE);
            awaitContactList();

            menu(text(1032));
            await("sign-out question", () -> rows().indexOf(text(1021)) >= 0);
            key(FIRE);
            awaitLoginForm();
            CompactUser alice = new CompactUser(gateway.url()).login("alice", "alice123");
            assertEquals("WV11ML501 SI=" + field(alice, "session") + " ST=200 UN=((robert,wv:bob))", alice.post("LM CL=wv:alice/contacts"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
