package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;

import org.junit.Test;

import unnamed.Account;
import unnamed.AppConstants;
import unnamed.ChatController;
import unnamed.CommandMenu;
import unnamed.MiscUtil;
import unnamed.ResourceCache;

/**
 * Content-handler launch and forwarding: Messenger launched with an application/x-ozim invocation
 * carrying user and password signs that account in; an invocation with arguments (another
 * instance's link: user, password encrypted with the shared key, service) signs its account in;
 * "forward" (195) hands the current account to the content handler setting 215 names.
 */
public class MsLaunchTest
{
    @Test
    public void launchedWithAccountsAndForwarding() throws Exception
    {
        McDriver.gateway();
        System.setProperty("content.invocation.type", "application/x-ozim");
        System.setProperty("content.invocation.url", "ozim://open?u=alice&p=alice123");
        ChatController c = start();
        Account ovi = c.findItem("ovi");
        await("ovi signed in as alice", () -> ovi.getFlags() >= 9 && "alice".equals(ovi.getStatusKey()));

        link("bob", "bob123", "aim");
        Account aim = c.findItem("aim");
        await("aim signed in as bob", () -> aim.getFlags() >= 9 && "bob".equals(aim.getStatusKey()) && c.currentAccount == aim);

        ContentHandlerServer other = Registry.getServer("other.Instance");
        c.resources.setSetting(215, other.getID());
        Thread.sleep(2000);
        while (box() != null)
        {
            key(FIRE);
        }
        key(LEFT_SOFT);
        // the entry's label is setting 253 of the network, which config.dat leaves empty: find it by its command
        int row = ((java.util.Vector<?>) field(CommandMenu.getInstance(), "items")).indexOf(ResourceCache.getEntry(AppConstants.protocolCode195));
        for (int i = 0; i < row; i++)
        {
            key(DOWN);
        }
        key(FIRE);
        await("the forwarded account", () -> !((java.util.Vector) field(other, "requests")).isEmpty());
        Invocation forwarded = other.getRequest(false);
        String[] args = forwarded.getArgs();
        assertEquals("bob123", MiscUtil.decrypt(sharedKey(), args[1]));
        assertArrayEquals(new String[] { "bob", "aim" }, new String[] { args[0], args[2] });
    }

    @Test
    public void aLinkPasswordUnderAnotherKeyFailsToDecrypt() throws Exception
    {
        String password = MiscUtil.encrypt("another key", "a password of three blocks");
        try
        {
            fail("decrypted as " + MiscUtil.decrypt(sharedKey(), password));
        }
        catch (IllegalArgumentException e)
        {
        }
    }
}
