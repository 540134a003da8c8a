package pl.dortanex.mpos.communication.bluetooth.android.state;

import android.bluetooth.BluetoothAdapter;

import java.util.List;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothException;
import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothRequiredException;
import pl.dortanex.mpos.communication.bluetooth.android.observers.ObservableControllerInterface;
import pl.dortanex.mpos.mobile.payment.api.DeviceFilter;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;

/**
 * The Bluetooth adapter: its state, turning it on, and the readers bonded with it.
 */
public interface BluetoothStateManager extends ObservableControllerInterface<BluetoothStateObserver> {

    BluetoothAdapter getBluetoothAdapter();

    boolean isBluetoothEnabled();

    /**
     * Asks the adapter to turn on; false when it refused.
     */
    boolean turnOnBluetooth();

    void assertBluetoothIsEnabled() throws BluetoothRequiredException;

    /**
     * Returns once Bluetooth is on.
     */
    void turnOnBluetoothIfNotAlreadyTurnedOn() throws BluetoothException;

    void turnOnBluetoothIfNotAlreadyTurnedOnAsync(EventCallback<Void> successCallback, EventCallback<BluetoothException> errorCallback);

    /**
     * The bonded devices the filter takes for readers.
     */
    List<PairedDevice> getBondedDevices(DeviceFilter deviceFilter);
}
