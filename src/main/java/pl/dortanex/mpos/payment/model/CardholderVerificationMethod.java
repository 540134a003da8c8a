package pl.dortanex.mpos.payment.model;

/**
 * Cardholder verification method of the EMV process, as read from the card's CVM list or chosen by
 * the reader; VERIFIED once no further verification is needed.
 */
public enum CardholderVerificationMethod {
    NONE, PIN, VERIFIED, INVALID, SIGNATURE_ONLY, APPROVE_CVM, CVM_FAIL, ONLINE_PIN,
    OFFLINE_PLAINTEXT_TEXT, OFFLINE_PLAINTEXT_PIN_AND_SIGNATURE, OFFLINE_ENCIPHERED_PIN, OFFLINE_ENCIPHERED_PIN_AND_SIGNATURE
}
