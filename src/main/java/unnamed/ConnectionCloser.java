package unnamed;

import java.io.IOException;

import javax.bluetooth.LocalDevice;

/**
 * Shuts an L2capListener down: closing its notifier ends the pending acceptAndOpen, then
 * its thread is awaited, it is dropped from the listeners, and whoever waits on done is told.
 */
class ConnectionCloser extends Thread {
	private final L2capListener listener;
	private final Boolean done;

	ConnectionCloser(L2capListener listener, Boolean done) {
		this.listener = listener;
		this.done = done;
	}

	public void run() {
		try {
			listener.notifier.close();
		} catch (IOException e) {
		}

		try {
			listener.thread.join(5000);
		} catch (InterruptedException e) {
		}

		if (listener.primary) {
			try {
				LocalDevice.getLocalDevice().setDiscoverable(listener.savedDiscoverable);
			} catch (Exception e) {
				// the previous mode cannot be set back
			}
		}

		L2capListener.instances.remove(listener.uuid);

		synchronized (done) {
			done.notifyAll();
		}
	}
}
