package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * Looks for nearby devices over and over: an inquiry, then a service search for each
 * device and each registered service UUID (one UUID at a time: a record must hold every
 * UUID of a search set), then a pause. The listeners of a UUID hear of each device that
 * offers it. suspend() stops new cycles (and cancels a running inquiry after a while) so
 * that connections are not slowed down; resume() lets them go on.
 */
public class BluetoothScanner implements DiscoveryListener, Runnable {
	// pause between two cycles
	private static final long CYCLE_PAUSE = 30000L;

	// longest wait for an inquiry or a service search to end
	private static final long SEARCH_TIMEOUT = 60000L;

	static BluetoothScanner instance;

	// the scanning thread is alive
	boolean alive;

	// scanning allowed (false while suspended)
	boolean running = true;

	// 0 idle, 1 inquiry, 2 service search, 3 done or failed
	int state = 0;

	// cancelInquiry already issued
	boolean cancelling;

	boolean inquiryPending;

	// -1 not finished, 0 completed, 1 cancelled, 2 error
	int inquiryResult;

	final Object lock = new Object();

	// the inquiry thread tells it has started
	final Object inquiryStarted = new Object();

	DiscoveryAgent agent;

	int searchTransactionId;

	UUID[] searchUuids;

	// Integer transaction id -> RemoteBtDevice
	final Hashtable serviceDevices = new Hashtable();

	// service UUID -> Vector of ScreenListener, in order of registration
	private final Hashtable listenersByUuid = new Hashtable();
	private final Vector uuids = new Vector();
	private final Vector listeners = new Vector();

	// devices found by the current inquiry
	private final Vector found = new Vector();

	// device and UUID of the running service search
	private RemoteBtDevice currentDevice;
	private String currentUuid;
	private boolean serviceFound;
	private boolean searchDone;

	private InquiryCanceller canceller;

	/**
	 * Without a discovery agent no thread starts and alive stays false, so the scanner never
	 * scans.
	 */
	private BluetoothScanner() {
		try {
			agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
		} catch (BluetoothStateException e) {
			agent = null;
		}
		if (agent != null) {
			alive = true;
			canceller = new InquiryCanceller(this);
			new Thread(this, "BluetoothScanner").start();
		}
	}

	/**
	 * Synchronized, so only one scanner and one scanning thread are ever created.
	 */
	public static synchronized BluetoothScanner getInstance() {
		if (instance == null)
			instance = new BluetoothScanner();
		return instance;
	}

	/**
	 * Registers a listener for the devices offering the given service UUID.
	 */
	public void addListener(ScreenListener listener, String uuid) {
		synchronized (this) {
			Vector forUuid = (Vector) listenersByUuid.get(uuid);
			if (forUuid == null) {
				forUuid = new Vector();
				listenersByUuid.put(uuid, forUuid);
				// uuids keeps the order in which UUIDs were first registered; each is searched
				// once per device per cycle.
				uuids.addElement(uuid);
			}
			if (!forUuid.contains(listener))
				forUuid.addElement(listener);
			if (!listeners.contains(listener))
				listeners.addElement(listener);
			// Wakes the scanning thread, which waits while no UUID is registered.
			notifyAll();
		}
	}

	/**
	 * Stops new cycles; an inquiry in progress is cancelled after a few seconds.
	 */
	public void suspend() {
		// The search loops check running between searches, so a cycle stops after its current
		// search.
		running = false;
		if (canceller != null) {
			synchronized (canceller) {
				canceller.notifyAll();
			}
		}
	}

	public void resume() {
		synchronized (this) {
			running = true;
			notifyAll();
		}
	}

	/**
	 * @return true while a cycle is in progress (inquiry or service search)
	 */
	public boolean isRunning() {
		return state == 1 || state == 2;
	}

	/**
	 * @return the MTU parameters for an L2CAP URL, or null when the stack does not tell
	 */
	public String getMtuParam() {
		String mtu = LocalDevice.getProperty("bluetooth.l2cap.receiveMTU.max");
		if (mtu == null)
			return null;
		return ";ReceiveMTU=" + mtu + ";TransmitMTU=" + mtu;
	}

	public void run() {
		while (alive) {
			synchronized (this) {
				// Sleeps while suspended or with nothing to look for; addListener and resume wake
				// it.
				while (alive && (!running || uuids.size() == 0)) {
					try {
						wait();
					} catch (InterruptedException e) {
					}
				}
			}

			runCycle();

			// The pause is measured against the clock, so a notifyAll from addListener or resume
			// does not shorten it.
			long end = System.currentTimeMillis() + CYCLE_PAUSE;
			synchronized (this) {
				long left;
				while (alive && (left = end - System.currentTimeMillis()) > 0) {
					try {
						wait(left);
					} catch (InterruptedException e) {
					}
				}
			}
		}
	}

