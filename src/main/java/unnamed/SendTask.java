package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text as a text message (SMS) to each of the given phone numbers,
 * then tells the user how it went.
 */
public class SendTask implements Runnable {

	private boolean quiet;
	private Labeled message;
	private Vector addresses;

	/**
	 * @param quiet true to send without showing the outcome
	 */
	public SendTask(boolean quiet) {
		this.quiet = quiet;
	}

	/**
	 * Sets what to send.
	 * @param message gives the text of the message
	 */
	public void setMessage(Labeled message) {
		this.message = message;
	}

	/**
	 * Sets the phone numbers (Strings) to send the text to.
	 * @param addresses the phone numbers
	 */
	public void setAddresses(Vector addresses) {
		this.addresses = addresses;
	}

	public void run() {
		// Read once: every number gets the same text.
		String text = message.getLabel();
		int sent = 0;
		boolean denied = false;
		StringBuffer failed = new StringBuffer();

		for (int i = 0; i < addresses.size(); i++) {
			String number = (String) addresses.elementAt(i);
			try {
				// One connection per number, closed in the finally block even when the send
				// throws.
				MessageConnection connection = (MessageConnection) Connector.open("sms://" + dialable(number));
				try {
					TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
					sms.setPayloadText(text);
					connection.send(sms);
					sent++;
				} finally {
					connection.close();
				}
			} catch (SecurityException e) {
				denied = true;
				// Failed numbers are kept as written, joined with ", ", for example "06 11, 06
				// 22".
				failed.append(failed.length() == 0 ? "" : ", ").append(number);
			} catch (Exception e) {
				failed.append(failed.length() == 0 ? "" : ", ").append(number);
			}
		}

		// Quiet sending still sends to every number; only the alert is skipped.
		if (quiet) {
			return;
		}
		AppContext2 app = AppContext2.getInstance();
		Alert alert = (Alert) app.screens.getScreen((byte) 23);
		// With no numbers the loop sends nothing, so this is checked before the outcome.
		if (addresses.size() == 0) {
			alert.setTitle("No recipient");
			alert.setMessage("Please select at least one contact.");
		} else if (denied) {
			alert.setTitle("Access impossible");
			alert.setMessage("You do not have the permissions necessary for sending text messages!");
		} else if (failed.length() > 0) {
			alert.setTitle("Sending failed");
			alert.setMessage("Your text message could not be sent to " + failed.toString() + "."
					+ (sent > 0 ? "\nIt has been sent to " + sent + " other number(s)." : ""));
		} else {
			alert.setTitle("Message sent");
			alert.setMessage(sent == 1 ? "Your text message has been sent."
					: "Your text message has been sent to " + sent + " numbers.");
		}
		alert.setType((byte) 0);
		alert.show();
		MainCanvas2.show(app.getDisplay(), alert);
	}

	/**
	 * The number without the spaces, dots, dashes and brackets address books write in numbers.
	 */
	private static String dialable(String number) {
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < number.length(); i++) {
			char c = number.charAt(i);
			// For example "+33 (0)6 12-34" gives "+33061234"; the "+" and every other character
			// are kept.
			if (" .-()".indexOf(c) == -1) {
				digits.append(c);
			}
		}
		return digits.toString();
	}
}
