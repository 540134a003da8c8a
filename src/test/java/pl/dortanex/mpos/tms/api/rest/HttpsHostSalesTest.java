/*
 * Runs the SDK end to end over HTTPS against a payment host that PaymentHostRule starts fresh for
 * each test and stops afterwards. Most tests build a ReaderRig around the client the factory
 * creates, pair a reader and sell. They check the stored transaction and what the host recorded.
 * Other tests check login by code and by password, restoring history onto an empty database,
 * sending receipts, and how a sale fails while the host is down.
 */
package pl.dortanex.mpos.tms.api.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.dortanex.mpos.android.dao.AndroidMposDao;
import pl.dortanex.mpos.android.dao.MposDatabaseHelper;
import pl.dortanex.mpos.api.MPOSApiImpl;
import pl.dortanex.mpos.communication.bluetooth.android.ReaderRig;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.InvalidRecipientException;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.model.UserLoginError;
import pl.dortanex.mpos.model.UserLoginInfo;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransactionStatus;

import rx.Observable;

/**
 * The SDK on its SQLite store against the stand-in payment host over HTTPS, with the client the
 * factory builds.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpsHostSalesTest {

    @Rule
    public final PaymentHostRule host = new PaymentHostRule();

    @After
    public void tearDown() {
        // The card kind is read from this property when a transaction starts, so clearing it
        // returns later tests to the default card.
        System.clearProperty("pinpad.card");
    }

    @Test
    public void loginWithAWrongPasswordOrCodeFailsWithAuthenticationError() throws Exception {
        // The rig logs in with the right password as it is built, so the merchant is already known
        // here.
        ReaderRig rig = new ReaderRig(host.client(false));
        assertEquals("1017", rig.api.getMerchant().getMerchantId());

        // right after the good password login of the rig
        assertLoginRefused(rig.api.loginUser("not-a-valid-code"));
        assertLoginRefused(rig.api.loginUser(ReaderRig.LOGIN, "wrong"));
    }

    @Test
    public void loginWithTheUsersCodeSignsTheUserIn() throws Exception {
        // An empty set of device types means no reader is needed just to log in.
        MPOSApiImpl api = MPOSApiImpl.builder().mposDao(new AndroidMposDao(RuntimeEnvironment.getApplication()))
                .hostCommunication(host.client(false)).supportedDeviceTypes(Collections.<DeviceType>emptySet()).build();

        UserLoginInfo info = api.loginUser("4711-0417").toBlocking().single();

        assertEquals(UserLoginInfo.LOGIN_RESULT.SIMPLE_LOGIN, info.getLoginResult());
        assertEquals("1017", info.getUserMerchant().getMerchantId());
    }

    /**
     * fail() throws AssertionError, not UserLoginError, so it escapes the catch and fails the test
     * when the login succeeds.
     */
    private static void assertLoginRefused(Observable<UserLoginInfo> login) {
        try {
            login.toBlocking().single();
            fail();
        } catch (UserLoginError e) {
            assertEquals(POSResponseCode.AUTHENTICATION_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void chipSaleOnTheMped400IsAcceptedWithTheHostsMac() throws Exception {
        System.setProperty("pinpad.card", "chip");
        // The true argument asks the factory for an async client through the HOST_ASYNC property.
        ReaderRig rig = new ReaderRig(host.client(true));

        MPOSTransaction sale = rig.sell(rig.pair("PP0613", ReaderRig.DATECS_OUI + ":00:00:04"), 1234, false);

        assertEquals(PaymentUserStatus.ACCEPTED, sale.getUserVisibleStatus());
        assertEquals(CardEntryMode.ICC, sale.getCardEntryMode());
        // Only the first six and last four digits of the card number are kept; the rest are stars.
        assertEquals("417230******1089", sale.getMaskedPAN());
        assertEquals(POSTransactionStatus.ACCEPTED, host.host().transactions().get(0).getStatus());
    }

    @Test
    public void contactlessSaleComesBackFromTheHostAndTakesAReceipt() throws Exception {
        ReaderRig rig = new ReaderRig(host.client(false));
        MPOSTransaction sale = rig.sell(rig.pair("PP0915", ReaderRig.DATECS_OUI + ":00:00:01"), 500, false);
        assertEquals(PaymentUserStatus.ACCEPTED, sale.getUserVisibleStatus());
        // the same user on a new phone
        rig.app.deleteDatabase(MposDatabaseHelper.DATABASE_NAME);
        MPOSApiImpl api = MPOSApiImpl.builder().mposDao(new AndroidMposDao(rig.app)).hostCommunication(host.client(false))
                .supportedDeviceTypes(Collections.<DeviceType>emptySet()).build();
        api.loginUser(ReaderRig.LOGIN, "secret").toBlocking().single();

        api.synchronizeTransactions(1).toBlocking().single();
        List<MPOSTransaction> history = api.getTransactions(1).toList().toBlocking().single();

        assertEquals(1, history.size());
        // The local id comes back unchanged from the host, which is how the synced record matches
        // the sale.
        assertEquals(sale.getLocalId(), history.get(0).getLocalId());
        assertEquals(PaymentUserStatus.ACCEPTED, history.get(0).getUserVisibleStatus());
        assertEquals("417230******1089", history.get(0).getMaskedPAN());
        // A successful send emits null, and the host stores the address on the transaction.
        assertNull(api.sendReceipt(sale.getLocalId(), api.getEmailReceiptStrategy(), "client@example.com").toBlocking().single());
        assertEquals("client@example.com", host.host().transactions().get(0).getReceiptEmail());
        try {
            // An address without "@" is rejected with InvalidRecipientException.
            api.sendReceipt(sale.getLocalId(), api.getEmailReceiptStrategy(), "client at example").toBlocking().single();
            fail();
        } catch (InvalidRecipientException expected) {
        }
    }

    @Test
    public void saleEndsWithHostCommunicationErrorWhenTheHostIsDown() throws Exception {
        ReaderRig rig = new ReaderRig(host.client(false));
        StoredDevice reader = rig.pair("PP0915", ReaderRig.DATECS_OUI + ":00:00:01");
        // The host is stopped after pairing, so pairing succeeds and only the sale meets the dead
        // host.
        host.host().stop();

        MPOSTransaction sale = rig.sell(reader, 500, false);

        // The sale is read back from the store to check that the decline reason was saved, not
        // just returned.
        MPOSTransaction stored = rig.api.getTransactionById(sale.getLocalId()).toBlocking().single();
        assertEquals(DeclineAbortReason.HOST_COMMUNICATION_ERROR, stored.getDeclineAbortReason());
    }
}
