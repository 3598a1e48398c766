/*
 * Stand-in for the phone's SMS service (JSR-120, Wireless Messaging API); see Message.
 * Connector.open("sms://<number>") returns one of these (org.microemu.cldc.sms.Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

/** A connection that sends messages. */
public interface MessageConnection extends javax.microedition.io.Connection {

	/** Type of a text message, for newMessage. */
	String TEXT_MESSAGE = "text";

	/** A new message of the given type addressed to this connection's address. */
	Message newMessage(String type);

	/** Sends the message; IOException when it cannot be delivered. */
	void send(Message msg) throws IOException;
}
