package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * Contact management on aim, each action from the contact's (or the list's) soft-key menu:
 * add a contact to a chosen group (the add form offers the user's groups), its user info, block
 * (it shows as unavailable and no longer sees alice), unblock, and delete (its row and list
 * entry go). Carol lists alice, so alice sees her presence once she lists carol.
 */
public class McContactEditTest
{
    @Test
    public void addInfoBlockUnblockDelete() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            CompactUser setup = new CompactUser(gateway.url()).login("alice", "alice123");
            setup.post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            setup.post("LM CL=wv:alice/friends AN=((Bob,wv:bob))");
            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            carol.post("LM CL=wv:carol/contacts AN=((Alice,wv:alice))");
            startSignedIn("alice", "alice123");

            // add: the address, then the group (DOWN onto the group choice, DOWN to its second
            // entry, select ticks it), then the left soft key (OK)
            menu(text(1000));
            await("add form", () -> rows().indexOf(text(1024) + "\n") >= 0);
            assertEquals("\n " + text(1000) + "\n" + text(1024) + "\n" + text(1104) + " [x] contacts [ ] friends\n", rows());
            type("carol");
            keys(DOWN, DOWN, FIRE);
            assertTrue(rows(), rows().endsWith(text(1104) + " [ ] contacts [x] friends\n"));
            key(LEFT_SOFT);
            await("added notice", () -> rows().replaceAll("\\s+", " ").indexOf(text(1004, "carol")) >= 0);
            awaitContactList();
            awaitPlace("carol", "friends");
            assertTrue(carol.online("alice"));

            // user info: the user id and a status row
            focusContact("carol");
            menu(text(1030));
            await("user info", () -> rows().indexOf(text(1024) + "\n carol\n " + text(18) + "\n") >= 0);
            key(FIRE);
            awaitContactList();

            // block: carol shows unavailable and no longer sees alice; then unblock
            focusContact("carol");
            menu(text(1029));
            await("block question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1052, "carol")) >= 0);
            key(FIRE);
            await("blocked notice", () -> rows().replaceAll("\\s+", " ").indexOf(text(1050, "carol")) >= 0);
            awaitContactList();
            awaitPlace("carol", "offline");
            assertFalse(carol.online("alice"));
            assertTrue(carol.post("SM UI=wv:alice MC=hi").indexOf("ST=(532,") > 0);

            focusContact("carol");
            menu(text(1054));
            await("unblock question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1053, "carol")) >= 0);
            key(FIRE);
            await("unblocked notice", () -> rows().replaceAll("\\s+", " ").indexOf(text(1051, "carol")) >= 0);
            awaitContactList();
            awaitPlace("carol", "friends");
            assertTrue(carol.online("alice"));

            // delete: the row goes, and carol is no longer on alice's list
            focusContact("carol");
            menu(text(1017));
            await("delete question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1023, "carol")) >= 0);
            key(FIRE);
            await("deleted notice", () -> rows().replaceAll("\\s+", " ").indexOf(text(1008, "carol")) >= 0);
            awaitContactList();
            assertEquals("", placeOf("carol"));
            assertFalse(carol.online("alice"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
