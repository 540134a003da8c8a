/*
 * Base class for payment monitors that wrap another monitor. Each callback is forwarded unchanged
 * to the next monitor. Subclasses override only the events they handle and call super to keep the
 * chain going. Decorators can be stacked, each passing events to the monitor it was built with.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

public abstract class PaymentMonitorDecorator<TransactionResultData> implements PaymentMonitor<TransactionResultData> {

	/**
	 * Receives every forwarded callback. It is not null-checked, so a null fails on the first
	 * event.
	 */
	protected PaymentMonitor<TransactionResultData> nextPaymentMonitor;

	public PaymentMonitorDecorator(PaymentMonitor<TransactionResultData> nextPaymentMonitor) {
		this.nextPaymentMonitor = nextPaymentMonitor;
	}

	@Override
	public void transactionStarted(PaymentHandler paymentHandler) {
		nextPaymentMonitor.transactionStarted(paymentHandler);
	}

	@Override
	public void transactionCompleted(TransactionResultData paymentData) {
		nextPaymentMonitor.transactionCompleted(paymentData);
	}

	@Override
	public void confirmationRequested(TransactionResultData paymentData, ConfirmationHandler confirmationHandler, boolean inDoubt) {
		nextPaymentMonitor.confirmationRequested(paymentData, confirmationHandler, inDoubt);
	}

	@Override
	public void signatureRequested(TransactionResultData paymentData, SignatureConfirmationHandler signatureConfirmationHandler) {
		nextPaymentMonitor.signatureRequested(paymentData, signatureConfirmationHandler);
	}

	@Override
	public void transactionProgress(TransactionResultData paymentData, PaymentEvent paymentEvent) {
		nextPaymentMonitor.transactionProgress(paymentData, paymentEvent);
	}

	@Override
	public void manualInfoRequested(TransactionResultData transactionResultData, ManualEntryHandler manualEntryHandler) {
		nextPaymentMonitor.manualInfoRequested(transactionResultData, manualEntryHandler);
	}

}
