/*
 * Singleton cache of discovered devices keyed by address, each wrapped in a RetryPolicy. As a
 * ScreenListener it gathers devices between onStart and onStop, then merges them. New addresses
 * become policies reported through onSyncAdded; known ones are touched, gain any missing service
 * strings and are reported through onSyncChanged. A worker thread started by the constructor
 * registers with MessageSender for two service strings, then every ten seconds expires stale
 * entries and reports them through onSyncRemoved. Listener callbacks run after the items lock is
 * released, and stop ends the worker and waits for it.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MessageSyncService implements ScreenListener, Runnable {
    /**
     * Address to RetryPolicy; writers synchronize on this table itself.
     */
    private final Hashtable items;
    /**
     * Devices seen during the current scan, each at most once; cleared by onStart and read by
     * onStop.
     */
    private final Vector pending;
    private final Vector listeners;
    private Thread worker;
    /**
     * Checked by the worker loop and cleared by stop under the instance lock.
     */
    private boolean running;
    private static MessageSyncService instance;

    /**
     * The thread starts here, so the first getInstance call launches the worker.
     */
    private MessageSyncService() {
        this.items = new Hashtable();
        this.pending = new Vector();
        this.listeners = new Vector();
        this.running = true;
        this.worker = new Thread(this);
        this.worker.start();
    }

    public static synchronized MessageSyncService getInstance() {
        if (instance == null) {
            instance = new MessageSyncService();
        }
        return instance;
    }

    public void stop() {
        synchronized (this) {
            this.running = false;
            // Wakes the worker from its ten-second wait so it sees running is false without
            // waiting out the timeout.
            notifyAll();
        }
        try {
            // Blocks the caller until run returns; an interrupt is swallowed and the method
            // returns without the thread having ended.
            this.worker.join();
        } catch (InterruptedException e) {
        }
    }

    public void run() {
        MessageSender sender = MessageSender.getInstance();
        sender.addListener(this, "dece1949f9ee416faca857345dd6ab0e");
        sender.addListener(this, "d3643ad2fe2011db8be00018f3b3887c");
        // Every 10 seconds, drop devices that have not been seen again
        while (this.running) {
            try {
                synchronized (this) {
                    wait(10000);
                }
                // Rechecked after waking so that stop does not trigger one last expiry sweep.
                if (this.running) {
                    removeDeleted();
                }
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * A new listener at once receives a snapshot of the current items through onSyncAdded, unless
     * the cache is empty; duplicates are ignored.
     */
    public void addListener(CacheListener listener) {
        Enumeration enm;
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.addElement(listener);
                Vector vector = null;
                synchronized (this.items) {
                    if (this.items.size() > 0) {
                        // The snapshot is copied under the items lock, so the callback never walks
                        // the live table, and it runs after that lock is released.
                        vector = new Vector(this.items.size());
                        enm = this.items.elements();
                        while (enm.hasMoreElements()) {
                            vector.addElement(enm.nextElement());
                        }
                    }
                }
                if (vector != null) {
                    listener.onSyncAdded(vector);
                }
            }
        }
    }

    public void removeListener(CacheListener listener) {
        synchronized (this.listeners) {
            this.listeners.removeElement(listener);
        }
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Returns a live enumeration of the table, taken without the items lock.
     */
    public Enumeration getItems() {
        return this.items.elements();
    }

    public void onStart() {
        this.pending.removeAllElements();
    }

    public void onSelect(DeviceBase device, String serviceUrl) {
        if (!this.pending.contains(device)) {
            this.pending.addElement(device);
        }
    }

    /**
     * Merges the scan results, e.g. new device A plus known device B now offering the dece1949
     * string yields added [policy A] and changed {policy B: [dece1949]}.
     */
    public void onStop() {
        Enumeration enm = this.pending.elements();
        Vector added = null;
        Hashtable updatedServices = null;
        RetryPolicy policy;
        synchronized (this.items) {
            while (enm.hasMoreElements()) {
                DeviceBase device = (DeviceBase) enm.nextElement();
                RetryPolicy item = (RetryPolicy) this.items.get(device.getAddress());
                if (item == null) {
                    policy = new RetryPolicy(device);
                    this.items.put(device.getAddress(), policy);
                    if (added == null) {
                        added = new Vector();
                    }
                    added.addElement(policy);
                } else {
                    item.touch();
                    DeviceBase existing = item.getKey();
                    // Service strings are only filled in when missing; a value already on the
                    // existing device is never overwritten.
                    String uniqueId = device.getServiceUrl("dece1949f9ee416faca857345dd6ab0e");
                    Vector updated = null;
                    if (uniqueId != null && !existing.hasServiceUrl("dece1949f9ee416faca857345dd6ab0e")) {
                        existing.setServiceUrl("dece1949f9ee416faca857345dd6ab0e", uniqueId);
                        updated = new Vector();
                        updated.addElement("dece1949f9ee416faca857345dd6ab0e");
                    }
                    String legacyId = device.getServiceUrl("d3643ad2fe2011db8be00018f3b3887c");
                    if (legacyId != null && !existing.hasServiceUrl("d3643ad2fe2011db8be00018f3b3887c")) {
                        existing.setServiceUrl("d3643ad2fe2011db8be00018f3b3887c", legacyId);
                        if (updated == null) {
                            updated = new Vector();
                        }
                        updated.addElement("d3643ad2fe2011db8be00018f3b3887c");
                    }
                    if (updated != null) {
                        if (updatedServices == null) {
                            updatedServices = new Hashtable();
                        }
                        // Each value lists the strings newly set on that device, one or both of
                        // the two service strings.
                        updatedServices.put(item, updated);
                    }
                }
            }
        }
        if (added != null) {
            notifyAdded(added);
        }
        if (updatedServices != null) {
            notifyChanged(updatedServices);
        }
    }

    /**
     * Returns the cached policy for the address or creates one, notifying onSyncAdded outside the
     * lock only when it was created.
     */
    public RetryPolicy getOrCreate(DeviceBase device) {
        Vector vector = null;
        RetryPolicy result;
        synchronized (this.items) {
            result = (RetryPolicy) this.items.get(device.getAddress());
            if (result == null) {
                vector = new Vector();
                result = new RetryPolicy(device);
                vector.addElement(result);
                this.items.put(device.getAddress(), result);
            }
        }
        if (vector != null) {
            notifyAdded(vector);
        }
        return result;
    }

    /**
     * Resets every cached policy under the items lock.
     */
    public void refreshItems() {
        Enumeration enm;
        synchronized (this.items) {
            enm = this.items.elements();
            while (enm.hasMoreElements()) {
                ((RetryPolicy) enm.nextElement()).reset();
            }
        }
    }

    public RetryPolicy getItem(String address) {
        return (RetryPolicy) this.items.get(address);
    }

    private void notifyAdded(Vector added) {
        Enumeration enm = this.listeners.elements();
        while (enm.hasMoreElements()) {
            ((CacheListener) enm.nextElement()).onSyncAdded(added);
        }
    }

    private void notifyRemoved(Vector removed) {
        Enumeration enm = this.listeners.elements();
        while (enm.hasMoreElements()) {
            ((CacheListener) enm.nextElement()).onSyncRemoved(removed);
        }
    }

    private void notifyChanged(Hashtable changed) {
        Enumeration enm = this.listeners.elements();
        while (enm.hasMoreElements()) {
            ((CacheListener) enm.nextElement()).onSyncChanged(changed);
        }
    }

    /**
     * Collects expired policies first and removes them in a second pass over that list, so the
     * table is not changed while being enumerated.
     */
    private void removeDeleted() {
        Vector removed = null;
        synchronized (this.items) {
            // While discovery is running, every known device is kept alive
            if (BluetoothScanner.getInstance().isRunning()) {
                Enumeration enm = this.items.elements();
                while (enm.hasMoreElements()) {
                    ((RetryPolicy) enm.nextElement()).touch();
                }
                return;
            }
            Enumeration enm = this.items.elements();
            while (enm.hasMoreElements()) {
                RetryPolicy item = (RetryPolicy) enm.nextElement();
                if (item.isExpired()) {
                    if (removed == null) {
                        removed = new Vector();
                    }
                    removed.addElement(item);
                }
            }
            if (removed != null) {
                Enumeration enm2 = removed.elements();
                while (enm2.hasMoreElements()) {
                    this.items.remove(((RetryPolicy) enm2.nextElement()).getKey().getAddress());
                }
            }
        }
        // Listeners hear of removals only after the items lock has been released.
        if (removed != null) {
            notifyRemoved(removed);
        }
    }
}
