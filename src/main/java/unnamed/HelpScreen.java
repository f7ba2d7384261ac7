/*
 * Builds a settings form with host, port, one of two exclusive choice groups and a client id
 * field, each prefilled from stored values read through Config. Its CommandSet attaches saveCommand
 * as a primary command and closeCommand as the default and routes both here. Save checks the port,
 * writes the fields back and shows an info alert, while any other command returns to the app's
 * current screen.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Screen for editing the connection settings.
 */
public final class HelpScreen extends AbstractScreen {

  /**
   * The Form object used for the screen.
   */
  private Form form = new Form(null);
  private CommandSet commandManager;
  
  private TextField hostField;
  private TextField portField;
  private ChoiceGroup typeChoice;
  private ChoiceGroup channelChoice;
  private TextField clientIdField;
  /**
   * Static, so setting 120 is read once per class load and every later instance shows the same
   * choice group.
   */
  private static boolean prefsLoaded = false;
  private static boolean useTypeChoice = false;

  /*
   * Creates the screen and fills its fields from the stored settings.
   */
  public HelpScreen(App listener, ScreenHost parent) {
    super(listener, parent);

    Image logo = TextUtils.createLabelImage(StringTable.getString(20));
    form.append(logo);


    hostField = new TextField(
        StringTable.getString(51),
        Config.getString((short) 103),
        255, TextField.URL);

    portField = new TextField(
        StringTable.getString(54),
        Config.getString((short) 104),
        25, TextField.PHONENUMBER);

    typeChoice = new ChoiceGroup(
        StringTable.getString(26),
        Choice.EXCLUSIVE,
        new String[] {
          StringTable.getString(28),
          StringTable.getString(27), 
          StringTable.getString(31)
        }, null);
    // The stored value is used directly as the row index, so it must lie within the group's three
    // rows.
    typeChoice.setSelectedIndex(Config.getInt((short) 105), true);

    // Choice group showing current CIR channel
    channelChoice = new ChoiceGroup(
        "CIR channel",
        Choice.EXCLUSIVE,
        new String[] {
         "None (polling)", "SMS", "TCP" },
        null);
    channelChoice.setSelectedIndex(Config.getInt((short) 123), true);

    form.append(hostField);
    form.append(portField);
    if (!prefsLoaded) {
      // A stored 0 selects typeChoice; any other value selects channelChoice.
      useTypeChoice = (Config.getInt((short) 120) == 0) ? true : false;
      prefsLoaded = true;
    }
    // Both groups are built but only one is appended, and commandAction reads only the group
    // that is on the form.
    if (useTypeChoice) {
      form.append(typeChoice);
    } else {
      form.append(channelChoice);
    }
    clientIdField = new TextField(
      "ClientID",
      Config.getString((short) 125),
      50,
      TextField.ANY);
    form.append(clientIdField);

    commandManager = new CommandSet(this);
    // The displayable is set before refresh so the save and close commands have a target.
    commandManager.setDisplayable(form);
    commandManager.addCommand(CommandSet.saveCommand);
    commandManager.setDefaultCommand(CommandSet.closeCommand);

    // Requests focus on the host field when the form is displayed.
    Display.getDisplay(IM.midlet).setCurrentItem(hostField);
    commandManager.refresh();
  }
  
  public final void buildScreen() {
    // Hands the prepared form to the base class as its screen; the form is built once, in the
    // constructor.
    screen = form;
  }

  
  /**
   * Handles the user selecting a menu item.
   */
  public final void commandAction(Command cmd, Displayable d) {
    if (cmd == CommandSet.saveCommand) {
      String port = portField.getString();
      // only check port if user has SMS CIR selected
      if (!useTypeChoice && (channelChoice.getSelectedIndex() == 1) && Config.isEmpty(port)) {
        App.showAlert(
            "Please fill in SMS number if using SMS CIR",
            AlertType.WARNING,
            getDisplay());
        return;
      }
      // save settings
      Config.setString((short) 103, hostField.getString());
      Config.setString((short) 104, portField.getString());
      // Only the selection of the group actually on the form is written, to setting 105 or to
      // setting 123.
      if (useTypeChoice) {
        Config.setInt((short) 105,
          typeChoice.getSelectedIndex());
      } else {
        Config.setInt((short) 123,
          channelChoice.getSelectedIndex());
      }
      Config.updateSessionFlag();
      // override client ID
      Config.setString((short) 125, clientIdField.getString());
      // After saving, the alert is followed by a newly created screen for the app's current state
      // rather than by this form.
      App.showAlert(
          StringTable.getString(6),
          AlertType.INFO,
          listener.getDisplay());
      return;
    }

    // any other command will default to dismiss
    listener.dismiss();
  }
}
