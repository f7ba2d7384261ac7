/*
 * SettingsScreen is an account settings form. It loads a name, a value and two checkboxes from
 * NetworkConfig, and adds a choice group of name suffixes while isMsnSelected holds. Menu commands
 * arrive at addCommand, which usually calls saveSettings first to write the fields back and then
 * branches per command. The confirm branch dispatches a request through AppContext.engine with the
 * stored name and savedValue. removeCommands reacts to item changes such as a new suffix choice or
 * a checkbox coupling, and onEvent handles codes 321 and 322. savedValue is shared between
 * saveSettings and the dispatch branches, so it holds the typed value only after a save.
 */
package unnamed;

import com.oz.mobile.libraries.application.AppContext;
import javax.microedition.lcdui.Command;

/**
 * NetworkConfig 101 and 102 hold the saved name and value. 117 and 122 hold the two checkboxes, and
 * 122 is only stored as set while 117 is.
 */
public final class SettingsScreen extends ScreenBase {
    /**
     * buildForm replaces this form on every call, and build() publishes it to super.form.
     */
    private MenuScreen form;
    private ItemFactory nameField, valueField, listField, flagField, secondFlagField, commandField;
    private Command nextCommand, backCommand, confirmCommand, cancelCommand, helpCommand;
    /**
     * savedValue is copied from valueField by saveSettings and cleared after the confirm dispatch
     * or on next/quit.
     */
    private String savedValue;
    /**
     * pendingSave is set when checking the second box forced the first box on while isMsnSelected
     * holds. The close command consumes it to show message 55 once.
     */
    private boolean pendingSave;
    /**
     * Both commands are created only when the confirmation dialog is shown, and until then they
     * are null.
     */
    public Command openCommand, dismissCommand;

    public SettingsScreen(ImMidlet app, ScreenCallback handler) {
        super(app, handler);
        buildForm();
    }

    /**
     * Each call recreates the form and every field, so fields from an earlier build are dropped.
     */
    private void buildForm() {
        this.form = new MenuScreen(this);
        this.form.setCenterRows(false);
        this.form.useAlternateBackground(true);
        this.form.clearBackgroundImage();

        confirmCommand = form.addCommand(form.createCommand(1029));
        backCommand = form.addCommand(form.createCommand(86));
        if (NetworkConfig.getIntSetting((short) 107) != 2)
            helpCommand = form.addCommand(form.createCommand(11));
        cancelCommand = form.addCommand(form.createCommand(1086));
        nextCommand = form.setBackCommand(MenuScreen.exitCommand);

        String initialName;
        // The name comes from setting 140 while isAimSelected holds, otherwise from 101.
        if (NetworkConfig.isAimSelected())
            initialName = NetworkConfig.getStringSetting((short) 140);
        else
            initialName = NetworkConfig.getStringSetting((short) 101);

        int nameConstraints = 1;
        if (NetworkConfig.isNoneSelected())
            nameConstraints |= 0x40000;

        String[] hints = null;
        int hintIndex = -1;

        // The suffixes come from string 66 split on semicolons, and setting 123 is the chosen
        // index. For an index below the last entry, the stored name is cut at the first occurrence
        // of that suffix. For example, "abcXY" with suffix "XY" shows as "abc".
        if (NetworkConfig.isMsnSelected()) {
            hints = ChatTextUtil.splitSemicolon(Strings.getString(66));
            hintIndex = NetworkConfig.getIntSetting((short) 123);

            if (hintIndex > -1 && hintIndex < hints.length - 1) {
                int pos = initialName.indexOf(hints[hintIndex]);
                if (pos != -1)
                    initialName = initialName.substring(0, pos);
            } else {
                // Only a negative index is reset to 0 and saved. An index at or past the last
                // entry is left unchanged.
                if (hintIndex < 0) {
                    hintIndex = 0;
                    NetworkConfig.setIntSetting((short) 123, 0);
                }
            }
        }

        String initialValue = "";
        // The value is prefilled from 102 only when 116 is clear and 117 is set.
        if (!NetworkConfig.getFlag((short) 116)) {
            if (NetworkConfig.getFlag((short) 117))
                initialValue = NetworkConfig.getStringSetting((short) 102);
        }

        int nameMaxSize = NetworkConfig.isMsnSelected() ? 64 : 50;

        this.nameField = ItemFactory.createTextFieldWithFont(form, Strings.getString(1022), initialName, nameConstraints, nameMaxSize, ChatTextUtil.getMonospaceFont());
        this.valueField = ItemFactory.createTextFieldWithFont(form, Strings.getString(1071), initialValue, 65536, 50, ChatTextUtil.getMonospaceFont());
        this.commandField = ItemFactory.createCommandItem(form, this, confirmCommand, 11, Strings.getString(1029), 1, true);

        form.addItem(nameField);
        if (NetworkConfig.isMsnSelected()) {
            // The last choice relabels the name field with string 73 instead of setting a hint.
            if (hintIndex > -1 && hintIndex < hints.length - 1)
                nameField.hint = hints[hintIndex];
            else if (hintIndex == hints.length - 1)
                nameField.label = Strings.getString(73);

            int[] imageList = new int[]{13, 14};
            listField = ItemFactory.createChoiceGroup(form, null, 1, hints, imageList);
            listField.setSelected(hintIndex, true);
            form.addItem(listField);
        }

        if (NetworkConfig.isNoneSelected())
            nameField.cycleInputMode(true);

        form.addItem(valueField);
        form.addItem(commandField);

        int[] imageList = new int[]{4, 3};

        // The checkboxes exist only while flag 116 is clear; otherwise they stay null, and every
        // later use checks the field or the same flag.
        if (!NetworkConfig.getFlag((short) 116)) {
            flagField = ItemFactory.createChoiceGroup(form, null, 2, new String[]{Strings.getString(36)}, imageList);
            if (NetworkConfig.getFlag((short) 117))
                flagField.setSelected(0, true);

            form.addItem(flagField);

            secondFlagField = ItemFactory.createChoiceGroup(form, null, 2, new String[]{Strings.getString(1002)}, imageList);
            if (NetworkConfig.getFlag((short) 122))
                secondFlagField.setSelected(0, true);

            form.addItem(secondFlagField);
        }

        // When the name is already filled, focus goes straight to the value field.
        if (this.nameField.getText().length() > 0)
            form.setFocusedItem(valueField);
        else
            form.setFocusedItem(nameField);
    }

