package unnamed;

/**
 * Told about each discovery cycle of the BluetoothScanner: its start, every device found
 * offering one of the registered services, and its end.
 */
public interface ScreenListener {
	public void onStart();

	public void onSelect(DeviceBase device, String serviceUrl);

	public void onStop();
}
