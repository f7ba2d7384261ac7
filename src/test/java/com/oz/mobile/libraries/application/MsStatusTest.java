package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.oz.mid.appl.wvim.CompactUser;

import gateway.Gateway;
import unnamed.AppConstants;
import unnamed.ChatController;

/**
 * Own status on aim through the status menu (107): away, then a status text, then invisible,
 * each as another user sees it.
 */
public class MsStatusTest
{
    @Test
    public void awayStatusTextAndInvisibleSeenByAnotherUser() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            CompactUser bob = aliceAndBob(gateway, false);
            ChatController c = start();
            signIn("alice", "alice123");

            choose(AppConstants.protocolCode107);
            assertEquals("[[1276], [1277], [1300], [1317]]", menu().toString());
            choose(AppConstants.protocolCode151);
            await("away for bob", () -> bob.post("GP UI=wv:alice").indexOf("(OS,T),(UA,NA)") > 0);
            assertEquals(10, c.currentAccount.getFlags());

            choose(AppConstants.protocolCode107, AppConstants.protocolCode204);
            type("out to lunch");
            key(LEFT_SOFT);
            await("the text for bob", () -> bob.post("GP UI=wv:alice").indexOf("(CT,\"out to lunch\")") > 0);

            choose(AppConstants.protocolCode107, AppConstants.protocolCode154);
            await("offline for bob", () -> !bob.online("alice"));
            assertEquals(12, c.currentAccount.getFlags());
        }
        finally
        {
            gateway.stop();
        }
    }
}
