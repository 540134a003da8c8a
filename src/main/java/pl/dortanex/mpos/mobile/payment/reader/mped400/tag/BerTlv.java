package pl.dortanex.mpos.mobile.payment.reader.mped400.tag;

import java.util.ArrayList;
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
        for (com.datecs.tlv.BerTlv tlv : parse(data)) {
            list.add(new BerTlv(tlv.getTag().toIntValue(), tlv.getValue()));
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
