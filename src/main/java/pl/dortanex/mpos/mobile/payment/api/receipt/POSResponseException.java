package pl.dortanex.mpos.mobile.payment.api.receipt;

import pl.dortanex.mpos.tms.api.POSResponseCode;

/**
 * To be thrown when any POSError is received from POS.
 */
public class POSResponseException extends RuntimeException {

    /** error code. */
    private POSResponseCode errorCode;

    /**
     * Gets the error code.
     *
     * @return the error code
     */
    public POSResponseCode getErrorCode() {
        return errorCode;
    }

    /**
     * Instantiates a new POSResponse exception.
     *
     * @param errorCode
     *            the error code
     */
    public POSResponseException(final POSResponseCode errorCode) {
        // The implicit super() leaves both message and cause null.
        this.errorCode = errorCode;
    }

    /**
     * Instantiates a new POSResponse exception.
     *
     * @param message
     *            the message
     * @param errorCode
     *            the error code
     */
    public POSResponseException(final String message, final POSResponseCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /**
     * Instantiates a new POSResponse exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     * @param errorCode
     *            the error code
     */
    public POSResponseException(final String message, final Throwable cause, final POSResponseCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * Instantiates a new POSResponse exception.
     *
     * @param cause
     *            the cause
     * @param errorCode
     *            the error code
     */
    public POSResponseException(final Throwable cause, final POSResponseCode errorCode) {
        // With a non-null cause the message is taken from cause.toString().
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Instantiates a new POSResponse exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     * @param enableSuppression
     *            the enable suppression
     * @param writableStackTrace
     *            the writable stack trace
     * @param errorCode
     *            the error code
     */
    public POSResponseException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace,
            final POSResponseCode errorCode) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }

}
