/*
 * Shows a form that takes one number in a text field and, on Send, either shows an alert when the
 * field is empty or starts a SendTask on a new thread addressed to that number. init() must run
 * before any command arrives, because it creates the field and registers the commands and this
 * listener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class NumberEntryScreen extends ItemForm implements CommandListener 
{
	private AppContext2 app = AppContext2.getInstance();
	private TextField numberField;

	private Command backCommand;
	private Command sendCommand;
	private Displayable nextScreen;
	private Labeled resultListener;


	public NumberEntryScreen() 
	{
		super("Enter number", StyleRegistry.otherScreenTopStyle);

		backCommand = AppContext2.createReturnCommand();
		sendCommand = new Command("Send", Command.OK, 1);
	}

	protected void setResultListener(Labeled resultListener) 
	{
		this.resultListener = resultListener;
	}

	protected void init() 
	{
		clearItems();
		// A fresh field is made on each init, so text from an earlier visit is dropped.
		numberField = new TextField("", "", 20, 2);
		addItem(numberField);

		// Use own labels for send/back functions
		addCommand(backCommand);
		addCommand(sendCommand);
		setCommandListener(this);
	}

	// Screen interface methods

	protected Displayable getScreen() 
	{
		return this;
	}

	public void commandAction(Command cmd, Displayable disp) 
	{
		if (cmd == backCommand) app.screens.showPrevious();
		if (cmd == sendCommand) 
		{
			String number = numberField.getText();

			// Only exactly empty text is rejected; whitespace-only input goes on to be sent.
			if (number.equals("")) 
			{
				// This form is pushed before the alert is shown, so it sits beneath the alert on
				// the screen stack.
				app.screens.pushScreen(this);
				nextScreen = app.screens.getScreen((byte) 23);
				((Alert) nextScreen).setTitle("Number invalid");
				((Alert) nextScreen).setMessage("Number empty, please specify it");
				((Alert) nextScreen).show();
				MainCanvas2.show(app.getDisplay(), nextScreen);
			}
			else 
			{
				Vector toNumber = new Vector();
				toNumber.addElement(number);
				SendTask task = new SendTask(false);
				task.setMessage(resultListener);
				task.setAddresses(toNumber);
				// The send runs on its own thread so this command callback returns at once.
				new Thread(task).start();
			}
		}
	}
}
