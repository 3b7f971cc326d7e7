package unnamed;

public class ServiceNotFoundException extends BtException {
	public ServiceNotFoundException(String message) {
		super(message);
	}
}
