/*
 * Told when the device starts restarting and when it has initialized.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

public interface DeviceStatusListener {

    void onDeviceRestarting();

    void onDeviceInitialized();
}