    /**
     * Re-reads 117 and 122 on each build, because saveSettings may have changed them since the
     * boxes were made.
     */
    public final void build() {
        super.form = this.form;

        if (flagField != null)
            flagField.setSelected(0, NetworkConfig.getFlag((short) 117));

        if (secondFlagField != null)
            secondFlagField.setSelected(0, NetworkConfig.getFlag((short) 122));
    }

    public final void onEvent(String text, int keyCode, int stringCode, boolean up) {
        // With up set, code 322 stores 2 in setting 131 and runs the confirm path through
        // addCommand. Otherwise it returns to the caller's screen.
        if (stringCode == 322) {
            if (up) {
                NetworkConfig.setIntSetting((short) 131, 2);
                addCommand(confirmCommand, null, null);
            } else {
                callback.refresh();
            }
        }

        // keyCode carries the newly chosen suffix index. The refresh below runs whether or not the
        // index changed.
        if (stringCode == 321) {
            if (up) {
                // Changing the hint index clears the stored name and value before buildForm, so
                // the rebuilt fields start empty. The boxes are unchecked after the rebuild (which
                // re-reads 117) and before saveSettings, so false is what gets persisted.
                if (keyCode != NetworkConfig.getIntSetting((short) 123)) {
                    NetworkConfig.setIntSetting((short) 123, keyCode);
                    NetworkConfig.setStringSetting((short) 101, "");
                    nameField.setText("");
                    NetworkConfig.setStringSetting((short) 102, "");
                    valueField.setText("");

                    buildForm();

                    // The checkboxes are null when 116 is set, so they are touched only when it is
                    // clear.
                    if (!NetworkConfig.getFlag((short) 116)) {
                        flagField.setSelections(new boolean[]{false});
                        secondFlagField.setSelections(new boolean[]{false});
                    }

                    saveSettings();
                }
            }
            callback.refresh();
        }
    }

