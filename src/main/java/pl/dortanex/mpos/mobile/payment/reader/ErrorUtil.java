package pl.dortanex.mpos.mobile.payment.reader;

import java.io.IOException;

public final class ErrorUtil {

    private ErrorUtil() {
    }

    /**
     * An existing CardReaderError is returned unchanged; IOException becomes
     * CARD_READER_COMMUNICATION; anything else is wrapped. A given message becomes the message of
     * the new error.
     */
    public static CardReaderError adaptException(Exception e, String defaultMsg) {
        if (e instanceof CardReaderError) {
            return (CardReaderError) e;
        } else if (e instanceof IOException) {
            return defaultMsg == null ? new EMVProcessingError(EMVErrorStatus.CARD_READER_COMMUNICATION, e)
                    : new EMVProcessingError(EMVErrorStatus.CARD_READER_COMMUNICATION, defaultMsg, e);
        } else if (e instanceof InterruptedException) {
            // Restores the interrupt flag so callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
            return new CardReaderError("Interrupted operation", e);
        } else {
            return defaultMsg == null ? new CardReaderError(e) : new CardReaderError(defaultMsg, e);
        }
    }

    public static CardReaderError adaptException(Exception e) {
        return adaptException(e, null);
    }
}
