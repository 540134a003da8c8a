package pl.dortanex.mpos.mobile.payment.reader.mped400.tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader library's BER-TLV element, with the reading of a list of elements in order, repeated
 * tags included.
 */
public class BerTlv extends com.datecs.tlv.BerTlv {

    public BerTlv(int tag, byte[] value) {
        super(tag, value);
    }

    /**
     * The top-level elements of the data, in order.
     */
    public static List<BerTlv> createList(byte[] data) {
        List<BerTlv> list = new ArrayList<>();
        int i = 0;
        while (i < data.length) {
            int tag = data[i] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (data[++i] & 0xFF);
                } while ((data[i] & 0x80) != 0);
            }
            int length = data[++i] & 0xFF;
            if (length > 0x80) {
                int lengthBytes = length & 0x7F;
                length = 0;
                for (int k = 0; k < lengthBytes; k++) {
                    length = (length << 8) | (data[++i] & 0xFF);
                }
            }
            i++;
            list.add(new BerTlv(tag, Arrays.copyOfRange(data, i, i + length)));
            i += length;
        }
        return list;
    }

    /**
     * The first top-level element of the data with the tag; an empty one when there is none.
     */
    public static BerTlv find(byte[] data, Tag tag) {
        for (BerTlv tlv : createList(data)) {
            if (tlv.getTag().equals(tag)) {
                return tlv;
            }
        }
        return new BerTlv(tag.toIntValue(), new byte[0]);
    }
}
