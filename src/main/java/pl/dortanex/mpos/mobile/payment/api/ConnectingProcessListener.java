/*
 * Receives the host's parametrization response during the connecting process.
 */
package pl.dortanex.mpos.mobile.payment.api;

import pl.dortanex.mpos.tms.api.POSParametrizationResponse;

public interface ConnectingProcessListener {

    void onParametrizationReceived(POSParametrizationResponse response);
}
