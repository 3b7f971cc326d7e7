/*
 * Builds a four-entry menu with icons and sends each selection to a screen fetched from
 * app.screens by its byte id. The constructor loads the icons, appends the entries, restores the
 * last selection from AppContext2.profilesMenuIndex and adds a return command. In commandAction,
 * the return command shows screen 0. A select command pushes this menu onto app.screens, stores
 * the chosen index and then dispatches on that index.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ProfilesMenu extends BaseMenu implements CommandListener {
	
	private Display display;
	private AppContext2 app;
	private Displayable nextScreen;
	private Command okCommand;
	
	private Image profilesIcon, preferencesIcon, chatIcon;

	public ProfilesMenu() {
		super("Profiles and free chat", 3);
		
		// If an icon fails to load it stays null, and its entry is still appended with a null
		// image.
		try {
			profilesIcon = Image.createImage("/profiles.png");
		} catch (IOException ioe) {
			profilesIcon = null;
		}
		try {
			preferencesIcon = Image.createImage("/preferences.png");
		} catch (IOException ioe) {
			preferencesIcon = null;
		}
		try {
			chatIcon = Image.createImage("/icon2.png");
		} catch (IOException ioe) {
			chatIcon = null;
		}

		appendItem("My Profiles", profilesIcon);
		appendItem("Pleexers met", profilesIcon);
		appendItem("Free chat - earn Pleexos", chatIcon);
		appendItem("Preferences", preferencesIcon);
		
		app = AppContext2.getInstance();
		display = app.getDisplay();
		setCommandListener(this);
		
		// The selection is kept in a static field, so the last chosen entry carries over to a
		// newly built menu.
		setSelected(AppContext2.profilesMenuIndex, true);
		okCommand = AppContext2.createReturnCommand();
		addCommand(okCommand);
	}
	
	protected Displayable asDisplayable() {
		return this;
	}
	
	public void commandAction(Command c, Displayable d) {
		// Commands from any other displayable are ignored.
		if (d == this) {
			// respond to commands
			if (c == okCommand) {
				nextScreen = app.screens.getScreen((byte) 0);
				MainCanvas2.show(app.getDisplay(), nextScreen);
			}
			
			if (c == BaseMenu.SELECT_COMMAND) {
				// The push happens before the switch, so it also runs for the default case.
				app.screens.pushScreen(this);
				int selected = getSelectedIndex();
				// remember the chosen entry for the next time the menu is built
				AppContext2.profilesMenuIndex = selected;
				switch (selected) {			
				// With no user profiles yet, screen 16 is prepared but wait screen 26 is shown and
				// started on category screen 9; otherwise screen 16 is shown directly.
				case 0:
					// My Profiles
					// automatically fetch categories if not yet fetched
					if (app.getConnection().getUserProfiles().size() == 0) {
						nextScreen = app.screens.getScreen((byte) 16);
						((ContentScreen) nextScreen).onFinished();
						
						CategoryScreen categories = (CategoryScreen) app.screens.getScreen((byte) 9);						
						Displayable waitScreen = app.screens.getScreen((byte) 26);
						((WaitScreen) waitScreen).addLabelCommand("List of categories...");
						MainCanvas2.show(app.getDisplay(), waitScreen);
						((WaitScreen) waitScreen).start(categories, 1, (byte) 11);						
					} else {
						nextScreen = app.screens.getScreen((byte) 16);
						((ContentScreen) nextScreen).onFinished();
						MainCanvas2.show(app.getDisplay(), nextScreen);
					}
					break;
				case 1:
					// Pleexers met
					nextScreen = app.screens.getScreen((byte) 22);
					((ProfileEditor) nextScreen).load();
					MainCanvas2.show(app.getDisplay(), nextScreen);
					break;
				case 2:
					//  Free chat
					nextScreen = app.screens.getScreen((byte) 6);
					((BluetoothSearchScreen) nextScreen).startSearch();
					// Cases 2 and 3 use the display cached in the constructor instead of calling
					// app.getDisplay().
					MainCanvas2.show(display, nextScreen);
					break;
				case 3:
					//  preferences
					nextScreen = app.screens.getScreen((byte) 21);
					((PreferencesForm) nextScreen).onFinished();
					MainCanvas2.show(display, nextScreen);
					break;
				// Any index other than 0 to 3 exits the app.
				default:
					app.exitApp();
					break;
				}
				
			}
		}			
	}
	
}
