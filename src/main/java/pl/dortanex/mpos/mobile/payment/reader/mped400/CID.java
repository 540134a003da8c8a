/*
 * Decodes the single cryptogram information data byte from a card into bit fields. The top two
 * bits give the cryptogram type, the bit worth 8 flags that advice is required, and the low three
 * bits give a reason code. The constructor checks and stores the byte, and each getter derives its
 * field on demand.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CID is cryptogram information data.
 */
public class CID {
    public static final int SERVICE_NOT_ALLOWED = 1;

    private static final Logger LOG = LoggerFactory.getLogger(CID.class);

    private byte cid;
    private int reason;

    public CID(byte[] data) {
        // Logs an MD5 digest of the data, not the raw byte.
        LOG.debug("New CID with data {}", new String(Hex.encodeHex(DigestUtils.md5(data))));

        if (data.length != 1) {
            throw new IllegalArgumentException("CID data length should be 1, got " + data.length);
        }

        cid = data[0];
        // For example, 0x81 & 7 gives 1, which is the value isServiceNotAllowed looks for.
        reason = cid & 7;
    }

    public static String certificateTypeToName(int certType) {
        String[] names = new String[]{
                "AAC",
                "TC",
                "ARQC"
        };

        if (certType >= 0 && certType < names.length) {
            return names[certType];
        }

        // Type 3 has no entry in the name table, so it falls through to this text.
        return String.format("<Unknown certificate %d>", certType);

    }

    public int getCertificateType() {
        // The byte widens with its sign, so 0x80 becomes -128. The mask after the shift keeps two
        // bits, and 0x80 yields 2, which is ARQC.
        return (this.cid >>> 6) & 3;
    }

    public String getCertificateName() {
        return certificateTypeToName(getCertificateType());
    }

    public boolean isAdviceRequired() {
        return (this.cid & 8) == 8;
    }

    public boolean isServiceNotAllowed() {
        return this.reason == SERVICE_NOT_ALLOWED;
    }

    @Override
    public String toString() {
        return String.format("CID<%02X>: cert=%s, svc not allowed=%b, advice req=%b", cid, getCertificateName(),
                isServiceNotAllowed(), isAdviceRequired());
    }
}
