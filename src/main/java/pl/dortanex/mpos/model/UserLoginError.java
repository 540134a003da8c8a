/*
 * Unchecked exception for login failures, pairing message and cause with a POSResponseCode read
 * through getErrorCode.
 */
package pl.dortanex.mpos.model;

import pl.dortanex.mpos.tms.api.POSResponseCode;

public class UserLoginError extends RuntimeException{

    /**
     * Every constructor takes the code as its last argument; with no setter it cannot change after
     * construction.
     */
    private POSResponseCode errorCode;

    public POSResponseCode getErrorCode() {
        return errorCode;
    }

    public UserLoginError(POSResponseCode errorCode) {
        this.errorCode = errorCode;
    }

    public UserLoginError(String message, POSResponseCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public UserLoginError(String message, Throwable cause, POSResponseCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public UserLoginError(Throwable cause, POSResponseCode errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Passes suppression and stack-trace flags straight through to RuntimeException.
     */
    public UserLoginError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, POSResponseCode errorCode) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }
}
