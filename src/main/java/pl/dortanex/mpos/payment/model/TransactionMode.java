/*
 * Tells whether the card was present or its data entered manually.
 */
package pl.dortanex.mpos.payment.model;

public enum TransactionMode {
    CARD_PRESENT, MANUAL_ENTRY
}
