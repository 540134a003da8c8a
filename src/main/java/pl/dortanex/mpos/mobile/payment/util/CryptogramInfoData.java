package pl.dortanex.mpos.mobile.payment.util;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

public enum CryptogramInfoData {
    TC        ((byte) 0x40),
    ARQC     ((byte) 0x80),
    AAC          ((byte) 0x00);

    final byte hexValue;

    CryptogramInfoData(byte hexValue) {
        this.hexValue = hexValue;
    }

    /**
     * Only the first byte is read, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static CryptogramInfoData from(byte[] cryptogramInfo) {
        return from(cryptogramInfo[0]);
    }

    public static CryptogramInfoData from(final byte cryptogramInfo) {
        // The two type bits (0xC0) must equal 0x40, 0x80 or 0x00; the lower flag bits are ignored.
        // The reserved type 0xC0 gives no match, and get() throws IllegalStateException.
        return FluentIterable.from(values())
                .filter(new Predicate<CryptogramInfoData>() {
                    @Override
                    public boolean apply(CryptogramInfoData input) {
                        return input.hexValue == (byte) (cryptogramInfo & 0xC0);
                    }
                })
                .first()
                .get();
    }
}
