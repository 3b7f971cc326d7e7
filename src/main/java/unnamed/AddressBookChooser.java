package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Enables to choose a new address book to restore contacts into
 * when the address book to restore does not exist on this phone.
 */
public class AddressBookChooser extends ItemForm 
								implements ActionListener, CommandListener {
	
	private ContactList2 bookList;
	private String[] books;
	private Command skipCommand;
	private Command chooseCommand;
	private Image icon;
	private AppContext2 app = AppContext2.getInstance();
	private String selectedBook;
	private String bookName;
	
	/**
	 * Constructor.
	 */
	public AddressBookChooser() {
		super("Select the address book");
		
		bookList = new ContactList2(null);
		skipCommand = new Command("Skip", Command.OK, 0);
		chooseCommand = new Command("Choose", Command.BACK, 0);
		
		try {
			icon = Image.createImage("/icon0.png");
		}
		catch(IOException e) {
			// Nothing
		}
	}
	
	/**
	 * Sets the names of the existing address books.
	 * @param books the names of the existing address books
	 */
	public void setBooks(String[] books) {
		this.books = books;
	}
	
	/**
	 * Builds the form.
	 */
	public void buildForm() {
		this.clearItems();
		
		appendText("The address book \"" + bookName + "\" that you are restoring does not exist on this phone.\n" +
				"Select an address book into which to restore your contacts: ", 
				StyleRegistry.myProfilesFormListStyle);
		this.appendLabel("");
		
		ListItem li = null;
		for(int i = 0; i < books.length; i++) {
			li = new ListItem(books[i], icon, 3);
			li.setDefaultCommand(chooseCommand);
			li.setListener(this);
			bookList.add(li);
		}
		
		this.addItem(bookList);
		this.addCommand(skipCommand);
		this.addCommand(chooseCommand);
		this.setCommandListener(this);
	}
	
	/**
	 * Handles the commands.
	 * @param command the command
	 * @param d the displayable (unused)
	 */
	public void commandAction(Command command, Displayable d) {
		this.handleCommand(command);
	}
	
	/**
	 * Handles the commands.
	 * @param command the command
	 * @param item the form item (unused)
	 */
	public void onCommand(Command command, FormItem item) {
		this.handleCommand(command);
	}
	
	private void handleCommand(Command command) {
		if(command == skipCommand) {
			selectedBook = null;
		}
		else if(command == chooseCommand) {
			selectedBook = books[bookList.getSelectedIndex()];
		}
		
		// Wake up whoever waits for the choice
		synchronized(this) {
			app.screens.showPrevious();
			this.notifyAll();
		}
	}

	/**
	 * Gives the selected address book back.
	 * @return the selected address book or null if the users chose to skip the restoring
	 */
	public String getSelectedBook() {
		return selectedBook;
	}

	/**
	 * Converts this Screen into the underlying Displayable.
	 * @return the underlying Displayable
	 */
	protected Displayable asDisplayable() {
		return this;
	}

	/**
	 * Sets the name of the address book that the user asks to restore.
	 * @param bookName the name of the address book to restore.
	 */
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}
}
