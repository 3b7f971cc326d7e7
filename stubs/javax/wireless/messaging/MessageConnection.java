/*
 * Stand-in for javax.wireless.messaging.MessageConnection of JSR-120 (Wireless Messaging API), which no
 * Maven repository serves: what Connector.open("sms://+number") gives. Only the members the application
 * calls, with the real JSR-120 value. Under MicroEmulator it is org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

	String TEXT_MESSAGE = "text";

	/** A new message of the given type addressed to the connection's address. */
	Message newMessage(String type);

	void send(Message msg) throws IOException;
}
