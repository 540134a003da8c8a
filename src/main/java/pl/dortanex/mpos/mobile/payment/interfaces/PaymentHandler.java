/*
 * Passed with transactionStarted to start, cancel or reactivate the payment.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

public interface PaymentHandler {

    void startPayment();

    void cancel();

    void reactivated();
}
