package unnamed;

import javax.microedition.lcdui.Command;

/**
 * AppConfig 101 and 102 hold the saved name and value. 118 and 124 hold the two checkboxes, and
 * 124 is only stored as set while 118 is.
 */
public final class SettingsScreen extends BaseScreen {
    private MenuScreen form;
    private ItemFactory nameField, valueField, listField, flagField, secondFlagField, commandField;
    private Command nextCommand, backCommand, confirmCommand, cancelCommand, helpCommand;
    private String savedValue;
    private boolean pendingSave;
    public Command openCommand, dismissCommand;

    public SettingsScreen(App app, EventHandler handler) {
        super(app, handler);
        buildForm();
    }

    /**
     * Rebuilds every field from stored config; onEvent calls it again to replace the whole form.
     */
    private void buildForm() {
        this.form = new MenuScreen(this);
        this.form.setCenterItems(false);
        this.form.inverted = true;
        this.form.resetIcon();

        confirmCommand = form.addCommand(form.createOkCommandFromResource(1029));
        backCommand = form.addCommand(form.createOkCommandFromResource(86));
        if (AppConfig.getInt((short) 107) != 2)
            helpCommand = form.addCommand(form.createOkCommandFromResource(11));
        cancelCommand = form.addCommand(form.createOkCommandFromResource(1086));
        nextCommand = form.setDefaultCommand(MenuScreen.exitCommand);

        String initialName;
        if (AppConfig.isDefaultNetwork())
            initialName = AppConfig.getString((short) 140);
        else
            initialName = AppConfig.getString((short) 101);

        int nameConstraints = 1;
        if (AppConfig.isNetworkThree())
            nameConstraints |= 0x40000;

        String[] hints = null;
        int hintIndex = -1;

        if (AppConfig.isNetworkOne()) {
            hints = IconText.splitSemicolon(Messages.getString(66));
            hintIndex = AppConfig.getInt((short) 125);

            // The last hints entry means no suffix, so only lower indices are used. The stored
            // name's suffix is cut off for display, and saveSettings appends it again.
            if (hintIndex > -1 && hintIndex < hints.length - 1) {
                int pos = initialName.indexOf(hints[hintIndex]);
                if (pos != -1)
                    initialName = initialName.substring(0, pos);
            } else {
                // A negative stored index is reset to 0 and persisted.
                if (hintIndex < 0) {
                    hintIndex = 0;
                    AppConfig.setInt((short) 125, 0);
                }
            }
        }

        String initialValue = "";
        // The value is only preloaded while the checkboxes are enabled and the first is set.
        if (!AppConfig.getFlag((short) 117)) {
            if (AppConfig.getFlag((short) 118))
                initialValue = AppConfig.getString((short) 102);
        }

        int nameMaxSize = AppConfig.isNetworkOne() ? 64 : 50;

        this.nameField = ItemFactory.createTextField(form, Messages.getString(1022), initialName, nameConstraints, nameMaxSize, AppConfig.getMonospaceTextFont());
        this.valueField = ItemFactory.createTextField(form, Messages.getString(1071), initialValue, 65536, 50, AppConfig.getMonospaceTextFont());
        this.commandField = ItemFactory.createCommandField(form, this, confirmCommand, 6912, Messages.getString(1029), 1, true);

        form.addItem(nameField);
        if (AppConfig.isNetworkOne()) {
            if (hintIndex > -1 && hintIndex < hints.length - 1)
                nameField.presetText = hints[hintIndex];
            else if (hintIndex == hints.length - 1)
                nameField.hintText = Messages.getString(73);

            int[] imageList = new int[]{7424, 7680};
            listField = ItemFactory.createChoice(form, null, 1, hints, imageList);
            listField.setChecked(hintIndex, true);
            form.addItem(listField);
        }

        if (AppConfig.isNetworkThree())
            nameField.setEnabled(true);

        form.addItem(valueField);
        form.addItem(commandField);

        int[] imageList = new int[]{5120, 4864};

        // The checkboxes exist only while flag 117 is clear; otherwise they stay null, and every
        // later use checks the field or the same flag.
        if (!AppConfig.getFlag((short) 117)) {
            flagField = ItemFactory.createChoice(form, null, 2, new String[]{Messages.getString(36)}, imageList);
            if (AppConfig.getFlag((short) 118))
                flagField.setChecked(0, true);

            form.addItem(flagField);

            secondFlagField = ItemFactory.createChoice(form, null, 2, new String[]{Messages.getString(1002)}, imageList);
            if (AppConfig.getFlag((short) 124))
                secondFlagField.setChecked(0, true);

            form.addItem(secondFlagField);
        }

        if (this.nameField.getText().length() > 0)
            form.setSelected(valueField);
        else
            form.setSelected(nameField);
    }

