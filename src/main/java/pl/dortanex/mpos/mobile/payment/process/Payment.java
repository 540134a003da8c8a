/*
 * Runs one card payment, either a sale or a preauthorization, by tying a card reader, a host
 * connection, a UI, a payment monitor and a transaction store to a state machine context created
 * with a reference to this object. Reader, host and UI callbacks only forward events into that
 * context. The package-private show*, emv* and send* methods carry out the side effects on the UI,
 * monitor, reader and host. Those methods share one mutable payment record, the last online
 * authorization result and the card's early data. An instance is built through the builder,
 * started once with startPayment, and needs an authorization strategy chosen before any request is
 * sent or response mapped.
 */
package pl.dortanex.mpos.mobile.payment.process;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.dortanex.mpos.mobile.payment.dcc.DccOfferRequestHandler;
import pl.dortanex.mpos.mobile.payment.dcc.DccPossibilityStrategy;
import pl.dortanex.mpos.mobile.payment.dcc.EMVDccPossibilityStrategy;
import pl.dortanex.mpos.mobile.payment.dcc.EligibleDccPossibilityStrategy;
import pl.dortanex.mpos.mobile.payment.dcc.TransactionDccNotEligibleStrategy;
import pl.dortanex.mpos.mobile.payment.interfaces.ConfirmationHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunication;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationError;
import pl.dortanex.mpos.mobile.payment.interfaces.HostCommunicationListener;
import pl.dortanex.mpos.mobile.payment.interfaces.ManualEntryHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentEvent;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentMonitor;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentTransactionDB;
import pl.dortanex.mpos.mobile.payment.interfaces.PaymentUI;
import pl.dortanex.mpos.mobile.payment.interfaces.SignatureConfirmationHandler;
import pl.dortanex.mpos.mobile.payment.interfaces.TransactionParameters;
import pl.dortanex.mpos.mobile.payment.interfaces.ValidationResult;
import pl.dortanex.mpos.mobile.payment.mock.MockPaymentUI;
import pl.dortanex.mpos.mobile.payment.process.authorization.OfflineTransactionAuthorizationStrategy;
import pl.dortanex.mpos.mobile.payment.process.authorization.OnlineTransactionAuthorizationStrategy;
import pl.dortanex.mpos.mobile.payment.process.authorization.TransactionAuthorizationStrategy;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderAsync;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.CardReaderListener;
import pl.dortanex.mpos.mobile.payment.reader.EMVCancelledError;
import pl.dortanex.mpos.mobile.payment.reader.EMVProcessingError;
import pl.dortanex.mpos.payment.model.CancelReason;
import pl.dortanex.mpos.payment.model.CardEarlyData;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.DeclineAbortReason;
import pl.dortanex.mpos.payment.model.EMVAuthorizationData;
import pl.dortanex.mpos.payment.model.MutablePaymentData;
import pl.dortanex.mpos.payment.model.OnlineAuthorizationResult;
import pl.dortanex.mpos.payment.model.PaymentData;
import pl.dortanex.mpos.payment.model.PaymentParameters;
import pl.dortanex.mpos.payment.model.PaymentUserStatus;
import pl.dortanex.mpos.payment.model.TransactionAdvanceState;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.payment.model.TransactionMode;
import pl.dortanex.mpos.tms.api.AuthorizationMode;
import pl.dortanex.mpos.tms.api.CardholderIdMethod;
import pl.dortanex.mpos.tms.api.CardholderVerificationResult;
import pl.dortanex.mpos.tms.api.Cvv2AbsenceReason;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.DCCStatus;
import pl.dortanex.mpos.tms.api.EMVTags;
import pl.dortanex.mpos.tms.api.ManualEntryMode;
import pl.dortanex.mpos.tms.api.POSAuthorizationResponse;
import pl.dortanex.mpos.tms.api.POSCancellationRequest;
import pl.dortanex.mpos.tms.api.POSCancellationResponse;
import pl.dortanex.mpos.tms.api.POSConfirmationResponse;
import pl.dortanex.mpos.tms.api.POSCurrency;
import pl.dortanex.mpos.tms.api.POSDCCOfferResponse;
import pl.dortanex.mpos.tms.api.POSRequest;
import pl.dortanex.mpos.tms.api.POSResponseCode;
import pl.dortanex.mpos.tms.api.POSTransactionResponse;
import pl.dortanex.mpos.tms.api.TransactionType;

/**
 * Implements the UI, card-reader and host listener roles so that a single object receives every
 * event of the transaction and funnels it into the same state machine.
 */
public class Payment implements PaymentHandler, CardReaderListener, HostCommunicationListener {

    private static final Logger log = LoggerFactory.getLogger(Payment.class);

    /**
     * EMV tag keys used in prepareAuthorizationData to read the application identifier and the
     * application label from chip or contactless authorization data.
     */
    private static final int TAG_AID = 0x84;
    private static final int TAG_APP_LABEL = 0x50;
 
    /**
     * Starting and reset value of cardRetriesRemaining; the counter changes only through the
     * reset, zero and decrement methods below.
     */
    private static final int CARD_RETRIES_ALLOWED = 3;

