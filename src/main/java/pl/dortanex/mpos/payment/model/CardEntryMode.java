package pl.dortanex.mpos.payment.model;

/**
 * How the card was read by the reader; INVALID when it could not be used.
 */
public enum CardEntryMode {
    ICC, CONTACTLESS, MAGSTRIPE, FALLBACK, MANUAL, INVALID;

    public boolean isValidCard() {
        return this != INVALID;
    }
}
