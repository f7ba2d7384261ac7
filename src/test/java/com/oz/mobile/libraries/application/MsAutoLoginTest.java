package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gateway.Gateway;
import unnamed.ChatController;

/** Auto sign-in chosen on aim's sign-in form: each later start of the phone signs aim in by itself. */
public class MsAutoLoginTest
{
    @Test
    public void nextStartSignsInByItself() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            startIn("ms-autologin");
            ChatController c = awaitHome();
            fillSignIn("alice", "alice123");
            keys(DOWN, DOWN, FIRE);
            key(LEFT_SOFT);
            await("signed in", () -> c.currentAccount.getFlags() >= 9);

            for (int start = 2; start <= 3; start++)
            {
                String next = nextStart("ms-autologin");
                assertTrue(start + ": " + next, next.contains(" aimSignedIn=true ") && next.endsWith(" aim=alice/alice123"));
            }
        }
        finally
        {
            gateway.stop();
        }
    }
}
