/*
 * Connects a pinpad to the CardReader and pinpad-listener interfaces by turning most requests and
 * pinpad callbacks into events on a ContactlessReaderContext state machine, posted through a
 * TransitionQueue. The context is built with this reader. The public datecs* methods drive the
 * PinpadAdapter, while the emv* and notification methods forward results to the
 * CardReaderListener. Amounts, currencies, the latest DatecsTlvTags transaction result, the last
 * online authorization result and several one-shot flags are written by one step and read by later
 * ones, so the transaction result must be set before decisions, authorization data or card
 * remembering are requested. Pinpad I/O failures become a DatecsError event plus a listener error,
 * and host authorization data is built from card tags, pinpad-generated PIN block, keys, MAC and
 * encrypted track 2.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.api.ParametrizationError;
import pl.dortanex.mpos.mobile.payment.fsm.StateChangeLogger;
import pl.dortanex.mpos.mobile.payment.fsm.Transition;
import pl.dortanex.mpos.mobile.payment.fsm.TransitionQueue;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderListener;
import pl.dortanex.mpos.mobile.payment.reader.ErrorUtil;
import pl.dortanex.mpos.mobile.payment.reader.HaveListener;
import pl.dortanex.mpos.mobile.payment.reader.ValidationResultBase;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.parameterization.EmvParameterization;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTag;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTlvTags;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.EMVApplications;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.TransactionResult;
import pl.dortanex.mpos.mobile.payment.util.CryptogramInfoData;
import pl.dortanex.mpos.mobile.payment.util.HexUtil;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardValidationResult;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.EMVTags;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSEMVApplication;
import pl.dortanex.mpos.tms.api.POSEMVParametrization;
import pl.dortanex.mpos.tms.api.mac.AuthorizationRequestMACMessage;

/**
 * Acts as the CardReader seen by callers and as the listener for ordinary and DCC pinpad
 * callbacks; listener notifications go through getListener() inherited from HaveListener.
 */
class ContactlessCardReader extends HaveListener<CardReaderListener> implements CardReader, PinpadListener, PinpadDCCListener {

    private static final Logger log = LoggerFactory.getLogger(ContactlessCardReader.class);
    /**
     * Shared by all instances and used only to draw the MAC random number in
     * emvGetAuthorizationData.
     */
    private static final SecureRandom RANDOM_SOURCE = new SecureRandom();
    //List of tags received during transaction progress to be sent for online authorisation
    private static final int[] HOST_AUTHORIZATION_TAGS = new int[]{
            0x84,
            0x50,
            0x5F34,
            0x82,
            0x95,
            0x9C,
            0x9F10,
            0x9F26,
            0x9F27,
            0x9F33,
            0x9F35,
            0x9F36,
            0x9F37,
            0x9A,
            0x9F34,
            0x9F02,
            0x9F6E
    };

    /**
     * All pinpad commands in this class go through this adapter; I/O failures from it are routed
     * to handlePinpadCommunicationError.
     */
    private final PinpadAdapter pinpad;
    /**
     * Wraps the state machine so every event is posted as a Transition rather than called on the
     * context directly.
     */
    private final TransitionQueue<ContactlessReaderContext> transitionQueue;
    /**
     * Starts equal to merchantAmount in emvInit but can later be replaced through
     * setTransactionAmount, while merchantAmount keeps the emvInit value for the MAC message.
     */
    private long transactionAmount;
    private POSCurrency transactionCurrency;
    private long merchantAmount;
    /**
     * Set only in emvInit, so the MAC keeps the currency the merchant started with even if
     * transactionCurrency is replaced later.
     */
    private POSCurrency merchantCurrency;
    /**
     * Null until setTransactionResult is called; the decision, authorization data, card early data
     * and card-remembering methods all read it.
     */
    private DatecsTlvTags transactionResult;
    /**
     * Written by emvApproveTransaction or emvDeclineTransaction just before their event is queued,
     * and read by datecsApproveTransaction and datecsDeclineTransaction.
     */
    private OnlineAuthorizationResult lastOnlineAuthorizationResult;
    private EmvParameterization params;
    private boolean forceOnline;
    private boolean dccPossible;
    private String serialNumber;
    /**
     * Seconds since the epoch, cast to int, taken when datecsInit runs.
     */
    private int pinpadSessionId;
    private DCCInfo dccInfo;
    /**
     * Starts true and can only be switched off by dontUseContactlessInterface; nothing in this
     * class turns it back on.
     */
    private boolean useContactlessInterface = true;
    /**
     * This flag and the next two are one-shot gates: a *Wanted method arms one, and the matching
     * *IfWanted method forwards a single notification and disarms it.
     */
    private boolean cardValidationFinishedWanted = false;
    private boolean cvmWanted = false;
    private boolean pinEnteredWanted = false;
    /**
     * Both values are captured together by rememberInsertedCard and stay null until then.
     */
    private String insertedCardMaskedPAN;
    private String selectedEMVApplicationAID;

