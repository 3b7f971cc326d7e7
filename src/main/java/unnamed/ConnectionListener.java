package unnamed;

/**
 * Common interface for objects that are told whether a connection to a device service
 * was made or refused.
 */

public interface ConnectionListener {
    public void onRefused(DeviceBase device, String serviceId);

    public void onConnected(DeviceBase device, String serviceId);
}
