package pl.dortanex.mpos.mobile.payment.api.filter;

import java.util.List;

import pl.dortanex.mpos.mobile.payment.api.DeviceFilter;

/**
 * Filter class for device discovery.
 * A device matches when its MAC address starts with one of the Organizationally Unique Identifier (OUI)
 * prefixes of macOuiList and its name starts with one of the prefixes of deviceNameList.
 * Both comparisons ignore case.
 */
public abstract class OUINameDeviceFilter implements DeviceFilter {
    
    private List<String> macOuiList;
    private List<String> deviceNameList;
    
    public OUINameDeviceFilter(final List<String> macOuiList, final List<String> deviceNameList) {
        this.macOuiList = macOuiList;
        this.deviceNameList = deviceNameList;
    }
    
    /**
     * Both the MAC and the name must match; a null for either gives no match.
     */
    @Override
    public boolean matches(final String macAddress, final String deviceName) {
        return OUIMatches(macAddress) && nameMatches(deviceName);
    }
    
    /**
     * The argument is the full MAC address; the loop checks whether it begins with an OUI prefix.
     * An empty macOuiList matches nothing.
     */
    private boolean OUIMatches(final String macAddress) {
        if (macAddress == null) {
            return false;
        }
        for (String macOui: macOuiList) {
            // Upper-casing both sides makes "aa:bb:cc:01" match the prefix "AA:BB:CC".
            if (macAddress.toUpperCase().startsWith(macOui.toUpperCase())) {
                return true;
            }
        }
        return false;
    }
    
    private boolean nameMatches(final String deviceName) {
        if (deviceName == null) {
            return false;
        }
        // An empty deviceNameList means no device name matches.
        for (String name: deviceNameList) {
            if (deviceName.toUpperCase().startsWith(name.toUpperCase())) {
                return true;
            }
        }
        return false;
    }
    
}
