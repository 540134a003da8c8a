package pl.dortanex.mpos.mobile.payment.interfaces;

/**
 * Texts the card reader shows on its display.
 */
public interface CardReaderMessageProvider {

    String getMessage(PinpadMessage message);

    /**
     * Character encoding of the reader display.
     */
    String getEncoding();
}
