package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.ItemCanvas;
import unnamed.TimedAlert;

/** Signing in: a wrong password shows the error; the right one goes through the progress steps to the contact list; then sign out. */
public class ImSignInTest
{
    @Test
    public void wrongPasswordThenSignInAndOut() throws Exception
    {
        Gateway gateway = ImDriver.gateway();
        try
        {
            new CompactUser(gateway.url()).login("alice", "alice123").post("LM CL=wv:alice/contacts AN=((Bob,wv:bob))");
            CompactUser bob = new CompactUser(gateway.url()).login("bob", "bob123");
            Emulator.start(IM.class.getName());
            ImDriver.key(ImDriver.FIRE);
            Form login = (Form) ImDriver.await(Form.class, null);
            ImDriver.fill(login, "alice", "wrong");
            Emulator.command(ImDriver.text(1029));
            TimedAlert error = (TimedAlert) ImDriver.await(TimedAlert.class, null);
            assertEquals(ImDriver.text(1013) + "\n", ImDriver.lines(error));
            ImDriver.key(ImDriver.FIRE);

            ImDriver.fill((Form) ImDriver.await(Form.class, null), "alice", "alice123");
            Emulator.command(ImDriver.text(1029));
            ImDriver.await(ItemCanvas.class, null);
            ImDriver.await(unnamed.CollapsibleList.class, null);
            assertTrue(bob.post("GP UI=wv:alice PS=(OS)").indexOf("(OS,T)") > 0);

            ImDriver.menu(1030);
            ImDriver.await(TimedAlert.class, null);
            ImDriver.key(ImDriver.FIRE);
            TimedAlert done = (TimedAlert) ImDriver.await(TimedAlert.class, null);
            assertEquals(ImDriver.text(1007) + "\n", ImDriver.lines(done));
            ImDriver.key(ImDriver.FIRE);
            ImDriver.await(Form.class, null);
            assertTrue(bob.post("GP UI=wv:alice PS=(OS)").indexOf("(OS,F)") > 0);
        }
        finally
        {
            gateway.stop();
        }
    }
}