    public final void addCommand(Command command, FormItem item, MenuScreen menu) {
        ChatTextUtil.removeSpaces(nameField.getText());

        // A valid name clears 136, so saveSettings refills it with the current name.
        boolean isValid = NetworkConfig.isNameChanged(nameField.getText().trim());
        if (isValid)
            NetworkConfig.setStringSetting((short) 136, "");

        // While isMsnSelected holds, confirm with a non-empty name and value shows a confirmation
        // dialog when the name changed or 125 is 1. The return skips saveSettings. The dialog's
        // two commands come back here as openCommand or dismissCommand.
        if (NetworkConfig.isMsnSelected() && command == confirmCommand && !ChatTextUtil.isEmpty(nameField.getText().trim()) && !ChatTextUtil.isEmpty(valueField.getText().trim())) {
            if (isValid || NetworkConfig.getIntSetting((short) 125) == 1) {
                MenuScreen dialog = new MenuScreen(this);
                dialog.addItem(ItemFactory.createLabel(dialog, Strings.getString(70), false, false));

                ItemFactory[] items = ItemFactory.createWrapped(dialog, Strings.getString(1079), ChatTextUtil.getMonospaceFont(), false, false, -1, false, false);
                if (items != null) {
                    for (int i = 0; i < items.length; i++)
                        dialog.addItem(items[i]);
                }

                this.openCommand = dialog.addCommand(dialog.createCommand(71));
                this.dismissCommand = dialog.setBackCommand(dialog.createBackCommand(72));
                DisplayManager.show(dialog);
                return;
            }
        }

        // For next or quit, a changed name with spaces removed sets 125 to 1, so a later confirm
        // shows the dialog.
        if ((command == this.nextCommand || command == MenuScreen.quitCommand) && NetworkConfig.isNameChanged(ChatTextUtil.removeSpaces(nameField.getText())))
            NetworkConfig.setIntSetting((short) 125, 1);

        // Saving first means every branch below reads the current 101 and savedValue, not older
        // stored values.
        saveSettings();

        if (command == this.helpCommand) {
            ConfigForm helpForm = new ConfigForm(ImMidlet.instance, this);
            helpForm.refresh();
        } else if (command == this.backCommand) {
            RoomListScreen globals = new RoomListScreen(AppContext.packNestedRequest(AppContext.packScreenRequest(this)));
            globals.refresh();
        } else if (command == this.confirmCommand) {
            String finalName = NetworkConfig.getStringSetting((short) 101);

            // An empty name or value focuses the empty field and keeps the context menu open,
            // without dispatching.
            if (ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 101))) {
                MenuScreen.keepContextMenu = true;
                this.form.setFocusedItem(nameField);
                return;
            }

            if (ChatTextUtil.isEmpty(savedValue)) {
                MenuScreen.keepContextMenu = true;
                this.form.setFocusedItem(valueField);
                return;
            }

            // A name containing a space shows message 1066, but there is no return, so the
            // dispatch below still runs.
            if (finalName.indexOf(' ') != -1) {
                this.form.setFocusedItem(nameField);
                showMessage(Strings.getString(1066));
            }

