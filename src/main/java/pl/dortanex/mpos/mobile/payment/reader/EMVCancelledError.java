package pl.dortanex.mpos.mobile.payment.reader;

/**
 * Only CANCELLED and PIN_ENTRY_CANCELLED are accepted; any other status makes the constructor
 * throw AssertionError.
 */
public class EMVCancelledError extends EMVProcessingError {

    /**
     * 
     * @param status is one of: EMVErrorStatus.CANCELLED, EMVErrorStatus.PIN_ENTRY_CANCELLED
     */
    public EMVCancelledError(EMVErrorStatus status, String message) {
        super(status, message);

        // just in case
        if (!(status == EMVErrorStatus.CANCELLED || status == EMVErrorStatus.PIN_ENTRY_CANCELLED)) {
            throw new AssertionError();
        }
    }

}
