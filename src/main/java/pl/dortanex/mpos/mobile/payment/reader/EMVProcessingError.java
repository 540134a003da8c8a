/*
 * Card reader error that carries an EMVErrorStatus next to the usual message and cause; each
 * constructor takes the status, and setStatus can replace it after the error is created.
 */
package pl.dortanex.mpos.mobile.payment.reader;

public class EMVProcessingError extends CardReaderError {

    private EMVErrorStatus status;

    public EMVProcessingError(EMVErrorStatus status, Throwable cause) {
        super(cause);
        this.status = status;
    }

    public EMVProcessingError(EMVErrorStatus status, String msg) {
        super(msg);
        this.status = status;
    }

    public EMVProcessingError(EMVErrorStatus status, String msg, Throwable cause) {
        super(msg, cause);
        this.status = status;
    }

    public EMVErrorStatus getStatus() {
        return status;
    }

    public void setStatus(EMVErrorStatus status) {
        this.status = status;
    }
}
