package unnamed;

/**
 * The body of a received message cannot be decoded.
 */
public class InvalidMessageException extends RecoverableIOException {
	public InvalidMessageException(String message) {
		super(message);
	}
}
