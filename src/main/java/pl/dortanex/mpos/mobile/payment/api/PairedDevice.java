package pl.dortanex.mpos.mobile.payment.api;

import pl.dortanex.mpos.payment.model.PaymentParameters;

/**
 * A card reader known to the phone.
 */
public interface PairedDevice {

    String getName();

    String getAddress();

    DeviceType getDeviceType();

    /**
     * Null when the parameters have to be fetched from the host on connection.
     */
    PaymentParameters getParametrization();
}
