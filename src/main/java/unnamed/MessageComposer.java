/*
 * Form for typing a short text message prefixed with the owner's nickname. initScreen must run
 * before the form is shown: it reads the nickname from the connection's id store, labels the form
 * with it and caps the text field. Send pushes this form, prepares screen 10 as SendTextForm with
 * the nickname, a newline and the text, and shows it; back returns to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Display form for entering the text message
 */
public class MessageComposer extends ItemForm implements CommandListener {

	private Command backCommand;
	private Command sendCommand;
	private AppContext2 app = AppContext2.getInstance();
	private String nickname;
	TextField textBox;
	Displayable resultScreen;

	public MessageComposer()
	{
		super("Text's Message");
		backCommand = AppContext2.createReturnCommand();
		sendCommand = new Command("Send",Command.OK, 1);
		textBox = new TextField("","",160,0);
	}

	protected Displayable getDisplayable()
	{
		return this;
	}

	protected void initScreen(){
		clearItems();

		textBox.setText("");
		nickname = app.getConnection().getPleexIdStore().getNickname();
		appendLabel(nickname);
		// the owner's name heads the text message: the rest of the 160 characters, less its line break
		textBox.setMaxLength(160-nickname.length()-1);
		addItem(textBox);

		addCommand(backCommand);
		addCommand(sendCommand);
		setCommandListener(this);
	}

    public void commandAction(Command command, Displayable displayable) {
    	// back
    	if(command == backCommand){
    		app.screens.showPrevious();
    	}
    	if(command == sendCommand){
    		app.screens.pushScreen(this);
    		resultScreen = app.screens.getScreen((byte) 10);
			((SendTextForm)resultScreen).buildForm();
			((SendTextForm)resultScreen).setMessage(nickname + "\n" + textBox.getText());
			MainCanvas2.show(app.getDisplay(), resultScreen);
    	}
    }
}
