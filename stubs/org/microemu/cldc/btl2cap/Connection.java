/*
 * Stand-in for MicroEmulator's JSR-82 connection glue (microemu-jsr-82, not served on Maven Central):
 * MicroEmulator's ConnectorImpl opens a "btl2cap:" URL through the class org.microemu.cldc.btl2cap.Connection;
 * this one hands the URL on to BlueCove (com.intel.bluetooth.MicroeditionConnector), which gives an
 * L2CAPConnection (client URL) or an L2CAPConnectionNotifier (btl2cap://localhost:... server URL).
 */
package org.microemu.cldc.btl2cap;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		return MicroeditionConnector.open(name, mode, timeouts);
	}
}
