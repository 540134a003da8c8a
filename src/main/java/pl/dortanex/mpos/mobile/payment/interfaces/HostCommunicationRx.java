/*
 * Host calls answered through rx Observables, not the listener: parametrization, transaction
 * history and receipts.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSReceiptRequest;
import pl.dortanex.mpos.tms.api.POSReceiptResponse;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;

import rx.Observable;

public interface HostCommunicationRx {

    /**
     * Gives the same response type that ConnectingProcessListener receives.
     */
    Observable<POSParametrizationResponse> getParametrizationRx(POSParametrizationRequest request);

    Observable<POSTransactionHistoryResponse> getTransactionHistoryRx(POSTransactionHistoryRequest request);

    Observable<POSReceiptResponse> sendReceiptRequestRx(POSReceiptRequest request);
}
