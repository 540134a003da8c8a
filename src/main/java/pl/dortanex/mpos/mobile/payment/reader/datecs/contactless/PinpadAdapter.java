/*
 * Declares the reader commands that the contactless card reader relies on, each of which can fail
 * with IOException. The commands cover loading EMV parameters and starting a transaction in one of
 * four ways. They also cover cancelling, producing PIN blocks, keys, encrypted track 2 and MACs,
 * and approving or declining with the host result and entry mode. Prompting for a PIN, showing the
 * DCC offer and picking an EMV application complete the set.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import java.io.IOException;

import pl.dortanex.mpos.mobile.payment.api.ParametrizationError;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.parameterization.EmvParameterization;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * The reader as the contactless card reader uses it.
 */
interface PinpadAdapter {

    String getSerialNumber() throws IOException;

    /**
     * Besides IOException it declares ParametrizationError, a failure kind separate from the link
     * errors of the other methods.
     */
    void loadParameterization(EmvParameterization params, boolean forceOnline) throws IOException, ParametrizationError;

    void startManualTransaction(long amount, POSCurrency currency) throws IOException;

    void startCardPresentTransaction(long amount, POSCurrency currency, boolean dccPossible) throws IOException;

    void startCardPresentTransactionWithoutContactlessInterface(long amount, POSCurrency currency, boolean dccPossible) throws IOException;

    void startICCTransactionWithoutDCCRequest(long amount, POSCurrency currency) throws IOException;

    void cancelTransaction() throws IOException;

    byte[] generatePinblockKSN() throws IOException;

    byte[] generatePinblock() throws IOException;

    byte[] generateP2PKey() throws IOException;

    byte[] getEncryptedTrack2() throws IOException;

    byte[] calculateOnlineMac(byte[] macData) throws IOException;

    void approveTransaction(OnlineAuthorizationResult result, CardEntryMode cardEntryMode) throws IOException;

    void declineTransaction(OnlineAuthorizationResult result, CardEntryMode cardEntryMode) throws IOException;

    void deinitialize() throws IOException;

    void promptPIN(long amount, POSCurrency currency) throws IOException;

    void presentDCCInfoQuestion(DCCInfo dccInfo) throws IOException;

    /**
     * The one method here that declares CardReaderError instead of IOException.
     */
    boolean isCardPresentInSmartCardReader() throws CardReaderError;

    /**
     * Takes the position of the chosen application, not its identifier.
     */
    void selectEMVApplication(int index) throws IOException;
}
