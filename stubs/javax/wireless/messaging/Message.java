/*
 * Stand-in for javax.wireless.messaging.Message of JSR-120 (Wireless Messaging API), which no Maven
 * repository serves. Only the members the application and the MicroEmulator "sms" connection stand-in
 * (org.microemu.cldc.sms.Connection) use.
 */
package javax.wireless.messaging;

public interface Message {

	/** The address the message goes to, as "sms://+number[:port]". */
	String getAddress();
}
