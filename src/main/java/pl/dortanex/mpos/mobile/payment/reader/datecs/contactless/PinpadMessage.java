/*
 * Maps numeric message codes reported by the Datecs pinpad to named display states.
 * fromDatecsMessage is a plain switch over the listed codes. Unlisted values throw
 * IllegalArgumentException, including gaps such as 1 or 31 and anything above 33 other than 255,
 * so callers must handle or avoid them.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

enum PinpadMessage {
    NOT_WORKING,
    APPROVED,
    DECLINED,
    PLEASE_ENTER_PIN,
    ERROR_PROCESSING,
    REMOVE_CARD,
    PRESENT_CARD,
    IDLE,
    PROCESSING,
    CARD_READ_OK_REMOVE,
    TRY_OTHER_INTERFACE,
    CARD_COLLISION,
    SIGN_APPROVED,
    ONLINE_AUTHORISATION,
    TRY_OTHER_CARD,
    INSERT_CARD,
    CLEAR_DISPLAY,
    SEE_PHONE,
    PRESENT_CARD_AGAIN,
    NA;

    /**
     * Codes are not enum ordinals: 3 maps to APPROVED even though it is the second constant.
     * ordinal() must not be used in place of this switch.
     */
    static PinpadMessage fromDatecsMessage(int message) {
        switch (message) {
            case 0:
                return NOT_WORKING;
            case 3:
                return APPROVED;
            case 7:
                return DECLINED;
            case 9:
                return PLEASE_ENTER_PIN;
            case 15:
                return ERROR_PROCESSING;
            case 16:
                return REMOVE_CARD;
            case 20:
                return IDLE;
            case 21:
                return PRESENT_CARD;
            case 22:
                return PROCESSING;
            case 23:
                return CARD_READ_OK_REMOVE;
            case 24:
                return TRY_OTHER_INTERFACE;
            case 25:
                return CARD_COLLISION;
            case 26:
                return SIGN_APPROVED;
            case 27:
                return ONLINE_AUTHORISATION;
            case 28:
                return TRY_OTHER_CARD;
            case 29:
                return INSERT_CARD;
            case 30:
                return CLEAR_DISPLAY;
            case 32:
                return SEE_PHONE;
            case 33:
                return PRESENT_CARD_AGAIN;
            case 255:
                return NA;
        }
        // The message includes the offending code, e.g. "Unknown datecs message 31".
        throw new IllegalArgumentException(String.format("Unknown datecs message %s", message));
    }
}
