package unnamed;

/**
 * A BtException about a URL, carrying only its message.
 */
public class UnsupportedUrlException extends BtException {
	public UnsupportedUrlException(String message) {
		super(message);
	}
}
