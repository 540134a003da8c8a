/*
 * Receives the host's answers to the UI requests, a parametrization or a transaction history, or
 * an exception in their place.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;

public interface UIHostCommunicationListener {

    void parametrizationReceived(POSParametrizationResponse response);

    void transactionHistoryResponseReceived(POSTransactionHistoryResponse response);

    void errorReceived(Exception e);
}
