/*
 * Turns a hex string into bytes with Commons Codec after removing spaces, so "0A 1B" yields two
 * bytes. Malformed input, such as an odd number of digits or a non-hex character, surfaces as an
 * unchecked RuntimeException wrapping the DecoderException.
 */
package pl.dortanex.mpos.payment.utils;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Util
{

    private static final Logger LOG = LoggerFactory.getLogger(Util.class);

    public static byte[] decode(String hexString)
    {
        LOG.debug("decode ({}): {}", hexString.length(), hexString);

        hexString = hexString.replace(" ", "");

        try
        {
            return Hex.decodeHex(hexString.toCharArray());
        } catch (DecoderException ex)
        {
            throw new RuntimeException(ex);
        }
    }

}
