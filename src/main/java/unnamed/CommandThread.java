/*
 * Runs on its own thread and, only when it has a host and was given the return command, asks the
 * host to show the conversation for the stored text.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class CommandThread extends Thread {
	private final ImMidlet host;

	private final Command command;

	private final String text;

	CommandThread(ImMidlet host, Command command, String text) {
		this.host = host;
		this.command = command;
		this.text = text;
	}

	public final void run() {
		if (command != null && host != null
				&& command == MenuScreen.returnCommand)
			host.showConversation(text, false);
	}
}
