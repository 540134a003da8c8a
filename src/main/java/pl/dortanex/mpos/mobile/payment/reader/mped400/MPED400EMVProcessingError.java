/*
 * Wraps a raw pinpad EMV status code in an EMV processing error with unspecified status. The
 * message carries the status's text form from PinpadUtil, and the number itself stays available
 * through getStatusCode.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import pl.dortanex.mpos.mobile.payment.reader.EMVErrorStatus;
import pl.dortanex.mpos.mobile.payment.reader.EMVProcessingError;

public class MPED400EMVProcessingError extends EMVProcessingError {
    private int statusCode;

    public MPED400EMVProcessingError(int statusCode) {
        super(EMVErrorStatus.UNSPECIFIED, "EMV processing error, statusCode=" + PinpadUtil.emvStatusToString(statusCode));
        this.statusCode = statusCode;
    }

    public MPED400EMVProcessingError(String message, int statusCode) {
        super(EMVErrorStatus.UNSPECIFIED, message + ", statusCode=" + PinpadUtil.emvStatusToString(statusCode));
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
