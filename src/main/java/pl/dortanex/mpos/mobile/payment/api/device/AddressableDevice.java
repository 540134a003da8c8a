package pl.dortanex.mpos.mobile.payment.api.device;

import lombok.Builder;
import lombok.Getter;
import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.payment.model.PaymentParameters;

/**
 * Default implementation of {@link pl.dortanex.mpos.mobile.payment.api.PairedDevice} that communicates through an address.
 */
@Getter
public class AddressableDevice extends PairedDeviceBase {
    
    /**
     * Only a label for display; the connection uses address.
     */
    private String address;
    private String name;
    
    /**
     * Constructs a new instance with the given parameters.
     * @param name the name of the device (used only for informative purposes)
     * @param address the address of the device (used for actual connection)
     * @param deviceType type of device to be connected
     * @param paymentParameters the data relevant for a payment device parametrization
     */
    @Builder
    public AddressableDevice(final String name, final String address, final DeviceType deviceType, final PaymentParameters paymentParameters) {
        // The base constructor rejects a null deviceType before any field here is set.
        super(deviceType, paymentParameters);
        this.address = address;
        this.name = name;
    }
}
