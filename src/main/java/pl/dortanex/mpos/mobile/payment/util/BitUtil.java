package pl.dortanex.mpos.mobile.payment.util;

public class BitUtil {

    /**
     * Checks whether the given bit is set in data. Counting of bits starts from 1.
     */
    public static boolean isSet(int bit, byte[] data) {
        if (bit < 1) {
            throw new AssertionError();
        }

        // Bits count from 1 at the lowest bit of data[0]: bit 10 reads data[1] with mask 1 << 1.
        int byteNumber = (bit - 1) / 8;
        int bitInByte = (bit - 1) % 8;
        byte b = data[byteNumber];
        int mask = 1 << (bitInByte);
        return (mask & b) != 0;
    }
}
