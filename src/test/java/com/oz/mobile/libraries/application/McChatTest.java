package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;
import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.EditScreen;
import unnamed.Screen;

/**
 * Chat on aim: select on a contact opens the chat (a native form: the messages above, the input
 * field below); its send command sends the typed text to the contact, whose replies show in it;
 * a message from another user adds a tab, and LEFT/RIGHT in the messages switch tabs; delete
 * (asked first) closes the shown chat and shows the next.
 */
public class McChatTest
{
    @Test
    public void openSendReceiveTabsDelete() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob),(Carol,wv:carol))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            carol.post("LM CL=wv:carol/contacts AN=((Alice,wv:alice))");
            startSignedIn("alice", "alice123");
            awaitPlace("bob", "contacts");
            focusContact("bob");
            key(FIRE);

            // send (a command of the chat's screen): bob gets the text, the chat shows it
            enter("hello bob");
            softCommand(text(1085));
            await("sent line", () -> chat().replaceAll("\\s+", " ").indexOf("hello bob") >= 0);
            StringBuilder bobGot = new StringBuilder();
            await("bob's message", () -> bobGot.append(bob.post("PO")).indexOf("SE=wv:alice MC=\"hello bob\"") > 0);
            assertEquals(">bob", tabs());

            // receive: bob's reply shows; carol's message adds her tab, the chat stays bob's
            bob.post("SM UI=wv:alice MC=\"hi alice\"");
            carol.post("SM UI=wv:alice MC=\"hey alice\"");
            poll();
            await("carol's tab", () -> tabs().equals(">bob carol"));
            await("bob's reply", () -> chat().replaceAll("\\s+", " ").indexOf("hi alice") >= 0);
            assertTrue(chat(), chat().indexOf("hey") < 0);

            // tabs: RIGHT shows carol's chat, LEFT bob's again
            tab(RIGHT);
            assertEquals("bob >carol", tabs());
            assertEquals("> hey alice", chat().replaceAll("\\s+", " ").trim());
            tab(LEFT);
            assertEquals(">bob carol", tabs());
            assertEquals("< hello bob > hi alice", chat().replaceAll("\\s+", " ").trim());
            // and the form holds only bob's lines: its count (which its 500-item limit goes by) is what it shows
            Screen form = (Screen) field(EditScreen.instance, "chatForm");
            assertEquals(items(form).size(), field(form, "count"));

            // delete bob's chat: asked first; then carol's chat shows
            Emulator.command(text(1081));
            await("delete question", () -> rows().indexOf(text(1082)) >= 0);
            key(FIRE);
            await("carol's chat", () -> tabs().equals(">carol"));
            assertEquals("> hey alice", chat().replaceAll("\\s+", " ").trim());
            awaitContactList();
        }
        finally
        {
            gateway.stop();
        }
    }
}
