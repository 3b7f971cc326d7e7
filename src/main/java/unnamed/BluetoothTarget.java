package unnamed;

import java.io.IOException;

import javax.bluetooth.LocalDevice;

public abstract class BluetoothTarget extends Channel {
	protected boolean inquiryEnabled = false;
	protected String address;

	public BluetoothTarget(DeviceBase device, String address, boolean incoming) {
		super(device, incoming);
		this.address = address;
		String prop = LocalDevice.getProperty("bluetooth.connected.inquiry");
		if (null != prop && "true".equalsIgnoreCase(prop)) inquiryEnabled = true;
	}

	public String getKey() {
		return address;
	}

	public abstract void connect(String url) throws IOException;

}
