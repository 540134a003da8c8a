/*
 * Bridges the asynchronous card reader interface to a contactless reader: each EMV step is
 * forwarded to the reader on the calling thread, and its outcome is reported through the shared
 * listener. Exceptions from the reader are not rethrown; they are converted by ErrorUtil and
 * delivered as emvError, except during deinitialization, where they are only logged. Because
 * results and errors go through getListener(), setListener must be called before any EMV step.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.reader.CardReaderAsync;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderListener;
import pl.dortanex.mpos.mobile.payment.reader.ErrorUtil;
import pl.dortanex.mpos.mobile.payment.reader.HaveListener;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.parameterization.EmvParameterization;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

/**
 * Forwards card reader calls to the contactless reader and reports errors to the listener.
 */
public class ContactlessCardReaderAdapter extends HaveListener<CardReaderListener> implements CardReaderAsync {
    private final static Logger log = LoggerFactory.getLogger(ContactlessCardReaderAdapter.class);
    private ContactlessCardReader reader;

    public ContactlessCardReaderAdapter(ContactlessCardReader reader) {
        this.reader = reader;
    }

    protected void handleError(CardReaderError error) {
        log.debug("showTransactionError!");
    }

    /**
     * The same listener is handed to the reader, so callbacks raised by the reader itself and
     * those raised here reach one object.
     */
    @Override
    public void setListener(CardReaderListener listener) {
        super.setListener(listener);
        this.reader.setListener(listener);
    }

    @Override
    public void emvInit(long amount, POSCurrency currency, boolean forceOnline, boolean dccPossible) {
        try {
            log.debug("emvInit()");
            reader.emvInit(amount, currency, forceOnline, dccPossible);
            // emvInitialized is signalled only after the reader call returns normally; a failure
            // reports emvError instead.
            getListener().emvInitialized();
        }
        catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvInsertCard() {
        try {
            log.debug("emvInsertCard()");
            reader.emvInsertCard();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvDragMagstripe() {
        try {
            log.debug("emvDragMagstripe()");
            reader.emvDragMagstripe();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvGetNextCVM() {
        try {
            reader.emvGetNextCVM();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    /**
     * Leaving the CVM step makes no reader call; it is only logged.
     */
    @Override
    public void emvLeaveProcessCVM() {
        log.debug("emvLeaveProcessCVM()");
    }

    @Override
    public void emvValidateCard() {
        try {
            reader.emvValidateCard();
        }
        catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvStartEnterPIN(){
        try {
            reader.emvStartEnterPIN();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvEndEnterPIN() {
        try {
            reader.emvEndEnterPIN();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvCancel() {
        try {
            reader.emvCancel();
            // cancelled is reported only after the reader has cancelled; if the reader throws, the
            // listener gets emvError and no cancelled.
            getListener().cancelled();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvMakeTransactionDecision() {
        try {
            reader.emvMakeTransactionDecision();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvGetAuthorizationData() {
        try {
            // Here the reader returns its result directly, and this method pushes it to the
            // listener.
            final EMVAuthorizationData authData = reader.emvGetAuthorizationData();
            getListener().emvAuthorizationDataReceived(authData);
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvApproveTransaction(OnlineAuthorizationResult result){
        try {
            reader.emvApproveTransaction(result);
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvDeclineTransaction(OnlineAuthorizationResult result) {
        try {
            reader.emvDeclineTransaction(result);
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvRemoveCard() {
        try {
            reader.emvRemoveCard();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvDeinitialize() {
        try {
            reader.emvDeinitialize();
        } catch (Exception e) {
            // Errors here are logged rather than sent to the listener, so teardown does not
            // trigger an emvError callback.
            log.error("Deinitialization error", e);
        }
    }

    @Override
    public void emvManualEntry() {
        try {
            // Manual entry maps to startManualEntry, while emvRequestManualCardData below maps to
            // prepareManualCardData.
            reader.startManualEntry();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvRequestManualCardData() {
        try {
            reader.prepareManualCardData();
        } catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvDccQuestion(final DCCInfo dccInfo) {
        try {
            reader.emvDccQuestion(dccInfo);
        }
        catch (Exception e) {
            propagateError(e);
        }
    }

    @Override
    public void emvChangeAmount(long amount, POSCurrency currency) {
        try {
            reader.emvChangeAmount(amount, currency);
        }
        catch (Exception e) {
            propagateError(e);
        }
    }

    /**
     * Exposes the wrapped reader to subclasses under the CardReader type.
     */
    protected CardReader getReader() {
        return reader;
    }

    /**
     * Shared error path for the EMV steps: the exception is converted to a CardReaderError by
     * ErrorUtil and passed to emvError.
     */
    private void propagateError(Exception error) {
        final CardReaderError adapted = ErrorUtil.adaptException(error);
        getListener().emvError(adapted);
    }

    @Override
    public void setParams(PaymentParameters params) {
        // Payment parameters are converted by EmvParameterization.of before reaching the reader;
        // this call has no try block, so any failure propagates to the caller instead of the
        // listener.
        this.reader.setParams(EmvParameterization.of(params));
    }
}
