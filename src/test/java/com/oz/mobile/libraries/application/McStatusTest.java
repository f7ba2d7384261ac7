package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.McDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;

/**
 * Own status, as bob (who lists alice, and whom alice lists) sees it at the gateway: on aim the
 * status list (menu text(1087)) sets the availability (its second entry is DISCREET); on msn its
 * third entry is away (NOT_AVAILABLE with the status text "Away"), and the status screen (menu
 * text(1102)) sends its text as alice's alias.
 */
public class McStatusTest
{
    @Test
    public void availabilityAwayAndText() throws Exception
    {
        Gateway gateway = gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            bob.post("LM CL=wv:bob/contacts AN=((Alice,wv:alice))");
            startSignedIn("alice", "alice123");

            menu(text(1087));
            await("status list", () -> rows().equals("\n " + text(1093) + "\n0 " + text(1015) + "\n1 " + text(1016) + "\n2 " + text(1014) + "\n"));
            keys(DOWN, FIRE);
            awaitContactList();
            await("discreet at the gateway", () -> bob.post("GP UI=wv:alice").endsWith(" PR=((wv:alice,((OS,T),(CT,\"\"),(UA,DI))))"));

            // to msn: sign out, back to the network picker, msn's form (its domain question first)
            signOutToPicker();
            signInMsn("alice", "alice123");
            awaitContactList();

            menu(text(1087));
            await("status list", () -> rows().indexOf("\n3 " + text(1014) + "\n") > 0);
            keys(DOWN, DOWN, FIRE);
            awaitContactList();
            await("away at the gateway", () -> bob.post("GP UI=wv:alice").endsWith(" PR=((wv:alice,((OS,T),(CT,Away),(UA,NA))))"));

            menu(text(1102));
            await("status screen", () -> rows().indexOf(text(1025) + " alice\n") > 0);
            key(DOWN);
            assertEquals(text(1025), field(focused(), "label"));
            keys(RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT, RIGHT_SOFT);
            type("at lunch");
            key(FIRE);
            await("status notice", () -> rows().indexOf(text(1103)) >= 0);
            awaitContactList();
            String seen = bob.post("GP UI=wv:alice PS=(OS,UA,AI)");
            assertEquals(" PR=((wv:alice,((OS,T),(CT,Away),(UA,NA),(AI,\"at lunch\"))))", seen.substring(seen.indexOf(" PR=")));
        }
        finally
        {
            gateway.stop();
        }
    }
}
