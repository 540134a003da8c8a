/*
 * Unchecked exception for a receipt recipient, with a message only.
 */
package pl.dortanex.mpos.mobile.payment.api;

/**
 * Unchecked, like InvalidReceiptDataException.
 */
public class InvalidRecipientException extends RuntimeException {

    public InvalidRecipientException(String message) {
        super(message);
    }
}
