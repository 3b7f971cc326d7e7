package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the history of a profile met: when it was met, the chats...
 */
public class HistoryScreen extends ItemForm implements CommandListener {

	private AppContext2 app;
	private Command backCommand;
	private Callback profile;

	public HistoryScreen() {
		super("History", StyleRegistry.otherScreenLeftStyle);
		app = AppContext2.getInstance();
		backCommand = AppContext2.createReturnCommand();
	}

	public void setProfile(Callback profile) {
		this.profile = profile;
	}

	// one line per dated entry, newest first
	public void loadHistory() {
		clearItems();
		Vector entries = profile.getRecentChats();
		for (int i = 0; i < entries.size(); i++) {
			DatedName entry = (DatedName) entries.elementAt(i);
			appendText(app.formatDate(entry.getCreated()) + " " + entry.getName(),
					StyleRegistry.stringItemTextStyle);
		}
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			app.screens.showPrevious();
		}
	}
}
