/*
 * Bridges payment-side callbacks typed on PaymentData to a caller's monitor typed on
 * MPOSTransaction. Each callback that carries payment data converts it, using the user and
 * merchant fixed at construction, and forwards it to the wrapped monitor along with any handler or
 * flag, which are passed on unchanged. transactionStarted forwards its handler alone.
 */
package pl.dortanex.mpos.api;

import pl.dortanex.mpos.mobile.payment.interfaces.ConfirmationHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.ManualEntryHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentEvent;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentMonitor;
import pl.dortanex.mpos.mobile.payment.interfaces.SignatureConfirmationHandler;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.MPOSTransactionBase;
import pl.dortanex.mpos.model.MobileMerchant;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.payment.model.PaymentData;

class PaymentMonitorAdapter implements PaymentMonitor<PaymentData> {
    /**
     * Receives every forwarded callback. It is not checked for null, so a null here fails on the
     * first callback.
     */
    private PaymentMonitor<MPOSTransaction> next;
    private MobileUser user;
    /**
     * The user and merchant are fixed when the adapter is made, which in MPOSApiImpl is when a
     * sale starts. Every converted transaction carries them even if the login changes later.
     */
    private MobileMerchant merchant;

    public PaymentMonitorAdapter(PaymentMonitor<MPOSTransaction> next, MobileUser user, MobileMerchant merchant) {
        this.next = next;
        this.user = user;
        this.merchant = merchant;
    }

    @Override
    public void transactionCompleted(PaymentData paymentData) {
        next.transactionCompleted(convertTransactionData(paymentData));
    }

    @Override
    public void transactionProgress(PaymentData paymentData, PaymentEvent paymentEvent) {
        next.transactionProgress(convertTransactionData(paymentData), paymentEvent);
    }

    @Override
    public void transactionStarted(PaymentHandler paymentHandler) {
        next.transactionStarted(paymentHandler);
    }

    @Override
    public void confirmationRequested(PaymentData paymentData, ConfirmationHandler confirmationHandler, boolean inDoubt) {
        next.confirmationRequested(convertTransactionData(paymentData), confirmationHandler, inDoubt);
    }

    @Override
    public void signatureRequested(PaymentData paymentData, SignatureConfirmationHandler signatureConfirmationHandler) {
        next.signatureRequested(convertTransactionData(paymentData), signatureConfirmationHandler);
    }

    @Override
    public void manualInfoRequested(PaymentData transactionResultData, ManualEntryHandler manualEntryHandler) {
        next.manualInfoRequested(convertTransactionData(transactionResultData), manualEntryHandler);
    }

    /**
     * Every callback with payment data calls this once, combining that data with the same stored
     * user and merchant.
     */
    private MPOSTransaction convertTransactionData(PaymentData paymentData) {
        return MPOSTransactionBase.createFromPaymentData(paymentData, user, merchant);
    }
}
