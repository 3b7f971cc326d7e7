package unnamed;

import java.io.IOException;
import java.util.Vector;

/** Class that dispatches messages and receives messages */
public class MessageDispatcher extends Thread
{
	/**
	 * The dispatcher thread writes queued messages and reads incoming ones; send queue items are
	 * ItemRef and receive queue items are LoadResult. Both queues also serve as the monitors for
	 * their waits.
	 */
	protected final Vector sendQueue;
	protected final Vector receiveQueue;
	protected boolean running;
	/**
	 * Volatile because the dispatcher reads it without holding receiveQueue to choose between
	 * handing a message or error to a blocked receive() and notifying the connection.
	 */
	protected volatile boolean receiverWaiting;
	protected IOException sendError;
	// the message being sent
	private ItemRef sending;
	private final Channel connection;

	public MessageDispatcher(Channel connection)
	{
		super("MessageDispatcher-" + connection.describe());

		this.connection = connection;
		this.sendQueue = new Vector();
		this.receiveQueue = new Vector();
		this.running = true;
		this.receiverWaiting = false;
	}

	public void shutdown()
	{
		running = false;

		synchronized (sendQueue)
		{
			sendQueue.notifyAll();
		}
	}

	/**
	 * With flag bit 2 set the caller blocks until the dispatcher has finished this item, and a
	 * send failure is rethrown here. An interrupt or shutdown() ends the wait without an error.
	 */
	public void send(DataRecord message, short flags) throws IOException
	{
		ItemRef item = new ItemRef(connection, message, flags);
		synchronized (sendQueue)
		{
			sendQueue.addElement(item);
			sendQueue.notifyAll();

			if ((flags & 2) != 0)
			{
				// we're waiting for the send to complete
				try
				{
					// The item leaves the queue before it is written, so "sending" covers the gap
					// between removal and completion.
					while (running && (sendQueue.contains(item) || sending == item))
						sendQueue.wait();

					if (sendError != null)
						throw sendError;
				}
				catch (InterruptedException ie) {}
			}
		}
	}

	/**
	 * A negative timeout never waits and only takes a message already queued. Zero waits with no
	 * limit, as Object.wait(0) does. Returns null on timeout or after shutdown.
	 */
	public DataRecord receive(long timeout) throws IOException, VersionException, EncodingException
	{
		boolean timedout = false;
		LoadResult result = null;

		synchronized (receiveQueue)
		{
			while (running &&
				   (timeout >= 0) &&
				   receiveQueue.size() == 0)
			{
				try
				{
					receiverWaiting = true;
					receiveQueue.wait(timeout);
					// Any other timeout is waited once, so a wake-up with nothing queued counts as
					// expiry. With zero the loop rechecks running instead.
					if (receiveQueue.size() == 0 && timeout != 0)
					{
						// no messages and the timeout has expired
						timedout = true;
						receiverWaiting = false;
						break;
					}
				}
				catch (InterruptedException ie) {}
				receiverWaiting = false;
			}

			// After shutdown, messages still queued are never returned.
			if (running && !timedout && receiveQueue.size() > 0)
			{
				result = (LoadResult) receiveQueue.elementAt(0);
				receiveQueue.removeElementAt(0);
			}
		}

		if (result == null)
			// no message in a queue
			return null;
		else if (result.hasError())
		{
			// handle the error
			Throwable error = result.getError();
			if (error instanceof RecoverableIOException)
				throw (RecoverableIOException) error;
			else if (error instanceof IOException)
				throw (IOException) error;
			else if (error instanceof VersionException)
				throw (VersionException) error;
			else if (error instanceof EncodingException)
				throw (EncodingException) error;
			// Errors of any other type reach the caller unchecked.
			throw new RuntimeException("Communication error: " + error.getClass().getName() + ": " + error.getMessage());
		}
		else
		{
			// return resulting record
			return result.getContent();
		}
	}

