/*
 * Adapts PaymentData to the email receipt base by supplying its local id and host transaction id.
 * A null host id makes the base refuse to send.
 */
package pl.dortanex.mpos.mobile.payment.api.receipt;

import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.payment.model.PaymentData;

/**
 * The concrete class for sending an email receipt for a {@link PaymentData} instance.
 */
public class EmailReceiptStrategy extends EmailReceiptStrategyBase<PaymentData> {

    public EmailReceiptStrategy(final FullHostCommunication fullHostCommunication) {
        super(fullHostCommunication);
    }

    @Override
    protected String getLocalTransactionId(final PaymentData transaction) {
        return transaction.getLocalId();
    }

    @Override
    protected String getHostTransactionId(final PaymentData transaction) {
        // The base reads this both in canSendReceipt and when it builds the receipt request.
        return transaction.getHostTransactionId();
    }

}
