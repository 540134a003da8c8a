/*
 * Builds the canonical text of an HTTP request and signs it with HmacSHA1, Base64-encoding the
 * resulting MAC.
 */
package pl.dortanex.mpos.tms.api;

import java.security.SignatureException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Signature
{
    private static final String ALGORITHM = "HmacSHA1";

    /**
     * Order is method, MD5 header, date, URL: "GET", null MD5, date D, "/a" and "x=1" give
     * "GET\n\nD\n/a?x=1".
     */
    public static String canonicalString(String method, String dateHdr, String URL, String contentMD5Hdr, String queryParams)
    {
    	return String.format("%s\n%s\n%s\n%s", method, contentMD5Hdr == null ? "" : contentMD5Hdr, dateHdr, queryParams == null ? URL : String.format("%s?%s", URL, queryParams));
    }

    public static String signString (String message, String key) throws SignatureException
    {
        try {
            // Key and message bytes use the platform default charset; any failure, including a
            // null key, is rethrown as SignatureException.
            SecretKeySpec secret = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(secret);
            return new String(Base64.encodeBase64 (mac.doFinal(message.getBytes())));
        } catch (Exception ex) {
            throw new SignatureException (ex);
        }
    }
}
