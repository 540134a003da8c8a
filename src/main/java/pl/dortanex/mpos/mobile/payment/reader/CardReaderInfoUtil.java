package pl.dortanex.mpos.mobile.payment.reader;

/**
 * What a reader tells about itself.
 */
public interface CardReaderInfoUtil {

    /**
     * Battery level in percent, -1 when unknown.
     */
    int getBatteryCapacity();

    boolean isCharging();

    boolean isLowBattery();

    boolean isVeryLowBattery();

    String getSerialNumber();

    String getModel();
}
