package unnamed;

/**
 * The peer accepts the chat request. It has no body.
 */
public class OKMessage extends DataRecord {
	public byte[] encodeBody() {
		return null;
	}

	public void decodeBody(byte[] data) {
	}
}
