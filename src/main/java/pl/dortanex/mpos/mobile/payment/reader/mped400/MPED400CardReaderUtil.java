/*
 * Adapts a Datecs pinpad to the card-reader utility and info interfaces. Each operation forwards
 * to the Pinpad object, and any failure is turned into the app's exception type through
 * ErrorUtil.adaptException. Hardware status is cached for thirty seconds and the serial number for
 * the life of the object, so repeated status queries do not all reach the device. Message texts
 * come from a provider kept in a static field shared by every instance, which must be set before
 * any showText call that takes a PinpadMessage. initialize needs a status listener to be set
 * first.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import com.datecs.pinpad.DeviceInfo;
import com.datecs.pinpad.HardwareInfo;
import com.datecs.pinpad.Pinpad;
import com.datecs.pinpad.PinpadException;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.interfaces.CAKeyUploader;
import pl.dortanex.mpos.mobile.payment.interfaces.CardReaderMessageProvider;
import pl.dortanex.mpos.mobile.payment.interfaces.DeviceStatusListener;
import pl.dortanex.mpos.mobile.payment.interfaces.PinpadMessage;
import pl.dortanex.mpos.mobile.payment.interfaces.RKIHostCommunication;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderInfoUtil;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderUtil;
import pl.dortanex.mpos.mobile.payment.reader.ErrorUtil;
import pl.dortanex.mpos.payment.model.CAKey;

public class MPED400CardReaderUtil implements CardReaderUtil, CardReaderInfoUtil {
    private static final Logger LOG = LoggerFactory.getLogger(MPED400CardReaderUtil.class);

    protected Pinpad pinpad;
    /**
     * Seconds since the epoch of the last successful hardware-info fetch. Starting at zero makes
     * the first status query always fetch.
     */
    private long lastInfoFetchTimestamp = 0;
    private HardwareInfo info;
    /**
     * Static, so setting it through any manager replaces the provider for every instance of this
     * class.
     */
    private static CardReaderMessageProvider messageProvider;
    private DeviceStatusListener deviceStatusListener;
    private String serialNumber;

    public MPED400CardReaderUtil(Pinpad pinpad) {
        this.pinpad = pinpad;
    }

    /**
     * Fetches hardware info only when at least 30 seconds have passed since the last successful
     * fetch. For example, after a fetch at second 1000, a call at 1029 reuses the cached info and
     * a call at 1030 fetches again. A failed fetch leaves the timestamp unchanged, so the next
     * call tries again, and the exception is rethrown after adapting.
     */
    private void refreshInfo() {
        long now = System.currentTimeMillis() / 1000;
        if ((now - lastInfoFetchTimestamp) >= 30) {
            LOG.debug("Refreshing pinpad information");
            try {
                info = pinpad.sysGetHardwareInfo();
                lastInfoFetchTimestamp = now;
            } catch (Exception e) {
                LOG.error("Error fetching pinpad information", e);
                throw ErrorUtil.adaptException(e);
            }
        }
    }

    /**
     * Each battery and charging getter refreshes the cache first, so the values it returns may be
     * up to 30 seconds old.
     */
    @Override
    public int getBatteryCapacity() {
        refreshInfo();
        return info.getCapacity();
    }

    @Override
    public boolean isCharging() {
        refreshInfo();
        return info.isCharging();
    }

    @Override
    public boolean isLowBattery() {
        refreshInfo();
        return info.isLowBattery();
    }

    @Override
    public boolean isVeryLowBattery() {
        refreshInfo();
        return info.isVeryLowBattery();
    }

    /**
     * Only a successful read is cached; after a failure the next call asks the device again.
     */
    @Override
    public String getSerialNumber() {
        if(serialNumber != null)
            return serialNumber;
        try {
            DeviceInfo di = pinpad.getIdentification();
            serialNumber = di.getDeviceSerialNumber();
            return serialNumber;
        } catch (Exception e) {
            LOG.error("Error fetching pinpad serial number");
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public String getModel() {
        return "MPED-400";
    }

    /**
     * Throws NullPointerException unless setDeviceStatusListener was called before.
     */
    @Override
    public void initialize() {
        deviceStatusListener.onDeviceInitialized();
    }

    @Override
    public void deinitialize() {
        LOG.info("Deinitialize not implemented for Datecs");
    }

    @Override
    public void showDefaultScreen() {
        try {
            pinpad.uiInitScreen();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    /**
     * The status line and animation are switched off before the fill; a failure in any of the
     * three calls skips the rest and is adapted.
     */
    @Override
    public void clearScreen() {
        try {
            pinpad.sysStatusLine(false);
            pinpad.uiStopAnimation(-1);
            pinpad.uiFillScreen(0x0);
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    /**
     * Clears the screen and draws a one-byte prefix string before the text. Null or empty text
     * leaves only the cleared screen and that prefix. Text is sent as ISO8859-2 bytes, and Java's
     * encoding replaces characters outside that charset with '?'.
     */
    @Override
    public void showText(String text) {
        try {
            pinpad.uiFillScreen(0x0);
            pinpad.uiDrawString(new String(new byte[]{1}));
            if (text != null && !text.isEmpty()) {

                pinpad.uiDrawString(text.getBytes("ISO8859-2"));
            }
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void showText(PinpadMessage key) {
        showText(messageProvider.getMessage(key));
    }

    /**
     * A null suffix is appended as the text "null" by string concatenation.
     */
    @Override
    public void showText(PinpadMessage key, String suffix) {
       showText(messageProvider.getMessage(key) + suffix);
    }

    @Override
    public void beep(int freq, int t_on, int t_off) {
        LOG.debug("Beeping on pinpad");
        try {
            pinpad.sysBeep(freq, t_on, t_off);
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    /**
     * A normal return of scCheckCard counts as a card being present. Other pinpad error codes and
     * any other exception are adapted and rethrown rather than reported as no card.
     */
    @Override
    public boolean isCardPresent() {
        try {
            pinpad.scCheckCard(0);
            return true;
        } catch (PinpadException e) {
            if (e.getErrorCode() == 8) { //checkcard returns 8, if there is no card
                return false;
            }
            throw ErrorUtil.adaptException(e);
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    /**
     * Returns at once if no card is present. Otherwise it shows the remove-card message, waits two
     * seconds, then beeps and checks again about once a second until the card is gone. An
     * interrupt restores the thread's interrupt flag and returns without waiting further, while
     * errors from isCardPresent propagate to the caller.
     */
    @Override
    public void waitForRemoveCard() {
        try {
            if (isCardPresent()) {
                showText(PinpadMessage.REMOVE_CARD);
                TimeUnit.SECONDS.sleep(2);
                while (isCardPresent()) {
                    beep(2000, 100, 100);
                    TimeUnit.SECONDS.sleep(1);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A new uploader bound to the same pinpad is created on each call.
     */
    @Override
    public void uploadCA(CAKey[] caKeys) throws CardReaderError {

        CAKeyUploader caKeyUploader = new CAKeyUploaderImplementation(pinpad);
        caKeyUploader.uploadCA(caKeys);
    }

    @Override
    public void setRKIHostCommunication(RKIHostCommunication rkiHostListener) {
        throw new UnsupportedOperationException("Not yet implemented for Datecs pinpad");
    }

    @Override
    public void setDeviceStatusListener(DeviceStatusListener deviceStatusListener) {
        this.deviceStatusListener = deviceStatusListener;
    }

    public static CardReaderMessageProvider getMessageProvider() {
        return messageProvider;
    }

    /**
     * Called from the manager's constructor; the value is shared by all instances.
     */
    public static void setMessageProvider(CardReaderMessageProvider messageProvider) {
        MPED400CardReaderUtil.messageProvider = messageProvider;
    }

    protected String getMessageValue(PinpadMessage key) {
        return messageProvider.getMessage(key);
    }
}