    /**
     * ISO response codes compared in emvDeclineTransaction to choose the decline reason recorded
     * for an online decline.
     */
    public static final String ISO_RESPONSE_CODE_PIN_INCORRECT = "55";
    public static final String ISO_RESPONSE_CODE_MUST_USE_CHIP = "65";
    public static final String ISO_RESPONSE_CODE_SCA1 = "60";
    public static final String ISO_RESPONSE_CODE_SCA2 = "1A";

    private HostCommunication host;
    private CardReaderAsync emv;
    private PaymentTransactionDB transactionDB;
    private PaymentParameters parameters;
    /**
     * State machine context that receives every listener callback as an event; it is created with
     * this object and a state change listener in the constructor.
     */
    private PaymentContext _fsm;
    /**
     * Result of the last successful authorization response, built by constructOnlineResult; it is
     * null after a non-success response or a host error, and is handed as is to the reader on
     * approve or decline.
     */
    private OnlineAuthorizationResult onlineResult;
    private PaymentUI gui;
    private PaymentMonitor<PaymentData> paymentMonitor;
    /**
     * Remaining card attempts, starting at CARD_RETRIES_ALLOWED; decrementing has no lower bound,
     * so callers compare the value themselves.
     */
    private int cardRetriesRemaining = CARD_RETRIES_ALLOWED;
    /**
     * Early card data from manual entry or card validation; it is read by the DCC decision and the
     * DCC offer request, and a null value makes the decision DCC_NOT_OFFERED.
     */
    private CardEarlyData cardEarlyData;
	private boolean electronicSignatureCaptureEnabled;
    /**
     * Taken from the transaction parameters; it is passed to the reader in emvInit, and when false
     * makeDccDecision skips the strategy check.
     */
    private boolean dccPossible;
    
	private TransactionMode transactionMode;

    /**
     * Passed to the monitor in confirmationRequested; confirm and cancel become the state
     * machine's Confirm and Cancel events.
     */
    private ConfirmationHandler confirmationHandler = new ConfirmationHandler() {

        @Override
        public void confirmTransaction() {
            _fsm.Confirm();
        }

        @Override
        public void cancelTransaction() {
            _fsm.Cancel();
        }
    };
    /**
     * Passed to the monitor in signatureRequested; confirm and decline reuse the same Confirm and
     * Cancel events as confirmation, so the state the machine is in decides what they mean.
     */
    private SignatureConfirmationHandler signatureConfirmationHandler = new SignatureConfirmationHandler() {

        @Override
        public void signatureInputDone() {
            _fsm.SignatureInputDone();
        }

        @Override
        public void confirmSignature() {
            _fsm.Confirm();
        }

        @Override
        public void declineSignature() {
            _fsm.Cancel();
        }
    };
    
    /**
     * Passed to the monitor in manualInfoRequested; the manual mode and CVV2 absence reason are
     * written into paymentData before ManualInfoReceived fires, so the next state already sees
     * them.
     */
    private ManualEntryHandler manualHandler = new ManualEntryHandler() {

        @Override
        public void updateManualInfo(ManualEntryMode manualEntryMode, Cvv2AbsenceReason cvv2AbsenceReason) {
            paymentData.setManualMode(manualEntryMode);
            paymentData.setCvv2AbsenceReason(cvv2AbsenceReason);
            _fsm.ManualInfoReceived();
		}
    };
    /**
     * Single mutable record of the transaction, created in the constructor. It is updated by
     * nearly every step, persisted in updateStatus and terminalState, and returned by
     * getPaymentData.
     */
    private MutablePaymentData paymentData;
    /**
     * Stays null until chooseOfflineTransactionAuthorizationStrategy or
     * chooseOnlineTransactionAuthorizationStrategy runs; the send and response-mapping methods all
     * call through it.
     */
    private TransactionAuthorizationStrategy transactionAuthorizationStrategy;

    /**
     * Leaves the collaborators, paymentData and the state machine unset; only the parameterized
     * constructor prepares an instance that can run a payment.
     */
    public Payment() {            // Do not instantiate - use Payment.builder() instead
    }

