// Stand-in for the EMV kernel version record of the card reader vendor's library, which no registry serves.
package com.datecs.pinpad.emv;

public class EMVKernelInfo {

    private final String release;
    private final String version;

    public EMVKernelInfo(String release, String version) {
        this.release = release;
        this.version = version;
    }

    public String getRelease() {
        return release;
    }

    public String getVersion() {
        return version;
    }
}
