package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import unnamed.ChatController;

/**
 * The phone's services read at start through the local message protocol stand-ins: the product
 * info (model from productinfo.model) kept by the shared store, and the active profile: in the
 * silent one (profile.active) alerts neither ring (MessengerUtils.playNotification checks
 * audioEnabled) nor vibrate (profileVibrates).
 */
public class MsPhoneServicesTest
{
    @Test
    public void productInfoAndSilentProfile() throws Exception
    {
        System.setProperty("productinfo.model", "RM-840");
        System.setProperty("profile.active", "silent");
        ChatController c = start();
        await("the profile read", () -> !ChatController.audioEnabled);
        assertFalse(ChatController.profileVibrates);
        assertEquals("RM-840", Messenger.getSharedStore().getTitle());
    }
}
