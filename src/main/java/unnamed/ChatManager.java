/*
 * Lazily created singleton whose constructor opens one listener connection; clearInstance drops it
 * so the next getInstance builds anew.
 */
package unnamed;

public class ChatManager extends Transmitter2 {
	protected static Transmitter2 instance;

	private ChatManager () throws UploadException
	{
		connection = L2capListener.getInstance ("d3643ad2fe2011db8be00018f3b3887c", "TalkLink");
	}

	public synchronized static ChatManager getInstance () throws UploadException
	{
		if (instance == null)
			instance = new ChatManager ();

		return (ChatManager) instance;
	}


	protected void clearInstance ()
	{
		// Same monitor the static synchronized getInstance holds.
		synchronized (getClass ())
		{
			instance = null;
		}
	}

}
