/*
 * Tests MPOSApiImpl built over a real AndroidMposDao and a DummyHostCommunication with no delay,
 * whose receipt calls are recorded into the receipts list. Each test logs in first where it needs
 * to, since history, devices and receipts are refused without a logged-in user. History comes from
 * the host through synchronizeTransactions and is then read back from the store by age in days. A
 * device whose refresh time is stale is refreshed on the next login.
 */
package pl.dortanex.mpos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.dortanex.mpos.android.dao.AndroidMposDao;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.InvalidRecipientException;
import pl.dortanex.mpos.mobile.payment.api.ReceiptStrategy;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.MPOSTransactionBase;
import pl.dortanex.mpos.model.MobileUser;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.TerminalPermissions;
import pl.dortanex.mpos.model.UserLoginInfo;
import pl.dortanex.mpos.model.UserNotLoggedInError;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.payment.utils.PossibleCurrencies;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSReceiptRequest;
import pl.dortanex.mpos.tms.api.POSReceiptResponse;
import pl.dortanex.mpos.tms.api.TransactionType;
import pl.dortanex.mpos.tms.api.gson.TMSGsonFactory;
import pl.dortanex.mpos.tms.api.rest.DummyHostCommunication;

import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class MPOSApiImplTest {

    /**
     * The dummy host answers this login with merchant 1017; the assertions depend on both values.
     */
    private static final String LOGIN = "demo.user@company.example";
    private static final String MERCHANT_ID = "1017";

    private final List<POSReceiptRequest> receipts = new ArrayList<>();
    private AndroidMposDao dao;
    private MPOSApiImpl api;

    @Before
    public void setUp() {
        // Records each receipt request and then lets the dummy answer, so tests can inspect what
        // was sent.
        DummyHostCommunication host = new DummyHostCommunication() {
            @Override
            public Observable<POSReceiptResponse> sendReceiptRequestRx(POSReceiptRequest request) {
                receipts.add(request);
                return super.sendReceiptRequestRx(request);
            }
        };
        // A zero delay lets the blocking calls below return at once.
        host.setDelayMillis(0);
        dao = new AndroidMposDao(RuntimeEnvironment.getApplication());
        api = MPOSApiImpl.builder().mposDao(dao).hostCommunication(host)
                .supportedDeviceTypes(Collections.<DeviceType>emptySet()).build();
    }

    @Test
    public void loginWithPasswordAndWithCodeStoresUserAndMerchant() {
        // toBlocking().single() fails unless exactly one value is emitted.
        UserLoginInfo info = api.loginUser(LOGIN, "secret").toBlocking().single();

        assertEquals(UserLoginInfo.LOGIN_RESULT.SIMPLE_LOGIN, info.getLoginResult());
        assertTrue(api.isUserLoggedIn());
        MobileUser stored = dao.getUserByName(LOGIN);
        assertEquals(stored, api.getLoggedUser());
        assertEquals(MERCHANT_ID, stored.getMerchantId());
        assertTrue(stored.getAvailableTransactionTypes().contains(TransactionType.REFUND));
        assertEquals("Warszawa", dao.getMerchantById(MERCHANT_ID).getMerchantCity());
        assertEquals(dao.getMerchantById(MERCHANT_ID), api.getMerchant());

        api.logoutUser();
        // After logout, the code login must resolve to the same stored user id as the password
        // login.
        info = api.loginUser("4711").toBlocking().single();

        assertEquals(stored.getId(), info.getLoggedUser().getId());
        assertTrue(api.isUserLoggedIn());
    }

    @Test
    public void callsFailWithUserNotLoggedInBeforeLoginAndAfterLogout() {
        assertNotLoggedIn();
        api.loginUser(LOGIN, "secret").toBlocking().single();
        api.logoutUser();
        assertFalse(api.isUserLoggedIn());
        assertNotLoggedIn();
    }

    @Test
    public void synchronizedHistoryIsReadFromTheStoreByDate() {
        api.loginUser(LOGIN, "secret").toBlocking().single();
        // Synchronizing emits a single null on success.
        assertNull(api.synchronizeTransactions(7).toBlocking().single());
        MPOSTransactionBase older = new MPOSTransactionBase();
        older.setLocalId("older");
        older.setAmount(500);
        older.setCurrency(PossibleCurrencies.PLN);
        older.setTransactionType(TransactionType.SALE);
        older.setUser(api.getLoggedUser());
        // Ten days old, so it falls inside a 30-day window but outside a 1-day window.
        older.setStartedAt(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)));
        dao.saveFinancialTransaction(older);

        // The one-day window holds the 6 synchronized transactions. The 30-day window adds the
        // older one, which comes last, so results run from newest to oldest.
        assertEquals(6, api.getTransactions(1).toList().toBlocking().single().size());
        List<MPOSTransaction> month = api.getTransactions(30).toList().toBlocking().single();
        assertEquals(7, month.size());
        assertEquals("older", month.get(6).getLocalId());
        MPOSTransaction accepted = api.getTransactionById("transactionId4").toBlocking().single();
        assertEquals(PaymentUserStatus.ACCEPTED, accepted.getUserVisibleStatus());
        assertEquals(1000, accepted.getCurrentAmount());
        // The current amount of 1000 and the card-currency amount of 100 come from the host's
        // history for transactionId4.
        assertEquals(100L, (long) accepted.getPreauthorizationInfo().getCurrentAmountInCardCurrency());
        POSCurrency currency = accepted.getCurrency();
        assertEquals("PLN", currency.getCodeAlpha());
        assertEquals(LOGIN, accepted.getUser().getUserLogin());
    }

    @Test
    public void receiptIsSentForAStoredTransactionAndRefusedForAnInvalidRecipient() {
        api.loginUser(LOGIN, "secret").toBlocking().single();
        api.synchronizeTransactions(7).toBlocking().single();
        ReceiptStrategy<MPOSTransaction> email = api.getEmailReceiptStrategy();

        // On success the receipt call emits null, and exactly one request reaches the host.
        assertNull(api.sendReceipt("transactionId4", email, "client@example.com").toBlocking().single());
        assertEquals(1, receipts.size());
        JsonObject sent = TMSGsonFactory.newGson().toJsonTree(receipts.get(0)).getAsJsonObject();
        assertEquals("client@example.com", sent.get("email").getAsString());
        assertEquals("transactionId4", sent.get("deviceTransactionId").getAsString());
        assertEquals("1f9bd2ec-3f61-46a6-aed9-38eae0a48ce5", sent.get("hostTransactionId").getAsString());
        try {
            // The malformed address is rejected with InvalidRecipientException before any request
            // is sent, so the count stays at 1.
            api.sendReceipt("transactionId4", email, "client at example").toBlocking().single();
            fail();
        } catch (InvalidRecipientException expected) {
        }
        assertEquals(1, receipts.size());
    }

    @Test
    public void loginRefreshesTheStaleParametrizationOfTheDefaultDevice() {
        int userId = api.loginUser(LOGIN, "secret").toBlocking().single().getLoggedUser().getId();
        // A refresh time at the epoch makes both the device and its permissions stale.
        StoredDevice device = StoredDevice.builder().name("PP0901").bluetoothMacAddress("00:01:90:00:00:01")
                .serialNumber("915900195").merchantId(MERCHANT_ID).TID("1").parameters(new PaymentParameters())
                .currencies(Collections.<POSCurrency>emptyList()).lastRefreshTime(new Date(0)).deviceType("BLUEPAD-NFC-50").build();
        dao.insertDevice(device);
        dao.saveTerminalPermissions(TerminalPermissions.builder().availableTransactionType(TransactionType.SALE)
                .lastRefreshTime(new Date(0)).build(), userId, device, MERCHANT_ID);
        dao.setDefaultDevice(device, userId);
        api.logoutUser();

        UserLoginInfo info = api.loginUser(LOGIN, "secret").toBlocking().single();

        // The stale default device turns the login result into PARAMETRIZATION_REFRESH_SUCCESS,
        // with a new TID, currencies and permissions.
        assertEquals(UserLoginInfo.LOGIN_RESULT.PARAMETRIZATION_REFRESH_SUCCESS, info.getLoginResult());
        StoredDevice refreshed = api.getDefaultDevice();
        assertEquals("23208610", refreshed.getTID());
        assertEquals("PLN", refreshed.getCurrencies().get(0).getCodeAlpha());
        TerminalPermissions permissions = api.getTerminalPermissions(refreshed).toBlocking().single();
        assertTrue(permissions.isDccEligible());
        assertTrue(permissions.getAvailableTransactionTypes().contains(TransactionType.PREAUTH));
        assertTrue(new ValidityChecker().isActual(permissions.getLastRefreshTime()));
    }

    /**
     * Each call sits inside its own try, so an error thrown at the call or at subscription is
     * caught either way.
     */
    private void assertNotLoggedIn() {
        try {
            api.getTransactions(7).toBlocking().first();
            fail();
        } catch (UserNotLoggedInError expected) {
        }
        try {
            api.getStoredDevices();
            fail();
        } catch (UserNotLoggedInError expected) {
        }
        try {
            api.sendReceipt("transactionId4", api.getEmailReceiptStrategy(), "client@example.com").toBlocking().first();
            fail();
        } catch (UserNotLoggedInError expected) {
        }
    }
}
