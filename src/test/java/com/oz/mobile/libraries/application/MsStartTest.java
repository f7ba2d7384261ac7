package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.MessageBox;

/**
 * The start: the splash, then the home screen (a tile per network of config.dat over the contact
 * list) with the storage prompt (the private folder has room); the answer is stored and the
 * next start asks no more; a start with another MIDlet-Version in the JAD clears the stored
 * settings, so the prompt comes again, and the start after it finds that version stored.
 */
public class MsStartTest
{
    @Test
    public void splashStoragePromptAndVersionCheck() throws Exception
    {
        System.setProperty("fileconn.dir.private", "file:///c/");
        startIn("ms-start");
        assertTrue("splash", MessageBox.isActive() && MessageBox.getInstance().getResultCode() == 200);
        awaitHome();
        assertEquals(">aim icq msn yah ovi", tiles());
        assertEquals("[742]", awaitBox());
        key(FIRE);
        assertEquals(null, box());

        String next = nextStart("ms-start");
        assertTrue(next, next.startsWith("box=null ") && next.contains(" prefs=1111011 ") && next.contains(" versionChanged=false "));
        next = nextStart("ms-start", "MIDlet-Version: 1.0.1");
        assertTrue(next, next.startsWith("box=[742] ") && next.contains(" versionChanged=true "));
        next = nextStart("ms-start", "MIDlet-Version: 1.0.1");
        assertTrue(next, next.contains(" versionChanged=false "));
    }
}
