/*
 * Unchecked exception carrying only a message and a cause; every constructor delegates to
 * RuntimeException, so callers need not declare it.
 */
package pl.dortanex.mpos.mobile.payment.api;

public class InvalidReceiptDataException extends RuntimeException {
    /**
     * The implicit super() leaves both message and cause null.
     */
    public InvalidReceiptDataException() {
    }

    public InvalidReceiptDataException(String message) {
        super(message);
    }

    public InvalidReceiptDataException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidReceiptDataException(Throwable cause) {
        super(cause);
    }

    /**
     * Protected, so the suppression and writable-stack-trace options are open only to subclasses
     * and to this package.
     */
    protected InvalidReceiptDataException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
