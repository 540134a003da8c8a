/*
 * Exercises the Bluetooth layer and the stored-reader part of the SDK on Robolectric's shadow
 * adapter, each test starting from a ReaderRig built in setUp. The discovery tests drive the
 * discovery manager by sending the adapter's broadcast intents through the application, then idle
 * the main looper so the receivers have run before anything is asserted. The pairing tests go
 * through ReaderRig.pair and ReaderRig.connect. They check what the SDK stores for each reader,
 * such as its serial number, type code and TID, and how the default reader changes.
 */
package pl.dortanex.mpos.communication.bluetooth.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.mpos.api.TerminalParamsRefreshingInfo;
import pl.dortanex.mpos.communication.bluetooth.android.discovery.DiscoveryProgressCallbacks;
import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothRequiredException;
import pl.dortanex.mpos.mobile.payment.api.ConnectedDevice;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.model.StoredDevice;
import pl.dortanex.mpos.tms.api.TransactionType;

@RunWith(RobolectricTestRunner.class)
public class BluetoothAPITest {

    /**
     * Created anew in setUp, so each test pairs its own readers on a freshly logged-in SDK.
     */
    private ReaderRig rig;

    @Before
    public void setUp() {
        rig = new ReaderRig();
    }

    @Test
    public void discoveryWithTheDatecsFilterReportsTheReadersOnly() throws Exception {
        final List<String> events = new ArrayList<>();
        final List<PairedDevice> found = new ArrayList<>();
        // The callbacks append "started" and "finished" to events in arrival order and collect
        // each reported reader into found, so both lists can be checked once the looper has run.
        rig.bluetooth.getBluetoothDiscoveryManager().startDiscovery(rig.filter, new DiscoveryProgressCallbacks(
                event("started", events), event("finished", events), new EventCallback<PairedDevice>() {
                    @Override
                    public void triggerEvent(PairedDevice device) {
                        found.add(device);
                    }
                }));

        rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Of the four devices only the first and last should pass rig.filter: the second has the
        // right address prefix but a name outside the PP09 and PP06 prefixes, and the third has a
        // matching name but a different address prefix.
        found(rig.device("PP0915", ReaderRig.DATECS_OUI + ":00:00:01", false));
        found(rig.device("JBL Flip", ReaderRig.DATECS_OUI + ":00:00:02", false));
        found(rig.device("PP0916", "00:1A:7D:00:00:03", false));
        found(rig.device("PP0613", ReaderRig.DATECS_OUI + ":00:00:04", false));
        rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // A start broadcast after the finish must not add a second "started", which the final
        // check of events proves.
        rig.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // Robolectric queues the broadcasts on the main looper; idling it delivers them in order
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, found.size());
        assertEquals("PP0915", found.get(0).getName());
        // Both passing readers share the address prefix but get different type codes, so the type
        // follows the name prefix.
        assertEquals("BLUEPAD-NFC-50", found.get(0).getDeviceType().getCode());
        assertEquals("PP0613", found.get(1).getName());
        assertEquals("BLUEPAD-50", found.get(1).getDeviceType().getCode());
        assertEquals("[started, finished]", events.toString());
    }

    @Test
    public void discoveryFailsWhileBluetoothIsOff() throws Exception {
        // Null callbacks are passed because the call is expected to throw
        // BluetoothRequiredException before any callback is needed.
        shadowOf(rig.adapter).setEnabled(false);
        try {
            rig.bluetooth.getBluetoothDiscoveryManager().startDiscovery(rig.filter, null);
            fail();
        } catch (BluetoothRequiredException expected) {
        }
        // The failed call must also leave the adapter not discovering.
        assertFalse(rig.adapter.isDiscovering());
    }

    @Test
    public void pairDeviceStoresTheReaderAndConnectToDeviceConnectsToIt() {
        StoredDevice reader = rig.pair("PP0915", ReaderRig.DATECS_OUI + ":00:00:01");

        // The stored reader must be found again by its address and equal the StoredDevice that
        // pair returned.
        assertEquals(reader, rig.api.getStoredDeviceByAddress(ReaderRig.DATECS_OUI + ":00:00:01"));
        assertEquals("PP0915", reader.getName());
        // Serial number, type code and TID are filled in during pairing; the expected TID is the
        // one DummyHostCommunicationTest gets for a contactless reader.
        assertEquals("915900001", reader.getSerialNumber());
        assertEquals("BLUEPAD-NFC-50", reader.getDeviceType());
        assertEquals("23208610", reader.getTID());

        // connect resets the shadow device state first, so no socket closed by an earlier
        // connection is reused; the connection is closed at the end.
        ConnectedDevice connected = rig.connect(reader);
        assertEquals(ReaderRig.DATECS_OUI + ":00:00:01", connected.getPairedDevice().getAddress());
        assertEquals("915900001", connected.getSerialNumber());
        connected.closeConnection();
    }

    @Test
    public void theDefaultReaderAnswersForItselfUntilDeleted() {
        // Pairing a second reader keeps the first bonded, since ReaderRig.device extends the
        // existing bonded set.
        StoredDevice contactless = rig.pair("PP0915", ReaderRig.DATECS_OUI + ":00:00:01");
        StoredDevice contact = rig.pair("PP0613", ReaderRig.DATECS_OUI + ":00:00:04");
        // The reader paired last is expected to be the default.
        assertEquals(contact, rig.api.getDefaultDevice());
        // The PP06 reader gets a different TID from the PP09 one.
        assertEquals("11111788", contact.getTID());

        // toBlocking().single() waits for the Rx call to finish, so the default has changed before
        // the next line reads it.
        rig.api.setDefaultDeviceRx(contactless).toBlocking().single();

        assertEquals(contactless.getSerialNumber(), rig.api.getDefaultDevice().getSerialNumber());
        assertTrue(rig.api.getTerminalPermissions(contactless).toBlocking().single().getAvailableTransactionTypes()
                .contains(TransactionType.SALE));
        // Refreshing the parametrization must succeed and hand back the reader with the same TID
        // it got at pairing.
        TerminalParamsRefreshingInfo refreshed = rig.api.refreshDeviceParametrization(contactless).toBlocking().single();
        assertEquals(TerminalParamsRefreshingInfo.RefreshingStatus.SUCCESS, refreshed.getRefreshingStatus());
        assertEquals("23208610", refreshed.getUpdatedDevice().getTID());

        // Deleting the default reader must leave exactly the other reader stored.
        rig.api.deleteDevice(contactless);

        assertEquals(1, rig.api.getStoredDevices().size());
        assertNotEquals(contactless.getSerialNumber(), rig.api.getStoredDevices().get(0).getSerialNumber());
    }

    /**
     * Wraps the device in an ACTION_FOUND broadcast with the device as its extra, the form in
     * which the platform reports a discovered device.
     */
    private void found(BluetoothDevice device) {
        rig.app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    /**
     * Builds a callback that appends the given name to events each time it fires, so the order of
     * discovery events can be compared as one string.
     */
    private static EventCallback<Void> event(final String name, final List<String> events) {
        return new EventCallback<Void>() {
            @Override
            public void triggerEvent(Void nothing) {
                events.add(name);
            }
        };
    }
}
