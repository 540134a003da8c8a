/*
 * Derives the cardholder verification method from the service code inside a masked track 2.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.Track2;

class MagstripeCVMStrategy implements Strategy<CardholderVerificationMethod> {

    private final byte[] maskedTrack2;

    public MagstripeCVMStrategy(byte[]maskedTrack2) {
        // Rejecting null here makes a missing track 2 fail at construction instead of in
        // getResult.
        if (maskedTrack2 == null) {
            throw new NullPointerException("maskedTrack2");
        }
        this.maskedTrack2 = maskedTrack2;
    }

    @Override
    public CardholderVerificationMethod getResult() {
        Track2 track2 = new Track2(maskedTrack2);
        return track2.getServiceCode().getCVM();
    }

}
