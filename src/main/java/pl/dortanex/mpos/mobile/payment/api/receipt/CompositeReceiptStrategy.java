/*
 * Routes receipt sending to the first registered child strategy that accepts the transaction data,
 * checking children in list order on every call. When no child accepts, a private fallback refuses
 * the data, and its send observable fails with InvalidReceiptDataException once subscribed.
 * Recipient validation works differently: every child must accept the recipient, not only the
 * chosen one.
 */
package pl.dortanex.mpos.mobile.payment.api.receipt;

import java.util.List;
import java.util.concurrent.Callable;

import lombok.Builder;
import lombok.Singular;
import pl.dortanex.mpos.mobile.payment.api.InvalidReceiptDataException;
import pl.dortanex.mpos.mobile.payment.api.ReceiptStrategy;

import rx.Observable;

/**
 * A {@link ReceiptStrategy} that delegates to one of child strategies registered. It chooses the first child that {@link ReceiptStrategy#canSendReceipt(Object)}.
 * 
 * @param <TransactionResultData> the data about the transaction to be receipted
 */
public class CompositeReceiptStrategy<TransactionResultData> implements ReceiptStrategy<TransactionResultData> {
    
    /**
     * Order matters, because earlier children win when several can send; the list is stored as
     * passed to the constructor, not copied.
     */
    private List<ReceiptStrategy<TransactionResultData>> children;
    
    /**
     * Fallback used when no child can handle the transaction data.
     * Sending a receipt always fails with {@link InvalidReceiptDataException}.
     * 
     * @param <TransactionResultData> type of transaction data used for sending
     */
    private static class UselessReceiptStrategy<TransactionResultData> implements ReceiptStrategy<TransactionResultData> {

        @Override
        public Observable<Void> sendReceipt(TransactionResultData transactionData, String recipient) {
            // fromCallable defers the throw until subscription, so the caller gets an error
            // notification rather than an exception thrown from sendReceipt itself.
            return Observable.fromCallable(new Callable<Void>() {
                
                @Override
                public Void call() throws Exception {
                    throw new InvalidReceiptDataException("Transaction data is not valid");
                }
            });
        }

        @Override
        public boolean canSendReceipt(TransactionResultData transactionData) {
            return false;
        }

        @Override
        public boolean validateRecipient(String recipient) {
            return false;
        }
    }
    
    @Builder
    public CompositeReceiptStrategy(@Singular final List<ReceiptStrategy<TransactionResultData>> children) {
        // With the Lombok builder and @Singular, an unset list arrives empty rather than null;
        // null only arrives when the constructor is called directly.
        if (children == null) {
            throw new NullPointerException("children");
        }
        this.children = children;
    }

    @Override
    public Observable<Void> sendReceipt(TransactionResultData transactionData, String recipient) {
        return chooseStrategy(transactionData).sendReceipt(transactionData, recipient);
    }

    /**
     * A new fallback instance is returned whenever no child matches, so the composite's
     * canSendReceipt is false exactly when no child accepts the data.
     */
    private ReceiptStrategy<TransactionResultData> chooseStrategy(TransactionResultData transactionData) {
        for (ReceiptStrategy<TransactionResultData> child: children) {
            if (child.canSendReceipt(transactionData)) {
                return child;
            }
        }
        
        return new UselessReceiptStrategy<>();
    }

    @Override
    public boolean canSendReceipt(TransactionResultData transactionData) {
        return chooseStrategy(transactionData).canSendReceipt(transactionData);
    }

    @Override
    public boolean validateRecipient(String recipient) {
        // An empty composite accepts no recipient; otherwise a single rejecting child is enough.
        // For example, with two children where only the first accepts the address, the second
        // makes the result false.
        if (children.isEmpty()) {
            return false;
        } else {
            for (ReceiptStrategy<TransactionResultData> child: children) {
                if (!child.validateRecipient(recipient)) {
                    return false;
                }
            }
            return true;
        }
    }

}
