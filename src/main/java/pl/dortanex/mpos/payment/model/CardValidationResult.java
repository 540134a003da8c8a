/*
 * Possible outcomes of checking a card: VALID or one rejection reason.
 */
package pl.dortanex.mpos.payment.model;

public enum CardValidationResult {
    VALID, INVALID, BLOCKED, ICC_UNUSABLE, CONTACTLESS_CANNOT_BE_USED, MAGSTRIPE_CANNOT_BE_USED, CARD_NOT_SUPPORTED
}
