package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mobile.imtest.RefusingCir;

import gateway.Gateway;

/**
 * The TCP CIR channel on aim when the CIR address turns the HELO away: the client tries again only
 * after a pause. (A class of its own: the emulator starts once per test JVM.)
 */
public class McCirPauseTest
{
    @Test
    public void cirServerThatTurnsTheHeloAwayIsTriedAgainOnlyAfterAPause() throws Exception
    {
        Gateway gateway = gateway();
        // the CIR address the gateway names answers each HELO with an error
        RefusingCir refusing = new RefusingCir(gateway);
        try
        {
            startSignedIn("alice", "alice123");
            await("the first HELO", () -> refusing.tries() > 0);
            Thread.sleep(15000);
            // the sign-in starts the CIR worker twice; each says HELO once and then waits
            assertTrue("HELOs: " + refusing.tries(), refusing.tries() <= 2);
        }
        finally
        {
            refusing.close();
            gateway.stop();
        }
    }
}
