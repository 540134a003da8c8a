package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.parameterization.EmvParameterization;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * The contactless card reader's calls. Unlike the blocking reader.CardReader, most steps only start
 * here and report to the listener; its return types therefore differ, so neither interface can
 * extend the other.
 */
interface CardReader {

    void setParams(EmvParameterization params);

    void emvInit(long amount, POSCurrency currency, boolean forceOnline, boolean dccPossible);

    void emvInsertCard() throws CardReaderError;

    void startManualEntry();

    void prepareManualCardData();

    void emvDccQuestion(DCCInfo dccInfo);

    void emvChangeAmount(long amount, POSCurrency currency);

    void emvDragMagstripe();

    void emvValidateCard();

    void emvRemoveCard();

    void emvGetNextCVM();

    void emvLeaveProcessCVM();

    void emvStartEnterPIN();

    void emvEndEnterPIN();

    void emvCancel();

    void emvMakeTransactionDecision();

    EMVAuthorizationData emvGetAuthorizationData();

    void emvApproveTransaction(OnlineAuthorizationResult result);

    void emvDeclineTransaction(OnlineAuthorizationResult result);

    void emvDeinitialize();
}
