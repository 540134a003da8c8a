package pl.dortanex.mpos.mobile.payment.util;

public class HexUtil {

    /**
     * Upper-case hex with the bytes separated by spaces, e.g. "A0 00 00 00 04".
     */
    public static String byteArrayToHexString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Reads continuous hex, e.g. "00000200".
     */
    public static byte[] hexStringToByteArray(String s) {
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Reads hex with the bytes separated, e.g. "9F 02 9F 03 "; empty parts are skipped.
     */
    public static byte[] hexStringToByteArray(String s, char separator) {
        StringBuilder sb = new StringBuilder();
        for (String part : s.split(java.util.regex.Pattern.quote(String.valueOf(separator)))) {
            sb.append(part.trim());
        }
        return hexStringToByteArray(sb.toString());
    }
}
