package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * Presence authorisation: a user who puts alice on a list asks to see her presence; the request
 * shows as a row "?user" in the chats branch; select on it asks alice, select again accepts (the
 * asker then sees her online), the right soft key denies (the asker sees nothing). Either way the
 * request row goes.
 */
public class McAuthTest
{
    @Test
    public void acceptAndDeny() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            startSignedIn("alice", "alice123");

            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            carol.post("LM CL=wv:carol/contacts AN=((Alice,wv:alice))");
            awaitPlace("?carol", "chats");
            assertFalse(carol.online("alice"));
            focusContact("?carol");
            key(FIRE);
            await("question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1039, "carol")) >= 0);
            key(FIRE);
            await("accepted", () -> rows().indexOf(text(1026)) >= 0);
            key(RIGHT_SOFT);
            awaitContactList();
            assertEquals("", placeOf("?carol"));
            assertTrue(carol.online("alice"));

            CompactUser dave = new CompactUser(gateway.url()).login("dave", "dave123");
            dave.post("LM CL=wv:dave/contacts AN=((Alice,wv:alice))");
            awaitPlace("?dave", "chats");
            focusContact("?dave");
            key(FIRE);
            await("question", () -> rows().replaceAll("\\s+", " ").indexOf(text(1039, "dave")) >= 0);
            key(RIGHT_SOFT);
            awaitContactList();
            assertEquals("", placeOf("?dave"));
            assertFalse(dave.online("alice"));
            assertTrue(dave.post("GP UI=wv:alice PS=(OS)").endsWith(" ST=200"));
        }
        finally
        {
            gateway.stop();
        }
    }
}
