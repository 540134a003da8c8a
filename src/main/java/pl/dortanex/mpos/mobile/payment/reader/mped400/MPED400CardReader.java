/*
 * Runs one card payment on a pinpad. emvInit resets the transaction and loads the terminal's EMV
 * tags, emvInsertCard or emvDragMagstripe arms pinpad events, and the callbacks
 * onSmartCardInserted, onSmartCardRemoved and onMagstripeRead classify the card as chip,
 * magstripe, fallback or invalid. For a usable card they pick a PaymentProcessStrategy, and most
 * later emv* calls delegate to it. Volatile waiting flags link each arming call to its callback: a
 * callback acts only while its wait is armed, then clears it. The authorization data is MAC-signed
 * with a DUKPT key, and the host response's MAC is recomputed and compared before the strategy
 * approves or declines. Failures in caller-facing methods are rethrown through
 * ErrorUtil.adaptException, while callback failures are reported to the listener.
 */
package pl.dortanex.mpos.mobile.payment.reader.mped400;

import com.datecs.pinpad.DeviceInfo;
import com.datecs.pinpad.Pinpad;
import com.datecs.pinpad.PinpadException;
import com.datecs.pinpad.emv.EMVKernelInfo;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.mobile.payment.reader.CardReader;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderListener;
import pl.dortanex.mpos.mobile.payment.reader.ErrorUtil;
import pl.dortanex.mpos.mobile.payment.reader.ValidationResultBase;
import pl.dortanex.mpos.mobile.payment.util.HexUtil;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardValidationResult;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.payment.model.Track2;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.Interface;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSEMVParametrization;
import pl.dortanex.mpos.tms.api.mac.AuthorizationRequestMACMessage;
import pl.dortanex.mpos.tms.api.mac.AuthorizationResponseMACMessage;

/**
 * initPinpad registers this object as its own smart-card and magstripe listener, so pinpad events
 * arrive on the on* callbacks below.
 */
public class MPED400CardReader implements CardReader, Pinpad.SmartCardListener, Pinpad.MagstripeListener {
    /**
     * Passed as the voltage argument when emvInit calls scInit on slot 0.
     */
    private static final int CARD_READER_VOLTAGE = 5;

    /**
     * The merchant ID is left-padded with spaces to this width before it is written to tag 9F16;
     * "12345" becomes ten spaces followed by "12345".
     */
    public static final int MID_LENGTH = 15;

    public static final int DUKPT_KEY_PINBLOCK = 0;
    /**
     * Key slot used by dukptGenerateKeyOnline both before the encrypted track read and before MAC
     * calculation; each call's KSN is stored in the authorization data.
     */
    public static final int DUKPT_KEY_P2PE = 1;

    private static final Logger LOG = LoggerFactory.getLogger(MPED400CardReader.class);
    /**
     * One shared generator supplies the nonce embedded in every MAC request.
     */
    private static final SecureRandom MAC_RANDOM = new SecureRandom();
    static {
        // Runs once at class load, so library debug output is off for every reader instance.
        Pinpad.setDebug(false);
    }

    private final Pinpad pinpad;
    private final PinpadUtil pinpadUtil;

    /**
     * Created once and never reassigned here, so the terminal serial number set in initPinpad
     * carries into every transaction's MAC messages.
     */
    private EMVAuthorizationData authData = new EMVAuthorizationData();
    private long amount;
    private POSCurrency currency;

    /**
     * Volatile, so a flag written by an arming call is visible to whichever thread runs the pinpad
     * callbacks.
     */
    private volatile boolean waitingForInsertCard = false;
    private volatile boolean waitingForRemoveCard = false;
    private volatile boolean waitingForDragMagstripe = false;
    private volatile CardEntryMode cardEntryMode = CardEntryMode.INVALID;
    /**
     * Cleared only by emvInit, so a swipe taken while waiting for insertion is still available
     * when a failed chip is removed and the card falls back.
     */
    private volatile Track2 track2;
    private volatile byte[] encryptedMagstripeData;

    private CardReaderListener listener;
    /**
     * Null until a card is classified as a usable entry mode; emvValidateCard clears it for an
     * invalid card.
     */
    private PaymentProcessStrategy strategy;
    private PaymentParameters params;
    private DeviceInfo deviceInfo;

