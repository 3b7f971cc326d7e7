/*
 * Offers two ways to pick the recipient of the text held in message: typing a number or choosing
 * from the address book. Either choice pushes this menu, wraps the message in a LabeledItem and
 * hands it to the next screen as its result listener or handler, so setMessage has to be called
 * before a selection. The address book is opened through a wait screen that shows a label first.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class SendTextForm extends BaseMenu 
						  implements CommandListener {
	
	private Command backCommand;
	private AppContext2 app = AppContext2.getInstance();
	private Image icon;
	private String message;

	private Displayable nextScreen;
	
	public SendTextForm() {
		super("Send Text message to", Choice.IMPLICIT);
		backCommand = AppContext2.createReturnCommand();
		try {
			icon = Image.createImage("/icon3.png");
		}
		catch(IOException e) {
			icon = null;
		}
	}
	
	void buildForm() {
		// Clears the list so that calling buildForm again does not duplicate the two entries or
		// shift their indexes.
		this.deleteAll();
		this.appendItem("Enter number", icon);
		this.appendItem("Access the address book", icon);
		this.addCommand(backCommand);
		this.setCommandListener(this);
	}

	protected Displayable asDisplayable() {
		return this;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	public void commandAction(Command command, Displayable d) {
		
		if(command == backCommand) {
			app.screens.showPrevious();
		}
		
		if(command == SELECT_COMMAND) {
			
			app.screens.pushScreen(this);
			
			// Indexes follow the append order in buildForm: 0 is number entry, 1 is the address
			// book.
			switch(getSelectedIndex())	{
				case 0 : 
					LabeledItem labeledItem = new LabeledItem(message);
					
					nextScreen = app.screens.getScreen((byte) 12);
					
					((NumberEntryScreen) nextScreen).setResultListener(labeledItem);
					((NumberEntryScreen) nextScreen).init();
					
					MainCanvas2.show(app.getDisplay(), nextScreen);
					break;
				
				case 1 :
					LabeledItem labeledItem2 = new LabeledItem(message);
		
					AddressBookScreen addressBook = (AddressBookScreen) app.screens.getScreen((byte) 18);
					
					addressBook.setResultHandler(labeledItem2);
					addressBook.setFilter("");
					
					Displayable labelScreen = app.screens.getScreen((byte) 26);
					((WaitScreen) labelScreen).addLabelCommand("Opening address book...");
					
					MainCanvas2.show(app.getDisplay(), labelScreen);
					((WaitScreen) labelScreen).start(addressBook, 1, (byte) 25);
					
					break;
					
				default : 
					break;
			}
		}
	}
}
