/*
 * Base for building the byte block a MAC is computed over, holding the random value, timestamp and
 * terminal serial that each subclass writes first in build(). Subclasses also use the helpers here
 * to fit strings to fixed-width ASCII fields and to zero-pad the result to a multiple of 8 bytes.
 */
package pl.dortanex.mpos.tms.api.mac;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

public abstract class AbstractMACMessage {
	private static final Charset CHARSET = Charset.forName("ASCII");

	private String terminalSerial;
	/**
	 * Starts at -1, and build() writes that value as is if no setter was called; the same holds
	 * for timestamp.
	 */
	private long random = -1;
	private int timestamp = -1;

	protected long getRandom() {
		return random;
	}

	protected int getTimestamp() {
		return timestamp;
	}

	protected String getTerminalSerial() {
		return terminalSerial;
	}

	public void setRandom(long random) {
		this.random = random;
	}

	public void setTimestamp(int timestamp) {
		if (timestamp <= 0)
			throw new IllegalArgumentException("Timestamp must greater than zero");
		this.timestamp = timestamp;
	}

	public void setTerminalSerial(String terminalSerial) {
		if (terminalSerial.length() == 0 || terminalSerial.length() > 16)
			throw new IllegalArgumentException("Terminal serial length must be between 1-16 bytes");
		this.terminalSerial = terminalSerial;
	}

	public abstract byte[] build() throws IOException;

	/**
	 * Shorter strings get '0' added on the left and longer ones keep only their rightmost
	 * characters, e.g. "42" at length 5 gives "00042", and "123456" at length 4 gives "3456".
	 */
	protected byte[] normalizeString(String data, int length) {
		int diff = data.length() - length;
		StringBuilder sb = new StringBuilder();
		if (diff < 0) {
			for (int i = 0; i < -diff; i++) {
				sb.append('0');
			}
			sb.append(data);
			return sb.toString().getBytes(CHARSET);
		} else {
			return data.substring(diff).getBytes(CHARSET);
		}
	}

	protected void addPadding(DataOutputStream out) throws IOException {
		// Always adds 1 to 8 zero bytes, never 0: a size of 20 gets 4 bytes (total 24), and a size
		// of 16 gets a full 8 bytes (total 24).
		int padding = 8 - (out.size() % 8);
		out.write(new byte[padding]);
	}

}