    /**
     * Session ID for PINPad emv interface, set to the current time in seconds as (int) (System.currentTimeMillis() / 1000)
     */
    private int pinpadSessionId;

    public PaymentParameters getParams() {
        return params;
    }

    @Override
    public void setParams(PaymentParameters params) {
        this.params = params;
    }

    public Pinpad getPinpad() {
        return pinpad;
    }

    /**
     * Construction already talks to the device through initPinpad and throws CardReaderError if
     * that fails; setParams must still be called before emvInit, which reads params.
     */
    public MPED400CardReader(Pinpad pinpad) throws CardReaderError {
        this.pinpad = pinpad;
        pinpadUtil = new PinpadUtil(pinpad);
        initPinpad();
    }

    @Override
    public void emvInit(long amount, POSCurrency currency) {
        try {
            LOG.debug("emvInit()");
            this.amount = amount;
            // Seconds since the epoch, truncated to int; strategies and readTrack2 read it through
            // getPinpadSessionId, and readTrack2 passes it with the encrypted track request.
            pinpadSessionId = (int) (System.currentTimeMillis() / 1000);
            this.currency = currency;
            // A new transaction starts with no swipe; within it a swipe stays for the fallback.
            track2 = null;
            encryptedMagstripeData = null;

            pinpadSessionId = (int) (System.currentTimeMillis() / 1000);
            pinpadUtil.showBusy();
            LOG.debug("pinpad.emvDeinitialise()");
            // Deinitialising first discards any EMV kernel state left by an earlier transaction
            // before the kernel is initialised again.
            pinpad.emvDeinitialise();
            LOG.debug("pinpad.emvInit()");
            pinpad.emvInit();
            pinpadUtil.throwOnEMVError();
            LOG.debug("pinpad.emvGetVersion()");
            EMVKernelInfo emvInfo = pinpad.emvGetVersion();
            LOG.debug(String.format("EMV info: rel=%s, ver=%s", emvInfo.getRelease(), emvInfo.getVersion()));

            LOG.debug("Setting EMV tags from parametrization");
            pinpadUtil.setEMVTag(0x9F1C, params.getTID());
            pinpadUtil.setEMVTag(0x9F16, String.format("%" + MID_LENGTH + "s", params.getMID()));
            // setTagFromParams throws CardReaderError when the chip parametrization lacks the tag,
            // which aborts the whole init through the catch below.
            setTagFromParams(0x9F01);

            // An MCC given in the payment parameters takes precedence; otherwise tag 9F19 must be
            // present in the chip parametrization.
            if (params.getMCC() != null) {
                pinpadUtil.setEMVTag(0x9F19, params.getMCC());
            } else {
                setTagFromParams(0x9F19);
            }

            setTagFromParams(0x9F40);
            setTagFromParams(0x9F33);
            setTagFromParams(0x9F39);
            setTagFromParams(0x9F35);

            pinpadUtil.setEMVTag(0x9F1A, params.getMerchantCountryCode());

            LOG.debug("pinpad.scInit()");
            pinpad.scInit(0, CARD_READER_VOLTAGE /* V */, 0);
            pinpadUtil.showDefaultScreen();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvInsertCard() throws CardReaderError {
        LOG.debug("emvInsertCard()");
        try {
            // Reset first so a mode from an earlier attempt cannot be reported if the analysis
            // throws.
            cardEntryMode = CardEntryMode.INVALID;
            // A card already in the slot is classified at once and reported synchronously;
            // otherwise the magstripe reader is started and events are armed, so
            // onSmartCardInserted or onMagstripeRead finishes later.
            if (pinpadUtil.isCardPresent()) {
                analyzeInsertedCard();
                listener.cardInserted(cardEntryMode);
            } else {
                powerOnMSRReader();
                waitForCardAsync();
            }
        } catch (Exception e) {
            // Disarms the flags and events so that a late card event cannot start processing after
            // this call has failed.
            cancelWaitAsync();
            throw ErrorUtil.adaptException(e);
        }
    }


    @Override
    public void emvDragMagstripe() {
        LOG.debug("emvDragMagstripe()");
        try {
            // The chip reader is powered off before the swipe wait; the result arrives in
            // onMagstripeRead.
            powerOffSCReader();
            pinpadUtil.showDragMagstripe();
            waitForMagstripeAsync();
        } catch (Exception e) {
            cancelWaitAsync();
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public ValidationResult emvValidateCard() {
        // An invalid card drops any strategy and yields INVALID without calling one.
        if (cardEntryMode == CardEntryMode.INVALID) {
            strategy = null;
            return new ValidationResultBase(CardValidationResult.INVALID, null);
        }
        // Records the entry mode in the authorization data before the strategy validates the card.
        getEMVAuthorizationData().setCardEntryMode(cardEntryMode);
        return strategy.emvValidateCard();
    }

    @Override
    public void emvDeinitialize() {
        LOG.debug("emvDeinitialize()");
        try {
            // Each power-off has its own try, so a chip-reader failure does not skip stopping the
            // magstripe reader; both errors are only logged.
            pinpad.scCardPowerOff(0);
        } catch (Exception e) {
            LOG.error("Error powering of SCR", e);
        }
        try {
            pinpad.msStop();
        } catch (Exception e) {
            LOG.error("Error powering off MSR", e);
        }
    }

    @Override
    public void emvRemoveCard() {
        LOG.debug("emvRemoveCard()");
        try {
            // Only arms the removal wait; the entry mode is reported later by onSmartCardRemoved.
            removeCardAsync();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public CardholderVerificationMethod emvGetNextCVM() {
        try {
            if (strategy == null) {
                throw new IllegalStateException("Why am I here? cardEntryMode=" + cardEntryMode);
            }
            CardholderVerificationMethod cvm = strategy.emvGetNextCVM();
            // VERIFIED is not stored, so lastCVM keeps the last real method; the sequence PIN then
            // VERIFIED leaves lastCVM at PIN.
            if (cvm != CardholderVerificationMethod.VERIFIED) {
                authData.setLastCVM(cvm);
            }
            return cvm;
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvLeaveProcessCVM() {
        try {
            strategy.emvLeaveProcessCVM();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvStartEnterPIN() {
        try {
            strategy.emvStartEnterPIN();
            // The listener is told a PIN was entered only after the strategy's entry step returns
            // without throwing.
            listener.pinEntered();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvEndEnterPIN() {
        try {
            strategy.emvEndEnterPIN();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvCancel() {
        try {
            // Waits are disarmed before the readers are powered off so no callback fires
            // mid-cancel; unlike emvDeinitialize, power-off errors propagate here, and the
            // strategy is absent when no card was classified.
            cancelWaitAsync();
            LOG.debug("pinpad.scCardPowerOff(Pinpad.SC_SLOT_MAIN)");
            pinpad.scCardPowerOff(0);
            LOG.debug("pinpad.msStop()");
            pinpad.msStop();
            if (strategy != null) {
                strategy.emvCancel();
            }
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvManualEntry() {
        // Unsupported entry is reported through the listener instead of being thrown to the
        // caller.
        listener.emvError(ErrorUtil.adaptException(new IllegalStateException("Manual entry is not supported by MPED400 pinpad controller")));
    }

    @Override
    public void emvRequestManualCardData() {
        listener.emvError(ErrorUtil.adaptException(new IllegalStateException("emvRequestManualCardData is not supported by MPED400 pinpad controller")));
    }

    @Override
    public void emvDccQuestion(DCCInfo dccInfo) {
        try {
            // Asks the cardholder on the pinpad and reports the choice to the listener; only an
            // IOException is adapted and rethrown.
            boolean accepted = pinpadUtil.confirmDcc(dccInfo);
            if (accepted) {
                listener.dccAccepted();
            } else {
                listener.dccRejected();
            }
        } catch (IOException e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvChangeAmount(long amount, POSCurrency currency) {
        // The new amount and currency are kept so that later MAC requests and insert prompts use
        // them, then the strategy is updated and the listener notified.
        this.amount = amount;
        this.currency = currency;
        strategy.emvChangeAmount(amount, currency);
        listener.emvAmountChanged();
    }

    @Override
    public TransactionDecision emvMakeTransactionDecision() {
        try {
            return strategy.emvMakeTransactionDecision();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public EMVAuthorizationData emvGetAuthorizationData() {
        try {
            LOG.debug("pinpad.dukptGenerateKeyOnline(" + DUKPT_KEY_P2PE + ")");
            // A fresh KSN is generated before the strategy fills the data, and prepareMAC runs
            // after it because the MAC covers the masked PAN and PIN block that the strategy
            // supplies.
            byte[] ksn = pinpad.dukptGenerateKeyOnline(DUKPT_KEY_P2PE);
            LOG.debug("MAC KSN: {}", HexUtil.byteArrayToHexString(ksn));

            getEMVAuthorizationData().setMacKSN(ksn);
            strategy.emvGetAuthorizationData();

            prepareMAC();
            return getEMVAuthorizationData();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public boolean emvApproveTransaction(OnlineAuthorizationResult result) {
        try {
            LOG.debug("emvApproveTransaction()");
            // A MAC mismatch throws here, so the strategy never approves an unverified response.
            verifyHostMAC(result);
            return strategy.emvApproveTransaction(result);
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    @Override
    public void emvDeclineTransaction(OnlineAuthorizationResult result) {
        LOG.debug("emvDeclineTransaction()");
        try {
            // A decline may come without a host response; the MAC is checked only when a result
            // exists.
            if (result != null) {
                verifyHostMAC(result);
            }
            strategy.emvDeclineTransaction(result);
            pinpadUtil.showTransactionDenied();
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    private void initPinpad() throws CardReaderError {
        try {
            LOG.debug("pinpad.getIdentification()");
            deviceInfo = pinpad.getIdentification();
            authData.setTerminalSerialNumber(deviceInfo.getDeviceSerialNumber());

            // Sets a receive timeout of 15000 in the unit the pinpad library uses.
            pinpad.setRecvTimeout(15000);
            LOG.debug(String.format("Pinpad: S/N: %s, app ver: %s, device type: %s", authData.getTerminalSerialNumber(), deviceInfo.getApplicationVersion(), deviceInfo.getDeviceType()));

            LOG.debug("pinpad.sysSetDate()");
            // Sets the pinpad clock from the phone's current date and time.
            pinpad.sysSetDate(Calendar.getInstance());

            LOG.debug("pinpad.initScreen()");
            pinpadUtil.initScreen();

            pinpad.setSmartCardListener(this);
            pinpad.setMagstripeListener(this);
            LOG.debug("pinpad.sysEnableEvents({})", 0);
            // Events start disabled; the wait methods below enable only the events they need.
            pinpad.sysEnableEvents(0);
        } catch (Exception e) {
            throw new CardReaderError("Error initializing pinpad", e);
        }
    }

    /**
     * Power-cycles slot 0 and validates the ATR with the EMV kernel, where a status of 0 means a
     * usable chip; error code 23 on power-on yields false and any other pinpad error propagates.
     */
    private boolean isValidICC() throws IOException {
        LOG.debug("pinpad.scCardPowerOff()");
        // Powering off first makes the following power-on return a fresh ATR.
        pinpad.scCardPowerOff(0);
        byte[] atr = null;
        try {
            LOG.debug("pinpad.scCardPowerOn()");
            atr = pinpad.scCardPowerOn(0);
        } catch (PinpadException e) {
            if (e.getErrorCode() != 23) {
                throw e;
            }
            return false;
        }
        if (atr != null) {
            // validate ATR
            LOG.debug("pinpad.emvATRValidation(false, ...)");
            pinpad.emvATRValidation(false, atr);
            if (pinpad.emvGetLastStatus() == 0) {
                return true;
            } else {
                LOG.warn("Invalid EMV card");
            }
        }
        return false;
    }

    private void waitForCardAsync() throws CardReaderError, IOException {
        LOG.debug("waitForCardAsynchronously()");
        LOG.debug("pinpad.sysEnableEvents(Pinpad.ENABLE_SMART_CARD_INSERT | Pinpad.ENABLE_MAGNETIC_CARD);");
        // The flag is set before events are enabled, so an event that arrives at once is not
        // ignored by onSmartCardInserted.
        waitingForInsertCard = true;
        pinpad.sysEnableEvents(192);
        pinpadUtil.showInsertCard(amount, currency);
    }

    private void waitForMagstripeAsync() throws CardReaderError, IOException {
        LOG.debug("waitForMagstripeAsynchronously()");
        // The flag is set before events are enabled, and stopping then starting the reader begins
        // the wait from a fresh read.
        waitingForDragMagstripe = true;
        LOG.debug("pinpad.msStop()");
        pinpad.msStop();
        LOG.debug("pinpad.msStart()");
        pinpad.msStart();
        pinpad.sysEnableEvents(64);
    }

    private void removeCardAsync() throws IOException {
        LOG.debug("waitForRemovalAsynchronously()");
        // Set before events are enabled for the same reason as in waitForCardAsync.
        waitingForRemoveCard = true;
        pinpad.sysEnableEvents(256);
        pinpadUtil.showRemoveCard();
    }

    /**
     * Clears all three flags and disables events; an IOException is only printed, so callers' own
     * error handling still runs.
     */
    private void cancelWaitAsync() {
        waitingForInsertCard = false;
        waitingForRemoveCard = false;
        waitingForDragMagstripe = false;
        try {
            pinpad.sysEnableEvents(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void powerOnMSRReader() throws IOException {
        LOG.debug("pinpad.msStart()");
        pinpad.msStart();
    }

    /**
     * Both power-offs log their errors instead of throwing, so this can run inside catch blocks.
     */
    private void powerOffSCAndMSRReader() {
        powerOffSCReader();
        powerOffMsrReader();
    }

    private void powerOffSCReader() {
        try {
            LOG.debug("pinpad.scCardPowerOff(Pinpad.SC_SLOT_MAIN)");
            pinpad.scCardPowerOff(0);
        } catch (Exception e) {
            LOG.error("Error powering off SC reader", e);
        }
    }

    private void powerOffMsrReader() {
        try {
            LOG.debug("pinpad.msStop()");
            pinpad.msStop();
        } catch (Exception e) {
            LOG.error("Error powering off MS reader", e);
        }
    }

    /**
     * Magstripe and fallback strategies receive the encrypted data and track2 captured by
     * readTrack2; INVALID maps to no strategy, and any other mode throws.
     */
    private PaymentProcessStrategy chooseStrategy(CardEntryMode type) {
        if (type == CardEntryMode.ICC) {
            return new EMVStrategy(this, amount, currency);
        } else if (type == CardEntryMode.MAGSTRIPE) {
            return new MagstripeStrategy(this, amount, currency, encryptedMagstripeData, track2);
        } else if (type == CardEntryMode.FALLBACK) {
            return new FallbackStrategy(this, amount, currency, encryptedMagstripeData, track2);
        } else if (type == CardEntryMode.INVALID) {
            return null;
        } else {
            throw new CardReaderError("Don't know how to handle " + type);
        }
    }

    /**
     * Reads the tag from the chip-interface parametrization; a missing tag throws with the tag in
     * hex, so 0x9F33 gives "Tag 9F33 not configured in params".
     */
    void setTagFromParams(int tag) {
        POSEMVParametrization posemvParametrization = params.getEmvParameterization().get(Interface.CHIP);

        byte[] data = posemvParametrization.getEmvTags().get(tag);
        if (data == null) {
            throw new CardReaderError(String.format("Tag %04X not configured in params", tag));
        }
        pinpadUtil.setEMVTag(tag, data);
    }

    CardReaderListener getListener() {
        return listener;
    }

    /**
     * Called by MPED400CardReaderAdapter; it must be set before card events arrive, because the
     * callbacks report to it.
     */
    void setListener(CardReaderListener listener) {
        this.listener = listener;
    }

    EMVAuthorizationData getEMVAuthorizationData() {
        return authData;
    }

    int getPinpadSessionId() {
        return pinpadSessionId;
    }

    @Override
    public void onSmartCardInserted() {
        LOG.debug("SmartCard inserted, waiting={}", waitingForInsertCard);
        // Events outside an armed insertion wait are only logged.
        if (waitingForInsertCard) {
            waitingForInsertCard = false;
            try {
                LOG.debug("pinpad.sysEnableEvents(0)");
                // If events cannot be disabled, the error is reported and the card is not
                // analysed.
                pinpad.sysEnableEvents(0);
            } catch (IOException e) {
                listener.emvError(new CardReaderError(e));
                return;
            }

            try {
                analyzeInsertedCard();
                listener.cardInserted(cardEntryMode);
            } catch (Exception e) {
                listener.emvError(new CardReaderError(e));
                // After an analysis failure, both readers are powered off once the error has been
                // reported.
                powerOffSCAndMSRReader();
            }
        }
    }

    @Override
    public void onSmartCardRemoved() {
        LOG.debug("SmartCard removed, waiting={}", waitingForRemoveCard);
        if (waitingForRemoveCard) {
            waitingForRemoveCard = false;
            try {
                LOG.debug("pinpad.sysEnableEvents(0)");
                pinpad.sysEnableEvents(0);
            } catch (IOException e) {
                listener.emvError(new CardReaderError(e));
                return;
            }

            // A swipe stored during the insertion wait decides the mode on removal: a card whose
            // service code gives ICC becomes FALLBACK with a FallbackStrategy; without a swipe,
            // the mode left by the insert analysis is reported unchanged.
            if (track2 != null) { // analyze track2
                cardEntryMode = track2.getServiceCode().getType();
                if (cardEntryMode == CardEntryMode.ICC) {
                    cardEntryMode = CardEntryMode.FALLBACK;
                    LOG.debug("Fallback");
                }
                strategy = chooseStrategy(cardEntryMode);
            }

            listener.cardRemoved(cardEntryMode);
        }
    }

    @Override
    public void onMagstripeRead() {
        LOG.debug("Async magstripe read, wait for insert: {}, for MSR: {}", waitingForInsertCard, waitingForDragMagstripe);
        // A swipe counts while waiting either for insertion or for the magstripe, and both flags
        // are cleared so it is handled once.
        if (waitingForInsertCard || waitingForDragMagstripe) {
            waitingForDragMagstripe = false;
            waitingForInsertCard = false;

            try {
                track2 = readTrack2();
                LOG.debug("Track2 parsed: {}", track2 != null);

                if (track2 != null) {
                    // A swiped card whose service code indicates a chip is classified as FALLBACK,
                    // not MAGSTRIPE.
                    cardEntryMode = track2.getServiceCode().getType();
                    if (cardEntryMode == CardEntryMode.ICC) {
                        cardEntryMode = CardEntryMode.FALLBACK;
                        LOG.debug("Fallback");
                    }
                } else {
                    cardEntryMode = CardEntryMode.INVALID;
                }

                // Readers are powered off and a strategy chosen only for a usable card; an
                // unreadable swipe is reported as INVALID and the current strategy is left in
                // place.
                if (cardEntryMode != CardEntryMode.INVALID) {
                    powerOffSCAndMSRReader();
                    strategy = chooseStrategy(cardEntryMode);
                }
                listener.magstripeDragged(cardEntryMode);
            } catch (Exception e) {
                powerOffSCAndMSRReader();
                listener.emvError(new CardReaderError(e));
            }
        }
    }

    private void analyzeInsertedCard() throws IOException {
        // A valid chip wins and stops the magstripe reader; otherwise a stored swipe decides, and
        // with neither the card is INVALID, in which case the strategy is left unchanged.
        if (isValidICC()) {
            cardEntryMode = CardEntryMode.ICC;
            powerOffMsrReader();
        } else if (track2 != null) { // analyze track2
            cardEntryMode = track2.getServiceCode().getType();
            if (cardEntryMode == CardEntryMode.ICC) {
                cardEntryMode = CardEntryMode.FALLBACK;
                LOG.debug("Fallback");
            }
        } else {
            cardEntryMode = CardEntryMode.INVALID;
        }

        if (cardEntryMode != CardEntryMode.INVALID) {
            strategy = chooseStrategy(cardEntryMode);
        }
    }

    private Track2 readTrack2() throws CardReaderError {
        try {
            LOG.debug("pinpad.dukptGenerateKeyOnline(" + DUKPT_KEY_P2PE + ")");
            // The KSN is stored before the encrypted read, so it is recorded even when no track
            // data follows.
            byte[] p2pEKSN = pinpad.dukptGenerateKeyOnline(DUKPT_KEY_P2PE);
            getEMVAuthorizationData().setP2pKSN(p2pEKSN);

            // The session ID from emvInit is passed with the request; a null result is stored
            // as-is and means nothing was swiped.
            encryptedMagstripeData = pinpad.msGetCardData3DESCBC(0xFF, getPinpadSessionId());
            getEMVAuthorizationData().setTrack2Data(encryptedMagstripeData);

            if (encryptedMagstripeData == null) {
                LOG.debug("No MS data");
                return null;
            } else {
                // Track2 is built from the masked read, not from the encrypted one; a parse
                // failure is caught below as IllegalArgumentException and yields null.
                byte[] plain = pinpad.msGetMaskedCardData(0x00, 4, 7);
                return new Track2(plain);
            }
        } catch (IllegalArgumentException e) {
            LOG.error("Couldn't parse track2", e);
            return null;
        } catch (PinpadException e) {
            LOG.debug("MSR error", e);
            // Error code 8 means no usable read and yields null; any other pinpad error is adapted
            // and rethrown.
            if (e.getErrorCode() != 8) {
                throw ErrorUtil.adaptException(e);
            }
            return null;
        } catch (Exception e) {
            throw ErrorUtil.adaptException(e);
        }
    }

    private void prepareMAC() throws IOException {
        // Masking with Long.MAX_VALUE clears the sign bit so the nonce is never negative, e.g. -1
        // becomes 9223372036854775807; the nonce and timestamp are stored so verifyHostMAC can
        // rebuild the response message.
        authData.setMacRandomNumber(MAC_RANDOM.nextLong() & Long.MAX_VALUE);
        authData.setMacTimestamp((int) (System.currentTimeMillis() / 1000));

        AuthorizationRequestMACMessage msg = new AuthorizationRequestMACMessage();

        msg.setRandom(authData.getMacRandomNumber());
        msg.setTimestamp(authData.getMacTimestamp());
        msg.setTerminalSerial(authData.getTerminalSerialNumber());
        msg.setAmount(amount);
        msg.setCurrencyCode(currency.getCode());
        // Mask characters are replaced with zeros, so "123456******1234" is signed as
        // "1234560000001234".
        msg.setPAN(authData.getMaskedPAN().replace('*', '0'));

        msg.setPinBlock(authData.getPinBlock());

        byte[] data = msg.build();
        byte[] iv = new byte[8];
        // The MAC is calculated by the pinpad with the DUKPT key generated in
        // emvGetAuthorizationData.
        byte[] mac = pinpad.dukptCalculateMACOnline(iv, data);
        authData.setMAC(mac);
    }

    private void verifyHostMAC(OnlineAuthorizationResult result) throws IOException {
        // Any missing field rejects the response before a MAC is calculated.
        if (result.getAuthorizationCode() == null || result.getMessageText() == null || result.getResponseCode() == null) {
            throw new CardReaderError("Incomplete MAC data returned by host");
        }

        AuthorizationResponseMACMessage msg = new AuthorizationResponseMACMessage();
        msg.setAuthCode(result.getAuthorizationCode());
        msg.setMessage(result.getMessageText());
        // The random number and timestamp are this request's, so a response to another request
        // does not verify.
        msg.setRandom(authData.getMacRandomNumber());
        msg.setResponseCode(result.getResponseCode());
        msg.setTerminalSerial(authData.getTerminalSerialNumber());
        msg.setTimestamp(authData.getMacTimestamp());

        byte[] data = msg.build();
        byte[] iv = new byte[8];
        byte[] myMac = pinpad.dukptCalculateMACOnline(iv, data);

        // A response without a MAC fails this comparison and is rejected like a mismatch.
        if (!Arrays.equals(result.getMAC(), myMac)) {
            throw new CardReaderError("Response integrity error");
        }
    }
}
