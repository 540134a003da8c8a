/*
 * Offline variant of the authorization strategy. The only request it sends is a
 * POSTransactionRequest from sendConfirmation, filled by the shared mapTransactionData. Its reply
 * goes through mapTransactionResponse, which stores the authorization fields and also records the
 * same response code as the confirmation code. The separate authorization and confirmation calls
 * of the online flow each throw IllegalStateException here.
 */
package pl.dortanex.mpos.mobile.payment.process.authorization;

import com.google.common.base.Preconditions;

import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunication;
import pl.dortanex.mpos.payment.model.MutablePaymentData;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSTransactionRequest;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;

public class OfflineTransactionAuthorizationStrategy extends
		TransactionAuthorizationStrategyBase {

	public OfflineTransactionAuthorizationStrategy(
			HostCommunication hostCommunication,
			PaymentParameters paymentParameters, MutablePaymentData paymentData) {
		super(hostCommunication, paymentParameters, paymentData);
	}

	private POSTransactionRequest createTransactionRequest() {
		// Throws IllegalArgumentException unless the EMV authorization data is in OFFLINE mode;
		// the check runs before any request is built or sent.
		Preconditions.checkArgument(getAuthorizationData()
				.getAuthorizationMode() == AuthorizationMode.OFFLINE,
				"The authorization must be offline");
		POSTransactionRequest transactionRequest = new POSTransactionRequest();
		mapTransactionData(transactionRequest);
		return transactionRequest;
	}

	@Override
	public void sendAuthorization() {
		// No separate authorization step exists offline; the flow goes straight to
		// sendConfirmation.
		throw new IllegalStateException("sendAuthorization cannot be performed for offline authorizations");
	}

	@Override
	public void sendConfirmation() {
		// The request carries the full transaction data, and it is sent with the transaction type
		// read from the payment data.
		POSTransactionRequest transactionRequest = createTransactionRequest();
		hostCommunication.sendTransactionRequest(paymentData.getTransactionType(), transactionRequest);
	}

	@Override
	public void mapTransactionResponse(
			POSTransactionResponse transactionResponse) {
		// Sets the authorization response code and host fields first; the next line then stores
		// the same response code as the confirmation code.
		mapResponseTransactionData(transactionResponse);
		paymentData.setHostResponseCodeConfirmation(transactionResponse.getResponseCode());
	}

	@Override
	public void mapAuthorizationResponse(
			POSAuthorizationResponse authorizationResponse) {
		throw new IllegalStateException("mapAuthorizationResponse cannot be performed for offline authorizations");
	}

	@Override
	public void mapConfirmationResponse(
			POSConfirmationResponse confirmationResponse) {
		throw new IllegalStateException("mapConfirmationResponse cannot be performed for offline authorizations");
	}
}
