package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.AppConstants;
import unnamed.ChatController;
import unnamed.ChatPage;
import unnamed.ContactHeader;

/**
 * Chats on aim: FIRE on a contact opens the chat screen, whose status bar names the contact with
 * his status text and shows the two lines he sent before she signed in (once each, in order), a
 * message is written and sent, the other user's answer shows in it; a message of a third user
 * opens a second chat; the menu switches between the chats (113) and closes one (115).
 */
public class MsChatTest
{
    @Test
    public void openSendReceiveSwitchAndClose() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser bob = aliceAndBob(gateway, true);
            bob.post("UP UV=((CT,\"at lunch\"))");
            // two lines waiting at the gateway come in one poll's reply
            bob.post("SM UI=wv:alice MC=\"one\"");
            bob.post("SM UI=wv:alice MC=\"two\"");
            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            ChatController c = start();
            signIn("alice", "alice123");
            await("bob", () -> rows().indexOf("[wv:alice/contacts] bob:1") > 0 && c.currentAccount.pendingRequests == 0);

            select("wv:alice/contacts");
            key(DOWN);
            key(FIRE);
            await("the chat with bob", () -> screen() instanceof ChatPage);
            // the status bar under the title is bob's: his name and status text
            ContactHeader bar = ContactHeader.getInstance();
            assertEquals("Bob", field(bar, "text"));
            assertEquals("at lunch", field(bar, "statusText"));
            write("hello bob");
            await("bob gets it", () -> bob.post("PO").indexOf("MC=\"hello bob\"") > 0);
            bob.post("SM UI=wv:alice MC=\"hi alice\"");
            await("bob's answer", () -> chat().endsWith("Bob|:|hi alice|") || chat().endsWith("Bob|hi alice|"));
            // each waiting line once, in the order sent, then the chat's own
            assertTrue(chat(), chat().matches("Bob\\|(:\\|)?one\\|Bob\\|(:\\|)?two\\|alice\\|hello bob\\|.*"));
            // a web address before a full stop is a link of its own, and a quote ending in a full stop keeps its quote mark
            bob.post("SM UI=wv:alice MC=\"see www.example.com. He said \"\"go home.\"\"\"");
            await("the link", () -> chat().indexOf("see ") > 0);
            assertTrue(chat(), chat().endsWith("|see |www.example.com|. He said \"go home.\"|"));

            carol.post("SM UI=wv:alice MC=\"it's carol\"");
            await("carol's chat", () -> c.currentAccount.getChatSession().getConversation("carol") != null);
            choose(AppConstants.protocolCode113);
            await("switched to carol", () -> c.chatScreen.conversation.getName().equals("carol"));
            assertTrue(chat(), chat().endsWith("it's carol|"));
            choose(AppConstants.protocolCode115);
            await("carol's chat closed", () -> c.currentAccount.getChatSession().getConversation("carol") == null
                    && !(screen() instanceof ChatPage));
            assertTrue(c.currentAccount.getChatSession().getConversation("bob") != null);
            await("the list's status bar is alice's again", () -> "alice".equals(field(bar, "text")));
        }
        finally
        {
            gateway.stop();
        }
    }
}
