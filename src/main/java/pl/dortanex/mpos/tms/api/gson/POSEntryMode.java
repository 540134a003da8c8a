/*
 * Maps between numeric POS entry mode codes and EntryMode in both directions. Reading accepts only
 * codes 2 to 5, while writing can also produce 6 for KEY_ENTERED.
 */
package pl.dortanex.mpos.tms.api.gson;

import pl.dortanex.mpos.tms.api.EntryMode;

@Deprecated
class POSEntryMode {

    private static final int UNKNOWN = 1;
    private static final int ICC = 2;
    private static final int MAGSTRIPE = 3;
    private static final int MAGSTRIPE_FALLBACK = 4;
    private static final int CONTACTLESS_ICC = 5;
    private static final int KEY_ENTERED = 6;


    /**
     * For example, 5 gives CONTACTLESS_ICC, while 1, 6 and any code outside 2 to 5 throw
     * IllegalArgumentException naming the code.
     */
    static EntryMode mapToEntryMode(int entryMode) {
        switch (entryMode) {
            case ICC:
                return EntryMode.ICC;
            case CONTACTLESS_ICC:
                return EntryMode.CONTACTLESS_ICC;
            case MAGSTRIPE:
                return EntryMode.MAGSTRIPE;
            case MAGSTRIPE_FALLBACK:
                return EntryMode.MAGSTRIPE_FALLBACK;
            default:
                throw new IllegalArgumentException(String.format("Entry mode: %s is not supported", entryMode));
        }
    }

    /**
     * Inverse of mapToEntryMode for the four shared modes, so MAGSTRIPE maps to 3 and back again;
     * KEY_ENTERED gives 6, which mapToEntryMode rejects.
     */
    static int mapToPosEntryMode(EntryMode entryMode) {
        // Unlisted modes throw, and null throws NullPointerException at the switch.
        switch (entryMode) {
            case CONTACTLESS_ICC:
                return CONTACTLESS_ICC;
            case ICC:
                return ICC;
            case MAGSTRIPE:
                return MAGSTRIPE;
            case MAGSTRIPE_FALLBACK:
                return MAGSTRIPE_FALLBACK;
            case KEY_ENTERED:
                return KEY_ENTERED;
            default:
                throw new IllegalArgumentException(String.format("Illegal entry mode %s", entryMode));
        }
    }
}
