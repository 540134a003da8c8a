/*
 * Wraps receipt sending in a validate-then-send sequence. A deferred check runs on subscription,
 * and only if it finishes without error does flatMap call the subclass's doSendReceipt. Subclasses
 * supply canSendReceipt, validateRecipient and doSendReceipt.
 */
package pl.dortanex.mpos.mobile.payment.api.receipt;

import java.util.concurrent.Callable;

import pl.dortanex.mpos.mobile.payment.api.InvalidReceiptDataException;
import pl.dortanex.mpos.mobile.payment.api.InvalidRecipientException;
import pl.dortanex.mpos.mobile.payment.api.ReceiptStrategy;

import rx.Observable;
import rx.functions.Func1;

/**
 * A protected, common implementation of {@link ReceiptStrategy#sendReceipt(Object, String)}.
 * It first validates the parameters, and then delegates its inner implementation to {@link #doSendReceipt(Object, String)}.
 */
public abstract class ReceiptStrategyBase<TransactionResultData> implements ReceiptStrategy<TransactionResultData> {
    
    @Override
    public Observable<Void> sendReceipt(final TransactionResultData transactionData, final String recipient) {
        // The validation step emits a single null item once the check passes. flatMap turns that
        // item into the real send, so doSendReceipt is never invoked when validation fails.
        return validateData(transactionData, recipient)
                .flatMap(new Func1<Void, Observable<Void>>() {

                    @Override
                    public Observable<Void> call(Void aVoid) {
                        return doSendReceipt(transactionData, recipient);
                    }
                });
    }

    private Observable<Void> validateData(final TransactionResultData transactionData, final String recipient) {
        return Observable.fromCallable(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                checkIfDataValid(transactionData, recipient);
                return null;
            }
        });
    }

    private void checkIfDataValid(TransactionResultData transactionData, String recipient)
            throws InvalidReceiptDataException, InvalidRecipientException {
        // The data is checked before the recipient, so when both are invalid the error is
        // InvalidReceiptDataException.
        if (!canSendReceipt(transactionData)) {
            throw new InvalidReceiptDataException("Transaction data is not valid");
        }
        if (!validateRecipient(recipient)) {
            throw new InvalidRecipientException("Recipient is not valid");
        }
    }

    /**
     * Called only after both checks pass; it returns the observable that performs the actual send.
     */
    protected abstract Observable<Void> doSendReceipt(TransactionResultData transactionData, String recipient);

}
