/*
 * Groups a connected reader's manager, its payment parameters and the underlying connection.
 * Serial number, battery status and CA key uploads are delegated to the reader manager, and
 * pairing info to the connection. closeConnection closes the connection and then notifies an
 * optional listener, which is set after construction through the setter.
 */
package pl.dortanex.mpos.mobile.payment.api;

import pl.dortanex.mpos.mobile.payment.reader.PaymentCardReaderManager;
import pl.dortanex.mpos.payment.model.CAKey;
import pl.dortanex.mpos.payment.model.PaymentParameters;

public class ConnectedDevice {

    private PaymentCardReaderManager cardReaderManager;
    private PaymentParameters paymentParameters;
    private ConnectedDeviceListener connectedDeviceListener;
    private DeviceConnection deviceConnection;

    public PaymentCardReaderManager getCardReaderManager() {
        return cardReaderManager;
    }

    public PaymentParameters getPaymentParameters() {
        return paymentParameters;
    }

    public DeviceConnection getDeviceConnection() {
        return deviceConnection;
    }

    public ConnectedDevice(PaymentCardReaderManager cardReaderManager, PaymentParameters paymentParameters, DeviceConnection deviceConnection) {
        this.cardReaderManager = cardReaderManager;
        this.paymentParameters = paymentParameters;
        this.deviceConnection = deviceConnection;
    }

    public void setConnectedDeviceListener(ConnectedDeviceListener connectedDeviceListener) {
        this.connectedDeviceListener = connectedDeviceListener;
    }

    public PairedDevice getPairedDevice() {
        return deviceConnection.getPairedDevice();
    }

    public void uploadCAKeys(CAKey[] caKeyArray) {
        cardReaderManager.uploadCAKeys(caKeyArray);
        // The beep runs only if uploadCAKeys returns normally; an exception skips it.
        cardReaderManager.beep(3);
    }

    public String getSerialNumber() {
        return cardReaderManager.getCardReaderInfoUtil().getSerialNumber();
    }

    public PaymentCardReaderManager.BatteryStatus getBatteryStatus() {
        return cardReaderManager.getBatteryStatus();
    }

    public void closeConnection() {
        // The listener hears of the close only after close() returns. If close() throws, or no
        // listener was set, nothing is notified.
        deviceConnection.close();

        if (connectedDeviceListener != null) {
            connectedDeviceListener.onConnectionClosed();
        }
    }
}
