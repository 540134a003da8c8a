/*
 * Receives the reader's transaction events: start, online data and final result as TLV tags,
 * screen messages, a broken connection, a list of EMV applications to choose from, and each way
 * PIN entry can end.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTlvTags;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.EMVApplications;

/**
 * Events of the reader during a transaction.
 */
interface PinpadListener {

    void initialized();

    void updateOnlineData(DatecsTlvTags tags);

    void updateTransactionResult(DatecsTlvTags tags);

    void uiUpdateReceived(PinpadMessage message);

    void connectionBroken();

    void selectEMVApplication(EMVApplications emvApplications);

    void pinEnteredByUser();

    void pinEntryCancelledByUser();

    void pinEntryTimeoutOccured();

    void pinEntryInternalErrorOccured(int errorStatus);
}
