package unnamed;

/**
 * Listener of the file transfers: told when the transfer queue changes state and when one transfer changes.
 */
public interface CommandHandler {
	public void onStateChanged(byte state);

	public void onTransferChanged(FileTransfer transfer, byte state);
}
