/*
 * Classifies a discovered device as a Datecs contactless or contact reader by its name prefix, but
 * only after the inherited OUI and name check accepts it. getMatchingDeviceType returns a new
 * device-type object for a match and null in every other case.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import java.util.List;

import pl.dortanex.mpos.mobile.payment.api.DeviceType;
import pl.dortanex.mpos.mobile.payment.api.filter.OUINameDeviceFilter;
import pl.dortanex.mpos.mobile.payment.reader.mped400.DatecsDeviceType;

public class DatecsDeviceFilter extends OUINameDeviceFilter {
    public static final String DATECS_CONTACTLESS_PREFIX  = "PP09";
    public static final String DATECS_CONTACT_PREFIX  = "PP06";

    public DatecsDeviceFilter(List<String> OUIList, List<String> activeDeviceNamePrefixList) {
        super(OUIList, activeDeviceNamePrefixList);
    }

    @Override
    public DeviceType getMatchingDeviceType(String deviceOUI, String deviceName) {
        if (matches(deviceOUI, deviceName)) {
            // Prefixes are compared case-insensitively, so "pp09-1234" also counts as contactless.
            // The contactless prefix is tested first. A name that passes matches() but has neither
            // prefix yields null.
            if (matchesDatecsContactless(deviceName)) {
                return new DatecsContactlessDeviceType();
            } else if (matchesDatecsContact(deviceName)) {
                return new DatecsDeviceType();
            }
        }
        return null;
    }

    private boolean matchesDatecsContactless(String deviceName) {
        return deviceName.toLowerCase().startsWith(DATECS_CONTACTLESS_PREFIX.toLowerCase());
    }

    private boolean matchesDatecsContact(String deviceName) {
        return deviceName.toLowerCase().startsWith(DATECS_CONTACT_PREFIX.toLowerCase());
    }
}
