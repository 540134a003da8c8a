/*
 * Checked exception for parametrization failures that may carry a POSResponseCode. Only the code
 * constructor sets the code, so getPosResponseCode returns null when the error is built from a
 * message or cause.
 */
package pl.dortanex.mpos.mobile.payment.api;

import pl.dortanex.mpos.tms.api.POSResponseCode;

public class ParametrizationError extends Exception {
    private POSResponseCode posResponseCode;

    public POSResponseCode getPosResponseCode() {
        return posResponseCode;
    }

    public ParametrizationError(POSResponseCode posResponseCode) {
        // The implicit super() leaves message and cause null, so the response code is the only
        // information this instance carries.
        this.posResponseCode = posResponseCode;
    }

    public ParametrizationError(String message) {
        super(message);
    }

    public ParametrizationError(String message, Throwable cause) {
        super(message, cause);
    }

    public ParametrizationError(Throwable cause) {
        super(cause);
    }
}
