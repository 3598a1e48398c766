/*
 * Stand-in for the phone's SMS service (JSR-120, Wireless Messaging API): no registry serves
 * it, so this interface and its siblings in stubs/ let the game compile and run in
 * MicroEmulator. Only the members the game calls are here. Not packed into the game's JAR.
 */
package javax.wireless.messaging;

/** A message sent or received through a MessageConnection. */
public interface Message {

	/** Sets the destination, e.g. "sms://+5551234". */
	void setAddress(String address);

	/** The destination, or null if none was set. */
	String getAddress();
}
