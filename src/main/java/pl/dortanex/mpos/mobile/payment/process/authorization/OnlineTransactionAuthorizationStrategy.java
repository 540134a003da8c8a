/*
 * Online variant of the authorization strategy, run in two steps. sendAuthorization sends a
 * POSAuthorizationRequest filled by the shared mapTransactionData, and mapAuthorizationResponse
 * copies the host reply into the payment data, including the host transaction id. sendConfirmation
 * then builds a POSConfirmationRequest from that host id and the local id, and
 * mapConfirmationResponse stores its response code. The authorization reply must therefore be
 * mapped before the confirmation is sent. mapTransactionResponse, used only offline, throws
 * IllegalStateException.
 */
package pl.dortanex.mpos.mobile.payment.process.authorization;

import com.google.common.base.Preconditions;

import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunication;
import pl.dortanex.mpos.payment.model.MutablePaymentData;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationRequest;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;

public class OnlineTransactionAuthorizationStrategy extends
		TransactionAuthorizationStrategyBase {

	public OnlineTransactionAuthorizationStrategy(
			HostCommunication hostCommunication,
			PaymentParameters paymentParameters, MutablePaymentData paymentData) {
		super(hostCommunication, paymentParameters, paymentData);
	}

	private POSAuthorizationRequest createAuthorizationRequest() {
		// Throws IllegalArgumentException unless the authorization mode is ONLINE, before anything
		// is sent.
		Preconditions.checkArgument(getAuthorizationData()
				.getAuthorizationMode() == AuthorizationMode.ONLINE,
				"The authorization must be online");
		POSAuthorizationRequest authorizationRequest = new POSAuthorizationRequest();
		mapTransactionData(authorizationRequest);
		return authorizationRequest;
	}
	
	private POSConfirmationRequest constructConfirmationRequest() {
		// Same ONLINE check as for the authorization request, so a confirmation is never built for
		// offline data.
		Preconditions.checkArgument(getAuthorizationData()
				.getAuthorizationMode() == AuthorizationMode.ONLINE,
				"The authorization must be online");
		POSConfirmationRequest req = new POSConfirmationRequest();
		// Taken from paymentData as set by mapAuthorizationResponse; called earlier, it sends
		// whatever id the payment data holds at that point.
		req.setHostTransactionId(paymentData.getHostTransactionId());
		req.setDeviceTransactionId(paymentData.getLocalId());
		return req;
	}

	@Override
	public void sendAuthorization() {
		POSAuthorizationRequest authorizationRequest = createAuthorizationRequest();
		hostCommunication.sendAuthorizationRequest(paymentData.getTransactionType(), authorizationRequest);
	}

	@Override
	public void sendConfirmation() {
		POSConfirmationRequest confirmationRequest = constructConfirmationRequest();
		hostCommunication.sendConfirmationRequest(confirmationRequest);
	}

	@Override
	public void mapAuthorizationResponse(
			POSAuthorizationResponse authorizationResponse) {
		mapResponseTransactionData(authorizationResponse);
	}

	@Override
	public void mapConfirmationResponse(
			POSConfirmationResponse confirmationResponse) {
		// Only the response code is copied; the fields mapped from the authorization reply stay as
		// they were.
		paymentData.setHostResponseCodeConfirmation(confirmationResponse.getResponseCode());
	}

	@Override
	public void mapTransactionResponse(
			POSTransactionResponse transactionResponse) {
		// The online flow never receives a combined transaction response.
		throw new IllegalStateException("mapTransactionResponse cannot be performed for online authorizations");
	}
}
