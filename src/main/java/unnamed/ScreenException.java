package unnamed;

/**
 * Thrown out of a ScreenHost's refresh() when the screen cannot be prepared;
 * the host has then set up the screen to show instead (its getDisplayable()).
 */
public class ScreenException extends RuntimeException {

	public ScreenException(String message) {
		super(message);
	}
}
