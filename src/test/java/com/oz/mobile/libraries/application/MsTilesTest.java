package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import gateway.Gateway;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.ChatController;

/**
 * The account tiles: one per network of config.dat; LEFT/RIGHT move between them and the list
 * below follows; a signed-in account's menu holds the account commands (sign out 147, account
 * options 129, its pictures where it has them, next account 189):
 * 189 moves to the next tile, 147 asks and signs out.
 */
public class MsTilesTest
{
    @Test
    public void tilesMoveAndCarryTheAccountCommands() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            ChatController c = start();
            assertEquals(">aim icq msn yah ovi", tiles());
            keys(RIGHT, RIGHT);
            assertEquals("aim icq >msn yah ovi", tiles());
            assertSame(c.getItem(2), c.currentAccount);
            assertSame(c.getItem(2), field(screen(), "currentAccount"));
            keys(LEFT, LEFT);
            assertSame(c.getItem(0), c.currentAccount);

            signIn("alice", "alice123");
            menu(label(AppConstants2.MENU_GROUP));
            assertEquals(List.of(label(AppConstants.protocolCode147), "[1272]", label(AppConstants.protocolCode106),
                    label(AppConstants.protocolCode166), label(AppConstants.protocolCode189)), menu());
            pick(label(AppConstants.protocolCode189));
            assertEquals("aim >icq msn yah ovi", tiles());
            assertSame(c.getItem(1), c.currentAccount);

            key(LEFT);
            menu(label(AppConstants2.MENU_GROUP));
            pick(label(AppConstants.protocolCode147));
            assertEquals("[621]", awaitBox());
            key(FIRE);
            await("signed out", () -> c.getItem(0).getFlags() < 4);
            assertTrue(box() == null);
        }
        finally
        {
            gateway.stop();
        }
    }
}