    /**
     * The context receives this reader, gets a logging listener and is put into its start state
     * before the queue wraps it, so the first queued event starts from the start state.
     */
    ContactlessCardReader(PinpadAdapter pinpadAdapter) throws CardReaderError {

        this.pinpad = pinpadAdapter;
        ContactlessReaderContext fsm = new ContactlessReaderContext(this);
        fsm.addStateChangeListener(new StateChangeLogger());
        fsm.enterStartState();
        this.transitionQueue = new TransitionQueue<>(fsm);
    }

    public void setTransactionAmount(long transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public void setTransactionCurrency(POSCurrency transactionCurrency) {
        this.transactionCurrency = transactionCurrency;
    }

    public void setTransactionResult(final DatecsTlvTags transactionResult) {
        this.transactionResult = transactionResult;
    }

    public void setDccInfo(final DCCInfo dccInfo) {
        this.dccInfo = dccInfo;
    }

    @Override
    public void setParams(EmvParameterization params) {
        this.params = params;
    }

    @Override
    public void emvInit(final long amount, final POSCurrency currency, boolean forceOnline, boolean dccPossible) {
        this.transactionAmount = amount;
        this.merchantAmount = amount;
        this.transactionCurrency = currency;
        this.merchantCurrency = currency;
        this.forceOnline = forceOnline;
        this.dccPossible = dccPossible;

        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVInit();
            }
        });
    }

    /**
     * Reads the terminal serial number first, which later feeds authorization data and card early
     * data, then loads the EMV parameterization set through setParams.
     */
    public void datecsInit() {
        try {
            log.debug("datecsInit()");
            // Example: a clock of 1,700,000,000,123 ms gives a session id of 1,700,000,000.
            this.pinpadSessionId = (int) (System.currentTimeMillis() / 1000);
            log.info("*************************************");
            log.info("**Load configuration from host     **");
            log.info("*************************************");

            this.serialNumber = pinpad.getSerialNumber();
            pinpad.loadParameterization(params, forceOnline);
        } catch (IOException e) {
            // An I/O failure here does not throw; it queues DatecsError and reports the error to
            // the listener.
            handlePinpadCommunicationError(e);
        } catch (ParametrizationError e) {
            // A parameterization failure, unlike an I/O failure, escapes to the caller wrapped as
            // an unchecked exception.
            throw Throwables.propagate(e);

        }

    }

    @Override
    public void emvInsertCard() throws CardReaderError {
        log.info("emvInsertCard()");
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVInsertCard();
            }
        });
    }


    @Override
    public void startManualEntry() {
        log.info("startManualEntry");
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.StartManualEntry();
            }
        });

    }

    /**
     * When the builder yields no card data the listener hears nothing; only an I/O failure takes
     * the error path.
     */
    @Override
    public void prepareManualCardData() {
        try {
            Optional<CardEarlyData> cardEarlyData = prepareCardEarlyData();

            if (cardEarlyData.isPresent()) {
                getListener().manualCardDataReceived(cardEarlyData.get());
            }

        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }
    }


    @Override
    public void dccRequestReceived(final DatecsTlvTags datecsTags) {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.dccRequestReceived(datecsTags);
            }
        });
    }

    @Override
    public void emvDccQuestion(final DCCInfo dccInfo) {
        log.info("emvDccQuestion");
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVDCCQuestion(dccInfo);
            }
        });
    }

    /**
     * Uses the dccInfo field, so setDccInfo must run first; both I/O and reader errors go through
     * the shared error path.
     */
    public void presentDCCInfoQuestion() {
        try {
            pinpad.presentDCCInfoQuestion(dccInfo);
        } catch (IOException e) {

            handlePinpadCommunicationError(e);
        } catch (CardReaderError e) {
            handleCardReaderError(e);

        }
    }


    @Override
    public void acceptDCCOffer() {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.acceptDCC();
            }
        });
    }

    @Override
    public void rejectDCCOffer() {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.rejectDCC();
            }
        });
    }

    /**
     * Plain listener forward with no state machine event, like the other notification methods
     * below.
     */
    public void emvDCCAccepted() {
        getListener().dccAccepted();
    }

    public void emvDCCRejected() {
        getListener().dccRejected();
    }

    @Override
    public void emvChangeAmount(final long amount, final POSCurrency currency) {
        log.info("emvChangeAmount");
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVChangeAmount(amount, currency);
            }
        });
    }

    public void emvAmountChanged() {
        getListener().emvAmountChanged();
    }

    /**
     * Starts a keyed-entry transaction with the current transaction amount and currency.
     */
    public void datecsManualEntry() {
        log.info("datecsManualEntry");
        try {
            pinpad.startManualTransaction(transactionAmount, transactionCurrency);
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }
    }

    /**
     * The useContactlessInterface flag picks which pinpad start command runs; DCC availability
     * from emvInit is passed in both cases.
     */
    public void datecsInsertCard() throws CardReaderError {
        log.info("datecsInsertCard()");
        try {
            if (useContactlessInterface == true) {
                pinpad.startCardPresentTransaction(transactionAmount, transactionCurrency, dccPossible);
            } else {
                pinpad.startCardPresentTransactionWithoutContactlessInterface(transactionAmount, transactionCurrency, dccPossible);
            }
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }
    }

    /**
     * On a reader error the error path runs and the card is reported absent.
     */
    public boolean isCardPresentInSmartCardReader() {
        log.info("isCardPresentInSmartCardReader()");
        try {
            return pinpad.isCardPresentInSmartCardReader();
        } catch (CardReaderError cardReaderError) {
            handleCardReaderError(cardReaderError);
            return false;
        }
    }

    /**
     * Restarts the chip transaction without asking the pinpad for DCC again, using the amount and
     * currency as they stand after any change.
     */
    public void readCardAfterDCCDecision() {
        log.info("readCardAfterDCCDecision()");
        try {
            pinpad.startICCTransactionWithoutDCCRequest(transactionAmount, transactionCurrency);
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }
    }

    /**
     * Not supported by this reader; calling it only logs and throws UnsupportedOperationException,
     * as emvRemoveCard does.
     */
    @Override
    public void emvDragMagstripe() {
        log.info("emvDragMagstripe()");
        throw new UnsupportedOperationException("emvDragMagstripe()");

    }

    @Override
    public void emvValidateCard() {
        log.info("emvValidateCard()");
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVValidateCard();
            }
        });
    }

    @Override
    public void emvRemoveCard() {
        log.info("emvRemoveCard()");
        throw new UnsupportedOperationException("emvRemoveCard()");
    }

    @Override
    public void emvGetNextCVM() {
        log.info("emvGetNextCVM()");
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVGetNextCVM();
            }
        });
    }


    /**
     * Only logs; no state machine event is queued, and emvEndEnterPIN behaves the same way.
     */
    @Override
    public void emvLeaveProcessCVM() {
        log.info("emvLeaveProcessCVM()");
    }

    @Override
    public void emvStartEnterPIN() {
        log.info("emvStartEnterPIN()");
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVEnterPIN();
            }
        });
    }

    @Override
    public void emvEndEnterPIN() {
        log.info("emvEndEnterPIN()");
    }

    /**
     * The pinpad is told to cancel before the cancelled event is queued; if that call fails with
     * I/O the cancelled event is skipped and the error path runs instead.
     */
    @Override
    public void emvCancel() {
        try {
            log.info("emvCancel()");
            pinpad.cancelTransaction();
            transitionQueue.transition(new Transition<ContactlessReaderContext>() {
                @Override
                public void run(ContactlessReaderContext fsm) {
                    fsm.cancelled();
                }
            });
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }

    }

    @Override
    public void emvMakeTransactionDecision() {
        log.info("emvMakeTransactionDecision()");
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVMakeTransactionDecision();
            }
        });
    }

    @Override
    public EMVAuthorizationData emvGetAuthorizationData() {
        log.info("emvGetAuthorizationData()");
        // Fails with NullPointerException and this message if no transaction result was stored.
        Preconditions.checkNotNull(transactionResult, "Online authorization data must not be empty");

        final EMVAuthorizationData authData = new EMVAuthorizationData();
        // Masking clears the sign bit so the value is non-negative; for example -5 becomes
        // 9223372036854775803.
        final long random = RANDOM_SOURCE.nextLong() & Long.MAX_VALUE;

        final int timestamp = (int) (System.currentTimeMillis() / 1000);

        authData.setMacTimestamp(timestamp);
        authData.setMacRandomNumber(random);
        // May throw when the cryptogram is missing or is neither ARQC nor TC; see
        // getAuthorizationMode.
        authData.setAuthorizationMode(getAuthorizationMode());
        authData.setTerminalSerialNumber(serialNumber);

        // Set before the MAC is built because the MAC message takes its PAN from authData.
        authData.setMaskedPAN("000000000000");
        authData.setCardEntryMode(transactionResult.getUsedInterface());
        // The MSD flag is only set for contactless entry and left at its default otherwise.
        if (authData.getCardEntryMode() == CardEntryMode.CONTACTLESS) {
            authData.setMsd(transactionResult.isMSD());
        }

        CardholderVerificationMethod cvm = transactionResult.getCVM();
        // SIGNATURE_ONLY is reported to the host as NONE; the need for a signature travels
        // separately in the flag set just below.
        cvm = CardholderVerificationMethod.SIGNATURE_ONLY == cvm ? CardholderVerificationMethod.NONE : cvm;

        final boolean signatureRequired = transactionResult.cvmContainsSignature();
        authData.setCardholderSignatureRequired(signatureRequired);

        try {

            // A PIN block and its KSN are fetched only for online PIN; this check runs before the
            // offline PIN mapping, so offline PIN variants carry no PIN block.
            if (CardholderVerificationMethod.PIN == cvm) {
                final byte[] pinblockKsn = pinpad.generatePinblockKSN();
                final byte[] pinblock = pinpad.generatePinblock();
                authData.setPinBlock(pinblock);
                authData.setPinBlockKSN(pinblockKsn);
            }

            // After the PIN block step, offline PIN variants are reported as PIN in lastCVM; every
            // other value passes through unchanged.
            switch (cvm) {
                case OFFLINE_ENCIPHERED_PIN:
                case OFFLINE_ENCIPHERED_PIN_AND_SIGNATURE:
                case OFFLINE_PLAINTEXT_PIN_AND_SIGNATURE:
                case OFFLINE_PLAINTEXT_TEXT:
                    cvm = CardholderVerificationMethod.PIN;

            }

            // The P2P key is generated before the MAC and track 2 are requested, and any failure
            // in this block, not only one from key generation, is logged and rethrown unchecked.
            final byte[] ksn = pinpad.generateP2PKey();
            final byte[] mac = generateEncryptedMacMessage(authData);
            authData.setMAC(mac);
            final byte[] encryptedTrack2 = pinpad.getEncryptedTrack2();
            authData.setTrack2Data(encryptedTrack2);
            authData.setP2pKSN(ksn);
        } catch (Exception e) {
            log.error("Error while generating KSN on pinpad", e);
            throw new RuntimeException(e);
        }

        try {
            // A tag decoding failure is also rethrown unchecked, so callers see only
            // RuntimeException from this method.
            final EMVTags tags = createRequestTags(transactionResult);
            authData.setTags(tags);
        } catch (DecoderException e) {
            throw new RuntimeException(e);
        }

        // Set last so the host sees the CVM after both the SIGNATURE_ONLY and offline PIN
        // mappings.
        authData.setLastCVM(cvm);

        return authData;
    }


    /**
     * The MAC covers merchantAmount and merchantCurrency from emvInit, not the possibly changed
     * transaction amount, plus fields already placed in authData; the pinpad computes the MAC over
     * the built bytes.
     */
    private byte[] generateEncryptedMacMessage(EMVAuthorizationData authData) throws IOException {

        final AuthorizationRequestMACMessage macMsg = new AuthorizationRequestMACMessage();

        macMsg.setRandom(authData.getMacRandomNumber());
        macMsg.setTimestamp(authData.getMacTimestamp());
        macMsg.setTerminalSerial(authData.getTerminalSerialNumber());
        macMsg.setAmount(merchantAmount);
        macMsg.setCurrencyCode(merchantCurrency.getCode());
        macMsg.setAuthorizationMode(authData.getAuthorizationMode());
        macMsg.setPAN(authData.getMaskedPAN());
        macMsg.setPinBlock(authData.getPinBlock());

        final byte[] macData = macMsg.build();

        return pinpad.calculateOnlineMac(macData);
    }

    /**
     * Tags from HOST_AUTHORIZATION_TAGS are copied when present and logged when absent, then
     * several tags are set or overridden from parameterization and transaction state; params must
     * have been set beforehand.
     */
    private EMVTags createRequestTags(DatecsTlvTags dat) throws DecoderException {

        EMVTags tags = new EMVTags();

        for (int tagCode : HOST_AUTHORIZATION_TAGS) {
            if (dat.containsTag(tagCode)) {
                log.info("Tag: {} - {} found in authorization data", tagCode, DatecsTag.find(tagCode).name());
                byte[] tagValue = dat.getTag(tagCode);
                tags.set(tagCode, tagValue);
            } else {
                log.error("Tag: {} Not found in authorization data", tagCode);
            }
        }

        //currency code is prefixed with "0" to get an even number of hex digits
        tags.set(DatecsTag.CL_TAG_5F2A_TRANSACTION_CURRENCY_CODE.getTagCode(), Hex.decodeHex(("0" + transactionCurrency.getCode()).toCharArray()));

        //zeroed Terminal Capabilities (Tag 9F33) are replaced with the value from contactless parametrisation
        byte[] terminalCapabilities = tags.get(DatecsTag.CL_TAG_9F33_TERMINAL_CAPABILITIES.getTagCode());
        // Only a 9F33 copied from the card data is checked; spaces are stripped so a spaced hex
        // rendering of three zero bytes still matches "000000".
        if (terminalCapabilities != null && "000000".equals(HexUtil.byteArrayToHexString(terminalCapabilities).replace(" ", ""))) {
            // The replacement comes from the contactless parameterization whichever interface was
            // used.
            final POSEMVParametrization posemvParametrization = params.getContactlessParameterization();
            final byte[] parameterizedTerminalCapabilities = posemvParametrization.getEmvTags().get(DatecsTag.CL_TAG_9F33_TERMINAL_CAPABILITIES.getTagCode());
            tags.set(DatecsTag.CL_TAG_9F33_TERMINAL_CAPABILITIES.getTagCode(), parameterizedTerminalCapabilities);
        }

        //for contactless, a Terminal Type (Tag 9F35) differing from the configuration is replaced with the configured one
        byte[] terminalType = tags.get(DatecsTag.CL_TAG_9F35_TERMINAL_TYPE.getTagCode());
        // Read on every call, so the contactless parameterization and its tag map must be present
        // even for chip or magstripe transactions.
        final POSEMVParametrization posemvParametrization = params.getContactlessParameterization();
        final byte[] parameterizedTerminalType = posemvParametrization.getEmvTags().get(DatecsTag.CL_TAG_9F35_TERMINAL_TYPE.getTagCode());
        CardEntryMode usedInterface = dat.getUsedInterface();

        // Replaced only when the card supplied a non-empty 9F35, it differs from the configured
        // one, and the entry was contactless; an absent 9F35 stays absent.
        if (!ArrayUtils.isEmpty(terminalType) && !ArrayUtils.isEquals(terminalType, parameterizedTerminalType) && usedInterface == CardEntryMode.CONTACTLESS) {
            tags.set(DatecsTag.CL_TAG_9F35_TERMINAL_TYPE.getTagCode(), parameterizedTerminalType);
        }
        //Cryptogram Information Data (Tag 9F27) defaults to 'F0' when missing

        if (ArrayUtils.isEmpty(tags.get(DatecsTag.CL_TAG_9F27_CRYPTOGRAM_INFO_DATA.getTagCode()))) {
            // An empty value counts as missing too, since ArrayUtils.isEmpty is true for both null
            // and zero-length arrays.
            tags.set(DatecsTag.CL_TAG_9F27_CRYPTOGRAM_INFO_DATA.getTagCode(), Hex.decodeHex("f0".toCharArray()));
        }
        //Application label 0x50 must be added
        if (usedInterface == CardEntryMode.ICC || usedInterface == CardEntryMode.CONTACTLESS) {
            // The card's own label wins; otherwise the label is looked up by AID. The lookup is
            // evaluated before or() even when the card label exists, and get() throws
            // IllegalStateException if neither source yields a label.
            String applicationLabel = dat.getApplicationLabel().or(getApplicationLabel(dat)).get();
            tags.set(DatecsTag.CL_TAG_0050_APPLICATION_LABEL.getTagCode(), applicationLabel.getBytes(Charset.forName("ASCII")));
        }
        //Terminal Country Code (Tag 9F1A) is always set from the merchant country code
        tags.set(DatecsTag.CL_TAG_9F1A_TERMINAL_COUNTRY_CODE.getTagCode(), Hex.decodeHex(params.getMerchantCountryCode().toCharArray()));


        return tags;
    }

    /**
     * Chooses the contactless or chip parameterization by interface and throws for any other
     * interface, then returns the name of the first configured application whose key is a prefix
     * of the terminal AID from tag 9F06, or absent.
     */
    private Optional<String> getApplicationLabel(DatecsTlvTags dat) {

        CardEntryMode usedInterface = dat.getUsedInterface();
        POSEMVParametrization posemvParametrization;

        switch (usedInterface) {

            case CONTACTLESS:
                posemvParametrization = params.getContactlessParameterization();
                break;
            case ICC:
                posemvParametrization = params.getChipParameterization();
                break;
            default:
                throw new RuntimeException("Interface not supported");
        }

        final byte[] aidByte = dat.getTag(DatecsTag.CL_TAG_9F06_AID_TERMINAL.getTagCode());
        // Spaces are stripped so the AID is one continuous hex string for prefix matching.
        final String aid = HexUtil.byteArrayToHexString(aidByte).replace(" ", "");

        return FluentIterable.from(posemvParametrization.getEmvApplications().entrySet())
                .filter(new Predicate<Map.Entry<String, POSEMVApplication>>() {
                    @Override
                    public boolean apply(Map.Entry<String, POSEMVApplication> input) {
                        // Prefix match: an AID string "AABBCC01" matches a key "AABBCC"; when
                        // several keys match, the map's iteration order decides.
                        return aid.startsWith(input.getKey());
                    }
                })
                .transform(new Function<Map.Entry<String, POSEMVApplication>, String>() {
                    @Override
                    public String apply(Map.Entry<String, POSEMVApplication> input) {
                        return input.getValue().getName();
                    }
                }).first();

    }

    /**
     * Sends the stored online result and the interface from the transaction result to the pinpad;
     * both must be set before this runs.
     */
    public void datecsApproveTransaction() {
        log.info("datecsApproveTransaction()");
        try {
            pinpad.approveTransaction(lastOnlineAuthorizationResult, transactionResult.getUsedInterface());
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }
    }

    public void datecsDeclineTransaction() {
        log.info("datecsDeclineTransaction()");
        try {
            pinpad.declineTransaction(lastOnlineAuthorizationResult, transactionResult.getUsedInterface());
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }

    }

    /**
     * Logs the I/O failure and then follows the same path as any other reader error.
     */
    private void handlePinpadCommunicationError(IOException e) {
        log.error("Error during pinpad communication", e);
        this.handleCardReaderError(e);
    }

    /**
     * Queues DatecsError and at once tells the listener, with the exception converted by
     * ErrorUtil; the listener is notified without waiting for the queued event.
     */
    private void handleCardReaderError(final Exception e) {

        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.DatecsError();
            }
        });
        emvError(ErrorUtil.adaptException(e));

    }

    @Override
    public void emvApproveTransaction(final OnlineAuthorizationResult result) {
        // Stored before the event is queued so the later approve step finds this result.
        lastOnlineAuthorizationResult = result;

        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVApproveTransaction();
            }
        });
    }

    @Override
    public void emvDeclineTransaction(final OnlineAuthorizationResult result) {
        lastOnlineAuthorizationResult = result;

        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.EMVDeclineTransaction();
            }
        });
    }

    int getPinpadSessionId() {
        return pinpadSessionId;
    }

    /**
     * Prompts for PIN using the current transaction amount and currency.
     */
    public void promptPINEntry() {
        try {
            pinpad.promptPIN(transactionAmount, transactionCurrency);
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }
    }

    /**
     * Only the pinpad is deinitialized; no state machine event is queued.
     */
    @Override
    public void emvDeinitialize() {

        log.info("emvDeinitialize()");

        try {
            pinpad.deinitialize();
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }

    }

    public void manualEntryFinished() {
        getListener().manualEntryFinished();
    }

    public void emvCardInserted(CardEntryMode cardEntryMode) {
        getListener().cardInserted(cardEntryMode);
    }

    public void emvInitialized() {
        getListener().emvInitialized();
    }

    public void magstripeDragged(CardEntryMode type) {
        getListener().magstripeDragged(type);
    }

    public void cardRemoved(CardEntryMode type) {
        getListener().cardRemoved(type);
    }

    public void pinEntered() {
        getListener().pinEntered();
    }

    public void pinIncorectEntered() {
        log.info("pinIncorrectEntered");
        getListener().pinIncorrectEntered();
    }

    public void emvError(CardReaderError error) {
        getListener().emvError(error);
    }

    public void emvNextCVMReceived(CardholderVerificationMethod cvm) {
        getListener().emvNextCVMReceived(cvm);
    }

    public void emvTransactionDecisionMade(TransactionDecision decision) {
        log.info("authorizationDecision {}", decision);
        getListener().emvTransactionDecisionMade(decision);
    }

    public void emvTransactionApproved() {
        getListener().emvTransactionApproved();
    }

    public void emvTransactionDeclined() {
        getListener().emvTransactionDeclined();
    }

    /**
     * Card early data is built from the pinpad, serial number and transaction result; when none is
     * built the listener receives null inside the validation result.
     */
    public void emvCardValidationFinished(CardValidationResult result) {
        try {
            Optional<CardEarlyData> cardEarlyData = prepareCardEarlyData();
            getListener().emvCardValidationFinished(new ValidationResultBase(result, cardEarlyData.orNull()));
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        }
    }

    /**
     * Reads pinpad data, so it can fail with IOException, which both callers route to the error
     * path.
     */
    private Optional<CardEarlyData> prepareCardEarlyData() throws IOException {
        CardEarlyDataBuilder cardEarlyDataBuilder = CardEarlyDataBuilder.of(pinpad, serialNumber, transactionResult);
        return cardEarlyDataBuilder.buildCardEarlyData();
    }

    public void cancelled() {
        getListener().cancelled();
    }

    /**
     * Requires a transaction result. A DECLINED result declines at once; otherwise the cryptogram
     * decides (AAC declines, ARQC goes online, TC approves), and without one the interface
     * decides.
     */
    public void datecsMakeTransactionDecision() {
        log.info("datecsMakeTransactionDecision");

        Preconditions.checkNotNull(transactionResult, "Wrong transition. Set transaction result before transaction decision");

        if (transactionResult.getTransactionResult() == TransactionResult.DECLINED) {
            datecsTransactionDecisionMade(TransactionDecision.DECLINED);
            return;
        }

        Optional<CryptogramInfoData> cryptogramInfoData = transactionResult.getCryptogramInfoData();
        if (cryptogramInfoData.isPresent()) {
            // This switch has no default, so a cryptogram value not listed queues no decision.
            switch (cryptogramInfoData.get()) {
                case AAC:
                    datecsTransactionDecisionMade(TransactionDecision.DECLINED);
                    break;
                case ARQC:
                    datecsTransactionDecisionMade(TransactionDecision.ONLINE);
                    break;
                case TC:
                    datecsTransactionDecisionMade(TransactionDecision.APPROVED);
                    break;
            }
        } else {

            CardEntryMode usedInterface = transactionResult.getUsedInterface();
            // Example: an ICC entry with no cryptogram declines, while a MANUAL entry goes online;
            // interfaces not listed here queue no decision.
            switch (usedInterface) {
                case CONTACTLESS:

                    //without cryptogram only MSD contactless transactions go online
                    if (transactionResult.isMSD()) {
                        datecsTransactionDecisionMade(TransactionDecision.ONLINE);
                    } else {
                        datecsTransactionDecisionMade(TransactionDecision.DECLINED);
                    }
                    break;

                case ICC:
                    datecsTransactionDecisionMade(TransactionDecision.DECLINED);
                    break;

                case MAGSTRIPE:
                case MANUAL:
                    datecsTransactionDecisionMade(TransactionDecision.ONLINE);
                    break;
            }

        }

    }

    /**
     * Magstripe, manual and MSD entries are online without looking at the cryptogram; otherwise
     * the cryptogram is required, ARQC means online, TC means offline, and anything else throws.
     */
    private AuthorizationMode getAuthorizationMode() {
        Preconditions.checkNotNull(transactionResult, "Wrong transition. Set transaction result before transaction decision");

        CardEntryMode usedInterface = transactionResult.getUsedInterface();
        if (usedInterface == CardEntryMode.MAGSTRIPE || usedInterface == CardEntryMode.MANUAL || transactionResult.isMSD()) {
            return AuthorizationMode.ONLINE;
        }

        Optional<CryptogramInfoData> cryptogramInfoData = transactionResult.getCryptogramInfoData();
        // Unlike datecsMakeTransactionDecision, a missing cryptogram on chip or non-MSD
        // contactless entry is an error here, thrown as IllegalArgumentException.
        Preconditions.checkArgument(cryptogramInfoData.isPresent(), "Cryptogram data info must be present to obtain authorization mode");

        switch (cryptogramInfoData.get()) {
            case ARQC:
                return AuthorizationMode.ONLINE;
            case TC:
                return AuthorizationMode.OFFLINE;
            default:
                throw new IllegalStateException("When cryptogram = ACC, transaction is declined");
        }

    }

    /**
     * The decision goes back into the state machine as an event rather than straight to the
     * listener.
     */
    private void datecsTransactionDecisionMade(final TransactionDecision transactionDecision) {
        log.info("datecsTransactionDecisionMade");

        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.DatecsTransactionDecisionMade(transactionDecision);
            }
        });

    }

    /**
     * Arms the one-shot flag consumed by emvCardValidationFinishedIfWanted.
     */
    public void emvCardValidationFinishedWanted() {
        log.info("emvCardValidationFinishedWanted");
        cardValidationFinishedWanted = true;
    }

    public void emvCardValidationFinishedIfWanted(CardValidationResult cardValidationResult) {
        log.info("emvCardValidationFinishedIfWanted");
        log.info("card validation wanted: {}", cardValidationFinishedWanted);
        // Example: arm once, then call twice; the first call notifies and clears the flag, the
        // second only logs. The flag is cleared after the notification, so a throwing listener
        // leaves it armed.
        if (cardValidationFinishedWanted) {
            emvCardValidationFinished(cardValidationResult);
            cardValidationFinishedWanted = false;
        }
    }

    public void emvNextCVMWanted() {
        log.info("emvNextCVMWanted");
        cvmWanted = true;
    }

    /**
     * Same one-shot pattern as card validation, for the next CVM.
     */
    public void emvNextCVMReceivedIfWanted(CardholderVerificationMethod cvm) {
        log.info("emvNextCVMReceivedIfWanted");
        log.info("next CVM wanted: {}", cvmWanted);
        if (cvmWanted) {
            getListener().emvNextCVMReceived(cvm);
            cvmWanted = false;
        }
    }

    public void emvPinEnteredWanted() {
        log.info("emvPinEnteredWanted");
        pinEnteredWanted = true;
    }

    /**
     * Same one-shot pattern, for PIN entry; emvPinEntered below notifies without checking the
     * flag.
     */
    public void emvPinEnteredIfWanted() {
        log.info("emvPinEnteredIfWanted");
        log.info("pin enter wanted: {}", pinEnteredWanted);
        if (pinEnteredWanted) {
            getListener().pinEntered();
            pinEnteredWanted = false;
        }
    }

    public void emvPinEntered() {
        log.info("emvPinEntered");
        getListener().pinEntered();
    }

    //////////////////////// PinpadListener methods ////////////////////////////////////////

    @Override
    public void initialized() {
        // Pinpad callbacks do not act directly; each is turned into a state machine event on the
        // queue.
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.DatecsInitialized();
            }
        });
    }

    @Override
    public void updateOnlineData(final DatecsTlvTags datecsTags) {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                // The online-data tags are handed to the state machine; this class stores them
                // only when setTransactionResult is called.
                fsm.onlineAuth(datecsTags);
            }
        });
    }

    @Override
    public void updateTransactionResult(final DatecsTlvTags datecsTags) {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.finished(datecsTags);
            }
        });
    }

    @Override
    public void uiUpdateReceived(final PinpadMessage message) {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.updateUI(message);
            }
        });
    }

    /**
     * Unlike other errors, a broken connection goes straight to the listener and queues no state
     * machine event.
     */
    @Override
    public void connectionBroken() {
        log.info("Pinpad relaased");
        getListener().emvError(new CardReaderError("Connection closed"));

    }

    public void dontUseContactlessInterface() {
        this.useContactlessInterface = false;
    }

    /**
     * Blocks the calling thread; the duration is converted to whole milliseconds, so 2 SECONDS
     * waits 2000 ms and 500 MICROSECONDS truncates to 0.
     */
    public void sleep(long duration, TimeUnit timeUnit) {
        try {
            // An interruption ends the wait early; it is logged and stays set on the thread.
            Thread.sleep(timeUnit.toMillis(duration));
        } catch (InterruptedException e) {
            log.error("Error during sleeping", e);
            Thread.currentThread().interrupt();
        }
    }

    public void consumerDeviceTapped() {
        getListener().consumerDevicePresented();
    }

    @Override
    public void pinEntryTimeoutOccured() {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.pinEntryForMagstripeTimeoutOccured();
            }
        });
    }

    @Override
    public void pinEntryInternalErrorOccured(final int errorStatus) {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.pinEntryInternalErrorOccured(errorStatus);
            }
        });
    }

    @Override
    public void pinEntryCancelledByUser() {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.pinEntryForMagstripeCancelledByUser();
            }
        });
    }

    @Override
    public void pinEnteredByUser() {
        transitionQueue.transition(new Transition<ContactlessReaderContext>() {
            @Override
            public void run(ContactlessReaderContext fsm) {
                fsm.pinForMagstripeHasBeenEntered();
            }
        });
    }

    /**
     * Reports a magstripe swipe with INVALID as its entry mode.
     */
    public void magstripeDragged() {
        getListener().magstripeDragged(CardEntryMode.INVALID);
    }

    @Override
    public void selectEMVApplication(final EMVApplications emvApplications)  {

        try {
            int index = emvApplications.getSelectedApplicationIndex(selectedEMVApplicationAID);
            pinpad.selectEMVApplication(index);
        } catch (IOException e) {
            handlePinpadCommunicationError(e);
        } catch (IllegalArgumentException ex) {
            handleCardReaderError(ex);
        }

    }

    /**
     * Requires a transaction result; Optional.get throws IllegalStateException when it carries no
     * application AID, leaving the AID field unset.
     */
    public void rememberInsertedCard() {
        Preconditions.checkNotNull(transactionResult, "To remember card PAN transaction result must be provided");
        this.insertedCardMaskedPAN = transactionResult.getMaskedCardPAN();
        this.selectedEMVApplicationAID = transactionResult.getApplicationAID().get();
    }

    /**
     * Reports no replacement until a card has been remembered; afterwards compares the remembered
     * masked PAN with the one in the current transaction result.
     */
    public boolean hasCardBeenReplaced() {
        if (insertedCardMaskedPAN == null) {
            return false;
        }
        return !this.insertedCardMaskedPAN.equals(transactionResult.getMaskedCardPAN());
    }

}
