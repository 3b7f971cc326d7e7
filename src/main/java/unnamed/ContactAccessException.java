package unnamed;

/**
 * The phone's address book could not be read (no permission or no address book).
 */
public class ContactAccessException extends ScreenException {

	public ContactAccessException() {
		super("The address book cannot be read");
	}
}
