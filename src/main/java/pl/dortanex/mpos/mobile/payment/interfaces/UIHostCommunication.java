/*
 * Sends parametrization and transaction-history requests to the host. Their answers go to the
 * listener held through setUiListener, not back to the caller.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;

/**
 * Requests whose answers go to the UI listener.
 */
public interface UIHostCommunication {

    void getParametrization(POSParametrizationRequest request);

    void getTransactionHistory(POSTransactionHistoryRequest request);

    UIHostCommunicationListener getUiListener();

    void setUiListener(UIHostCommunicationListener uiListener);
}
