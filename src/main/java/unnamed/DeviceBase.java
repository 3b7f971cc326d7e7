package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Listeners sit in a Vector guarded by its own monitor. The static maxConnections is shared by all
 * devices and is filled in by subclasses.
 */
public abstract class DeviceBase {
    protected static int maxConnections;
    protected final Vector listeners = new Vector();

    public void addListener(ConnectionListener deviceListener) {
        synchronized (this.listeners) {
            // Adding a listener that is already present does nothing, so each listener is notified
            // once per event.
            if (!this.listeners.contains(deviceListener))
                this.listeners.addElement(deviceListener);
            return;
        }
    }

    public void removeListener(ConnectionListener deviceListener) {
        synchronized (this.listeners) {
            this.listeners.removeElement(deviceListener);
            return;
        }
    }

    protected void notifyServiceOpened(String serviceName) {
        synchronized (this.listeners) {
            // Callbacks run while the listener lock is held, so adds and removes from other
            // threads wait until every listener has been told.
            Enumeration elements = this.listeners.elements();
            while (elements.hasMoreElements())
                ((ConnectionListener) elements.nextElement()).onLinkOpened(this, serviceName);
            return;
        }
    }

    protected void notifyServiceClosed(String serviceName) {
        synchronized (this.listeners) {
            Enumeration elements = this.listeners.elements();
            while (elements.hasMoreElements())
                ((ConnectionListener) elements.nextElement()).onLinkClosed(this, serviceName);
            return;
        }
    }

    public String toString() {
        return getAddress();
    }

    public static int getMaxConnections() {
        return maxConnections;
    }

    public abstract Channel openConnection(String serviceName) throws IOException,
            BtException,
            ServiceNotFoundException,
            UnsupportedUrlException,
            HandshakeException;

    public abstract void closeConnection(String serviceName);

    public abstract Channel getConnection(String serviceName);

    public abstract void setServiceUrl(String serviceName, String url);

    public abstract String getServiceUrl(String serviceName);

    public abstract String getAddress();

    public abstract String getFriendlyName();

    public abstract boolean hasServiceUrl(String serviceName);

    public abstract boolean isLocalAddressGreater();

    /**
     * Subclasses must define equality themselves; RemoteBtDevice compares by address.
     */
    public abstract boolean equals(Object other);
}
