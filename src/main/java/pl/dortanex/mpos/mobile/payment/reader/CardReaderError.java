/*
 * Unchecked base for card reader failures, so reader calls can throw it without declaring it.
 */
package pl.dortanex.mpos.mobile.payment.reader;

public class CardReaderError extends RuntimeException {

    public CardReaderError(Throwable cause) {
        super(cause);
    }

    public CardReaderError(String message) {
        super(message);
    }

    public CardReaderError(String message, Throwable cause) {
        super(message, cause);
    }
}
