/*
 * Receives what an asynchronous reader reports: card insertion, swipe and removal with their entry
 * mode, manual entry data, PIN outcomes, the next verification method, the transaction decision,
 * authorization data, the final approval or decline, DCC answers, amount changes and cancellation.
 */
package pl.dortanex.mpos.mobile.payment.reader;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.TransactionDecision;

/**
 * Results and events of a card reader.
 */
public interface CardReaderListener {

    void cardInserted(CardEntryMode cardEntryMode);

    void magstripeDragged(CardEntryMode cardEntryMode);

    void cardRemoved(CardEntryMode cardEntryMode);

    void manualEntryFinished();

    void manualCardDataReceived(CardEarlyData cardEarlyData);

    void pinEntered();

    void pinIncorrectEntered();

    /**
     * Errors of any step arrive here as a CardReaderError value instead of being thrown to the
     * code that started the step.
     */
    void emvError(CardReaderError error);

    void emvNextCVMReceived(CardholderVerificationMethod cvm);

    void emvTransactionDecisionMade(TransactionDecision decision);

    void emvAuthorizationDataReceived(EMVAuthorizationData authorizationData);

    void emvTransactionApproved();

    void emvTransactionDeclined();

    void emvInitialized();

    void emvCardValidationFinished(ValidationResult result);

    void cancelled();

    void dccAccepted();

    void dccRejected();

    void emvAmountChanged();

    void consumerDevicePresented();
}
