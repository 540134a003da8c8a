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
        // The whole byte must equal 0x40, 0x80 or 0x00 exactly; any other value gives no match,
        // and get() throws IllegalStateException.
        return FluentIterable.from(values())
                .filter(new Predicate<CryptogramInfoData>() {
                    @Override
                    public boolean apply(CryptogramInfoData input) {
                        return input.hexValue == cryptogramInfo;
                    }
                })
                .first()
                .get();
    }
}
