/*
 * Serializes an authorization response after the common header: a 6-character auth code, a
 * 2-character response code, a one-byte length and the message bytes, all zero-padded to a
 * multiple of 8. For "APPROVED" the total is 8+4+16+6+2+1+8 = 45 bytes, padded by 3 to 48.
 */
package pl.dortanex.mpos.tms.api.mac;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AuthorizationResponseMACMessage extends AbstractMACMessage {
	private String authCode;
	private String responseCode;
	private String message;

	public void setAuthCode(String authCode) {
		if (authCode.length() != 6)
			throw new IllegalArgumentException("authCode length must be 6");
		this.authCode = authCode;
	}

	public void setResponseCode(String responseCode) {
		if (responseCode.length() != 2)
			throw new IllegalArgumentException("responseCode length must be 2");
		this.responseCode = responseCode;
	}

	public void setMessage(String message) {
		// The limit of 255 lets the length fit in the single byte written by build().
		if (message.length() > 255)
			throw new IllegalArgumentException("message length must be at most 255");
		this.message = message;
	}

	@Override
	public byte[] build() throws IOException {
		ByteArrayOutputStream barray = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(barray);

		out.writeLong(getRandom());
		out.writeInt(getTimestamp());

		out.write(normalizeString(getTerminalSerial(), 16));
		out.write(normalizeString(authCode, 6));
		out.write(normalizeString(responseCode, 2));
		// writeByte keeps the low 8 bits, so a length of 200 is stored as 0xC8 and must be read
		// back as unsigned.
		out.writeByte((byte) message.length());
		// Normalizing to the string's own length adds no padding and cuts nothing; it only encodes
		// as ASCII, one byte per character.
		out.write(normalizeString(message, message.length()));

		addPadding(out);
		return barray.toByteArray();
	}

}
