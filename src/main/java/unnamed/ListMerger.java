package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

import com.oz.mobile.libraries.application.AppContext;

/**
 * Screen for adding or editing an entry of the custom status list.
 */
public final class ListMerger extends ScreenBase {

    private String[] fields = null;
    
    private final MenuScreen menu;
    private final ItemFactory titleLabel;
    private final ItemFactory textField;
    private final ItemFactory checkField;
    private boolean isEditing;
    private int statusIndex;

    /** Creates a new ListMerger. */
   public ListMerger(ImMidlet host, ScreenCallback callback, boolean isEditing) {
        // When isEditing is false, the entry at pendingIndex is loaded into the fields and
        // replaced when OK is pressed.
        super(host, callback);

        int halfHeight = ChatTextUtil.getMonoFont().getHeight() / 2;
        
        menu = new MenuScreen(this);
        menu.clearBackgroundImage();
        menu.setCenterRows(false);
        menu.setWrapAround(true);
        
        // Title label
        titleLabel = ItemFactory.createTitledLabel(
            menu, Strings.getString(111), false, false, 
            0, false, false);

        // Text input
        textField = ItemFactory.createTextField(menu, "", "", 0, 48);

        // Checkbox
        int[] checkValues = {4, 3, 9005};
        checkField = ItemFactory.createChoiceGroup(
            menu, null, 2, 
            new String[] {Strings.getString(112)},
            checkValues);

        // The checkbox starts cleared and is set only when the stored flag equals "1".
        checkField.setSelected(0, false);

        this.isEditing = isEditing;

        // Load the existing entry
        if (!this.isEditing) {

            // pendingIndex is a display index, and subtracting viewMode gives the custom-status
            // index. With viewMode 3 and pendingIndex 5, the index is 2.
            statusIndex = pendingIndex - NetworkConfig.viewMode;
            fields = new String[2];
            fields = NetworkConfig.getCustomStatus(statusIndex);

            // Populate fields for editing
            textField.insertString(fields[0], 0);
            // Assumes getCustomStatus returned at least two non-null fields.
            if (fields[1].equals(String.valueOf(1))) {
                checkField.setSelected(0, true);  // Check the checkbox if flag is set
            }
        }

        // Add items to menu
        menu.addItem(titleLabel);
        menu.addItem(textField);
        menu.addItem(ItemFactory.createCounter(halfHeight));
        menu.addItem(checkField);

        menu.addCommand(MenuScreen.okCommand);
        menu.addCommand(MenuScreen.returnCommand);

        menu.setBackCommand(MenuScreen.returnCommand);
    }

    /** Handle command. */
    public final void addCommand(Command cmd, FormItem cmdItem, MenuScreen menu) {
        // Back and Cancel only return to the callback. OK adds the entry, after first removing the
        // loaded one.
        if (cmd == MenuScreen.returnCommand) {
            callback.refresh();
        } else if (cmd == MenuScreen.okCommand) {
            String statusText = textField.getText();
            boolean flag = checkField.isSelected(0);

            if (!isEditing) {
                // The old entry is removed before the text is checked, so confirming empty text
                // leaves it deleted.
                NetworkConfig.removeCustomStatus(statusIndex);
                statusIndex = -1;
            }

            if (!ChatTextUtil.isEmpty(statusText)) {
                // Attempt to add the entry
                if (NetworkConfig.addCustomStatus(statusText, flag)) {
                    String confirmation = Strings.getString(115) + " \n " + statusText;

                    // confirmFirst is static, so this branch runs at most once per application
                    // run, not once per screen.
                    if (isEditing && confirmFirst) {

                        confirmFirst = false; // showed the dialog now
                        // Apply the new entry and refresh the chat screen.
                        int index = NetworkConfig.indexOfCustomStatus(statusText);
                        host.setPresence(index, null, true, 0, true);               
                        if (host.contactScreen != null) {
                            host.contactScreen.rebuildList();
                        }

                        // With the checkbox off, a confirmation prompt is shown and the method
                        // returns. With it on, a timed alert is shown instead.
                        if (!flag) {
                            // Confirmation prompt when the checkbox is off
                            PromptScreen.showMessageEx(confirmation, 
                                AlertType.CONFIRMATION, host.contactScreen, true);
                            return;
                        }

                        // Show a timed alert
                        PromptScreen.showMessage(confirmation, AlertType.CONFIRMATION, 
                            host.contactScreen);
                    } else {
                        if (host.contactScreen != null) {
                            ScreenCallback screen = host.contactScreen.openFromArgs(
                                AppContext.packScreenRequest(host.contactScreen));
                            screen.refresh();
                        }
                    }
                } else {
                    PromptScreen.showMessage(Strings.getString(114),
                        AlertType.ERROR, callback);
                }
            }
        }
    }
    