    /**
     * Checks each collaborator for null, accepts only SALE and PREAUTH, and fills a fresh payment
     * record from the transaction parameters. It creates the state machine only after that record
     * is populated.
     */
    public Payment(TransactionParameters<PaymentData> transactionParameters, HostCommunication host, CardReaderAsync emv, PaymentTransactionDB transactionDB,
            PaymentParameters paymentParameters) {
        if (transactionParameters == null) {
            throw new NullPointerException("transactionParameters");
        }
        if (host == null) {
            throw new NullPointerException("host");
        }
        if (emv == null) {
            throw new NullPointerException("emv");
        }
        if (transactionDB == null) {
            throw new NullPointerException("transactionDB");
        }
        if (paymentParameters == null) {
            throw new NullPointerException("paymentParameters");
        }
        this.host = host;
        this.emv = emv;
        this.transactionDB = transactionDB;
        parameters = paymentParameters;
        paymentMonitor = transactionParameters.getPaymentMonitor();
        electronicSignatureCaptureEnabled = transactionParameters.isElectronicSignatureCaptureEnabled();
        transactionMode = transactionParameters.getTransactionMode();
        dccPossible = transactionParameters.isDccPossible();
        
        TransactionType transactionType = transactionParameters.getTransactionType();
        // Preconditions.checkArgument throws IllegalArgumentException with this message for any
        // other type, for example a refund type, before any state is built.
        Preconditions.checkArgument(transactionType == TransactionType.SALE || transactionType == TransactionType.PREAUTH, "Not supported transaction's type: "
                + transactionType);
        
        PaymentUI paymentUI = transactionParameters.getPaymentUI();
        // A null UI is replaced by the mock, so the show* methods can call gui without null
        // checks.
        if (paymentUI == null) {
            paymentUI = new MockPaymentUI();
        }
        
        gui = paymentUI;
        paymentData = new MutablePaymentData();
        paymentData.setTransactionType(transactionParameters.getTransactionType());
        paymentData.setAmount(transactionParameters.getAmount());
        paymentData.setCurrency(transactionParameters.getCurrency());
        paymentData.setDescription(transactionParameters.getDescription());
        // Random per-instance local id; it is later sent as the device transaction id in
        // cancellation requests.
        paymentData.setLocalId(UUID.randomUUID().toString());
        // Optional values are copied only when present, so the record keeps its own defaults for a
        // missing beneficiary or login.
        if (transactionParameters.getBeneficiaryIdentifier() != null) {
            paymentData.setBeneficiaryIdentifier(transactionParameters.getBeneficiaryIdentifier());
        }
        if (transactionParameters.getUserLogin() != null) {
            paymentData.setUserLogin(transactionParameters.getUserLogin());
        }
        _fsm = new PaymentContext(this);
        _fsm.addStateChangeListener(new PaymentStateChangeListener(this));
    }

    /**
     * Package-level accessor for the transaction mode copied from the parameters at construction.
     */
    TransactionMode getTransactionMode() {
        return transactionMode;
    }

    public static PaymentBuilder builder() {
        return new PaymentBuilder();
    }

    /* --------------- */
    /* Public API      */
    /* --------------- */

    /**
     * PaymentHandler method called by UI to start transaction. During single Payment instance lifespan the method should be called only once.
     */
    @Override
    public void startPayment() {
        // Default cancel and decline reasons are recorded before entering the start state, so a
        // finished record carries a reason even when no later step overrides it.
        setCancelReason( CancelReason.USER );
        setDeclineAbortReason(DeclineAbortReason.UNSPECIFIED_ERROR);
        setStartedAt( DateTime.now().toDate() );
        _fsm.enterStartState();
    }

    public boolean isElectronicSignatureCaptureEnabled() { 
        return electronicSignatureCaptureEnabled;
    }

    /* --------------- */
    /* Action methods  */
    /* --------------- */

    void sleepForMillis(int sleepTime) {
        // An interruption is turned into a generic reader error and routed through emvError, which
        // records EMV_ERROR and fires the EMVError event instead of propagating.
        try {
            TimeUnit.MILLISECONDS.sleep(sleepTime);
        } catch (InterruptedException e) {
            emvError(new CardReaderError(e));
        }
    }

