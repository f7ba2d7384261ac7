/*
 * Shows a form where the user edits a text value, picks an entry from statusOrder and may uncheck
 * an optional choice before submitting. getCommands attaches the ok command only to nameField, and
 * ok there shows a Worker made by Record.create with type 800. A confirmed onEvent of type 800
 * replaces selectedIndex. Submitting shows an alert and calls Record.open with this as the
 * callback; onMessage then reports failure, or saves the text to setting 138 and confirms.
 * prepareScene redraws nameField's label and icon from selectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class ServerListScreen extends BaseScreen
{
  private final ScreenBuilder form;
  private final Command backCommand3;
  private final ItemFactory serverField, passwordField;
  private final ListItem nameField;
  /**
   * Indexes both statusOrder and serverNames, so the two arrays must have the same order and
   * length.
   */
  private int selectedIndex;
  private final Command[] commands = new Command[] {ScreenBuilder.okCommand};
  private final String[] serverNames = SessionUtils.optionLabels();
  private final int[] statusOrder = Settings.getStatusOrder();

  public ServerListScreen(App app, Contact contact)
  {
    super(app, contact);
    ScreenBuilder s = form = new ScreenBuilder(this);
    if (Settings.isMsn())
      s.clearIcon();
    s.setAutoLayout(false);
    int height = AppUtil.loadFont().getHeight() / 2;
    s.addItem(ItemFactory.
      createStringItem(s, ResourceStrings.get(1109)));
    serverField = ItemFactory.createTextFieldWithLimit(s,
      ResourceStrings.get(1024), Settings.getString((short) 138),
      0, 130);
    s.addItem(serverField);
    s.addItem(ItemFactory.createSpacer(s, height, true));
    s.addItem(
      ItemFactory.createPlainText(s, ResourceStrings.get(24), false, true));
    int status = Settings.getInt((short) 7);
    // Starts at the position of the stored setting 7 value within statusOrder.
    selectedIndex = App.indexOf(statusOrder, status);
    nameField = ListItem.create(s, "",
      ChatView.statusIcon(status), s.getWidth2() + 20, true);
    s.addItem(nameField);
    s.addItem(ItemFactory.createSpacer(s, height, true));
    s.addItem(ItemFactory.createPlainText(s,
      ResourceStrings.get(58),
      false, true));
    String nick;
    // The text shown comes from setting 142 when Settings.isAim() is true, and from setting 101
    // otherwise.
    if (Settings.isAim())
      nick = Settings.getString((short) 142);
    else
      nick = Settings.getString((short) 101);
    s.activateItem(
      ItemFactory.splitTextWithWidth(s, nick, AppUtil.smallFont(),
        false, 0x808080,
        true, false, true, s.getWidth2() - 4 - 8, false),
      true);
    s.addItem(ItemFactory.createSpacer(s, height, true));
    int[] buttons = new int[] {66560, 66304};
    // The choice group exists only when setting 118 is true and starts checked; otherwise
    // passwordField stays null and onCommand skips it.
    if (Settings.getBoolean((short) 118))
    {
      passwordField = ItemFactory.createChoiceGroup(s, null,
        2, new String[] {ResourceStrings.get(37)}, buttons);
      passwordField.setChoiceSelected(0, true);
      s.addItem(passwordField);
    }
    else
      passwordField = null;
    backCommand3 = s.addCommand(
      s.addTextCommand(ResourceStrings.get(35)));
    s.setBackCommand(ScreenBuilder.deleteCommand);
  }

  public final void onCommand(Command c, Item source, ScreenBuilder target)
  {
    // The delete command is set as the back command, so leaving only asks the listener to refresh
    // its view.
    if (c == ScreenBuilder.deleteCommand)
    {
      listener.refreshView();
    }
    else if (c == backCommand3)
    {
      String name = serverField.getText();
      // The alert is shown before the request is started; onMessage shows the outcome once the
      // callback arrives.
      BaseMidlet.instance.showScreen(
        Alerts.createForm(null, ResourceStrings.get(1111), null, this));
      if (passwordField != null)
      {
        // Unchecking the box clears settings 118 and 124 and empties setting 102 before the
        // request is made.
        if (!passwordField.isChoiceSelected(0))
        {
          Settings.setBoolean((short) 118, false);
          Settings.setBoolean((short) 124, false);
          Settings.setString((short) 102, "");
        }
      }
      Record.open(selectedIndex, name, true, this, 800);
    }
    else if (c == ScreenBuilder.okCommand)
    {
      // Checks focus again before showing the Worker, even though getCommands offers ok only on
      // nameField.
      if (form.focusedItem == nameField)
      {
        Worker u = Record.create(this, statusOrder[selectedIndex], 800,
          false, false);
        u.show();
      }
    }
  }

  public final void prepareScene()
  {
    scene = form;
    short status = ChatView.statusIcon(statusOrder[selectedIndex]);
    Image statusIm = AppUtil.loadIcon(status);
    if (statusIm != null)
      statusIm.getWidth();
    Record.open(selectedIndex, null, false, null, 0);
    String status2 = serverNames[selectedIndex];
    boolean auto = Settings.isYahoo();
    nameField.setLabel(status2, auto);
    nameField.imageIndex = status;
  }
  
  public final void onEvent(String source, int v, int type, boolean b)
  {
    // Only an event with a true flag and type 800 changes the selection, but every event triggers
    // refreshView.
    if (b)
    {
      if (type == 800)
      {
        selectedIndex = v;
      }
    }
    refreshView();
  }

  public final Command[] getCommands(Item item, ScreenBuilder fromForm)
  {
    if (item == nameField)
      return commands;
    return null;
  }

  public final void onMessage(int type, String msg, Callback alert, Object d)
  {
    Record r = (Record) alert;
    // A nonzero type, or a status that isHttpSuccess rejects, counts as failure, and in that case
    // the typed text is not saved.
    if ((type != 0) || !Settings.isHttpSuccess(r.getStatus()))
      Alerts.showMessage(ResourceStrings.get(1112),
        AlertType.ERROR, listener);
    else
    {
      // Setting 138 is written only on success, so after a failure it keeps its old value.
      Settings.setString((short) 138, serverField.getText());
      if (listener instanceof ChatView)
      {
        ((ChatView) listener).refresh();
      }
      Alerts.showMessage(ResourceStrings.get(1110),
        AlertType.CONFIRMATION, listener);
    }
  }

  public final boolean beginRun()
  {
    return false;
  }
}
