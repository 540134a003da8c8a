package pl.dortanex.mpos.communication.bluetooth.android.discovery;

import pl.dortanex.mpos.communication.bluetooth.android.exception.BluetoothException;
import pl.dortanex.mpos.mobile.payment.api.DeviceFilter;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;

/**
 * Looks for readers around.
 */
public interface BluetoothDiscoveryManager {

    /**
     * Reports to the observer the devices found that the filter takes for readers.
     */
    void startDiscovery(DeviceFilter deviceFilter, DiscoveryProgressObserver<PairedDevice> observer)
            throws IllegalStateException, BluetoothException, SecurityException;

    void cancelDiscovery();
}
