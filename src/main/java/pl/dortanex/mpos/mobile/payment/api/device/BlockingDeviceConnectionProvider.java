/*
 * Adapts a blocking connect to the async interface. Each request starts a new named thread.
 */
package pl.dortanex.mpos.mobile.payment.api.device;

import pl.dortanex.miura.sdk.util.EventCallback;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnection;
import pl.dortanex.mpos.mobile.payment.api.DeviceConnectionProvider;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;

/**
 * Runs the blocking {@link #createConnection(PairedDevice)} on a thread of its own and reports the
 * connection, or the exception as thrown, to the callbacks.
 */
public abstract class BlockingDeviceConnectionProvider implements DeviceConnectionProvider {

    public abstract DeviceConnection createConnection(PairedDevice device) throws Exception;

    @Override
    public void createConnectionAsync(final PairedDevice device, final EventCallback<DeviceConnection> connectedCallback,
            final EventCallback<Exception> exceptionCallback) {
        // A plain new thread per call, with no pooling and no limit on how many run at once.
        new Thread(new Runnable() {

            @Override
            public void run() {
                DeviceConnection connection;
                try {
                    connection = createConnection(device);
                } catch (Exception e) {
                    // Both callbacks run on the worker thread, not the caller's.
                    exceptionCallback.triggerEvent(e);
                    // The return keeps the success callback from running after a failure.
                    return;
                }
                // This call sits outside the try, so an exception from the success callback is not
                // reported as a connection failure.
                connectedCallback.triggerEvent(connection);
            }
        }, "device-connection").start();
    }
}
