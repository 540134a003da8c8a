package pl.dortanex.mpos.mobile.payment.api;

/**
 * A connection in progress.
 */
public interface ConnectionAttempt {

    void cancel() throws Exception;

    boolean canCancel();
}
