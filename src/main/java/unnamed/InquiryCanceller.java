package unnamed;

/***
 * Kills a running discovery after a given amount of time.
 *
 */
final class InquiryCanceller implements Runnable
{
	private final BluetoothScanner owner;
	private Thread thread;


	/**
	 * The thread starts here, so owner must already be set up before this is constructed.
	 */
	public InquiryCanceller (BluetoothScanner owner)
	{
		this.owner = owner;

		thread = new Thread (this, "DiscoveryKiller");
		thread.start ();
	}


	/***
	 * Stops this thread.
	 */
	public void shutdown ()
	{
		// notifyAll wakes the run loop. join returns only once run sees owner.alive false, so
		// alive must be cleared before calling this.
		synchronized (this)
		{
			notifyAll ();
		}

		try
		{
			thread.join ();
		}
		catch (InterruptedException e)
		{ }
	}


	public void run()
	{

		// Waits while discovery can't be cancelled, waits 3 more seconds, then cancels the
		// inquiry; this repeats until owner.alive is false.
		while (owner.alive)
		{
			synchronized (this)
			{
				try
				{

					/*
					 * Don't run unless discovery is in progress
					 * and not already being cancelled.
					 */
					if (owner.alive && (owner.running ||
					    owner.state != 1 ||
					    owner.cancelling))
					{
						wait ();
					}

					/* We might have been shutdown */
					if (! owner.alive)
						continue;

					/* Sleep for 3 seconds before cancelling */
					wait (3000L);
				}
				catch (InterruptedException e)
				{
					continue;
				}
			}

			/* We might have been shutdown */
			if (! owner.alive || owner.state != 1)
				continue;

			synchronized (owner.lock)
			{
				if (owner.state == 1 &&
				    owner.inquiryPending)
				{
					owner.cancelling = true;
				}

				// cancelInquiry is called even when cancelling was not set.
				owner.agent.cancelInquiry (owner.instance);
			}
		}
	}
}
