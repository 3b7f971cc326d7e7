/*
 * Shares one L2capListener with subclasses; resetState stops it and then calls clearInstance.
 */
package unnamed;

public abstract class Transmitter2 {
	protected L2capListener connection;

	public void addListener(ConnectionListener receiver) {
		connection.addListener(receiver);
	}

	public void resetState()
	{
		connection.stop ();

		clearInstance ();
	}

	protected abstract void clearInstance();

}
