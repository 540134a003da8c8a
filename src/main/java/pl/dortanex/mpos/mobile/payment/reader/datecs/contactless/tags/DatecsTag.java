/*
 * Maps the numeric codes of the tags exchanged with the reader to constants and back. find
 * searches values() in order and falls back to UNKNOWN, so a caller gets a constant for any code.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

/**
 * Tags the reader exchanges: EMV tags (CL_) and the reader's own tags of the CA key template (DAT_).
 */
public enum DatecsTag {
    CL_TAG_0050_APPLICATION_LABEL(0x50),
    CL_TAG_0057_TRACK2_EQUIVALENT_DATA(0x57),
    CL_TAG_0071_ISSUER_SCRIPT_TEMPLATE_1(0x71),
    CL_TAG_0072_ISSUER_SCRIPT_TEMPLATE_2(0x72),
    CL_TAG_0084_DF_NAME(0x84),
    CL_TAG_0091_ISSUER_AUTHENTICATION_DATA(0x91),
    CL_TAG_0095_TVR(0x95),
    CL_TAG_5F2A_TRANSACTION_CURRENCY_CODE(0x5F2A),
    CL_TAG_5F36_TRANSACTION_CURRENCY_EXPONENT(0x5F36),
    CL_TAG_9F06_AID_TERMINAL(0x9F06),
    CL_TAG_9F1A_TERMINAL_COUNTRY_CODE(0x9F1A),
    CL_TAG_9F1B_TERMINAL_FLOOR_LIMIT(0x9F1B),
    CL_TAG_9F22_CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_ALT(0x9F22),
    CL_TAG_9F27_CRYPTOGRAM_INFO_DATA(0x9F27),
    CL_TAG_9F33_TERMINAL_CAPABILITIES(0x9F33),
    CL_TAG_9F34_CVM_RESULTS(0x9F34),
    CL_TAG_9F35_TERMINAL_TYPE(0x9F35),
    CL_TAG_9F42_APPLICATION_CURRENCY_CODE(0x9F42),
    CL_TAG_9F6C_VISA_CARD_TRANSACTION_QUALIFIERS_CTQ(0x9F6C),
    DAT_TAG_CAPK_RID(0xDF71),
    DAT_TAG_CAPK_MODULUS(0xDF72),
    DAT_TAG_CAPK_EXPONENT(0xDF73),
    DAT_TAG_CAPK_HASH(0xDF74),
    DAT_TAG_CAPK_SIGN_ALGORITHM(0xDF75),
    /**
     * -1 lies outside every code listed above, so only find(-1) matches it directly; each other
     * unlisted code reaches it through the fallback.
     */
    UNKNOWN(-1);

    private final int tagCode;

    DatecsTag(int tagCode) {
        this.tagCode = tagCode;
    }

    public int getTagCode() {
        return tagCode;
    }

    /**
     * UNKNOWN for a code not listed here.
     */
    public static DatecsTag find(int code) {
        // values() returns a fresh array on each call, and the loop stops at the first match, e.g.
        // find(0x9F27) returns CL_TAG_9F27_CRYPTOGRAM_INFO_DATA.
        for (DatecsTag tag : values()) {
            if (tag.tagCode == code) {
                return tag;
            }
        }
        return UNKNOWN;
    }
}
