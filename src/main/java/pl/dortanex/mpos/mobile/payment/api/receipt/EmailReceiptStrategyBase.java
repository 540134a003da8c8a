package pl.dortanex.mpos.mobile.payment.api.receipt;

import java.util.regex.Pattern;

import pl.dortanex.mpos.mobile.payment.interfaces.FullHostCommunication;
import pl.dortanex.mpos.tms.api.POSReceiptRequest;
import pl.dortanex.mpos.tms.api.POSReceiptResponse;
import pl.dortanex.mpos.tms.api.POSResponseCode;

import rx.Observable;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

/**
 * Base class for sending an email receipt for a transaction.
 * The expected, successful response from the host is the return code {@link POSResponseCode#SUCCESS}.
 *
 * @param <TransactionResultData>
 *            the data about the transaction to be receipted
 */
public abstract class EmailReceiptStrategyBase<TransactionResultData> extends ReceiptStrategyBase<TransactionResultData> {
    
    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    
    private FullHostCommunication fullHostCommunication;

    public EmailReceiptStrategyBase(final FullHostCommunication fullHostCommunication) {
        this.fullHostCommunication = fullHostCommunication;
    }
    
    /**
     * Called only after ReceiptStrategyBase has validated the data and recipient.
     */
    @Override
    protected Observable<Void> doSendReceipt(final TransactionResultData transactionData, final String recipient) {
        final POSReceiptRequest request = new POSReceiptRequest();
        request.setEmail(recipient);
        request.setDeviceTransactionId(getLocalTransactionId(transactionData));
        request.setHostTransactionId(getHostTransactionId(transactionData));
        
        return fullHostCommunication.sendReceiptRequestRx(request)
                .map(new Func1<POSReceiptResponse, Void>() {
                    @Override
                    public Void call(POSReceiptResponse posReceiptResponse) {
                        // Any code other than SUCCESS turns into a POSReceiptResponseException on
                        // the error channel, carrying the host's message and code.
                        if (posReceiptResponse.getResponseCode() != POSResponseCode.SUCCESS) {
                            throw Exceptions.propagate(new POSReceiptResponseException(posReceiptResponse.getErrorMessage(), posReceiptResponse.getResponseCode()));
                        }
                        return null;
                    }
                })
        ;
    }

    @Override
    public boolean canSendReceipt(final TransactionResultData transactionData) {
        return getHostTransactionId(transactionData) != null;
    }

    @Override
    public boolean validateRecipient(final String recipient) {
        return isValidEmailAddress(recipient);
    }

    /**
     * Returns the device transaction id used for uniquely identifying this transaction on the device.
     * @return the device transaction id
     */
    protected abstract String getLocalTransactionId(TransactionResultData transactionData);

    /**
     * Returns the host transaction id, i.e. the identifier from the hosts' perspective.
     * @return the host transaction id, or {@code null} if the host has not assigned one
     */
    protected abstract String getHostTransactionId(TransactionResultData transactionData);

    private static boolean isValidEmailAddress(final String emailAddress) {
        return (emailAddress != null) && !emailAddress.isEmpty() && EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

}
