package com.oz.mid.appl.wvim;

import java.util.Map;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import com.oz.mobile.imtest.Emulator;

import gateway.Gateway;
import unnamed.ChoiceList;
import unnamed.StringTable;

/** Drives the IM MIDlet as its user would: keys, soft-key menus and forms; the gateway is this machine's. */
final class ImDriver
{
    static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2;

    private ImDriver()
    {
    }

    /** The stand-in gateway on the port the shipped JAD names, with four users. */
    static Gateway gateway() throws Exception
    {
        return Gateway.start(18080, 18081, Map.of("alice", "alice123", "bob", "bob123", "carol", "carol123", "dave", "dave123"));
    }

    static String text(int id)
    {
        return StringTable.getString(id);
    }

    static void key(int code) throws Exception
    {
        // the canvases pick their soft-key commands when they paint
        Thread.sleep(200);
        Emulator.display().keyPressed(code);
        Emulator.display().keyReleased(code);
        Thread.sleep(50);
    }

    /** Opens the screen's soft-key menu and picks the row showing this text. */
    static void menu(int textId) throws Exception
    {
        Displayable before = Emulator.current();
        key(LEFT_SOFT);
        await(ChoiceList.class, before);
        open(text(textId));
    }

    /** Waits for a screen of this type other than the given one. */
    static Displayable await(Class type, Displayable not) throws Exception
    {
        return await(type, not, 30000);
    }

    static Displayable await(Class type, Displayable not, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while ((!type.isInstance(Emulator.current()) || Emulator.current() == not) && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
        }
        if (!type.isInstance(Emulator.current()) || Emulator.current() == not)
        {
            throw new AssertionError("no new " + type.getName() + " shown but " + Emulator.current());
        }
        return Emulator.current();
    }

    /** Moves the list's cursor down to the first row showing this label, then presses FIRE. */
    static void open(String label) throws Exception
    {
        select(label);
        key(FIRE);
    }

    /** Moves the list's cursor down to the first row showing this label. */
    static void select(String label) throws Exception
    {
        ChoiceList list = (ChoiceList) Emulator.current();
        for (int moves = 0; moves <= list.itemCount && !label.equals(selected(list)); moves++)
        {
            key(DOWN);
        }
        if (!label.equals(selected(list)))
        {
            throw new AssertionError("no row " + label);
        }
    }

    private static String selected(ChoiceList list)
    {
        return list.getSelectedIndex() < 0 ? null : list.getLabel(list.getSelectedIndex());
    }

    /** The rows the list shows. */
    static String rows(ChoiceList list)
    {
        StringBuffer rows = new StringBuffer();
        for (int i = 0; i < list.itemCount; i++)
        {
            rows.append(list.getLabel(i)).append('\n');
        }
        return rows.toString();
    }

    /** Waits up to thirty seconds for the current list to show this row. */
    static void awaitRow(String label) throws Exception
    {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end)
        {
            if (Emulator.current() instanceof ChoiceList && rows((ChoiceList) Emulator.current()).indexOf(label + "\n") >= 0)
            {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row " + label + " in " + Emulator.current());
    }

    /** The text lines a canvas of items (an alert, the About screen) shows. */
    static String lines(unnamed.ItemCanvas canvas) throws Exception
    {
        java.lang.reflect.Field field = unnamed.ItemCanvas.class.getDeclaredField("items");
        field.setAccessible(true);
        StringBuffer text = new StringBuffer();
        for (Object item : (Object[]) field.get(canvas))
        {
            if (item instanceof String[])
            {
                text.append(String.join(" ", (String[]) item)).append('\n');
            }
        }
        return text.toString();
    }

    /** Types into the form's text fields, in their order. */
    static void fill(Form form, String... values)
    {
        int next = 0;
        for (int i = 0; i < form.size() && next < values.length; i++)
        {
            Item item = form.get(i);
            if (item instanceof TextField)
            {
                ((TextField) item).setString(values[next++]);
            }
        }
    }

    /** From the network picker: picks the network, signs in and waits for the contact list. */
    static Displayable signIn(String user, String password) throws Exception
    {
        key(FIRE);
        Form login = (Form) await(Form.class, null);
        fill(login, user, password);
        Emulator.command(text(1029));
        return await(unnamed.CollapsibleList.class, null);
    }
}
