// Stand-in for the battery record of the card reader vendor's library, which no registry serves.
package com.datecs.pinpad;

public class HardwareInfo {

    private final int capacity;
    private final boolean charging;

    HardwareInfo(int capacity, boolean charging) {
        this.capacity = capacity;
        this.charging = charging;
    }

    /**
     * Battery level in percent, -1 when unknown.
     */
    public int getCapacity() {
        return capacity;
    }

    public boolean isCharging() {
        return charging;
    }

    public boolean isLowBattery() {
        return capacity >= 0 && capacity < 20;
    }

    public boolean isVeryLowBattery() {
        return capacity >= 0 && capacity < 10;
    }
}
