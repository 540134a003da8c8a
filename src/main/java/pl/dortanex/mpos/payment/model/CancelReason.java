/*
 * Lists the two causes a cancellation can carry: USER or PIN_ENTRY.
 */
package pl.dortanex.mpos.payment.model;

public enum CancelReason {
    USER, PIN_ENTRY
}
