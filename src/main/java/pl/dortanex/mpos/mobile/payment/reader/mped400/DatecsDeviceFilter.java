/*
 * Recognises this reader from a MAC address and a device name, using the parent filter's matching
 * rules, and returns a new device type for it.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import java.util.List;

import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.filter.OUINameDeviceFilter;

/**
 * Device filter for MPED400 device.
 */
public class DatecsDeviceFilter extends OUINameDeviceFilter {

    public DatecsDeviceFilter(List<String> macAddressesList, List<String> deviceNameList) {
        super(macAddressesList, deviceNameList);
    }

    @Override
    public DeviceType getMatchingDeviceType(String mac, String name) {
        // Builds a fresh device type for each match. A null return means the device is not this
        // reader.
        if (matches(mac, name))
            return new DatecsDeviceType();
        else
            return null;
    }
}
