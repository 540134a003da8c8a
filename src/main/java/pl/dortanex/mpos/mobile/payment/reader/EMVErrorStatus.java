/*
 * Reasons an EMV step failed; PinpadUtil reports an abandoned application choice as CANCELLED.
 */
package pl.dortanex.mpos.mobile.payment.reader;

/**
 * Why an EMV step failed.
 */
public enum EMVErrorStatus {
    UNSPECIFIED,
    CARD_READER_COMMUNICATION,
    DCC_DECISION_TIMEOUT,
    PIN_INVALID,
    PIN_ENTRY_TIMEOUT,
    PIN_ENTRY_CANCELLED,
    ABORTED,
    CANCELLED,
    INTERNAL_APPLICATION_ERROR
}
