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
	 * Reports whether this handler currently supplies commands.
	 */
	public abstract boolean isEnabled();
  
	/**
	 * Removes the commands registered for the item.
	 */
	public abstract void removeCommands(FormItem paramItem);
  
}
