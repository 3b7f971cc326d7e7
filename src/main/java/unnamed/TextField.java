package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * The app's own editable text item. Keys are typed as on a phone keypad: a digit key pressed again
 * within a second gives the next letter of that key; '#' switches upper case, '*' gives symbols, CLEAR
 * deletes the last character. Numeric and phone number fields take the digits as they are. Keys of a
 * computer keyboard are taken as the characters they send.
 * Constraints use the lcdui codes: 0 ANY, 1 EMAILADDR, 2 NUMERIC, 3 PHONENUMBER, 4 URL, 5 DECIMAL,
 * 0x10000 PASSWORD, 0x20000 UNEDITABLE.
 */
public class TextField extends TextItem {

	public static final int NUMERIC = 2;
	public static final int PHONENUMBER = 3;
	public static final int DECIMAL = 5;
	public static final int PASSWORD = 0x10000;
	public static final int UNEDITABLE = 0x20000;
	/** the CLEAR key of the phone */
	public static final int KEY_CLEAR = -8;

	private static final String[] KEY_CHARS = {
		" 0", ".,?!1-@'", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"
	};
	private static final String SYMBOLS = "*+#/=()&:;\"";
	/** the time after which a key pressed again starts a new character */
	private static final long MULTITAP_DELAY = 1000;

	private final StringBuffer value = new StringBuffer();
	private int maxSize;
	private final int constraints;
	private boolean upperCase;
	private int lastKey;
	private int tapIndex;
	private long lastTapTime;

	public TextField(String label, String text, int maxSize, int constraints) {
		// An uneditable field passes 0 to TextItem where an editable one passes 2.
		super(label, null, ((constraints & UNEDITABLE) != 0) ? 0 : 2, null);
		this.maxSize = maxSize;
		this.constraints = constraints;
		setText(text);
	}

	public String getText() {
		return value.toString();
	}

	public void setText(String text) {
		value.setLength(0);
		if (text != null) {
			// A longer text keeps only its first maxSize characters; null leaves the field empty.
			value.append((text.length() > maxSize) ? text.substring(0, maxSize) : text);
		}
		// The next keypad press starts a new character instead of changing the last one of the new
		// text.
		lastKey = 0;
		showValue();
	}

	public void setMaxLength(int maxSize) {
		this.maxSize = maxSize;
		if (value.length() > maxSize) {
			value.setLength(maxSize);
			showValue();
		}
	}

	private boolean isEditable() {
		return (constraints & UNEDITABLE) == 0;
	}

	/**
	 * Shows the value (masked for a password) with a cursor while the field is focused.
	 */
	private void showValue() {
		String shown;
		if ((constraints & PASSWORD) != 0) {
			StringBuffer mask = new StringBuffer();
			for (int i = 0; i < value.length(); i++) {
				mask.append('*');
			}
			shown = mask.toString();
		} else {
			shown = value.toString();
		}
		if (focused && isEditable()) {
			shown += "_";
		}
		super.setText(shown, null);
	}

	/**
	 * An input field takes the whole width it is given.
	 */
	protected void layoutContent(int firstLineWidth, int availWidth) {
		super.layoutContent(availWidth, availWidth);
		width = availWidth;
	}

	protected PropertyBag focus(PropertyBag focusStyle, int direction) {
		PropertyBag previous = super.focus(focusStyle, direction);
		showValue();
		return previous;
	}

	protected void defocus(PropertyBag originalStyle) {
		super.defocus(originalStyle);
		// Otherwise a press after focus returns could still change the last character within the
		// second.
		lastKey = 0;
		showValue();
	}

	protected boolean handleKey(int keyCode, int gameAction) {
		if (!isEditable()) {
			return super.handleKey(keyCode, gameAction);
		}
		// 8 and 127 are the backspace and delete codes of a computer keyboard.
		if (keyCode == KEY_CLEAR || keyCode == 8 || keyCode == 127) {
			if (value.length() > 0) {
				value.setLength(value.length() - 1);
			}
			lastKey = 0;
			showValue();
			return true;
		}
		// The low 16 bits hold the mode and the flags sit above, so NUMERIC | PASSWORD = 0x10002
		// gives mode 2.
		int mode = constraints & 0xFFFF;
		boolean numeric = mode == NUMERIC || mode == PHONENUMBER || mode == DECIMAL;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			if (numeric) {
				// KEY_NUM0 to KEY_NUM9 equal the codes of '0' to '9', so the cast gives the digit
				// itself.
				insert((char) keyCode);
			} else {
				// For example, '2' gives index 2, "abc2".
				typeKey(keyCode, KEY_CHARS[keyCode - Canvas.KEY_NUM0]);
			}
			return true;
		}
		if (keyCode == Canvas.KEY_STAR) {
			if (mode == PHONENUMBER) {
				// A phone number's first star gives '+'; later ones give '*'.
				insert(value.length() == 0 ? '+' : '*');
			} else if (mode == DECIMAL) {
				insert('.');
			} else if (!numeric) {
				typeKey(keyCode, SYMBOLS);
			}
			// The star is taken even where it types nothing, as in NUMERIC.
			return true;
		}
		if (keyCode == Canvas.KEY_POUND) {
			if (mode == PHONENUMBER) {
				insert('#');
			} else if (!numeric) {
				upperCase = !upperCase;
				lastKey = 0;
			}
			return true;
		}
		// Codes below 32, negative key codes and every key of a numeric field go on to the item.
		if (keyCode >= 32 && keyCode < 0xFFFF && !numeric) {
			insert((char) keyCode);
			return true;
		}
		return super.handleKey(keyCode, gameAction);
	}

	/**
	 * A keypad key: the same key again within the delay replaces the last character by the key's next one.
	 */
	private void typeKey(int keyCode, String chars) {
		long now = System.currentTimeMillis();
		// The length check keeps setCharAt from index -1 once the value is empty.
		if (keyCode == lastKey && now - lastTapTime < MULTITAP_DELAY && value.length() > 0) {
			// The taps wrap around: on "abc2", the fourth press gives '2' and the fifth 'a' again.
			tapIndex = (tapIndex + 1) % chars.length();
			value.setCharAt(value.length() - 1, caseOf(chars.charAt(tapIndex)));
			showValue();
		} else {
			tapIndex = 0;
			if (value.length() >= maxSize) {
				// the field is full: the key types nothing, so its next press has no letter to change
				lastKey = 0;
				return;
			}
			insert(caseOf(chars.charAt(0)));
		}
		// Set after insert, which clears lastKey.
		lastKey = keyCode;
		lastTapTime = now;
	}

	private char caseOf(char c) {
		// Digits and symbols have no upper case and stay as they are.
		return upperCase ? Character.toUpperCase(c) : c;
	}

	private void insert(char c) {
		lastKey = 0;
		// A full field drops the character, but lastKey is cleared all the same.
		if (value.length() < maxSize) {
			value.append(c);
			showValue();
		}
	}

	protected String getTypeName() {
		return "textfield";
	}
}
