package unnamed;

public class ConnectionExistsException extends BtException {
	public ConnectionExistsException(String message) {
		super(message);
	}
}
