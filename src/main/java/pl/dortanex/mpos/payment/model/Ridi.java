/*
 * Immutable pair of a hex RID and a key index. Lombok's @Value makes the fields final and adds
 * getters, equals, hashCode and toString.
 */
package pl.dortanex.mpos.payment.model;

import lombok.Value;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import pl.dortanex.mpos.payment.utils.Util;

@Value
public class Ridi
{
	private String rid;
	private String index;
	
	public Ridi(String rid, String index) {
		if (rid == null)
			throw new NullPointerException("rid");
		
		this.rid = rid;
		this.index = index;
	}
	
	public static Ridi of(String ridAndIndex)
	{
		// The last two characters become the index and the trimmed rest the RID, so "0102 0A"
		// gives "0102" and "0A". Null input throws NullPointerException.
		return of(	StringUtils.left(ridAndIndex, ridAndIndex.length() - 2).trim(),
					StringUtils.right(ridAndIndex, 2));
	}
	
	public static Ridi of(String rid, String index)
	{
		assertHex(rid);
		assertHex(index);
		
		return new Ridi(rid, index);
	}
	
	private static void assertHex(String value)
	{
		// Throws NumberFormatException for non-hex text, an empty or null value, or more hex
		// digits than a long can hold.
		Long.parseLong(StringUtils.deleteWhitespace(value), 16);
	}
	
	public byte[] getRidAsByteArray()
	{
		return Util.decode(rid);
	}
	
	public byte[] getIndexAsByteArray()
	{
		return Util.decode(index);
	}
	
	public byte[] getRidAndIndexAsByteArray()
	{
		return ArrayUtils.addAll(getRidAsByteArray(), getIndexAsByteArray());
	}
	
	public String getRidAndIndexAsString()
	{
		// Concatenates the decoded RID and index bytes and returns them as upper-case hex.
		return String.valueOf(Hex.encodeHex(getRidAndIndexAsByteArray())).toUpperCase();
	}
}
