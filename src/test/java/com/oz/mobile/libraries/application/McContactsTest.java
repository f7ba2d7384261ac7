package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.ImMidlet;

/**
 * The contact list: one branch a contact list (group) of the user, and the offline branch. An
 * online contact shows in each group that holds it, an offline one once in the offline branch;
 * the rows follow the contacts as they sign out and in (the session polls the gateway). The
 * contacts list alice, so she may see their presence.
 */
public class McContactsTest
{
    @Test
    public void groupsAndPresence() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            CompactUser setup = new CompactUser(gateway.url()).login("alice", "alice123");
            setup.post("LM CL=wv:alice/contacts AN=((Bob,wv:bob),(Carol,wv:carol))");
            setup.post("LM CL=wv:alice/friends AN=((Bob,wv:bob))");
            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            carol.post("LM CL=wv:carol/contacts AN=((Alice,wv:alice))");
            carol.post("OR");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            startSignedIn("alice", "alice123");

            awaitPlace("bob", "contacts friends");
            assertEquals("offline", placeOf("carol"));
            assertEquals("", placeOf("dave"));

            // bob's availability: discreet keeps him in his groups, his user info tells it
            bob.post("UP UV=((UA,DI))");
            poll();
            await("bob discreet", () -> "DISCREET".equals(ImMidlet.instance.connection.cache.getState("bob")));
            focusContact("bob");
            menu(text(1030));
            await("bob's info", () -> rows().indexOf(text(18) + "\n") > 0);
            assertTrue(rows(), rows().indexOf(text(1009) + "\n") > rows().indexOf(text(18) + "\n"));
            key(FIRE);
            awaitContactList();
            assertEquals("contacts friends", placeOf("bob"));

            bob.post("OR");
            awaitPlace("bob", "offline");
            carol.login("carol", "carol123");
            awaitPlace("carol", "contacts");
            assertEquals("offline", placeOf("bob"));

            bob.login("bob", "bob123");
            awaitPlace("bob", "contacts friends");
            carol.post("OR");
            awaitPlace("carol", "offline");
        }
        finally
        {
            gateway.stop();
        }
    }
}
