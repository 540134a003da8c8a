/*
 * Implements the PaymentUI callbacks with empty bodies. Each callback takes the PaymentData of one
 * payment step, so every prompt, card event and result reported through this object is ignored:
 * nothing is shown, stored or returned.
 */
package com.obletor.app.courier.kuriersystem.payment.callback;

import pl.dortanex.mpos.mobile.payment.interfaces.PaymentUI;
import pl.dortanex.mpos.payment.model.PaymentData;

public class DevicePaymentUI implements PaymentUI {
    /**
     * The signature input and confirmation prompts do nothing here, so no signature is collected
     * through this class.
     */
    @Override
    public void showInputSignature(PaymentData paymentData) {

    }

    @Override
    public void showAskSignatureConfirmation(PaymentData paymentData) {

    }

    @Override
    public void showAskConfirmation(PaymentData paymentData) {

    }

    /**
     * The outcome callbacks, from ended through declined, leave the screen unchanged and do not
     * read paymentData.
     */
    @Override
    public void showTransactionEnded(PaymentData paymentData) {

    }

    @Override
    public void showCancelled(PaymentData paymentData) {

    }

    @Override
    public void showTransactionReversed(PaymentData paymentData) {

    }

    @Override
    public void showTransactionConfirmed(PaymentData paymentData) {

    }

    @Override
    public void showTransactionInDoubt(PaymentData paymentData) {

    }

    @Override
    public void showTransactionDeclined(PaymentData paymentData) {

    }

    @Override
    public void showInDoubtQuestion(PaymentData paymentData) {
    }

    /**
     * PIN entry and the EMV card-reader events that follow (insert, swipe, remove, processing and
     * errors) likewise return at once.
     */
    @Override
    public void showEMVEnterPIN(PaymentData paymentData) {
    }

    @Override
    public void showEMVError(PaymentData paymentData) {

    }

    @Override
    public void showEMVCardError(PaymentData paymentData) {

    }

    @Override
    public void showEMVCardValidationError(PaymentData paymentData) {

    }

    @Override
    public void showEMVInit(PaymentData paymentData) {

    }

    @Override
    public void showEMVInsertCard(PaymentData paymentData) {

    }

    @Override
    public void showEMVDragMagstripe(PaymentData paymentData) {

    }

    @Override
    public void showEMVRemoveCard(PaymentData paymentData) {

    }

    @Override
    public void showEMVProcessing(PaymentData paymentData) {

    }

    @Override
    public void showConfirmationError(PaymentData paymentData) {
    }

    @Override
    public void showHostCommunication(PaymentData paymentData) {
    }

    @Override
    public void showEMVUseEMVReader(PaymentData paymentData) {
    }

    @Override
    public void showEMVContactlessCardCannotBeUsed(PaymentData paymentData) {
    }

    @Override
    public void showEMVPinIncorrectEntered(PaymentData paymentData) {

    }

    /**
     * Manual entry, the manual-info request, the DCC question and the consumer device notice are
     * also no-ops, which ends the list of ignored steps.
     */
    @Override
    public void showManualEntry(PaymentData paymentData) {

    }

    @Override
    public void showRequestManualInfo(PaymentData paymentData) {

    }

    @Override
    public void showDccQuestion(PaymentData paymentData) {

    }

    @Override
    public void showConsumerDevicePresented(PaymentData paymentData) {

    }
}
