// Stand-in for the identification record of the card reader vendor's library, which no registry serves.
package com.datecs.pinpad;

public class DeviceInfo {

    private final String deviceSerialNumber;
    private final String applicationVersion;
    private final String deviceType;

    DeviceInfo(String deviceSerialNumber, String applicationVersion, String deviceType) {
        this.deviceSerialNumber = deviceSerialNumber;
        this.applicationVersion = applicationVersion;
        this.deviceType = deviceType;
    }

    public String getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
