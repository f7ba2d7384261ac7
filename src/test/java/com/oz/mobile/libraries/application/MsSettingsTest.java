package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import gateway.Gateway;
import unnamed.AppConstants;
import unnamed.ChatController;

/**
 * The settings form (list options 143): a check box per switch (sound, vibrate, alerts,
 * emoticons as pictures, compact list) and the language; FIRE ticks, home (RIGHT_SOFT) leaves it
 * keeping the values, which are stored and read on the next start.
 */
public class MsSettingsTest
{
    @Test
    public void settingsAreKeptAndReadOnTheNextStart() throws Exception
    {
        Gateway gateway = McDriver.gateway();
        try
        {
            startIn("ms-settings");
            ChatController c = awaitHome();
            signIn("alice", "alice123");
            key(LEFT_SOFT);
            // 143's label is the network map's text the menu gives it as it opens
            pick(label(AppConstants.protocolCode143));
            await("the settings form", () -> screen().getScreenId() == 1055);
            // sound off, compact on, the language list opened and its second entry taken
            keys(FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, RIGHT_SOFT);
            await("the list", () -> screen().getScreenId() == 1022);
            assertFalse(ChatController.soundEnabled);
            assertTrue(c.compactMode);
            assertEquals("es", ChatController.language);

            String next = nextStart("ms-settings");
            assertTrue(next, next.contains(" prefs=0111100 ") && next.contains(" language=es "));
        }
        finally
        {
            gateway.stop();
        }
    }
}
