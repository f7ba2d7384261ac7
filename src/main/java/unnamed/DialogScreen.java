/*
 * Builds the dialogs other screens open: option lists, confirmations and text inputs, plus static
 * factories for prompts, messages, alerts and lists. A caller creates one with itself as listener,
 * calls one show method to set the mode, caller-type code and flags, then calls dismiss.
 * commandAction reports back through listener.handleResult(reply, index, callerType, navigate),
 * with navigate false on cancel. When a setting key is given, the pick or text is written to
 * Config instead of being reported.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class DialogScreen extends AbstractScreen{
	
	// dialog kinds
	private int listMode = 0; 
	private int textMode = 1; 
	private int confirmMode = 2; 
	private int altTextMode = 4; 
	
	/**
	 * When true, a result is followed by a confirmation alert, and the dialog is not popped.
	 */
	private boolean showAlert = false; 
	/**
	 * The caller-type code passed back unchanged in every handleResult call.
	 */
	private int resultCode = 0 ; 
	private int mode = listMode; 
	private String alertTitle;
	private boolean popOnClose = true; 
	/**
	 * The Config key that receives the result instead of the listener; -1 means the result is
	 * reported to the listener.
	 */
	private short settingName;  
	public DialogScreen (App app, ScreenHost host) {
		super (app, host); 
		required = false; 
		submitCommand = CommandSet.saveCommand; 
		super.actionCommand = CommandSet.cancelCommand ; 
	} 
	
	
	public final void showList (String title, String[] items, int defaultSelect, boolean alertAfter, int callerType, boolean popAfter, short setting) { 
		 showListWithImages (title, items, null, defaultSelect, alertAfter, callerType, popAfter, setting);  
	} 
	
	/**
	 * A setting key overrides defaultSelect with the stored index. The back command is added as a
	 * second selection command only when there are items.
	 */
	public final void showListWithImages (String title, String[] items, Image[] images, int defaultSelect, boolean alertAfter, int callerType, boolean popAfter, short setting) {
		
		this.showAlert = alertAfter;
		this.resultCode = callerType; 
		mode = listMode; 
		this.popOnClose = popAfter; 
		super.selectedIndex = defaultSelect; 
		this.settingName = setting; 
		if (this.settingName != -1) { 
			super.selectedIndex = Config.getInt (settingName); 
		} 
		super.screen =  createImageList (title, items, images, super.actionCommand, this);
		CommandSet set = ((ChoiceList)super.screen).attachListener(this); 
		if (items !=null && items.length > 0) { 
			set.addCommand(CommandSet.backCommand); 
			((ChoiceList)super.screen).setSelectedIndex (super.selectedIndex, true); 
		} 
	} 
	private Command submitCommand; 
	/**
	 * The confirm result carries a null reply and index 0; the save command submits it.
	 */
	public final void showConfirm (String title, String text, boolean alertAfter, String alertTitle, int callerType, boolean popAfter) {
		this.showAlert = alertAfter; 
		this.resultCode = callerType; 
		this.alertTitle = alertTitle; 
		this.popOnClose = popAfter;
		mode = confirmMode; 
		submitCommand = CommandSet.saveCommand; 
		super.screen = createPrompt ( title,  "", text, super.actionCommand, this); 
		CommandSet set = ((ItemCanvas)super.screen).attachListener(this); 
		set.addCommand(this.submitCommand);
		set.refresh(); 
	} 
	
	
	/**
	 * When true, a text input whose trimmed reply is empty is ignored and the dialog stays open.
	 */
	private boolean required; 
	
	public final void showTextInputWithTitle(String title, String prompt, String defaultValue, String submitLabel, int inputMode,  int maxLength, boolean alertAfter, String alertTitle, int callerType, boolean popAfter, boolean required){
			this.required = required; 
			showTextInputFull (title, prompt, defaultValue, submitLabel, inputMode, maxLength, alertAfter, alertTitle, callerType, popAfter, null, (short)-1); 
	
	} 
	/**
	 * The initial text is the stored setting if there is one, otherwise the default, with a null
	 * default treated as "". The text is cut to maxLength because a longer initial text makes the
	 * TextBox constructor throw; for example, a 40-character default with maxLength 30 keeps its
	 * first 30. Cancel is replaced by closeCommand, and an optional link command reports index 1
	 * instead of 0.
	 */
	public final void showTextInputFull(String title, String prompt, String defaultValue, String submitLabel, int inputMode,  int maxLength, boolean alertAfter, String alertTitle, int callerType, boolean popAfter, String linkCommand, short settingName) {
		this.showAlert = alertAfter; 
		this.resultCode = callerType; 
		mode = textMode; 
		this.alertTitle = alertTitle; 
		this.popOnClose = popAfter;
		this.settingName = settingName; 
		if (defaultValue==null)
			defaultValue = ""; 
		
		String text = defaultValue; 
		if (this.settingName  != -1) { 
			text = Config.getString(this.settingName); 
			if (text==null) 
				text= defaultValue; 
		} 
		if (text.length() > maxLength) { 
			text = text.substring(0, maxLength); 
		}
		TextBox entry = new TextBox (prompt, text, maxLength, inputMode);
		super.screen = (Displayable) entry; 
		CommandSet commands = new CommandSet (this); 
		commands.setDisplayable(super.screen); 
		commands.addCommand(this.submitCommand); 
		if (linkCommand != null) { 
			this.customCommand = 
			new Command(linkCommand, Command.SCREEN, 2); 
					commands.addCommand(this.customCommand);
		} 
		super.actionCommand = CommandSet.closeCommand; 
		commands.setDefaultCommand(super.actionCommand); 
		commands.refresh();
	} 
	/**
	 * The label is used as both title and prompt, and addStar and errorMessage are passed on as
	 * alertAfter and alertTitle.
	 */
	public final void showTextInput(
			
				String label
			,	String defaultValue
			,	String submitLabel
			,	int inputMode
			,	int maxLength
			, boolean addStar
			, String errorMessage
			, int callerType
			, boolean pop
			, boolean required) {
		this.required = required; 
		showTextInputFull (label,  label,  defaultValue, submitLabel, inputMode, maxLength, addStar, errorMessage, callerType, pop, null, (short)-1); 
	} 
	private boolean numeric = false; 
	/**
	 * Uses constraint 4 (URL) by default and 2 (NUMERIC) in mode 2 when the default parses as an
	 * integer; for example, "42" in mode 2 gives a numeric box. Replies must pass
	 * Config.isValidToken.
	 */
	public final void showInput (int callerType , String label, String defaultValue) {
		numeric = true; 
		int constraintType = 4; 
			if (Config.isMode2() && Config.parseIntOr(defaultValue, -1) != -1) 
				constraintType = 2; 
		showTextInputWithTitle (label, StringTable.getString(1024), defaultValue, StringTable.getString(62), constraintType
				, 50, false, null, callerType, false, false); 
	} 
	

	/**
	 * Left empty because each show method sets super.screen itself.
	 */
	public final void buildScreen() { 
	} 
	
	public final void commandAction (Command c, Displayable d) { 
		super.host.touch(); 
		try {
		// Cancel reports null with navigate false. It then pops the listener, or suspends the host
		// instead if a request is active.
		if (c == super.actionCommand || c == this.backCommand2) {
			super.listener.handleResult (null, 0, resultCode, false); 
			if (popOnClose ){ 
				if (!super.host.isRequestActive())
					super.listener.dismiss(); 
				else 
					super.host.suspend();
			} 
		} else {
			if (this.mode ==  listMode) {
				
				// A list pick is stored as an index under the setting key if there is one, and
				// otherwise reported with its label and index.
				if (c == List.SELECT_COMMAND || c ==CommandSet.backCommand ) {
					
					super.host.resume(); 
					int newIndex = ((ChoiceList)d).getSelectedIndex();
					String selected = ((ChoiceList)d).getLabel (newIndex); 
					if (settingName != -1) {   
						Config.setInt (settingName, newIndex);
					} 
					else { 
						super.listener.handleResult (selected, newIndex, resultCode, true); 
					}
					if (this.showAlert) { 
						App.showAlert (selected, AlertType.CONFIRMATION, super.listener.getDisplay()); 
						} 
					else if (popOnClose ) {  
						super.listener.dismiss(); 
						} 
				} 
				
			} else if (mode != textMode && mode != altTextMode) {
				if (mode == confirmMode && c == this.submitCommand) { 
					super.host.resume(); 
					super.listener.handleResult (null, 0, resultCode, true); 
					if (this.showAlert) {
						App.showAlert (alertTitle, AlertType.CONFIRMATION, super.listener.getDisplay()); }
						else if (popOnClose ) { 
							super.listener.dismiss(); 
						} 
				} 
			} else if (c == this.submitCommand || c==this.customCommand) { 
					super.host.resume(); 
					String reply = ((TextBox)d).getString(); 
					reply = reply.trim(); 
					int max = ((TextBox)d).getMaxSize(); 
					if (this.numeric && (!Config.isValidToken (reply))) { 
						App.showAlert(StringTable.getString(1012), AlertType.ERROR, getDisplay()); 
						return; 
					}
					
					if (reply.length() <=  max && (!required || reply.length()!= 0)){ 
						if (this.settingName != -1) { 
							if (this.settingName == 103 ) { 
								if (!reply.toLowerCase().startsWith("http://"))
									reply = "http://"+ reply; 
							} 
							Config.setString (settingName, reply); 
						} else { 
							
							if (c ==submitCommand)		
								super.listener.handleResult (reply, 0, resultCode, true); 
							else 
								super.listener.handleResult (reply, 1, resultCode, true); 
						} 
						if (this.showAlert) {
							App.showAlert (alertTitle, AlertType.CONFIRMATION, super.listener.getDisplay()); } 
						else if (popOnClose ) {  
							 super.listener.dismiss(); 	
						}
						
					} 
			} 
		} 
	} catch (Throwable e) { 
		// Any Throwable raised while handling a command dismisses this dialog instead of
		// propagating.
		dismiss(); 
	} 
	} 
	
	
	private Command customCommand; 
	
	private Command backCommand2; 
	
	
	// UI constructors
	
		public final static ItemCanvas createPrompt (String heading, String contextString, String label
		, Command backCommand
			, CommandListener originScreen 
		) {
			
			ItemCanvas card = new ItemCanvas(heading);
			CommandSet set = card.attachListener(originScreen);
			if (!Config.isEmpty(contextString)) {
				card.addText(contextString); 
				card.addText(""); 
			} 
			if (label!=null) 
				card.addText(label);
			if (backCommand!=null) {
				set.setDefaultCommand(backCommand);
				set.refresh();
			}
			return card; 
		} 
		
		public static final ItemCanvas createMessage (String heading, String message,  Command defaultCommand, CommandListener originScreen) {
			ItemCanvas item = new ItemCanvas (heading); 
			CommandSet set = item.attachListener(originScreen);
			item.addText (message); 
			if (defaultCommand !=null) {
				set.setDefaultCommand(defaultCommand);
				set.refresh(); 
			} 
			item.setSpinning(true);
			return item; 
		} 
		
		/**
		 * TimedAlert is returned as an ItemCanvas; defaultCommand is added as a command and
		 * backCommand becomes the default.
		 */
		public final static ItemCanvas createImageConfirm(String heading, String messageText, Image image,  Command defaultCommand, Command backCommand, CommandListener originScreen) {
			
			TimedAlert alert = new TimedAlert(heading, messageText, image, AlertType.CONFIRMATION);
			CommandSet set = alert.attachListener(originScreen);
			set.addCommand (defaultCommand); 
			set.setDefaultCommand(backCommand); 
			set.refresh(); 
			return alert; 
		}
		
		public final static TimedAlert createImageAlert(String heading, String messageText, Image image, Command backCommand ,CommandListener originScreen, boolean forward) {
			TimedAlert alert = new TimedAlert(heading, messageText, image, AlertType.INFO, forward);
			CommandSet set = alert.attachListener(originScreen);
			
			set.addCommand (backCommand); 
			set.refresh(); 
			return alert; 
		} 
		
		public static final ChoiceList createList (String heading , String[] options, Command backCommand, CommandListener  originScreen ) {
			return createImageList (heading, options, null, backCommand, originScreen); 
		} 
		
		/**
		 * Images are read at the same index as options, so a non-null image array needs at least
		 * as many entries as there are options.
		 */
		public static final ChoiceList createImageList (String heading , String[] options, Image[] items, Command backCommand, CommandListener  originScreen ) {
			ChoiceList dialog = new ChoiceList (heading); 
			CommandSet set = dialog.attachListener(originScreen);
			if (options!=null)   {
				for (int j=0; j<options.length; j++) {
					if (items !=null) { 
					dialog.addItem (options[j], items[j]);
					}
					else  
						dialog.addItem (options[j], null); 
				}
			} 
			set.setDefaultCommand(backCommand); 
			set.refresh();
			
			return dialog; 
			
		}

		public static final AbstractScreen createEditor (App app, ScreenHost supervisorScreen, String address, String nick) {
			
			return new  ContactScreen (app, supervisorScreen, address, nick );
			} 
		
		public static final String passThrough(String t, int spaceUsed, String font) {
			
			return t; 
		} 
		
		// shortens text to fit the space left, keeping a tail of the text unless in mode 3
		public static final String ellipsize(String text, int maxSpace, int spaceUsed) {
			Font font = Font.getDefaultFont(); 
			int fullWidth = font.stringWidth(text); 
			int spaceLeft = maxSpace - spaceUsed - 6; 
			if (fullWidth <=spaceLeft) return text; 
			int lastIndex = text.length()-1; 
			String suffix; 
			if (!Config.isMode3()) { 
			int maxWidth = spaceLeft/4; 
			 suffix = text.substring(lastIndex); 
			while (lastIndex > 0 && font.stringWidth(suffix) < maxWidth) {
				lastIndex--; 
				suffix = text.substring (lastIndex); 
			} 
			suffix = "..." + suffix; 
			} else { 
				suffix = "..."; 
			} 
			int suffixWidth = font.stringWidth (suffix); 
			String prefix = text.substring(0,lastIndex); 
			while (lastIndex > 0 && font.stringWidth(prefix) + suffixWidth >= spaceLeft) {
				lastIndex--; 
				prefix = prefix.substring (0, lastIndex); 
			} 
			return prefix + suffix; 
		} 
		
		/**
		 * The space counted as used is the template's width minus the width of "%1", so the
		 * inserted text is fitted to what remains of maxSpace.
		 */
		public static final String formatTemplate (int outletId,  String base, int maxSpace, Font font) {
		
			base = ellipsize (base, maxSpace, font.stringWidth (StringTable.getString(outletId))  - font.stringWidth("%1")); 
			return StringTable.getFormattedString (outletId, new String[]{base});
		
		} 
	
}