    /**
     * Like most show* methods, updates the UI and then reports the matching progress event to the
     * monitor; signature, confirmation and outcome screens only update the UI.
     */
    void showContactlessCardCannotBeUsed() {
        gui.showEMVContactlessCardCannotBeUsed(paymentData);
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_CONTACTLESS_CARD_CANNOT_BE_USED);
    }
    
    void showInputSignature() {
        gui.showInputSignature(paymentData);
    }

    void showAskSignatureConfirmation() {
        gui.showAskSignatureConfirmation(paymentData);
    }

    void showAskConfirmation() {
        gui.showAskConfirmation( paymentData );
    }

    void showCancelled() {
        gui.showCancelled( paymentData );
    }

    void showInDoubtQuestion() {
        gui.showInDoubtQuestion( paymentData );
    }

    void showTransactionInDoubt() {
        gui.showTransactionInDoubt( paymentData );
    }

    void showTransactionConfirmed() {
        gui.showTransactionConfirmed( paymentData );
    }

    void showTransactionReversed() {
        gui.showTransactionReversed( paymentData );
    }

    void showTransactionDeclined() {
        gui.showTransactionDeclined( paymentData );
    }

    void showEMVEnterPIN() {
        gui.showEMVEnterPIN( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_ENTER_PIN );
    }

    /**
     * Reached from the state machine after a wrong PIN, while pinIncorrectEntered is the reader
     * callback that only raises the event.
     */
    public void showPinIncorectEntered() {
        gui.showEMVPinIncorrectEntered(paymentData);
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_PIN_INCORRECT_ENTERED );
    }

    void showEMVError() {
        gui.showEMVError( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_ERROR );
    }

    void showEMVInit() {
        gui.showEMVInit( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_INIT );
    }

    public void showManualEntry() {
        gui.showManualEntry( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_MANUAL_ENTRY );
    }

    public void showRequestManualInfo() {
        gui.showRequestManualInfo(paymentData);
    }

    /**
     * Asks the reader to start manual card entry; completion comes back through
     * manualEntryFinished.
     */
    public void emvManualEntry() {
        emv.emvManualEntry();
    }
    
    /**
     * Requests manual card data from the reader; it arrives through manualCardDataReceived, which
     * stores it as cardEarlyData.
     */
    public void emvRequestManualCardData() {
        emv.emvRequestManualCardData();
    }

    void showEMVInsertCard() {
        gui.showEMVInsertCard( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_INSERT_CARD );
    }

    public void showDragMagstripe() {
        gui.showEMVDragMagstripe( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_DRAG_MAGSTRIPE );
    }

    public void showUseEMVReader() {
        gui.showEMVUseEMVReader( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_USE_EMV_READER );
    }

    void showEMVProcessing() {
        gui.showEMVProcessing( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_PROCESSING );
    }

    void showConfirmationError() {
        gui.showConfirmationError( paymentData );
    }

    void showHostCommunication() {
        gui.showHostCommunication( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.HOST_COMMUNICATION );
    }

    void showCardValidationError() {
        gui.showEMVCardValidationError( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_ERROR );
    }

    void showCardReadError() {
        // The reason is set before the UI and monitor are told, so both see CARD_READ_ERROR on the
        // record they receive.
        setDeclineAbortReason(DeclineAbortReason.CARD_READ_ERROR);
        gui.showEMVCardError( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_ERROR );
    }

    void showRemoveCard() {
        gui.showEMVRemoveCard( paymentData );
        paymentMonitor.transactionProgress( paymentData, PaymentEvent.EMV_REMOVE_CARD );
    }

    public void showConsumerDevicePresented() {
        gui.showConsumerDevicePresented( paymentData );
        paymentMonitor.transactionProgress(paymentData, PaymentEvent.CONSUMER_DEVICE_PRESENTED);
    }
    
    /**
     * Delegates to the strategy chosen earlier, so the same call sends an online or an offline
     * confirmation.
     */
    void sendConfirmationRequest() {
        transactionAuthorizationStrategy.sendConfirmation();
    }

    void sendAuthorizationRequest() {
        transactionAuthorizationStrategy.sendAuthorization();
    }

    void hostSendCancellation() {
        // Built from the host's transaction id and the local UUID; the host id may still be unset
        // if no host response has filled it.
        POSCancellationRequest cancellationRequest = constructCancellationRequest();
        host.sendCancellationRequest( cancellationRequest );
    }

    /* -------------- */
    /* EMV actions    */
    /* -------------- */

    void emvApproveTransaction() {
        // onlineResult may be null here when the authorization response was not SUCCESS.
        emv.emvApproveTransaction(onlineResult);
    }

    void emvCancel() {
        emv.emvCancel();
    }
    
    /**
     * Derives the decline reason from the ISO code before the reader declines. For example, "55"
     * gives PIN_INCORRECT, "65", "60" or "1A" give CONTACT_INTERFACE_MUST_BE_USED, and "05" gives
     * DECLINED_ONLINE. Without an online result the earlier reason is kept.
     */
    void emvDeclineTransaction() {
    	if (onlineResult != null) {
    		String isoCode = onlineResult.getResponseCode();
    		if (isoCode.equals( ISO_RESPONSE_CODE_PIN_INCORRECT)) {
    			setDeclineAbortReason(DeclineAbortReason.PIN_INCORRECT);
			}
    		else if (isoCode.equals( ISO_RESPONSE_CODE_MUST_USE_CHIP) || isoCode.equals( ISO_RESPONSE_CODE_SCA1) 
    				|| isoCode.equals( ISO_RESPONSE_CODE_SCA2) ) {
    			setDeclineAbortReason(DeclineAbortReason.CONTACT_INTERFACE_MUST_BE_USED);
			}
    		else {
    			setDeclineAbortReason(DeclineAbortReason.DECLINED_ONLINE);				
			}
		}
        emv.emvDeclineTransaction(onlineResult);
    }

    void emvMakeTransactionDecision() {
        emv.emvMakeTransactionDecision();
    }

    void emvValidateCard() {
        emv.emvValidateCard();
    }

    void emvGetAuthorizationData() {
        emv.emvGetAuthorizationData();
    }

    void emvInit() {
        // Online authorization is flagged as required only for PREAUTH, so a SALE passes false;
        // amount, currency and the DCC flag come from the current record and parameters.
        emv.emvInit(paymentData.getAmount(), paymentData.getCurrency(), onlineAuthorizationRequired(paymentData), dccPossible);
    }

    private boolean onlineAuthorizationRequired(PaymentData paymentData) {
        return paymentData.getTransactionType() == TransactionType.PREAUTH;
    }

    void emvInsertCard() {
        emv.emvInsertCard();
    }

    void emvDragMagstripe() {
        emv.emvDragMagstripe();
    }

    void emvRemoveCard() {
        emv.emvRemoveCard();
    }

    void emvStartEnterPIN() {
        emv.emvStartEnterPIN();
    }

    void emvEndEnterPIN() {
        emv.emvEndEnterPIN();
    }

    void emvLeaveProcessCVM() {
        emv.emvLeaveProcessCVM();
    }

    /* ---------------- */
    /* Listener methods */
    /* ---------------- */

    /* Callback methods from UI */

    @Override
    public void reactivated() {
        // UI callback forwarded as the Reactivated event without touching the record.
        _fsm.Reactivated();
    }

    /* Callback methods from EMV device */

    @Override
    public void cancel() {
        // Fires Cancel without setting a reason, so the record keeps whatever cancel reason was
        // set last, USER by default from startPayment.
        _fsm.Cancel();
    }

    @Override
    public void cardInserted(CardEntryMode type) {
        log.debug( "cardInserted, type={}", type);
        _fsm.EMVCardInserted(type);
    }

    @Override
    public void magstripeDragged(CardEntryMode type) {
        log.debug( "magstripeDragged, type={}", type);
        _fsm.EMVMagstripeDragged(type);
    }

    @Override
    public void cardRemoved(CardEntryMode type) {
        // Only logs the retry counter; retries are counted through the decrement and reset methods
        // the state machine calls.
        log.debug( "cardRemoved, type={}, retries left={}", type, cardRetriesRemaining); 
        _fsm.EMVCardRemoved(type);
    }

    @Override
    public void manualEntryFinished() {
        log.debug("manualEntryFinished");
        _fsm.ManualEntryFinished( );
    }

    @Override
    public void manualCardDataReceived(CardEarlyData cardEarlyData) {
        log.debug( "manualCardDataReceived" );
        // Stored before the event so the DCC decision made in the next state can use the manually
        // entered card data.
        this.cardEarlyData = cardEarlyData;
        _fsm.ManualCardDataReceived( );
    }

    /**
     * PIN entered notification method.
     */
    @Override
    public void pinEntered() {
        _fsm.EMVPINEntered();
    }

    /**
     * PIN entered incorrectly notification method.
     */
    @Override
    public void pinIncorrectEntered() {
        _fsm.EMVPINIncorectEntered();
    }

    /**
     * Dispatch the received CardReaderError to correct state machine event.
     * @param error CardReaderError from Card reader component.
     */
    @Override
    public void emvError(CardReaderError error) {
        // Cancellation errors map to a CancelReason and the Cancel event. Processing errors map to
        // a DeclineAbortReason and the EMVError event, and any other error records EMV_ERROR. A
        // status missing from the switches throws before any reason is set or event fired.
        log.error( "EMV error: {}", error );
        if( error instanceof EMVCancelledError ) {
            EMVCancelledError emvErr = (EMVCancelledError)error;
            CancelReason reason;
            switch( emvErr.getStatus() ) {
                case PIN_ENTRY_CANCELLED: 
                    reason = CancelReason.PIN_ENTRY;
                    break;
                case CANCELLED:
                    reason = CancelReason.USER;
                    break;
                default:
                    throw new IllegalStateException("Received invalid cancel emv error status: " + emvErr.getStatus());
            }
            setCancelReason( reason );
            _fsm.Cancel();
        }
        else if( error instanceof EMVProcessingError ) {
            EMVProcessingError emvErr = (EMVProcessingError)error;
            DeclineAbortReason reason;
            switch( emvErr.getStatus() ) {
                case UNSPECIFIED:
                    reason = DeclineAbortReason.EMV_ERROR;
                    break;
                case CARD_READER_COMMUNICATION:
                    reason = DeclineAbortReason.PINPAD_COMMUNICATION_ERROR;
                    break;
                case PIN_ENTRY_TIMEOUT:
                    reason = DeclineAbortReason.PIN_ENTRY_TIMEOUT;
                    break;
                case DCC_DECISION_TIMEOUT:
                	reason = DeclineAbortReason.DCC_DECISION_TIMEOUT;
                    break;
                case PIN_INVALID:
                    reason = DeclineAbortReason.PIN_INVALID;
                    break;
                case ABORTED:
                    reason = DeclineAbortReason.EMV_ABORTED;
                    break;
                case INTERNAL_APPLICATION_ERROR:
                    reason = DeclineAbortReason.INTERNAL_APPLICATION_ERROR;
                    break;
                default:
                    throw new IllegalStateException("Received invalid emv error status " + emvErr.getStatus());
            }
            setDeclineAbortReason( reason );
            _fsm.EMVError();
        }
        else {
            setDeclineAbortReason( DeclineAbortReason.EMV_ERROR );
            _fsm.EMVError();
        }
    }

    /* Callback methods from host communication */

    public void chooseOfflineTransactionAuthorizationStrategy() {
        // The mode is written to the record before the strategy is created with that same record,
        // so responses the strategy maps land in paymentData.
        paymentData.setAuthorizationMode(AuthorizationMode.OFFLINE);
        transactionAuthorizationStrategy =  new OfflineTransactionAuthorizationStrategy(host, parameters, paymentData);
    }

    public void chooseOnlineTransactionAuthorizationStrategy() {
        // Same as the offline choice but with ONLINE mode and the online strategy; a later call
        // replaces the earlier strategy.
        paymentData.setAuthorizationMode(AuthorizationMode.ONLINE);
        transactionAuthorizationStrategy =  new OnlineTransactionAuthorizationStrategy(host, parameters, paymentData);
    }

    /**
     * Stores the reader's authorization data and derives the verification fields through mapCVM.
     * For chip or contactless entry it also stores the AID as lowercase hex, for example bytes
     * 0xA0 0x00 become "a000", and the label bytes as a string in the platform default charset.
     */
    public void prepareAuthorizationData(EMVAuthorizationData authorizationData) {
        paymentData.setEmvAuthorizationData(authorizationData);
        mapCVM( authorizationData, paymentData );

        if(CardEntryMode.ICC==authorizationData.getCardEntryMode() || CardEntryMode.CONTACTLESS==authorizationData.getCardEntryMode()){
            EMVTags tags = authorizationData.getTags();
            paymentData.setEmvAID( new String( Hex.encodeHex( tags.get(TAG_AID)) ));
            paymentData.setEmvApplicationLabel( new String(tags.get(TAG_APP_LABEL) ));
        }
    }

    @Override
    public void authorizationResponseReceived(POSAuthorizationResponse response) {
        // Only hands the raw response to the state machine; the mapping into the record happens in
        // setAuthorizationResponse.
        _fsm.AuthorizationResponseReceived(response);
    }

    void setAuthorizationResponse(POSAuthorizationResponse response) {
        // Builds onlineResult first, so it reflects this response, then lets the strategy copy the
        // response fields into paymentData.
        constructOnlineResult( response );
        transactionAuthorizationStrategy.mapAuthorizationResponse(response);
    }
    
    @Override
    public void confirmationResponseReceived(POSConfirmationResponse response) {
        _fsm.ConfirmationResponseReceived( response );
    }
    
    void setConfirmationResponse(POSConfirmationResponse response) {
    	// Confirmation and transaction responses are mapped only by the current strategy and do
    	// not touch onlineResult.
    	transactionAuthorizationStrategy.mapConfirmationResponse(response);
    }
    
    @Override
    public void transactionResponseReceived(POSTransactionResponse response) {
        _fsm.TransactionResponseReceived( response );
    }
    
    void setTransactionResponse(POSTransactionResponse response) {
        transactionAuthorizationStrategy.mapTransactionResponse(response);
    }

    @Override
    public void reversalResponseReceived(POSCancellationResponse response) {
        // The cancellation response code is written to the record before the event fires, unlike
        // other host responses, which are mapped through the setter methods.
        paymentData.setHostResponseCodeCancellation( response.getResponseCode() );
        _fsm.ReversalResponseReceived( response );
    }

    @Override
    public void errorReceived(POSRequest request, HostCommunicationError error) {
        // Clearing the online result means a later reader decline leaves the decline reason as it
        // was and the reader receives a null result.
        onlineResult = null;
        _fsm.HostCommunicationError();
    }

	@Override
	public void dccResponseReceived(POSDCCOfferResponse response) {
		// DCC offer responses are forwarded unprocessed; the state machine stores the outcome
		// through setDccStatus.
		_fsm.DccResponseReceived(response);
	}    
    
    /* ------------------ */
    /* Helper methods     */
    /* ------------------ */

    void mapCVM(EMVAuthorizationData authData, MutablePaymentData paymentData) {
        // No or NONE verification gives SIGNATURE when the card asks for one and NONE otherwise,
        // with the signature flag false in both cases. PIN gives PIN plus the card's signature
        // flag, so PIN and signature can both apply. INVALID gives UNKNOWN, and any other method
        // throws.
        CardholderVerificationMethod cvm = authData.getLastCVM();
        if (cvm == null || cvm == CardholderVerificationMethod.NONE) {
            if( authData.isCardholderSignatureRequired() ) {
                paymentData.setCardholderIdMethod(CardholderIdMethod.SIGNATURE);
                paymentData.setCardholderSignatureRequired(false);
            }
            else {
                paymentData.setCardholderIdMethod(CardholderIdMethod.NONE);
                paymentData.setCardholderSignatureRequired(false);
            }
        } 
        else if (cvm == CardholderVerificationMethod.PIN) {
            paymentData.setCardholderIdMethod(CardholderIdMethod.PIN);
            paymentData.setCardholderSignatureRequired( authData.isCardholderSignatureRequired() );
        } 
        else if (cvm == CardholderVerificationMethod.INVALID) {
            paymentData.setCardholderIdMethod(CardholderIdMethod.UNKNOWN);
            paymentData.setCardholderSignatureRequired( false );
        } 
        else {
            throw new IllegalStateException("Invalid last CVM");
        }
    }

    private POSCancellationRequest constructCancellationRequest() {
        POSCancellationRequest req = new POSCancellationRequest();
        req.setHostTransactionId( paymentData.getHostTransactionId() );
        req.setDeviceTransactionId( paymentData.getLocalId() );
        return req;
    }

    private void constructOnlineResult(POSAuthorizationResponse response) {
        // Any non-SUCCESS host code clears the result, so no partial result reaches the reader.
        if( response.getResponseCode() != POSResponseCode.SUCCESS ) {
            onlineResult = null;
            return;
        }
        onlineResult = new OnlineAuthorizationResult();
        EMVTags tags = response.getEmvTags();
        // Missing tags become an empty set, so the reader always receives a tag collection with a
        // successful result.
        if( tags == null ) {
            tags = new EMVTags();
        }
        onlineResult.setEMVTags(tags);
        onlineResult.setResponseCode(response.getIsoResponseCode());
        onlineResult.setMAC(response.getMAC());
        onlineResult.setMacRandom(response.getMacRandomNumber());
        onlineResult.setMacTimestamp(response.getMacTimestamp());
        onlineResult.setMessageText(response.getTerminalMessageText());
        onlineResult.setAuthorizationCode(response.getAuthorizationCode());
    }

    /* ------------------------ */
    /* Accessors                */
    /* ------------------------ */

    public void updateStatus(PaymentUserStatus status, TransactionAdvanceState transactionState) {
        // Records the user-visible status and the transition, then persists the whole record, so
        // each state change is saved with the data gathered so far.
        log.debug(String.format("updateStatus to %s; %s ==%s==> %s", 
                status, transactionState.getPreviousState(), transactionState.getStateTransition(), transactionState.getNewState()));
        paymentData.setUserVisibleStatus(status);
        paymentData.setTransactionState(transactionState);
        transactionDB.updatePaymentState(paymentData);
    }

    /**
     * Restores the full allowance of three card attempts.
     */
    public void resetCardRetriesRemaining() {
        cardRetriesRemaining = CARD_RETRIES_ALLOWED;
    }

    /**
     * Sets the allowance to zero so the next retry check finds no attempts left.
     */
    public void zeroCardRetriesRemaining() {
        cardRetriesRemaining = 0;
    }

    public int cardRetriesRemaining() {
        return cardRetriesRemaining;
    }

    public void decrementCardRetriesRemaining() {
        cardRetriesRemaining--;
    }

    public void getNextCVM() {
        emv.emvGetNextCVM();
    }

    public PaymentMonitor<PaymentData> getPaymentMonitor() {
        return paymentMonitor;
    }

    public void terminalState() {
        // Order matters: the reader is released, the completion time stamped, and the record
        // persisted before the monitor is told, so the monitor sees a saved record with
        // completedAt set.
        emv.emvDeinitialize();
        setCompletedAt( DateTime.now().toDate() );
        transactionDB.updatePaymentState(paymentData);
        paymentMonitor.transactionCompleted(paymentData);
    }

    public void confirmationRequested(boolean inDoubt) {
        // The in-doubt flag passes straight to the monitor; the answer returns through
        // confirmationHandler.
        paymentMonitor.confirmationRequested(paymentData, confirmationHandler, inDoubt);
    }

    public void signatureRequested() {
        // The monitor answers through signatureConfirmationHandler, whose input-done, confirm and
        // decline calls become state machine events.
        paymentMonitor.signatureRequested(paymentData, signatureConfirmationHandler);
    }

    /* EMV notification methods */

    @Override
    public void emvNextCVMReceived(CardholderVerificationMethod cvm) {
        _fsm.ProcessCVM(cvm);
    }

    @Override
    public void emvTransactionDecisionMade(TransactionDecision decision) {
        _fsm.EMVTransactionDecisionMade(decision);
    }

    @Override
    public void emvAuthorizationDataReceived(EMVAuthorizationData authData) {
        _fsm.EMVAuthorizationDataReceived(authData);
    }

    @Override
    public void emvTransactionApproved() {
        _fsm.EMVApproved();
    }

    public boolean shouldInputSignature() {
        // Requires both a signature need and capture enabled. For example, PIN with the card's
        // signature flag and capture on gives true, while SIGNATURE with capture off gives false.
        return (  paymentData.isCardholderSignatureRequired() || paymentData.getCardholderIdMethod() == CardholderIdMethod.SIGNATURE )
                && isElectronicSignatureCaptureEnabled();
    }

    @Override
    public void emvTransactionDeclined() {
        _fsm.EMVDeclined();
    }

    @Override
    public void emvInitialized() {
        _fsm.EMVInitialized();
    }

    @Override
    public void emvCardValidationFinished(ValidationResult validationResult) {
        // The validation result is stored and cardEarlyData replaced, possibly with null, before
        // the event, so the next DCC decision uses this card's data.
        paymentData.setCardValidationResult( validationResult.getCardValidationResult());
        cardEarlyData = validationResult.getCardEarlyData(); 
        _fsm.CardValidationFinished(validationResult);
    }

    public void setCancelReason (CancelReason reason) {
        paymentData.setCancelReason(reason);
    }
    
    public void setDeclineAbortReason (DeclineAbortReason reason) {
        // Every decline or abort reason change is logged, which helps trace which step set the
        // final reason.
        log.debug( "set Decline/Abort reason to {}", reason ); 
        paymentData.setDeclineAbortReason(reason);
    }

    @Override
    public void cancelled() {
        _fsm.Cancelled();
    }

    public PaymentData getPaymentData() {
        return paymentData;
    }

    private void setStartedAt(Date time) {
        paymentData.setStartedAt(time);
    }
    
    private void setCompletedAt(Date time) {
        paymentData.setCompletedAt(time);
    }

    public void setCardholderSignatureVerificationResult (CardholderVerificationResult result) {
        paymentData.setCardholderSignatureVerificationResult( result );
    }

	public void manualInfoRequested() {
		paymentMonitor.manualInfoRequested(paymentData, manualHandler);
	}

	void makeDccDecision() {
		// Starts as eligible and drops to DCC_NOT_OFFERED when there is no early data or DCC is
		// off. Otherwise the entry mode's strategy decides, for example an ICC card goes to the
		// EMV strategy. The event always fires with the final status.
		DCCStatus decision = DCCStatus.DCC_ELIGIBLE;
		
		if(cardEarlyData == null || !dccPossible) {
			decision = DCCStatus.DCC_NOT_OFFERED;
		}
		
		if (decision == DCCStatus.DCC_ELIGIBLE) {
			decision = getDccPossibilityStrategy(cardEarlyData).getDccEarlyStatus(cardEarlyData, getPaymentData());
		}
		
		_fsm.DccDecisionMade( decision );
	}

	private DccPossibilityStrategy getDccPossibilityStrategy(CardEarlyData cardEarlyData) {
		// A new strategy per call: contactless is never eligible, chip cards use EMV rules, and
		// manual, magstripe and fallback use the eligible strategy; any other mode throws.
		switch (cardEarlyData.getCardEntryMode()) {
			case CONTACTLESS:
				return new TransactionDccNotEligibleStrategy();
			case ICC:
				return new EMVDccPossibilityStrategy();
			case MANUAL:
			case MAGSTRIPE:
			case FALLBACK:
				return new EligibleDccPossibilityStrategy();
			default:
				throw new IllegalStateException("Bad card entry mode during DCC checking");
		}
	}

	void sendDccOfferRequest() {
		// A fresh handler is built per request with the current early data; the reply arrives
		// through dccResponseReceived.
		new DccOfferRequestHandler(host, parameters, paymentData, cardEarlyData).sendDCCOfferRequest();
	}

	void setDccStatus(DCCStatus dccStatus) {
		paymentData.setDccStatus(dccStatus);
	}
	
	void setDccStatus(DCCStatus dccStatus, DCCInfo dccInfo) {
		// Stores the status and then the offer details that emvDccQuestion later sends to the
		// reader.
		setDccStatus(dccStatus);
		paymentData.setDccInfo(dccInfo);
	}
	
	DCCInfo getDccInfo() {
		return paymentData.getDccInfo();
	}

	void showDccQuestion() {
		gui.showDccQuestion(paymentData);
		paymentMonitor.transactionProgress(paymentData, PaymentEvent.EMV_DCC_QUESTION);
	}
	
	void emvDccQuestion() {
		// Shows the DCC offer on the reader using the details saved by setDccStatus; the
		// cardholder's answer returns through dccAccepted or dccRejected.
		emv.emvDccQuestion(paymentData.getDccInfo());
	}

	@Override
	public void dccAccepted() {
		_fsm.DccAccepted();
	}

	@Override
	public void dccRejected() {
		_fsm.DccRejected();
	}

	@Override
	public void emvAmountChanged() {
		_fsm.EMVAmountChanged();
	}

	void emvChangeAmount(long newAmount, POSCurrency currency) {
		// Only asks the reader to change the amount; paymentData's amount is not updated here, and
		// the reader confirms through emvAmountChanged.
		emv.emvChangeAmount(newAmount, currency);
	}

	@Override
	public void consumerDevicePresented() {
		_fsm.EMVConsumerDevicePresented();
	}

    /**
     * Collects the five collaborators; build passes them to the constructor, whose null checks
     * report any setter that was not called.
     */
    public static class PaymentBuilder {
        private CardReaderAsync emv;

        private HostCommunication host;

        private PaymentParameters paymentParameters;

        private PaymentTransactionDB transactionDB;

        private TransactionParameters<PaymentData> transactionParameters;

        PaymentBuilder() {    
        }

        /**
         * Each call creates a new Payment with its own random local id, even with identical
         * settings.
         */
        public Payment build() {
            return new Payment( transactionParameters, host, emv, transactionDB, paymentParameters);
        }

        public PaymentBuilder emv(CardReaderAsync emv) {
            this.emv = emv;
            return this;
        }

        public PaymentBuilder host(HostCommunication host) {
            this.host = host;
            return this;
        }

        public PaymentBuilder paymentParameters(PaymentParameters paymentParameters) {
            this.paymentParameters = paymentParameters;
            return this;
        }

        @Override
        public String toString() {
            // Lists every collected collaborator by its own toString, including those still null.
            return "Payment.PaymentBuilder(transactionParameters=" + this.transactionParameters 
                    + ", host=" + this.host + ", emv=" + this.emv + ", transactionDB=" + this.transactionDB 
                    + ", paymentParameters=" + this.paymentParameters + ")";
        }

        public PaymentBuilder transactionDB(PaymentTransactionDB transactionDB) {
            this.transactionDB = transactionDB;
            return this;
        }

        public PaymentBuilder transactionParameters(TransactionParameters<PaymentData> transactionParameters) {
            this.transactionParameters = transactionParameters;
            return this;
        } 
    }
}
