package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.Account;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.ChatController;
import unnamed.ItemListScreen;

/**
 * Signing in on aim from its tile (the sign-in form; the MD5 digest login): a wrong password shows
 * the error, the right one the gateway's contacts; signing out asks first; a second account (icq)
 * signs in beside it and the tiles switch between the two; an msn user without a domain is refused.
 */
public class MsSignInTest
{
    @Test
    public void wrongPasswordThenSignInSignOutAndTwoAccounts() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser bob = aliceAndBob(gateway, true);
            ChatController c = start();
            Account aim = c.currentAccount;

            fillSignIn("alice", "wrong");
            key(LEFT_SOFT);
            assertTrue(awaitBox().startsWith("[1289]"));
            key(FIRE);
            assertEquals(1, aim.getFlags());

            // the form keeps the user and the saved password: the password is typed again
            key(RIGHT_SOFT);
            await("the sign-in form", () -> screen() instanceof ItemListScreen);
            key(DOWN);
            keys(-8, -8, -8, -8, -8);
            type("alice123");
            key(LEFT_SOFT);
            await("signed in", () -> aim.getFlags() >= 9);
            await("bob online in the list", () -> rows().indexOf("[wv:alice/contacts] bob:1") >= 0);
            assertTrue(bob.online("alice"));

            choose(AppConstants2.MENU_GROUP, AppConstants.protocolCode147);
            assertEquals("[621]", awaitBox());
            key(FIRE);
            await("signed out", () -> aim.getFlags() == 1);
            assertFalse(bob.online("alice"));

            key(RIGHT);
            assertEquals("aim >icq msn yah ovi", tiles());
            signIn("carol", "carol123");
            key(LEFT);
            key(RIGHT_SOFT);
            await("the sign-in form", () -> screen() instanceof ItemListScreen);
            key(LEFT_SOFT);
            await("aim signed in again", () -> aim.getFlags() >= 9);
            assertTrue(c.getItem(1).getFlags() >= 9);
            key(RIGHT);
            assertEquals("icq", c.currentAccount.getProtocol());

            // an msn user without its domain is refused: the form stays and nothing is sent
            key(RIGHT);
            fillSignIn("bob", "bob123");
            key(LEFT_SOFT);
            assertTrue(screen() instanceof ItemListScreen);
            assertEquals(1, c.getItem(2).getFlags());
        }
        finally
        {
            gateway.stop();
        }
    }
}
