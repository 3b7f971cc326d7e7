package unnamed;

/**
 * Told when a profile exchange with a device starts and ends, and of every profile message
 * received (folder is the account id of the sender).
 */
public interface SyncListener {
	public void onItemAdded(RetryPolicy policy);

	public void onItemRemoved(RetryPolicy policy);

	public void onMessageReceived(RetryPolicy policy, ProfileMessage message, int messageType, int folder);
}
