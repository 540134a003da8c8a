/*
 * Runs a card-reader payment transaction as a statemap state machine. Each public event method
 * records its name in _transition and hands the event to the current state object. That state
 * calls back into the owning ContactlessCardReader and may switch state, or else falls to Default
 * and throws TransitionUndefinedException. States are shared singletons in ReaderMap, so
 * transaction data lives in the owner, not here. A usual path runs Uninitialized, DatecsInit,
 * ReadyForTransaction, card insertion or manual entry, validation, optional DCC and PIN steps,
 * DatecsTransactionDecision, then an online or offline outcome. Serialization stores states by id
 * and leaves the owner to be set again.
 */
package pl.dortanex.mpos.mobile.payment.reader.datecs.contactless;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Stack;

import pl.dortanex.mpos.mobile.payment.reader.CardReaderError;
import pl.dortanex.mpos.mobile.payment.reader.EMVCancelledError;
import pl.dortanex.mpos.mobile.payment.reader.EMVErrorStatus;
import pl.dortanex.mpos.mobile.payment.reader.EMVProcessingError;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DatecsTlvTags;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.DeclineReason;
import pl.dortanex.mpos.mobile.payment.reader.datecs.contactless.tags.TransactionResult;
import pl.dortanex.mpos.payment.model.CardEntryMode;
import pl.dortanex.mpos.payment.model.CardValidationResult;
import pl.dortanex.mpos.payment.model.CardholderVerificationMethod;
import pl.dortanex.mpos.payment.model.TransactionDecision;
import pl.dortanex.mpos.tms.api.DCCInfo;
import pl.dortanex.mpos.tms.api.POSCurrency;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

/**
 * Each event method below is synchronized on this context, so events from different threads are
 * handled one at a time. An owner callback on the same thread can still fire another event,
 * because Java monitors are reentrant. While a transition action runs, though, the state is
 * cleared, and such a nested event fails in getState.
 */
public class ContactlessReaderContext extends FSMContext implements Serializable {

	/**
	 * Constructor
	 */
	public ContactlessReaderContext(ContactlessCardReader owner) {
		// Starts in Uninitialized but does not run its Entry: call enterStartState first, then
		// EMVInit to reach DatecsInit. Unlike setOwner, the owner is not checked for null here, so
		// a null owner shows up only when a handler calls getOwner and uses the result.
		super(ReaderMap.Uninitialized);
		_owner = owner;
	}

	/**
	 * Constructor
	 */
	public ContactlessReaderContext(ContactlessCardReader owner, ContactlessCardReaderState initState) {
		// Lets a caller resume in any state, for example one picked with valueOf. enterStartState
		// then runs that state's Entry, so starting in DatecsInsertCard calls datecsInsertCard on
		// the owner at that later point, not here.
		super(initState);
		_owner = owner;
	}

	/**
	 * Sends "Entry" event to the current state.
	 */
	public synchronized void enterStartState() {
		// Runs Entry without setting _transition and without any transition check. Calling it
		// twice runs Entry twice; in DatecsInit that means datecsInit is called twice.
		getState().Entry(this);
		return;
	}

	/**
	 * Calls the <i>DatecsError()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void DatecsError() {
		// Every event method has this shape: _transition names the event only while the state
		// handles it, so Default can put that name in its exception message. DatecsError is
		// accepted by sixteen states, each moving to ReaderMap.DatecsError with no owner call. In
		// states such as ReadyForTransaction, DatecsValidateCard, ProcessCVM and ManualEntry it
		// throws instead.
		_transition = "DatecsError";
		getState().DatecsError(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>DatecsInitialized()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void DatecsInitialized() {
		_transition = "DatecsInitialized";
		// Only DatecsInit accepts this event, moving to ReadyForTransaction; in every other state
		// it reaches Default.
		getState().DatecsInitialized(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>DatecsTransactionDecisionMade()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void DatecsTransactionDecisionMade(TransactionDecision decision) {
		_transition = "DatecsTransactionDecisionMade";
		// Only DatecsTransactionDecision accepts this event. It maps ONLINE, DECLINED and APPROVED
		// to outcome states. Any other value, null included, reaches Default and throws.
		getState().DatecsTransactionDecisionMade(this, decision);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVApproveTransaction()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVApproveTransaction() {
		_transition = "EMVApproveTransaction";
		// Accepted only in AuthorizationOnline, which moves to ApprovedOnline;
		// EMVDeclineTransaction likewise moves AuthorizationOnline to DeclinedOnline and is
		// refused everywhere else.
		getState().EMVApproveTransaction(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVChangeAmount()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVChangeAmount(Long amount, POSCurrency currency) {
		_transition = "EMVChangeAmount";
		// Amount and currency reach the owner only in the four DCC ask-user states. Each stores
		// both values and calls emvAmountChanged without leaving the state; elsewhere the event
		// throws.
		getState().EMVChangeAmount(this, amount, currency);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVDCCQuestion()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVDCCQuestion(DCCInfo dccInfo) {
		_transition = "EMVDCCQuestion";
		// Accepted in the four DCC decision states: chip, magstripe with PIN, magstripe without
		// PIN and MOTO. Each stores dccInfo on the owner and moves to the matching ask-user state,
		// whose Entry presents the question.
		getState().EMVDCCQuestion(this, dccInfo);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVDeclineTransaction()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVDeclineTransaction() {
		_transition = "EMVDeclineTransaction";
		getState().EMVDeclineTransaction(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVEnterPIN()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVEnterPIN() {
		_transition = "EMVEnterPIN";
		// The owner call differs by state, and none of them leaves the state: emvPinEntered in
		// ProcessCVM and DatecsTransactionDecision, emvPinEnteredWanted in EMVEnterPIN,
		// promptPINEntry in EMVEnterPINMagstripe.
		getState().EMVEnterPIN(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVGetNextCVM()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVGetNextCVM() {
		_transition = "EMVGetNextCVM";
		// The reported CVM depends on the state. It is VERIFIED in DatecsTransactionDecision and
		// the magstripe-without-PIN states, and PIN in EMVEnterPIN and the magstripe-with-PIN
		// states. ProcessCVM calls emvNextCVMWanted, and the two chip DCC states first check that
		// the card is still in the smart-card reader.
		getState().EMVGetNextCVM(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVInit()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVInit() {
		_transition = "EMVInit";
		// Accepted only in Uninitialized; a second EMVInit after initialization throws.
		getState().EMVInit(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVInsertCard()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVInsertCard() {
		_transition = "EMVInsertCard";
		// Accepted only in ReadyForTransaction. Failure paths that return to ReadyForTransaction
		// therefore need a fresh EMVInsertCard to try again.
		getState().EMVInsertCard(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVMakeTransactionDecision()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVMakeTransactionDecision() {
		_transition = "EMVMakeTransactionDecision";
		// Accepted in DatecsTransactionDecision, which first checks for a replaced card, and in
		// the two MOTO DCC states, which leave for DatecsTransactionDecision after asking the
		// reader for a decision.
		getState().EMVMakeTransactionDecision(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>EMVValidateCard()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void EMVValidateCard() {
		_transition = "EMVValidateCard";
		// No state leaves on this event. DatecsInsertCard, DatecsValidateCard,
		// DatecsValidContactlessCardInserted and MobileTransactionStarted call
		// emvCardValidationFinishedWanted; the other accepting states report VALID at once.
		getState().EMVValidateCard(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>StartManualEntry()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void StartManualEntry() {
		_transition = "StartManualEntry";
		// Accepted only in ReadyForTransaction, leading to ManualEntry.
		getState().StartManualEntry(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>acceptDCC()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void acceptDCC() {
		_transition = "acceptDCC";
		// acceptDCC and rejectDCC are accepted only in the four ask-user DCC states, and both only
		// notify the owner and keep the state.
		getState().acceptDCC(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>cancelled()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void cancelled() {
		_transition = "cancelled";
		// This event moves DatecsInsertCard, ManualEntry, ProcessCVM, EMVEnterPIN,
		// EMVEnterPINMagstripe and EMVDCCDecisionMoto to Cancelled without any owner call.
		// Cancelled, InvalidCardEntered and DeclinedOffline ignore it, and every other state
		// throws.
		getState().cancelled(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>dccRequestReceived()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void dccRequestReceived(DatecsTlvTags transactionResult) {
		_transition = "dccRequestReceived";
		// Accepted only in DatecsValidateCard, which moves to EMVDCCDecisionChip.
		getState().dccRequestReceived(this, transactionResult);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>finished()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void finished(DatecsTlvTags transactionResult) {
		_transition = "finished";
		// Each state that accepts finished tests getTransactionResult branch by branch, often
		// together with getDeclineReason or getUsedInterface. In ApprovedOnline, DatecsInsertCard
		// and several others, a combination that no branch matches falls to Default and throws.
		getState().finished(this, transactionResult);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>onlineAuth()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void onlineAuth(DatecsTlvTags transactionResult) {
		_transition = "onlineAuth";
		// onlineAuth is taken in EMVEnterPIN, ProcessCVM, DatecsReadCardAfterDCCDecisionChip,
		// DatecsValidateCard, DatecsValidContactlessCardInserted and ManualEntry. Each stores the
		// tags on the owner, except the chip-feasible magstripe case in DatecsValidateCard.
		getState().onlineAuth(this, transactionResult);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>pinEntryForMagstripeCancelledByUser()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void pinEntryForMagstripeCancelledByUser() {
		_transition = "pinEntryForMagstripeCancelledByUser";
		// This event and the next three magstripe PIN events are accepted only in
		// EMVEnterPINMagstripe; in any other state they throw.
		getState().pinEntryForMagstripeCancelledByUser(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>pinEntryForMagstripeTimeoutOccured()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void pinEntryForMagstripeTimeoutOccured() {
		_transition = "pinEntryForMagstripeTimeoutOccured";
		getState().pinEntryForMagstripeTimeoutOccured(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>pinEntryInternalErrorOccured()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void pinEntryInternalErrorOccured(int errorStatus) {
		_transition = "pinEntryInternalErrorOccured";
		// errorStatus arrives in EMVEnterPINMagstripe as returnStatus and is appended to the error
		// message reported to the owner.
		getState().pinEntryInternalErrorOccured(this, errorStatus);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>pinForMagstripeHasBeenEntered()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void pinForMagstripeHasBeenEntered() {
		_transition = "pinForMagstripeHasBeenEntered";
		getState().pinForMagstripeHasBeenEntered(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>rejectDCC()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void rejectDCC() {
		_transition = "rejectDCC";
		getState().rejectDCC(this);
		_transition = "";
		return;
	}

	/**
	 * Calls the <i>updateUI()</i> method of the
	 * FSM's current state.
	 */
	public synchronized void updateUI(PinpadMessage message) {
		_transition = "updateUI";
		// Screen messages drive transitions, not only display. PLEASE_ENTER_PIN, for instance,
		// moves four other states into EMVEnterPIN. DatecsInsertCard, DatecsValidateCard,
		// DatecsReadCardAfterDCCDecisionChip, ManualEntry and the end states ignore messages they
		// do not map, instead of throwing.
		getState().updateUI(this, message);
		_transition = "";
		return;
	}

