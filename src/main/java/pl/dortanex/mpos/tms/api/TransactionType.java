/*
 * Lists the transaction types, each tagged as primary or not and as top-level or subordinate.
 */
package pl.dortanex.mpos.tms.api;

public enum TransactionType {
    /**
     * SALE and PREAUTH are primary and top-level; REFUND is top-level but not primary; the other
     * four are subordinate and not primary.
     */
    SALE(true, PlaceInHierarchy.TOP_LEVEL), PREAUTH(true, PlaceInHierarchy.TOP_LEVEL), PREAUTH_VOID(false, PlaceInHierarchy.SUBORDINATE), INCREMENTAL(false, PlaceInHierarchy.SUBORDINATE), COMPLETION(false, PlaceInHierarchy.SUBORDINATE), REFUND(false, PlaceInHierarchy.TOP_LEVEL), VOID(false, PlaceInHierarchy.SUBORDINATE);

    private boolean isPrimary;
    private PlaceInHierarchy inHierarchy;

    TransactionType(boolean isPrimary, PlaceInHierarchy inHierarchy) {
        this.isPrimary = isPrimary;
        this.inHierarchy = inHierarchy;

    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public boolean isTopLevel() {
        return PlaceInHierarchy.TOP_LEVEL == inHierarchy;
    }

    /**
     * Private, so callers see the place only through isTopLevel().
     */
    private enum PlaceInHierarchy {
        TOP_LEVEL, SUBORDINATE
    }
}
