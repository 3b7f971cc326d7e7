package unnamed;

/**
 * This class represents a standard application exception.
 */
public class AppException extends Exception {
	public AppException() {
	}

	public AppException(String message) {
		super(message);
	}
}
