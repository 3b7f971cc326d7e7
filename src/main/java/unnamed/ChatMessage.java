package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A line of chat text.
 */
public class ChatMessage extends DataRecord {
	private String text;

	public ChatMessage() {
	}

	public ChatMessage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public byte[] encodeBody() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeUTF(text);
			out.close();
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
		return bytes.toByteArray();
	}

	public void decodeBody(byte[] data) throws InvalidMessageException {
		try {
			text = new DataInputStream(new ByteArrayInputStream(data)).readUTF();
		} catch (IOException e) {
			throw new InvalidMessageException("Bad chat message: " + e.getMessage());
		}
	}
}
