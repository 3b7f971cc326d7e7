package unnamed;

import java.util.TimerTask;

/** Timer task that reports the expiry of a request to its owner. */
public class CancellableTask extends TimerTask
{
	private final TimedRequest owner;

	public CancellableTask(TimedRequest owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		owner.onTimeout();
	}

	public void cancelTask()
	{
		cancel();
	}
}
