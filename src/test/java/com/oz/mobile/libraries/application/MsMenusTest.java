package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;

import gateway.Gateway;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.ChatController;
import unnamed.ChatForm;
import unnamed.CommandMenu;

/**
 * Menus and dialogs: the options menu (LEFT_SOFT) moves with UP/DOWN, RIGHT opens a row's
 * submenu and LEFT closes it, FIRE selects, RIGHT_SOFT closes the menu; a yes/no box answered
 * no (RIGHT_SOFT) changes nothing.
 */
public class MsMenusTest
{
    @Test
    public void menuKeysAndANoAnswer() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            ChatController c = start();
            signIn("alice", "alice123");
            key(LEFT_SOFT);
            List<String> rows = menu();
            assertEquals(label(AppConstants2.MENU_GROUP), rows.get(rows.size() - 1));
            // the menu is setting 137's share of the screen wide: every row's label fits in it
            Font font = (Font) field(CommandMenu.getInstance(), "font");
            int width = (Integer) field(CommandMenu.getInstance(), "menuWidth");
            for (String row : rows)
            {
                assertTrue(row + " in " + width + " px", font.stringWidth(row) < width);
            }
            key(UP);
            key(RIGHT);
            assertEquals(label(AppConstants.protocolCode147), menu().get(0));
            key(LEFT);
            assertEquals(rows, menu());
            key(RIGHT_SOFT);
            assertFalse(ChatForm.menuOpen);

            key(LEFT_SOFT);
            keys(UP, RIGHT, FIRE);
            assertEquals("[621]", awaitBox());
            key(RIGHT_SOFT);
            assertEquals(null, box());
            assertTrue(c.currentAccount.getFlags() >= 9);
        }
        finally
        {
            gateway.stop();
        }
    }
}
