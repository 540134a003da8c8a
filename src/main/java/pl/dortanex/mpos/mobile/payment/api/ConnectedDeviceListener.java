/*
 * Told when the connection to the device has closed.
 */
package pl.dortanex.mpos.mobile.payment.api;

public interface ConnectedDeviceListener {

    void onConnectionClosed();
}
