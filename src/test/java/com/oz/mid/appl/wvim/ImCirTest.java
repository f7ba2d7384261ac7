package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;
import com.oz.mobile.imtest.RefusingCir;

import gateway.Gateway;
import unnamed.CollapsibleList;
import unnamed.Config;

/**
 * Wake-ups over TCP (the server settings' channel choice): a CIR server that turns the HELO away is
 * tried again only after a pause. (A class of its own: the emulator starts once per test JVM.)
 */
public class ImCirTest
{
    @Test
    public void cirServerThatTurnsTheHeloAwayIsTriedAgainOnlyAfterAPause() throws Exception
    {
        Gateway gateway = ImDriver.gateway();
        // the CIR address the gateway names answers each HELO with an error
        RefusingCir refusing = new RefusingCir(gateway);
        try
        {
            Emulator.start(IM.class.getName());
            ImDriver.key(ImDriver.FIRE);
            Form login = (Form) ImDriver.await(Form.class, null);
            Config.setInt((short) 123, 2);
            Config.updateSessionFlag();
            ImDriver.fill(login, "alice", "alice123");
            Emulator.command(ImDriver.text(1029));
            ImDriver.await(CollapsibleList.class, null);
            for (int i = 0; i < 400 && refusing.tries() == 0; i++)
            {
                Thread.sleep(50);
            }
            Thread.sleep(10000);
            assertEquals(1, refusing.tries());
        }
        finally
        {
            refusing.close();
            gateway.stop();
        }
    }
}
