package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Class that provides timeout functionality for asynchronous requests */
public class TimedRequest
	implements Connection
{
	protected String name;
	protected int kind;
	protected int state = -1;
	private int timerFlag = 0;
	private Connection listener = null;
	private boolean complete;
	private CancellableTask timeoutTask = null;
	private String errorMessage = null;

	protected TimedRequest(String name, int type)
	{
		this.name = name;
		this.kind = type;
	}

	protected void begin(Connection req)
	{
		state = 0;
		attach(req);
	}

	public void start()
	{
		// nothing to do
	}

	protected void fail(int state, String error)
	{
		// cancel the current timer
		cancelTimeout();

		if (claimTimer())
		{
			// change state to error out
			this.state = state;
			errorMessage = error;
			listener.start();
		}
	}

	public void handleError(Throwable error)
	{
		// nothing to do
	}

	public void release()
	{
		if (!isStarted())
			// this was handled before being started
			return;

		UploadManager.removeTask(this);
	}

	protected boolean isStarted()
	{
		return (state != -1);
	}

	protected boolean isQueued()
	{
		return (state == 0);
	}

	public void attach(Connection newListener)
	{
		timerFlag = 0;
		listener = newListener;

        RequestQueue taskQueue = UploadManager.getInstance().getTaskQueue();
        taskQueue.register(this);
	}

	public void send(OutputStream os) throws IOException
	{
		listener.send(os);

		// start a timer now unless the listener postpones it
		// until flush() is invoked
		complete = listener.isConnected();
		if (!complete)
		{
			timeoutTask = new CancellableTask(this);
			UploadManager.getInstance().getTimer().schedule(timeoutTask, 180000L);
		}
	}

	public void receive(InputStream is) throws IOException
	{
		listener.receive(is);
	}

	public void stop()
	{
		listener.stop();
	}

	public void handleFailure(Throwable t)
	{
		cancelTimeout();
		if (claimTimer())
		{
			if (isQueued())
				listener.handleError(t);
			else
				listener.handleFailure(t);
		}

		if (!isStarted())
		{
			UploadManager.removeTask(this);
		}
	}

	public boolean isConnected()
	{
		return complete;
	}

	public void flush(OutputStream os) throws IOException
	{
		listener.flush(os);

		// start a timer (timer delayed until content is finished sending)
		timeoutTask = new CancellableTask(this);
		UploadManager.getInstance().getTimer().schedule(timeoutTask, 180000L);
	}

	protected synchronized void setTimerState(int value)
	{
		timerFlag = value;
	}

	protected synchronized int getTimerState()
	{
		return timerFlag;
	}

	protected String getErrorMessage()
	{
		return errorMessage;
	}

	protected synchronized boolean claimTimer()
	{
		if (timerFlag != 0)
		{
			timerFlag = 0;
			return true;
		}

		return false;
	}

	public void onTimeout()
	{
		if (claimTimer())
		{
			Exception e = new Exception("wan: Timer expired");
			if (isQueued())
				listener.handleError(e);
			else
				listener.handleFailure(e);
		}

		if (!isStarted())
		{
			UploadManager.removeTask(this);
		}
	}

    protected void cancelTimeout()
    {
        if (timeoutTask != null)
        {
            timeoutTask.cancelTask();
            timeoutTask = null;
        }
    }
}
