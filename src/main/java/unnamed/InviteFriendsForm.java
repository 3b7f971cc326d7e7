/*
 * Shows a screen that offers two ways to send an invitation message: typing a number or picking
 * from the address book. The constructor builds the two-item list once, and buildScreen lays out
 * the text, the list and the commands. Both the form's command callback and the list items'
 * callback lead to handleCommand, which opens the matching screen with an item carrying the
 * message text.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class InviteFriendsForm extends ItemForm implements ActionListener, CommandListener {

	private ContactList2 inviteList;
	private Image icon;

	private Command openCommand;
	private Command backCommand;

	private Displayable nextScreen;

	private AppContext2 app = AppContext2.getInstance();

	public InviteFriendsForm() {
		super("Invite your friends");
		
		backCommand = AppContext2.createReturnCommand();
		
    	// A missing or unreadable icon leaves the items without an image instead of failing.
    	try {
			icon = Image.createImage("/icon3.png");
		} catch (IOException e) {
			icon = null;
		}
    	openCommand = new Command("Open", Command.BACK, 0);
    	ListItem item = new ListItem("Enter number", icon, 3);
    	item.setDefaultCommand(openCommand);
    	item.setListener(this);
    	ListItem item2 = new ListItem("Access the address book", icon, 3);
    	item2.setDefaultCommand(openCommand);
    	item2.setListener(this);
    	inviteList = new ContactList2(null);
    	inviteList.add(item);
    	inviteList.add(item2);
	}
	
	protected void buildScreen() {
		// Clears first so a repeated build does not append the text and list twice.
		clearItems();

		appendText("Invite your friends to join Linkbook. Win a mobile game for 5 friends enrolled, a Nokia 5310 XpressMusic for 50 friends enrolled. Send them a message right away!", StyleRegistry.myProfilesFormListStyle);
		appendLabel("");
    	addItem(inviteList);

		addCommand(backCommand);
		addCommand(openCommand);
        setCommandListener(this);
	}

	protected Displayable getDisplayable() {
		return this;
	}

	private void handleCommand(Command c) {
		if (c == backCommand) 
			app.screens.showPrevious();
		if (c == openCommand) {
			// Pushes this form before opening the next screen, so that showPrevious can return
			// here.
			app.screens.pushScreen(this);

			// Index 0 is the number item and 1 is the address book item, in the order the
			// constructor added them; any other index opens nothing after the push.
			int idx = inviteList.getSelectedIndex();
			if (idx == 0) {
				// The message ends with the id read from ProfileStore; the item is handed to the
				// number entry screen as its result listener.
				LabeledItem task = new LabeledItem("Do like me and save your cell address book on the Web with Linkbook. Download Linkbook for free http://linkbook.example/m/?l=en&p=1&r=" + ProfileStore.getInstance().readPleexId());
				nextScreen = app.screens.getScreen((byte) 12);
				((NumberEntryScreen) nextScreen).setResultListener(task);
				((NumberEntryScreen) nextScreen).init();
				MainCanvas2.show(app.getDisplay(), nextScreen);
			} else if (idx == 1) {
				LabeledItem task2 = new LabeledItem("Do like me and save your cell address book on the Web with Linkbook. Download Linkbook for free http://linkbook.example/m/?l=en&p=1&r=" + ProfileStore.getInstance().readPleexId());
				AddressBookScreen abookScreen = (AddressBookScreen) app.screens.getScreen((byte) 18);
				abookScreen.setResultHandler(task2);
				abookScreen.setFilter("");
			    // The address book opens behind a wait screen, which is then started with
			    // abookScreen.
			    Displayable waitScreen = app.screens.getScreen((byte) 26);	    
			    ((WaitScreen) waitScreen).addLabelCommand("Opening address book...");
			    MainCanvas2.show(app.getDisplay(), waitScreen);
				((WaitScreen) waitScreen).start(abookScreen, 1, (byte) 25);			
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		handleCommand(c);
	}

	public void onCommand(Command command, FormItem item) {
		handleCommand(command);
	}
}
