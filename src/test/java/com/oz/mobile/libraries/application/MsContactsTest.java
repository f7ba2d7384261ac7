package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.ChatController;
import unnamed.ChatForm;

/**
 * The contact list of a signed-in aim account: the contacts the gateway holds, online ones in
 * their list and offline ones in the closed offline group; a group closes and opens (FIRE); a
 * contact's new presence and a message's unread mark show; typing searches, clear deletes from the search.
 */
public class MsContactsTest
{
    @Test
    public void groupsPresenceUnreadAndSearch() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob),(Carol,wv:carol))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            bob.post("UP UV=((UA,AV))");
            ChatController c = start();
            signIn("alice", "alice123");
            await("the list", () -> rows().indexOf("[wv:alice/contacts] bob:1 [[525]]") > 0);

            select("[525]");
            key(FIRE);
            await("the offline group open", () -> rows().endsWith("[[525]] carol:0"));
            select("wv:alice/contacts");
            key(FIRE);
            await("the list closed", () -> rows().indexOf("[wv:alice/contacts] [[525]]") > 0);
            key(FIRE);
            await("the list open", () -> rows().indexOf("[wv:alice/contacts] bob:1") > 0);

            bob.post("UP UV=((UA,NA))");
            await("bob away", () -> rows().indexOf("bob:6") > 0);
            bob.post("SM UI=wv:alice MC=\"are you there\"");
            await("bob's chat, unread, at the top", () -> rows().startsWith("[[556]] bob:6")
                    && c.currentAccount.getChatSession().hasUnread());

            key('c');
            await("only carol found", () -> rows().equals("[[525]] carol:0"));
            assertTrue(ChatController.searchMode);
            // what was found shows under the search field: its rows' (black) text is painted
            int top = c.chatView.headerPanel.getOffsetY() + c.chatView.headerPanel.getRowHeight();
            int[] pixels = painted(0, top, ChatForm.screenWidth, ChatForm.screenHeight - ChatForm.footerHeight - top);
            assertTrue(java.util.Arrays.stream(pixels).anyMatch(pixel -> (pixel & 0xFFFFFF) == 0));
            keys('a', -8, -8);
            await("the clear key empties the search: all found", () -> rows().startsWith("[[556]] bob:6") && rows().indexOf("carol:0") > 0);
        }
        finally
        {
            gateway.stop();
        }
    }
}
