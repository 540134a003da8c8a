/*
 * Unchecked exception with no extra state; each of its five constructors forwards to the matching
 * RuntimeException constructor.
 */
package pl.dortanex.mpos.model;

public class UserNotLoggedInError extends RuntimeException{

    /**
     * Leaves both message and cause null.
     */
    public UserNotLoggedInError() {
    }

    public UserNotLoggedInError(String message) {
        super(message);
    }

    public UserNotLoggedInError(String message, Throwable cause) {
        super(message, cause);
    }

    public UserNotLoggedInError(Throwable cause) {
        super(cause);
    }

    public UserNotLoggedInError(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
