package pl.dortanex.mpos.mobile.payment.api.receipt;

import pl.dortanex.mpos.tms.api.POSResponseCode;

/**
 * The POSReceipt Response exception.
 */
public class POSReceiptResponseException extends POSResponseException {

    /**
     * Instantiates a new POSReceiptResponse exception.
     *
     * @param errorCode
     *            the error code
     */
    public POSReceiptResponseException(final POSResponseCode errorCode) {
        // The message is left null; only the code describes the failure.
        super(errorCode);
    }

    /**
     * Instantiates a new POSReceiptResponse exception.
     *
     * @param message
     *            the message
     * @param errorCode
     *            the error code
     */
    public POSReceiptResponseException(final String message, final POSResponseCode errorCode) {
        // Thrown by EmailReceiptStrategyBase when the host answers a receipt request with a code
        // other than SUCCESS.
        super(message, errorCode);
    }

    /**
     * Instantiates a new POSReceiptResponse exception.
     *
     * @param message
     *            the message
     * @param cause
     *            the cause
     * @param errorCode
     *            the error code
     */
    public POSReceiptResponseException(final String message, final Throwable cause, final POSResponseCode errorCode) {
        super(message, cause, errorCode);
    }

    /**
     * Instantiates a new POSReceiptResponse exception.
     *
     * @param cause
     *            the cause
     * @param errorCode
     *            the error code
     */
    public POSReceiptResponseException(final Throwable cause, final POSResponseCode errorCode) {
        // The message becomes cause.toString() when the cause is non-null, as in RuntimeException.
        super(cause, errorCode);
    }

    /**
     * Instantiates a new POSReceiptResponse exception.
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
    public POSReceiptResponseException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace,
            final POSResponseCode errorCode) {
        // Allows turning off suppression and stack trace capture.
        super(message, cause, enableSuppression, writableStackTrace, errorCode);
    }

}
