/*
 * Retrofit interface whose implementation a RestAdapter builds: each method becomes one POST whose
 * body is the serialized request and whose answer is converted to the declared response type.
 * Blocking methods run on the calling thread and throw RetrofitError on failure, while the
 * Observable variants post nothing until subscribed.
 */
package pl.dortanex.mpos.tms.api.rest;

import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSCancellationRequest;
import pl.dortanex.mpos.tms.api.POSCancellationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationRequest;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSDCCOfferRequest;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSReceiptRequest;
import pl.dortanex.mpos.tms.api.POSReceiptResponse;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionRequest;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionResponse;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;
import pl.dortanex.mpos.tms.api.POSTransactionRequest;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;
import pl.dortanex.mpos.tms.api.TransactionType;

import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;
import rx.Observable;

/**
 * The host's REST API, relative to the endpoint address. Every call posts its request as JSON and
 * reads the answer as JSON; the transaction type travels in the path by name, e.g.
 * /authorize/SALE. A blocking call and its Rx variant share one path.
 */
public interface HostCommunicationRestAPI {

    /**
     * Overloads are chosen at compile time by the request's static type: a variable typed
     * POSAuthorizationRequest calls this one even if it holds a POSTransactionRequest.
     */
    @POST("/authorize/{transactionType}")
    POSAuthorizationResponse authorize(@Path("transactionType") TransactionType transactionType, @Body POSAuthorizationRequest request);

    /**
     * Same endpoint as the overload above; only the response type read back differs, giving
     * isSuccessful and isDeclined.
     */
    @POST("/authorize/{transactionType}")
    POSTransactionResponse authorize(@Path("transactionType") TransactionType transactionType, @Body POSTransactionRequest request);

    /**
     * Because isSuccessful also accepts PREVIOUSLY_CONFIRMED, repeating a confirmation after a
     * lost answer still reads as success.
     */
    @POST("/confirm")
    POSConfirmationResponse confirm(@Body POSConfirmationRequest request);

    /**
     * Reverses an authorization; the answer carries only the response code and message.
     */
    @POST("/reversal")
    POSCancellationResponse reversal(@Body POSCancellationRequest request);

    /**
     * Has no Rx variant, so it blocks the caller until the offer arrives.
     */
    @POST("/dcc-offer")
    POSDCCOfferResponse dccOffer(@Body POSDCCOfferRequest request);

    /**
     * Exists only as an Observable.
     */
    @POST("/receipt")
    Observable<POSReceiptResponse> sendReceiptRx(@Body POSReceiptRequest request);

    /**
     * Blocking form; the Rx form below posts to the same path and returns the same type.
     */
    @POST("/parametrization")
    POSParametrizationResponse parametrization(@Body POSParametrizationRequest request);

    @POST("/parametrization")
    Observable<POSParametrizationResponse> parametrizationRx(@Body POSParametrizationRequest request);

    /**
     * maxDays in the request bounds how far back the list goes.
     */
    @POST("/history")
    POSTransactionHistoryResponse history(@Body POSTransactionHistoryRequest request);

    @POST("/history")
    Observable<POSTransactionHistoryResponse> historyRx(@Body POSTransactionHistoryRequest request);

    /**
     * Blocking only, like the DCC offer call.
     */
    @POST("/remote-key-injection")
    POSRemoteKeyInjectionResponse remoteKeyInjection(@Body POSRemoteKeyInjectionRequest request);
}
