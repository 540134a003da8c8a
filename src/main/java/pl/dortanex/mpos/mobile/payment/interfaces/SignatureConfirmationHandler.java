/*
 * Callbacks for the end of signature input and for accepting or declining the signature.
 */
package pl.dortanex.mpos.mobile.payment.interfaces;

public interface SignatureConfirmationHandler {

    void signatureInputDone();

    void confirmSignature();

    void declineSignature();
}
