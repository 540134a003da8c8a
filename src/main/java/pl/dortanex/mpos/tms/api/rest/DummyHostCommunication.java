/*
 * Stands in for a remote payment host: each request method builds a canned response in memory,
 * waits, and returns it without contacting any network. Callback-style methods block the calling
 * thread in sleep() for delayMillis and then pass the response to the listener or uiListener set
 * beforehand, so the matching listener must be set before a request is sent. The Rx variants wrap
 * the same builders in Observable.fromCallable, so their work runs only when the Observable is
 * subscribed. Parametrization comes from one ParametrizationFactory fixed per instance, while
 * history, authorization and transaction data are generated on each call. Admin properties such as
 * username, token or app version are not stored: getters return null and setters discard their
 * value.
 */
package pl.dortanex.mpos.tms.api.rest;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationListener;
import pl.dortanex.mpos.mobile.payment.interfaces.UIHostCommunicationListener;
import pl.dortanex.mpos.payment.utils.PossibleCurrencies;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.EMVTags;
import pl.dortanex.mpos.tms.api.EntryMode;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSCancellationRequest;
import pl.dortanex.mpos.tms.api.POSCancellationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationRequest;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSDCCOfferRequest;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSObjectBase;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSReceiptRequest;
import pl.dortanex.mpos.tms.api.POSReceiptResponse;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionRequest;
import pl.dortanex.mpos.tms.api.POSRemoteKeyInjectionResponse;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransaction;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryRequest;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;
import pl.dortanex.mpos.tms.api.POSTransactionRequest;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;
import pl.dortanex.mpos.tms.api.POSTransactionStatus;
import pl.dortanex.mpos.tms.api.PreauthorizationInfo;
import pl.dortanex.mpos.tms.api.TransactionType;

import rx.Observable;

public class DummyHostCommunication implements FullHostCommunication {

    /**
     * Receives the payment-flow callbacks (confirmation, authorization, transaction, reversal,
     * DCC); it stays null until setListener is called, and each of those send methods dereferences
     * it.
     */
    private HostCommunicationListener listener;
    /**
     * Receives parametrization and transaction-history callbacks; it must be set before
     * getParametrization or getTransactionHistory is called.
     */
    private UIHostCommunicationListener uiListener;
    /**
     * Artificial latency in milliseconds applied by sleep(); 1500 by default, and zero or a
     * negative value turns the wait off.
     */
    private long delayMillis = 1500;
    /**
     * Seeded from the clock, so the generated transaction ids and authorization codes differ
     * between runs.
     */
    private Random rand = new Random(System.currentTimeMillis());

    /**
     * Built once per instance: the terminal offers every EntryMode, SALE and PREAUTH as terminal
     * types, the five listed follow-up types as user types, PLN as its currency and DCC
     * eligibility; every parametrization request is answered from it.
     */
    private ParametrizationFactory parametrizationFactory = ParametrizationFactory.builder()
            .terminalCurrency(PossibleCurrencies.PLN)
            .availableTerminalEntryModes(new HashSet<>(Arrays.asList(EntryMode.values())))
            .availableTerminalTransactionType(TransactionType.SALE)
            .availableTerminalTransactionType(TransactionType.PREAUTH)
            .dccEligible(true)
            .availableUserTransactionType(TransactionType.PREAUTH_VOID)
            .availableUserTransactionType(TransactionType.COMPLETION)
            .availableUserTransactionType(TransactionType.INCREMENTAL)
            .availableUserTransactionType(TransactionType.REFUND)
            .availableUserTransactionType(TransactionType.VOID)
            .build();


    @Override
    public HostCommunicationListener getListener() {
        return listener;
    }

    @Override
    public void setListener(HostCommunicationListener paymentListener) {
        this.listener = paymentListener;
    }

    @Override
    public UIHostCommunicationListener getUiListener() {
        return uiListener;
    }

    @Override
    public void setUiListener(UIHostCommunicationListener uiListener) {
        this.uiListener = uiListener;
    }

