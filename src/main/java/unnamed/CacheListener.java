package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Told when devices come into range (RetryPolicy elements), go out of range, or show new
 * services (RetryPolicy mapped to the Vector of the new service UUIDs).
 */
public interface CacheListener {
	public void onSyncAdded(Vector items);

	public void onSyncRemoved(Vector items);

	public void onSyncChanged(Hashtable updates);
}
