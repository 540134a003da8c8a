package pl.dortanex.mpos.mobile.payment.api;

import pl.dortanex.miura.sdk.util.EventCallback;

/**
 * Opens connections to card readers. Exactly one of the callbacks is called for each request.
 */
public interface DeviceConnectionProvider {

    void createConnectionAsync(PairedDevice device, EventCallback<DeviceConnection> connectedCallback, EventCallback<Exception> exceptionCallback);
}