	/**
	 * Looks a state up by the id it was built with, since each _States index equals that state's
	 * id. valueOf(20) gives DatecsTransactionDecision and valueOf(30) gives DatecsError; 31 or any
	 * negative id throws ArrayIndexOutOfBoundsException.
	 */
	public ContactlessCardReaderState valueOf(int stateId)
		throws ArrayIndexOutOfBoundsException {
		return _States[stateId];
	}

	/**
	 * Returns the current state of the FSM.
	 */
	public ContactlessCardReaderState getState() throws StateUndefinedException {
		// _state is null between clearState and setState inside a transition action. Any event
		// fired from an owner callback at that moment throws StateUndefinedException instead of
		// acting on an unfinished transition.
		if (_state == null) {
			throw(new StateUndefinedException());
		}
		return((ContactlessCardReaderState) _state);
	}

	/**
	 * Every state handler reaches the owner through this; it returns null after deserialization
	 * until setOwner is called.
	 */
	protected ContactlessCardReader getOwner() {
		return(_owner);
	}

	/**
	 * Needed after readObject because _owner is transient. A null argument is rejected here with
	 * NullPointerException rather than failing later inside a handler.
	 */
	public void setOwner(ContactlessCardReader owner) {
		if (owner == null) {
			throw(
				new NullPointerException(
					"null owner"));
		}
		else {
			_owner = owner;
		}

		return;
	}

	/**
	 * Writes ints only: the stack depth, each stacked state's id from index 0 upward, then the
	 * current state's id. For an empty stack and current state AuthorizationOnline, the stream
	 * gets 0 then 21.
	 */
	private void writeObject(ObjectOutputStream ostream)
		throws IOException {
		int size, i;

		// A null stack and an empty one both write a depth of 0.
		if (_stateStack == null) {
			size = 0;
		}
		else {
			size = _stateStack.size();
		}

		ostream.writeInt(size);

		for (i = 0; i < size; ++i) {
			ostream.writeInt(((ContactlessCardReaderState) _stateStack.get(i)).getId());
		}

		// Written after the stack so readObject can read in the same order. _state must be set
		// when serializing, since getId is called on it directly.
		ostream.writeInt(_state.getId());

		return;
	}

	/**
	 * Reads back exactly what writeObject wrote, in the same order. Ids map to the shared
	 * ReaderMap singletons through _States, so identity comparisons against ReaderMap constants
	 * still hold after reading.
	 */
	private void readObject(ObjectInputStream istream)
		throws IOException {
		int size, i;

		size = istream.readInt();

		// A written depth of 0 restores a null stack, not an empty Stack.
		if (size == 0) {
			_stateStack = null;
		}
		else {
			_stateStack = new Stack<>();

			for (i = 0; i < size; ++i) {
				// Calling add(i, ...) with rising i rebuilds the stack in the order writeObject
				// used. An id outside 0 to 30 throws ArrayIndexOutOfBoundsException, which is
				// unchecked and so is not among the declared IOExceptions.
				_stateStack.add(i, _States[istream.readInt()]);
			}
		}

		// The owner is not restored here; call setOwner before firing events whose handlers use
		// it.
		_state = _States[istream.readInt()];

		return;
	}

