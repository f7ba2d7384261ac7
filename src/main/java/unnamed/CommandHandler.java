package unnamed;

import javax.microedition.lcdui.Command;

/**
 * Source of commands applicable to an item.
 */
public interface CommandHandler
{
  
	/**
	 * Retrieves the list of currently applicable commands
	 * @param paramItem the current item
	 * @param paramObject implementation dependent parameter
	 * @return a list of commands applicable for the current context.
	 */
	public abstract Command[] getCommands(FormItem paramItem, MenuScreen paramObject);
  
	/**
	 * Registers a command for the item in the given theme context.
	 */
	public abstract void addCommand(Command paramCommand, FormItem paramItem, MenuScreen paramObject);
  
	/**
	 * Called on each tick of a screen that asked for ticks (Screen.scheduleDelayed) to do pending
	 * work; true when that changed what the screen shows.
	 */
	public abstract boolean isEnabled();
  
	/**
	 * Removes the commands registered for the item.
	 */
	public abstract void removeCommands(FormItem paramItem);
  
}
