package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;

/**
 * Each service name maps to at most one open channel, and service URLs are looked up by the same
 * name.
 */
public class RemoteBtDevice extends DeviceBase {
    private final RemoteDevice device;
    private final Hashtable flags;
    private final Hashtable connections;
    private final Hashtable serviceUrls;
    private String address;
    private String friendlyName;
    private static String localAddress;
    private static String localName;
    private static long localAddressValue;

    public RemoteBtDevice(RemoteDevice device) {
        super();
        this.device = device;
        this.flags = new Hashtable();
        this.connections = new Hashtable();
        this.serviceUrls = new Hashtable();
        this.address = device.getBluetoothAddress();

        try {
            // false uses a cached name without querying the device. On IOException the name
            // becomes "BT-" plus the address, e.g. "BT-001122334455".
            this.friendlyName = device.getFriendlyName(false);
        } catch (IOException e) {
            this.friendlyName = new StringBuffer().append("BT-")
                    .append(this.address).toString();
        }
    }

    static {
        try {
            localAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
            // The address is parsed as hex for isLocalAddressGreater. On failure the value -1
            // makes that comparison false against any parsed address.
            localAddressValue = Long.parseLong(localAddress, 16);
        } catch (BluetoothStateException e) {
            localAddress = "DEADBEEFBAAD";
            localAddressValue = -1;
        }

        try {
            localName = LocalDevice.getLocalDevice().getFriendlyName();
        } catch (BluetoothStateException e) {
            localName = new StringBuffer().append("BT").append(localAddress)
                    .toString();
        }

        // Find out how many parallel BT connections this phone supports
        String s = LocalDevice
                .getProperty("bluetooth.connected.devices.max");
        // The default is 7 when the property is absent or not a decimal number.
        if (s != null) {
            try {
                maxConnections = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                maxConnections = 7;
            }
        } else {
            maxConnections = 7;
        }
    }

    public void registerConnection(String serviceName,
            BluetoothDeviceConnection connection) {
        this.connections.put(serviceName, connection);
    }

    public Channel getConnection(String serviceName) {
        return (Channel) this.connections.get(serviceName);
    }

    public synchronized Channel openConnection(String serviceName) throws IOException,
            BtException,
            ServiceNotFoundException,
            UnsupportedUrlException,
            HandshakeException {
        // A URL must have been set and no channel may be open for this name.
        String url = (String) this.serviceUrls.get(serviceName);
        if (url == null) {
            throw new ServiceNotFoundException(new StringBuffer().append("BluetoothDevice: Cannot open connection to ").append(getAddress()).append(" for service ").append(serviceName).append(": service URL not found").toString());
        }

        if (this.connections.get(serviceName) != null) {
            throw new IllegalStateException(new StringBuffer().append("BluetoothDevice: Cannot open connectionto ").append(getAddress()).append(" for service ").append(serviceName).append(": Already opened!").toString());
        }

        BluetoothTarget conn = null;
        // Only btl2cap URLs are accepted; any other URL fails before anything is registered.
        if (url.startsWith("btl2cap")) {
            conn = new BluetoothDeviceConnection(this, serviceName, false);
        } else {
            throw new UnsupportedUrlException(new StringBuffer().append("Don't know how to handle url ").append(url).toString());
        }

        // A true result from register aborts before connect.
        if (SessionRegistry.register(conn, true)) {
            throw new ConnectionExistsException(new StringBuffer().append("A connection to ").append(getFriendlyName()).append(" - ").append(serviceName).append(" already exists ....").toString());
        }

        try {
            // The channel is stored and listeners notified only after connect succeeds. On
            // IOException the registry entry is removed again.
            conn.connect(url);
            this.connections.put(serviceName, conn);
            // Notify listeners that the connection has been established
            notifyServiceOpened(serviceName);
        } catch (IOException e) {
            SessionRegistry.unregister(conn);
            throw e;
        }

        return conn;
    }

    public synchronized void closeConnection(String serviceName) {
        BluetoothTarget conn = (BluetoothTarget) this.connections
                .get(serviceName);
        // An unknown service name is a no-op.
        if (conn == null) {
            return;
        }

        IOException e = null;
        try {
            conn.close();
        } catch (Throwable t) {
            // Any failure while stopping is reported as an IOException
            e = (t instanceof IOException) ? (IOException) t : new IOException(t.getMessage());
        }

        // Notify listeners that the connection is now closed
        notifyServiceClosed(serviceName);

        this.connections.remove(serviceName);
        SessionRegistry.unregister(conn);

        if (e != null) {
            throw rethrow(e);
        }
    }

    public void setServiceUrl(String serviceName, String url) {
        this.serviceUrls.put(serviceName, url);
    }

    public String getServiceUrl(String serviceName) {
        return (String) serviceUrls.get(serviceName);
    }

    public void setFlag(String name, boolean value) {
        this.flags.put(name, new Boolean(value));
    }

    public boolean getFlag(String name) {
        Boolean value = (Boolean) this.flags.get(name);
        // An unset flag reads as false.
        return (value == null) ? false : value.booleanValue();
    }

    public RemoteDevice getRemoteDevice() {
        return this.device;
    }

    public static String getLocalAddress() {
        return localAddress;
    }

    public static String getLocalName() {
        return localName;
    }

    public String getAddress() {
        return this.address;
    }

    public String getFriendlyName() {
        return this.friendlyName;
    }

    public boolean hasServiceUrl(String serviceName) {
        return (this.serviceUrls.get(serviceName) != null);
    }

    public boolean isLocalAddressGreater() {
        // Compares as hex numbers, e.g. local "00000000000A" against "000000000005" gives true. A
        // non-hex address throws NumberFormatException.
        return (localAddressValue > Long.parseLong(getAddress(), 16));
    }

    public boolean equals(Object other) {
        if (!(other instanceof DeviceBase)) {
            return false;
        }

        return (other != null)
                && (((DeviceBase) other).getAddress().equals(getAddress()));
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
