/*
 * Shows a form with one checkbox for boolean setting 128; the box is checked when the setting is
 * off. OK writes the inverse of the box back, and both OK and cancel end with listener.dismiss.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class OptionsScreen extends AbstractScreen {
	
	
	private ChoiceGroup optionGroup; 
	private Command okCommand, cancelCommand; 

	
	
	public OptionsScreen (App app, ScreenHost host) {
		super (app, host); 
		form = new Form (null); 
		
		form.append (TextUtils.createLabelImage(StringTable.getString(101)));
		String[] labels = new String[1]; 
		labels[0] = StringTable.getString(1057); 
		optionGroup = new ChoiceGroup (null, ChoiceGroup.MULTIPLE, labels, null);
		// the box is checked when the setting is off
		optionGroup.setSelectedIndex (0, !Config.isEnabled ((short) 128));
			
		this.okCommand = new Command (StringTable.getString(62), Command.OK, 1); 
		this.cancelCommand = new Command (StringTable.getString(58), Command.CANCEL, 2); 
		
		
		form.append (optionGroup); 
		form.addCommand(okCommand); 
		form.addCommand (cancelCommand); 
		form.setCommandListener(this); 
	} 
	
	public final void buildScreen() {
		super.screen = form; 
	} 
	
	private Form form; 
	
	public final void commandAction (Command c, Displayable d) {
		if (c==okCommand) { 
			// Inverts again, so a checked box stores false and a cleared box stores true.
			Config.setBool ((short) 128, !optionGroup.isSelected (0));
		} 
		super.listener.dismiss();
	} 
}