    /**
     * Reloads the checkboxes from config each time this screen is shown.
     */
    public final void refreshState() {
        screen = this.form;

        if (flagField != null)
            flagField.setChecked(0, AppConfig.getFlag((short) 118));

        if (secondFlagField != null)
            secondFlagField.setChecked(0, AppConfig.getFlag((short) 124));
    }

    public final void onEvent(String text, int keyCode, int stringCode, boolean up) {
        if (stringCode == 322) {
            if (up) {
                AppConfig.setInt((short) 131, 2);
                onCommand(confirmCommand, null, null);
            } else {
                goBack();
            }
        }

        if (stringCode == 321) {
            if (up) {
                // Changing the hint index clears the stored name and value before buildForm, so
                // the rebuilt fields start empty. The boxes are unchecked after the rebuild (which
                // re-reads 118) and before saveSettings, so false is what gets persisted.
                if (keyCode != AppConfig.getInt((short) 125)) {
                    AppConfig.setInt((short) 125, keyCode);
                    AppConfig.setString((short) 101, "");
                    nameField.setText("");
                    AppConfig.setString((short) 102, "");
                    valueField.setText("");

                    buildForm();

                    if (!AppConfig.getFlag((short) 117)) {
                        flagField.setChecked(new boolean[]{false});
                        secondFlagField.setChecked(new boolean[]{false});
                    }

                    saveSettings();
                }
            }
            // Returns to the previous screen whether or not the index changed.
            goBack();
        }
    }

    public final void onCommand(Command command, BaseItem item, MenuScreen menu) {
        IconText.removeSpaces(nameField.getText());

        // A valid name clears 138, so saveSettings refills it with the current name.
        boolean isValid = IconText.verify(nameField.getText().trim());
        if (isValid)
            AppConfig.setString((short) 138, "");

        // When both fields are filled on this network, confirm opens a dialog instead. It returns
        // before saveSettings; openCommand and dismissCommand are handled below.
        if (AppConfig.isNetworkOne() && command == confirmCommand && !IconText.isEmpty(nameField.getText().trim()) && !IconText.isEmpty(valueField.getText().trim())) {
            if (isValid || AppConfig.getInt((short) 127) == 1) {
                MenuScreen dialog = new MenuScreen(this);
                dialog.addItem(ItemFactory.createLabel(dialog, Messages.getString(70)));

                ItemFactory[] items = ItemFactory.createFormItems(dialog, Messages.getString(1079), AppConfig.getMonospaceTextFont(), false, false, -1, false, false);
                if (items != null) {
                    for (int i = 0; i < items.length; i++)
                        dialog.addItem(items[i]);
                }

                this.openCommand = dialog.addCommand(dialog.createOkCommandFromResource(71));
                this.dismissCommand = dialog.setDefaultCommand(dialog.createCancelCommandFromResource(72));
                DisplayHost.show(dialog);
                return;
            }
        }

        if ((command == this.nextCommand || command == MenuScreen.helpCommand) && IconText.verify(IconText.removeSpaces(nameField.getText())))
            AppConfig.setInt((short) 127, 1);

        // Every command except the dialog case above saves the fields first.
        saveSettings();

        if (command == this.helpCommand) {
            HelpForm helpForm = new HelpForm(App.instance, this);
            helpForm.show();
        } else if (command == this.backCommand) {
            Globals globals = new Globals(App.instance, this);
            globals.show();
        } else if (command == this.confirmCommand) {
            // Read after saveSettings, so the name includes any appended suffix and has no spaces.
            String finalName = AppConfig.getString((short) 101);

            // An empty name or value keeps the form open with focus on that field and sends
            // nothing.
            if (IconText.isEmpty(AppConfig.getString((short) 101))) {
                MenuScreen.keepSubMenu = true;
                this.form.setSelected(nameField);
                return;
            }

            if (IconText.isEmpty(savedValue)) {
                MenuScreen.keepSubMenu = true;
                this.form.setSelected(valueField);
                return;
            }

            if (finalName.indexOf(' ') != -1) {
                this.form.setSelected(nameField);
                showMessage(Messages.getString(1066));
            }

            // Result args are taken before dispatch; savedValue is cleared only afterwards.
            Object[] previous = Application.resultArgs();
            String recordName = AppConfig.networkNames[AppConfig.getInt((short) 0)];
            Application.current.dispatch(Application.recordArgs((short) 1, finalName, savedValue, recordName, AppConfig.getFlag((short) 118), Application.backArgs(), previous));
            savedValue = "";
        } else if (command == MenuScreen.closeCommand) {
            // pendingSave comes from the second box forcing the first on. The first close shows
            // message 55, and the next close leaves.
            if (pendingSave && AppConfig.isNetworkOne()) {
                this.pendingSave = false;
                showMessage(Messages.getString(55));
            } else {
                DisplayHost.show(previousScreen());
            }
        } else if (command == this.nextCommand || command == MenuScreen.helpCommand) {
            this.savedValue = "";
            App.state = 7;
            App.instance.onTimeout();
        } else if (command == this.cancelCommand) {
            MenuScreen aboutForm = App.createAboutForm(this, true, true);
            DisplayHost.show(aboutForm);
        } else if (command == this.openCommand) {
            // Same checks as confirm, but the value sent is the stored 102 rather than savedValue.
            AppConfig.setInt((short) 127, 2);
            if (IconText.isEmpty(AppConfig.getString((short) 101)))
                this.form.setSelected(nameField);
            else if (IconText.isEmpty(savedValue)) {
                this.form.setSelected(valueField);
            } else {
                if (AppConfig.getString((short) 101).indexOf(' ') != -1) {
                    this.form.setSelected(nameField);
                    showMessage(Messages.getString(1066));
                }

                String networkName = AppConfig.networkNames[AppConfig.getInt((short) 0)];
                Object[] back = Application.backArgs();
                Object[] result = Application.resultArgs();
                Application.current.dispatch(Application.recordArgs((short) 1, AppConfig.getString((short) 101), AppConfig.getString((short) 102), networkName, AppConfig.getFlag((short) 118), back, result));
            }
        } else if (command == this.dismissCommand) {
            AppConfig.setInt((short) 127, 1);
            goBack();
        }
    }

