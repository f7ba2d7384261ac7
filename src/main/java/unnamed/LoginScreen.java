/*
 * Builds and runs the login form: name and password fields, an optional hint line, optional
 * remember and auto-login check boxes, and the OK, pick, cancel and help commands. Every command
 * and every item change first copies the fields into Config through saveValues and persists the
 * settings. OK then hands the password to the host through submit. In mode 3 the pick command
 * opens a list, and a new choice arrives in handleResult, which clears the stored name and
 * password and rebuilds the whole form.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class LoginScreen extends AbstractScreen implements ItemStateListener {
    private TextField nameField, passwordField;
    private ChoiceGroup rememberGroup, autoLoginGroup;
    private Form form;
    private StringItem hintItem;
    private CommandSet menu;
    private Command okCommand, pickCommand, cancelCommand, helpCommand;
    private String lastValue;

    public LoginScreen(App app, ScreenHost host) {
        super(app, host);
        buildForm();
    }

    private final void buildForm() {
        Image header = TextUtils.createLabelImage(StringTable.getString(1029));
        form = new Form(null);
        form.append(header);

        // TextField.ANY is zero, so OR-ing in NUMERIC in mode 2 makes the field digits-only while
        // keeping NON_PREDICTIVE.
        int constraint = TextField.NON_PREDICTIVE | TextField.ANY;
        String flatName = Config.getString((short) 101);
        if (Config.isMode2()) {
            constraint |= TextField.NUMERIC;
        }

        // a name that is not a number is cut to ten characters, and dropped if still not a number
        if (flatName != null && Config.isMode2()) {
            try {
                Integer.parseInt(flatName);
            } catch (NumberFormatException e) {
                // Example: "12345678901x" fails to parse, is cut to "1234567890", which parses and
                // is kept; "abc" stays "abc", fails again and becomes null.
                flatName = flatName.substring(0, Math.min(10, flatName.length()));
                try {
                    Integer.parseInt(flatName);
                } catch (NumberFormatException e1) {
                    flatName = null;
                }
            }
        }

        String[] fields = null;
        int hostnameToCut = -1;

        // In mode 3, setting 133 selects an entry of the list in string 141, and any text of the
        // stored name from that entry onward is cut off for display. For example, a stored "bob@x"
        // with entry "@x" shows as "bob". The last list entry is never used this way, because the
        // index must be below length - 1.
        if (Config.isMode3()) {
            fields = Config.splitFields(StringTable.getString(141));
            hostnameToCut = Config.getInt((short) 133);
            if (flatName != null && hostnameToCut > -1 && hostnameToCut < fields.length - 1) {
                int sep = flatName.indexOf(fields[hostnameToCut]);
                if (sep != -1) {
                    flatName = flatName.substring(0, sep);
                }
            }
        }

        // The password is prefilled only when the check boxes are shown (117 off) and remembering
        // is on (118).
        String pwd = "";
        if (!Config.isEnabled((short) 117) && Config.isEnabled((short) 118)) {
            pwd = Config.getString((short) 102);
        }

        nameField = new TextField(StringTable.getString(1024), flatName, 50, constraint);

        if (!Config.isMode2()) {
            nameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
        }

        passwordField = new TextField(StringTable.getString(49), pwd, 50, TextField.PASSWORD);

        form.append(nameField);
        if (Config.isMode3()) {
            String customHints;
            // This is the same bounds test as above, so the hint and the label agree with what was
            // cut from the name; otherwise the label falls back to string 143.
            if (hostnameToCut > -1 && hostnameToCut < fields.length - 1) {
                customHints = fields[Config.getInt((short) 133)];
                nameField.setLabel(StringTable.getString(1024));
            } else {
                customHints = "";
                nameField.setLabel(StringTable.getString(143));
            }
            // The hint gets a trailing newline, but it is only added to the form when the entry
            // text is not empty.
            hintItem = new StringItem(null, customHints + "\n");

            if (!Config.isEmpty(customHints)) {
                form.append(hintItem);
            }
        }
        form.append(passwordField);

        // The check boxes exist only while setting 117 is off; saveValues and handleResult guard
        // on the same flag, and itemStateChanged tests for null.
        if (!Config.isEnabled((short) 117)) {
            rememberGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { StringTable.getString(74) }, null);
            autoLoginGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[] { StringTable.getString(1002) }, null);

            form.append(rememberGroup);
            form.append(autoLoginGroup);
        }

        // Registering the listener makes each edit run itemStateChanged and so saveValues, which
        // keeps Config in step with the form as the user types.
        form.setItemStateListener(this);

        menu = new CommandSet(this);
        menu.setDisplayable(form);

        okCommand = menu.addCommand(menu.addTextCommand(1029));
        if (Config.isMode3()) {
            pickCommand = menu.addCommand(menu.addTextCommand(144));
        }
        cancelCommand = menu.addCommand(menu.addTextCommand(133));

        if (Config.getInt((short) 107) != 2) {
            helpCommand = menu.addCommand(menu.addTextCommand(20));
        }

        // The default is the shared CommandSet.cancelCommand, not this screen's cancelCommand;
        // commandAction handles it by clearing the password and dismissing the host.
        menu.setDefaultCommand(CommandSet.cancelCommand);

        Display.getDisplay(IM.midlet).setCurrentItem(nameField);

        menu.refresh();
    }

    /**
     * The check boxes are reset from the stored settings each time the screen is built, so they
     * show what saveValues last wrote.
     */
    public final void buildScreen() {
        super.screen = form;
        if (rememberGroup != null) {
            rememberGroup.setSelectedIndex(0, Config.isEnabled((short) 118));
        }

        if (autoLoginGroup != null) {
            autoLoginGroup.setSelectedIndex(0, Config.isEnabled((short) 124));
        }
    }

    public final void commandAction(final Command c, final Displayable displayable) {
        // Saving first means the checks below read the just-stored name from setting 101 and the
        // password from lastValue.
        saveValues();

        if (c == helpCommand) {// user wants help
            HelpScreen screen;

            (screen = new HelpScreen(App.instance, this)).dismiss();
            return;
        }

        if (c == cancelCommand) {
            NickListScreen screen;

            (screen = new NickListScreen(App.instance, this)).dismiss(); 

            return;
        }

        if (c == okCommand) {// ok
            // An empty name or password moves focus to the missing field instead of submitting.
            if (Config.isEmpty(Config.getString((short) 101))) {
                Display.getDisplay(IM.midlet).setCurrentItem(nameField);
                return;
            }

            if (Config.isEmpty(lastValue)) {
                Display.getDisplay(IM.midlet).setCurrentItem(passwordField);
                return;
            } else {
                // The app state is set and the app screen dismissed before submit, which sends
                // lastValue through the host and then clears it.
                App.state = 4;
                App.instance.dismiss();

                submit();
                return;
            }
        }

        if (c == pickCommand) {
            DialogScreen screen = new DialogScreen(super.host, this);
            // The list is tagged 321 so handleResult can recognise it. It starts at the current
            // entry, or at 0 when setting 133 is negative.
            screen.showListWithImages(StringTable.getString(140),
                    Config.splitFields(StringTable.getString(141)),
                    null,
                    Config.getInt((short) 133) > -1 ? Config.getInt((short) 133) : 0,
                    false,
                    321,
                    false,
                    (short) -1);

            screen.dismiss();
            return;
        }

        if (c == CommandSet.cancelCommand) {
            lastValue = "";
            super.host.dismiss();
        }
    }

    @Override
    public final void handleResult(String value, int what, int tag, boolean result) {
        if (tag == 321) {
            // Only a confirmed choice that differs from the current entry resets anything. The
            // stored and shown name and password are cleared before buildForm, so the new fields
            // it creates start empty; the fresh check boxes are then unticked and the state is
            // saved.
            if (result && what != Config.getInt((short) 133)) {
                Config.setInt((short) 133, what);
                Config.setString((short) 101, "");
                nameField.setString("");
                Config.setString((short) 102, "");
                passwordField.setString("");
                buildForm();

                if (!Config.isEnabled((short) 117)) {
                    rememberGroup.setSelectedFlags(new boolean[] { false });
                    autoLoginGroup.setSelectedFlags(new boolean[] { false });
                }
                saveValues();
            }
            dismiss();
        }
    }

    private final void saveValues() {
        int sep;
        // The name is trimmed and round-tripped through Config's byte conversion before storing.
        String other = Config.fromBytes(Config.toBytes(nameField.getString().trim()));

        int hostnameNum = -1;
        if (Config.isMode3()) {
            hostnameNum = Config.getInt((short) 133);
            String[] fieldList = Config.splitFields(StringTable.getString(141));

            // In mode 3 the selected entry is appended unless the name already contains it.
            // Example: "bob" with entry "@x" is stored as "bob@x", while "bob@x" is left
            // unchanged. An empty name stays empty.
            if (other.length() > 0 && hostnameNum > -1 && hostnameNum < fieldList.length - 1 && other.indexOf(fieldList[hostnameNum]) == -1) {
                other += fieldList[hostnameNum];
            }
        }

        Config.setString((short) 101, other);

        lastValue = passwordField.getString();

        if (!Config.isEnabled((short) 117)) {
            // The password is kept in setting 102 only when remember is ticked, and auto-login is
            // stored as on only if remember is also on.
            sep = rememberGroup.isSelected(0) ? 1 : 0;

            Config.setBool((short) 118, sep == 1);
            Config.setString((short) 102, sep == 1 ? lastValue : "");
            Config.setBool((short) 124, autoLoginGroup.isSelected(0) && (sep == 1));
        }

        Config.saveSettings();
    }

    @Override
    public final void itemStateChanged(final Item item) {
        // Without the check boxes the method returns here, so the name-field branch below and
        // saveValues are skipped too.
        if (rememberGroup == null || autoLoginGroup == null) {
            return;
        }

        if (Config.isMode3()) {
            if (item == rememberGroup && rememberGroup.isSelected(0)) {
                App.showAlert(StringTable.getString(138), AlertType.ERROR, super.screen);
            }

            if (item == autoLoginGroup && autoLoginGroup.isSelected(0)) {
                App.showAlert(StringTable.getString(139), AlertType.ERROR, super.screen);
            }

            if (item == nameField) {
                if (nameField.getString().indexOf('@') != -1) {
                    nameField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
                }
            }
        }

        // These steps keep auto-login from being on without remember: unticking remember clears
        // auto-login, and ticking auto-login ticks remember.
        if (item == rememberGroup && !rememberGroup.isSelected(0) && autoLoginGroup.isSelected(0)) {
            autoLoginGroup.setSelectedIndex(0, false);
        } else {
            if (item == autoLoginGroup && autoLoginGroup.isSelected(0) && !rememberGroup.isSelected(0)) {
                rememberGroup.setSelectedIndex(0, true);
            }
        }

        saveValues();
    }

    public final void submit() {
        super.host.sendMessage(lastValue);
        lastValue = "";
    }
}
