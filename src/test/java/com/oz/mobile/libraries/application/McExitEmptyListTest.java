package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * Leaving with the session kept (as McExitTest) on an account whose contact list is empty: the next
 * start resumes it on that empty list, not on the account list, and its session goes on.
 */
public class McExitEmptyListTest
{
    @Test
    public void emptyListResumesOnTheNextStart() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Dave,wv:dave))");
            startWithFileStores("mc-exit-empty");
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            key(FIRE);
            signIn("dave", "dave123");
            String list = awaitContactList();
            key(RIGHT_SOFT);
            await("exit question", () -> rows().indexOf(text(1090)) >= 0);
            key(FIRE);
            awaitExit();

            startWithFileStores("mc-exit-empty");
            assertEquals(list, awaitContactList());
            bob.post("SM UI=wv:dave MC=hello");
            awaitPlace("bob", "chats");
        }
        finally
        {
            gateway.stop();
        }
    }
}
