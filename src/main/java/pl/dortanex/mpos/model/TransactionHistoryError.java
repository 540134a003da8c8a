/*
 * Unchecked exception for transaction-history failures that carries a POSResponseCode alongside
 * message and cause, so callers can branch on the code without declaring it.
 */
package pl.dortanex.mpos.model;

import pl.dortanex.mpos.tms.api.POSResponseCode;

public class TransactionHistoryError extends RuntimeException{
    /**
     * Each constructor stores the code and nothing reassigns it, so it stays fixed after creation.
     */
    private POSResponseCode errorCode;

    public POSResponseCode getErrorCode() {
        return errorCode;
    }

    public TransactionHistoryError(POSResponseCode errorCode) {
        this.errorCode = errorCode;
    }

    public TransactionHistoryError(String message, POSResponseCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public TransactionHistoryError(String message, Throwable cause, POSResponseCode errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public TransactionHistoryError(Throwable cause, POSResponseCode errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Forwards both flags to RuntimeException; writableStackTrace false skips capturing the stack
     * trace.
     */
    public TransactionHistoryError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace, POSResponseCode errorCode) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.errorCode = errorCode;
    }
}
