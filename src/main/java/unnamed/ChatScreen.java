/*
 * Runs one chat conversation on a message list: it loads stored lines for the address, builds a
 * menu of commands, and routes every command and dialog result back through commandAction and
 * onResult. Dialogs created here report back to onResult with an action id, and that id picks the
 * branch: 0 sends text, 1 and 3 forward, 2 maps a choice back to a command, 111 inspects a chosen
 * line, and 668 confirms the info question. Long outgoing texts are queued in pendingMessages and
 * appended by a background run() thread, while short ones are appended at once. The active flag
 * gates refreshes while another screen is in front, and App.activeChat points at this screen while
 * it is open.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class ChatScreen extends BaseScreen
	implements Runnable
{

	protected boolean active = false;

	private Command openCommand;
	private Command sendCommand;
	private Command refreshCommand;
	private Command pathCommand;
	private Command infoCommand;
	private Command downloadCommand;
	private Command retrieveCommand;
	private String fallbackTitle;
	protected String address;
	private final int contactActionId = 110;
	private Command optionsCommand;
	private Command mailCommand;
	private Command webCommand;
	private Command callCommand;
	private final int textBoxActionId = 111;
	private boolean textBoxOpen = false;
	protected Displayable previousDisplay;
	private Menu menu;
	private final int openIndex = 0;
	private final int sendIndex = 1;
	private int phoneIndex = 2;
	private int pathIndex = 2;
	protected String name;
	private boolean noItems = false;
	private boolean readOnly = false;
	private MessageList messageList;
	private boolean restricted = false;
	/**
	 * Shared between the UI thread that adds texts and the worker threads in run(), so every
	 * access locks the vector; it is created lazily on the first long message.
	 */
	private Vector pendingMessages; // messaggi da inviare

	/**
	 * Costruttore
	 */
	public ChatScreen(App app, ScreenHandler sender, String address, String name)
	{
		this(app, sender, address, name, false);
	}

	/**
	 * Costruttore
	 */
	public ChatScreen(App app, final ScreenHandler sender, String address, String name, boolean readOnly)
	{
		super(app, sender);
		this.address = address;
		this.name = name;
		fallbackTitle = name;
		this.readOnly = readOnly;
		restricted = readOnly; 
		// With no address there is nothing to load, so control goes straight back to the parent
		// and the list, menu and commands stay unset.
		if (Settings.isEmpty(address))
		{
			parent.show();
			return;
		}
		screen = new MessageList(this, Dialog.fitTitle(name, IM.screenWidth, 8));
		messageList = (MessageList)screen;
		menu = messageList.createMenu(this);
		setup();
		if (!readOnly)
		{
			openCommand = menu.addItemCommand(menu.createItemCommand(30));
			refreshCommand = menu.addItemCommand(menu.createItemCommand(1000));
			pathCommand = menu.addItemCommand(menu.createItemCommand(32));
			downloadCommand = menu.addItemCommand(menu.createItemCommand(1027));
			// Read-only chats get only the options command; the other command fields stay null.
			retrieveCommand = menu.addItemCommand(menu.createItemCommand(1051, 1066));
			sendCommand = menu.addCommand(menu.createCommand(64));
			optionsCommand = menu.addCommand(menu.createCommand(134, 109));
			infoCommand = menu.addCommand(menu.createCommand(72));
		}
		else
		{
			optionsCommand = menu.addCommand(menu.createCommand(134, 109));
		}
		backCommand = menu.setBackCommand(Menu.BACK);
		menu.update();

		String[] messages = Chats.loadMessages(this.address);
		// Caps the loaded history at the length held in setting 19 before it is shown.
		Util.truncate(messages, Settings.getInt((short)19));
		// A null or empty history marks noItems, so show() opens text input at once instead of an
		// empty list.
		if (messages != null)
		{
			for (int i = 0; i < messages.length; i++)
			{
				messageList.addMessage(messages[i], true);
			}
			if (messages.length == 0)
			{
				noItems = true;
			}
		}
		else
		{
			noItems = true;
		}
		App.activeChat = this;
	}

	protected void setup()
	{
	}

	protected void buildForm()
	{
		if (!readOnly)
		{
			// In limited mode, group chats become restricted, which blocks the free-text input in
			// the default branch of commandAction; read-only chats keep the restricted flag set in
			// the constructor.
			restricted = Settings.isLimitedMode() && Addresses.isGroup(address);
		}
		screen = messageList;
		active = true;
		App.activeChat = this;
	}

	public void show()
	{
		buildForm();
		// An empty chat skips the list and goes through commandAction with the open command.
		if (noItems)
		{
			commandAction(openCommand, screen);
		}
		else
		{
			display.setCurrent(messageList);
			active = true;
			messageList.refresh();
		}
	}

	public void messageReceived(String address, String newName)
	{
		messageList.addMessage(newName, false);
		// Lines still accumulate while another screen is in front, but they are only repainted
		// when this chat is current.
		if (active)
		{
			messageList.refresh();
		}
		noItems = false;
		Displayable current = display.getCurrent();
		// If a detail text box is in front, its title shows the latest received line.
		if (current instanceof TextBox)
		{
			((TextBox)current).setTitle(newName);
		}
	}

	public void commandAction(Command command, Displayable displayable)
	{
		// The flag is read and cleared before dispatch, so only the first command after a detail
		// text box sees it; Back then returns to the chat instead of leaving it.
		boolean textWasOpen = textBoxOpen;
		textBoxOpen = false;
		app.registerActivity();
		if (command == backCommand)
		{
			if (textWasOpen)
			{
				show();
			}
			else
			{
				App.activeChat = null;
				active = false;
				parent.show();
			}
		}
		else if (command == sendCommand)
		{
			showSendDialog(getView(), 1);
		}
		else if (command == refreshCommand)
		{
			active = false;
			new Request(app, this, (short)4, address, "").show();
		}
		else if (command == selectCommand)
		{
			// Builds at most three choices: open, send, then either the path label when the
			// address contains "/", or the refresh label for non-local addresses. For "a/b" the
			// list is [open, send, path], with pathIndex 2 and phoneIndex -1. onResult with action
			// 2 maps the chosen index back through these fields.
			String[] commands = new String[4];
			commands[0] = Labels.get(30);
			commands[1] = Labels.get(64);
			int i = 2;
			if (address.indexOf("/") >= 0)
			{
				pathIndex = i;
				phoneIndex = -1;
				commands[i++] = Labels.get(32);
			}
			else if (!Addresses.isLocal(address))
			{
				phoneIndex = i;
				pathIndex = -1;
				commands[i++] = Labels.get(1000);
			}
			// Copies only the filled slots, so the dialog never shows a null entry.
			String[] commandsReduced = new String[i];
			for (int j = 0; j < i; j++)
			{
				commandsReduced[j] = commands[j];
			}
			Dialog multiChoice = new Dialog(app, this);
			multiChoice.setChoices(name, commandsReduced, 0, false, 2, false, (short)-1);
			multiChoice.show();
		}
		else if (command == infoCommand)
		{
			Dialog multiChoice = new Dialog(app, this);
			multiChoice.setQuestion(Labels.get(72), 
				Labels.get(99), false, 
				Labels.get(62), 668, false);
			multiChoice.show();
		}
		else if (command == optionsCommand)
		{
			// Lists every line of the chat; picking one returns it to onResult under action 111
			// for contact detection.
			String[] messages = messageList.getAllText();
			Dialog multiChoice = new Dialog(app, this);
			multiChoice.setChoices(Labels.get(109), 
				messages, null, 0, false, 111, false, (short)-1);
			multiChoice.show();
		}
		else if (command == mailCommand)
		{
			try
			{
				IM.instance.platformRequest("mailto:" + ((TextBox)displayable).getString());
			}
			catch (ConnectionNotFoundException e1)
			{
			}
		}
		else if (command == webCommand)
		{
			try
			{
				String uri = ((TextBox)displayable).getString();
				if (!uri.toLowerCase().startsWith("http://") && !uri.toLowerCase().startsWith("https://"))
				{
					uri = "http://" + uri;
				}
				IM.instance.platformRequest(uri);
				app.afterPlatformRequest();
			}
			catch (ConnectionNotFoundException e1)
			{
			}
		}
		else if (command == callCommand)
		{
			try
			{
				IM.instance.platformRequest("tel:" + ((TextBox)displayable).getString());
			}
			catch (ConnectionNotFoundException e1)
			{
			}
		}
		else if ((command == downloadCommand || command == retrieveCommand))
		{
			int type;
			if (command == downloadCommand)
			{
				type = 1;
			}
			else
			{
				type = 2;
			}
			Request download = new Request(app, this, (short)type, address, Addresses.getId(address));
			download.show();
		}
		else
		{
			// This default branch also handles the open command and the result of any unmatched
			// command; a restricted chat ignores it.
			if (!restricted)
			{
				active = false;
				String tag = null;
				// Uses the last two lines of the list as the prompt title, or the contact name
				// when the list gives none.
				String title = messageList.getLines(2, false);
				if (title == null)
				{
					title = fallbackTitle;
				}
				Dialog textMenu = new Dialog(app, this);
				textMenu.setTextInput(title, tag, Labels.get(66), 0, 256,
					false, null, 0, false, true);
				textMenu.show();
			}
		}
	}

	/**
	 * Mostra la finestra di inserimento del testo da inviare
	 *
	 */
	private void showSendDialog(Displayable parent, int form)
	{
		previousDisplay = parent;
		// Sending is refused with an error alert unless the roster holds more entries than the
		// stored message count for this address.
		boolean belowLimit = Roster.contacts.size() > Chats.chatStore.messageCount(address);
		if (!belowLimit)
		{
			App.showAlert(Labels.get(14), 
				AlertType.ERROR, parent);
			return;
		}
		active = false;
		Dialog textMenu = new Dialog(app, this);
		textMenu.setTextInput(Labels.get(77), 
			Util.formatName(name), 
			Labels.get(64), 4, 
			30, false, null, form, false, true);
		textMenu.show();
	}

	/**
	 * A phone number starts with '+' or a digit; the helpers below check for '@' and '.' to tell
	 * e-mail and URLs apart.
	 */
	private boolean isPhoneNumber(String address)
	{
		return !Settings.isEmpty(address) && 
			(address.charAt(0) == '+' || 
				(address.charAt(0) >= '0' && address.charAt(0) <= '9') &&
				!isUrl(address) && !isEmail(address));
	}

	private boolean isUrl(String address)
	{
		return !Settings.isEmpty(address) &&
			(address.indexOf('.') != -1 ||
				address.toLowerCase().indexOf("http://") != -1) &&
			!isEmail(address);
	}

	private boolean isEmail(String address)
	{
		return !Settings.isEmpty(address) && address.indexOf('@') != -1;
	}

	public void onResult(String text, int form, 
				   int actionId, boolean accept)
	{
		if (actionId == 0)
		{
			if (accept && text != null)
			{
				// When connected and setting 7 equals 1, the home screen gets action 666 before
				// the message is built.
				if (Settings.isConnected() && Settings.getInt((short)7) == 1)
				{
					HomeScreen home = app.home;
					home.onResult("", 0, 666, true);
				}
				String user = Settings.getString((short)101);
				Message message = Message.create(user, address, text);
				boolean includeName = false;
				String messagePrefix = user;
				// includeName is always false, so the prefix depends only on setting 113: off
				// gives "user: ", on replaces the user with label 105.
				if (includeName || !Settings.getBoolean((short)113))
				{
					messagePrefix += ": ";
				}
				else
				{
					messagePrefix = Labels.get(105);
				}
				// Texts over 25 characters are wrapped off the UI thread: each one queues one
				// entry and starts one low-priority thread that removes one entry.
				if (text.length() > 25)
				{
					if (pendingMessages == null)
					{
						pendingMessages = new Vector(2);
					}
					synchronized (pendingMessages)
					{
						pendingMessages.addElement(messagePrefix + text);
					}
					Thread thread = new Thread(this);
					thread.setPriority(Thread.MIN_PRIORITY);
					thread.start();
				}
				else
				{
					// Short texts are wrapped to the list width, and each line is stored and shown
					// at once.
					String[] messages = Util.wrapText(messagePrefix + text, 
						MessageList.TEXT_FONT, MessageList.TEXT_WIDTH);
					for (int i = 0; i < messages.length; i++)
					{
						Chats.addMessage(address, messages[i]);
						messageList.addMessage(messages[i], true);
					}
				}
				noItems = false;
				show();
				// The local echo is shown before the message is handed to the sender.
				app.sender.send(message, this, 0, false);
			}
			else
			{
				// Cancelling on an empty chat leaves to the app screen, since there is no list to
				// return to.
				if (noItems)
				{
					app.show();
				}
				else
				{
					show();
				}
			}
		}
		if (actionId == 1 || actionId == 3)
		{
			Displayable previousDisplayable;
			// Action 1 returns to this chat's view, while action 3 returns to the screen saved by
			// showSendDialog.
			if (actionId == 1)
			{
				previousDisplayable = getView();
			}
			else
			{
				previousDisplayable = previousDisplay;
			}
			if (accept && text != null)
			{
				Chats.forward(address, text, previousDisplayable, Roster.contacts);
			}
			else
			{
				if (actionId == 1)
				{
					show();
				}
				else
				{
					display.setCurrent(previousDisplayable);
				}
			}
		}
		if (actionId == 2)
		{
			if (accept)
			{
				if (form == openIndex)
				{
					commandAction(openCommand, null);
				}
				else if (form == sendIndex)
				{
					commandAction(sendCommand, null);
				}
				else if (form == pathIndex)
				{
					commandAction(pathCommand, null);
				}
				else if (form == phoneIndex)
				{
					commandAction(refreshCommand, null);
				}
			}
			else
			{
				show();
			}
		}
		// The chosen line is tested in order as e-mail, URL, then phone number, and the first
		// match picks the text box constraint and the command added; a line that matches none
		// returns to the chat.
		if (actionId == textBoxActionId)
		{
			if (accept)
			{
				TextBox textBox = null;
				String title = Labels.get(109);
				if (isEmail(text))
				{
					textBox = new TextBox(title, 
						text, 256, 1);
					if (mailCommand == null)
					{
						mailCommand = new Command(Labels.get(contactActionId), 
							Command.SCREEN, 1);
					}
					textBox.addCommand(mailCommand);
				}
				else if (isUrl(text))
				{
					textBox = new TextBox(title, 
						text, 256, 4);
					if (webCommand == null)
					{
						webCommand = new Command(Labels.get(textBoxActionId), 
							Command.SCREEN, 1);
					}
					textBox.addCommand(webCommand);
				}
				else if (isPhoneNumber(text))
				{
					textBox = new TextBox(title, text, 
						15, 3);
					if (callCommand == null)
					{
						callCommand = new Command(Labels.get(112), 
							Command.SCREEN, 1);
					}
					textBox.addCommand(callCommand);
				}
				if (textBox == null)
				{
					show();
				}
				else
				{
					// Back on this text box reaches commandAction with textBoxOpen set, which
					// reopens the chat.
					textBox.addCommand(backCommand);
					textBoxOpen = true;
					textBox.setCommandListener(this);
					display.setCurrent(textBox);
				}
			}
			else
			{
				show();
			}
		}
		else if (actionId == contactActionId)
		{
			if (accept && text != null)
			{
				Chats.forward(address, text, getView(), Roster.contacts);
			}
			else
			{
				show();
			}
		}
		else if (actionId == 668)
		{
			if (accept)
			{
				// Accepting the info question tells the parent with this address and action 668,
				// then closes the chat.
				parent.onResult(address, -1, 668, true);
				App.activeChat = null;
				active = false;
				parent.show();
			}
			else
			{
				show();
			}
		}
		// Every result path ends with the chat marked active again, including those that left it.
		active = true;
	}

	public void onResponse(boolean display, Response message, 
		int groupId)
	{
		String id = null;
		String description = null;
		if (message != null)
		{
			id = message.getId();
		}
		// Chats.describe decides whether the response yields text; a null message passes a null
		// id.
		description = Chats.describe(display, id, message);
		if (description != null)
		{
			// The text is appended as received lines only when the chat list is in front;
			// otherwise it is shown as an error alert over the parent.
			if (this.display.getCurrent() == messageList)
			{
				String[] messages = Util.wrapText(description, 
					MessageList.TEXT_FONT, MessageList.TEXT_WIDTH);
				for (int i = 0; i < messages.length; i++)
				{
					messageReceived(address, messages[i]);
				}
			}
			else
			{
				App.showAlert(description, 
					AlertType.ERROR, parent.getView());
			}
		}
	}

	// Indica se il comando è disponibile
	public boolean isCommandEnabled(Command command)
	{
		// Send is always enabled, and open is enabled when the chat is not restricted. Download
		// (non-group) and retrieve (group) are hidden for local addresses in limited mode, refresh
		// is hidden for groups in limited mode and for local addresses, and every other command is
		// disabled.
		boolean filter = true;
		if (!restricted && command == openCommand)
		{
			filter = true;
		}
		else if (command == sendCommand)
		{
			filter = true;
		}
		else if ((command == downloadCommand && 
				!Addresses.isGroup(address)) ||
				(command == retrieveCommand && 
				Addresses.isGroup(address)))
		{
			if (Settings.isLimitedMode() && Addresses.isLocal(address))
			{
				filter = false;
			}
		}
		else if (!Addresses.isLocal(address) && command == refreshCommand)
		{
			if (Settings.isLimitedMode() && Addresses.isGroup(address))
			{
				filter = false;
			}
		}
		else
		{
			filter = false;
		}
		return filter;
	}

	public void run()
	{
		try
		{
			// The short pause runs before the queue is read; an interrupt just ends the pause
			// early.
			Thread.sleep(250);
		}
		catch (InterruptedException e)
		{
		}
		String message = null;
		synchronized (pendingMessages)
		{
			if (!pendingMessages.isEmpty())
			{
				message = (String)pendingMessages.firstElement();
				pendingMessages.removeElementAt(0);
			}
		}
		// An empty or already taken queue leaves nothing to append.
		if (Settings.isEmpty(message))
		{
			return;
		}
		String[] messages = Util.wrapText(message, 
			MessageList.TEXT_FONT, MessageList.TEXT_WIDTH);
		for (int i = 0; i < messages.length; i++)
		{
			Chats.addMessage(address, messages[i]);
			messageList.addMessage(messages[i], true);
		}
		messageList.refresh();
	}
}
