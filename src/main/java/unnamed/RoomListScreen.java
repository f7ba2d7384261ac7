/*
 * Shows the rooms kept in roomStore whose keys start with the current network key and lets the
 * user open, rename or delete one. build reads the store and fills the menu, addCommand records
 * the focused room name in selectedName and starts a dialog or dispatches a request, and onEvent
 * applies the dialog result to the store, so selectedName must be set by addCommand before onEvent
 * runs. Any other command dispatches the request passed to the constructor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import com.oz.mobile.libraries.application.AppContext;

/**
 * Menu listing the rooms stored for the current network key.
 */
public final class RoomListScreen
    extends ScreenBase
{
    private MenuScreen list;
    /**
     * True while the list shows the no-entries label; it makes getCommands return null and turns
     * open into a plain refresh.
     */
    private boolean empty = false;
    private boolean loading = false;

    private Command openCommand;
    private Command deleteCommand;
    private Command renameCommand;

    private String selectedName;

    /** backing store for local room names */
    public static PersistentStringList roomStore;

    private Object[] returnState;
    
    public RoomListScreen(Object[] args)
    {
        super(ImMidlet.instance, null);
        // Dialog results and refresh requests for this screen come back to this object.
        callback = this;

        // action run when the menu is left
        returnState = (Object[])args[1];
    }

    @Override
    public final void addCommand(Command c, FormItem f, MenuScreen screen)
    {
        // get focused item, if any
        FormItem focused = list.getFocusedItem();
        // With no focused item or an empty list, selectedName is null.
        if (focused == null || empty)
        {
            selectedName = null;
        } else
        {
            selectedName = ((ItemFactory)focused).getText();
        }

        // ask for confirmation before the room is removed
        if (c == renameCommand)
        {
            String[] vars = new String[1];
            vars[0] = selectedName;

            // This screen is passed as the dialog's callback, so the answer arrives in onEvent.
            PromptScreen dialog = new PromptScreen(host, this);
            dialog.showConfirm(null, Strings.formatString(1068, vars), false, null, 1, false);

            dialog.refresh();

            return;
        }

        if (c == openCommand || c == List.SELECT_COMMAND)
        {
            if (empty)
            {
              // There is nothing to open, so the menu is just shown again.
              callback.refresh();
            } else
            {
              // build key from network key and room name
              String key = new StringBuffer(NetworkConfig.getStringSetting((short) 106)).append("_").append(selectedName).toString();

              // The key joins network key and room name with '_', matching how build splits keys:
              // network "net" and room "lobby" give "net_lobby".
              AppContext.engine.dispatch(AppContext.packFormRequest(key, selectedName, true, false, false, AppContext.packScreenRequest(this)));
            }

            return;
        }

        // ask for a new name of the room
        if (c == deleteCommand)
        {
            selectedName = ((ItemFactory)list.getFocusedItem()).getText();

            PromptScreen dialogScreen = new PromptScreen(host, this);
            dialogScreen.showTextEntryWithTitle(Strings.getString(1066), "", selectedName, Strings.getString(44), 0, 30, false, null, 0, false, true, Strings.getString(40));
            dialogScreen.refresh();

            return;
        }
        
        // leave the menu
        AppContext.engine.dispatch(returnState);
    }

    /**
     * Builds the list of rooms for the current network key.
     */
    protected final void build()
    {
        // form and list are the same MenuScreen; its first row is a fixed plain item from string
        // 1073, ahead of any rooms.
        form =
            (list = new MenuScreen(this));

        list.addItem(ItemFactory.createPlain(list, Strings.getString(1073)));
        list.setBackCommand(MenuScreen.returnCommand);

        int length = 0;
        // Names of every network are returned; this first pass only counts those whose part before
        // the first '_' equals the current network key.
        String[] items = roomStore.getNames();
        {
            if (items.length > 0)
            {
                // keys are "<network key>_<room name>"
                String networkKey = NetworkConfig.getStringSetting((short) 106);
                String key = null;

                int delim;

                for (int i = 0; i < items.length; i++)
                {
                    // Keys without '_' are skipped, and only the first '_' splits, so "net_room_a"
                    // yields network "net" and room "room_a".
                    if ((delim = items[i].indexOf("_")) > -1)
                    {
                        key = items[i].substring(0, delim);
                        if (key.equals(networkKey))
                        {
                            length++;
                        }
                    }
                }
            }
        }

        if (length == 0)
        {
            list.setCenterRows(true);
            empty = true;

            // add "no entries" label
            list.addItem(ItemFactory.createLabel(list, Strings.getString(53), false, false));
        }
        else
        {
            // build array containing only room names
            String[] names;
            {
                int i = 0,valid = 0,delim;

                Vector<String> matches = new Vector<String>(items.length);

                String networkKey = NetworkConfig.getStringSetting((short) 106);
                String key = null;
                for (i = 0; i < items.length; i++)
                {
                    if ((delim = items[i].indexOf("_")) > -1)
                    {
                        key = items[i].substring(0, delim);
                        if (key.equals(networkKey))
                        {
                            // extract room name for display
                            matches.addElement(items[i].substring(delim + 1));
                        }
                    }
                }

                names = new String[matches.size()];
                for (i = 0; i < names.length; i++)
                {
                    names[i] = (String)matches.elementAt(i);
                }
            }
            // sortIndices returns positions into names, so names stays unsorted and rows are added
            // in the returned order.
            int[] posRoom = ChatTextUtil.sortIndices(names, false);
            list.setCenterRows(false);
            for (int i = 0; posRoom.length > i; i++)
            {
                list.addItem(ItemFactory.createSimple(list, names[posRoom[i]]));
            }

            // Commands are created on the first non-empty build only and reused by later builds.
            if (openCommand == null)
            {
                openCommand = list.createCommand(45);
                deleteCommand = list.createCommand(49);
                renameCommand = list.createCommand(1071);
            }
        }
    }

    /**
     * Handles the results of the rename (index 0) and
     * delete (index 1) dialogs.
     */
    public final void onEvent(String text, int type, int index, boolean action)
    {
        // Rebuilds the selected room's key the same way addCommand does; this is the key renamed
        // or removed below.
        String key = new StringBuffer(NetworkConfig.getStringSetting((short) 106)).append("_").append(selectedName).toString();

        // rename result
        if(index==0)
        {
            // A cancelled or null entry falls through to the refresh at the end.
            if(action && text != null)
            {
                String newKey = new StringBuffer(NetworkConfig.getStringSetting((short) 106)).append("_").append(text).toString();

                // key already in store?
                if (roomStore.containsKey(newKey))
                {
                    // An already existing target key leaves the store unchanged and only shows an
                    // error alert.
                    PromptScreen.showTimedAlert(null, Strings.getString(1072), AlertType.ERROR, -2, this);
                    return;
                }
                
                roomStore.renameKey(key, newKey);

                PromptScreen.showMessage(Strings.getString(1067), AlertType.CONFIRMATION, this);
                
                return;
            }
        } else if (index == 1)
        {
            if (action)
            {
                String[] vars = new String[1];
                vars[0] = selectedName;

                roomStore.removeKey(key);

                PromptScreen.showMessage(Strings.formatString(1069, vars), AlertType.CONFIRMATION, this);

                // determine if the store is empty
                String[] names = roomStore.getNames();
                // getNames covers every network, so empty is set only when no room of any network
                // remains.
                if (names.length == 0)
                {
                    empty = true;
                }

                return;
            }
        }

        // show same menu
        refresh();
    }

    public final Command[] getCommands(FormItem item, MenuScreen screen)
    {
        if (empty)
        {
            // no commands for an empty list
            return null;
        }

        return new Command[] { openCommand, deleteCommand, renameCommand };
    }

    public final boolean isEnabled()
    {
        return false;
    }
}
