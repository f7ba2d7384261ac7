package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.CollapsibleList;
import unnamed.RecordKeyValueStore;
import unnamed.TimedAlert;

/** The server settings screen stores the gateway URL, and sign-in uses it; the options checkbox adds Refresh. */
public class ImSettingsTest
{
    @Test
    public void serverUrlAndOptionsAreStoredAndUsed() throws Exception
    {
        Gateway other = Gateway.start(18090, 0, Map.of("alice", "alice123", "bob", "bob123"));
        try
        {
            Emulator.start(IM.class.getName());
            ImDriver.key(ImDriver.FIRE);
            Form login = (Form) ImDriver.await(Form.class, null);
            Emulator.command(ImDriver.text(20));
            Form settings = (Form) ImDriver.await(Form.class, login);
            ImDriver.fill(settings, "http://localhost:18090/imps");
            Emulator.command(ImDriver.text(62));
            ImDriver.await(TimedAlert.class, null);
            ImDriver.key(ImDriver.FIRE);

            ImDriver.fill((Form) ImDriver.await(Form.class, settings), "alice", "alice123");
            Emulator.command(ImDriver.text(1029));
            ImDriver.await(CollapsibleList.class, null);
            assertEquals("http://localhost:18090/imps", new RecordKeyValueStore("CFG", -1, -1, false).getValues("NS-0")[3]);

            ImDriver.menu(100);
            Form options = (Form) ImDriver.await(Form.class, null);
            ChoiceGroup box = (ChoiceGroup) options.get(1);
            assertTrue(box.isSelected(0));
            box.setSelectedIndex(0, false);
            Emulator.command(ImDriver.text(62));
            ImDriver.await(CollapsibleList.class, null);
            ImDriver.menu(39);
            TimedAlert refreshed = (TimedAlert) ImDriver.await(TimedAlert.class, null);
            assertEquals(ImDriver.text(1005) + "\n", ImDriver.lines(refreshed));
        }
        finally
        {
            other.stop();
        }
    }
}
