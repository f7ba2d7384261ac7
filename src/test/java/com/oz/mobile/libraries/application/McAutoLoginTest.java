package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * Signing in with "save password" and "auto-login" ticked, signing out (the form keeps the
 * password) and leaving (sign-in form, network picker, quit); on the next start (same record
 * stores) selecting the account in the account list signs in without the form.
 */
public class McAutoLoginTest
{
    @Test
    public void autoLoginOnTheNextStart() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            startWithFileStores("mc-autologin");
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            key(FIRE);
            awaitLoginForm();
            type("alice");
            key(DOWN);
            type("alice123");
            keys(DOWN, DOWN, FIRE, DOWN, FIRE);
            assertTrue(rows(), rows().endsWith(" [x] " + text(36) + "\n [x] " + text(1002) + "\n"));
            keys(UP, UP, FIRE);
            awaitContactList();
            menu(text(1032));
            await("sign-out question", () -> rows().indexOf(text(1021)) >= 0);
            key(FIRE);
            assertTrue(awaitLoginForm(), rows().indexOf(text(1071) + ": alice123\n") > 0);
            assertFalse(bob.online("alice"));
            // off the password field, whose right soft key clears it, to the sign-in row; exit
            keys(DOWN, RIGHT_SOFT);
            awaitPicker();
            key(RIGHT_SOFT);
            awaitExit();

            startWithFileStores("mc-autologin");
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            assertEquals("\nalice\n" + text(121) + "\n", rows().replace("\n\n", "\n"));
            key(FIRE);
            assertTrue(awaitContactList(), rows().indexOf("alice") > 0);
            assertTrue(bob.online("alice"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
