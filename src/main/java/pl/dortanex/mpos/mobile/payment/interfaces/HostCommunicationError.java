/*
 * Checked exception for failed host communication, which wraps the underlying exception as its
 * cause and can add a message.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

public class HostCommunicationError extends Exception {

    public HostCommunicationError(String message, Exception e) {
        super(message, e);
    }

    public HostCommunicationError(Exception e) {
        super(e);
    }
}
