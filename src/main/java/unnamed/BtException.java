package unnamed;

/**
 * A Bluetooth link could not be opened (no service, unsupported URL, link already there).
 */
public class BtException extends Exception {
	public BtException(String message) {
		super(message);
	}
}
