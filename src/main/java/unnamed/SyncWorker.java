package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Swaps profiles with the devices in range, one device at a time, on its own thread.
 * Outgoing (enqueue): open the profile service, send our ProfileMessage, receive the
 * peer's, close. Incoming (submit, a link the peer opened): receive the peer's message,
 * reply with ours, and leave the closing to the peer. Either device may start (the one
 * whose profiles changed must be able to send them); when both open links at once,
 * SessionRegistry keeps the one started by the higher address.
 */
public class SyncWorker extends Thread implements ChannelListener {
	/**
	 * Both devices must open this same service id for the exchange to take place.
	 */
	private static final String SERVICE = "dece1949f9ee416faca857345dd6ab0e";

	// longest wait for the peer's message
	private static final long RECEIVE_TIMEOUT = 30000L;

	// longest wait for our message (and its files) to go out
	private static final long SEND_TIMEOUT = 120000L;

	// longest wait for the peer to close the link after our reply (it has the whole reply
	// by then; the wait only lets it read the last packet before we close)
	private static final long CLOSE_TIMEOUT = 3000L;

	private static final Vector listeners = new Vector();

	// pending jobs: Object[] { RetryPolicy, Channel (null for an outgoing exchange) }
	private static final Vector jobs = new Vector();

	// device address -> Integer account id of its owner, learnt from its messages
	private static final Hashtable peerIds = new Hashtable();

	private static SyncWorker worker;

	private volatile boolean running = true;
	private Channel current;
	private boolean sent;
	private Throwable failure;

	private SyncWorker() {
		super("SyncWorker");
	}

	public static void addListener(SyncListener listener) {
		synchronized (listeners) {
			// Adding the same listener twice has no effect.
			if (!listeners.contains(listener))
				listeners.addElement(listener);
		}
	}

	/**
	 * Queues an exchange with the device, unless it is blocked or failed too often.
	 */
	public static void enqueue(RetryPolicy policy) {
		if (!policy.isAvailable())
			return;
		synchronized (jobs) {
			for (int i = 0; i < jobs.size(); i++) {
				// Any pending job for the device, incoming or outgoing, makes a new outgoing one
				// needless.
				if (((Object[]) jobs.elementAt(i))[0].equals(policy))
					return;
			}
			jobs.addElement(new Object[] { policy, null });
			wakeWorker();
		}
	}

	/**
	 * Takes a link the device opened to the profile service.
	 * 
	 * @return false if the device is not served (the caller closes the link)
	 */
	public static boolean submit(RetryPolicy policy, Channel link) {
		if (!policy.isAvailable())
			return false;
		synchronized (jobs) {
			// this exchange makes a queued outgoing one needless
			for (int i = jobs.size() - 1; i >= 0; i--) {
				Object[] job = (Object[]) jobs.elementAt(i);
				if (job[1] == null && job[0].equals(policy))
					jobs.removeElementAt(i);
			}
			jobs.addElement(new Object[] { policy, link });
			wakeWorker();
		}
		return true;
	}

	/**
	 * Drops the pending exchanges and stops the one in progress.
	 */
	public static void cancelAll() {
		SyncWorker stopped;
		synchronized (jobs) {
			for (int i = 0; i < jobs.size(); i++)
				closeQuietly((Channel) ((Object[]) jobs.elementAt(i))[1]);
			jobs.removeAllElements();
			stopped = worker;
			// Cleared so that the next enqueue or submit starts a new thread; the old one ends
			// when it sees running is false.
			worker = null;
			if (stopped != null)
				stopped.running = false;
			jobs.notifyAll();
		}
		if (stopped != null) {
			Channel link;
			// current is read under the worker's lock, which setCurrent also takes. Since running
			// is already false, a link is either seen here or refused by setCurrent. notifyAll
			// also ends a wait in sendAndWait.
			synchronized (stopped) {
				link = stopped.current;
				stopped.notifyAll();
			}
			closeQuietly(link);
		}
	}

	// called with the jobs lock held
	private static void wakeWorker() {
		// The thread is started by the first job and then reused; cancelAll clears it.
		if (worker == null) {
			worker = new SyncWorker();
			worker.start();
		}
		jobs.notifyAll();
	}

	private static void closeQuietly(Channel link) {
		if (link == null)
			return;
		try {
			link.close();
		} catch (IOException e) {
		}
	}

	public void run() {
		while (true) {
			Object[] job;
			synchronized (jobs) {
				while (running && jobs.size() == 0) {
					try {
						jobs.wait();
					} catch (InterruptedException e) {
					}
				}
				// A cancelled worker returns without taking a job, even if new jobs are queued.
				if (!running)
					return;
				job = (Object[]) jobs.elementAt(0);
				jobs.removeElementAt(0);
			}

			RetryPolicy policy = (RetryPolicy) job[0];
			Channel link = (Channel) job[1];
			fireStarted(policy);
			try {
				if (link == null)
					exchangeOutgoing(policy);
				else
					exchangeIncoming(policy, link);
				// A successful exchange clears the retry count. A ConnectionExistsException
				// neither clears it nor counts as a failure.
				policy.reset();
			} catch (ConnectionExistsException e) {
				// the peer is already talking to us on another link
			} catch (Exception e) {
				policy.recordFailure();
			} finally {
				// Ended is fired for every exchange that was started, whether it succeeded or
				// failed.
				fireStopped(policy);
			}
		}
	}

