package com.oz.mid.appl.wvim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.oz.mobile.imtest.Emulator;

import unnamed.ItemCanvas;
import unnamed.ServiceMenuCanvas;

/** The IM MIDlet starts on the network picker, whose options key shows About with the JAD's version. */
public class ImStartTest
{
    @Test
    public void pickerAboutAndNetwork() throws Exception
    {
        Emulator.start(IM.class.getName());
        ServiceMenuCanvas picker = (ServiceMenuCanvas) Emulator.current();
        ImDriver.key(ImDriver.LEFT_SOFT);
        ItemCanvas about = (ItemCanvas) ImDriver.await(ItemCanvas.class, null);
        assertTrue(ImDriver.lines(about), ImDriver.lines(about).indexOf("Version 1.0.0") >= 0);
        ImDriver.key(ImDriver.FIRE);
        assertEquals(picker, ImDriver.await(ServiceMenuCanvas.class, null));
        ImDriver.key(ImDriver.FIRE);
        ImDriver.await(Form.class, null);
    }
}
