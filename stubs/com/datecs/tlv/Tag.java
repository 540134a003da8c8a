// Stand-in for the BER-TLV tag of the card reader vendor's library, which no registry serves.
package com.datecs.tlv;

/**
 * A tag number such as 0x9F02, compared by value.
 */
public class Tag {

    private final int value;

    public Tag(int value) {
        this.value = value;
    }

    public int toIntValue() {
        return value;
    }

    /**
     * The tag as it is encoded, e.g. 0x57 gives {0x57} and 0x9F02 gives {0x9F, 0x02}.
     */
    public byte[] getBytes() {
        int length = value > 0xFFFF ? 3 : value > 0xFF ? 2 : 1;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (value >> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tag && ((Tag) o).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("%X", value);
    }
}
