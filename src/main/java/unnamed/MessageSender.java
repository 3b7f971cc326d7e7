package unnamed;

/**
 * Singleton that hands callbacks to the scanner under a given name.
 */

public class MessageSender {
	protected static MessageSender instance;
	protected BluetoothScanner scanner = BluetoothScanner.getInstance();

	private MessageSender() {
	}

	/**
	 * Created lazily; synchronized so concurrent first calls share one instance.
	 */
	public static synchronized MessageSender getInstance() {
		if (instance == null)
			instance = new MessageSender();
		return instance;
	}

	public void addListener(ScreenListener callback, String serviceId) {
		scanner.addListener(callback, serviceId);
	}
}
