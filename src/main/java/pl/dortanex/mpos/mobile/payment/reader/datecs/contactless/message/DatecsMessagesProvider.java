package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.message;

import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * The texts the reader shows, in the reader's own format.
 */
public interface DatecsMessagesProvider {

    /**
     * The message table loaded into the reader.
     */
    byte[] getMessages();

    /**
     * The PIN prompt with the amount, as the reader draws it.
     */
    byte[] getEnterPinMessage(long amount, POSCurrency currency);
}
