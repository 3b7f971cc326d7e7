package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A message link to a remote device for one service. Once the link is attached, a
 * MessageDispatcher sends the queued messages and hands the received ones to the
 * listeners (or to a waiting receive call).
 */
public abstract class Channel {
	protected DeviceBase remoteDevice;

	// closing an accepted link tells the service listener's listeners
	protected boolean accepted;

	// set by the dispatcher when the link failed
	IOException failure;

	MessageDispatcher dispatcher;

	protected final Vector listeners = new Vector();

	/**
	 * incoming is true for a link the peer opened.
	 */
	protected Channel(DeviceBase device, boolean incoming) {
		this.remoteDevice = device;
		this.accepted = incoming;
	}

	public DeviceBase getRemoteDevice() {
		return remoteDevice;
	}

	public abstract String getKey();

	public String describe() {
		return toString();
	}

	/**
	 * @return true when received data is waiting on the link
	 */
	public abstract boolean isReady() throws IOException;

	/**
	 * Sends the bytes read from the stream (one encoded message) over the link.
	 */
	public abstract void handleInput(InputStream input) throws IOException;

	/**
	 * Receives one message from the link into the stream.
	 * 
	 * @return false if nothing was received for this link
	 */
	public abstract boolean handleOutput(OutputStream output) throws IOException;

	protected abstract void doClose();

	/**
	 * Called once the link is up: starts the dispatcher.
	 */
	protected void onAttach() {
		// A new attach clears the last failure, so send works again.
		failure = null;
		dispatcher = new MessageDispatcher(this);
		dispatcher.start();
	}

	/**
	 * Queues a message; the listeners hear when it is sent (onCloseMessage) or failed.
	 */
	public void send(DataRecord message) throws IOException {
		// A failed link throws the dispatcher's error again instead of queueing the message.
		if (failure != null)
			throw failure;
		if (dispatcher == null)
			throw new IOException("Not connected: " + describe());
		dispatcher.send(message, (short) 0);
	}

	/**
	 * Waits up to timeout ms (0: no limit) for a message that no listener took.
	 * 
	 * @return the message, or null on timeout or when the link is closed
	 */
	public DataRecord receive(long timeout) throws IOException, VersionException, EncodingException {
		if (dispatcher == null)
			throw new IOException("Not connected: " + describe());
		return dispatcher.receive(timeout);
	}

	public void close() throws IOException {
		if (dispatcher != null)
			dispatcher.shutdown();
		doClose();
	}

	public void addListener(ChannelListener listener) {
		synchronized (listeners) {
			// A listener is kept once; adding it again does not offer it the queued messages a
			// second time.
			if (listeners.contains(listener))
				return;
			listeners.addElement(listener);
		}

		// a message may have come in before anyone listened (a peer's first message on
		// an accepted link): offer it unless a receive() call is waiting for it
		if (dispatcher != null) {
			Vector queue = dispatcher.receiveQueue;
			synchronized (queue) {
				// A waiting receive() gets the queued messages instead of the new listener.
				if (dispatcher.receiverWaiting)
					return;
				// i moves on only when a message stays, because removing one shifts the next into
				// its place.
				for (int i = 0; i < queue.size();) {
					LoadResult result = (LoadResult) queue.elementAt(i);
					// Loads that failed stay in the queue.
					if (!result.hasError() && listener.handleMessage(this, result.getContent()))
						queue.removeElementAt(i);
					else
						i++;
				}
			}
		}
	}

	public void removeListener(ChannelListener listener) {
		synchronized (listeners) {
			listeners.removeElement(listener);
		}
	}

	// a copy, so that listeners may remove themselves while told
	private ChannelListener[] currentListeners() {
		synchronized (listeners) {
			ChannelListener[] copy = new ChannelListener[listeners.size()];
			listeners.copyInto(copy);
			return copy;
		}
	}

	boolean notifyHandled(DataRecord message) {
		ChannelListener[] current = currentListeners();
		for (int i = 0; i < current.length; i++) {
			// The first listener that handles the message takes it and the others are not asked;
			// false means none took it.
			if (current[i].handleMessage(this, message))
				return true;
		}
		return false;
	}

	void notifySent(DataRecord message) {
		ChannelListener[] current = currentListeners();
		for (int i = 0; i < current.length; i++)
			current[i].onCloseMessage(this, message);
	}

	void notifyError(DataRecord message, IOException error) {
		ChannelListener[] current = currentListeners();
		for (int i = 0; i < current.length; i++)
			current[i].onSendFailed(this, message, error);
	}

	void notifyFailure(Throwable error) {
		ChannelListener[] current = currentListeners();
		for (int i = 0; i < current.length; i++)
			current[i].onReceiveFailed(this, error);
	}
}
