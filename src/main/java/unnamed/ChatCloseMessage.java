package unnamed;

/**
 * The sender leaves the chat (or refuses it). It has no body.
 */
public class ChatCloseMessage extends DataRecord {
	public byte[] encodeBody() {
		return null;
	}

	public void decodeBody(byte[] data) {
	}
}
