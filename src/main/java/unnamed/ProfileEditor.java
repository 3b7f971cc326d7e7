package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * "Pleexers met": the profiles received from the phones met over Bluetooth.
 */
public class ProfileEditor extends BaseMenu implements CommandListener, SelectionCallback {

	private AppContext2 app;
	private Command backCommand;
	private Vector profiles;

	public ProfileEditor() {
		super("Pleexers met", Choice.IMPLICIT, StyleRegistry.profilesMetFormListStyle);
		app = AppContext2.getInstance();
		backCommand = AppContext2.createReturnCommand();
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void load() {
		// The list and the profiles vector are rebuilt together, so a list index is also an index
		// into profiles.
		deleteAll();
		profiles = app.getConnection().getTransientProfiles();
		for (int i = 0; i < profiles.size(); i++) {
			Callback p = (Callback) profiles.elementAt(i);
			appendItemWithStyle(p.getFirstValue(), app.loadIcon(p.getSchemaId(), 0),
					StyleRegistry.profilesMetFormListItemStyle);
		}
	}

	// back from a profile met (which may have been deleted): list again
	public boolean matches(Alert alert) {
		// Always accepts the alert, after reloading the list.
		load();
		return true;
	}

	public void onFinished() {
		load();
	}

	public void commandAction(Command c, Displayable d) {
		if (c == SELECT_COMMAND) {
			// Pushed so that going back from the form returns to this list.
			app.screens.pushScreen(this);
			ProfileForm form = (ProfileForm) app.screens.getScreen((byte) 11);
			// Profiles met are shown read-only, and the form is fully set up before onFinished and
			// show.
			form.setReadOnly(true);
			form.setExistingProfile((Callback) profiles.elementAt(getSelectedIndex()));
			form.setCategoryId(0);
			form.onFinished();
			MainCanvas2.show(app.getDisplay(), form);
		}
		if (c == backCommand) {
			app.screens.showPrevious();
		}
	}
}
