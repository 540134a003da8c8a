package pl.dortanex.mpos.mobile.payment.api;

/**
 * Tells the card readers apart from other Bluetooth devices.
 */
public interface DeviceFilter {

    boolean matches(String macAddress, String deviceName);

    /**
     * Null when the device is not a supported reader.
     */
    DeviceType getMatchingDeviceType(String macAddress, String deviceName);
}
