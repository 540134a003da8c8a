package pl.dortanex.mpos.mobile.payment.interfaces;

/**
 * Receives the progress of one payment.
 *
 * @param <TransactionResultData> type of the data reported with each callback
 */
public interface PaymentMonitor<TransactionResultData> {

    void transactionStarted(PaymentHandler paymentHandler);

    void transactionCompleted(TransactionResultData transactionResultData);

    void transactionProgress(TransactionResultData transactionResultData, PaymentEvent paymentEvent);

    /**
     * inDoubt is true when the host confirmation failed and the question is asked again.
     */
    void confirmationRequested(TransactionResultData transactionResultData, ConfirmationHandler confirmationHandler, boolean inDoubt);

    void signatureRequested(TransactionResultData transactionResultData, SignatureConfirmationHandler signatureConfirmationHandler);

    void manualInfoRequested(TransactionResultData transactionResultData, ManualEntryHandler manualEntryHandler);
}
