/*
 * Declares the blocking steps of one card payment on a reader: parameters, start with an amount
 * and currency, card entry by chip, magstripe or manual data, validation, cardholder verification,
 * the transaction decision, the host result, card removal and shutdown, plus the DCC question and
 * an amount change. Each method returns only when its step is done, so the caller drives the order
 * itself and gets results as return values, not through a listener.
 */
package pl.dortanex.mpos.mobile.payment.reader;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * Blocking card reader: each call returns when the reader has done the step. Failures are thrown as
 * the unchecked CardReaderError.
 */
public interface CardReader {

    void setParams(PaymentParameters params);

    void emvInit(long amount, POSCurrency currency);

    void emvInsertCard();

    void emvDragMagstripe();

    ValidationResult emvValidateCard();

    CardholderVerificationMethod emvGetNextCVM();

    void emvLeaveProcessCVM();

    void emvStartEnterPIN();

    void emvEndEnterPIN();

    void emvCancel();

    TransactionDecision emvMakeTransactionDecision();

    EMVAuthorizationData emvGetAuthorizationData();

    boolean emvApproveTransaction(OnlineAuthorizationResult result);

    void emvDeclineTransaction(OnlineAuthorizationResult result);

    void emvRemoveCard();

    void emvDeinitialize();

    void emvManualEntry();

    void emvRequestManualCardData();

    void emvDccQuestion(DCCInfo dccInfo);

    void emvChangeAmount(long amount, POSCurrency currency);
}
