package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * The contact list's right soft key asks before leaving: its back key stays, select leaves. The
 * session stays signed in, and the next start (same record stores) resumes it on the contact list.
 */
public class McExitTest
{
    @Test
    public void exitQuestionThenResumeOnTheNextStart() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            startWithFileStores("mc-exit");
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            key(FIRE);
            signIn("alice", "alice123");
            awaitContactList();

            key(RIGHT_SOFT);
            await("exit question", () -> rows().indexOf(text(1090)) >= 0);
            assertEquals("\n " + text(14) + "\n " + text(1090) + "\n", rows());
            key(RIGHT_SOFT);
            awaitContactList();
            key(RIGHT_SOFT);
            await("exit question", () -> rows().indexOf(text(1090)) >= 0);
            key(FIRE);
            awaitExit();
            assertTrue(bob.online("alice"));

            startWithFileStores("mc-exit");
            assertTrue(awaitContactList(), rows().indexOf("alice") > 0);
            menu(text(1032));
            await("sign-out question", () -> rows().indexOf(text(1021)) >= 0);
            key(FIRE);
            awaitLoginForm();
            assertFalse(bob.online("alice"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
