/*
 * Wraps a BluetoothAdapter to query and enable Bluetooth and to list bonded devices. State changes
 * are published through a BluetoothStateObserverController, whose receiver is registered while
 * observers exist. turnOnBluetoothIfNotAlreadyTurnedOn blocks until a broadcast reports on or
 * error, by attaching a temporary observer. The async variant runs that same call on one
 * background thread. Most public methods synchronize on the manager, so a blocking enable holds
 * this lock for up to the timeout.
 */
package pl.dortanex.mpos.communication.bluetooth.android.state;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.miura.sdk.util.EventWaiter;
import pl.dortanex.miura.sdk.util.WaitTimeout;
import pl.dortanex.mpos.communication.bluetooth.android.PairedAndroidDevice;
import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothException;
import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothRequiredException;
import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableManager;
import pl.dortanex.mpos.mobile.payment.api.DeviceFilter;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;

public class BluetoothStateManagerImpl extends ObservableManager<BluetoothStateObserver> implements BluetoothStateManager {

    private static final Logger log = LoggerFactory.getLogger(BluetoothStateManagerImpl.class);

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Seconds to wait for the on or error broadcast after enable() succeeds; it is passed with
     * TimeUnit.SECONDS.
     */
    private static final int MAX_TIME_WAITING_FOR_BLUETOOTH_TURN_ON = 20;

    @Override
    public BluetoothAdapter getBluetoothAdapter() {
        return bluetoothAdapter;
    }

    private Executor executor;

    public BluetoothStateManagerImpl(Context context, BluetoothAdapter bluetoothAdapter) {
        // Java requires super() first, so the controller and its receiver are built even when the
        // adapter is then rejected as null.
        super(new BluetoothStateObserverController(context));
        this.bluetoothAdapter = bluetoothAdapter;
        if (bluetoothAdapter == null)
            throw new IllegalArgumentException("Could not get BluetoothAdapter!");

        // Single-thread executor: async enable requests queue up and run one at a time, in the
        // order they were submitted.
        executor = Executors.newSingleThreadExecutor();
    }

    /* API */
    @Override
    public synchronized boolean isBluetoothEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    @Override
    public synchronized boolean turnOnBluetooth() {
        BluetoothStateObserverController observerController = (BluetoothStateObserverController) this.observerController;
        // Observers hear the request before enable() is called, and they get the turning-on error
        // only when enable() returns false.
        observerController.notifyTurningOnRequested();
        boolean result = bluetoothAdapter.enable();
        if (!result)
            observerController.notifyTurningOnError();
        return result;
    }

    @Override
    public void assertBluetoothIsEnabled() throws BluetoothRequiredException {
        // Not synchronized itself, but the isBluetoothEnabled call takes the manager lock.
        if (!isBluetoothEnabled()) {
            throw new BluetoothRequiredException();
        }
    }

    @Override
    public synchronized void turnOnBluetoothIfNotAlreadyTurnedOn() throws BluetoothException {
        if (isBluetoothEnabled()) {
            return;
        }

        // Receives true from the ON broadcast or false from the ERROR broadcast, through the
        // temporary observer below.
        final EventWaiter<Boolean> eventWaiter = new EventWaiter<Boolean>();

        BluetoothStateObserver observer = new BluetoothStateObserver() {
            @Override public void onBluetoothTurnedOn() { eventWaiter.triggerEvent(true); }
            @Override public void onBluetoothTurnedOff() {}
            @Override public void onBluetoothError() { eventWaiter.triggerEvent(false); }
            @Override public void onBluetoothTurningOnRequested() {}
            @Override public void onBluetoothTurningOnError() {}
        };

        // The observer is attached before the second enabled check and before enable(), so an ON
        // broadcast arriving in between is still caught. Adding it also calls registerSelf on the
        // receiver.
        addStateObserver(observer);

        try {

            // Rechecks, because the adapter may have come on between the first check and attaching
            // the observer. Returning here still runs the finally block.
            if (isBluetoothEnabled()) {
                return;
            }

            if (!turnOnBluetooth()) {
                throw new BluetoothException("Bluetooth could not be turned on");
            }

            try {
                // A false result means the ERROR broadcast fired. When the 20 seconds pass with no
                // event, a WaitTimeout surfaces instead, and it is reported separately.
                if (!eventWaiter.await(MAX_TIME_WAITING_FOR_BLUETOOTH_TURN_ON, TimeUnit.SECONDS)) {
                    throw new BluetoothException("There was bluetooth enable error");
                }
            } catch (InterruptedException e) {
                throw new BluetoothException("Interrupted when waiting for bluetooth enable", e);
            } catch (WaitTimeout e) {
                throw new BluetoothException("Timeout when waiting for bluetooth enable");
            }

        } finally {
            // Always detaches the temporary observer. If it was the last one, the controller
            // unregisters the receiver.
            removeStateObserver(observer);
        }
    }

    @Override
    public void turnOnBluetoothIfNotAlreadyTurnedOnAsync(final EventCallback<Void> successCallback, final EventCallback<BluetoothException> errorCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs on the executor thread, so both callbacks are invoked there. Only
                    // BluetoothException is caught; any other exception ends the task without
                    // calling either callback.
                    turnOnBluetoothIfNotAlreadyTurnedOn();
                    successCallback.triggerEvent(null);
                } catch (BluetoothException e) {
                    errorCallback.triggerEvent(e);
                }
            }
        });
    }

    @Override
    public List<PairedDevice> getBondedDevices(DeviceFilter deviceFilter) {
        // No throws clause is declared here, so BluetoothRequiredException must be unchecked; it
        // propagates when Bluetooth is off.
        assertBluetoothIsEnabled();

        Set<BluetoothDevice> bondedDevices = getBluetoothAdapter().getBondedDevices();
        List<PairedDevice> pairedDeviceList = new ArrayList<>();

        for (BluetoothDevice bluetoothDevice : bondedDevices) {
            // Null results are skipped, so the list holds only devices for which the factory
            // returned an object under this filter.
            PairedAndroidDevice pairedAndroidDevice = PairedAndroidDevice.createPairedDeviceFromBluetoothDevice(deviceFilter, bluetoothDevice);

            if (pairedAndroidDevice != null) {
                pairedDeviceList.add(pairedAndroidDevice);
            }
        }
        return pairedDeviceList;
    }
}
