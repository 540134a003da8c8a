// Stand-in for the BER-TLV element of the card reader vendor's library, which no registry serves.
package com.datecs.tlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One tag with its value; encodes and decodes BER-TLV byte strings.
 */
public class BerTlv {

    private final Tag tag;
    private final byte[] value;

    public BerTlv(Tag tag, byte[] value) {
        this.tag = tag;
        this.value = value;
    }

    public BerTlv(int tag, byte[] value) {
        this(new Tag(tag), value);
    }

    /**
     * The value is given as hex digits, e.g. "040407".
     */
    public BerTlv(int tag, String value) {
        this(new Tag(tag), hex(value));
    }

    public Tag getTag() {
        return tag;
    }

    public byte[] getValue() {
        return value;
    }

    public static BerTlv create(Tag tag, byte[] value) {
        return new BerTlv(tag, value);
    }

    public static BerTlv create(Tag tag, List<BerTlv> children) {
        return new BerTlv(tag, listToByteArray(children));
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.getBytes(), 0, tag.getBytes().length);
        int length = value.length;
        if (length > 0xFF) {
            out.write(0x82);
            out.write(length >> 8);
        } else if (length > 0x7F) {
            out.write(0x81);
        }
        out.write(length);
        out.write(value, 0, length);
        return out.toByteArray();
    }

    public static byte[] listToByteArray(List<BerTlv> list) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BerTlv tlv : list) {
            byte[] bytes = tlv.toByteArray();
            out.write(bytes, 0, bytes.length);
        }
        return out.toByteArray();
    }

    public static byte[] mapToByteArray(Map<Tag, byte[]> map) {
        List<BerTlv> list = new ArrayList<>();
        for (Map.Entry<Tag, byte[]> e : map.entrySet()) {
            list.add(new BerTlv(e.getKey(), e.getValue()));
        }
        return listToByteArray(list);
    }

    /**
     * The top-level elements of the data, in order; a later element replaces an earlier one with
     * the same tag.
     */
    public static Map<Tag, byte[]> createMap(byte[] data) {
        Map<Tag, byte[]> map = new LinkedHashMap<>();
        for (BerTlv tlv : parse(data)) {
            map.put(tlv.getTag(), tlv.getValue());
        }
        return map;
    }

    /**
     * The top-level elements of the data, in order.
     */
    public static List<BerTlv> parse(byte[] data) {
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
                int bytes = length & 0x7F;
                length = 0;
                for (int k = 0; k < bytes; k++) {
                    length = (length << 8) | (data[++i] & 0xFF);
                }
            }
            i++;
            byte[] value = new byte[length];
            System.arraycopy(data, i, value, 0, length);
            list.add(new BerTlv(tag, value));
            i += length;
        }
        return list;
    }

    private static byte[] hex(String s) {
        byte[] bytes = new byte[s.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(tag.toString()).append('=');
        for (byte b : value) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
