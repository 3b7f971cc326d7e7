/*
 * Singleton that ties the device cache, the sync worker and the connection manager to on-screen
 * alerts. init registers it with ConnectionManager, SyncWorker and MessageSyncService. After that,
 * cache events queue devices offering the dece1949 service string with SyncWorker, and incoming
 * links for that string are handed to SyncWorker. Received messages are decoded by ProfileStore
 * and turned into vibration, sound and read-only popup screens. Three listener vectors carry
 * status lines, start/stop events and the cache item count; the cache callbacks and shutdown read
 * the cache field, which only init sets.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

public class AlertDispatcher implements CacheListener, SyncListener, ConnectionListener {
    /**
     * Receives onStart and onStop around each exchange; addAlertListener keeps each listener at
     * most once.
     */
    private final Vector alertListeners;
    private final Vector observers;
    private final Vector messageHandlers;
    private static AlertDispatcher instance = null;
    private AppContext2 app;
    private Displayable currentDisplayable;
    private NotificationSettings settings;
    private ConnectionManager connection;
    /**
     * Set while decoding a message and cleared later in the same onMessageReceived call, before
     * the match alerts it triggers.
     */
    private boolean pendingReplies = false;
    /**
     * Set only when a decoded message yields at least one new profile; cleared again before the
     * popup is shown.
     */
    private boolean pendingAlerts = false;
    private MessageSyncService cache;
    /**
     * Stays true until ConnectionManager has been obtained and registered, so a failed init can be
     * retried by calling it again.
     */
    private boolean initPending = true;

    private AlertDispatcher() {
        this.alertListeners = new Vector();
        this.observers = new Vector();
        this.messageHandlers = new Vector();
        this.app = AppContext2.getInstance();
    }

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each build one.
     */
    public static synchronized AlertDispatcher getInstance() {
        if (instance == null) {
            instance = new AlertDispatcher();
        }
        return instance;
    }

    /**
     * Synchronized and guarded by initPending, so repeated calls after one success do nothing.
     */
    public synchronized void init() throws UploadException {
        if (!this.initPending) {
            return;
        }
        // The cache is fetched before the connection step, so after a failed attempt it is already
        // set but no listener is registered yet.
        this.cache = MessageSyncService.getInstance();
        try {
            this.connection = ConnectionManager.getInstance();
            this.connection.addListener(this);
            this.initPending = false;
        } catch (UploadException ex) {
            throw ex;
        }
        String downloadPath = ProfileStore.getInstance().getPreferences().getDownloadPath();
        if (downloadPath != null) {
            Attachment.setDefaultDir(downloadPath);
        }
        SyncWorker.addListener(this);
        // Registering with the cache replays its current items straight into onSyncAdded, so count
        // observers and the sync queue see them before init returns.
        this.cache.addListener(this);
    }

    /**
     * Stops the cache worker, waiting for its thread, then cancels queued sync work; needs init to
     * have set the cache.
     */
    public void shutdown() {
        this.cache.stop();
        SyncWorker.cancelAll();
    }

    /**
     * Resets every cached policy first, then re-queues only the devices whose key already carries
     * the dece1949 service string.
     */
    public synchronized void resendProfiles() {
        this.cache.refreshItems();
        Enumeration enm = this.cache.getItems();
        while (enm.hasMoreElements()) {
            RetryPolicy policy = (RetryPolicy) enm.nextElement();
            if (policy.getKey().hasServiceUrl("dece1949f9ee416faca857345dd6ab0e")) {
                SyncWorker.enqueue(policy);
            }
        }
    }

    /**
     * Profiles are touched and the new total published before the added devices with the service
     * string are queued.
     */
    public void onSyncAdded(Vector items) {
        Enumeration enm = items.elements();
        ProfileStore.getInstance().touchMatchedProfiles();
        notifyCountChanged(this.cache.getItemCount());
        while (enm.hasMoreElements()) {
            RetryPolicy policy = (RetryPolicy) enm.nextElement();
            if (policy.getKey().hasServiceUrl("dece1949f9ee416faca857345dd6ab0e")) {
                SyncWorker.enqueue(policy);
            }
        }
    }

    /**
     * Keys are policies and values are vectors of service strings just learned for them; a policy
     * is queued only if it is available and the dece1949 string is among them.
     */
    public void onSyncChanged(Hashtable updates) {
        Enumeration enm = updates.keys();
        while (enm.hasMoreElements()) {
            RetryPolicy policy = (RetryPolicy) enm.nextElement();
            Vector services = (Vector) updates.get(policy);
            if (policy.isAvailable() && services.contains("dece1949f9ee416faca857345dd6ab0e")) {
                SyncWorker.enqueue(policy);
            }
        }
    }

    public void onSyncRemoved(Vector items) {
        notifyCountChanged(this.cache.getItemCount());
    }

    /**
     * Links for any other service string are ignored.
     */
    public void onLinkOpened(DeviceBase remote, String serviceUrl) {
        if (!"dece1949f9ee416faca857345dd6ab0e".equals(serviceUrl)) {
            return;
        }
        try {
            Channel link = remote.getConnection(serviceUrl);
            // When SyncWorker declines the link it is closed here; an IOException while opening is
            // swallowed, so nothing is queued.
            if (!SyncWorker.submit(this.cache.getOrCreate(remote), link)) {
                link.close();
            }
        } catch (IOException e) {
        }
    }

    public void onLinkClosed(DeviceBase deviceBase, String serviceUrl) {
        if (!"dece1949f9ee416faca857345dd6ab0e".equals(serviceUrl)) {
            return;
        }
    }

    public void onExchangeStarted(RetryPolicy policy) {
        notifyAlertsStarted();
    }

    public void onExchangeEnded(RetryPolicy policy) {
        notifyAlertsStopped();
    }

    /**
     * Decodes a received profile message, records it, alerts the user according to the connection
     * preferences and finally republishes the cache count.
     */
    public void onMessageReceived(RetryPolicy policy, ProfileMessage message, int messageType, int senderId) {
        Vector incoming = null;
        Vector incomingReplies = null;
        notifyAlertsStopped();
        byte[] rawIncoming = message.encodeBody();
        // Status handlers get the sender address and message type before decoding starts.
        notifyHandlers(policy.getKey().getAddress(), messageType);
        ProfileStore store = ProfileStore.getInstance();
        store.stampOwner(senderId);
        try {
            // results[0] holds newly received profiles and results[1] replies; an IOException
            // returns at once, with no save, no alert and no count update.
            Vector[] results = store.deserialize(rawIncoming, senderId);
            incoming = results[0];
            if (incoming.size() > 0) {
                this.pendingAlerts = true;
                this.settings = this.app.getConnection().getPreferences();
                if (this.settings.isProfileVibrate()) {
                    this.app.getDisplay().vibrate(2000);
                }
                if (this.settings.isProfileBip()) {
                    AlertType.INFO.playSound(this.app.getDisplay());
                }
            }
            incomingReplies = results[1];
            if (incomingReplies != null) {
                this.pendingReplies = true;
            }
        } catch (IOException e) {
            return;
        }
        // Saved only after successful decoding, before any popup is shown.
        store.save();
        this.settings = this.app.getConnection().getPreferences();
        if (this.settings.isProfileVibrate()) {
            this.app.getDisplay().vibrate(2000);
        }
        if (this.settings.isProfileBip()) {
            AlertType.INFO.playSound(this.app.getDisplay());
        }
        // The popup shows the first incoming profile, read-only with category 0, on screen 11.
        if (this.pendingAlerts) {
            this.pendingAlerts = false;
            if (this.settings.isProfilePopup() && incoming.size() > 0) {
                this.currentDisplayable = this.app.screens.getScreen((byte) 11);
                ((ProfileForm) this.currentDisplayable).setReadOnly(true);
                ((ProfileForm) this.currentDisplayable).setExistingProfile((Callback) incoming.elementAt(0));
                ((ProfileForm) this.currentDisplayable).setCategoryId(0);
                ((ProfileForm) this.currentDisplayable).onFinished();
                MainCanvas2.show(this.app.getDisplay(), this.currentDisplayable);
            }
        }
        if (this.pendingReplies) {
            this.pendingReplies = false;
            if (this.settings.isMatchVibrate()) {
                this.app.getDisplay().vibrate(2000);
            }
            if (this.settings.isMatchBip()) {
                AlertType.INFO.playSound(this.app.getDisplay());
            }
            // Replies flush the app connection before the optional popup of the first reply.
            this.app.flushConnection();
            if (this.settings.isMatchPopup()) {
                this.currentDisplayable = this.app.screens.getScreen((byte) 11);
                ((ProfileForm) this.currentDisplayable).setReadOnly(true);
                ((ProfileForm) this.currentDisplayable).setExistingProfile((Callback) incomingReplies.elementAt(0));
                ((ProfileForm) this.currentDisplayable).setCategoryId(0);
                ((ProfileForm) this.currentDisplayable).onFinished();
                MainCanvas2.show(this.app.getDisplay(), this.currentDisplayable);
            }
        }
        notifyCountChanged(this.cache.getItemCount());
    }

    /**
     * Passes the address and message type to every registered ProgressListener in order.
     */
    private void notifyHandlers(String address, int messageType) {
        for (int i = 0; i < this.messageHandlers.size(); i++) {
            ((ProgressListener) this.messageHandlers.elementAt(i)).showStatus(address, messageType);
        }
    }

    /**
     * Duplicate registrations are ignored by the contains check.
     */
    public void addAlertListener(AlertListener listener) {
        if (!this.alertListeners.contains(listener)) {
            this.alertListeners.addElement(listener);
        }
    }

    private void notifyAlertsStarted() {
        for (int i = 0; i < this.alertListeners.size(); i++) {
            ((AlertListener) this.alertListeners.elementAt(i)).onStart();
        }
    }

    private void notifyAlertsStopped() {
        for (int i = 0; i < this.alertListeners.size(); i++) {
            ((AlertListener) this.alertListeners.elementAt(i)).onStop();
        }
    }

    public void addObserver(IntCallback observer) {
        if (!this.observers.contains(observer)) {
            this.observers.addElement(observer);
        }
    }

    /**
     * Sends the same count to every observer in registration order.
     */
    private void notifyCountChanged(int count) {
        for (int i = 0; i < this.observers.size(); i++) {
            ((IntCallback) this.observers.elementAt(i)).onValue(count);
        }
    }
}
