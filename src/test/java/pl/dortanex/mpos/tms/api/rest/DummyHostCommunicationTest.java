/*
 * Calls DummyHostCommunication directly and checks the responses it gives its listeners. setUp
 * removes the delay and installs a UI listener and a host listener. They store the
 * parametrization, authorization and transaction responses in fields and turn any reported error
 * into an AssertionError. Each test asserts right after its call, relying on the zero delay to
 * have the listener called before the call returns.
 */
package pl.dortanex.mpos.tms.api.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.EnumSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationError;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationListener;
import pl.dortanex.mpos.mobile.payment.interfaces.UIHostCommunicationListener;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.payment.model.TransactionMode;
import pl.dortanex.mpos.payment.utils.PossibleCurrencies;
import pl.dortanex.mpos.tms.api.Interface;
import pl.dortanex.mpos.tms.api.POSAuthorizationRequest;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSCancellationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSEMVParametrization;
import pl.dortanex.mpos.tms.api.POSParametrizationRequest;
import pl.dortanex.mpos.tms.api.POSParametrizationResponse;
import pl.dortanex.mpos.tms.api.POSRequest;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransactionHistoryResponse;
import pl.dortanex.mpos.tms.api.POSTransactionRequest;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;
import pl.dortanex.mpos.tms.api.TransactionType;

@RunWith(RobolectricTestRunner.class)
public class DummyHostCommunicationTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own host and its own
     * response fields.
     */
    private final DummyHostCommunication host = new DummyHostCommunication();
    /**
     * Set by the listeners installed in setUp; null until the matching call has been answered.
     */
    private POSParametrizationResponse parametrization;
    private POSAuthorizationResponse authorization;
    private POSTransactionResponse transaction;

    @Before
    public void setUp() {
        // Zero delay is what lets the assertions follow the calls directly.
        host.setDelayMillis(0);
        host.setUiListener(new UIHostCommunicationListener() {
            public void parametrizationReceived(POSParametrizationResponse response) { parametrization = response; }
            public void transactionHistoryResponseReceived(POSTransactionHistoryResponse response) { }
            // Errors fail the test at once instead of leaving a response field null.
            public void errorReceived(Exception e) { throw new AssertionError(e); }
        });
        host.setListener(new HostCommunicationListener() {
            public void authorizationResponseReceived(POSAuthorizationResponse response) { authorization = response; }
            public void confirmationResponseReceived(POSConfirmationResponse response) { }
            public void transactionResponseReceived(POSTransactionResponse response) { transaction = response; }
            public void reversalResponseReceived(POSCancellationResponse response) { }
            public void dccResponseReceived(POSDCCOfferResponse response) { }
            public void errorReceived(POSRequest request, HostCommunicationError error) { throw new AssertionError(error); }
        });
    }

    @Test
    public void parametrizationOfAContactlessReaderGivesItsPaymentParametersAndPermissions() {
        POSParametrizationRequest request = new POSParametrizationRequest();
        // The serial number of a contactless reader; the host returns the same TID that pairing
        // gives in the other tests.
        request.setTerminalSerialNumber("915900195");

        host.getParametrization(request);

        assertEquals(POSResponseCode.SUCCESS, parametrization.getResponseCode());
        PaymentParameters params = PaymentParameters.createFromResponse(parametrization);
        assertEquals("23208610", params.getTID());
        // The merchant country code is four digits with leading zeros; setting "40" in the user
        // params shows the padding, giving "0040".
        assertEquals("0616", params.getMerchantCountryCode());
        parametrization.getUserParams().setMerchantCountryCodeNum("40");
        assertEquals("0040", PaymentParameters.createFromResponse(parametrization).getMerchantCountryCode());
        // PLN is the only currency offered.
        assertEquals(Collections.singletonList(PossibleCurrencies.PLN), params.getCurrencies());
        // Contactless EMV parameters are looked up by interface; applications are keyed by their
        // AID string and tag values by tag number.
        POSEMVParametrization contactless = params.getEmvParameterization().get(Interface.CONTACTLESS);
        assertEquals("Maestro", contactless.getEmvApplications().get("A0000000043060").getName());
        assertArrayEquals(new byte[] {0x08, 0x40}, contactless.getEmvTags().get(0x9F1A));
        TerminalPermissions permissions = TerminalPermissions.fromTerminalParametrizationResponse(parametrization.getTerminalParams());
        // Every transaction mode is permitted for this terminal.
        assertEquals(EnumSet.allOf(TransactionMode.class), permissions.getAvailableTransactionModes());
    }

    @Test
    public void onlineAuthorizationIsApprovedAndOfflineTransactionDeclined() {
        POSAuthorizationRequest request = new POSAuthorizationRequest();
        // The id must be echoed back in the authorization response.
        request.setDeviceTransactionId("local-1");

        // The authorization answer arrives through authorizationResponseReceived and the
        // transaction answer through transactionResponseReceived, filling the two fields.
        host.sendAuthorizationRequest(TransactionType.SALE, request);
        host.sendTransactionRequest(TransactionType.SALE, new POSTransactionRequest());

        assertTrue(authorization.isApproval());
        assertEquals("local-1", authorization.getDeviceTransactionId());
        // Approval carries a six-character authorization code and a ten-byte value for tag 0x91.
        assertEquals(6, authorization.getAuthorizationCode().length());
        assertEquals(10, authorization.getEmvTags().get(0x91).length);
        // The transaction request is declined, and a declined response is not successful.
        assertTrue(transaction.isDeclined());
        assertFalse(transaction.isSuccessful());
    }
}
