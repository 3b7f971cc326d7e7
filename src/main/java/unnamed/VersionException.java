package unnamed;

/**
 * Thrown when a message's version byte differs, as BluetoothTest shows.
 */
public class VersionException extends Exception {
	public VersionException(String message) {
		super(message);
	}
}