    @Override
    public void sendConfirmationRequest(POSConfirmationRequest req) {
        POSConfirmationResponse resp = new POSConfirmationResponse();
        // A null request is tolerated only here; the response then carries no device transaction
        // id.
        if (req != null) {
            resp.setDeviceTransactionId(req.getDeviceTransactionId());
        }
        resp.setResponseCode(POSResponseCode.SUCCESS);
        // The wait comes before the callback, so the listener runs on the caller's thread once
        // delayMillis has passed, not asynchronously.
        sleep();
        listener.confirmationResponseReceived(resp);
    }

    @Override
    public void sendAuthorizationRequest(TransactionType transactionType, POSAuthorizationRequest req) {
        POSAuthorizationResponse resp = new POSAuthorizationResponse();
        // A fresh random UUID per call gives each response its own host id, while the device id is
        // echoed from the request so the caller can match the response.
        resp.setHostTransactionId(UUID.randomUUID().toString());
        resp.setDeviceTransactionId(req.getDeviceTransactionId());
        resp.setResponseCode(POSResponseCode.SUCCESS);
        // Example: a draw of 123456789 gives 123456789 % 10000000 = 3456789, which eight-digit
        // zero padding turns into "03456789"; the modulus keeps the number below eight digits, so
        // the padding adds a leading zero.
        resp.setTransactionId(String.format("%08d", Math.abs(rand.nextInt()) % 10000000));
        resp.setMaskedPAN("4172****1084");
        // Example: a draw of 987654321 gives 654321, and a draw of 42 becomes "000042" after
        // six-digit zero padding.
        resp.setAuthorizationCode(String.format("%06d", Math.abs(rand.nextInt()) % 1000000));
        resp.setIsoResponseCode("00");

        // The tags object is attached before it is filled, so the response holds both entries set
        // below.
        EMVTags tags = new EMVTags();
        resp.setEmvTags(tags);
        tags.set(0x1234, "test".getBytes());
        try {
            // DecoderException can only come from an invalid hex literal; if it is thrown, tag
            // 0x91 is simply left out.
            tags.set(0x91, Hex.decodeHex("FDD6818EE93367463030".toCharArray()));
        } catch (DecoderException e) {
            // ignore
        }
        sleep();
        listener.authorizationResponseReceived(resp);
    }

    @Override
    public void sendTransactionRequest(TransactionType transactionType, POSTransactionRequest req) {
        POSTransactionResponse resp = new POSTransactionResponse();
        resp.setHostTransactionId(UUID.randomUUID().toString());
        resp.setDeviceTransactionId(req.getDeviceTransactionId());
        // Unlike sendAuthorizationRequest, this response reports PREVIOUSLY_DECLINED, while the
        // other fields, ISO code "00" among them, are built the same way.
        resp.setResponseCode(POSResponseCode.PREVIOUSLY_DECLINED);
        resp.setTransactionId(String.format("%08d", Math.abs(rand.nextInt()) % 10000000));
        resp.setMaskedPAN("4172****1084");
        resp.setAuthorizationCode(String.format("%06d", Math.abs(rand.nextInt()) % 1000000));
        resp.setIsoResponseCode("00");

        EMVTags tags = new EMVTags();
        resp.setEmvTags(tags);
        tags.set(0x1234, "test".getBytes());
        try {
            tags.set(0x91, Hex.decodeHex("FDD6818EE93367463030".toCharArray()));
        } catch (DecoderException e) {
            // ignore
        }
        sleep();
        listener.transactionResponseReceived(resp);
    }

    @Override
    public void sendCancellationRequest(POSCancellationRequest req) {
        // Nothing is taken from the request; only a SUCCESS code is returned, delivered through
        // reversalResponseReceived.
        POSCancellationResponse resp = new POSCancellationResponse();
        resp.setResponseCode(POSResponseCode.SUCCESS);
        sleep();
        listener.reversalResponseReceived(resp);
    }

