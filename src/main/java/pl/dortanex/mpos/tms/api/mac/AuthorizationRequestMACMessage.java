/*
 * Serializes an authorization request as fixed-width fields after the common header: random (8
 * bytes), timestamp (4), serial (16), amount (8), currency (3), PAN (12), an optional 4-byte mode,
 * then an 8-byte PIN block. Without a mode this is 59 bytes, padded by 5 to 64. With a mode it is
 * 63 bytes, padded by 1 to 64.
 */
package pl.dortanex.mpos.tms.api.mac;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import pl.dortanex.mpos.tms.api.AuthorizationMode;

public class AuthorizationRequestMACMessage extends AbstractMACMessage {
	private long amount = -1;
	private String currencyCode;
	private String pan;
	private byte[] pinBlock;
	private AuthorizationMode authorizationMode;

	public AuthorizationRequestMACMessage setAmount(long amount) {
		if (amount < 0)
			throw new IllegalArgumentException("Amount must be >= 0");
		this.amount = amount;
		return this;
	}

	public AuthorizationRequestMACMessage setCurrencyCode(String currencyCode) {
		if (currencyCode.length() != 3)
			throw new IllegalArgumentException("Currency code length must be 3 digits");
		this.currencyCode = currencyCode;
		return this;
	}

	public AuthorizationRequestMACMessage setPAN(String pan) {
		if (pan == null || pan.length() < 12)
			throw new IllegalArgumentException("PAN must not be null be at least 12 characters long");
		int length = pan.length();
		// Keeps only the last 12 characters, so a 16-digit PAN loses its first 4 digits.
		this.pan = pan.substring(length - 12, length);
		return this;
	}

	public AuthorizationRequestMACMessage setPinBlock(byte[] pinBlock) {
		// Null is allowed and is written as 8 zero bytes, so a request without a PIN still has the
		// same length.
		if(pinBlock != null && pinBlock.length != 8)
			throw new IllegalArgumentException("Pinblock must be 8 bytes long");
		this.pinBlock = pinBlock;
		return this;
	}

	/**
	 * Unlike the other setters this returns void, so it cannot be chained.
	 */
	public void setAuthorizationMode(AuthorizationMode authorizationMode) {
		if (authorizationMode == null)
			throw new IllegalArgumentException("Authorization mode cannot be empty");
		this.authorizationMode = authorizationMode;
	}

	@Override
	public byte[] build() throws IOException {
		ByteArrayOutputStream barray = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(barray);

		out.writeLong(getRandom());
		out.writeInt(getTimestamp());
		out.write(normalizeString(getTerminalSerial(), 16));
		out.writeLong(amount);
		out.write(normalizeString(currencyCode, 3));
		out.write(normalizeString(pan, 12));
		if(authorizationMode != null) {
			// Writes the enum ordinal, so reordering the constants of AuthorizationMode changes
			// these bytes.
			out.writeInt(authorizationMode.ordinal());
		}
		if(pinBlock != null) {
			out.write(pinBlock);
		} else {
			out.write(new byte[8]);
		}
		
		addPadding(out);
		return barray.toByteArray();
	}
}
