/*
 * One callback for each HostCommunication request kind, plus one shared callback for errors.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSCancellationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSRequest;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;

public interface HostCommunicationListener {

    void authorizationResponseReceived(POSAuthorizationResponse response);

    void confirmationResponseReceived(POSConfirmationResponse response);

    void transactionResponseReceived(POSTransactionResponse response);

    /**
     * Answers sendCancellationRequest; its argument is a POSCancellationResponse.
     */
    void reversalResponseReceived(POSCancellationResponse response);

    void dccResponseReceived(POSDCCOfferResponse response);

    /**
     * Passes the failed request along, so one handler can tell which call failed.
     */
    void errorReceived(POSRequest request, HostCommunicationError error);
}
