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
 * The first start shows the account list with only its new-account row; its Exit leads to the
 * network picker, where the arrows pick yahoo and select opens yahoo's sign-in form; a plain
 * (password) sign-in there reaches the contact list.
 */
public class McStartTest
{
    @Test
    public void accountListPickerAndPlainSignIn() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("bob", "bob123").post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            CompactUser alice = new CompactUser(gateway.url()).login("alice", "alice123");
            Emulator.start(MobileClient.class.getName());
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            assertEquals("\n" + text(121) + "\n", rows().replace("\n\n", "\n"));
            assertEquals(text(121), text(focused()));

            menu(MenuScreen.exitCommand.getLabel());
            assertEquals(" >aim msn yahoo\n", awaitPicker());
            keys(RIGHT, RIGHT);
            assertEquals(" aim msn >yahoo\n", rows());
            key(FIRE);
            awaitLoginForm();

            signIn("bob", "bob123");
            assertTrue(awaitContactList(), rows().indexOf("bob") > 0);
            assertTrue(alice.online("bob"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
