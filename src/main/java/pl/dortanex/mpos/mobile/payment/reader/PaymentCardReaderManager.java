/*
 * Abstract base that leaves subclasses to supply the reader utilities, the asynchronous reader and
 * the pinpad streams, and builds battery classification, default-screen display, CA key upload and
 * a repeated beep on top of them. Battery and default-screen failures are rethrown as
 * CardReaderError with a fixed message.
 */
package pl.dortanex.mpos.mobile.payment.reader;

import java.io.InputStream;
import java.io.OutputStream;

import pl.dortanex.mpos.payment.model.CAKey;

public abstract class PaymentCardReaderManager {

    private static final int DEFAULT_VERY_LOW_CAPACITY = 10;
    private static final int DEFAULT_LOW_CAPACITY = 20;

    public enum BatteryStatus {
        VERY_LOW,
        LOW,
        NORMAL,
        CHARGING,
        FULL,
        UNKNOWN;
    }

    /**
     * Battery thresholds in the units getBatteryCapacity returns; LOW is reachable only while
     * veryLowCapacity is below lowCapacity.
     */
    protected int lowCapacity = DEFAULT_LOW_CAPACITY;
    protected int veryLowCapacity = DEFAULT_VERY_LOW_CAPACITY;

    public abstract CardReaderInfoUtil getCardReaderInfoUtil();

    public abstract CardReaderUtil getCardReaderUtil();

    public abstract CardReaderAsync createCardReaderAsync();

    public abstract void setPinpad(InputStream inputStream, OutputStream outputStream);

    public BatteryStatus getBatteryStatus() throws CardReaderError {
        try {
            int level = getCardReaderInfoUtil().getBatteryCapacity();
            // -1 means unknown; charging is checked before the thresholds, so a charging reader
            // never reports a low level, and FULL is never returned here. With the defaults, 9
            // gives VERY_LOW, 10 and 19 give LOW, and 20 gives NORMAL.
            if (level == -1)
                return BatteryStatus.UNKNOWN;
            else {
                if (getCardReaderInfoUtil().isCharging()) {
                    return BatteryStatus.CHARGING;
                } else {
                    if (level < veryLowCapacity) {
                        return BatteryStatus.VERY_LOW;
                    } else if (level < lowCapacity) {
                        return BatteryStatus.LOW;
                    } else {
                        return BatteryStatus.NORMAL;
                    }
                }
            }
        } catch (Exception e) {
            // Every exception, including a CardReaderError raised by the utility itself, is
            // wrapped with this message, so the original error survives only as the cause.
            throw new CardReaderError("No active connection!", e);
        }
    }

    public void showDefaultScreen() {
        try {
            getCardReaderUtil().showDefaultScreen();
        } catch (Exception e) {
            throw new CardReaderError("No active connection!", e);
        }
    }

    public void deinitialize() {
        // Unlike showDefaultScreen, failures here pass through unwrapped.
        getCardReaderUtil().deinitialize();
    }

    public void uploadCAKeys(CAKey[] caKeys) throws CardReaderError {
        getCardReaderUtil().uploadCA(caKeys);
    }

    public void beep(int count) {
        // Waits 250 ms between beeps but not after the last one; a count of zero or less beeps
        // nothing. An interrupt ends the beeping and stays set on the thread.
        for (int i = count; i > 0; i--) {
            getCardReaderUtil().beep(2000, 100, 100);
            if (i > 1) {
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }
}
