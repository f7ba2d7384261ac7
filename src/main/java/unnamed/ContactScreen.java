/*
 * Shows the message log for one address and drives the dialogs that act on it. The constructor
 * loads stored lines into a MessageLogList and registers commands, fewer when the screen is
 * read-only. commandAction opens DialogScreen or NickActionForm instances with this object as
 * listener. Their answers return through handleResult keyed by a caller-type code: 0 composed
 * text, 1 and 3 name input, 2 options list, 111 shared line, 110, and 668 confirmation. Sent
 * messages longer than 25 characters are queued in pendingMessages and stored by run on a
 * low-priority thread, while shorter ones are stored at once.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Implements Runnable so that run can serve as the worker thread for queued long messages.
 */
public final class ContactScreen extends AbstractScreen
     implements Runnable {

	/**
	 * Set by showSendAlert; handleResult returns to it when the caller type is 3 and the input is
	 * cancelled.
	 */
	public Displayable previousScreen;
	public String address; 
	public String displayName; 
	/**
	 * The log list that serves as super.screen; every stored, sent or described line is appended
	 * to it with addMessage.
	 */
	private MessageLogList recentScreen; 
	/**
	 * The display name as given to the constructor; the editor is prefilled with it when the log
	 * yields no recent text.
	 */
	private String fallbackText; 
	private Command deleteCommand, viewCommand, openCommand;
	private Command mailCommand, webCommand, phoneCommand;
	/**
	 * True while a share TextBox from handleResult case 111 is on display. commandAction reads it
	 * and clears it on every call.
	 */
	private boolean hasTextBox = false; 
	private CommandSet commands; 
	/**
	 * Keeps the constructor's readOnly argument so that buildScreen does not recompute readOnly
	 * over it.
	 */
	private boolean forceReadOnly = false; 
	private boolean readOnly = false; 
	/**
	 * Created on the first long message. It is shared between the UI thread, which adds to it, and
	 * the worker in run, which takes from it, and both lock on the Vector itself.
	 */
	private Vector pendingMessages; 
	private Command selectCommand, refreshCommand, chooseCommand, copyCommand, shareCommand;
	/**
	 * True while the log has no lines; dismiss then jumps straight to composing, and a cancelled
	 * compose leaves through the host.
	 */
	private boolean empty = false; 
	public boolean shown = false; 
	
	// list positions of the optional add and delete entries, -1 when not shown
	private int primaryIndex = 2; 
	
	private int secondaryIndex = 2; 
	/**
	 * Opens a writable screen unless the mode 3 checks in the main constructor make it read-only.
	 */
	public ContactScreen (App app, ScreenHost host, String address, String displayName) {
		this (app, host, address, displayName, false); 
	}
	public ContactScreen (App app, ScreenHost host, String address, String displayName, boolean readOnly) {
		super (app, host); 
		this.address = address; 
		this.displayName = displayName;
		this.fallbackText = this.displayName; 
		
		this.forceReadOnly = readOnly; 
		this.readOnly = readOnly; 
		// In mode 3 the screen becomes read-only if the address is blocked, is not flagged, or
		// matches the configured value at key 101, which handleResult also sends as the sender
		// name.
		if (Config.isMode3() && (
					EntryDirectory.isInBlock (address) 
					|| !EntryDirectory.isFlagged (address) 
					|| Config.sameContact(address, Config.getString((short) 101))
			)) {  
				this.readOnly = true;  
			}
		
		// An empty address dismisses the listener and returns before recentScreen and the commands
		// are created.
		if (Config.isEmpty(address)) {
			super.listener.dismiss();
			return; 
		}
		
		// The title is the display name shortened to the canvas width, with 8 pixels counted as
		// already used.
		this.recentScreen = new MessageLogList (this, DialogScreen.ellipsize(this.displayName, IM.canvasWidth, 8));
		super.screen = recentScreen; 
		
		commands = recentScreen.attachListener(this); 
		// A writable screen gets eight commands, while a read-only one gets only share, view, open
		// and copy. In the read-only case selectCommand, refreshCommand and chooseCommand stay
		// null.
		if (!this.readOnly) { 
			selectCommand = commands.addItemCommand (commands.addBackCommand (30));
			this.chooseCommand = commands.addItemCommand(commands.addBackCommand(1000)); 
			deleteCommand = commands.addItemCommand (commands.addBackCommand (32)); 
			viewCommand = commands.addItemCommand (commands.addBackCommand (1027)); 
			openCommand = commands.addItemCommand (commands.addBackCommandWithType (1051, 1066)); 
			refreshCommand = commands.addCommand(commands.addTextCommand(64)); 
			shareCommand = commands.addCommand (commands.addTextCommandWithType(134, 109)); 
			copyCommand = commands.addCommand (commands.addTextCommand(72)); 
		} else { 
			shareCommand = commands.addCommand (commands.addTextCommandWithType(134, 109)); 
			viewCommand = commands.addItemCommand (commands.addBackCommand (1027)); 
			openCommand = commands.addItemCommand (commands.addBackCommandWithType (1051, 1066)); 
			copyCommand = commands.addCommand (commands.addTextCommand(72)); 
		} 
		// Cancel becomes both the default command and actionCommand; commandAction treats it as
		// the leave action.
		super.actionCommand = commands.setDefaultCommand(CommandSet.cancelCommand); 
		commands.refresh(); 
		String[] messages = BacklightTask.fetchLines (address); 
		TextUtils.trimStringArray (messages, Config.getInt((short) 19));
		if (messages != null ) {  
				for (int i=0; i < messages.length; i++) { 
					recentScreen.addMessage (messages[i], true); 
					}
			// The log counts as empty both when no lines are stored (null) and when zero lines are
			// stored.
			if (messages.length == 0) 
				empty = true; 
		} else { 
			empty = true; 
		} 
		App.chatScreen = this; 
	} 
	/**
	 * Unless read-only was forced, readOnly is recomputed as mode 4 and blocked, then
	 * refreshReadOnly may set it again. For example, in mode 3 with a blocked address the first
	 * step gives false and refreshReadOnly turns it back to true.
	 */
	public final void buildScreen() { 
		if (!forceReadOnly) { 
			readOnly = Config.isMode4() && EntryDirectory.isInBlock (address); 
			}
		super.screen = this.recentScreen; 
		shown = true; 
		App.chatScreen = this;
		refreshReadOnly();  
	} 
	private final void refreshReadOnly() { 
		if (Config.isMode3() && EntryDirectory.isInBlock(address)) {  
			readOnly = true; 
		} 
	}
	/**
	 * Rebuilds the state, then either opens the editor or puts the log on display and repaints it.
	 */
	public final void dismiss() { 
		buildScreen(); 
		// nothing to show yet: go straight to composing a message
		if (empty && selectCommand != null) { 
			this.commandAction(selectCommand, super.screen);
			return; 
		} 
		super.display.setCurrent ((javax.microedition.lcdui.Displayable)recentScreen);
		shown = true; 
		recentScreen.repaintNow (); 
	} 
	/**
	 * Appends one line with the second addMessage argument set to false, and repaints only if the
	 * log has been shown. If a TextBox is current, its title becomes the same line.
	 */
	public final void setTitleAndItem(String title, String item) {  
			recentScreen.addMessage (item, false); 
			if (shown) 
				recentScreen.repaintNow (); 
			empty = false; 
			Displayable current = super.display.getCurrent(); 
			if (current instanceof TextBox) { 
				((TextBox) current).setTitle(item); 
			} 
	} 
	public final void commandAction(javax.microedition.lcdui.Command c, javax.microedition.lcdui.Displayable d) {
		// The flag is captured before it is cleared, so only the command that directly follows a
		// share TextBox sees it.
		boolean textBox = hasTextBox; 
		hasTextBox = false; 
		super.host.touch();
		// From a share TextBox, cancel returns to the log. Anywhere else it leaves the screen and
		// clears App.chatScreen.
		if (c == super.actionCommand) {
			if (textBox) { 
				dismiss();
				return; 
			} 
			
			App.chatScreen = null; 
			shown = false; 
			super.listener.dismiss();
			return;
		}
		if (c == refreshCommand) {
			this.showSendAlert (this.getDisplay(), 1);
			return;
		}
		if (c == chooseCommand) { 
			shown = false; 
			NickActionForm ss = new NickActionForm (super.host, this, (short) 4, address, "");
			ss.dismiss(); 
			return; 
		} 
		// Builds the options list with two fixed entries plus at most one more. For an address
		// such as "a/b" the third entry is delete, with secondaryIndex 2 and primaryIndex -1. For
		// an address not in the directory the third entry is choose. The pick returns as caller
		// type 2.
		if (c == super.backCommand) {
			String[] texts = new String[4];
			texts [0] = StringTable.getString(30);
			texts [1] = StringTable.getString (64);

			int numItems = 2; 
			
			if (address.indexOf("/") >= 0) {
				secondaryIndex = 2; 
				primaryIndex = -1; 
				numItems ++;
				texts[2]=StringTable.getString(32);
				
			} else if (!EntryDirectory.hasEntry(address)) {
				primaryIndex = 2; 
				secondaryIndex = -1; 
				numItems++; 
				texts[2] = StringTable.getString(1000); 
			} 
				
			// Copies the entries into an array of exactly numItems, so the list has no null
			// entries.
			String[] newArray = new String[numItems]; 
			for (int i=0; i<numItems; i++) {
				newArray[i] = texts[i]; 
			} 
				texts = newArray; 
			 DialogScreen ss = new DialogScreen (super.host, this);
			 ss.showList (this.displayName, texts, 0, false, 2, false, (short)-1); 
			 ss.dismiss();
			 return; 
		} 
		if (c == this.copyCommand) {
			 DialogScreen ss = new DialogScreen (super.host, this);
			 // A confirmed prompt returns as caller type 668.
			 ss.showConfirm (StringTable.getString(72), StringTable.getString(99), false, StringTable.getString(62), 668, false);
			ss.dismiss(); 
			return; 
		} 
		if (c == this.shareCommand) {
			// The visible log lines are offered as a list, and the picked line returns as caller
			// type 111.
			String[] messages = recentScreen.getVisibleLines(); 
			 DialogScreen ss = new DialogScreen (super.host, this);
			 ss.showListWithImages (StringTable.getString(109), messages, null, 0, false, 111, false, (short)-1); 
			 ss.dismiss(); 
			 return; 
		} 
			
		// The mail, web and phone commands are only added to TextBoxes built in handleResult case
		// 111, so d is that TextBox.
		if (c == mailCommand) {
			try {
				IM.midlet.platformRequest("mailto:"+ ((TextBox)d).getString());
				return;
			}
			catch (ConnectionNotFoundException cnfe)
			{
				App.showAlert(cnfe.toString(), AlertType.ERROR, d);
			}
			return;
		} 
		if (c == webCommand) {
			try {
				String url = ((TextBox)d).getString(); 
				if (!url.toLowerCase().startsWith ("http://") && !url.toLowerCase().startsWith ("https://")) { 
					url = "http://"+ url; 
				} 
				IM.midlet.platformRequest(url);
				super.host.pauseNetwork();
				return;
			}
			catch (ConnectionNotFoundException cnfe)
			{
				App.showAlert(cnfe.toString(), AlertType.ERROR, d);
			}
			return;
		} 
		if (c == phoneCommand) {
			try {
				IM.midlet.platformRequest("tel:"+ ((TextBox)d).getString());
				return;
			}
			catch (ConnectionNotFoundException cnfe)
			{}
			return;
		} 
		// Any command not matched above, including selectCommand and the null-display calls from
		// handleResult, opens the message editor unless the screen is read-only. The editor's
		// result returns as caller type 0.
		if (c != viewCommand && c != openCommand) { 
			if (!readOnly) {
				shown = false; 
				// The editor is prefilled with recent log text (arguments 2 and false) or, failing
				// that, the display name.
				String text = recentScreen.getRecentText(2, false);
			
				if (text == null) {
					text = fallbackText; 
				} 
				DialogScreen editor = new DialogScreen(super.host, this); 
				// Allows at most 256 characters. Because required is true, DialogScreen ignores a
				// submit whose trimmed text is empty.
				editor.showTextInput (text
									,	null 
									,	StringTable.getString(66)
									, 0
									, 256
									, false
									, null
									, 0
									, false, true);
						editor.dismiss(); 		
			} 
			return; 
		} 
		// The view command opens NickActionForm with type 1, and the open command opens it with
		// type 2.
		int callerType = c == viewCommand ? 1 : 2; 
		NickActionForm form = new NickActionForm (super.host, this, (short) callerType, this.address, EntryDirectory.displayTitle(address));  
		form.dismiss();  
	} 
	/**
	 * Opens the name input only when nickBook's free space exceeds the stored size for this
	 * address; otherwise it shows an error alert over caller. The input is prefilled with a unique
	 * name made from the display name, is limited to 30 characters, and returns with the given
	 * type as its caller type.
	 */
	private final void showSendAlert(Displayable caller, int type) {
		previousScreen = caller;
		boolean send = NickListScreen.nickBook.getFreeSpace() > BacklightTask.chatStore.getSize(address);
		if (!send) {
			App.showAlert(StringTable.getString(14), AlertType.ERROR, caller);
			return; 
		}
		shown = false; 
		DialogScreen ss =  new DialogScreen(super.host, this);
		ss.showTextInput(StringTable.getString(77), TextUtils.makeUniqueName (this.displayName) , StringTable.getString(64)
				, 4 
				, 30, false, null, type, false, true);
		ss.dismiss(); 
	}
	
	
	/**
	 * A leading '+' always counts as a phone number. A leading digit counts only if the text is
	 * neither a URL nor an email; for example "0800" qualifies, but "1.5" does not because it
	 * contains a dot.
	 */
	private final boolean isPhoneNumber (String item) { 
		return 
				!Config.isEmpty(item) && (
					(item.charAt(0) == '+' 
					|| (item.charAt(0) >= '0' 
						&& item.charAt(0) <= '9' 
						&& !isUrl (item) 
						&& !isEmail(item)
				))) ;
	} 
	private final boolean isUrl(String item) { 
		return !Config.isEmpty(item) && (item.indexOf ('.') != -1 || item.toLowerCase().indexOf ("http://") != -1) && !isEmail(item) ;
	} 
	private final boolean isEmail(String item) { 
		return !Config.isEmpty(item) && item.indexOf ('@') != -1 ; 
	} 
	public final void handleResult(String reply, int index, int callerType,
			boolean navigate) {
		// composed message
		if (callerType == 0) {
			// Handles a submitted message. In mode 1 with config key 7 equal to 1, the host screen
			// first gets a caller-type 666 result.
			if (navigate &&  reply != null ) {
				if (Config.isMode1() && Config.getInt((short) 7) == 1) { 
					super.host.screen.handleResult("", 0, 666, true);  
				} 
				String remoteName = Config.getString ((short) 101); 
				String textMsg = reply; 
				RemoteRequest request = RemoteRequest.ofTriple (remoteName, address, textMsg);
				String localMsg; 
				
				// Each stored line begins with either the localized string 105 or "sender: ",
				// chosen by setting 113.
				if (Config.isEnabled ((short) 113)) { 
					localMsg = StringTable.getString(105);  
				} else 
					localMsg = remoteName +": "; 
				
				// long messages are wrapped and stored on a background thread
				if (reply.length() > 25) { 
					// A 26-character reply is queued for the worker, while a 25-character reply is
					// wrapped and stored here. One worker thread is started for each queued
					// message.
					if (this.pendingMessages == null) { 
						pendingMessages = new Vector (2); 
					} 
					synchronized (pendingMessages) { 
						pendingMessages.addElement (localMsg + reply);
					} 
					Thread worker = new Thread (this); 
					worker.setPriority(Thread.MIN_PRIORITY); 
					worker.start(); 
				} else { 
					String[] lines = TextUtils.wrapText(localMsg + reply, MessageLogList.logFont, MessageLogList.contentWidth);
					for (int i=0; i<lines.length; i++) {
						BacklightTask.addEntry (address ,lines[i]);
						recentScreen.addMessage (lines[i], true);
					} 
				} 
				// The log is redrawn before the request is sent, with this object as its listener.
				empty  = false; 
				dismiss(); 
				super.host.session.sendRequest (request, this, 0, false);
			} else if (empty)
				{
				super.host.dismiss(); 
				} else {
				dismiss();
			} 
		}
		// Type 1 returns to this screen's display, and type 3 returns to previousScreen. A
		// submitted name is passed to BacklightTask.addAndReport.
		if (callerType == 1 || callerType == 3) {
			Displayable usePrevious; 
			if (callerType == 1)
				usePrevious = this.getDisplay();
			else 
				usePrevious = this.previousScreen; 
				if (navigate && reply != null) {
					BacklightTask.addAndReport (this.address, reply, usePrevious, NickListScreen.nickBook);
				} else if (callerType == 1) {
					dismiss(); 
				} else super.display.setCurrent(usePrevious);
		}
		// choice from the options list
		if (callerType == 2) { 
			if (navigate) {
				// Index 0 composes and index 1 runs the refresh path (showSendAlert). Index 2
				// matches whichever of secondaryIndex and primaryIndex was set to 2 when the list
				// was built.
				if (index == 0 ) {
					commandAction(selectCommand, null);
				} else if (index  ==1) { 
					commandAction (refreshCommand, null); 
				} else if (index == secondaryIndex) {
					commandAction (deleteCommand, null); 
				} else if (index==primaryIndex) {
					commandAction (chooseCommand, null); 
				}
			} else {
				dismiss(); 
			}
		} 
		// line picked from the shared message list
		if (callerType == 111) {
			if (navigate) {
				Displayable remoteDn = null;
				String title = StringTable.getString (109);
				// Email is tested first, then URL, then phone. The TextBox constraints 1, 4, 3 and
				// 0 are the MIDP EMAILADDR, URL, PHONENUMBER and ANY constraints, and the phone
				// box is limited to 15 characters.
				if (this.isEmail(reply)) { 
					remoteDn = new TextBox (title , reply  , 256, 1);
					// Each launch command is created once and reused on later TextBoxes.
					if (this.mailCommand == null) { 
						this.mailCommand = new Command (StringTable.getString(110), Command.SCREEN, 1); 
					} 
					remoteDn.addCommand (this.mailCommand); 
				} else if (isUrl(reply) ) {
					remoteDn = new TextBox (title , reply  , 256, 4);
					if (this.webCommand == null) { 
						this.webCommand = new Command (StringTable.getString(111), Command.SCREEN, 1); 
					} 
					remoteDn.addCommand (this.webCommand); 
				} else if (this.isPhoneNumber(reply)) {
					remoteDn = new TextBox (title , reply  , 15, 3);
					if (this.phoneCommand == null) { 
						this.phoneCommand = new Command (StringTable.getString(112), Command.SCREEN, 1);  
					} 
					remoteDn.addCommand (this.phoneCommand); 
				} else {
					remoteDn = new TextBox (title , reply  , 256, 0);
				} 
				// Sets hasTextBox so that cancel on this TextBox returns to the log instead of
				// leaving.
				remoteDn.addCommand (super.actionCommand); 
				this.hasTextBox = true; 
				remoteDn.setCommandListener(this); 
				super.display.setCurrent(remoteDn);
			} else {
				dismiss(); 
			} 
		} else if (callerType == 110) { 
			if (navigate && reply != null) { 
				BacklightTask.addAndReport (address, reply, this.getDisplay(), NickListScreen.nickBook);
			} else { 
				dismiss(); 
			} 
		} else if (callerType == 668) {
			if (navigate) { 				
			super.listener.handleResult(address, -1, 668, true);
			
			App.chatScreen = null; 
			shown = false; 
			super.listener.dismiss();
			} else { 
			dismiss(); 
			} 
		} 
		// handleResult has no early return, so this line sets shown to true after every result,
		// including the branches that left the screen.
		shown = true;
	}
	/**
	 * Describes an entry and drops a null description. If the log is current, the description is
	 * wrapped and each line is appended through setTitleAndItem; otherwise it is shown as an error
	 * alert over the listener's display.
	 */
	public final void openPage (boolean forAddresses, ParsedDocument text, int callerType) {
		String textItem = BacklightTask.describeEntry  (forAddresses , text!=null? text.getFirstString() : null,  text); 
		if (textItem == null) { 
			return; 
		} 
		if (super.display.getCurrent() == recentScreen) {		
			String[] lines = TextUtils.wrapText (textItem, MessageLogList.logFont, MessageLogList.contentWidth);
			for (int i=0 ;i < lines.length; i++) {	
				setTitleAndItem (address, lines[i]);
			} 
		} else { 
			App.showAlert(textItem, AlertType.ERROR, super.listener.getDisplay());
		} 
	} 
	
	/**
	 * Select needs a writable screen, and refresh is always enabled. View is enabled for unblocked
	 * addresses and open for blocked ones, but both are off in mode 4 when the address has a
	 * directory entry. Choose is enabled only for addresses without an entry, and is off in mode 4
	 * when the address is blocked.
	 */
	public final boolean isCommandEnabled(Command c) { 
		if (!readOnly && c==selectCommand) 
			return true; 
		if (c==refreshCommand) 
			return true; 
		if (
				(c==viewCommand && !EntryDirectory.isInBlock (address)) 
				|| (c==openCommand && EntryDirectory.isInBlock(address))) { 
			if (Config.isMode4() && EntryDirectory.hasEntry(address)) 
				return false; 
		
			return true; 
		} else if (!EntryDirectory.hasEntry(address) && c==chooseCommand) {
			if (Config.isMode4() && EntryDirectory.isInBlock(address)) 
				return false; 
			return true; 
		} 
		return false; 
	} 
	/**
	 * Sleeps 250 ms, then takes at most one queued message under the lock. It stores each wrapped
	 * line, appends it to the log and repaints; an interrupted sleep is ignored.
	 */
	public final void run() { 
		
		try { 
			Thread.sleep (250);
		} catch (InterruptedException ie) { 
		} 
		String queueItem = null; 
		synchronized (pendingMessages) { 
			if (!pendingMessages.isEmpty()) {  
				queueItem = (String)pendingMessages.firstElement(); 
				pendingMessages.removeElementAt(0); 
			} 
		} 
		if (!Config.isEmpty(queueItem)) { 
				String[] lines = TextUtils.wrapText(queueItem, MessageLogList.logFont, MessageLogList.contentWidth);
				for (int i=0; i<lines.length; i++) {
					BacklightTask.addEntry (address ,lines[i]);
					recentScreen.addMessage (lines[i], true);
				} 
				recentScreen.repaintNow();
			}
	} 
}
