/*
 * Opens a Bluetooth connection to a paired device and handles the case where connecting triggers
 * pairing. It resolves the device to a PairedAndroidDevice, optionally switches Bluetooth on, and
 * listens for bonding state changes for that address while connecting. If bonding began, it blocks
 * for up to 20 seconds for the outcome. A successful bond returns the connection, reconnecting
 * when the first attempt failed; a failed or timed-out bond ends in EmergencyException.
 */
package pl.dortanex.mpos.communication.bluetooth.android;

import android.bluetooth.BluetoothDevice;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import pl.dortanex.miura.sdk.util.EventWaiter;
import pl.dortanex.miura.sdk.util.WaitTimeout;
import pl.dortanex.mpos.communication.bluetooth.android.bonding.BondingManager;
import pl.dortanex.mpos.communication.bluetooth.android.bonding.BondingObserver;
import pl.dortanex.mpos.communication.bluetooth.android.bonding.BondingState;
import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothException;
import pl.dortanex.mpos.communication.bluetooth.android.state.BluetoothStateManager;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnection;
import pl.dortanex.mpos.mobile.payment.api.EmergencyException;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.mobile.payment.api.device.AddressableDevice;
import pl.dortanex.mpos.mobile.payment.api.device.BlockingDeviceConnectionProvider;

@Slf4j
class BluetoothConnectionProvider extends BlockingDeviceConnectionProvider {

    /**
     * Package-visible switch, true by default; when false, createConnection does not try to enable
     * the adapter.
     */
    boolean turnOnBluetooth = true;

    private BondingManager bondingManager;

    private BluetoothStateManager bluetoothStateManager;

    public BluetoothConnectionProvider(BondingManager bondingManager, BluetoothStateManager bluetoothStateManager) {
        this.bondingManager = bondingManager;
        this.bluetoothStateManager = bluetoothStateManager;
    }

    @Override
    public DeviceConnection createConnection(final PairedDevice device) throws Exception {

        // stop discovery
        bluetoothStateManager.getBluetoothAdapter().cancelDiscovery();

        final PairedAndroidDevice pairedAndroidDevice;
        // An addressable device is rebuilt from the adapter by its address and carries only its
        // device type; a PairedAndroidDevice is used as is; any other kind is rejected.
        if (device instanceof AddressableDevice) {
            final BluetoothDevice btDevice = bluetoothStateManager.getBluetoothAdapter().getRemoteDevice(device.getAddress());
            pairedAndroidDevice = PairedAndroidDevice.builder()
                    .androidBluetoothDevice(btDevice)
                    .deviceType(device.getDeviceType())
                    .build();
        } else if (device instanceof PairedAndroidDevice) {
            pairedAndroidDevice = (PairedAndroidDevice) device;
        } else {
            throw new IllegalArgumentException("Not supported paired device");
        }

        try {
            if (turnOnBluetooth) {
                bluetoothStateManager.turnOnBluetoothIfNotAlreadyTurnedOn();
            }
        } catch (BluetoothException e) {
            // A failure to enable the adapter is wrapped as EmergencyException instead of
            // surfacing as BluetoothException.
            throw new EmergencyException(e);
        }

        final AtomicBoolean bondingStarted = new AtomicBoolean(false);
        final EventWaiter<Boolean> waiter = new EventWaiter<>();
        final AtomicBoolean bonded = new AtomicBoolean(false);

        final BluetoothConnection connection = new BluetoothConnection(pairedAndroidDevice);

        BondingObserver observer = new BondingObserver() {

            @Override
            public final void notifyStateChanged(BondingState state, BluetoothDevice btDevice) {
                // Events for other devices, or with no address, are ignored, so another device's
                // pairing cannot resolve this wait.
                if (btDevice.getAddress() == null || !btDevice.getAddress().equals(pairedAndroidDevice.getAddress())) {
                    return;
                }
                switch (state) {
                    case STATE_BONDED:
                        waiter.triggerEvent(true);
                        break;
                    case STATE_NOT_BONDED:
                        waiter.triggerEvent(false);
                        break;
                    case STATE_BONDING:
                        bondingStarted.set(true);
                        break;
                }
            }
        };

        // Registered before connecting so that bonding events fired during connect are not
        // missed. It is removed in the finally block on every path.
        bondingManager.addStateObserver(observer);
        // A connect failure is held rather than thrown, so the bonding outcome can decide whether
        // it is final.
        Exception connectException = null;

        try {
            connection.connect();
        } catch (Exception e) {
            connectException = e;
        }

        try {
            // If no bonding was seen during connect, the connect result stands: either the
            // captured exception is thrown or the open connection is returned.
            if (!bondingStarted.get()) {
                if (connectException != null) {
                    throw connectException;
                } else {
                    return connection;
                }
            }

            try {
                // Blocks until the observer reports STATE_BONDED (true) or STATE_NOT_BONDED
                // (false); a timeout counts as not bonded.
                bonded.set(waiter.await(20, TimeUnit.SECONDS));
            } catch (WaitTimeout e) {
                log.debug("timeout in bonding");
                bonded.set(false);
            }

            if (!bonded.get()) {
                if (connectException == null) {
                    // Only a successful connect left a socket open to close; the original connect
                    // exception, if any, becomes the cause.
                    connection.close();
                }
                throw new EmergencyException("Pairing was unsuccessful", connectException);
            }

            if (connectException == null) {
                return connection;
            } else {
                // The first attempt failed but bonding succeeded, so connect once more; an
                // IOException here propagates after the observer is removed.
                connection.connect();
            }
        } finally {
            bondingManager.removeStateObserver(observer);
        }
        return connection;
    }


}
