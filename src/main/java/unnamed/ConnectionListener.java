package unnamed;

/**
 * Common interface for objects that are told whether a connection to a device service
 * was opened or closed.
 */

public interface ConnectionListener {
    /**
     * serviceId tells which service's link changed, so listeners can ignore others.
     */
    public void onLinkOpened(DeviceBase device, String serviceId);

    public void onLinkClosed(DeviceBase device, String serviceId);
}
