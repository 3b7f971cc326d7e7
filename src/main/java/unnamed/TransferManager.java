package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class TransferManager implements Persistable
{
	private static TransferManager instance = null;

	/** Listeners for transfer state changes. */
	private final Vector  listeners	= new Vector();

	/** Queued transfers. */
	protected Vector  transfers		= new Vector();
	private  final Object transfersLock = new Object();

	/** Transfer being processed. */
	protected FileTransfer current		= null;

	/** Set when the queue needs saving. */
	private   boolean changed	= false;

	private   final Object stateLock = new Object();
	// 0 = idle, 1 = paused, 2 = running a transfer
	private   byte    state	= 1;
	private   int     lastServerCode = 0;
	private   int     lastResult	= 0;

	public void save()
	{
		saveIfChanged();
	}

	/**
	 * Adds a listener; null and duplicates are ignored.
	 */

	public void addListener(CommandHandler handler)
	{
		if (handler == null) return;
		synchronized (listeners) {
			if (!listeners.contains(handler)) listeners.addElement(handler);
		}
	}

	/**
	 * Removes the specified listener.
	 */

	public void removeListener(CommandHandler handler)
	{
		synchronized (listeners) {
			listeners.removeElement(handler);
		}
	}

	/**
	 * Notifies all listeners of a manager state change.
	 */

	protected void notifyState(byte state)
	{
		synchronized (listeners) {
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				try {
					CommandHandler h = (CommandHandler)listeners.elementAt(i);
					h.onStateChanged(state);
				}
				catch (Throwable t) { }  // Ignore errors
			}
		}
	}

	/**
	 * Notifies all listeners of a transfer change and marks
	 * the queue as changed.
	 */

	protected void notifyTransfer(FileTransfer transfer, byte state)
	{
		synchronized (listeners) {
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				try {
					CommandHandler h = (CommandHandler)listeners.elementAt(i);
					h.onTransferChanged(transfer, state);
				}
				catch (Throwable t) { }  // Ignore errors
			}
		}
		changed = true;
	}

	/**
	 * Queues a new transfer for the given file and tries to start it.
	 * Returns 0 when queued, 1 when the file is already queued,
	 * 2 or 3 when the transfer could not be queued.
	 */

	public byte addTransfer(String filename)
	{
		byte result;

		synchronized (transfers) {

			// Check if this file already in the list of pending transfers
			FileTransfer t = findTransfer(filename);
			if (t != null) {
				result = 1; // Already exists
			}
			else {
				t = new UploadTask(filename);
				if (!t.fileExists()) {
					// Result 3, with the transfer's error code kept in lastResult, is returned
					// only when the new transfer ended in state 5.
					if (t.getState() != 5) {
						result = 2;
					}
					else {
						result = 3;
						lastResult = t.getErrorCode();
					}
				}
				else {
					// Add to the list of transfers
					transfers.addElement(t);
					// And save this fact in flash memory
					changed = true;

					startNext();
					result = 0;

				}
			}
		}

		return result;
	}

	public FileTransfer findTransfer(String name)
	{
		synchronized (transfers) {
			int j = transfers.size();
			for (int i = 0; i < j; i++) {
				FileTransfer t = (FileTransfer)transfers.elementAt(i);
				// A null name matches a transfer whose name is null.
				if (name == null ? t.name == null : name.equals(t.name)) {
					return t;
				}
			}
			return null;
		}
	}

	public Vector getVisibleTransfers()
	{
		Vector vec = new Vector();
		synchronized (transfers) {
			int count = transfers.size();
			for (int i = 0; i < count; i++) {
				FileTransfer t = (FileTransfer)transfers.elementAt(i);
				// Transfers in state 3 stay queued but are left out of the visible list and count.
				if (t.state != 3) vec.addElement(t);
			}
		}
		return vec;
	}

	public int countVisible()
	{
		int count = 0;
		synchronized (transfers) {
			int j = transfers.size();
			for (int i = 0; i < j; i++) {
				FileTransfer t = (FileTransfer)transfers.elementAt(i);
				if (t.state != 3) count++;
			}
		}
		return count;
	}

	/**
	 * Returns the first transfer whose state is neither 1 nor 5,
	 * or null if there is none.
	 */

	private FileTransfer nextPending()
	{
		synchronized (transfers) {
			int j = transfers.size();
			for (int i = 0; i < j; i++) {
				FileTransfer t = (FileTransfer)transfers.elementAt(i);
				// Transfers in states 1 and 5 are skipped when choosing what to start.
				if (t.state != 1 &&
				    t.state != 5) {
					return t;
				}
			}
			return null;
		}
	}

	protected boolean containsTransfer(FileTransfer t)
	{
		synchronized (transfers) { return transfers.contains(t); }
	}

	protected void removeTransfer(FileTransfer t)
	{
		synchronized (transfers) { transfers.removeElement(t); }
		changed = true;
	}

	/**
	 * Starts the next available transfer when idle.
	 */

	protected void startNext()
	{
		// Check and select under the queue's lock, taken before transfersLock as addTransfer does
		synchronized (transfers) {
			// Start new only if idle and there are no running transfers
			if (current != null || state != 0) return;
			lastResult = 0;
			lastServerCode = 0;

			// Select current transfer
			synchronized (transfersLock) { current = nextPending(); }
		}
		if (current != null) {
			setState((byte) 2);
			current.startTransfer();
		}
		else {
			setState((byte) 0);
		}
	}

	/**
	 * Called when the given transfer has finished.
	 */

	protected void onTransferDone(FileTransfer t)
	{
		// Remove from current
		synchronized (transfersLock) {
			if (current == t) current = null;
		}
		t.onDone();

		// Start next transfer if one was running
		if (state == 2) {
			setState((byte) 0);
			startNext();
		}
	}

	/**
	 * Called when the given transfer was cancelled; it is removed
	 * from the queue.
	 */

	protected void onTransferCancelled(FileTransfer t)
	{
		// Remove from current
		synchronized (transfersLock) {
			if (current == t) current = null;
		}
		t.onDone();
		// Remove the task permanently
		removeTransfer(t);
		// A cancelled transfer's removal is written to storage at once.
		saveIfChanged();

		// Start next transfer if one was running
		if (state == 2) {
			setState((byte) 0);
			startNext();
		}
	}

	protected void onTransferError(FileTransfer t, int error)
	{
		// Remove from current
		synchronized (transfersLock) {
			if (current == t) current = null;
		}
		t.onDone();

		lastResult = error;
		// The server code is recorded only for error -2.
		if (error == -2) {
			lastServerCode = t.getServerCode();
		}

		// The retried transfer stays current, and the last result is cleared before restarting it.
		if (t.shouldRetry()) {
			// Retry the same transfer, which stays the current one
			synchronized (transfersLock) { current = t; }
			lastResult = 0;
			lastServerCode = 0;
			t.startTransfer();
		}
		else if (lastResult == -4) {
			t.setState((byte) 0);
			// Notify listeners and pause the sending
			notifyState((byte) 3);
			setState((byte) 1);
		}
		else {
			// Notify listeners
			notifyTransfer(t, (byte) 5);

			setState((byte) 0);
			startNext();
		}
	}

	protected boolean isPaused() { return state == 1; }
	public byte getState() { return state; }
	private void setState(byte newState)
	{
		// Listeners are notified only when the state actually changes.
		if (state != newState) {
			state = newState;
			notifyState(state);
		}
	}

	public void pause()
	{
		synchronized (stateLock) {
			// Ignore when already paused
			if (state != 1) setState((byte) 1);
		}
	}

	/** Resumes the sending after pause(). */

	public void resume()
	{
		synchronized (stateLock) {
			// No action if not paused before call
			if (state == 1) {
				// Set state (running while a transfer is still busy), start new transfer immediately
				setState(current != null ? (byte) 2 : (byte) 0);
				startNext();
			}
		}
	}

	public int getLastResult()
	{
		return lastResult;
	}

	public int getLastServerCode()
	{
		return lastServerCode;
	}

	protected void clearChanged()
	{
		changed = false;
	}

	protected static boolean recordStoreExists(String rms)
	{
		boolean result = false;
		String[] stores = RecordStore.listRecordStores();
		// Iterate existing record stores
		if (stores != null) {
			for (int i = 0; i < stores.length; i++) {
				if (stores[i].equals(rms)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	protected static TransferManager getInstance()
	{
		if (instance != null) return instance;
		if (recordStoreExists("fileTransfer")) {
			RecordStorage rs = new RecordStorage();
			try {
				// Lets the IOException catch below compile
				if (false) { throw (IOException) null; }
				instance = (TransferManager)rs.load("fileTransfer");
				((TransferManager)instance).reattachTransfers();
			}
			// Delete if container is dead
			catch (IOException ex) {
				try { RecordStore.deleteRecordStore("fileTransfer"); }
				catch (RecordStoreNotFoundException ex1) { }
				catch (RecordStoreException ex1) { }
			}
		}
		if (instance == null) instance = new TransferManager();
		return instance;
	}

	public void saveIfChanged()
	{
		if (changed) {
			RecordStorage rs = new RecordStorage();
			// Save failures are ignored and changed stays true, so the next saveIfChanged tries
			// again.
			try { rs.save(this, "fileTransfer"); clearChanged(); }
			catch (IOException ex) { }
		}
	}

	public void read(DataInputStream in) throws IOException
	{
		// Version, unused
		in.readInt();
		transfers = (Vector)Serializer.readObject(in);
	}

	public void write(DataOutputStream out) throws IOException
	{
		out.writeInt(0);
		Serializer.writeObject(transfers, out);
	}

	private void reattachTransfers()
	{
		// On load, maintain reference to this transfer manager in all tasks
		Enumeration tasks = transfers.elements();
		while (tasks.hasMoreElements()) {
			FileTransfer t = (FileTransfer)tasks.nextElement();
			t.setScheduler(this);
		}
	}
}
