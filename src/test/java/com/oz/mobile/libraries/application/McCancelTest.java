package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.MenuScreen;

/**
 * While signing in, the progress screen shows the user, with cancel on the right soft key;
 * cancel signs out instead and the sign-in form comes back. The gateway answers slowly here (two
 * seconds a request), so there is time to cancel.
 */
public class McCancelTest
{
    @Test
    public void cancelWhileSigningIn() throws Exception
    {
        Gateway gateway = slowGateway(2000);
        try
        {
            Emulator.start(MobileClient.class.getName());
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            key(FIRE);

            signIn("alice", "alice123");
            await("progress", () -> rows().indexOf("\n alice\n") >= 0);
            await("cancel on the right soft key", () -> softKeys().endsWith("| " + MenuScreen.exitCommand.getLabel() + " | "));
            key(RIGHT_SOFT);
            await("signing out", () -> rows().indexOf(text(1028, "alice")) >= 0);
            // the Logout goes out before the login's reply, without a session id; the gateway
            // answers it with 604, which the client shows before the sign-in form
            await("notice", () -> rows().indexOf(text(1062)) >= 0);
            key(FIRE);
            awaitLoginForm();
        }
        finally
        {
            stop(gateway);
        }
    }
}
