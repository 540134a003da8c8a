package pl.dortanex.mpos.mobile.payment.api.receipt;

import java.util.concurrent.Callable;

import rx.Observable;

/**
 * Base class for receipt strategies that send the receipt synchronously.
 * The sending is performed when the returned {@link Observable} is subscribed to.
 *
 * @param <TransactionResultData>
 *            the data about the transaction to be receipted
 */
public abstract class SynchronousReceiptStrategyBase<TransactionResultData> extends ReceiptStrategyBase<TransactionResultData> {
    
    /**
     * Implements {@link ReceiptStrategyBase#doSendReceipt(Object, String)}, delegates to {@link #doSendReceiptSynchronously(Object, String)}.
     * Completes after sending the receipt synchronously.
     * 
     * @param transactionData transaction data
     * @param recipient address of the recipient
     * @return the {@link Observable} instance
     */
    @Override
    protected Observable<Void> doSendReceipt(final TransactionResultData transactionData, final String recipient) {
        // Nothing is sent until subscription, and each new subscription sends again. The work runs
        // on the subscribing thread unless a scheduler is applied.
        return Observable.fromCallable(new Callable<Void>() {
            
            @Override
            public Void call() throws Exception {
                // Any exception thrown here reaches subscribers as onError; returning normally
                // completes after emitting a single null.
                doSendReceiptSynchronously(transactionData, recipient);
                return null;
            }
        });
    }
    
    /**
     * Sends the receipt synchronously.
     * 
     * @param transactionData transaction data
     * @param recipient address of the recipient
     */
    protected abstract void doSendReceiptSynchronously(TransactionResultData transactionData, String recipient);

}
