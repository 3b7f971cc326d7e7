package unnamed;

/**
 * Told what happens on a Channel: a message was sent (onCloseMessage), a message arrived
 * (handleMessage, true when it was taken care of), sending or receiving failed.
 */
public interface ChannelListener {
	public void onCloseMessage(Channel channel, DataRecord message);

	public boolean handleMessage(Channel channel, DataRecord message);

	public void onSendFailed(Channel channel, DataRecord message, Exception error);

	public void onReceiveFailed(Channel channel, Throwable error);
}
