/*
 * The user's answer to a confirmation request: confirm or cancel.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

public interface ConfirmationHandler {

    void confirmTransaction();

    void cancelTransaction();
}
