package unnamed;

/**
 * Owns the listener of the profile exchange service; the counterpart of ChatManager.
 */
public class ConnectionManager extends Transmitter2 {
	protected static Transmitter2 instance;

	private ConnectionManager () throws UploadException
	{
		connection = L2capListener.getInstance ("dece1949f9ee416faca857345dd6ab0e", "ProfileLink");
	}

	public synchronized static ConnectionManager getInstance () throws UploadException
	{
		if (instance == null)
			instance = new ConnectionManager ();

		return (ConnectionManager) instance;
	}


	protected void clearInstance ()
	{
		synchronized (getClass ())
		{
			instance = null;
		}
	}

}
