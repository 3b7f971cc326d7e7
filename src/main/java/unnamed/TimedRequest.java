/*
 * Wraps another Connection as its listener, forwarding send, receive, flush and stop, and adds a
 * 180-second timeout scheduled on the UploadManager timer. A nonzero request id acts as a one-shot
 * token: claimTimer hands it out once, so of openSession, handleFailure and onTimeout only the
 * first to claim acts. While the session is opening, errors go to the listener's handleError, and
 * afterwards to handleFailure.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Class that provides timeout functionality for asynchronous requests */
public class TimedRequest
	implements Connection
{
	protected String service;
	protected int destinationId;
	/**
	 * -1 means no session was used, 0 means one is being opened, and any other value is the
	 * granted session.
	 */
	protected int sessionId = -1;
	private int requestId = 0;
	private Connection listener = null;
	private boolean hasAttachment;
	private CancellableTask timeoutTask = null;
	private String serviceUrl = null;

	protected TimedRequest(String service, int destinationId)
	{
		this.service = service;
		this.destinationId = destinationId;
	}

	protected void begin(Connection req)
	{
		sessionId = 0;
		attach(req);
	}

	public void start()
	{
		// nothing to do
	}

	protected void openSession(int sessionId, String url)
	{
		// cancel the current timer
		cancelTimeout();

		if (claimTimer())
		{
			// keep the session granted and the address to send to
			this.sessionId = sessionId;
			serviceUrl = url;
			listener.start();
		}
	}

	public void handleError(Throwable error)
	{
		// nothing to do
	}

	public void release()
	{
		if (!usesSession())
			// this was handled before being started
			return;

		UploadManager.removeTask(this);
	}

	protected boolean usesSession()
	{
		return (sessionId != -1);
	}

	protected boolean isOpeningSession()
	{
		return (sessionId == 0);
	}

	public void attach(Connection newListener)
	{
		requestId = 0;
		listener = newListener;

        RequestQueue taskQueue = UploadManager.getInstance().getTaskQueue();
        taskQueue.register(this);
	}

	public void send(OutputStream os) throws IOException
	{
		listener.send(os);

		// start a timer now unless the listener postpones it
		// until flush() is invoked
		hasAttachment = listener.isConnected();
		// A connected listener delays the timer until flush, so long uploads are timed from when
		// sending ends.
		if (!hasAttachment)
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
			if (isOpeningSession())
				listener.handleError(t);
			else
				listener.handleFailure(t);
		}

		// Only requests that never used a session are removed here; otherwise release does the
		// removal.
		if (!usesSession())
		{
			UploadManager.removeTask(this);
		}
	}

	public boolean isConnected()
	{
		return hasAttachment;
	}

	public void flush(OutputStream os) throws IOException
	{
		listener.flush(os);

		// start a timer (timer delayed until content is finished sending)
		timeoutTask = new CancellableTask(this);
		UploadManager.getInstance().getTimer().schedule(timeoutTask, 180000L);
	}

	protected synchronized void setRequestId(int id)
	{
		requestId = id;
	}

	protected synchronized int getRequestId()
	{
		return requestId;
	}

	protected String getServiceUrl()
	{
		return serviceUrl;
	}

	/**
	 * Example: with request id 7 the first call sets it to 0 and returns true; every later call
	 * returns false until setRequestId is called again.
	 */
	protected synchronized boolean claimTimer()
	{
		if (requestId != 0)
		{
			requestId = 0;
			return true;
		}

		return false;
	}

	public void onTimeout()
	{
		if (claimTimer())
		{
			Exception e = new Exception("wan: Timer expired");
			if (isOpeningSession())
				listener.handleError(e);
			else
				listener.handleFailure(e);
		}

		if (!usesSession())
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