	private void runCycle() {
		ScreenListener[] current;
		String[] services;
		// Copies under the lock, so listeners added during a cycle join the next one and the cycle
		// runs without the lock.
		synchronized (this) {
			current = new ScreenListener[listeners.size()];
			listeners.copyInto(current);
			services = new String[uuids.size()];
			uuids.copyInto(services);
		}

		for (int i = 0; i < current.length; i++)
			current[i].onStart();

		found.removeAllElements();
		inquire();

		// suspend stops both loops before the next search.
		for (int d = 0; d < found.size() && running; d++) {
			RemoteBtDevice device = (RemoteBtDevice) found.elementAt(d);
			for (int u = 0; u < services.length && running; u++) {
				if (searchService(device, services[u])) {
					ScreenListener[] forUuid;
					synchronized (this) {
						Vector registered = (Vector) listenersByUuid.get(services[u]);
						forUuid = new ScreenListener[registered.size()];
						registered.copyInto(forUuid);
					}
					for (int i = 0; i < forUuid.length; i++)
						forUuid[i].onSelect(device, services[u]);
				}
			}
		}
		// 3 while the listeners hear of the end; isRunning is already false then.
		state = 3;

		for (int i = 0; i < current.length; i++)
			current[i].onStop();
		state = 0;
	}

	private void inquire() {
		synchronized (lock) {
			cancelling = false;
			inquiryResult = -1;
			state = 1;
		}
		// inquiryStarted is held before the thread starts, so its notify cannot come before this
		// wait; the wait lasts at most 60 s.
		synchronized (inquiryStarted) {
			new InquiryThread(this).start();
			try {
				inquiryStarted.wait(SEARCH_TIMEOUT);
			} catch (InterruptedException e) {
			}
		}
		// A suspend that came while the inquiry was starting wakes the canceller again, so the
		// inquiry still gets cancelled.
		if (canceller != null && !running) {
			synchronized (canceller) {
				canceller.notifyAll();
			}
		}

		// the inquiry thread does not always tell when the inquiry could not start
		long end = System.currentTimeMillis() + SEARCH_TIMEOUT;
		synchronized (lock) {
			// Checks every second for up to 60 s; it ends when inquiryCompleted sets a result or
			// the state changes.
			while (state == 1 && inquiryResult == -1 && System.currentTimeMillis() < end) {
				try {
					lock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
			if (state == 1 && inquiryResult == -1) {
				// Still not finished after 60 s: the inquiry is cancelled so the service searches
				// do not overlap it.
				agent.cancelInquiry(this);
				inquiryPending = false;
			}
		}
	}

	/**
	 * @return true if the device offers the service; its URL is then set on the device
	 */
	private boolean searchService(RemoteBtDevice device, String uuid) {
		ServiceSearchThread thread;
		synchronized (lock) {
			state = 2;
			currentDevice = device;
			currentUuid = uuid;
			serviceFound = false;
			searchDone = false;
			searchTransactionId = -1;
			// false: the string is taken as a full 128-bit UUID.
			searchUuids = new UUID[] { new UUID(uuid, false) };
			thread = new ServiceSearchThread(this, device);
			thread.start();

			long end = System.currentTimeMillis() + SEARCH_TIMEOUT;
			// Ends on serviceSearchCompleted, when the thread has died without getting a
			// transaction id, or after 60 s.
			while (!searchDone && (thread.isAlive() || searchTransactionId != -1)
					&& System.currentTimeMillis() < end) {
				try {
					lock.wait(1000);
				} catch (InterruptedException e) {
				}
			}
			// A search that started but did not end in time is cancelled so the next one can
			// begin.
			if (!searchDone && searchTransactionId != -1)
				agent.cancelServiceSearch(searchTransactionId);
			// Results arriving after this, with no device recorded for their transaction, are
			// dropped.
			currentDevice = null;
			return serviceFound;
		}
	}

	public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
		RemoteBtDevice device = new RemoteBtDevice(btDevice);
		synchronized (found) {
			// A device reported twice is kept once only if RemoteBtDevice.equals matches the two.
			if (!found.contains(device))
				found.addElement(device);
		}
	}

	public void inquiryCompleted(int discType) {
		synchronized (lock) {
			inquiryPending = false;
			// Any result other than completed or cancelled counts as an error (2); the wait in
			// inquire ends on all three.
			if (discType == INQUIRY_COMPLETED)
				inquiryResult = 0;
			else if (discType == INQUIRY_TERMINATED)
				inquiryResult = 1;
			else
				inquiryResult = 2;
			lock.notifyAll();
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		synchronized (lock) {
			// Looked up by transaction id first, then falls back to the device of the running
			// search.
			RemoteBtDevice device = (RemoteBtDevice) serviceDevices.get(new Integer(transID));
			if (device == null)
				device = currentDevice;
			if (device == null)
				return;
			for (int i = 0; i < servRecord.length; i++) {
				// Each record with a URL is set on the device in turn; a record without one is
				// skipped.
				String url = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
				if (url != null) {
					device.setServiceUrl(currentUuid, url);
					serviceFound = true;
				}
			}
		}
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		synchronized (lock) {
			// Ends the wait in searchService whatever the response code; serviceFound tells
			// whether anything was found.
			serviceDevices.remove(new Integer(transID));
			searchDone = true;
			lock.notifyAll();
		}
	}
}
