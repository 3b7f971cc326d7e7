/*
 * Tracks open channels in a two-level table, from remote device address to channel key to channel.
 * One shared count across all of them is capped at DeviceBase.getMaxConnections. register adds a
 * channel or settles a clash with the channel under the same address and key, unregister removes a
 * channel only if it is still the one stored, and closeAll closes every channel. All methods
 * synchronize on the class.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

// Registry of open channels, grouped by session.

public final class SessionRegistry {
    private static final Hashtable connectionsByKey = new Hashtable();
    private static int count = 0;

	/**
	 * Returns true when the new channel loses a clash and is not stored; throws HandshakeException
	 * when adding would pass the cap.
	 */
	public static synchronized boolean register(Channel connection, boolean outgoing) throws HandshakeException {

		boolean duplicate = false;
		
		// get channels for given session
		Hashtable byKey = (Hashtable) connectionsByKey.get(connection.getRemoteDevice().getAddress());
		if (byKey != null) {

			Channel existing = (Channel) byKey.get(connection.getKey());
			if (existing == null) {
				if (count == DeviceBase.getMaxConnections())
					throw new HandshakeException();
			    byKey.put(connection.getKey(), connection);

			} else {

				boolean localGreater = existing.getRemoteDevice().isLocalAddressGreater();
				// The new channel replaces the old one when it is outgoing and the local address
				// is greater, or when it is incoming and the local address is not greater;
				// otherwise the new channel is the duplicate.
				if (localGreater && outgoing || !outgoing && !localGreater) {
					try {
						existing.close();
					} catch (IOException e) {
					}
					// a link not yet connected does not unregister itself when closed
					if (byKey.get(connection.getKey()) == existing) count--;
					byKey.put(connection.getKey(), connection);
				} else {
					duplicate = true;
				}
			}
		} else {
			if (count == DeviceBase.getMaxConnections())
				throw new HandshakeException();
			byKey = new Hashtable();
			connectionsByKey.put(connection.getRemoteDevice().getAddress(), byKey);
			byKey.put(connection.getKey(), connection);
		}

        if (!duplicate)	count++;
        return duplicate;
    }

    public static synchronized void unregister(Channel connection) {
        Hashtable byKey = (Hashtable) connectionsByKey.get(connection.getRemoteDevice().getAddress());
        if (byKey != null && byKey.get(connection.getKey()) == connection) {
            if (byKey.remove(connection.getKey()) != null)
            	count--;
        }
    }

    public static synchronized void closeAll() {
		for (Enumeration e1 = connectionsByKey.elements(); e1.hasMoreElements();) {
			Hashtable byKey = (Hashtable) e1.nextElement();
			for (Enumeration e2 = byKey.elements(); e2.hasMoreElements();) {
				try {
					((Channel) e2.nextElement()).close();
				} catch (IOException e) {
				}
				// Decrements once per channel visited, while both tables keep their entries.
				count--;
            }
        }
    }
}
