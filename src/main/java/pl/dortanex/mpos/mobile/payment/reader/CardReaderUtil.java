/*
 * Declares reader work done outside a payment: start and stop, the screen, the beeper, card
 * presence, loading CA keys, and wiring in the key-injection host and the device status listener.
 */
package pl.dortanex.mpos.mobile.payment.reader;

import pl.dortanex.mpos.mobile.payment.interfaces.DeviceStatusListener;
import pl.dortanex.mpos.mobile.payment.interfaces.PinpadMessage;
import pl.dortanex.mpos.mobile.payment.interfaces.RKIHostCommunication;
import pl.dortanex.mpos.payment.model.CAKey;

/**
 * Reader operations outside a transaction: start-up, screen, beep, card presence, CA keys.
 */
public interface CardReaderUtil {

    void initialize();

    void deinitialize();

    void showDefaultScreen();

    void clearScreen();

    void showText(String text);

    void showText(PinpadMessage key);

    void showText(PinpadMessage key, String text);

    void beep(int frequency, int duration, int volume);

    boolean isCardPresent();

    void waitForRemoveCard();

    /**
     * The only method here that names CardReaderError in a throws clause.
     */
    void uploadCA(CAKey[] caKeys) throws CardReaderError;

    void setRKIHostCommunication(RKIHostCommunication rkiHostCommunication);

    void setDeviceStatusListener(DeviceStatusListener deviceStatusListener);
}