    @Override
    public void sendDccOfferRequest(POSDCCOfferRequest req) {
        POSDCCOfferResponse response = new POSDCCOfferResponse();
        response.setApiVersion(POSObjectBase.CURRENT_API_VERSION);
        response.setDccStatus(DCCStatus.DCC_ELIGIBLE);
        response.setResponseCode(POSResponseCode.SUCCESS);

        DCCInfo dccInfo = new DCCInfo();
        // The figures agree with each other: the merchant amount of 1000 times the 0.257 rate
        // gives the card amount of 257 set below.
        dccInfo.setConversionRate(((BigDecimal.valueOf(0.257f))));
        dccInfo.setMargin((BigDecimal.valueOf(0.035f)));
        dccInfo.setMerchantAmount(1000);
        dccInfo.setMerchantCurrency(PossibleCurrencies.PLN);
        dccInfo.setCardAmount(257);
        dccInfo.setCardCurrency(PossibleCurrencies.USD);
        response.setDccInfo(dccInfo);

        sleep();
        listener.dccResponseReceived(response);
    }

    @Override
    public void getParametrization(POSParametrizationRequest request) {
        // The response is built before the delay, so only its delivery to uiListener is postponed.
        POSParametrizationResponse response = parametrizationFactory.getParametrization(request);
        sleep();
        uiListener.parametrizationReceived(response);
    }

    @Override
    public Observable<POSParametrizationResponse> getParametrizationRx(final POSParametrizationRequest request) {
        // fromCallable defers the factory call until subscription; unlike getParametrization, this
        // path does not sleep.
        return Observable.fromCallable(new Callable<POSParametrizationResponse>() {
            @Override
            public POSParametrizationResponse call() throws Exception {
                return parametrizationFactory.getParametrization(request);
            }
        });
    }

    @Override
    public Observable<POSReceiptResponse> sendReceiptRequestRx(final POSReceiptRequest request) {
        return Observable.fromCallable(new Callable<POSReceiptResponse>() {
            @Override
            public POSReceiptResponse call() throws Exception {
                POSReceiptResponse receiptResponse = new POSReceiptResponse();
                receiptResponse.setDeviceTransactionId(request.getDeviceTransactionId());
                receiptResponse.setResponseCode(POSResponseCode.SUCCESS);
                // Here the delay runs inside the callable, so it blocks whichever thread
                // subscribes, not the thread that called this method.
                sleep();
                return receiptResponse;
            }
        });
    }

    /**
     * This implementation keeps no admin properties: each such getter returns null and each setter
     * ignores its argument.
     */
    @Override
    public String getOperatingSystem() {
        return null;
    }

    @Override
    public void setOperatingSystem(String operatingSystem) {

    }

    @Override
    public String getAppVer() {
        return null;
    }

    @Override
    public void setAppVer(String appVer) {

    }

    @Override
    public String getBrand() {
        return null;
    }

    @Override
    public void setBrand(String brand) {

    }
    
    public long getDelayMillis() {
        return delayMillis;
    }

