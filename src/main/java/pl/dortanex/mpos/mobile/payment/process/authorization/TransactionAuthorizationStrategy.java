package pl.dortanex.mpos.mobile.payment.process.authorization;

import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;

/**
 * The host requests of one authorization mode and the mapping of their answers into the payment.
 */
public interface TransactionAuthorizationStrategy {

	void sendAuthorization();

	void sendConfirmation();

	void mapAuthorizationResponse(POSAuthorizationResponse authorizationResponse);

	void mapConfirmationResponse(POSConfirmationResponse confirmationResponse);

	void mapTransactionResponse(POSTransactionResponse transactionResponse);
}
