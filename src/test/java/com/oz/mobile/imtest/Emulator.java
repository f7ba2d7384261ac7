package com.oz.mobile.imtest;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs a MIDlet of the suite on MicroEmulator's headless device, with the shipped JAD and memory RMS. */
public final class Emulator
{
    private Emulator()
    {
    }

    public static MIDlet start(String midletClass)
    {
        return start(midletClass, "memory");
    }

    /** Starts the MIDlet; with "file" RMS, the suite's stores outlive it, under the test JVM's user.home. */
    public static MIDlet start(String midletClass, String rms)
    {
        Displayable before = MIDletBridge.getMIDletAccess() == null ? null : current();
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system",
                "--propertiesjad", "src/main/jad/suite.jad", midletClass });
        long end = System.currentTimeMillis() + 30000;
        while ((current() == null || current() == before) && System.currentTimeMillis() < end)
        {
            Thread.yield();
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current()
    {
        return display().getCurrent();
    }

    /** Waits up to thirty seconds for a screen of this type to be the current one, and returns it. */
    public static Displayable await(Class type) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while (!type.isInstance(current()) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        if (!type.isInstance(current()))
        {
            throw new AssertionError("no " + type.getName() + " shown but " + current());
        }
        return current();
    }

    /** The commands the current screen shows on its soft keys and menu. */
    public static Vector commands() throws Exception
    {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        return (Vector) commands.invoke(current());
    }

    /** Fires the command with this label on the current screen, as its soft key would. */
    public static void command(String label) throws Exception
    {
        Displayable d = current();
        Vector all = commands();
        for (int i = 0; i < all.size(); i++)
        {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label))
            {
                display().commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    /** The text of every item of a form, one after the other. */
    public static String text(Form form)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++)
        {
            Item item = form.get(i);
            if (item.getLabel() != null)
            {
                text.append(item.getLabel());
            }
            if (item instanceof StringItem)
            {
                text.append(((StringItem) item).getText());
            }
        }
        return text.toString();
    }

    /** Waits up to the given time for the form's text to hold the mark. */
    public static String waitForText(Form form, String mark, long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        while (text(form).indexOf(mark) < 0 && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
        return text(form);
    }
}
