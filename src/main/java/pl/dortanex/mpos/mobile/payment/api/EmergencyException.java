/*
 * Unchecked exception with the standard RuntimeException constructors, each passing its arguments
 * straight to the superclass. It adds no fields, so message and cause are its only data.
 */
package pl.dortanex.mpos.mobile.payment.api;

public class EmergencyException extends RuntimeException {
    public EmergencyException() {
        super();
    }

    public EmergencyException(String message) {
        super(message);
    }

    public EmergencyException(String message, Throwable cause) {
        super(message, cause);
    }

    public EmergencyException(Throwable cause) {
        super(cause);
    }

    /**
     * Public here, so any caller can turn off suppression or stack-trace capture.
     */
    public EmergencyException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
