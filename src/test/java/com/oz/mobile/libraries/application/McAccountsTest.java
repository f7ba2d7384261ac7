package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gateway.Gateway;
import unnamed.AccountListScreen;

/**
 * The account list: a first sign-in adds the account; with five stored accounts the list has no
 * new-account row; remove asks first, then drops the account and the row comes back; edit opens
 * the sign-in form with the account's name and no password.
 */
public class McAccountsTest
{
    @Test
    public void addFiveRemoveAndEdit() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            startWithFileStores("mc-accounts");
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            key(FIRE);
            signIn("alice", "alice123");
            awaitContactList();
            signOutToPicker();
            key(RIGHT_SOFT);
            awaitExit();

            // four more stored accounts (as four more sign-ins would leave them)
            String[] names = { "frank", "carol", "erin", "dave" };
            for (int i = 0; i < names.length; i++)
            {
                assertTrue(AccountListScreen.storeAccount(new String[] { names[i], "", "", "F", "F", "F" }, i + 1));
            }

            startWithFileStores("mc-accounts");
            await("account list", () -> rows().indexOf("alice") >= 0);
            assertEquals("\nalice\ncarol\ndave\nerin\nfrank\n", rows().replace("\n\n", "\n"));

            key(DOWN);
            assertEquals("carol", text(focused()));
            menu(text(122));
            await("remove question", () -> rows().replace("\n ", " ").indexOf(text(124, "carol")) >= 0);
            key(FIRE);
            await("account list", () -> rows().indexOf(text(121)) >= 0);
            assertEquals("\nalice\ndave\nerin\nfrank\n" + text(121) + "\n", rows().replace("\n\n", "\n"));

            key(DOWN);
            assertEquals("dave", text(focused()));
            menu(text(123));
            assertTrue(awaitLoginForm(), rows().indexOf(text(1022) + ": dave\n" + text(1071) + ":\n") >= 0);
        }
        finally
        {
            gateway.stop();
        }
    }
}
