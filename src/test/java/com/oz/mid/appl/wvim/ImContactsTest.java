package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.ChoiceList;
import unnamed.CollapsibleList;
import unnamed.TimedAlert;

/** The contact list: presence sections, own status change, and presence-authorisation requests accepted and denied. */
public class ImContactsTest
{
    private static void awaitIn(CollapsibleList contacts, int section, String name) throws Exception
    {
        for (int i = 0; i < 600 && !contacts.containsItem(section, name); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(name + " in section " + section + ":\n" + ImDriver.rows(contacts), contacts.containsItem(section, name));
    }

    @Test
    public void presenceOwnStatusAndAuthorisation() throws Exception
    {
        Gateway gateway = ImDriver.gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            Emulator.start(IM.class.getName());
            CollapsibleList contacts = (CollapsibleList) ImDriver.signIn("alice", "alice123");
            awaitIn(contacts, 1, "bob");
            bob.post("OR");
            awaitIn(contacts, 2, "bob");

            ImDriver.key(ImDriver.UP);
            ImDriver.key(ImDriver.FIRE);
            ImDriver.await(ChoiceList.class, contacts);
            ImDriver.key(ImDriver.DOWN);
            ImDriver.key(ImDriver.FIRE);
            bob.login("bob", "bob123");
            assertTrue(bob.repeat("GP UI=wv:alice PS=(OS,UA)", "(UA,DI)").indexOf("(UA,DI)") > 0);

            CompactUser carol = new CompactUser(gateway.url()).login("carol", "carol123");
            carol.post("LM CL=wv:carol/contacts AN=((Alice,wv:alice))");
            ImDriver.awaitRow("carol");
            ImDriver.open("carol");
            ImDriver.await(TimedAlert.class, null);
            ImDriver.key(ImDriver.FIRE);
            assertTrue(carol.repeat("GP UI=wv:alice PS=(OS,UA)", "(OS,T)").indexOf("(OS,T)") > 0);

            CompactUser dave = new CompactUser(gateway.url()).login("dave", "dave123");
            dave.post("LM CL=wv:dave/contacts AN=((Alice,wv:alice))");
            ImDriver.awaitRow("dave");
            ImDriver.open("dave");
            ImDriver.await(TimedAlert.class, null);
            ImDriver.key(ImDriver.RIGHT_SOFT);
            ImDriver.await(CollapsibleList.class, null);
            assertTrue(ImDriver.rows(contacts).indexOf("dave") < 0);
        }
        finally
        {
            gateway.stop();
        }
    }
}
