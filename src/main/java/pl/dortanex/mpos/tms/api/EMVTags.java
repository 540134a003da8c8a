/*
 * Stores EMV tag values in a HashMap of strings: each key is the tag number as uppercase hex, and
 * each value is the bytes turned into text by ByteArrayUtil. get and the iterator convert back to
 * an int key and bytes. Iteration walks the live map, so remove drops the tag from this object,
 * while the entries themselves are read-only.
 */
package pl.dortanex.mpos.tms.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.tms.api.gson.ByteArrayUtil;

public class EMVTags implements Serializable, Iterable<Map.Entry<Integer, byte[]>>
{
	class TagIterator implements Iterator<Map.Entry<Integer, byte[]>>
	{
		private Iterator<Map.Entry<String, String>> iter = tags.entrySet().iterator();

		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public Map.Entry<Integer, byte[]> next() {
			final Map.Entry<String, String> e = iter.next();
			return new Map.Entry<Integer, byte[]>(){

				@Override
				public byte[] setValue(byte[] value) {
					throw new RuntimeException("Read-only attribute");
				}
				
				@Override
				public byte[] getValue() {
					return ByteArrayUtil.getBytesFromString(e.getValue());
				}
				
				@Override
				public Integer getKey() {
					return Integer.parseInt(e.getKey(), 16);
				}
			};
		}

		@Override
		public void remove() {
			iter.remove();
		}
	}

	public EMVTags() {
	}

	private static final long serialVersionUID = 216412606031809679L;

	private HashMap<String, String> tags = new HashMap<String, String>();
	
	private static final Logger log = LoggerFactory.getLogger(EMVTags.class);

	/**
	 * Only an MD5 digest of the value is logged, not its bytes. Setting the same tag again
	 * replaces its earlier value.
	 */
	public void set(int tag, byte[] value)
	{
	    String tagString = makeKey(tag);
	    log.debug(String.format("EMVTags: set '%s' to %d bytes: '%s'", tagString, value.length, new String(Hex.encodeHex(DigestUtils.md5(value)))));
		tags.put(tagString, ByteArrayUtil.getStringFromBytes(value));
	}

	public byte[] get(int tag)
	{
		return ByteArrayUtil.getBytesFromString(tags.get(makeKey(tag)));
	}
	
	/**
	 * The key has at least two hex digits: 5 gives "05" and 0x9F02 gives "9F02". The iterator's
	 * parseInt with radix 16 reverses this.
	 */
	private String makeKey(int tag)
	{
	    return String.format("%02X", tag);
	}

	@Override
	public Iterator<Map.Entry<Integer, byte[]>> iterator() {
		return new TagIterator();
	}
}
