package pl.dortanex.mpos.mobile.payment.reader.mped400.tag;

/**
 * A BER-TLV tag; the reader library's tag, under the name this package's TLV lists use.
 */
public class Tag extends com.datecs.tlv.Tag {

    public Tag(int value) {
        super(value);
    }
}
