/*
 * Runs card-present sales through ReaderRig on the PP09 reader paired in setUp and checks each
 * result both as returned and as stored. It also checks how DatecsTlvTags reads card result tags
 * that carry extra flag bits. The "pinpad.card" system property picks the card behaviour for a
 * sale. tearDown clears it, so a declining card set by one test cannot reach the others, since
 * system properties are shared by the whole JVM.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datecs.tlv.Tag;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.dortanex.mpos.communication.bluetooth.android.ReaderRig;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTlvTags;
import pl.dortanex.mpos.mobile.payment.util.CryptogramInfoData;
import pl.dortanex.mpos.model.MPOSTransaction;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;

@RunWith(RobolectricTestRunner.class)
public class ContactlessSaleTest {

    private ReaderRig rig;
    private StoredDevice reader;

    @Before
    public void setUp() {
        rig = new ReaderRig();
        reader = rig.pair("PP0915", ReaderRig.DATECS_OUI + ":00:00:01");
    }

    @After
    public void tearDown() {
        System.clearProperty("pinpad.card");
    }

    @Test
    public void cardPresentSaleIsAcceptedAndStored() throws Exception {
        // 1234 is in minor units; false connects first and then starts the sale on that
        // connection.
        MPOSTransaction sale = rig.sell(reader, 1234, false);

        assertEquals(PaymentUserStatus.ACCEPTED, sale.getUserVisibleStatus());
        // Reloaded by local id, so the stored record, not only the returned object, must show the
        // accepted sale.
        MPOSTransaction stored = rig.api.getTransactionById(sale.getLocalId()).toBlocking().single();
        assertEquals(PaymentUserStatus.ACCEPTED, stored.getUserVisibleStatus());
        assertEquals(1234, stored.getAmount());
        // The masked PAN and contactless entry mode come from the card the sale was run with.
        assertEquals("4172****1084", stored.getMaskedPAN());
        assertEquals(CardEntryMode.CONTACTLESS, stored.getCardEntryMode());
    }

    @Test
    public void decliningCardEndsDeclinedWithItsReason() throws Exception {
        // Selects a declining card for this test only; tearDown clears it.
        System.setProperty("pinpad.card", "contactless-declined");

        MPOSTransaction sale = rig.sell(reader, 1234, false);

        MPOSTransaction stored = rig.api.getTransactionById(sale.getLocalId()).toBlocking().single();
        assertEquals(PaymentUserStatus.DECLINED, stored.getUserVisibleStatus());
        // The stored record must keep DECLINED_OFFLINE as the reason for the decline.
        assertEquals(DeclineAbortReason.DECLINED_OFFLINE, stored.getDeclineAbortReason());
    }

    @Test
    public void cardResultsAreReadWithoutTheirFlagBits() {
        Map<Tag, byte[]> tags = new HashMap<>();
        tags.put(new Tag(0xC3), new byte[]{0x02});
        // enciphered offline PIN and signature, with the bit to go on to the next method
        tags.put(new Tag(0x9F34), new byte[]{0x45, 0x00, 0x02});
        // ARQC with advice required
        tags.put(new Tag(0x9F27), new byte[]{(byte) 0x88});
        DatecsTlvTags result = new DatecsTlvTags(tags);

        // Signature must be found despite the extra bit in the first byte, and the cryptogram read
        // as ARQC despite the advice bit.
        assertTrue(result.cvmContainsSignature());
        assertEquals(CryptogramInfoData.ARQC, result.getCryptogramInfoData().get());
    }

    @Test
    public void connectToDeviceAndStartSaleTransactionSellsInOneCall() throws Exception {
        // true sends the sale through connectToDeviceAndStartSaleTransaction, which connects and
        // starts the sale in one call.
        MPOSTransaction sale = rig.sell(reader, 500, true);

        assertEquals(PaymentUserStatus.ACCEPTED, sale.getUserVisibleStatus());
        assertEquals(500, rig.api.getTransactionById(sale.getLocalId()).toBlocking().single().getAmount());
    }
}
