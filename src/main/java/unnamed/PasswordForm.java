package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Registration information (screen 4): the account's nickname, international
 * phone number, e-mail, birth date and blog, and its password when the server
 * says an account already exists for the number. OK sends them (acul).
 */
public class PasswordForm extends ItemForm implements CommandListener {

	private AppContext2 app = AppContext2.getInstance();
	private Command returnCommand;
	private Command okCommand;
	private boolean required = false;
	private boolean passwordAsked = false;

	private TextField nicknameField;
	private TextField phoneField;
	private TextField emailField;
	private TextField birthDateField;
	private TextField urlField;
	private TextField passwordField;

	public PasswordForm() {
		super("Registration information", StyleRegistry.activationFormStyle);
		returnCommand = AppContext2.createReturnCommand();
		okCommand = new Command("OK", Command.OK, 1);
	}

	/**
	 * @param required
	 *            true while the phone has no account: leaving the form then
	 *            asks whether to quit the application
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}

	/**
	 * @param passwordAsked
	 *            true: the password of the existing account is asked too
	 */
	public void setPasswordAsked(boolean passwordAsked) {
		this.passwordAsked = passwordAsked;
	}

	/** (Re)builds the fields from the account record. */
	public void show() {
		ContactInfo id = app.getConnection().getPleexIdStore();
		clearItems();
		appendText("Fill in the following information to create your account or update it.",
				StyleRegistry.activationFormItemLabelWideStyle);
		nicknameField = addField("Nickname", id.getNickname(), 32, 0, StyleRegistry.activationFormItemTextStyle);
		phoneField = addField("International phone number", id.getPhone(), 20, 3,
				StyleRegistry.activationFormInternationalPhoneNumberStyle);
		emailField = addField("E-mail", id.getEmail(), 64, 1, StyleRegistry.activationFormItemTextStyle);
		String birthDate = "";
		// A day of 0 means no stored date and leaves the field empty. The numbers are not
		// zero-padded, e.g. 5/3/1990, which parseBirthDate accepts.
		if (id.getBirthDay() > 0)
			birthDate = id.getBirthDay() + "/" + id.getBirthMonth() + "/" + id.getBirthYear();
		birthDateField = addField("Birth date (dd/mm/yyyy)", birthDate, 10, 0, StyleRegistry.activationFormItemTextStyle);
		urlField = addField("Blog", id.getUrl(), 128, 4, StyleRegistry.activationFormItemTextStyle);
		if (passwordAsked)
			passwordField = addField("Password", id.getPassword(), 32, 0x10000, StyleRegistry.activationFormItemTextStyle);
		else
			passwordField = null;
		addCommand(returnCommand);
		addCommand(okCommand);
		setCommandListener(this);
	}

	private TextField addField(String label, String text, int maxSize, int constraints, PropertyBag style) {
		addItemWithStyle(new TextItem(null, label), StyleRegistry.activationFormItemLabelStyle);
		TextField field = new TextField(null, text, maxSize, constraints);
		addItemWithStyle(field, style);
		return field;
	}

	/** @return the error in the fields, or null when they can be sent */
	private String checkFields() {
		if (nicknameField.getText().trim().length() == 0)
			return "Please enter your nickname.";
		String phone = phoneField.getText().trim();
		if (phone.length() == 0)
			return "Please enter your telephone number.";
		for (int i = 0; i < phone.length(); i++) {
			char c = phone.charAt(i);
			// A '+' is allowed only as the first character; everything else must be a digit.
			if ((c < '0' || c > '9') && !(i == 0 && c == '+'))
				return "Your telephone number must be in international format, ex:33600000000/15555550100";
		}
		String email = emailField.getText().trim();
		// The e-mail and birth date are optional; they are only checked when filled in.
		if (email.length() > 0 && !app.isValidEmail(email))
			return "Your e-mail address is not valid.";
		if (birthDateField.getText().trim().length() > 0 && parseBirthDate() == null)
			return "Your birth date must be written dd/mm/yyyy.";
		// The password is not trimmed, here or when it is stored.
		if (passwordField != null && passwordField.getText().length() == 0)
			return "Please enter your password.";
		return null;
	}

	/** @return {day, month, year} or null */
	private int[] parseBirthDate() {
		String s = birthDateField.getText().trim();
		int first = s.indexOf('/');
		int second = s.indexOf('/', first + 1);
		// Day, month and year must each be non-empty. A further '/' in the year makes parseInt
		// fail, giving null. Example: "1/2/1990" gives {1, 2, 1990}, and "1//1990" gives null.
		if (first <= 0 || second <= first + 1 || second == s.length() - 1)
			return null;
		try {
			int day = Integer.parseInt(s.substring(0, first));
			int month = Integer.parseInt(s.substring(first + 1, second));
			int year = Integer.parseInt(s.substring(second + 1));
			// The day is not checked against the month, so 31/2/1990 passes. The ranges fit the
			// byte and short casts made when the date is stored.
			if (day < 1 || day > 31 || month < 1 || month > 12 || year < 1920 || year > 2047)
				return null;
			return new int[] { day, month, year };
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return true when the fields shown can be sent */
	public boolean isValid() {
		// This is false until show has built the fields.
		return nicknameField != null && checkFields() == null;
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == returnCommand) {
			if (required) {
				// no account yet: the main menu asks whether to quit
				MainMenuScreen menu = (MainMenuScreen) app.screens.getScreen((byte) 0);
				menu.setQuitPending(true);
				app.screens.pushScreen(menu);
			}
			app.screens.showPrevious();
		} else if (command == okCommand) {
			String error = checkFields();
			if (error != null) {
				showAlert("Registration information", error);
				return;
			}
			ContactInfo id = app.getConnection().getPleexIdStore();
			id.setNickname(nicknameField.getText().trim());
			id.setPhone(phoneField.getText().trim());
			id.setEmail(emailField.getText().trim());
			int[] birthDate = parseBirthDate();
			if (birthDate != null)
				id.setBirthDate((byte) birthDate[0], (byte) birthDate[1], (short) birthDate[2]);
			id.setUrl(urlField.getText().trim());
			if (passwordField != null)
				id.setPassword(passwordField.getText());
			// where the result leads: the registration gate while there is no account,
			// else back to this form (popped again once the update is done)
			if (required)
				app.screens.pushScreen(app.screens.getScreen((byte) 0));
			else
				app.screens.pushScreen(this);
			PhoneUpdateForm task = new PhoneUpdateForm();
			// A record id of -1 means no account record yet, so the task creates one instead of
			// updating it.
			task.setUpdating(id.getRecordId() != -1);
			try {
				task.execute();
			} catch (IOException e) {
				// This pops the screen pushed just above, since the task never started; showAlert
				// pushes this form again.
				app.screens.popScreen();
				showAlert("Updating failure", "Transmission has failed.\nCheck that your telephone is correctly set to access the data network (Wap/Internet).");
			}
		}
	}

	private void showAlert(String title, String text) {
		app.screens.pushScreen(this);
		Alert alert = (Alert) app.screens.getScreen((byte) 23);
		alert.setTitle(title);
		alert.setMessage(text);
		alert.show();
		MainCanvas2.show(app.getDisplay(), alert);
	}
}
