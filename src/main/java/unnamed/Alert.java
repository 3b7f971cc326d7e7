package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * The application's dialog (screen 23): a piece of information with one button
 * (show) or a question with two (showDialog). The screen that wants the answer
 * pushes itself before showing the alert: a button records the answer and goes
 * back, and DisplayStack.showPrevious hands the alert to that screen's
 * matches().
 */
public class Alert extends AutoDismissAlert implements CommandListener {

	/** time a cancelable alert stays on the screen */
	private static final int CANCEL_TIMEOUT = 5000;

	private String message = "";
	private byte type = 0;
	private String positiveLabel;
	private String negativeLabel;
	private boolean cancelable = false;
	private byte nextScreen = -1;
	private boolean question = false;
	private boolean confirmed = false;
	private Command positiveCommand;
	private Command negativeCommand;

	public Alert() {
		super("", StyleRegistry.otherScreenStyle);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * @param type
	 *            0 information (one button, "OK"), 1 question ("Yes"/"No"):
	 *            the default button labels
	 */
	public void setType(byte type) {
		this.type = type;
	}

	public void setPositiveLabel(String label) {
		positiveLabel = label;
	}

	public void setNegativeLabel(String label) {
		negativeLabel = label;
	}

	/**
	 * @param cancelable
	 *            true: the alert goes away by itself after a while, answered
	 *            as the negative button (see dismiss)
	 */
	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * @param id
	 *            the screen shown after the alert when no screen waits for the
	 *            answer; -1: the main menu
	 */
	public void setNextScreen(byte id) {
		nextScreen = id;
	}

	/** Lays the alert out as a piece of information with one button. */
	public void show() {
		layout(false);
	}

	/** Lays the alert out as a question with two buttons. */
	public void showDialog() {
		layout(true);
	}

	/** @return true if the positive button was chosen */
	public boolean isConfirmed() {
		return confirmed;
	}

	/** @return true if the alert was laid out as a question */
	public boolean isConfirmation() {
		return question;
	}

	/**
	 * Rebuilds the text and the buttons and clears the answer each time, so an alert used again
	 * for another message keeps no earlier answer or button.
	 */
	private void layout(boolean asQuestion) {
		question = asQuestion;
		confirmed = false;
		clearItems();
		appendText(message, StyleRegistry.aboutFormTextStyle);

		// The old buttons are removed before the new ones are made; otherwise each show would add
		// one more pair.
		if (positiveCommand != null)
			removeCommand(positiveCommand);
		if (negativeCommand != null)
			removeCommand(negativeCommand);
		String yes = positiveLabel;
		if (yes == null)
			yes = (type == 1) ? "Yes" : "OK";
		positiveCommand = new Command(yes, Command.OK, 1);
		addCommand(positiveCommand);
		if (asQuestion) {
			// The negative button has the type BACK, so the device's back key answers it; "No" is
			// used when no label is set.
			negativeCommand = new Command(negativeLabel != null ? negativeLabel : "No", Command.BACK, 1);
			addCommand(negativeCommand);
		} else {
			// An information alert has no negative button, so dismiss passes null to
			// commandAction; null then equals negativeCommand and counts as not confirmed.
			negativeCommand = null;
		}
		setCommandListener(this);
		// -1 keeps the alert until a button is chosen; a cancelable alert goes after 5000 ms.
		setTimeout(cancelable ? CANCEL_TIMEOUT : -1);
	}

	/**
	 * Going away by itself goes back the way the buttons go, not confirmed, so
	 * that the screen waiting for the answer gets it and leaves the stack.
	 */
	public void dismiss() {
		// returnScreen is null once the alert is hidden, so a late timer answers nothing.
		if (returnScreen != null)
			commandAction(negativeCommand, this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command != positiveCommand && command != negativeCommand)
			return;
		confirmed = (command == positiveCommand);
		// A later showNotify then starts no timer until the next layout sets the timeout again.
		setTimeout(-1);
		DisplayStack screens = AppContext2.getInstance().screens;
		// With an empty stack the alert goes to nextScreen; otherwise it goes back to the pushed
		// screen, whose matches() reads the answer.
		if (screens.empty() && nextScreen != -1)
			MainCanvas2.show(AppContext2.getInstance().getDisplay(), screens.getScreen(nextScreen));
		else
			screens.showPrevious();
	}
}
