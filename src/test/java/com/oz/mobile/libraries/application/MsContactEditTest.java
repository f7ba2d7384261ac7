package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.AppConstants;
import unnamed.ItemListScreen;

/**
 * Contact management on aim from the contact menu (108), also on a chat with someone on no list:
 * add a contact (103, form), its details (114), a new list (158, form) and moving the contact there
 * (157), block and unblock (105/156), remove (102); a presence-authorisation request (another user
 * asks for alice's presence) answered yes.
 */
public class MsContactEditTest
{
    @Test
    public void addDetailsGroupsMoveBlockRemoveAndAuthorise() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser bob = aliceAndBob(gateway, true);
            unnamed.ChatController c = start();
            signIn("alice", "alice123");
            await("bob, the sign-in's requests done", () -> rows().indexOf("bob:1") > 0 && c.currentAccount.pendingRequests == 0);

            // a chat with someone on no list (carol writes first): its menu offers block and remove
            new CompactUser(gateway.url()).login("carol", "carol123").post("SM UI=wv:alice MC=hi");
            await("carol's chat", () -> rows().indexOf("carol:") > 0);
            select("carol");
            choose(AppConstants.protocolCode108);
            assertEquals(label(AppConstants.protocolCode105), menu().get(0));
            key(RIGHT_SOFT);

            select("bob");
            choose(AppConstants.protocolCode108, AppConstants.protocolCode103);
            await("the add form", () -> screen() instanceof ItemListScreen);
            type("carol");
            key(DOWN);
            type("Caro");
            key(LEFT_SOFT);
            assertEquals("[487]", awaitBox());
            key(FIRE);
            assertEquals("added once the gateway took it", "wv:alice/contacts", c.currentAccount.getSession(false).findGroupOf("carol"));

            select("bob");
            choose(AppConstants.protocolCode108, AppConstants.protocolCode114);
            assertTrue(awaitBox().startsWith("bob Bob"));
            key(FIRE);

            choose(AppConstants.protocolCode136, AppConstants.protocolCode158);
            await("the list form", () -> screen() instanceof ItemListScreen);
            type("work");
            key(LEFT_SOFT);
            await("the new list", () -> rows().indexOf("[alice/work]") > 0);
            select("bob");
            choose(AppConstants.protocolCode136, AppConstants.protocolCode157);
            await("the move form", () -> screen() instanceof ItemListScreen);
            key(FIRE);
            key(LEFT_SOFT);
            await("bob in the new list", () -> rows().indexOf("[alice/work] bob:1") > 0);

            select("bob");
            choose(AppConstants.protocolCode108, AppConstants.protocolCode105);
            await("bob blocked", () -> bob.post("SM UI=wv:alice MC=x").indexOf("532") > 0);
            select("[525]");
            key(FIRE);
            select("bob");
            key(FIRE);
            await("bob unblocked", () -> bob.post("SM UI=wv:alice MC=y").indexOf("ST=200") > 0);

            select("alice/work");
            key(DOWN);
            choose(AppConstants.protocolCode108, AppConstants.protocolCode102);
            await("bob out of the list (his chat stays)", () -> rows().indexOf("[alice/work] '[557]'") > 0);
            assertEquals("the gateway's answer", "[504]", awaitBox());
            key(FIRE);

            CompactUser dave = new CompactUser(gateway.url()).login("dave", "dave123");
            dave.post("GP UI=wv:alice");
            assertEquals("[643]", awaitBox());
            key(FIRE);
            await("dave sees alice", () -> dave.online("alice"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
