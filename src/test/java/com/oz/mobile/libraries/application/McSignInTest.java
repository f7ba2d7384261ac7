package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;

/**
 * Signing in on aim (the MD5 challenge login): a wrong password shows the error and returns to
 * the form; the right one reaches the contact list; signing out asks first, then returns to the
 * sign-in form.
 */
public class McSignInTest
{
    @Test
    public void wrongPasswordThenSignInAndOut() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            Emulator.start(MobileClient.class.getName());
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            key(FIRE);

            signIn("alice", "wrong");
            await("error", () -> rows().indexOf(text(1012)) >= 0);
            assertEquals("\n " + text(1012) + "\n", rows());
            key(FIRE);
            assertTrue(awaitLoginForm(), rows().indexOf(text(1022) + ": alice\n" + text(1071) + ":\n") >= 0);

            signIn("alice", "alice123");
            assertTrue(awaitContactList(), rows().indexOf("alice") > 0);
            assertTrue(bob.online("alice"));

            menu(text(1032));
            await("sign-out question", () -> rows().indexOf(text(1021)) >= 0);
            key(FIRE);
            await("signed-out notice", () -> rows().indexOf(text(1007)) >= 0);
            awaitLoginForm();
            assertFalse(bob.online("alice"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
