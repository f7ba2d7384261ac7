package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.AppConstants;
import unnamed.CanvasView;
import unnamed.ChatController;
import unnamed.ChatPage;
import unnamed.ItemListScreen;
import unnamed.TextFieldItem;

/**
 * Saved conversations on aim: the chat with bob saved from its menu (190), listed (119, 132),
 * opened from the list (FIRE) and deleted (LEFT_SOFT, 191).
 */
public class MsSavedTest
{
    @Test
    public void saveListOpenDelete() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser bob = aliceAndBob(gateway, true);
            ChatController c = start();
            signIn("alice", "alice123");
            await("bob", () -> rows().indexOf("[wv:alice/contacts] bob") > 0 && c.currentAccount.pendingRequests == 0);
            select("wv:alice/contacts");
            key(DOWN);
            key(FIRE);
            await("the chat with bob", () -> screen() instanceof ChatPage);
            write("keep this");
            choose(AppConstants.protocolCode190);
            assertEquals("[488]", awaitBox());
            key(FIRE);
            key(RIGHT_SOFT);
            await("home", () -> screen() instanceof CanvasView);

            choose(AppConstants.protocolCode119, AppConstants.protocolCode132);
            await("the saved list", () -> screen() instanceof ItemListScreen);
            ItemListScreen saved = (ItemListScreen) screen();
            assertEquals(1, saved.size());
            assertEquals("bob", ((TextFieldItem) saved.getItem(0)).getInputText());
            key(FIRE);
            await("the saved chat", () -> screen() instanceof ChatPage);
            assertTrue(chat(), chat().endsWith("keep this|"));
            key(RIGHT_SOFT);
            await("the saved list", () -> screen() == saved);
            key(LEFT_SOFT);
            await("deleted", () -> saved.size() == 0);
            assertEquals(0, c.currentAccount.getChatSession().getSavedConversations("aim").size());
        }
        finally
        {
            gateway.stop();
        }
    }
}
