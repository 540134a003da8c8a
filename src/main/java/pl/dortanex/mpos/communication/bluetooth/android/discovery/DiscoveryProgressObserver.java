package pl.dortanex.mpos.communication.bluetooth.android.discovery;

/**
 * Progress of a Bluetooth discovery.
 */
public interface DiscoveryProgressObserver<T> {

    void onDiscoveryStarted();

    void onDeviceFound(T device);

    void onDiscoveryFinished();
}
