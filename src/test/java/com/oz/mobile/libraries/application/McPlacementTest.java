package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.ImMidlet;

/**
 * The rule that places a contact's row, network by network: an online contact who is not
 * available (NOT_AVAILABLE) goes to the offline branch on aim but stays in its group on yahoo and
 * msn; a blocked contact goes to the offline branch on aim, is placed by its presence alone on
 * yahoo, and goes to the blocked branch (which only msn has) on msn.
 */
public class McPlacementTest
{
    @Test
    public void unavailableAndBlockedByNetwork() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            CompactUser setup = new CompactUser(gateway.url()).login("alice", "alice123");
            setup.post("LM CL=wv:alice/contacts AN=((Bob,wv:bob),(Carol,wv:carol))");
            setup.post("BE BL=wv:carol");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            bob.post("UP UV=((UA,NA))");
            new CompactUser(gateway.url()).login("carol", "carol123").post("LM CL=wv:carol/contacts AN=((Alice,wv:alice))");
            startSignedIn("alice", "alice123");
            poll();
            await("presence", () -> ImMidlet.instance.connection.cache.isEnabled("bob") && ImMidlet.instance.connection.cache.isEnabled("carol")
                    && "NOT_AVAILABLE".equals(ImMidlet.instance.connection.cache.getState("bob")));
            Thread.sleep(1500);
            assertEquals("offline", placeOf("bob"));
            assertEquals("offline", placeOf("carol"));

            signOutToPicker();
            keys(RIGHT, RIGHT, FIRE);
            signIn("alice", "alice123");
            awaitContactList();
            awaitPlace("bob", "contacts");
            awaitPlace("carol", "contacts");

            signOutToPicker();
            keys(LEFT, LEFT);
            signInMsn("alice", "alice123");
            awaitContactList();
            awaitPlace("bob", "contacts");
            awaitPlace("carol", "blocked");
        }
        finally
        {
            gateway.stop();
        }
    }
}
