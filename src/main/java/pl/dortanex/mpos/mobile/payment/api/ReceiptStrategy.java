package pl.dortanex.mpos.mobile.payment.api;

import rx.Observable;

/**
 * A way of delivering the receipt of a transaction.
 *
 * @param <TransactionResultData> the data about the transaction to be receipted
 */
public interface ReceiptStrategy<TransactionResultData> {

    Observable<Void> sendReceipt(TransactionResultData transactionData, String recipient);

    boolean canSendReceipt(TransactionResultData transactionData);

    boolean validateRecipient(String recipient);
}
