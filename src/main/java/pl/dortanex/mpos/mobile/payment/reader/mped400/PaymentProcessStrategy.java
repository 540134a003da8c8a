/*
 * Base for payment strategies driven through one MPED400CardReader. The constructor takes the
 * reader's pinpad and EMV authorization data and builds a PinpadUtil on that pinpad; subclasses
 * then write tags, the PIN block and other results into that authorization data. Amount and
 * currency are set at construction, can be replaced by emvChangeAmount, and the current values
 * feed later PIN steps. Callbacks that do not apply to this flow throw IllegalStateException,
 * while emvLeaveProcessCVM and emvEndEnterPIN only log and setParams does nothing.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import com.datecs.pinpad.Pinpad;

import java.io.IOException;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.reader.CardReader;
import pl.dortanex.mpos.mobile.payment.reader.EMVErrorStatus;
import pl.dortanex.mpos.mobile.payment.reader.EMVProcessingError;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

public abstract class PaymentProcessStrategy implements CardReader {
    private static final Logger LOG = LoggerFactory.getLogger(PaymentProcessStrategy.class);

    protected Pinpad pinpad;
    protected PinpadUtil pinpadUtil;

    private MPED400CardReader cardReader;
    private long amount;
    private POSCurrency currency;
    private EMVAuthorizationData authorizationData;

    protected MPED400CardReader getCardReader() {
        return cardReader;
    }

    protected EMVAuthorizationData getEMVAuthorizationData() {
        return authorizationData;
    }

    protected long getAmount() {
        return amount;
    }

    protected POSCurrency getCurrency() {
        return currency;
    }

    protected PinpadUtil getPinpadUtil() {
        return pinpadUtil;
    }

    protected Pinpad getPinpad() {
        return pinpad;
    }

    /**
     * The pinpad is read from the reader first because PinpadUtil is built on it. The
     * authorization data object is fetched once here, and every later tag or PIN write goes to it.
     */
    public PaymentProcessStrategy(MPED400CardReader cardReader, long amount, POSCurrency currency) {
        this.pinpad = cardReader.getPinpad();
        this.pinpadUtil = new PinpadUtil(pinpad);
        this.cardReader = cardReader;
        setAmount(amount, currency);
        this.authorizationData = cardReader.getEMVAuthorizationData();
    }

    protected void setAmount(long amount, POSCurrency currency) {
        this.amount = amount;
        this.currency = currency;
    }

    @Override
    public void emvManualEntry() {
        throw new IllegalStateException("This method should never be called, manual entry is not supported");
    }

    @Override
    public void emvRequestManualCardData() {
        throw new IllegalStateException("This method should never be called, request manual card data is not supported");
    }

    @Override
    public void emvDccQuestion(DCCInfo dccInfo) {
        throw new IllegalStateException("This method should never be called");
    }

    /**
     * Replaces the stored amount and currency that later PIN entry steps read.
     */
    @Override
    public void emvChangeAmount(long amount, POSCurrency currency) {
        setAmount(amount, currency);
    }

    @Override
    public void emvInit(long amount, POSCurrency currency) {
        throw new IllegalStateException("This method should never be called");
    }

    @Override
    public void emvLeaveProcessCVM() {
        LOG.info("emvLeaveProcessCVM()");
    }

    @Override
    public void emvInsertCard() {
        throw new IllegalStateException("This method should never be called");
    }

    @Override
    public void emvDragMagstripe() {
        throw new IllegalStateException("This method should never be called");
    }

    @Override
    public void emvRemoveCard() {
        throw new IllegalStateException("This method should never be called");
    }

    @Override
    public void emvEndEnterPIN() {
        LOG.info("emvEndEnterPIN()");
    }

    /**
     * Allows three PIN entries. Each rejected entry beeps twice and asks again, and after the
     * third failure an EMVProcessingError with PIN_INVALID is thrown before any key is generated.
     * After a successful entry the DUKPT key is generated first, and its KSN is saved in the
     * authorization data together with the online PIN block that follows. IOException from the
     * pinpad calls propagates to the caller.
     */
    protected void processOnlinePin() throws IOException {
        LOG.debug("EMV_ONLINE_PIN");
        pinpadUtil.beepOnce();

        boolean pinOk = false;

        for (int i = 0; i < 3; i++) {
            if (pinpadUtil.requestPIN(getAmount())) {
                pinOk = true;
                break;
            }
            // signal that there is an error in pin - allow to enter again
            pinpadUtil.beepTwice();
        }
        if (!pinOk)
            throw new EMVProcessingError(EMVErrorStatus.PIN_INVALID, "Invalid PIN length");


        LOG.debug("pinpad.dukptGenerateKeyOnline(0)");
        byte[] ksn = pinpad.dukptGenerateKeyOnline(MPED400CardReader.DUKPT_KEY_PINBLOCK);
        LOG.debug("KSN: {}", String.valueOf(Hex.encodeHex(ksn)));
        LOG.debug("pinpad.uiVerifyPINOnline(Pinpad.DUKPT, Pinpad.ISO0, \"0000000000000000\".getBytes(), 0, null)");
        byte[] pinBlock = pinpad.uiVerifyPINOnline(2, 4, "0000000000000000".getBytes(), 0, null);

        authorizationData.setPinBlock(pinBlock);
        authorizationData.setPinBlockKSN(ksn);
    }

    /**
     * Reads a tag from the pinpad as bytes and stores it under the same ID in the authorization
     * data's tags.
     */
    void getAndSaveTag(int tagID) {
        byte[] value = pinpadUtil.getEMVTagAsBinary(tagID);
        saveTag(tagID, value);

    }

    void saveTag(int tagID, byte[] value) {
        getEMVAuthorizationData().getTags().set(tagID, value);
    }

    @Override
    public void setParams(PaymentParameters paymentParameters) {

    }

    @Override
    public void emvDeinitialize() {
        throw new IllegalStateException("This method should never be called");
    }
}
