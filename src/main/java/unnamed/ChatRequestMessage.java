package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Asks the peer to open a chat: the caller's name, its device name and its account id.
 */
public class ChatRequestMessage extends DataRecord {
	private String name;
	private String deviceName;
	private int userId;

	public ChatRequestMessage() {
	}

	public ChatRequestMessage(String name, String deviceName, int userId) {
		this.name = name;
		this.deviceName = deviceName;
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public int getUserId() {
		return userId;
	}

	public byte[] encodeBody() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(name);
			out.writeUTF(deviceName);
			out.writeInt(userId);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		return bytes.toByteArray();
	}

	public void decodeBody(byte[] data) throws InvalidMessageException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		try {
			name = in.readUTF();
			deviceName = in.readUTF();
			userId = in.readInt();
		} catch (IOException e) {
			throw new InvalidMessageException("Bad chat request: " + e.getMessage());
		}
	}
}
