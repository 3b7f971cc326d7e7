package unnamed;

/**
 * The profiles a phone hands to a peer (ProfileStore.serialize bytes), their extra files as
 * attachments. The sender's 32-bit account id travels in the header, split over the two
 * 16-bit ids.
 */
public class ProfileMessage extends DataRecord {
	private byte[] data;

	public ProfileMessage() {
	}

	public ProfileMessage(byte[] data, int senderId) {
		this.data = data;
		setPrimaryId(senderId >>> 16);
		setSecondaryId(senderId & 0xFFFF);
	}

	public int getSenderId() {
		return ((primaryId & 0xFFFF) << 16) | (secondaryId & 0xFFFF);
	}

	public byte[] encodeBody() {
		return data;
	}

	public void decodeBody(byte[] data) {
		this.data = data;
	}
}
