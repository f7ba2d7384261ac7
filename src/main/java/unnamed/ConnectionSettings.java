/*
 * Edits the server connection settings on one form: server, port, a mode or channel choice, and a
 * client id, all read from and written back to Settings. Whether the mode choice (setting 105) or
 * the channel choice (setting 123) appears is fixed once per process by setting 120, held in
 * static fields. OK validates and saves everything, then alerts over the parent, and any other
 * command returns to the parent unchanged.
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
import javax.microedition.lcdui.TextField;

/**
 * Configurazione connessione al server
 */
public class ConnectionSettings extends BaseScreen
{
	private Form form = new Form(null);
	private Menu menu;
	private TextField serverField;
	private TextField portField;
	private ChoiceGroup modeChoice;
	private ChoiceGroup channelChoice;
	private TextField clientIdField;

	private static boolean initialized = false;
	/**
	 * Computed on the first construction only, so later changes to setting 120 do not switch the
	 * form until restart.
	 */
	private static boolean smsMode = false;

	//  Costruttori
	public ConnectionSettings(App app, ScreenHandler caller)
	{
		super(app, caller);
		Image menuLogo = Util.createTextImage(
			Labels.get(20));

		form.append(menuLogo);
		serverField = new TextField(
			Labels.get(51), Settings.getString((short)103), 
			255, TextField.URL);
		// The port field also holds the SMS number used by the SMS channel, hence the phone-number
		// constraint.
		portField = new TextField(
			Labels.get(54), Settings.getString((short)104), 
			25, TextField.PHONENUMBER);
		modeChoice = new ChoiceGroup(
			Labels.get(26), ChoiceGroup.EXCLUSIVE, 
			new String[]{	Labels.get(28), 
				Labels.get(27), 
				Labels.get(31)
				}, null);
		modeChoice.setSelectedIndex(Settings.getInt((short)105), true);
		channelChoice = new ChoiceGroup("CIR channel", ChoiceGroup.EXCLUSIVE, new String[]{"None (polling)", "SMS", "TCP"}, null);
		channelChoice.setSelectedIndex(Settings.getInt((short)123), true);

		form.append(serverField);
		form.append(portField);
		if (!initialized)
		{
			smsMode = Settings.getInt((short)120) == 0;
			initialized = true;
		}
		if (smsMode)
		{
			form.append(modeChoice);
		}
		else
		{
			form.append(channelChoice);
		}
		clientIdField = new TextField("ClientID", Settings.getString((short)125), 50, TextField.ANY);
		form.append(clientIdField);

		//  Buttons initializing
		menu = new Menu(this);
		menu.setDisplayable(form);
		menu.addCommand(Menu.OK);
		menu.setBackCommand(Menu.CANCEL);
		// Focus starts on the server field; menu.update() runs after the commands are in place.
		Display.getDisplay(IM.instance).setCurrentItem(serverField);
		menu.update();
	}

	protected void buildForm()
	{
		screen = form;
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == Menu.OK)
		{
			String phone = portField.getString();
			// Channel index 1 is SMS, which needs the number in the port field; the warning keeps
			// this form open and saves nothing.
			if (!smsMode && channelChoice.getSelectedIndex() == 1 && Settings.isEmpty(phone))
			{
				App.showAlert("Please fill in SMS number if using SMS CIR", AlertType.WARNING, getView());
				return;
			}
			Settings.set((short)103, serverField.getString());
			Settings.set((short)104, portField.getString());
			// Only the choice shown on the form is saved, and the hidden one keeps its stored
			// value.
			if (smsMode)
			{
				Settings.set((short)105, modeChoice.getSelectedIndex());
			}
			else
			{
				Settings.set((short)123, channelChoice.getSelectedIndex());
			}
			// The client id is set before save(), so it is written out with the other
			// settings.
			Settings.set((short)125, clientIdField.getString());
			Settings.save();
			App.showAlert(Labels.get(6), AlertType.INFO, parent.getView());
		}
		else
		{
			parent.show();
		}
	}
}
