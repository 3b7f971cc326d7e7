/*
 * Stand-in for javax.wireless.messaging.TextMessage of JSR-120 (Wireless Messaging API), which no Maven
 * repository serves: a text SMS. Only the members the application and the MicroEmulator "sms" connection
 * stand-in use.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

	String getPayloadText();

	void setPayloadText(String data);
}
