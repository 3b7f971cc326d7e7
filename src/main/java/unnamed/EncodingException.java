package unnamed;

/**
 * A checked exception declared by Channel.receive, so its callers must catch it or pass it on.
 */
public class EncodingException extends Exception {
	public EncodingException(String message) {
		super(message);
	}
}
