/*
 * Represents a paired payment device reached through a communication port. The one port string
 * answers for name, address and port, while the device type and payment parameters are kept by
 * PairedDeviceBase.
 */
package pl.dortanex.mpos.mobile.payment.api.device;

import lombok.Builder;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.payment.model.PaymentParameters;

public class PairedCommDevice extends PairedDeviceBase {

    private String commPort;

    @Builder
    public PairedCommDevice(final DeviceType deviceType, final String commPort, final PaymentParameters paymentParameters) {
        super(deviceType, paymentParameters);
        this.commPort = commPort;
    }

    public String getCommPort() {
        return commPort;
    }

    /**
     * No separate name is stored, so getName, getAddress and getCommPort all return the same port
     * value.
     */
    @Override
    public String getName() {
        return commPort;
    }

    @Override
    public String getAddress() {
        return commPort;
    }

}
