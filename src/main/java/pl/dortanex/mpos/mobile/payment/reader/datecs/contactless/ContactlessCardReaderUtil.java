/*
 * Wraps a Datecs pinpad for device-level tasks: hardware and battery status, serial number, screen
 * text and images, beeps, card presence and removal, key presses, and loading of CA public keys.
 * Hardware info is cached for 30 seconds and the serial number for the life of the object, so
 * repeated status queries do not reach the device each time. Pinpad failures are mostly converted
 * by ErrorUtil and rethrown unchecked. Message keys are resolved through one static message
 * provider shared by all instances, which must be set before any keyed showText call.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import com.datecs.pinpad.DeviceInfo;
import com.datecs.pinpad.HardwareInfo;
import com.datecs.pinpad.Pinpad;
import com.datecs.pinpad.PinpadException;
import com.datecs.tlv.BerTlv;
import com.datecs.tlv.Tag;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import pl.dortanex.mpos.mobile.payment.reader.EMVErrorStatus;
import pl.dortanex.mpos.mobile.payment.reader.EMVProcessingError;
import pl.dortanex.mpos.mobile.payment.reader.ErrorUtil;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTag;
import pl.dortanex.mpos.payment.model.CAKey;
import pl.dortanex.mpos.payment.model.Ridi;

public class ContactlessCardReaderUtil implements CardReaderUtil, CardReaderInfoUtil {

    /**
     * Maximum age, in seconds, of cached hardware info before refreshInfo queries the pinpad
     * again.
     */
    private static final int REFRESH_INTERVAL_SECONDS = 30;
    private static final Logger LOG = LoggerFactory.getLogger(ContactlessCardReaderUtil.class);
    /**
     * Static, so one provider serves every instance; set it through setMessageProvider before
     * keyed messages are shown.
     */
    private static CardReaderMessageProvider messageProvider;

    protected Pinpad pinpad;

    private DeviceStatusListener deviceStatusListener;

    private HardwareInfo info;
    /**
     * Seconds since the epoch of the last successful fetch; starting at 0 makes the first
     * refreshInfo call query the device.
     */
    private long lastInfoFetchTimestamp = 0;
    private String serialNumber;

    public ContactlessCardReaderUtil(Pinpad pinpad) {
        this.pinpad = pinpad;
    }

    /**
     * Fetches hardware info unless the cache is younger than REFRESH_INTERVAL_SECONDS. For
     * example, after a fetch at second 1000, a call at 1029 reuses the cached info and one at 1030
     * queries again. On failure the timestamp is left unchanged, so the next call retries, and the
     * error is rethrown, so the battery getters never read info from a failed first fetch.
     */
    private void refreshInfo() {
        long now = System.currentTimeMillis() / 1000;
        if (now - this.lastInfoFetchTimestamp < REFRESH_INTERVAL_SECONDS) {
            return; // cached information is still fresh
        }
        LOG.debug("Refreshing pinpad information");
        try {
            this.info = this.pinpad.sysGetHardwareInfo();
            this.lastInfoFetchTimestamp = now;
        } catch (Exception e) {
            LOG.error("Error fetching pinpad information", e);
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public int getBatteryCapacity() {
        this.refreshInfo();
        return this.info.getCapacity();
    }

    @Override
    public boolean isCharging() {
        this.refreshInfo();
        return this.info.isCharging();
    }

    @Override
    public boolean isLowBattery() {
        this.refreshInfo();
        return this.info.isLowBattery();
    }

    @Override
    public boolean isVeryLowBattery() {
        this.refreshInfo();
        return this.info.isVeryLowBattery();
    }

    @Override
    public String getSerialNumber() {
        // Only a non-null serial is cached, so a device that returns null is asked again on the
        // next call.
        if (this.serialNumber != null) {
            return this.serialNumber;
        }
        try {
            DeviceInfo di = this.pinpad.getIdentification();
            return this.serialNumber = di.getDeviceSerialNumber();
        } catch (Exception e) {
            LOG.error("Error fetching pinpad serial number");
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public String getModel() {
        return "MPED-400";
    }

    @Override
    public void initialize() {
        // Requires setDeviceStatusListener to have been called first; the listener is told the
        // device is initialized without any pinpad call.
        deviceStatusListener.onDeviceInitialized();
    }

    @Override
    public void deinitialize() {
        LOG.info("Deinitialize not implemented for Datecs");
    }

    @Override
    public void showDefaultScreen() {
        try {
            this.pinpad.uiInitScreen();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void clearScreen() {
        try {
            this.pinpad.sysStatusLine(false);
            this.pinpad.uiStopAnimation(-1);
            this.pinpad.uiFillScreen(0);
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void showText(String text) {
        try {
            // The screen is filled and a one-byte string of value 1 is drawn before the text; null
            // or empty text leaves only that, and other text is sent as ISO 8859-2 bytes.
            this.pinpad.uiFillScreen(0);
            this.pinpad.uiDrawString(new String( new byte[] { 1 } ));
            if (text != null && !text.isEmpty()) {
                this.pinpad.uiDrawString(text.getBytes("ISO8859-2"));
            }
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void showText(PinpadMessage key) {
        this.showText(messageProvider.getMessage(key));
    }

    @Override
    public void showText(PinpadMessage key, String text) {
        // The keyed message and text are joined directly, with no separator.
        this.showText(messageProvider.getMessage(key) + text);
    }

    @Override
    public void beep(int frequency, int duration, int volume) {
        LOG.debug("Beeping on pinpad");
        try {
            this.pinpad.sysBeep(frequency, duration, volume);
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public boolean isCardPresent() {
        try {
            // A normal return means a card is present; a PinpadException with error code 8 means
            // none, and any other failure is rethrown after adaptation.
            this.pinpad.scCheckCard(0);
            return true;
        } catch (PinpadException e) {
            if (e.getErrorCode() == 8) {
                return false;
            } else {
                throw ErrorUtil.adaptException(e);
            }
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void waitForRemoveCard() {
        try {
            // Does nothing if no card is present. Otherwise shows the remove-card message, waits
            // two seconds, then beeps once a second until the card is gone; this loop has no upper
            // bound.
            if (this.isCardPresent()) {
                this.showText(PinpadMessage.REMOVE_CARD);
                TimeUnit.SECONDS.sleep(2);
                while (this.isCardPresent()) {
                    this.beep(2000, 100, 100);
                    TimeUnit.SECONDS.sleep(1);
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the thread's interrupt flag for
            // callers.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void uploadCA(CAKey[] caKeys) throws CardReaderError {
        // A new uploader is created per call, bound to this pinpad.
        CAKeyUploader caKeyUploader = new Emv2PinpadKeyUploader(this.pinpad);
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

    public static void setMessageProvider(CardReaderMessageProvider messageProvider) {
        ContactlessCardReaderUtil.messageProvider = messageProvider;
    }

    protected String getMessageValue(PinpadMessage key) {
        return messageProvider.getMessage(key);
    }

    /**
     * Displays a message and asks user for a confirmation.
     *
     * @param message Message to render (positive confirmation message).
     * @param expiresInSeconds Seconds after which the decision times out; no timeout if not positive.
     * @param pinpadDCCListener Callback to pass the response to.
     */
    private void confirm(String message, int expiresInSeconds, PinpadDCCListener pinpadDCCListener) throws IOException {
        // Polls the keyboard until 'A' accepts or 'C' rejects, notifying the listener once and
        // returning; other keys, and the 0 that readKey returns when nothing is pressed, are
        // ignored.
        int key = 0;

        final int ACCEPT_KEY = 'A';
        final int REJECT_KEY = 'C';

        this.clearScreen();
        this.showText(message);

        final long startedTime = System.currentTimeMillis();

        while (true) {
            // Check timeout.
            if (expiresInSeconds > 0) {
                long elapsedTime = System.currentTimeMillis() - startedTime;
                // Whole seconds are compared: with expiresInSeconds 30, 29999 ms elapsed continues
                // and 30000 ms throws DCC_DECISION_TIMEOUT; the check runs before each key read.
                if (elapsedTime / 1000 >= expiresInSeconds) {
                    throw new EMVProcessingError(EMVErrorStatus.DCC_DECISION_TIMEOUT, "DCC decision timeout");
                }
            }
            // Wait for keyboard input.
            key = readKey();
            if (key == ACCEPT_KEY) {
                pinpadDCCListener.acceptDCCOffer();
                return;
            }
            if (key == REJECT_KEY) {
                pinpadDCCListener.rejectDCCOffer();
                return;
            }
            // Pauses 100 ms between polls; an interrupt is converted by ErrorUtil and ends the
            // confirmation.
            try {
                Thread.sleep(100); // Wait for next iteration.
            } catch (InterruptedException e) {
                throw ErrorUtil.adaptException(e);
            }
        }

    }

    /**
     * Enables the keyboard, then reads one key. A PinpadException with error code 8 is reported as
     * 0, meaning no key; other failures are rethrown after adaptation.
     */
    public int readKey() throws IOException {
        LOG.debug("Reading key...");
        this.pinpad.uiKeyboardControl(true);
        try {
            int key = this.pinpad.uiReadKey();
            LOG.debug("... read key={}", (char) key);
            return key;
        }
        catch (PinpadException e) {
            if (e.getErrorCode() == 8) {
                LOG.debug("... no key pressed");
                return 0;
            }
            throw ErrorUtil.adaptException(e);
        }
    }

    public void showTextScreen(FontSize font, int maxCharacterInLine, int maxLine) throws IOException {

        // Both limits must be positive and within the font's capacity, for SMALL up to 32
        // characters per line and 5 lines; otherwise IllegalArgumentException is thrown.
        Preconditions.checkArgument(maxCharacterInLine <= font.getMaxCharacterInLine() && maxCharacterInLine > 0);
        Preconditions.checkArgument(maxLine <= font.getMaxLines() && maxLine > 0);

        this.pinpad.uiOpenTextWindow(0, 0, maxCharacterInLine, maxLine, font.getPinpadEquivalentFont(), 1);
    }

    /**
     * Uses the font's full capacity, e.g. BIG gives 16 characters by 2 lines.
     */
    public void showTextScreen(FontSize font) throws IOException {
        this.showTextScreen(font, font.getMaxCharacterInLine(), font.getMaxLines());
    }

    public void drawImage(int startingX, int startingY, int imageWidth, int imageHeight, int[] imgData) throws IOException{
        this.pinpad.uiDisplayImage(startingX, startingY, imageWidth, imageHeight, imgData);
    }

    /**
     * Specify the font size
     */
    public enum FontSize {
        /**
         * Arguments are characters per line, lines per screen and the pinpad font number passed to
         * uiOpenTextWindow.
         */
        SMALL(32, 5, 2),
        MIDDLE(21, 4, 0),
        BIG(16, 2, 1);

        private final int maxCharacterInLine;
        private final int maxLines;
        private final int pinpadEquivalentFont;

        public int getMaxCharacterInLine() {
            return maxCharacterInLine;
        }
        public int getMaxLines() {
            return maxLines;
        }
        public int getPinpadEquivalentFont() {
            return pinpadEquivalentFont;
        }

        FontSize(int maxCharacterInLine, int maxLines, int pinpadEquivalentFont) {
            this.maxCharacterInLine = maxCharacterInLine;
            this.maxLines = maxLines;
            this.pinpadEquivalentFont = pinpadEquivalentFont;
        }
    }

    /**
     * Builds one TLV template per CA key and loads the same list into both the contact and
     * contactless key stores of the pinpad.
     */
    private static class Emv2PinpadKeyUploader implements CAKeyUploader {
        /**
         * Sent as the signing-algorithm element of every key.
         */
        private static final byte DEFAULT_HASH_TYPE = 0x01;
        private static final Logger LOG =  LoggerFactory.getLogger(Emv2PinpadKeyUploader.class);
        private Pinpad pinpad;

        public Emv2PinpadKeyUploader(Pinpad pinpad) {
            this.pinpad = pinpad;
        }

        @Override
        public void uploadCA(CAKey[] caArray) throws CardReaderError {
            List<BerTlv> e2Templates = new ArrayList<>(caArray.length);
            for (CAKey caKey : caArray) {
                // Holds the six elements of one key, keyed by tag; a second put with the same tag
                // would replace the earlier value.
                Map<Tag, byte[]> caElements = new HashMap<>(6);
                Ridi ridiHelper = caKey.getRidiHelper();
                //1. RID
                createTagAndAddToMap(DatecsTag.DAT_TAG_CAPK_RID, ridiHelper.getRidAsByteArray(), caElements);
                //2. Modulus
                createTagAndAddToMap(DatecsTag.DAT_TAG_CAPK_MODULUS, caKey.getModuleAsByte(), caElements);
                //3. Exponent
                createTagAndAddToMap(DatecsTag.DAT_TAG_CAPK_EXPONENT, caKey.getExponentAsByte(), caElements);
                //4. Checksum
                createTagAndAddToMap(DatecsTag.DAT_TAG_CAPK_HASH, caKey.getChecksumAsByte(), caElements);
                //5. Hash algorithm
                createTagAndAddToMap(DatecsTag.DAT_TAG_CAPK_SIGN_ALGORITHM, new byte[]{DEFAULT_HASH_TYPE}, caElements);
                //6. Index
                createTagAndAddToMap(DatecsTag.CL_TAG_9F22_CERTIFICATION_AUTHORITY_PUBLIC_KEY_INDEX_ALT, ridiHelper.getIndexAsByteArray(), caElements);
                // Each key's elements are encoded and wrapped under tag 0xE2, one template per key
                // in array order.
                e2Templates.add(BerTlv.create(new Tag(0xe2), BerTlv.mapToByteArray(caElements)));
            }
            try {
                // Contact keys are loaded first; if that throws, the contactless load is skipped.
                // An empty array still sends an empty list to both.
                pinpad.emv2LoadContactCAPK(BerTlv.listToByteArray(e2Templates));
                pinpad.emv2LoadContactlessCAPK(BerTlv.listToByteArray(e2Templates));
            } catch (IOException e) {
                LOG.error("Error during loading CA keys", e);
                // IOException is logged and rethrown as a RuntimeException, so callers do not
                // receive a CardReaderError here.
                throw new RuntimeException("Error during loading CA configuration", e);
            }
        }

        /**
         * Converts the tag code to a TLV Tag used as the map key.
         */
        private void createTagAndAddToMap(DatecsTag tag, byte[] value, Map<Tag, byte[]> caElements) {
            caElements.put(new Tag(tag.getTagCode()), value);
        }
    }

}
