package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Account;
import unnamed.AppConstants;
import unnamed.AppConstants2;
import unnamed.ChatController;
import unnamed.Credentials;
import unnamed.DualSimAccountManager;
import unnamed.ItemListScreen;
import unnamed.MessageBox;
import unnamed.ResourceCache;

/**
 * The rules Messenger's start rests on: settings from config.dat with stored values winning,
 * the dual-SIM store keeping each SIM's logins apart, and Messenger.handleCommand's routing.
 */
public class MsRulesTest
{
    private static ChatController controller;

    @BeforeClass
    public static void startToHome() throws Exception
    {
        controller = start();
    }

    @Test
    public void settingsComeFromConfigDatUnlessStored() throws Exception
    {
        ResourceCache settings = controller.resources;
        assertEquals("5", settings.getSetting(4));
        assertEquals("aim", settings.getSetting(260));
        assertEquals("http://127.0.0.1:18080/yahoo", settings.getSetting(422));
        assertEquals(11, settings.getSettingInt(264, 10));
        // an id config.dat leaves empty: no text, no number
        assertEquals("", settings.getSetting(1));
        assertEquals(-1, settings.getSettingInt(1, 10));
        assertEquals(0, settings.getSettingHex(1));

        settings.setSetting(264, "13");
        assertTrue(settings.saveSettings());
        settings.refresh();
        assertEquals("stored wins", "13", settings.getSetting(264));
        ResourceCache.clearSettingsStore();
        settings.refresh();
        assertEquals("11", settings.getSetting(264));
    }

    @Test
    public void dualSimStoreKeepsEachSimsLogins() throws Exception
    {
        Account aim = controller.getItem(0);
        Credentials login = aim.groupTree.slotAt(0);
        login.setCredentials("alice", "alice123", "alice", true, false);
        aim.autoLogin = true;
        DualSimAccountManager sims = DualSimAccountManager.getInstance();
        sims.saveSimAccounts(aim, "sim-a");

        sims.loadSimAccounts(aim, "sim-b");
        assertEquals("alice", login.userId);
        assertEquals("", login.secret);
        assertFalse(aim.autoLogin);

        sims.loadSimAccounts(aim, "sim-a");
        assertEquals("alice123", login.secret);
        assertTrue(aim.autoLogin);
    }

    @Test
    public void handleCommandRoutesByBoxAndScreenId() throws Exception
    {
        Messenger messenger = Messenger.getInstance();
        Account first = controller.currentAccount;
        // 189 (next account) from screens with ids around the bounds 1001..1998
        messenger.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode189), new ItemListScreen(null, 1000));
        assertSame(first, controller.currentAccount);
        messenger.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode189), new ItemListScreen(null, 1999));
        assertSame(first, controller.currentAccount);
        messenger.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode189), new ItemListScreen(null, 1001));
        assertSame(controller.getItem(1), controller.currentAccount);
        messenger.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode189), new ItemListScreen(null, 1998));
        assertSame(controller.getItem(2), controller.currentAccount);
        // a source that is no screen and no registered display: no screen id, not routed
        messenger.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode189), "not a screen");
        assertSame(controller.getItem(2), controller.currentAccount);

        // while a box is open, a command answers the box (handleBoxAnswer by the box's code)
        controller.showStoragePrompt();
        messenger.handleCommand(ResourceCache.getEntry(AppConstants.protocolCode189), screen());
        assertSame(controller.getItem(2), controller.currentAccount);
        assertFalse(MessageBox.isActive());
        assertFalse(controller.useFileStorage);
        controller.showStoragePrompt();
        messenger.handleCommand(ResourceCache.getEntry(AppConstants2.CODE_13), MessageBox.getInstance());
        assertFalse(MessageBox.isActive());
        assertTrue(controller.useFileStorage);
    }
}
