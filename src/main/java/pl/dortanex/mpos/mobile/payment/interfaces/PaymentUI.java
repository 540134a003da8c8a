/*
 * One call for each screen of a payment. Each call gets the full PaymentData and returns nothing,
 * so the screens only report state and send no answer back here.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.payment.model.PaymentData;

/**
 * Screens shown to the user during a payment.
 */
public interface PaymentUI {

    void showInputSignature(PaymentData paymentData);

    void showAskSignatureConfirmation(PaymentData paymentData);

    void showAskConfirmation(PaymentData paymentData);

    void showTransactionEnded(PaymentData paymentData);

    void showCancelled(PaymentData paymentData);

    void showTransactionDeclined(PaymentData paymentData);

    /**
     * The EMV screens run from here through showEMVCardValidationError; they cover PIN entry, card
     * handling, errors and processing.
     */
    void showEMVEnterPIN(PaymentData paymentData);

    void showEMVError(PaymentData paymentData);

    void showEMVCardError(PaymentData paymentData);

    void showEMVInit(PaymentData paymentData);

    void showEMVInsertCard(PaymentData paymentData);

    void showEMVProcessing(PaymentData paymentData);

    void showConfirmationError(PaymentData paymentData);

    /**
     * Shown while the host is being contacted.
     */
    void showHostCommunication(PaymentData paymentData);

    void showEMVDragMagstripe(PaymentData paymentData);

    void showEMVRemoveCard(PaymentData paymentData);

    void showEMVUseEMVReader(PaymentData paymentData);

    void showEMVCardValidationError(PaymentData paymentData);

    /**
     * The outcome screens run from here through showInDoubtQuestion; they cover reversed,
     * confirmed and in-doubt results.
     */
    void showTransactionReversed(PaymentData paymentData);

    void showTransactionConfirmed(PaymentData paymentData);

    void showTransactionInDoubt(PaymentData paymentData);

    void showInDoubtQuestion(PaymentData paymentData);

    void showEMVContactlessCardCannotBeUsed(PaymentData paymentData);

    void showEMVPinIncorrectEntered(PaymentData paymentData);

    /**
     * This screen and showRequestManualInfo belong to manual card entry.
     */
    void showManualEntry(PaymentData paymentData);

    void showRequestManualInfo(PaymentData paymentData);

    /**
     * Asks the user about DCC, the currency conversion offer.
     */
    void showDccQuestion(PaymentData paymentData);

    void showConsumerDevicePresented(PaymentData paymentData);
}
