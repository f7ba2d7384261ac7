/*
 * Standalone MIDlet for inspecting record stores. startApp builds a list of store names titled
 * with a size summary, and selecting a store opens a form of its records. Delete removes the
 * selected store and refreshes the title. Bin/Txt flips between hex and raw-text display and
 * redraws the same store, and Back returns to the list. selectedIndex is shared so that showing,
 * deleting and returning all refer to the same row.
 */
package com.oz.mobile.imtest.util;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record Management System utility. Can be used to view and delete all RMS
 * stores.
 */
public class ViewRms extends MIDlet implements CommandListener
{
   private Command binToggleCommand = new Command("Bin/Txt", Command.ITEM, 1);

   private Command deleteCommand = new Command("Delete", Command.ITEM, 2);

   private Command backCommand = new Command("Back", Command.BACK, 3);

   /**
    * Read by showRecords each time it builds a form; flipped by Bin/Txt.
    */
   private boolean binaryMode = false;

   private List storeList;

   /**
    * Saved whenever a store is shown or deleted, so Back can reselect the same row.
    */
   private int selectedIndex;

   public void startApp() throws MIDletStateChangeException
   {
      // The list is built only on the first startApp, so resuming after a pause keeps the existing
      // list.
      if (storeList == null)
      {
         storeList = new List(getStoreSummary(), List.IMPLICIT);

         storeList.setCommandListener(this);
         storeList.addCommand(deleteCommand);

         Display.getDisplay(this).setCurrent(storeList);

         // listRecordStores returns null when the suite has no stores, which leaves the list
         // empty.
         String[] stores = RecordStore.listRecordStores();

         if (stores != null)
         {
            for (int i = 0; i < stores.length; i++)
            {
               storeList.append(stores[i], null);
            }
         }
      }
   }

   public void pauseApp()
   {
   }

   public void destroyApp(boolean unconditional) throws MIDletStateChangeException
   {
   }

   public void commandAction(Command c, Displayable d)
   {
      // In an IMPLICIT list, choosing an item arrives as List.SELECT_COMMAND.
      if (c == List.SELECT_COMMAND)
      {
         showRecords();
      }

      else if (c == deleteCommand)
      {
         deleteSelectedStore();

         storeList.setTitle(getStoreSummary());
      }

      else if (c == binToggleCommand)
      {
         binaryMode = !binaryMode;

         showRecords();
      }

      else
      {
         // The only other command is Back from the record form, which returns to the list at the
         // saved row.
         storeList.setSelectedIndex(selectedIndex, true);

         Display.getDisplay(this).setCurrent(storeList);
      }
   }

   private void showRecords()
   {
      // Re-read on every call, so Bin/Txt pressed on the record form uses the list's selection,
      // which is still current.
      selectedIndex = storeList.getSelectedIndex();

      String name = storeList.getString(selectedIndex);

      try
      {
         Form f = new Form(storeList.getString(selectedIndex));

         f.addCommand(backCommand);
         f.addCommand(binToggleCommand);
         f.setCommandListener(this);

         // With create false the store must already exist; otherwise the RecordStoreException
         // handler ends the MIDlet.
         RecordStore store = RecordStore.openRecordStore(name, false);

         RecordEnumeration records = store.enumerateRecords(null, null, false);

         int count = 0;
         int size = 0;

         while (records.hasNextElement())
         {
            int id = records.nextRecordId();

            // Text mode converts the raw bytes with the platform's default character encoding.
            String recordText = (binaryMode)
                  ? toHex(store.getRecord(id))
                  : new String(store.getRecord(id));

            appendField(f, Integer.toString(id), recordText + " ("
                  + store.getRecordSize(id) + "");

            count++;
            // Sums the record payload sizes. The Alloc line below instead shows the store's total
            // size from getSize and its free space from getSizeAvailable.
            size += store.getRecordSize(id);
         }

         f.append("\n\n");

         appendField(f, "Records", Integer.toString(count) + " (" + Integer.toString(size)
               + "");

         appendField(f, "Alloc", Integer.toString(store.getSize()) + " / "
               + Integer.toString(store.getSizeAvailable()));

         store.closeRecordStore();

         Display.getDisplay(this).setCurrent(f);
      }

      catch (RecordStoreException ex)
      {
         notifyDestroyed();
      }
   }

   private void deleteSelectedStore()
   {
      selectedIndex = storeList.getSelectedIndex();

      // -1 means no row is selected, for example when the list is empty, so nothing is deleted.
      if (selectedIndex == -1)
      {
         return;
      }

      String name = storeList.getString(selectedIndex);

      try
      {
         RecordStore.deleteRecordStore(name);

         // The list row is removed only after the store deletion succeeds.
         storeList.delete(selectedIndex);
      }

      catch (RecordStoreException ex)
      {
         notifyDestroyed();
      }
   }

   private static void appendField(Form f, String name, String value)
   {
      f.append(new StringItem(name + ": ", value));
   }

   public static String toHex(byte[] buf)
   {
      StringBuffer hex = new StringBuffer();

      for (int i = 0; i < buf.length; i++)
      {
         // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexByte gets 0 to 255
         // and returns the two lowercase digits ff.
         hex.append(toHexByte(buf[i] & 0xFF));
      }

      return hex.toString();
   }

   public static String toHexByte(int b)
   {
      String s = Integer.toString(b, 16);

      // Pads single digits, so 10 becomes 0a rather than a.
      if (b < 0x10)
      {
         s = "0" + s;
      }

      return s;
   }

   /**
    * Opens each listed store that passes the startsWith check, creating it if it is missing. It
    * adds up getSize and tracks the smallest getSizeAvailable, and a store that throws is skipped.
    */
   public static String getStoreSummary()
   {
      String[] stores;
      int size = 0;
      // Starts high so the first store's free space replaces it; if no store opens, it stays
      // 999999.
      int shortestRecordStore = 999999;
      boolean dummy = false;
      int storeSize, available;
      // With no stores, a placeholder name is opened below with create set to true, and dummy
      // marks it for deletion afterwards.
      if ((stores = RecordStore.listRecordStores()) == null)
      {
         stores = new String[] { "" };
         dummy = true;
      }
      for (int idx = 0; stores.length > idx; ++idx)
      {
         if (stores[idx].startsWith(""))
         {
            try
            {
               RecordStore rs = RecordStore.openRecordStore(stores[idx], true);
               // Gets size and available.
               storeSize = rs.getSize();
               size += storeSize;
               available = rs.getSizeAvailable();
               // Tests for shortest left.
               if (available < shortestRecordStore) shortestRecordStore = available;
               // Closes the record store.
               rs.closeRecordStore();
            }
            catch (Exception ex)
            {
               // EMPTY
            }
         }
      }
      if (dummy)
      {
         try
         {
            RecordStore.deleteRecordStore("");
         }
         catch (javax.microedition.rms.RecordStoreException e)
         {
            // EMPTY
         }
      }
      // The summary joins the total size and the smallest free space.
      return "" + size + "" + shortestRecordStore;
   }
}