	public void run()
	{
		ItemRef item = null;
		DataRecord message = null;
		Throwable error = null;
		boolean isReceiverError = false;
		
		while (running)
		{
			try
			{
				if (connection.isReady())
				{
					// Null means a message was handled or the read was interrupted, so the loop
					// reads again before sending. Incoming data takes priority over sends.
					error = receiveMessage();
					// check if we had read a message from a server
					if (error != null)
						// we failed during receive
						isReceiverError = true;
					else
						// wait until next one
						continue;
				}
			}
			catch (IOException ioe)
			{
				// failed on the read (detect error)
				running = false;
				connection.failure = ioe;
				error = ioe;
				isReceiverError = true;
			}

			// After a receive error this pass skips sending so the error is delivered first.
			if (!isReceiverError)
			{
				// get message from queue
				synchronized (sendQueue)
				{
					try
					{
						if (sendQueue.size() == 0)
						{
							// no messages, wait a bit
							sendQueue.wait(500);
							continue;
						}
					}
					catch (InterruptedException ie)
					{
						continue;
					}
					
					item = (ItemRef) sendQueue.elementAt(0);
					sendQueue.removeElementAt(0);
					// Set under the lock so a blocked send() never sees its item as neither queued
					// nor in flight.
					sending = item;
				}

				message = item.getItem();

				try
				{
					connection.handleInput(message.newInputStream());

					// Synchronous senders are woken through sendQueue; others learn of completion
					// through notifySent.
					if ((item.getFlags() & 2) != 0)
					{
						synchronized (sendQueue)
						{
							sendError = null;
							sending = null;
							sendQueue.notifyAll();
						}
					}
					else
						connection.notifySent(message);
				}
				catch (IOException ioe)
				{
					running = false;
					connection.failure = ioe;
					error = ioe;
				}
				catch (Throwable e)
				{
					running = false;
					connection.failure = new IOException("Failed to send message: " + e.getClass().getName() + " , " + e.getMessage());
					error = e;
				}
			}

			if (error != null)
			{
				if (isReceiverError)
				{
					// the failure occured during the receive process
					if (receiverWaiting)
						// pass to receiver
						synchronized (receiveQueue)
						{
							receiveQueue.addElement(new LoadResult(connection, error));
							receiveQueue.notify();
						}
					else
						// notify listener
						connection.notifyFailure(error);
				}
				else
				{
					// the failure occurred during the send process
					if ((item.getFlags() & 2) != 0)
					{
						synchronized (sendQueue)
						{
							sendError = connection.failure;
							sending = null;
							sendQueue.notifyAll();
						}
					}
					else
						connection.notifyError(message, connection.failure);
				}

				// Errors that left running true only affect this pass; the loop keeps going.
				if (running)
				{
					// reset error flags and try again
					error = null;
					isReceiverError = false;
				}
			}
		}

		// The connection is closed only after a recorded failure, not after a plain shutdown().
		if (connection.failure != null)
		{
			// close the connection
			try
			{
				connection.close();
			}
			catch (IOException ioe) {}
		}

		// Wakes a blocked receive() so it sees running is false and returns null.
		if (receiverWaiting)
		{
			synchronized (receiveQueue)
			{
				// notify to break a wait state
				receiveQueue.notify();
			}
		}
	}

	/**
	 * Returns null when a message was read, or none was, and the error otherwise. Recoverable,
	 * encoding and version errors leave the dispatcher running; any other failure stops it and
	 * sets connection.failure.
	 */
	private Throwable receiveMessage()
	{
		boolean handled = false;
		DataRecord message = null;
		Throwable error = null;

		try
		{
			message = DataRecord.parse(connection);
			// blank record means that the reader
			// was interupted while reading
			if (message == null)
				return null;

			// While a receive() call is waiting, every message goes to it and the connection
			// listener is skipped.
			if (!receiverWaiting)
                // first ask if it was handled
                handled = connection.notifyHandled(message);

            if (!handled)
				// pass the message on only if
				// listener did not handle it
                synchronized (receiveQueue)
                {
                    receiveQueue.addElement(new LoadResult(connection, message));
                    receiveQueue.notify();
                }
		}
		catch (RecoverableIOException rioe)
		{
			// returned to the dispatcher loop
			error = rioe;
		}
		catch (EncodingException ee)
		{
			// returned to the dispatcher loop
			error = ee;
		}
		catch (VersionException ve)
		{
			// returned to the dispatcher loop
			error = ve;
		}
		catch (IOException ioe)
		{
			// we're in an error state so exit the loop
			// and close the connection
			error = ioe;
			running = false;
			connection.failure = ioe;
		}
		catch (Throwable e)
		{
			// unknown error
			running = false;
			connection.failure = new IOException("Exception while receiving data " + e.getClass().getName() + ":" + e.getMessage());
			error = e;
		}
		
		return error;
	}
}
