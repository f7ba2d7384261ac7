package com.oz.mobile.imtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.oz.mobile.imtest.util.ViewRms;

/** The record-store viewer lists a store another MIDlet of the suite made, shows it, and deletes it. */
public class ViewRmsTest
{
    @Test
    public void listsShowsAndDeletesAStore() throws Exception
    {
        Emulator.start(ViewRms.class.getName(), "file");
        if (stores().contains("NOTES"))
        {
            RecordStore.deleteRecordStore("NOTES");
        }
        RecordStore store = RecordStore.openRecordStore("NOTES", true);
        store.addRecord("hello".getBytes(), 0, 5);
        store.closeRecordStore();
        Emulator.start(ViewRms.class.getName(), "file");

        List list = (List) Emulator.current();
        assertEquals("NOTES", list.getString(0));
        list.setSelectedIndex(0, true);
        Emulator.display().commandAction(List.SELECT_COMMAND, list);
        Form records = (Form) Emulator.await(Form.class);
        assertTrue(Emulator.text(records), Emulator.text(records).startsWith("1: hello (5"));
        Emulator.command("Back");
        Emulator.await(List.class);

        Emulator.command("Delete");
        assertEquals(0, list.size());
        assertFalse(stores().contains("NOTES"));
    }

    private static java.util.List stores()
    {
        String[] names = RecordStore.listRecordStores();
        return names == null ? Arrays.asList() : Arrays.asList(names);
    }
}