	/**
	 * Not serialized; see setOwner for restoring it.
	 */
	private transient ContactlessCardReader _owner;
	/**
	 * The position in this array must equal each state's id, because valueOf and readObject index
	 * it by id. A new state must be appended with the next free id. ReaderMap.Default, with id -1,
	 * is not in the array, so it can never be restored.
	 */
	private static transient ContactlessCardReaderState[] _States =
	{
		ReaderMap.Uninitialized,
		ReaderMap.DatecsInit,
		ReaderMap.ReadyForTransaction,
		ReaderMap.ManualEntry,
		ReaderMap.DatecsInsertCard,
		ReaderMap.DatecsValidContactlessCardInserted,
		ReaderMap.MobileTransactionStarted,
		ReaderMap.DatecsValidateCard,
		ReaderMap.EMVDCCDecisionChip,
		ReaderMap.EMVDCCAskUserDecisionChip,
		ReaderMap.DatecsReadCardAfterDCCDecisionChip,
		ReaderMap.ProcessCVM,
		ReaderMap.EMVDCCDecisionMagstripeWithPIN,
		ReaderMap.EMVAskUserDCCDecisionMagstripeWithPIN,
		ReaderMap.EMVEnterPINMagstripe,
		ReaderMap.EMVDCCDecisionMagstripeWithoutPIN,
		ReaderMap.EMVAskUserDCCDecisionMagstripeWithoutPIN,
		ReaderMap.EMVDCCDecisionMoto,
		ReaderMap.EMVAskUserDCCDecisionMoto,
		ReaderMap.EMVEnterPIN,
		ReaderMap.DatecsTransactionDecision,
		ReaderMap.AuthorizationOnline,
		ReaderMap.AuthorizationOffline,
		ReaderMap.DeclinedOnline,
		ReaderMap.ApprovedOnline,
		ReaderMap.DeclinedOffline,
		ReaderMap.InvalidCardEntered,
		ReaderMap.Cancelled,
		ReaderMap.ApprovedOnlineFinished,
		ReaderMap.DeclinedOnlineFinished,
		ReaderMap.DatecsError,
	};
	/**
	 * End state for reader errors: none of its handlers changes state. It swallows finished and
	 * updateUI, so late reports from the reader do not throw. Any other event, a repeated
	 * DatecsError included, reaches Default and throws.
	 */
	private static final class ReaderMap_DatecsError
		extends ReaderMap_Default {
		private ReaderMap_DatecsError(String name, int id) {
			super(name, id);
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			// ignored in this state
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			// ignored in this state
		}

	}
	/**
	 * Entered from DeclinedOnline, or from ApprovedOnline when the final result is DECLINED. It
	 * changes state on no event, ignores late finished and updateUI calls, and throws on
	 * everything else.
	 */
	private static final class ReaderMap_DeclinedOnlineFinished
		extends ReaderMap_Default {
		private ReaderMap_DeclinedOnlineFinished(String name, int id) {
			super(name, id);
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			// ignored, the transaction has already been declined
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			// ignored, the transaction has already been declined
		}

	}
	/**
	 * Entered from ApprovedOnline on an APPROVED result. Like the declined counterpart, it only
	 * absorbs finished and updateUI.
	 */
	private static final class ReaderMap_ApprovedOnlineFinished
		extends ReaderMap_Default {
		private ReaderMap_ApprovedOnlineFinished(String name, int id) {
			super(name, id);
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			// ignored, the transaction has already been approved
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			// ignored, the transaction has already been approved
		}

	}
	/**
	 * Shared end state for user cancels, timeouts, collisions, card removal and read errors. Like
	 * InvalidCardEntered and DeclinedOffline, it also ignores cancelled, so a cancel that arrives
	 * after the transaction has ended does not throw.
	 */
	private static final class ReaderMap_Cancelled
		extends ReaderMap_Default {
		private ReaderMap_Cancelled(String name, int id) {
			super(name, id);
		}

		protected void cancelled(ContactlessReaderContext context) {
			// ignored, the transaction is already cancelled
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			// ignored, the transaction is already cancelled
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			// ignored, the transaction is already cancelled
		}

	}
	/**
	 * Reached from DatecsValidateCard after the owner has received the tags and a BLOCKED
	 * validation result; no event leaves it.
	 */
	private static final class ReaderMap_InvalidCardEntered
		extends ReaderMap_Default {
		private ReaderMap_InvalidCardEntered(String name, int id) {
			super(name, id);
		}

		protected void cancelled(ContactlessReaderContext context) {
			// ignored after an invalid card
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			// ignored after an invalid card
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			// ignored after an invalid card
		}

	}
	/**
	 * Offline decline: the outcome is reported in Entry. Afterwards only cancelled, finished and
	 * updateUI are tolerated, and no event changes state.
	 */
	private static final class ReaderMap_DeclinedOffline
		extends ReaderMap_Default {
		private ReaderMap_DeclinedOffline(String name, int id) {
			super(name, id);
		}

		/**
		 * Runs as soon as DatecsTransactionDecision receives a DECLINED decision, so the owner
		 * hears DECLINED inside that same DatecsTransactionDecisionMade call.
		 */
		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.emvTransactionDecisionMade(TransactionDecision.DECLINED);
			}
		}

		protected void cancelled(ContactlessReaderContext context) {
			// ignored after an offline decline
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			// ignored after an offline decline
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			// ignored after an offline decline
		}

	}
	/**
	 * Waits for the reader's final result after the approval has been passed to it. PROCESSING,
	 * APPROVED and DECLINED screen messages are ignored meanwhile.
	 */
	private static final class ReaderMap_ApprovedOnline
		extends ReaderMap_Default {
		private ReaderMap_ApprovedOnline(String name, int id) {
			super(name, id);
		}

		/**
		 * Runs on EMVApproveTransaction from AuthorizationOnline and passes the approval to the
		 * reader; the final result arrives later through finished.
		 */
		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.datecsApproveTransaction();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			// Plain transition with no owner action: the old state's Exit, then the new state,
			// then its Entry. No state in this file overrides Exit, so it currently does nothing.
			// Exit must still run before setState, so that it runs while the old state is current.
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		/**
		 * The reader's final result decides the end. DECLINED goes to DeclinedOnlineFinished
		 * through emvTransactionDeclined. END_APPLICATION is reported as a read error and ends in
		 * Cancelled. APPROVED goes to ApprovedOnlineFinished. Any other result throws.
		 */
		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			if (finished.getTransactionResult() == TransactionResult.DECLINED) {
				context.getState().Exit(context);
				// clearState leaves no current state while the owner callback runs, so a nested
				// event from that callback fails in getState. The finally block sets the target
				// and runs its Entry even if the callback throws; the exception then still
				// propagates. If Entry itself throws, Java replaces the callback's exception with
				// that one.
				context.clearState();
				try {
					{
						ctxt.emvTransactionDeclined();
					}
				}
				finally {
					context.setState(ReaderMap.DeclinedOnlineFinished);
					context.getState().Entry(context);
				}
			}
			else if (finished.getTransactionResult() == TransactionResult.END_APPLICATION) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Error during reading EMV card"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if (finished.getTransactionResult() == TransactionResult.APPROVED) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvTransactionApproved();
					}
				}
				finally {
					context.setState(ReaderMap.ApprovedOnlineFinished);
					context.getState().Entry(context);
				}
			}
			else {
				// Falling to super means Default. A TRY_ANOTHER_INTERFACE result here, for
				// example, throws TransitionUndefinedException naming ReaderMap.ApprovedOnline and
				// finished.
				super.finished(context, finished);
			}
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			if ((message == PinpadMessage.PROCESSING) || (message == PinpadMessage.APPROVED) || (message == PinpadMessage.DECLINED)) {
				// Ignore those messages.
			}
			else {
				super.updateUI(context, message);
			}
		}

	}
	/**
	 * Online decline: Entry passes the decline to the reader, and the next finished event of any
	 * result ends the transaction as declined.
	 */
	private static final class ReaderMap_DeclinedOnline
		extends ReaderMap_Default {
		private ReaderMap_DeclinedOnline(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.datecsDeclineTransaction();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		/**
		 * The result in the tags is not examined; any finished event here leads to
		 * emvTransactionDeclined and DeclinedOnlineFinished.
		 */
		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvTransactionDeclined();
				}
			}
			finally {
				context.setState(ReaderMap.DeclinedOnlineFinished);
				context.getState().Entry(context);
			}
		}

		/**
		 * DECLINED is the only message ignored here; any other screen message throws through
		 * Default.
		 */
		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			if (message == PinpadMessage.DECLINED) {
				// Ignore this message.
			}
			else {
				super.updateUI(context, message);
			}
		}

	}
	/**
	 * Offline approval: Entry reports APPROVED to the owner. The state overrides no event, so
	 * every later event, finished and cancelled included, throws TransitionUndefinedException.
	 */
	private static final class ReaderMap_AuthorizationOffline
		extends ReaderMap_Default {
		private ReaderMap_AuthorizationOffline(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.emvTransactionDecisionMade(TransactionDecision.APPROVED);
			}
		}

	}
	/**
	 * Online authorization: Entry tells the owner the decision is ONLINE. The machine then waits
	 * for EMVApproveTransaction or EMVDeclineTransaction, and every other event throws.
	 */
	private static final class ReaderMap_AuthorizationOnline
		extends ReaderMap_Default {
		private ReaderMap_AuthorizationOnline(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.emvTransactionDecisionMade(TransactionDecision.ONLINE);
			}
		}

		protected void EMVApproveTransaction(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.ApprovedOnline);
			context.getState().Entry(context);
		}

		protected void EMVDeclineTransaction(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DeclinedOnline);
			context.getState().Entry(context);
		}

	}
	/**
	 * Collects the transaction decision. Owner requests arriving here (EMVEnterPIN, EMVGetNextCVM,
	 * EMVValidateCard, EMVMakeTransactionDecision) are answered without leaving the state.
	 * DatecsTransactionDecisionMade is what moves the machine to an outcome. The state has no
	 * Entry, so arriving here runs nothing.
	 */
	private static final class ReaderMap_DatecsTransactionDecision
		extends ReaderMap_Default {
		private ReaderMap_DatecsTransactionDecision(String name, int id) {
			super(name, id);
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		/**
		 * Maps the three decisions to outcome states whose Entry reports the decision to the
		 * owner. Null, or any other TransactionDecision value, fails every comparison and reaches
		 * Default.
		 */
		protected void DatecsTransactionDecisionMade(ContactlessReaderContext context, TransactionDecision decision) {
			if (decision == TransactionDecision.ONLINE) {
				context.getState().Exit(context);
				context.setState(ReaderMap.AuthorizationOnline);
				context.getState().Entry(context);
			}
			else if (decision == TransactionDecision.DECLINED) {
				context.getState().Exit(context);
				context.setState(ReaderMap.DeclinedOffline);
				context.getState().Entry(context);
			}
			else if (decision == TransactionDecision.APPROVED) {
				context.getState().Exit(context);
				context.setState(ReaderMap.AuthorizationOffline);
				context.getState().Entry(context);
			}
			else {
				super.DatecsTransactionDecisionMade(context, decision);
			}
		}

		/**
		 * Internal transition: the state is saved, cleared while the owner callback runs, and
		 * restored in finally, with no Exit or Entry. The machine therefore stays in
		 * DatecsTransactionDecision even if emvPinEntered throws. The same save-clear-restore
		 * shape recurs for every event that keeps its state.
		 */
		protected void EMVEnterPIN(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvPinEntered();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		/**
		 * The CVM is reported as VERIFIED here, while EMVEnterPIN reports PIN for the same event.
		 */
		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvNextCVMReceived(CardholderVerificationMethod.VERIFIED);
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void EMVMakeTransactionDecision(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			// A replaced card aborts with EMVErrorStatus.ABORTED and ends in Cancelled.
			// EMVDCCDecisionChip calls rememberInsertedCard when a DCC request arrives; whether
			// the card counts as replaced is answered by the owner.
			if (ctxt.hasCardBeenReplaced()) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVProcessingError(EMVErrorStatus.ABORTED, "Invalid card inserted, card was changed"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else {
				// Otherwise the decision request goes to the reader and the state is kept, so the
				// DatecsTransactionDecisionMade that follows is handled here.
				ContactlessCardReaderState endState = context.getState();
				context.clearState();
				try {
					{
						ctxt.datecsMakeTransactionDecision();
					}
				}
				finally {
					context.setState(endState);
				}
			}
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinished(CardValidationResult.VALID);
				}
			}
			finally {
				context.setState(endState);
			}
		}

	}
	/**
	 * Waits while the PIN is entered on the pin pad. The reader's outcome arrives as finished or
	 * onlineAuth, and both usually continue to DatecsTransactionDecision. The state also answers
	 * EMVEnterPIN, EMVGetNextCVM and EMVValidateCard without leaving.
	 */
	private static final class ReaderMap_EMVEnterPIN
		extends ReaderMap_Default {
		private ReaderMap_EMVEnterPIN(String name, int id) {
			super(name, id);
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		/**
		 * Asks the owner through emvPinEnteredWanted, not emvPinEntered as ProcessCVM and
		 * DatecsTransactionDecision do; the state is kept either way.
		 */
		protected void EMVEnterPIN(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvPinEnteredWanted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvNextCVMReceived(CardholderVerificationMethod.PIN);
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinished(CardValidationResult.VALID);
				}
			}
			finally {
				context.setState(endState);
			}
		}

		/**
		 * A cancel here calls no owner method, unlike an END_APPLICATION result with CANCELED in
		 * finished, which reports an EMVCancelledError first.
		 */
		protected void cancelled(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.Cancelled);
			context.getState().Entry(context);
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			// Only END_APPLICATION with TIMEOUT or CANCELED ends in Cancelled. Every other result
			// continues to DatecsTransactionDecision with the same three owner calls, including
			// END_APPLICATION with FAILED whether or not the PIN try limit is exceeded. getTVR is
			// consulted only for END_APPLICATION results, because && stops early otherwise.
			if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && finished.getTVR().pinTryLimitExceeded() && (finished.getDeclineReason() == DeclineReason.FAILED)) {
				// PIN try limit exceeded: continue to the transaction decision.
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvPinEnteredIfWanted();
						ctxt.setTransactionResult(finished);
						ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.VERIFIED);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsTransactionDecision);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.TIMEOUT)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Transaction timeout during waiting for a pin entry"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.CANCELED)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVCancelledError(EMVErrorStatus.PIN_ENTRY_CANCELLED, "Transaction has been canceled by user during waiting for a pin entry"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else {
				// Example: APPROVED or DECLINED tags, or END_APPLICATION with decline reason
				// FAILED and no exceeded limit, all land here.
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvPinEnteredIfWanted();
						ctxt.setTransactionResult(finished);
						ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.VERIFIED);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsTransactionDecision);
					context.getState().Entry(context);
				}
			}
		}

		/**
		 * Handled like an ordinary finished result: the tags are stored, the CVM is reported as
		 * VERIFIED and the machine moves on to DatecsTransactionDecision.
		 */
		protected void onlineAuth(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvPinEnteredIfWanted();
					ctxt.setTransactionResult(finished);
					ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.VERIFIED);
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		/**
		 * Any message other than PROCESSING or PLEASE_ENTER_PIN throws through Default.
		 */
		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			ContactlessCardReader ctxt = context.getOwner();
			if (message == PinpadMessage.PROCESSING) {
				// Ignore this message.
			}
			else if (message == PinpadMessage.PLEASE_ENTER_PIN) {
				// A repeated PIN prompt means the entered PIN was incorrect.
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.pinIncorectEntered();
					}
				}
				finally {
					// Self-transition back into EMVEnterPIN. Exit and Entry run, but neither is
					// overridden for this state, so the only effect is the pinIncorectEntered
					// callback.
					context.setState(ReaderMap.EMVEnterPIN);
					context.getState().Entry(context);
				}
			}
			else {
				super.updateUI(context, message);
			}
		}

	}
	/**
	 * Shows the DCC question after manual entry and stays while the user answers. Amount changes,
	 * acceptDCC and rejectDCC are all handled in place, and EMVMakeTransactionDecision leaves for
	 * DatecsTransactionDecision.
	 */
	private static final class ReaderMap_EMVAskUserDCCDecisionMoto
		extends ReaderMap_Default {
		private ReaderMap_EMVAskUserDCCDecisionMoto(String name, int id) {
			super(name, id);
		}

		/**
		 * Runs on entry from EMVDCCDecisionMoto, after setDccInfo has stored the offer on the
		 * owner.
		 */
		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.presentDCCInfoQuestion();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		/**
		 * The setters run before emvAmountChanged, so the owner already holds the new amount and
		 * currency when it is notified. Neither value is checked for null here.
		 */
		protected void EMVChangeAmount(ContactlessReaderContext context, Long amount, POSCurrency currency) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.setTransactionAmount(amount);
					ctxt.setTransactionCurrency(currency);
					ctxt.emvAmountChanged();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		/**
		 * The decision request is made as the transition action, before DatecsTransactionDecision
		 * is entered. That state has no Entry, so nothing else runs on arrival.
		 */
		protected void EMVMakeTransactionDecision(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.datecsMakeTransactionDecision();
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		/**
		 * Accepting or rejecting only notifies the owner; the state is kept until
		 * EMVMakeTransactionDecision.
		 */
		protected void acceptDCC(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvDCCAccepted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void rejectDCC(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvDCCRejected();
				}
			}
			finally {
				context.setState(endState);
			}
		}

	}
	/**
	 * Reached only from ManualEntry after onlineAuth. A DCC offer (EMVDCCQuestion) leads to the
	 * ask-user state, while EMVMakeTransactionDecision skips the question and goes straight to
	 * DatecsTransactionDecision.
	 */
	private static final class ReaderMap_EMVDCCDecisionMoto
		extends ReaderMap_Default {
		private ReaderMap_EMVDCCDecisionMoto(String name, int id) {
			super(name, id);
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVDCCQuestion(ContactlessReaderContext context, DCCInfo dccInfo) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setDccInfo(dccInfo);
				}
			}
			finally {
				context.setState(ReaderMap.EMVAskUserDCCDecisionMoto);
				context.getState().Entry(context);
			}
		}

		protected void EMVMakeTransactionDecision(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.datecsMakeTransactionDecision();
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		protected void cancelled(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.Cancelled);
			context.getState().Entry(context);
		}

	}
	/**
	 * Magstripe card with no PIN: same question handling as the MOTO variant. Here the way out is
	 * EMVGetNextCVM, which reports VERIFIED and moves to DatecsTransactionDecision.
	 */
	private static final class ReaderMap_EMVAskUserDCCDecisionMagstripeWithoutPIN
		extends ReaderMap_Default {
		private ReaderMap_EMVAskUserDCCDecisionMagstripeWithoutPIN(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.presentDCCInfoQuestion();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVChangeAmount(ContactlessReaderContext context, Long amount, POSCurrency currency) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.setTransactionAmount(amount);
					ctxt.setTransactionCurrency(currency);
					ctxt.emvAmountChanged();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvNextCVMReceived(CardholderVerificationMethod.VERIFIED);
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		protected void acceptDCC(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvDCCAccepted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void rejectDCC(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvDCCRejected();
				}
			}
			finally {
				context.setState(endState);
			}
		}

	}
	/**
	 * Entered from DatecsValidateCard on onlineAuth for any card that is neither a chip-feasible
	 * magstripe nor a magstripe with PIN as CVM. EMVGetNextCVM here skips the DCC question and
	 * goes to the decision state.
	 */
	private static final class ReaderMap_EMVDCCDecisionMagstripeWithoutPIN
		extends ReaderMap_Default {
		private ReaderMap_EMVDCCDecisionMagstripeWithoutPIN(String name, int id) {
			super(name, id);
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVDCCQuestion(ContactlessReaderContext context, DCCInfo dccInfo) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setDccInfo(dccInfo);
				}
			}
			finally {
				context.setState(ReaderMap.EMVAskUserDCCDecisionMagstripeWithoutPIN);
				context.getState().Entry(context);
			}
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvNextCVMReceived(CardholderVerificationMethod.VERIFIED);
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		/**
		 * Reports VALID without moving; DatecsValidateCard already reported VALID before entering
		 * this state.
		 */
		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinished(CardValidationResult.VALID);
				}
			}
			finally {
				context.setState(endState);
			}
		}

	}
	/**
	 * Magstripe PIN entry. EMVEnterPIN only prompts, and the outcome arrives through the pinEntry
	 * events or pinForMagstripeHasBeenEntered. A user cancel, a timeout and an internal error each
	 * call emvError first, but the internal error ends in DatecsError rather than Cancelled.
	 */
	private static final class ReaderMap_EMVEnterPINMagstripe
		extends ReaderMap_Default {
		private ReaderMap_EMVEnterPINMagstripe(String name, int id) {
			super(name, id);
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVEnterPIN(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.promptPINEntry();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		/**
		 * A plain cancel calls no owner method, unlike pinEntryForMagstripeCancelledByUser, which
		 * reports PIN_ENTRY_CANCELLED first.
		 */
		protected void cancelled(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.Cancelled);
			context.getState().Entry(context);
		}

		/**
		 * Only END_APPLICATION with TIMEOUT is handled; any other finished result throws through
		 * Default.
		 */
		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.TIMEOUT)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Transaction timeout during waiting for a pin entry"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else {
				super.finished(context, finished);
			}
		}

		protected void pinEntryForMagstripeCancelledByUser(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvError(new EMVCancelledError(EMVErrorStatus.PIN_ENTRY_CANCELLED, "Transaction has been canceled, PIN entering has been cancelled by user"));
				}
			}
			finally {
				context.setState(ReaderMap.Cancelled);
				context.getState().Entry(context);
			}
		}

		protected void pinEntryForMagstripeTimeoutOccured(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvError(new CardReaderError("Transaction timeout during waiting for a pin entry"));
				}
			}
			finally {
				context.setState(ReaderMap.Cancelled);
				context.getState().Entry(context);
			}
		}

		protected void pinEntryInternalErrorOccured(ContactlessReaderContext context, int returnStatus) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					// The status code is appended to the message, so a returnStatus of -3 gives
					// "...Status code: -3".
					ctxt.emvError(new CardReaderError("Internal error occured during waiting for a pin entry. Status code: " + returnStatus));
				}
			}
			finally {
				context.setState(ReaderMap.DatecsError);
				context.getState().Entry(context);
			}
		}

		/**
		 * emvPinEntered is called unconditionally here, while the CVM report goes through the
		 * IfWanted variant. The machine then waits in DatecsTransactionDecision.
		 */
		protected void pinForMagstripeHasBeenEntered(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvPinEntered();
					ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.VERIFIED);
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

	}
	/**
	 * Magstripe card with PIN: same DCC question handling. Here EMVGetNextCVM reports PIN and
	 * leads to EMVEnterPINMagstripe, so PIN entry comes before the decision.
	 */
	private static final class ReaderMap_EMVAskUserDCCDecisionMagstripeWithPIN
		extends ReaderMap_Default {
		private ReaderMap_EMVAskUserDCCDecisionMagstripeWithPIN(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.presentDCCInfoQuestion();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVChangeAmount(ContactlessReaderContext context, Long amount, POSCurrency currency) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.setTransactionAmount(amount);
					ctxt.setTransactionCurrency(currency);
					ctxt.emvAmountChanged();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvNextCVMReceived(CardholderVerificationMethod.PIN);
				}
			}
			finally {
				context.setState(ReaderMap.EMVEnterPINMagstripe);
				context.getState().Entry(context);
			}
		}

		protected void acceptDCC(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvDCCAccepted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void rejectDCC(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvDCCRejected();
				}
			}
			finally {
				context.setState(endState);
			}
		}

	}
	/**
	 * Entered from DatecsValidateCard when onlineAuth for a magstripe card names PIN as the CVM.
	 * EMVGetNextCVM here skips the DCC question and goes directly to magstripe PIN entry.
	 */
	private static final class ReaderMap_EMVDCCDecisionMagstripeWithPIN
		extends ReaderMap_Default {
		private ReaderMap_EMVDCCDecisionMagstripeWithPIN(String name, int id) {
			super(name, id);
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVDCCQuestion(ContactlessReaderContext context, DCCInfo dccInfo) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setDccInfo(dccInfo);
				}
			}
			finally {
				context.setState(ReaderMap.EMVAskUserDCCDecisionMagstripeWithPIN);
				context.getState().Entry(context);
			}
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.emvNextCVMReceived(CardholderVerificationMethod.PIN);
				}
			}
			finally {
				context.setState(ReaderMap.EMVEnterPINMagstripe);
				context.getState().Entry(context);
			}
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinished(CardValidationResult.VALID);
				}
			}
			finally {
				context.setState(endState);
			}
		}

	}
	/**
	 * Reached from DatecsValidContactlessCardInserted on an ONLINE_AUTHORISATION screen message.
	 * It answers owner requests in place. A PIN prompt moves it to EMVEnterPIN; finished or
	 * onlineAuth moves it to DatecsTransactionDecision. It has no DatecsError handler, so that
	 * event throws here.
	 */
	private static final class ReaderMap_ProcessCVM
		extends ReaderMap_Default {
		private ReaderMap_ProcessCVM(String name, int id) {
			super(name, id);
		}

		protected void EMVEnterPIN(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvPinEntered();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvNextCVMWanted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinished(CardValidationResult.VALID);
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void cancelled(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.Cancelled);
			context.getState().Entry(context);
		}

		/**
		 * finished and onlineAuth both store the tags and report VERIFIED, whatever result the
		 * tags carry.
		 */
		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setTransactionResult(finished);
					ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.VERIFIED);
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		protected void onlineAuth(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setTransactionResult(finished);
					ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.VERIFIED);
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		/**
		 * ONLINE_AUTHORISATION, PROCESSING and PRESENT_CARD are ignored. PLEASE_ENTER_PIN reports
		 * PIN as the CVM and moves to EMVEnterPIN. Anything else throws.
		 */
		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			ContactlessCardReader ctxt = context.getOwner();
			if ((message == PinpadMessage.ONLINE_AUTHORISATION) || (message == PinpadMessage.PROCESSING) || (message == PinpadMessage.PRESENT_CARD)) {
				// Ignore those messages.
			}
			else if (message == PinpadMessage.PLEASE_ENTER_PIN) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.PIN);
					}
				}
				finally {
					context.setState(ReaderMap.EMVEnterPIN);
					context.getState().Entry(context);
				}
			}
			else {
				super.updateUI(context, message);
			}
		}

	}
	/**
	 * Entered from the chip DCC states once the card is confirmed present. Entry asks the reader
	 * to continue reading the card, and finished, onlineAuth or a screen message decides the next
	 * state.
	 */
	private static final class ReaderMap_DatecsReadCardAfterDCCDecisionChip
		extends ReaderMap_Default {
		private ReaderMap_DatecsReadCardAfterDCCDecisionChip(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.readCardAfterDCCDecision();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		/**
		 * Branches are tested in order and the first match wins. END_APPLICATION with CANCELED
		 * gives the CANCELLED error. END_APPLICATION with FAILED, or any DECLINED result, gives
		 * the "Declined" error. END_APPLICATION with CARD_BLOCKED gives the blocked-card error. An
		 * APPROVED result falls to the last branch and continues to DatecsTransactionDecision.
		 */
		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.TIMEOUT)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Transaction timeout during waiting for card insertion"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.CANCELED)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVCancelledError(EMVErrorStatus.CANCELLED, "Transaction has been canceled by user"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION && finished.getDeclineReason() != DeclineReason.CARD_BLOCKED) || (finished.getTransactionResult() == TransactionResult.DECLINED)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVProcessingError(EMVErrorStatus.UNSPECIFIED, "Invalid card, transaction result - Declined"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.TRY_ANOTHER_INTERFACE) && (finished.getDeclineReason() == DeclineReason.INVALID_CARD)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVProcessingError(EMVErrorStatus.UNSPECIFIED, "Invalid card inserted"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.CARD_BLOCKED)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVProcessingError(EMVErrorStatus.UNSPECIFIED, "Card blocked inserted"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getUsedInterface() == CardEntryMode.ICC) && (finished.getTransactionResult() == TransactionResult.END_APPLICATION)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Error during reading EMV card"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else {
				// Any result not matched above, APPROVED included, is stored, and the CVM is
				// reported as VERIFIED before the decision state.
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.VERIFIED);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsTransactionDecision);
					context.getState().Entry(context);
				}
			}
		}

		protected void onlineAuth(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setTransactionResult(finished);
					ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.VERIFIED);
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		/**
		 * There is no fallback to Default here: messages other than PLEASE_ENTER_PIN and
		 * CARD_COLLISION are ignored rather than thrown.
		 */
		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			ContactlessCardReader ctxt = context.getOwner();
			if (message == PinpadMessage.PLEASE_ENTER_PIN) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.PIN);
					}
				}
				finally {
					context.setState(ReaderMap.EMVEnterPIN);
					context.getState().Entry(context);
				}
			}
			else if (message == PinpadMessage.CARD_COLLISION) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Card collision has been detected"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
		}

	}
	/**
	 * Asks the user about DCC for a chip card. Amount changes and the user's answer are handled in
	 * place. EMVGetNextCVM leaves, either to read the card or to cancel if the card was removed.
	 */
	private static final class ReaderMap_EMVDCCAskUserDecisionChip
		extends ReaderMap_Default {
		private ReaderMap_EMVDCCAskUserDecisionChip(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.presentDCCInfoQuestion();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVChangeAmount(ContactlessReaderContext context, Long amount, POSCurrency currency) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.setTransactionAmount(amount);
					ctxt.setTransactionCurrency(currency);
					ctxt.emvAmountChanged();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			// The card must still be in the smart-card reader. If it is, emvNextCVMWanted runs
			// before DatecsReadCardAfterDCCDecisionChip is entered, and that state's Entry resumes
			// reading. If not, the transaction aborts with ABORTED and ends in Cancelled.
			if (ctxt.isCardPresentInSmartCardReader()) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvNextCVMWanted();
					}
				}
				finally {
					context.setState(ReaderMap.DatecsReadCardAfterDCCDecisionChip);
					context.getState().Entry(context);
				}
			}
			else {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVProcessingError(EMVErrorStatus.ABORTED, "Card removed during DCC offer question"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
		}

		protected void acceptDCC(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvDCCAccepted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void rejectDCC(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvDCCRejected();
				}
			}
			finally {
				context.setState(endState);
			}
		}

	}
	/**
	 * Entered from DatecsValidateCard on dccRequestReceived. A DCC_REQUEST finished result is
	 * handled in place. EMVDCCQuestion then opens the ask-user state, or EMVGetNextCVM skips it
	 * and goes to read the card.
	 */
	private static final class ReaderMap_EMVDCCDecisionChip
		extends ReaderMap_Default {
		private ReaderMap_EMVDCCDecisionChip(String name, int id) {
			super(name, id);
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVDCCQuestion(ContactlessReaderContext context, DCCInfo dccInfo) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setDccInfo(dccInfo);
				}
			}
			finally {
				context.setState(ReaderMap.EMVDCCAskUserDecisionChip);
				context.getState().Entry(context);
			}
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			if (ctxt.isCardPresentInSmartCardReader()) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvNextCVMWanted();
					}
				}
				finally {
					context.setState(ReaderMap.DatecsReadCardAfterDCCDecisionChip);
					context.getState().Entry(context);
				}
			}
			else {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVProcessingError(EMVErrorStatus.ABORTED, "Card removed during DCC decision"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			// A DCC_REQUEST result keeps the state: the tags are stored, the card is remembered
			// and VALID is reported. Any other result throws, and cancelled is not handled in this
			// state either.
			if (finished.getTransactionResult() == TransactionResult.DCC_REQUEST) {
				ContactlessCardReaderState endState = context.getState();
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.rememberInsertedCard();
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
					}
				}
				finally {
					context.setState(endState);
				}
			}
			else {
				super.finished(context, finished);
			}
		}

	}
	/**
	 * Reads an inserted or presented card. The reader's answer arrives as finished, onlineAuth,
	 * dccRequestReceived or a PIN prompt, and each picks the next step.
	 */
	private static final class ReaderMap_DatecsValidateCard
		extends ReaderMap_Default {
		private ReaderMap_DatecsValidateCard(String name, int id) {
			super(name, id);
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinishedWanted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void dccRequestReceived(ContactlessReaderContext context, DatecsTlvTags dcc) {
			context.getState().Exit(context);
			context.setState(ReaderMap.EMVDCCDecisionChip);
			context.getState().Entry(context);
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			// Order matters. A contactless END_APPLICATION is a read error even when the reason is
			// CARD_BLOCKED. An ICC END_APPLICATION with CARD_BLOCKED gives BLOCKED and
			// InvalidCardEntered. An ICC END_APPLICATION with TIMEOUT gives the read error.
			if ((finished.getUsedInterface() == CardEntryMode.CONTACTLESS) && (finished.getTransactionResult() == TransactionResult.END_APPLICATION)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Error during reading EMV card"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.CARD_BLOCKED)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.BLOCKED);
					}
				}
				finally {
					context.setState(ReaderMap.InvalidCardEntered);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getUsedInterface() == CardEntryMode.ICC) && (finished.getTransactionResult() == TransactionResult.END_APPLICATION)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Error during reading EMV card"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.TRY_ANOTHER_INTERFACE) && (finished.getUsedInterface() == CardEntryMode.CONTACTLESS)) {
				// Contactless cannot be used for this card. The owner is told, contactless is
				// switched off, and the machine returns to ReadyForTransaction, from which
				// EMVInsertCard starts again.
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.CONTACTLESS_CANNOT_BE_USED);
						ctxt.dontUseContactlessInterface();
					}
				}
				finally {
					context.setState(ReaderMap.ReadyForTransaction);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() != TransactionResult.END_APPLICATION) && (finished.getTransactionResult() != TransactionResult.DECLINED)) {
				// Results other than END_APPLICATION and DECLINED count as a valid card and go to
				// the decision. Examples are APPROVED, or TRY_ANOTHER_INTERFACE from the ICC
				// interface.
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsTransactionDecision);
					context.getState().Entry(context);
				}
			}
			else {
				// What remains is END_APPLICATION from an interface other than CONTACTLESS or ICC
				// without CARD_BLOCKED, or a DECLINED result; both are reported as BLOCKED.
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.BLOCKED);
					}
				}
				finally {
					context.setState(ReaderMap.InvalidCardEntered);
					context.getState().Entry(context);
				}
			}
		}

		protected void onlineAuth(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			// A magstripe read from a card whose chip is usable is refused with
			// MAGSTRIPE_CANNOT_BE_USED, and the tags are not stored. Otherwise a magstripe read
			// with PIN as CVM goes to the with-PIN DCC state, and every other case, on any
			// interface, goes to the without-PIN one.
			if ((finished.getUsedInterface() == CardEntryMode.MAGSTRIPE) && (finished.chipFeasible())) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.MAGSTRIPE_CANNOT_BE_USED);
					}
				}
				finally {
					context.setState(ReaderMap.ReadyForTransaction);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getUsedInterface() == CardEntryMode.MAGSTRIPE) && (finished.getCVM() == CardholderVerificationMethod.PIN)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
					}
				}
				finally {
					context.setState(ReaderMap.EMVDCCDecisionMagstripeWithPIN);
					context.getState().Entry(context);
				}
			}
			else {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
					}
				}
				finally {
					context.setState(ReaderMap.EMVDCCDecisionMagstripeWithoutPIN);
					context.getState().Entry(context);
				}
			}
		}

		/**
		 * Only PLEASE_ENTER_PIN is acted on, moving to EMVEnterPIN after reporting VALID; other
		 * messages are ignored silently.
		 */
		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			ContactlessCardReader ctxt = context.getOwner();
			if (message == PinpadMessage.PLEASE_ENTER_PIN) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
					}
				}
				finally {
					context.setState(ReaderMap.EMVEnterPIN);
					context.getState().Entry(context);
				}
			}
		}

	}
	/**
	 * Entered on a SEE_PHONE message. It waits for the reader to end the attempt, then calls
	 * consumerDeviceTapped and returns to ReadyForTransaction. It overrides no updateUI, so any
	 * screen message here throws.
	 */
	private static final class ReaderMap_MobileTransactionStarted
		extends ReaderMap_Default {
		private ReaderMap_MobileTransactionStarted(String name, int id) {
			super(name, id);
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinishedWanted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		/**
		 * END_APPLICATION and CONTACTLESS_ERROR both lead back to ReadyForTransaction; any other
		 * result throws.
		 */
		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) || (finished.getTransactionResult() == TransactionResult.CONTACTLESS_ERROR)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.consumerDeviceTapped();
					}
				}
				finally {
					context.setState(ReaderMap.ReadyForTransaction);
					context.getState().Entry(context);
				}
			}
			else {
				super.finished(context, finished);
			}
		}

	}
	/**
	 * Entered on CARD_READ_OK_REMOVE from DatecsInsertCard. A following finished, onlineAuth or
	 * screen message decides whether the card can be used.
	 */
	private static final class ReaderMap_DatecsValidContactlessCardInserted
		extends ReaderMap_Default {
		private ReaderMap_DatecsValidContactlessCardInserted(String name, int id) {
			super(name, id);
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinishedWanted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		/**
		 * TRY_ANOTHER_INTERFACE or END_APPLICATION is refused without switching contactless off.
		 * APPROVED goes to the decision. DECLINED with
		 * switchInterfaceWhenOfflineAuthenticationFails is refused and switches contactless off.
		 * Any other DECLINED still goes to the decision, but with CVM INVALID. Remaining results
		 * throw.
		 */
		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			if ((finished.getTransactionResult() == TransactionResult.TRY_ANOTHER_INTERFACE) || (finished.getTransactionResult() == TransactionResult.END_APPLICATION)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.CONTACTLESS_CANNOT_BE_USED);
					}
				}
				finally {
					context.setState(ReaderMap.ReadyForTransaction);
					context.getState().Entry(context);
				}
			}
			else if (finished.getTransactionResult() == TransactionResult.APPROVED) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsTransactionDecision);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.DECLINED) && (finished.switchInterfaceWhenOfflineAuthenticationFails())) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.CONTACTLESS_CANNOT_BE_USED);
						ctxt.dontUseContactlessInterface();
					}
				}
				finally {
					context.setState(ReaderMap.ReadyForTransaction);
					context.getState().Entry(context);
				}
			}
			else if (finished.getTransactionResult() == TransactionResult.DECLINED) {
				// The decline is kept as the transaction result, so the owner sees a VALID card
				// with an INVALID CVM before the decision state.
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.setTransactionResult(finished);
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
						ctxt.emvNextCVMReceivedIfWanted(CardholderVerificationMethod.INVALID);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsTransactionDecision);
					context.getState().Entry(context);
				}
			}
			else {
				super.finished(context, finished);
			}
		}

		protected void onlineAuth(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setTransactionResult(finished);
					ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
				}
			}
			finally {
				context.setState(ReaderMap.DatecsTransactionDecision);
				context.getState().Entry(context);
			}
		}

		/**
		 * The listed messages are ignored. PLEASE_ENTER_PIN moves to EMVEnterPIN and
		 * ONLINE_AUTHORISATION moves to ProcessCVM, both after reporting VALID. Any other message
		 * throws.
		 */
		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			ContactlessCardReader ctxt = context.getOwner();
			if ((message == PinpadMessage.PRESENT_CARD) || (message == PinpadMessage.TRY_OTHER_CARD) || (message == PinpadMessage.APPROVED) ||
					(message == PinpadMessage.DECLINED) ||
					(message == PinpadMessage.INSERT_CARD) ||(message == PinpadMessage.CARD_READ_OK_REMOVE)) {
				// Ignore those messages.
			}
			else if (message == PinpadMessage.SEE_PHONE) {
				// Plain transition with no owner call. emvCardInserted is not repeated, since
				// DatecsInsertCard already reported CONTACTLESS when it moved here.
				context.getState().Exit(context);
				context.setState(ReaderMap.MobileTransactionStarted);
				context.getState().Entry(context);
			}
			else if (message == PinpadMessage.PLEASE_ENTER_PIN) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
					}
				}
				finally {
					context.setState(ReaderMap.EMVEnterPIN);
					context.getState().Entry(context);
				}
			}
			else if (message == PinpadMessage.ONLINE_AUTHORISATION) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardValidationFinishedIfWanted(CardValidationResult.VALID);
					}
				}
				finally {
					context.setState(ReaderMap.ProcessCVM);
					context.getState().Entry(context);
				}
			}
			else {
				super.updateUI(context, message);
			}
		}

	}
	/**
	 * Waits for a card. Entry starts the reader, and screen messages tell how the card was
	 * presented. Every finished result handled here is a failure ending in Cancelled, and any
	 * other result throws.
	 */
	private static final class ReaderMap_DatecsInsertCard
		extends ReaderMap_Default {
		private ReaderMap_DatecsInsertCard(String name, int id) {
			super(name, id);
		}

		/**
		 * Runs on every EMVInsertCard from ReadyForTransaction, so each new attempt restarts the
		 * reader.
		 */
		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.datecsInsertCard();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			ContactlessCardReaderState endState = context.getState();
			context.clearState();
			try {
				{
					ctxt.emvCardValidationFinishedWanted();
				}
			}
			finally {
				context.setState(endState);
			}
		}

		protected void cancelled(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.Cancelled);
			context.getState().Entry(context);
		}

		/**
		 * CONTACTLESS_ERROR is reported as a card collision, as is the CARD_COLLISION screen
		 * message. END_APPLICATION with a decline reason other than TIMEOUT, FAILED or CANCELED
		 * throws through Default.
		 */
		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			if (finished.getTransactionResult() == TransactionResult.CONTACTLESS_ERROR) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Card collision has been detected"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.TIMEOUT)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Transaction timeout during waiting for card insertion"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.TRY_ANOTHER_INTERFACE) && (finished.getDeclineReason() == DeclineReason.INVALID_CARD)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVProcessingError(EMVErrorStatus.UNSPECIFIED, "Invalid card inserted"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.FAILED)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVProcessingError(EMVErrorStatus.UNSPECIFIED, "Invalid card inserted"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else if ((finished.getTransactionResult() == TransactionResult.END_APPLICATION) && (finished.getDeclineReason() == DeclineReason.CANCELED)) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVCancelledError(EMVErrorStatus.CANCELLED, "Transaction has been canceled by user"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else {
				super.finished(context, finished);
			}
		}

		/**
		 * Each message fixes the entry mode given to emvCardInserted. TRY_OTHER_INTERFACE,
		 * SEE_PHONE and CARD_READ_OK_REMOVE report CONTACTLESS; TRY_OTHER_CARD and PROCESSING
		 * report ICC. SEE_PHONE and CARD_READ_OK_REMOVE have their own target states, and the
		 * others go to DatecsValidateCard. Unlisted messages are ignored.
		 */
		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			ContactlessCardReader ctxt = context.getOwner();
			if (message == PinpadMessage.TRY_OTHER_INTERFACE) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardInserted(CardEntryMode.CONTACTLESS);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsValidateCard);
					context.getState().Entry(context);
				}
			}
			else if (message == PinpadMessage.TRY_OTHER_CARD) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardInserted(CardEntryMode.ICC);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsValidateCard);
					context.getState().Entry(context);
				}
			}
			else if (message == PinpadMessage.PROCESSING) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardInserted(CardEntryMode.ICC);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsValidateCard);
					context.getState().Entry(context);
				}
			}
			else if (message == PinpadMessage.SEE_PHONE) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardInserted(CardEntryMode.CONTACTLESS);
					}
				}
				finally {
					context.setState(ReaderMap.MobileTransactionStarted);
					context.getState().Entry(context);
				}
			}
			else if (message == PinpadMessage.CARD_READ_OK_REMOVE) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvCardInserted(CardEntryMode.CONTACTLESS);
					}
				}
				finally {
					context.setState(ReaderMap.DatecsValidContactlessCardInserted);
					context.getState().Entry(context);
				}
			}
			else if (message == PinpadMessage.CARD_COLLISION) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new CardReaderError("Card collision has been detected"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
		}

	}
	/**
	 * Manual card entry. Entry starts it on the reader, and onlineAuth carries the entered data on
	 * to the MOTO DCC states. END_APPLICATION is reported as a user cancel, and all screen
	 * messages are ignored.
	 */
	private static final class ReaderMap_ManualEntry
		extends ReaderMap_Default {
		private ReaderMap_ManualEntry(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.datecsManualEntry();
			}
		}

		protected void cancelled(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.Cancelled);
			context.getState().Entry(context);
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			if (finished.getTransactionResult() == TransactionResult.END_APPLICATION) {
				context.getState().Exit(context);
				context.clearState();
				try {
					{
						ctxt.emvError(new EMVCancelledError(EMVErrorStatus.CANCELLED, "Transaction has been cancelled by user"));
					}
				}
				finally {
					context.setState(ReaderMap.Cancelled);
					context.getState().Entry(context);
				}
			}
			else {
				super.finished(context, finished);
			}
		}

		/**
		 * The tags are stored before manualEntryFinished, so the owner already holds them when
		 * told the entry is over.
		 */
		protected void onlineAuth(ContactlessReaderContext context, DatecsTlvTags finished) {
			ContactlessCardReader ctxt = context.getOwner();
			context.getState().Exit(context);
			context.clearState();
			try {
				{
					ctxt.setTransactionResult(finished);
					ctxt.manualEntryFinished();
				}
			}
			finally {
				context.setState(ReaderMap.EMVDCCDecisionMoto);
				context.getState().Entry(context);
			}
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			// UI updates are ignored during manual entry
		}

	}
	/**
	 * Idle between transactions. Only EMVInsertCard and StartManualEntry are accepted, and every
	 * other event, cancelled included, throws. Several refusal paths return here instead of ending
	 * in Cancelled.
	 */
	private static final class ReaderMap_ReadyForTransaction
		extends ReaderMap_Default {
		private ReaderMap_ReadyForTransaction(String name, int id) {
			super(name, id);
		}

		protected void EMVInsertCard(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsInsertCard);
			context.getState().Entry(context);
		}

		protected void StartManualEntry(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.ManualEntry);
			context.getState().Entry(context);
		}

	}
	/**
	 * Entry asks the reader to initialise; DatecsInitialized or DatecsError then decides the next
	 * state.
	 */
	private static final class ReaderMap_DatecsInit
		extends ReaderMap_Default {
		private ReaderMap_DatecsInit(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			ContactlessCardReader ctxt = context.getOwner();
			{
				ctxt.datecsInit();
			}
		}

		protected void DatecsError(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsError);
			context.getState().Entry(context);
		}

		protected void DatecsInitialized(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.ReadyForTransaction);
			context.getState().Entry(context);
		}

	}
	/**
	 * Start state of the first constructor; EMVInit is its only accepted event.
	 */
	private static final class ReaderMap_Uninitialized
		extends ReaderMap_Default {
		private ReaderMap_Uninitialized(String name, int id) {
			super(name, id);
		}

		protected void EMVInit(ContactlessReaderContext context) {
			context.getState().Exit(context);
			context.setState(ReaderMap.DatecsInit);
			context.getState().Entry(context);
		}

	}
	/**
	 * Shared base for every concrete state; it adds nothing to ContactlessCardReaderState.
	 */
	protected static class ReaderMap_Default
		extends ContactlessCardReaderState {
		protected ReaderMap_Default(String name, int id) {
			super(name, id);
		}

	}
	/**
	 * Holds one shared instance per state. The id passed to each constructor is the index used by
	 * _States, valueOf and serialization, so ids must stay unique and gapless from 0 to 30.
	 */
	abstract static class ReaderMap {
		public final static ReaderMap_Uninitialized Uninitialized =
			new ReaderMap_Uninitialized("ReaderMap.Uninitialized", 0);
		public final static ReaderMap_DatecsInit DatecsInit =
			new ReaderMap_DatecsInit("ReaderMap.DatecsInit", 1);
		public final static ReaderMap_ReadyForTransaction ReadyForTransaction =
			new ReaderMap_ReadyForTransaction("ReaderMap.ReadyForTransaction", 2);
		public final static ReaderMap_ManualEntry ManualEntry =
			new ReaderMap_ManualEntry("ReaderMap.ManualEntry", 3);
		public final static ReaderMap_DatecsInsertCard DatecsInsertCard =
			new ReaderMap_DatecsInsertCard("ReaderMap.DatecsInsertCard", 4);
		public final static ReaderMap_DatecsValidContactlessCardInserted DatecsValidContactlessCardInserted =
			new ReaderMap_DatecsValidContactlessCardInserted("ReaderMap.DatecsValidContactlessCardInserted", 5);
		public final static ReaderMap_MobileTransactionStarted MobileTransactionStarted =
			new ReaderMap_MobileTransactionStarted("ReaderMap.MobileTransactionStarted", 6);
		public final static ReaderMap_DatecsValidateCard DatecsValidateCard =
			new ReaderMap_DatecsValidateCard("ReaderMap.DatecsValidateCard", 7);
		public final static ReaderMap_EMVDCCDecisionChip EMVDCCDecisionChip =
			new ReaderMap_EMVDCCDecisionChip("ReaderMap.EMVDCCDecisionChip", 8);
		public final static ReaderMap_EMVDCCAskUserDecisionChip EMVDCCAskUserDecisionChip =
			new ReaderMap_EMVDCCAskUserDecisionChip("ReaderMap.EMVDCCAskUserDecisionChip", 9);
		public final static ReaderMap_DatecsReadCardAfterDCCDecisionChip DatecsReadCardAfterDCCDecisionChip =
			new ReaderMap_DatecsReadCardAfterDCCDecisionChip("ReaderMap.DatecsReadCardAfterDCCDecisionChip", 10);
		public final static ReaderMap_ProcessCVM ProcessCVM =
			new ReaderMap_ProcessCVM("ReaderMap.ProcessCVM", 11);
		public final static ReaderMap_EMVDCCDecisionMagstripeWithPIN EMVDCCDecisionMagstripeWithPIN =
			new ReaderMap_EMVDCCDecisionMagstripeWithPIN("ReaderMap.EMVDCCDecisionMagstripeWithPIN", 12);
		public final static ReaderMap_EMVAskUserDCCDecisionMagstripeWithPIN EMVAskUserDCCDecisionMagstripeWithPIN =
			new ReaderMap_EMVAskUserDCCDecisionMagstripeWithPIN("ReaderMap.EMVAskUserDCCDecisionMagstripeWithPIN", 13);
		public final static ReaderMap_EMVEnterPINMagstripe EMVEnterPINMagstripe =
			new ReaderMap_EMVEnterPINMagstripe("ReaderMap.EMVEnterPINMagstripe", 14);
		public final static ReaderMap_EMVDCCDecisionMagstripeWithoutPIN EMVDCCDecisionMagstripeWithoutPIN =
			new ReaderMap_EMVDCCDecisionMagstripeWithoutPIN("ReaderMap.EMVDCCDecisionMagstripeWithoutPIN", 15);
		public final static ReaderMap_EMVAskUserDCCDecisionMagstripeWithoutPIN EMVAskUserDCCDecisionMagstripeWithoutPIN =
			new ReaderMap_EMVAskUserDCCDecisionMagstripeWithoutPIN("ReaderMap.EMVAskUserDCCDecisionMagstripeWithoutPIN", 16);
		public final static ReaderMap_EMVDCCDecisionMoto EMVDCCDecisionMoto =
			new ReaderMap_EMVDCCDecisionMoto("ReaderMap.EMVDCCDecisionMoto", 17);
		public final static ReaderMap_EMVAskUserDCCDecisionMoto EMVAskUserDCCDecisionMoto =
			new ReaderMap_EMVAskUserDCCDecisionMoto("ReaderMap.EMVAskUserDCCDecisionMoto", 18);
		public final static ReaderMap_EMVEnterPIN EMVEnterPIN =
			new ReaderMap_EMVEnterPIN("ReaderMap.EMVEnterPIN", 19);
		public final static ReaderMap_DatecsTransactionDecision DatecsTransactionDecision =
			new ReaderMap_DatecsTransactionDecision("ReaderMap.DatecsTransactionDecision", 20);
		public final static ReaderMap_AuthorizationOnline AuthorizationOnline =
			new ReaderMap_AuthorizationOnline("ReaderMap.AuthorizationOnline", 21);
		public final static ReaderMap_AuthorizationOffline AuthorizationOffline =
			new ReaderMap_AuthorizationOffline("ReaderMap.AuthorizationOffline", 22);
		public final static ReaderMap_DeclinedOnline DeclinedOnline =
			new ReaderMap_DeclinedOnline("ReaderMap.DeclinedOnline", 23);
		public final static ReaderMap_ApprovedOnline ApprovedOnline =
			new ReaderMap_ApprovedOnline("ReaderMap.ApprovedOnline", 24);
		public final static ReaderMap_DeclinedOffline DeclinedOffline =
			new ReaderMap_DeclinedOffline("ReaderMap.DeclinedOffline", 25);
		public final static ReaderMap_InvalidCardEntered InvalidCardEntered =
			new ReaderMap_InvalidCardEntered("ReaderMap.InvalidCardEntered", 26);
		public final static ReaderMap_Cancelled Cancelled =
			new ReaderMap_Cancelled("ReaderMap.Cancelled", 27);
		public final static ReaderMap_ApprovedOnlineFinished ApprovedOnlineFinished =
			new ReaderMap_ApprovedOnlineFinished("ReaderMap.ApprovedOnlineFinished", 28);
		public final static ReaderMap_DeclinedOnlineFinished DeclinedOnlineFinished =
			new ReaderMap_DeclinedOnlineFinished("ReaderMap.DeclinedOnlineFinished", 29);
		public final static ReaderMap_DatecsError DatecsError =
			new ReaderMap_DatecsError("ReaderMap.DatecsError", 30);
		private static final ReaderMap_Default Default = new ReaderMap_Default("ReaderMap.Default", -1);
	}

	/**
	 * Base of all states: Entry and Exit do nothing, and every event handler falls to Default. A
	 * concrete state therefore accepts only the events it overrides.
	 */
	public abstract static class ContactlessCardReaderState
		extends State {
		protected ContactlessCardReaderState(String name, int id) {
			super(name, id);
		}

		protected void Entry(ContactlessReaderContext context) {
			return;
		}

		protected void Exit(ContactlessReaderContext context) {
			return;
		}

		protected void DatecsError(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void DatecsInitialized(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void DatecsTransactionDecisionMade(ContactlessReaderContext context, TransactionDecision decision) {
			Default(context);
			return;
		}

		protected void EMVApproveTransaction(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void EMVChangeAmount(ContactlessReaderContext context, Long amount, POSCurrency currency) {
			Default(context);
			return;
		}

		protected void EMVDCCQuestion(ContactlessReaderContext context, DCCInfo dccInfo) {
			Default(context);
			return;
		}

		protected void EMVDeclineTransaction(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void EMVEnterPIN(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void EMVGetNextCVM(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void EMVInit(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void EMVInsertCard(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void EMVMakeTransactionDecision(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void EMVValidateCard(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void StartManualEntry(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void acceptDCC(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void cancelled(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void dccRequestReceived(ContactlessReaderContext context, DatecsTlvTags dcc) {
			Default(context);
			return;
		}

		protected void finished(ContactlessReaderContext context, DatecsTlvTags finished) {
			Default(context);
			return;
		}

		protected void onlineAuth(ContactlessReaderContext context, DatecsTlvTags finished) {
			Default(context);
			return;
		}

		protected void pinEntryForMagstripeCancelledByUser(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void pinEntryForMagstripeTimeoutOccured(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void pinEntryInternalErrorOccured(ContactlessReaderContext context, int returnStatus) {
			Default(context);
			return;
		}

		protected void pinForMagstripeHasBeenEntered(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void rejectDCC(ContactlessReaderContext context) {
			Default(context);
			return;
		}

		protected void updateUI(ContactlessReaderContext context, PinpadMessage message) {
			Default(context);
			return;
		}

		/**
		 * Reports the rejected event with the current state's name and the _transition set by the
		 * context's event method. For example, cancelled arriving in ReadyForTransaction gives
		 * "State: ReaderMap.ReadyForTransaction, Transition: cancelled".
		 */
		protected void Default(ContactlessReaderContext context) {
			throw(
				new TransitionUndefinedException(
					"State: " +
					context.getState().getName() +
					", Transition: " +
					context.getTransition()));
		}

	}

}
