/*
 * Maps a single CVM byte from the reader to a CardholderVerificationMethod, e.g. 3 gives
 * SIGNATURE_ONLY.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags;

import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;

class EmvCVMStrategy implements Strategy<CardholderVerificationMethod> {

    private final Byte cvm;

    public EmvCVMStrategy( Byte cvm) {
        this.cvm = cvm;
    }

    @Override
    public CardholderVerificationMethod getResult() {
        // Codes 0, 2 and 4 all map to NONE; any code not listed, such as 5, throws a
        // RuntimeException naming the value.
        switch (cvm) {
            case 0:
                return CardholderVerificationMethod.NONE;
            case 1:
                return CardholderVerificationMethod.PIN ;
            case 2:
                return CardholderVerificationMethod.NONE ;
            case 3:
                return CardholderVerificationMethod.SIGNATURE_ONLY;
            case 4:
                return CardholderVerificationMethod.NONE ;
            case 8:
                return CardholderVerificationMethod.OFFLINE_PLAINTEXT_TEXT;
            case 11:
                return CardholderVerificationMethod.OFFLINE_PLAINTEXT_PIN_AND_SIGNATURE;
        }
        throw new RuntimeException(String.format("CVM : %s not recognized", cvm));
    }

}