    protected final void build() {
        this.form = menu;
    }

    /** Shows the menu. */
    public final void refresh() {
        build();
        AppContext.engine.showScreen(form);
    }

    /** Not used by this screen. */
    public final void onEvent(String source, int state, int progress, boolean ok) {}

    /** Not used by this screen. */
    public final Command[] getCommands(FormItem command, MenuScreen parent) {
        return null;
    }
    
    public final boolean canClose() {
        return false;
    }
    /**
     * Inverse of indexOfValue. With viewMode 3, display index 4 gives 1.
     */
    public static int fromDisplayIndex(int index) {
        return index - NetworkConfig.viewMode;
    }

    /**
     * Get the display index for a custom status value.
     * @param s value
     */
    public static int indexOfValue(String s)
    {
        int index = NetworkConfig.indexOfCustomStatus(s);
        index = index + NetworkConfig.viewMode;
        return index;
    }

    /**
     * Merge two String Arrays, inserting the second one
     * at the custom status offset.
     * 
     * @param names1 array of Names/Ids
     * @param names2 array of custom status Ids
     */
    public static String[] mergeStrings(String[] names1, String[] names2) {
        // The second array is inserted at viewMode. Example: names1 {A,B,C,D}, names2 {x,y},
        // viewMode 2 gives {A,B,x,y,C,D}. Requires names1.length >= viewMode.
        String[] all = new String[names1.length + names2.length];
        
        for (int i = 0, index = NetworkConfig.viewMode; i < all.length; ++i) {
            if (i < NetworkConfig.viewMode) {
                all[i] = names1[i];
            } else if (i < NetworkConfig.viewMode + names2.length) {
                all[i] = names2[i - NetworkConfig.viewMode];
            } else {
                all[i] = names1[index++];
            }
        }
        return all;
    }

    /**
     * Merge two short Arrays, inserting values for the custom
     * statuses at the custom status offset.
     * 
     * @param values1 the array of short values
     * @param names the custom status array names
     */
    public static short[] mergeShorts(short[] values1, String[] names) {

        // Each custom entry takes values1[0] when its name parses to 0, else values1[1]. A
        // non-numeric name throws NumberFormatException. Needs values1.length >= 2 when names is
        // non-empty.
        short[] allValues = new short[values1.length + names.length];

        for (int i = 0, index = NetworkConfig.viewMode; i < allValues.length; ++i) {

            if (i < NetworkConfig.viewMode) {
                allValues[i] = values1[i];
            } else if (i < NetworkConfig.viewMode + names.length) {

                int status = Short.parseShort(names[i - NetworkConfig.viewMode]);
                if (status == 0) {
                    allValues[i] = values1[0];
                } else {
                    allValues[i] = values1[1];
                }
            } else {
                allValues[i] = values1[index++];
            }
        }
        return allValues;
    }

    /**
     * Is this index a custom status
     * @param value
     */
    public static boolean isInRange(int value) {
        // With viewMode 3 and two custom statuses, only 3 and 4 are in range. With none, nothing
        // is.
        if (NetworkConfig.countCustomStatuses() > 0) {

            int max = NetworkConfig.viewMode
                + NetworkConfig.countCustomStatuses() - 1;
        
            if (value >= NetworkConfig.viewMode && value <= max) {
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * 
     * Clamp the value to be safe in the custom 
     * status range
     * 
     * @param value status
     */
    public static int clampToRange(int value) {
        // Values below viewMode pass through, and values past the last custom status wrap to
        // viewMode. With viewMode 3 and two statuses, 6 gives 3, 4 gives 4 and 1 gives 1.
        if (NetworkConfig.countCustomStatuses() > 0) {

            int max = NetworkConfig.viewMode
                + NetworkConfig.countCustomStatuses() - 1;

            if (value < NetworkConfig.viewMode) {
                return value;
            } else if (value > max) {
                return NetworkConfig.viewMode;
            }
        }
        return value;
    }
    /**
     * Move pointer after a custom status
     * @param value absolute value
     */
    public static int shiftAfterRange(int value) {

        // Every value at or above viewMode is moved past the custom block. With viewMode 3 and two
        // statuses, 3 gives 5 and 4 gives 6.
        if (NetworkConfig.countCustomStatuses() > 0) {

            int max = NetworkConfig.viewMode
                + NetworkConfig.countCustomStatuses() - 1;

            if (value < NetworkConfig.viewMode) {
                return value;
            } else if (value >= (NetworkConfig.viewMode )) {

                return max + 1 + (value - NetworkConfig.viewMode);
            }
        }
        return value;
    }


    // Static fields
    public static int pendingIndex = -1;
    private static boolean confirmFirst = true;
}
