package com.oz.mobile.libraries.application;

import static com.oz.mobile.libraries.application.MsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.ChatController;

/**
 * Dual SIM (the MultiSIMUtils stand-in is there): the SIM's IMSI is read on the start thread; a
 * login saved with one SIM keeps its password only for that SIM (the next start with another
 * IMSI has the user without it, the one after with the first IMSI has it again); JAD
 * byPassCDS=true starts single-SIM.
 */
public class MsDualSimTest
{
    @Test
    public void eachSimKeepsItsLogins() throws Exception
    {
        startIn("ms-dualsim");
        awaitHome();
        assertTrue(Messenger.isMultiSim);
        assertEquals("001010000000001", ChatController.sImsi);
        fillSignIn("alice", "alice123");
        key(LEFT_SOFT);

        String imsi = System.getProperty("com.nokia.mid.imsi");
        System.setProperty("com.nokia.mid.imsi", "001010000000002");
        String other = nextStart("ms-dualsim");
        System.setProperty("com.nokia.mid.imsi", imsi);
        assertTrue(other, other.contains(" imsi=001010000000002 ") && other.endsWith(" aim=alice/"));
        String first = nextStart("ms-dualsim");
        assertTrue(first, first.contains(" imsi=001010000000001 ") && first.endsWith(" aim=alice/alice123"));
        assertTrue(nextStart("ms-dualsim", "byPassCDS: true").contains(" multiSim=false "));
    }
}
