package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.payment.model.PaymentData;

/**
 * Stores the payment each time its state changes.
 */
public interface PaymentTransactionDB {

    void updatePaymentState(PaymentData paymentData);
}
