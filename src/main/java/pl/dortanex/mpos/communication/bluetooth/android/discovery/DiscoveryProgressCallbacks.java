/*
 * Adapts a discovery observer to three EventCallbacks, forwarding each event to the matching
 * callback unchanged.
 */
package pl.dortanex.mpos.communication.bluetooth.android.discovery;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;

/**
 * Passes discovery progress to three callbacks.
 */
public class DiscoveryProgressCallbacks implements DiscoveryProgressObserver<PairedDevice> {

    private final EventCallback<Void> onStarted;
    private final EventCallback<Void> onFinished;
    private final EventCallback<PairedDevice> onDeviceFound;

    public DiscoveryProgressCallbacks(EventCallback<Void> onStarted, EventCallback<Void> onFinished, EventCallback<PairedDevice> onDeviceFound) {
        this.onStarted = onStarted;
        this.onFinished = onFinished;
        this.onDeviceFound = onDeviceFound;
    }

    @Override
    public void onDiscoveryStarted() {
        // The callback type is Void, so null is the only value there is to pass.
        onStarted.triggerEvent(null);
    }

    @Override
    public void onDeviceFound(PairedDevice device) {
        // This uses the field, not the method of the same name: Java keeps field and method names
        // apart.
        onDeviceFound.triggerEvent(device);
    }

    @Override
    public void onDiscoveryFinished() {
        onFinished.triggerEvent(null);
    }
}
