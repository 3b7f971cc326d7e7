/*
 * Stand-in for a phone's SMS sending (JSR-120 WMA "sms://" connections) under MicroEmulator, whose 2.0.4
 * release has no WMA support. MicroEmulator's ConnectorImpl opens a "scheme:..." URL by loading the class
 * org.microemu.cldc.<scheme>.Connection and calling ClosedConnection.open(url), so
 * Connector.open("sms://+33612345678") lands here and gives a MessageConnection to that number.
 * Each sent message is appended as one line to an outbox file: system property "sms.outbox.file",
 * default <user.home>/outbox.txt. Line format (UTF-8):
 *   <UTC time yyyy-MM-ddTHH:mm:ssZ> TAB <number> TAB <text, with \n for a line break, \t for a tab, \\ for \>
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {

	private static final String SCHEME = "sms://";

	/** The number messages go to; null for the factory instance ConnectorImpl creates. */
	private String number;

	private boolean closed;

	/** Called by ConnectorImpl (Class.newInstance) to get the factory. */
	public Connection() {
	}

	private Connection(String number) {
		this.number = number;
	}

	public static File outbox() {
		String path = System.getProperty("sms.outbox.file");
		if (path == null || path.length() == 0) {
			path = new File(System.getProperty("user.home"), "outbox.txt").getPath();
		}
		return new File(path);
	}

	/** Opens "sms://[+]digits[:port]"; any other address is refused as by a phone. */
	public javax.microedition.io.Connection open(String name) throws IOException {
		if (!name.startsWith(SCHEME)) {
			throw new IllegalArgumentException("Not an SMS address: " + name);
		}
		String address = name.substring(SCHEME.length());
		int port = address.indexOf(':');
		if (port >= 0) {
			address = address.substring(0, port);
		}
		int start = address.startsWith("+") ? 1 : 0;
		if (address.length() == start) {
			throw new IllegalArgumentException("No phone number in " + name);
		}
		for (int i = start; i < address.length(); i++) {
			if (address.charAt(i) < '0' || address.charAt(i) > '9') {
				throw new IllegalArgumentException("Invalid phone number in " + name);
			}
		}
		return new Connection(address);
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("Only text messages are supported");
		}
		return new Text(SCHEME + number);
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("Connection closed");
		}
		if (!(msg instanceof Text)) {
			throw new IllegalArgumentException("Not a message of this connection");
		}
		String text = ((TextMessage) msg).getPayloadText();
		String to = msg.getAddress().substring(SCHEME.length());
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuffer line = new StringBuffer(time.format(new Date())).append('\t').append(to).append('\t');
		for (int i = 0; text != null && i < text.length(); i++) {
			char c = text.charAt(i);
			line.append(c == '\n' ? "\\n" : c == '\t' ? "\\t" : c == '\\' ? "\\\\" : c == '\r' ? "" : String.valueOf(c));
		}
		line.append('\n');
		File file = outbox();
		synchronized (Connection.class) {
			if (file.getAbsoluteFile().getParentFile() != null) {
				file.getAbsoluteFile().getParentFile().mkdirs();
			}
			Writer out = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
			try {
				out.write(line.toString());
			} finally {
				out.close();
			}
		}
	}

	public void close() throws IOException {
		closed = true;
	}

	/** A text message of this connection. */
	private static class Text implements TextMessage {

		private final String address;

		private String payload;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String data) {
			payload = data;
		}
	}
}
