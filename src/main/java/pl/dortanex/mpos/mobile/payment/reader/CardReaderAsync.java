/*
 * Declares the same payment steps as the blocking reader, with forceOnline and dccPossible flags
 * added at start. Here each call only starts its step: results and errors reach the
 * CardReaderListener held through setListener. A listener therefore has to be in place before a
 * step is started, or its outcome is not seen.
 */
package pl.dortanex.mpos.mobile.payment.reader;

import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * Card reader driven by the payment: each call starts a step, and its result or error reaches the
 * listener.
 */
public interface CardReaderAsync {

    void emvInit(long amount, POSCurrency currency, boolean forceOnline, boolean dccPossible);

    void emvInsertCard();

    void emvDragMagstripe();

    void emvValidateCard();

    void emvRemoveCard();

    void emvGetNextCVM();

    void emvLeaveProcessCVM();

    void emvStartEnterPIN();

    void emvEndEnterPIN();

    void emvCancel();

    void emvMakeTransactionDecision();

    void emvGetAuthorizationData();

    void emvApproveTransaction(OnlineAuthorizationResult result);

    void emvDeclineTransaction(OnlineAuthorizationResult result);

    void emvDeinitialize();

    void emvManualEntry();

    void emvRequestManualCardData();

    void emvDccQuestion(DCCInfo dccInfo);

    void emvChangeAmount(long amount, POSCurrency currency);

    void setParams(PaymentParameters params);

    CardReaderListener getListener();

    void setListener(CardReaderListener listener);
}
