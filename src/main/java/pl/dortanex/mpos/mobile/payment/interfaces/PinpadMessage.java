/*
 * Lists the messages the reader can show, each tied to the name of the string resource that holds
 * its text, and getKey returns that name for lookup.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

/**
 * Messages shown on the reader display. The key is the name of the string resource holding the
 * text.
 */
public enum PinpadMessage {
    ACCEPTED("pinpad_accepted"),
    AMOUNT("pinpad_amount"),
    CARD_COLLISION("pinpad_card_collision"),
    CARD_NOT_SUPPORTED("pinpad_card_not_supported_reason"),
    CARD_NUMBER("pinpad_card_number"),
    DCC_QUESTION("pinpad_dcc_question"),
    DECLINED("pinpad_declined"),
    EMPTY_MESSAGE("pinpad_empty_message"),
    ENTER_CVV2("pinpad_enter_cvv2"),
    ENTER_PIN("pinpad_enter_pin"),
    EXPIRATION_DATE("pinpad_expiration_date"),
    IDLE("pinpad_idle"),
    INCORRECT_PIN("pinpad_incorrect_pin"),
    INSERT_CARD("pinpad_insert_card"),
    INTERNAL_APPLICATION_ERROR("pinpad_internal_application_error_reason"),
    INVALID_CARD_NUMBER("pinpad_invalid_card_number"),
    MANUAL_TRANSACTION("pinpad_manual_transaction"),
    PIN_LAST_ATTEMPT("pinpad_pin_last_attempt"),
    PRESENT_CARD("pinpad_present_card"),
    PROCESSING("pinpad_processing"),
    REMOVE_CARD("pinpad_remove_card"),
    SELECT_APPLICATION("pinpad_select_application"),
    SIGNATURE_NEEDED("pinpad_signature_needed"),
    TRANSACTION_ERROR("pinpad_transaction_error"),
    TRY_OTHER_INTERFACE("pinpad_try_other_interface");

    /**
     * Set once per constant; two keys end in "_reason" where the constant name does not, so a key
     * cannot be built from the constant's name.
     */
    private final String key;

    PinpadMessage(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
