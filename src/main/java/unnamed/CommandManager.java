/*
 * Manages which LCDUI commands appear on one Displayable and routes their events to a listener.
 * Fixed commands and the default command are re-added whenever the manager is dirty. Conditional
 * commands are added or removed as the listener, when it is a WvView, reports them usable through
 * handleCommand, and a parallel Boolean vector records which are currently on screen. Both lists
 * stay sorted by ascending priority, and that order drives the soft key choice and the options
 * list. Callers set a displayable, add commands, then call updateCommands. commandAction
 * intercepts the options command to show an ItemList of the usable commands, then forwards the one
 * picked.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class CommandManager
	implements CommandListener
{
	public static Command	selectCommand;
	public static Command	backCommand;
	public static Command	optionsCommand;
	public static Command	helpCommand;
	public static Command	cancelCommand;
	public static Command	clearCommand;
	public static Command	deleteCommand;
	/**
	 * Shared placeholder command; commandAction returns at once for it, so it can occupy a slot
	 * without reaching the listener.
	 */
	public static Command	dummyCommand = new Command("A", Command.SCREEN, 30);

	/**
	 * Guards initCommands so the shared commands are built once, until reinitialize clears it.
	 */
	private static boolean 	initialized = false;
	
	private CommandListener	listener;
	private Displayable		displayable;
	private Vector			fixedCommands;
	private Command			defaultCommand;
	/**
	 * Set when the displayable or the fixed set changes; updateCommands then re-adds the fixed and
	 * default commands and clears it.
	 */
	private boolean			dirty;
	private Vector			conditionalCommands;
	/**
	 * One Boolean per entry of conditionalCommands at the same index, true while that command is
	 * added to the displayable; sortCommands swaps entries in step with the commands.
	 */
	private Vector			conditionalStates;
	/**
	 * Priority given to the next command from createCommand or createLongCommand, so creation
	 * order becomes sort order: 1, 2, 3 and so on.
	 */
	private int				nextOrder;
	private boolean			showing;
	
	private ItemList 		choiceForm;
	/**
	 * Commands behind the rows of choiceForm, matched by row index; both are null except while the
	 * options list is up.
	 */
	private Vector			choiceCommands;

	/**
	 * While true, updateCommands returns without touching the displayable.
	 */
	private boolean			suspended;
	/**
	 * When set, getLeftCommand returns this, and getRightCommand returns rightOverride, without
	 * computing soft keys.
	 */
	private Command			leftOverride; 
	/**
	 * Results cached by updateSoftKeys for the left and right keys.
	 */
	private Command			secondaryCommand; 
	private Command			rightOverride; 
	private Command			rightCommand;

	public CommandManager(CommandListener listener)
	{
		initCommands();
		
		this.listener = listener;
		fixedCommands = new Vector();
		conditionalCommands = new Vector();
		conditionalStates = new Vector();
		nextOrder = 1;
		showing = false;
	}
	
	/**
	 * A new displayable holds none of the conditional commands, so every state is reset to false,
	 * and dirty makes the next updateCommands add the fixed ones.
	 */
	public void setDisplayable(Displayable displayable)
	{
		this.displayable = displayable;
		if (listener != null) {
			this.displayable.setCommandListener(this);
		}
		dirty = true;
		
		for (int i = 0; i < conditionalCommands.size(); ++i) {
			conditionalStates.setElementAt(new Boolean(false), i);
		}
	}
	
	public void setSuspended(boolean s)
	{	suspended = s;
	}
	
	public void setListener(CommandListener listener)
	{	this.listener = listener;
		if (displayable != null) {
			displayable.setCommandListener(this);
		}
	}
	
	/**
	 * A command already present is returned unchanged. A new one is appended, and sortCommands
	 * moves it back into place by priority.
	 */
	public Command addCommand(Command command)
	{
		if (fixedCommands.indexOf(command) != -1) {
			return command;
		}
		
		dirty = true;
		
		fixedCommands.addElement(command);

		sortCommands(fixedCommands, null);
		
		return command;
	}
	
	public void removeCommand(Command command)
	{	fixedCommands.removeElement(command);
		hideCommand(command);
	}
	
	public Command setDefaultCommand(Command command)
	{	defaultCommand = command;
		return command;
	}
	
	/**
	 * New entries start hidden; a later updateCommands shows them if the listener reports them
	 * usable.
	 */
	public Command addConditionalCommand(Command command)
	throws IllegalStateException
	{	conditionalCommands.addElement(command);
		conditionalStates.addElement(new Boolean(false));
		
		sortCommands(conditionalCommands, conditionalStates);
		
		return command;
	}
	
	public void reset()
	{
	}
	
	public Command newScreenCommand(int resourceId)
	{	return createCommand(resourceId, Command.SCREEN);
	}
	
	public Command newScreenCommandLong(
		int short_, int long_)
	{	return createLongCommand(short_, long_, Command.SCREEN);
	}
	
	public Command newItemCommand(int resourceId)
	{	return createCommand(resourceId, Command.ITEM);
	}
	
	public Command newItemCommandLong(
		int short_, int long_)
	{	return createLongCommand(short_, long_, Command.ITEM);
	}
		
	public Command newBackCommand(int resourceId)
	{	return createCommand(resourceId, Command.BACK);
	}
	
	/**
	 * Conditional commands are added or removed only when their reported visibility changes, so
	 * each update makes at most one add or remove per command.
	 */
	public void updateCommands()
	{
		if (displayable == null || suspended) {
			return;
		}
		if (dirty && showing) {
			if (displayable instanceof List && ((List)displayable).size() > 0) {
				showCommand(optionsCommand);
			}
			if (defaultCommand != null) {
				showCommand(defaultCommand);
			}
			dirty = false;
			return;
		}

		if (listener instanceof WvView) 
		{
			for (int i = 0; i < conditionalCommands.size(); ++i) 
			{
				boolean old = stateAt(conditionalStates, i);
				Command command = commandAt(conditionalCommands, i);

				boolean visible = ((WvView)listener).handleCommand(command);
				if (old != visible) 
				{	if(visible) {	showCommand(command); }
					else {			hideCommand(command); }
					
					// Here visible differs from old, so !old equals the new visibility.
					conditionalStates.setElementAt(new Boolean(!old), i);
				}
			}
		}
	
		if (dirty) {
			for (int i = 0; i < fixedCommands.size(); ++i) {
				showCommand(commandAt(fixedCommands, i));
			}
			if (defaultCommand != null) {
				showCommand(defaultCommand);
			}
			
			dirty = false;
		}
	}

	/**
	 * Picks the right and left soft keys from the first usable conditional commands in priority
	 * order, then uses fixed commands to fill gaps. Example: fixed [X, Y, Z] with no usable
	 * conditional command gives count 3, so right is X and left is optionsCommand. One usable
	 * conditional A with fixed [B] gives count 2, so right is A and left is B.
	 */
	private synchronized void updateSoftKeys()
	{	int		i;
		Command secondary=null;
		Command primary=null;
		int count = 0;
		
		// create priority ordered conditional + fixed command list
		for (i = 0; i < conditionalCommands.size(); ++i) {
			Command command = commandAt(conditionalCommands, i);

			if (((WvView)listener).handleCommand(command)) {
				count++;
				if (secondary == null) {
					secondary = command;
				}
				else if (primary == null) {
					primary = command;
				}
				
				// enough to know there are more than two
				if(count > 2) break;
			}
		}
		
		// fill any holes in priority ordered conditional + fixed command list
		int fcs = fixedCommands.size();
		// Every fixed command is counted, so count is the usable conditional commands (at most
		// three) plus all fixed ones.
		count += fcs;
		if(secondary == null) {
			if(fcs > 0) { 
				secondary = commandAt(fixedCommands,  0);
			}
			if(fcs > 1) {
				primary = commandAt(fixedCommands,  1);
			}
		}
		else if(primary == null && fcs > 0) {
			primary = commandAt(fixedCommands,  0);
		}		
		
		// setup softkeys
		if(count > 2) {
			rightCommand = secondary;
			this.secondaryCommand = optionsCommand;
		}
		else if(count == 2) {
			rightCommand = secondary;
			this.secondaryCommand = primary;
		}
		else if(count == 1)
		{
			rightCommand = secondary;
			this.secondaryCommand = null;
		}
		else
		{
			rightCommand = null;
			this.secondaryCommand = null;
		}
	}
	
	// Returns the secondary command
	// checks overridden first
	public Command getLeftCommand(boolean update)
	{
		if (leftOverride != null) 
		{	return leftOverride;
		}

		if (update) {
			updateSoftKeys();
		}
		
		return secondaryCommand;
	}
		
	public void overrideLeft() 
	{	leftOverride = optionsCommand;
	}
	
	// returns the primary command
	// checks overridden first
	public Command getRightCommand(boolean update)
	{
		if (rightOverride != null) 
		{	return rightOverride;
		}
		
		if (update) {
			updateSoftKeys();
		}
		return rightCommand;
	}

	public void overrideRight() 
	{	rightOverride = selectCommand;
	}
	
	public Command getDefaultCommand()
	{	return defaultCommand;
	}

	/**
	 * Labels come from Strings, so calling reinitialize and then initCommands rebuilds the shared
	 * commands with the current strings.
	 */
	public static void initCommands()
	{
		if (!initialized)
		{
			selectCommand = new Command(Strings.getString(65),
				Command.OK, 1);
			deleteCommand = new Command(Strings.getString(58),
				Command.EXIT, 9);
			clearCommand = new Command(Strings.getString(62),
				Command.OK, 1);
			optionsCommand = new Command(Strings.getString(1052),
				Command.SCREEN, 1);
			backCommand = new Command(Strings.getString(57),
				Command.BACK, 1);
			helpCommand = new Command(Strings.getString(1030),
				Command.SCREEN, 98);
			cancelCommand = new Command(Strings.getString(59),
				Command.EXIT, 99);
	
			initialized = true;
		}
	}
	
	public static void reinitialize()
	{	initialized = false;
	}
	
	public void commandAction(Command command, Displayable d)
	{
		Command sink = null;
		
		// Any command counts as activity for the idle timer, the dummy included.
		if (Communicator.instance != null) { 
			Communicator.instance.resetIdleTimer();
		}
		
		if (command == dummyCommand) return; 
		
		// The event came from the options list built below. The managed screen is shown again and,
		// on select, the command at the chosen row is forwarded; any other command, such as back,
		// just closes the list.
		if (d.equals(choiceForm))
		{
			Communicator.showScreen(displayable, false);
	
			if (command == selectCommand ||
				command == List.SELECT_COMMAND) 
			{
				int i = choiceForm.getSelection();
				if (i >= 0 && i < choiceCommands.size()) 
				{	sink = commandAt(choiceCommands, i);
				}
			}
			choiceForm = null;
			choiceCommands = null;
		}
		else if (command == optionsCommand) 
		{	
			// Rows are added in the same order as choiceCommands, so a row index maps back to its
			// command. Usable conditional commands come first, then every fixed one, each labelled
			// with its long label or, if that is empty, its short label.
			choiceForm = new ItemList(Strings.getString(1052));
			choiceCommands = new Vector();
			
			CommandManager cm = choiceForm.attach(this);
			cm.addCommand(selectCommand);
			cm.setDefaultCommand(backCommand);
			cm.updateCommands();
			
			if (listener instanceof WvView) 
			{
				for (int i = 0; i < conditionalCommands.size(); ++i) 
				{
					Command c = commandAt(conditionalCommands, i);
					if (((WvView)listener).handleCommand(c)) 
					{	choiceCommands.addElement(c);
						String text = c.getLongLabel();
						if(Config.isEmpty(text)) { text = c.getLabel(); }
						choiceForm.addItem(text, null);								
					}
				}
			}
			
			for (int i = 0; i < fixedCommands.size(); ++i)
			{
				Command c = commandAt(fixedCommands, i);
				String text = c.getLongLabel();
				if(Config.isEmpty(text)) { text = c.getLabel(); }
				
				choiceForm.addItem(text, null); 
				choiceCommands.addElement(c);
			}
			Communicator.showScreen(choiceForm, false);
		}
		else {
			// While the left key is overridden, select is redirected to the right soft key's
			// command, which is recomputed first.
			if (leftOverride != null && command==selectCommand) 
			{	if (leftOverride != null) {
					updateSoftKeys();
					sink = rightCommand;
				}
			}
			else if (listener != null) 
			{	sink = command;
			}
		}
		
		if (sink != null) {
			listener.commandAction(sink, d);
			// The action may change which conditional commands apply, so visibility is refreshed
			// after forwarding.
			updateCommands();
		}
	}

	/**
	 * Performs one insertion step: it assumes all but the last element are already sorted and
	 * moves the last one back while its priority is lower. Equal priorities keep the earlier
	 * element first. Example: priorities [1, 5, 9] plus an appended 3 swap twice to [1, 3, 5, 9]
	 * and stop, since 1 <= 3.
	 */
	private static void sortCommands(Vector vector, Vector state)
	{
		for (int i = vector.size() - 2; i >= 0; --i) 
		{
			Command command = commandAt(vector, i);
			Command next = commandAt(vector, i + 1);
			
			if (command.getPriority() <= next.getPriority()) {
				break;
			}
			
			vector.setElementAt(next, i);
			vector.setElementAt(command, i + 1);
			if (state != null) 
			{	boolean s1 = stateAt(state, i);
				boolean s2 = stateAt(state, i + 1);
				state.setElementAt(new Boolean(s2), i);
				state.setElementAt(new Boolean(s1), i + 1);
			}
		}
	}	
	
	private static Command commandAt(Vector vector, int position)
	{	return (Command) vector.elementAt(position);
	}

	private static boolean stateAt(Vector vector, int position)
	{	return ((Boolean) vector.elementAt(position)).booleanValue();
	}
	
	/**
	 * Each call uses up one nextOrder value, so the next command created sorts after this one.
	 */
	private Command createCommand(int resourceId, int type)
	{	return new Command(
			Strings.getString(resourceId), 
			type, nextOrder++
		);
	}
	
	private Command createLongCommand(
		int short_, int long_, int type)
	{	return new Command(
			Strings.getString(short_),
			Strings.getString(long_),
			type, nextOrder++
		);
	}
	
	private void showCommand(Command command)
	{	displayable.addCommand(command);
	} 
	
	private void hideCommand(Command command)
	{	displayable.removeCommand(command);
	}
}
