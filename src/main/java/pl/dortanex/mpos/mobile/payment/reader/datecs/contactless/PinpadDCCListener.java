package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTlvTags;

/**
 * The reader's DCC request and the cardholder's answer to the DCC offer.
 */
interface PinpadDCCListener {

    void dccRequestReceived(DatecsTlvTags tags);

    void acceptDCCOffer();

    void rejectDCCOffer();
}
