package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * Two accounts signed in at once: alice on aim, then (from the contact list's menu text(43), the
 * network picker) bob on msn while alice's session stays at the gateway. Left and right on the
 * contact list switch between them, each showing its own contacts; a message to the account not
 * shown waits for it and shows once the user switches to it; picking a network still signed in
 * opens its list again. The contacts list the account that
 * lists them, so each may see the other's presence.
 */
public class McAccountsSwitchTest
{
    @Test
    public void signInTwoAndSwitch() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            carol.post("LM CL=wv:carol/contacts AN=((Alice,wv:alice))");
            CompactUser dave = new CompactUser(gateway.url()).login("dave", "dave123");
            dave.post("LM CL=wv:dave/contacts AN=((Bob,wv:bob))");
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Carol,wv:carol))");
            new CompactUser(gateway.url()).login("bob", "bob123").post("LM CL=wv:bob/contacts AN=((Dave,wv:dave))");
            startSignedIn("alice", "alice123");
            awaitPlace("carol", "contacts");

            menu(text(43));
            awaitPicker();
            signInMsn("bob", "bob123");
            awaitContactList();
            awaitPlace("dave", "contacts");
            assertEquals("", placeOf("carol"));
            assertTrue(carol.online("alice"));
            assertTrue(dave.online("bob"));

            carol.post("SM UI=wv:alice MC=\"hello alice\"");
            key(LEFT);
            await("alice's list", () -> !"".equals(placeOf("carol")) && "".equals(placeOf("dave")));
            awaitPlace("carol", "chats contacts");
            assertTrue(dave.online("bob"));

            key(RIGHT);
            await("bob's list", () -> "contacts".equals(placeOf("dave")) && "".equals(placeOf("carol")));
            assertTrue(carol.online("alice"));

            // the picker opens a network still signed in at its contact list, with no sign-in
            menu(text(43));
            assertTrue(awaitPicker(), rows().indexOf(" >msn") > 0);
            keys(LEFT, FIRE);
            awaitContactList();
            await("alice's list", () -> placeOf("carol").endsWith("contacts") && "".equals(placeOf("dave")));
            assertTrue(dave.online("bob"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
