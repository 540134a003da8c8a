/*
 * Wraps raw TVR bytes and tests single flag bits in them.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

import lombok.ToString;
import lombok.Value;

@ToString(of = "tvr", includeFieldNames = true)
@Value
public final class TVR
{

	private final byte[] tvr;

	private TVR(byte[] tvr)
	{
		this.tvr = tvr;
	}

	public static TVR of(byte[] tvr)
	{
		return new TVR(tvr);
	}

	public boolean pinTryLimitExceeded()
	{
		// Needs at least three bytes; tests mask 0x20 of the third byte.
		return (tvr[2] & (byte)0x20) == (byte)0x20;
	}

}
