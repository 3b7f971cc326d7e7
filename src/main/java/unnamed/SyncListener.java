package unnamed;

/**
 * Told when a profile exchange with a device starts and ends, and of every profile message
 * received (senderId is the account id of the sender).
 */
public interface SyncListener {
	public void onExchangeStarted(RetryPolicy policy);

	public void onExchangeEnded(RetryPolicy policy);

	/**
	 * messageType is 2 when the message answered one we sent, and 1 when the peer opened the
	 * exchange.
	 */
	public void onMessageReceived(RetryPolicy policy, ProfileMessage message, int messageType, int senderId);
}