    /**
     * Takes effect on the next sleep(); a value of 0 makes every call answer at once.
     */
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }
    
    /**
     * Used by the callback methods and by the receipt and key-injection paths; an interrupt ends
     * the wait early and is caught, so the response is still produced afterwards.
     */
    private void sleep() {
        if (delayMillis > 0) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    };

    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public void setUsername(String username) {
        
    }

    @Override
    public String getPassword() {
        return null;
    }

    @Override
    public void setPassword(String password) {
        
    }

    @Override
    public String getExternalAppVersion() {
        return null;
    }

    @Override
    public void setExternalAppVersion(String externalAppVersion) {
        
    }

    @Override
    public void getTransactionHistory(POSTransactionHistoryRequest request) {
        // Uses the same history builder as the Rx variant, but this path adds the delay and
        // reports through uiListener.
        POSTransactionHistoryResponse response = mockTransactionsHistoryResponse(request);
        sleep();
        uiListener.transactionHistoryResponseReceived(response);
    }

    @Override
    public Observable<POSTransactionHistoryResponse> getTransactionHistoryRx(final POSTransactionHistoryRequest request) {
        return Observable.fromCallable(new Callable<POSTransactionHistoryResponse>() {
            @Override
            public POSTransactionHistoryResponse call() throws Exception {
                // No delay on this path; the history is built when the Observable is subscribed.
                return mockTransactionsHistoryResponse(request);
            }
        });
    }

    /**
     * Returns six transactions, transactionId1 to transactionId6, each with a different status in
     * a fixed order; only the device transaction id of the response comes from the request.
     */
    private POSTransactionHistoryResponse mockTransactionsHistoryResponse(POSTransactionHistoryRequest request) {
        POSTransactionHistoryResponse response = new POSTransactionHistoryResponse();
        response.setDeviceTransactionId(request.getDeviceTransactionId());
        List<POSTransaction> posTransactions = new ArrayList<>();
        posTransactions.add(mockPOSTransaction(request,"transactionId1",POSTransactionStatus.PREAUTHORIZATION_COMPLETED));
        posTransactions.add(mockPOSTransaction(request,"transactionId2",POSTransactionStatus.VOIDED));
        posTransactions.add(mockPOSTransaction(request,"transactionId3",POSTransactionStatus.PREAUTHORIZED));
        posTransactions.add(mockPOSTransaction(request,"transactionId4",POSTransactionStatus.ACCEPTED));
        posTransactions.add(mockPOSTransaction(request,"transactionId5",POSTransactionStatus.DECLINED));
        posTransactions.add(mockPOSTransaction(request,"transactionId6",POSTransactionStatus.REVERSED));
        response.setTransactions(posTransactions);
        response.setResponseCode(POSResponseCode.SUCCESS);
        return response;
    }

    /**
     * Each entry is a PREAUTH of 1000 in PLN with the same host transaction id, masked PAN and
     * terminal; only the device transaction id and the status differ between entries.
     */
    private POSTransaction mockPOSTransaction(POSTransactionHistoryRequest request, String id, POSTransactionStatus status) {

        POSTransaction posTransaction = new POSTransaction();
        posTransaction.setTransactionType(TransactionType.PREAUTH);
        posTransaction.setUserLogin("test+demo@mpos.example");
        posTransaction.setDeviceTransactionId(id);
        posTransaction.setHostTransactionId("1f9bd2ec-3f61-46a6-aed9-38eae0a48ce5");
        posTransaction.setDescription("");
        posTransaction.setPanMasked("425125xxxxxx4736");
        posTransaction.setTerminalSerialNumber("915900195");
        posTransaction.setTerminalTypeId(3);
        // Times are taken when the entry is built, so each call yields current timestamps.
        posTransaction.setTransactionTime(new Date());
        posTransaction.setAmount(1000L);
        posTransaction.setStatus(status);
        posTransaction.setAuthorizationMode(AuthorizationMode.ONLINE);
        posTransaction.setApplicationLabel("test App");
        posTransaction.setCardType("test");
        posTransaction.setEntryMode(EntryMode.CONTACTLESS_ICC);
        posTransaction.setDccStatus(DCCStatus.DCC_NOT_OFFERED);
        posTransaction.setCardholderIdMethod(CardholderIdMethod.PIN);
        // Preauthorization data and a void time are set whatever the status, so ACCEPTED or
        // DECLINED entries carry them as well.
        PreauthorizationInfo preauthorizationInfo = PreauthorizationInfo.builder()
                .completionTime(new Date())
                .currentAmount(1000L)
                .currentAmountInCardCurrency(100L)
                .lastIncrementalDate(new Date())
                .build();
        posTransaction.setPreauthorizationInfo(preauthorizationInfo);
        posTransaction.setVoidTime(new Date());
        posTransaction.setCurrency(PossibleCurrencies.PLN);

        return posTransaction;
    }

    @Override
    public POSRemoteKeyInjectionResponse sendRemoteKeyInjectionRequest(POSRemoteKeyInjectionRequest req) {
        // Unlike the callback methods, this one returns its response directly, so the delay blocks
        // the caller before the return.
        sleep();
        // The response maps a single file name to these bytes, encoded as ASCII.
        byte[] dummyContent = "Dummy RKI host response file".getBytes(Charset.forName("ASCII"));
        Map<String, byte[]> respMap = new HashMap<>();
        respMap.put("dummy-file1.txt", dummyContent);

        return new POSRemoteKeyInjectionResponse(respMap);
    }

    @Override
    public String getExternalAppName() {
        return null;
    }

    @Override
    public void setExternalAppName(String externalAppName) {

    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public void setToken(String token) {

    }

    @Override
    public String getOperatingSystemVersion() {
        return null;
    }

    @Override
    public void setOperatingSystemVersion(String operatingSystemVersion) {

    }
    
}
