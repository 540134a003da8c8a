/*
 * Holds the device type and payment parametrization shared by paired devices, with Lombok
 * generating their getters; subclasses such as PairedCommDevice and AddressableDevice add the name
 * and address.
 */
package pl.dortanex.mpos.mobile.payment.api.device;

import lombok.Getter;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.PairedDevice;
import pl.dortanex.mpos.payment.model.PaymentParameters;

/**
 * Basic partial implementation of the interface {@link PairedDevice}.
 */
@Getter
public abstract class PairedDeviceBase implements PairedDevice {
    
    private DeviceType deviceType;
    private PaymentParameters parametrization;
    
    protected PairedDeviceBase(final DeviceType deviceType, final PaymentParameters parametrization) {
        // A null type is rejected at construction, so getDeviceType never returns null; the
        // parametrization is not checked and may be null.
        if (deviceType == null) {
            throw new NullPointerException("deviceType");
        }
        
        this.deviceType = deviceType;
        this.parametrization = parametrization;
    }

}
