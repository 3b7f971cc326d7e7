/*
 * Edits the notification settings and the download folder, reading from and writing to the
 * NotificationSettings object held by the connection. onFinished builds three warning groups of
 * four options each, loads their state with loadSettings, and adds a Browse button that opens the
 * file-select screen. The folder picked there comes back through the application's download
 * folder, which matches puts into the form. handle keeps the "No warning" option exclusive of the
 * other three, using one flag per group. The OK command copies the ticks into the settings,
 * flushes the connection and rebuilds screen 21, while Back only keeps a browsed folder.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class PreferencesForm extends ItemForm 
					implements SelectionCallback, ResultHandler, ActionListener, CommandListener {
	
	private AppContext2 app;
	private Command backCommand;
	private Command saveCommand;
	private ChoiceGroup profileWarning;
	private ChoiceGroup matchWarning;
	private ChoiceGroup friendWarning;
	private TextItem browseField;
	private boolean browseClicked = false;
	/**
	 * True while "No warning" is ticked in the matching group; handle uses it to tell a fresh tick
	 * of that option from a click on another one.
	 */
	private boolean profileSet, matchSet, friendSet;
	private NotificationSettings settings;
	
	private Displayable nextScreen;
	
	private static final Command browseCommand = new Command("Browse", Command.OK, 1);
	
	public PreferencesForm() {
		
		super("Preferences", StyleRegistry.preferencesFormListStyle);
		app = AppContext2.getInstance();
		settings = app.getConnection().getPreferences();
		backCommand = AppContext2.createReturnCommand();
		saveCommand = new Command("OK", Command.ITEM, 1);
		profileWarning = new ChoiceGroup(null, 2);
		matchWarning = new ChoiceGroup(null, 2);
		friendWarning = new ChoiceGroup(null, 2);
	}
	
	public boolean matches(Alert alert) {
		// Index 8 is the download path label when each appendLabel and addItem adds one item: six
		// from the three warning sections, then the blank label and the caption.
		setItem(8, new TextItem("", app.getDownloadFolder()));
		return true;
	}
	
	public void onFinished() {
		// addWarningSection appends four options each time, so the groups are emptied first;
		// otherwise a second build would leave eight options per group.
		profileWarning.deleteAll();
		matchWarning.deleteAll();
		friendWarning.deleteAll();
		this.clearItems();
		addWarningSection("Warning when a profile is exchanged :", profileWarning);
		addWarningSection("Warning when a match has occurred :", matchWarning);
		addWarningSection("Warning when a friend is nearby :", friendWarning);
		
		loadSettings();
		
		this.appendLabel("");
		this.appendLabel("Files downloaded into");
		this.appendLabel(settings.getDownloadPath());
		// the file browser's Validate replaces it; Back keeps it
		app.setDownloadFolder(settings.getDownloadPath());
		
		browseField = new TextItem("", "Browse", 2, StyleRegistry.myMusicSharedFormBrowseButtonStyle);
		browseField.setDefaultCommand(browseCommand);
		browseField.setListener(this);
		
		addItemWithStyle(browseField, StyleRegistry.myMusicSharedFormBrowseButtonStyle);
		
		this.addCommand(backCommand);
		this.addCommand(saveCommand);
		this.setCommandListener(this);
		this.setSelectionCallback(this);
	}
	
	protected Displayable asDisplayable() {
		return this;
	}
	
	void loadSettings() {
				
		// With all three alerts off the group shows "No warning" and its flag is set, which handle
		// needs for the next click.
		if(!settings.isProfileVibrate() && !settings.isProfilePopup() && !settings.isProfileBip()) {
			profileWarning.setSelected(3, true);
			profileSet = true;
		}

		profileWarning.setSelected(0, settings.isProfileVibrate());
		profileWarning.setSelected(1, settings.isProfilePopup());
		profileWarning.setSelected(2, settings.isProfileBip());
		
		if(!settings.isMatchVibrate() && !settings.isMatchPopup() && !settings.isMatchBip()) {
			matchWarning.setSelected(3, true);
			matchSet = true;
		}
		
		matchWarning.setSelected(0, settings.isMatchVibrate());
		matchWarning.setSelected(1, settings.isMatchPopup());
		matchWarning.setSelected(2, settings.isMatchBip());
		
		if(!settings.isFriendVibrate() && !settings.isFriendPopup() && !settings.isFriendBip()) {
			friendWarning.setSelected(3, true);
			friendSet = true;
		}
		
		friendWarning.setSelected(0, settings.isFriendVibrate());
		friendWarning.setSelected(1, settings.isFriendPopup());
		friendWarning.setSelected(2, settings.isFriendBip());
	}
	
	// "No warning" (index 3) and the other options exclude each other
	public void handle(FormItem item) {

		if(item == profileWarning) {
			// Example: vibrate ticked, profileSet false; ticking No warning enters here and clears
			// options 0 to 2. Ticking Popup next finds option 3 still selected but the flag true,
			// so the else branch unticks No warning instead.
			if(profileWarning.isSelected(3) && !profileSet) {
			
				profileSet = true;
				profileWarning.setSelected(0, false);
				profileWarning.setSelected(1, false);
				profileWarning.setSelected(2, false);
			}
			else {
				profileWarning.setSelected(3, false);
				profileSet = false;
			}
				
		}
		if(item == matchWarning) {
			if(matchWarning.isSelected(3) && !matchSet) {
				
				matchSet = true;
				matchWarning.setSelected(0, false);
				matchWarning.setSelected(1, false);
				matchWarning.setSelected(2, false);
			}
			else {
				matchWarning.setSelected(3, false);
				matchSet = false;
			}				
		}
		if(item == friendWarning) {
			if(friendWarning.isSelected(3) && !friendSet) {
				
				friendSet = true;
				friendWarning.setSelected(0, false);
				friendWarning.setSelected(1, false);
				friendWarning.setSelected(2, false);
			}
			else {
				friendWarning.setSelected(3, false);
				friendSet = false;
			}				
		}
	}
	
	private void addWarningSection(String title, ChoiceGroup choiceGroup) {
		this.appendLabel(title);
		
		choiceGroup.append("Tel. vibrates", (Image) null);
		choiceGroup.append("Popup", (Image) null);
		choiceGroup.append("Tel. bip", (Image) null);
		choiceGroup.append("No warning", (Image) null);
		this.addItem(choiceGroup);
	}

	public void commandAction(Command command, Displayable d) {
		if(command == backCommand) {
			// Back discards the ticked warnings but still stores a folder chosen with Browse.
			if(browseClicked) {
				String user_name = AppContext2.getInstance().getDownloadFolder();
				settings.setDownloadPath(user_name);
				Attachment.setDefaultDir(user_name);
			}
			app.screens.showPrevious();
		}

		if(command == saveCommand) {
			if(profileWarning.isSelected(0)) 
				settings.setProfileVibrate(true);
			else 
				settings.setProfileVibrate(false);
			
			if(profileWarning.isSelected(1)) 
				settings.setProfilePopup(true);
			else 
				settings.setProfilePopup(false);

			if(profileWarning.isSelected(2)) 
				settings.setProfileBip(true);
			else 
				settings.setProfileBip(false);
			
			// Runs after the three per-option writes so a ticked No warning overrides them and
			// leaves all three off.
			if(profileWarning.isSelected(3)) {
				settings.setProfileVibrate(false);
				settings.setProfilePopup(false);
				settings.setProfileBip(false);
			}

			if(matchWarning.isSelected(0)) 
				settings.setMatchVibrate(true);
			else 
				settings.setMatchVibrate(false);
			
			if(matchWarning.isSelected(1)) 
                settings.setMatchPopup(true);
            else 
            	settings.setMatchPopup(false);

			if(matchWarning.isSelected(2)) 
				settings.setMatchBip(true);
			else 
				settings.setMatchBip(false);
			if(matchWarning.isSelected(3)) {
				settings.setMatchVibrate(false);
				settings.setMatchPopup(false);
				settings.setMatchBip(false);
			}
				
			if(friendWarning.isSelected(0)) 
				settings.setFriendVibrate(true);
			else 
				settings.setFriendVibrate(false);
			
			if(friendWarning.isSelected(1)) 
                settings.setFriendPopup(true);
            else 
            	settings.setFriendPopup(false);

			if(friendWarning.isSelected(2)) 
				settings.setFriendBip(true);
			else 
				settings.setFriendBip(false);
			
			if(friendWarning.isSelected(3)) {
				settings.setFriendVibrate(false);
				settings.setFriendPopup(false);
				settings.setFriendBip(false);
			}
			if(browseClicked) {
				settings.setDownloadPath(app.getDownloadFolder());
				Attachment.setDefaultDir(app.getDownloadFolder());
			}
				
			app.flushConnection();
			// Screen 21 is cast to PreferencesForm and rebuilt with onFinished before it is shown.
			nextScreen = app.screens.getScreen((byte) 21);
			((PreferencesForm) nextScreen).onFinished();
			
			MainCanvas2.show(app.getDisplay(), nextScreen);	
		}
	}
	
	public void onCommand(Command command, FormItem item) {
		
		if (command == browseCommand) {
			// Recorded so that OK or Back later copies the application's download folder into the
			// settings and the attachment default directory.
			browseClicked = true;
			
			// Give access to the file browser
			app.screens.pushScreen(this);

			// The file-select screen gets its validate action enabled and is rebuilt before being
			// shown; this form was pushed first so the browser can return to it.
			nextScreen = app.screens.getScreen((byte) 7);
			((BackupFileSelectScreen) nextScreen).setValidateEnabled(true);
			((BackupFileSelectScreen) nextScreen).onFinished();
				
			MainCanvas2.show(app.getDisplay(), nextScreen);
		}
	}
}
