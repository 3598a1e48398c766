/*
 * Stand-in for the phone's SMS service (JSR-120, Wireless Messaging API); see Message.
 */
package javax.wireless.messaging;

/** A message whose payload is text. */
public interface TextMessage extends Message {

	void setPayloadText(String text);

	/** The text, or null if none was set. */
	String getPayloadText();
}