	private void exchangeOutgoing(RetryPolicy policy) throws Exception {
		DeviceBase device = policy.getKey();
		Channel link = device.openConnection(SERVICE);
		try {
			setCurrent(link);
			Integer known = (Integer) peerIds.get(device.getAddress());
			// -1 when the peer's account id has not been learnt yet. Entries in peerIds are never
			// removed.
			sendAndWait(link, buildMessage(known == null ? -1 : known.intValue()));

			DataRecord reply = link.receive(RECEIVE_TIMEOUT);
			if (!(reply instanceof ProfileMessage))
				throw new IOException("No profiles received from " + device.getFriendlyName());
			ProfileMessage received = (ProfileMessage) reply;
			peerIds.put(device.getAddress(), new Integer(received.getSenderId()));
			fireReceived(policy, received, 2);
		} finally {
			setCurrent(null);
			// The listener is removed before the close, so the close cannot set sent or failure
			// afterwards.
			link.removeListener(this);
			closeQuietly(link);
		}
	}

	private void exchangeIncoming(RetryPolicy policy, Channel link) throws Exception {
		try {
			setCurrent(link);
			DataRecord first = link.receive(RECEIVE_TIMEOUT);
			if (!(first instanceof ProfileMessage))
				throw new IOException("No profiles received from " + policy.getKey().getFriendlyName());
			ProfileMessage received = (ProfileMessage) first;
			int peerId = received.getSenderId();
			peerIds.put(policy.getKey().getAddress(), new Integer(peerId));

			// our reply is built before the listeners mark our profiles as given to the peer
			sendAndWait(link, buildMessage(peerId));
			// Fired only after our reply has gone out.
			fireReceived(policy, received, 1);

			// the peer closes the link once it has our reply
			try {
				link.receive(CLOSE_TIMEOUT);
			} catch (Exception e) {
				// closed by the peer
			}
		} finally {
			setCurrent(null);
			link.removeListener(this);
			closeQuietly(link);
		}
	}

	private ProfileMessage buildMessage(int peerId) throws IOException {
		ProfileStore store = ProfileStore.getInstance();
		Vector extras = new Vector();
		ProfileMessage message = new ProfileMessage(store.serialize(peerId, extras), store.readPleexId());
		// serialize fills extras; each string becomes an attachment of the message.
		for (int i = 0; i < extras.size(); i++)
			message.addAttachment(new Attachment((String) extras.elementAt(i)));
		return message;
	}

	private synchronized void setCurrent(Channel link) throws IOException {
		if (link != null) {
			// Refuses a new link once the worker is cancelled, so cancelAll cannot miss it.
			if (!running)
				throw new IOException("Cancelled");
			link.addListener(this);
		}
		current = link;
	}

	private void sendAndWait(Channel link, DataRecord message) throws IOException {
		synchronized (this) {
			// Reset before send, because the callbacks may fire before send returns.
			sent = false;
			failure = null;
		}
		link.send(message);
		synchronized (this) {
			long end = System.currentTimeMillis() + SEND_TIMEOUT;
			long left;
			// Remaining time is recomputed after each wake, so interrupts and early wakes only
			// re-check. A cancel leaves sent false and ends in "Profiles not sent".
			while (running && !sent && failure == null && (left = end - System.currentTimeMillis()) > 0) {
				try {
					wait(left);
				} catch (InterruptedException e) {
				}
			}
			// A reported failure wins over a timeout.
			if (failure != null)
				throw new IOException("Failed to send profiles: " + failure.getMessage());
			if (!sent)
				throw new IOException("Profiles not sent");
		}
	}

	public synchronized void onCloseMessage(Channel channel, DataRecord message) {
		// A close message from the channel is taken as our message having gone out.
		sent = true;
		notifyAll();
	}

	public boolean handleMessage(Channel channel, DataRecord message) {
		// left for receive()
		return false;
	}

	public synchronized void onSendFailed(Channel channel, DataRecord message, Exception error) {
		failure = error;
		notifyAll();
	}

	public synchronized void onReceiveFailed(Channel channel, Throwable error) {
		failure = error;
		notifyAll();
	}

	private static SyncListener[] currentListeners() {
		synchronized (listeners) {
			// A copy is taken so the listeners run without the lock held and may add listeners
			// themselves.
			SyncListener[] copy = new SyncListener[listeners.size()];
			listeners.copyInto(copy);
			return copy;
		}
	}

	private static void fireStarted(RetryPolicy policy) {
		SyncListener[] current = currentListeners();
		for (int i = 0; i < current.length; i++)
			current[i].onExchangeStarted(policy);
	}

	private static void fireStopped(RetryPolicy policy) {
		SyncListener[] current = currentListeners();
		for (int i = 0; i < current.length; i++)
			current[i].onExchangeEnded(policy);
	}

	private static void fireReceived(RetryPolicy policy, ProfileMessage message, int messageType) {
		SyncListener[] current = currentListeners();
		for (int i = 0; i < current.length; i++)
			current[i].onMessageReceived(policy, message, messageType, message.getSenderId());
	}
}
