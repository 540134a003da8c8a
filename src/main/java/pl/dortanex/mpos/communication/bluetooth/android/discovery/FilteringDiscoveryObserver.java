/*
 * Adapts raw BluetoothDevice discovery events for a caller's observer that expects PairedDevice
 * values. The start and finish events pass straight through. Each found device goes through
 * PairedAndroidDevice.createPairedDeviceFromBluetoothDevice together with the filter, and only a
 * non-null result reaches the caller.
 */
package pl.dortanex.mpos.communication.bluetooth.android.discovery;

import android.bluetooth.BluetoothDevice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.communication.bluetooth.android.PairedAndroidDevice;
import pl.dortanex.mpos.mobile.payment.api.DeviceFilter;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;

class FilteringDiscoveryObserver implements DiscoveryProgressObserver<BluetoothDevice> {

    private static final Logger logger = LoggerFactory.getLogger(FilteringDiscoveryObserver.class);

    private DiscoveryProgressObserver<PairedDevice> observer;
    private DeviceFilter filter;

    public FilteringDiscoveryObserver(DiscoveryProgressObserver<PairedDevice> observer, DeviceFilter filter) {
        this.observer = observer;
        this.filter = filter;
    }

    @Override
    public void onDiscoveryStarted() {
        observer.onDiscoveryStarted();
    }

    @Override
    public void onDeviceFound(BluetoothDevice device) {
        // A null result drops the device, and the caller gets no event for it.
        PairedAndroidDevice result = PairedAndroidDevice.createPairedDeviceFromBluetoothDevice(filter, device);
        if(result != null) {
            observer.onDeviceFound(result);
        }
    }

    @Override
    public void onDiscoveryFinished() {
        observer.onDiscoveryFinished();
    }
}
