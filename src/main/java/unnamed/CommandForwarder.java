package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Forwards MIDP screen commands to the screen abstraction in the app
 */

class CommandForwarder implements CommandListener {
	private final FormBase target;

	CommandForwarder(FormBase target) {
		this.target = target;
	}

	/**
	 * Every command goes to the target; the Displayable argument is not used.
	 */
	public void commandAction(Command c, Displayable d) {
		target.fireCommand(c);
	}
}
