/*
 * Base for Bluetooth channels keyed by a service id; at construction it records whether the local
 * device reports support for inquiry while connected.
 */
package unnamed;

import java.io.IOException;

import javax.bluetooth.LocalDevice;

public abstract class BluetoothTarget extends Channel {
	protected boolean inquiryEnabled = false;
	protected String serviceId;

	public BluetoothTarget(DeviceBase device, String serviceId, boolean incoming) {
		super(device, incoming);
		this.serviceId = serviceId;
		String prop = LocalDevice.getProperty("bluetooth.connected.inquiry");
		if (null != prop && "true".equalsIgnoreCase(prop)) inquiryEnabled = true;
	}

	public String getKey() {
		return serviceId;
	}

	public abstract void connect(String url) throws IOException;

}