            // Sends request 1 with the name, the value, setting 0 and flag 117, plus the packed
            // close and flag requests. savedValue is then cleared.
            Object[] previous = AppContext.packFlagRequest(true);
            String recordName = NetworkConfig.getStringSetting((short) 0);
            AppContext.engine.dispatch(AppContext.packRequest((short) 1, finalName, savedValue, recordName, NetworkConfig.getFlag((short) 117), AppContext.packCloseRequest(), previous, null));
            savedValue = "";
        } else if (command == MenuScreen.closeCommand) {
            if (pendingSave && NetworkConfig.isMsnSelected()) {
                this.pendingSave = false;
                showMessage(Strings.getString(55));
            } else {
                DisplayManager.show(callback.getDisplay());
            }
        } else if (command == this.nextCommand || command == MenuScreen.quitCommand) {
            // Leaving clears the value, sets screenState to 7 and lets the application redraw.
            this.savedValue = "";
            ImMidlet.screenState = 7;
            ImMidlet.instance.refresh();
        } else if (command == this.cancelCommand) {
            MenuScreen aboutForm = ImMidlet.buildVersionScreen(this, true, true);
            DisplayManager.show(aboutForm);
        } else if (command == this.openCommand) {
            // Same checks as confirm, and the value sent is savedValue as well.
            NetworkConfig.setIntSetting((short) 125, 2);
            if (ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 101)))
                this.form.setFocusedItem(nameField);
            else if (ChatTextUtil.isEmpty(savedValue)) {
                this.form.setFocusedItem(valueField);
            } else {
                if (NetworkConfig.getStringSetting((short) 101).indexOf(' ') != -1) {
                    this.form.setFocusedItem(nameField);
                    showMessage(Strings.getString(1066));
                }

                String networkName = NetworkConfig.getStringSetting((short) 0);
                Object[] back = AppContext.packCloseRequest();
                Object[] result = AppContext.packFlagRequest(true);
                AppContext.engine.dispatch(AppContext.packRequest((short) 1, NetworkConfig.getStringSetting((short) 101), savedValue, networkName, NetworkConfig.getFlag((short) 117), back, result, null));
            }
        } else if (command == this.dismissCommand) {
            // Setting 125 back to 1 means the next confirm shows the dialog again.
            NetworkConfig.setIntSetting((short) 125, 1);
            callback.refresh();
        }
    }

    /**
     * Called when a form item changes, and it always records activity first.
     */
    public final void removeCommands(FormItem item) {
        AppContext.touchActivity();

        if (NetworkConfig.isMsnSelected() && item == listField) {
            int selectedIndex = listField.getSelectedIndex();
            NetworkConfig.setIntSetting((short) 123, selectedIndex);

            // The last suffix choice relabels the field with string 73 and clears the hint. Other
            // choices restore label 1022 and show their suffix as the hint.
            if (selectedIndex == listField.getChoiceCount() - 1)
                nameField.label = Strings.getString(73);
            else
                nameField.label = Strings.getString(1022);

            String[] hintArray = ChatTextUtil.splitSemicolon(Strings.getString(66));
            if (selectedIndex > -1 && selectedIndex < hintArray.length - 1)
                nameField.hint = hintArray[selectedIndex];
            else if (selectedIndex == hintArray.length - 1)
                nameField.hint = null;
        }

        // The checkbox rules run only when both boxes exist, which means 116 was clear at build
        // time. Unchecking the first box clears the second. Checking the second while the first is
        // off turns the first on. Either box change is saved at once.
        if (flagField != null && secondFlagField != null) {
            if (NetworkConfig.isMsnSelected()) {
                if (item == flagField && flagField.isSelected(0))
                    showMessage(Strings.getString(55));

                if (item == secondFlagField && secondFlagField.isSelected(0))
                    showMessage(Strings.getString(56));
            }

            if (item == flagField && !flagField.isSelected(0) && secondFlagField.isSelected(0)) {
                secondFlagField.setSelected(0, false);
            } else if (item == secondFlagField && secondFlagField.isSelected(0) && !flagField.isSelected(0)) {
                flagField.setSelected(0, true);
                if (NetworkConfig.isMsnSelected())
                    pendingSave = true;
            }

            if (item == flagField || item == secondFlagField)
                saveSettings();

            return;
        }
    }

    private void saveSettings() {
        // Setting 140 gets the normalized name before spaces are removed, so it can keep spaces
        // that 101 loses.
        String trimmedName = NetworkConfig.normalizeUser(nameField.getText().trim());

        if (NetworkConfig.isAimSelected())
            NetworkConfig.setStringSetting((short) 140, trimmedName);

        trimmedName = ChatTextUtil.removeSpaces(trimmedName);

        if (NetworkConfig.isMsnSelected()) {
            int idx = NetworkConfig.getIntSetting((short) 123);
            String[] hints = ChatTextUtil.splitSemicolon(Strings.getString(66));

            // This reverses the cut in buildForm by appending the chosen suffix when the name is
            // non-empty and lacks it. For example, "abc" with "XY" becomes "abcXY", while "abcXY"
            // stays the same. The last choice appends nothing.
            if (idx > -1 && idx < hints.length - 1) {
                if (trimmedName.indexOf(hints[idx]) == -1 && trimmedName.length() != 0)
                    trimmedName = new StringBuffer().append(trimmedName).append(hints[idx]).toString();
            }
        }

        NetworkConfig.setStringSetting((short) 101, trimmedName);
        savedValue = valueField.getText();

        // The boxes are read only when 116 is clear, and 122 is stored as true only together with
        // 117.
        if (!NetworkConfig.getFlag((short) 116)) {
            boolean firstFlagSelected = flagField.isSelected(0);
            NetworkConfig.setBooleanSetting((short) 117, firstFlagSelected);
            NetworkConfig.setStringSetting((short) 102, savedValue);
            NetworkConfig.setBooleanSetting((short) 122, secondFlagField.isSelected(0) && firstFlagSelected);
        }

        // 136 is only set while empty, so it keeps the first name saved after each clear.
        if (ChatTextUtil.isEmpty(NetworkConfig.getStringSetting((short) 136)))
            NetworkConfig.setStringSetting((short) 136, trimmedName);

        // All settings above are persisted in one call at the end.
        NetworkConfig.saveSettings();
    }

    public final Command[] getCommands(FormItem item, MenuScreen screen) {
        // No item supplies its own commands.
        return null;
    }

    private void showMessage(String i) {
        // The message form's close command comes back through addCommand's closeCommand branch.
        MenuScreen msgForm = PromptScreen.createInfoForm("", i, MenuScreen.closeCommand, this);
        DisplayManager.show(msgForm);
    }
}
