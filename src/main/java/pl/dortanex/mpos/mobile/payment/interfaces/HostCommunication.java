/*
 * The send methods return nothing, so each result comes back only as a callback on the listener.
 * Each kind of request has its own response callback there, and every failure goes to
 * errorReceived.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSCancellationRequest;
import pl.dortanex.mpos.tms.api.POSConfirmationRequest;
import pl.dortanex.mpos.tms.api.POSDCCOfferRequest;
import pl.dortanex.mpos.tms.api.POSTransactionRequest;
import pl.dortanex.mpos.tms.api.TransactionType;

/**
 * Payment requests to the host. Each answer, or the error, is delivered to the listener.
 */
public interface HostCommunication {

    /**
     * The answer arrives through authorizationResponseReceived.
     */
    void sendAuthorizationRequest(TransactionType transactionType, POSAuthorizationRequest request);

    void sendConfirmationRequest(POSConfirmationRequest request);

    void sendTransactionRequest(TransactionType transactionType, POSTransactionRequest request);

    /**
     * The answer arrives through reversalResponseReceived, not a callback named for cancellation.
     */
    void sendCancellationRequest(POSCancellationRequest request);

    void sendDccOfferRequest(POSDCCOfferRequest request);

    HostCommunicationListener getListener();

    /**
     * Results have no other route back, so the listener here is the only one that receives them.
     */
    void setListener(HostCommunicationListener listener);
}
