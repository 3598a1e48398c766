/*
 * Stand-in for the phone's SMS service (JSR-120 "sms" protocol), for running the game in
 * MicroEmulator, which has none. MicroEmulator's Connector.open("sms://<number>") looks up the
 * class org.microemu.cldc.<scheme>.Connection and calls openConnection; this one returns a
 * MessageConnection whose send() delivers each message by appending one line to an outbox file:
 *
 *   <address> TAB <text>        (UTF-8; backslash, tab, CR and LF in either are escaped as
 *                                \\ \t \r \n, so one message is always one line)
 *
 * The outbox is the file named by the system property sms.outbox, default sms-outbox.txt in the
 * working directory. A send that cannot write the outbox throws IOException, as a failed send
 * does on a phone. Not packed into the game's JAR: it goes on the emulator's classpath.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	/** System property naming the outbox file. */
	public static final String OUTBOX_PROPERTY = "sms.outbox";

	/** Outbox used when the property is not set, relative to the working directory. */
	public static final String DEFAULT_OUTBOX = "sms-outbox.txt";

	private static final String SCHEME = "sms://";

	/** Address of this client connection ("sms://<number>"), or null for "sms://" alone. */
	private String address;

	private boolean closed;

	/** Called by MicroEmulator's Connector for "sms://..." names. */
	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		if (!name.startsWith(SCHEME)) {
			throw new IllegalArgumentException("not an sms address: " + name);
		}
		String target = name.substring(SCHEME.length());
		if (target.startsWith(":")) {
			throw new IOException("receiving (server mode " + name + ") is not supported");
		}
		address = target.length() == 0 ? null : name;
		return this;
	}

	public Message newMessage(String type) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("unsupported message type: " + type);
		}
		Text message = new Text();
		message.setAddress(address);
		return message;
	}

	public void send(Message msg) throws IOException {
		if (msg == null) {
			throw new NullPointerException("message");
		}
		if (closed) {
			throw new IOException("connection closed");
		}
		if (!(msg instanceof TextMessage)) {
			throw new IllegalArgumentException("only text messages are supported");
		}
		String to = msg.getAddress() != null ? msg.getAddress() : address;
		if (to == null || !to.startsWith(SCHEME) || to.length() == SCHEME.length()) {
			throw new IllegalArgumentException("no destination address");
		}
		String text = ((TextMessage) msg).getPayloadText();
		String record = escape(to) + '\t' + escape(text == null ? "" : text) + '\n';
		append(outbox(), record.getBytes("UTF-8"));
	}

	public void close() throws IOException {
		closed = true;
	}

	/** The outbox file name in force now. */
	public static String outbox() {
		String name = System.getProperty(OUTBOX_PROPERTY);
		return name == null || name.length() == 0 ? DEFAULT_OUTBOX : name;
	}

	private static synchronized void append(String file, byte[] record) throws IOException {
		OutputStream out = new FileOutputStream(file, true);
		try {
			out.write(record);
		} finally {
			out.close();
		}
	}

	private static String escape(String s) {
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': b.append("\\\\"); break;
			case '\t': b.append("\\t"); break;
			case '\r': b.append("\\r"); break;
			case '\n': b.append("\\n"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/** The text message this connection makes. */
	private static final class Text implements TextMessage {
		private String address;
		private String text;

		public void setAddress(String address) { this.address = address; }
		public String getAddress() { return address; }
		public void setPayloadText(String text) { this.text = text; }
		public String getPayloadText() { return text; }
	}
}
