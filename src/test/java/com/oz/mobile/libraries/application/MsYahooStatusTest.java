package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.Account;
import unnamed.AppConstants;

/**
 * Job 3 of the Yahoo tile: the own status (busy) and status text put as the account's presence
 * (StatusUpdateRequest), as a contact of the user on another MIDlet's binding sees them.
 */
public class MsYahooStatusTest
{
    @Test
    public void ownStatusAndTextReachAContact() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser alice = new CompactUser(gateway.url() + "imps").login("alice", "alice123");
            alice.post("LM CL=wv:alice/friends AN=(wv:bob)");   // alice lets bob see her
            alice.post("OR");
            CompactUser bob = new CompactUser(gateway.url() + "imps").login("bob", "bob123");
            start();
            Account yahoo = toYahooTile();
            signIn("alice", "alice123");
            await("alice available for bob", () -> bob.post("GP UI=wv:alice PS=(OS,UA)").indexOf("(OS,T),(UA,AV)") > 0);

            menu(label(AppConstants.protocolCode107));
            pick(label(AppConstants.protocolCode152));
            await("alice busy for bob", () -> bob.post("GP UI=wv:alice PS=(OS,UA)").indexOf("(OS,T),(UA,DI)") > 0);
            assertEquals(11, yahoo.getFlags());

            menu(label(AppConstants.protocolCode107));
            pick(label(AppConstants.protocolCode204));
            type("at lunch");
            key(LEFT_SOFT);
            await("the text for bob", () -> bob.post("GP UI=wv:alice PS=(UA,CT)").indexOf("(UA,DI),(CT,\"at lunch\")") > 0);
            assertEquals("at lunch", yahoo.getLastMessage());
        }
        finally
        {
            gateway.stop();
        }
    }
}
