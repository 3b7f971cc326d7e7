/*
 * Shows a help form holding one text label and a back command. showHelp rebuilds the form from the
 * text that setText last stored, and pressing back returns to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class HelpScreen extends ItemForm implements CommandListener {

	private Command backCommand;
	private AppContext2 app;
	private String text;

	public HelpScreen() {
		super("Help", StyleRegistry.otherScreenStyle);
		app = AppContext2.getInstance();
		backCommand = AppContext2.createReturnCommand();
	}

	void showHelp() {
		// Clearing first keeps repeated calls from stacking duplicate labels.
		clearItems();
		appendLabel(text);
		addCommand(backCommand);
		setCommandListener(this);
	}

	protected void setText(String text) {
		this.text = text;
	}

	protected Displayable getDisplayable() {
		return this;
	}

	public void commandAction(Command c, Displayable d) {
		// Any other command is ignored.
		if (c == backCommand) {
			app.screens.showPrevious();
		}
	}
}