    public final void onItemChanged(BaseItem item) {
        app.resetIdleCounter();

        if (AppConfig.isNetworkOne() && item == listField) {
            int selectedIndex = listField.getSelectedIndex();
            AppConfig.setInt((short) 125, selectedIndex);

            // The last list entry is free-form: a different hint and no preset suffix.
            if (selectedIndex == listField.getItemCount() - 1)
                nameField.hintText = Messages.getString(73);
            else
                nameField.hintText = Messages.getString(1022);

            String[] hintArray = IconText.splitSemicolon(Messages.getString(66));
            if (selectedIndex > -1 && selectedIndex < hintArray.length - 1)
                nameField.presetText = hintArray[selectedIndex];
            else if (selectedIndex == hintArray.length - 1)
                nameField.presetText = null;
        }

        if (flagField != null && secondFlagField != null) {
            if (AppConfig.isNetworkOne()) {
                if (item == flagField && flagField.isChecked(0))
                    showMessage(Messages.getString(55));

                if (item == secondFlagField && secondFlagField.isChecked(0))
                    showMessage(Messages.getString(56));
            }

            // The second box needs the first. Unchecking the first clears the second, and checking
            // the second sets the first.
            if (item == flagField && !flagField.isChecked(0) && secondFlagField.isChecked(0)) {
                secondFlagField.setChecked(0, false);
            } else if (item == secondFlagField && secondFlagField.isChecked(0) && !flagField.isChecked(0)) {
                flagField.setChecked(0, true);
                if (AppConfig.isNetworkOne())
                    pendingSave = true;
            }

            if (item == flagField || item == secondFlagField)
                saveSettings();

            return;
        }
    }

    private void saveSettings() {
        // The normalized name goes into 140 before spaces are removed and the suffix is added.
        String trimmedName = AppConfig.normalizeUserId(nameField.getText().trim());

        if (AppConfig.isDefaultNetwork())
            AppConfig.setString((short) 140, trimmedName);

        trimmedName = IconText.removeSpaces(trimmedName);

        if (AppConfig.isNetworkOne()) {
            int idx = AppConfig.getInt((short) 125);
            String[] hints = IconText.splitSemicolon(Messages.getString(66));

            if (idx > -1 && idx < hints.length - 1) {
                // Appended only if absent and the name is not empty, so repeated saves never
                // duplicate it. "bob" with suffix H becomes "bobH".
                if (trimmedName.indexOf(hints[idx]) == -1 && trimmedName.length() != 0)
                    trimmedName = new StringBuffer().append(trimmedName).append(hints[idx]).toString();
            }
        }

        AppConfig.setString((short) 101, trimmedName);
        savedValue = valueField.getText();

        if (!AppConfig.getFlag((short) 117)) {
            boolean b1 = flagField.isChecked(0);
            AppConfig.setFlag((short) 118, b1);
            AppConfig.setString((short) 102, savedValue);
            AppConfig.setFlag((short) 124, secondFlagField.isChecked(0) && b1);
        }

        // 138 is only set while empty, so it keeps the first name saved after each clear.
        if (IconText.isEmpty(AppConfig.getString((short) 138)))
            AppConfig.setString((short) 138, trimmedName);

        AppConfig.saveSettings();
    }

    public final Command[] getCommands(BaseItem item, MenuScreen screen) {
        return null;
    }

    private void showMessage(String i) {
        // Closing this message comes back through onCommand with closeCommand.
        MenuScreen msgForm = Dialog.createMessage("", i, MenuScreen.closeCommand, this);
        DisplayHost.show(msgForm);
    }
}
